package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {
	private NotificationUtil notifUtil = null;
	private ResourcesUtil resutil = null;
	private ChannelUtil channelutil = null;
	private ServiceDeskUtil sdUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;
	private Map<Long, HashMap> activeChats;

	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

	/**
	 * Builds a one-element array whose single key ("chat", "title", "newuser", "addeduser", ...)
	 * tells getActionMessage which arguments to format. An unrecognized type yields an empty
	 * array.
	 */
	private JSONArray getActioninfo(String type, Long userId, Long chatId, Long newMemId, String newTitle, JSONArray newusers) {
		JSONArray actionInfo = new JSONArray();
		String user = "${"+userId+"}";
		JSONObject temp = new JSONObject();
		switch(type) {
		case "chat.action.add.chat":
			temp.put("chat", chatId);
			actionInfo.put(temp);
			break;
		case "chat.action.picked.chat":
			temp.put("chat", chatId);	
			actionInfo.put(temp);
			break;
		case "chat.action.rename.chat":
			temp.put("title", newTitle);
			actionInfo.put(temp);
			break;
		case "chat.action.pin.message":
			temp.put("chat", chatId);
			actionInfo.put(temp);	
			break;
		case "chat.new.member.joined":
			temp.put("chat", chatId);
			actionInfo.put(temp);		
			break;
		case "chat.new.member.leftgroup":
			temp.put("chat", chatId);
			actionInfo.put(temp);			
			break;
		case "chat.closed.by":
			temp.put("chat", chatId);
			actionInfo.put(temp);			
			break;
		case "chat.transfer.accepted.by":
			temp.put("newuser", newMemId);
			actionInfo.put(temp);			
			break;
		case "chat.transfer.requested.rejected":
			temp.put("newuser", userId);
			actionInfo.put(temp);			
			break;
		case "chat.new.member.added.by":
			// A single added user is stored as "addeduser"; with no single id, the whole array
			// goes under "addedusers".
			if(newMemId != null) {
				temp.put("addeduser", newMemId);	
			}
			else {
				temp.put("addedusers", newusers);
			}
			actionInfo.put(temp);			
			break;
		case "chat.new.member.removed.by":
			temp.put("removeduser", newMemId);
			actionInfo.put(temp);			
			break;
		case "chat.action.drop.transfer":
			temp.put("newuser", newMemId);
			actionInfo.put(temp);		
			break;	
		case "chat.transfered.to":
			temp.put("newuser", newMemId);
			actionInfo.put(temp);		
			break;		
		case "chat.action.permissions.updated":
			temp.put("chat", chatId);
			actionInfo.put(temp);		
			break;		
		case "chat.action.info.edited":
			temp.put("chat", chatId);
			actionInfo.put(temp);		
			break;
		case "chat.action.channel.archive":
			temp.put("chat", chatId);
			actionInfo.put(temp);		
			break;
		case "chat.action.channel.unarchive":
			temp.put("chat", chatId);
			actionInfo.put(temp);		
			break;
		case "chat.action.channel.trash":
			temp.put("chat", chatId);
			actionInfo.put(temp);		
			break;
		case "chat.action.channel.restore":
			temp.put("chat", chatId);
			actionInfo.put(temp);		
			break;
		case "chat.action.asset.rdc":
			temp.put("resourceName", newTitle);
			actionInfo.put(temp);
			break;
			case "chat.group.transfer.requested.rejected":
				temp.put("groupName", newTitle);
				actionInfo.put(temp);
				break;
		}
		return actionInfo;
	}
	
	public void addChatAction(String type,Long userId,Long chatId,Long newMemId, String newTitle, JSONArray newusers) throws Exception {
		
		Long opId = this.getChatOperationId(type);
		JSONArray actioninfo = getActioninfo(type,userId,chatId,newMemId,newTitle,newusers);
		
		// The Chat_Info row and its CHAT_ACTIONS row go into one DataObject and are added by one
		// call. CHAT_ACTIONS links to the Chat_Info row through CHAT_INFOID.
		DataObject actionObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("Chat_Info");
		row.set("CHATID", chatId);
		row.set("FROMUSER", userId);
		row.set("TIME", System.currentTimeMillis());
		row.set("TYPE", "action");
		actionObj.addRow(row);

		Row row2 = new Row("CHAT_ACTIONS");
		row2.set("OPERATION_ID",opId);
		row2.set("CHAT_INFO_ID", row.get("CHAT_INFOID"));
		row2.set("ACTION_BY",userId);
		row2.set("ACTION_INFO",actioninfo);
		actionObj.addRow(row2);
		resutil.add(actionObj);
		// Of all action types, only an info edit is pushed live to chat members here.
		if("chat.action.info.edited".equals(type)) {
			intimateNewChatAction("edited_channel", userId, chatId, actioninfo);
		}
	}
	public Long getChatIdForChannel(Long channelId) throws Exception {
		Long chatId = null;
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
		selectQuery.addSelectColumn(Column.getColumn("Chat","ID"));
		selectQuery.addSelectColumn(Column.getColumn("Chat","CHAT_ENTITY"));
		selectQuery.addSelectColumn(Column.getColumn("Chat","CHAT_ENTITYID"));
		Criteria cri = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), getChatEntityNumber("channel"), 0);
		cri = cri.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITYID"), channelId, 0));
		selectQuery.setCriteria(cri);
		DataObject chatDo = ResourcesUtil.getInstance().get(selectQuery);
		// Returns null when no chat exists for the channel; if several match, the first row is
		// used.
		if(chatDo.containsTable("Chat")) {
			Row chatRow = chatDo.getFirstRow("Chat");
			chatId = chatRow.getLong("ID");
		}
		return chatId;
	}

	public void removeUserFromChat(Long chatId,Long userId,Long loggedInUserId) {
		try{
			// A null chatId does nothing. Errors are logged and not rethrown.
			if(chatId != null) {
				Criteria chatCrit = new Criteria(Column.getColumn("ChatUsers","CHATID"),(Long)chatId,0);
				Criteria userCrit = new Criteria(Column.getColumn("ChatUsers","USERID"),(Long)userId,0);
				chatCrit = chatCrit.and(userCrit);
				// The membership row is deleted before members are notified and the user is
				// dropped from the in-memory chat.
				DataAccessUtil.getInstance().delete(chatCrit);
				intimateAddRemoveMember(chatId, loggedInUserId, userId,"member_removed");
				removeChatUser(userId.toString(),chatId);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception Occured while removing user from channel chat:",e);
		}
	}

	public String getChatOperationName(Long op_id) throws Exception{
		
		HashMap chatOpsObj = getChatOperationsDOFromCache();

		return (String) chatOpsObj.get(op_id);
	}
	public String generateProfilelink(Long userId,Long sessionUser) throws Exception {
		return generateProfilelink(userId, sessionUser, null);
	}
	public String generateProfilelink(Long userId,Long sessionUser, String from) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(sessionUser);
		String URL = null;
		String userName = null;
		// The viewer's own entry becomes the localized "you" text with no link, but only when no
		// "from" context is given. Mentions always get a link.
		if (sessionUser.equals(userId) && from == null) {
			userName = bnd.getString("sdp.common.you");
			return userName;
		}
		userName = ServiceDeskUtil.getInstance().getUserName(userId);
		// Mentions use the extra "p0 mb0" classes; otherwise the markup is the same. The id is a
		// Long and the name is HTML-encoded.
		if ("mentions".equals(from)) {
				URL = "<a data-type='userProfile' data-userid='"+userId+"' href=\"/\"><span class=\"text-link p0 mb0\">"+ IAMEncoder.encodeHTML(userName)+"</span></a>";
		} else {
			URL = "<a data-type='userProfile' data-userid='"+userId+"' href=\"/\"><span class=\"text-link\">"+ IAMEncoder.encodeHTML(userName)+"</span></a>";
		}
        return URL;
	}

	public String getActionMessage(Long sessionUser, JSONObject actionObj) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(sessionUser);
		Long actionBy = actionObj.getJSONObject("action_by").getLong("id");
		String actionInfo = actionObj.getString("action_info");
		JSONArray arr = new JSONArray(actionInfo);
		Long operationId = actionObj.getJSONObject("operation").getLong("id");
		String operationName = getChatOperationName(operationId);
		String byParam = null;
		String actionMessage = null;
		byParam = generateProfilelink(actionBy, sessionUser);
		// Only a one-element action array is formatted. An empty array, which getActioninfo
		// returns for an unknown type, yields a null message.
		if(arr.length() == 1) {
			JSONObject action = arr.getJSONObject(0);
			// Keys are tested in this order and the first match wins. The key written by
			// getActioninfo decides which arguments the bundle string gets.
			if(action.has("chat")) {
				actionMessage = bnd.getString(operationName, new Object[]{byParam});
			}
			else if(action.has("title")) {
				actionMessage = bnd.getString(operationName, new Object[]{byParam, IAMEncoder.encodeHTML(action.getString("title"))});
			}
			else if(action.has("newuser")) {
				Long user1 = action.getLong("newuser");
				String param2 = null;
				param2 = generateProfilelink(user1, sessionUser);
				actionMessage = bnd.getString(operationName, new Object[]{param2});
			}
			else if(action.has("addeduser")) {
				Long user1 = action.getLong("addeduser");
				String param2 = null;
				param2 = generateProfilelink(user1, sessionUser);
				actionMessage = bnd.getString(operationName, new Object[]{byParam, param2});
			}
			else if (action.has("removeduser")){
				Long user1 = action.getLong("removeduser");
				String param2 = null;
				param2 = generateProfilelink(user1, sessionUser);
				actionMessage = bnd.getString(operationName, new Object[]{byParam, param2});
			}
			else if(action.has("addedusers")) {
				// addedusers - multiple
				JSONArray users = action.getJSONArray("addedusers");
				ArrayList usersList = new ArrayList();
				int len = users.length();
				String param2 = "";
				for(int i = 0; i<len; i++){
                   usersList.add(users.getLong(i));
                }
				// All added users are fetched in one query, then each link is built from that
				// DataObject instead of one lookup per user.
				DataObject usersDo = getUsersDoForActionMessage(usersList);
				ArrayList usersListWithProfileLink = new ArrayList();
				for(int index = 0; index < len; index++ ){
					usersListWithProfileLink.add(generateProfilelinkFromUserDo(users.getLong(index), sessionUser, usersDo));
                }
				String usersString = usersListWithProfileLink.toString();
				// List.toString gives "[a, b]"; stripping the first and last character leaves "a,
				// b". For two links L1 and L2, param2 becomes "L1, L2".
				param2 = usersString.substring(1, usersString.length()-1);
				actionMessage = bnd.getString(operationName, new Object[]{byParam, param2});
			} else if(action.has("resourceName")) {
				actionMessage = bnd.getString(operationName, new Object[]{byParam,IAMEncoder.encodeHTML(action.getString("resourceName"))});
			} else if(action.has("groupName")) {
				actionMessage = bnd.getString(operationName, new Object[]{IAMEncoder.encodeHTML(action.getString("groupName"))});
			}
		}
		return actionMessage;
	}

	public void intimateNewChatAction(String type,Long from_userId,Long chatId, JSONArray actioninfo) throws Exception{

		Long channelId;
		// Fills activeChats; the containsKey check below depends on it being loaded first.
		getOrLoadActiveChatsFromCache();

		// Chats not in the active set get no live notification.
		if(activeChats.containsKey(chatId)) {
			channelId = this.getChatEntityId(chatId);
			ArrayList chatUsers = new ArrayList();
			chatUsers = ChannelUtil.getInstance().getChanneluserslist(channelId);
			try{
				// Cloning and clearing gives an empty list of the same type. It is refilled with
				// the user ids as strings, the form handed to sendUserMessage.
				ArrayList chatUsersClone = (ArrayList) chatUsers.clone();
				chatUsersClone.clear();
				int users_len = chatUsers.size();

				for(int i =0; i<users_len; i++) {
					Long s = (Long)chatUsers.get(i);
					String v = String.valueOf(s);
					chatUsersClone.add(v);
				}
				JSONObject userObj = new JSONObject();

				JSONObject byUserObj = new JSONObject();
				byUserObj.put("id", from_userId);
				byUserObj.put("name", sdUtil.getUserName(from_userId));
				JSONArray sendActionInfo = new JSONArray();
				userObj.put("by_user",byUserObj);
				userObj.put("action_info",actioninfo);

				Message mesg = new Message(userObj.toString(),5000L,from_userId.toString(),"chat",type,chatId.toString());
				NotificationServlet.sendUserMessage(chatUsersClone, mesg);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public JSONObject performChatOperation(String action, JSONObject inputObj, Long userId, Long chatId, SDPAPIForm apiForm) throws Exception {
		JSONObject returnObj = new JSONObject();
		String result = "error";
		String operationMesg = null;
		if("transfer".equals(action)) {
			String chat_status = getChatStatus(chatId);
			// Only a running chat that is not a technician chat and not a "tech_req_chat" can be
			// transferred; anything else gets the generic transfer warning.
			if("Running".equals(chat_status) && !isChatForTechnicians(chatId) && !"tech_req_chat".equals(getChatEntityType(chatId))) {
				// A transfer message still held in memory for this chat means a transfer is
				// already pending, so a second one is refused.
				Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				if(msg!=null){
					operationMesg = "api.chat.tranfer.chat.warning.message";
				} else {
					if(checkIsUserPermitted(chatId, userId, action)) {
						long toUserId = inputObj.getLong("technician");
						if(isChatEnabledForTheUser(toUserId)) {
							// The target must be a technician, logged in and online as a
							// technician all at once. Failing any one check gives the same warning
							// message.
							if("Technician".equals(sdUtil.getUserType(toUserId)) && notifUtil.isUserLoggedIn(Long.toString(toUserId)) && techUtil.isTechnicianOnline(toUserId, "Technician")) {
								transferChat(chatId, userId, toUserId);
								operationMesg = "api.chat.transfer.chat.success";
								result = "success";
							}
							else {
								operationMesg = "api.chat.user.transfer.warning.message";
							}
						}
						else {
							operationMesg = "api.chat.user.chat.disabled.message";
						}
					} else {
						operationMesg = "api.chat.operation.not.allowed";
					}
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}
		// Any action other than "transfer" falls through and returns result "error" with a null
		// operation message.
		returnObj.put("result", result);
		returnObj.put("operation_message", operationMesg);
		return returnObj;
	}

	private void transferChat(Long chatId, Long fromUserId, Long toUserId) throws Exception {
		try{
			// The sender is marked "transfer_inactive" and the target "transfer_idle" before the
			// notification goes out. Exceptions are only printed, so performChatOperation still
			// reports success if this step fails.
			this.addChatUsers(chatId, fromUserId, "transfer_inactive", toUserId, "transfer_idle");
			intimateTransferChat(fromUserId, chatId, toUserId,false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private JSONArray getAllMembersForChat(Long chatId) throws Exception {
        JSONArray usersJsonArray = new JSONArray();
		SelectQueryImpl usersQuery = new SelectQueryImpl(Table.getTable("ChatUsers"));
		Column chatUsersIdCol = Column.getColumn("ChatUsers","ID");
        Column userIdCol = Column.getColumn("ChatUsers","USERID");
		userIdCol.distinct();
        usersQuery.addSelectColumn(chatUsersIdCol);
		usersQuery.addSelectColumn(userIdCol);
		Criteria chatCrit = new Criteria(Column.getColumn("ChatUsers","CHATID"),chatId,0);
		usersQuery.setCriteria(chatCrit);
		DataObject dataObject = resutil.get(usersQuery);
		// One JSON entry (id and name) per ChatUsers row returned for the chat.
		Iterator iter = dataObject.getRows("ChatUsers");
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			Long userId=(Long) row.getLong("USERID");
			JSONObject newUserObj = new JSONObject();
			newUserObj.put("id",userId);
			newUserObj.put("name",sdUtil.getUserName(userId));
			usersJsonArray.put(newUserObj);
        }
        return usersJsonArray;
    }


	public void closeRequesterChatsforTheUser(Long userId)throws Exception {
        Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl(chatTable);
		// Chats that are not channels have no CHANNEL row, so this join must keep them in the
		// result.
		Join chatUsersJoin = new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},1);
		Join channelsJoin = new Join("Chat","CHANNEL",new String[]{"CHAT_ENTITYID"},new String[]{"ID"},1);
		selectQuery.addJoin(chatUsersJoin);
		selectQuery.addJoin(channelsJoin);
		// Only the user's active memberships in ongoing requester, tech-requester or channel chats
		// are picked up.
		Criteria crit = new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",0);
		crit = crit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0));
		crit = crit.and(new Criteria(Column.getColumn("Chat","STATUS"),this.getChatStatusID("ongoing"),0));
		Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),new long[]{this.getChatEntityNumber("requester_chat").intValue(),this.getChatEntityNumber("tech_req_chat").intValue(),this.getChatEntityNumber("channel").intValue()},8);
		crit = crit.and(chatTypeCrit);
		selectQuery.setCriteria(crit);
		selectQuery.addSelectColumn(new Column("Chat","ID"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITYID"));
		selectQuery.addSelectColumn(new Column("CHANNEL","ID"));
		selectQuery.addSelectColumn(new Column("CHANNEL","TYPE"));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		if(!chatObj.isEmpty()){
			Iterator iter = chatObj.getRows("Chat");
			while(iter.hasNext()){
				Row chatRow = (Row)iter.next();
				Long chatId = (Long)chatRow.get("ID");
				Integer chatEntity = (Integer)chatRow.getInt("CHAT_ENTITY");
				// remove the user from the channel chat
				if(this.getChatEntityNumber("channel").equals(chatEntity)) {
					Long chatEntityId=(Long)chatRow.getLong("CHAT_ENTITYID");
					// The channel row is taken only when the channel was not created by this user;
					// a creator is never removed from their own channel.
					Criteria channelCrit = new Criteria(Column.getColumn("CHANNEL","ID"),chatEntityId,0).and(new Criteria(Column.getColumn("CHANNEL","CREATED_BY"),userId,1));
					Row channelRow = chatObj.getRow("CHANNEL",channelCrit);
					if(channelRow != null) {
						channelutil = ChannelUtil.getInstance();
						Long channelId = channelRow.getLong("ID");
						JSONArray criteria = channelutil.getChannelCriteria(channelId);
						// A member is removed only when the channel has criteria and the user no
						// longer meets them. The removal runs as the system user.
						if(criteria != null){
							boolean isSatisfied = channelutil.isChannelCriteriaSatisfied(userId, criteria);
							if(!isSatisfied) {
								JSONObject inputdata = new JSONObject();
								JSONObject userObj = new JSONObject();
								JSONObject user = new JSONObject().put("id",userId);
								userObj.put("user",user);
								inputdata.put("chat",userObj);
								APIResult result = SDPAPIUtil.invokeConvenienceOperation("chat",chatId,null, EntityOperation.UPDATE, inputdata, Long.valueOf(sdUtil.getSystemUser().longValue()), "remove_member", null, true, false, false,false, null,false).result;
							}
						}
					}
				}
				// close the chat
				else {
				    // Every non-channel chat is closed outright, acting as the user.
				    APIResult result = SDPAPIUtil.invokeConvenienceOperation("chat",chatId,"chats/"+chatId+"/close",EntityOperation.UPDATE, null, userId,"close", null, true, true, false, false, null,false).result;
				}
			}

		}
    }

	public void closeRequesterChatsforTheUserInAllPortals(Long userId)throws Exception {

        // The thread-local helpdesk is switched for each portal, so the caller's helpdesk is saved
        // here and restored in finally.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
			for(Iterator it = helpdesks.keySet().iterator(); it.hasNext();) {
				Long helpdeskId = (Long) it.next();
				MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
				// The first exception stops the loop, so the remaining portals are not processed;
				// it is logged, not rethrown.
				closeRequesterChatsforTheUser(userId);
			}
		}catch (Exception e) {

			logger.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
		}
		finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
    }
}
