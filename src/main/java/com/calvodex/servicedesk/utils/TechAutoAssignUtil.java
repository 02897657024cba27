/*
 * Picks a technician for a request that has a support group but no owner, using settings read from
 * GlobalConfig on every call. getCandidates filters the group's technicians by site, leave and,
 * optionally, online status. applyRoundRobin ranks them by their TechAutoAssignLAT time, while
 * applyLoadBalancing ranks them first by how many pending requests they own. assign writes the
 * winner into the caller's DataObject and stamps that technician's TechAutoAssignLAT row, the
 * shared state that makes successive picks rotate. The apply methods do not call the op or
 * apply-to checks themselves, and saving the request is left to the caller.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * Technician auto-assign: a request in a group without a technician gets one of the group's
 * technicians, by round robin (the one assigned longest ago) or load balancing (the one with the
 * fewest open requests). The last time each technician was given a request is kept in
 * TechAutoAssignLAT (TECHNICIANID, LASTASSIGNEDTIME). The settings are GlobalConfig rows of
 * category "TECHAUTOASSIGN": IS_ENABLED, MODEL ("Round Robin" / "Load Balancing"), OPERATIONS
 * ("ADD", "EDIT" or "ADD,EDIT"), ASSIGN_ONLINE_ONLY, SERVICE_REQUESTS, ALLOW_EXCEPTIONS,
 * RULES_CRITERIA (INCLUDE / EXCLUDE) and EXCEPTION_CRITERIA (a JSON array of conditions
 * {"table", "column", "comparator", "value"} that all must hold).
 */
public class TechAutoAssignUtil {

    private static Logger logger = Logger.getLogger(TechAutoAssignUtil.class.getName());

    private static TechAutoAssignUtil techAutoAssignUtil = null;

    private TechAutoAssignUtil() {
    }

    public static synchronized TechAutoAssignUtil getInstance() {
        if (techAutoAssignUtil == null) {
            techAutoAssignUtil = new TechAutoAssignUtil();
        }
        return techAutoAssignUtil;
    }

