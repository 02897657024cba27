package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This file shows one part of the ChatUtil class. This part holds chat-related helpers:
 * settings defaults, join handling for chat users, user deletion and update
 * side effects, active chat lookups, transcript building and chat configuration for the mobile app.
 * Members declared in other parts that this code uses:
 *   public Long getChatStatusID(String chatType) throws Exception
 *   public String getChatStatus(Long chatId)
 *   public String getChatRequesterID(Long chatId) throws Exception
 *   public void addUserToSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception
 *   public void delUserFromSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception
 *   public void delUserFromSupportGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception
 *   private Map<Long, HashMap> getOrLoadActiveChatsFromCache()
 */
public class ChatUtil{
	private ChannelUtil channelutil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	
	private Map<Long, HashMap> activeChats;
	
	/**
	 * Decides chat access from the user's groups and the include/exclude criteria. In MSP/SCP
	 * setups, an empty list under EXCLUDE enables chat for everyone, and the super user group is
	 * left out of the user's groups.
	 */
	public boolean isChatEnabledForUserGroup(Long userId) throws Exception{
		ArrayList excludeOrIncludeUserGroupList = getExcludeOrIncludeUserGroupList();
		String crit = getChatCriteria();
    	if(ServiceDeskUtil.isMSPOrSCP() && excludeOrIncludeUserGroupList.size() == 0 && "EXCLUDE".equals(crit)){
    	return true;
    	}
    	boolean excludeSuperUG = false;
    	if(ServiceDeskUtil.isMSPOrSCP()){
    		excludeSuperUG = true;
    	}
    	ArrayList userGroupsList = UserGroupUtil.getInstance().getUserGroupsForUser(userId, excludeSuperUG);
    	int len = userGroupsList.size();
    	// A user in no group is enabled under EXCLUDE. Under INCLUDE, the loop does not run and
    	// the result is false.
    	if(len == 0 & "EXCLUDE".equals(crit)){
    		return true;
    	}
    	
    	// One group decides the result. For example, with groups {1, 2} and EXCLUDE list {1}, the
    	// result is true because group 2 is not excluded. With INCLUDE list {3}, the result is
    	// false.
    	for(int i=0; i< len; i++){
    		Long userGroupId = (Long) userGroupsList.get(i);
    		if("EXCLUDE".equals(crit) && !excludeOrIncludeUserGroupList.contains(userGroupId)){
    			return true;
    		}
    		if("INCLUDE".equals(crit) && excludeOrIncludeUserGroupList.contains(userGroupId)){
    			return true;
    		}
    	}
    	return false;
	}
	
	/**
	 * Fills defaults for keys absent from the stored settings. Three flags take their value from
	 * is_enabled, so that key must be present or getString throws.
	 */
	private JSONObject addMissedParameters(JSONObject chatObj) throws Exception{
		if(!chatObj.has("is_requester_chat_enabled")){
			chatObj.put("is_requester_chat_enabled", chatObj.getString("is_enabled"));
		}
		
		if(!chatObj.has("auto_req_creation")){
			chatObj.put("auto_req_creation", "false");
		}
		
		if(!chatObj.has("auto_tech_assign")){
			chatObj.put("auto_tech_assign", "false");
		}
		
		if(!chatObj.has("allow_new_req_chat")){
			chatObj.put("allow_new_req_chat", "true");
		}
		
		if(!chatObj.has("allow_closed_req_chat")){
			chatObj.put("allow_closed_req_chat", "false");
		}
		
		if(!chatObj.has("allow_chat_during_op_hours")){
			chatObj.put("allow_chat_during_op_hours", "false");
		}
		
		if(!chatObj.has("mandate_support_group")){
			chatObj.put("mandate_support_group", "false");
		}
		
		if(!chatObj.has("is_tech_chat_enabled")){
			chatObj.put("is_tech_chat_enabled", chatObj.getString("is_enabled"));
		}
		
		if(!chatObj.has("is_collaborators_chat_enabled")){
			chatObj.put("is_collaborators_chat_enabled", chatObj.getString("is_enabled"));
		}
		
		if(!chatObj.has("is_default_site_added")){
			chatObj.put("is_default_site_added", "false");
		}
		
		if(!chatObj.has("allow_chat_during_op_hours")){
			chatObj.put("allow_chat_during_op_hours", "false");
		}
		
		return chatObj;
	}
	
