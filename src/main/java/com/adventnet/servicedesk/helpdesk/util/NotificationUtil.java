/*
 * Reads notification templates from NotificationContent by name, through a lazily created
 * singleton. isNotificationEnabled builds on getNotificationDetails, so both share the rule that a
 * missing row or a failed read counts as no notification. Failures are logged rather than thrown.
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Notification templates and their on/off switch (NotificationContent: NOTIFICATIONNAME,
 * ISENABLED, SUBJECT, CONTENT, ESCALATETOID), by notification name such as
 * "RequestResolved_E-Mail" or "Approval_Request_Level1".
 */
public class NotificationUtil {

    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

    private static NotificationUtil notificationUtil = null;

    public static synchronized NotificationUtil getInstance() {
        if (notificationUtil == null) {
            notificationUtil = new NotificationUtil();
        }
        return notificationUtil;
    }

    /**
     * The NotificationContent row of the notification, null when there is none.
     */
    public DataObject getNotificationDetails(String notificationName) {
        try {
            DataObject notificationDO = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONNAME"), notificationName, 0));
            // A DataObject without NotificationContent rows is turned into null, so callers need
            // only a null check.
            return notificationDO != null && notificationDO.containsTable("NotificationContent") ? notificationDO : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading notification " + notificationName, e);
            return null;
        }
    }

    /**
     * True when the notification is switched on; a notification that is not configured is off.
     */
    public boolean isNotificationEnabled(String notificationName) {
        try {
            DataObject notificationDO = getNotificationDetails(notificationName);
            if (notificationDO == null) {
                return false;
            }
            Object enabled = notificationDO.getFirstValue("NotificationContent", "ISENABLED");
            // ISENABLED may be read as a Boolean or as another value. Any other value is compared
            // by its text, so "TRUE" or "true" enables, while null (text "null") or any other text
            // disables.
            return enabled instanceof Boolean ? (Boolean) enabled : "true".equalsIgnoreCase(String.valueOf(enabled));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading notification " + notificationName, e);
            return false;
        }
    }
}
