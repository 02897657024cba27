/*
 * Reschedules a task engine template to run once more after a delay. The schedule name is derived
 * from the template name and the delay is turned into an absolute time. Both are handed to the
 * task engine with a one-row Task_Input. One lazily made instance serves all callers.
 */
package com.adventnet.servicedesk.admin.util;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Scheduled tasks of the admin pages.
 */
public class AdminUtil {

    private static Logger logger = Logger.getLogger(AdminUtil.class.getName());

    private static AdminUtil adminUtil = null;

    public static synchronized AdminUtil getInstance() {
        if (adminUtil == null) {
            adminUtil = new AdminUtil();
        }
        return adminUtil;
    }

    /**
     * Schedules the task of the template (on its schedule "...Schedule" for "...Template") to
     * run again after the given time ("Seconds", "Minutes", "Hours" or "Days").
     */
    public Object resumeTask(String templateName, Long after, String unit) {
        try {
            // Example: SLAEscalationTemplate becomes SLAEscalationSchedule, while a name without
            // the suffix, such as Cleanup, becomes CleanupSchedule.
            String scheduleName = templateName.endsWith("Template") ? templateName.substring(0, templateName.length() - "Template".length()) + "Schedule" : templateName + "Schedule";
            // A null unit counts as hours and a null amount as 0, which schedules the task for
            // now; e.g. 30 with Minutes gives 1,800,000 ms. An unknown unit throws
            // IllegalArgumentException, which is caught below.
            long delay = TimeUnit.valueOf((unit == null ? "Hours" : unit).toUpperCase()).toMillis(after == null ? 0L : after);
            DataObject taskInput = ResourcesUtil.getInstance().constructDataObject();
            Row inputRow = new Row("Task_Input");
            inputRow.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis() + delay));
            taskInput.addRow(inputRow);
            ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, templateName, taskInput, 2, 500, -1, "ServiceDeskCommon");
        } catch (Exception e) {
            // Every failure is only logged, and the caller always gets null, so it cannot tell
            // whether the task was scheduled.
            logger.log(Level.SEVERE, "Task " + templateName + " could not be resumed", e);
        }
        return null;
    }
}
