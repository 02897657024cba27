/*
 * Converts between wall-clock time and working time for SLAs, keeps the queue of pending request
 * escalations, and updates the group names in OLAs. All working-time arithmetic goes through
 * working, which asks the operational hour utility for the working time between two instants.
 * findTime inverts that by searching for the instant whose working time from the start equals the
 * wanted amount. The escalation and OLA methods write through the resources utility, and the OLA
 * ones are restricted to the SLAs of one site.
 */
package com.calvodex.servicedesk.common.sla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

/**
 * SLA time arithmetic on working time (the operational hours of the site and group, unless the
 * SLA overrides them) and the escalations queued for requests (RequestSLAEscalations).
 */
public class SLAUtil {

    private static Logger logger = Logger.getLogger(SLAUtil.class.getName());

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 3600000L;
    /**
     * Upper bound of findTime's search, about 20 years of elapsed time.
     */
    private static final long MAX_SPAN = 20L * 365L * DAY;

    /**
     * Created lazily under the class lock held by getInstance.
     */
    private static SLAUtil slaUtil = null;

    private SLAUtil() {
    }

    public static synchronized SLAUtil getInstance() {
        if (slaUtil == null) {
            slaUtil = new SLAUtil();
        }
        return slaUtil;
    }

    /**
     * The only call into the operational hour utility. When days is not null it is passed on to be
     * filled with the day-wise breakdown.
     */
    private long working(long from, long to, Long siteId, Long groupId, boolean overrideOH, boolean overrideHolidays, boolean overrideWeekends, JSONArray days) throws Exception {
        return OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(Long.valueOf(from), to, siteId, groupId, overrideOH, overrideWeekends, overrideHolidays, null, days);
    }

    /**
     * The time at which the given working time has passed since (or, for a negative amount,
     * before) the start. The log, when given, receives the working time and the day-wise
     * calculation.
     */
    public long findTime(Object startTime, long workingDelta, Long siteId, Long groupId, boolean overrideOH, boolean overrideHolidays, boolean overrideWeekends, JSONObject log) throws Exception {
        // The start may be any object whose text is a millisecond count, such as a Long or a
        // numeric string.
        long start = Long.parseLong(startTime.toString());
        if (workingDelta == 0) {
            return start;
        }
        boolean forward = workingDelta > 0;
        // The search works on the absolute amount; the direction only decides on which side of
        // start the span lies.
        long wanted = Math.abs(workingDelta);
        long span = wanted;
        // Doubles the elapsed span until it holds the wanted working time. Example: 2 working
        // hours are wanted, hours are 09:00–17:00 and the start is 16:00. Spans of 2, 4, 8 and 16
        // hours each hold 1 working hour, while 32 hours hold 9, so doubling stops at 32 hours.
        while (span < MAX_SPAN && span(start, span, forward, siteId, groupId, overrideOH, overrideHolidays, overrideWeekends) < wanted) {
            span = span * 2;
        }
        // Reached when about 20 years still hold too little working time, or when the wanted
        // amount is itself that large. The plain elapsed delta is answered instead.
        if (span >= MAX_SPAN) {
            logger.log(Level.WARNING, "No working time within reach; elapsed time used");
            return start + workingDelta;
        }
        long low = 0;
        long high = span;
        // Bisects to within one second, keeping high as a span that holds enough working time. In
        // the example the range 0–32 hours narrows to about 18 hours, which is 10:00 the next day.
        // The search relies on working time growing with the span.
        while (high - low > 1000L) {
            long middle = low + (high - low) / 2;
            if (span(start, middle, forward, siteId, groupId, overrideOH, overrideHolidays, overrideWeekends) >= wanted) {
                high = middle;
            } else {
                low = middle;
            }
        }
        // Uses high rather than low, so the answer never falls short of the wanted working time.
        long result = forward ? start + high : start - high;
        // The day-wise breakdown costs one more call over the found range, so it is computed only
        // when a log is wanted.
        if (log != null) {
            JSONArray days = new JSONArray();
            if (forward) {
                // working takes the earlier instant first, so the bounds are swapped when going
                // backwards.
                working(start, result, siteId, groupId, overrideOH, overrideHolidays, overrideWeekends, days);
            } else {
                working(result, start, siteId, groupId, overrideOH, overrideHolidays, overrideWeekends, days);
            }
            log.put("working_delta", workingDelta);
            log.put("day_wise_calculation", days);
            log.put("calculated_time", result);
        }
        return result;
    }

    /**
     * Working time in a span of the given length just after start when going forward, or just
     * before it otherwise.
     */
    private long span(long start, long length, boolean forward, Long siteId, Long groupId, boolean overrideOH, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        return forward ? working(start, start + length, siteId, groupId, overrideOH, overrideHolidays, overrideWeekends, null)
                : working(start - length, start, siteId, groupId, overrideOH, overrideHolidays, overrideWeekends, null);
    }

