/*
 * Records one settings change as a history row plus one diff row per changed field, and writes
 * them in a single add. Callers pass the field differences, the acting user and a params map. The
 * map's "module", "entityId" and "operation" values are copied into the history row as they are.
 * The instance is a lazily made singleton that keeps no state.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * History of changes to the settings (AdminAuditHistory: MODULE, ENTITYID, OPERATION,
 * OPERATIONOWNERID, OPERATIONTIME; one AdminAuditHistoryDiff row per changed field).
 */
public class AdminAuditHistoryUtil {

    private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

    private AdminAuditHistoryUtil() {
    }

    public static synchronized AdminAuditHistoryUtil getInstance() {
        if (adminAuditHistoryUtil == null) {
            adminAuditHistoryUtil = new AdminAuditHistoryUtil();
        }
        return adminAuditHistoryUtil;
    }

    /**
     * Writes a history entry for the setting named in params ("module", "entityId", "operation")
     * with the changed fields, done by the given user (the current user when null).
     */
    public void populateAdminAuditHistory(ArrayList<FieldDiff> diffs, Object userId, HashMap<String, Object> params) throws Exception {
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row history = new Row("AdminAuditHistory");
        history.set("MODULE", params.get("module"));
        history.set("ENTITYID", params.get("entityId"));
        history.set("OPERATION", params.get("operation"));
        // A given user id is read through its text, so a Long or a numeric string both work, and
        // other text throws NumberFormatException. Null falls back to the signed-in user.
        history.set("OPERATIONOWNERID", userId != null ? Long.valueOf(userId.toString()) : ServiceDeskUtil.getInstance().getUserId());
        history.set("OPERATIONTIME", System.currentTimeMillis());
        historyDO.addRow(history);
        // Null diffs still write the history row on its own, for example for an operation with no
        // field changes.
        if (diffs != null) {
            for (FieldDiff diff : diffs) {
                Row diffRow = new Row("AdminAuditHistoryDiff");
                // Each diff row copies HISTORYID from the history row built above, which ties
                // every diff to this entry.
                diffRow.set("HISTORYID", history.get("HISTORYID"));
                diffRow.set("FIELDNAME", diff.getFieldName());
                // Null values stay null, because String.valueOf on a null object would store the
                // text "null".
                diffRow.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
                diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
                historyDO.addRow(diffRow);
            }
        }
        ResourcesUtil.getInstance().add(historyDO);
    }
}
