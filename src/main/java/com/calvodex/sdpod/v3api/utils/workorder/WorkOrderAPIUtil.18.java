package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request (work order) helpers: wildcard rewriting of criteria, queuing of notification jobs, and
 * substitution of extra dollar variables in notification templates.
 */
public class WorkOrderAPIUtil {

    private static WorkOrderAPIUtil workOrderAPIUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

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
                        if (woBean == null) {
                            // When no bean is given, the request is loaded through the internal
                            // GET API as the system user.
                            woBean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder
                                    .getBuilderForGetAPI(Entity.getByName("request"), woId)
                                    .setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke()
                                    .getOutputData();
                        }
                        if (woBean != null && !workOrderAPIUtil.checkNotificationSpamFilter(woBean)) {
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
                            jobInputObjectStore.addObject("woBean", woBean);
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
                        } else if (woBean != null) {
                            logger.log(Level.INFO, "Notify type {0} cannot be sent, Since request {1} filtered as spam", new Object[] {notify, woBean.getId()});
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

}
