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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.util.Iterator;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.util.Locale;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.Vector;
import java.util.Calendar;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.util.Set;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import java.util.LinkedList;
import javax.servlet.http.HttpServletRequest;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import java.util.Hashtable;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import java.util.Enumeration;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.RequestNotificationHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.setup.action.SettingsAction;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import java.util.Objects;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import java.util.Optional;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import java.time.Duration;
import java.util.TimeZone;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import java.time.Instant;
import java.time.ZoneOffset;
import org.apache.commons.lang3.StringUtils;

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

    public void processStatusRelatedNotifications(WorkOrder woBean, EntityEvent event) throws Exception {
        logger.log(Level.FINE, "Inside processStatusRelatedNotifications method");
        Long newStatusID = woBean.getStatusID();
        Long oldStatusID = null;
        Boolean closeWithoutNotif = isCloseWithoutNotifEnabled(woBean);
        // For ADD, oldStatusID stays null. For UPDATE, the previous status comes from the old bean
        // held by the transient object.
        WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
        EntityOperation currentOperationType = event.request.operation;
        if (currentOperationType == EntityOperation.UPDATE) {
            oldStatusID = woTransObj.getOldWOBean().getStatusID();
        }

        // This has to be set before the branches below, which read isBccMail() to decide whether
        // CC users are mailed.
        woTransObj.setBccMail(MailAPI.getInstance().isBccMail(woBean.getId()));

        // Notifications fire only when a status is present and either the request is being added
        // or an update really changed the status. An update with no previous status, or the same
        // status, sends nothing.
        if (newStatusID != null && (currentOperationType == EntityOperation.ADD || (oldStatusID != null && !oldStatusID.equals(newStatusID)))) {
            // Resolved is tested first, so a resolved request never also gets the closing
            // notifications of the else branch.
            if (hdSdUtil.getStatusID("Resolved").equals(newStatusID)) {

                sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequestResolved", woBean);
                if (woBean.getReferEntityID("on_behalf_of") != null) {
                    sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequestResolved", woBean);
                }
                if (woTransObj.isBccMail() == false) {
                    sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqResolved", woBean);
                }
                // Outside MSP/SCP the survey is always sent. In those editions it is sent only
                // when the Survey module is enabled and, under an SCP license,
                // close-without-notification is off.
                if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("Survey") && !(ServiceDeskUtil.isSCPLicense() && closeWithoutNotif))) {
                    String returnMessage = SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID(), false);
                    logger.log(Level.INFO, "Survey status message {0}", returnMessage);
                    if (woBean.getReferEntityID("on_behalf_of") != null) {
                        String returnMessageObo = SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), false);
                        logger.log(Level.INFO, "Survey status message {0}", returnMessageObo);
                    }
                }
            } else {
                // Cancelled and pending statuses get no notification at all, not even the sales
                // rep notice.
                if (!newStatusID.equals(hdSdUtil.getStatusID("Cancelled")) && !hdSdUtil.getIsPending(newStatusID)) {
                    // Under an SCP license with close-without-notification set, the requester, CC
                    // and technician mails are skipped, but the sales rep notice and the callback
                    // below still run.
                    if (!(ServiceDeskUtil.isSCPLicense() && closeWithoutNotif)) {
                        sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "RequesterInfo", woBean);
                        if (woBean.getReferEntityID("on_behalf_of") != null) {
                            sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterInfo", woBean);
                        }
                        if (woTransObj.isBccMail() == false) {
                            sendNotificationUsingAPI(null, null, woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqClosed", woBean);
                        }

                        sendNotificationUsingAPI(null, null, woBean.getId(), null, "RequestCloseTechNotify", woBean);
                    }
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        woUtil.notifySalesRep(woBean.getId(), "SalesRepInfo");	//NO I18N
                    }
                    // Only Closed triggers the survey and callback. Unlike Resolved, no survey
                    // goes to the on_behalf_of user here.
                    if (hdSdUtil.getStatusID("Closed").equals(newStatusID)) {

                        if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("Survey") && !(ServiceDeskUtil.isSCPLicense() && closeWithoutNotif))) {
                            String returnMessage = SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID(), false);
                            logger.log(Level.INFO, "Survey status message {0}", returnMessage);
                        }

                        if (woBean.getCallBackURL() != null) {
                            woUtil.invokeCallbackURL(woBean.getId().toString(), woBean.getCallBackURL());
                        }
                    }
                }
            }
        }
    }

    /**
     * ADD maps to "add" and UPDATE to "edit"; every other operation is reported as "view".
     */
    public String getOperationType() {
        String operationType = "view";
        if (EntityOperation.ADD == APIContext.getAPIRequest().operation) {
            operationType = "add";
        } else if (EntityOperation.UPDATE == APIContext.getAPIRequest().operation) {
            operationType = "edit";
        }
        return operationType;
    }

    /*
    Sets the 1st value of 'assets' (if present) as primary CI,
    otherwise clears the primary CI
     */
    public void setPrimaryCIForRequest(WorkOrder woNewBean) throws Exception {
        JSONArray assets = woNewBean.getAssets();
        // A null or empty array clears the primary asset. A first element that is not a JSON
        // object leaves it unchanged.
        if (assets != null && assets.length() > 0) {
            JSONObject firstAssetJSON = assets.optJSONObject(0);
            if (firstAssetJSON != null) {
                woNewBean.setPrimaryAsset(firstAssetJSON);
            }
        } else if (woNewBean.getPrimaryAsset() != null) {
            woNewBean.setPrimaryAsset(null);
        }
    }

    /**
     * Records ATT_ADD and ATT_DELETE history for request attachments on every event, and for
     * resolution attachments on UPDATE. All rows collect in one DataObject that is written once at
     * the end.
     */
    protected void handleAttachments(Long woID, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        EventType eventType = event.getType();
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
        JSONArray oldAttachments = null;
        JSONArray newAttachments = null;
        if (oldBean != null && oldBean.has("attachments")) {
            oldAttachments = oldBean.getAttachments();
        }
        if (newBean != null && newBean.has("attachments")) {
            newAttachments = newBean.getAttachments();
        }
        DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();

        JSONArray addedAttachments = null;
        JSONArray deletedAttachments = null;

        // When only one side has attachments, the whole list counts as deleted or added. Otherwise
        // the two lists are compared by their "id" values.
        if (oldAttachments != null && newAttachments == null) {
            deletedAttachments = oldAttachments;
        } else if (oldAttachments == null && newAttachments != null) {
            addedAttachments = newAttachments;
        } else {
            HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldAttachments, newAttachments, "id");
            deletedAttachments = (JSONArray) diffAttachments.get("deleted");
            addedAttachments = (JSONArray) diffAttachments.get("added");

        }
        Long userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if (addedAttachments != null && addedAttachments.length() > 0) {
            addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "ATTACHMENT", woTransObj);
        }

        if (deletedAttachments != null && deletedAttachments.length() > 0) {
            addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "ATTACHMENT", woTransObj);
        }

        // Resolution attachments are compared only on UPDATE. The arrays are reset first so
        // request attachment results are not recorded again under the resolution module.
        if (EventType.UPDATE.equals(eventType)) {
            addedAttachments = null;
            deletedAttachments = null;

            JSONArray oldResolutionAttachment = null;
            JSONArray newResolutionAttachment = null;

            JSONObject resolObjOld = oldBean.optJSONObject("resolution");
            if (resolObjOld != null && resolObjOld.has("resolution_attachments")) {
                oldResolutionAttachment = oldBean.getResolutionAttachments();
            }

            newBean.optJSONObject("resolution");
            newResolutionAttachment = newBean.getResolutionAttachments();

            if (oldResolutionAttachment != null && newResolutionAttachment == null) {
                deletedAttachments = oldResolutionAttachment;
            } else if (oldResolutionAttachment == null && newResolutionAttachment != null) {
                addedAttachments = newResolutionAttachment;
            } else {

                HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldResolutionAttachment, newResolutionAttachment, "id");
                deletedAttachments = (JSONArray) diffAttachments.get("deleted");
                addedAttachments = (JSONArray) diffAttachments.get("added");
            }
            if (addedAttachments != null && addedAttachments.length() > 0) {
                addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "WORESOLUTIONATTACHMENT", woTransObj);
            }

            if (deletedAttachments != null && deletedAttachments.length() > 0) {
                addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "WORESOLUTIONATTACHMENT", woTransObj);

            }

        }

        // Clear the attachment flag when the request has no attachments left
        if (newBean.getAttachments() == null || newBean.getAttachments().length() <= 0) {
            // This only ever clears HASATTACHMENT. Nothing in this method sets it to true.
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
            updtQueryImpl.setUpdateColumn("HASATTACHMENT", false);
            ResourcesUtil.getInstance().update(updtQueryImpl);
        }

        // The write is skipped when nothing was recorded, for example when attachment history is
        // suppressed on the transient object.
        if (!historyObj.isEmpty()) {
            ResourcesUtil.getInstance().add(historyObj);
        }
    }

    public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments, JSONArray newAttachments, String comparisonKey) throws Exception {
        HashMap<String, JSONArray> diffObjects = JSONUtil.getInstance().findDiffJSONArray(oldAttachments, newAttachments, comparisonKey, true);
        return diffObjects;
    }

    /**
     * Writes one history row plus one diff row for each attachment that has a "name"; entries
     * without a name are skipped. Exceptions are logged, and rows added before the failure stay in
     * historyObj.
     */
    public void addAttachmentHistory(DataObject historyObj, JSONArray attachments, Long userID, Long workOrderID, String operation, String module, WorkOrderTransientObject woTransObj) {

        if (woTransObj.getSkipAttachmentHistory()) {
            return;
        }
        try {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attchObj = attachments.optJSONObject(i);
                if (attchObj != null && attchObj.has("name")) {
                    String attachmentName = attchObj.optString("name");
                    Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(workOrderID, userID, operation);
                    historyObj.addRow(historyRow);

                    // The diff row is tied to the history row just created through its HISTORYID.
                    // The previous value is empty and the current value is the attachment name,
                    // for both adds and deletes.
                    historyObj.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), module, "", attachmentName));
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding request attachment history{0}", e);
        }
    }

    /**
     * True only when the given user is the editor and the status is ACTIVE (1). NOT_CONFIGURED and
     * COMPLETED give false.
     */
    public boolean isActiveEditor(Long editorID, int editingStatus, Long loggedInUserID) throws Exception {
        if (editorID != null && editorID.equals(loggedInUserID) && editingStatus == EDITOR_EDITING_STATUS.ACTIVE.val()) {
            return true;
        }
        return false;
    }

    /**
     * False when the DataObject has no WorkOrderStates table.
     */
    public boolean isActiveEditor(DataObject woDO, Long loggedInUserID) throws Exception {
        Boolean isActiveEditor = false;
        if (woDO.containsTable("WorkOrderStates")) {
            Row woStatesRow = woDO.getRow("WorkOrderStates");
            Long editorID = (Long) woStatesRow.get("EDITORID");
            int editingStatus = (Integer) woStatesRow.get("EDITING_STATUS");
            isActiveEditor = isActiveEditor(editorID, editingStatus, loggedInUserID);
        }
        return isActiveEditor;
    }

    protected Row createWOHistoryRow(Object woID, Long userId, String operation, Long operationTime, String description) throws Exception {
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woID);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", operationTime);
        historyRow.set("OPERATION", operation);
        historyRow.set("DESCRIPTION", description);
        return historyRow;
    }

    protected Row createWOHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) throws Exception {
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID", historyId);
        historyDiffRow.set("COLUMNNAME", columnName);
        historyDiffRow.set("PREV_VALUE", prevValue);
        historyDiffRow.set("CURRENT_VALUE", currentValue);
        return historyDiffRow;
    }

    /*
    * Method to get Site ID of the request Template
     */
    public Long getTemplateSite(Long templateId) throws Exception {
        // The default site is the fallback. Any exception is printed and this value returned, so a
        // template with no row here yields the default site.
        Long returnSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        try {
            DataObject tempDO = null;
            ArrayList requestTemplateDefaultValuesTables = new ArrayList();
            requestTemplateDefaultValuesTables.add("RequestTemplate_Fields");
            String cacheName = "REQUEST_TEMPLATE_DEFAULT_VALUES_DETAILS";
            // The TEMPLATEID/SITEID pairs for all templates are cached under one name and filtered
            // in memory. They are reloaded from the database and re-cached on a miss, or when the
            // cached object lacks the table.
            tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateDefaultValuesTables, true);
            if ((tempDO == null) || (tempDO.isEmpty()) || !tempDO.containsTable("RequestTemplate_Fields")) {
                SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
                tempDO = DataAccessUtil.getInstance().get(reqTempSql);
                CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateDefaultValuesTables);
            }
            Row rtfRow = tempDO.getRow("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));
            returnSiteId = (Long) rtfRow.get("SITEID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnSiteId;
    }

    /**
     * Returns an empty map when the template has no row. Values may be null when the template
     * leaves a field unset.
     */
    public Map getTemplateSiteGroupTech(Long templateId) throws Exception {
        Map<String, Long> templateSGMap = new HashMap<String, Long>();
        SelectQuery rtSQL = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "SITEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "GROUPID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"));

        rtSQL.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));

        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        if (rtDO.containsTable("RequestTemplate_Fields")) {
            Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
            templateSGMap.put("site", (Long) rtfRow.get("SITEID"));
            templateSGMap.put("group", (Long) rtfRow.get("GROUPID"));
            templateSGMap.put("technician", (Long) rtfRow.get("TECHNICIANID"));
        }
        return templateSGMap;
    }

    public HashMap<String, JSONArray> getRecipientDetails(Long woID) throws Exception {

        DataObject recipientDo = woUtil.getRecipientDetailsDO(woID);
        return getRecipientDetails(recipientDo);
    }

    public HashMap<String, JSONArray> getRecipientDetails(DataObject recipientDo) throws Exception {
        HashMap<String, JSONArray> recipientMap = new HashMap<String, JSONArray>();
        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        JSONArray bccAddress = new JSONArray();
        if (recipientDo.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = recipientDo.getRows("WorkOrder_Recipients");
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String) recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                // Rows whose type is null or not TO/CC/BCC are ignored.
                if (recipientType != null && recipientType.equals("TO")) {
                    toAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("CC")) {
                    ccAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("BCC")) {
                    bccAddress.put(recipientmailID);
                }
            }
        }
        recipientMap.put("CCADDRESS", ccAddress);
        // BCC addresses are included only when there are some and the caller is a technician. CC
        // and TO entries are always present, possibly as empty arrays.
        if (bccAddress.length() > 0 && hdSdUtil.isTechnicianInAPIContext()) {
            recipientMap.put("BCCADDRESS", bccAddress);
        }
        recipientMap.put("TOADDRESS", toAddress);
        return recipientMap;
    }

    /**
     * Rewrites alias-qualified references in the criteria text to table names. With alias "wo" for
     * table "WorkOrder", "wo.X" becomes "WorkOrder.X". Returns null when the query has no
     * criteria.
     */
    public Criteria reConstructCriteriaForList(SelectQuery sql) {
        Criteria crit = sql.getCriteria();
        HashMap<String, String> tableAliasMap = getTableNameAliasMap(sql);
        if (crit != null) {
            String criteriaString = crit.toString();
            for (String alias : tableAliasMap.keySet()) {
                criteriaString = criteriaString.replaceAll(alias + ".", tableAliasMap.get(alias) + ".");
            }
            return new Criteria(criteriaString, crit.isCaseSensitive());
        }
        return null;
    }

    public HashMap<String, String> getTableNameAliasMap(SelectQuery sql) {
        HashMap<String, String> tableAliasMap = new HashMap<String, String>();
        List<Table> tables = sql.getTableList();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getTableName();
            String tableAlias = tables.get(i).getTableAlias();
            // Tables without an alias are skipped. If two tables share an alias, the later one
            // wins.
            if (tableAlias != null && tableName != null) {
                tableAliasMap.put(tableAlias, tableName);
            }
        }
        return tableAliasMap;
    }

    /**
     * Returns null when there is no delete-history row or on any error. DELETEDBY is converted to
     * Long through its string form.
     */
    public HashMap<String, Long> getRequestTrashDetailsMap(Long woId) {
        try {
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woId), 0));
            if (delObject == null) {
                return null;
            }
            Row row = delObject.getRow("WORKORDERDELETEHISTORY");
            if (row == null) {
                return null;
            }
            HashMap<String, Long> deletionDetails = new HashMap<String, Long>();
            Long deletedDate = (Long) row.get("DELETEDDATE");
            String deletedBy = String.valueOf(row.get("DELETEDBY"));
            deletionDetails.put("deleted_on", deletedDate);
            deletionDetails.put("deleted_by", Long.valueOf(deletedBy));
            return deletionDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while fetching trashed requests details");
            e.printStackTrace();
            return null;
        }
    }
    
    public void getHistoryForDeleteWorkLog(JSONObject worklogJson, Long userId) throws Exception{
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STOPPED");
        JSONObject dataJSON = new JSONObject();
        dataJSON.put("USER", hdSdUtil.getUserName(userId));
        // FROM is the worklog's start time value and TO is the current time.
        dataJSON.put("FROM", worklogJson.getJSONObject("start_time").getLong("value"));
        dataJSON.put("TO", System.currentTimeMillis());
        historyJSON.put("data", dataJSON);

        Long woID = worklogJson.getJSONObject("request").getLong("id");
        Row historyRow = createWOHistoryRow(woID,userId, "TECHNICIANMARKING",System.currentTimeMillis(),historyJSON.toString());
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
        // The diff is written after the history row is persisted and refers to it by HISTORYID.
        WorkOrderUtil.getInstance().addWOHistoryDiff((Long)historyRow.get("HISTORYID"), "DESCRIPTION", historyJSON.toString());
    }
    
    /**
     * Returns an unsaved DataObject, which the caller must add. COMMENT and WORKORDERID are read
     * from the first TECHNICIANMARKING row.
     */
    public DataObject getHistoryForAddWorkLog(DataObject worklogDO,Long userId) throws Exception{
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STARTED");
        String comment = (String) worklogDO.getFirstValue("TECHNICIANMARKING", "COMMENT");
        historyJSON.put("content", comment);
        Long woID = (Long)worklogDO.getFirstValue("TECHNICIANMARKING", "WORKORDERID");
        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }
    
    /**
     * Returns true when the column's first value differs between the two objects. Values are
     * compared by their String.valueOf forms, so a Long 5 and a String "5" count as equal, and so
     * do two nulls. A table present in only one object counts as changed; a table absent from both
     * counts as unchanged.
     */
    protected Boolean compareValuesInDO(DataObject oldDO,DataObject newDO,String tableName,String columnName)throws Exception{
    	Boolean isValueChanged = false;
        if(oldDO.containsTable(tableName) && newDO.containsTable(tableName)){
            Object oldValue = oldDO.getFirstValue(tableName, columnName);
            Object newValue = newDO.getFirstValue(tableName, columnName);
            isValueChanged = !String.valueOf(oldValue).equals(String.valueOf(newValue)); //No I18N
        }else if(oldDO.containsTable(tableName) || newDO.containsTable(tableName)){
            isValueChanged = true;
        }
    	return isValueChanged;
    }
    
    /**
     * Acts only when the status is Closed. CLOSEACCEPTED is normalised to "YES" or "NO"; any value
     * other than null, blank, "false" or "NO" (case-insensitive), such as "true", becomes "YES".
     */
    protected void updateCloseAccepted(DataObject woDO) throws Exception{
    	Long statusId=(Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
    	if(hdSdUtil.getStatusID("Closed").equals(statusId)){
    		// String.valueOf turns a null column value into "null", which isNullOrEmpty treats as
    		// empty, so a missing value ends up as "NO".
    		String isRequesterAckResolution=String.valueOf(woDO.getFirstValue("WorkOrderStates", "CLOSEACCEPTED")); //No I18N
        	if(!isNullOrEmpty(isRequesterAckResolution) && !isRequesterAckResolution.equalsIgnoreCase("false") && !isRequesterAckResolution.equalsIgnoreCase("NO"))
    		woDO.set("WorkOrderStates", "CLOSEACCEPTED", "YES");
        	else
        		woDO.set("WorkOrderStates", "CLOSEACCEPTED", "NO");
    	}
    	
    }
    /**
     * The literal text "null" counts as empty because callers pass String.valueOf results.
     */
    private boolean isNullOrEmpty(String value){
    	if(value == null || "null".equals(value) || "".equals(value.trim()))
    		return true;
    	else
    		return false;
    }
    
    /**
     * A null description becomes empty text for both the full and the short description.
     */
    protected void setDescriptionValue(WorkOrder woBean) throws Exception {
        if(woBean.getDescription() == null) {
            woBean.setDescription("");
            woBean.setShortDescription("");
        } else {
            String description = woBean.getDescription();
            description = StringUtil.getInstance().removeMSHtmlComment(description);

            description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
            woBean.setDescription(description);

            // Taken after both rewrites, so the short form matches the stored description; capped
            // at 500 characters of text with HTML removed.
            String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description,500);
            woBean.setValue("short_description", short_description);
        }
    }
    /*
     * This method is for changing the values in the bean object like getting values, setting values, validations alone.
     * Plz dont put WO DO insertion or DO updation stuffs in this method.
     */
    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
    	logger.log(Level.INFO, "Inside invokePreDBHandlingsInBean method");  //No I18N
    	WorkOrder woNewBean = (WorkOrder) event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
        
    	setDescriptionValue(woNewBean);//No-I18n
    	if(EventType.UPDATE.equals(event.getType())) {
    		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
			// First pass, needed to learn whether the template changed before template fields are
			// reset.
			woTransObj.populateChangesFromBean(woOldBean, woNewBean);
        	if(woTransObj.getIsTemplateChanged()) {
        		WorkOrderUpdateAPIUtil.getInstance().resetTemplateFieldsForUpdate(woOldBean, woNewBean);
                getInstance().addMissedTemplateDynamicFieldsInBean(woNewBean);
        	}
        	
        	WorkOrderUpdateAPIUtil.getInstance().handleDateTimeFieldsUpdateOnBean(woOldBean, woNewBean, woTransObj);
        	WorkOrderUpdateAPIUtil.getInstance().handleNullValuesInBean(woNewBean, woOldBean);
        	// Second pass, so the transient object reflects the bean after the template, date and
        	// null handling above.
        	woTransObj.populateChangesFromBean(woOldBean, woNewBean);
        	
        	if(woNewBean.getAddToLinkedRequest()!=null && woNewBean.getAddToLinkedRequest()) {
        		woTransObj.setAddResolutionToLinkedRequests(Boolean.TRUE);
        	}
		}else if(EventType.ADD.equals(event.getType())){
			// On add, unset completed, resolved and responded times are stored as 0 rather than
			// null.
			if(woNewBean.getCompletedTime() == null){
				woNewBean.setCompletedTime(new Long(0));
			}
			if(woNewBean.getResolvedTime() == null){
				woNewBean.setResolvedTime(new Long(0));
			}
			if (woNewBean.getRespondedTime()==null) {
				woNewBean.setRespondedTime(new Long(0));
			}
			logger.log(Level.INFO, "ZIA category prediction process");
			AIUtil.handleZiaCategoryPrediction(woNewBean);
			getInstance().addMissedTemplateDynamicFieldsInBean(woNewBean);
		}
    }
    
    /**
     * Double-checked caching: the cache is read again under this instance's lock, so threads
     * sharing the instance build the list once. The entry is registered against Form_Customizer.
     */
    public ArrayList getCloseMandatoryFields() throws Exception {
    	logger.log(Level.FINE,"Inside getCloseMandatoryFields method");
    	ArrayList mandFields = null;
    	ArrayList tableNames = new ArrayList();
    	tableNames.add("Form_Customizer");
    	mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);//No I18N
    	if(mandFields == null) {
    		synchronized (this) {
    			mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);//No I18N
    			if(mandFields == null) {
    				mandFields = new ArrayList();
        			// Only fields of the CloseRequest form that are marked mandatory.
        			Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), "CloseRequest", 0); //No I18N
        			Criteria mandCrit=new Criteria(Column.getColumn("Form_Customizer","MANDATORY"),Boolean.valueOf(true),0);//No-I18N
        			closeReqCrit = closeReqCrit.and(mandCrit);
        			DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer",closeReqCrit);
        			ArrayList templateDefaultFields = getAllKeysForTemplateFields(null);
    				Iterator fcIter = crDO.getRows("Form_Customizer");//No I18N
        			while(fcIter.hasNext()) {
        				Row frow = (Row) fcIter.next();
        				String fName = (String) frow.get("FIELD_NAME");//No I18N
        				// Template field keys are kept as they are. requestType and service are
        				// renamed to request_type and service_category; every other name is kept
        				// unchanged.
        				if (templateDefaultFields.contains(fName)) {
        					mandFields.add(fName);
						}else if("requestType".equalsIgnoreCase(fName)){//No-I18n
        					mandFields.add("request_type");//No-I18n
						}else if ("service".equalsIgnoreCase(fName)) {//No-I18n
        					mandFields.add("service_category");//No-I18n
						}else if("timespent".equalsIgnoreCase(fName) || "tasks".equalsIgnoreCase(fName) || "checklists".equalsIgnoreCase(fName)){//No-I18n
        					mandFields.add(fName);
        				}else{
	        				mandFields.add(fName);
        				}
        			}
        			CacheUtil.addToCache("CLOSE_REQUEST_FIELDS", mandFields, tableNames);//No I18N
				}
			}
    	}
    	return mandFields;
    }
    
    /**
     * Marks the request read only when it is unread and its technician is the calling user and not
     * an AI agent. ISREAD is written straight to WorkOrderStates. The bean's flag is not changed.
     */
    public void markIsRead(WorkOrder woBean, Long userID, APIRequest apiRequest) throws Exception{
    	if(!woBean.getIsRead()) {
			Long technicianID = woBean.getTechnicianID();
			if(technicianID != null && !UserAPIUtil.getInstance().isAIAgentTech(technicianID) && technicianID.equals(userID) ) { // AIAgent should'nt change isRead to true
				UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
				Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), 0);
				woUpdQuery.setCriteria(wosCriteria);
				woUpdQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
				DataAccessUtil.getInstance().update(woUpdQuery);
				// A READ history entry is written only for GET requests.
				if(apiRequest.operation==EntityOperation.GET) {
					WorkOrderUtil.getInstance().addWOHistoryAndDiff(userID, woBean.getWorkOrderID(), "READ", "ISREAD", "false", "true", null);
				}
		   }
		}
    }
    
    /**
     * On update with the remove flag set, the schedule is removed and no history is written.
     * Otherwise history is added when an on-hold scheduler row exists and one of these holds:
     * there is no old object (add), the old object has no scheduler row, or status, time or
     * comments differ.
     */
    protected void handleOnHoldScheduler(Object woID,DataObject woDO,DataObject oldWODO,Long userId,WorkOrderTransientObject woTransObj,EventType eventType) throws Exception
	{
		logger.log(Level.INFO, "Inside handleOnHoldScheduler method"); //NO I18N
		
		if(eventType == EventType.UPDATE && woTransObj.getRemoveOnHoldScheduler())
		{
    		woUtil.removeOnHoldSchedule((Long)woID);
		}
		else if(woDO.containsTable("ONHOLDSCHEDULER"))
		{
			boolean addOnHoldSchedulerHistory = false;
			Row onHoldSchedulerRow = woDO.getFirstRow("ONHOLDSCHEDULER");
			Long statusId = (Long) onHoldSchedulerRow.get("CHANGESTATUSID");
			Long date = (Long) onHoldSchedulerRow.get("SCHEDULEDTIME");
			String onHoldComments = (String) onHoldSchedulerRow.get("ONHOLDCOMMENTS");
			if(oldWODO == null) { //No I18N
				// sceanrio 1 - Add
				addOnHoldSchedulerHistory = true;
			}
			else if(oldWODO.containsTable("ONHOLDSCHEDULER")) { //No I18N
				// sceanrio ------ > Update
				Row oldOnHoldSchedulerRow = oldWODO.getFirstRow("ONHOLDSCHEDULER");
				Long oldStatusId = (Long) oldOnHoldSchedulerRow.get("CHANGESTATUSID");
				Long oldDate = (Long) oldOnHoldSchedulerRow.get("SCHEDULEDTIME");
				String oldOnHoldComments = (String) oldOnHoldSchedulerRow.get("ONHOLDCOMMENTS");
				// Compared as strings, so null on both sides counts as unchanged.
				if(!(String.valueOf(oldStatusId).equals(String.valueOf(statusId)) && String.valueOf(oldDate).equals(String.valueOf(date)) && String.valueOf(oldOnHoldComments).equals(String.valueOf(onHoldComments)))) {
					// Values changed
					addOnHoldSchedulerHistory = true;
				}
			}
			else{
				// Scenario 2------> old values doesnt present in old wodo
				addOnHoldSchedulerHistory = true;
			}
			if(addOnHoldSchedulerHistory)
			{
				String description = null;
				JSONObject descriptionJson = new JSONObject();
				Locale locale = ResourcesUtil.getInstance().getLocale(userId);
				SDResourceBundle bnd=new SDResourceBundle(locale);
				// Full schedule details are written only when both status and time are set.
				// Otherwise a "no schedule" message is used, in the user's locale. A reason is
				// added in either case when comments exist.
				if(statusId != null && date != null)
				{   
					String statusName = SDUtil.getStatusInternalName(statusId,null);
					String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
					descriptionJson.put("SCHEDULEDTIME", date);//No I18N
					descriptionJson.put("USER", userName);//No I18N
					descriptionJson.put("STATUS", statusName);//No I18N
				}else{
					descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));//No I18N
				}
				if(onHoldComments != null){
					descriptionJson.put("REASON", onHoldComments);//No I18N
				}
				if(descriptionJson != null)
				{
					description = descriptionJson.toString();
				}
				Long operationTime = System.currentTimeMillis();
				if(eventType == EventType.ADD){
					// On add, CREATEDTIME must be set; a null would throw when unboxed.
					Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");
					operationTime = createdTime + 1L;	//Adding + 1ms in adding createdTime so that creation comes first and then onholdscheduler in descending order of operation time.
				}
				DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
				Row historyRow = createWOHistoryRow(woID,userId,"ONHOLDSCHEDULE", operationTime, description);
				// The diff row is tied to the history row through its HISTORYID. It has a null old
				// value and the JSON text as the new value.
				Row historyDiffRow = createWOHistoryDiffRow(historyRow.get("HISTORYID"),"DESCRIPTION",null,description); //NO I18N
			    historyDO.addRow(historyRow);
			    historyDO.addRow(historyDiffRow);
			    // Merged into the transient object instead of being written here.
			    woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
			}
		}
	}
    
    public String getRequestCloseLinkForNotification(Long woID,WorkOrder woBean,Long userID,Long helpdeskId) throws Exception //No I18N
	{
		String link = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl(); //No I18N
		try
		{
			if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE")))
			{
				link = link + "/workorder/CloseRequest.jsp?woID="+woID; //No I18N
				link = link + "&PORTALID="+helpdeskId; //No I18N
			}
			else
			{
				Long passedKey = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "CLOSEAUTHKEY", woID, "WORKORDERID"); //No I18N
				Long encryptionUrlId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "ENCRYPTEDURLID", woID, "WORKORDERID"); //No I18N
				String encodeKey = null;
				Long oboID = woBean.getOBOUserId();
				if(passedKey == null)
				{
					if(encryptionUrlId == null)
					{
						Map params = new HashMap();
						params.put("woID", woID); //No I18N
						// oboID is added only when the on-behalf-of user is the caller.
						if(oboID != null && userID != null && oboID.equals(userID)) {
							params.put("oboID", oboID); //No I18N
						}
						encodeKey = "dcID="+HdNotificationUtil.getInstance().addCloseRequestLink(woID, params); //No I18N
					}
					else
					{
						encodeKey = "dcID="+SecurityUtil.getInstance().getEncodeKey(encryptionUrlId); //No I18N
					}
				}
				else
				{
					encodeKey = "woID="+woID+"&KEY="+passedKey; //No I18N
					if(oboID != null && userID != null && oboID.equals(userID)) {
						encodeKey += "&oboID="+oboID; //No I18N
					}
				}
				link = link + "/workorder/CloseWorkOrder.jsp?"+encodeKey; //No I18N
				link = link + "&PORTALID="+helpdeskId; //No I18N
			}
		}
		catch(Exception e) //No I18N
		{
			logger.log(Level.SEVERE,"Exception while trying to construct close link for requests"); //No I18N
			e.printStackTrace();
		}
		
		logger.log(Level.FINE, "Constructed close link for notification is : {0}", new Object[]{link}); //No I18N
		return link;
	}
    
    /**
     * On add, non-catalog requests always run auto-assign. Catalog requests run it only when
     * assignment does not wait for approval and auto-assign is enabled for service requests;
     * otherwise a technician already set only has its LAT updated. On update, unless the skip flag
     * is set, an unowned request is auto-assigned, and a catalog one that waits for approval only
     * once APPR_STATUSID is approved. IS_CATALOG_TEMPLATE must be set on add.
     */
    protected void invokeTechAutoAssign(Long woID,DataObject woDO,WorkOrder woBean,WorkOrderTransientObject woTransObj,EventType eventType) throws Exception{
		logger.log(Level.INFO, "Inside invokeTechAutoAssign method"); //No I18N
    
    	boolean isTechAssignedByTAA = false;
    	Boolean isCatalogTemplate = (Boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
		Long templateId=(Long)woDO.getFirstValue("WorkOrder", "TEMPLATEID");
		boolean assignTechIfApproved=RequestMLAUtil.getInstance().isAutoAssignTechnician(woID, woBean);
		Long techIDBefTAA=(Long) woDO.getFirstValue("WorkOrderStates" ,"OWNERID");
    	if(EventType.ADD.equals(eventType)){
    		if(!isCatalogTemplate){
    			isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD"); //No I18N
    		}else if(!assignTechIfApproved){
				if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
    				isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD"); //No I18N
    			}else if(techIDBefTAA!=null && TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
    				TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
    			}
    		}
    	}else if(EventType.UPDATE.equals(eventType) && !woTransObj.getSkipTechAutoAssign()){
    		if(techIDBefTAA==null){
    			if(!isCatalogTemplate){
    				isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT"); //No I18N, Tech assigned by TAA
				}else if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
					Long finalStatus=(Long)woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
					logger.log(Level.FINE,"The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}",new Object[]{templateId,assignTechIfApproved,finalStatus});
					if(assignTechIfApproved){
						if(MultiLevelApprovalUtil.approved.equals(finalStatus)){
							isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT"); //No I18N, Tech assigned by TAA
						}
					}else{
						isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT"); //No I18N, Tech assigned by TAA
					}
				}
			}else if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
				// Compares the current owner with the one originally loaded, so LAT is updated
				// only when the owner came from auto-assign.
				Long oldOwnerID=(Long)woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
				if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID)){
					TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
				}
				logger.log(Level.INFO,"Updating LAT Table in Edit");
			}
		}
    	logger.log(Level.INFO, "Technician assigned by TAA: {0}", isTechAssignedByTAA);
    	woTransObj.setIsTechAssignedByTAA(isTechAssignedByTAA);
	}
    
    /** 
     * @description: this method is used to assign a technician onto the ticket. 
     * @param woBean
     * @param woDO
     * @param woTransObj
     * @param operation.
     * @throws Exception
     */
    protected void handleTechnicianAssignment(WorkOrder woBean, DataObject woDO, WorkOrderTransientObject woTransObj, EntityOperation operation) throws Exception{
        logger.log(Level.FINE,"Inside handleTechnicianAssignment method");
    	if (MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null) {
			return;
		}
    	WorkOrder woOldBean = woTransObj.getOldWOBean();
        // On add there is no old technician; on update the old bean must be present.
        Long oldTechID = (EntityOperation.ADD.equals(operation)) ? null : woOldBean.getTechnicianID();
        Long reqIDL = (Long) woDO.getFirstRow("WorkOrder").get("REQUESTERID");
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
        
        Long ownerID = (Long) wosRowNew.get("OWNERID");
        // With no owner, the category's owner is assigned if valid for the site and different from
        // the old technician. When the request has a queue, that owner must also belong to it.
        if(ownerID == null && wosRowNew.get("CATEGORYID")!= null){
            Long cat_ownerID =  DBUtilities.getInstance().getOwnerForCategory((Long) wosRowNew.get("CATEGORYID"));
        
        	if(TechSiteMappingUtil.getInstance().validateSiteTech((Long)woRow.get("SITEID"), cat_ownerID, AIUtil.isZiaAgentEnabled()) && 
        	        !cat_ownerID.equals(oldTechID)){
            	logger.log(Level.INFO, "Technician assigned to ticket based on category. Technician id: {0}",cat_ownerID);
            	
            	if(woDO.containsTable("WorkOrder_Queue"))
            	{
            		Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            		boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupID, cat_ownerID);
            		
            		if(isTechInGroup)
            		{
            			wosRowNew.set("OWNERID", cat_ownerID);
                		wosRowNew.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
                		ownerID = cat_ownerID;
					}
				}
            	else
            	{
            		wosRowNew.set("OWNERID", cat_ownerID);
            		wosRowNew.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
            		ownerID = cat_ownerID;
            	}
        	}
        }
        
        Long templateId=(Long)woDO.getRow("WorkOrder").get("TEMPLATEID");
        // A null approval status counts as approved.
        Boolean isReqApproved=woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")==null || ((Long)woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")).equals(MultiLevelApprovalUtil.approved);
        // When assignment waits for approval, the owner is recorded through markTechnician and
        // then cleared from both the row and the bean. This applies on add, on a template change,
        // or when the request is unapproved and had no technician before business rules.
        if (RequestMLAUtil.getInstance().isAutoAssignTechnician(woBean.getWorkOrderID(), woBean) && ownerID != null
                && (EntityOperation.ADD.equals(operation) || (woTransObj.getIsTemplateChanged() || (!isReqApproved && woTransObj.getTechBeforeApplyingBR() == null )))) {
            String mode = (EntityOperation.ADD.equals(operation)) ? "Add" : "Update";
            WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO, mode);
            wosRowNew.set("OWNERID", null);
            wosRowNew.set("ASSIGNEDTIME", Long.valueOf(0l));
            woBean.setTechnicianID(null);
			woBean.setAssignedTime(0L);
            ownerID = null;
        }        
        // A backup technician is applied only when the owner actually changed.
        if (ownerID != null && !ownerID.equals(oldTechID)) {
            woUtil.assignBackUpTech(woDO, ownerID);
        }
        // Pushes all changes made to the states row into the data object.
        woDO.updateRow(wosRowNew);
    }
	
	/**
	 * Does nothing unless the template was changed by a business rule or the request carried its
	 * own task list. A template change with no task list in the request takes every task of the
	 * template. Otherwise a non-empty list from the request is used, and an empty one leaves the
	 * new empty list.
	 */
	public void handleTaskOperations(Long woID, WorkOrder woNewBean, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		if(woTransObj.getIsTemplateChangedInBR() || (woTransObj.getTemplateTaskList() != null)) {
			logger.log(Level.FINE,"Inside handleTaskOperations method");
		Long templateID = woNewBean.getTemplateID();
		Boolean createTaskOnApproval = TemplateTaskReqUtils.getInstance().createTaskAfterApproval(templateID);
		ArrayList templateTaskList = new ArrayList();
			if(woTransObj.getIsTemplateChangedInBR() && !woTransObj.isRequestTemplateTaskListPresent()) {
				String[] templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
				templateTaskList.addAll(Arrays.asList(templTasks));
			}
			else if(woTransObj.getTemplateTaskList()!=null && woTransObj.getTemplateTaskList().size()!=0){
				templateTaskList = woTransObj.getTemplateTaskList();
			}

		if(templateTaskList!=null) {
			boolean isRequestApproved = ApprovalUtil.getInstance().isRequestApproved(woID);
			// If the template creates tasks only after approval and the request is not yet
			// approved, the chosen tasks are stored against the request instead of being created
			// now.
			if(createTaskOnApproval && !isRequestApproved){
				TemplateTaskReqUtils.getInstance().updateSelectedReqTempTask(new Long(woID), templateTaskList, templateID);
			}else{
					String tasksCreationResult  = null;
					// Failures while creating or triggering tasks are caught here. They are logged
					// and returned as a response warning, and the exception is not rethrown.
					try{
						tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), templateTaskList, templateID);

						Long loggedInUserId = event.request.userId;

						// In this case the tasks exist but some dependencies were skipped. The
						// system log entry is always written. The response warning is added only
						// when the caller is a known technician.
						if ("dependencyCreationFailed".equals(tasksCreationResult)) {

							ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "",
									"Cannot create some of the dependency between tasks for workorderid " + woID +", because the completed child is mapped for pending parent task.", 1, 2);

							if (loggedInUserId != null
									&& ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)) {
									logger.log(Level.SEVERE, "Cannot create some of the dependency between tasks, because the completed child is mapped for pending parent task.");
								addWarningMessageToResponse("sdp.request.create.fromtemplate.taskdependency.cannotcreate");
								}
				} else if("success".equals(tasksCreationResult)){
						Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(woNewBean.getTemplateID());
						boolean triggerTasksIfApproved = templateRow.getBoolean("TRIGGERTASKONAPPROVE");
						// Triggering needs both the template flag and a request that is already
						// approved. Only tasks with no dependency are sent, in one bulk call; for
						// work order 5 the path is requests/5/tasks/trigger.
						if(triggerTasksIfApproved && isRequestApproved){
							ArrayList<Long> taskIds = TaskUtil.getInstance().getAllNonDependentModuleTaskIds(woID.longValue(), "request");
							InternalAPICallDetail.BulkAPICallBuilder triggerTasks = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(
									"requests/"+Long.valueOf(woID.longValue())+"/tasks/trigger",
									EntityOperation.UPDATE,
									taskIds.toArray(new Long[taskIds.size()]),
									null);
							triggerTasks.setConvenienceOperation("trigger").setFromClient(true).buildAndInvoke();
						}
					}
				}catch(Exception taskException){
					ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "",
							"Exception occured while creating task for woID" + woID, 1, 2);
					logger.log(Level.SEVERE, "Exception occured while creating task for woID {0}", woID);
					addWarningMessageToResponse("sdp.task.request.exception");
					taskException.printStackTrace();
				}
			}
		}
	}
	}

	/**
	 * Template checklists are pulled for requesters, template changes, quick create and mobile
	 * clients, unless the request carried its own checklist list. In that case a non-empty list
	 * from the request is used.
	 */
	public void handleChecklistOperations(Long woID, WorkOrder woNewBean, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {

		if("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()) || woTransObj.getIsTemplateChangedInBR() || woTransObj.getIsFromQuickCreate() || (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isFromMobileClient()) || woTransObj.getTemplateChecklistList() != null) {
			ArrayList templateChecklistList = new ArrayList();
			// Same conditions as the outer check, minus the explicit checklist list, which is
			// handled by the else branch.
			if(("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()) || woTransObj.getIsTemplateChangedInBR() || woTransObj.getIsFromQuickCreate() || (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isFromMobileClient())) && !woTransObj.isRequestTemplateChecklistListPresent()) {
				JSONArray templClList = ChecklistUtil.getInstance().getTemplateChecklists(woNewBean.getTemplateID(), false);
				if(templClList != null && !templClList.isEmpty()){
					for(int i=0;i<templClList.length();i++){
						JSONObject tempCL = templClList.getJSONObject(i);
						templateChecklistList.add(Long.valueOf(tempCL.getLong("id")));
					}
				}			
			}
			else if(woTransObj.getTemplateChecklistList()!=null && !woTransObj.getTemplateChecklistList().isEmpty()) {
				templateChecklistList = woTransObj.getTemplateChecklistList();
			}
	
			if(templateChecklistList != null){ 
				// ADD always copies. UPDATE copies only when the template itself changed, with the
				// flag set to true. Any other event type copies nothing.
				if(EventType.ADD.equals(event.getType())) {	//ADD
					ChecklistUtil.copyChecklistGroupDetails(woID, woNewBean.getTemplateID(), null, false, templateChecklistList);
				}
				else if(EventType.UPDATE.equals(event.getType()) && (woTransObj.getIsTemplateChanged())) {	//UPDATE
					ChecklistUtil.copyChecklistGroupDetails(woID, woNewBean.getTemplateID(), null, true, templateChecklistList);
				}
			}
		}
	}
	
	/**
	 * A failure anywhere in writing history is logged and turned into a response warning. It never
	 * propagates to the caller.
	 */
	protected void handleHistory(WorkOrderTransientObject woTransObj, WorkOrder woNewBean){
		try {
			DataObject historyDO = woTransObj.getHistoryDO();//Transient
			if (historyDO != null) {
				if(woTransObj.getDueByTimeLogDo() != null) {
					DataObject dueByTimeLogDO = woTransObj.getDueByTimeLogDo();//Transient
					Iterator itr = dueByTimeLogDO.getRows("DueByTimeLog");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						row.set("WORKORDERID", woNewBean.getId());

						if (woNewBean.has("applied_operational_hours") && !woNewBean.isNull("applied_operational_hours")){
							Long ohId = woNewBean.getLong("applied_operational_hours");
							row.set("VERSIONID", getInstance().getCurrentVersionID(ohId));
						}

						// Each due-by row is given the saved work order's id. When operational
						// hours are applied and not null, it also gets their current version.
						dueByTimeLogDO.updateRow(row);
					}
					// The rows are added before they are linked to history, so the LOGID values
					// copied into the history row are read from rows already stored.
					DataAccessUtil.getInstance().add(dueByTimeLogDO);
					addDueByTimeLogToHistoryDO(dueByTimeLogDO,historyDO);
				}
				ResourcesUtil.getInstance().update(historyDO);

				// Description and resolution diffs are written only when an old bean exists, that
				// is, on update.
				if (woTransObj.getOldWOBean() != null) {
					HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, woTransObj.getOldWOBean().getDescription(), woNewBean.getDescription(), woTransObj.getOldWOBean().getWorkOrderID());
					HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, woTransObj.getOldWOBean().getResolution(), woNewBean.getResolution(), woTransObj.getOldWOBean().getWorkOrderID(), "RESOLUTION");
				}
			}
		} catch (Exception historyException) {
			logSevereMessage(this,  "Exception occured while adding history.");
			historyException.printStackTrace();
			addWarningMessageToResponse("sdp.common.error.historyaddition");
		}
	}

	/**
	 * The SLA and FR_SLA log ids are copied into the history row. If a type has no row, that
	 * column is left as it was. Errors are logged and swallowed.
	 */
	public void addDueByTimeLogToHistoryDO(DataObject dueByTimeLog,DataObject historyDO) {
		try {
			Row historyRow = historyDO.getRow("WorkOrderHistory");
			Row slaRow = dueByTimeLog.getRow("DueByTimeLog", new Criteria(Column.getColumn("DueByTimeLog", "TYPE"), "SLA", 0));
			if(historyRow != null) {
				if(slaRow != null) {
					Object slaId = slaRow.get("LOGID");
					historyRow.set("SLALOGID", slaId);
				}

				Row frSlaRow = dueByTimeLog.getRow("DueByTimeLog", new Criteria(Column.getColumn("DueByTimeLog", "TYPE"), "FR_SLA", 0));
				if(frSlaRow != null){
					Object frSlaId = frSlaRow.get("LOGID");
					historyRow.set("FR_SLALOGID",frSlaId);
				}
				historyDO.updateRow(historyRow);

				/* Adding limit reached message to history */
				APIRequest apiRequest=APIContext.getAPIRequest();
				// The null check comes before the cast, because unboxing a missing flag would
				// throw.
				if(apiRequest != null && apiRequest.getTransientValue("is_sla_limit_reached") != null && (Boolean)apiRequest.getTransientValue("is_sla_limit_reached"))
				{
					Row limitRow = createWOHistoryDiffRow(historyRow.get("HISTORYID"),"SLA_LIMIT_REACHED_INFO", "","");
					historyDO.addRow(limitRow);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error occurred in addDueByTimeLogToHistoryDO",e);
			e.printStackTrace();
		}
	}

	/**
	 * The view name must not be null. A name that matches no branch returns null criteria.
	 */
	public Criteria getCriteriaForPendingViews(String viewName, Long userId) throws Exception{
		Criteria theCrit = null;
		logger.log(Level.INFO, "view Name is : {0}", viewName );
		if (!viewName.equals("Share_All_Requests") && !viewName.equals("Share_Pending")) {

			if(viewName.equals("missed_chat_requests")) {
				theCrit = new Criteria(Column.getColumn("WorkOrderStates", "REQ_CHAT_TYPE"),new Long(1), 0);
				// Requester users see only requests they raised or that were raised on their
				// behalf.
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
					Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,0);
					Criteria crit_oboUser = new Criteria( Column.getColumn( "WorkOrder", "OBOID" ), userId,
							0 );
					crit_requester = crit_requester.or( crit_oboUser );
					theCrit = theCrit.and(crit_requester);
				}
			}else if(viewName.equals("closed_chat_requests")) {
				theCrit = new Criteria(Column.getColumn("WorkOrderStates", "REQ_CHAT_TYPE"),new Long(2), 0);
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
					Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,0);
					Criteria crit_oboUser = new Criteria( Column.getColumn( "WorkOrder", "OBOID" ), userId,
							0 );
					crit_requester = crit_requester.or( crit_oboUser );
					theCrit = theCrit.and(crit_requester);
				}
			}
			else if (viewName.equals("All_Pending_Requests_Tasks_User")) {
				Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
				Criteria crit_open  = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				Criteria  crit_All_pe_user = crit_open.and(crit_owner);
				Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");

				// Subquery of work orders that have a pending task owned by this user.
				SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
				sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
				String[] str1 = { "TASKID" };
				String[] str2 = { "TASKID" };
				Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
				sq2.addJoin(wotd);

				Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"),
						pendingStatus.toArray(), 8);
				Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId,
						0);
				
				Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
				sq2.setCriteria(pendingTaskOwnerCriteria);
				DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);
				Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
				// On postgres the owner-and-status criteria and the task subquery are simply ORed.
				// Other servers match the work order id against a union of both ID sets, wrapped
				// in a derived table. The MDH helpdesk criteria are applied only to the
				// owner-and-status half.
				if(ConnectionUtil.getActiveDBServer().equals("postgres")){
					crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
					theCrit = crit_All_pe_user;
				} else{
					UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
				SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
				ownerAndStatusSQL.setCriteria(crit_All_pe_user);
				ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);
					SelectQueryImpl workOrderTable = new SelectQueryImpl(Table.getTable("WorkOrder"));
					workOrderTable.setCriteria(taskCriteria);
					workOrderTable.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workOrderTable, false);
					DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);
					SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
					taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE", "*"));
					DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN", taskRestrictionSQL);
				theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column1, 8);
			}
			} else if (viewName.equals("My_Pending_Approval")) {
				HdSelectQueryUtil.getInstance().getUserEmailId(userId);
				SelectQuery pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
				pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
				pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates",
						new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},"wo","WorkOrderStates", 2));
				pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel",
						new String[]{"WORKORDERID"}, new String[]{"EntityID"},"wo","Request_ApprovalLevel", 2));
				pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalLevel",new String[]{"LevelID"},new String[]{"id"},2));
				pendingSql.addJoin(new Join("Request_ApprovalLevel","ApprovalDetails",new String[]{"LevelID"},new String[]{"approval_level_id"},2));
				Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
				selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
						new Object[] {MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification}, 8));
				selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),
						MultiLevelApprovalUtil.pending, 0));
				selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"),
						new Object[] {MultiLevelApprovalUtil.pending, MultiLevelApprovalUtil.pending_clarification}, 8));
				selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"),
						"false", 0));
				selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),
						userId, 0));				
				pendingSql.setCriteria(selCrit);
				// The matching work order ids are fetched now, so the returned criteria holds a
				// fixed list instead of a subquery.
				DataObject associatedWO=DataAccessUtil.getInstance().get(pendingSql);
				ArrayList woList=new ArrayList();
				Iterator iter=associatedWO.getRows("wo");
				while(iter.hasNext()) {
					Row row=(Row) iter.next();
					woList.add(row.get("WORKORDERID"));
				}
				theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woList.toArray(),8);
			} else if(viewName.equals("My_Pending_Clarification")) {
				// Unlike the chat views, this matches only the requester and not OBOID.
				Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId,0);
				theCrit =  crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
				theCrit =  theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),
						MultiLevelApprovalUtil.pending_clarification, 0));
			}
		} else {
			// Share views start from the share criteria. Share_Pending also limits them to pending
			// status.
			theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", false, true);
			if(viewName.equals("Share_Pending")) {
				theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
			}
		}
		return theCrit;
	}

    /**
     * Exact names are tested before the suffix families (_User, _Requester, _Department, _site,
     * _All, _Account, _QUEUE), and the first match wins. A new exact name ending in one of those
     * suffixes must go before that suffix test, or the suffix branch takes it. Most names compare
     * case-sensitively; the *_Requester names and Unassigned_Overdue_System ignore case. viewName
     * must not be null. The result is null when no name matches, including a known suffix with an
     * unknown prefix such as "Foo_User".
     */
    public Criteria getCriteriaForDefaultView(SelectQuery sq, String viewName, Long userId, boolean forMetrix) throws Exception {
        logger.log(Level.INFO, "view Name is : {0}", viewName);
        Criteria theCrit = null;
        ArrayList colList = new ArrayList();
        ArrayList ordList = new ArrayList();
        boolean isEditorView = false;
        // The transient object comes from the current API request. Only the Group_OLA_Overdue
        // branch uses it, and only when forMetrix is false.
        WorkOrderTransientObject woTransientObj = getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (viewName.equals("All_Completed")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
        } else if (viewName.equals("All_Pending")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
        } else if (viewName.equals("OLA_Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // OLA_DUETIME is bounded on both sides by today's start and end times. Only requests
            // whose timer is running count.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);
            theCrit = crit_due_today_system;
        } else if (viewName.equals("OLA_Overdue_System")) {
            // TIME_PERIOD is a month count read from global config, defaulting to "12".
            // Integer.parseInt throws NumberFormatException on a non-numeric value. With 12 and
            // today being 15 March, the cutoff compared against CREATEDTIME is 15 March of the
            // previous year, at the current time of day.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"), 0);
            Criteria crit_overdue_open = (crit_overdue.and(crit_open)).and(timeCriteria);
            theCrit = crit_overdue_open;
        } else if ("Group_OLA_Overdue".equals(viewName)) {
            // Same month window as OLA_Overdue_System, read from the same config key.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            if (forMetrix) {
                // The criteria below reads WO_Group_OLA_Info, so that table has to be joined. For
                // metrics the join is added to sq here; otherwise the table is recorded on the
                // request's transient object, and the join is added from there.
                Join groupOLAJoin = new Join("WorkOrder", "WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                sq.addJoin(groupOLAJoin);
            } else {
                woTransientObj.addJoinTables("WO_Group_OLA_Info");
            }
            Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WO_Group_OLA_Info", "QUEUEID");
            queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), Boolean.TRUE, 0));
            Criteria pendingCriteria = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            theCrit = pendingCriteria.and(queueCriteria).and(timeCriteria);
        } else if (viewName.equals("Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // Same shape as the OLA view above, but applied to DUEBYTIME.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);
            theCrit = crit_due_today_system;
        } else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            theCrit = crit_overdue_open;
        } else if (viewName.equals("Open_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = open_c;
        } else if (viewName.equals("Onhold_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
            Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = onhold_c;
        } else if (viewName.equals("Closed_System")) {
            Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
            Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
            theCrit = cl_c;
        } else if (viewName.equals("Unassigned_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
        } else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
        } else if (viewName.equals("Assigned_System")) {
            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            theCrit = crit_assigned;
        } else if (viewName.equals("Assigned_Overdue_System")) {
            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Resolved");
            Criteria crit_resolved = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 1);
            Criteria crit_assigned_overdue_system = (crit_assigned.and(crit_overdue)).and(crit_resolved);
            theCrit = crit_assigned_overdue_system;
        } else if (viewName.equals("MyOpen_Or_Unassigned")) {
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria crit_open = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            crit_owner = crit_owner.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_allPending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            // There are two alternatives: requests owned by this user in Open status, or unowned
            // requests in any pending status. Unowned pending requests outside Open status are
            // therefore included.
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;
        } else if (viewName.endsWith("_User"))
        {
            // Built once for every *_User name. A name ending in _User that matches none of the
            // branches below leaves theCrit null.
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            if (viewName.equals("All_Completed_User")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_user = crit_closed.and(crit_owner);
                theCrit = crit_All_com_user;
            } else if (viewName.equals("Due_Today_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
                Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
                Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
                Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
                theCrit = crit_due_today_user;
            } else if (viewName.equals("All_Pending_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);
                theCrit = crit_All_pe_user;
            } else if (viewName.equals("All_Pending_Requests_Tasks_User"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);

                // The subquery collects ids of requests that have a pending task owned by this
                // user. This holds whoever owns the request itself.
                Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");

                SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
                sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));

                String[] str1 = {"TASKID"};
                String[] str2 = {"TASKID"};
                Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
                sq2.addJoin(wotd);

                Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), pendingStatus.toArray(), 8);
                Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0);
                Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
                sq2.setCriteria(pendingTaskOwnerCriteria);

                DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);
                Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);

                // On PostgreSQL the task subquery is ORed straight into the owner and status
                // criteria. Other servers get the same set of request ids through a UNION wrapped
                // as a derived table. The two paths must stay equivalent when either one is
                // changed.
                if (ConnectionUtil.getActiveDBServer().equals("postgres")) {
                    crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                    theCrit = crit_All_pe_user;
                } else {
                    // Other databases: union of owned pending requests and requests with owned pending tasks, wrapped as a derived table
                    UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                    SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                    ownerAndStatusSQL.setCriteria(crit_All_pe_user);
                    ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                    // The helpdesk criteria update is applied to the owner and status member of
                    // the union only; workorderTasksSQL below is built without it.
                    MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);

                    SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                    workorderTasksSQL.setCriteria(taskCriteria);
                    workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);

                    DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);
                    SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                    // Both union members select only WORKORDERID, so the wildcard yields exactly
                    // that one column. Adding a select column to either member would change what
                    // the outer comparison sees.
                    taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE", "*"));
                    DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN", taskRestrictionSQL);
                    theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column1, 8);

                }
            } else if (viewName.equals("Overdue_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
                theCrit = crit_overdue_open_user;
            } else if (viewName.equals("Onhold_User")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_user = onhold_c.and(crit_owner);
                theCrit = crit_onhold_user;
            } else if (viewName.equals("Closed_User")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                
                Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_cl_user = cl_c.and(crit_owner);
                theCrit = crit_cl_user;
            } else if (viewName.equals("Open_User")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_user = open_c.and(crit_owner);
                theCrit = crit_open_user;
            } else if (viewName.equals("All_User")) {
                theCrit = crit_owner;
            }
        } else if (viewName.endsWith("_Requester")) {
            // A requester sees requests raised by them or raised on their behalf (OBOID).
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
            crit_requester = (crit_requester.or(crit_oboUser));
            if (viewName.equalsIgnoreCase("Open_Requester")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_req = open_c.and(crit_requester);
                theCrit = crit_open_req;
            } else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_req = onhold_c.and(crit_requester);
                theCrit = crit_onhold_req;
            } else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                theCrit = crit_All_pe_requester;
            } else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                theCrit = crit_All_com_requester;
            } else if (viewName.equalsIgnoreCase("Closed_Requester")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria close_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_closed_req = close_c.and(crit_requester);
                theCrit = crit_closed_req;
            } else if (viewName.equalsIgnoreCase("All_Requester")) {
                theCrit = crit_requester;
            } else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(crit_requester);
            }
        } else if(viewName.equals("Waiting_Update")) {
            // Waiting_Update and Updated_By_Me differ only in the EDITING_STATUS value. Both are
            // limited to requests whose editor is this user.
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(1), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit =  waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if(viewName.equals("Updated_By_Me")) {
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(2), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit =  waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if (viewName.endsWith("_Department")) {
            // The department comes from the user's own requester record, so every *_Department
            // view is scoped to that one department.
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            Criteria deptCr = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), deptID, 0);
            Criteria statusCr = null;
            if (viewName.equals("Open_Department")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_dept_cr = statusCr.and(deptCr);
                theCrit = status_dept_cr;
            } else if (viewName.equals("Onhold_Department")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Closed_Department")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Pending_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Completed_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("All_Department")) {
                theCrit = deptCr;
            } else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(deptCr);
            }
        } else if (viewName.endsWith("_site") || viewName.equals("All_Site")) {
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            // The site is resolved through the user's department, not from the user directly.
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteID, 0);
            Criteria statusCr = null;
            if (viewName.equals("Open_site")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_site_cr = statusCr.and(siteCr);
                theCrit = status_site_cr;
            } else if (viewName.equals("Onhold_site")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Closed_site")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Pending_site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Completed_site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Site")) {
                theCrit = siteCr;
            } else if (viewName.equals("Overdue_site") || viewName.equals("OverdueOpen_site")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(siteCr);
            }
        } else if (viewName.endsWith("_All")) {
            // These views have no user, department or site restriction; they cover every request
            // in the given status.
            if (viewName.equals("Open_All")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr;
            } else if (viewName.equals("Onhold_All")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
            } else if (viewName.equals("Closed_All")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
            } else if (viewName.equals("Pending_All")) {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            } else if (viewName.equals("Completed_All")) {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
            } else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                theCrit = crit_overdue.and(crit_open);
            }
        } else if (ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account")) {
            Long accountID = MSPFactory.getAccountUtil().getRequesterAccount(userId);
            // The account's site ids are the keys of the returned map. An account with no sites
            // yields an empty array.
            Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
            Long[] siteIDs = new Long[oSiteIds.length];
            // System.arraycopy from Object[] into Long[] checks each element at run time and
            // throws ArrayStoreException if a key is not a Long.
            System.arraycopy(oSiteIds, 0, siteIDs, 0, oSiteIds.length);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteIDs, 8);
            Criteria statusCr = null;
            if (viewName.equals("Open_Account")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Onhold_Account")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Closed_Account")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Pending_Account")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Completed_Account")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Account")) {
                theCrit = siteCr;
            }
        } else if (viewName.endsWith("_QUEUE")) {
            Criteria crit_q = null;

            if (!viewName.equals("ALL_QUEUE")) {
                // The queue name is everything before the last "_QUEUE". For example,
                // "Network_QUEUE" gives "Network" and "A_QUEUE_QUEUE" gives "A_QUEUE".
                String queueName = viewName.substring(0, viewName.lastIndexOf("_QUEUE"));
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteriaFromName(queueName, "WorkOrder_Queue");
            } else {
                // ALL_QUEUE builds its criteria from userId rather than from a queue name.
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
            }
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // Every queue view is limited to pending requests.
            crit_q = crit_open.and(crit_q);
            theCrit = crit_q;
        } else if (viewName.equals("Pending_Approval")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // This view is not limited to the user: it covers any pending request with this
            // approval status.
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), new Long(1), 0));
        }  else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
            // Only requests raised by this user are included. Unlike the *_Requester views,
            // requests raised on their behalf are left out.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), com.adventnet.servicedesk.helpdesk.util.ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), 0));
        } else if (viewName.equals("My_Pending_Approval")) {

          String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);

          SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
          pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));

          pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, "wo", "WorkOrderStates", 2));
          pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[] {"WORKORDERID"}, new String[] {"EntityID"}, "wo", "Request_ApprovalLevel", 2));
          pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"} ,2));
          pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"} ,2));

          Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
          selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.pending, 0));
          selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.pending, 0));
          // A request qualifies only when the request, the approval detail and its approval level
          // are all pending at the same time.
          selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.pending, 0));

          Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);

          // The approver is matched either by user id or by the email stored on the approval
          // detail, so approvals addressed to this user's email are included too.
          userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, 0,false));

          selCrit = selCrit.and(userIdCrit);
          pendingSql.setCriteria(selCrit);

          // This query runs now, while the criteria is being built, and the ids it finds are fixed
          // into the returned criteria. Approvals that change afterwards are not reflected until
          // the criteria is rebuilt. If nothing matches, the id array is empty.
          DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);

          ArrayList woList = new ArrayList();

          // Rows are read under "wo", the alias given to WorkOrder in this query.
          Iterator iter = associatedWO.getRows("wo");
          while(iter.hasNext()){
              Row row = (Row)iter.next();
              woList.add(row.get("WORKORDERID"));
          }

          theCrit = new Criteria(Column.getColumn("WorkOrder" , "WORKORDERID"), woList.toArray(), 8);
        } else if (viewName.equals("Service_Requests")) {
            // Service and incident views are split only on IS_CATALOG_TEMPLATE.
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);
        }
        else if(viewName.equals("Incident_Requests")){
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0);
        }
        else if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) {
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", Boolean.FALSE, Boolean.TRUE);
            // Share_Pending is Share_All_Requests narrowed to pending status.
            if (viewName.equals("Share_Pending")) {
                theCrit = (theCrit).and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            }
        } 
        else if ( viewName.equals( "missed_chat_requests" ) )
        {
          theCrit = new Criteria( Column.getColumn( "WorkOrderStates", "REQ_CHAT_TYPE" ), new Long( 1 ), 0 );

          // Other user types see every chat request of this type, while a Requester sees only
          // those raised by them or on their behalf. The closed chat branch below repeats this
          // with a different REQ_CHAT_TYPE value.
          String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
          if("Requester".equals(userType))
          {
               Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
               Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
               crit_requester = crit_requester.or(crit_oboUser);
               theCrit = theCrit.and( crit_requester );
          }
        }
        else if ( viewName.equals( "closed_chat_requests" ) )
        {
          theCrit = new Criteria( Column.getColumn( "WorkOrderStates", "REQ_CHAT_TYPE" ), new Long( 2 ), 0 );
          String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
          if("Requester".equals(userType))
          {
              Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
              Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
              crit_requester = crit_requester.or(crit_oboUser);
              theCrit = theCrit.and( crit_requester );
          }
        }
      else if (viewName.equals("TRASH")) {

                Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, 0);

                // For MSP or SCP, the non-parent check moves into a subquery joined to SDUser.
                // When unapproved requesters are enabled, this lets requests whose requester
                // status is UNAPPROVED be left out.
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    SelectQuery trashSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));

                    trashSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
                    Criteria derivedColumnActiveCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, 0);
                    if (ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
                        derivedColumnActiveCriteria = derivedColumnActiveCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
                    }

                    trashSubQuery.setCriteria(derivedColumnActiveCriteria);
                    trashSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    DerivedColumn column = new DerivedColumn("WORKORDERID", trashSubQuery);
                    activeCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
                }
                // theCrit is still null here because no other branch has run, so this yields
                // activeCriteria.
                theCrit = theCrit == null ? activeCriteria : theCrit.and(activeCriteria);
            }
            else if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()  && viewName.equals("UNAPPROVED")) {
                SelectQuery unapprovedSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));

                unapprovedSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));

                Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, 0);
                // Counterpart of the TRASH subquery: non-parent requests whose requester status is
                // UNAPPROVED.
                activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));

                unapprovedSubQuery.setCriteria(activeCriteria);
                unapprovedSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                DerivedColumn column = new DerivedColumn("WORKORDERID", unapprovedSubQuery);
                Criteria unapprovedRequestsCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);

                theCrit = theCrit == null ? unapprovedRequestsCrit : theCrit.and(unapprovedRequestsCrit);
            }

        // Null means the view name was not recognised, and callers must handle that case.
        return theCrit;
    }

    /**
     * Only the first column of each side is compared, so multi-column joins match on their first
     * pair alone. Returns null when nothing matches.
     */
    public Join getJoinFromQuery(SelectQuery sq, String baseTable, String baseColumnName, String referencedTable, String referencedColumnName) throws Exception {

        Join join = null;
        List joins = sq.getJoins();
        Iterator<Join> iterator = joins.iterator();

        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            if (sq_join.getBaseTableName().equals(baseTable) && sq_join.getBaseTableColumn(0).equals(baseColumnName) && sq_join.getReferencedTableName().equals(referencedTable) && sq_join.getReferencedTableColumn(0).equals(referencedColumnName)) {

                return sq_join;
            }

        }
        return join;
    }

    /**
     * Returns the first field mapped to the table and column, in the map's key order, or null.
     * tableName and columnName must be non-null.
     */
    public Field getFieldFromRelationalMapping( Map<String, Field> fieldMap, String tableName, String columnName) throws Exception {

        Iterator<String> fieldsIterator = fieldMap.keySet().iterator();
        while (fieldsIterator.hasNext()) {
            String fieldName = fieldsIterator.next();
            Field fieldObj = fieldMap.get(fieldName);

            if (tableName.equals( fieldObj.getTableName()) && columnName.equals(fieldObj.getColumnName())) {
                return fieldObj;
            }
        }
        return null;
    }

    /**
     * Matches the referenced alias, or the base alias when checkBaseTable is true; checkBaseTable
     * must be non-null.
     */
    public Join getCustomViewJoin(SelectQuery sql, String tableAlias, Boolean checkBaseTable) throws Exception {
        List joins = sql.getJoins();
        Iterator<Join> iterator = joins.iterator();

        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            String joinTableAlias = sq_join.getReferencedTableAlias();
            if(checkBaseTable){
                joinTableAlias = sq_join.getBaseTableAlias();
            }
            if (joinTableAlias.equals(tableAlias)) {
                return sq_join;
            }

        }
        return null;
    }

    /**
     * A new map is built on each call, so callers may modify it.
     */
    public static HashMap<String, String> getWorkOrderStatesMap() {

        HashMap<String, String> wosMap = new HashMap<String, String>();
        wosMap.put("appStDef", "APPR_STATUSID");
        wosMap.put("cd", "CATEGORYID");
        wosMap.put("scd", "SUBCATEGORYID");
        wosMap.put("icd", "ITEMID");
        wosMap.put("impdef", "IMPACTID");
        wosMap.put("mdd", "MODEID");
        wosMap.put("lvd", "LEVELID");
        wosMap.put("std", "STATUSID");
        wosMap.put("pd", "PRIORITYID");
        wosMap.put("urgdef", "URGENCYID");
        wosMap.put("rtdef", "REQUESTTYPEID");
        wosMap.put("ti", "OWNERID");
        wosMap.put("rcode", "CLOSURECODEID");

        return wosMap;
    }

    public static HashMap<String, String> getWorkOrderMap() {

        HashMap<String, String> woMap = new HashMap<String, String>();
        woMap.put("dpt", "DEPTID");
        woMap.put("serdef", "SERVICEID");
        woMap.put("oboau", "OBOID");
        woMap.put("aau", "REQUESTERID");
        woMap.put("ci", "CIID");
        woMap.put("sdo", "SITEID");
        woMap.put("cri", "CREATEDBYID");

        return woMap;
    }

    /**
     * Copies the resolution text and attachments to each linked request the user may access, but
     * only while that request is pending. Requests with a non-pending or null status are returned
     * as not processed. Requests filtered out by the permission check are never reported.
     */
    public ArrayList copyResolutionToLinkedRequests(Long requestId, String content, Long userId, JSONArray solutionIds, JSONArray parentAttaArr) {

        ArrayList notProcessedIds = new ArrayList<>();
        try {
            ArrayList linkedReqIds = WorkOrderUtil.getInstance().getLinkedRequests(requestId);
            linkedReqIds = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedReqIds);
            for (int i = 0; i < linkedReqIds.size(); i++) {
                Long linkedRequestId = (Long) linkedReqIds.get(i);
                Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", linkedRequestId, "WORKORDERID");
                // Only pending linked requests receive the copied resolution
                if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(linkedRequestId);
                    woBean.setResolutionContent(content);
                    JSONArray newListFromParent = getAllAttaArr(parentAttaArr, requestId,linkedRequestId);
                    woBean.setResolutionAttachments(newListFromParent);
                    APIRequest newRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getId(), "/requests/" + woBean.getId(), woBean, userId, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
                    // One message with a SUCCESS final status is enough for the solutions to be
                    // copied.
                    boolean isSuccess = false;
                    if (newRequest.er.getMessages() != null) {
                        List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                        for (EntityMessages msg : responseMsgs) {
                            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                                isSuccess = true;
                            }
                        }
                        if (isSuccess) {
                            // One snapshot of the existing associations is shared by the associate
                            // and dissociate steps. Rows added just before are not in it, so
                            // dissociation only considers associations that existed before this
                            // copy.
                            DataObject associatedSolutionsDO = getAssociatedSolutionsDO(linkedRequestId);
                            associateSolutionsToRequest(linkedRequestId, solutionIds, userId, associatedSolutionsDO, Boolean.TRUE);
                            // Associations not in solutionIds are removed, so the linked request
                            // keeps the parent's list, minus any solution that failed the approval
                            // check.
                            dissociateLinkedRequestSolutions(linkedRequestId, solutionIds, associatedSolutionsDO);

                        }
                    }
                } else {
                    notProcessedIds.add(linkedRequestId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while copying resolution to linked requests: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Resolution not copied for the linked requests: {0}", notProcessedIds);
        return notProcessedIds;
    }

    public void dissociateAllSolutions(Long woID) throws Exception {
        SolutionAssociationForm assocForm = new SolutionAssociationForm();
        assocForm.setRequestID(woID);

        assocForm.setAssociationType("applied");
        SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(null, assocForm);
    }

    /**
     * Does nothing for a null or empty list. For linked requests, each solution must pass the
     * approval check; failures are skipped with a warning. Any other exception stops the remaining
     * ids and is only logged.
     */
    public void associateSolutionsToRequest(Long woId, JSONArray solutionIds, Long userId, DataObject solutionToRequestDO, Boolean isLinkedRequest) {
        if (solutionIds == null || solutionIds.length() == 0) {
            return;
        }
        try {
            logger.log(Level.INFO, "Associating solution Ids to workorder and adding respective history");
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.optJSONObject(i);
                // optLong gives 0 when "id" is absent.
                Long solnId = solutionJson.optLong("id");
                if (isLinkedRequest) {
                    try {
                        WorkOrderValidationUtil.getInstance().checkIfApprovedSolution(solnId);
                    } catch (SDPAPIException sdpApiEx) {
                        logger.log(Level.WARNING, "Solution id {0} is not authorised/approved.Hence not associating to linked request ", solnId);
                        continue;
                    }

                }
                addSolutionAndHistory(woId, solnId, userId, solutionToRequestDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating solution Ids to workorder: {0}", ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Writes the association row and its history row in one DataObject through one add call. The
     * duplicate check uses the DataObject passed in, which does not gain the new row, so an id
     * repeated within one call is not caught here.
     */
    private void addSolutionAndHistory(Long woID, Long solutionID, Long userId, DataObject solutionToRequestDO) throws Exception {
        EntityInternalEvent internalOperation = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
        if(!hdSdUtil.isUserContainsRoleInAPIContext("ModifyResolution") && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)){
            return;
        }
        if(solutionToRequestDO == null){
            solutionToRequestDO = getAssociatedSolutionsDO(woID);
        }
        // Skip when the solution is already associated with the request
        if(solutionToRequestDO.containsTable("SolutionToRequest")) {
            Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"),solutionID, 0);
            Row solutionToRequestRow = solutionToRequestDO.getRow("SolutionToRequest", solutionCriteria);
            if(solutionToRequestRow!=null){
                return;
            }
        }
        DataObject solnToReqDO = ResourcesUtil.getInstance().constructDataObject();
        Row solutionToRequestRow = new Row("SolutionToRequest");
        solutionToRequestRow.set("REQUESTID", woID);
        solutionToRequestRow.set("SOLUTIONID", solutionID);
        solutionToRequestRow.set("ASSOCIATIONTYPE", "applied");
        solutionToRequestRow.set("ASSOCIATEDBY", userId);
        solutionToRequestRow.set("ASSOCIATEDTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(solutionToRequestRow);

        JSONObject historyJson = new JSONObject();
        historyJson.put("solutionID", solutionID);
        historyJson.put("message", "SOLUTIONAPPLIED");
        Row woHistoryRow = new Row("WorkOrderHistory");
        woHistoryRow.set("WORKORDERID", woID);
        woHistoryRow.set("OPERATIONOWNERID", userId);
        woHistoryRow.set("OPERATION", "SOLUTIONASSOCIATION");
        woHistoryRow.set("DESCRIPTION", historyJson.toString());
        woHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(woHistoryRow);
        ResourcesUtil.getInstance().add(solnToReqDO);
    }

    /**
     * Removes each applied association of the request whose solution id is not in solutionIds.
     * Every element needs an "id", otherwise getLong throws.
     */
    public void dissociateLinkedRequestSolutions(Long woId, JSONArray solutionIds, DataObject associatedSolutionsDO) throws Exception {
        logger.log(Level.FINE, "Inside dissociateLinkedRequestSolutions method");
        if(associatedSolutionsDO == null) {
            associatedSolutionsDO = getAssociatedSolutionsDO(woId);
        }
        Long[] solnIds = new Long[solutionIds.length()];
        for (int i = 0; i < solutionIds.length(); i++) {
            JSONObject solutionJson = solutionIds.getJSONObject(i);
            solnIds[i] = solutionJson.getLong("id");
        }
        // Solutions associated with the request but not in the given list
        Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solnIds, 9);
        Iterator<Row> solutionToRequestRows = associatedSolutionsDO.getRows("SolutionToRequest", solutionCriteria);
        while (solutionToRequestRows.hasNext()) {
            Row associatedSolutionRow = solutionToRequestRows.next();
            SolutionAssociationForm assocForm = new SolutionAssociationForm();
            assocForm.setRequestID(woId);

            assocForm.setAssociationType("applied");
            assocForm.setMappingID((Long) associatedSolutionRow.get(("MAPPINGID")));
            SolutionAssociationUtil.getInstance().dissociateSolutionFromRequest(null, assocForm);
        }

    }

    public DataObject getAssociatedSolutionsDO(Long woId) throws Exception {
        Criteria solutionToRequestCriteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), woId, 0);
        return DataAccessUtil.getInstance().get("SolutionToRequest", solutionToRequestCriteria);
    }



    public boolean isRequestClosed(Long woID) throws Exception {
        Long statusID = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        // Calling equals on the looked-up Closed id makes a null status return false.
        if (hdSdUtil.getStatusID("Closed").equals(statusID)) {
            return true;
        }
        return false;
    }

    /**
     * Any non-pending status counts as completed, not only Closed.
     */
    public boolean isCompletedRequest(Long woID) throws Exception {
        Long statusId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        return !hdSdUtil.getIsPending(statusId);
    }

    /**
     * Change fields record the direction in the operation and keep the field name. Others are
     * recorded as UPDATE, with "Dissociated_" prefixed on removal, e.g. field X with isAssociation
     * false gives diff field "Dissociated_X". isAssociation and assoID must be non-null.
     */
    public void appendWorkorderAssociationHistory(String assoEntity, Long requestid, Long assoID, Boolean isAssociation) throws Exception {

        Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        String operation = "UPDATE";

        if ("CHANGEID".equals(assoEntity) || "CAUSED_BY_CHANGE_ID".equals(assoEntity)) {
            operation = isAssociation ? "CHANGE_ASSOCIATED" : "CHANGE_DISSOCIATED";
        } else if (!isAssociation) {
            assoEntity = "Dissociated_" + assoEntity;
        }

        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, operation);
        woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), assoEntity, assoID.toString());


    }

    public static ArrayList<String> getUserFieldsForRequest() {
        ArrayList<String> userFields = new ArrayList<String>();
        userFields.add("submitted_by");
        userFields.add("requester");
        userFields.add("created_by");
        userFields.add("technician");
        userFields.add("editor");
        userFields.add("on_behalf_of");
        userFields.add("deleted_by");

        return userFields;
    }

    /**
     * submitted_by is cleaned inside the resolution object, not at top level, and assumes that
     * object exists whenever getSubmittedBy is non-null. Other fields are skipped when absent,
     * JSON null or the string "Not-Auth".
     */
    public void removeVIPInfo(WorkOrder woBean) throws Exception {

        ArrayList<String> userFields = getUserFieldsForRequest();
        for (int i = 0; i < userFields.size(); i++) {
            String fieldName = userFields.get(i);
            if (fieldName.equals("submitted_by")) {
                if (woBean.getSubmittedBy() != null) {
                    JSONObject resolutionJson = woBean.getJSONObject("resolution");
                    resolutionJson.getJSONObject("submitted_by").remove("is_vipuser");
                }
            } else if (woBean.has(fieldName) && !woBean.get(fieldName).equals(JSONObject.NULL) && !woBean.get(fieldName).equals("Not-Auth")) {
                woBean.getJSONObject(fieldName).remove("is_vipuser");
            }
        }

    }




    /**
     * Strips the known prefix and parses the rest, e.g. "udf_sline_301" gives 301. Returns null
     * for null or an unknown prefix; a non-numeric remainder throws NumberFormatException.
     */
    public Long getColumnAliasIdFromFieldName(String fieldName){
		if(fieldName != null) {
            if (fieldName.startsWith("udf_sline_")) {
                String id = fieldName.substring(("udf_sline_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_mline_")) {
                String id = fieldName.substring(("udf_mline_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_pick_")) {
                String id = fieldName.substring(("udf_pick_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_multiselect_")) {
                String id = fieldName.substring(("udf_multiselect_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_long_")) {
                String id = fieldName.substring(("udf_long_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_date_")) {
                String id = fieldName.substring(("udf_date_").length(), fieldName.length());
                return Long.valueOf(id);
            } else if (fieldName.startsWith("udf_decimal_")) {
                String id = fieldName.substring(("udf_decimal_").length(), fieldName.length());
                return Long.valueOf(id);
            }
        }
			
		return null;		
		
	}

    /**
     * Produces the {"id": n} shape the solution methods read, e.g. [5, 7] gives
     * [{"id":5},{"id":7}]. Null or empty gives an empty array.
     */
    public JSONArray getJSONArrayFromList(ArrayList<Long> list) throws Exception{
        JSONArray array = new JSONArray();
        if(list == null || list.size() == 0){
            return array;
        }
        for(int i=0; i<list.size(); i++){
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", list.get(i));
            array.put(jsonObj);
        }

        return array;
    }

	/**
	 * Returns FALSE when any dependency is pending and has ISPARENT true; the loop does not stop
	 * early, so every blocker is seen. Only blockers the user may access are appended to
	 * permissibleRequestsToBeClosed, which must be non-null in that case. A null or empty list
	 * returns TRUE.
	 */
	public Boolean checkDependencyRequestStatus(ArrayList<Long> dependsOnRequests,JSONArray permissibleRequestsToBeClosed) throws Exception {
		Boolean isDependencyRequestsClosed=Boolean.TRUE;
		if(dependsOnRequests==null || dependsOnRequests.size()==0) {
			return isDependencyRequestsClosed;
		}
		for(int i=0;i<dependsOnRequests.size();i++) {
			Long reqId = dependsOnRequests.get(i);
			DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, null,null,null,false);
            Boolean hasPermission = woDO != null;
            Long statusId=null;
            Boolean isParent=null;

            if(hasPermission) {
                statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                isParent = (Boolean) woDO.getFirstValue("WorkOrder", "ISPARENT");
            }
            else {
                // Without access, read only the status and parent flag of the dependency
                HashMap<String,List<String>> depReqTablesList = new HashMap<>();
                depReqTablesList.put("WorkOrder", Arrays.asList("ISPARENT"));
                depReqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));

                DataObject depReqDO = WorkOrderUtil.getInstance().getWorkOrderDO(reqId,depReqTablesList);
                // Without a WorkOrderStates row the status stays null and this dependency does not
                // block.
                if(depReqDO != null && depReqDO.containsTable("WorkOrderStates")){
                    statusId = (Long)depReqDO.getFirstValue("WorkOrderStates", "STATUSID");
                    isParent = (Boolean) depReqDO.getFirstValue("WorkOrder", "ISPARENT");
                }
            }
            if(statusId!=null && HdServiceDeskUtil.getInstance().getIsPending(statusId) && Boolean.TRUE.equals(isParent)) {
				isDependencyRequestsClosed=Boolean.FALSE;
				if(hasPermission)
				{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("id", reqId);
					permissibleRequestsToBeClosed.put(jsonObj);
				}
			}
		}
		logger.log(Level.INFO, "IsDependencyRequestsClosed: {0}", isDependencyRequestsClosed);
		return isDependencyRequestsClosed;
	}

	/**
	 * Appends to solutionIds every solution associated in the DataObject that the list does not
	 * already hold. The caller's array is changed in place; a null argument is replaced by a local
	 * array the caller never sees.
	 */
	public void addParentRequestSolutionsToList(DataObject associatedSolutionDO,JSONArray solutionIds) throws Exception {
        if (!associatedSolutionDO.containsTable("SolutionToRequest")) {
            return;
        }
        if (solutionIds == null) {
            solutionIds = new JSONArray();
        }
		Set solutionSet = new HashSet();
		if (solutionIds != null && solutionIds.length() > 0) {
			for (int i = 0; i < solutionIds.length(); i++) {
				JSONObject solutionJson = solutionIds.getJSONObject(i);
               solutionSet.add(solutionJson.getLong("id"));
			}
		}
        Iterator<Row> solutionsIter = associatedSolutionDO.getRows("SolutionToRequest");
        while (solutionsIter.hasNext()) {
            Row associatedSolutionRow = solutionsIter.next();
            Long solutionId = (Long)associatedSolutionRow.get("SOLUTIONID");
            if(!solutionSet.contains(solutionId)){
                JSONObject idJson = new JSONObject();
                idJson.put("id",solutionId);
                solutionIds.put(idJson);
            }

        }
        
    }

    public static ArrayList<String> getAllowedKeysForRequesterClose() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("closure_info");
        // The dotted key names the nested requester_ack_comments inside closure_info.
        permissibleKeys.add("closure_info.requester_ack_comments");
        permissibleKeys.add("status_change_comments");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("status_change_comments");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterRequestingCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("reason_for_cancel");
        permissibleKeys.add("cancel_requested");

        return permissibleKeys;
    }

    /**
     * Splits on commas without trimming: "a@x, b@y" gives "a@x" and " b@y". Trailing empty pieces
     * are dropped by split, so "," gives an empty array.
     */
    public JSONArray getJSONArrayFromString(String emailIds) {
            JSONArray emailJSONArray = new JSONArray();
            if(emailIds!=null && !emailIds.isEmpty()){
                String[] emailArray = emailIds.split(",");
                if(emailArray.length>0){
                    emailJSONArray = new JSONArray(emailArray);
                }
            }
            return emailJSONArray;
    }

	public void handleTechOnLeave(EntityEvent event, WorkOrder woNewBean,
			WorkOrder woOldBean) throws Exception {
		Boolean isAdd = event.getType().equals(EventType.ADD) ? true : false;
		// On add, check only when a technician is set; on update, check only when the technician
		// or due-by time changed. String.valueOf makes two nulls compare equal.
		if((isAdd && woNewBean.getTechnicianID() != null) || 
				(!isAdd && (!String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID()))
				|| !String.valueOf(woOldBean.getDueByTime()).equals(String.valueOf(woNewBean.getDueByTime()))))){
			// Without a due-by time the leave check gets -1.
			Long crittime = woNewBean.getDueByTime() != null ? woNewBean.getDueByTime() : -1L;
			String backupTechBehav = woUtil.backupTechValue();
			// With the "CurrentTime" setting, leave is checked against now instead of the due-by
			// time, and the message text differs to match.
			if(backupTechBehav.equals("CurrentTime")) {
				crittime = System.currentTimeMillis();
			}
			if(woUtil.isTechOnLeave(woNewBean.getTechnicianID(), crittime)){
		        SDResourceBundle  resourceBundle =new SDResourceBundle(event.request.userId);
		        String msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg");
		        if(backupTechBehav.equals("CurrentTime")) {
		        	msg =resourceBundle.getString("sdp.request.leave.pickup.infomsg.created");
		        }
				addWarningMessageToResponse( msg);
			}
		}
	}
	
	/**
	 * Returns true on the first changed or added UDF whose field group is "resources"; removed
	 * values on the old side are not considered.
	 */
	public Boolean isResourceModified(JSONObject woOldObj, JSONObject woNewObj) throws Exception{
		JSONObject oldValues = woOldObj.optJSONObject("udf_fields");
		JSONObject newValues = woNewObj.optJSONObject("udf_fields");
		JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldValues, newValues);
		if(diffJSON != null && diffJSON.has("new") && (diffJSON.getJSONObject("new") != JSONObject.NULL) && diffJSON.getJSONObject("new").length() > 0) {
			JSONObject newJSON = diffJSON.getJSONObject("new");
			Iterator resItr = newJSON.keys();
			while (resItr.hasNext()) {
				 String newKey = resItr.next().toString();
				 DynamicField fieldObj = (DynamicField)EntityFields.getFieldByName(APIContext.getAPIRequest().entity,newKey);
				 if("resources".equalsIgnoreCase(fieldObj.getFieldGroup())){
					 	return true;
				 }
			}
		}
		return false;
	}

	
	
	/**
	 * Nulls become empty strings, and only for tables the DataObject already contains.
	 */
	protected void handleNullValuesInDO(APIRequest apiRequest, DataObject woDO) throws Exception {
		if(woDO.containsTable("WorkOrderToDescription")) {
			String description = (String)woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");	
			if(description == null) {
				woDO.set("WorkOrderToDescription", "FULLDESCRIPTION", "");
			}
		}
		if(woDO.containsTable("RequestResolution")) {
			String resolution = (String)woDO.getFirstValue("RequestResolution", "RESOLUTION");	// No I18n
			if(resolution == null) {
				woDO.set("RequestResolution", "RESOLUTION", "");
			}
		}
		
		if(woDO.containsTable("WorkOrder")) {
			String short_description = (String)woDO.getFirstValue("WorkOrder", "DESCRIPTION");	
			if(short_description == null) {
				woDO.set("WorkOrder", "DESCRIPTION", "");
			}
		}
	}

    /**
     * Builds the detail response for a request: fetches the request and then fills in the optional
     * sections named in the "includes" input, such as templates, conversations, associations,
     * navigation details and timers.
     */
    public JSONObject getRequestDetailsJSON(HttpServletRequest request,Long woId,DataObject woDO,SDPAPIForm form,boolean fromApproval) {
        JSONObject responseObj= new JSONObject();
        JSONObject input= form.getAPIInputData();
        String entityName="request";
        logger.log(Level.FINE, "RequestAPI::getRequestDetails :Input "+input);

        boolean isTech=false;
        boolean isSystemUser=false;
        try{
            Long userId= ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            boolean skipValidation=false;
            // When the API context has no user, the call runs as the system user with validation
            // skipped. The system user skips the whole non-system-user block, and because isTech
            // stays false, the technician-only includes are skipped too.
            if(userId==null){
                userId = HdServiceDeskUtil.getInstance().getSystemUser();
                isSystemUser=true;
                skipValidation=true;
            }else {
                isTech= HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
            }

            //Mark as Recently Used Module
            Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");            
            
            WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
            woTransientObj.setRequestTemplateId(templateId);
            woTransientObj.setIsAddRecentItemsEnabled(true);
            if(request != null) {
            	// An approval key or the fromApproval argument wins over nmi_preview, so at most
            	// one of the two flags is set on the transient object.
            	if(request.getParameter("APPROVAL_KEY") != null || fromApproval) {
            		woTransientObj.setFromApproval(true);
            	} else if(request.getParameter("nmi_preview") != null) {
            		woTransientObj.setNMIPreview(true);
            	}
            }
            // This map is passed to the main GET and reused for every include call below. Entries
            // added later, such as the resource bundle and approvalKey, therefore reach only the
            // calls made after them.
            HashMap transientMap=new HashMap<>();
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
            EntityLocator.getEntityHandler(Entity.getByName("request"));
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName,woId,EntityOperation.GET,null,null,null,null,Boolean.TRUE,skipValidation,Boolean.FALSE,userId,false,transientMap,false);
            responseObj= apiRequest.er.getResultJSON(EntityOperation.GET);
            // A failed main GET returns its response at once, with no includes and no
            // current_time.
            if ( responseObj.has("response_status")) {
                JSONObject output = responseObj.getJSONObject("response_status");
                String status = output.getString("status");
                if ("failed".equals(status)) {
                    logger.log(Level.SEVERE,"RequestAPI::getRequestDetails :Error Occured {0}",responseObj);
                    return responseObj;
                }
            }

			// bcc_request goes to mobile clients only, and it is a string, "true" or "false", not
			// a JSON boolean.
			if (form.isMobileClient()) {
				JSONObject reqResObj = responseObj.getJSONObject("request");
				reqResObj.put("bcc_request", String.valueOf(MailAPI.getInstance().isBccMail(woId)));
			}
            // The bean from the main GET is stored only after the call, so only the include calls
            // that share the transient object can see it.
            woTransientObj.setOldWOBean((WorkOrder) apiRequest.er.getData());
			SDResourceBundle bnd = new SDResourceBundle(request);
			transientMap.put("SDResourceBundle", bnd);
			// The same bundle is also placed in the thread-local info, for code that reads it from
			// there instead of from the transient map.
			MDHThreadLocal.setAdditionalInfo("SDResourceBundle", bnd);
            JSONObject requestGet=responseObj.getJSONObject("request");
            if(requestGet.has("status")){
                JSONObject statusObjRes=requestGet.getJSONObject("status");
                EntityBeanObject statusObj=EntityBeanObject.getNewBeanObject(Entity.getByName("status"),statusObjRes);
                Long statusId=statusObj.getLong("id");
                DataObject statDO= HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                // The status object is rebuilt with its clock, pending, internal name and deleted
                // flags only when the status definitions are available. Otherwise the plain status
                // from the GET stays in place.
                if (statDO != null && statDO.containsTable("StatusDefinition")) {
                    Row row=statDO.getRow("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","STATUSID"),statusId,0));
                    statusObj.put("stop_timer", (Boolean)row.get("STATUSSTOPCLOCK"));
                    statusObj.put("in_progress", (Boolean)row.get("ISPENDING"));
                    statusObj.put("internal_name", (String)row.get("INTERNALNAME"));
                    statusObj.put("deleted", (Boolean)row.get("ISDELETED"));
                    requestGet.put("status",statusObj);
                }
            }

            // Includes in the input body take precedence over the "includes" query parameter. The
            // parameter must hold a JSON array string. With neither, the array is empty and no
            // include is processed.
            JSONArray inputArr = new JSONArray() ;
            if(input.has("includes")) {
                inputArr = input.getJSONArray("includes");
            }else if (request != null) {
                String include = request.getParameter("includes");
                if(include !=null) {
                    inputArr = new JSONArray(include);
                }
            }
            logger.log(Level.FINE,"RequestAPI::getRequestDetails :InputArr {0}",inputArr);

            // The MSP template adjustment runs before any include is added.
            if (ServiceDeskUtil.isMSPLicense()){
                handleTemplateResponseForMSP(responseObj);
            }

			if( inputArr != null ){
                for(int i=0;i<inputArr.length();i++){
                    String key= inputArr.get(i).toString();
                    // Each include is tried on its own. A failure is logged, and the loop
                    // continues with the next key, so one bad include never drops the others.
                    try{
                        if("metainfo".equals(key)){
                            JSONObject forAttr = new JSONObject();
                            forAttr.put("for", "details_page");
                            apiRequest=SDPAPIUtil.invokeAPICall(entityName,woId,EntityOperation.GET,forAttr,null,"metainfo",null,Boolean.TRUE,Boolean.TRUE,false,userId,false,transientMap,false);
                            JSONObject data= (JSONObject) apiRequest.er.getData();
                            if(data.has("fields")){
                                responseObj.put("metainfo",data.get("fields"));
                            }
                        }else if("request_template".equals(key)){
                            HashMap parent = new HashMap();
                            parent.put("entity","request_template_request");
                            parent.put("id",woId);
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject inputForTemplate = new JSONObject();
                            if(fromApproval) {
                            	inputForTemplate.put("fromApproval", true);
                            }
                            // Only the first template in the response is kept.
                            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET",inputLinkedList, inputForTemplate);
                            if(templateDetails.has("request_templates")){
                                JSONArray tempArray =templateDetails.getJSONArray("request_templates");
                                responseObj.put("request_template",tempArray.get(0));
                            }
                        }else if("priority_matrices".equals(key)){
                        	NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            int start_index = 1;
                            JSONArray priorityJsonArr = new JSONArray();
                            JSONObject priorityMatrixJSONReq = null;
                            Boolean hasMore = null;
                            // Page through all priority matrices, 100 rows at a time
                            do {
                                listInfo.put("list_info",new JSONObject().put("row_count",100).put("start_index",start_index));
                                APIRequest priorityMatrixAPIReq = SDPAPIUtil.invokeAPICall("priority_matrix",null,EntityOperation.GET,listInfo,navInfo,null,Boolean.TRUE,userId,Boolean.FALSE,null);
                                priorityMatrixJSONReq = priorityMatrixAPIReq.result.getResultJSON(EntityOperation.GET);
                                JSONObject priorityJSON = priorityMatrixJSONReq;
                                hasMore = priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
                                start_index = start_index + 100;
                                if (priorityJSON.has("priority_matrices")) {
                                	priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
                                }
                            } while (hasMore);
                            if(priorityJsonArr.isEmpty() == false){
                                responseObj.put("priority_matrices",priorityJsonArr);
                            }
                        }else if ("csi_model".equals(key)) {
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category",null,EntityOperation.GET,null,null,"get_csi_model",Boolean.TRUE,userId,Boolean.FALSE,null);
                            JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (csiJSON.has("csi_model")) {
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        }else if("requester_detail".equals(key)){
                            Long requesterId=(Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
                            // Two calls are made, the user and then the user's metainfo.
                            // requester_detail is set only if the first call returned a "user".
                            apiRequest=SDPAPIUtil.invokeAPICall("user",requesterId,EntityOperation.GET,null,null,null,null,Boolean.TRUE,true,Boolean.TRUE,userId,false,transientMap,false);
                            JSONObject userData=apiRequest.er.getResultJSON(EntityOperation.GET);
                            if(userData.has("user")){
                                JSONObject reqstrData=new JSONObject();
                                apiRequest=SDPAPIUtil.invokeAPICall("user",requesterId,EntityOperation.GET,null,null,"metainfo",null,Boolean.TRUE,true,Boolean.TRUE,userId,false,transientMap,false);
                                JSONObject metainfoData= (JSONObject) apiRequest.result.er.getData();
                                reqstrData.put("metainfo",metainfoData);
                                reqstrData.put("requester",userData.get("user"));
                                responseObj.put("requester_detail",reqstrData);
                            }
                        }else if("checklists".equals(key)) {
                            try {
                                // Checklists are written into the request_template object already
                                // in the response. "request_template" must therefore come earlier
                                // in the same includes list, or the lookup throws and is logged.
                                // Only technicians get checklists, and only when the request has a
                                // template.
                                if(templateId != null && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
                                    JSONObject templateObj = responseObj.getJSONObject("request_template");
                                    templateObj.put("checklists",ChecklistUtil.getInstance().getTemplateChecklists(templateId));
                                }
                            }catch (Exception e){
                                logger.log(Level.SEVERE,"Exception in setting checklists",e);
                            }
                        }

                        // For the system user or an approval flow, conversations are limited to
                        // public ones. continue skips every later branch for this key. No other
                        // branch here handles "conversations".
                        if((isSystemUser || fromApproval) && "conversations".equals(key)) {
                        	transientMap.put("approvalKey", input.optString("approvalKey"));
                            transientMap.put("fromApproval", fromApproval);
                            JSONArray publicAllConvArray = getAllRequestPublicConversations(woId, true, userId, transientMap, false);
                            responseObj.put("conversations", publicAllConvArray);
                            continue;
                        }

                      // Links, associations, navigation, summary, portal settings and allowed
                      // statuses are never added for the system user.
                      if(!isSystemUser){
                          if("_links".equals(key)) {
                              //Adding _links value for successfull JSON Response
                              JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(woId, isTech, userId, woDO, (WorkOrder) requestGet);
                              responseObj.put("_links", requestLinks);
                          } else if ("request_associations".equals(key)) {
                              // Adding request_associations value for successfull JSON response
                              JSONObject reqAssoJson = new JSONObject();
                              JSONArray reqAssociation = new JSONArray();
                              Row woRow = woDO.getRow("WorkOrder");
                              // Each HAS* flag adds one entry, always in this order: initiated
                              // change, caused-by change, problem, project. With no flag set, an
                              // empty array is still returned.
                              if ((Boolean) woRow.get("HASCHANGE")) {
                                  reqAssoJson = getReqAssoDetails("request_initiated_change", "request_initiated_change", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              if ((Boolean) woRow.get("HASCAUSEDBYCHANGE")) {
                                  reqAssoJson = getReqAssoDetails("request_caused_by_change", "request_caused_by_change", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              if ((Boolean) woRow.get("HASPROBLEM")) {
                                  reqAssoJson = getReqAssoDetails("problem", "request_problem_association", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              if ((Boolean) woRow.get("HASPROJECT")) {
                                  reqAssoJson = getReqAssoDetails("projects", "project_request_association", woId, userId, transientMap);
                                  reqAssociation.put(reqAssoJson);
                              }
                              responseObj.put("request_associations", reqAssociation);
                          } else if ("nav_details".equals(key)) {
                              //Previous Page Next Page
                              HashMap navDetailsMap = new HashMap();
                              // This reads the request-id list kept in the HTTP session under a
                              // key per helpdesk, so it needs a servlet request with a session.
                              ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());
                              String navURL = "/WorkOrder.do?woMode=viewWO";
                              navDetailsMap.put("LIST", list);
                              navDetailsMap.put("URL", navURL);
                              navDetailsMap.put("PARAM", "woID");
                              navDetailsMap.put("ID", woId);
                              responseObj.put("nav_details", navDetailsMap);
                          } else if ("summary".equals(key)) {
                              //Adding Summary JSON to responseObj
                              JSONObject responseJSON = getDetailJSON("summary", "requests", woId, userId);
                              responseObj.put("summary", responseJSON.get("request_summary"));
                        } else if ("self_service_portal".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "self_service_portal_settings");
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                            if (output.has("self_service_portal_settings")) {
                              JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                              // Only the first portal settings entry is returned.
                              responseObj.put("self_service_portal", portalArray.get(0));
                            }
                        } else if ("status".equals(key)) {
						  /* For duplicate_request, the allowed status values are fetched without the request's context. */
							if (input.has("for") && input.getString("for").equals("duplicate_request")) {
								NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
								responseObj.put("status", getStatusAllowedValues(navInfo, null, null));
							} else {
								NavigationInfo navInfo = APIFrameworkUtil
										.getNavigationInfo("/requests/" + woId + "/status");
								responseObj.put("status", getStatusAllowedValues(navInfo, transientMap, null));
							}
                        }
                      }
                        // Custom menus, assets, dependency, timers, transitions, technicians on
                        // leave and workflow info are added only for technicians.
                        if(isTech){
                            if("custom_menus".equals(key)){
                                JSONArray menus=LinksAPIUtil.getInstance().getRequestMenuDetails(woId,isTech,userId,woDO);
                                responseObj.put("custom_menus",menus);
                            }else if("asset_list".equals(key)){
                                JSONObject assetDetails= RequestSummaryUtil.getInstance().getAssetDetails(request,woId);
                                if(assetDetails.has("asset_list")){
                                    responseObj.put("asset_list",assetDetails.get("asset_list"));
                                }
                                if(assetDetails.has("toolsAllowed")){
                                    responseObj.put("toolsAllowed",assetDetails.get("toolsAllowed"));
                                }
                            }else if("dependency".equals(key)){
                                JSONObject baseReq= responseObj.getJSONObject("request");
                                Boolean hasDependency=baseReq.getBoolean("has_dependency");
                            // Checking whether the parent - 'Request' has pending dependency or not
                                if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests") && hasDependency && RequestDependencyUtil.getInstance().hasPendingDependencyRequests(woId)){
                                    responseObj.put("has_pending_dependency",true);
                                }else{
                                    responseObj.put("has_pending_dependency",false);
                                }
                            }else if("timer_getall".equals(key)){
                                // Timers are fetched only when the current status is a pending
                                // one. Otherwise timer_getall is left out.
                                if(woDO.containsTable("WorkOrderStates")){
                                    Row wosRow = woDO.getRow("WorkOrderStates");
                                    Long statusID=(Long)wosRow.get("STATUSID");
                                    Boolean isPending=HdServiceDeskUtil.getInstance().getIsPending(statusID);
                                    if(isPending){
                                        JSONObject responseJSON = getDetailJSON("worklog_timers", "requests", woId, userId);
                                        if(responseJSON.has("worklog_timers")) {
                                            JSONArray timerArr = responseJSON.getJSONArray("worklog_timers");
                                            responseObj.put("timer_getall", timerArr);
                                        }
                                    }
                                }
                            } else if ( WOConvenienceOperations.GET_TRANSITIONS.getURLString().equals(key)) { //No I18N
                                // Transitions need a linked flow instance and either a non-SCP
                                // license or the AutomationBundle module enabled.
                                if(woDO.containsTable("WorkOrderToFlowInstance") && (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) ) { //No I18N
                                    Row woRow = woDO.getRow("WorkOrderToFlowInstance"); //No I18N
                                    Long flowInstanceID = (Long)woRow.get("FLOW_INSTANCE_ID"); //No I18N
                                    if( flowInstanceID != null ) {
                                        // apiRequest here is whichever call in this method
                                        // assigned it last, for example the metainfo or requester
                                        // call, and its user id is the one used.
                                        APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", woId,EntityOperation.GET, null,null, WOConvenienceOperations.GET_TRANSITIONS.getURLString(),true,apiRequest.userId, true,transientMap);
                                        JSONObject[] getTransitionsOutput = (JSONObject[]) newRequest.er.getData();
                                        responseObj.put(WOConvenienceOperations.GET_TRANSITIONS.getURLString(), getTransitionsOutput);
                                    }
                                }
                            } else if ( "techs_on_leave".equals(key)) {
								JSONObject techsOnLeaveResponse = getTechniciansOnLeave();
								responseObj.put("techs_on_leave", techsOnLeaveResponse);
							} else if ("workflow_execution_info".equals(key)
									&& woDO.containsTable("WorkOrderToFlowInstance")) {
								try {
									Row row = woDO.getFirstRow("WorkOrderToFlowInstance");
									long flow_instance_id = row.getLong("FLOW_INSTANCE_ID");
									JSONObject inputData = new JSONObject().put("flow_instance_id", flow_instance_id);
									InternalAPICallDetail.InternalAPICallResult wfExecutionInfoResult = InternalAPICallDetail.InternalAPICallBuilder
											.getCRUDAPIBuilder(
													"/requests/" + woId + "/workflow_execution_info",
													EntityOperation.GET, inputData)
											.buildAndInvoke();
									// Output is added only when the internal call succeeds.
									// Failures are logged through the workflow logger and the key
									// is left out.
									if (wfExecutionInfoResult.isAPICallSuccessfull()) {
										responseObj.put("workflow_execution_info",
												wfExecutionInfoResult.getOutputData());
									}
								} catch (Exception e) {
									WF_LOGGER.logSevere("Error while fetching workflow_execution_info summary.", e,
											true);
								}
							}
                        
                        }
                        if("udf_mapping_names".equals(key)){
                            // This include runs for every caller, the system user included.
                            // IS_CATALOG_TEMPLATE is unboxed to a primitive boolean.
                            responseObj.put("udf_mapping_names", RequestUDFUtil.getInstance().getUDFNameMappingJson(true, (boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"), templateId));
                        }
                    }catch(Exception ex){
                        logger.log(Level.SEVERE,"Error while fetching details for request {0}",key);
                        ex.printStackTrace();
                    }
                }
            }
            // current_time is added on every path that gets past the failed-status check, even
            // when some includes failed.
            responseObj.put("current_time",System.currentTimeMillis());
            logger.log(Level.FINE,"RequestAPI::getRequestDetails : {0}",responseObj);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error occurred while fetching RequestAPI::getRequestDetails");
            e.printStackTrace();
        }

        return responseObj;
    }

    /**
     * Fetches the first associated record under /requests/{woId}/{urlName} and wraps it as
     * {entity: record}. urlName is both the path segment and the key read from the result. With no
     * records the value is an empty object, and on any error the whole returned object is empty.
     */
    private JSONObject getReqAssoDetails(String urlName, String entity, Long woId, Long userId, HashMap transientMap) {
    JSONObject reqAssoJson = new JSONObject();
    try {
        NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/" + urlName);
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.GET, null, navInfo, null, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, userId, Boolean.FALSE, transientMap, false);
        JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
        JSONObject result = new JSONObject();
        if (resultArray != null && resultArray.length() > 0) {
            result = resultArray.getJSONObject(0);
        }
        reqAssoJson.put(entity, result);
    } catch (Exception e) {
        logger.log(Level.SEVERE, "Error occurred while fetching associated request details: {0}", urlName);
        Thread.dumpStack();
        e.printStackTrace();
    }
    return reqAssoJson;
}

    /**
     * Builds the fields a field-update action may set. The base set is shared, and the type string
     * adds the extras. The site field is dropped under MSP or SCP.
     */
    private static ArrayList allowedFieldsForWFRuleFieldUpdateAction(String type) {
	ArrayList allowedFields = new ArrayList();
	allowedFields.add("priority");
	allowedFields.add("category");
	allowedFields.add("subcategory");
	allowedFields.add("item");
	allowedFields.add("level");
	allowedFields.add("mode");
	allowedFields.add("status");
	allowedFields.add("template");
	allowedFields.add("group");
	allowedFields.add("technician");
	allowedFields.add("request_type");
	allowedFields.add("urgency");
	allowedFields.add("impact");
	allowedFields.add("impact_details");
	if (!ServiceDeskUtil.isMSPOrSCP()) {
	allowedFields.add("site");
	}
	allowedFields.add("udf_fields");
	allowedFields.add("closure_code");
	allowedFields.add("closure_comments");
	allowedFields.add("is_fcr");
	allowedFields.add("assets");
	allowedFields.add("email_ids_to_notify");
	if("incident_request_business_rule.field_update".equals(type)){
	    allowedFields.add("service_category");
	}
	if("service_request_business_rule.field_update".equals(type) || "request_pre_rule.field_update".equals(type)){
	    allowedFields.add("editor");
	}
	// The type tests in this method compare disjoint strings, so service_category and editor are
	// never added twice.
	if("workflow.switch".equals(type) || "field_update".equals(type) || "request_timer_stage.field_update".equals(type)){
	    allowedFields.add("service_category");
        allowedFields.add("editor");
	}
	if("field_update".equals(type)) {
	    allowedFields.add("approval_status");
	}
    // Under MSP or SCP, these three types get accountcontract on an MSP license and product
    // otherwise. They get is_billable in both cases.
    if (ServiceDeskUtil.isMSPOrSCP() && (type.equals("incident_request_business_rule.field_update") || type.equals("request_timer_stage.field_update") || type.equals("service_request_business_rule.field_update"))) {
        if (ServiceDeskUtil.isMSPLicense()) {
            allowedFields.add("accountcontract");
        } else {
            allowedFields.add("product");
        }
        allowedFields.add("is_billable");
    }
	return allowedFields;
    }

    /**
     * Lists the fields whose allowed values are handled separately for the given type. For
     * example, "field_update" gets the eight common fields plus approval_status, and an unknown
     * type gives an empty list.
     */
    public ArrayList getFieldsForSeparateAllowedValuesHandling(String type) {
	ArrayList fields = new ArrayList();
	if ("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type) || "request_custom_trigger".equals(type) || "field_update".equals(type)) {
	    fields.add("status");
	    fields.add("requester");
	    fields.add("on_behalf_of");
	    fields.add("editor");
	    fields.add("site");
	    fields.add("assets");
	    fields.add("group");
	    fields.add("template");
	}
	if (("request_custom_trigger".equals(type))) {
	    fields.add("sla");
	}
	if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type)) {
	    fields.add("on_behalf_of");
	    fields.add("status");
	    fields.add("requester");
	}
    if ("request_business_rule_unique_group".equals(type)) {
        fields.add("group");
    }
	if ("dashboard".equals(type)) {
	    fields.add("status");
	}
	if("field_update".equals(type)) {
        fields.add("approval_status");
    }
	if("workflow".equals(type)) {
        fields.add("status");
    }
	return fields;
    }

    /**
     * These are the type values the allowed-values methods accept.
     */
    public ArrayList getSupportedForParamForAllowedValues() {
	ArrayList<String> forParam = new ArrayList<String>();
	forParam.add("incident_request_business_rule");
	forParam.add("service_request_business_rule");
	forParam.add("request_custom_trigger");
	forParam.add("field_update");
	forParam.add("list_view_filter");
	forParam.add("advanced_search_filter");
	forParam.add("dashboard");
    forParam.add("request_business_rule_unique_group");
    forParam.add("dashboard");
    forParam.add("workflow");
	return forParam;
    }

    /**
     * Branches are tested in order and the first match wins, so at most one role is returned. An
     * unrecognised type gives an empty list.
     */
    public ArrayList getRolesBasedOnTypeForAllowedValues(String type) {
	ArrayList roles = new ArrayList();
	if ("incident_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
	    roles.add("IncidentBusinessRuleConfig");
	} else if ("service_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
	    roles.add("ServiceRequestConfig");
	} else if ("request_custom_trigger".equals(type)) {
	    roles.add("CommonRequestConfig");
	} else if ("workflow".equals(type)) {
        roles.add("RLCConfig");
    } else if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type) || "dashboard".equals(type)) {
	    roles.add("ViewRequests");
	} else if ("field_update".equals(type)) {
    	roles.add("HelpdeskConfig");
    }
	return roles;
    }
    
    /**
     * Returns TRUE only for a user with the SDSiteAdmin role who lacks HelpdeskConfig. Any
     * exception while checking roles is logged and yields FALSE.
     */
    public Boolean isSDSiteAdminTech() {
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while checking sdsiteadmin role for user");
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the template filter for rule allowed values from the deleted flag, status, parent
     * service and template name. The catalog flag is added only when the catalog module is
     * disabled.
     */
    public Criteria getTemplateAllowedValuesCriteriaForRules() throws Exception{
	Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0);
	cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));

	ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
	Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0);
	// With no active services the OR is skipped, so the parent-service condition rests on the null
	// comparison alone.
	if (!serviceIds.isEmpty()) {
	    categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceIds.toArray(), 8);
	}
	cri = cri.and(categoryActiveCri);
	cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));
	if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
	    cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0));
	}
	return cri;
    }
    
    /**
     * Builds the fields usable in a previous-value condition. The service request and custom
     * trigger criteria add the cost fields and editor, and the pre and post rule criteria add
     * editor and sla.
     */
    public ArrayList getAllowedFieldsForRulePreviousValueCondition(String type) {
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("subject");
        allowedFields.add("description");
        allowedFields.add("on_behalf_of");
        allowedFields.add("assets");
        allowedFields.add("configuration_items");
        allowedFields.add("service_category");
        allowedFields.add("priority");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");
        allowedFields.add("site");
        allowedFields.add("is_first_response_overdue");
        allowedFields.add("has_dependency");
        allowedFields.add("content");
        allowedFields.add("has_linked_requests");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_reopened");
        allowedFields.add("is_shared");
        allowedFields.add("is_overdue");
        allowedFields.add("has_notes");
        allowedFields.add("is_fcr");
        allowedFields.add("udf_fields");
        allowedFields.add("group");
        allowedFields.add("requester_ack_resolution");
        allowedFields.add("approval_status");
        if (type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria")) {
            allowedFields.add("service_cost");
            allowedFields.add("editor");

        allowedFields.add("total_cost");
    }
    if (type.equals("request_custom_trigger.criteria")) {
	    allowedFields.add("is_service_request");
	    allowedFields.add("workflow");
	}
	if (type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria")) {
	    allowedFields.add("editor");
	    allowedFields.add("sla");
	}
        if (type.equals("request_custom_trigger.criteria") && !RebrandUtil.getInstance().isRebrand()) {
            allowedFields.add("sentiment");
        }
        return allowedFields;
    }

    /**
     * Only types in this set get account fields under MSP or SCP. While the set is empty, none do.
     */
    protected static HashSet<String> WFRuleCriteriaWithMSPFields = new HashSet<String>();

    private static ArrayList allowedFieldsForWFRuleCriteria(String type) {
        RequestWorkFlowRuleUtil.ForEnum forStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
        boolean isServiceModuleEnabld = false;
        // If the catalog check throws, the module is treated as disabled and the service-only
        // fields are left out.
        try {
            isServiceModuleEnabld = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking service catalog module is enabled or not");
            e.printStackTrace();
        }
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("email_cc");
        allowedFields.add("email_to");
        allowedFields.add("subject");
        allowedFields.add("description");
        try {
            // A failure reading this config is logged, and on_behalf_of is left out instead of
            // failing the whole list.
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
            if (isOboEnabled != null && "true".equalsIgnoreCase(isOboEnabled)) {
                allowedFields.add("on_behalf_of");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking global config value for OBO users");
            e.printStackTrace();
        }
	allowedFields.add("created_by");
	allowedFields.add("department");
	allowedFields.add("assets");
	allowedFields.add("configuration_items");
	allowedFields.add("service_category");
	allowedFields.add("priority");
	allowedFields.add("level");
	allowedFields.add("mode");
	allowedFields.add("status");
	allowedFields.add("category");
	allowedFields.add("subcategory");
	allowedFields.add("item");
	allowedFields.add("request_type");
	allowedFields.add("urgency");
	allowedFields.add("impact");
	allowedFields.add("impact_details");
	allowedFields.add("site");
    allowedFields.add("approval_status");
	allowedFields.add("is_first_response_overdue");
	allowedFields.add("content");
	allowedFields.add("closure_code");
	allowedFields.add("closure_comments");
	allowedFields.add("is_reopened");
	allowedFields.add("is_overdue");
	allowedFields.add("is_fcr");
	allowedFields.add("udf_fields");
	allowedFields.add("group");
	allowedFields.add("requester_ack_resolution");
	allowedFields.add("space");
	allowedFields.add("maintenance");
	allowedFields.add("scheduled_start_time");
	allowedFields.add("scheduled_end_time");
        // The sentiment field is added only for custom trigger criteria, and only when the product
        // is not rebranded.
        if (type.equals("request_custom_trigger.criteria") && !RebrandUtil.getInstance().isRebrand()) {
            allowedFields.add("sentiment");
	}
	// Timer criteria do not get the dependency, notes, link, current user or sharing fields.
	if (!type.equals("request_timer.criteria")) {
        allowedFields.add("has_dependency");
		allowedFields.add("has_notes");
		allowedFields.add("has_linked_requests");
		allowedFields.add("current_user");
		allowedFields.add("is_shared");
	}
	if (forStr != null && (forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.PRE_RULES) || forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.POST_RULES)) && forStr.isCriteriaMetaInfo()) {
	    allowedFields.add("timer_name");
	    allowedFields.add("timer_stage_name");
	    allowedFields.add("repeat_count");
	    // The on_behalf_of field may already be present from the global config check above, so it
	    // is only added when missing, which keeps the list free of duplicates.
	    if(!allowedFields.contains("on_behalf_of")){
	    	allowedFields.add("on_behalf_of");
	    }
	}
	// The date fields are offered to every criteria-meta type.
	if (forStr != null && forStr.isCriteriaMetaInfo()) {
	    allowedFields.add("created_time");
	    allowedFields.add("due_by_time");
	    allowedFields.add("responded_time");
	    allowedFields.add("resolved_time");
	    allowedFields.add("completed_time");
	    allowedFields.add("first_response_due_by_time");
	}
	// The sla field is left out only when type is exactly "incident_request_business_rule"; every
	// other type string, including those ending in ".criteria", gets it.
	if (!"incident_request_business_rule".equals(type)) {
	    allowedFields.add("sla");
	}
	// The cost and editor fields need the catalog module, service UDF support and criteria meta
	// all at once. The is_editing_completed field is only added for "request_timer.criteria".
	if (isServiceModuleEnabld && forStr != null && forStr.includeServiceUDF()) {
	    if (forStr.isCriteriaMetaInfo()) {
            allowedFields.add("service_cost");
		allowedFields.add("editor");
		if (type.equals("request_timer.criteria")) {
		    allowedFields.add("is_editing_completed");
		}
		allowedFields.add("total_cost");

	    }
	}
	if (isServiceModuleEnabld && forStr != null && forStr.udfType.equals("all") && forStr.isCriteriaMetaInfo()) {
	    allowedFields.add("is_service_request");
	}
	if (isServiceModuleEnabld && forStr.includeServiceUDF()) {
	    allowedFields.add("resources");
	}
	if (type.equals("request_custom_trigger.criteria")) {
	    allowedFields.add("workflow");
	}
	// The account field is added for every listed type. The accountcontract field is added for all
	// but the incident and service request business rule criteria. The subaccount and product
	// fields are added only under an SCP license.
	if (ServiceDeskUtil.isMSPOrSCP() && WFRuleCriteriaWithMSPFields.contains(type)) {
	    allowedFields.add("account");

	    if (!type.equals("incident_request_business_rule.criteria") && !type.equals("service_request_business_rule.criteria")) {
		allowedFields.add("accountcontract");
	    }
	    if (ServiceDeskUtil.isSCPLicense()) {
		allowedFields.add("subaccount");
		allowedFields.add("product");
	    }
	}
	return allowedFields;
    }

    /**
     * The switch list is fixed apart from resources, which needs the catalog module and service
     * UDF support. A failed catalog check counts as disabled.
     */
    private static ArrayList allowedFieldsForWFSwitch(String type) {
	ArrayList allowedFields = new ArrayList();
	RequestWorkFlowRuleUtil.ForEnum forStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
	boolean isServiceModuleEnabled = false;
	try {
	    isServiceModuleEnabled = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
	} catch (Exception e) {
		WF_LOGGER.logSevere("Exception occurred while checking service catalog module is enabled or not", e, true);
	}
	allowedFields.add("approval_status");
	allowedFields.add("category");
	allowedFields.add("department");
	allowedFields.add("group");
	allowedFields.add("impact");
	allowedFields.add("item");
	allowedFields.add("level");
	allowedFields.add("mode");
	allowedFields.add("priority");
	allowedFields.add("request_type");
	allowedFields.add("site");
	allowedFields.add("sla");
	allowedFields.add("status");
	allowedFields.add("subcategory");
	allowedFields.add("urgency");
	allowedFields.add("udf_fields");
	if (isServiceModuleEnabled && forStr != null && forStr.includeServiceUDF()) {
	    allowedFields.add("resources");
	}

	return allowedFields;
    }

    public static ArrayList getAllowedFieldsForWFRule(String type) {
	ArrayList allowedFields = new ArrayList();
    RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);

	// A null, empty or unrecognised type yields an empty list.
	if (type == null || type.equals("") || forEnumStr == null) {
	    return allowedFields;
	}

	// Field-update meta is tested before criteria meta, and "workflow.switch" is reached only when
	// neither applies, so the first match decides which list is returned.
	if (forEnumStr.isFieldUpdateMetaInfo()) {
	    return allowedFieldsForWFRuleFieldUpdateAction(type);
	}

	if (forEnumStr.isCriteriaMetaInfo()) {
	    return allowedFieldsForWFRuleCriteria(type);
	}

	if ("workflow.switch".equals(type)) {
	    return getAllowedFieldsForStatement(type);
	}

	return allowedFields;
    }

    
    public static ArrayList getAllowedFieldsForStatement(String type) {
	ArrayList allowedFields = new ArrayList();
	 
	RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
	if (type == null || type.equals("") || forEnumStr == null) {
	    return allowedFields;
	}

	// This check comes before the criteria test so that "workflow.switch" gets the shorter switch
	// list instead of the full criteria list.
	if("workflow.switch".equals(type)) {
	    return allowedFieldsForWFSwitch(type);
	}

	if (forEnumStr.isCriteriaMetaInfo()) {
	    return allowedFieldsForWFRuleCriteria(type);
	}
	
	return allowedFields;
    }

/**
 * Builds the field lists and rewrites the request field metadata used by filters, workflow
 * transitions, business-rule actions, widgets and project associations.
 */
  /**
   * Returns the request fields allowed for the given usage. A null or unrecognised type gives an
   * empty list. The list can be changed by the caller, since a new one is built on every call.
   */
  public static ArrayList getAllowedFields(String type) throws Exception {
    ArrayList allowedFields = new ArrayList();
    if (type != null && type.equals("requestproperties")) {
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("impact_details");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("requester");
      allowedFields.add("department");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("description");
      allowedFields.add("status");
      allowedFields.add("attachments");
      allowedFields.add("due_by_time");
      // "sentiment" is offered only when the product is not rebranded. The same check recurs in
      // each branch except "sdp_action".
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && type.equals("advanced_search_filter")) {
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("approval_status");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("completed_time");
      allowedFields.add("created_by");
      allowedFields.add("created_time");
      allowedFields.add("department");
      allowedFields.add("description");
      allowedFields.add("due_by_time");
      allowedFields.add("is_fcr");
      allowedFields.add("is_first_response_overdue");
      allowedFields.add("last_updated_time");
      allowedFields.add("on_behalf_of");
      allowedFields.add("is_overdue");
      allowedFields.add("is_reopened");
      allowedFields.add("id");
      allowedFields.add("status");
      allowedFields.add("requester");
      allowedFields.add("resolved_time");
      allowedFields.add("responded_time");
      allowedFields.add("first_response_due_by_time");
      allowedFields.add("time_elapsed");
      allowedFields.add("closure_code");
      allowedFields.add("closure_comments");
      allowedFields.add("sla");
      allowedFields.add("content");
      allowedFields.add("cancel_requested");
      allowedFields.add("reason_for_cancel");
      allowedFields.add("assigned_time");
      allowedFields.add("total_cost");
      allowedFields.add("template");
      allowedFields.add("is_shared");
      allowedFields.add("onhold_time");
      allowedFields.add("age_after_violation");
      allowedFields.add("impact_details");
      allowedFields.add("total_unassigned_time");
      allowedFields.add("sla_violated_group");
      allowedFields.add("sla_violated_technician");
      allowedFields.add("fr_sla_violated_group");
      allowedFields.add("fr_sla_violated_technician");
      allowedFields.add("maintenance");
      allowedFields.add("workflow");
      allowedFields.add("flow_instance");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && type.equals("list_view_filter")) {
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("approval_status");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("completed_time");
      allowedFields.add("created_by");
      allowedFields.add("created_time");
      allowedFields.add("department");
      allowedFields.add("due_by_time");
      allowedFields.add("is_fcr");
      allowedFields.add("is_first_response_overdue");
      allowedFields.add("last_updated_time");
      allowedFields.add("on_behalf_of");
      allowedFields.add("is_overdue");
      allowedFields.add("is_reopened");
      allowedFields.add("id");
      allowedFields.add("status");
      allowedFields.add("requester");
      allowedFields.add("resolved_time");
      allowedFields.add("responded_time");
      allowedFields.add("first_response_due_by_time");
      allowedFields.add("time_elapsed");
      allowedFields.add("closure_code");
      allowedFields.add("closure_comments");
      allowedFields.add("sla");
      allowedFields.add("cancel_requested");
      allowedFields.add("reason_for_cancel");
      allowedFields.add("assigned_time");
      allowedFields.add("total_cost");
      allowedFields.add("template");
      allowedFields.add("is_shared");
      allowedFields.add("onhold_time");
      allowedFields.add("age_after_violation");
      allowedFields.add("impact_details");
      allowedFields.add("total_unassigned_time");
      allowedFields.add("sla_violated_group");
      allowedFields.add("sla_violated_technician");
      allowedFields.add("fr_sla_violated_group");
      allowedFields.add("fr_sla_violated_technician");
      allowedFields.add("maintenance");
      allowedFields.add("workflow");
      allowedFields.add("flow_instance");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && ("transition.before.criteria".equals(type) || "transition.during.mandatory".equals(type) || "transition.during.optional".equals(type))) {
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("impact_details");
      allowedFields.add("technician");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
      allowedFields.add("service_category");
      allowedFields.add("subject");
      allowedFields.add("requester");
      allowedFields.add("approval_status");
      allowedFields.add("template");
      allowedFields.add("on_behalf_of");
      allowedFields.add("editor");
      allowedFields.add("created_by");
      allowedFields.add("department");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("is_first_response_overdue");
      allowedFields.add("has_dependency");
      allowedFields.add("has_linked_requests");
      allowedFields.add("is_reopened");
      allowedFields.add("is_shared");
      allowedFields.add("is_overdue");
      allowedFields.add("sla");
      allowedFields.add("has_notes");
      allowedFields.add("is_fcr");
      allowedFields.add("current_user");
      allowedFields.add("closure_code");
      allowedFields.add("closure_comments");
      allowedFields.add("space");
      allowedFields.add("maintenance");
      allowedFields.add("created_time");
      allowedFields.add("completed_time");
      allowedFields.add("resolved_time");
      allowedFields.add("due_by_time");
      allowedFields.add("first_response_due_by_time");
      allowedFields.add("responded_time");
      allowedFields.add("scheduled_start_time");
      allowedFields.add("scheduled_end_time");
    } else if (type != null && "association_project".equals(type)) {
      allowedFields.add("id");
      allowedFields.add("subject");
      allowedFields.add("requester");
      allowedFields.add("technician");
      allowedFields.add("due_by_time");
      allowedFields.add("status");
      allowedFields.add("request_type");
      allowedFields.add("created_time");
      allowedFields.add("group");
      allowedFields.add("category");
      allowedFields.add("priority");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("service_category");
      allowedFields.add("site");
      allowedFields.add("on_behalf_of");
      allowedFields.add("udf_fields");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && "sdp_action".equals(type)) {
      allowedFields.add("template");
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("impact_details");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("requester");
      allowedFields.add("editor");
      allowedFields.add("assets");
      allowedFields.add("description");
      allowedFields.add("resolution");
      allowedFields.add("status");
      allowedFields.add("attachments");
      allowedFields.add("resolution_attachments");
      allowedFields.add("email_ids_to_notify");
      allowedFields.add("sla");
      allowedFields.add("service_sla");
    }
    // MSP/SCP extras apply only to the two filter usages. They are appended after the base list,
    // so they always come last.
    if (ServiceDeskUtil.isMSPOrSCP() && (type != null && (type.equals("list_view_filter") || type.equals("advanced_search_filter")))) {
      allowedFields.add("account");
      allowedFields.add("tags");
      // A failure in the billing permission check is printed and swallowed. The list is still
      // returned, just without "billing_status".
      try {
        if (MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()) {
          allowedFields.add("billing_status");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // On an SCP license "total_cost" is dropped. This matters only here, because only the two
      // filter lists contain it.
      if (ServiceDeskUtil.isSCPLicense()) {
        allowedFields.add("subaccount");
        try {
          if (ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            allowedFields.add("product");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // ArrayList.remove(Object) removes one occurrence and does nothing when the value is
        // absent.
        allowedFields.remove("total_cost");
      }
    }
    // No earlier branch matches "custom_widget", so the list built so far is empty and is
    // replaced. The result is the "requestproperties" list plus the widget-only fields below.
    if("custom_widget".equals(type)){
		allowedFields=getAllowedFields("requestproperties");
        allowedFields.add("approval_status");
        allowedFields.add("created_time");
        allowedFields.add("email_ids_to_notify");
        allowedFields.add("update_reason");
        allowedFields.add("scheduled_start_time");
        allowedFields.add("scheduled_end_time");
        allowedFields.add("service_approvers");
        allowedFields.add("current_user");
		// "on_behalf_of" is offered only when that global config value is the string "true", in
		// any case.
		if("true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD","RequesterFeatures"))){
			allowedFields.add("on_behalf_of");
		}
		
	} 
    return allowedFields;
  }
  
  /**
   * Returns the template's top-level field names plus its custom field names. The "udf_fields" key
   * itself stays in the set. Returns null when the template has no field JSON, and
   * reconstructMetaInfoObj treats null as "no template restriction".
   */
  public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception {
    JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
    if (templateFields != null) {
      HashSet fieldSet = new HashSet(templateFields.keySet());
      // The custom field names are merged in only when "udf_fields" is present and not JSON null,
      // because getJSONObject would throw otherwise.
      if(templateFields.has("udf_fields") && !templateFields.isNull("udf_fields"))
      fieldSet.addAll(templateFields.getJSONObject("udf_fields").keySet());
      return fieldSet;
    }
    return null;
  }
  /**
   * Only the "transition.before.criteria" usage gains the extra boolean "cancel_requested" field.
   * Its label is localised for the logged-in user. Every other value leaves metaInfo unchanged.
   */
  public void appendExtraFields(JSONObject metaInfo, String forStr) throws Exception {
    Long userId = APIContext.getLoggedInUserId();
    SDResourceBundle bnd = new SDResourceBundle(userId);
    if("transition.before.criteria".equals(forStr)) {
      metaInfo.put("cancel_requested", new JSONObject().put("display_name", bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean"));
    }
  }
 
  /**
   * Optional fields are the mandatory field set without the task, checklist, worklog, note and
   * dependency entries.
   */
  public JSONObject getOptionalFields(JSONObject metaInfo) throws Exception {
    JSONObject mandatoryFields = getMandatoryFields(metaInfo, false);
    return mandatoryFields;
  }
  /**
   * Builds a field map where each entry carries only a display name, plus "type" for custom
   * fields. metaInfo must contain a "fields" object, or getJSONObject throws. A null
   * includeMandatoryOperations throws on unboxing.
   */
  public JSONObject getMandatoryFields(JSONObject metaInfo, Boolean includeMandatoryOperations) throws Exception {
    // These fields can only appear in criteria, never as mandatory or optional fields, so they are
    // left out below.
    ArrayList onlyCriteriaFields = new ArrayList();
    onlyCriteriaFields.add("requester");
    onlyCriteriaFields.add("subject");
    onlyCriteriaFields.add("email_cc");
    onlyCriteriaFields.add("email_to");
    onlyCriteriaFields.add("department");
    onlyCriteriaFields.add("site");
    onlyCriteriaFields.add("approval_status");
    onlyCriteriaFields.add("impact_details");
    onlyCriteriaFields.add("template");
    onlyCriteriaFields.add("closure_info");
    onlyCriteriaFields.add("has_dependency");
    onlyCriteriaFields.add("is_shared");
    onlyCriteriaFields.add("is_reopened");
    onlyCriteriaFields.add("on_behalf_of");
    onlyCriteriaFields.add("sla");
    onlyCriteriaFields.add("is_overdue");
    onlyCriteriaFields.add("created_by");
    onlyCriteriaFields.add("is_fcr");
    onlyCriteriaFields.add("is_first_response_overdue");
    onlyCriteriaFields.add("has_notes");
    onlyCriteriaFields.add("has_linked_requests");
    onlyCriteriaFields.add("current_user");
    onlyCriteriaFields.add("resources");
    onlyCriteriaFields.add("assets");
    onlyCriteriaFields.add("configuration_items");
    onlyCriteriaFields.add("space");
    onlyCriteriaFields.add("maintenance");
    onlyCriteriaFields.add("created_time");
    onlyCriteriaFields.add("due_by_time");
    onlyCriteriaFields.add("resolved_time");
    onlyCriteriaFields.add("completed_time");
    onlyCriteriaFields.add("responded_time");
    onlyCriteriaFields.add("first_response_due_by_time");
    JSONObject mandatoryFields = new JSONObject();
    Long userId = APIContext.getLoggedInUserId();
    SDResourceBundle bnd = new SDResourceBundle(userId);
    JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
    Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
    while (metaInfoIterator.hasNext()){
      String fieldKey = (String)metaInfoIterator.next();
      if("udf_fields".equals(fieldKey)) {
        JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");
        // The iteration runs over a copy of the key set, not over the live key set of the JSON
        // object.
        Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
        JSONObject udfJson = new JSONObject();
        while (udfItr.hasNext()) {
          String udf_key = udfItr.next().toString();
          JSONObject udfObj = udfFieldsObj.getJSONObject(udf_key);
          // Custom fields in the "resources" group are skipped, the same way "resources" is
          // excluded for top-level fields.
          if (udfObj.has("field_group") && "resources".equals(udfObj.getString("field_group"))) {
            continue;
          }
          udfJson.put(udf_key, new JSONObject().put("display_name", udfObj.optString("display_name")));
        }
        JSONObject updatedUdfFields = new JSONObject();
        updatedUdfFields.put("fields", udfJson);
        updatedUdfFields.put("type", "udf");
        updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
        mandatoryFields.put("udf_fields", updatedUdfFields);
      } else if ("resolution".equals(fieldKey)) {
        mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
      } else if(!onlyCriteriaFields.contains(fieldKey)) {
        // Every remaining field value must be a JSON object; getJSONObject throws on anything
        // else.
        JSONObject fieldObj = metaInfoObj.getJSONObject(fieldKey);
        mandatoryFields.put(fieldKey, new JSONObject().put("display_name", fieldObj.optString("display_name")));
      }
    }
    // "resolution" is always present in the result, even when the metadata lacks it. When the loop
    // already added it, this overwrites it with the same label.
    mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));

    // These operation checks are added only for mandatory fields. "hideInOptionalFieldsList" keeps
    // them out of optional-field listings.
    if(includeMandatoryOperations) {
      mandatoryFields.put("tasks", new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.completetasks")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("checklists", new JSONObject().put("display_name", bnd.getString("closingrules.checklists.verified")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("worklog", new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.worklognotadded")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("note_comments", new JSONObject().put("display_name", bnd.getString("sdp.common.note")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("depends_on_requests", new JSONObject().put("display_name", bnd.getString("request.mandatory.dependency.notcompleted")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("child_requests", new JSONObject().put("display_name", bnd.getString("request.mandatory.childrequest.notcompleted")).put("hideInOptionalFieldsList", true));
    }
    return mandatoryFields;
  }
  /**
   * Returns the metadata to use for the given usage. Several branches change metaInfo in place
   * instead of copying it.
   */
  public JSONObject reconstructMetaInfoObj(JSONObject metaInfo, String forStr, HashSet allowedTemplateFields) throws Exception {
    // With no template restriction and no usage string, the metadata is returned as is.
    if(allowedTemplateFields == null && (forStr == null || forStr.equals(""))) { // No need to modify whole response
      return metaInfo;
    }
    RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
    // The transition check must come before the enum checks below. Otherwise these usage strings
    // could be caught by a broader rule branch.
    if("transition.before.criteria".equals(forStr) || "transition.during.mandatory".equals(forStr) || "transition.during.optional".equals(forStr)) {
      return getTransitionMetaInfo(metaInfo, forStr);
    }
    if (forStr != null && (forStr.equals("advanced_search_filter") || forStr.equals("list_view_filter"))) {
      return getLWFMetaInfo(metaInfo, forStr);
    }
    if (forStrEnum != null && forStrEnum.isCriteriaMetaInfo()){
      return getModifiedWFRuleCriteriaMetaInfo(forStr,metaInfo);
    }
    if (forStrEnum != null && forStrEnum.includeAllUDF()) {
      if (forStrEnum.isFieldUpdateMetaInfo()){
        return getModifiedWFRuleActionMetaInfo(forStr,metaInfo);
      } else {
        // For "sdp_action", the lookup URLs of "group" and "requester" get their input_data
        // rewritten, so the value pickers use the rule-specific listing.
        if ("sdp_action".equals(forStrEnum.forStr)){
          String [] fieldsToChange={"group","requester"};
          for(String fieldName:fieldsToChange){
            JSONObject fieldObject = metaInfo.getJSONObject("fields").optJSONObject(fieldName);
            // optJSONObject returns null for a missing field, and JSONObject.NULL equals null, so
            // missing fields are skipped.
            if(JSONObject.NULL.equals(fieldObject)) {
              continue;
            }
            String href = fieldObject.optString("href");
            String urlWithoutInputData = getPathInfo(href);
            // optString gives "" for a missing href, so such fields keep their metadata untouched.
            if(href!=null && !"".equals(href)){
              HashMap<String,Object> paramsMap = getParamsMap(href);
              // Any existing input_data is kept and extended, and a fresh object is used when none
              // is present.
              JSONObject inputData = paramsMap!=null && paramsMap.containsKey("input_data") && paramsMap.get("input_data")!=null && !JSONObject.NULL.equals(paramsMap.get("input_data")) ? (JSONObject) paramsMap.get("input_data")  : new JSONObject();
              if ("group".equals(fieldName)) {
                inputData.put("for","request_business_rule_unique_group");
                inputData.put("list_info",new JSONObject().put("fields_required",new JSONArray().put("id").put("name")));
              } else if ("requester".equals(fieldName)) {
                inputData.put("for","sdp_action");
              }
              // The URL is rebuilt as path + "?input_data=" + JSON text. For example, "/groups"
              // with group input becomes
              // "/groups?input_data={"for":"request_business_rule_unique_group","list_info":{...}}".
              href = urlWithoutInputData+"?input_data="+inputData;
              fieldObject.put("href",href);
            }
          }
        } else if(forStr.equals("workflow.switch")) {
          modifyAllowedValuesHREFInMetaInfoForRules(metaInfo.optJSONObject("fields"), forStr);
        }
      }
      return metaInfo;
    }
    return metaInfo;
  }


	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {

		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);

		// Everything is edited in place, so the caller's metaInfo is changed as well as returned.
		JSONObject fieldsObj = (JSONObject) metaInfo.get("fields");
		// closure_info is flattened: closure_code and closure_comments become top-level fields and
		// the wrapper is removed. getJSONObject throws if any level is missing.
		JSONObject closure_info = fieldsObj.getJSONObject("closure_info");
		JSONObject closure_info_fields = closure_info.getJSONObject("fields");
		JSONObject closure_code = closure_info_fields.getJSONObject("closure_code");
		fieldsObj.put("closure_code", closure_code);
		JSONObject closure_comments = closure_info_fields.getJSONObject("closure_comments");
		fieldsObj.put("closure_comments", closure_comments);
		fieldsObj.remove("closure_info");


		if (module.equalsIgnoreCase("advanced_search_filter")) {
			JSONObject constraintObj = new JSONObject();
			// One constraints object is shared by description and resolution content, so a later
			// change to it affects both. max_length is stored as the string "250".
			constraintObj.put("max_length","250");
			JSONObject description = fieldsObj.getJSONObject("description");
			if(description != null) {
				description.put("constraints",constraintObj);
				fieldsObj.put("description", description);
			}
			JSONObject resolution = fieldsObj.optJSONObject("resolution");
			if(resolution != null){
				JSONObject resolution_fields = resolution.getJSONObject("fields");

				JSONObject content = resolution_fields.getJSONObject("content");
				content.put("type","string");
				content.put("constraints",constraintObj);
				// Resolution content is republished under the dotted key "resolution.content" and
				// the nested resolution field is dropped.
				fieldsObj.put("resolution.content",content);
				fieldsObj.remove("resolution");
			}
		}

		// These four duration fields are required for every module; a missing one throws.
		JSONObject time_elapsed = fieldsObj.getJSONObject("time_elapsed");
		time_elapsed.put("type", "timediff");
		fieldsObj.put("time_elapsed", time_elapsed);

		JSONObject total_unassigned_time = fieldsObj.getJSONObject("total_unassigned_time");
		total_unassigned_time.put("type", "timediff");
		fieldsObj.put("total_unassigned_time", total_unassigned_time);

		JSONObject age_after_violation = fieldsObj.getJSONObject("age_after_violation");
		age_after_violation.put("type", "timediff");
		fieldsObj.put("age_after_violation", age_after_violation);

		JSONObject onhold_time = fieldsObj.getJSONObject("onhold_time");
		onhold_time.put("type", "timediff");
		fieldsObj.put("onhold_time", onhold_time);

		if (module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {

			//assigned time
			JSONObject assigned_time = fieldsObj.getJSONObject("assigned_time");
			assigned_time.put("type", "date");
			assigned_time.put("display_name", bnd.getString("request.assigneddate"));
			fieldsObj.put("assigned_time", assigned_time);

			//created_time
			JSONObject created_time = fieldsObj.getJSONObject("created_time");
			created_time.put("type", "date");
			fieldsObj.put("created_time", created_time);

			//resolved_time
			JSONObject resolved_time = fieldsObj.getJSONObject("resolved_time");
			resolved_time.put("type", "date");
			fieldsObj.put("resolved_time", resolved_time);

			//first_response_due_by_time
			JSONObject first_response_due_by_time = fieldsObj.getJSONObject("first_response_due_by_time");
			first_response_due_by_time.put("type", "date");
			first_response_due_by_time.put("display_name", bnd.getString("requests.common.reponseduebydate"));
			fieldsObj.put("first_response_due_by_time", first_response_due_by_time);

			//last_updated_time
			JSONObject last_updated_time = fieldsObj.getJSONObject("last_updated_time");
			last_updated_time.put("type", "date");
			last_updated_time.put("display_name", bnd.getString("requests.common.lastUpdateDate"));
			fieldsObj.put("last_updated_time", last_updated_time);

			//responded_time
			JSONObject responded_time = fieldsObj.getJSONObject("responded_time");
			responded_time.put("type", "date");
			fieldsObj.put("responded_time", responded_time);

			//due_by_time
			JSONObject due_by_time = fieldsObj.getJSONObject("due_by_time");
			due_by_time.put("type", "date");
			fieldsObj.put("due_by_time", due_by_time);

			//completed_time
			JSONObject completed_time = fieldsObj.getJSONObject("completed_time");
			completed_time.put("type", "date");
			fieldsObj.put("completed_time", completed_time);
		}

		JSONObject udf_fields = fieldsObj.getJSONObject("udf_fields");
		JSONObject additional_fields = udf_fields.getJSONObject("fields");
		JSONObject modifiedUdfObj = new JSONObject();

		// Datetime UDFs become date only for the two filter modules, while a Pick List display
		// type becomes lookup for every module.
		for (Iterator iterator = additional_fields.keySet().iterator(); iterator.hasNext(); ) {
			String key = (String) iterator.next();
			JSONObject udf_object = additional_fields.getJSONObject(key);

			if (module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
				String type = udf_object.getString("type");
				if (type != null && "datetime".equalsIgnoreCase(type)) {
					udf_object.put("type", "date");
					udf_object.put("display_type", "date");
				}
			}
			String display_type = udf_object.getString("display_type");
			if (display_type != null && "Pick List".equalsIgnoreCase(display_type)) {
				udf_object.put("type", "lookup");
			}
			modifiedUdfObj.put(key, udf_object);
		}
		udf_fields.put("fields", modifiedUdfObj);
		fieldsObj.put("udf_fields", udf_fields);
		metaInfo.put("fields", fieldsObj);

		if (fieldsObj.has("flow_instance")) {
			JSONObject flowInstanceJSON = fieldsObj.getJSONObject("flow_instance");
			flowInstanceJSON.remove("href");

			JSONObject flowStatementType = new JSONObject();
			flowStatementType.put("display_name", bnd.getString("sdp.admin.statusDef.type"));
			flowStatementType.put("lookup_entity", "flow_statement_type");
			flowStatementType.put("lookup_field","name");
			flowStatementType.put("type","lookup");
			flowStatementType.put("href", "/requests/flow_instance/waiting_on_statement/type");
			flowStatementType.put("list_view",true);
			flowStatementType.put("partial_field",false);

			// The same name definition object is placed under both current_state and
			// waiting_on_statement.
			JSONObject flowStatementName = new JSONObject();
			flowStatementName.put("display_name",bnd.getString("sdp.common.name"));
			flowStatementName.put("type","string");
			flowStatementName.put("list_view",true);
			flowStatementName.put("partial_field",true);
			flowStatementName.put("unique",true);

			JSONObject currentState = flowInstanceJSON.getJSONObject("fields").getJSONObject("current_state");
			currentState.remove("href");
			JSONObject currentStateFields = new JSONObject()
					.put("name", flowStatementName);
			currentState.put("fields", currentStateFields);

			JSONObject waitingOnStatement = flowInstanceJSON.getJSONObject("fields").getJSONObject("waiting_on_statement");
			waitingOnStatement.remove("href");
			JSONObject waitingOnStatementFields = new JSONObject()
					.put("type",flowStatementType)
					.put("name", flowStatementName);
			waitingOnStatement.put("fields", waitingOnStatementFields);

		}
		return metaInfo;
	}

	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {

		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");

		// Without fields or a non-empty forStr the meta info is returned untouched.
		if (metaInfoObj == null || forStr == null || forStr.equals("")) {
			return metaInfo; //returning the same meta info, since required info is not available.
		}

		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);

		// The NULL check also rejects values that are not objects, since optJSONObject gives null
		// for them.
		if (metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {

			JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
			resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));

		}
		if (metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {

			JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
			closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
		}

		if (metaInfoObj.has("status") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {

			JSONObject statusObj = metaInfoObj.optJSONObject("status");
			statusObj.put("mandatory", true);
		}
		if (metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {

			JSONObject templateObj = metaInfoObj.optJSONObject("template");
			templateObj.put("mandatory", true);
			// Only incident business rule field updates narrow the template lookup, excluding the
			// default template through an "is not" criteria on id.
			if ("incident_request_business_rule.field_update".equals(forStr)) {
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field","id");
				searchCriteria.put("condition","is not");
				searchCriteria.put("logical_operator","and");
				searchCriteria.put("value", WOTemplateUtil.getInstance().getDefaultTemplateID());

				String href = templateObj.optString("href");
				if(href != null && !"".equals(href.trim())){
					templateObj.put("href", href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria", searchCriteria)));
				}
			}
		}


		// isNull is true for a missing key as well, so group is only touched when it is present
		// and not null.
		if ("request_pre_rule.field_update".equals(forStr) && !metaInfoObj.isNull("group")) {
			// no allowed values href for group in pre rules
			JSONObject groupMeta = metaInfoObj.getJSONObject("group");
			groupMeta.remove("href");
		}

		if ("incident_request_business_rule.field_update".equals(forStr)
				|| "service_request_business_rule.field_update".equals(forStr)
				|| "request_pre_rule.field_update".equals(forStr)
				|| "field_update".equals(forStr)
				|| "request_timer_stage.field_update".equals(forStr)) {
			modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);


		}

		for (Iterator metaInfoIterator = metaInfoObj.keySet().iterator(); metaInfoIterator.hasNext(); ) {
			String fieldKey = (String) metaInfoIterator.next();
			JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);

			// Multi-select fields get the update configuration whatever the rule type.
			if (metaObject.has("multiple") && metaObject.optBoolean("multiple")) {
				metaObject.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
			}
		}

		if (metaInfoObj.has("approval_status")) {
			JSONObject approvalStatus = (JSONObject) metaInfoObj.get("approval_status");
			approvalStatus.remove("read_only");
		}
		//Edit Allowed values Href for some fields in Rule Meta Info
		modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
		return metaInfo;

	}

	public void modifyAllowedValuesHREFInMetaInfoForRules(JSONObject metaInfo, String forStr) throws Exception {
		if (forStr == null || "".equals(forStr)) {
			return;
		}
		String valueForList = null;

		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if (forStrEnum != null) {
			// Branch order decides the list name. An incident udfType wins over everything, plain
			// "field_update" comes next, and "all" maps to the service list only for field update
			// meta info, otherwise to the custom trigger list. An unrecognised forStr is passed
			// through unchanged.
			if (forStrEnum.udfType.equals("incident")) {
				valueForList = "incident_request_business_rule";
			} else if ("field_update".equals(forStr)) {
				valueForList = forStr;
			} else if (forStrEnum.udfType.equals("service") || (forStrEnum.isFieldUpdateMetaInfo() && forStrEnum.udfType.equals("all"))) {
				valueForList = "service_request_business_rule";
			} else if (forStrEnum.udfType.equals("all")) {
				valueForList = "request_custom_trigger";
			}
		} else {
			valueForList = forStr;
		}

		ArrayList fieldsList = getFieldsForSeparateAllowedValuesHandling(valueForList);
		if (fieldsList != null && fieldsList.size() > 0) {
			Iterator itr = fieldsList.iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				JSONObject fieldObject = metaInfo.optJSONObject(key);
				// optJSONObject gives null for a missing or non-object value, and
				// JSONObject.NULL.equals(null) is true, so such fields are skipped.
				if (!JSONObject.NULL.equals(fieldObject)) {
					String href = fieldObject.optString("href");
					if (href != null && !"".equals(href)) {
						HashMap<String, Object> paramsMap = getParamsMap(href);
						JSONObject inputData = null;
						if (paramsMap != null && paramsMap.containsKey("input_data")) {
							inputData = (JSONObject) paramsMap.get("input_data");// taking existed Input Data as part of URL and editing
						}
						if (inputData == null || JSONObject.NULL.equals(inputData)) {
							inputData = new JSONObject();
						}
						inputData.put("for", valueForList);

						if((forStr.equals("incident_request_business_rule.field_update") || forStr.equals("request_timer_stage.field_update")
								|| forStr.equals("service_request_business_rule.field_update") 	|| forStr.equals("field_update"))
									&& "group".equals(key)){

							// For group under these field update rules, the list name set above is
							// overwritten and only id and name are requested.
							inputData.put("for", "request_business_rule_unique_group");
							inputData.put("list_info",new JSONObject()
									.put("fields_required",new JSONArray().put("id").put("name")));
						}
						// The href is rebuilt from its path plus input_data only, so other query
						// parameters are dropped; "/groups?ids=1,2&input_data={}" becomes
						// "/groups?input_data={...}".
						String urlWithoutInputData = getPathInfo(href);
						href = urlWithoutInputData + "?input_data=" + inputData;
						fieldObject.put("href", href);

					}
				}
			}

			// The technician and email_ids_to_notify additions sit inside the non-empty field list
			// check, so they are applied only when the resolved list has entries.
			if (metaInfo.has("technician") && forStrEnum != null && forStrEnum.isFieldUpdateMetaInfo()) {

				JSONObject fieldObject = metaInfo.getJSONObject("technician");
				JSONObject alias_entities = new JSONObject();
				JSONObject groupRole = new JSONObject();
				groupRole.put("href", "/group_roles");
				groupRole.put("lookup_entity", "group_role");
				groupRole.put("lookup_field", "name");
				groupRole.put("type", "lookup");
				groupRole.put("display_name", "Group Role");
				groupRole.put("display_key", "grouprole.si");
				groupRole.put("mandatory", true);
				alias_entities.put("group_role", groupRole);
				fieldObject.put("alias_entities", alias_entities);
			}
			if (metaInfo.has("email_ids_to_notify") && forStrEnum != null && forStrEnum.isFieldUpdateMetaInfo()) {
				JSONObject fieldObject = metaInfo.getJSONObject("email_ids_to_notify");
				fieldObject.put("lookup_entity", "user");
				fieldObject.put("lookup_field", "name");
				fieldObject.put("href", "/users");
				fieldObject.put("type", "lookup");
				fieldObject.put("entity_display_name", SDPAPIUtil.getI18NString("approve.users"));
				fieldObject.put("bothTabData", true);

				JSONObject alias_entities = new JSONObject();
				JSONObject org_role = new JSONObject();
				JSONObject inputData = new JSONObject();
				inputData.put("include_all_roles", true);
				inputData.put("list_info", new JSONObject().put("sort_field", "display_name"));
				org_role.put("href", "/org_roles?input_data=" + inputData);
				org_role.put("entity_display_key", new JSONArray().put("display_name"));
				org_role.put("display_key", "sdp.admin.leftpanel.helpdesk.orgroles");
				org_role.put("display_type", "MultiSelect");
				org_role.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.leftpanel.helpdesk.orgroles"));
				org_role.put("partial_field", "false");
				org_role.put("type", "lookup");
				org_role.put("sortable", "false");
				org_role.put("lookup_field", "name");
				org_role.put("lookup_entity", "org_role");
				alias_entities.put("org_role", org_role);
				fieldObject.put("alias_entities", alias_entities);


			}


		}
	}

	public String getPathInfo(String url) throws Exception {
		// Cuts at the first "?"; a url without one, or null, is returned as it is.
		if (url != null && url.contains("?")) {
			return url.substring(0, url.indexOf("?"));
		}
		return url;
	}

	public HashMap<String, Object> getParamsMap(String url) throws Exception {
		HashMap<String, Object> paramsMap = new HashMap<>();
		if (url != null && url.contains("?")) {
			String inputPartOfUrl = url.substring(url.indexOf("?") + 1);
			String params[] = inputPartOfUrl.split("&");
			for (String param : params) {
				// Parsing stops at the first parameter that has no name before "=", and every
				// later parameter is ignored; in "?flag&input_data={}" the input_data is never
				// read.
				if (param.indexOf("=") > 0) {
					String paramName = param.substring(0, param.indexOf("="));
					String paramValue = param.substring(param.indexOf("=") + 1);
					switch (paramName) {
						case "input_data":
							// A value that is not valid JSON throws here, which fails the whole
							// call.
							JSONObject inputData = new JSONObject(paramValue);
							if (inputData.has("list_info")) {
								JSONObject listInfo = inputData.getJSONObject("list_info");
								// list_info is the same object that stays inside input_data, so
								// edits to one show in the other.
								paramsMap.put("list_info", listInfo);
							}
							paramsMap.put("input_data", inputData);
							break;
						case "ids":
							String[] entityIdArr = paramValue.split(",");
							Long[] entityIds = new Long[entityIdArr.length];
							for (int i = 0; i < entityIdArr.length; i++) {
								// Long.valueOf throws on a non-numeric or empty entry, as in
								// "ids=1,,2".
								entityIds[i] = Long.valueOf(entityIdArr[i]);
							}
							paramsMap.put(paramName, entityIds);
							break;
					}

				} else {
					break;
				}
			}
		}
		return paramsMap;
	}

	/**
	 * Edits the "fields" object of metaInfo in place and returns the same metaInfo. It is returned
	 * untouched when "fields" is missing, forStr is null or empty, or forStr does not map to a
	 * criteria meta info rule.
	 */
	public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {

		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if (metaInfoObj != null && forStr != null && !forStr.equals("")) {
			RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
			if(forStrEnum!=null && forStrEnum.isCriteriaMetaInfo()){
				Long userId = APIContext.getLoggedInUserId();
            	SDResourceBundle bnd = new SDResourceBundle(userId);

				// Display name update based on language
				if (metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {
					JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
					resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));

					JSONObject resolutionFields = resolutionObj.optJSONObject("fields");

					// JSONObject.NULL.equals also returns true for a Java null, so this one check
					// covers a missing key, a non-object value and an explicit JSON null.
					if (!JSONObject.NULL.equals(resolutionFields)) {
						if (resolutionFields.has("content") && !JSONObject.NULL.equals(resolutionFields.optJSONObject("content"))) {
							JSONObject resolutionContent = resolutionFields.optJSONObject("content");
							resolutionContent.put("type", "string");
							resolutionContent.put("display_type", "Multi Line");
						}
					}
				}

				if (metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {
					JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
					closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));

					JSONObject closureInfoFields = closureInfo.optJSONObject("fields");

					if (!JSONObject.NULL.equals(closureInfoFields)) {
						if (closureInfoFields.has("requester_ack_resolution") && !JSONObject.NULL.equals(closureInfoFields.optJSONObject("requester_ack_resolution"))) {
							JSONObject reqAck = closureInfoFields.optJSONObject("requester_ack_resolution");
							reqAck.put("display_name", bnd.getString("sdp.requests.close.accepted"));
						}
					}
				}

				if (metaInfoObj.has("email_cc") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_cc"))) {
					JSONObject emailCC = metaInfoObj.optJSONObject("email_cc");
					emailCC.put("display_type", "Single Line");
				}

				if (metaInfoObj.has("email_to") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_to"))) {
					JSONObject emailTo = metaInfoObj.optJSONObject("email_to");
					emailTo.put("display_type", "Single Line");
				}

				if (metaInfoObj.has("is_service_request") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("is_service_request"))) {
					JSONObject servReqObj = metaInfoObj.optJSONObject("is_service_request");
					servReqObj.put("display_name", bnd.getString("is.service.request"));
				}

				if(metaInfoObj.has("status")  && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {
					JSONObject statusObj = metaInfoObj.optJSONObject("status");
					statusObj.put("mandatory", true);
				}

				if(metaInfoObj.has("subject")  && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("subject"))) {
					JSONObject subjectObj = metaInfoObj.optJSONObject("subject");
					subjectObj.put("mandatory", true);
				}

				if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
					JSONObject templateObj = metaInfoObj.optJSONObject("template");
					templateObj.put("mandatory",true);
				}

				if (metaInfoObj.has("description") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("description"))) {
					JSONObject description = metaInfoObj.optJSONObject("description");
					description.put("type", "string");
					description.put("display_type", "Multi Line");
				}

				// isNull is true both for a missing key and for an explicit JSON null.
				if(!metaInfoObj.isNull("site")){
					JSONObject siteObj = metaInfoObj.optJSONObject("site");
					JSONObject siteFields = siteObj.optJSONObject("fields");
					if(siteFields != null){
						JSONObject siteCountry = siteFields.optJSONObject("country");
						if(siteCountry!=null){
							siteCountry.put("type", "string");
							siteCountry.put("display_type", "Multi Line");
						}
					}
				}

				// Only the two business rule criteria get filtered sla and template lookups; every
				// other criteria keeps the plain href.
				if ("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)) {
					if (metaInfoObj.has("sla") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("sla"))) {
						JSONObject searchCriteria = new JSONObject();
						searchCriteria.put("field", "is_service_sla");
						searchCriteria.put("condition", "is");
						searchCriteria.put("logical_operator", "and");
						searchCriteria.put("value", false);

						if ("service_request_business_rule.criteria".equals(forStr)) {
							searchCriteria.put("value", true);
						}
						JSONObject sla = metaInfoObj.optJSONObject("sla");
						String href = sla.optString("href");

						if (href != null) {
							// Example: an sla href of "/slas" becomes
							// "/slas?input_data={"list_info":{"search_criteria":{...}}}", so the
							// lookup lists only service SLAs for service request rules (value
							// true) and only non-service SLAs for incident rules (value false).
							sla.put("href", href + "?input_data=" + new JSONObject().put("list_info", new JSONObject().put("search_criteria", searchCriteria)));
						}
					}

					if (metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
						JSONObject searchCriteria = new JSONObject();
						searchCriteria.put("field", "is_service_template");
						searchCriteria.put("condition", "is");
						searchCriteria.put("logical_operator", "and");
						searchCriteria.put("value", false);

						if ("service_request_business_rule.criteria".equals(forStr)) {
							searchCriteria.put("value", true);
						}

						JSONObject templateObj = metaInfoObj.optJSONObject("template");
						String href = templateObj.optString("href");

						if (href != null) {
							// Same filter as the SLA href, on is_service_template, so the template
							// lookup lists only templates of the matching request kind.
							templateObj.put("href", href + "?input_data=" + new JSONObject().put("list_info", new JSONObject().put("search_criteria", searchCriteria)));
						}
					}
				}
				modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);

				// Every top-level field with a nested "name" gets the localized label, except
				// udf_fields. The top-level keys in DATE_FIELDS are then forced to the date type.
				Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
				while(metaInfoIterator.hasNext()) {
					String fieldKey = (String) metaInfoIterator.next();
					JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
					if(!"udf_fields".equals(fieldKey) && !JSONObject.NULL.equals(metaObject ))
					{
						if(metaObject.has("fields") && !JSONObject.NULL.equals(metaObject.optJSONObject("fields")))
						{
							JSONObject fieldsObject = metaObject.optJSONObject("fields");
							if(fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name")))
							{
								JSONObject nameObject = fieldsObject.optJSONObject("name");
								nameObject.put("display_name", bnd.getString("sdp.common.name"));
							}
						}
					}
					if(DATE_FIELDS.contains(fieldKey)){
						metaObject.putOpt("type",FieldType.DATE.getTypeAsStr());
					}
				}

				// Strip lookup related keys from the current_user field
				if(metaInfoObj.has("current_user")  && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("current_user"))) {
					JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
					currentUserObj.remove("href");
					currentUserObj.remove("default_value");
					currentUserObj.remove("form_field");
					currentUserObj.remove("lookup_field");
					currentUserObj.remove("lookup_entity");
					currentUserObj.remove("sortable");
					currentUserObj.remove("partial_field");
					currentUserObj.remove("searchable");
				}
				if ("request_pre_rule.criteria".equals(forStr) || "request_post_rule.criteria".equals(forStr)) {
					// Adds a synthetic boolean field only for request pre and post rule criteria.
					// Any existing cancel_requested entry is overwritten.
					metaInfoObj.put("cancel_requested", new JSONObject().put("display_name", bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean"));
				}

				// Runs after cancel_requested is added, so that synthetic field goes through the
				// same href and constraint changes.
				modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
				// Runs last and recurses into every nested "fields" object, including udf_fields,
				// so no field in the returned meta info keeps a "constraints" entry.
				removeConstraintsInMetaInfo(metaInfoObj);
			}
			return metaInfo;
		}
		return metaInfo;
	}

	/**
	 * Removes the constraints object from every field of the meta info, including nested fields
	 * @param metainfo
	 * @throws Exception
	 */
	public void removeConstraintsInMetaInfo(JSONObject metainfo)throws Exception {

		// Stops the recursion at a missing or JSON null level, including a Java null.
		if(JSONObject.NULL.equals(metainfo))
		{
			return;
		}

		Iterator metaInfoIterator = metainfo.keySet().iterator();
		while(metaInfoIterator.hasNext()) {
			String fieldKey = (String) metaInfoIterator.next();
			JSONObject fieldObject = metainfo.optJSONObject(fieldKey);
			if(!JSONObject.NULL.equals(fieldObject))
			{
				fieldObject.remove("constraints");
				if(fieldObject.has("fields"))
				{
					JSONObject childFields = fieldObject.optJSONObject("fields");
					if(!JSONObject.NULL.equals(childFields))
					{
						removeConstraintsInMetaInfo(childFields);
					}
				}
			}
		}
	}

	public void modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(String forStr,JSONObject metaInfoObj)throws Exception{
		Boolean isIncident = false;
		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if(forStrEnum.udfType.equals("incident")) {
			isIncident = true;
		}
		Boolean forFieldUpdate = false;
		if (forStrEnum.isFieldUpdateMetaInfo()) {
			forFieldUpdate = true;
		}
		Boolean forCustomTriggerOrTimer = false;
		if (forStrEnum != null && forStrEnum.udfType.equals("all")) {
			forCustomTriggerOrTimer = true;
			isIncident = !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
		}

		//UDF_Field meta-info
		if(metaInfoObj.has("udf_fields") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("udf_fields"))) {
			JSONObject udfObj = metaInfoObj.optJSONObject("udf_fields");
			Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

			udfObj.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
			if(udfObj.has("fields") && !JSONObject.NULL.equals(udfObj.optJSONObject("fields"))) {
				JSONObject udfFieldsObj = udfObj.getJSONObject("fields");
				JSONObject newUdfJson = new JSONObject();

				// Iterates a copy of the keys, and the result goes into newUdfJson, which replaces
				// "fields" at the end, so any key not copied into it is dropped.
				Iterator udfItr  = new HashSet<String>(udfFieldsObj.keySet()).iterator();
				while(udfItr.hasNext()) {
					String udf_key = udfItr.next().toString();
					getColumnAliasIdFromFieldName(udf_key);
					// Date custom fields are left out of field update meta info entirely, because
					// they are skipped before being copied into newUdfJson.
					if (forFieldUpdate && udf_key.startsWith("udf_date_")) {
						continue;
					}
					if(udf_key.startsWith("udf_long_")) { // Numeric fields get a max length of 19 unless an exact length is set
						JSONObject numericObj = udfFieldsObj.optJSONObject(udf_key);
						if (!JSONObject.NULL.equals(numericObj)) {
							JSONObject constraintsObj = new JSONObject();
							if (numericObj.has("constraints") && !JSONObject.NULL.equals(numericObj.optJSONObject("constraints"))) {
								constraintsObj = numericObj.optJSONObject("constraints");
								if (!constraintsObj.has("exact_length")) {
									constraintsObj.put("max_length", 19);
								}
							} else {
								constraintsObj.put("max_length", 19);
							}

							numericObj.put("constraints", constraintsObj);
						}
					}

					// getJSONObject throws if a custom field value is not an object. The copy
					// holds the same object, so the date and update_config changes made below
					// still show in the result.
					newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
					if (!forFieldUpdate && udf_key.startsWith("udf_date_"))
					{
						JSONObject dateObj = udfFieldsObj.optJSONObject(udf_key);
						dateObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
						dateObj.putOpt("type", FieldType.DATE.getTypeAsStr());
					}

					// To show update_config for UDF(multi-select) Fields in Field Update Criteria
					JSONObject udfJSON = udfFieldsObj.optJSONObject(udf_key);

					if(forFieldUpdate && udfJSON.has("multiple") && udfJSON.optBoolean("multiple")){
						udfJSON.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
					}
				}
				// Replaces the original custom field map, so the date fields skipped for field
				// update are removed here.
				udfObj.put("fields", newUdfJson);
			}
		}
	}
	/**
	 * Returns metaInfo with "fields" replaced for criteria, mandatory or optional transition meta
	 * info. Any other forParam returns it unchanged.
	 */
	public JSONObject getTransitionMetaInfo(JSONObject metaInfo, String forParam) throws Exception {
		RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);

		if (forEnumStr.isCriteriaMetaInfo()){
			ArrayList allowedFieldsList = getAllowedFields(forParam);
			JSONObject modifiedFieldsJSON = getModifiedJsonForWorkFlow(metaInfo, allowedFieldsList, true, forParam);
			if (modifiedFieldsJSON.has("group") && !JSONObject.NULL.equals(modifiedFieldsJSON.getJSONObject("group"))) {
				JSONObject groupMeta = modifiedFieldsJSON.getJSONObject("group");
				// The key names are read once before removal, so removing keys does not change
				// what the loop visits. The group meta then keeps only display_name, type and
				// fields.
				JSONArray keys = groupMeta.names();
				for (int i = 0; i < keys.length(); i++) {
					if (!"display_name".equals(keys.get(i)) && !"type".equals(keys.get(i)) && !"fields".equals(keys.get(i))) {
						groupMeta.remove(String.valueOf(keys.get(i)));
					}
				}
			}
			// Always uses the before-criteria key, whichever criteria forParam selected this
			// branch.
			appendExtraFields(modifiedFieldsJSON, "transition.before.criteria");
			metaInfo.put("fields", modifyWFCriteriaAllowedFields(modifiedFieldsJSON, "transition.before.criteria"));
		}else if ("transition.during.mandatory".equals(forParam)){
			JSONObject mandatoryFieldsJSON = getMandatoryFields(metaInfo, true);
			ArrayList restrictedFieldsList = getRestrictedFieldsForInitialTransition();
			Iterator fieldsIterator = mandatoryFieldsJSON.keys();
			while (fieldsIterator.hasNext()) {
				String field = fieldsIterator.next().toString();
				if (restrictedFieldsList.contains(field)) {
					JSONObject fieldJSON = mandatoryFieldsJSON.getJSONObject(field);
					// Restricted fields are only flagged, not removed, so they stay in the
					// mandatory list for non-initial transitions.
					fieldJSON.put("hideForInitialTransition", true);
				}
			}
			metaInfo.put("fields", mandatoryFieldsJSON);
		}else if("transition.during.optional".equals(forParam)){
			JSONObject optionalFieldsJSON = getOptionalFields(metaInfo);
			metaInfo.put("fields", optionalFieldsJSON);
		}
		return metaInfo;
	}

	/**
	 * Builds a new list on each call, so callers can change it without affecting other calls.
	 */
	public ArrayList getRestrictedFieldsForInitialTransition(){
		ArrayList restrictedFields = new ArrayList();
		restrictedFields.add("checklists");
		restrictedFields.add("depends_on_requests");
		restrictedFields.add("note_comments");
		restrictedFields.add("tasks");
		restrictedFields.add("worklog");
		restrictedFields.add("child_requests");
		return restrictedFields;
	}

	/**
	 * script and custom_function are always present. "during" adds negate, "after" adds
	 * notification and webhook, and null or any other value adds nothing more.
	 */
	public JSONObject getActionJson(String forStr) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);

		JSONObject actionJson=new JSONObject();
		actionJson.put("script",new JSONObject().put("display_name",bnd.getString("sdp.request.externalaction.executor.script")));		//No I18N
		JSONObject cfMetaInfo = new JSONObject();
		cfMetaInfo.put("display_name", bnd.getString("dre.execute.function"));		//No I18N
		cfMetaInfo.put("href", "/custom_functions");	//No I18N
		cfMetaInfo.put("type", "lookup");		//No I18N
		actionJson.put("custom_function", cfMetaInfo);
		if(forStr!=null){
			if(forStr.equals("during")){
				actionJson.put("negate",new JSONObject().put("display_name",bnd.getString("sdp.admin.rule.ruleaction.negate")));	//No I18N
			}
			else if(forStr.equals("after")){
				actionJson.put("notification",new JSONObject().put("display_name",bnd.getString("sdp.admin.leftpanel.helpdesk.notificationrules.home1")));	//No I18N
				actionJson.put("webhook",new JSONObject().put("display_name",bnd.getString("common.webhook")));	//No I18N
			}
		}
		return actionJson;
	}

    /**
     * Reduces request field metadata to the fields a workflow rule may use. With forCriteria true
     * it shapes it for conditions: date UDFs and date fields become DATE, current_user is added,
     * and constraints are removed. With false it shapes it for actions: date UDFs are dropped,
     * dependencies are set and update_config is added. A null allowedFields returns metaInfo
     * untouched.
     */
    public JSONObject getModifiedJsonForWorkFlow(JSONObject metaInfo, ArrayList allowedFields, boolean forCriteria, String forStr) throws Exception {
        if (allowedFields == null) {
            return metaInfo;
        }
        JSONObject modifiedJson = new JSONObject();
        Long userId = APIContext.getLoggedInUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
        for (Iterator metaItr = new HashSet(metaInfoObj.keySet()).iterator(); metaItr.hasNext(); ) {
            String fieldKey = metaItr.next().toString();
            com.calvodex.sdpod.v3api.entity.Field field = EntityFields.getFieldByName(Entity.getByName("request"), fieldKey);
            // UDFs are not filtered by allowedFields; every custom field is kept except date UDFs
            // in action mode.
            if ("udf_fields".equals(fieldKey)) {
                JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");
                Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
                JSONObject udfJson = new JSONObject();
                getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                while (udfItr.hasNext()) {
                    String udf_key = udfItr.next().toString();
                    JSONObject udfObj = new JSONObject(udfFieldsObj.getJSONObject(udf_key).toString());
                    if (forCriteria) {
                        if (udf_key.startsWith("udf_date_")) {
                            udfObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
                            udfObj.putOpt("type", FieldType.DATE.getTypeAsStr());
                        }
                        udfJson.put(udf_key, udfObj);
                    } else {
                        if (!udf_key.startsWith("udf_date_")) {
                            // The non-criteria path edits the source UDF object in place, adding
                            // update_config and stripping "fields". The caller's metaInfo changes
                            // too.
                            JSONObject multiSelectJSON = udfFieldsObj.getJSONObject(udf_key);
                            if (multiSelectJSON.has("multiple") && multiSelectJSON.optBoolean("multiple")) {
                                multiSelectJSON.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
                            }
                            udfFieldsObj.getJSONObject(udf_key).remove("fields");
                            udfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                        }
                    }
                }
                JSONObject updatedUdfFields = new JSONObject();
                updatedUdfFields.put("fields", udfJson);
                updatedUdfFields.put("type", "udf");
                updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
                modifiedJson.put("udf_fields", updatedUdfFields);
            } else if (field != null && field.isGroupHolder() && metaInfoObj.optJSONObject(fieldKey) != null) {
                JSONObject subJSON = new JSONObject(metaInfoObj.getJSONObject(fieldKey).toString());
                if ("resolution".equals(fieldKey)) {
                    subJSON.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));
                } else if ("closure_info".equals(fieldKey)) {
                    subJSON.put("display_name", bnd.getString("sdp.request.closure.info"));
                }
                if (subJSON.optJSONObject("fields") != null) {
                    // The recursion filters group members by the same allowedFields, so the list
                    // holds bare member keys. The nested level also gets the href and constraint
                    // handling.
                    JSONObject subFieldsJSON = getModifiedJsonForWorkFlow(subJSON, allowedFields, forCriteria, forStr);
                    // A group whose members were all filtered out is dropped entirely rather than
                    // emitted empty.
                    if (subFieldsJSON != null && !subFieldsJSON.toString().equals("{}")) {
                        subJSON.put("fields", subFieldsJSON);
                        modifiedJson.put(fieldKey, subJSON);
                    }
                }
            } else if ("current_user".equals(fieldKey) && forCriteria) {
                JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
                currentUserObj.remove("href");
                currentUserObj.remove("default_value");
                currentUserObj.remove("form_field");
                currentUserObj.remove("lookup_field");
                currentUserObj.remove("lookup_entity");
                currentUserObj.remove("sortable");
                currentUserObj.remove("partial_field");
                currentUserObj.remove("searchable");
                modifiedJson.put(fieldKey, currentUserObj);
            } else if ((allowedFields == null || allowedFields.contains(fieldKey)) && metaInfoObj.optJSONObject(fieldKey) != null) {
                JSONObject metaInfoField = new JSONObject(metaInfoObj.getJSONObject(fieldKey).toString());
                if ("impact_details".equals(fieldKey)) {
                    metaInfoField.put("display_type", "Multi Line");
                }
                if (!forCriteria) {
                    // Declares the cascade category → subcategory → item for action forms.
                    if ("subcategory".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "category");
                    } else if ("item".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "subcategory");
                    }
                    // User and technician lookups are emitted without their nested sub-field list.
                    if (field != null && ("user".equals(field.getRefEntityName()) || "technician".equals(field.getRefEntityName()))) {
                        metaInfoField.remove("fields");
                    }
                    if (field != null && field.getName().equals("technician")) {
                        // This edits the source "technician" object rather than the copy made
                        // above, so alias_entities also appears in the caller's metaInfo.
                        JSONObject fieldObject = metaInfoObj.getJSONObject("technician");
                        JSONObject alias_entities = new JSONObject();
                        JSONObject groupRole = new JSONObject();
                        groupRole.put("href", "/group_roles");
                        groupRole.put("lookup_entity", "group_role");
                        groupRole.put("lookup_field", "name");
                        groupRole.put("type", "lookup");
                        groupRole.put("display_name", "Group Role");
                        groupRole.put("display_key", "grouprole.si");
                        groupRole.put("mandatory", true);
                        alias_entities.put("group_role", groupRole);
                        fieldObject.put("alias_entities", alias_entities);
                        metaInfoField = fieldObject;
                    }
                }
                modifiedJson.put(fieldKey, metaInfoField);
            }
            // This block is not gated by allowedFields, so in criteria mode every listed date
            // field of DATETIME type is added even when it is not allowed. It rebuilds the entry
            // from the source metadata and replaces any entry written above, retyped as DATE.
            if (forCriteria && DATE_FIELDS.contains(fieldKey) && FieldType.DATETIME == field.getFieldType()) {
                JSONObject metaInfoField = new JSONObject(metaInfoObj.getJSONObject(fieldKey).toString());
                metaInfoField.putOpt("type", FieldType.DATE.getTypeAsStr());
                modifiedJson.put(fieldKey, metaInfoField);
            }
            if (!forCriteria && field != null && field.isCollection() && modifiedJson.has(fieldKey)) {
                JSONObject metaInfoField = modifiedJson.getJSONObject(fieldKey);
                metaInfoField.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
            }
            // Also ignores allowedFields: in criteria mode "site" is always emitted. It is the
            // source object itself, not a copy, so the country retyping also changes the caller's
            // metaInfo.
            if (forCriteria && "site".equals(fieldKey)) {
                JSONObject siteObj = metaInfoObj.optJSONObject("site");
                if (siteObj != null) {
                    JSONObject siteFields = siteObj.optJSONObject("fields");
                    if (siteFields != null) {
                        JSONObject siteCountry = siteFields.optJSONObject("country");
                        if (siteCountry != null) {
                            siteCountry.put("type", "string");
                            siteCountry.put("display_type", "Multi Line");
                        }
                    }
                    modifiedJson.put(fieldKey, siteObj);
                }
            }
        }
        // Runs after all fields are collected, so it sees the final set, including the date and
        // site entries added outside the allowedFields check.
        modifyAllowedValuesHREFInMetaInfoForRules(modifiedJson, forStr);
        if (forCriteria) {
            removeConstraintsInMetaInfo(modifiedJson);
        }
        return modifiedJson;
    }

    /**
     * Lists placeholders through the list API. When allowedValues is null no search criteria are
     * sent, so neither the name nor the "request" module filter applies.
     */
    public JSONArray getPlaceHolders(JSONArray allowedValues, JSONArray fieldsRequired) throws Exception {
        JSONArray placeHolders = new JSONArray();
        JSONArray searchRule = new JSONArray();
        JSONObject searchCrit;
        if (allowedValues != null) {
            searchCrit = new JSONObject();
            searchCrit.put("field", "name");
            searchCrit.put("values", allowedValues);
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);

            searchCrit = new JSONObject();
            searchCrit.put("field", "module");
            searchCrit.put("value", "request");
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", searchRule);
        listInfo.put("fields_required", fieldsRequired);
        APIRequest placeHolderReq = SDPAPIUtil.invokeListAPICall("placeholder", listInfo, null, null, true, true);
        // A null result is treated as no placeholders. Each row must be an EntityBeanObject or the
        // cast below throws.
        JSONObject[] result = (JSONObject[]) placeHolderReq.er.getData();
        if (result == null) {
            result = new JSONObject[0];
        }
        Long[] entityIDs = new Long[result.length];
        EntityBeanObject bean;
        for (int i = 0; i < result.length; i++) {
            bean = (EntityBeanObject) result[i];
            placeHolders.put(bean);
        }
        return placeHolders;
    }

    /**
     * Returns the configured mandatory closing fields, minus those the template's view does not
     * contain. "tasks" and "worklog" are always kept because they are not template fields. A null
     * or empty list is returned as it is.
     */
    public ArrayList getClosingRuleFieldsBasedOnTemplate(Long templateID) throws Exception {
        ArrayList closingRulesMandFields = ConfigurationsUtil.getInstance().getMandatoryUdfFields();
        if (closingRulesMandFields != null && closingRulesMandFields.size() > 0) {
            JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "view");
            Iterator closingRulesIter = closingRulesMandFields.iterator();
            ArrayList fieldsToRemove = new ArrayList();
            while (closingRulesIter.hasNext()) {
                String closingRuleField = (String) closingRulesIter.next();
                if (!templateFieldsJSON.has(closingRuleField) && !closingRuleField.equals("tasks") && !closingRuleField.equals("worklog")) {
                    fieldsToRemove.add(closingRuleField);
                }
            }
            // Removes in place from the list ConfigurationsUtil returned.
            closingRulesMandFields.removeAll(fieldsToRemove);
        }
        return closingRulesMandFields;
    }

    /**
     * Builds {"allowed_values": {apiKey: [{id, name}, ...]}} across the given templates.
     * tempIDList must not be null, and isResourcesRequired must not be null because it is unboxed.
     * An empty list yields {"allowed_values": {}}.
     */
    public JSONObject getAllAllowedValues(ArrayList<Long> tempIDList, Boolean isResourcesRequired, String from) throws Exception {
        JSONObject allAllowedValues = new JSONObject();
        JSONObject allowedValues = new JSONObject();
        ArrayList fieldDetails = null;
        for (Long temp_ID : tempIDList) {
            boolean isService = WOTemplateUtil.getInstance().isCatalogTemplate(temp_ID);
            if (!isService) {
                fieldDetails = WOTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
            } else {
                fieldDetails = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
            }
            for (Iterator fdIter = fieldDetails.iterator(); fdIter.hasNext(); ) {
                FieldDetail fd = (FieldDetail) fdIter.next();
                // Skips fields with no form position. For requesters it also skips fields they
                // cannot edit.
                if (fd.getPosition() == -1 || (ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester") && !fd.getEditable())) {
                    continue;
                }
                // Subcategory and item values are replaced by their full definitions rather than
                // template-limited lists.
                if (fd.getName().equals("SUBCATEGORYID")) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition()));
                } else if (fd.getName().equals("ITEMID")) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition()));
                }
                JSONArray valueArr = new JSONArray();
                String fieldType = fd.getMajorType();
                String apiKey = null;
                Boolean isUDF = fd.getIsUDF();
                if (isUDF) {
                    fieldType = fd.getType();
                    apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, fd.getColumnAliasId());
                } else {
                    // FieldDetail names are mapped back to API keys. System fields missing from
                    // getApiKeyForFieldDetail get a null key and are skipped.
                    Map systemFieldsMap = ServiceDeskUtil.getInstance().reverseMap(getApiKeyForFieldDetail());
                    apiKey = (String) systemFieldsMap.get(fd.getName());
                }
                if (fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0 && apiKey != null) {
                    if (!allowedValues.has(apiKey)) {
                        String val, key;
                        for (Iterator iter = fd.getAllowedValues().iterator(); iter.hasNext(); ) {
                            if (isUDF) {
                                // UDF allowed values are plain values, so the same string serves
                                // as both id and name.
                                val = key = iter.next().toString();
                            } else {
                                CommonListForm f = (CommonListForm) iter.next();
                                key = f.getId();
                                val = f.getName();
                            }
                            JSONObject valueJSON = new JSONObject();
                            valueJSON.put("id", key);
                            valueJSON.put("name", val);
                            valueArr.put(valueJSON);
                        }
                    }
                }
                if (valueArr.length() > 0) {
                    allowedValues.put(apiKey, valueArr);
                }
            }
            if (isService) {
                HashMap serviceAllowedVal = (HashMap) ServiceCatalogUtil.getInstance().getActiveServiceMap();
                JSONArray valueArray = new JSONArray();
                for (Iterator itr = serviceAllowedVal.keySet().iterator(); itr.hasNext(); ) {
                    Long id = (Long) itr.next();
                    JSONObject val = new JSONObject();
                    val.put("id", id);
                    val.put("name", serviceAllowedVal.get(id));
                    valueArray.put(val);
                }
                // Rewritten for every service template from the same active-service map, so the
                // result matches whichever template came last.
                allowedValues.put("service_category", valueArray);
            }
            if (isService && isResourcesRequired) {
                JSONObject resourceJSON = ServiceCatalogUtil.getInstance().getServiceResources(temp_ID, true);
                JSONArray resourcesList = resourceJSON.getJSONArray("resources");
                int len = resourcesList.length();
                for (int i = 0; i < len; i++) {
                    JSONArray questionsList = resourcesList.getJSONObject(i).getJSONArray("questions");
                    int length = questionsList.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject questionObj = questionsList.getJSONObject(index);
                        String answerType = questionObj.get("answerType").toString();
                        Long qid = Long.valueOf(questionObj.getLong("qid"));
                        JSONArray options = questionObj.getJSONArray("options");
                        // Question options are keyed by the question's fieldName. A later question
                        // with the same fieldName replaces an earlier one, and an absent fieldName
                        // gives the key "".
                        if (options.length() > 0) {
                            allowedValues.put(questionObj.optString("fieldName"), options);
                        }
                    }
                }
            }
        }
        allAllowedValues.put("allowed_values", allowedValues);
        return allAllowedValues;
    }

    protected static HashMap<String, String> systemFieldsTableMap = new HashMap<>();

    // API field names mapped to FAFR keys, and request list view column names mapped to API keys
    static {
        ConcurrentHashMap tempFafrKeys = new ConcurrentHashMap<>();
        tempFafrKeys.put("sla", "SLA");
        tempFafrKeys.put("service_category", "SERVICECATEGORY");
        tempFafrKeys.put("template", "TEMPLATE");
        tempFafrKeys.put("created_time", "CREATEDDATE");
        tempFafrKeys.put("due_by_time", "DUEBYDATE");
        tempFafrKeys.put("status", "STATUS");
        tempFafrKeys.put("mode", "MODE");
        tempFafrKeys.put("level", "LEVEL");
        tempFafrKeys.put("priority", "PRIORITY");
        tempFafrKeys.put("technician", "TECHNICIAN");
        tempFafrKeys.put("group", "GROUP");
        tempFafrKeys.put("category", "CATEGORY");
        tempFafrKeys.put("subcategory", "SUBCATEGORY");
        tempFafrKeys.put("item", "ITEM");
        tempFafrKeys.put("site", "SITE");
        tempFafrKeys.put("description", "DESCRIPTION");
        tempFafrKeys.put("subject", "SUBJECT");
        tempFafrKeys.put("email_ids_to_notify", "EMAILCC");
        tempFafrKeys.put("request_type", "REQUESTTYPE");
        tempFafrKeys.put("impact", "IMPACT");
        tempFafrKeys.put("impact_details", "IMPACTDETAILS");
        tempFafrKeys.put("urgency", "URGENCY");
        tempFafrKeys.put("editor", "EDITOR");
        tempFafrKeys.put("service_approvers", "APPROVERS");
        tempFafrKeys.put("approval_status", "APPROVALSTATUS");
        tempFafrKeys.put("assets", "ASSET");
        tempFafrKeys.put("requester", "REQUESTER");
        tempFafrKeys.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
        tempFafrKeys.put("scheduled_end_time", "SCHEDULEDENDTIME");
        tempFafrKeys.put("space", "SPACE");
        tempFafrKeys.put("configuration_items", "CONFIGURATION_ITEMS");
        // Read-only wrapper; puts through FAFR_KEYS throw UnsupportedOperationException.
        FAFR_KEYS = Collections.unmodifiableMap(tempFafrKeys);
        ConcurrentHashMap tempRequestViewClientToAPIKeyMap = new ConcurrentHashMap<>();
        tempRequestViewClientToAPIKeyMap.put("WOID", "id");
        tempRequestViewClientToAPIKeyMap.put("Title", "subject");
        // WOID and PROJECTID both map to "id", so this map cannot be reversed one-to-one.
        tempRequestViewClientToAPIKeyMap.put("PROJECTID", "id");
        tempRequestViewClientToAPIKeyMap.put("TOTAL_COST", "total_cost");
        tempRequestViewClientToAPIKeyMap.put("CreatedDate", "created_time");
        tempRequestViewClientToAPIKeyMap.put("DueBy", "due_by_time");
        tempRequestViewClientToAPIKeyMap.put("LAST_TECH_UPDATE", "last_updated_time");
        tempRequestViewClientToAPIKeyMap.put("CompletedTime", "completed_time");
        tempRequestViewClientToAPIKeyMap.put("FR_DUETIME", "first_response_due_by_time");
        tempRequestViewClientToAPIKeyMap.put("ResolvedTime", "resolved_time");
        tempRequestViewClientToAPIKeyMap.put("Status", "status.name");
        tempRequestViewClientToAPIKeyMap.put("Requester", "requester.name");
        tempRequestViewClientToAPIKeyMap.put("Created By", "created_by.name");
        tempRequestViewClientToAPIKeyMap.put("Group", "group.name");
        tempRequestViewClientToAPIKeyMap.put("Priority", "priority.name");
        tempRequestViewClientToAPIKeyMap.put("RequestType", "request_type.name");
        tempRequestViewClientToAPIKeyMap.put("Urgency", "urgency.name");
        tempRequestViewClientToAPIKeyMap.put("Impact", "impact.name");
        tempRequestViewClientToAPIKeyMap.put("Level", "level.name");
        tempRequestViewClientToAPIKeyMap.put("Category", "category.name");
        tempRequestViewClientToAPIKeyMap.put("Sub Category", "subcategory.name");
        tempRequestViewClientToAPIKeyMap.put("Item", "item.name");
        tempRequestViewClientToAPIKeyMap.put("Mode", "mode.name");
        tempRequestViewClientToAPIKeyMap.put("Department", "department.name");
        tempRequestViewClientToAPIKeyMap.put("Service", "service_category.name");
        // Site, Owner and OnBehalfOf resolve to ".id" paths, while the other lookup columns
        // resolve to ".name".
        tempRequestViewClientToAPIKeyMap.put("Site", "site.id");
        tempRequestViewClientToAPIKeyMap.put("Owner", "technician.id");
        tempRequestViewClientToAPIKeyMap.put("OnBehalfOf", "on_behalf_of.id");
        REQUEST_VIEW_CLIENT_TO_API_KEYMAP = Collections.unmodifiableMap(tempRequestViewClientToAPIKeyMap);
    }

    public static Map<String, String> getApiKeyForFieldDetail() {
        if (systemFieldsTableMap.isEmpty()) {
            systemFieldsTableMap.put("category", "CATEGORYID");
            systemFieldsTableMap.put("subcategory", "SUBCATEGORYID");
            systemFieldsTableMap.put("item", "ITEMID");
            systemFieldsTableMap.put("status", "STATUSID");
            systemFieldsTableMap.put("mode", "MODEID");
            systemFieldsTableMap.put("priority", "PRIORITYID");
            systemFieldsTableMap.put("site", "SITEID");
            systemFieldsTableMap.put("group", "GROUPID");
            systemFieldsTableMap.put("level", "LEVELID");
            systemFieldsTableMap.put("technician", "TECHNICIANID");
            systemFieldsTableMap.put("request_type", "REQUESTTYPEID");
            systemFieldsTableMap.put("impact", "IMPACTID");
            systemFieldsTableMap.put("impact_details", "IMPACTDETAILS");
            systemFieldsTableMap.put("urgency", "URGENCYID");
            systemFieldsTableMap.put("resolution", "RESOLUTION");
            systemFieldsTableMap.put("subject", "TITLE");
            systemFieldsTableMap.put("description", "DESCRIPTION");
            systemFieldsTableMap.put("asset", "ASSET");
            systemFieldsTableMap.put("service_category", "SERVICE");
        }
        return systemFieldsTableMap;
    }
    private JSONObject getDetailJSON(String urlName, String entity, Long entityId, Long userId) throws Exception
    {
    	// On any failure the error is logged and this empty object is returned instead of an
    	// exception.
    	JSONObject reqAssoJson = new JSONObject();
	    try
	    {
	    	// The path is built from the name as the caller passed it, before the renames below.
	    	// So "summary" stays in the URL, while only the entity lookup uses "request_summary".
	    	NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/"+entity +"/"+ entityId + "/" + urlName);

			if("summary".equals(urlName))
			{
				urlName = "request_summary";
			}
			else if("worklog_timers".equals(urlName))
			{
				urlName="worklog_timer";
			}
			
			Entity eref = Entity.getByName(urlName);
	        APIHandler handler =  EntityLocator.getEntityHandler(eref);
	        
	        InputData data = new InputData(eref, (JSONObject)null); 
	        APIRequest apiRequest = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
	        // Authorization is skipped for this internal fetch, so callers must decide themselves
	        // whether the user may see the result.
	        apiRequest.requestPolicy.skipAuthorization = Boolean.TRUE;
	        handler.handleAPICall(apiRequest);
	        reqAssoJson = apiRequest.result.getResultJSON(EntityOperation.GET);
  	    }
	    catch(Exception e)
	    {
	    	logger.log(Level.SEVERE, "Error occurred while fetching {0} details", urlName);
	    	e.printStackTrace();
	    }
	    return reqAssoJson;

    }
    
	/**
	 * The shared map itself is returned, so any change made by a caller is seen by every other
	 * caller.
	 */
	public static Map getFAFRKeys() 
	{
		return FAFR_KEYS;
	}
    
    
	public static Map getRequestViewClientToApiKeyMap() 
	{
		return REQUEST_VIEW_CLIENT_TO_API_KEYMAP;
	}
	
	public static String getRequestViewClientToApiKey(String clientKey) throws Exception
	{
		String apiKey = "id";
		// The "UDF_" match is tested anywhere in the key, not only as a prefix. Unknown non-UDF
		// keys fall back to "id".
		if(clientKey.indexOf("UDF_") > -1)
		{
			apiKey = "udf_fields." + WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(clientKey);
		}
		else {
			String apiKeyFromMap = (String) getRequestViewClientToApiKeyMap().get(clientKey);
			if(apiKeyFromMap != null) {
				apiKey = apiKeyFromMap;
			}
		}
		return apiKey;
	}
	
	private JSONObject getSortInfoJson(String sortField, String sortOrder)
	{
		JSONObject sortInfoJSON = new JSONObject();
		sortInfoJSON.put("sort_field", sortField);
		sortInfoJSON.put("sort_order", sortOrder);
		return sortInfoJSON;
	}
	
	//Fetches the length and number-only constraints of single/multi line fields and 
	//the max selectable options of multiSelect/CheckBox fields
	public JSONObject getUDFConstraints (String fieldName, String tableName, String columnName)throws Exception
	{
		JSONObject constraintObj = new JSONObject();
		
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_"))
		{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName); 
			
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
				Row udfRow = udfDO.getRow("ColumnAliases",udfCriteria);
				if(udfRow!=null){
					// Unboxing means a null FIXED_LENGTH would throw. A value of -1 marks no fixed
					// length. For example, 10 gives exact_length "10", and -1 on a udf_sline_
					// field gives max_length "3500". A udf_long_ field with -1 gets no length key
					// at all.
					int fixed_length = (Integer)udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric = (Boolean)udfRow.get("ONLY_NUMERIC");
					if(fixed_length!=-1){
						constraintObj.put("exact_length", String.valueOf(fixed_length));
						
					}else if(fieldName.startsWith("udf_sline_")){
						constraintObj.put("max_length", "3500");
					}
					// number_only is reported only for single-line fields. The Boolean is unboxed,
					// so a null ONLY_NUMERIC would throw.
					if(fieldName.startsWith("udf_sline_") && onlyNumeric){
						constraintObj.put("number_only",onlyNumeric);
					}
				}
			}
		}
		
		if(fieldName.startsWith("udf_mline_"))
		{
			constraintObj.put("max_length", "3500");
		}

		if(fieldName.startsWith("udf_multiselect_"))
		{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName); 
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
				Row udfRow = udfDO.getRow("ColumnAliases",udfCriteria);
				if(udfRow!=null){
					String fieldType =(String) udfRow.get("FIELD_TYPE");
					String globalConfigCategory = "Multi_Select_Additional_Field";
					if("CheckBox".equals(fieldType)){
						globalConfigCategory = "CheckBox_Additional_Field";
					}
					// The config value must be numeric, or parseInt throws NumberFormatException.
					// CheckBox fields read their limit from a separate category.
					int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", globalConfigCategory));
					constraintObj.put("maxValues",maxOptions);
				}
			}
		}
		
		return constraintObj;
	}	
	
	public HashSet<String> getFieldsFromSearchCriteria(JSONObject searchCriteria)throws Exception
	{
		HashSet<String> fieldSet = new HashSet<String>();
		
		// A missing, null or empty "field" gives null rather than an empty set.
		if(searchCriteria == null ||searchCriteria==JSONObject.NULL || !searchCriteria.has("field") || searchCriteria.isNull("field") || searchCriteria.optString("field").isEmpty())
		{
			return null;
		}

		fieldSet.add(searchCriteria.optString("field"));
		JSONArray children = searchCriteria.optJSONArray("children");
		
		// Only a flat, single-field criteria is accepted. Any nested children are rejected with
		// error 4001, so the returned set never holds more than one field.
		if(children != null && children.length() > 0)
		{
			throw new SDPAPIException(4001, "search_criteria");
		}
		
		return fieldSet;
	
	}
	
	public String[] getStringArrayFromJson(JSONArray array) throws Exception
	{
		// An empty or null array gives null, not a zero-length array.
		if(array==null || array.length() == 0)
		{
			return null;
		}
		
		String[] strArray = new String[array.length()];
		
		for (int i=0; i<array.length(); i++){
		    strArray[i]=array.get(i).toString();
		}
		
		return strArray;
	}
	
	/*
    * Pick the i18n message for the fields being requested
    * Pick the label if available in the template fields
    * Else use the field name
    */
   public ArrayList<String> getI18nedListForFields(ArrayList<String> fields, JSONObject templateFields, Long loggedInUserID) throws Exception
   {
	   
	   // If any argument is null, the whole result is null.
	   if(fields == null || templateFields == null || loggedInUserID == null)
	   {
		   return null;
	   }
	   
	   ArrayList<String> returnFieldList = new ArrayList<String>();
   
	   for(int i=0; i<fields.size(); i++)
	   {
		   String fieldName = fields.get(i);
		   
		   if(fieldName.startsWith("udf_fields"))
		   {
			   // replaceFirst takes a regex, so the dot matches any single character. For example,
			   // "udf_fields.udf_sline_5" becomes "udf_sline_5".
			   fieldName = fieldName.replaceFirst("udf_fields.", "");   
		   }
		   
		   JSONObject fieldJSON = templateFields.optJSONObject(fieldName);
		   
		   String i18NedFieldName =  null;
		   if(fieldName.equalsIgnoreCase("tasks"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("sdp.admin.request.close.rule.completetasks", null, loggedInUserID);
		   }
		   else if(fieldName.equalsIgnoreCase("checklists"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("closingrules.checklists.verified", null, loggedInUserID);
		   }
		   else if(fieldName.equalsIgnoreCase("worklog"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("sdp.requests.common.worklog", null, loggedInUserID);
		   }
		   else if(fieldName.equalsIgnoreCase("depends_on_requests"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("request.mandatory.dependency.notcompleted", null, loggedInUserID);
		   }
		   else
		   {
			   i18NedFieldName = (fieldJSON != null && fieldJSON.has("label")) ? fieldJSON.optString("label") : fieldName;
			   
			   // Labels of udf_ and res_ fields are shown as they are. Every other label, or the
			   // bare field name, is treated as an i18n key.
			   if(!fieldName.startsWith("udf_") && !fieldName.startsWith("res_"))
			   {
				   i18NedFieldName = FlowBuilderUtil.getI18NedMessage(i18NedFieldName, null, loggedInUserID);
			   }
		   }
		   
		   // Exactly one entry is added per input, so inserting at i appends. The output keeps the
		   // input's order and size.
		   returnFieldList.add(i, i18NedFieldName);
	   }
		
	   return returnFieldList;
   }
   
   public boolean updateSGTViaAPI(Long ownerId, Long siteId, Long groupId, Long woId) throws Exception
   {
	   Boolean isAssignSuccess = false;
	   APIRequest assignRequest=null;
	   WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
	   try
	   {
		   woBean.setWorkOrderID(woId);
		   // A zero id means that field is not set on the bean. The ids are unboxed here, so a
		   // null id throws NullPointerException.
		   if(ownerId != 0l)
		   {
			   woBean.setTechnicianID(ownerId);
		   }
		   if(groupId != 0l)
		   {
			   woBean.setGroupID(groupId);
		   }
		   if(siteId != 0l)
		   {
			   woBean.setSiteID(siteId);
		   }
			HashMap transientMap = new HashMap<>();
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			woTransObj.setSkipTemplateMandatoryForListView(Boolean.TRUE);
			// The transient object travels to the update under the WORKORDER_TRANSIENT_OBJECT key,
			// carrying the template-mandatory skip flag set above.
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
			assignRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, woBean, null, null, false, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true,transientMap);
	   }
	   catch(Exception e)
	   {
		   logger.log(Level.WARNING, "Exception while updating SGT");
		   e.printStackTrace();
	   }
	   finally
	   {
		   JSONObject responseObj = assignRequest.er.getResultJSON(EntityOperation.GET);
		   // The result is true only when response_status.status is exactly "success". A missing
		   // status block counts as failure.
		   if(responseObj.has("response_status"))
		   {
			   JSONObject output = responseObj.getJSONObject("response_status");
			   String status = output.getString("status");
			   if("success".equals(status))
				{
					isAssignSuccess = true;
				}	
		   }
	   }
	   return isAssignSuccess;
   }
   
   
   public JSONArray getRequestSLAEscalations(Long woId) throws Exception
   {
       JSONArray slaEscalations = new JSONArray();
       
       DataObject reqSLAEscDO = woUtil.getRequestSLAEscalationsDO(woId);
       if(reqSLAEscDO != null && reqSLAEscDO.containsTable("RequestSLAEscalations"))
       {
           Iterator<Row> slaIter = reqSLAEscDO.getRows("RequestSLAEscalations");
           while(slaIter.hasNext()){
        	   
               Row reqSLAEscRow = slaIter.next();
               Long escalationId = (Long)reqSLAEscRow.get("ESCALATIONID");
               // An escalation row with no matching SLAEscalation row is skipped rather than
               // reported.
               Row slaEscRow = reqSLAEscDO.getRow("SLAEscalation",new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, QueryConstants.EQUAL));
            	   
               if(slaEscRow != null)
               {
                   JSONObject escJson = new JSONObject();
                   
                   String type = (String)slaEscRow.get("ESCALATION_TYPE");
                   Long level = (Long)slaEscRow.get("LEVEL");
                   Long escTime = (Long)reqSLAEscRow.get("ESCALATIONTIME");
                   
                   escJson.put("id", escalationId);
                   escJson.put("escalation_time", SDPAPIUtil.getDateTimeObject(escTime));
                   escJson.put("sla_type", type);
                   escJson.put("sla_level", level);
                   
                   slaEscalations.put(escJson);
               }
           }
       }
       return slaEscalations;
   }
	
	public JSONArray getRequestOLADetails(Long woId)throws Exception
	{
		JSONArray olaDetails = new JSONArray();
		JSONObject ola;
		try
		{
			DataObject olaDO = woUtil.getRequestOLADetailsDO(woId);
			// Any failure is logged, and the entries gathered up to that point are still returned.
			if(olaDO != null && !olaDO.isEmpty() && olaDO.containsTable("WO_Group_OLA_Info"))
			{
				Iterator itr = olaDO.getRows("WO_Group_OLA_Info");
				Row row;
				while(itr.hasNext())
				{
					row = (Row)itr.next();
					ola = new JSONObject();
					
					Row groupRow = olaDO.getRow("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), QueryConstants.EQUAL));
					if(groupRow != null)
					 {
						 // The group is included only when its QueueDefinition row is present.
						 ola.put("group", new JSONObject().put("id", row.get("QUEUEID")).put("name", groupRow.get("QUEUENAME")));
					}
					 ola.put("Violated", row.get("IS_VIOLATED"));
					 ola.put("is_current_group", row.get("IS_CURRENT_GROUP"));
					 Long violationTime = (Long)row.get("VIOLATION_TIME");
					 // A zero timestamp or duration means unset and is omitted, the same as null.
					 if(violationTime != null && !violationTime.equals(0L))
					 {
						 ola.put("violation_time", SDPAPIUtil.getDateTimeObject(violationTime));
					 }
					 Long assignedTime = (Long)row.get("ASSIGNED_TIME");
					 if(assignedTime != null && !assignedTime.equals(0L))
					 {
						 ola.put("assigned_time", SDPAPIUtil.getDateTimeObject(assignedTime));
					 }
					 Long completionTime = (Long)row.get("COMPLETED_TIME");
					 if(completionTime != null && !completionTime.equals(0L))
					 {
						 ola.put("completed_time", SDPAPIUtil.getDateTimeObject(completionTime));
					 }
					 Long timeSpent = (Long)row.get("TIMESPENT");
					 if(timeSpent != null && !timeSpent.equals(0L))
					 {
						 ola.put("time_spent", WorkOrderUtil.getDisplayTime(timeSpent.longValue()));
					 }
					 Long allowedTime = (Long)row.get("ALLOWED_TIME");
					 if(allowedTime != null && !allowedTime.equals(0L))
					 {
						 ola.put("allowed_time", WorkOrderUtil.getDisplayTime(allowedTime.longValue()));
					 }
					 olaDetails.put(ola);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while fetching OLA details for workorderId : {0}", new Object[]{woId});
			e.printStackTrace();
		}
		return olaDetails;
	}
	
	public void removeInvalidFieldsAndTransformBean(WorkOrder woBean, String userType, Boolean skipTransformForInternalGET) throws Exception
	{
	    logger.log(Level.INFO,"Inside removeInvalidFieldsAndTransformBean method");
	    
	    if(HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID()))
		{
	    	woBean.remove("is_fcr");
	    }
	    if(woBean.getStatusColor() == null)
		{	
	   		woBean.setStatusColor(null);
		}
		if(woBean.getPriorityColor() == null)
		{
			woBean.setPriorityColor(null);
		}
		// An empty description and the "-" impact placeholder are both reported as null.
		if("".equals(woBean.getDescription()))
		{
			woBean.setDescription(null);
		}
		if("-".equals(woBean.getImpactDetails()))
		{
			woBean.setImpactDetails((String)null);
		}
		
		// The flag is unboxed, so null throws. Internal GETs keep raw time values and drop only an
		// empty linked_to_request.
		if(!skipTransformForInternalGET)
		{
		    handleDateTimeValues(woBean);
			
			if("requester".equalsIgnoreCase(userType))
		    {
				// Requesters lose every field in this list, resolved against the request entity.
				ArrayList<String> fieldStrings = getFieldsNotAllowedForRequesterGET();
		        for (String fieldName : fieldStrings) {
		        	Field f = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
		        	woBean.remove(f);
				}
		    }
		}
		else {
			if (woBean.has("linked_to_request") && woBean.optJSONObject("linked_to_request") == null)
			{
				woBean.remove("linked_to_request");
			}
		}

		// These removals run on both paths, after the transforms above.
		WorkOrderValidationUtil.getInstance().removeCostDetailsIfNotNeeded(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnSettings(woBean);
	}

	public ArrayList<String> getFieldsNotAllowedForRequesterGET() throws Exception
	{
		ArrayList<String> fieldStrings =  WorkOrderValidationUtil.getInstance().getExtraFieldsAllowedForTechnician();
        // For calls made as the system user, workflow fields are taken out of the hidden list, so
        // they stay visible.
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getAPIRequest().userId)) {
			fieldStrings.removeAll(RequestFlowBuilderUtil.getWorkFlowFields());
		}
		fieldStrings.add("closure_comments");
		fieldStrings.add("closure_code");
		fieldStrings.add("add_to_linked_requests");
		fieldStrings.add("submitted_by");
		fieldStrings.add("submitted_on");
		if(!hdSdUtil.showProjAssociationtoRequester()){
			fieldStrings.add("has_project");
		}
		if("false".equals(hdSdUtil.getShowApprovalTab()))
		{
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(woTransObj == null || (!woTransObj.isNMIPreview() && !woTransObj.getFromApproval()))	// allow api call from NMI & approvals preview  
			{
				fieldStrings.add("approval_status");
			}
		}
		String userTypeAllowedToView  = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView","ServiceCost");
		// The cost fields are hidden unless the config value is exactly "Requesters".
		if(!"Requesters".equals(userTypeAllowedToView))
		{
			fieldStrings.add("total_cost");
			fieldStrings.add("service_cost");
		}
		fieldStrings.add("tags");
		return fieldStrings;
	}
	
	
	
	public void handleDateTimeValues(WorkOrder woBean) throws Exception
	{
	    Long statusID = woBean.getStatusID();

	    // A due-by time of -1 is a sentinel and is cleared to null. For example, a stored -1 means
	    // no due time.
	    if (woBean.getDueByTime() != null && "-1".equals(woBean.getDueByTime().toString())) {
	    	woBean.setDueByTime(null);
	    }
	    if (woBean.getFRDueByTime() != null && "-1".equals(woBean.getFRDueByTime().toString())) {
	    	woBean.setFRDueByTime(null);
	    }

	    // Pending requests drop time_elapsed. Other requests get a display_value, which requires
	    // the time_elapsed object to be present whenever the raw value is.
	    if(!HdServiceDeskUtil.getInstance().getIsPending(statusID))
		{
	    	if(woBean.getTimeSpentOnReq() != null)
			{
	    		String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
	    		
	    		JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
	    		
				time_elapsed.put("display_value", display_val);
			}
		}
		else
		{
			woBean.remove("time_elapsed"); 	
		}
		
		// A null status removes all three age fields, the same as a pending status.
		if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID))
		{
			if(woBean.getTotalUnassignedTime() != null )
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTotalUnassignedTime());
				JSONObject total_unassigned_time = woBean.optJSONObject("total_unassigned_time");
				total_unassigned_time.put("display_value", display_val);
			}
			if(woBean.getAgeAfterViolation() != null )
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterViolation());
				JSONObject age_after_violation = woBean.optJSONObject("age_after_violation");
				age_after_violation.put("display_value", display_val);
			}
			if(woBean.getAgeAfterSLAResponseViolation() != null)
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterSLAResponseViolation());
				JSONObject time_elapsed = woBean.optJSONObject("age_after_sla_response_violation");
				time_elapsed.put("display_value", display_val);
			}
		}
		else
		{
			woBean.remove("total_unassigned_time");
			woBean.remove("age_after_violation");
			woBean.remove("age_after_sla_response_violation");
		}
		
		// The elapsed response time is kept only once the request has been responded to.
		if(woBean.getRespondedTime() != null)
		{
			if(woBean.getResponseTimeElapsed() != null)
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getResponseTimeElapsed());
				JSONObject time_elapsed = woBean.optJSONObject("response_time_elapsed");
				time_elapsed.put("display_value", display_val);
			}
		}
		else
		{
			woBean.remove("response_time_elapsed");
		}

	
		// Timestamps that are unset are dropped from the output instead of being sent as null.
		if(woBean.getResolvedTime() == null)
		{
			woBean.remove("resolved_time");
		}

		if(woBean.getCompletedTime() == null)
		{
			woBean.remove("completed_time");
		}

		if(woBean.getRespondedTime() == null)
		{
			woBean.remove("responded_time");
		}

		if(woBean.getOnHoldTime() != null )
		{
			String display_val = WorkOrderUtil.getDisplayTime(woBean.getOnHoldTime());
			JSONObject time_elapsed = woBean.optJSONObject("onhold_time");
			time_elapsed.put("display_value", display_val);
		}
		else
		{
			woBean.setOnHoldTime(null);
		}
	}

    /**
     * Maps a requested field to the extra fields that must be fetched with it. Technicians get
     * more status fields, plus the linked-request and notification-status entries.
     */
    public static HashMap getDependentFieldsList(String userType) throws Exception {
        HashMap<String, ArrayList<String>> fieldsToBeAlwaysFetchedList = new HashMap<String, ArrayList<String>>();
        ArrayList<String> statusFields = new ArrayList<String>();
        statusFields.add("created_time");
        statusFields.add("responded_time");
        statusFields.add("completed_time");
        statusFields.add("due_by_time");
        statusFields.add("is_overdue");
        statusFields.add("is_first_response_overdue");
        statusFields.add("resolved_time");
        // Editing-state fields exist only when the ServiceCatalog module is enabled.
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            statusFields.add("is_editing_completed");
        }
        if ("Technician".equalsIgnoreCase(userType)) {
            statusFields.add("first_response_due_by_time");
            statusFields.add("is_fcr");

            statusFields.add("onhold_scheduler.change_to_status");
            statusFields.add("onhold_scheduler.held_by");
            statusFields.add("onhold_scheduler.scheduled_time");

            if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				statusFields.add("editor");
				statusFields.add("editing_status");
			}
        }

        fieldsToBeAlwaysFetchedList.put("status",statusFields);

        ArrayList<String> subjectDep = new ArrayList<String>();
        subjectDep.add("category");
        subjectDep.add("short_description");

        fieldsToBeAlwaysFetchedList.put("subject", subjectDep);

        if ("Technician".equalsIgnoreCase(userType)) {
            ArrayList<String> LinkedRequestFields = new ArrayList<String>();
            LinkedRequestFields.add("linked_to_request.link_comments");
            LinkedRequestFields.add("linked_to_request.request");
            LinkedRequestFields.add("has_linked_requests");
            fieldsToBeAlwaysFetchedList.put("linked_to_request", LinkedRequestFields);

            ArrayList<String> notificationStatusFields = new ArrayList<String>();
            notificationStatusFields.add("unreplied_count");
            fieldsToBeAlwaysFetchedList.put("notification_status",notificationStatusFields);

        }
        return fieldsToBeAlwaysFetchedList;
    }

    public void getAllowedTemplateUDF(Long templateID, Map<String, Field> fieldsFound, String source, Long userId) throws Exception {
        if (templateID == null || fieldsFound == null) {
            return;
        }
        // The keys are copied first because fieldsFound is modified while they are iterated.
        // Removing through the live key view's iterator would throw
        // ConcurrentModificationException.
        HashSet udfList = new HashSet(fieldsFound.keySet());
        JSONObject templateJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, userId, source, ServiceDeskUtil.getInstance().getUserType(userId));
        // If the template yields no JSON, every field is kept. Otherwise only fields named in the
        // template survive.
        if (templateJSON != null) {
            Iterator iterator = udfList.iterator();
            while (iterator.hasNext()) {
                String src = (String) iterator.next();
                if (!templateJSON.has(src)) {
                    fieldsFound.remove(src);
                }
            }
        }
    }

    public Boolean isCloseWithoutNotifEnabled(WorkOrder inputBean) {
        Boolean retVal = false;
        return retVal;
    }

    public Boolean getIsOLAViolated(Long woId, Long queueId) throws Exception {
        // The lookup is for one request in one queue. When no row exists, the result is false.
        Criteria ctOlaInfoCR = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
        ctOlaInfoCR = ctOlaInfoCR.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, 0));
        DataObject woGrpDO = DataAccessUtil.getInstance().get("WO_Group_OLA_Info", ctOlaInfoCR);
        if (woGrpDO.containsTable("WO_Group_OLA_Info")) {
            return (Boolean) woGrpDO.getFirstValue("WO_Group_OLA_Info", "IS_VIOLATED");
        }
        return Boolean.FALSE;
    }

    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) throws Exception {
        JSONObject messageJson = new JSONObject();
        try {
            // Only the first message of the first entity is reported. An empty list throws at
            // get(0); this is caught below, and an empty object is returned.
            if (apiRequest != null && apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                List<EntityMessages> entityMessages = apiRequest.er.getMessages();
                if (entityMessages != null && entityMessages.get(0) != null) {
                    EntityMessages entityErrorMessage = entityMessages.get(0);
                    List<Message> messages = entityErrorMessage.getMessages();
                    if (messages != null && messages.get(0) != null) {
                        Message message = messages.get(0);
                        messageJson.put("status_code", String.valueOf(message.getErrorCode()));
                        messageJson.put("message", message.getMessageJSON().optString("message"));
                        messageJson.put("fields", message.getMessageJSON().optString("fields"));
                        messageJson.put("field", message.getMessageJSON().optString("field"));
                    }
                }
            }
        } catch (Exception ex) {
            // Failures here are only logged, so callers always get a JSONObject, which may be
            // empty or partly filled.
            logger.log(Level.SEVERE, "Exception while parsing api failure message");
        }
        return messageJson;
    }
    //Get max fields for selection
    public Long getMaxSelectableFieldsInClient() {
        Long maxSelectableFields = null;
        try {
            Long maxAllowedFieldsRequired = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_fields_required", "50"));
            maxSelectableFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_Client_fields_required", "25"));
            // The client limit is capped at the total field limit minus 25, and the capped value
            // is written back to global config. For example, a total of 50 and a client value of
            // 30 store 25. The defaults (50 and 25) give 25, so nothing is written.
            if (maxSelectableFields > maxAllowedFieldsRequired - 25) {
                maxSelectableFields = maxAllowedFieldsRequired - 25;
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("request_max_limit", "Request_GETALL_Client_fields_required", maxSelectableFields.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting getMaxSelectableFieldsInClient : {0}", ex);
            ex.printStackTrace();
        }
        // This is null if the config values cannot be read or parsed.
        return maxSelectableFields;
    }

    public JSONArray getAllRequestPublicConversations(Long woId, boolean skipValidation, Long userId, HashMap transientMap, boolean forMove) throws Exception {
        logger.log(Level.INFO, "Inside getAllRequestPublicConversations method");
        HashMap parent = new HashMap();
        parent.put("entity", "requests");
        parent.put("id", woId);
        LinkedList inputLinkedList = new LinkedList();
        inputLinkedList.add(parent);
        parent = new HashMap();
        parent.put("entity", "conversations");
        inputLinkedList.add(parent);
        JSONObject input = new JSONObject();
        // Moves and approvals widen the listing to include system notifications and notes.
        if (forMove) {
            input.put("system_notifications", true);
            input.put("notes", true);
            input.put("forMove", forMove);
        }
        if (transientMap.containsKey("fromApproval")) {
            boolean fromApproval = (Boolean) transientMap.get("fromApproval");
            if (fromApproval) {
                input.put("system_notifications", true);
                input.put("notes", true);
                input.put("fromApproval", true);

            }
        }
        JSONObject conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, input);
        NavigationInfo reqInfo = null;
        NavigationInfo notifyNav = null;
        JSONArray publicAllConvArray = new JSONArray();
        JSONArray convArray = conv.getJSONArray("conversations");
        for (int j = 0; j < convArray.length(); j++) {
            JSONObject detail = new JSONObject();
            detail = convArray.getJSONObject(j);
            Long id = detail.getLong("id");
            String type = detail.get("type").toString();
            JSONObject getJSON = new JSONObject();
            // Notes and notifications are fetched one by one through their own GET calls. The
            // results are merged in listing order.
            if ("notes".equals(type)) {
                reqInfo = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notes/" + id);
                APIRequest notesApiRequest = SDPAPIUtil.invokeAPICall("request_note", id, EntityOperation.GET, null, reqInfo, null, null, skipValidation, true, false, userId, false, transientMap, false);
                getJSON = notesApiRequest.er.getResultJSON(EntityOperation.GET);
                JSONObject noteDetail = getJSON.getJSONObject("note");
                // The listing type is copied onto each note so that entries in the merged array
                // can be told apart.
                noteDetail.put("type", type);
                publicAllConvArray.put(noteDetail);
            } else {
                parent = new HashMap();
                parent.put("entity", "requests");
                parent.put("id", woId);
                inputLinkedList = new LinkedList();
                inputLinkedList.add(parent);
                parent = new HashMap();
                parent.put("entity", "notifications");
                parent.put("id", id);
                inputLinkedList.add(parent);
                JSONObject inputJSON = new JSONObject();
                inputJSON.put("type", type);
                inputJSON.put("forMove", forMove);
                if (transientMap != null && transientMap.containsKey("approvalKey")) {
                    inputJSON.put("approvalKey", transientMap.get("approvalKey"));
                }
                notifyNav = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notifications/" + id);
                APIRequest notifyAPIRequest = SDPAPIUtil.invokeAPICall("request_notification", id, EntityOperation.GET, null, notifyNav, null, null, skipValidation, true, false, userId, false, transientMap, false);
                JSONObject notifyObj = notifyAPIRequest.er.getResultJSON(EntityOperation.GET);
                // A notification that comes back absent or null is skipped rather than added.
                if (notifyObj.has("notification") && notifyObj.optJSONObject("notification") != null) {
                    publicAllConvArray.put(notifyObj.optJSONObject("notification"));
                }
            }
        }
        return publicAllConvArray;
    }

    public void validateCSI(WorkOrder inputBean, ArrayList toFill, JSONObject templateFields) throws Exception {
        Boolean isCatCompatible = false;
        Boolean isSubCatCompatible = false;
        Boolean isItemCompatible = false;
        String category = null;
        String subCategory = null;
        String item = null;
        if (inputBean.has("category")) {
            JSONObject jsonObject = inputBean.getJSONObject("category");
            Long categoryId = CSIUtil.getInstance().getCategoryId(jsonObject.getString("name"));
            if (categoryId != null) {
                category = String.valueOf(categoryId);
            }
            // A subcategory is only resolved under a resolved category, and an item only under a
            // resolved subcategory. A name that fails to resolve leaves that level and the levels
            // below it null.
            if (inputBean.has("subcategory") && category != null) {
                jsonObject = inputBean.getJSONObject("subcategory");
                Long subCategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(jsonObject, categoryId, null);
                if (subCategoryId != null) {
                    subCategory = String.valueOf(subCategoryId);
                }
                if (inputBean.has("item") && subCategory != null) {
                    jsonObject = inputBean.getJSONObject("item");
                    Long itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(jsonObject, categoryId, subCategoryId, null);
                    if (itemId != null) {
                        item = String.valueOf(itemId);
                    }
                }
            }
        }
        // In the CSI model, each category id key maps to an array whose element 1 is an object
        // keyed by subcategory id. Each subcategory entry holds its items the same way. Keys are
        // strings, which is why the ids above are kept as strings.
        JSONObject csiJSON = WorkOrderUtil.getInstance().getCSIModel();
        JSONArray catArr;
        JSONObject subCatJsonObject;
        JSONArray subCatArr;
        Iterator catIter = csiJSON.keys();
        if (csiJSON != null && category != null) {
            while (catIter.hasNext()) {
                String catId = (String) catIter.next();
                if (catId.equals(category)) {
                    isCatCompatible = true;
                    if (subCategory == null) {
                        // The category matched but no subcategory was given, so there is nothing
                        // deeper to check.
                        break;
                    }
                    catArr = csiJSON.getJSONArray(catId);
                    subCatJsonObject = catArr.getJSONObject(1);
                    Iterator subCatIter = subCatJsonObject.keys();
                    while (subCatIter.hasNext()) {
                        String subCatId = (String) subCatIter.next();
                        if (subCatId.equals(subCategory)) {
                            isSubCatCompatible = true;
                            if (item == null) {
                                break;
                            }
                            subCatArr = subCatJsonObject.getJSONArray(subCatId);
                            JSONObject itemJsonObject = subCatArr.getJSONObject(1);
                            Iterator itemIter = itemJsonObject.keys();
                            while (itemIter.hasNext()) {
                                String itemId = (String) itemIter.next();
                                if (itemId.equals(item)) {
                                    isItemCompatible = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Removal cascades downward: an incompatible category also drops subcategory and item, and
        // an incompatible subcategory also drops item. Each removed field is passed with toFill
        // and the template fields to includeMandatoryFieldsInList.
        if (isCatCompatible == false) {
            if (inputBean.has("category")) {
                inputBean.remove("category");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("category", toFill, templateFields);
            }
            if (inputBean.has("subcategory")) {
                inputBean.remove("subcategory");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
            }
            if (inputBean.has("item")) {
                inputBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        } else if (isSubCatCompatible == false) {
            if (inputBean.has("subcategory")) {
                inputBean.remove("subcategory");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
            }
            if (inputBean.has("item")) {
                inputBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        } else if (isItemCompatible == false) {
            if (inputBean.has("item")) {
                inputBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        }
    }

    public void validateSGT(WorkOrder inputBean) throws Exception {
        Long siteId = null;
        String groupId = null;
        Long techId = null;
        try {
            // Ids set directly on the bean take precedence. A failure reading them leaves the rest
            // null so that names are resolved below.
            siteId = inputBean.getSiteID();
            groupId = inputBean.getGroupID() != null ? inputBean.getGroupID().toString() : null;
            techId = inputBean.getTechnicianID();
        } catch (Exception e) {
        }
        String siteName = "";
        String groupName = "";
        String techName = "";
        if (inputBean.has("site")) {
            JSONObject jsonObject = inputBean.getJSONObject("site");
            siteName = jsonObject.optString("name");
        }
        if (inputBean.has("group")) {
            JSONObject jsonObject = inputBean.getJSONObject("group");
            groupName = jsonObject.optString("name");
        }
        if (inputBean.has("technician")) {
            JSONObject jsonObject = inputBean.getJSONObject("technician");
            techName = jsonObject.optString("name");
        }
        if (siteId == null && !siteName.equals("")) {
            siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
        }
        if (groupId == null && !groupName.equals("")) {
            // The group name is resolved within the site found above, which may still be null.
            groupId = QueueUtil.getInstance().getQueueID(groupName, siteId);
        }
        if (techId == null && !techName.equals("")) {
            techId = ServiceDeskUtil.getInstance().getUserID(techName);
        }
        logger.log(Level.INFO, "SGT before validation. Site: {0}, Group: {1}, Technician: {2}", new Object[]{siteId, groupId, techId});
        // Site, group and technician are packed into a 3-bit mask: site is 4, group is 2,
        // technician is 1. For example, a known site and technician with no group give 4 | 1 = 5.
        // Mask 4 (site only) has no case, so a lone site is left as sent.
        int s = siteId == null ? 0 : 4;
        int g = groupId == null ? 0 : 2;
        int t = techId == null ? 0 : 1;
        int sgt = s | g | t;
        switch (sgt) {
            // Nothing resolved to an id, so any site, group and technician names in the input are
            // all removed.
            case 0:
                if (inputBean.has("site")) {
                    inputBean.remove("site");
                }
                if (inputBean.has("group")) {
                    inputBean.remove("group");
                }
                if (inputBean.has("technician")) {
                    inputBean.remove("technician");
                }
                break;
            case 1:
                if (!checkSiteTechMap(null, techId)) {
                    inputBean.remove("technician");
                }
                break;
            // Without a site, the group is checked against site "0" and the technician against a
            // null site.
            case 2:
                if (!checkSiteGroupMap("0", groupId)) {
                    inputBean.remove("group");
                }
                break;
            // A group that fails either the site check or the technician check is dropped. The
            // technician then stays only if it belongs to the site on its own.
            case 3:
                if (!(checkSiteGroupMap("0", groupId) && checkGroupTechMap(groupId, String.valueOf(techId)))) {
                    inputBean.remove("group");
                    if (!checkSiteTechMap(null, techId)) {
                        inputBean.remove("technician");
                    }
                }
                break;
            case 5:
                if (!checkSiteTechMap(siteId, techId)) {
                    inputBean.remove("technician");
                }
                break;
            case 6:
                if (!checkSiteGroupMap(String.valueOf(siteId), groupId)) {
                    inputBean.remove("group");
                }
                break;
            case 7:
                if (!(checkSiteGroupMap(String.valueOf(siteId), groupId) && checkGroupTechMap(groupId, String.valueOf(techId)))) {
                    inputBean.remove("group");
                    if (!checkSiteTechMap(siteId, techId)) {
                        inputBean.remove("technician");
                    }
                }
                break;
        }
    }

    private boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        try {
            // The group model maps each group id, as a string, to an array of technician ids held
            // as Long. Any failure, including a techId that does not parse, is logged and treated
            // as not compatible.
            JSONObject allGroupJSON = WorkOrderUtil.getInstance().getGroupTechModel();
            Iterator groupIter;
            JSONArray arrGroups;
            if (allGroupJSON != null) {
                groupIter = allGroupJSON.keys();
                while (groupIter.hasNext()) {
                    String groupName = (String) groupIter.next();
                    if (groupName.equals(groupId)) {
                        arrGroups = allGroupJSON.getJSONArray(groupName);
                        for (int i = 0; i < arrGroups.length(); i++) {
                            Long tech = (Long) arrGroups.get(i);
                            if (tech.equals(new Long(techId))) {
                                isGroupCompatible = true;
                                // This break only leaves the technician loop. The remaining group
                                // keys are still scanned, but none can match again.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred inside checkGroupTechMap method");
            e.printStackTrace();
        }
        return isGroupCompatible;
    }

    private boolean checkSiteTechMap(Long siteId, Long techId) throws Exception {
        boolean isCompatible = false;
        try {
            Long siteToCheck = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
            // A referred site of 0 becomes null before technicians are fetched. Any exception
            // yields false.
            if (siteToCheck != null && siteToCheck.equals(0L)) {
                siteToCheck = null;
            }
            Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteToCheck);
            if (technicians != null && technicians.containsKey(techId)) {
                isCompatible = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking compatability between site and Tech in input bean.");
            e.printStackTrace();
        }
        return isCompatible;
    }

    private boolean checkSiteGroupMap(String siteId, String groupId) throws Exception {
        logger.log(Level.INFO, "Inside checkSiteGroupMap method");
        try {
            // A null or empty id returns false without a lookup. An id that does not parse also
            // ends as false.
            if (siteId != null && groupId != null && !"".equals(siteId) && !"".equals(groupId)) {
                return HdServiceDeskUtil.getInstance().testGroupInSite(Long.parseLong(groupId), Long.parseLong(siteId));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ocurred inside checkSiteGroupMap method");
            e.printStackTrace();
        }
        return false;
    }

    public HashMap getRequestProjectAssociationMap(ArrayList<Long> requestids) throws Exception {
        Long requestid;
        HashMap<Long, Long> woProjectAssoMap = new HashMap();
        // All request ids are fetched in one query, and each id is then matched in memory against
        // the returned rows.
        Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestids.toArray(), 8);
        DataObject wotoprojectsDO = DataAccessUtil.getInstance().get("WOToProjects", cri);
        if (wotoprojectsDO != null && !wotoprojectsDO.isEmpty()) {
            Iterator it = requestids.iterator();
            while (it.hasNext()) {
                Long projectid = null;
                requestid = (Long) it.next();
                Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestid, 0);
                Row row = wotoprojectsDO.getRow("WOToProjects", crit);
                if (row != null) {
                    projectid = (Long) row.get("PROJECTID");
                }
                // A request with no project row maps to null. If no request has a project row, the
                // map is returned empty.
                woProjectAssoMap.put(requestid, projectid);
            }
        }
        return woProjectAssoMap;
    }

	/**
	 * Records history only for the "attachment" child entity, and only when a work-order or
	 * resolution attachment table is present or the module names one. Nothing is written when
	 * parentId is null. Exceptions are logged and swallowed, so a history failure never aborts the
	 * attachment operation.
	 */
	public void addHistoryForChild(Long parentId, Entity childEntity, DataObject childDO, String operation, String module, EntityBeanObject childObj)
	{
		try {
			if("attachment".equals(childEntity.getName()))
			{
				if(childDO.containsTable("WorkOrderAttachment") || childDO.containsTable("WoResolutionAttachment") 
						|| "attachments".equals(module) || "resolution_attachments".equals(module))
				{
					if(parentId != null) {
						// Stays CREATE for any operation other than attachment add, edit or
						// delete. Add or edit on a resolution attachment records ATT_ADD.
						String operationType = "CREATE";
						if("attachment_add".equals(operation) || "attachment_edit".equals(operation)) {
							if(childDO.containsTable("WorkOrderAttachment")) {
								operationType = "CREATE";
							}
							else if(childDO.containsTable("WoResolutionAttachment")) {
								operationType = "ATT_ADD";
							}
						}
						else if("attachment_delete".equals(operation)) {
							operationType = "ATT_DELETE";
						}
						String columnName = "ATTACHMENT";
						// Resolution attachments are recorded under WORESOLUTIONATTACHMENT, so a
						// resolution table or module wins over the plain ATTACHMENT column.
						if (childDO.containsTable("WoResolutionAttachment") || "resolution_attachments".equals(module)) {
							columnName = "WORESOLUTIONATTACHMENT";
						}
						
						Long userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
						String attachmentName = childObj.getString("name");
						DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
						Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentId, userID, operationType);
						historyDO.addRow(historyRow);
						
						// The diff row points at the history row through HISTORYID, so the history
						// row must be built first. The old value is empty and the new value is the
						// attachment name, for delete as well.
						historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, "", attachmentName));
						
						ResourcesUtil.getInstance().add(historyDO);
					}
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding history for request's child entity operations");
			e.printStackTrace();
		}
	}
	
	/**
	 * Branches on the operation of the current API request, not on a parameter. All exceptions are
	 * caught and logged, so callers never see one despite the throws clause.
	 */
	public void addHistoryForNotification(EntityBeanObject childObj, Long parentID, DataObject childDO) throws Exception
	{
		try {
			NotificationBean notificationBean		= (NotificationBean)childObj;
			APIRequest apiRequest					= APIContext.getAPIRequest();
			NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
			// On add, history is written only for notification types that are keys of the history
			// map; null or unmapped types leave no history. The map value becomes the history
			// operation.
			if(EntityOperation.ADD.equals(apiRequest.operation))
			{
				String notificationType = notificationBean.getNotificationType();
				HashMap<String, String> historyMap = RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory();
				if(notificationType!=null && historyMap.containsKey(notificationType)){
					DataObject historyDO	= DataAccessUtil.getInstance().constructDataObject();
					Row historyRow			= WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, historyMap.get(notificationType), notificationBean.getNotificationID().toString());
					historyDO.addRow(historyRow);
					// A THREADED_REASON diff is added only when a reason was given.
					if(!(notifyTrans.getThreaded_reason().equals(""))){
						historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "THREADED_REASON", "", notifyTrans.getThreaded_reason()));
					}
					// MSP/SCP rows go into the same historyDO before it is saved, so all rows are
					// stored in one add.
					if (ServiceDeskUtil.isMSPOrSCP()) {
						addMSPHistoryForNotification(historyDO, historyRow);
					}
					ResourcesUtil.getInstance().add(historyDO);
				}
			}
			else if(EntityOperation.UPDATE.equals(apiRequest.operation))
			{
				JSONObject inputData	= apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
				Row notifyRow			= childDO.getFirstRow("RequestNotification");
				String notificationType	= (String)notifyRow.getString("NOTIFICATIONTYPE");
				DataObject historyDO	= DataAccessUtil.getInstance().constructDataObject();
				
				// A sentiment mode marks the update as a sentiment change. Without one, the update
				// is recorded as a visibility (ISPUBLIC) change.
				if(notifyTrans.getSentimentAnalysisMode() != null) {
					Row historyRow;
					// "zia" has a fixed history key. Other modes append the name from
					// PlatformAIUtil, giving "sentiment_edit_by_" plus that name.
					if(notifyTrans.getSentimentAnalysisMode().equals("zia")) {
						historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "sentiment_edit_by_zia", apiRequest.entityId.toString());
					}
					else { 
						String vendorkey = PlatformAIUtil.getModeNameForHistory("sentimentanalysis", false); 
						historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "sentiment_edit_by_"+vendorkey, apiRequest.entityId.toString());
					}
					historyDO.addRow(historyRow);
					Long sentimentID = (Long)notifyRow.getLong("SENTIMENTID");
					// The old value is always null and the new value is the notification row's
					// SENTIMENTID.
					Row historyDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "SENTIMENTID",
							null, sentimentID.toString());
					historyDO.addRow(historyDiffRow);
				}
				else {
					// Replies record UPDATE_NOTIFYTYPE; every other notification type records
					// UPDATE_CONVTYPE.
					Row historyRow			= WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "reply".equalsIgnoreCase(notificationType) ? "UPDATE_NOTIFYTYPE" : "UPDATE_CONVTYPE", apiRequest.entityId.toString());
					historyDO.addRow(historyRow);
					// The row is read as holding the state after the change. ISPUBLIC true is
					// recorded as "0" to "1", and false as "1" to "0".
					String prevValue = "1";
					String currValue = "0";
					if((boolean)notifyRow.get("ISPUBLIC")){
						prevValue = "0";
						currValue = "1";
					}
					Row historyDiffRow	= WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "ISPUBLIC", prevValue, currValue);
					historyDO.addRow(historyDiffRow);
				}
				ResourcesUtil.getInstance().add(historyDO);
			}
			else if(EntityOperation.DELETE.equals(apiRequest.operation))
			{
				// Delete writes only a REQ_CONV_DEL row keyed by the notification ID, with no diff
				// row.
				DataObject historyDO	= DataAccessUtil.getInstance().constructDataObject();
				Row historyRow			= WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "REQ_CONV_DEL", notificationBean.getNotificationID().toString());
				historyDO.addRow(historyRow);
				ResourcesUtil.getInstance().add(historyDO);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding history for request's notifications");
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns a bean. It stays empty when convDO is null or lacks the rows. A non-null
	 * ATTACHMENTID takes precedence over the DESCRIPTION column, and the description is then read
	 * from the attachment.
	 */
	public NotificationBean getNotifyBeanBasedOnDO(DataObject convDO) throws Exception {
		NotificationBean notificationBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
		if (convDO != null)
		{
			Row convsnRow = convDO.getFirstRow("ConversationDescription");
			if (convsnRow != null)
			{
				Long attachID = (Long) convsnRow.get("ATTACHMENTID");
				if (attachID != null) {
					String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
					notificationBean.setDescription(content);
				} else {
					notificationBean.setDescription((String) convsnRow.get("DESCRIPTION"));
				}
			}
			Row convRow = convDO.getFirstRow("Conversation");
			if (convRow != null)
			{
				notificationBean.setSubject((String) convRow.get("TITLE"));
			}
		}
		return notificationBean;
	}
	
	/**
	 * Fills "recipient", "to", "cc" and "type" on notificationObject. A non-empty "to" array
	 * already present is kept as given, and the method returns without touching anything,
	 * including "type".
	 */
	public void populateNotificationAddressesForNotifyType(String notify, String mode, Long userId,
			JSONObject notificationObject, WorkOrder woBean, Long loggedInUserId, Map<String, Object> inputData) throws Exception {
		if (notificationObject.has("to") && notificationObject.optJSONArray("to") != null
				&& notificationObject.optJSONArray("to").length() > 0) {
			return;
		}
		String toAddress = null;
		Hashtable hash = null;
		
		String escalateCategory = null;
		String ccAddress = null;
		Long recipientId = null;

		// For these two types the userId argument is replaced by the request's requester or
		// technician.
		if ("NotifyReqOnRequestApproveOrReject".equals(notify))
		{
			userId = woBean.getRequesterID();
		}
		else if ("DCTaskUpdate".equals(notify)){
			userId = woBean.getTechnicianID();
		}
		// Recipient sources in order of precedence: an explicit user, then escalation input, then
		// a lookup by notify type.
		if (userId != null)
		{
			recipientId = userId;
			toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, mode);
		}
		else if (inputData != null && inputData.containsKey("escalateToID"))
		{
			Long escalateToID = (Long) inputData.get("escalateToID");
			String escModule = (String) inputData.get("escalationModule");
			if(escalateToID != null && escModule!=null){
				Hashtable notifyToUsers = HdNotificationUtil.getInstance().getUsersToNofity1(escalateToID,
						woBean.getWorkOrderID(), "E-Mail", escModule);
				toAddress = StringUtil.getInstance()
						.makeString(ServiceDeskUtil.getValuesVector(notifyToUsers));
			}
		}
		else
		{
			Long escToID = null;
			
			// notify must be non-null on this path, since equals is called on it.
			if(notify.equals("TechIntimation"))
			{
				escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
			}
			else if (notify.equals("RequestCloseTechNotify"))
			{
				// These types read ESCALATETOID from the stored notification config named after
				// the type with an "_E-Mail" suffix ("_Email" for NotifyOnOrgRoleUnResolved).
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("RequestCloseTechNotify_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("RequestingForCancelAll"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("RequestingForCancelAll_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("RevertCancelRequestAll"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("RevertCancelRequestAll_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");	
			}
			else if (notify.equals("TechsOnRequestCancelled"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("TechsOnRequestCancelled_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("NotifyOnOrgRoleUnResolved"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("NotifyOnOrgRoleUnResolved_Email");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("UnpickedQueueReqTechNotify"))
			{
			    // Queue types only pick a category here. The escalation id is looked up below from
			    // QueueEscalation for the request's group.
			    escalateCategory = "NOTIFY_UNPICK_REQ_IN_QUEUE";
			}
			else if(notify.equals("QueueReqTechNotify"))
			{
				escalateCategory = "NOTIFY_REQ_ADD_IN_QUEUE";
			}
			else if(notify.equals("EditQueueReqTechNotify"))
			{
				escalateCategory = "NOTIFY_REQ_EDIT_IN_QUEUE";
			}
			else if(notify.equals("ApproveIfRequesterIsAppr") || notify.equals("ApproveIfAlreadyApproved")||ApprovalMailHandler.getInstance().isApprovalNotificationType(notify))
			{
				if(inputData != null && inputData.containsKey("approval_details"))
				{
					JSONObject approval = (JSONObject)inputData.get("approval_details");
					// A JSON null approval_details is treated as absent, leaving the address
					// unset.
					if(!JSONObject.NULL.equals(approval))
					{
						toAddress = approval.optJSONObject("approver").optString("email_id");
					}
				}
			}
			else if(notify.equals("ApproveAction_Request"))
			{
				// The config value is a comma-separated list of placeholders such as
				// "$TicketOwner,$Requester". Unknown tokens are ignored. If both resolve to the
				// same user, that user's address is added once.
				String usersToNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action");
				String[] usersList = usersToNotify.split(",");
				Set<Long> userIds = new HashSet<Long>();
				for(int i=0;i<usersList.length;i++)
				{
					Long UID = null;
					if("$TicketOwner".equals(usersList[i]))
					{
						UID = woBean.getTechnicianID();
					}
					else if("$ApprovalSender".equals(usersList[i]) && inputData.containsKey("approval_details") )
					{
						JSONObject approval = (JSONObject)inputData.get("approval_details");
						if(!JSONObject.NULL.equals(approval.optJSONObject("sent_by")))
						{
							Long approverId = approval.optJSONObject("sent_by").getLong("id");
							// The system user is never notified as approval sender.
							if(!ServiceDeskUtil.getInstance().getSystemUser().equals(approverId))
							{
								UID = approverId;
							}
						}
					}
					else if("$Editor".equals(usersList[i]))
					{
						UID = woBean.getEditorID();
					}
					else if("$Requester".equals(usersList[i]))
					{
						UID = woBean.getRequesterID();
					}
					// userIds keeps each user from being added twice. Users without an email
					// address are skipped.
					if(UID != null && !userIds.contains(UID))
					{
						userIds.add(UID);
						String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(UID);
						if(emailId != null && !"".equals(emailId))
						{
							toAddress = (toAddress == null) ? emailId : (toAddress+","+emailId);
						}
					}
				}
			}
			if(escalateCategory !=null) 
			{
			    Criteria criteria = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), escalateCategory, 0);
			    Long queueID = woBean.getGroupID();
			    Criteria q_crit = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, 0);
			    // Matches both the request's queue and the category.
			    criteria = q_crit.and(criteria);
			    escToID = (Long)DBUtilities.getInstance().getResultObject("QueueEscalation", criteria, "ESCALATETOID");
			}
			if(escToID != null)
			{
				// hash maps user id to address. For queue categories, users assigned to the
				// escalation's org roles in the request's group are added as well.
				hash = NotificationFactory.getInstance().getUsersToNofity(escToID, mode);
				if(escalateCategory !=null) {
					Vector roles = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escToID, 0), "ORGROLEID");
					if(roles.size()>0) {
						JSONObject notifDetails = new JSONObject().put("TO", "");
						for (int ind = 0; ind<roles.size(); ind++)
					         {
					           Long userID = RoleUtils.getInstance().getAssignedUserForRole(woBean.getGroupID(), (Long)roles.get(ind));
					           if(userID!=null) {
					             WorkOrderUtil.getInstance().appendUserAddress(userID, "E-Mail", notifDetails, "TO");
					             if(!"".equals(notifDetails.optString("TO"))) {
					               hash.put(userID, notifDetails.optString("TO"));
					               // TO is reset after each user so every hash entry holds only
					               // that user's address.
					               notifDetails.putOpt("TO", "");
					             }
					           }
					         }
					}
				}
				Long temp = null;
				logger.log(Level.FINE, " hash " + hash);
				
				// Addresses are appended after any already found. recipientId ends as the last key
				// enumerated, and Hashtable gives no fixed order, so with several users which one
				// becomes recipient is not fixed.
				for( Enumeration en = hash.keys(); en.hasMoreElements(); )
				{
					temp = (Long)en.nextElement();
					recipientId = temp;
					if(toAddress != null)
					{
						toAddress = toAddress+ "," + (String)hash.get(temp);
					}
					else
					{
						toAddress = (String)hash.get(temp);
					}
				}
			}
		}
		
		if (recipientId != null) {
			notificationObject.put("recipient", EntityBeanUtil.getTempObject("user", recipientId));
		}
		logger.log(Level.FINE, " toAddress " + toAddress);
		// For a new request, the resolved addresses move to cc and "to" becomes the request's CC
		// list.
		if("EmailCCUsers_NewRequest".equals(notify))
		{
			ccAddress = toAddress;
			toAddress = getEmailCCOverBean(woBean);
		}
		else if("EmailCCUsers_ReqResolved".equals(notify)||"EmailCCUsers_ReqClosed".equals(notify))
		{
			toAddress = getEmailCCOverBean(woBean);
			logger.log(Level.FINE, "Going to notify the EmailCC users, {0} for notify operation {1} on WO {2}", new Object[]{toAddress, notify, woBean.getWorkOrderID()});
		}
		else if("Notify_Req_On_Tech_Thread".equals(notify))
		{
			Long onBehalfID=woBean.getOBOUserId();
			String onBehalfEmail=null;
			if(onBehalfID!=null) {
				onBehalfEmail=NotificationFactory.getInstance().getNotifyToAddress(onBehalfID, mode);
			}
			ccAddress=getEmailCCOverBean(woBean);
			if(onBehalfEmail!=null) {
				// The on-behalf user's address goes ahead of the CC list.
				ccAddress = ccAddress!=null?(onBehalfEmail+","+ccAddress):onBehalfEmail;
			}
		}else if("notifyReqOnRequestMove".equals(notify)) {
			ccAddress = getEmailCCOverBean(woBean);
		}else if("Auto_IM_RequestWaiting_Requester_EditorModified".equals(notify) || "Auto_IM_RequestUpdated_Requester".equals(notify) || "Auto_IM_RequestWaiting_Requester".equals(notify)) {
			Long requesterId=woBean.getRequesterID();
			toAddress=NotificationFactory.getInstance().getNotifyToAddress(requesterId, mode);
		}else if("Auto_IM_RequestUpdated_Technician".equals(notify)) {
			Long technicianId=woBean.getTechnicianID();
			if(technicianId!=null) {
				toAddress=NotificationFactory.getInstance().getNotifyToAddress(technicianId, mode);
			}
		}
		
		Boolean isPublic = Boolean.FALSE;
		Long requesterID = woBean.getRequesterID();
		String requesterEmailId = null; 
		String oboEmailId = null;
		if(requesterID != null)
		{
			requesterEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterID, mode);
		}
		if(woBean.getOBOUserId() != null)
		{
			oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(woBean.getOBOUserId(), mode);
		}
		if((requesterEmailId != null && ((toAddress != null && toAddress.contains(requesterEmailId)) || (ccAddress != null && ccAddress.contains(requesterEmailId)))) ||
						(oboEmailId != null && toAddress != null && toAddress.contains(oboEmailId)))
		{
			isPublic = Boolean.TRUE;
		}
		if(requesterEmailId != null && !isPublic)
		{
			String[] mailArray = (toAddress+","+ccAddress).split(",");
			isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterID, mailArray);
		}
		logger.log(Level.FINE,"isPublic --> : {0}", new Object[]{isPublic});
		// cc is sent only for Notify_Req_On_Tech_Thread. For every other type, including
		// EmailCCUsers_NewRequest and notifyReqOnRequestMove, it is dropped here.
		if(!("Notify_Req_On_Tech_Thread".equals(notify)))
		{
			ccAddress = null;
		}
		// The intelligent-notification check runs after the cc decision and may change the list. A
		// null, empty or "," result leaves "to" unset.
		toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,notify,mode, loggedInUserId);
		if(toAddress != null && !toAddress.equals("") && !toAddress.equals(",")) {
			notificationObject.put("to", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
		}
		if(ccAddress != null && !ccAddress.equals("") && !ccAddress.equals(","))
		{
			notificationObject.put("cc", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddress));
		}
		notificationObject.put("type","system_notification");
	}
	
	
	
	/**
	 * Addresses come first from the notify list, then, only when the CC list is enabled, from the
	 * request's CC and TO lists. Each one goes through checkAndIncludeInEmailCCStr with the string
	 * built so far, which starts as null.
	 */
	public String getEmailCCOverBean(WorkOrder woBean) throws Exception {
		String emailIds = null;
		
		JSONArray emailIdsToNotify = woBean.getEmailIdsToNotify();
		if (emailIdsToNotify != null) {
			for (int i =0; i<emailIdsToNotify.length(); i++) {
				String email = emailIdsToNotify.optString(i);
				emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
			}
		}
		if(WorkOrderUtil.isCCListEnabled()){
			JSONArray emailCC=woBean.getEmailCC();
			if (emailCC != null) {
				for (int i = 0; i < emailCC.length(); i++) {
					String email =emailCC.optString(i);
					emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
				}
			}
			JSONArray emailTo=woBean.getEmailTO();
			if (emailTo != null) {
				for (int i = 0; i < emailTo.length(); i++) {
					String email =emailTo.optString(i);
					emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
				}
			}
		}
		
		return emailIds;
	}
	
	public void sendIMEditorNotification(Long woId, String notify, WorkOrder woBean, Long userId, HashMap<String, Object> updatedDiffData)
	{
		// The helpdesk is taken from the current thread's MDHThreadLocal.
		notifyOnRequestSynchronousUsingAPI(woId, userId, notify, null, updatedDiffData, null, MDHThreadLocal.getHelpdesk(), woBean, null);
	}

    public void notifyOnRequestSynchronousUsingAPI(Long woId, Long userId, String notify, NotificationBean notifyOldBean, Map<String, Object> inputData, Long loggedInUserId, Long helpdeskId, WorkOrder woBean, String operationDetail) {
        logger.log(Level.FINE, "Inside notifyOnRequestSynchronousUsingAPI method for notifyType : {0} for workorder : {1}", new Object[] {notify, woId});
        boolean unpickedStatusResolved = false;
        try {
            // The helpdesk id is set on the thread before any lookup, so the request fetch and
            // template calls resolve against this helpdesk.
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            if(woBean == null){
                // The request is fetched as the system user when the caller passes no bean, so the
                // caller's own permissions do not limit the fetch.
                woBean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woId).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
            }
            if(woBean == null) {
                logger.log(Level.FINE,"No request object available. Hence not sending notification for woId : {0}",new Object[] {woId} );
                return;
            }
            // Each mode is handled on its own pass, so one notification can be sent per enabled
            // mode.
            String[] modesArray = new String[]{"E-Mail", "SMS"};
            for (String mode : Arrays.asList(modesArray)) {
                boolean notificationEnabled = WorkOrderUtil.getInstance().checkNotifyEnabled(notify, mode);
                logger.log(Level.INFO, " checkNotifyEnabled : {0} for   userID= {1} mode:: {2}", new Object[]{notificationEnabled, userId, mode});

                // The spam filter is evaluated on each pass, once per mode.
                boolean isSpamWorkOrder = checkNotificationSpamFilter(woBean);
                logger.log(Level.INFO, " isSpamWorkOrder : {0}", new Object[]{isSpamWorkOrder});

                if (notificationEnabled && !isSpamWorkOrder) {
                    //Don't send queue related notifications if the group is not set or not active
                    if ((notify.equals("UnpickedQueueReqTechNotify") || notify.equals("QueueReqTechNotify") || notify.equals("EditQueueReqTechNotify")) && (woBean.getGroupID() == null || !QueueUtil.getInstance().isActiveGroup(woBean.getGroupID()))) {
                        logger.log(Level.FINE, "Group id is null. Hence not sending queue related notifications for woID : {0}", new Object[]{woId});
                        // This returns from the whole method, not just this mode, so SMS is
                        // skipped too. The finally block still runs.
                        return;
                    }

                    JSONObject notificationObject = new JSONObject();
                    // The template name is the type plus the mode, e.g. "RequesterAck" and
                    // "E-Mail" give "RequesterAck_E-Mail".
                    String notifyTypeToCheck = notify + "_" + mode;

                    // For these types the template is looked up by the bare type name, so E-Mail
                    // and SMS use the same template.
                    if (notify.startsWith("Auto_IM_") || notify.equals("NotifyReqOnRequestApproveOrReject") || notify.equals("ApproveAction_Request") || notify.equals("ApproveIfAlreadyApproved") || notify.equals("ApproveIfRequesterIsAppr") || notify.equals("notifyReqOnRequestMove") || notify.equals("NotifyNewReqOnPendingClarification") || notify.equals("DCTaskUpdate")) {
                        notifyTypeToCheck = notify;
                    }

                    String notifyModule = "request";
                    if (notify.equals("ApproveIfAlreadyApproved") || notify.equals("ApproveIfRequesterIsAppr")) {
                        notifyModule = "Approval";
                    }

                    // A fixed template name is used for this type in both modes.
                    if (notify.equals("NotifyOnOrgRoleUnResolved")) {
                        notifyTypeToCheck = "NotifyOnOrgRoleUnResolved_Email";
                    }
                    // This check runs last, so for approval notification types it overrides both
                    // the type name and the module chosen by the earlier checks.
                    if (ApprovalMailHandler.getInstance().isApprovalNotificationType(notify)) {
                        notifyTypeToCheck = notify;
                        notifyModule = "Zia_Approval";
                    }
                    final APIRequest replyOrNotifyTemplateRequest = NotificationV3APIUtil.getInstance().invokeReplyOrNotificationTemplateAPI("notification_template", null, notifyModule, notifyTypeToCheck, true);

                    if (SDPAPIUtil.isAPICallSuccessfull(replyOrNotifyTemplateRequest)) {
                        final JSONObject[] resultArr = (JSONObject[]) replyOrNotifyTemplateRequest.er.getData();
                        if ((resultArr != null) && (resultArr.length > 0)) {
                            NotificationTemplateBean notifTemplateBean = (NotificationTemplateBean) resultArr[0];
                            logger.log(Level.FINE, "Notification template bean : {0}", new Object[]{notifTemplateBean});

                            String title = notifTemplateBean.getSubject();
                            String content = notifTemplateBean.getContent();

                            // When HTML notifications are off, quote entities are turned back into
                            // plain characters. The operation detail prefix is added only in this
                            // branch.
                            if (!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && (title != null) && (content != null)) {
                                title = title.replace("&quot;", "\"").replace("&#39;", "'");
                                content = content.replace("&quot;", "\"").replace("&#39;", "'");
                                notifTemplateBean.put("subject", title);
                                if (operationDetail != null && !operationDetail.trim().equals("")) {
                                    String operation_detail = "OPERATION: " + operationDetail + "\n";
                                    content = operation_detail + content;
                                }
                                notifTemplateBean.put("content", content);
                            }

                            //Strip html tags from the title
                            title = title.trim();
                            final Document htmlDoc = Jsoup.parse(title);
                            title = htmlDoc.text();

                            ((RequestNotificationHandler) Entity.getByName("request_notification").getHandlerInstance()).replaceTemplateDollarVariables(notifTemplateBean.getContent(), notifTemplateBean.getSubject(), woBean, notificationObject, "reply", notifyOldBean, mode);

                            JSONObject copiedFrom = new JSONObject();
                            copiedFrom.put("module", "request");
                            copiedFrom.put("id", woId);
                            notificationObject.put("copied_from", copiedFrom);

                            boolean canEncode = true;
                            // Values are HTML-encoded only for HTML notifications, never for SMS.
                            if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() || mode.equals("SMS")) {
                                canEncode = false;
                            }

                            replaceAdditionalDollarVariables(inputData, notificationObject, woId, woBean, helpdeskId, userId, notifyOldBean, notify, canEncode);
                            populateNotificationAddressesForNotifyType(notify, mode, userId, notificationObject, woBean, loggedInUserId, inputData);

                            notificationObject.put("mode", mode);
                            if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
                                notificationObject.put("content_type", "text/html");
                        }// End - template has content
                    } else {
                        logger.log(Level.SEVERE, "Failed while trying to get response for notify type : {0}. Reason : {1}", new Object[]{notify, replyOrNotifyTemplateRequest.er.getMessages()});
                    }

                    // This object stays empty when the template call failed or returned no
                    // template, so nothing is sent in those cases.
                    if (JSONObject.NULL.equals(notificationObject) || notificationObject.length() == 0) {
                        logger.log(Level.INFO, "Notification object is empty. Hence not sending mail....");
                    } else {
                        // For example, woId 42 gives "/requests/42/notifications".
                        String urlPath = "/requests/" + woId + "/notifications";
                        NotificationTransientObject notifyTrans = new NotificationTransientObject();
                        HashMap transientMap = new HashMap();
                        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
                        notifyTrans.setModule("Request");
                        notifyTrans.setModuleId(woId);
                        notifyTrans.setQueueId(woBean.getGroupID());
                        notifyTrans.setOriginalNotificationType(notify);
                        // The move configuration is passed only for move notifications that
                        // include it in inputData.
                        if ("notifyReqOnRequestMove".equals(notify) && inputData != null && inputData.containsKey("move_configuration")) {
                            HashMap incomingMailProperties = new HashMap();
                            incomingMailProperties.put("move_configuration", inputData.get("move_configuration"));
                            notifyTrans.setIncomingMailProperties(incomingMailProperties);
                        }
                        if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                            String modifiedContent = notificationObject.optString("description");
                            // Inline icons are attached only when the description refers to them
                            // by cid, so the referenced images can resolve in the mail.
                            if (modifiedContent != null && ("RequesterAck".equals(notify) && (modifiedContent.indexOf("cid:AnnounceIcn") > 0) || (modifiedContent.indexOf("cid:SolnIcn") > 0))) {
                                HashMap inlineAttachments = new HashMap();
                                String rootPath = SDDataManager.getInstance().getRootDir();
                                if (modifiedContent.indexOf("cid:AnnounceIcn") > 0) {
                                    inlineAttachments.put("AnnounceIcn", rootPath.concat("webapps/ROOT/images/search-annuncmnt-icn.png"));
                                }
                                if (modifiedContent.indexOf("cid:SolnIcn") > 0) {
                                    inlineAttachments.put("SolnIcn", rootPath.concat("webapps/ROOT/images/search-solutin-icn.png"));
                                }
                                logger.log(Level.FINE, "inlineAttachments:: {0}", inlineAttachments);
                                notifyTrans.setInlineAttachments(inlineAttachments);
                            }
                        }
                        // These flags mark the notification as system generated and keep the add
                        // call from running triggers or writing module history.
                        notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
                        notificationObject.put("is_system_notification", Boolean.TRUE);
                        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
                        transientMap.put("notification_transient_object", notifyTrans);
                        if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED) {
                            if(notify.equals("TechSLAEscalation") || notify.equals("TechFRSLAEscalation")) {
                                HashMap slaEscalationDetials = new HashMap();
                                slaEscalationDetials.put("woId", woId);
                                slaEscalationDetials.put("escalationType", inputData.get("escalationModule"));
                                slaEscalationDetials.put("esclationLevel", inputData.get("esclationLevel"));
                                transientMap.put("slaEscalationDetials", slaEscalationDetials);
                            }
                        }
                        // "to" is filled only by populateNotificationAddressesForNotifyType.
                        // Without a recipient the send is skipped, and for unpicked notifications
                        // the finally block marks the entry failed.
                        if (notificationObject.has("to")) {
                            logger.log(Level.FINE, "Notification bean before API call : {0}", new Object[]{notificationObject});
                            InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notificationObject).setAPIURL(urlPath).setTransientObj(transientMap).setUserId(HdServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
                            if (internalAPICallResult.isAPICallSuccessfull()) {
                                NotificationBean addedObj = (NotificationBean) internalAPICallResult.getOutputData();
                                String messageID = addedObj.getMessageID();
                                logger.log(Level.INFO, "Notification successfully sent for notifyType : {0} for woID : {1} with messageId : {2}", new Object[]{notify, woId, messageID});

                                // These follow-up actions run only after a successful send.
                                // RequesterInfo records the survey status, and unpicked
                                // notifications flag the queue row as escalated and sent.
                                if ("RequesterInfo".equals(notify)) {
                                    WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woId.longValue());
                                } else if ("UnpickedQueueReqTechNotify".equals(notify)) {
                                    UpdateQueryImpl upSQL = new UpdateQueryImpl("WorkOrder_Queue");
                                    Criteria c = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0);
                                    upSQL.setCriteria(c);
                                    upSQL.setUpdateColumn("ISESCALATED", Boolean.TRUE);
                                    upSQL.setUpdateColumn("UNPICKED_STATUS", WorkOrderUtil.getUnpickedStatus("sent"));
                                    ResourcesUtil.getInstance().update(upSQL);
                                    // Setting this flag is what stops the finally block from
                                    // overwriting the "sent" status with "failed".
                                    unpickedStatusResolved = true;
                                } else if ("QueueReqTechNotify".equals(notify)) {
                                    SDPBotUtil.getInstance().notifySupportGroup("request", woId, "QueueReqTechNotify_E-Mail", woBean.getGroupID());
                                }
                            } else {
                                // The support group bot is notified for queue notifications
                                // whether or not the API call succeeded.
                                if ("QueueReqTechNotify".equals(notify)) {
                                    SDPBotUtil.getInstance().notifySupportGroup("request", woId, "QueueReqTechNotify_E-Mail", woBean.getGroupID());
                                }
                                String errorMsg = "Sending notification failed for notifyType : " + notify + " for woID : " + woId + " Reason : " + internalAPICallResult.getApiResult().er.getResultJSON(EntityOperation.GET);
                                logger.log(Level.SEVERE, errorMsg);
                                ServiceDeskUtil.getInstance().populateSystemLog("Request", "System Notification", errorMsg, "", 1, 1);
                            }
                        } else {
                            logger.log(Level.INFO, "No TO Address. So mail is not sent");
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to send notification ");
            e.printStackTrace();
        } finally {
            // This runs on every exit, including the early returns for a missing request or an
            // inactive group and any exception. The unpicked queue entry is marked failed unless a
            // send succeeded and the queue row was updated.
            if ("UnpickedQueueReqTechNotify".equals(notify) && !unpickedStatusResolved) {
                try {
                    //Unpicked notification was not sent, so mark the queue entry as failed
                    WorkOrderUtil.getInstance().setUnpickedStatus(woId,"failed");
                    logger.log(Level.INFO,"Unpicked notification was not sent for woID {0}. Updated the WORKORDER_QUEUE entry to failed",new Object[]{woId});
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when the request matches the configured notification filter. Returns false when
     * no filter is configured or the filter could not be converted. The converted rule is cached
     * under "request_notification_spam", so the saved query is converted only on a cache miss.
     */
    public boolean checkNotificationSpamFilter(WorkOrder woBean) throws Exception {
        JSONObject criteriaObj = (JSONObject) CacheUtil.getFromCache("request_notification_spam");
        if (criteriaObj == null || JSONObject.NULL.equals(criteriaObj)) {
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotifyFilter", 0));
            DataObject gDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row row = gDO.getRow("GlobalConfig", criteria);
            if (row != null) {
                // PARAMVALUE holds the id of a saved query. A non-numeric value throws
                // NumberFormatException, which reaches the caller's catch and stops all
                // notifications for this call.
                Long queryID = new Long((String) row.get("PARAMVALUE"));
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();
                try {
                    // This thread-local flag is set only around the criteria conversion. The
                    // finally block removes it so it does not carry over to later work on the same
                    // thread.
                    MDHThreadLocal.setAdditionalInfo("isForReqSpamFilter", "true");
                    DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("request"));
                    criteriaObj = handler.getCriteriaAsRuleObject(queryCriteria, true);
                    removeStarInValuesArr(criteriaObj);
                    List tableLst = new ArrayList(1);
                    tableLst.add("GlobalConfig");
                    // The cache entry is registered against the GlobalConfig table.
                    CacheUtil.addToCache("request_notification_spam", criteriaObj, tableLst);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to check for spam notification filter");
                    e.printStackTrace();
                } finally {
                    MDHThreadLocal.removeAdditionalInfo("isForReqSpamFilter");
                }
            }
        }
        // The filter rule is evaluated against the request bean alone, with no data object.
        if (criteriaObj != null && !JSONObject.NULL.equals(criteriaObj)) {
            Rule rule = RuleParser.getRule(criteriaObj);
            EntityDOHolder holder = new EntityDOHolder(Entity.getByName("request"), null, woBean);
            return (rule.eval(holder));
        } else {
            return false;
        }
    }

    public void removeStarInValuesArr(final JSONObject criteriaObj) throws Exception {
        try {
            // Each criteria node is rewritten in place, then its children are handled recursively.
            // Every level catches its own exceptions, so a failing child is logged and its
            // siblings are still processed.
            if (!JSONObject.NULL.equals(criteriaObj)) {
                String condition = criteriaObj.optString("condition");
                if (condition != null && ("contains".equals(condition) || "not contains".equals(condition))) {
                    // "values" must be a Java Object[] held directly in the JSONObject. A
                    // JSONArray there fails this cast, and the handler below catches it, leaving
                    // the node unchanged.
                    Object[] values = (Object[]) criteriaObj.opt("values");
                    if (values != null) {
                        // Copying into String[] throws if any element is not a String. The whole
                        // node is then left as it was.
                        String[] valuesArr = Arrays.copyOf(values, values.length, String[].class);
                        if (valuesArr[0] instanceof String) {
                            JSONArray modifieldValues = new JSONArray();
                            for (int j = 0; j < valuesArr.length; j++) {
                                String valueStr = valuesArr[j];
                                if (valueStr != null) {
                                    // A value with a star at both ends keeps the current condition
                                    // and only loses the stars, so "*abc*" becomes "abc" under
                                    // "contains". A leading star alone gives "ends with" ("*abc"
                                    // becomes "abc"), and a trailing star alone gives "starts
                                    // with" ("abc*" becomes "abc").
                                    if (valueStr.startsWith("*") && valueStr.endsWith("*")) {
                                        valueStr = valueStr.substring(1, valueStr.length() - 1);
                                    } else if (valueStr.startsWith("*")) {
                                        valueStr = valueStr.substring(1, valueStr.length());
                                        condition = "ends with";
                                    } else if (valueStr.endsWith("*")) {
                                        valueStr = valueStr.substring(0, valueStr.length() - 1);
                                        condition = "starts with";
                                    }
                                    modifieldValues.put(valueStr);
                                } else {
                                    // Null entries are kept as JSON nulls so the positions of the
                                    // other values do not shift.
                                    modifieldValues.put(JSONObject.NULL);
                                }
                            }
                            criteriaObj.put("values", modifieldValues);
                            // One condition is shared by all values of the node. If several values
                            // carry a one-sided star, the last one decides the condition for the
                            // whole node.
                            criteriaObj.put("condition", condition);
                        }
                    }
                }
                if (criteriaObj.has("children")) {
                    JSONArray childrenArr = criteriaObj.optJSONArray("children");
                    if (childrenArr != null) {
                        for (int i = 0; i < childrenArr.length(); i++) {
                            JSONObject childrenObj = childrenArr.optJSONObject(i);
                            if (!JSONObject.NULL.equals(childrenObj)) {
                                removeStarInValuesArr(childrenObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to replace star values");
            e.printStackTrace();
        }
    }


    /**
     * Wraps a single id in a list so all callers share the list-based path.
     */
    public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String, Object> inputData,
            Long woId, Long userID, String notify, WorkOrder woBean) {
        ArrayList woIds = new ArrayList();
        woIds.add(woId);
        sendNotificationUsingAPI(notifyBean, inputData, woIds, userID, notify, woBean);
    }

    public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String, Object> inputData,
            ArrayList woIds, Long userID, String notify, WorkOrder woBean) {
        sendNotificationUsingAPI(notifyBean, inputData, woIds, userID, notify, woBean, null);
    }

    public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String, Object> inputData,
            ArrayList woIds, Long userID, String notify, WorkOrder woBean, String operationDetail) {
        var notificationJobsQueued = false;
        try {
            // Nothing is sent unless the notify type is enabled for E-Mail or SMS.
            if ((WorkOrderUtil.getInstance().checkNotifyEnabled(notify, "E-Mail"))
                    || WorkOrderUtil.getInstance().checkNotifyEnabled(notify, "SMS")) {
                // Jobs go through the job scheduler when it is running. Otherwise everything is
                // handed to the task engine as one RequestNotificationTemplate task that carries
                // all the ids.
                if (JobScheduler.isJobSchedulerRunning()) {
                    long t1 = System.currentTimeMillis();
                    for (var woIdObj : woIds) {
                        var woId = (Long) woIdObj;
                        var idBean = woBean;
                        if (idBean == null) {
                            // When no bean is given, each request is loaded through the internal
                            // GET API as the system user.
                            idBean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder
                                    .getBuilderForGetAPI(Entity.getByName("request"), woId)
                                    .setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke()
                                    .getOutputData();
                        }
                        if (idBean != null && !workOrderAPIUtil.checkNotificationSpamFilter(idBean)) {
                            var jobInputJson = new JSONObject();
                            jobInputJson.put("UPDATED_REQUEST_PROPERTIES",
                                    (inputData != null && inputData.containsKey("UPDATED_REQUEST_PROPERTIES")
                                    ? (String) inputData.get("UPDATED_REQUEST_PROPERTIES") : null));
                            jobInputJson.put("ENTITY_NAME", "WORKORDER");
                            jobInputJson.put("ENTITY_ID", woId);
                            // A blank operation detail is left out of the job input entirely
                            // rather than sent as an empty string.
                            if (operationDetail != null && !(operationDetail.trim().equals(""))) {
                                jobInputJson.put("OPERATIONDETAIL", operationDetail);
                            }
                            jobInputJson.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
                            jobInputJson.put("USER_ID", userID);
                            jobInputJson.put("LOGGED_IN_USER_ID",
                                    ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                            jobInputJson.put("NOTIFY_TYPE", notify);
                            jobInputJson.put("NOTIFY_FROM", "NOTIFY-API");
                            var jobInputObjectStore = new JobInputObjectStore();
                            jobInputObjectStore.addObject("woBean", idBean);
                            if (notifyBean != null) {
                                jobInputObjectStore.addObject("notifyBean", notifyBean);
                            }
                            if (inputData != null) {
                                jobInputObjectStore.addObject("Notification_Input", inputData);
                            }
                            var jobInput = new JobInput(jobInputJson);
                            // During a move, the job is only written to the DB with TO_QUEUE
                            // status. The object store (woBean, notifyBean, input map) is not
                            // passed on that path. Otherwise the job goes straight to the
                            // in-memory queue along with those objects.
                            if (MDHThreadLocal.getAdditionalInfo("from_move") != null) {
                                JobQueue.addOneTimeJobToDB(jobInput, JobExecutorEnum.MAIL_NOTIFICATION_JOB,
                                        JobSchedulerStatusEnum.TO_QUEUE);
                            } else {
                                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore,
                                        JobExecutorEnum.MAIL_NOTIFICATION_JOB);
                            }
                        } else if (idBean != null) {
                            logger.log(Level.INFO, "Notify type {0} cannot be sent, Since request {1} filtered as spam", new Object[] {notify, idBean.getId()});
                            // Returning here stops the loop, so ids after this one in the list get
                            // no job.
                            return;
                        } else {
                            logger.log(Level.INFO, "Request data not found, Hence not sending notification with type {0}", new Object[] {notify});
                            return;
                        }
                    }
                    long t2 = System.currentTimeMillis();
                    logger.log(Level.FINE, "ASYNC:::TIME_TAKEN::{0}", (t2 - t1));
                    notificationJobsQueued = true;
                } else {
                    logger.log(Level.INFO, "Inside notifyOnRequest RequestNotificationTask Threadlocal helpdeskid is : {0}", MDHThreadLocal.getHelpdesk());
                    var os = new HashMap();
                    os.put("WOIDFINAL", woIds);
                    os.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
                    os.put("USERIDFINAL", userID);
                    os.put("NOTIFYFINAL", notify);
                    if (woBean != null) {
                        os.put("woBean", woBean);
                    }
                    if (operationDetail != null) {
                        os.put("OPERATIONDETAILFINAL", operationDetail);
                    }
                    if (notifyBean != null) {
                        os.put("notifyBean", notifyBean);
                    }
                    if (inputData != null) {
                        os.put("Notification_Input", inputData);
                    }
                    var rUtil = ResourcesUtil.getInstance();
                    Scheduler sc = rUtil.getTaskEngine();
                    sc.forceExecuteTask(rUtil.getTaskClassName("RequestNotificationTemplate"), 10L, null, null, new Integer(-1), os, "Helpdesk");
                    notificationJobsQueued = true;
                }
            } else {
                logger.log(Level.INFO, "Notify type {0} is not enabled", new Object[] {notify});
            }


        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while sending notification : {0} to user : {1} for WorkOrder : {2}",
                    new Object[] { notify, userID, woIds });
            e.printStackTrace(); 
        } finally {
            // For UnpickedQueueReqTechNotify, every id's queue entry is marked failed whenever no
            // job was handed off. That covers a disabled notify type, an exception, and the early
            // returns on spam or missing data. The flag is set only after the whole loop finishes,
            // so a return partway through also counts as not queued.
            if ("UnpickedQueueReqTechNotify".equals(notify) && !notificationJobsQueued && woIds != null) {
                for (Object woIdObj : woIds) {
                    try {
                        WorkOrderUtil.getInstance().setUnpickedStatus((Long) woIdObj, "failed");
                        logger.log(Level.INFO, "Updated the WORKORDER_QUEUE entry to failed for woID {0}", new Object[] { woIdObj });
                    } catch (Exception exp) {
                        logger.log(Level.SEVERE, "Failed to reset the unpicked status for woID : " + woIdObj, exp);
                    }
                }
            }
        }
    }

    public void replaceAdditionalDollarVariables(Map<String, Object> inputData, JSONObject notificationBean, Long woID, WorkOrder woBean, Long helpdeskId, Long userId, NotificationBean notifyOldBean, String notificationType, boolean canEncode) throws Exception {
        String title = notificationBean.optString("subject");
        String content = notificationBean.optString("description");

        title = (title == null) ? "" : title;
        content = (content == null) ? "" : content;

        // List order is processing order. Handlers that rewrite title or content directly run
        // before the single-pass replacement at the end.
        ArrayList<String> additionalVar = new ArrayList<>();
        additionalVar.add("SLAChangeComments");
        additionalVar.add("UpdatedProperties");
        additionalVar.add("RequestCloseLink");
        additionalVar.add("EmailSignature");
        additionalVar.add("AutoSuggest");
        if(notificationType.contains("Share_Tech")){
            additionalVar.add("TechnicianShareComments");
        }
        if(notificationType.contains("Share_User")){
            additionalVar.add("UserShareComments");
        }
        if(notificationType.contains("AddedNotes") || notificationType.equals("Request_Notes_Mention")) {
            additionalVar.add("NoteTime");
            additionalVar.add("NoteMadeBy");
            additionalVar.add("NoteDesc");
        }
        additionalVar.add("ConversationDetails");
        additionalVar.add("NotificationDescription");
        additionalVar.add("NotificationSubject");
        additionalVar.add("approval_details");
        additionalVar.add("UnresolvedRoles");
        additionalVar.add("ApprovalLevelName");
        additionalVar.add("RequestApprovalStatus");
        additionalVar.add("SurveyContent");
        additionalVar.add("moveNotify");
        additionalVar.add("ClarificationLink");
        additionalVar.add("ZiaParserInfo");
        if(notificationType.equals("DCTaskUpdate")){
        	additionalVar.add("DCProperties");
        }
        // Presence is checked once on the original text. Later direct replacements, such as
        // conversation details or approval details, do not update these sets.
        Set<String> titlePresent = NotificationV3APIUtil.findPresentDollarVariables(title, additionalVar);
        Set<String> contentPresent = NotificationV3APIUtil.findPresentDollarVariables(content, additionalVar);

        // Single-pass approach: collect all replacements then apply at once
        java.util.LinkedHashMap<String, String> titleReplacements = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, String> contentReplacements = new java.util.LinkedHashMap<>();

        for (String var : additionalVar) {
            boolean titleContains = titlePresent.contains(var);
            boolean contentContains = contentPresent.contains(var);

            // These two variables are always handled, even when the initial scan did not find
            // them. Their handlers run their own replacement on title and content, so they must
            // see the text.
            if(var.equals("approval_details") || var.equals("moveNotify")){
                titleContains = true;
                contentContains = true;
            }

            if (!titleContains && !contentContains) {
                continue;
            }

            Object toReplaceInSubject = "";
            Object toReplaceInContent = "";
            boolean needEncoding = false;

            switch(var){
                case "SLAChangeComments" :
                case "UnresolvedRoles" :
                case "ApprovalLevelName":
                    if(inputData != null && inputData.containsKey(var)) {
                        toReplaceInSubject = toReplaceInContent = inputData.get(var);
                        needEncoding = true;
                    }
                    break;
                case "UpdatedProperties" :
                    // Updated properties go into the content only and are inserted without
                    // encoding.
                    if(inputData != null && inputData.containsKey("UPDATED_REQUEST_PROPERTIES")) {
                        toReplaceInContent = inputData.get("UPDATED_REQUEST_PROPERTIES");
                    }
                    break;
                case "RequestCloseLink" :
                    toReplaceInSubject = toReplaceInContent = getRequestCloseLinkForNotification(woID, woBean, userId, helpdeskId);
                    break;
                case "EmailSignature" :
                    if(userId != null){
                        toReplaceInSubject = toReplaceInContent = ServiceDeskUtil.getUserSignature(userId.toString());
                    }
                    break;
                case "AutoSuggest" :
                    if(contentContains) {
                        // Suggestions are computed only when the content uses the variable, since
                        // the subject is never given a value for it.
                        toReplaceInContent = getSuggestionsForAckMail(woBean);
                    }
                    break;
                case "TechnicianShareComments" :
                    toReplaceInSubject = toReplaceInContent = (inputData != null && inputData.containsKey("technician_comments"))
                            ? (String) inputData.get("technician_comments") : "";
                    needEncoding = true;
                    break;
                case "UserShareComments" :
                    toReplaceInSubject = toReplaceInContent = (inputData != null && inputData.containsKey("user_comments"))
                            ? (String) inputData.get("user_comments") : "";
                    needEncoding = true;
                    break;
                case "ConversationDetails":
                    if(contentContains && notifyOldBean != null){
                        content = RequestNotificationAPIUtil.getInstance().replaceConversationDetails(content, notifyOldBean, notificationBean, woBean, "reply", canEncode);
                        // Content was already replaced directly, so clearing the flag keeps the
                        // variable out of the single-pass map.
                        contentContains = false;
                    }
                    break;
                case "NotificationDescription":
                    if(contentContains && notifyOldBean != null){
                        toReplaceInContent = notifyOldBean.getDescription();
                    }
                    break;
                case "NotificationSubject":
                    if(notifyOldBean != null){
                        toReplaceInSubject = toReplaceInContent = notifyOldBean.getSubject();
                        needEncoding = true;
                    }
                    break;
                case "approval_details" :
                    if(inputData != null && inputData.containsKey("approval_details")) {
                        JSONObject approvalDetails = (JSONObject) inputData.get("approval_details");
                        if(!JSONObject.NULL.equals(approvalDetails)) {
                            if(ApprovalMailHandler.getInstance().isApprovalNotificationType(notificationType)){
                                title = titleContains ? ApprovalMailHandler.getInstance().getReplacedString(title, approvalDetails) : title;
                                content = contentContains ? ApprovalMailHandler.getInstance().getReplacedString(content, approvalDetails) : content;
                            }else{
                                title = titleContains ? RequestMLAUtil.getInstance().getReplacedString(title, approvalDetails, notificationType,false) : title;
                                content = contentContains ? RequestMLAUtil.getInstance().getReplacedString(content, approvalDetails, notificationType,canEncode) : content;
                            }
                            // The approval text has been substituted in place, so neither title
                            // nor content is queued for this variable.
                            contentContains = false;
                            titleContains = false;
                        }
                    }
                    break;
                case "RequestApprovalStatus" :
                    // This case is reached only when the template uses RequestApprovalStatus, and
                    // woBean must be non-null then.
                    Long approvalStatus = woBean.getReqApprovalStatus();
                    if(approvalStatus != null){
                        String name = (String) ApprovalUtil.getApprStatusMap().get(approvalStatus);
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                        toReplaceInSubject = toReplaceInContent = ApprovalUtil.getInstance().getApprovalStatusDisplayName(name, bnd);
                        needEncoding = true;
                    }
                    break;
                case "SurveyContent":
                    // The survey link is added only to requester-info and resolved notifications,
                    // and it is substituted directly into the content.
                    if(contentContains && ("RequesterInfo".equalsIgnoreCase(notificationType) || "RequestResolved".equalsIgnoreCase(notificationType))){
                        toReplaceInContent = SurveyUtil.getInstance().getSurveyUrl(woID, woBean.getRequesterID());
                        content = StringUtil.getInstance().replaceNotificationVariable(content, toReplaceInContent,"SurveyContent");
                        contentContains = false;
                    }
                    break;
                case "moveNotify":
                    if("notifyReqOnRequestMove".equals(notificationType) && inputData != null && inputData.get("move_data") != null){
                        Map<String,Object> inputForNotificaiton = (HashMap)inputData.get("move_data");
                        title = titleContains ? WorkOrderMoveUtil.getInstance().getNotificationContent(inputForNotificaiton,title,false) : title;
                        content = contentContains ? WorkOrderMoveUtil.getInstance().getNotificationContent(inputForNotificaiton,content,canEncode) : content;
                        contentContains = false;
                        titleContains = false;
                    }
                    break;
                case "DCProperties":
                    if(inputData != null && inputData.containsKey("taskDO")){
                    	DataObject taskDO = (DataObject)inputData.get("taskDO");
                        Iterator taskIter =  taskDO.getRows("ExternalTaskDetails");
                        StringBuffer props = new StringBuffer();
                        while(taskIter.hasNext()){
                        	Row propRow = (Row) taskIter.next();
                        	String paramName = (String)propRow.get("PARAMNAME");
                        	String paramValue = (String)propRow.get("PARAMVALUE");
                        	// Each task row becomes "name:value<br/>". Rows (Rack, A1) and (Slot,
                        	// 4) give "Rack:A1<br/>Slot:4<br/>". The text is encoded here when
                        	// canEncode is set, so needEncoding stays false.
                        	if (canEncode) {
                        		props.append(IAMEncoder.encodeHTML(paramName));
                        	} else {
                        		props.append(paramName);
                        	}
                        	props.append(":");
                        	if (canEncode) {
                        		props.append(IAMEncoder.encodeHTML(paramValue));
                        	} else {
                        		props.append(paramValue);
                        	}
                        	props.append("<br/>");
                        }
                        toReplaceInSubject = toReplaceInContent = props.toString();
                    }
                    break;
                case "ClarificationLink":
                    StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
                    Long clarificationPortalID=MultiLevelApprovalUtil.getInstance().getPortalId("request",woID);
                    link.append("/ui/home?view_type=my_view&nmi_preview=true&PORTALID=" + clarificationPortalID);
                    toReplaceInSubject = toReplaceInContent = link.toString();
                    break;
                case "ZiaParserInfo" :
                    // Zia parser info is substituted in the content only.
                    toReplaceInContent = EmailCommandConfig.getEmailCommandConfig().getZiaParserInfoContentForDollarVariable(true);
                    break;
            }

            if(titleContains){
                String titleVal = toReplaceInSubject != null ? toReplaceInSubject.toString() : "";
                // An entry is added only if the variable was found or has a value. A found
                // variable with no value is replaced by an empty string, while forced variables
                // with no value add nothing.
                if(titlePresent.contains(var) || !titleVal.isEmpty()) {
                    titleReplacements.put(var, titleVal);
                }
            }
            if(contentContains){
                String contentVal = toReplaceInContent != null ? toReplaceInContent.toString() : "";
                // Only values flagged for encoding are HTML-encoded, and only in the content.
                // Title values are never encoded here.
                if(needEncoding && canEncode) {
                    contentVal = IAMEncoder.encodeHTML(contentVal);
                }
                if(contentPresent.contains(var) || !contentVal.isEmpty()) {
                    contentReplacements.put(var, contentVal);
                }
            }
        }

        // Skipping an empty map leaves the text untouched when no variable applied.
        if(!titleReplacements.isEmpty()){
            title = NotificationV3APIUtil.replaceDollarVariablesInSinglePass(title, titleReplacements);
        }
        if(!contentReplacements.isEmpty()){
            content = NotificationV3APIUtil.replaceDollarVariablesInSinglePass(content, contentReplacements);
        }
        notificationBean.put("subject", title);
        notificationBean.put("description", content);
    }

    /**
     * Returns null unless Lucene search is on, suggestions to requesters are enabled, the request
     * is not a service request and its creator is a requester. A null service-request flag throws
     * when unboxed, and the catch returns null.
     */
    public String getSuggestionsForAckMail(WorkOrder woBean) {
        try {
            String result = null;
            boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            String autoSugg = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ShowSuggestionsToRequesters");
            Boolean isService = woBean.getIsServiceRequest();
            Long userId = woBean.getCreatedByID();
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            // The user-type check uses the creator. The suggestion lookups below may run as the
            // on-behalf-of user instead.
            if (isEnableLucene && "true".equals(autoSugg) && !isService && "Requester".equalsIgnoreCase(userType)) {
                String searchString = getSearchStringForAckMail(woBean);
                // An empty search string means no suggestion content, so nothing is built.
                if (searchString != null && !searchString.equals("")) {
                    Long oboUserId = woBean.getOBOUserId();
                    if (oboUserId != null) {
                        userId = oboUserId;
                    }
                    Boolean isHtmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                    String announce = SuggestUtil.getInstance().getAnnouncementStringForAckMail(searchString, userId, isHtmlEnabled);
                    String soln = null;
                    // Solutions are left out when they are hidden from requesters. Announcements
                    // are still looked up.
                    if(!new SettingsAction().getHideSolutionToReq()) {
                        soln = SuggestUtil.getInstance().getSolutionStringForAckMail(searchString, userId, isHtmlEnabled);
                    }
                    logger.log(Level.FINE, "announce= {0} \n soln= {1}", new Object[]{announce, soln});
                    // When both lookups return null, result stays null and no mail content is
                    // produced.
                    if (announce != null || soln != null) {
                        announce = announce == null ? "" : announce;
                        soln = soln == null ? "" : soln;
                        String suggestTokenDef = GlobalConfigUtil.getInstance().getGlobalConfigValue("AutoSuggestToken", "ShowSuggestionsToRequesters"); //NO I18N
                        // Each pass replaces one placeholder with announcements followed by
                        // solutions, until none remain past the first character. result is set
                        // only inside this loop, so a token definition with no placeholder after
                        // index 0 leaves result null.
                        while (suggestTokenDef.indexOf("$AutoSuggestContent") > 0) {
                            int suggestindex = suggestTokenDef.indexOf("$AutoSuggestContent");  //NO I18N
                            suggestTokenDef = suggestTokenDef.substring(0, suggestindex).concat(announce).concat(soln).concat(suggestTokenDef.substring(suggestindex + "$AutoSuggestContent".length(), suggestTokenDef.length()));  //NO I18N
                            result = StringUtil.getInstance().getCleanHTML(suggestTokenDef);
                        }
                        logger.log(Level.INFO, "$AutoSuggest result: {0}", result);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while constructing suggestion content for requester acknowledgment mail:: {0}", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null id. Otherwise the request is fetched through the internal GET API
     * with the system user as caller.
     */
    public WorkOrder getWorkOrderOnSystemScope(Long woID) throws Exception {
        if(woID != null){
            WorkOrder bean = ((InternalAPICallDetail.CRUDAPICallBuilder<WorkOrder>)(InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID)
                    .setUserId(ServiceDeskUtil.getInstance().getSystemUser()))).buildAndInvoke().getOutputData();
            return bean;
        }
        return null;
    }

    /**
     * Builds the text used to search for suggestions. For example, category "Hardware", subject
     * "Printer jam" and description "<p>Paper stuck</p>" give "Hardware Printer jam Paper stuck".
     * Returns null if any step throws.
     */
    public String getSearchStringForAckMail(WorkOrder woBean) {
        try {
            String searchString = new String();
            // A missing config value here makes equals throw, and the method then returns null.
            String csiEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CSI_Include", "ShowSuggestionsToRequesters");
            String descEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Description_Include", "ShowSuggestionsToRequesters");
            if (csiEnabled.equals("true")) {                                    //append category, subcategory and item to the search string in that order, each followed by a space
                String[] fields = {"Category", "SubCategory", "Item"};  //NO I18N
                for (String currentField : fields) {
                    String temp = null;
                    if (currentField.equalsIgnoreCase("category")) { //NO I18N
                        Long categoryId = woBean.getCategoryID();
                        if (categoryId != null) {
                            Map categories = WorkOrderUtil.getInstance().categoryDefinition();
                            if (categories != null && categories.containsKey(categoryId)) {
                                temp = (String) categories.get(categoryId);
                            }
                        }
                    } else if (currentField.equalsIgnoreCase("subcategory")) { //NO I18N
                        Long subCategoryId = woBean.getSubCategoryID();
                        if (subCategoryId != null) {
                            Map subcategories = WorkOrderUtil.getInstance().subCategoryDefinition();
                            if (subcategories != null && subcategories.containsKey(subCategoryId)) {
                                temp = (String) subcategories.get(subCategoryId);
                            }
                        }
                    } else if (currentField.equalsIgnoreCase("item")) { //NO I18N
                        Long itemId = woBean.getItemID();
                        if (itemId != null) {
                            Map items = WorkOrderUtil.getInstance().itemDefinition();
                            if (items != null && items.containsKey(itemId)) {
                                temp = (String) items.get(itemId);
                            }
                        }
                    }
                    if (temp != null && !temp.equals("")) {     //NO I18N
                        searchString = searchString.concat(temp).concat(" ");      //NO I18N
                    }
                }
            }
            // The subject is always included. A null subject makes concat throw, which leads to a
            // null return.
            searchString = searchString.concat(woBean.getSubject()).concat(" ");  //NO I18N
            if (descEnabled.equals("true")) {
                searchString = searchString.concat(woBean.getDescription());
            }
            // HTML stripping and trim run last, so the trailing space after the last part is
            // dropped.
            searchString = ServiceDeskUtil.getInstance().getHTMLStrippedValue(searchString).trim();
            logger.log(Level.INFO, "SearchString for suggestion search:: {0}", searchString);
            return searchString;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while constructing the search string for Suggestions search:: {0}", e);
        }
        return null;
    }
    public JSONArray getAllAttaArr(JSONArray attachmentJSONArray, Long woId, Long linkedRequestId) throws Exception{

        // Existing attachments are read from the linked request's resolution attachments. woId is
        // not used in building this path.
        NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+linkedRequestId+"/resolution_attachments");
        HashMap<Long, JSONObject> attachmentData = new HashMap<>();
        NotificationV3APIUtil.getInstance().getAllAttachmentsBasedOnNav(navInfo, attachmentData, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, true);
        // Only the values are kept, so entries that share a map key appear once.
        JSONArray allAtta = new JSONArray(attachmentData.values());

        // Step 1: Create a set of existing attachment names from allAtta for faster lookup
        Set<String> existingAttachmentNames = IntStream.range(0, allAtta.length())
                .mapToObj(allAtta::optJSONObject)
                .filter(Objects::nonNull) // Filter out any null values
                .map(obj -> obj.optString("name")) // Map to the name field
                .filter(name -> name != null && !name.isEmpty()) // Filter out null or empty names
                .collect(Collectors.toSet()); // Collect into a Set for O(1) lookups

        // Step 2: Filter attachmentJSONArray using the set
        JSONArray filteredAttachments = IntStream.range(0, attachmentJSONArray.length())
                .mapToObj(attachmentJSONArray::optJSONObject) // Get JSON object at index
                .filter(Objects::nonNull) // Filter out null entries
                .filter(attachObj -> {
                    String attachName = attachObj.optString("name");
                    // Keep the attachment if the name is not present in the existing set
                    if (attachName != null && !attachName.isEmpty() && existingAttachmentNames.contains(attachName)) {
                        logger.log(Level.INFO, "Skipping duplicate attachment with name: {0} for request: {1}", new Object[]{attachName, linkedRequestId});
                        return false; // Filter out duplicates
                    }
                    return true; // Keep the attachment
                })
                .collect(Collector.of(
                        JSONArray::new,
                        JSONArray::put,
                        (a, b) -> a // Combiner (won't be used for parallel execution)
                ));

        // If no new attachments remain after filtering, return the existing attachments
        if (filteredAttachments.isEmpty()) {
            logger.log(Level.INFO, "No new attachments to copy for request: {0}", linkedRequestId);
            return allAtta;
        }
        return getCopiedAttachments(filteredAttachments, allAtta, "request", true);
    }

    /**
     * Replaces any list_info already in inputJSON with the first page of 25 rows. start_index
     * counts from 1.
     */
    public JSONObject defaultListInfo(JSONObject inputJSON) {
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        listInfo.put("row_count", 25);
        inputJSON.put("list_info", listInfo);
        return inputJSON;
    }

    /**
     * Fills template defaults into woNewBean. Values are gathered in entityBeanToUpdate and merged
     * once at the end, so every check in the loop sees woNewBean's values as given.
     */
    public void applyTemplateDefaultValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean, Long templateId, Entity entity, EntityOperation operation, Boolean overrideEmptyValues) throws Exception{
        logger.log(Level.INFO, "Inside applyTemplateDefaultValuesInBean method");

        Boolean isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
        JSONObject requestTemplate = getTemplateData(templateId, isCatalog);
        WorkOrder entityBeanToUpdate = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (requestTemplate != null && requestTemplate.has("request_templates")) {
            JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
            if(templateDetails != null && templateDetails.has("request")){
                JSONObject reqDefValues = templateDetails.optJSONObject("request");
                if(EntityOperation.UPDATE.equals(operation)) {
                    logger.log(Level.INFO, "Fetching modified template default values");
                    // On UPDATE, the template's plain defaults are replaced by the filtered set
                    // from the old template. woOldBean must then be non-null.
                    reqDefValues = getModifiedTemplateDefaultValue(templateDetails, woOldBean.getTemplateID());
                    if(isCatalog && !woNewBean.isUserGivenField("service_sla") && ServiceCatalogUtil.getInstance().isUserSLAEnabled()){
                        Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(templateId,true);
                        entityBeanToUpdate.setServiceSLAId(defaultServiceSLAAssn);
                    }
                }
                setCSIDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
                // Defaults for site, group and technician are not applied during an instance-level
                // backup restore.
                if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS")==null) {
                setSGTDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
                }
                Iterator<String> reqKeys = reqDefValues.keys();
                while(reqKeys.hasNext()){
                    String keyName = reqKeys.next();
                    // category, subcategory, item, site, group and technician are always skipped here; status only during a backup restore
                    if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null && "status".equals(keyName) || "category".equals(keyName) ||
                            "subcategory".equals(keyName) || "item".equals(keyName) || "site".equals(keyName) || "group".equals(keyName) || "technician".equals(keyName)){
                        continue;
                    }
                    Field field =  EntityFields.getFieldByName(entity, keyName);
                    if(field.isGroupHolder() || field.isUDFFieldHolder()){
                        JSONObject reqDefGroupValues = reqDefValues.optJSONObject(keyName);
                        // On ADD, a group the user sent explicitly as null or {} is left alone,
                        // with no template values inside it.
                        if(EntityOperation.ADD.equals(operation) && woNewBean.isUserGivenField(keyName) && (woNewBean.optJSONObject(keyName) == null || woNewBean.optJSONObject(keyName).equals(JSONObject.NULL) || woNewBean.optJSONObject(keyName).equals(new JSONObject()))){
                            continue;
                        }
                        JSONObject requestGroupValues = (woNewBean.optJSONObject(keyName) != null && !woNewBean.optJSONObject(keyName).equals(JSONObject.NULL)) ? woNewBean.optJSONObject(keyName) : new JSONObject();
                        JSONObject groupValueToUpdate = new JSONObject();
                        Iterator<String> groupKeys = reqDefGroupValues.keys();
                        while (groupKeys.hasNext()){
                            String groupKeyName = groupKeys.next();
                            Object groupValueInRequest = requestGroupValues.opt(groupKeyName);
                            Boolean isEmptyVal = groupValueInRequest == null || groupValueInRequest.equals(JSONObject.NULL) || groupValueInRequest.equals("");
                            // This reduces to: skip when the user gave this sub-field, unless
                            // overrideEmptyValues is true and the given value is null, JSON null
                            // or "". For example, udf_fields.x given as "" with override on still
                            // takes the template value.
                            if(woNewBean.isUserGivenField(keyName+"."+groupKeyName) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName+"."+groupKeyName) || !isEmptyVal)){
                                continue;
                            }
                            setTemplateDefaultValue(entity, keyName, groupKeyName, reqDefValues, groupValueInRequest, groupValueToUpdate);
                        }
                        // Empty groups are not put, so the merge does not write an empty object
                        // over the request's group.
                        if(groupValueToUpdate.keySet().size()>0){
                            entityBeanToUpdate.put(keyName,groupValueToUpdate);
                        }
                        continue;
                    }else {
                        Object value = woNewBean.opt(keyName);
                        Boolean isEmptyVal = value == null || value.equals(JSONObject.NULL) || value.equals("");
                        // This follows the same rule as for sub-fields: a user-given top-level
                        // field keeps its value unless override is on and the value is empty.
                        if (woNewBean.isUserGivenField(keyName) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName) || !isEmptyVal)) {
                            continue;
                        }
                        setTemplateDefaultValue(entity, keyName, null, reqDefValues, value, entityBeanToUpdate);
                    }

                }
                woNewBean.merge(entityBeanToUpdate);
            }
        }
    }

    /**
     * Builds the defaults applied when a request moves to a new template on update. site is always
     * taken. requester_name, asset and subject never are. Other fields are taken only if the
     * requester cannot edit them in the old template or in the new one.
     */
    private JSONObject getModifiedTemplateDefaultValue(JSONObject newTemplateDetailsObj, Long oldTemplateId) throws Exception{
        JSONObject modifiedDefaultValues = new JSONObject();
        ArrayList<String> reqCanSetFieldsForOldTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(oldTemplateId);
        // getJSONArray throws if the new template has no layouts.
        JSONArray layouts = newTemplateDetailsObj.getJSONArray("layouts");
        JSONArray techLayout = RequestTemplateAPIHandler.getInstance().getLayoutConf(layouts, "technician_layout");
        ArrayList<String> reqCanSetFieldsForNewTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(techLayout);
        JSONObject reqDefValues = newTemplateDetailsObj.optJSONObject("request");
            Iterator<String> keys = reqDefValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if("udf_fields".equals(key)){
                    // udf fields that the requester can edit in both templates are not taken from the new template
                    JSONObject udfFields = reqDefValues.getJSONObject(key),modifiedUDFFields = new JSONObject();
                    Iterator<String> udfIter = udfFields.keys();
                    while(udfIter.hasNext()){
                        String udfFieldKey = udfIter.next();
                        if (reqCanSetFieldsForOldTem.contains(udfFieldKey) && reqCanSetFieldsForNewTem.contains(udfFieldKey)){
                            continue;
                        }
                        modifiedUDFFields.put(udfFieldKey,udfFields.get(udfFieldKey));
                    }
                    // The udf_fields key is left out entirely when none of its fields remain.
                    if (modifiedUDFFields.length() != 0) {
                        modifiedDefaultValues.put(key, modifiedUDFFields);
                    }
                } else if (!"requester_name".equals(key) && !"asset".equals(key) && !"subject".equals(key)
                        && ("site".equals(key) || !reqCanSetFieldsForOldTem.contains(key) || !reqCanSetFieldsForNewTem.contains(key))) {
                    // requester_name, asset and subject are never taken from the new template
                    modifiedDefaultValues.put(key, reqDefValues.get(key));
                }
            }
            return modifiedDefaultValues;
    }

    /**
     * Writes one template default into entityBeanToUpdate. For a group or UDF field,
     * entityBeanToUpdate is the group object and subKeyName becomes its key. Nothing is written
     * when subKeyName is null.
     */
    private void setTemplateDefaultValue(Entity entity, String keyName, String subKeyName, JSONObject templateDefValues, Object currentValInRequest, JSONObject entityBeanToUpdate) throws Exception{
        if(keyName == null || templateDefValues == null) return;
        Field field =  EntityFields.getFieldByName(entity, keyName);
        if(field.isGroupHolder() || field.isUDFFieldHolder()){
            JSONObject reqDefGroupValues = templateDefValues.optJSONObject(keyName);
            // resolution.content is set only when it has content, together with the system user as submitter
            if(subKeyName != null) {
                // An empty HTML resolution content from the template is not applied, and then
                // submitted_by is not set either.
                if("resolution".equals(keyName) && "content".equals(subKeyName))
                {
                    Object valueToUpdate = reqDefGroupValues.get(subKeyName);
                    if(valueToUpdate != null && !StringUtil.getInstance().isHtmlAreaEmpty(String.valueOf(valueToUpdate))) {
                        entityBeanToUpdate.put(subKeyName, valueToUpdate);
                        entityBeanToUpdate.put("submitted_by", EntityBeanUtil.getTempObject("user", (ServiceDeskUtil.getInstance().getSystemUser())));
                    }
                }else {
                    entityBeanToUpdate.put(subKeyName, reqDefGroupValues.get(subKeyName));
                }
            }
        }else{
            if("description".equals(keyName)){
                // Only the template description's content is copied. A description with no content
                // object is skipped.
                if(templateDefValues.optJSONObject(keyName) != null && templateDefValues.optJSONObject(keyName).has("content")) {
                    Object valueToUpdate = templateDefValues.getJSONObject(keyName).get("content");
                    entityBeanToUpdate.put(keyName, valueToUpdate);
                }
            }else if("subject".equals(keyName)){
                // A template subject that is an object is copied as is. Otherwise the template
                // value is ignored, and "(no subject)" is set only when the request's own subject
                // is null or "".
                if(templateDefValues.optJSONObject(keyName) != null) {
                    entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                }else{
                    if(currentValInRequest == null || "".equals(currentValInRequest)) {
                        entityBeanToUpdate.put(keyName, "(no subject)");
                    }
                }
            } else {
                entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
            }
        }
    }




    /**
     * Sets priority from the impact and urgency matrix. It acts only when both impact and urgency
     * are set.
     */
    public void applyPriorityMatrix(WorkOrder woNewBean) throws Exception {
        logger.log(Level.FINE, "Inside applyPriorityMatrix method");
        Long priorityID = woNewBean.getPriorityID();
        if (woNewBean.getUrgencyID() != null && woNewBean.getImpactID() != null) {
            Long temp = woUtil.getPriorityFromMatrix(woNewBean.getImpactID(), woNewBean.getUrgencyID());
            // A matrix result of -1 means no mapping for this pair. The priority is then cleared
            // unless overriding the matrix is allowed.
            if (temp.intValue() != -1) {
                // A given priority that differs from the matrix is replaced unless overriding is
                // allowed. A null priority always takes the matrix value.
                if (priorityID != null && (priorityID.equals(temp) || woUtil.canOverRidePriorityMatrix())) {
                    // when overriding is allowed, the matrix priority applies only if impact or urgency was given and priority was not
                    if (woUtil.canOverRidePriorityMatrix() && !woNewBean.isUserGivenField("priority")
                            && (woNewBean.isUserGivenField("impact") || woNewBean.isUserGivenField("urgency"))) {
                        woNewBean.setPriorityID(temp);
                    }
                } else {
                    woNewBean.setPriorityID(temp);
                }
            } else if (!woUtil.canOverRidePriorityMatrix()) {
                woNewBean.setPriorityID(null);
            }
        }
    }

	/**
	 * Applies template category, subcategory and item defaults to entityBeanToUpdate, comparing
	 * against currentWOBean. Nothing happens when templateDefValues is null.
	 */
	private void setCSIDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues,
			WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception {
		/**
		 * Category default value
		 */
		if (templateDefValues != null) {
			logger.log(Level.INFO, "Inside setCSIDefaultValues method");
			JSONObject defaultCategory = (templateDefValues != null) ? templateDefValues.optJSONObject("category") : null;
			Long defaultCategoryId = (defaultCategory != null && defaultCategory.has("id")) ? defaultCategory.getLong("id") : null;	
			// A value may be defaulted when the user did not give it, or, with
			// overrideEmptyValues, when the user gave it empty.
			boolean canSetCategory = (!(currentWOBean.isUserGivenField("category")) || 
					(overrideEmptyValues && currentWOBean.isUserGivenField("category") && (currentWOBean.getCategoryID() == null))) ? true : false;
			/**
			 * Subcategory default value
			 */
			JSONObject defaultSubCategory = (templateDefValues != null) ? templateDefValues.optJSONObject("subcategory") : null;
			Long defaultSubCategoryId = (defaultSubCategory != null && defaultSubCategory.has("id")) ? defaultSubCategory.getLong("id") : null;	
			boolean canSetSubCategory = (!(currentWOBean.isUserGivenField("subcategory")) || 
					(overrideEmptyValues && currentWOBean.isUserGivenField("subcategory") && (currentWOBean.getSubCategoryID() == null))) ? true : false;
			/**
			 * Item Details
			 */
			JSONObject defaultItem = (templateDefValues != null) ? templateDefValues.optJSONObject("item") : null;
			Long defaultItemId = (defaultItem != null && defaultItem.has("id")) ? defaultItem.getLong("id") : null;
			boolean canSetItem = (!(currentWOBean.isUserGivenField("item")) || 
					(overrideEmptyValues && currentWOBean.isUserGivenField("item") && (currentWOBean.getItemID() == null))) ? true : false;

			// A new category always brings the template subcategory and item with it, even when
			// they are null, which clears the old ones. The later branches fill a child only when
			// every parent already equals the template, so a default child is never paired with a
			// different parent.
			if (defaultCategoryId != null && canSetCategory && !defaultCategoryId.equals(currentWOBean.getCategoryID())) {
				entityBeanToUpdate.setCategoryID(defaultCategoryId);
				if (canSetSubCategory) {
					entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
					if(canSetItem) {
						entityBeanToUpdate.setItemID(defaultItemId);
					}
				}
			}
			else if (defaultSubCategoryId != null && canSetSubCategory && !defaultSubCategoryId.equals(currentWOBean.getSubCategoryID())) {
				if (defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) {
					entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
					if(canSetItem) {
						entityBeanToUpdate.setItemID(defaultItemId);
					}
				}
			}	
			else if (defaultItemId != null && canSetItem && !defaultItemId.equals(currentWOBean.getItemID())) 
			{
				if ((defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) && 
						(defaultSubCategoryId != null && defaultSubCategoryId.equals(currentWOBean.getSubCategoryID()))){
					entityBeanToUpdate.setItemID(defaultItemId);
				}
			}
			logger.log(Level.INFO, "Template default values set - Category: {0}, SubCategory: {1}, Item: {2}", 
					new Object[] { entityBeanToUpdate.getCategoryID(), entityBeanToUpdate.getSubCategoryID(), entityBeanToUpdate.getItemID() });
		}
	}

	public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception{
		if(inputUdfJson!= null && inputUdfJson.opt(udfMappingKey)!= null){
			return inputUdfJson.opt(udfMappingKey).toString();
		}
		return null;
	}


	/**
	 * Applies template site, group and technician defaults so that the group belongs to the site
	 * and the technician is valid for both.
	 */
	private void setSGTDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate,Boolean overrideEmptyValues) throws Exception {
		logger.log(Level.INFO, "Inside setSGTDefaultValues method");
		/*
		 * Get the Site, Group and Technician(SGT) default values from the template.
		 */
		JSONObject defaultSiteVal = templateDefValues.optJSONObject("site");
		boolean canSetSite = false;
		Long defaultSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		boolean isTemplateSiteBaseSite = (defaultSiteVal != null && defaultSiteId != null) ? Long.valueOf(defaultSiteVal.getLong("id")).equals(defaultSiteId) : false;	
		// The site is only ever replaced on UPDATE, and never when the template site is the
		// default site. For any other operation canSetSite stays false.
		if (EntityOperation.UPDATE.equals(operation) && (defaultSiteVal != null && !isTemplateSiteBaseSite)) {
			if((overrideEmptyValues && (!(currentWOBean.isUserGivenField("site")) || (currentWOBean.isUserGivenField("site") && (currentWOBean.getSiteID() == null || currentWOBean.getSiteID().equals(defaultSiteId)))))){
				canSetSite = true;
			}
			else {
				// A non-system requester's own site choice is still overridden by the template
				// site.
				canSetSite = (!(currentWOBean.isUserGivenField("site"))) ? true : (("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) ? true : false);
			}
		}
		/*
		 * Check if group can be set or not.
		 */
		JSONObject defaultGroupVal = templateDefValues.optJSONObject("group");
		boolean canSetGroup = (!(currentWOBean.isUserGivenField("group")) || (overrideEmptyValues && currentWOBean.isUserGivenField("group") && currentWOBean.getGroupID()==null)) ? true : false;
		/*
		 * Check if technician can be set or not.
		 */
		JSONObject defaultTechVal = templateDefValues.optJSONObject("technician");
		boolean canSetTech = (!(currentWOBean.isUserGivenField("technician")) || (overrideEmptyValues && currentWOBean.isUserGivenField("technician") && currentWOBean.getTechnicianID()==null)) ? true : false;
		/*
		 * Check if Site can be set or not.
		 */ 
		boolean isSiteChanged = false;
		Long siteId = currentWOBean.getSiteID();
		// The site is written only when the template site differs from the current one, and that
		// is also what counts as a site change for the group and technician steps.
		if (canSetSite && ((defaultSiteVal != null) || (currentWOBean.getSiteID() != null && !currentWOBean.getSiteID().equals(defaultSiteId))) && (defaultSiteVal == null ||  !(Long.valueOf(defaultSiteVal.getLong("id"))).equals(currentWOBean.getSiteID()))) {
			siteId = (defaultSiteVal == null) ? defaultSiteId : Long.valueOf(defaultSiteVal.getLong("id"));
			entityBeanToUpdate.setSiteID(siteId);
			isSiteChanged = true;
		}
		/*
		 * Fall back to the default site if siteId is not set.
		 */
		siteId = (siteId != null) ? siteId : defaultSiteId;
		/*
		 * Find the group to set that is available in the site and validate the group id.
		 */
		Long groupIdToSet = currentWOBean.getGroupID();
		boolean isGroupInSite = false;
		// The template group is mapped to the matching group in the target site. A site change
		// allows this even when the user supplied a group.
		if ((canSetGroup || isSiteChanged) && (defaultGroupVal != null)) {
			Long templateGroupId = defaultGroupVal.getLong("id");
			Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(templateGroupId, siteId);
			if(similarGrp != null) {
				groupIdToSet = similarGrp;
				isGroupInSite = true;
			}
		}
		/*
		 * Whenever the site is changed to a new site, we need to determine the corresponding group for that site.
		 * However, if we are only updating the technician and the group is already part of the new site, 
		 * we will not change the group.
		 */
		if (!isGroupInSite && currentWOBean.getGroupID() != null) {
			Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(groupIdToSet, siteId);
			if(similarGrp != null) {
				groupIdToSet = similarGrp;
				isGroupInSite = true;
			}else {
				groupIdToSet = null;
				isGroupInSite = false;	
			}
		}
		/*
		 * Check if currentWOBean technician can be available in the new site or not and validate the technician id.
		 */
		Long techIdToSet = currentWOBean.getTechnicianID();
		if (canSetTech || isSiteChanged) {
			if (defaultTechVal != null) {
				techIdToSet = defaultTechVal.getLong("id");
			} else if (currentWOBean.getTechnicianID() == null && defaultTechVal == null && EntityOperation.UPDATE.equals(operation)) {
				Long categoryId = null;
				Long categoryTech = null;
				try {
					categoryId = (entityBeanToUpdate.getCategoryID() != null) ? entityBeanToUpdate.getCategoryID() : currentWOBean.getCategoryID();
					if (categoryId != null) {
						categoryTech = DBUtilities.getInstance().getOwnerForCategory(categoryId);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "No owner for category : {0}", String.valueOf(categoryId));
				}
				techIdToSet =  (categoryTech != null) ? categoryTech : null;
			} else {
				techIdToSet = null;
			}
			if (techIdToSet != null) {
				// Site id 0 is passed as null to the site-technician check.
				Long siteIdTemp = (siteId.longValue() == 0L) ? null : siteId;
				// A technician who is not valid for the site falls back to the current technician,
				// which is validated again below.
				if (!TechSiteMappingUtil.getInstance().validateSiteTech(siteIdTemp, techIdToSet,AIUtil.isZiaAgentEnabled())) {
					techIdToSet = currentWOBean.getTechnicianID();
				}
			}
		}
		if (techIdToSet != null) {
			/*
			 * Based on technician id we will determine group id.
			 */
			Long siteIdTemp = (siteId.longValue() == 0L) ? null : siteId;
			if (TechSiteMappingUtil.getInstance().validateSiteTech(siteIdTemp, techIdToSet , AIUtil.isZiaAgentEnabled())) {
				if (groupIdToSet == null) {
					entityBeanToUpdate.setTechnicianID(techIdToSet);
					entityBeanToUpdate.setGroupID(null);
					entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
				} else {
					boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupIdToSet, techIdToSet);
					if (isTechInGroup) {
						entityBeanToUpdate.setTechnicianID(techIdToSet);
						entityBeanToUpdate.setGroupID(groupIdToSet);
						entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
					} else if (canSetGroup && canSetTech){
						entityBeanToUpdate.setTechnicianID(techIdToSet);
						entityBeanToUpdate.setGroupID(null);
						entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
					} else if(!canSetGroup && canSetTech) {
						entityBeanToUpdate.setTechnicianID(null);
						entityBeanToUpdate.setGroupID(groupIdToSet);
					} else if(canSetGroup && !canSetTech) {
						entityBeanToUpdate.setTechnicianID(techIdToSet);
						entityBeanToUpdate.setGroupID(null);
						entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
					}
				}
			} else {
				// During an instance-level backup restore the technician is kept even though it
				// failed site validation; otherwise it is dropped and only the group stays.
				if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") == null) {
					entityBeanToUpdate.setTechnicianID(null);
					entityBeanToUpdate.setGroupID(groupIdToSet);
				}
				else {
					entityBeanToUpdate.setTechnicianID(techIdToSet);
					entityBeanToUpdate.setGroupID(groupIdToSet);
				}
			}
			/*
			* Else if technician is not found, we need to set the group ID to whatever group we currently have.
			*/
		} else {
			// With no technician only the resolved group is written, which may clear it.
			entityBeanToUpdate.setGroupID(groupIdToSet);
		}
		logger.log(Level.INFO, "Template Default Values set - Site: {0}, Group: {1}, Technician: {2}", 
				new Object[] { entityBeanToUpdate.getSiteID(), entityBeanToUpdate.getGroupID(), entityBeanToUpdate.getTechnicianID() });
	}

	public DataObject  getWorkorderTagsDO(Long workorderId) throws Exception {
		SelectQuery sql =  new SelectQueryImpl(new Table("WorkOrder_Tags"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Tags","WORKORDERID"),workorderId,0));
		DataObject apDO=DataAccessUtil.getInstance().get(sql);
		return apDO;
	}

	public boolean isValidSiteForRequester(WorkOrder woNewBean){
		boolean isValidSite = false;
		try{
			Long siteIdFromInput = woNewBean.getSiteID();
			Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getRequesterID());
			// getUserSite returns -1 for "no site", which is normalised to null here.
			requesterSite = (requesterSite.equals(-1L)) ? null : requesterSite;	
			// With no OBO user this stays -1, so it matches no site and is never null. Example: no
			// input site and a requester with a site gives false, because the OBO branch cannot
			// help.
			Long oboSiteId = -1L;
			if(woNewBean.getOBOUserId() !=null){
				oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getOBOUserId());
				oboSiteId = (oboSiteId.equals(-1L)) ? null : oboSiteId;
			}

			// An input site must equal the requester's or the OBO user's site. No input site is
			// valid only when one of them has no site.
			if(((siteIdFromInput != null) && (siteIdFromInput.equals(requesterSite) || siteIdFromInput.equals(oboSiteId))) || (siteIdFromInput== null && (requesterSite == null || oboSiteId==null))){
				isValidSite = true;
			}
			logger.log(Level.INFO,"SITEID in the input :  {0}  , Requester Site ID  : {1}  and OBO User site ID : {2}",new Object[]{siteIdFromInput,requesterSite,oboSiteId});                

		}catch(Exception ex){
			// Any lookup failure makes the site invalid instead of propagating.
			ex.printStackTrace();
			isValidSite = false;
		}

		return isValidSite;

	}



	public void handleAttachmentForMail(HashMap requestMailProperties, WorkOrder woBean) throws Exception {
		if (!requestMailProperties.containsKey("attachmentIDList")) {
			return;
		}
		logger.log(Level.INFO, "Inside handleAttachmentForMail method");
		Long woId = woBean.getId();
		ArrayList<Long> attachIDs = (ArrayList<Long>)requestMailProperties.get("attachmentIDList");
		Long userId = null;
		if(requestMailProperties.containsKey("userId")) {
			userId = (Long)requestMailProperties.get("userId");
		}
		if (attachIDs != null && attachIDs.size() > 0) {
			try {
				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/"+woId);
				JSONArray newAttachments = new JSONArray();
				copyAttachmentsToRequest(attachIDs, newAttachments, navigationInfo, userId, woId, "request");
				woBean.setAttachments(newAttachments);
				logger.log(Level.INFO, "Attachments added for woID : {0}" , new Object[]{woId});
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while adding attachments. WorkOrderId : {0}", new Object[]{woId});
			}
		}
	}

	public JSONArray getCopiedAttachments(JSONArray arrayForCopy, JSONArray arrayToAppend, String sourceModule, Boolean isAppend) throws Exception {
		// optLong yields 0 for an entry without an id, and duplicate ids collapse in the set.
		Set<Long> attachIds = IntStream.range(0, arrayForCopy.length()).mapToObj(i -> arrayForCopy.getJSONObject(i).optLong("id")).collect(Collectors.toSet());
		return getCopiedAttachments(attachIds,arrayToAppend, sourceModule, isAppend);
	}

	/**
	 * With isAppend, every parent id is copied. Without it, only parent ids also listed in the
	 * input are copied. Input ids not found in the parent are passed through as plain attachment
	 * references without copying.
	 */
	public JSONArray getCopiedAttachments(Set<Long> attachIds, JSONArray inputAttachments, String sourceModule, Boolean isAppend) throws Exception {
		JSONArray newArrayForCopy = new JSONArray();
		ArrayList<Long> attachmentsToCopy = new ArrayList<>();
		if (isAppend) {
			attachmentsToCopy = new ArrayList<>(attachIds);
		}
		if (inputAttachments != null ) {
			for (int i = 0; i < inputAttachments.length(); i++) {
				Long inputAttachmentId = inputAttachments.optJSONObject(i).optLong("id");
				if(attachIds.contains(inputAttachmentId)) {
					if (!isAppend) {
						attachmentsToCopy.add(inputAttachmentId);
					}
				} else {
					EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
					notFromParentAttachBean.setId(inputAttachmentId);
					newArrayForCopy.put(notFromParentAttachBean);
				}
			}
		}
		String urlPath = "/requests";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		if (sourceModule != null && !sourceModule.isEmpty()) {
			// Without a source module the overload that temporarily skips attachment source
			// validation is used.
			copyAttachmentsToRequest(attachmentsToCopy, newArrayForCopy, navInfo, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, sourceModule);
		} else {
			copyAttachmentsToRequest(attachmentsToCopy, newArrayForCopy, navInfo, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null);
		}
		return newArrayForCopy;
	}

	/**
	 * The skip-source-validation flag is reset in finally, so it covers only this copy and does
	 * not outlive it even when the copy throws.
	 */
	public void copyAttachmentsToRequest(ArrayList<Long> attachmentsToCopy, JSONArray beanToAddCopiedAttachments, NavigationInfo navInfo, Long userId, Long entityId) throws Exception {
		if (!attachmentsToCopy.isEmpty()) {
			APIRequest currentRequest = APIContext.getAPIRequest();
			try {
				if (currentRequest != null) {
					getInstance().getWOTransientObjFromAPIRequest(currentRequest).setCanSkipAttachmentSourceValidation(true);
				}			
				copyAttachmentsToRequest(attachmentsToCopy, beanToAddCopiedAttachments, navInfo, userId, entityId,null);
			} finally {
				if (currentRequest != null) {
					getInstance().getWOTransientObjFromAPIRequest(currentRequest).setCanSkipAttachmentSourceValidation(false);
				}
			}
		}
	}

	public void copyAttachmentsToRequest(ArrayList<Long> attachmentsToCopy, JSONArray beanToAddCopiedAttachments, NavigationInfo navInfo, Long userId, Long entityId, String sourceModule) throws Exception {
		if (!attachmentsToCopy.isEmpty()) {
			APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachmentsToCopy, navInfo, Entity.getByName("request"), entityId, userId, "attachments", sourceModule);
			Object resultData = apiResult.er.getData();
			if (resultData != null) {
				// The handler returns either one object or an array, and both are normalised to an
				// array.
				JSONArray copiedAttachments = (resultData instanceof JSONObject) ? (new JSONArray()).put(resultData) : (new JSONArray(resultData));
				beanToAddCopiedAttachments.putAll(copiedAttachments);
			}
			// A failed copy is only logged. Anything already copied is still appended.
			if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
				logger.log(Level.SEVERE, "Error while copying attachments to request: {0}", new Object[]{apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status")});
			}
		}
	}

	protected void sendApproval(WorkOrderTransientObject woTransientObject, WorkOrder woBean) throws Exception {
		ArrayList<Long> orgRolesList = null;
		ArrayList<Long> approversList = null;
		// Approvers and org roles are passed only when the user supplied service_approvers;
		// otherwise both are null. Each approver string must parse as a long or
		// NumberFormatException is thrown.
		if(woBean.isUserGivenField("service_approvers")) {
			orgRolesList = woTransientObject.getOrgRoleList();
			approversList = new ArrayList<Long>();
			ArrayList<String> approversListStr = woTransientObject.getApproveUserList();
			for(String approver : approversListStr) {
				approversList.add(Long.parseLong(approver));
			}
		}
		RequestMLAUtil.getInstance().addServiceApproval(woBean, approversList, orgRolesList);
	}
	
	public void appendSpecialCriteriaConditionsInMeta(Field field, JSONObject fieldInfo, String forStr, Field parentField)
			throws Exception {
		// Transition-before criteria never get special conditions.
		if("transition.before.criteria".equals(forStr)) {
			return;
		}
		String field_name = field.getName();
		ArrayList allowedFieldsList  = getInstance().getAllowedFieldsForRulePreviousValueCondition(forStr);
		String entityName = (field.getEntity() != null) ? field.getEntity().getName() : null;
		if (entityName == null) {
			return;
		}
		JSONArray splCriteriaConditions = new JSONArray();
		// Request fields are matched by field name and fields of other entities by entity name.
		// The listed boolean-like and asset fields get previous_value only.
		if ((entityName.equals("request") && allowedFieldsList.contains(field_name)) || !entityName.equals("request") && allowedFieldsList.contains(entityName)) {
			splCriteriaConditions.put("previous_value");
			if (!("assets".equals(field_name)) && !("has_notes".equals(field_name)) && !("has_linked_requests".equals(field_name))
					&& !("has_dependency".equals(field_name)) && !("is_shared".equals(field_name))) {
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		} else if ("request_custom_trigger.criteria".equals(forStr) && "sla".equals(field_name) || (field.isDynamicField()&& FieldType.DATETIME != field.getFieldType())) {
			splCriteriaConditions.put("previous_value");
			if (!field.isCollection()) {
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		} else if ((DATE_FIELDS.contains(field_name)) || (field.isDynamicField() && FieldType.isDate(field.getFieldType()))) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		} else if (parentField != null && parentField.isDynamicField() && parentField.getName().startsWith("udf_pick_")) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		}
		// The key is omitted entirely when no condition applies.
		if(splCriteriaConditions.length() >0) {
			fieldInfo.put("spl_criteria_conditions", splCriteriaConditions);
		}
	}

	/**
	 * Returns the IDs the delete call reported as failed. The list is empty when the bulk call
	 * succeeds, because the per-item statuses are only read on failure.
	 */
	public ArrayList deleteWorkOrders(Long[] woIDList, Boolean isFromCleanupSchedule) throws Exception {
		logger.log(Level.INFO, "IsFromCleanUpSchedule: {0},Deleting requests: {1}",
				new Object[] { isFromCleanupSchedule, woIDList });
		ArrayList failedToDeleteList = new ArrayList();
		JSONArray failedToDelete = new JSONArray();
		InternalAPICallDetail.BulkAPICallBuilder builderForBulkAPI = InternalAPICallDetail.InternalAPICallBuilder
				.getBuilderForBulkAPI(Entity.getByName("request"), EntityOperation.DELETE, woIDList, null);
		if (isFromCleanupSchedule) {
			// Cleanup-schedule deletions skip the negate system log entry for every request
			WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
			workFlowTransientObject.skipNegateSysLog = Optional.of(Boolean.TRUE);
			HashMap<Long, WorkFlowTransientObject> map = new HashMap<>();
			for (int i = 0; i < woIDList.length; i++) {
				map.put(woIDList[i], workFlowTransientObject);
			}
			builderForBulkAPI.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", map);
		}
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = builderForBulkAPI.buildAndInvoke();
		// Per-item results are inspected only when the bulk call as a whole did not succeed.
		if (!internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject deletedJson = internalAPICallResult.getResultJSON();
			JSONArray responseArray = deletedJson.getJSONArray("response_status");
			if (responseArray.length() > 0) {
				for (int i = 0; i < responseArray.length(); i++) {
					JSONObject responseJson = responseArray.getJSONObject(i);
					if (responseJson != null) {
						// optString gives an empty string, not null, when "status" is absent, so
						// such entries are not counted as failures.
						String status = responseJson.optString("status");
						if (status != null && status.equalsIgnoreCase("failed")) {
							// getLong throws if a failed entry has no "id", and the exception
							// leaves this method.
							failedToDeleteList.add(responseJson.getLong("id"));
						}
					}
				}
			}
		}
		if (isFromCleanupSchedule && failedToDeleteList.size() > 0) {
			logger.log(Level.SEVERE,
					"CleanUpSchedule: The following requests with IDs failed to delete from Trash. Details: {0}",
					failedToDeleteList.toString());
		}
		// This runs on every call, whether or not anything failed and whichever caller started the
		// delete.
		ServiceDeskUtil.getInstance().populateSystemLog("Request", "",
				"User: The following requests with IDs failed to delete from trash. Details: "+ failedToDeleteList.toString(), "",
				3, 3);
		return failedToDeleteList;
	}

	public void saveResolution(JSONObject resolutionJSON, Long woID) throws Exception {
		// optString returns an empty string when "content" is missing, so the emptiness check
		// below also covers an absent field.
		String resolution = resolutionJSON.optString("content");
		if (resolution != null) {
			resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
			// Stripping empty paragraphs means content made only of "<p />" ends up empty and is
			// rejected below.
			resolution = resolution.replaceAll("<p />", "");
		}
		logger.log(Level.FINE, "enterResolution >>> requestID : {0}     resolution : {1}", new Object[] { woID, resolution });
		if (resolution != null && !resolution.equals("")) {
			HashMap transMap = WorkFlowRuleUtil.setInternalEventInTransientObject(INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION);
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", woID, null, EntityOperation.ADD,
					new JSONObject().put("resolution", resolutionJSON), null, WOConvenienceOperations.RESOLUTIONS.getURLString(),
					null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
					transMap, Boolean.FALSE);
			// A failed add is only logged. Nothing is thrown, so the caller cannot tell it apart
			// from a success.
			if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
				logger.log(Level.INFO, "Exception while adding resolution to request. RequestID : {0}", woID);
			}
		} else {
			logger.log(Level.WARNING, "Empty Resolution Cannot be added");
		}
	}

	public JSONArray getEntityAttachmentsAsJsonArray(String entityReqPath, JSONArray entityIds, boolean canSkipAuth,
			boolean canSkipValidation) throws Exception {
		HashMap<Long, JSONObject> map = getEntityAttachments(entityReqPath, entityIds, canSkipAuth, canSkipValidation);
		// Element order follows the HashMap's iteration, not the order of entityIds.
		JSONArray jsonArray = new JSONArray(map.values().stream().toList());
		return jsonArray;
	}

	public HashMap<Long, JSONObject> getEntityAttachments(String entityReqPath, JSONArray entityIds, Boolean canSkipAuth,
			Boolean canSkipValidation) throws Exception {
		// The callee fills this map in place. Results from every entity build up in the same map.
		HashMap<Long, JSONObject> attachmentData = new HashMap<Long, JSONObject>();
		for (int i = 0; i < entityIds.length(); i++) {
			// Each entity is fetched on its own, so one failure, such as a null element, is logged
			// and the rest still load.
			try {
				// An element without "id" gives 0 in the path, because optLong defaults to 0.
				String reqPath = entityReqPath + "/" + entityIds.optJSONObject(i).optLong("id") + "/attachments";
				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
				NotificationV3APIUtil.getInstance().getAllAttachmentsBasedOnNav(navigationInfo, attachmentData,
						ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), canSkipAuth, canSkipValidation);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching attachments", e);
			}
		}
		return attachmentData;
	}

	/**
	 * Three checks run in order. The user must hold one of the roles, filter contexts require a
	 * technician, and rule and workflow contexts refuse SD site admin technicians.
	 */
	public Boolean authorizeRoleForType(ArrayList<String> typeSpecificRoles, String forParam, Long userId) throws Exception {
		String[] roles = typeSpecificRoles.toArray(new String[0]);
		if (!HdServiceDeskUtil.getInstance().isUserContainsRole(roles, userId, false)) {
			return false;
		}
		if (("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam))
				&& !HdServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			return false;
		}
		ArrayList<String> paramsToSkipSDSiteAdmin = new ArrayList<>();
		paramsToSkipSDSiteAdmin.add("incident_request_business_rule");
		paramsToSkipSDSiteAdmin.add("service_request_business_rule");
		paramsToSkipSDSiteAdmin.add("request_custom_trigger");
		paramsToSkipSDSiteAdmin.add("workflow");

		return !(paramsToSkipSDSiteAdmin.contains(forParam) && WorkOrderAPIUtil.getInstance().isSDSiteAdminTech());
	}
	
	public boolean getUDFPIIinfo(String field_name){
		return getUDFPIIinfo(field_name,null);
	}

	/**
	 * Returns false when no matching alias row exists and when any step throws. A null IS_PII
	 * value also ends in false, because unboxing it throws inside the try.
	 */
	public boolean getUDFPIIinfo(String field_name,String tableName) {
		boolean is_pii = false;
		try {
			Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(field_name);
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
			Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
			if (udfRow != null) {
				is_pii = (Boolean) udfRow.get("IS_PII");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is_pii;
	}

	public static ArrayList<String> getAllowedRulesToLoadServiceUDF() {
		// A new list is built on every call, so callers may change it freely.
		ArrayList<String> allowedRules = new ArrayList<>();
		allowedRules.add("service_request_business_rule.criteria");
		allowedRules.add("service_request_business_rule.field_update");
		allowedRules.add("request_custom_trigger.criteria");
		allowedRules.add("request_timer.criteria");
		allowedRules.add("request_pre_rule.criteria");
		allowedRules.add("request_pre_rule.field_update");
		allowedRules.add("field_update");
		allowedRules.add("request_post_rule.criteria");
		allowedRules.add("note_business_rule.criteria");
		allowedRules.add("note_custom_trigger.criteria");
		allowedRules.add("notification_business_rule.criteria");
		allowedRules.add("notification_custom_trigger.criteria");
		allowedRules.add("approval_custom_trigger.criteria");
		allowedRules.add("approval_level_custom_trigger.criteria");
		allowedRules.add("request_timer.initial_delay_configuration");
		return allowedRules;
	}

	public static JSONObject modifyWFCriteriaAllowedFields(JSONObject fields, String ruleType) {
		// Copying through toString leaves the caller's object unchanged.
		JSONObject allowedFields = new JSONObject(fields.toString());
		// For these rule types the completion and SLA timestamp fields are taken out of the
		// allowed criteria fields.
		if ("during".equals(ruleType) || "before".equals(ruleType)
				|| "transition.before.criteria".equals(ruleType)) {
			allowedFields.remove("completed_time");
			allowedFields.remove("due_by_time");
			allowedFields.remove("resolved_time");
			allowedFields.remove("responded_time");
			allowedFields.remove("first_response_due_by_time");
		}
		return allowedFields;
	}

	public JSONObject getRequestNewFormJSON(APIRequest apiRequestInput) throws Exception {
		JSONObject responseObj = new JSONObject();
		APIRequest apiRequest = null;
		JSONObject inputData = apiRequestInput.inputData.getInputJSON();
		NavigationInfo navInfo = null;
		JSONArray inputArr = new JSONArray();
		inputArr = inputData.optJSONArray("includes");
		JSONObject templateJSON = inputData.optJSONObject("template");
		String forParam = inputData.optString("for");
		Long templateId = null;
		JSONObject templateInput = new JSONObject();
		Long userId = apiRequestInput.userId;
		Long flowId = null;
		Long templateStatusId = null;
		if (templateJSON != null) {
			// optLong returns a primitive, so templateId is non-null whenever a template object is
			// sent, and 0 if it has no id.
			templateId = templateJSON.optLong("id");
			if (templateId != null) {
				templateInput.put("template", templateJSON);
			}
		}
		if (templateId != null) {
			JSONObject maintenanceJson = inputData.optJSONObject("request_maintenance");
			Long maintenanceId = null;
			if (maintenanceJson != null) {
				// The same holds here: any request_maintenance object leads to the maintenance
				// template path, with id 0 if it has no id.
				maintenanceId = maintenanceJson.optLong("id");
			}
			JSONObject input = new JSONObject();
			input.put("for", forParam);
			if (maintenanceId != null) {
				navInfo = APIFrameworkUtil
						.getNavigationInfo("/request_maintenances/" + maintenanceId + "/template/" + templateId);
				apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, null, navInfo,
						null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
			} else {
				navInfo = APIFrameworkUtil.getNavigationInfo("/requests/template/" + templateId);
				apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, input, navInfo,
						null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
			}
			JSONObject templateResponseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
			if (templateResponseObj.has("response_status")) {
				JSONObject output = templateResponseObj.getJSONObject("response_status");
				String status = output.getString("status");
				if ("failed".equals(status)) {
					logger.log(Level.SEVERE, "RequestAPI::getRequestNewFormJSON :Error Occured ", templateResponseObj);
					// A failed template lookup returns that error response as is, and no includes
					// are processed.
					return templateResponseObj;
				}
				JSONObject templateDetailsJSON = templateResponseObj.getJSONObject("request_template");
				responseObj.put("template", templateDetailsJSON);
				if (!templateDetailsJSON.isNull("flow_id")) {
					// flow_id is read as a string and parsed. A non-numeric value throws out of
					// this method.
					flowId = Long.parseLong(templateDetailsJSON.getString("flow_id"));
				}
				if (templateDetailsJSON.has("request")) {
					JSONObject requestDetailJSON = templateDetailsJSON.optJSONObject("request");
					if (requestDetailJSON.has("status")) {
						templateStatusId = requestDetailJSON.getJSONObject("status").getLong("id");
					}
					// For restricted non-admin users in maintenance mode, a template site the user
					// cannot access is removed from the defaults instead of failing the request.
					if ("maintenance".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId) && requestDetailJSON.has("site")) {
						Long templateSiteId = requestDetailJSON.getJSONObject("site").getLong("id");
						ArrayList<?> sites = TechSiteMappingUtil.getInstance().getAccessibleSites(userId, null, AIUtil.isZiaAgentEnabled());
						if (!sites.contains(templateSiteId)) {
							requestDetailJSON.remove("site");
						}
					}
				}
			}
		}
		if (ServiceDeskUtil.isMSPLicense()) {
			handleTemplateResponseForMSP(responseObj);
		}
		logger.log(Level.INFO, "RequestAPI::getRequestDetails :InputArr {0}", inputArr);
		if (inputArr != null) {
			for (int i = 0; i < inputArr.length(); i++) {
				String key = inputArr.get(i).toString();
				// Each include key has its own try, so a failing key is left out of the response
				// without dropping the others.
				try {
					// Without a template object this throws and is caught below, so metainfo is
					// only returned for template-based forms.
					if ("metainfo".equals(key) && templateJSON.has("id")) {
						if ("request_bulk_edit".equalsIgnoreCase(forParam)
								|| "preview_template".equalsIgnoreCase(forParam)) {
							templateInput.put("for", forParam);
						} else {
							templateInput.put("for", "request_new_form");
						}
						apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, templateInput, null,
								"metainfo", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject data = (JSONObject) apiRequest.er.getData();
						if (data.has("fields")) {
							responseObj.put("metainfo", data.get("fields"));
						}
					} else if ("_links".equals(key)) {
						JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(userId);
						responseObj.put("_links", requestLinks);
					} else if ("priority_matrices".equals(key)) {
						navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
					    JSONObject listInfo = new JSONObject();
				        int start_index = 1;
				        JSONArray priorityJsonArr = new JSONArray();
				        Boolean hasMore=false;
				        // Pages of 100 rows. start_index runs 1, 101, 201 and so on until
				        // has_more_rows is false. listInfo is reused and its list_info is
				        // overwritten on each pass.
				        do{
					        listInfo.put("list_info", new JSONObject().put("row_count", 100).put("start_index", start_index));
					        APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null,
								EntityOperation.GET, listInfo, navInfo, null, Boolean.TRUE, userId,
								Boolean.valueOf(false), null);
							JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
							// A response without list_info throws here, and the whole
							// priority_matrices key is dropped.
							hasMore=priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
							start_index+=100;
				            if(priorityJSON.has("priority_matrices")){
				               priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
				            }
				        }while(hasMore);
					    responseObj.put("priority_matrices", priorityJsonArr);
					   
					} else if ("csi_model".equals(key)) {
						APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null,
								"get_csi_model", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
						if (csiJSON.has("csi_model")) {
							responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
						}
					} else if ("get_connected_nodes".equals(key) && flowId != null) {
						JSONObject wfInputData = new JSONObject();
						wfInputData.put("state_id", WFStatement.StartStatement.stateValue);
						wfInputData.put("sub_state_id", -1L);
						JSONObject moduleJson = new JSONObject();
						moduleJson.put("name", "request");
						wfInputData.put("module", moduleJson);
						String reqPath = "request_workflow_builders/" + flowId + "/get_connected_nodes";
						APIRequest resp = SDPAPIUtil.invokeConvenienceOperation("request_workflow_builder", flowId, reqPath,
								EntityOperation.GET, wfInputData, userId, "get_connected_nodes", null, Boolean.valueOf(false),
								Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
						JSONObject result = resp.er.getResultJSON(EntityOperation.GET);
						if (result.has("status")) {
							responseObj.put("get_connected_nodes", result.get("status"));
						}
					} else if ("get_mandatory_fields".equals(key)) {
						JSONObject wfInputData = new JSONObject();
						// When the template has no status, templateStatusId is null and org.json
						// put drops state_id from the input.
						wfInputData.put("state_id", templateStatusId);
						wfInputData.put("template_id", templateId);
						APIRequest apiReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, wfInputData, null,
								"get_mandatory_fields", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject responseJSON = apiReq.result.getResultJSON(EntityOperation.GET);
						if (responseJSON.has("mandatory_fields")) {
							responseObj.put("mandatory_fields", responseJSON.getJSONObject("mandatory_fields"));
						}
					} else if ("self_service_portal".equals(key)) {
						HashMap parent = new HashMap();
						parent.put("entity", "self_service_portal_settings");
						LinkedList inputLinkedList = new LinkedList();
						inputLinkedList.add(parent);
						JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
												
						if (output.has("self_service_portal_settings")) {
							JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
							// Only the first portal settings entry is returned.
							responseObj.put("self_service_portal", portalArray.get(0));
						}
					} else if ("status".equals(key)) {
						if ("maintenance".equals(forParam)) {
							navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/status");
						} else {
							navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
						}
						responseObj.put("status", getStatusAllowedValues(navInfo, null,forParam));
					} else if ("techs_on_leave".equals(key) && ServiceDeskUtil.getInstance().isTechnician()) {
						responseObj.put("techs_on_leave", getTechniciansOnLeave());
					} else if ("get_udf_mapping_names".equals(key)) {
						APIRequest udfMappingNamesReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, null, null,
								"get_udf_mapping_names", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject udfMappingNamesJSON = udfMappingNamesReq.result.getResultJSON(EntityOperation.GET);
						if (udfMappingNamesJSON.has("udf_mapping_names")) {
							responseObj.put("udf_mapping_names", udfMappingNamesJSON.getJSONObject("udf_mapping_names"));
						}
					} else if ("checklists".equals(key)) {
						try {
							if (templateId != null && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
								// Relies on "template" already being in responseObj from the
								// template fetch. Otherwise getJSONObject throws and the error is
								// logged here.
								JSONObject templateObj = responseObj.getJSONObject("template");
								templateObj.put("checklists", ChecklistUtil.getInstance().getTemplateChecklists(templateId));
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception in setting checklists", e);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Server clock in epoch milliseconds, added after all includes are processed.
		responseObj.put("current_time", System.currentTimeMillis());
		return responseObj;
	}

    /**
     * Maps each on-leave technician, as a string key, to "leave". The object is empty when nobody
     * is on leave or the status has no techOnLeave entry.
     */
    public JSONObject getTechniciansOnLeave() throws Exception {
		JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
		ArrayList getTechOnLeave = new ArrayList();
		if (techStatus.opt("techOnLeave") != null) {
			getTechOnLeave=(ArrayList)((JSONArray)techStatus.opt("techOnLeave")).toList();
		}
		JSONObject techs_on_leave = new JSONObject();
		if (getTechOnLeave != null && getTechOnLeave.size() > 0) {
			for (Object tech : getTechOnLeave) {
				techs_on_leave.put(tech.toString(), "leave");
			}
		}
		return techs_on_leave;
	}
	
	public JSONArray getStatusAllowedValues(NavigationInfo navInfo, HashMap transientMap, String forParam) throws Exception {
		JSONObject input = new JSONObject();
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count",100);
		input.put("list_info", listInfo);
		// The "for" flag is passed on only for request bulk edit. Every other caller gets the
		// plain status list.
		if("request_bulk_edit".equals(forParam)) {
			input.put("for", forParam);
		}
		JSONArray allowedValues = new JSONArray();
		int startIndex = 1;
		boolean hasMoreRows = false;
		// Fetch the status allowed values page by page
		do {
			// listInfo is the same object held inside input, so updating start_index here changes
			// the page each call asks for.
			listInfo.put("start_index", startIndex);
			APIRequest statusAllowedValuesRequest = SDPAPIUtil.invokeListAPICall("status", input, navInfo, null, null, null, true, true, "allowed_values", null, transientMap, true);
			JSONObject resultJSON = statusAllowedValuesRequest.result.getResultJSON(EntityOperation.GET);
			hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
			// Pages step by the row_count of 100. With 250 statuses the calls use start_index 1,
			// 101 and 201, and the last one reports has_more_rows false.
			startIndex+=100;
			JSONObject statusAllowedValuesJSON = ((AllowedValues)statusAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
			if(statusAllowedValuesJSON.has("status")){
				statusAllowedValuesJSON.getJSONArray("status").forEach(status -> allowedValues.put(status));
			}
		}while(hasMoreRows);
		return allowedValues;
	}
	
	protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception {
		
	}
	
	public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception{
		return ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, null);
	}
	
	public Criteria getCritfrReqstrOnly() throws Exception {
		SelectQuery techQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		techQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		DerivedColumn column = new DerivedColumn("USERID",techQuery);
		MDHSettings.getInstance().updateHelpdeskCriteria(techQuery);
		Criteria reqstrCrit = new Criteria(Column.getColumn("SDUser", "USERID"), column, 9);//No I18N
		return reqstrCrit;		
	}
	
	/**
	 * Access is granted when the allowed-values GET on the parent entity succeeds for the
	 * referenced field. Requester needs ViewRequests or HelpdeskConfig. submitted_by needs a
	 * technician user. on_behalf_of needs the global setting to be exactly "true". technician and
	 * template need no extra check.
	 */
	public boolean checkReferEntityImageAccess(APIRequest apiRequest,Long woID)throws Exception {
		
		String userType = ServiceDeskUtil.getInstance().getUserType();
		String refField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
		String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
		 if ( ("requester".equals(refField) && (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ViewRequests") || ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))) ||
              ("submitted_by".equals(refField) && "technician".equalsIgnoreCase(userType)) || ("true".equals(isOboEnabled) && "on_behalf_of".equals(refField) ) ||
        	  "technician".equals(refField) 	|| "template".equals(refField)) {			
			
			// The navigation is rebuilt with the work order id so the allowed-values check runs
			// against that work order.
			NavigationInfo navInfo =  new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(),woID,apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null);
			APIRequest apiRequest1=SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo,"allowed_values",String.valueOf(apiRequest.navigationInfo.getParentId()),false,false,false,null, true, null,false);
			  
			if (apiRequest1.result.er.getFinalStatus() == MessageType.SUCCESS) {
				return true;
			}
		}
		 // Unlike the block above, a failure on the approver path is logged and ends as false
		 // instead of being thrown.
		 try {
			 if("approver".equals(refField)) {
				 NavigationInfo navigationInfo =  apiRequest.navigationInfo.getGrandParentInfo();
				 // The approver path reuses the grandparent navigation as is, without the work
				 // order id.
				 APIRequest apiRequest1=SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navigationInfo,"allowed_values",String.valueOf(apiRequest.navigationInfo.getParentId()),false,false,false,null, true, null,false);
				 if(SDPAPIUtil.isAPICallSuccessfull(apiRequest1)) {
					return true;
				 }
				 
			 }
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while checking image access for /requests/approval_levels/approvals/approver/image", e);
		}
		return false;
	}
	
	public JSONObject getTemplateData(Long templateId, Boolean isCatalog) throws Exception {
		
		RequestTemplateForm reqTempForm;
		// isCatalog is unboxed here, so a null value throws. Catalog templates use the service
		// template form.
		if(!isCatalog) {
			reqTempForm = new RequestTemplateForm();
		} else {
			reqTempForm = new ServiceTemplateForm();
		}
		
		RequestTemplateAPIHandler reqTempHandler = RequestTemplateAPIHandler.getInstance();
		JSONObject requestTemplate =  reqTempHandler.getTemplateAPI(reqTempForm, templateId, APIContext.getLoggedInUserId(), "getTemplate");
		if(requestTemplate != null && requestTemplate.has("request_templates")) {
			JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
			if(templateDetails != null && templateDetails.has("request")) {
				 
				JSONObject reqDefValues = templateDetails.optJSONObject("request");
				if(reqDefValues.has("description")) {
					NavigationInfo modifiedNavInfo = new NavigationInfo(Entity.getByName("request"), null, EntityFields.getFieldByName(Entity.getByName("request"), "template"), null);
					
					String reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, Entity.getByName("template"), null, templateId.toString(), "", false);
					
					JSONObject descContent = reqDefValues.getJSONObject("description");
					// Inline images in the template description are rewritten to allowed-values
					// URLs under the request/template path, so the template's own id is used to
					// reach them.
					descContent.putOpt("content", InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(descContent.optString("content") ,reqPath));
				}
			}
		}
		return requestTemplate;
	}
	
	public Criteria getRequesterCriteriaForConfig(String config, Long loggedInUserId) throws Exception {
		Criteria requesterCrit = null;
		if("Site".equalsIgnoreCase(config)) {
			Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
			// Site ids 0 and -1 are turned into null and not used as a site id in the criteria.
			reqSiteId = ((reqSiteId != null) && (reqSiteId.equals(0L)||reqSiteId.equals(-1L))) ? null : reqSiteId;
			requesterCrit = new Criteria( Column.getColumn("SDUser", "SITEID"),reqSiteId , 0);//No I18N	
			
		}else if("Department".equalsIgnoreCase(config)) {
			Long deptId= ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
			requesterCrit = new Criteria( Column.getColumn("department_DepartmentDefinition","DEPTID"),deptId , 0);//No I18N	
		
		}else if("Approver".equalsIgnoreCase(config)) {
			requesterCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"),true,0);		//No I18N
			
		}
	
		// Any config other than Site, Department or Approver yields null, meaning no requester
		// criteria.
		return requesterCrit;
	  }
	
	/**
	 * search_criteria may be an array or a single object. A single object is wrapped so both
	 * shapes are handled alike. The search rule is rebuilt and replaced only when search_criteria
	 * is present.
	 */
	public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity referEnt) throws Exception{
		JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
		JSONArray searchCriteria = new JSONArray();
		if(listInfo.has("search_criteria")) {
			if(listInfo.get("search_criteria") instanceof JSONArray) {
				searchCriteria = (JSONArray) listInfo.get("search_criteria");
			}else if(listInfo.get("search_criteria") instanceof JSONObject) {
				searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
			}
			for(int i=0;i<searchCriteria.length();i++) {
				JSONObject searchCriteriaObj = searchCriteria.getJSONObject(i);
				getModifiedRefferedSiteCriteriaObject(apiRequest,searchCriteriaObj);
				if(searchCriteriaObj.has("children")) {
					JSONArray childrenCriteria = new JSONArray();
					if(searchCriteriaObj.get("children") instanceof JSONArray) {
						childrenCriteria = (JSONArray) searchCriteriaObj.get("children");
					}else if(searchCriteriaObj.get("children") instanceof JSONObject) {
						childrenCriteria.put((JSONObject) searchCriteriaObj.get("children"));
					}
					// Only one level of children is rewritten. Deeper nested criteria keep their
					// original site values.
					for(int m=0;m<childrenCriteria.length();m++) {
						JSONObject childrenCriteriaObj = childrenCriteria.getJSONObject(m);
						getModifiedRefferedSiteCriteriaObject(apiRequest,childrenCriteriaObj);
					}
				}
			}
			Rule searchRule = RuleParser.getRule(searchCriteria, new EntityRuleValidator(referEnt, null));
			apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
		}
		
	}
	
	/**
	 * Returns null when the value is null, the text "null", an unknown site name, or, for
	 * request_maintenance, a JSON object without "id". Any other non-numeric value makes
	 * Long.parseLong throw.
	 */
	private Long getRefferedSiteIDValue(String field,String siteValue,APIRequest request) throws Exception {
		Long refferedSiteId = null;
		if("site.name".equals(field)) {
			Long siteID = AssetUtil.getInstance().getSiteId( siteValue);
			siteValue = siteID!=null?siteID.toString():null;
		}
		if(!"null".equals(siteValue) && siteValue!=null) {
			// Only request_maintenance sends the site as a JSON object string, whose id is taken
			// out before parsing.
			if(JSONUtil.isJSONObjectString(siteValue) && request.navigationInfo.getParentEntity().getName().equals("request_maintenance")) {
				JSONObject siteObj = new JSONObject(siteValue);
				if(!siteObj.has("id")) {
					return null;
				}
				siteValue = siteObj.getString("id");
			}
			refferedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(siteValue),4);
		}
		return refferedSiteId;
	}
	/**
	 * Rewrites, in place, any criterion whose field contains "site" (site, site.name, ...) so that
	 * it compares referred site ids. The field is then renamed to plain "site". Each criterion
	 * must carry a "field" key.
	 */
	private void getModifiedRefferedSiteCriteriaObject(APIRequest request,JSONObject criteriaObj)throws Exception{
		String field = criteriaObj.opt("field").toString();
		if(field.indexOf("site")>-1){
			if(criteriaObj.has("value")){
				String siteValue = criteriaObj.opt("value").toString();
				if(siteValue!=null && !"null".equals(siteValue)){
					Long refferedSiteID = getRefferedSiteIDValue(field, siteValue, request);
					if(refferedSiteID!=null) {
						criteriaObj.put("value", refferedSiteID);
					}else {
						criteriaObj.put("value",JSONObject.NULL);
					}
				}else {
					criteriaObj.put("value",JSONObject.NULL);
				}
			}else if(criteriaObj.has("values")){
				if(JSONObject.NULL.equals(criteriaObj.opt("values"))) {
					criteriaObj.put("value",JSONObject.NULL);
				}else {
					// A non-null "values" must be a JSONArray, or the cast fails.
					JSONArray siteValuesArray = (JSONArray)criteriaObj.opt("values");
					JSONArray newSiteValuesArray = new JSONArray();
					for(int l=0;l<siteValuesArray.length();l++) {
						String siteValueFromArray = siteValuesArray.optString(l);
						if(siteValueFromArray!=null && !"null".equals(siteValueFromArray)) {
							Long refferedSiteID = getRefferedSiteIDValue(field, siteValueFromArray, request);
							// Unresolved entries become JSON null rather than being dropped, so
							// the array keeps its length and order.
							if(refferedSiteID!=null) {
								newSiteValuesArray.put(refferedSiteID);
							}else {
								newSiteValuesArray.put(JSONObject.NULL);
							}
						}else {
							newSiteValuesArray.put(JSONObject.NULL);
						} 
					}			
					criteriaObj.put("values",newSiteValuesArray);
				}
			}
			criteriaObj.put("field", "site");
		}
	}
	
	protected void addMSPHistoryForNotification(DataObject historyDO, Row historyRow) throws Exception {
		
	}
	
	/**
	 * Returns the owner's id and first name from the first matched user row. The object is empty
	 * when the work order has no owner row or the query fails.
	 */
	public JSONObject getTechnicianDetails(Long workorderId){

		JSONObject resultObject = new JSONObject();
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			String[] baseField = {"OWNERID"};
			String[] referField = {"USER_ID"};
			Join join1 = new Join("WorkOrderStates","AaaUser",baseField,referField,1);
			sql.addJoin(join1);
			Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId,0);
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			DataObject woDO = DataAccessUtil.getInstance().get(sql);
			if(woDO.containsTable("AaaUser")) {
				Row row = woDO.getFirstRow("AaaUser");
				if(row != null){
					Long ownerID = (Long) row.get("USER_ID");
					String ownerName = (String) row.get("FIRST_NAME");
					resultObject.put("id", ownerID);
					resultObject.put("name", ownerName);
					

				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return resultObject;

	}
	/**
	 * Due-by logs from one request are appended to the log already held by the transient object,
	 * so earlier entries are kept. Failures are only logged, without the exception.
	 */
	public void setDueByTimeLogToTrans(DataObject logDataObject){

		try {
			WorkOrderTransientObject workOrderTransientObject = getInstance()
			.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if (workOrderTransientObject != null) {
				if(workOrderTransientObject.getDueByTimeLogDo() != null) {
					DataObject prevDO = workOrderTransientObject.getDueByTimeLogDo();
					prevDO.append(logDataObject);
					workOrderTransientObject.setDueByTimeLogDO(prevDO);
				
				}else {
					workOrderTransientObject.setDueByTimeLogDO(logDataObject);

				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Issue in setting duebytime log in transient object");
		}

	}
	/**
	 * Adds the cost of each costed resource pick to the work order's service cost and stores the
	 * per-pick costs. Only fields in the "resources" group that have a reference entity and
	 * enable_cost true count.
	 */
	public void handleUDFAttributes(WorkOrder woBean, DataObject woDO) throws Exception {
		if (woBean != null && woBean.getUDFFieldSection() != null) {
			Iterator<String> udfFieldsKey = woBean.getUDFFieldSection().keys();
			JSONObject resourcesCostDetails = new JSONObject();
			// The running total starts from SERVICE_COST. With 50 there and picks costing 10 and
			// 15.5, TOTAL_COST becomes 75.5 before global-config formatting.
			Double totalCost = (Double) woDO.getFirstValue("WorkOrder", "SERVICE_COST");
			while (udfFieldsKey.hasNext()) {
				String field = udfFieldsKey.next();
				DynamicField fieldObj = (DynamicField) EntityFields.getFieldByName(APIContext.getAPIRequest().entity,
						field);
				if ("resources".equalsIgnoreCase(fieldObj.getFieldGroup())
						&& fieldObj.getRefEntityName() != null) {
					JSONObject additionalConfig = fieldObj.getAdditionalAttributes();
					if (additionalConfig != null && additionalConfig.opt("enable_cost") != null && additionalConfig.optBoolean("enable_cost")) {
						JSONArray values = new JSONArray();
						Boolean multiValueField = fieldObj.getDisplayType().equalsIgnoreCase("multiselect") || fieldObj.getDisplayType().equalsIgnoreCase("checkbox");
						if (multiValueField) {
							values = (JSONArray) woBean.getUDFFieldValue(field);
						} else {
							JSONObject pickJson = (JSONObject) woBean.getUDFFieldValue(field);
							if (pickJson != null && pickJson.opt("id") != null) {
								values.put(pickJson);
							}
						}
	
						if (values != null) {
							for (int i = 0; i < values.length(); i++) {
								JSONObject pickJson = values.optJSONObject(i);
								if (pickJson != null && pickJson.opt("id") != null) {
									Long fieldId = fieldObj.getId();
									Long pickId = pickJson.optLong("id");
									if (fieldObj.getRefEntityName() != null && !"request_option".equals(fieldObj.getRefEntityName())) {
										JSONObject udfDetails = new JSONObject();
										udfDetails.put("id", fieldId);
										udfDetails.put("reference_entity", new JSONObject().put("name", fieldObj.getRefEntityName()));
										JSONObject searchCriteria = new JSONObject();
										searchCriteria.put("value", pickId);
										searchCriteria.put("condition", "is");
										searchCriteria.put("field", "id");
										JSONArray optionsData = ServiceCatalogUtil.getInstance().getUDFOptionsForResource(fieldObj, searchCriteria);
										if(optionsData.optJSONObject(0) != null) {
											JSONObject option = optionsData.optJSONObject(0);
											// An empty or non-numeric cost string throws
											// NumberFormatException and aborts the whole
											// calculation.
											Double cost = new Double(option.optString("cost"));
											if(multiValueField){
												// Multiselect and checkbox fields gather every pick
												// under one field key, for example {"field": {"12":
												// {"cost": 10.0}}, ...}. Single-value fields replace
												// the entry.
												JSONObject costDetails = resourcesCostDetails.has(field) ? resourcesCostDetails.optJSONObject(field) : new JSONObject();
												costDetails.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field, costDetails);
											} else {
												JSONObject costJson = new JSONObject();
												costJson.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field,  costJson);
											}
											totalCost+=cost;
										}
										
									} else {
										EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), pickId);
										JSONObject additionalAttr = (JSONObject) partialObj.opt("additional_attributes");
										// Options with no cost, or a JSON null cost, add nothing
										// to the total.
										if(additionalAttr != null && additionalAttr.opt("cost") != null && !JSONObject.NULL.equals(additionalAttr.opt("cost"))) {
											Double cost = new Double(additionalAttr.optString("cost"));

											if (multiValueField) {
												JSONObject costDetails = resourcesCostDetails.has(field) ? resourcesCostDetails.optJSONObject(field) : new JSONObject();
												costDetails.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field, costDetails);
											} else {
												JSONObject costJson = new JSONObject();
												costJson.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field, costJson);
											}
											totalCost += cost;
										}
									}
								}
							}
						}
					}
				}
				
			}
			// TOTAL_COST is written even when no pick had a cost, so it then equals SERVICE_COST
			// after formatting.
			woDO.set("WorkOrder", "TOTAL_COST", Double.parseDouble(CommonUtil.getDoubleAsStringBasedOnGlobalConfig(totalCost)));
			if(!resourcesCostDetails.isEmpty()){
				// updating
				if(EntityOperation.UPDATE == APIContext.getAPIRequest().operation && woDO.containsTable("Request_UDF_Attributes")){
					Row exisAttributeRow = woDO.getFirstRow("Request_UDF_Attributes");
					exisAttributeRow.set("ISDELETED", true);
					woDO.updateRow(exisAttributeRow);
				}
				// adding
				Row attributesRow = new Row("Request_UDF_Attributes");
				attributesRow.set("WORKORDERID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
				attributesRow.set("ATTRIBUTE_JSON", resourcesCostDetails.toString());
				attributesRow.set("UPDATED_TIME", System.currentTimeMillis());
				woDO.addRow(attributesRow);
			}
		}
	}

	/**
	 * Copies each selected option's cost from the ATTRIBUTE_JSON of Request_UDF_Attributes into
	 * the bean's UDF values, looked up by field name and then option id. It runs only when the
	 * bean has a service cost and the table is present. Only fields in the "resources" group that
	 * have a reference entity are touched.
	 */
	public void addCostDetails(WorkOrder woBean, DataObject dObj) throws Exception {
		if(woBean != null && woBean.getServiceCost() != null && dObj != null && dObj.containsTable("Request_UDF_Attributes")) {
			Row attributeRow = dObj.getFirstRow("Request_UDF_Attributes");
	
			JSONObject attributeJson = new JSONObject(attributeRow.getString("ATTRIBUTE_JSON"));
			Iterator<String> udfFieldsKey = woBean.getUDFFieldSection().keys();
			while(udfFieldsKey.hasNext()) {
				String field = udfFieldsKey.next();
				DynamicField fieldObj = (DynamicField) EntityFields.getFieldByName(APIContext.getAPIRequest().entity, field);
				if("resources".equalsIgnoreCase(fieldObj.getFieldGroup()) && fieldObj.getRefEntityName() != null) {
					// Multiselect and checkbox fields hold a JSONArray of selections. Every other
					// field holds a single JSONObject.
					Boolean multiValueField = fieldObj.getDisplayType().equalsIgnoreCase("multiselect") || fieldObj.getDisplayType().equalsIgnoreCase("checkbox");
					
					if(multiValueField) {
						JSONObject costDetails = attributeJson.optJSONObject(field);
						JSONArray multiSelectedValues = (JSONArray) woBean.getUDFFieldValue(field);
						// When the field has no cost entry, the loop ends before the first item.
						for(int i=0; i<multiSelectedValues.length() && costDetails != null; i++) {
							JSONObject selValue = multiSelectedValues.optJSONObject(i);
							JSONObject costJson = costDetails.optJSONObject(selValue.optString("id"));
							if(costJson!=null && costJson.has("cost")) {
								// The cost is stored as a string formatted by global config,
								// written straight into the bean's own value object.
								selValue.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(costJson.optDouble("cost")));
							}
						}
					} else {
						JSONObject costDetails = attributeJson.optJSONObject(field);
						JSONObject selValue = ((JSONObject) woBean.getUDFFieldValue(field));
						if(costDetails!=null && selValue!=null && costDetails.has(selValue.optString("id"))) {
							JSONObject costJson = costDetails.optJSONObject(selValue.optString("id"));
							if(costJson!=null && costJson.has("cost")) {
								selValue.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(costJson.optDouble("cost")));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the HTML resource table for notifications. It returns "" when HTML notifications are
	 * off, when there is no resources array, or when no resource has an answered question.
	 */
	public String getResourcesSummaryForNotificationOverUDF(Long workOrderId, Long templateId, Double serviceCost, Double totalCost, Boolean showCostDetails, WorkOrder woBean) throws Exception {
		if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
			return "";
		}		
		JSONObject resources = this.getWOResourcesOverBean(workOrderId, templateId, true, woBean, false);
		JSONArray resourcesArray = (JSONArray) resources.opt("resources");
		if (resourcesArray == null) {
			return "";
		}
		String currencySymbol = (new CurrencyUtil()).getBaseCurrencySymbol();
		String userTypeAllowedToView = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
	
		// A null flag is decided by the ServiceCost viewer setting. A true flag still needs a
		// service cost. A false flag stays false.
		if(showCostDetails == null){
			showCostDetails = serviceCost != null && ("Approvers".equals(userTypeAllowedToView) || "Requesters".equals(userTypeAllowedToView));
		} else if(showCostDetails){
			showCostDetails = serviceCost != null;
		}
		
		String resourcesSummary = null;
		for (int i = 0; i < resourcesArray.length(); i++) {
			JSONObject resource = resourcesArray.optJSONObject(i);
			if (JSONObject.NULL.equals(resource)) {
				continue;
			}
			// Every text placed into the HTML is encoded first: titles, descriptions, question
			// names, answers and costs.
			String resourceTitle = IAMEncoder.encodeHTML(resource.optString("title"));
			String resourceDesc = resource.optString("description");
			resourceDesc = resourceDesc==null ? "" : IAMEncoder.encodeHTML(resourceDesc);
			String resourceQuestionsRow = "";
			Double resourceSectionCost = 0D;
			JSONArray questionsArray = resource.optJSONArray("questions");
			if (questionsArray != null) {
				for (int j = 0; j < questionsArray.length(); j++) {
					JSONObject questionObject = questionsArray.optJSONObject(j);
					if (JSONObject.NULL.equals(questionObject)) {
						continue;
					}
					JSONArray selectedOptions = questionObject.optJSONArray("selectedOptions");
					if (selectedOptions == null || selectedOptions.length() <= 0) {
						continue;
					}
					String questionName = IAMEncoder.encodeHTML(questionObject.optString("question"));
					boolean isQuestionCostEnabled = questionObject.optBoolean("isCostEnabled");
					String selectedOptionsRow = "";
					for (int k = 0; k < selectedOptions.length(); k++) {
						String questionType = questionObject.optString("answerType");
						String selectedOptionValue = "";
						String costStr ="-";
						String costColumnData = "";
						// Single Line answers are plain strings and never get a cost cell, so
						// their row has one column.
						if ("Single Line".equals(questionType)) {
							selectedOptionValue = selectedOptions.optString(k);
						} else {
							JSONObject selectedAnswerObj = selectedOptions.optJSONObject(k);
							selectedOptionValue = selectedAnswerObj.optString("value");
							// A JSON null can come back as the text "null", so both that text and
							// Java null are checked.
							if (("null".equals(selectedOptionValue) || selectedOptionValue == null) && ("Radio".equals(questionType) || "Pick List".equals(questionType))) {
								// skip single-choice answers that hold no value
								continue;
							}
							// When referenceBy is anything but "0", the value is an option id and
							// is replaced by that option's name. If no option matches, the id is
							// shown.
							if (!"0".equals(questionObject.optString("referenceBy"))) {
								JSONArray options = questionObject.optJSONArray("options");
								if (options != null) {
									for (int index = 0; index < options.length(); index++) {
										JSONObject option = options.optJSONObject(index);
										if (JSONObject.NULL.equals(option)) {
											continue;
										}
										String optionId = option.optString("id");
										if (optionId != null && optionId.equals(selectedOptionValue)) {
											selectedOptionValue = option.optString("name");
											break;
										}
									}
								}
							}
							if (showCostDetails) {
								if (isQuestionCostEnabled && selectedAnswerObj.has("cost")) {
									costStr = selectedAnswerObj.optString("cost");
									if (costStr != null && !"".equals(costStr)) {
										// Section costs add up. For example, answers costing 10.5
										// and 4.5 give a section total of 15.
										Double cost = Double.parseDouble(costStr);
										costStr = currencySymbol+ServiceDeskUtil.getDouble2DecStr(cost);
										resourceSectionCost += cost;
									}
								}
								costColumnData += "<td style=\"margin: 0;font-weight:bold;color: #333333;width: 30%;font-family: Arial, Helvetica, sans-serif;padding: 5px 0;\" align=\"right\" valign=\"bottom\">"
										+ IAMEncoder.encodeHTML(costStr) + "</td>";
							}
						}
						selectedOptionValue = IAMEncoder.encodeHTML(selectedOptionValue);
						selectedOptionsRow += "<tr><td align=\"right\" style=\"padding: 5px 0;width: 70%;font-family: Arial, Helvetica, sans-serif;\">"
								+ selectedOptionValue + "</td>" + costColumnData + "</tr>";
					}
					// A question appears only if at least one of its options produced a row.
					if (!"".equals(selectedOptionsRow)) {
						resourceQuestionsRow += "<tr><td style=\"border-collapse: collapse;padding: 15px 20px;border-bottom: 1px solid #bbbbbb;font-weight: bold;color:#333333;\" valign=\"top\" width=\"50%\"> "+questionName+" </td>";
						resourceQuestionsRow += "<td  style=\"width:50%;border-collapse: collapse;padding: 15px 20px;border-bottom: 1px solid #bbbbbb\">";
						resourceQuestionsRow += "<table width=\"100%\">" + selectedOptionsRow + "</table></td></tr>";
					}
				}
			}
			// A resource with no answered questions gets no header at all.
			if("".equals(resourceQuestionsRow)) {
				continue;
			}
			String resourceSection = "<thead><tr><th width='100%' colspan='3' style='font-family: Arial, Helvetica, sans-serif;font-size:18px;border-collapse: collapse;padding: 15px 20px;background: #f5f5f5;border-bottom: 1px solid #bbbbbb;text-align: left; white-space: normal;'>";
			resourceSection+=resourceTitle+"<span style=\"font-weight: normal;margin-left: 20px;font-size: 17px;display: inline-block;\">";
			if(resourceSectionCost>0 && showCostDetails){
				resourceSection+="Total Cost :" + currencySymbol+ServiceDeskUtil.getDouble2DecStr(resourceSectionCost);
			} 
			resourceSection+="</span> <p style=\"font-weight: normal;margin: 0px;padding-top: 10px;color: #777777;font-size: 13px;\">"+resourceDesc+"</p></th></tr></thead> <tbody>";
			resourceSection+=resourceQuestionsRow+"</tbody>";
			// Table header
			if (resourcesSummary == null) {
				resourcesSummary = "<br><table cellpadding=\"5\" cellspacing=\"0\" border=\"0\" width=\"100%\" style=\"border: 1px solid #bbbbbb;font-family: Arial, Helvetica, sans-serif;\">";
			}
			resourcesSummary += resourceSection;
		}
		if (resourcesSummary == null) {
			resourcesSummary = "";
		} else { // Table end
			resourcesSummary += "</table>"; 
			// The grand total comes from the totalCost argument, not from the section sums.
			if (totalCost != null && totalCost > 0 && showCostDetails) {
				resourcesSummary += "<table style=\"font-family: Arial, Helvetica, sans-serif ;padding: 0 20px\" width=\"100%\"><tbody><tr><td style=\"border-collapse: collapse;padding: 15px 10px;\"></td>";
				resourcesSummary += "<td style=\"border-collapse: collapse;padding: 15px 10px;font-weight: bold;width: 60%;font-family: Arial, Helvetica, sans-serif;font-size: 16px;\" align=\"right\">";
				resourcesSummary += "Total Cost: </td> <td style=\"font-weight: bold;width: 14%;;font-family: Arial, Helvetica, sans-serif;font-size: 16px;\" align=\"right\">"+currencySymbol+ServiceDeskUtil.getDouble2DecStr(totalCost)+"</td></tr></tbody></table>";
			}
		}
		return resourcesSummary;
	}
	
	//WO Resource
	
	public JSONObject getWOResourcesOverBean(Long workOrderId, Long templateId, boolean forDetails , WorkOrder woBean, boolean scheduleRequest) throws Exception {
		JSONObject catResJson = new JSONObject();
		catResJson.put("serviceid", templateId);
		ArrayList resList = new ArrayList(4);
		JSONObject udfJson = woBean.getUDFFieldSection();
		DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, false);
		if(crDO.containsTable("ResourceTemplateMapping")){
			Iterator iter = crDO.getRows("ResourceTemplateMapping");
			//iterate through Templates
			while(iter.hasNext()){
				Row resTemplateRow = (Row)iter.next();
				Integer resOrder = (Integer) resTemplateRow.get("RESOURCE_ORDER");
				Integer resColumn = (Integer) resTemplateRow.get("RESOURCE_COLUMN");
				Long resid = (Long)resTemplateRow.get("RESOURCEID");
				DataObject resDO = ResourceQuestionUtil.getInstance().getServiceResourcesDO();
				Row resRow = resDO.getRow("CatalogResource",new Criteria(Column.getColumn("CatalogResource", "UID"), resid, 0));
				String title = (String) resRow.get("TITLE");
				String description = (String) resRow.get("DESCRIPTION");
				Boolean isExpendable = (Boolean) resRow.get("IS_EXPENDABLE");
				Boolean fixed = (Boolean) resRow.get("FIXED");
				Boolean optional = (Boolean) resRow.get("IS_OPTIONAL");
				ArrayList qList = new ArrayList(4);
				// Fixed resources are added with an empty question list.
				if(fixed != true )
				{
					DataObject qDO = null;
					Criteria q_crit = null;

					// Questions are read from crDO, filtered by this resource, when crDO already
					// holds Resource_Question. Otherwise they are loaded for this resource alone.
					if (!crDO.containsTable("Resource_Question")) {
						qDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resid);
					} else {
						qDO = crDO;
						q_crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resid, 0);
					}

					Iterator qiter = qDO.getRows("Resource_Question", q_crit);

					if (!qiter.hasNext()) {
						logger.log(Level.INFO, "Questions is Empty for Resource : {0}", title);
						// A non-fixed resource with no questions is left out of the result, while
						// fixed ones are kept.
						continue;
					}
					{
						while (qiter.hasNext()) {
							Row quesRow = (Row) qiter.next();
							JSONArray selectedOptions = new JSONArray();
							Long qid = (Long) quesRow.get("QUESTIONID");
							JSONObject qJson = ServiceCatalogUtil.getInstance().getQuestionDetails(qid, true);
							qJson.put("quescolumn", (Integer) quesRow.get("QUESTION_COLUMN"));
							qJson.put("quesorder", (Integer) quesRow.get("QUESTION_ORDER"));
							String apiKey = qJson.getString("fieldName");
							// Questions missing from the UDF section or set to null still appear,
							// with an empty selectedOptions. The notification summary then skips
							// them.
							if (udfJson.has(apiKey) && !JSONObject.NULL.equals(udfJson.opt(apiKey))) {
								String answerType = qJson.getString("answerType");
								
								if("Single Line".equalsIgnoreCase(answerType)) {
									selectedOptions.put(udfJson.optString(apiKey));
								} else if("Pick List".equalsIgnoreCase(answerType) || "Radio".equalsIgnoreCase(answerType)) {
									JSONObject fieldJson =  udfJson.optJSONObject(apiKey);
									JSONObject selectOptionObj = new JSONObject();
									selectOptionObj.put("value", fieldJson.optString("name"));
									// Cost is copied only when this is not a scheduled request.
									if(!scheduleRequest && fieldJson.has("cost")) {
										selectOptionObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(fieldJson.optDouble("cost")));
									}
									selectedOptions.put(selectOptionObj);
								} else {
									// multi-value fields
									JSONArray fieldArr =  udfJson.optJSONArray(apiKey);
									for(int i=0; i<fieldArr.length(); i++) {
										JSONObject fieldJson = fieldArr.optJSONObject(i);
										if(!JSONObject.NULL.equals(fieldJson)) {
											JSONObject selectOptionObj = new JSONObject();
											selectOptionObj.put("value", fieldJson.optString("name"));
											if(!scheduleRequest && fieldJson.has("cost")) {
												selectOptionObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(fieldJson.optDouble("cost")));
											}
											selectedOptions.put(selectOptionObj);
										}
									}
								}
							}
							qJson.put("selectedOptions", selectedOptions);
							qList.add(qJson);
						}
					}
				}
				JSONObject resJson = new JSONObject();
				resJson.put("id", resid);
				resJson.put("title",title);
				resJson.put("description",description);
				resJson.put("rescolumn",resColumn);
				resJson.put("resorder",resOrder);
				resJson.put("isexpendable",isExpendable);
				resJson.put("fixed",fixed);
				resJson.put("optional",optional);
				resJson.put("questions",qList);
				resJson.put("workOrderId", workOrderId);
				resList.add(resJson);
				
			}
		}
		catResJson.put("resources", resList);
		catResJson.put("details", forDetails);
		logger.log(Level.FINE, "getServiceResources JSON data : \n"+catResJson.toString(2));
		return catResJson;
	}

	/**
	 * For every IT portal, sets API_NAME on the request category's ColumnAliases rows that have
	 * none. The new name is the field type's API name, an underscore and the row id, so row 42
	 * gets "<type api name>_42". Afterwards it marks the job done in GlobalConfig and refreshes
	 * the UDF count. Any exception is logged and not rethrown. If it happens before the
	 * GlobalConfig update, the completion flag stays unset.
	 */
	public void updateAPINameForDefaultUDFColumns() throws Exception {
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		logger.log(Level.INFO, "Going to update API name for default udf columns");

		try {
			Long categoryId = null;
			Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
			for(Object helpDeskID : helpdeskDetails.keySet()){
				logger.log(Level.INFO, "Started for portal : {0}", new Object[]{helpDeskID});
				// Switching the helpdesk id scopes the following queries to this portal. The
				// caller's id is put back in finally.
				MDHThreadLocal.setHelpdeskId((Long) helpDeskID);
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_GROUP"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));
				sql.addJoin(new Join("ColumnAliases", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
				// Only rows whose API_NAME is null in the "request" category are selected.
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), null, 0);
				crit = crit.and(new Criteria(Column.getColumn("EntityCategories", "NAME"), "request", 0));
				sql.setCriteria(crit);
				DataObject columnAliasesDO = DataAccessUtil.getInstance().get(sql);

				if (columnAliasesDO.containsTable("ColumnAliases")) {
					Iterator itr = columnAliasesDO.getRows("ColumnAliases");
					while (itr.hasNext()) {
						Row columnAliasRow = (Row) itr.next();
						String fieldStr = columnAliasRow.getString("FIELD_TYPE");
						categoryId = columnAliasRow.getLong("CATEGORY_ID");
						CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldStr);
						columnAliasRow.set("API_NAME", fieldType.getApiName() + "_" + columnAliasRow.getLong("COLUMNALIASESID"));
						columnAliasesDO.updateRow(columnAliasRow);
					}
					// Saves all rows changed for this portal in one update.
					DataAccessUtil.getInstance().update(columnAliasesDO);
				}
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_UDF_Default_Column_Handling", 0);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", 0));
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("PARAMVALUE", "true");
			DataAccessUtil.getInstance().update(updateQuery);
			logger.log(Level.INFO, "Global config update successful");
			// categoryId is the value from the last row read across all portals, or null if no row
			// was found.
			AdditionalFieldUtil.udfFieldsCountUpdate(categoryId,null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating API name for default columns");
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}
	} //NO I18N
	/**
	* Merges the udf fields and the resource question fields of the input into a single udf_fields object
	* in the new format, and removes the resources object.
	* @param inputJSON request json (may be wrapped in approval_level and/or request)
	**/
	public void transformToNewUDFFormat(JSONObject inputJSON) throws Exception
	{
		JSONObject newUDFJSON = new JSONObject();
		// The approval_level and then request wrappers are stepped into only when they hold an
		// object. Otherwise the outer JSON is used as the form.
		JSONObject oldFormJSON = inputJSON.has("approval_level") && inputJSON.opt("approval_level") instanceof JSONObject ? inputJSON.getJSONObject("approval_level") : inputJSON;
		oldFormJSON = oldFormJSON.has("request") && oldFormJSON.opt("request") instanceof JSONObject ? oldFormJSON.getJSONObject("request") : oldFormJSON;
		try
		{
			if (oldFormJSON != null && oldFormJSON.has("udf_fields") && !oldFormJSON.isNull("udf_fields") && oldFormJSON.getJSONObject("udf_fields").length() > 0)
			{
				JSONObject udfFields = oldFormJSON.optJSONObject("udf_fields");
				for (Iterator iter = udfFields.keys(); iter.hasNext();)
				{
					String udfKey = (String)iter.next();
					// A pick value given as a plain string is wrapped as {"name": value}. An
					// object is passed through unchanged.
					if (udfKey.contains("udf_pick_") && !JSONObject.NULL.equals(udfFields.opt(udfKey)))
					{
						if(udfFields.opt(udfKey) instanceof JSONObject)
						{
							newUDFJSON.put(udfKey, udfFields.optJSONObject(udfKey));
						}
						else
						{
							String udfValue = udfFields.optString(udfKey);
							newUDFJSON.put(udfKey, new JSONObject().put("name", udfValue));
						}
					}
					else if (udfKey.contains("udf_multiselect_")  && !JSONObject.NULL.equals(udfFields.opt(udfKey)))
					{
						// The input array is changed in place. Entries that are not objects become
						// {"name": value}, while object entries are kept.
						JSONArray multiSelectFields = udfFields.getJSONArray(udfKey);
						for (int i =0; i < multiSelectFields.length(); i++)
						{
							if (!(multiSelectFields.opt(i) instanceof JSONObject))
							{
								String udfValue = multiSelectFields.optString(i);
								multiSelectFields.put(i, new JSONObject().put("name", udfValue));
							}
						}
						newUDFJSON.put(udfKey, multiSelectFields);
					}
					else
					{
						newUDFJSON.put(udfKey, (Object)udfFields.opt(udfKey));
					}
				}
			}
			if (oldFormJSON.has("resources") && !oldFormJSON.isNull("resources"))
			{
				JSONObject resources = oldFormJSON.optJSONObject("resources");
				for (Iterator iter=resources.keys(); iter.hasNext();)
				{
					String resourceKey = (String)iter.next();
					if(!resources.isNull(resourceKey))
					{
						JSONObject resourceFields = resources.getJSONObject(resourceKey);
						for (Iterator iter2 = resourceFields.keys(); iter2.hasNext();) //Question iterations
						{
							String questionKey = (String)iter2.next();
							// Question keys are looked up in the two-way mapping. A null result
							// means the question has no counterpart.
							String newQuestionKey = getTransformedQstnAPIKey(questionKey);
							
							DynamicField fieldObj = newQuestionKey ==null ? null : (DynamicField)EntityFields.getFieldByName(Entity.getByName("request"), newQuestionKey);
							// Only mapped questions whose field has no reference entity, or
							// references request_option, are reshaped. All other questions are
							// copied as they are, under the mapped key if there is one, else the
							// original key.
							if (newQuestionKey != null && (fieldObj == null  || fieldObj.getRefEntityName() == null || "request_option".equals(fieldObj.getRefEntityName()) ))
							{
								// Text questions carry their answer under "value", and only that
								// string is kept.
								if(questionKey.contains("qstn_text_") && resourceFields.opt(questionKey) instanceof JSONObject)
								{
									String questionValue = resourceFields.getJSONObject(questionKey).optString("value");
									newUDFJSON.put(newQuestionKey, questionValue);
								}
								else if(resourceFields.opt(questionKey) instanceof JSONObject)
								{
									String questionValue = resourceFields.getJSONObject(questionKey).optString("name");
									newUDFJSON.put(newQuestionKey, new JSONObject().put("name", questionValue));
								}
								else if(resourceFields.opt(questionKey) instanceof JSONArray)
								{
									JSONArray multiSelectValues = new JSONArray();
									for(int i =0; i < resourceFields.optJSONArray(questionKey).length(); i++)
									{
										// Each multi-select entry must be an object. Only its name
										// is carried over.
										multiSelectValues.put(new JSONObject().put("name", resourceFields.getJSONArray(questionKey).getJSONObject(i).optString("name")));
									}
									newUDFJSON.put(newQuestionKey, multiSelectValues);
								}
								else
								{
									newUDFJSON.put(newQuestionKey, (Object)resourceFields.opt(questionKey));
								}
							}
							else
							{
								newUDFJSON.put(newQuestionKey == null ? questionKey : newQuestionKey, (Object)resourceFields.opt(questionKey));
							}
						}
					}
				}
			}
			// The resources object is always removed once it has been read, even when nothing was
			// merged from it.
			oldFormJSON.remove("resources");
			// udf_fields is replaced only when something was collected. Otherwise the input's
			// udf_fields stays as it is.
			if (oldFormJSON != null && newUDFJSON.length() > 0)
			{
				oldFormJSON.put("udf_fields", newUDFJSON);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred while transforming udf and resource fields to new format"); //NO I18N
			e.printStackTrace();
			// The error is rethrown after logging. Multi-select arrays of the input may already
			// have been changed by then.
			throw  e;
		}
		
	}

	   /**
	    * Converts the udf fields of the output back to the old format, separating the resource question
	    * fields into a resources object for catalog templates.
	    * @param outputJSON output json (may be wrapped in approval_level, request and/or initialObj)
	    */
	    public void transformToOldUdfFormat(JSONObject outputJSON) throws Exception
	    {
	        JSONObject oldFormUDFFields = new JSONObject();
	        JSONObject oldFormResourcesFields = new JSONObject();;
			JSONObject newFormJSON = null;
			newFormJSON = outputJSON.has("approval_level") && outputJSON.opt("approval_level") instanceof JSONObject ? outputJSON.getJSONObject("approval_level") : outputJSON;
			newFormJSON = newFormJSON.has("request") && newFormJSON.opt("request") instanceof JSONObject ? newFormJSON.getJSONObject("request") : newFormJSON;
			newFormJSON = newFormJSON.has("initialObj") && newFormJSON.opt("initialObj") instanceof JSONObject ? newFormJSON.getJSONObject("initialObj") : newFormJSON;
	        try
			{
				// The template id is read as a string and parsed into a Long. Without a template,
				// resource fields cannot be resolved and the conversion below is skipped.
				Long templateId = newFormJSON.opt("template") instanceof JSONObject && !newFormJSON.getJSONObject("template").isNull("id") ? Long.valueOf((String) newFormJSON.getJSONObject("template").opt("id")) : null;
				if (newFormJSON != null && newFormJSON.has("udf_fields") && !newFormJSON.isNull("udf_fields") && newFormJSON.getJSONObject("udf_fields").length() > 0 && templateId != null)
				{
					JSONObject newFormUDFFields = newFormJSON.optJSONObject("udf_fields");
					for (Iterator iter = newFormUDFFields.keys(); iter.hasNext(); )
					{
						String udfKey = (String) iter.next();
						DynamicField fieldObj = (DynamicField)EntityFields.getFieldByName(Entity.getByName("request"), udfKey);
						// Fields in the "resources" group go into a per-resource object keyed
						// "res_" plus the resource id for this template and field.
						if (fieldObj !=null && fieldObj.getFieldGroup() !=null && "resources".equalsIgnoreCase(fieldObj.getFieldGroup()))
						{
							String resourceKey = "res_" + ServiceCatalogUtil.getInstance().getResourceId(templateId, fieldObj.getId()); //NO I18N
							String oldQuestionKey = getTransformedQstnAPIKey(udfKey);
							// The resource bucket is created before its value is known. A branch
							// may end up writing to udf_fields instead, so empty buckets are
							// removed further down.
							if (!oldFormResourcesFields.has(resourceKey))
							{
								oldFormResourcesFields.put(resourceKey, new JSONObject());
							}
							// Single-line resource answers are wrapped as {"value": v} under the
							// old question key.
							if (udfKey.contains("udf_sline_") && oldQuestionKey != null) //NO I18N
							{
								oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, new JSONObject().put("value", newFormUDFFields.get(udfKey) == null ? JSONObject.NULL : (Object) newFormUDFFields.get(udfKey)));
							}
							else if (udfKey.contains("udf_pick_") && !JSONObject.NULL.equals(newFormUDFFields.opt(udfKey)) && oldQuestionKey != null) //NO I18N
							{
								JSONObject optionJSON = newFormUDFFields.getJSONObject(udfKey);
								if (optionJSON.has("name") && !optionJSON.isNull("name"))
								{
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, removeAdditionalKeysInObj(newFormUDFFields.opt(udfKey)));
								}
								else if (optionJSON.has("id") && !optionJSON.isNull("id"))
								{
									// The name is filled in from the referenced entity, or from
									// the request_option options when that is the reference. The
									// option object from the input is changed in place.
									String name = !"request_option".equals(fieldObj.getRefEntityName()) ? WorkflowSDPODAPIUtil.getRefEntityPartialData(Entity.getByName(fieldObj.getRefEntityName()), Long.valueOf(optionJSON.optLong("id"))).optString("name") : AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id"))).optString("name");
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, removeAdditionalKeysInObj(newFormUDFFields.optJSONObject(udfKey).put("name", name))); //NO I18N
								}
								else
								{
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, (Object) newFormUDFFields.opt(udfKey));
								}
							}
							else if (udfKey.contains("udf_multiselect_") && !JSONObject.NULL.equals(newFormUDFFields.opt(udfKey)) && newFormUDFFields.getJSONArray(udfKey).length() > 0 && oldQuestionKey != null)
							{
								JSONArray modifiedOptions = new JSONArray();
								for (int i = 0; i < newFormUDFFields.getJSONArray(udfKey).length(); i++)
								{
									JSONObject optionJSON = newFormUDFFields.getJSONArray(udfKey).getJSONObject(i);
									if (optionJSON.has("name") && !optionJSON.isNull("name"))
									{
										modifiedOptions.put(removeAdditionalKeysInObj(optionJSON));
									}
									else if (optionJSON.has("id") && !optionJSON.isNull("id"))
									{
										String name = !"request_option".equals(fieldObj.getRefEntityName()) ? WorkflowSDPODAPIUtil.getRefEntityPartialData(Entity.getByName(fieldObj.getRefEntityName()), Long.valueOf(optionJSON.optLong("id"))).optString("name") : AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id"))).optString("name");
										modifiedOptions.put(removeAdditionalKeysInObj(optionJSON.put("name", name))); //NO I18N
									}
									else
									{
										modifiedOptions.put(optionJSON);
									}
								}
								// An empty option list is not written for the question.
								if (modifiedOptions.length() > 0)
								{
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, modifiedOptions);
								}
							}
							else if (oldQuestionKey != null)
							{
								oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, (Object) newFormUDFFields.opt(udfKey));
							}
							else if (udfKey.contains("udf_sline_"))
							{
								oldFormUDFFields.put(udfKey, new JSONObject().put("value", newFormUDFFields.opt(udfKey) == null ? JSONObject.NULL : (Object) newFormUDFFields.opt(udfKey)));
							}
							else if (newFormUDFFields.opt(udfKey) instanceof JSONObject)
							{
								oldFormUDFFields.put(udfKey, removeAdditionalKeysInObj(newFormUDFFields.getJSONObject(udfKey)));
							}
							else if (newFormUDFFields.opt(udfKey) instanceof JSONArray)
							{
								JSONArray jsonArray = new JSONArray();
								int arrLength = newFormUDFFields.getJSONArray(udfKey).length();
								for (int index = 0; index < arrLength; index++)
								{
									jsonArray.put(newFormUDFFields.getJSONArray(udfKey).opt(index) == null ? JSONObject.NULL : removeAdditionalKeysInObj(newFormUDFFields.getJSONArray(udfKey).getJSONObject(index)));
								}
								oldFormUDFFields.put(udfKey, jsonArray);
							}
							else
							{
								oldFormUDFFields.put(udfKey, (Object) newFormUDFFields.opt(udfKey));
							}
							if (oldFormResourcesFields.opt(resourceKey) instanceof JSONObject && oldFormResourcesFields.getJSONObject(resourceKey).isEmpty()) //To handle empty JSONObject
							{
								oldFormResourcesFields.remove(resourceKey);
							}
						}
						else if (udfKey.contains("udf_pick_") && !newFormUDFFields.isNull(udfKey))
						{
							JSONObject optionJSON = newFormUDFFields.getJSONObject(udfKey);
							if (optionJSON.has("name") && !optionJSON.isNull("name"))
							{
								oldFormUDFFields.put(udfKey, optionJSON.optString("name"));
							}
							else if (optionJSON.has("id") && !optionJSON.isNull("id") )
							{
								String name = AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), optionJSON.optLong("id")).optString("name");
								oldFormUDFFields.put(udfKey, name); //NO I18N
							}
						}
						else if (udfKey.contains("udf_multiselect") && !newFormUDFFields.isNull(udfKey) && newFormUDFFields.getJSONArray(udfKey).length() >0)
						{
							JSONArray modifiedOptions = new JSONArray();
							for (int i =0; i < newFormUDFFields.getJSONArray(udfKey).length(); i++)
							{
								JSONObject optionJSON = newFormUDFFields.getJSONArray(udfKey).getJSONObject(i);
								// Options with neither name nor id are dropped. If none are left,
								// the field is left out.
								if (optionJSON.has("name") && !optionJSON.isNull("name"))
								{
									modifiedOptions.put(optionJSON.optString("name"));
								}
								else if (optionJSON.has("id") && !optionJSON.isNull("id") )
								{
									modifiedOptions.put(AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id")) ).optString("name")); //NO I18N
								}
							}
							if (modifiedOptions.length() > 0)
							{
								oldFormUDFFields.put(udfKey, modifiedOptions);
							}
						}
						else
						{
							oldFormUDFFields.put(udfKey,(Object)newFormUDFFields.opt(udfKey));
						}
					}
					// The new-format udf_fields is removed here and written again below in the old
					// format.
					newFormJSON.remove("udf_fields");
				}
				// The resources object is written only for catalog templates.
				if (templateId != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId))
				{
					newFormJSON.put("resources", oldFormResourcesFields);
				}
				newFormJSON.put("udf_fields", oldFormUDFFields);
			}
	        catch (Exception e)
	        {
	            logger.log(Level.SEVERE,"Exception occurred while separating new udf fields to old format (separating udf and resource fields)"); //NO I18N
				e.printStackTrace();
	            throw  e;
	        }
	    }
	/**
	 * Maps a question key to its counterpart (api key to old question key and back), using a cached mapping.
	 * @param apiKey previous or modified apiKey
	 * @return mapped key, or null if none is found
	 **/
	public String getTransformedQstnAPIKey(String apiKey) throws Exception
	{
		// The cached map holds both directions (API key to old question key and back), so one
		// lookup serves either conversion.
		HashMap<String,String> questionKeyMapping = (HashMap<String,String>)CacheUtil.getFromCache("RES_QUESTIONS_API_KEY_MAPPING"); //NO I18N
		if(questionKeyMapping == null)
		{
			int startIndex = 1, splitCount = 500;
			List tableNames = new ArrayList();
			tableNames.add("QuestionKeyToColumnAliases"); //NO I18N
			questionKeyMapping= new HashMap(); 
			SelectQuery mappingSql =  new SelectQueryImpl(Table.getTable("QuestionKeyToColumnAliases")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "COLUMNALIASESID")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONID")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "API_KEY")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONKEY")); //NO I18N
			mappingSql.addSortColumn(new SortColumn(Column.getColumn("QuestionKeyToColumnAliases", "COLUMNALIASESID"), true)); //NO I18N
			DataAccessUtil.setRangeWithSort(mappingSql, new Range(startIndex, splitCount));
			DataObject mappingDO = DataAccessUtil.getInstance().get(mappingSql);
			// Pages of 500 rows are read, ordered by COLUMNALIASESID so the pages follow a fixed
			// order. The loop ends on the first page that returns no rows, e.g. start indexes 1,
			// 501, 1001 and so on.
			while(mappingDO.containsTable("QuestionKeyToColumnAliases"))
			{
				for (Iterator iter=mappingDO.getRows("QuestionKeyToColumnAliases"); iter.hasNext();) //NO I18N
				{
					Row mappingRow = (Row)iter.next();
					// Rows missing either key are skipped, so the map only ever pairs two non-null
					// strings.
					if(mappingRow.get("API_KEY") != null && mappingRow.get("OLD_QUESTIONKEY") != null)
					{
						questionKeyMapping.put(mappingRow.getString("API_KEY"), mappingRow.getString("OLD_QUESTIONKEY") ); //NO I18N
						questionKeyMapping.put(mappingRow.getString("OLD_QUESTIONKEY"), mappingRow.getString("API_KEY") ); //NO I18N
                    }
				}
				startIndex = startIndex + splitCount;
				DataAccessUtil.setRangeWithSort(mappingSql, new Range(startIndex, splitCount));
				mappingDO = DataAccessUtil.getInstance().get(mappingSql);
			}
			// An empty mapping is not cached, so when the table has no usable rows every call
			// queries it again and returns null.
			if(questionKeyMapping.size() > 0)
			{
				CacheUtil.addToCache("RES_QUESTIONS_API_KEY_MAPPING", questionKeyMapping, tableNames); //NO I18N
			}
		}
		return questionKeyMapping.size() >0 ? questionKeyMapping.get(apiKey) : null;
	}
	
	public Object removeAdditionalKeysInObj(Object obj) throws Exception
	{
		// Keys are kept by a substring test against this comma-joined string, so any key that
		// appears inside it is kept, not only the three names.
		String requiredKeys = "name,id,cost"; //NO I18N
		if (obj instanceof JSONObject)
		{
			JSONObject jsonObj = (JSONObject)obj;
			for (Iterator iter = jsonObj.keys(); iter.hasNext();)
			{
				String key = (String)iter.next();
				if (!requiredKeys.contains(key))
				{
					iter.remove();
				}
			}
			if (jsonObj.has("cost"))
			{
				// Cost is rewritten as a string formatted per the global config. A cost that is
				// not numeric is formatted from 0.0.
				jsonObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(jsonObj.optDouble("cost", 0.0)));
			}
		}
		else if (obj instanceof JSONArray)
		{
			JSONArray jsonArr = (JSONArray)obj;
			int arrayLength = jsonArr.length();
			// Array elements are cleaned in place, and the same object is returned so calls can be
			// nested.
			for (int index =0; index < arrayLength; index++)
			{
				removeAdditionalKeysInObj(jsonArr.get(index));
			}
		}
		return obj;
	}

    public Long getCurrentVersionID(Long operationalHourId) throws Exception
    {
        SelectQuery versionQuery = new SelectQueryImpl(new Table("OperationalHourVersions","OperationalHourVersions"));

        Column versionId = Column.getColumn("OperationalHourVersions","VERSIONID");

        versionQuery.addSelectColumn(versionId);

        Column col = Column.getColumn("OperationalHourVersions","OPERATIONALHOURSDEFID");

        Criteria oHIdCriteria = new Criteria(col,operationalHourId,0);

        Column isCurrentVersion = Column.getColumn("OperationalHourVersions","IS_CURRENT_VERSION");

        Criteria versionCriteria = new Criteria(isCurrentVersion, true,0);

        versionQuery.setCriteria(oHIdCriteria.and(versionCriteria));

        DataObject versionDo = DataAccessUtil.getInstance().get(versionQuery);

        // The first row matching the operational hour and the current-version flag is used.
        Row row = versionDo.getRow("OperationalHourVersions");

        return row.getLong("VERSIONID");
    }

@SuppressWarnings("unchecked")
	public JSONObject getDueByTimeHistoryLog(Long logId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DueByTimeLog","DueByTimeLog"));
		Column col = Column.getColumn("DueByTimeLog", "*");
		selectQuery.addSelectColumn(col);
		Column logIdCol = Column.getColumn("DueByTimeLog", "LOGID");
		Criteria crit = new Criteria(logIdCol, logId, 0);
		selectQuery.setCriteria(crit);
		DataObject dueByTimeLogDo = DataAccessUtil.getInstance().get(selectQuery);
		JSONObject response = new JSONObject();
		Row row = dueByTimeLogDo.getRow("DueByTimeLog");
		Long woId = (Long) row.getLong("WORKORDERID");
		boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
		// Non-technicians get isAuthorized false, while a technician without access gets an empty
		// object.
		if(isTechnician) {
			boolean isAuthorized = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId);
			if(isAuthorized) {
				JSONObject logData = new JSONObject(row.getString("LOGJSON"));
				String type = (String) row.getString("TYPE");
				String operation = (String) row.getString("OPERATION");
				// logData is reformatted by this call before it is placed in the response, so the
				// returned log holds readable times.
				String timeZoneCode = transformDueByTimeLog(logData,operation,type);
				Long versionId = (Long) row.getLong("VERSIONID");
				Long dueByTime = (Long) row.getLong("DUEBYTIME");
				response.put("operation", operation);
				response.put("type", type);
				response.put("log", logData);
				TimeZone calculationTimeZone = null;
				if(timeZoneCode!=null)
				{
					calculationTimeZone = TimeZone.getTimeZone(timeZoneCode);
					String due_time_calculationTimeZone = ServiceDeskUtil.getTimeAsString(dueByTime,"-",calculationTimeZone);
					response.put("duebytime_cal", due_time_calculationTimeZone);
				}
				TimeZone userTimeZone = ServiceDeskUtil.getUserTimeZoneFromCache(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
				// duebytime_user is added only when haveSameCurrentOffset returns false, so the
				// response may hold one or both due-by strings.
				if(!haveSameCurrentOffset(userTimeZone,calculationTimeZone)){
					String due_time_user_based_TimeZone = ServiceDeskUtil.getTimeAsString(dueByTime,"-");
					response.put("duebytime_user", due_time_user_based_TimeZone);
				}
				// Override logs carry no operational-hour versions, so version data is fetched
				// only for calculated logs.
				if(versionId!=null && !logData.has("Override")) {
					response.put("versionid", getVersionOperationalData(versionId, logData));
				}
			}
		}else {
			response.put("isAuthorized", false);
		}
		return response;
	}



	/**
	 * Rewrites logData in place into display strings and returns the calculation time zone id.
	 * Override logs are left untouched and return null, so no calculation-zone time is produced
	 * for them.
	 */
	public String transformDueByTimeLog(JSONObject logData, String operation, String type) throws Exception {
		if(logData.has("Override")){
			return null;
		}
		JSONObject site_details = logData.getJSONObject("site_details");
		// The zone id is read and resolved before time_zone is overwritten with its display name.
		// Reading it afterwards would give a name, not an id.
		String timeZoneCode = site_details.getString("time_zone");
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneCode);
		site_details.put("time_zone",getTimeZoneDisplayName(timeZoneCode));
		site_details.put("id",site_details.getLong("id"));
		if(operation.equals("unhold")){
			String key = null;
			// Only SLA and FR_SLA unhold logs carry an old due-by value; other types leave the log
			// unchanged here.
			if(type.equalsIgnoreCase("SLA"))
			{
				key = "old_duebyTime";
			}
			else if(type.equalsIgnoreCase("FR_SLA"))
			{
				key = "old_fr_duebyTime";
			}
			if(key!=null)
			{
				Long oldDueByTime = logData.getLong(key);
				String oldDueTimeInStr = ServiceDeskUtil.getTimeAsString(oldDueByTime,"-",timeZone);
				logData.put(key,oldDueTimeInStr);
			}
		}
		else {
			Long createdTime = logData.getLong("created_time");
			String dateTime = ServiceDeskUtil.getTimeAsString(createdTime,"-",timeZone);
			logData.put("created_time",dateTime);
			if("update".equals(operation)){
				Long sla_updated_time = logData.getLong("sla_updated_time");
				logData.put("sla_updated_time",ServiceDeskUtil.getTimeAsString(sla_updated_time,"-",timeZone));
			}
		}
		JSONArray day_data = logData.getJSONArray("day_wise_calculations");
		// Only update logs carrying new on-hold data need the remaining hours recomputed; all
		// others just get their dates formatted.
		if(operation.equals("update") && logData.has("new_onhold_daywise")){
			JSONObject newOnholdDayWise = logData.getJSONObject("new_onhold_daywise");
			Long slaTimeWithoutOnhold = logData.getLong("sla_time_without_onhold");
			transformLogForSLAUpdateWithOnHold(newOnholdDayWise, day_data, slaTimeWithoutOnhold, timeZone);
		}else {
			transformDateFields(day_data, timeZone);
		}
		return timeZoneCode;
	}

	public JSONObject getRequestMandatoryFields(WorkOrder woBean, Long woID, Long statusID) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject statusMandatoryFields = new JSONObject();
		JSONArray mandatoryTaskIds = new JSONArray();
		JSONArray mandatoryChecklistIds = new JSONArray();
		JSONArray depends_on_requests = new JSONArray();
		JSONArray unClosedChildRequests =new JSONArray();
		JSONArray mandatoryFields = new JSONArray();
		JSONArray optionalFields = new JSONArray();
		JSONArray fieldsNotFilled = new JSONArray();
		JSONObject statusBean = null;
		Long templateID =null;
		if(statusID!=null){
			APIRequest forStatusAPIRequest  = SDPAPIUtil.invokeAPICall("status", statusID, EntityOperation.GET, null, null, null, true, apiRequest.userId, true, null);
			// A null status call leaves statusBean null, which falls through to the full closure
			// checks below.
			if(forStatusAPIRequest!=null) {
				if (!SDPAPIUtil.isAPICallSuccessfull(forStatusAPIRequest)) {
					// A failed status lookup is reported as error 4001 against status_id.
					throw new SDPAPIException(4001, "status_id");
				}
				statusBean = (JSONObject) forStatusAPIRequest.er.getData();
			}
		}
		if(woBean!=null){
			templateID = woBean.getTemplateID();
		}
		else{
			// Without a bean the template id must be present in the input JSON; getLong throws
			// when it is absent.
			templateID = APIContext.getAPIRequest().inputData.getInputJSON().getLong("template_id");
		}
		JSONObject templateJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID,HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),"edit");

		/**
		 * Check if mandatory fields, child requests and depends_on_requests are to be filled when the status is neither in progress nor cancelled
		 **/
		if(statusBean==null || (!statusBean.getBoolean("in_progress") && !"Cancelled".equals(statusBean.getString("internal_name")))){
			ArrayList closeMandatoryFields = getInstance().getCloseMandatoryFields();
			if(closeMandatoryFields!=null && !closeMandatoryFields.isEmpty())
			{
				for(int i =0;i<closeMandatoryFields.size();i++)
				{
					String mandField = (String)closeMandatoryFields.get(i);
					// These names are always listed. Any other field is listed only if the edit
					// template contains it.
					if(mandField.equalsIgnoreCase("resolution") || mandField.equalsIgnoreCase("tasks") || mandField.equalsIgnoreCase("worklog") || mandField.equalsIgnoreCase("depends_on_requests") || mandField.equalsIgnoreCase("checklists")){
						mandatoryFields.put(mandField);
					}else {
						if(mandField.startsWith("udf_fields")) {
							// replaceFirst takes a regex, so "udf_fields.udf_sline_1" becomes
							// "udf_sline_1".
							mandField = mandField.replaceFirst("udf_fields.", "");
						}
						if(templateJSON.has(mandField)){
							mandatoryFields.put(mandField);
						}
					}
				}
			}

			if(woBean!=null) {
				ArrayList fieldsToBeFilled = new ArrayList();
				WorkOrderValidationUtil.getInstance().checkClosability(woBean, fieldsToBeFilled, EventType.UPDATE);
				for(int i =0;i<fieldsToBeFilled.size();i++)
				{
					if(fieldsToBeFilled.get(i).equals("tasks"))
					{
						WorkOrderTransientObject woTransObject = getInstance().getWOTransientObjFromAPIRequest(apiRequest);
						ArrayList taskIds = woTransObject.getMandatoryTaskIds();
						mandatoryTaskIds = getInstance().getJSONArrayFromList(taskIds);
						fieldsNotFilled.put("tasks");
					}
					else if (fieldsToBeFilled.get(i).equals("checklists"))
					{
						WorkOrderTransientObject woTransObject = getInstance().getWOTransientObjFromAPIRequest(apiRequest);
						ArrayList checklistIds = woTransObject.getMandatoryChecklistIds();
						mandatoryChecklistIds = getInstance().getJSONArrayFromList(checklistIds);
						fieldsNotFilled.put("checklists");
					}
					else {
						fieldsNotFilled.put(fieldsToBeFilled.get(i));
					}

				}

				String closeDependentRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseDependentRequests","RequestFeatures");
				if("true".equalsIgnoreCase(closeDependentRequests))
				{
					Boolean hasDepedencyRequests = woBean.getHasDependency();
					if(hasDepedencyRequests)
					{
						ArrayList<Long> dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(APIContext.getAPIRequest().entityId);
						Boolean isDependencyRequestsClosed	= getInstance().checkDependencyRequestStatus(dependsOnRequests,depends_on_requests);
						if(!isDependencyRequestsClosed)
						{
							fieldsNotFilled.put("depends_on_requests");
						}
					}
					// depends_on_requests is listed as mandatory whenever the setting is on, even
					// when the request has no dependencies.
					mandatoryFields.put("depends_on_requests");
				}

				String restrictParentClosureIfChildPending = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictParentClosureIfChildPending","RequestFeatures");
				if("true".equalsIgnoreCase(restrictParentClosureIfChildPending))
				{
					unClosedChildRequests = getUnclosedChildRequests(woID);
					if(!unClosedChildRequests.isEmpty())
					{
						fieldsNotFilled.put("child_requests");
					}
					// child_requests is likewise listed whenever the setting is on; it is added to
					// to_be_filled only if a child is still pending.
					mandatoryFields.put("child_requests");
				}
			}

		}
		statusMandatoryFields.put("to_be_filled",fieldsNotFilled);
		statusMandatoryFields.put("tasks",mandatoryTaskIds);
		statusMandatoryFields.put("checklists",mandatoryChecklistIds);
		statusMandatoryFields.put("depends_on_requests",depends_on_requests);
		statusMandatoryFields.put("fields",mandatoryFields);
		statusMandatoryFields.put("optional_fields",optionalFields);
		statusMandatoryFields.put("child_requests",unClosedChildRequests);
		return statusMandatoryFields;
	}

	/** Returns true when parent closure is not restricted or no child request is pending */
	public boolean isChildRequestsCompleted(Long woId) throws Exception {
		String restrictParentClosureIfChildPending = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictParentClosureIfChildPending","RequestFeatures");
		if(!"true".equalsIgnoreCase(restrictParentClosureIfChildPending))
		{
			return true;
		}
		JSONArray unclosedChildRequestList = getUnclosedChildRequests(woId);
		return unclosedChildRequestList.isEmpty();
	}

	/** Utility to fetch child requests that are still in a pending state */
	public JSONArray getUnclosedChildRequests(Long woId) throws Exception {
		JSONArray unclosedChildRequestList = new JSONArray();
		// A null id yields an empty array, which isChildRequestsCompleted treats as completed.
		if(woId==null){
			return unclosedChildRequestList;
		}
		JSONObject associationData = AssociationUtil.getInstance().getAssociationData(Entity.getByName("request"), woId, "associate_child_requests");
		JSONArray requestsAssociationData = associationData.getJSONArray("associate_child_requests");

		for (int i = 0; i < requestsAssociationData.length(); i++) {

			JSONObject associationObj = requestsAssociationData.getJSONObject(i);
			// Entries lacking a destination, id or status are skipped rather than counted as
			// pending.
			if(associationObj.has("destination")){
				JSONObject requestObj = associationObj.getJSONObject("destination");
				if(requestObj.has("id") && requestObj.has("status")){
					Long requestId =requestObj.getLong("id");
					JSONObject statusObj = requestObj.getJSONObject("status");
					Long statusID = statusObj.getLong("id");
					// The helpdesk and skip-validation thread-locals are switched to the child's
					// portal for the pending check. The finally block restores the caller's values
					// even when the lookup throws.
					Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
					Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
					try {
						Long entityPortalId = MDHSettings.getInstance().getHelpdeskId(requestId);
						MDHThreadLocal.setHelpdeskId(entityPortalId);
						MDHThreadLocal.setUserSkipValidation(true);
						if(HdServiceDeskUtil.getInstance().getIsPending(statusID)){
							unclosedChildRequestList.put(new JSONObject().put("id", requestId));
						}
					} finally {
						MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
						MDHThreadLocal.setUserSkipValidation(skipUserValidation);
					}
				}
			}
		}
		return unclosedChildRequestList;
	}

	/** Utility to transform epochtime to readable date format */
	public void transformDateFields(JSONArray day_data, TimeZone timeZone) throws Exception
	{
		// Current_day is replaced by its date string, so the original epoch is kept under
		// current_day_epoch.
		for(int i=0;i<day_data.length();i++){
			JSONObject currentDayData = day_data.getJSONObject(i);
			Long currentDayEpoch = currentDayData.getLong("Current_day");
			String dateCurrentDay = ServiceDeskUtil.getDateAsString(currentDayEpoch,"-",timeZone);
			currentDayData.put("Current_day",dateCurrentDay);
			currentDayData.put("current_day_epoch",currentDayEpoch);

		}
	}

	/** To fetch operational hour details for the saved version id **/
	public JSONObject getVersionOperationalData(Long versionId, JSONObject logData) throws Exception
	{
		JSONObject opData = new JSONObject();
		JSONArray soh = new JSONArray();
		JSONArray versionIds = logData.getJSONArray("special_operational_hour_versionIds");
		versionIds.put(versionId);
		// The array is built after the saved version id is appended, so the query fetches the
		// special versions plus the saved version in one pass.
		long[] criteriaArray = IntStream.range(0, versionIds.length()).mapToLong(versionIds::getLong).toArray();
		versionIds.put(versionId);
		SelectQuery versionQuery = new SelectQueryImpl(new Table("OperationalHourVersions","OperationalHourVersions"));
		Column versionIdCol = Column.getColumn("OperationalHourVersions", "*");
		versionQuery.addSelectColumn(versionIdCol);
		Column col = Column.getColumn("OperationalHourVersions", "VERSIONID");
		Criteria oHIdCriteria = new Criteria(col,criteriaArray, 8);
		versionQuery.setCriteria(oHIdCriteria);
		DataObject versionDo = DataAccessUtil.getInstance().get(versionQuery);
		if(versionDo.containsTable("OperationalHourVersions"))
		{
			Iterator itr = versionDo.getRows("OperationalHourVersions");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				JSONObject oh = new JSONObject();
				// The current version is read live through an internal GET as the system user with
				// authorization skipped. Older versions are read from the VERSION_JSON snapshot
				// stored with the row.
				if(row.getBoolean("IS_CURRENT_VERSION"))
				{
					Long opHourId = (Long) row.getLong("OPERATIONALHOURSDEFID");
					InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("operational_hour"),opHourId)
							.setUserId(ServiceDeskUtil.getInstance().getSystemUser())
							.setSkipAuthorization(true)
							.setSkipBasicValidation(true)
							.setFromClient(false)
							.setTransientObj(null)
							.buildAndInvoke();
					if(result.isAPICallSuccessfull())
					{
						oh = (EntityBeanObject) result.getOutputData();
					}
				}
				else
				{
					oh = new JSONObject(row.getString("VERSION_JSON")) ;
				}

				oh = transformOperationalHours(oh);
				// Only one regular operational hour is kept; if several rows are non-special, the
				// last one read wins.
				if(!oh.getBoolean("is_special")){
					opData.put("operational_hour",oh);
				}else {
					soh.put(oh);
				}
			}
		}
		opData.put("special_operational_hour",soh);
		return opData;
	}

	/**
	 * Rebuilds the remaining-hours chain for an SLA update that added on-hold time. Non-working
	 * days only get their dates formatted and never change the running totals. Example: with
	 * 10:00:00 left, a first working day of 08:00:00 with 02:00:00 on hold ends with 06:00:00
	 * available, so the next working day shows 04:00:00 remaining.
	 */
	public void transformLogForSLAUpdateWithOnHold(JSONObject newOnholdDaywise, JSONArray dayWiseCalculations, long firstRemainingHoursInMilliSeconds, TimeZone timeZone) throws Exception
	{
		// On-hold entries are keyed by their formatted date in the calculation zone, so a day
		// entry matches by calendar day, not by exact epoch. If two epoch keys fall on the same
		// date, the later one in key order overwrites the earlier.
		Map<String, String> onHoldDates = new HashMap<String, String>();
		for (String epochKey : newOnholdDaywise.keySet()) {
			String date = ServiceDeskUtil.getDateAsString(Long.valueOf(epochKey), "-",timeZone);
			onHoldDates.put(date, newOnholdDaywise.getString(epochKey));
		}
		Duration prevRemainingHours = null;
		Duration prevAvailableHours = null;
		boolean isFirstRemainingHourSet = false;
		for (int i = 0; i < dayWiseCalculations.length(); i++) {
			JSONObject currentDayData = dayWiseCalculations.getJSONObject(i);
			// The key's presence alone marks a non-working day, whatever its value.
			boolean is_non_working = currentDayData.has("is_non_working");
			Long currentDayEpoch = currentDayData.getLong("Current_day");
			String dateCurrentDay = ServiceDeskUtil.getDateAsString(currentDayEpoch,"-",timeZone);
			currentDayData.put("Current_day",dateCurrentDay);
			currentDayData.put("current_day_epoch",currentDayEpoch);
			if(!is_non_working)
			{
				Duration availableHours = null;
				Duration remainingHours;
				// Only the first working day starts from the SLA time without on-hold. Every later
				// day subtracts the previous working day's available hours after its stop time was
				// taken off.
				if(!isFirstRemainingHourSet)
				{
					remainingHours = convertLongToDuration(firstRemainingHoursInMilliSeconds);
					isFirstRemainingHourSet = true;
				}
				else
				{
					if(prevAvailableHours!=null)
					{
						remainingHours = prevRemainingHours.minus(prevAvailableHours);
					}
					else
					{
						// A previous day with no parsed available hours passes its remaining hours
						// on unchanged.
						remainingHours = prevRemainingHours;
					}
				}
				currentDayData.put("Remaining_hours", formatDuration(remainingHours));
				prevRemainingHours = remainingHours;
				availableHours = parseDuration(currentDayData.getString("Available_hours"));
				String currentDate = ServiceDeskUtil.getDateAsString(currentDayEpoch,"-",timeZone);
				if(onHoldDates.containsKey(currentDate)){
					Duration stopTime = parseDuration(onHoldDates.get(currentDate));
					currentDayData.put("stop_time", formatDuration(stopTime));
					if(availableHours!=null)
					{
						availableHours = availableHours.minus(stopTime);
					}
				}
				if(availableHours!=null)
				{
					prevAvailableHours = availableHours;
					currentDayData.put("Available_hours",formatDuration(availableHours));
				}
			}
		}

	}
	/**
	 * Hours are not wrapped at 24, so 26 hours formats as "26:00:00".
	 */
	public String formatDuration(Duration duration) {
		long hours = duration.toHours();
		long minutes = duration.toMinutes() % 60;
		long seconds = duration.getSeconds() % 60;

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Expects exactly three colon-separated numbers, e.g. "08:30:00" becomes 8h30m. Fewer parts
	 * throw an index error, and non-numeric parts throw NumberFormatException.
	 */
	public Duration parseDuration(String timeString) {
		String[] timeParts = timeString.split(":");
		int hours = Integer.parseInt(timeParts[0]);
		int minutes = Integer.parseInt(timeParts[1]);
		int seconds = Integer.parseInt(timeParts[2]);
		return Duration.ofHours(hours).plusMinutes(minutes).plusSeconds(seconds);
	}

	/**
	 * The value is taken as a length in milliseconds, so 36000000 gives 10 hours.
	 */
	public Duration convertLongToDuration(long epochMillis) {
		return Duration.ofMillis(epochMillis);
	}

	/** To transform operational hour data to remove the array of days and have it into object based on the day name **/
	public JSONObject transformOperationalHours(JSONObject operationalHourData){
		JSONObject transformedDaysOfOperation = new JSONObject();
		JSONArray daysOfOperationArray = operationalHourData.getJSONArray("days");
		for (int i = 0; i < daysOfOperationArray.length(); i++) {
			JSONObject dayEntry = daysOfOperationArray.getJSONObject(i);
			String weekDay = dayEntry.getString("week_day");
			transformedDaysOfOperation.put(weekDay, new JSONObject()
							.put("hours", dayEntry.optJSONObject("hours") != null ? dayEntry.getJSONObject("hours") : new JSONObject())
							.put("is_working", dayEntry.getBoolean("is_working"))
			);
		}
		operationalHourData.put("transformed_days_of_operation", transformedDaysOfOperation);
		operationalHourData.remove("days");
		return operationalHourData;
	}

    public JSONObject populateSLADetailsForLog(Long slaID, HashMap slaDetails, String slaType, Long siteId, DataObject slaDO, boolean isCatalogTemplate) throws Exception {
        JSONObject slaDetailsData = new JSONObject();
        final String slaName = WorkOrderUtil.getInstance().getSLAName(slaID);
        slaDetailsData.put("sla_name", slaName);
        // Any slaType other than "SLA" is treated as the first-response SLA. The given details are
        // stored under that key and the other one is fetched.
        if (slaType.equals("SLA")) {
            slaDetailsData.put("SLA", slaDetails);
            // IS_FR_ENABLED must be present as a Boolean. Otherwise the unboxing cast throws.
            if ((boolean) slaDetails.get("IS_FR_ENABLED")) {
                slaDetailsData.put("FR_SLA", WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "FR_SLA", slaDO, isCatalogTemplate));
            }
        } else {
            slaDetailsData.put("FR_SLA", slaDetails);
            slaDetailsData.put("SLA", WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", slaDO, isCatalogTemplate));
        }
        return slaDetailsData;
    }

    public String getTimeZoneDisplayName(String timeZoneCode) throws Exception {
        Long timeZoneId = ServiceDeskUtil.getInstance().getTimeZoneId(timeZoneCode);
        HashMap<Long, Row> timeZoneMap = ResourcesUtil.getInstance().getTimeZoneDefinitions();
        if (timeZoneMap != null && timeZoneMap.containsKey(timeZoneId)) {
            Row timeZoneRow = timeZoneMap.get(timeZoneId);
            int gmtOffset = (int) timeZoneRow.getOriginalValue("GMTOFFSET");
            String displayName = (String) timeZoneRow.getOriginalValue("DISPLAYNAME");
            // GMTOFFSET is in milliseconds and both divisions truncate toward zero. For example,
            // 19800000 gives 5 hours and 30 minutes, so the prefix is "(GMT+5:30)".
            int offsetHours = gmtOffset / (1000 * 60 * 60);
            int offsetMins = (gmtOffset % (1000 * 60 * 60)) / (1000 * 60);
            // For a negative offset the remainder is negative too. For example, -12600000 gives -3
            // hours and -30 minutes. The minutes are made positive here because the hour already
            // carries the minus sign, giving "(GMT-3:30)".
            offsetMins = offsetMins < 0 ? -offsetMins : offsetMins;
            String offsetMinsStr = "";
            if (offsetMins == 0) {
                offsetMinsStr = "00";
            } else {
                offsetMinsStr = offsetMins + "";
            }
            String gmtOffsetStr = "GMT";
            if (offsetHours > 0) {
                gmtOffsetStr = "(" + gmtOffsetStr + "+" + offsetHours + ":" + offsetMinsStr + ")";
            } else if (offsetHours == 0) {
                gmtOffsetStr = "(" + gmtOffsetStr + ")";
            } else {
                // No "-" is added here because the negative hour value prints its own sign.
                gmtOffsetStr = "(" + gmtOffsetStr + offsetHours + ":" + offsetMinsStr + ")";
            }
            String display = null;
            // A trailing "*" marker stays last: the code goes in front of each "*", so "Foo*" with
            // code "ABC" becomes "Foo(ABC)*".
            if (displayName.endsWith("*")) {
                display = org.apache.commons.lang3.StringUtils.replace(displayName, "*", "(" + timeZoneCode.trim() + ")*");
            } else {
                display = displayName + "(" + timeZoneCode.trim() + ")";
            }
            return gmtOffsetStr + " " + display;
        }
        // An unknown code, or a missing definitions map, yields an empty string rather than null.
        return "";
    }

    public void addMissedTemplateDynamicFieldsInBean(WorkOrder woBean) throws Exception {
        Long templateId = woBean.getTemplateID();
        if (templateId != null) {
            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
            Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"));
            Iterator<String> templateFieldsIterator = templateFields.keys();
            JSONObject dynamicFieldsObject = woBean.getUDFFieldSection() != null ? woBean.getUDFFieldSection() : new JSONObject();
            boolean isAdded = false;
            while (templateFieldsIterator.hasNext()) {
                String fieldName = templateFieldsIterator.next();
                // Only template fields that are dynamic fields and not already on the bean get a
                // placeholder. Existing values are never overwritten.
                if (dynamicFields.containsKey(fieldName) && !dynamicFieldsObject.has(fieldName)) {
                    String displayType = templateFields.optJSONObject(fieldName, new JSONObject()).optString("display_type", null);
                    boolean isMultiSelectableField = displayType != null && (displayType.equals("multi_select") || displayType.equals("check_box"));
                    // Multi-select and checkbox fields get an empty array; all other fields get
                    // JSON null.
                    dynamicFieldsObject.put(fieldName, isMultiSelectableField ? new JSONArray() : JSONObject.NULL);
                    isAdded = true;
                }
            }
            // The bean is only written when something was added, so a null section stays null.
            if (isAdded) {
                woBean.setUDFFieldSection(dynamicFieldsObject);
            }
        }
    }

    public static boolean haveSameCurrentOffset(TimeZone tz1, TimeZone tz2) {
        // Handle potential null inputs
        if (tz1 == null && tz2 == null) return true;
        if (tz1 == null || tz2 == null) return false;
        // Current UTC instant
        final Instant now = Instant.now();
        // Offsets at current time
        ZoneOffset offset1 = tz1.toZoneId().getRules().getOffset(now);
        ZoneOffset offset2 = tz2.toZoneId().getRules().getOffset(now);
        // Compare
        return offset1.equals(offset2);
    }

    public static List<String> getNonTemplateFields() {
        return Arrays.asList("approval_status", "is_fcr");
    }

    /**
     * Resolves a filter_by JSON string to a filter name: a filter "id" is mapped
     * to its internal name through {@link CustomFilterUtil}, a "name" is returned as given.
     *
     * @return the filter name, or null if the input is empty or has neither key
     */
    public String resolveFilterNameFromFilterBy(String filterByStr) throws Exception {
        if (filterByStr == null || filterByStr.trim().isEmpty()) {
            return null;
        }

        // Malformed JSON throws here instead of returning null.
        JSONObject filterBy = new JSONObject(filterByStr);
        // "id" takes precedence over "name" when both are present. optLong gives 0 for a
        // non-numeric id.
        if (filterBy.has("id")) {
            // Filter ID -> internal filter name of the request module
            return CustomFilterUtil.getInstance().getInternalNameForFilterID("request", filterBy.optLong("id"));
        }
        if (filterBy.has("name")) {
            // Name given directly
            return filterBy.optString("name");
        }
        return null;
    }

    /**
     * True when the given {@code filter_by} resolves to one of {@link #NO_SCOPE_FILTERS}.
     */
    public boolean hasNoScopeFilter(String filterByStr) throws Exception {
        // An unresolved filter (null) is never in the list, so the result is false.
        return NO_SCOPE_FILTERS.contains(resolveFilterNameFromFilterBy(filterByStr));
    }
}
