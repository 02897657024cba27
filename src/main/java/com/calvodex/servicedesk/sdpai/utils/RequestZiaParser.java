/*
 * Describes what a mail may set on a request for the Zia parser: twelve fields, each mapped to the
 * label key "zia.parser.field." plus its name, and four actions. ZiaParser.getInstance hands out
 * this single instance for the module "request" in any letter case, and the inherited
 * supportedFields caches the field map built here.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Zia parser of requests: the request fields and operations a mail can set.
 */
public class RequestZiaParser extends ZiaParser {
    private static final String[] FIELDS = {"subject", "description", "priority", "urgency", "impact", "category", "subcategory", "item", "group", "technician", "status", "site"};
    private static final String[] ACTIONS = {"assign", "pickup", "close", "reopen"};

    /**
     * Built when the class loads; the private constructor keeps it the only instance.
     */
    private static RequestZiaParser parser = new RequestZiaParser();

    private RequestZiaParser() {
        super("request");
    }

    public static RequestZiaParser getInstance() {
        return parser;
    }

    @Override
    protected HashMap<String, String> loadSupportedFields() {
        HashMap<String, String> fields = new HashMap<>();
        for (String field : FIELDS) {
            fields.put(field, "zia.parser.field." + field);
        }
        return fields;
    }

    @Override
    public Map<String, Map<String, Object>> supportedActions() {
        Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
        // The LinkedHashMap keeps ACTIONS order, so callers see assign, pickup, close, reopen;
        // e.g. close maps to {ACTION_NAME: close, ACTION_DISPLAY_KEY: zia.parser.action.close}.
        for (String action : ACTIONS) {
            Map<String, Object> details = new HashMap<>();
            details.put("ACTION_NAME", action);
            details.put("ACTION_DISPLAY_KEY", "zia.parser.action." + action);
            actions.put(action, details);
        }
        return actions;
    }
}