	public void intimateUserJoinedMessage(Long chatId,Long userId) throws Exception {

		try
		{
		JSONObject userObj = new JSONObject();
		JSONObject byUserObj = new JSONObject();
		byUserObj.put("id",userId);
		byUserObj.put("name",sdUtil.getUserName(userId));
		userObj.put("by_user",byUserObj);
		
		ArrayList chatUsers;
		if("channel".equals(getChatEntityType(chatId))){
			ArrayList users=ChannelUtil.getInstance().getChanneluserslist(getChatEntityId(chatId));
			// Cloning and then clearing gives an empty list of the same type. It is refilled with
			// string forms of the channel member IDs so that they match the string removal below.
			chatUsers=(ArrayList) users.clone();
			chatUsers.clear();
			for(int i=0;i<users.size();i++){
				Long s=(Long) users.get(i);
				String v= String.valueOf(users.get(i));
				chatUsers.add(v);
			}
			 
		}else{
			chatUsers = getChatUsers(chatId);
		}
		ArrayList chatUsersClonse=(ArrayList)chatUsers.clone();
		// The user IDs must be strings here, because removal matches userId.toString(). This is
		// why channel member IDs are converted to strings above. The removal works on a copy, so
		// the list returned by getChatUsers is left unchanged.
		chatUsersClonse.remove(userId.toString());
		Message joinedMesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","user_joined",chatId.toString());
		NotificationServlet.sendUserMessage(chatUsersClonse, joinedMesg, userId.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty object when the entity has no chat or the lookup fails, so callers cannot
	 * tell these two cases apart.
	 */
	public JSONObject getEntityChatJSON( Long entityId, String entity ) throws Exception
	{
		JSONObject chatObj = new JSONObject();
		try
		{
		  DataObject chatEntityObj = getChatEntityDataObject(entity, entityId);
		  if(chatEntityObj.containsTable("Chat")){
			  Row chatRow = chatEntityObj.getRow("Chat");
			  Long chatId = (Long)chatRow.get("ID");
			  chatObj.put("id", chatId);
			  
			  JSONArray usersArray = new JSONArray();
			  Iterator it = chatEntityObj.getRows("ChatUsers");
			  while(it.hasNext()){
				  Row chatUserRow = (Row)it.next();
				  usersArray.put((Long)chatUserRow.get("USERID"));
			  }
			  chatObj.put("users", usersArray);
		  }
		}catch(Exception e){
			e.printStackTrace();
		}

		return chatObj;
	}
	
	/**
	 * Returns the criteria compared against "INCLUDE" and "EXCLUDE" in the group check. A missing
	 * settings key throws.
	 */
	public String getChatCriteria() throws Exception{
		JSONObject settings = getChatSettingsObj();
		JSONObject setObj = settings.getJSONObject("chat_settings");
    	return setObj.getString("include_exclude_criteria");
	}

	    /**
	     * Keeps chat and channel membership in step with user add, update and delete. On ADD,
	     * newBean must be present; on UPDATE, both beans; on DELETE, oldBean. Errors are printed,
	     * not rethrown, so the user operation itself is never failed by this method.
	     */
	    public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String entity_name) throws Exception{
    	try{
    		UserBean oldBean = null;
    		UserBean newBean = null;
    		if(userBeanObj.has("oldBean")){
    			oldBean = (UserBean) userBeanObj.get("oldBean");
    		}
    		if(userBeanObj.has("newBean")){
    			newBean = (UserBean) userBeanObj.get("newBean");
    		}
    		Long loggedInUserId = apiRequest.userId;
    		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
    		ArrayList groupList = new ArrayList();
    		ArrayList oldGroupList = new ArrayList();

    		// Group IDs are collected from both beans so that an update can move the user from the
    		// old groups to the new ones.
    		if(newBean!=null && newBean.has("support_group")){
    		    JSONArray new_support_group_array = newBean.getJSONArray("support_group");
                int len = new_support_group_array.length();
                for(int i=0;i<len;i++){
					JSONObject new_support_group_obj = (JSONObject) new_support_group_array.getJSONObject(i);
                    Long new_support_group_id = (Long) new_support_group_obj.getLong("id");
                    groupList.add( new_support_group_id );
                }
            }
    		if(oldBean!=null && oldBean.has("support_group")){
    		    JSONArray old_support_group_array = oldBean.getJSONArray("support_group");
                int len = old_support_group_array.length();
                for(int i=0;i<len;i++){
					JSONObject old_support_group_obj = (JSONObject) old_support_group_array.getJSONObject(i);
                    Long old_support_group_id = (Long) old_support_group_obj.getLong("id");
                    oldGroupList.add( old_support_group_id );
                }
            }
    		if(apiRequest.operation == EntityOperation.ADD){
				String login_name = newBean.getLoginName();
    			if(!isMDHSetup && "technician".equals(entity_name) && !"".equals(login_name)){
					addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
        		}
    		}else if(apiRequest.operation == EntityOperation.UPDATE){
				String old_login_name = oldBean.getLoginName();
    			String new_login_name = newBean.getLoginName();
    			// Only a change of login name between empty and non-empty adds or removes the
    			// user. When a login exists before and after, the support groups are synced.
    			if(!isMDHSetup && "technician".equals(entity_name)){
					if("".equals(old_login_name) && !"".equals(new_login_name)){
						logger.log(Level.FINE,"Earlier no login exist, now login provided so add the user to the existing support group chats for the user::: {0}",new Object[]{newBean.getId()});
						addUserToSupportGroupChats( newBean.getId(), loggedInUserId, groupList);
					}else if(!"".equals(old_login_name) && "".equals(new_login_name)){
						logger.log(Level.FINE,"Earlier login exist, now login removed so remove the user from the existing support group chats for the user::: {0}",new Object[]{newBean.getId()});
						delUserFromSupportGroupChats( newBean.getId(), loggedInUserId, groupList);
						IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", newBean.getId().toString());
					}else if(!"".equals(old_login_name) && !"".equals(new_login_name)){
						logger.log(Level.FINE,"Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user:::{0}",new Object[]{newBean.getId()});
						updateUserSupportGroupChats( newBean.getId(), loggedInUserId, oldGroupList, groupList);
					}     
				}else if(isMDHSetup && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "technician".equals(entity_name)){
						if(!"".equals(old_login_name) && !"".equals(new_login_name)){
						logger.log(Level.FINE,"Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user::: {0}",new Object[]{newBean.getId()});
						updateUserSupportGroupChats( newBean.getId(), loggedInUserId, oldGroupList, groupList);
						channelutil.updateROChannelsToActive(newBean.getId());
						}
        		}
        		else if(isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)){
					if(!"".equals(old_login_name) && "".equals(new_login_name)){
						logger.log(Level.FINE,"Earlier login exist, now login removed so remove the user from the existing support group chats for the user::: {0}",new Object[]{newBean.getId()});
						delUserFromSupportGroupChatsInAllPortals( newBean.getId(), loggedInUserId);
						IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", newBean.getId().toString());
					}else if("".equals(old_login_name) && !"".equals(new_login_name)){
						logger.log(Level.FINE,"Earlier no login exist, now login provided so add the user to the existing support group chats for the user::: {0}",new Object[]{newBean.getId()});
						addUserToSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
					}
				}
    			//remove user from the participated channels
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
				// A change in job title, department or sites removes the user from the channels
				// they take part in, whatever the entity name.
				if(diff.containsKey("jobtitle") || diff.containsKey("department") || diff.containsKey("associated_sites")){
					
					if(isMDHSetup){
						channelutil.removeUserFromParticipatedChannelsInAllPortals(newBean.getId(),"user_update");
					}else{
						channelutil.removeUserFromParticipatedChannels(newBean.getId(),"user_update");
					}
				}
    		}
    		else if(apiRequest.operation == EntityOperation.DELETE){
    			long userId = oldBean.getId();
    			// Outside MDH, channel cleanup and closing of requester chats run for any deleted
    			// user. The removal from group, fluid and collaborator chats runs only for
    			// technicians.
    			if(!isMDHSetup){
					if("technician".equals(entity_name)){
						delUserFromSupportGroupChats( userId, loggedInUserId, oldGroupList);
						delUserFromFluidGroupChats(userId, loggedInUserId);
						delUserFromCollaboratorsChat(userId, loggedInUserId);
					}
				//channel user delete changes
				channelutil.removeUserFromParticipatedChannels(userId,"user_delete");
				channelutil.changeUsercreatedChannelsToROStatus(userId);
				closeRequesterChatsforTheUser(userId);
    		}
			else if(isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)){
					delUserFromSupportGroupChatsInAllPortals(oldBean.getId(), loggedInUserId);
					delUserFromFluidGroupChatsInAllPortals(oldBean.getId(), loggedInUserId);
					delUserFromCollaboratorsChatsInAllPortals(oldBean.getId(), loggedInUserId);
					closeRequesterChatsforTheUserInAllPortals(oldBean.getId());
					channelutil.removeUserFromParticipatedChannelsInAllPortals(userId,"user_delete");
					channelutil.changeUsercreatedChannelsToROStatusInAllPortals(userId);
			}
				// The integration field data is removed on every delete, in both setups.
				IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", oldBean.getId().toString());
			}  	
    	}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The returned value is not used; the field activeChats is read right after this call, so the
	 * call must leave it loaded. The method returns null unless the cached chat has a serviceName.
	 */
	public HashMap getServiceChatMap(Long chatID){
		HashMap chatMap;
		getOrLoadActiveChatsFromCache();
		chatMap = (HashMap) activeChats.get(chatID);
		if(chatMap != null && chatMap.containsKey("serviceName")){
			return chatMap;
		}
		return null;
	}

	public String getServicename(Long chatID) {
		HashMap chatMap;
		getOrLoadActiveChatsFromCache();
		chatMap = (HashMap) activeChats.get(chatID);
		if(chatMap != null && chatMap.containsKey("serviceName")){
			return (String)chatMap.get("serviceName");
		}
		return null;
	}


	/**
	 * Registry keys have the form "userId####----####deviceType". Only technicians with an Apple
	 * device are kept. IDs are stored as strings, and duplicates are skipped because one user can
	 * have several keys.
	 */
	private ArrayList getMobileRegisteredTechList() throws Exception{
    	ArrayList techList = new ArrayList();
    	try{
    		String isProduction = GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_MODE", "PUSH_NOTIFICATION");
    		// Any value other than "true", ignoring case, selects the non-production
    		// registrations.
    		boolean isProductionMode = Boolean.parseBoolean(isProduction);
    		Map<String, ArrayList<SDPAPIMobileDeviceUtil.DeviceInfo>> mobile_registered_users = SDPAPIMobileDeviceUtil.getInstance().mobileRegisteredUsers(isProductionMode);
    		String separator = "####----####";
    		for(String userIdSeparator : mobile_registered_users.keySet()){
    			String userId = userIdSeparator.split(separator)[0];
    			String deviceType = userIdSeparator.split(separator)[1];
    			if(!techList.contains(userId) && SDPAPIMobileDeviceUtil.DeviceType.apple.toString().equals(deviceType) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))){
    				techList.add(userId);
    			}
			}	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return techList;
    }

