package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Reads chat settings, limits how many chats a requester may hold, drops stale chats, and routes a
 * new chat to technicians by owner, group, site, then common pool.
 */
public class ChatUtil {
	
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger=Logger.getLogger(ChatUtil.class.getName());
	private Map<Long,HashMap> activeChats;
	
	public Long getChatWaitTime() throws Exception{
		JSONObject chatSettingsObj=this.getChatSettingsObj();
		JSONObject chatObj=chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("wait_time")){
			// The setting is in seconds and is returned in milliseconds, so 30 becomes 30000. Null
			// means no wait time is configured.
			return chatObj.getLong("wait_time")*1000;
		}
		return null;
	}
	
	public Long getIdleChatCloseTime() throws Exception{
		JSONObject chatSettingsObj=this.getChatSettingsObj();
		JSONObject chatObj=chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("idle_chat_close_Time")){
			// The setting is in hours, so 2 becomes 2 * 60 * 60 * 1000 = 7,200,000 ms. The key's
			// mixed case must match exactly, and null means no idle limit is configured.
			return chatObj.getLong("idle_chat_close_Time")*60*60*1000;
		}
		return null;
	}
	
	public String getChatWelcomeMessage(Long userId,Long chatId, JSONObject inputObj) throws Exception{
		JSONObject chatSettingsObj=this.getChatSettingsObj();
		JSONObject chatObj=chatSettingsObj.getJSONObject("chat_settings");
		String support_group = null;
		if(chatObj.has("welcome_message")){
			// A group in the explicit input takes precedence over the one in the current API
			// request.
			if(inputObj != null && inputObj.has("group"))
			{
				JSONObject groupObject = inputObj.getJSONObject("group");
				support_group =SDUtil.getGroupName(groupObject.optLong("id"), null);
			}
			else if(APIContext.getAPIRequest() != null)
			{
				JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
				if(inputData != null && inputData.has("chat"))
				{
					JSONObject chatObject = inputData.getJSONObject("chat");
					if(chatObject != null && chatObject.has("group"))
					{
						JSONObject groupObject = chatObject.getJSONObject("group");
						if(groupObject != null)
						{
							// A name sent with the group wins over the id lookup, but the lookup
							// still runs because Java evaluates the default argument eagerly.
							support_group = groupObject.optString("name",SDUtil.getGroupName(groupObject.optLong("id"), null));
						}
					}
				}
			}
			String replacedWelcomeMesg=(String)ReplaceDollarVars(chatObj.getString("welcome_message"), userId,chatId,"chat_settings",null,support_group).get("subject");
			return replacedWelcomeMesg;
		}
		// An empty string, not null, when no welcome message is configured.
		return "";
	}
	
	private String getDropChatMessage(Long userId,Long chatId) throws Exception{
		JSONObject chatSettingsObj=this.getChatSettingsObj();
		JSONObject chatObj=chatSettingsObj.getJSONObject("chat_settings");
		String support_group = null;
		if(chatObj.has("missed_message")){
			if(this.getChatGroupId(chatId) != null) { support_group = SDUtil.getGroupName(this.getChatGroupId(chatId),null);	 }
			String replacedMissedMesg=(String)ReplaceDollarVars(chatObj.getString("missed_message"), userId,chatId,"chat_settings",null,support_group).get("subject");
			return replacedMissedMesg;
		}
		return "";
	}
	
	private String getTransferChatMessage(Long userId,Long chatId,JSONObject transferIds) throws Exception{
		JSONObject chatSettingsObj=this.getChatSettingsObj();
		JSONObject chatObj=chatSettingsObj.getJSONObject("chat_settings");
		String support_group = null;
		if(chatObj.has("transfer_message")){
			if(this.getChatGroupId(chatId) != null) { support_group = SDUtil.getGroupName(this.getChatGroupId(chatId),null);	 }
			String transferedMesg=(String)ReplaceDollarVars(chatObj.getString("transfer_message"), userId,chatId,"chat_settings",transferIds,support_group).get("subject");
			return transferedMesg;
		}
		return "";
	}
	
	public boolean getIsExtChatEnabled() throws Exception{
		JSONObject chatSettingsObj=this.getChatSettingsObj();
		// optJSONObject lets a missing section mean disabled instead of throwing, unlike the
		// getters above that use getJSONObject.
		JSONObject chatObj=chatSettingsObj.optJSONObject("chat_settings");
		if(chatObj!=null&&chatObj.has("is_ext_chat_enabled")){
			String value=chatObj.getString("is_ext_chat_enabled");
			// Only "true", ignoring case, enables external chat.
			return Boolean.parseBoolean(value);
		}
		return false;
	}
	
	private int getAllowedMaxChatsForRequester(){
		return 1;
	}
	
	private Object[] getMemoryChats(){
		this.getOrLoadActiveChatsFromCache();
		// The cache is loaded first so activeChats is set, and toArray gives a snapshot that map
		// changes cannot disturb during iteration.
		return activeChats.keySet().toArray();
	}
	
	public boolean isRequesterAllowedToInitChat(Long userId,String serviceName) throws Exception{
		try{
			int  max_count=this.getAllowedMaxChatsForRequester();
			int count=0;
			Object memoryChats[]=this.getMemoryChats();
			for(Object c:memoryChats){
				Long chatId=(Long)c;
				//ignore checking chats if existing one is a technician chat
				if(this.isChatForTechnicians(chatId)){
					continue;
				}
				String chatStatus=this.getChatStatus(chatId);
				String chatServiceName=null;
				HashMap serviceChatMap=this.getServiceChatMap(chatId);
				if(serviceChatMap!=null){
					chatServiceName=(String)serviceChatMap.get("serviceName");
				}
				// The in-memory statuses are "Running"/"New", while the database count below uses
				// "ongoing"/"unpicked".
				if("Running".equals(chatStatus)||"New".equals(chatStatus)){
					if(serviceName!=null&&serviceName.equals(chatServiceName)){
						String chat_requesterId=this.getChatRequesterID(chatId);
						if(chat_requesterId!=null&&chat_requesterId.equals(userId.toString())){
							count++;
						}
						// With the fixed cap of 1, a single running or new chat of the same
						// service by this requester is enough to refuse.
						if(max_count==count)
							return false;
					}
				}
			}

			//the chats above come from memory; the final count is fetched from DB
			count=this.getRequesterChatsCount(userId,IntegrationUtil.getInstance().getServiceID(serviceName));
			
			if(count<max_count)
				return true;
		}
		catch(Exception e){
			e.printStackTrace();
			// Any failure while checking lets the requester start the chat.
			return true;
		}
		return false;
	}

	private int getRequesterChatsCount(Long userId,Long serviceID) throws Exception
	{
		int size=0;
		try{
			SelectQueryImpl sqlImpl=new SelectQueryImpl(new Table("Chat"));
			Criteria chatCrit=new Criteria(Column.getColumn("Chat", "STATUS"),getChatStatusID("ongoing"),QueryConstants.EQUAL);
			// The two statuses are combined first, then narrowed to this sender and to requester
			// chats.
			chatCrit=chatCrit.or(new Criteria(Column.getColumn("Chat","STATUS"), getChatStatusID("unpicked"), QueryConstants.EQUAL));
			chatCrit=chatCrit.and(new Criteria(Column.getColumn("Chat","SENDERID"),userId,QueryConstants.EQUAL));
			chatCrit=chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),getChatEntityNumber("requester_chat"),QueryConstants.EQUAL));

			// Without a service id, chats across all services count toward the cap.
			if(serviceID !=null){
				chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat","SERVICEID"),serviceID,QueryConstants.EQUAL));
			}
			
			Column c=Column.getColumn("Chat", "STATUS").count();
			c.setColumnName("STATUS");
			sqlImpl.setCriteria(chatCrit);
			sqlImpl.addSelectColumn(c);
			size=(int)DButilities.getInstance().executeAndGetCountFromDB(sqlImpl, 1);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Returns 0 when the query fails, which the caller treats as under the cap.
		return size;
	}
	
	public boolean isUserAllowedForWorkOrder(Long userId,Long workorderId) throws Exception{
		Long requesterId=null;
		try{
			requesterId=WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Ids are compared by their string form, so equal long values match. A failed requester
		// lookup still falls through to the on-behalf-of check.
		if(requesterId!=null&&requesterId.toString().equals(userId.toString())) return true;
		Long oboId=WorkOrderUtil.getInstance().getWorkOrderOBOID(workorderId);
		if(oboId!=null&&oboId.toString().equals(userId.toString())) return true;
		return false;
	}
	
	public void dropUnpickedChats() throws Exception{
		ArrayList chatList = new ArrayList();
		try
		{
			DataObject chatObj;
			Range range;
			Long systemId = null;
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Chat"));
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			range=new Range(0,100);
			DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[]{ new SortColumn("Chat","ID",true)});
			Criteria crit=new Criteria(Column.getColumn("Chat", "STATUS"),getChatStatusID("unpicked"),QueryConstants.EQUAL);
			
			sql.setCriteria(crit);
			chatObj=DataAccessUtil.getInstance().get(sql);
			if(!chatObj.isEmpty())
			{
				// The system user is looked up once, and only when there is at least one unpicked
				// chat.
				systemId =sdUtil.getSystemUser();
			}
			// Each batch is marked missed before the same first-100 range is queried again. The
			// loop ends only because updated rows no longer match the unpicked criterion.
			while(chatObj!=null&&!chatObj.isEmpty())
			{
				Long statusId = this.getChatStatusID( "missed");
				for (Iterator iter = chatObj.getRows("Chat"); iter.hasNext();)
				{
					Row row=(Row)iter.next();
					Long chatId=(Long)row.get("ID");
					chatList.add(row);
					row.set("STATUS",statusId);
					chatObj.updateRow(row);
					this.moveChatDetails(chatId, systemId);
				}
				DataAccessUtil.getInstance().update(chatObj);
				range=new Range(0,100);
				DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[]{ new SortColumn("Chat","ID",true)});
				 chatObj=DataAccessUtil.getInstance().get(sql);
			}
			if(chatObj==null||chatObj.isEmpty()){
				logger.log(Level.INFO, "dropping new chats during sdp start up ends");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void dropTransferedChats() throws Exception{
		ArrayList chatList = new ArrayList();
		try{
			SelectQuery selectQuery=this.getChatUsersSelectQuery();
			// Ascending by time, so the last ChatUsers row seen for a chat is its latest entry,
			// and the one before it is the previous participant.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers","TIME"),true));
			Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), this.getChatStatusID("ongoing"), QueryConstants.EQUAL);
			Criteria chatCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), this.getChatEntityNumber("requester_chat"), QueryConstants.EQUAL);
			selectQuery.setCriteria(statusCrit.and(chatCrit));
			DataObject chatObj= DataAccessUtil.getInstance().get(selectQuery);
			if(chatObj !=null && !chatObj.isEmpty())
			{
				Long chat_Id;
				for(Iterator iter = chatObj.getRows("Chat"); iter.hasNext();)
				{
					Row chatRow = (Row)iter.next();
					chat_Id = (Long)chatRow.get("ID");
					Criteria crit = new Criteria(new Column("ChatUsers", "CHATID") , chat_Id , QueryConstants.EQUAL);
					Iterator it1 =chatObj.getRows("ChatUsers",crit);
					Row lastRow = null;
					Row lastBeforeRow = null;
					while(it1.hasNext()){
						lastBeforeRow = lastRow;
						lastRow = (Row)it1.next();
						// With a single entry, the previous and latest rows are the same row.
						if(lastBeforeRow == null){lastBeforeRow = lastRow;}
					}
					// Every ongoing chat is expected to have at least one ChatUsers row here.
					// Otherwise the outer catch ends the whole pass.
					String lastRowStatus = (String)lastRow.get("STATUS");
					// When the latest entry is an idle transfer, the previous user is made
					// inactive and a transfer_dropped entry is recorded for the latest user.
					if("transfer_idle".equals(lastRowStatus)){
						chatList.add(chat_Id);
						Long userId = (Long)lastRow.get("USERID");
						Long activeUserId = (Long)lastBeforeRow.get("USERID");
						this.makeUserInactive(activeUserId,chat_Id);
						this.addChatUsers(chat_Id, userId,"transfer_dropped",activeUserId, "active");
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void intimateNewChat(Long userId,Long chatId, DataObject chatObj,String sessionId, SDPAPIForm apiForm) throws Exception
	{
		try{
			String message=  "";
			// The description stays empty when the chat carries no first message.
			if(chatObj.containsTable("ChatMessages")){
				message =(String ) chatObj.getRow("ChatMessages").get("MESSAGE");
			}
			Long groupId = (Long) chatObj.getRow("Chat").get("GROUPID");
			Long siteId = (Long) chatObj.getRow("Chat").get("SITEID");
			Long serviceID = (Long) chatObj.getRow("Chat").get("SERVICEID");
			Long workorderId=null;
			Long ownerId=null;
			if(chatObj.containsTable("ChatRequestMap")){
				workorderId=(Long) chatObj.getRow("ChatRequestMap").get("REQUESTID");
			}
			JSONObject obj=new JSONObject();
			obj.put("desc", message);
			JSONObject userObj=new JSONObject();
			userObj.put("id",userId);
			userObj.put("name", sdUtil.getUserName(userId));
			obj.put("sender", userObj);
			obj.put("time", new Long(System.currentTimeMillis()));
			obj.put("is_tech_chat", false);
			obj.put("message", message);
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			if(serviceID !=null){
				String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
				obj.put("serviceName", serviceName);
			}
			if(groupId != null && groupId != 0){
				Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
				obj.put("group_name", groupTable.get(groupId));
				obj.put("group_id", groupId);
			}
			if(siteId != null && siteId != 0){
				obj.put("site_name", sdUtil.getSiteName(siteId));
				obj.put("site_id", siteId);
			}
			
			if(workorderId!=null)
			{
				JSONObject woObj = this.getOwnerAndGroupID(workorderId);
				if(woObj.has("ownerId")){ ownerId=woObj.getLong("ownerId");}
				// The request's queue replaces the chat's own group for routing, but group_name
				// and group_id above were already filled from the chat's group.
				if(woObj.has("groupId")){ groupId=woObj.getLong("groupId");}
				obj.put("workorder",workorderId);
			}
			
			ArrayList mobile_registered_techs_list = this.getMobileRegisteredTechList();
			
			ArrayList intimate_tech_list  =  new ArrayList();
			ArrayList mobile_tech_list=new ArrayList();
			ArrayList web_tech_list=new ArrayList();
			
			//1-Request owner
			if(ownerId!=null&&this.isChatEnabledForTheUser(ownerId)){
				if(notifUtil.isUserLoggedIn(ownerId.toString())){
					web_tech_list.add(ownerId.toString());
					intimate_tech_list.add(ownerId.toString());
				}
				// The owner is notified through web when logged in and through mobile when
				// registered. intimate_tech_list holds each id once.
				if(mobile_registered_techs_list.contains(ownerId.toString())){
					mobile_tech_list.add(ownerId.toString());
					if(!intimate_tech_list.contains(ownerId.toString())){
						intimate_tech_list.add(ownerId.toString());
					}
				}
			}
			int size =intimate_tech_list.size();
			//2-Group user
			if(groupId !=null&&size==0)
			{
				web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);
				web_tech_list=this.filterExcludeOrIncludeGroupTechs(web_tech_list, groupId);
				// Offline filtering applies to web lists only. Mobile lists skip it.
				web_tech_list=this.filterOfflineTechs(web_tech_list);
				web_tech_list = this.getTechListAfterExcludingOrIncluding( web_tech_list);
				int web_tech_list_size = web_tech_list.size();
				for(int i = 0; i<web_tech_list_size; i++)
				{
					String technicianId =(String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);
					}
				}
				mobile_tech_list = this.getRegisteredUsersGroupTechs(groupId,mobile_registered_techs_list);
				mobile_tech_list=this.filterExcludeOrIncludeGroupTechs(mobile_tech_list, groupId);
				mobile_tech_list = this.getTechListAfterExcludingOrIncluding( mobile_tech_list);
				int mobile_users_list_size = mobile_tech_list.size();
				for(int i = 0; i<mobile_users_list_size; i++)
				{
					String technicianId =(String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);
					}
				}
			}
			//3-Site user
			if(siteId !=null&&size==0){
				web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);
				web_tech_list=this.filterOfflineTechs(web_tech_list);
				web_tech_list = this.getTechListAfterExcludingOrIncluding(web_tech_list);
				int web_users_list_size = web_tech_list.size();
				for(int i = 0; i<web_users_list_size; i++)
				{
					String technicianId =(String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);
					}
				}
				mobile_tech_list = this.getRegisteredUsersSiteTechs(siteId,mobile_registered_techs_list);
				mobile_tech_list = this.getTechListAfterExcludingOrIncluding(mobile_tech_list);
				int mobile_users_list_size = mobile_tech_list.size();
				for(int i = 0; i<mobile_users_list_size; i++)
				{
					String technicianId =(String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);
					}
				}
			}
			// Recounted so the common pool is used only when owner, group and site together found
			// nobody.
			size =intimate_tech_list.size();
			//4-Common pool
			if(size==0){
				web_tech_list = notifUtil.getLoggedInTechinicans();
				web_tech_list=this.filterOfflineTechs(web_tech_list);
				web_tech_list = this.getTechListAfterExcludingOrIncluding(web_tech_list);
				int web_users_list_size = web_tech_list.size();
				for(int i = 0; i<web_users_list_size; i++)
				{
					String technicianId =(String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);
					}
				}
				mobile_tech_list = mobile_registered_techs_list;
				mobile_tech_list = this.getTechListAfterExcludingOrIncluding(mobile_tech_list);
				int mobile_users_list_size = mobile_tech_list.size();
				for(int i = 0; i<mobile_users_list_size; i++)
				{
					String technicianId =(String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);
					}
				}
			}

			
			logger.log(Level.FINE, "Intimating tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, intimate_tech_list});
			logger.log(Level.FINE, "Web users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, web_tech_list});
			logger.log(Level.FINE, "Mobile users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, mobile_tech_list});
			
			Message newChat = new Message(obj.toString(), this.getChatWaitTime(), userId.toString(),"chat","new_chat_request", chatId.toString());
			newChat.setTechList(intimate_tech_list);
			NotificationServlet.sendUserMessage(web_tech_list, newChat);
			
			Message mesg = new Message(this.getChatWelcomeMessage(userId, chatId,null), 5000l, userId.toString(), "chat", "my_new_chat", chatId.toString());
			NotificationServlet.sendUserMessage(userId.toString(), mesg);
			
			// Set after the web send, so only the mobile push and the memory copy carry the
			// requester_chat type.
			newChat.setChatType("requester_chat");
			NotificationServlet.sendUserMessage(mobile_tech_list, newChat, ""); 
			
			notifUtil.addChatMemoryMessage(newChat);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private ArrayList getTechListAfterExcludingOrIncluding(ArrayList intimate_tech_list) throws Exception{
		ArrayList newTechList=new ArrayList();
		int size=intimate_tech_list.size();
		ArrayList exclude_include_techlist=this.getExcludeOrIncludeTechsList();
		String crit=this.getChatCriteria();
		for(int i=0;i<size;i++){
			String techId=(String)intimate_tech_list.get(i);
			// EXCLUDE keeps ids not in the list and INCLUDE keeps only ids in it. For list [5,7]
			// under EXCLUDE, ["5","6"] gives ["6"]. Any other criterion yields an empty list. Ids
			// must parse as numbers.
			if(!exclude_include_techlist.contains(new Long(techId))&&crit.equals("EXCLUDE")){ //- exclude 
				newTechList.add(techId);
			}else if(exclude_include_techlist.contains(new Long(techId)) && crit.equals("INCLUDE")){  //- include
				newTechList.add(techId);
			}
		}
		return newTechList;
	}
	
	private JSONObject getOwnerAndGroupID(Long workorderID) throws Exception
	{
		JSONObject obj=new JSONObject();
		SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable("WorkOrder"));
		// Left joins keep the work order when it has no state or queue row. The matching key is
		// then simply absent from the result.
		Join join=new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		Join join1=new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		sqi.addJoin(join1);
		Criteria criteria=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, QueryConstants.EQUAL);
		sqi.setCriteria(criteria);
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		DataObject woDO=DataAccessUtil.getInstance().get(sqi);
		if(woDO.containsTable("WorkOrderStates")){
			// Only one row is read per joined table.
			Row row=woDO.getRow("WorkOrderStates"); 
			Long ownerId=(Long)row.get("OWNERID");
			if(ownerId!=null){
				obj.put("ownerId",ownerId);
			}
		}
		if(woDO.containsTable("WorkOrder_Queue"))
		{
			Row row=woDO.getRow("WorkOrder_Queue");
			Long groupId=(Long)row.get("QUEUEID");
			if(groupId!=null){
				obj.put("groupId",groupId);
			}
		}
		return obj;
	}
	
}
