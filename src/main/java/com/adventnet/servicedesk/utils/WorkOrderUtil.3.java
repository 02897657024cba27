package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups for work orders: requester ids, visible sites, cached request defaults, SLA matching and
 * due-by times.
 */
public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    private static final List DCVTABNAMES;

    private static final List DEFITILTABLELIST;

    public Long[] getRequesterIds(Long[] woIds) throws Exception {

        // The array has one slot per input id. Slots fill in the order rows come back, not the
        // order of woIds, and any id without a row leaves a trailing null.
        Long[] userIds = new Long[woIds.length];
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));

        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds, 8));
        DataObject dao = DataAccessUtil.getInstance().get(selectQuery);

        if (dao.containsTable("WorkOrder")) {
            Iterator itr = dao.getRows("WorkOrder");
            int i = 0;
            while (itr.hasNext()) {
                Row woRow = (Row) itr.next();
                userIds[i++] = woRow.getLong("REQUESTERID");
            }
        }

        return userIds;
    }

    public Map siteDefinition() throws Exception {
        return siteDefinition(null);
    }

    public Map siteDefinition(Long siteID) throws Exception {
        return siteDefinition(siteID, false, null);
    }

    /**
     * Falls back to the current user when none is given and returns an empty map if there is still
     * no user.
     */
    public Map siteDefinition(Long siteID, boolean selectAll, Long loggedUserID) throws Exception {
        if (loggedUserID == null) {
            loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        }
        if (loggedUserID == null) {
            return new HashMap();
        }
        Map hash = HdServiceDeskUtil.getInstance().getUserSites(loggedUserID);
        // A requested site outside the user's sites is added by name, so the caller can always
        // resolve it.
        if (siteID != null && hash.get(siteID) == null) {
            hash.put(siteID, SDUtil.getSiteName(siteID, null));
        }
        logger.log(Level.FINE, " SiteDefinition : {0}", hash);
        return hash;
    }

    public Long getDefaultStatus() throws Exception {
        // On a cache miss the defaults are loaded and the cache read once more. If it is still
        // empty, null is returned.
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQSTATUS");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQSTATUS");
        }

        return defaultValue;

    }

    public Long getDefaultPriority() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQPRIORITY");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQPRIORITY");
        }

        return defaultValue;

    }

    public Long getDefaultCategory() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQCATEGORY");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQCATEGORY");
        }

        return defaultValue;

    }

    public Long getDefaultLevel() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQLEVEL");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQLEVEL");
        }

        return defaultValue;

    }

    public Long getDefaultMode() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQMODE");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQMODE");
        }

        return defaultValue;

    }

    public Long getDefaultGroup() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQGROUP");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQGROUP");
        }

        return defaultValue;

    }

    public Long getDefaultImpact() {
        Long defImpact = null;
        // Same cache-then-load pattern as the request defaults, here over a Hashtable of String
        // values.
        Hashtable defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
        if (defItilMap == null) {
            initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
            if (defItilMap != null) {
                // The cached value is a String; a missing or non-numeric entry throws
                // NumberFormatException.
                defImpact = new Long((String) defItilMap.get("DefaultImpactValue"));
            }
        } else {
            defImpact = new Long((String) defItilMap.get("DefaultImpactValue"));
        }

        return defImpact;
    }

    public Long getDefaultUrency() {
        Long defUrgency = null;
        Hashtable defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
        if (defItilMap == null) {
            initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
            if (defItilMap != null) {
                defUrgency = new Long((String) defItilMap.get("DefaultUrgencyValue"));
            }
        } else {
            defUrgency = new Long((String) defItilMap.get("DefaultUrgencyValue"));
        }

        return defUrgency;
    }

    public Long getDefaultReqType() {
        Long defReqType = null;
        Hashtable defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
        if (defItilMap == null) {
            initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
            if (defItilMap != null) {
                defReqType = new Long((String) defItilMap.get("DefaultRequestTypeValue"));
            }
        } else {
            defReqType = new Long((String) defItilMap.get("DefaultRequestTypeValue"));
        }

        return defReqType;
    }

    /**
     * Returns null for a null slaid or when the query fails; the failure is only logged.
     */
    public DataObject getSLAInformation(Long slaid) {

        DataObject slaDefDO = null;
        try {
            if (slaid != null) {
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
                sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaid, 0));
                sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
                slaDefDO = DataAccessUtil.getInstance().get(sqi);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get SLA Def info for SLA " + slaid, e);
        }

        return slaDefDO;

    }

    /**
     * Closes or records the on-hold period of a reopened request and shifts its due-by time
     * forward by the working time spent on hold. The result is only set on woRow, while
     * RequestOnHold rows are written directly. Every exception is logged and swallowed.
     */
    public void getDueByTimeForReopenedRequests(Long siteId, long completedTime, long oldDueByTime, Boolean isOD, Long workorderID, boolean isCatalogTemplate, Long resolvedTime, Row woRow, Long groupId) {
        // Stays -1 when no shift is computed, which keeps DUEBYTIME and the log unchanged below.
        long newDueByTime = -1;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RequestOnHold"));
            sqi.setCriteria(new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), workorderID, 0));
            SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "STARTTIME"), false);
            sqi.addSortColumn(sc);
            sqi.addSelectColumn(Column.getColumn("RequestOnHold", "*"));

            DataObject rohDO = DataAccessUtil.getInstance().get(sqi);
            Boolean addNewEntry = false;
            long endTime = System.currentTimeMillis();
            // Only the first row of the STARTTIME sort is examined.
            if (!rohDO.isEmpty() && rohDO.containsTable("RequestOnHold")) {
                Row rohFirstRow = rohDO.getRow("RequestOnHold");
                Long endTimeLong = (Long) rohFirstRow.get("ENDTIME");
                logger.log(Level.FINE, " rohDO is not empty. endTimeLong:{0}", endTimeLong);
                // An ENDTIME of 0 marks a hold that is still open; it is closed at the current
                // time instead of adding a new entry.
                if (endTimeLong != 0) {
                    addNewEntry = true;
                } else {
                    rohFirstRow.set("ENDTIME", endTime);
                    removeOnHoldSchedule(workorderID);
                    rohDO.updateRow(rohFirstRow);
                    ResourcesUtil.getInstance().update(rohDO);
                }
            } else {
                addNewEntry = true;
            }

            Long onHoldStartTime = resolvedTime;
            // A MIGRATED_TIME of 0, the default, turns off the pre-migration rule below.
            Long migratedTime = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MIGRATED_TIME", "11005", "0"));

            // For requests completed before the migration, the on-hold period starts at the completed time
            if (migratedTime > 0 && completedTime > 0 && completedTime < migratedTime) {
                onHoldStartTime = completedTime;
            }

            // A new hold entry spans from onHoldStartTime to now and is skipped when that start is
            // not positive.
            if (addNewEntry && onHoldStartTime > 0) {

                Row reqHoldRow = new Row("RequestOnHold");
                reqHoldRow.set("WORKORDERID", workorderID);
                reqHoldRow.set("STARTTIME", new Long(onHoldStartTime));
                reqHoldRow.set("ENDTIME", new Long(endTime));
                removeOnHoldSchedule(workorderID);
                // Marks holds that began after the request was already overdue.
                if (isOD != null && isOD) {
                    reqHoldRow.set("ISAFTEROVERDUE", true);
                }
                DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
            }

            //Calculate new DueByTime  
            Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
            // The due-by time is recomputed only while the row still holds oldDueByTime, so a
            // due-by time already changed on this row is kept as it is.
            if (updatedDueByTime != null && updatedDueByTime.equals(oldDueByTime)) {
                Long slaId = (Long) woRow.get("SLAID");
                // Requests without an SLA or without a positive old due-by time keep their due-by
                // time.
                if ((slaId != null) && (oldDueByTime > 0)) {
                    HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, "SLA", null, isCatalogTemplate);
                    boolean isOverRideOH = false;
                    boolean isOverRideHolidays = false;
                    boolean isOverRideWeekends = false;
                    // Without SLA details all three overrides stay false, so operational hours,
                    // holidays and weekends all apply.
                    if (slaDetails != null) {
                        isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                        isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                        isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                    } else {
                        logger.log(Level.FINE, "SLAID :{0} do not exists under the given siteID {1} called from getDueByTimeForReopenedRequests()", new Object[]{slaId, siteId});
                    }

                    JSONArray onHoldCalculation = new JSONArray();
                    DataObject logDataObject = DataAccessUtil.getInstance().constructDataObject();
                    // Working time between the hold start and now, e.g. a hold from 17:00 to 10:00
                    // the next day counts only the operational hours in between unless the SLA
                    // overrides them.
                    long workingDelta = OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(onHoldStartTime, endTime, siteId, groupId, isOverRideOH, isOverRideWeekends, isOverRideHolidays, null, onHoldCalculation);
                    if (((isOD == null) || !isOD) && workingDelta != 0) // New due by time is calculated only if the request is not overdue and the working delta is not 0
                    {
                        Row dueRow = new Row("DueByTimeLog");
                        JSONObject dueByTimeLog = new JSONObject();
                        dueByTimeLog.put("onhold_calculation", onHoldCalculation);
                        JSONObject slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaId, slaDetails, "SLA", siteId, null, isCatalogTemplate);
                        dueByTimeLog.put("sla_details", slaDetailsData);
                        // findTime moves oldDueByTime forward by workingDelta using the same
                        // operational-hour rules.
                        newDueByTime = SLAUtil.getInstance().findTime(oldDueByTime, workingDelta, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog);
                        dueByTimeLog.put("old_duebyTime", oldDueByTime);
                        dueRow.set("TYPE", "SLA");
                        dueRow.set("OPERATION", "unhold");
                        dueRow.set("DUEBYTIME", newDueByTime);
                        dueRow.set("LOGJSON", dueByTimeLog);
                        logDataObject.addRow(dueRow);
                    }
                    logger.log(Level.FINE, "The new due by time when updating request - {0}", newDueByTime);
                    if (newDueByTime > 0) // Due by  time is reset only when new due by time value is > 0L
                    {
                        woRow.set("DUEBYTIME", newDueByTime);
                        WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDataObject); // To record Due by Time Logs
                    }
                } else {
                    logger.log(Level.FINE, "Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting duebytime for reopened request", e);
        }
    }

    /**
     * Finds the SLA for the work order, sets SLAID, and, when needed, DUEBYTIME, FR_DUETIME and
     * APPLIED_OPERATIONAL_HOURS on its WorkOrder row. Catalog templates take the SLA from their
     * service association; other requests are matched with department and requester data.
     */
    public DataObject getSLAID(DataObject woDO, boolean canCalculateDueByTime, String fromKey) throws Exception {
        Row woRow = woDO.getRow("WorkOrder");
        Long oldSLAID = (Long) woRow.get("SLAID");
        try {
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Long createdTime = (Long) woRow.get("CREATEDTIME");
            Long siteID = null;
            Long slaSiteID = null;
            if (woRow.get("SITEID") != null) {
                siteID = new Long(woRow.get("SITEID").toString());
                slaSiteID = siteID;
            }

            Long matchID = null;
            if (isCatalogTemplate) {
                Long associationId = (Long) woRow.get("SERVICESLA_ASSOCIATION");
                matchID = ServiceTemplateUtil.getInstance().getSLAId(associationId);
            } else {
                // Matching runs on a clone, so the department and requester rows added below never
                // end up in the woDO that is returned.
                DataObject dup_woDO = (DataObject) woDO.clone();

                Long woDeptID = (Long) dup_woDO.getValue("WorkOrder", "DEPTID", (Criteria) null);
                if (woDeptID != null) {

                    Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), woDeptID, 0);
                    DataObject userDO = DataAccessUtil.getInstance().get("DepartmentDefinition", deptCrit);
                    if (userDO.containsTable("DepartmentDefinition")) {
                        Row row = userDO.getRow("DepartmentDefinition");
                        dup_woDO.addRow(row);
                    }
                }

                Long requesterID = (Long) dup_woDO.getValue("WorkOrder", "REQUESTERID", (Criteria) null);
                if (requesterID != null) {
                    DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
                    if (userDO != null && userDO.containsTable("SDUser")) {
                        Row row = userDO.getFirstRow("SDUser");
                        dup_woDO.addRow(row);
                    }
                }

                matchID = getMatchingSLA(siteID, dup_woDO);
            }
            long dueByTime = -1;
            long frDue = -1;
            // A recalculation is forced whenever an SLA is newly matched, removed, or replaced by
            // a different one, even if the caller passed false.
            canCalculateDueByTime = canCalculateDueByTime || ((oldSLAID == null) && (matchID != null)) || ((oldSLAID != null) && (matchID == null)) || ((oldSLAID != null) && (matchID != null) && (oldSLAID.intValue() != matchID.intValue()));
            if (matchID != null && canCalculateDueByTime) {
                Long woId = null;
                // WORKORDERID may hold a UniqueValueHolder instead of a Long; its value is
                // unwrapped.
                Object obj = woRow.get("WORKORDERID");
                if (obj instanceof Long) {
                    woId = (Long) obj;
                } else {
                    UniqueValueHolder uvh = (UniqueValueHolder) obj;
                    woId = (Long) uvh.getValue();
                }
                Long groupId = null;
                // The queue of the first WorkOrder_Queue row is used as the group for due times
                // and operational hours.
                if (woDO.containsTable("WorkOrder_Queue")) {
                    groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                }

                dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(matchID, createdTime, siteID, groupId, woId, "SLA", null, isCatalogTemplate, fromKey);
                frDue = WorkOrderTimerUtil.getInstance().getDueByTime(matchID, createdTime, siteID, groupId, woId, "FR_SLA", null, isCatalogTemplate, fromKey);
                woRow.set("DUEBYTIME", new Long(dueByTime));
                woRow.set("FR_DUETIME", new Long(frDue));
                Long ohId = OperationalHourUtil.getInstance().getOperationalHoursID(groupId, siteID);
                woRow.set("APPLIED_OPERATIONAL_HOURS", ohId);
            } else if (matchID == null) {
                woRow.set("DUEBYTIME", new Long(dueByTime));
                woRow.set("FR_DUETIME", new Long(frDue));
                woRow.set("APPLIED_OPERATIONAL_HOURS", null);
            }
            logger.log(Level.INFO, "slaID {0} dueByTime {1}", new Object[]{matchID, dueByTime});
            woRow.set("SLAID", matchID);
        } catch (Exception e) {
            woRow.set("SLAID", null);
            woRow.set("DUEBYTIME", new Long(0));
            woRow.set("APPLIED_OPERATIONAL_HOURS", null);
            logger.log(Level.SEVERE, " Exception while trying to getSLAID()", e);
        }
        // Runs on both the success and failure paths, so the row is always written back to woDO
        // before handle_ActualSLATime.
        woDO.updateRow(woRow);
        handle_ActualSLATime(woDO);
        return woDO;
    }

}
