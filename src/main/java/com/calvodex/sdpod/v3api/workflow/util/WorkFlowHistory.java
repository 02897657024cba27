/*
 * Keeps the workflow history entries gathered for one request and turns them into WorkOrderHistory
 * rows. constructHistoryDO only builds the rows; persistHistoryEntries builds them, adds them to
 * the database and absorbs any failure. The list passed in is kept as the same object, so entries
 * the caller adds to it before persisting are written too.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * History entries that workflows produced while a request was processed. Each entry is a JSON
 * object with the history "operation" (e.g. WORKFLOW_APPLIED_CUSTOM_TRIGGER) and the "details"
 * shown in the history; the entries are stored as WorkOrderHistory rows of the request, owned by
 * the system user, with {"details":[...]} as description.
 */
public class WorkFlowHistory {

    private static Logger logger = Logger.getLogger(WorkFlowHistory.class.getName());

    private final String extendedModule;
    private final List<JSONObject> entries;

    public WorkFlowHistory(String extendedModule, List<JSONObject> entries) {
        this.extendedModule = extendedModule;
        // A null list becomes an empty one, so building rows from it yields nothing instead of
        // failing.
        this.entries = entries != null ? entries : new ArrayList<>();
    }

    /**
     * The module whose history the entries are written to, e.g. "request".
     */
    public String getExtendedModule() {
        return extendedModule;
    }

    /**
     * The history rows of the entries for the request held in entityDO; empty when the entity has
     * no WorkOrder row or there are no entries.
     */
    public DataObject constructHistoryDO(DataObject entityDO) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        // With no request data or no WORKORDERID, the empty history data object is returned and
        // nothing is written.
        Object woId = entityDO != null ? entityDO.getFirstValue("WorkOrder", "WORKORDERID") : null;
        if (woId == null) {
            return historyDO;
        }
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        // One timestamp is taken per call, so all entries of a call share the same OPERATIONTIME.
        long time = System.currentTimeMillis();
        for (JSONObject entry : entries) {
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woId);
            historyRow.set("OPERATIONOWNERID", systemUser);
            historyRow.set("OPERATIONTIME", time);
            // Each entry needs a string "operation" and a "details" array; a missing one throws a
            // JSONException, and no row of the call is kept.
            historyRow.set("OPERATION", entry.getString("operation"));
            // Only "details" is copied into the description. For example, an entry
            // {"operation":"X","details":[...],"extra":1} is stored as {"details":[...]}.
            historyRow.set("DESCRIPTION", new JSONObject().put("details", entry.getJSONArray("details")).toString());
            historyDO.addRow(historyRow);
        }
        return historyDO;
    }

    /**
     * Writes the entries to the history of the request held in entityDO. A failure is logged; it
     * does not undo the operation the entries belong to.
     */
    public void persistHistoryEntries(DataObject entityDO) {
        try {
            DataObject historyDO = constructHistoryDO(entityDO);
            // The insert is skipped when there is nothing to write, such as a missing request or
            // no entries.
            if (!historyDO.isEmpty()) {
                DataAccessUtil.getInstance().add(historyDO);
            }
        } catch (Exception e) {
            // The failure is only logged, so the caller's operation goes on without its history.
            logger.log(Level.SEVERE, "Exception while writing the workflow history", e);
        }
    }
}
