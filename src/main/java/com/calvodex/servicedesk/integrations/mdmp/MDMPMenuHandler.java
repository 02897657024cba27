/*
 * Reads the MDM server's request menus and completes links from the help desk into the MDM
 * console. Menu reads go through MDMSDPUtil.requestMDM. Links are built with
 * OutsideServerCall.withQuery and written back into the caller's buffer.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The menus the MDM server offers on requests, and the links from the help desk into the MDM
 * console.
 */
public class MDMPMenuHandler {
    private static Logger logger = Logger.getLogger(MDMPMenuHandler.class.getName());

    private static MDMPMenuHandler handler = new MDMPMenuHandler();

    private MDMPMenuHandler() {
    }

    public static MDMPMenuHandler getInstance() {
        return handler;
    }

    /** The menus the MDM server offers (GET /api/v1/mdm/menus). */
    public JSONObject getMenusFromMDM() throws Exception {
        JSONObject params = new JSONObject().put("fromSDP", "true");
        // API type 0 is GET, so this becomes GET {mdm.url}/api/v1/mdm/menus?fromSDP=true; a
        // refusal comes back as the server's JSON with status_code, not as an exception.
        return MDMSDPUtil.getInstance().requestMDM("menus", params, 0);
    }

    /**
     * Completes a link into the MDM console: the console URL when none is given, then the
     * caller's request (REQUEST_ID) and signed-in user.
     */
    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer mdmpBaseJumpUrl) {
        // Only an empty buffer gets the console URL; a non-empty one is kept as the base link.
        if (mdmpBaseJumpUrl.length() == 0) {
            mdmpBaseJumpUrl.append(ServiceDeskServer.getSetting("mdm.url", "http://localhost:9383"));
        }
        // A LinkedHashMap keeps the query order fromSDP, requestId, user.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("fromSDP", "true");
        if (request.getParameter("REQUEST_ID") != null) {
            params.put("requestId", request.getParameter("REQUEST_ID"));
        }
        String loginName = ServiceDeskUtil.getInstance().getLoginName();
        if (loginName != null) {
            params.put("user", loginName);
        }
        String url = OutsideServerCall.withQuery(mdmpBaseJumpUrl.toString(), params);
        // The result replaces the buffer's contents, because the caller reads the link from the
        // same StringBuffer.
        mdmpBaseJumpUrl.setLength(0);
        mdmpBaseJumpUrl.append(url);
        logger.log(Level.FINE, "MDM console link: {0}", url);
    }
}
