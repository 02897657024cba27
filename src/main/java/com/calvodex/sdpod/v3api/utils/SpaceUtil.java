/*
 * Static helpers for spaces: finding a space by id or name, turning a space and its ancestors into
 * a location object, collecting the spaces of request rows, and writing space history. Every
 * lookup by id goes through getSpaceRow, one query per space, so building a path costs one query
 * per level. History is written through addSpaceHistory, which adds a history row and its diff row
 * to a data object owned by the caller. The caller then adds that data object in a single call,
 * with the acting user taken as the current user, or the system user when there is none.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Spaces (table Space: SPACEID, NAME, PARENTSPACEID), the assets in them (SpaceToAssetMapping)
 * and the requests raised for them (SpaceToWorkOrderMapping). Changes of a space are written to
 * its history (CustomModuleSpaceHistory and CustomModuleSpaceHistoryDiff).
 */
public class SpaceUtil {

    private static Logger logger = Logger.getLogger(SpaceUtil.class.getName());

    private static Row getSpaceRow(Long spaceId) throws Exception {
        if (spaceId == null) {
            return null;
        }
        DataObject spaceDO = DataAccessUtil.getInstance().get("Space", new Criteria(Column.getColumn("Space", "SPACEID"), spaceId, 0));
        // A null id or an unknown space gives null, which callers treat as not found.
        return spaceDO.containsTable("Space") ? spaceDO.getFirstRow("Space") : null;
    }

    public static String getNameForSpace(Long spaceId) throws Exception {
        Row spaceRow = getSpaceRow(spaceId);
        return spaceRow != null ? (String) spaceRow.get("NAME") : null;
    }

