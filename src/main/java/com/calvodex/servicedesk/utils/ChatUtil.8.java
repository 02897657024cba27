package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds chat event messages and pushes them through NotificationServlet. activeChats holds
 * per-chat maps with "chat_entity", "chat_entityid" and "users", where users are string ids. The
 * public intimate* methods and removeExpiredChatMemoryMessages catch and print every exception, so
 * callers never see a failure despite the throws clause.
 */
public class ChatUtil {

	// Active chats keyed by chat id
	private Map<Long, HashMap> activeChats;

	// The Object from which the call for notification methods are made.
	private NotificationUtil notifUtil = null;
	private ChannelUtil channelutil = null;

	private ServiceDeskUtil sdUtil = null;

	/**
	 * Announces a transfer to a single technician, or to every technician of a group when isgroup
	 * is set. It also tells the requester and the transferring user, and keeps the transfer
	 * message in memory until it is accepted, dropped or expires.
	 */
	public void intimateTransferChat(Long from_userId, Long chatId, Long to_userId, Boolean isgroup) throws Exception{
		try{
			JSONObject obj = new JSONObject();
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null){
				obj.put("requester", sdUtil.getUserName(new Long(requesterId)));
				obj.put("requester_id", requesterId);
				Long workorderId = getChatRequestID(chatId);
				if(workorderId != null){
					obj.put("request_id",workorderId);
				}
			}
			obj.put("from_user", sdUtil.getUserName(from_userId));
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			if(isgroup){
				obj.put("isgroup", true);
				obj.put("groupID", to_userId);
				obj.put("groupName", SDUtil.getGroupName(to_userId, " "));
			}
			JSONObject transferIds = new JSONObject();
			transferIds.put("from_userId", from_userId);
			transferIds.put("to_userId", to_userId);
			transferIds.put("isgroup", isgroup);

			// The recipients set on this message before it is stored decide the later lookups.
			// checkTransferChatAccept and the expiry sweep branch on whether a tech list or a
			// to-user id is present.
			Message transfer_chat = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", "new_transfer_chat", chatId.toString());

			if(isgroup){	//If group is selected during chat transfer, the group's techs will be fetched and
							// notification will be sent to them.
				Long groupId = to_userId;
				ArrayList group_tech_list = getFiltergroupList(groupId);
				// List entries are string ids, so the transferring user is removed by the string
				// form of the id; this keeps them from being offered their own transfer.
				group_tech_list.remove(from_userId.toString());
				transfer_chat.setTechList(group_tech_list);
				NotificationServlet.sendUserMessage(group_tech_list, transfer_chat);
			}else{
				transfer_chat.setToUserId(to_userId.toString());
				NotificationServlet.sendUserMessage(to_userId.toString(), transfer_chat);
			}
			//Chat Transfer message is sent to the Requester.
			String requester_initmate_msg = getTransferChatMessage(
					new Long(requesterId),
					chatId,
					transferIds);

			String transfer_chat_type = "my_new_transfer_chat";
			if(requesterId != null){
				if(!isUserConverted(new Long(requesterId),chatId)){
					Message mesg = new Message(requester_initmate_msg, 5000L, requesterId, "chat", "my_chat_transfer_msg", chatId.toString());
					NotificationServlet.sendUserMessage(requesterId, mesg);
				}
			}
			Message transfer_chat_mesg = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", transfer_chat_type, chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(),transfer_chat_mesg);

			SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
					getTransferChatMessage(new Long(requesterId),
					chatId, transferIds),chatId,null);
			
