package com.calvodex.servicedesk.utils;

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
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {
    /**
     * Lists the caller's ongoing chats as JSON. Requesters and technicians each get their own
     * query, and any other user type gets an empty array. Any exception is printed, and the
     * entries built up to that point are returned, so the result can be partial.
     */
    public JSONArray getUserActiveChats(Long userId, SDPAPIForm apiForm) throws Exception {
        JSONArray chatAray = new JSONArray();
        String sdp_user_type = sdUtil.getUserType();
        try {
            if ("Requester".equals(sdp_user_type)) {
                Table chatTable = new Table("Chat");
                SelectQuery selectQuery = new SelectQueryImpl(chatTable);
                Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                selectQuery.addJoin(chatWOJoin);
                selectQuery.addJoin(chatUsersJoin);
                Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0, false);
                crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0));
                crit = crit.and(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0));
                // The two chat types are ORed in a separate criteria, so the type test is ANDed as
                // one unit with the user and status conditions.
                Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0);
                chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), 0));
                crit = crit.and(chatTypeCrit);
                selectQuery.setCriteria(crit);
                selectQuery.addSelectColumn(new Column("Chat", "ID"));
                selectQuery.addSelectColumn(new Column("Chat", "SENDERID"));
                selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
                selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
                selectQuery.addSelectColumn(new Column("Chat", "START"));
                selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
                selectQuery.addSelectColumn(new Column("Chat", "SERVICEID"));
                selectQuery.addSelectColumn(new Column("Chat", "HELPDESKID"));
                selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
                DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
                if(!chatObj.isEmpty()) {
                    Iterator iter = chatObj.getRows("Chat");
                    while (iter.hasNext()) {
                        Row chatRow = (Row) iter.next();
                        Long chat_Id = (Long) chatRow.get("ID");
                        JSONObject chat_Obj = new JSONObject();
                        chat_Obj.put("id", chat_Id);
                        Long statusId = (Long) chatRow.get("STATUS");
                        String status_name = getChatStatusName(statusId);
                        // The stored id is first resolved to a name, then passed through the name
                        // overload. The "ongoing" test and the "status" value both use this second
                        // result.
                        status_name = getChatStatusName(status_name);
                        Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
                        String chat_entity_str = getChatEntityString(chat_entity);
                        chat_Obj.put("chat_entity", chat_entity_str);
                        if ("ongoing".equals(status_name)) {
                            // An other_user is added only for ongoing chats where another
                            // participant is found. A null result leaves the key out.
                            Long otherUserId = getChatOtherUserId(chat_Id, userId);
                            if (otherUserId != null) {
                                chat_Obj.put("other_user", getChatUserObject(otherUserId, null, true));
                            }
                        }
                        Long star_tTime = (Long) chatRow.get("START");
                        if (star_tTime != null) {
                            JSONObject timeObj = getTimeObject(star_tTime, userId);
                            chat_Obj.put("start_time", timeObj);
                        }
                        // The request link is looked up in the same DataObject by CHATID. Chats
                        // with no ChatRequestMap row get no request_id.
                        Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);
                        Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
                        if (wo_row != null) {
                            chat_Obj.put("request_id", (Long) wo_row.get("REQUESTID"));
                        }
                        Long serviceID = (Long) chatRow.get("SERVICEID");
                        if (serviceID != null) {
                            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                            chat_Obj.put("serviceName", serviceName);
                        }
                        Long helpdeskId = (Long) chatRow.get("HELPDESKID");
                        String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                        chat_Obj.put("status", status_name);
                        chat_Obj.put("portalid", helpdeskId);
                        chat_Obj.put("portal_status", portalStatus);
                        chatAray.put(chat_Obj);
                    }
                }
                // Chats not yet picked up are kept in memory, not in the Chat table. They are
                // added after the database rows, always with status "unpicked" and entity
                // "requester_chat".
                List<Message> chatMessageList = notifUtil.getRequesterChatMemoryMessages(userId.toString());
                for (Message chat_mesg : chatMessageList) {
                    JSONObject chat_Obj = new JSONObject();
                    String id = chat_mesg.getId();
                    String chatMesg = chat_mesg.getMessage();
                    // The message body must be a JSON object. A parse failure is caught by the
                    // outer catch, which stops the loop with the entries so far.
                    JSONObject chatMesgObj = new JSONObject(chatMesg);
                    if (chatMesgObj.has("workorder")) {
                        chat_Obj.put("request_id", chatMesgObj.get("workorder"));
                    }
                    // The message id must be numeric. Otherwise the NumberFormatException ends the
                    // method through the outer catch.
                    chat_Obj.put("id", new Long(id));
                    Long created_time = chat_mesg.getCreationTime();
                    JSONObject timeObj = getTimeObject(created_time, userId);
                    chat_Obj.put("start_time", timeObj);
                    chat_Obj.put("status", "unpicked");
                    chat_Obj.put("chat_entity", "requester_chat");
                    // optString gives an empty string when the message carries no serviceName.
                    chat_Obj.put("serviceName", chatMesgObj.optString("serviceName"));
                    chatAray.put(chat_Obj);
                }

            } else    // tech
                if ("Technician".equals(sdp_user_type)) {
                    // Technician branch. It covers ongoing chats matching the type filter, plus
                    // the tech-to-tech chat ids kept in the session.
                    SelectQuery selectQuery = getChatUsersSelectQuery();
                    Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                    selectQuery.addJoin(chatWOJoin);
                    selectQuery.addSelectColumn(new Column("Chat", "TITLE"));
                    selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
                    Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2);
                    Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
                    Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
                    Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), 0);
                    // The type filter includes requester chats only when they are enabled for this
                    // technician. Otherwise the status and type criteria are dropped. Only the
                    // session's tech-to-tech chats count, and an empty or missing session list
                    // returns at once.
                    if (isRequeterChatEnabledForTech(userId)) {
                        chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
                    } else {
                        crit = null;
                        HttpSession session = apiForm.getHttpWrapper().getSession();
                        ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
                        int tech_len = 0;
                        if (techToTechList != null) {
                            tech_len = techToTechList.size();
                        }
                        if (tech_len == 0) {
                            return chatAray;
                        }
                    }

                    // crit is null here only when requester chats are disabled. In that case the
                    // session ids below become the whole filter.
                    if (crit != null) {
                        crit = crit.and(chatTypeCrit);
                    }
                    // The session list is pruned to chats that are still "Running" and in which
                    // this user is still active. It is written back only when something was
                    // removed, so an unchanged list is not reset.
                    if (apiForm != null) {
                        HttpSession session = apiForm.getHttpWrapper().getSession();
                        ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
                        if (techToTechList != null) {
                            ArrayList newTechToTechList = new ArrayList();
                            int length = techToTechList.size();
                            for (int i = 0; i < length; i++) {
                                Long chatId = (Long) techToTechList.get(i);
                                String chat_status = getChatStatus(chatId);
                                if (isActiveChatUser(chatId, userId) && "Running".equals(chat_status)) {
                                    newTechToTechList.add(techToTechList.get(i));
                                }
                            }
                            int new_length = newTechToTechList.size();
                            if (length != new_length) {
                                session.setAttribute("USER_TECH_CHATS", newTechToTechList);
                            }
                            // The surviving session ids are ORed with the status/type criteria, so
                            // they bypass the ongoing status and chat type tests.
                            Criteria chatIdsCrit = new Criteria(Column.getColumn("Chat", "ID"), newTechToTechList.toArray(), 8);
                            if (crit != null) {
                                crit = crit.or(chatIdsCrit);
                            } else {
                                crit = chatIdsCrit;
                            }
                        }
                    }
                    // The user conditions are ANDed with the combined criteria. Session chats are
                    // therefore returned only if this user has a matching ChatUsers row.
                    selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
                    DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
                    if(!chatObj.isEmpty()) {
                        Iterator iter = chatObj.getRows("Chat");
                        while (iter.hasNext()) {
                            Row chatRow = (Row) iter.next();
                            Long chat_Id = (Long) chatRow.get("ID");
                            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
                            String chat_entity_str = getChatEntityString(chat_entity);
                            JSONObject chat_Obj = new JSONObject();
                            chat_Obj.put("id", chat_Id);
                            String title = (String) chatRow.get("TITLE");
                            Long star_tTime = (Long) chatRow.get("START");
                            Long user_Id = (Long) chatRow.get("SENDERID");
                            Long chat_entityId = (Long) chatRow.get("CHAT_ENTITYID");
                            Long helpdeskId = (Long) chatRow.get("HELPDESKID");
                            String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                            Long serviceID = (Long) chatRow.get("SERVICEID");
                            // For technician and tech-requester chats, the sender is replaced by
                            // the other participant. If none is found, user_Id becomes null and no
                            // requester is added.
                            if ("technician_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str)) {
                                user_Id = getChatOtherUserId(chat_Id, userId);
                            }
                            chat_Obj.put("chat_entity", chat_entity_str);
                            chat_Obj.put("chat_entityId", chat_entityId);
                            Boolean is_tech_chat = isChatForTechnicians(chat_entity);
                            chat_Obj.put("is_tech_chat", is_tech_chat);
                            chat_Obj.put("portalid", helpdeskId);
                            chat_Obj.put("portal_status", portalStatus);
                            // Support group chats take their title from the entity id, with the
                            // stored title passed in as the fallback.
                            if ("support_group_chat".equals(chat_entity_str)) {
                                title = getChatTitleForSupportGroupChat(chat_entityId, title);
                            }
                            if (title != null) {
                                chat_Obj.put("title", title);
                            }
                            if (star_tTime != null) {
                                JSONObject timeObj = getTimeObject(star_tTime, user_Id);
                                chat_Obj.put("start_time", timeObj);
                            }
                            if (user_Id != null) {
                                // The same user object is stored under both "requester" and
                                // "other_user".
                                JSONObject requesterObj = getChatUserObject(user_Id, null, is_tech_chat);
                                chat_Obj.put("requester", requesterObj);
                                chat_Obj.put("other_user", requesterObj);
                            }
                            if (serviceID != null) {
                                String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                                chat_Obj.put("serviceName", serviceName);
                            }
                            Long statusId = (Long) chatRow.get("STATUS");
                            String status_name = getChatStatusName(statusId);
                            chat_Obj.put("status", getChatStatusName(status_name));
                            Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);
                            Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
                            if (wo_row != null) {
                                chat_Obj.put("request_id", (Long) wo_row.get("REQUESTID"));
                            }
                            chatAray.put(chat_Obj);
                        }
                        return chatAray;
                    }
                }
            return chatAray;
        } catch (Exception e) {
            e.printStackTrace();
            return chatAray;
        }
    }

    /**
     * Returns the requester's ongoing requester_chat id. Failing that, it returns the id of an
     * in-memory unpicked chat, or null when there is neither. Unlike getUserActiveChats,
     * exceptions propagate to the caller.
     */
    public Long getRequesterActiveChatId(Long userId) throws Exception {
        Long activeChatId = null;
        Table chatTable = new Table("Chat");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        selectQuery.addSelectColumn(new Column("Chat", "ID"));
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0);
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0));
        crit = crit.and(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0));
        crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
        selectQuery.setCriteria(crit);
        Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 2);
        selectQuery.addJoin(chatUsersJoin);
        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        if(!chatObj.isEmpty()){
            // getRow returns the first Chat row, and no sort decides which one that is when
            // several match.
            activeChatId = (Long) chatObj.getRow("Chat").getLong("ID");
        }
        if(activeChatId == null){
            List<Message> chatMessageList = notifUtil.getRequesterChatMemoryMessages(userId.toString());
            if(!chatMessageList.isEmpty()){
                // The last message in the in-memory list is taken. Its id must be numeric.
                return new Long(chatMessageList.get(chatMessageList.size() - 1).getId());
            }
        }
        return activeChatId;
    }

    /**
     * Returns an array with at most one entry: the user's ongoing Zia chat holding the latest bot
     * message. Any exception is printed and yields an empty array.
     */
    public JSONArray getUserActiveZiaChats(Long userId) {
        JSONArray chatAray = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
            selectQuery.addSelectColumn(Column.getColumn("Chat", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHATID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            selectQuery.addJoin(chatUsersJoin);

            Join chatinfoJoin = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            selectQuery.addJoin(chatinfoJoin);

            Criteria chatActiveCriteria = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0, false);
            Criteria chatUserIdCriteria = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
            Criteria chatStatusCriteria = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
            Criteria chatEntityCriteria = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), 0);

            // Only messages sent by the Zia bot user are considered. last_chat_time is therefore
            // the time of the bot's latest message, not of the latest message overall.
            Criteria ziaUserCriteria = new Criteria(Column.getColumn("Chat_Info", "FROMUSER"), sdUtil.getZiaBotUser(), 0);
            Criteria crit = chatActiveCriteria.and(chatUserIdCriteria).and(chatStatusCriteria).and(chatEntityCriteria).and(ziaUserCriteria);
            selectQuery.setCriteria(crit);

            // With the sort on TIME descending and the range of one row, the single row kept is
            // the newest bot message.
            SortColumn sortColumn = new SortColumn(Column.getColumn("Chat_Info", "TIME"), false);
            DataAccessUtil.setRangeWithSort(selectQuery, new Range(0,1) , new SortColumn[]{sortColumn});

            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            if(!chatObj.isEmpty()){

                JSONObject chat_Obj = new JSONObject();
                // The chat id comes from the Chat_Info row, which belongs to the single message
                // kept by the range.
                Row chatrow = chatObj.getFirstRow("Chat_Info");
                Long chat_id = (Long) chatrow.get("CHATID");
                Long chat_infoid = (Long) chatrow.get("CHAT_INFOID");
                chat_Obj.put("chat_id", chat_id).put("chat_infoid", chat_infoid);
                chat_Obj.put("last_chat_time", chatrow.getLong("TIME"));
                chatAray.put(chat_Obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       return chatAray;
    }

    private NotificationUtil notifUtil = null;
    private ServiceDeskUtil sdUtil = null;
}
