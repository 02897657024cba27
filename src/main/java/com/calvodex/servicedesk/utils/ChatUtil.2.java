package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes chat settings and the group, technician, site and user-group include/exclude
 * lists, and looks up chat status ids and counts.
 */
public class ChatUtil {
    private ResourcesUtil resutil = null;
    private ServiceDeskUtil sdUtil = null;

    /**
     * Adds a Chat_Settings row with a default value for each known parameter that is absent from
     * data. Parameters already present are left untouched.
     */
    public void addChatSettingsMissingFields(JSONObject[] data) {
        JSONObject dataJson = new JSONObject();

        try {
            for (JSONObject it : data) {
                // Later entries with the same parameter overwrite earlier ones. A missing
                // "parameter" or "value" key throws, and then nothing below is written.
                dataJson.put(it.getString("parameter"), it.getString("value"));
            }
            DataObject exclude_obj = DataAccessUtil.getInstance().constructDataObject();
            if (!dataJson.has("IS_REQUESTER_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                // Requester, technician and collaborator chat inherit the overall IS_CHAT_ENABLED
                // value. If that key is absent, getString throws and the catch swallows it. None
                // of the missing defaults are added, because all rows are written in the single
                // add at the end.
                row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
                row.set("PARAMETER", "IS_REQUESTER_CHAT_ENABLED");
                row.set("DESCRIPTION", "Whether requester chat is enabled or not");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTO_REQUEST_CREATION")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("PARAMETER", "AUTO_REQUEST_CREATION");
                row.set("DESCRIPTION", "Allowed auto request creation or not");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTO_TECH_ASSIGN")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("PARAMETER", "AUTO_TECH_ASSIGN");
                row.set("DESCRIPTION", "Allowed auto tech assign or not");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("ALLOW_NEW_REQ_CHAT")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "true");
                row.set("DESCRIPTION", "Whether new request chat is enabled or not");
                row.set("PARAMETER", "ALLOW_NEW_REQ_CHAT");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("ALLOW_CLOSED_REQ_CHAT")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "Whether closed request chat is enabled or not");
                row.set("PARAMETER", "ALLOW_CLOSED_REQ_CHAT");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("ALLOW_CHAT_DURING_OP_HOURS")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "To enable or disable the new chat request after operational hours");
                row.set("PARAMETER", "ALLOW_CHAT_DURING_OP_HOURS");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MANDATE_SUPPORT_GROUP")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "Mandate support group while intiating a new chat");
                row.set("PARAMETER", "MANDATE_SUPPORT_GROUP");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_TECH_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
                row.set("DESCRIPTION", "Whether technician chat is enabled or not");
                row.set("PARAMETER", "IS_TECH_CHAT_ENABLED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_COLLABORATORS_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
                row.set("DESCRIPTION", "Whether collaborators chat is enabled or not");
                row.set("PARAMETER", "IS_COLLABORATORS_CHAT_ENABLED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("CHAT_INC_EXC_CRIT")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "EXCLUDE");
                row.set("DESCRIPTION", "Whether to include or exclude chat");
                row.set("PARAMETER", "CHAT_INC_EXC_CRIT");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_EXT_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "Whether to load SDP chat as an external widget or not");
                row.set("PARAMETER", "IS_EXT_CHAT_ENABLED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_DEFAULT_SITE_ADDED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether default site is selected or not");
                row.set("PARAMETER", "IS_DEFAULT_SITE_ADDED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MISSED_CHAT_NOTIFICATION")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether missed chat notification has to be sent or not");
                row.set("PARAMETER", "MISSED_CHAT_NOTIFICATION");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("CLOSED_CHAT_NOTIFICATION")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether closed chat notification has to be sent or not");
                row.set("PARAMETER", "CLOSED_CHAT_NOTIFICATION");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTOCLOSE_IDLE_CHATS")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether to close the idle chats or not");
                row.set("PARAMETER", "AUTOCLOSE_IDLE_CHATS");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTOCLOSE_IDLE_CHATS_TIME")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", 1);
                row.set("DESCRIPTION", "Time After which idle chat should be closed");
                row.set("PARAMETER", "AUTOCLOSE_IDLE_CHATS_TIME");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MISSED_CHAT_REQUEST")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether to create a request for the missed chats.");
                row.set("PARAMETER", "MISSED_CHAT_REQUEST");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MISSED_CHAT_REQUEST_TEMPLATE")) {
                Row row = new Row("Chat_Settings");
                // Stored as a JSON string, {"type":"incident","id":""}, so readers must parse
                // VALUE rather than read a plain flag.
                JSONObject templateValue = new JSONObject();
                templateValue.put("type", "incident");
                templateValue.put("id", "");
                row.set("VALUE", templateValue.toString());
                row.set("DESCRIPTION", "The template to be used when creating requests for missed chats.");
                row.set("PARAMETER", "MISSED_CHAT_REQUEST_TEMPLATE");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("CLOSED_CHAT_REQUEST_TEMPLATE")) {
                Row row = new Row("Chat_Settings");
                JSONObject templateValue = new JSONObject();
                templateValue.put("type", "incident");
                templateValue.put("id", "");
                row.set("VALUE", templateValue.toString());
                row.set("DESCRIPTION", "The template to be used when creating requests for closed chats.");
                row.set("PARAMETER", "CLOSED_CHAT_REQUEST_TEMPLATE");
                exclude_obj.addRow(row);
            }
            // One add covers every missing parameter. When nothing is missing, the data object
            // carries no rows.
            resutil.add(exclude_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {
        JSONObject returnObj = new JSONObject();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
            sql.addSelectColumn(Column.getColumn("Chat_Settings", "*"));
            DataObject dataObject = resutil.get(sql);
            // On any exception the error is printed, no system log entry is written, and an empty
            // object is returned even though the method declares Exception.
            returnObj = addExcludedDetails(inputData, dataObject);
            sdUtil.populateSystemLog("Chat", "Chat Settings", "Chat Settings Updated", "", 2, 2, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    protected JSONObject addExcludedDetails(JSONArray inputData, DataObject dataObject) throws Exception {
        JSONObject returnObj = new JSONObject();
        // Walks the input from last to first, and each matching parameter empties its table before
        // inserting. If a parameter appears more than once, the earliest entry in the array is the
        // one that stays stored and returned.
        for (int it = inputData.length() - 1; it > -1; it--) {
            if ("EXCLUDE_INCLUDE_GROUPS".equals(inputData.getJSONObject(it).getString("parameter"))) {
                // The table is cleared before the value is parsed or checked. An empty array
                // clears the list. A malformed value, or an id that is not a number, leaves the
                // table empty while the exception propagates.
                this.deleteTableRows("Chat_Exclude_Groups", "QUEUEID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                if (size > 0) {
                    Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
                    JSONArray reportArray = new JSONArray();
                    JSONArray groupArray = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long groupId = obj.getLong("id");
                        // Only ids present in the current group definitions are stored and echoed
                        // back, and unknown ids are dropped silently. If none survive, the table
                        // stays empty and "GroupArray" is absent from the result.
                        if (groupTable.containsKey(groupId)) {
                            reportArray.put(groupId);
                            groupArray.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_Groups", "QUEUEID", reportArray, size);
                        returnObj.put("GroupArray", groupArray);

                    }
                }
            } else if ("EXCLUDE_INCLUDE_TECHNICIANS".equals(inputData.getJSONObject(it).getString("parameter"))) {
                this.deleteTableRows("Chat_Exclude_Techs", "TECHNICIANID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                ArrayList exclude_include_tech_list = new ArrayList();
                if (size > 0) {
                    Hashtable allTechTable = sdUtil.getAllTechnician();
                    JSONArray reportArray = new JSONArray();
                    JSONArray techArray = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long techId = obj.getLong("id");
                        if (allTechTable.containsKey(techId)) {
                            reportArray.put(techId);
                            exclude_include_tech_list.add(techId);
                            techArray.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_Techs", "TECHNICIANID", reportArray, size);
                        returnObj.put("Techs", techArray);

                    }
                }
            } else if ("EXCLUDE_INCLUDE_SITES".equals(inputData.getJSONObject(it).getString("parameter"))) {
                this.deleteTableRows("Chat_Exclude_Sites", "SITEID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                if (size > 0) {
                    JSONArray reportArray = new JSONArray();
                    JSONArray siteArray = new JSONArray();
                    Map allSitesMap = sdUtil.getAllSite(false);
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long siteId = obj.getLong("id");
                        if (allSitesMap.containsKey(siteId)) {
                            reportArray.put(siteId);
                            siteArray.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_Sites", "SITEID", reportArray, size);
                        returnObj.put("sites", siteArray);

                    }
                }
            } else if ("EXCLUDE_INCLUDE_USER_GROUPS".equals(inputData.getJSONObject(it).getString("parameter"))) {
                this.deleteTableRows("Chat_Exclude_UserGroups", "USER_GROUPID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                if (size > 0) {
                    // Membership is tested with contains on this list, so each check scans the
                    // whole list and matches only equal Long values.
                    ArrayList userGroupList = UserGroupUtil.getInstance().getUserGroupList();
                    JSONArray reportArray = new JSONArray();
                    JSONArray userGroupArrry = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long userGroupId = obj.getLong("id");
                        if (userGroupList.contains(userGroupId)) {
                            reportArray.put(userGroupId);
                            userGroupArrry.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_UserGroups", "USER_GROUPID", reportArray, size);
                        returnObj.put("userGroup", userGroupArrry);

                    }
                }
            }
        }
        return returnObj;
    }

    protected void deleteTableRows(String tableName, String columnName) throws Exception {
        try {
            // Removes every row whose column is not null (comparator 1)
            Criteria del_crit = new Criteria(Column.getColumn(tableName, columnName), null, 1);
            // Errors are printed and swallowed, so the insert that follows still runs on top of
            // whatever rows remain.
            resutil.delete(del_crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addTableRows(String tableName, String columnName, JSONArray array, int size) throws Exception {
        DataObject exclude_obj = DataAccessUtil.getInstance().constructDataObject();
        // Only the first size entries are used, and callers pass the full array length. Rows that
        // fail to build are skipped silently, and all rows go to the table in one add.
        for (int i = 0; i < size; i++) {
            Long id = array.getLong(i);
            try {
                Row row = new Row(tableName);
                row.set(columnName, id);
                exclude_obj.addRow(row);
            } catch (Exception e) {
            }
        }
        resutil.add(exclude_obj);
    }

    public JSONObject getChatSummaryObj() throws Exception {
        JSONObject chatSummaryObj = new JSONObject();
        JSONObject chatObj = new JSONObject();
        // Each count is returned as a string. If a status id comes back null, the count query
        // compares STATUS against null.
        chatObj.put("ongoing", this.getChatStatusSize(this.getChatStatusID("ongoing"), "ongoing"));
        chatObj.put("unpicked", this.getChatStatusSize(this.getChatStatusID("unpicked"), "unpicked"));
        chatObj.put("missed", this.getChatStatusSize(this.getChatStatusID("missed"), "missed"));
        chatSummaryObj.put("summary", chatObj);
        return chatSummaryObj;
    }

    private String getChatStatusSize(Long statusId, String chatType) throws Exception {
        long size = 0;
        try {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
            Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), statusId, 0);
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), this.getChatEntityNumber("requester_chat"), 0));
            Column c = Column.getColumn("Chat", "STATUS").count();
            c.setColumnName("STATUS");
            if ("unpicked".equals(chatType)) {
                // The cutoff is epoch milliseconds minus the wait time, so the wait time must be
                // in milliseconds. For example, 1,700,000,000,000 minus 300,000 gives
                // 1,699,999,700,000. Only unpicked counts get this START filter.
                long time = new Long(System.currentTimeMillis()) - this.getChatWaitTime();
                chatCrit = chatCrit.and(new Criteria(new Column("Chat", "START"), time, 5));
            }
            sqlImpl.setCriteria(chatCrit);
            sqlImpl.addSelectColumn(c);
            // Any failure is printed and reported as "0", so a zero count does not prove there are
            // no chats.
            size = DButilities.getInstance().executeAndGetCountFromDB(sqlImpl, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Long.toString(size);
    }

    public Long getChatStatusID(String chatType) throws Exception {
        // Both status lookups share this cache entry. The first call loads every ChatStates row
        // and registers the entry against the ChatStates table.
        DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");

        if (chatStatesObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
            sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
            chatStatesObj = DataAccessUtil.getInstance().get(sql);
            ArrayList list = new ArrayList(1);
            list.add("ChatStates");
            CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
        }
        if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
            // getChatStatusType maps unknown names to "Running", so an unrecognised chatType
            // yields the ongoing status id. Null comes back only when the states table or a
            // matching row is missing.
            Criteria crit = new Criteria(new Column("ChatStates", "STATUS"), this.getChatStatusType(chatType), 2, false);
            Row row = chatStatesObj.getRow("ChatStates", crit);
            if (row != null) {
                Long statusId = (Long) row.get("ID");
                return statusId;
            }
        }
        return null;
    }

    /**
     * Reverse lookup by id against the same cached states; returns null when no row has that id.
     */
    private String getChatStatusName(Long statusId) throws Exception {
        DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");

        if (chatStatesObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
            sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
            chatStatesObj = DataAccessUtil.getInstance().get(sql);
            ArrayList list = new ArrayList(1);
            list.add("ChatStates");
            CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
        }
        if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
            Criteria crit = new Criteria(new Column("ChatStates", "ID"), statusId, 0);
            Row row = chatStatesObj.getRow("ChatStates", crit);
            if (row != null) {
                String status = (String) row.get("STATUS");
                return status;
            }
        }
        return null;
    }

    /**
     * Maps stored status names to the names callers use, the reverse of getChatStatusType for four
     * states. Anything else, including Archived and Trashed, returns the stored form "Running".
     */
    public String getChatStatusName(String chatType) {
        if ("Running".equals(chatType)) {
            return "ongoing";
        } else if ("New".equals(chatType)) {
            return "unpicked";
        } else if ("Dropped".equals(chatType)) {
            return "missed";
        } else if ("Completed".equals(chatType)) {
            return "completed";
        }
        return "Running";
    }

    /**
     * Unknown names fall back to "Running", the same result as "ongoing".
     */
    private String getChatStatusType(String chatType) {
        if ("ongoing".equals(chatType)) {
            return "Running";
        } else if ("unpicked".equals(chatType)) {
            return "New";
        } else if ("missed".equals(chatType)) {
            return "Dropped";
        } else if ("completed".equals(chatType)) {
            return "Completed";
        } else if ("archived".equals(chatType)) {
            return "Archived";
        } else if ("trashed".equals(chatType)) {
            return "Trashed";
        }
        return "Running";
    }

    public Criteria getChatTimeCriteria(String chatType, String column) throws Exception {
        Criteria chatTimeCrit = null;
        ArrayList dateList = ReportUtil.getInstance().getFromToDate(chatType);
        if (dateList != null) {
            // Index 0 is the start and index 1 the end of the range for the named period. When
            // ReportUtil returns no list, null is returned and callers must handle a missing
            // criterion.
            chatTimeCrit = new Criteria(new Column("Chat", column), dateList.get(0), 4);
            chatTimeCrit = chatTimeCrit.and(new Criteria(new Column("Chat", column), dateList.get(1), 6));
        }
        return chatTimeCrit;
    }

    public Long getChatOtherUserId(Long chatId, Long currentUserId) throws Exception {
        Long otherUserId = null;
        try {
            ArrayList chat_users = this.getChatUsers(chatId);
            for (int j = 0, len = chat_users.size(); j < len; j++) {
                String techId = (String) chat_users.get(j);
                // User ids in the chat are held as strings, so the current user's id is compared
                // in its decimal string form. The first other user wins. Null comes back if there
                // is none or on any error, including a null currentUserId.
                if (!techId.equals(currentUserId.toString())) {
                    return new Long(techId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return otherUserId;
    }
}
