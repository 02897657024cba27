/*
 * Gives the v2 API two helpers through one shared instance that is made eagerly. The first turns a
 * list of path steps into a v3 URL and runs that call inside the server as the current user, or as
 * the system user. The second walks a JSON value and returns a copy with control characters
 * stripped from every string. The two share no state, and callers reach them through getInstance.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Helpers of the v2 API: v3 calls made on its behalf and cleaning of values it answers.
 */
public class SDPAPIV2Util {
    private static Logger logger = Logger.getLogger(SDPAPIV2Util.class.getName());

    private static SDPAPIV2Util util = new SDPAPIV2Util();

    private SDPAPIV2Util() {
    }

    public static SDPAPIV2Util getInstance() {
        return util;
    }

    /**
     * Makes a v3 API call inside the server. path lists the path's steps, each a map with
     * "entity" (the path segment) and an optional "id"; operation is GET (one record) or GET_ALL
     * (a list); input is the input_data. Runs as the signed-in user (the system user when there
     * is none, e.g. an approval by key) and answers the v3 result JSON.
     */
    public JSONObject makeInternalAPIV3Call(String operation, LinkedList path, Object input) throws Exception {
        // Each step adds "/entity" and, when its id is not null, "/id". The steps
        // {entity=requests, id=5} then {entity=notes} give "/requests/5/notes". Every step must be
        // a Map, or the cast throws ClassCastException.
        StringBuilder url = new StringBuilder();
        for (Object step : path) {
            Map stepMap = (Map) step;
            url.append('/').append(stepMap.get("entity"));
            if (stepMap.get("id") != null) {
                url.append('/').append(stepMap.get("id"));
            }
        }
        // A JSONObject input is passed on as is. Any other non-null input is parsed from its
        // toString, so it must print as JSON text or the JSONObject constructor throws.
        JSONObject inputData = input == null ? null : (input instanceof JSONObject ? (JSONObject) input : new JSONObject(input.toString()));
        // Falling back to the system user means the call still has a user to run as when no one is
        // signed in.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId == null) {
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }
        logger.log(Level.FINE, "Internal v3 call {0} {1}", new Object[]{operation, url});
        APIRequest apiRequest = APIRequest.invokeInternalCall(url.toString(), EntityOperation.GET, inputData, null, null, userId, false, false, false, false, new HashMap<String, Object>());
        return apiRequest.er.getResultJSON(EntityOperation.GET);
    }

    /**
     * A copy of the value (JSON object, array or text) without the control characters that the
     * v2 API's XML output cannot carry.
     */
    public Object validateJsonAttributeValue(Object value) {
        // Objects and arrays are rebuilt key by key and element by element. The caller's value is
        // left untouched, and strings nested at any depth are cleaned.
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject copy = new JSONObject();
            for (String key : source.keySet()) {
                copy.put(key, validateJsonAttributeValue(source.get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(validateJsonAttributeValue(source.get(i)));
            }
            return copy;
        }
        if (value instanceof String) {
            return ((String) value).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
        }
        // Numbers, booleans, JSONObject.NULL and null come back unchanged.
        return value;
    }
}
