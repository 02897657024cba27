/*
 * Builds one page of the current user's recent request history. A single query joins
 * WorkOrderHistory with WorkOrder and WorkOrderStates and keeps the requests whose requester or
 * owner column matches the user, newest first. Each history row becomes an activity JSON that
 * names its request. With groupActivity the activities are collected per request in first-seen
 * order. The page size limits the number of history rows read, and one extra row is fetched to
 * tell whether more exist.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Recent activities of the current user: the latest history entries of the requests the user
 * raised or is the technician of, newest first.
 */
public class ActivitiesUtil {

    /**
     * Lazily created singleton shared by all callers.
     */
    private static ActivitiesUtil instance = null;

    private ActivitiesUtil() {
    }

    public static synchronized ActivitiesUtil getInstance() {
        if (instance == null) {
            instance = new ActivitiesUtil();
        }
        return instance;
    }

    /**
     * inputJson may hold "list_info" with start_index (1 based) and row_count (default 25). With
     * groupActivity the activities of one request are given together, as one entry per request.
     */
    public ListResponse getActivityList(JSONObject inputJson, Boolean groupActivity) throws Exception {
        // A missing or non-object "list_info" falls back to an empty object, so the defaults below
        // apply.
        JSONObject listInfoJson = inputJson != null && inputJson.optJSONObject("list_info") != null ? inputJson.getJSONObject("list_info") : new JSONObject();
        // Both values are clamped to at least 1: start_index 0 becomes 1, and row_count -5 becomes
        // 1.
        int startIndex = Math.max(1, listInfoJson.optInt("start_index", 1));
        int rowCount = Math.max(1, listInfoJson.optInt("row_count", 25));
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
        query.addJoin(new Join("WorkOrderHistory", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        // Both criteria compare a column with the same user id and are joined by or, so a request
        // the user both raised and owns still appears only once per history row.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0)
                .or(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0)));
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), false));
        // One row more than asked for is fetched. With row_count 25 the range asks for 26 rows; if
        // a 26th row arrives, the loop sets hasMore and stops before adding it.
        query.setRange(new Range(startIndex, rowCount + 1));
        DataObject historyDO = DataAccessUtil.getInstance().get(query);

        JSONArray activities = new JSONArray();
        Map<Object, JSONObject> grouped = new LinkedHashMap<>();
        int count = 0;
        boolean hasMore = false;
        // With no matching rows the table is absent from the result, and the response is an empty
        // list.
        if (historyDO.containsTable("WorkOrderHistory")) {
            Iterator rows = historyDO.getRows("WorkOrderHistory");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // This check comes before count++, so exactly rowCount rows are turned into
                // activities and the extra row only sets hasMore.
                if (count == rowCount) {
                    hasMore = true;
                    break;
                }
                count++;
                Object woId = row.get("WORKORDERID");
                // The request's title is looked up in the WorkOrder rows already loaded by the
                // same query, so no further query runs per row.
                Row woRow = historyDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
                Long ownerId = (Long) row.get("OPERATIONOWNERID");
                JSONObject activity = new JSONObject();
                activity.put("id", row.get("HISTORYID"));
                activity.put("operation", row.get("OPERATION"));
                activity.putOpt("description", row.get("DESCRIPTION"));
                // The time is sent as the string form of the stored value, under "value".
                activity.put("time", new JSONObject().put("value", String.valueOf(row.get("OPERATIONTIME"))));
                // The user name is looked up once per row; a null owner gives an id of null and no
                // "name" key.
                activity.put("by", new JSONObject().put("id", ownerId).putOpt("name", ownerId != null ? ServiceDeskUtil.getInstance().getUserName(ownerId) : null));
                JSONObject request = new JSONObject().put("id", woId).putOpt("subject", woRow != null ? woRow.get("TITLE") : null);
                if (Boolean.TRUE.equals(groupActivity)) {
                    // LinkedHashMap keeps requests in the order their newest activity appears. The
                    // page limit still counts activities, so a grouped page of 25 may hold fewer
                    // than 25 entries.
                    grouped.computeIfAbsent(woId, key -> new JSONObject().put("request", request).put("activities", new JSONArray())).getJSONArray("activities").put(activity);
                } else {
                    activities.put(activity.put("request", request));
                }
            }
        }
        if (Boolean.TRUE.equals(groupActivity)) {
            // The groups are appended only after all rows are read, so each request's entry
            // already holds all of its activities on this page.
            grouped.values().forEach(activities::put);
        }
        ListInfo listInfo = new ListInfo(new JSONObject().put("start_index", startIndex).put("row_count", rowCount).put("has_more_rows", hasMore));
        // The count passed is activities.length(), which with grouping is the number of requests
        // rather than the number of history rows.
        return new ListResponse("activities", activities, listInfo, new EntityMessages(), activities.length(), hasMore);
    }
}
