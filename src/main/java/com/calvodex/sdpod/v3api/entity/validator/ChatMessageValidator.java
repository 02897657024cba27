/*
 * Checks a chat message request before it is saved, and throws SDPAPIException with a code when a
 * rule fails. Client requests must name an existing chat and must come from a user permitted for
 * "new_message", except an SD admin posting into a requester chat. Add operations then check, in
 * order, the channel state and membership, the chat switches by user type, the chat status, the
 * body shape for the message type and any reply target. Other operations skip the add checks, and
 * every passing request goes on to the parent validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChatMessageValidator extends DefaultEntityValidator {

	private static Logger logger = Logger.getLogger(ChatMessageValidator.class.getName());

	/**
	 * Both fields are overwritten from the shared instances on every validate call, and no other
	 * method here reads them.
	 */
	private ServiceDeskUtil sdUtil = null;
	private ChannelUtil channelutil = null;

	public ChatMessageValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		EntityOperation operation = req.operation;
		sdUtil = ServiceDeskUtil.getInstance();
		channelutil = ChannelUtil.getInstance();
		Long userId = req.userId;
		ChatUtil chatUtil = ChatUtil.getInstance();
		Long chatId = req.navigationInfo.getParentId();
		String chat_entity_str = chatUtil.getChatEntityType(chatId);
		if (req.requestPolicy.fromClient) {
			if (!chatUtil.isChatExists(chatId)) {
				throw new SDPAPIException(4007);
			}
		
			// The bypass needs both an SD admin and a requester_chat. An admin posting into a
			// channel chat still goes through the permission check.
			if(!(HdServiceDeskUtil.getInstance().isSDAdmin() && "requester_chat".equals(chat_entity_str))) {
				if(!chatUtil.checkIsUserPermitted(chatId, userId, "new_message")) {
					throw new SDPAPIException(4002);
				}
			}
			
		}
		if (EntityOperation.ADD.equals(operation)) {
			String chat_entity = chatUtil.getChatEntityType(chatId);
			// Channel chats need the channel to be "Running", the user to be an active member and
			// the user to hold "post_message". These checks run before the global chat switch.
			if ("channel".equals(chat_entity))// channel chat
			{
				Long channelId = chatUtil.getChatEntityId(chatId);

				if (!channelutil.getChannelStatus(channelId).equals("Running")) {
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}
				if (!channelutil.isActiveChannelUser(channelId, userId)) {
					throw new SDPAPIException("channel.member.not.contributer", 4002);
				}
				if (!channelutil.checkIfUserPermittedForAction(channelId, userId, "post_message")) {					
					throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
				}
			} 
			String userType = sdUtil.getUserType(userId);
			// The global switch applies to every user type. The requester and technician switches
			// are checked only when it is on, and the user type and chat kind decide which one
			// applies.
			if (!chatUtil.getIsSDPChatEnabled()) {
				throw new SDPAPIException("api.chat.disabled.message", 4020);
			} 
			else if ("Requester".equals(userType) && !"channel".equals(chat_entity)) {
				boolean isRequesterChatEnabled = chatUtil.isRequesterChatEnabled();
				if (!isRequesterChatEnabled) {
					throw new SDPAPIException("api.requester.chat.disabled.message", 4020);
				}
				boolean isChatEnabledForRequester = chatUtil.isChatEnabledForUserGroup(userId);
				if (!isChatEnabledForRequester) {
					throw new SDPAPIException("api.chat.user.disabled.message", 4020);
				}
			} 
			else if ("Technician".equals(userType) && !"requester_chat".equals(chat_entity_str)&&!"tech_req_chat".equals(chat_entity_str)
					&& !"channel".equals(chat_entity)&& !chatUtil.isTechnicianChatEnabled()) {
				throw new SDPAPIException("api.tech.chat.disabled.message", 4020);
			}
			// This repeats the permission check without the admin exception above, so an admin
			// adding to a requester chat still needs "new_message".
			if (req.requestPolicy.fromClient) {
				if (!chatUtil.checkIsUserPermitted(chatId, userId, "new_message")) {
					throw new SDPAPIException(4002);
				}
			}
			// The status is checked only when the chat exists, and only "New" or "Running" chats
			// accept messages.
			if (chatUtil.isChatExists(chatId)) {
			
				String chatStatus = chatUtil.getChatStatus(chatId);
				if (!"New".equals(chatStatus) && !"Running".equals(chatStatus)) {
					throw new SDPAPIException("api.chat.send.message.warning", 4020);
				}
			}
			JSONObject inputDataObject = (JSONObject)currentBean;
			
			// getString throws when "type" is absent, so a body without a type never reaches the
			// shape checks.
			String messageType = inputDataObject.getString("type");
			// Each known type allows exactly one of text, chat_note or attachments. For example,
			// type "text" sent with attachments fails with 4001, while an unknown type passes this
			// step unchecked.
			if("text".equals(messageType))
			{
				if (!inputDataObject.has("text") || inputDataObject.has("chat_note") || inputDataObject.has("attachments")) {
					throw new SDPAPIException(4001);
				}
			}
			else if("note".equals(messageType))
			{
				if (inputDataObject.has("text") || !inputDataObject.has("chat_note") || inputDataObject.has("attachments")) {
					throw new SDPAPIException(4001);
				}
				// Notes are accepted only in requester chats and only from technicians.
				if(!"requester_chat".equals(chat_entity))
				{
					throw new SDPAPIException(4001);
				}
				if(!"Technician".equals(userType))
				{
					throw new SDPAPIException(4001);
				}
			}
			else if("attachment".equals(messageType))
			{
				if (inputDataObject.has("text") || inputDataObject.has("chat_note") || !inputDataObject.has("attachments")) {
					throw new SDPAPIException(4001);
				}
			}			
			// Only text messages may reply, and only to a message in the same chat whose stored
			// type is text or null.
			if (inputDataObject.has("reply_to")) 
			{
				if(!"text".equals(messageType))
				{
					throw new SDPAPIException(4001);
				}
				JSONObject replyToObject = inputDataObject.getJSONObject("reply_to");
				
				Long parentMsgId = replyToObject.getLong("id");
				
				if (!(chatUtil.isMessageInChat(parentMsgId, chatId)) ) {
					throw new SDPAPIException(4001);
				}
				String parentMsgType = chatUtil.getChatMessageType(parentMsgId);
				if (parentMsgType != null && !"text".equals(parentMsgType)) {
					throw new SDPAPIException(4001);
				}
			}
		}
		return super.validate(diff, currentBean, req);
	}
}
