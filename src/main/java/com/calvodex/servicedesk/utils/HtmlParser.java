/*
 * Rewrites HTML fragments with jsoup through a lazily created shared instance. Its one edit
 * disables anchors whose href contains a given text. Any parse error is logged and the original
 * content is returned, so callers always get back content they can use.
 */
package com.calvodex.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Small edits of the HTML that goes into stored or sent mail content.
 */
public class HtmlParser {

    private static Logger logger = Logger.getLogger(HtmlParser.class.getName());

    private static HtmlParser htmlParser = null;

    private HtmlParser() {
    }

    public static synchronized HtmlParser getInstance() {
        if (htmlParser == null) {
            htmlParser = new HtmlParser();
        }
        return htmlParser;
    }

    /**
     * Makes every anchor whose link contains the given URL (or placeholder such as
     * "$ApprovalLink") unclickable: its href is removed and pointer events are switched off, the
     * text stays. Content without such a link is returned as it is.
     */
    public String disableClickableActionForAnchorTag(String content, String url) {
        // A plain substring test skips parsing when the content cannot hold the link. A null or
        // empty url returns the content unchanged.
        if (content == null || url == null || url.isEmpty() || !content.contains(url)) {
            return content;
        }
        try {
            Document doc = Jsoup.parseBodyFragment(content);
            // With pretty printing off, the output keeps the input's layout instead of being
            // reindented.
            doc.outputSettings().prettyPrint(false);
            boolean changed = false;
            for (Element anchor : doc.select("a[href]")) {
                if (anchor.attr("href").contains(url)) {
                    anchor.removeAttr("href");
                    String style = anchor.attr("style");
                    // Existing inline style is kept: "color:red" becomes
                    // "color:red;pointer-events:none;cursor:default".
                    anchor.attr("style", (style.isEmpty() ? "" : style + ";") + "pointer-events:none;cursor:default");
                    changed = true;
                }
            }
            // Only the body's inner HTML is returned, because parseBodyFragment wraps the fragment
            // in html, head and body. When the url appears only outside an href, the original
            // string is returned rather than jsoup's re-serialized form.
            return changed ? doc.body().html() : content;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Links could not be disabled in the content", e);
            return content;
        }
    }
}
