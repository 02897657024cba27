package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private NotificationUtil notifUtil = null;
    private ServiceDeskUtil sdUtil = null;
    private TechnicianAvailabilityUtil techUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    private Map<Long, HashMap> activeChats;



    protected ArrayList getModifiedTechList (Long chatID) throws Exception {
        // The chat id does not narrow the result; every logged-in technician is returned.
        return notifUtil.getLoggedInTechinicans();
    }

    protected ArrayList getExcludeOrIncludeSitesList() throws Exception {
    	ArrayList siteList = new ArrayList();
    	JSONObject chatSettingsObj = getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	// Ids are returned as Long. A missing key gives an empty list, but a missing
    	// "chat_settings" throws.
    	if(chatObj.has("exclude_include_sites")) {
    		JSONArray sitesArray = chatObj.getJSONArray("exclude_include_sites");
    		int len = sitesArray.length();
    		for (int i = 0;i < len;i++) {
    			JSONObject siteObj = sitesArray.getJSONObject(i);
    			siteList.add(siteObj.getLong("id"));
    		}
    	}
    	return siteList;
    }
    private ArrayList getExcludeOrIncludeGroupsList() throws Exception {
    	ArrayList groupList = new ArrayList();
    	JSONObject chatSettingsObj = getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_include_groups")) {
    		JSONArray groupsArray = chatObj.getJSONArray("exclude_include_groups");
    		int len = groupsArray.length();
    		for (int i = 0;i < len;i++) {
    			JSONObject groupObj = groupsArray.getJSONObject(i);
    			groupList.add(groupObj.getLong("id"));
    		}
    	}
    	return groupList;
    }
	private ArrayList getExcludeOrIncludeTechsList() throws Exception {
		ArrayList techList = new ArrayList();
    	JSONObject chatSettingsObj = getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_include_technicians")) {
    		JSONArray techsArray = chatObj.getJSONArray("exclude_include_technicians");
    		int len = techsArray.length();
    		for (int i = 0;i < len;i++) {
    			JSONObject techObj = techsArray.getJSONObject(i);
    			techList.add(techObj.getLong("id"));
    		}
    	}
    	return techList;
    }

    
    
    public JSONArray getUserMemoryChats(Long userId) throws Exception { 
        JSONArray chatAray = new JSONArray();
        try {
            	List<Message> chatMessageList = notifUtil.getUserChatMemoryMessages(userId.toString());
                for(Message chat_mesg : chatMessageList) {
                    JSONObject chatObj = new JSONObject();
                    String chat_type = chat_mesg.getType();
                    chatObj.put("id", chat_mesg.getId());
                    chatObj.put("expiry_time",chat_mesg.getExpiry());
                    chatObj.put("chat_type",chat_type);
                    chatObj.put("from",chat_mesg.getFrom());
                        // Server time is taken per entry when the array is built, alongside
                        // expiry_time.
                        Long server_current_time = Long.valueOf(System.currentTimeMillis());
                        chatObj.put("server_current_time", server_current_time);

                    String message = chat_mesg.getMessage();
                    // Parsed only to make sure the message is valid JSON
                    new JSONObject(message);
                        chatObj.put("message",message);
                    Long start_time = chat_mesg.getCreationTime();
                    JSONObject timeObj = getTimeObject(start_time, userId);
                        chatObj.put("start_time", timeObj);
                        chatObj.put("time_str", timeObj.getString("formatted_value"));
                        chatAray.put(chatObj);
                }//for loop ends
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return chatAray;
    }
    
    protected WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId, String chat_type) throws Exception {
        JSONArray messages = new JSONArray();
        String chatStatus = getChatStatus(chatId);
        boolean is_closed_chat = false;
        Long created_time = null;

        if(!"Completed".equals(chatStatus) && !"Dropped".equals(chatStatus)){
            messages = getMesgTransJSON(chatId);
            Long message_created_time = messages.getJSONObject(0).getLong("time");
            created_time = message_created_time;
        } else {
            JSONObject chatObj = getChatInformation(0, 0, chatId.toString(), "A", null, null);
            messages = chatObj.getJSONArray("messages");
            is_closed_chat = true;
            created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
        }
        String chat_requesterId = getChatRequesterID(chatId);
        String woDesc = getWODescriptionContent(messages,is_closed_chat,userId);
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

        String userName = "";
        if(chat_requesterId != null) {
            woBean.setRequesterID(Long.parseLong(chat_requesterId));
            userName = sdUtil.getUserName(new Long(chat_requesterId));
        } 
        
        // With no requester the subject ends after "from ", e.g. "Chat #42 from ".
        woBean.setSubject("Chat #"+chatId+" from "+userName);
        String templateType = "";
        // Only "Completed" gets the closed-chat template; "Dropped" and any open status get the
        // missed-chat template.
        if("Completed".equals(chatStatus)){
            templateType = "closed_chat_request_template";
        }else{
            templateType = "missed_chat_request_template";
        }
        JSONObject templateDetails = getChatTemplateDetails(templateType);
        long templateId = -1L;
        if(templateDetails != null) {
            templateId = templateDetails.optLong("id",-1);
        }
        // A disabled template is not applied, and the request is created without one.
        if(templateId != -1) {
            if(WOTemplateUtil.getInstance().isTemplateDisabled(templateId)) {
                templateId = -1;
            } else {
                woBean.setTemplateID(templateId);
            }
        }
        woBean.setDescription(woDesc);
        Long modeId = (Long)SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"),"Chat");
        if(modeId != null) {
            woBean.setModeID(modeId);
        }
        // The chat type on the request is 1 for a dropped chat and 2 for every other status.
        int chat_status = 2;
        if("Dropped".equals(chatStatus)){
            chat_status = 1;
        }
        // The technician is assigned only when auto-assign is on and chat_type is "closed",
        // case-insensitively. A null chat_type throws here.
        if(isAutoTechAssign() && chat_type.equalsIgnoreCase("closed")){
            woBean.setTechnicianID(userId);
        }
        woBean.setChatType(chat_status);
        if(created_time != null) {
            woBean.setCreatedTime(created_time);//chat created_time
        }
        // Records the chat as the request's source module.
        woBean.setCopiedFromModuleId(chatId);
        woBean.setCopiedFromModule("chat");
        return woBean;
    }    

    public Long createNewChatRequest(Long chatId ,Long userId, String chat_type) throws Exception {

        WorkOrder woBean = getPropertiesForCreateRequest(chatId, userId, chat_type);

        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
        woTransObj.setIgnoreInvalidFieldsForRequester(Boolean.TRUE);
        woTransObj.setIsInternalAPICall(Boolean.TRUE);

        HashMap transientMap = new HashMap();
        transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
        // The request is created as an internal API call with template mandatory-field checks
        // skipped.
        transientMap.put("isAutoReq",true);
        if(chat_type.equalsIgnoreCase("closed")) {
            transientMap.put("is_chat_closed_auto",true);
        }
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean).setTrackKeys(Boolean.TRUE)).setTransientObj(transientMap)).buildAndInvoke();

        Long workorderId = null;
        JSONObject requestObj = internalAPICallResult.getResultJSON().optJSONObject("request");
        // The ChatRequestMap row is written only when the add call returns a request. Otherwise
        // null is returned and nothing is mapped.
        if(requestObj!= null){
            workorderId = requestObj.getLong("id");
            DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row map = new Row("ChatRequestMap");
            map.set("CHATID", chatId);
            map.set("REQUESTID", workorderId);
    
            chatObj.addRow(map);
            DataAccessUtil.getInstance().add(chatObj);
        }
        
        return workorderId;
    }


    public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {

        JSONObject chatJSON = null;
        try {
            chatJSON = (JSONObject) CacheUtil.getFromLRUCache("USER_CHAT_NOTIFICATION_COUNT", toUserId);
            
            if(chatJSON == null) {
                chatJSON = TechnicianSpaceUtil.getInstance().getChatNotificationCount(toUserId);
            }
            JSONArray chatArray = (JSONArray) chatJSON.get("chat_array");
            boolean chatExists = isChatIdExists(chatId,chatArray);

            // A chat already counted for this user changes nothing, so "count" grows once per
            // distinct chat id. For example, count 2 with [10, 11], then chat 12 arrives: count 3
            // with [10, 11, 12].
            if(!chatExists){

                // The row is written before the cache is touched. addChatNotification swallows its
                // own errors, so the cache still updates if the insert fails.
                addChatNotification(fromUserId,toUserId,chatId);

                // "count" must hold an Integer; any other number type fails this cast.
                Integer count = (Integer) chatJSON.get("count");
                count = count + 1;
               
                chatArray.put(chatId);
                chatJSON.put("count", count);
                chatJSON.put("chat_array", chatArray);
                
                ArrayList list = new ArrayList(1);
                list.add("Chat_Notifications");
                // The "Chat_Notifications" table name is passed along with the updated cache
                // entry.
                CacheUtil.updateToLRUCache("USER_CHAT_NOTIFICATION_COUNT", toUserId, chatJSON,list);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    private boolean isChatIdExists(Long chatId, JSONArray chatArray) throws Exception {
        boolean value = false;
        int len = chatArray.length();
        for (int i = 0;i < len;i++) {
            // Ids are compared by their string form rather than with ==, which would compare Long
            // object identity; an entry that is not a Long throws ClassCastException.
            Long id = (Long) chatArray.get(i);
            if(chatId.toString().equals(id.toString())){
                value = true;
                break;
            }
        }
        return value;
    }

    private void addChatNotification(Long fromUserId, Long toUserId, Long chatId) throws Exception {
        try{
            DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("Chat_Notifications");
            row.set("CHATID",chatId);
            row.set("FROM_USER",fromUserId);
            row.set("TO_USER",toUserId);
            chatObj.addRow(row);
            ResourcesUtil.getInstance().add(chatObj);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void updateChatNotificationCount(Long userId, Long chatId) throws Exception {
        try {
            JSONObject chatNotifJSON = (JSONObject) CacheUtil.getFromLRUCache("USER_CHAT_NOTIFICATION_COUNT", userId);
            if(chatNotifJSON == null) {
                chatNotifJSON = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
            }
            // A cache or store entry lacking either key is left untouched.
            if(chatNotifJSON == null || !(chatNotifJSON.has("count") && chatNotifJSON.has("chat_array"))) {
                return;
            }
            JSONArray chatArray = (JSONArray) chatNotifJSON.get("chat_array");
            int len = chatArray.length();
            for(int i = 0; i < len; i++) {
                Long arrayChatId = (Long) chatArray.get(i);
                if(chatId.toString().equals(arrayChatId.toString())) {
                    Integer chat_count = chatNotifJSON.getInt("count");
                    // The count never drops below zero.
                    if(chat_count > 0){
                        chat_count = chat_count - 1;
                    }
                    chatNotifJSON.put("count", chat_count);
                    chatNotifJSON.put("chat_array", chatArray);
                    
                    ArrayList list = new ArrayList(1);
                    list.add("Chat_Notifications");
                    CacheUtil.updateToLRUCache("USER_CHAT_NOTIFICATION_COUNT", userId, chatNotifJSON,list);
                    
                    //Delete Chat Entries
                    deleteChatNotifRows(chatId,userId);

                    JSONObject chatObj = new JSONObject();
                    chatObj.put("chatcount", chat_count+"");
                    chatObj.put("chatid", chatId);
                    chatObj.put("portalid",MDHThreadLocal.getHelpdesk());
                    // The count is sent as a string so the client receives the same type it gets
                    // elsewhere in chatcount.
                    Message chatCountMesg = new Message(chatObj.toString(), 0L, "chat", "chat", "chat_notification", userId.toString());
                    NotificationServlet.sendUserMessage(userId.toString(), chatCountMesg);
                    // Stops after the first matching id, so one call decrements at most once.
                    return;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception when updating user chat notification count",e);
        }
    } 

    private void deleteChatNotifRows(Long chatId, Long toUserId) throws Exception {
        try{
            Criteria del_crit = new Criteria(Column.getColumn("Chat_Notifications", "CHATID"), chatId, 0);
            // Both conditions must match, so only this chat's rows addressed to toUserId are
            // deleted.
            del_crit = del_crit.and(new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), toUserId, 0));
            ResourcesUtil.getInstance().delete(del_crit);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while deleting chatNotifications Rows");
        }
        
    }
    private void addTechChatsIntoSession(SDPAPIForm apiForm, Long chatId) throws Exception {
        HttpSession session = apiForm.getHttpWrapper().getSession();
        ArrayList chatList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
        if(chatList == null){
            chatList = new ArrayList();
            // The list stores each chat id once. It is set back on the session every time, so a
            // newly created list is stored as well.
            chatList.add(chatId);
        }else if(!chatList.contains(chatId)){
            chatList.add(chatId);
        }
        session.setAttribute("USER_TECH_CHATS",chatList);
    }

    private ArrayList filterOfflineTechs(ArrayList techList) throws Exception {
        ArrayList newTechList = new ArrayList();
        try{
            int len = techList.size();
            for(int j=0; j<len; j++) {
                // Ids are expected as Strings. An exception stops filtering and returns only the
                // online technicians found so far.
                String techId = (String) techList.get(j);
                boolean isOnline = techUtil.isTechnicianOnline(Long.valueOf(techId),"Technician");
                if(isOnline) {
                    newTechList.add(techId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return newTechList;
    }

    /**
     * Mutates and returns the caller's list. On any exception the list is returned as far as it
     * was filtered.
     */
    private ArrayList filterExcludeOrIncludeGroupTechs(ArrayList techList,Long groupId) throws Exception {
        try{
            ArrayList excludeOrIncludeGroupList = getExcludeOrIncludeGroupsList();
            String crit = getChatCriteria();
            // EXCLUDE drops members of a listed group and INCLUDE drops members of an unlisted
            // group. In every other case the list is returned unchanged.
            if(excludeOrIncludeGroupList.contains(groupId) && crit.equals("EXCLUDE")){
                // Walk backwards so removals do not shift the entries still to be checked
                for(int j=techList.size()-1; j>=0; j--) {
                    String techId = (String) techList.get(j);
                    ArrayList techGroupList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(new Long(techId));
                    if(techGroupList.contains(groupId)){
                        // remove(Object) drops the first equal id. Walking j downwards means a
                        // removal never skips the next entry to check.
                        techList.remove(techId);
                    }
                }
            }
            if(!excludeOrIncludeGroupList.contains(groupId) && crit.equals("INCLUDE")){
                for(int j=techList.size()-1; j>=0; j--) {
                    String techId = (String) techList.get(j);
                    ArrayList techGroupList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(new Long(techId));
                        if(techGroupList.contains(groupId)){
                            techList.remove(techId);
                        }
                    }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return techList;
    }

    public JSONObject getLastMesgInfoObject(Long userId, Long currentTime,String trimmed_content,String type)throws Exception{
        JSONObject obj = new JSONObject();
            obj.put("sender", userId)
            .put("time", currentTime)
            .put("msg", trimmed_content);
        if(type!=null){
            obj.put("type",type);
        }
        return obj;
    }

    public String getLastMesgString(String last_mesg_json,Long userId,String chat_entity_str)throws Exception{
        JSONObject last_mesg_obj = new JSONObject(last_mesg_json);
        String last_chat_mesg="";
        Long lastChatUserId = last_mesg_obj.getLong("sender");
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        // Attachments show a localized line instead of the message text.
        if(last_mesg_obj.has("type")&&last_mesg_obj.getString("type").equals("attachment")){
            if(userId.toString().equals(lastChatUserId.toString())){
                last_chat_mesg = bnd.getString("chat.attachment.added.by.me");
            }
            else{
                last_chat_mesg = MessageFormat.format(bnd.getString("chat.attachment.added.by.user"), sdUtil.getUserName(lastChatUserId));
            }
        }else{
            last_chat_mesg = last_mesg_obj.getString("msg");
            // In one-to-one requester and technician chats a message from the other party is shown
            // bare. Otherwise it is prefixed with the sender, or with the localized own-user
            // label, e.g. "<name> :hi".
            if(("requester_chat".equals(chat_entity_str) ||  "technician_chat".equals(chat_entity_str)) && !userId.toString().equals(lastChatUserId.toString())){
            }else{
                String userName = bnd.getString("sdp.common.you");
                if(!userId.toString().equals(lastChatUserId.toString())){
                    userName = sdUtil.getUserName(lastChatUserId);
                }
                last_chat_mesg = userName+" :"+last_chat_mesg;
            }
        }
        return last_chat_mesg;
    }

    
    // Chat Entity Name -> Integer


    public Integer getChatEntityNumber(String entity) {
        // Unknown names map to -1. Only "ziabot_chat" is matched ignoring case. 3 is never
        // produced.
        Integer value = -1;
        if("requester_chat".equals(entity)) {
            value = 0;
        }
        else if("technician_chat".equals(entity)) {
            value = 1;
        }
        else if("support_group_chat".equals(entity)) {
            value = 2;
        }
        else if("collaborators_chat".equals(entity)) {
            value = 4;
        }
        else if("fluid_group_chat".equals(entity)) {
            value = 5;
        }else if("ziabot_chat".equalsIgnoreCase(entity)) {
            value = 6;
        }else if("tech_req_chat".equals(entity)) {
            value = 7;
        } else if ("channel".equals(entity)) {
            value = 8;
        }
        return value;
    }

    public Integer getZiaChatEntity(){
        return getChatEntityNumber("ziabot_chat");
    }
    // Chat Entity Number -> String
    public String getChatEntityString(Integer  valueId) {
        // This is the inverse of getChatEntityNumber; unmapped numbers give null. A null valueId
        // throws on unboxing.
        String entity_name = null;
        if(valueId == 0) {
            entity_name = "requester_chat";
        }
        else if(valueId == 1) {
            entity_name = "technician_chat";
        }
        else if(valueId == 2) {
            entity_name = "support_group_chat";
        }
        else if(valueId == 4) {
            entity_name = "collaborators_chat";
        }
        else if(valueId == 5) {
            entity_name = "fluid_group_chat";
        }else if(valueId == 6) {
            entity_name = "ziabot_chat";
        }else if(valueId == 7) {
            entity_name = "tech_req_chat";
        } else if(valueId == 8) {
            entity_name = "channel";
        }
        return entity_name;
    }

    public String getChatTitleForSupportGroupChat(Long groupId,String title) throws Exception {
        try{
            DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
            Row queueRow = queueObj.getRow("QueueDefinition", crit);
            // Without a matching queue the caller's title is returned unchanged. A site-bound
            // queue becomes "QueueName, SiteName".
            if(queueRow!=null){
                title = (String) queueRow.get("QUEUENAME");
                Long siteId = (Long)queueRow.get("SITEID");
                if(siteId!=null){
                    title = title+", "+sdUtil.getSiteName(siteId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return title;
    }

    /*Methods to get details from activeChats Map */
    public String getChatEntityType(Long chatId){
        String entity_type = null;
        if(isChatExists(chatId)){
            // Returns null when the chat is not in activeChats or the key is absent; the same
            // holds for the two getters below.
            HashMap chatMap = activeChats.get(chatId);
            if(chatMap.containsKey("chat_entity")){
                entity_type = (String)chatMap.get("chat_entity");
            }
        }
        return entity_type;
    }
    public Long getChatSenderId(Long chatId){
        Long chatSenderId = null;
        if(isChatExists(chatId)){
            HashMap chatMap = activeChats.get(chatId);
            if(chatMap.containsKey("sender_id")){
                chatSenderId = (Long)chatMap.get("sender_id");
            }
        }
        return chatSenderId;
    }
    public Long getChatEntityId(Long chatId){
        Long chat_entityId = null;
        if(isChatExists(chatId)){
            HashMap chatMap = activeChats.get(chatId);
            if(chatMap.containsKey("chat_entityid")){
                chat_entityId = (Long)chatMap.get("chat_entityid");
            }
        }
        return chat_entityId;
    }

    private boolean isChatForTechnicians(Integer chat_entity){
        if(chat_entity>0 && chat_entity!=6 && chat_entity!=7) {
            return true;
        }
        return false;
    }
    public boolean isChatForTechnicians(Long chatId){
        isChatExists(chatId);
        HashMap chatMap = activeChats.get(chatId);
        String chat_entity =(String) chatMap.get("chat_entity");
        if("technician_chat".equals(chat_entity) || "support_group_chat".equals(chat_entity) || "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity) || "channel".equals(chat_entity)) {
            return true;
        }
        return false;
    }
    public boolean isUserPermittedInEntity(String entity,Long userId,Long entityId) throws Exception {
        ArrayList userEntityList = new ArrayList();
        if("support_group_chat".equals(entity)) {
            userEntityList = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
        }
        else if("collaborators_chat".equals(entity)) {
            Hashtable collaborators = getCollaboratorsList(entityId);
            int size = collaborators.size();
            // For a collaborators chat with one or no collaborators, control falls through to the
            // empty list, so the result is false.
            if(size>1){
            return collaborators.containsKey(userId);
            }
        }else if("fluid_group_chat".equals(entity)) {
        	ArrayList chatUsersList = getChatUsers(entityId);
        	return chatUsersList.contains(userId.toString());
        }
        // The support-group branch checks entityId against the user's groups. Any other entity
        // reaches here with an empty list and returns false.
        return userEntityList.contains(entityId);
    }


}