    /**
     * The names of the comma separated space ids, joined by ", "; unknown ids are left out.
     */
    public static String getNamesForSpaceIDs(String spaceIds) throws Exception {
        StringBuilder names = new StringBuilder();
        if (spaceIds == null) {
            return "";
        }
        // Blank pieces are skipped, so "4, ,7" looks up 4 and 7; a piece that is not a number
        // throws NumberFormatException.
        for (String id : spaceIds.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            String name = getNameForSpace(Long.valueOf(id.trim()));
            // Separators go only between names that were found, so unknown ids leave no stray ",
            // ".
            if (name != null) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(name);
            }
        }
        return names.toString();
    }

    /**
     * The spaces of the request rows held in the data object.
     */
    public static Long[] getAssociatedSpaceIds(DataObject requestDO) throws Exception {
        // The LinkedHashSet keeps the order of the rows and drops a space that is mapped twice.
        LinkedHashSet<Long> spaceIds = new LinkedHashSet<>();
        if (requestDO != null && requestDO.containsTable("SpaceToWorkOrderMapping")) {
            Iterator rows = requestDO.getRows("SpaceToWorkOrderMapping");
            while (rows.hasNext()) {
                Object spaceId = ((Row) rows.next()).get("SPACEID");
                if (spaceId != null) {
                    spaceIds.add((Long) spaceId);
                }
            }
        }
        return spaceIds.toArray(new Long[0]);
    }

    /**
     * The space with its place in the space tree: {"id", "name", "path"} where path names the
     * spaces from the top, e.g. "Building A > Floor 2 > Room 201"; empty for an unknown space.
     */
    public static JSONObject getLocationObject(String spaceId) throws Exception {
        JSONObject location = new JSONObject();
        Row spaceRow = spaceId == null || spaceId.trim().isEmpty() ? null : getSpaceRow(Long.valueOf(spaceId.trim()));
        if (spaceRow == null) {
            return location;
        }
        location.put("id", spaceRow.get("SPACEID"));
        location.put("name", spaceRow.get("NAME"));
        ArrayList<String> path = new ArrayList<>();
        // The path is built upward: each parent is put in front, so the top space ends up first.
        path.add((String) spaceRow.get("NAME"));
        Row parent = getSpaceRow((Long) spaceRow.get("PARENTSPACEID"));
        // At most 50 names are collected, which also ends the walk if the parent links form a
        // loop.
        while (parent != null && path.size() < 50) {
            path.add(0, (String) parent.get("NAME"));
            parent = getSpaceRow((Long) parent.get("PARENTSPACEID"));
        }
        location.put("path", String.join(" > ", path));
        return location;
    }

    /**
     * The space of the asset as a location object; empty when the asset is in no space or the
     * space cannot be read.
     */
    public static JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId) {
        try {
            DataObject mapDO = DataAccessUtil.getInstance().get("SpaceToAssetMapping", new Criteria(Column.getColumn("SpaceToAssetMapping", "ASSETID"), assetId, 0));
            if (!mapDO.containsTable("SpaceToAssetMapping")) {
                return new JSONObject();
            }
            // A null SPACEID becomes the text "null", whose parse fails and lands in the catch
            // below, giving an empty object.
            return getLocationObject(String.valueOf(mapDO.getFirstValue("SpaceToAssetMapping", "SPACEID")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the space of asset " + assetId, e);
            return new JSONObject();
        }
    }

    /**
     * The space an imported record names in its location ({"id"} or {"name"}); null when no such
     * space exists.
     */
    public static Long getSpaceIDForImport(JSONObject location, String fromModule) throws Exception {
        if (location == null) {
            return null;
        }
        // An id takes precedence over a name; a known id returns that same id and an unknown one
        // returns null.
        if (location.has("id") && !location.isNull("id")) {
            Row spaceRow = getSpaceRow(Long.valueOf(location.get("id").toString()));
            return spaceRow != null ? (Long) spaceRow.get("SPACEID") : null;
        }
        String name = location.optString("name", null);
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // The name is matched after trimming; when several spaces share the name, the first row
        // returned is used.
        DataObject spaceDO = DataAccessUtil.getInstance().get("Space", new Criteria(Column.getColumn("Space", "NAME"), name.trim(), 0, false));
        return spaceDO.containsTable("Space") ? (Long) spaceDO.getFirstValue("Space", "SPACEID") : null;
    }

    /**
     * History of the spaces when an asset moves from one space to another.
     */
    public static void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetId) {
        try {
            // All history for one move is gathered in one data object and added in a single call.
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            if (oldSpaceId != null) {
                addSpaceHistory(historyDO, oldSpaceId, "asset_dissociated", "assets", String.valueOf(assetId), null);
            }
            if (newSpaceId != null) {
                addSpaceHistory(historyDO, newSpaceId, "asset_associated", "assets", null, String.valueOf(assetId));
            }
            // A call with neither space adds nothing and makes no database call.
            if (!historyDO.isEmpty()) {
                DataAccessUtil.getInstance().add(historyDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding the history of asset " + assetId + " moved between spaces", e);
        }
    }

    /**
     * History of the spaces of the space-asset rows held in the data object for an operation on
     * their assets (e.g. asset_add); description describes the change.
     */
    public static void addHistoryForChildEntity(String moduleOperation, String description, DataObject spaceAssetDO) throws Exception {
        if (spaceAssetDO == null || !spaceAssetDO.containsTable("SpaceToAssetMapping")) {
            return;
        }
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Iterator rows = spaceAssetDO.getRows("SpaceToAssetMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Each mapping row gives one history entry on its space, with the asset id as the
            // current value and no previous value.
            Row historyRow = addSpaceHistory(historyDO, (Long) row.get("SPACEID"), moduleOperation, "assets", null, String.valueOf(row.get("ASSETID")));
            historyRow.set("DESCRIPTION", description);
        }
        // Unlike addHistoryForSpaceAssetAsso, this method lets failures reach the caller.
        DataAccessUtil.getInstance().add(historyDO);
    }

    private static Row addSpaceHistory(DataObject historyDO, Long spaceId, String operation, String column, String previousValue, String currentValue) throws Exception {
        Row historyRow = new Row("CustomModuleSpaceHistory");
        historyRow.set("CUSTOMMODULEINSTANCEID", spaceId);
        historyRow.set("OPERATIONOWNERID", currentUser());
        historyRow.set("OPERATION", operation);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyDO.addRow(historyRow);
        Row diffRow = new Row("CustomModuleSpaceHistoryDiff");
        // The diff row is linked through the HISTORYID of the history row, read after that row has
        // been added to the data object.
        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
        diffRow.set("COLUMNNAME", column);
        diffRow.set("PREV_VALUE", previousValue);
        diffRow.set("CURRENT_VALUE", currentValue);
        historyDO.addRow(diffRow);
        // The history row is returned so that callers can set more columns, such as DESCRIPTION.
        return historyRow;
    }

    private static Long currentUser() {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // Falls back to the system user when no current user id is available.
        return userId != null ? userId : ServiceDeskUtil.getInstance().getSystemUser();
    }
}
