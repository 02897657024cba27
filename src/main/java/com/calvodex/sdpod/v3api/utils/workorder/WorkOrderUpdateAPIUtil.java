/*
 * Adjusts a request's bean and stored rows during an update, and changes a request's status
 * through the request update API. The bean methods (completion times, null texts, template field
 * resets) work on the incoming fields. invokeUpdateRequestDOHandling then works on rows holding
 * both stored and updated values, and runs the SLA lookup again only when a column it depends on
 * differs from its original value. updateStatusForRequest builds the fields and transient values
 * that updateRequest sends as a PUT through the internal dispatcher.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/**
 * What an update of a request does besides storing the fields given: completion times that
 * follow the status, template field resets, null texts, technician assignment, the SLA due times
 * when the fields the SLA depends on change, and its history.
 */
public class WorkOrderUpdateAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUpdateAPIUtil.class.getName());
    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls build
     * only one.
     */
    private static WorkOrderUpdateAPIUtil instance = null;

    /** Columns (of WorkOrder, WorkOrderStates or WorkOrder_Queue) the SLA of a request depends on. */
    private static final String[] SLA_COLUMNS = {"SITEID", "PRIORITYID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "LEVELID", "MODEID", "URGENCYID", "IMPACTID", "REQUESTTYPEID", "TEMPLATEID", "REQUESTERID", "QUEUEID"};

    private WorkOrderUpdateAPIUtil() {
    }

    public static synchronized WorkOrderUpdateAPIUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderUpdateAPIUtil();
        }
        return instance;
    }

    /**
     * Completion times follow a status change that the update gives without them: moving to a
     * completed status sets the completed time (and, for Resolved, the resolved time) to now;
     * moving back to a pending status clears both.
     */
    public void handleDateTimeFieldsUpdateOnBean(WorkOrder oldBean, WorkOrder newBean, WorkOrderTransientObject woTransObj) throws Exception {
        // Only an update that gives a status can move the completion times.
        if (oldBean == null || !newBean.has("status")) {
            return;
        }
        Long newStatus = newBean.getStatusID();
        Long oldStatus = oldBean.getStatusID();
        // With the same status or none, the times stay as they are.
        if (newStatus == null || newStatus.equals(oldStatus)) {
            return;
        }
        boolean newPending = HdServiceDeskUtil.getInstance().getIsPending(newStatus);
        // An unknown old status counts as pending. For example, old status pending and new status
        // not pending sets the completed time to now, and the resolved time too when the new
        // status is the one named Resolved.
        boolean oldPending = oldStatus == null || HdServiceDeskUtil.getInstance().getIsPending(oldStatus);
        long now = System.currentTimeMillis();
        if (!newPending) {
            if (!newBean.isUserGivenField("completed_time")) {
                newBean.setCompletedTime(now);
            }
            if (newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !newBean.isUserGivenField("resolved_time")) {
                newBean.setResolvedTime(now);
            }
        } else if (!oldPending) {
            // Zero stands for no time. Only a move from a non-pending status to a pending one
            // clears, so pending to pending leaves both times.
            newBean.setCompletedTime(0L);
            newBean.setResolvedTime(0L);
        }
    }

    /**
     * A description or resolution given as null is stored as empty text.
     */
    public void handleNullValuesInBean(WorkOrder newBean, WorkOrder oldBean) {
        // has and isNull together pick out a description given explicitly as null, not one left
        // out.
        if (newBean.has("description") && newBean.isNull("description")) {
            newBean.setDescription("");
        }
        JSONObject resolution = newBean.optJSONObject("resolution");
        if (resolution != null && resolution.has("content") && resolution.isNull("content")) {
            resolution.put("content", "");
        }
    }

    /**
     * When the template of the request changes, the additional fields of the old template that
     * the new template does not have are cleared, unless the update gives them.
     */
    public void resetTemplateFieldsForUpdate(WorkOrder oldBean, WorkOrder newBean) throws Exception {
        Long oldTemplate = oldBean != null ? oldBean.getTemplateID() : null;
        Long newTemplate = newBean.getTemplateID();
        if (oldTemplate == null || newTemplate == null || oldTemplate.equals(newTemplate)) {
            return;
        }
        // Fields of each template as shown on the technician edit form; only names starting with
        // udf_ are considered below.
        JSONObject oldFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(oldTemplate, "edit", "Technician");
        JSONObject newFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(newTemplate, "edit", "Technician");
        if (oldFields == null || newFields == null) {
            return;
        }
        JSONObject udfFields = newBean.optJSONObject("udf_fields");
        for (String field : oldFields.keySet()) {
            // For example, the old template has udf_a and udf_b, the new one has udf_b, and the
            // update gives neither: udf_a is set to null and udf_b is kept. A value the update
            // gives for udf_a wins.
            if (field.startsWith("udf_") && !newFields.has(field) && (udfFields == null || !udfFields.has(field))) {
                // udf_fields is created only when a field must be cleared, so an update with
                // nothing to clear gains no empty object.
                if (udfFields == null) {
                    udfFields = new JSONObject();
                    newBean.put("udf_fields", udfFields);
                }
                udfFields.put(field, JSONObject.NULL);
            }
        }
    }

    /**
     * The stored rows of the request after the update's fields are in: null texts, close
     * acceptance, technician assignment and, when a field the SLA depends on changed and no due
     * time was given, the SLA and its due times.
     */
    public void invokeUpdateRequestDOHandling(APIRequest apiRequest, WorkOrder newBean, DataObject woDO) throws Exception {
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);
        woAPIUtil.handleNullValuesInDO(apiRequest, woDO);
        woAPIUtil.updateCloseAccepted(woDO);
        // The old bean may come only from the authorization step. It is set on the transient
        // object so the assignment steps below have it.
        if (woTransObj.getOldWOBean() == null && apiRequest.authInfo != null && apiRequest.authInfo.oldBean instanceof WorkOrder) {
            woTransObj.setOldWOBean((WorkOrder) apiRequest.authInfo.oldBean);
        }
        Row statesRow = woDO.getFirstRow("WorkOrderStates");
        // isChanged compares with the original value, so the assigned time moves only when the
        // owner really changed. Losing the owner sets it to zero.
        if (statesRow != null && isChanged(statesRow, "OWNERID")) {
            statesRow.set("ASSIGNEDTIME", statesRow.get("OWNERID") != null ? System.currentTimeMillis() : 0L);
            woDO.updateRow(statesRow);
        }
        // Assignment needs both the old bean to compare with and both rows.
        if (woTransObj.getOldWOBean() != null && statesRow != null && woDO.getFirstRow("WorkOrder") != null) {
            woAPIUtil.handleTechnicianAssignment(newBean, woDO, woTransObj, EntityOperation.UPDATE);
            woAPIUtil.invokeTechAutoAssign(apiRequest.entityId, woDO, newBean, woTransObj, EventType.UPDATE);
        }
        Object statusId = woDO.getFirstValue("WorkOrderStates", "STATUSID");
        // A request with no status counts as pending; a request in a non-pending status keeps its
        // SLA.
        boolean isPending = statusId == null || HdServiceDeskUtil.getInstance().getIsPending((Long) statusId);
        if (isPending && slaFieldsChanged(woDO) && !newBean.isUserGivenField("due_by_time")) {
            Row woRow = woDO.getFirstRow("WorkOrder");
            // An empty catalog flag is set to false, as on add, before the SLA is looked up on
            // this row.
            if (woRow.get("IS_CATALOG_TEMPLATE") == null) {
                woRow.set("IS_CATALOG_TEMPLATE", Boolean.FALSE);
            }
            WorkOrderUtil.getInstance().getSLAID(woDO, true, "update");
        }
    }

    private static boolean isChanged(Row row, String column) {
        // A column the row's table lacks never counts as changed.
        if (!row.getColumns().contains(column)) {
            return false;
        }
        Object current = row.get(column);
        Object original = row.getOriginalValue(column);
        // Null to a value and a value to null both count as changes.
        return current == null ? original != null : !current.equals(original);
    }

    private static boolean slaFieldsChanged(DataObject woDO) {
        // Tables absent from the DataObject are skipped, and the first changed column in any table
        // ends the scan.
        for (String table : new String[]{"WorkOrder", "WorkOrderStates", "WorkOrder_Queue"}) {
            if (!woDO.containsTable(table)) {
                continue;
            }
            Row row = woDO.getFirstRow(table);
            for (String column : SLA_COLUMNS) {
                if (isChanged(row, column)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * History of an update made by a reply: when the reply removed the request's first call
     * resolution mark, an "FCR" entry says it was unmarked.
     */
    public void updateHistoryRowWrtReplyFlow(DataObject historyDO, long operationTime, boolean fcrRemoved, Long woId) throws Exception {
        if (!fcrRemoved) {
            return;
        }
        // The FCR entry takes the owner of the first history row, or none when there is no such
        // row.
        Object ownerId = historyDO.containsTable("WorkOrderHistory") ? historyDO.getFirstValue("WorkOrderHistory", "OPERATIONOWNERID") : null;
        Row fcrRow = new Row("WorkOrderHistory");
        fcrRow.set("WORKORDERID", woId);
        fcrRow.set("OPERATIONOWNERID", ownerId);
        fcrRow.set("OPERATIONTIME", operationTime);
        fcrRow.set("OPERATION", "FCR");
        fcrRow.set("DESCRIPTION", "");
        historyDO.addRow(fcrRow);
    }

    /**
     * Changes the status of the request through its update API as the user. woBean may carry
     * more fields to update with the status (closure details...); transientMap is given to the
     * update (e.g. its WORKORDER_TRANSIENT_OBJECT) and internalEvent marks it as done by the
     * product itself. {"operation_status": "SUCCESS" | "FAILED", "response": answer of the
     * update}.
     */
    public JSONObject updateStatusForRequest(Long woId, Object userId, Object statusId, Object woBean, Object skipAuthorization, Object transientMap, Object internalEvent) throws Exception {
        // woBean is copied through its text, so the caller's object is untouched when the status
        // is put in and the id is removed. The id leaves the body because the URL names the
        // request.
        JSONObject fields = woBean instanceof JSONObject ? new JSONObject(woBean.toString()) : new JSONObject();
        fields.put("status", new JSONObject().put("id", statusId));
        fields.remove("id");
        // A transient map that is not a HashMap is ignored and an empty one is used.
        HashMap transientValues = transientMap instanceof HashMap ? (HashMap) transientMap : new HashMap();
        if (internalEvent instanceof EntityInternalEvent) {
            transientValues = WorkFlowRuleUtil.setInternalEventInTransientObject(internalEvent, transientValues);
        }
        // A userId that is not a Long leaves the user unset. Authorization is skipped only for
        // Boolean.TRUE.
        InternalAPICallDetail.InternalAPICallResult result = updateRequest(woId, fields, userId instanceof Long ? (Long) userId : null, Boolean.TRUE.equals(skipAuthorization), transientValues);
        // A failed change is only logged; the caller reads the outcome in operation_status.
        if (!result.isAPICallSuccessfull()) {
            logger.log(Level.INFO, "Status of request {0} not changed to {1}: {2}", new Object[]{woId, statusId, result.getResultJSON()});
        }
        // operation_status is the name of the result type, for example SUCCESS or FAILED.
        return new JSONObject().put("operation_status", result.getResultType().name()).put("response", result.getResultJSON());
    }

    /**
     * PUT /requests/{id} with the fields, through the API dispatcher.
     */
    static InternalAPICallDetail.InternalAPICallResult updateRequest(Long woId, JSONObject fields, Long userId, boolean skipAuthorization, HashMap transientValues) {
        // The body is {"request": fields}, with the request id in the path.
        InternalAPICallDetail.InternalAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder
                .getCRUDAPIBuilder("/requests/" + woId, EntityOperation.UPDATE, new JSONObject().put("request", fields))
                .setSkipAuthorization(skipAuthorization).setTransientObj(transientValues);
        // The user is set on the builder only when one is given.
        if (userId != null) {
            builder.setUserId(userId);
        }
        return builder.buildAndInvoke();
    }
}
