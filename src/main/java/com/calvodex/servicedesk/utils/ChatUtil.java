package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

	private NotificationUtil notifUtil = null;
	private ResourcesUtil resutil = null;
	private ChannelUtil channelutil = null;
	private ServiceDeskUtil sdUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;
	
	private static ChatUtil instance = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	/**
	 * Maps each Chat_Settings PARAMETER value to the key it is exposed under; buildChatSettingsObj
	 * reads it with getString, so a stored parameter missing from this map throws and leaves the
	 * result without "chat_settings".
	 */
	private final JSONObject displayObj = new JSONObject();
	/**
	 * Bounded to 1000 entries, with the least recently used dropped first, and wrapped so single
	 * calls are synchronized.
	 */
	private Map<Long, HashMap> activeChats;

	public static final Pattern MENTION_PATTERN = Pattern.compile("\\{@(\\d+)\\}");
	public static final String ZIA_PARAM="zia";
	public static final String ZIA_AGENT="zia_agent";
	public static final String CHAT_CONST="chat";
	
	/**
	 * Protected so that the class resolved through "SDP_API_CHAT_UTIL" in getInstance can extend
	 * it.
	 */
	protected ChatUtil() {
		try {
			this.activeChats = Collections
					.synchronizedMap(new LRUMap(1000));
			this.resutil = ResourcesUtil.getInstance();
			this.sdUtil = ServiceDeskUtil.getInstance();
			this.notifUtil = NotificationUtil.getInstance();
			this.channelutil = ChannelUtil.getInstance();
			this.techUtil = TechnicianAvailabilityUtil.getInstance();
			
			// Maps the Chat_Settings parameter names to their display keys
			this.displayObj.put("IS_CHAT_ENABLED", "is_enabled");
			this.displayObj.put("WELCOME_CHAT_MESSAGE","welcome_message");
			this.displayObj.put("MISSED_CHAT_MESSAGE", "missed_message");
			this.displayObj.put("CHAT_WAIT_TIME", "wait_time");
			this.displayObj.put("TRANSFER_CHAT_MESSAGE","transfer_message");
			this.displayObj.put("AUTO_REQUEST_CREATION","auto_req_creation");
			this.displayObj.put("NEW_REQ_CHAT_ENABLED","new_req_chat_enabled");
			this.displayObj.put("IS_EXT_CHAT_ENABLED","is_ext_chat_enabled");
			this.displayObj.put("CHAT_INC_EXC_CRIT","include_exclude_criteria");
			this.displayObj.put("IS_REQUESTER_CHAT_ENABLED","is_requester_chat_enabled");
			this.displayObj.put("ALLOW_NEW_REQ_CHAT", "allow_new_req_chat");
			this.displayObj.put("ALLOW_CLOSED_REQ_CHAT", "allow_closed_req_chat");
			this.displayObj.put("ALLOW_CHAT_DURING_OP_HOURS", "allow_chat_during_op_hours");//NO I18N
			this.displayObj.put("AUTO_TECH_ASSIGN","auto_tech_assign");//NO I18N
			this.displayObj.put("MANDATE_SUPPORT_GROUP","mandate_support_group");
			this.displayObj.put("AUTOCLOSE_IDLE_CHATS","autoclose_idle_chats");//NO I18N
			this.displayObj.put("AUTOCLOSE_IDLE_CHATS_TIME","idle_chat_close_Time");//NO I18N
			this.displayObj.put("MISSED_CHAT_REQUEST","missed_chat_request");
			this.displayObj.put("MISSED_CHAT_REQUEST_TEMPLATE","missed_chat_request_template");
			this.displayObj.put("CLOSED_CHAT_REQUEST_TEMPLATE","closed_chat_request_template");
			this.displayObj.put("IS_TECH_CHAT_ENABLED","is_tech_chat_enabled"); // NO I18N
			this.displayObj.put("IS_COLLABORATORS_CHAT_ENABLED","is_collaborators_chat_enabled"); // NO I18N
			this.displayObj.put("MISSED_CHAT_NOTIFICATION","missed_chat_notification"); // NO I18N
			this.displayObj.put("CLOSED_CHAT_NOTIFICATION","closed_chat_notification"); // NO I18N
		} catch (Exception ex) {
		}
	}

	/**
	 * Prefers the class registered as "SDP_API_CHAT_UTIL" and uses the base class only when that
	 * lookup fails or yields null.
	 */
	public static ChatUtil getInstance() {
		if (instance == null) {
			try {
				ServiceDeskUtil.getInstance();
				instance = (ChatUtil) ServiceDeskUtil
						.getUtilClassInstance("SDP_API_CHAT_UTIL", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (instance == null) {
				instance = new ChatUtil();
			}
		}
		return instance;
	}

	/**
	 * These five tables are exactly the ones buildChatSettingsObj reads, and the cached settings
	 * entry is registered against them.
	 */
	protected ArrayList getTablesList() {
		ArrayList list = new ArrayList();
		list.add("Chat_Settings");
		list.add("Chat_Exclude_Groups");
		list.add("Chat_Exclude_Sites");
		list.add("Chat_Exclude_Techs");
		list.add("Chat_Exclude_UserGroups");
		return list;
	}
	
	public JSONObject getChatCustomizations(String chat_type)throws Exception
	{			
		String cache_name=getCustomizationCacheName(chat_type);
		JSONObject chatCustomizations=(JSONObject)CacheUtil.getFromCache(cache_name);
		try
		{
			// An empty cached object is treated like a miss and rebuilt.
			if(chatCustomizations==null || chatCustomizations.isEmpty()) // No I18N
			{
				// This may be null when no customization row exists for the chat type, and null is
				// then cached and returned.
				chatCustomizations=buildChatCustomizations(chat_type);
				ArrayList customization_table=new ArrayList(1);//no i18N
				customization_table.add("CHAT_CUSTOMIZATIONS");//No i18N
				CacheUtil.addToCache(cache_name,chatCustomizations,customization_table);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return chatCustomizations;
	}

	private JSONObject buildChatCustomizations(String chat_type) throws Exception {
	    JSONObject customizationJson = new JSONObject();
		int chat_type_number = getCustomizationNumber(chat_type);
		try {
	        JSONObject criteria = new JSONObject();
	        criteria.put("field", "chat_type");
	        criteria.put("value", chat_type_number);
	        criteria.put("condition", "eq");
	        JSONObject listInfo = new JSONObject();
	        listInfo.put("search_criteria", criteria);
	        APIResult apiResult = SDPAPIUtil.invokeListAPICall("chat_customizations", listInfo, null, null, false ,false).result;
	        Object data = apiResult.er.getData();
	        // Only a non-empty JSONObject array counts as a result; anything else yields null
	        // rather than an empty object.
	        if (data == null || !(data instanceof JSONObject[]) || ((JSONObject[])data).length == 0) {
	        	return null;
	        }
	        // Only the first matching customization is used.
	        JSONObject customizations = ((JSONObject[])data)[0];
	        customizationJson = customizations.getJSONObject("customization_json");
	        // Only "zia" and "zia_agent" (ignoring case) get the icon URLs and id copied into the
	        // returned JSON; other types return customization_json as stored.
	        if(ZIA_PARAM.equalsIgnoreCase(chat_type)) {
				if(customizations.has("header_and_footer_icon") && customizations.optJSONObject("header_and_footer_icon") != null){
					  customizationJson.put("header_and_footer_icon",customizations.optJSONObject("header_and_footer_icon").getString("content-url"));
				}
				if(customizations.has("avatar_icon") && customizations.optJSONObject("avatar_icon") != null){
					  customizationJson.put("avatar_icon",customizations.optJSONObject("avatar_icon").getString("content-url")); 
				}
				customizationJson.put("id",customizations.getLong("id"));
			}
	        else if(ZIA_AGENT.equalsIgnoreCase(chat_type)) {
				if(customizations.has("avatar_icon") && customizations.optJSONObject("avatar_icon") != null){
					  customizationJson.put("avatar_icon",customizations.optJSONObject("avatar_icon").getString("content-url")); //No I18N
				}
				customizationJson.put("id", customizations.getLong("id"));
			}
		}
			catch(Exception e) {
				e.printStackTrace();
			}
				// After an exception this is either the initial empty object or a partly filled
				// customization_json.
				return customizationJson;
		}	
	
	public JSONObject getChatSettingsObj() throws Exception {
		JSONObject chatSettingsObj = (JSONObject)CacheUtil.getFromCache("CHATSETTINGS_OBJECT");// NO I18N
		try {
			// A failed build still returns an object, just without "chat_settings", and that
			// object is cached as well.
			if(chatSettingsObj == null){
				chatSettingsObj = buildChatSettingsObj();
				ArrayList list = this.getTablesList();
				CacheUtil.addToCache("CHATSETTINGS_OBJECT", chatSettingsObj, list);
			}
			// The external chat snippet is set on every call, cache hits included, so it reflects
			// the current snippet rather than the one present at build time.
			if(chatSettingsObj.has("chat_settings")){ // NO I18N
				JSONObject newChatObj = chatSettingsObj.getJSONObject("chat_settings"); // NO I18N
				newChatObj.put("external_chat",getExternalChatSnippet());
				chatSettingsObj.put("chat_settings",newChatObj); // NO I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatSettingsObj;
	}

	protected JSONObject buildChatSettingsObj() {
		JSONObject chatSettingsObj = new JSONObject();
		
		try {
			JSONObject chatObj = new JSONObject();
			boolean is_default_site_added = false;
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
			sql.addSelectColumn(Column.getColumn("Chat_Settings","*"));
			DataObject dataObject = resutil.get(sql);
			
			// put overwrites, so if a PARAMETER appears twice the later row wins.
			for (Iterator iter = dataObject.getRows("Chat_Settings"); iter.hasNext(); ) {
				Row row = (Row) iter.next();
				
				String parameter = (String) row.get("PARAMETER");
				// Values stay strings, so flags come out as "true" or "false" text rather than
				// booleans.
				String value = (String) row.get("VALUE");
				// This flag is never exposed as a setting; it only controls whether the default
				// site is appended to exclude_include_sites below.
				if ("IS_DEFAULT_SITE_ADDED".equals(parameter)) { // No I18N
					is_default_site_added = Boolean.parseBoolean(value);
					continue;
				}
				chatObj.put(this.displayObj.getString(parameter), value);
			}	
			
			// Set a default value for include_exclude_criteria
			if(!chatObj.has("include_exclude_criteria")){ // NO I18N
				// With no stored row, the criteria defaults to "EXCLUDE".
				chatObj.put("include_exclude_criteria", "EXCLUDE"); // NO I18N
			}
			chatObj = addMissedParameters(chatObj);
			
			// Adding excluded and included groups.
			JSONArray groupArray = new JSONArray();
			SelectQueryImpl sql_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_Groups"));
			sql_group.addSelectColumn(Column.getColumn("Chat_Exclude_Groups", "QUEUEID"));
			DataObject groupObject = resutil.get(sql_group);
			DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			if(groupObject.containsTable("Chat_Exclude_Groups")){//No I18N
				HashMap hash = this.getAllQueueMap();
				for (Iterator group_iter = groupObject.getRows("Chat_Exclude_Groups"); group_iter.hasNext(); ) {//No I18N
					Row row = (Row) group_iter.next();
					Long queueId = (Long)row.get("QUEUEID"); // NO I18N
					JSONObject groupObj = new JSONObject();
					Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"), queueId, 0);
					Row groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit); // NO I18N
					Long siteId = (Long)groupRow.get("SITEID");	// NO I18N
					// Queues with no site fall back to the default site id.
					if (siteId == null) {
						siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
					}
					groupObj.put("id", queueId); // NO I18N
					groupObj.put("siteid", siteId); // NO I18N
					// If the queue is missing from the map, put receives null and org.json drops
					// the "name" key instead of writing null; the same applies to site, technician
					// and user group names below.
					groupObj.put("name", hash.get(queueId)); // NO I18N
					groupArray.put(groupObj);
				}
			}
			chatObj.put("exclude_include_groups", groupArray); // NO I18N
			
			// Adding excluded Sites
			JSONArray sitesArray = new JSONArray();
			SelectQueryImpl sql_sites = new SelectQueryImpl(Table.getTable("Chat_Exclude_Sites"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "SITEID"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "ID"));
			DataObject siteObject = resutil.get(sql_sites);
			
			if(siteObject.containsTable("Chat_Exclude_Sites")){// No I18N
				Map allSitesMap = getAllSiteMap();
				for (Iterator sites_iter = siteObject.getRows("Chat_Exclude_Sites"); sites_iter.hasNext(); ) {// No I18N
					Row row = (Row) sites_iter.next();
					Long siteId = (Long)row.get("SITEID");	// NO I18N
					JSONObject siteObj = new JSONObject();
					siteObj.put("id", siteId); // NO I18N
					siteObj.put("name", allSitesMap.get(siteId)); // NO I18N
					sitesArray.put(siteObj);
				}
			}
			// The default site comes from the IS_DEFAULT_SITE_ADDED flag, not from
			// Chat_Exclude_Sites, and is always appended after the stored sites.
			if (is_default_site_added) {
				JSONObject siteObj = new JSONObject();
				siteObj.put("id", ServiceDeskUtil.getInstance().getDefaultSiteId()); // NO I18N
				Locale locale = ResourcesUtil.getInstance().getLocale(sdUtil.getUserId());
				new SDResourceBundle(locale);
				siteObj.put("name", ServiceDeskUtil.getInstance().getDefaultSiteName()); // NO I18N
				sitesArray.put(siteObj);
			}
			chatObj.put("exclude_include_sites", sitesArray); // NO I18N
			
			// Adding excluded and included technicians.
			JSONArray techArray = new JSONArray();
			SelectQueryImpl sql_techs = new SelectQueryImpl(Table.getTable("Chat_Exclude_Techs"));
			sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs", "*"));
			DataObject techObject = resutil.get(sql_techs);
			
			if(techObject.containsTable("Chat_Exclude_Techs")){ // No I18N
				Hashtable techTable = sdUtil.getAllTechnician();
				for(Iterator techs_iter = techObject.getRows("Chat_Exclude_Techs"); techs_iter.hasNext(); ){ // No I18N
					Row row = (Row) techs_iter.next();
					Long userId = (Long)row.get("TECHNICIANID");	// NO I18N
					JSONObject techObj = new JSONObject();
					techObj.put("id", userId); // NO I18N
					techObj.put("name", techTable.get(userId)); // NO I18N
					techArray.put(techObj);
				}
			}
			chatObj.put("exclude_include_technicians", techArray); // NO I18N
			//Adding external chat snippet
			chatObj.put("external_chat",getExternalChatSnippet()); // No I18N

			// Add Included/Excluded User Groups
			JSONArray userGroupArray = new JSONArray();
			SelectQueryImpl sql_user_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_UserGroups"));
			sql_user_group.addSelectColumn(Column.getColumn("Chat_Exclude_UserGroups", "*"));
			DataObject userGroupObject = resutil.get(sql_user_group);
			if (userGroupObject.containsTable("Chat_Exclude_UserGroups")) { //No I18N
				for (Iterator user_group_iter = userGroupObject.getRows("Chat_Exclude_UserGroups"); user_group_iter.hasNext(); ) { //No I18N
					Row row = (Row) user_group_iter.next();
					Long userGroupid = (Long)row.get("USER_GROUPID"); // NO I18N
					JSONObject userGroupObj = new JSONObject();
					userGroupObj.put("id", userGroupid); // NO I18N
					userGroupObj.put("name", UserGroupUtil.getInstance().getUserGroupName(userGroupid)); // NO I18N
					userGroupArray.put(userGroupObj);
				}
			}
			chatObj.put("exclude_include_user_groups", userGroupArray); // NO I18N
			
			chatSettingsObj.put("chat_settings",chatObj); // No I18N

		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatSettingsObj;
	}
	
	/**
	 * Overridable lookup of queue names by id, used for group names.
	 */
	protected HashMap getAllQueueMap() throws Exception {
		return QueueUtil.getInstance().getAllQueuesWithSite();
	}
	
	/**
	 * Overridable lookup of site names by id, used for site names.
	 */
	protected Map getAllSiteMap() throws Exception {
		return this.sdUtil.getAllSite(false);
	}
	
	/**
	 * A fixed count that does not depend on how many settings rows are stored.
	 */
	public int getChatSettingTotalCount()
	{
		int totalcnt = 25;
		return totalcnt;
	}

	/**
	 * Same rows as exclude_include_groups in buildChatSettingsObj, but the site is nested as
	 * {"site":{"id":...}} instead of a flat "siteid".
	 */
	public JSONArray getChatSettingsGroups()
	{
		JSONArray groupArray = new JSONArray();
		try
		{
			// Adding excluded and included groups.
			SelectQueryImpl sql_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_Groups"));
			sql_group.addSelectColumn(Column.getColumn("Chat_Exclude_Groups", "QUEUEID"));
			DataObject groupObject = resutil.get(sql_group);
			DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			if(groupObject.containsTable("Chat_Exclude_Groups")){//No I18N
				HashMap hash = QueueUtil.getInstance().getAllQueuesWithSite();
				for (Iterator group_iter = groupObject.getRows("Chat_Exclude_Groups"); group_iter.hasNext(); ) {//No I18N
					Row row = (Row) group_iter.next();
					Long queueId = (Long)row.get("QUEUEID");	// NO I18N
					JSONObject groupObj = new JSONObject();
					Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"), queueId, 0);
					Row groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit); // NO I18N
					Long siteId = (Long)groupRow.get("SITEID");	// NO I18N
					if (siteId == null) {
						siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
					}
					groupObj.put("id", queueId); // NO I18N
					groupObj.put("site", new JSONObject().put("id", siteId)); // NO I18N
					groupObj.put("name", hash.get(queueId)); // NO I18N
					groupArray.put(groupObj);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return groupArray;
	}
	
	public JSONArray getChatSettingsUserGroups()
	{
		JSONArray userGroupArray = new JSONArray();
		try
		{
			SelectQueryImpl sql_user_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_UserGroups"));
			// Only ID and USER_GROUPID are fetched; the name comes from UserGroupUtil.
			sql_user_group.addSelectColumn(Column.getColumn("Chat_Exclude_UserGroups", "ID"));
			sql_user_group.addSelectColumn(Column.getColumn("Chat_Exclude_UserGroups", "USER_GROUPID"));
			DataObject userGroupObject = resutil.get(sql_user_group);
			if (userGroupObject.containsTable("Chat_Exclude_UserGroups")) { //No I18N
				for (Iterator user_group_iter = userGroupObject.getRows("Chat_Exclude_UserGroups"); user_group_iter.hasNext(); ) { //No I18N
					Row row = (Row) user_group_iter.next();
					Long userGroupid = (Long)row.get("USER_GROUPID"); // NO I18N
					JSONObject userGroupObj = new JSONObject();
					userGroupObj.put("id", userGroupid); // NO I18N
					userGroupObj.put("name", UserGroupUtil.getInstance().getUserGroupName(userGroupid)); // NO I18N
					userGroupArray.put(userGroupObj);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return userGroupArray;
	}
	
	public JSONArray getChatSettingsTechs()
	{
		JSONArray techArray = new JSONArray();
		try
		{
			SelectQueryImpl sql_techs = new SelectQueryImpl(Table.getTable("Chat_Exclude_Techs"));
			sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs", "ID"));
			sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs", "TECHNICIANID"));
			DataObject techObject = resutil.get(sql_techs);
		
			if(techObject.containsTable("Chat_Exclude_Techs")){ // No I18N
				Hashtable techTable = sdUtil.getAllTechnician();
				for(Iterator techs_iter = techObject.getRows("Chat_Exclude_Techs"); techs_iter.hasNext(); ){ // No I18N
					Row row = (Row) techs_iter.next();
					Long userId = (Long)row.get("TECHNICIANID");	// NO I18N
					JSONObject techObj = new JSONObject();
					techObj.put("id", userId); // NO I18N
					techObj.put("name", techTable.get(userId)); // NO I18N
					techArray.put(techObj);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return techArray;
	}

	/**
	 * The flag arrives as a string and is tested against the exact lowercase "true", unlike the
	 * case-insensitive Boolean.parseBoolean in buildChatSettingsObj.
	 */
	public JSONArray getChatSettingsSites(String is_default_site_added)
	{
		JSONArray sitesArray = new JSONArray();
		try
		{
			// Adding excluded Sites
			SelectQueryImpl sql_sites = new SelectQueryImpl(Table.getTable("Chat_Exclude_Sites"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "SITEID"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "ID"));
			DataObject siteObject = resutil.get(sql_sites);
			
			if(siteObject.containsTable("Chat_Exclude_Sites")){// No I18N
				Map allSitesMap = sdUtil.getAllSite(false);
				for (Iterator sites_iter = siteObject.getRows("Chat_Exclude_Sites"); sites_iter.hasNext(); ) {// No I18N
					Row row = (Row) sites_iter.next();
					Long siteId = (Long)row.get("SITEID");	// NO I18N
					JSONObject siteObj = new JSONObject();
					siteObj.put("id", siteId); // NO I18N
					siteObj.put("name", allSitesMap.get(siteId)); // NO I18N
					sitesArray.put(siteObj);
				}
			}
			// A null argument throws here, and the catch then returns only the stored sites
			// gathered so far.
			if(is_default_site_added.equals("true")){ // No i18N
				JSONObject siteObj = new JSONObject();
				siteObj.put("id", ServiceDeskUtil.getInstance().getDefaultSiteId()); // NO I18N
				Locale locale = ResourcesUtil.getInstance().getLocale(sdUtil.getUserId());
				new SDResourceBundle(locale);
				siteObj.put("name",ServiceDeskUtil.getInstance().getDefaultSiteName()); // NO I18N
				sitesArray.put(siteObj);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sitesArray;
	}
	
	public JSONArray getChatSettingsAccounts() throws Exception {
		return null;
	}
	}
