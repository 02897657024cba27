/*
 * Turns an audited action into one UserAuditLog row and hands it to ResourcesUtil.
 * addUserAuditLogEntryForAPIConvenienceOperation builds the action's JSON from a v3 call and
 * passes it to addUserAuditLogs. addUserAuditLogs maps each key to its column and stamps the time.
 * The shared instance keeps no state of its own.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The user audit log: what users did to which records (UserAuditLog: USERID, ACTION, MODULE,
 * MODULE_ID, NAME, SUB_MODULE, SUB_MODULE_ID, AUDITTIME).
 */
public class UserAuditUtil {

    private static Logger logger = Logger.getLogger(UserAuditUtil.class.getName());

    private static UserAuditUtil userAuditUtil = null;

    private UserAuditUtil() {
    }

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized UserAuditUtil getInstance() {
        if (userAuditUtil == null) {
            userAuditUtil = new UserAuditUtil();
        }
        return userAuditUtil;
    }

    /**
     * Logs an action {"action", "module", "module_id", "name", "sub_module", "sub_module_id"} of
     * the given user (the current user when null).
     */
    public void addUserAuditLogs(JSONObject audit, Object userId) throws Exception {
        // The id goes through toString, so a Long, an Integer or a numeric String all work; a
        // non-numeric value throws NumberFormatException out of this method.
        Long user = userId != null ? Long.valueOf(userId.toString()) : ServiceDeskUtil.getInstance().getUserId();
        DataObject auditDO = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("UserAuditLog");
        row.set("USERID", user);
        row.set("ACTION", audit.optString("action", null));
        row.set("MODULE", audit.optString("module", null));
        // Both has and isNull are checked, so an absent key and a JSON null both leave the column
        // null, while "42" or 42 become 42L.
        row.set("MODULE_ID", audit.has("module_id") && !audit.isNull("module_id") ? Long.valueOf(audit.get("module_id").toString()) : null);
        row.set("NAME", audit.optString("name", null));
        row.set("SUB_MODULE", audit.optString("sub_module", null));
        row.set("SUB_MODULE_ID", audit.has("sub_module_id") && !audit.isNull("sub_module_id") ? Long.valueOf(audit.get("sub_module_id").toString()) : null);
        // The time the row is written, not the time of the action itself.
        row.set("AUDITTIME", System.currentTimeMillis());
        auditDO.addRow(row);
        ResourcesUtil.getInstance().add(auditDO);
    }

    /**
     * Logs a convenience operation of a v3 call (e.g. "close" on a request): the operation, the
     * entity and record, by the call's user. Other calls are not logged here.
     */
    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) {
        // A null call, or one without a convenience operation name, is not audited.
        if (apiRequest == null || apiRequest.convenienceOperationName == null || apiRequest.convenienceOperationName.isEmpty()) {
            return;
        }
        // Any failure, including one from addUserAuditLogs, ends in the warning below, so auditing
        // never fails the call.
        try {
            JSONObject audit = new JSONObject();
            audit.put("action", apiRequest.convenienceOperationName);
            audit.put("module", apiRequest.entity != null ? apiRequest.entity.getName() : apiRequest.getEntityOrRelationshipName());
            Long recordId = apiRequest.entityId;
            // A nested call without its own record id is audited against its parent record.
            if (recordId == null && apiRequest.navigationInfo != null) {
                recordId = apiRequest.navigationInfo.getParentId();
            }
            if (recordId != null) {
                audit.put("module_id", recordId);
            }
            // A null userId makes addUserAuditLogs fall back to the current user.
            addUserAuditLogs(audit, apiRequest.userId);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Audit entry of the operation could not be written", e);
        }
    }
}
