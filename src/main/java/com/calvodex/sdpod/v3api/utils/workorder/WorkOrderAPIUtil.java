package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
    private static WorkOrderAPIUtil workOrderAPIUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderAPIUtil.class.getSimpleName());

    /**
     * Synchronized so that only one instance is ever published. An implementation registered under
     * "WORKORDERAPI_UTIL" takes precedence. This class is used only when none is registered, which
     * is why the constructor is protected.
     */
    public static synchronized WorkOrderAPIUtil getInstance() throws Exception {
        if (workOrderAPIUtil == null) {
            // Called for its side effect only. The returned instance is discarded.
            ServiceDeskUtil.getInstance();
            workOrderAPIUtil = (WorkOrderAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
            if (workOrderAPIUtil == null) {
                workOrderAPIUtil = new WorkOrderAPIUtil();
            }
        }
        return workOrderAPIUtil;
    }

    /**
     * woUtil is static and shared by all instances, so it is set only by the first instance built.
     */
    protected WorkOrderAPIUtil() throws Exception {
        if (woUtil == null) {
            woUtil = WorkOrderUtil.getInstance();
        }
        if (hdSdUtil == null) {
            hdSdUtil = HdServiceDeskUtil.getInstance();
        }
    }
    private static WorkOrderUtil woUtil = null;

    /**
     * Returns null for a null event. Otherwise it delegates with the event's request, so the event
     * shares that request's transient object.
     */
    public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
        return event != null ? getWOTransientObjFromAPIRequest(event.request) : null;
    }

    /**
     * Runs a GET on the "request" entity for this id and casts the response data to WorkOrder.
     */
    public WorkOrder getWorkOrderBean(Long workOrderID) throws Exception {
        APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("request", workOrderID, EntityOperation.GET, null, null, false, null);
        return (WorkOrder) newAPIRequest.er.getData();
    }

    /**
     * Returns null only when apiRequest is null. Otherwise the object is created on first use and
     * stored on the request, so every later call within the same request gets the same instance.
     */
    public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
        WorkOrderTransientObject woTransientObj = null;
        if (apiRequest != null) {
            // Bulk request operations keep one transient object per work order id
            if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD && Entity.getByName("request").equals(apiRequest.entity)) {
                // Bulk non-ADD calls on "request" share one map keyed by the current entity id.
                // Each work order in the batch therefore gets its own transient object, while ADD
                // and single calls use one object for the whole request.
                HashMap<Long, WorkOrderTransientObject> woId_woTransient_Map = (HashMap<Long, WorkOrderTransientObject>) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT_MAP");
                if (woId_woTransient_Map == null) {
                    woId_woTransient_Map = new HashMap<Long, WorkOrderTransientObject>();
                    apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT_MAP", woId_woTransient_Map);
                }
                // Creates an entry only when the id is absent. A second call for the same id
                // reuses the object and keeps any state already set on it.
                if (!woId_woTransient_Map.containsKey(apiRequest.inputData.getCurrentEntityID())) {
                    woTransientObj = new WorkOrderTransientObject();
                    woId_woTransient_Map.put(apiRequest.inputData.getCurrentEntityID(), woTransientObj);

                }
                woTransientObj = woId_woTransient_Map.get(apiRequest.inputData.getCurrentEntityID());
            } else {
                woTransientObj = (WorkOrderTransientObject) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT");
                if (woTransientObj == null) {
                    woTransientObj = new WorkOrderTransientObject();
                    apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
                }
            }
        }
        return woTransientObj;
    }

    public void addSuccessMessageToResponse(String i18nKey) {
        addMessageToResponse(MessageType.SUCCESS, i18nKey, null);
    }

    public void addSuccessMessageToResponse(String i18nKey, Object[] params) {
        addMessageToResponse(MessageType.SUCCESS, i18nKey, params);
    }

    public void addFailureMessageToResponse(String i18nKey) {
        addMessageToResponse(MessageType.FAILED, i18nKey, null);
    }

    public void addFailureMessageToResponse(String i18nKey, Object[] params) {
        addMessageToResponse(MessageType.FAILED, i18nKey, params);
    }

    public void addWarningMessageToResponse(String i18nKey) {
        addMessageToResponse(MessageType.WARNING, i18nKey, null);
    }

    public void addWarningMessageToResponse(String i18nKey, Object[] params) {
        addMessageToResponse(MessageType.WARNING, i18nKey, params);
    }

    public void addInfoMessageToResponse(String i18nKey) {
        addMessageToResponse(MessageType.INFO, i18nKey, null);
    }

    public void addInfoMessageToResponse(String i18nKey, Object[] params) {
        addMessageToResponse(MessageType.INFO, i18nKey, params);
    }

    /**
     * A null key adds nothing. Null params select the overload that takes no parameters. There
     * must be a current request in APIContext, because its transient object is dereferenced
     * directly.
     */
    public void addMessageToResponse(MessageType messageType, String i18nKey, Object[] params) {
        if (i18nKey != null) {
            EntityMessages em = getWOTransientObjFromAPIRequest(com.calvodex.sdpod.v3api.APIContext.getAPIRequest()).getResponseMessage();
            if (em != null) {
                if (params != null) {
                    em.addLocalizedMesasge(messageType, i18nKey, params);
                } else {
                    em.addLocalizedMesasge(messageType, i18nKey);
                }

            }
        }
    }

    /**
     * getCanonicalName is null for anonymous and local classes. In that case, and for a null
     * caller, the invocation class part is left out of the log line.
     */
    public void logWarningMessage(Object callingObject, String logMessage) {
        String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.WARNING, logMessage);
    }

    public void logSevereMessage(Object callingObject, String logMessage) {
        String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.SEVERE, logMessage);
    }

    /**
     * The param map holds String arrays, so only the first value of APPROVAL_KEY is returned and
     * any others are ignored. The array is expected to hold at least one value.
     */
    public String getApprovalKeyFromAPIRequest(APIRequest apiRequest) {
        if (apiRequest != null && apiRequest.inputData != null) {
            Map inputMap = apiRequest.inputData.getParams();
            if (inputMap != null && inputMap.containsKey("APPROVAL_KEY")) {
                String approvalKeyArr[] = (String[]) inputMap.get("APPROVAL_KEY");
                return approvalKeyArr[0];
            }
        }
        return null;
    }

    public void logInfoMessage(Object callingObject, String logMessage) {
        String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.INFO, logMessage);
    }


    public void logFineMessage(Object callingObject, String logMessage) {
        String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.FINE, logMessage);
    }

    /**
     * A null message logs nothing, and a null level falls back to FINE. There must be a current
     * request in APIContext. Example output: "Module :  request .Operation : GET. WorkOrder Id :
     * 5. User Id : 7. Message : text | Invocation Class : a.B".
     */
    public void logMessage(String callingClassName, Long woID, Level loggerLevel, String logMessage) {
        if (logMessage != null) {
            loggerLevel = loggerLevel == null ? Level.FINE : loggerLevel;
            APIRequest apiRequest = APIContext.getAPIRequest();
            String entityName = apiRequest.entity.getName();
            String name = "WorkOrder";
            // The id is labelled "Attachment" only for the attachment entity. Every other entity
            // is labelled "WorkOrder".
            if ("attachment".equals(apiRequest.entity.getName())) {
                name = "Attachment";
            }
            // An explicit id wins over the request's entity id. The id part is left out when both
            // are null.
            woID = woID != null ? woID : apiRequest.entityId;

            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Module :  ");
            messageBuilder.append(entityName + " .");
            EntityOperation operation = apiRequest.operation;
            messageBuilder.append("Operation : ").append(operation.name()).append(". ");
            if (woID != null) {
                messageBuilder.append(name).append(" Id : ").append(woID).append(". ");
            }
            Long loggedInUserID = apiRequest.userId;
            messageBuilder.append("User Id : ").append(loggedInUserID).append(". ");
            messageBuilder.append("Message : ").append(logMessage);
            if (callingClassName != null) {
                messageBuilder.append(" | Invocation Class : ").append(callingClassName);
            }
            logger.log(loggerLevel, messageBuilder.toString());
        }
    }

    /**
     * The base keys are always returned. "view" adds fields that are only read, "add" and "update"
     * add service_approvers, and any other value, including null, gets the base list only.
     */
    public static ArrayList getAllKeysForTemplateFields(String operationType) {
        ArrayList<String> otherFields = new ArrayList<>();
        otherFields.add("status");
        otherFields.add("priority");
        otherFields.add("level");
        otherFields.add("mode");
        otherFields.add("technician");
        otherFields.add("group");
        otherFields.add("category");
        otherFields.add("subcategory");
        otherFields.add("item");
        otherFields.add("description");
        otherFields.add("subject");
        otherFields.add("email_ids_to_notify");
        otherFields.add("request_type");
        otherFields.add("site");
        otherFields.add("impact");
        otherFields.add("impact_details");
        otherFields.add("urgency");
        otherFields.add("service_category");
        otherFields.add("service_sla");
        otherFields.add("editor");
        otherFields.add("resolution");
        otherFields.add("assets");
        otherFields.add("configuration_items");
        // "product" is included only under an SCP license, for every operation type.
        if (ServiceDeskUtil.isSCPLicense()) {
            otherFields.add("product");
        }
        otherFields.add("space");

        if ("view".equals(operationType)) {
            otherFields.add("created_by");
            otherFields.add("department");
            otherFields.add("sla");
            otherFields.add("template");
            otherFields.add("created_time");
            otherFields.add("responded_time");
            otherFields.add("due_by_time");
            otherFields.add("resolved_time");
            otherFields.add("completed_time");
            otherFields.add("time_elapsed");
            otherFields.add("total_unassigned_time");
            otherFields.add("age_after_violation");
            otherFields.add("onhold_time");
            otherFields.add("sla_violated_group");
            otherFields.add("sla_violated_technician");
            otherFields.add("fr_sla_violated_group");
            otherFields.add("fr_sla_violated_technician");
            otherFields.add("first_response_due_by_time");
            otherFields.add("closure_code");
            otherFields.add("closure_comments");
            otherFields.add("last_updated_time");
        } else if ("add".equals(operationType) || "update".equals(operationType)) {
            otherFields.add("service_approvers");
        }

        return otherFields;
    }

    public static ArrayList<String> getExtraFieldsSupportedForGetAll() {
        ArrayList<String> otherFields = new ArrayList<>();
        otherFields.add("notification_status");
        otherFields.add("unreplied_count");
        otherFields.add("last_updated_time");
        otherFields.add("assigned_time");
        otherFields.add("is_fcr");
        otherFields.add("is_shared");
        otherFields.add("is_first_response_overdue");
        otherFields.add("has_attachments");
        otherFields.add("is_reopened");
        otherFields.add("is_read");
        otherFields.add("request_type");
        otherFields.add("urgency");
        otherFields.add("impact");
        otherFields.add("approval_status");
        otherFields.add("level");
        otherFields.add("status");
        otherFields.add("technician");
        otherFields.add("category");
        otherFields.add("subcategory");
        otherFields.add("item");
        otherFields.add("responded_time");
        otherFields.add("completed_time");
        otherFields.add("time_elapsed");
        otherFields.add("total_unassigned_time");
        otherFields.add("age_after_violation");
        otherFields.add("onhold_time");
        otherFields.add("sla_violated_group");
        otherFields.add("sla_violated_technician");
        otherFields.add("fr_sla_violated_group");
        otherFields.add("fr_sla_violated_technician");
        otherFields.add("first_response_due_by_time");
        otherFields.add("resolved_time");
        otherFields.add("mode");
        otherFields.add("sla");
        otherFields.add("department");
        otherFields.add("service_category");
        otherFields.add("on_behalf_of");
        otherFields.add("has_project");
        otherFields.add("has_problem");
        otherFields.add("has_request_initiated_change");
        otherFields.add("has_request_caused_by_change");
        otherFields.add("has_purchase_orders");
        otherFields.add("has_draft");
        otherFields.add("has_linked_requests");
        otherFields.add("has_dependency");
        otherFields.add("has_notes");
        otherFields.add("linked_to_request");
        otherFields.add("total_cost");
        otherFields.add("onhold_scheduler");
        otherFields.add("editor");
        otherFields.add("editing_status");
        otherFields.add("is_editing_completed");
        otherFields.add("scheduled_start_time");
        otherFields.add("scheduled_end_time");
        otherFields.add("flow_instance");
        otherFields.add("association_project");
        otherFields.add("response_time_elapsed");
        otherFields.add("dependency_status");
        otherFields.add("closure_info");
        otherFields.add("technician_timer");
        otherFields.add("ola_status");
        otherFields.add("is_current_ola_violated");
        otherFields.add("ola_due_by_time");
        otherFields.add("impact_details");
        otherFields.add("udf_fields");
        otherFields.add("description");
        otherFields.add("is_pending_status");
        otherFields.add("is_reopened");
        otherFields.add("resolution");
        otherFields.add("closure_code");
        otherFields.add("is_vipuser");
        otherFields.add("is_shared");
        otherFields.add("update_reason");
        otherFields.add("reason_for_cancel");
        otherFields.add("closure_comments");
        otherFields.add("user_udf_fields");
        otherFields.add("is_active_request");
        otherFields.add("ola_group");
        otherFields.add("ola_group_violation");
        otherFields.add("maintenance");
        otherFields.add("workflow");
        // Billing fields are added only for MSP or SCP with permission to view the associated
        // billing contract. Any exception is printed and the list is returned without them.
        try {
            if (ServiceDeskUtil.isMSPOrSCP()) {
                if (MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()) {
                    otherFields.add("billing_status");
                    otherFields.add("is_active_contract");
                    otherFields.add("is_contract_consumed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return otherFields;
    }

    protected static final Map FAFR_KEYS;

    private static final Map REQUEST_VIEW_CLIENT_TO_API_KEYMAP;

    private HdServiceDeskUtil hdSdUtil = null;

    public static final String[] DEFAULTFIELDS = new String[]{"id", "subject", "requester", "on_behalf_of", "editor", "is_editing_completed", "email_ids_to_notify", "created_by", "created_time", "assets", "description", "udf_fields", "attachments", "resources", "template", "service_category",
       "is_service_request", "category", "subcategory", "item", "sla", "service_sla", "first_response_due_by_time", "due_by_time", "responded_time", "resolved_time", "site", "group", "assigned_time", "status", "priority", "mode", "level", "impact", "urgency", "impact_details", "request_type", "last_updated_time", "completed_time", "approval_status", "time_elapsed", "technician", "is_trashed", "is_overdue", "is_reopened", "is_first_response_overdue", "is_fcr", "is_shared", "email_to", "email_cc", "department", "closure_info", "resolution", "has_attachments", "has_project", "has_problem", "has_request_initiated_change", "has_request_caused_by_change", "has_draft", "has_linked_requests", "has_dependency", "linked_to_request", "lifecycle", "has_notes", "has_conversation", "callback_url", "has_resolution_attachments", "has_purchase_orders", "has_purchase_requests", "service_cost", "total_cost"};


    /**
     * Lists from Arrays.asList are fixed-size, so add or remove throws
     * UnsupportedOperationException. They are still writable through set.
     */
    public static final List<String> NUMERIC_SYMBOLS = Arrays.asList("is", "is not", "greater than", "lesser than", "greater or equal", "lesser or equal");

    public static final List<String> DATE_SYMBOLS = Arrays.asList("is", "is not", "greater than", "lesser than", "greater or equal", "lesser or equal");

    public static final List<String> COLLECTION_SYMBOLS = Arrays.asList("is", "is not");

    public static final List<String> TEXT_SYMBOLS = Arrays.asList("is", "is not", "contains", "not contains", "starts with", "ends with");

    public static final List<String> BOOLEAN_SYMBOLS = Arrays.asList("is");

    public static final List<String> NO_SCOPE_FILTERS = Arrays.asList("Waiting_Update", "Updated_By_Me", "Share_Pending", "Share_All_Requests");

    public static final List<String> REFERENCE_SYMBOLS = Arrays.asList("is", "is not", "is empty", "is not empty");

    public static final List<String> IS_EMPTY_SYMBOLS = Arrays.asList("is empty", "is not empty");

    public static final List<String> DATE_FIELDS = Arrays.asList("created_time", "completed_time", "resolved_time", "due_by_time", "first_response_due_by_time", "last_updated_time", "responded_time");

    /**
     * val() gives the stored status id, 0, 1 or 2. Use it rather than ordinal() so that reordering
     * the constants cannot change the stored value.
     */
    public enum EDITOR_EDITING_STATUS {
        NOT_CONFIGURED(0), ACTIVE(1), COMPLETED(2);
        private int edtiting_status_id;

        EDITOR_EDITING_STATUS(int edtiting_status_id) {
            this.edtiting_status_id = edtiting_status_id;
        }

        public int val() {
            return this.edtiting_status_id;
        }
    }

    /**
     * Constants built with one argument return null from getParamsForOperationDescription.
     */
    public enum INTERNAL_OPERATIONS implements com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent {
        DELETE_APPROVAL("request.history.delete.approval.starttimer"),
        APPR_STATUS_UPDATE_TO_BE_SENT("approval.status.updated", "sdp.approval.status.tobesent"),
        APPR_STATUS_UPDATE_PENDING_APPROVAL("approval.status.updated", "sdp.purchase.status.pendingapproval"),
        APPR_STATUS_UPDATE_PENDING_CLARIFICATION("approval.status.updated", "api.approval.clarification.status.name"),
        APPR_STATUS_UPDATE_APPROVED("approval.status.updated", "sdp.common.status.approved"),
        APPR_STATUS_UPDATE_REJECTED("approval.status.updated", "sdp.change.approval.rejected"),
        SEND_APPROVAL("request.history.send.approval.stoptimer"),
        APPROVAL_ACTION("request.history.approval.action.starttimer"),
        APPROVAL_DENIAL("request.history.approval.denied"),
        AUTO_CLOSE("request.history.auto.close"),
        EXTERNAL_ACTION("request.history.external.update"),
        ADD_EDITOR("request.history.add.editor"),
        EDITING_COMPLETE("request.history.editor.complete"),
        MAIL_FETCHING_ADD_REQUEST("request.history.mail.fetching.add"),
        MAIL_FETCHING_UPDATE_REQUEST("request.history.mail.fetching.update"),
        REPLY_TO_REQUEST("request.history.requester.reply"),
        ONHOLD_SCHEDULER("request.history.onholdscheduler"),
        MERGE_REQUEST("request.history.merge.request"),
        SLA_ESCALATION("request.history.sla.escalation"),
        PROBLEM_INCIDENT_CLOSE("request.history.problem.close"),
        PROBLEM_INCIDENT_COPY_SOLUTION("sdp.problem.closurerule.optfields.CopyResolution"),
        TASK_REQUEST_CLOSE("request.history.task.close"),
        CHECKLIST_REQUEST_CLOSE("request.history.checklist.close"),
        DC_INTEGRATION("request.history.dc.integration.close");

        private String i18NKeyForOperationDescription = null;
        private String operationDescriptionParam = null;

        INTERNAL_OPERATIONS(String i18NKeyForOperationDescription) {
            this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
        }

        INTERNAL_OPERATIONS(String i18NKeyForOperationDescription, String operationDescriptionParam) {
            this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
            this.operationDescriptionParam = operationDescriptionParam;
        }

        public String getI18NKeyForOperationDescription() {
            return this.i18NKeyForOperationDescription;
        }

        @Override
        public String getParamsForOperationDescription() {
            return this.operationDescriptionParam;
        }

        @Override
        public String getEntityInternalEventAsString() {
            return this.toString();
        }

        /**
         * Records name() rather than toString(), so the stored value stays the constant's name
         * even if toString is overridden.
         */
        public JSONObject toJSONObject() {
            return new JSONObject().put("class_name", this.getClass().getName()).put("value", this.name());
        }
    }

    /**
     * Names follow the default list-view fields of the current request's entity, in the order
     * returned.
     */
    public ArrayList<String> getDefaultListViewFieldNames() {
        ArrayList<String> defaultFields = new ArrayList<>();
        List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(com.calvodex.sdpod.v3api.APIContext.getAPIRequest().entity);
        for (Field f : defaultListViewFields)
            defaultFields.add(f.getName());
        return defaultFields;
    }

    /**
     * Joins the distinct, non-blank values in their first-seen order. Values are compared
     * untrimmed, so " a" and "a" both appear. For example, ["a", "", "b", "a"] with "," gives
     * "a,b". A null or empty array gives "".
     */
    public String removeDuplicatesAndGetString(JSONArray array, String delimiter) throws Exception {
        String returnString = "";
        HashSet set = new HashSet();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = array.get(i).toString();
                // Whitespace-only values are skipped and never reach the set.
                if (!value.trim().equals("") && !set.contains(value)) {
                    if (returnString.isEmpty()) {
                        returnString = value;
                    } else {
                        returnString += delimiter + value;
                    }
                    set.add(value);
                }
            }
        }
        return returnString;
    }

    /**
     * Drops repeated JSONObject entries that share the same "id" and keeps the first occurrence in
     * place. Entries that are not JSONObjects, or have no "id", are never removed. A null array is
     * left alone.
     */
    public void removeDuplicatesFromArray(JSONArray array) throws Exception {
        ArrayList<Long> idList = new ArrayList<>();
        if (array == null) {
            return;
        }
        ArrayList<Integer> removeIndices = new ArrayList();

        for (int i = 0; i < array.length(); i++) {
            Object obj = array.get(i);
            if (obj instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) obj;
                if (jsonObj.has("id")) {
                    // Boxed Long compared with equals, so ids match by value. The first index seen
                    // for an id is kept and every later one is marked.
                    if (idList.contains(jsonObj.getLong("id"))) {
                        removeIndices.add(i);
                    } else {
                        idList.add(jsonObj.getLong("id"));
                    }
                }
            }
        }
        // Remove from the highest index down so each removal leaves the earlier indices still to
        // be removed in place. With duplicates at 2 and 4, removing 2 first would shift the
        // element at 4 to 3, and index 4 would then hit the wrong element.
        for (int i = removeIndices.size() - 1; i >= 0; i--) {
            array.remove(removeIndices.get(i));
        }
    }
}
