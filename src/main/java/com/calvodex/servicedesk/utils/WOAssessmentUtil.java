/*
 * Keeps a per-request history of support-group stays in WO_Group_Info and reports the working time
 * spent in each group. workOrderAssessment reacts to a group change in a request DataObject, and
 * updateGroupInfoAssessment brings the stays back in line with the stored status and group. Both
 * entry points open a stay through openStay only after closing every open one with closeOpenStays,
 * or after finding none open. getGroupAssessmentDataObject supplies the ordered rows that
 * getGroupIndividualMap turns into per-group lists, with WorkOrderTimerUtil computing the working
 * time.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

/**
 * Group assessment of requests: each stay of a request in a support group is a WO_Group_Info row
 * (GROUPID, STARTTIME, ENDTIME; ENDTIME null while the request is still there and pending).
 */
public class WOAssessmentUtil {

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    private static WOAssessmentUtil woAssessmentUtil = null;

    private WOAssessmentUtil() {
    }

    public static synchronized WOAssessmentUtil getInstance() {
        if (woAssessmentUtil == null) {
            woAssessmentUtil = new WOAssessmentUtil();
        }
        return woAssessmentUtil;
    }

    /**
     * The WO_Group_Info rows of the request, oldest stay first.
     */
    public DataObject getGroupAssessmentDataObject(Long woId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WO_Group_Info"));
        query.addSelectColumn(Column.getColumn("WO_Group_Info", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WO_Group_Info", "WORKORDERID"), woId, 0));
        // The ascending STARTTIME order is what makes each group's list in getGroupIndividualMap
        // chronological.
        query.addSortColumn(new SortColumn("WO_Group_Info", "STARTTIME", true));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Group id (as text) to its stays, each {"starttime", "endtime", "timespent"} in millis as
     * text. The time spent is the working time of the stay (by the SLA's operational hours); an
     * open stay counts up to now.
     */
    public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getGroupIndividualMap(DataObject groupAssessDO, Long woId, Long slaId, Long siteId) throws Exception {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> groupMap = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        // A null DataObject, or one without WO_Group_Info rows, gives an empty map.
        if (groupAssessDO == null || !groupAssessDO.containsTable("WO_Group_Info")) {
            return groupMap;
        }
        long now = System.currentTimeMillis();
        Iterator rows = groupAssessDO.getRows("WO_Group_Info");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long groupId = row.getLong("GROUPID");
            // Rows without a group are skipped.
            if (groupId == null) {
                continue;
            }
            Long start = row.getLong("STARTTIME");
            Long end = row.getLong("ENDTIME");
            // A missing STARTTIME is taken as now, so such a stay has zero length; a missing
            // ENDTIME marks an open stay that is measured up to now.
            long startTime = start == null ? now : start;
            long endTime = end == null ? now : end;
            long timeSpent = 0L;
            // Time is computed only for positive intervals, and zero or reversed ones report 0.
            // When the working-time call throws, plain elapsed time is used instead; for example,
            // start 1000 and end 5000 give 4000.
            if (endTime > startTime) {
                try {
                    timeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(startTime, endTime, woId, siteId, groupId, slaId);
                } catch (Exception e) {
                    logger.log(Level.FINE, "Working time not available, elapsed time used", e);
                    timeSpent = endTime - startTime;
                }
            }
            HashMap<String, String> stay = new HashMap<String, String>();
            stay.put("starttime", String.valueOf(startTime));
            // An open stay reports endtime "-1", while its timespent still runs up to now.
            stay.put("endtime", end == null ? "-1" : String.valueOf(endTime));
            stay.put("timespent", String.valueOf(timeSpent));
            // The LinkedHashMap keeps groups in the order of their first stay, and a group the
            // request came back to collects several stays in one list.
            ArrayList<HashMap<String, String>> stays = groupMap.get(groupId.toString());
            if (stays == null) {
                stays = new ArrayList<HashMap<String, String>>();
                groupMap.put(groupId.toString(), stays);
            }
            stays.add(stay);
        }
        return groupMap;
    }

    /**
     * Records a group change held in the request DataObject (WorkOrder_Queue row whose QUEUEID
     * changed, or a new request): the stay in the old group ends and one in the new group begins.
     */
    public void workOrderAssessment(DataObject woDO) throws Exception {
        if (woDO == null || !woDO.containsTable("WorkOrder")) {
            return;
        }
        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long newGroup = null;
        Long oldGroup = null;
        if (woDO.containsTable("WorkOrder_Queue")) {
            Row queueRow = woDO.getFirstRow("WorkOrder_Queue");
            newGroup = queueRow.getLong("QUEUEID");
            // The stored value of QUEUEID is read next to the current one and converted through
            // its text. Without a WorkOrder_Queue table both groups stay null and nothing is
            // recorded.
            Object original = queueRow.getOriginalValue("QUEUEID");
            oldGroup = original == null ? null : Long.valueOf(original.toString());
        }
        // Nothing happens without an id or when the group is unchanged. For example, old 4 and new
        // 4 returns; old 4 and new null closes the stay in 4 without opening another; old null and
        // new 6 opens a stay in 6.
        if (woId == null || (newGroup == null ? oldGroup == null : newGroup.equals(oldGroup))) {
            return;
        }
        long now = System.currentTimeMillis();
        // Open stays are closed before the new one opens, both with the same now, so the old
        // stay's end equals the new stay's start.
        closeOpenStays(woId, now);
        if (newGroup != null) {
            openStay(woId, newGroup, now);
        }
    }

    /**
     * Brings the open stay in step with the request: a request that is no longer pending ends its
     * stay; a pending request with a group and no open stay begins one.
     */
    public void updateGroupInfoAssessment(Long woId) throws Exception {
        // A request without a WorkOrderStates row is left alone.
        DataObject woDO = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
        if (woDO.isEmpty()) {
            return;
        }
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        long now = System.currentTimeMillis();
        // A null status is treated as pending.
        if (statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
            closeOpenStays(woId, now);
            return;
        }
        DataObject queueDO = DataAccessUtil.getInstance().get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0));
        Long groupId = queueDO.isEmpty() ? null : (Long) queueDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
        if (groupId == null) {
            return;
        }
        DataObject stays = getGroupAssessmentDataObject(woId);
        // Any open stay means there is nothing to do, even when it belongs to a different group
        // than the current one; group switches are recorded only by workOrderAssessment.
        Iterator rows = stays.containsTable("WO_Group_Info") ? stays.getRows("WO_Group_Info") : null;
        while (rows != null && rows.hasNext()) {
            if (((Row) rows.next()).get("ENDTIME") == null) {
                return;
            }
        }
        openStay(woId, groupId, now);
    }

    /**
     * Closes every open stay of the request with one update, issued only when there were any.
     */
    private void closeOpenStays(Long woId, long now) throws Exception {
        DataObject stays = getGroupAssessmentDataObject(woId);
        if (!stays.containsTable("WO_Group_Info")) {
            return;
        }
        ArrayList<Row> open = new ArrayList<Row>();
        Iterator rows = stays.getRows("WO_Group_Info");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (row.get("ENDTIME") == null) {
                open.add(row);
            }
        }
        for (Row row : open) {
            row.set("ENDTIME", now);
            stays.updateRow(row);
        }
        if (!open.isEmpty()) {
            ResourcesUtil.getInstance().update(stays);
        }
    }

    /**
     * A new stay gets no ENDTIME, which is what marks it as open.
     */
    private void openStay(Long woId, Long groupId, long now) throws Exception {
        DataObject stayDO = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("WO_Group_Info");
        row.set("WORKORDERID", woId);
        row.set("GROUPID", groupId);
        row.set("STARTTIME", now);
        stayDO.addRow(row);
        ResourcesUtil.getInstance().add(stayDO);
    }
}