    /**
     * The time that days, hours and minutes of working time after the start make; a day is one
     * working day of the operational hours (24 hours when they are overridden or round the
     * clock). Null when there is no start.
     */
    public Long findTime(Long startTime, Long days, Long hours, Long minutes, Long siteId, Long groupId, Object overrideOH, Object overrideHolidays, Object overrideWeekends) throws Exception {
        if (startTime == null) {
            return null;
        }
        // flag reads text, so both "true" and Boolean.TRUE switch the override on.
        boolean oh = flag(overrideOH);
        long dayLength = DAY;
        if (!oh) {
            OperationalHourUtil.OHConf conf = OperationalHourUtil.getAllOperationalHourData(siteId, groupId);
            OperationalHourUtil.OperationalHour base = conf == null ? null : conf.getBaseOperationalHours();
            // A round-the-clock schedule, or one with no working time per day, keeps the 24-hour
            // day; this also avoids multiplying by zero.
            if (base != null && !base.isRoundTheClock() && base.getWorkingMillisPerDay() > 0) {
                dayLength = base.getWorkingMillisPerDay();
            }
        }
        // Example: with 8 working hours a day, days 2 and hours 3 give 2 × 8 h + 3 h = 19 working
        // hours. Null parts count as zero.
        long delta = value(days) * dayLength + value(hours) * 3600000L + value(minutes) * 60000L;
        return findTime(startTime, delta, siteId, groupId, oh, flag(overrideHolidays), flag(overrideWeekends), null);
    }

    /**
     * The working time between the two times.
     */
    public Long getTimeDuration(Long startTime, Long endTime, Long siteId, Long groupId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
        if (startTime == null || endTime == null) {
            return null;
        }
        return working(startTime, endTime, siteId, groupId, flag(overrideOH), flag(overrideHolidays), flag(overrideWeekends), null);
    }

    private static long value(Long value) {
        return value == null ? 0L : value;
    }

    /**
     * Null and any text other than "true" (case ignored) give false.
     */
    private static boolean flag(Object value) {
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Queues the escalations of items ({item id: [{"id": escalation id, "escalationTime"}]}) of
     * the module ("Request") as not yet sent.
     */
    public void populateEscalations(HashMap escalations, String module) throws Exception {
        // A null or empty map writes nothing, so no empty insert is sent.
        if (escalations == null || escalations.isEmpty()) {
            return;
        }
        // Every row is collected into one data object and added with a single call after the
        // loops.
        DataObject escDO = ResourcesUtil.getInstance().constructDataObject();
        for (Object entry : escalations.entrySet()) {
            Map.Entry item = (Map.Entry) entry;
            for (Object esc : (ArrayList) item.getValue()) {
                Map escalation = (Map) esc;
                // tableOf throws for any module but Request; it fails before the add, so nothing
                // is written.
                Row row = new Row(tableOf(module));
                row.set("ITEMID", item.getKey());
                row.set("ESCALATIONID", escalation.get("id"));
                row.set("ESCALATIONTIME", escalation.get("escalationTime"));
                row.set("ALREADYSENT", Boolean.FALSE);
                escDO.addRow(row);
            }
        }
        ResourcesUtil.getInstance().add(escDO);
    }

    /**
     * Takes the items' escalations out of the queue; with excludeAlreadySent the ones already
     * sent stay.
     */
    public void clearEscalationsInPipeleine(ArrayList itemIds, String module, Boolean excludeAlreadySent) throws Exception {
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        String table = tableOf(module);
        // One criteria covers all the given ids, so the removal is a single delete call.
        Criteria crit = new Criteria(Column.getColumn(table, "ITEMID"), itemIds.toArray(), 8);
        // Null counts as false, so by default sent and unsent entries alike are removed.
        if (Boolean.TRUE.equals(excludeAlreadySent)) {
            crit = crit.and(new Criteria(Column.getColumn(table, "ALREADYSENT"), Boolean.FALSE, 0));
        }
        ResourcesUtil.getInstance().delete(crit);
    }

    private String tableOf(String module) {
        // A null module is treated as Request.
        if (module == null || "Request".equalsIgnoreCase(module)) {
            return "RequestSLAEscalations";
        }
        throw new IllegalArgumentException("No escalation queue for module " + module);
    }

    /**
     * Renames the group in the OLAs of the site's SLAs.
     */
    public void renameOLAName(String oldGroupName, String newGroupName, Long siteId) throws Exception {
        ArrayList<Long> slaIds = getSiteSLAs(siteId);
        // A site with no SLA has no OLA to change, so no update is sent.
        if (slaIds.isEmpty()) {
            return;
        }
        UpdateQuery query = new UpdateQueryImpl("OLADefinition");
        query.setUpdateColumn("GROUPNAME", newGroupName);
        // Limited to the site's SLA ids, so OLAs of other sites with the same group name stay as
        // they are.
        query.setCriteria(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), oldGroupName, 0)
                .and(new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaIds.toArray(new Long[0]), 8)));
        ResourcesUtil.getInstance().update(query);
    }

    /**
     * Removes the group from the OLAs of the site's SLAs.
     */
    public void deleteFromOLA(String groupName, Long siteId) throws Exception {
        ArrayList<Long> slaIds = getSiteSLAs(siteId);
        if (slaIds.isEmpty()) {
            return;
        }
        // Limited the same way as the rename: only OLA rows of this site's SLAs with the group
        // name are deleted.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0)
                .and(new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaIds.toArray(new Long[0]), 8)));
    }

    private ArrayList<Long> getSiteSLAs(Long siteId) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        DataObject slaDO = DataAccessUtil.getInstance().get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, 0));
        // getRows is asked only when the data object holds rows; otherwise an empty list is
        // answered.
        Iterator rows = slaDO.isEmpty() ? null : slaDO.getRows("SLADefinition");
        while (rows != null && rows.hasNext()) {
            ids.add(((Row) rows.next()).getLong("SLAID"));
        }
        return ids;
    }
}
