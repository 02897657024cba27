/*
 * Fallback handler that turns away every incoming integration request.
 */
package com.calvodex.sdpod.v3api.integrations;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Handler of the requests an integrated application sends to the integration endpoint. A
 * service whose application calls the help desk has its own handler (e.g. the Teams handler);
 * this one answers the services that accept no incoming requests.
 */
public class DefaultIntegrationHandler {

    private static Logger logger = Logger.getLogger(DefaultIntegrationHandler.class.getName());

    /**
     * The answer to the request: {"status": HTTP status, "content": body}. type is the HTTP
     * method.
     */
    public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
        // Neither the request nor the body is read, and only the method is logged; every call,
        // whatever its method, gets status 400 with the text "Invalid Request".
        logger.log(Level.INFO, "Incoming {0} request for an integration that accepts none", type);
        return new JSONObject().put("status", 400).put("content", "Invalid Request");
    }
}