			// Stored under the chat id and "new_transfer_chat", the key that accept, drop, close
			// and the expiry sweep look up.
			notifUtil.addChatMemoryMessage(transfer_chat);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void intimateAcceptChat(Long from_userId, Long chatId) throws Exception{
		try{
			// The pending request holds the tech list that was offered the chat, so those
			// technicians learn it has been taken.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_accepted", chatId.toString());
				NotificationServlet.sendUserMessage(techList,accept_chat_mesg,from_userId.toString());

				long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId.longValue()));
				JSONObject msgObj = new JSONObject();
				msgObj.put("portalid",helpdeskId);
				Message mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "my_new_req_chat", chatId.toString());
				NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			}
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null){
				if(!isUserConverted(new Long(requesterId), chatId)){
					Message chatMsg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat","chat_accepted",chatId.toString());
					NotificationServlet.sendUserMessage(requesterId,chatMsg);
				}
			}
			// Removing the pending request stops the expiry sweep from dropping a chat that was
			// already accepted.
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");

			SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
			SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
					bnd.getString("chat.accepted.by",new Object[]{SDUtil.getUserName(from_userId,"technician")}),chatId,null);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void intimateChatMessage(Long chat_infoId, Long from_userId, Long chatId, String message,String type, boolean isPublicNote, SDPAPIForm apiForm, Long attachmentId, Long attach_size, Long server_time, String trimmed_message,String chat_message_time) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			// The filters below work on a copy, so the list held in activeChats for this chat
			// stays as it is.
			ArrayList chatUsersClonse = (ArrayList) chat_users.clone();
			boolean isTechChat = isChatForTechnicians(chatId);
			if(isTechChat){
				chatUsersClonse = filterConvertedUsers(isTechChat,chatUsersClonse,chatId);
			}else{
				if(!"tech_req_chat".equals(getChatEntityType(chatId))) {
					chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
				}
			}
			String sessionId = "";
			if(apiForm != null){
				HttpSession session = apiForm.getHttpWrapper().getSession();
				sessionId = session.getId();
			}
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(chatId);
			JSONObject obj = new JSONObject();
			obj.put("message", message);
			obj.put("trimmed_message", trimmed_message);
			obj.put("type", type);
			obj.put("from_user", sdUtil.getUserName(from_userId));
			obj.put("from_userid", from_userId);
			obj.put("is_tech_chat", isChatForTechnicians(chatId));
			obj.put("portalid", rangePortalId);
			obj.put("chat_type", getChatEntityType(chatId));
			if(chat_message_time != null){
				obj.put("chat_message_time",chat_message_time);
			}
			if("attachment".equals(type)){
				String attlink = "/api/v3/attachment/"+attachmentId+"?format=json&PORTALID="+rangePortalId;
				obj.put("content_url",attlink);
				obj.put("attach_size",attach_size);
			}

			Message new_chat_mesg = new Message(obj.toString(), 5000L, from_userId.toString(), "chat", "new_chat_message", chatId.toString());
			// When a server time is given it replaces the message's own creation time.
			if(server_time != null){
				new_chat_mesg.setCreationTime(server_time);
			}
			new_chat_mesg.setChatInfoId(chat_infoId);
			String chat_entity = getChatEntityType(chatId);
			new_chat_mesg.setChatType(chat_entity);
			// Only text, attachments and public notes reach the other chat users; private notes
			// and other types are echoed to the sender alone.
			if("text".equals(type)||"attachment".equals(type)||("note".equals(type) && isPublicNote)){
				NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg, from_userId.toString());
			}
			NotificationServlet.sendUserMessage(from_userId.toString(), new_chat_mesg);

			String requesterId = getChatRequesterID(chatId);
			// A message written by the requester is not sent back to them through the external
			// application.
			if(requesterId != null && !requesterId.equals(from_userId.toString())){
				obj.put("isPublicNote",isPublicNote);
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), message, chatId, obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateDropTransfer(String old_techId, Long chatId, Long new_techId) throws Exception{
		try{
				Message chatMsg = new Message(sdUtil.getUserName(new_techId), 5000L, new_techId.toString(), "chat", "transfer_chat_dropped", chatId.toString());
				NotificationServlet.sendUserMessage(old_techId, chatMsg);
				notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateDropChat(Long chatId) throws Exception{
		try{
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null){
				if(!isUserConverted(new Long(requesterId),chatId)){
					Message chatMsg = new Message(getDropChatMessage(new Long(requesterId),chatId), 5000L, requesterId, "chat", "chat_dropped", chatId.toString());
					NotificationServlet.sendUserMessage(requesterId,chatMsg);
				}
			}
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
			HashMap serviceChatMap = getServiceChatMap(chatId);
			if(requesterId != null && serviceChatMap != null){

				SDPBotUtil.getInstance().endIntegrationChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());

				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
						getDropChatMessage(new Long(requesterId),chatId),chatId,null);

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateCloseChat(Long chatId, Long from_userId) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			ArrayList chatUsersClonse = (ArrayList) chat_users.clone();
			chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);

			String user_name = sdUtil.getUserName(from_userId);
			Message close_chat_mesg = new Message(user_name, 5000L, from_userId.toString(), "chat", "chat_closed", chatId.toString());
			NotificationServlet.sendUserMessage(chatUsersClonse,close_chat_mesg,from_userId.toString());
			Message mesg = new Message("You", 5000L, from_userId.toString(), "chat", "my_chat_closed", chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);

			// Close clears both kinds of pending entries so that the expiry sweep does not later
			// drop or re-notify for a closed chat.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
			if(msg != null){
				String toUserId = msg.getToUserId();
				// Only a transfer to a single technician carries a to-user id.
				if(toUserId != null){
					Message transfer_close_mesg = new Message(user_name, 5000L, from_userId.toString(), "chat", "transfer_chat_closed", chatId.toString());
					NotificationServlet.sendUserMessage(toUserId, transfer_close_mesg);
					notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				}
			}

			msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message closed_chat_mesg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_closed", chatId.toString());
				NotificationServlet.sendUserMessage(techList,closed_chat_mesg,from_userId.toString());
				notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
			}

			String requesterId = getChatRequesterID(chatId);
			String chat_entity = getChatEntityType(chatId);

			// In a requester_chat the requester is taken from the chat's sender id when one
			// exists.
			if("requester_chat".equals(chat_entity)){
				Long senderId = getChatSenderId(chatId);
				if(senderId != null){
					requesterId = senderId.toString();
				}
			}
			if(requesterId != null){

				SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				HashMap serviceChatMap = getServiceChatMap(chatId);
				Object serviceNameObj = serviceChatMap != null ? serviceChatMap.get("serviceName") : null;

				if(serviceChatMap != null && serviceNameObj != null ){
					SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceNameObj.toString());

					if(requesterId.equals(from_userId.toString())){
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
								bnd.getString("chat.closed.by",new Object[]{bnd.getString("sdp.common.you")}),chatId,null);
					} else {
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
								bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId, null);
					}

				} else {

					// Without a recorded service for this chat, the bot chat is removed from every
					// registered integration.
					try{
						JSONArray integrationArray = PluginHandler.getInstance().getAllHandlers();

						int arrayLen = integrationArray.length();
						for(int i = 0; i < arrayLen; i++) {
							JSONObject integrationObject = integrationArray.getJSONObject(i);
							String serviceName = integrationObject.optString("name");
							SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceName);
						}
						if(requesterId.equals(from_userId.toString())){
							SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
									bnd.getString("chat.closed.by",new Object[]{bnd.getString("sdp.common.you")}),chatId,null);
						} else {
							SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
									bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId, null);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateUpdateTitle(Long chatId, Long from_userId, SDPAPIForm apiForm,String title) throws Exception{
		try{
			JSONObject titleObj = new JSONObject();
			titleObj.put("title", title);
			titleObj.put("userid",from_userId);
			titleObj.put("name", sdUtil.getUserName(from_userId));
			Message mesg = new Message(titleObj.toString(), 5000L, from_userId.toString(), "chat", "update_title", chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			String chat_entity = getChatEntityType(chatId);
			//For req and tech chats we are not sending to chat users
			if(!"requester_chat".equals(chat_entity) && !"technician_chat".equals(chat_entity)){
				titleObj.put("user", sdUtil.getUserName(from_userId));
				ArrayList chatUsers = getChatUsers(chatId);
				Message update_mesg = new Message(titleObj.toString(), 5000L, from_userId.toString(), "chat", "update_title", chatId.toString());
				NotificationServlet.sendUserMessage(chatUsers,update_mesg,from_userId.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the chat is not active. For a channel the members come from channelutil;
	 * otherwise the list stored in the chat map itself is returned, not a copy.
	 */
	public ArrayList getChatUsers(Long chatId) {
		HashMap chatMap = null;
		if(isChatExists(chatId)){
			chatMap = activeChats.get(chatId);
		}
		if(chatMap == null){
			return null;
		}
		ArrayList users;
		if("channel".equals(chatMap.get("chat_entity"))){
			users = channelutil.getChanneluserslist((Long)chatMap.get("chat_entityid"));
		}else{
			users = (ArrayList)chatMap.get("users");
		}
		return users;
	}

	/**
	 * For tech_req_chat the requester is the SENDERID column of the Chat row. Otherwise it is the
	 * first chat user whose type is "Requester", or null when there is none.
	 */
	public String getChatRequesterID(Long chatId) throws Exception {
		String chat_entity = getChatEntityType(chatId);
		if("tech_req_chat".equals(chat_entity)){
			Long senderId = (Long)DBUtilities.getInstance().getResultObject("Chat",new Criteria(Column.getColumn("Chat", "ID"), chatId, 0),"SENDERID");
			return senderId.toString();
		}else{
			ArrayList chat_users = getChatUsers(chatId);
			int size = chat_users.size();
			for(int i=0;i<size;i++){
				String userId = (String)chat_users.get(i);
				if("Requester".equals(sdUtil.getUserType(new Long(userId)))){
					return userId;
				}
			}
		}
		return null;
	}

	public String getChatTechnicianID(Long chatId) throws Exception {
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++){
			String userId = (String)chat_users.get(i);
			if("Technician".equals(sdUtil.getUserType(new Long(userId)))){
				return userId;
			}
		}
		return null;
	}

	public void removeChatUser(String techId, Long chatId){
		ArrayList chatUsers = getChatUsers(chatId);
		if(chatUsers != null && chatUsers.contains(techId)){
			chatUsers.remove(techId);
			HashMap chatMap = activeChats.get(chatId);
			// Channel membership is read from channelutil, so only non-channel chats are written
			// back. The whole activeChats map is pushed to the external cache under
			// "ACTIVE_CHATS".
			if(!"channel".equals(chatMap.get("chat_entity"))) {
				chatMap.put("users", chatUsers);
				activeChats.put(chatId, chatMap);
				ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS",activeChats);
			}
		}
	}

	/**
	 * A transfer to a group can be accepted by any listed technician; a direct transfer only by
	 * its target.
	 */
	public boolean checkTransferChatAccept(Long userId, Long chatId) throws Exception{
		Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		if(msg != null){
			ArrayList techList = msg.getTechList();
			if(techList == null){
				String toUserId = msg.getToUserId();
				if(toUserId != null && toUserId.equals(userId.toString())){
					return true;
				}
			}
			else if(techList.contains(userId.toString())) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Returns how many expired chat messages of the current thread's portal were handled. If a
	 * step throws, nothing is removed and the count reached so far is returned.
	 */
	public int removeExpiredChatMemoryMessages(Long currentTime) throws Exception{
		int count = 0;
		try{
			List<Message> removed = new ArrayList<Message>();
			ArrayList<Message> chatMesgList = notifUtil.getChatMemoryMessages();
			int size = chatMesgList.size();
			Long userId = sdUtil.getSystemUser();

			Long threadPortalId = MDHThreadLocal.getHelpdesk();

			for(int i=0; i<size;i++){
				Message mesg = chatMesgList.get(i);
				// An expiry of 0 means the message never expires; otherwise it must be strictly
				// past currentTime.
				if(mesg.getExpiry() != 0L && currentTime > mesg.getExpiry()){
					String chatId = mesg.getId();

					Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
					// Messages of other portals are left in memory for a run under their own
					// portal.
					if(rangePortalId != null && rangePortalId.equals(threadPortalId)) {

						String type = mesg.getType();
						if ("new_chat_request".equals(type)) {
							dropNewChat(new Long(chatId), userId, false);
						} else if ("new_transfer_chat".equals(type)) {
							String toUserId = mesg.getToUserId();
							if (toUserId != null) {
								dropTransferChat(new Long(chatId), new Long(toUserId));
							} else if (mesg.getTechList() != null) {
								ArrayList group_tech_list = mesg.getTechList();
								JSONObject temp = new JSONObject(mesg.getMessage());
								String groupname = temp.optString("groupName");
								String chat_techId = getChatTechnicianID(new Long(chatId));
								int groupTechSize = group_tech_list.size();
								DataObject obj = DataAccessUtil.getInstance().constructDataObject();
								for (int j = 0; j < groupTechSize; j++) {
									String techName = (String) group_tech_list.get(j);
									Long techID = Long.parseLong(techName);
									makeUserInactive(new Long(chat_techId), new Long(chatId));
									Row userStatus = new Row("ChatUsers");
									userStatus.set("USERID", techID);
									userStatus.set("STATUS", "transfer_dropped");
									userStatus.set("CHATID", chatId);
									userStatus.set("TIME", new Long(System.currentTimeMillis()));
									obj.addRow(userStatus);
									// Rows are written in batches of 100, for example 250
									// technicians give writes of 100, 100 and then 50 at the add
									// after the loop.
									if (obj.size("ChatUsers") == 100) {
										DataAccessUtil.getInstance().add(obj);
										obj = DataAccessUtil.getInstance().constructDataObject();
									}

									Message chatMsg = new Message(groupname, 5000L, userId.toString(), "chat", "transfer_chat_dropped", chatId);
									NotificationServlet.sendUserMessage(techID.toString(), chatMsg);
								}
								DataAccessUtil.getInstance().add(obj);
								addChatUsers(new Long(chatId), userId, "transfer_dropped", Long.valueOf(getChatTechnicianID(new Long(chatId))), "active");
								Message chatMsg = new Message(groupname, 5000L, userId.toString(), "chat", "transfer_group_chat_dropped", chatId);
								NotificationServlet.sendUserMessage(getChatUsers(new Long(chatId)), chatMsg);
							}
						}
						// Collected and removed after the loop so the list being indexed is not
						// changed during iteration.
						removed.add(mesg);
						count++;
					}
				}
			}
			if(removed.size() > 0){
				notifUtil.removeChatMemoryMessages(removed);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * A null chat id is passed on to select technicians without a specific chat.
	 */
	public JSONArray getLoggedInTechinicans(Long userId) throws Exception{
		return getLoggedInTechinicans(userId,null);
	}

	//Filter the logged in tech list, based on chat configuration
	public JSONArray getLoggedInTechinicans(Long userId, Long chatID) throws Exception{
		JSONArray techArray = new JSONArray();
		try{
			String user_id = userId.toString();
			int size; // stores the number of logged in users returned
			/*
			  Fetch the techs available for this chat.
			 */
			ArrayList techList = getModifiedTechList(chatID);
			/*
			  Remove offline techs.
			 */
			techList = filterOfflineTechs(techList);
			/*
			  Remove self
			 */
			techList.remove(user_id);

			size = techList.size();
			/*
			  Fetch the techs to include or exclude as per the chat configuration.
			 */
			ArrayList include_exclude_techlist = getExcludeOrIncludeTechsList();

			String crit = getChatCriteria();

			// With INCLUDE only listed technicians are returned, with EXCLUDE only unlisted ones;
			// any other criteria value gives an empty array. The configured list holds Long ids,
			// so each string id is converted before the lookup.
			for(int i=0; i<size;i++){
				String techId = (String)techList.get(i);
				if(!techId.equals(user_id)){
					if(crit.equals("INCLUDE") && include_exclude_techlist.contains(new Long(techId))){
							JSONObject techObj = new JSONObject().put("id", techId).put("name", sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}else if(crit.equals("EXCLUDE") && !(include_exclude_techlist.contains(new Long(techId)))){
							JSONObject techObj = new JSONObject().put("id", techId).put("name", sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return techArray;
	}
}
