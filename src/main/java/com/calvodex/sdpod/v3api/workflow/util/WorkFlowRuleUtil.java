/*
 * Base class of the module workflow rule utilities and a set of static helpers. getInstance picks
 * the utility of a module, and only request has one. Per-request workflow state is a
 * WorkFlowTransientObject kept under WORKFLOW_TRANSIENT_OBJECT, either in an APIRequest's
 * transient values or in a plain transient map for internal calls; both places use that one key.
 * History rows can be rewritten as JSON workflow history naming the internal event that caused the
 * change, and isWorkFlowHistoryDescription recognises that format.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Workflow rules of a module, and the workflow state that travels with an API request.
 */
public class WorkFlowRuleUtil {

    /**
     * The single key under which the workflow state is stored, both on an APIRequest and in a
     * transient map.
     */
    static final String WORKFLOW_TRANSIENT_OBJECT = "WORKFLOW_TRANSIENT_OBJECT";

    /**
     * Fields the product maintains itself, which a workflow action cannot set.
     */
    public static final List<String> INVALID_ACTION_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
            "id", "display_id", "created_by", "created_time", "last_updated_time", "deleted_time", "deleted_by",
            "is_trashed", "has_notes", "has_attachments", "has_linked_requests", "has_request_initiated_change",
            "has_problem", "has_change_initiated_request", "has_project", "has_purchase_orders", "is_read",
            "responded_time", "completed_time", "resolved_time", "time_elapsed", "unreplied_count",
            "notification_status", "linked_to_request", "is_parent", "lifecycle", "workflow", "flow_instance"));

    /**
     * Protected, so instances come only from subclasses or this package, such as
     * RequestWorkFlowRuleUtil.
     */
    protected WorkFlowRuleUtil() {
    }

    /**
     * The workflow rule utility of the module; empty for modules without workflow rules.
     */
    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        // Any other module name, including null, gives an empty Optional.
        if ("request".equals(module)) {
            return Optional.of(RequestWorkFlowRuleUtil.getInstance());
        }
        return Optional.empty();
    }

    public static Long getModuleId(String moduleName) {
        SDModule module = SDModuleUtil.getModuleDetails(moduleName);
        // An unknown module name gives null instead of throwing.
        return module != null ? module.getId() : null;
    }

    /**
     * The workflow state of the request, stored on it under WORKFLOW_TRANSIENT_OBJECT when first
     * asked for. Without a request, an empty state that belongs to no request.
     */
    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(Object request) {
        // With null or a non-APIRequest, the new state is stored nowhere, so changes to it are
        // lost after the call.
        if (!(request instanceof APIRequest)) {
            return new WorkFlowTransientObject();
        }
        APIRequest apiRequest = (APIRequest) request;
        WorkFlowTransientObject transientObject = (WorkFlowTransientObject) apiRequest.getTransientValue(WORKFLOW_TRANSIENT_OBJECT);
        if (transientObject == null) {
            transientObject = new WorkFlowTransientObject();
            // Stored on first access, so every later call for the same request shares one state
            // object.
            apiRequest.setTransientValue(WORKFLOW_TRANSIENT_OBJECT, transientObject);
        }
        return transientObject;
    }

    /**
     * A new transient map for an internal API call made because of the operation.
     */
    public static HashMap setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS operation) {
        // Each call starts from a fresh map.
        return setInternalEventInTransientObject(operation, new HashMap());
    }

    /**
     * Marks the workflow state in the transient map (created when the map has none) with the
     * internal event and returns the map.
     */
    public static HashMap setInternalEventInTransientObject(Object event, HashMap transientMap) {
        if (transientMap == null) {
            transientMap = new HashMap();
        }
        // An existing state is reused, so only its internal event is replaced and its other values
        // stay.
        WorkFlowTransientObject transientObject = (WorkFlowTransientObject) transientMap.get(WORKFLOW_TRANSIENT_OBJECT);
        if (transientObject == null) {
            transientObject = new WorkFlowTransientObject();
            transientMap.put(WORKFLOW_TRANSIENT_OBJECT, transientObject);
        }
        // A null event leaves an empty Optional, which
        // updateInternalEventWorkFlowHistoryJSONToHistoryRow treats as no event.
        transientObject.entityInternalEvent = Optional.ofNullable((EntityInternalEvent) event);
        return transientMap;
    }

    /**
     * True when the history description is workflow history: a JSON object with a "details" array.
     */
    public static boolean isWorkFlowHistoryDescription(Object description) {
        if (description == null) {
            return false;
        }
        // Leading and trailing whitespace is ignored. Text not starting with "{" is rejected
        // without parsing; for example, "Status changed" gives false.
        String text = description.toString().trim();
        if (!text.startsWith("{")) {
            return false;
        }
        try {
            // Only a "details" array counts. For example, {"details":[]} gives true, while
            // {"details":"x"} gives false.
            return new JSONObject(text).optJSONArray("details") != null;
        } catch (Exception e) {
            // Malformed JSON is treated as ordinary history text.
            return false;
        }
    }

    /**
     * Update options of a multi-select field in a field update action, keyed by their value.
     */
    public static JSONObject getMultiSelectUpdateConfigMeta() {
        JSONObject updateConfig = new JSONObject();
        // One option per FieldUpdateConfigType, keyed by its value, carrying both the i18n key and
        // the text resolved for it.
        for (WorkFlowConfig.FieldUpdateConfigType configType : WorkFlowConfig.FieldUpdateConfigType.values()) {
            String key = "workflow.field_update.config." + configType.getUpdateConfigValue();
            updateConfig.put(configType.getUpdateConfigValue(), new JSONObject().put("display_key", key).put("display_name", SDPAPIUtil.getI18NString(key)));
        }
        return updateConfig;
    }

    /**
     * Sub-fields of a user field that workflow criteria offer.
     */
    public static ArrayList<String> getUserSubFields(Field field) {
        // Every field gets the same ten sub-fields, in a new mutable list on each call, so callers
        // may change it.
        return new ArrayList<>(Arrays.asList("name", "email_id", "phone", "mobile", "department", "site", "job_title", "employee_id", "is_vipuser", "cost_per_hour"));
    }

    /**
     * A link that a workflow of the module gives for the $ variable of the field; null when the
     * default link is used. Workflows give no links of their own here.
     */
    public String getLinkToReplace(String fieldName, EntityBeanObject entityObj) {
        return null;
    }

    /**
     * Turns the description of the history row into workflow history that says which internal
     * event of the request made the change; the earlier description is kept as a detail.
     */
    public void updateInternalEventWorkFlowHistoryJSONToHistoryRow(APIRequest apiRequest, Row historyRow, String description) {
        // The event is read from the request's shared workflow state, so it must have been set
        // earlier in the same request.
        Optional<EntityInternalEvent> event = getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent;
        // Leaves the row untouched when there is no row or the request is not running because of
        // an internal event.
        if (historyRow == null || !event.isPresent()) {
            return;
        }
        JSONArray details = new JSONArray();
        // The first detail names the event through its i18n key, for example
        // {"field":"workflow.history.performed.by","value_key":...}, with its params wrapped in an
        // array when present.
        JSONObject eventDetail = new JSONObject().put("field", "workflow.history.performed.by").put("value_key", event.get().getI18NKeyForOperationDescription());
        if (event.get().getParamsForOperationDescription() != null) {
            eventDetail.put("value_params", new JSONArray().put(event.get().getParamsForOperationDescription()));
        }
        details.put(eventDetail);
        // A null or blank earlier description is dropped. Otherwise it is kept as a plain string
        // in value_params, not as an array.
        if (description != null && !description.trim().isEmpty()) {
            details.put(new JSONObject().put("field", "workflow.history.details").put("value_params", description));
        }
        // The previous DESCRIPTION is replaced, so isWorkFlowHistoryDescription now accepts the
        // row.
        historyRow.set("DESCRIPTION", new JSONObject().put("details", details).toString());
    }
}
