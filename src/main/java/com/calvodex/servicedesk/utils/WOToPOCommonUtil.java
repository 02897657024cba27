/*
 * Records purchase request history events through one shared instance. addEventToPRHistory builds
 * a history row and its diff row in a fresh DataObject, then stores both with a single add call,
 * so the pair is written together.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * History of purchase requests for events that come from the requests linked to them.
 */
public class WOToPOCommonUtil {

    /**
     * Created on the first getInstance call; the synchronized getter keeps concurrent first
     * callers from each building one.
     */
    private static WOToPOCommonUtil woToPOCommonUtil = null;

    private WOToPOCommonUtil() {
    }

    public static synchronized WOToPOCommonUtil getInstance() {
        if (woToPOCommonUtil == null) {
            woToPOCommonUtil = new WOToPOCommonUtil();
        }
        return woToPOCommonUtil;
    }

    /**
     * Writes a PurchaseRequestHistory row for the event (operation, the current user, now) and a
     * diff row naming the column and value involved (for example SERVICEREQUESTID and the request
     * id).
     */
    public void addEventToPRHistory(Long purchaseRequestId, String operation, String columnName, Long value) throws Exception {
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row history = new Row("PurchaseRequestHistory");
        history.set("PURCHASEREQUESTID", purchaseRequestId);
        history.set("OPERATION", operation);
        history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        history.set("OPERATIONTIME", System.currentTimeMillis());
        historyDO.addRow(history);
        Row diff = new Row("PurchaseRequestHistoryDiff");
        // The diff row takes HISTORYID from the history row before anything is stored, so it
        // carries whatever value that row holds at this point.
        diff.set("HISTORYID", history.get("HISTORYID"));
        diff.set("COLUMNNAME", columnName);
        // A null value gives a null CURRENT_VALUE; otherwise the id is stored as text, e.g. 345
        // becomes "345".
        diff.set("CURRENT_VALUE", value == null ? null : value.toString());
        historyDO.addRow(diff);
        ResourcesUtil.getInstance().add(historyDO);
    }
}
