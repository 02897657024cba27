/*
 * Tests a connection to a privileged access management server by sending one authenticated GET
 * through OutsideServerCall and reducing the outcome to a status string.
 */
package com.calvodex.servicedesk.integrations;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The privileged access management (PAM) integration.
 */
public class PAMUtil {
    private static Logger logger = Logger.getLogger(PAMUtil.class.getName());

    private static PAMUtil util = new PAMUtil();

    private PAMUtil() {
    }

    public static PAMUtil getInstance() {
        return util;
    }

    /**
     * Checks that the PAM server answers with the key: "success", or "failure" with the reason.
     */
    public String testPamConnection(String appName, String appProtocol, String appServerName, Long appServerPort, String apiKey) {
        String url = appProtocol + "://" + appServerName + (appServerPort == null ? "" : ":" + appServerPort) + "/api/v1/resources";
        try {
            HashMap<String, String> headers = new HashMap<>();
            // The key goes into Authorization as it is, with no scheme prefix.
            headers.put("Authorization", apiKey);
            OutsideServerCall.Response response = OutsideServerCall.call("GET", url, headers, null, null);
            if (response.isSuccess()) {
                return "success";
            }
            // A reachable server that refuses, for example with 401, gives "failure: HTTP 401".
            return "failure: HTTP " + response.status;
        } catch (Exception e) {
            logger.log(Level.INFO, appName + " at " + url + " not reachable: " + e);
            // Unreachable hosts, timeouts and malformed URLs all end here; an exception without a
            // message gives "failure: null".
            return "failure: " + e.getMessage();
        }
    }
}
