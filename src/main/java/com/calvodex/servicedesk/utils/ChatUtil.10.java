package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Channel;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ChatUtil {
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	/**
	 * Chat ID to a map whose "users" entry lists member IDs as strings. Shared through the
	 * external cache under "ACTIVE_CHATS".
	 */
	private Map<Long,HashMap> activeChats;

	/**
	 * Keys are user IDs as Long and values the same IDs as strings. Empty when the request has no
	 * channel.
	 */
	public Hashtable getCollaboratorsList(Long woId) throws Exception {
		Hashtable collaborators = new Hashtable();
		Channel channel = notifUtil.getChannel("request##"+woId.toString());
		if (channel != null) {
			Object[] channelListeners = channel.getUsers();
		 	for (Object user: channelListeners) {
			 	String userId = (String) user;
			 	collaborators.put(new Long(userId), userId);
		 	}
		}
		return collaborators;
	}

	private DataObject getChatEntityDataObject(String entity, Long entityId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 1);
		sql.addJoin(chatUsersJoin);
		sql.addSelectColumn(Column.getColumn("Chat", "*"));
		sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
		Integer entityNumber = getChatEntityNumber(entity);
		Criteria chatTypeCrit = new Criteria(new Column("Chat","CHAT_ENTITY"),entityNumber,QueryConstants.EQUAL);
		Criteria entityCrit = new Criteria(new Column("Chat","CHAT_ENTITYID"),entityId,QueryConstants.EQUAL);
		// Only unfinished chats, those with a null FINISH, are returned.
		Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"),null,QueryConstants.EQUAL);
		sql.setCriteria(chatTypeCrit.and(entityCrit));
		sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));
		DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
		return chatEntityObj;
	}

	public void addUserToSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception {
		addUserToChatUsersTable(userGroupList, "support_group_chat", userId, loggedInUserId);
	}

	public void addUserToSupportGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
		// Remember the caller's portal so the finally block can switch the thread back to it after
		// visiting every portal.
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
	        Iterator it = helpdesks.keySet().iterator();
			// One failing portal ends the loop; the portals after it are skipped, and the error is
			// only logged.
			while(it.hasNext()){
				// The group lookup and chat writes below act on whichever portal is loaded into
				// the thread here.
				MDHThreadLocal.loadHelpdeskDetails((Long)it.next());
				ArrayList userGroupList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
				addUserToChatUsersTable(userGroupList, "support_group_chat", userId, loggedInUserId);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error while adding user to support group chats from all portals", e);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
	}

	/**
	 * An empty list does nothing. One active ChatUsers row is added per matching chat, and errors
	 * are printed, never thrown to the caller.
	 */
	private void addUserToChatUsersTable(ArrayList entityList, String chat_entity, Long userId, Long loggedInUserId) throws Exception {
		int len = entityList.size();
		if (len>0) {
			try {
				Integer entityNumber = getChatEntityNumber(chat_entity);
				SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
				sql1.addSelectColumn(Column.getColumn("Chat", "*"));
				Criteria crit = new Criteria(new Column("Chat","CHAT_ENTITY"),entityNumber,QueryConstants.EQUAL);
				Criteria crit1 = new Criteria(new Column("Chat","CHAT_ENTITYID"), entityList.toArray(), QueryConstants.IN);
				sql1.setCriteria(crit.and(crit1));
				DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
				Iterator itr = chatObj.getRows("Chat");
				Row row = null;
				Long chatId = null;
				// Must run before the loop, which reads activeChats.
				getOrLoadActiveChatsFromCache();
				while(itr.hasNext()) {
					row = (Row)itr.next();
					chatId = (Long)row.get("ID");
					Row userStatus = new Row("ChatUsers");
					userStatus.set("USERID", userId);
					userStatus.set("STATUS", "active");
					userStatus.set("CHATID", chatId);
					userStatus.set("TIME", new Long(System.currentTimeMillis()));
					chatObj.addRow(userStatus);
					// Only chats already in the active map get the new user in memory.
					if (activeChats.containsKey(chatId)) {
						updateChatMap(chatId, userId, null, null);
					}
					intimateAddRemoveMember(chatId, loggedInUserId, userId, "new_member_added");
				}
				// Database update first, then the cache write-back, so the cache does not list a
				// member the table lacks.
				DataAccessUtil.getInstance().update(chatObj);
				ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void delUserFromSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception {
		delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
	}

	public void delUserFromSupportGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
	        Iterator it = helpdesks.keySet().iterator();
			while(it.hasNext()){
				MDHThreadLocal.loadHelpdeskDetails((Long)it.next());
				ArrayList userGroupList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
				delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
	}

	public void delUserFromFluidGroupChats(Long userId, Long loggedInUserId) throws Exception {
		delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
	}

	public void delUserFromCollaboratorsChat(Long userId, Long loggedInUserId) throws Exception {
		delUserFromChatUsersTable(null, userId, loggedInUserId, "collaborators_chat", true);
	}

	public void delUserFromFluidGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
	        Iterator it = helpdesks.keySet().iterator();
			while(it.hasNext()){
				MDHThreadLocal.loadHelpdeskDetails((Long)it.next());
				delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
	}

	public void delUserFromCollaboratorsChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
	        Iterator it = helpdesks.keySet().iterator();
			while(it.hasNext()){
				MDHThreadLocal.loadHelpdeskDetails((Long)it.next());
				delUserFromChatUsersTable(null, userId, loggedInUserId, "collaborators_chat", true);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error while deleting user from collaborators_chat chats from all portals", e);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
	}

	/**
	 * With is_for_user_del true, entityList is ignored and may be null. The user is then removed
	 * from every chat of this type. Otherwise an empty or null list does nothing.
	 */
	private void delUserFromChatUsersTable(ArrayList entityList, Long userId, Long loggedInUserId, String chat_entity, boolean is_for_user_del) throws Exception {
		int len=0;
		if(entityList!=null)
			len = entityList.size();
		if(len>0 || is_for_user_del){
			try{
				Integer entityNumber = getChatEntityNumber(chat_entity);
				SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
				Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 2);
				sql1.addJoin(chatUsersJoin);
				sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
				sql1.addSelectColumn(Column.getColumn("Chat", "*"));
				Criteria crit = new Criteria(new Column("Chat","CHAT_ENTITY"),entityNumber,QueryConstants.EQUAL);
				if(!is_for_user_del) {
					Criteria crit1 = new Criteria(new Column("Chat","CHAT_ENTITYID"), entityList.toArray(), QueryConstants.IN);
					crit=crit.and(crit1);
				}
				// Only chats that list this user are fetched, so only their members are told of
				// the removal.
				crit = crit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
				sql1.setCriteria(crit);
				DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
				getOrLoadActiveChatsFromCache();
				Iterator itr = chatObj.getRows("Chat");
				Row row = null;
				Long chatId = null;
				while(itr.hasNext()) {
					row = (Row)itr.next();
					chatId = (Long)row.get("ID");
					if (activeChats.containsKey(chatId)) {
						HashMap activeChatMap = activeChats.get(chatId);
						ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
						// The cached users list holds IDs as strings, so the Long must be
						// converted before comparing.
						if (activeChatUsers.contains(userId.toString())) {
							activeChatUsers.remove(userId.toString());
						}
					}
					intimateAddRemoveMember(chatId, loggedInUserId, userId, "member_removed");
				}
				// Only this user's ChatUsers rows are deleted from the fetched object; the Chat
				// rows stay.
				Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
				chatObj.deleteRows("ChatUsers",userCrit);
				DataAccessUtil.getInstance().update(chatObj);
				// The cache is written back after the database update, including any in-memory
				// removals made above.
				ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Diffs the two lists. Example: old [1, 2], new [2, 3] removes the user from group 1's chat
	 * and adds them to group 3's. Removal runs before addition. Exceptions are printed and
	 * swallowed.
	 */
	public void updateUserSupportGroupChats(Long userId, Long loggedInUserId, ArrayList oldUserGroupList, ArrayList newUserGroupList) throws Exception {
		try {
			ArrayList delGroupList = new ArrayList();
			ArrayList addedGroupList = new ArrayList();
			int old_group_len = oldUserGroupList.size();
			for (int i= 0; i<old_group_len; i++) {
				Long old_groupId = (Long)oldUserGroupList.get(i);
				if (!newUserGroupList.contains(old_groupId)) {
					delGroupList.add(old_groupId);
				}
			}
			int new_group_len = newUserGroupList.size();
			for (int j=0; j<new_group_len; j++) {
				Long new_groupId = (Long)newUserGroupList.get(j);
				if (!oldUserGroupList.contains(new_groupId)) {
					addedGroupList.add(new_groupId);
				}
			}
			delUserFromChatUsersTable(delGroupList, userId, loggedInUserId, "support_group_chat", false);
			addUserToChatUsersTable(addedGroupList, "support_group_chat", userId, loggedInUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both tables are keyed by user ID. Removed users are those in the old table but not the new
	 * one who have a ChatUsers row; added users are those in the new table but not the old one who
	 * are login-exists technicians.
	 */
	public void updateUsersForGroupChat(Long groupId, Long loggedInUserId, Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception {
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 1);
			sql.addJoin(chatUsersJoin);
			sql.addSelectColumn(Column.getColumn("Chat", "*"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
			Integer entityNumber = getChatEntityNumber("support_group_chat");
			Criteria chatTypeCrit = new Criteria(new Column("Chat","CHAT_ENTITY"),entityNumber,QueryConstants.EQUAL);
			Criteria groupCrit = new Criteria(new Column("Chat","CHAT_ENTITYID"),groupId,QueryConstants.EQUAL);
			sql.setCriteria(chatTypeCrit.and(groupCrit));
			DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
			if(!chatEntityObj.isEmpty() && chatEntityObj.containsTable("Chat")) {
				ArrayList delUserList = new ArrayList();
				ArrayList addedUserList = new ArrayList();
				int old_users_size = oldUsersTable.size();
				if(old_users_size>0){
					Set<Long> delTechIds = oldUsersTable.keySet();
					for(Long old_userId : delTechIds){
						Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), old_userId, QueryConstants.EQUAL);
						Row chatUserRow = chatEntityObj.getRow("ChatUsers", userCrit);
						if(chatUserRow!=null && !newUsersTable.containsKey(old_userId)) {
							// IDs are kept as strings for the member notifications; new rows parse
							// them back to Long.
							delUserList.add(old_userId.toString());
						}
					}
				}
				int new_users_size = newUsersTable.size();
				if(new_users_size>0){
					LinkedHashMap loginExistsUsersMap = sdUtil.getLoginExistsTechnicians();
					Set<Long> addedTechIds = newUsersTable.keySet();
					for(Long new_userId : addedTechIds){
						if(!oldUsersTable.containsKey(new_userId) && loginExistsUsersMap.containsKey(new_userId))
							addedUserList.add(new_userId.toString());
					}
				}
				// Only the first Chat row is used, so one support group chat per group is assumed.
				Row chatRow = chatEntityObj.getRow("Chat");
				Long chatId = (Long)chatRow.get("ID");
				Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), delUserList.toArray(), QueryConstants.IN);
				chatEntityObj.deleteRows("ChatUsers",userCrit);
				int len = addedUserList.size();
				for (int i=0; i<len; i++) {
					Row userStatus = new Row("ChatUsers");
					userStatus.set("USERID", Long.parseLong((String) addedUserList.get(i)));
					userStatus.set("STATUS", "active");
					userStatus.set("CHATID", chatId);
					userStatus.set("TIME", new Long(System.currentTimeMillis()));
					chatEntityObj.addRow(userStatus);
				}
				DataAccessUtil.getInstance().update(chatEntityObj);
				if(delUserList.size()>0)
					intimateAddRemoveMembers(chatId, loggedInUserId, delUserList, "member_removed");
				if(addedUserList.size()>0)
					intimateAddRemoveMembers(chatId, loggedInUserId, addedUserList, "new_member_added");
				getOrLoadActiveChatsFromCache();
				// The cached entry is dropped and rebuilt from the database so it matches the new
				// membership, not patched in place.
				if (activeChats.containsKey(chatId)) {
					activeChats.remove(chatId);
					ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
					addChatMapInfo(chatId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "failure" only when an exception is caught. Deleting no row still gives "success".
	 */
	public String leaveChatGroup (Long chatId, Long leavingMemberId) throws Exception {
		String result = "failure";
		try{
			String chat_entity = getChatEntityType(chatId);
			Criteria chatIdCrit = new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL);
			Criteria userIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), leavingMemberId, QueryConstants.EQUAL);
			chatIdCrit = chatIdCrit.and(userIdCrit);
			DataAccessUtil.getInstance().delete(chatIdCrit);
			getOrLoadActiveChatsFromCache();
			// For "channel" chats only the database row is removed; the active map is left alone.
			if (activeChats.containsKey(chatId) && !"channel".equals(chat_entity)) {
				removeChatUser(leavingMemberId.toString(), chatId);
				ArrayList activeChatUsers = getChatUsers(chatId);
				// When the last user leaves a collaborators chat, the chat is ended and the
				// request's channel listeners are told all users left.
				if (activeChatUsers.size() == 0 && "collaborators_chat".equals(chat_entity)) {
					Long woId = getChatEntityId(chatId);
					endCollaboratorsChat(woId);
					ArrayList userIds = new ArrayList();
					Hashtable collaborators = getCollaboratorsList(woId);
					Iterator itr = collaborators.keySet().iterator();
					while (itr.hasNext()) {
						userIds.add(collaborators.get(itr.next()));
					}
					Message allUsersLeftMessage = new Message(woId.toString(), 5000L, "", "chat", "all_users_left", chatId.toString());
					NotificationServlet.sendUserMessage(userIds,allUsersLeftMessage);
				}
				// Any non-channel chat left with no active users has its details deleted.
				if (activeChatUsers.size() == 0) {
					deleteChatDetails(chatId);
				}
			}
			result = "success";
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}

	public void intimateRemoveChat(Long chatId, Long userId) throws Exception{
		try {
			Message remove_chat_mesg = new Message("",5000L,userId.toString(),"chat","my_chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(userId.toString(),remove_chat_mesg);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only the three one-to-one chat types can be converted. A user with no login name always
	 * counts as converted. A technician chat with a requester, or a requester chat with a
	 * technician, also does. Errors give false.
	 */
	public boolean isUserConverted(Long userId, Long chatId) throws Exception {
		boolean isConverted = false;
		try{
			String chatEntity = getChatEntityType(chatId);
			if("requester_chat".equals(chatEntity) || "technician_chat".equals(chatEntity) || "tech_req_chat".equals(chatEntity)) {
				String loginName = (String) sdUtil.getLoginNameFor(userId);
				if(loginName == null) {
					isConverted = true;
				} else {
				String user_type = sdUtil.getUserType(userId);
				if("technician_chat".equals(chatEntity) && "Requester".equals(user_type)){
					isConverted = true;
				} else if("requester_chat".equals(chatEntity) && "Technician".equals(user_type)) {
					isConverted = true;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isConverted;
	}

	/**
	 * Keeps the order of the input. On an exception, returns the users kept so far.
	 */
	private ArrayList filterConvertedUsers (boolean is_tech_chat, ArrayList usersList, Long chatId) throws Exception {
		ArrayList newUsersList = new ArrayList();
		try{
			int len = usersList.size();
			for (int i=0; i<len; i++) {
				String userId = (String) usersList.get(i);
				boolean is_user_converted = isUserConverted(new Long(userId), chatId);
				if(!is_user_converted){
					newUsersList.add(userId);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return newUsersList;
	}

	/**
	 * Mutates and returns the given list. remove(Object) matches the string IDs, so the list must
	 * hold strings.
	 */
	private ArrayList filterReqTechChatConvertedUsers(Long chatId, ArrayList usersList) throws Exception {
		try{
			String chat_requesterId = getChatRequesterID(chatId);
			if (chat_requesterId != null) {
				boolean chat_requester_converted = isUserConverted(new Long(chat_requesterId), chatId);
				if(chat_requester_converted){
					usersList.remove(chat_requesterId);
				}
			}
			String chat_techId = getChatTechnicianID(chatId);
			if (chat_techId != null) {
				boolean chat_tech_converted = isUserConverted(new Long(chat_techId), chatId);
				if(chat_tech_converted){
					usersList.remove(chat_techId);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return usersList;
	}

	/**
	 * Loads the chat's portal into the thread, then clears the thread-local instead of restoring
	 * an earlier portal. Gives an empty object when the chat has no portal.
	 */
	public JSONObject getRequestTemplates(Long chatId, Long userId) throws Exception {
		JSONObject templateObj = new JSONObject();
		Long helpdeskId = getChatPortalId(chatId);
		if (helpdeskId != null) {
			try {
				MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
				templateObj = ServiceCatalogUtil.getInstance().getUserTemplatesJSON(null,userId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MDHThreadLocal.remove();
			}
		}
		return templateObj;
	}

	/**
	 * Null when the chat row is missing or the query fails.
	 */
	private Long getChatPortalId(Long chatId) throws Exception {
		Long portalId = null;
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "HELPDESKID"));
			Criteria crit = new Criteria(Column.getColumn("Chat","ID"), chatId, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			if(chatObj.containsTable("Chat")){
				Row chatRow = chatObj.getFirstRow("Chat");
				portalId = (Long) chatRow.get("HELPDESKID");
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return portalId;
	}

	/**
	 * False when the chat has no portal.
	 */
	public boolean checkRoleExistsForUserInPortal(Long chatId, Long userId, String role) throws Exception {
		boolean is_role_exists = false;
		Long helpdeskId = getChatPortalId(chatId);
		if (helpdeskId != null) {
			try {
				is_role_exists = sdUtil.isUserContainsRole(role, userId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MDHThreadLocal.remove();
			}
		}
		return is_role_exists;
	}


}
