package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    /**
     * Returns true only when auto-assign is on globally, on for this operation and passes the
     * apply-to check. If exceptions are not allowed, that is enough. Otherwise the exception
     * criteria decide, and any other path returns false.
     */
    public boolean canApplyTechAutoAssign(DataObject wodo, String reqOperation) throws Exception{
    	 if ( (TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()) && TechAutoAssignUtil.getInstance().isTAAEnabledForThisOp(wodo,  reqOperation)  
    			 && (TechAutoAssignUtil.getInstance().canDoTAAAfterApplyToCheck(wodo,  reqOperation) ) ){
    		if(!TechAutoAssignUtil.getInstance().isTAAExceptionsAllowed()){
    			logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
    			return true;
    		}
			 // The QueueDefinition row is added to this clone, not to wodo, so the exception
			 // criteria can test queue fields without the caller's DataObject gaining a row.
			 DataObject cloneDo =(DataObject) wodo.clone();
			 if(cloneDo.containsTable("WorkOrder_Queue")){
				 Long woGroupID =(Long)cloneDo.getFirstValue("WorkOrder_Queue", "QUEUEID"); 
				 // The row for this request's queue is picked out of the full queue definition
				 // set. If no definition matches, the criteria are evaluated without it.
				 DataObject queueDefinition = QueueUtil.getInstance().getAllQueuesDO(Long.valueOf(-1));
				 if(queueDefinition!=null && queueDefinition.containsTable("QueueDefinition")){
				 Row qRow =	queueDefinition.getRow("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),woGroupID,0,false));
				 if(qRow!=null){
					 cloneDo.addRow(qRow);
				 }
				 }
				 
			 }
            // With EXCLUDE, auto-assign applies when the request does not match the exceptions.
            // With INCLUDE, it applies only when it matches. Any other configured value never
            // returns true here.
            String criteria = GlobalConfigUtil.getInstance().getGlobalConfigValue("RULES_CRITERIA", "TECHAUTOASSIGN");
            boolean isMatching = reqMatchesException(cloneDo);
            if ( (("EXCLUDE".equals(criteria)) && (! isMatching))  || (("INCLUDE".equals(criteria)) 
            		&& (isMatching))   ) {
            	  logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            // Reached only when auto-assign is not applied, so wodo must hold a WorkOrderStates
            // row at this point. getOriginalValue gives the owner before the pending edit, so EDIT
            // updates LAT only for a technician that auto-assign itself placed.
            Long ownerID = (Long) (wodo.getRow("WorkOrderStates")).get("OWNERID");
            Long oldOwnerID = (Long) (wodo.getRow("WorkOrderStates")).getOriginalValue("OWNERID");
            if(ownerID   != null){
            	if( reqOperation!=null && reqOperation.equals("ADD")){
            		TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);             			
            	}
            	else if(reqOperation!=null && reqOperation.equals("EDIT")){
            		if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(ownerID,oldOwnerID)){
         	         TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
            		}
            	}               		
            }        
    	    	}
         logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "false");

    	return false;
    	
    }
    
    /**
     * Returns false both when no exception criteria are configured and when evaluating them
     * throws. A broken criteria therefore counts as no match, which under EXCLUDE lets auto-assign
     * proceed.
     */
    public boolean reqMatchesException(DataObject wodo)  {  
	   	boolean matches = false;
    	Long queryID = null;
    	try{  
        Criteria queryCriteria = (TechAutoAssignUtil.getInstance().getTAAExceptionCriteria());
        logger.log(Level.FINE, "The Total Criteria is ::{0}", queryCriteria);
        if (queryCriteria == null) {
          return false;
        }
         matches = matches(wodo, queryCriteria);    
    	}
        catch (Exception ex) {
        ex.printStackTrace();
        logger.log(Level.SEVERE, "Exception in reqMatchesException::{0}", ex);
        } 
    	
    	logger.log(Level.FINE, "returning reqMatchesException {0}", matches);

    	return matches;
    }
    public boolean updateApprovalDetails(HttpServletRequest request,String woID,String module)throws Exception
    {
	 ApprovalBean approvalForm=ApprovalUtil.getInstance().getApprovalBeanForUpdateAction(request, module); 
	return updateApprovalDetails(approvalForm,woID,module);
		
    }
    /**
     * With no user in the API context, the approval action is taken as the system user. woID and
     * the approval id must be numeric strings, or Long.parseLong throws NumberFormatException.
     */
    public boolean updateApprovalDetails(ApprovalBean approvalForm,String woID,String module)throws Exception
    {
    	logger.log(Level.FINE, "Inside updateApprovalDetails...");
    	boolean isApproved = false;
    	
    	Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		boolean asSystemUser = false;
		if(loggedInUserId == null)
		{
			asSystemUser = true ;
		}
		
   	 isApproved = RequestMLAUtil.getInstance().takeApprovalAction(Long.parseLong(woID),approvalForm.getApprovalLevelId(),Long.parseLong(approvalForm.getApprovalId()), approvalForm.getApprovalAction(),approvalForm.getComment(),asSystemUser,null); 
	  
    	return isApproved;
    }
    /**
     * Loads one non-deleted SLA with its escalations, select query, escalation targets and OLA.
     */
    public DataObject getSLADOForServiceTemplate(Long slaId) throws Exception{
		logger.log(Level.FINE,"inside getSLADO for slaID {0}",slaId);
		
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
		
		String joinCol11[] = new String[]{"SLAID"};
		String joinCol12[] = new String[]{"SLAID"};
		Join join1 = new Join("SLADefinition","SLAEscalation", joinCol11, joinCol12, 2);
		sqi.addJoin(join1);
		
		String joinCol41[] = new String[]{"SLAID"};
		String joinCol42[] = new String[]{"SLAID"};
		Join join4 = new Join("SLADefinition","SLA_SelectQuery", joinCol41, joinCol42, 2);
		sqi.addJoin(join4);
		
		String joinCol51[] = new String[]{"ESCALATETOID"};
		String joinCol52[] = new String[]{"ESCALATETOID"};
		Join join5 = new Join("SLAEscalation","EscalateToMediator", joinCol51, joinCol52, 2);
		sqi.addJoin(join5);
		
		String joinCol61[] = new String[]{"ESCALATETOID"};
		String joinCol62[] = new String[]{"ESCALATETOID"};
		Join join6 = new Join("EscalateToMediator","EscalateToN", joinCol61, joinCol62, 1);
		sqi.addJoin(join6);
		
		Join olaJoin = new Join("SLADefinition","OLADefinition",new String[]{"SLAID"},new String[]{"SLAID"},1);
		sqi.addJoin(olaJoin);
		
		sqi.addSelectColumn(Column.getColumn("SLADefinition","*"));
		sqi.addSelectColumn(Column.getColumn("SLAEscalation" , "*"));
		sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery" , "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator" , "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN" , "*"));
		sqi.addSelectColumn(Column.getColumn("OLADefinition" , "*"));
		
		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"),slaId,0));
		// Reads the criteria set on the line above and ANDs the deleted check onto it, so the two
		// lines must stay in this order.
		sqi.setCriteria(sqi.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), false, 0)));
		
		SortColumn sc = new SortColumn(Column.getColumn("SLADefinition","ORDERID"),true);
        sqi.addSortColumn(sc);
        
		DataObject slaDO = DataAccessUtil.getInstance().get(sqi);
		logger.log(Level.FINE,"SLA data for slaId {0} : {1}",new Object[] {slaId, slaDO});
		return slaDO;
	}
    
    public Integer getCountForView(String viewName, Long userID) throws Exception{
		return getCountForView(viewName, null, userID);
	}
    
    /**
     * The count comes from an internal call to requests/_total_count filtered by view name. It is
     * 0 when the response has no _total_count object, and optInt also yields 0 when "requests" is
     * absent.
     */
    public Integer getCountForView(String viewName,String globalViewName, Long userID) throws Exception{
    	
    	JSONObject inputJSON=new JSONObject();
    	
    	JSONObject listInfo=new JSONObject();
    	
    	JSONObject filterBy = new JSONObject();
    	filterBy.put("name", viewName);
		listInfo.put("filter_by", filterBy);
    	inputJSON.put("list_info", listInfo);
    	
    	APIRequest internalRequest = SDPAPIUtil.invokeConvenienceOperation("request", null, "requests/_total_count", EntityOperation.GET, inputJSON, userID, "total_count", null, true, true, true, false, null,false);
    	JSONObject result = internalRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("_total_count");
        
    	if (null != result) {
    		return result.optInt("requests");
    	}
    	
    	return 0;
    }
    
    /**
     * A status qualifies only if it exists and is both stop-clock and pending. A status with just
     * one of the two flags is rejected.
     */
    public boolean isStopTimerStatusValid(Long stopTimerStatus) throws Exception{
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, 0);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),(Object)stopTimerStatus,0);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition",statusCr);
        if(it.hasNext()){
            return true;
        }
        return false;
    }
   
    /**
     * Each guard returns early. The timer stops only when the feature is not set to "false", the
     * approval status is of pending type, and the request currently sits in a pending status, so
     * other requests keep their status.
     */
    public void stopTimer(Long woID) throws Exception{
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        if("false".equals(stopTimerConfig)){
            return;
        }
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woID);
        if(!RequestMLAUtil.getInstance().isStatusTypePending(finalStatus)){
            return;
        }
        Long stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
        // An invalid configured stop status is replaced by the "Onhold" status, and that
        // replacement is written back to the configuration, so later calls skip this step.
        if(!isStopTimerStatusValid(stopTimerStatus)){
            stopTimerStatus = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
            ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
        }
        
        String currentStatusID = getInstance().getWorkOrderStatus(woID.toString());
        if(currentStatusID==null){
            return;
        }
        
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),(Object)new Long(currentStatusID),0);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition",statusCr);
        if(!it.hasNext()){
            return;
        }
        
        logger.log(Level.INFO,"Request stop timer invoked for woID : {0} stop status id : {1}",new Object[]{woID,stopTimerStatus});
        // The status change runs as the system user and is tagged as the send-approval internal
        // operation.
        WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, HdServiceDeskUtil.getInstance().getSystemUser(), stopTimerStatus, null,true,null, WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL);
    }
    
    /**
     * Both lookups are cached. The WorkOrderStates flag is cached as a Boolean and registered with
     * no dependent tables. The Form_Customizer result is tied to that table. Any exception yields
     * false.
     */
    public boolean showIMFiltersForRequesters(){
        try{
            Boolean wos =(Boolean) CacheUtil.getFromCache("IM_WORKORDERSTATES");
            if(wos==null){
                Criteria wosC = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"),0,1);
                SelectQuery  sq = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITING_STATUS"));
                sq.addSortColumn(new SortColumn(new Column("WorkOrderStates", "WORKORDERID"),true));
                DataAccessUtil.setRangeWithSort(sq,new Range(1,1),new SortColumn[0]);
                DataObject wosD = DataAccessUtil.getInstance().get("WorkOrderStates", wosC);
                if(wosD.isEmpty()){
                    wos = Boolean.FALSE;
                }else{
                    wos = Boolean.TRUE;
                }
                ArrayList tables = new ArrayList();
                CacheUtil.addToCache("IM_WORKORDERSTATES", wos, tables);
            }
            // A true flag short-circuits, so the Form_Customizer lookup runs only when no matching
            // WorkOrderStates row exists.
            if(wos){
                return true;
            }
            DataObject dob = (DataObject)CacheUtil.getFromCache("IM_FORM_CUSTOMIZER");
            if(dob== null){
                Criteria formCust = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),"editor",0);
                formCust = formCust.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"),-1,1));
                dob = DataAccessUtil.getInstance().get("Form_Customizer", formCust);
                ArrayList tables = new ArrayList();
                tables.add("Form_Customizer");
                CacheUtil.addToCache("IM_FORM_CUSTOMIZER", dob, tables);
            }
            if(dob.isEmpty()){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Increments the request count on associated CIs only for created or copied requests that
     * carry CIs and are in a pending status. Edits never change the count here.
     */
    public void updateCMDB(String operation, WorkOrder newBean)throws Exception {
        if(sdUtil.isCMDBEnabled()) {
            Long statusID = newBean.getStatusID();
            if( (operation.equals("CreateRequest") || operation.equals("CopyRequest")) && newBean.getConfItems() != null && sdUtil.getIsPending(statusID)) {
                Long[] newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDsfromBean(newBean);
                if(newCIs.length > 0){
                    HdCMDBUtil.getInstance().incrementCount(newCIs,"Request");
                }
            }

        }
    }
    
    /**
     * Null-aware inequality. For example, (5, 5) and (null, null) give false, while (5, 7), (null,
     * 5) and (5, null) give true.
     */
    public boolean isFieldChanged(Long oldId,Long newId){
    boolean isFieldChanged = false;
    if(oldId != null && newId != null){
    	if(!oldId.equals(newId)){
    		isFieldChanged = true ;
    	}
    }
    else if((oldId == null && newId != null) || (oldId != null && newId == null)){
    	isFieldChanged = true ;
    }
    return isFieldChanged ;
    }
    
    /**
     * Returns one Hashtable per draft on the work order, newest LASTUPDATEDTIME first. DRAFTID is
     * a String, USERNAME is the author's FIRST_NAME and LASTUPDATEDTIME is the raw long value.
     */
    public Vector getDrafts(Long woID) throws Exception{

	String draftID = null;
	Long user_id = null;
	long updateTime = 0;
	String userName = null;
	Iterator iter = null;
	Row draftsRow = null;
	

	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
	sql.addSelectColumn(Column.getColumn(null,"*"));	
	sql.addSortColumn(new SortColumn(Column.getColumn("Drafts","LASTUPDATEDTIME"), false));
	Join join = new Join("Drafts_Notification", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 2);
	Join join2 = new Join("Drafts_Notification", "Drafts", new String[]{"DRAFTID"}, new String[]{"DRAFTID"}, 2);
	sql.addJoin(join);
	sql.addJoin(join2);
	Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, 0);
	sql.setCriteria(crit);

	DataObject dataObject = DataAccessUtil.getInstance().get(sql);
	iter = dataObject.getRows("Drafts_Notification");
	Vector v = new Vector();
	if(iter != null)
	{
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US);
	    while(iter.hasNext())
	    {
    		Hashtable h = new Hashtable();
    		Row row = (Row)iter.next();
    		draftID = row.get("DRAFTID").toString();
    		user_id = (Long)row.get("USERID");
    		draftsRow = new Row("Drafts");
    		draftsRow.set("DRAFTID",new Long(draftID));
    		// Finds the Drafts row whose DRAFTID matches, using a template row as the match key.
    		Iterator draftItr = dataObject.getRows("Drafts",draftsRow);
    		if(draftItr.hasNext())
    		{ draftsRow=(Row)draftItr.next(); }
    		updateTime = Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
    		dateFormatter.format(updateTime);

    		Row aaaRow = null;
    		Iterator aaaItr = dataObject.getRows("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),user_id,0));
    		if(aaaItr.hasNext())
    		{aaaRow =(Row)aaaItr.next();}
    		userName = (String)aaaRow.get("FIRST_NAME").toString();

    		h.put("DRAFTID",draftID );
    		h.put("USERNAME", userName);
    		h.put("USERID",user_id);
    		h.put("LASTUPDATEDTIME",updateTime);
    		// Hashtable rejects null values, so REPLY_TYPE is added only when present.
    		if(row.get("REPLY_TYPE")!=null)
    		    h.put("REPLY_TYPE",(String)row.get("REPLY_TYPE"));
    		v.add(h);
	    }
	}
	return v;
    }
    
    /**
     * Consumes the iterator and resets the given column to false on every listed work order in a
     * single update. Each row must carry a WORKORDERID.
     */
    public void detachMappedIncidents(Iterator woIdList,String columnName)throws Exception{
    Row r = null;
	ArrayList woArrayList = new ArrayList(); 
	while(woIdList.hasNext()){
	    r=(Row)woIdList.next();
		long workorderid = Long.valueOf(r.get("WORKORDERID").toString());
		woArrayList.add(workorderid);
	    }
    // reset the mapped column for the detached work orders
    updateWorkOrder_MappedFields(columnName,false,woArrayList);
  }
