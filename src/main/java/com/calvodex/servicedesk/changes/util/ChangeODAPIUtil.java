/*
 * Serves two change lookups to callers outside the change module: a change setting read from the
 * global configuration, and one change row turned into a JSON object holding only the requested
 * fields. Both go straight to the data layer on every call. The shared instance holds no state
 * besides its logger.
 */
package com.calvodex.servicedesk.changes.util;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Change module lookups used by the v3 API and by other modules.
 */
public class ChangeODAPIUtil {
    private static Logger logger = Logger.getLogger(ChangeODAPIUtil.class.getName());

    private static ChangeODAPIUtil util = new ChangeODAPIUtil();

    private ChangeODAPIUtil() {
    }

    public static ChangeODAPIUtil getInstance() {
        return util;
    }

    /** A change setting (GlobalConfig row of the category). */
    public String getChangeConfigParamValue(String category, String parameter) {
        // Any failure is logged and turned into null, so a caller gets the same answer for a
        // missing setting and for a read error.
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Change setting " + category + "/" + parameter + " could not be read", e);
            return null;
        }
    }

    /**
     * The change with the fields asked for ("id", "title", "description", "deleted_time"...);
     * null when there is no such change, or it is in the trash and includeTrashed is false.
     * "deleted_time" is always given when the change is in the trash.
     */
    public JSONObject getFilteredChange(Long changeId, boolean includeTrashed, List<String> fields) throws Exception {
        // The lookup is by change id, so at most one row is expected and only the first row is
        // read.
        DataObject dobj = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        if (!dobj.containsTable("ChangeDetails")) {
            return null;
        }
        Row row = dobj.getFirstRow("ChangeDetails");
        Object deletedTime = row.get("DELETEDTIME");
        // A non-null DELETEDTIME is what marks the change as trashed.
        if (deletedTime != null && !includeTrashed) {
            return null;
        }
        JSONObject change = new JSONObject();
        for (String field : fields) {
            // A field name maps to its column by dropping underscores and upper-casing it, so
            // "deleted_time" becomes DELETEDTIME. Only "id" is special-cased, to CHANGEID.
            String column = "id".equals(field) ? "CHANGEID" : field.replace("_", "").toUpperCase();
            Object value = row.get(column);
            // Missing values become JSON null, so every requested key is present in the answer.
            change.put(field, value == null ? JSONObject.NULL : value);
        }
        // Put after the loop, so the key is present even when it was not requested; it is JSON
        // null for a change that is not in the trash.
        change.put("deleted_time", deletedTime == null ? JSONObject.NULL : deletedTime);
        return change;
    }
}
