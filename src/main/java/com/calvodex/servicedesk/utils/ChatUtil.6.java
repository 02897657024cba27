package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ChatUtil {
    private NotificationUtil notifUtil = null;
    private ChannelUtil channelutil = null;
    private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	private Map<Long, HashMap> activeChats;

	/**
	 * Marks the chat's status row; the FINISH time is stamped only for "completed". A missing chat
	 * is a silent no-op, and any failure is logged and swallowed, so callers never see an
	 * exception.
	 */
	public void updateChatStatus(Long chatId, String status) throws Exception {
		try {
			// Taken before the query, so FINISH records when the call was made, not when the
			// update lands.
			long currentTime = new Long(System.currentTimeMillis());
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));
			Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
			sql.setCriteria(crit);
			DataObject chatDO = DataAccessUtil.getInstance().get(sql);

			if (chatDO.isEmpty()) {
				return;
			}
			Row row = chatDO.getRow("Chat");
			row.set("STATUS", getChatStatusID(status));
			if (status.equals("completed")) {
				row.set("FINISH", new Long(currentTime));
			}
			chatDO.updateRow(row);
			DataAccessUtil.getInstance().update(chatDO);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}

	}

	private void addChatUser(Long userId, Long chatId, String status) throws Exception {
		Row userStatus = new Row("ChatUsers");
		userStatus.set("USERID", userId);
		userStatus.set("STATUS", status);
		userStatus.set("CHATID", chatId);
		userStatus.set("TIME", new Long(System.currentTimeMillis()));
		DataObject obj = DataAccessUtil.getInstance().constructDataObject();
		obj.addRow(userStatus);
		DataAccessUtil.getInstance().add(obj);
	}

	public void makeUserInactive(Long userId, Long chatId) throws Exception
    {	
			UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ChatUsers");
			Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, 0));
			// Only rows still marked active are flipped, so rows already inactive or with other
			// statuses keep their value.
			crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2));
			updtQueryImpl.setCriteria(crit);
			updtQueryImpl.setUpdateColumn("STATUS", "inactive");
			ResourcesUtil.getInstance().update(updtQueryImpl);
    }

	private void addChatUsers(Long chatId, Long firstUserId, String firstStatus, Long secondUserId, String secondStatus)
			throws Exception {
		DataObject obj = DataAccessUtil.getInstance().constructDataObject();
		Row userStatus = new Row("ChatUsers");
		userStatus.set("USERID", firstUserId);
		userStatus.set("STATUS", firstStatus);
		userStatus.set("CHATID", chatId);
		userStatus.set("TIME", new Long(System.currentTimeMillis()));
		obj.addRow(userStatus);
		Row userStatus1 = new Row("ChatUsers");
		userStatus1.set("USERID", secondUserId);
		userStatus1.set("STATUS", secondStatus);
		userStatus1.set("CHATID", chatId);
		// The second row is stamped 1 ms after the first, so ordering by TIME always puts the
		// first user before the second.
		userStatus1.set("TIME", new Long(new Long(System.currentTimeMillis()).longValue() + 1l));
		obj.addRow(userStatus1);
		DataAccessUtil.getInstance().add(obj);
	}

	/**
	 * Returns the new CHAT_INFOID, or null if anything fails; exceptions are printed and not
	 * rethrown.
	 */
	private Long addNewMessage(JSONObject mesgObj, Long userId, Long chatId, SDPAPIForm apiForm, Long server_current_time,
			String trimmed_str, String chat_message_time) throws Exception {
		try {
			boolean isPublicNote = false;
			boolean intimateTech = true;
			String mesgType = mesgObj.getString("type");
			DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
			Row chatInfoRow = new Row("Chat_Info");
			chatInfoRow.set("CHATID", chatId);
			chatInfoRow.set("TIME", server_current_time);
			chatInfoRow.set("FROMUSER", userId);
			chatInfoRow.set("TYPE", mesgType);
			String message = mesgObj.getString("message");
			dataObj.addRow(chatInfoRow);
			// "text" and "json" are tested separately, and "note" only when the type is not
			// "json". Any other type stores just the Chat_Info row.
			if (mesgType.equals("text")) {
				Row mess = new Row("ChatMessages");
				// Child rows take CHAT_INFOID from the parent row in the same DataObject, so
				// parent and children are added in one call.
				mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
				mess.set("MESSAGE", message);
				dataObj.addRow(mess);
			}
			if (mesgType.equals("json")) {
				Row mess = new Row("ChatJson");
				mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
				JSONObject json = mesgObj.getJSONObject("json");
				mess.set("JSON", json.toString());
				dataObj.addRow(mess);
				// JSON messages are stored but never forwarded to technicians.
				intimateTech = false;
			} else if ("note".equals(mesgType)) {
				Row notes = new Row("ChatNotes");
				notes.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
				notes.set("NOTE", message);
				if (mesgObj.has("public")) {
					isPublicNote = mesgObj.getBoolean("public");
				}
				// SHARE is "1" only when "public" is present and true; a missing flag gives a
				// private note.
				notes.set("SHARE", ((isPublicNote == false) ? "0" : "1"));
				dataObj.addRow(notes);
			}
			DataAccessUtil.getInstance().add(dataObj);
			// Runs after the message rows are added, so the chat's last-message time and preview
			// match the stored message.
			UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Chat");
			updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, 0));
			updtQueryImpl.setUpdateColumn("LAST_MESG_TIME", server_current_time);
			updtQueryImpl.setUpdateColumn("LAST_MESG_INFO",
					getLastMesgInfoObject(userId, server_current_time, trimmed_str, null).toString());
			DataAccessUtil.getInstance().update(updtQueryImpl);
			final Long chat_infoId = (Long) chatInfoRow.get("CHAT_INFOID");
			if (intimateTech) {
				this.intimateChatMessage(chat_infoId, userId, chatId, message, mesgObj.getString("type"), isPublicNote,
						apiForm, null, null, server_current_time, trimmed_str, chat_message_time);
			}
			return (Long) chatInfoRow.get("CHAT_INFOID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public boolean checkIsUserPermitted(Long chatId, Long userId, String action) throws Exception
	{
		// Listed technicians on the pending "new_chat_request" may pick up or drop. A drop is
		// otherwise allowed for an active chat user. A pickup by anyone else falls through to
		// false.
		if("pickup".equals(action) || "drop".equals(action))
		{
			Message msg=notifUtil.getChatMemoryMessage(chatId.toString(),"new_chat_request");
			if(msg !=null)
			{
				ArrayList techList = msg.getTechList();
				if(techList.contains(userId.toString())) 
				{
					return true;
				}
					
			}
			if("drop".equals(action)){
				return this.isActiveChatUser(chatId,userId);
			}
		}
		if("new_message".equals(action) || "chat_access".equals(action))
		{	
			boolean isActviveUser = false;
			boolean isChannelPermitted = false;
			String chat_entity = getChatEntityType(chatId);
			String userType =  sdUtil.getUserType(userId);

			if("technician_chat".equals(chat_entity) || "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity))
			{
				isActviveUser = this.isActiveChatUser(chatId,userId);
				if(!"Technician".equals(sdUtil.getUserType(userId)))
				{
					isActviveUser = false;
				}
			}
			if("channel".equals(chat_entity))
			{	
				Long channelId = this.getChatEntityId(chatId);
				isActviveUser = channelutil.checkIfUserPermittedForAction(channelId,userId,"post_message");
				isChannelPermitted = isActviveUser;
			}
			else
			{
				isActviveUser =this.isActiveChatUser(chatId,userId);
			}	
			String chatStatus=getChatStatus(chatId);
			// A completed chat blocks posting. With "chat_access", collaborator, tech_req and
			// requester chats stay readable after completion.
			boolean chatAccessCheck = "Completed".equals(chatStatus);
			if("chat_access".equals(action)){
				chatAccessCheck = chatAccessCheck && !"collaborators_chat".equals(chat_entity) && !"tech_req_chat".equals(chat_entity) && !"requester_chat".equals(chat_entity);
			}
			else if("requester_chat".equals(chat_entity) || "technician_chat".equals(chat_entity) || "tech_req_chat".equals(chat_entity)){
				// In requester chats the other party is the sender. Otherwise it is the last
				// listed user who is not the caller. If that user is converted, the caller may not
				// post.
				Long otherUserId = getChatSenderId(chatId);
				ArrayList activeUsers = getChatUsers(chatId);
				if(!"requester_chat".equals(chat_entity)){
					for (int i = 0; i < activeUsers.size(); i++) {
						Long memId = Long.valueOf(activeUsers.get(i).toString());
						if (!userId.equals(memId)) {
							otherUserId = memId;
						}
					}
				}
				if(isUserConverted(otherUserId, chatId)){
					isActviveUser = false;
				}
			}
			if(chatAccessCheck || "Dropped".equals(chatStatus))
			{				
				isActviveUser=false;
			}
			// Zia bot chats skip the per-user chat-enabled settings.
			if(!"ziabot_chat".equals(chat_entity) && !isChatEnabled(userId, userType))
			{
				isActviveUser=false;
			}
			// For channels only the channel's post permission counts; the status and settings
			// checks above do not change the result.
			isActviveUser="channel".equals(chat_entity) ? isChannelPermitted : isActviveUser;
			return isActviveUser;
		}
		else if("transfer".equals(action))
		{
			String userType =  HdServiceDeskUtil.getInstance().getUserType();

			// Technicians who are active in the chat may always transfer. Other active users may
			// transfer only Zia chats. Inactive users get false.
			if(this.isActiveChatUser(chatId,userId))
			{
				if("Technician".equals(userType))
				{
					return true;
				}
				Criteria cri = new Criteria(Column.getColumn("Chat", "ID"),chatId,0);
				cri = cri.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), this.getZiaChatEntity() ,0));
 				DataObject dobj = ResourcesUtil.getInstance().get("Chat", cri);
				if(!dobj.isEmpty())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		else if("update_title".equals(action))
		{
			String userType =  HdServiceDeskUtil.getInstance().getUserType();
			if("Technician".equals(userType) && this.isActiveChatUser(chatId,userId))
			{
				return true;
			}
		}
		else if("close".equals(action))
		{
			return this.isActiveChatUser(chatId,userId);
		}
		else if("create_request".equals(action)){
			// SD admins may always create a request; "close_create_request" below has no admin
			// shortcut.
			if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
				return true;
			}
			else if (this.isActiveChatUser(chatId,userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests", userId)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if("close_create_request".equals(action)){
			if (this.isActiveChatUser(chatId,userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests", userId)) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}
	/**
	 * A new chat starts as "New" with only the sender listed. The cache is reloaded before the put
	 * so other chats' entries are kept when the whole map is written back.
	 */
	private void addChatMap(Long userId, Long chatId, String chat_entity, String serviceName) {
		HashMap chatMap = new HashMap();
		chatMap.put("status", "New");
		ArrayList chatUsers = new ArrayList();
		chatUsers.add(userId.toString());
		chatMap.put("users", chatUsers);
		chatMap.put("chat_entity", chat_entity);
		chatMap.put("serviceName", serviceName);
		chatMap.put("sender_id", userId);
		getOrLoadActiveChatsFromCache();
		activeChats.put(chatId, chatMap);
		ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
	}

	/**
	 * Zia chats start "Running" with both users listed, and no sender_id is stored.
	 */
	private void addZiaChatMap(Long userId, Long chatId, String chat_entity, String serviceName, Long ziaUser) {
		HashMap chatMap = new HashMap();
		chatMap.put("status", "Running");
		ArrayList chatUsers = new ArrayList();
		chatUsers.add(userId.toString());
		chatUsers.add(ziaUser.toString());
		chatMap.put("users", chatUsers);
		chatMap.put("chat_entity", chat_entity);
		chatMap.put("serviceName", serviceName);
		getOrLoadActiveChatsFromCache();
		activeChats.put(chatId, chatMap);
		ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
	}
/**
 * Null arguments leave that field unchanged, and a user already listed is not added twice. Chats
 * not found are ignored.
 */
public void updateChatMap(Long chatId, Long userId, String status, String chat_entity) {
		if (isChatExists(chatId)) {
			HashMap activeChatMap = activeChats.get(chatId);
			
			if (userId != null) {
				ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
				if (!activeChatUsers.contains(userId.toString())) {
					activeChatUsers.add(userId.toString());
				}
			}
			if (status != null) {
				activeChatMap.put("status", status);
			}
			if (chat_entity != null) {
				activeChatMap.put("chat_entity", chat_entity);
			}
			ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
		}
	}
	/**
	 * Order: DB status "missed", cache status "Dropped", details moved, then parties notified.
	 * fromRequester is unboxed, so it must not be null. All failures are printed and swallowed.
	 */
	public void dropNewChat(Long chatId, Long userId, Boolean fromRequester) throws Exception {
		try {
			this.updateChatStatus(chatId, "missed");
			updateChatMap(chatId, null, "Dropped", null);
			moveChatDetails(chatId, userId);
			if (fromRequester) {
				this.intimateCloseChat(chatId, userId);
			} else {
				this.intimateDropChat(chatId);
			}
			// The requester ID must be numeric; a parse failure skips the missed-chat request and
			// notification.
			Long chatSenderId = Long.parseLong(getChatRequesterID(chatId));
			if(isMissedChatRequestEnabled()){
				this.createNewChatRequest(chatId, userId, "missed");
			}
			if(IsMissedChatNotificationEnabled()){
				this.sendChatNotification(chatSenderId, chatId,"missed_chat_notification");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeChat(Long chatId, Long userId, SDPAPIForm apiForm) throws Exception {
		try {
			this.updateChatStatus(chatId, "completed");
			this.moveChatDetails(chatId, userId);
			updateChatMap(chatId, null, "Completed", null);
			intimateCloseChat(chatId,userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The technician's active row is marked inactive, then re-added as active with a later
	 * timestamp than the transferring user's "transfer_dropped" row. techId must be numeric.
	 */
	public void dropTransferChat(Long chatId,Long userId) throws Exception{
		try 
		{
			String techId = getChatTechnicianID(chatId);	 
			this.makeUserInactive(new Long(techId), chatId);
			this.addChatUsers(chatId, userId, "transfer_dropped", new Long(techId), "active");
			intimateDropTransfer(techId,chatId,userId);
			this.addChatAction("chat.action.drop.transfer", new Long(techId), chatId, userId, null, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
		/**
		 * ESM directories never have chat. Requesters need requester chat, their user group and
		 * their site all enabled. Technicians pass if technician chat is on, otherwise they need
		 * requester chat plus the per-technician check. Other user types use the global flag
		 * alone.
		 */
		public boolean isChatEnabled(Long userId, String userType) throws Exception {

		boolean isChatEnabled = MDHThreadLocal.isESMDirectory() ? false : this.getIsSDPChatEnabled();
		if ("Requester".equals(userType) && isChatEnabled) {
			boolean isRequesterChatEnabled = this.isRequesterChatEnabled();
			if (isRequesterChatEnabled) {
				isChatEnabled = isChatEnabledForUserGroup(userId);
                if (isChatEnabled){
					Long siteId = sdUtil.getRequesterSite(userId);
					isChatEnabled = this.isChatEnabledForTheSite(siteId);
				}
				else{
					isChatEnabled = false;
				}
			} else {
				isChatEnabled = false;
			}
		}
		else if ("Technician".equals(userType) && isChatEnabled) {
			boolean isTechChatEnabled = this.isTechnicianChatEnabled();
			if(isTechChatEnabled){
				return true;
			}
			boolean isRequesterChatEnabled = this.isRequesterChatEnabled();
				if(!isRequesterChatEnabled){
					return false;
				}
			isChatEnabled = isRequeterChatEnabledForTech(userId);
        }
        return isChatEnabled;
    }
    /**
     * EXCLUDE enables every site not listed. INCLUDE enables listed sites, or every site when
     * sites are not in use. Any other criteria value gives false.
     */
    public boolean isChatEnabledForTheSite(Long siteId) throws Exception {
		boolean isEnabled = false;
        String crit = this.getChatCriteria();
        ArrayList excludeOrIncludeSitesList = this.getExcludeOrIncludeSitesList();
        if ("EXCLUDE".equals(crit) && !excludeOrIncludeSitesList.contains(siteId)) {
			isEnabled = true;
        } else if ("INCLUDE".equals(crit)) {
            boolean is_site_enabled = sdUtil.isSiteEnabled();
            if (!is_site_enabled) {
				isEnabled = true;
            } else if (excludeOrIncludeSitesList.contains(siteId)) {
				isEnabled = true;
            }
        }
		return isEnabled;
	}

	public boolean isChatEnabledInOperationalHours(Long siteId) throws Exception
	{
		// True inside operational hours, or at any time when "allow_chat_during_op_hours" is off.
		// The hours check always runs first.
		return OperationalHourUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteId, null,true)|| !this.getIsChatDuringOpHoursEnabled();

	}
    
    public boolean isChatEnabledForTheGroup(Long groupId) throws Exception {
        boolean isEnabled = false;
		// A null group is treated as enabled.
		if(groupId!=null){
			String crit = this.getChatCriteria();
			ArrayList excludeOrIncludeGroupList = this.getExcludeOrIncludeGroupsList();
			if ("EXCLUDE".equals(crit) && !excludeOrIncludeGroupList.contains(groupId)) {
				isEnabled = true;
			} else if ("INCLUDE".equals(crit) && excludeOrIncludeGroupList.contains(groupId)) {
				isEnabled = true;
			}
		}
		else
		{
			isEnabled = true;
		}
        return isEnabled;
    }
    
    /**
     * Same EXCLUDE/INCLUDE rule as sites; any other criteria value gives false.
     */
    public boolean isChatEnabledForTheUser(Long userId) throws Exception {
      ArrayList exclude_include_techlist = this.getExcludeOrIncludeTechsList();
      boolean isEnabled = false;
      String crit = this.getChatCriteria();
        if ("EXCLUDE".equals(crit) && !exclude_include_techlist.contains(userId)) {
			isEnabled = true;
        } else if ("INCLUDE".equals(crit) && exclude_include_techlist.contains(userId)) {
			isEnabled = true;
		}
        return isEnabled;
		
	}
	
	public boolean isRequesterAllowedInGroup(Long siteId, Long groupId) throws Exception {
		TreeMap siteGroupsMap = new TreeMap();
		// A null or -1 site falls back to the default site. A referred site maps through the refer
		// model, or to the default site if it has no entry.
		if (siteId != null && siteId != -1L) {
			Set refSites = sdUtil.getPureReferedSites(4).keySet();
			if (refSites.contains(siteId)) {
				JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
				if (siteReferObj.has(siteId.toString())) {
					siteId = siteReferObj.getLong(siteId.toString());
				} else {
					siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
				}
			}
			siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);
		} else {
			siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(ServiceDeskUtil.getInstance().getDefaultSiteId());
		}
		Set set = siteGroupsMap.keySet();
		Iterator it = set.iterator();
		boolean returnVal = false;
		while (it.hasNext()) {
			Long key = (Long) it.next();
			// Keys are compared as strings, so key 5 matches groupId 5 whatever its numeric type.
			// groupId must not be null.
			if (key.toString().equals(groupId.toString())) {
				returnVal = true;
				break;
			}
		}
		return returnVal;
	}

    /**
     * Settings are stored as strings. Boolean.parseBoolean gives true only for "true" in any case,
     * so other values read as false. A missing "chat_settings" object makes getJSONObject throw.
     */
    public boolean getIsSDPChatEnabled() throws Exception {
        JSONObject chatSettingsObj = this.getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("is_enabled")) {
            String value = chatObj.getString("is_enabled");
            return Boolean.parseBoolean(value);
        }
        return false;
    }

	public boolean getIsAutoReqCreateEnabled() throws Exception {
		JSONObject chatSettingsObj = this.getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if (chatObj.has("auto_req_creation")) {
			String value = chatObj.getString("auto_req_creation");
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public boolean getIsNewReqChatEnabled() throws Exception {
		JSONObject chatSettingsObj = this.getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if (chatObj.has("allow_new_req_chat")) {
			return Boolean.parseBoolean(chatObj.getString("allow_new_req_chat"));
		}
		// Unlike the other flags, this one defaults to true when absent.
		return true;
	}

	public boolean getIsClosedReqChatEnabled() throws Exception {
		JSONObject chatSettingsObj = this.getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if (chatObj.has("allow_closed_req_chat")) {
			return Boolean.parseBoolean(chatObj.getString("allow_closed_req_chat"));
		}
		return false;
	}

	public boolean getIsChatDuringOpHoursEnabled() throws Exception {
		JSONObject chatSettingsObj = this.getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if (chatObj.has("allow_chat_during_op_hours")) {
			return Boolean.parseBoolean(chatObj.getString("allow_chat_during_op_hours"));
		}
		return false;
	}

	public boolean isAutoCloseIdleChatEnabled() throws Exception {
		JSONObject chatSettingsObj = this.getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if (chatObj.has("autoclose_idle_chats")) {
			return Boolean.parseBoolean(chatObj.getString("autoclose_idle_chats"));
		}
		return false;
	}
	public boolean isMissedChatRequestEnabled() throws Exception {
		JSONObject chatSettingsObj = this.getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if (chatObj.has("missed_chat_request")) {
			return Boolean.parseBoolean(chatObj.getString("missed_chat_request"));
		}
		return false;
	}
	/**
	 * Returns null when the template key is absent; the stored value is a JSON string parsed into
	 * a new object.
	 */
	public JSONObject getChatTemplateDetails(String templateType) throws Exception {
		JSONObject chatSettingsObj = this.getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if (chatObj.has(templateType)) {
			return new JSONObject(chatObj.getString(templateType));
		}
		return null;
	}
}
