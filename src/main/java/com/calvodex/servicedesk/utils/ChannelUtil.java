/*
 * Manages chat channel membership and permissions on the CHANNEL, CHANNEL_MEMBERS and
 * CHANNEL_PERMISSIONS tables. Reads go through a per-channel cache filled by loadChannel, which
 * splits active members into admin, moderator and member id lists; the list getters hand out
 * copies. Every write (setMemberStatus, setCreatedChannelsStatus) reloads the affected channels
 * afterwards, so the cache follows the tables. User events arrive through handleUserChannels,
 * removeUserFromParticipatedChannels and the group-edit and merge hooks. These combine membership
 * lookups, checks of the user's department, site, job title and groups against channel criteria,
 * and status changes. Permission checks combine the cached role and channel status with permission
 * rows or the built-in defaults.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Chat channels. A channel (CHANNEL: NAME, TYPE, STATUS "Running" or "ReadOnly", CREATED_BY and an
 * optional membership CRITERIA) has members (CHANNEL_MEMBERS: USER_ID, ROLE "Admin" / "Moderator" /
 * "Member", STATUS "active" or "removed"). What each role may do is listed in CHANNEL_PERMISSIONS;
 * a channel without rows there uses the default permissions below. Channel details are kept in a
 * cache that reloadChannelCache refreshes.
 */
public class ChannelUtil {

    private static Logger logger = Logger.getLogger(ChannelUtil.class.getName());

    private static final String RUNNING = "Running";
    private static final String READ_ONLY = "ReadOnly";
    private static final String ACTIVE = "active";
    private static final String REMOVED = "removed";

    /**
     * Used only for a channel with no CHANNEL_PERMISSIONS rows at all; a channel with any rows
     * gets only what its rows list.
     */
    private static final Map<String, String[]> DEFAULT_PERMISSIONS = new HashMap<String, String[]>();

    static {
        DEFAULT_PERMISSIONS.put("Admin", new String[]{"post_message", "pin_message", "edit_channel", "add_member", "remove_member", "change_role", "close_channel"});
        DEFAULT_PERMISSIONS.put("Moderator", new String[]{"post_message", "pin_message", "add_member", "remove_member"});
        DEFAULT_PERMISSIONS.put("Member", new String[]{"post_message"});
    }

    private static ChannelUtil channelUtil = null;

    /**
     * A concurrent map, so lookups and reloads from different threads can share it; values are the
     * maps built by loadChannel.
     */
    private final Map<Long, HashMap> channelCache = new ConcurrentHashMap<Long, HashMap>();

    private ChannelUtil() {
    }

    public static synchronized ChannelUtil getInstance() {
        if (channelUtil == null) {
            channelUtil = new ChannelUtil();
        }
        return channelUtil;
    }

    /**
     * The channel's details: id, name, type, status, created_by, criteria (text or null) and the
     * active admins, moderators and members (user ids); null when there is no such channel.
     */
    public HashMap getChannelInfoFromCache(Long channelId) {
        if (channelId == null) {
            return null;
        }
        HashMap info = channelCache.get(channelId);
        // A channel that is missing or cannot be read is not cached, so it is looked up again on
        // every call.
        if (info == null) {
            info = loadChannel(channelId);
            if (info != null) {
                channelCache.put(channelId, info);
            }
        }
        return info;
    }

    /**
     * Drops the cached details of the channel and reads them again.
     */
    public void reloadChannelCache(Long channelId) {
        if (channelId == null) {
            return;
        }
        // Removing the entry first forces getChannelInfoFromCache to read the tables again instead
        // of returning the old one.
        channelCache.remove(channelId);
        getChannelInfoFromCache(channelId);
    }

