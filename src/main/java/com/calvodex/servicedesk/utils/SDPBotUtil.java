/*
 * Connects chat-bot integrations to the service desk. It lists, searches and creates requests,
 * solutions and announcements through the internal API, and it runs bot commands whose definitions
 * are loaded for each integration service and cached. Several calls switch the thread's helpdesk
 * to the default helpdesk to read integration data, then restore the caller's helpdesk. Active bot
 * chats are held in a map keyed by service name, then user ID, giving a chat ID.
 * getIntegrationChatID, endIntegrationChat, addBotChat and removeBotChat re-read that map from an
 * external cache, and addBotChat and removeBotChat write it back when it changes. The AI helpers
 * build a text prompt, call the platform_ai operation and fall back to a localised failure string.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.integrations.WhatsAppHandler;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. The integration data and the active-chat map are shared
 * by every caller of that one instance.
 */
public class SDPBotUtil {
	/**
	 * Integration service lookups and per-service field data (support group mappings, user
	 * settings) are read and written through this helper.
	 */
	private IntegrationUtil integrationUtil = IntegrationUtil.getInstance();

	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static SDPBotUtil sdpBotUtil;

	private Logger logger = Logger.getLogger(SDPBotUtil.class.getName());

	/**
	 * Outer key is the service name. The inner map goes from user ID to active chat ID. It is
	 * replaced by the externally cached map whenever that cache returns one.
	 */
	private Map<String, Map> activeBotChats = new HashMap<String, Map>(new LRUMap(10));

	/**
	 * Lazily creates the instance on the first call, and every later call returns that same
	 * object.
	 */
	public static SDPBotUtil getInstance() throws Exception {
		if (sdpBotUtil == null) {
			sdpBotUtil = new SDPBotUtil();
		}
		return sdpBotUtil;
	}

	private SDPBotUtil() throws Exception {
	}

	/**
	 * Resolves the user's login name and loads technician credentials for that user ID and name.
	 * If the lookup returns null, String.valueOf passes the text "null" on.
	 */
	public void loadCredential(Long userId) throws Exception {
		String loginName = String.valueOf((Object) ServiceDeskUtil.getInstance().getLoginNameFor(userId));
		ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
	}

