// Stand-in for the client framework's transformer context that a table view page moves along.
package com.adventnet.client.components.web;

import java.util.HashMap;

import com.adventnet.client.view.web.ViewContext;

/**
 * The page showing a table view moves this context over the header (row -1) and the cells:
 * setCell(row, column), then the transformer's renderHeader or renderCell, then the page reads
 * getRenderedAttributes(). Each move starts with no rendered attributes and the column name as
 * display name; the page sets the header's display name (a resource key) before renderHeader.
 */
public class DefaultTransformerContext extends TransformerContext
{
    public DefaultTransformerContext(ViewContext viewContext)
    {
        super(viewContext);
    }

    public void setCell(int rowIndex, int columnIndex)
    {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.displayName = getPropertyName();
        this.renderedAttributes = new HashMap();
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }
}
