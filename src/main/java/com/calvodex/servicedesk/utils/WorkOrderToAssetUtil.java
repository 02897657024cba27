/*
 * Reads and names the assets tied to requests, and drops those ties when assets are deleted.
 * getAssociatedASSETsAsJSON starts from getAssociatedASSETIDs and resolves names through
 * getAssetNames, the same single-query lookup that getNamesForASSETIDs uses for id lists. The read
 * helpers log failures and return empty or partial results, so callers fall back to showing raw
 * ids. getAllUsetAssets and handleDeleteAsset instead let exceptions reach the caller. History
 * changes only fill a DataObject that the caller supplies.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

/**
 * The assets (Resources) associated with requests (WorkOrderToAsset).
 */
public class WorkOrderToAssetUtil {

    private static Logger logger = Logger.getLogger(WorkOrderToAssetUtil.class.getName());

    /**
     * Lazily created by the synchronized getInstance and shared by every caller.
     */
    private static WorkOrderToAssetUtil woToAssetUtil = null;

    private WorkOrderToAssetUtil() {
    }

    public static synchronized WorkOrderToAssetUtil getInstance() {
        if (woToAssetUtil == null) {
            woToAssetUtil = new WorkOrderToAssetUtil();
        }
        return woToAssetUtil;
    }

    /**
     * The asset ids held in the WorkOrderToAsset rows of a request DataObject, or of the request
     * with the given id (read from the database). Never null.
     */
    public Long[] getAssociatedASSETIDs(Object woDOOrId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            DataObject dobj = null;
            // A DataObject is used as it stands, with no database read. Any other non-null value
            // is parsed from its text as a request id, so "abc" throws NumberFormatException, is
            // logged below and yields an empty array.
            if (woDOOrId instanceof DataObject) {
                dobj = (DataObject) woDOOrId;
            } else if (woDOOrId != null) {
                dobj = DataAccessUtil.getInstance().get("WorkOrderToAsset", new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), Long.valueOf(woDOOrId.toString()), 0));
            }
            if (dobj != null && dobj.containsTable("WorkOrderToAsset")) {
                Iterator rows = dobj.getRows("WorkOrderToAsset");
                while (rows.hasNext()) {
                    Long assetId = ((Row) rows.next()).getLong("ASSETID");
                    // Keeps the first occurrence in row order; the contains check scans the list
                    // once per row.
                    if (assetId != null && !ids.contains(assetId)) {
                        ids.add(assetId);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Assets of the request could not be read", e);
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * The assets of a request as [{"id": assetId, "text": assetName}], never null.
     */
    public JSONArray getAssociatedASSETsAsJSON(Long woId) {
        JSONArray assets = new JSONArray();
        Long[] ids = getAssociatedASSETIDs(woId);
        // Returning early skips the name query when the request has no assets.
        if (ids.length == 0) {
            return assets;
        }
        LinkedHashMap<Long, String> names = getAssetNames(ids);
        for (Long id : ids) {
            // An id with no Resources row falls back to its own text, e.g. ids 5 and 7 with only 5
            // named "Laptop" give [{"id":5,"text":"Laptop"},{"id":7,"text":"7"}].
            assets.put(new JSONObject().put("id", id).put("text", names.containsKey(id) ? names.get(id) : String.valueOf(id)));
        }
        return assets;
    }

    /**
     * Turns a comma separated list of asset ids into their names, joined by ", ". Ids that do not
     * name an asset are shown as they are.
     */
    public String getNamesForASSETIDs(String assetIds) {
        if (assetIds == null || assetIds.trim().isEmpty()) {
            // Null or blank input comes back unchanged, so "  " is returned as "  " rather than
            // trimmed.
            return assetIds;
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        // The first pass collects only the numeric parts, so all names come from one query.
        for (String part : assetIds.split(",")) {
            try {
                ids.add(Long.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        LinkedHashMap<Long, String> names = getAssetNames(ids.toArray(new Long[0]));
        StringBuilder result = new StringBuilder();
        // The second pass rebuilds the list in input order: "12, abc,15" with only 12 named
        // "Printer" gives "Printer, abc, 15". An empty part between commas stays as an empty
        // entry.
        for (String part : assetIds.split(",")) {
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

    private LinkedHashMap<Long, String> getAssetNames(Long[] ids) {
        LinkedHashMap<Long, String> names = new LinkedHashMap<Long, String>();
        if (ids == null || ids.length == 0) {
            return names;
        }
        try {
            // One query fetches every id at once. The map is keyed by RESOURCEID in the order the
            // rows come back, and a failure leaves it empty or partial, so callers show ids
            // instead.
            DataObject dobj = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids, 8));
            Iterator rows = dobj.getRows("Resources");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                names.put(row.getLong("RESOURCEID"), row.getString("RESOURCENAME"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Asset names could not be read", e);
        }
        return names;
    }

    /**
     * The assets that users own: user id to the list of the ids of the assets they own
     * (ResourceOwner rows with a user).
     */
    public Hashtable getAllUsetAssets() throws Exception {
        Hashtable<Long, ArrayList<Long>> userAssets = new Hashtable<Long, ArrayList<Long>>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceOwner"));
        query.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        Iterator rows = dobj.getRows("ResourceOwner");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long userId = row.getLong("USERID");
            Long resourceId = row.getLong("RESOURCEID");
            // Rows without a user or resource are skipped, since a Hashtable cannot hold a null
            // key or value. Each user's list keeps row order and does not remove repeats.
            if (userId == null || resourceId == null) {
                continue;
            }
            ArrayList<Long> assets = userAssets.get(userId);
            if (assets == null) {
                assets = new ArrayList<Long>();
                userAssets.put(userId, assets);
            }
            assets.add(resourceId);
        }
        return userAssets;
    }

    /**
     * Removes the request associations of deleted assets.
     */
    public void handleDeleteAsset(ArrayList<Long> assetIds) throws Exception {
        // Returns before building a delete when there is nothing to remove.
        if (assetIds == null || assetIds.isEmpty()) {
            return;
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), assetIds.toArray(new Long[0]), 8));
    }

    /**
     * Adds to historyDO the history rows of a change of the request's assets: ASSET_SET_TO_NULL
     * when all were removed, otherwise ASSET_ASSOCIATED / ASSET_DETACHED rows whose diff row
     * (column ASSETID) lists the added / removed ids. Nothing is written to storage here.
     */
    public void updateHistory4WOToAsset(Long[] newAssets, Long[] oldAssets, Object woID, Object userID, DataObject historyDO) {
        // Shares AssociationHistory.addHistory with the CI helper; only the entity name and the
        // diff column passed here differ.
        AssociationHistory.addHistory(newAssets, oldAssets, woID, userID, historyDO, "ASSET", "ASSETID");
    }
}
