/*
 * Stops and deletes the per-request work timers that technicians run, kept as TechnicianTimer
 * rows. stopTechMarkTimer is driven by a request's status change: it asks HdServiceDeskUtil about
 * the new status and, when the clock should stop, closes every open row of the request in one
 * update. The delete methods remove rows by request or by technician and do nothing on empty
 * input.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The work timers that marked technicians run on a request (TechnicianTimer: one row per run, an
 * ENDTIME of null while it runs).
 */
public class TechnicianTimerUtil {

    private static Logger logger = Logger.getLogger(TechnicianTimerUtil.class.getName());

    private static TechnicianTimerUtil technicianTimerUtil = null;

    private TechnicianTimerUtil() {
    }

    public static synchronized TechnicianTimerUtil getInstance() {
        if (technicianTimerUtil == null) {
            technicianTimerUtil = new TechnicianTimerUtil();
        }
        return technicianTimerUtil;
    }

    /**
     * Stops the running timers of the request when its new status stops the clock or is no longer
     * a pending status: ENDTIME becomes now and TIMESPENT the time since STARTTIME.
     */
    public void stopTechMarkTimer(Long reqId, Long statusId) throws Exception {
        if (reqId == null || statusId == null) {
            return;
        }
        HdServiceDeskUtil hdUtil = HdServiceDeskUtil.getInstance();
        // Returns early only when the status neither stops the clock nor leaves the pending state.
        // For example, a pending status without stop-clock keeps the timers running, while any
        // stop-clock status or any non-pending one stops them.
        if (!hdUtil.getStatusStopClock(statusId) && hdUtil.getIsPending(statusId)) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("TechnicianTimer", "WORKORDERID"), reqId, 0);
        DataObject timerDO = DataAccessUtil.getInstance().get("TechnicianTimer", crit);
        if (timerDO.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Open rows are gathered before any row is changed, and all of them are closed with the
        // same now.
        ArrayList<Row> running = new ArrayList<Row>();
        Iterator rows = timerDO.getRows("TechnicianTimer");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (row.get("ENDTIME") == null) {
                running.add(row);
            }
        }
        if (running.isEmpty()) {
            return;
        }
        for (Row row : running) {
            Long start = row.getLong("STARTTIME");
            row.set("ENDTIME", now);
            // Example: STARTTIME 1000 and now 61000 give TIMESPENT 60000; a missing start gives 0,
            // and a start later than now is clamped to 0 rather than going negative.
            row.set("TIMESPENT", start == null ? 0L : Math.max(0L, now - start));
            timerDO.updateRow(row);
        }
        // One update writes all of the closed rows together.
        ResourcesUtil.getInstance().update(timerDO);
        logger.log(Level.FINE, "Stopped {0} technician timers of request {1}", new Object[]{running.size(), reqId});
    }

    /**
     * Removes every timer of the request.
     */
    public void deleteTimerEntriesForRequest(Long woId) throws Exception {
        if (woId != null) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianTimer", "WORKORDERID"), woId, 0));
        }
    }

    /**
     * Removes every timer of the given technicians (ids as text).
     */
    public void deleteTimerEntriesForTechnicians(String[] techIds) throws Exception {
        if (techIds == null || techIds.length == 0) {
            return;
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String techId : techIds) {
            // Null and blank entries are skipped, and non-numeric text makes Long.valueOf throw
            // before anything is deleted.
            if (techId != null && !techId.trim().isEmpty()) {
                ids.add(Long.valueOf(techId.trim()));
            }
        }
        if (!ids.isEmpty()) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianTimer", "TECHNICIANID"), ids.toArray(new Long[0]), 8));
        }
    }
}
