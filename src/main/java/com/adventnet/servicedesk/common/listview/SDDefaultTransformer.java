/*
 * Default column renderer for table views: it writes HTML-escaped text into the rendered VALUE
 * attribute for headers and cells, and it lets every column render. Subclasses override the hooks
 * to change either part.
 */
package com.adventnet.servicedesk.common.listview;

import org.apache.commons.lang3.StringEscapeUtils;

import com.adventnet.client.components.web.TransformerContext;

/**
 * Base of the column transformers of the help desk's table views: a header shows the column's
 * display name, a cell the text of its value, HTML-escaped; every column is shown unless a
 * subclass says otherwise. themeDir names the theme folder of the images a transformer shows.
 */
public class SDDefaultTransformer {

    public String themeDir = "/themes/default";

    /**
     * Does nothing here; subclasses may override it.
     */
    public void initCellRendering(TransformerContext context) throws Exception {
    }

    /**
     * Whether the table view shows the context's column; the page asks once per column, before
     * its header is rendered.
     */
    public boolean canRenderColumn(TransformerContext context) throws Exception {
        // Delegates, so subclasses override the protected check rather than this public entry
        // point.
        return checkIfColumnRendererable(context);
    }

    protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
        return true;
    }

    public void renderHeader(TransformerContext tableContext) {
        String displayName = tableContext.getDisplayName();
        tableContext.getRenderedAttributes().put("VALUE", displayName == null ? "" : StringEscapeUtils.escapeHtml4(displayName));
    }

    public void renderCell(TransformerContext tableContext) throws Exception {
        Object value = tableContext.getPropertyValue();
        // A null value renders as empty text; e.g. "A<B" renders as "A&lt;B".
        String text = value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString());
        tableContext.getRenderedAttributes().put("VALUE", text);
    }
}
