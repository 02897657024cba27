/*
 * Carries out the request convenience operations of the v3 API: assignment, status changes,
 * cancellation requests, resolutions, tags, checklists, links, merges, approvals, mail contents,
 * portal moves and trash. Operations that edit request fields build a small JSON of fields and
 * pass it to WorkOrderUpdateAPIUtil.updateRequest with a fresh transient map naming the operation,
 * then turn the internal call into an APIResult through the result helpers. Role checks run first;
 * requesters then go through checkRequester, which strips the input to allowed keys and flags the
 * update as a requester one. The other operations call WorkOrderUtil, RequestMLAUtil or the
 * notification utilities directly and shape their own response.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/**
 * The convenience operations of requests (/api/v3/requests/{id}/&lt;operation&gt;). Operations that
 * change the request do it through the request's update API, so its checks, history and
 * notifications apply; the request named in the URL is apiRequest.entityId.
 */
public class WOConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WOConvenienceOpUtil.class.getName());
    private static WOConvenienceOpUtil instance = null;

    private WOConvenienceOpUtil() {
    }

    /**
     * Synchronized lazy creation; the class keeps no per-request state, so one shared instance
     * serves every call.
     */
    public static synchronized WOConvenienceOpUtil getInstance() {
        if (instance == null) {
            instance = new WOConvenienceOpUtil();
        }
        return instance;
    }

    // ---- helpers ----

    private static APIResult result(String key, String pluralKey, Object data) {
        // Every answer this class builds itself has this shape: data under the singular and plural
        // keys and an empty message list.
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(key, pluralKey);
        response.setData(data);
        response.addMessages(new EntityMessages());
        return new APIResult(response);
    }

    /**
     * The answer of an internal call as the answer of the operation.
     */
    private static APIResult result(InternalAPICallDetail.InternalAPICallResult callResult) {
        APIRequest call = callResult.getApiResult();
        // Prefers the call's own response and falls back to the one inside its result; when
        // neither is set the APIResult wraps null.
        return new APIResult(call.er != null ? call.er : (call.result != null ? call.result.er : null));
    }

    private static APIResult result(APIRequest call) {
        // Same fallback, with a null call also giving an APIResult over null instead of an
        // exception.
        return new APIResult(call == null ? null : (call.er != null ? call.er : (call.result != null ? call.result.er : null)));
    }

    private static JSONObject getInput(APIRequest apiRequest) {
        // Missing input data or a null input JSON both give an empty object, so callers can use
        // opt methods freely.
        JSONObject input = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
        return input != null ? input : new JSONObject();
    }

    /**
     * The fields given for the request in the input ({"request": {...}}).
     */
    private static JSONObject getRequestInput(APIRequest apiRequest) {
        JSONObject request = getInput(apiRequest).optJSONObject("request");
        // The request object is copied through its string form, so the removals and puts each
        // operation makes never change the object inside the input.
        return request != null ? new JSONObject(request.toString()) : new JSONObject();
    }

    private static WorkOrder getRequest(Long woId, Long userId) throws Exception {
        // A null userId reads the request as the system user, which is how checkRequester and
        // reopenRequest load it.
        InternalAPICallDetail.InternalAPICallResult request = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woId)
                .setUserId(userId != null ? userId : ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
        // Any failed call, or an output that is not a WorkOrder bean, is reported as an invalid id
        // (4007).
        if (!request.isAPICallSuccessfull() || !(request.getOutputData() instanceof WorkOrder)) {
            throw new SDPAPIException("api.validation.invalid.id", 4007);
        }
        return (WorkOrder) request.getOutputData();
    }

    /**
     * The operation travels into the update under WORKORDER_TRANSIENT_OBJECT. A new map is built
     * per call, so entries added to it, as addResolution does, never carry over to other
     * operations.
     */
    private static HashMap transientFor(WOConvenienceOperations operation) {
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        woTransObj.setCurrentConvenienceOperation(operation);
        HashMap transientValues = new HashMap();
        transientValues.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
        return transientValues;
    }

    private static boolean isTechnician() {
        return ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
    }

    private static void requireRole(String role) throws SDPAPIException {
        // The role is checked only for technicians; requesters pass here and are limited by
        // checkRequester or the operation's own checks. Denial is 4002.
        if (isTechnician() && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext(role)) {
            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
        }
    }

    /**
     * A requester may do the operation only on a request they raised, and only with the fields
     * allowed to requesters for it; the update then runs without the technician permission check.
     */
    private static boolean checkRequester(APIRequest apiRequest, JSONObject fields, List<String> allowedKeys) throws Exception {
        // Technicians get false at once and keep every field they sent.
        if (isTechnician()) {
            return false;
        }
        WorkOrder woBean = getRequest(apiRequest.entityId, null);
        // The request is read as the system user, and the caller must be its requester, else 4002.
        if (!apiRequest.userId.equals(woBean.getRequesterID())) {
            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
        }
        // Iterates over a copy of the keys, because removing from the JSONObject while walking its
        // live key set could throw. Keys not allowed are dropped silently, not rejected.
        for (String key : new ArrayList<>(fields.keySet())) {
            if (!allowedKeys.contains(key)) {
                fields.remove(key);
            }
        }
        // closure_info is filtered again against dotted keys: with allowed keys [closure_info,
        // closure_info.x], input closure_info {x, y} keeps only x. If closure_info itself is not
        // allowed it is already gone.
        JSONObject closureInfo = fields.optJSONObject("closure_info");
        if (closureInfo != null) {
            for (String key : new ArrayList<>(closureInfo.keySet())) {
                if (!allowedKeys.contains("closure_info." + key)) {
                    closureInfo.remove(key);
                }
            }
        }
        // True makes the update run as a requester update rather than a technician one.
        return true;
    }

    private static APIResult changeStatus(APIRequest apiRequest, String statusName, List<String> requesterKeys, WOConvenienceOperations operation) throws Exception {
        JSONObject fields = getRequestInput(apiRequest);
        // The id is removed so the body can never name another request; the target always comes
        // from the URL.
        fields.remove("id");
        boolean asRequester = checkRequester(apiRequest, fields, requesterKeys);
        // Status is set after the requester filter, so it survives even though requesters may not
        // send status, and it overrides any status in the input. The id is looked up by status
        // name on every call.
        fields.put("status", new JSONObject().put("id", HdServiceDeskUtil.getInstance().getStatusID(statusName)));
        return result(WorkOrderUpdateAPIUtil.updateRequest(apiRequest.entityId, fields, apiRequest.userId, asRequester, transientFor(operation)));
    }

    private static ArrayList<Long> getIds(JSONArray items, String nestedKey) {
        // Reads each id from the nestedKey object when the item has one, else from the item
        // itself; non-object entries and entries without id are skipped. Ids are parsed from their
        // string form, so "42" and 42 both give 42L, a non-numeric id throws
        // NumberFormatException, and duplicates are kept.
        ArrayList<Long> ids = new ArrayList<>();
        if (items == null) {
            return ids;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONObject target = nestedKey != null && item.optJSONObject(nestedKey) != null ? item.getJSONObject(nestedKey) : item;
            if (target.has("id")) {
                ids.add(Long.valueOf(target.get("id").toString()));
            }
        }
        return ids;
    }

    // ---- status and assignment ----

    /**
     * PUT assign: the technician, group and site given for the request.
     */
    public APIResult assignRequest(APIRequest apiRequest) throws Exception {
        requireRole("AssigningTechnician");
        JSONObject input = getRequestInput(apiRequest);
        JSONObject fields = new JSONObject();
        // Only technician, group and site are copied; any other key in the input is ignored.
        for (String key : new String[]{"technician", "group", "site"}) {
            if (input.has(key)) {
                fields.put(key, input.get(key));
            }
        }
        if (fields.isEmpty()) {
            // When none of the three is present, the error names technician as the missing field.
            throw new SDPAPIException("api.validation.mandatory.field.missing", new Object[]{"technician"}, 4012, "technician");
        }
        return result(WorkOrderUpdateAPIUtil.updateRequest(apiRequest.entityId, fields, apiRequest.userId, false, transientFor(WOConvenienceOperations.ASSIGN)));
    }

    /**
     * PUT pickup: the technician takes an unassigned request.
     */
    public APIResult pickUpRequest(APIRequest apiRequest) throws Exception {
        // The check is on the caller's type, not a role: requesters can never pick up.
        if (!isTechnician()) {
            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
        }
        WorkOrder woBean = getRequest(apiRequest.entityId, apiRequest.userId);
        // A request that already has a technician is refused with 4001, never reassigned.
        if (woBean.getTechnicianID() != null) {
            throw new SDPAPIException("sdp.api.request.pickup.already.assigned", 4001);
        }
        // The caller's own user id becomes the technician.
        JSONObject fields = new JSONObject().put("technician", new JSONObject().put("id", apiRequest.userId));
        return result(WorkOrderUpdateAPIUtil.updateRequest(apiRequest.entityId, fields, apiRequest.userId, false, transientFor(WOConvenienceOperations.PICKUP)));
    }

    /**
     * PUT close: status Closed with the closure details given (closure_info...).
     */
    public APIResult closeRequest(APIRequest apiRequest) throws Exception {
        requireRole("ClosingRequest");
        // Requester input is limited to the keys WorkOrderAPIUtil allows for closing; the status
        // is forced to Closed.
        return changeStatus(apiRequest, "Closed", WorkOrderAPIUtil.getAllowedKeysForRequesterClose(), WOConvenienceOperations.CLOSE);
    }

    /**
     * PUT cancel: status Cancelled.
     */
    public APIResult cancelRequest(APIRequest apiRequest) throws Exception {
        requireRole("CancelRequest");
        // Same flow as closing, with the requester keys for cancelling and the status forced to
        // Cancelled.
        return changeStatus(apiRequest, "Cancelled", WorkOrderAPIUtil.getAllowedKeysForRequesterCancel(), WOConvenienceOperations.CANCEL);
    }

    /**
     * PUT reopen: a completed request goes back to Open. A requester may reopen only as the
     * reopen option allows.
     */
    public APIResult reopenRequest(APIRequest apiRequest) throws Exception {
        WorkOrder woBean = getRequest(apiRequest.entityId, null);
        Long statusId = woBean.getStatusID();
        // A request with no status, or one whose status is still pending, cannot be reopened
        // (4001).
        if (statusId == null || HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
            throw new SDPAPIException("sdp.api.request.reopen.not.completed", 4001);
        }
        // Technicians skip this; a requester may reopen only if the reopen rule accepts the
        // current status and completed time.
        if (!isTechnician() && !RequestNotificationAPIUtil.getInstance().validateReOpenForRequester(statusId, null, woBean.getCompletedTime())) {
            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
        }
        // Requesters may send only the update reason and status change comments; "id" in the list
        // has no effect because changeStatus removes it first.
        return changeStatus(apiRequest, "Open", Arrays.asList("id", "update_reason", "status_change_comments"), WOConvenienceOperations.REOPEN);
    }

    /**
     * PUT request_for_cancel: asks the technician to cancel the request (reason_for_cancel).
     */
    public APIResult requestForCancellation(APIRequest apiRequest) throws Exception {
        JSONObject fields = getRequestInput(apiRequest);
        fields.remove("id");
        boolean asRequester = checkRequester(apiRequest, fields, WorkOrderAPIUtil.getAllowedKeysForRequesterRequestingCancel());
        // The flag is set after the requester filter, so it holds whatever the input said about
        // cancel_requested.
        fields.put("cancel_requested", true);
        return result(WorkOrderUpdateAPIUtil.updateRequest(apiRequest.entityId, fields, apiRequest.userId, asRequester, transientFor(WOConvenienceOperations.REQUEST_FOR_CANCEL)));
    }

    /**
     * PUT revoke_cancel_requested: withdraws the request for cancellation.
     */
    public APIResult revokeCancelRequested(APIRequest apiRequest) throws Exception {
        JSONObject fields = getRequestInput(apiRequest);
        fields.remove("id");
        // The same requester keys as asking for cancellation apply; only the flag value written
        // differs.
        boolean asRequester = checkRequester(apiRequest, fields, WorkOrderAPIUtil.getAllowedKeysForRequesterRequestingCancel());
        fields.put("cancel_requested", false);
        return result(WorkOrderUpdateAPIUtil.updateRequest(apiRequest.entityId, fields, apiRequest.userId, asRequester, transientFor(WOConvenienceOperations.REVOKE_CANCEL_REQUESTED)));
    }

    // ---- resolution ----

    /**
     * POST resolutions: {"resolution": {"content", "add_to_linked_requests"...}} becomes the
     * request's resolution; the history records a resolution added or updated.
     */
    public APIResult addResolution(APIRequest apiRequest) throws Exception {
        requireRole("ModifyResolution");
        JSONObject resolution = getInput(apiRequest).optJSONObject("resolution");
        if (resolution == null) {
            throw new SDPAPIException("api.validation.mandatory.field.missing", new Object[]{"resolution"}, 4012, "resolution");
        }
        // The resolution is copied so add_to_linked_requests can be lifted out: the update
        // receives it beside resolution, not inside it.
        JSONObject fields = new JSONObject().put("resolution", new JSONObject(resolution.toString()));
        if (resolution.has("add_to_linked_requests")) {
            fields.put("add_to_linked_requests", resolution.get("add_to_linked_requests"));
            fields.getJSONObject("resolution").remove("add_to_linked_requests");
        }
        HashMap transientValues = transientFor(WOConvenienceOperations.RESOLUTIONS);
        // the internal event of the call (e.g. a solution copied from a problem) stays with the update
        Object workflowState = apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
        if (workflowState != null) {
            transientValues.put("WORKFLOW_TRANSIENT_OBJECT", workflowState);
        }
        InternalAPICallDetail.InternalAPICallResult updated = WorkOrderUpdateAPIUtil.updateRequest(apiRequest.entityId, fields, apiRequest.userId, false, transientValues);
        // A failed update answers with the update's own error response.
        if (!updated.isAPICallSuccessfull()) {
            return result(updated);
        }
        JSONObject request = updated.getResultJSON().optJSONObject("request");
        // Answers with the resolution as the updated request shows it, or with the resolution as
        // sent when that JSON has none.
        return result("resolution", "resolutions", request != null && request.optJSONObject("resolution") != null ? request.getJSONObject("resolution") : fields.getJSONObject("resolution"));
    }

    /**
     * GET resolutions: the resolution of the request.
     */
    public APIResult getResolution(APIRequest apiRequest) throws Exception {
        WorkOrder woBean = getRequest(apiRequest.entityId, apiRequest.userId);
        Object resolution = woBean.getResolution();
        // No resolution, or one that is not a JSON object, answers an empty object.
        return result("resolution", "resolutions", resolution instanceof JSONObject ? resolution : new JSONObject());
    }

    // ---- tags, checklists ----

    /**
     * PUT tag: {"request": {"tags": [{"id"} or {"name"}]}} are added to the request's tags (a
     * name not yet known becomes a new tag).
     */
    public APIResult addRequestTag(APIRequest apiRequest) throws Exception {
        Long woId = apiRequest.entityId;
        JSONArray tags = getRequestInput(apiRequest).optJSONArray("tags");
        // A missing or empty tags array is refused with 4012.
        if (tags == null || tags.isEmpty()) {
            throw new SDPAPIException("api.validation.mandatory.field.missing", new Object[]{"tags"}, 4012, "tags");
        }
        DataObject mappedDO = WorkOrderAPIUtil.getInstance().getWorkorderTagsDO(woId);
        DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
        ArrayList<Object> added = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            Object tagId = tag.opt("id");
            // A tag given only by name is looked up by trimmed name; a known tag gives its TAGID,
            // otherwise a new Tags row is queued in newDO and the mapping below uses the TAGID
            // that row holds, so tag and mapping are saved together in the one add.
            if (tagId == null && tag.has("name")) {
                DataObject tagDO = DataAccessUtil.getInstance().get("Tags", new Criteria(Column.getColumn("Tags", "TAGNAME"), tag.getString("name").trim(), 0, false));
                if (tagDO.containsTable("Tags")) {
                    tagId = tagDO.getFirstValue("Tags", "TAGID");
                } else {
                    Row tagRow = new Row("Tags");
                    tagRow.set("TAGNAME", tag.getString("name").trim());
                    newDO.addRow(tagRow);
                    tagId = tagRow.get("TAGID");
                }
            }
            // Entries with neither an id nor a name are skipped.
            if (tagId == null) {
                continue;
            }
            // A tag already mapped to the request gets no second mapping row, and "added" catches
            // the same tag repeated within this input.
            boolean mapped = mappedDO.containsTable("WorkOrder_Tags") && mappedDO.getRow("WorkOrder_Tags", new Criteria(Column.getColumn("WorkOrder_Tags", "TAGID"), tagId, 0)) != null;
            if (!mapped && !added.contains(tagId)) {
                Row mapRow = new Row("WorkOrder_Tags");
                mapRow.set("WORKORDERID", woId);
                mapRow.set("TAGID", tagId);
                newDO.addRow(mapRow);
                added.add(tagId);
            }
        }
        // Everything queued is saved in one add, and only when something was queued.
        if (!newDO.isEmpty()) {
            DataAccessUtil.getInstance().add(newDO);
        }
        JSONArray tagIds = new JSONArray();
        // Read back after saving, so the answer lists every tag of the request, not only the ones
        // just added.
        DataObject currentDO = WorkOrderAPIUtil.getInstance().getWorkorderTagsDO(woId);
        if (currentDO.containsTable("WorkOrder_Tags")) {
            Iterator rows = currentDO.getRows("WorkOrder_Tags");
            while (rows.hasNext()) {
                tagIds.put(new JSONObject().put("id", ((Row) rows.next()).get("TAGID")));
            }
        }
        return result("request", "requests", new JSONObject().put("id", woId).put("tags", tagIds));
    }

    /**
     * POST associate_checklists: {"checklists": [{"id"}]} - copies of these checklists are added
     * to the request, not verified.
     */
    public APIResult associateChecklists(APIRequest apiRequest) throws Exception {
        ArrayList<Long> checklistIds = getIds(getInput(apiRequest).optJSONArray("checklists"), null);
        if (checklistIds.isEmpty()) {
            throw new SDPAPIException("api.validation.mandatory.field.missing", new Object[]{"checklists"}, 4012, "checklists");
        }
        // The answer below echoes the requested ids, not ids of the copies created.
        ChecklistUtil.copyChecklistGroupDetails(apiRequest.entityId, null, null, false, checklistIds);
        JSONArray checklists = new JSONArray();
        checklistIds.forEach(id -> checklists.put(new JSONObject().put("id", id)));
        return result("checklists", "checklists", checklists);
    }

    // ---- links and merge ----

    /**
     * POST link_requests: {"link_requests": [{"linked_request": {"id"}, "comments"}]} are linked
     * to the request as its child requests.
     */
    public APIResult linkRequests(APIRequest apiRequest) throws Exception {
        JSONArray links = getInput(apiRequest).optJSONArray("link_requests");
        ArrayList<Long> ids = getIds(links, "linked_request");
        // Removes the request's own id so it cannot be linked to itself; a Long argument picks
        // remove(Object), not remove(int), and only the first occurrence goes.
        ids.remove(apiRequest.entityId);
        if (ids.isEmpty()) {
            throw new SDPAPIException("api.validation.mandatory.field.missing", new Object[]{"link_requests"}, 4012, "link_requests");
        }
        // Comments are keyed by the linked id as a string, and the first one found is also passed
        // on its own. Example: links to 7 with "a" and 9 with "b" give {"7":"a","9":"b"} and
        // firstComment "a".
        JSONObject comments = new JSONObject();
        String firstComment = null;
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null && link.optJSONObject("linked_request") != null && link.has("comments")) {
                comments.put(link.getJSONObject("linked_request").get("id").toString(), link.getString("comments"));
                firstComment = firstComment == null ? link.getString("comments") : firstComment;
            }
        }
        WorkOrderUtil.getInstance().linkRequests(apiRequest.entityId, ids.toArray(new Long[0]), apiRequest.userId, firstComment, comments);
        // Answers with the full list of linked requests after linking.
        return getAllLinkedRequests(apiRequest);
    }

    /**
     * GET link_requests: the requests linked to this one ({"linked_request": {"id", "subject"}}).
     */
    public APIResult getAllLinkedRequests(APIRequest apiRequest) throws Exception {
        ArrayList linked = WorkOrderUtil.getInstance().getLinkedRequests(apiRequest.entityId);
        JSONArray links = new JSONArray();
        if (!linked.isEmpty()) {
            // All linked WorkOrder rows come from one query over the id array, then each is picked
            // out by id; an id without a row is still listed, only without a subject.
            DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), linked.toArray(), 8));
            for (Object id : linked) {
                Row woRow = woDO.containsTable("WorkOrder") ? woDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0)) : null;
                JSONObject request = new JSONObject().put("id", id);
                if (woRow != null) {
                    request.putOpt("subject", woRow.get("TITLE"));
                }
                links.put(new JSONObject().put("linked_request", request));
            }
        }
        return result("link_requests", "link_requests", links);
    }

    /**
     * DELETE link_requests: {"link_requests": [{"linked_request": {"id"}}]} are unlinked; each
     * must be linked to this request.
     */
    public APIResult unlinkRequests(APIRequest apiRequest) throws Exception {
        ArrayList<Long> ids = getIds(getInput(apiRequest).optJSONArray("link_requests"), "linked_request");
        // An empty list, or one the link check rejects, is refused with 4001 before anything is
        // removed.
        if (ids.isEmpty() || !WorkOrderUtil.getInstance().areRequestsLinkedTo(apiRequest.entityId, ids)) {
            throw new SDPAPIException("sdp.api.request.unlink.not.linked", 4001);
        }
        WorkOrderUtil.getInstance().removeRequestLink(apiRequest.entityId, ids, apiRequest.userId);
        return getAllLinkedRequests(apiRequest);
    }

    /**
     * PUT merge_requests: {"merge_requests": [{"id"}]} are merged into this request: their
     * conversations move to it and they are deleted.
     */
    public APIResult mergeRequests(APIRequest apiRequest) throws Exception {
        Long parentId = apiRequest.entityId;
        ArrayList<Long> ids = getIds(getInput(apiRequest).optJSONArray("merge_requests"), null);
        // The parent is removed from the list so a request is never merged into itself.
        ids.remove(parentId);
        if (ids.isEmpty()) {
            throw new SDPAPIException("api.validation.mandatory.field.missing", new Object[]{"merge_requests"}, 4012, "merge_requests");
        }
        // validateWOMerge receives the children together with the parent.
        ArrayList all = new ArrayList(ids);
        all.add(parentId);
        WorkOrderUtil.getInstance().validateWOMerge(apiRequest, all, parentId);
        Long[] merged = ids.toArray(new Long[0]);
        // Conversations move and the MERGE history (detail like "[5, 6]") is written before the
        // children are deleted, so deletion is the last step.
        WorkOrderUtil.getInstance().mergeConversationToRequest(parentId, merged, apiRequest.userId);
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryRow(parentId, apiRequest.userId, "MERGE", ids.toString()));
        DataAccessUtil.getInstance().add(historyDO);
        ArrayList failed = WorkOrderAPIUtil.getInstance().deleteWorkOrders(merged, Boolean.FALSE);
        // A child that could not be deleted is only logged; the answer still lists it as merged.
        if (failed != null && !failed.isEmpty()) {
            logger.log(Level.WARNING, "Merged requests {0} could not be deleted", failed);
        }
        return result("request", "requests", new JSONObject().put("id", parentId).put("merged_requests", new JSONArray(ids)));
    }

    // ---- approvals ----

    /**
     * POST submit_for_approval: {"approvals": [{"approver": {"id"}}], "approval_level": {...}}
     * adds an approval level with these approvals and sends them the approval mail.
     */
    public APIResult submitForApproval(APIRequest apiRequest) throws Exception {
        Long woId = apiRequest.entityId;
        JSONObject input = getInput(apiRequest);
        JSONArray approvals = input.optJSONArray("approvals");
        if (approvals == null || approvals.isEmpty()) {
            throw new SDPAPIException("api.validation.mandatory.field.missing", new Object[]{"approvals"}, 4012, "approvals");
        }
        // approval_level is copied, or an empty level is used when the input has none.
        JSONObject level = input.optJSONObject("approval_level") != null ? new JSONObject(input.getJSONObject("approval_level").toString()) : new JSONObject();
        RequestMLAUtil mlaUtil = RequestMLAUtil.getInstance();
        HashMap levelResult = mlaUtil.addApprovalLevel(woId, level, false, false, false, null);
        JSONObject addedLevel = (JSONObject) levelResult.get("approval_level");
        // Without an added level, the APIRequest stored in the result map is returned as the
        // answer and no approvals are added.
        if (addedLevel == null) {
            return result((APIRequest) levelResult.get("APIRequest"));
        }
        Long levelId = addedLevel.getLong("id");
        HashMap approvalResult = mlaUtil.addApprovals(woId, levelId, approvals, false, false, false, null);
        if (approvalResult.get("approvals") == null) {
            return result((APIRequest) approvalResult.get("APIRequest"));
        }
        // The approval mail is sent only after both the level and its approvals were added.
        mlaUtil.sendApprovalNotification(woId, levelId, null, false, false, apiRequest.userId, null);
        addedLevel.put("approvals", approvalResult.get("approvals"));
        return result("approval_level", "approval_levels", addedLevel);
    }

    /**
     * GET get_approval_notification_content: the approval mail of the request's next approval
     * level, with the request's variables replaced.
     */
    public APIResult getApprovalNotificationContent(APIRequest apiRequest) throws Exception {
        Long woId = apiRequest.entityId;
        RequestMLAUtil mlaUtil = RequestMLAUtil.getInstance();
        int level = mlaUtil.getCurrentLevelValue(woId);
        // A current level of 0 asks for level 1's template.
        JSONObject template = mlaUtil.getLevelSpecificNotification(level == 0 ? 1 : level);
        JSONObject content = new JSONObject();
        // The replaced subject and description are written into content in place.
        RequestNotificationAPIUtil.getInstance().replaceCommonDollarVariables(template.optString("description"), template.optString("title"), content, woId, "E-Mail");
        return result("notification", "notifications", content);
    }

    // ---- contents ----

    /**
     * GET reply_templates / notification_templates: with a template id after the operation, the
     * template's mail for this request (variables replaced); without one, the templates.
     */
    public APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception {
        // reply_templates gives the reply_template entity; any other operation name gives
        // notification_template.
        String entityName = WOConvenienceOperations.REPLY_TEMPLATES.getURLString().equals(apiRequest.convenienceOperationName) ? "reply_template" : "notification_template";
        Object templateId = apiRequest.convenienceOperationParam;
        // Without a template id the request module's templates are listed; with one, that single
        // template is fetched.
        APIRequest templates = NotificationV3APIUtil.getInstance().invokeReplyOrNotificationTemplateAPI(entityName, templateId, templateId == null ? "request" : null, null, true);
        // The list case, and any answer without a single JSON template, is passed back unchanged.
        if (templateId == null || templates == null || templates.er == null || !(templates.er.getData() instanceof JSONObject)) {
            return result(templates);
        }
        JSONObject template = (JSONObject) templates.er.getData();
        // A NotificationTemplateBean supplies subject and content through its getters; plain JSON
        // uses subject and content, falling back to description.
        String subject = template instanceof NotificationTemplateBean ? ((NotificationTemplateBean) template).getSubject() : template.optString("subject");
        String description = template instanceof NotificationTemplateBean ? ((NotificationTemplateBean) template).getContent() : template.optString("content", template.optString("description"));
        JSONObject content = new JSONObject();
        RequestNotificationAPIUtil.getInstance().replaceCommonDollarVariables(description, subject, content, apiRequest.entityId, "E-Mail");
        return result("notification", "notifications", content);
    }

    /**
     * GET get_review_mail_content: the mail that sends the request for review.
     */
    public APIResult getReviewMailContent(APIRequest apiRequest) throws Exception {
        return result("notification", "notifications", RequestNotificationAPIUtil.getInstance().getReviewMailContent(apiRequest.entityId));
    }

    /**
     * GET get_sla_escalations: the escalations planned for the request's SLA.
     */
    public APIResult getSLAEscalations(APIRequest apiRequest) throws Exception {
        return result("sla_escalations", "sla_escalations", WorkOrderAPIUtil.getInstance().getRequestSLAEscalations(apiRequest.entityId));
    }

    /**
     * GET get_udf_mapping_names: display names of the requests' additional fields.
     */
    public APIResult getUDFMappingNames() throws Exception {
        // templateOnly false with isServiceTemplate true returns every additional field, incident
        // and service alike.
        return result("udf_mapping_names", "udf_mapping_names", RequestUDFUtil.getInstance().getUDFNameMappingJson(false, true, null));
    }

    /**
     * GET new_form: what the new request form needs (templates, fields, defaults...).
     */
    public APIResult getNewFormCombinedResponse(APIRequest apiRequest) throws Exception {
        return result("new_form", "new_form", WorkOrderAPIUtil.getInstance().getRequestNewFormJSON(apiRequest));
    }

    /**
     * GET get_portal_child_request: the production portals the user can raise requests in.
     */
    public APIResult getProductionPortalsWithRequestPermissions() throws Exception {
        Map production = MDHSettings.getInstance().getProductionPortals();
        Map accessible = MDHSettings.getInstance().getAccessiblePortals(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
        JSONArray portals = new JSONArray();
        if (production != null) {
            for (Object portalId : production.keySet()) {
                // A null accessible map puts no limit on the list, while a null production map
                // lists nothing. Names go through String.valueOf, so a null name shows as "null".
                if (accessible == null || accessible.containsKey(portalId)) {
                    portals.put(new JSONObject().put("id", portalId).put("name", String.valueOf(production.get(portalId))));
                }
            }
        }
        return result("portals", "portals", portals);
    }

    // ---- move ----

    /**
     * PUT move: {"request": {"portal": {"id"}}} moves the request to another production portal
     * the user can reach: a copy of it is raised there, both histories say so, the requester is
     * told, and this request goes to the trash.
     */
    public APIResult moveRequests(APIRequest apiRequest) throws Exception {
        Long woId = apiRequest.entityId;
        JSONObject portal = getRequestInput(apiRequest).optJSONObject("portal");
        // The portal id is parsed from its string form, so "3" and 3 are the same.
        Long targetPortal = portal != null && portal.has("id") ? Long.valueOf(portal.get("id").toString()) : null;
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        Map production = MDHSettings.getInstance().getProductionPortals();
        Map accessible = MDHSettings.getInstance().getAccessiblePortals(apiRequest.userId);
        // Refused when there is no id, it is the current portal, it is not a production portal, or
        // the user cannot reach it; a null accessible map allows every production portal.
        if (targetPortal == null || targetPortal.equals(currentPortal) || production == null || !production.containsKey(targetPortal) || (accessible != null && !accessible.containsKey(targetPortal))) {
            throw new SDPAPIException("sdp.api.request.move.invalid.portal", new Object[]{targetPortal}, 4001, "portal");
        }
        WorkOrder woBean = getRequest(woId, apiRequest.userId);
        // Only subject, description (empty when null) and requester are copied to the new request.
        JSONObject copy = new JSONObject();
        copy.put("subject", woBean.getSubject());
        copy.put("description", woBean.getDescription() == null ? "" : woBean.getDescription());
        if (woBean.getRequesterID() != null) {
            copy.put("requester", new JSONObject().put("id", woBean.getRequesterID()));
        }
        Entity requestEntity = Entity.getByName("request");
        InternalAPICallDetail.InternalAPICallResult added;
        try {
            // The helpdesk thread-local is switched only around the add and restored in finally,
            // so a failing add cannot leave the thread on the target portal.
            MDHThreadLocal.setHelpdeskId(targetPortal);
            added = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(requestEntity, EntityBeanObject.getNewBeanObject(requestEntity, copy)).setUserId(apiRequest.userId).buildAndInvoke();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentPortal);
        }
        // A failed add stops here: no history, no mail, and the original request stays.
        if (!added.isAPICallSuccessfull()) {
            return result(added);
        }
        JSONObject newRequest = added.getResultJSON().getJSONObject("request");
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryRow(woId, apiRequest.userId, "MOVED", new JSONObject().put("portal", targetPortal).put("request", newRequest.get("id")).toString()));
        DataAccessUtil.getInstance().add(historyDO);
        Map<String, Object> moveData = new HashMap<>();
        moveData.put("old_request_id", woId);
        moveData.put("new_request_id", newRequest.get("id"));
        moveData.put("from_portal", MDHSettings.getInstance().getHelpdeskName(currentPortal));
        moveData.put("to_portal", MDHSettings.getInstance().getHelpdeskName(targetPortal));
        Map<String, Object> inputData = new HashMap<>();
        inputData.put("move_data", moveData);
        // A notification failure is logged and does not stop the move.
        try {
            WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(woId, woBean.getRequesterID(), "notifyReqOnRequestMove", null, inputData, apiRequest.userId, currentPortal, woBean, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Requester of moved request " + woId + " not notified", e);
        }
        // The original goes to the trash last, only after the copy exists and the MOVED history is
        // saved.
        WorkOrderUtil.getInstance().deleteToTrash(woId);
        return result("request", "requests", newRequest);
    }

    // ---- trash ----

    /**
     * Moves each request to the trash; each request's messages tell whether it went.
     */
    public void moveToTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) {
        for (Long woId : entityData.keySet()) {
            // Each id is handled on its own: a failure goes into that id's messages and the loop
            // continues. computeIfAbsent creates messages for ids the caller gave none.
            EntityMessages messages = entityMessages.computeIfAbsent(woId, id -> new EntityMessages());
            try {
                WorkOrderUtil.getInstance().deleteToTrash(woId);
                messages.addLocalizedSuccessMessage("sdp.api.request.moved.to.trash");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Request " + woId + " not moved to the trash", e);
                messages.addFailure(e);
            }
        }
    }

    /**
     * Restores each request from the trash; each request's messages tell whether it came back.
     */
    public void restoreFromTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) {
        for (Long woId : entityData.keySet()) {
            // Same per-id handling as moveToTrash, restoring instead of trashing.
            EntityMessages messages = entityMessages.computeIfAbsent(woId, id -> new EntityMessages());
            try {
                WorkOrderUtil.getInstance().restoreWorkorder(woId);
                messages.addLocalizedSuccessMessage("sdp.api.request.restored.from.trash");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Request " + woId + " not restored from the trash", e);
                messages.addFailure(e);
            }
        }
    }
}
