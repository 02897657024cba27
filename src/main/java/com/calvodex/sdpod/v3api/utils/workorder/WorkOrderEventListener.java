/*
 * Runs the request-specific work around the generic store of a request entity. beforeDBOperation
 * prepares the bean before the write, and afterDBOperation does the follow-up work once the row
 * exists; both skip deletes. On update both work on a merged bean built by withChanges, so the
 * steps see the whole request. beforeDBOperation then copies back into the given bean every field
 * that was given or that the steps changed, since the given bean is what is written.
 * afterDBOperation reads the stored rows again, so escalations and the OLA use the saved values.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/**
 * The listener of the request entity (named in the v3 metadata): the work on a request's bean
 * before it is stored (bean values, template defaults, priority matrix) and the work after it is
 * stored (attachments, template tasks and checklists, the history gathered while storing it,
 * the SLA escalations due, the OLA of its group, service approvals and status notifications).
 *
 * The steps read the whole request (its description, status, technician, attachments...), so
 * on an update they are given the stored request with the update's fields in, those fields still
 * marked as given; what the steps before the write change in it goes into the update.
 */
public class WorkOrderEventListener implements EntityListener {

    private static Logger logger = Logger.getLogger(WorkOrderEventListener.class.getName());

    @Override
    public void beforeDBOperation(EntityEvent event) throws Exception {
        if (EventType.DELETE.equals(event.getType())) {
            return;
        }
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        // The bean from the caller. On update it holds only the fields given, and it is what gets
        // written.
        WorkOrder woGivenBean = (WorkOrder) event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
        boolean isAdd = EventType.ADD.equals(event.getType());
        // A new request given no template is made from the default template.
        if (isAdd && woGivenBean.getTemplateID() == null && (woGivenBean.getTemplate() == null || woGivenBean.getTemplate().getName() == null)) {
            woGivenBean.setTemplateID(WOTemplateUtil.getInstance().getDefaultTemplateID());
        }
        // A group named without its id is looked up (4001 when unknown) before the steps read its id.
        JSONObject group = woGivenBean.optJSONObject("group");
        // Only a group given without its id is resolved. The id is put into the given group object
        // before withChanges merges the given fields, so the steps read it.
        if (group != null && !group.has("id")) {
            DefaultEntityHandler handler = (DefaultEntityHandler) event.request.entity.getHandlerInstance();
            group.put("id", handler.resolveReference(event.request.entity.getFieldByName("group"), group, event.request));
        }
        // On add, the given bean is already the whole request. On update, the steps get a clone of
        // the stored bean with the given fields merged in, and the stored bean stays as read for
        // the comparison below.
        EntityEvent stepEvent = isAdd ? event : withChanges(event);
        WorkOrder woNewBean = (WorkOrder) stepEvent.new_beanobj;
        woAPIUtil.invokePreDBHandlingsInBean(stepEvent);
        WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromEntityEvent(stepEvent);
        Long templateId = woNewBean.getTemplateID();
        // Template defaults apply on add, and on update only when the template changed, so an
        // ordinary update does not refill fields from the template.
        if (templateId != null && (isAdd || woTransObj.getIsTemplateChanged())) {
            woAPIUtil.applyTemplateDefaultValuesInBean(woNewBean, woOldBean, templateId, event.request.entity, event.request.operation, false);
        }
        // Runs after the template defaults so it sees the values they set.
        woAPIUtil.applyPriorityMatrix(woNewBean);
        if (!isAdd) {
            // The fields given and the fields the steps changed are what the update writes.
            for (String key : woNewBean.keySet()) {
                // A key is copied when the update gave it or when its value now differs from the
                // stored one. For example, stored priority {id:1}, priority not given, and {id:2}
                // after the matrix: the values differ, so the priority is written. JSON values are
                // compared by content through sameValue.
                if (woGivenBean.has(key) || !sameValue(woOldBean.opt(key), woNewBean.opt(key))) {
                    woGivenBean.put(key, woNewBean.opt(key));
                }
            }
        }
    }

