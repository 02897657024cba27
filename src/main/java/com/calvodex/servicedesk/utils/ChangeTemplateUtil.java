/*
 * Holds the lowercase names of a change's built-in fields and checks names of additional fields
 * against them, ignoring case and surrounding blanks. It also reads every change template
 * configuration row. The lazily created singleton holds no other state.
 */
package com.calvodex.servicedesk.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Change template settings.
 */
public class ChangeTemplateUtil {

    /** Names of the change's own fields; an additional field may not take one of them. */
    private static final Set<String> CHANGE_DEFAULT_FIELDS = new HashSet<String>(Arrays.asList(
            "title", "description", "change type", "change manager", "change owner", "change requester", "category",
            "subcategory", "item", "priority", "urgency", "impact", "risk", "stage", "status", "template", "site",
            "group", "workflow", "reason for change", "services affected", "assets", "configuration items",
            "scheduled start", "scheduled end", "created date", "completed date", "impact details", "rollout plan",
            "backout plan", "checklist", "retrospective", "emergency", "requests", "attachments"));

    private static ChangeTemplateUtil changeTemplateUtil = null;

    private ChangeTemplateUtil() {
    }

    public static synchronized ChangeTemplateUtil getInstance() {
        if (changeTemplateUtil == null) {
            changeTemplateUtil = new ChangeTemplateUtil();
        }
        return changeTemplateUtil;
    }

    /**
     * True when the name (ignoring case and surrounding blanks) is one of the change's own fields.
     */
    public boolean checkChangeDefaultFieldNames(String name) {
        // For example, "  Change Type " trims and lowercases to "change type", which is listed;
        // null is never listed.
        return name != null && CHANGE_DEFAULT_FIELDS.contains(name.trim().toLowerCase());
    }

    /**
     * The change template configuration rows (ChangeTemplateConfiguration).
     */
    public DataObject getChgTpltConfiguration() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeTemplateConfiguration"));
        // No criteria is set, so every ChangeTemplateConfiguration row is returned.
        query.addSelectColumn(Column.getColumn("ChangeTemplateConfiguration", "*"));
        return DataAccessUtil.getInstance().get(query);
    }
}
