/*
 * Controls what a request (WorkOrder) shows and accepts through the API. It strips fields of
 * unlicensed modules, hidden costs, switched-off settings and template fields the user may not
 * see, and it refuses list queries and user choices that go beyond the user's rights.
 * getInvalidFieldsBasedOnModule and getExtraFieldsAllowedForTechnician build new lists on each
 * call, which removeFieldsBasedOnModule and validateFieldsForGetAll then consume. The closing
 * check reads a comma-separated rule list from GlobalConfig and tests each field with isFilled or
 * the task query; it leaves the open task ids on the API request's transient object. Callers reach
 * the methods through a lazily made singleton that keeps no state of its own.
 */
package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

/**
 * Rules on the fields of requests: which a user may see or filter by, which the licence leaves
 * out, what must be filled before a request is closed.
 */
public class WorkOrderValidationUtil {

    private static Logger logger = Logger.getLogger(WorkOrderValidationUtil.class.getName());

    private static WorkOrderValidationUtil workOrderValidationUtil = null;

    private WorkOrderValidationUtil() {
    }

    /**
     * Lazily creates the single instance on the first call; synchronized so that two threads
     * racing here cannot each create one.
     */
    public static synchronized WorkOrderValidationUtil getInstance() {
        if (workOrderValidationUtil == null) {
            workOrderValidationUtil = new WorkOrderValidationUtil();
        }
        return workOrderValidationUtil;
    }

    /**
     * The request fields that only technicians see (a new list each time).
     */
    public ArrayList<String> getExtraFieldsAllowedForTechnician() {
        // Wrapping Arrays.asList in a new ArrayList gives callers a list they may add to or remove
        // from, which the fixed-size asList view alone would not allow.
        return new ArrayList<String>(Arrays.asList("mode", "level", "sla", "is_escalated", "is_overdue", "is_first_response_overdue", "is_fcr",
                "first_response_due_by_time", "due_by_time", "responded_time", "time_elapsed", "editor", "editor_status",
                "impact_details", "deleted_time"));
    }

