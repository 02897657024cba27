package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {
	
	private HdServiceDeskUtil sdUtil = null;
	
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
	public enum WOAction {
		
		TECH_EDIT("TECH_EDIT"), TECH_MERGE("TECH_MERGE"), TECH_REPLY("TECH_REPLY"), TECH_NOTES("TECH_NOTES"), TECH_APPROVAL("TECH_APPROVAL"), TECH_WORKLOG("TECH_WORKLOG");
		
		
		private String gcActionStr;

		WOAction(String actionStrArg) {
			gcActionStr = actionStrArg;
		}

		public String toString() {
			return gcActionStr;
		}
	}
	
public boolean setLastUpdateTimeInDO(DataObject workOrderDO, WOAction action) throws Exception {		
		
		boolean isModified = false;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"TECH_LAST_UPDATE",0);
		Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), action.toString(), 0);
		Criteria pValueCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", 0);
		Criteria criteria =catCriteria.and(paramCriteria.and(pValueCriteria));
		Row gcRow = globalConfigDO.getRow("GlobalConfig", criteria);
		if(gcRow != null){
			Iterator rowItr = workOrderDO.getRows("WorkOrderStates");			
			while(rowItr.hasNext()){
				Row woStates=(Row)rowItr.next();
				if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null){
					Long techUpdateTime = (Long)woStates.getLong("LAST_TECH_UPDATE");
					if(techUpdateTime != null && techUpdateTime > 0L){
						return isModified;
					}
				}
				long curTime = System.currentTimeMillis();
				woStates.set("LAST_TECH_UPDATE",curTime);
				workOrderDO.updateRow(woStates);				
				isModified = true;
			}
		}else{
			logger.log(Level.INFO, "LUT Not set due to Global Config Data for Action ::: {0}", action.toString());
		}
		return isModified;
	}


public void setLastUpdateTimeInDB(long workorderId, WOAction action) throws Exception {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "LAST_TECH_UPDATE"));
			Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), new Long(workorderId),0);
			sql.setCriteria(criteria);
			DataObject woDO = DataAccessUtil.getInstance().get(sql);		
		
		if(!woDO.isEmpty()){
			boolean isModified = setLastUpdateTimeInDO(woDO,action);
			if(isModified){
				ResourcesUtil.getInstance().update(woDO);
			}
		}
	}



public HashMap getTasksForRequests(ArrayList requestIds) throws Exception {
	logger.log(Level.FINE,"Going to get the task count for requests");
	List<Object[]> resultObj = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds);
	HashMap requestIdHash = getTaskModel(resultObj);
	logger.log(Level.FINE,"Obtained task count for requests");
	return requestIdHash;
}

private HashMap getTaskModel(List<Object[]> resultObj) throws Exception {
	HashMap requestIdHash = new HashMap();
	if(resultObj == null){
		return requestIdHash;
	}
	
	int rowCount1 = resultObj.size();
	String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
	for (int i = 0; i < rowCount1; i++) {
		
		Long taskId = (Long) ((Object[]) resultObj.get(i))[0];
		Long woId = (Long) ((Object[]) resultObj.get(i))[1];
		Long ownerId = (Long) ((Object[]) resultObj.get(i))[3];
		Long statusId = (Long) ((Object[]) resultObj.get(i))[4];

		
		Long[] dataArray =  (Long[]) requestIdHash.get(woId);
		if(dataArray == null) {
			dataArray = new Long[] {new Long(0),new Long(0),new Long(0),new Long(0)};//pending count,completed count,my pending count,my completed count
			requestIdHash.put(woId,dataArray);
		}
		Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
		boolean isPending = !TaskClosingRulesUtil.getInstance().isCompletedTask(statusId,closeAsCompleted);                
		logger.log(Level.FINE,"Workorder id {0}, Owner id : {1}, current login id {2}", new Object[]{woId, ownerId, currentUserId});
		if(ownerId != null && ownerId.equals(currentUserId)) {
			if(isPending) {
				Long cnt1 = (Long)dataArray[0] + 1l; 
				dataArray[0] = cnt1;
				Long cnt2 = (Long)dataArray[2] + 1l;
				dataArray[2] = cnt2;
			}
			else {
				Long cnt1 = (Long)dataArray[1] + 1l;
				dataArray[1] = cnt1;
				Long cnt2 = (Long)dataArray[3] + 1l;
				dataArray[3] = cnt2;
			}
		}
		else {
			if(isPending) {
				Long cnt1 = (Long)dataArray[0] + 1l;
				dataArray[0] = cnt1;
			}
			else {
				Long cnt1 = (Long)dataArray[1] + 1l;
				dataArray[1] = cnt1;
			}
		}
		logger.log(Level.FINE,"woid : {0}, ownerId {1}, statusId {2}, taskId {3}",new Object[] {woId,ownerId,statusId,taskId});
	}
	return requestIdHash;
}


