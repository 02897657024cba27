/*
 * Sends GET and POST requests to the UEM server through OutsideServerCall and turns every answer
 * into JSON. The base URL is read from DCBundlingUtil.getDCServerURL on each call, so a changed
 * setting applies to the next request. The computer lookups build the /api/<version>/som/computers
 * path from the shared static desktopCentralAPIVersion. That field stays "1.4" until
 * getDesktopCentralAPIVersion is called with a build number, so that call must come first when the
 * server is older. A failed HTTP status does not throw: answer logs it and marks the JSON with
 * error_code.
 */
package com.calvodex.servicedesk.asset.dc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;

/**
 * Calls to the REST API of the endpoint management (UEM) server at the URL of setting uem.url.
 */
public class DCAPIChannel {
    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());

    /** The API version of the server's build, set by getDesktopCentralAPIVersion. */
    public static String desktopCentralAPIVersion = "1.4";

    /** First build that serves API version 1.4. */
    private static final int API_1_4_BUILD = 100139;

    private static DCAPIChannel channel = new DCAPIChannel();

    private DCAPIChannel() {
    }

    public static DCAPIChannel getInstance() {
        return channel;
    }

    /** Picks the API version served by the server's build number (and keeps it). */
    public static String getDesktopCentralAPIVersion(int buildNumber) {
        // Build 100139 or later gives "1.4", and 100138 gives "1.3". The result overwrites the
        // static field that every caller and every later computer lookup shares.
        desktopCentralAPIVersion = buildNumber >= API_1_4_BUILD ? "1.4" : "1.3";
        return desktopCentralAPIVersion;
    }

    /** The computers of the domain whose name is the workstation's full name (raw answer). */
    public String getComputerStatus(String domainName, String workstationName, String apiKey) throws Exception {
        return computers(domainName, workstationName, apiKey);
    }

    /** The computers of the domain whose name is the workstation's short name (raw answer). */
    public String getComputerStatusfromdomain(String domainName, String workstationName, String apiKey) throws Exception {
        // Keeps the part before the first dot, so "pc01.corp.local" becomes "pc01". A name with no
        // dot, with a leading dot (index 0) or that is null is passed on unchanged.
        int dot = workstationName == null ? -1 : workstationName.indexOf('.');
        return computers(domainName, dot > 0 ? workstationName.substring(0, dot) : workstationName, apiKey);
    }

    private String computers(String domainName, String computerName, String apiKey) throws Exception {
        // A LinkedHashMap keeps insertion order, so iterating it yields domainfilter,
        // resourcenamefilter and fromSDP in that order.
        HashMap<String, String> parameters = new LinkedHashMap<>();
        // A null domain is sent as an empty filter rather than as null.
        parameters.put("domainfilter", domainName == null ? "" : domainName);
        parameters.put("resourcenamefilter", computerName);
        parameters.put("fromSDP", "true");
        HashMap<String, String> headers = new HashMap<>();
        // The API key goes into the Authorization header exactly as given, with no scheme prefix.
        headers.put("Authorization", apiKey);
        headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        JSONObject response = performHttpGet("/api/" + desktopCentralAPIVersion + "/som/computers", headers, parameters);
        return response.toString();
    }

    /** GET servlet (a path of the server) with the parameters; answers the JSON body. */
    public JSONObject performHttpGet(String servlet, HashMap<String, String> headers, HashMap<String, String> parameters) throws Exception {
        // The parameters are placed in the query string, so the URL that answer logs on failure
        // includes them.
        String url = OutsideServerCall.withQuery(DCBundlingUtil.getDCServerURL() + servlet, parameters);
        OutsideServerCall.Response response = OutsideServerCall.call("GET", url, headers, null, null);
        return answer(url, response);
    }

    /**
     * POST servlet with the body given, or with the parameters form-encoded when there is no
     * body (with a body, the parameters go to the query string); answers the JSON body.
     */
    public JSONObject performHttpPost(String servlet, HashMap<String, String> headers, HashMap<String, String> parameters, String body) throws Exception {
        String url = DCBundlingUtil.getDCServerURL() + servlet;
        OutsideServerCall.Response response;
        if (body == null) {
            response = OutsideServerCall.call("POST", url, headers, "application/x-www-form-urlencoded", OutsideServerCall.query(parameters));
        } else {
            url = OutsideServerCall.withQuery(url, parameters);
            response = OutsideServerCall.call("POST", url, headers, "application/json", body);
        }
        return answer(url, response);
    }

    private JSONObject answer(String url, OutsideServerCall.Response response) {
        if (!response.isSuccess()) {
            logger.log(Level.WARNING, "UEM server answered {0} to {1}", new Object[]{response.status, url});
        }
        JSONObject json = response.json();
        // The status is added only when the body has no error_code of its own, so a code sent by
        // the server is kept. Callers must check error_code, because a failed status raises no
        // exception.
        if (!response.isSuccess() && !json.has("error_code")) {
            json.put("error_code", response.status);
        }
        return json;
    }
}
