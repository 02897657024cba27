package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil
{
	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    public static final ThreadLocal STATUS_CHANGE_COMMENTS = new ThreadLocal();
	
	public void checkAgedRequests(String operation) throws Exception
	{
		logger.log(Level.FINE, "in checkAgedRequests ...");
		
		Long resolvedID = sdUtil.getStatusID("Resolved");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join woStates = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
		// The AUTOCLOSETIME condition is checked against the time at which the query is built.
		Criteria aged = new Criteria(Column.getColumn("WorkOrder", "AUTOCLOSETIME"), System.currentTimeMillis(), 7);
		
		if("CloseResolvedRequests".equals(operation))
		{
			// CLOSEDBYDENIAL false keeps requests that belong to the denial branch out of this
			// one.
			aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), false, 0));
			aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), resolvedID, 0));
		}else if("CloseDeniedRequests".equals(operation))
		{
			aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), true, 0));
			Long deniedID = MultiLevelApprovalUtil.getInstance().getApprStatusId("Denied");
			ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
			// resolvedID is a Long, so this calls remove(Object) and drops the Resolved ID from
			// the list instead of removing by index. Denied requests are then matched against the
			// other completed statuses only.
			completedStatusIds.remove(resolvedID);
			aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), deniedID, 0));
			aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), completedStatusIds.toArray(), 9));
		}
		
		// This is added in every branch, so rows must also have ISPARENT true, including when the
		// operation matches neither name.
		Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
		aged = aged.and(trashCriteria);
		
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "AUTOCLOSETIME"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
		sql.addJoin(woStates);
		sql.setCriteria(aged);
		
		logger.log(Level.FINE, "select query is :\n{0}", sql);
		DataObject agedRequests = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE, "aged requests are:{0}", agedRequests);
		Iterator iter = agedRequests.getRows("WorkOrder");
		while(iter.hasNext())
		{
			Row cRow = (Row)iter.next();
			Long woID = (Long)cRow.get("WORKORDERID");
			// Each request is closed in its own try block, so one failure is logged to the system
			// log and the loop goes on with the next request.
			try
			{
				handleAutoClose(woID, operation);
			}
			catch(Exception clExp)
			{
				logger.log(Level.SEVERE,"Exception while closing requestID:"+woID,clExp);
				ServiceDeskUtil.getInstance().populateSystemLog("request", "Request Auto close", "Error while auto closing the request ."+woID, clExp.toString(), 1, 2);
			}
		}
         
		logger.log(Level.FINE,"Exiting checkAgedRequests...");
	}
	
	/**
	 * Marks one request Closed. For an operation other than the two known names, transientMap and
	 * internalEvent stay null when passed to the update call.
	 */
	public void handleAutoClose(Long woID, String operation) throws Exception
	{
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		
		// Close the aged request
		woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
		HashMap transientMap = null;
		boolean isSuccess = false;
		EntityInternalEvent internalEvent = null;
		if("CloseResolvedRequests".equals(operation))
		{

		    woBean.setRequester_Ack_Resolution(false);
		    woBean.setRequesterAckComments("Aged Request was Closed.");
		    woBean.setUpdateReason("Closed aged Request.");
		    transientMap= new HashMap();
		    WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		    woTransObj.setSkipBusinessRules(true);
		    woTransObj.setSkipCheckForClosingRules(true);
		    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		    internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.AUTO_CLOSE;
		}
		else if("CloseDeniedRequests".equals(operation))
		{
			
		    String closureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_CODE", "CLOSE_REQUEST_ON_DENIAL");
		    if(closureCode != null && !closureCode.isEmpty())
		    {
		    	// A non-numeric CLOSURE_CODE throws here, before the close update is attempted.
		    	woBean.setClosureCode(new Long(closureCode));
		    }
		    String closureComments = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_COMMENTS", "CLOSE_REQUEST_ON_DENIAL");
		    if(closureComments != null && !closureComments.isEmpty())
		    {
		    	woBean.setClosureComments(closureComments);
		    }
		    String resolution = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_RESOLUTION", "CLOSE_REQUEST_ON_DENIAL");
		    if(resolution != null && !resolution.isEmpty())
		    {
		    	woBean.setResolutionContent(resolution);
		    }
		    transientMap= new HashMap();
		    WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		    woTransObj.setIsFromCloseOnDenial(true);
		    woTransObj.setSkipBusinessRules(true);
		    woTransObj.setSkipCheckForClosingRules(true);
		    woTransObj.setSkipServiceModuleEnabledCheck(true);
		    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		    internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_DENIAL;
		}
		JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, sdUtil.getSystemUser(), sdUtil.getStatusID("Closed") , woBean, Boolean.TRUE, transientMap, internalEvent);
		// Task handling below runs only when operation_status equals SUCCESS, ignoring case. A
		// missing key counts as failure.
		if(closeAPIOutput.has("operation_status") && closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name())) {
	        isSuccess = true;
		}
		// Delete associated open tasks
		if(isSuccess && "CloseDeniedRequests".equals(operation))
		{
			ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
			String deleteTasks = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_DELETE_TASKS", "CLOSE_REQUEST_ON_DENIAL");
		    
		    // Only the exact lowercase string "true" deletes tasks. A null, empty or differently
		    // cased value falls through to closing the tasks instead.
		    if("true".equals(deleteTasks))
		    {
		    	SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		    	tasksSql.addJoin(new Join("WorkOrderToTaskDetails","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
		    	tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
		    	tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		    	tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
		    	Criteria tasksCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
		    	tasksCrit = tasksCrit.and( new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
		    	tasksSql.setCriteria(tasksCrit);
		    	DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);

		    	Iterator tasksIter = tasksObj.getRows("TaskDetails");
		    	ArrayList<Long> taskIds = new ArrayList<Long>();
		    	while(tasksIter.hasNext())
		    	{
		    		Row taskRow = (Row)tasksIter.next();
		    		Long taskId = (Long)taskRow.get("TASKID");
		    		taskIds.add(taskId);
		    	}
		    	// The bulk delete is called only when at least one task that is not yet completed
		    	// was found.
		    	if(!taskIds.isEmpty()){
		    		Long[] ids = taskIds.toArray(new Long[taskIds.size()]);
		    			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("request_task", ids, "requests/" + woID+"/tasks", ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, false, false, null, false);
		    			if(apiRequest != null && apiRequest.er != null){
		    				logger.log(Level.INFO,"Response status of task delete:: "+apiRequest.er.getFinalStatus().name()); 
							logger.log(Level.FINE,"Response {0}",apiRequest.er.getResultJSON(EntityOperation.DELETE)); 
	    			}
		    		}
		     }
		    else
		    {
		    	String closeStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_TASK_STATUS", "CLOSE_REQUEST_ON_DENIAL");
		    	// Long.parseLong throws on a null or non-numeric CLOSURE_TASK_STATUS. At this
		    	// point the request is already closed, so the exception leaves its tasks
		    	// unchanged.
		    	Long closeStatusID = Long.parseLong(closeStatus);
		    	SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		    	tasksSql.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
		    	tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		    	tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
		    	Criteria cr = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
		    	cr = cr.and( new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
		    	tasksSql.setCriteria(cr);
		    	DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
		    	
		    	// Inserting task to taskhistory
		    	DataObject tasksHistoryDO = ResourcesUtil.getInstance().constructDataObject();
		    	Long systemUserId = HdServiceDeskUtil.getInstance().getSystemUser();
		    	Iterator tasksIter = tasksObj.getRows("TaskDetails");
		    	while(tasksIter.hasNext())
		    	{
		    		Row taskRow = (Row)tasksIter.next();
		    		Long taskId = (Long)taskRow.get("TASKID");
		    		Long oldStatusID = (Long)taskRow.get("STATUSID");
		    		String oldStatus = SDUtil.getStatusName(oldStatusID, "");
		    		Integer oldPercentOfCompletion = (Integer)(taskRow.get("PER_OF_COMPLETION"));
		    		Row taskHistoryRow = new Row("TaskDetailsHistory");
		    		taskHistoryRow.set("TASKID",taskId);
		    		taskHistoryRow.set("OPERATIONOWNERID",systemUserId);
		    		taskHistoryRow.set("OPERATIONTIME",System.currentTimeMillis());
		    		taskHistoryRow.set("OPERATION","UPDATE_requesttask");
		    		tasksHistoryDO.addRow(taskHistoryRow);
		    		
		    		Row taskHistoryDiffRow1 = new Row("TaskDetailsHistoryDiff");
		    		// The three diff rows take their HISTORYID from the history row after it has
		    		// been added to the data object, which ties each diff to that history entry.
		    		taskHistoryDiffRow1.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
		    		taskHistoryDiffRow1.set("COLUMNNAME", "PerOfCompletion");
		    		// String.valueOf on a null Integer stores the text "null" as the previous
		    		// value.
		    		taskHistoryDiffRow1.set("PREV_VALUE", String.valueOf(oldPercentOfCompletion));
		    		taskHistoryDiffRow1.set("CURRENT_VALUE", "100");
		    		tasksHistoryDO.addRow(taskHistoryDiffRow1);
		    		
		    		Row taskHistoryDiffRow2 = new Row("TaskDetailsHistoryDiff");
		    		taskHistoryDiffRow2.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
		    		taskHistoryDiffRow2.set("COLUMNNAME", "ActualEndTime");
		    		taskHistoryDiffRow2.set("CURRENT_VALUE", String.valueOf(System.currentTimeMillis()));
		    		tasksHistoryDO.addRow(taskHistoryDiffRow2);
		    		
		    		Row taskHistoryDiffRow3 = new Row("TaskDetailsHistoryDiff");
		    		taskHistoryDiffRow3.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
		    		taskHistoryDiffRow3.set("COLUMNNAME", "StatusID");
		    		taskHistoryDiffRow3.set("PREV_VALUE", oldStatus);
		    		taskHistoryDiffRow3.set("CURRENT_VALUE", SDUtil.getStatusName(closeStatusID, ""));
		    		tasksHistoryDO.addRow(taskHistoryDiffRow3);
		    	}
		    	// The history rows are written before the tasks themselves are updated. If the
		    	// update below fails, the history is already stored.
		    	ResourcesUtil.getInstance().add(tasksHistoryDO);
		    	// When no task matched, the TaskDetails table is absent and the status, completion
		    	// and end time setters are skipped.
		    	if(tasksObj.containsTable("TaskDetails"))
		    	{
		    	     tasksObj.set("TaskDetails","STATUSID", closeStatusID);
		    	     tasksObj.set("TaskDetails","PER_OF_COMPLETION", 100);
		    	     tasksObj.set("TaskDetails","ACTUALENDTIME",System.currentTimeMillis());
		    	}
		    	ResourcesUtil.getInstance().update(tasksObj);
		    }
		}
	}
	
	public void notifySalesRep(Long workorderID,String notifyType) throws Exception{
		logger.log(Level.INFO, "came here: for salesrep for workorder {0} for notif {1}",new Object[]{workorderID,notifyType});
		// A notification goes out only for MSP or SCP setups with the sales rep feature on and
		// e-mail notification enabled for this type.
		if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SALESREP_ENABLED && checkNotifyEnabled(notifyType, "E-Mail")){ 
			Long accountId = MSPFactory.getMSPDeskUtil().getWOAccountId(workorderID);
			// A work order with no account sends nothing.
			if(accountId != null){
				Long salesRepId = MSPFactory.getAccountUtil().getSalesRepForAccountId(accountId);
				logger.log(Level.INFO,"infoorming sales rep:{0}", salesRepId);
				ArrayList woList = new ArrayList();
				woList.add(workorderID);
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woList, salesRepId, notifyType,null);
	        }
		}
	}
	
	public void addStatusCommentInfo(String comment) throws Exception
	{
	    // The comment is kept per thread and stays until that thread overwrites it. Nothing here
	    // clears it.
	    STATUS_CHANGE_COMMENTS.set(comment);
	}	
	
	/**
	 * Returns true for a non-null value that is neither the text "null" in any case nor blank
	 * after trimming.
	 */
	private boolean isNotNullAndIsEmpty(String value) 
    {
    	if(value !=null && !"null".equalsIgnoreCase(value) && !"".equals(value.trim()))
        {
    		return true;
        }
    	return false;   	
    }
	
	/**
	 * Method to invoke a callback URL
	 * @param reqID
	 * @param callbackURL
	 */
	public void invokeCallbackURL(String reqID, String callbackURL)
	{
		try
		{
			logger.log(Level.FINE, "Request ID {0} is closed. Invoking callback URL {1}", new Object[]{reqID, callbackURL});
			boolean isAllowedUrl = ServiceDeskUtil.getInstance().isURLAllowed(callbackURL);
			if(isAllowedUrl){
			boolean isHttps = false;
			// The scheme check ignores case, so "HTTPS:" also selects the secure connection.
			if(callbackURL.toLowerCase().startsWith("https:"))
			{
				isHttps = true;
			}
			HashMap connectionDetails = new HashMap();
			connectionDetails.put("url",callbackURL);
			connectionDetails.put("requestType","post");
			connectionDetails.put("readTimeOut",20000);
			HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, isHttps);
			// getResponseCode sends the request if the connection has not been made yet.
			logger.log(Level.FINE, "Response code for callback URL invocation = {0}", connection.getResponseCode());
		    }
			else
		    {
			    logger.log(Level.INFO, "The {0} is not allowed ", callbackURL);
		    }
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while invoking callback URL ", e);
		}
	}
	
	/**
	 * Returns true when the operational hours ID changes, including a change to or from null.
	 * Examples: old 5 and new 5 gives false, old null and new 3 gives true, both null gives false.
	 */
	public boolean canRecalculateSLA(Long oldSiteId,Long newSiteId,Long oldGroupId,Long newGroupId,Long old_OHID) throws Exception{
		boolean recalculate =false;
		// A given old_OHID is used as is, and oldSiteId and oldGroupId are then ignored.
		Long oldOHId = old_OHID==null?OperationalHourUtil.getInstance().getOperationalHoursID(oldGroupId, oldSiteId):old_OHID;
		Long newOHId = OperationalHourUtil.getInstance().getOperationalHoursID(newGroupId, newSiteId);
		if((oldOHId==null && newOHId!=null) || (oldOHId!=null && newOHId==null) ){ // any one trying to set it to null.
			recalculate= true;
		}if(oldOHId!=null && newOHId!=null && !oldOHId.equals(newOHId)){
			recalculate = true;
		}
		return recalculate;
	}
}