    /**
     * The request fields of modules that the licence does not hold.
     */
    public ArrayList getInvalidFieldsBasedOnModule() {
        // Built anew on every call from the current module switches, so a module turned on or off
        // counts at the next call, and callers may add to the result.
        ArrayList<String> fields = new ArrayList<String>();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isModuleEnabled("Assets")) {
            fields.addAll(Arrays.asList("assets", "primary_asset"));
        }
        if (!sdUtil.isModuleEnabled("CMDB")) {
            fields.add("configuration_items");
        }
        if (!sdUtil.isModuleEnabled("Projects")) {
            fields.addAll(Arrays.asList("has_project", "project"));
        }
        if (!sdUtil.isModuleEnabled("ChangeModule")) {
            fields.addAll(Arrays.asList("has_change_initiated_request", "has_request_caused_by_change", "change"));
        }
        if (!sdUtil.isModuleEnabled("ITIL")) {
            fields.addAll(Arrays.asList("has_problem", "problem"));
        }
        if (!sdUtil.isModuleEnabled("Purchase")) {
            fields.addAll(Arrays.asList("has_purchase_orders", "purchase_orders"));
        }
        // Service catalog is checked through ServiceCatalogUtil rather than isModuleEnabled; when
        // it is off, the cost fields go regardless of the user's cost permission.
        if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            fields.addAll(Arrays.asList("service_category", "service_cost", "total_cost", "service_approvers", "resources"));
        }
        return fields;
    }

    public void removeFieldsBasedOnModule(WorkOrder woBean) {
        // Every field of every unlicensed module is removed from the bean, whether or not the bean
        // had it set.
        for (Object field : getInvalidFieldsBasedOnModule()) {
            woBean.remove(field.toString());
        }
    }

    /**
     * Removes the costs from the request when the user may not see them.
     */
    public void removeCostDetailsIfNotNeeded(WorkOrder woBean) throws Exception {
        // Decided per request id; the service cost and total cost are removed or kept together.
        if (!ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(woBean.getId())) {
            woBean.remove("service_cost");
            woBean.remove("total_cost");
        }
    }

    /**
     * Removes the fields that the settings switch off: "on behalf of" when requesters may not
     * raise requests for others (GlobalConfig ON_BEHALF_OF_USERFIELD of RequesterFeatures) and it
     * is empty.
     */
    public void removeFieldsBasedOnSettings(WorkOrder woBean) {
        // The setting is compared with "true" exactly, so any other value, including a missing
        // one, counts as off.
        String obo = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
        // The field is dropped only when it is present and null; a filled "on behalf of" stays
        // even with the setting off, and with the setting on an empty one stays too.
        if (!"true".equals(obo) && woBean.has("on_behalf_of") && woBean.isNull("on_behalf_of")) {
            woBean.remove("on_behalf_of");
        }
    }

    /**
     * Keeps in the request only the additional fields of its template that the user sees.
     */
    public void validateTemplateFields(WorkOrder woBean, Long userId, String mode) throws Exception {
        // A null user id is treated as a technician; otherwise the user's type is looked up.
        String userType = userId == null ? "Technician" : ServiceDeskUtil.getInstance().getUserType(userId);
        validateTemplateFields(woBean, userId, mode, userType, null);
    }

    public void validateTemplateFields(WorkOrder woBean, Object userId, String mode, String userType, Object unused) throws Exception {
        JSONObject udf = woBean.optJSONObject("udf_fields");
        // No additional fields, or an empty object, means nothing to check and no template lookup.
        if (udf == null || udf.length() == 0) {
            return;
        }
        // Mode defaults to "view"; the template's fields for that mode and user type decide which
        // keys survive.
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), null, mode == null ? "view" : mode, userType);
        ArrayList<String> remove = new ArrayList<String>();
        // Keys are gathered first and removed after the loop, because removing inside it would
        // change the key set being iterated; for example udf {a, b} against template fields {a}
        // leaves {a}.
        for (String key : udf.keySet()) {
            if (!templateFields.has(key)) {
                remove.add(key);
            }
        }
        for (String key : remove) {
            udf.remove(key);
        }
    }

    /**
     * Refuses (4001) a list of requests that sorts, searches or filters by a field the user may
     * not see: a field of an unlicensed module, or for requesters a technician-only field. The
     * fields come as arrays under "sort_field_name", "search_fields" and "search_criteria".
     */
    public void validateFieldsForGetAll(JSONObject fieldSet) throws Exception {
        if (fieldSet == null) {
            return;
        }
        // A new list from getInvalidFieldsBasedOnModule, so adding the technician-only names below
        // changes nothing for later calls.
        ArrayList notAllowed = getInvalidFieldsBasedOnModule();
        APIRequest request = APIContext.getAPIRequest();
        // The user comes from the current API request when there is one, else from the logged-in
        // user.
        Long userId = request != null ? request.userId : ServiceDeskUtil.getInstance().getUserId();
        if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
            notAllowed.addAll(getExtraFieldsAllowedForTechnician());
        }
        // Every key's array is checked, not only the three named above; a key whose value is not
        // an array gives null from optJSONArray and is skipped.
        for (String key : fieldSet.keySet()) {
            JSONArray fields = fieldSet.optJSONArray(key);
            for (int i = 0; fields != null && i < fields.length(); i++) {
                String field = fields.optString(i);
                // A dotted name is judged by its first part: "sla.name" becomes "sla", which a
                // requester is refused, while "udf_fields.udf_char1" keeps its whole name and so
                // never matches the plain names in the list.
                String base = field.contains(".") && !field.startsWith("udf_fields.") ? field.substring(0, field.indexOf('.')) : field;
                if (notAllowed.contains(base)) {
                    // The first refused field ends the check, and the error carries the field as
                    // it was sent, such as "sla.name".
                    throw new SDPAPIException("api.validation.field.not.allowed", 4001, field);
                }
            }
        }
    }

    /**
     * The user whose assets a list of asset choices is for, when the list names one ("user" or
     * "on_behalf_of" in its search criteria); a requester may name another user only when
     * requests on behalf of others are on. Null when the list names no user.
     */
    public Long validateInputForAssetAllowedValues(JSONObject listInfo, Long userId) throws Exception {
        if (listInfo == null) {
            return null;
        }
        // search_criteria is searched first; search_fields is read only when the criteria name no
        // user.
        Long named = findUser(listInfo.opt("search_criteria"));
        if (named == null && listInfo.optJSONObject("search_fields") != null) {
            JSONObject fields = listInfo.getJSONObject("search_fields");
            // The first key found in this order wins, and its value's text must parse as a long.
            for (String key : new String[]{"user.id", "on_behalf_of.id", "user", "on_behalf_of"}) {
                if (fields.has(key)) {
                    named = Long.valueOf(fields.get(key).toString());
                    break;
                }
            }
        }
        // Only a requester naming someone other than themselves is checked; technicians, a
        // requester naming themselves and everyone while the setting is "true" pass.
        if (named != null && !named.equals(userId) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))
                && !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures"))) {
            throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
        }
        return named;
    }

    /**
     * Depth-first search that takes array elements in order and, for an object, tests its own
     * field before its "children"; the first user id found wins, e.g.
     * {"field":"user","values":[{"id":5}]} gives 5.
     */
    private Long findUser(Object criteria) {
        if (criteria instanceof JSONArray) {
            JSONArray array = (JSONArray) criteria;
            for (int i = 0; i < array.length(); i++) {
                Long found = findUser(array.opt(i));
                if (found != null) {
                    return found;
                }
            }
        } else if (criteria instanceof JSONObject) {
            JSONObject crit = (JSONObject) criteria;
            String field = crit.optString("field");
            if (Arrays.asList("user", "user.id", "on_behalf_of", "on_behalf_of.id").contains(field)) {
                // "value" is preferred over "values", and of "values" only the first element
                // counts.
                Object value = crit.has("value") ? crit.get("value") : (crit.optJSONArray("values") != null && crit.getJSONArray("values").length() > 0 ? crit.getJSONArray("values").get(0) : null);
                if (value instanceof JSONObject) {
                    value = ((JSONObject) value).opt("id");
                }
                // A null value does not end the search; the object's children are searched next.
                if (value != null && value != JSONObject.NULL) {
                    return Long.valueOf(value.toString());
                }
            }
            return findUser(crit.opt("children"));
        }
        return null;
    }

    /**
     * Whether the user (the AaaUser row of userDO) may be set in the request's user field:
     * only technicians as technician, and as "on behalf of" only while that is switched on.
     */
    public Boolean validateRequestUserField(DataObject userDO, Field field, Long loggedInUserId) throws Exception {
        // Without an AaaUser row there is no user to judge, so the choice is refused.
        if (userDO == null || !userDO.containsTable("AaaUser")) {
            return Boolean.FALSE;
        }
        Long userId = userDO.getFirstRow("AaaUser").getLong("USER_ID");
        String fieldName = field == null ? null : field.getName();
        // A null field gives a null name, which matches neither branch, so the user is allowed.
        if ("technician".equals(fieldName)) {
            return Boolean.valueOf(HdServiceDeskUtil.getInstance().isTechnicianCheck(userId));
        }
        if ("on_behalf_of".equals(fieldName)) {
            // Users may always name themselves; naming another user needs the setting to be
            // exactly "true".
            return Boolean.valueOf(userId.equals(loggedInUserId) || "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures")));
        }
        return Boolean.TRUE;
    }

    /**
     * Refuses (4001) a solution that is not approved (Solution.STATUS "Approved").
     */
    public void checkIfApprovedSolution(Long solutionId) throws SDPAPIException {
        try {
            DataObject solutionDO = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
            // A missing solution, or any status other than "Approved" (in any case), falls through
            // to the refusal.
            if (!solutionDO.isEmpty() && "Approved".equalsIgnoreCase(String.valueOf(solutionDO.getFirstValue("Solution", "STATUS")))) {
                return;
            }
        } catch (Exception e) {
            // A read failure is logged and then also refused with 4001, so the caller cannot tell
            // it apart from an unapproved solution.
            logger.log(Level.SEVERE, "Solution " + solutionId + " could not be read", e);
        }
        throw new SDPAPIException("api.validation.solution.not.approved", 4001, "solution");
    }

    /**
     * Criteria of the statuses a request may be moved to: statuses that are not deleted; the
     * current status stays allowed even when it is deleted.
     */
    public Criteria getCriteriaForStatusField(Field field, Long referringEntityId, JSONObject referEntity, Long currentValue, APIRequest apiRequest, Criteria baseCriteria) {
        Criteria notDeleted = new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, 0);
        // Example: with current status 7 deleted, (ISDELETED false OR STATUSID 7) keeps 7 among
        // the choices beside every undeleted status.
        if (currentValue != null) {
            notDeleted = notDeleted.or(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentValue, 0));
        }
        // The caller's criteria are ANDed with the status rule, so they can narrow the choices but
        // never widen them.
        return baseCriteria == null ? notDeleted : baseCriteria.and(notDeleted);
    }

    /**
     * Whether the request may be closed: every field named by the closing rules (GlobalConfig
     * "MANDATORY_FIELDS" of category "RequestClosingRules", comma separated) is filled; "tasks"
     * needs every task of the request completed (the open ones are kept on the call's transient
     * object). The fields still to fill are added to the list.
     */
    public Boolean checkClosability(WorkOrder woBean, ArrayList fieldsToBeFilled, EventType eventType) throws Exception {
        String rules = GlobalConfigUtil.getInstance().getGlobalConfigValue("MANDATORY_FIELDS", "RequestClosingRules");
        // No rules, or only blanks, means any request may be closed.
        if (rules == null || rules.trim().isEmpty()) {
            return Boolean.TRUE;
        }
        boolean closable = true;
        // Example: "tasks, resolution,,udf_sline_1" yields three rules; the empty piece between
        // the commas is skipped.
        for (String rule : rules.split(",")) {
            String field = rule.trim();
            if (field.isEmpty()) {
                continue;
            }
            boolean filled;
            if ("tasks".equals(field)) {
                // A request with no id has no tasks to find, so this rule passes.
                ArrayList<Long> openTasks = getOpenTasks(woBean.getId());
                filled = openTasks.isEmpty();
                if (!filled) {
                    APIRequest request = APIContext.getAPIRequest();
                    // Open task ids are stored on the transient object only when called within an
                    // API request; outside one, only the name "tasks" in the list reports the
                    // failure.
                    if (request != null) {
                        WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request).setMandatoryTaskIds(openTasks);
                    }
                }
            } else if ("resolution".equals(field)) {
                JSONObject resolution = woBean.optJSONObject("resolution");
                // The resolution counts only when its content has non-blank text.
                filled = resolution != null && !resolution.optString("content").trim().isEmpty();
            } else if (field.startsWith("udf_")) {
                JSONObject udf = woBean.optJSONObject("udf_fields");
                filled = udf != null && isFilled(udf.opt(field));
            } else {
                filled = isFilled(woBean.opt(field));
            }
            // Every rule is checked even after one fails, so the list collects all missing fields;
            // a field already in it is not added twice, and a null list is allowed.
            if (!filled) {
                closable = false;
                if (fieldsToBeFilled != null && !fieldsToBeFilled.contains(field)) {
                    fieldsToBeFilled.add(field);
                }
            }
        }
        return Boolean.valueOf(closable);
    }

    private boolean isFilled(Object value) {
        // Null, JSON null, empty objects or arrays, blank text and a lone "-" all count as empty;
        // numbers and booleans count as filled.
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() > 0;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() > 0;
        }
        String text = value.toString().trim();
        return !text.isEmpty() && !"-".equals(text);
    }

    private ArrayList<Long> getOpenTasks(Long woId) throws Exception {
        ArrayList<Long> open = new ArrayList<Long>();
        if (woId == null) {
            return open;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        // Inner join, so a task link without a TaskDetails row is not counted.
        query.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woId, 0));
        DataObject taskDO = DataAccessUtil.getInstance().get(query);
        // The closing-rule status is read once and reused for every task's check.
        String rule = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
        // No TaskDetails table in the result means the request has no tasks, giving an empty list.
        Iterator rows = taskDO.containsTable("TaskDetails") ? taskDO.getRows("TaskDetails") : null;
        while (rows != null && rows.hasNext()) {
            Row task = (Row) rows.next();
            if (!TaskClosingRulesUtil.getInstance().isCompletedTask(task.getLong("STATUSID"), rule)) {
                open.add(task.getLong("TASKID"));
            }
        }
        return open;
    }
}
