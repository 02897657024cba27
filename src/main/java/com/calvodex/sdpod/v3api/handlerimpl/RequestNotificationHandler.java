/*
 * Serves the request-scoped notification and draft entities by adding request-specific steps to
 * the generic NotificationHandler flow. Loading fills in a description row for notifications whose
 * text lives in older tables, and list queries are split between sent notifications and drafts by
 * the IS_DRAFT flag. Add, send and error paths adjust content, In-Reply-To headers, inline images,
 * adaptive cards and request history, mostly reading and writing the NotificationTransientObject
 * kept on the APIRequest. Authorization applies conversation, reply and draft rules against the
 * parent request's row, and the meta-info methods reshape to, cc, bcc and sender fields for
 * business-rule and custom-trigger contexts.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationConvenienceOperations;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Most overrides run their own step and then call the NotificationHandler method, or call it first
 * and then adjust its result, so base behaviour is kept unless a branch returns early.
 */
public class RequestNotificationHandler extends NotificationHandler {

    private static Logger logger = Logger.getLogger(RequestNotificationHandler.class.getName());

    public RequestNotificationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        // The base DataObject is extended only in memory; nothing here writes the synthesized row
        // back to the database.
        DataObject entityDO = super.getEntityDO(id);

        // A RequestNotificationToDesc row is built only when the loaded object lacks one, so
        // notifications that already carry their own description are returned unchanged.
        if (!entityDO.containsTable("RequestNotificationToDesc")) {
            Long oldId = id;
            String tableName = "NotificationToDesc";
            String columnName = "NOTIFICATIONID";

            String notificationType = (String) entityDO.getFirstValue("RequestNotification", "NOTIFICATIONTYPE");
            // Conversation-type notifications keep their text under the old conversation id, so
            // the lookup switches both the key and the table; all other types are looked up by the
            // notification id itself.
            if (notificationType.equalsIgnoreCase("conversation")) {
                oldId = (Long) entityDO.getFirstValue("RequestNotification", "OLD_CONV_ID");
                tableName = "ConversationDescription";
                columnName = "CONVERSATIONID";
            }

            // Example: a conversation notification with OLD_CONV_ID 42 reads
            // ConversationDescription keyed on CONVERSATIONID 42, while any other type with id 7
            // reads NotificationToDesc keyed on NOTIFICATIONID 7.
            Criteria notifCriteria = new Criteria(Column.getColumn(tableName, columnName), oldId, 0);
            DataObject dObj = ResourcesUtil.getInstance().get(tableName, notifCriteria);
            if (!dObj.isEmpty()) {
                // Only the first matching row is used; if the lookup finds nothing, no description
                // row is added and callers see the DataObject without RequestNotificationToDesc.
                Row row = dObj.getRow(tableName);
                String desc = (String) row.get("DESCRIPTION");
                Long attachmentId = (Long) row.get("ATTACHMENTID");
                // The synthetic row is keyed by the current notification id, not the old one, so
                // it joins to the RequestNotification row like a stored description would.
                Row tempRow = new Row("RequestNotificationToDesc");
                tempRow.set("NOTIFICATIONID", id);
                tempRow.set("DESCRIPTION", desc);
                // ATTACHMENTID is copied only when the source row has one, so a missing attachment
                // leaves that column unset rather than set to null.
                if (attachmentId != null) {
                    tempRow.set("ATTACHMENTID", attachmentId);
                }
                entityDO.addRow(tempRow);
            }
        }

