/*
 * Reads the release workflow's stages, stage statuses and roles from the database and answers
 * lookups on them through one shared instance. The stage and role lists are built by read as JSON
 * arrays of id, name and internal_name in id order. They are stored on first use and kept for the
 * life of the instance, while statuses are queried fresh on every call. getStageId works from the
 * stage list, and its result is the stage id that getReleaseStatuses and getStatusDetails take.
 */
package com.calvodex.servicedesk.release.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Stages (ReleaseStageDefinition), stage statuses (ReleaseStageBasedStatus) and roles
 * (ReleaseRoles) of the release workflow. Stages and roles change only through the admin, so
 * they are read once and kept.
 */
public class ReleaseAdminUtil {
    private static Logger logger = Logger.getLogger(ReleaseAdminUtil.class.getName());

    /**
     * Built when the class loads; getInstance always returns this one object, so the two caches
     * below are shared by every caller.
     */
    private static ReleaseAdminUtil util = new ReleaseAdminUtil();

    /**
     * Null until the first stage lookup; after that it holds the sorted stage list and is only
     * read, under the instance lock.
     */
    private JSONArray stageCache = null;
    /**
     * Null until the first role lookup; filled inside a block synchronized on this instance, the
     * same lock getAllReleaseStageDataFromCache holds.
     */
    private JSONArray roleCache = null;

    private ReleaseAdminUtil() {
    }

    public static ReleaseAdminUtil getInstance() {
        return util;
    }

    /** Roles every release has. */
    public enum ReleaseRoles {
        RELEASE_ENGINEER("release_engineer");

        private final String internalName;

        ReleaseRoles(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    /** Stages every release goes through. */
    public enum ReleaseStages {
        CLOSE("close");

        private final String internalName;

        ReleaseStages(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    /** A status of a release stage. */
    public static class StatusDetails {
        private final Long id;

        /**
         * Only STATUSID is taken from the row, so no other column of the status travels with the
         * object.
         */
        StatusDetails(Row row) {
            this.id = (Long) row.get("STATUSID");
        }

        public Long getId() {
            return id;
        }
    }

    /**
     * Selects every column of the table, ordered ascending on the id column, and keeps only the
     * id, NAME and INTERNALNAME of each row. A table with no rows gives an empty array rather than
     * null, so callers can loop without a check.
     */
    private JSONArray read(String table, String idColumn) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), true));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        JSONArray array = new JSONArray();
        // When nothing matched, the data object holds no entry for the table, so getRows is only
        // reached when there are rows.
        if (dobj.containsTable(table)) {
            for (Iterator it = dobj.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                array.put(new JSONObject().put("id", row.get(idColumn)).put("name", row.get("NAME")).put("internal_name", row.get("INTERNALNAME")));
            }
        }
        return array;
    }

    /** The stages: [{"id", "name", "internal_name"}] in stage order. */
    public synchronized JSONArray getAllReleaseStageDataFromCache() throws Exception {
        if (stageCache == null) {
            stageCache = read("ReleaseStageDefinition", "STAGEID");
        }
        // Returns a copy parsed from the cached text, so a caller that edits the returned array or
        // its objects leaves the cache untouched.
        return new JSONArray(stageCache.toString());
    }

    /** The stage with that internal name, or null. */
    public Long getStageId(Object internalName) throws Exception {
        JSONArray stages = getAllReleaseStageDataFromCache();
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            // The comparison is on text and ignores case, so a value such as "CLOSE" matches the
            // stored "close"; a null argument is compared as the text "null".
            if (String.valueOf(internalName).equalsIgnoreCase(stage.optString("internal_name"))) {
                return stage.getLong("id");
            }
        }
        return null;
    }

    /** The statuses of the stage that also meet the criteria (null: all of the stage). */
    public ArrayList<Long> getReleaseStatuses(Long stageId, Criteria criteria) throws Exception {
        // The given stage is always required, so extra criteria can only narrow the set further,
        // never widen it.
        Criteria crit = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, 0);
        if (criteria != null) {
            crit = crit.and(criteria);
        }
        DataObject dobj = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", crit);
        ArrayList<Long> ids = new ArrayList<>();
        if (dobj.containsTable("ReleaseStageBasedStatus")) {
            for (Iterator it = dobj.getRows("ReleaseStageBasedStatus"); it.hasNext();) {
                ids.add((Long) ((Row) it.next()).get("STATUSID"));
            }
        }
        return ids;
    }

    /** The status of the stage with that internal name, or null. */
    public StatusDetails getStatusDetails(Object stageId, String internalName, boolean fromCache) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, 0)
                .and(new Criteria(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"), internalName, 0, false));
        DataObject dobj = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", crit);
        // When several rows match, only the first one the data object returns is used.
        return dobj.containsTable("ReleaseStageBasedStatus") ? new StatusDetails(dobj.getFirstRow("ReleaseStageBasedStatus")) : null;
    }

    /**
     * The release role whose field (id, name or internal_name) has that value, as a bean with
     * id, name and internal_name; null when none.
     */
    public EntityBeanObject getRolePartialDataFromCache(String fieldValue, String fieldName) throws Exception {
        JSONArray roles;
        // The check and fill run under the lock so that two first callers do not both read the
        // table. The loop below runs outside the lock on the array taken here, which is not
        // changed once built.
        synchronized (this) {
            if (roleCache == null) {
                roleCache = read("ReleaseRoles", "ROLEID");
            }
            roles = roleCache;
        }
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            // The stored value is turned into text before a case-insensitive compare, so a lookup
            // such as ("3", "id") matches the stored number 3. A null fieldValue matches nothing
            // and gives null.
            if (fieldValue != null && fieldValue.equalsIgnoreCase(String.valueOf(role.opt(fieldName)))) {
                EntityBeanObject bean = new EntityBeanObject();
                bean.setId(role.getLong("id"));
                bean.put("name", role.opt("name"));
                bean.put("internal_name", role.opt("internal_name"));
                return bean;
            }
        }
        return null;
    }
}
