/*
 * Reads the task-completion rule from global configuration and applies it to a task status. Under
 * the default rule a status counts as completed when it is not a pending one; otherwise only the
 * status whose name equals the rule does. A caller fetches the rule with getTaskClosingRulesStatus
 * and passes it to isCompletedTask for each status.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

/**
 * When a task counts as completed. The rule is GlobalConfig "CLOSE_AS_COMPLETED" of category
 * "TaskClosingRules": a status name (e.g. "Closed") that alone counts as completed, or "Completed"
 * (the default) for every status that is not a pending one.
 */
public class TaskClosingRulesUtil {

    private static TaskClosingRulesUtil taskClosingRulesUtil = null;

    private TaskClosingRulesUtil() {
    }

    public static synchronized TaskClosingRulesUtil getInstance() {
        if (taskClosingRulesUtil == null) {
            taskClosingRulesUtil = new TaskClosingRulesUtil();
        }
        return taskClosingRulesUtil;
    }

    public String getTaskClosingRulesStatus() {
        String rule = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSE_AS_COMPLETED", "TaskClosingRules");
        // Missing or blank config falls back to "Completed"; otherwise the value is trimmed, so "
        // Closed " yields "Closed".
        return rule == null || rule.trim().isEmpty() ? "Completed" : rule.trim();
    }

    /**
     * True when a task in the status counts as completed under the rule.
     */
    public boolean isCompletedTask(Long statusId, String closeAsCompleted) throws Exception {
        if (statusId == null) {
            // A null status never counts as completed.
            return false;
        }
        if (closeAsCompleted == null || "Completed".equalsIgnoreCase(closeAsCompleted)) {
            // A null rule and "Completed" in any letter case both take the pending check, so a
            // status actually named "Completed" is judged by whether it is pending, not by its
            // name.
            return !HdServiceDeskUtil.getInstance().getIsPending(statusId);
        }
        DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0));
        Object name = statusDO.isEmpty() ? null : statusDO.getFirstValue("StatusDefinition", "STATUSNAME");
        // The status name is compared ignoring case. With rule "Closed", a status named "closed"
        // is completed and "Resolved" is not; an unknown status id gives false.
        return name != null && closeAsCompleted.equalsIgnoreCase(name.toString());
    }
}