    /**
     * Settings are re-read on every call, so a change takes effect at once. A failed read is
     * logged at FINE and returned as null, which every caller treats as unset.
     */
    private String getConfig(String parameter) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "TECHAUTOASSIGN");
        } catch (Exception e) {
            logger.log(Level.FINE, "Auto-assign setting " + parameter + " not read", e);
            return null;
        }
    }

    public boolean isTechAutoAssignEnabled() {
        // parseBoolean gives false for null or anything but "true" in any case, so an unset or
        // unreadable setting turns auto-assign off.
        return Boolean.parseBoolean(getConfig("IS_ENABLED"));
    }

    public String getTAAModel() {
        return getConfig("MODEL");
    }

    public boolean isTAAEnabledForServiceRequests() {
        // Both settings must be "true"; SERVICE_REQUESTS alone does nothing.
        return isTechAutoAssignEnabled() && Boolean.parseBoolean(getConfig("SERVICE_REQUESTS"));
    }

    public boolean isTAAExceptionsAllowed() {
        return Boolean.parseBoolean(getConfig("ALLOW_EXCEPTIONS"));
    }

    /**
     * Whether auto-assign runs on the operation ("ADD" or "EDIT"); on both when not configured.
     */
    public boolean isTAAEnabledForThisOp(DataObject woDO, String operation) {
        String operations = getConfig("OPERATIONS");
        // An unset or blank OPERATIONS lets every operation through.
        if (operations == null || operations.trim().isEmpty()) {
            return true;
        }
        // Example: "ADD, EDIT" splits to "ADD" and " EDIT"; trimming and the case-insensitive
        // compare let "edit" match the second. The woDO argument plays no part.
        for (String op : operations.split(",")) {
            if (op.trim().equalsIgnoreCase(operation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the request is one that auto-assign applies to: it has a group and no technician.
     */
    public boolean canDoTAAAfterApplyToCheck(DataObject woDO, String operation) {
        // The request must carry a WorkOrder_Queue row with a QUEUEID, since without a group there
        // are no technicians to choose from.
        if (woDO == null || !woDO.containsTable("WorkOrder_Queue") || woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") == null) {
            return false;
        }
        // A DataObject with no WorkOrderStates table counts as having no technician, so it
        // qualifies.
        return !woDO.containsTable("WorkOrderStates") || woDO.getFirstValue("WorkOrderStates", "OWNERID") == null;
    }

    /**
     * The configured exception criteria, or null when there are none.
     */
    public Criteria getTAAExceptionCriteria() {
        String config = getConfig("EXCEPTION_CRITERIA");
        if (config == null || config.trim().isEmpty()) {
            return null;
        }
        // Malformed JSON throws here, unlike the setting read itself, which swallows its errors.
        JSONArray conditions = new JSONArray(config);
        Criteria result = null;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            Object value = condition.opt("value");
            // A JSON array value becomes an Object[] so one condition can carry several values.
            // JSON null becomes Java null.
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).toList().toArray();
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            // A condition without "comparator" uses 0. "table" and "column" must be present, or
            // getString throws.
            Criteria crit = new Criteria(Column.getColumn(condition.getString("table"), condition.getString("column")), value, condition.optInt("comparator", 0));
            // Conditions are ANDed in array order, so [a, b] gives a AND b. An empty array "[]"
            // leaves result null, the same as no setting.
            result = result == null ? crit : result.and(crit);
        }
        return result;
    }

    /**
     * Whether the request's technician was newly given to it (it differs from the one it had), so
     * that his last-assigned time moves on.
     */
    public boolean isTechAssignedByTAA(Long ownerId, Long oldOwnerId) {
        // Example: new owner 5 with old owner null or 7 gives true; 5 with 5 gives false. A null
        // new owner never counts.
        return ownerId != null && !ownerId.equals(oldOwnerId);
    }

    /**
     * Records now as the technician's last-assigned time.
     */
    public synchronized void checkAndUpdateLAT(Long techId) throws Exception {
        if (techId == null) {
            return;
        }
        DataObject latDO = DataAccessUtil.getInstance().get("TechAutoAssignLAT", new Criteria(Column.getColumn("TechAutoAssignLAT", "TECHNICIANID"), techId, 0));
        if (latDO.isEmpty()) {
            Row row = new Row("TechAutoAssignLAT");
            row.set("TECHNICIANID", techId);
            // Epoch milliseconds, the scale the models compare, so a larger value means a more
            // recent assignment.
            row.set("LASTASSIGNEDTIME", System.currentTimeMillis());
            DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
            newDO.addRow(row);
            ResourcesUtil.getInstance().add(newDO);
        } else {
            Row row = latDO.getFirstRow("TechAutoAssignLAT");
            row.set("LASTASSIGNEDTIME", System.currentTimeMillis());
            latDO.updateRow(row);
            ResourcesUtil.getInstance().update(latDO);
        }
    }

    /**
     * Gives the request the group technician who was assigned longest ago (never assigned first).
     * The technician is set on the request DataObject (WorkOrderStates.OWNERID), which the caller
     * saves; null when no technician can take it.
     */
    public Long applyRoundRobin(DataObject woDO, Long timeToAssign) throws Exception {
        // Candidates keep the order the group's technicians were listed in, and that order settles
        // ties below.
        ArrayList<Long> candidates = getCandidates(woDO, timeToAssign);
        if (candidates.isEmpty()) {
            return null;
        }
        HashMap<Long, Long> lastAssigned = getLastAssignedTimes(candidates);
        Long chosen = null;
        long chosenTime = Long.MAX_VALUE;
        for (Long techId : candidates) {
            // A technician without a row gets Long.MIN_VALUE, so anyone never assigned ranks
            // before every stamped time.
            long time = lastAssigned.containsKey(techId) ? lastAssigned.get(techId) : Long.MIN_VALUE;
            // The strict < keeps the earlier candidate among equal times. Example: techs 4 and 9
            // both never assigned, listed in that order, gives 4.
            if (chosen == null || time < chosenTime) {
                chosen = techId;
                chosenTime = time;
            }
        }
        // assign stamps the winner's time to now, sending that technician to the back of the
        // rotation for the next request.
        return assign(woDO, chosen);
    }

    /**
     * Gives the request the group technician with the fewest open requests (the one assigned
     * longest ago among equals). Set as in applyRoundRobin.
     */
    public Long applyLoadBalancing(DataObject woDO, Long timeToAssign) throws Exception {
        ArrayList<Long> candidates = getCandidates(woDO, timeToAssign);
        if (candidates.isEmpty()) {
            return null;
        }
        HashMap<Long, Integer> openCount = new HashMap<Long, Integer>();
        // Which statuses count as open comes from the pending-status list across all portals.
        ArrayList<Long> pendingStatuses = HdServiceDeskUtil.getInstance().getPendingStatusListAcrossPortals();
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        // The query is narrowed to the candidates' ids. When no pending statuses are known, the
        // status filter is left off and every request the candidates own is counted.
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), candidates.toArray(new Long[0]), 8);
        if (pendingStatuses != null && !pendingStatuses.isEmpty()) {
            crit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), pendingStatuses.toArray(new Long[0]), 8));
        }
        query.setCriteria(crit);
        DataObject openDO = DataAccessUtil.getInstance().get(query);
        Iterator rows = openDO.isEmpty() ? null : openDO.getRows("WorkOrderStates");
        while (rows != null && rows.hasNext()) {
            Long owner = ((Row) rows.next()).getLong("OWNERID");
            // One increment per row. A candidate owning nothing never enters the map and counts as
            // 0 below.
            openCount.put(owner, openCount.containsKey(owner) ? openCount.get(owner) + 1 : 1);
        }
        HashMap<Long, Long> lastAssigned = getLastAssignedTimes(candidates);
        Long chosen = null;
        int chosenCount = Integer.MAX_VALUE;
        long chosenTime = Long.MAX_VALUE;
        for (Long techId : candidates) {
            int count = openCount.containsKey(techId) ? openCount.get(techId) : 0;
            long time = lastAssigned.containsKey(techId) ? lastAssigned.get(techId) : Long.MIN_VALUE;
            // The count decides first, and time only breaks ties. Example: A has 2 open and time
            // 100, B has 2 and time 50, C has 3 and no time; B wins, because C's higher count
            // outweighs its earlier time.
            if (chosen == null || count < chosenCount || (count == chosenCount && time < chosenTime)) {
                chosen = techId;
                chosenCount = count;
                chosenTime = time;
            }
        }
        return assign(woDO, chosen);
    }

    private Long assign(DataObject woDO, Long techId) throws Exception {
        if (techId == null) {
            return null;
        }
        // Only the caller's DataObject is changed here; the request is not saved, but the
        // TechAutoAssignLAT row is written at once by checkAndUpdateLAT.
        woDO.set("WorkOrderStates", "OWNERID", techId);
        checkAndUpdateLAT(techId);
        logger.log(Level.INFO, "Technician {0} assigned by auto-assign", techId);
        return techId;
    }

    /**
     * The group's technicians who may take the request: working for its site, not on leave at the
     * time, and available when only available technicians are to be given requests.
     */
    private ArrayList<Long> getCandidates(DataObject woDO, Long timeToAssign) throws Exception {
        ArrayList<Long> candidates = new ArrayList<Long>();
        // With no group there are no candidates, so both models return null.
        Long groupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
        if (groupId == null) {
            return candidates;
        }
        // A missing WorkOrder table leaves siteId null, which validateSiteTech treats as no site,
        // so every group technician passes the site check.
        Long siteId = woDO.containsTable("WorkOrder") ? (Long) woDO.getFirstValue("WorkOrder", "SITEID") : null;
        boolean onlineOnly = Boolean.parseBoolean(getConfig("ASSIGN_ONLINE_ONLY"));
        // The leave check uses the given time, or now when none is given.
        long time = timeToAssign == null ? System.currentTimeMillis() : timeToAssign;
        // A technician must pass all three filters below to stay in the list; the group's order is
        // kept.
        for (Object tech : TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId)) {
            Long techId = (Long) tech;
            if (!TechSiteMappingUtil.getInstance().validateSiteTech(siteId, techId)) {
                continue;
            }
            if (WorkOrderUtil.getInstance().isTechOnLeave(techId, time)) {
                continue;
            }
            if (onlineOnly && !TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(techId)) {
                continue;
            }
            candidates.add(techId);
        }
        return candidates;
    }

    private HashMap<Long, Long> getLastAssignedTimes(ArrayList<Long> techIds) throws Exception {
        HashMap<Long, Long> times = new HashMap<Long, Long>();
        // The lookup is narrowed to the given ids. Technicians without a row are absent from the
        // map, which both models read as never assigned.
        DataObject latDO = DataAccessUtil.getInstance().get("TechAutoAssignLAT", new Criteria(Column.getColumn("TechAutoAssignLAT", "TECHNICIANID"), techIds.toArray(new Long[0]), 8));
        Iterator rows = latDO.isEmpty() ? null : latDO.getRows("TechAutoAssignLAT");
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            times.put(row.getLong("TECHNICIANID"), row.getLong("LASTASSIGNEDTIME"));
        }
        return times;
    }
}
