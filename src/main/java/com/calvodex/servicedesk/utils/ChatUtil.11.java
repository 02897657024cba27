package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat helpers for membership notices, chat cleanup, moving collaborator chats into request
 * notifications, and reading chat settings.
 */
public class ChatUtil {
    private ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    /**
     * Maps chat id to a map whose "users" entry lists member ids as Strings. Load it with
     * getOrLoadActiveChatsFromCache before reading, and write it back under "ACTIVE_CHATS" after
     * changing it.
     */
    private Map<Long, HashMap> activeChats;
     public String getExternalChatSnippet() throws Exception{ 
        // The script URL is built from the configured scheme and web URL of this server.
        String sdp_source = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/scripts/initialize-external-sdpchat.js";
        String str = "<script type='text/javascript'> \n var d=document;s=d.createElement('script');s.type='text/javascript';\n";
        str += "s.defer=true;s.src='"+sdp_source+"';\n";
        // Inserts the loader script before the page's first script tag, with defer set, so the
        // page itself is not blocked.
        str += "t=d.getElementsByTagName('script')[0];t.parentNode.insertBefore(s,t);\n</script>";   
        return str;
    }


    public JSONArray getMembersToAdd(Long chatId) throws Exception{
        JSONArray membersArray = new JSONArray();
        try{
        	// Technicians are keyed by Long id; current chat members are removed so that only
        	// non-members remain.
        	LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();		
            ArrayList chat_users = getChatUsers(chatId);
             int size = chat_users.size();		

            for(int i = 0; i< size; i++){
                String userId = chat_users.get(i).toString();				
                usersMap.remove(new Long (userId));
            }
            membersArray = new JSONArray(usersMap.values());           
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // On any error an empty array is returned.
        return membersArray;
    }
    public void intimateAddRemoveMember(Long chatId,Long userId,Long newMemberId,String type) throws Exception{
        getOrLoadActiveChatsFromCache();
        // Notifications go out only for chats present in the active-chat cache; inactive chats are
        // ignored.
        if(activeChats.containsKey(chatId)){
            ArrayList chatUsers;
            // Channel chats take their recipients from the channel's user list rather than from
            // the chat's own user list.
            if("channel".equals(getChatEntityType(chatId))){
                chatUsers = ChannelUtil.getInstance().getChanneluserslist(getChatEntityId(chatId));
            }else{
                chatUsers = getChatUsers(chatId);
            }

            ArrayList clonearr = (ArrayList)chatUsers.clone();
            try{
                int len = clonearr.toArray().length;
                ArrayList chatUsersClonse = new ArrayList();
                for(int i=0;i<len;i++){
                    chatUsersClonse.add(String.valueOf(clonearr.get(i)));
                }
                // Ids are turned into Strings first so this remove(Object) matches the member by
                // value; the affected member is left out of the broadcast and gets a message of
                // its own below.
                chatUsersClonse.remove(newMemberId.toString());
                JSONObject userObj = new JSONObject();
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id",userId);
                byUserObj.put("name",sdUtil.getUserName(userId));
                JSONArray newMembersArray = new JSONArray();
                JSONObject newMemberObj = new JSONObject();
                newMemberObj.put("id",newMemberId);
                newMemberObj.put("name",sdUtil.getUserName(newMemberId));
                newMembersArray.put(newMemberObj);
                userObj.put("by_user",byUserObj);
                userObj.put("members_array",newMembersArray);
                Message mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat",type,chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse,mesg,newMemberId.toString());
                if("member_removed".equals(type)){
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","iam_removed",chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(),remove_mesg);
                }else if("member_left".equals(type)){
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","i_left",chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(),remove_mesg);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    
    private void intimateAddRemoveMembers(Long chatId,Long userId,ArrayList membersList,String type) throws Exception{
        getOrLoadActiveChatsFromCache();
        if(activeChats.containsKey(chatId)){
            ArrayList chatUsers = getChatUsers(chatId);
            try{
                ArrayList chatUsersClonse = (ArrayList)chatUsers.clone();
                // On removal the removed members are left out of the broadcast; they get
                // "iam_removed" instead. Added members are not left out.
                if("member_removed".equals(type)){
                    int len = membersList.size();
                    for(int i = 0; i<len; i++){
                        chatUsersClonse.remove(membersList.get(i).toString());
                    }
                }
                JSONObject userObj = new JSONObject();
                JSONArray newMembersArray = new JSONArray();
                int len = membersList.size();
                for(int i=0;i<len;i++){
                    // Each entry of membersList is cast to String, so ids must be passed as
                    // Strings or the cast fails.
                    String techId = (String) membersList.get(i);
                    JSONObject newMemberObj = new JSONObject();
                    newMemberObj.put("id",new Long(techId));
                    newMemberObj.put("name",sdUtil.getUserName(new Long(techId)));
                    newMembersArray.put(newMemberObj);
                }
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id",userId);
                byUserObj.put("name",sdUtil.getUserName(userId));
                userObj.put("by_user",byUserObj);
                userObj.put("members_array",newMembersArray);
                Message mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat",type,chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse,mesg);
                if("member_removed".equals(type)){
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","iam_removed",chatId.toString());
                    NotificationServlet.sendUserMessage(membersList,remove_mesg);
                }else if("new_member_added".equals(type)){
                    userObj.remove("members_array");
                    Message added_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","iam_added",chatId.toString());
                    NotificationServlet.sendUserMessage(membersList,added_mesg);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }


    private JSONObject getTimeObject(Long time,Long userId) throws Exception {
        JSONObject timeObj = new JSONObject();
        // The raw millisecond value is kept as a string next to the two display forms.
        timeObj.put("value",time.toString());
        timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId, time, "-"));
        timeObj.put("formatted_value",sdUtil.getFormattedTimeValue(userId,time));
        return timeObj;
    }
    public void deleteChatEntity(Long entityId,String entity,Long userId) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);			
            chatCrit = chatCrit.and(new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber(entity),0));			
            sql.setCriteria(chatCrit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            
            if (chatObj.containsTable("Chat")) {
                // Only the first matching Chat row is handled.
                Row chatRow = chatObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");
                // Users are notified before deleteChatDetails runs, so getChatUsers still reads
                // this chat's members.
                intimateDeleteChatEntity(userId,chatId);
                deleteChatDetails(chatId);
                getOrLoadActiveChatsFromCache();
                // The cache is written back only when the deleted chat was active.
                if(activeChats.containsKey(chatId)){
                    activeChats.remove(chatId);
                    ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers never see an exception from here.
            logger.log(Level.SEVERE, "Exception on deleting chat for the entity",e);
        }			
        
    }
    private void intimateDeleteChatEntity(Long userId,Long chatId) throws Exception{
        JSONObject userObj = new JSONObject();
        JSONObject byUserObj = new JSONObject();
        byUserObj.put("id",userId);
        byUserObj.put("name",sdUtil.getUserName(userId));
        userObj.put("by_user",byUserObj);
        ArrayList chatUsers = getChatUsers(chatId);
        Message mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","chat_entity_deleted",chatId.toString());
        NotificationServlet.sendUserMessage(chatUsers,mesg);
    }
	public void deleteUserAssociatedChats(Long userId,Long loggedInUserId) throws Exception {
		try {
			SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
			Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
					2);
			sql1.addJoin(chatUsersJoin);
			sql1.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql1.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
			sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
			// Only support group chats are affected; other chat types keep the user as a member.
			Integer entityNumber = getChatEntityNumber("support_group_chat");
			Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
			Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, 0);
			sql1.setCriteria(crit.and(userCrit));
			DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
			Iterator itr = chatObj.getRows("Chat");
			Row row = null;
			Long chatId=null;
			getOrLoadActiveChatsFromCache();
			while (itr.hasNext()) {
				row = (Row)itr.next();
				chatId = (Long) row.get("ID");
				if(activeChats.containsKey(chatId)){
                    HashMap activeChatMap = (HashMap) activeChats.get(chatId);
                    ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
                    // Active chat user lists hold ids as Strings, hence toString for both the
                    // lookup and the removal.
                    if(activeChatUsers.contains(userId.toString())){
                        activeChatUsers.remove(userId.toString());
                    }
                }
				intimateAddRemoveMember(chatId,loggedInUserId,userId,"member_removed");
			}
			// Membership rows for the user are deleted only after every chat has been notified,
			// and the cache is saved once after the loop.
			chatObj.deleteRows("ChatUsers", userCrit);
			DataAccessUtil.getInstance().update(chatObj);			
			ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void endCollaboratorsChat(Long workOrderId) throws Exception {
		try {
			DataObject chatEntityObj = getChatEntityDataObject("collaborators_chat", workOrderId);
            if(chatEntityObj.containsTable("Chat")) {
            	Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");
                String lastMsgInfo = (String) chatRow.getString("LAST_MESG_INFO");
                // The chat is marked finished and completed before its transcript is moved.
                chatRow.set("FINISH", new Long(System.currentTimeMillis()));
                chatRow.set("STATUS", getChatStatusID("completed"));				
                chatEntityObj.updateRow(chatRow);
                DataAccessUtil.getInstance().update(chatEntityObj);	
                // A chat with no recorded last message has no transcript to move.
                if (lastMsgInfo != null) {
                    Long systemId = sdUtil.getSystemUser();
                    moveCollaboratorsChatDetails(chatId,workOrderId,systemId);
                }
                updateChatMap(chatId,null,"Completed",null);	
                ArrayList chatUsers = getChatUsers(chatId);
                // The close notice has an empty body and sender; recipients identify the chat by
                // its id alone.
                Message close_mesg = new Message("",5000L,"","chat","collaborators_chat_closed",chatId.toString());
                NotificationServlet.sendUserMessage(chatUsers,close_mesg);            	
            }
            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Long addChatToNotificationsUsingAPI(Long toUserID,Long fromUserId,String title,String description,String module,Boolean isPublic,Long moduleId,Long chatID) throws Exception {
		Long notifyID = null;
		NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));

		notifyBean.setSubject(title);
		notifyBean.setDescription(description);
		notifyBean.setNotificationType("chat_conversation");
		notifyBean.setIsPublic(isPublic);
		JSONArray messages = getChatMessages(chatID).getJSONArray("messages");
		JSONArray attachments = getAttachmentsFromMessages(messages);
		// Attachments and the copied_from marker are added only when the chat messages carry
		// attachments.
		if (attachments != null && attachments.length() > 0) {
			notifyBean.setAttachments(attachments);
			JSONObject copiedFrom = new JSONObject();
			copiedFrom.put("module", "chat");
			copiedFrom.put("id", chatID);
			notifyBean.put("copied_from", copiedFrom);
		}
		
		NotificationTransientObject notifyTrans = new NotificationTransientObject();
		notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
		notifyTrans.setSkipReplaceNotificationTypes(Boolean.FALSE);
		notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
		notifyTrans.setModule(module);
		notifyTrans.setModuleId(moduleId);
		if (fromUserId != null) {
			notifyTrans.setFromUserId(fromUserId);
		}
		notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
		// The notification is stored as a record only: sending, recipient details and triggers are
		// all turned off.
		notifyTrans.setSkipSendNotification(Boolean.TRUE);
		notifyTrans.setSkipAddRecipientDetails(Boolean.TRUE);

		HashMap transientMap = new HashMap();
		transientMap.put("notification_transient_object", notifyTrans);
		// This thread-local flag is set only for the duration of the internal API call and removed
		// right after it.
		MDHThreadLocal.setAdditionalInfo("from_req_chat", true);
		// The call runs as the system user against the request's notifications endpoint.
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean) 
							.setAPIURL ("/requests/" + moduleId + "/notifications")
							.setTransientObj (transientMap)
							.setUserId(ServiceDeskUtil.getInstance().getSystemUser())
							.buildAndInvoke();
		MDHThreadLocal.removeAdditionalInfo("from_req_chat");
		// Returns null when the call fails or the response has no notification id.
		if (internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject resultJson = internalAPICallResult.getResultJSON();
			JSONObject reqResponseJSON = resultJson.optJSONObject("notification");
			if (reqResponseJSON != null && reqResponseJSON.has("id")) {
				notifyID = reqResponseJSON.optLong("id");
			}
		} else {
			logger.log(Level.SEVERE,"Error while converting chat conversations to notification using API call");
		}
		return notifyID;
	}
	/**
	 * Order: notification, history row, transcript entries, then removal of the chat info rows.
	 * The messages are read once and reused for both the notification and the transcript.
	 */
	private void moveCollaboratorsChatDetails(Long chatId, Long workorderId, Long systemID) throws Exception {
			JSONArray messages = getMesgTransJSON(chatId);
			// The notification id returned here is not used.
			addChatToNotificationsUsingAPI(null,null, "Chat Conversation", getWODescriptionContent(messages, false, systemID), "request", false,workorderId,chatId);
			DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", workorderId);
			historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
			historyRow.set("OPERATION", "CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccessUtil.getInstance().add(woObj);
			addChatTranScriptEntries(chatId, messages);
			//deleting the chat info rows of this chat
			deleteChatInfoRows(chatId);		
	}
    public void finishCollaboratorsChats() throws Exception{
        ArrayList chatList = new ArrayList();
        DataObject chatObj = null;
        Row row = null;
        try{			
            Iterator iter = null;
            Long chatId = null;
            Long workorderId = null;
            Long systemId = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "*"));
            Integer entityNumber = getChatEntityNumber("collaborators_chat");
            // Work is done in batches of 100 collaborator chats still lacking FINISH, in ascending
            // ID order.
            Range range = new Range(0,100);
            DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[] { new SortColumn("Chat", "ID", true) });
            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
            Criteria finishCrit = new Criteria(new Column("Chat","FINISH"),null,0);
            sql.setCriteria(crit.and(finishCrit));
            chatObj = DataAccessUtil.getInstance().get(sql);
            // The system user is looked up only once, and only when at least one unfinished chat
            // exists.
            if(!chatObj.isEmpty()){
                systemId = sdUtil.getSystemUser();
            }
            while(chatObj!=null && !chatObj.isEmpty()){
                iter = chatObj.getRows("Chat");
                while (iter.hasNext()) {
                    row = (Row)iter.next();
                    chatId = (Long) row.get("ID");	
                    workorderId = (Long) row.get("CHAT_ENTITYID");
                    chatList.add(row);
                    row.set("FINISH", new Long(System.currentTimeMillis()));	
                    row.set("STATUS", getChatStatusID("completed"));				
                    chatObj.updateRow(row);
                    String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
                    // A null LAST_MESG_INFO skips the transcript move, but the chat is still
                    // marked completed.
                    if (lastMsgInfo != null) {
                    	moveCollaboratorsChatDetails(chatId,workorderId,systemId);
                    }
				}
                DataAccessUtil.getInstance().update(chatObj);	
                // Fetch the next set of collaborator chat entries
                range = new Range(0,100);
                DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[] { new SortColumn("Chat", "ID", true) });	
                
                chatObj = DataAccessUtil.getInstance().get(sql);
            }
            if(chatObj==null || chatObj.isEmpty()){
                logger.log(Level.INFO,"finishing collaborators chats during sdp start up ends");
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
  
    private JSONObject getRangeObject(JSONObject listInfoJson) throws Exception{
        String sortBy = "D";
        boolean sort_type = false;
        int start = 0,rowCount=25;
        if(listInfoJson!=null && listInfoJson.has("start_index")){
            start = listInfoJson.getInt("start_index");
        }
        if(listInfoJson!=null && listInfoJson.has("row_count")){
            rowCount = listInfoJson.getInt("row_count");
            // A row_count above 100 falls back to the default of 25, not to 100.
            if(rowCount > 100){
                rowCount = 25;
            }
            
        }else if(listInfoJson!=null && listInfoJson.has("end_index")){
            int end = listInfoJson.getInt("end_index");
            // Derives the count from an inclusive end index, for example start 10 and end 34 give
            // 25 rows.
            rowCount = (end - start + 1);
        }
       
        if(listInfoJson!=null && listInfoJson.has("sort_order")){
            sortBy = listInfoJson.getString("sort_order");
            // Only "A" selects ascending order; any other value, including the default "D", gives
            // descending.
            if("A".equals(sortBy)){
                sort_type = true;
            }
        }
        JSONObject obj = new JSONObject();
        obj.put("sort_type",sort_type);
        obj.put("rowCount",rowCount);
        obj.put("start",start);
        obj.put("sortBy",sortBy);
        return obj;
    }
    public boolean isRequesterChatEnabled() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_requester_chat_enabled")){
            // Settings values are parsed from strings, so anything other than "true", in any case,
            // counts as disabled.
            return Boolean.parseBoolean(chatObj.getString("is_requester_chat_enabled"));
        }
        // With no explicit setting, the global SDP chat flag decides.
        return getIsSDPChatEnabled();
        
    }

    public boolean isTechnicianChatEnabled() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_tech_chat_enabled")){
            return Boolean.parseBoolean(chatObj.getString("is_tech_chat_enabled"));
        }
        return getIsSDPChatEnabled();
        
    }
    public boolean isCollaboratorsChatEnabled() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_collaborators_chat_enabled")){
            return Boolean.parseBoolean(chatObj.getString("is_collaborators_chat_enabled"));
        }
        return getIsSDPChatEnabled();        
    }
    public boolean isSupportGroupMandate() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("mandate_support_group")){
            return Boolean.parseBoolean(chatObj.getString("mandate_support_group"));
        }
        
       // Defaults to false when the setting is absent.
       return false;        
    }

    public boolean isAutoTechAssign() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("auto_tech_assign")){
            return Boolean.parseBoolean(chatObj.getString("auto_tech_assign"));
        }
        // Defaults to false when the setting is absent.
        return false;
    }
    private ArrayList getExcludeOrIncludeUserGroupList() throws Exception{
        ArrayList userGroupList = new ArrayList();
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("exclude_include_user_groups")){
            JSONArray userGroupArray = chatObj.getJSONArray("exclude_include_user_groups");
            int size = userGroupArray.length();
            for(int i=0;i<size;i++){
                JSONObject obj = userGroupArray.getJSONObject(i);
                Long userGroupId = obj.getLong("id");
                userGroupList.add(userGroupId);
            }            
        }
        // Returns an empty list when no groups are configured.
        return userGroupList;        
    }
    public boolean isRequeterChatEnabledForTech(Long userId) throws Exception{
        boolean isRequesterChatEnabled = isRequesterChatEnabled();
        // Needs both requester chat enabled globally and chat enabled for this user.
        if(isRequesterChatEnabled){
            return isChatEnabledForTheUser(userId);
        }
        return false;
        
    }        
}
