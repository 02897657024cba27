/*
 * Computes the due times of requests. SLA and OLA durations are converted into milliseconds of
 * working time, where one day means one working day of the site or group operational hours, or 24
 * hours when there are none. The converted duration is then handed, with the start time and the
 * 24-hour, holiday and weekend flags, to SLAUtil.findTime, which places it on the calendar.
 * getSLADetails turns an SLADefinition row into a map, getSLADeltaTime converts that map, and
 * getDueByTime combines both. The escalation, unpicked-request and OLA methods build their
 * durations the same way. Every method logs failures and returns a fallback value instead of
 * throwing.
 */
package com.adventnet.servicedesk.workorder.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;

/**
 * Due times of requests: SLA resolution and first response due-by times, OLA due times of
 * groups, escalation and unpicked-request notification times, and the time spent on a
 * request. Durations count operational hours unless the SLA is a 24-hour SLA; a day of an SLA
 * is a working day of the operational hours.
 *
 * The SLA durations are kept in SLADefinition (RESOLUTIONDAYS/HOURS/MINUTES,
 * RESPONSEDAYS/HOURS/MINUTES, IS_FR_ENABLED, IS24HOURSLA, ISHOLIDAYENABLE, ISWEEKENDENABLE),
 * the OLA durations in OLADefinition (DAYS, HOURS, MINUTES).
 */
public class WorkOrderTimerUtil {

    private static Logger logger = Logger.getLogger(WorkOrderTimerUtil.class.getName());

    private static WorkOrderTimerUtil timerUtil = null;

