package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat helpers for cleanup, membership, message listing and real-time notifications. The utility
 * fields start as null and are called without checks, so they must be set before any method that
 * uses them runs.
 */
public class ChatUtil {

    private NotificationUtil notifUtil = null;
    private ResourcesUtil resutil = null;
    private ChannelUtil channelutil = null;
    private ServiceDeskUtil sdUtil = null;
    private TechnicianAvailabilityUtil techUtil = null;

    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    /**
     * To delete chat details
     * @param chatId
     * @throws Exception
     */
    public void deleteChatDetails(Long chatId) throws Exception {
        // Attachments are removed through the attachment API as the system user, separately from
        // the chat row delete.
        try {
            DataObject chatAttachmentsObj = getChatAttachmentsDataObj(chatId);
            ArrayList<Long> attachmentsList = new ArrayList<>();
            if (chatAttachmentsObj != null && chatAttachmentsObj.containsTable("ChatAttachments")) {
                Iterator iter = chatAttachmentsObj.getRows("ChatAttachments");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long attachmentId = (Long) row.getLong("ATTACHMENTID");
                    attachmentsList.add(attachmentId);
                }
            }
            // The attachment ids must be read before this delete, because the lookup joins through
            // the chat row and finds nothing once it is gone.
            Criteria del_crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            resutil.delete(del_crit);
            // Bulk delete runs only when the chat had attachments. Any exception in this method is
            // printed and swallowed, so callers never see it despite the throws clause.
            if (attachmentsList.size() > 0) {
                Long[] idsArray = attachmentsList.toArray(new Long[attachmentsList.size()]);
                SDPAPIUtil.invokeBulkDelete("attachment", idsArray, null, sdUtil.getSystemUser(), true, true, false, null, Boolean.FALSE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To get chat attachments data obj
     * @param chatId
     * @return
     * @throws Exception
     */
    private DataObject getChatAttachmentsDataObj(Long chatId) throws Exception {
        DataObject chatObj = null;
        try {
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);

            Join join1 = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, 2);
            selectQuery.addJoin(join1);

            Join join2 = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 2);
            selectQuery.addJoin(join2);

            selectQuery.addSelectColumn(new Column("Chat", "ID"));
            selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
            selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));

            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
            selectQuery.setCriteria(crit);
            // The result holds only chats that have at least one Chat_Info row with attachments.
            // It is null if the query throws.
            chatObj = resutil.get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatObj;
    }

    /**
     * To get all the chatids of the user
     * @param userId
     * @return
     * @throws Exception
     */
    public ArrayList<Long> getChatIdsForTheUser(Long userId) throws Exception {

        ArrayList<Long> chatIds = new ArrayList<>();

        SelectQuery sqImpl = (SelectQuery) new SelectQueryImpl(Table.getTable("ChatUsers"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));

        // Only memberships with status "active" count. A user with none gets an empty list, never
        // null.
        sqImpl.setCriteria(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0)
                .and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0)));

        DataObject chatUsersDo = DataAccessUtil.getInstance().get(sqImpl);
        Iterator iter = chatUsersDo.getRows("ChatUsers");
        while (iter.hasNext()){
            Row chatusersRow = (Row) iter.next();
            chatIds.add((Long)chatusersRow.getLong("CHATID"));
        }
        return chatIds;
    }

    /**
     * To add history for chat setting
     * @param entityId
     * @throws Exception
     */
    private void addHistory(Long entityId) throws Exception {
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("entityId", entityId);
        paramMap.put("module", "chat_setting");
        paramMap.put("operation", "edit");
        // Records only a generic "Updated" value with no previous value, not the individual
        // changed settings.
        fieldDiffArrayList.add(new FieldDiff("value", null, "Updated"));
        if (fieldDiffArrayList.size() > 0) {
            try {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            } catch (Exception ex) {
                // Audit failures are passed on to the caller, unlike most methods here.
                throw ex;
            }
        }
    }

    /**
     * To get chat members for the chat
     * @param chatId
     * @return
     * @throws Exception
     */
    public JSONArray getChatmembers(Long chatId) throws Exception {
        JSONArray chatMembers = new JSONArray();
        try {
            JSONObject listInfo = new JSONObject();
            // Members come back oldest join first. On any failure an empty array is returned.
            listInfo.put("sort_field", "start_time");
            listInfo.put("sort_order", "asc");

            APIResult chatMembersResponse = SDPAPIUtil.invokeListAPICall("chat_user", listInfo, "chats/" + chatId + "/members", null, false, false).result;
            APIResult apiResult = chatMembersResponse;
            chatMembers = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("members");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatMembers;
    }

    /**
     * To get chat messages from chat id
     * @param chatId
     * @return
     * @throws Exception
     */
    public JSONObject getChatMessages(Long chatId) throws Exception {
        JSONObject chatMessages = new JSONObject();
        try {
            JSONObject listInfo = new JSONObject();
            // Returns at most the 25 newest messages, newest first. On any failure an empty object
            // is returned.
            listInfo.put("row_count", 25);
            listInfo.put("sort_field", "time");
            listInfo.put("sort_order", "desc");

            APIResult chatMemberResponse = SDPAPIUtil.invokeListAPICall("chat_info", listInfo, "chats/" + chatId + "/messages", null, false, false).result;
            APIResult apiResult = chatMemberResponse;
            chatMessages = apiResult.getResultJSON(EntityOperation.GET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * To check the chat is for technicians or requesters by entity
     * @param entityStr
     * @return
     */
    public boolean isChatForTechniciansByEntity(String entityStr) {
        boolean isTechChat = false;
        // Only these four entity types count as technician chats. Any other value, including null,
        // means a requester chat.
        if ("technician_chat".equals(entityStr) || "support_group_chat".equals(entityStr) || "collaborators_chat".equals(entityStr) || "fluid_group_chat".equals(entityStr)) {
            isTechChat = true;
        }
        return isTechChat;
    }

    /**
     * Get chat user online status
     * @param is_tech_chat
     * @param id
     * @return
     * @throws Exception
     */
    public String getChatMemberOnlineStatus(boolean is_tech_chat, Long id) throws Exception {
        String status = "offline";
        // A technician counts as online only when marked available as a technician and also
        // holding a live session. A requester needs only the session. id must not be null.
        if (is_tech_chat && techUtil.isTechnicianOnline(id, "Technician") && notifUtil.isUserLoggedIn(id.toString())) {
            status = "online";
        } else if (!is_tech_chat) {
            if (notifUtil.isUserLoggedIn(id.toString())) {
                status = "online";
            }
        }
        return status;
    }

    /**
     * To add the member to the chat
     * @param chatId
     * @param userId
     * @throws Exception
     */
    public void addMemberToChat(Long chatId,Long userId) throws Exception{
        addMemberToChat(chatId, userId, null);
    }
    
    /**
     * To add the member to the chat
     * @param chatId
     * @param userId
     * @throws Exception
     */
    public void addMemberToChat(Long chatId,Long userId,String status) throws Exception{
    
        // If either id is null, an empty data object is still passed to add, so no row is written
        // and no error is raised.
        DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
        if (chatId != null && userId != null) {
            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);
            // A null status defaults to "active", the only status that getChatIdsForTheUser picks
            // up.
            String chatUserStatus = "active";
            if(status!=null){
                chatUserStatus = status;
            }
            userStatus.set("STATUS", chatUserStatus);
            userStatus.set("CHATID", chatId);
            long currentTime = new Long(System.currentTimeMillis());
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);    
        }
        DataAccessUtil.getInstance().add(chatObj);
    }
    
    /**
     * Add bulk members with given chat user status code in chat
     * @param chatId
     * @param users
     * @param chatUserStatus
     * @throws Exception
     */
    public void addBulkMembersToChat(Long chatId,JSONArray users,String chatUserStatus) throws Exception{
        
        DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
        // Every element must be a Long, or the cast throws. The status is stored as given, with no
        // "active" default, and all rows are written in one add call.
        for(Object user : users){
            Long userId = (Long) user;
            if (chatId != null && userId != null) {
                Row chatUserRow = new Row("ChatUsers");
                chatUserRow.set("USERID", userId);
                chatUserRow.set("STATUS", chatUserStatus);
                chatUserRow.set("CHATID", chatId);
                long currentTime = new Long(System.currentTimeMillis());
                chatUserRow.set("TIME", currentTime);
                chatObj.addRow(chatUserRow);    
            }
        }
        DataAccessUtil.getInstance().add(chatObj);
    }

    /**
     * To update chat member
     * @param chatId
     * @param userId
     * @throws Exception
     */
    public void updateChatMember(Long chatId,Long userId,String status) throws Exception {
        // Null ids make this a silent no-op. A null status becomes "active", the same as
        // addMemberToChat.
        if (chatId != null && userId != null) {
            JSONObject chatUserObj = new JSONObject();
            String chatUserStatus = "active";
            if(status!=null){
                chatUserStatus = status;
            }
            chatUserObj.put("status", chatUserStatus);
            JSONObject response = new JSONObject();
            APIResult result = SDPAPIUtil.invokeUpdateAPI("chat_user", userId, "chats/" + chatId + "/members", chatUserObj, null, false, false, false, false, null, false, false).result;
        }
    }

    /**
     * To send message to chat
     * @param chatId
     * @param msgType
     * @param message
     * @throws Exception
     */
    public void sendMessageToChat(Long chatId, String msgType, String message) throws Exception {
        // Nothing is sent if chatId or msgType is null. message may be null and is passed on as
        // is.
        if (chatId != null && msgType != null) {
            JSONObject chatInfoObj = new JSONObject();
            chatInfoObj.put("type", msgType);
            chatInfoObj.put("text", message);
            APIResult result = SDPAPIUtil.invokeAddAPI("chat_info", "chats/" + chatId + "/messages", chatInfoObj, null, false, false, false, false, null, false, false).result;
        }
    }

    /**
     * To intimate the technicians on new chat from Requester
     * @param userId
     * @param chatId
     * @param chatObj
     * @throws Exception
     */
    public void intimateNewChatFromRequester(Long userId, Long chatId, JSONObject chatObj) throws Exception {
        try {

            String message = "";
            Long groupId = null;
            Long workorderId = null;
            Long serviceID = null;
            // Delivery widens in stages: request owner, then group, then requester site, then all
            // technicians. Each stage runs only while nobody has been found.
            Long siteId = sdUtil.getRequesterSite(userId);
            Long ownerId = null;

            if (chatObj.has("request_chat_association") && !chatObj.isNull("request_chat_association")) {
                workorderId = chatObj.getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
            }
            if (chatObj.has("group") && !chatObj.isNull("group")) {
                groupId = chatObj.getJSONObject("group").getLong("id");
            }
            if (chatObj.has("serviceID") && !chatObj.isNull("serviceID")) {
                serviceID = chatObj.getLong("serviceID");
            }

            // Added before the Message is built below so the portal id is part of the payload sent
            // to technicians.
            chatObj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));

            // The request's own owner and group override the group sent in chatObj.
            if (workorderId != null) {
                JSONObject woObj = getOwnerAndGroupID(workorderId);
                if (woObj.has("ownerId")) {
                    ownerId = (Long) woObj.getLong("ownerId");
                }
                if (woObj.has("groupId")) {
                    groupId = (Long) woObj.getLong("groupId");
                }
            }

            ArrayList mobile_registered_techs_list = getMobileRegisteredTechList();

            ArrayList intimate_tech_list = new ArrayList();
            ArrayList mobile_tech_list = new ArrayList();
            ArrayList web_tech_list = new ArrayList();

            // The owner is used only if chat is enabled for them. They are counted once, whether
            // reached on the web, on mobile or both.
            if (ownerId != null && isChatEnabledForTheUser(ownerId)) {
                if (notifUtil.isUserLoggedIn(ownerId.toString())) {
                    web_tech_list.add(ownerId.toString());
                    intimate_tech_list.add(ownerId.toString());
                }
                if (mobile_registered_techs_list.contains(ownerId.toString())) {
                    mobile_tech_list.add(ownerId.toString());
                    if (!intimate_tech_list.contains(ownerId.toString())) {
                        intimate_tech_list.add(ownerId.toString());
                    }
                }
            }

            int size = intimate_tech_list.size();

            // Web recipients must be logged in, pass the group include or exclude rules and not be
            // offline. Mobile recipients need only mobile registration plus the include or exclude
            // rules, with no offline check.
            if (groupId != null && size == 0) {
                web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);
                web_tech_list = filterExcludeOrIncludeGroupTechs(web_tech_list, groupId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);

                int web_tech_list_size = web_tech_list.size();
                for (int i = 0; i < web_tech_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = getRegisteredUsersGroupTechs(groupId, mobile_registered_techs_list);
                mobile_tech_list = filterExcludeOrIncludeGroupTechs(mobile_tech_list, groupId);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);

                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }

            size = intimate_tech_list.size();
            if (siteId != null && size == 0) {
                // The site stage skips the group include or exclude filter and applies only the
                // offline and global filters.
                web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);

                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = getRegisteredUsersSiteTechs(siteId, mobile_registered_techs_list);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);

                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

            }

            size = intimate_tech_list.size();
            if (size == 0) {
                // Nobody from owner, group or site was found, so fall back to all technicians
                web_tech_list = notifUtil.getLoggedInTechinicans();
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                // The fallback offers the chat to every mobile-registered technician after the
                // global filter.
                mobile_tech_list = mobile_registered_techs_list;
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);

                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }

            // web_tech_list and mobile_tech_list hold only the lists of the last stage that ran.
            // When the owner was found, they contain just the owner.
            logger.log(Level.FINE, "Intimating tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, intimate_tech_list});
            logger.log(Level.FINE, "Web users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, web_tech_list});
            logger.log(Level.FINE, "Mobile users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, mobile_tech_list});

            Message newChat = new Message(chatObj.toString(), getChatWaitTime(), userId.toString(), "chat", "new_chat_request", chatId.toString());
            newChat.setTechList(intimate_tech_list);
            // The web send happens before the chat type is set, so web technicians get the message
            // without the "requester_chat" type. Mobile devices and the stored memory copy carry
            // it.
            NotificationServlet.sendUserMessage(web_tech_list, newChat);

            // The requester receives a separate welcome message, not the new-chat request sent to
            // technicians.
            Message mesg = new Message(getChatWelcomeMessage(userId, chatId, null), 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
            NotificationServlet.sendUserMessage(userId.toString(), mesg);

            newChat.setChatType("requester_chat");
            NotificationServlet.sendUserMessage(mobile_tech_list, newChat, "");

            // The stored copy is the same object that was sent, so it carries the chat type set
            // above.
            notifUtil.addChatMemoryMessage(newChat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To intimate technicians/requester on new chat message
     * @param chat_infoId
     * @param from_userId
     * @param chatId
     * @param msgObj
     * @throws Exception
     */
    public void intimateNewChatMessage(Long chat_infoId, Long from_userId, Long chatId, JSONObject msgObj) throws Exception {
        try {
            ArrayList chat_users = new ArrayList();
            ArrayList chatUsersClonse = new ArrayList();
            boolean isTechChat = Boolean.FALSE;
            boolean isChannel = "channel".equals(getChatEntityType(chatId));

            if (isChannel) {
                chat_users = channelutil.getChanneluserslist(getChatEntityId(chatId));
                // Filtering works on a copy so chat_users itself stays unchanged.
                chatUsersClonse = (ArrayList) chat_users.clone();
                isTechChat = Boolean.TRUE;
            } else {
                chat_users = getChatUsers(chatId);
                chatUsersClonse = (ArrayList) chat_users.clone();
                isTechChat = isChatForTechnicians(chatId);
            }

            // Channel user ids are converted to strings
            if (isChannel) {
                chatUsersClonse.clear();
                for (int i = 0; i < chat_users.size(); i++) {
                    Long s = (Long) chat_users.get(i);
                    String v = String.valueOf(chat_users.get(i));
                    chatUsersClonse.add(v);
                }
            }

            // Only non-channel technician chats use filterConvertedUsers. Channels and requester
            // chats both go through filterReqTechChatConvertedUsers.
            if (isTechChat && !isChannel) {
                chatUsersClonse = filterConvertedUsers(isTechChat, chatUsersClonse, chatId);
            } else {
                chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
            }
            boolean isPublicNote = false;
            // A note counts as public only when is_shared is exactly 1. A missing or null
            // chat_note leaves it private.
            if (!msgObj.isNull("chat_note") && !msgObj.getJSONObject("chat_note").isNull("is_shared")) {
                int isPublic = msgObj.getJSONObject("chat_note").getInt("is_shared");
                if (isPublic == 1) {
                    isPublicNote = true;
                }
            }
            Message new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "new_chat_message", chatId.toString());
            new_chat_mesg.setChatInfoId(chat_infoId);
            String chat_entity = getChatEntityType(chatId);
            new_chat_mesg.setChatType(chat_entity);
            // A missing time.value throws here, and the catch below ends the method silently, so
            // nothing is delivered.
            new_chat_mesg.setCreationTime(msgObj.getJSONObject("time").getLong("value"));
            String message = "";
            String trimmedMsg = "";
            String messageType = msgObj.getString("type");
            if ("text".equals(messageType)) {
                message = msgObj.getString("text");
            } else if ("note".equals(messageType)) {
                message = msgObj.getJSONObject("chat_note").getString("note");
            }
            // The bot gets at most the first 50 characters. For example, a 120-character text is
            // sent as its first 50. Attachments and other types leave the message empty.
            if (message.length() > 50) {
                trimmedMsg = message.substring(0, 50);
            } else {
                trimmedMsg = message;
            }
            // && binds tighter than ||, so only notes need the public flag. Text and attachments
            // are always broadcast, and any other type is never sent to other members.
            if ("text".equals(messageType) || "attachment".equals(messageType) || "note".equals(messageType) && isPublicNote) {
                // Large channels are notified through a background job when the scheduler runs
                if("channel".equals(getChatEntityType(chatId)) && channelutil.getChannelUsersCount(getChatEntityId(chatId)) >= 50L && JobScheduler.isJobSchedulerRunning()){
                    // The job gets the same recipients, message and ids that a direct send would
                    // use, so the job runner does the delivery instead.
                    logger.info("Jobscheduler inputs");
                    JSONObject jobInputJson = new JSONObject();
                    jobInputJson.put("EXECUTORTYPE", "chat_message_notifications");
                    jobInputJson.put("users", chatUsersClonse);
                    jobInputJson.put("msgObj", msgObj);
                    jobInputJson.put("from_user", from_userId);
                    jobInputJson.put("chatId", chatId);
                    jobInputJson.put("chat_infoid", chat_infoId);
                    jobInputJson.put("chat_type", chat_entity);

                    JobInput jobInput = new JobInput(jobInputJson);
                    JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.CHAT_MESSAGE_NOTIFICATION_JOB);
                }else {
                    // The sender id is passed so the sender is skipped here. The sender's own copy
                    // goes out on the next line.
                    NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg, from_userId.toString());
                }
            }

            // The sender always gets their own message back, even a private note or a message
            // handed to the job queue.
            NotificationServlet.sendUserMessage(from_userId.toString(), new_chat_mesg);

            // The bot is notified only when someone other than the chat's requester sends the
            // message. The ids are compared as strings.
            String requesterId = getChatRequesterID(chatId);
            if (requesterId != null && !requesterId.equals(from_userId.toString())) {
                //To send the message to SDP Bot application
                SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), trimmedMsg, chatId, msgObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
