package com.calvodex.servicedesk.workorder.approval.util;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAUtil {

    private static Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());

    /**
     * Fills approval placeholders in notification content for one notificationType; a placeholder
     * is resolved only when its token occurs in content, and an unmatched type returns content
     * unchanged. notificationType must not be null, since equals is called on it.
     */
    public String getReplacedString(String content, JSONObject approval, String notificationType, boolean canEncode) throws Exception {
        Object value = null;

        // These two automation types share the ApproveAction_Request placeholders and alone also
        // resolve $ApproverName.
        boolean isApprovalAutomation  = notificationType.equals("ApproveIfRequesterIsAppr") || notificationType.equals("ApproveIfAlreadyApproved");

		// Only this branch tolerates a null approval; the other branches read approval fields
		// directly and expect approval to be present.
		if(notificationType.equals("NotifyReqOnRequestApproveOrReject")){
            if (content.contains("$ApproveComments")) {
				// A null approval or null comments passes null as the replacement value.
				value = (approval != null && !approval.isNull("comments"))?approval.get("comments"):null;
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments", canEncode);
			}

		} else if (notificationType.equals("ApproveAction_Request") || isApprovalAutomation) {
			if (content.contains("$SentOn")) {
				JSONObject sentOn = (JSONObject)approval.get("sent_on");
				value = sentOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "SentOn", canEncode);
			}
			if (content.contains("$ApprovalSentTo")) {
				JSONObject approver = (JSONObject)approval.get("approver");
				// The approver's email is preferred; the name is used only when email_id is null.
				if (!approver.isNull("email_id")) {
					value = approver.get("email_id");
				} else {
					value = approver.get("name");
				}
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalSentTo", canEncode);
			}

			if (content.contains("$ActedOn")) {
				JSONObject actedOn = (JSONObject)approval.get("action_taken_on");
				value = actedOn.get("display_value");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ActedOn", canEncode);
			}
			if (content.contains("$ApproveStatus")) {
				JSONObject approvalStatus = (JSONObject)approval.get("status");
				value = approvalStatus.get("name");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveStatus",canEncode);
			}
			if (content.contains("$ApproveComments")) {
				value = !approval.isNull("comments")?approval.get("comments"):null;
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments", canEncode);
			}
            if (isApprovalAutomation && content.contains("$ApproverName")) {
                Long approverId = approval.getJSONObject("approver").getLong("id");
                String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
				// This placeholder bypasses replaceNotificationVariable, so HTML encoding for
				// canEncode has to be applied here.
				if(canEncode) {
					approverName = IAMEncoder.encodeHTML(approverName);
				}
				content = content.replaceAll("\\$ApproverName", approverName);
            }
		} else if ("NotifyNewReqOnPendingClarification".equals(notificationType)) {
            if (content.contains("$ClarificationLink")) {
                StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
				JSONObject level = approval.getJSONObject("approval_level");
				Long requestId = level.getJSONObject("request").getLong("id");
				Long clarificationPortalID = MultiLevelApprovalUtil.getInstance().getPortalId("request",requestId);
				link.append("/ui/home?view_type=my_view&nmi_preview=true&PORTALID="+clarificationPortalID);
                content = content.replaceAll("\\$ClarificationLink", link.toString());
            }
        }
		return content;
	}

    /**
     * Bulk-adds levels as the system user with authorization and validation skipped; no user audit
     * is written.
     */
    private JSONArray addApprovalLevels(Long requestId, JSONArray approvalLevels) throws Exception {

        String url = "/requests/" + requestId + "/approval_levels";
        APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("request_approval_level", url, approvalLevels, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, setApprovalDetailsInTransientObject(new HashMap<>(), APIContext.getAPIRequest()), false, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            logger.log(Level.INFO,"Add approvallevels in bulk for requestId {0}",requestId);
        }else{
            // A failure is only logged; the method still returns whatever data the response holds,
            // possibly an empty array.
            logger.log(Level.INFO,"Add approvallevels in bulk failed, Response : {0}", apiRequest.result.er.getResultJSON(EntityOperation.ADD).opt("response_status"));
        }

        JSONArray approvalLevelsArray = new JSONArray();
        JSONObject[] addedApprovalLevels;

        // A single added record comes back as one EntityBeanObject rather than an array, so both
        // shapes are normalised into one JSONArray; null data gives an empty array.
        if(apiRequest.er.getData() instanceof  EntityBeanObject){
            addedApprovalLevels=new JSONObject[1];
            addedApprovalLevels[0]=(JSONObject) apiRequest.er.getData();
        }else{
            addedApprovalLevels=(JSONObject[]) apiRequest.er.getData();
        }

        if(addedApprovalLevels!=null) {
            for(int index=0;index<addedApprovalLevels.length;index++){
                JSONObject approvalLevelJson=addedApprovalLevels[index];
                approvalLevelsArray.put(approvalLevelJson);
            }
        }

        return approvalLevelsArray;
    }

     /**
      * Runs as the system user or the API-context user, and writes a user audit only for the
      * latter and only on success. The result always holds "APIRequest" and "message";
      * "approval_level" is present only when the response has data.
      */
     public HashMap addApprovalLevel(Long requestId, JSONObject approvalLevel,boolean asSystemUser, boolean skipAuthorization,boolean skipValidation, HashMap transientValues) throws Exception {
        Long userId;
        if(asSystemUser){
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        } else {
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        // The returned map, not necessarily the caller's, is the one passed to the add call.
        transientValues = setApprovalDetailsInTransientObject(transientValues, APIContext.getAPIRequest());
        String url="/requests/"+requestId+"/approval_levels";
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request_approval_level",url,approvalLevel,userId,skipAuthorization,skipValidation,false,false, transientValues, false, false);
        if(!asSystemUser){
            if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                logger.log(Level.INFO,"Add approvallevel for requestId {0}:",requestId);
                JSONObject userAudit = new JSONObject();
                userAudit.put("action","add");
                userAudit.put("module","request");
                userAudit.put("module_id",requestId);
                userAudit.put("sub_module","approval_level");
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }else{
                logger.log(Level.INFO,"Add approvallevel got failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.ADD).optJSONObject("response_status"));
            }
        }
        HashMap result = new HashMap();
        // The single-add call is expected to return one object, so no array handling is needed
        // here.
        JSONObject addedApprovalLevel = (JSONObject)apiRequest.er.getData();
        if(addedApprovalLevel != null){
            result.put("approval_level",addedApprovalLevel);
        }
        result.put("APIRequest",apiRequest);
        result.put("message", apiRequest.er.getMessages());
        return result;

    }

    /**
     * Always runs as the system user; the audit decision depends on whether the surrounding API
     * call is a system-user call.
     */
    private void updateApprovalLevel(Long requestId, Long approvalLevelId,JSONObject approvalLevel) throws Exception{

        String url="/requests/"+requestId+"/approval_levels/"+approvalLevelId;
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request_approval_level",approvalLevelId,url,approvalLevel,ServiceDeskUtil.getInstance().getSystemUser(),true,true,false,false,setApprovalDetailsInTransientObject(new HashMap<>(),APIContext.getAPIRequest()),false,false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            logger.log(Level.INFO,"Update Approvallevel".concat(" for ").concat("approvallevelId").concat(" {0}:"),approvalLevelId);
            if(!ServiceDeskUtil.getInstance().isSystemUserInAPI()){
                JSONObject userAudit = new JSONObject();
                userAudit.put("action","update");
                userAudit.put("module","request");
                userAudit.put("module_id",requestId);
                userAudit.put("sub_module","approval_level");
                userAudit.put("sub_module_id",approvalLevelId);
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }
        }else{
            logger.log(Level.INFO,"Update for Approvallevel failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
        }
    }

    /**
     * The level id is passed separately to the delete call, so the URL ends at the collection.
     */
    public void deleteApprovalLevel(Long requestId, Long approvalLevelId,HashMap transientValues) throws Exception {

        String url="/requests/"+requestId+"/approval_levels";
        transientValues = setApprovalDetailsInTransientObject(transientValues, APIContext.getAPIRequest());
        APIRequest apiReq= SDPAPIUtil.invokeDeleteAPI("request_approval_level",approvalLevelId,url,ServiceDeskUtil.getInstance().getSystemUser(),true,true,false, transientValues);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)){
            logger.log(Level.INFO,"Delete Approval Level {0}:",approvalLevelId);
            if(!ServiceDeskUtil.getInstance().isSystemUserInAPI()){
                JSONObject userAudit = new JSONObject();
                userAudit.put("action","delete");
                userAudit.put("module","request");
                userAudit.put("module_id",requestId);
                userAudit.put("sub_module","approval_level");
                userAudit.put("sub_module_id",approvalLevelId);
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }
        }else{
            logger.log(Level.INFO,"Delete approvallevel failed, Response : {0}",apiReq.result.er.getResultJSON(EntityOperation.DELETE).optJSONObject("response_status"));
        }
    }

    /**
     * Returns true only when the final status is SUCCESS; a failure is logged, not thrown.
     */
    public boolean resetApprovalLevels(Long requestId, Long approvalLevelId) throws Exception {

        String url="/requests/"+requestId+"/approval_levels/"+approvalLevelId+"/reset_levels";
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval_level", approvalLevelId, url, EntityOperation.UPDATE, null, ServiceDeskUtil.getInstance().getSystemUser(),"reset_levels", null, true, true, false, false, setApprovalDetailsInTransientObject(new HashMap<>(), APIContext.getAPIRequest()), false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)){
            logger.log(Level.INFO,"Reset approvallevel for approvallevelID {0}:",approvalLevelId);
        }else{
            // The error response may sit on apiReq itself when no nested result exists.
            EntityOrRelationshipResponse er=apiReq.result!=null?apiReq.result.er:apiReq.er;
            logger.log(Level.INFO,"Reset approvallevel failed, Response : {0}", er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
        }
        return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
    }

    /**
     * action is used both as the URL segment and as the convenience operation name, so both must
     * agree.
     */
    public void takeApprovalLevelAction(Long requestId, Long approvalLevelId,String action,String comments) throws Exception{
        JSONObject approvalLevel=new JSONObject();

        // With org.json, a null comments value removes the key, so approval_level is sent empty.
        approvalLevel.put("comments",comments);

        JSONObject inputJSon=new JSONObject();
        inputJSon.put("approval_level",approvalLevel);

        HashMap transientObj=null;
        APIRequest currentReq = APIContext.getAPIRequest();
        // Only UPDATED_APPROVAL_OBJECT is carried over from the current request; otherwise no
        // transient values are sent.
        if(currentReq != null && currentReq.getTransientValue("UPDATED_APPROVAL_OBJECT") != null){
            transientObj = new HashMap();
            transientObj.put("UPDATED_APPROVAL_OBJECT",currentReq.getTransientValue("UPDATED_APPROVAL_OBJECT"));
        }

        String url="/requests/"+requestId+"/approval_levels/"+approvalLevelId+"/"+action;
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval_level", approvalLevelId, url, EntityOperation.UPDATE, inputJSon, ServiceDeskUtil.getInstance().getSystemUser(),action, null, true, true, false, false, transientObj, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)){
            logger.log(Level.INFO,"Take approvallevel action for approvallevelID {0}:",approvalLevelId);
        }else{
            EntityOrRelationshipResponse er=apiReq.result!=null?apiReq.result.er:apiReq.er;
            logger.log(Level.INFO,"Take approvallevel action got failed, Response : {0}", er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
        }
    }

    /**
     * Same user and audit rules as addApprovalLevel; the audit is filed under module
     * approval_level, with approval as the sub-module.
     */
    public HashMap addApprovals(Long requestId, Long approvalLevelId,JSONArray approvals,boolean asSystemUser,boolean skipAuthorization,boolean skipValidation,HashMap transientObj) throws Exception{
        Long userId;
        if(asSystemUser){
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        } else {
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        transientObj = setApprovalDetailsInTransientObject(transientObj, APIContext.getAPIRequest());

        String url = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals";
        APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("request_approval", url, approvals, userId, skipAuthorization, skipValidation, false, false, transientObj, false, false);

        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            logger.log(Level.INFO, "Add approvals for approvallevel {0}:", approvalLevelId);
            if(!asSystemUser){
                JSONObject userAudit=new JSONObject();
                userAudit.put("action","add");
                userAudit.put("module","approval_level");
                userAudit.put("module_id",approvalLevelId);
                userAudit.put("sub_module","approval");
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }
        } else {
            logger.log(Level.INFO, "Add approvals failed, Response : {0}", new Object[]{apiRequest.result.er.getResultJSON(EntityOperation.ADD).opt("response_status")});
        }

        JSONArray approvalsArray = new JSONArray();
        JSONObject[] addedApprovals;

        if( apiRequest.er.getData() instanceof  EntityBeanObject) {
            addedApprovals=new JSONObject[1];
            addedApprovals[0]= (JSONObject) apiRequest.er.getData();
        }else{
            addedApprovals=(JSONObject[]) apiRequest.er.getData();
        }

        if(addedApprovals!=null) {
            for(int index=0;index<addedApprovals.length;index++){
                JSONObject approvalJson=addedApprovals[index];
                approvalsArray.put(approvalJson);
            }
        }

        HashMap result = new HashMap();
        // "approvals" is added only when at least one approval came back.
        if(approvalsArray != null && !approvalsArray.isEmpty()){
            result.put("approvals",approvalsArray);
        }
        result.put("APIRequest",apiRequest);
        result.put("message", apiRequest.er.getMessages());
        return result;
    }

    /**
     * Sorting by action_taken_on descending with row_count 1 and "action_taken_on is not null"
     * yields the most recently acted approval, or null when none has been acted on.
     */
    public JSONObject getLatestActionedApproval(Long requestId, Long approvalLevelId, Object[] approvalIds) throws Exception {
        JSONObject listinfo = new JSONObject();
        listinfo.put("sort_field","action_taken_on");
        listinfo.put("sort_order","desc");
        listinfo.put("row_count",1);

        JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("action_taken_on",null,"is not");
        listinfo.put("search_criteria",searchCriteria);

        JSONArray approvals = getApprovals(requestId, approvalLevelId, approvalIds, listinfo);
        return (approvals != null && approvals.length() > 0) ? approvals.getJSONObject(0) : null;
    }

    public JSONArray getApprovals(Long requestId, Long approvalLevelId, Object[] approvalIds) throws Exception{
       return getApprovals(requestId, approvalLevelId, approvalIds, null);
    }

    public JSONArray getApprovals(Long requestId, Long approvalLevelId, Object[] approvalIds, JSONObject listInfo) throws Exception
    {
        String url = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals";

		// A caller-supplied listInfo is modified in place.
		if (listInfo == null) {
			listInfo = new JSONObject();
		}
		// Defaults to 100 rows unless the caller set row_count, as getLatestActionedApproval does
		// with 1.
		if(!listInfo.has("row_count")) {
			listInfo.put("row_count", 100);
		}

        // An id filter replaces any search_criteria already in listInfo, including the one set by
        // getLatestActionedApproval.
        if(approvalIds != null) {
            JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", approvalIds, "in");
            listInfo.put("search_criteria", searchCriteria);
        }

        APIRequest apiReq =SDPAPIUtil.invokeListAPICall("request_approval", listInfo, url, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
        if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO, "Get Approvals for approvallevel {0}", approvalLevelId);
        } else {
            logger.log(Level.INFO, "Get bulk approvals failed,  Response : {0}", apiReq.result.er.getResultJSON(EntityOperation.GET).optJSONObject("response_status"));
        }
        JSONArray approvals=new JSONArray();
        // Null when the response has no "approvals" array, including after a failed call.
        approvals=apiReq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
        return  approvals;
    }

    /**
     * Issues one delete per id and keeps going after a failure; the returned list holds only the
     * failed requests, so it is empty when all succeed or approvalIds is empty. A null approvalIds
     * throws NullPointerException in the loop.
     */
    public List deleteApprovals(Long requestId, Long approvalLevelId, Long[] approvalIds, HashMap transientObject) throws Exception
    {
        APIRequest apiReq;
        String url = null;
        NavigationInfo navInfo = null;
        List<APIRequest> failedAPIRequests = new ArrayList<>();
        for (Long approvalId: approvalIds) {

            url = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId;
            if (transientObject == null) {
                transientObject = new HashMap();
            }
            // The same transient map is reused for every id, so approval_module is set again
            // before each call.
            transientObject.put("approval_module","request");
            transientObject = setApprovalDetailsInTransientObject(transientObject, APIContext.getAPIRequest());
            apiReq = SDPAPIUtil.invokeDeleteAPI("request_approval", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, transientObject);
            if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                logger.log(Level.INFO, "Deleting approvals for approvalId {0}:", approvalId);
            } else {
                failedAPIRequests.add(apiReq);
                logger.log(Level.INFO, "Delete for approvals failed,  Response : {0}", apiReq.result.er.getResultJSON(EntityOperation.DELETE).optJSONObject("response_status"));
            }
        }
        return failedAPIRequests;
    }

}