	/**
	 * Technicians get an empty list_info, which uses the API's default request view. Everyone else
	 * is limited to the All_Requester view.
	 */
	public JSONObject getAllRequests(Long userID) throws Exception {
		JSONObject listInfo = new JSONObject();
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, false,false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Picks the open-requests view by role: Open_User for technicians and Open_Requester for
	 * requesters.
	 */
	public JSONObject getOpenRequests(Long userID) throws Exception {
		JSONObject listInfo;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'Open_User'}}");
		} else {
			listInfo = new JSONObject("{'filter_by':{'name': 'Open_Requester'}}");
		}
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true,false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Adds a subject "contains" search to the role's view. For example, searchText "vpn" matches
	 * any request whose subject contains "vpn" within All_Requests (technician) or All_Requester
	 * (requester).
	 */
	public JSONObject searchRequests(Long userID, String searchText) throws Exception {
		JSONObject listInfo;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requests'}}");
		} else {
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(new JSONObject().put("field", "subject").put("condition", "contains").put("values", searchText));
		listInfo.put("search_criteria", searchCriteria);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true,false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}public JSONObject searchSolutions(Long userID, String searchText) throws Exception {
		// Searches solution titles for searchText and returns at most 10 rows. Technicians search
		// the AllSolutions view. Other users start from an empty list_info, so only the row count
		// and search criteria are sent.
		JSONObject listInfo = new JSONObject();
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'AllSolutions'}}");
		}
		listInfo.put("row_count", 10);
		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(new JSONObject().put("field", "title").put("condition", "contains").put("values", searchText));
		listInfo.put("search_criteria", searchCriteria);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", listInfo, null, null, false,false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Fetches up to 50 solutions and keeps only id and title for each. The result has the
	 * {"solutions":[{id,title}]} shape that getRelevantSolutionID reads, so it can be passed to
	 * that method directly.
	 */
	public JSONObject getAllSolutions(Long userID) throws Exception {
		JSONObject result = new JSONObject();
		JSONObject listInfo = new JSONObject();
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'AllSolutions'}}");
		}
		listInfo.put("row_count", 50);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", listInfo, null, null, false,false);
		JSONObject response = apiRequest.er.getResultJSON(EntityOperation.GET);
		JSONArray solutions = response.getJSONArray("solutions");
		JSONArray solutionData = new JSONArray();
		int solLen = solutions.length();
		for (int i = 0; i < solLen; i++) {
			JSONObject solution = solutions.getJSONObject(i);
			JSONObject entry = new JSONObject();
			entry.put("id", solution.getString("id"));
			entry.put("title", solution.getString("title"));
			solutionData.put(entry);
		}
		result.put("solutions", solutionData);

		return result;
	}

	/**
	 * Uses viewID as the filter name unchanged, so the caller must pass a view name that the
	 * request list API accepts.
	 */
	public JSONObject getRequestsByFilter(Long userID, String viewID) throws Exception {
		JSONObject listInfo = new JSONObject().put("filter_by", new JSONObject().put("name", viewID));
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true,false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Delegates to the multi-level approval utility and returns its array as is.
	 */
	public JSONArray getPendingApprovals(Long userID) throws Exception {
		JSONArray appArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userID);
		return appArray;
	}

	/**
	 * Returns at most 20 announcements, using the API's default filter and sort.
	 */
	public JSONObject getAnnouncements(Long userID) throws Exception {
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 20);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", listInfo, null, null, false,false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Creates a request from bot input. Returns the add API's result JSON, or null when any step
	 * throws.
	 */
	public JSONObject quickCreateRequest(JSONObject valueObject, Long userID, Long templateID) throws Exception {
		final JSONObject woJSON = new JSONObject();
		// The caller's helpdesk is saved here so the finally block can put it back, whether the
		// method returns or fails.
		Long selectedPortalID = MDHThreadLocal.getHelpdesk();
		try {
			// Bot commands for the integration are read while the default helpdesk is active.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			WorkOrder woBean = null;
			// The command lookup runs only when the input has no serviceName key. It takes
			// "action" out of valueObject, or out of its nested "data" object when the top-level
			// key is missing, so the caller's object is changed.
			if (!valueObject.has("serviceName")) {
				String serviceName = "msTeams";
				HashMap<String, JSONObject> commandsMap = getBotCommands(integrationUtil.getIntegrationServiceID(serviceName));
				String command = (String) valueObject.remove("action");
				if (command == null) {
					try {
						JSONObject data = valueObject.optJSONObject("data");
						// If "data" is absent, optJSONObject gives null, and the resulting
						// exception is caught and only logged.
						command = (String) data.remove("action");
					} catch (Exception e) {
						logger.info("Command not found");
					}
				}
			}
			// The caller's helpdesk is restored after the command lookup, so the request itself is
			// created in the caller's portal.
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
			// A fresh request bean is built in the caller's helpdesk. The subject defaults to ""
			// when the input has none.
			woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			woBean.setSubject(valueObject.optString("subject", ""));
			if (valueObject.has("description")) {
				String description = valueObject.getString("description");
				// HTML is escaped before newlines become <br>. In the other order the <br> tags
				// would be escaped into visible text. For example, "a<b\nc" becomes "a&lt;b<br>c".
				description = StringEscapeUtils.escapeHtml4(description);
				description = StringUtils.replace(description, "\n", "<br>");
				woBean.setDescription(description);
			}
			// The bot user is always the requester. A template is applied only when templateID is
			// non-null.
			woBean.setRequesterID(userID);
			if (templateID != null) {
				woBean.setTemplateID(templateID);
			}
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			// Skipping the template's mandatory-field check lets a request carrying only subject
			// and description be created even from a template that requires more fields.
			woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
			HashMap transientMap = new HashMap();
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
			// Calls the add API internally, with key tracking on. The transient object travels in
			// the map under WORKORDER_TRANSIENT_OBJECT.
			InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean).setTrackKeys(Boolean.TRUE).setTransientObj(transientMap).buildAndInvoke();
			return internalAPICallResult.getResultJSON();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
		}

	}

	/**
	 * Looks up one global custom function by the "name" in valueObject and runs it with the whole
	 * valueObject as metadata. Returns its "output" object, a localised "function does not exist"
	 * message when no match is found, or null when an exception occurs.
	 */
	public static JSONObject handleCustomCommandActions(JSONObject valueObject) {
		JSONObject customFunctionJson = new JSONObject();
		JSONObject criteria = RuleParser.getCriteriaObject("name", valueObject.getString("name"), 0);
		// The two criteria are joined with " AND ".trim(), which is "AND". A function must both
		// have the given name and be of type global.
		criteria = RuleParser.combine(criteria, RuleParser.getCriteriaObject("function_type","global",0), " AND ".trim());
		JSONObject listInfo = new JSONObject().put("search_criteria",criteria);
		APIRequest request = null;
		try {
			request = SDPAPIUtil.invokeListAPICall("custom_function", listInfo, null, null, true, false);
			if (SDPAPIUtil.isAPICallSuccessfull(request)) {
				JSONObject result = request.result.er.getResultJSON(EntityOperation.GET);
				JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
				// When several functions match, only the first in the returned list is used.
				if (customFunctions.length() >0) {
					customFunctionJson = (JSONObject) customFunctions.get(0);
				}
			}
			// customFunctionJson is still empty when the list call failed or returned no
			// functions. In both cases the user gets a message instead of a null.
			if (customFunctionJson.isEmpty()) {
				SDResourceBundle bnd = new SDResourceBundle(Long.valueOf(valueObject.getLong("user_id")));
				JSONObject returnObj = new JSONObject();
				// The name is wrapped in ** and then HTML-escaped. For example, "a<b" becomes
				// "**a&lt;b**". The escaping leaves the asterisks unchanged.
				String functionName = "**"+valueObject.getString("name")+"**";
				functionName = StringEscapeUtils.escapeHtml4(functionName);
				returnObj.put("action","sendActivity");
				returnObj.put("type","message");
				returnObj.put("text",bnd.getString("dre.function.not.exists", new Object[] { functionName }));
				return returnObj;
			}
			Long functionId = customFunctionJson.getLong("id");
			// The script receives {"metadata": valueObject}. Only its "output" object is returned,
			// and a missing "output" key throws, which ends as null.
			return CustomFunctionUtil.executeScript(functionId,new JSONObject().put("metadata",valueObject)).getJSONObject("output");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses a typed custom command and runs its configured custom function. Returns null when the
	 * command is not a known custom command.
	 */
	public static JSONObject handleCustomCommand(String text, Long userID, HashMap<String, JSONObject> commandMap) throws Exception {
		String[] parts = text.split("'"); // arguments follow the command name, each enclosed in single quotes
		// Commands are stored under their name plus "_custom". For text "report 'high' 'open'",
		// parts are ["report ", "high", " ", "open"], the key becomes "report_custom", and
		// argument1="high", argument2="open".
		String internalname = parts[0].trim()+"_custom"; // internal name
		if (commandMap.containsKey(internalname)) {
			JSONObject value = new JSONObject();
			value.put("user_id",userID);
			if(parts.length > 1) {
				int count = 1;
				for(int iterate = 1; iterate < parts.length; iterate++) {
					String argument = parts[iterate].trim();
					// Blank segments, such as the space between two quoted arguments, are skipped,
					// so argument numbering has no gaps.
					if(!argument.equals("")) {
						value.put("argument"+count,argument);
						count++;
					}
				}
			}
			// The function ID comes from the cached command's configuration.custom_function.id. A
			// command without that structure throws here, to the caller.
			Long functionId = commandMap.get(internalname).getJSONObject("configuration").getJSONObject("custom_function").getLong("id");
			JSONObject responseObj = null;
			try {
				// A lookup failure is only printed and is then treated the same as a missing
				// function below.
				responseObj = CustomFunctionUtil.getCustomFunctionByID(functionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (responseObj == null || responseObj.isEmpty()) {
				SDResourceBundle bnd = new SDResourceBundle(userID);
				JSONObject returnObj = new JSONObject();
				// The name shown to the user comes from the command's configuration, not from the
				// lookup result, because the lookup may have failed.
				String functionName = "**"+commandMap.get(internalname).getJSONObject("configuration").getJSONObject("custom_function").getString("name")+"**";
				functionName = StringEscapeUtils.escapeHtml4(functionName);
				returnObj.put("action","sendActivity");
				returnObj.put("type","message");
				returnObj.put("text",bnd.getString("dre.function.not.exists", new Object[] { functionName }));
				return returnObj;
			}
			// The metadata passed to the script holds user_id plus argument1..argumentN, in the
			// order they were typed.
			return CustomFunctionUtil.executeScript(functionId,new JSONObject().put("metadata",value)).getJSONObject("output");
		}
		return null;
	}

	/**
	 * Applies a list of support-group changes for one integration. Entries with action "map" save
	 * a channel mapping and entries with "remove" delete a stored mapping. Entries with any other
	 * action are ignored.
	 */
	public void mapSupportGroups(String serviceName, JSONObject integConfigObj) throws Exception {
		Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
		JSONArray supportGroupArray = integConfigObj.optJSONArray("supportGroupAction");
		if (supportGroupArray != null) {
			for (int i = 0; i < supportGroupArray.length(); i++) {
				JSONObject supportGroup = supportGroupArray.getJSONObject(i);
				if (supportGroup.getString("action").equals("map")) {
					Long supportGroupID = supportGroup.getLong("id");
					JSONObject channel = supportGroup.getJSONObject("channel");
					// For services other than msTeams, getConversationName returns "" rather than
					// null, so the mapping is still saved, with an empty channel name.
					String channelName = getConversationName(channel.getString("channelID"), serviceName, integConfigObj);
					// Mappings are saved only for active support groups. The channel JSON is
					// stored with the resolved name added, keyed by the group ID.
					if (QueueUtil.getInstance().isActiveGroup(supportGroupID) && channelName != null) {
						channel.put("name", channelName);
						integrationUtil.saveFieldsData(serviceID, "support_group", supportGroupID.toString(), channel.toString());
					}
				} else if (supportGroup.getString("action").equals("remove")) {
					// Removal works on the stored field-data ID, not on the support group ID.
					Long fieldsDataID = supportGroup.getLong("fieldsDataID");
					integrationUtil.deleteFieldsData(fieldsDataID);
				}
			}
		}
	}

	/**
	 * Does nothing when serviceID is null.
	 */
	public void deleteSupportGroupMapping(Long supportGroupID, Long serviceID) {
		if (serviceID != null) {
			integrationUtil.deleteFieldsData(serviceID, "support_group", supportGroupID.toString());
		}
	}

	public void deleteSupportGroupMapping(Long supportGroupID) {
		// Passes -1 as the service ID together with the support_group key and the group ID.
		integrationUtil.deleteFieldsData(Long.valueOf(-1), "support_group", supportGroupID.toString());
	}

	/**
	 * Deletes field data by its stored value instead of by ID.
	 */
	public void deleteSupportGroupMapping(String serviceName, String key, String value) {
		integrationUtil.deleteFieldsDataByValue(serviceName, key, value);
	}

	/**
	 * Only msTeams has a conversation-name lookup. Every other service name gives "".
	 */
	public String getConversationName(String conversationID, String serviceName, JSONObject integConfigObj) throws Exception {
		switch (serviceName) {
		case "msTeams":
			return MicrosoftTeamsHandler.getInstance().getConversationName(conversationID, integConfigObj);
		}
		return "";
	}


	/**
	 * Builds a list of support-group mappings sorted by the site-qualified group name. Returns
	 * null when the service has no support_group field data.
	 */
	public JSONArray getSupportGroupsMapping(String serviceName) throws Exception {
		JSONObject fieldsData = integrationUtil.getFieldsData(serviceName,"support_group");
		if(fieldsData != null) {
			ArrayList sortedList = new ArrayList();
			JSONArray groupsArray = new JSONArray();
			Iterator<String> groups = fieldsData.keys();
			while(groups.hasNext()) {
				String supportGroupID = groups.next();
				// Keys are support group IDs stored as strings. A non-numeric key makes new Long
				// throw. Groups whose queue name comes back null are left out.
				String groupName = QueueUtil.getInstance().getQueueName(new Long(supportGroupID));
				if(groupName != null) {
					Long siteID =  QueueUtil.getInstance().getSiteIDForQueueID(new Long(supportGroupID));
					String queueName = QueueUtil.getInstance().getQueueNameWithSite(siteID, groupName, null);
					JSONObject mappingData = fieldsData.getJSONObject(supportGroupID);
					// The stored mapping JSON objects gain supportGroupID and supportGroupName in
					// place before they are sorted.
					mappingData.put("supportGroupID", supportGroupID).put("supportGroupName", queueName);
					sortedList.add(mappingData);
				}
			}
			// Sorts by supportGroupName. If a name cannot be read it compares as "", so such
			// entries sort first.
			Collections.sort(sortedList, (o1, o2) -> {
				String name1 = "",name2 = "";
				String key = "supportGroupName";
				try {
					name1 = ((JSONObject) o1).getString(key);
					name2 = ((JSONObject) o2).getString(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return name1.compareTo(name2);
			});
			groupsArray = new JSONArray(sortedList);
			return groupsArray;
		}
		return null;
	}

	/**
	 * Fetches one request through the get API as the given user.
	 */
	public JSONObject getRequest(Long requestID, Long userID) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", requestID, null, userID, false, false,false, null);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Sends a notification to a user through the msTeams handler. The module, type and module_id
	 * are read before the try block, so a missing key throws to the caller. Errors from the
	 * handler are only printed.
	 */
	public void sendUserNotifications(JSONObject notificationObj, Long userID) {
		JSONObject notification = notificationObj.getJSONObject("notification");
		String module = notification.getString("module");
		String type = notification.getString("type");
		Long moduleID = notification.getLong("module_id");
		try {
			// The module ID is copied onto the outer object as entity_id before the object is
			// passed to the handler.
			notificationObj.put("entity_id",moduleID);
			MicrosoftTeamsHandler.getInstance().notifyUser(module, moduleID, type, userID, notificationObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Notifies only when an msTeams integration service exists. Otherwise the call does nothing.
	 */
	public void notifyUser(String module, Long moduleID, String event, Long userID) throws Exception {
		if (integrationUtil.getIntegrationService("msTeams") != null) {
			MicrosoftTeamsHandler.getInstance().notifyUser(module, moduleID, event, userID, new JSONObject());
		}
	}

	/**
	 * Same guard as notifyUser, but the target is a support group.
	 */
	public void notifySupportGroup(String module, Long moduleID, String event, Long supportGroupID) throws Exception {
		if (integrationUtil.getIntegrationService("msTeams") != null) {
			MicrosoftTeamsHandler.getInstance().notifySupportGroup(module, moduleID, event, supportGroupID);
		}
	}

	/**
	 * Returns the enabled bot commands of one integration service, keyed by internal name. Results
	 * are cached under BOT_COMMANDS_MAP, keyed by service ID. Returns null if loading fails.
	 */
	public HashMap<String, JSONObject> getBotCommands(Long serviceID) throws Exception {
			Long selectedPortalID = MDHThreadLocal.getHelpdesk();
			try {
				// Bot commands and the cache are read while the default helpdesk is active. The
				// finally block restores the caller's helpdesk on every path.
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			HashMap<Long, HashMap> commandMap = (HashMap) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
			ArrayList list = new ArrayList(1);
			list.add("BotCommands");

			// A missing or empty top-level map is replaced by a new one and stored at once, so the
			// re-read before the final put finds a map.
			if (commandMap == null || commandMap.size() == 0) {
				commandMap = new HashMap<>();
				CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
			}
			HashMap<String, JSONObject> serviceCommandMap = commandMap.get(serviceID);
			// An empty command map counts as missing, so a service with no enabled commands is
			// loaded from the API again on each call.
			if (serviceCommandMap == null || serviceCommandMap.size() == 0) {
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field", "service_id");
				searchCriteria.put("value", serviceID);
				searchCriteria.put("condition", "eq");
				// At most 100 bot_command rows are read, filtered to those whose service_id equals
				// serviceID.
				JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_criteria", searchCriteria);
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("bot_command", listInfo, null, null, false,false);
				JSONObject respJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
				JSONArray botCommands = respJSON.getJSONArray("bot_commands");
				serviceCommandMap = new HashMap<>();
				Iterator iter = botCommands.iterator();
				while (iter.hasNext()) {
					JSONObject row = (JSONObject) iter.next();
					String command = row.getString("name");
					String internalName = row.getString("internal_name");
					String description = row.getString("description");
					Boolean isEnabled = row.getBoolean("is_enabled");
					String botCommandId = row.getString("id");
					// Disabled commands are left out of the map entirely, so callers cannot tell a
					// disabled command from a missing one.
					if (isEnabled) {
						JSONObject obj = new JSONObject().put("command", command).put("description", description).put("internalName", internalName).put("botcommandid", botCommandId);
						if (row.has("configuration") && !row.isNull("configuration")) {
						    try {
						        Object configValue = row.get("configuration");
						        // The configuration may arrive either as a JSON object or as a
						        // JSON string. Both forms end up stored as a JSONObject.
						        if (configValue instanceof JSONObject) {
						            obj.put("configuration", (JSONObject) configValue);
						        } else{
						            String configStr = row.getString("configuration");
						            if (configStr != null && !configStr.isEmpty()) {
										// For commands other than custom ones, backslashes are
										// doubled before parsing, so a stored "\d" is read as a
										// literal backslash and d and does not fail as an unknown
										// JSON escape. Custom command configurations are parsed
										// unchanged.
										if(!internalName.contains("_custom")){
											configStr = StringUtils.replace(configStr,"\\","\\\\");
										}
						                obj.put("configuration", new JSONObject(configStr));
						            }
						        }
						    } catch (Exception e) {
						        // A configuration that fails to parse is printed and left out. The
						        // command itself is still added, without a configuration.
						        e.printStackTrace();
						    }
						}
						serviceCommandMap.put(internalName, obj);
					}
				}
				// The map is fetched again just before the update, so commands stored for other
				// services since the first read are kept.
				commandMap = (HashMap) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
				commandMap.put(serviceID, serviceCommandMap);
				CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
			}
			return serviceCommandMap;
		} catch (Exception e) {
			logger.info("Exception while getting bot commands - > " + e.getLocalizedMessage());
		} finally {
				MDHThreadLocal.setHelpdeskId(selectedPortalID);
			}
			return null;
	}

	/**
	 * Returns the first 100 request templates visible to the user, sorted by name in ascending
	 * order, from the "template" array of the response.
	 */
	public JSONArray getRequestTemplatesForBot(Long userID) throws Exception {
		JSONObject listInfo = new JSONObject();
		listInfo.put("start_index", 1);
		listInfo.put("row_count", 100);
		listInfo.put("sort_field", "name");
		listInfo.put("sort_order", "asc");
		APIRequest apiResult = SDPAPIUtil.invokeListAPICall("request_template", listInfo, "/requests/template", userID, true, true);
		return apiResult.result.getResultJSON(EntityOperation.GET).getJSONArray("template");
	}

	/**
	 * Runs the summarization operation on one request. Returns the "data" text, or "" when that
	 * key is missing. When the API reports failure, it returns a localised failure string instead.
	 */
	public String getRequestSummarizationForBot(Long requestID, Long userID) throws Exception{
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", requestID, null, EntityOperation.ADD, null, userID, "summarization", null, false, false, false, false, null, true);
		String platformAIResponse = "";
		if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
			platformAIResponse = SDPAPIUtil.getI18NString("sdp.api.favorite.failure");
		} else {
			platformAIResponse = ((JSONObject) apiRequest.result.er.getData()).optString("data");
		}
		return platformAIResponse;
	}

	/**
	 * Puts the user's query after fixed instructions and sends it to the solution_suggestion
	 * operation. On success it returns query_response.
	 */
	public String solutionSuggestionbyAI(String query, Long userID) throws Exception{
		JSONObject inputData = new JSONObject();
		JSONObject platformAIObject = new JSONObject().put("query", "Suggest solutions for this user query. Suggest solutions for valid queries alone, you can respond appropriately for the rest. User query: "+ query );
		inputData.put("platform_ai", platformAIObject);
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, userID, "solution_suggestion", null, false, false, false, false, null, false);
		String platformAIResponse = "";
		if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
			platformAIResponse = SDPAPIUtil.getI18NString("sdp.api.favorite.failure");
		} else {
			platformAIResponse = ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
		}
		return platformAIResponse;
	}

	/**
	 * Lists the bot commands a user may see, sorted by command name. Each entry has only command,
	 * description and internalName.
	 */
	public JSONArray getBotCommandsArray(Long serviceID, Long userID) throws Exception {
		HashMap commandsMap = getBotCommands(serviceID);
		ArrayList sortedList = new ArrayList(commandsMap.values());
		Collections.sort(sortedList, (o1, o2) -> {
			String name1 = "",name2 = "";
			try {
				name1 = ((JSONObject) o1).getString("command");
				name2 = ((JSONObject) o2).getString("command");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return name1.compareTo(name2);
		});
		JSONArray commandArray = new JSONArray();
		Iterator iter = sortedList.iterator();
		while (iter.hasNext()) {
			JSONObject commandObject = (JSONObject) iter.next();
			String internalName = commandObject.getString("internalName");
			// Boolean.valueOf yields true only for the text "true", ignoring case, so a missing
			// setting means solutions are not hidden.
			Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
			// A command is skipped when any of these holds: a technician and chat or endChat;
			// searchSolutions without the ViewSolutions role, or for a requester while solutions
			// are hidden; viewAnnouncements without ViewAnnouncements; createRequest without
			// CreateRequests.
			if ((ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && (internalName.equalsIgnoreCase("chat") || internalName.equalsIgnoreCase("endChat"))) || (((internalName.equalsIgnoreCase("searchSolutions")) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions",userID) || (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && isHideSolutionForUser))) || (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements",userID) && internalName.equalsIgnoreCase("viewAnnouncements")) || (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID) && internalName.equalsIgnoreCase("createRequest")))) {
				continue;
			}
			commandArray.put(new JSONObject().put("command", commandObject.getString("command")).put("description", commandObject.getString("description")).put("internalName", internalName));
		}
		return commandArray;
	}

	/**
	 * Adds the default commands of an integration service that are not yet present. Only msTeams
	 * supplies defaults, so for other services nothing happens.
	 */
	public void initBotCommands(Long serviceID) throws Exception {
		if (serviceID != null) {
			String serviceName = integrationUtil.getIntegrationServiceName(serviceID);
			JSONArray commandArray = null;
			switch (serviceName) {
				case "msTeams":
					commandArray = MicrosoftTeamsHandler.getInstance().getDefaultCommands(serviceID);
					break;
			}
			if (commandArray != null) {
				try {
					HashMap<String, JSONObject> existingCommands = getBotCommands(serviceID);
					JSONArray newCommands = new JSONArray();
					for (int i = 0; i < commandArray.length(); i++) {
						JSONObject command = commandArray.getJSONObject(i);
						String internalName = command.getString("internal_name");
						// Defaults are compared by internal_name with the keys returned by
						// getBotCommands, which hold only enabled commands.
						if (!existingCommands.containsKey(internalName)) {
							newCommands.put(command);
						}
					}
					if (newCommands.length() > 0) {
						// All missing defaults are added in a single bulk call. Any failure is
						// logged with the service name and not rethrown.
						SDPAPIUtil.invokeBulkAddAPI("bot_command", null, newCommands, null, true, false, false, false, null, false, false);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while adding bot command for service - {0} ", new Object[] { serviceName });
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends a bot user's message into chat. With an active chat, the message is posted to it.
	 * Otherwise a new chat is created, linked to a request or a group when the input names one,
	 * and registered as the user's active chat.
	 */
	public JSONObject handleIntegrationChat(Long userID, JSONObject inputData, String serviceName) throws Exception {
		Long chatID = getIntegrationChatID(userID, serviceName);
		JSONObject chatObj = new JSONObject();
		if (chatID != null) {
			Long currentPortalID = MDHThreadLocal.getHelpdesk();
			// The user's selected portal is read while the default helpdesk is active, and the
			// caller's helpdesk is restored straight after.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			Long selectedPortalID = null;
			if (integrationUtil.getFieldsData(serviceName) != null) {
				// optLong gives -1 when no selectedPortalID is stored. That differs from
				// chatPortalID unless that is also -1, so the message is then posted in the chat's
				// own portal.
				selectedPortalID = integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value").optLong("selectedPortalID", -1);
			} else {
				try {
					selectedPortalID = PluginHandler.getInstance().portalForPluginUserChat(serviceName, userID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MDHThreadLocal.setHelpdeskId(currentPortalID);
			Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
			// The thread switches to the chat's portal only when it differs from the user's
			// selected portal, and switches back after the post.
			if (!chatPortalID.equals(selectedPortalID)) {
				MDHThreadLocal.setHelpdeskId(chatPortalID);
			}
			JSONObject chatInfoObj = new JSONObject();
			chatInfoObj.put("type", "text");
			chatInfoObj.put("text", inputData.getString("message").trim());
			APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat_info", "chats/" + chatID + "/messages", chatInfoObj, null, false, false, false, false, null, false, true).result;
			chatObj = apiResult.getResultJSON(EntityOperation.ADD);
			if (!chatPortalID.equals(selectedPortalID)) {
				MDHThreadLocal.setHelpdeskId(currentPortalID);
			}
		} else {
			// A request ID for which checkParentRequest returns null ends the call with null, and
			// no chat is created.
			if (inputData.has("request") && WorkOrderUtil.getInstance().checkParentRequest(inputData.getLong("request")) == null) {
				return null;
			}
			JSONObject inputObj = new JSONObject();
			Long currentPortalID = MDHThreadLocal.getHelpdesk();
			Long serviceID;
			try {
				// The service ID is resolved in the default helpdesk. The finally block restores
				// the caller's helpdesk even if the lookup throws.
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
				serviceID = IntegrationUtil.getInstance().getServiceID(serviceName);
			} finally {
				MDHThreadLocal.setHelpdeskId(currentPortalID);
			}
			inputObj.put("service_id", serviceID);
			// A request link takes precedence. A group is used only when no request ID is given.
			if (inputData.has("request")) {
				JSONObject reqObj = new JSONObject();
				reqObj.put("id", inputData.getLong("request"));
				JSONObject reqAssObj = new JSONObject();
				reqAssObj.put("request", reqObj);
				inputObj.put("request_chat_association", reqAssObj);
			} else if (inputData.has("group")) {
				JSONObject groupObj = new JSONObject();
				groupObj.put("id", inputData.getLong("group"));
				inputObj.put("group", groupObj);
			}
			inputObj.put("message", inputData.getString("message"));
			APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat", "chats", inputObj, null, false, false, false, false, null, false, false).result;
			JSONObject result = apiResult.getResultJSON(EntityOperation.ADD);
			// When the add fails, the first API error message is returned as a sendActivity reply
			// instead of throwing.
			if (!apiResult.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				return new JSONObject().put("type", "message").put("text", result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message")).put("action", "sendActivity");
			}
			chatID = result.getJSONObject("chat").getLong("id");
			// The new chat is cached as the user's active chat only if it can be found after
			// creation. Otherwise the empty chatObj is returned.
			if (chatID != null && ChatUtil.getInstance().isChatExists(chatID)) {
				addBotChat(userID, chatID, serviceName);
				// msTeams technicians get a localised "chat added" text and everyone else gets the
				// chat's welcome message. Other services get {"message": welcome} with no action.
				if ("msTeams".equals(serviceName)) {
					if (ServiceDeskUtil.getInstance().getUserType().equals("Technician")) {
						return new JSONObject().put("type", "message").put("text", ResourcesUtil.getInstance().getLocalisedValue(userID, "api.chat.add.success")).put("action", "sendActivity");
					} else {
						return new JSONObject().put("type", "message").put("text", ChatUtil.getInstance().getChatWelcomeMessage(userID, chatID, inputObj)).put("action", "sendActivity");
					}
				} else {
					final JSONObject botResult = new JSONObject();
					botResult.put("message", ChatUtil.getInstance().getChatWelcomeMessage(userID, chatID, null));
					return botResult;
				}
			}
		}
		return chatObj;
	}

	/**
	 * Returns the user's active chat ID for a service, or null if none exists.
	 */
	public Long getIntegrationChatID(Long userID, String serviceName) throws Exception {
		Map<String, Map> activeBotChatsCache = (Map) ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTIVE_BOT_CHATS");
		if(activeBotChatsCache != null){
			this.activeBotChats = activeBotChatsCache;
		}
		// The database is queried only when the service has no entry at all. If the service is
		// present but the user is not, the result is null without a query.
		if (activeBotChats.containsKey(serviceName)) {
			if (activeBotChats.get(serviceName).containsKey(userID)) {
				return (Long) activeBotChats.get(serviceName).get(userID);
			}
		} else {
			Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(serviceName);
			if (serviceID != null) {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
				sql.addSelectColumn(Column.getColumn("Chat", "ID"));
				sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
				sql.addSelectColumn(Column.getColumn("Chat", "SENDERID"));
				// Loads every chat for this service whose status is the "ongoing" status ID and
				// registers each one under its sender ID. That fills the cache for all users of
				// the service at once.
				Criteria chatCrit = new Criteria(new Column("Chat", "SERVICEID"), serviceID, 0);
				chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "STATUS"), ChatUtil.getInstance().getChatStatusID("ongoing"), 0));
				sql.setCriteria(chatCrit);
				DataObject chatObj = ResourcesUtil.getInstance().get(sql);
				if (chatObj.containsTable("Chat")) {
					Iterator chatRows = chatObj.getRows("Chat");
					while (chatRows.hasNext()) {
						Row chatRow = (Row) chatRows.next();
						addBotChat((Long) chatRow.get("SENDERID"), (Long) chatRow.get("ID"), serviceName);
					}
				}
			}
		}
		// The lookup is repeated here because the database load above may have just added the
		// user's chat.
		if (activeBotChats.containsKey(serviceName) && activeBotChats.get(serviceName).containsKey(userID))
			return (Long) activeBotChats.get(serviceName).get(userID);
		return null;
	}

	/**
	 * Closes the user's active chat for a service, if there is one, and removes it from the
	 * active-chat map.
	 */
	public void endIntegrationChat(Long userID, String serviceName) {
		Map<String,Map> activeBotChatsCache = (Map) ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTIVE_BOT_CHATS");
		if(activeBotChatsCache != null){
			this.activeBotChats = activeBotChatsCache;
		}
		if (activeBotChats.containsKey(serviceName) && activeBotChats.get(serviceName).containsKey(userID)) {
			Long chatID = (Long) activeBotChats.get(serviceName).get(userID);
			Long currentPortalID = MDHThreadLocal.getHelpdesk();
			try {
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
				Long selectedPortalID = null;
				// The portal is resolved the same way as in handleIntegrationChat. The close call
				// runs in the chat's portal when it differs from the user's selected portal.
				if (integrationUtil.getFieldsData(serviceName) != null) {
					selectedPortalID = integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value").optLong("selectedPortalID", -1);
				} else {
					try {
						selectedPortalID = PluginHandler.getInstance().portalForPluginUserChat(serviceName, userID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MDHThreadLocal.setHelpdeskId(currentPortalID);
				Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
				if (!chatPortalID.equals(selectedPortalID)) {
					MDHThreadLocal.setHelpdeskId(chatPortalID);
				}
				APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("chat", chatID, "chats/" + chatID + "/close", EntityOperation.UPDATE, null, userID, "close", null, true, true, false, false, null, false).result;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The helpdesk is restored and the entry removed even when closing fails, so a
				// failed close still frees the user to start a new chat.
				MDHThreadLocal.setHelpdeskId(currentPortalID);
				removeBotChat(userID, serviceName);
			}
		}
	}

	/**
	 * Registers a chat ID for a user under a service and writes the whole map back to the external
	 * cache. Synchronized with removeBotChat on this instance.
	 */
	private synchronized void addBotChat(Long sdpUserID, Long chatID, String serviceName) {
		Map<String, Map> activeBotChatsCache = (Map) ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTIVE_BOT_CHATS");
		if(activeBotChatsCache != null){
			this.activeBotChats = activeBotChatsCache;
		}
		if (activeBotChats.containsKey(serviceName)) {
			Map serviceChatMap = (Map) activeBotChats.get(serviceName);
			serviceChatMap.put(sdpUserID, chatID);
			// Putting the same inner map back has no effect locally. The following addToCache is
			// what stores the change.
			activeBotChats.put(serviceName, serviceChatMap);
			ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_BOT_CHATS",activeBotChats);
		} else {
			// The first chat for a service creates that service's inner map.
			Map<Long, Long> serviceChatMap = new HashMap<Long, Long>(new LRUMap(1000));
			serviceChatMap.put(sdpUserID, chatID);
			activeBotChats.put(serviceName, serviceChatMap);
			ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_BOT_CHATS",activeBotChats);
		}
	}

	/**
	 * Removes the user's entry for a service and writes the map back. If the service has no map,
	 * nothing is written.
	 */
	public synchronized void removeBotChat(Long userID, String serviceName) {
		Map<String, Map> activeBotChatsCache = (Map) ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTIVE_BOT_CHATS");
		if(activeBotChatsCache != null){
			this.activeBotChats = activeBotChatsCache;
		}
		Map<Long, Long> serviceMap = (Map) activeBotChats.get(serviceName);
		if (serviceMap != null) {
			serviceMap.remove(userID);
			activeBotChats.put(serviceName, serviceMap);
			ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_BOT_CHATS",activeBotChats);
		}
	}

	/**
	 * Sends a service desk chat message out to the external application linked to the chat. The
	 * service name comes from the chat's service map and is null when there is none.
	 */
	public void sendMessageToExtApplication(Long userID, String message, Long chatID, JSONObject chatObj) throws Exception {
		HashMap chatMap = ChatUtil.getInstance().getServiceChatMap(chatID);
		String serviceName = null;
		if (chatMap != null) {
			serviceName = (String) chatMap.get("serviceName");
		}
		JSONObject serviceObject;
		Long currentPortalID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			// The integration service is looked up in the default helpdesk, and the caller's
			// helpdesk is restored whatever the outcome.
			serviceObject = integrationUtil.getIntegrationService(serviceName);

		} finally {
			MDHThreadLocal.setHelpdeskId(currentPortalID);
		}
		// An enabled service gets the message through its own handler, run in the service's portal
		// when one is known. Service names other than msTeams and whatsapp are skipped.
		if (serviceObject != null && serviceObject.optBoolean("isEnabled", false)) {
			Long servicePortalID = MDHSettings.getInstance().getHelpdeskId(serviceObject.getLong("id"));
			try {
				if (servicePortalID != null) {
					MDHThreadLocal.setHelpdeskId(servicePortalID);
				}
				if ("msTeams".equals(serviceName)) {
					MicrosoftTeamsHandler.getInstance().sendChatMessage(userID, message, chatObj);
				} else if ("whatsapp".equals(serviceName)) {
					WhatsAppHandler.getInstance().sendChatMessage(userID, message, chatObj);
				}
			} finally {
				MDHThreadLocal.setHelpdeskId(currentPortalID);
			}
		} else {
			try {
				// Without an enabled service, every plugin entry that has a "handler" class is
				// called by reflection as sendPluginChatMessage(Long, String, JSONObject).
				JSONArray integrationArray = PluginHandler.getInstance().getAllHandlers();
				int arrayLen = integrationArray.length();
				for (int i = 0; i < arrayLen; i++) {
					JSONObject integrationObject = integrationArray.getJSONObject(i);
					if (integrationObject.has("handler")) {
						String className = integrationObject.getString("handler");
						String methodName = "sendPluginChatMessage";
						Class<?>[] chatParams = new Class<?>[] { Long.class, String.class, JSONObject.class };
						ActionForward forward = (ActionForward) PluginHandler.getInstance().invokeMethodByClassName(className, methodName, chatParams, userID, message, chatObj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets ISENABLED on the BotCommands row with this ID directly. The map cached by
	 * getBotCommands is left as it is.
	 */
	public void toggleBotCommand(Long botCommandID, boolean isEnabled) throws Exception {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("BotCommands");
		updateQuery.setCriteria(new Criteria(new Column("BotCommands", "BOTCOMMANDID"), botCommandID, 0));
		updateQuery.setUpdateColumn("ISENABLED", Boolean.valueOf(isEnabled));
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * Asks the AI to choose the solution whose title matches the user's message. Returns that ID
	 * only when the reply is digits only and is one of the given IDs. Otherwise returns "0".
	 */
	public String getRelevantSolutionID(JSONObject availableSolutions, String userMessage, Long userID) throws Exception {
		ArrayList<String> solutionInfo = new ArrayList<>();
		HashSet<String> validSolutionIDs = new HashSet<>();
		JSONArray solutions = availableSolutions.getJSONArray("solutions");
		int length = solutions.length();
		for (int i = 0; i < length; i++) {
			JSONObject solution = solutions.getJSONObject(i);
			String id = solution.getString("id");
			String title = solution.getString("title");
			// Each line of the prompt has the form "ID: <id> - <title>". The set of IDs is what
			// the reply is checked against.
			solutionInfo.add("ID: " + id + " - " + title);
			validSolutionIDs.add(id);
		}
		String prompt = "You are matching a user's message to a solution ID STRICTLY by topic relevance. Given the user's message: '" + userMessage + "', pick the ID from THIS EXACT LIST whose title is clearly and specifically about the same topic as the user's message:\n" + String.join("\n", solutionInfo) + "\n\nIf the message is a generic request, command, or unrelated to every title above (e.g. asking about approvals, requests, tickets, or anything not specifically matching a title's topic), you MUST return 'null'. Do NOT guess or return the closest/most-numeric-looking ID when there is no clear topical match. Return ONLY the numeric ID alone, with no explanation, or 'null'.";
		JSONObject inputData = new JSONObject();
		JSONObject platformAIObject = new JSONObject().put("query", prompt);
		inputData.put("platform_ai", platformAIObject);
		// Uses the ask_ai operation. On failure the localised failure string becomes the reply,
		// and the check below turns it into "0".
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, userID, "ask_ai", null, false, false, false, false, null, false);
		String platformAIResponse = "";
		if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
			platformAIResponse = SDPAPIUtil.getI18NString("sdp.api.favorite.failure");
		} else {
			platformAIResponse = ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
		}
		// With IDs {"12","34"}, a reply of "34" returns "34". Replies "null", "56", "34." or " 34"
		// all return "0", because matches needs the whole untrimmed string to be digits.
		if (platformAIResponse == null || !platformAIResponse.matches("\\d+") || !validSolutionIDs.contains(platformAIResponse.trim())) {
			return "0";
		}
		return platformAIResponse;
	}
}
