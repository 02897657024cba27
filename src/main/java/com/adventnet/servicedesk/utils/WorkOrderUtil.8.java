package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil
{
    private HdServiceDeskUtil sdUtil=null;
    private static Logger logger=Logger.getLogger(WorkOrderUtil.class.getName());
    /**
     * Compares the old and new space IDs and adds history rows to the caller's historyDO. Nothing
     * is written to storage here. A null array counts as empty.
     */
    public void updateHistory4WOToSpace(Long[] newSpaces, Long[] oldSpaces, Long woID, Long userID, DataObject historyDO)throws Exception{
        ArrayList<Long> newList=new ArrayList<Long>();
        ArrayList<Long> oldList=new ArrayList<Long>();
        if(newSpaces!=null){
            for (Long nl: newSpaces) {
                newList.add(nl);
            }
        }
        else{
            newSpaces=new Long [0];
        }
        if(oldSpaces!=null){
            for (Long ol: oldSpaces) {
                oldList.add(ol);
            }
        }
        else{
            oldSpaces=new Long [0];
        }
        // One timestamp is shared so every row from this change carries the same time.
        Long timeStamp = new Long(System.currentTimeMillis());
        // This branch runs only when all spaces were removed and none added. Two empty arrays fall
        // through to the else branch, which finds no differences and adds nothing.
        if(oldSpaces.length>0 && newSpaces.length==0){  // space association is set to null directly
            Row history4None=new Row("WorkOrderHistory");
            history4None.set("WORKORDERID", woID);
            history4None.set("OPERATIONOWNERID", userID);
            history4None.set("OPERATIONTIME",timeStamp);
            history4None.set("OPERATION", "SPACE_SET_TO_NULL");
            historyDO.addRow(history4None);
        }
        else {  // space association other than empty
            String addedSpaces ="";
            String deletedSpaces="";
            // Example: old [1,2] and new [2,3] give added "3" and deleted "1". A duplicate in
            // newSpaces is listed twice.
            for(Long term:newList){
                if(!oldList.contains(term)){
                    addedSpaces=addedSpaces+term.toString()+",";
                }
            }
            if(addedSpaces.length()>0){
                // Drops the trailing comma, so "3,4," becomes "3,4".
                addedSpaces=addedSpaces.substring(0, addedSpaces.length()-1);
                Row history4Add=new Row("WorkOrderHistory");
                history4Add.set("WORKORDERID", woID);
                history4Add.set("OPERATIONOWNERID", userID);
                history4Add.set("OPERATIONTIME",timeStamp);
                history4Add.set("OPERATION", "SPACE_ASSOCIATED");
                historyDO.addRow(history4Add);

                Row updatedRow = new Row("WorkOrderHistoryDiff");
                // The diff row points at its history row through HISTORYID.
                updatedRow.set("HISTORYID", history4Add.get("HISTORYID"));
                updatedRow.set("COLUMNNAME", "SPACEID");
                updatedRow.set("CURRENT_VALUE", addedSpaces);
                historyDO.addRow(updatedRow);
            }
            for(Long term:oldList){
                if(!newList.contains(term)){
                    deletedSpaces=deletedSpaces+term.toString()+",";
                }
            }
            if(deletedSpaces.length()>0){
                deletedSpaces=deletedSpaces.substring(0, deletedSpaces.length()-1);
                Row history4Del=new Row("WorkOrderHistory");
                history4Del.set("WORKORDERID", woID);
                history4Del.set("OPERATIONOWNERID", userID);
                history4Del.set("OPERATIONTIME",timeStamp);
                history4Del.set("OPERATION", "SPACE_DETACHED");
                historyDO.addRow(history4Del);
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("HISTORYID", history4Del.get("HISTORYID"));
                updatedRow.set("COLUMNNAME", "SPACEID");
                updatedRow.set("CURRENT_VALUE", deletedSpaces);
                historyDO.addRow(updatedRow);
            }
        }
    }

    public boolean requestHoldOperation(DataObject woDO, String operation,HttpServletRequest request,String stat) throws Exception
    {
    	return requestHoldOperation(null, woDO, operation, request, stat);
    }

    public boolean requestHoldOperation(Long workID,DataObject woDO, String operation,HttpServletRequest request,String stat) throws Exception
    {
    	return requestHoldOperation(null, woDO, operation, request, stat, null);
    }
    
    /**
     * Hold adds an open RequestOnHold row, where an ENDTIME of 0 marks the hold as still open.
     * Unhold closes the oldest open hold and pushes the due times back by the working time spent
     * on hold. Returns false when woDO is empty or has no WorkOrder, when a hold is already open,
     * or when operation is neither "hold" nor "unhold". Exceptions are logged and rethrown.
     */
    public boolean requestHoldOperation(Long workID,DataObject woDO, String operation,HttpServletRequest request,String stat, DataObject dueBytimeLogDO) throws Exception
    {
        logger.log(Level.FINE," Start of requestHoldOperation Status={0}", stat);
        Long woID = null;
        boolean result=false;
        boolean isStatusMand=false;
        try
        {
            // The literal "Status" is mapped to the Open or Onhold status ID. Any other value must
            // be a numeric status ID, because new Long(stat) parses it later.
            if((stat!=null)&& stat.equals("Status"))
            {
                if((operation != null) && operation.equals("unhold"))
                {
                    stat = sdUtil.getStatusID("Open").toString();
                }
                else
                {
                    stat = sdUtil.getStatusID("Onhold").toString();
                }
            }
            String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
            if((statusChangeCommentMand!=null) && "true".equals(statusChangeCommentMand))
            {
                isStatusMand=true;
            }
            if(!woDO.isEmpty() && woDO.containsTable("WorkOrder"))
            {
                Row woRow = null;
                Row wosRow = null;

                // With no workID, the first WorkOrder and WorkOrderStates rows in woDO are used.
                if(workID==null){
                	woRow = woDO.getRow("WorkOrder");
                	wosRow=woDO.getRow("WorkOrderStates");
                }
                else{
                	Criteria cr1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID, 0);
                	Criteria cr2 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID, 0);
                	woRow = woDO.getRow("WorkOrder", cr1);
                	wosRow=woDO.getRow("WorkOrderStates", cr2);
                }

                // These casts unbox, so a null in any of these columns throws
                // NullPointerException.
                boolean isOD = (Boolean) wosRow.get("ISOVERDUE"); 
                boolean isFrOD = (Boolean) wosRow.get("IS_FR_OVERDUE");
                boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                long dueByT = (Long) woRow.get("DUEBYTIME");
                Long siteId =  (Long)woRow.get("SITEID");
                // A due time of 0 or less means there is none. It is treated as overdue, so the
                // hold gets ISAFTEROVERDUE and a later unhold leaves the due times alone.
                if(dueByT <= 0)
                {
                    isOD = true;
                }
                Long groupId =null;
                if(woDO.containsTable("WorkOrder_Queue"))
                {
                    groupId = (Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                }
                Long prevCompletedTime = (Long) woRow.get("COMPLETEDTIME");
                String prevStatusID=null;
        		if(wosRow.get("STATUSID") !=null){
        			prevStatusID=((Long)wosRow.get("STATUSID")).toString();
        		}
        		// moving the request to the resolved state ends the hold
        		if((stat!=null) && stat.equals(sdUtil.getStatusID("Resolved").toString())){
                	operation="unhold";
                }
                // operation must be non-null here unless stat was the Resolved ID.
                if(operation.equals("hold"))////////////////////HOLD OPERATION OF REQUEST////////////////
                {
                	logger.log(Level.FINE,"requestHoldOperation >>>  operation hold  started ###");
                    result = true;
                    boolean isOnholdRowExist=false;
                    // The open-hold lookup needs a Long ID. Otherwise no open hold is assumed.
                    if(woRow.get("WORKORDERID") instanceof Long)
                    {
                    	Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"),woRow.get("WORKORDERID"), 0);
                        reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), 0L, 0));
                        isOnholdRowExist = !DataAccessUtil.getInstance().get("RequestOnHold", reqHoldCr).isEmpty();
                    }
                    // A second hold while one is open is refused and changes nothing.
                    if(isOnholdRowExist)
                    {
                    	return false;
                    }
                    Row reqHoldRow = new Row("RequestOnHold");
                    reqHoldRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                    // If the previous status was neither pending nor Resolved, the hold starts at
                    // COMPLETEDTIME rather than now.
                    if (prevStatusID!=null && !sdUtil.getIsPending(new Long(prevStatusID)) && !prevStatusID.equals(sdUtil.getStatusID("Resolved").toString())) 
            		{
            			reqHoldRow.set("STARTTIME", prevCompletedTime);
            		}
            		else
            		{
            		    reqHoldRow.set("STARTTIME", new Long(System.currentTimeMillis()));
            		}
                    if(isOD)
                    {
                        reqHoldRow.set("ISAFTEROVERDUE", true);
                    }
                    DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                    reqHoldDO.addRow(reqHoldRow);
                    // The row goes into the caller's woDO and is persisted with it, not here.
                    woDO.addRow(reqHoldRow);

                    wosRow.set("STATUSID", new Long(stat));
                    if(isStatusMand && request!=null && request.getParameter("desc")!=null)
            			addStatusCommentInfo(request.getParameter("desc").toString());
                    woDO.updateRow(wosRow);
                }
                else if(operation.equals("unhold"))
                {
                	woID = (Long)woRow.get("WORKORDERID");
                	Long slaID = (Long)woRow.get("SLAID");
                	// The SLA flags decide whether the delta ignores operational hours, holidays
                	// and weekends. With no SLA details, all three stay false.
                	HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
                	boolean isOverRideOH = false;
                	boolean isOverRideHolidays = false;
                	boolean isOverRideWeekends = false;
                	if(slaDetails != null)
                	{
                		isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                		isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                		isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                	}
                	ServiceDeskUtil.getInstance().getTimeZone(siteId);

                    logger.log(Level.FINE,"requestHoldOperation >>> UnHold operation starting #### for workorder: {0} slaID: {1}", new Object[]{woID, slaID});
                    result = true;
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
                    sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
                    // Ascending STARTTIME puts the oldest open hold first, so the delta covers the
                    // whole span since the hold began.
                    SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "STARTTIME"), true);
                    sq.addSortColumn(sc);
                    Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woID, 0);
                    reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), 0L, 0));
                    sq.setCriteria(reqHoldCr);
                    logger.log(Level.FINE,"SQL is : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(sq)});
                    DataObject reqHoldDO = DataAccessUtil.getInstance().get(sq);
                    Boolean AfterOD = null;
                    long workingDelta = 0L;
                    JSONArray onHoldCalculation = new JSONArray();
                    if (reqHoldDO.containsTable("RequestOnHold"))
                    {
                        int noRows =  reqHoldDO.size("RequestOnHold");
                        Row reqHoldFirstRow = reqHoldDO.getFirstRow("RequestOnHold");
                        AfterOD = (Boolean) reqHoldFirstRow.get("ISAFTEROVERDUE");
                        long startTime = (Long) reqHoldFirstRow.get("STARTTIME");
                        long endTime = System.currentTimeMillis();
                        // Only working time counts. onHoldCalculation gathers the breakdown for
                        // the due-time log.
                        workingDelta = OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, groupId, isOverRideOH, isOverRideWeekends, isOverRideHolidays, null, onHoldCalculation);
                        reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                        removeOnHoldSchedule(woID);
                        reqHoldDO.updateRow(reqHoldFirstRow);
                        logger.log(Level.FINE, "updated reqHoldDO :{0}", new Object[]{reqHoldDO});
                        
                        logger.log(Level.FINE,"workingDelta---> {0} <---AfterOverDue---> {1}", new Object[]{workingDelta, AfterOD});
                        ResourcesUtil.getInstance().update(reqHoldDO);
                        // This runs after the oldest hold was saved with a nonzero ENDTIME, so
                        // reqHoldCr now matches only the other open holds and deletes them.
                        // Deleting before the update would remove the hold that was just closed.
                        if (noRows >1) 
                        {
                        	logger.log(Level.FINE, "REQUESTONHOLD Delete Criteria is {0}", new Object[]{reqHoldCr});
                        	ResourcesUtil.getInstance().delete(reqHoldCr);
                        }
                        
                    }
                    Long oldStatus = (Long)getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
                    // Due times are pushed back only when the hold began before overdue and the new or old status is a pending one.
                    if ((AfterOD == null || !AfterOD)&& workingDelta != 0 && (sdUtil.getIsPending(new Long(stat)) || sdUtil.getIsPending(oldStatus))) 
                    {
                    	Long dueByTime_Old = (Long)woRow.get("DUEBYTIME");
                    	Long resTime_Old = (Long)woRow.get("FR_DUETIME");
                    	Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
                    	logger.log(Level.FINE, " dueByTime_Old {0}", new Object[]{dueByTime_Old});
                    	// The resolution due time moves only with an SLA and a positive old due
                    	// time. findTime receives the old time and the working delta.
                    	if(slaID != null && dueByTime_Old > 0)
                    	{
                    		DataObject logDataObject = DataAccessUtil.getInstance().constructDataObject();
                    		Row dueRow = new Row("DueByTimeLog");
                    		JSONObject dueByTimeLog = new JSONObject();
                    		dueByTimeLog.put("onhold_calculation", onHoldCalculation);
                    		JSONObject slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaID, slaDetails, "SLA", siteId, null, isCatalogTemplate);
                    		dueByTimeLog.put("sla_details", slaDetailsData);
                    		woRow.set("DUEBYTIME", SLAUtil.getInstance().findTime(dueByTime_Old, workingDelta, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog));
                    		dueByTimeLog.put("old_duebyTime", dueByTime_Old);
                    		dueRow.set("TYPE", "SLA");
                    		dueRow.set("OPERATION", operation);
                    		dueRow.set("DUEBYTIME", woRow.get("DUEBYTIME"));
                    		dueRow.set("LOGJSON", dueByTimeLog);
                    		logDataObject.addRow(dueRow);
                    		// The log row goes to the caller's dueBytimeLogDO when one is given.
                    		// Otherwise it is handed to setDueByTimeLogToTrans.
                    		if(dueBytimeLogDO != null){
                    			dueBytimeLogDO.addRow(dueRow);
                    		} else{
                    			WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDataObject);
                    		}
                    	}
                    	// The first-response due time moves only when it is not already overdue,
                    	// is set, and has no response yet (RESPONDEDTIME 0). A null in these
                    	// columns throws on unboxing.
                    	if(!isFrOD && resTime_Old > 0 && respondedTime == 0)
                    	{
                    		DataObject logDataObjectForFr = DataAccessUtil.getInstance().constructDataObject();
                    		Row dueRowForFr = new Row("DueByTimeLog");
                            JSONObject dueByTimeLog = new JSONObject();
                    		dueByTimeLog.put("onhold_calculation", onHoldCalculation);
                    		JSONObject slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaID, slaDetails, "FR_SLA", siteId, null, isCatalogTemplate);
                    		dueByTimeLog.put("sla_details", slaDetailsData);
                    		woRow.set("FR_DUETIME", SLAUtil.getInstance().findTime(resTime_Old, workingDelta, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog));
                    		dueByTimeLog.put("old_fr_duebyTime", resTime_Old);
                    		dueRowForFr.set("TYPE", "FR_SLA");
                    		dueRowForFr.set("OPERATION", operation);
                    		dueRowForFr.set("DUEBYTIME", woRow.get("FR_DUETIME"));
                    		dueRowForFr.set("LOGJSON", dueByTimeLog);
                    		logDataObjectForFr.addRow(dueRowForFr);
                    		if(dueBytimeLogDO != null){
                    			woDO.addRow(dueRowForFr);
                    		} else{
                    			WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDataObjectForFr);
                    		}
                    	}
                    }
           			if(isStatusMand && request!=null && request.getParameter("desc")!=null)
            			addStatusCommentInfo(request.getParameter("desc").toString());
                    // The status is set after the due times are adjusted. Both rows are only
                    // updated in woDO, and the caller persists them.
                    wosRow.set("STATUSID", new Long(stat));
                    woDO.updateRow(woRow);
                    woDO.updateRow(wosRow);
                }
                // The attribute holds the final operation, which is "unhold" when stat was the
                // Resolved ID.
                if(request!=null)
                	request.setAttribute("reqHold", operation);
            }
        }
        catch(Exception e)
        {
            result = false;
            logger.log(Level.SEVERE,"  Exception while trying to hold/unhold request ",e);
            throw e;
        }
        logger.log(Level.FINE," End of requestHoldOperation ");
        return result;
    }
    public DataObject createHistory(DataObject woDO,Long userID,String operation,Long ownerID){
    	return createHistory(woDO, userID, operation, ownerID, null);
    }

    /**
     * Adds one WorkOrderHistory row per WorkOrderStates row in woDO. Returns null on any
     * exception, which is logged and not rethrown. Also returns null when an ASSIGN keeps the same
     * owner, and one such row suppresses the history for all rows.
     */
    public DataObject createHistory(DataObject woDO,Long userID,String operation,Long ownerID, String desc){
        try {
            logger.log(Level.FINE,"operation: {0} ownerID: {1}",new Object[]{operation,ownerID});
            Boolean logHistory=true;
            Iterator it =woDO.getRows("WorkOrderStates");
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            while(it.hasNext()){
                Row row = (Row)it.next();
                Row historyRow=new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", row.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID", userID);
                historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", operation);
                historyRow.set("DESCRIPTION", (desc==null)? null:desc);
                historyDO.addRow(historyRow);
                if(operation.equals("ASSIGN")){
                    // getOriginalValue gives the owner before the pending change, so the diff
                    // holds both the previous and the new value.
                    Long oldOwner=(Long)row.getOriginalValue("OWNERID");
                    logger.log(Level.FINE,"oldOwner == {0}",new Object[]{oldOwner});
                    if(oldOwner!=null && oldOwner.equals(ownerID)){
                        logHistory=false;
                    }
                    else{
                        Row diffRow=new Row("WorkOrderHistoryDiff");
                        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                        diffRow.set("COLUMNNAME", "OWNERID");
                        diffRow.set("CURRENT_VALUE", (ownerID==null)? null:ownerID.toString());
                        diffRow.set("PREV_VALUE", (oldOwner==null)? null:oldOwner.toString());
                        historyDO.addRow(diffRow);
                    }
                }
                if(operation.equals("CLOSE") || operation.equals("COMPLETED")){
                    // CLOSE, COMPLETED and RESOLVED need a non-null ownerID and an original
                    // STATUSID. Otherwise the exception is caught and null is returned.
                    Long statID=new Long(row.getOriginalValue("STATUSID").toString());
                    Row closediffRow=new Row("WorkOrderHistoryDiff");
                    closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    closediffRow.set("COLUMNNAME", "STATUSID");
                    closediffRow.set("CURRENT_VALUE",ownerID.toString());
                    closediffRow.set("PREV_VALUE",statID.toString());
                    historyDO.addRow(closediffRow);
                 }
                if(operation.equals("RESOLVED")){
                  Long resstatID=new Long(row.getOriginalValue("STATUSID").toString());
                  Row resdiffRow=new Row("WorkOrderHistoryDiff");
                    resdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    resdiffRow.set("COLUMNNAME", "STATUSID");
                    resdiffRow.set("CURRENT_VALUE",ownerID.toString());
                    resdiffRow.set("PREV_VALUE",resstatID.toString());
                    historyDO.addRow(resdiffRow);
                 }
            }
            if(logHistory){
                logger.log(Level.FINE,"History of Request Assignment is going to be logged {0}",new Object[]{historyDO});
                return historyDO;
            }
            else{
                logger.log(Level.FINE,"not logging history. assigned to same user");
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE," Exception while creating workorder history.",ee);
        }
        return null;
    }

    /**
     * True only when a Queue_Technician row links both IDs. A null argument or a failed query
     * gives false.
     */
    public boolean checkQueueTech(Long queueID,Long techID){
        boolean check = false;
        try{
            if(techID!=null && queueID!=null){
                Criteria criteria=new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID,0);
                criteria=criteria.and(new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),techID,0));
                DataObject dObj = DataAccessUtil.getInstance().get("Queue_Technician", criteria);
                if(dObj.containsTable("Queue_Technician")){
                    check = true;
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
        }
        return check;
    }
}
