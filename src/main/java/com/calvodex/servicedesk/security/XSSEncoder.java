/*
 * Escapes text for HTML element content and for HTML attribute values, and turns HTML entities
 * back into text through Commons Lang's unescapeHtml4. The three methods are independent and
 * return null for null. The shared instance is made lazily under a lock.
 */
package com.calvodex.servicedesk.security;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Encodes text for the places it is written to in a page, and decodes HTML-encoded text back.
 */
public class XSSEncoder {

    private static XSSEncoder xssEncoder = null;

    private XSSEncoder() {
    }

    public static synchronized XSSEncoder getInstance() {
        if (xssEncoder == null) {
            xssEncoder = new XSSEncoder();
        }
        return xssEncoder;
    }

    /**
     * The text (of the value) safe to put between HTML tags: &amp; &lt; &gt; " ' and / become
     * entities. Null stays null.
     */
    public String encodeHTML(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        // The capacity leaves room for a few entities beyond the text length, and the builder
        // grows as needed.
        StringBuilder out = new StringBuilder(text.length() + 16);
        // Each character is handled on its own, so "<b>" becomes "&lt;b&gt;" and "a/b" becomes
        // "a&#x2F;b". Every other character is copied unchanged.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#x27;");
                    break;
                case '/':
                    out.append("&#x2F;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The text safe to put in an HTML attribute value: every character other than a letter or
     * digit becomes a numeric entity. Null stays null.
     */
    public String encodeHTMLAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            // Only letters and digits below 256 pass through. "é" stays as it is, a space becomes
            // "&#x20;", and a letter above U+00FF is encoded too.
            if (Character.isLetterOrDigit(codePoint) && codePoint < 256) {
                out.appendCodePoint(codePoint);
            } else {
                out.append("&#x").append(Integer.toHexString(codePoint).toUpperCase()).append(';');
            }
            // The loop steps by code point, so a surrogate pair such as U+1F600 becomes one
            // "&#x1F600;" rather than two half entities.
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }

    /**
     * HTML-encoded text back as plain text (named and numeric entities decoded). Null stays null.
     */
    public String decodeHTML(Object value) {
        if (value == null) {
            return null;
        }
        // Decodes both named and numeric entities, so "&lt;b&gt;" gives "<b>". The result is no
        // longer fit to write into a page without encoding it again.
        return StringEscapeUtils.unescapeHtml4(value.toString());
    }
}
