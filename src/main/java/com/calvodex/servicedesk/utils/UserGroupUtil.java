/*
 * Reads user groups and memberships and turns them into id lists, id-to-name maps and real-time
 * notifications. getGroups loads every UserGroup row sorted by name and feeds both list methods.
 * getGroupIdsForField resolves ids or names against the map from getUserGroupNameList, and
 * getUserGroupsForUser reads memberships and can drop super groups with a second query.
 * publishUserGroupMessageObj sends the user's current group list through NotificationServlet.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

/**
 * User groups (UserGroup: USER_GROUPID, NAME, IS_SUPER_GROUP) and their members
 * (UserGroupMembers: USER_GROUPID, USERID). A super group is one that spans all accounts.
 */
public class UserGroupUtil {

    private static Logger logger = Logger.getLogger(UserGroupUtil.class.getName());

    private static UserGroupUtil userGroupUtil = null;

    private UserGroupUtil() {
    }

    public static synchronized UserGroupUtil getInstance() {
        if (userGroupUtil == null) {
            userGroupUtil = new UserGroupUtil();
        }
        return userGroupUtil;
    }

    /**
     * Loads all columns of every group in ascending name order, which the id list keeps.
     */
    private DataObject getGroups() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserGroup"));
        query.addSelectColumn(Column.getColumn("UserGroup", "*"));
        query.addSortColumn(new SortColumn("UserGroup", "NAME", true));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * The ids of all user groups, by name.
     */
    public ArrayList getUserGroupList() throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        DataObject groups = getGroups();
        Iterator rows = groups.isEmpty() ? null : groups.getRows("UserGroup");
        while (rows != null && rows.hasNext()) {
            ids.add(((Row) rows.next()).getLong("USER_GROUPID"));
        }
        return ids;
    }

    /**
     * Id (as text) to name of all user groups.
     */
    public JSONObject getUserGroupNameList() throws Exception {
        JSONObject names = new JSONObject();
        DataObject groups = getGroups();
        Iterator rows = groups.isEmpty() ? null : groups.getRows("UserGroup");
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            // Keys are group ids as text, which getGroupIdsForField relies on when it matches an
            // id token with has().
            names.put(String.valueOf(row.get("USER_GROUPID")), row.get("NAME"));
        }
        return names;
    }

    /**
     * The name of the user group, or null when there is none with the id.
     */
    public String getUserGroupName(Long userGroupId) throws Exception {
        DataObject groupDO = DataAccessUtil.getInstance().get("UserGroup", new Criteria(Column.getColumn("UserGroup", "USER_GROUPID"), userGroupId, 0));
        // Only the NAME of the first matching row is returned.
        return groupDO.isEmpty() ? null : (String) groupDO.getFirstValue("UserGroup", "NAME");
    }

    /**
     * The ids of the user groups the user is a member of.
     */
    public ArrayList getUserGroupsForUser(Long userId) throws Exception {
        // Same as passing false, so super groups are included.
        return getUserGroupsForUser(userId, false);
    }

    /**
     * As getUserGroupsForUser; with excludeSuperGroups the super groups are left out.
     */
    public ArrayList getUserGroupsForUser(Long userId, boolean excludeSuperGroups) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        DataObject memberDO = DataAccessUtil.getInstance().get("UserGroupMembers", new Criteria(Column.getColumn("UserGroupMembers", "USERID"), userId, 0));
        Iterator rows = memberDO.isEmpty() ? null : memberDO.getRows("UserGroupMembers");
        while (rows != null && rows.hasNext()) {
            Long groupId = ((Row) rows.next()).getLong("USER_GROUPID");
            // A group listed twice for the user is returned once, and rows with a null group id
            // are skipped.
            if (groupId != null && !ids.contains(groupId)) {
                ids.add(groupId);
            }
        }
        // Super groups are found with one extra query over the collected ids. remove is given a
        // Long, so it removes by value rather than by index, and ids with no UserGroup row stay in
        // the list.
        if (excludeSuperGroups && !ids.isEmpty()) {
            DataObject groupDO = DataAccessUtil.getInstance().get("UserGroup", new Criteria(Column.getColumn("UserGroup", "USER_GROUPID"), ids.toArray(new Long[0]), 8));
            Iterator groups = groupDO.isEmpty() ? null : groupDO.getRows("UserGroup");
            while (groups != null && groups.hasNext()) {
                Row group = (Row) groups.next();
                if (Boolean.TRUE.equals(group.getBoolean("IS_SUPER_GROUP"))) {
                    ids.remove(group.getLong("USER_GROUPID"));
                }
            }
        }
        return ids;
    }

    /**
     * The user groups that a field value names: ids or names, given as a JSON array (of ids,
     * names or objects with "id" or "name") or as comma separated text. Unknown ones are left out.
     */
    public static ArrayList<Long> getGroupIdsForField(String fieldValue) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (fieldValue == null || fieldValue.trim().isEmpty()) {
            return ids;
        }
        ArrayList<String> tokens = new ArrayList<String>();
        String value = fieldValue.trim();
        // Text that starts with "[" after trimming is parsed as a JSON array, and an invalid array
        // makes JSONArray throw; any other text is split on commas.
        if (value.startsWith("[")) {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    // An object contributes its "id" when present and otherwise its "name"; an
                    // object with neither gives null and is skipped.
                    item = obj.has("id") ? obj.get("id") : obj.opt("name");
                }
                if (item != null && item != JSONObject.NULL) {
                    tokens.add(item.toString().trim());
                }
            }
        } else {
            for (String token : value.split(",")) {
                if (!token.trim().isEmpty()) {
                    tokens.add(token.trim());
                }
            }
        }
        // Tokens are resolved against the id-to-name map, which is loaded once per call.
        JSONObject names = getInstance().getUserGroupNameList();
        for (String token : tokens) {
            Long id = null;
            // A token equal to an existing id key is taken as that id; otherwise it is compared
            // case-insensitively with each name and the first match wins. Example: with groups
            // {"3":"Network","9":"Desk"}, the input "9, network, Other" gives [9, 3], and "Other"
            // is dropped.
            if (names.has(token)) {
                id = Long.valueOf(token);
            } else {
                Iterator<String> keys = names.keys();
                while (keys.hasNext() && id == null) {
                    String key = keys.next();
                    if (token.equalsIgnoreCase(names.optString(key))) {
                        id = Long.valueOf(key);
                    }
                }
            }
            // An id named twice, for instance by its id and by its name, is added once.
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Tells the user's signed-in clients that the user's groups changed (a real-time message of
     * module "user_group" with the user's current groups).
     */
    public void publishUserGroupMessageObj(EntityEvent event, Long userId, EntityOperation operation) throws Exception {
        // A null user gets no message.
        if (userId == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        payload.put("user_id", userId);
        // The operation name is lower-cased for the payload; without an operation the payload
        // holds null and the message type falls back to "update".
        payload.put("operation", operation == null ? JSONObject.NULL : operation.name().toLowerCase());
        // The group list is read fresh, super groups included, at send time, so the message shows
        // the change only when it is sent after the change was stored.
        payload.put("user_groups", new JSONArray(getUserGroupsForUser(userId)));
        Message message = new Message(payload.toString(), 0L, String.valueOf(userId), "user_group", operation == null ? "update" : operation.name().toLowerCase(), String.valueOf(userId));
        NotificationServlet.sendUserMessage(String.valueOf(userId), message);
        logger.log(Level.FINE, "User group change sent to user {0}", userId);
    }
}
