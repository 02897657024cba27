package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Approval helpers for requests: authorization checks, approval validation, clarification history
 * and reassignment, approver lookup and the request's approval levels.
 */
public class RequestMLAUtil {
	private static Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestMLAUtil.class.getSimpleName());

	/**
	 * When approvalIds is null or empty, no approval filter is added, so every e-mail-only
	 * approval in the level is returned. The result is an empty array when nothing matches.
	 */
	public JSONArray getEmailIdAloneApprovers(Long levelId, List<Long> approvalIds) throws Exception {
		JSONArray emailIds = new JSONArray();
		SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId}, true, true);

		Criteria crit = select.getCriteria();
		if(approvalIds != null && !approvalIds.isEmpty()) {
			crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds.toArray(), 8);
		}	
		// approvers known only by e-mail: no approver id, but an e-mail address
		crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVERID"), null, 0);
		crit = crit.and(Column.getColumn("ApprovalDetails", "EMAIL"), null, 1);

		select.setCriteria(crit);
		DataObject approvalsDO = DataAccessUtil.getInstance().get(select);

		if(approvalsDO.containsTable("ApprovalDetails")) {
			Iterator iter = approvalsDO.getRows("ApprovalDetails");
			while(iter.hasNext()) {
				Row approvalRow = (Row) iter.next();
				emailIds.put(approvalRow.getString("EMAIL"));
			}
		}
		return emailIds;
	}

	/**
	 * A denied request blocks adding a level only outside workflow approval. A cancelled or closed
	 * request blocks the operation either way.
	 */
	public boolean authorizeAddOperationForTech(Long requestId, boolean isAddApprovalLevel) throws Exception {
		boolean isAuthorized = true;
		RequestDetailsBean bean = getRequestDetailsBean(requestId);
		Long reqApprStatusId = bean.getRequestApprStatusId();
		Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
		if((isAddApprovalLevel && MultiLevelApprovalUtil.denied.equals(reqApprStatusId) && !isWorkFlowApproval) ||
				isApprovalActionsDisabled(requestId, bean.getStatusId())) {
			isAuthorized = false;
		}
		return isAuthorized;
	}

	/**
	 * A null status is filled in from the cached request details when present, else read from the
	 * work order. Actions are disabled for a cancelled request, or for a non-pending one unless
	 * all pending approvals are shown.
	 */
	public boolean isApprovalActionsDisabled(Long requestId, Long woStatusId) throws Exception{
		if (woStatusId == null) {
			woStatusId = isRequestDetailsBeanCached(requestId)?getRequestDetailsBean(requestId).getStatusId():Long.valueOf(WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString()));
		}
		boolean isReqCanceled = woStatusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
		boolean isRequestCompleted = ! HdServiceDeskUtil.getInstance().getIsPending(woStatusId);
		return isReqCanceled || (isRequestCompleted && ! ApprovalUtil.getInstance().showAllPendingApproval());
	}


	/**
	 * Returns before fetching the request when no approve/reject rules exist. The request is read
	 * as the system user. An approvedLevelVal of 0 leaves approved_level out of the transient
	 * data.
	 */
	public void invokeCTAfterApproval(Long requestId,WorkOrderAPIUtil.INTERNAL_OPERATIONS operation, int currentLevelVal, int approvedLevelVal) throws Exception{
		if(!isApprRejectRulesConfigured()){
			return;
		}
		WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),requestId)
				.setUserId(ServiceDeskUtil.getInstance().getSystemUser()))
				.buildAndInvoke()
				.getOutputData();
		
		HashMap tranisantObject = new HashMap();
		tranisantObject.put("current_level", currentLevelVal);
		if(approvedLevelVal != 0){
			tranisantObject.put("approved_level", approvedLevelVal);
		}
		RequestWorkFlowRuleUtil
		.getInstance()
		.invokeWorkFlow(
				WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null,
				EntityOperation.UPDATE, operation, null,
				null, tranisantObject);
	}

	/**
	 * Checks run in a fixed order, and each failure throws with code 4201. First the request's
	 * overall approval status is checked, which is skipped for workflow approvals. Then trash,
	 * then cancelled or closed state, and last the given approval's own status.
	 */
	public void validateApprovalActions(Long requestId, JSONObject approvalJson) throws Exception{
		RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
		Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
		Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();
		if(!isWorkFlowApproval && (MultiLevelApprovalUtil.approved.equals(woApprStatusId) || MultiLevelApprovalUtil.denied.equals(woApprStatusId))) {
			String action = MultiLevelApprovalUtil.approved.equals(woApprStatusId)?"approved":"rejected";
			throw new SDPAPIException ("api.mla.request.action.already.taken", action,4201,"approval");
		}
		if(reqDetailsBean.isTrashed()) {
			throw new SDPAPIException ("api.validation.trash.invalid.operation",4201,"approval");
		}

		if (isApprovalActionsDisabled(requestId,reqDetailsBean.getStatusId())) {
			throw new SDPAPIException ("sdp.request.cancelled.approval.info",4201,"approval");
		}
		// A null approvalJson skips the per-approval check. Otherwise it must hold status.id, or
		// the JSON getters throw.
		if(approvalJson != null){
			Long currentStatusId = approvalJson.getJSONObject("status").getLong("id");
			if (MultiLevelApprovalUtil.approved.equals(currentStatusId) || MultiLevelApprovalUtil.denied.equals(currentStatusId)) {
				String action = MultiLevelApprovalUtil.approved.equals(currentStatusId)?"approved":"rejected";
				throw new SDPAPIException ("api.mla.request.action.already.taken", action,4201,"approval");
			}
		}
	}

	/**
	 * A clarification request still counts as pending.
	 */
	public boolean isStatusTypePending(Long approvalStatusId) {
		return MultiLevelApprovalUtil.pending.equals(approvalStatusId) || MultiLevelApprovalUtil.pending_clarification.equals(approvalStatusId);
	}

	/**
	 * All rows go into one DataObject so that the single add at the end stores the history row and
	 * its diffs together. The diff rows take HISTORYID from the history row before it is saved.
	 */
	public void addHisForApprovalClarification(Long requestId, Long approvalLevelId, Long approvalId, String operation, String oldComment, String newComment, APIRequest apiRequest) throws Exception {
		DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest,approvalId);
		JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
		String levelName = levelJSON.getString("name");
		String approverName = approvalJSON.getJSONObject("approver").getString("name");
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
		histDao.addRow(histRow);

		Object histId = histRow.get("HISTORYID");
		Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"APPR_LEVEL", null, levelName);
		histDao.addRow(histDiffRow);

		histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"APPR_TO", null, approverName);
		histDao.addRow(histDiffRow);

		// The mode is recorded only when the input has approval_clarification.mode. It is stored
		// under the APPROVED_BY_EMAIL field.
		if(apiRequest.inputData.getInputJSON().has("approval_clarification") && apiRequest.inputData.getInputJSON().getJSONObject("approval_clarification").has("mode")){
			histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"APPROVED_BY_EMAIL", null, apiRequest.inputData.getInputJSON().getJSONObject("approval_clarification").optString("mode"));
			histDao.addRow(histDiffRow);
		}

		histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"comment", oldComment, newComment);
		histDao.addRow(histDiffRow);

		DataAccessUtil.getInstance().add(histDao);
	}

	/**
	 * The joins reach Request_ApprovalLevel so that only clarifications under this request's
	 * approval levels are reassigned. The notification depends only on the new user having an
	 * e-mail address. It is sent even if the update matched no rows.
	 */
	public void updateToUserInClarification(Long requestId,Long oldUserId,Long newUserId) throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("Clarification_To_User");

		Join approvalClarificationJoin = new Join("Clarification_To_User","ApprovalClarification",new String[]{"COMMENTID"},new String[] {"COMMENTID"},2);
		updateQuery.addJoin(approvalClarificationJoin);
		Join approvalDetailsJoin = new Join("ApprovalClarification","ApprovalDetails",new String[]{"APPROVALID"},new String[] {"APPROVALID"},2);
		updateQuery.addJoin(approvalDetailsJoin);
		Join reqApprovalLevelJoin = new Join("ApprovalDetails","Request_ApprovalLevel",new String[]{"approval_level_id"},new String[] {"LevelID"},2);
		updateQuery.addJoin(reqApprovalLevelJoin);

		Criteria oldUserCrit = new Criteria(Column.getColumn("Clarification_To_User", "USER_ID"),oldUserId,0);
		oldUserCrit = oldUserCrit.and(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"),requestId,0));
		updateQuery.setUpdateColumn("USER_ID",newUserId);
		updateQuery.setCriteria(oldUserCrit);
		DataAccessUtil.getInstance().update(updateQuery);

		String emailAddressToNotify = ServiceDeskUtil.getInstance().getUserEMailID(newUserId);

		if(emailAddressToNotify != null) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,null,requestId,newUserId,"NotifyNewReqOnPendingClarification",null);
		}
	}

	/**
	 * A technician needs access to the request, since checkUserAccessPersmission must return a
	 * DataObject. The system user passes on the disabled check alone. Any other user is refused.
	 */
	public boolean authorizeApprNotificationActions(Long requestId) throws Exception {
		boolean isAuthorized = false;
		if(ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
			DataObject personalityDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId,null,null,null,false);
			isAuthorized = personalityDO != null && !isApprovalActionsDisabled(requestId,(Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID"));
		} else if(ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			isAuthorized = !isApprovalActionsDisabled(requestId,null);
		}
		return isAuthorized;
	}

	/**
	 * A null or empty key returns null without a query. When approvalID is given, both id and key
	 * must match. No match, or any exception (logged), also yields null. If several rows match,
	 * the first value is used.
	 */
	public Long getApproverId(Long approvalID, String approvalKey) throws Exception {
	    try {
	        if(approvalKey == null || "".equals(approvalKey)) {
               return null;
            }
            SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
            if(approvalID != null) {
                crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalID, 0).and(crit);
            }
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));

            select.setCriteria(crit);

            DataObject approvalsDO = DataAccessUtil.getInstance().get(select);
            Object approverId = approvalsDO.getFirstValue("ApprovalDetails", "APPROVERID");
            return approverId != null ? Long.parseLong(approverId.toString()) : null;
        } catch (Exception e) {
	        logger.log(Level.SEVERE,"Exception during getApproverId", e);
        }
        return null;
    }

    /**
     * Protected so a subclass can point at another mapping table.
     */
    protected String getServiceApproverMappingTable() {
		return "ServiceApproverMapping";
	}
	
	/**
	 * Protected so a subclass can use another stage column.
	 */
	protected String getStageIdColumnName() {
		return "STAGEID";
	}

	/**
	 * Exceptions are logged and turned into null, as is a missing row.
	 */
	public Long getApproverId(Long approvalId) throws Exception {
        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);

            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));

            select.setCriteria(crit);

            DataObject approvalsDO = DataAccessUtil.getInstance().get(select);
            Row approvalRow = approvalsDO.getFirstRow("ApprovalDetails");
            return approvalRow != null?approvalRow.getLong("APPROVERID"):null;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception during getApproverId", e);
        }
        return null;
    }
    
	/**
	 * The count is read from _total_count in the list response. A null approvalLevelId counts
	 * unresolved clarifications across the whole request.
	 */
	public Integer getPendingClarificationCountForLevel(Long requestId, Long approvalLevelId) throws Exception {
		String url = "/approval_clarifications";
		JSONObject input = new JSONObject();
		JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("is_resolved", false, "=");
		listinfo.put("search_criteria", searchCriteria);
		input.put("list_info", listinfo);
		JSONObject moduleJson = new JSONObject().put("id", requestId);
		input.put("entity", new JSONObject().put("request", moduleJson));
		input.put("for", "entity_clarifications");

		if(approvalLevelId != null){
			input.put("approval_level", new JSONObject().put("id", approvalLevelId) );
		}

		APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, "_total_count", null, null, false);
		pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);

		if (SDPAPIUtil.isAPICallSuccessfull(pedingClarifCountRequest)) {
			logger.log(Level.INFO, "API response for getPendingClarificationCountForLevel :", approvalLevelId);
		} else {
			logger.log(Level.INFO, "API response for getPendingClarificationCountForLevel failed, Response : {0}", pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).optJSONObject("response_status"));
		}

		// This is read even after a failed call. If _total_count is absent, getJSONObject throws.
		return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_clarifications");
	}

    /**
     * Returns null when the request has no approval levels. Keys are level numbers as strings,
     * e.g. levels 1 and 2 give {"1": {...}, "2": {...}}. Names are HTML-encoded. A repeated level
     * number keeps the last row.
     */
    public JSONObject getRequestApprovalLevels(Long requestId) throws Exception {
    	JSONObject requestApprovalLevels = null;
    	DataObject requestApprovalLevelsDO = getRequestApprovalLevelsDO(requestId, null, true);
    	if(requestApprovalLevelsDO.containsTable("ApprovalLevel")) {
    		Iterator iter = requestApprovalLevelsDO.getRows("ApprovalLevel");
    		requestApprovalLevels = new JSONObject();

    		while(iter.hasNext()) {
    			Row approvalLevelRow = (Row) iter.next();
    			JSONObject approvalLevel = new JSONObject();
    			approvalLevel.put("id", approvalLevelRow.getLong("id"));
    			approvalLevel.put("name",IAMEncoder.encodeHTML(approvalLevelRow.getString("name")));
    			approvalLevel.put("level", approvalLevelRow.getInt("level"));
    			requestApprovalLevels.put(String.valueOf(approvalLevelRow.get("level")), approvalLevel);
    		} 
    	}
    	return requestApprovalLevels;
    }

    /**
     * The two lists hold only the levels that are current for the request, and they are empty when
     * none are. level_ids maps level number to id, and level_names maps level number to the
     * encoded level JSON. Both are null when the request has no levels.
     */
    public HashMap getRequestApprovalLevelsDetails(Long requestId) throws Exception {
    	Row approvalLevelRow = null;
    	ArrayList<Long> currentApprovalLevelIds = new ArrayList<Long>();
    	ArrayList<Integer> currentApprovalLevelNums = new ArrayList<Integer>();
    	JSONObject approvalLevelIds = null;
    	JSONObject requestApprovalLevels = null;
    	DataObject approvalLevelDO = getRequestApprovalLevelsDO(requestId, null, true);
    	if(approvalLevelDO.containsTable("ApprovalLevel")) {
    		requestApprovalLevels = new JSONObject();
    		approvalLevelIds= new JSONObject();
    		int index=0;
			ArrayList<Long> currentLevelIds = null;
    		
    		currentLevelIds = MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(requestId, "request",null);
    
    		Iterator itr = approvalLevelDO.getRows("ApprovalLevel");
    		while(itr.hasNext()) {
    			approvalLevelRow = (Row) itr.next();
    			if(currentLevelIds != null && currentLevelIds.contains(approvalLevelRow.getLong("id"))) {
    				currentApprovalLevelIds.add(approvalLevelRow.getLong("id"));
    				currentApprovalLevelNums.add(approvalLevelRow.getInt("level"));
    			}
    			approvalLevelIds.put(String.valueOf(approvalLevelRow.get("level")), approvalLevelRow.getLong("id"));
    			index++;
    			JSONObject approvalLevel = new JSONObject();
    			approvalLevel.put("id", approvalLevelRow.getLong("id"));
    			approvalLevel.put("name",IAMEncoder.encodeHTML(approvalLevelRow.getString("name")));
    			approvalLevel.put("level", approvalLevelRow.getInt("level"));
    			requestApprovalLevels.put(String.valueOf(approvalLevelRow.get("level")), approvalLevel);
    		} 
    	}
    	HashMap returnMap = new HashMap();
    	returnMap.put("approval_level_ids", currentApprovalLevelIds);
    	returnMap.put("approval_level_nums", currentApprovalLevelNums);
    	returnMap.put("level_ids", approvalLevelIds);
    	returnMap.put("level_names", requestApprovalLevels);
    	return returnMap;
    }

	/**
	 * Levels whose rule value is "all" or "everyone_approves" need every approver. levelObject
	 * must carry a "rule" object, or getJSONObject throws.
	 */
	public boolean isAllShouldApproveLevel(JSONObject levelObject) {
		JSONObject rule = levelObject.getJSONObject("rule");
		if(rule != null) {
			if("all".equals(rule.optString("value")) || "everyone_approves".equals(rule.optString("value"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when the request has no levels or the lookup throws; the exception is logged.
	 */
	public boolean isLastLevel(Long requestId, Long levelId) {
		try {
			Row lastLevelRow = getLastApprovalLevelRow(requestId);
			return lastLevelRow != null && lastLevelRow.getLong("id").equals(levelId);
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception in isLastLevel()", e, true);
		}
		return false;
	}
}
