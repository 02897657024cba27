// Stand-in for the security framework's output encoder (HTML, HTML attribute, JavaScript, URL).
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes untrusted text for the place it is written to. A null input gives null.
 */
public class IAMEncoder
{
    /**
     * For HTML element content: &amp; &lt; &gt; " ' and / become character references.
     */
    public static String encodeHTML(String value)
    {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                case '/': sb.append("&#x2f;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * For an HTML attribute value, quoted or not: every character other than an ASCII letter, a digit,
     * ',', '.', '-' and '_' below 256 becomes a hexadecimal character reference.
     */
    public static String encodeHTMLAttribute(String value)
    {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 256 || isAsciiLetterOrDigit(c) || c == ',' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append("&#x").append(Integer.toHexString(c)).append(';');
            }
        }
        return sb.toString();
    }

    /**
     * For a JavaScript string literal: every character other than an ASCII letter, a digit, ',', '.'
     * and '_' below 256 becomes \xHH, and the line and paragraph separators become \\uHHHH.
     */
    public static String encodeJavaScript(String value)
    {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\u2028' || c == '\u2029') {
                sb.append("\\u").append(Integer.toHexString(c));
            } else if (c >= 256 || isAsciiLetterOrDigit(c) || c == ',' || c == '.' || c == '_') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\x").append(hex.length() < 2 ? "0" + hex : hex);
            }
        }
        return sb.toString();
    }

    private static boolean isAsciiLetterOrDigit(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * For a URL query value: UTF-8 form encoding, so a space becomes '+'.
     */
    public static String encodeURL(String value)
    {
        if (value == null) {
            return null;
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
