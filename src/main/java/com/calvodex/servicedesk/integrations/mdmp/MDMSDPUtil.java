/*
 * Builds and sends calls to the MDM server's REST API under /api/v1/mdm/, reading the server URL
 * and key from settings on every call. requestMDM is the common path for menus and technicians: it
 * maps the API type to a method, puts parameters in the query or the body, and marks refusals with
 * status_code instead of throwing. The class also checks reachability and the key, and prepares
 * call descriptions for the client. It sets the account for MSP requests, and decides whether the
 * UEM and MDM servers are one host, caching that answer in GlobalConfig.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import java.net.URI;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

/**
 * Calls to the REST API of the mobile device management (MDM) server at the URL of setting
 * mdm.url, with the key of setting mdm.api.key. Request menu actions name an API type (0 GET,
 * 1 POST, 2 PUT, 3 DELETE, -1 a lookup the server does for the help desk) and an identifier
 * (the path below /api/v1/mdm/).
 */
public class MDMSDPUtil {
    private static Logger logger = Logger.getLogger(MDMSDPUtil.class.getName());

    private static final String API_PATH = "/api/v1/mdm/";
    /**
     * Indexed by API type: 0 GET, 1 POST, 2 PUT, 3 DELETE.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    private static MDMSDPUtil util = new MDMSDPUtil();

    private MDMSDPUtil() {
    }

    public static MDMSDPUtil getInstance() {
        return util;
    }

    private static String serverURL() {
        String url = ServiceDeskServer.getSetting("mdm.url", "http://localhost:9383");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String apiKey() {
        return ServiceDeskServer.getSetting("mdm.api.key", "");
    }

    private static String method(int apiType) {
        // Types outside 0 to 3, including the lookup type -1, fall back to GET.
        return apiType >= 0 && apiType < METHODS.length ? METHODS[apiType] : "GET";
    }

    private static String path(String identifier) {
        String id = identifier == null ? "" : identifier;
        // All leading slashes go: "/devices" and "devices" both give "/api/v1/mdm/devices", and
        // null gives "/api/v1/mdm/".
        while (id.startsWith("/")) {
            id = id.substring(1);
        }
        return API_PATH + id;
    }

    /** True when the MDM server answers at all. */
    public boolean isMDMServerRunning() {
        try {
            OutsideServerCall.call("GET", serverURL() + "/", null, null, null);
            // Any HTTP answer, even 404 or 500, counts as running; only an exception, such as a
            // refused connection or a timeout, means not running.
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "MDM server " + serverURL() + " not reachable: " + e);
            return false;
        }
    }

    /** True when the MDM server accepts the configured key. */
    public boolean isMDMKeyValid() {
        return isMDMPKeyValid(serverURL(), apiKey());
    }

    /** True when the MDM server at appUrl accepts the key. */
    public boolean isMDMPKeyValid(String appUrl, String apiKey) {
        try {
            String base = appUrl.endsWith("/") ? appUrl.substring(0, appUrl.length() - 1) : appUrl;
            HashMap<String, String> headers = new HashMap<>();
            // The key is sent raw in Authorization, as requestMDM sends it.
            headers.put("Authorization", apiKey);
            // A 2xx on the devices list is taken as a valid key; a reachable server that refuses
            // or fails gives false, just as a wrong key does.
            return OutsideServerCall.call("GET", base + path("devices"), headers, null, null).isSuccess();
        } catch (Exception e) {
            logger.log(Level.INFO, "MDM key could not be checked at " + appUrl + ": " + e);
            return false;
        }
    }

    /**
     * The call the client's data asks for, as the MDM server takes it: {"method", "url",
     * "params"}.
     */
    public JSONObject getMDMActionCompatibleParams(JSONObject dataJson) {
        JSONObject json = new JSONObject();
        // Nothing is sent here; a missing mdmAPIType defaults to 0, so {"mdmIdentifier":"devices"}
        // becomes {"method":"GET","url":server+"/api/v1/mdm/devices","params":{}}.
        json.put("method", method(dataJson.optInt("mdmAPIType", 0)));
        json.put("url", serverURL() + path(dataJson.optString("mdmIdentifier")));
        json.put("params", dataJson.optJSONObject("mdmAPIParams") == null ? new JSONObject() : dataJson.getJSONObject("mdmAPIParams"));
        return json;
    }

    /** Runs the menu's call on the account the client names (MSP). */
    public void handleAccountForRequest(JSONObject dataJson) {
        if (dataJson.has("accountId") && !dataJson.isNull("accountId")) {
            // accountId may be a number or a numeric string; a non-numeric value throws
            // NumberFormatException, and an absent or null one leaves the thread's account as it
            // was.
            AccountThreadLocal.setAccountId(Long.valueOf(String.valueOf(dataJson.get("accountId"))));
        }
    }

    /**
     * Calls the MDM server: GET and DELETE send the parameters in the query string, POST and
     * PUT as a JSON body. Answers the server's JSON (a JSON array as {"data": [...]}), with
     * "status_code" added when the call failed.
     */
    public JSONObject requestMDM(String mdmIdentifier, JSONObject mdmAPIParams, int apiType) throws Exception {
        String method = method(apiType);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", apiKey());
        headers.put("Accept", "application/json");
        String url = serverURL() + path(mdmIdentifier);
        OutsideServerCall.Response response;
        if ("GET".equals(method) || "DELETE".equals(method)) {
            HashMap<String, String> query = new HashMap<>();
            if (mdmAPIParams != null) {
                for (String key : mdmAPIParams.keySet()) {
                    // Values become strings through String.valueOf, so nested objects travel as
                    // their JSON text; the HashMap gives the parameters no fixed order.
                    query.put(key, String.valueOf(mdmAPIParams.get(key)));
                }
            }
            response = OutsideServerCall.call(method, OutsideServerCall.withQuery(url, query), headers, null, null);
        } else {
            // A null parameter object is sent as {}, so POST and PUT always carry a JSON body.
            response = OutsideServerCall.call(method, url, headers, "application/json", (mdmAPIParams == null ? new JSONObject() : mdmAPIParams).toString());
        }
        // json() runs before the status check, so a non-JSON error page throws JSONException
        // rather than coming back with status_code.
        JSONObject json = response.json();
        if (!response.isSuccess()) {
            json.put("status_code", response.status);
        }
        return json;
    }

    /** True when the UEM server and the MDM server are one server (GlobalConfig MDMP / IS_DC_MDMP_SAME). */
    public Boolean isDCMDMPSame() {
        try {
            String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DC_MDMP_SAME", "MDMP");
            // A stored value wins over the live comparison; Boolean.valueOf treats anything but
            // "true", in any case, as false.
            return stored != null ? Boolean.valueOf(stored) : computeDCMDMPSame();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "UEM/MDM setting could not be read", e);
            // When the stored value can't be read, the comparison is done live and not stored.
            return computeDCMDMPSame();
        }
    }

    /** Stores whether the UEM server and the MDM server are one server. */
    public void updateDCMDMPSameParam() {
        try {
            // Recomputes from the current URLs and overwrites the stored value, so it must run
            // after either server URL changes for isDCMDMPSame to follow.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MDMP", String.valueOf(computeDCMDMPSame()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "UEM/MDM setting could not be stored", e);
        }
    }

    private boolean computeDCMDMPSame() {
        try {
            URI dc = URI.create(DCBundlingUtil.getDCServerURL());
            URI mdm = URI.create(serverURL());
            return dc.getHost() != null && dc.getHost().equalsIgnoreCase(mdm.getHost()) && dc.getPort() == mdm.getPort();
        } catch (Exception e) {
            // A URL that URI.create can't parse, or a failure getting the UEM URL, counts as
            // different servers.
            return false;
        }
    }
}
