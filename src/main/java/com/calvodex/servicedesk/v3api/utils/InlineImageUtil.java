/*
 * Rewrites img src values in HTML that point at a request template's inline images so they point
 * at a request path instead. The markup is parsed with Jsoup and matching images are changed in
 * place. The body is written back only when something changed.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Inline images of descriptions.
 */
public class InlineImageUtil {

    /** The src of an inline image of a request template: .../request_templates/&lt;id&gt;/inline_images/&lt;file&gt;... */
    private static final Pattern TEMPLATE_IMAGE = Pattern.compile(".*/(?:request_templates|templates)/\\d+/inline_images/([^/?#]+)(.*)");

    private static InlineImageUtil inlineImageUtil = null;

    private InlineImageUtil() {
    }

    public static synchronized InlineImageUtil getInstance() {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /**
     * Points the template's inline images at the given request path (e.g.
     * "/requests/template/5"), so that a user who may raise the request may load them:
     * .../request_templates/5/inline_images/a.png becomes /api/v3/requests/template/5/inline_images/a.png.
     */
    public String convertTemplateToAllowedValuesUrl(String content, String requestPath) {
        // A cheap text check skips parsing when the content has no inline image path; null or
        // empty content is returned as given.
        if (content == null || content.isEmpty() || requestPath == null || !content.contains("inline_images")) {
            return content;
        }
        Document doc = Jsoup.parseBodyFragment(content);
        // Pretty printing is turned off so the rewritten HTML keeps the original whitespace and
        // line layout.
        doc.outputSettings().prettyPrint(false);
        boolean changed = false;
        // The prefix always gets exactly one slash: "requests/template/5" and
        // "/requests/template/5" both give "/api/v3/requests/template/5".
        String base = "/api/v3" + (requestPath.startsWith("/") ? requestPath : "/" + requestPath);
        for (Element image : doc.select("img[src]")) {
            Matcher matcher = TEMPLATE_IMAGE.matcher(image.attr("src"));
            if (matcher.matches()) {
                // Group 1 is the file name and group 2 is whatever follows it, which is kept. For
                // example, ".../templates/8/inline_images/b.png?x=1" becomes base +
                // "/inline_images/b.png?x=1".
                image.attr("src", base + "/inline_images/" + matcher.group(1) + matcher.group(2));
                changed = true;
            }
        }
        // Content with no matching image is returned exactly as passed, not re-serialised by
        // Jsoup.
        return changed ? doc.body().html() : content;
    }
}
