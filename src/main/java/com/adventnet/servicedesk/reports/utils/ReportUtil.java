/*
 * Turns a report period name into an inclusive range of milliseconds in the current user's time
 * zone. getFromToDate starts from midnight today, moves a start and an end Calendar to the
 * period's bounds, and returns start and end less one millisecond. The class keeps only its lazily
 * created single instance.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Date ranges of the report periods, in the signed-in user's time zone.
 */
public class ReportUtil {

    private static ReportUtil reportUtil = null;

    public static synchronized ReportUtil getInstance() {
        if (reportUtil == null) {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    /**
     * [start, end] in millis of a period: today, yesterday, this week, last week, this month,
     * last month, this year (names with or without spaces or underscores, case ignored); null
     * for another name.
     */
    public ArrayList getFromToDate(String period) {
        // The null check must come before the switch, which throws NullPointerException on a null
        // string.
        if (period == null) {
            return null;
        }
        TimeZone timeZone = ServiceDeskUtil.getUserTimeZoneFromCache(ServiceDeskUtil.getInstance().getUserId());
        Calendar start = Calendar.getInstance(timeZone);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // end is a copy because Calendar is mutable; moving start must not move end.
        Calendar end = (Calendar) start.clone();
        // Spaces and underscores are removed before lower-casing, so "This Week" and "this_week"
        // both become thisweek.
        switch (period.replace(" ", "").replace("_", "").toLowerCase()) {
            case "today":
                end.add(Calendar.DATE, 1);
                break;
            // start moves back a day while end stays at midnight today, so the range covers all of
            // yesterday.
            case "yesterday":
                start.add(Calendar.DATE, -1);
                break;
            case "thisweek":
                // Setting DAY_OF_WEEK to the calendar's first day of the week moves start to the
                // beginning of the current week; end is then 7 days later.
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                end = (Calendar) start.clone();
                end.add(Calendar.DATE, 7);
                break;
            case "lastweek":
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                end = (Calendar) start.clone();
                // end stays at the start of this week and start goes back 7 days, giving the whole
                // previous week.
                start.add(Calendar.DATE, -7);
                break;
            case "thismonth":
                start.set(Calendar.DAY_OF_MONTH, 1);
                end = (Calendar) start.clone();
                end.add(Calendar.MONTH, 1);
                break;
            case "lastmonth":
                start.set(Calendar.DAY_OF_MONTH, 1);
                end = (Calendar) start.clone();
                // end is the first of this month and start the first of the month before.
                start.add(Calendar.MONTH, -1);
                break;
            case "thisyear":
                start.set(Calendar.DAY_OF_YEAR, 1);
                end = (Calendar) start.clone();
                end.add(Calendar.YEAR, 1);
                break;
            default:
                return null;
        }
        ArrayList range = new ArrayList();
        range.add(start.getTimeInMillis());
        // One millisecond is taken off the exclusive end; for today this gives 23:59:59.999 of the
        // same day.
        range.add(end.getTimeInMillis() - 1);
        return range;
    }
}
