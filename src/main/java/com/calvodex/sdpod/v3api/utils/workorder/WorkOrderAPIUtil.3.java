package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	
	private static WorkOrderUtil woUtil = null;
    private HdServiceDeskUtil hdSdUtil=null;
    
    /**
     * Returns true when the column's first value differs between the two objects. Values are
     * compared by their String.valueOf forms, so a Long 5 and a String "5" count as equal, and so
     * do two nulls. A table present in only one object counts as changed; a table absent from both
     * counts as unchanged.
     */
    protected Boolean compareValuesInDO(DataObject oldDO,DataObject newDO,String tableName,String columnName)throws Exception{
    	Boolean isValueChanged = false;
        if(oldDO.containsTable(tableName) && newDO.containsTable(tableName)){
            Object oldValue = oldDO.getFirstValue(tableName, columnName);
            Object newValue = newDO.getFirstValue(tableName, columnName);
            isValueChanged = !String.valueOf(oldValue).equals(String.valueOf(newValue)); //No I18N
        }else if(oldDO.containsTable(tableName) || newDO.containsTable(tableName)){
            isValueChanged = true;
        }
    	return isValueChanged;
    }
    
    /**
     * Acts only when the status is Closed. CLOSEACCEPTED is normalised to "YES" or "NO"; any value
     * other than null, blank, "false" or "NO" (case-insensitive), such as "true", becomes "YES".
     */
    protected void updateCloseAccepted(DataObject woDO) throws Exception{
    	Long statusId=(Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
    	if(hdSdUtil.getStatusID("Closed").equals(statusId)){
    		// String.valueOf turns a null column value into "null", which isNullOrEmpty treats as
    		// empty, so a missing value ends up as "NO".
    		String isRequesterAckResolution=String.valueOf(woDO.getFirstValue("WorkOrderStates", "CLOSEACCEPTED")); //No I18N
        	if(!isNullOrEmpty(isRequesterAckResolution) && !isRequesterAckResolution.equalsIgnoreCase("false") && !isRequesterAckResolution.equalsIgnoreCase("NO"))
    		woDO.set("WorkOrderStates", "CLOSEACCEPTED", "YES");
        	else
        		woDO.set("WorkOrderStates", "CLOSEACCEPTED", "NO");
    	}
    	
    }
    /**
     * The literal text "null" counts as empty because callers pass String.valueOf results.
     */
    private boolean isNullOrEmpty(String value){
    	if(value == null || "null".equals(value) || "".equals(value.trim()))
    		return true;
    	else
    		return false;
    }
    
    /**
     * A null description becomes empty text for both the full and the short description.
     */
    protected void setDescriptionValue(WorkOrder woBean) throws Exception {
        if(woBean.getDescription() == null) {
            woBean.setDescription("");
            woBean.setShortDescription("");
        } else {
            String description = woBean.getDescription();
            description = StringUtil.getInstance().removeMSHtmlComment(description);

            description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
            woBean.setDescription(description);

            // Taken after both rewrites, so the short form matches the stored description; capped
            // at 500 characters of text with HTML removed.
            String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description,500);
            woBean.setValue("short_description", short_description);
        }
    }
    /*
     * This method is for changing the values in the bean object like getting values, setting values, validations alone.
     * Plz dont put WO DO insertion or DO updation stuffs in this method.
     */
    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
    	logger.log(Level.INFO, "Inside invokePreDBHandlingsInBean method");  //No I18N
    	WorkOrder woNewBean = (WorkOrder) event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
        
    	setDescriptionValue(woNewBean);//No-I18n
    	if(EventType.UPDATE.equals(event.getType())) {
    		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
			// First pass, needed to learn whether the template changed before template fields are
			// reset.
			woTransObj.populateChangesFromBean(woOldBean, woNewBean);
        	if(woTransObj.getIsTemplateChanged()) {
        		WorkOrderUpdateAPIUtil.getInstance().resetTemplateFieldsForUpdate(woOldBean, woNewBean);
                getInstance().addMissedTemplateDynamicFieldsInBean(woNewBean);
        	}
        	
        	WorkOrderUpdateAPIUtil.getInstance().handleDateTimeFieldsUpdateOnBean(woOldBean, woNewBean, woTransObj);
        	WorkOrderUpdateAPIUtil.getInstance().handleNullValuesInBean(woNewBean, woOldBean);
        	// Second pass, so the transient object reflects the bean after the template, date and
        	// null handling above.
        	woTransObj.populateChangesFromBean(woOldBean, woNewBean);
        	
        	if(woNewBean.getAddToLinkedRequest()!=null && woNewBean.getAddToLinkedRequest()) {
        		woTransObj.setAddResolutionToLinkedRequests(Boolean.TRUE);
        	}
		}else if(EventType.ADD.equals(event.getType())){
			// On add, unset completed, resolved and responded times are stored as 0 rather than
			// null.
			if(woNewBean.getCompletedTime() == null){
				woNewBean.setCompletedTime(new Long(0));
			}
			if(woNewBean.getResolvedTime() == null){
				woNewBean.setResolvedTime(new Long(0));
			}
			if (woNewBean.getRespondedTime()==null) {
				woNewBean.setRespondedTime(new Long(0));
			}
			logger.log(Level.INFO, "ZIA category prediction process");
			AIUtil.handleZiaCategoryPrediction(woNewBean);
			getInstance().addMissedTemplateDynamicFieldsInBean(woNewBean);
		}
    }
    
    /**
     * Double-checked caching: the cache is read again under this instance's lock, so threads
     * sharing the instance build the list once. The entry is registered against Form_Customizer.
     */
    public ArrayList getCloseMandatoryFields() throws Exception {
    	logger.log(Level.FINE,"Inside getCloseMandatoryFields method");
    	ArrayList mandFields = null;
    	ArrayList tableNames = new ArrayList();
    	tableNames.add("Form_Customizer");
    	mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);//No I18N
    	if(mandFields == null) {
    		synchronized (this) {
    			mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);//No I18N
    			if(mandFields == null) {
    				mandFields = new ArrayList();
        			// Only fields of the CloseRequest form that are marked mandatory.
        			Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), "CloseRequest", 0); //No I18N
        			Criteria mandCrit=new Criteria(Column.getColumn("Form_Customizer","MANDATORY"),Boolean.valueOf(true),0);//No-I18N
        			closeReqCrit = closeReqCrit.and(mandCrit);
        			DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer",closeReqCrit);
        			ArrayList templateDefaultFields = getAllKeysForTemplateFields(null);
    				Iterator fcIter = crDO.getRows("Form_Customizer");//No I18N
        			while(fcIter.hasNext()) {
        				Row frow = (Row) fcIter.next();
        				String fName = (String) frow.get("FIELD_NAME");//No I18N
        				// Template field keys are kept as they are. requestType and service are
        				// renamed to request_type and service_category; every other name is kept
        				// unchanged.
        				if (templateDefaultFields.contains(fName)) {
        					mandFields.add(fName);
						}else if("requestType".equalsIgnoreCase(fName)){//No-I18n
        					mandFields.add("request_type");//No-I18n
						}else if ("service".equalsIgnoreCase(fName)) {//No-I18n
        					mandFields.add("service_category");//No-I18n
						}else if("timespent".equalsIgnoreCase(fName) || "tasks".equalsIgnoreCase(fName) || "checklists".equalsIgnoreCase(fName)){//No-I18n
        					mandFields.add(fName);
        				}else{
	        				mandFields.add(fName);
        				}
        			}
        			CacheUtil.addToCache("CLOSE_REQUEST_FIELDS", mandFields, tableNames);//No I18N
				}
			}
    	}
    	return mandFields;
    }
    
    /**
     * Marks the request read only when it is unread and its technician is the calling user and not
     * an AI agent. ISREAD is written straight to WorkOrderStates. The bean's flag is not changed.
     */
    public void markIsRead(WorkOrder woBean, Long userID, APIRequest apiRequest) throws Exception{
    	if(!woBean.getIsRead()) {
			Long technicianID = woBean.getTechnicianID();
			if(technicianID != null && !UserAPIUtil.getInstance().isAIAgentTech(technicianID) && technicianID.equals(userID) ) { // AIAgent should'nt change isRead to true
				UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
				Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), 0);
				woUpdQuery.setCriteria(wosCriteria);
				woUpdQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
				DataAccessUtil.getInstance().update(woUpdQuery);
				// A READ history entry is written only for GET requests.
				if(apiRequest.operation==EntityOperation.GET) {
					WorkOrderUtil.getInstance().addWOHistoryAndDiff(userID, woBean.getWorkOrderID(), "READ", "ISREAD", "false", "true", null);
				}
		   }
		}
    }
    
    /**
     * On update with the remove flag set, the schedule is removed and no history is written.
     * Otherwise history is added when an on-hold scheduler row exists and one of these holds:
     * there is no old object (add), the old object has no scheduler row, or status, time or
     * comments differ.
     */
    protected void handleOnHoldScheduler(Object woID,DataObject woDO,DataObject oldWODO,Long userId,WorkOrderTransientObject woTransObj,EventType eventType) throws Exception
	{
		logger.log(Level.INFO, "Inside handleOnHoldScheduler method"); //NO I18N
		
		if(eventType == EventType.UPDATE && woTransObj.getRemoveOnHoldScheduler())
		{
    		woUtil.removeOnHoldSchedule((Long)woID);
		}
		else if(woDO.containsTable("ONHOLDSCHEDULER"))
		{
			boolean addOnHoldSchedulerHistory = false;
			Row onHoldSchedulerRow = woDO.getFirstRow("ONHOLDSCHEDULER");
			Long statusId = (Long) onHoldSchedulerRow.get("CHANGESTATUSID");
			Long date = (Long) onHoldSchedulerRow.get("SCHEDULEDTIME");
			String onHoldComments = (String) onHoldSchedulerRow.get("ONHOLDCOMMENTS");
			if(oldWODO == null) { //No I18N
				// sceanrio 1 - Add
				addOnHoldSchedulerHistory = true;
			}
			else if(oldWODO.containsTable("ONHOLDSCHEDULER")) { //No I18N
				// sceanrio ------ > Update
				Row oldOnHoldSchedulerRow = oldWODO.getFirstRow("ONHOLDSCHEDULER");
				Long oldStatusId = (Long) oldOnHoldSchedulerRow.get("CHANGESTATUSID");
				Long oldDate = (Long) oldOnHoldSchedulerRow.get("SCHEDULEDTIME");
				String oldOnHoldComments = (String) oldOnHoldSchedulerRow.get("ONHOLDCOMMENTS");
				// Compared as strings, so null on both sides counts as unchanged.
				if(!(String.valueOf(oldStatusId).equals(String.valueOf(statusId)) && String.valueOf(oldDate).equals(String.valueOf(date)) && String.valueOf(oldOnHoldComments).equals(String.valueOf(onHoldComments)))) {
					// Values changed
					addOnHoldSchedulerHistory = true;
				}
			}
			else{
				// Scenario 2------> old values doesnt present in old wodo
				addOnHoldSchedulerHistory = true;
			}
			if(addOnHoldSchedulerHistory)
			{
				String description = null;
				JSONObject descriptionJson = new JSONObject();
				Locale locale = ResourcesUtil.getInstance().getLocale(userId);
				SDResourceBundle bnd=new SDResourceBundle(locale);
				// Full schedule details are written only when both status and time are set.
				// Otherwise a "no schedule" message is used, in the user's locale. A reason is
				// added in either case when comments exist.
				if(statusId != null && date != null)
				{   
					String statusName = SDUtil.getStatusInternalName(statusId,null);
					String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
					descriptionJson.put("SCHEDULEDTIME", date);//No I18N
					descriptionJson.put("USER", userName);//No I18N
					descriptionJson.put("STATUS", statusName);//No I18N
				}else{
					descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));//No I18N
				}
				if(onHoldComments != null){
					descriptionJson.put("REASON", onHoldComments);//No I18N
				}
				if(descriptionJson != null)
				{
					description = descriptionJson.toString();
				}
				Long operationTime = System.currentTimeMillis();
				if(eventType == EventType.ADD){
					// On add, CREATEDTIME must be set; a null would throw when unboxed.
					Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");
					operationTime = createdTime + 1L;	//Adding + 1ms in adding createdTime so that creation comes first and then onholdscheduler in descending order of operation time.
				}
				DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
				Row historyRow = createWOHistoryRow(woID,userId,"ONHOLDSCHEDULE", operationTime, description);
				// The diff row is tied to the history row through its HISTORYID. It has a null old
				// value and the JSON text as the new value.
				Row historyDiffRow = createWOHistoryDiffRow(historyRow.get("HISTORYID"),"DESCRIPTION",null,description); //NO I18N
			    historyDO.addRow(historyRow);
			    historyDO.addRow(historyDiffRow);
			    // Merged into the transient object instead of being written here.
			    woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
			}
		}
	}
    
    public String getRequestCloseLinkForNotification(Long woID,WorkOrder woBean,Long userID,Long helpdeskId) throws Exception //No I18N
	{
		String link = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl(); //No I18N
		try
		{
			if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE")))
			{
				link = link + "/workorder/CloseRequest.jsp?woID="+woID; //No I18N
				link = link + "&PORTALID="+helpdeskId; //No I18N
			}
			else
			{
				Long passedKey = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "CLOSEAUTHKEY", woID, "WORKORDERID"); //No I18N
				Long encryptionUrlId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "ENCRYPTEDURLID", woID, "WORKORDERID"); //No I18N
				String encodeKey = null;
				Long oboID = woBean.getOBOUserId();
				if(passedKey == null)
				{
					if(encryptionUrlId == null)
					{
						Map params = new HashMap();
						params.put("woID", woID); //No I18N
						// oboID is added only when the on-behalf-of user is the caller.
						if(oboID != null && userID != null && oboID.equals(userID)) {
							params.put("oboID", oboID); //No I18N
						}
						encodeKey = "dcID="+HdNotificationUtil.getInstance().addCloseRequestLink(woID, params); //No I18N
					}
					else
					{
						encodeKey = "dcID="+SecurityUtil.getInstance().getEncodeKey(encryptionUrlId); //No I18N
					}
				}
				else
				{
					encodeKey = "woID="+woID+"&KEY="+passedKey; //No I18N
					if(oboID != null && userID != null && oboID.equals(userID)) {
						encodeKey += "&oboID="+oboID; //No I18N
					}
				}
				link = link + "/workorder/CloseWorkOrder.jsp?"+encodeKey; //No I18N
				link = link + "&PORTALID="+helpdeskId; //No I18N
			}
		}
		catch(Exception e) //No I18N
		{
			logger.log(Level.SEVERE,"Exception while trying to construct close link for requests"); //No I18N
			e.printStackTrace();
		}
		
		logger.log(Level.FINE, "Constructed close link for notification is : {0}", new Object[]{link}); //No I18N
		return link;
	}
    
    /**
     * On add, non-catalog requests always run auto-assign. Catalog requests run it only when
     * assignment does not wait for approval and auto-assign is enabled for service requests;
     * otherwise a technician already set only has its LAT updated. On update, unless the skip flag
     * is set, an unowned request is auto-assigned, and a catalog one that waits for approval only
     * once APPR_STATUSID is approved. IS_CATALOG_TEMPLATE must be set on add.
     */
    protected void invokeTechAutoAssign(Long woID,DataObject woDO,WorkOrder woBean,WorkOrderTransientObject woTransObj,EventType eventType) throws Exception{
		logger.log(Level.INFO, "Inside invokeTechAutoAssign method"); //No I18N
    
    	boolean isTechAssignedByTAA = false;
    	Boolean isCatalogTemplate = (Boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
		Long templateId=(Long)woDO.getFirstValue("WorkOrder", "TEMPLATEID");
		boolean assignTechIfApproved=RequestMLAUtil.getInstance().isAutoAssignTechnician(woID, woBean);
		Long techIDBefTAA=(Long) woDO.getFirstValue("WorkOrderStates" ,"OWNERID");
    	if(EventType.ADD.equals(eventType)){
    		if(!isCatalogTemplate){
    			isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD"); //No I18N
    		}else if(!assignTechIfApproved){
				if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
    				isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD"); //No I18N
    			}else if(techIDBefTAA!=null && TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
    				TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
    			}
    		}
    	}else if(EventType.UPDATE.equals(eventType) && !woTransObj.getSkipTechAutoAssign()){
    		if(techIDBefTAA==null){
    			if(!isCatalogTemplate){
    				isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT"); //No I18N, Tech assigned by TAA
				}else if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
					Long finalStatus=(Long)woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
					logger.log(Level.FINE,"The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}",new Object[]{templateId,assignTechIfApproved,finalStatus});
					if(assignTechIfApproved){
						if(MultiLevelApprovalUtil.approved.equals(finalStatus)){
							isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT"); //No I18N, Tech assigned by TAA
						}
					}else{
						isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT"); //No I18N, Tech assigned by TAA
					}
				}
			}else if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
				// Compares the current owner with the one originally loaded, so LAT is updated
				// only when the owner came from auto-assign.
				Long oldOwnerID=(Long)woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
				if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID)){
					TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
				}
				logger.log(Level.INFO,"Updating LAT Table in Edit");
			}
		}
    	logger.log(Level.INFO, "Technician assigned by TAA: {0}", isTechAssignedByTAA);
    	woTransObj.setIsTechAssignedByTAA(isTechAssignedByTAA);
	}
    
    /** 
     * @description: this method is used to assign a technician onto the ticket. 
     * @param woBean
     * @param woDO
     * @param woTransObj
     * @param operation.
     * @throws Exception
     */
    protected void handleTechnicianAssignment(WorkOrder woBean, DataObject woDO, WorkOrderTransientObject woTransObj, EntityOperation operation) throws Exception{
        logger.log(Level.FINE,"Inside handleTechnicianAssignment method");
    	if (MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null) {
			return;
		}
    	WorkOrder woOldBean = woTransObj.getOldWOBean();
        // On add there is no old technician; on update the old bean must be present.
        Long oldTechID = (EntityOperation.ADD.equals(operation)) ? null : woOldBean.getTechnicianID();
        Long reqIDL = (Long) woDO.getFirstRow("WorkOrder").get("REQUESTERID");
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
        
        Long ownerID = (Long) wosRowNew.get("OWNERID");
        // With no owner, the category's owner is assigned if valid for the site and different from
        // the old technician. When the request has a queue, that owner must also belong to it.
        if(ownerID == null && wosRowNew.get("CATEGORYID")!= null){
            Long cat_ownerID =  DBUtilities.getInstance().getOwnerForCategory((Long) wosRowNew.get("CATEGORYID"));
        
        	if(TechSiteMappingUtil.getInstance().validateSiteTech((Long)woRow.get("SITEID"), cat_ownerID, AIUtil.isZiaAgentEnabled()) && 
        	        !cat_ownerID.equals(oldTechID)){
            	logger.log(Level.INFO, "Technician assigned to ticket based on category. Technician id: {0}",cat_ownerID);
            	
            	if(woDO.containsTable("WorkOrder_Queue"))
            	{
            		Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            		boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupID, cat_ownerID);
            		
            		if(isTechInGroup)
            		{
            			wosRowNew.set("OWNERID", cat_ownerID);
                		wosRowNew.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
                		ownerID = cat_ownerID;
					}
				}
            	else
            	{
            		wosRowNew.set("OWNERID", cat_ownerID);
            		wosRowNew.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
            		ownerID = cat_ownerID;
            	}
        	}
        }
        
        Long templateId=(Long)woDO.getRow("WorkOrder").get("TEMPLATEID");
        // A null approval status counts as approved.
        Boolean isReqApproved=woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")==null || ((Long)woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")).equals(MultiLevelApprovalUtil.approved);
        // When assignment waits for approval, the owner is recorded through markTechnician and
        // then cleared from both the row and the bean. This applies on add, on a template change,
        // or when the request is unapproved and had no technician before business rules.
        if (RequestMLAUtil.getInstance().isAutoAssignTechnician(woBean.getWorkOrderID(), woBean) && ownerID != null
                && (EntityOperation.ADD.equals(operation) || (woTransObj.getIsTemplateChanged() || (!isReqApproved && woTransObj.getTechBeforeApplyingBR() == null )))) {
            String mode = (EntityOperation.ADD.equals(operation)) ? "Add" : "Update";
            WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO, mode);
            wosRowNew.set("OWNERID", null);
            wosRowNew.set("ASSIGNEDTIME", Long.valueOf(0l));
            woBean.setTechnicianID(null);
			woBean.setAssignedTime(0L);
            ownerID = null;
        }        
        // A backup technician is applied only when the owner actually changed.
        if (ownerID != null && !ownerID.equals(oldTechID)) {
            woUtil.assignBackUpTech(woDO, ownerID);
        }
        // Pushes all changes made to the states row into the data object.
        woDO.updateRow(wosRowNew);
    }
}
