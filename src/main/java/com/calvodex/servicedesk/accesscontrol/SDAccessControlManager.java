/*
 * Lazily created, process-wide single instance of the access-control manager, which keeps no state
 * of its own.
 */
package com.calvodex.servicedesk.accesscontrol;

/**
 * The help desk's access-control manager, handed to other modules through the bridge
 * (AeSdpBridgeInterface.getSDAccessControlManager).
 */
public class SDAccessControlManager {

    private static SDAccessControlManager manager = null;

    private SDAccessControlManager() {
    }

    /**
     * Synchronized so concurrent first calls still create only one manager.
     */
    public static synchronized SDAccessControlManager getInstance() {
        if (manager == null) {
            manager = new SDAccessControlManager();
        }
        return manager;
    }
}