	/**
	 * techList holds string IDs, so the group technicians are compared and returned as strings.
	 */
	public ArrayList getRegisteredUsersGroupTechs(Long groupId, ArrayList techList) throws Exception{
		ArrayList groupTechList = new ArrayList();
		for (Iterator grpIter = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId).iterator(); grpIter.hasNext(); ) {
			Long techId = (Long) grpIter.next();
			if(techList.contains(techId.toString())){
				groupTechList.add(techId.toString());
			}
		}
		return groupTechList;
	}

	/**
	 * This is the same string comparison as in the group method, applied to the technicians of one
	 * site.
	 */
	public ArrayList getRegisteredUsersSiteTechs(Long siteId, ArrayList techList) throws Exception{
		ArrayList siteTechList = new ArrayList();
		Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
		Set<Long> keys = techTable.keySet();
		for(Iterator<Long> itr = keys.iterator(); itr.hasNext();){
			Long techId = itr.next();
			if(techList.contains(techId.toString())){
				siteTechList.add(techId.toString());
			}
		}
		return siteTechList;
	}

	/**
	 * The technician is added only for Completed or Running chats, and the transcript only for
	 * chats that are not Running. On any error, the object holds whatever was filled before the
	 * failure.
	 */
	public JSONObject getTranscriptObj(Long userId, Long chatId){
        JSONObject resultObj = new JSONObject();
        try{
            String chat_status = getChatStatus(chatId);
            resultObj.put("is_tech_auto_assign", isAutoTechAssign());
            resultObj.put("status",chat_status);
            
            JSONObject requester = getChatUserObject(Long.valueOf(getChatRequesterID(chatId)),null, isChatForTechnicians(chatId));
            resultObj.put("requester",requester);
            if("Completed".equals(chat_status) || "Running".equals(chat_status)){
            	JSONObject technician = getChatUserObject(Long.valueOf(getChatTechnicianID(chatId)),null, isChatForTechnicians(chatId));
            	resultObj.put("technician",technician);
            }
            resultObj.put("request_id",getChatRequestID(chatId));
            if(!chat_status.equalsIgnoreCase("Running")) {
                SelectQuery selectQuery = getChatInfoSelectQuery(String.valueOf(chatId));
                // Orders the chat user rows by their join time before the messages and user
                // details are built.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"),true));
                DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
                JSONObject userObj= getChatUsersJSON(chatObj,Long.valueOf(getChatRequesterID(chatId))).getJSONObject("allUsers");
                JSONArray messages = getChatMsgsForCompletedChats(0, 0, "A", String.valueOf(chatId), userObj);
                String transcript = getWODescriptionContent(messages,true,userId);
                resultObj.put("transcript", transcript);
            }
        }
        catch (Exception e){
        	e.printStackTrace();
        }
		return resultObj;
	}

	/**
	 * True only for a requester chat that has no request mapping and whose status is dropped,
	 * missed, completed or running. Admins always pass. Technicians pass only while they are
	 * active users of the chat. Anyone else passes only if they are the system user. Errors give
	 * false.
	 */
	public boolean checkIsChatIdValidForReqMapping(Long chatId, Long userId) throws Exception {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Chat"));
			query.addSelectColumn(new Column("Chat", "ID"));
			query.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
			query.addSelectColumn(new Column("Chat", "STATUS"));
			query.addSelectColumn(new Column("ChatRequestMap", "*"));
			Criteria criteria = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
			query.setCriteria(criteria);
			// The join keeps chats that have no mapping row, so the presence of a ChatRequestMap
			// row means the chat is already mapped.
			query.addJoin(new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1));
			DataObject chatObj = ResourcesUtil.getInstance().get(query);
			if (!chatObj.containsTable("Chat")) {
				return false;
			}
			if (chatObj.containsTable("ChatRequestMap")) {     //Req Mapping exists for the chat id
				return false;
			}

			Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), new Long[]{getChatStatusID("dropped"), getChatStatusID("missed"), getChatStatusID("completed"), getChatStatusID("running")}, 8);
			Row chatRow = chatObj.getRow("Chat", crit);
			if (chatRow == null) { // no chat row matching the listed statuses - invalid chat id, not permission denied.
				return false;
			}
			if(sdUtil.getInstance().isUserContainsRole("SDAdmin", userId)){
				return true;
			}
			if ("Technician".equals(sdUtil.getUserType(userId)) && isActiveChatUser(chatId, userId)) {    //Technician should have permission only for his collaboration, else invalid
				return true;
			}
			if (!Objects.equals(sdUtil.getSystemUser(), userId)) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Missed, unknown or null statuses all give 0.
	 */
	public int getReqChatTypeForChatId(Long chatId){
		    String chat_status = getChatStatus(chatId);
	        if("Dropped".equals(chat_status)){
	                return 1;
	        }else if("Completed".equals(chat_status)){
	                return 2;
	        }else if("Running".equals(chat_status)){
	                return 3;
	        }
			return 0;
	}

	/**
	 * Keys depend on the user type. Any other type gets only IS_SDP_CHAT_ENABLED. On error, the
	 * keys set so far are returned.
	 */
	public JSONObject getChatConfigJsonForMobileApp(Long userId,String userType) throws Exception{
        JSONObject chatObj = new JSONObject();
        try{
        	chatObj.put("IS_SDP_CHAT_ENABLED", getIsSDPChatEnabled());
			if("Technician".equals(userType)){
				chatObj.put("IS_TECH_CHAT_ENABLED",isTechnicianChatEnabled());
				chatObj.put("IS_REQUESTER_CHAT_ENABLED_FOR_USER",isRequeterChatEnabledForTech(userId));
				chatObj.put("IS_COLLABORATORS_CHAT_ENABLED",isCollaboratorsChatEnabled());
			}
			if("Requester".equals(userType)){
				chatObj.put("IS_CHAT_ENABLED_FOR_USER",isChatEnabled(userId,userType));
				chatObj.put("IS_NEW_REQ_CHAT_ENABLED",getIsNewReqChatEnabled());
				chatObj.put("IS_CLOSED_REQ_CHAT_ENABLED",getIsClosedReqChatEnabled());
				chatObj.put("IS_CHAT_DURING_OP_HOURS_ENABLED",getIsChatDuringOpHoursEnabled());
				chatObj.put("IS_SUPPORT_GROUP_MANDATE",isSupportGroupMandate());
				chatObj.put("IS_SDP_EXT_CHAT_ENABLED", getIsExtChatEnabled());
				chatObj.put("AUTOCLOSE_IDLE_CHATS", isAutoCloseIdleChatEnabled());
				chatObj.put("MISSED_CHAT_REQUEST", isMissedChatRequestEnabled());
			}
        }catch(Exception e){
        	e.printStackTrace();
        }
		return chatObj;
	}
}
