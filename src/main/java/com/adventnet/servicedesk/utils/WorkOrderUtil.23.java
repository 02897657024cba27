package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SearchUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil {
    private static DBUtilities dbUtils = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Deletes the first WORKORDERDELETEHISTORY row for woID; with no row this does nothing.
     * Failures are logged and rethrown so the caller can stop.
     */
    public void removeTrashHistory(Long woID) throws Exception {
        try {
            Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woID), 0);
            DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
            if (delDataObject != null) { //No I18N
                Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY"); //No I18N
                if (deleteRow != null) { //No I18N
                    delDataObject.deleteRow(deleteRow);
                    ResourcesUtil.getInstance().update(delDataObject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "An exception occured while deleting history entry of trash for workorder {0}", woID); //No I18N
            throw e;
        }
    }

    /**
     * The parent is the LINKEDWORKORDERID from WorkOrderStates, or woID itself when that is null
     * or 0. HASLINKEDREQUEST is cleared on the parent when it has no child count entry or when the
     * request is its own parent. Errors are printed and swallowed.
     */
    public void changeLinkInfo(Long woID) {
        try {
            Long parentID = 0L;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0)); //No I18N
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());//No I18N
                }
                if (parentID.longValue() == 0L || parentID == null) {
                    parentID = woID;
                }
                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                if (childMap.size() == 0 || parentID == woID) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0)); //No I18N
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates"); //No I18N
                        row.set("HASLINKEDREQUEST", Boolean.FALSE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of changeLinkInfo. It sets HASLINKEDREQUEST true on the parent only when the parent
     * still has children and its ISPARENT reads "true" in any case. Errors are printed and
     * swallowed.
     */
    public void revertLinkInfo(Long woID) {
        try {
            Long parentID = 0L;
            String parentTrash = null;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0)); //No I18N
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());//No I18N
                }
                if (parentID == null || parentID.longValue() == 0L) {
                    parentID = woID;
                }
                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                DataObject revertParentCheck = getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", parentID.toString());
                if (revertParentCheck != null) {
                    Object revRow = revertParentCheck.getRow("WorkOrder").get("ISPARENT");
                    if (revRow != null) {
                        parentTrash = revRow.toString();
                    }
                }
                if (childMap.size() != 0 && parentTrash != null && parentTrash.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0)); //No I18N
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.TRUE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns TRUE only when HASLINKEDREQUEST reads "true" in any case. A missing row or any
     * exception yields FALSE.
     */
    public Boolean checkLinkInfo(Long woID) {
        try {
            DataObject hasLinkObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0)); //No I18N
            if (hasLinkObject != null) {
                String hasLink = hasLinkObject.getRow("WorkOrderStates").get("HASLINKEDREQUEST").toString(); //No I18N
                if (hasLink != null && hasLink.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the stored ISPARENT of the first matching WorkOrder row, the flag restoreWorkorder
     * sets to TRUE. It returns false when no row is found or on any exception.
     */
    public boolean checkTrash(Long woID) {
        boolean isParent = false;
        try {
            Criteria isParentCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0); //No I18N
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder")); //No I18N
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));//NO I18N
            sql.setCriteria(isParentCriteria);
            DataObject woDo = DataAccessUtil.getInstance().get(sql);
            if (woDo != null && !woDo.isEmpty()) {
                Row woRow = woDo.getFirstRow("WorkOrder");//No I18N
                if (woRow != null) {
                    isParent = (Boolean) woRow.get("ISPARENT");//No I18N
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking if {0} is trashed request", woID);
            ex.printStackTrace();
        }
        return isParent;
    }

    /**
     * Keeps only pending statuses, then applies the stopClock filter. For keys A (pending, stop
     * clock), B (pending, no stop clock) and C (not pending): null keeps A and B, TRUE keeps A,
     * FALSE keeps B. Keys must be Long.
     */
    public HashMap getInProgress(Hashtable statusTable, Boolean stopClock) { //stopClock parameter=null then no filter for stop clock. True selects only stop clock statuses and false only not stop clock.
        logger.log(Level.FINE, "Inside in progress - statustable{0} stopclock {1}", new Object[]{statusTable, stopClock});
        HashMap statusMap = new HashMap();
        try {
            Enumeration statusIds = statusTable.keys();
            while (statusIds.hasMoreElements()) {
                Object statusId = statusIds.nextElement();
                // An exception here ends the scan; entries kept so far are still sorted and
                // returned.
                if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId) && (stopClock == null || stopClock == HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId))) {
                    statusMap.put(statusId, statusTable.get(statusId));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "STOPCLOCK  {0} INPROGRESS LIST{1}", new Object[]{stopClock, statusMap});
        // statusMap is always non-null here, so this branch always runs; null comes back only when
        // sorting throws.
        if (statusMap != null) {
            try {
                HashMap sortedStatusMap = HdServiceDeskUtil.getInstance().getSortedHash(statusMap);
                return sortedStatusMap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Removes any existing onhold schedule made for this workorderId
     *
     * @param woId
     */
    public void removeOnHoldSchedule(Long woId) {
        removeOnHoldSchedule(woId, null);
    }

    /**
     * Removes any existing onhold schedule made for this workorderId and logs a
     * history entry for that
     * deletion with the given failure reason
     *
     * @param woId
     */
    public void removeOnHoldSchedule(Long woId, String failureReason) {
        try {
            DataObject removeOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0)); //No I18N
            if (removeOnHoldObject != null) {
                Row row = removeOnHoldObject.getRow("ONHOLDSCHEDULER");
                Boolean scheduleExists = Boolean.FALSE;
                if (row != null) {
                    if (row.get("SCHEDULEDTIME") != null) { //if an actual schedule entry exists
                        scheduleExists = Boolean.TRUE;
                    }
                    // The row is deleted even when SCHEDULEDTIME is null, but a history entry is
                    // written only when an actual time was scheduled.
                    removeOnHoldObject.deleteRow(row);
                    ResourcesUtil.getInstance().update(removeOnHoldObject);
                    logger.log(Level.FINE, "REMOVED EXISTING ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                    // If a schedule entry is existing then we make a history
                    // entry for this deletion
                    if (scheduleExists) {
                        Long userId = HdServiceDeskUtil.getInstance().getUserId();

                        // With no current user, the change is recorded under the system user.
                        if (userId == null) {
                            userId = HdServiceDeskUtil.getInstance().getSystemUser();
                        }

                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                        String description = null;
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woId);
                        historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                        historyRow.set("OPERATIONOWNERID", userId);
                        historyRow.set("OPERATIONTIME", System.currentTimeMillis());

                        JSONObject descriptionJson = new JSONObject();
                        descriptionJson.put("SCHEDULECANCEL", "sdp.workorder.onholdschedule.schedulecancel");
                        // A reason that is null, empty or only whitespace is left out of the
                        // history description.
                        if (failureReason != null && !failureReason.trim().isEmpty()) {
                            descriptionJson.put("SCHEDULEFAILUREREASON", failureReason);
                        }
                        description = descriptionJson.toString();

                        historyRow.set("DESCRIPTION", description);
                        historyDO.addRow(historyRow);
                        ResourcesUtil.getInstance().add(historyDO);
                    }
                } else {
                    logger.log(Level.FINE, "NO ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                }
            } else {
                logger.log(Level.INFO, "No ONHOLD SCHEDULE ENTRY EXISTS FOR WORKORDER   {0}", woId.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * returns onhold schedule details as a JSONObject
     *
     * @param woId
     * @return
     */
    public JSONObject getOnHoldSchedule(Long woId) {
        ArrayList<Long> woIds = new ArrayList<Long>();
        woIds.add(woId);
        HashMap<Long, JSONObject> onHoldHash = getOnHoldSchedule(woIds);
        return onHoldHash.get(woId); //returns the json if present else returns null
    }

    /**
     * returns multiple onhold schedules by getting data in a single query
     *
     * @param woIds
     * @return
     */
    public HashMap<Long, JSONObject> getOnHoldSchedule(ArrayList woIds) {
        HashMap<Long, JSONObject> onHoldMap = new HashMap<Long, JSONObject>();
        Object nullObject = null;
        try {
            DataObject getOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woIds.toArray(), 8)); //No I18N
            // The whole id list goes into one criteria, so a single query serves every id. If
            // several rows share a WORKORDERID, the last one read overwrites the earlier entries
            // in the map.
            Iterator onHoldItr = getOnHoldObject.getRows("ONHOLDSCHEDULER");
            while (onHoldItr.hasNext()) {
                JSONObject rowJson = new JSONObject();
                Row onHoldSchedulerRow = (Row) onHoldItr.next();
                if (onHoldSchedulerRow != null) {
                    Long workOrderId = (Long) onHoldSchedulerRow.get("WORKORDERID");
                    rowJson.put("WORKORDERID", workOrderId);
                    if (onHoldSchedulerRow.get("CHANGESTATUSID") != null) {
                        rowJson.put("CHANGESTATUSID", SDUtil.getStatusInternalName((Long) onHoldSchedulerRow.get("CHANGESTATUSID"), null));
                        rowJson.put("CHANGESTATUSVAL", (Long) onHoldSchedulerRow.get("CHANGESTATUSID"));
                    } else {
                        // With org.json, putting a null value removes the key, so a missing column
                        // leaves the key absent rather than holding JSON null. Callers must treat
                        // absent and null alike.
                        rowJson.put("CHANGESTATUSID", nullObject);
                        rowJson.put("CHANGESTATUSVAL", nullObject);
                    }
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        rowJson.put("SCHEDULEDTIME", onHoldSchedulerRow.get("SCHEDULEDTIME"));//No I18N
                    } else {
                        rowJson.put("SCHEDULEDTIME", nullObject);//No I18N
                    }
                    if (onHoldSchedulerRow.get("ONHOLDCOMMENTS") != null) {
                        rowJson.put("ONHOLDCOMMENTS", onHoldSchedulerRow.get("ONHOLDCOMMENTS"));//No I18N
                    } else {
                        rowJson.put("ONHOLDCOMMENTS", nullObject);//No I18N
                    }
                    // The USERID key carries the user name returned by getUserName, not the
                    // numeric id.
                    rowJson.put("USERID", HdServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(onHoldSchedulerRow.get("USERID").toString()))));
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        // The time is formatted for the current session user, not for the row's
                        // USERID; "N/A" is passed as the fallback text.
                        rowJson.put("SCHEDULEDTIMEINFORMAT", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) onHoldSchedulerRow.get("SCHEDULEDTIME"), "N/A"));//No I18N
                    } else {
                        rowJson.put("SCHEDULEDTIMEINFORMAT", nullObject);//No I18N
                    }
                    onHoldMap.put(workOrderId, rowJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onHoldMap;
    }

    /**
     * Restores a trashed request: sets ISPARENT, reindexes it as not trashed, logs history,
     * restores tasks and link flags, drops the delete-history row, rebuilds SLA escalations if
     * absent, records purchase events and updates CMDB counts.
     */
    public void restoreWorkorder(Long workID) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID.toString(), 2);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            row.set("ISPARENT", Boolean.TRUE);
            datobj.updateRow(row);
            ResourcesUtil.getInstance().update(datobj);
            SearchUtil.getInstance().indexForTrashedWO(workID, false);
            logger.log(Level.FINE, "Restored Request from Trash : {0}", workID);
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = getInstance().createHistoryRow(workID, HdServiceDeskUtil.getInstance().getUserId(), "RESTORE");
            historyDO.addRow(historyRow);
            ResourcesUtil.getInstance().add(historyDO);
            TaskUtil.getInstance().handleTrashForTask(new Long[]{workID}, Entity.getByName("request"), false);
            // This must run after ISPARENT is set TRUE above, because revertLinkInfo sets
            // HASLINKEDREQUEST only when the parent's WorkOrder row already reads ISPARENT true;
            // for a request that is its own parent, running it earlier would see the old value and
            // leave the flag unset.
            getInstance().revertLinkInfo(workID);
            // Escalations are measured against the current time by default. When a delete-history
            // row exists, its DELETEDDATE is used instead, so SLA escalations are rebuilt relative
            // to when the request was trashed.
            long timeToCompareForSLA = System.currentTimeMillis();
            logger.log(Level.FINE, "OPERATION : REMOVING DELETED DETAILS TO WORKORDERDELETEHISTORY");
            Criteria delCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), workID, 0);
            DataObject restoreDO = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", delCriteria);
            if (restoreDO != null) {
                Row resRow = restoreDO.getRow("WORKORDERDELETEHISTORY");
                if (resRow != null) {
                    timeToCompareForSLA = (Long) resRow.get("DELETEDDATE");
                    // DELETEDDATE is read above before the row is removed.
                    restoreDO.deleteRow(resRow);
                    ResourcesUtil.getInstance().update(restoreDO);
                }
            } else {
                logger.log(Level.FINE, "NO DETAILS AVAILABLE TO DELETE FOR WORKORDER{0}", workID);
            }
            Long slaId = (Long) datobj.getFirstValue("WorkOrder", "SLAID");
            if (slaId != null) {
                DataObject escalationDO = DataAccessUtil.getInstance().get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), workID, 0));
                // Escalations are rebuilt only when none exist for the request, so existing
                // escalation rows are never replaced here.
                if (!escalationDO.containsTable("RequestSLAEscalations")) {
                    escalationDO = DataAccessUtil.getInstance().constructDataObject();
                    Long dueByTime = (Long) datobj.getFirstValue("WorkOrder", "DUEBYTIME");
                    Long frDueByTime = (Long) datobj.getFirstValue("WorkOrder", "FR_DUETIME");
                    Long siteId = (Long) datobj.getFirstValue("WorkOrder", "SITEID");
                    Boolean isServiceRequest = (Boolean) datobj.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
                    Long groupId = (Long) getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", workID, "WORKORDERID");
                    // A null or zero due time skips that SLA kind. FR_SLA and SLA rows both
                    // collect into the same escalationDO and are written in one add call.
                    if (frDueByTime != null && !frDueByTime.equals(0L)) {
                        SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, frDueByTime, siteId, groupId, "FR_SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
                    }
                    if (dueByTime != null && !dueByTime.equals(0L)) {
                        SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, dueByTime, siteId, groupId, "SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
                    }
                    DataAccessUtil.getInstance().add(escalationDO);
                }
            }
            new POUtil().addWOEventToPOHistory(new Long[]{workID}, "RESTORE_WO");
            Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(workID);
            // Each associated purchase request gets its own history event.
            for (Long purchaseRequestId : purchaseRequestIds) {
                WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "RESTORE_FROM_TRASH", "SERVICEREQUESTID", workID);
            }
            // CMDB: increment the associated CIs' request count if the restored request is still pending.
            if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
                DataObject woDO = ConversationUtil.getInstance().getRequestDOForCMDBUpdate(workID);
                if (woDO.containsTable("WorkOrderStates")) {
                    Long statusId = (Long) woDO.getRow("WorkOrderStates").get("STATUSID");
                    if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId) && woDO.containsTable("WorkOrderToCI")) {
                        HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while restoring{0}", workID);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The returned map holds the single key "woTitle".
     */
    public HashMap getTrimmedWODetails(Long requestid) throws Exception {
        String wotitleStr = (String) dbUtils.getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestid, 0), "TITLE");
        HashMap hmapWODet = new HashMap();
        hmapWODet.put("woTitle", wotitleStr);
        return hmapWODet;
    }

    /**
     * A null or -1 categoryId drops the category filter and returns every non-deleted subcategory.
     * Errors are printed, and the ids gathered so far are returned.
     */
    public HashSet getActiveSubCategoryForCategory(Long categoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));        //NO I18N
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));       //NO I18N
        if(categoryId != null && categoryId.longValue() != -1L) {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0)));
        }
        try{
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if(dataObject.containsTable("SubCategoryDefinition")){
                Iterator subIterator = dataObject.getRows("SubCategoryDefinition");     //NO I18N
                while(subIterator.hasNext()){
                    Row subrow = (Row)subIterator.next();
                    Long subID = (Long)subrow.get("SUBCATEGORYID");
                    values.add(subID);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return values;
    }

    /**
     * A null or -1 subcategoryId drops the subcategory filter and returns every non-deleted item.
     * Errors are printed, and the ids gathered so far are returned.
     */
    public HashSet getActiveItemForSubCategory(Long subcategoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));                      //NO I18N
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));       //NO I18N
        if(subcategoryId != null && subcategoryId.longValue() != -1L) {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0)));
        }
        try{
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if(dataObject.containsTable("ItemDefinition")){
                Iterator subIterator = dataObject.getRows("ItemDefinition");                        //No I18N
                while(subIterator.hasNext()){
                    Row subrow = (Row)subIterator.next();
                    Long subID = (Long)subrow.get("ITEMID");
                    values.add(subID);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return values;
    }
    /**
     * Technicians get the requester's VIP membership. Otherwise MSP or SCP mode stores false, and
     * in any other case the key is left untouched. The technician check runs first, so it wins in
     * MSP or SCP mode too.
     */
    private void checkAndAddIsVip(Hashtable woHash, String key, Long requesterid) throws Exception {
        if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {      //NO I18N
            ArrayList vipUserList = UserAdminUtil.getInstance().getVipUserList();
            if (vipUserList.contains(requesterid)) {
                woHash.put(key, Boolean.TRUE);
            } else {
                woHash.put(key, Boolean.FALSE);
            }
        } else if (ServiceDeskUtil.isMSPOrSCP()) {
            woHash.put(key, false);
        }
    }
}
