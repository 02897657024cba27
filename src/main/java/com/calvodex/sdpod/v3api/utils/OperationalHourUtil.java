/*
 * Works out whether, and for how long, the help desk works, based on the operational hour
 * definitions in the database. getOperationalHoursID picks the definition for a group and site.
 * getOperationalHour loads that definition and its day rows into an OperationalHour.
 * checkOperationalTime and getWorkingHoursDeltaTime then test times against it, day by day, in the
 * server time zone. Nothing is cached, so every check reruns the queries, and a missing definition
 * or one without usable day rows is treated as round the clock.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;

/**
 * Operational hours: the working hours of the help desk (the base definition, OperationalHoursDef
 * .ISBASE), of a site (SITEID) or of a group (QUEUEID). A definition is either round the clock
 * (ROUNDTHECLOCK) or has one HoursOfOperation row per working day (DAYOFWEEK as in
 * java.util.Calendar, STARTTIME and ENDTIME as "HH:mm:ss"). Times are in the server's time zone.
 */
public class OperationalHourUtil {

    private static Logger logger = Logger.getLogger(OperationalHourUtil.class.getName());
    private static OperationalHourUtil instance = null;

    /**
     * A fixed 24 hours; getWorkingHoursDeltaTime measures each day from the calendar rather than
     * using this value.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private OperationalHourUtil() {
    }

    public static synchronized OperationalHourUtil getInstance() {
        if (instance == null) {
            instance = new OperationalHourUtil();
        }
        return instance;
    }

    /**
     * The working hours of one definition.
     */
    public static class OperationalHour {

        private final Long operationalHoursId;
        private final boolean roundTheClock;
        /** day of week -> {start, end} in milliseconds from midnight */
        private final Map<Integer, long[]> workingHours;

        OperationalHour(Long operationalHoursId, boolean roundTheClock, Map<Integer, long[]> workingHours) {
            this.operationalHoursId = operationalHoursId;
            this.roundTheClock = roundTheClock;
            this.workingHours = workingHours;
        }

        public Long getOperationalHoursId() {
            return operationalHoursId;
        }

        public boolean isRoundTheClock() {
            return roundTheClock;
        }

        /**
         * The length of a working day: 24 hours round the clock, otherwise the longest working day
         * of the week (the standard day).
         */
        public long getWorkingMillisPerDay() {
            if (roundTheClock) {
                return DAY_MILLIS;
            }
            // With Monday 09:00 to 17:00 and Saturday 09:00 to 13:00 this gives 8 hours, or
            // 28800000 ms; with no day rows it would give 0, but getOperationalHour turns that
            // case into round the clock.
            long longest = 0;
            for (long[] hours : workingHours.values()) {
                longest = Math.max(longest, hours[1] - hours[0]);
            }
            return longest;
        }

        boolean isWorkingDay(int dayOfWeek) {
            return roundTheClock || workingHours.containsKey(dayOfWeek);
        }

        /**
         * {start, end} of the working time of the day, in milliseconds from midnight; null on a
         * non working day.
         */
        long[] getWorkingHours(int dayOfWeek) {
            if (roundTheClock) {
                // The whole day, as a fresh array on every call; stored day arrays are returned as
                // they are, not copied.
                return new long[]{0, DAY_MILLIS};
            }
            return workingHours.get(dayOfWeek);
        }
    }

    /**
     * The operational hours that apply to a site and group.
     */
    public static class OHConf {

        private final OperationalHour baseOperationalHours;

        OHConf(OperationalHour baseOperationalHours) {
            this.baseOperationalHours = baseOperationalHours;
        }

        public OperationalHour getBaseOperationalHours() {
            return baseOperationalHours;
        }
    }

