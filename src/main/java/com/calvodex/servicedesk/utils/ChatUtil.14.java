package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat helpers for transfer notices, finding existing chats, rebuilding transcripts, group
 * criteria, Zia messages and pin messages. Most methods catch their own errors and return null or
 * an empty result instead of throwing.
 */
public class ChatUtil {
    private NotificationUtil notifUtil = null;
    private ServiceDeskUtil sdUtil = null;

    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    public void intimateAcceptTransferNew(String old_techId, Long chatId, Long new_techId) throws Exception {
        try {
            Message chatMsg = new Message(sdUtil.getUserName(new_techId), 5000L, new_techId.toString(), "chat", "transfer_chat_accepted", chatId.toString());
            NotificationServlet.sendUserMessage(old_techId, chatMsg);

            JSONObject msgJson = new JSONObject();
            msgJson.put("from_name", sdUtil.getUserName(new Long(old_techId)));
            long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
            msgJson.put("portalid", helpdeskId);
            Message accept_chat_mesg = new Message(msgJson.toString(), 5000L, new_techId.toString(), "chat", "transfer_accepted", chatId.toString());
            NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
            String requesterId = getChatRequesterID(chatId);

            // The websocket notice reaches the requester only while the requester is not
            // converted. The external application message below is sent whenever a requester
            // exists.
            if (requesterId != null && !isUserConverted(new Long(requesterId), chatId)) {
                Message mesg = new Message(sdUtil.getUserName(new_techId), 5000L, requesterId, "chat", "my_chat_transfered", chatId.toString());
                NotificationServlet.sendUserMessage(requesterId, mesg);
            }
            if (requesterId != null) {
            	// The bundle is built for the requester's id, since the text goes to the
            	// requester.
            	SDResourceBundle bnd=new SDResourceBundle(new Long(requesterId));
              	SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),bnd.getString("chat.transfered.to",new Object[]{sdUtil.getUserName(new_techId)}),chatId,null);
            }
            // Clearing the pending transfer notice is the last step. If an earlier step throws,
            // the exception is printed and swallowed, so the notice stays in memory and the caller
            // never sees the failure.
            notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void intimateRejectTransferNew(String old_techId, Long chatId, Long new_techId) throws Exception {
        try {
            Message chatMsg = new Message(sdUtil.getUserName(new_techId), 5000L, new_techId.toString(), "chat", "transfer_chat_rejected", chatId.toString());
            NotificationServlet.sendUserMessage(old_techId, chatMsg);
            // The payload of the rejected notice is the new technician's id, not a name.
            Message accept_chat_mesg = new Message(new_techId.toString(), 5000L, new_techId.toString(), "chat", "transfer_rejected", chatId.toString());
            NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
            notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public Long getTechChatForUsers(Long tech1, Long tech2) {
        Long existingchatId = null;

        ArrayList techList = new ArrayList();
        techList.add(tech1);
        techList.add(tech2);
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            Join joinChatUser = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 2);
            sql.addJoin(joinChatUser);

            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));

            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber("technician_chat"), 0);

            // Rows for either technician come back from the query, and the check for both being
            // present is done in memory below.
            Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), techList.toArray(), 8);
            sql.setCriteria(chatCrit.and(userCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            if (chatObj.containsTable("Chat")) {
                Iterator chatItr = chatObj.getRows("Chat");
                while (chatItr.hasNext()) {
                    Row chatRow = (Row) chatItr.next();
                    Long chatId = (Long) chatRow.get("ID");

                    Criteria crit = new Criteria(new Column("ChatUsers", "CHATID"), chatId, 0);
                    Iterator chatUsersItr = chatObj.getRows("ChatUsers", crit);

                    ArrayList list = new ArrayList();
                    while (chatUsersItr.hasNext()) {
                        Row chatUserRow = (Row) chatUsersItr.next();
                        long techId = (Long) chatUserRow.get("USERID");
                        list.add(techId);
                    }
                    // Only ChatUsers rows for tech1 or tech2 are fetched, so the list holds at
                    // most these two ids, and a chat qualifies only when both are present. If
                    // tech1 equals tech2, any technician chat that includes that technician
                    // qualifies.
                    if (list.contains(tech1) && list.contains(tech2)) {
                        existingchatId = chatId;
                        // The first qualifying chat in row order is returned. Null means none was
                        // found or the query failed.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return existingchatId;
    }
    
    public Long getEntityChatId(String entity, Long entityId) {
        Long existingchatId = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));

            int entityNumber = getChatEntityNumber(entity);
            Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
            Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
            // A chat must have no FINISH value to be returned.
            Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
            sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));

            DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
            if (chatEntityObj != null && chatEntityObj.containsTable("Chat")) {
                // If several unfinished chats exist for the entity, only the first row is used.
                Row chatRow = chatEntityObj.getRow("Chat");
                existingchatId = (Long) chatRow.get("ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return existingchatId;
    }

    public JSONArray getChatMsgsForCompletedChatsNew(Long chatId) {
        JSONArray chatjson_arr = new JSONArray();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
            Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            
            // Attachment messages of the chat, matched to transcript entries by time
            SelectQuery chatInfoSelQuery = new SelectQueryImpl(Table.getTable("Chat_Info"));
            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "TIME"));
            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "TYPE"));
            Criteria chatInfoSelCrit = new Criteria(Column.getColumn("Chat_Info", "CHATID"), chatId, 0);
            chatInfoSelCrit = chatInfoSelCrit.and(Column.getColumn("Chat_Info", "TYPE"), "attachment", 0);
            chatInfoSelQuery.setCriteria(chatInfoSelCrit);
            DataObject chatInfoObj = DataAccessUtil.getInstance().get(chatInfoSelQuery);
            
            Row chatRow = chatObj.getRow("Chat_Transcript");
            String chatjson = (String) chatRow.get("CHAT_JSON");
            JSONArray messagesJson = new JSONArray(chatjson);
            int size = messagesJson.length();
            long userId = sdUtil.getUserId();
            JSONArray membersJson = this.getAllMembersForChat(chatId);

            long ziaUserId = sdUtil.getZiaBotUser();
            JSONObject ziaUserObj = new JSONObject();
            ziaUserObj.put("name", "Zia");
            ziaUserObj.put("id", ziaUserId);

            for (int i = 0; i < size; i++) {
                JSONObject mesgObj = messagesJson.getJSONObject(i);
                JSONObject newmsgObj = new JSONObject();
                newmsgObj.put("type", mesgObj.getString("type"));
                long time = mesgObj.getLong("time");
                
                if("attachment".equals(mesgObj.getString("type"))) {
                	// Attachments are matched to transcript entries only by exact equality of
                	// time. If two attachment rows share a time, only one is used, and an entry
                	// with no matching row gets no "attachment" key.
                	Criteria chatInfoTimeCrit= new Criteria(Column.getColumn("Chat_Info", "TIME"), time, 0);
                	Row chatInfoRow =  chatInfoObj.getRow("Chat_Info", chatInfoTimeCrit);
                	if(chatInfoRow!=null) {
                		Long chatInfoId = chatInfoRow.getLong("CHAT_INFOID");
                		JSONObject newListInfo = new JSONObject(); 
                		APIResult apiResult = SDPAPIUtil.invokeListAPICall("attachment", newListInfo, "chats/" + chatId + "/messages/" + chatInfoId + "/attachments", null, false, false).result;
						// Only the first attachment returned for the message is kept. An empty
						// array throws here and ends the whole loop.
						JSONObject attachmentJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("attachments").getJSONObject(0);
						newmsgObj.put("attachment", attachmentJson);
                	}
                }
                JSONObject timeObj = getTimeObject(time, userId);
                newmsgObj.put("time", timeObj);
                newmsgObj.put("text", mesgObj.getString("content"));
                
                JSONObject noteObj = new JSONObject();
                Boolean is_shared = null;
                String note = null;
                if("note".equals(mesgObj.getString("type"))) {
                	note = mesgObj.getString("content") ;
                	noteObj.put("note", note);
                }
                if(mesgObj.has("is_shared")) {
                	is_shared = mesgObj.getBoolean("is_shared");
                }
                // org.json drops a key that is put with a null value, so "is_shared" is absent
                // when the transcript entry lacks it. chat_note itself is always present.
                noteObj.put("is_shared", is_shared);
                newmsgObj.put("chat_note", noteObj);
                // An entry without "from" is attributed to the current user.
                Long fromUserId = userId;
                if (mesgObj.has("from")) {
                    fromUserId = mesgObj.getLong("from");
                }
                JSONObject fromUserObj = new JSONObject();
                boolean isUserExistsInMembers = false;
                if (fromUserId.equals(ziaUserId)) {
                    fromUserObj = ziaUserObj;
                    isUserExistsInMembers = true;
                } else {
                    int len = membersJson.length();
                    // The loop does not stop on a match, so if an id is listed twice the last
                    // entry wins.
                    for (int userIndex = 0; userIndex < len; userIndex++) {
                        JSONObject userObj = membersJson.getJSONObject(userIndex);
                        if (fromUserId.equals(userObj.getLong("id"))) {
                            fromUserObj = userObj;
                            isUserExistsInMembers = true;
                        }
                    }
                }
                if (!isUserExistsInMembers) {
                    JSONObject newUserObj = new JSONObject();
                    newUserObj.put("id", fromUserId);
                    newUserObj.put("name", sdUtil.getUserName(fromUserId));
                    fromUserObj = newUserObj;
                    // An unknown sender is appended to membersJson, so later messages from the
                    // same sender reuse this entry instead of looking the name up again.
                    membersJson.put(newUserObj);
                }
                newmsgObj.put("user", fromUserObj);
                
                chatjson_arr.put(newmsgObj);

            }
        } catch (Exception e) {
            // Any failure ends processing and returns the entries built so far, possibly none.
            // This includes a chat without a transcript row, or an entry missing "type", "time" or
            // "content".
            logger.log(Level.SEVERE, "Exception while getting message content for completed chats", e);
        }
        return chatjson_arr;
    }
    
    /**
     * Finds the unfinished chat mapped to the workorder whose status is ongoing or unpicked.
     * Returns null when there is none or when any lookup fails.
     */
    public Long getChatIdForTheRequest(Long techId, Long workorderId) throws Exception {
        Long chatId = null;
        try {
            long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));

            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            Join requestJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            sql.addJoin(chatUsersJoin);
            sql.addJoin(requestJoin);

            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));

            sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));

            ArrayList chatUsers = new ArrayList();
            chatUsers.add(techId);
            chatUsers.add(requesterId);
            
            ArrayList chatStatus = new ArrayList();
            chatStatus.add(getChatStatusID("ongoing").toString());
            chatStatus.add(getChatStatusID("unpicked").toString());

            Criteria entityCrit = new Criteria(new Column("ChatRequestMap", "REQUESTID"), workorderId, 0);
            Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), chatStatus.toArray(), 8);
            Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
            // The requester, not techId, must be an active member of the chat. Statuses are
            // compared as the string form of the status ids.
            Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), requesterId, 0);
            userCrit = userCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", 0));

            sql.setCriteria(entityCrit.and(statusCrit).and(finishCrit).and(userCrit));

            DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
            if (chatEntityObj != null && chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                chatId = (Long) chatRow.get("ID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting chat for request", e);
        }
        return chatId;
    }

    public Criteria getChatGroupCriteriaForUser(Long userId) throws Exception {
        String userType = sdUtil.getUserType(userId);
        Criteria criteria = new Criteria();
        Criteria siteCrit = null;
        Long siteId = sdUtil.getRequesterSite(userId);
        if ("Requester".equals(userType)) {
            // A missing site, or -1, falls back to the default site.
            if (siteId != null && siteId != -1) {

                Set refSites = sdUtil.getPureReferedSites(4).keySet();
                // A requester in a referred site is mapped to the site given by the site refer
                // model, or to the default site if the model has no entry for it.
                if (refSites.contains(siteId)) {
                    JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
                    if (siteReferObj.has(siteId.toString())) {
                        siteId = siteReferObj.getLong(siteId.toString());
                    } else {
                        siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
                    }
                }

                siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0);
            } else {
                siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), ServiceDeskUtil.getInstance().getDefaultSiteId(), 0);
            }
            String crit = getChatCriteria();
            ArrayList excludeOrIncludeSitesList = getExcludeOrIncludeGroupsList();
            // Any value other than "EXCLUDE", including null, takes the else branch.
            if ("EXCLUDE".equals(crit)) {
                criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), excludeOrIncludeSitesList.toArray(), 9);
            } else {
                criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), excludeOrIncludeSitesList.toArray(), 8);
            }

            if (siteCrit != null) {
                criteria = criteria.and(siteCrit);
            }
        } else {
            // Every user type other than "Requester" is treated as a technician and limited to the
            // groups mapped to that user.
            ArrayList support_groups = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
            criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), support_groups.toArray(), 8);
        }
        return criteria;
    }

    public JSONObject addZiaMessage(Long chatId, Long userId, JSONObject inputObj) throws Exception {
        JSONObject returnObj = new JSONObject();
        String result = "error";
        String operationMesg = null;
        String chat_status = getChatStatus(chatId);
        // A completed or dropped chat rejects new messages before permission is checked.
        if("Completed".equals(chat_status) || "Dropped".equals(chat_status)) {
        	operationMesg = "api.chat.send.message.warning";
        }
        else {
        if (checkIsUserPermitted(chatId, userId, "new_message")) {
            String message = inputObj.getString("message").trim();
            String chat_message_time = null;
            if (inputObj.has("chat_message_time")) {
                chat_message_time = inputObj.get("chat_message_time").toString();
            }
            int len = message.length();
            if (len > 0) {
                if (len <= 2000) {
                    if (len > 50) {
                        // Messages of 51 to 2000 characters are accepted but cut to their first
                        // 50, and only longer ones are rejected. For example, a 120-character
                        // message is stored as its first 50 characters, while a 2001-character one
                        // gets the length warning.
                        message = message.substring(0, 50);
                    }
                    long server_current_time = new Long(System.currentTimeMillis());
                    Long chatInfoId = addNewMessage(inputObj, userId, chatId, null, server_current_time, message, null);
                    // A null id from addNewMessage leaves result "error" with a null operation
                    // message.
                    if (chatInfoId != null) {
                        result = "success";
                        operationMesg = "api.chat.send.message.success";
                        // The client's time and the new chat info id are echoed together only when
                        // the client sent a time. This lets the reply be paired with the message
                        // the client sent.
                        if (chat_message_time != null) {
                            returnObj.put("chat_message_time", chat_message_time);
                            returnObj.put("chat_infoid", chatInfoId); 
                        }
                    }
                } else {
                    operationMesg = "api.chat.send.message.length.warning.message";  
                }
            } else {
                operationMesg = "chat.msg.empty.error";
            }
        } else {
            operationMesg = "api.chat.operation.not.allowed";
        }
        }
        returnObj.put("result", result);
        returnObj.put("operation_message", operationMesg);
        return returnObj;
    }
    
    public void intimateNewPinMessage(Long chat_infoId, Long from_userId, Long chatId,JSONObject msgObj) throws Exception {
        try {
        	ArrayList chat_users = getChatUsers(chatId);
            ArrayList clonearr = (ArrayList) chat_users.clone();
            isChatForTechnicians(chatId);
            int len = clonearr.toArray().length;
            // Each user id is converted to a String for sendUserMessage.
            ArrayList chatUsersClonse = new ArrayList();
            for (int i = 0; i < len; i++) {
                chatUsersClonse.add(String.valueOf(clonearr.get(i)));
            }

            
            Message new_chat_mesg;
            
            msgObj.put("action",sdUtil.getUserName(from_userId));
            // For any operation other than DELETE, the pushed message is replaced by the full chat
            // info fetched through the API. On DELETE only the id is sent, under lowercase "id".
            // If no API request is in context, the exception is caught and nothing is sent.
            if(! APIContext.getAPIRequest().operation.equals(EntityOperation.DELETE))
            {
			APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat_info", chat_infoId, "chats/" + chatId + "/messages", null, false, false, false, null).result;
            msgObj.remove("message");
            msgObj.put("message",(Object) apiResult.er.getData());
            new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "new_pin_message", chatId.toString());
            }
            else{
                msgObj.remove("Id");
                msgObj.put("id",chat_infoId);
                new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "deleted_pin_message", chatId.toString());
              
            }

            
            String chat_entity = getChatEntityType(chatId);
            new_chat_mesg.setChatType(chat_entity);
     

            NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
	public void CleanUpExpiredPinMessages() throws Exception {
		Criteria crit = null;
		// The current time is read once, so every row is judged against the same instant. The
		// system log entry is written even when no row matched.
		Long currenttime = System.currentTimeMillis();
		crit = new Criteria(new Column("CHAT_PIN_MESSAGES", "END_TIME"), currenttime, 6);
		crit = crit.and((new Criteria(new Column("CHAT_PIN_MESSAGES", "END_TIME"), null, 1)));
		DataAccessUtil.getInstance().delete(crit);
		ServiceDeskUtil.getInstance().populateSystemLog("Chat", "", "Cleaning up Expired pinned Chat Messages .....",
				"", 2, 2);
	}
	
    private HashMap getChatOperationsDOFromCache() throws Exception {
    	// The map from operation ID to name is cached under "CHATOPERATIONS_LIST", together with
    	// the table name. Two callers that miss the cache at once each query and store the map.
    	HashMap chatOpsObj = (HashMap) CacheUtil.getFromCache("CHATOPERATIONS_LIST");
        if (chatOpsObj == null) {
           SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHAT_OPERATIONS"));
           sql.addSelectColumn(Column.getColumn("CHAT_OPERATIONS", "ID"));
           sql.addSelectColumn(Column.getColumn("CHAT_OPERATIONS", "NAME"));
           DataObject chatOpsDo = DataAccessUtil.getInstance().get(sql);
           Iterator itr = chatOpsDo.getRows("CHAT_OPERATIONS");
           chatOpsObj = new HashMap();
           while (itr.hasNext()) {
               Row oprsRow = (Row) itr.next();
               chatOpsObj.put(oprsRow.getLong("ID"), oprsRow.getString("NAME"));
           }
           ArrayList list = new ArrayList(1);
           list.add("CHAT_OPERATIONS");
           CacheUtil.addToCache("CHATOPERATIONS_LIST", chatOpsObj, list);
        }
        return chatOpsObj;
    }
    
    /**
     * Reverse lookup by exact, case-sensitive name, returning null when no operation has that
     * name. If two ids share a name, the one returned depends on HashMap iteration order.
     */
    public Long getChatOperationId(String action) throws Exception {
    	HashMap<Long, String> chatOpsObj  = getChatOperationsDOFromCache();
    	for (Map.Entry<Long, String> entry : chatOpsObj.entrySet()) {
    		if(entry.getValue().equals(action)) {
    			return entry.getKey();
    		}
    	}
        return null;
    }

}
