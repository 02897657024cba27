/*
 * Builds release history rows, lists the variables that release notifications can show, and reads
 * a release's ReleaseDetails row into a bean holding the fields asked for. The history and diff
 * rows come back unsaved, so the caller adds and saves them. A diff row carries the HISTORYID of
 * its history row. Access questions are passed on to ReleaseAuthUtil.
 */
package com.calvodex.servicedesk.release.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Release records: their history rows and the values notifications can show.
 */
public class ReleaseUtil {

    /** Notification variables of a release and the ReleaseDetails column each shows. */
    private static final String[][] VARIABLES = {
        {"ReleaseID", "RELEASEID"}, {"Title", "TITLE"}, {"Description", "DESCRIPTION"},
        {"Stage", "STAGEID"}, {"Status", "STATUSID"}, {"Technician", "TECHNICIANID"}, {"Initiator", "INITIATORID"}
    };

    private static ReleaseUtil util = new ReleaseUtil();

    private ReleaseUtil() {
    }

    public static ReleaseUtil getInstance() {
        return util;
    }

    /** A new (unsaved) history row of the release: who did what, now. */
    public Row createHistoryRow(Long releaseId, Long userId, String operation) {
        Row row = new Row("ReleaseHistory");
        row.set("RELEASEID", releaseId);
        row.set("OPERATOR", userId);
        row.set("OPERATION", operation);
        // The time is taken in milliseconds when the row is built, not when it is saved.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        return row;
    }

    /** A new (unsaved) history diff row: a column's old and new value. */
    public Row createHistoryDiffRow(Object historyId, String columnName, String previousValue, String currentValue) {
        Row row = new Row("ReleaseHistoryDiff");
        row.set("HISTORYID", historyId);
        row.set("COLUMNNAME", columnName);
        row.set("PREV_VALUE", previousValue);
        row.set("CURRENT_VALUE", currentValue);
        return row;
    }

    /** A CI shows its release associations when releases are open to the user. */
    public Boolean renderReleaseInCMDBAssoc(long ciId) {
        // The answer depends only on the user's release access; the CI id does not change it.
        return ReleaseAuthUtil.getInstance().canAccessReleaseTab();
    }

    /**
     * The $variables of release notifications: [{"name": "$Title", "display_name"}]; the
     * description is left out of subjects.
     */
    public JSONArray getReleaseVariablesJSON(Long userId, String notificationType, boolean forSubject) {
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONArray variables = new JSONArray();
        for (String[] variable : VARIABLES) {
            // Example: for a subject the list has the six entries other than $Description, and for
            // a body it has all seven.
            if (forSubject && "Description".equals(variable[0])) {
                continue;
            }
            // The first entry of each VARIABLES pair gives both the $ name and, in lower case, the
            // resource key: "Title" gives "$Title" and the key "release.variable.title" in the
            // user's language. The output keeps the array's order.
            variables.put(new JSONObject().put("name", "$" + variable[0]).put("display_name", bnd.getString("release.variable." + variable[0].toLowerCase())));
        }
        return variables;
    }

    /**
     * The release with the fields asked for (ReleaseDetails column names in lower case, e.g.
     * title, stageid); null when there is none, or it is in the trash and isTrashed is false.
     */
    public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> reqFields, boolean isTrashed, Long userId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, 0));
        if (!dobj.containsTable("ReleaseDetails")) {
            return null;
        }
        Row row = dobj.getFirstRow("ReleaseDetails");
        // With isTrashed true, trashed releases pass as well as live ones; with false, only live
        // ones are returned.
        if (!isTrashed && row.get("DELETEDTIME") != null) {
            return null;
        }
        EntityBeanObject bean = new EntityBeanObject();
        bean.setId(releaseId);
        for (String field : reqFields) {
            // Field names are upper-cased to find the column, so "stageid" reads STAGEID.
            Object value = row.get(field.toUpperCase());
            // A null column value is stored as JSONObject.NULL so that every asked-for key is
            // still present in the bean, e.g. {"title": "x", "description": null}.
            bean.put(field, value == null ? JSONObject.NULL : value);
        }
        return bean;
    }
}
