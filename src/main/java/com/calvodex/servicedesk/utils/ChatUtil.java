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
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.List;
import javax.servlet.http.HttpSession;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import java.util.logging.Level;
import org.apache.commons.lang3.StringEscapeUtils;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import java.util.Set;
import java.util.TreeMap;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.text.MessageFormat;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Channel;
import java.util.LinkedHashMap;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import java.util.Objects;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import java.util.Arrays;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import java.util.regex.Matcher;
import org.apache.commons.lang3.StringUtils;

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

    /**
     * Adds a Chat_Settings row with a default value for each known parameter that is absent from
     * data. Parameters already present are left untouched.
     */
    public void addChatSettingsMissingFields(JSONObject[] data) {
        JSONObject dataJson = new JSONObject();

        try {
            for (JSONObject it : data) {
                // Later entries with the same parameter overwrite earlier ones. A missing
                // "parameter" or "value" key throws, and then nothing below is written.
                dataJson.put(it.getString("parameter"), it.getString("value"));
            }
            DataObject exclude_obj = DataAccessUtil.getInstance().constructDataObject();
            if (!dataJson.has("IS_REQUESTER_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                // Requester, technician and collaborator chat inherit the overall IS_CHAT_ENABLED
                // value. If that key is absent, getString throws and the catch swallows it. None
                // of the missing defaults are added, because all rows are written in the single
                // add at the end.
                row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
                row.set("PARAMETER", "IS_REQUESTER_CHAT_ENABLED");
                row.set("DESCRIPTION", "Whether requester chat is enabled or not");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTO_REQUEST_CREATION")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("PARAMETER", "AUTO_REQUEST_CREATION");
                row.set("DESCRIPTION", "Allowed auto request creation or not");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTO_TECH_ASSIGN")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("PARAMETER", "AUTO_TECH_ASSIGN");
                row.set("DESCRIPTION", "Allowed auto tech assign or not");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("ALLOW_NEW_REQ_CHAT")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "true");
                row.set("DESCRIPTION", "Whether new request chat is enabled or not");
                row.set("PARAMETER", "ALLOW_NEW_REQ_CHAT");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("ALLOW_CLOSED_REQ_CHAT")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "Whether closed request chat is enabled or not");
                row.set("PARAMETER", "ALLOW_CLOSED_REQ_CHAT");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("ALLOW_CHAT_DURING_OP_HOURS")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "To enable or disable the new chat request after operational hours");
                row.set("PARAMETER", "ALLOW_CHAT_DURING_OP_HOURS");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MANDATE_SUPPORT_GROUP")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "Mandate support group while intiating a new chat");
                row.set("PARAMETER", "MANDATE_SUPPORT_GROUP");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_TECH_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
                row.set("DESCRIPTION", "Whether technician chat is enabled or not");
                row.set("PARAMETER", "IS_TECH_CHAT_ENABLED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_COLLABORATORS_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
                row.set("DESCRIPTION", "Whether collaborators chat is enabled or not");
                row.set("PARAMETER", "IS_COLLABORATORS_CHAT_ENABLED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("CHAT_INC_EXC_CRIT")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "EXCLUDE");
                row.set("DESCRIPTION", "Whether to include or exclude chat");
                row.set("PARAMETER", "CHAT_INC_EXC_CRIT");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_EXT_CHAT_ENABLED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", "false");
                row.set("DESCRIPTION", "Whether to load SDP chat as an external widget or not");
                row.set("PARAMETER", "IS_EXT_CHAT_ENABLED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("IS_DEFAULT_SITE_ADDED")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether default site is selected or not");
                row.set("PARAMETER", "IS_DEFAULT_SITE_ADDED");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MISSED_CHAT_NOTIFICATION")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether missed chat notification has to be sent or not");
                row.set("PARAMETER", "MISSED_CHAT_NOTIFICATION");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("CLOSED_CHAT_NOTIFICATION")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether closed chat notification has to be sent or not");
                row.set("PARAMETER", "CLOSED_CHAT_NOTIFICATION");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTOCLOSE_IDLE_CHATS")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether to close the idle chats or not");
                row.set("PARAMETER", "AUTOCLOSE_IDLE_CHATS");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("AUTOCLOSE_IDLE_CHATS_TIME")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", 1);
                row.set("DESCRIPTION", "Time After which idle chat should be closed");
                row.set("PARAMETER", "AUTOCLOSE_IDLE_CHATS_TIME");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MISSED_CHAT_REQUEST")) {
                Row row = new Row("Chat_Settings");
                row.set("VALUE", false);
                row.set("DESCRIPTION", "Whether to create a request for the missed chats.");
                row.set("PARAMETER", "MISSED_CHAT_REQUEST");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("MISSED_CHAT_REQUEST_TEMPLATE")) {
                Row row = new Row("Chat_Settings");
                // Stored as a JSON string, {"type":"incident","id":""}, so readers must parse
                // VALUE rather than read a plain flag.
                JSONObject templateValue = new JSONObject();
                templateValue.put("type", "incident");
                templateValue.put("id", "");
                row.set("VALUE", templateValue.toString());
                row.set("DESCRIPTION", "The template to be used when creating requests for missed chats.");
                row.set("PARAMETER", "MISSED_CHAT_REQUEST_TEMPLATE");
                exclude_obj.addRow(row);
            }
            if (!dataJson.has("CLOSED_CHAT_REQUEST_TEMPLATE")) {
                Row row = new Row("Chat_Settings");
                JSONObject templateValue = new JSONObject();
                templateValue.put("type", "incident");
                templateValue.put("id", "");
                row.set("VALUE", templateValue.toString());
                row.set("DESCRIPTION", "The template to be used when creating requests for closed chats.");
                row.set("PARAMETER", "CLOSED_CHAT_REQUEST_TEMPLATE");
                exclude_obj.addRow(row);
            }
            // One add covers every missing parameter. When nothing is missing, the data object
            // carries no rows.
            resutil.add(exclude_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {
        JSONObject returnObj = new JSONObject();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
            sql.addSelectColumn(Column.getColumn("Chat_Settings", "*"));
            DataObject dataObject = resutil.get(sql);
            // On any exception the error is printed, no system log entry is written, and an empty
            // object is returned even though the method declares Exception.
            returnObj = addExcludedDetails(inputData, dataObject);
            sdUtil.populateSystemLog("Chat", "Chat Settings", "Chat Settings Updated", "", 2, 2, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    protected JSONObject addExcludedDetails(JSONArray inputData, DataObject dataObject) throws Exception {
        JSONObject returnObj = new JSONObject();
        // Walks the input from last to first, and each matching parameter empties its table before
        // inserting. If a parameter appears more than once, the earliest entry in the array is the
        // one that stays stored and returned.
        for (int it = inputData.length() - 1; it > -1; it--) {
            if ("EXCLUDE_INCLUDE_GROUPS".equals(inputData.getJSONObject(it).getString("parameter"))) {
                // The table is cleared before the value is parsed or checked. An empty array
                // clears the list. A malformed value, or an id that is not a number, leaves the
                // table empty while the exception propagates.
                this.deleteTableRows("Chat_Exclude_Groups", "QUEUEID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                if (size > 0) {
                    Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
                    JSONArray reportArray = new JSONArray();
                    JSONArray groupArray = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long groupId = obj.getLong("id");
                        // Only ids present in the current group definitions are stored and echoed
                        // back, and unknown ids are dropped silently. If none survive, the table
                        // stays empty and "GroupArray" is absent from the result.
                        if (groupTable.containsKey(groupId)) {
                            reportArray.put(groupId);
                            groupArray.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_Groups", "QUEUEID", reportArray, size);
                        returnObj.put("GroupArray", groupArray);

                    }
                }
            } else if ("EXCLUDE_INCLUDE_TECHNICIANS".equals(inputData.getJSONObject(it).getString("parameter"))) {
                this.deleteTableRows("Chat_Exclude_Techs", "TECHNICIANID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                ArrayList exclude_include_tech_list = new ArrayList();
                if (size > 0) {
                    Hashtable allTechTable = sdUtil.getAllTechnician();
                    JSONArray reportArray = new JSONArray();
                    JSONArray techArray = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long techId = obj.getLong("id");
                        if (allTechTable.containsKey(techId)) {
                            reportArray.put(techId);
                            exclude_include_tech_list.add(techId);
                            techArray.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_Techs", "TECHNICIANID", reportArray, size);
                        returnObj.put("Techs", techArray);

                    }
                }
            } else if ("EXCLUDE_INCLUDE_SITES".equals(inputData.getJSONObject(it).getString("parameter"))) {
                this.deleteTableRows("Chat_Exclude_Sites", "SITEID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                if (size > 0) {
                    JSONArray reportArray = new JSONArray();
                    JSONArray siteArray = new JSONArray();
                    Map allSitesMap = sdUtil.getAllSite(false);
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long siteId = obj.getLong("id");
                        if (allSitesMap.containsKey(siteId)) {
                            reportArray.put(siteId);
                            siteArray.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_Sites", "SITEID", reportArray, size);
                        returnObj.put("sites", siteArray);

                    }
                }
            } else if ("EXCLUDE_INCLUDE_USER_GROUPS".equals(inputData.getJSONObject(it).getString("parameter"))) {
                this.deleteTableRows("Chat_Exclude_UserGroups", "USER_GROUPID");
                JSONArray reportMapArray = new JSONArray(inputData.getJSONObject(it).getString("value"));//No I18N
                int size = reportMapArray.length();
                if (size > 0) {
                    // Membership is tested with contains on this list, so each check scans the
                    // whole list and matches only equal Long values.
                    ArrayList userGroupList = UserGroupUtil.getInstance().getUserGroupList();
                    JSONArray reportArray = new JSONArray();
                    JSONArray userGroupArrry = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = reportMapArray.getJSONObject(i);
                        Long userGroupId = obj.getLong("id");
                        if (userGroupList.contains(userGroupId)) {
                            reportArray.put(userGroupId);
                            userGroupArrry.put(obj);
                        }
                    }
                    size = reportArray.length();
                    if (size > 0) {
                        this.addTableRows("Chat_Exclude_UserGroups", "USER_GROUPID", reportArray, size);
                        returnObj.put("userGroup", userGroupArrry);

                    }
                }
            }
        }
        return returnObj;
    }

    protected void deleteTableRows(String tableName, String columnName) throws Exception {
        try {
            // Removes every row whose column is not null (comparator 1)
            Criteria del_crit = new Criteria(Column.getColumn(tableName, columnName), null, 1);
            // Errors are printed and swallowed, so the insert that follows still runs on top of
            // whatever rows remain.
            resutil.delete(del_crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addTableRows(String tableName, String columnName, JSONArray array, int size) throws Exception {
        DataObject exclude_obj = DataAccessUtil.getInstance().constructDataObject();
        // Only the first size entries are used, and callers pass the full array length. Rows that
        // fail to build are skipped silently, and all rows go to the table in one add.
        for (int i = 0; i < size; i++) {
            Long id = array.getLong(i);
            try {
                Row row = new Row(tableName);
                row.set(columnName, id);
                exclude_obj.addRow(row);
            } catch (Exception e) {
            }
        }
        resutil.add(exclude_obj);
    }

    public JSONObject getChatSummaryObj() throws Exception {
        JSONObject chatSummaryObj = new JSONObject();
        JSONObject chatObj = new JSONObject();
        // Each count is returned as a string. If a status id comes back null, the count query
        // compares STATUS against null.
        chatObj.put("ongoing", this.getChatStatusSize(this.getChatStatusID("ongoing"), "ongoing"));
        chatObj.put("unpicked", this.getChatStatusSize(this.getChatStatusID("unpicked"), "unpicked"));
        chatObj.put("missed", this.getChatStatusSize(this.getChatStatusID("missed"), "missed"));
        chatSummaryObj.put("summary", chatObj);
        return chatSummaryObj;
    }

    private String getChatStatusSize(Long statusId, String chatType) throws Exception {
        long size = 0;
        try {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
            Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), statusId, 0);
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), this.getChatEntityNumber("requester_chat"), 0));
            Column c = Column.getColumn("Chat", "STATUS").count();
            c.setColumnName("STATUS");
            if ("unpicked".equals(chatType)) {
                // The cutoff is epoch milliseconds minus the wait time, so the wait time must be
                // in milliseconds. For example, 1,700,000,000,000 minus 300,000 gives
                // 1,699,999,700,000. Only unpicked counts get this START filter.
                long time = new Long(System.currentTimeMillis()) - this.getChatWaitTime();
                chatCrit = chatCrit.and(new Criteria(new Column("Chat", "START"), time, 5));
            }
            sqlImpl.setCriteria(chatCrit);
            sqlImpl.addSelectColumn(c);
            // Any failure is printed and reported as "0", so a zero count does not prove there are
            // no chats.
            size = DButilities.getInstance().executeAndGetCountFromDB(sqlImpl, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Long.toString(size);
    }

    public Long getChatStatusID(String chatType) throws Exception {
        // Both status lookups share this cache entry. The first call loads every ChatStates row
        // and registers the entry against the ChatStates table.
        DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");

        if (chatStatesObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
            sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
            chatStatesObj = DataAccessUtil.getInstance().get(sql);
            ArrayList list = new ArrayList(1);
            list.add("ChatStates");
            CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
        }
        if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
            // getChatStatusType maps unknown names to "Running", so an unrecognised chatType
            // yields the ongoing status id. Null comes back only when the states table or a
            // matching row is missing.
            Criteria crit = new Criteria(new Column("ChatStates", "STATUS"), this.getChatStatusType(chatType), 2, false);
            Row row = chatStatesObj.getRow("ChatStates", crit);
            if (row != null) {
                Long statusId = (Long) row.get("ID");
                return statusId;
            }
        }
        return null;
    }

    /**
     * Reverse lookup by id against the same cached states; returns null when no row has that id.
     */
    private String getChatStatusName(Long statusId) throws Exception {
        DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");

        if (chatStatesObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
            sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
            chatStatesObj = DataAccessUtil.getInstance().get(sql);
            ArrayList list = new ArrayList(1);
            list.add("ChatStates");
            CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
        }
        if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
            Criteria crit = new Criteria(new Column("ChatStates", "ID"), statusId, 0);
            Row row = chatStatesObj.getRow("ChatStates", crit);
            if (row != null) {
                String status = (String) row.get("STATUS");
                return status;
            }
        }
        return null;
    }

    /**
     * Maps stored status names to the names callers use, the reverse of getChatStatusType for four
     * states. Anything else, including Archived and Trashed, returns the stored form "Running".
     */
    public String getChatStatusName(String chatType) {
        if ("Running".equals(chatType)) {
            return "ongoing";
        } else if ("New".equals(chatType)) {
            return "unpicked";
        } else if ("Dropped".equals(chatType)) {
            return "missed";
        } else if ("Completed".equals(chatType)) {
            return "completed";
        }
        return "Running";
    }

    /**
     * Unknown names fall back to "Running", the same result as "ongoing".
     */
    private String getChatStatusType(String chatType) {
        if ("ongoing".equals(chatType)) {
            return "Running";
        } else if ("unpicked".equals(chatType)) {
            return "New";
        } else if ("missed".equals(chatType)) {
            return "Dropped";
        } else if ("completed".equals(chatType)) {
            return "Completed";
        } else if ("archived".equals(chatType)) {
            return "Archived";
        } else if ("trashed".equals(chatType)) {
            return "Trashed";
        }
        return "Running";
    }

    public Criteria getChatTimeCriteria(String chatType, String column) throws Exception {
        Criteria chatTimeCrit = null;
        ArrayList dateList = ReportUtil.getInstance().getFromToDate(chatType);
        if (dateList != null) {
            // Index 0 is the start and index 1 the end of the range for the named period. When
            // ReportUtil returns no list, null is returned and callers must handle a missing
            // criterion.
            chatTimeCrit = new Criteria(new Column("Chat", column), dateList.get(0), 4);
            chatTimeCrit = chatTimeCrit.and(new Criteria(new Column("Chat", column), dateList.get(1), 6));
        }
        return chatTimeCrit;
    }

    public Long getChatOtherUserId(Long chatId, Long currentUserId) throws Exception {
        Long otherUserId = null;
        try {
            ArrayList chat_users = this.getChatUsers(chatId);
            for (int j = 0, len = chat_users.size(); j < len; j++) {
                String techId = (String) chat_users.get(j);
                // User ids in the chat are held as strings, so the current user's id is compared
                // in its decimal string form. The first other user wins. Null comes back if there
                // is none or on any error, including a null currentUserId.
                if (!techId.equals(currentUserId.toString())) {
                    return new Long(techId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return otherUserId;
    }
    /**
     * Lists the caller's ongoing chats as JSON. Requesters and technicians each get their own
     * query, and any other user type gets an empty array. Any exception is printed, and the
     * entries built up to that point are returned, so the result can be partial.
     */
    public JSONArray getUserActiveChats(Long userId, SDPAPIForm apiForm) throws Exception {
        JSONArray chatAray = new JSONArray();
        String sdp_user_type = sdUtil.getUserType();
        try {
            if ("Requester".equals(sdp_user_type)) {
                Table chatTable = new Table("Chat");
                SelectQuery selectQuery = new SelectQueryImpl(chatTable);
                Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                selectQuery.addJoin(chatWOJoin);
                selectQuery.addJoin(chatUsersJoin);
                Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0, false);
                crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0));
                crit = crit.and(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0));
                // The two chat types are ORed in a separate criteria, so the type test is ANDed as
                // one unit with the user and status conditions.
                Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0);
                chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), 0));
                crit = crit.and(chatTypeCrit);
                selectQuery.setCriteria(crit);
                selectQuery.addSelectColumn(new Column("Chat", "ID"));
                selectQuery.addSelectColumn(new Column("Chat", "SENDERID"));
                selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
                selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
                selectQuery.addSelectColumn(new Column("Chat", "START"));
                selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
                selectQuery.addSelectColumn(new Column("Chat", "SERVICEID"));
                selectQuery.addSelectColumn(new Column("Chat", "HELPDESKID"));
                selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
                DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
                if(!chatObj.isEmpty()) {
                    Iterator iter = chatObj.getRows("Chat");
                    while (iter.hasNext()) {
                        Row chatRow = (Row) iter.next();
                        Long chat_Id = (Long) chatRow.get("ID");
                        JSONObject chat_Obj = new JSONObject();
                        chat_Obj.put("id", chat_Id);
                        Long statusId = (Long) chatRow.get("STATUS");
                        String status_name = getChatStatusName(statusId);
                        // The stored id is first resolved to a name, then passed through the name
                        // overload. The "ongoing" test and the "status" value both use this second
                        // result.
                        status_name = getChatStatusName(status_name);
                        Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
                        String chat_entity_str = getChatEntityString(chat_entity);
                        chat_Obj.put("chat_entity", chat_entity_str);
                        if ("ongoing".equals(status_name)) {
                            // An other_user is added only for ongoing chats where another
                            // participant is found. A null result leaves the key out.
                            Long otherUserId = getChatOtherUserId(chat_Id, userId);
                            if (otherUserId != null) {
                                chat_Obj.put("other_user", getChatUserObject(otherUserId, null, true));
                            }
                        }
                        Long star_tTime = (Long) chatRow.get("START");
                        if (star_tTime != null) {
                            JSONObject timeObj = getTimeObject(star_tTime, userId);
                            chat_Obj.put("start_time", timeObj);
                        }
                        // The request link is looked up in the same DataObject by CHATID. Chats
                        // with no ChatRequestMap row get no request_id.
                        Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);
                        Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
                        if (wo_row != null) {
                            chat_Obj.put("request_id", (Long) wo_row.get("REQUESTID"));
                        }
                        Long serviceID = (Long) chatRow.get("SERVICEID");
                        if (serviceID != null) {
                            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                            chat_Obj.put("serviceName", serviceName);
                        }
                        Long helpdeskId = (Long) chatRow.get("HELPDESKID");
                        String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                        chat_Obj.put("status", status_name);
                        chat_Obj.put("portalid", helpdeskId);
                        chat_Obj.put("portal_status", portalStatus);
                        chatAray.put(chat_Obj);
                    }
                }
                // Chats not yet picked up are kept in memory, not in the Chat table. They are
                // added after the database rows, always with status "unpicked" and entity
                // "requester_chat".
                List<Message> chatMessageList = notifUtil.getRequesterChatMemoryMessages(userId.toString());
                for (Message chat_mesg : chatMessageList) {
                    JSONObject chat_Obj = new JSONObject();
                    String id = chat_mesg.getId();
                    String chatMesg = chat_mesg.getMessage();
                    // The message body must be a JSON object. A parse failure is caught by the
                    // outer catch, which stops the loop with the entries so far.
                    JSONObject chatMesgObj = new JSONObject(chatMesg);
                    if (chatMesgObj.has("workorder")) {
                        chat_Obj.put("request_id", chatMesgObj.get("workorder"));
                    }
                    // The message id must be numeric. Otherwise the NumberFormatException ends the
                    // method through the outer catch.
                    chat_Obj.put("id", new Long(id));
                    Long created_time = chat_mesg.getCreationTime();
                    JSONObject timeObj = getTimeObject(created_time, userId);
                    chat_Obj.put("start_time", timeObj);
                    chat_Obj.put("status", "unpicked");
                    chat_Obj.put("chat_entity", "requester_chat");
                    // optString gives an empty string when the message carries no serviceName.
                    chat_Obj.put("serviceName", chatMesgObj.optString("serviceName"));
                    chatAray.put(chat_Obj);
                }

            } else    // tech
                if ("Technician".equals(sdp_user_type)) {
                    // Technician branch. It covers ongoing chats matching the type filter, plus
                    // the tech-to-tech chat ids kept in the session.
                    SelectQuery selectQuery = getChatUsersSelectQuery();
                    Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                    selectQuery.addJoin(chatWOJoin);
                    selectQuery.addSelectColumn(new Column("Chat", "TITLE"));
                    selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
                    Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2);
                    Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
                    Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
                    Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), 0);
                    // The type filter includes requester chats only when they are enabled for this
                    // technician. Otherwise the status and type criteria are dropped. Only the
                    // session's tech-to-tech chats count, and an empty or missing session list
                    // returns at once.
                    if (isRequeterChatEnabledForTech(userId)) {
                        chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
                    } else {
                        crit = null;
                        HttpSession session = apiForm.getHttpWrapper().getSession();
                        ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
                        int tech_len = 0;
                        if (techToTechList != null) {
                            tech_len = techToTechList.size();
                        }
                        if (tech_len == 0) {
                            return chatAray;
                        }
                    }

                    // crit is null here only when requester chats are disabled. In that case the
                    // session ids below become the whole filter.
                    if (crit != null) {
                        crit = crit.and(chatTypeCrit);
                    }
                    // The session list is pruned to chats that are still "Running" and in which
                    // this user is still active. It is written back only when something was
                    // removed, so an unchanged list is not reset.
                    if (apiForm != null) {
                        HttpSession session = apiForm.getHttpWrapper().getSession();
                        ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
                        if (techToTechList != null) {
                            ArrayList newTechToTechList = new ArrayList();
                            int length = techToTechList.size();
                            for (int i = 0; i < length; i++) {
                                Long chatId = (Long) techToTechList.get(i);
                                String chat_status = getChatStatus(chatId);
                                if (isActiveChatUser(chatId, userId) && "Running".equals(chat_status)) {
                                    newTechToTechList.add(techToTechList.get(i));
                                }
                            }
                            int new_length = newTechToTechList.size();
                            if (length != new_length) {
                                session.setAttribute("USER_TECH_CHATS", newTechToTechList);
                            }
                            // The surviving session ids are ORed with the status/type criteria, so
                            // they bypass the ongoing status and chat type tests.
                            Criteria chatIdsCrit = new Criteria(Column.getColumn("Chat", "ID"), newTechToTechList.toArray(), 8);
                            if (crit != null) {
                                crit = crit.or(chatIdsCrit);
                            } else {
                                crit = chatIdsCrit;
                            }
                        }
                    }
                    // The user conditions are ANDed with the combined criteria. Session chats are
                    // therefore returned only if this user has a matching ChatUsers row.
                    selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
                    DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
                    if(!chatObj.isEmpty()) {
                        Iterator iter = chatObj.getRows("Chat");
                        while (iter.hasNext()) {
                            Row chatRow = (Row) iter.next();
                            Long chat_Id = (Long) chatRow.get("ID");
                            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
                            String chat_entity_str = getChatEntityString(chat_entity);
                            JSONObject chat_Obj = new JSONObject();
                            chat_Obj.put("id", chat_Id);
                            String title = (String) chatRow.get("TITLE");
                            Long star_tTime = (Long) chatRow.get("START");
                            Long user_Id = (Long) chatRow.get("SENDERID");
                            Long chat_entityId = (Long) chatRow.get("CHAT_ENTITYID");
                            Long helpdeskId = (Long) chatRow.get("HELPDESKID");
                            String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                            Long serviceID = (Long) chatRow.get("SERVICEID");
                            // For technician and tech-requester chats, the sender is replaced by
                            // the other participant. If none is found, user_Id becomes null and no
                            // requester is added.
                            if ("technician_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str)) {
                                user_Id = getChatOtherUserId(chat_Id, userId);
                            }
                            chat_Obj.put("chat_entity", chat_entity_str);
                            chat_Obj.put("chat_entityId", chat_entityId);
                            Boolean is_tech_chat = isChatForTechnicians(chat_entity);
                            chat_Obj.put("is_tech_chat", is_tech_chat);
                            chat_Obj.put("portalid", helpdeskId);
                            chat_Obj.put("portal_status", portalStatus);
                            // Support group chats take their title from the entity id, with the
                            // stored title passed in as the fallback.
                            if ("support_group_chat".equals(chat_entity_str)) {
                                title = getChatTitleForSupportGroupChat(chat_entityId, title);
                            }
                            if (title != null) {
                                chat_Obj.put("title", title);
                            }
                            if (star_tTime != null) {
                                JSONObject timeObj = getTimeObject(star_tTime, user_Id);
                                chat_Obj.put("start_time", timeObj);
                            }
                            if (user_Id != null) {
                                // The same user object is stored under both "requester" and
                                // "other_user".
                                JSONObject requesterObj = getChatUserObject(user_Id, null, is_tech_chat);
                                chat_Obj.put("requester", requesterObj);
                                chat_Obj.put("other_user", requesterObj);
                            }
                            if (serviceID != null) {
                                String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                                chat_Obj.put("serviceName", serviceName);
                            }
                            Long statusId = (Long) chatRow.get("STATUS");
                            String status_name = getChatStatusName(statusId);
                            chat_Obj.put("status", getChatStatusName(status_name));
                            Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);
                            Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
                            if (wo_row != null) {
                                chat_Obj.put("request_id", (Long) wo_row.get("REQUESTID"));
                            }
                            chatAray.put(chat_Obj);
                        }
                        return chatAray;
                    }
                }
            return chatAray;
        } catch (Exception e) {
            e.printStackTrace();
            return chatAray;
        }
    }

    /**
     * Returns the requester's ongoing requester_chat id. Failing that, it returns the id of an
     * in-memory unpicked chat, or null when there is neither. Unlike getUserActiveChats,
     * exceptions propagate to the caller.
     */
    public Long getRequesterActiveChatId(Long userId) throws Exception {
        Long activeChatId = null;
        Table chatTable = new Table("Chat");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        selectQuery.addSelectColumn(new Column("Chat", "ID"));
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0);
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0));
        crit = crit.and(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0));
        crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
        selectQuery.setCriteria(crit);
        Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 2);
        selectQuery.addJoin(chatUsersJoin);
        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        if(!chatObj.isEmpty()){
            // getRow returns the first Chat row, and no sort decides which one that is when
            // several match.
            activeChatId = (Long) chatObj.getRow("Chat").getLong("ID");
        }
        if(activeChatId == null){
            List<Message> chatMessageList = notifUtil.getRequesterChatMemoryMessages(userId.toString());
            if(!chatMessageList.isEmpty()){
                // The last message in the in-memory list is taken. Its id must be numeric.
                return new Long(chatMessageList.get(chatMessageList.size() - 1).getId());
            }
        }
        return activeChatId;
    }

    /**
     * Returns an array with at most one entry: the user's ongoing Zia chat holding the latest bot
     * message. Any exception is printed and yields an empty array.
     */
    public JSONArray getUserActiveZiaChats(Long userId) {
        JSONArray chatAray = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
            selectQuery.addSelectColumn(Column.getColumn("Chat", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHATID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            selectQuery.addJoin(chatUsersJoin);

            Join chatinfoJoin = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            selectQuery.addJoin(chatinfoJoin);

            Criteria chatActiveCriteria = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0, false);
            Criteria chatUserIdCriteria = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
            Criteria chatStatusCriteria = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
            Criteria chatEntityCriteria = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), 0);

            // Only messages sent by the Zia bot user are considered. last_chat_time is therefore
            // the time of the bot's latest message, not of the latest message overall.
            Criteria ziaUserCriteria = new Criteria(Column.getColumn("Chat_Info", "FROMUSER"), sdUtil.getZiaBotUser(), 0);
            Criteria crit = chatActiveCriteria.and(chatUserIdCriteria).and(chatStatusCriteria).and(chatEntityCriteria).and(ziaUserCriteria);
            selectQuery.setCriteria(crit);

            // With the sort on TIME descending and the range of one row, the single row kept is
            // the newest bot message.
            SortColumn sortColumn = new SortColumn(Column.getColumn("Chat_Info", "TIME"), false);
            DataAccessUtil.setRangeWithSort(selectQuery, new Range(0,1) , new SortColumn[]{sortColumn});

            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            if(!chatObj.isEmpty()){

                JSONObject chat_Obj = new JSONObject();
                // The chat id comes from the Chat_Info row, which belongs to the single message
                // kept by the range.
                Row chatrow = chatObj.getFirstRow("Chat_Info");
                Long chat_id = (Long) chatrow.get("CHATID");
                Long chat_infoid = (Long) chatrow.get("CHAT_INFOID");
                chat_Obj.put("chat_id", chat_id).put("chat_infoid", chat_infoid);
                chat_Obj.put("last_chat_time", chatrow.getLong("TIME"));
                chatAray.put(chat_Obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       return chatAray;
    }

	// start-index, count, chatid, sort-order
	private JSONObject getChatInformation(int start,
            int rowCount,
            String chatId,
            String sortType,
            Long userId,
            SDPAPIForm apiForm) throws Exception {
	
		Long activeTechId = null;
		JSONObject obj = new JSONObject();
		try {
				JSONArray messages = new JSONArray();
				SelectQuery selectQuery = getChatInfoSelectQuery(chatId);
				// ChatUsers rows come back ordered by join time. getChatUsersJSON keeps the last
				// qualifying user it meets, so this order decides which technician is reported.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
				Row chatRow = chatObj.getRow("Chat");
				String chatTitle = (String)chatRow.get("TITLE");
				
				Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
				Long chat_entityid = (Long)chatRow.get("CHAT_ENTITYID");
				
				Boolean is_tech_chat = isChatForTechnicians(chat_entity);
				Long last_mesg_time = (Long)chatRow.get("LAST_MESG_TIME");
				String last_mesg_json = (String)chatRow.get("LAST_MESG_INFO");
				Long serviceID = (Long)chatRow.get("SERVICEID");
				String last_chat_mesg = "-";
				if(chatTitle==null) {
						chatTitle="";
				}
				
				Long requesterId = (Long)chatRow.get("SENDERID");
				Long status = (Long)chatRow.get("STATUS");
				Long helpdeskId = (Long)chatRow.get("HELPDESKID");
				String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
				
				JSONObject chatUsersObj = getChatUsersJSON(chatObj, requesterId);
				JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");
				Long workorderId = null;
					Long otherUserId=null;
					// ChatRequestMap is outer-joined, so a chat with no linked request has no such
					// row and request_id stays null.
					if(chatObj.containsTable("ChatRequestMap")) {
						Row mappingRow = chatObj.getRow("ChatRequestMap");
						workorderId = (Long)mappingRow.get("REQUESTID");
					}
				String chatStatus = this.getChatStatusName(status);
				// Completed and dropped chats are read from the stored transcript, other chats
				// from the live Chat_Info tables. The transcript path returns every stored message
				// and does not apply start or rowCount.
				if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)){
					messages = getChatMsgsForCompletedChats(start,rowCount, sortType, chatId, allUsersObj);
				}else
				{
					messages = getChatMsgsForOngoingChats(start,rowCount, sortType, chatId, allUsersObj, null);
				}
				if(chatUsersObj.has("activeTechnician")){
					activeTechId = chatUsersObj.getLong("activeTechnician");
				}
				// The status name is passed a second time through the String overload. That result
				// is what the response exposes and what "unpicked" is compared against below.
				String chat_status_name = this.getChatStatusName(chatStatus);
				String chat_entity_string = this.getChatEntityString(chat_entity);
				if("support_group_chat".equals(chat_entity_string)) {
					chatTitle = this.getChatTitleForSupportGroupChat(chat_entityid, chatTitle);
				}
				obj.put("messages", messages);
				obj.put("request_id", workorderId);
				obj.put("title", chatTitle);
				obj.put("id", chatId);
				obj.put("status", chat_status_name);
				obj.put("is_tech_chat", is_tech_chat);
				obj.put("chat_entity",chat_entity_string);
				obj.put("chat_entityId",chat_entityid);
				obj.put("portalid", helpdeskId);
				obj.put("portal_status", portalStatus);
				if(serviceID!=null) {
					String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
					obj.put("serviceName", serviceName);
				}
				if(last_mesg_time!=null) {
					JSONObject timeObj = this.getTimeObject(last_mesg_time, userId);
					obj.put("last_mesg_time", timeObj);
				}
				if(last_mesg_json!=null) {
					last_chat_mesg = this.getLastMesgString(last_mesg_json, userId, chat_entity_string);
				}
				obj.put("last_chat_mesg", last_chat_mesg);
				if("unpicked".equals(chat_status_name)){
					Long start_time = (Long)chatRow.get("START");
					obj.put("server_current_time", System.currentTimeMillis());
					// The expiry is START plus the wait time. For example, START 1000000 and a
					// wait of 120000 give 1120000. server_current_time is sent with it so the
					// client can measure the remaining time against the server clock.
					obj.put("expiry_time", start_time+this.getChatWaitTime());
					obj.put("is_user_permitted", this.checkIsUserPermitted(new Long(chatId), userId, "pickup"));
				}
				
				// Comparator 1 is not-equal, so this picks the first chat user other than userId.
				// Both requesterId and otherUserId are then overwritten with that user, so
				// "requester" describes the other party in these chats.
				if((is_tech_chat && "technician_chat".equals(chat_entity_string)) || "tech_req_chat".equals(chat_entity_string)){
					// the chat user other than the current user
					Criteria ChatUserCrit = new Criteria(new Column("ChatUsers","CHATID"),new Long(chatId),0);
					ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers","USERID"),userId,1));
					Row chatUserRow = chatObj.getRow("ChatUsers",ChatUserCrit);
					requesterId=(Long)chatUserRow.get("USERID");
					otherUserId=(Long)chatUserRow.get("USERID");
				}
				if(otherUserId!=null){
					obj.put("other_user", this.getChatUserObject(otherUserId,allUsersObj, is_tech_chat));
				}
				obj.put("requester", this.getChatUserObject(requesterId,allUsersObj, is_tech_chat));
				if(activeTechId!=null){
					obj.put("technician", this.getChatUserObject(activeTechId,allUsersObj, is_tech_chat));
				}
				obj.put("is_user_converted", isUserConverted(requesterId, new Long(chatId)));
				this.updateChatNotificationCount(userId, new Long(chatId));
				JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
				Integer chatCount =  chatCountObj.getInt("count");
				obj.put("MISSED_CHAT_COUNT", chatCount);
				
				// apiForm must be non-null whenever this is a technician chat and userId is set.
				if(is_tech_chat && userId!=null)
			{
					String action=apiForm.getSophisticatedOperation();
					// Opening a chat from history does not add it to the session's technician
					// chats.
					if(is_tech_chat && !"from_history".equals(action))
					{
				addTechChatsIntoSession(apiForm, new Long(chatId));
					}
					if("technician_chat".equals(chat_entity_string)) {
						String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);
						boolean is_tech_login_exists = false;
						if(loginName!=null) {
							is_tech_login_exists = true;
						}
						obj.put("is_tech_login_exists", is_tech_login_exists);
					}
			}
		// Every chat type except the two one-to-one types lists all its members. Each member is
		// resolved with technician rules, whatever the chat type.
		if(!"technician_chat".equals(chat_entity_string) && !"requester_chat".equals(chat_entity_string)) {
				JSONArray groupUsersArray = new JSONArray();
				Iterator userIter = chatObj.getRows("ChatUsers");
				
				while(userIter.hasNext()){
					Row chatUserRow = (Row) userIter.next();
					Long groupUserId = (Long)chatUserRow.get("USERID");
					groupUsersArray.put(this.getChatUserObject(groupUserId,allUsersObj, true));
				}
				obj.put("group_users",groupUsersArray);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private JSONArray getChatMsgsForOngoingChats( int start,
            int rowCount,
            String sortType,
            String chatId,
            JSONObject allUsersObj,
            Criteria time_crit) {
		SelectQuery selectQuery = null;
		JSONArray messages = new JSONArray();
		try {
			selectQuery = getChatInfoMesgsSelectQuery(chatId);
			String sdp_user_type = sdUtil.getUserType();
			Criteria crit = new Criteria(new Column("Chat_Info","CHATID"),new Long(chatId),0);
			// The ChatNotes.SHARE test relies on ChatNotes being outer-joined in
			// getChatInfoMesgsSelectQuery. Only notes with SHARE = 1 pass.
			if("Requester".equalsIgnoreCase(sdp_user_type)) {
				// requesters see text, attachments and shared notes only
				Criteria chat_Info_Type_Crit = new Criteria(new Column("Chat_Info","TYPE"),"text", 0);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info","TYPE"),"attachment", 0));
				
				Criteria note_crit = new Criteria(new Column("Chat_Info","TYPE"),"note", 0);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes","SHARE"),1, 0));
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(note_crit);
				crit = crit.and(chat_Info_Type_Crit);
			}
			if(time_crit!=null) {
				crit = crit.and(time_crit);
			}
			selectQuery.setCriteria(crit);
			SortColumn sortby = new SortColumn(Column.getColumn("Chat_Info", "TIME"), true);
			if("D".equals(sortType)) {
				sortby = new SortColumn(Column.getColumn("Chat_Info", "TIME"), false);
			}
			// With a time criterion there is no range and the sort column is never applied, so all
			// matching rows come back in store order.
			if(time_crit==null) {
				// One row more than requested is fetched. For example, start 0 and rowCount 20 ask
				// for 21 rows.
				Range limit = new Range(start,rowCount+1);
                DataAccessUtil.setRangeWithSort(selectQuery, limit, new SortColumn[]{sortby});
			}
			
			
			DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
			messages = getChatInfoMesgsJSON(chatObj, allUsersObj, chatId);
			return messages;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
		
	}
	
	private JSONArray getChatMsgsForCompletedChats(int start_index, int rowCount, String sortType, String chatId, JSONObject chatUsersObj) {
		JSONArray chatjson_arr = new JSONArray();
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
			
			Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"),chatId,0);
			sql.setCriteria(crit);
			
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			Row chatRow = chatObj.getRow("Chat_Transcript");
			String chatjson = (String)chatRow.get("CHAT_JSON");
			chatjson_arr = new JSONArray(chatjson);
			
			int size = chatjson_arr.length();
			// Only "D" reverses the stored order; any other value keeps it. size is taken before
			// the reversal and stays valid because the length is unchanged.
			if("D".equals(sortType)){
				JSONArray msgs = new JSONArray();
				
				for(int i=size-1; i>=0; i--){
					msgs.put(chatjson_arr.get(i));
				}
				chatjson_arr=msgs;
			}
			Long userId = sdUtil.getUserId();
			long ziaUserId = sdUtil.getZiaBotUser();
			JSONObject ziaUserObj=new JSONObject();
			ziaUserObj.put("name", "Zia");
			ziaUserObj.put("id", ziaUserId);
			for(int i=0; i<size; i++){
				// Entries are changed in place: "from" becomes a user object and "time" a time
				// object.
				JSONObject mesgObj = (JSONObject)chatjson_arr.getJSONObject(i);
				Long chatUserId = (Long)mesgObj.getLong("from");
				JSONObject userObj = new JSONObject();
				// The bot user gets a fixed name instead of a lookup. A sender who is not in
				// chatUsersObj gets an id with no name.
				if(chatUserId.equals(ziaUserId))
			{
					userObj=ziaUserObj;
			} else {

				userObj.put("id",chatUserId);
					if(chatUsersObj.has(chatUserId.toString())){
						userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
					}
			}
				mesgObj.put("from", userObj);
				
				Long time = (Long)mesgObj.getLong("time");
				JSONObject timeObj =  this.getTimeObject(time, userId);
				mesgObj.put("time", timeObj);
			}
			
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return chatjson_arr;
	}
	
	/**
	 * requesterId must be non-null, because it is unboxed in the comparison below.
	 */
	public JSONObject getChatUsersJSON(DataObject dob, Long requesterId) throws Exception{
		Iterator chatUsersItr = dob.getRows("ChatUsers");
		Row chatUsersRow = null;
		JSONObject usersObj = new JSONObject();
		JSONObject chatusersList = new JSONObject();
		Long activeTechId=null;
		while(chatUsersItr.hasNext()){
			chatUsersRow = (Row)chatUsersItr.next();
			Long uid = (Long)chatUsersRow.get("USERID");
			String status = (String)chatUsersRow.get("STATUS");
			// The chat user who counts as active technician is any user other than the requester
			// with status active or transfer_inactive. If several qualify, the last one in row
			// order wins; if none does, activeTechnician is stored as null.
			if(uid.longValue()!=requesterId.longValue() && ("active".equals(status) || "transfer_inactive".equals(status))){
				activeTechId = uid;
			}
			usersObj.put(uid.toString(), sdUtil.getUserName(uid));
		}
		chatusersList.put("allUsers", usersObj);
		chatusersList.put("activeTechnician", activeTechId);
		return chatusersList;
	}
	
	private SelectQuery getChatUsersSelectQuery() throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl (chatTable);
		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);
		selectQuery.addSelectColumn(new Column("Chat","ID"));
		selectQuery.addSelectColumn(new Column("Chat","SENDERID"));
		selectQuery.addSelectColumn(new Column("Chat","START"));
		selectQuery.addSelectColumn(new Column("Chat","STATUS"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITYID"));
		selectQuery.addSelectColumn(new Column("Chat","HELPDESKID"));
		selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_TIME"));
		selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_INFO"));
		selectQuery.addSelectColumn(new Column("Chat","TITLE"));
		selectQuery.addSelectColumn(new Column("Chat","SERVICEID"));
		
		selectQuery.addSelectColumn(new Column("ChatUsers","*"));
		return selectQuery;
	}
	
	public SelectQuery getChatInfoSelectQuery(String chatId) throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl (chatTable);
		// Join type 1 is an outer join, so the Chat row is returned even when it has no users or
		// request mapping.
		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);

		Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatWOJoin);
		selectQuery.addSelectColumn(new Column("Chat","*"));
		selectQuery.addSelectColumn(new Column("ChatUsers","*"));
		selectQuery.addSelectColumn(new Column("ChatRequestMap","*"));
		
		Criteria crit = new Criteria(new Column("Chat","ID"),chatId,0);
		selectQuery.setCriteria(crit);
		return selectQuery;
	}
	
	private JSONArray getChatInfoMesgsJSON(DataObject dob, JSONObject chatUsersObj, String chatId) throws Exception{
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		JSONObject usersObj = new JSONObject();
		String msg = "";
		String attlink = "";
		Long attid = null;
		Long chatInfoId = null;
		Long attach_size = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		JSONArray messages = new JSONArray();
		// The portal is derived from the chat id once and used in every attachment link.
		Long rangePortalId=MDHSettings.getInstance().getHelpdeskId(new Long(chatId));	
		// Chat_Info rows are outer-joined to each content table. Only the table that matches the
		// row's TYPE is read, so that row must exist there or getRow yields null.
		Iterator iter = dob.getRows("Chat_Info");
		Long userId = sdUtil.getUserId();
		while(iter.hasNext()){
			chatInfoRow = (Row)iter.next();
			String type = (String)chatInfoRow.get("TYPE");
			chatInfoId = (Long)chatInfoRow.get("CHAT_INFOID");
			if("text".equals(type)){
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatMessages",crit);
				msg=(String)chatMsgRow.get("MESSAGE");
			}
			else if("json".equals(type)){
				crit = new Criteria(new Column("ChatJson","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatJson",crit);
				msg=(String)chatMsgRow.get("JSON");
			}
			else if("note".equals(type)){
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,0);
				chatNotesRow = dob.getRow("ChatNotes",crit);
				msg=(String)chatNotesRow.get("NOTE");
			}
			else if("attachment".equals(type)){
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,0);
				attachmentRow = dob.getRow("ChatAttachments",crit);
				attid = (Long)attachmentRow.get("ATTACHMENTID");
				// For example, attachment 42 in portal 7 gives
				// "/api/v3/attachment/42?format=json&PORTALID=7".
				attlink="/api/v3/attachment/"+attid+"?format=json&PORTALID="+rangePortalId;
				// Name and size come from the attachment API, one call per attachment message.
				APIResult apiResult=SDPAPIUtil.invokeGetAPI("attachment", attid, null,null,  false, false, false,null).result;
				JSONObject attachmentDetails = (JSONObject)apiResult.er.getData();
				msg = attachmentDetails.getString("name");
				attach_size = attachmentDetails.getJSONObject("size").getLong("value");
			}
			JSONObject userObj = new JSONObject();
			Long chatUserId = (Long)chatInfoRow.get("FROMUSER");
			userObj.put("id", chatUserId);
			// Senders who are no longer chat users are looked up once and added to the shared map.
			// The caller's allUsersObj therefore gains these names too.
			if(chatUsersObj!=null && !chatUsersObj.has(chatUserId.toString())){
				chatUsersObj.put(chatUserId.toString(), sdUtil.getUserName(chatUserId));
			}
			if(chatUsersObj!=null && chatUsersObj.has(chatUserId.toString())){
				userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
			}
			
			Long time = (Long)chatInfoRow.get("TIME");
			JSONObject timeObj = this.getTimeObject(time, userId);
			JSONObject ob = new JSONObject().put("content", msg).put("from", userObj).put("type", type).put("chat_infoid", chatInfoId).put("time", timeObj);
			if("attachment".equals(type))
			{
				ob.put("content_url", attlink);
				ob.put("attach_size", attach_size);
			}
			messages = messages.put(ob);
		}
		return messages;
		
	}

	private SelectQuery getChatInfoMesgsSelectQuery(String chatId) throws Exception{
		Table chatInfoTable = new Table ("Chat_Info");
		String sdp_user_type = sdUtil.getUserType();
		SelectQuery selectQuery = new SelectQueryImpl (chatInfoTable);
		Join chatMsgsJoin = new Join("Chat_Info", "ChatMessages", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatMsgsJoin);
		// CHAT_ACTIONS joins on CHAT_INFO_ID, not CHAT_INFOID like the other tables.
		Join chatActionsJoin = new Join("Chat_Info", "CHAT_ACTIONS", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFO_ID"}, 1);
		selectQuery.addJoin(chatActionsJoin);
		Join chatJsonJoin = new Join("Chat_Info","ChatJson", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1 );
		selectQuery.addJoin(chatJsonJoin);
		Join chatNotesJoin = new Join("Chat_Info","ChatNotes", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1 );
		selectQuery.addJoin(chatNotesJoin);
		selectQuery.addSelectColumn(new Column("ChatNotes", "*"));
		selectQuery.addSelectColumn(new Column("ChatMessages","*"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","OPERATION_ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_BY"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_INFO"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","CHAT_INFO_ID"));
		selectQuery.addSelectColumn(new Column("ChatJson","*"));
		selectQuery.addSelectColumn(new Column("Chat_Info","*"));
		selectQuery.addSelectColumn(new Column("ChatAttachments","*"));
		// ChatAttachments is outer-joined like the other content tables, so each Chat_Info row
		// appears once whatever its type.
		Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatAttachmentsJoin);
		return selectQuery;
	}
	
	@SuppressWarnings("deprecation")
	private JSONObject getChatUserObject(Long id, JSONObject allUsersObj, boolean is_tech_chat) throws Exception{
		JSONObject userObj = new JSONObject();
		userObj.put("id",id);
		// The name comes from the chat's user map when present; otherwise it is looked up.
		if(allUsersObj!= null && allUsersObj.has(id.toString())){
			userObj.put("name", allUsersObj.getString(id.toString()));
		}else{
			userObj.put("name", sdUtil.getUserName(id));
		}
		String userType = ServiceDeskUtil.getInstance().getUserType(id);
		String status = "offline";
		// A technician is online only if marked available and also logged in. A requester only
		// needs to be logged in. Any other user type is always reported offline.
		if("Technician".equals(userType)){
			if(techUtil.isTechnicianOnline(id, userType) && notifUtil.isUserLoggedIn(id.toString())) {
				status = "online";
			}
		}
		if("Requester".equals(userType)){
				if(notifUtil.isUserLoggedIn(id.toString()))
				status = "online";
			
		}
		
		userObj.put("status", status);
		return userObj;

	}

	/**
	 * Loads one chat and its active users, then stores the summary in activeChats and the cache.
	 * Failures are only printed, so callers see them as the chat being absent from activeChats.
	 */
	public void addChatMapInfo(Long chatId) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			Join joinChatUser = new Join("Chat", "ChatUsers", new String[] { "ID" },
					new String[] { "CHATID" }, 2);
			sql.addJoin(joinChatUser);
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
			sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
			sql.addSelectColumn(Column.getColumn("Chat", "GROUPID"));
			sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
			sql.addSelectColumn(Column.getColumn("Chat", "SENDERID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "TIME"));
			// Users are sorted by ascending TIME, so the "users" list is in joining order.
			sql.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
			Criteria chatCrit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
			// Only ChatUsers rows with STATUS "active" count as members.
			chatCrit = chatCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL, false));
			sql.setCriteria(chatCrit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			// activeChats is filled here, so this runs before any put below.
			getOrLoadActiveChatsFromCache();
			if(chatObj.containsTable("Chat")) {
				HashMap chatMap = new HashMap();
				Row chatRow = chatObj.getRow("Chat");
				Integer chatEntity = (Integer) chatRow.get("CHAT_ENTITY");
				// Entity 8 stores no "users" list. Its membership is handled through channelutil.
				if (chatEntity == 8) {
					Long stautsId = (Long) chatRow.get("STATUS");
					Long chatEntityId = (Long) chatRow.get("CHAT_ENTITYID");
					chatMap.put("status", getChatStatusName(stautsId));
					chatMap.put("chat_entity", getChatEntityString(chatEntity));
					chatMap.put("chat_entityid", chatEntityId);
					activeChats.put(chatId, chatMap);
					// The whole map, not just this entry, is written back under ACTIVE_CHATS.
					ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
					channelutil.isChannelExists(chatEntityId);
	
				} else {
					Long stautsId = (Long) chatRow.get("STATUS");
					Long senderId = (Long) chatRow.get("SENDERID");
					chatMap.put("status", getChatStatusName(stautsId));
					chatMap.put("sender_id", senderId);
					Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
					Long chat_entityId = (Long)chatRow.get("CHAT_ENTITYID");
					Long chat_groupid = (Long)chatRow.get("GROUPID");
					Long serviceID = (Long)chatRow.get("SERVICEID");
					chatMap.put("chat_entity", getChatEntityString(chat_entity));
					// The entity id wins over the group id, and only one of the two is stored.
					if(chat_entityId != null) {
						chatMap.put("chat_entityid", chat_entityId);
					} else if(chat_groupid != null) {
						chatMap.put("chat_groupid", chat_groupid);
					}
					if(serviceID != null) {
						String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
						chatMap.put("serviceName", serviceName);
					}
					ArrayList usersList = new ArrayList();
					Row chatUserRow = null;
					Iterator chatUsersItr = chatObj.getRows("ChatUsers");
					while (chatUsersItr.hasNext()) {
						chatUserRow = (Row) chatUsersItr.next();
						Long userId = (Long) chatUserRow.get("USERID");
						// Ids are stored as strings, so lookups must compare userId.toString().
						usersList.add(userId.toString());
					}
					chatMap.put("users", usersList);
					activeChats.put(chatId, chatMap);
					ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a cache miss this loads from the database. It returns false only when the load left no
	 * entry.
	 */
	public boolean isChatExists(Long chatId) {
		getOrLoadActiveChatsFromCache();
		if (activeChats.containsKey(chatId)) {
			return true;
		} else {
			addChatMapInfo(chatId);
			if(activeChats.containsKey(chatId)) {
				return true;
			} 
			return false;
		}
	}

	/**
	 * For "channel" chats, channelutil decides membership. For others, the chat must be in the
	 * users list, unless it is "Dropped" and the caller is an SD admin.
	 */
	public boolean isActiveChatUser(Long chatId, Long userId) throws Exception {
		String entityType = getChatEntityType(chatId);
		if("channel".equalsIgnoreCase(entityType)) {
			return channelutil.isActiveChannelUser(getChatEntityId(chatId), userId);
		} else {
			getOrLoadActiveChatsFromCache();
			HashMap chatMap = (HashMap) activeChats.get(chatId);
			if (chatMap == null) {
				addChatMapInfo(chatId);
			}
			chatMap = (HashMap) activeChats.get(chatId);
			if (chatMap == null) {
				return false;
			}
			ArrayList activeUsers = (ArrayList) chatMap.get("users");
			String chatStatus = getChatStatus(chatId);
			if("Dropped".equals(chatStatus)&&HdServiceDeskUtil.getInstance().isSDAdmin()){
				return true;
			}
			return activeUsers.contains(userId.toString());
		}
	}
	/**
	 * Returns null when the chat can't be found or loaded.
	 */
	public String getChatStatus(Long chatId) {
		if (isChatExists(chatId)) {
			HashMap chatMap = (HashMap) activeChats.get(chatId);
			return (String) chatMap.get("status");
		}
		return null;
	}
		
	/**
	 * Builds the live transcript as JSON objects {content, from, type, time}, oldest first.
	 * "action" rows are left out. Attachments also get content_url and attach_size.
	 */
	private JSONArray getMesgTransJSON(Long chatId) throws Exception {

		JSONArray messagesArray = new JSONArray();
		SelectQuery selectQuery = getChatInfoMesgsSelectQuery(chatId.toString());
		Criteria criteria = new Criteria(new Column("Chat_Info", "CHATID"), chatId, QueryConstants.EQUAL);
		criteria = criteria.and(new Column("Chat_Info", "TYPE"), "action", QueryConstants.NOT_EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iter = chatObj.getRows("Chat_Info");
		String mesg = null;
		String type = null;
		String attlink = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		Row chatActionRow = null;
		Long chatInfoId = null;
		Long chatUserId = null;	
		Long time = null;
		Long attach_size = null;
		Long op_id = null;
		Long action_by = null;
		String action_info = null;
		while (iter.hasNext()) {
			chatInfoRow = (Row) iter.next();
			type = (String) chatInfoRow.get("TYPE");
			chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
			chatUserId = (Long) chatInfoRow.get("FROMUSER");
			time = (Long) chatInfoRow.get("TIME");
			if ("text".equals(type)) {
				crit = new Criteria(new Column("ChatMessages", "CHAT_INFOID"), chatInfoId, QueryConstants.EQUAL);
				// Message, note and attachment rows are matched by CHAT_INFOID within the same
				// fetched DataObject.
				chatMsgRow = chatObj.getRow("ChatMessages", crit);
				mesg = (String) chatMsgRow.get("MESSAGE");
			} else if ("note".equals(type)) {
				crit = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, QueryConstants.EQUAL);
				chatNotesRow = chatObj.getRow("ChatNotes", crit);
				mesg = (String) chatNotesRow.get("NOTE");
			} else if ("attachment".equals(type)) {
				crit = new Criteria(new Column("ChatAttachments", "CHAT_INFOID"), chatInfoId, QueryConstants.EQUAL);
				attachmentRow = chatObj.getRow("ChatAttachments", crit);
				Long attid = (Long) attachmentRow.get("ATTACHMENTID");
				// For example, attachment id 42 gives "/api/v3/attachment/42?format=json".
				attlink = "/api/v3/attachment/" + attid + "?format=json";
				// Makes one API call per attachment to read its name and "size.value".
				APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment", attid, null, null, false, false, false, null).result;
				JSONObject attachmentDetails = (JSONObject) apiResult.er.getData();
				mesg = attachmentDetails.getString("name");
				attach_size = attachmentDetails.getJSONObject("size").getLong("value");
			}  
			JSONObject ob = new JSONObject().put("content", mesg).put("from", chatUserId).put("type", type)
					.put("time", time);
			if ("attachment".equals(type)) {
				ob.put("content_url", attlink);
				ob.put("attach_size", attach_size);
			}			
			messagesArray.put(ob);
		}
		return messagesArray;
	}

	/**
	 * Stores the whole transcript as one JSON string in a single Chat_Transcript row.
	 */
	private void addChatTranScriptEntries(Long chatId, JSONArray mesgArray) throws Exception {
		DataObject obj = DataAccessUtil.getInstance().constructDataObject();
		Row chatTranscriptRow = new Row("Chat_Transcript");
		chatTranscriptRow.set("CHATID", chatId);
		chatTranscriptRow.set("CHAT_JSON", mesgArray.toString());
		obj.addRow(chatTranscriptRow);
		DataAccessUtil.getInstance().add(obj);

	}

	private void deleteChatInfoRows(Long chatId) throws Exception {

		try {
			// attachment rows are kept
			Criteria chatCrit = new Criteria(new Column("Chat_Info", "CHATID"), chatId, QueryConstants.EQUAL);
			chatCrit = chatCrit.and(new Criteria(new Column("Chat_Info", "TYPE"), "attachment", QueryConstants.NOT_EQUAL));
			// Failures are logged, not rethrown, so moving a chat still finishes when this delete
			// fails.
			ResourcesUtil.getInstance().delete(chatCrit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on deleting chat_info rows", e);
		}

	}

	/**
	 * Order matters here. The messages are read first and the transcript is saved before the
	 * Chat_Info rows are deleted, or the content would be lost. The request notification and
	 * history entry are written only when the chat has LAST_MESG_INFO and a linked request.
	 */
	public void moveChatDetails(Long chatId, Long userId) throws Exception {
		
		JSONArray messages = getMesgTransJSON(chatId);
		Long reqId = getChatRequestID(chatId);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Chat"));
		selectQuery.addSelectColumn(new Column("Chat", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		Row row = chatObj.getFirstRow("Chat");
		String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
		DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
		if(lastMsgInfo != null && reqId != null){
			Long requesterId = null;
			String requesterIdStr = getChatRequesterID(chatId);
			if(requesterIdStr != null){
				// Throws NumberFormatException if the stored requester id is not numeric.
				requesterId = new Long(requesterIdStr);
			}
			addChatToNotificationsUsingAPI(
					null,
					requesterId,
					"Chat Conversation",
					getWODescriptionContent(messages, false, userId),
					"request", 
					false,
					reqId,
					chatId);
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", reqId);
			historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
			historyRow.set("OPERATION", "CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccessUtil.getInstance().add(woObj);
		}
		addChatTranScriptEntries(chatId, messages);
		deleteChatInfoRows(chatId);
	}

	/**
	 * Collects the "attachment" object of each message. Messages without one are skipped.
	 */
	public JSONArray getAttachmentsFromMessages(JSONArray messages) {
		JSONArray attach = new JSONArray();
		for (Object msg : messages) {
			if (((JSONObject) msg).has("attachment")) {
				attach.put(((JSONObject) msg).getJSONObject("attachment"));
			}
		}
		return attach;
	}

	/**
	 * Renders messages as HTML in one of two input shapes. For closed chats, "time" is {value} and
	 * "from" is {id, name}. Otherwise both are plain longs, and the name is looked up.
	 */
	private String getWODescriptionContent(JSONArray messages, boolean is_closed_chat, Long userId) throws Exception {
		StringBuffer strbuf = new StringBuffer("<div class='w-100per'>");
		int len = messages.length();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		Long fromUserId = null;
		Long time = null;
		String timeSent = null;
		String username = null;
		String type = null;
		for (int i = 0; i < len; i++) {
			type = messages.getJSONObject(i).getString("type");
			String message = messages.getJSONObject(i).getString("content");
			// Text is escaped before links are added, so the anchors added next are the only
			// markup coming from the message.
			message = StringEscapeUtils.escapeHtml4(message);
			String regex = "((?:https?|ssh|ftp|file|notes|ewb|Notes|mailto)://[-a-z-A-Z0-9+&@#/%?=~_|!:,.;]*[-a-z-A-Z0-9+&@#/%=~_|])";
			message = message.replaceAll(regex, "<a  href='$1' target='_blank' rel='noopener noreferrer' class='text-wrap'>$1</a>");
			// Each line becomes its own paragraph for text, or ends with a <br> for notes.
			String[] msgs = message.split("\n");
			if (is_closed_chat) {
				time = messages.getJSONObject(i).getJSONObject("time").getLong("value");
				timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
				fromUserId = messages.getJSONObject(i).getJSONObject("from").getLong("id");
				username = messages.getJSONObject(i).getJSONObject("from").getString("name");
			} else {
				time = messages.getJSONObject(i).getLong("time");
				timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
				fromUserId = messages.getJSONObject(i).getLong("from");
				username = sdUtil.getUserName(fromUserId);
			}
			if (username != null) {
				// Names are HTML-encoded because they are inserted into the markup as-is.
				username = IAMEncoder.encodeHTML(username);
			}
			if ("text".equals(type)) {
				strbuf.append("<div class='chat-convsep'><div><p class='m0'><span class='sb'>" + username + "</span></p></div><div class='mb5 mt5'>");
				int mesg_len = msgs.length;
				for (int lines = 0; lines < mesg_len; lines++) {
					strbuf.append("<p style='margin: 0px;'>" + msgs[lines] + "</p>");
				}
				strbuf.append("</div><div><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div></div>");
			}
			if ("note".equals(type)) {
				strbuf.append("<div class='chat-convsep'><div><p class='m0'><span class='sb'>" + username + "</span></p></div><div class='mb5 mt5'> <img src='../images/added-notes.png' style='height: 14px; width: 14px; padding: 0 0px !important; vertical-align: sub'> <span style='display:inline-table;'>");
				int note_len = msgs.length;
				for (int lines = 0; lines < note_len; lines++) {
					strbuf.append(msgs[lines] + "<br>");
				}
				strbuf.append("</div><div><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div></div>");
			}
			if ("attachment".equals(type)) {
				messages.getJSONObject(i).getString("content_url");
				strbuf.append("<div class='chat-convsep'><div><p class='m0'><span class='sb'>" + username + "</span></p></div><div class='mb5 mt5'><p>"+bnd.getString("sdp.project.historyattribute.attachmentname")+" : " + message + "</p>");
				strbuf.append("</div><div><span style='color: var(--grey-lunar-base); font-size: 12px;'>" + timeSent + "</span></div></div>");
			}
		}
		strbuf.append("</div>");
		return strbuf.toString();
	}

	/**
	 * Returns the first mapped request id. Returns null when there is no mapping or the query
	 * fails.
	 */
	public Long getChatRequestID(Long chatId){
		Long reqID = null;
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatRequestMap"));
			sql.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));
			Criteria crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"),chatId, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			if(chatObj.containsTable("ChatRequestMap")){
				Row chatRow = chatObj.getFirstRow("ChatRequestMap");
				reqID = (Long)chatRow.get("REQUESTID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return reqID;
	}

	/**
	 * Creates the chat, its first active user, the optional first message and the optional request
	 * mapping in one add. Returns {id, server_time, welcome_message[, request_id]}, or null after
	 * logging any error.
	 */
	public  JSONObject startNewChat(JSONObject obj, Long siteId, Long userId, String sessionId, SDPAPIForm apiForm, Long serviceID) throws Exception {
		try {
			boolean isZiaBot = false;
			// Bot chats start as "ongoing", others as "unpicked".
			Long chat_statusid = getChatStatusID("unpicked");
			if ("zia_bot".equalsIgnoreCase(obj.optString("from"))) {
				isZiaBot = true;
				chat_statusid = getChatStatusID("ongoing");
			}
			
			// This one timestamp is used for START, LAST_MESG_TIME and the first user and message
			// TIME, so they are equal.
			long currentTime = new Long(System.currentTimeMillis());
			DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
			Row chatRow = new Row("Chat");
			chatRow.set("START", Long.valueOf(currentTime));
			chatRow.set("STATUS", chat_statusid);
			chatRow.set("TITLE", "");
			chatRow.set("SENDERID", userId);
			chatRow.set("LAST_MESG_TIME",Long.valueOf(currentTime));
			if(serviceID!=null) {
				chatRow.set("SERVICEID", serviceID);
			}
			if(isZiaBot) {
				chatRow.set("CHAT_ENTITY", getZiaChatEntity());
			}
			if (obj.has("message")) {
				// Only an unHTML-trimmed preview, limited to 50, goes into LAST_MESG_INFO. The
				// full text is stored separately.
				String trimmed_str = StringUtil.getInstance().getUnHTMLTrimmedString(obj.getString("message"), 50);
				chatRow.set("LAST_MESG_INFO", getLastMesgInfoObject(userId, Long.valueOf(currentTime), trimmed_str, null).toString());
			}
			// -1 is treated the same as no site, and SITEID is left unset.
			if (siteId != null && siteId != -1l) {
				chatRow.set("SITEID", siteId);
			}
			chatObj.addRow(chatRow);
			Row userStatus = new Row("ChatUsers");
			userStatus.set("USERID", userId);
			userStatus.set("STATUS", "active");
			// Rows reference chatRow's ID before anything is stored. They are all written together
			// by the add at 447.
			userStatus.set("CHATID", chatRow.get("ID"));
			userStatus.set("TIME", Long.valueOf(currentTime));
			chatObj.addRow(userStatus);
			if (obj.has("message")) {
				// For bot chats the entire request JSON is kept in ChatJson, and the bot user is
				// added as a second active member.
				if(isZiaBot) {
					Row chat_Info = new Row("Chat_Info");
					chat_Info.set("CHATID", chatRow.get("ID"));
					chat_Info.set("FROMUSER", userId);
					chat_Info.set("TIME", Long.valueOf(currentTime));
					chat_Info.set("TYPE", "json");
					chatObj.addRow(chat_Info);
					Row chat_messages = new Row("ChatJson");
					chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
					chat_messages.set("JSON", obj.toString());
					chatObj.addRow(chat_messages);
					userStatus = new Row("ChatUsers");
					userStatus.set("USERID", ServiceDeskUtil.getInstance().getZiaBotUser());
					userStatus.set("STATUS", "active");
					userStatus.set("CHATID", chatRow.get("ID"));
					userStatus.set("TIME", Long.valueOf(currentTime));
					chatObj.addRow(userStatus);
				} else {
					Row chat_Info = new Row("Chat_Info");
					chat_Info.set("CHATID", chatRow.get("ID"));
					chat_Info.set("FROMUSER", userId);
					chat_Info.set("TIME", Long.valueOf(currentTime));
					chat_Info.set("TYPE", "text");
					chatObj.addRow(chat_Info);
					Row chat_messages = new Row("ChatMessages");
					chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
					chat_messages.set("MESSAGE", obj.getString("message"));
					chatObj.addRow(chat_messages);
				}
			}
			// A request mapping takes precedence. GROUPID is set only when no "request" is given.
			if (obj.has("request")) {
				Row map = new Row("ChatRequestMap");
				map.set("CHATID", chatRow.get("ID"));
				map.set("REQUESTID", Long.valueOf(obj.getLong("request")));
				chatObj.addRow(map);
			} else if (obj.has("group")) {
				chatRow.set("GROUPID", Long.valueOf(obj.getLong("group")));
			}
			
			DataAccessUtil.getInstance().add(chatObj);
			
			Long chatid = (Long) chatRow.get("ID");
			Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
			// Only non-bot chats notify others of the new chat. Bot chats are registered with the
			// bot user.
			if(!isZiaBot) {
				addChatMap(userId, chatid, getChatEntityString(chat_entity), IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
				intimateNewChat(userId, chatid, chatObj, sessionId, apiForm);
			} else {
				addZiaChatMap(userId, chatid, getChatEntityString(chat_entity), IntegrationUtil.getInstance().getIntegrationServiceName(serviceID), ServiceDeskUtil.getInstance().getZiaBotUser());
			}
			
			// server_time is taken after the insert, so it can be slightly later than START.
			Long current_time = new Long(System.currentTimeMillis());
			JSONObject timeObj = getTimeObject(current_time, userId);
			JSONObject chat_json = new JSONObject().put("id", chatid.toString())
					.put("server_time", timeObj)
					.put("welcome_message", getChatWelcomeMessage(userId, chatid, null));
			if (obj.has("request")) {
				chat_json.put("request_id", obj.getLong("request"));
			}
			return chat_json;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
			return null;
		}
	}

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

	/**
	 * Announces a transfer to a single technician, or to every technician of a group when isgroup
	 * is set. It also tells the requester and the transferring user, and keeps the transfer
	 * message in memory until it is accepted, dropped or expires.
	 */
	public void intimateTransferChat(Long from_userId, Long chatId, Long to_userId, Boolean isgroup) throws Exception{
		try{
			JSONObject obj = new JSONObject();
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null){
				obj.put("requester", sdUtil.getUserName(new Long(requesterId)));
				obj.put("requester_id", requesterId);
				Long workorderId = getChatRequestID(chatId);
				if(workorderId != null){
					obj.put("request_id",workorderId);
				}
			}
			obj.put("from_user", sdUtil.getUserName(from_userId));
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			if(isgroup){
				obj.put("isgroup", true);
				obj.put("groupID", to_userId);
				obj.put("groupName", SDUtil.getGroupName(to_userId, " "));
			}
			JSONObject transferIds = new JSONObject();
			transferIds.put("from_userId", from_userId);
			transferIds.put("to_userId", to_userId);
			transferIds.put("isgroup", isgroup);

			// The recipients set on this message before it is stored decide the later lookups.
			// checkTransferChatAccept and the expiry sweep branch on whether a tech list or a
			// to-user id is present.
			Message transfer_chat = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", "new_transfer_chat", chatId.toString());

			if(isgroup){	//If group is selected during chat transfer, the group's techs will be fetched and
							// notification will be sent to them.
				Long groupId = to_userId;
				ArrayList group_tech_list = getFiltergroupList(groupId);
				// List entries are string ids, so the transferring user is removed by the string
				// form of the id; this keeps them from being offered their own transfer.
				group_tech_list.remove(from_userId.toString());
				transfer_chat.setTechList(group_tech_list);
				NotificationServlet.sendUserMessage(group_tech_list, transfer_chat);
			}else{
				transfer_chat.setToUserId(to_userId.toString());
				NotificationServlet.sendUserMessage(to_userId.toString(), transfer_chat);
			}
			//Chat Transfer message is sent to the Requester.
			String requester_initmate_msg = getTransferChatMessage(
					new Long(requesterId),
					chatId,
					transferIds);

			String transfer_chat_type = "my_new_transfer_chat";
			if(requesterId != null){
				if(!isUserConverted(new Long(requesterId),chatId)){
					Message mesg = new Message(requester_initmate_msg, 5000L, requesterId, "chat", "my_chat_transfer_msg", chatId.toString());
					NotificationServlet.sendUserMessage(requesterId, mesg);
				}
			}
			Message transfer_chat_mesg = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", transfer_chat_type, chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(),transfer_chat_mesg);

			SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
					getTransferChatMessage(new Long(requesterId),
					chatId, transferIds),chatId,null);
			
			// Stored under the chat id and "new_transfer_chat", the key that accept, drop, close
			// and the expiry sweep look up.
			notifUtil.addChatMemoryMessage(transfer_chat);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void intimateAcceptChat(Long from_userId, Long chatId) throws Exception{
		try{
			// The pending request holds the tech list that was offered the chat, so those
			// technicians learn it has been taken.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_accepted", chatId.toString());
				NotificationServlet.sendUserMessage(techList,accept_chat_mesg,from_userId.toString());

				long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId.longValue()));
				JSONObject msgObj = new JSONObject();
				msgObj.put("portalid",helpdeskId);
				Message mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "my_new_req_chat", chatId.toString());
				NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			}
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null){
				if(!isUserConverted(new Long(requesterId), chatId)){
					Message chatMsg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat","chat_accepted",chatId.toString());
					NotificationServlet.sendUserMessage(requesterId,chatMsg);
				}
			}
			// Removing the pending request stops the expiry sweep from dropping a chat that was
			// already accepted.
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");

			SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
			SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
					bnd.getString("chat.accepted.by",new Object[]{SDUtil.getUserName(from_userId,"technician")}),chatId,null);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void intimateChatMessage(Long chat_infoId, Long from_userId, Long chatId, String message,String type, boolean isPublicNote, SDPAPIForm apiForm, Long attachmentId, Long attach_size, Long server_time, String trimmed_message,String chat_message_time) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			// The filters below work on a copy, so the list held in activeChats for this chat
			// stays as it is.
			ArrayList chatUsersClonse = (ArrayList) chat_users.clone();
			boolean isTechChat = isChatForTechnicians(chatId);
			if(isTechChat){
				chatUsersClonse = filterConvertedUsers(isTechChat,chatUsersClonse,chatId);
			}else{
				if(!"tech_req_chat".equals(getChatEntityType(chatId))) {
					chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
				}
			}
			String sessionId = "";
			if(apiForm != null){
				HttpSession session = apiForm.getHttpWrapper().getSession();
				sessionId = session.getId();
			}
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(chatId);
			JSONObject obj = new JSONObject();
			obj.put("message", message);
			obj.put("trimmed_message", trimmed_message);
			obj.put("type", type);
			obj.put("from_user", sdUtil.getUserName(from_userId));
			obj.put("from_userid", from_userId);
			obj.put("is_tech_chat", isChatForTechnicians(chatId));
			obj.put("portalid", rangePortalId);
			obj.put("chat_type", getChatEntityType(chatId));
			if(chat_message_time != null){
				obj.put("chat_message_time",chat_message_time);
			}
			if("attachment".equals(type)){
				String attlink = "/api/v3/attachment/"+attachmentId+"?format=json&PORTALID="+rangePortalId;
				obj.put("content_url",attlink);
				obj.put("attach_size",attach_size);
			}

			Message new_chat_mesg = new Message(obj.toString(), 5000L, from_userId.toString(), "chat", "new_chat_message", chatId.toString());
			// When a server time is given it replaces the message's own creation time.
			if(server_time != null){
				new_chat_mesg.setCreationTime(server_time);
			}
			new_chat_mesg.setChatInfoId(chat_infoId);
			String chat_entity = getChatEntityType(chatId);
			new_chat_mesg.setChatType(chat_entity);
			// Only text, attachments and public notes reach the other chat users; private notes
			// and other types are echoed to the sender alone.
			if("text".equals(type)||"attachment".equals(type)||("note".equals(type) && isPublicNote)){
				NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg, from_userId.toString());
			}
			NotificationServlet.sendUserMessage(from_userId.toString(), new_chat_mesg);

			String requesterId = getChatRequesterID(chatId);
			// A message written by the requester is not sent back to them through the external
			// application.
			if(requesterId != null && !requesterId.equals(from_userId.toString())){
				obj.put("isPublicNote",isPublicNote);
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), message, chatId, obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateDropTransfer(String old_techId, Long chatId, Long new_techId) throws Exception{
		try{
				Message chatMsg = new Message(sdUtil.getUserName(new_techId), 5000L, new_techId.toString(), "chat", "transfer_chat_dropped", chatId.toString());
				NotificationServlet.sendUserMessage(old_techId, chatMsg);
				notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateDropChat(Long chatId) throws Exception{
		try{
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null){
				if(!isUserConverted(new Long(requesterId),chatId)){
					Message chatMsg = new Message(getDropChatMessage(new Long(requesterId),chatId), 5000L, requesterId, "chat", "chat_dropped", chatId.toString());
					NotificationServlet.sendUserMessage(requesterId,chatMsg);
				}
			}
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
			HashMap serviceChatMap = getServiceChatMap(chatId);
			if(requesterId != null && serviceChatMap != null){

				SDPBotUtil.getInstance().endIntegrationChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());

				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
						getDropChatMessage(new Long(requesterId),chatId),chatId,null);

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateCloseChat(Long chatId, Long from_userId) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			ArrayList chatUsersClonse = (ArrayList) chat_users.clone();
			chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);

			String user_name = sdUtil.getUserName(from_userId);
			Message close_chat_mesg = new Message(user_name, 5000L, from_userId.toString(), "chat", "chat_closed", chatId.toString());
			NotificationServlet.sendUserMessage(chatUsersClonse,close_chat_mesg,from_userId.toString());
			Message mesg = new Message("You", 5000L, from_userId.toString(), "chat", "my_chat_closed", chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);

			// Close clears both kinds of pending entries so that the expiry sweep does not later
			// drop or re-notify for a closed chat.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
			if(msg != null){
				String toUserId = msg.getToUserId();
				// Only a transfer to a single technician carries a to-user id.
				if(toUserId != null){
					Message transfer_close_mesg = new Message(user_name, 5000L, from_userId.toString(), "chat", "transfer_chat_closed", chatId.toString());
					NotificationServlet.sendUserMessage(toUserId, transfer_close_mesg);
					notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				}
			}

			msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message closed_chat_mesg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_closed", chatId.toString());
				NotificationServlet.sendUserMessage(techList,closed_chat_mesg,from_userId.toString());
				notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
			}

			String requesterId = getChatRequesterID(chatId);
			String chat_entity = getChatEntityType(chatId);

			// In a requester_chat the requester is taken from the chat's sender id when one
			// exists.
			if("requester_chat".equals(chat_entity)){
				Long senderId = getChatSenderId(chatId);
				if(senderId != null){
					requesterId = senderId.toString();
				}
			}
			if(requesterId != null){

				SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				HashMap serviceChatMap = getServiceChatMap(chatId);
				Object serviceNameObj = serviceChatMap != null ? serviceChatMap.get("serviceName") : null;

				if(serviceChatMap != null && serviceNameObj != null ){
					SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceNameObj.toString());

					if(requesterId.equals(from_userId.toString())){
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
								bnd.getString("chat.closed.by",new Object[]{bnd.getString("sdp.common.you")}),chatId,null);
					} else {
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
								bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId, null);
					}

				} else {

					// Without a recorded service for this chat, the bot chat is removed from every
					// registered integration.
					try{
						JSONArray integrationArray = PluginHandler.getInstance().getAllHandlers();

						int arrayLen = integrationArray.length();
						for(int i = 0; i < arrayLen; i++) {
							JSONObject integrationObject = integrationArray.getJSONObject(i);
							String serviceName = integrationObject.optString("name");
							SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceName);
						}
						if(requesterId.equals(from_userId.toString())){
							SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
									bnd.getString("chat.closed.by",new Object[]{bnd.getString("sdp.common.you")}),chatId,null);
						} else {
							SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),
									bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId, null);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateUpdateTitle(Long chatId, Long from_userId, SDPAPIForm apiForm,String title) throws Exception{
		try{
			JSONObject titleObj = new JSONObject();
			titleObj.put("title", title);
			titleObj.put("userid",from_userId);
			titleObj.put("name", sdUtil.getUserName(from_userId));
			Message mesg = new Message(titleObj.toString(), 5000L, from_userId.toString(), "chat", "update_title", chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			String chat_entity = getChatEntityType(chatId);
			//For req and tech chats we are not sending to chat users
			if(!"requester_chat".equals(chat_entity) && !"technician_chat".equals(chat_entity)){
				titleObj.put("user", sdUtil.getUserName(from_userId));
				ArrayList chatUsers = getChatUsers(chatId);
				Message update_mesg = new Message(titleObj.toString(), 5000L, from_userId.toString(), "chat", "update_title", chatId.toString());
				NotificationServlet.sendUserMessage(chatUsers,update_mesg,from_userId.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the chat is not active. For a channel the members come from channelutil;
	 * otherwise the list stored in the chat map itself is returned, not a copy.
	 */
	public ArrayList getChatUsers(Long chatId) {
		HashMap chatMap = null;
		if(isChatExists(chatId)){
			chatMap = activeChats.get(chatId);
		}
		if(chatMap == null){
			return null;
		}
		ArrayList users;
		if("channel".equals(chatMap.get("chat_entity"))){
			users = channelutil.getChanneluserslist((Long)chatMap.get("chat_entityid"));
		}else{
			users = (ArrayList)chatMap.get("users");
		}
		return users;
	}

	/**
	 * For tech_req_chat the requester is the SENDERID column of the Chat row. Otherwise it is the
	 * first chat user whose type is "Requester", or null when there is none.
	 */
	public String getChatRequesterID(Long chatId) throws Exception {
		String chat_entity = getChatEntityType(chatId);
		if("tech_req_chat".equals(chat_entity)){
			Long senderId = (Long)DBUtilities.getInstance().getResultObject("Chat",new Criteria(Column.getColumn("Chat", "ID"), chatId, 0),"SENDERID");
			return senderId.toString();
		}else{
			ArrayList chat_users = getChatUsers(chatId);
			int size = chat_users.size();
			for(int i=0;i<size;i++){
				String userId = (String)chat_users.get(i);
				if("Requester".equals(sdUtil.getUserType(new Long(userId)))){
					return userId;
				}
			}
		}
		return null;
	}

	public String getChatTechnicianID(Long chatId) throws Exception {
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++){
			String userId = (String)chat_users.get(i);
			if("Technician".equals(sdUtil.getUserType(new Long(userId)))){
				return userId;
			}
		}
		return null;
	}

	public void removeChatUser(String techId, Long chatId){
		ArrayList chatUsers = getChatUsers(chatId);
		if(chatUsers != null && chatUsers.contains(techId)){
			chatUsers.remove(techId);
			HashMap chatMap = activeChats.get(chatId);
			// Channel membership is read from channelutil, so only non-channel chats are written
			// back. The whole activeChats map is pushed to the external cache under
			// "ACTIVE_CHATS".
			if(!"channel".equals(chatMap.get("chat_entity"))) {
				chatMap.put("users", chatUsers);
				activeChats.put(chatId, chatMap);
				ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS",activeChats);
			}
		}
	}

	/**
	 * A transfer to a group can be accepted by any listed technician; a direct transfer only by
	 * its target.
	 */
	public boolean checkTransferChatAccept(Long userId, Long chatId) throws Exception{
		Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		if(msg != null){
			ArrayList techList = msg.getTechList();
			if(techList == null){
				String toUserId = msg.getToUserId();
				if(toUserId != null && toUserId.equals(userId.toString())){
					return true;
				}
			}
			else if(techList.contains(userId.toString())) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Returns how many expired chat messages of the current thread's portal were handled. If a
	 * step throws, nothing is removed and the count reached so far is returned.
	 */
	public int removeExpiredChatMemoryMessages(Long currentTime) throws Exception{
		int count = 0;
		try{
			List<Message> removed = new ArrayList<Message>();
			ArrayList<Message> chatMesgList = notifUtil.getChatMemoryMessages();
			int size = chatMesgList.size();
			Long userId = sdUtil.getSystemUser();

			Long threadPortalId = MDHThreadLocal.getHelpdesk();

			for(int i=0; i<size;i++){
				Message mesg = chatMesgList.get(i);
				// An expiry of 0 means the message never expires; otherwise it must be strictly
				// past currentTime.
				if(mesg.getExpiry() != 0L && currentTime > mesg.getExpiry()){
					String chatId = mesg.getId();

					Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
					// Messages of other portals are left in memory for a run under their own
					// portal.
					if(rangePortalId != null && rangePortalId.equals(threadPortalId)) {

						String type = mesg.getType();
						if ("new_chat_request".equals(type)) {
							dropNewChat(new Long(chatId), userId, false);
						} else if ("new_transfer_chat".equals(type)) {
							String toUserId = mesg.getToUserId();
							if (toUserId != null) {
								dropTransferChat(new Long(chatId), new Long(toUserId));
							} else if (mesg.getTechList() != null) {
								ArrayList group_tech_list = mesg.getTechList();
								JSONObject temp = new JSONObject(mesg.getMessage());
								String groupname = temp.optString("groupName");
								String chat_techId = getChatTechnicianID(new Long(chatId));
								int groupTechSize = group_tech_list.size();
								DataObject obj = DataAccessUtil.getInstance().constructDataObject();
								for (int j = 0; j < groupTechSize; j++) {
									String techName = (String) group_tech_list.get(j);
									Long techID = Long.parseLong(techName);
									makeUserInactive(new Long(chat_techId), new Long(chatId));
									Row userStatus = new Row("ChatUsers");
									userStatus.set("USERID", techID);
									userStatus.set("STATUS", "transfer_dropped");
									userStatus.set("CHATID", chatId);
									userStatus.set("TIME", new Long(System.currentTimeMillis()));
									obj.addRow(userStatus);
									// Rows are written in batches of 100, for example 250
									// technicians give writes of 100, 100 and then 50 at the add
									// after the loop.
									if (obj.size("ChatUsers") == 100) {
										DataAccessUtil.getInstance().add(obj);
										obj = DataAccessUtil.getInstance().constructDataObject();
									}

									Message chatMsg = new Message(groupname, 5000L, userId.toString(), "chat", "transfer_chat_dropped", chatId);
									NotificationServlet.sendUserMessage(techID.toString(), chatMsg);
								}
								DataAccessUtil.getInstance().add(obj);
								addChatUsers(new Long(chatId), userId, "transfer_dropped", Long.valueOf(getChatTechnicianID(new Long(chatId))), "active");
								Message chatMsg = new Message(groupname, 5000L, userId.toString(), "chat", "transfer_group_chat_dropped", chatId);
								NotificationServlet.sendUserMessage(getChatUsers(new Long(chatId)), chatMsg);
							}
						}
						// Collected and removed after the loop so the list being indexed is not
						// changed during iteration.
						removed.add(mesg);
						count++;
					}
				}
			}
			if(removed.size() > 0){
				notifUtil.removeChatMemoryMessages(removed);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * A null chat id is passed on to select technicians without a specific chat.
	 */
	public JSONArray getLoggedInTechinicans(Long userId) throws Exception{
		return getLoggedInTechinicans(userId,null);
	}

	//Filter the logged in tech list, based on chat configuration
	public JSONArray getLoggedInTechinicans(Long userId, Long chatID) throws Exception{
		JSONArray techArray = new JSONArray();
		try{
			String user_id = userId.toString();
			int size; // stores the number of logged in users returned
			/*
			  Fetch the techs available for this chat.
			 */
			ArrayList techList = getModifiedTechList(chatID);
			/*
			  Remove offline techs.
			 */
			techList = filterOfflineTechs(techList);
			/*
			  Remove self
			 */
			techList.remove(user_id);

			size = techList.size();
			/*
			  Fetch the techs to include or exclude as per the chat configuration.
			 */
			ArrayList include_exclude_techlist = getExcludeOrIncludeTechsList();

			String crit = getChatCriteria();

			// With INCLUDE only listed technicians are returned, with EXCLUDE only unlisted ones;
			// any other criteria value gives an empty array. The configured list holds Long ids,
			// so each string id is converted before the lookup.
			for(int i=0; i<size;i++){
				String techId = (String)techList.get(i);
				if(!techId.equals(user_id)){
					if(crit.equals("INCLUDE") && include_exclude_techlist.contains(new Long(techId))){
							JSONObject techObj = new JSONObject().put("id", techId).put("name", sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}else if(crit.equals("EXCLUDE") && !(include_exclude_techlist.contains(new Long(techId)))){
							JSONObject techObj = new JSONObject().put("id", techId).put("name", sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return techArray;
	}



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
     public String getExternalChatSnippet() throws Exception{ 
        // The script URL is built from the configured scheme and web URL of this server.
        String sdp_source = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/scripts/initialize-external-sdpchat.js";
        String str = "<script type='text/javascript'> \n var d=document;s=d.createElement('script');s.type='text/javascript';\n";
        str += "s.defer=true;s.src='"+sdp_source+"';\n";
        // Inserts the loader script before the page's first script tag, with defer set, so the
        // page itself is not blocked.
        str += "t=d.getElementsByTagName('script')[0];t.parentNode.insertBefore(s,t);\n</script>";   
        return str;
    }


    public JSONArray getMembersToAdd(Long chatId) throws Exception{
        JSONArray membersArray = new JSONArray();
        try{
        	// Technicians are keyed by Long id; current chat members are removed so that only
        	// non-members remain.
        	LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();		
            ArrayList chat_users = getChatUsers(chatId);
             int size = chat_users.size();		

            for(int i = 0; i< size; i++){
                String userId = chat_users.get(i).toString();				
                usersMap.remove(new Long (userId));
            }
            membersArray = new JSONArray(usersMap.values());           
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // On any error an empty array is returned.
        return membersArray;
    }
    public void intimateAddRemoveMember(Long chatId,Long userId,Long newMemberId,String type) throws Exception{
        getOrLoadActiveChatsFromCache();
        // Notifications go out only for chats present in the active-chat cache; inactive chats are
        // ignored.
        if(activeChats.containsKey(chatId)){
            ArrayList chatUsers;
            // Channel chats take their recipients from the channel's user list rather than from
            // the chat's own user list.
            if("channel".equals(getChatEntityType(chatId))){
                chatUsers = ChannelUtil.getInstance().getChanneluserslist(getChatEntityId(chatId));
            }else{
                chatUsers = getChatUsers(chatId);
            }

            ArrayList clonearr = (ArrayList)chatUsers.clone();
            try{
                int len = clonearr.toArray().length;
                ArrayList chatUsersClonse = new ArrayList();
                for(int i=0;i<len;i++){
                    chatUsersClonse.add(String.valueOf(clonearr.get(i)));
                }
                // Ids are turned into Strings first so this remove(Object) matches the member by
                // value; the affected member is left out of the broadcast and gets a message of
                // its own below.
                chatUsersClonse.remove(newMemberId.toString());
                JSONObject userObj = new JSONObject();
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id",userId);
                byUserObj.put("name",sdUtil.getUserName(userId));
                JSONArray newMembersArray = new JSONArray();
                JSONObject newMemberObj = new JSONObject();
                newMemberObj.put("id",newMemberId);
                newMemberObj.put("name",sdUtil.getUserName(newMemberId));
                newMembersArray.put(newMemberObj);
                userObj.put("by_user",byUserObj);
                userObj.put("members_array",newMembersArray);
                Message mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat",type,chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse,mesg,newMemberId.toString());
                if("member_removed".equals(type)){
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","iam_removed",chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(),remove_mesg);
                }else if("member_left".equals(type)){
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","i_left",chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(),remove_mesg);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    
    private void intimateAddRemoveMembers(Long chatId,Long userId,ArrayList membersList,String type) throws Exception{
        getOrLoadActiveChatsFromCache();
        if(activeChats.containsKey(chatId)){
            ArrayList chatUsers = getChatUsers(chatId);
            try{
                ArrayList chatUsersClonse = (ArrayList)chatUsers.clone();
                // On removal the removed members are left out of the broadcast; they get
                // "iam_removed" instead. Added members are not left out.
                if("member_removed".equals(type)){
                    int len = membersList.size();
                    for(int i = 0; i<len; i++){
                        chatUsersClonse.remove(membersList.get(i).toString());
                    }
                }
                JSONObject userObj = new JSONObject();
                JSONArray newMembersArray = new JSONArray();
                int len = membersList.size();
                for(int i=0;i<len;i++){
                    // Each entry of membersList is cast to String, so ids must be passed as
                    // Strings or the cast fails.
                    String techId = (String) membersList.get(i);
                    JSONObject newMemberObj = new JSONObject();
                    newMemberObj.put("id",new Long(techId));
                    newMemberObj.put("name",sdUtil.getUserName(new Long(techId)));
                    newMembersArray.put(newMemberObj);
                }
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id",userId);
                byUserObj.put("name",sdUtil.getUserName(userId));
                userObj.put("by_user",byUserObj);
                userObj.put("members_array",newMembersArray);
                Message mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat",type,chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse,mesg);
                if("member_removed".equals(type)){
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","iam_removed",chatId.toString());
                    NotificationServlet.sendUserMessage(membersList,remove_mesg);
                }else if("new_member_added".equals(type)){
                    userObj.remove("members_array");
                    Message added_mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","iam_added",chatId.toString());
                    NotificationServlet.sendUserMessage(membersList,added_mesg);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }


    private JSONObject getTimeObject(Long time,Long userId) throws Exception {
        JSONObject timeObj = new JSONObject();
        // The raw millisecond value is kept as a string next to the two display forms.
        timeObj.put("value",time.toString());
        timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId, time, "-"));
        timeObj.put("formatted_value",sdUtil.getFormattedTimeValue(userId,time));
        return timeObj;
    }
    public void deleteChatEntity(Long entityId,String entity,Long userId) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);			
            chatCrit = chatCrit.and(new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber(entity),0));			
            sql.setCriteria(chatCrit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            
            if (chatObj.containsTable("Chat")) {
                // Only the first matching Chat row is handled.
                Row chatRow = chatObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");
                // Users are notified before deleteChatDetails runs, so getChatUsers still reads
                // this chat's members.
                intimateDeleteChatEntity(userId,chatId);
                deleteChatDetails(chatId);
                getOrLoadActiveChatsFromCache();
                // The cache is written back only when the deleted chat was active.
                if(activeChats.containsKey(chatId)){
                    activeChats.remove(chatId);
                    ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers never see an exception from here.
            logger.log(Level.SEVERE, "Exception on deleting chat for the entity",e);
        }			
        
    }
    private void intimateDeleteChatEntity(Long userId,Long chatId) throws Exception{
        JSONObject userObj = new JSONObject();
        JSONObject byUserObj = new JSONObject();
        byUserObj.put("id",userId);
        byUserObj.put("name",sdUtil.getUserName(userId));
        userObj.put("by_user",byUserObj);
        ArrayList chatUsers = getChatUsers(chatId);
        Message mesg = new Message(userObj.toString(),5000L,userId.toString(),"chat","chat_entity_deleted",chatId.toString());
        NotificationServlet.sendUserMessage(chatUsers,mesg);
    }
	public void deleteUserAssociatedChats(Long userId,Long loggedInUserId) throws Exception {
		try {
			SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
			Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
					2);
			sql1.addJoin(chatUsersJoin);
			sql1.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql1.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
			sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
			// Only support group chats are affected; other chat types keep the user as a member.
			Integer entityNumber = getChatEntityNumber("support_group_chat");
			Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
			Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, 0);
			sql1.setCriteria(crit.and(userCrit));
			DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
			Iterator itr = chatObj.getRows("Chat");
			Row row = null;
			Long chatId=null;
			getOrLoadActiveChatsFromCache();
			while (itr.hasNext()) {
				row = (Row)itr.next();
				chatId = (Long) row.get("ID");
				if(activeChats.containsKey(chatId)){
                    HashMap activeChatMap = (HashMap) activeChats.get(chatId);
                    ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
                    // Active chat user lists hold ids as Strings, hence toString for both the
                    // lookup and the removal.
                    if(activeChatUsers.contains(userId.toString())){
                        activeChatUsers.remove(userId.toString());
                    }
                }
				intimateAddRemoveMember(chatId,loggedInUserId,userId,"member_removed");
			}
			// Membership rows for the user are deleted only after every chat has been notified,
			// and the cache is saved once after the loop.
			chatObj.deleteRows("ChatUsers", userCrit);
			DataAccessUtil.getInstance().update(chatObj);			
			ExternalCacheRepositoryImpl.getInstance().addToCache("ACTIVE_CHATS", activeChats);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void endCollaboratorsChat(Long workOrderId) throws Exception {
		try {
			DataObject chatEntityObj = getChatEntityDataObject("collaborators_chat", workOrderId);
            if(chatEntityObj.containsTable("Chat")) {
            	Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");
                String lastMsgInfo = (String) chatRow.getString("LAST_MESG_INFO");
                // The chat is marked finished and completed before its transcript is moved.
                chatRow.set("FINISH", new Long(System.currentTimeMillis()));
                chatRow.set("STATUS", getChatStatusID("completed"));				
                chatEntityObj.updateRow(chatRow);
                DataAccessUtil.getInstance().update(chatEntityObj);	
                // A chat with no recorded last message has no transcript to move.
                if (lastMsgInfo != null) {
                    Long systemId = sdUtil.getSystemUser();
                    moveCollaboratorsChatDetails(chatId,workOrderId,systemId);
                }
                updateChatMap(chatId,null,"Completed",null);	
                ArrayList chatUsers = getChatUsers(chatId);
                // The close notice has an empty body and sender; recipients identify the chat by
                // its id alone.
                Message close_mesg = new Message("",5000L,"","chat","collaborators_chat_closed",chatId.toString());
                NotificationServlet.sendUserMessage(chatUsers,close_mesg);            	
            }
            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Long addChatToNotificationsUsingAPI(Long toUserID,Long fromUserId,String title,String description,String module,Boolean isPublic,Long moduleId,Long chatID) throws Exception {
		Long notifyID = null;
		NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));

		notifyBean.setSubject(title);
		notifyBean.setDescription(description);
		notifyBean.setNotificationType("chat_conversation");
		notifyBean.setIsPublic(isPublic);
		JSONArray messages = getChatMessages(chatID).getJSONArray("messages");
		JSONArray attachments = getAttachmentsFromMessages(messages);
		// Attachments and the copied_from marker are added only when the chat messages carry
		// attachments.
		if (attachments != null && attachments.length() > 0) {
			notifyBean.setAttachments(attachments);
			JSONObject copiedFrom = new JSONObject();
			copiedFrom.put("module", "chat");
			copiedFrom.put("id", chatID);
			notifyBean.put("copied_from", copiedFrom);
		}
		
		NotificationTransientObject notifyTrans = new NotificationTransientObject();
		notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
		notifyTrans.setSkipReplaceNotificationTypes(Boolean.FALSE);
		notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
		notifyTrans.setModule(module);
		notifyTrans.setModuleId(moduleId);
		if (fromUserId != null) {
			notifyTrans.setFromUserId(fromUserId);
		}
		notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
		// The notification is stored as a record only: sending, recipient details and triggers are
		// all turned off.
		notifyTrans.setSkipSendNotification(Boolean.TRUE);
		notifyTrans.setSkipAddRecipientDetails(Boolean.TRUE);

		HashMap transientMap = new HashMap();
		transientMap.put("notification_transient_object", notifyTrans);
		// This thread-local flag is set only for the duration of the internal API call and removed
		// right after it.
		MDHThreadLocal.setAdditionalInfo("from_req_chat", true);
		// The call runs as the system user against the request's notifications endpoint.
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean) 
							.setAPIURL ("/requests/" + moduleId + "/notifications")
							.setTransientObj (transientMap)
							.setUserId(ServiceDeskUtil.getInstance().getSystemUser())
							.buildAndInvoke();
		MDHThreadLocal.removeAdditionalInfo("from_req_chat");
		// Returns null when the call fails or the response has no notification id.
		if (internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject resultJson = internalAPICallResult.getResultJSON();
			JSONObject reqResponseJSON = resultJson.optJSONObject("notification");
			if (reqResponseJSON != null && reqResponseJSON.has("id")) {
				notifyID = reqResponseJSON.optLong("id");
			}
		} else {
			logger.log(Level.SEVERE,"Error while converting chat conversations to notification using API call");
		}
		return notifyID;
	}
	/**
	 * Order: notification, history row, transcript entries, then removal of the chat info rows.
	 * The messages are read once and reused for both the notification and the transcript.
	 */
	private void moveCollaboratorsChatDetails(Long chatId, Long workorderId, Long systemID) throws Exception {
			JSONArray messages = getMesgTransJSON(chatId);
			// The notification id returned here is not used.
			addChatToNotificationsUsingAPI(null,null, "Chat Conversation", getWODescriptionContent(messages, false, systemID), "request", false,workorderId,chatId);
			DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", workorderId);
			historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
			historyRow.set("OPERATION", "CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccessUtil.getInstance().add(woObj);
			addChatTranScriptEntries(chatId, messages);
			//deleting the chat info rows of this chat
			deleteChatInfoRows(chatId);		
	}
    public void finishCollaboratorsChats() throws Exception{
        ArrayList chatList = new ArrayList();
        DataObject chatObj = null;
        Row row = null;
        try{			
            Iterator iter = null;
            Long chatId = null;
            Long workorderId = null;
            Long systemId = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "*"));
            Integer entityNumber = getChatEntityNumber("collaborators_chat");
            // Work is done in batches of 100 collaborator chats still lacking FINISH, in ascending
            // ID order.
            Range range = new Range(0,100);
            DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[] { new SortColumn("Chat", "ID", true) });
            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
            Criteria finishCrit = new Criteria(new Column("Chat","FINISH"),null,0);
            sql.setCriteria(crit.and(finishCrit));
            chatObj = DataAccessUtil.getInstance().get(sql);
            // The system user is looked up only once, and only when at least one unfinished chat
            // exists.
            if(!chatObj.isEmpty()){
                systemId = sdUtil.getSystemUser();
            }
            while(chatObj!=null && !chatObj.isEmpty()){
                iter = chatObj.getRows("Chat");
                while (iter.hasNext()) {
                    row = (Row)iter.next();
                    chatId = (Long) row.get("ID");	
                    workorderId = (Long) row.get("CHAT_ENTITYID");
                    chatList.add(row);
                    row.set("FINISH", new Long(System.currentTimeMillis()));	
                    row.set("STATUS", getChatStatusID("completed"));				
                    chatObj.updateRow(row);
                    String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
                    // A null LAST_MESG_INFO skips the transcript move, but the chat is still
                    // marked completed.
                    if (lastMsgInfo != null) {
                    	moveCollaboratorsChatDetails(chatId,workorderId,systemId);
                    }
				}
                DataAccessUtil.getInstance().update(chatObj);	
                // Fetch the next set of collaborator chat entries
                range = new Range(0,100);
                DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[] { new SortColumn("Chat", "ID", true) });	
                
                chatObj = DataAccessUtil.getInstance().get(sql);
            }
            if(chatObj==null || chatObj.isEmpty()){
                logger.log(Level.INFO,"finishing collaborators chats during sdp start up ends");
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
  
    private JSONObject getRangeObject(JSONObject listInfoJson) throws Exception{
        String sortBy = "D";
        boolean sort_type = false;
        int start = 0,rowCount=25;
        if(listInfoJson!=null && listInfoJson.has("start_index")){
            start = listInfoJson.getInt("start_index");
        }
        if(listInfoJson!=null && listInfoJson.has("row_count")){
            rowCount = listInfoJson.getInt("row_count");
            // A row_count above 100 falls back to the default of 25, not to 100.
            if(rowCount > 100){
                rowCount = 25;
            }
            
        }else if(listInfoJson!=null && listInfoJson.has("end_index")){
            int end = listInfoJson.getInt("end_index");
            // Derives the count from an inclusive end index, for example start 10 and end 34 give
            // 25 rows.
            rowCount = (end - start + 1);
        }
       
        if(listInfoJson!=null && listInfoJson.has("sort_order")){
            sortBy = listInfoJson.getString("sort_order");
            // Only "A" selects ascending order; any other value, including the default "D", gives
            // descending.
            if("A".equals(sortBy)){
                sort_type = true;
            }
        }
        JSONObject obj = new JSONObject();
        obj.put("sort_type",sort_type);
        obj.put("rowCount",rowCount);
        obj.put("start",start);
        obj.put("sortBy",sortBy);
        return obj;
    }
    public boolean isRequesterChatEnabled() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_requester_chat_enabled")){
            // Settings values are parsed from strings, so anything other than "true", in any case,
            // counts as disabled.
            return Boolean.parseBoolean(chatObj.getString("is_requester_chat_enabled"));
        }
        // With no explicit setting, the global SDP chat flag decides.
        return getIsSDPChatEnabled();
        
    }

    public boolean isTechnicianChatEnabled() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_tech_chat_enabled")){
            return Boolean.parseBoolean(chatObj.getString("is_tech_chat_enabled"));
        }
        return getIsSDPChatEnabled();
        
    }
    public boolean isCollaboratorsChatEnabled() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_collaborators_chat_enabled")){
            return Boolean.parseBoolean(chatObj.getString("is_collaborators_chat_enabled"));
        }
        return getIsSDPChatEnabled();        
    }
    public boolean isSupportGroupMandate() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("mandate_support_group")){
            return Boolean.parseBoolean(chatObj.getString("mandate_support_group"));
        }
        
       // Defaults to false when the setting is absent.
       return false;        
    }

    public boolean isAutoTechAssign() throws Exception{
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("auto_tech_assign")){
            return Boolean.parseBoolean(chatObj.getString("auto_tech_assign"));
        }
        // Defaults to false when the setting is absent.
        return false;
    }
    private ArrayList getExcludeOrIncludeUserGroupList() throws Exception{
        ArrayList userGroupList = new ArrayList();
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("exclude_include_user_groups")){
            JSONArray userGroupArray = chatObj.getJSONArray("exclude_include_user_groups");
            int size = userGroupArray.length();
            for(int i=0;i<size;i++){
                JSONObject obj = userGroupArray.getJSONObject(i);
                Long userGroupId = obj.getLong("id");
                userGroupList.add(userGroupId);
            }            
        }
        // Returns an empty list when no groups are configured.
        return userGroupList;        
    }
    public boolean isRequeterChatEnabledForTech(Long userId) throws Exception{
        boolean isRequesterChatEnabled = isRequesterChatEnabled();
        // Needs both requester chat enabled globally and chat enabled for this user.
        if(isRequesterChatEnabled){
            return isChatEnabledForTheUser(userId);
        }
        return false;
        
    }
	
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

    /**
     * To delete chat details
     * @param chatId
     * @throws Exception
     */
    public void deleteChatDetails(Long chatId) throws Exception {
        // Attachments are removed through the attachment API as the system user, separately from
        // the chat row delete.
        try {
            DataObject chatAttachmentsObj = getChatAttachmentsDataObj(chatId);
            ArrayList<Long> attachmentsList = new ArrayList<>();
            if (chatAttachmentsObj != null && chatAttachmentsObj.containsTable("ChatAttachments")) {
                Iterator iter = chatAttachmentsObj.getRows("ChatAttachments");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long attachmentId = (Long) row.getLong("ATTACHMENTID");
                    attachmentsList.add(attachmentId);
                }
            }
            // The attachment ids must be read before this delete, because the lookup joins through
            // the chat row and finds nothing once it is gone.
            Criteria del_crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            resutil.delete(del_crit);
            // Bulk delete runs only when the chat had attachments. Any exception in this method is
            // printed and swallowed, so callers never see it despite the throws clause.
            if (attachmentsList.size() > 0) {
                Long[] idsArray = attachmentsList.toArray(new Long[attachmentsList.size()]);
                SDPAPIUtil.invokeBulkDelete("attachment", idsArray, null, sdUtil.getSystemUser(), true, true, false, null, Boolean.FALSE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To get chat attachments data obj
     * @param chatId
     * @return
     * @throws Exception
     */
    private DataObject getChatAttachmentsDataObj(Long chatId) throws Exception {
        DataObject chatObj = null;
        try {
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);

            Join join1 = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, 2);
            selectQuery.addJoin(join1);

            Join join2 = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 2);
            selectQuery.addJoin(join2);

            selectQuery.addSelectColumn(new Column("Chat", "ID"));
            selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
            selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));

            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
            selectQuery.setCriteria(crit);
            // The result holds only chats that have at least one Chat_Info row with attachments.
            // It is null if the query throws.
            chatObj = resutil.get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatObj;
    }

    /**
     * To get all the chatids of the user
     * @param userId
     * @return
     * @throws Exception
     */
    public ArrayList<Long> getChatIdsForTheUser(Long userId) throws Exception {

        ArrayList<Long> chatIds = new ArrayList<>();

        SelectQuery sqImpl = (SelectQuery) new SelectQueryImpl(Table.getTable("ChatUsers"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));

        // Only memberships with status "active" count. A user with none gets an empty list, never
        // null.
        sqImpl.setCriteria(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0)
                .and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0)));

        DataObject chatUsersDo = DataAccessUtil.getInstance().get(sqImpl);
        Iterator iter = chatUsersDo.getRows("ChatUsers");
        while (iter.hasNext()){
            Row chatusersRow = (Row) iter.next();
            chatIds.add((Long)chatusersRow.getLong("CHATID"));
        }
        return chatIds;
    }

    /**
     * To add history for chat setting
     * @param entityId
     * @throws Exception
     */
    private void addHistory(Long entityId) throws Exception {
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("entityId", entityId);
        paramMap.put("module", "chat_setting");
        paramMap.put("operation", "edit");
        // Records only a generic "Updated" value with no previous value, not the individual
        // changed settings.
        fieldDiffArrayList.add(new FieldDiff("value", null, "Updated"));
        if (fieldDiffArrayList.size() > 0) {
            try {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            } catch (Exception ex) {
                // Audit failures are passed on to the caller, unlike most methods here.
                throw ex;
            }
        }
    }

    /**
     * To get chat members for the chat
     * @param chatId
     * @return
     * @throws Exception
     */
    public JSONArray getChatmembers(Long chatId) throws Exception {
        JSONArray chatMembers = new JSONArray();
        try {
            JSONObject listInfo = new JSONObject();
            // Members come back oldest join first. On any failure an empty array is returned.
            listInfo.put("sort_field", "start_time");
            listInfo.put("sort_order", "asc");

            APIResult chatMembersResponse = SDPAPIUtil.invokeListAPICall("chat_user", listInfo, "chats/" + chatId + "/members", null, false, false).result;
            APIResult apiResult = chatMembersResponse;
            chatMembers = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("members");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatMembers;
    }

    /**
     * To get chat messages from chat id
     * @param chatId
     * @return
     * @throws Exception
     */
    public JSONObject getChatMessages(Long chatId) throws Exception {
        JSONObject chatMessages = new JSONObject();
        try {
            JSONObject listInfo = new JSONObject();
            // Returns at most the 25 newest messages, newest first. On any failure an empty object
            // is returned.
            listInfo.put("row_count", 25);
            listInfo.put("sort_field", "time");
            listInfo.put("sort_order", "desc");

            APIResult chatMemberResponse = SDPAPIUtil.invokeListAPICall("chat_info", listInfo, "chats/" + chatId + "/messages", null, false, false).result;
            APIResult apiResult = chatMemberResponse;
            chatMessages = apiResult.getResultJSON(EntityOperation.GET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * To check the chat is for technicians or requesters by entity
     * @param entityStr
     * @return
     */
    public boolean isChatForTechniciansByEntity(String entityStr) {
        boolean isTechChat = false;
        // Only these four entity types count as technician chats. Any other value, including null,
        // means a requester chat.
        if ("technician_chat".equals(entityStr) || "support_group_chat".equals(entityStr) || "collaborators_chat".equals(entityStr) || "fluid_group_chat".equals(entityStr)) {
            isTechChat = true;
        }
        return isTechChat;
    }

    /**
     * Get chat user online status
     * @param is_tech_chat
     * @param id
     * @return
     * @throws Exception
     */
    public String getChatMemberOnlineStatus(boolean is_tech_chat, Long id) throws Exception {
        String status = "offline";
        // A technician counts as online only when marked available as a technician and also
        // holding a live session. A requester needs only the session. id must not be null.
        if (is_tech_chat && techUtil.isTechnicianOnline(id, "Technician") && notifUtil.isUserLoggedIn(id.toString())) {
            status = "online";
        } else if (!is_tech_chat) {
            if (notifUtil.isUserLoggedIn(id.toString())) {
                status = "online";
            }
        }
        return status;
    }

    /**
     * To add the member to the chat
     * @param chatId
     * @param userId
     * @throws Exception
     */
    public void addMemberToChat(Long chatId,Long userId) throws Exception{
        addMemberToChat(chatId, userId, null);
    }
    
    /**
     * To add the member to the chat
     * @param chatId
     * @param userId
     * @throws Exception
     */
    public void addMemberToChat(Long chatId,Long userId,String status) throws Exception{
    
        // If either id is null, an empty data object is still passed to add, so no row is written
        // and no error is raised.
        DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
        if (chatId != null && userId != null) {
            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);
            // A null status defaults to "active", the only status that getChatIdsForTheUser picks
            // up.
            String chatUserStatus = "active";
            if(status!=null){
                chatUserStatus = status;
            }
            userStatus.set("STATUS", chatUserStatus);
            userStatus.set("CHATID", chatId);
            long currentTime = new Long(System.currentTimeMillis());
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);    
        }
        DataAccessUtil.getInstance().add(chatObj);
    }
    
    /**
     * Add bulk members with given chat user status code in chat
     * @param chatId
     * @param users
     * @param chatUserStatus
     * @throws Exception
     */
    public void addBulkMembersToChat(Long chatId,JSONArray users,String chatUserStatus) throws Exception{
        
        DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
        // Every element must be a Long, or the cast throws. The status is stored as given, with no
        // "active" default, and all rows are written in one add call.
        for(Object user : users){
            Long userId = (Long) user;
            if (chatId != null && userId != null) {
                Row chatUserRow = new Row("ChatUsers");
                chatUserRow.set("USERID", userId);
                chatUserRow.set("STATUS", chatUserStatus);
                chatUserRow.set("CHATID", chatId);
                long currentTime = new Long(System.currentTimeMillis());
                chatUserRow.set("TIME", currentTime);
                chatObj.addRow(chatUserRow);    
            }
        }
        DataAccessUtil.getInstance().add(chatObj);
    }

    /**
     * To update chat member
     * @param chatId
     * @param userId
     * @throws Exception
     */
    public void updateChatMember(Long chatId,Long userId,String status) throws Exception {
        // Null ids make this a silent no-op. A null status becomes "active", the same as
        // addMemberToChat.
        if (chatId != null && userId != null) {
            JSONObject chatUserObj = new JSONObject();
            String chatUserStatus = "active";
            if(status!=null){
                chatUserStatus = status;
            }
            chatUserObj.put("status", chatUserStatus);
            JSONObject response = new JSONObject();
            APIResult result = SDPAPIUtil.invokeUpdateAPI("chat_user", userId, "chats/" + chatId + "/members", chatUserObj, null, false, false, false, false, null, false, false).result;
        }
    }

    /**
     * To send message to chat
     * @param chatId
     * @param msgType
     * @param message
     * @throws Exception
     */
    public void sendMessageToChat(Long chatId, String msgType, String message) throws Exception {
        // Nothing is sent if chatId or msgType is null. message may be null and is passed on as
        // is.
        if (chatId != null && msgType != null) {
            JSONObject chatInfoObj = new JSONObject();
            chatInfoObj.put("type", msgType);
            chatInfoObj.put("text", message);
            APIResult result = SDPAPIUtil.invokeAddAPI("chat_info", "chats/" + chatId + "/messages", chatInfoObj, null, false, false, false, false, null, false, false).result;
        }
    }

    /**
     * To intimate the technicians on new chat from Requester
     * @param userId
     * @param chatId
     * @param chatObj
     * @throws Exception
     */
    public void intimateNewChatFromRequester(Long userId, Long chatId, JSONObject chatObj) throws Exception {
        try {

            String message = "";
            Long groupId = null;
            Long workorderId = null;
            Long serviceID = null;
            // Delivery widens in stages: request owner, then group, then requester site, then all
            // technicians. Each stage runs only while nobody has been found.
            Long siteId = sdUtil.getRequesterSite(userId);
            Long ownerId = null;

            if (chatObj.has("request_chat_association") && !chatObj.isNull("request_chat_association")) {
                workorderId = chatObj.getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
            }
            if (chatObj.has("group") && !chatObj.isNull("group")) {
                groupId = chatObj.getJSONObject("group").getLong("id");
            }
            if (chatObj.has("serviceID") && !chatObj.isNull("serviceID")) {
                serviceID = chatObj.getLong("serviceID");
            }

            // Added before the Message is built below so the portal id is part of the payload sent
            // to technicians.
            chatObj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));

            // The request's own owner and group override the group sent in chatObj.
            if (workorderId != null) {
                JSONObject woObj = getOwnerAndGroupID(workorderId);
                if (woObj.has("ownerId")) {
                    ownerId = (Long) woObj.getLong("ownerId");
                }
                if (woObj.has("groupId")) {
                    groupId = (Long) woObj.getLong("groupId");
                }
            }

            ArrayList mobile_registered_techs_list = getMobileRegisteredTechList();

            ArrayList intimate_tech_list = new ArrayList();
            ArrayList mobile_tech_list = new ArrayList();
            ArrayList web_tech_list = new ArrayList();

            // The owner is used only if chat is enabled for them. They are counted once, whether
            // reached on the web, on mobile or both.
            if (ownerId != null && isChatEnabledForTheUser(ownerId)) {
                if (notifUtil.isUserLoggedIn(ownerId.toString())) {
                    web_tech_list.add(ownerId.toString());
                    intimate_tech_list.add(ownerId.toString());
                }
                if (mobile_registered_techs_list.contains(ownerId.toString())) {
                    mobile_tech_list.add(ownerId.toString());
                    if (!intimate_tech_list.contains(ownerId.toString())) {
                        intimate_tech_list.add(ownerId.toString());
                    }
                }
            }

            int size = intimate_tech_list.size();

            // Web recipients must be logged in, pass the group include or exclude rules and not be
            // offline. Mobile recipients need only mobile registration plus the include or exclude
            // rules, with no offline check.
            if (groupId != null && size == 0) {
                web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);
                web_tech_list = filterExcludeOrIncludeGroupTechs(web_tech_list, groupId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);

                int web_tech_list_size = web_tech_list.size();
                for (int i = 0; i < web_tech_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = getRegisteredUsersGroupTechs(groupId, mobile_registered_techs_list);
                mobile_tech_list = filterExcludeOrIncludeGroupTechs(mobile_tech_list, groupId);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);

                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }

            size = intimate_tech_list.size();
            if (siteId != null && size == 0) {
                // The site stage skips the group include or exclude filter and applies only the
                // offline and global filters.
                web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);

                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = getRegisteredUsersSiteTechs(siteId, mobile_registered_techs_list);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);

                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

            }

            size = intimate_tech_list.size();
            if (size == 0) {
                // Nobody from owner, group or site was found, so fall back to all technicians
                web_tech_list = notifUtil.getLoggedInTechinicans();
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                // The fallback offers the chat to every mobile-registered technician after the
                // global filter.
                mobile_tech_list = mobile_registered_techs_list;
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);

                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }

            // web_tech_list and mobile_tech_list hold only the lists of the last stage that ran.
            // When the owner was found, they contain just the owner.
            logger.log(Level.FINE, "Intimating tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, intimate_tech_list});
            logger.log(Level.FINE, "Web users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, web_tech_list});
            logger.log(Level.FINE, "Mobile users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, mobile_tech_list});

            Message newChat = new Message(chatObj.toString(), getChatWaitTime(), userId.toString(), "chat", "new_chat_request", chatId.toString());
            newChat.setTechList(intimate_tech_list);
            // The web send happens before the chat type is set, so web technicians get the message
            // without the "requester_chat" type. Mobile devices and the stored memory copy carry
            // it.
            NotificationServlet.sendUserMessage(web_tech_list, newChat);

            // The requester receives a separate welcome message, not the new-chat request sent to
            // technicians.
            Message mesg = new Message(getChatWelcomeMessage(userId, chatId, null), 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
            NotificationServlet.sendUserMessage(userId.toString(), mesg);

            newChat.setChatType("requester_chat");
            NotificationServlet.sendUserMessage(mobile_tech_list, newChat, "");

            // The stored copy is the same object that was sent, so it carries the chat type set
            // above.
            notifUtil.addChatMemoryMessage(newChat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To intimate technicians/requester on new chat message
     * @param chat_infoId
     * @param from_userId
     * @param chatId
     * @param msgObj
     * @throws Exception
     */
    public void intimateNewChatMessage(Long chat_infoId, Long from_userId, Long chatId, JSONObject msgObj) throws Exception {
        try {
            ArrayList chat_users = new ArrayList();
            ArrayList chatUsersClonse = new ArrayList();
            boolean isTechChat = Boolean.FALSE;
            boolean isChannel = "channel".equals(getChatEntityType(chatId));

            if (isChannel) {
                chat_users = channelutil.getChanneluserslist(getChatEntityId(chatId));
                // Filtering works on a copy so chat_users itself stays unchanged.
                chatUsersClonse = (ArrayList) chat_users.clone();
                isTechChat = Boolean.TRUE;
            } else {
                chat_users = getChatUsers(chatId);
                chatUsersClonse = (ArrayList) chat_users.clone();
                isTechChat = isChatForTechnicians(chatId);
            }

            // Channel user ids are converted to strings
            if (isChannel) {
                chatUsersClonse.clear();
                for (int i = 0; i < chat_users.size(); i++) {
                    Long s = (Long) chat_users.get(i);
                    String v = String.valueOf(chat_users.get(i));
                    chatUsersClonse.add(v);
                }
            }

            // Only non-channel technician chats use filterConvertedUsers. Channels and requester
            // chats both go through filterReqTechChatConvertedUsers.
            if (isTechChat && !isChannel) {
                chatUsersClonse = filterConvertedUsers(isTechChat, chatUsersClonse, chatId);
            } else {
                chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
            }
            boolean isPublicNote = false;
            // A note counts as public only when is_shared is exactly 1. A missing or null
            // chat_note leaves it private.
            if (!msgObj.isNull("chat_note") && !msgObj.getJSONObject("chat_note").isNull("is_shared")) {
                int isPublic = msgObj.getJSONObject("chat_note").getInt("is_shared");
                if (isPublic == 1) {
                    isPublicNote = true;
                }
            }
            Message new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "new_chat_message", chatId.toString());
            new_chat_mesg.setChatInfoId(chat_infoId);
            String chat_entity = getChatEntityType(chatId);
            new_chat_mesg.setChatType(chat_entity);
            // A missing time.value throws here, and the catch below ends the method silently, so
            // nothing is delivered.
            new_chat_mesg.setCreationTime(msgObj.getJSONObject("time").getLong("value"));
            String message = "";
            String trimmedMsg = "";
            String messageType = msgObj.getString("type");
            if ("text".equals(messageType)) {
                message = msgObj.getString("text");
            } else if ("note".equals(messageType)) {
                message = msgObj.getJSONObject("chat_note").getString("note");
            }
            // The bot gets at most the first 50 characters. For example, a 120-character text is
            // sent as its first 50. Attachments and other types leave the message empty.
            if (message.length() > 50) {
                trimmedMsg = message.substring(0, 50);
            } else {
                trimmedMsg = message;
            }
            // && binds tighter than ||, so only notes need the public flag. Text and attachments
            // are always broadcast, and any other type is never sent to other members.
            if ("text".equals(messageType) || "attachment".equals(messageType) || "note".equals(messageType) && isPublicNote) {
                // Large channels are notified through a background job when the scheduler runs
                if("channel".equals(getChatEntityType(chatId)) && channelutil.getChannelUsersCount(getChatEntityId(chatId)) >= 50L && JobScheduler.isJobSchedulerRunning()){
                    // The job gets the same recipients, message and ids that a direct send would
                    // use, so the job runner does the delivery instead.
                    logger.info("Jobscheduler inputs");
                    JSONObject jobInputJson = new JSONObject();
                    jobInputJson.put("EXECUTORTYPE", "chat_message_notifications");
                    jobInputJson.put("users", chatUsersClonse);
                    jobInputJson.put("msgObj", msgObj);
                    jobInputJson.put("from_user", from_userId);
                    jobInputJson.put("chatId", chatId);
                    jobInputJson.put("chat_infoid", chat_infoId);
                    jobInputJson.put("chat_type", chat_entity);

                    JobInput jobInput = new JobInput(jobInputJson);
                    JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.CHAT_MESSAGE_NOTIFICATION_JOB);
                }else {
                    // The sender id is passed so the sender is skipped here. The sender's own copy
                    // goes out on the next line.
                    NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg, from_userId.toString());
                }
            }

            // The sender always gets their own message back, even a private note or a message
            // handed to the job queue.
            NotificationServlet.sendUserMessage(from_userId.toString(), new_chat_mesg);

            // The bot is notified only when someone other than the chat's requester sends the
            // message. The ids are compared as strings.
            String requesterId = getChatRequesterID(chatId);
            if (requesterId != null && !requesterId.equals(from_userId.toString())) {
                //To send the message to SDP Bot application
                SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), trimmedMsg, chatId, msgObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void intimateAcceptTransferNew(String old_techId, Long chatId, Long new_techId) throws Exception {
        try {
            Message chatMsg = new Message(sdUtil.getUserName(new_techId), 5000L, new_techId.toString(), "chat", "transfer_chat_accepted", chatId.toString());
            NotificationServlet.sendUserMessage(old_techId, chatMsg);

            JSONObject msgJson = new JSONObject();
            msgJson.put("from_name", sdUtil.getUserName(new Long(old_techId)));
            long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
            msgJson.put("portalid", helpdeskId);
            Message accept_chat_mesg = new Message(msgJson.toString(), 5000L, new_techId.toString(), "chat", "transfer_accepted", chatId.toString());
            NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
            String requesterId = getChatRequesterID(chatId);

            // The websocket notice reaches the requester only while the requester is not
            // converted. The external application message below is sent whenever a requester
            // exists.
            if (requesterId != null && !isUserConverted(new Long(requesterId), chatId)) {
                Message mesg = new Message(sdUtil.getUserName(new_techId), 5000L, requesterId, "chat", "my_chat_transfered", chatId.toString());
                NotificationServlet.sendUserMessage(requesterId, mesg);
            }
            if (requesterId != null) {
            	// The bundle is built for the requester's id, since the text goes to the
            	// requester.
            	SDResourceBundle bnd=new SDResourceBundle(new Long(requesterId));
              	SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId),bnd.getString("chat.transfered.to",new Object[]{sdUtil.getUserName(new_techId)}),chatId,null);
            }
            // Clearing the pending transfer notice is the last step. If an earlier step throws,
            // the exception is printed and swallowed, so the notice stays in memory and the caller
            // never sees the failure.
            notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void intimateRejectTransferNew(String old_techId, Long chatId, Long new_techId) throws Exception {
        try {
            Message chatMsg = new Message(sdUtil.getUserName(new_techId), 5000L, new_techId.toString(), "chat", "transfer_chat_rejected", chatId.toString());
            NotificationServlet.sendUserMessage(old_techId, chatMsg);
            // The payload of the rejected notice is the new technician's id, not a name.
            Message accept_chat_mesg = new Message(new_techId.toString(), 5000L, new_techId.toString(), "chat", "transfer_rejected", chatId.toString());
            NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
            notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public Long getTechChatForUsers(Long tech1, Long tech2) {
        Long existingchatId = null;

        ArrayList techList = new ArrayList();
        techList.add(tech1);
        techList.add(tech2);
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            Join joinChatUser = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 2);
            sql.addJoin(joinChatUser);

            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));

            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber("technician_chat"), 0);

            // Rows for either technician come back from the query, and the check for both being
            // present is done in memory below.
            Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), techList.toArray(), 8);
            sql.setCriteria(chatCrit.and(userCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            if (chatObj.containsTable("Chat")) {
                Iterator chatItr = chatObj.getRows("Chat");
                while (chatItr.hasNext()) {
                    Row chatRow = (Row) chatItr.next();
                    Long chatId = (Long) chatRow.get("ID");

                    Criteria crit = new Criteria(new Column("ChatUsers", "CHATID"), chatId, 0);
                    Iterator chatUsersItr = chatObj.getRows("ChatUsers", crit);

                    ArrayList list = new ArrayList();
                    while (chatUsersItr.hasNext()) {
                        Row chatUserRow = (Row) chatUsersItr.next();
                        long techId = (Long) chatUserRow.get("USERID");
                        list.add(techId);
                    }
                    // Only ChatUsers rows for tech1 or tech2 are fetched, so the list holds at
                    // most these two ids, and a chat qualifies only when both are present. If
                    // tech1 equals tech2, any technician chat that includes that technician
                    // qualifies.
                    if (list.contains(tech1) && list.contains(tech2)) {
                        existingchatId = chatId;
                        // The first qualifying chat in row order is returned. Null means none was
                        // found or the query failed.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return existingchatId;
    }
    
    public Long getEntityChatId(String entity, Long entityId) {
        Long existingchatId = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));

            int entityNumber = getChatEntityNumber(entity);
            Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
            Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
            // A chat must have no FINISH value to be returned.
            Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
            sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));

            DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
            if (chatEntityObj != null && chatEntityObj.containsTable("Chat")) {
                // If several unfinished chats exist for the entity, only the first row is used.
                Row chatRow = chatEntityObj.getRow("Chat");
                existingchatId = (Long) chatRow.get("ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return existingchatId;
    }

    public JSONArray getChatMsgsForCompletedChatsNew(Long chatId) {
        JSONArray chatjson_arr = new JSONArray();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
            Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            
            // Attachment messages of the chat, matched to transcript entries by time
            SelectQuery chatInfoSelQuery = new SelectQueryImpl(Table.getTable("Chat_Info"));
            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "TIME"));
            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "TYPE"));
            Criteria chatInfoSelCrit = new Criteria(Column.getColumn("Chat_Info", "CHATID"), chatId, 0);
            chatInfoSelCrit = chatInfoSelCrit.and(Column.getColumn("Chat_Info", "TYPE"), "attachment", 0);
            chatInfoSelQuery.setCriteria(chatInfoSelCrit);
            DataObject chatInfoObj = DataAccessUtil.getInstance().get(chatInfoSelQuery);
            
            Row chatRow = chatObj.getRow("Chat_Transcript");
            String chatjson = (String) chatRow.get("CHAT_JSON");
            JSONArray messagesJson = new JSONArray(chatjson);
            int size = messagesJson.length();
            long userId = sdUtil.getUserId();
            JSONArray membersJson = this.getAllMembersForChat(chatId);

            long ziaUserId = sdUtil.getZiaBotUser();
            JSONObject ziaUserObj = new JSONObject();
            ziaUserObj.put("name", "Zia");
            ziaUserObj.put("id", ziaUserId);

            for (int i = 0; i < size; i++) {
                JSONObject mesgObj = messagesJson.getJSONObject(i);
                JSONObject newmsgObj = new JSONObject();
                newmsgObj.put("type", mesgObj.getString("type"));
                long time = mesgObj.getLong("time");
                
                if("attachment".equals(mesgObj.getString("type"))) {
                	// Attachments are matched to transcript entries only by exact equality of
                	// time. If two attachment rows share a time, only one is used, and an entry
                	// with no matching row gets no "attachment" key.
                	Criteria chatInfoTimeCrit= new Criteria(Column.getColumn("Chat_Info", "TIME"), time, 0);
                	Row chatInfoRow =  chatInfoObj.getRow("Chat_Info", chatInfoTimeCrit);
                	if(chatInfoRow!=null) {
                		Long chatInfoId = chatInfoRow.getLong("CHAT_INFOID");
                		JSONObject newListInfo = new JSONObject(); 
                		APIResult apiResult = SDPAPIUtil.invokeListAPICall("attachment", newListInfo, "chats/" + chatId + "/messages/" + chatInfoId + "/attachments", null, false, false).result;
						// Only the first attachment returned for the message is kept. An empty
						// array throws here and ends the whole loop.
						JSONObject attachmentJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("attachments").getJSONObject(0);
						newmsgObj.put("attachment", attachmentJson);
                	}
                }
                JSONObject timeObj = getTimeObject(time, userId);
                newmsgObj.put("time", timeObj);
                newmsgObj.put("text", mesgObj.getString("content"));
                
                JSONObject noteObj = new JSONObject();
                Boolean is_shared = null;
                String note = null;
                if("note".equals(mesgObj.getString("type"))) {
                	note = mesgObj.getString("content") ;
                	noteObj.put("note", note);
                }
                if(mesgObj.has("is_shared")) {
                	is_shared = mesgObj.getBoolean("is_shared");
                }
                // org.json drops a key that is put with a null value, so "is_shared" is absent
                // when the transcript entry lacks it. chat_note itself is always present.
                noteObj.put("is_shared", is_shared);
                newmsgObj.put("chat_note", noteObj);
                // An entry without "from" is attributed to the current user.
                Long fromUserId = userId;
                if (mesgObj.has("from")) {
                    fromUserId = mesgObj.getLong("from");
                }
                JSONObject fromUserObj = new JSONObject();
                boolean isUserExistsInMembers = false;
                if (fromUserId.equals(ziaUserId)) {
                    fromUserObj = ziaUserObj;
                    isUserExistsInMembers = true;
                } else {
                    int len = membersJson.length();
                    // The loop does not stop on a match, so if an id is listed twice the last
                    // entry wins.
                    for (int userIndex = 0; userIndex < len; userIndex++) {
                        JSONObject userObj = membersJson.getJSONObject(userIndex);
                        if (fromUserId.equals(userObj.getLong("id"))) {
                            fromUserObj = userObj;
                            isUserExistsInMembers = true;
                        }
                    }
                }
                if (!isUserExistsInMembers) {
                    JSONObject newUserObj = new JSONObject();
                    newUserObj.put("id", fromUserId);
                    newUserObj.put("name", sdUtil.getUserName(fromUserId));
                    fromUserObj = newUserObj;
                    // An unknown sender is appended to membersJson, so later messages from the
                    // same sender reuse this entry instead of looking the name up again.
                    membersJson.put(newUserObj);
                }
                newmsgObj.put("user", fromUserObj);
                
                chatjson_arr.put(newmsgObj);

            }
        } catch (Exception e) {
            // Any failure ends processing and returns the entries built so far, possibly none.
            // This includes a chat without a transcript row, or an entry missing "type", "time" or
            // "content".
            logger.log(Level.SEVERE, "Exception while getting message content for completed chats", e);
        }
        return chatjson_arr;
    }
    
    /**
     * Finds the unfinished chat mapped to the workorder whose status is ongoing or unpicked.
     * Returns null when there is none or when any lookup fails.
     */
    public Long getChatIdForTheRequest(Long techId, Long workorderId) throws Exception {
        Long chatId = null;
        try {
            long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));

            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            Join requestJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            sql.addJoin(chatUsersJoin);
            sql.addJoin(requestJoin);

            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));

            sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));

            ArrayList chatUsers = new ArrayList();
            chatUsers.add(techId);
            chatUsers.add(requesterId);
            
            ArrayList chatStatus = new ArrayList();
            chatStatus.add(getChatStatusID("ongoing").toString());
            chatStatus.add(getChatStatusID("unpicked").toString());

            Criteria entityCrit = new Criteria(new Column("ChatRequestMap", "REQUESTID"), workorderId, 0);
            Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), chatStatus.toArray(), 8);
            Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
            // The requester, not techId, must be an active member of the chat. Statuses are
            // compared as the string form of the status ids.
            Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), requesterId, 0);
            userCrit = userCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", 0));

            sql.setCriteria(entityCrit.and(statusCrit).and(finishCrit).and(userCrit));

            DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
            if (chatEntityObj != null && chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                chatId = (Long) chatRow.get("ID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting chat for request", e);
        }
        return chatId;
    }

    public Criteria getChatGroupCriteriaForUser(Long userId) throws Exception {
        String userType = sdUtil.getUserType(userId);
        Criteria criteria = new Criteria();
        Criteria siteCrit = null;
        Long siteId = sdUtil.getRequesterSite(userId);
        if ("Requester".equals(userType)) {
            // A missing site, or -1, falls back to the default site.
            if (siteId != null && siteId != -1) {

                Set refSites = sdUtil.getPureReferedSites(4).keySet();
                // A requester in a referred site is mapped to the site given by the site refer
                // model, or to the default site if the model has no entry for it.
                if (refSites.contains(siteId)) {
                    JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
                    if (siteReferObj.has(siteId.toString())) {
                        siteId = siteReferObj.getLong(siteId.toString());
                    } else {
                        siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
                    }
                }

                siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0);
            } else {
                siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), ServiceDeskUtil.getInstance().getDefaultSiteId(), 0);
            }
            String crit = getChatCriteria();
            ArrayList excludeOrIncludeSitesList = getExcludeOrIncludeGroupsList();
            // Any value other than "EXCLUDE", including null, takes the else branch.
            if ("EXCLUDE".equals(crit)) {
                criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), excludeOrIncludeSitesList.toArray(), 9);
            } else {
                criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), excludeOrIncludeSitesList.toArray(), 8);
            }

            if (siteCrit != null) {
                criteria = criteria.and(siteCrit);
            }
        } else {
            // Every user type other than "Requester" is treated as a technician and limited to the
            // groups mapped to that user.
            ArrayList support_groups = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
            criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), support_groups.toArray(), 8);
        }
        return criteria;
    }

    public JSONObject addZiaMessage(Long chatId, Long userId, JSONObject inputObj) throws Exception {
        JSONObject returnObj = new JSONObject();
        String result = "error";
        String operationMesg = null;
        String chat_status = getChatStatus(chatId);
        // A completed or dropped chat rejects new messages before permission is checked.
        if("Completed".equals(chat_status) || "Dropped".equals(chat_status)) {
        	operationMesg = "api.chat.send.message.warning";
        }
        else {
        if (checkIsUserPermitted(chatId, userId, "new_message")) {
            String message = inputObj.getString("message").trim();
            String chat_message_time = null;
            if (inputObj.has("chat_message_time")) {
                chat_message_time = inputObj.get("chat_message_time").toString();
            }
            int len = message.length();
            if (len > 0) {
                if (len <= 2000) {
                    if (len > 50) {
                        // Messages of 51 to 2000 characters are accepted but cut to their first
                        // 50, and only longer ones are rejected. For example, a 120-character
                        // message is stored as its first 50 characters, while a 2001-character one
                        // gets the length warning.
                        message = message.substring(0, 50);
                    }
                    long server_current_time = new Long(System.currentTimeMillis());
                    Long chatInfoId = addNewMessage(inputObj, userId, chatId, null, server_current_time, message, null);
                    // A null id from addNewMessage leaves result "error" with a null operation
                    // message.
                    if (chatInfoId != null) {
                        result = "success";
                        operationMesg = "api.chat.send.message.success";
                        // The client's time and the new chat info id are echoed together only when
                        // the client sent a time. This lets the reply be paired with the message
                        // the client sent.
                        if (chat_message_time != null) {
                            returnObj.put("chat_message_time", chat_message_time);
                            returnObj.put("chat_infoid", chatInfoId); 
                        }
                    }
                } else {
                    operationMesg = "api.chat.send.message.length.warning.message";  
                }
            } else {
                operationMesg = "chat.msg.empty.error";
            }
        } else {
            operationMesg = "api.chat.operation.not.allowed";
        }
        }
        returnObj.put("result", result);
        returnObj.put("operation_message", operationMesg);
        return returnObj;
    }
    
    public void intimateNewPinMessage(Long chat_infoId, Long from_userId, Long chatId,JSONObject msgObj) throws Exception {
        try {
        	ArrayList chat_users = getChatUsers(chatId);
            ArrayList clonearr = (ArrayList) chat_users.clone();
            isChatForTechnicians(chatId);
            int len = clonearr.toArray().length;
            // Each user id is converted to a String for sendUserMessage.
            ArrayList chatUsersClonse = new ArrayList();
            for (int i = 0; i < len; i++) {
                chatUsersClonse.add(String.valueOf(clonearr.get(i)));
            }

            
            Message new_chat_mesg;
            
            msgObj.put("action",sdUtil.getUserName(from_userId));
            // For any operation other than DELETE, the pushed message is replaced by the full chat
            // info fetched through the API. On DELETE only the id is sent, under lowercase "id".
            // If no API request is in context, the exception is caught and nothing is sent.
            if(! APIContext.getAPIRequest().operation.equals(EntityOperation.DELETE))
            {
			APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat_info", chat_infoId, "chats/" + chatId + "/messages", null, false, false, false, null).result;
            msgObj.remove("message");
            msgObj.put("message",(Object) apiResult.er.getData());
            new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "new_pin_message", chatId.toString());
            }
            else{
                msgObj.remove("Id");
                msgObj.put("id",chat_infoId);
                new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "deleted_pin_message", chatId.toString());
              
            }

            
            String chat_entity = getChatEntityType(chatId);
            new_chat_mesg.setChatType(chat_entity);
     

            NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
	public void CleanUpExpiredPinMessages() throws Exception {
		Criteria crit = null;
		// The current time is read once, so every row is judged against the same instant. The
		// system log entry is written even when no row matched.
		Long currenttime = System.currentTimeMillis();
		crit = new Criteria(new Column("CHAT_PIN_MESSAGES", "END_TIME"), currenttime, 6);
		crit = crit.and((new Criteria(new Column("CHAT_PIN_MESSAGES", "END_TIME"), null, 1)));
		DataAccessUtil.getInstance().delete(crit);
		ServiceDeskUtil.getInstance().populateSystemLog("Chat", "", "Cleaning up Expired pinned Chat Messages .....",
				"", 2, 2);
	}
	
    private HashMap getChatOperationsDOFromCache() throws Exception {
    	// The map from operation ID to name is cached under "CHATOPERATIONS_LIST", together with
    	// the table name. Two callers that miss the cache at once each query and store the map.
    	HashMap chatOpsObj = (HashMap) CacheUtil.getFromCache("CHATOPERATIONS_LIST");
        if (chatOpsObj == null) {
           SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHAT_OPERATIONS"));
           sql.addSelectColumn(Column.getColumn("CHAT_OPERATIONS", "ID"));
           sql.addSelectColumn(Column.getColumn("CHAT_OPERATIONS", "NAME"));
           DataObject chatOpsDo = DataAccessUtil.getInstance().get(sql);
           Iterator itr = chatOpsDo.getRows("CHAT_OPERATIONS");
           chatOpsObj = new HashMap();
           while (itr.hasNext()) {
               Row oprsRow = (Row) itr.next();
               chatOpsObj.put(oprsRow.getLong("ID"), oprsRow.getString("NAME"));
           }
           ArrayList list = new ArrayList(1);
           list.add("CHAT_OPERATIONS");
           CacheUtil.addToCache("CHATOPERATIONS_LIST", chatOpsObj, list);
        }
        return chatOpsObj;
    }
    
    /**
     * Reverse lookup by exact, case-sensitive name, returning null when no operation has that
     * name. If two ids share a name, the one returned depends on HashMap iteration order.
     */
    public Long getChatOperationId(String action) throws Exception {
    	HashMap<Long, String> chatOpsObj  = getChatOperationsDOFromCache();
    	for (Map.Entry<Long, String> entry : chatOpsObj.entrySet()) {
    		if(entry.getValue().equals(action)) {
    			return entry.getKey();
    		}
    	}
        return null;
    }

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
