package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat helpers. Each loaded chat's summary is kept in activeChats and mirrored in the external
 * cache under ACTIVE_CHATS.
 */
public class ChatUtil {

	private ChannelUtil channelutil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	/**
	 * Maps chat id to its summary. Keys are "status", "chat_entity", and either "chat_entityid" or
	 * "chat_groupid". Non-8 entities also have "sender_id", "users" and, when set, "serviceName".
	 */
	private Map<Long, HashMap> activeChats;

	/**
	 * Loads one chat and its active users, then stores the summary in activeChats and the cache.
	 * Failures are only printed, so callers see them as the chat being absent from activeChats.
	 */
	public void addChatMapInfo(Long chatId) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			Join joinChatUser = new Join("Chat", "ChatUsers", new String[] { "ID" },
					new String[] { "CHATID" }, 2);
			sql.addJoin(joinChatUser);
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
			sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
			sql.addSelectColumn(Column.getColumn("Chat", "GROUPID"));
			sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
			sql.addSelectColumn(Column.getColumn("Chat", "SENDERID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "TIME"));
			// Users are sorted by ascending TIME, so the "users" list is in joining order.
			sql.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
			Criteria chatCrit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
			// Only ChatUsers rows with STATUS "active" count as members.
			chatCrit = chatCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL, false));
			sql.setCriteria(chatCrit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			// activeChats is filled here, so this runs before any put below.
			getOrLoadActiveChatsFromCache();
			if(chatObj.containsTable("Chat")) {
				HashMap chatMap = new HashMap();
				Row chatRow = chatObj.getRow("Chat");
				Integer chatEntity = (Integer) chatRow.get("CHAT_ENTITY");
				// Entity 8 stores no "users" list. Its membership is handled through channelutil.
				if (chatEntity == 8) {
					Long stautsId = (Long) chatRow.get("STATUS");
					Long chatEntityId = (Long) chatRow.get("CHAT_ENTITYID");
					chatMap.put("status", getChatStatusName(stautsId));
					chatMap.put("chat_entity", getChatEntityString(chatEntity));
					chatMap.put("chat_entityid", chatEntityId);
					activeChats.put(chatId, chatMap);
					// The whole map, not just this entry, is written back under ACTIVE_CHATS.
					ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
					channelutil.isChannelExists(chatEntityId);
	
				} else {
					Long stautsId = (Long) chatRow.get("STATUS");
					Long senderId = (Long) chatRow.get("SENDERID");
					chatMap.put("status", getChatStatusName(stautsId));
					chatMap.put("sender_id", senderId);
					Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
					Long chat_entityId = (Long)chatRow.get("CHAT_ENTITYID");
					Long chat_groupid = (Long)chatRow.get("GROUPID");
					Long serviceID = (Long)chatRow.get("SERVICEID");
					chatMap.put("chat_entity", getChatEntityString(chat_entity));
					// The entity id wins over the group id, and only one of the two is stored.
					if(chat_entityId != null) {
						chatMap.put("chat_entityid", chat_entityId);
					} else if(chat_groupid != null) {
						chatMap.put("chat_groupid", chat_groupid);
					}
					if(serviceID != null) {
						String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
						chatMap.put("serviceName", serviceName);
					}
					ArrayList usersList = new ArrayList();
					Row chatUserRow = null;
					Iterator chatUsersItr = chatObj.getRows("ChatUsers");
					while (chatUsersItr.hasNext()) {
						chatUserRow = (Row) chatUsersItr.next();
						Long userId = (Long) chatUserRow.get("USERID");
						// Ids are stored as strings, so lookups must compare userId.toString().
						usersList.add(userId.toString());
					}
					chatMap.put("users", usersList);
					activeChats.put(chatId, chatMap);
					ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a cache miss this loads from the database. It returns false only when the load left no
	 * entry.
	 */
	public boolean isChatExists(Long chatId) {
		getOrLoadActiveChatsFromCache();
		if (activeChats.containsKey(chatId)) {
			return true;
		} else {
			addChatMapInfo(chatId);
			if(activeChats.containsKey(chatId)) {
				return true;
			} 
			return false;
		}
	}

	/**
	 * For "channel" chats, channelutil decides membership. For others, the chat must be in the
	 * users list, unless it is "Dropped" and the caller is an SD admin.
	 */
	public boolean isActiveChatUser(Long chatId, Long userId) throws Exception {
		String entityType = getChatEntityType(chatId);
		if("channel".equalsIgnoreCase(entityType)) {
			return channelutil.isActiveChannelUser(getChatEntityId(chatId), userId);
		} else {
			getOrLoadActiveChatsFromCache();
			HashMap chatMap = (HashMap) activeChats.get(chatId);
			if (chatMap == null) {
				addChatMapInfo(chatId);
			}
			chatMap = (HashMap) activeChats.get(chatId);
			if (chatMap == null) {
				return false;
			}
			ArrayList activeUsers = (ArrayList) chatMap.get("users");
			String chatStatus = getChatStatus(chatId);
			if("Dropped".equals(chatStatus)&&HdServiceDeskUtil.getInstance().isSDAdmin()){
				return true;
			}
			return activeUsers.contains(userId.toString());
		}
	}
	/**
	 * Returns null when the chat can't be found or loaded.
	 */
	public String getChatStatus(Long chatId) {
		if (isChatExists(chatId)) {
			HashMap chatMap = (HashMap) activeChats.get(chatId);
			return (String) chatMap.get("status");
		}
		return null;
	}
		
	/**
	 * Builds the live transcript as JSON objects {content, from, type, time}, oldest first.
	 * "action" rows are left out. Attachments also get content_url and attach_size.
	 */
	private JSONArray getMesgTransJSON(Long chatId) throws Exception {

		JSONArray messagesArray = new JSONArray();
		SelectQuery selectQuery = getChatInfoMesgsSelectQuery(chatId.toString());
		Criteria criteria = new Criteria(new Column("Chat_Info", "CHATID"), chatId, QueryConstants.EQUAL);
		criteria = criteria.and(new Column("Chat_Info", "TYPE"), "action", QueryConstants.NOT_EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iter = chatObj.getRows("Chat_Info");
		String mesg = null;
		String type = null;
		String attlink = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		Row chatActionRow = null;
		Long chatInfoId = null;
		Long chatUserId = null;	
		Long time = null;
		Long attach_size = null;
		Long op_id = null;
		Long action_by = null;
		String action_info = null;
		while (iter.hasNext()) {
			chatInfoRow = (Row) iter.next();
			type = (String) chatInfoRow.get("TYPE");
			chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
			chatUserId = (Long) chatInfoRow.get("FROMUSER");
			time = (Long) chatInfoRow.get("TIME");
			if ("text".equals(type)) {
				crit = new Criteria(new Column("ChatMessages", "CHAT_INFOID"), chatInfoId, QueryConstants.EQUAL);
				// Message, note and attachment rows are matched by CHAT_INFOID within the same
				// fetched DataObject.
				chatMsgRow = chatObj.getRow("ChatMessages", crit);
				mesg = (String) chatMsgRow.get("MESSAGE");
			} else if ("note".equals(type)) {
				crit = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, QueryConstants.EQUAL);
				chatNotesRow = chatObj.getRow("ChatNotes", crit);
				mesg = (String) chatNotesRow.get("NOTE");
			} else if ("attachment".equals(type)) {
				crit = new Criteria(new Column("ChatAttachments", "CHAT_INFOID"), chatInfoId, QueryConstants.EQUAL);
				attachmentRow = chatObj.getRow("ChatAttachments", crit);
				Long attid = (Long) attachmentRow.get("ATTACHMENTID");
				// For example, attachment id 42 gives "/api/v3/attachment/42?format=json".
				attlink = "/api/v3/attachment/" + attid + "?format=json";
				// Makes one API call per attachment to read its name and "size.value".
				APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment", attid, null, null, false, false, false, null).result;
				JSONObject attachmentDetails = (JSONObject) apiResult.er.getData();
				mesg = attachmentDetails.getString("name");
				attach_size = attachmentDetails.getJSONObject("size").getLong("value");
			}  
			JSONObject ob = new JSONObject().put("content", mesg).put("from", chatUserId).put("type", type)
					.put("time", time);
			if ("attachment".equals(type)) {
				ob.put("content_url", attlink);
				ob.put("attach_size", attach_size);
			}			
			messagesArray.put(ob);
		}
		return messagesArray;
	}

	/**
	 * Stores the whole transcript as one JSON string in a single Chat_Transcript row.
	 */
	private void addChatTranScriptEntries(Long chatId, JSONArray mesgArray) throws Exception {
		DataObject obj = DataAccessUtil.getInstance().constructDataObject();
		Row chatTranscriptRow = new Row("Chat_Transcript");
		chatTranscriptRow.set("CHATID", chatId);
		chatTranscriptRow.set("CHAT_JSON", mesgArray.toString());
		obj.addRow(chatTranscriptRow);
		DataAccessUtil.getInstance().add(obj);

	}

	private void deleteChatInfoRows(Long chatId) throws Exception {

		try {
			// attachment rows are kept
			Criteria chatCrit = new Criteria(new Column("Chat_Info", "CHATID"), chatId, QueryConstants.EQUAL);
			chatCrit = chatCrit.and(new Criteria(new Column("Chat_Info", "TYPE"), "attachment", QueryConstants.NOT_EQUAL));
			// Failures are logged, not rethrown, so moving a chat still finishes when this delete
			// fails.
			ResourcesUtil.getInstance().delete(chatCrit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on deleting chat_info rows", e);
		}

	}

	/**
	 * Order matters here. The messages are read first and the transcript is saved before the
	 * Chat_Info rows are deleted, or the content would be lost. The request notification and
	 * history entry are written only when the chat has LAST_MESG_INFO and a linked request.
	 */
	public void moveChatDetails(Long chatId, Long userId) throws Exception {
		
		JSONArray messages = getMesgTransJSON(chatId);
		Long reqId = getChatRequestID(chatId);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Chat"));
		selectQuery.addSelectColumn(new Column("Chat", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		Row row = chatObj.getFirstRow("Chat");
		String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
		DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
		if(lastMsgInfo != null && reqId != null){
			Long requesterId = null;
			String requesterIdStr = getChatRequesterID(chatId);
			if(requesterIdStr != null){
				// Throws NumberFormatException if the stored requester id is not numeric.
				requesterId = new Long(requesterIdStr);
			}
			addChatToNotificationsUsingAPI(
					null,
					requesterId,
					"Chat Conversation",
					getWODescriptionContent(messages, false, userId),
					"request", 
					false,
					reqId,
					chatId);
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", reqId);
			historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
			historyRow.set("OPERATION", "CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccessUtil.getInstance().add(woObj);
		}
		addChatTranScriptEntries(chatId, messages);
		deleteChatInfoRows(chatId);
	}

	/**
	 * Collects the "attachment" object of each message. Messages without one are skipped.
	 */
	public JSONArray getAttachmentsFromMessages(JSONArray messages) {
		JSONArray attach = new JSONArray();
		for (Object msg : messages) {
			if (((JSONObject) msg).has("attachment")) {
				attach.put(((JSONObject) msg).getJSONObject("attachment"));
			}
		}
		return attach;
	}

	/**
	 * Renders messages as HTML in one of two input shapes. For closed chats, "time" is {value} and
	 * "from" is {id, name}. Otherwise both are plain longs, and the name is looked up.
	 */
	private String getWODescriptionContent(JSONArray messages, boolean is_closed_chat, Long userId) throws Exception {
		StringBuffer strbuf = new StringBuffer("<div class='w-100per'>");
		int len = messages.length();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		Long fromUserId = null;
		Long time = null;
		String timeSent = null;
		String username = null;
		String type = null;
		for (int i = 0; i < len; i++) {
			type = messages.getJSONObject(i).getString("type");
			String message = messages.getJSONObject(i).getString("content");
			// Text is escaped before links are added, so the anchors added next are the only
			// markup coming from the message.
			message = StringEscapeUtils.escapeHtml4(message);
			String regex = "((?:https?|ssh|ftp|file|notes|ewb|Notes|mailto)://[-a-z-A-Z0-9+&@#/%?=~_|!:,.;]*[-a-z-A-Z0-9+&@#/%=~_|])";
			message = message.replaceAll(regex, "<a  href='$1' target='_blank' rel='noopener noreferrer' class='text-wrap'>$1</a>");
			// Each line becomes its own paragraph for text, or ends with a <br> for notes.
			String[] msgs = message.split("\n");
			if (is_closed_chat) {
				time = messages.getJSONObject(i).getJSONObject("time").getLong("value");
				timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
				fromUserId = messages.getJSONObject(i).getJSONObject("from").getLong("id");
				username = messages.getJSONObject(i).getJSONObject("from").getString("name");
			} else {
				time = messages.getJSONObject(i).getLong("time");
				timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
				fromUserId = messages.getJSONObject(i).getLong("from");
				username = sdUtil.getUserName(fromUserId);
			}
			if (username != null) {
				// Names are HTML-encoded because they are inserted into the markup as-is.
				username = IAMEncoder.encodeHTML(username);
			}
			if ("text".equals(type)) {
				strbuf.append("<div class='chat-convsep'><div><p class='m0'><span class='sb'>" + username + "</span></p></div><div class='mb5 mt5'>");
				int mesg_len = msgs.length;
				for (int lines = 0; lines < mesg_len; lines++) {
					strbuf.append("<p style='margin: 0px;'>" + msgs[lines] + "</p>");
				}
				strbuf.append("</div><div><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div></div>");
			}
			if ("note".equals(type)) {
				strbuf.append("<div class='chat-convsep'><div><p class='m0'><span class='sb'>" + username + "</span></p></div><div class='mb5 mt5'> <img src='../images/added-notes.png' style='height: 14px; width: 14px; padding: 0 0px !important; vertical-align: sub'> <span style='display:inline-table;'>");
				int note_len = msgs.length;
				for (int lines = 0; lines < note_len; lines++) {
					strbuf.append(msgs[lines] + "<br>");
				}
				strbuf.append("</div><div><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div></div>");
			}
			if ("attachment".equals(type)) {
				messages.getJSONObject(i).getString("content_url");
				strbuf.append("<div class='chat-convsep'><div><p class='m0'><span class='sb'>" + username + "</span></p></div><div class='mb5 mt5'><p>"+bnd.getString("sdp.project.historyattribute.attachmentname")+" : " + message + "</p>");
				strbuf.append("</div><div><span style='color: var(--grey-lunar-base); font-size: 12px;'>" + timeSent + "</span></div></div>");
			}
		}
		strbuf.append("</div>");
		return strbuf.toString();
	}

	/**
	 * Returns the first mapped request id. Returns null when there is no mapping or the query
	 * fails.
	 */
	public Long getChatRequestID(Long chatId){
		Long reqID = null;
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatRequestMap"));
			sql.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));
			Criteria crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"),chatId, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			if(chatObj.containsTable("ChatRequestMap")){
				Row chatRow = chatObj.getFirstRow("ChatRequestMap");
				reqID = (Long)chatRow.get("REQUESTID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return reqID;
	}

	/**
	 * Creates the chat, its first active user, the optional first message and the optional request
	 * mapping in one add. Returns {id, server_time, welcome_message[, request_id]}, or null after
	 * logging any error.
	 */
	public  JSONObject startNewChat(JSONObject obj, Long siteId, Long userId, String sessionId, SDPAPIForm apiForm, Long serviceID) throws Exception {
		try {
			boolean isZiaBot = false;
			// Bot chats start as "ongoing", others as "unpicked".
			Long chat_statusid = getChatStatusID("unpicked");
			if ("zia_bot".equalsIgnoreCase(obj.optString("from"))) {
				isZiaBot = true;
				chat_statusid = getChatStatusID("ongoing");
			}
			
			// This one timestamp is used for START, LAST_MESG_TIME and the first user and message
			// TIME, so they are equal.
			long currentTime = new Long(System.currentTimeMillis());
			DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
			Row chatRow = new Row("Chat");
			chatRow.set("START", Long.valueOf(currentTime));
			chatRow.set("STATUS", chat_statusid);
			chatRow.set("TITLE", "");
			chatRow.set("SENDERID", userId);
			chatRow.set("LAST_MESG_TIME",Long.valueOf(currentTime));
			if(serviceID!=null) {
				chatRow.set("SERVICEID", serviceID);
			}
			if(isZiaBot) {
				chatRow.set("CHAT_ENTITY", getZiaChatEntity());
			}
			if (obj.has("message")) {
				// Only an unHTML-trimmed preview, limited to 50, goes into LAST_MESG_INFO. The
				// full text is stored separately.
				String trimmed_str = StringUtil.getInstance().getUnHTMLTrimmedString(obj.getString("message"), 50);
				chatRow.set("LAST_MESG_INFO", getLastMesgInfoObject(userId, Long.valueOf(currentTime), trimmed_str, null).toString());
			}
			// -1 is treated the same as no site, and SITEID is left unset.
			if (siteId != null && siteId != -1l) {
				chatRow.set("SITEID", siteId);
			}
			chatObj.addRow(chatRow);
			Row userStatus = new Row("ChatUsers");
			userStatus.set("USERID", userId);
			userStatus.set("STATUS", "active");
			// Rows reference chatRow's ID before anything is stored. They are all written together
			// by the add at 447.
			userStatus.set("CHATID", chatRow.get("ID"));
			userStatus.set("TIME", Long.valueOf(currentTime));
			chatObj.addRow(userStatus);
			if (obj.has("message")) {
				// For bot chats the entire request JSON is kept in ChatJson, and the bot user is
				// added as a second active member.
				if(isZiaBot) {
					Row chat_Info = new Row("Chat_Info");
					chat_Info.set("CHATID", chatRow.get("ID"));
					chat_Info.set("FROMUSER", userId);
					chat_Info.set("TIME", Long.valueOf(currentTime));
					chat_Info.set("TYPE", "json");
					chatObj.addRow(chat_Info);
					Row chat_messages = new Row("ChatJson");
					chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
					chat_messages.set("JSON", obj.toString());
					chatObj.addRow(chat_messages);
					userStatus = new Row("ChatUsers");
					userStatus.set("USERID", ServiceDeskUtil.getInstance().getZiaBotUser());
					userStatus.set("STATUS", "active");
					userStatus.set("CHATID", chatRow.get("ID"));
					userStatus.set("TIME", Long.valueOf(currentTime));
					chatObj.addRow(userStatus);
				} else {
					Row chat_Info = new Row("Chat_Info");
					chat_Info.set("CHATID", chatRow.get("ID"));
					chat_Info.set("FROMUSER", userId);
					chat_Info.set("TIME", Long.valueOf(currentTime));
					chat_Info.set("TYPE", "text");
					chatObj.addRow(chat_Info);
					Row chat_messages = new Row("ChatMessages");
					chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
					chat_messages.set("MESSAGE", obj.getString("message"));
					chatObj.addRow(chat_messages);
				}
			}
			// A request mapping takes precedence. GROUPID is set only when no "request" is given.
			if (obj.has("request")) {
				Row map = new Row("ChatRequestMap");
				map.set("CHATID", chatRow.get("ID"));
				map.set("REQUESTID", Long.valueOf(obj.getLong("request")));
				chatObj.addRow(map);
			} else if (obj.has("group")) {
				chatRow.set("GROUPID", Long.valueOf(obj.getLong("group")));
			}
			
			DataAccessUtil.getInstance().add(chatObj);
			
			Long chatid = (Long) chatRow.get("ID");
			Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
			// Only non-bot chats notify others of the new chat. Bot chats are registered with the
			// bot user.
			if(!isZiaBot) {
				addChatMap(userId, chatid, getChatEntityString(chat_entity), IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
				intimateNewChat(userId, chatid, chatObj, sessionId, apiForm);
			} else {
				addZiaChatMap(userId, chatid, getChatEntityString(chat_entity), IntegrationUtil.getInstance().getIntegrationServiceName(serviceID), ServiceDeskUtil.getInstance().getZiaBotUser());
			}
			
			// server_time is taken after the insert, so it can be slightly later than START.
			Long current_time = new Long(System.currentTimeMillis());
			JSONObject timeObj = getTimeObject(current_time, userId);
			JSONObject chat_json = new JSONObject().put("id", chatid.toString())
					.put("server_time", timeObj)
					.put("welcome_message", getChatWelcomeMessage(userId, chatid, null));
			if (obj.has("request")) {
				chat_json.put("request_id", obj.getLong("request"));
			}
			return chat_json;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
			return null;
		}
	}

}
