/*
 * Reads the UEM server URL and API key from the help desk settings and checks the link: whether
 * the server answers at all, and whether a key is accepted by the validation servlet. Both key
 * checks share validate, which sends the key in the Authorization header and reduces any answer or
 * failure to the string "true" or "false".
 */
package com.calvodex.servicedesk.asset.util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The link to the endpoint management (UEM) server: its URL (setting uem.url) and the API key
 * the help desk presents (setting uem.api.key).
 */
public class DCBundlingUtil {
    private static Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());

    /** User-Agent of the help desk's calls to the UEM server. */
    public static String DC_USER_AGENT = "servicedesk-uem-integration";

    private static final String VALIDATE_KEY_PATH = "/DCRequestServlet?action=validateAPIkey";

    private static DCBundlingUtil util = new DCBundlingUtil();

    private DCBundlingUtil() {
    }

    public static DCBundlingUtil getInstance() {
        return util;
    }

    public static String getDCServerURL() {
        String url = ServiceDeskServer.getSetting("uem.url", "http://localhost:8383");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getDCAPIKey() {
        return ServiceDeskServer.getSetting("uem.api.key", "");
    }

    /** The name the UEM integration goes by (its integration service). */
    public String getIntegProdName() {
        return "UEM Products";
    }

    /** True when the UEM server answers at all. */
    public boolean testDCConnection() {
        try {
            // Any HTTP status, even an error status, counts as reachable; only an exception from
            // the call makes this false.
            OutsideServerCall.call("GET", getDCServerURL() + "/", null, null, null);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "UEM server " + getDCServerURL() + " not reachable: " + e);
            return false;
        }
    }

    /** Asks the configured UEM server whether the configured key is valid: "true" or "false". */
    public String requestValidateAPIKey() {
        return validate(getDCServerURL() + VALIDATE_KEY_PATH, getDCAPIKey());
    }

    /** Asks the UEM server at protocol://host:port whether the key is valid: "true" or "false". */
    public String requestValidateAPIKey(String protocol, String host, String port, String path, String apiKey) {
        String portPart = port == null || port.isEmpty() || "-1".equals(port) ? "" : ":" + port;
        return validate(protocol + "://" + host + portPart + path, apiKey);
    }

    private String validate(String url, String apiKey) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", apiKey);
            headers.put("User-Agent", DC_USER_AGENT);
            OutsideServerCall.Response response = OutsideServerCall.call("GET", url, headers, null, null);
            if (!response.isSuccess()) {
                return "false";
            }
            String body = response.body == null ? "" : response.body.trim();
            // A JSON body answers with its valid flag, which is false when absent. Any other body
            // must read true, ignoring case and surrounding whitespace, so " TRUE " gives "true".
            if (body.startsWith("{")) {
                return String.valueOf(response.json().optBoolean("valid", false));
            }
            return String.valueOf("true".equalsIgnoreCase(body));
        } catch (Exception e) {
            logger.log(Level.INFO, "The UEM API key could not be checked at " + url + ": " + e);
            return "false";
        }
    }
}
