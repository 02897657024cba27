package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.RequestNotificationHandler;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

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

}
