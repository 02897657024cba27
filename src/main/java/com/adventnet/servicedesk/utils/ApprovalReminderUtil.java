/*
 * Reads the approval and clarification reminder settings, works out when a reminder falls due, and
 * splits a user's name into first, middle and last parts for approval mails. Both remind times go
 * through getRemindTime, which hands a days-only escalation to WorkOrderTimerUtil with the site
 * and group. The name getters all go through getNameParts, which reads the display name by the
 * SDUser row's USERID.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

/**
 * Reminders of pending approvals and clarifications (GlobalConfig ApprovalReminder and
 * ApprovalClarificationReminder: IsEnabled, REMIND_AFTER_DAYS), and the name parts of an
 * approver for the approval mails.
 */
public class ApprovalReminderUtil {

    private static Logger logger = Logger.getLogger(ApprovalReminderUtil.class.getName());

    private static ApprovalReminderUtil reminderUtil = null;

    /**
     * Created on the first call; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ApprovalReminderUtil getInstance() {
        if (reminderUtil == null) {
            reminderUtil = new ApprovalReminderUtil();
        }
        return reminderUtil;
    }

    public boolean isApprovalReminderEnabled() {
        // Only the text "true", in any case, enables the reminder; a missing value reads as off.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ApprovalReminder"));
    }

    public boolean isApprovalClarificationReminderEnabled() {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ApprovalClarificationReminder"));
    }

    public Long getApprovalRemindTime(Long sentTime, Long siteId, Long groupId) {
        return getRemindTime("ApprovalReminder", sentTime, siteId, groupId);
    }

    public Long getApprovalClarificationRemindTime(Long sentTime, Long siteId, Long groupId) {
        return getRemindTime("ApprovalClarificationReminder", sentTime, siteId, groupId);
    }

    /**
     * The given number of working days after the approval was sent.
     */
    private Long getRemindTime(String category, Long sentTime, Long siteId, Long groupId) {
        // Without a sent time there is nothing to count from, so there is no reminder.
        if (sentTime == null) {
            return null;
        }
        long days;
        try {
            // The setting defaults to "1" and is trimmed; text that is not a whole number also
            // gives one day.
            days = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMIND_AFTER_DAYS", category, "1").trim());
        } catch (NumberFormatException e) {
            days = 1L;
        }
        // The days are passed as an escalation of that many days with zero hours and minutes, so
        // the SLA timer that computes escalation times also computes the reminder.
        HashMap escalation = new HashMap();
        escalation.put("escAfterDays", days);
        escalation.put("escAfterHrs", 0L);
        escalation.put("escAfterMins", 0L);
        return WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalation, sentTime, siteId, groupId, false);
    }

    /**
     * The user (AaaUser, SDUser and contact rows) with this mail address, null when none.
     */
    public DataObject getUserDO(String emailId) {
        Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(emailId);
        // An address with no user gives null without touching the cache.
        return userId == null ? null : ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
    }

    /**
     * The full name of the AaaUser row.
     */
    public Object getFullName(Object aaaUserRow) {
        return aaaUserRow instanceof Row ? ((Row) aaaUserRow).get("FIRST_NAME") : null;
    }

    public Object getFirstName(Object sdUserRow) {
        String[] parts = getNameParts(sdUserRow);
        // Example: the name "A B C D" gives first "A", middle "B C" and last "D"; a one-word name
        // "A" gives first "A" with empty middle and last.
        return parts.length > 0 ? parts[0] : "";
    }

    public Object getMiddleName(Object sdUserRow) {
        String[] parts = getNameParts(sdUserRow);
        StringBuilder middle = new StringBuilder();
        // The middle is every word between the first and the last, so with two words or fewer the
        // loop does not run.
        for (int i = 1; i < parts.length - 1; i++) {
            if (middle.length() > 0) {
                middle.append(' ');
            }
            middle.append(parts[i]);
        }
        return middle.toString();
    }

    public Object getLastName(Object sdUserRow) {
        String[] parts = getNameParts(sdUserRow);
        // A one-word name has no last name; its single word is only the first name.
        return parts.length > 1 ? parts[parts.length - 1] : "";
    }

    /**
     * The words of the name of the user of the SDUser row.
     */
    private String[] getNameParts(Object sdUserRow) {
        if (!(sdUserRow instanceof Row)) {
            return new String[0];
        }
        try {
            Object userId = ((Row) sdUserRow).get("USERID");
            String name = userId == null ? null : ServiceDeskUtil.getInstance().getUserName(Long.valueOf(userId.toString()));
            // The name is trimmed and then split on runs of whitespace, so leading or doubled
            // spaces make no empty words.
            return name == null || name.trim().isEmpty() ? new String[0] : name.trim().split("\\s+");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the name of a user", e);
            return new String[0];
        }
    }
}
