/*
 * Lazily created singleton that reads the OpManager integration settings and the first action of
 * an integration service. Each getter reads one GlobalConfig parameter of category "OpManager" on
 * every call, with nothing cached. getFirstServiceConf asks IntegrationUtil for the service's full
 * data and copies out the first entry of its "actions" array.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

/**
 * Data sync with OpManager: the probe that syncs with this help desk, its edition and the URL of
 * the OpManager server, kept as GlobalConfig parameters of category "OpManager" (PROBE_NAME,
 * EDITION, SERVER_URL, IS_CENTRAL_SERVER).
 */
public class IntegrationDataSyncUtil {

    private static IntegrationDataSyncUtil instance = null;

    private IntegrationDataSyncUtil() {
    }

    public static synchronized IntegrationDataSyncUtil getInstance() {
        if (instance == null) {
            instance = new IntegrationDataSyncUtil();
        }
        return instance;
    }

    /**
     * The first action configured for the integration service ({"id", "name",
     * "request_configs"}); null when it has none.
     */
    public HashMap<String, Object> getFirstServiceConf(Long serviceId) throws Exception {
        if (serviceId == null) {
            return null;
        }
        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceId);
        JSONArray actions = serviceData != null ? serviceData.optJSONArray("actions") : null;
        // A service with no data, or with a missing or empty actions array, gives null rather than
        // an empty map.
        if (actions == null || actions.isEmpty()) {
            return null;
        }
        // toMap turns nested JSON objects and arrays into maps and lists, and the result is
        // wrapped in a HashMap to fit the declared return type.
        return new HashMap<>(actions.getJSONObject(0).toMap());
    }

    public String getProbName() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("PROBE_NAME", "OpManager");
    }

    public String getOPMEdition() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("EDITION", "OpManager");
    }

    /**
     * The URL of the OpManager server, without a trailing "/".
     */
    public String getServiceURL() throws Exception {
        String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_URL", "OpManager");
        // Only one trailing slash is cut, so a value ending in "//" keeps one; a null value is
        // returned as null.
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public boolean isOPMCentralServer() throws Exception {
        // Any stored value other than "true", in any letter case, gives false.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_CENTRAL_SERVER", "OpManager", "false"));
    }
}
