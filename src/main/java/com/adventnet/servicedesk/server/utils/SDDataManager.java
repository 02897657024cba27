/*
 * Reads the product name, build number and server folder from ServiceDeskServer settings, each
 * with a default when the setting is missing. The single instance is created lazily and holds no
 * state.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Product name, build number and the server folder, from the settings.
 */
public class SDDataManager {

    private static SDDataManager dataManager = null;

    public static synchronized SDDataManager getInstance() {
        if (dataManager == null) {
            dataManager = new SDDataManager();
        }
        return dataManager;
    }

    public String getProductName() {
        return ServiceDeskServer.getSetting("product.name", "ServiceDesk");
    }

    public String getBuildNumber() {
        return ServiceDeskServer.getSetting("product.build", "1");
    }

    /**
     * The server folder (setting server.home, the working folder when not set), ending with
     * a separator.
     */
    public String getRootDir() {
        String home = ServiceDeskServer.getSetting("server.home", ".");
        // Adds File.separator only when it is missing: "/opt/sd" becomes "/opt/sd/" on Unix, and
        // the default "." becomes "./".
        return home.endsWith(File.separator) ? home : home + File.separator;
    }
}