    private HashMap loadChannel(Long channelId) {
        try {
            DataObject channelDO = DataAccessUtil.getInstance().get("CHANNEL", new Criteria(Column.getColumn("CHANNEL", "ID"), channelId, 0));
            // An empty result means no such channel; otherwise the first CHANNEL row supplies the
            // details.
            if (channelDO.isEmpty()) {
                return null;
            }
            Row channel = channelDO.getFirstRow("CHANNEL");
            HashMap info = new HashMap();
            info.put("id", channelId);
            info.put("name", channel.get("NAME"));
            info.put("type", channel.get("TYPE"));
            info.put("status", channel.get("STATUS"));
            info.put("created_by", channel.get("CREATED_BY"));
            info.put("criteria", channel.get("CRITERIA"));
            ArrayList<Long> admins = new ArrayList<Long>();
            ArrayList<Long> moderators = new ArrayList<Long>();
            ArrayList<Long> members = new ArrayList<Long>();
            DataObject memberDO = DataAccessUtil.getInstance().get("CHANNEL_MEMBERS", new Criteria(Column.getColumn("CHANNEL_MEMBERS", "CHANNEL_ID"), channelId, 0));
            Iterator rows = memberDO.isEmpty() ? null : memberDO.getRows("CHANNEL_MEMBERS");
            while (rows != null && rows.hasNext()) {
                Row member = (Row) rows.next();
                // Rows with any status other than active, such as removed, are left out of every
                // list.
                if (!ACTIVE.equals(member.get("STATUS"))) {
                    continue;
                }
                Long userId = member.getLong("USER_ID");
                String role = (String) member.get("ROLE");
                if ("Admin".equals(role)) {
                    admins.add(userId);
                } else if ("Moderator".equals(role)) {
                    moderators.add(userId);
                } else {
                    members.add(userId);
                }
            }
            info.put("admins", admins);
            info.put("moderators", moderators);
            info.put("members", members);
            return info;
        } catch (Exception e) {
            // Read failures are logged and reported as a missing channel.
            logger.log(Level.SEVERE, "Channel " + channelId + " could not be read", e);
            return null;
        }
    }

    private Object infoValue(Long channelId, String key) {
        HashMap info = getChannelInfoFromCache(channelId);
        return info == null ? null : info.get(key);
    }

    private ArrayList listValue(Long channelId, String key) {
        Object value = infoValue(channelId, key);
        // The cached list is copied, so callers (getChanneluserslist appends to it) never change
        // the cache; an unknown channel gives an empty list.
        return value == null ? new ArrayList() : new ArrayList((ArrayList) value);
    }

    /**
     * True when the channel exists.
     */
    public Boolean isChannelExists(Long channelId) {
        // Existence follows the cache lookup, so a channel that failed to load also reports false.
        return Boolean.valueOf(getChannelInfoFromCache(channelId) != null);
    }

    public String getChannelName(Long channelId) {
        return (String) infoValue(channelId, "name");
    }

    /**
     * "Running" or "ReadOnly"; null for an unknown channel.
     */
    public String getChannelStatus(Long channelId) {
        return (String) infoValue(channelId, "status");
    }

    public String getChannelType(Long channelId) {
        return (String) infoValue(channelId, "type");
    }

    public ArrayList getChannelAdmins(Long channelId) {
        return listValue(channelId, "admins");
    }

    public ArrayList getChannelModerators(Long channelId) {
        return listValue(channelId, "moderators");
    }

    public ArrayList getChannelMembers(Long channelId) {
        return listValue(channelId, "members");
    }

    /**
     * The active users of the channel, whatever their role.
     */
    public ArrayList getChanneluserslist(Long channelId) {
        // getChannelAdmins returns a copy, so appending the other roles here leaves the cached
        // lists untouched; the order is admins, then moderators, then members.
        ArrayList users = getChannelAdmins(channelId);
        users.addAll(getChannelModerators(channelId));
        users.addAll(getChannelMembers(channelId));
        return users;
    }

    public long getChannelUsersCount(Long channelId) {
        // Counts the entries of the combined list, so a user id that appears under two roles is
        // counted twice.
        return getChanneluserslist(channelId).size();
    }

    public boolean isActiveChannelUser(Long channelId, Long userId) {
        // A null user is never active; ids compare by Long value.
        return userId != null && getChanneluserslist(channelId).contains(userId);
    }

    private String getRole(Long channelId, Long userId) {
        // Roles are checked from highest to lowest, so the first list containing the user decides
        // the role.
        if (getChannelAdmins(channelId).contains(userId)) {
            return "Admin";
        }
        if (getChannelModerators(channelId).contains(userId)) {
            return "Moderator";
        }
        if (getChannelMembers(channelId).contains(userId)) {
            return "Member";
        }
        return null;
    }

