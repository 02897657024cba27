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
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;

	// start-index, count, chatid, sort-order
	private JSONObject getChatInformation(int start,
            int rowCount,
            String chatId,
            String sortType,
            Long userId,
            SDPAPIForm apiForm) throws Exception {
	
		Long activeTechId = null;
		JSONObject obj = new JSONObject();
		try {
				JSONArray messages = new JSONArray();
				SelectQuery selectQuery = getChatInfoSelectQuery(chatId);
				// ChatUsers rows come back ordered by join time. getChatUsersJSON keeps the last
				// qualifying user it meets, so this order decides which technician is reported.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
				Row chatRow = chatObj.getRow("Chat");
				String chatTitle = (String)chatRow.get("TITLE");
				
				Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
				Long chat_entityid = (Long)chatRow.get("CHAT_ENTITYID");
				
				Boolean is_tech_chat = isChatForTechnicians(chat_entity);
				Long last_mesg_time = (Long)chatRow.get("LAST_MESG_TIME");
				String last_mesg_json = (String)chatRow.get("LAST_MESG_INFO");
				Long serviceID = (Long)chatRow.get("SERVICEID");
				String last_chat_mesg = "-";
				if(chatTitle==null) {
						chatTitle="";
				}
				
				Long requesterId = (Long)chatRow.get("SENDERID");
				Long status = (Long)chatRow.get("STATUS");
				Long helpdeskId = (Long)chatRow.get("HELPDESKID");
				String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
				
				JSONObject chatUsersObj = getChatUsersJSON(chatObj, requesterId);
				JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");
				Long workorderId = null;
					Long otherUserId=null;
					// ChatRequestMap is outer-joined, so a chat with no linked request has no such
					// row and request_id stays null.
					if(chatObj.containsTable("ChatRequestMap")) {
						Row mappingRow = chatObj.getRow("ChatRequestMap");
						workorderId = (Long)mappingRow.get("REQUESTID");
					}
				String chatStatus = this.getChatStatusName(status);
				// Completed and dropped chats are read from the stored transcript, other chats
				// from the live Chat_Info tables. The transcript path returns every stored message
				// and does not apply start or rowCount.
				if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)){
					messages = getChatMsgsForCompletedChats(start,rowCount, sortType, chatId, allUsersObj);
				}else
				{
					messages = getChatMsgsForOngoingChats(start,rowCount, sortType, chatId, allUsersObj, null);
				}
				if(chatUsersObj.has("activeTechnician")){
					activeTechId = chatUsersObj.getLong("activeTechnician");
				}
				// The status name is passed a second time through the String overload. That result
				// is what the response exposes and what "unpicked" is compared against below.
				String chat_status_name = this.getChatStatusName(chatStatus);
				String chat_entity_string = this.getChatEntityString(chat_entity);
				if("support_group_chat".equals(chat_entity_string)) {
					chatTitle = this.getChatTitleForSupportGroupChat(chat_entityid, chatTitle);
				}
				obj.put("messages", messages);
				obj.put("request_id", workorderId);
				obj.put("title", chatTitle);
				obj.put("id", chatId);
				obj.put("status", chat_status_name);
				obj.put("is_tech_chat", is_tech_chat);
				obj.put("chat_entity",chat_entity_string);
				obj.put("chat_entityId",chat_entityid);
				obj.put("portalid", helpdeskId);
				obj.put("portal_status", portalStatus);
				if(serviceID!=null) {
					String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
					obj.put("serviceName", serviceName);
				}
				if(last_mesg_time!=null) {
					JSONObject timeObj = this.getTimeObject(last_mesg_time, userId);
					obj.put("last_mesg_time", timeObj);
				}
				if(last_mesg_json!=null) {
					last_chat_mesg = this.getLastMesgString(last_mesg_json, userId, chat_entity_string);
				}
				obj.put("last_chat_mesg", last_chat_mesg);
				if("unpicked".equals(chat_status_name)){
					Long start_time = (Long)chatRow.get("START");
					obj.put("server_current_time", System.currentTimeMillis());
					// The expiry is START plus the wait time. For example, START 1000000 and a
					// wait of 120000 give 1120000. server_current_time is sent with it so the
					// client can measure the remaining time against the server clock.
					obj.put("expiry_time", start_time+this.getChatWaitTime());
					obj.put("is_user_permitted", this.checkIsUserPermitted(new Long(chatId), userId, "pickup"));
				}
				
				// Comparator 1 is not-equal, so this picks the first chat user other than userId.
				// Both requesterId and otherUserId are then overwritten with that user, so
				// "requester" describes the other party in these chats.
				if((is_tech_chat && "technician_chat".equals(chat_entity_string)) || "tech_req_chat".equals(chat_entity_string)){
					// the chat user other than the current user
					Criteria ChatUserCrit = new Criteria(new Column("ChatUsers","CHATID"),new Long(chatId),0);
					ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers","USERID"),userId,1));
					Row chatUserRow = chatObj.getRow("ChatUsers",ChatUserCrit);
					requesterId=(Long)chatUserRow.get("USERID");
					otherUserId=(Long)chatUserRow.get("USERID");
				}
				if(otherUserId!=null){
					obj.put("other_user", this.getChatUserObject(otherUserId,allUsersObj, is_tech_chat));
				}
				obj.put("requester", this.getChatUserObject(requesterId,allUsersObj, is_tech_chat));
				if(activeTechId!=null){
					obj.put("technician", this.getChatUserObject(activeTechId,allUsersObj, is_tech_chat));
				}
				obj.put("is_user_converted", isUserConverted(requesterId, new Long(chatId)));
				this.updateChatNotificationCount(userId, new Long(chatId));
				JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
				Integer chatCount =  chatCountObj.getInt("count");
				obj.put("MISSED_CHAT_COUNT", chatCount);
				
				// apiForm must be non-null whenever this is a technician chat and userId is set.
				if(is_tech_chat && userId!=null)
			{
					String action=apiForm.getSophisticatedOperation();
					// Opening a chat from history does not add it to the session's technician
					// chats.
					if(is_tech_chat && !"from_history".equals(action))
					{
				addTechChatsIntoSession(apiForm, new Long(chatId));
					}
					if("technician_chat".equals(chat_entity_string)) {
						String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);
						boolean is_tech_login_exists = false;
						if(loginName!=null) {
							is_tech_login_exists = true;
						}
						obj.put("is_tech_login_exists", is_tech_login_exists);
					}
			}
		// Every chat type except the two one-to-one types lists all its members. Each member is
		// resolved with technician rules, whatever the chat type.
		if(!"technician_chat".equals(chat_entity_string) && !"requester_chat".equals(chat_entity_string)) {
				JSONArray groupUsersArray = new JSONArray();
				Iterator userIter = chatObj.getRows("ChatUsers");
				
				while(userIter.hasNext()){
					Row chatUserRow = (Row) userIter.next();
					Long groupUserId = (Long)chatUserRow.get("USERID");
					groupUsersArray.put(this.getChatUserObject(groupUserId,allUsersObj, true));
				}
				obj.put("group_users",groupUsersArray);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private JSONArray getChatMsgsForOngoingChats( int start,
            int rowCount,
            String sortType,
            String chatId,
            JSONObject allUsersObj,
            Criteria time_crit) {
		SelectQuery selectQuery = null;
		JSONArray messages = new JSONArray();
		try {
			selectQuery = getChatInfoMesgsSelectQuery(chatId);
			String sdp_user_type = sdUtil.getUserType();
			Criteria crit = new Criteria(new Column("Chat_Info","CHATID"),new Long(chatId),0);
			// The ChatNotes.SHARE test relies on ChatNotes being outer-joined in
			// getChatInfoMesgsSelectQuery. Only notes with SHARE = 1 pass.
			if("Requester".equalsIgnoreCase(sdp_user_type)) {
				// requesters see text, attachments and shared notes only
				Criteria chat_Info_Type_Crit = new Criteria(new Column("Chat_Info","TYPE"),"text", 0);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info","TYPE"),"attachment", 0));
				
				Criteria note_crit = new Criteria(new Column("Chat_Info","TYPE"),"note", 0);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes","SHARE"),1, 0));
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(note_crit);
				crit = crit.and(chat_Info_Type_Crit);
			}
			if(time_crit!=null) {
				crit = crit.and(time_crit);
			}
			selectQuery.setCriteria(crit);
			SortColumn sortby = new SortColumn(Column.getColumn("Chat_Info", "TIME"), true);
			if("D".equals(sortType)) {
				sortby = new SortColumn(Column.getColumn("Chat_Info", "TIME"), false);
			}
			// With a time criterion there is no range and the sort column is never applied, so all
			// matching rows come back in store order.
			if(time_crit==null) {
				// One row more than requested is fetched. For example, start 0 and rowCount 20 ask
				// for 21 rows.
				Range limit = new Range(start,rowCount+1);
                DataAccessUtil.setRangeWithSort(selectQuery, limit, new SortColumn[]{sortby});
			}
			
			
			DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
			messages = getChatInfoMesgsJSON(chatObj, allUsersObj, chatId);
			return messages;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
		
	}
	
	private JSONArray getChatMsgsForCompletedChats(int start_index, int rowCount, String sortType, String chatId, JSONObject chatUsersObj) {
		JSONArray chatjson_arr = new JSONArray();
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
			
			Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"),chatId,0);
			sql.setCriteria(crit);
			
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			Row chatRow = chatObj.getRow("Chat_Transcript");
			String chatjson = (String)chatRow.get("CHAT_JSON");
			chatjson_arr = new JSONArray(chatjson);
			
			int size = chatjson_arr.length();
			// Only "D" reverses the stored order; any other value keeps it. size is taken before
			// the reversal and stays valid because the length is unchanged.
			if("D".equals(sortType)){
				JSONArray msgs = new JSONArray();
				
				for(int i=size-1; i>=0; i--){
					msgs.put(chatjson_arr.get(i));
				}
				chatjson_arr=msgs;
			}
			Long userId = sdUtil.getUserId();
			long ziaUserId = sdUtil.getZiaBotUser();
			JSONObject ziaUserObj=new JSONObject();
			ziaUserObj.put("name", "Zia");
			ziaUserObj.put("id", ziaUserId);
			for(int i=0; i<size; i++){
				// Entries are changed in place: "from" becomes a user object and "time" a time
				// object.
				JSONObject mesgObj = (JSONObject)chatjson_arr.getJSONObject(i);
				Long chatUserId = (Long)mesgObj.getLong("from");
				JSONObject userObj = new JSONObject();
				// The bot user gets a fixed name instead of a lookup. A sender who is not in
				// chatUsersObj gets an id with no name.
				if(chatUserId.equals(ziaUserId))
			{
					userObj=ziaUserObj;
			} else {

				userObj.put("id",chatUserId);
					if(chatUsersObj.has(chatUserId.toString())){
						userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
					}
			}
				mesgObj.put("from", userObj);
				
				Long time = (Long)mesgObj.getLong("time");
				JSONObject timeObj =  this.getTimeObject(time, userId);
				mesgObj.put("time", timeObj);
			}
			
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return chatjson_arr;
	}
	
	/**
	 * requesterId must be non-null, because it is unboxed in the comparison below.
	 */
	public JSONObject getChatUsersJSON(DataObject dob, Long requesterId) throws Exception{
		Iterator chatUsersItr = dob.getRows("ChatUsers");
		Row chatUsersRow = null;
		JSONObject usersObj = new JSONObject();
		JSONObject chatusersList = new JSONObject();
		Long activeTechId=null;
		while(chatUsersItr.hasNext()){
			chatUsersRow = (Row)chatUsersItr.next();
			Long uid = (Long)chatUsersRow.get("USERID");
			String status = (String)chatUsersRow.get("STATUS");
			// The chat user who counts as active technician is any user other than the requester
			// with status active or transfer_inactive. If several qualify, the last one in row
			// order wins; if none does, activeTechnician is stored as null.
			if(uid.longValue()!=requesterId.longValue() && ("active".equals(status) || "transfer_inactive".equals(status))){
				activeTechId = uid;
			}
			usersObj.put(uid.toString(), sdUtil.getUserName(uid));
		}
		chatusersList.put("allUsers", usersObj);
		chatusersList.put("activeTechnician", activeTechId);
		return chatusersList;
	}
	
	private SelectQuery getChatUsersSelectQuery() throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl (chatTable);
		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);
		selectQuery.addSelectColumn(new Column("Chat","ID"));
		selectQuery.addSelectColumn(new Column("Chat","SENDERID"));
		selectQuery.addSelectColumn(new Column("Chat","START"));
		selectQuery.addSelectColumn(new Column("Chat","STATUS"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITYID"));
		selectQuery.addSelectColumn(new Column("Chat","HELPDESKID"));
		selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_TIME"));
		selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_INFO"));
		selectQuery.addSelectColumn(new Column("Chat","TITLE"));
		selectQuery.addSelectColumn(new Column("Chat","SERVICEID"));
		
		selectQuery.addSelectColumn(new Column("ChatUsers","*"));
		return selectQuery;
	}
	
	public SelectQuery getChatInfoSelectQuery(String chatId) throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl (chatTable);
		// Join type 1 is an outer join, so the Chat row is returned even when it has no users or
		// request mapping.
		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);

		Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatWOJoin);
		selectQuery.addSelectColumn(new Column("Chat","*"));
		selectQuery.addSelectColumn(new Column("ChatUsers","*"));
		selectQuery.addSelectColumn(new Column("ChatRequestMap","*"));
		
		Criteria crit = new Criteria(new Column("Chat","ID"),chatId,0);
		selectQuery.setCriteria(crit);
		return selectQuery;
	}
	
	private JSONArray getChatInfoMesgsJSON(DataObject dob, JSONObject chatUsersObj, String chatId) throws Exception{
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		JSONObject usersObj = new JSONObject();
		String msg = "";
		String attlink = "";
		Long attid = null;
		Long chatInfoId = null;
		Long attach_size = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		JSONArray messages = new JSONArray();
		// The portal is derived from the chat id once and used in every attachment link.
		Long rangePortalId=MDHSettings.getInstance().getHelpdeskId(new Long(chatId));	
		// Chat_Info rows are outer-joined to each content table. Only the table that matches the
		// row's TYPE is read, so that row must exist there or getRow yields null.
		Iterator iter = dob.getRows("Chat_Info");
		Long userId = sdUtil.getUserId();
		while(iter.hasNext()){
			chatInfoRow = (Row)iter.next();
			String type = (String)chatInfoRow.get("TYPE");
			chatInfoId = (Long)chatInfoRow.get("CHAT_INFOID");
			if("text".equals(type)){
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatMessages",crit);
				msg=(String)chatMsgRow.get("MESSAGE");
			}
			else if("json".equals(type)){
				crit = new Criteria(new Column("ChatJson","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatJson",crit);
				msg=(String)chatMsgRow.get("JSON");
			}
			else if("note".equals(type)){
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,0);
				chatNotesRow = dob.getRow("ChatNotes",crit);
				msg=(String)chatNotesRow.get("NOTE");
			}
			else if("attachment".equals(type)){
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,0);
				attachmentRow = dob.getRow("ChatAttachments",crit);
				attid = (Long)attachmentRow.get("ATTACHMENTID");
				// For example, attachment 42 in portal 7 gives
				// "/api/v3/attachment/42?format=json&PORTALID=7".
				attlink="/api/v3/attachment/"+attid+"?format=json&PORTALID="+rangePortalId;
				// Name and size come from the attachment API, one call per attachment message.
				APIResult apiResult=SDPAPIUtil.invokeGetAPI("attachment", attid, null,null,  false, false, false,null).result;
				JSONObject attachmentDetails = (JSONObject)apiResult.er.getData();
				msg = attachmentDetails.getString("name");
				attach_size = attachmentDetails.getJSONObject("size").getLong("value");
			}
			JSONObject userObj = new JSONObject();
			Long chatUserId = (Long)chatInfoRow.get("FROMUSER");
			userObj.put("id", chatUserId);
			// Senders who are no longer chat users are looked up once and added to the shared map.
			// The caller's allUsersObj therefore gains these names too.
			if(chatUsersObj!=null && !chatUsersObj.has(chatUserId.toString())){
				chatUsersObj.put(chatUserId.toString(), sdUtil.getUserName(chatUserId));
			}
			if(chatUsersObj!=null && chatUsersObj.has(chatUserId.toString())){
				userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
			}
			
			Long time = (Long)chatInfoRow.get("TIME");
			JSONObject timeObj = this.getTimeObject(time, userId);
			JSONObject ob = new JSONObject().put("content", msg).put("from", userObj).put("type", type).put("chat_infoid", chatInfoId).put("time", timeObj);
			if("attachment".equals(type))
			{
				ob.put("content_url", attlink);
				ob.put("attach_size", attach_size);
			}
			messages = messages.put(ob);
		}
		return messages;
		
	}

	private SelectQuery getChatInfoMesgsSelectQuery(String chatId) throws Exception{
		Table chatInfoTable = new Table ("Chat_Info");
		String sdp_user_type = sdUtil.getUserType();
		SelectQuery selectQuery = new SelectQueryImpl (chatInfoTable);
		Join chatMsgsJoin = new Join("Chat_Info", "ChatMessages", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatMsgsJoin);
		// CHAT_ACTIONS joins on CHAT_INFO_ID, not CHAT_INFOID like the other tables.
		Join chatActionsJoin = new Join("Chat_Info", "CHAT_ACTIONS", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFO_ID"}, 1);
		selectQuery.addJoin(chatActionsJoin);
		Join chatJsonJoin = new Join("Chat_Info","ChatJson", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1 );
		selectQuery.addJoin(chatJsonJoin);
		Join chatNotesJoin = new Join("Chat_Info","ChatNotes", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1 );
		selectQuery.addJoin(chatNotesJoin);
		selectQuery.addSelectColumn(new Column("ChatNotes", "*"));
		selectQuery.addSelectColumn(new Column("ChatMessages","*"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","OPERATION_ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_BY"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_INFO"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","CHAT_INFO_ID"));
		selectQuery.addSelectColumn(new Column("ChatJson","*"));
		selectQuery.addSelectColumn(new Column("Chat_Info","*"));
		selectQuery.addSelectColumn(new Column("ChatAttachments","*"));
		// ChatAttachments is outer-joined like the other content tables, so each Chat_Info row
		// appears once whatever its type.
		Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatAttachmentsJoin);
		return selectQuery;
	}
	
	@SuppressWarnings("deprecation")
	private JSONObject getChatUserObject(Long id, JSONObject allUsersObj, boolean is_tech_chat) throws Exception{
		JSONObject userObj = new JSONObject();
		userObj.put("id",id);
		// The name comes from the chat's user map when present; otherwise it is looked up.
		if(allUsersObj!= null && allUsersObj.has(id.toString())){
			userObj.put("name", allUsersObj.getString(id.toString()));
		}else{
			userObj.put("name", sdUtil.getUserName(id));
		}
		String userType = ServiceDeskUtil.getInstance().getUserType(id);
		String status = "offline";
		// A technician is online only if marked available and also logged in. A requester only
		// needs to be logged in. Any other user type is always reported offline.
		if("Technician".equals(userType)){
			if(techUtil.isTechnicianOnline(id, userType) && notifUtil.isUserLoggedIn(id.toString())) {
				status = "online";
			}
		}
		if("Requester".equals(userType)){
				if(notifUtil.isUserLoggedIn(id.toString()))
				status = "online";
			
		}
		
		userObj.put("status", status);
		return userObj;

	}
	
	
	
}
