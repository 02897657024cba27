/*
 * Reads the integration's URL and build number through IntegrationUtil under one fixed application
 * name. Both getters return null, rather than throwing, when the integration is absent or its
 * configuration has no build number.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

/**
 * The integration with the Active Directory management product.
 */
public class AdmpIntegUtil {

    private static final String APP_NAME = "ADManager Plus";

    private static AdmpIntegUtil admpIntegUtil = null;

    private AdmpIntegUtil() {
    }

    public static synchronized AdmpIntegUtil getInstance() {
        if (admpIntegUtil == null) {
            admpIntegUtil = new AdmpIntegUtil();
        }
        return admpIntegUtil;
    }

    /**
     * The URL of the integrated server, or null when it is not integrated.
     */
    public String getAdmpURL() throws Exception {
        IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
        // The URL is fetched only after the integration check passes.
        if (!integrationUtil.isMEAppIntegrated(APP_NAME)) {
            return null;
        }
        return integrationUtil.getMEAppURL(APP_NAME);
    }

    /**
     * The build number of the integrated server as stored in its configuration ("build_number"),
     * or null when it is not known.
     */
    public Integer getProductVersion() throws Exception {
        JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(APP_NAME);
        if (config == null || !config.has("build_number")) {
            return null;
        }
        // The value's text is parsed, so a numeric or string build_number both work; non-numeric
        // text throws NumberFormatException.
        return Integer.valueOf(config.get("build_number").toString());
    }
}
