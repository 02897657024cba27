/*
 * Per-module registry of Zia parsers and their field lists. getInstance gives the singleton
 * RequestZiaParser for "request" in any case, and otherwise one plain ZiaParser per exact module
 * name, created once in PARSERS; plain parsers report no fields and no actions. supportedFields
 * caches what loadSupportedFields builds, and clearCaches drops every cache so the next cached
 * read reloads.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;

/**
 * The Zia parser of a module: the fields and actions it can read from a mail. A module without
 * its own parser supports none.
 */
public class ZiaParser {
    private static Logger logger = Logger.getLogger(ZiaParser.class.getName());

    private static final Map<String, ZiaParser> PARSERS = new ConcurrentHashMap<>();

    protected final String module;
    /**
     * Volatile so a map stored by one thread is seen by the next reader; null means not loaded
     * yet.
     */
    volatile HashMap<String, String> fieldsCache = null;

    protected ZiaParser(String module) {
        this.module = module;
    }

    public static ZiaParser getInstance(String module) {
        if ("request".equalsIgnoreCase(module)) {
            return RequestZiaParser.getInstance();
        }
        // Keys are case sensitive here: "change" and "Change" get two separate parsers.
        return PARSERS.computeIfAbsent(module, ZiaParser::new);
    }

    /** Turns the parser off (GlobalConfig ZiaParser / IS_ENABLED). There is one portal. */
    public static void disableZiaParser(Long helpdeskId) {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_ENABLED", EmailCommandConfig.CATEGORY, "false");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The Zia parser could not be turned off", e);
        }
    }

    /** Field name to the resource key of its label (for udf_ fields the label itself). */
    public HashMap<String, String> supportedFields(boolean fromCache) {
        // With fromCache false the map is always reloaded and replaces the cache. A copy is
        // returned so callers cannot change the cached map.
        HashMap<String, String> fields = fromCache ? fieldsCache : null;
        if (fields == null) {
            fields = loadSupportedFields();
            fieldsCache = fields;
        }
        return new HashMap<>(fields);
    }

    protected HashMap<String, String> loadSupportedFields() {
        return new HashMap<>();
    }

    /** Action name to its details; ACTION_DISPLAY_KEY is the resource key of its label. */
    public Map<String, Map<String, Object>> supportedActions() {
        return new LinkedHashMap<>();
    }

    static void clearCaches() {
        // The request parser is not kept in PARSERS, so it is cleared on its own.
        RequestZiaParser.getInstance().fieldsCache = null;
        for (ZiaParser parser : PARSERS.values()) {
            parser.fieldsCache = null;
        }
    }
}