/**
* Sets the given boolean column on the work order with the given id.
*/
  public void updateWorkOrder_MappedFields(String columnName,boolean isAvailability,long workorderid)throws Exception{
    UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
    Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0); 
    mappedFieldUpdateQuery.setCriteria(c1);
    mappedFieldUpdateQuery.setUpdateColumn(columnName,isAvailability);
    ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
  }
  
    public DataObject getDataObjectForTable(String tableName,String columnName,String search)throws Exception{
	   	Criteria criteria = new Criteria(Column.getColumn(tableName,columnName),search,0);
      	DataObject dataObject = DataAccessUtil.getInstance().get(tableName,criteria);
		return dataObject;
         
    }
  /* Sets the given integer column on the work order with the given id. */
    
   public void updateWorkOrder_MappedFields(String columnName, int intStatus, long workorderid) throws Exception{
    UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
    Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0); 
    mappedFieldUpdateQuery.setCriteria(c1);
    mappedFieldUpdateQuery.setUpdateColumn(columnName,intStatus);
    ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
  }

  /**
   * One update covers every id in the list instead of one query per work order.
   */
  public void updateWorkOrder_MappedFields(String columnName,boolean isAvailability,ArrayList workorderid)throws Exception{
    UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
    Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid.toArray(), 8); 
    mappedFieldUpdateQuery.setCriteria(c1);
    mappedFieldUpdateQuery.setUpdateColumn(columnName,isAvailability);
    ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
  }
  
  /**
   * Sets both ACTUAL_SLA times on the WorkOrder row in memory only, and the caller must persist
   * woDO. Both stay 0 when the row has no SLA or no SLA details are found.
   */
  public void handle_ActualSLATime(DataObject woDO) throws Exception{
	  
	    Row woRow = woDO.getRow("WorkOrder");
	    Long updated_SLA = (Long)woRow.get("SLAID");
	    Long sladefinitionTime=0L;
	    Long resSLAdefinitionTime=0L;
	    
	  if(updated_SLA == null){
		  woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
		  woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
	  }
	 else {
		  Long updated_site = (Long)woRow.get("SITEID");
		  Long createdtime = (Long)woRow.get("CREATEDTIME");
		  Boolean is_service_request = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
		  
		  HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA,updated_site, "SLA", null, is_service_request);
		  // The response time uses the FR_SLA details of the same SLA, while the resolution time
		  // uses the SLA details.
		  HashMap resSLADetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA,updated_site, "FR_SLA", null, is_service_request);
		  
		  
		  if (slaDetails != null) {
			  
			    Long groupId = null;
		        // The work order's queue, when present, selects the operational hours. Without it,
		        // only the site is passed.
		        if(woDO.containsTable("WorkOrder_Queue")){
		        	groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
		        }
		    	
			  
			  OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(updated_site, groupId);

		      OperationalHourUtil.OperationalHour siteOH = oh.getBaseOperationalHours();
	            
			  // Both durations are measured against the base operational hours of the site and
			  // queue, not against round-the-clock time.
			  sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails, siteOH);
			  resSLAdefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(resSLADetails, siteOH);
			  
			  woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
			  woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
			  
	  	 }
		  else {
			  	woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
		        woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
		  }
	  } 
  }
  }
