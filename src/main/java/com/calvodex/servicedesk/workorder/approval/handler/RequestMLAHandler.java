/*
 * Provides the request module's behaviour for multi-level approvals: permission checks for
 * approvals, approval levels and clarifications, notification text with approval links, approver
 * filtering, and the tables and criteria used to list approvals across portals. Other code gets
 * the one shared instance through getInstance. Most methods read the current APIRequest, so they
 * must run inside an API call. Several methods rely on transient values that earlier steps put on
 * that request, such as approval_module_id, nextLevelId and isLastLevel. Others write transient
 * values for later steps to read: isEmptyLevel, isLevelApproved, skipped_level_name and
 * modified_query_for_approvals.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAHandler extends MLAModuleHandler {

    private final Logger logger = Logger.getLogger(RequestMLAHandler.class.getName());

    /**
     * The static block sets this single instance when the class loads, so getInstance never
     * returns null afterwards.
     */
    private static RequestMLAHandler requestMLAHandler = null;

    public static RequestMLAHandler getInstance() {
        return requestMLAHandler;
    }

    /**
     * The constructor is protected, so subclasses can extend the handler while other callers use
     * getInstance.
     */
    protected RequestMLAHandler() {}

  static {
    requestMLAHandler = new RequestMLAHandler();
  }

    /**
     * Looks up the request id from the navigation info of the "approval" entity and lets
     * RequestMLAUtil decide whether the caller may act on approval notifications for that request.
     */
    public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception{

        Long requestId = (Long) MultiLevelApprovalUtil.getInstance().getModuleId("approval",apiRequest.navigationInfo);

        return RequestMLAUtil.getInstance()
            .authorizeApprNotificationActions(requestId);
    }


    /**
     * Returns two strings. Index 0 is the content to send, with $ApprovalLink and
     * $ApprovalActionButton replaced by a live approve link. Index 1 is a copy for storage, in
     * which the anchors around those placeholders are disabled. An empty key is looked up from
     * approvalId. A null key throws a NullPointerException at isEmpty.
     */
    public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userId, JSONObject levelJson, Long approvalId) throws  Exception{
        String  contents[] = new String [2];
        String dbContent =content;
        if(key.isEmpty()){
            key  = ApprovalUtil.getInstance().getApprovalKeyForId(approvalId);
        }
        // Under an MSP license the web URL is resolved for this user in the Approval context.
        // Otherwise the default desk URL is used.
        String modifiedURL = (ServiceDeskUtil.isMSPLicense()) ? HdServiceDeskUtil.getInstance().getSDWebUrl(userId,"Approval"):HdServiceDeskUtil.getInstance().getSDWebUrl();
        StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(modifiedURL);
        // ITEMID and woID both carry moduleId. For example, request 42, approval 7 and level 3
        // give
        // ...Approve.jsp?ITEMID=42&woID=42&MODULE=Request&KEY=..&USERID=..&PORTALID=..&approval_id=7&approval_level_id=3.
        // A level JSON without an id puts 0 in the link.
        link.append("/approval/Approve.jsp?ITEMID=").append(moduleId)
            .append("&woID=").append(moduleId).append("&MODULE=").append("Request");
        link.append("&KEY=").append(key)
            .append("&USERID=").append(userId)
            .append("&PORTALID=").append(MDHThreadLocal.getHelpdesk());
        link.append("&approval_id=").append(approvalId).append("&approval_level_id=").append(levelJson.optLong("id"));
        String modifiedDesc;
        // If the template contains "href" anywhere, the placeholder is taken to sit inside an
        // existing anchor and only the bare URL is inserted. Otherwise the URL is wrapped in its
        // own anchor that opens in a new tab.
        if(content.contains("href")){
            modifiedDesc = dbContent.replaceAll("\\$ApprovalLink",link.toString());
        }else{
            String url="<a href='"+link.toString()+"' target='_blank' rel='noopener noreferrer' >"+link.toString()+"</a>";
            modifiedDesc = dbContent.replaceAll("\\$ApprovalLink",url);
        }

        modifiedDesc  = ApprovalUtil.getInstance().getReplaceButtonLink(modifiedDesc,"\\$ApprovalActionButton",link.toString());
        // When notifications are HTML-enabled, the text goes through one more rewrite that
        // receives the request id, level id, approval id, user and link.
        if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            modifiedDesc = ApprovalUtil.getInstance().getModifiedMailContent(modifiedDesc,"request",moduleId.toString(),levelJson.optLong("id"),approvalId,userId,String.valueOf(link),"Approval_Request");
        }

        // This starts again from the untouched original content, not from modifiedDesc, so the
        // stored copy never contains the personal approve link.
        dbContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbContent,"$ApprovalLink");
        dbContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbContent,"$ApprovalActionButton");
        contents[0] = modifiedDesc;
        contents[1] = dbContent;
        return contents;
    }

    /**
     * Picks a level id in one of three ways. For get_approval_notification_content it reads
     * level_id from the input. For get_notification_content it takes the level from the entity
     * path. When the request has no convenience operation, it falls back to the nextLevelId
     * transient. A level with an action template supplies its subject and content.
     */
    public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long levelid = null;
        JSONObject notificationJSON = null;

        if(apiRequest != null && apiRequest.convenienceOperationName != null) {
            if(apiRequest.convenienceOperationName.equals("get_approval_notification_content")) {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                if(inputJSON != null && inputJSON.has("level_id")) {
                    levelid = inputJSON.optLong("level_id");

                }
            }
            else if(apiRequest.convenienceOperationName.equals("get_notification_content")){
                levelid = (Long) MultiLevelApprovalUtil.getInstance().getApprovalLevelId(apiRequest.entity.getName());
            }
        }
        else if(apiRequest.getTransientValue("nextLevelId") != null) {
            levelid = (Long) apiRequest.getTransientValue("nextLevelId");
        }
        if(levelid != null) {
             Long templateId = (Long) RequestMLAUtil.getInstance().getLevelActionTemplateID(levelid);
             if(templateId != null) {
                // The template is fetched through an internal GET of the notification_template
                // entity. If that call fails, notificationJSON stays null and the level-number
                // fallback below is used.
                InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("notification_template"), templateId).buildAndInvoke();
                if(apiResult.isAPICallSuccessfull()) {
                    NotificationTemplateBean notificationBean = (NotificationTemplateBean) apiResult.getOutputData();
                    notificationJSON = new JSONObject().put("title",notificationBean.getSubject()).put("description",notificationBean.getContent());
                }
             }
        }
        if(notificationJSON == null) {
            // Level 0 means the request has no level yet. Adding a level targets the next one. For
            // example, current level 2 in an ADD_APPROVAL_LEVEL context gives the template for
            // level 3, and current level 0 gives level 1.
            int level = RequestMLAUtil.getInstance().getCurrentLevelValue(moduleId);
             if( level == 0 || "ADD_APPROVAL_LEVEL".equalsIgnoreCase(APIContext.getAPIRequest().inputData.getContextParam())) {
                level++;
             }
            notificationJSON = RequestMLAUtil.getInstance().getLevelSpecificNotification(level);
        }

        // getString throws if either key is missing, so every source of notificationJSON must
        // supply both title and description.
        String subject = notificationJSON.getString("title");
        String description = notificationJSON.getString("description");
        if(subject != null) {
            subject = subject.trim();
        }
        JSONObject resultJson = new JSONObject();
        // The dollar variables of the request are resolved into resultJson. The resolved text is
        // read back under its subject and description keys, and optString gives an empty string
        // when a key is absent.
        RequestNotificationAPIUtil.getInstance().replaceCommonDollarVariables(description, subject, resultJson, moduleId, "E-Mail");

        // When Zia approval is off, the ApprovalEmailAction variable in the description is passed
        // to replaceNotificationVariable with an empty value.
        if(!AIUtil.isZiaApprovalEnabled()){
            String desc = resultJson.optString("description");
            desc = StringUtil.getInstance().replaceNotificationVariable(desc,"","ApprovalEmailAction");
            resultJson.put("description",desc);
        }

        // The resolved text overwrites the fields of the same JSON that is returned, so callers
        // see only the substituted title and description.
        notificationJSON.put("title", resultJson.optString("subject"));
        notificationJSON.put("description", resultJson.optString("description"));
        return notificationJSON;
    }

    /**
     * Uses the same check as authorizeGetNotificationContent: the request id is taken from the
     * "approval" navigation and passed to the shared notification-action rule.
     */
    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
        Long requestId = (Long) MultiLevelApprovalUtil.getInstance().getModuleId("approval",apiRequest.navigationInfo);
        return RequestMLAUtil.getInstance().authorizeApprNotificationActions(requestId);
    }

    /**
     * metainfo is allowed only for the system user or HelpdeskConfig holders. allowed_values also
     * admits holders of AddReqApproval. Any other convenience operation falls through to the
     * parent handler.
     */
    @Override
    public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        if("metainfo".equals(convenienceOperationName) || "allowed_values".equals(convenienceOperationName)) {
            if("metainfo".equals(convenienceOperationName) && (ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig",apiRequest.userId))) {
                return true;
            }
            else if("allowed_values".equals(convenienceOperationName) && (ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig",apiRequest.userId) || ServiceDeskUtil.getInstance().isUserContainsRole("AddReqApproval",apiRequest.userId))) {
                return true;
            }
            else{
                return false;
            }
        }

        return super.authorizeOtherConvenienceOperations(authInfo,beanObject,apiRequest);
    }


    /**
     * The request id comes from the approval_module_id transient, which must be set before this
     * runs. ADD needs a technician or the system user plus the request's add rule. allowed_values
     * also needs access to the request and, when a level is in the path, a level that belongs to
     * it. DELETE needs a technician or the system user. Any other operation, such as UPDATE, is
     * refused.
     */
    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception{

        boolean isTechLoginOrSystem = (ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().isSystemUserInAPI());
        Long requestId = (Long)apiRequest.getTransientValue("approval_module_id");

        boolean isAuthorized = false;
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // For Add
            isAuthorized = ((isTechLoginOrSystem) ? RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId,false) : false);
        } else if("allowed_values".equals(apiRequest.convenienceOperationName)){
            // This branch is tested before DELETE and GET, so an allowed_values call with any
            // operation other than ADD is judged only by this rule.
            isAuthorized = isTechLoginOrSystem && WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId) && RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId,false);
            Long approvalLevelId = (Long)MultiLevelApprovalUtil.getInstance().getApprovalLevelId(apiRequest.getEntityOrRelationshipName());
            if(approvalLevelId !=null){
                isAuthorized = isAuthorized &&  RequestMLAUtil.getInstance().isValidApprovalLevelId(requestId,approvalLevelId);
            }
        } else if (apiRequest.operation.equals(EntityOperation.DELETE)) {
            // For Delete
            isAuthorized = isTechLoginOrSystem;
        } else if (apiRequest.operation.equals(EntityOperation.GET)) {
            // For Get operation
            isAuthorized = isTechLoginOrSystem || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab") || "request_approval_level".equals(authInfo.originalEntity.getName());
            
            // Only a single-record GET whose bean carries an approver gets this last chance: the
            // logged-in user must be that approver. getLong throws if the approver object has no
            // id.
            if (!isAuthorized && apiRequest.entityId != null && entityBean.has("approver")) {
              Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
              isAuthorized = (loggedInUser.equals(entityBean.getJSONObject("approver").getLong("id")));
            }
        }
        return isAuthorized;
    }
    

    /**
     * Approval actions are never refused here.
     */
    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception{
        return true;
    }

    /**
     * Only the system user may act on approval levels.
     */
    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception{
        return ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    /**
     * Only the system user may reset approval levels.
     */
    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception{
        return ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    /**
     * Writes a "delete" history entry for removed approvals. For a sub-request it prefers the list
     * the parent request put in APPROVALS_FOR_HISTORY. If that list is absent and the parent is
     * not internal, it fetches every approval of the level. If the list is absent and the parent
     * is internal, no history is written.
     */
    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {

        Long requestId = (Long) MultiLevelApprovalUtil.getInstance().getModuleId("approval",apiRequest.navigationInfo);
        JSONArray approvalsArray = null;
        if(apiRequest.isSubRequest()){
            APIRequest.SubApiRequest subReq = (APIRequest.SubApiRequest) apiRequest;
            APIRequest parentReq = subReq.getParentRequest();
            approvalsArray = (JSONArray) parentReq.getTransientValue("APPROVALS_FOR_HISTORY");
            if(approvalsArray == null){ //The user can delete approvers from approval level body
                if(!parentReq.isInternalCall()){
                    Long approvalLevelId = (Long)MultiLevelApprovalUtil.getInstance().getApprovalLevelId("approval_level");
                    JSONObject listInfo = new JSONObject();
                    // Asking for approver, obo_approver, org_role and email makes the fetched
                    // approvals carry the details the history entry shows.
                    JSONArray fields_required = new JSONArray().put("approver").put("obo_approver").put("org_role").put("email");
                    listInfo.put("fields_required", fields_required);
                    approvalsArray = RequestMLAUtil.getInstance().getApprovals(requestId, approvalLevelId, null, listInfo);
                }
            }
        }
        else {
            // For a direct delete, only the approval named by entityId is fetched. Its level is
            // resolved through the "approval" entity rather than "approval_level".
            Long approvalLevelId = (Long)MultiLevelApprovalUtil.getInstance().getApprovalLevelId("approval");
            Long approvalId = apiRequest.entityId;
            JSONObject listInfo = new JSONObject();
            JSONArray fields_required = new JSONArray().put("approver").put("obo_approver").put("org_role").put("email");
            listInfo.put("fields_required", fields_required);
            approvalsArray = RequestMLAUtil.getInstance().getApprovals(requestId, approvalLevelId, new Object[]{approvalId}, listInfo);
        }

        if(approvalsArray != null) {
            RequestMLAUtil.getInstance().addHistoryEntryForApprovalOperation(requestId, null, "delete", approvalsArray,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),null, null);
        }
    }

    /**
     * Reloads the acted-on approval and sends the standard approval-action notification. If an
     * earlier step named an extra notification in the "notification" transient and the name is not
     * blank, that notification is also sent with the approval under approval_details. Every
     * exception, including a level JSON without an id, is logged and never reaches the caller.
     */
    public void notifyApprovalAction(Long moduleId, JSONObject approvalLevel, Long approvalId) {
        try {
            long approvalLevelId = approvalLevel.getLong("id");
            APIRequest apiRequest = APIContext.getAPIRequest();
            JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(moduleId, "request", approvalLevelId, apiRequest, approvalId);
            RequestMLAUtil.getInstance().notifyOnApprovalAction(moduleId,approval);

            String notificationName = (String) apiRequest.getTransientValue("notification");
            if (notificationName != null && !"".equals(notificationName.trim())) {
                Map<String, Object> inputData = new HashMap<>();
                inputData.put("approval_details", approval);

                WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, moduleId, null, notificationName, null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending notification after approval ", e);
        }
    }
    /**
     * The table that links requests to their approval levels.
     */
    @Override
    public String getModuleMappingTable() {
        return "Request_ApprovalLevel";
    }

    /**
     * Requests have no stage column, so this returns null and the setter below does nothing.
     */
    public String getStageColumn() {
        return null;
    }

    public void setStageColumn(String stageColumn) {}

    /**
     * Both the approval variant and the approval-level variant fill the transient map the same
     * way. Any exception makes the caller receive null instead of the map.
     */
    public HashMap getTransientObjectForApprovalInternalOperation(HashMap transientObj, APIRequest apiRequest, EntityOperation operation) {
        try {
            return RequestMLAUtil.getInstance().setApprovalDetailsInTransientObject(transientObj, apiRequest);
        } catch (Exception ex) {
            return null;
        }
    }

    public HashMap getTransientObjectForApprovalLevelInternalOperation(HashMap transientObj, APIRequest apiRequest, EntityOperation operation) {
        try {
            return RequestMLAUtil.getInstance().setApprovalDetailsInTransientObject(transientObj, apiRequest);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Request approval levels may be removed even when they are in progress or completed.
     */
    @Override
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {
      return true;
    }
    

    /**
     * Acts only when the target entity is "approval". Approvals not flagged deleted are counted;
     * for example, three approvals with two flagged deleted give a count of 1. The level JSON must
     * have an "approvals" array, and each approval must have a "deleted" flag. For DELETE the
     * isLastLevel transient must be set, or unboxing it throws.
     */
    @Override
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long workorderId, String module, Long approvalStatusId, JSONObject approvalLevelJSON, String woApprovalRule) throws Exception {
      String entityName = apiRequest.getEntityOrRelationshipName();
      boolean canAutoApprove = false;
      if (entityName.equals("approval")) {
        int count = 0;
        JSONArray approvalsArray = approvalLevelJSON.optJSONArray("approvals");
        for (int index = 0; index < approvalsArray.length(); index++) {
          JSONObject approval = approvalsArray.getJSONObject(index);
          if (!approval.getBoolean("deleted")) {
            count++;
          }
        }
        if (EntityOperation.DELETE.equals(apiRequest.operation)) {
          boolean isCurrrent = approvalLevelJSON.optBoolean("is_current");
          boolean isLastLevel = (boolean) apiRequest.getTransientValue("isLastLevel");
          // A level left with no approvals is marked empty. It is auto-approved only when it is
          // the current level, is not the last level, and the request is not driven by a workflow
          // approval.
          if (count == 0) {
            apiRequest.setTransientValue("isEmptyLevel", Boolean.TRUE);
            Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(workorderId);
            if (isCurrrent && !isLastLevel && !isWorkFlowApproval) {
              canAutoApprove = true;
            }
          } else if (isCurrrent) {
            // When approvers remain on the current level, the level status is recomputed after the
            // deletion. The level counts as auto-approved only if the result equals the approved
            // status id.
            Long woApprStatusId = RequestMLAUtil.getInstance().updateLevelPostApprovalDeletion(workorderId, levelId, woApprovalRule, approvalStatusId);
            if (MultiLevelApprovalUtil.approved.equals(woApprStatusId)) {
              canAutoApprove = true;
            }
          }
          // Set for every DELETE of an approval, whether or not the level is approved, so later
          // steps can name the affected level.
          apiRequest.setTransientValue("skipped_level_name", approvalLevelJSON.optString("name"));
        } else if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
          // For UPDATE, the live approval count is passed to RequestMLAUtil, which decides whether
          // the level now meets its rule.
          canAutoApprove = RequestMLAUtil.getInstance().canAutoApproveLevel(apiRequest.entityId, woApprovalRule, approvalStatusId, approvalLevelJSON, count);
        }
      }
      // The isLevelApproved flag tells later steps in the same API call that this level was
      // approved automatically.
      if (canAutoApprove) {
        apiRequest.setTransientValue("isLevelApproved", Boolean.TRUE);
      }
      return canAutoApprove;
    }
    

    /**
     * Fills defaults only when adding an entity that descends from approval_level. Beans that
     * already have an "action" are left alone. A missing rule, or a rule whose type is not
     * template_configurations, is replaced by the request's own rule value. A missing or empty
     * name becomes the next generated level name.
     */
    public void prePopulateData(Long requestId,EntityBeanObject currentBean,String approvalEntity,EntityOperation operation) throws Exception{

            if(Entity.getByName(approvalEntity).isDescendantOf(Entity.getByName("approval_level")) && EntityOperation.ADD.equals(operation)) {
                JSONObject rule = currentBean.optJSONObject("rule");
                if(!currentBean.has("action")) {
                    // getString throws if a supplied rule has no type.
                    if (rule == null || !"template_configurations".equals(rule.getString("type"))) {
                        String value = RequestMLAUtil.getInstance().getApprovalRuleForReq(requestId);
                        rule = new JSONObject();
                        rule.put("type", "template_configurations");
                        rule.put("value", value);
                        currentBean.put("rule", rule);
                    }
                    String name = currentBean.optString("name");
                    if (name == null || name.isEmpty()) {
                        String levelName = RequestMLAUtil.getInstance().getNextApprovalLevelName(requestId);
                        currentBean.put("name", levelName);
                    }
                }
            }
    }

  /**
   * ADD needs a technician or the system user plus the add rule in its level mode. A technician
   * who fails that rule gets error 4002 instead of a plain refusal. DELETE passes at once for
   * workflow-approval requests. Otherwise only the system user may delete, and only if the level
   * can be deleted. GET follows the technician or ShowApprovalTab rule. Other operations are
   * refused.
   */
  public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception {
    boolean isTechLoginOrSystem = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().isSystemUserInAPI();
    Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
    boolean isAuthorized = false;
    if (apiRequest.operation.equals(EntityOperation.ADD)) {
      isAuthorized = isTechLoginOrSystem ? RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId, true) : false;
      if (isTechLoginOrSystem && !isAuthorized) {
        throw new SDPAPIException("request.approval.level.error", 4002, "approval_level");
      }
    } else if (apiRequest.operation.equals(EntityOperation.DELETE)) {
      Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
      if (isWorkFlowApproval) {
        return isWorkFlowApproval;
      }      
      isAuthorized = ServiceDeskUtil.getInstance().isSystemUserInAPI() ? RequestMLAUtil.getInstance().canDeleteApprovalLevel(requestId, apiRequest.entityId) : false;
    } else if (apiRequest.operation.equals(EntityOperation.GET)) {
      // For Get operation
      isAuthorized = isTechLoginOrSystem || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab");
    }
    return isAuthorized;
  }
  
  /**
   * A true isAuthorized transient from an earlier step ends the check. For GET the checks run in
   * order and the first match wins: system user, an approver of the request, the requester, then a
   * user with access who is a technician or for whom ShowApprovalTab is on. Marking resolved or
   * pending and replying are reserved for the requester.
   */
  public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
    Boolean isAuthorized = (Boolean) apiRequest.getTransientValue("isAuthorized");
    if (isAuthorized == null) {
      isAuthorized = false;
    }
    if (!isAuthorized) {
      String convenienceOperation = apiRequest.convenienceOperationName;
      Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
      if (apiRequest.operation == EntityOperation.GET) {
        if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
          isAuthorized = true;
        } else if (ApprovalUtil.getInstance().isApproverOfRequest(requestId, null)) {
          isAuthorized = true;
        } else if (ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId())) {
          isAuthorized = true;
        } else if (WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId)) {
          isAuthorized = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab");
        }
      } else if ("mark_as_resolved".equals(convenienceOperation) || "mark_as_pending".equals(convenienceOperation) || "reply".equals(convenienceOperation) || (apiRequest != null && apiRequest.reqPath.endsWith("replies"))) {
        isAuthorized = ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId());
      }
    }
    return isAuthorized;
  }
  
  /**
   * Returns true only when the target is approval_level or one of its descendants and the request
   * is driven by a workflow approval. Every other case returns false.
   */
  public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
    if (apiRequest.entity.isDescendantOf(Entity.getByName("approval_level")) || apiRequest.entity.getName().equalsIgnoreCase("approval_level")) {
      Long requestID = (Long) MultiLevelApprovalUtil.getInstance().getModuleId(apiRequest.entity.getName(), apiRequest.navigationInfo);
      Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestID);
      if (isWorkFlowApproval) {
          return isWorkFlowApproval;
      }
    }
    return false;
  }
  
  /**
   * Reads the site id of the request. Any failure is logged at SEVERE and returns null.
   */
  public Long getSiteIdForEntity(Long entityId) {
    try
    {
      return RequestMLAUtil.getInstance().getRequestDetailsBean(entityId).getSiteId();
    }
    catch (Exception ex)
    {
      logger.log(Level.SEVERE, "Exception while getting the site id for request {0}, Exception: {1}", new Object[] { entityId, ex.getMessage() });
    }
    return null;
  }
  
  /**
   * Reads the group id of the request. Any failure is logged at INFO and returns null.
   */
  public Long getGroupIdForEntity(Long entityId) {
    try
    {
      return RequestMLAUtil.getInstance().getRequestDetailsBean(entityId).getGroupId();
    }
    catch (Exception ex)
    {
      logger.log(Level.INFO, "Exception while getting the Group id for request {0}, Exception: {1}", new Object[] { entityId, ex.getMessage() });
    }
    return null;
  }
  
  
  /**
   * Narrows the users offered for the approver field. This applies only to top-level calls that
   * are not UPDATE. When the restriction type is srapprovers, only service approvers are allowed.
   * Otherwise the base filter is a criteria comparing EMAILID with null. Users listed as
   * restricted for the request are also excluded.
   */
  public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest)
      throws Exception
    {
      if (("approver".equals(referringField.getName())) && (!apiRequest.operation.equals(EntityOperation.UPDATE)) && (!apiRequest.isSubRequest()))
      {
        String entityName = apiRequest.getEntityOrRelationshipName();
        Long requestId = (Long)MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);

        String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
        Set<Long> allowedUsersList = null;
        Criteria allowedApproversCrit = null;
        Boolean isServiceApproversOnly = "srapprovers".equals(restrictionType);
        if (isServiceApproversOnly) {
          allowedUsersList = ServiceTemplateUtil.getInstance().getServiceApproversList();
          // The same user set is kept in allowedUsersList so the ADD check below can test the
          // chosen approver against it.
          allowedApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), allowedUsersList.toArray(), 8);
        } else
        {
          allowedApproversCrit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1);
        }

        if (requestId != null)
        {
          //Excluding the already existing approvers in the current level to avoid the duplication of same approver, if the user trying to submit for approval
          Long approvalLevelId = (Long)MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
          RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
          Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();

          // A level id from the path takes precedence. The request's current level is used only
          // when the path has none, the request already has an approval status, and the call comes
          // from submit_for_approval.
          if(approvalLevelId == null && woApprStatusId != null) {
            String fromParam = apiRequest.inputData.getContextParam();
            if ("submit_for_approval".equals(fromParam)){

              approvalLevelId = (Long)RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);

              if(approvalLevelId != null){
                Long[] existingApprovers = (Long[])MultiLevelApprovalUtil.getInstance().getExistingApproversInLevel(approvalLevelId);
                if (existingApprovers != null)
                {
                  Criteria existingApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), existingApprovers, 9);
                  baseCrit = baseCrit != null ? baseCrit.and(existingApproversCrit) : existingApproversCrit;
                }
              }

            }

          }


          ArrayList restrictedApprovers = RequestMLAUtil.getInstance().getRestrictedApprovers(requestId);
          if (!restrictedApprovers.isEmpty())
          {
            Criteria restrictedApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), restrictedApprovers.toArray(), 9);
            baseCrit = baseCrit != null ? baseCrit.and(restrictedApproversCrit) : restrictedApproversCrit;
          }
          // On ADD, the chosen approver is resolved by id, then by email, then by name. It is
          // flagged in the request history when it has no email outside service-only mode, is
          // restricted, or is outside the service approver set. The user name stands in when there
          // is no email. This check only writes history and leaves the criteria unchanged.
          if (apiRequest.operation.equals(EntityOperation.ADD))
          {
            JSONObject approverJson = (JSONObject)referEntData;
            Long approverToAdd = null;
            if (approverJson.has("id"))
            {
              approverToAdd = Long.valueOf(approverJson.getLong("id"));
            }
            else if (approverJson.has("email_id"))
            {
              approverToAdd = ServiceDeskUtil.getInstance().getUserIdForMail(approverJson.getString("email_id"));
            }
            else if (approverJson.has("name"))
            {
              approverToAdd = ServiceDeskUtil.getInstance().getUserIdForName(approverJson.getString("name"));
            }
            String approverEmail = ServiceDeskUtil.getInstance().getUserEMailID(approverToAdd);
            if (((approverEmail == null) && (!isServiceApproversOnly)) || (restrictedApprovers.contains(approverToAdd)) || ((allowedUsersList != null) && (!allowedUsersList.contains(approverToAdd))))
            {
              if (approverEmail == null) {
                approverEmail = ServiceDeskUtil.getInstance().getUserName(approverToAdd);
              }
              RequestMLAUtil.getInstance().addHistoryForInvalidApprover(requestId, approverEmail);
            }
          }
        }
        // The allowed-approver criteria is always added last, so it applies even when no request
        // id could be found.
        baseCrit = baseCrit != null ? baseCrit.and(allowedApproversCrit) : allowedApproversCrit;
      }
      return baseCrit;
    }
  
  /**
   * Approvals that are still to be sent are included when all approvals are listed.
   */
  public boolean includeTobeSentApprovalsInListAll()
  {
    return true;
  }
  
  /**
   * The base table and key column through which approvals are tied to requests.
   */
  public String getBaseTableName()
  {
    return "WorkOrder";
  }
  
  public String getBaseColumnName()
  {
    return "WORKORDERID";
  }
  
	/**
	 * Collects the ids of the cached HelpDeskDetails rows that match a STATUSID criteria built
	 * from the Retired portal status. For example, matching portals 1 and 2 restrict the work
	 * orders to HELPDESKID 1 or 2. Only parent work orders are kept. The pending filters also
	 * limit the status to the pending statuses across portals, unless all pending approvals are
	 * shown. The incoming baseCriteria is not used.
	 */
	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName)
      throws Exception
    {
      DataObject helpdeskDObj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
      Criteria helpdeskCrit = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), MDHSettings.getInstance().getPortalStatusId("Retired"), 1);
      Iterator itr = helpdeskDObj.getRows("HelpDeskDetails", helpdeskCrit);
      ArrayList helpdeskIds = new ArrayList();
      for (; itr.hasNext(); )
      {
        Row row = (Row)itr.next();
        helpdeskIds.add(row.getLong("ID"));
      }
      helpdeskCrit = new Criteria(Column.getColumn("approval_level_request_WorkOrder", "HELPDESKID"), helpdeskIds.toArray(), 8);
      helpdeskCrit = new Criteria(Column.getColumn("approval_level_request_WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0).and(helpdeskCrit);
      if (("my_pending_approvals".equals(filterName)) || ("my_request_pending_approvals".equals(filterName)))
      {
        if (!ApprovalUtil.getInstance().showAllPendingApproval())
        {
          ArrayList<Long> statusIds = HdServiceDeskUtil.getInstance().getPendingStatusListAcrossPortals();
          helpdeskCrit = helpdeskCrit.and(new Criteria(Column.getColumn("approval_level_request_WorkOrderStates", "STATUSID"), statusIds.toArray(), 8));
        }
      }
      // Every filter except my_request_pending_approvals also gets a WORKORDERID criteria against
      // null.
      if (!"my_request_pending_approvals".equals(filterName))
      {
        Criteria moduleNotNullcrit = new Criteria(Column.getColumn("approval_level_request_WorkOrder", "WORKORDERID"), null, 1);
        helpdeskCrit = moduleNotNullcrit.and(helpdeskCrit);
      }
      return helpdeskCrit;
    }
  
  /**
   * Only my_request_pending_approvals changes the query. It adds the mapping table, WorkOrder and
   * WorkOrderStates to the caller's reqTables list in place before the shared helper rewrites the
   * query.
   */
  public SelectQuery modifyQueryForModulePendingApprovals(SelectQuery sql, String filterName, ArrayList<String> reqTables)
      throws Exception
    {
      if ("my_request_pending_approvals".equals(filterName))
      {
        reqTables.addAll(Arrays.asList(new String[] { getModuleMappingTable(), "WorkOrder", "WorkOrderStates" }));
        return MultiLevelApprovalUtil.getInstance().ModifyQueryForModulePendingApprovals(sql, reqTables);
      }
      return sql;
    }
    
    /**
     * The possibly rewritten query is not returned. It is left on the current API request as
     * modified_query_for_approvals, and the joins come back unchanged.
     */
    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName, ArrayList<String> reqTablesCommon)
      throws Exception
    {
      query = modifyQueryForModulePendingApprovals(query, filterName, reqTablesCommon);
      APIContext.getAPIRequest().setTransientValue("modified_query_for_approvals", query);
      return modifiedJoins;
    }
    
  /**
   * For either custom-trigger criteria context, the status field's href is pointed at the request
   * approval level status list. metaInfo must contain "fields", or optJSONObject returns null and
   * the chained call throws. The parent's changes always follow.
   */
  @Override
  public void modifyMetaInfo(APIRequest apiRequest,JSONObject metaInfo)
  {
    String forStr = apiRequest.inputData.getContextParam();
    if(forStr != null)
    {
      if(forStr != null && (forStr.equals("approval_custom_trigger.criteria") || forStr.equals("approval_level_custom_trigger.criteria"))){
        JSONObject statusField = metaInfo.optJSONObject("fields").optJSONObject("status");
        if(statusField != null)
        {
          statusField.put("href", "/requests/approval_levels/status");
        }
      }
    }
    super.modifyMetaInfo(apiRequest, metaInfo);
  }
  
  /**
   * Whitelists of the field names offered in approval and approval-level trigger criteria.
   */
  private static final Set VALID_CRITERIA_FIELD_FOR_APPROVAL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
      "action_by", "action_taken_on", "approver", "comments", "email_id", "obo_approver", "sent_on", "sent_by", "status", "approval_level"})));
  private static final Set VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL=Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
      "action_taken_on", "approvals", "comments", "created_by", "created_on", "level", "name", "request", "status"})));
  
  /**
   * The approval-level trigger context always uses the level whitelist. The approval trigger
   * context uses the level whitelist when the current entity is request_approval_level and the
   * approval whitelist otherwise. Any other non-null context hides every field. Only calls without
   * a context defer to the parent.
   */
  @Override
  public boolean includeFieldInMetainfo(Field field,InputData inputData, NavigationInfo parentInfo){
	  String forStr = inputData.getContextParam();
    if(forStr != null)
    {
      if(forStr.equals("approval_level_custom_trigger.criteria")){
        return VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL.contains(field.getName());
      }else if (forStr.equals("approval_custom_trigger.criteria")) {
        if (APIContext.getAPIRequest().entity.getName().equals("request_approval_level")) {
          return VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL.contains(field.getName());
				} else {
          return VALID_CRITERIA_FIELD_FOR_APPROVAL.contains(field.getName());
				}
			} else {
			  return false;
      }
    }
    else
    {
       return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
  }

}
