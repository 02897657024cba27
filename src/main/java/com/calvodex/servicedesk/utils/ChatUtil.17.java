package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil
{
    private NotificationUtil notifUtil = null;
    private ResourcesUtil resutil = null;
    private ServiceDeskUtil sdUtil = null;
	
	/**
	 * Builds a comma-joined list of distinct addresses in map iteration order. Values must be
	 * Long. For example, ids resolving to a@x, b@x and a@x give "a@x,b@x". A null map, or users
	 * without an address, give "".
	 */
	public String FetchEmailIds(HashMap roles) throws Exception
	{
		String address="";
		ArrayList<String> mails=new ArrayList<String>();
		if(roles!=null)
		{
			for(Object id:roles.values())
			{
					String temp= sdUtil.getUserEMailID((Long)id);
					if(temp!=null)
					{
						if(address.trim().equals(""))
						{
							mails.add(temp);
							address=temp;
						}
						else if(!mails.contains(temp))
						{
							address+=","+temp;
							mails.add(temp);
						}
					}
			}
		}
		
		return address;
	}
	
	private HashMap ReplaceDollarVars(String sub,Long userId,Long chatId,String field,JSONObject transferIds,String support_group) throws Exception
	{
		Boolean hasAttachments= false;
		HashMap replaced = new HashMap();
		// The reluctant .*? makes "${a} ${b}" yield two matches instead of one spanning both.
		Pattern pattern = Pattern.compile("\\$\\{.*?\\}");
		Matcher matcher = pattern.matcher(sub);
		HashMap dollarVars= new HashMap();
		String replacedsub=sub;
		// field must not be null. Only the first test is null-tolerant, and the next one
		// dereferences it.
		if("chat_settings".equalsIgnoreCase(field) || field.equalsIgnoreCase("subject") || field.equalsIgnoreCase("content"))
		{
			
			Long req_id=getChatRequestID(chatId);						
//Common 
			dollarVars.put("${id}", String.valueOf(chatId));
			if(req_id!=null)
			{
				dollarVars.put("${request_chat_association.request.id}", String.valueOf(req_id));
			}
			else
			{
				// A blank space is used instead of leaving the key out, so the placeholder still
				// disappears from the text.
				dollarVars.put("${request_chat_association.request.id}", " ");
			}
			Long site_id= sdUtil.getRequesterSite(userId);
			if(site_id!=-1)
			{
				dollarVars.put("${site.name}",sdUtil.getSiteName(site_id));
			}
			else
			{
				dollarVars.put("${site.name}"," ");
			}
			
			dollarVars.put("${sender.name}",sdUtil.getUserName(userId));
			
			if("chat_settings".equalsIgnoreCase(field)){
				if(transferIds!=null)
				{					
					// For chat_settings, transferIds must hold to_userId, from_userId and isgroup.
					// getLong and getBoolean throw if a key is absent.
					Long to_userId=(transferIds.getLong("to_userId"));
					Long from_userId=(transferIds.getLong("from_userId"));;					
					if(transferIds.getBoolean("isgroup")){
						dollarVars.put("${transfer.to}", SDUtil.getGroupName(to_userId, " "));					
					}
					else
					{					
						dollarVars.put("${transfer.to}", sdUtil.getUserName( (to_userId)));
					}
					dollarVars.put("${transfer.from}", sdUtil.getUserName( (from_userId)));
				}							
				if(support_group!=null){
					dollarVars.put("${group.name}",support_group);
				}
				else{
					dollarVars.put("${group.name}"," ");
				}
			}
			if(field.equalsIgnoreCase("subject") || field.equalsIgnoreCase("content"))
			{
				Long group_id= getChatGroupId(chatId);
				if(group_id!=null)
				{
					dollarVars.put("${group.name}",SDUtil.getGroupName(group_id, " "));
				}
				else
				{
					dollarVars.put("${group.name}"," ");
				}
				if(transferIds!=null){
					// For subject and content, transferIds must hold "technician".
					dollarVars.put("${chat.technician}", sdUtil.getUserName(Long.valueOf(transferIds.getLong("technician"))));
				}
				else{
					dollarVars.put("${chat.technician}", " ");
				}
			}
			if(field.equalsIgnoreCase("content"))
			{
				dollarVars.put("${transcript}", getTranscriptObj(userId, chatId).getString("transcript"));
			}   
			
		}
		
		// add MSP or SCP customize $variables
		if(ServiceDeskUtil.isMSPOrSCP()){
			// This runs after the built-in variables are filled, so an override can replace or add
			// entries before substitution.
			modifyDollarVars(dollarVars, userId, chatId, field, transferIds, support_group);
		}
		
		while(matcher.find()){
			// The matcher scans the original text while edits go into replacedsub.
			// StringUtils.replace swaps every occurrence at once, so a placeholder found again
			// later is a no-op. Unknown placeholders and ones mapped to null stay as literal text.
			if(dollarVars.containsKey(matcher.group(0)) && dollarVars.get(matcher.group(0))!=null && !"${transcript}".equals(matcher.group(0))){
				replacedsub =StringUtils.replace(replacedsub,matcher.group(0),(String)dollarVars.get(matcher.group(0)));
			}
			else if("${transcript}".equals(matcher.group(0)) && field.equalsIgnoreCase("content")){
				replacedsub =StringUtils.replace(replacedsub,matcher.group(0),(String)dollarVars.get(matcher.group(0)));
				hasAttachments=true;
			}	
		}
		replaced.put("subject",replacedsub);
		replaced.put("hasAttachments",hasAttachments);
		return replaced;
	}
	
	protected void modifyDollarVars(final HashMap dollarVars,final Long userId,final Long chatId,final String field,final JSONObject transferIds,final String support_group) throws Exception
	{
		//do nothing;
	}
	
	public DataObject getUsersDoForActionMessage(ArrayList usersList) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser"));
		selectQuery.addSelectColumn(new Column("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), usersList.toArray(), 8));
		DataObject usersDO=DataAccessUtil.getInstance().get(selectQuery);
		return usersDO;
	}
	
	public String getUserNameFromDo(DataObject usersDo,Long userId) throws Exception{
		String username=null;
		// Returns null when the DataObject is null or has no row for the user.
		if (usersDo!=null) {
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
			Row userRow= usersDo.getRow("AaaUser",userCrit);
			if(userRow!=null){
				username=userRow.getString("FIRST_NAME");
			}		
		}
		return username;
	}
	
	public String generateProfilelinkFromUserDo(Long userId, Long sessionUser, DataObject usersDO) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(sessionUser);
		String URL = null; 
		String userName=null;
		// A user viewing their own entry sees the localized "you" label. Requester sessions get
		// plain text with no profile link. Names are HTML-encoded before going into markup.
		if(sessionUser.equals(userId)){
			userName = bnd.getString("sdp.common.you");
			if("Requester".equals(sdUtil.getUserType(sessionUser))){
				return userName;
			}
			URL = "<a data-userid='"+userId+"' data-type='userProfile'><span class=\"text-link\">"+IAMEncoder.encodeHTML(userName)+"</span></a>";
			return URL;
		}
		userName=getUserNameFromDo(usersDO,userId);			
		if("Requester".equals(sdUtil.getUserType(sessionUser))){
			return IAMEncoder.encodeHTML(userName);
		}
		URL = "<a data-type='userProfile' data-userid='"+userId+"' href=\"/\"><span class=\"text-link\">"+IAMEncoder.encodeHTML(userName)+"</span></a>";
		return URL;
	}	
	
	public void closeRequetserIdleChats() {
		try {
			// check if the feature is enabled. 
			if(!isAutoCloseIdleChatEnabled()) {
				return;
			}
			// Example: now = 10,000,000 ms and a close time of 1,800,000 ms give a threshold of
			// 8,200,000.
			long idleChatThresholdTime = System.currentTimeMillis() - getIdleChatCloseTime();

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
			sql.addSelectColumn(Column.getColumn("Chat", "LAST_MESG_TIME"));


			Criteria crit=new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);

			// chat entity should be requester_chat
			crit= crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));

			// last message older than the idle chat close time (in milliseconds)
			crit=crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_TIME"), Long.valueOf(idleChatThresholdTime), 7));

			sql.setCriteria(crit);

			DataObject dataObject = DataAccessUtil.getInstance().get(sql);

			Iterator iter = dataObject.getRows("Chat");

			// Any exception ends the loop, so chats after a failing one stay open until the next
			// run.
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long chatID=(Long)row.get("ID");

				// Chats are closed as the system user. Each chat gets its own notification only
				// when the feature is on.
				closeChat(chatID,sdUtil.getSystemUser(),null);
				if(IsClosedChatNotificationEnabled()) {
					sendChatNotification(null,chatID,"closed_chat_notification");
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	public Boolean checkIfINCLUDEEXCLUDESGConfigured() throws Exception {
		// True when at least one include or exclude group is configured.
		return (getExcludeOrIncludeGroupsList().size()>0);
	}

	public String getChatMessageType(Long message_id) throws Exception {
		String messageType=null;
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Chat_Info"));
		selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
		selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "TYPE"));
		Criteria messageCrit = new Criteria(Column.getColumn("Chat_Info", "CHAT_INFOID"), message_id, 0);
		selectQuery.setCriteria(messageCrit);
		DataObject dataObject = resutil.get(selectQuery);
		// Returns null when no message has this id.
		if(!dataObject.isEmpty()){
			messageType = dataObject.getRow("Chat_Info").getString("TYPE");
		}
		return messageType;
	}

	public boolean isMessageInChat(Long message_id, Long chatId) throws Exception {
		// Either id being null gives false without running a query.
		if(message_id!=null && chatId!=null){
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Chat_Info"));
			selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
			Criteria messageCrit = new Criteria(Column.getColumn("Chat_Info", "CHAT_INFOID"), message_id, 0);
			messageCrit = messageCrit.and(new Criteria(Column.getColumn("Chat_Info", "CHATID"), chatId, 0));
			selectQuery.setCriteria(messageCrit);
			return !DataAccessUtil.getInstance().get(selectQuery).isEmpty();
		}
		return false;
	}

	/**
	 * Null and unknown types fall back to zia. Keep this mapping in step with
	 * getCustomizationCacheName.
	 */
	private int getCustomizationNumber(String chat_type) {
		if(chat_type==null) {
			return 0;
		}
		switch(chat_type) {
		case "zia":
			return 0;
		case "zia_agent":
			return 1;
		case "chat":
			return 2;
		default:
			return 0;
		}
	}
	private String getCustomizationCacheName(String chat_type) {
		if(chat_type==null) {
			return "ZIA_CUSTOMIZATION_LIST";
		}
		switch(chat_type) {
		case "zia":
			return "ZIA_CUSTOMIZATION_LIST";
		case "zia_agent":
			return "ZIA_AGENT_CUSTOMIZATION_LIST";
		case "chat":
			return "CHAT_CUSTOMIZATION_LIST";
		default:
			return "ZIA_CUSTOMIZATION_LIST";
		}
	}
				
	public void intimateNewChatRequestCreation(WorkOrder woBean, Long chatId) throws Exception {
		ArrayList chat_users = getInstance().getChatUsers(chatId);
		String chat_status = getInstance().getChatStatus(chatId);
		// Only chats in these three states are told about the new request.
		if("Running".equals(chat_status) || "Completed".equals(chat_status) || "Dropped".equals(chat_status)) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			boolean isAutoReq = apiRequest != null && apiRequest.getTransientValue("isAutoReq") != null;
			boolean isChatClosedAuto = apiRequest != null && apiRequest.getTransientValue("is_chat_closed_auto") != null;
			// The acting API user is added so they get the notice too, except when the request was
			// created automatically.
			if(apiRequest != null && apiRequest.userId != null && !isAutoReq){
				String currentUserId = apiRequest.userId.toString();
				if(!chat_users.contains(currentUserId)){
					chat_users.add(currentUserId);
				}
			}
			
			String fromID = getChatTechnicianID(chatId);
			JSONObject obj = new JSONObject();
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			obj.put("woID", woBean.getId());
			// The alert flag is set only for an automatic request on a dropped chat.
			if(isAutoReq && "Dropped".equals(chat_status)) {
				obj.put("alertReq", true);
			}
			// When the chat was closed automatically, the technician is left out of the
			// recipients. Removal matches by String equality.
			if(isChatClosedAuto){
				chat_users.remove(getChatTechnicianID(chatId));
			}
			Message close_chat_mesg = new Message(obj.toString(), 5000L, fromID, "chat", "request_created", chatId.toString());
			NotificationServlet.sendUserMessage(chat_users, close_chat_mesg);
		}
		
	}  
	
	public void handleRejectTransferFlow(Long chatId,Long techID,Long userId,String techId, String transferGroupName) throws Exception {
		makeUserInactive(techID,chatId);
		addMemberToChat(chatId,techID,"active");
		intimateRejectTransferNew(techId,chatId, userId);
		
		// A null or blank group name is handled as a transfer to a single user.
		if(transferGroupName != null && !transferGroupName.trim().isEmpty()) {
			addChatAction("chat.group.transfer.requested.rejected",userId,chatId,Long.valueOf(techId),transferGroupName,null); //No I18N
			
			JSONObject transferGroupRejectObj = new JSONObject();
			transferGroupRejectObj.put("is_group_transfer", true); //No I18N
			transferGroupRejectObj.put("group_name", transferGroupName); //No I18N
			
			Message chatMsg = new Message(transferGroupRejectObj.toString(), 5000L, String.valueOf(userId), "chat", "transfer_rejected", chatId.toString());
			NotificationServlet.sendUserMessage(getChatUsers(chatId), chatMsg);
		} else {
			addChatAction("chat.transfer.requested.rejected",userId,chatId,Long.valueOf(techId),null,null); // No I18N
		}
	}
	
	public ArrayList getFiltergroupList(Long groupID) throws Exception{
		ArrayList techList= notifUtil.getLogginedInGroupTechs(groupID);
		// apply exlude/inlude groups filter 
		techList= filterExcludeOrIncludeGroupTechs(techList,groupID);		
		//filter offline techs			 	                
		techList= filterOfflineTechs(techList);
		techList=getTechListAfterExcludingOrIncluding(techList);
		return techList;
	}
	
	public void intimateChatAssetAction(String type,Long techID, Long chatId,Long reqID,String resourceName)throws Exception {
		// Failures are printed and swallowed. Only the requester and the technician receive the
		// message, and reqID must not be null.
		try {
			JSONArray actioninfo = getActioninfo(type,techID,chatId,null,resourceName,null);
			JSONObject byUserObj= new JSONObject();
			byUserObj.put("id",techID);
			byUserObj.put("name", sdUtil.getUserName(techID));
			JSONObject userObj= new JSONObject();
			userObj.put("by_user",byUserObj);
			userObj.put("action_info", actioninfo);
			ArrayList chatUsers = new ArrayList();
			chatUsers.add(reqID.toString());
			chatUsers.add(techID.toString());
			Message mesg = new Message(userObj.toString(), 5000L, techID.toString(), "chat", "asset_remote", chatId.toString());
			NotificationServlet.sendUserMessage(chatUsers, mesg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject checkRolesAvailabilityInPortal(Long chatId) {
		JSONObject moduleAvailability = new JSONObject();
		Long originalPortalId = MDHThreadLocal.getHelpdesk();
		Long currentHelpdeskId = MDHSettings.getInstance().getHelpdeskId(chatId);
		try {
			// The portal is switched only when the thread already has one and it differs from the
			// chat's portal. A thread with no portal set runs the checks unchanged.
			if (originalPortalId != null && !Objects.equals(originalPortalId, currentHelpdeskId)) {
				MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
			}
			boolean isChatAiActiveInPortal = false;
			String chatAiVendorName = null;
			JSONObject useCaseObj = PlatformAIUtil.getAIUseCaseDetails("chat_ask_ai");
			// A missing vendor id reads as 0, which means chat AI is reported as inactive.
			long platformAIVendorId = useCaseObj.optLong("platform_ai_vendor_id", 0L);
			if (platformAIVendorId > 0L) {
				JSONObject vendorObj = PlatformAIUtil.getAIVendor(Long.valueOf(platformAIVendorId));
				boolean isVendorEnabled = vendorObj != null && vendorObj.optBoolean("is_enabled", false);
				if (isVendorEnabled && PlatformAIUtil.isUseCaseEnabled("chat_ask_ai")) {
					isChatAiActiveInPortal = true;
					chatAiVendorName = vendorObj.optString("name", null);
				}
			}
			boolean isAssetModuleEnabled = sdUtil.isModuleEnabled("Assets") && sdUtil.isUserContainsRole("ViewInventoryWS");
			moduleAvailability.put("is_asset_remote_accessible", isAssetModuleEnabled);
			moduleAvailability.put("is_chatgpt_active_in_portal", isChatAiActiveInPortal);
			// An empty string keeps the key present, because org.json drops a key that is put with
			// null.
			moduleAvailability.put("chatgpt_vendor_name", chatAiVendorName == null ? "" : chatAiVendorName);
			moduleAvailability.put("check_solution_role_exists", sdUtil.isModuleEnabled("Solutions") && sdUtil.isUserContainsRole("ViewSolutions"));
			// Request creation is offered only while no request is linked to the chat.
			boolean canCreateRequest = sdUtil.isModuleEnabled("Requests") && sdUtil.isUserContainsRole("CreateRequests") && getChatRequestID(chatId) == null;
			moduleAvailability.put("check_create_request_role_exists", canCreateRequest);
		}catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// This runs even after a caught exception, so the thread always gets back the portal
			// it had on entry. Without it, later work on this thread would run against the chat's
			// portal.
			MDHThreadLocal.setHelpdeskId(originalPortalId);
		}
		return moduleAvailability;
	}

	public static final Pattern MENTION_PATTERN = Pattern.compile("\\{@(\\d+)\\}");

	public JSONArray getMentionedUserDetails(String text) throws Exception {
		Matcher matcher = MENTION_PATTERN.matcher(text);
		JSONArray mentions = new JSONArray();

		while (matcher.find()) {
			// A digit run beyond the long range throws NumberFormatException.
			Long mentionUserId = Long.parseLong(matcher.group(1));
			String mentionUserName = ServiceDeskUtil.getInstance().getUserName(mentionUserId);
			// Users with no name are skipped. A user mentioned twice appears twice.
			if (mentionUserName != null && !mentionUserName.isEmpty()) {
				JSONObject mention = new JSONObject();
				mention.put("id", mentionUserId);
				mention.put("name", mentionUserName);
				mentions.put(mention);
			}
		}

		return mentions;
	}

}