public boolean canShowTaskCount() throws Exception {
	DataObject dobj =  ServiceDeskUtil.getInstance().getGlobalConfigCache();
	Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
	Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_In_Request_ListView", 2, false);
	c1 = c1.and(c2);
	Row r1 = dobj.getRow("GlobalConfig",c1);logger.log(Level.FINE,"Row is : {0}", r1);
	if (r1 != null) {
		String display = (String) r1.get("PARAMVALUE");
		if("false".equalsIgnoreCase(display)){
			return false;
		}
	}
	return true;
	
}

public Object getRequestValue(String tableName, String colName, Long requestId, String colToMatch) throws Exception {
	Criteria crit = new Criteria(Column.getColumn(tableName, colToMatch), requestId, 0);
	Object value = DBUtilities.getInstance().getResultObject(tableName, crit, colName);
	return value;
}

public Row getRequestRow(String tableName, Long requestId) throws Exception {
	Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), requestId, 0);
	Row row = null;
	if ("workorder".equalsIgnoreCase(tableName)) {// Use the merge parent DataObject kept in the API request, if present
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.getTransientValue("WO_MERGE_PARENT_DO") != null) {
			DataObject dataObject = (DataObject) apiRequest.getTransientValue("WO_MERGE_PARENT_DO");
			Row resultRow = dataObject.getRow(tableName, c);
			if (resultRow != null) {
				return resultRow;
			}
		}
	}
	if ("workorder".equalsIgnoreCase(tableName) || "workorderstates".equalsIgnoreCase(tableName)) {
		DataObject dObj = ResourcesUtil.getInstance().get(tableName, c);
		if (!dObj.isEmpty()) {
			row = dObj.getRow(tableName);
		}

	}
	return row;
}

public boolean canSupportRespondedDate(Long requestId) throws Exception {
	boolean supportRespondedDate = false;
	Row row = getRequestRow("WorkOrder", requestId);
	if(row != null){
		Long respondedDate = (Long)row.get("RESPONDEDTIME");
		if(respondedDate == null || respondedDate <= 0){
			supportRespondedDate = true;
		}
	}
	return supportRespondedDate;
}

public boolean canSupportRespondedDateThroNotes(Long requestId) throws Exception {
	boolean toReturn = false;
	if(canSupportRespondedDate(requestId)){
		DataObject dobj =  ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", 2, false);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Respondedtime_Through_Notes", 2, false);
		c1 = c1.and(c2);
		Iterator iter = dobj.getRows("GlobalConfig",c1);
		if(iter.hasNext()){
			Row row = (Row)iter.next();
			String value = (String)row.get("PARAMVALUE");
			if("true".equalsIgnoreCase(value)){
				toReturn = true;
			}
		}
	}
	return toReturn;
}

public boolean canSupportRespondedDateThroWorkLog(Long requestId) throws Exception {
	if(canSupportRespondedDate(requestId)){
		String workLogFirstResponse = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog",  "Request");
		if("true".equalsIgnoreCase(workLogFirstResponse)){
			return true;
		}
	}
	return false;
}


public boolean isEditableIfClosed(Long requestId){
	boolean isRequestEditable = true;
	try{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
		Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, 0);
		sqi.setCriteria(cri);
		DataObject woDO = DataAccessUtil.getInstance().get(sqi);
		isRequestEditable = isEditableIfClosed(woDO);
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
	}
	return isRequestEditable;
}