    /**
     * The actions that a role may perform in the channel.
     */
    public JSONArray getChannelPermissionsForRole(Long channelId, String role) throws Exception {
        JSONArray actions = new JSONArray();
        Criteria crit = new Criteria(Column.getColumn("CHANNEL_PERMISSIONS", "CHANNEL_ID"), channelId, 0);
        DataObject permDO = DataAccessUtil.getInstance().get("CHANNEL_PERMISSIONS", crit);
        // Defaults apply only when the channel has no permission rows, and an unknown role then
        // gets an empty array.
        if (permDO.isEmpty()) {
            String[] defaults = DEFAULT_PERMISSIONS.get(role);
            if (defaults != null) {
                for (String action : defaults) {
                    actions.put(action);
                }
            }
            return actions;
        }
        Iterator rows = permDO.getRows("CHANNEL_PERMISSIONS");
        while (rows.hasNext()) {
            Row perm = (Row) rows.next();
            // Rows match on the exact role text, and a null role matches no row.
            if (role != null && role.equals(perm.get("ROLE"))) {
                actions.put(perm.get("ACTION"));
            }
        }
        return actions;
    }

    /**
     * True when the user is an active user of a running channel and the user's role there allows
     * the action (for example "post_message" or "pin_message").
     */
    public boolean checkIfUserPermittedForAction(Long channelId, Long userId, String action) throws Exception {
        String role = getRole(channelId, userId);
        // A ReadOnly or unknown channel permits nothing, whatever the role, and a user with no
        // role is refused.
        if (role == null || !RUNNING.equals(getChannelStatus(channelId))) {
            return false;
        }
        JSONArray actions = getChannelPermissionsForRole(channelId, role);
        for (int i = 0; i < actions.length(); i++) {
            // The action is compared exactly and must not be null; for example, a Moderator under
            // the defaults may "pin_message" but not "close_channel".
            if (action.equals(actions.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The channel's membership criteria, or null when anyone may be a member. Each entry is
     * {"field": "department" | "site" | "job_title" | "group", "values": [...]}.
     */
    public JSONArray getChannelCriteria(Long channelId) {
        Object criteria = infoValue(channelId, "criteria");
        // Blank criteria text counts as no criteria; non-blank text must parse as a JSON array or
        // a JSONException is thrown.
        if (criteria == null || criteria.toString().trim().isEmpty()) {
            return null;
        }
        return new JSONArray(criteria.toString());
    }

    /**
     * True when the user meets every entry of the criteria: the user's department, site, job
     * title or one of the user's support groups is among the entry's values.
     */
    public boolean isChannelCriteriaSatisfied(Long userId, JSONArray criteria) throws Exception {
        // Null criteria admit anyone, and an empty array also returns true because the loop has
        // nothing to fail.
        if (criteria == null) {
            return true;
        }
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject entry = criteria.getJSONObject(i);
            String field = entry.optString("field");
            JSONArray values = entry.optJSONArray("values");
            // An entry without a values array is ignored and does not block the user.
            if (values == null) {
                continue;
            }
            ArrayList<String> userValues = new ArrayList<String>();
            if ("department".equals(field)) {
                addValue(userValues, ServiceDeskUtil.getInstance().getUserDeptID(userId));
            } else if ("site".equals(field)) {
                addValue(userValues, ServiceDeskUtil.getInstance().getUserSite(userId));
            } else if ("job_title".equals(field)) {
                addValue(userValues, HdServiceDeskUtil.getInstance().getUserJobTitle(userId));
            } else if ("group".equals(field)) {
                // Every group of the technician is added, so matching any one of them satisfies a
                // group entry.
                for (Object groupId : TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId)) {
                    addValue(userValues, groupId);
                }
            } else {
                logger.log(Level.WARNING, "Unknown channel criteria field {0}", field);
                // An unrecognised field rejects the user outright.
                return false;
            }
            boolean matched = false;
            for (int j = 0; j < values.length() && !matched; j++) {
                Object value = values.get(j);
                // A value may be a plain id or an object carrying "id", and both compare as text;
                // for example, {"id": 12} matches a department id of 12.
                Object key = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
                matched = key != null && userValues.contains(key.toString());
            }
            // Entries combine with AND: failing any entry rejects the user, while within an entry
            // one matching value is enough.
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private void addValue(ArrayList<String> values, Object value) {
        if (value != null) {
            values.add(value.toString());
        }
    }

    private ArrayList<Long> getChannelsOfUser(Long userId) throws Exception {
        ArrayList<Long> channels = new ArrayList<Long>();
        Criteria crit = new Criteria(Column.getColumn("CHANNEL_MEMBERS", "USER_ID"), userId, 0)
                .and(new Criteria(Column.getColumn("CHANNEL_MEMBERS", "STATUS"), ACTIVE, 0));
        DataObject memberDO = DataAccessUtil.getInstance().get("CHANNEL_MEMBERS", crit);
        Iterator rows = memberDO.isEmpty() ? null : memberDO.getRows("CHANNEL_MEMBERS");
        while (rows != null && rows.hasNext()) {
            Long channelId = ((Row) rows.next()).getLong("CHANNEL_ID");
            // Duplicates are dropped, so a user with several active rows in one channel is handled
            // once.
            if (!channels.contains(channelId)) {
                channels.add(channelId);
            }
        }
        return channels;
    }

    private void setMemberStatus(Long channelId, Long userId, String status) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("CHANNEL_MEMBERS", "CHANNEL_ID"), channelId, 0)
                .and(new Criteria(Column.getColumn("CHANNEL_MEMBERS", "USER_ID"), userId, 0));
        DataObject memberDO = DataAccessUtil.getInstance().get("CHANNEL_MEMBERS", crit);
        // With no row, only an activation inserts one, as a plain Member; removing a non-member
        // changes nothing but still reloads the cache.
        if (memberDO.isEmpty()) {
            if (ACTIVE.equals(status)) {
                Row row = new Row("CHANNEL_MEMBERS");
                row.set("CHANNEL_ID", channelId);
                row.set("USER_ID", userId);
                row.set("ROLE", "Member");
                row.set("STATUS", ACTIVE);
                DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
                newDO.addRow(row);
                ResourcesUtil.getInstance().add(newDO);
            }
        } else {
            // With an existing row only the status changes, so a returning user keeps the role
            // stored in that row.
            Row row = memberDO.getFirstRow("CHANNEL_MEMBERS");
            row.set("STATUS", status);
            memberDO.updateRow(row);
            ResourcesUtil.getInstance().update(memberDO);
        }
        // The reload follows every write, so later reads see the new membership.
        reloadChannelCache(channelId);
    }

    /**
     * Takes the user out of the channels the user takes part in: on "user_delete" out of every
     * channel, otherwise (for example "user_update") out of the channels whose criteria the user
     * no longer meets. A channel's creator stays in it.
     */
    public void removeUserFromParticipatedChannels(Object userIdObj, String reason) throws Exception {
        if (userIdObj == null) {
            return;
        }
        Long userId = Long.valueOf(userIdObj.toString());
        for (Long channelId : getChannelsOfUser(userId)) {
            // The creator stays even on deletion; created_by is converted to Long through its text
            // before the comparison.
            if (userId.equals(toLong(infoValue(channelId, "created_by")))) {
                continue;
            }
            // On user_delete the criteria are not checked. For any other reason, a channel without
            // criteria keeps the user, because null criteria are always satisfied.
            if ("user_delete".equals(reason) || !isChannelCriteriaSatisfied(userId, getChannelCriteria(channelId))) {
                setMemberStatus(channelId, userId, REMOVED);
                logger.log(Level.INFO, "User {0} removed from channel {1} ({2})", new Object[]{userId, channelId, reason});
            }
        }
    }

    /**
     * Same as removeUserFromParticipatedChannels; this setup has a single portal.
     */
    public void removeUserFromParticipatedChannelsInAllPortals(Object userId, String reason) throws Exception {
        removeUserFromParticipatedChannels(userId, reason);
    }

    /**
     * The running channels that the user created become read-only (the user is gone).
     */
    public void changeUsercreatedChannelsToROStatus(long userId) throws Exception {
        setCreatedChannelsStatus(userId, RUNNING, READ_ONLY);
    }

    /**
     * Same as changeUsercreatedChannelsToROStatus; this setup has a single portal.
     */
    public void changeUsercreatedChannelsToROStatusInAllPortals(long userId) throws Exception {
        changeUsercreatedChannelsToROStatus(userId);
    }

    /**
     * The read-only channels that the user created run again (the user is back).
     */
    public void updateROChannelsToActive(Object userId) throws Exception {
        if (userId != null) {
            setCreatedChannelsStatus(Long.valueOf(userId.toString()), READ_ONLY, RUNNING);
        }
    }

    /**
     * Only channels created by the user that are currently in fromStatus change, so calling this
     * twice in a row changes nothing the second time.
     */
    private void setCreatedChannelsStatus(Long userId, String fromStatus, String toStatus) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("CHANNEL", "CREATED_BY"), userId, 0)
                .and(new Criteria(Column.getColumn("CHANNEL", "STATUS"), fromStatus, 0));
        DataObject channelDO = DataAccessUtil.getInstance().get("CHANNEL", crit);
        if (channelDO.isEmpty()) {
            return;
        }
        // The rows are collected first so the same list can be used to refresh each channel's
        // cache entry after the update.
        ArrayList<Row> rows = new ArrayList<Row>();
        Iterator it = channelDO.getRows("CHANNEL");
        while (it.hasNext()) {
            rows.add((Row) it.next());
        }
        for (Row row : rows) {
            row.set("STATUS", toStatus);
            channelDO.updateRow(row);
        }
        // One update persists all status changes before any cache entry is refreshed.
        ResourcesUtil.getInstance().update(channelDO);
        for (Row row : rows) {
            reloadChannelCache(row.getLong("ID"));
        }
    }

