/*
 * Reads and names the configuration items tied to requests and prepares history rows for changes
 * to them. CI ids come either from a request DataObject or from a v3 API WorkOrder bean. Both ways
 * return them deduplicated in first-seen order, as arrays fit for updateHistory4WOToCI's new and
 * old arguments. Read failures are logged and give empty results or raw ids rather than
 * exceptions.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

/**
 * The configuration items (CI) associated with requests (WorkOrderToCI).
 */
public class WorkOrderToCIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderToCIUtil.class.getName());

    /**
     * Created once by the synchronized getInstance and shared by all callers.
     */
    private static WorkOrderToCIUtil woToCIUtil = null;

    private WorkOrderToCIUtil() {
    }

    public static synchronized WorkOrderToCIUtil getInstance() {
        if (woToCIUtil == null) {
            woToCIUtil = new WorkOrderToCIUtil();
        }
        return woToCIUtil;
    }

    /**
     * The CI ids held in the WorkOrderToCI rows of the request DataObject. Never null.
     */
    public Long[] getAssociatedCIIDs(DataObject woDO) {
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            // Unlike the asset helper, this never reads the database. A null DataObject, or one
            // without WorkOrderToCI rows, gives an empty array.
            if (woDO != null && woDO.containsTable("WorkOrderToCI")) {
                Iterator rows = woDO.getRows("WorkOrderToCI");
                while (rows.hasNext()) {
                    Long ciId = ((Row) rows.next()).getLong("CIID");
                    if (ciId != null && !ids.contains(ciId)) {
                        ids.add(ciId);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CIs of the request could not be read", e);
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * The CI ids of the request bean's "configuration_items" (objects with an "id", or plain ids).
     * Never null.
     */
    public Long[] getAssociatedCIIDsfromBean(WorkOrder woBean) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Object confItems = woBean == null ? null : woBean.getConfItems();
        // Only a JSONArray is read; any other value, or a null bean, gives an empty array.
        if (confItems instanceof JSONArray) {
            JSONArray items = (JSONArray) confItems;
            for (int i = 0; i < items.length(); i++) {
                Object item = items.get(i);
                // Items may be objects holding "id" or bare ids: ["101", {"id":102}, {"name":"x"}]
                // gives [101, 102], because the object without "id" yields null and is skipped.
                Object id = item instanceof JSONObject ? ((JSONObject) item).opt("id") : item;
                // The JSONObject.NULL check covers a JSON null element and an "id" set to null.
                if (id != null && id != JSONObject.NULL) {
                    try {
                        // Parsing goes through the text, so 12.0 or "abc" fail, are logged as
                        // warnings and are skipped without failing the whole call.
                        Long ciId = Long.valueOf(id.toString());
                        if (!ids.contains(ciId)) {
                            ids.add(ciId);
                        }
                    } catch (NumberFormatException e) {
                        logger.log(Level.WARNING, "Not a CI id: {0}", id);
                    }
                }
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * Turns a comma separated list of CI ids into their names (CI.CINAME), joined by ", ". Ids
     * that do not name a CI are shown as they are.
     */
    public String getNamesForCIIDs(String ciIds) {
        if (ciIds == null || ciIds.trim().isEmpty()) {
            return ciIds;
        }
        // Numeric parts are gathered first so that every name comes from one CI query.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String part : ciIds.split(",")) {
            try {
                ids.add(Long.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        LinkedHashMap<Long, String> names = new LinkedHashMap<Long, String>();
        if (!ids.isEmpty()) {
            try {
                // A failed query is logged and leaves the map empty, so the ids are shown
                // unchanged.
                DataObject dobj = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ids.toArray(new Long[0]), 8));
                Iterator rows = dobj.getRows("CI");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    names.put(row.getLong("CIID"), row.getString("CINAME"));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "CI names could not be read", e);
            }
        }
        StringBuilder result = new StringBuilder();
        // Rebuilds the list in input order: "7,x, 9" with only 7 named "Mail Server" gives "Mail
        // Server, x, 9".
        for (String part : ciIds.split(",")) {
            String name = part.trim();
            try {
                Long id = Long.valueOf(name);
                if (names.containsKey(id)) {
                    name = names.get(id);
                }
            } catch (NumberFormatException e) {
                // kept as it is
            }
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(name);
        }
        return result.toString();
    }

    /**
     * Adds to historyDO the history rows of a change of the request's CIs (CI_SET_TO_NULL,
     * CI_ASSOCIATED, CI_DETACHED with a diff row on column CIID). Nothing is written to storage.
     */
    public void updateHistory4WOToCI(Long[] newCIs, Long[] oldCIs, Object woID, Object userID, DataObject historyDO) {
        // Uses the same history helper as the asset code, with "CI" and "CIID" as the names.
        AssociationHistory.addHistory(newCIs, oldCIs, woID, userID, historyDO, "CI", "CIID");
    }
}
