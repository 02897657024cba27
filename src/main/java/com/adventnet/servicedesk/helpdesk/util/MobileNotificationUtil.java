/*
 * Decides whether a push to the mobile app goes out for a notification type, through a lazily
 * created singleton.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Whether a notification goes to the mobile app.
 */
public class MobileNotificationUtil {

    private static MobileNotificationUtil mobileNotificationUtil = null;

    public static synchronized MobileNotificationUtil getInstance() {
        if (mobileNotificationUtil == null) {
            mobileNotificationUtil = new MobileNotificationUtil();
        }
        return mobileNotificationUtil;
    }

    /**
     * Only to a user signed in on the app, and not for a type switched off (GlobalConfig
     * MobileNotification/&lt;type&gt; = false).
     */
    public boolean isMessageSendable(String notificationType, boolean isLoggedIn) {
        // Sending is on by default. Only a stored value equal to "false", in any case, turns a
        // type off, so a missing or different value still sends to a logged-in user.
        return isLoggedIn && !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(notificationType, "MobileNotification"));
    }
}
