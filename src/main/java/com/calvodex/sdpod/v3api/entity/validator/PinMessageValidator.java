/*
 * Validates requests that pin or unpin a chat message. The message named in the body must belong
 * to the chat in the URL, and its type in Chat_Info must be "text". On add, the chat and message
 * pair must not be pinned already, channel chats need an active member with "pin_message", and the
 * pin times must be consistent. Adds in the denied chat kinds are refused, and valid requests go
 * on to the parent validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Arrays;
import java.util.Map;

public class PinMessageValidator extends DefaultEntityValidator {
	public PinMessageValidator(Entity entity) {
		super(entity);
	}


	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		ChatUtil chatUtil = ChatUtil.getInstance();
		// Chat kinds in which any add through this validator fails, even for the pin_message
		// entity.
		String [] deniedEntities = {"requester_chat","tech_req_chat","collaborators_chat"};
		ChannelUtil channelutil = ChannelUtil.getInstance();
		Long chatId = apiRequest.navigationInfo.getParentId();
		String entity_type = chatUtil.getChatEntityType(chatId);
		String message_type = null;
		// The id comes from the body's "message" object, and getJSONObject throws when that object
		// is absent.
		Long chat_infoid = currentBean.getJSONObject("message").getLong("id");
		if(!(chatUtil.isMessageInChat(chat_infoid,chatId))){
			throw new SDPAPIException("api.chat.operation.not.allowed",4020);
		}
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Chat_Info"));
		sq.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
		sq.addSelectColumn(Column.getColumn("Chat_Info", "TYPE"));
		Criteria cr = new Criteria(Column.getColumn("Chat_Info", "CHAT_INFOID"),chat_infoid,0);
		sq.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// When no row is found, message_type stays null and the text check below rejects the
		// request.
		if(!dObj.isEmpty() && dObj.containsTable("Chat_Info")){
			message_type = dObj.getFirstRow("Chat_Info").getString("TYPE");
		}
		if(!"text".equals(message_type)) {
			throw new SDPAPIException("api.channel.pin.text",4020);
		}
		if(apiRequest.operation.equals(EntityOperation.ADD)){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHAT_PIN_MESSAGES"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "ID"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "PINNED_BY"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_ID"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_INFO_ID"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "PINNED_TIME"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "END_TIME"));
			Criteria crit = new Criteria(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_ID"),chatId,0);
			crit = crit.and(new Criteria(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_INFO_ID"),chat_infoid,0));
			sql.setCriteria(crit);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			// Any existing row for this chat and message makes a second pin fail.
			if(!dataObject.isEmpty()){
				throw new SDPAPIException("chat.pin.already.pinned",4020);
			}
		}
		// The membership check applies to every pin_message operation in a channel chat, but the
		// "pin_message" permission is checked only on add.
		if("pin_message".equals(apiRequest.entity.getName())&&"channel".equals(entity_type))
		{
			Long userId = apiRequest.userId;
			Long channelId = chatUtil.getChatEntityId(chatId);
			if (!channelutil.isActiveChannelUser(channelId, userId)) {
				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
			if(apiRequest.operation.equals(EntityOperation.ADD))
			{
				if (!channelutil.checkIfUserPermittedForAction(channelId, userId, "pin_message")) {
					throw new SDPAPIException("api.chat.operation.not.allowed",4020);
				} 
			}
		}
		if(apiRequest.operation.equals(EntityOperation.ADD)) 
		{
			// Adds pass only for the pin_message entity outside the denied chat kinds, and
			// everything else gets 4020.
			if("pin_message".equals(apiRequest.entity.getName())&& !(Arrays.asList(deniedEntities).contains(entity_type)))
			{
				// Times are read as {"value": millis}, and end_time is optional. If present, it
				// must be later than the pin time and not in the past. For example, pin 1000 with
				// end 1000 fails because end_time <= pin_time.
				Long pin_time = currentBean.getJSONObject("pinned_time").getLong("value");
				Long end_time =null;
				if(currentBean.has("end_time"))
				{
					end_time = currentBean.getJSONObject("end_time").getLong("value");
				}
				if(end_time!=null&&end_time<=pin_time)
				{
					throw new SDPAPIException("chat.pin.time.error",4020);
				}
				if(end_time!=null&&end_time<System.currentTimeMillis())
				{
					throw new SDPAPIException("chat.pin.time.error",4020);	
				}
			}
			else
			{
				throw new SDPAPIException("api.chat.operation.not.allowed",4020); 
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}
}
