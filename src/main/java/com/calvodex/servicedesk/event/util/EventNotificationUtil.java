/*
 * Gives event notifications the licence type of the installation through one lazily created,
 * shared instance.
 */
package com.calvodex.servicedesk.event.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Values the help desk's event notifications carry about the installation.
 */
public class EventNotificationUtil {

    private static EventNotificationUtil eventNotificationUtil = null;

    private EventNotificationUtil() {
    }

    public static synchronized EventNotificationUtil getInstance() {
        if (eventNotificationUtil == null) {
            eventNotificationUtil = new EventNotificationUtil();
        }
        return eventNotificationUtil;
    }

    /**
     * The licence type (edition) as its English name, whatever the user's language: the name the
     * licence gives, e.g. "Standard"; empty when the licence names none.
     */
    public String getLicenseTypeInEnglish() {
        String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
        // The value is returned as ServiceDeskUtil gives it, only trimmed; nothing is translated
        // here. A null becomes "" and " Standard " becomes "Standard".
        return licenseType == null ? "" : licenseType.trim();
    }
}
