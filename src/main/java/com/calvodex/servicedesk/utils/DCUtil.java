/*
 * Reads the endpoint-management integration settings through one lazily created shared instance.
 * The static getDCPluginOption feeds isDCSeverAndPluginEnabled, which also needs the integration
 * to be registered. The Windows check only reads the JVM's os.name property.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

/**
 * Settings of the endpoint-management (UEM / Desktop Central) integration.
 */
public class DCUtil {

    private static DCUtil dcUtil = null;

    private DCUtil() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DCUtil getInstance() {
        if (dcUtil == null) {
            dcUtil = new DCUtil();
        }
        return dcUtil;
    }

    /**
     * How the endpoint-management plugin is used (GlobalConfig "PLUGIN_OPTION" of category
     * "DCIntegration"); "disabled" when nothing is stored.
     */
    public static String getDCPluginOption() throws Exception {
        String option = GlobalConfigUtil.getInstance().getGlobalConfigValue("PLUGIN_OPTION", "DCIntegration");
        // A value of only blanks counts as unset, but a stored value is returned untrimmed.
        return option == null || option.trim().isEmpty() ? "disabled" : option;
    }

    /**
     * True when the help desk runs on Windows.
     */
    public Boolean isWindows() {
        // Lower-casing lets "Windows 10" match. A missing property gives "" and so false.
        return Boolean.valueOf(System.getProperty("os.name", "").toLowerCase().startsWith("windows"));
    }

    /**
     * True when the endpoint-management server is integrated and its plugin is not disabled.
     */
    public Boolean isDCSeverAndPluginEnabled() throws Exception {
        // The integration check runs first, and the plugin option is read only when it is true.
        // The comparison ignores case, so "Disabled" also counts as off.
        return Boolean.valueOf(IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products") && !"disabled".equalsIgnoreCase(getDCPluginOption()));
    }
}
