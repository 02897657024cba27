/*
 * Reads and writes the availability status that technicians mark for themselves, and turns it into
 * online answers and JSON summaries. Every read first checks the GlobalConfig switch through
 * isTechAvailabilityMarkingEnabled. The private lookups getStatusRow and getDefinition fetch a
 * technician's single status row and then the definition it points at, and both public readers use
 * that same two-step lookup. setTechAvailabilityStatus checks the status id against the
 * definitions before it inserts or updates the row, while deleteTechAvailabilityStatus removes the
 * rows of one technician or of all of them. Leave comes from WorkOrderUtil and is reported whether
 * or not marking is on.
 */
package com.calvodex.servicedesk.utils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * Availability that technicians mark for themselves (TechAvailabilityStatus: TECHNICIANID,
 * STATUSID, COMMENTS, MODIFIEDTIME; the statuses are TechAvailabilityStatusDefinition rows with
 * STATUSNAME and ISONLINE). Marking is switched on in GlobalConfig ("IS_ENABLED" of category
 * "TechAvailabilityMarking"); while it is off every technician counts as available.
 */
public class TechnicianAvailabilityUtil {

    private static Logger logger = Logger.getLogger(TechnicianAvailabilityUtil.class.getName());

    /**
     * Holds the single instance, created on the first getInstance call; the class keeps no other
     * state, so every method works only on stored rows.
     */
    private static TechnicianAvailabilityUtil technicianAvailabilityUtil = null;

    private TechnicianAvailabilityUtil() {
    }

    public static synchronized TechnicianAvailabilityUtil getInstance() {
        if (technicianAvailabilityUtil == null) {
            technicianAvailabilityUtil = new TechnicianAvailabilityUtil();
        }
        return technicianAvailabilityUtil;
    }

