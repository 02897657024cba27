/*
 * Builds links into the UEM console from the server URL DCBundlingUtil returns, optionally naming
 * a computer from the request.
 */
package com.calvodex.servicedesk.setup.action;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

/**
 * Links from the help desk into the endpoint management (UEM) console, at the server URL of
 * setting uem.url.
 */
public class DCMenuLoader {

    private static final String CONSOLE_PATH = "/webclient";

    /**
     * The console URL to jump to: the server URL followed by the path given in jumpUrl (the
     * console's start page when it is empty), with the computer the request names (parameter
     * "computerName") as the console's "resourcename" parameter. jumpUrl is filled with it and
     * returned.
     */
    public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) {
        // The caller's buffer is reused: its text is read as the path, then it is cleared and
        // refilled, so the caller's own buffer ends up holding the full URL.
        StringBuffer url = jumpUrl != null ? jumpUrl : new StringBuffer();
        String path = url.toString().trim();
        url.setLength(0);
        url.append(DCBundlingUtil.getDCServerURL());
        if (path.isEmpty()) {
            url.append(CONSOLE_PATH);
        } else {
            // A slash is added only when the path lacks one. With server URL S, path "reports?x=1"
            // and computerName "PC 01", the result is S/reports?x=1&resourcename=PC+01.
            url.append(path.startsWith("/") ? "" : "/").append(path);
        }
        String computer = request == null ? null : request.getParameter("computerName");
        if (computer != null && !computer.trim().isEmpty()) {
            // "&" is used when the path already has a query string, "?" otherwise; the trimmed
            // name is form-encoded in UTF-8, so a space becomes "+".
            url.append(url.indexOf("?") < 0 ? "?" : "&").append("resourcename=").append(URLEncoder.encode(computer.trim(), StandardCharsets.UTF_8));
        }
        return url;
    }
}
