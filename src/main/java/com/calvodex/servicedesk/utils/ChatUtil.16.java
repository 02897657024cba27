package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private ChannelUtil channelutil = null;
    private ServiceDeskUtil sdUtil =  null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    private Map<Long,HashMap> activeChats;


    /**
     * Pushes a channel status change over the websocket to the chat's users. Exceptions are
     * printed and swallowed here, so callers never see a failure despite the throws clause.
     */
    public void intimateChannelStatus(String type, Long from_userId, Long chatId ,JSONObject msgObj) throws Exception{
        try{
            ArrayList chat_users =getChatUsers(chatId);
            // Shallow copy of the user list; the loop below turns every id into a String because
            // sendUserMessage is given string ids.
            ArrayList clonearr = (ArrayList) chat_users.clone();
            String chat_entity=getChatEntityType(chatId);
            Message new_chat_mesg = null;
            Long channelId = getChatEntityId(chatId);
            int len = clonearr.toArray().length;
            ArrayList chatUsersClonse = new ArrayList();
            for(int i=0;i<len;i++){
                chatUsersClonse.add(String.valueOf(clonearr.get(i)));
            }
            msgObj.put("channel_id",channelId);
            msgObj.put("channel_type",channelutil.getChannelType(channelId));
            msgObj.put("by",sdUtil.getUserName(from_userId));
            msgObj.put("portalid", MDHSettings.getInstance().getHelpdeskId(new Long(chatId)));

            // These types skip the broadcast to every chat user below and are delivered by the
            // second switch instead.
            ArrayList needshandling = new ArrayList<>(Arrays.asList("role_change","edited","user_added"));

            switch(type)
            {
                case "archived":
                    new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "archived_channel", chatId.toString());
                    break;
                case "restored":
                    new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "restored_channel", chatId.toString());
                    break;
                case "trashed":
                    new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "trashed_channel", chatId.toString());
                    break;
                case "ro_mode":
                    new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "ro_mode", chatId.toString());
                    break;
                case "bulk_add_members":
                    new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "bulk_add_members", chatId.toString());
                    break;
                case "new_channel":
                    new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "new_channel", chatId.toString());
                    break;
                case "role_change":
                    new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "channel_role_change", chatId.toString());
                    break;
            }

            // Every type outside needshandling goes to all chat users with the same payload.
            if(!needshandling.contains(type)){
                new_chat_mesg.setChatType(chat_entity);
                NotificationServlet.sendUserMessage(chatUsersClonse,new_chat_mesg);
            }

            if(needshandling.contains(type)){
                switch(type)
                {
                    case "edited":
                        ArrayList adm = channelutil.getChannelAdmins(channelId);
                        int admlen = adm.toArray().length;
                        ArrayList admins = new ArrayList();
                        for(int i=0;i<admlen;i++){
                            admins.add(String.valueOf(adm.get(i)));
                        }
                        ArrayList mod = channelutil.getChannelModerators(channelId);
                        int modlen = mod.toArray().length;
                        ArrayList moderators = new ArrayList();
                        for(int i=0;i<modlen;i++){
                            moderators.add(String.valueOf(mod.get(i)));
                        }
                        ArrayList mem = channelutil.getChannelMembers(channelId);
                        int memlen = mem.toArray().length;
                        ArrayList members = new ArrayList();
                        for(int i=0;i<memlen;i++){
                            members.add(String.valueOf(mem.get(i)));
                        }
                        msgObj.put("id",chatId);
                        msgObj.put("channel_name",channelutil.getChannelName(channelId));

                        // each role receives its own copy carrying the actions it is allowed to perform
                        JSONObject adminObj = new JSONObject(msgObj.toMap());
                        adminObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Admin"));
                        JSONObject moderatorObj = new JSONObject(msgObj.toMap());
                        moderatorObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Moderator"));
                        JSONObject memberObj = new JSONObject(msgObj.toMap());
                        memberObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Member"));

                        // Inside the "edited" case this always yields "edited_channel_info".
                        String msg_type = ("edited").equals(type) ? "edited_channel_info":"channel_role_change";

                        Message adminsmsg = new Message(adminObj.toString(), 5000L, from_userId.toString(), "chat", msg_type, chatId.toString());
                        Message modsmsg = new Message(moderatorObj.toString(), 5000L, from_userId.toString(), "chat", msg_type, chatId.toString());
                        Message memsmsg = new Message(memberObj.toString(), 5000L, from_userId.toString(), "chat", msg_type, chatId.toString());

                        adminsmsg.setChatType(chat_entity);
                        modsmsg.setChatType(chat_entity);
                        memsmsg.setChatType(chat_entity);

                        NotificationServlet.sendUserMessage(admins,adminsmsg);
                        NotificationServlet.sendUserMessage(moderators,modsmsg);
                        NotificationServlet.sendUserMessage(members,memsmsg);

                        break;
                    // A role change is delivered only to from_userId, not to the rest of the
                    // channel.
                    case "role_change":
                        new_chat_mesg.setChatType(chat_entity);
                        ArrayList mems = new ArrayList (Arrays.asList(from_userId.toString()));
                        NotificationServlet.sendUserMessage(mems,new_chat_mesg);
                        break;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops the cached entry for this chat, writes the map back to the shared cache, then rebuilds
     * the entry. Chats not already cached are left untouched.
     */
    public void reloadChatCache(Long chatId){
        getOrLoadActiveChatsFromCache();
        if(activeChats.containsKey(chatId)){
            activeChats.remove(chatId);
            ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS",activeChats);
            addChatMapInfo(chatId);
        }
    }

    /**
     * Returns null when the cached chat entry has no "chat_groupid".
     */
    public Long getChatGroupId(Long chatId){
        Map<Long,HashMap> activeChats = getOrLoadActiveChatsFromCache();
        Long chat_groupId = null;
        HashMap chatMap=activeChats.get(chatId);
        if(chatMap.containsKey("chat_groupid")){
            chat_groupId = (Long)chatMap.get("chat_groupid");
        }
        return chat_groupId;
    }

    /**
     * Refreshes the field from the shared cache. When the cache returns null, the previously held
     * map is kept and returned.
     */
    private Map<Long,HashMap> getOrLoadActiveChatsFromCache(){
        Map<Long,HashMap> activeChats_cache = (Map<Long,HashMap>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTIVE_CHATS");
        if(activeChats_cache != null){
            activeChats = activeChats_cache;
        }
        return activeChats;
    }

    /**
     * Mails the missed-chat or closed-chat notification using the configured template and
     * recipients. Mail-send failures are logged inside, while template and recipient lookups let
     * exceptions propagate.
     */
    public void sendChatNotification(Long userId,Long chatId,String chat_type) throws Exception  {
        if(sdUtil.isOutgoingMailConfigured()){
            Long technicianId = null;
            String value="missedchatnotification";
            JSONArray members = getChatmembers(chatId);
            int members_count = members.length();
            // For closed chats the recipients come from the chat members. If several technicians
            // are present, the last one in the list wins. Any non-technician member likewise
            // replaces the passed-in userId.
            if("closed_chat_notification".equalsIgnoreCase(chat_type)){
                value= "closedchatnotification";
                for(int i=0;i<members_count;i++)
                {
                    JSONObject member = members.getJSONObject(i).getJSONObject("member");
                    Long id = member.getLong("id");
                    if(sdUtil.getUserType(id).equalsIgnoreCase("Technician")){
                        technicianId = id;
                    }
                    else{
                        userId = id;
                    }
                }
            }

            // Lists notification templates whose type contains the chosen value, sorted by name
            // and starting at index 1. Only the first match is used.
            JSONObject list = new JSONObject();
            JSONArray arr = new JSONArray();
            list.put("start_index", 1);
            list.put("sort_field","name");
            JSONObject crit = new JSONObject();
            crit.put("field", "type");
            crit.put("condition", "contains");
            crit.put("value", value);
            arr.put(crit);
            list.put("search_criteria",arr);
            APIRequest apiRequest;
            apiRequest = SDPAPIUtil.invokeListAPICall("notification_template", list, null, null, false, false);
            Long temp_id = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("notification_templates").getJSONObject(0).getLong("id");

            APIResult apiResult = SDPAPIUtil.invokeGetAPI("notification_template", temp_id,null,null,false,false,false,null).result;
            NotificationTemplateBean templateBean =  (NotificationTemplateBean) apiResult.er.getData();

            String subject  = "";
            String content  = "";
            // Both fields must be present; otherwise subject and content both stay empty. A JSON
            // null leaves that field empty.
            if(templateBean.has("subject") && templateBean.has("content")){
                if(templateBean.get("subject") != JSONObject.NULL){
                    subject= (String)templateBean.get("subject");
                }
                if(templateBean.get("content") != JSONObject.NULL){
                    content = (String)templateBean.get("content");
                }
            }

            JSONObject transferIds = new JSONObject();
            if(chat_type.equalsIgnoreCase("closed_chat_notification"))
            {
                transferIds.put("technician",technicianId);
            }
            else
            {
                // Missed-chat mails carry no technician for placeholder replacement.
                transferIds=null;
            }

            String replacedSubject=(String)ReplaceDollarVars(subject,userId,chatId,"subject",transferIds,null).get("subject");
            HashMap contentreplaced=ReplaceDollarVars(content,userId,chatId,"content",transferIds,null);
            // ReplaceDollarVars returns the replaced text under "subject" even when replacing
            // content.
            String replacedContent=(String)contentreplaced.get("subject");
            Boolean hasAttachments=(Boolean)contentreplaced.get("hasAttachments");

            WFNotificationBean notificationBean =getToandCC(value);

            // A null technicianId (missed chats) becomes the value for any technician placeholder.
            HashMap toroles=FetchRoles("To",userId,chatId,notificationBean,technicianId);
            HashMap ccroles=FetchRoles("CC",userId,chatId,notificationBean,technicianId);
            
            String tomails=FetchEmailIds(toroles);
            String ccmails=FetchEmailIds(ccroles);
            ArrayList attachments = null;
            // Attachments are looked up only when the content asked for them.
            if(hasAttachments){
                 attachments= getChatAttachmentIDs(chatId);
            }
            try
            {
                OutgoingMailBuilder builder = new OutgoingMailBuilder();
                OutgoingMail outgoingMail = builder
                        .setSender(null)
                        .setToAddress(tomails)
                        .setTitle(replacedSubject)
                        .setDescription(replacedContent)
                        .setCcAddress(ccmails)
                        .setContentType("text/html")
                        .setBccAddress(null)
                        .setAttachmentIds(attachments)
                        .setSystemNotification(false)
                        .build();
                String messageID = NotificationFactory.getInstance().sendMail(outgoingMail);
                // The notification table is written only when sendMail returned a message id.
                if(messageID!=null)
                {
                    NotificationFactory.getInstance().populateNotificationTable(null, null, replacedSubject,  replacedContent, chat_type, messageID, tomails, ccmails, null, null, "chat");
                    logger.log(Level.INFO, "chat notification mail(s) have been sent");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Error while sending the mail");
            }
        }
        else if(sdUtil.isOutgoingMailConfigured()){
            logger.log(Level.SEVERE, "Outgoing Server not configured");
        }
        else{
            logger.log(Level.INFO, "missedChatNotification/closedChatNotification not configured");
        }
    }

    /**
     * Collects the ATTACHMENTID of every attachment row joined to this chat's Chat_Info rows.
     * Returns an empty list when there are none or when the query fails.
     */
    public ArrayList getChatAttachmentIDs(Long chatID){
        ArrayList ids= new ArrayList();
        try{
            SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Chat_Info"));
            sql.addJoin(new Join("Chat_Info","ChatAttachments",new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" }, 2));
            sql.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
            sql.addSelectColumn(Column.getColumn("Chat_Info", "CHATID"));
            sql.addSelectColumn(Column.getColumn("Chat_Info", "TYPE"));
            sql.addSelectColumn(Column.getColumn("ChatAttachments", "CHAT_INFOID"));
            sql.addSelectColumn(Column.getColumn("ChatAttachments", "ATTACHMENTID"));
            Criteria crit = new Criteria(Column.getColumn("Chat_Info","CHATID"), chatID, 0);
            sql.setCriteria(crit);
            DataObject idsDO=DataAccessUtil.getInstance().get(sql);
            if(idsDO.containsTable("ChatAttachments")){
                Iterator iter=idsDO.getRows("ChatAttachments");
                while(iter.hasNext())
                {
                    Row row=(Row) iter.next();
                    ids.add(row.getLong("ATTACHMENTID"));
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ids;
    }

    private boolean IsMissedChatNotificationEnabled() throws Exception
    {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        // The setting is stored as a string. Only a case-insensitive "true" enables it, and an
        // absent key means disabled.
        if (chatObj.has("missed_chat_notification"))
        {
            String value = chatObj.getString("missed_chat_notification");
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    public boolean IsClosedChatNotificationEnabled() throws Exception
    {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("closed_chat_notification"))
        {
            String value = chatObj.getString("closed_chat_notification");
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    /**
     * Maps each org role id to one user id. Roles 1 and 2 resolve from the user directly; the rest
     * resolve through their associated entity. Roles with no resolved user are left out of the
     * map.
     */
    public HashMap SetOrgRolesAddress(List orgRoleIds, String addressType, Long userId, Long chatId, Long action_id) throws Exception
    {
        APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat_notifications",action_id,null,null,false,false,false,null).result;
        ((EntityBeanObject) apiResult.er.getData()).getJSONObject("notification_action").getJSONObject("notify_to");

        HashMap roleUserMap = new HashMap();
        Long siteId = -1L;
        for (int i = 0; i < orgRoleIds.size(); i++) {
            // Under an MSP license the overridable hooks below can filter out roles or role types.
            if(ServiceDeskUtil.isMSPLicense() && !isSupportedOrgRole((Long)orgRoleIds.get(i))){
                continue;
            }
            // role 1 is the department head, role 2 the reporting manager
            if(((Long) orgRoleIds.get(i)).longValue() == 1){
                Long roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userId);
                if(roleUserID != null){
                    roleUserMap.put(orgRoleIds.get(i), roleUserID);
                }
            }else if(((Long) orgRoleIds.get(i)).longValue() == 2){
                Long roleUserID = UserAdminUtil.getInstance().getReportingTo(userId);
                if(roleUserID != null){
                    roleUserMap.put(orgRoleIds.get(i), roleUserID);
                }
            }else{
                JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails((Long)orgRoleIds.get(i));
                String entityType = orgRole.getString("associated_entity");
                JSONArray roleArray = new JSONArray();
                if(ServiceDeskUtil.isMSPLicense() && !isSupportedOrgRoleType(entityType)){
                    continue;
                }
                // Entity types outside these cases leave roleArray empty, so the role adds
                // nothing.
                switch(entityType){
                    case "ORG": roleArray = getOrgTypeAssociations(orgRole.getLong("id"),null); break;
                    case "SITE": roleArray = RoleUtils.getInstance().getAssociationDetails(sdUtil.getRequesterSite(userId), orgRole.getLong("id"), null); break;
                    case "REGION": siteId = sdUtil.getRequesterSite(userId); roleArray = RoleUtils.getInstance().getAssociationDetails(RoleUtils.getInstance().getRegionIdFromSite(siteId), orgRole.getLong("id"), null); break;
                    case "DEPARTMENT": roleArray = RoleUtils.getInstance().getAssociationDetails(sdUtil.getUserDeptID(userId), orgRole.getLong("id"), null); break;
                    // Chats without a group contribute no user for GROUP roles.
                    case "GROUP": if(getChatGroupId(chatId) != null){ roleArray = RoleUtils.getInstance().getAssociationDetails(getChatGroupId(chatId), orgRole.getLong("id"), null);} break;
                }
                // Only the first associated user of a role is taken.
                if(roleArray != null && roleArray.length() > 0){
                    JSONObject roleObj = roleArray.getJSONObject(0);
                    JSONObject userJSON = roleObj.getJSONObject("user");
                    roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
                }
            }
        }
        return roleUserMap;
    }

    /**
     * Hooks for subclasses; the defaults accept every role and type. The ORG case passes a null
     * entityId.
     */
    protected JSONArray getOrgTypeAssociations(Long orgRoleId, Long entityId) throws Exception{
        return RoleUtils.getInstance().getAssociationDetails(entityId, orgRoleId, null);
    }
    protected boolean isSupportedOrgRoleType(String entityType){
        return true;
    }
    
    protected boolean isSupportedOrgRole(Long roleId){
        return true;
    }

    /**
     * Anything other than "closedchatnotification" selects the "Missed Chat" action. The first
     * action whose type contains "notification" and whose name contains that text is returned.
     */
    public WFNotificationBean getToandCC(String value) throws Exception
    {
        value = value.equalsIgnoreCase("closedchatnotification") ? "Closed Chat" : "Missed Chat";
        JSONObject listInfo = new JSONObject().put("start_index",1).put("sort_field", "name");
        JSONArray searchArr = new JSONArray()
                .put(new JSONObject().put("field", "type").put("value","notification").put("condition","contains"))
                .put(new JSONObject().put("field", "name").put("value",value).put("condition","contains").put("logical_operator","and"));
        listInfo.put("search_criteria", searchArr);
        APIRequest apiRequest;
        apiRequest = SDPAPIUtil.invokeListAPICall("chat_notifications", listInfo, null, ServiceDeskUtil.getInstance().getUserId(), false, false);
        WFNotificationBean notificationBean =(WFNotificationBean)apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("chat_notifications").getJSONObject(0).getJSONObject("notification_action");
        return notificationBean;
    }

    /**
     * Builds a recipient map for the "to" or "cc" section, matched case-insensitively. Returns
     * null for any other address type or when that section is absent.
     */
    public HashMap FetchRoles(String addressType,Long userId,Long chatId,WFNotificationBean notificationBean, Long technicianId) throws Exception
    {
        Long action_id = notificationBean.getJSONObject("action_id").getLong("id");
        if(addressType.equalsIgnoreCase("to")&&notificationBean.has("notify_to"))
        {
            JSONObject toobj = notificationBean.getJSONObject("notify_to");
            HashMap tomap = new HashMap();
            // Org roles must be resolved first because SetOrgRolesAddress replaces the map. Users
            // and placeholders are then added to it, overwriting entries with equal keys.
            if(toobj.has("notify_org_roles")){
                JSONArray toroles = toobj.getJSONArray("notify_org_roles");
                ArrayList toarr = new ArrayList();
                int toroleslen = toroles.length();
                for(int i=0;i<toroleslen;i++){
                    JSONObject temp = toroles.getJSONObject(i);
                    toarr.add(temp.getLong("id"));
                }
                tomap = SetOrgRolesAddress(toarr,"To",userId,chatId,action_id);
            }
            if(toobj.has("notify_users")){
                JSONArray tousers = toobj.getJSONArray("notify_users");
                int touserslen = tousers.length();
                for(int i=0;i<touserslen;i++){
                    JSONObject temp = tousers.getJSONObject(i);
                    // Explicit users are keyed by their own id, so a repeated user yields one
                    // entry.
                    tomap.put(temp.getLong("id"),temp.getLong("id"));
                }
            }
            if(toobj.has("notify_placeholders")){
                JSONArray tousers = toobj.getJSONArray("notify_placeholders");
                int touserslen = tousers.length();
                for(int i=0;i<touserslen;i++){
                    JSONObject temp = tousers.getJSONObject(i);
                    // In "to", only "$Chat_Requester" maps to the requester; every other
                    // placeholder maps to technicianId.
                    if("$Chat_Requester".equalsIgnoreCase(temp.getString("display_name")))
                        tomap.put(temp.getLong("id"),userId);
                    else
                        tomap.put(temp.getLong("id"),technicianId);
                }
            }
            return tomap;
        }
        else if(addressType.equalsIgnoreCase("cc") && notificationBean.has("notify_cc"))
        {
           JSONObject ccobj = notificationBean.getJSONObject("notify_cc");
           HashMap ccmap = new HashMap();
           if(ccobj.has("notify_org_roles")){
               JSONArray ccroles = ccobj.getJSONArray("notify_org_roles");
               ArrayList ccarr = new ArrayList();
               for(int i=0;i<ccroles.length();i++)
               {
                   JSONObject temp = ccroles.getJSONObject(i);
                   ccarr.add(temp.getLong("id"));
               }
               ccmap = SetOrgRolesAddress(ccarr,"CC",userId,chatId, action_id);
           }
           if(ccobj.has("notify_users")){
               JSONArray ccusers = ccobj.getJSONArray("notify_users");
               for(int i=0;i<ccusers.length();i++)
               {
                   JSONObject temp = ccusers.getJSONObject(i);
                   ccmap.put(temp.getLong("id"),temp.getLong("id"));
               }
           }
            if(ccobj.has("notify_placeholders")){
                JSONArray ccusers = ccobj.getJSONArray("notify_placeholders");
                int touserslen = ccusers.length();
                for(int i=0;i<touserslen;i++){
                    JSONObject temp = ccusers.getJSONObject(i);
                    // In "cc", the requester placeholder is matched as "$Requester", not
                    // "$Chat_Requester" as in the "to" section.
                    if("$Requester".equalsIgnoreCase(temp.getString("display_name"))) {
                        ccmap.put(temp.getLong("id"),userId);
                    }
                    else {
                        ccmap.put(temp.getLong("id"),technicianId);
                    }
                }
            }
            return ccmap;
        }
        return null;
    }
}
