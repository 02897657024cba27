/*
 * Builds header values from GlobalConfig and the current request. It uses one shared instance that
 * keeps no per-request state.
 */
package com.calvodex.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Values shown in the page header.
 */
public class HeaderUtil {

    private static final String DEFAULT_LOGO = "/images/logo.png";

    private static HeaderUtil headerUtil = null;

    private HeaderUtil() {
    }

    public static synchronized HeaderUtil getInstance() {
        if (headerUtil == null) {
            headerUtil = new HeaderUtil();
        }
        return headerUtil;
    }

    /**
     * The logo of the header: the custom logo path stored in GlobalConfig ("LOGO_PATH" of category
     * "Personalize") or the default logo, under the context path of the request.
     */
    public String getLogoURL(HttpServletRequest request) throws Exception {
        String logo = GlobalConfigUtil.getInstance().getGlobalConfigValue("LOGO_PATH", "Personalize");
        if (logo == null || logo.trim().isEmpty()) {
            logo = DEFAULT_LOGO;
        }
        // An absolute http or https logo URL is returned as stored, without the context path.
        if (logo.startsWith("http://") || logo.startsWith("https://")) {
            return logo;
        }
        // A null request or context path gives an empty prefix, so "/images/logo.png" stays as it
        // is. With context "/sd" and a stored "img/a.png", the result is "/sd/img/a.png".
        String contextPath = request == null || request.getContextPath() == null ? "" : request.getContextPath();
        return contextPath + (logo.startsWith("/") ? logo : "/" + logo);
    }

    /**
     * Whether the header offers "change password". Users sign in without a password kept by the
     * help desk, so there is none to change.
     */
    public Boolean showChangePW(HttpServletRequest request) {
        // The request is not read, and the answer is always false.
        return Boolean.FALSE;
    }
}