    /**
     * 86,400,000 ms. This is the day length when the SLA is a 24-hour SLA or no operational hours
     * with a positive working day are found.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static synchronized WorkOrderTimerUtil getInstance() {
        if (timerUtil == null) {
            timerUtil = new WorkOrderTimerUtil();
        }
        return timerUtil;
    }

    /**
     * Anything that is not a Number, null included, counts as 0. A missing duration column
     * therefore adds nothing.
     */
    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * Non-Boolean values are true only when their text is "true", ignoring case. Null becomes
     * "null" and so false.
     */
    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * The SLA's duration and rules for the type ("SLA" resolution, "FR_SLA" first response):
     * DAYS, HOURS, MINUTES, IS24HourSLA, ISHolidayEnableSLA, ISWeekendEnableSLA, IS_FR_ENABLED,
     * SLAID, SLANAME. Null when there is no such SLA.
     */
    public HashMap getSLADetails(Long slaId, Long siteId, String slaType, Object slaDO, Object isCatalogTemplate) {
        // With no SLA id, no lookup is made.
        if (slaId == null) {
            return null;
        }
        try {
            Row slaRow = null;
            Criteria slaCriteria = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0);
            // A matching row already in the caller's slaDO is used to avoid a database read. Only
            // when it is absent is SLADefinition fetched.
            if (slaDO instanceof DataObject && ((DataObject) slaDO).containsTable("SLADefinition")) {
                slaRow = ((DataObject) slaDO).getRow("SLADefinition", slaCriteria);
            }
            if (slaRow == null) {
                DataObject dataObject = DataAccessUtil.getInstance().get("SLADefinition", slaCriteria);
                if (dataObject == null || !dataObject.containsTable("SLADefinition")) {
                    return null;
                }
                slaRow = dataObject.getFirstRow("SLADefinition");
            }
            // Only "FR_SLA" reads the RESPONSE columns. Any other type, null included, reads the
            // RESOLUTION columns.
            String prefix = "FR_SLA".equals(slaType) ? "RESPONSE" : "RESOLUTION";
            HashMap details = new HashMap();
            details.put("SLAID", slaId);
            details.put("SLANAME", slaRow.get("SLANAME"));
            details.put("DAYS", toLong(slaRow.get(prefix + "DAYS")));
            details.put("HOURS", toLong(slaRow.get(prefix + "HOURS")));
            details.put("MINUTES", toLong(slaRow.get(prefix + "MINUTES")));
            details.put("IS24HourSLA", toBoolean(slaRow.get("IS24HOURSLA")));
            details.put("ISHolidayEnableSLA", toBoolean(slaRow.get("ISHOLIDAYENABLE")));
            details.put("ISWeekendEnableSLA", toBoolean(slaRow.get("ISWEEKENDENABLE")));
            details.put("IS_FR_ENABLED", toBoolean(slaRow.get("IS_FR_ENABLED")));
            return details;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading SLA " + slaId, e);
            return null;
        }
    }

    /**
     * Length of the SLA in milliseconds of working time: a day is a working day of the
     * operational hours (24 hours for a 24-hour SLA or without operational hours).
     */
    public Long getSLADeltaTime(HashMap slaDetails, OperationalHourUtil.OperationalHour operationalHour) {
        if (slaDetails == null) {
            return 0L;
        }
        long dayLength = DAY_MILLIS;
        // The working-day length replaces 24 hours only for a non-24-hour SLA with operational
        // hours of a positive working day. Example: 2 days 3 hours 30 minutes with a 9-hour
        // working day gives 2×32,400,000 + 10,800,000 + 1,800,000 = 77,400,000 ms. As a 24-hour
        // SLA the same duration gives 185,400,000 ms.
        if (!toBoolean(slaDetails.get("IS24HourSLA")) && operationalHour != null && operationalHour.getWorkingMillisPerDay() > 0) {
            dayLength = operationalHour.getWorkingMillisPerDay();
        }
        return toLong(slaDetails.get("DAYS")) * dayLength + toLong(slaDetails.get("HOURS")) * 3600000L + toLong(slaDetails.get("MINUTES")) * 60000L;
    }

    private OperationalHourUtil.OperationalHour getBaseOperationalHours(Long siteId, Object groupId) {
        try {
            // The group id is converted through its text. A non-numeric id throws, and the catch
            // below then returns null, which means 24-hour days.
            OperationalHourUtil.OHConf conf = OperationalHourUtil.getAllOperationalHourData(siteId, groupId == null ? null : Long.valueOf(groupId.toString()));
            return conf == null ? null : conf.getBaseOperationalHours();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the operational hours of site " + siteId, e);
            return null;
        }
    }

    /**
     * The SLA due-by time ("SLA") or first response due time ("FR_SLA") of a request created at
     * createdTime; -1 when the SLA does not apply (no SLA, or no first response time in it).
     */
    public long getDueByTime(Long slaId, Long createdTime, Long siteId, Long groupId, Long workOrderId, String slaType, Object slaDO, Boolean isCatalogTemplate, String fromKey) {
        HashMap details = getSLADetails(slaId, siteId, slaType, slaDO, isCatalogTemplate);
        // -1 means no due time. It is returned when no SLA is found or the creation time is
        // unknown.
        if (details == null || createdTime == null) {
            return -1L;
        }
        // A first-response due time exists only when the SLA enables first response. Otherwise -1
        // is returned even though the SLA itself exists.
        if ("FR_SLA".equals(slaType) && !toBoolean(details.get("IS_FR_ENABLED"))) {
            return -1L;
        }
        long delta = getSLADeltaTime(details, getBaseOperationalHours(siteId, groupId));
        try {
            // The log object always carries the "from" key; a null fromKey is written as JSON
            // null.
            JSONObject log = new JSONObject().put("type", slaType).put("from", fromKey == null ? JSONObject.NULL : fromKey);
            return SLAUtil.getInstance().findTime(createdTime, delta, siteId, groupId, toBoolean(details.get("IS24HourSLA")), toBoolean(details.get("ISHolidayEnableSLA")), toBoolean(details.get("ISWeekendEnableSLA")), log);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while finding the due time of request " + workOrderId, e);
            // If findTime fails, the fallback is plain clock time (createdTime + delta), which
            // ignores operational hours, holidays and weekends.
            return createdTime + delta;
        }
    }

    /**
     * When an escalation (escAfterDays, escAfterHrs, escAfterMins after the given time) falls
     * due, counted in operational hours unless overrideOH.
     */
    public Long getSLAEscalationNotificationTime(HashMap escalation, long fromTime, Long siteId, Object groupId, boolean overrideOH) {
        long dayLength = DAY_MILLIS;
        // With overrideOH the operational hours are not read, so a day counts as 24 hours.
        OperationalHourUtil.OperationalHour operationalHour = overrideOH ? null : getBaseOperationalHours(siteId, groupId);
        if (operationalHour != null && operationalHour.getWorkingMillisPerDay() > 0) {
            dayLength = operationalHour.getWorkingMillisPerDay();
        }
        // Missing escalation keys count as 0. An empty map gives a delta of zero.
        long delta = toLong(escalation.get("escAfterDays")) * dayLength + toLong(escalation.get("escAfterHrs")) * 3600000L + toLong(escalation.get("escAfterMins")) * 60000L;
        try {
            // overrideOH is passed as the 24-hour flag, while holidays and weekends are always
            // passed as not overridden.
            return SLAUtil.getInstance().findTime(fromTime, delta, siteId, groupId == null ? null : Long.valueOf(groupId.toString()), overrideOH, false, false, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while finding the escalation time", e);
            return fromTime + delta;
        }
    }

    /**
     * When the unpicked-request notification of a group (QueueEscalation ESCAFTERDAYS,
     * ESCAFTERHOURS, ESCAFTERMINUTES) falls due for a request that came to the group at
     * queueCreatedTime.
     */
    public Long getUnpickNotificationTime(DataObject escalateDO, long queueCreatedTime, Long siteId, Long queueId) {
        HashMap escalation = new HashMap();
        try {
            // Only the first QueueEscalation row of the group is used. With no escalateDO or no
            // row, the map stays empty and the delay is zero.
            Iterator rows = escalateDO == null ? null : escalateDO.getRows("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueId, 0));
            if (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                escalation.put("escAfterDays", row.get("ESCAFTERDAYS"));
                escalation.put("escAfterHrs", row.get("ESCAFTERHOURS"));
                escalation.put("escAfterMins", row.get("ESCAFTERMINUTES"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the unpicked escalation of group " + queueId, e);
        }
        return getSLAEscalationNotificationTime(escalation, queueCreatedTime, siteId, queueId, false);
    }

    /**
     * Working time between the creation and the completion of a request, under the rules of
     * its SLA.
     */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long workOrderId, Long siteId, Long groupId, Long slaId) {
        // Without an SLA, all three overrides stay false. The time spent then excludes non-working
        // hours, weekends and holidays.
        HashMap details = slaId == null ? null : getSLADetails(slaId, siteId, "SLA", null, null);
        boolean overrideOH = details != null && toBoolean(details.get("IS24HourSLA"));
        boolean overrideHolidays = details != null && toBoolean(details.get("ISHolidayEnableSLA"));
        boolean overrideWeekends = details != null && toBoolean(details.get("ISWeekendEnableSLA"));
        try {
            // This call takes the weekend override before the holiday override, the reverse of
            // findTime's order.
            return OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(createdTime, completedTime, siteId, groupId, overrideOH, overrideWeekends, overrideHolidays, null, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while finding the time spent on request " + workOrderId, e);
            // Fallback is the wall-clock difference, never negative.
            return Math.max(0L, completedTime - createdTime);
        }
    }

    /**
     * Starts or resumes the OLA of the request's group and returns its due time. The group's
     * WO_Group_OLA_Info row (groupInfoDO) keeps the allowed time, the time spent so far and the
     * violation time; a group the request comes to for the first time gets a new row.
     */
    public Long updateRequestOLAInfo(Long workOrderId, DataObject woDO, Long olaId, Long queueId, Long currentTime, DataObject groupInfoDO, DataObject groupAssessDO, Boolean isCurrentGroup, DataObject historyDO, Boolean isStatusChangedFromCompletedToPending) {
        try {
            DataObject olaDO = DataAccessUtil.getInstance().get("OLADefinition", new Criteria(Column.getColumn("OLADefinition", "OLAID"), olaId, 0));
            if (olaDO == null || !olaDO.containsTable("OLADefinition")) {
                // 0 means no OLA. The same value is returned on failure.
                return 0L;
            }
            Row olaRow = olaDO.getFirstRow("OLADefinition");
            Long siteId = woDO != null && woDO.containsTable("WorkOrder") ? (Long) woDO.getFirstValue("WorkOrder", "SITEID") : null;
            OperationalHourUtil.OperationalHour operationalHour = getBaseOperationalHours(siteId, queueId);
            long dayLength = operationalHour != null && operationalHour.getWorkingMillisPerDay() > 0 ? operationalHour.getWorkingMillisPerDay() : DAY_MILLIS;
            long allowedTime = toLong(olaRow.get("DAYS")) * dayLength + toLong(olaRow.get("HOURS")) * 3600000L + toLong(olaRow.get("MINUTES")) * 60000L;
            long now = currentTime != null ? currentTime : System.currentTimeMillis();

            Row groupRow = groupInfoDO != null && groupInfoDO.containsTable("WO_Group_OLA_Info") ? groupInfoDO.getFirstRow("WO_Group_OLA_Info") : null;
            // A group the request has not been in before gets the full allowed time. A group it
            // returns to resumes with ALLOWED_TIME minus TIMESPENT, floored at 0. For example, 8
            // hours allowed with 5 spent gives a due time 3 working hours from now.
            long remaining = allowedTime;
            if (groupRow != null) {
                remaining = Math.max(0L, toLong(groupRow.get("ALLOWED_TIME")) - toLong(groupRow.get("TIMESPENT")));
            }
            // OLA due times always follow operational hours, holidays and weekends; all three
            // overrides are false.
            long dueTime = SLAUtil.getInstance().findTime(now, remaining, siteId, queueId, false, false, false, new JSONObject().put("type", "OLA"));
            if (groupRow != null) {
                groupRow.set("IS_CURRENT_GROUP", isCurrentGroup);
                // Only when the group is the current one are its assignment time and violation
                // time moved. For other groups only the IS_CURRENT_GROUP flag changes.
                if (Boolean.TRUE.equals(isCurrentGroup)) {
                    groupRow.set("ASSIGNED_TIME", now);
                    groupRow.set("VIOLATION_TIME", dueTime);
                }
                groupInfoDO.updateRow(groupRow);
                DataAccessUtil.getInstance().update(groupInfoDO);
            } else if (workOrderId != null) {
                DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
                Row newRow = new Row("WO_Group_OLA_Info");
                newRow.set("WORKORDERID", workOrderId);
                newRow.set("QUEUEID", queueId);
                // The new row keeps the full allowed time in milliseconds. Later calls subtract
                // TIMESPENT from this value.
                newRow.set("ALLOWED_TIME", allowedTime);
                newRow.set("ASSIGNED_TIME", now);
                newRow.set("TIMESPENT", 0L);
                newRow.set("IS_CURRENT_GROUP", isCurrentGroup);
                newRow.set("IS_VIOLATED", Boolean.FALSE);
                newRow.set("VIOLATION_TIME", dueTime);
                newDO.addRow(newRow);
                DataAccessUtil.getInstance().add(newDO);
            }
            return dueTime;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the OLA of request " + workOrderId, e);
            return 0L;
        }
    }
}