    @Override
    public void afterDBOperation(EntityEvent event) throws Exception {
        if (EventType.DELETE.equals(event.getType())) {
            return;
        }
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        // The update event is replaced by one carrying the merged bean, so the steps below read
        // the whole request while the old bean stays as stored.
        if (EventType.UPDATE.equals(event.getType())) {
            event = withChanges(event);
        }
        WorkOrder woNewBean = (WorkOrder) event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
        WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromEntityEvent(event);
        Long woID = woNewBean.getId();
        logger.log(Level.FINE, "After {0} of request {1}", new Object[]{event.getType(), woID});
        woAPIUtil.handleAttachments(woID, event, woTransObj);
        woAPIUtil.handleTaskOperations(woID, woNewBean, event, woTransObj);
        woAPIUtil.handleChecklistOperations(woID, woNewBean, event, woTransObj);
        woAPIUtil.handleHistory(woTransObj, woNewBean);
        // All columns of the three tables the later steps read. They come from the store, so they
        // hold the saved SLA, due times and group.
        HashMap<String, List<String>> tables = new HashMap<>();
        for (String table : new String[]{"WorkOrder", "WorkOrderStates", "WorkOrder_Queue"}) {
            tables.put(table, Arrays.asList("*"));
        }
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDO(woID, tables);
        // No WorkOrder_Queue row means the request has no group, so groupId is null.
        Long groupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
        populateEscalations(event, woDO.getFirstRow("WorkOrder"), groupId, woNewBean, woOldBean);
        applyOLA(event, woDO, groupId, woOldBean);
        woAPIUtil.handleTechOnLeave(event, woNewBean, woOldBean);
        // Approval is sent only for a new service request.
        if (EventType.ADD.equals(event.getType()) && Boolean.TRUE.equals(woNewBean.getIsServiceRequest())) {
            woAPIUtil.sendApproval(woTransObj, woNewBean);
        }
        // A new request placed in a group notifies that group.
        if (EventType.ADD.equals(event.getType()) && groupId != null) {
            woAPIUtil.sendNotificationUsingAPI(null, null, woID, null, "QueueReqTechNotify", woNewBean);
        }
        woAPIUtil.processStatusRelatedNotifications(woNewBean, event);
    }

    /**
     * Queues the escalations of the request's SLA for its stored due times: on add, and on update
     * when the SLA or a due time changed (escalations already sent are kept).
     */
    private static void populateEscalations(EntityEvent event, Row woRow, Long groupId, WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
        boolean isAdd = EventType.ADD.equals(event.getType());
        Long slaId = (Long) woRow.get("SLAID");
        Long dueByTime = (Long) woRow.get("DUEBYTIME");
        Long frDueByTime = (Long) woRow.get("FR_DUETIME");
        // On update nothing is queued when the stored SLA and both due times equal those of the
        // bean before the update. For example, an update that changes only the subject leaves all
        // three equal.
        if (!isAdd && Objects.equals(slaId, woOldBean.getReferEntityID("sla")) && Objects.equals(dueByTime, woOldBean.getDueByTime())
                && Objects.equals(frDueByTime, woOldBean.getFRDueByTime())) {
            return;
        }
        WorkOrderUtil.getInstance().populateRequestEscalations(woNewBean.getId(), slaId, dueByTime, frDueByTime, (Long) woRow.get("SITEID"), groupId,
                woNewBean.getIsServiceRequest(), Boolean.TRUE, isAdd, Boolean.FALSE);
    }

    /**
     * The OLA of the request's group: applied when a request is stored with a group, worked out
     * again when it moves to another group (or leaves its group).
     */
    private static void applyOLA(EntityEvent event, DataObject woDO, Long groupId, WorkOrder woOldBean) throws Exception {
        boolean isAdd = EventType.ADD.equals(event.getType());
        // The group before the write counts as null on add, so an add with no group returns. An
        // update that keeps the group returns too: group 5 to 5 does nothing, while 5 to null
        // recalculates.
        if (Objects.equals(groupId, isAdd ? null : woOldBean.getGroupID())) {
            return;
        }
        if (isAdd) {
            WorkOrderUtil.getInstance().applyOLAForRequest(woDO, null);
        } else {
            WorkOrderUtil.getInstance().recalculateRequestGroupInfo(woDO, null);
        }
        // Stores the rows as the OLA call leaves them.
        DataAccessUtil.getInstance().update(woDO);
    }

    /**
     * The event of an update with the stored request, the update's fields in, as its new bean.
     */
    private static EntityEvent withChanges(EntityEvent event) {
        WorkOrder given = (WorkOrder) event.new_beanobj;
        // Cloned so the event's stored bean stays as read.
        WorkOrder withChanges = (WorkOrder) ((WorkOrder) event.old_ro_beanobj).clone();
        withChanges.merge(given);
        // The given-field marks are carried over, so isUserGivenField reports only the update's
        // fields as given, not the stored values merged in.
        withChanges.setUserGivenFields(given.getUserGivenFields());
        return new EntityEvent(event.getType(), event.request, withChanges, event.old_ro_beanobj);
    }

    private static boolean sameValue(Object oldValue, Object newValue) {
        // Objects and arrays are compared by content, since equal values read separately are
        // different instances.
        if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
            return ((JSONObject) oldValue).similar(newValue);
        }
        if (oldValue instanceof JSONArray && newValue instanceof JSONArray) {
            return ((JSONArray) oldValue).similar(newValue);
        }
        // JSONObject.NULL and a missing value count as equal, so a field null in one bean and
        // absent in the other is not seen as changed.
        return Objects.equals(oldValue == JSONObject.NULL ? null : oldValue, newValue == JSONObject.NULL ? null : newValue);
    }
}
