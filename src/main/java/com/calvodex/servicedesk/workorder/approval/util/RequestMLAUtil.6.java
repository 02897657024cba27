package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAUtil
{
	
	private static Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());

	/**
	 * Fetches the notification content of the approval level and sends it to the approvers.
	 */
	public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId, Long[] approvalIds, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception
	{
		JSONObject sendNotificationInput = getSendApprovalNotificationInput(requestId, aprovalLevelId);	
		return sendApprovalNotification(requestId, aprovalLevelId, approvalIds, sendNotificationInput, skipAuthorization, skipValidation, userId, transientValuesToSet);
	}
	
	/**
	 * Runs as the system user. It returns {"approval":{"notification":<content>}}, which is the
	 * input shape the send_notification call takes.
	 */
	private JSONObject getSendApprovalNotificationInput(Long requestId, Long levelId) throws Exception
	{
		//Get the notification JSON to be sent by calling the get_notifcation content API
		String url = "/requests/"+requestId+"/approval_levels/"+levelId+"/approvals/get_notification_content";
		HashMap transientObjects = new HashMap();
		transientObjects.put("approval_module","request");
		transientObjects.put("approval_module_id", requestId);
		transientObjects = setApprovalDetailsInTransientObject(transientObjects,APIContext.getAPIRequest());
		APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", null, url, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getSystemUser(), "get_notification_content", null, true, true, false, false, transientObjects, false);
		if(SDPAPIUtil.isAPICallSuccessfull(apiReq))
		{
			logger.log(Level.INFO, "Get notification Content for levelId {0}:", levelId);
		}
		else
		{
			// On failure the response may sit on apiReq.er instead of on the result, so both are
			// checked before logging.
			EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
			logger.log(Level.INFO, "Get notification Content failed, Response : {0}", er.getResultJSON(EntityOperation.GET).opt("response_status"));
		}
		JSONObject notificationToBeSent = (JSONObject) apiReq.result.er.getData();
		//wrap the notification information inside notification JSONObject
		JSONObject notificationJson = new JSONObject();
		notificationJson.put("notification", notificationToBeSent);
		//wrap the approval Json inside approval JSONObject
		JSONObject sendNotificationInput = new JSONObject();
		sendNotificationInput.put("approval", notificationJson);
		return sendNotificationInput;
	}
	
	public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId, Long[] approvalIds,JSONObject sendNotificationInput, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception
	{
		String url = "/requests/"+requestId+"/approval_levels/"+aprovalLevelId+"/approvals/send_notification";
		transientValuesToSet = setApprovalDetailsInTransientObject(transientValuesToSet,APIContext.getAPIRequest());
		APIRequest apiReq = null;
		// With no approval ids, the payload is sent as a one-element array; with ids, it is sent
		// as a single object.
		if(approvalIds== null)
		{
			JSONArray sendNotificationInputArr = new JSONArray();
			sendNotificationInputArr.put(sendNotificationInput);
			apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInputArr, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false);
	
		}else {
			apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInput, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false);
		}
		if(SDPAPIUtil.isAPICallSuccessfull(apiReq))
		{
			logger.log(Level.INFO, "INTERNAL:: Send Approval Notification Successfull.");
		}
		else
		{
			EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
			logger.log(Level.INFO, "INTERNAL:: Send Approval Notification failed, Response : {0}", er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
		}
		return apiReq;
	}
	
	public boolean takeApprovalAction(Long requestId,Long approvalLevelId,Long approvalId, String action, String comments, boolean asSystemUser, HashMap transientObj) throws Exception
	{
		Long userId;
		boolean skipAuthorization;
		boolean skipValidation;
		// A system-user action skips both authorization and validation; an operator action goes
		// through both.
		if(asSystemUser)
		{
			//If the action to be taken as system user, set the user as sytem user and skip authorization and validation
			userId = ServiceDeskUtil.getInstance().getSystemUser();
			skipAuthorization = true;
			skipValidation = true;
		}
		else
		{
			//if the action to be taken by the logged in operator, set the logged in user
			userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			skipAuthorization = false;
			skipValidation = false;
		}
		APIRequest apiReq = takeApprovalAction(requestId, approvalLevelId, approvalId, action, comments, asSystemUser, userId, skipAuthorization, skipValidation, transientObj);
		logger.log(Level.INFO, "INTERNAL:: Take Approval Action. Stataus {0}:", apiReq.er.getFinalStatus());
		// True only when the final status is SUCCESS; any other status counts as failure.
		return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
	}
	
	public APIRequest takeApprovalAction(Long requestId,Long approvalLevelId,Long approvalId, String action, String comments, boolean asSystemUser, Long userId, boolean skipAuthorization, boolean skipValidation, HashMap transientObj) throws Exception
	{
		// The action is lowercased both here in the path and in the operation name passed below,
		// so callers may pass any case. For example, request 5, level 7, approval 9 and action "X"
		// give /requests/5/approval_levels/7/approvals/9/x.
		String url = "/requests/"+requestId+"/approval_levels/"+approvalLevelId+"/approvals/"+approvalId+"/"+action.toLowerCase();
		URIParseResult uriParseResult = EntityLocator.getURIParseResult(url);
		NavigationInfo navInfo = uriParseResult.navigationInfo;
		
		//wrap all the params to be updated in APPROVAL JSONObject
		JSONObject approvalLevel = new JSONObject();
		approvalLevel.put("comments", comments);
		
		//wrap entire payload in approval JSONObject
		JSONObject inputJSon = new JSONObject();
		inputJSon.put("approval", approvalLevel);
		transientObj = setApprovalDetailsInTransientObject(transientObj,APIContext.getAPIRequest());
		APIRequest apiReq = CommonAPIUtil.invokeAPICall("request_approval",approvalId, EntityOperation.UPDATE, inputJSon, navInfo, action.toLowerCase(), null, skipAuthorization, skipValidation,!asSystemUser, userId, false, transientObj, false);
		if(SDPAPIUtil.isAPICallSuccessfull(apiReq))
		{
			logger.log(Level.INFO, "Take Approval Action for approval {0}:", approvalId);
		}
		else if(apiReq.result != null && apiReq.result.er != null)
			logger.log(Level.INFO, "Take approval action failed, Response : {0}", apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		else
			logger.log(Level.INFO, "Take approval action failed, Response : {0}", apiReq.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		return apiReq;
	}
	
	public JSONArray getApprovalsListForActionPage(Long requestId, Long approverId) throws Exception
	{
		String url = "/approvals";
		URIParseResult uriContext = EntityLocator.getURIParseResult(url);
		NavigationInfo navInfo = uriContext.navigationInfo;
		String convOperation = uriContext.convenienceOperationName;
		String convenienceOperationParam = uriContext.convenienceOperationParam;
		String firstTokenInPath = uriContext.firstTokenInPath;
		
		//wrap the module name in transient object
		HashMap transientValue = new HashMap();
		transientValue.put("approval_module","request");
		
		boolean showPendingApprovals = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalPreview","SHOW_PENDING_APPROVALS");
		
		// These entries become OR children under the approved-status criterion: denied approvals
		// always, plus current and later levels when the ApprovalPreview flag is on.
		JSONArray statusCritArr = new JSONArray();
		JSONObject rejectedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.denied, "=", "OR");
		statusCritArr.put(rejectedCrit);
		if(showPendingApprovals)
		{
			// The value is 0 when the request has no approval levels, so the level filters then
			// compare against 0.
			int currentLevelVal = getCurrentLevelValue(requestId);
			JSONObject currentLevelCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level", currentLevelVal, "=", "OR");
			statusCritArr.put(currentLevelCrit);
			JSONObject greaterCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level",currentLevelVal, "gt", "OR");
			statusCritArr.put(greaterCrit);
		}
		
		JSONObject approvedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.approved, "=", "AND");
		approvedCrit.put("children", statusCritArr);
		
		JSONObject requestSearchCrit = MultiLevelApprovalUtil.getInstance().getSearchCriteria("approval_level.request.id", requestId, "=");
		requestSearchCrit.put("children", new JSONArray().put(approvedCrit));
		JSONArray sortFields = new JSONArray();
		 
		// Ordering by level first and then approver name keeps each level's approvers grouped and
		// alphabetical.
		JSONObject sortByLevel = new JSONObject();
		sortByLevel.put("field","approval_level.level");
		sortByLevel.put("order","asc");
		sortFields.put(sortByLevel);
		
		JSONObject sortByApprovalId = new JSONObject();
		sortByApprovalId.put("field","approver.name");
		sortByApprovalId.put("order","asc");
		sortFields.put(sortByApprovalId);
		
		JSONObject listInfoJSON = new JSONObject();
        // Only the first 250 approvals are fetched; anything beyond that is not returned.
        listInfoJSON.put("row_count", 250);
        listInfoJSON.put("search_criteria",requestSearchCrit);
        listInfoJSON.put("sort_fields", sortFields);
		
        JSONObject inputJson = new JSONObject();
        inputJson.put("list_info", listInfoJSON);
        inputJson.put("for", "entity_approvals");
        JSONObject moduleJson = new JSONObject().put("id", requestId);
		inputJson.put("entity",new JSONObject().put("request",moduleJson));
		
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("all_modules_approval", inputJson, navInfo, url, firstTokenInPath, approverId, true, false, convOperation, convenienceOperationParam, transientValue, true);
		JSONObject[] approvalsArr = (JSONObject[]) apiReq.er.getData();
		JSONArray approvals = null;
		// Returns null, not an empty array, when the list call yields no data.
		if(approvalsArr != null)
		{
			approvals = new JSONArray();
			for(int index=0;index<approvalsArr.length;index++)
			{
				JSONObject approvalJson = approvalsArr[index];
				
				approvals.put(approvalJson);//add the approvals Json as a single JSONObject into approvals JSONArray 
			}
		}
		return approvals;
	}
	public String getApprovalLevelName(Long approvalLevelId) throws Exception
	{
		return (String) getApprovalLevelColumnValue(approvalLevelId, "name");
	}
	
	public Long getLevelStatusId(Long approvalLevelId) throws Exception
	{
		return (Long) getApprovalLevelColumnValue(approvalLevelId, "status_id");
	}
	
	/**
	 * Returns null when the level id has no ApprovalLevel row. Callers cast this null straight
	 * through.
	 */
	private Object getApprovalLevelColumnValue(Long approvalLevelId, String columnName) throws Exception
	{
		DataObject approvalDO = getApprovalLevelDO(new ArrayList<Long>(Arrays.asList(approvalLevelId)));
		if(approvalDO.containsTable("ApprovalLevel")){
			return approvalDO.getFirstValue("ApprovalLevel", columnName);
		}
		return null;
	}
		
	private DataObject getApprovalLevelDO(ArrayList approvalLevelIds) throws Exception
	{
		SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery(approvalLevelIds.toArray(), "*");
		return DataAccessUtil.getInstance().get(select);
	}
	
	public DataObject getRequestApprovalLevelsDO(long requestId, Criteria crit , boolean sortAsc) throws Exception
	{
		return getRequestApprovalLevelsDO(requestId, crit,null, sortAsc);
	}
	
	public DataObject getRequestApprovalLevelsDO(long requestId, Criteria crit ,Range range, boolean sortAsc) throws Exception
	{
		SelectQuery selectQuery = getRequestApprovalLevelsSelect(requestId, crit, sortAsc,range);
		return DataAccessUtil.getInstance().get(selectQuery);
	}
	
	private SelectQuery getRequestApprovalLevelsSelect(Long requestId, Criteria crit, boolean sortAsc, Range range) throws Exception
	{
		SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		//added join to select only request's approval levels
		Join requestApprovalJoin = new Join("ApprovalLevel", "Request_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2);
		select.addJoin(requestApprovalJoin);
		SortColumn sortColumn = new SortColumn("ApprovalLevel", "level", sortAsc);
		// With a range, the sort is applied together with the range instead of through
		// addSortColumn. This keeps the single-row fetches ordered by level.
		if(range != null) {
			DataAccessUtil.setRangeWithSort(select, range, new SortColumn[] {sortColumn});
		}else {
			select.addSortColumn(sortColumn);
		}
		select.addSelectColumn(new Column("Request_ApprovalLevel", "*"));
		select.addSelectColumn(new Column("ApprovalLevel", "*"));
		Criteria reqCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
		// Deleted levels are always excluded, and any caller criteria can only narrow the result
		// further.
		reqCrit = reqCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
		if(crit != null) {
			reqCrit = reqCrit.and(crit);
		}
		select.setCriteria(reqCrit);
		return select;
	}
		
	public Long getFirstApprovalLevelId(long requestId) throws Exception
	{
		Long firstApprovalLevelId = null;
		// This matches only a level numbered exactly 1, so the method returns null if numbering
		// does not start at 1.
		Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), 1, 0);
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, levelValCrit,true);
		if(approvalLevelsDO.containsTable("ApprovalLevel")){
			firstApprovalLevelId = (Long) approvalLevelsDO.getFirstValue("ApprovalLevel","id");
		}
		return firstApprovalLevelId;
	}
	
	public Long getLastApprovalLevelId(long requestId) throws Exception
	{
		Long lastApprovalLevelId = null;
		// Sorting descending and limiting the range to one row yields the level with the highest
		// level value.
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null,new Range(0,1),false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			lastApprovalLevelId = (Long) approvalLevelsDO.getFirstValue("ApprovalLevel","id");
		}
		return lastApprovalLevelId;
	}
	
	public Long getCurrentApprovalLevelId(long requestId) throws Exception
	{
		Long currentApprovalLevelId = null;
		Row currentApprovalLevelRow = getCurrentApprovalLevelRow(requestId);
		if( currentApprovalLevelRow != null) {
			currentApprovalLevelId = currentApprovalLevelRow.getLong("id");
		}
		return currentApprovalLevelId;
	}
	
	/**
	 * Returns 0 when the request has no approval levels.
	 */
	public int getCurrentLevelValue(Long requestId) throws Exception 
	{
		int levelVal = 0;
		Row currentApprovalLevelRow = getCurrentApprovalLevelRow(requestId);
		if( currentApprovalLevelRow != null) {
			levelVal = currentApprovalLevelRow.getInt("level");
		}
		return levelVal;
	}
	
	/**
	 * Walks the request's levels in ascending level order and returns the first one that is not
	 * approved. If every level is approved, the last row is kept, because the skip only happens
	 * while more rows remain. It returns null only when the request has no levels. For example,
	 * with levels 1 and 2 approved and 3 pending, level 3 is returned; with all three approved,
	 * level 3 is still returned.
	 */
	public Row getCurrentApprovalLevelRow(long requestId) throws Exception
	{
		Row approvalLevelRow = null;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null, true);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			Iterator iter = approvalLevelsDO.getRows("ApprovalLevel");
			while(iter.hasNext()){
				approvalLevelRow = (Row) iter.next();
				Long approvalLevelStatusId = (Long)approvalLevelRow.getLong("status_id");
				// The iter.hasNext() check is what keeps the final row when all levels are
				// approved. Without it the loop would simply end, and the last row would still be
				// returned, but only by accident of assignment order.
				if(MultiLevelApprovalUtil.approved.equals(approvalLevelStatusId) && iter.hasNext()) {
					continue;
				}
				break;
			}
		}
		return approvalLevelRow;
	}

	/**
	 * Gets the last approval level based on Level value
	 */
	public Row getLastApprovalLevelRow(Long requestID) throws Exception{
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestID, null, new Range(0,1), false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			return approvalLevelsDO.getFirstRow("ApprovalLevel");
		}
		
		return null;
	}
	
	public int getLastApprovalLevelValue(long requestId) throws Exception
	{
		// Stays 0 when the request has no approval levels.
		int lastLevelVal = 0;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null, new Range(0,1),false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			lastLevelVal = (Integer)approvalLevelsDO.getFirstValue("ApprovalLevel","level");
		}
		return lastLevelVal;
	}
	
	private JSONObject getLastApprovedApprovalJSON(JSONArray approvals) throws Exception
	{
		JSONObject approvalJSON = null;
		//check action_taken on time for all the approvers and return the approver json which is having latest one
	    long lastestApprovedTime = 0;
        for (int index = 0; index < approvals.length(); index++)
        {
        	JSONObject approval = (JSONObject) approvals.get(index);
            //action_taken_on may be missing, so it is read with optJSONObject
            JSONObject approvedTimeJson = approval.optJSONObject("action_taken_on");
            if(approvedTimeJson != null){
            	long approvedTime = approvedTimeJson.getLong("value");
            	if(approvedTime > lastestApprovedTime)
            	{
            		lastestApprovedTime = approvedTime;
            		approvalJSON = approval;
            	}
            } 
        }
        return approvalJSON;
	}
	
	private Integer getApprovalCount(Long approvalLevelId) throws Exception 
	{
		int count = 0 ;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ApprovalDetails"));
		Criteria levelCrit = new Criteria(new Column("ApprovalDetails", "approval_level_id"), approvalLevelId, 0);
		Criteria isDeletedCrit = new Criteria(new Column("ApprovalDetails", "ISDELETED"), false, 0);
		levelCrit = levelCrit.and(isDeletedCrit);
		sql.setCriteria(levelCrit);
		// The count is aliased to APPROVALID so the result row can be read back under that column
		// name.
		Column col = new Column("ApprovalDetails","APPROVALID").count();
		col.setColumnAlias("APPROVALID");
		col.setColumnName("APPROVALID");
		col.setTableAlias("ApprovalDetails");
		sql.addSelectColumn(col);
		DataObject approvalsDO = DataAccessUtil.getInstance().get(sql);
		// Returns 0 when the query yields no ApprovalDetails table.
		if(approvalsDO.containsTable("ApprovalDetails")) {
			count = (int)approvalsDO.getFirstRow("ApprovalDetails").getInt("APPROVALID");
		}

		return count;
	}
	
		
}