    /**
     * The definition of the group when it has one, else that of the site, else the base
     * definition of the help desk; null when none is configured.
     */
    public Long getOperationalHoursID(Long groupId, Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
        query.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
        // All definitions of the default help desk are read once, and the group, site and base
        // choices below filter that one result in memory.
        query.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0));
        DataObject defDO = DataAccessUtil.getInstance().get(query);
        // No definition at all gives null, which getOperationalHour reads as round the clock.
        if (!defDO.containsTable("OperationalHoursDef")) {
            return null;
        }
        if (groupId != null) {
            // The group's own row wins, whatever site it belongs to.
            Row groupRow = defDO.getRow("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "QUEUEID"), groupId, 0));
            if (groupRow != null) {
                return (Long) groupRow.get("OPERATIONALHOURSDEFID");
            }
        }
        if (siteId != null) {
            // Only a site-wide row, one with no group, counts for the site, so another group's row
            // for the same site is not picked.
            Criteria siteCrit = new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), siteId, 0).and(new Criteria(Column.getColumn("OperationalHoursDef", "QUEUEID"), null, 0));
            Row siteRow = defDO.getRow("OperationalHoursDef", siteCrit);
            if (siteRow != null) {
                return (Long) siteRow.get("OPERATIONALHOURSDEFID");
            }
        }
        // The fallback for a group and site with no rows of their own, or when both ids are null.
        Row baseRow = defDO.getRow("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), Boolean.TRUE, 0));
        return baseRow != null ? (Long) baseRow.get("OPERATIONALHOURSDEFID") : null;
    }

    /**
     * The operational hours of the site and group. Without any definition the help desk works
     * round the clock.
     */
    public static OHConf getAllOperationalHourData(Long siteId, Long groupId) throws Exception {
        // Note the argument order: this method takes site then group, while getOperationalHoursID
        // takes group then site.
        Long ohId = getInstance().getOperationalHoursID(groupId, siteId);
        return new OHConf(getInstance().getOperationalHour(ohId));
    }

    OperationalHour getOperationalHour(Long ohId) throws Exception {
        if (ohId == null) {
            // No id means no configuration, so every hour of every day counts.
            return new OperationalHour(null, true, new HashMap<>());
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
        query.addJoin(new com.adventnet.ds.query.Join("OperationalHoursDef", "HoursOfOperation", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURSDEFID"}, 1));
        query.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
        query.addSelectColumn(Column.getColumn("HoursOfOperation", "*"));
        query.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohId, 0));
        DataObject ohDO = DataAccessUtil.getInstance().get(query);
        boolean roundTheClock = Boolean.TRUE.equals(ohDO.getFirstValue("OperationalHoursDef", "ROUNDTHECLOCK"));
        Map<Integer, long[]> hours = new HashMap<>();
        if (ohDO.containsTable("HoursOfOperation")) {
            Iterator rows = ohDO.getRows("HoursOfOperation");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object day = row.get("DAYOFWEEK");
                // Rows missing the day, start or end are skipped rather than failing; if two rows
                // share a day, only the one read last is kept.
                if (day == null || row.get("STARTTIME") == null || row.get("ENDTIME") == null) {
                    continue;
                }
                // Start "09:00:00" and end "17:30:00" give {32400000, 63000000}.
                hours.put(((Number) day).intValue(), new long[]{toMillis((String) row.get("STARTTIME")), toMillis((String) row.get("ENDTIME"))});
            }
        }
        if (!roundTheClock && hours.isEmpty()) {
            logger.log(Level.WARNING, "Operational hours {0} have no working day; round the clock is used", ohId);
            // Without this fallback, a definition with no usable days would count no working time
            // at all.
            roundTheClock = true;
        }
        return new OperationalHour(ohId, roundTheClock, hours);
    }

    private static long toMillis(String time) {
        String[] parts = time.trim().split(":");
        // Hours and minutes are required and seconds are optional, so "8:15" gives 29700000; a
        // value without a colon throws.
        long millis = Long.parseLong(parts[0]) * 3600000L + Long.parseLong(parts[1]) * 60000L;
        if (parts.length > 2) {
            millis += Long.parseLong(parts[2]) * 1000L;
        }
        return millis;
    }

    /**
     * True when the time falls in the working hours of the site and group. Holidays are not kept
     * in this program, so considerHolidays has nothing to check.
     */
    public boolean checkOperationalTime(long time, Long siteId, Object groupId, boolean considerHolidays) throws Exception {
        // groupId is cast to Long, so it must be a Long or null.
        OperationalHour oh = getOperationalHour(getOperationalHoursID((Long) groupId, siteId));
        if (oh.isRoundTheClock()) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        long[] hours = oh.getWorkingHours(cal.get(Calendar.DAY_OF_WEEK));
        if (hours == null) {
            return false;
        }
        long fromMidnight = time - startOfDay(time);
        // Start is inclusive and end exclusive: with hours 09:00 to 17:00, a time of exactly
        // 17:00:00 is outside.
        return fromMidnight >= hours[0] && fromMidnight < hours[1];
    }

    /**
     * Local midnight, in the default time zone, of the day the time falls on.
     */
    private static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * The working time between startTime and endTime in milliseconds. With overrideOH every
     * working day counts fully, with overrideWeekends every day of the week is a working day;
     * holidays are not kept in this program. operationalHoursId, when given, names the definition
     * to use instead of that of the site and group. dayWiseCalculation (may be null) receives one
     * entry per day: Current_day (start of the day), Available_hours ("HH:mm:ss" counted that
     * day) and is_non_working for days that are not counted.
     */
    public long getWorkingHoursDeltaTime(Object startTime, long endTime, Long siteId, Long groupId, boolean overrideOH, boolean overrideWeekends, boolean overrideHolidays, Object operationalHoursId, JSONArray dayWiseCalculation) throws Exception {
        // startTime must be a Number; a zero or negative span returns 0 and adds nothing to
        // dayWiseCalculation.
        long start = ((Number) startTime).longValue();
        if (start >= endTime) {
            return 0;
        }
        // An explicit id is parsed from its string form and skips the group and site lookup.
        Long ohId = operationalHoursId != null ? Long.valueOf(operationalHoursId.toString()) : getOperationalHoursID(groupId, siteId);
        OperationalHour oh = getOperationalHour(ohId);
        long total = 0;
        long dayStart = startOfDay(start);
        // Walks whole calendar days from the local midnight of the start until the day containing
        // endTime has been handled; the first and last days are clipped to the span below.
        while (dayStart < endTime) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dayStart);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // The next day comes from the calendar, so a day with a daylight saving change is 23
            // or 25 hours long.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            long nextDayStart = cal.getTimeInMillis();
            long[] hours;
            if (overrideOH || oh.isRoundTheClock()) {
                // With overrideOH, or for a round the clock definition, the whole calendar day
                // counts; a day is dropped only when it is not a working day of the definition and
                // overrideWeekends is off.
                hours = (overrideWeekends || oh.isWorkingDay(dayOfWeek)) ? new long[]{0, nextDayStart - dayStart} : null;
            } else {
                hours = oh.getWorkingHours(dayOfWeek);
                if (hours == null && overrideWeekends) {
                    // Under overrideWeekends, a non working day borrows the hours of the longest
                    // working day of the week.
                    hours = longestDay(oh);
                }
            }
            JSONObject dayEntry = new JSONObject().put("Current_day", dayStart);
            if (hours == null) {
                dayEntry.put("is_non_working", true);
            } else {
                // A span from Monday 10:00 to Monday 15:00 with hours 09:00 to 17:00 is clipped to
                // 10:00 to 15:00, which is 5 hours; a span that misses the hours gives 0 through
                // the max.
                long from = Math.max(start, dayStart + hours[0]);
                long to = Math.min(endTime, dayStart + hours[1]);
                long worked = Math.max(0, to - from);
                total += worked;
                dayEntry.put("Available_hours", formatMillis(worked));
            }
            if (dayWiseCalculation != null) {
                dayWiseCalculation.put(dayEntry);
            }
            dayStart = nextDayStart;
        }
        // Friday 15:00 to Monday 11:00, with Monday to Friday 09:00 to 17:00, gives 2 hours on
        // Friday, Saturday and Sunday marked non working, and 2 hours on Monday, for a total of
        // 14400000 ms.
        return total;
    }

    private static long[] longestDay(OperationalHour oh) {
        long[] longest = null;
        // On a tie the earliest day, counting from Sunday, is kept; the stored array itself is
        // returned.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            long[] hours = oh.getWorkingHours(day);
            if (hours != null && (longest == null || hours[1] - hours[0] > longest[1] - longest[0])) {
                longest = hours;
            }
        }
        return longest;
    }

    private static String formatMillis(long millis) {
        // Milliseconds below a second are dropped and hours do not wrap, so 90061000 ms gives
        // "25:01:01".
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
