/*
 * A lazily created singleton that reads both real-time timings once from the server settings;
 * changes to the settings made later are not seen.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Timings of the real-time channel, from the settings file.
 */
public class NotificationConfig {
    private static NotificationConfig config = null;

    private final long expiryDelMesgThread;
    private final long sessionTimeout;

    /**
     * Values are in seconds, with defaults 60 and 120; a non-numeric value throws
     * NumberFormatException out of getInstance and config stays null, so the next call reads the
     * settings again.
     */
    private NotificationConfig() {
        expiryDelMesgThread = Long.parseLong(ServiceDeskServer.getSetting("realtime.expired.messages.interval", "60"));
        sessionTimeout = Long.parseLong(ServiceDeskServer.getSetting("realtime.session.timeout", "120"));
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized NotificationConfig getInstance() {
        if (config == null) {
            config = new NotificationConfig();
        }
        return config;
    }

    /** Seconds between two runs of the expired-message cleaner. */
    public long getExpiryDelMesgThread() {
        return expiryDelMesgThread;
    }

    /** Seconds after its last fetch that a user still counts as connected. */
    public long getSessionTimeout() {
        return sessionTimeout;
    }
}