    /**
     * Brings the user's channel memberships in step with a user event: a deleted user leaves
     * every channel and the channels the user created become read-only; an added or changed user
     * joins the channels with criteria that the user now meets and leaves those the user no
     * longer meets.
     */
    public void handleUserChannels(String eventName, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (userId == null) {
            return;
        }
        // Any event name containing "delete", in any case, counts as a deletion; for example,
        // "USER_DELETE" or "technician_delete".
        if (eventName != null && eventName.toLowerCase().contains("delete")) {
            removeUserFromParticipatedChannels(userId, "user_delete");
            changeUsercreatedChannelsToROStatus(userId);
            return;
        }
        // Leaving channels runs before joining. A channel left here failed its criteria, so the
        // joining pass below, which requires satisfied criteria, does not add the user back.
        removeUserFromParticipatedChannels(userId, "user_update");
        SelectQuery query = new SelectQueryImpl(Table.getTable("CHANNEL"));
        query.addSelectColumn(Column.getColumn("CHANNEL", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CHANNEL", "STATUS"), RUNNING, 0));
        DataObject channelDO = DataAccessUtil.getInstance().get(query);
        Iterator rows = channelDO.isEmpty() ? null : channelDO.getRows("CHANNEL");
        while (rows != null && rows.hasNext()) {
            Row channel = (Row) rows.next();
            Object criteria = channel.get("CRITERIA");
            Long channelId = channel.getLong("ID");
            // Channels without criteria are never joined automatically, and channels the user is
            // already active in are skipped.
            if (criteria == null || criteria.toString().trim().isEmpty() || isActiveChannelUser(channelId, userId)) {
                continue;
            }
            if (isChannelCriteriaSatisfied(userId, new JSONArray(criteria.toString()))) {
                // setMemberStatus reactivates an existing row or inserts a new Member row.
                setMemberStatus(channelId, userId, ACTIVE);
            }
        }
    }

    /**
     * After a support group's members changed: users who left the group leave the channels whose
     * criteria they no longer meet. The tables are keyed by user id.
     */
    public void checkUserParticipatedChannelsOnGroupEdit(Hashtable oldUsers, Hashtable newUsers) throws Exception {
        if (oldUsers == null) {
            return;
        }
        for (Object key : oldUsers.keySet()) {
            // Only users missing from the new table are checked, and a null new table treats every
            // old user as having left. They leave only channels whose criteria they now fail,
            // since the reason is not user_delete.
            if (newUsers == null || !newUsers.containsKey(key)) {
                removeUserFromParticipatedChannels(key, "group_edit");
            }
        }
    }

    /**
     * Refreshes the cached channels that the user (the one kept after a user merge) is in.
     */
    public void reloadChatCacheOnUsermerge(Long userId) throws Exception {
        // Each channel the user is active in is reloaded, so the merged user's memberships show up
        // in the cache.
        for (Long channelId : getChannelsOfUser(userId)) {
            reloadChannelCache(channelId);
        }
    }

    private Long toLong(Object value) {
        // The conversion goes through the value's text, so a Long, an Integer or a numeric string
        // all work.
        return value == null ? null : Long.valueOf(value.toString());
    }
}
