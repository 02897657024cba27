/*
 * Formats worklog time for display: the time spent in milliseconds becomes hours and minutes
 * through a resource-bundle message, and callers can get the worklog history columns that hold
 * date-times.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Worklogs: the time technicians spent on a record, kept in milliseconds.
 */
public class WorklogUtil {

    private static WorklogUtil instance = null;

    /** Worklog history columns (as named in the history) whose values are date-times. */
    private static final List<String> DATE_TIME_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("Starttime", "Endtime", "Executedtime", "Createdtime"));

    private WorklogUtil() {
    }

    public static synchronized WorklogUtil getInstance() {
        if (instance == null) {
            instance = new WorklogUtil();
        }
        return instance;
    }

    public List<String> getDateTimeAttributes() {
        // The list is unmodifiable, so callers share it without a copy but cannot change it.
        return DATE_TIME_ATTRIBUTES;
    }

    /**
     * The time spent (milliseconds) as hours and minutes, e.g. "2 hrs 30 mins"; null for no
     * value.
     */
    public String translateTimeSpent(Object timeSpent) {
        if (timeSpent == null || timeSpent.toString().trim().isEmpty()) {
            return null;
        }
        long millis;
        try {
            millis = Long.parseLong(timeSpent.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a whole number is returned as it stands.
            return timeSpent.toString();
        }
        // Counts whole minutes only: 9000000 ms is 150 minutes, passed as 2 and 30, while 119999
        // ms truncates to 1 minute.
        long minutes = millis / 60000;
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.worklog.timespent.display", new Object[]{minutes / 60, minutes % 60});
    }

    /**
     * The display form of the time_spent field of a worklog.
     */
    public String getTimeSpentDisplayString(Long timeSpent, Object field) {
        return translateTimeSpent(timeSpent);
    }
}