        return entityDO;
    }

    @Override
    public void add(APIRequest apiRequest) {
        // The base add runs first; only afterwards is any pending transaction-failure callback on
        // the work order transient object invoked.
        super.add(apiRequest);

        try {
            // The callback is applied with null and the Optional is then emptied, so it runs at
            // most once per request. Any exception is logged and swallowed, so add itself does not
            // fail because of this step.
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(x -> x.apply(null));
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Delegates with the flag set to true and does not call the base class, so the request utility
     * alone decides the type mapping.
     */
    protected void replaceNotificationTypes(NotificationBean notifyBean) {
        RequestNotificationAPIUtil.getInstance().replaceNotificationTypes(notifyBean, true);
    }

    @Override
    protected void modifySubjectAndContentDetails(APIRequest apiRequest, NotificationBean notifyBean, NotificationTransientObject notifyTrans) {
        // The generic subject and content changes are applied first, then the request utility adds
        // its own using the parent request id from the navigation path.
        super.modifySubjectAndContentDetails(apiRequest, notifyBean, notifyTrans);

        RequestNotificationAPIUtil.getInstance().modifySubjectAndContentDetails(notifyBean, apiRequest.navigationInfo.getParentId(), notifyTrans);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // The same RequestNotification table backs both entities: request_notification lists only
        // rows with IS_DRAFT false, request_draft only rows with IS_DRAFT true.
        Criteria draftCriteria = null;
        if ("request_notification".equals(entity.getName())) {
            draftCriteria = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), false, 0);
        } else if ("request_draft".equals(entity.getName())) {
            draftCriteria = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), true, 0);
        }
        // The draft filter is ANDed onto whatever the base scoping produced, or used alone when
        // the query had no criteria yet.
        Criteria queryCriteria = query.getCriteria();
        if(queryCriteria != null){
            queryCriteria = queryCriteria.and(draftCriteria);
        } else {
          queryCriteria = draftCriteria;  
        }
        query.setCriteria(queryCriteria);
    }

    @Override
    public void handleDataAfterNotify(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {
        // Branches are tested in order and at most one runs; the stored DB description override
        // and the base call below apply whichever branch was taken.
        String content = null;
        String notifyType = notifyTrans.getOriginalNotificationType();
        if (notifyType != null && ("RequesterInfo".equals(notifyType) || "RequestResolved".equals(notifyType)) && notificationBean.getMessageID() != null) {
            content = notificationBean.getDescription();
            content = HtmlParser.getInstance().disableClickableActionForAnchorTag(content,
                    ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData");
            notificationBean.setDescription(content);
        } else if (notifyTrans.getIncomingMailProperties() != null && "notifyReqOnRequestMove".equals(notifyType)) {
            HashMap<String, Object> mailProperty = notifyTrans.getIncomingMailProperties();
            // When a request is moved, the embedded request object is dropped from the bean unless
            // the move configuration says "retain".
            if (!"retain".equals(mailProperty.get("move_configuration"))) {
                notificationBean.remove("request");
            }
        } else if ("survey".equals(notifyType)) {
            HashMap<String, Object> mailProperty = notifyTrans.getIncomingMailProperties();
            // Both replacement URLs must be present; with only one, the survey description is left
            // as it is.
            if (mailProperty.containsKey("replaceURL1") && mailProperty.containsKey("replaceURL2")) {
                content = notificationBean.getDescription();
                content = HtmlParser.getInstance().disableClickableActionForAnchorTag(content, (String) mailProperty.get("replaceURL1"));
                content = HtmlParser.getInstance().disableClickableActionForAnchorTag(content, (String) mailProperty.get("replaceURL2"));
                notificationBean.setDescription(content);
            }
        } else if ("DCTaskUpdate".equals(notifyType)) {
            // Task-update notifications never keep the embedded request object.
            notificationBean.remove("request");
        } else if (ApprovalMailHandler.getInstance().isApprovalNotificationType(notifyType)) {
            // Approval mails start from the stored DB description, falling back to the bean
            // description, and the link-stripped text is saved back as the DB description so the
            // check below copies it into the bean.
            content = notifyTrans.getDbDescription();
            if (content == null) {
                content = notificationBean.getDescription();
            }
            content = MailAPI.getInstance().removeApprovalLink(content, "Request");
            notifyTrans.setDbDescription(content);
        }
        // A null, empty or whitespace-only DB description leaves the bean description untouched;
        // any other value replaces it.
        if (notifyTrans.getDbDescription() != null && !"".equalsIgnoreCase(notifyTrans.getDbDescription().trim())) {
            notificationBean.setDescription(notifyTrans.getDbDescription());
        }
        super.handleDataAfterNotify(notificationBean, notifyTrans);
    }

    protected void handleError(APIRequest apiRequest, Exception exception)
    {
        // The request transaction is ended before any history work starts.
        apiRequest.endTxn();
        NotificationBean bean = null;
        NotificationTransientObject trans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        // Only ADD operations yield a bean; for any other operation bean stays null and nothing is
        // recorded.
        if(apiRequest.operation.equals(EntityOperation.ADD)){
            bean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        }
        // History is written only for outbound, non-system notifications with a non-blank message
        // id whose type has an entry in the history type map.
        if(bean != null && bean.getMessageID() != null && !bean.getMessageID().isBlank()){
               if(!trans.getIsInBoundedMail() && !bean.getIsSystemNotification()){
              try{
              String notificationType = bean.getNotificationType();
              if(notificationType != null && RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsKey(notificationType)){
                // The history operation name is the mapped name plus "_FAILED", e.g. a type mapped
                // to "REPLY" is logged as "REPLY_FAILED" against the parent request with the
                // exception's description.
                String historyOperationName = RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().get(notificationType) + "_FAILED";
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(apiRequest.navigationInfo.getParentId(), apiRequest.userId, historyOperationName, getExceptionDescription(exception));
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
              }
              }
              catch(Exception e)
              {
                // A failure while writing history is logged and not rethrown, so error handling
                // never throws from here.
                logger.log(Level.SEVERE, "Exception while logging notification exception in request history",e);
              }
           }
        }
    }
    @Override
    protected void handleFiles(APIRequest apiRequest, EntityBeanObject entityJSON, DataObject dobj, Map<String, FieldDiff> fieldDiff) throws Exception {
        // Only drafts are processed; non-draft notifications go straight to the base file
        // handling.
        NotificationBean notifyBean = (NotificationBean) entityJSON;
        if (notifyBean.getIsDraft()) {
            String description = notifyBean.getDescription();
            if (description != null) {
                Document htmlDoc = Jsoup.parse(description);
                Elements imageElements = htmlDoc.getElementsByTag("img");
                // Collects the media ids of inline images whose src points at this request's
                // notification image path.
                ArrayList<Long> mediaIDs = new ArrayList<>();
                for (Element img : imageElements) {
                    String imageSrc = img.attr("src");
                    // The prefix includes the parent request id, so images from another request's
                    // notifications keep their src. Example: for request 100,
                    // "/api/v3/requests/100/notifications/images/555" becomes
                    // ".../100/drafts/images/555" and 555 is collected.
                    if (imageSrc.startsWith("/api/v3/requests/" + apiRequest.navigationInfo.getParentId() + "/notifications/images/")) {
                        // The text after the last slash must parse as a Long, otherwise
                        // NumberFormatException propagates out of this method.
                        Long mediaID = Long.valueOf(imageSrc.substring(imageSrc.lastIndexOf('/') + 1));
                        imageSrc = "/api/v3/requests/" + apiRequest.navigationInfo.getParentId() + "/drafts/images/" + mediaID;
                        img.attr("src", imageSrc);
                        mediaIDs.add(mediaID);
                    }
                }
                if (mediaIDs.size() > 0) {
                    // The document is re-serialized through the pretty-print helper with false
                    // before the body HTML is taken as the new description.
                    htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
                    description = htmlDoc.body().html();
                    try {
                        // MEDIADETAILS rows for the collected ids get MODULE set to this entity's
                        // name, tying the images to the draft.
                        UpdateQuery updateQuery = new UpdateQueryImpl("MEDIADETAILS");
                        updateQuery.setUpdateColumn("MODULE", entity.getName());
                        updateQuery.setCriteria(new Criteria(Column.getColumn("MEDIADETAILS", "MEDIAID"), mediaIDs.toArray(), 8));
                        DataAccessUtil.getInstance().update(updateQuery);
                        // The rewritten description is stored on the bean only after the media
                        // update succeeds; on failure the original description is kept and the
                        // error is logged.
                        notifyBean.setDescription(description);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while saving draft images");
                    }
                }
            }
        }
        super.handleFiles(apiRequest, entityJSON, dobj,fieldDiff);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A request policy that skips authorization, or a system user, is allowed before any base
        // or request checks run.
        if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        NotificationBean reqNotifyBean = (NotificationBean) eob;
        // The request id comes from the "request" segment of the navigation path, or null when
        // there is no navigation info.
        Long woID = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getEntityIdInPath("request") : null;
        DataObject woDO = null;
        // The minimal work order object is loaded for every operation except GET, so GET requests
        // never read it.
        if (!EntityOperation.GET.equals(apiRequest.operation)) {
            woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
        }
        if("request_notification".equals(apiRequest.entity.getName()))
        {
            NotificationTransientObject notifTransientObj = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
            // The request's queue id, when present, is stored on the transient object for later
            // steps.
            if (woDO != null && woDO.containsTable("WorkOrder_Queue")) {
                Long queueId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                notifTransientObj.setQueueId(queueId);
            }
            if (EntityOperation.ADD.equals(apiRequest.operation) && reqNotifyBean != null) {
                // A recommended template on a new notification must be allowed for this request,
                // otherwise the add is refused.
                if (reqNotifyBean.getRecommendTemplateId() != null && !ServiceCatalogUtil.getInstance().checkRecommendTemplateAllowed(woID, reqNotifyBean.getRecommendTemplateId(), woDO)) {
                    return false;
                }
                if ("conversation".equalsIgnoreCase(reqNotifyBean.getNotificationType())) {
                    // Conversations are allowed for non-technicians, or for technicians when the
                    // utility says a conversation is possible between the sender, the requester
                    // and the owner; either way the request's status and completion time must then
                    // pass the reopen check.
                    if (!ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(notifTransientObj.getFromUserId(), (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID"))) {
                        if (!RequestNotificationAPIUtil.getInstance().validateReOpenForRequester((Long) woDO.getFirstValue("WorkOrderStates", "STATUSID"), notifTransientObj, (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME"))) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (ServiceDeskUtil.getInstance().isTechnicianInAPIContext() && apiRequest.userId.equals(woDO.getFirstValue("WorkOrder", "REQUESTERID"))) {
                    if ("reply".equalsIgnoreCase(reqNotifyBean.getNotificationType()) && !RequestNotificationAPIUtil.getInstance().validateReOpenForRequester((Long) woDO.getFirstValue("WorkOrderStates", "STATUSID"), notifTransientObj, (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME"))) {
                        return false;
                    }
                } else if (!ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
                    return false;
                }
            }
        }
        else if("request_draft".equals(apiRequest.entity.getName()))
        {
            if(EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)){
               // Updating or deleting a draft is decided by the utility from the stored draft and
               // the caller's user id.
               return NotificationV3APIUtil.getInstance().validateDraftOperation((NotificationBean) info.oldBean, apiRequest.userId);
            }
        }
        return true;
    }

    @Override
    protected void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
        // Only system notifications with a module id are turned into an adaptive card; all others
        // are sent as they are.
        if(notifyTrans != null && Boolean.TRUE.equals(notifyBean.getIsSystemNotification()) && notifyTrans.getModuleId() != null){
              String adpativeCardJSONStr=notifyBean.getDescription();
              try {
                 JSONObject entityInfoObj=new JSONObject();
                 // The card's entity info tags the type with an "_E-Mail" suffix, e.g.
                 // "RequestResolved" becomes "RequestResolved_E-Mail", and carries the module id
                 // as a string.
                 entityInfoObj.put("notify_type", notifyTrans.getOriginalNotificationType()+"_E-Mail");
                 entityInfoObj.put("module_id",notifyTrans.getModuleId().toString());
                 entityInfoObj.put("module","request");
                 adpativeCardJSONStr=MSUtil.getInstance().getAdaptiveCardJSONStr(notifyBean.getDescription(),notifyBean.getRecipientID(),null,"outlookOffice",entityInfoObj);
                 notifyBean.setDescription(adpativeCardJSONStr);
               } 
              catch(Exception e)
              {
                // If card building fails, the description keeps its original HTML and the base
                // send still runs.
                logger.log(Level.SEVERE,"Exception while constructing Actionable Card for the workorderId::{0}",notifyTrans.getModuleId());
              }
        }
        super.sendMailNotification(notifyBean, notifyTrans);
    }

    protected NotificationBean getNotificationBean() throws Exception {
        // Builds an empty bean for the "requests" parent and the request_notification entity,
        // without a base call.
        return NotificationV3APIUtil.getInstance().getNotificationBean("requests", "request_notification");
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        String refname = referringField.getName();
        if ("sender".equals(refname)) {
            // For a system user in the API, null is returned at once without consulting the base
            // class.
            Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            if (isSystemUserInAPI) {
                return null;
            }
            Long userId = null;
            // The id may arrive as a Long or as any value whose string form parses as a Long, e.g.
            // the string "5" gives 5.
            if (!JSONObject.NULL.equals(referEntJSON) && referEntJSON.has("id") && referEntJSON.opt("id") != null) {
                if (referEntJSON.get("id") instanceof Long) {
                    userId = (Long) referEntJSON.get("id");
                } else {
                    userId = new Long(referEntJSON.get("id").toString());
                }
            }
            // Choosing the system user as sender marks the transient object and returns null,
            // skipping the base criteria.
            if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
                notifyTrans.setIsSystemUserForSender(true);
                return null;
            }

            String forStr = apiRequest != null && apiRequest.inputData != null ? apiRequest.inputData.getContextParam() : null;
            // In business-rule and custom-trigger criteria contexts, the AI-agent flag is stored
            // on the request for later steps of the same request.
            if (forStr != null && (forStr.equals("notification_custom_trigger.criteria")
                    || forStr.equals("notification_business_rule.criteria"))) {
                apiRequest.setTransientValue("INCLUDE_AI_AGENTS", AIUtil.isZiaAgentEnabled());
            }

        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
    }

    protected Boolean canSkipNotificationTemplateAuthorisation(String templateType) {
        try {
            // True only for a non-null type found in the allowed template list fetched with a null
            // user; any exception while building the list yields false.
            return templateType != null && RequestNotificationAPIUtil.getInstance().getAllowedNotificationTemplatesForUser(null).contains(templateType);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing allowed notificaiton template list, Hence returning false as default value");
            return false;
        }
    }

    @Override
    protected APIResult handleNotificationConvenienceOperation(NotificationConvenienceOperations notifyConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only two combinations are handled here: splitting during UPDATE and resend content
        // during GET; every other operation or convenience type goes to the base class.
        EntityOperation entityOperation = apiRequest.operation;
        switch (entityOperation) {
            case UPDATE:
                switch (notifyConvenienceOperation) {
                    case SPLIT_AS_NEW_REQUEST:
                        return RequestNotificationAPIUtil.getInstance().splitAsNewRequest(apiRequest);

                    default:
                        return super.handleNotificationConvenienceOperation(notifyConvenienceOperation, apiRequest);
                }
            case GET:
                switch (notifyConvenienceOperation) {
                    case GET_RESEND_MAIL_CONTENT:
                        return RequestNotificationAPIUtil.getInstance().getResendMailContent(apiRequest);

                    default:
                        return super.handleNotificationConvenienceOperation(notifyConvenienceOperation, apiRequest);
                }
        }
        return super.handleNotificationConvenienceOperation(notifyConvenienceOperation, apiRequest);
    }

    public void setInReplyTo(APIRequest apiRequest, NotificationTransientObject notifyTrans) throws Exception 
    {
        // The In-Reply-To value is taken either from the notification this one was copied from or
        // from the parent request's stored message id.
        NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        JSONObject copiedFromObj = notifyBean.optJSONObject("copied_from");
        Long copiedFromModuleID = null;
        String copiedFromModule = null;
        if(copiedFromObj != null)
        {
            // With no id in copied_from, optLong returns 0, and that value is used in the lookup
            // below.
            copiedFromModuleID = copiedFromObj.optLong("id");
            copiedFromModule = copiedFromObj.optString("module");
        }
       // Only a copy from another request notification uses that notification's MESSAGEID; any
       // other or missing copied_from module falls back to the request-level message id.
       if ("request_notification".equals(copiedFromModule)) 
       {
          DataObject notifDO = DataAccessUtil.getInstance().get("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), copiedFromModuleID, 0));
          if(notifDO.containsTable("RequestNotification"))
          {
            String inReplyTo = String.valueOf(notifDO.getRow("RequestNotification").get("MESSAGEID"));
            notifyTrans.setInReplyTo(inReplyTo);
          }
       } 
       else 
       {
          // The request id comes from the auth info's parent, and is null when either is missing.
          Long woId = (apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null) ? apiRequest.authInfo.parentInfo.getParentId() : null;
          DataObject wo_to_messageidDO = DataAccessUtil.getInstance().get("WO_TO_MESSAGEID", new Criteria(new Column("WO_TO_MESSAGEID", "WORKORDERID"), woId, 0));
          // When the request has no stored message id, In-Reply-To is left unset on the transient
          // object.
          if (!wo_to_messageidDO.isEmpty()) 
          {
              String inReplyTo = String.valueOf(wo_to_messageidDO.getRow("WO_TO_MESSAGEID").get("MESSAGEID"));
              notifyTrans.setInReplyTo(inReplyTo);
          }
        }
    }

    @Override
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        NotificationTransientObject notificationTransientObject = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        NotificationBean notificationBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        logger.log(Level.INFO, "Inside canCopyInlineMedia method");
        if (notificationTransientObject != null) {
            // if it is an inbound mail(reply,forward to me)
            if (notificationTransientObject.getIsInBoundedMail() && !imgSrcVsToken.containsKey(imageUrl)) {
                return false;
            }
            // system notifications may copy inline media only from these entities
            else if (Boolean.TRUE.equals(notificationBean.getIsSystemNotification())) {
                // System notifications may copy inline media only when the media's parent entity
                // is one of these four; no base check is made in this branch.
                ArrayList<String> allowedEntitiesForInlineMedia = new ArrayList<String>(Arrays.asList("request","request_note","notification_template","request_notification"));
                if (!allowedEntitiesForInlineMedia.contains(mediaNavigationInfo.getParentEntity().getName())) {
                    return false;
                }
                return true;
            } else if (notificationTransientObject.getForMoveRequest()) {
                return true;
            }
        }
        // Any case not decided above, including no transient object, uses the base rule.
        return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject fields = metaInfo.optJSONObject("fields");
        String forStr = apiRequest.inputData.getContextParam();
        if (forStr != null) {

            // In criteria contexts to, cc and bcc expose a single searchable-off string sub-field
            // email_id, so rules can match on addresses.
            if ("notification_business_rule.criteria".equals(forStr) || "notification_custom_trigger.criteria".equals(forStr)) {
                for (String field : new String[] {"to", "cc", "bcc"}) {
                    JSONObject fieldJson = fields.optJSONObject(field);
                    if (fieldJson != null) {
                        JSONObject subFields1 = new JSONObject();
                        subFields1.put("display_type", "Single Line");
                        subFields1.put("type", "string");
                        subFields1.put("searchable", Boolean.FALSE);
                        subFields1.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.usermerge.display.emailid"));
                        subFields1.put("display_key", "sdp.admin.usermerge.display.emailid");
                        fieldJson.put("fields", new JSONObject().put("email_id", subFields1));
                    }
                }

                JSONObject senderFieldObject = fields.optJSONObject("sender");
                // The sender lookup URL gets the context passed as "for" inside input_data, so the
                // user lookup also knows it serves a rule criteria.
                if (!JSONObject.NULL.equals(senderFieldObject)) {
                    String href = senderFieldObject.optString("href");
                    if (href != null && !href.isEmpty()) {
                        HashMap<String, Object> paramsMap = WorkOrderAPIUtil.getInstance().getParamsMap(href);
                        JSONObject inputData = paramsMap != null && paramsMap.containsKey("input_data") ? (JSONObject) paramsMap.get("input_data") : new JSONObject();
                        inputData.put("for", forStr);
                        String urlWithoutInputData = WorkOrderAPIUtil.getInstance().getPathInfo(href);
                        // Example: a href of path P with input_data {"x":1} becomes P plus
                        // "?input_data=" and {"x":1,"for":"notification_business_rule.criteria"}.
                        href = urlWithoutInputData + "?input_data=" + inputData;
                        senderFieldObject.put("href", href);
                    }
                }
            }

            // For field updates, to, cc and bcc become multi-select user lookups capped at 25
            // values, with org roles offered as an alias entity.
            if ("notification_business_rule.field_update".equals(forStr)) {
                for (String field : new String[] {"to", "cc", "bcc"}) {
                    JSONObject fieldJson = fields.optJSONObject(field);
                    if (fieldJson != null) {
                        fieldJson.put("display_type", "MultiSelect");
                        fieldJson.put("type", "lookup");
                        fieldJson.put("lookup_entity", "user");
                        fieldJson.put("lookup_field", "name");
                        fieldJson.put("href", "/users");
                        fieldJson.put("multiple", true);
                        fieldJson.put("bothTabData", true);
                        JSONObject constraints = new JSONObject();
                        // An existing constraints object is reused so its other entries are kept,
                        // and max_values is added to it.
                        if (!fieldJson.isNull("constraints")) {
                            constraints = fieldJson.optJSONObject("constraints");
                        }
                        constraints.put("max_values", "25");
                        fieldJson.putOpt("constraints", constraints);
                        JSONObject updateConfig = WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta();
                        // The "to" field does not offer the remove-all update option; cc and bcc
                        // keep every option from the shared config.
                        if ("to".equals(field)) {
                            updateConfig.remove(WorkFlowConfig.FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue());
                        }
                        fieldJson.put("update_config", updateConfig);
                        fieldJson.put("entity_display_name",SDPAPIUtil.getI18NString("approve.users"));
                        JSONObject alias_entities = new JSONObject();
                        JSONObject org_role = new JSONObject();
                        JSONObject inputData = new JSONObject();
                        inputData.put("include_all_roles", true);
                        inputData.put("list_info", new JSONObject().put("sort_field","display_name"));
                        org_role.put("href", "/org_roles?input_data="+inputData);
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
                        fieldJson.put("alias_entities", alias_entities);
                    }
                }
                JSONObject isPublicFieldJson = fields.optJSONObject("is_public");
                // The is_public field is made editable for field-update rules.
                isPublicFieldJson.putOpt("read_only", false);
            }
        }
        return metaInfo;
    }
    /**
     * Nine fields that criteria contexts may show; the set is unmodifiable.
     */
    private static final Set VALID_FIELDS;
    static {
        String[] arr = new String[] {"to", "cc", "bcc","description","has_attachments","is_public","subject","sender","request"};
        VALID_FIELDS = Collections.unmodifiableSet(new HashSet(Arrays.asList(arr)));
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // Filters fields to match the shapes getMetaInfoFor builds for each rule context.
        String forStr = inputData.getContextParam();
        String fieldName = field.getName();
        if (forStr != null) {
            if ("notification_business_rule.field_update".equals(forStr)) {
                // Field-update rules may only touch to, cc, bcc and is_public.
                return "to".equals(fieldName) || "cc".equals(fieldName) || "bcc".equals(fieldName) || "is_public".equals(fieldName);
            } else if (forStr.equals("notification_business_rule.criteria") || forStr.equals("notification_custom_trigger.criteria")) {
                return VALID_FIELDS.contains(fieldName);
            }
        }
        // Without a context, or with any other context, the base rule decides.
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
        String url = super.getAPIURLPath(operationType, bean, parentEntityPluralName);
        // For UPDATE with an embedded request bean, the path is scoped to that request, e.g.
        // request 7 and base path P give "/requests/7" plus P; otherwise "/requests" plus P is
        // returned.
        if (operationType.equals(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE)) {
            WorkOrder woBean = (WorkOrder) bean.getEntityBeanObject("request");
            if (woBean != null) {
                return "/requests/" + woBean.getId() + url;
            }
        }
        return "/requests" + url;
    }

    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
        // Always grants access, whatever the arguments.
        return true;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception 
    {
       // An audit entry is recorded before the base class handles the operation, so it is written
       // even if handling later fails.
       UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
       return super.handleOperation(apiRequest);
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Criteria fieldCriteria = null;
        // The thread-local AI-agent flag is saved so it can be restored after building criteria.
        boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
        try {
            if ("sender".equals(field.getEntity().getName()) || "sender".equals(field.getName())){
            // Only sender fields see the current AI-agent setting while the base criteria is
            // built.
            MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled());
            } 
            fieldCriteria = super.getCriteriaForField(field, val, comparator);
        } catch (Exception e) {
            throw e;
        } finally {
            // Restored in finally, so the temporary flag does not carry over to later criteria on
            // the same thread, even when the base call throws.
            MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
        }
        return fieldCriteria;
    }
}
