/*
 * Asks the integrated UEM server for its server properties over DCAPIChannel and pulls the build
 * number out of the answer. Every failure path ends in 0, so callers cannot tell an unreachable
 * server from one that gave no number.
 */
package com.calvodex.servicedesk.helpdesk.util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

/**
 * Details of the endpoint management (UEM) server the help desk is integrated with.
 */
public class UEMMetaDataUtil {

    private static Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());

    private static final String SERVER_PROPERTIES_PATH = "/desktop/serverproperties";

    /**
     * The build number of the UEM server, asked from its server properties; 0 when the server
     * cannot be reached or does not tell it.
     */
    public static int getBuildNumber() {
        try {
            // The API version comes from DCAPIChannel's static field, with "1.4" used when it is
            // unset. The path then reads, for example, "/api/1.4/desktop/serverproperties".
            String version = DCAPIChannel.desktopCentralAPIVersion != null ? DCAPIChannel.desktopCentralAPIVersion : "1.4";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            // The empty map sends the GET with no query parameters.
            JSONObject response = DCAPIChannel.getInstance().performHttpGet("/api/" + version + SERVER_PROPERTIES_PATH, headers, new HashMap<String, String>());
            JSONObject messageResponse = response.optJSONObject("message_response");
            if (messageResponse != null) {
                JSONObject properties = messageResponse.optJSONObject("serverproperties");
                if (properties != null && properties.has("build_number")) {
                    // The number is parsed from its text, so a JSON number and a numeric string
                    // both work. A non-numeric value throws and ends in the catch, which returns
                    // 0.
                    return Integer.parseInt(properties.get("build_number").toString());
                }
            }
            // Reached when message_response or build_number is missing. A null response throws
            // here instead and is handled by the catch.
            logger.log(Level.INFO, "UEM server did not give its build number: {0}", response);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to get the build number of the UEM server", e);
        }
        return 0;
    }
}