public boolean isEditableIfClosed(DataObject personalityDO){
	boolean isRequestEditable = true;
	try{
		boolean isRequestClosed = checkIfRequestIsClosed(personalityDO);	
		if(isRequestClosed){
			boolean userEditClosedRequest = ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
			if(!userEditClosedRequest){
				//Users without the EditClosedRequest role
				isRequestEditable = false;
			}
		}
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
	}
	return isRequestEditable;
}

public boolean checkIfRequestIsClosed(DataObject personalityDO){
	try{
		if(!personalityDO.containsTable("WorkOrderStates")){
			return false;
		}
		Row wosRow = personalityDO.getRow("WorkOrderStates");
		Long statusID = (Long)wosRow.get("STATUSID");
		Long closedStatusID  =  sdUtil.getStatusID("Closed");	
		if(statusID != closedStatusID.longValue()){
			return false;
		}else{
			return true;
		}
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception when checking if request status is closed {0}", new Object[]{e.getMessage()});
		return false;
	}
}


public Hashtable getRecipientDetails(Hashtable woRecipientHash,Long woID) throws Exception 	{
		
		DataObject woRecipientDO = getRecipientDetailsDO(woID);
		return getRecipientDetails(woRecipientHash, woRecipientDO);
		
	}


public DataObject getRecipientDetailsDO(Long woID) throws Exception 	{
	
	Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID,0);
	SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		    
	Join woRecipiJoin= new Join("WorkOrder", "WorkOrder_Recipients",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
	woSQImpl.addJoin(woRecipiJoin);
	
	woSQImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	woSQImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
	woSQImpl.setCriteria(critWO);
	
	
	DataObject woRecipientDO = DataAccessUtil.getInstance().get(woSQImpl);
	return woRecipientDO;
		
	}

	public Hashtable getRecipientDetails(Hashtable woRecipientHash, DataObject woRecipientDO) throws Exception
	{
		
		if (woRecipientDO.containsTable("WorkOrder_Recipients")) 
		{
		
			Iterator recipIterator = woRecipientDO.getRows("WorkOrder_Recipients");
			String toAddress = null;
			String ccAddress = null;
			
		    while(recipIterator.hasNext()) 
		    	{
		    		Row recipientRow = (Row)recipIterator.next();
		    		String recipientType  = (String) recipientRow.get("TO_CC_BCC");
		    		String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
		    		
		    		if (recipientType != null && recipientType.equals("TO")) 
		    		{
		    			if (toAddress != null)
		    			{
		    				toAddress = toAddress + "," +  recipientmailID;
		    			}
		    			else
		    			{
		    				toAddress = recipientmailID;
		    			}
		    		}
		    		
		    		else if (recipientType != null && recipientType.equals("CC")) 
		    		{
		    			if (ccAddress != null)
		    			{
		    				ccAddress = ccAddress + "," +  recipientmailID;
		    			}
		    			else
		    			{
		    				ccAddress = recipientmailID;
		    			}
		    	    }
		   	}
		    
		    if (toAddress != null)
		    {
		    	woRecipientHash.put("TOADDRESS",toAddress);
		    }
		    if (ccAddress != null)
		    {
		    	woRecipientHash.put("CCADDRESS",ccAddress);
		    }
		}
	
		return woRecipientHash;
	}

	public long getWorkOrderRequesterID(long workorderid) throws Exception 
	{
		Long userID = null;
		SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid,0);		
		sql.setCriteria(woCrit);		
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		
		if (!woDO.isEmpty())
		{
			userID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
		}
		return userID;

	}

	public Long getWorkOrderOBOID(Long workorderid) throws Exception {
		Long userID = null;
		SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid,
				0);
		sql.setCriteria(woCrit);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);

		if (!woDO.isEmpty() && woDO.getFirstValue("WorkOrder", "OBOID") != null) {
			userID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
		}
		return userID;
	}

	public TreeMap getDefaultViews(HttpServletRequest request) throws Exception {
		return getDefaultViews(request, false);
	}

	
}
