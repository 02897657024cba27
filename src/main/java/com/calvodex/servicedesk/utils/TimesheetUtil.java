/*
 * Singleton accessor that reads timesheet settings by passing a parameter name, with the fixed
 * category "Timesheet", to GlobalConfigUtil.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Reads the timesheet configuration, kept in GlobalConfig under the category "Timesheet".
 */
public class TimesheetUtil {

    private static TimesheetUtil timesheetUtil = null;

    private TimesheetUtil() {
    }

    public static synchronized TimesheetUtil getInstance() {
        if (timesheetUtil == null) {
            timesheetUtil = new TimesheetUtil();
        }
        return timesheetUtil;
    }

    /**
     * The value stored for the parameter (for example "is_enabled"), or null when none is stored.
     */
    public String getTimesheetConfigValue(String parameter) throws Exception {
        // No default is applied here: errors from GlobalConfigUtil reach the caller, and the
        // caller must handle a null value.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "Timesheet");
    }
}
