package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	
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

}
