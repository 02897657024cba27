/*
 * Lists the devices registered for mobile push notifications, read from MobileDeviceRegistration
 * and grouped by user and device type. mobileRegisteredUsers builds each key from USERID,
 * SEPARATOR and the DeviceType name, and wraps each row in an immutable DeviceInfo. The map is
 * built fresh on every call, and read failures are only logged.
 */
package com.calvodex.servicedesk.sdpapi.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The mobile app devices registered for push notifications (MobileDeviceRegistration).
 */
public class SDPAPIMobileDeviceUtil {
    private static Logger logger = Logger.getLogger(SDPAPIMobileDeviceUtil.class.getName());

    /** Separates the user id from the device type in the keys of mobileRegisteredUsers. */
    public static final String SEPARATOR = "####----####";

    private static SDPAPIMobileDeviceUtil util = new SDPAPIMobileDeviceUtil();

    private SDPAPIMobileDeviceUtil() {
    }

    public static SDPAPIMobileDeviceUtil getInstance() {
        return util;
    }

    /**
     * Constant names must equal the stored DEVICETYPE strings, since rows are mapped with valueOf.
     */
    public enum DeviceType {
        apple, android;
    }

    /** One registered device. */
    public static class DeviceInfo {
        private final String deviceToken;
        private final DeviceType deviceType;
        private final boolean production;

        DeviceInfo(String deviceToken, DeviceType deviceType, boolean production) {
            this.deviceToken = deviceToken;
            this.deviceType = deviceType;
            this.production = production;
        }
    }

    /**
     * The registered devices by "userId####----####deviceType". Apple devices count only when
     * registered in the given push mode (production or not).
     */
    public Map<String, ArrayList<DeviceInfo>> mobileRegisteredUsers(boolean isProductionMode) {
        Map<String, ArrayList<DeviceInfo>> users = new HashMap<>();
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("MobileDeviceRegistration", (Criteria) null);
            if (!dobj.containsTable("MobileDeviceRegistration")) {
                return users;
            }
            for (Iterator it = dobj.getRows("MobileDeviceRegistration"); it.hasNext();) {
                Row row = (Row) it.next();
                // valueOf is case sensitive and throws on any other text; the catch below then
                // ends the loop, and the map keeps only the rows read before it.
                DeviceType type = DeviceType.valueOf((String) row.get("DEVICETYPE"));
                // A null or false IS_PRODUCTION counts as not production.
                boolean production = Boolean.TRUE.equals(row.get("IS_PRODUCTION"));
                // Only apple rows are filtered by push mode; android rows are kept either way.
                // E.g. in production mode an apple row with IS_PRODUCTION false is skipped, while
                // an android one is kept.
                if (type == DeviceType.apple && production != isProductionMode) {
                    continue;
                }
                // E.g. user 5 with an apple device gives the key "5####----####apple", and all of
                // that user's apple devices share one list.
                String key = row.get("USERID") + SEPARATOR + type;
                users.computeIfAbsent(key, k -> new ArrayList<>()).add(new DeviceInfo((String) row.get("DEVICETOKEN"), type, production));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Registered mobile devices could not be read", e);
        }
        return users;
    }
}
