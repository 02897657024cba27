/*
 * Stateless text helpers shared across the product through one lazily made instance. They cover
 * null-like checks, HTML cleaning and flattening with jsoup, notification placeholder
 * substitution, and conversions between lists, arrays and delimited text. Most methods handle a
 * null text themselves by returning null, an empty value or a fixed boolean instead of throwing.
 */
package com.adventnet.servicedesk.common;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Text helpers of the product code: null tests, HTML to text, notification variables and
 * lists of tokens.
 */
public class StringUtil {

    private static StringUtil stringUtil = null;

    public static synchronized StringUtil getInstance() {
        if (stringUtil == null) {
            stringUtil = new StringUtil();
        }
        return stringUtil;
    }

    /**
     * True for null, an empty or blank text and the text "null".
     */
    public boolean EqualsNULL(String value) {
        // The text is trimmed first, so " null " and "NULL" also count; e.g. "  " gives true and
        // "0" gives false.
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    /**
     * The HTML with only the safe tags and attributes kept.
     */
    public String getCleanHTML(String html) {
        // The relaxed safelist keeps common formatting, links, tables and images, and drops
        // scripts and event attributes.
        return html == null ? null : Jsoup.clean(html, Safelist.relaxed());
    }

    public Document getStringBasedOnJSOUPPrettyPrint(Document document, boolean prettyPrint) {
        // Changes the given document in place and returns the same object.
        document.outputSettings().prettyPrint(prettyPrint);
        return document;
    }

    /**
     * The plain text of an HTML text, cut to at most maxLength characters.
     */
    public String getUnHTMLTrimmedString(String html, int maxLength) {
        if (html == null) {
            return "";
        }
        String text = Jsoup.parse(html).text().trim();
        // Cuts by characters after tags are stripped and whitespace is collapsed; e.g. "<p>Hello
        // <b>World</b></p>" with 5 gives "Hello".
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * True when an HTML text shows nothing: no text and no image.
     */
    public boolean isHtmlAreaEmpty(String html) {
        if (html == null) {
            return true;
        }
        Document document = Jsoup.parse(html);
        // Non-breaking spaces are turned into spaces because trim does not remove them. So
        // "<p>&nbsp;</p>" counts as empty, while a lone img does not.
        return document.text().replace('\u00a0', ' ').trim().isEmpty() && document.select("img").isEmpty();
    }

    /**
     * The elements of a list, comma separated.
     */
    public String makeString(Object values) {
        if (!(values instanceof List)) {
            return values == null ? "" : values.toString();
        }
        StringBuilder result = new StringBuilder();
        for (Object value : (List) values) {
            // Null elements are skipped without leaving an empty slot; e.g. 1, null, 2 gives
            // "1,2".
            if (value == null) {
                continue;
            }
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(value);
        }
        return result.toString();
    }

    public String[] makeStringArray(Object values) {
        if (!(values instanceof List)) {
            // Anything but a List, null included, gives an empty array. Inside a list, null
            // elements stay null at their index.
            return new String[0];
        }
        List list = (List) values;
        String[] array = new String[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i) == null ? null : list.get(i).toString();
        }
        return array;
    }

    /**
     * The tokens of a text split at the delimiter characters, trimmed.
     */
    public Vector makeVector(String text, String delimiters) {
        Vector tokens = new Vector();
        if (text == null) {
            return tokens;
        }
        // StringTokenizer skips runs of adjacent delimiters, but a blank token is trimmed to an
        // empty text; e.g. "a,,b" gives a, b, while "a, ,b" gives a, "", b.
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken().trim());
        }
        return tokens;
    }

    /**
     * Removes HTML comments, among them the conditional comments of Office mail.
     */
    public String removeMSHtmlComment(String html) {
        // (?s) lets a comment span lines, and the lazy .*? ends each match at the first -->, so
        // text between two comments is kept.
        return html == null ? null : html.replaceAll("(?s)<!--.*?-->", "");
    }

    public String replaceNotificationVariable(String content, Object value, String variableName) {
        return replaceNotificationVariable(content, value, variableName, false);
    }

    /**
     * Puts the value in place of each $variableName of the notification text; HTML-encoded
     * when encode is true, an empty text for a null value.
     */
    public String replaceNotificationVariable(String content, Object value, String variableName, boolean encode) {
        if (content == null) {
            return null;
        }
        String replacement = value == null ? "" : value.toString();
        // Encoding turns < into &lt; and similar characters into entities, so the value cannot add
        // markup to an HTML notification.
        if (encode) {
            replacement = StringEscapeUtils.escapeHtml4(replacement);
        }
        // A plain replace of every occurrence, so $id also changes the start of $idx.
        return content.replace("$" + variableName, replacement);
    }

    /**
     * Replaces every occurrence of a text.
     */
    public String replaceSomeString(String text, String find, String replacement) {
        // A null replacement deletes each occurrence.
        return text == null ? null : text.replace(find, replacement == null ? "" : replacement);
    }
}
