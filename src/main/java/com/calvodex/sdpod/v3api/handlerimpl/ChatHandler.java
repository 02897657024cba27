/*
 * Builds and runs live chats on top of the generic entity handler. convertToDO runs inside the
 * inherited addOne and adds every row of the new chat to one DataObject: the Chat row with
 * server-set columns, the caller as member, the request link or group, and the first message.
 * addOne then lets the generic add write that DataObject, registers the chat and offers it to
 * technicians through ChatUtil. handleOperation serves pickup and close on a stored chat and
 * passes every other convenience operation to the generic handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.ChatUtil;

/**
 * Handler of chats (/chats). Adding a chat starts a live chat of the calling user with the help
 * desk: a new chat of the kind given in chat_entity (technician_chat, ...; requester_chat when none
 * is given) with the user as its only member, its first message ("message"),
 * the request it is about (request_chat_association.request) or else the support group it goes
 * to ("group"), and the integration service it comes from (service_id); the technicians who may
 * take it are then offered it (ChatUtil.intimateNewChatFromRequester). One of them takes it with
 * the convenience operation pickup; a member ends it with close.
 */
public class ChatHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(ChatHandler.class.getName());

	public ChatHandler()
	{
	}

	public ChatHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Reads the id inside a reference object, so {"group": {"id": "5"}} gives 5 for field "group".
	 * Gives null when the field is missing or is not a JSON object; turning the id into a Long is
	 * left to EntityBeanObject.toLong.
	 */
	private static Long refId(JSONObject bean, String field)
	{
		JSONObject ref = bean.optJSONObject(field);
		return ref == null ? null : EntityBeanObject.toLong(ref.opt("id"));
	}

	/**
	 * The request id sits two levels deep, request_chat_association.request.id, and either level
	 * may be missing, which gives null.
	 */
	private static Long requestId(JSONObject bean)
	{
		JSONObject association = bean.optJSONObject("request_chat_association");
		return association == null ? null : refId(association, "request");
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// The generic conversion builds the rows from the bean's fields first; the steps below
		// then set status, start, sender and times themselves, so values for these columns sent by
		// the client are replaced.
		DataObject dobj = super.convertToDO(apiRequest);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		ChatUtil chatUtil = ChatUtil.getInstance();
		Long userId = apiRequest.userId;
		long now = System.currentTimeMillis();
		Row chat = dobj.getFirstRow("Chat");
		// A bean without chat_entity is taken as a requester_chat.
		chat.set("CHAT_ENTITY", chatUtil.getChatEntityNumber(bean.optString("chat_entity", "requester_chat")));
		chat.set("STATUS", chatUtil.getChatStatusID("unpicked"));
		chat.set("START", now);
		chat.set("LAST_MESG_TIME", now);
		chat.set("SENDERID", userId);
		if(chat.get("TITLE") == null)
		{
			chat.set("TITLE", "");
		}
		Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
		// A site id of -1 counts as no site, so SITEID is left unset, as it is when the user has
		// no site.
		if(siteId != null && siteId != -1L)
		{
			chat.set("SITEID", siteId);
		}
		Long serviceId = EntityBeanObject.toLong(bean.opt("service_id"));
		if(serviceId != null)
		{
			chat.set("SERVICEID", serviceId);
		}
		// A request link takes the place of a group: "group" is read only when no request id is
		// given, so a chat never gets both.
		Long requestId = requestId(bean);
		if(requestId != null)
		{
			Row map = new Row("ChatRequestMap");
			// The link row reuses the ID value the Chat row holds in this DataObject, so both rows
			// are written by the same add.
			map.set("CHATID", chat.get("ID"));
			map.set("REQUESTID", requestId);
			dobj.addRow(map);
		}
		else if(refId(bean, "group") != null)
		{
			chat.set("GROUPID", refId(bean, "group"));
		}
		Row member = new Row("ChatUsers");
		member.set("CHATID", chat.get("ID"));
		member.set("USERID", userId);
		member.set("STATUS", "active");
		member.set("TIME", now);
		dobj.addRow(member);
		String message = bean.optString("message", null);
		if(message != null)
		{
			// Only the preview in LAST_MESG_INFO is cut to 50 characters with HTML removed; the
			// ChatMessages row keeps the whole message.
			String trimmed = StringUtil.getInstance().getUnHTMLTrimmedString(message, 50);
			chat.set("LAST_MESG_INFO", chatUtil.getLastMesgInfoObject(userId, now, trimmed, null).toString());
			Row info = new Row("Chat_Info");
			info.set("CHATID", chat.get("ID"));
			info.set("FROMUSER", userId);
			info.set("TIME", now);
			info.set("TYPE", "text");
			dobj.addRow(info);
			Row text = new Row("ChatMessages");
			text.set("CHAT_INFOID", info.get("CHAT_INFOID"));
			text.set("MESSAGE", message);
			dobj.addRow(text);
		}
		return dobj;
	}

	@Override
	protected EntityBeanObject addOne(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		// A copy of the input is taken before the generic add changes the bean. A null bean makes
		// super.addOne throw 4000 before the copy is ever read.
		JSONObject chatObj = bean == null ? null : new JSONObject(bean.toString());
		EntityBeanObject added = super.addOne(apiRequest, bean);
		Long chatId = added.getId();
		ChatUtil.getInstance().addChatMapInfo(chatId);
		// The service id is passed on under the key serviceID as a Long, next to the original
		// service_id.
		if(chatObj.has("service_id"))
		{
			chatObj.put("serviceID", EntityBeanObject.toLong(chatObj.opt("service_id")));
		}
		ChatUtil.getInstance().intimateNewChatFromRequester(apiRequest.userId, chatId, chatObj);
		logger.fine("Chat " + chatId + " started by user " + apiRequest.userId);
		return added;
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception, SDPAPIException
	{
		String operation = request.convenienceOperationName;
		// Only pickup and close are served here; metainfo, history and every other name take the
		// generic path.
		if(!"pickup".equals(operation) && !"close".equals(operation))
		{
			return super.handleOperation(request);
		}
		ChatUtil chatUtil = ChatUtil.getInstance();
		Long chatId = request.entityId;
		// A missing id or unknown chat gives 4007 before the permission check runs.
		if(chatId == null || !chatUtil.isChatExists(chatId))
		{
			throw new SDPAPIException(4007);
		}
		if(!chatUtil.checkIsUserPermitted(chatId, request.userId, operation))
		{
			throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
		}
		// Pickup works in this order: the technician joins as a member, the chat turns ongoing,
		// the chat map is set to Running, and only then are the others told the chat was accepted.
		if("pickup".equals(operation))
		{
			// Only a chat nobody has taken yet can be picked up
			if(!"New".equals(chatUtil.getChatStatus(chatId)))
			{
				throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
			}
			chatUtil.addMemberToChat(chatId, request.userId);
			chatUtil.updateChatStatus(chatId, "ongoing");
			chatUtil.updateChatMap(chatId, request.userId, "Running", null);
			chatUtil.intimateAcceptChat(request.userId, chatId);
		}
		else
		{
			chatUtil.closeChat(chatId, request.userId, null);
		}
		// Both operations answer with the chat read again after the change, not with the input.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		er.setData(get(chatId, getEntityDO(chatId)));
		er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
		request.er = er;
		return new APIResult(er);
	}
}
