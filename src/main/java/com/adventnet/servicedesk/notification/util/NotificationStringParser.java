/*
 * Tells whether a named group notification is switched on by passing the exact name to
 * NotificationUtil, which keeps these switches with the other notification settings; no state is
 * kept here.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;

/**
 * Switches of the group notifications ("EMail_Tech_On_ReqAddToQ", "EMail_Tech_On_UnpickedReqInQ"...),
 * kept with the other notification settings.
 */
public class NotificationStringParser {

    private static NotificationStringParser parser = null;

    /**
     * Synchronized so that only one instance is ever created.
     */
    public static synchronized NotificationStringParser getInstance() {
        if (parser == null) {
            parser = new NotificationStringParser();
        }
        return parser;
    }

    public boolean isNotificationEnabled(String notificationName) {
        return NotificationUtil.getInstance().isNotificationEnabled(notificationName);
    }
}
