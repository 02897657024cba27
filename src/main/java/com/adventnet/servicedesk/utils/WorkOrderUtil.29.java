package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Recomputes the time a group spent on this work order and stores it with the completion time.
     * Nothing happens when no OLA row exists for the work order and group.
     */
    public void updateGroupTimeSpent(DataObject woDO, Long groupId, Boolean isCurrentGroup) throws Exception {

        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long siteID = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
        Long slaID = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
        SelectQuery woGroupOLAInfoQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
        woGroupOLAInfoQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));

        Criteria groupInfoCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId,
                0);
        groupInfoCriteria = groupInfoCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), groupId, 0));
        woGroupOLAInfoQry.setCriteria(groupInfoCriteria);

        DataObject woGroupOLAInfoDO = DataAccessUtil.getInstance().get(woGroupOLAInfoQry);

        if (woGroupOLAInfoDO.containsTable("WO_Group_OLA_Info")) {
            Row woGroupOLAInfoRow = woGroupOLAInfoDO.getRow("WO_Group_OLA_Info");
            Long assignedTime = (Long) woGroupOLAInfoRow.get("ASSIGNED_TIME");
            Long allowedTime = (Long) woGroupOLAInfoRow.get("ALLOWED_TIME");
            Boolean isAlreadyViolated = (Boolean) woGroupOLAInfoRow.get("IS_VIOLATED");

            // A missing SLA or site is passed on as -1 rather than null.
            Long groupWorkedTime = getGroupWorkedTime(woId, groupId, null, slaID == null ? -1L : slaID, siteID == null ? -1L : siteID);
            woGroupOLAInfoRow.set("TIMESPENT", groupWorkedTime);
            woGroupOLAInfoRow.set("IS_CURRENT_GROUP", isCurrentGroup);
            woGroupOLAInfoRow.set("COMPLETED_TIME",System.currentTimeMillis());

            // Violation is flagged only once, when worked time strictly exceeds the allowed time.
            // For example, allowed 3600000 and worked 3600001 violates, but worked 3600000 does
            // not. The OLA status is set on woDO, which this method does not save, so the caller
            // must persist it.
            if (allowedTime < groupWorkedTime && !isAlreadyViolated) {
                woGroupOLAInfoRow.set("IS_VIOLATED", Boolean.TRUE);
                woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));

                Row historyRow = getInstance().createHistoryRow(woId, ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(groupId));
                // The history row goes into the OLA object, so the single update below writes both
                // the row change and the history entry.
                woGroupOLAInfoDO.addRow(historyRow);
            }

            woGroupOLAInfoDO.updateRow(woGroupOLAInfoRow);
            DataAccessUtil.getInstance().update(woGroupOLAInfoDO);
        }
    }
    
     /**
      * Returns one map per escalation, holding "id" and "escalationTime", for active escalations
      * of the given type not already in existingEscalations. A null existing list is treated as
      * empty.
      */
     public ArrayList calculateEscalationsBySLA(Long slaId, Long dueByTime, Long siteId, Long groupId, String slaType, Boolean isCatalogRequest, ArrayList existingEscalations,Boolean isOpenedFromClosed) throws Exception {
        ArrayList escalations = new ArrayList();
        HashMap<String, Long> escalationMap = null;
        Long escTime = null;
        if (existingEscalations == null) {
            existingEscalations = new ArrayList();
        }
        HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, slaType, null, isCatalogRequest);
        boolean isOverRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false, is_fr_enabled = false;
        // Without SLA details, all three overrides stay false.
        if (slaDetails != null) {
            isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
            isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
            isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
        }

        Iterator escItr = getEscalations(slaId, slaType).iterator();
        while (escItr.hasNext()) {
            HashMap escalation = (HashMap) escItr.next();
            Long id = (Long) escalation.get("id");
            Long level = (Long) escalation.get("level");
            Long days = (Long) escalation.get("days");
            Long hours = (Long) escalation.get("hours");
            Long minutes = (Long) escalation.get("minutes");
            if (!existingEscalations.contains(id)) {
                // Each escalation time is derived from dueByTime and the escalation's days, hours
                // and minutes offsets, using the site, group and override flags.
                escTime = SLAUtil.getInstance().findTime(dueByTime, days, hours, minutes, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
                // a reopened request skips escalations whose time has already passed
                if(isOpenedFromClosed && escTime < System.currentTimeMillis()) {
                    continue;
                }
                escalationMap = new HashMap<>();
                escalationMap.put("id", id);
                escalationMap.put("escalationTime", escTime);
                escalations.add(escalationMap);
            }
        }
        return escalations;
    }
    
     /**
      * Reads from the SLA escalation object returned by getSLAEscalationDO, filtered by SLA id and
      * escalation type. Only rows whose STATUS is true are returned, and a null row iterator gives
      * an empty list.
      */
     public ArrayList getEscalations(Long slaId, String slaType) throws Exception {
        ArrayList<HashMap> escalationsList = new ArrayList<>();
        HashMap escalation = null;
        DataObject slaEscalationDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
        Criteria escCriteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaId, 0);
        escCriteria = escCriteria.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), slaType, 0));
        Iterator<Row> rowItr = slaEscalationDO.getRows("SLAEscalation", escCriteria);
        while (rowItr != null && rowItr.hasNext()) {
            Row escRow = rowItr.next();
            Boolean status = (Boolean) escRow.get("STATUS");
            if (status) {
                escalation = new HashMap();
                escalation.put("id", escRow.get("ESCALATIONID"));
                escalation.put("level", escRow.get("LEVEL"));
                escalation.put("days", escRow.get("ESCAFTERDAYS"));
                escalation.put("hours", escRow.get("ESCAFTERHOURS"));
                escalation.put("minutes", escRow.get("ESCAFTERMINUTES"));
                escalationsList.add(escalation);
            }
        }
        return escalationsList;
    }
    
    /**
     * Rebuilds a request's pending escalations from its SLA. Nothing happens when slaId is null,
     * and a due time of null or -1 counts as no due time, so no escalations are made for it.
     */
    public void populateRequestEscalations(Long woID, Long slaId, Long dueByTime, Long frDueByTime, Long siteId, Long groupId, Boolean isServiceRequest,
            Boolean excludeSentEscalations, Boolean isAddOperation,Boolean isOpenedFromClosed) throws Exception {
        logger.log(Level.FINE, "Inside populateRequestEscalations method");

        if (slaId == null) {
            return;
        }

        ArrayList dueTimeEscalations = null;
        ArrayList frDueByTimeEscalations = null;

        ArrayList existingEscalations = null;

        // On edit the pipeline is cleared first. The existing list is read afterwards, so it holds
        // only the rows the clear left in place, and those ids are skipped when recalculating.
        if (!isAddOperation) {
            clearRequestEscalations(woID, excludeSentEscalations);
            if (excludeSentEscalations) {
                existingEscalations = getExistingRequestSLAEscalations(woID);
            }
        }

        if (dueByTime != null && !dueByTime.equals(-1L)) {
            dueTimeEscalations = calculateEscalationsBySLA(slaId, dueByTime, siteId, groupId, "SLA", isServiceRequest, existingEscalations, isOpenedFromClosed);
        }

        if (frDueByTime != null && !frDueByTime.equals(-1L)) {
            frDueByTimeEscalations = calculateEscalationsBySLA(slaId, frDueByTime, siteId, groupId, "FR_SLA", isServiceRequest, existingEscalations, isOpenedFromClosed);
        }

        // First-response and resolution escalations go to the pipeline in two separate calls, each
        // keyed by the work order id.
        if (frDueByTimeEscalations != null && !frDueByTimeEscalations.isEmpty()) {
            HashMap escMap = new HashMap();
            escMap.put(woID, frDueByTimeEscalations);
            SLAUtil.getInstance().populateEscalations(escMap, "Request");
        }

        if (dueTimeEscalations != null && !dueTimeEscalations.isEmpty()) {
            HashMap escMap = new HashMap();
            escMap.put(woID, dueTimeEscalations);
            SLAUtil.getInstance().populateEscalations(escMap, "Request");
        }
    }
    
     /**
      * Escalation ids already queued for the item; the list is empty when there are none.
      */
     public ArrayList getExistingRequestSLAEscalations(Long woId) throws Exception {
        ArrayList existingEscalations = new ArrayList();
        SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
        requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
        requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
        DataObject requestSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
        if (requestSLAEscDO.containsTable("RequestSLAEscalations")) {
            Iterator<Row> reqSLAEscIter = requestSLAEscDO.getRows("RequestSLAEscalations");
            while (reqSLAEscIter.hasNext()) {
                Row reqEscRow = reqSLAEscIter.next();
                Long escalationId = (Long) reqEscRow.get("ESCALATIONID");
                existingEscalations.add(escalationId);
            }
        }
        return existingEscalations;
    }

     /**
      * Escalations already queued for the request, joined with their SLA escalation definitions
      * and sorted on SLAEscalation.LEVEL.
      */
     public DataObject getRequestSLAEscalationsDO(Long woId) throws Exception{
        SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
        Join slaEscJoin = new Join("RequestSLAEscalations", "SLAEscalation", new String[]{"ESCALATIONID"}, new String[]{"ESCALATIONID"}, 1);
        requestSLAEscQuery.addJoin(slaEscJoin);
        requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
        requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
        requestSLAEscQuery.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        requestSLAEscQuery.addSortColumn(new SortColumn(Column.getColumn("SLAEscalation","LEVEL"), true));
        DataObject reqSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
        return reqSLAEscDO;
     }

    /**
     * Returns null, not an empty object, when woId is null.
     */
    public DataObject getRequestOLADetailsDO(Long woId) throws Exception {
        if (woId != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
            sql.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));

            Join j1 = new Join("WO_Group_OLA_Info", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sql.addJoin(j1);

            Join j2 = new Join("WO_Group_OLA_Info", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
            sql.addJoin(j2);

            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));

            sql.setCriteria(new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0));
            DataObject olaDO = DataAccessUtil.getInstance().get(sql);
            return olaDO;
        }
        return null;
    }

    /**
     * Wraps a single id in a list for the bulk clear.
     */
    public void clearRequestEscalations(Long woId, Boolean excludeAlreadySent) throws Exception {
        ArrayList woList = new ArrayList();
        woList.add(woId);
        SLAUtil.getInstance().clearEscalationsInPipeleine(woList, "Request", excludeAlreadySent);
    }

    /**
     * Loads work orders with their states, resolution, resolver, queue and description rows. A
     * null criteria applies no filter. If the query throws, the stack trace is printed and the
     * object from constructDataObject is returned instead.
     */
    public DataObject getForWorkOrderPersonality(Criteria cri) {
        DataObject dObject = null;
        try {
            dObject = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            query.addSelectColumn(Column.getColumn("RequestResolution", "*"));
            query.addSelectColumn(Column.getColumn("RequestResolver", "*"));
            query.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
            query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
            String[] WORKORDERID = {"WORKORDERID"};
            String[] REQUESTID = {"REQUESTID"};
            
            Join joinObj = new Join("WorkOrder", "WorkOrderStates", WORKORDERID, WORKORDERID, 2);
            query.addJoin(joinObj);
            
            // RequestResolution and RequestResolver are keyed by REQUESTID, which is matched to
            // WORKORDERID.
            joinObj = new Join("WorkOrder", "RequestResolution", WORKORDERID, REQUESTID, 1);
            query.addJoin(joinObj);
            
            joinObj = new Join("WorkOrder", "RequestResolver", WORKORDERID, REQUESTID, 1);
            query.addJoin(joinObj);
            
            joinObj = new Join("WorkOrder", "WorkOrder_Queue", WORKORDERID, WORKORDERID, 1);
            query.addJoin(joinObj);
            
            joinObj = new Join("WorkOrder", "WorkOrderToDescription", WORKORDERID, WORKORDERID, 1);
            query.addJoin(joinObj);
            
            if (cri != null) {
                query.setCriteria(cri);
            }
            dObject = ResourcesUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObject;

    }

    /**
     * Returns hash unchanged.
     */
    public Hashtable getOrgRoleUserIncludedMap(Long escToID, String mode, Long woID, Hashtable hash) throws Exception {
        return hash;
    }    

     public void handleChangeProduct(DataObject woDo) throws Exception{
    }

     /**
      * Always returns true.
      */
     public boolean shareRequestToRequester() throws Exception {
        return true;
    }

     public SelectQuery getRequestersWOSqi(Long[] requesterIds) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterIds, 8);
        sqi.setCriteria(crit);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "DEPTID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        return sqi;
    }

     public DataObject getRequestersWO(Long[] requesterIds) throws Exception {
        SelectQuery sqi = getRequestersWOSqi(requesterIds);
        return DataAccessUtil.getInstance().get(sqi);
    }

     public void handleWorklogMetaForChangingRequestType(Long workorderId, Long oldServiceId, boolean isWoToSC) throws Exception {

    }

     /**
      * Always returns false.
      */
     protected boolean checkUserAccessPermissionForManagerRole(Long woID, DataObject personalityDO, Long userID, Integer mRole) throws Exception{
        return false;
    }

     protected void updateValuesForAccountFilterInRequest(Long userID, HashMap values) throws Exception {

    }

     /**
      * Deletes each entry in the work order's inline image folder, then the folder itself only if
      * it ended up empty. A non-empty subfolder such as Resolution cannot be removed by
      * File.delete, so the top folder then stays. Any failure, including a null requestID, is
      * logged and swallowed rather than thrown.
      */
     public void deleteWOInlineImgs(Long requestID) throws Exception {
        try {

            String inlineFolder = SDDataManager.getInstance().getRootDir() + File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + requestID.toString();

            File file = new File(inlineFolder);

            if (file.isDirectory()) {
                String[] files = file.list();
                for (String temp : files) {
                    File inlineImg = new File(file, temp);
                    if (inlineImg.exists()) {
                        inlineImg.delete();
                    }
                }
                if (file.list().length == 0) {
                    file.delete();
                }
            }

            // The Resolution subfolder is checked on its own, whether or not the parent folder was
            // found above.
            inlineFolder = inlineFolder + File.separator + "Resolution";
            file = new File(inlineFolder);

            if (file.isDirectory()) {
                String[] files = file.list();
                for (String temp : files) {
                    File inlineImg = new File(file, temp);
                    if (inlineImg.exists()) {
                        inlineImg.delete();
                    }
                }
                if (file.list().length == 0) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while deleting inline images for WorkOrderId : {0}", new Object[]{requestID});
            e.printStackTrace();
        }

    }

     /**
      * Deletes the files directly inside a work order's history diff folder, then the folder if it
      * is left empty. A null or empty module means "Request". Errors are logged and not rethrown.
      */
     public void deleteHistoryDiffFiles(Long woID, Boolean isArchive, String module) throws Exception {
        try {

            if (module == null || module.equals("")) {
                module = "Request";
            }

            // module becomes part of the folder path, so directory traversal characters are
            // stripped before it is used.
            module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);

            String rootDir = ServiceDeskUtil.getInstance().getAttachmentPath();
            String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
            String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
            String targetFolderPath = null;
            // No separator is put between portalBasedPath and the arcHistory or History folder
            // name. Archived and live history are kept under different roots.
            if (isArchive) {
                targetFolderPath = rootDir + File.separator + "archive" + File.separator + portalBasedPath + "arcHistory" + File.separator + module + File.separator + fileRange + File.separator + woID;
            } else {
                targetFolderPath = rootDir + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + module + File.separator + fileRange + File.separator + woID;
            }

            File file = new File(targetFolderPath);

            if (file.isDirectory()) {
                String[] files = file.list();
                for (String temp : files) {
                    File diffFile = new File(file, temp);
                    if (diffFile.exists()) {
                        diffFile.delete();
                    }
                }
                if (file.list().length == 0) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting historyDiff files : {0}", new Object[]{woID});
            e.printStackTrace();
        }
    }

     /**
      * Only technicians get activity filters; other user types get an empty array.
      */
     public JSONArray getActivityFilters() throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONArray viewList = new JSONArray();

        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            viewList.put(new JSONObject().put("id", "my_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypending")));
            // Group filters are hidden only when request access is restricted and the user also
            // holds the ViewScopedReq role.
            if (!ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                viewList.put(new JSONObject().put("id", "my_group_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroup")));
                viewList.put(new JSONObject().put("id", "my_pending_group_unassigned").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroupunassigned")));
            }
        }
        return viewList;
    }

     protected void updateOtherDefaultValues(DataObject woDO, Row rtfRow) throws Exception {

    }

    
     public void modifyWODOForAdd(DataObject woDO) throws Exception {
    }

     /**
      * Returns null when the work order has no states row.
      */
     public Row getWorkOrderStatesRow(Long workorderId) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId, 0);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if (dobj.containsTable("WorkOrderStates")) {
            return dobj.getFirstRow("WorkOrderStates");
        }
        return null;
    }    
    /**
     * Deletes, through the bulk task API, template tasks of the work order whose status is not one
     * of the completed statuses.
     */
    public void deletePendingRequestTasks(Long woId) throws Exception {
        
        SelectQuery sql = new SelectQueryImpl(new Table("WO_Template_Tasks"));
        sql.addJoin(new Join("WO_Template_Tasks","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"}, 2));
        sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
        Criteria crit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        // The bulk delete is still invoked when every task is completed, with an empty id array.
        if (!dobj.isEmpty()) {
            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            Iterator iter = dobj.getRows("TaskDetails");
            ArrayList<Long> taskIDsToBeDeleted = new ArrayList<Long>();
            while (iter.hasNext()) {
                Row taskRow = (Row) iter.next();
                if (!completedStatusIds.contains(taskRow.get("STATUSID"))) {
                    taskIDsToBeDeleted.add((Long) taskRow.get("TASKID"));
                }
            }
            
            // tasks not yet completed are removed through the bulk delete API
            InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI("requests/" + woId + "/tasks", EntityOperation.DELETE, taskIDsToBeDeleted.toArray(new Long[0]), null)
                .buildAndInvoke();
        }
    }

}