    /**
     * Boolean.valueOf gives true only for the text "true" in any case, so a null value, any other
     * text or a failed config read all count as off, and this method never throws.
     */
    public Boolean isTechAvailabilityMarkingEnabled() {
        try {
            return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "TechAvailabilityMarking"));
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Only the first matching row counts, and null means the technician has marked nothing;
     * callers treat null as the unmarked case.
     */
    private Row getStatusRow(Long techId) throws Exception {
        DataObject statusDO = DataAccessUtil.getInstance().get("TechAvailabilityStatus", new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), techId, 0));
        return statusDO.isEmpty() ? null : statusDO.getFirstRow("TechAvailabilityStatus");
    }

    private Row getDefinition(Long statusId) throws Exception {
        // A null status id returns null without a query, so a status row with an empty STATUSID
        // behaves like one with an unknown status.
        if (statusId == null) {
            return null;
        }
        DataObject defDO = DataAccessUtil.getInstance().get("TechAvailabilityStatusDefinition", new Criteria(Column.getColumn("TechAvailabilityStatusDefinition", "STATUSID"), statusId, 0));
        return defDO.isEmpty() ? null : defDO.getFirstRow("TechAvailabilityStatusDefinition");
    }

    /**
     * Marks the technician's status (a TechAvailabilityStatusDefinition id) with a comment.
     * False when the status is unknown.
     */
    public Boolean setTechAvailabilityStatus(Long techId, Long statusId, String comments) throws Exception {
        // The definition check runs before anything is written, so an unknown or null status
        // leaves the stored row untouched and the method returns false.
        if (techId == null || getDefinition(statusId) == null) {
            return Boolean.FALSE;
        }
        // The table keeps one row per technician: the first call inserts it, and later calls
        // overwrite STATUSID, COMMENTS and MODIFIEDTIME (epoch millis) of the first matching row
        // in place.
        DataObject statusDO = DataAccessUtil.getInstance().get("TechAvailabilityStatus", new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), techId, 0));
        if (statusDO.isEmpty()) {
            Row row = new Row("TechAvailabilityStatus");
            row.set("TECHNICIANID", techId);
            row.set("STATUSID", statusId);
            row.set("COMMENTS", comments);
            row.set("MODIFIEDTIME", System.currentTimeMillis());
            DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
            newDO.addRow(row);
            ResourcesUtil.getInstance().add(newDO);
        } else {
            Row row = statusDO.getFirstRow("TechAvailabilityStatus");
            row.set("STATUSID", statusId);
            row.set("COMMENTS", comments);
            row.set("MODIFIEDTIME", System.currentTimeMillis());
            // The changed row is registered on the DataObject before the whole DataObject is
            // passed to update.
            statusDO.updateRow(row);
            ResourcesUtil.getInstance().update(statusDO);
        }
        return Boolean.TRUE;
    }

    /**
     * Clears the technician's marked status; 0 clears every technician's (done at start-up).
     */
    public Boolean deleteTechAvailabilityStatus(Long techId) throws Exception {
        if (techId == null) {
            return Boolean.FALSE;
        }
        // Id 0 means all technicians: every stored TECHNICIANID is read first and deleted with one
        // criteria over that list, and when no rows exist no delete is issued.
        if (techId.longValue() == 0L) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("TechAvailabilityStatus"));
            query.addSelectColumn(Column.getColumn("TechAvailabilityStatus", "*"));
            DataObject statusDO = DataAccessUtil.getInstance().get(query);
            java.util.ArrayList<Long> techIds = new java.util.ArrayList<Long>();
            Iterator rows = statusDO.isEmpty() ? null : statusDO.getRows("TechAvailabilityStatus");
            while (rows != null && rows.hasNext()) {
                techIds.add(((Row) rows.next()).getLong("TECHNICIANID"));
            }
            if (!techIds.isEmpty()) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), techIds.toArray(new Long[0]), 8));
            }
        } else {
            // A single technician's rows are deleted directly, and the result is true even when
            // nothing was stored.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), techId, 0));
        }
        return Boolean.TRUE;
    }

    /**
     * The technician's availability: status_id, status, comments, modified_time, is_online and
     * on_leave. Without a marked status the technician is "Available" while marking is off and
     * "Offline" while it is on.
     */
    public JSONObject getTechAvailabilityInfo(Long techId) throws Exception {
        JSONObject info = new JSONObject();
        Row statusRow = getStatusRow(techId);
        Row definition = statusRow == null ? null : getDefinition(statusRow.getLong("STATUSID"));
        boolean markingEnabled = isTechAvailabilityMarkingEnabled();
        // A status row whose STATUSID has no definition is treated like no row, so status_id,
        // comments and modified_time are then absent. Example: with marking on and nothing marked,
        // the result is status "Offline" and is_online false; with marking off it is "Available"
        // and is_online true.
        if (definition != null) {
            info.put("status_id", definition.get("STATUSID"));
            info.put("status", definition.get("STATUSNAME"));
            // A missing comment is stored as JSONObject.NULL because org.json drops a key that is
            // put with null, and the key should stay present.
            info.put("comments", statusRow.get("COMMENTS") == null ? JSONObject.NULL : statusRow.get("COMMENTS"));
            info.put("modified_time", statusRow.get("MODIFIEDTIME"));
        } else {
            info.put("status", markingEnabled ? "Offline" : "Available");
        }
        // is_online comes from a second, separate lookup through isTechnicianOnline, and on_leave
        // is checked at the current time regardless of the marking switch.
        info.put("is_online", isTechnicianOnline(techId));
        info.put("on_leave", WorkOrderUtil.getInstance().isTechOnLeave(techId, System.currentTimeMillis()));
        return info;
    }

    /**
     * As getTechAvailabilityInfo for a technician; other user types have no availability (an
     * empty object).
     */
    public JSONObject getTechAvailabilityInfo(Long techId, String userType) throws Exception {
        // A null user type counts as a technician; any other type gets an empty object without a
        // query.
        if (userType != null && !"Technician".equalsIgnoreCase(userType)) {
            return new JSONObject();
        }
        return getTechAvailabilityInfo(techId);
    }

    /**
     * True when the technician is available: always while marking is off, otherwise when the
     * marked status is an online one.
     */
    public Boolean isTechnicianOnline(Long techId) {
        // The switch is checked first, so while marking is off no query runs and every id, even an
        // unknown one, counts as online.
        if (!isTechAvailabilityMarkingEnabled()) {
            return Boolean.TRUE;
        }
        try {
            Row statusRow = getStatusRow(techId);
            Row definition = statusRow == null ? null : getDefinition(statusRow.getLong("STATUSID"));
            // Online only when a definition exists and its ISONLINE is true; an unmarked
            // technician, a STATUSID with no definition or a null ISONLINE all give false.
            return Boolean.valueOf(definition != null && Boolean.TRUE.equals(definition.getBoolean("ISONLINE")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Availability of technician " + techId + " could not be read", e);
            return Boolean.FALSE;
        }
    }

    /**
     * For a technician as isTechnicianOnline; other user types have no availability and count as
     * available.
     */
    public boolean isTechnicianOnline(Object techId, String userType) {
        // A null id is never online, even for other user types. Any object whose text is a number
        // is accepted, and other text makes Long.valueOf throw NumberFormatException.
        if (techId == null) {
            return false;
        }
        if (userType != null && !"Technician".equalsIgnoreCase(userType)) {
            return true;
        }
        return isTechnicianOnline(Long.valueOf(techId.toString()));
    }

    /**
     * The marked status name of each technician ("&lt;technician id&gt;": status, only while marking
     * is on) and, under "techOnLeave", the technicians on leave today.
     */
    public JSONObject getAllTechnicianStatus() throws Exception {
        JSONObject statuses = new JSONObject();
        if (isTechAvailabilityMarkingEnabled()) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("TechAvailabilityStatus"));
            query.addSelectColumn(Column.getColumn("TechAvailabilityStatus", "*"));
            DataObject statusDO = DataAccessUtil.getInstance().get(query);
            // Each stored row costs one definition query, and rows whose status has no definition
            // are left out of the result.
            Iterator rows = statusDO.isEmpty() ? null : statusDO.getRows("TechAvailabilityStatus");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                Row definition = getDefinition(row.getLong("STATUSID"));
                if (definition != null) {
                    statuses.put(String.valueOf(row.get("TECHNICIANID")), definition.get("STATUSNAME"));
                }
            }
        }
        JSONArray onLeave = new JSONArray();
        long now = System.currentTimeMillis();
        // Leave is checked for every technician key of getAllTechnician at one shared now, whether
        // or not marking is on, and "techOnLeave" is added only when at least one technician is on
        // leave. Example result: {"5": <status name of 5>, "techOnLeave": [7]}.
        Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician();
        for (Object techId : technicians.keySet()) {
            Long id = Long.valueOf(techId.toString());
            if (WorkOrderUtil.getInstance().isTechOnLeave(id, now)) {
                onLeave.put(id);
            }
        }
        if (onLeave.length() > 0) {
            statuses.put("techOnLeave", onLeave);
        }
        return statuses;
    }
}
