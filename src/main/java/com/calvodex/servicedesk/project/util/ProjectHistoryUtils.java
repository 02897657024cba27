/*
 * Maps a work log history operation to a display label through the resource bundle, using one
 * shared instance.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * Labels of history entries of work logs (kept for projects, tasks and requests alike).
 */
public class ProjectHistoryUtils {

    private static ProjectHistoryUtils util = new ProjectHistoryUtils();

    private ProjectHistoryUtils() {
    }

    public static ProjectHistoryUtils getInstance() {
        return util;
    }

    /**
     * The label of a work log history entry: "work log added" / "work log deleted" for those
     * operations; for a change, the label of the field changed (fieldName).
     */
    public String getHistoryAttributeI18N(String operation, String fieldName, Object entityId, SDResourceBundle bnd) {
        // Matching is by lower-case substring, and adding is tested before deleting. WORKLOG_ADD
        // and CREATE give the added label, DELETE gives the deleted label, and an update or a null
        // operation falls through to fieldName unchanged.
        String op = operation == null ? "" : operation.toLowerCase();
        if (op.contains("add") || op.contains("create")) {
            return bnd.getString("history.worklog.added");
        }
        if (op.contains("delete")) {
            return bnd.getString("history.worklog.deleted");
        }
        return fieldName;
    }
}
