package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.translation.TranslationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.Join;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.calvodex.servicedesk.mailutils.MailAPI;
import java.util.Properties;
import java.util.TreeMap;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.ActionInfo;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.HashSet;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.Set;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.HttpURLConnection;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.text.SimpleDateFormat;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.LinkedHashMap;
import com.adventnet.ds.query.GroupByClause;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.adventnet.ds.query.Range;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SearchUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.rmi.RemoteException;
import java.sql.SQLException;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.UnionQueryImpl;
import com.calvodex.sdpod.v3api.utils.workorder.ChildRequestUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

public class WorkOrderUtil {

	private static WorkOrderUtil workOrderUtil = null;
	private static DBUtilities dbUtils=null;
	private HdServiceDeskUtil sdUtil=null ;
	private StringUtil strUtil = new StringUtil();
	private ResourcesUtil rUtil=null; 
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	private static final List DCVTABNAMES;
	private static final List DEFITILTABLELIST;
	private static final Boolean INCLUDE_CC;
	
	public static final String STRING_ZERO="0";
	public static final String DATE_TIME_FORMAT = "dd MMM yyyy, HH:mm:ss"; 
	public static final String STRING_EMPTY = "";
	public static final Long ZERO = new Long(0);
	
	public enum TemplateChangeType{
		NONE,
		INCIDENT_TO_INCIDENT,
		INCIDENT_TO_SERVICE,
		SERVICE_TO_INCIDENT,
		SERVICE_TO_SERVICE
	}
	
	private static SDAuthorizationUtil sdAuthUtil = null;
	
	private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();
	
	public static final String ASSIGN_FAILURE = "assign_Failure";
	public static final String ASSIGN_ONCURRENTTIME = "assign_OnCurrentTime";
	public static final String ASSIGN_ONDUEBYTIME = "assign_OnDueByTime";
	public static final String ASSIGN_ONTIME ="assign_OnTime";
	public static final String GROUP_ASSIGNED ="group_Assigned";
	public static final String TECH_NOTINSITE ="tech_NotInSite";
	public static final String WO_SHARE_ALIAS = "WO_Share_List";
	public static final String USER_SHARE_ALIAS = "User_Share_List";
	public static final String GROUP_SHARE_ALIAS = "Group_Share_List";
	public static final String DEPT_SHARE_ALIAS = "Department_Share_List";
	public static final String SITE_SHARE_ALIAS = "Site_Share_List";
	public static final String ALL_SHARE_ALIAS = "All_Share_List";
	public static final String TECHNICIAN_SHARE_ALIAS = "Technician_Share_List";
	public static final String SHARE_COMMENTS_ALIAS = "WO_Share_Comments";
	public static final String SITE = "sites";
	public static final String GROUP = "groups";
	public static final String DEPARTMENT = "departments";
	public static final String USER = "users";
	public static final String REQUEST_USER = "requester";
	public static final String TECHNICIAN = "technicians";
	public static final String USER_SCOPE = "user_scope";
	public static final String TECH_COMMENTS = "technician_comments";
	public static final String USER_COMMENTS = "user_comments";
	public static final String SINGULAR_SITE = "site";
	//Constants for unpicked status values
	public static final String UNPICKED_STATUS_YET_TO_SEND = "yet_to_send";
	public static final String UNPICKED_STATUS_IN_PROGRESS = "in_progress";
	public static final String UNPICKED_STATUS_SENT = "sent";
	public static final String UNPICKED_STATUS_FAILED = "failed";
	private static final Map<String, Long> UNPICKED_STATUS_MAP = new HashMap<String, Long>();
    /**
     * Returns null for a key that is not one of the four unpicked status constants.
     */
    public static Long getUnpickedStatus(String key)
    {
    	return UNPICKED_STATUS_MAP.get(key);
    }
	static {
    	// Codes in order: yet_to_send 1, in_progress 2, sent 3, failed 4.
    	UNPICKED_STATUS_MAP.put(WorkOrderUtil.UNPICKED_STATUS_YET_TO_SEND, 1l);
    	UNPICKED_STATUS_MAP.put(WorkOrderUtil.UNPICKED_STATUS_IN_PROGRESS, 2l);
    	UNPICKED_STATUS_MAP.put(WorkOrderUtil.UNPICKED_STATUS_SENT, 3l);
    	UNPICKED_STATUS_MAP.put(WorkOrderUtil.UNPICKED_STATUS_FAILED, 4l);
	}
	
	
	/**
	 * Holds status-change comments per thread; a value set here is seen only by the thread that
	 * set it.
	 */
	public static final ThreadLocal STATUS_CHANGE_COMMENTS=new ThreadLocal();
	
	public static final String CANCEL_STATUS = "Cancelled";
	private static final Map SHARE_TABLE_MAP;
	static {
		// Each entry maps a share scope to its table alias and its id column. The whole-scope
		// entry uses the FOR_ALL column instead of an id.
		HashMap tempShareTableMap = new HashMap();
		tempShareTableMap.put(USER, new String[] {USER_SHARE_ALIAS, "USERID"});
		tempShareTableMap.put(TECHNICIAN, new String[] {TECHNICIAN_SHARE_ALIAS, "TECHID"});
		tempShareTableMap.put(DEPARTMENT, new String[] {DEPT_SHARE_ALIAS, "DEPTID"});
		tempShareTableMap.put(GROUP, new String[] {GROUP_SHARE_ALIAS, "QUEUEID"});
		tempShareTableMap.put(SITE, new String[] {SITE_SHARE_ALIAS, "SITEID"});
		tempShareTableMap.put(USER_SCOPE, new String[] {ALL_SHARE_ALIAS, "FOR_ALL"});
		SHARE_TABLE_MAP = Collections.unmodifiableMap(tempShareTableMap);
	}
	public static final Map PLACEHOLDERS_MAP;
	static {
		// Maps a placeholder name to the table and column that hold the referenced user id.
		HashMap tempPlaceHoldersMap = new HashMap();
		tempPlaceHoldersMap.put("ticket_owner",new String[]{"WorkOrderStates", "OWNERID"} );
		tempPlaceHoldersMap.put("requester",new String[]{"WorkOrder", "REQUESTERID"} );
		tempPlaceHoldersMap.put("on_behalf_of",new String[]{"WorkOrder", "OBOID"} );
		tempPlaceHoldersMap.put("editor",new String[]{"WorkOrderStates", "EDITORID"} );
		PLACEHOLDERS_MAP = Collections.unmodifiableMap(tempPlaceHoldersMap);
	}
		    
	static {
		ArrayList tempDefItiltableList= new ArrayList();
		ArrayList tempDcvTabNames = new ArrayList();
		tempDcvTabNames.add("DefaultConfigValue");
		tempDefItiltableList.add("GlobalConfig");
		DCVTABNAMES = Collections.unmodifiableList(tempDcvTabNames);
		DEFITILTABLELIST = Collections.unmodifiableList(tempDefItiltableList);
		try {
			// Any failure here is rethrown unchecked, so static initialisation fails and the class
			// cannot be used.
			INCLUDE_CC = isCCListEnabled();
		} catch (Exception e) {
			
			throw new RuntimeException(e);
		}
	}
	
	private static Integer syncInt = new Integer(1);

	public static final int LINKREQUEST = 1;
	public static final int DELINKREQUEST = 2;
	public static final String CLOSE = "CLOSE";
	public static final String RESOLVE = "RESOLVED";
	private static final String FROMAUTOCLOSE = "FROMAUTOCLOSE";
	private static final String FROMCLOSEONDENIAL = "FROMCLOSEONDENIAL";

	protected WorkOrderUtil() throws Exception
	{
		initialiseWorkOrderUtil();
	}

	/**
	 * Each new instance overwrites the static dbUtils and sdAuthUtil as well as its own fields.
	 */
	protected void initialiseWorkOrderUtil () throws Exception
	{
		dbUtils = DBUtilities.getInstance();
		sdUtil = HdServiceDeskUtil.getInstance();
		rUtil=ResourcesUtil.getInstance();
	        sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		
	}

	/**
	 * Lazily creates the single shared instance. A registered WORKORDER_UTIL implementation takes
	 * precedence over this class. The default values are cached only on the first call.
	 */
	public static synchronized WorkOrderUtil getInstance() throws Exception
	{
		if (workOrderUtil == null ) {
			ServiceDeskUtil.getInstance();
			workOrderUtil =(WorkOrderUtil) ServiceDeskUtil.getUtilClassInstance(
			    "WORKORDER_UTIL",
			    null);
		    if ( workOrderUtil == null ) {
		     	workOrderUtil = (WorkOrderUtil) new WorkOrderUtil ();
	    	}
	    	WorkOrderUtil.initializeValues();
		}
		return workOrderUtil;
	}

	protected static void initializeValues(){
		WorkOrderUtil.initReqDefaultValues();
		WorkOrderUtil.initITILReqDefaultValues();
	}

	/**
	 * Loads the default impact, urgency and request type from GlobalConfig. Any missing parameter
	 * falls back to "0". On failure the error is logged and nothing is cached.
	 */
	private static void initITILReqDefaultValues(){
		try{
	    	Criteria defaultITILcr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),
	     			"DefaultITILRequestValues", QueryConstants.EQUAL);
	     	DataObject defItilDO = DataAccessUtil.getInstance().get("GlobalConfig", defaultITILcr);
	     	
	     	Criteria defImpCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
	     			"DefaultImpactValue", QueryConstants.EQUAL);
	     	Criteria defUrgenCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
	     			"DefaultUrgencyValue", QueryConstants.EQUAL);
	     	Criteria defReqTypCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
	     			"DefaultRequestTypeValue", QueryConstants.EQUAL);
	     	
	     	Row impRow = defItilDO.getRow("GlobalConfig", defImpCr);
	     	Row urgRow = defItilDO.getRow("GlobalConfig", defUrgenCr);
	     	Row reqTypRow = defItilDO.getRow("GlobalConfig", defReqTypCr);
	     	
	     	Hashtable defItilMap = new Hashtable();
	     	if(impRow != null){
	     		defItilMap.put("DefaultImpactValue", impRow.get("PARAMVALUE"));
	     	}
	     	else{
	     		defItilMap.put("DefaultImpactValue", "0");
	     	}
	     	if(urgRow != null){
	     		defItilMap.put("DefaultUrgencyValue", urgRow.get("PARAMVALUE"));
	     	}
	     	else{
	     		defItilMap.put("DefaultUrgencyValue", "0");
	     	}
	     	if(reqTypRow != null){
	     		defItilMap.put("DefaultRequestTypeValue", reqTypRow.get("PARAMVALUE"));
	     	}
	     	else{
	     		defItilMap.put("DefaultRequestTypeValue", "0");
	     	}
	     	CacheManager.getCacheRepository().addToCache("ITILRequestDefaultValues",defItilMap,DEFITILTABLELIST);
	     }
	     catch(Exception iirdf){
	     	logger.log(Level.SEVERE, "Exception while initializing ITILRequestDefaultValues", iirdf);
	     }
	}
	/**
	 * Caches only the first DefaultConfigValue row. If the table is empty, nothing is cached.
	 */
	private static void  initReqDefaultValues(){

        try{
        	DataObject defConfigDO = DataAccessUtil.getInstance().get("DefaultConfigValue", (Criteria)null);
			if(!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue")){
				Row defConfigRow = defConfigDO.getFirstRow("DefaultConfigValue");
				CacheManager.getCacheRepository().addToCache("RequestDefaultValues",defConfigRow,DCVTABNAMES);
			}
        }
        catch(Exception e){
        logger.log(Level.SEVERE, " Exception while trying to initialize request default values. ",e);
        }
	}

	
	

	/**
	 * Decides whether a reply may still act on the request. This depends on its current status and
	 * the global reopen option.
	 */
	public  boolean checkReplyAction(Long workId) throws Exception{
	  	HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
		reqTablesList.put("WorkOrder", Arrays.asList("COMPLETEDTIME"));
		reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));
	    DataObject parentWODO = getWorkOrderDO(workId, reqTablesList);
		Long statusID = ((Long)parentWODO.getFirstRow("WorkOrderStates").getLong("STATUSID"));
		SDUtil.getInstance();
		String status = SDUtil.getStatusInternalName(statusID,null);
		String globalReopen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
		boolean replyaction = true;
		// Replies are blocked on a closed request when the global reopen option is "New". With
		// "TimePeriod" they are blocked only after the aging window. With any other option they
		// stay allowed.
		if("Closed".equalsIgnoreCase(status) && "New".equalsIgnoreCase(globalReopen)){
			replyaction= false;
		}
		else{
			if("Closed".equalsIgnoreCase(status) && "TimePeriod".equalsIgnoreCase(globalReopen)){
				if (!parentWODO.isEmpty()) {
					Row woRow =parentWODO.getFirstRow("WorkOrder");
					String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
					// A closed request needs COMPLETEDTIME here; unboxing a null value throws
					// NullPointerException.
					long coTime = (Long)woRow.get("COMPLETEDTIME");
					long varsysTime = new Long(System.currentTimeMillis());
					// Elapsed whole days since completion. Both times are reduced to seconds first
					// and then floored by integer division, so a request closed 36 hours ago
					// counts as 1 day.
					long diffTime = (varsysTime/1000L-coTime/1000L)/60/60/24;
					// The configured aging value is parsed as a whole number of days; a
					// non-numeric setting throws NumberFormatException. Replies stop as soon as
					// the elapsed days reach the configured value, not only after they pass it.
					if(diffTime >= (new Long (varReOpenDays))){
						replyaction = false;
					}
				}					
			}
		}
            logger.log(Level.INFO, "checkReplyAction: {0}", replyaction);
		    return replyaction;
	}

	 
	 /**
	  * Maps QUEUEID to the group name in the translated column chosen for this thread. The
	  * QueueDefinition rows are cached under GROUP_NAMES after the first load.
	  */
	 public  Hashtable groupDefinition() throws Exception {
		 		List tableNames=new ArrayList();
		        tableNames.add("QueueDefinition");
				DataObject obj =(DataObject)CacheManager.getCacheRepository().getFromCache("GROUP_NAMES",tableNames, true);
				if(obj==null){
					obj = DBUtilities.getInstance().getRows("QueueDefinition", null);
					CacheManager.getCacheRepository().addToCache("GROUP_NAMES",obj,tableNames);
				}
	            java.util.Iterator rows = obj.getRows("QueueDefinition");
	            Hashtable hash = new Hashtable();

	            while ( rows.hasNext() )
	            {
	                Row row = (Row)rows.next();
					// Requests marked as coming from the request form read names from the
					// request-specific translation column.
					String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
					Entity group = Entity.getByName("support_group");
					String value = (String) row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName,group,EntityFields.getFieldByName(group,"name")).getColumnName());
					hash.put(row.get("QUEUEID"), value);
	            }
		     logger.log(Level.FINE, " GroupDefinition : {0}", hash);
	         return hash;
	    }
	 @Deprecated
	 public  Hashtable priorityDefinition() throws Exception {
		return priorityDefinition(null);
	 }
	 @Deprecated
	 public Hashtable priorityDefinition(Long priorityID) throws Exception{
		return priorityDefinition(priorityID,false);
	 }
	 @Deprecated
	 public  Hashtable priorityDefinition(Long priorityID,boolean selectAll) throws Exception {
	    List tableNames=new ArrayList();
	    tableNames.add("PriorityDefinition");
		// The cache key carries selectAll, so "PRIORITY_NAMES_true" and "PRIORITY_NAMES_false" are
		// separate entries. One includes deleted rows and the other does not.
		DataObject obj =(DataObject)CacheManager.getCacheRepository().getFromCache("PRIORITY_NAMES_"+selectAll,tableNames, true);
        Entity priority = Entity.getByName("priority");
	    if(obj==null){
	    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PriorityDefinition"));
	    	sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
	    	sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
	    	sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));
		sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(priority));
	    	if(!selectAll){
	    	  Criteria criteria = new Criteria(Column.getColumn("PriorityDefinition", "ISDELETED"),false,QueryConstants.EQUAL);
	    	  sql.setCriteria(criteria);
	    	}
	    	obj = DataAccessUtil.getInstance().get(sql);
	    	CacheManager.getCacheRepository().addToCache("PRIORITY_NAMES_"+selectAll,obj,tableNames);
	    }
        Iterator iter = obj.getRows("PriorityDefinition");
        Hashtable hash = new Hashtable();

	    while ( iter.hasNext() )
	    {
	        Row row = (Row)iter.next();
		String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
		String value = (String) row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName,priority,EntityFields.getFieldByName(priority,"name")).getColumnName());
		hash.put(row.get("PRIORITYID"), value);
	    }
	    // The current priority may be deleted and missing from the active list. It is added back
	    // so the caller can still show it.
	    if(priorityID !=null && hash.get(priorityID)==null){
        	hash = getDeletedDefinition(hash, "PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityID);
	    }
		logger.log(Level.FINE, " PriorityDefinition : {0}", hash);
		return hash;
	}
	
	public  Hashtable statusDefinitionFGA(HttpServletRequest request) throws Exception {
		return statusDefinitionFGA(request,null);
	}
	
	public  Hashtable statusDefinitionFGA(HttpServletRequest request,Long statusID) throws Exception {
		return statusDefinitionFGA(request,statusID,false);
	}
	/**
	 * Starts from the status map and removes the target statuses the user may not switch to. The
	 * current status itself is never removed by the transition checks.
	 */
	public  Hashtable statusDefinitionFGA(HttpServletRequest request,Long statusID,boolean selectAll) throws Exception {
		Hashtable statusDef = statusDefinition(statusID,selectAll);

        // With no current status this stays empty, so none of the "not already in this status"
        // tests below match it. Every restricted status then has its permission checked.
        String incomingStat="";

                if(statusID !=null){
                    incomingStat = SDUtil.getStatusInternalName(statusID,null);
                                        }
                else{
                	SDUtil.getStatusInternalName(new Long("-1"),"null");}
                SDUtil.getInstance();
                Hashtable internalStatusDef = SDUtil.getAllStatusInternalNames();

        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();

		// Without a logged-in user, nothing is filtered and every status is returned.
		if (loggedUserID != null) {
			// Removing keys inside this loop is allowed because Hashtable.keys() returns an
			// Enumeration that is not fail-fast. Removing a key twice has no effect.
			for ( Enumeration en1 = statusDef.keys(); en1.hasMoreElements(); ) {
				Long key = (Long) en1.nextElement();
			    // Every status id in the definition map must have an internal name, or the equals
			    // calls below throw NullPointerException.
			    String val = (String)internalStatusDef.get(key);

				if (!incomingStat.equals("Resolved") && (val.equals("Resolved")))
				{
					 if(!sdAuthUtil.isUserPermitted(request,"ResolvingRequest"))
					 {
						 statusDef.remove(key);
					 }
				}

				if (!incomingStat.equals("Closed") && (val.equals("Closed")))
				{
					if(!sdAuthUtil.isUserPermitted(request, "ClosingRequest"))
					{
						statusDef.remove(key);
					}
				}
				// The On Hold permission check does not apply to MSP or SCP setups.
				if(!ServiceDeskUtil.isMSPOrSCP() && !incomingStat.equals("On Hold") && (val.equals("On Hold")))
				{
				     	if(!sdAuthUtil.isUserPermitted(request, "DisablingStopTimer"))
			        	{
						statusDef.remove(key);
				     	}
				}
				
				if(!CANCEL_STATUS.equals(incomingStat) && CANCEL_STATUS.equals(val))
				{
					if(!sdAuthUtil.isUserPermitted(request, "CancelRequest"))
					{
						statusDef.remove(key);
					}
				}
                                // Any stop-clock status other than the current one, Closed or
                                // Resolved requires the DisablingStopTimer permission.
                                if(!incomingStat.equals(val) && (sdUtil.getStatusStopClock(sdUtil.getStatusID(val))) && (!sdAuthUtil.isUserPermitted(request,"DisablingStopTimer")) && (!val.equals("Closed") && !val.equals("Resolved")))
                                {
                                        statusDef.remove(key);
                                }
				// Cancelled is offered only when the current status is pending or is itself this
				// key. It is also offered when there is no current status.
				if(statusID != null && !statusID.equals(key) && (!sdUtil.getIsPending(statusID))&& (val.equals(CANCEL_STATUS)))
				{
					statusDef.remove(key);
				}
				// Moving from a non-pending status (or none) into a pending one needs
				// ReOpeningRequest. If the current status is already pending, no check applies.
				if(!(statusID != null && (sdUtil.getIsPending(statusID))) && (sdUtil.getIsPending(key)) && !sdAuthUtil.isUserPermitted(request,"ReOpeningRequest"))
                                {
                                        statusDef.remove(key);
                                }
			}
		}
		return statusDef;
	}
	
	@Deprecated
	public  Hashtable statusDefinition() throws Exception {
		return statusDefinition(null);
	}
	@Deprecated
	public  Hashtable statusDefinition(Long statusID) throws Exception {
		 return statusDefinition(statusID,false);
	}
	
	@Deprecated
	public  Hashtable statusDefinition(Long statusID,boolean selectAll) throws Exception {

        Hashtable hash = getStatusID_NameHash(selectAll);
        if(statusID !=null && hash.get(statusID)==null){
        	hash = getDeletedDefinition(hash, "StatusDefinition", "STATUSID", "STATUSNAME", statusID);
        }
        logger.log(Level.FINE, " StatusDefinition : {0}", hash);

		return hash;
	}

	@Deprecated
	public Hashtable getStatusID_NameHash(boolean selectAll) throws Exception {
		Hashtable hash;
		 List tableNames=new ArrayList();
	        tableNames.add("StatusDefinition");
			// Cached separately per selectAll value, under suffix "_true" or "_false".
			DataObject obj =(DataObject)SDCacheUtil.getFromCache("STATUS_DEFINITION","_"+selectAll,tableNames, true);
		    if(obj==null){
		    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
		    	sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
		    	sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
				sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(Entity.getByName("status")));
		    	if(!selectAll){
		    	  Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"),false,QueryConstants.EQUAL);
		    	  sql.setCriteria(criteria);
		    	}
		    	obj = DataAccessUtil.getInstance().get(sql);
		    	SDCacheUtil.addToCache("STATUS_DEFINITION","_"+selectAll, obj,tableNames);
		    }
	        Iterator iter = obj.getRows("StatusDefinition");
	        hash = getStatusHash(iter);
		return hash;
	}

	protected Hashtable getStatusHash(Iterator iter) throws Exception {
		Hashtable hash = new Hashtable();
		Entity entity = Entity.getByName("status");
		while ( iter.hasNext() )
		{
			Row row = (Row)iter.next();
			String baseEntity = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
			String value = (String) row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntity,entity,EntityFields.getFieldByName(entity,"name")).getColumnName());
			hash.put(row.get("STATUSID"), value);
		}
		return hash;
	}
	public Hashtable getDeletedDefinition(Hashtable delHash, String tableName, String columnID, String columnName, Long idValue) throws Exception{
		// Works on a copy, so the caller's map is left unchanged whether or not a row is found.
		Hashtable ht = (Hashtable)delHash.clone();
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, columnID));
		sql.addSelectColumn(Column.getColumn(tableName, columnName));

		// Matches only rows that are deleted and have the given id. For RequestTemplate_List an
		// INACTIVE status also counts. If nothing matches, the copy is returned unchanged.
		Criteria c1 = new Criteria(Column.getColumn(tableName,"ISDELETED"),Boolean.TRUE,QueryConstants.EQUAL);
		if(tableName.equalsIgnoreCase("RequestTemplate_List")){
			c1=c1.or(new Criteria(Column.getColumn(tableName, "STATUS"), new String("INACTIVE"), QueryConstants.EQUAL, false));
	    }
		c1=c1.and(new Criteria(Column.getColumn(tableName,columnID),idValue,QueryConstants.EQUAL));
			
		sql.setCriteria(c1);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(!dataObject.isEmpty() && dataObject.containsTable(tableName)){
			Row row = dataObject.getFirstRow(tableName);
			ht.put(row.get(columnID), row.get(columnName));
		}
		return ht;
	}

    public Hashtable replyTemplateDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ReplyTemplate");
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPLYTEMPLATE", tableNames, true);
        if (dobj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReplyTemplate"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "TEMPLATENAME"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "CREATEDBY"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "ISPUBLIC"));
            sql.addSelectColumn(Column.getColumn("ReplyTemplate", "INACTIVE"));
            Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "INACTIVE"), Boolean.FALSE, 0);
            sql.setCriteria(crit);
            dobj = ResourcesUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("REPLYTEMPLATE", dobj, tableNames);
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "ISPUBLIC"), Boolean.TRUE, 0);
        crit = crit.or(new Criteria(Column.getColumn("ReplyTemplate", "CREATEDBY"), userId, 0));
        // The cache holds every active template of every user. The visibility filter (public, or
        // created by the current user) is applied on each call, so one cached entry serves all
        // users.
        Iterator iter = dobj.getRows("ReplyTemplate", crit);
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            hash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
        }
        return hash;
    }

    public Hashtable templateDefinition() throws Exception {
        return templateDefinition(null);
    }

    public Hashtable templateDefinition(Long tmplId) throws Exception {
        // A catalog template id returns an empty map before any service templates are read.
        if (tmplId != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(tmplId)) {
            return new Hashtable();
        }
        Hashtable hash = new Hashtable();
        JSONObject userTemplates = ServiceCatalogUtil.getInstance().getUserServiceTemplates("incident");
        // getJSONArray throws JSONException when the key is absent, so an empty response is
        // skipped here. A non-empty one must contain "service_categories", and each entry in it
        // must contain "request_templates".
        if (userTemplates.length() > 0) {
            JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject serviceJSON = servicesArray.getJSONObject(i);
                JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                for (int j = 0; j < templatesArray.length(); j++) {
                    JSONObject templateJSON = templatesArray.getJSONObject(j);
                    // Only templates named exactly "Default Request" are left out; the comparison
                    // is case-sensitive.
                    if (!"Default Request".equals(templateJSON.get("name"))) {
                        hash.put(templateJSON.get("id"), templateJSON.get("name"));
                    }
                }
            }
        }
        HdServiceDeskUtil.getInstance().getSortedHash(hash);
        if (tmplId != null && hash.get(tmplId) == null) {
            hash = this.getDeletedDefinition(hash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", tmplId);
        }
        logger.log(Level.FINE, " templatedefinition : {0}", hash);
        return hash;
    }

    public Hashtable resolutionTemplateDefinition() throws Exception {

        // Only active resolution templates are cached and returned. Unlike the other lookups, this
        // one takes no id and has no fallback for an inactive template.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ResolutionTemplate");
        if (hash == null) {
            Criteria cr = new Criteria(Column.getColumn("ResolutionTemplate", "INACTIVE"), false, 0);
            hash = dbUtils.getKeyValueListAsHashtable("ResolutionTemplate", cr, "TEMPLATEID", "TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(hash);
            List tableNames = new ArrayList();
            tableNames.add("ResolutionTemplate");
            CacheManager.getCacheRepository().addToCache("ResolutionTemplate", hash, tableNames);
            logger.log(Level.FINE, " Resolutiontemplate Definition : {0}", hash);
        }
        return hash;
    }

    public Hashtable levelDefinition() throws Exception {
        return this.levelDefinition(null);
    }

    public Hashtable levelDefinition(Long levelID) throws Exception {
        return this.levelDefinition(levelID, false);
    }

    public Hashtable levelDefinition(Long levelID, Boolean inActive) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("LevelDefinition");
        // The cache key carries the inActive flag, so "LEVEL_NAMES_false" (active rows only) and
        // "LEVEL_NAMES_true" (all rows) are separate entries. inActive must not be null, because
        // it is unboxed at the ISDELETED check on a cache miss.
        DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES_" + inActive, tableNames, true);
        Entity level = Entity.getByName("level");

        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
            sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(level));
            if (!inActive) {
                sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("LEVEL_NAMES_" + inActive, dataObject, tableNames);
        }
        // Raw rows are cached, not the finished map, because the name column is chosen on each
        // call. The translated column depends on the "isFromRequestForm" flag read from the
        // current thread's APIContext.
        Iterator iter = dataObject.getRows("LevelDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
            String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, level, EntityFields.getFieldByName(level, "name")).getColumnName());
            // Hashtable rejects null keys and values, so a row with no LEVELID, or no value in the
            // chosen name column, throws NullPointerException here.
            hash.put(row.get("LEVELID"), value);
        }
        // This fallback runs only when a specific id was asked for and is missing from the map
        // built above, such as an id excluded by the ISDELETED filter. Its result replaces the map
        // that is returned.
        if (levelID != null && hash.get(levelID) == null) {
            hash = this.getDeletedDefinition(hash, "LevelDefinition", "LEVELID", "LEVELNAME", levelID);
        }
        logger.log(Level.FINE, " LevelDefinition : {0}", hash);
        return hash;

    }

    public Hashtable categoryDefinition() throws Exception {
        return this.categoryDefinition(null);
    }

    public Hashtable categoryDefinition(Long catID) throws Exception {
        return this.categoryDefinition(catID, false);
    }

    /*
    * When selectAll is true, deleted categories are included as well.
     */
    public Hashtable categoryDefinition(Long catID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        // Under the MSP license, the hook may add tables to tableNames. It must run before
        // getFromCache, because the same list is passed to both the lookup and the store.
        if (ServiceDeskUtil.isMSPLicense()) {
            modifyCategoryCacheTables(tableNames);
        }
        DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache("CATEGORY_NAMES_" + selectAll, tableNames, true);
        Entity category = Entity.getByName("category");
        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(category));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("CATEGORY_NAMES_" + selectAll, dataObject, tableNames);
        }
        Iterator iter = dataObject.getRows("CategoryDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
            String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, category, EntityFields.getFieldByName(category, "name")).getColumnName());
            hash.put(row.get("CATEGORYID"), value);
        }
        if (catID != null && hash.get(catID) == null) {
            hash = this.getDeletedDefinition(hash, "CategoryDefinition", "CATEGORYID", "CATEGORYNAME", catID);
        }
        logger.log(Level.FINE, " CategoryDefinition : {0}", hash);
        return hash;
    }

    /**
     * Empty here. Overriding classes can extend the table list used for the category cache entry.
     */
    protected void modifyCategoryCacheTables(List tableNames) {
    }

    public Hashtable taskTemplateDefinition(String module) throws Exception {
        Hashtable hash = null;
        if (hash == null) {
            Criteria cr = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "general", 0);
            // Templates with ENTITY "general" are always included. "request" adds request
            // templates. "project" or "milestone" add project templates only for SDAdmin users or
            // users allowed to AddProject. Any other module gets general templates only.
            if ("request".equalsIgnoreCase(module)) {
                cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "request", 0));
            } else if ("project".equalsIgnoreCase(module) || "milestone".equalsIgnoreCase(module)) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)) {
                    cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "project", 0));
                }
            }
            // and() wraps the whole OR built above, so the INACTIVE and TEMPLATENAME conditions
            // apply to every entity branch.
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "INACTIVE"), false, 0));
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATENAME"), null, 1));
            // Unlike the other lookups, this one queries on every call, because the criteria
            // depend on the current user's role and permissions.
            hash = dbUtils.getKeyValueListAsHashtable("TaskTemplateDetails", cr, "TEMPLATEID", "TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(hash);
            logger.log(Level.FINE, " Tasktemplate Definition : {0}", hash);
        }
        return hash;
    }

    public Hashtable subCategoryDefinition() throws Exception {
        return this.subCategoryDefinition(null);
    }

    public Hashtable subCategoryDefinition(Long subCatID) throws Exception {
        return this.subCategoryDefinition(subCatID, false);
    }

    public Hashtable subCategoryDefinition(Long subCatID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SubCategoryDefinition");
        // Unlike the level and category lookups, the finished map is cached here. Names come
        // straight from the NAME column, with no translation.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
        if (subCatID != null && hash.get(subCatID) == null) {
            hash = this.getDeletedDefinition(hash, "SubCategoryDefinition", "SUBCATEGORYID", "NAME", subCatID);
        }
        logger.log(Level.FINE, " SubCategoryDefinition : {0}", hash);
        return hash;

    }

    public Hashtable itemDefinition() throws Exception {
        return this.itemDefinition(null);
    }

    public Hashtable itemDefinition(Long itemID) throws Exception {
        return this.itemDefinition(itemID, false);
    }

    public Hashtable itemDefinition(Long itemID, boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ItemDefinition");
        // The "ITEM_CATEGORY_NAMES_" + selectAll keys are distinct from the unsuffixed
        // "ITEM_CATEGORY_NAMES" key used by popupItemDefinition, which holds path strings instead.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES_" + selectAll, tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("ITEMID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
        if (itemID != null && hash.get(itemID) == null) {
            hash = this.getDeletedDefinition(hash, "ItemDefinition", "ITEMID", "NAME", itemID);
        }
        logger.log(Level.FINE, " ItemCategoryDefinition : {0}", hash);
        return hash;
    }

    public Hashtable popupItemDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ItemDefinition");
        // This key has no selectAll suffix. Its values are "item>>subcategory>>category" paths, so
        // it must stay apart from the itemDefinition keys.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            // Only items are filtered on ISDELETED. The joined subcategory and category rows are
            // read without that filter.
            sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));
            Join join = new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{
                        "SUBCATEGORYID"},
                    2);
            Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{
                        "CATEGORYID"},
                    2);
            sql.addJoin(join);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object subCategoryid = row.get("SUBCATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryid, 0);
                String subCategory = (String) dataObject.getRow("SubCategoryDefinition", criteria1).get("NAME");
                Object Categoryid = dataObject.getRow("SubCategoryDefinition", criteria1).get("CATEGORYID");
                Criteria criteria2 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                Object Category = dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");
                // The value is "item>>subcategory>>category". For example, item "Laptop" under
                // subcategory "Hardware" in category "Desktop" gives "Laptop>>Hardware>>Desktop".
                // A null CATEGORYNAME is concatenated as the text "null".
                hash.put(row.get("ITEMID"), row.get("NAME") + ">>" + subCategory + ">>" + Category);
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " ItemCategoryDefinition : " + hash);
        return hash;
    }

    public Hashtable popupSubCategoryDefinition() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SubCategoryDefinition");
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{
                        "CATEGORYID"},
                    2);
            sql.addJoin(join1);
            sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object Categoryid = row.get("CATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                String category = (String) dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");
                // The value is "subcategory>>category". For example, "Hardware" under "Desktop"
                // gives "Hardware>>Desktop".
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME") + ">>" + category);
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " SubCategoryDefinition : {0}", hash);
        return hash;
    }

    public Hashtable modeDefinition() throws Exception {
        return this.modeDefinition(null);
    }

    public Hashtable modeDefinition(Long modeID) throws Exception {
        return this.modeDefinition(modeID, false, "display_name");
    }

    /*
    * When selectAll is true, deleted modes are included as well.
    * fieldName - "display_name" for the display name, anything else for the internal name
     */
    public Hashtable modeDefinition(Long modeID, boolean selectAll, String fieldName) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ModeDefinition");
        // Display and internal names are cached under separate keys. For example, fieldName
        // "display_name" with selectAll false uses "MODE_DISPLAY_NAMES_false" and the MODENAME
        // column. Any other fieldName, null included, uses "MODE_INTERNAL_NAMES_false" and
        // INTERNALNAME.
        String cacheKey = "display_name".equals(fieldName) ? "MODE_DISPLAY_NAMES_" : "MODE_INTERNAL_NAMES_";
        DataObject dataObject = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheKey + selectAll, tableNames, true);
        String columnName = "display_name".equals(fieldName) ? "MODENAME" : "INTERNALNAME";
        Entity mode = Entity.getByName("mode");
        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "INTERNALNAME"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            sql.addSelectColumns(TranslationUtil.getInstance().getTranslationColumns(mode));
            if (!selectAll) {
                sql.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "ISDELETED"), Boolean.FALSE, 0));
            }
            dataObject = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache(cacheKey + selectAll, dataObject, tableNames);
        }
        Iterator iter = dataObject.getRows("ModeDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
            // The translated column is looked up from the column chosen by fieldName, so display
            // and internal names each use their own translation.
            String value = row.getString(TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, mode, EntityFields.getFieldByColumnName(mode, columnName)).getColumnName());
            hash.put(row.get("MODEID"), value);
        }
        if (modeID != null && hash.get(modeID) == null) {
            // The fallback reads the same column chosen by fieldName, so a missing mode id is
            // named the same way as the rest of the map.
            hash = this.getDeletedDefinition(hash, "ModeDefinition", "MODEID", columnName, modeID);
        }
        logger.log(Level.FINE, " ModeDefinition : {0}", hash);
        return hash;
    }

    public Long[] getRequesterIds(Long[] woIds) throws Exception {

        // The array has one slot per input id. Slots fill in the order rows come back, not the
        // order of woIds, and any id without a row leaves a trailing null.
        Long[] userIds = new Long[woIds.length];
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));

        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds, 8));
        DataObject dao = DataAccessUtil.getInstance().get(selectQuery);

        if (dao.containsTable("WorkOrder")) {
            Iterator itr = dao.getRows("WorkOrder");
            int i = 0;
            while (itr.hasNext()) {
                Row woRow = (Row) itr.next();
                userIds[i++] = woRow.getLong("REQUESTERID");
            }
        }

        return userIds;
    }

    public Map siteDefinition() throws Exception {
        return siteDefinition(null);
    }

    public Map siteDefinition(Long siteID) throws Exception {
        return siteDefinition(siteID, false, null);
    }

    /**
     * Falls back to the current user when none is given and returns an empty map if there is still
     * no user.
     */
    public Map siteDefinition(Long siteID, boolean selectAll, Long loggedUserID) throws Exception {
        if (loggedUserID == null) {
            loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        }
        if (loggedUserID == null) {
            return new HashMap();
        }
        Map hash = HdServiceDeskUtil.getInstance().getUserSites(loggedUserID);
        // A requested site outside the user's sites is added by name, so the caller can always
        // resolve it.
        if (siteID != null && hash.get(siteID) == null) {
            hash.put(siteID, SDUtil.getSiteName(siteID, null));
        }
        logger.log(Level.FINE, " SiteDefinition : {0}", hash);
        return hash;
    }

    public Long getDefaultStatus() throws Exception {
        // On a cache miss the defaults are loaded and the cache read once more. If it is still
        // empty, null is returned.
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQSTATUS");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQSTATUS");
        }

        return defaultValue;

    }

    public Long getDefaultPriority() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQPRIORITY");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQPRIORITY");
        }

        return defaultValue;

    }

    public Long getDefaultCategory() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQCATEGORY");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQCATEGORY");
        }

        return defaultValue;

    }

    public Long getDefaultLevel() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQLEVEL");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQLEVEL");
        }

        return defaultValue;

    }

    public Long getDefaultMode() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQMODE");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQMODE");
        }

        return defaultValue;

    }

    public Long getDefaultGroup() throws Exception {
        Row defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
        Long defaultValue = null;
        if (defaultRow == null) {
            initReqDefaultValues();
            defaultRow = (Row) CacheManager.getCacheRepository().getFromCache("RequestDefaultValues", DCVTABNAMES, true);
            if (defaultRow != null) {
                defaultValue = (Long) defaultRow.get("REQGROUP");
            }
        } else {
            defaultValue = (Long) defaultRow.get("REQGROUP");
        }

        return defaultValue;

    }

    public Long getDefaultImpact() {
        Long defImpact = null;
        // Same cache-then-load pattern as the request defaults, here over a Hashtable of String
        // values.
        Hashtable defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
        if (defItilMap == null) {
            initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
            if (defItilMap != null) {
                // The cached value is a String; a missing or non-numeric entry throws
                // NumberFormatException.
                defImpact = new Long((String) defItilMap.get("DefaultImpactValue"));
            }
        } else {
            defImpact = new Long((String) defItilMap.get("DefaultImpactValue"));
        }

        return defImpact;
    }

    public Long getDefaultUrency() {
        Long defUrgency = null;
        Hashtable defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
        if (defItilMap == null) {
            initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
            if (defItilMap != null) {
                defUrgency = new Long((String) defItilMap.get("DefaultUrgencyValue"));
            }
        } else {
            defUrgency = new Long((String) defItilMap.get("DefaultUrgencyValue"));
        }

        return defUrgency;
    }

    public Long getDefaultReqType() {
        Long defReqType = null;
        Hashtable defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
        if (defItilMap == null) {
            initITILReqDefaultValues();
            defItilMap = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues", DEFITILTABLELIST, true);
            if (defItilMap != null) {
                defReqType = new Long((String) defItilMap.get("DefaultRequestTypeValue"));
            }
        } else {
            defReqType = new Long((String) defItilMap.get("DefaultRequestTypeValue"));
        }

        return defReqType;
    }

    /**
     * Returns null for a null slaid or when the query fails; the failure is only logged.
     */
    public DataObject getSLAInformation(Long slaid) {

        DataObject slaDefDO = null;
        try {
            if (slaid != null) {
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
                sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaid, 0));
                sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
                slaDefDO = DataAccessUtil.getInstance().get(sqi);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get SLA Def info for SLA " + slaid, e);
        }

        return slaDefDO;

    }

    /**
     * Closes or records the on-hold period of a reopened request and shifts its due-by time
     * forward by the working time spent on hold. The result is only set on woRow, while
     * RequestOnHold rows are written directly. Every exception is logged and swallowed.
     */
    public void getDueByTimeForReopenedRequests(Long siteId, long completedTime, long oldDueByTime, Boolean isOD, Long workorderID, boolean isCatalogTemplate, Long resolvedTime, Row woRow, Long groupId) {
        // Stays -1 when no shift is computed, which keeps DUEBYTIME and the log unchanged below.
        long newDueByTime = -1;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RequestOnHold"));
            sqi.setCriteria(new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), workorderID, 0));
            SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "STARTTIME"), false);
            sqi.addSortColumn(sc);
            sqi.addSelectColumn(Column.getColumn("RequestOnHold", "*"));

            DataObject rohDO = DataAccessUtil.getInstance().get(sqi);
            Boolean addNewEntry = false;
            long endTime = System.currentTimeMillis();
            // Only the first row of the STARTTIME sort is examined.
            if (!rohDO.isEmpty() && rohDO.containsTable("RequestOnHold")) {
                Row rohFirstRow = rohDO.getRow("RequestOnHold");
                Long endTimeLong = (Long) rohFirstRow.get("ENDTIME");
                logger.log(Level.FINE, " rohDO is not empty. endTimeLong:{0}", endTimeLong);
                // An ENDTIME of 0 marks a hold that is still open; it is closed at the current
                // time instead of adding a new entry.
                if (endTimeLong != 0) {
                    addNewEntry = true;
                } else {
                    rohFirstRow.set("ENDTIME", endTime);
                    removeOnHoldSchedule(workorderID);
                    rohDO.updateRow(rohFirstRow);
                    ResourcesUtil.getInstance().update(rohDO);
                }
            } else {
                addNewEntry = true;
            }

            Long onHoldStartTime = resolvedTime;
            // A MIGRATED_TIME of 0, the default, turns off the pre-migration rule below.
            Long migratedTime = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MIGRATED_TIME", "11005", "0"));

            // For requests completed before the migration, the on-hold period starts at the completed time
            if (migratedTime > 0 && completedTime > 0 && completedTime < migratedTime) {
                onHoldStartTime = completedTime;
            }

            // A new hold entry spans from onHoldStartTime to now and is skipped when that start is
            // not positive.
            if (addNewEntry && onHoldStartTime > 0) {

                Row reqHoldRow = new Row("RequestOnHold");
                reqHoldRow.set("WORKORDERID", workorderID);
                reqHoldRow.set("STARTTIME", new Long(onHoldStartTime));
                reqHoldRow.set("ENDTIME", new Long(endTime));
                removeOnHoldSchedule(workorderID);
                // Marks holds that began after the request was already overdue.
                if (isOD != null && isOD) {
                    reqHoldRow.set("ISAFTEROVERDUE", true);
                }
                DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
            }

            //Calculate new DueByTime  
            Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
            // The due-by time is recomputed only while the row still holds oldDueByTime, so a
            // due-by time already changed on this row is kept as it is.
            if (updatedDueByTime != null && updatedDueByTime.equals(oldDueByTime)) {
                Long slaId = (Long) woRow.get("SLAID");
                // Requests without an SLA or without a positive old due-by time keep their due-by
                // time.
                if ((slaId != null) && (oldDueByTime > 0)) {
                    HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, "SLA", null, isCatalogTemplate);
                    boolean isOverRideOH = false;
                    boolean isOverRideHolidays = false;
                    boolean isOverRideWeekends = false;
                    // Without SLA details all three overrides stay false, so operational hours,
                    // holidays and weekends all apply.
                    if (slaDetails != null) {
                        isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                        isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                        isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                    } else {
                        logger.log(Level.FINE, "SLAID :{0} do not exists under the given siteID {1} called from getDueByTimeForReopenedRequests()", new Object[]{slaId, siteId});
                    }

                    JSONArray onHoldCalculation = new JSONArray();
                    DataObject logDataObject = DataAccessUtil.getInstance().constructDataObject();
                    // Working time between the hold start and now, e.g. a hold from 17:00 to 10:00
                    // the next day counts only the operational hours in between unless the SLA
                    // overrides them.
                    long workingDelta = OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(onHoldStartTime, endTime, siteId, groupId, isOverRideOH, isOverRideWeekends, isOverRideHolidays, null, onHoldCalculation);
                    if (((isOD == null) || !isOD) && workingDelta != 0) // New due by time is calculated only if the request is not overdue and the working delta is not 0
                    {
                        Row dueRow = new Row("DueByTimeLog");
                        JSONObject dueByTimeLog = new JSONObject();
                        dueByTimeLog.put("onhold_calculation", onHoldCalculation);
                        JSONObject slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaId, slaDetails, "SLA", siteId, null, isCatalogTemplate);
                        dueByTimeLog.put("sla_details", slaDetailsData);
                        // findTime moves oldDueByTime forward by workingDelta using the same
                        // operational-hour rules.
                        newDueByTime = SLAUtil.getInstance().findTime(oldDueByTime, workingDelta, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog);
                        dueByTimeLog.put("old_duebyTime", oldDueByTime);
                        dueRow.set("TYPE", "SLA");
                        dueRow.set("OPERATION", "unhold");
                        dueRow.set("DUEBYTIME", newDueByTime);
                        dueRow.set("LOGJSON", dueByTimeLog);
                        logDataObject.addRow(dueRow);
                    }
                    logger.log(Level.FINE, "The new due by time when updating request - {0}", newDueByTime);
                    if (newDueByTime > 0) // Due by  time is reset only when new due by time value is > 0L
                    {
                        woRow.set("DUEBYTIME", newDueByTime);
                        WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDataObject); // To record Due by Time Logs
                    }
                } else {
                    logger.log(Level.FINE, "Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting duebytime for reopened request", e);
        }
    }

    /**
     * Finds the SLA for the work order, sets SLAID, and, when needed, DUEBYTIME, FR_DUETIME and
     * APPLIED_OPERATIONAL_HOURS on its WorkOrder row. Catalog templates take the SLA from their
     * service association; other requests are matched with department and requester data.
     */
    public DataObject getSLAID(DataObject woDO, boolean canCalculateDueByTime, String fromKey) throws Exception {
        Row woRow = woDO.getRow("WorkOrder");
        Long oldSLAID = (Long) woRow.get("SLAID");
        try {
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Long createdTime = (Long) woRow.get("CREATEDTIME");
            Long siteID = null;
            Long slaSiteID = null;
            if (woRow.get("SITEID") != null) {
                siteID = new Long(woRow.get("SITEID").toString());
                slaSiteID = siteID;
            }

            Long matchID = null;
            if (isCatalogTemplate) {
                Long associationId = (Long) woRow.get("SERVICESLA_ASSOCIATION");
                matchID = ServiceTemplateUtil.getInstance().getSLAId(associationId);
            } else {
                // Matching runs on a clone, so the department and requester rows added below never
                // end up in the woDO that is returned.
                DataObject dup_woDO = (DataObject) woDO.clone();

                Long woDeptID = (Long) dup_woDO.getValue("WorkOrder", "DEPTID", (Criteria) null);
                if (woDeptID != null) {

                    Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), woDeptID, 0);
                    DataObject userDO = DataAccessUtil.getInstance().get("DepartmentDefinition", deptCrit);
                    if (userDO.containsTable("DepartmentDefinition")) {
                        Row row = userDO.getRow("DepartmentDefinition");
                        dup_woDO.addRow(row);
                    }
                }

                Long requesterID = (Long) dup_woDO.getValue("WorkOrder", "REQUESTERID", (Criteria) null);
                if (requesterID != null) {
                    DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
                    if (userDO != null && userDO.containsTable("SDUser")) {
                        Row row = userDO.getFirstRow("SDUser");
                        dup_woDO.addRow(row);
                    }
                }

                matchID = getMatchingSLA(siteID, dup_woDO);
            }
            long dueByTime = -1;
            long frDue = -1;
            // A recalculation is forced whenever an SLA is newly matched, removed, or replaced by
            // a different one, even if the caller passed false.
            canCalculateDueByTime = canCalculateDueByTime || ((oldSLAID == null) && (matchID != null)) || ((oldSLAID != null) && (matchID == null)) || ((oldSLAID != null) && (matchID != null) && (oldSLAID.intValue() != matchID.intValue()));
            if (matchID != null && canCalculateDueByTime) {
                Long woId = null;
                // WORKORDERID may hold a UniqueValueHolder instead of a Long; its value is
                // unwrapped.
                Object obj = woRow.get("WORKORDERID");
                if (obj instanceof Long) {
                    woId = (Long) obj;
                } else {
                    UniqueValueHolder uvh = (UniqueValueHolder) obj;
                    woId = (Long) uvh.getValue();
                }
                Long groupId = null;
                // The queue of the first WorkOrder_Queue row is used as the group for due times
                // and operational hours.
                if (woDO.containsTable("WorkOrder_Queue")) {
                    groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                }

                dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(matchID, createdTime, siteID, groupId, woId, "SLA", null, isCatalogTemplate, fromKey);
                frDue = WorkOrderTimerUtil.getInstance().getDueByTime(matchID, createdTime, siteID, groupId, woId, "FR_SLA", null, isCatalogTemplate, fromKey);
                woRow.set("DUEBYTIME", new Long(dueByTime));
                woRow.set("FR_DUETIME", new Long(frDue));
                Long ohId = OperationalHourUtil.getInstance().getOperationalHoursID(groupId, siteID);
                woRow.set("APPLIED_OPERATIONAL_HOURS", ohId);
            } else if (matchID == null) {
                woRow.set("DUEBYTIME", new Long(dueByTime));
                woRow.set("FR_DUETIME", new Long(frDue));
                woRow.set("APPLIED_OPERATIONAL_HOURS", null);
            }
            logger.log(Level.INFO, "slaID {0} dueByTime {1}", new Object[]{matchID, dueByTime});
            woRow.set("SLAID", matchID);
        } catch (Exception e) {
            woRow.set("SLAID", null);
            woRow.set("DUEBYTIME", new Long(0));
            woRow.set("APPLIED_OPERATIONAL_HOURS", null);
            logger.log(Level.SEVERE, " Exception while trying to getSLAID()", e);
        }
        // Runs on both the success and failure paths, so the row is always written back to woDO
        // before handle_ActualSLATime.
        woDO.updateRow(woRow);
        handle_ActualSLATime(woDO);
        return woDO;
    }

	public void applyOLAForRequest(DataObject woDO, DataObject historyDO) throws Exception {

		logger.log(Level.INFO, "Inside applyOLAForRequest method");

		Long currentTime = System.currentTimeMillis();
		if ( woDO != null && woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
			Row woRow = woDO.getRow("WorkOrder");
			Long siteID = (Long)woRow.get("SITEID");
			Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
			Long woId = null;
			Long olaId = null;
			Long olaStatus = null;
			Long olaNotConfiguredStatusId =  HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");

			Object obj = woRow.get("WORKORDERID");
			// WORKORDERID is either a Long or a UniqueValueHolder; in the latter case the id is
			// read from the holder.
			if (obj instanceof Long) {
				woId = (Long) woRow.get("WORKORDERID");
			}
			else {
				UniqueValueHolder uvh = (UniqueValueHolder)woRow.get("WORKORDERID");
				woId = (Long) uvh.getValue();
			}

			Long slaId = (Long) woRow.get("SLAID");

			// An OLA is looked up only when the request has both an SLA and a queue; otherwise
			// OLAID is cleared and the due time set to 0.
			if (slaId != null &&  woDO.containsTable("WorkOrder_Queue")) {
				Long queueId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
				olaId = getOLAID(slaId, QueueUtil.getInstance().getQueueName(queueId), siteID, isCatalogTemplate);
				// Stays 0 when no OLA matches the queue, so a null OLAID is saved with a due time
				// of 0.
				Long ola_due_time = 0L;

				if (olaId != null) {
					Row wosRow = woDO.getRow("WorkOrderStates");
					Long oldStatusId = (Long)wosRow.getOriginalValue("STATUSID");
					Long statusId = (Long)wosRow.get("STATUSID");
					Boolean isStatusChangedFromCompletedToPending = Boolean.FALSE;
					// Counts as completed-to-pending only when an original status exists, differs
					// from the new one, was not pending and the new one is. A row with no original
					// STATUSID never counts.
					if ((oldStatusId != null) && !oldStatusId.equals(statusId)
							&& !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)
							&& HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
						isStatusChangedFromCompletedToPending = Boolean.TRUE;
					}
					
					//handling dependencies
					DataObject groupInfoDO = null;
					DataObject groupAssessDO = null;
					// With no id, both dependency objects stay null and are passed on as null.
					if(woId != null) {
						SelectQuery groupInfoSQL = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
						groupInfoSQL.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
						Criteria groupCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
						groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, 0));
						groupInfoSQL.setCriteria(groupCriteria);

						groupInfoDO = DataAccessUtil.getInstance().get(groupInfoSQL);
                      
						groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
					}
					
					ola_due_time = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, queueId,
																										 								currentTime, groupInfoDO, groupAssessDO, Boolean.TRUE, historyDO, isStatusChangedFromCompletedToPending);

					olaStatus = (Long) woDO.getFirstValue("WorkOrderStates","OLA_STATUS");

					// Once an OLA applies, a missing or "Not Configured" status becomes "Not
					// Violated"; any other status left by the timer update is kept.
					if (olaStatus == null || olaStatus.equals(olaNotConfiguredStatusId)) {
						woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated"));
					}
				}

				woRow.set("OLAID", olaId);
				woRow.set("OLA_DUETIME", new Long(ola_due_time));
			}
			else {
				woRow.set("OLAID", null);
				woRow.set("OLA_DUETIME", new Long(0));

			}

			// Read again after either branch so every request ends with a status: null becomes
			// "Not Configured", existing values are kept.
			olaStatus = (Long) woDO.getFirstValue("WorkOrderStates","OLA_STATUS");

			if (olaStatus == null) {
				woDO.set("WorkOrderStates", "OLA_STATUS", olaNotConfiguredStatusId);
			}

			// Runs last so every value set above on the row reaches the data object.
			woDO.updateRow(woRow);
		}
	}

	public Long getOLAID(Long slaId, String queueName, Long siteId, Boolean isCatalogTemplate) throws Exception {
		Long olaId = null;

		DataObject slaDO = null;
		// Catalog templates use the SLA data for the template's own SLA; other requests use the
		// site's SLA data.
		if(!isCatalogTemplate)
			slaDO =  getInstance().getSLADO(siteId);
		else{
			slaDO =  getInstance().getSLADOForServiceTemplate(slaId);
		}

		Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
		olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), queueName, 0, false));

		// Returns null when no OLA definitions are loaded or none matches both the SLA and the
		// queue name.
		if (slaDO.containsTable("OLADefinition")) {
			Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
			olaId = olaRow != null ? (Long) olaRow.get("OLAID") : null;
		}
		logger.log(Level.FINE, "OLAID : {0}", olaId);
		return olaId;
	}

	private Long getMatchingSLA(Long siteID, DataObject dupwoDO) throws Exception {
		Long matchID = null;
		DataObject slaDO = getSLADO(siteID, dupwoDO);
		Iterator itSLA = slaDO.getRows("SLADefinition");

		// SLAs are tried in row order and the first match wins. An SLA with no select query row is
		// skipped; an exception while matching is logged and counts as no match.
		while (itSLA.hasNext()) {
			Row slaRow = (Row) itSLA.next();
			Long slaID = (Long) slaRow.get("SLAID");
			Row slaSQRow = slaDO.getRow("SLA_SelectQuery", new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), slaID, 0));
			if (slaSQRow != null) {
				Long queryID = (Long) slaSQRow.get("QUERYID");
				SelectQuery sq = QueryUtil.getSelectQuery(queryID);
				Criteria queryCriteria = sq.getCriteria();
				logger.log(Level.FINE, " slaID {0} queryID {1}", new Object[] { slaID, queryID });
				logger.log(Level.FINE, " queryCriteria {0}", queryCriteria);
				try {
					boolean aa = matches(dupwoDO, queryCriteria);
					if (aa) {
						matchID = slaID;
						break;
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, " Exception while trying to get the match workorder row, "
					           + "against the sla. ");
				}
			}
		}

		logger.log(Level.FINE, "getMatchingSLA >>> matching slaID is  {0}", matchID);
		return matchID;

	}

	/**
	 * Checks whether the request data matches the given criteria.
	 * 
	 * @param dataObject Request Data to be matched with the criteria
	 * @param criteria Criteria to be matched
	 */
	public boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
		// A null criteria matches any request.
		if (criteria == null) {
			return true;
		}
		Criteria lc = criteria.getLeftCriteria();
		Criteria rc = criteria.getRightCriteria();

		if ((lc == null) && (rc == null)) {
			String tableName = criteria.getColumn().getTableAlias();

			try {
				if ((criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID"))
				    || criteria.getColumn().getTableAlias().equals("WorkOrder") && criteria.getColumn().getColumnName().equals("REQUESTERID")) {
					Object value = criteria.getValue();

					// For queue and requester conditions whose value is a derived column, the
					// subquery's criteria replaces the outer one and is matched against the
					// request.
					if ((value != null) && (value instanceof DerivedColumn queueDefDerivedCol)) {
						SelectQueryImpl subQuery = (SelectQueryImpl) queueDefDerivedCol.getSubQuery();

						if (subQuery != null) {
							criteria = subQuery.getCriteria();

							if (criteria == null) {
								return true;
							}
							Criteria lcSubQuery = criteria.getLeftCriteria();
							Criteria rcSubQuery = criteria.getRightCriteria();

							if ((lcSubQuery != null) || (rcSubQuery != null)) {
								return matches(dataObject, criteria);
							}

							tableName = criteria.getColumn().getTableAlias();

							// A null value on QUEUEID or QUEUENAME is an emptiness test.
							// Comparator 0 holds when the request has no row in that table,
							// comparator 1 when it has one. Other comparators fall through to the
							// row lookup.
							if ((criteria.getValue() == null) && (criteria.getColumn().getColumnName().equals("QUEUEID")
							                                      || criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
								if (criteria.getComparator() == 0) {
									return !dataObject.containsTable(criteria.getColumn().getTableAlias());
								}
								else if (criteria.getComparator() == 1) {
									return dataObject.containsTable(criteria.getColumn().getTableAlias());
								}
							}
						}
					}
					else if ((criteria.getValue() == null) && criteria.getColumn().getTableAlias().equals("WorkOrder_Queue")
					         && criteria.getColumn().getColumnName().equals("QUEUEID")) {
						if (criteria.getComparator() == 0) {
							return !dataObject.containsTable(criteria.getColumn().getTableAlias());
						}
						else if (criteria.getComparator() == 1) {
							return dataObject.containsTable(criteria.getColumn().getTableAlias());
						}
					}
				}
				else if (criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME")
				         && (criteria.getValue() == null)) {
					Row deptRow = dataObject.getRow("DepartmentDefinition");

					String deptName = (String) deptRow.get("DEPTNAME");

					if (criteria.getComparator() == 0) {
						return "None".equalsIgnoreCase(deptName);
					}
					else if (criteria.getComparator() == 1) {
						return !"None".equalsIgnoreCase(deptName);
					}
				}

				return isTableRowPresentForCriteria(dataObject, criteria, tableName);
			}
			catch (DataAccessException ignore) {
				// Only criteria with a value are rebuilt from their string form before the row
				// check is retried.
				if (criteria.getValue() != null) {
					criteria = new Criteria(criteria.toString(), false);
				}
				return isTableRowPresentForCriteria(dataObject, criteria, tableName);
			}
		}
		else {
			String oper = criteria.getOperator();

			// Only the exact operator " AND " is treated as AND; any other operator is evaluated
			// as OR.
			if (oper.equals(" AND ")) {
				if ((lc != null) && (rc != null) && (lc.getColumn() != null) && (rc.getColumn() != null)) {
					String lcColumnName = lc.getColumn().getColumnName();
					String rcColumnName = rc.getColumn().getColumnName();

					// A recipient email paired with TO_CC_BCC must hold on the same row, so both
					// are joined and checked together. Under MSP or SCP, a comparator 3 on the
					// email side is negated and the row check inverted, so it holds when no row
					// matches the negated pair.
					if ((lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) || (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC"))) {
						boolean negate = false;

						if (ServiceDeskUtil.isMSPOrSCP()) {
							if (lcColumnName.equals("RECIPIENT_EMAIL") && (lc.getComparator() == 3)) {
								lc = lc.negate();
								negate = true;
							}
							else if (rcColumnName.equals("RECIPIENT_EMAIL") && (rc.getComparator() == 3)) {
								rc = rc.negate();
								negate = true;
							}
						}

						Criteria joinedCrit = lc.and(rc);
						String tableName = lc.getColumn().getTableAlias();

						if (ServiceDeskUtil.isMSPOrSCP() && negate) {
							return !isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
						}
						else {
							return isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
						}
					}
					else {
						// Checked separately, each side may be satisfied by a different row.
						return (matches(dataObject, lc) && matches(dataObject, rc));
					}
				}
				else {
					return (matches(dataObject, lc) && matches(dataObject, rc));
				}
			}
			else {
				return (matches(dataObject, lc) || matches(dataObject, rc));
			}
		}
	}

	/**
	 * Loads a site's SLAs with escalations, select queries, escalation targets and OLA definitions
	 * into one data object, filtered on SITEID only.
	 */
	protected SelectQueryImpl createSLASelectQuery(Long siteID) {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
		String[] joinCol11 = { "SLAID" };
		String[] joinCol12 = { "SLAID" };
		Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, 2);
		sqi.addJoin(join1);
		String[] joinCol41 = { "SLAID" };
		String[] joinCol42 = { "SLAID" };
		Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, 2);
		sqi.addJoin(join4);

		String[] joinCol51 = { "ESCALATETOID" };
		String[] joinCol52 = { "ESCALATETOID" };
		Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, 2);
		sqi.addJoin(join5);

		String[] joinCol61 = { "ESCALATETOID" };
		String[] joinCol62 = { "ESCALATETOID" };
		Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, 1);
		sqi.addJoin(join6);

		Join olaJoin = new Join("SLADefinition", "OLADefinition", joinCol11, joinCol11, 1);
		sqi.addJoin(olaJoin);
		sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));
		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, 0));
		logger.log(Level.FINE, "createSLASelectQuery >>> sql is {0}", sqi);
		return sqi;
	}

	public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
		return getSLADO(siteID);
	}

	public DataObject getSLADO(Long siteID) throws Exception {
		Long slaSiteID = null;
		if (siteID != null) {
			slaSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 6);
		}

		// The key is the referred site id, or "DEFAULT_SITE" when there is none, so sites
		// referring to the same site share one entry.
		String dynaKey = slaSiteID == null ? "DEFAULT_SITE" : slaSiteID.toString();
		DataObject slaDO = (DataObject) CacheUtil.getFromLRUCache("SLA_DO", dynaKey);
		if (slaDO == null) {
			SelectQueryImpl sql = createSLASelectQuery(slaSiteID);
			// Only SLAs that are neither deleted nor service SLAs are loaded, sorted by ORDERID,
			// which fixes the order getMatchingSLA tries them in.
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)));
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, 0)));
			SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
			sql.addSortColumn(sc);
			slaDO = DataAccessUtil.getInstance().get(sql);
			// A null result is not cached, so the next call queries again.
			if(slaDO != null)
			{
				List tableNames = new ArrayList(6);
				tableNames.add("SLADefinition");
				tableNames.add("SLAEscalation");
				tableNames.add("SLA_SelectQuery");
				tableNames.add("EscalateToMediator");
				tableNames.add("EscalateToN");
				tableNames.add("SiteConfigSettings");
				tableNames.add("OLADefinition");
				CacheUtil.addToLRUCache("SLA_DO", dynaKey, slaDO, tableNames);
			}
		}
		logger.log(Level.FINE, "SLA data for site {0} : {1}", new Object[] { siteID, slaDO });
		return slaDO;
	}

	public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request) throws Exception {
		return resolveColumnValue(bundle, columnName, "", value, request, null);
	}



    /**
     * Function to resolve column fields for work orders
     *
     * @param bundle - for i18n (L10n) keys
     * @param columnName - the column name
     * @param value - the data of the column
     * @return String - the resolved i18n values
     */
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, String tableName, Object value, HttpServletRequest request, Long userID) throws Exception {
        // A null column or value yields the localized none label. Every branch below may therefore
        // assume the value is non-null.
        if (columnName == null || value == null) {
            return bundle.getString("sdp.admin.requesterDef.none");
        }
        String resultStr = "";
        // Branches that cast value to String need ids passed as strings. The user, template and
        // site branches use toString() and accept any id object.
        if (columnName.equals("OWNERID") || columnName.equals("TECHNICIANID")) {
            resultStr = SDUtil.getUserName(new Long(value.toString()), null);
        } else if (columnName.equals("CATEGORYID") || columnName.equals("AI_CATEGORYID") || columnName.contains("ZIA_CATEGORY")) {
            resultStr = getTranslatedValue("category", value);
            if (resultStr == null) {
                resultStr = SDUtil.getCategoryName(new Long((String) value), null);
            }
        } else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = getTranslatedValue("subcategory", value);
            if (resultStr == null) {
                resultStr = SDUtil.getSubCategoryName(new Long((String) value), null);
            }
        } else if (columnName.equals("ITEMID")) {
            resultStr = getTranslatedValue("item", value);
            if (resultStr == null) {
                resultStr = SDUtil.getItemName(new Long((String) value), null);
            }
        } else if (columnName.equals("LEVELID")) {
            resultStr = getTranslatedValue("level", value);
            if (resultStr == null) {
                resultStr = SDUtil.getLevelName(new Long((String) value), null);
            }
        } else if (columnName.equals("STATUSID")) {
            resultStr = getTranslatedValue("status", value);
            if (resultStr == null) {
                resultStr = SDUtil.getStatusName(new Long((String) value), null);
            }
        } else if (columnName.equals("PRIORITYID")) {
            resultStr = getTranslatedValue("priority", value);
            if (resultStr == null) {
                resultStr = SDUtil.getPriorityName(new Long((String) value), null);
            }
        } else if (columnName.equals("WORKSTATIONID")) {
            Criteria c1
                    = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 0);
            resultStr = (String) dbUtils.getResultObject("SystemInfo", c1, "WORKSTATIONNAME");
        } else if ("CIID".equals(columnName)) {
            resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        } else if ("ASSETID".equals(columnName)) {
            resultStr = WorkOrderToAssetUtil.getInstance().getNamesForASSETIDs(value.toString());
        } else if ("CONF_ITEMID".equals(columnName)) {
            resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        } else if ( "SPACEID".equals(columnName) ) {
            resultStr = SpaceUtil.getNamesForSpaceIDs( value.toString() );
        } else if (columnName.equals("MODEID")) {
            resultStr = getTranslatedValue("mode", value);
            if (resultStr == null) {
                resultStr = SDUtil.getModeName(new Long((String) value), null);
            }
        } else if (columnName.equals("DUEBYTIME") || columnName.equals("FR_DUETIME") || columnName.equals("OPERATIONTIME") || columnName.equals("ASSIGNEDTIME") || columnName.equals("CREATEDTIME") || columnName.equals("STARTTIME") || columnName.equals("COMPLETEDTIME") || columnName.equals("RESOLVEDTIME") || columnName.equals("LAST_TECH_UPDATE") || columnName.startsWith("UDF_DATE") || columnName.startsWith("GUDF_DATE") || "RESPONDEDTIME".equalsIgnoreCase(columnName) || "OLA_DUETIME".equalsIgnoreCase(columnName)) {
            // The string "-1" marks an unset time and shows the none label instead of a formatted
            // date.
            if ("-1".equals(value)) {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            } else {
                // Without an explicit userID, the time is formatted for the user id returned by
                // HdServiceDeskUtil.
                if (userID == null) {
                    resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String) value), bundle.getString("sdp.common.na"));
                } else {
                    resultStr = SDUtil.getTimeAsString(userID, new Long((String) value), bundle.getString("sdp.common.na"));
                }
            }
        } else if (columnName.equals("OPERATIONOWNERID")) {
            resultStr = SDUtil.getUserName(new Long(value.toString()), null);
        } else if (columnName.equals("QUEUEID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        } else if (columnName.equals("GROUPID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        } else if (columnName.equals("TEMPLATEID") || columnName.contains("ZIA_TEMPLATE")) {
            resultStr = WOTemplateUtil.getInstance().getTemplateName(new Long(value.toString()));
        } else if (columnName.equals("REQUESTTYPEID")) {
            resultStr = getTranslatedValue("request_type", value);
            if (resultStr == null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_type"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException e) {
                    // Error code 4001 leaves the name null without logging. Any other API error is
                    // logged and also leaves the name null. This branch can therefore return null
                    // instead of a label.
                    if (e.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "request_type");
                        e.printStackTrace();
                    }
                }
            }
        } else if (columnName.equals("URGENCYID")) {
            resultStr = getTranslatedValue("urgency", value);
            if (resultStr == null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("urgency"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException e) {
                    // Same handling as the request type lookup: 4001 quietly gives null, and other
                    // errors are logged.
                    if (e.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "urgency");
                        e.printStackTrace();
                    }
                }
            }
        } else if (columnName.equals("IMPACTID")) {
            resultStr = getTranslatedValue("impact", value);
            if (resultStr == null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("impact"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException exception) {
                    // Same handling as the request type lookup: 4001 quietly gives null, and other
                    // errors are logged.
                    if (exception.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "impact");
                        exception.printStackTrace();
                    }
                }
            }
        } else if (columnName.equals("SITEID")) {
            resultStr = getTranslatedValue("site", value);
            if (resultStr == null) {
                resultStr = SDUtil.getSiteName(new Long(value.toString()), null);
            }
        } else if (columnName.equals("REQUESTERID") || columnName.equals("OBOID") || columnName.equals("EDITORID")) {
            resultStr = SDUtil.getUserName(new Long(value.toString()), null);
        } else if (columnName.equals("DEPTID")) {
            resultStr = getTranslatedValue("department", value);
            if (resultStr == null) {
                resultStr = HdServiceDeskUtil.getInstance().getDeptName(new Long(value.toString()));
            }
        } else if (columnName.equals("SLAID")) {
            // SLA names are not translated; the name always comes from the API entity data.
            try {
                EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("sla"), Long.valueOf(value.toString()));
                resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
            } catch (SDPAPIException e) {
                // Same handling as the request type lookup: 4001 quietly gives null, and other
                // errors are logged.
                if (e.getErrorCode() == 4001) {
                    resultStr = null;
                } else {
                    logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "sla");
                    e.printStackTrace();
                }
            }
        } else if (columnName.equals("TIMESPENTONREQ")) {
            if (value != null) {
                resultStr = getDisplayTime(new Long(value.toString()));
            }
        } else if (columnName.equals("CLOSURECODEID")) {
            if (value != null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_closure_code"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException e) {
                    // Same handling as the request type lookup: 4001 quietly gives null, and other
                    // errors are logged with the exception attached.
                    if (e.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of request closure code history", e);
                    }
                }
            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        } else if (columnName.equals("SERVICEID")) {
            // The service map is keyed by Long ids and is loaded before the null check. The value
            // is parsed to Long before the lookup, and a translation, when found, takes
            // precedence.
            Hashtable hash = SDUtil.serviceDefinition((Long) null, Boolean.TRUE);
            if (value != null) {
                resultStr = getTranslatedValue("service_category", value);
                if (resultStr == null) {
                    resultStr = (String) hash.get(new Long((String) value));
                }

            }
        } else if (columnName.equals("APPR_STATUSID")) {
            resultStr = MultiLevelApprovalUtil.getApprStatusName(Long.valueOf((String) value), bundle.getString("sdp.admin.requesterDef.none"));
        } else if (columnName.equals("OLA_STATUS")) {
            // OLA status display names are stored as resource bundle keys and resolved through the
            // bundle. A status with no matching definition shows the none label.
            DataObject olaStatusDO = HdServiceDeskUtil.getInstance().getOLAStatusDO();
            if (value != null) {
                Criteria olaCriteria = new Criteria(Column.getColumn("OLAStatusDefinition", "STATUS_ID"), value, 0);
                String olaStatusName = (String) olaStatusDO.getValue("OLAStatusDefinition", "DISPLAY_NAME", olaCriteria);
                if (olaStatusName != null) {
                    resultStr = bundle.getString(olaStatusName);
                } else {
                    resultStr = bundle.getString("sdp.admin.requesterDef.none");
                }
            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        } else if ("TOTAL_COST".equals(columnName) || "SERVICE_COST".equals(columnName)) {
            // A missing cost is shown as zero. The result is the base currency symbol, a space,
            // then the cost formatted per the global configuration.
            Double cost;
            if (value == null) {
                cost = 0.0;
            } else {
                cost = Double.parseDouble(value.toString());
            }
            String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
            resultStr = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost);
        } else if (columnName.startsWith("UDF_PICK")) {
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
            String fieldType = (String) udfDO.getValue("ColumnAliases", "FIELD_TYPE", crit);
            Long referEntityID = (Long) udfDO.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", crit);
            Entity referEntity = referEntityID == null ? Entity.getByName("request_option") : Entity.getById(referEntityID);
            if (value != null && !value.toString().isEmpty()) {
                resultStr = RequestUDFUtil.getInstance().getDisplayValueForOption(referEntity, Long.valueOf(value.toString()));
            }
        } else {
            // Unrecognised columns show the raw value text.
            resultStr = value.toString();
        }

        return resultStr;
    }

    /**
     * Returns the translated primary-field value of the given entity record, or null when no
     * translation context applies.
     */
    private String getTranslatedValue(String entityName, Object value) throws Exception {
        // Translation is looked up only when the current API thread context carries the
        // isFromRequestForm flag. Otherwise this returns null, and every caller falls back to its
        // plain name lookup.
        if (APIContext.getThreadLocal().get("isFromRequestForm") == null) {
            return null;
        }
        Entity entity = Entity.getByName(entityName);
        DefaultEntityHandler handlerInstance = (DefaultEntityHandler) entity.getHandlerInstance();
        Field field = handlerInstance.getPrimaryField(entity);
        // The value is cast to String and parsed as a Long id. Any other value type fails here
        // with a ClassCastException, even in branches that use toString() for their own fallback.
        DataObject obj = handlerInstance.getEntityDO(new Long((String) value));
        return (String) TranslationUtil.getInstance().getTranslatedValueFromDataObject(entity, field, obj);
    }

    /**
     * This function will resolve column names for work orders
     *
     * @param bundle - the resource bundle instance for i18n (L10n support)
     * @param columnName - the column name
     * @return String - the resolved i18n value
     */
    public String resolveColumnName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
        // Unlike resolveColumnValue, a null column gives null here rather than the none label.
        if (columnName == null) {
            return null;
        }
        String resultStr = "";
        if (columnName.equals("OWNERID")) {
            resultStr = bundle.getString("sdp.common.technician");
        } else if (columnName.equals("CATEGORYID")) {
            resultStr = bundle.getString("sdp.requests.common.category");
        } else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = bundle.getString("sdp.common.subcategory");
        } else if (columnName.equals("ITEMID")) {
            resultStr = bundle.getString("sdp.common.item");
        } else if (columnName.equals("LEVELID")) {
            resultStr = bundle.getString("sdp.requests.common.level");
        } else if (columnName.equals("STATUSID")) {
            resultStr = bundle.getString("sdp.requests.common.status");
        } else if (columnName.equals("PRIORITYID")) {
            resultStr = bundle.getString("sdp.requests.common.priority");
        } else if (columnName.equals("URGENCYID")) {
            resultStr = bundle.getString("sdp.itil.common.urgency");
        } else if (columnName.equals("REQUESTTYPEID")) {
            resultStr = bundle.getString("sdp.requests.common.requesttype");
        } else if (columnName.equals("CLOSURECODEID")) {
            resultStr = bundle.getString("sdp.request.closurecode");
        } else if (columnName.equals("CLOSURECOMMENTS")) {
            resultStr = bundle.getString("sdp.request.closurecomments");
        } else if (columnName.equals("IMPACTID")) {
            resultStr = bundle.getString("sdp.problem.impact");
        } else if (columnName.equals("IMPACTDETAILS")) {
            resultStr = bundle.getString("sdp.problem.impactdetails");
        } else if (columnName.equals("QUEUEID")) {
            resultStr = bundle.getString("sdp.requests.common.queue");
        } else if (columnName.equals("CIID")) {
            resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname");
        } else if (columnName.equals("MODEID")) {
            resultStr = bundle.getString("sdp.requests.common.mode");
        } else if (columnName.equals("OBOID")) {
            resultStr = bundle.getString("sdp.common.obouser");
        } else if (columnName.equals("EDITORID")) {
            resultStr = bundle.getString("sdp.common.editor");
        } else if (columnName.equals("SITEID")) {
            resultStr = bundle.getString("sdp.requests.common.site");
        } else if (columnName.equals("DUEBYTIME")) {
            resultStr = bundle.getString("sdp.requests.newrequest.duebydate");
        } else if (columnName.equals("LAST_TECH_UPDATE")) {
            resultStr = bundle.getString("sdp.requests.common.lastUpdateTime");
        } else if (columnName.equals("FR_DUETIME")) {
            resultStr = bundle.getString("sdp.request.details.responsetime");
        } else if (columnName.equals("OPERATIONOWNERID")) {
            resultStr = bundle.getString("sdp.requests.history.performedby");
        } else if (columnName.equals("OPERATIONTIME")) {
            resultStr = bundle.getString("sdp.requests.history.performedat");
        } else if (columnName.equals("DESCRIPTION")) {
            resultStr = bundle.getString("sdp.common.desc");
        } else if (columnName.equals("TITLE")) {
            resultStr = bundle.getString("sdp.requests.common.title");
        } else if (columnName.equals("ASSIGNEDTIME")) {
            resultStr = bundle.getString("sdp.requests.history.assigntechtime");
        } else if (columnName.equals("WORKORDERID")) {
            resultStr = bundle.getString("sdp.requests.common.requestid");
        } else if (columnName.equals("STARTTIME")) {
            resultStr = bundle.getString("sdp.requests.history.stoptime");
        } else if (columnName.equals("TEMPLATEID")) {
            resultStr = bundle.getString("sdp.admin.requesttemplate.template");
        } else if (columnName.equals("COMPLETEDTIME")) {
            resultStr = bundle.getString("sdp.change.completedtime");
        } else if (columnName.equals("RESOLVEDTIME")) {
            resultStr = bundle.getString("sdp.requests.viewrequest.resolvedtime");
        } else if (columnName.equals("TIMESPENTONREQ")) {
            resultStr = bundle.getString("sdp.requests.viewrequest.timespent");
        } else if (columnName.equals("SLAID")) {
            resultStr = bundle.getString("sdp.admin.sla.title");
        } else if (columnName.equals("IS_FR_OVERDUE")) {
            resultStr = bundle.getString("sdp.reportcols.mod1.froverduestatus");
        } else if (columnName.equals("SERVICEID")) {
            resultStr = bundle.getString("sdp.request.serviceaffected");
        } else if (columnName.equals("technicians")) {
            resultStr = bundle.getString("sdp.admin.common.technicians");
        } else if (columnName.equals("groups")) {
            resultStr = bundle.getString("sdp.admin.orgrole.group");
        } else if (columnName.equals("sites")) {
            resultStr = bundle.getString("sdp.admin.orgrole.site");
        } else if (columnName.equals("departments")) {
            resultStr = bundle.getString("sdp.admin.orgrole.department");
        } else if (columnName.equals("users")) {
            resultStr = bundle.getString("sdp.admin.orgrole.user");
        } else if (columnName.equals("technician_comments")) {
            resultStr = bundle.getString("sdp.common.technician") + " " + bundle.getString("sdp.common.comments");
        } else if (columnName.equals("user_comments")) {
            resultStr = bundle.getString("sdp.helpdesk.common.user") + " " + bundle.getString("sdp.common.comments");
        } else if ("TOTAL_COST".equals(columnName)) {
            resultStr = bundle.getString("sdp.common.totalcost");
        } else {
            // Columns without a fixed label fall back to the UDF alias map. If the map is null or
            // has no alias for the column, the column name itself is returned.
            HashMap udfmap = getUDFAliasesMap(false);

            if (udfmap != null) {
                String aliasName = (String) udfmap.get(columnName);
                if (aliasName != null)
                {
                    resultStr = aliasName;
                } else {
                    resultStr = columnName;
                }
            } else {
                resultStr = columnName;
            }
        }
        return resultStr;
    }

    /**
     * This method is meant to return the details of the incident as a data
     * object, with the full description and resolution read from their
     * attachments where present.
     *
     * @param woID the work order id
     * @param userID the user id
     * @param notify the notify value
     */
    public DataObject getRequestNotificationDO(Long woID, Long userID, String notify)
            throws Exception {
        // The query comes from the notification factory for the Request entity and this work order
        // id.
        SelectQuery sql = NotificationFactory.getInstance()
                .getSelectQuery("Request", woID);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        // When an attachment id is linked, its content replaces FULLDESCRIPTION in the returned
        // data object.
        if (dObject.containsTable("WorkOrderToDescription")) {
            Iterator tmpItr = dObject.getRows("WorkOrderToDescription");
            // Only the first row is used. A present table is taken to hold a row, since next()
            // throws NoSuchElementException on an empty iterator.
            Row tmpRow = (Row) tmpItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content
                        = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // An empty attachment leaves the stored description as it is.
                if (content.length() > 0) {
                    tmpRow.set("FULLDESCRIPTION", content);
                    dObject.updateRow(tmpRow);
                }
            }
        }

        // The resolution follows the same rule as the description: first row only, replaced only
        // by non-empty attachment content.
        if (dObject.containsTable("RequestResolution")) {
            Iterator tmpItr = dObject.getRows("RequestResolution");
            Row tmpRow = (Row) tmpItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content
                        = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                if (content.length() > 0) {
                    tmpRow.set("RESOLUTION", content);
                    dObject.updateRow(tmpRow);
                }
            }
        }

        return dObject;
    }
  /**
   * Returns Boolean value to include cc from the email
   * @throws java.lang.Exception
   */
  public static Boolean isCCListEnabled() throws Exception {
       // Defaults to including CC. Only a PARAMVALUE equal to "false" in any case turns it off; a
       // missing row or any other value keeps it on.
       Boolean include = true;
        logger.log(Level.INFO, "Going to check the Include_CC_From_Email param in GlobalConfig");
        DataObject gcdobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_CC_Notification", 2, false);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Include_CC_From_Email", 2, false);
        c1 = c1.and(c2);
        Row r1 = gcdobj.getRow("GlobalConfig", c1);
        if (r1 != null) {
            String str = (String) r1.get("PARAMVALUE");
            if ("false".equalsIgnoreCase(str)) {
                include = false;
            }
        }
        logger.log(Level.FINE, "The Include_CC_From_Email  param in GlobalConfig is : {0}", include);
    return include;
  }
   
   
   /**
    * Returns the cc list related to the workorder
    * @param woId
    */
    private DataObject getCCList(Long woId) throws Exception
    {
         logger.log(Level.FINE,"Going to check email cc in the recipients table");
         // For a request created from a BCC mail an empty DataObject is returned, not null.
         // Callers can then test isEmpty() without a null check.
         if(MailAPI.getInstance().isBccMail(woId)){
             logger.log(Level.FINE,"Since the request is created through a Bcc Mail, notifications shouldn't be sent to Cc users. So, not querying the cc users.");
             return new WritableDataObject();
         }
         // Matches both TO and CC recipients of the work order, so getEmailCC adds TO addresses as
         // well. BCC entries are never returned.
         Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Recipients","WORKORDERID"),woId, 0);
         Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"CC", 2,false);
         Criteria crit3 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"TO", 2,false);
         crit2 = crit2.or(crit3);
         crit1 = crit1.and(crit2);
         DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit1);
         return dobj;
    }
  /**
   * Returns the outgoing mail aliases
  */
  
  public DataObject getOutgoingMailAlias() throws Exception{
        return MailUtilities.getInstance().getOutgoingMailAliases();
  }

  /**
   * Returns the group mail aliases from Queue_Email, cached under GROUP_MAIL_ALIASES
  */
  
  public DataObject getGroupMailAlias() throws Exception{
      
        String cacheName="GROUP_MAIL_ALIASES";
        DataObject dobj=(DataObject)CacheUtil.getFromCache(cacheName);
        if(dobj==null)
        {
          // Double-checked load: the cache is read once without the lock and again inside it, so
          // threads that miss together run the Queue_Email query only once. The second read at the
          // next step is what stops a waiting thread from querying again after another thread has
          // filled the cache.
          synchronized(syncInt)
          {
              dobj=(DataObject)CacheUtil.getFromCache(cacheName);
              if(dobj==null)
              {
        	  Criteria crit=null;
                  // A null criteria fetches every Queue_Email row.
                  dobj = DataAccessUtil.getInstance().get("Queue_Email",crit);
                  ArrayList list2=new ArrayList(1);String tableName="Queue_Email";list2.add(tableName);
                  // Registers Queue_Email as the table this cache entry depends on.
                  CacheUtil.addToCache(cacheName,dobj,list2);
              }
          }
        }

        return dobj;
  }

  
  
  /**
   * checkIfSystemMailId
   * @param emailid
   * @return true if email id is a configured Outgoing mail alias or Group email id
   *          else false
   * @throws java.lang.Exception
   */
  public boolean checkIfSystemMailId(String emailid)throws Exception{
       // The outgoing-alias check runs first, but a group email match returns true whatever it
       // found.
       boolean systemId = MailUtilities.getInstance().checkIfSystemMailId(emailid);
       Criteria crit=null;
       
       DataObject groupList = getGroupMailAlias();
       // Group addresses are checked only when the cached Queue_Email data holds rows.
       if(groupList != null && !groupList.isEmpty())
       {
           crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), emailid, 2,false);
           Row row = groupList.getRow("Queue_Email",crit);
           if(row != null)
           {
              logger.log(Level.FINE, "Email id : {0} is configured as Group email id.", emailid);
              return true;
           }
       }
       return systemId;
    }
    
  public String getEmailCC(DataObject woDO){
      // Builds a comma-separated list from the WorkOrderStates EMAIL_CC value, then the recipient
      // rows. Outgoing and group aliases are dropped, and an address already in the list is
      // appended again.
      String emailcc_ids = "" ;
      try{
        if(woDO.containsTable("WorkOrderStates"))
        {
          String emailcc_ids_from_woStates = (String) woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
       
          if (emailcc_ids_from_woStates != null)
          {
              String[] email_Ids_To_Notify = emailcc_ids_from_woStates.split(",");
              for (int i = 0; i < email_Ids_To_Notify.length; i++)
              {
                 String ccFromArray = email_Ids_To_Notify[i];
                 emailcc_ids = checkAndIncludeInEmailCCStr(ccFromArray, emailcc_ids);
              }
          }
        }
        
        // INCLUDE_CC is unboxed here. Recipient rows are read only when it is true and the
        // WorkOrder table is present.
        if(woDO.containsTable("WorkOrder")&&INCLUDE_CC){
            // Uses the first WorkOrder row's id.
            Long woId =(Long)woDO.getFirstValue("WorkOrder", "WORKORDERID");
            DataObject dobj = getCCList(woId);
            if(!dobj.isEmpty()){
                Iterator iter = dobj.getRows("WorkOrder_Recipients");
                while(iter.hasNext()){
                    Row row1 = (Row) iter.next();
                    String cc=(String)row1.get("RECIPIENT_EMAIL");
                    emailcc_ids = checkAndIncludeInEmailCCStr(cc, emailcc_ids);
                }
            }
        }
      }
      catch(Exception ex){
          // Any failure is logged and the ids gathered so far are returned. The caller gets a
          // partial or empty string, never an exception.
          logger.log(Level.INFO,"Exception while geting the EMailCC ids from the Dataobject for workorder id ", ex); 
      }
      return emailcc_ids;
  } 
  /**
   * Appends the id unless it is a system or group address. ("b@y", "a@x") gives "a@x,b@y", ("b@y",
   * "") gives "b@y", and a system id returns the list unchanged.
   */
  public String checkAndIncludeInEmailCCStr(String mailCCToValidate, String emailcc_ids) throws Exception {
      boolean systemId = checkIfSystemMailId(mailCCToValidate);
      if(!systemId) {
          if(emailcc_ids != null && !"".equals(emailcc_ids)) {
              emailcc_ids = emailcc_ids + "," + mailCCToValidate;
          }
          else{
              emailcc_ids = mailCCToValidate;
          }
      }
      return emailcc_ids;
  }
  
  /**
   * <p> Notify is usually the name of the notification. Mode refers to E-Mail or SMS. The configuration values for these notifications are read
   * from the DefaultConfigValue Table, the GlobalConfig cache or the notification settings. If there is any new notification that has to be supported, then we have to add it individually here.<p>
   * @param notify
   * @param mode
   * @return true if that notification is enabled for the mode
   * @throws java.lang.Exception
   */
  public boolean checkNotifyEnabled(String notify, String mode) throws Exception
  {
    logger.log(Level.FINE,"in checkNotifyEnabled >>> notify={0}  mode={1}" , new Object[]{notify,mode});
    DataObject defaultConfigDO=null;
    // This cache load sits outside the try below, so a failing DefaultConfigValue query reaches
    // the caller as an exception. No lock is taken, so threads that miss together may each run the
    // query and add the result.
    defaultConfigDO = (DataObject)CacheUtil.getFromCache("DEFAULT_CONFIG");
    if(defaultConfigDO==null)
    {
      SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DefaultConfigValue"));
      sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue","*"));
      defaultConfigDO =DataAccessUtil.getInstance().get(sqlImpl);
      ArrayList tableNames=new ArrayList();
      tableNames.add("DefaultConfigValue");
      CacheUtil.addToCache("DEFAULT_CONFIG",defaultConfigDO,tableNames);
    }
    // Takes the first DefaultConfigValue row, so that table is treated as a single row of
    // settings.
    Row defaultConfigRow = defaultConfigDO.getRow("DefaultConfigValue");
    // Any mode a branch does not handle leaves this false.
    boolean value = false;
    try
    {
      if(notify.equals("RequestCloseTechNotify")){
        if(mode.equals("E-Mail")){
            value = NotificationUtil.getInstance().isNotificationEnabled("RequestCloseTechNotify_E-Mail");
       }
      }
      else if("E-Mail".equals(mode) && ("ReqOnRequestingCancel".equals(notify) || "ReqOnRevertCancel".equals(notify) || "ReqOnCancelled".equals(notify) || "TechOnRequestingCancel".equals(notify) || "TechOnRevokeCancel".equals(notify) || "TechOnCancelled".equals(notify) || "RequestingForCancelAll".equals(notify) || "RevertCancelRequestAll".equals(notify) || "TechsOnRequestCancelled".equals(notify))){ 
        // The setting key is the notification name plus the mode, for example
        // "ReqOnCancelled_E-Mail".
        value = NotificationUtil.getInstance().isNotificationEnabled(notify+"_"+mode); 
      }
      else if(notify.equals("RequestResolved")){
        if(mode.equals("E-Mail")){
            value = NotificationUtil.getInstance().isNotificationEnabled("RequestResolved_E-Mail");
       }
      }
      else if(notify.equals("RequestReOpened")){
        if(mode.equals("E-Mail")){
            value = NotificationUtil.getInstance().isNotificationEnabled("RequestReOpened_E-Mail");
       }
      }
      else if(notify.equals("RequesterInfo"))
      {
        // The column value is unboxed into a boolean. A null value throws, the outer catch logs
        // it, and false is returned.
        if(mode.equals("E-Mail"))
          value = (Boolean)defaultConfigRow.get("EMAILREQONCLOSE");
        else if(mode.equals("SMS"))
           value = (Boolean)defaultConfigRow.get("SMSREQONCLOSE");
      }
      else if(notify.equals("RequesterAck"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILREQONCREATE");
        else if(mode.equals("SMS"))
          value = (Boolean)defaultConfigRow.get("SMSREQONCREATE");
      }
      else if(notify.equals("RequesterAck_Thread")){
            // Only "E-Mail" and "SMS" build a criteria. Any other mode leaves it null, the and()
            // call throws, and the result is false through the outer catch. The Technician_Thread
            // branch behaves the same way.
            Criteria criteria = null;
            if(mode.equals("E-Mail"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_E-Mail",0);
            else if(mode.equals("SMS"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_SMS",0);                
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row row = globalConfigDO.getRow("GlobalConfig", criteria);
            String strValue = null;
            if(row != null){
                strValue = (String)row.get("PARAMVALUE");
            }
            // Only the exact lowercase string "true" enables this. A missing row, a null value or
            // "TRUE" all give false.
            if(strValue != null && strValue.equals("true")){
                value = true; 
            }
            else{
                value = false;
            }
      }  
      else if(notify.equals("RequesterUpdate"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILREQONUPDATE");
        else if(mode.equals("SMS"))
            value = false;

      }
      else if(notify.equals("Technician"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILTECHONASSIGN");
        else if(mode.equals("SMS"))
          value = (Boolean)defaultConfigRow.get("SMSTECHONASSIGN");

      }
      else if(notify.equals("Technician_Thread")){
            Criteria criteria = null;
            if(mode.equals("E-Mail"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_E-Mail",0);
            else if(mode.equals("SMS"))
                criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_SMS",0);                
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row row = globalConfigDO.getRow("GlobalConfig", criteria);
            String strValue = null;
            if(row != null){
                strValue = (String)row.get("PARAMVALUE");
            }
            if(strValue != null && strValue.equals("true")){
               value = true; 
            }
            else{
               value = false;
            }
      }  
      else if(notify.equals("TechIntimation"))
      {
        if(mode.equals("E-Mail"))
            value = (Boolean)defaultConfigRow.get("EMAILADMINFORNEWREQ");
        else if(mode.equals("SMS"))
          value = (Boolean)defaultConfigRow.get("SMSADMINFORNEWREQ");

      }
       else if(notify.equals("EmailCCUsers_NewRequest"))
      {
        if(mode.equals("E-Mail"))
          value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_NewRequest_E-Mail");
      }
      else if(notify.equals("EmailCCUsers_ReqResolved"))
      {
        if(mode.equals("E-Mail"))
          value =  NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqResolved_E-Mail");
      }
      else if(notify.equals("EmailCCUsers_ReqClosed"))
      {
        if(mode.equals("E-Mail"))
          value =  NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqClosed_E-Mail");
      }
    else if(notify.equals("RequestAssignReqrNotify"))
      {
        if(mode.equals("E-Mail"))
          value = NotificationUtil.getInstance().isNotificationEnabled("RequestAssignReqrNotify_E-Mail");
          else if(mode.equals("SMS"))
              value = false;
      }
      else if(notify.equals("Notify_Req_On_Tech_Thread")){
            if(mode.equals("E-Mail"))
                value =  NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail");
      }
      else if(notify.equals("Technician_RequesterEdit")){
            if(mode.equals("E-Mail"))
                if(HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification","Technician_RequesterEdit_E-Mail"))
                    value = true;
      }
      else if(notify.equals("Share_Tech")){
            if(mode.equals("E-Mail"))
                value = NotificationUtil.getInstance().isNotificationEnabled("Share_Tech_E-Mail");
      }
      else if(notify.equals("Share_User")){
            if(mode.equals("E-Mail"))
                value = NotificationUtil.getInstance().isNotificationEnabled("Share_User_E-Mail");
      }
      else if("ServiceSLAUpdate_Requester".equals(notify) || "ServiceSLAUpdate_Technician".equals(notify)){
            // Any mode is passed through, so SMS is looked up as "ServiceSLAUpdate_Requester_SMS".
            value = NotificationUtil.getInstance().isNotificationEnabled(notify+"_"+mode);
      }
      else if(notify.equals("QueueReqTechNotify"))
      {
       if(mode.equals("E-Mail"))
          value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqAddToQ");
      }
      else if(notify.equals("EditQueueReqTechNotify"))
      {
       if(mode.equals("E-Mail"))
          value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqEditToQ");
      }
      else if(notify.equals("UnpickedQueueReqTechNotify"))
      {
          if(mode.equals("E-Mail")){
              // Always enabled for E-Mail, with no configuration lookup. The next two branches do
              // the same.
              value = true;
          }
      }
      else if(notify.equals("AddedNotes") || notify.equals("Request_Notes_Mention")){
          if(mode.equals("E-Mail")){
            value = true;
          }
      }
      else if(notify.equals("TechSLAEscalation") || notify.equals("TechFRSLAEscalation"))
      {
          if(mode.equals("E-Mail")){
            value = true;
          }
      }
      else if(notify.equals("NotifyOnOrgRoleUnResolved"))
      {
       if(mode.equals("E-Mail"))
          value = NotificationUtil.getInstance().isNotificationEnabled("NotifyOnOrgRoleUnResolved_Email");
      }
      else if(notify.equals("notifyReqOnRequestMove")){
          if(mode.equals("E-Mail")){
              // Looked up under the bare name, without a mode suffix.
              value=NotificationUtil.getInstance().isNotificationEnabled("notifyReqOnRequestMove");
          }
      }
        else { // Any other notification is looked up by its own name
            // Fallback for any other name, E-Mail only and keyed by the bare name. Failures here
            // are swallowed and give false.
            try {
                if (mode.equals("E-Mail")) {
                value = NotificationUtil.getInstance().isNotificationEnabled(notify);
                }
            }
            catch (Exception e) {
            }
        }
    }
    catch(Exception e)
    {
      // A failure in any branch is logged and yields false, so the notification is treated as
      // disabled rather than raising an error.
      e.printStackTrace();
      String msg = "Exception while trying to check whether to send notification for request closure to the requester.";
      logger.log(Level.SEVERE,msg,e);
    }
    return value;
  }
  
  /**
   * returns a treemap with key as the note id and value being the props
   * @param woID
   * @param getAll false to return only the public notes
   * @throws java.lang.Exception
   */
  public TreeMap getWONotes(Long woID, boolean getAll)throws Exception{
    // Map order comes from CompareImpl over the note ids. The UPDATEDTIME sort below only sets the
    // order in which rows are read, not the order the caller iterates.
    TreeMap treeMap = new TreeMap(new CompareImpl());
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Notes"));
    Join workorderNotesJoin= new Join("Notes", "WorkOrderNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2);
    sq.addJoin(workorderNotesJoin);
    Criteria criteria = new Criteria(Column.getColumn("WorkOrderNotes","WORKORDERID"), woID, 0);
    // With getAll false, only notes flagged ISPUBLIC are returned.
    if(getAll == false)
    {
        Criteria publicCriteria = new Criteria(Column.getColumn("WorkOrderNotes","ISPUBLIC"), Boolean.TRUE, 0);
        criteria = criteria.and(publicCriteria);
    }
    sq.setCriteria(criteria);
    SortColumn sc = new SortColumn(Column.getColumn("Notes", "UPDATEDTIME"), false);
    sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDBY"));
    sq.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
    sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDTIME"));
    sq.addSelectColumn(Column.getColumn("Notes", "CREATEDBY"));
    sq.addSelectColumn(Column.getColumn("Notes", "CREATEDTIME"));
    sq.addSelectColumn(Column.getColumn("Notes", "NOTESTEXT"));
    sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
    sq.addSortColumn(sc);
    DataObject noteDO = DataAccessUtil.getInstance().get(sq);
    Iterator it = noteDO.getRows("Notes");
    
    while(it.hasNext()){
      Row row = (Row)it.next();
      logger.log(Level.FINE," row {0}",row);
      Properties prop = new Properties();
      // A note that was never edited has no updater, so the creator is used. The same applies to
      // the time below.
      Long userID = (Long)row.get("UPDATEDBY");
      if(userID == null){
          userID = (Long)row.get("CREATEDBY");
      }
      Long time = (Long)row.get("UPDATEDTIME");
      if(time == null){
          time = (Long)row.get("CREATEDTIME");
      }
      String notesText = (String)row.get("NOTESTEXT");
      Criteria noteIdCrit = new Criteria(Column.getColumn("WorkOrderNotes","NOTESID"), row.get("NOTESID"), 0);
      // ISPUBLIC comes from the joined WorkOrderNotes row that has this note's id.
      String isPublic = noteDO.getValue("WorkOrderNotes", "ISPUBLIC", noteIdCrit).toString();
      String userName = sdUtil.getUserName(userID);
      prop.put("NOTESUSERID",userID.toString());
      prop.put("USERNAME",userName);
      // Stored as epoch milliseconds in text form.
      prop.put("NOTESDATE", time.longValue()+"");
      // Newlines become <br> so the text can be shown as HTML.
      prop.put("NOTESTEXT",strUtil.replaceSomeString(notesText,"\n","<br>"));
      prop.put("ISPUBLIC", isPublic);
      treeMap.put(row.get("NOTESID"), prop);
    }
    logger.log(Level.FINE," treeMap {0}", treeMap);
    return treeMap;
  }
 
  /**
   * create a row in the WOHistory table
   * Provides historyID
   * @param woID
   * @throws java.lang.Exception
   */
  public DataObject addWOHistory(HttpServletRequest request, Long woID, String operation) throws Exception
  {
    Long userID = HdServiceDeskUtil.getInstance().getUserId();
    return addWOHistory(userID,woID,operation);
  }
  public DataObject addWOHistory(Long loggedUserID,Long woID, String operation)throws Exception{
      return addWOHistory(loggedUserID, woID, operation, null);
  }
  
    /**
   * create a row in the WOHistory table
   * Provides historyID
   * @param loggedUserID
   * @throws java.lang.Exception
   */
  public DataObject addWOHistory(Long loggedUserID,Long woID, String operation, String desc)throws Exception{
    // OPERATIONTIME is the call time in epoch milliseconds.
    Long createdTime = new Long(System.currentTimeMillis());
    Long userID = loggedUserID;
    DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
    Row historyRow = new Row("WorkOrderHistory");            
    historyRow.set("WORKORDERID", woID);
    historyRow.set("OPERATIONOWNERID", userID);
    historyRow.set("OPERATION", operation);
    historyRow.set("OPERATIONTIME", createdTime);
    // DESCRIPTION is left unset when no description is given.
    if(desc != null){
        historyRow.set("DESCRIPTION", desc);
    }
    historyDO.addRow(historyRow);
    DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
    return addedHistory;
  }

  public DataObject addWOHistoryWithDiff(HttpServletRequest request,DataObject toBeUpdatedDO, Long requestID,String operation)throws Exception{
	  Long userID = HdServiceDeskUtil.getInstance().getUserId();
	  return addWOHistoryWithDiff(userID,toBeUpdatedDO,requestID,operation);
  }

  /**
   * Adds a history row together with one history diff row for the given column
   */
  public void addWOHistoryAndDiff(Long userID, Long workorderID, String operation, String columnName,
          String previousValue, String currentValue, String description) throws Exception{
    DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
    Row historyRow = createHistoryRow(workorderID, userID, operation, description);
    historyDO.addRow(historyRow);
    // The diff row takes HISTORYID from the history row before either row is stored. Both rows go
    // into one DataObject and one add call so that they stay linked.
    historyDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, previousValue, currentValue));
    ResourcesUtil.getInstance().add(historyDO);
  }
/**
 * Record the history of the Request or Problem Object being edited
 * @param userID
 * @param toBeUpdatedDO DataObject with update data for which name has to be
 * updated in the HistoryLog
 * @param requestID The Object to be updated
 * @param operation What has to be updated
 * @throws java.lang.Exception
 */
  public DataObject addWOHistoryWithDiff(Long userID,DataObject toBeUpdatedDO, Long requestID,String operation)throws Exception{
    Long createdTime = new Long(System.currentTimeMillis());

    // Unlike the other history methods, this one builds the rows but does not store them.
    DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
    Row historyRow = new Row("WorkOrderHistory");            
    historyRow.set("WORKORDERID", requestID);
    historyRow.set("OPERATIONOWNERID", userID);
    historyRow.set("OPERATIONTIME", createdTime);
    historyRow.set("OPERATION", operation);
    historyDO.addRow(historyRow);
    getUpdatedData(toBeUpdatedDO,historyDO);
    // This must run after getUpdatedData has added the WorkOrderHistoryDiff rows, since it gives
    // them this history row's HISTORYID. Nothing is stored here; the caller must persist the
    // returned DataObject.
    historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
    logger.log(Level.FINE,"History of Request is going to be logged : {0}", historyDO);
    return historyDO;
  }
  
  /**
   * Returns a Dataobject containing historydifference details
   * @param historyID
   * @param columnName
   * @param currentValue
   * @throws java.lang.Exception
   */
  public DataObject addWOHistoryDiff(Long historyID,String columnName,String currentValue)throws Exception{
        // Stored immediately, with only the current value and no previous value.
        DataObject historyDiffDO =  DataAccessUtil.getInstance().constructDataObject();
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID", historyID);
        historyDiffRow.set("COLUMNNAME",columnName);
        historyDiffRow.set("CURRENT_VALUE", currentValue);
        historyDiffDO.addRow(historyDiffRow);
        DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
        return addedHistory;
  }


    /*
     * This method tells if any day passed can be
     * refered as a valid date or it must be rejected returns true if the given
     * day is an invalid day
     */
    public static boolean checkDay(int day, int month, int year) {
        // Returns true only for the day one past the end of its month, e.g. April 31, or February
        // 29 in a non-leap year. Any other day, including larger ones such as 33, returns false.
        GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);
        if (month == 1 && day == 32) {
            return true;
        } else if (month == 2 && day == 29 && !grC.isLeapYear(year)) {
            return true;
        } else if (month == 2 && day == 30 && grC.isLeapYear(year)) {
            return true;
        } else if (month == 3 && day == 32) {
            return true;
        } else if (month == 4 && day == 31) {
            return true;
        } else if (month == 5 && day == 32) {
            return true;
        } else if (month == 6 && day == 31) {
            return true;
        } else if (month == 7 && day == 32) {
            return true;
        } else if (month == 8 && day == 32) {
            return true;
        } else if (month == 9 && day == 31) {
            return true;
        } else if (month == 10 && day == 32) {
            return true;
        } else if (month == 11 && day == 31) {
            return true;
        } else if (month == 12 && day == 32) {
            return true;
        }
        return false;
    }

    public boolean checkOperationalTime(long givenTime, Long siteId, Long groupId) throws Exception {
        return OperationalHourUtil.getInstance().checkOperationalTime(givenTime, siteId, groupId, false);
    }


    /**
     * To check if a day is a previous day.
     *
     * @param day
     * @param month
     * @param year
     * @return If previous day returns true If upcoming return false
     */
    public static boolean check4PreviousDay(int day, int month, int year) {
        // Returns true only for the listed days: January 1, February 1, the last day of February
        // for that year, and the last day of April to December. Other days, such as January 31 or
        // March 1, return false.
        GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);

        if (month == 1 && day == 1) {
            return true;
        } else if (month == 2 && day == 1) {
            return true;
        } else if (month == 2 && day == 28 && !grC.isLeapYear(year)) {
            return true;
        } else if (month == 2 && day == 29 && grC.isLeapYear(year)) {
            return true;
        } else if (month == 4 && day == 30) {
            return true;
        } else if (month == 5 && day == 31) {
            return true;
        } else if (month == 6 && day == 30) {
            return true;
        } else if (month == 7 && day == 31) {
            return true;
        } else if (month == 8 && day == 31) {
            return true;
        } else if (month == 9 && day == 30) {
            return true;
        } else if (month == 10 && day == 31) {
            return true;
        } else if (month == 11 && day == 30) {
            return true;
        } else if (month == 12 && day == 31) {
            return true;
        }
        return false;
    }


    /*
     * This method returns the time as string(hr min)(eg. 2hrs 10min) for a
     * given time
     */
    public static String getDisplayTime(long time) {
        logger.log(Level.FINE, " getDisplayTime : time {0} ", time);
        long millifactor = 1000;
        long minfactor = 60;
        // Remainders below one second and one minute are dropped, e.g. 7,830,000 ms is 7830 sec,
        // 130 min, then "2hrs 10min".
        long sec = time / millifactor;
        long min = sec / minfactor;
        logger.log(Level.FINE, " time : {0} sec : {1}  min : {2}", new Object[]{time, sec, min});
        long hrTime = 0;
        // Hours are not rolled into days, so 25 hours prints as "25hrs 0min". A negative time
        // skips the loop and prints a negative minute count.
        while (min >= 60) {
            logger.log(Level.FINE, " inside min");
            hrTime = hrTime + 1;
            min = min - 60;
            logger.log(Level.FINE, " hrTime :  {0} min : {1}", new Object[]{hrTime, min});
        }
        String timeStr = hrTime + "hrs " + min + "min";
        logger.log(Level.FINE, " getDisplayTime : {0} ", timeStr);
        return timeStr;
    }

    /*
     * This method computes the time spent by technician(completedTime-CreatedTime)
     */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long groupId, Long slaID) throws Exception {
        return WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, completedTime, woID, siteId, groupId, slaID);
    }

    /*
     * This method is to cache the TechName and RequesterName which are common to all Requests.
     * getTechAndReqNames : method for getting Technician And RequesterNames
     */

    public Hashtable getTechAndReqNames() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AaaUser");
        // The map is cached against the AaaUser table, so it is looked up under that table list
        // and rebuilt only when the cache returns null.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("TECH_REQ_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            // Only active users matching the user criteria for AaaUser are loaded. The map goes
            // from USER_ID to FIRST_NAME.
            Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
            sql.setCriteria(cri);
            DataObject dataObject = rUtil.get(sql);

            Iterator iter = dataObject.getRows("AaaUser");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("USER_ID"), row.get("FIRST_NAME"));
            }
            CacheManager.getCacheRepository().addToCache("TECH_REQ_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE, " getTechAndReqNames : {0}", hash);
        return hash;
    }

   
    /*
     * This method creates Rows which gives the difference between modified data and the workorder data(eg. Parameter,Current and Previous Values).
     * From DataObject inputDO to find out the data which is being updated(value and old value) and creates a row with the columnName,CurrentValue,PreviousValue
     */
    public void getUpdatedData(DataObject input, DataObject output) throws Exception {
        // Without extra details, a deleted queue falls back to the history lookup below, and no
        // SLA comment or missing-file marker is handled.
        getUpdatedData(input, output, (Map) null);
    }

    /**
     * @param qID set this as queueID in addtion of normal data processed. Can be <b>null</b>
     */
    public void getUpdatedData(DataObject input, DataObject output, Long qID) throws Exception {
        // The key is set even when qID is null, and a null value leads to the history lookup
        // below.
        Map<String, Object> details = new HashMap<>(1);
        details.put("group", qID);
        getUpdatedData(input, output, details);
    }

    /**
     * Gets the updated data in row and columnName
     * @param input
     * @param output
     * @param extraDetails Can be null
     * @throws Exception
     */
    public void getUpdatedData(DataObject input, DataObject output, Map<String, Object> extraDetails) throws Exception {
        logger.log(Level.FINE, "Input DO : {0}", input);
        List actionList = input.getOperations();
        int length = actionList.size();
        /*
         * logic for getting the previous and current queue id
         */
        boolean check = false;
        // check is overwritten on each pass, so it is true only because the loop stops at the
        // first delete of a WorkOrder_Queue row.
        for (int i = 0; i < length; i++) {
            String listvalue = actionList.get(i).toString();
            check = listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
            if (check) {
                break;
            }
        }
        if (check) {
            // A removed queue is written as one QUEUEID diff with the old queue as PREV_VALUE and
            // a null CURRENT_VALUE.
            Long qID = null;
            if (extraDetails != null) {
                qID = (Long) extraDetails.get("group");/* No I18N */
            }

            if (qID != null) {
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID");
                updatedRow.set("PREV_VALUE", qID.toString());
                updatedRow.set("CURRENT_VALUE", null);
                output.addRow(updatedRow);
            } else {
                // output must already hold a WorkOrderHistory row with WORKORDERID set, or this
                // lookup cannot run.
                Row row = output.getRow("WorkOrderHistory");/* No I18N */
                Long woID = (Long) row.get("WORKORDERID");/* No I18N */
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));/* No I18N */
                Join joinn = new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 2);/* No I18N */
                sql.addJoin(joinn);
                Column col1 = Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID");/* No I18N */
                // The highest HISTORYDIFFID among this work order's QUEUEID diffs is its latest
                // queue change. That row's CURRENT_VALUE is the queue that was just removed.
                col1 = col1.maximum();
                col1.setColumnName("HISTORYDIFFID");/* No I18N */
                col1.setColumnAlias("HISTORYDIFFID");/* No I18N */
                col1.setTableAlias("WORKORDERHISTORYDIFF");/* No I18N */
                sql.addSelectColumn(col1);
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0).and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 0)));
                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = null;
                Statement stmt = null;
                ResultSet rs = null;
                String tmp = null;
                try {
                    conn = DBUtilities.getInstance().getConnection("Update Workorder");/* No I18N */
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    stmt = conn.createStatement();
                    String query = relapi.getSelectSQL(sql);
                    rs = stmt.executeQuery(query);
                    // The query gives one aggregate row, so tmp ends as the maximum id, or null if
                    // there is none.
                    while (rs.next()) {
                        tmp = rs.getString(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBUtilities.closeQuietly(rs);
                    DBUtilities.closeQuietly(stmt);
                    DBUtilities.closeQuietly(conn);
                }
                String currentV = (String) DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), tmp, 0), "CURRENT_VALUE");/* No I18N */
                Row updatedRow = new Row("WorkOrderHistoryDiff");/* No I18N */
                updatedRow.set("COLUMNNAME", "QUEUEID");/* No I18N */
                updatedRow.set("PREV_VALUE", currentV);/* No I18N */
                updatedRow.set("CURRENT_VALUE", null);/* No I18N */
                output.addRow(updatedRow);
            }
        }
        Boolean resUpdated, descUpdated;
        resUpdated = descUpdated = Boolean.FALSE;
        for (int i = 0; i < length; i++) {
            ActionInfo ai = (ActionInfo) actionList.get(i);
            Row modifiedRow = (Row) ai.getValue();
            List changedIndices = modifiedRow.getChangedColumnIndices();
            List columnList = modifiedRow.getColumns();
            // operation 3 is a delete
            if (3 == ai.getOperation() && modifiedRow.getTableName().equals("WorkOrder_Queue")) {
                continue;
            }
            // A row with no changed columns adds nothing to the history.
            if (changedIndices == null) {
                continue;
            }
            int length1 = changedIndices.size();
            for (int j = 0; j < length1; j++) {
                Integer changedColumn = (Integer) changedIndices.get(j);
                Object currentValue = modifiedRow.get(changedColumn.intValue());
                Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());
                Row updatedRow = new Row("WorkOrderHistoryDiff");/* No I18N */
                // Changed column indices start at 1 and the column list at 0, hence the minus one.
                String colName = (String) columnList.get(changedColumn.intValue() - 1);
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("DESCRIPTION")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder_Queue") && colName.equals("CREATEDTIME")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder_Queue") && colName.equals("UNPICKED_STATUS")) {//to exclude UNPICKED_STATUS from WorkOrderHistoryDiff
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("LAST_TECH_UPDATE")) {
                    continue;
                }
                // for prevent unwanted update in workorderhistorydiff table -Special Table
                if(modifiedRow.getTableName().equals("ONHOLDSCHEDULER")){
                    continue;
                }
                if (colName.equals("WORKORDERID")) {
                    continue;
                }
                if(colName.equals("CANCEL_REQUESTED_BY"))
                    {
                        continue;
                    }
                if(colName.equals("CANCEL_REQUESTED_TIME"))
                    {
                        continue;
                    }
                if (colName.equals("APPLIED_OPERATIONAL_HOURS")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderToDescription") && colName.equals("FULLDESCRIPTION")) {
                    // The description text is read from its attachment files, so the real old and
                    // new texts are compared. If a file is missing, the column value is kept.
                    Long newAttachmentId = (Long) modifiedRow.getLong("ATTACHMENTID");
                    Long oldAttachmentId = (Long) modifiedRow.getOriginalValue("ATTACHMENTID");
                    if (oldAttachmentId != null) {
                        try {
                            oldValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Old Description file not found");
                        }
                    }

                    if (newAttachmentId != null) {
                        try {
                            currentValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "New Description file not found");
                        }
                    }
                    // String.valueOf turns null into "null", so a null on both sides counts as
                    // unchanged.
                    if (String.valueOf(oldValue).equals(String.valueOf(currentValue))) {
                        continue;
                    }
                    else {
                        // The text itself is not stored in the diff. A placeholder marks that the
                        // history is kept in a file, and the flag feeds the missing-file marker at
                        // the end.
                        descUpdated = Boolean.TRUE; //Description is updated
                        currentValue = "#History_In_File#";
                        oldValue = "#History_In_File#";
                    }
                }
                if (modifiedRow.getTableName().equals("RequestResolution") && colName.equals("RESOLUTION")) {
                    // Nulls become empty strings so the toString comparison below cannot fail.
                    // Both empty means no diff.
                    if (oldValue == null) {
                        oldValue = "";
                    }
                    if (currentValue == null) {
                        currentValue = "";
                    }
                    Long newAttachmentId = (Long) modifiedRow.getLong("ATTACHMENTID");
                    Long oldAttachmentId = (Long) modifiedRow.getOriginalValue("ATTACHMENTID");
                    if (oldAttachmentId != null) {
                        try {
                            oldValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "Old Resolution file not found");
                        }
                    }

                    if (newAttachmentId != null) {
                        try {
                            currentValue = AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
                        }catch (Exception e) {
                            logger.log(Level.SEVERE, "New Resolution file not found");
                        }
                    }
                    if (oldValue.toString().equals(currentValue.toString())) {
                        continue;
                    }
                    else {
                        resUpdated = Boolean.TRUE; //Resolution is updated
                        currentValue = "#History_In_File#";
                        oldValue = "#History_In_File#";
                    }
                }
                // Attachment ids only point at description or resolution text. That change is
                // shown by the placeholder diff above.
                if (modifiedRow.getTableName().equals("WorkOrderToDescription") && colName.equals("ATTACHMENTID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("RequestResolution")
                        && (colName.equals("ATTACHMENTID") || colName.equals("LASTUPDATEDTIME"))) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderToAsset")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("ASSETID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrderToCI") && colName.equals("CIID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("SpaceToWorkOrderMapping")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("SPACEID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WO_MarkTechnician") && colName.equals("TECHID")) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("RequestResolver") && (colName.equals("TECHNICIANID") || "REQUESTID".equals(colName))) {
                    continue;
                }

                if (modifiedRow.getTableName().equals("RequestResolution")
                        && (colName.equals("LASTUPDATEDTIME") || "REQUESTID".equals(colName) || colName.equals("ATTACHMENTID"))) {
                    continue;
                }
                if (modifiedRow.getTableName().equals("WorkOrder") && (colName.equals("COMPLETEDTIME") || colName.equals("RESOLVEDTIME") || colName.equals("TIMESPENTONREQ"))) {
                    continue;
                }
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("CLOSEACCEPTED"))) {
                    continue;
                }
                /*
                 * Changes of the SLA violated technician or group are not
                 * recorded in the history diff.
                 */
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && (colName.equals("SLAVIOLATEDTECHNICIAN") || colName.equals("SLAVIOLATEDGROUP")))) {
                    continue;
                }
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && (colName.equals("FRSLAVIOLATEDTECHNICIAN") || colName.equals("FRSLAVIOLATEDGROUP")))) {
                    continue;
                }
                if ((modifiedRow.getTableName().equals("WorkOrderStates") && (colName.equals("CLOSE_COMMENTS")))) {
                    continue;
                }
                // if the workorder AUTOCLOSETIME changes then it should not enter in workorder history
                if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("AUTOCLOSETIME")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WorkOrderToFlowInstance"))
                    {
                        continue;
                    }
                // When the same update sets the status to Resolved, changes to the on-hold row are
                // left out of the history.
                if (modifiedRow.getTableName().equals("RequestOnHold") &&
                		input.containsTable("WorkOrderStates")) {
                	Long statusID = (Long) input.getFirstValue("WorkOrderStates", "STATUSID");
                	if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(statusID)){
                		continue; // to skip Onhold table update on request resolution
                	}
                }
                if(modifiedRow.getTableName().equals("WorkOrder") && colName.equals("HASRESOLUTIONATTACHMENT")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("EDITORID")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WorkOrder") && colName.equals("RECOMMEND_TEMPLATEID")) {
                    continue;
                }
                if (colName.equals("SERVICESLA_ASSOCIATION")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("WO_Group_OLA_Info")) {
                    continue;
                }
                if(modifiedRow.getTableName().equals("Request_UDF_Attributes")) {
                    continue;
                }
                
                if(modifiedRow.getTableName().equals("WorkOrder") && ( colName.equals("OLAID") || colName.equals("REOPENEDTIME")
                        || colName.equals("ACTUAL_SLA_RESOLUTION_TIME") || colName.equals("ACTUAL_SLA_RESPONSE_TIME") || colName.equals("TOTALUNASSIGNEDTIME") 
                        ||colName.equals("AGEAFTERVIOLATION") || colName.equals("ONHOLDTIME") || colName.equals("AGEAFTERSLARESPONSEVIOLATION"))){
                    continue;
                }
                //Logic to get the Name of the field if it is a UDF field
                boolean isEncrypted = false;
                // For user-defined fields the stored value is turned into a readable one, and the
                // column name is replaced by its alias. The ISFCR, APPR_STATUSID and EMAIL_CC
                // checks below then compare the alias.
                if (colName.indexOf("UDF") >= 0) { /* No I18N */
                    String tableName = modifiedRow.getOriginalTableName();

                    DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);

                    Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), colName, 0); //No I18N
                    String fieldType = (String) udfDO.getValue("ColumnAliases", "FIELD_TYPE", crit); /* No I18N */
                    Long referEntityID = (Long) udfDO.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", crit); /* No I18N */

                    if (fieldType.equals("Date/Time")) { /* No I18N */
                        if (oldValue != null) {
                            // Date/Time values are stored as epoch milliseconds in text form and
                            // are written as formatted dates.
                            oldValue = ServiceDeskUtil.getTimeAsString(null, new Long(oldValue.toString()), "-", "EEE, MMM d HH:mm:ss z yyyy"); /* No I18N */
                        }
                        if (currentValue != null) {
                            currentValue = ServiceDeskUtil.getTimeAsString(null, new Long(currentValue.toString()), "-", "EEE, MMM d HH:mm:ss z yyyy"); /* No I18N */
                        }
                    } else if (fieldType.equals("Pick List") || fieldType.equals("Radio")) { /* No I18N */
                        // Pick list and radio values are option ids. Without a referenced entity,
                        // the default request option entity gives the display value.
                        Entity referEntity = referEntityID == null ? Entity.getByName("request_option") : Entity.getById(referEntityID);
                        if (oldValue != null) {
                            oldValue = RequestUDFUtil.getInstance().getDisplayValueForOption(referEntity, (Long) oldValue);
                        }
                        if (currentValue != null) {
                            currentValue = RequestUDFUtil.getInstance().getDisplayValueForOption(referEntity, (Long) currentValue);
                        }
                    } else if (fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")) { /* No I18N */
                        // Multi-select and checkbox fields are never written to the diff.
                        continue;
                    }

                    colName = (String) udfDO.getValue("ColumnAliases", "ALIASNAME", crit); /* No I18N */
                    // This cast needs IS_ENCRYPTED to be set for the field. A null value would
                    // fail unboxing.
                    isEncrypted = (boolean)udfDO.getValue("ColumnAliases", "IS_ENCRYPTED", crit);
                }
                APIRequest apiRequest = APIContext.getAPIRequest();
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                // An FCR flag change made while replying to a request is not recorded.
                if(modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("ISFCR") && woTransObj.getIsFromReqReply()) {
                    continue;
                }
                
                if(colName.equals("APPR_STATUSID")) {
                    continue;
                }
                //do not add to the row when old value and current value both are empty or null
                if((oldValue!=null && !oldValue.equals("")) || (currentValue!=null && !currentValue.equals(""))){
                    updatedRow.set("COLUMNNAME", colName); /* No I18N */
                    // Encrypted fields and EMAIL_CC go to the encrypted value columns and leave
                    // PREV_VALUE and CURRENT_VALUE unset.
                    if(!isEncrypted && !colName.equals("EMAIL_CC")) {
                        updatedRow.set("PREV_VALUE", (oldValue == null) ? null : oldValue.toString()); /* No I18N */
                        updatedRow.set("CURRENT_VALUE", (currentValue == null) ? null : currentValue.toString()); /* No I18N */
                    }
                    else {
                        updatedRow.set("PREV_ENCRYPTED_VALUE", (oldValue == null) ? null : oldValue.toString()); /* No I18N */
                        updatedRow.set("CURRENT_ENCRYPTED_VALUE", (currentValue == null) ? null : currentValue.toString()); /* No I18N */
                    }
                    output.addRow(updatedRow);
                    // The SLA comment row is added only after an SLAID diff row, so it never
                    // appears without an SLA change.
                    if (colName.equals("SLAID") && extraDetails != null && extraDetails.containsKey("sla_update_comments")) {
                        String slaUpdateComments = (String) extraDetails.get("sla_update_comments");
                        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                        woHistoryDiffRow.set("COLUMNNAME", "sla_update_comments");
                        woHistoryDiffRow.set("CURRENT_VALUE",slaUpdateComments);
                        output.addRow(woHistoryDiffRow);
                    }
                }
            }
        }
        // On entry this key holds a set of field names. It is replaced by a string naming which
        // updated text lost its file. If no case matches, the set is left as it was.
        if (extraDetails != null && extraDetails.containsKey("DESC_HTML_FILE_MISSING")) {
            if (descUpdated || resUpdated) {
                HashSet<String> fields = (HashSet) extraDetails.get("DESC_HTML_FILE_MISSING");
                Boolean isDescFileMissed = fields.contains("description");
                Boolean isResFileMissed = fields.contains("content");
                if (descUpdated && resUpdated && isDescFileMissed && isResFileMissed) {
                    extraDetails.put("DESC_HTML_FILE_MISSING", "DESCRIPTION_RESOLUTION");
                } else if (descUpdated && isDescFileMissed) {
                    extraDetails.put("DESC_HTML_FILE_MISSING", "DESCRIPTION");
                } else if (resUpdated && isResFileMissed) {
                    extraDetails.put("DESC_HTML_FILE_MISSING", "RESOLUTION");
                }
            }
        }
    }
    /**
     * Compares the old and new space IDs and adds history rows to the caller's historyDO. Nothing
     * is written to storage here. A null array counts as empty.
     */
    public void updateHistory4WOToSpace(Long[] newSpaces, Long[] oldSpaces, Long woID, Long userID, DataObject historyDO)throws Exception{
        ArrayList<Long> newList=new ArrayList<Long>();
        ArrayList<Long> oldList=new ArrayList<Long>();
        if(newSpaces!=null){
            for (Long nl: newSpaces) {
                newList.add(nl);
            }
        }
        else{
            newSpaces=new Long [0];
        }
        if(oldSpaces!=null){
            for (Long ol: oldSpaces) {
                oldList.add(ol);
            }
        }
        else{
            oldSpaces=new Long [0];
        }
        // One timestamp is shared so every row from this change carries the same time.
        Long timeStamp = new Long(System.currentTimeMillis());
        // This branch runs only when all spaces were removed and none added. Two empty arrays fall
        // through to the else branch, which finds no differences and adds nothing.
        if(oldSpaces.length>0 && newSpaces.length==0){  // space association is set to null directly
            Row history4None=new Row("WorkOrderHistory");
            history4None.set("WORKORDERID", woID);
            history4None.set("OPERATIONOWNERID", userID);
            history4None.set("OPERATIONTIME",timeStamp);
            history4None.set("OPERATION", "SPACE_SET_TO_NULL");
            historyDO.addRow(history4None);
        }
        else {  // space association other than empty
            String addedSpaces ="";
            String deletedSpaces="";
            // Example: old [1,2] and new [2,3] give added "3" and deleted "1". A duplicate in
            // newSpaces is listed twice.
            for(Long term:newList){
                if(!oldList.contains(term)){
                    addedSpaces=addedSpaces+term.toString()+",";
                }
            }
            if(addedSpaces.length()>0){
                // Drops the trailing comma, so "3,4," becomes "3,4".
                addedSpaces=addedSpaces.substring(0, addedSpaces.length()-1);
                Row history4Add=new Row("WorkOrderHistory");
                history4Add.set("WORKORDERID", woID);
                history4Add.set("OPERATIONOWNERID", userID);
                history4Add.set("OPERATIONTIME",timeStamp);
                history4Add.set("OPERATION", "SPACE_ASSOCIATED");
                historyDO.addRow(history4Add);

                Row updatedRow = new Row("WorkOrderHistoryDiff");
                // The diff row points at its history row through HISTORYID.
                updatedRow.set("HISTORYID", history4Add.get("HISTORYID"));
                updatedRow.set("COLUMNNAME", "SPACEID");
                updatedRow.set("CURRENT_VALUE", addedSpaces);
                historyDO.addRow(updatedRow);
            }
            for(Long term:oldList){
                if(!newList.contains(term)){
                    deletedSpaces=deletedSpaces+term.toString()+",";
                }
            }
            if(deletedSpaces.length()>0){
                deletedSpaces=deletedSpaces.substring(0, deletedSpaces.length()-1);
                Row history4Del=new Row("WorkOrderHistory");
                history4Del.set("WORKORDERID", woID);
                history4Del.set("OPERATIONOWNERID", userID);
                history4Del.set("OPERATIONTIME",timeStamp);
                history4Del.set("OPERATION", "SPACE_DETACHED");
                historyDO.addRow(history4Del);
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("HISTORYID", history4Del.get("HISTORYID"));
                updatedRow.set("COLUMNNAME", "SPACEID");
                updatedRow.set("CURRENT_VALUE", deletedSpaces);
                historyDO.addRow(updatedRow);
            }
        }
    }

    public boolean requestHoldOperation(DataObject woDO, String operation,HttpServletRequest request,String stat) throws Exception
    {
    	return requestHoldOperation(null, woDO, operation, request, stat);
    }

    public boolean requestHoldOperation(Long workID,DataObject woDO, String operation,HttpServletRequest request,String stat) throws Exception
    {
    	return requestHoldOperation(workID, woDO, operation, request, stat, null);
    }
    
    /**
     * Hold adds an open RequestOnHold row, where an ENDTIME of 0 marks the hold as still open.
     * Unhold closes the oldest open hold and pushes the due times back by the working time spent
     * on hold. Returns false when woDO is empty or has no WorkOrder, when a hold is already open,
     * or when operation is neither "hold" nor "unhold". Exceptions are logged and rethrown.
     */
    public boolean requestHoldOperation(Long workID,DataObject woDO, String operation,HttpServletRequest request,String stat, DataObject dueBytimeLogDO) throws Exception
    {
        logger.log(Level.FINE," Start of requestHoldOperation Status={0}", stat);
        Long woID = null;
        boolean result=false;
        boolean isStatusMand=false;
        try
        {
            // The literal "Status" is mapped to the Open or Onhold status ID. Any other value must
            // be a numeric status ID, because new Long(stat) parses it later.
            if((stat!=null)&& stat.equals("Status"))
            {
                if((operation != null) && operation.equals("unhold"))
                {
                    stat = sdUtil.getStatusID("Open").toString();
                }
                else
                {
                    stat = sdUtil.getStatusID("Onhold").toString();
                }
            }
            String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
            if((statusChangeCommentMand!=null) && "true".equals(statusChangeCommentMand))
            {
                isStatusMand=true;
            }
            if(!woDO.isEmpty() && woDO.containsTable("WorkOrder"))
            {
                Row woRow = null;
                Row wosRow = null;

                // With no workID, the first WorkOrder and WorkOrderStates rows in woDO are used.
                if(workID==null){
                	woRow = woDO.getRow("WorkOrder");
                	wosRow=woDO.getRow("WorkOrderStates");
                }
                else{
                	Criteria cr1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID, 0);
                	Criteria cr2 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workID, 0);
                	woRow = woDO.getRow("WorkOrder", cr1);
                	wosRow=woDO.getRow("WorkOrderStates", cr2);
                }

                // These casts unbox, so a null in any of these columns throws
                // NullPointerException.
                boolean isOD = (Boolean) wosRow.get("ISOVERDUE"); 
                boolean isFrOD = (Boolean) wosRow.get("IS_FR_OVERDUE");
                boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                long dueByT = (Long) woRow.get("DUEBYTIME");
                Long siteId =  (Long)woRow.get("SITEID");
                // A due time of 0 or less means there is none. It is treated as overdue, so the
                // hold gets ISAFTEROVERDUE and a later unhold leaves the due times alone.
                if(dueByT <= 0)
                {
                    isOD = true;
                }
                Long groupId =null;
                if(woDO.containsTable("WorkOrder_Queue"))
                {
                    groupId = (Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                }
                Long prevCompletedTime = (Long) woRow.get("COMPLETEDTIME");
                String prevStatusID=null;
        		if(wosRow.get("STATUSID") !=null){
        			prevStatusID=((Long)wosRow.get("STATUSID")).toString();
        		}
        		// moving the request to the resolved state ends the hold
        		if((stat!=null) && stat.equals(sdUtil.getStatusID("Resolved").toString())){
                	operation="unhold";
                }
                // operation must be non-null here unless stat was the Resolved ID.
                if(operation.equals("hold"))////////////////////HOLD OPERATION OF REQUEST////////////////
                {
                	logger.log(Level.FINE,"requestHoldOperation >>>  operation hold  started ###");
                    result = true;
                    boolean isOnholdRowExist=false;
                    // The open-hold lookup needs a Long ID. Otherwise no open hold is assumed.
                    if(woRow.get("WORKORDERID") instanceof Long)
                    {
                    	Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"),woRow.get("WORKORDERID"), 0);
                        reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), 0L, 0));
                        isOnholdRowExist = !DataAccessUtil.getInstance().get("RequestOnHold", reqHoldCr).isEmpty();
                    }
                    // A second hold while one is open is refused and changes nothing.
                    if(isOnholdRowExist)
                    {
                    	return false;
                    }
                    Row reqHoldRow = new Row("RequestOnHold");
                    reqHoldRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                    // If the previous status was neither pending nor Resolved, the hold starts at
                    // COMPLETEDTIME rather than now.
                    if (prevStatusID!=null && !sdUtil.getIsPending(new Long(prevStatusID)) && !prevStatusID.equals(sdUtil.getStatusID("Resolved").toString())) 
            		{
            			reqHoldRow.set("STARTTIME", prevCompletedTime);
            		}
            		else
            		{
            		    reqHoldRow.set("STARTTIME", new Long(System.currentTimeMillis()));
            		}
                    if(isOD)
                    {
                        reqHoldRow.set("ISAFTEROVERDUE", true);
                    }
                    DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                    reqHoldDO.addRow(reqHoldRow);
                    // The row goes into the caller's woDO and is persisted with it, not here.
                    woDO.addRow(reqHoldRow);

                    wosRow.set("STATUSID", new Long(stat));
                    if(isStatusMand && request!=null && request.getParameter("desc")!=null)
            			addStatusCommentInfo(request.getParameter("desc").toString());
                    woDO.updateRow(wosRow);
                }
                else if(operation.equals("unhold"))
                {
                	woID = (Long)woRow.get("WORKORDERID");
                	Long slaID = (Long)woRow.get("SLAID");
                	// The SLA flags decide whether the delta ignores operational hours, holidays
                	// and weekends. With no SLA details, all three stay false.
                	HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
                	boolean isOverRideOH = false;
                	boolean isOverRideHolidays = false;
                	boolean isOverRideWeekends = false;
                	if(slaDetails != null)
                	{
                		isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                		isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                		isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                	}
                	ServiceDeskUtil.getInstance().getTimeZone(siteId);

                    logger.log(Level.FINE,"requestHoldOperation >>> UnHold operation starting #### for workorder: {0} slaID: {1}", new Object[]{woID, slaID});
                    result = true;
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
                    sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
                    // Ascending STARTTIME puts the oldest open hold first, so the delta covers the
                    // whole span since the hold began.
                    SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "STARTTIME"), true);
                    sq.addSortColumn(sc);
                    Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woID, 0);
                    reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), 0L, 0));
                    sq.setCriteria(reqHoldCr);
                    logger.log(Level.FINE,"SQL is : {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(sq)});
                    DataObject reqHoldDO = DataAccessUtil.getInstance().get(sq);
                    Boolean AfterOD = null;
                    long workingDelta = 0L;
                    JSONArray onHoldCalculation = new JSONArray();
                    if (reqHoldDO.containsTable("RequestOnHold"))
                    {
                        int noRows =  reqHoldDO.size("RequestOnHold");
                        Row reqHoldFirstRow = reqHoldDO.getFirstRow("RequestOnHold");
                        AfterOD = (Boolean) reqHoldFirstRow.get("ISAFTEROVERDUE");
                        long startTime = (Long) reqHoldFirstRow.get("STARTTIME");
                        long endTime = System.currentTimeMillis();
                        // Only working time counts. onHoldCalculation gathers the breakdown for
                        // the due-time log.
                        workingDelta = OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, groupId, isOverRideOH, isOverRideWeekends, isOverRideHolidays, null, onHoldCalculation);
                        reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                        removeOnHoldSchedule(woID);
                        reqHoldDO.updateRow(reqHoldFirstRow);
                        logger.log(Level.FINE, "updated reqHoldDO :{0}", new Object[]{reqHoldDO});
                        
                        logger.log(Level.FINE,"workingDelta---> {0} <---AfterOverDue---> {1}", new Object[]{workingDelta, AfterOD});
                        ResourcesUtil.getInstance().update(reqHoldDO);
                        // This runs after the oldest hold was saved with a nonzero ENDTIME, so
                        // reqHoldCr now matches only the other open holds and deletes them.
                        // Deleting before the update would remove the hold that was just closed.
                        if (noRows >1) 
                        {
                        	logger.log(Level.FINE, "REQUESTONHOLD Delete Criteria is {0}", new Object[]{reqHoldCr});
                        	ResourcesUtil.getInstance().delete(reqHoldCr);
                        }
                        
                    }
                    Long oldStatus = (Long)getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
                    // Due times are pushed back only when the hold began before overdue and the new or old status is a pending one.
                    if ((AfterOD == null || !AfterOD)&& workingDelta != 0 && (sdUtil.getIsPending(new Long(stat)) || sdUtil.getIsPending(oldStatus))) 
                    {
                    	Long dueByTime_Old = (Long)woRow.get("DUEBYTIME");
                    	Long resTime_Old = (Long)woRow.get("FR_DUETIME");
                    	Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
                    	logger.log(Level.FINE, " dueByTime_Old {0}", new Object[]{dueByTime_Old});
                    	// The resolution due time moves only with an SLA and a positive old due
                    	// time. findTime receives the old time and the working delta.
                    	if(slaID != null && dueByTime_Old > 0)
                    	{
                    		DataObject logDataObject = DataAccessUtil.getInstance().constructDataObject();
                    		Row dueRow = new Row("DueByTimeLog");
                    		JSONObject dueByTimeLog = new JSONObject();
                    		dueByTimeLog.put("onhold_calculation", onHoldCalculation);
                    		JSONObject slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaID, slaDetails, "SLA", siteId, null, isCatalogTemplate);
                    		dueByTimeLog.put("sla_details", slaDetailsData);
                    		woRow.set("DUEBYTIME", SLAUtil.getInstance().findTime(dueByTime_Old, workingDelta, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog));
                    		dueByTimeLog.put("old_duebyTime", dueByTime_Old);
                    		dueRow.set("TYPE", "SLA");
                    		dueRow.set("OPERATION", operation);
                    		dueRow.set("DUEBYTIME", woRow.get("DUEBYTIME"));
                    		dueRow.set("LOGJSON", dueByTimeLog);
                    		logDataObject.addRow(dueRow);
                    		// The log row goes to the caller's dueBytimeLogDO when one is given.
                    		// Otherwise it is handed to setDueByTimeLogToTrans.
                    		if(dueBytimeLogDO != null){
                    			dueBytimeLogDO.addRow(dueRow);
                    		} else{
                    			WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDataObject);
                    		}
                    	}
                    	// The first-response due time moves only when it is not already overdue,
                    	// is set, and has no response yet (RESPONDEDTIME 0). A null in these
                    	// columns throws on unboxing.
                    	if(!isFrOD && resTime_Old > 0 && respondedTime == 0)
                    	{
                    		DataObject logDataObjectForFr = DataAccessUtil.getInstance().constructDataObject();
                    		Row dueRowForFr = new Row("DueByTimeLog");
                            JSONObject dueByTimeLog = new JSONObject();
                    		dueByTimeLog.put("onhold_calculation", onHoldCalculation);
                    		JSONObject slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaID, slaDetails, "FR_SLA", siteId, null, isCatalogTemplate);
                    		dueByTimeLog.put("sla_details", slaDetailsData);
                    		woRow.set("FR_DUETIME", SLAUtil.getInstance().findTime(resTime_Old, workingDelta, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog));
                    		dueByTimeLog.put("old_fr_duebyTime", resTime_Old);
                    		dueRowForFr.set("TYPE", "FR_SLA");
                    		dueRowForFr.set("OPERATION", operation);
                    		dueRowForFr.set("DUEBYTIME", woRow.get("FR_DUETIME"));
                    		dueRowForFr.set("LOGJSON", dueByTimeLog);
                    		logDataObjectForFr.addRow(dueRowForFr);
                    		if(dueBytimeLogDO != null){
                    			woDO.addRow(dueRowForFr);
                    		} else{
                    			WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDataObjectForFr);
                    		}
                    	}
                    }
           			if(isStatusMand && request!=null && request.getParameter("desc")!=null)
            			addStatusCommentInfo(request.getParameter("desc").toString());
                    // The status is set after the due times are adjusted. Both rows are only
                    // updated in woDO, and the caller persists them.
                    wosRow.set("STATUSID", new Long(stat));
                    woDO.updateRow(woRow);
                    woDO.updateRow(wosRow);
                }
                // The attribute holds the final operation, which is "unhold" when stat was the
                // Resolved ID.
                if(request!=null)
                	request.setAttribute("reqHold", operation);
            }
        }
        catch(Exception e)
        {
            result = false;
            logger.log(Level.SEVERE,"  Exception while trying to hold/unhold request ",e);
            throw e;
        }
        logger.log(Level.FINE," End of requestHoldOperation ");
        return result;
    }
    public DataObject createHistory(DataObject woDO,Long userID,String operation,Long ownerID){
    	return createHistory(woDO, userID, operation, ownerID, null);
    }

    /**
     * Adds one WorkOrderHistory row per WorkOrderStates row in woDO. Returns null on any
     * exception, which is logged and not rethrown. Also returns null when an ASSIGN keeps the same
     * owner, and one such row suppresses the history for all rows.
     */
    public DataObject createHistory(DataObject woDO,Long userID,String operation,Long ownerID, String desc){
        try {
            logger.log(Level.FINE,"operation: {0} ownerID: {1}",new Object[]{operation,ownerID});
            Boolean logHistory=true;
            Iterator it =woDO.getRows("WorkOrderStates");
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            while(it.hasNext()){
                Row row = (Row)it.next();
                Row historyRow=new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", row.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID", userID);
                historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", operation);
                historyRow.set("DESCRIPTION", (desc==null)? null:desc);
                historyDO.addRow(historyRow);
                if(operation.equals("ASSIGN")){
                    // getOriginalValue gives the owner before the pending change, so the diff
                    // holds both the previous and the new value.
                    Long oldOwner=(Long)row.getOriginalValue("OWNERID");
                    logger.log(Level.FINE,"oldOwner == {0}",new Object[]{oldOwner});
                    if(oldOwner!=null && oldOwner.equals(ownerID)){
                        logHistory=false;
                    }
                    else{
                        Row diffRow=new Row("WorkOrderHistoryDiff");
                        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                        diffRow.set("COLUMNNAME", "OWNERID");
                        diffRow.set("CURRENT_VALUE", (ownerID==null)? null:ownerID.toString());
                        diffRow.set("PREV_VALUE", (oldOwner==null)? null:oldOwner.toString());
                        historyDO.addRow(diffRow);
                    }
                }
                if(operation.equals("CLOSE") || operation.equals("COMPLETED")){
                    // CLOSE, COMPLETED and RESOLVED need a non-null ownerID and an original
                    // STATUSID. Otherwise the exception is caught and null is returned.
                    Long statID=new Long(row.getOriginalValue("STATUSID").toString());
                    Row closediffRow=new Row("WorkOrderHistoryDiff");
                    closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    closediffRow.set("COLUMNNAME", "STATUSID");
                    closediffRow.set("CURRENT_VALUE",ownerID.toString());
                    closediffRow.set("PREV_VALUE",statID.toString());
                    historyDO.addRow(closediffRow);
                 }
                if(operation.equals("RESOLVED")){
                  Long resstatID=new Long(row.getOriginalValue("STATUSID").toString());
                  Row resdiffRow=new Row("WorkOrderHistoryDiff");
                    resdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    resdiffRow.set("COLUMNNAME", "STATUSID");
                    resdiffRow.set("CURRENT_VALUE",ownerID.toString());
                    resdiffRow.set("PREV_VALUE",resstatID.toString());
                    historyDO.addRow(resdiffRow);
                 }
            }
            if(logHistory){
                logger.log(Level.FINE,"History of Request Assignment is going to be logged {0}",new Object[]{historyDO});
                return historyDO;
            }
            else{
                logger.log(Level.FINE,"not logging history. assigned to same user");
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE," Exception while creating workorder history.",ee);
        }
        return null;
    }

    /**
     * True only when a Queue_Technician row links both IDs. A null argument or a failed query
     * gives false.
     */
    public boolean checkQueueTech(Long queueID,Long techID){
        boolean check = false;
        try{
            if(techID!=null && queueID!=null){
                Criteria criteria=new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID,0);
                criteria=criteria.and(new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),techID,0));
                DataObject dObj = DataAccessUtil.getInstance().get("Queue_Technician", criteria);
                if(dObj.containsTable("Queue_Technician")){
                    check = true;
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
        }
        return check;
    }
   

   /**
    * A null criteria matches everything. Leaf nodes are tested against rows of the data object,
    * and branches are combined with AND or OR.
    */
   public boolean matchesRule(DataObject dataObject, Criteria criteria) throws Exception {
      if (criteria == null) {
         return true;
      }
      Criteria lc = criteria.getLeftCriteria();
      Criteria rc = criteria.getRightCriteria();
      if (lc == null && rc == null) { //it is a leaf node
         // A queue test with comparator 0 and a null value matches only when the data object has
         // no WorkOrder_Queue rows. With a non-null value it falls through to the checks below.
         if (criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID") && (criteria.getComparator() == 0)) { 
            if (criteria.getValue() == null) {
               return !dataObject.containsTable(criteria.getColumn().getTableAlias());
            }
         } else if (criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME") && criteria.getValue() ==null) {
				// For a null department value, comparator 0 matches a department named "None" in
				// any case, and comparator 1 matches any other name. Other comparators fall
				// through to the generic lookup.
				Row deptRow = dataObject.getRow("DepartmentDefinition");
				String deptName = (String) deptRow.get("DEPTNAME");
				if(criteria.getComparator() == 0){
					return "None".equalsIgnoreCase(deptName);
				}
                if(criteria.getComparator() == 1){
					return !"None".equalsIgnoreCase(deptName);
				}
		 }
          if ((criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID"))
              || (criteria.getColumn().getTableAlias().equals("WorkOrder") && 
                        criteria.getColumn().getColumnName().equals("REQUESTERID")
                 )) { 
             Object value = criteria.getValue();
             if (value != null && value instanceof DerivedColumn) {
                DerivedColumn queueDefDerivedCol = (DerivedColumn) value;
                SelectQueryImpl subQuery = (SelectQueryImpl) queueDefDerivedCol.getSubQuery();
                if (subQuery != null) {
                   // From here on, criteria is the subquery's criteria and not the outer one. A
                   // subquery leaf that is not a null QUEUEID/QUEUENAME test falls through to the
                   // row lookup below, using the subquery's own column and table alias.
                   criteria = subQuery.getCriteria();
                   if (criteria == null) {
                      return true;
                   }
                   Criteria lcSubQuery = criteria.getLeftCriteria();
                   Criteria rcSubQuery = criteria.getRightCriteria();
                   if (lcSubQuery != null || rcSubQuery != null) {
                      return matches(dataObject, criteria);
                   }
                   if (criteria.getValue() == null && (
                        	criteria.getColumn().getColumnName().equals("QUEUEID") || 
                        	criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
                      if (criteria.getComparator() == 0) {
                         return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                      }
                      if (criteria.getComparator() == 1) {
                         return dataObject.containsTable(criteria.getColumn().getTableAlias());
                      }
                   }
                }
             }
          }
          String columnName = criteria.getColumn().getColumnName(); 
          // This check runs after the subquery unwrapping, so it also applies to a subquery leaf
          // on TO_CC_BCC.
          if(columnName.equals("TO_CC_BCC")) //$NON-NLS-1$
          {
        	  return true;   //a condition on to_cc_bcc alone always counts as a match
          }
          logger.log(Level.FINE, "  columnName: {0}", columnName);
          String tableName = criteria.getColumn().getTableAlias();
          // If the first lookup fails with DataAccessException, it is tried once more. A criteria
          // with a non-null value is rebuilt from its string form, without table qualification. A
          // null-valued criteria is retried unchanged. A second failure propagates to the caller.
          try {
			return isTableRowPresentForCriteria(dataObject, criteria, tableName);
		} catch(DataAccessException ignore) {
			if(criteria.getValue() != null) {
				criteria = new Criteria(criteria.toString(), false); // Second argument is to not make table name qualified
		    }
			return isTableRowPresentForCriteria(dataObject, criteria, tableName);
		}         
      }
      else {       		
	      String oper = criteria.getOperator();
	      // The operator must equal " AND " exactly, spaces included. Any other operator is
	      // treated as OR.
	      if (oper.equals(" AND ")) {
               if((lc != null && rc != null) && (lc.getColumn() != null && rc.getColumn() != null))
               {
               	String lcColumnName = lc.getColumn().getColumnName();
               	String rcColumnName = rc.getColumn().getColumnName();
               	// The TO_CC_BCC and RECIPIENT_EMAIL pair is checked as one joined criteria in a
               	// single row lookup, so both conditions must hold on the same row. Two separate
               	// checks could each be met by different rows.
               	if(lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL") //$NON-NLS-1$ //$NON-NLS-2$
               			|| (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC")) ){ //$NON-NLS-1$ //$NON-NLS-2$
               		//for a negated recipient email condition joined with to_cc_bcc, the positive form is checked and the result inverted
               		boolean negate = false;
               		if(ServiceDeskUtil.isMSPOrSCP())
               		{
               			// In MSP/SCP, a comparator 3 on the email side is flipped to its negation
               			// and the lookup result is inverted afterwards. Only one side is flipped,
               			// and the left side is checked first.
               			if(lcColumnName.equals("RECIPIENT_EMAIL") && lc.getComparator() == 3){
               				lc = lc.negate();
               				negate = true;
               			}
               			else if(rcColumnName.equals("RECIPIENT_EMAIL") && rc.getComparator() == 3){
               				rc = rc.negate();
               				negate = true;
               			}
               		}
               		Criteria joinedCrit = lc.and(rc);
               		// The lookup table is taken from the left criteria's alias, whichever column
               		// it holds.
               		String tableName = lc.getColumn().getTableAlias();
               		if(ServiceDeskUtil.isMSPOrSCP() && negate)
                       return !isTableRowPresentForCriteria(dataObject,joinedCrit, tableName);
                    else
                       return isTableRowPresentForCriteria(dataObject,joinedCrit, tableName);
               	}
               	else
	              return matches(dataObject, lc) && matches(dataObject, rc);
               }
               else
                   return matches(dataObject, lc) && matches(dataObject, rc);
	      }
	      else {
	         return matches(dataObject, lc) || matches(dataObject, rc);
	      }
      }
      
   }

	protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
		logger.log(Level.FINE, "  tableName: {0}", tableName);
	    logger.log(Level.FINE, "  dataObject {0}", dataObject);
	    logger.log(Level.FINE, "  criteria {0}", criteria);
	    logger.log(Level.FINE, "  getRow {0}", dataObject.getRow(tableName, criteria));
		return (dataObject.getRow(tableName, criteria) != null);
	}
	
	public static String formatDigit(String value, int fraction_digits)
	{
		if (value == null)
			value = "0";

		
		// A null value is formatted as zero. Non-numeric text throws NumberFormatException. The
		// digit count is both the minimum and the maximum, and grouping follows the default
		// locale. For example, "1234.5" with 2 gives "1,234.50" in a US locale.
		double d = Double.parseDouble(value);
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(fraction_digits);
		fmt.setMinimumFractionDigits(fraction_digits);
		return fmt.format(d);
	}
    	
	/* function name: setFields
	 * purpose: sets the mandatory, non editable and non viewable fields of the request form in the request
	 */	
	public void setFields(HttpServletRequest request)
	{
		Hashtable hs =new  Hashtable();
		TreeSet mandatorySet= new TreeSet();
		TreeSet editableSet= new TreeSet();		
		TreeSet viewableSet= new TreeSet();	
		 com.adventnet.ds.query.Criteria formCriteria = new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"WorkOrder",0);
         com.adventnet.ds.query.Criteria mandatory= new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","MANDATORY"),Boolean.valueOf(true),0);
         // Rows with EDIT false are selected, so editableSet holds the non-editable fields. The
         // same holds for VIEWABLE and viewableSet.
         com.adventnet.ds.query.Criteria editable= new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","EDIT"),Boolean.valueOf(false),0);                
         com.adventnet.ds.query.Criteria viewable= new com.adventnet.ds.query.Criteria(Column.getColumn("Form_Customizer","VIEWABLE"),Boolean.valueOf(false),0);

		try{
			logger.log(Level.FINE,"in setFields try block: ##############");
			// All three sets are filtered from one fetch of the WorkOrder form rows. The TreeSets
			// keep field names sorted and drop duplicates.
			DataObject dobj1 = DataAccessUtil.getInstance().get("Form_Customizer",formCriteria);
			Iterator list1 = dobj1.getRows("Form_Customizer",mandatory);			
				while(list1.hasNext())
				{
					Row r=(Row)list1.next();
					String s=(String)r.get("FIELD_NAME");
					mandatorySet.add(s);
				}
			Iterator list2 = dobj1.getRows("Form_Customizer",editable);			
				while(list2.hasNext())
				{
					Row r=(Row)list2.next();
					String s=(String)r.get("FIELD_NAME");
					editableSet.add(s);
				}
			Iterator list3 = dobj1.getRows("Form_Customizer",viewable);			
				while(list3.hasNext())
				{
					Row r=(Row)list3.next();
					String s=(String)r.get("FIELD_NAME");
					viewableSet.add(s);
				}
			request.setAttribute("mandatoryFields",mandatorySet);
			request.setAttribute("nonEditableFields",editableSet);
			request.setAttribute("nonViewableFields",viewableSet);
		}
		catch(Exception ex)
		{
			// On any failure no attribute is set, so the page sees none of the three sets.
			logger.log(Level.SEVERE,"in setFields ",ex);
		}
	}

    public Long createReqFromSReq(Long sReqID,HttpServletRequest request) throws Exception{
    	 Long woID = PMTaskUtil.getInstance().createReqFromSReq(sReqID);
    	 return woID;
     }
    
    public String getMaintenanceErrorLogMessage(Long sReqID,int errorCode,String msg){
    	try{
    		return PMTaskUtil.getInstance().getErrorLogMessage(sReqID,errorCode,msg);
    	}catch(Exception e){
    		logger.log(Level.SEVERE,"Exception while trying to get error message for Scheduled Request:",e);
    		// On failure the caller's own message is returned unchanged.
    		return msg;
    	}
    	
    }
    
    public List getApproversForScheduleRequest(Long sReqID) throws Exception{
    	List<String> approversForRequest = null;
    	
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
    	sql.setCriteria(new Criteria(Column.getColumn("SApprovalDetails", "WOID"), sReqID, 0));
    	sql.addSelectColumn(Column.getColumn("SApprovalDetails", "*"));
    	DataObject apprDO = DataAccessUtil.getInstance().get(sql);
    	// The result is null, not an empty list, when there are no approval rows. Role approvers
    	// get the suffix "_orgRoleId" so they can be told apart from user ids.
    	if(apprDO.containsTable("SApprovalDetails")){
    		approversForRequest = new ArrayList<String>();
    		Iterator iter = apprDO.getRows("SApprovalDetails");
    		while(iter.hasNext()){
    			Row row = (Row)iter.next();
    			if(row.get("USERID") != null ){
    				approversForRequest.add(row.get("USERID").toString());
    			}
    			else{
    				approversForRequest.add(row.get("ORGROLEID").toString()+"_orgRoleId");
    			}
    		}
    	}
    	return approversForRequest;
    }

    public void notifySystemError(String title,String content)
	{
      notifySystemError(title,content,"System Error Notification");
    }
/**
 * Method to notify system error to the users configured in the system.
 * @param errorTitle
 * @param message_content
 * @param header_content
  */
  public void notifySystemError(String errorTitle, String message_content, String header_content)
    {
        // All failures are logged at FINE and swallowed, so the caller never learns whether mail
        // was sent. Mail goes out only when EmailSystemError is "on", in any case.
        logger.log(Level.FINE, "notifySystemError called");

        String toAddress = null;
        String messageID = null;
        String title = "SDP Notification: " + errorTitle;
        if (ServiceDeskUtil.isMSPLicense()) {
           title = "SDP MSP Notification: " + errorTitle;
        }
        else if (ServiceDeskUtil.isSCPLicense()) {
           title = "SCP Notification: " + errorTitle;
        }

        String header = "Product Name : "+SDDataManager.getInstance().getProductName();
        header+="<br>Build No. : "+SDDataManager.getInstance().getBuildNumber();
        header+="<br><p>            "+header_content+"\t\t\t\t\t</p><hr><br>";
        String footer = "<br><br><hr><br>";
        if (ServiceDeskUtil.isMSPLicense()) {
           footer +="Mail your Queries at msp-support@vendor.example<br>";
        }
        else if (ServiceDeskUtil.isSCPLicense()) {
            footer +="Mail your Queries at scp-support@vendor.example<br>";
        }
        else {
            footer +="Mail your Queries at support@vendor.example<br>";
        }
        String content = header + message_content + footer;
      
      try {
        Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SystemErrorNotification",0);
        Criteria crEscID = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID",0);
        Criteria crEmail = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"),"EmailSystemError",0);

        DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig",cr);
        if(globalconfDO.isEmpty()){
          logger.log(Level.FINE, "System is not configured to notify anyone on system errors.");
          return;
        }
        Row emailRow = globalconfDO.getRow("GlobalConfig",crEmail);
        String toNotify = (String)emailRow.get("PARAMVALUE");
        if(toNotify != null && toNotify.equalsIgnoreCase("on")){
          Row gcrow = globalconfDO.getRow("GlobalConfig",crEscID);
          // The escalation id is stored as text and parsed here.
          Long escToID = new Long((String)gcrow.get("PARAMVALUE"));
          logger.log(Level.FINE, "calling escalation ID {0}", escToID);
          Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
          Enumeration en=hash.keys();
          logger.log(Level.FINE, " hash {0}", hash);
          // Addresses are joined with commas, so users a and b give "a,b". If the map is empty,
          // the address stays null.
          for(;en.hasMoreElements();)
          {
            Long temp = (Long)en.nextElement();
            if(toAddress != null)
            {
              toAddress+=","+(String)hash.get(temp);
            }
            else
            {
              toAddress=(String)hash.get(temp);
            }
          }
          messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content,null);
          NotificationFactory.getInstance().populateNotificationTable(new Long(1), null,title,content,"",messageID,toAddress,null,null,null, "Request");
        }
        else{
          logger.log(Level.FINE, "toNotify is off. No Notification send");
          return;
        }        
      } catch(Exception nsee){
        logger.log(Level.FINE, "Exception while notifuing system error {0}", nsee);
      }
   }

    public SelectQuery getSelectQuery(String viewName,Long userID,HashMap hash) throws Exception
    {
      return getSelectQuery(null,viewName,userID,hash); 
    }
   
    public SelectQuery getSelectQuery(String globalViewName, String viewName,Long userID,HashMap hash) throws Exception
    {
      return getSelectQuery(globalViewName,viewName,null,userID,hash, null); 
    }      
   
   
    public SelectQuery getSelectQuery(String globalViewName, String viewName,String fromModule,Long userID,HashMap hash, HttpServletRequest request) throws Exception
    {
  // Returns null for a null view name. Each view fills the placeholder values its query expects,
  // and most views need only USER_ID.
  if(viewName == null)
   return null;
    
  HashMap values=new HashMap();
  logger.log(Level.FINE, "UserID : {0}", userID);

  if(viewName.equals("Open_User") || viewName.equals("MyOpen_Or_Unassigned"))
   {
     values.put("USER_ID",userID);
   }    
  else if(viewName.equals("Onhold_User"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Closed_User"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("All_User"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Open_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Waiting_Update"))
   {
     values.put("USER_ID",userID);
   } 
   else if(viewName.equals("Updated_By_Me"))
   {
     values.put("USER_ID",userID);
   } 
  else if(viewName.equals("Onhold_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Overdue_Requester") || viewName.equals("OverdueOpen_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Closed_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("All_Requester"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System") || viewName.equals("OLA_Overdue_System") || viewName.equals("OLA_Overdue_Open_System"))
   {
      // TIMEFACTOR is the current time in epoch milliseconds.
      long timeMillis=new java.util.Date().getTime() ;
      values.put("TIMEFACTOR",new Long(timeMillis));
   }
  else if(viewName.equals("Group_OLA_Overdue"))
   {
     values.put("USER_ID",userID);
   }
  else if(viewName.equals("Overdue_System_Today") || viewName.equals("OLA_Overdue_System_Today"))
   {
	Calendar cal =new GregorianCalendar(Locale.US);
	int day=cal.get(Calendar.DATE);
	int month=cal.get(Calendar.MONTH);
      	int year=cal.get(Calendar.YEAR);
	Calendar cal1 =new GregorianCalendar(Locale.US);
	Calendar cal2 =new GregorianCalendar(Locale.US);
	// Dashboard branch: when a "min" attribute is present, the end time is now plus that many
	// minutes. Because Calendar is lenient, minutes past 59 roll into the next hour, so 10:50 plus
	// 30 gives 11:20. Seconds and milliseconds keep the current values. The start time stays at
	// the current instant, not midnight. Without "min", both times are the current instant. A
	// non-null request is required here.
	if(fromModule != null && "Dashboard".equals(fromModule))
	{
		int min=cal.get(Calendar.MINUTE);
		int hour=cal.get(Calendar.HOUR_OF_DAY);
		String minutes = (String)request.getAttribute("min");
		if(minutes != null)
		{
			min += Integer.parseInt(minutes);
			cal1.set(year,month,day,hour,min);
		}
	}
	else
	{
		// The day spans 00:00:00 to 23:59:59 in the default time zone. Milliseconds are not reset,
		// so both ends carry the creation millisecond.
		cal1.set(year,month,day,23,59,59);
		cal2.set(year,month,day,0,0,0);
	}
	java.util.Date dt1=cal1.getTime();
	long timeMillis= dt1.getTime();
      values.put("ENDTIME",new Long(timeMillis));
	java.util.Date dt2=cal2.getTime();
	long timeMillis1= dt2.getTime();
      values.put("CURRENTTIME",new Long(timeMillis1));
   }
  else if(viewName.equals("Overdue_User"))
   {
      long timeMillis=new java.util.Date().getTime() ;
      values.put("TIMEFACTOR",new Long(timeMillis));
      values.put("USER_ID",userID);

   }
  else if(viewName.equals("Due_Today_User"))
   {
	Calendar cal =new GregorianCalendar(Locale.US);
        int day=cal.get(Calendar.DATE);
        int month=cal.get(Calendar.MONTH);
	int year=cal.get(Calendar.YEAR);
	Calendar cal1 =new GregorianCalendar(Locale.US);
	cal1.set(year,month,day,23,59,59);
     	java.util.Date dt1=cal1.getTime();
	long timeMillis= dt1.getTime();
      	values.put("ENDTIME",new Long(timeMillis));
      	Calendar cal2 =new GregorianCalendar(Locale.US);
	cal2.set(year,month,day,0,0,0);
     	java.util.Date dt2=cal2.getTime();
	long timeMillis1= dt2.getTime();
      	values.put("CURRENTTIME",new Long(timeMillis1));
        values.put("USER_ID",userID);
   }
   else if("All_Requests".equals(viewName) || "All_Completed".equals(viewName))
   {
	// In MSP/SCP, the date range is added only when a "day" attribute is present.
	if(fromModule != null && "Dashboard".equals(fromModule) && (!ServiceDeskUtil.isMSPOrSCP() || request.getAttribute("day") != null))
	{
            addDateRangeBasedOnDay(request, values);
	}
    }

   else if(viewName.equals("SearchNWorkOrder"))
   {
      // The caller's map is passed through as is and may be null.
      values = hash;
   }
   else if(viewName.equals("All_Pending_User") || viewName.equals("All_Completed_User") || viewName.equals("All_Pending_Requester") || viewName.equals("All_Completed_Requester") || viewName.equals("All_Pending_Requests_Tasks_User"))
   {
     values.put("USER_ID",userID);
   }
   else if(viewName.endsWith("_QUEUE"))
   {
	// The caller's map is reused and filled in place, so the caller sees these keys. The queue
	// name is the text before the last "_QUEUE", so "Network_QUEUE" gives "Network". ALL_QUEUE
	// gets no QUEUENAME.
	values = hash;
	if(values == null)
	 values = new HashMap();

	if(!viewName.equals("ALL_QUEUE"))
	{
             values.put("QUEUENAME",viewName.substring(0,viewName.lastIndexOf("_QUEUE")));
	}
     	values.put("USER_ID",userID);

   }
   else if(viewName.endsWith("_Department"))
   {
	Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);

     	values.put("USER_ID",userID);
     	values.put("DEPT_ID",deptID);
   }
   else if(viewName.endsWith("_site") || viewName.equals("All_Site"))
   {
	Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
	Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);

     	values.put("USER_ID",userID);
     	values.put("SITE_ID",siteID);
   }
	else if(ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account"))
	{
		// The _Account suffix is handled only in MSP/SCP. Elsewhere such views get no placeholders
		// from this chain.
		updateValuesForAccountFilterInRequest(userID, values);
	}
	else if((!ServiceDeskUtil.isMSPOrSCP() || shareRequestToRequester()) && (viewName.indexOf("Share_") == 0))
	{
		values.put("USER_ID",userID);
	}

	// These additions run after the chain above and add to whatever values it set.
	if(("Requests_All".equals(viewName) || "All_Site".equals(viewName) || "All_Department".equals(viewName) || "All_Requester".equals(viewName) || "All_Completed_Requester".equals(viewName) || "Completed_site".equals(viewName) || "Completed_Department".equals(viewName) || "Completed_All".equals(viewName)) && (fromModule != null && "Dashboard".equals(fromModule)))  //No I18N
	{
		addDateRangeBasedOnDay(request, values);
 	} 	
	
	if(("Pending_site".equals(viewName) || "Pending_Department".equals(viewName) || "Pending_All".equals(viewName) || "All_Pending_Requester".equals(viewName)) && request != null)
	{
		Object overdueToday = request.getAttribute("overdueToday");
		if(overdueToday != null && (Boolean)overdueToday)
		{
			addDateRangeBasedOnMin(request, values);
		}
	}

	if(ServiceDeskUtil.isMSPOrSCP() && ("All_Pending".equals(viewName) || "All_Completed".equals(viewName)) && (fromModule != null && "Dashboard".equals(fromModule)) && request.getAttribute("isBD") != null) //No I18N
	{
		// With isBD set, both times come from request attributes as strings. They must be numeric,
		// or the Long constructor throws.
		values.put("ENDTIME",new Long((String)request.getAttribute("ENDTIME")));
		values.put("CURRENTTIME",new Long((String)request.getAttribute("CURRENTTIME")));
	}

     SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName,viewName,fromModule,values, request);
  String[] joinColumnName = {"WORKORDERID"};
  logger.log(Level.FINE, "SelectQuery framed for fetching Request view : {0} is {1}", new Object[]{viewName,sq});


  // The modified query is what is returned. The SQL string is built only for the log line.
  SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
  String sql = RelationalAPI.getInstance().getSelectSQL(qry);

  logger.log(Level.FINE, "SELECT QUERY IS >>> {0}", sql);
	return qry;
  
  }

	/**
	 * The same as the Dashboard branch for the "today" views. The end time is now plus the "min"
	 * minutes, and the start time is the current instant. If "min" is absent, both are the current
	 * instant.
	 */
	private void addDateRangeBasedOnMin(HttpServletRequest request, HashMap values) {
		Calendar cal =new GregorianCalendar(Locale.US);
		int day=cal.get(Calendar.DATE);
		int month=cal.get(Calendar.MONTH);
		int year=cal.get(Calendar.YEAR);
		Calendar cal1 =new GregorianCalendar(Locale.US);

		Calendar cal2 =new GregorianCalendar(Locale.US);

		int min=cal.get(Calendar.MINUTE);
		int hour=cal.get(Calendar.HOUR_OF_DAY);
		String minutes = (String)request.getAttribute("min");
		if(minutes != null) 
		{
			min += Integer.parseInt(minutes);
			cal1.set(year,month,day,hour,min);
		}

		java.util.Date dt1=cal1.getTime();
		long timeMillis= dt1.getTime();
		values.put("ENDTIME",new Long(timeMillis));

		java.util.Date dt2=cal2.getTime();
		long timeMillis1= dt2.getTime();
		values.put("CURRENTTIME",new Long(timeMillis1));
	}

    // Puts the start time and end time of the requested day range into values
    private void addDateRangeBasedOnDay (HttpServletRequest request, HashMap values) {
        Calendar cal = new GregorianCalendar(Locale.US);
        // "day" must be a numeric string. A missing or non-numeric attribute makes parseInt throw
        // NumberFormatException. "year" and "dayCnt" have the same rule.
        int i = Integer.parseInt((String) request.getAttribute("day"));
        String dayCount = (String)request.getAttribute("dayCnt");
        Calendar cal1 = new GregorianCalendar(Locale.US); //For End Time
        Calendar cal2 = new GregorianCalendar(Locale.US); //For Current Time
        if (dayCount != null) {
            int dayCnt = Integer.parseInt(dayCount);
            int year = Integer.parseInt((String) request.getAttribute("year"));
            cal.set (Calendar.DAY_OF_YEAR, i);
            cal.set(Calendar.YEAR, year);
            int day = cal.get (Calendar.DAY_OF_MONTH);
            int month = cal.get (Calendar.MONTH);
            year = cal.get (Calendar.YEAR);
            // Despite the "CURRENTTIME" key used below, this value is the start of the range at
            // 00:00:00 of the first day.
            cal2.set(year, month, day, 0, 0, 0);
            // The first day already counts as one, so only dayCnt-1 days are added. Starting on
            // day 10 with dayCnt 3 gives an end on day 12 at 23:59:59.
            cal.add(Calendar.DAY_OF_YEAR,dayCnt-1); //subracting 1 for not counting the second day onwards.
            day = cal.get (Calendar.DAY_OF_MONTH);
            month = cal.get (Calendar.MONTH);
            year = cal.get (Calendar.YEAR);
            cal1.set(year, month, day, 23, 59, 59);
        }
        else {
            // Without dayCnt, "day" means days back from today, and the range covers that single
            // day from 00:00:00 to 23:59:59.
            cal.add(Calendar.DAY_OF_YEAR,- i);
            int day = cal.get (Calendar.DAY_OF_MONTH);
            int month = cal.get (Calendar.MONTH);
            int year = cal.get (Calendar.YEAR);
            cal1.set(year, month, day, 23, 59, 59);
            cal2.set(year, month, day, 0, 0, 0);
        }
        Date dt1 = cal1.getTime();
        long timeMillis = dt1.getTime();
        // Calendar.set with explicit fields leaves MILLISECOND at the current clock value, so both
        // bounds are truncated to whole seconds here. For example, 1718000123456 becomes
        // 1718000123000.
        timeMillis = (timeMillis/1000)*1000;
        values.put("ENDTIME", new Long(timeMillis));
        Date dt2 = cal2.getTime();
        long timeMillis1 = dt2.getTime();
        timeMillis1 = (timeMillis1/1000)*1000;
        values.put("CURRENTTIME", new Long(timeMillis1));
    }

    //Generates a HashMap with display names as keys and column names as values or vice versa, based on input order.
    public HashMap getUDFAliasesMap(Boolean order)
    {
        DataObject daob=null;
        HashMap udfAliases=null;
        // A null order returns null without querying.
        if(order == null)
        {
            return null;
        }
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");

        if(!order){
             // Only the column-to-alias map (order false) is read from and stored in the cache.
             // The alias-to-column map is rebuilt from the database on every call.
             udfAliases =  (HashMap)CacheManager.getCacheRepository().getFromCache("WorkOrder_ColumnAliases", tableNames,true);
        }

        if(udfAliases == null) {
            logger.log(Level.FINE, "Cache does not have udfAliases MAP");
            try{
                SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
                // Limits the rows to the tables that hold UDF columns.
                Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),RequestUDFUtil.getInstance().getUDFTableList(true ,false, true, true).toArray(),8);
                sql.setCriteria(c);
                daob = DataAccessUtil.getInstance().get(sql);
            }catch(Exception daobExp)
            {
                 logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object", daobExp);
            }
            try{
                udfAliases = new HashMap();
                Iterator additional_fields;
                additional_fields = daob.getRows("ColumnAliases");
                while (additional_fields.hasNext()) {
                    Row UDFRow = (Row) additional_fields.next();
                    // If two rows share a key, the later row overwrites the earlier one.
                    if(order){
                        //Generating a map in which keys will be display names and values will be column names.
                        udfAliases.put(UDFRow.get("ALIASNAME"),UDFRow.get("COLUMNNAME"));
                    }else if(!order){
                        //Generating a map in which keys will be column names and values will be display names.
                        udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
                    }
                }
                logger.log(Level.FINE, "Order "+order+" udfAliases is {0} ",udfAliases);
            }
            catch(Exception initudfexp){
                 logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
            }

            // The cache entry is tied to the ColumnAliases table.
            if(!order){
                logger.log(Level.FINE, "Going to add the column aliases cache : {0}", udfAliases);
                CacheManager.getCacheRepository().addToCache("WorkOrder_ColumnAliases", udfAliases, tableNames);
            }
        }
    return udfAliases;
}

/**
 * Returns a DataObject holding only the listed TaskTable columns for taskId. It may be empty when
 * no task matches.
 */
public DataObject getTaskDetails(Long taskId) throws Exception{
    SelectQuery sq=new SelectQueryImpl(Table.getTable("TaskTable"));
    sq.addSelectColumn(Column.getColumn("TaskTable","TASKID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","STATUSID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","USERID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","MODULEID"));
    sq.addSelectColumn(Column.getColumn("TaskTable","TASKDATE"));
    sq.addSelectColumn(Column.getColumn("TaskTable","TASKTEXT"));
    sq.addSelectColumn(Column.getColumn("TaskTable","REMINDBEFORE"));
    sq.addSelectColumn(Column.getColumn("TaskTable","ISTRASHED"));
    sq.setCriteria(new Criteria(Column.getColumn("TaskTable","TASKID"),taskId,0));
    DataObject dObj=DataAccessUtil.getInstance().get(sq);
    return dObj;
}

@Deprecated
public Boolean checkClosability(String requestID,ArrayList fields,DataObject woDO)
    {
        // Runs the full check, including tasks, checklists and worklog.
        return checkClosability(requestID, fields, woDO,Boolean.FALSE);
    }

//Maps each default closing-rule field to its column name and table name.
    public HashMap getFieldMap(){
    // Each value is {column name, table name}. Keys are the closing-rule field names looked up in
    // checkClosability.
    HashMap field_table = new HashMap();
                field_table.put("mode",new String[] {"MODEID","WorkOrder"});
                field_table.put("site",new String[] {"SITEID","WorkOrder"});
                field_table.put("level",new String[] {"LEVELID","WorkOrderStates"});
                field_table.put("technician",new String[] {"OWNERID","WorkOrderStates"});
                // "group" and "resolution" point at a key column, so these fields count as filled
                // when a row exists in that table.
                field_table.put("group",new String[] {"WORKORDERID","WorkOrder_Queue"});
                field_table.put("category",new String[] {"CATEGORYID","WorkOrderStates"});
                field_table.put("subcategory",new String[] {"SUBCATEGORYID","WorkOrderStates"});
                field_table.put("item",new String[] {"ITEMID","WorkOrderStates"});
                field_table.put("priority",new String[] {"PRIORITYID","WorkOrderStates"});
                field_table.put("description",new String[] {"FULLDESCRIPTION","WorkOrderToDescription"});
                field_table.put("resolution",new String[] {"REQUESTID","RequestResolution"});
                field_table.put("urgency",new String[] {"URGENCYID","WorkOrderStates"});
                field_table.put("impact",new String[] {"IMPACTID","WorkOrderStates"});
                field_table.put("requestType",new String[] {"REQUESTTYPEID","WorkOrderStates"});
                field_table.put("service",new String[] {"SERVICEID","WorkOrder"});
                return field_table;
    }
//Validates the mandatory closing fields in the order of default fields, udf fields, tasks, checklists and worklog.
//Names of missing fields are added to fields.
@Deprecated
    public Boolean checkClosability(String requestID,ArrayList fields,DataObject woDO, Boolean skipFieldValidation)
    {
        logger.log(Level.FINE,"Entering WorkOrderUtil.checkClosability");
        Boolean closability = Boolean.TRUE;
        boolean reqChargePresent = false;
        HashMap field_table = getFieldMap();

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            if(woDO == null ) {
                return false;
            }
            // A work order attached to a flow is closable without any field, task, checklist or
            // worklog check.
            if(woDO.containsTable("WorkOrderToFlowInstance") && woDO.getFirstValue("WorkOrderToFlowInstance", "FLOW_ID") != null){
                return true;
            }
            // Charges are looked up only for numeric request IDs. A null or non-numeric ID counts
            // as having a worklog, so the timespent rule cannot fail.
            if(requestID!=null && requestID.matches("\\d+")){
            DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"), requestID , 0));
            if (reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")) {
                reqChargePresent = true;
                // The charge rows are appended into the caller's woDO, so the DataObject passed in
                // is changed by this check.
                woDO.append(reqChargeDO);
            }else if (ServiceDeskUtil.isMSPOrSCP()) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
                String[] base = {"WORKORDERID"};
                String[] derived = {"WORKORDERID"};
                String[] base1 = {"TASKID"};
                String[] derived1 = {"TASKID"};
                Join j1 = new Join("WorkOrder", "WorkOrderToTaskDetails", base, derived, 2);
                Join j2 = new Join("WorkOrderToTaskDetails", "TaskToCharge", base1, derived1, 2);
                sq.addJoin(j1);
                sq.addJoin(j2);
                sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0));
                DataObject taskChargeDO = DataAccessUtil.getInstance().get(sq);
                if (taskChargeDO != null && !taskChargeDO.isEmpty() && taskChargeDO.containsTable("TaskToCharge")) {
                    reqChargePresent = true;
                    woDO.append(taskChargeDO);
                }
            }
            }else{
            reqChargePresent = true;
            }

            ArrayList associateFields = new ArrayList();
            Row woRow = woDO.getRow("WorkOrder");
            Long reqTemplateID = (Long) woRow.get("TEMPLATEID");
            String reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
            Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
            // resolution is always treated as part of the template, so it is checked whenever it
            // is in the mandatory list.
            templateFieldSet.add("resolution");
            logger.log(Level.FINE,"templateFieldSet {0}", templateFieldSet);
            ArrayList fieldListFromCache = WorkOrderOperationUtil.getInstance().getWOCloseMandatoryFields();
            Iterator<String> fieldListFromCacheIterator = fieldListFromCache.iterator();
            while(fieldListFromCacheIterator.hasNext())
            {
                String fieldName=null,tableName=null;
                Row testRow=null;
                Object value = null;
                String fName = fieldListFromCacheIterator.next();
                // A null here means fName is not a default field. It is either an associate rule
                // (tasks, timespent, checklists) or a UDF.
                String[] tempStr = (String[])field_table.get(fName);
                logger.log(Level.FINE,"tempStr : {0}", tempStr);
                logger.log(Level.FINE,"fname for check is  : {0}", fName);
                if(tempStr == null ) // not a default field
                {
                    if(fName.equals("tasks")) {
                        // The tasks rule is queued only when a request ID exists. It runs below
                        // only for numeric IDs.
                        if(requestID != null) {
                            associateFields.add("tasks");
                        }
                    } else if(fName.equals("timespent") ) {
                        associateFields.add("timespent");
                    } else if (fName.equals("checklists")) {
                    associateFields.add("checklists");
                    } else {
                        String [] arr = fName.split("_");
                        // A UDF entry must split on "_" into at least three parts, with a numeric
                        // third part. Otherwise the exception is caught below and the method
                        // returns the closability reached so far.
                        Long columnAliasId = new Long(arr[2]);
                        logger.log(Level.FINE,"Checking UDF field {0}", columnAliasId);

                        JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
                        if(udfObj != null) {
                            tableName = udfObj.get("table_name").toString();
                            fieldName = udfObj.get("column_name").toString();
                            String aliasName = udfObj.get("alias_name").toString();

                            // Template field names are matched both as given and in lower case.
                            if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()))
                            {
                                if(woDO.containsTable(tableName)){
                                    testRow = woDO.getRow(tableName);
                                    logger.log(Level.FINE,"FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName,tableName,testRow.get(fieldName)});
                                    value = testRow.get(fieldName);
                                    // For UDFs, a blank value or a lone "-" counts as not filled.
                                    if(value == null || value.toString().trim().equals("") || value.toString().equals("-")) {
                                        fields.add(aliasName);
                                        closability = Boolean.FALSE;
                                    }
                                }
                                else {
                                    logger.log(Level.FINE,"Table {0} not present", tableName);
                                    fields.add(aliasName);
                                    closability = Boolean.FALSE;
                                }
                            } else {
                                logger.log(Level.FINE,"Skipping field. {0} does not exists in template {1}", new Object[]{fName, reqTemplateName});
                            }
                        } else {
                            logger.log(Level.FINE,"{0}  Not a UDF field or obsolete one. Unknown aliasName", fName);
                        }
                    }// udf field ends
                }
                else
                {
                    fieldName = tempStr[0];
                    tableName = tempStr[1];
                    logger.log(Level.FINE,"checking default field {0}", fieldName);
                    if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()))
                    {
                        if(woDO.containsTable(tableName)){
                            testRow = woDO.getRow(tableName);
                            logger.log(Level.FINE,"FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName,tableName,testRow.get(fieldName)});
                            value = testRow.get(fieldName);
                            if("description".equals(fName)) {
                                logger.log(Level.FINE,"description value is {0}", value);
                                String desc = (String)value;
                                if (desc!=null){
                                    // Non-breaking spaces are removed before trimming, so a
                                    // description made only of them counts as empty.
                                    desc = desc.replaceAll("\u00A0","").trim();
                                }
                                // desc may be null here. "".equals(desc) is null-safe and checked
                                // first, and isHtmlAreaEmpty is reached only for non-null text.
                                if("".equals(desc) || desc==null || (StringUtil.getInstance().isHtmlAreaEmpty(desc))) {
                                    fields.add(fName);
                                    closability = Boolean.FALSE;
                                }
                            }else if(value == null || "".equals(value)) {
                                fields.add(fName);
                                closability = Boolean.FALSE;
                            }
                        }
                        else {
                            logger.log(Level.FINE,"Table {0} not present", tableName);
                            fields.add(fName);
                            closability = Boolean.FALSE;
                        }
                    } else {
                        logger.log(Level.FINE,"Skipping field. {0} does not exists in template ", new Object[]{fieldName, reqTemplateName});
                    }
                }// mandatory fields list, default field handling ends
            } //While fields from cache

            // skipFieldValidation skips only the tasks, checklists and worklog checks. Default and
            // UDF fields have already been validated above.
            if(!skipFieldValidation)
            {
            Iterator fieldsIter =  associateFields.iterator();
            while(fieldsIter.hasNext())
            {
                String FieldName = (String)fieldsIter.next();
                if(FieldName.equals("tasks")) //NO I18N
                {
                    // Non-numeric IDs skip the task query, so this rule passes for them.
                    if(requestID != null && requestID.matches("\\d+")){
                    ArrayList associatedTaskIds =  new ArrayList();
                    if(!checkClosureForAssociatedTasks(requestID, associatedTaskIds)){
                        fields.add(bnd.getString("sdp.admin.request.close.rule.completetasks")); //Do not add tasks. Add translatable string to differentiate with udf field.
                        closability = Boolean.FALSE;
                    }//assocTask
                    }
                }//tasks check
                else if(FieldName.equals("checklists"))
                {
                    ArrayList associatedChecklistIds = new ArrayList();
                    // requestID is passed on as given; unlike tasks, there is no numeric check
                    // first.
                    if(!checkClosureForAssociatedChecklists(requestID, associatedChecklistIds)){
                        fields.add(bnd.getString("closingrules.checklists.verified"));
                        closability = Boolean.FALSE;
                    }
                }//checklist check
                else if(FieldName.equals("timespent")){
                    logger.log(Level.FINE, "Inside time spent");
                    logger.log(Level.FINE, "requestID is {0}", requestID);

                       if(!reqChargePresent)//if time spend not available(noRows)
                       {
                           fields.add(bnd.getString("sdp.requests.common.worklog"));
                           closability = false;
                       }
                }//time spent check
            }//Fields for associates(tasks,checklists,worklog) loop
            }//not skip validation
        } // try ends
        catch (Exception cce)
        {
            logger.log(Level.SEVERE,"exception while checking closability ",cce);
        } // catch ends
        logger.log(Level.FINE,"notFilled : {0}", fields);
        logger.log(Level.FINE,"WorkOrder closability = {0}", closability);
        return closability;
    }//method ends

   public boolean checkClosureForAssociatedTasks(String requestID, ArrayList taskIdArray) throws Exception {
            boolean closability = true;
            String taskTableName = "WorkOrderToTaskDetails";
            SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
            tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
            tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
            Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
            tsql.addJoin(jn);
            Criteria crit1 = new Criteria(Column.getColumn(taskTableName, "WORKORDERID"), requestID, 0);

            sdUtil.getStatusID("Closed");
            Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);

            tsql.setCriteria(crit1.and(crit2));

            DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);

            // Matching task IDs are appended to the caller's taskIdArray, which must be non-null.
            if(tasksDO.containsTable("TaskDetails")) { //if there are rows fetched then there are non completed tasks
            Iterator tasksIter =  tasksDO.getRows("TaskDetails");
                while(tasksIter.hasNext()) {
                    Row taskRow = (Row)tasksIter.next();
                    taskIdArray.add((Long)taskRow.get("TASKID"));
                }
                closability = false;
            }
        return closability;
        }

   public boolean checkClosureForAssociatedChecklists(String requestID, ArrayList checklistIdArray) throws Exception {
            boolean closability = true;
            SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("ModuleChecklist"));
            tsql.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
            tsql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
            Join jn = new Join("ModuleChecklist", "WorkOrderToChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 2);
            tsql.addJoin(jn);

            // Only checklists in the not-verified status block closure. Their IDs are appended to
            // checklistIdArray.
            Long notVerifiedStatusId = ChecklistUtil.getInstance().getNotVerifiedStatusId();
            Criteria crit1 = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), requestID, 0);
            Criteria crit2 = new Criteria(Column.getColumn("ModuleChecklist", "STATUSID"), notVerifiedStatusId, 0);

            tsql.setCriteria(crit1.and(crit2));

            DataObject checklistsDO = DataAccessUtil.getInstance().get(tsql);

            if(checklistsDO.containsTable("ModuleChecklist")) { //if there are rows fetched then there are non verified checklists
            Iterator checklistsIter =  checklistsDO.getRows("ModuleChecklist");
                while(checklistsIter.hasNext()) {
                    Row checklistRow = (Row)checklistsIter.next();
                    checklistIdArray.add((Long)checklistRow.get("CHECKLISTID"));
                }
                closability = false;
            }
        return closability;
        }

   public Boolean isStatusChangeCommentMandatory() throws Exception {
            logger.log(Level.FINE,"in isStatusChangeCommentMandatory method");
            Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("StatusChangeReason", "mandatory");//NO I18N
            if(val == null){
                return false;
            }
            // Only the string "true", in any case, makes the comment mandatory. Any other value,
            // or an unset one, yields false.
            if("true".equalsIgnoreCase(val.toString())) {
                return true;
            }
            return false;
        }

   public Boolean isAgingEnabled() throws Exception {
              logger.log(Level.FINE,"in isAgingEnabled ");
              Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestAgingConfiguration", "AgingDays");//NO I18N
              // Aging counts as enabled when AgingDays is set to anything other than "0" or an
              // empty string.
              if(val != null && !val.toString().equals("0") && !val.toString().equals("")){
                  return true;
              }
              return false;
          }

     //This method will disable the aging by removing the entry from GlobalConfig
    public void disableAging() throws Exception {
       logger.log(Level.FINE,"in disableAging");
        Criteria cr =  new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2); //NO I18N
        cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2)); //NO I18N
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", cr);
        // Does nothing when no row matches. Otherwise only the first matching GlobalConfig row is
        // deleted.
        if(dob.containsTable("GlobalConfig")) {
            Row ragRow = dob.getRow("GlobalConfig");
            ResourcesUtil.getInstance().delete(ragRow);
            logger.log(Level.FINE,"Request Aging Disabled");
        }
    }
	
	public void checkAgedRequests(String operation) throws Exception
	{
		logger.log(Level.FINE, "in checkAgedRequests ...");
		
		Long resolvedID = sdUtil.getStatusID("Resolved");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join woStates = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
		// The AUTOCLOSETIME condition is checked against the time at which the query is built.
		Criteria aged = new Criteria(Column.getColumn("WorkOrder", "AUTOCLOSETIME"), System.currentTimeMillis(), 7);
		
		if("CloseResolvedRequests".equals(operation))
		{
			// CLOSEDBYDENIAL false keeps requests that belong to the denial branch out of this
			// one.
			aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), false, 0));
			aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), resolvedID, 0));
		}else if("CloseDeniedRequests".equals(operation))
		{
			aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), true, 0));
			Long deniedID = MultiLevelApprovalUtil.getInstance().getApprStatusId("Denied");
			ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
			// resolvedID is a Long, so this calls remove(Object) and drops the Resolved ID from
			// the list instead of removing by index. Denied requests are then matched against the
			// other completed statuses only.
			completedStatusIds.remove(resolvedID);
			aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), deniedID, 0));
			aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), completedStatusIds.toArray(), 9));
		}
		
		// This is added in every branch, so rows must also have ISPARENT true, including when the
		// operation matches neither name.
		Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
		aged = aged.and(trashCriteria);
		
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "AUTOCLOSETIME"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
		sql.addJoin(woStates);
		sql.setCriteria(aged);
		
		logger.log(Level.FINE, "select query is :\n{0}", sql);
		DataObject agedRequests = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE, "aged requests are:{0}", agedRequests);
		Iterator iter = agedRequests.getRows("WorkOrder");
		while(iter.hasNext())
		{
			Row cRow = (Row)iter.next();
			Long woID = (Long)cRow.get("WORKORDERID");
			// Each request is closed in its own try block, so one failure is logged to the system
			// log and the loop goes on with the next request.
			try
			{
				handleAutoClose(woID, operation);
			}
			catch(Exception clExp)
			{
				logger.log(Level.SEVERE,"Exception while closing requestID:"+woID,clExp);
				ServiceDeskUtil.getInstance().populateSystemLog("request", "Request Auto close", "Error while auto closing the request ."+woID, clExp.toString(), 1, 2);
			}
		}
         
		logger.log(Level.FINE,"Exiting checkAgedRequests...");
	}
	
	/**
	 * Marks one request Closed. For an operation other than the two known names, transientMap and
	 * internalEvent stay null when passed to the update call.
	 */
	public void handleAutoClose(Long woID, String operation) throws Exception
	{
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		
		// Close the aged request
		woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
		HashMap transientMap = null;
		boolean isSuccess = false;
		EntityInternalEvent internalEvent = null;
		if("CloseResolvedRequests".equals(operation))
		{

		    woBean.setRequester_Ack_Resolution(false);
		    woBean.setRequesterAckComments("Aged Request was Closed.");
		    woBean.setUpdateReason("Closed aged Request.");
		    transientMap= new HashMap();
		    WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		    woTransObj.setSkipBusinessRules(true);
		    woTransObj.setSkipCheckForClosingRules(true);
		    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		    internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.AUTO_CLOSE;
		}
		else if("CloseDeniedRequests".equals(operation))
		{
			
		    String closureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_CODE", "CLOSE_REQUEST_ON_DENIAL");
		    if(closureCode != null && !closureCode.isEmpty())
		    {
		    	// A non-numeric CLOSURE_CODE throws here, before the close update is attempted.
		    	woBean.setClosureCode(new Long(closureCode));
		    }
		    String closureComments = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_COMMENTS", "CLOSE_REQUEST_ON_DENIAL");
		    if(closureComments != null && !closureComments.isEmpty())
		    {
		    	woBean.setClosureComments(closureComments);
		    }
		    String resolution = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_RESOLUTION", "CLOSE_REQUEST_ON_DENIAL");
		    if(resolution != null && !resolution.isEmpty())
		    {
		    	woBean.setResolutionContent(resolution);
		    }
		    transientMap= new HashMap();
		    WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		    woTransObj.setIsFromCloseOnDenial(true);
		    woTransObj.setSkipBusinessRules(true);
		    woTransObj.setSkipCheckForClosingRules(true);
		    woTransObj.setSkipServiceModuleEnabledCheck(true);
		    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		    internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_DENIAL;
		}
		JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, sdUtil.getSystemUser(), sdUtil.getStatusID("Closed") , woBean, Boolean.TRUE, transientMap, internalEvent);
		// Task handling below runs only when operation_status equals SUCCESS, ignoring case. A
		// missing key counts as failure.
		if(closeAPIOutput.has("operation_status") && closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name())) {
	        isSuccess = true;
		}
		// Delete associated open tasks
		if(isSuccess && "CloseDeniedRequests".equals(operation))
		{
			ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
			String deleteTasks = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_DELETE_TASKS", "CLOSE_REQUEST_ON_DENIAL");
		    
		    // Only the exact lowercase string "true" deletes tasks. A null, empty or differently
		    // cased value falls through to closing the tasks instead.
		    if("true".equals(deleteTasks))
		    {
		    	SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		    	tasksSql.addJoin(new Join("WorkOrderToTaskDetails","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
		    	tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
		    	tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		    	tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
		    	Criteria tasksCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
		    	tasksCrit = tasksCrit.and( new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
		    	tasksSql.setCriteria(tasksCrit);
		    	DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);

		    	Iterator tasksIter = tasksObj.getRows("TaskDetails");
		    	ArrayList<Long> taskIds = new ArrayList<Long>();
		    	while(tasksIter.hasNext())
		    	{
		    		Row taskRow = (Row)tasksIter.next();
		    		Long taskId = (Long)taskRow.get("TASKID");
		    		taskIds.add(taskId);
		    	}
		    	// The bulk delete is called only when at least one task that is not yet completed
		    	// was found.
		    	if(!taskIds.isEmpty()){
		    		Long[] ids = taskIds.toArray(new Long[taskIds.size()]);
		    			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("request_task", ids, "requests/" + woID+"/tasks", ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, false, false, null, false);
		    			if(apiRequest != null && apiRequest.er != null){
		    				logger.log(Level.INFO,"Response status of task delete:: "+apiRequest.er.getFinalStatus().name()); 
							logger.log(Level.FINE,"Response {0}",apiRequest.er.getResultJSON(EntityOperation.DELETE)); 
	    			}
		    		}
		     }
		    else
		    {
		    	String closeStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_TASK_STATUS", "CLOSE_REQUEST_ON_DENIAL");
		    	// Long.parseLong throws on a null or non-numeric CLOSURE_TASK_STATUS. At this
		    	// point the request is already closed, so the exception leaves its tasks
		    	// unchanged.
		    	Long closeStatusID = Long.parseLong(closeStatus);
		    	SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		    	tasksSql.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
		    	tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		    	tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
		    	Criteria cr = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
		    	cr = cr.and( new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
		    	tasksSql.setCriteria(cr);
		    	DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
		    	
		    	// Inserting task to taskhistory
		    	DataObject tasksHistoryDO = ResourcesUtil.getInstance().constructDataObject();
		    	Long systemUserId = HdServiceDeskUtil.getInstance().getSystemUser();
		    	Iterator tasksIter = tasksObj.getRows("TaskDetails");
		    	while(tasksIter.hasNext())
		    	{
		    		Row taskRow = (Row)tasksIter.next();
		    		Long taskId = (Long)taskRow.get("TASKID");
		    		Long oldStatusID = (Long)taskRow.get("STATUSID");
		    		String oldStatus = SDUtil.getStatusName(oldStatusID, "");
		    		Integer oldPercentOfCompletion = (Integer)(taskRow.get("PER_OF_COMPLETION"));
		    		Row taskHistoryRow = new Row("TaskDetailsHistory");
		    		taskHistoryRow.set("TASKID",taskId);
		    		taskHistoryRow.set("OPERATIONOWNERID",systemUserId);
		    		taskHistoryRow.set("OPERATIONTIME",System.currentTimeMillis());
		    		taskHistoryRow.set("OPERATION","UPDATE_requesttask");
		    		tasksHistoryDO.addRow(taskHistoryRow);
		    		
		    		Row taskHistoryDiffRow1 = new Row("TaskDetailsHistoryDiff");
		    		// The three diff rows take their HISTORYID from the history row after it has
		    		// been added to the data object, which ties each diff to that history entry.
		    		taskHistoryDiffRow1.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
		    		taskHistoryDiffRow1.set("COLUMNNAME", "PerOfCompletion");
		    		// String.valueOf on a null Integer stores the text "null" as the previous
		    		// value.
		    		taskHistoryDiffRow1.set("PREV_VALUE", String.valueOf(oldPercentOfCompletion));
		    		taskHistoryDiffRow1.set("CURRENT_VALUE", "100");
		    		tasksHistoryDO.addRow(taskHistoryDiffRow1);
		    		
		    		Row taskHistoryDiffRow2 = new Row("TaskDetailsHistoryDiff");
		    		taskHistoryDiffRow2.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
		    		taskHistoryDiffRow2.set("COLUMNNAME", "ActualEndTime");
		    		taskHistoryDiffRow2.set("CURRENT_VALUE", String.valueOf(System.currentTimeMillis()));
		    		tasksHistoryDO.addRow(taskHistoryDiffRow2);
		    		
		    		Row taskHistoryDiffRow3 = new Row("TaskDetailsHistoryDiff");
		    		taskHistoryDiffRow3.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
		    		taskHistoryDiffRow3.set("COLUMNNAME", "StatusID");
		    		taskHistoryDiffRow3.set("PREV_VALUE", oldStatus);
		    		taskHistoryDiffRow3.set("CURRENT_VALUE", SDUtil.getStatusName(closeStatusID, ""));
		    		tasksHistoryDO.addRow(taskHistoryDiffRow3);
		    	}
		    	// The history rows are written before the tasks themselves are updated. If the
		    	// update below fails, the history is already stored.
		    	ResourcesUtil.getInstance().add(tasksHistoryDO);
		    	// When no task matched, the TaskDetails table is absent and the status, completion
		    	// and end time setters are skipped.
		    	if(tasksObj.containsTable("TaskDetails"))
		    	{
		    	     tasksObj.set("TaskDetails","STATUSID", closeStatusID);
		    	     tasksObj.set("TaskDetails","PER_OF_COMPLETION", 100);
		    	     tasksObj.set("TaskDetails","ACTUALENDTIME",System.currentTimeMillis());
		    	}
		    	ResourcesUtil.getInstance().update(tasksObj);
		    }
		}
	}
	
	public void notifySalesRep(Long workorderID,String notifyType) throws Exception{
		logger.log(Level.INFO, "came here: for salesrep for workorder {0} for notif {1}",new Object[]{workorderID,notifyType});
		// A notification goes out only for MSP or SCP setups with the sales rep feature on and
		// e-mail notification enabled for this type.
		if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SALESREP_ENABLED && checkNotifyEnabled(notifyType, "E-Mail")){ 
			Long accountId = MSPFactory.getMSPDeskUtil().getWOAccountId(workorderID);
			// A work order with no account sends nothing.
			if(accountId != null){
				Long salesRepId = MSPFactory.getAccountUtil().getSalesRepForAccountId(accountId);
				logger.log(Level.INFO,"infoorming sales rep:{0}", salesRepId);
				ArrayList woList = new ArrayList();
				woList.add(workorderID);
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woList, salesRepId, notifyType,null);
	        }
		}
	}
	
	public void addStatusCommentInfo(String comment) throws Exception
	{
	    // The comment is kept per thread and stays until that thread overwrites it. Nothing here
	    // clears it.
	    STATUS_CHANGE_COMMENTS.set(comment);
	}	
	
	/**
	 * Returns true for a non-null value that is neither the text "null" in any case nor blank
	 * after trimming.
	 */
	private boolean isNotNullAndIsEmpty(String value) 
    {
    	if(value !=null && !"null".equalsIgnoreCase(value) && !"".equals(value.trim()))
        {
    		return true;
        }
    	return false;   	
    }
	
	/**
	 * Method to invoke a callback URL
	 * @param reqID
	 * @param callbackURL
	 */
	public void invokeCallbackURL(String reqID, String callbackURL)
	{
		try
		{
			logger.log(Level.FINE, "Request ID {0} is closed. Invoking callback URL {1}", new Object[]{reqID, callbackURL});
			boolean isAllowedUrl = ServiceDeskUtil.getInstance().isURLAllowed(callbackURL);
			if(isAllowedUrl){
			boolean isHttps = false;
			// The scheme check ignores case, so "HTTPS:" also selects the secure connection.
			if(callbackURL.toLowerCase().startsWith("https:"))
			{
				isHttps = true;
			}
			HashMap connectionDetails = new HashMap();
			connectionDetails.put("url",callbackURL);
			connectionDetails.put("requestType","post");
			connectionDetails.put("readTimeOut",20000);
			HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, isHttps);
			// getResponseCode sends the request if the connection has not been made yet.
			logger.log(Level.FINE, "Response code for callback URL invocation = {0}", connection.getResponseCode());
		    }
			else
		    {
			    logger.log(Level.INFO, "The {0} is not allowed ", callbackURL);
		    }
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while invoking callback URL ", e);
		}
	}
	
	/**
	 * Returns true when the operational hours ID changes, including a change to or from null.
	 * Examples: old 5 and new 5 gives false, old null and new 3 gives true, both null gives false.
	 */
	public boolean canRecalculateSLA(Long oldSiteId,Long newSiteId,Long oldGroupId,Long newGroupId,Long old_OHID) throws Exception{
		boolean recalculate =false;
		// A given old_OHID is used as is, and oldSiteId and oldGroupId are then ignored.
		Long oldOHId = old_OHID==null?OperationalHourUtil.getInstance().getOperationalHoursID(oldGroupId, oldSiteId):old_OHID;
		Long newOHId = OperationalHourUtil.getInstance().getOperationalHoursID(newGroupId, newSiteId);
		if((oldOHId==null && newOHId!=null) || (oldOHId!=null && newOHId==null) ){ // any one trying to set it to null.
			recalculate= true;
		}if(oldOHId!=null && newOHId!=null && !oldOHId.equals(newOHId)){
			recalculate = true;
		}
		return recalculate;
	}
	
	/**
	 * Recomputes the resolution and first response due-by times of a request on update,
	 * honouring manual overrides from the form, and updates the overdue flags accordingly.
	 *
	 * @return true when the resolution due-by time moved outside the day of the old due-by time.
	 */
	public Boolean handleSLACalculations(DataObject woDO, Row woRow, Row wosRow, WorkOrderForm updateForm, Long dueByTime_Old, Long frDueByTime_Old, Boolean isSiteChanged, Long oldSiteID, Long requestSite, Long oldGroupId, Long newGroupId, Boolean isBulkEdit,Boolean templateTypeChanged) throws Exception {
	Boolean isDueByTimeChanged = false;
    Long dueByTimeStr_long = 0L;
    Long frDueByTimeStr_long = 0L;
    String dueByTimeStr = updateForm.getDueByDate();
    String frDueByTimeStr = updateForm.getFrDueByDate();
    Long slaID_Old = (Long)woRow.get("SLAID");
    Long OhID_Old = (Long)woRow.get("APPLIED_OPERATIONAL_HOURS");
    // getSLAID works on a copy so that woDO is only changed through the selective writes below.
    // The new SLA values are read from the copy.
    DataObject woDOCloned = (DataObject) woDO.clone();
    boolean canCalculateDueByTime = isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged;
    woDOCloned = getSLAID(woDOCloned, canCalculateDueByTime, "update");
    Row woCRowNew = woDOCloned.getFirstRow("WorkOrder");
    Long dueByTime_New = (Long)woCRowNew.get("DUEBYTIME");
    Long frDueByTime_New = (Long)woCRowNew.get("FR_DUETIME");
    Long slaID_New = (Long)woCRowNew.get("SLAID");
    Long slaTime_New = (Long)woCRowNew.get("ACTUAL_SLA_RESOLUTION_TIME");
    Long slaResTime_New = (Long)woCRowNew.get("ACTUAL_SLA_RESPONSE_TIME");
    Long ohId_New = (Long)woCRowNew.get("APPLIED_OPERATIONAL_HOURS");
    boolean isOHIdChanged=false;
    // Null-aware comparison: a change to or from no operational hours also counts as changed.
    if((OhID_Old == null && ohId_New != null)||(OhID_Old != null && ohId_New == null)||(OhID_Old != null && ohId_New != null && OhID_Old.intValue() != ohId_New.intValue())){
        isOHIdChanged=true;
    }
    
        
    if (!isBulkEdit) {
                    if (dueByTimeStr != null && !dueByTimeStr.equals("")) {
                        dueByTimeStr_long = new Long(DateTime.dateInLong(dueByTimeStr));
                    }
                    if (frDueByTimeStr != null && !frDueByTimeStr.equals("")) {
                        frDueByTimeStr_long = new Long(DateTime.dateInLong(frDueByTimeStr));
                    }
                }
    Long dueByTime =null;

                Calendar cal = Calendar.getInstance();
                // dueByTime_Old must not be null, since it is unboxed here and compared again
                // below. The day window uses the server's default time zone.
                cal.setTimeInMillis(dueByTime_Old);
                int date = cal.get(Calendar.DATE);
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                
                // Builds the calendar day of the old resolution due-by. For example, an old value
                // of 10 Mar 14:30 gives dayStart 10 Mar 00:00:00 and dayEnd 10 Mar 23:59:59. The
                // millisecond field is not cleared, so every later comparison divides by 1000 to
                // compare whole seconds.
                GregorianCalendar gcal = new GregorianCalendar();
                gcal.set(year, month, date, 0, 0, 0);
                Long dayStart = new Long (gcal.getTimeInMillis());
                gcal.set(year, month, date, 23, 59, 59);
                Long dayEnd = new Long (gcal.getTimeInMillis());

                // Form values are compared at minute precision. When getDueByDate and
                // getDueByDateChanged render to the same minute, checkDueBytime turns false and
                // the typed value is not applied as an override.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
		boolean checkDueBytime = true;
		boolean checkFrDueBytime = true;

		// Both values must be plain millisecond strings, otherwise parseLong throws out of this
		// method. If either value is missing, checkDueBytime stays true.
		if (updateForm.getDueByDate() != null && !("").equals(updateForm.getDueByDate()) && updateForm.getDueByDateChanged() != null && !("").equals(updateForm.getDueByDateChanged())) {
			Long dueByTimeForm = Long.parseLong(updateForm.getDueByDate());
			Long dueByTime_Changed = Long.parseLong(updateForm.getDueByDateChanged());
			
			String dueByTimeForm_Date = sdf.format(dueByTimeForm);
			String dueByTime_Changed_Date = sdf.format(dueByTime_Changed);
			
			if(!(dueByTimeForm_Date).equals(dueByTime_Changed_Date))
			{
				checkDueBytime =  true;
			}
			else {
				checkDueBytime = false;
			}
		}
		if (updateForm.getFrDueByDate() != null && !("").equals(updateForm.getFrDueByDate()) && updateForm.getFrDueByDateChanged() != null && !("").equals(updateForm.getFrDueByDateChanged())) {
			Long frDueByTimeForm = Long.parseLong(updateForm.getFrDueByDate());			
			Long frDueByTime_Changed = Long.parseLong(updateForm.getFrDueByDateChanged());
			
			String frDueByTimeForm_Date = sdf.format(frDueByTimeForm);
			String frDueByTime_Changed_Date = sdf.format(frDueByTime_Changed);
			
			if(!(frDueByTimeForm_Date).equals(frDueByTime_Changed_Date))
			{
				checkFrDueBytime = true;
			}
			else {
				checkFrDueBytime = false;
			}
		}

                Long frDueByTime = null;
                if (!isBulkEdit) {
                    // Resolution due-by is chosen in this priority order: a manual form value,
                    // then an SLA change, then a recalculation trigger, then the old value. A form
                    // value that matches the old one to the second is not treated as an override.
                    if ((dueByTimeStr_long != 0L) && ((dueByTimeStr_long/1000L) != (dueByTime_Old/1000L)) && checkDueBytime) {
                        dueByTime = dueByTimeStr_long;
                        // Records the override in the due-by log carried by the current API
                        // request. A failure here is only logged, and the override still applies.
                        addDataForOverride(dueByTime,"SLA");
                        // A new value on or before the first second of the old day, or on or after
                        // its last second, counts as a day change. Exactly midnight of the old day
                        // therefore reports true.
                        if ((dueByTimeStr_long / 1000L) <= (dayStart / 1000L) || (dueByTimeStr_long / 1000L) >= (dayEnd / 1000L)) {
                            isDueByTimeChanged = true;
                        }
                    }
                    else if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())){
                        dueByTime = dueByTime_New;
                        if ((dueByTime_New / 1000L) <= (dayStart / 1000L) || (dueByTime_New / 1000L) >= (dayEnd / 1000L)) {
                            isDueByTimeChanged = true;
                        }
                    }
                    else if(isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged){
                         dueByTime = dueByTime_New;
                    }    
                    else{
                        dueByTime = dueByTime_Old;
                    }
                    // First response follows the same priority, but an SLA change and a
                    // recalculation trigger share one branch. It never sets isDueByTimeChanged.
                    if (frDueByTimeStr_long != 0L && ((frDueByTimeStr_long / 1000L) != (frDueByTime_Old / 1000L)) && checkFrDueBytime) {
                        frDueByTime = frDueByTimeStr_long;
                        addDataForOverride(frDueByTime,"FR_SLA");
                    }
                    else if (isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged || ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue()))) {
                        frDueByTime = frDueByTime_New;
                    } else {
                        frDueByTime = frDueByTime_Old;
                    }
                } else {
                    // In bulk edit, form values are ignored. An SLA or operational hours change
                    // takes the new values and always reports a changed due-by, without the
                    // day-window test.
                    if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue()) || isOHIdChanged) {
                        dueByTime = dueByTime_New;
                        frDueByTime = frDueByTime_New;
                        isDueByTimeChanged = true;
                    }else if(isSiteChanged || canRecalculateSLA(oldSiteID,requestSite,oldGroupId,newGroupId,OhID_Old) || templateTypeChanged){
                        dueByTime = dueByTime_New;
                        frDueByTime = frDueByTime_New;
                    }   
                    else {
                        dueByTime = dueByTime_Old;
                        frDueByTime = frDueByTime_Old;
                    }
                }
                // Overdue flags are recomputed only when the resolution due-by actually differs
                // from the old value.
                if (  (dueByTime !=null) && (dueByTime.longValue()!= dueByTime_Old.longValue())) {
                    woRow.set("DUEBYTIME", dueByTime);
                    boolean isOverdue = false;
                    Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");
                    // Overdue only applies when the due time is positive and already past. A
                    // resolution time after or equal to the due time counts as a violation. Zero,
                    // negative or future due times clear the overdue, escalation and violator
                    // fields.
                    if(dueByTime <= System.currentTimeMillis() && dueByTime > 0L ) {
                        if (resolvedTime != null && resolvedTime != 0) {
                            if (dueByTime > resolvedTime) {
                                wosRow.set("ISOVERDUE", Boolean.FALSE);
                                wosRow.set("SLAVIOLATEDTECHNICIAN", null);
                                wosRow.set("SLAVIOLATEDGROUP", null);
                            } else {
                                if(dueByTime>0) {
                                    wosRow.set("ISOVERDUE", Boolean.TRUE);
                                    Long ownerid = (Long)wosRow.get("OWNERID");
                                    wosRow.set("SLAVIOLATEDTECHNICIAN", ownerid);
                                    Row row = woDO.getRow("WorkOrder_Queue");
                                    Long queueid = null;
                                    if (row != null) {
                                        queueid = (Long) row.get("QUEUEID");
                                    }
                                    wosRow.set("SLAVIOLATEDGROUP", queueid);
                                    // Each violation writes a history entry as the system user.
                                    addWOHistory(ServiceDeskUtil.getInstance().getSystemUser(), (Long)wosRow.get("WORKORDERID"), "SLA_VIOLATION");
                                    isOverdue = true;
                                }
                            }
                        } else {
                            if(dueByTime>0) {
                                wosRow.set("ISOVERDUE", Boolean.TRUE);
                                Long ownerid = (Long)wosRow.get("OWNERID");
                                wosRow.set("SLAVIOLATEDTECHNICIAN", ownerid);
                                Row row = woDO.getRow("WorkOrder_Queue");
                                Long queueid = null;
                                if (row != null) {
                                    queueid = (Long) row.get("QUEUEID");
                                }
                                wosRow.set("SLAVIOLATEDGROUP", queueid);
                                addWOHistory(ServiceDeskUtil.getInstance().getSystemUser(), (Long)wosRow.get("WORKORDERID"), "SLA_VIOLATION");
                                isOverdue = true;
                            }
                        }
                    } else {
                        wosRow.set("ISOVERDUE", Boolean.FALSE);
                        wosRow.set("ISESCALATED", Boolean.FALSE);
                        wosRow.set("SLAVIOLATEDTECHNICIAN", null);
                        wosRow.set("SLAVIOLATEDGROUP", null);
                    }

                    woDO.updateRow(wosRow);
                    woDO.updateRow(woRow);
                    // Uses the status held before this update. On-hold time is adjusted only when
                    // that status both stops the clock and is pending.
                    Long old_status_id = (Long)wosRow.getOriginalValue("STATUSID");
                    if (sdUtil.getStatusStopClock(old_status_id) && sdUtil.getIsPending(old_status_id)) {
                        handleOnHoldTimeForSlaChange((Long)woRow.get("WORKORDERID"), isOverdue);
                    }
                }
                if ((frDueByTime!=null) && (frDueByTime.longValue() != frDueByTime_Old.longValue())) {
                    woRow.set("FR_DUETIME", frDueByTime);
                    // Writes back the resolution due-by chosen above, even when only the first
                    // response due-by changed.
                    woRow.set("DUEBYTIME", dueByTime);
                    Long respondedTime = (Long)woRow.get("RESPONDEDTIME");
                    Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");
                    // respondedTime and resolvedTime are unboxed here and must not be null. First
                    // response is overdue when the response came after it, or when nothing is
                    // responded or resolved and it has passed, or when the request was resolved
                    // without a response after it. A non-positive first response due-by is never
                    // overdue.
                    if (frDueByTime > 0L && (frDueByTime < respondedTime 
                            || (respondedTime <= 0L && resolvedTime <= 0L && (frDueByTime < System.currentTimeMillis())) 
                            || ((respondedTime <= 0L) && frDueByTime < resolvedTime) )) {
                        wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
                        Long ownerid = (Long)wosRow.get("OWNERID");
                        wosRow.set("FRSLAVIOLATEDTECHNICIAN", ownerid);
                        Row row = woDO.getRow("WorkOrder_Queue");
                        Long queueid = null;
                        if (row != null) {
                            queueid = (Long) row.get("QUEUEID");
                        }
                        wosRow.set("FRSLAVIOLATEDGROUP", queueid);
                        addWOHistory(ServiceDeskUtil.getInstance().getSystemUser(), (Long)wosRow.get("WORKORDERID"), "FR_SLA_VIOLATION");
                    } else {
                        wosRow.set("IS_FR_OVERDUE", Boolean.FALSE);
                        wosRow.set("FRSLAVIOLATEDTECHNICIAN", null);
                        wosRow.set("FRSLAVIOLATEDGROUP", null);
                    }
                    woDO.updateRow(wosRow);
                    woDO.updateRow(woRow);
                }

                // The SLA id and its actual resolution and response times are copied only when the
                // SLA itself changed.
                if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                    woRow.set("SLAID", slaID_New);
                    woRow.set("ACTUAL_SLA_RESOLUTION_TIME", slaTime_New);
                    woRow.set("ACTUAL_SLA_RESPONSE_TIME", slaResTime_New);
                    woDO.updateRow(woRow);
                }
                if(isOHIdChanged){
                    woRow.set("APPLIED_OPERATIONAL_HOURS", ohId_New);
                    woDO.updateRow(woRow);
                    // Marks the operational hours change on the transient object of the API
                    // request currently in context.
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                    woTrans.setIsOhIdChanged(true);
                }
                return isDueByTimeChanged;
        }
	
	/**
	 * Builds a DueByTimeLog row marked as an override, with operation "update". Exceptions are
	 * logged and swallowed.
	 */
	private void addDataForOverride(Long dueByTime, String type){
            try {
                DataObject logDueByTimeObj = DataAccessUtil.getInstance().constructDataObject();
                Row dueRow=new Row("DueByTimeLog");
                JSONObject dueByTimeLog = new JSONObject();
                dueByTimeLog.put("Override",true);
                dueRow.set("LOGJSON",dueByTimeLog);
                dueRow.set("DUEBYTIME",dueByTime);
                dueRow.set("TYPE",type);
                dueRow.set("OPERATION","update");
                logDueByTimeObj.addRow(dueRow);
                WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDueByTimeObj);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Error in addDataForOverride", e);
                e.printStackTrace();
            }
        }
        /**
         * Keys are the changed column names, each mapped to the constant "PREV_VALUE", so repeated
         * columns collapse to one entry. An empty history gives empty properties, and an error
         * returns whatever was collected so far.
         */
        private Properties getModifiedProperties(DataObject historyDO) {
		Properties modProps = new Properties();
		try {
			if ( historyDO.isEmpty() ) {
				return modProps;
			}
			Iterator histItr = historyDO.getRows("WorkOrderHistoryDiff");
			while ( histItr.hasNext() ) {
				Row histDiffRow = (Row) histItr.next();
				modProps.put(histDiffRow.get("COLUMNNAME"), "PREV_VALUE");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting modified properties from history object");
		}
		return modProps;
	}

	
	/**
	 * Returns null rather than an empty list when the technician has no QueueDefinition rows or
	 * the lookup fails. Callers treat null as belonging to no group.
	 */
	public ArrayList getGroupListForTechnician(Long technicianID) {

		try {
			ArrayList groupList = new ArrayList();
			DataObject techQ = QueueUtil.getInstance().getTechnicianQueueDO(
					technicianID);
			Iterator rows = null;
			if (techQ.containsTable("QueueDefinition")) {
				rows = techQ.getRows("QueueDefinition");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					groupList.add((Long) row.get("QUEUEID"));
				}
				logger.log(Level.FINE,"---->>>>> Technician belongs to {0}",groupList);
			} else {
				logger.log(Level.FINE,
						"---->>>>> Technician does not belong to any group. groupList is NULL");
				groupList = null;
			}
			return groupList;
		} catch (Exception gglft) {
			logger
					.log(
							Level.SEVERE,
							"Exception occured while getting the group list for technician",
							gglft);
		}
		return null;
	}
/**
	 * Checks whether the UserName exists for the UserID given if no adds a new user with that name
	 *
	 * 
	 * @param userID  - The User ID of the user
	 * @param userName  - The Name of the User
	 * @return Returns User ID.
	 *
	 */
	public String checkForUser(Long userID, String userName) {
		String userIDStr = null;
		try {
			String name = sdUtil.getUserName(userID);
			// An id whose name matches is kept. Otherwise the name is looked up, and a new user of
			// type "request" is created if none exists. Returns null when creation or lookup
			// fails.
			if (name != null && name.equals(userName)) {
				userIDStr = userID.toString();
			} else {
				Long id = sdUtil.getUserID(userName);
				if (id == null) {
					id = sdUtil.addNewUser(userName, "request");
					if (id != null) {
						userIDStr = id.toString();
					}
				} else {
					userIDStr = id.toString();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checkForUser ", e);
		}
		return userIDStr;
	}
	/**
	 * The technician string must parse as a Long, otherwise the exception is logged and rethrown.
	 * The request's group is removed when the technician is not a member. Because a failed group
	 * lookup also yields null, such a failure removes the group too.
	 */
	public boolean checkGroupOnTechChange(DataObject woDO, String technician)
			throws Exception {
		logger.log(Level.FINE, "checking group for Technician change");
		Row gRow = null;
		boolean queueDeleted = false;
		try {
			ArrayList techGroups = getGroupListForTechnician(new Long(
					technician));

			Long groupID = null;
			if (woDO.containsTable("WorkOrder_Queue")) {
				// Only the first WorkOrder_Queue row is checked.
				gRow = woDO.getFirstRow("WorkOrder_Queue");
				groupID = (Long) gRow.get("QUEUEID");
			}
			logger.log(Level.FINE,
					"---->>>>> qroupID is {0}", groupID);
			if (groupID != null) {
				logger.log(Level.FINE,
						"---->>>>> Technician groupList is {0}", techGroups);
				if (techGroups != null) {
					if (techGroups.contains(groupID)) {
						logger.log(Level.FINE,
								"---->>>>> workorder group matches with technician group ");
					} else {
						woDO.deleteRow(gRow);
						queueDeleted = true;
						logger
								.log(
										Level.INFO,
										"checkGroupOnTechChange >>> did not find a match with workorder group. removing workorder group");
					}
				} else {
					woDO.deleteRow(gRow);
					queueDeleted = true;
					logger
							.log(
									Level.INFO,
									"checkGroupOnTechChange >>>  removing workorder group. technician does not belong to any group");
				}
			} else {
				logger.log(Level.FINE,
						"---->>>>> Workorder group is already null");
			}
			return queueDeleted;
		} catch (Exception cgotc) {
			logger.log(Level.SEVERE,
					"Exception occured while checking group on tech change.",
					cgotc);
			throw cgotc;
		}
	}
	
	/**
	 * When the old technician is not in the new group, the owner is cleared and ASSIGNEDTIME is
	 * reset to 0. The row is updated even when nothing changed. Nothing happens without an old
	 * technician.
	 */
	public DataObject checkTechOnGroupChange(DataObject woDO, Long oldTechID,
			String group) throws Exception {
		logger.log(Level.FINE,
				"Checking technician for group change");
		try {
			if (oldTechID != null) {
				ArrayList groupTech = getGroupListForTechnician(oldTechID);
				Row wosRow = woDO.getRow("WorkOrderStates");
				if (groupTech != null) {
					if ( groupTech.contains(new Long(group))) {
						logger.log(Level.FINE,
								"The technician belongs to the assigned group");
					} else {
						logger.log(Level.INFO,
								"checkTechOnGroupChange >> The technician does not belongs to the assigned group. Setting TECHNICIAN to NONE");
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME",new Long(0));
					}
				} else {
					logger.log(Level.INFO,
							"checkTechOnGroupChange >> The Technician does not belongs to any group. Setting TECHNICIAN to NONE");
					wosRow.set("OWNERID", null);
					wosRow.set("ASSIGNEDTIME",new Long(0));
				}
				woDO.updateRow(wosRow);
			}
			return woDO;
		} catch (Exception ctogc) {
			logger
					.log(
							Level.SEVERE,
							"Exception occurred while checking tech on group change",
							ctogc);
			throw ctogc;
		}
	}
	/**
	 * Logs the WOs that have been marked for deletion in the system log
	 *
	 * 
	 * @param woIDs  - Contains an array of the WO IDs
	 * @param userName  - The Name of the User
	 *
	 */
	public void logDelete(Long[] woIDs, String userName) {
		// Defaults the operation to "delete".
		logDelete(woIDs, userName, "delete");
	}

	public void logDelete(Long[] woIDs, String userName, String operation) {
		try {
			// Only id and title are fetched. Ids not found in WorkOrder are left out of the log
			// text.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder",
					"WORKORDERID"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder",
					"WORKORDERID"), woIDs, 8);
			selectQuery.setCriteria(c);

			DataObject dataObject = DataAccessUtil.getInstance().get(
					selectQuery);
			Iterator iter = dataObject.getRows("WorkOrder");

			StringBuilder delBuf = new StringBuilder();
			// Only "toTrash" gets the trash wording, and any other value is logged as a delete. A
			// null operation fails here and is only logged.
			if ( operation.equals("toTrash") ) {
				delBuf.append("User:").append(userName).append(" moving the following request(s) to Trash\n");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID")).append(
							"  Title:").append(row.get("TITLE"))
							.append("\n");
				}
				sdUtil.populateSystemLog("Request", "", delBuf.toString(), "", 2, 3);
			}
			else {
				delBuf.append("User:").append(userName).append(" trying to Delete the following request(s):\n");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID")).append(
							"  Title:").append(row.get("TITLE"))
							.append("\n");
				}
				sdUtil.populateSystemLog("Request", "", delBuf.toString(), "", 2, 3);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,	"Exception occurred while retrieving the WO from table in logDelete function. {0}",e );
		}
	}

    /**
     * Fills the request attributes for the request view page: field details, the WOProp hash,
     * conversation details and status flags. Returns false when WorkOrder or WorkOrderStates is
     * missing or anything in the body throws. woID and viewMode are set in every case.
     */
    public boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject woDO) throws Exception{
        String converMode=request.getParameter("converMode");
        if(converMode == null){converMode="ReqReplies";}
        boolean reqReplies = true;
        boolean isConvAvl = false;
        String isConv="false";

        boolean result=true;
        try{

            Long reqID=null;
            Long oboID=null;
            Long siteID=null;
            String title=null;
            String description="";
            Long completedTime=new Long(0); 
            Long timeSpentOnReq=new Long(0);
            Long respondedTime=new Long(0);
            Long createdById=null;
            String closeAccepted = null;
            String closeComment = null;
            Boolean isOverDue = false;
            Boolean isFrOverDue = false;


            // Hashtable rejects null values with a NullPointerException, so every value put into
            // woHash must be non-null. That is why absent ids, names and priorities are replaced
            // by placeholders ("-1", "0", "NULL", "not assigned") or left out. Any unguarded null
            // ends up in the outer catch and the method returns false.
            Hashtable woHash=new Hashtable(); 
            Criteria c=null;

            boolean isTech=true;

            // Users who are not technicians always get requester replies, whatever converMode the
            // request carries.
            if("Technician".equals(HdServiceDeskUtil.getInstance().getUserType())){

            }
            else{
                isTech = false;
                converMode="ReqReplies";
            }
            Object templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
            request.setAttribute("RequestTemplate", templateId);
            String userType = null;
            // A failure reading the user type leaves userType null, and the field details are
            // still built with it.
            try
            {
                userType = HdServiceDeskUtil.getInstance().getUserType();
            }
            catch(Exception e){}
            ArrayList woFieldDetails = null;
            Boolean isCatalogTemplate = (Boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            
            // The parent service id goes into SDPThreadLocal under "SERVICEID" before the catalog
            // field details are fetched, so that call already runs with it set.
            if(isCatalogTemplate)
            {
                Long serviceID = ServiceTemplateUtil.getInstance().getParentService(templateId);
                HashMap locals = new HashMap();
                locals.put("SERVICEID", serviceID);
                SDPThreadLocal.set(locals);
                woFieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, userType, woID.toString(), "view", woDO);
                request.setAttribute("isCatalogTemplate", "true");
            }
            else
            {
                woFieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, userType, woID.toString(), "view", woDO);
            }
            request.setAttribute("woFieldDetails", woFieldDetails);

            // The description stays "" when there is no WorkOrderToDescription row.
            // FULLDESCRIPTION itself may be null, which is checked before the MS HTML comments are
            // stripped.
            if(woDO.containsTable("WorkOrderToDescription")){
                Row woDesc = woDO.getRow("WorkOrderToDescription");
                logger.log(Level.FINE, "description from WorkOrderToDescription");
                description = (String)woDesc.get("FULLDESCRIPTION");

            }


            // Both tables are required. Without them WOProp is not set and the result is false.
            if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
            {
                Row woRow=woDO.getRow("WorkOrder");
                reqID=(Long)woRow.get("REQUESTERID");
                oboID=(Long)woRow.get("OBOID");
                siteID=(Long)woRow.get("SITEID");
                title=(String)woRow.get("TITLE");

                completedTime=(Long)woRow.get("COMPLETEDTIME");
                timeSpentOnReq=(Long)woRow.get("TIMESPENTONREQ");
                respondedTime=(Long)woRow.get("RESPONDEDTIME");

                woHash.put("HASPROJECT",  woRow.get("HASPROJECT"));
                Boolean hasChange=(Boolean)woRow.get("HASCHANGE");
                Boolean hasCausedByChange=(Boolean)woRow.get("HASCAUSEDBYCHANGE");
                woHash.put("HASCHANGE",  hasChange);
                woHash.put("HASCAUSEDBYCHANGE",  hasCausedByChange);
                // Change permissions are looked up only when the request has a change or was
                // caused by one.
                if(hasChange || hasCausedByChange){
                    getChangeModulePerm(woHash, woID, hasChange, hasCausedByChange, false);
                }
                woHash.put("HASPROBLEM",  woRow.get("HASPROBLEM"));
                woHash.put("SURVEYSTATUS",  woRow.get("SURVEYSTATUS"));

                woHash.put("HASDRAFT",  woRow.get("HASDRAFT"));
                woHash.put("HASDEPENDENCY",  woRow.get("HASDEPENDENCY"));
                Row wosRow=woDO.getRow("WorkOrderStates");
                createdById=(Long)woRow.get("CREATEDBYID");

                closeAccepted = (String)wosRow.get("CLOSEACCEPTED");
                closeComment = (String)wosRow.get("CLOSE_COMMENTS");
                isOverDue = (Boolean)wosRow.get("ISOVERDUE");
                isFrOverDue = (Boolean)wosRow.get("IS_FR_OVERDUE");
                Long statusID = (Long)wosRow.get("STATUSID");
                woHash.put("WOSTATUSID", statusID);
                
                Integer editingStatus=(Integer)wosRow.get("EDITING_STATUS");
                // A null editing status is stored as 0, since Hashtable cannot hold null.
                if(editingStatus==null){
                    editingStatus=0;
                }
                woHash.put("EDITING_STATUS", editingStatus);

                Long editorId = (Long)wosRow.get("EDITORID");
                if(editorId!=null){
                    woHash.put("EDITORID", editorId);
                    String editorName=ServiceDeskUtil.getInstance().getUserName(editorId);
                    woHash.put("EDITORNAME", editorName);
                }
                
                Boolean notesAdded=(Boolean)wosRow.get("SHOWNOTESTOTECH");
                woHash.put("NOTES_ADDED", notesAdded);
                
                // The approval flag depends only on whether an approval status id is present, not
                // on its value.
                Boolean isRequestSentForApproval = (wosRow.get("APPR_STATUSID") != null );
                woHash.put("REQUEST_SENT_FOR_APPROVAL", isRequestSentForApproval);

                woHash.put("ISOVERDUE", isOverDue);
                woHash.put("IS_FR_OVERDUE", isFrOverDue);
                woHash.put("REQUESTERID", reqID);
                if(oboID != null) {
                    woHash.put("OBOID", oboID);
                    woHash.put("OBOUSERNAME", sdUtil.getUserName(oboID));
                }

                // put category if available
                if(wosRow.get("CATEGORYID") != null){
                    // When no category is set, the placeholder is the String "-1", while a set
                    // category keeps the column's own value.
                    woHash.put("CATEGORYID",  wosRow.get("CATEGORYID"));
                }
                else{
                    woHash.put("CATEGORYID",  "-1");
                }

                if(wosRow.get("OWNERID") != null)
                {
                    woHash.put("OWNERID", wosRow.get("OWNERID"));
                    woHash.put("OWNERNAME", sdUtil.getUserName((Long) wosRow.get("OWNERID")));
                }
                woHash.put("REQUESTERNAME", sdUtil.getUserName(reqID));

                String requesterPhone = "";
                // Only under an MSP license: the mobile number is preferred, and a null or empty
                // one falls back to the contact number. requester_status is set only when the
                // cached user carries AaaContactInfo.
                if(HdServiceDeskUtil.isMSPLicense()){
                    requesterPhone = sdUtil.getUserMobileNo(reqID);
                    if(requesterPhone != null && !requesterPhone.equals("")){
                        woHash.put("REQUESTERPHONE",  requesterPhone);
                    }else{
                        woHash.put("REQUESTERPHONE",   sdUtil.getUserContactNumber(reqID));
                    }
                    DataObject requesterDO = sdUtil.getUserFromLRUCache(reqID);
                    if(requesterDO != null && requesterDO.containsTable("AaaContactInfo")){
                        String requesterStatus = (String) requesterDO.getFirstValue("SDUser", "STATUS");
                        request.setAttribute("requester_status", requesterStatus);

                    }
                }
                checkAndAddIsVip(woHash,"ISVIPUSER",reqID);

                checkAndAddIsVip(woHash, "OBUSERISVIP", oboID);


                // A priority without a name is shown as "not assigned", with the string "NULL" in
                // place of its id.
                String priority = SDUtil.getPriorityName((Long)wosRow.get("PRIORITYID"),null);
                if(priority!=null){
                    woHash.put("PRIORITY",  priority );
                    woHash.put("PRIORITYID", (Long)wosRow.get("PRIORITYID"));
                }
                else{
                    woHash.put("PRIORITY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
                    woHash.put("PRIORITYID","NULL");
                }
                // DUEBYTIME holds the time as a string only when it is above zero, otherwise "-".
                // For example 0 gives "-". DUEBYTIME_LONG always holds the raw value.
                String dueByTimeStr = "-";
                if((Long)woRow.get("DUEBYTIME") > 0){
                    dueByTimeStr = "" + (Long)woRow.get("DUEBYTIME");
                }
                woHash.put("DUEBYTIME",  dueByTimeStr);
                woHash.put("DUEBYTIME_LONG",  ((Long)woRow.get("DUEBYTIME")).longValue());

                // Completion and response details are only published when their times are above
                // zero, and TIMESPENTONREQ is formatted only for completed requests.
                if(completedTime > 0){
                    String completedTimeStr = completedTime.toString();
                    request.setAttribute("completed", "true");
                    woHash.put("COMPLETEDTIME",  completedTimeStr);
                    woHash.put("TIMESPENTONREQ",getDisplayTime(timeSpentOnReq));
                }
                if(respondedTime > 0){
                    String respondedTimeStr = respondedTime.toString();
                    request.setAttribute("responded", "true");
                    woHash.put("RESPONDEDTIME",  respondedTimeStr);
                }

                String site=null;
                String status=null;
                String workstationName=null;


                // A failed site lookup is only logged. site stays null, and the request is shown
                // with the "not assigned" site.
                try{
                    site=SDUtil.getSiteName(siteID,null);
                }catch(Exception e){
                    logger.log(Level.SEVERE,  " Exception while trying to get workorder properties ",e);
                }
                woHash.put("WORKORDERID",  woID.toString());
                if(description != null) {
                    description = StringUtil.getInstance().removeMSHtmlComment(description);
                }
                woHash.put("TITLE",  title);
                woHash.put("DESCRIPTION",  description );

                if(site != null) {
                    woHash.put("SITE",  site);
                    woHash.put("SITEID",  siteID);
                }
                else{
                    woHash.put("SITE",  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
                    woHash.put("SITEID",  "NULL");
                }

                status=SDUtil.getStatusInternalName(statusID,null);
                woHash.put("STATUS",  status);
                request.setAttribute("WOStatusID",statusID);  
                // A pending status reports "Open", with reqHold set from the status's stop-clock
                // flag. An internal name of "Resolved" reports "Resolved", and every other status
                // reports "Closed". reqHold is only set for pending statuses.
                if(status!=null){
                    Long statID = statusID;
                    if(sdUtil.getIsPending(statID)){
                        request.setAttribute("reqStatus", "Open");

                        if(sdUtil.getStatusStopClock(statID)){
                            request.setAttribute("reqHold", "hold");
                        }else{
                            request.setAttribute("reqHold", "unhold");
                        }

                    }else if("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID,null))){
                        request.setAttribute("reqStatus", "Resolved");

                    }else{
                        request.setAttribute("reqStatus", "Closed");
                    }


                    if("closed".equalsIgnoreCase(status)){

                        // The literal text "null" counts as missing, the same as a null or empty
                        // value.
                        if(closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals("")){
                            closeAccepted = "No";
                        }
                        if(closeComment == null || closeComment.equals("null") || closeComment.equals("")){
                            closeComment = "N/A";
                        }
                        woHash.put("CLOSE_COMMENTS_ENABLED", isCloseConfirmationEnabled());
                        // The defaulting just above leaves closeAccepted non-empty, so
                        // substring(0,1) cannot fail here. The value is shown with a leading
                        // capital and the rest in lower case, so "YES" becomes "Yes" and "no"
                        // becomes "No".
                        woHash.put("CLOSEACCEPTED",closeAccepted.substring(0,1).toUpperCase().concat(closeAccepted.substring(1).toLowerCase()));
                        woHash.put("CLOSE_COMMENTS",closeComment);

                    }

                }
                Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
                if(apprStatusID != null){
                    woHash.put("APPRSTATUSID", apprStatusID);
                    String apprStatusName = MultiLevelApprovalUtil.getApprStatusName(apprStatusID, "None");//No I18N
                    woHash.put("APPRSTATUSNAME", apprStatusName);
                }

                // Only "AllReplies" switches to all replies. Any other value, or none, shows
                // requester replies.
                if(converMode != null && converMode.equals("AllReplies"))
                {
                    reqReplies = false;
                    request.setAttribute("converMode","AllReplies");
                }
                else
                {
                    request.setAttribute("converMode","ReqReplies");
                }
                TreeMap converDetails = getConversationDetails(woID,reqReplies,isTech);
                // CONDETAILS is only set when there are conversations, so its absence means none.
                // ISCONV is always "false" here.
                if(converDetails.size() >0)
                {
                    request.setAttribute("CONDETAILS",converDetails);
                }
                request.setAttribute("ISCONV",isConv);


                //Linked request details
                Boolean hasLinkedRequests=(Boolean)wosRow.get("HASLINKEDREQUEST");
                woHash.put("HASLINKEDREQUEST", hasLinkedRequests);
                Long linkedToRequest=(Long)wosRow.get("LINKEDWORKORDERID");
                String linkComments=(String)wosRow.get("LINKCOMMENTS");
                // Link comments are kept only together with a linked work order id.
                if(linkedToRequest!=null){
                    woHash.put("LINKEDWORKORDERID", linkedToRequest);
                    if(linkComments!=null) {
                        woHash.put("LINKCOMMENTS", linkComments);
                    }
                }
                woHash.put("IS_CATALOG_TEMPLATE", woRow.get("IS_CATALOG_TEMPLATE"));
                woHash.put("TEMPLATEID", woRow.get("TEMPLATEID"));
                if(woRow.get("RECOMMEND_TEMPLATEID")!= null){
                    woHash.put("RECOMMEND_TEMPLATEID", woRow.get("RECOMMEND_TEMPLATEID"));
                }
                
                // The recommended-template option needs all three conditions: the ModifyRequests
                // role, a requester modify check that returns 1, and catalog templates available
                // for this request.
                if(HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && HdServiceDeskUtil.getInstance().allowedToModifyRequest(reqID, "Requester", woDO, false).equals(1L) && ServiceCatalogUtil.getInstance().hasTemplatesForUser(woDO)) // No I18N
                {
                    woHash.put("SHOW_RECOMMEND_TEMPLATE", "true");
                }
                Boolean enableInstall = WOTemplateUtil.getInstance().isSwInstallEnabled((Long) woRow.get("TEMPLATEID"));
                // The install and script flags come from the template only for catalog templates.
                // Every other request gets FALSE, even though both lookups still run.
                if(((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue())
                {
                    woHash.put("ENABLE_INSTALL", enableInstall);
                }
                else
                {
                    woHash.put("ENABLE_INSTALL", Boolean.FALSE);
                }
                Boolean runScript = WOTemplateUtil.getInstance().isRunScriptEnabled((Long) woRow.get("TEMPLATEID"));
                if(((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue())
                {
                    woHash.put("ENABLE_SCRIPT", runScript);
                }
                else
                {
                    woHash.put("ENABLE_SCRIPT", Boolean.FALSE);
                }
                
                Boolean isFCR = (Boolean)wosRow.get("ISFCR");
                woHash.put("ISFCR", isFCR);
            
                woHash=getQueueDetails(woDO, woHash,request);
                
                woHash = getRecipientDetails(woHash, woID);
                // Sign-off details are added only for MSP or SCP setups with sign-off enabled.
                if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled())
                {
                    getSignoffDetails(woHash, woID,false);
                }

                request.setAttribute("WOProp", woHash);
            }else{
                logger.log(Level.FINE,"no entry in tables WORKORDER and WORKORDERSTATES for WORKORDERID:{0} Returning false",woID);
                result=false;
            }

        }
        catch(Exception e)
        {
            result=false;
            logger.log(Level.SEVERE, " Exception while trying to get WorkOrder "+woID+" for view operation",e);
        }
        request.setAttribute("woID",woID );
        request.setAttribute("viewMode","viewMode" );

        return(result);
    }
    /**
     * Populates the WorkOrder Resolution fields depending on the values stored in the corresponding persistent bean.
     * @param request an http request object.
     * @return boolean value
     */
    public boolean setReqResolutionForm(Long woID, HttpServletRequest request) throws Exception{
        // Always returns true. canEditRequest is set to "false" only when the request may not be
        // edited. resolutionProps is set only when at least one of resolution, update time or
        // resolver exists.
        boolean retval = true;
        Hashtable resolutionHash = new Hashtable();
        HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));
        reqTablesList.put("RequestResolution", Arrays.asList("ATTACHMENTID", "LASTUPDATEDTIME", "RESOLUTION"));
        reqTablesList.put("RequestResolver", Arrays.asList("TECHNICIANID"));
        DataObject woDO = getWorkOrderDO(woID, reqTablesList);

        if(!isEditableIfClosed(woDO)){
            request.setAttribute("canEditRequest", "false");
        }
        if(woDO.containsTable("RequestResolution"))
        {
            String resolution=(String)woDO.getFirstValue("RequestResolution","RESOLUTION");
            Long updatedTime=(Long)woDO.getFirstValue("RequestResolution","LASTUPDATEDTIME");
            if(resolution!=null)
            {
                resolutionHash.put("RESOLUTION",resolution);
            }
            if(updatedTime!=null)
            {
                resolutionHash.put("LASTUPDATEDTIME",updatedTime);
            }
        }
        if(woDO.containsTable("RequestResolver"))
        {
            Long resolver=(Long)woDO.getFirstValue("RequestResolver","TECHNICIANID");
            if(resolver!=null)
            {
                resolutionHash.put("RESOLVER",resolver);
            }
        }
        if(!resolutionHash.isEmpty())
        {
            logger.log(Level.FINE, " Resolution Hashtable : {0}", resolutionHash);
            request.setAttribute("resolutionProps",resolutionHash);
        }
        return retval;
    }
    
    /**
     * Loads the request's history rows joined to their diff rows on HISTORYID. A failed fetch
     * returns false and leaves requestHistory unset.
     */
    public boolean setReqHistory(Long woID,HttpServletRequest request) throws Exception
    {
        String tableName="WorkOrderHistory";
        String idColumn= "HISTORYID";
        String diffTableName="WorkOrderHistoryDiff";
        SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        sqImpl.addSelectColumn(Column.getColumn(diffTableName, "*"));
        Criteria cHis=new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID,0);
        sqImpl.setCriteria(cHis);
        SortColumn historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true);
        // When sorting is enabled, isReverse "1" gives ascending order and any other value gives
        // descending. With no parameter, the stored preference decides. With sorting disabled the
        // order is always ascending and isReverse is not set.
        if(ServiceDeskUtil.IS_WOHISTORY_SORT_ENABLED){
        	boolean isAscending=false;
        	if(request.getParameter("isReverse")!=null){
        		if(request.getParameter("isReverse").equals("1")){
        			isAscending=true;
        		}else{
        			isAscending=false;
        		}
        	}else{
        		isAscending=historyIsAscending();
        	}
        	request.setAttribute("isReverse", isAscending);
        	historyOrder= new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), isAscending);
        }
        sqImpl.addSortColumn(historyOrder);
        String[] baseColumns = {idColumn};
        Join j=new Join(tableName, diffTableName, baseColumns, baseColumns, 1);
        sqImpl.addJoin(j);
        // This is added after the OPERATIONTIME sort, so it only orders history entries that share
        // the same operation time, always by ascending HISTORYID.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
        DataObject woHisDO = null;
    	try {
			woHisDO = DataAccessUtil.getInstance().get(sqImpl);
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occuered fetching history for {0}", woID);
            e.printStackTrace();
            return false;
		}
            logger.log(Level.FINE, "History Data obtained for the Request Id {0} is : {1}", new Object[] {woID, woHisDO});

		request.setAttribute("requestHistory",woHisDO);

        return true;
    }

    /*
     * Puts the group (queue) id and name of the request into woHash, or the
     * "not assigned" values when the request has no group.
     */
    private Hashtable getQueueDetails(DataObject woDO, Hashtable woHash, HttpServletRequest request)  throws Exception{

        // Without a queue row, GROUPID is the String "0" and GROUPNAME is the localized "not
        // assigned" text.
        if(woDO.containsTable("WorkOrder_Queue")){

            Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            String name = (String)DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupID, 0), "QUEUENAME");
            woHash.put("GROUPID", groupID);
            woHash.put("GROUPNAME", name);

        }else{
            woHash.put("GROUPID", "0");
            woHash.put("GROUPNAME", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
        }

        return woHash;
    }

    /**
     * Gets the conversation details of the request through ConversationUtil.
     * @param woID workorder id
     * @param reqReplies boolean
     * @return TreeMap returns TreeMap object with conversation details
     */
    public  TreeMap getConversationDetails(Long woID, boolean reqReplies)  throws Exception{
        // This overload always fetches the conversation as a non-technician.
        return getConversationDetails(woID, reqReplies, false);
    }
    
    public  TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech)  throws Exception{ 
    	return ConversationUtil.getInstance().getConversationDetails(woID, reqReplies, isTech);
    }

    public String replaceCloseKeyForTech(String urlString, Long woID){
        return replaceCloseKeyForTech(urlString, woID, false);
    }
    
    /**
     * Only technicians, or a system user, viewing a request they did not raise get a changed URL.
     * Without an ENCRYPTEDURLID the KEY value is replaced; with one, the dcID parameter is
     * prefixed. Any exception, or a missing WorkOrder row, leaves the URL as it stood.
     */
    public String replaceCloseKeyForTech(String urlString, Long woID, boolean isSystemUser)
    {
        try{
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            if(isSystemUser || HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)){
                Row woRow = getRequestRow("WorkOrder", woID);//No I18N
                if(woRow != null)
                {
                    Long requesterId = (Long)woRow.get("REQUESTERID");//No I18N
                    if(!requesterId.equals(loggedInUserId))
                    {
                        Long authKey = (Long)woRow.get("CLOSEAUTHKEY");//No I18N
                        Long urlID = (Long)woRow.get("ENCRYPTEDURLID");//No I18N
                        if(urlID == null)
                        {
                            // replaceAll treats the first argument as a regular expression. The
                            // key is a Long, so its digits match literally.
                            urlString = urlString.replaceAll("KEY="+authKey, "KEY=123456789");//No I18N
                        }
                        else
                        {
                            urlString = urlString.replaceAll("dcID=", "dcID=acnkrt");
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return urlString;

    }
    
    public DataObject getWorkOrderDOforID(Long woID)  throws Exception{
        return getWorkOrderPersonality(woID);
    }

/**
 * Assigns every checked request and reports the outcome through request attributes holding
 * comma-joined IDs. With isGroupRoleAsTech, ownerID is a role that is resolved to a user within
 * each request's group. The Boolean is unboxed, so it must not be null.
 */
public void assignOwnerForBulkRequests(Long ownerID, String[] checkbox, HttpServletRequest request, String operationName, Boolean isGroupRoleAsTech) throws Exception {
        ArrayList<String> onLeaveAssignedWoids = new ArrayList();
        ArrayList<String> notAssignedWOids = new ArrayList();
        ArrayList<String> assignOperationNegatedWOids = new ArrayList();

        if (checkbox != null && checkbox.length > 0) {
            for (int i = 0; i < checkbox.length; i++) {
                WorkOrderForm wof = new WorkOrderForm();
                wof.setWorkOrderID(checkbox[i].toString());

                if (isGroupRoleAsTech) {
                    Long queueID = (Long) getRequestValue("WorkOrder_Queue", "QUEUEID", new Long(checkbox[i]), "WORKORDERID");
                    Long techID = null;

                    // A request with no group gets no technician on the form. It then follows the
                    // owner-0 path of assignOwnerForRequest.
                    if (queueID != null) {
                        techID = RoleUtils.getInstance().getAssignedUserForRole(queueID, ownerID);

                        // No user holds the role in this group. The request is reported as not
                        // assigned without an assignment attempt.
                        if (techID == null) {
                            notAssignedWOids.add(checkbox[i].toString());
                            continue;
                        } else {
                            wof.setTechnician(techID.toString());
                        }
                    } 
                } else {
                    wof.setTechnician(ownerID.toString());
                }

                wof.setSpotEdit(true);
                String status = "assign_Failure";
                status = assignOwnerForRequest(wof, request, operationName);

                // "assign_OnTime" and "group_Assigned" are treated as plain success and reported
                // in no list.
                if (status.equalsIgnoreCase("assign_OnCurrentTime") || status.equalsIgnoreCase("assign_OnDueByTime")) {
                    onLeaveAssignedWoids.add(checkbox[i].toString());
                } else if (status.equalsIgnoreCase("assign_Failure") || status.equalsIgnoreCase("tech_NotInSite")) { //No I18N
                    notAssignedWOids.add(checkbox[i].toString());                    
                }
            }
        }
        // Joins with spaces, then trims and turns spaces into commas. Example: 12 and 15 give "12
        // 15 ", then "12 15", then "12,15".
        if (!onLeaveAssignedWoids.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (String str : onLeaveAssignedWoids) {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("onLeaveAssignedWoids", Woids);
        }
        if (!notAssignedWOids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String str : notAssignedWOids) {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("notAssignedWOids", Woids);
            // ownerID is published only together with a non-empty failure list.
            request.setAttribute("ownerID", ownerID);
        }
        if (!assignOperationNegatedWOids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String str : assignOperationNegatedWOids) {
                sb.append(str).append(" ");
            }
            String Woids = sb.toString();
            Woids = Woids.trim();
            Woids = Woids.replaceAll(" ", ",");
            request.setAttribute("assignOperationNegatedWOids", Woids);
            request.setAttribute("ownerID", ownerID);
        }
    }
    
    /**
     * Returns one status string: "assign_Failure", "tech_NotInSite", "assign_OnTime",
     * "assign_OnCurrentTime", "assign_OnDueByTime" or "group_Assigned". Missing IDs in the form
     * count as 0. Non-numeric IDs throw here, before the try. Any exception inside the assignment
     * block is logged and returned as "assign_Failure". "operationState" is set to "success"
     * whatever the status.
     */
    public String assignOwnerForRequest(WorkOrderForm wof, HttpServletRequest request, String operationName) throws Exception {
        Long userID = ((Long) (ServiceDeskUtil.getInstance().getUserId()));
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        new SDResourceBundle(locale);
        String status = "assign_Failure";//Fail
        Long woID = 0l;
        Long ownerID = 0l;
        Long groupID = 0l;
        if (wof != null) {
            String workOrderID = wof.getWorkOrderID();
            String tech = wof.getTechnician();
            String group = wof.getGroup();
            if (workOrderID != null) {
                woID = new Long(workOrderID);
            }
            if (tech != null) {
                ownerID = new Long(tech);
            }
            if (group != null) {
                groupID = new Long(group);
            }
        }
        // Labelled block, so the site check can leave early with "tech_NotInSite" and still reach
        // the request attribute below.
        assignment:
        if (!woID.equals(new Long(0))) {
            try {
                boolean techInSite = false;
                boolean viewAll = true;//Tech with viewAll permission can be assigned without corresponding site.
                DataObject woDO = getWorkOrderPersonality(woID);
                Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
                // A request without a site is checked against site 0.
                if (siteId == null) {
                    siteId = 0L;
                }
                if (!ownerID.equals(new Long(0))) {
                    techInSite = TechSiteMappingUtil.getInstance().validateSiteTech(siteId, ownerID, AIUtil.isZiaAgentEnabled());
                    // On MSP licenses viewAll stays true only if the owner holds none of the four
                    // scoped-view roles. Holding SDAdmin sets it back to true.
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
                        for (int j = 0; j < viewScope.length; j++) {
                            viewAll = viewAll & !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j], ownerID);
                        }
                        viewAll = viewAll | ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ownerID);
                    }
                } else {
                    // With no owner only the group changes, so site scope is not checked.
                    techInSite = true;
                }
                // An owner outside the site is refused unless all three hold: MSP license, request
                // site 0, and viewAll. On non-MSP licenses viewAll has no effect.
                if (!woDO.containsTable("WorkOrder") || !(techInSite)) {
                    if (!ServiceDeskUtil.getInstance().isMSPLicense() || siteId.longValue() != 0L || !viewAll) {
                        logger.log(Level.INFO, "Workorder [{0}] of site [{1}:] could not be assigned to owner {2}. Since the technician has no scope over this site", new Object[]{woID, siteId, ownerID});
                        status = "tech_NotInSite";
                        break assignment;
                    }
                }
                // A false result leaves the request as "assign_Failure" and skips the leave check.
                Boolean isUpdatedRequest = WorkOrderAPIUtil.getInstance().updateSGTViaAPI(ownerID, siteId, groupID, woID);
                if(isUpdatedRequest){
                    if (!ownerID.equals(new Long(0))) {
                    Row woRow = woDO.getFirstRow("WorkOrder");
                    Long duebytime = (Long) woRow.get("DUEBYTIME");
                    Long createdtime = (Long) woRow.get("CREATEDTIME");
                    String backupTechBehav = getInstance().backupTechValue();
                    // "CurrentTime" checks leave at the request's creation time. Any other setting
                    // checks it at the due-by time.
                    if ("CurrentTime".equalsIgnoreCase(backupTechBehav)) {
                        if (getInstance().isTechOnLeave(new Long(ownerID), createdtime)) {
                            status = "assign_OnCurrentTime";
                        } else {
                            status = "assign_OnTime";
                        }
                    } else {
                        if (getInstance().isTechOnLeave(new Long(ownerID), duebytime)) {
                            status = "assign_OnDueByTime";
                        } else {
                            status = "assign_OnTime";
                        }
                    }
                } else {
                    // A successful update with owner 0 is reported as a group-only assignment.
                    status = "group_Assigned";
                }
                }else{
                    status = "assign_Failure";
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "=======Exception occurred while assigning technician/group to the request.{0}", e);
                status = "assign_Failure";
            }
        }
        if (request != null) {
            request.setAttribute("operationState", "success");
        }
        return status;
    }
    
    /**
     * Passes an empty reason, so DESCRIPTION stays unset.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception {
        return createHistoryRow(id, userId, updateType, "");
    }

    /**
     * Builds a history row without saving it; the caller adds it to a DataObject. DESCRIPTION is
     * set only for a non-null, non-empty reason.
     */
    public Row createHistoryRow(Long id, Long userId, String updateType, String updateReason) throws Exception {
        String historyTable = "WorkOrderHistory";
        String colName = "WORKORDERID";
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", updateType);
        if (updateReason != null && !updateReason.equals("")) {
            historyRow.set("DESCRIPTION", updateReason);
        }
        return historyRow;
    }

    /**
     * Unsaved diff row. HISTORYID must match the history row it belongs to.
     */
    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {
        String diffTable = "WorkOrderHistoryDiff";
        Row updatedRow = new Row(diffTable);
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);
        return updatedRow;
    }

    /**
     * Builds the requester fields for display. Employee ID, job title and department are left out
     * on SCP licenses.
     */
    public ArrayList getRequesterFieldDetails(Long requesterId, ArrayList udfFields, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject contactDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterId);
        Long dID = null;
        String department = null;
        if (contactDO.containsTable("UserDepartment")) {
            dID = (Long) contactDO.getFirstValue("UserDepartment", "DEPTID");
            department = (String) contactDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
        }
        // A user with no department mapping gets department ID 0 and a null name.
        if (dID == null) {
            dID = new Long("0");
        }
        String requesterName = sdUtil.getUserName(requesterId, contactDO);
        request.setAttribute("REQUESTERNAME", requesterName);
        ArrayList fields = new ArrayList();
        if (!ServiceDeskUtil.isSCPLicense()) {
            fields.add(new FieldDetail("EMPID", bnd.getString("sdp.common.empid.is"), "_", (String) contactDO.getRow("SDUser").get("EMPLOYEEID"), true, "Single Line", null));
            fields.add(new FieldDetail("JOBTITLE", bnd.getString("sdp.requests.newrequest.jobtitle"), "_", sdUtil.getUserJobTitle(requesterId), true, "Single Line", null));
        }
        fields.add(new FieldDetail("REQUESTERID", bnd.getString("sdp.leftpanel.quickcreate.requestername"), requesterId, requesterName, true));
        fields.add(new FieldDetail("EMAILID", bnd.getString("sdp.requests.viewrequest.emailaddress"), "_", sdUtil.getUserEMailID(requesterId, contactDO), true));
        fields.add(new FieldDetail("CONTACTNUMBER", bnd.getString("sdp.requests.viewrequest.contactnumber"), "_", sdUtil.getUserContactNumber(requesterId, contactDO), true));
        fields.add(new FieldDetail("MOBILENO", bnd.getString("sdp.requests.viewrequest.mobilenumber"), "_", sdUtil.getUserMobileNo(requesterId, contactDO), true));
        if (!ServiceDeskUtil.isSCPLicense()) {
            fields.add(new FieldDetail("DEPARTMENTID", bnd.getString("sdp.admin.technician.listview.department"), dID, department, true));
        }
        // Each entry needs at least four elements, and five when element 3 is "Pick List". Element
        // 1 goes through toString, so it must not be null.
        if (udfFields != null) {
            for (int cnt = 0; cnt < udfFields.size(); cnt++) {
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                if (dets.get(3).toString().equals("Pick List")) {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
                } else {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
                }
            }
        }
        return fields;
    }

    public DataObject createUpdateHistoryDO(DataObject changedDO, Long workorderID, Long changedByID) throws Exception {
        return addWOHistoryWithDiff(changedByID, changedDO, workorderID, "UPDATE");

    }

    /**
     * Changes woPersonalityDO only in memory and returns it; the caller saves it. A null ID leaves
     * that part alone. A 0 ID clears it: tech 0 sets OWNERID to null, group 0 deletes the queue
     * row.
     */
    public DataObject setGroupAndTechForRequest(String workorderID, Long groupID, Long techID, DataObject woPersonalityDO) throws Exception {
        logger.log(Level.FINE, "Setting Group and Technician for request : woid:{0}  groupID:{1} techID:{2}", new Object[]{workorderID, groupID, techID});
        Row grpRow = null;
        Row wosRow = null;
        Boolean techChanged = false, groupChanged = false;

        if (techID != null) {
            // The owner is only set when a WorkOrderStates row is already loaded.
            if (woPersonalityDO.containsTable("WorkOrderStates")) {
                wosRow = woPersonalityDO.getRow("WorkOrderStates");
                if (techID.longValue() == 0l) {
                    techChanged = false;
                    wosRow.set("OWNERID", null);
                } else {
                    techChanged = true;
                    wosRow.set("OWNERID", techID);
                }

                woPersonalityDO.updateRow(wosRow);
            }
        }
        if (groupID != null) {
            if (woPersonalityDO.containsTable("WorkOrder_Queue")) {
                grpRow = woPersonalityDO.getRow("WorkOrder_Queue");
                if (groupID.longValue() == 0l) {
                    woPersonalityDO.deleteRow(grpRow);
                    groupChanged = false;
                } else {
                    grpRow.set("QUEUEID", groupID);
                    woPersonalityDO.updateRow(grpRow);
                    groupChanged = true;
                }
            } else {
                logger.log(Level.FINE, "No group exist for workorder {0} ", workorderID);
                // A missing queue row is created only for a non-zero group.
                if (groupID.longValue() != 0) {
                    grpRow = new Row("WorkOrder_Queue");
                    grpRow.set("WORKORDERID", new Long(workorderID));
                    grpRow.set("QUEUEID", groupID);
                    grpRow.set("CREATEDTIME", System.currentTimeMillis());
                    woPersonalityDO.addRow(grpRow);
                    groupChanged = true;
                }
            }
        }
        logger.log(Level.FINE, "techChanged = {0}   groupChanged = {1}", new Object[]
        {
             techChanged, groupChanged
        });
        // When only one of technician and group changed, the other is checked against it. Clearing
        // either one with 0 does not count as a change, so no check runs.
        if (techChanged && !groupChanged) {
            getInstance().checkGroupOnTechChange(woPersonalityDO, techID.toString());
        }
        if (groupChanged && !techChanged) {
            // The technician was not changed here, so this is the request's existing owner.
            Object oldTechID = woPersonalityDO.getFirstValue("WorkOrderStates", "OWNERID");
            if (oldTechID != null) {
                getInstance().checkTechOnGroupChange(woPersonalityDO, new Long(oldTechID.toString()), groupID.toString());
            }
        }
        return woPersonalityDO;
    }

    public void mergeConversationToRequest(Long parentId, Long[] woIDList, Long userID) throws Exception {
        ConversationUtil.getInstance().mergeConversationToRequest(parentId, woIDList, userID);
    }

    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment, JSONObject linkCommentsJson) throws Exception {

        // Fetch the data assuming the parentId is actually the right parent. 
        // This is done because the user might be linking request to a child request. 
        // In that case the actual parent of the request is that parent and not the child.
        Criteria checkParent = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentId, 0);
        DataObject tempObj = DataAccessUtil.getInstance().get("WorkOrderStates", checkParent);
        if (tempObj.isEmpty()) {
            logger.log(Level.INFO, "The parent request : {0} to which the requests are linked does not exist in the system.  Hence returning.", parentId);
            return;
        } else {
            Row parentRow = tempObj.getFirstRow("WorkOrderStates");
            Long tempParentId = (Long) parentRow.get("LINKEDWORKORDERID");
            // Only one level is followed, so the parent found here is not checked for a link of
            // its own.
            if (tempParentId != null) {
                logger.log(Level.INFO, "The request : {0} seem to be linked to request {1}.  Hence making {1} as the parent for this operation.", new Object[]{parentId, tempParentId});
                parentId = tempParentId;
            }
        }

        // Requests from the list that are unlinked or linked to a request other than the parent
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDList, 8);
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentId, 1);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, 0);

        c1 = c1.or(c2);
        c = c.and(c1);

        logger.log(Level.FINE, "Criteria to fetch link requests : {0}", c);

        DataObject dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);

        // When no listed request qualifies, nothing is linked and the parent is not marked.
        if (!dObj.isEmpty()) {
            ArrayList newList = getAsArrayList(dObj);

            // Links the qualifying requests to the resolved parent, not necessarily to the ID
            // passed in.
            updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);

            // Handle the scenario where the already created child is now merged to the parent 
            c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIDList, 8);
            // Requests linked to one of the listed requests are moved onto the parent, keeping
            // links one level deep.
            dObj = DataAccessUtil.getInstance().get("WorkOrderStates", c);
            if (!dObj.isEmpty()) {
                newList = getAsArrayList(dObj);
                updateRequestLink(parentId, newList, userId, 1, linkComment, linkCommentsJson);
            }

            // Mark the parent as having linked requests.
            updateParentLink(parentId, Boolean.TRUE);

        } else {
            logger.log(Level.INFO, "No request is getting updated with request link in the array : {0} with request id : {1}", new Object[]{woIDList, parentId});
        }
    }

    public void linkRequests(Long parentId, Long[] woIDList, Long userId, String linkComment) throws Exception {
        linkRequests(parentId, woIDList, userId, linkComment, null);
    }

    /**
     * The parent's HASLINKEDREQUEST flag is cleared only once no linked requests remain.
     */
    public void removeRequestLink(Long parentId, ArrayList al, Long userId) throws Exception {
        updateRequestLink(parentId, al, userId, 2, null, null);

        int count = getLinkedRequestCount(parentId);
        if (count == 0) {
            updateParentLink(parentId, Boolean.FALSE);
        }
    }

    public void updateParentLink(Long woId, Boolean bool) throws Exception {
        // Set the HASLINKEDREQUEST column of the request.
        logger.log(Level.FINE, "Going to update the HASLINKEDREQUEST column of request id : {0} with {1} value.", new Object[]{woId, bool});
        ArrayList al = new ArrayList();
        al.add(woId);
        updateParentLink(al, bool);
    }

    /**
     * Updates every listed request in one query.
     */
    public void updateParentLink(ArrayList al, Boolean bool) throws Exception {
        Long[] woIdArr = getAsLongArray(al);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdArr, 8);
        uq.setCriteria(c);
        uq.setUpdateColumn("HASLINKEDREQUEST", bool);
        // Marking a request as a parent also clears its own link, so a parent is never itself a
        // child.
        if(Boolean.TRUE.equals(bool)){
            uq.setUpdateColumn("LINKEDWORKORDERID", null);
        }
        ResourcesUtil.getInstance().update(uq);
    }
    /**
     * Collects WORKORDERID from every WorkOrderStates row, in the DataObject's order.
     */
    public ArrayList getAsArrayList(DataObject dObj) throws Exception {
        ArrayList newList = new ArrayList();
        Iterator iter = dObj.getRows("WorkOrderStates");

        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long woId = (Long) row.get("WORKORDERID");
            newList.add(woId);
        }
        return newList;
    }

    /**
     * Every element must be a Long, or the cast throws ClassCastException.
     */
    public Long[] getAsLongArray(ArrayList newList) throws Exception {
        int size = newList.size();
        Long[] array = new Long[size];
        for (int i = 0; i < size; i++) {
            array[i] = (Long) newList.get(i);
        }

        return array;
    }
    /**
     * Returns null, not an empty array, for null or empty input. A non-numeric ID throws
     * NumberFormatException.
     */
    public Long[] getAsLongArray(String[] childIds) {
    if (childIds == null || childIds.length == 0) {
    return null;
    }
    Long[] childIdLong = new Long[childIds.length];
    for (int i = 0; i < childIds.length; i++) {
        childIdLong[i] = new Long(childIds[i]);
    }
    return childIdLong;
    }
    /**
     * Insertion order is the display order, and the values are resource keys. The service and
     * incident views are left out on SCP licenses.
     */
    public LinkedHashMap getViewList() {
        LinkedHashMap viewList = new LinkedHashMap();
        viewList.put("All_Pending_User", "sdp.requests.viewrequest.allmypendingrequests");
        viewList.put("All_Completed_User", "sdp.requests.viewrequest.allmycompletedrequests");
        viewList.put("All_Pending", "sdp.requests.viewrequest.allpendingrequests");
        viewList.put("Unassigned_System", "sdp.requests.viewrequest.unassignedrequests");
        viewList.put("All_Completed", "sdp.requests.viewrequest.allcompletedrequests");
        if(!ServiceDeskUtil.isSCPLicense()){
        viewList.put("Service_Requests", "sdp.requests.viewrequest.servicerequests");
        viewList.put("Incident_Requests", "sdp.requests.viewrequest.incidentrequests");
        }
        viewList.put("All_Requests", "sdp.requests.viewrequest.allrequests");
        
        return viewList;
    }

    /**
     * Page-size choices, listed in display order.
     */
    public ArrayList getListOption() {
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        list.add(new Integer(50));
        list.add(new Integer(100));
        return list;
    }

    /**
     * To Link or Delink operation
     *
     * @param parentId ParentId is the ID of the request to which the requests in newList are linked <br>
     * If parentId = 42 and newList = [35,56,78] and action is link (1) <br>
     * It means we are linking the requests 35,56,78 to the parent request with Id 42 <br>
     * Any other action delinks the requests in newList.
     *
     * @param userId User Id.
     * @param linkComment link comment.
     * @param linkCommentsJson link comments per request id, used instead of linkComment when not empty.
     * @throws Exception
     */
    public void updateRequestLink(Long parentId, ArrayList newList, Long userId, int action, String linkComment, JSONObject linkCommentsJson) throws Exception {
        // This maps each child id to its previous parent. It must be filled before
        // LINKEDWORKORDERID is overwritten, because the old parent is needed afterwards for the
        // count check and the delink history.
        HashMap reqToLinkedReq = new HashMap();
        Boolean hasMultipleLinkComments = false;
        if(linkCommentsJson != null && linkCommentsJson.length() > 0){
            hasMultipleLinkComments = true;
        }
        Long[] array = this.getAsLongArray(newList);
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), array, QueryConstants.IN);
        DataObject linkDataObject = DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if (!linkDataObject.isEmpty()) {
            Iterator linkRows = linkDataObject.getRows("WorkOrderStates");
            while (linkRows.hasNext()) {
                Row row = (Row) linkRows.next();
                if (row != null) {
                    if (action == 1) {
                        Long woID = (Long) row.get("WORKORDERID");
                        Long oldLinkedId = (Long) row.get("LINKEDWORKORDERID");
                        if (oldLinkedId != null) {
                            reqToLinkedReq.put(woID, oldLinkedId);
                        }
                        if(hasMultipleLinkComments){
                            // optString gives an empty string for an id missing from the JSON.
                            // linkComment is overwritten on each row, so the history call at the
                            // end receives the comment of the last row read.
                            linkComment = linkCommentsJson.optString(row.get("WORKORDERID").toString());
                        }
                        row.set("LINKEDWORKORDERID", parentId);
                        row.set("LINKCOMMENTS", linkComment);
                        // A request being linked becomes a child, so its own HASLINKEDREQUEST flag
                        // is cleared.
                        row.set("HASLINKEDREQUEST", Boolean.FALSE);
                        linkDataObject.updateRow(row);
                    } else {
                        row.set("LINKEDWORKORDERID", null);
                        row.set("LINKCOMMENTS", null);
                        linkDataObject.updateRow(row);
                    }
                }
            }
        }
        logger.log(Level.FINE, "LINK SUCCESS");
        // The DataObject is saved even when no rows matched newList.
        ResourcesUtil.getInstance().update(linkDataObject);
        if (!reqToLinkedReq.isEmpty()) {
            // The loop walks the input array rather than the fetched rows, so history entries
            // follow the caller's order.
            for (int i = 0; i < array.length; i++) {
                Long woID = array[i];
                Long oldLinkedId = (Long) reqToLinkedReq.get(woID);
                if (oldLinkedId != null) {
                    ArrayList oldLinkRequest = new ArrayList();
                    oldLinkRequest.add(oldLinkedId);
                    // The count runs after the update above has been saved, so the moved child no
                    // longer counts toward its old parent. A result of 0 means the old parent has
                    // no linked requests left, and its HASLINKEDREQUEST flag is cleared.
                    int count = getLinkedRequestCount(oldLinkedId);
                    if (count == 0) {
                        updateParentLink(oldLinkedId, Boolean.FALSE);
                    }
                    // Action 2 is passed so the old parent's history records a delink of this
                    // child, even though the caller asked for a link.
                    addHistoryForRequestLink(woID, oldLinkRequest, userId, 2, null);
                }
            }
        }
        // A failure while writing history is only logged. The link change saved above is kept.
        try {
            addHistoryForRequestLink(parentId, newList, userId, action, linkComment);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding history for link request action.", e);
        }
    }

    public void addHistoryForRequestLink(Long parentId, ArrayList newList, Long userId, int action, String comment) throws Exception {
        // The locale comes from the current session user, not the userId parameter. userId is
        // recorded only as the operation owner.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int size = newList.size();
        // One timestamp is shared by every history row of this call, so the child and parent
        // entries line up.
        Long woId, time = new Long(System.currentTimeMillis());

        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row hRow;
        Row hDiffRow;
        String parentOperation = "LINKREQUESTFROM";
        String childOperation = "LINKREQUESTTO";
        String desc = null;
        if (comment != null && comment.trim().length() > 0) {
            desc = " linked to request id : " + parentId + " COMMENTS : " + comment;
        } else {
            desc = " linked to request id : " + parentId;
        }
        String list = "";
        // action 2 is a delink
        if (action == 2) {
            desc = " delinked from request id : " + parentId;
            parentOperation = "DELINKREQUESTFROM";
            childOperation = "DELINKREQUESTTO";
        }
        for (int i = 0; i < size; i++) {
            woId = (Long) newList.get(i);
            // A parent that appears in its own list gets no child history row and is left out of
            // the summary list.
            if (!parentId.equals(woId)) {
                if (i != 0) {
                    list += ", " + woId;
                } else {
                    list += woId;
                }
                hRow = new Row("WorkOrderHistory");
                hRow.set("WORKORDERID", woId);
                hRow.set("OPERATIONOWNERID", userId);
                hRow.set("OPERATIONTIME", time);
                hRow.set("OPERATION", childOperation);
                hRow.set("DESCRIPTION", "Request Id : " + woId + desc);
                hDiffRow = new Row("WorkOrderHistoryDiff");
                // This ties the diff row to its history row through HISTORYID, read from hRow
                // before either row is added.
                hDiffRow.set("HISTORYID", hRow.get("HISTORYID"));
                hDiffRow.set("COLUMNNAME", "LINKEDWORKORDERID");
                if (action == 2) {
                    if (parentId != null) {
                        hDiffRow.set("PREV_VALUE", parentId.toString());
                    }
                    hDiffRow.set("CURRENT_VALUE", null);
                } else {
                    if (parentId != null) {
                        hDiffRow.set("CURRENT_VALUE", parentId.toString());
                    }
                }
                dobj.addRow(hRow);
                dobj.addRow(hDiffRow);
            }
        }
        // Parent history, the notification and the parent diff row are written only when at least
        // one id other than the parent was processed. For example, parent 42 with [35, 56] gives
        // "Requests : 35, 56 linked to request id : 42".
        if (list != null && !"".equals(list)) {
            Row parentRow = new Row("WorkOrderHistory");
            parentRow.set("WORKORDERID", parentId);
            parentRow.set("OPERATIONOWNERID", userId);
            parentRow.set("OPERATIONTIME", time);
            parentRow.set("OPERATION", parentOperation);
            parentRow.set("DESCRIPTION", "Requests : " + list + desc);
            dobj.addRow(parentRow);
            logger.log(Level.FINE, "History object : {0}", dobj);
            logger.log(Level.FINE, "Going to add history object for parent record : {0}", parentId);
            String operationDetail = "";
            if ("DELINKREQUESTFROM".equalsIgnoreCase(parentOperation)) {
                operationDetail = bnd.getString("sdp.notification.request.delink", new Object[]{list, parentId});
            } else {
                operationDetail = bnd.getString("sdp.notification.request.link", new Object[]{list, parentId});
            }
            ArrayList woIds = new ArrayList();
            woIds.add(parentId);
            // The notification is sent before the history DataObject is added at the end of the
            // method. If that add fails, the notification has already gone out.
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", null, operationDetail);
            Row parentDiffRow = new Row("WorkOrderHistoryDiff");
            parentDiffRow.set("HISTORYID", parentRow.get("HISTORYID"));
            parentDiffRow.set("COLUMNNAME", "LINKEDWORKORDERID");
            if (action == 2) {
                // The parent's diff keeps the whole comma-separated id list as a single string
                // value.
                parentDiffRow.set("PREV_VALUE", list);
                parentDiffRow.set("CURRENT_VALUE", null);
            } else {
                parentDiffRow.set("PREV_VALUE", null);
                parentDiffRow.set("CURRENT_VALUE", list);
            }
            dobj.addRow(parentDiffRow);
            logger.log(Level.FINE, "History object : {0}", dobj);
        }
        ResourcesUtil.getInstance().add(dobj);
    }

    public int getLinkedRequestCount(Long woId) throws Exception {
        int count = 0;
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        // Only linked requests whose WorkOrder row has ISPARENT true are counted, because the base
        // query filters on it.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);

        Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").count();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        count = (int) DButilities.getInstance().executeAndGetCountFromDB(sqlImpl, 1);
        return count;
    }

    public ArrayList getLinkedRequests(Long woId) throws Exception {
        ArrayList al = new ArrayList();
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        // The ascending flag is false, so ids come back highest first.
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"), false));
        DataObject dObj = DataAccessUtil.getInstance().get(sqlImpl);

        Iterator iter = dObj.getRows("WorkOrderStates");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long id = (Long) row.getLong("WORKORDERID");
            al.add(id);
        }

        return al;
    }
    
    /**
     * Checks if the given request ids are linked to the given parent request id
     * @param parentId the parent request id
     * @param childIds request ids to check
     * @return true if all the ids are linked to the given parent request id else false
     * @throws Exception 
     */
	    public boolean areRequestsLinkedTo(Long parentId,List<Long> childIds) throws Exception {
	    	
			if(childIds != null && !childIds.isEmpty()) {
		    	SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		    	sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		    	Criteria linkCrit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),parentId,QueryConstants.EQUAL);
		    	Criteria idCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),childIds.toArray(),QueryConstants.IN);
		    	sql.setCriteria(linkCrit.and(idCrit));
		    	DataObject resultDO = DataAccessUtil.getInstance().get(sql);
		    	int matchCount = resultDO.size("WorkOrderStates");
		    	// Every id must match a row linked to parentId. A duplicate id in childIds makes
		    	// the list longer than the number of matching rows, so the result is false. A null
		    	// or empty list is also false.
		    	return matchCount==childIds.size();
			}else {
				return false;
			}
	}

    public Boolean hasLinkedRequest(Long woId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
        Boolean linkedRequest = (Boolean) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "HASLINKEDREQUEST");
        return linkedRequest;
    }

    public SelectQuery getBaseSelectQueryForRequest() throws Exception {
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The inner join drops work orders that have no WorkOrderStates row. Callers AND their own
        // criteria with the ISPARENT filter returned by getCriteria.
        Join j1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        sqlImpl.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        return sqlImpl;
    }

    /*
     * When a set of requests are deleted then need to update LINKEDWORKORDERID and HASLINKEDREQUEST column in WorkOrderStates table to represent the changed link  state.
     */
    public void updateLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception {
        // Children are reset before parents are looked up. A deleted request linked to another
        // deleted request loses its link in the first step, so its parent, which is also being
        // deleted, is not picked up in the second.
        updateChildLinkInfoOnDelete(woIdList, userId);
        updateParentLinkInfoOnDelete(woIdList, userId);
    }

    /*
     * Reset the LINKEDWORKORDERID column where the deleted request is the LINKEDWORKORDERID in WorkOrderStates table
     */
    public void updateChildLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception {
        // Only children pointing at a deleted request are reset. Their HASLINKEDREQUEST is not
        // changed here.
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIdList, QueryConstants.IN);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        uq.setCriteria(c);
        uq.setUpdateColumn("LINKEDWORKORDERID", null);
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Here some of the deleted requests have link to the parent requests. Need
     * to update the HASLINKEDREQUEST column when all their corresponding child
     * requests are deleted.
     */
    public void updateParentLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception {
        Long[] parentIdArr = getParentRequests(woIdList);
        if (parentIdArr != null && parentIdArr.length > 0) {
            HashMap hm = getChildRequestCount(parentIdArr, woIdList);
            ArrayList al = new ArrayList();
            for (int i = 0; i < parentIdArr.length; i++) {
                Number count = (Number) hm.get(parentIdArr[i]);
                // A parent missing from the map had every remaining child in woIdList. The grouped
                // query returns no row for it, so null counts the same as 0.
                if (count == null || count.intValue() == 0) {
                    al.add(parentIdArr[i]);
                }
            }
            if (al.size() > 0) {
                updateParentLink(al, Boolean.FALSE);
            }
        }
    }

    /*
     * Returns the number of child requests to the parent request.
     * Given set of requests are part of the group of child requests to the given
     * parent array. So they need to excluded
     * for counting the number of child records related to the parent request.
     */
    public HashMap getChildRequestCount(Long[] parentIdArr, Long[] woIdList) throws Exception {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        HashMap hm = new HashMap();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentIdArr, QueryConstants.IN);
        if (woIdList != null && woIdList.length > 0) {
            // Requests being deleted are excluded from the count. For example, parent 42 with
            // children 35, 56 and 78, deleting 35 and 56, gives {42=1}.
            Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, QueryConstants.NOT_IN);
            c1 = c1.and(c2);
        }
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        Column col1 = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col1);
        Column col2 = Column.getColumn("WorkOrderStates", "WORKORDERID").count();
        col2.setColumnName("Count");
        sqlImpl.addSelectColumn(col2);
        List<Column> list = new ArrayList(1);
        list.add(col1);
        GroupByClause gbc = new GroupByClause(list);
        sqlImpl.setGroupByClause(gbc);

        List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(sqlImpl, false);
        for (int i = 0; i < result.size(); i++) {
            Long tempId = (Long) result.get(i)[0];
            Long total = ((Number) result.get(i)[1]).longValue();
            hm.put(tempId, total);
        }
        return hm;
    }

    /*
     * Returns the parent requests for the given set of requests
     */
    public Long[] getParentRequests(Long[] woIdList) throws Exception {
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, QueryConstants.IN);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, QueryConstants.NOT_EQUAL);
        c1 = c1.and(c2);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        // Distinct parent ids are used, so children sharing a parent yield that parent once.
        Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").distinct();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(sqlImpl, false);

        ArrayList<Long> tempParentIds = new ArrayList<Long>();
        for (int i = 0; i < result.size(); i++) {
            Long tempId = (Long) result.get(i)[0];
            tempParentIds.add(tempId);
        }

        if (tempParentIds.size() > 0) {
            return tempParentIds.toArray(new Long[0]);
        } else {
            // This returns null, not an empty array, when none of the requests is linked. Callers
            // must check for null.
            return null;
        }
    }

    public Boolean isCloseCommentsMandatory() throws Exception {
        return isCloseConfirmationEnabled();
    }

    public void updateWOResponseTime(Long woID) throws Exception {
        logger.log(Level.FINE, " Inside WorkOrderUtil >> updateWOResponseTime ");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String joinCol21[] = {"WORKORDERID"};
        String joinCol22[] = {"WORKORDERID"};
        Join join2 = new Join("WorkOrder", "WorkOrderStates", joinCol21, joinCol22, Join.INNER_JOIN);
        sql.addJoin(join2);
        // The left join keeps work orders that are not in any queue. The group id then stays null.
        sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "woDO--->{0}", woDO);
        updateWOResponseTimeInDO(woDO);
        woDO = ResourcesUtil.getInstance().update(woDO);
    }

    public void updateWOResponseTimeInDO(DataObject woDO) throws Exception {
        if (woDO.containsTable("WorkOrder")) {
            Row woRow = woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long resTime = (Long) woRow.get("RESPONDEDTIME");
            // Response time is set only once. This runs only while RESPONDEDTIME is 0 or less, and
            // RESPONSE_TIMESPENT is measured from CREATEDTIME to now.
            if (resTime <= 0) {
                Long createdTime = (Long) woRow.get("CREATEDTIME");
                Long slaId = (Long) woRow.get("SLAID");
                Long siteId = (Long) woRow.get("SITEID");
                Long respondedTime = new Long(System.currentTimeMillis());
                Long groupId = null;
                if (woDO.containsTable("WorkOrder_Queue")) {
                    groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                }
                Long responseTimeSpent = getTimeSpentOnReq(createdTime, respondedTime, (Long) woRow.get("WORKORDERID"), siteId, groupId, slaId);
                woRow.set("RESPONDEDTIME", respondedTime);
                woRow.set("RESPONSE_TIMESPENT", responseTimeSpent);
                woDO.updateRow(woRow);
                // This reads back the value set just above, which is the current time.
                if(!(ServiceDeskUtil.isMSPOrSCP())){
                    resTime = (Long) woRow.get("RESPONDEDTIME");
                    Long resDueByTime = (Long) woRow.get("FR_DUETIME");
                    Row wosRow = woDO.getRow("WorkOrderStates");
                    boolean isOpenStatus = isPendingAndRunTimerStatus((Long) wosRow.get("STATUSID"));
                    // The response is marked overdue only when a first-response due time exists (>
                    // 0), the response came after it, and the status is pending with the clock
                    // running. The check is skipped for MSP or SCP.
                    if (resDueByTime > 0 && resTime > resDueByTime && isOpenStatus) {
                        wosRow.set("IS_FR_OVERDUE", true);
                        woDO.updateRow(wosRow);
                    }                
                }
                WorkOrder bean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID)
                .setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
                APIRequest apiRequest = APIContext.getAPIRequest();
                WorkFlowTransientObject notificationWorkFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                try {
                    if (apiRequest != null) {
                        WorkFlowTransientObject reqWFTransientObject = new WorkFlowTransientObject();
                        apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", reqWFTransientObject);
                    }
                    RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, null);
                } finally {
                    if (apiRequest != null) {
                        apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", notificationWorkFlowTransientObject);
                    }
                }
            }
        }
    }

    private boolean isPendingAndRunTimerStatus(Long statusId) throws Exception {
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, QueryConstants.EQUAL);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        // The result is true only when the status exists, is pending, and does not stop the clock.
        // An unknown status id gives false.
        Row row = stDO.getRow("StatusDefinition", statusCr);
        if (row == null) {
            return false;
        }
        return true;
    }
    
    public Long getReqIDforWorkorder(Object workorderID) throws Exception {
        Long woID = null;
        Long requesterID = null;
        try {
            woID = Long.parseLong(workorderID.toString());
        } catch (NumberFormatException nfe) {
            // An empty string leaves woID null, and null is returned without querying.
            if (workorderID != null && !workorderID.toString().equals("")) {
                woID = new Long(workorderID.toString());
            }
        }
        if (woID != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
            DataObject wodo = DataAccessUtil.getInstance().get(sql);
            requesterID = (Long) wodo.getFirstValue("WorkOrder", "REQUESTERID");
        }
        return requesterID;
    }

	public Long getDefaultSiteId() throws Exception {
		Long siteId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		// Only sites with a null REGIONID are candidates. The first one returned is taken as the
		// default.
		sql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);

		if (siteDO.getFirstValue("SiteDefinition", "SITEID") != null) {
			siteId = (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
			return siteId;
		}
		// Reached only when no such site exists, so this always logs null and returns null.
		logger.log(Level.FINE, "defaultsiteId== {0}", siteId);
		return siteId;
	}
	public DataObject getPrioritymatrixDO() throws Exception{
	  SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
	  sql.addSelectColumn(Column.getColumn("PriorityMatrix", "*"));
	  DataObject pmDO = DataAccessUtil.getInstance().get(sql);
	  return pmDO;
	}
	public Hashtable getPriorityMatrix()
	{
		Hashtable priorityMatrix = (Hashtable)CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
		if(priorityMatrix == null){
		try{
			// Re-checked inside the lock so concurrent first callers on this instance build and
			// cache the map only once.
			synchronized (this) {
				priorityMatrix=(Hashtable)CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
				if(priorityMatrix == null){
					priorityMatrix = new Hashtable();
					
					  DataObject pmDO = getPrioritymatrixDO();
					  Iterator rows = pmDO.getRows("PriorityMatrix");
					  Row row = null;
					  String impactId = null,urgencyId = null,priorityId = null;
					  // keyed as "impactId##urgencyId"
					  while(rows.hasNext()){
						  row = (Row) rows.next();
						  impactId=((Long) row.get("IMPACTID")).toString();
						  urgencyId = ((Long)row.get("URGENCYID")).toString();
						  priorityId = ((Long)row.get("PRIORITYID")).toString();
						  priorityMatrix.put(impactId+"##"+urgencyId,priorityId);
					  }
					  List<String> dependentTables = new ArrayList<>();
					   dependentTables.add("PriorityMatrix");
					   // Registered with PriorityMatrix as its dependent table.
					   CacheUtil.addToCache("PRIORITY_MATRIX_MAPPING", priorityMatrix, dependentTables);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception Occurred while retrieving Priority mappings From matrix table",e);
		}
		}
		return priorityMatrix;
	}

	public Long getPriorityFromMatrix(Long impact,Long urgency)throws Exception{
	  Hashtable priorityMatrixMapping = this.getPriorityMatrix();
	  // The key must match the "impactId##urgencyId" form built in getPriorityMatrix. For example,
	  // impact 2 and urgency 3 look up "2##3". A null impact gives "null##3", which finds nothing.
	  if(priorityMatrixMapping!=null && !priorityMatrixMapping.isEmpty() && priorityMatrixMapping.containsKey(impact+"##"+urgency)){
		  return Long.valueOf(priorityMatrixMapping.get(impact+"##"+urgency).toString());
	  }
	  // -1 means no matrix entry exists for this impact and urgency pair.
	  return new Long("-1");
	}

	public String getTechOverridePriority(){
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PriorityMatrix",0);
			Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"TechOverride",0);
			criteria = criteria.and(criteria1);
			DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			// Every path that cannot read a stored value answers "true", including the exception
			// handler.
			if(!pmDO1.containsTable("GlobalConfig")) {
				return "true";
			}
			Row row1 = pmDO1.getRow("GlobalConfig", criteria);
			logger.log(Level.FINE, "PriorityMatrix TechOverride row :"+row1);
			if(row1!=null){
				String dbTechOverride = (String)row1.get("PARAMVALUE");
				return dbTechOverride;
			}
			else {
				// With no stored row, the default "true" is saved so later reads find a value.
				DataObject pmDO = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("GlobalConfig");
				row.set("CATEGORY", "PriorityMatrix");
				row.set("PARAMETER", "TechOverride");
				row.set("PARAMVALUE", "true");
				pmDO.addRow(row);
				ResourcesUtil.getInstance().add(pmDO);
				return "true";
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured while updating GlobalConfig",e);
			return "true";
		}
	}

	public JSONObject getCSIModel() throws Exception{
		return getCSIModel(true);
	}

	public String getTranslatedCacheKey(boolean isTranslationNeeded) throws Exception{
		String cacheKey = "";
		if(isTranslationNeeded){
			try {
				// The flag is set only around the translation lookup and removed in finally, so it
				// never stays on the thread after this call.
				APIContext.getThreadLocal().put("ignore_operation", true);
				cacheKey = TranslationUtil.getInstance().getCacheKeyForTranslatedObject("request", "category");
			}catch(Exception e){
				logger.log(Level.FINE,"Exception while getting cache key for translated CSI model");
			}finally{
				APIContext.getThreadLocal().remove("ignore_operation");
			}
		}
		return cacheKey;
	}
	public JSONObject getCSIModel(boolean translationNeeded) throws Exception{
		ArrayList tableNames = new ArrayList();
		tableNames.add("CategoryDefinition");
		tableNames.add("SubCategoryDefinition");
		tableNames.add("ItemDefinition");
		JSONObject csiJSON = null;

		// Each translation key gets its own cache entry. An empty key means the untranslated
		// model.
		String translationCacheKey = getTranslatedCacheKey(translationNeeded);

		csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL"+translationCacheKey, tableNames, true);

		if(csiJSON==null) {
			// Re-read under the lock so that only one thread per instance builds the model when
			// several miss the cache together.
			synchronized (this) {
				csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL"+translationCacheKey, tableNames, true);
				if(csiJSON==null) {
					String itemColumnName = "NAME";
					String subCategoryColumnName = "NAME";
					String categoryColumnName = "CATEGORYNAME";

					try {
						if (translationNeeded) {
							APIContext.getThreadLocal().put("ignore_operation", true);

							itemColumnName = TranslationUtil.getInstance().getTranslatedColumn("request", Entity.getByName("item"), EntityFields.getFieldByName(Entity.getByName("item"), "name")).getColumnName();
							subCategoryColumnName = TranslationUtil.getInstance().getTranslatedColumn("request", Entity.getByName("subcategory"), EntityFields.getFieldByName(Entity.getByName("subcategory"), "name")).getColumnName();
							categoryColumnName = TranslationUtil.getInstance().getTranslatedColumn("request", Entity.getByName("category"), EntityFields.getFieldByName(Entity.getByName("category"), "name")).getColumnName();
						}
					} catch(Exception e) {
						logger.log(Level.FINE,"Exception while getting translated column names for CSI model");
					} finally {
						APIContext.getThreadLocal().remove("ignore_operation");
					}

					SelectQuery catSQL = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
					catSQL.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
					catSQL.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), Boolean.TRUE));
					DataObject catDO = DataAccessUtil.getInstance().get(catSQL);

					SelectQuery subCatSQL = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
					subCatSQL.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
					subCatSQL.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), Boolean.TRUE));
					DataObject sCatDO = DataAccessUtil.getInstance().get(subCatSQL);

					SelectQuery itemSQL = new SelectQueryImpl(Table.getTable("ItemDefinition"));
					itemSQL.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
					itemSQL.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), Boolean.TRUE));
					DataObject itemDO = DataAccessUtil.getInstance().get(itemSQL);

					HashMap itemandSubCatMap = new HashMap();
					JSONObject itemJSON = new JSONObject();
					Iterator itemIter = itemDO.getRows("ItemDefinition");

					while(itemIter.hasNext()) {
						Row itemRow = (Row) itemIter.next();
						Long itemKey = (Long) itemRow.get("ITEMID");
						// Unboxed to long, so an item with a null SUBCATEGORYID throws
						// NullPointerException. It is boxed back to Long as the map key, which
						// keeps lookups by the Long scKey below working.
						long subCat = (Long) itemRow.get("SUBCATEGORYID");
						String itemValue = (String) itemRow.get(itemColumnName);
						Boolean isItemDeleted = (Boolean) itemRow.get("ISDELETED");

						// Items are grouped first so each subcategory can pick up its item map in
						// the next loop. The result nests as {categoryId: [name, {subCategoryId:
						// [name, {itemId: [name, {}, isDeleted]}, isDeleted]}, isDeleted]}.
						if (itemandSubCatMap.get(subCat) == null) {
							itemJSON = new JSONObject();
						} else {
							itemJSON = (JSONObject) itemandSubCatMap.get(subCat);
						}
						ArrayList itemArray = new ArrayList();
						itemArray.add(itemValue);
						// The empty object keeps items in the same three-slot shape as categories
						// and subcategories, where slot 1 holds the children.
						itemArray.add(new JSONObject());
						itemArray.add(isItemDeleted);
						itemJSON.put(itemKey.toString(), itemArray);
						itemandSubCatMap.put(subCat, itemJSON);
					}

					JSONObject subCatJSON = new JSONObject();
					HashMap subCatandCatMap = new HashMap();
					Iterator sCatIter = sCatDO.getRows("SubCategoryDefinition");

					while (sCatIter.hasNext()) {
						Row sCatRow = (Row) sCatIter.next();
						Long scKey = (Long) sCatRow.get("SUBCATEGORYID");
						Long cat = (Long) sCatRow.get("CATEGORYID");
						String scValue = (String) sCatRow.get(subCategoryColumnName);
						Boolean isSubCatDeleted = (Boolean) sCatRow.get("ISDELETED");

						if (subCatandCatMap.get(cat) == null) {
							subCatJSON = new JSONObject();
						} else {
							subCatJSON = (JSONObject) subCatandCatMap.get(cat);
						}
						ArrayList subCatItemArray = new ArrayList();
						subCatItemArray.add(scValue);

						// A subcategory with no items still gets an empty child map. Items whose
						// subcategory is not listed are never attached.
						if (itemandSubCatMap.get(scKey) != null) {
							subCatItemArray.add((JSONObject) itemandSubCatMap.get(scKey));
						} else {
							subCatItemArray.add(new JSONObject());
						}
						subCatItemArray.add(isSubCatDeleted);
						subCatJSON.put(scKey.toString(), subCatItemArray);
						subCatandCatMap.put(cat, subCatJSON);
					}

					csiJSON = new JSONObject();
					Iterator catIter = catDO.getRows("CategoryDefinition");

					while (catIter.hasNext()) {
						Row catRow = (Row) catIter.next();
						Long ckey = (Long) catRow.get("CATEGORYID");
						String cvalue = (String) catRow.get(categoryColumnName);
						Boolean isCatDeleted = (Boolean) catRow.get("ISDELETED");
						ArrayList catSubCatArray = new ArrayList();
						catSubCatArray.add(cvalue);

						// Subcategories whose category row is absent never appear in the result.
						if (subCatandCatMap.get(ckey) != null) {
							catSubCatArray.add((JSONObject) subCatandCatMap.get(ckey));
						} else {
							catSubCatArray.add(new JSONObject());
						}
						catSubCatArray.add(isCatDeleted);
						csiJSON.put(ckey.toString(), catSubCatArray);
					}
					CacheManager.getCacheRepository().addToCache("CSI_MODEL"+translationCacheKey, csiJSON, tableNames);
				}
			}
		}
		logger.log(Level.FINE, "CSI : {0}", csiJSON);
		return csiJSON;
	}

	public JSONObject getGroupTechModel() throws Exception {
		logger.log(Level.FINE, "1--->MODIFIED WOUtil.getGroupTechModel {0}", System.currentTimeMillis());
		ArrayList tableNames = new ArrayList();
		tableNames.add("PortalTechnicians");
		tableNames.add("Queue_Technician");
		JSONObject grpTechJSON=null;

		grpTechJSON = (JSONObject)CacheManager.getCacheRepository().getFromCache("GRP_TECH_MODEL", tableNames, true);
		if(grpTechJSON==null) {
			synchronized (this) {
				// Re-read inside the lock so only one thread on this instance rebuilds the model
				// after a miss.
				grpTechJSON = (JSONObject)CacheUtil.getFromCache("GRP_TECH_MODEL", tableNames, true);
				if(grpTechJSON==null) {
					grpTechJSON = new JSONObject();
					// Key "0" holds every technician. The remaining keys are queue ids, each
					// mapped to that queue's technicians.
					grpTechJSON.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());

					logger.log(Level.FINE, "2--->getGroupTechModel {0}", System.currentTimeMillis());
					HashMap<Long, ArrayList<Long>> queueIDHash = TechQueueMappingUtil.getInstance().getGroupVsTechs();

					logger.log(Level.FINE, "3--->getGroupTechModel {0}", System.currentTimeMillis());
					for (Map.Entry<Long, ArrayList<Long>> entry : queueIDHash.entrySet()) {
						Long queueId = entry.getKey();

						ArrayList techArray = queueIDHash.get(queueId);
						grpTechJSON.put(queueId.toString(), techArray);
					}

					logger.log(Level.FINE, "4--->getGroupTechModel {0}", System.currentTimeMillis());
					CacheUtil.addToCache("GRP_TECH_MODEL", grpTechJSON, tableNames);
				}
			}
		}
		return grpTechJSON;
	}

	public JSONObject getSiteTechModel() throws Exception {

		return TechSiteMappingUtil.getInstance().getSiteTechModel();
	}

	public JSONObject getTechID_NameModel() throws Exception {
		Hashtable hash = ServiceDeskUtil.getInstance().getAllTechnician();
		JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
		ArrayList getTechOnLeave = new ArrayList();
		// With no leave list the list stays empty and no one is marked "leave".
		if(techStatus.opt("techOnLeave") != null)
			getTechOnLeave = (ArrayList)((JSONArray)techStatus.opt("techOnLeave")).toList();
		JSONObject techid_NameJson = new JSONObject();
		Enumeration e = hash.keys();
		while (e.hasMoreElements()) {
			Object id = e.nextElement();
			Object name = hash.get(id);
			// Each entry is [{}, name] and, only when any status data exists, a third slot with
			// the status. Technicians without their own status get "logout". A fourth slot holding
			// "leave" is added for those on the leave list.
			ArrayList techArray = new ArrayList();
			techArray.add(new JSONObject());
			techArray.add(name);
			if(techStatus.length() > 0) {
				Object availStatus = techStatus.opt(id.toString());
				if(availStatus!=null) {
					techArray.add(availStatus);
				}
				else {
					techArray.add("logout");
				}
				
				if( getTechOnLeave.contains( (Long)id ) ){//processing status on leave list
					techArray.add("leave");
				}
			}
			techid_NameJson.put(id.toString(),techArray);
		}
		return techid_NameJson;
	}


	public StringBuffer getNumericAdditionalFieldLength(String columnName,String aliasName) throws Exception{

		StringBuffer fixedLength = new StringBuffer();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(new Column("ColumnAliases", "FIXED_LENGTH"));
		sql.addSelectColumn(new Column("ColumnAliases", "ONLY_NUMERIC"));
		Column column1= new Column("ColumnAliases", "COLUMNNAME");
		Criteria cri= new Criteria(column1, columnName, 0);
		column1 = new Column("ColumnAliases", "ALIASNAME");
		cri= cri.and(column1, aliasName, 0);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		// Each matching row appends "FIXED_LENGTH,ONLY_NUMERIC". With no match the buffer is
		// returned empty.
		if(dObject.containsTable("ColumnAliases")) {
			Iterator it = dObject.getRows("ColumnAliases");
			while(it.hasNext()) {
				Row userRow = (Row) it.next();

				fixedLength.append((Object)userRow.get("FIXED_LENGTH"));
				fixedLength.append(",");
				fixedLength.append((Object)userRow.get("ONLY_NUMERIC"));
			}
		}

		return fixedLength;
	}

    /**
     * Returns the distinct values of a report column, sorted ascending.
     */
    public static Vector getColumnData(final String colid) throws Exception {
        final Vector col_data = new Vector();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        final String[] bs1 = { "SUBMODULE_ID" };
        final String[] rf1 = { "SUBMODULE_ID" };
        final Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, rf1, 2);
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "TABLE_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "SUBMODULE_ID"));
        final Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, colid, 0);
        sql.setCriteria(cri);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String table = null;
        String column_name = null;
        // Only the first row of each table is used. An unknown column id leaves table or
        // column_name null and yields an empty vector.
        if (dObject.containsTable("ReportSubModules")) {
            final Iterator it = dObject.getRows("ReportSubModules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                table = userRow.get("TABLE_NAME").toString();
            }
        }
        if (dObject.containsTable("ReportColumnDetails")) {
            final Iterator it = dObject.getRows("ReportColumnDetails");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                column_name = userRow.get("COLUMN_NAME").toString();
            }
        }
        if (table != null && column_name != null) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                // For these column ids the values are active users' first names, not the stored
                // table. column_name only serves as the alias.
                if ("66".equals(colid) || "367".equals(colid) || "4083".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    final Column col = new Column("PORTALUSERS", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    final String[] bs2 = { "USERID" };
                    final String[] rf2 = { "USER_ID" };
                    Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, 2);
                    sql.addJoin(join2);
                    sql.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    // Applied before the SQL text is generated, so any criteria it adds are part
                    // of the executed query.
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    final String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    RelationalAPI.getInstance();
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    // Only the first select column is read. Nulls are skipped, so the vector never
                    // holds null.
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
                else if ("32".equals(colid) || "517".equals(colid) || "4049".equals(colid) || "5022".equals(colid) || "6020".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    final Column col = new Column("PortalUsers", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    final String[] bs2 = { "USERID" };
                    final String[] rf2 = { "TECHNICIANID" };
                    Join join2 = new Join("SDUser", "AaaUser", bs2, bs2, 2);
                    sql.addJoin(join2);
                    final String[] bs3 = { "TECHNICIANID" };
                    final String[] rf3 = { "USER_ID" };
                    join2 = new Join("SDUser", "PortalUsers", rf3, rf3, 2);
                    sql.addJoin(join2);
                    join2 = new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2);
                    sql.addJoin(join2);
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    final String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    RelationalAPI.getInstance();
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
                else {
                    sql = new SelectQueryImpl(new Table(table));
                    sql.addSelectColumn(new Column(table, column_name, column_name).distinct());
                    sql.addSortColumn(new SortColumn(table, column_name, true));
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    final String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    RelationalAPI.getInstance();
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
        }
        return col_data;
    }
    
    /**
     * Returns PICKSTATUS from the first matching row and throws when the column id matches
     * nothing.
     */
    public static String getPickStatus(final String columnid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "*"));
        final Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        final Criteria cri = new Criteria(column1, columnid, 0);
        sql.setCriteria(cri);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String dt = null;
        if (dObject.containsTable("ReportColumnDetails")) {
            final Row row = dObject.getFirstRow("ReportColumnDetails");
            dt = row.get("PICKSTATUS").toString();
            return dt;
        }
        throw new Exception("Column type not found!!!");
    }
    
    /**
     * When a description or resolution is stored as an attachment, its text replaces
     * FULLDESCRIPTION or RESOLUTION in the first row. Empty attachment text keeps the stored
     * value. Errors are printed and the DataObject is returned as it stands, possibly partly
     * updated.
     */
    public DataObject getFullDescriptionForDescAndResoln(final DataObject dao) throws IOException {
        try {
            if (dao.containsTable("WorkOrderToDescription")) {
                final Row descRow = dao.getFirstRow("WorkOrderToDescription");
                final Long attachID = (Long)descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    final String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("FULLDESCRIPTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
            if (dao.containsTable("RequestResolution")) {
                final Row descRow = dao.getFirstRow("RequestResolution");
                final Long attachID = (Long)descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    final String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("RESOLUTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }
    
    /**
     * The extra criteria is ANDed with the work order id. An empty result may mean the row was
     * filtered out rather than missing. Fetch failures are printed and null is returned.
     */
    protected DataObject getWorkOrderDO(final Long woId, final HashMap<String, List<String>> reqTablesList, final Criteria criteria) throws Exception {
        DataObject woDO = null;
        final Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        final SelectQuery sql = this.getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit.and(criteria));
        try {
            woDO = DataAccessUtil.getInstance().get(sql);
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = this.getFullDescriptionForDescAndResoln(woDO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }
    
    /**
     * Unlike the overload above, a missing work order throws and fetch failures propagate. Only
     * the attachment lookup is guarded.
     */
    public DataObject getWorkOrderDO(final Long woId, final HashMap<String, List<String>> reqTablesList) throws Exception {
        DataObject woDO = null;
        final Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        final SelectQuery sql = this.getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit);
        woDO = DataAccessUtil.getInstance().get(sql);
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woId + " EXISTS");
        }
        try {
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = this.getFullDescriptionForDescAndResoln(woDO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }
    
    /**
     * Keys are table names and values are column names, with "*" meaning every column. Every table
     * other than WorkOrder is joined on its foreign key to WorkOrder.
     */
    private SelectQuery getWorkOrderQuery(final HashMap<String, List<String>> reqTablesList) {
        final String woCol = "WORKORDERID";
        final Column woIdCol = Column.getColumn("WorkOrder", "WORKORDERID");
        final SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        try {
            if (reqTablesList != null) {
                for (final String key : reqTablesList.keySet()) {
                    List<String> colList = reqTablesList.get(key);
                    // Description and resolution tables always fetch every column, so ATTACHMENTID
                    // is present for getFullDescriptionForDescAndResoln whatever columns the
                    // caller asked for.
                    if (key.equals("WorkOrderToDescription") || key.equals("RequestResolution")) {
                        colList = Arrays.asList("*");
                    }
                    if (colList.contains("*")) {
                        colList = MetaDataUtil.getTableDefinitionByName(key).getColumnNames();
                    }
                    final List<Column> newColList = colList.stream().map(col -> Column.getColumn(key, col)).collect(Collectors.toList());
                    // Only the first column of the foreign key to WorkOrder is used for the join
                    // and kept in the select, so each joined row carries its link to the work
                    // order.
                    final String refCol = key.equals("WorkOrder") ? "WORKORDERID" : ((String)QueryConstructor.getSuitableFK(key, "WorkOrder").getFkColumns().get(0));
                    if (!key.equals("WorkOrder")) {
                        final Join join = new Join("WorkOrder", key, new String[] { woCol }, new String[] { refCol }, 1);
                        sql.addJoin(join);
                    }
                    sql.addSelectColumns(newColList);
                    if (!colList.contains(refCol)) {
                        sql.addSelectColumn(Column.getColumn(key, refCol));
                    }
                }
                // WORKORDERID is always selected so rows can be tied back to the work order.
                if (!sql.getSelectColumns().contains(woIdCol)) {
                    sql.addSelectColumn(woIdCol);
                }
            }
            else {
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sql;
    }

    /**
     * A convenience form that checks the user from the API context and returns true only when
     * access is granted.
     */
    public boolean checkUserAccessPersmission(final Long woID) throws Exception {
        return this.checkUserAccessPersmission(woID, null, null, null, true) != null;
    }

    public boolean checkUserAccessPersmission(final Long woID, final DataObject personalityDO, final Long userId) throws Exception {
        return this.checkUserAccessPersmission(woID, personalityDO, null, userId, true) != null;
    }

    /**
     * Returns the work order DataObject when the user may see the request, else null. Checks run
     * in this order: requester or technician scope, then the shared list, then the requester
     * approval-tab rule, then the approver fallback. Because the approver fallback comes last, it
     * can grant access even after the approval-tab rule has denied it.
     */
    public DataObject checkUserAccessPersmission(final Long woID, DataObject woDO, final String mode, Long userId, final boolean onlyForAuth) throws Exception {
        boolean hasAccess = true;
        // With no user id, the user of the current API context is checked.
        if (userId == null) {
            userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
            // A DataObject passed in by the caller is reused. The minimal one is loaded only when
            // none was given.
            woDO = ((woDO == null) ? WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID) : woDO);
            hasAccess = this.checkUserAccessPersmissionForRequester(woID, woDO, mode, userId);
        } else {
            // A DataObject from the technician check is reused. With onlyForAuth, only ISSHARED,
            // WORKORDERID and ISPARENT are loaded, which is enough for the shared-list check
            // below.
            final Pair<Boolean, Optional<DataObject>> result = this.checkAccessPermissionForTechnician(woID, mode, userId);
            hasAccess = result.getKey();
            if (result.getValue().isPresent()) {
                woDO = result.getValue().get();
            }
            else if (onlyForAuth) {
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISSHARED"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                woDO = DataAccessUtil.getInstance().get(selectQuery);
            }
            else {
                woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
            }
        }
        // A missing work order throws instead of returning null, so callers can tell "not found"
        // apart from "no access".
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woID + " EXISTS");
        }
        if (!hasAccess) {
            // ISSHARED is unboxed here and only consulted once access has already been denied.
            final boolean isShared = (Boolean)woDO.getFirstValue("WorkOrder", "ISSHARED");
            if (isShared) {
                if (this.checkSharedList(woID, userId)) {
                    hasAccess = true;
                }
            }
        }
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
            // A requester opening the approval view loses access when ShowApprovalTab is "false",
            // even if earlier checks allowed it.
            if ("viewWOApproval".equals(mode) && "false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowApprovalTab", "RequestFeatures"))) {
                hasAccess = false;
            }
        }
        final APIRequest apiRequest = APIContext.getAPIRequest();
        // Only GET API requests get this fallback. With an approval key, the key is checked. For
        // media or attachment entities, the approver check runs without a key.
        if (!hasAccess && apiRequest != null && apiRequest.operation.equals(EntityOperation.GET)) {
            final String approvalKey = WorkOrderAPIUtil.getInstance().getApprovalKeyFromAPIRequest(apiRequest);
            if (approvalKey != null) {
                hasAccess = ApprovalUtil.getInstance().isApproverOfRequest(woID, approvalKey);
            }
            else if ("media".equals(apiRequest.entity.getName()) || "attachment".equals(apiRequest.entity.getName())) {
                hasAccess = ApprovalUtil.getInstance().isApproverOfRequest(woID, null);
            }
        }
        return hasAccess ? woDO : null;
    }

    /**
     * Loads the work order with the tables the role restriction refers to and reports whether it
     * stayed visible under that restriction.
     */
    private Pair<Boolean, Optional<DataObject>> checkAccessPermissionForTechnician(final Long woID, final String mode, final Long u_id) throws Exception {
        boolean hasAccess = false;
        DataObject woDO = null;
        {
            // A copy of the column list is used so EMAIL_CC can be left out of the fetched
            // WorkOrderStates columns.
            final List<String> colList = new ArrayList<String>(MetaDataUtil.getTableDefinitionByName("WorkOrderStates").getColumnNames());
            colList.remove("EMAIL_CC");
            final HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
            reqTablesList.put("WorkOrder", Arrays.asList("*"));
            reqTablesList.put("WorkOrderStates", colList);
            reqTablesList.put("WorkOrder_Queue", Arrays.asList("*"));
            reqTablesList.put("WorkOrderToFlowInstance", Arrays.asList("*"));
            final Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.valueOf(false), u_id);
            logger.log(Level.FINE, "roleCriteria is {0}", roleCriteria);
            final Criteria editorCrit = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), u_id, 0);
            // EDITORID matching is added only alongside a role criteria. When there is none,
            // finalCrit stays null and is passed on unchanged.
            final Criteria finalCrit = (roleCriteria != null) ? roleCriteria.or(editorCrit) : null;
            woDO = this.getWorkOrderDO(woID, reqTablesList, finalCrit);
            // Access means the role-restricted query still returned the WorkOrder row. A null
            // result from a failed fetch counts as no access.
            hasAccess = (woDO != null && woDO.containsTable("WorkOrder"));
            // A fallback for task technicians. The restricted query returned nothing here, so the
            // access decision comes only from the task check.
            if (!hasAccess && (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest", u_id) || ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest", u_id))) {
                hasAccess = this.canTaskTechnicianViewRequest(woID, u_id);
            }
        }
        if (!hasAccess) {
            logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Technician with id : {0} tried to view request {1}, but the request is not in the scope of his/her roles.  Entry rejected.", new Object[] { u_id, woID });
        }
        // The DataObject is handed back whenever it holds a WorkOrder row, even when access was
        // denied. After a task-technician grant it is empty, so the caller loads its own.
        return Pair.of(hasAccess, (woDO != null && woDO.containsTable("WorkOrder")) ? Optional.of(woDO) : Optional.empty());
    }

	/**
	 * Decides whether a requester may see work order woID. The checks run in order: editor, raised
	 * by the user, raised on the user's behalf, then the user's manager role.
	 */
	private boolean checkUserAccessPersmissionForRequester(Long woID, DataObject personalityDO, String mode, Long userId) throws Exception {
		logger.log(Level.FINE, "in checkUserAccessRestrictions for woID {0}", woID);
		Long u_id = userId;
		Long editorId = null;
		if (personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
			editorId = (Long) wosRow.get("EDITORID");
		} else {
			editorId = HdSDAuthorizationUtil.getInstance().getEditorId(woID);
		}
		// The editor of the request always gets access. A null woID skips that shortcut and falls
		// through to the requester checks. Callers whose user is not a "Requester", or whose
		// personalityDO lacks WorkOrder or WorkOrderStates, reach the final return false.
		if (woID == null || editorId == null || !editorId.equals(u_id)) {

			if (personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
				Row woRow = null;
				if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
					woRow = personalityDO.getFirstRow("WorkOrder");

					Long user_id = u_id;
					Long user_id_in_db = (Long) woRow.get("REQUESTERID");
					Long onBehalfOf_UserId = (Long) woRow.get("OBOID");
					if (!user_id.equals(user_id_in_db)) {
						// To Check the onbehalf of user
						if (onBehalfOf_UserId != null && !"0".equals(onBehalfOf_UserId) && !"-1".equals(onBehalfOf_UserId)) {
							if (user_id.equals(onBehalfOf_UserId)) {
								return true;
							}
						}
						Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"), user_id, 0);
						userIsManager = userIsManager.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
						DataObject chkManager = DataAccessUtil.getInstance().get("UserManager", userIsManager);
						if (chkManager.containsTable("UserManager")) {
							// Only the first UserManager row found for this user and helpdesk
							// decides the role.
							Integer mRole = (Integer) chkManager.getValue("UserManager", "MANAGERROLE", (Criteria) null);
							if (ServiceDeskUtil.isMSPOrSCP()) {
								logger.log(Level.FINE, "USERMANAGER role is {0}", mRole);
							}

							if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)) {
								Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(user_id);
								Long woDeptID = (Long) woRow.get("DEPTID");
								logger.log(Level.FINE, "In checkUserAccessPersmission and userDeptID is {0} woDeptID is {1}", new Object[]{userDeptID, woDeptID});
								// Neither side has a department: allowed. Exactly one side has
								// one: denied. Both have one: they must match.
								if (userDeptID == null && woDeptID == null) {
									return true;
								} else {
									if (userDeptID == null && woDeptID != null || userDeptID != null && woDeptID == null) {
										return false;
									}
									if (!userDeptID.equals(woDeptID)) {
										// WorkOrderStates is the same row read for editorId above.
										// So an editor match here can only happen when woID was
										// null and the first shortcut was skipped.
										Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
										Long editor = (Long) wosRow.get("EDITORID");
										if (editor != null && user_id.equals(editor)) {
											return true;
										}
										logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Deprtment {2}, it belongs to Deprtment {3}.  Entry rejected.", new Object[]{user_id, woID, userDeptID, woDeptID});
										return false;
									}
									return true;
								}
							} else if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)) {
								Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(user_id);
								Long woSiteID = (Long) woRow.get("SITEID");
								// A requester site of -1 matches a request that has no site.
								if (userSiteID.equals(new Long(-1)) && woSiteID == null) {
									return true;
								} else if (!userSiteID.equals(woSiteID)) {
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his Site {2}, it belongs to Site {3}.  Entry rejected.", new Object[]{user_id, woID, userSiteID, woSiteID});
									return false;
								}
								return true;
							} else if (ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)) {
								Long userAccountID = accountUtil.getRequesterAccount(user_id);
								Row wamRow = personalityDO.getFirstRow("WorkOrderAccountMapping");
								Long woAccountID = (Long) wamRow.get("ACCOUNTID");
								if (!userAccountID.equals(woAccountID)) {
									logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his account {2}, it belongs to account {3}.  Entry rejected.", new Object[]{user_id, woID, userAccountID, woAccountID});
									return false;

								}
								return true;
							} else if (ServiceDeskUtil.isSCPLicense() && UserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(mRole)) {
								return checkUserAccessPermissionForManagerRole(woID, personalityDO, user_id, mRole);

							} else if (!ServiceDeskUtil.isMSPOrSCP() && UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole)) {
								return true;
							} else {
								logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the MANAGERROLE {2} is not valid.  Entry rejected.", new Object[]{user_id, woID, mRole});
								return false;
							}
						} else {
							logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the user has not raised the request and does not have any Managerial roles.  Entry rejected.", new Object[]{user_id, woID});
							return false;
						}
					} else {
						return true;
					}
				}
			}
		} else {
			return true;
		}
		return false;
	}
	

	public String getSLAName(Long slaID) throws Exception {
		String slaName = null;
		// The cached SLA data is tried first; the database is queried only when the ID is missing
		// there.
		DataObject slaDO = getSLADO(null);
		Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, 0);
		Row slaRow = slaDO.getRow("SLADefinition", slaCrit);
		if (slaRow != null) {
			slaName = (String) slaRow.get("SLANAME");
		} else {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
			sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));
			sql.setCriteria(slaCrit);
			slaDO = DataAccessUtil.getInstance().get(sql);
			slaName = (String) slaDO.getValue("SLADefinition", "SLANAME", slaCrit);
		}
		logger.log(Level.FINE, "getSLAName  >> {0} : {1}", new Object[]{slaID, slaName});
		return slaName;
	}

   	@Deprecated
    public boolean checkSGTCompliance(DataObject woDO) throws Exception {
        boolean isCompatible = false;
        Long siteID = (Long) woDO.getValue("WorkOrder", "SITEID", (Criteria) null);
        Long groupID = (Long) woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null);
        Long techID = (Long) woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null);
        Long woID = (Long) woDO.getValue("WorkOrder", "WORKORDERID", (Criteria) null);
        // s is always 4, so result is 4 to 7. For example, a group set and no owner gives 4|2|0 =
        // 6. A value of 4, meaning no group and no owner, hits default and returns false.
        int s = 4;
        int g = groupID != null ? 2 : 0;
        int t = techID != null ? 1 : 0;
        int result = s | g | t;
        logger.log(Level.FINE, "checkSGTCompliance DO test case is {0}", result);

        switch (result) {

            case 5://TS						
                isCompatible = checkSiteTechMap(woDO);
                break;
            case 6://GS						
                isCompatible = checkSiteGroupMap(woDO);
                break;
            case 7://GTS				
                isCompatible = checkSiteGroupTechMap(woDO);
                break;
            default:
                break;

        }
        return isCompatible;
    }

    //To get subcategory ID from subCategory Name
    public Long getSubcategoryIDForSubCategoryName(String subcategoryName) {
       return getSubcategoryIDForSubCategoryName(subcategoryName, null);
     }
    
    public Long getSubcategoryIDForSubCategoryName(String subcategoryName, Long categoryID) {
        // -1 means no match or a failed query. If several rows match, the last one read wins.
        Long subcategoryID = -1l;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "NAME"), subcategoryName, 0));
        // A categoryID of null or -1 searches the subcategory name across all categories.
        if(categoryID!=null && categoryID!=-1L){
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryID, 0)));
        }
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                subcategoryID = (Long) row.get("SUBCATEGORYID");
            }
        } catch (Exception e) {
            System.err.println("Error when getting subcategory ID for subcategory name " + e);
            e.printStackTrace();
        }
        return subcategoryID;
    }

    //To get ItemID from ItemName
    public Long getItemIDForItemName(String itemName, Long subCategoryID) {
        // -1 means no match or a failed query. If several rows match, the last one read wins.
        Long itemID = -1l;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "NAME"), itemName, 0));
        // A subCategoryID of null or -1 searches the item name across all subcategories.
        if (subCategoryID != null && subCategoryID != -1L) {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryID, 0)));
        }
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                itemID = (Long) row.get("ITEMID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error when getting subcategory ID for subcategory name {0}", e);
            e.printStackTrace();
        }
        return itemID;
    }
    
      public boolean canOverRidePriorityMatrix()
	{
		String canOverRide = "false";
		try{
			canOverRide = GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Only a value equal to "true", ignoring case, gives true. A null value or a failed read
		// gives false.
		return Boolean.valueOf(canOverRide);
	}
      
            	//Check whether the group is compatible for the given technician

    public boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
        JSONObject allGroupJSON = getGroupTechModel();
        if (allGroupJSON != null) {
            Iterator i1 = allGroupJSON.keys();
            while (i1.hasNext()) {
                String groupName = (String) i1.next();
                if (groupName.equals(groupId)) {
                    JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                    for (int i = 0; i < arrGroups.length(); i++) {
                        Long tech = (Long) arrGroups.get(i);
                        if (tech.equals(new Long(techId))) {
                            isGroupCompatible = true;
                            break;
                        }
                    }
                }
            }
        }

        return isGroupCompatible;

    }

    /**
     * Returns true only when the request's site is in the site-technician model and its owner is
     * listed for that site. An empty woDO, or any exception, counts as not compatible.
     */
    public boolean checkSiteTechMap(DataObject woDO) {
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
        try {
            // String.valueOf turns a missing value into the text "null". The site is resolved
            // through getReferedSiteID, and an unresolved site is looked up under key "0".
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
                if (siteID == null) {
                    siteId = "0";
                } else {
                    siteId = siteID.toString();
                }
            }
            if (siteId == null || siteId.equals("null")) {
                siteId = "0";
            }

            String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
            JSONObject allTechJSON = getSiteTechModel();
            if (allTechJSON != null) {
                Iterator i1 = allTechJSON.keys();
                while (i1.hasNext()) {
                    String siteName = (String) i1.next();
                    if (siteName.equals(siteId)) {
                        isSiteCompatible = true;
                        // Under MSP, an unassigned owner counts as compatible. Elsewhere, new
                        // Long("null") throws. The catch then leaves isTechCompatible false, so
                        // the owner fields are cleared below.
                        if (ServiceDeskUtil.getInstance().isMSPLicense() && techId.equals("null")) {
                            isTechCompatible = true;
                            break;
                        }
                        JSONArray arrSites = allTechJSON.getJSONArray(siteName);
                        for (int i = 0; i < arrSites.length(); i++) {

                            Long technicianId = (Long) arrSites.get(i);
                            if (technicianId.equals(new Long(techId))) {
                                isTechCompatible = true;
                                // A match returns at once and leaves woDO untouched. Every other
                                // path clears the owner when the technician does not fit.
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Row woRow = null;
            Row wosRow = null;
            if (woDO.containsTable("WorkOrder")) {
                woRow = woDO.getRow("WorkOrder");
            }
            if (woDO.containsTable("WorkOrderStates")) {
                wosRow = woDO.getRow("WorkOrderStates");
            }
            if (!isTechCompatible && wosRow != null) {
                // These changes are made on the caller's DataObject; nothing is saved here.
                wosRow.set("OWNERID", null);
                wosRow.set("ASSIGNEDTIME", new Long(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, isSiteCompatible && isTechCompatible});
        return (isSiteCompatible && isTechCompatible);
    }

    //Check whether the site and group is compatible 
    private boolean checkSiteGroupMap(DataObject woDO) {
        boolean isSiteCompatible = false;
        boolean isGroupCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
        try {
            String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
            if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
                Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
                if (siteID == null) {
                    siteId = "0";
                } else {
                    siteId = siteID.toString();
                }
            }
            if (siteId == null || siteId.equals("null")) {
                siteId = "0";
            }
            String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
            JSONObject allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();
            if (allGroupJSON != null) {
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()) {
                    String siteName = (String) i1.next();
                    if (siteName.equals(siteId)) {
                        isSiteCompatible = true;
                        JSONArray arrSites = allGroupJSON.getJSONArray(siteName);
                        // Each site entry must hold, at index 1, a JSONObject keyed by group ID.
                        // Any other shape throws, and the exception is caught, so the queue row is
                        // deleted below.
                        JSONObject groupJsonObject = arrSites.getJSONObject(1);
                        Iterator i2 = groupJsonObject.keys();
                        while (i2.hasNext()) {
                            String group = (String) i2.next();
                            logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group);
                            if (group.equals(groupId)) {
                                logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group);
                                isGroupCompatible = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Row woRow = null;
            Row qrow = null;
            if (woDO.containsTable("WorkOrder")) {
                woRow = woDO.getRow("WorkOrder");
            }
            if (woDO.containsTable("WorkOrder_Queue")) {
                qrow = woDO.getRow("WorkOrder_Queue");
            }
            if (!isGroupCompatible && qrow != null) {
                // The queue row is removed from the caller's DataObject whenever the group is not
                // mapped to the site, including after a caught exception.
                woDO.deleteRow(qrow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isGroupCompatible, isSiteCompatible && isGroupCompatible});
        return (isSiteCompatible && isGroupCompatible);
    }

    //Check whether the site,group and technician is compatible 
    private boolean checkSiteGroupTechMap(DataObject woDO) {
        boolean isSiteCompatible = true;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;
        if (woDO.isEmpty()) {
            return false;
        }
		try {
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
			if (siteId != null && !siteId.equals("null") && !siteId.equals("")) {
				Long siteID = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 7);
				if (siteID == null) {
					siteId = "0";
				} else {
					siteId = siteID.toString();
				}
			}
			if (siteId == null || siteId.equals("null")) {
				siteId = "0";
			}
			String groupId = String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
			String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
			logger.log(Level.FINE, "Inside checkSiteGroupTechMap and siteId: {0} groupId :{1} techId:{2}  ", new Object[]{siteId, groupId, techId});
			//Check for site technician map
			if (checkSiteTechMap(woDO)) {
				isTechCompatible = true;
				//Check for site group map
				if (checkSiteGroupMap(woDO)) {
					//Check for group technician map
					logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
					JSONObject allGroupJSON = getGroupTechModel();
					if (allGroupJSON != null) {
						Iterator i1 = allGroupJSON.keys();
						while (i1.hasNext()) {
							String groupName = (String) i1.next();
							if (groupName.equals(groupId)) {
								logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop1 and groupId is{0}", groupId);
								JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
								for (int i = 0; i < arrGroups.length(); i++) {
									Long tech = (Long) arrGroups.get(i);
									logger.log(Level.FINE, "Inside checkSiteGroupTechMap and tech is{0}", tech);
									if (tech.equals(new Long(techId))) {
										logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop2 and tech is{0}", techId);
										isGroupCompatible = true;
									}
								}
							}
						}
					}
				}
			} //Check for Site-Group mapping
			else if (checkSiteGroupMap(woDO)) {
				isSiteCompatible = true;
				isGroupCompatible = true;
			}
			//Check for site existence
			else if (SiteUtil.getInstance().isValidSite(Long.valueOf(siteId))) {
				isSiteCompatible = true;
			}
			try {
				Row woRow = null;
				Row wosRow = null;
				Row qrow = null;
				if (woDO.containsTable("WorkOrder")) {
					woRow = woDO.getRow("WorkOrder");
				}
				if (woDO.containsTable("WorkOrderStates")) {
					wosRow = woDO.getRow("WorkOrderStates");
				}
				if (woDO.containsTable("WorkOrder_Queue")) {
					qrow = woDO.getRow("WorkOrder_Queue");
				}
				if (!isSiteCompatible) {
					if (woRow != null) {
						woRow.set("SITEID", null);
					}
					if (wosRow != null) {
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
					}
					if (qrow != null) {
						woDO.deleteRow(qrow);
					}
				} else if (!isTechCompatible && !isGroupCompatible) {
					if (wosRow != null) {
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
					}
					if (qrow != null) {
						woDO.deleteRow(qrow);
					}
				} else if (!isTechCompatible && isGroupCompatible) {
					if (wosRow != null) {
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
					}
				} else if (!isGroupCompatible && qrow != null) {
					woDO.deleteRow(qrow);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible, isTechCompatible, isGroupCompatible, isSiteCompatible && isGroupCompatible && isTechCompatible});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        // All three must hold. For example, a technician valid for the site whose group has no
        // site mapping still returns false, and the queue row is gone by then.
        return (isSiteCompatible && isGroupCompatible && isTechCompatible);
    }

	/**
	 * Returns the id itself when it is a WorkOrder. Otherwise it returns the WORKORDERID mapped to
	 * it as CHILD_WOID in Notify_WorkOrder, or null when neither exists.
	 */
	public Long checkParentRequest(Long requestId) throws Exception {
		Criteria c= new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL);
        
        DataObject tempDo = DataAccessUtil.getInstance().get("WorkOrder", c);
        
        if(!tempDo.isEmpty()){
            return requestId;
        }else{
        	c = new Criteria(Column.getColumn("Notify_WorkOrder", "CHILD_WOID"), requestId, QueryConstants.EQUAL);
        	tempDo = DataAccessUtil.getInstance().get("Notify_WorkOrder", c);
        	if(!tempDo.isEmpty()) {
        		Row tempRow = tempDo.getRow("Notify_WorkOrder");
        		return (Long)tempRow.get("WORKORDERID");
        	}
        }	
		return null;
	}

	public Boolean isCloseConfirmationEnabled() throws Exception
    {
		List tableNames = new ArrayList();
		tableNames.add("Form_Customizer");
		Boolean isEnabled = (Boolean) CacheUtil.getFromCache("CLOSE_COMMENTS_ISENABLED",tableNames,false);
		// A null from the cache means not cached. If MANDATORY itself is null, the database is
		// queried again on every call.
		if(isEnabled == null) {
	        Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"CloseRequest_Opt",QueryConstants.EQUAL);
	        Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),"CloseComment",QueryConstants.EQUAL);
	        formCriteria = formCriteria.and(fieldCriteria);
			isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("Form_Customizer", formCriteria, "MANDATORY");
			CacheUtil.addToCache("CLOSE_COMMENTS_ISENABLED",isEnabled,tableNames);
		}
		return isEnabled;
    }

	public String checkForUser(Long userID, String userName, WorkOrderForm form) throws Exception
	{
		// A non-numeric site id throws NumberFormatException.
		return checkForUser(userID, userName, (form.getSiteID() == null) ? null : new Long(form.getSiteID()));
	}

	public String checkForUser(Long userID, String userName, Long siteID) throws Exception
	{
		try
		{
			// A different id from the two-argument lookup gets a UserDepartment row for the site's
			// "General" department. With no site, DEPTID is null.
			Long newUserID = new Long(checkForUser(userID, userName));
			if (newUserID.longValue() != userID.longValue())
			{
				DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
				Long deptID = null;
				if (siteID != null)
				{
					deptID = getUnassignedDepartmentForSite(siteID);
				}
				Row userDeptRow = new Row("UserDepartment");
				userDeptRow.set("USERID", newUserID);
				userDeptRow.set("DEPTID", deptID);
				dataObject.addRow(userDeptRow);
				ResourcesUtil.getInstance().add(dataObject);
			}
			return newUserID.toString();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while checkForUser ", e);
			// On any failure, including a failed department insert, the two-argument result is
			// returned without a department row.
			return checkForUser(userID, userName);
		}
	}

	public long getUnassignedDepartmentForSite(long siteID) throws Exception
	{
		Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
		Criteria unassigned = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
		siteCriteria = siteCriteria.and(unassigned);
		Long deptID = (Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
		if (deptID == null)
		{
			Row deptDefinition = new Row("DepartmentDefinition");
			deptDefinition.set("DEPTNAME", "General");
			deptDefinition.set("SITEID", siteID);
			deptDefinition.set("DEPTDESC", "Default department for new requesters who are created through EMail or LDAP import");
			DataObject deptObj = ResourcesUtil.getInstance().constructDataObject();
			deptObj.addRow(deptDefinition);
			ResourcesUtil.getInstance().add(deptObj);
			// The same criteria are queried again after the insert to read the DEPTID given to the
			// new row.
			deptID = (Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
		}
		return deptID;
	}

	public boolean canSetAsset() {
		String canSetAsset="true";
		try {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", QueryConstants.EQUAL);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SetAssetByDefault", QueryConstants.EQUAL));
            ArrayList dependentTables = new ArrayList();
            dependentTables.add("GlobalConfig");
            DataObject globalConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if(!globalConfigDO.isEmpty()){
            Row row1 = globalConfigDO.getRow("GlobalConfig", crit1);
            if(row1 != null){
                canSetAsset = (String) row1.get("PARAMVALUE");
            }
            }
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		// Stays "true" when the config row is absent or reading fails. Any stored value other than
		// "true", in any case, gives false.
		return Boolean.valueOf(canSetAsset);
	}

	public boolean isValidSite(String siteID){
		try{
			// A null or non-numeric siteID ends in the catch and returns false. The primitive is
			// boxed to Long for the key lookup.
			long siteid = new Long(siteID);
			Map siteMap = ServiceDeskUtil.getInstance().getAllSite();
			logger.log(Level.FINE, "Inside isValidSite and siteMap is {0}", siteMap);
			if(siteMap.containsKey(siteid)){
				return true;
			}else{
				return false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	public String getWorkOrderStatus(String woID) throws Exception
    {
        String statusId = null;
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woID,QueryConstants.EQUAL);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if ( dobj.containsTable("WorkOrderStates") )
        {
        	// Stays null when the work order has no WorkOrderStates row.
        	statusId = dobj.getFirstValue("WorkOrderStates","STATUSID").toString();        					            	
        }
        return statusId;
    }
	
	@Deprecated
	public Long getWorkOrderTemplateID(Long woID) throws Exception
    {
        Long templateID = null;
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder","TEMPLATEID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if ( dobj.containsTable("WorkOrder") )
        {
        	templateID = (Long)dobj.getFirstValue("WorkOrder","TEMPLATEID");
        }
        return templateID;
    }
	
    public Long getBackupTechnician(Long crittime, Long ownerID, Long queueID) throws Exception
	{
		// With no matching leave, the owner is returned unchanged. A backup row with no technician
		// gives null unless both a backup role and queueID are present.
		Long backupTechId = ownerID;
		
		DataObject backupDO = LeaveUtil.getInstance().getDOForTechUnavailability();
				
		if (!backupDO.isEmpty())
		{
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTimeInMillis(crittime);
			int date = gcal.get(GregorianCalendar.DATE);
			int month = gcal.get(GregorianCalendar.MONTH);
			int year = gcal.get(GregorianCalendar.YEAR);
			gcal.set(year,month,date,0,0,0);
			long formatedcrittime = gcal.getTimeInMillis();
			// set() leaves MILLISECOND untouched, so the original millisecond part survives;
			// dividing and multiplying by 1000 drops it. For example, 14:25:37.842 becomes
			// midnight .842 after set(), then midnight .000, which is what LEAVEDATE is compared
			// against.
			formatedcrittime = (formatedcrittime/1000)*1000;
			
			//Finding leaves that fall on the day of crittime.
			Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"),new Long(formatedcrittime),QueryConstants.EQUAL);
			Iterator it1 = backupDO.getRows("DateUnAvailability",cr2);
			
			ArrayList leaveidList = new ArrayList();
			while(it1.hasNext())
			{
				Row tempRow = (Row)it1.next();
				leaveidList.add((Long)tempRow.getOriginalValue("LEAVEID"));
			}
			
			if (leaveidList.size() > 0)
			{
				long arr[] = new long[leaveidList.size()];
				for (int i=0; i<leaveidList.size();i++)
				{
					Long temp = (Long)leaveidList.get(i);
					arr[i] = temp.longValue();
				}
				
				Long portUserID = ownerID;
				Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability","TECHNICIANID"),portUserID,QueryConstants.EQUAL);
				Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability","LEAVEID"),arr,QueryConstants.IN);
				Iterator itr2 = backupDO.getRows("TechUnavailability",cr1.and(cr3));
				// Only the first matching leave row is used.
				if(itr2.hasNext())
				{
					Row tempRow = (Row)itr2.next();
					backupTechId = (Long)tempRow.getOriginalValue("BACKUPTECHNICIANID");
					if(backupTechId == null && tempRow.getOriginalValue("BACKUPGROUPROLEID") != null) {
						Long roleID = (Long)tempRow.getOriginalValue("BACKUPGROUPROLEID");
						if(queueID != null) {
							backupTechId = RoleUtils.getInstance().getAssignedUserForRole(queueID, roleID);
						}
					}
				}
			}
		}
		return backupTechId;
	}
    
    public boolean isTechOnLeaveForWO(Long woID) throws Exception{
		Criteria criWo = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		DataObject wo = DataAccessUtil.getInstance().get("WorkOrder", criWo);
		Row woRow = wo.getRow("WorkOrder",criWo);
		Long crittime = (Long)woRow.get("DUEBYTIME");

		// Leave is checked for the due date unless the configured behaviour is "CurrentTime", in
		// which case today is used.
		String backupTechBehav = backupTechValue();
		if(backupTechBehav.equals("CurrentTime")){
			crittime = System.currentTimeMillis();
		}
		
		Criteria criWos = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
		DataObject wos = DataAccessUtil.getInstance().get("WorkOrderStates", criWos);
		Row wosRow = wos.getRow("WorkOrderStates",criWos);
		Long techId = (Long)wosRow.get("OWNERID");
		
		return isTechOnLeave(techId, crittime);		
	}

	/**
	 * Uses the same midnight-of-day normalisation as getBackupTechnician. Returns true when the
	 * owner has any leave on that day.
	 */
	public boolean isTechOnLeave(Long ownerID, Long crittime) throws Exception
	{

		Boolean result = false;

		DataObject leaveDO = LeaveUtil.getInstance().getDOForTechUnavailability();

		if (!leaveDO.isEmpty())
		{
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTimeInMillis(crittime);
			int date = gcal.get(GregorianCalendar.DATE);
			int month = gcal.get(GregorianCalendar.MONTH);
			int year = gcal.get(GregorianCalendar.YEAR);
			gcal.set(year,month,date,0,0,0);
			long formatedcrittime = gcal.getTimeInMillis();
			formatedcrittime = (formatedcrittime/1000)*1000;

			Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"),new Long(formatedcrittime),QueryConstants.EQUAL);
			Iterator it1 = leaveDO.getRows("DateUnAvailability",cr2);

			ArrayList leaveidList = new ArrayList();
			while(it1.hasNext())
			{
				Row tempRow = (Row)it1.next();
				leaveidList.add((Long)tempRow.getOriginalValue("LEAVEID"));
			}

			if (leaveidList.size() > 0)
			{
				long arr[] = new long[leaveidList.size()];
				for (int i=0; i<leaveidList.size();i++)
				{
					Long temp = (Long)leaveidList.get(i);
					arr[i] = temp.longValue();
				}

				Long porUserID = ownerID;
				Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability","TECHNICIANID"),porUserID,QueryConstants.EQUAL);
				Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability","LEAVEID"),arr,QueryConstants.IN);
				Iterator itr2 = leaveDO.getRows("TechUnavailability",cr1.and(cr3));

				if(itr2.hasNext())
				{
					result=true;
				}
			}

		}
		return result;

	}
	/**
	 * Returns the subset of the given request ids the current API user can access. Null or empty
	 * input gives an empty list.
	 */
	public ArrayList checkUserPermissionForList(ArrayList al) throws Exception {
		ArrayList returnList = new ArrayList();
		if(al == null || al.size() == 0) {
			return returnList; 
		}
		JSONObject searchRule=new JSONObject();
		searchRule.put("field", "id");
		// A placeholder; each batch overwrites values with its own ids.
		searchRule.put("values", "-1");
		searchRule.put("condition", "is");

		JSONObject listInfo=new JSONObject();
		listInfo.put("search_criteria", searchRule);
		listInfo.put("row_count", 100);

		JSONArray fieldsReq=new JSONArray();
		fieldsReq.put("id");
		listInfo.put("fields_required", fieldsReq);

		// Ids are checked against the list API in batches of 100
		ArrayList tempList = new ArrayList();
		int listSize = al.size();
		for(int i =0 ; i< listSize ;i++){
			tempList.add(al.get(i));
			// A batch is sent when it reaches 100 ids or at the last id. With 250 ids the calls
			// happen at i = 99, 199 and 249, with 100, 100 and 50 ids.
			if((i != 0 && (i+1) % 100 == 0) || i == listSize-1) {
				listInfo.getJSONObject("search_criteria").put("values", tempList.toArray());
				APIRequest apiRequest=SDPAPIUtil.invokeListAPICall("request", listInfo, null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, true);
				// A batch with a non-success status adds nothing and is not rethrown. Its ids
				// still go through the shared and editor checks below.
				if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())){

					JSONObject[] dataArr = (apiRequest.er.getData() != null) ? (JSONObject[]) apiRequest.er.getData() : new JSONObject[0];
					// A short answer from the list API is checked against WorkOrder. Any id with
					// no WorkOrder row fails with 4001. Any row with ISPARENT false raises the
					// trash validation error instead.
					if(dataArr.length != tempList.size()){
						SelectQuery sql  =   new SelectQueryImpl(Table.getTable("WorkOrder"));
						sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
						sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
						sql.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),tempList.toArray(), QueryConstants.IN));
						DataObject woDO = DataAccessUtil.getInstance().get(sql);
						if(woDO.size("WorkOrder") != tempList.size()){
							throw new SDPAPIException(4001, "id");
						}
						if(woDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.valueOf(false), QueryConstants.EQUAL)) != null){
							throw new SDPAPIException("api.validation.trash.invalid.operation",4001);
						}
					}

					for (JSONObject obj:dataArr) {
						String woId=obj.getString("id");
						returnList.add(Long.valueOf(woId));
					}
				}

				tempList.clear();
			}
		}
		// Ids not returned by the list API may still be accessible through sharing or editor access
		if(returnList.size() != al.size()){
			ArrayList<Long> remainingIDs = new ArrayList(al);
			// removeAll drops every occurrence of a returned id.
			remainingIDs.removeAll(returnList);
			Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			List<Long> sharedAccessible = checkSharedList(remainingIDs, userId);
			remainingIDs.removeAll(sharedAccessible);
			returnList.addAll(sharedAccessible);
			if(!remainingIDs.isEmpty()){
				List<Long> editorAccessible = getEditorAccessibleRequests(remainingIDs, userId);
				remainingIDs.removeAll(editorAccessible);
				returnList.addAll(editorAccessible);
			}
		}
		return returnList;
	}


	@Deprecated
	public DataObject getWorkOrderPersonality(Long woID) throws Exception{
		ArrayList escapeList = new ArrayList();
		escapeList.add("WorkOrder_Tags");
		escapeList.add("WorkOrderToFlowInstance");
		return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList);
	}

	public String getClosureCode(Long ccodeid) throws Exception
    {
        Hashtable closureCodeHash = requestClosureCodeHash(null, false);
        // Returns null for unknown ids and for deleted codes, since only the non-deleted map is
        // read.
        return (closureCodeHash.get(ccodeid) != null) ? closureCodeHash.get(ccodeid).toString() : null;
    }
	
	public String getClosureCodeId(String ccodeName) throws Exception
    {
        Hashtable closureCodeHash = requestClosureCodes();
        String ccodeID = null;
        Set keySet = closureCodeHash.keySet();
        for (Object key : keySet) {
            // Matching ignores case, and ccodeName must be non-null. If two codes share a name,
            // Hashtable iteration order decides which id is returned.
            if(ccodeName.equalsIgnoreCase(String.valueOf(closureCodeHash.get(key)))) {
                ccodeID = String.valueOf(key);
                break;
            }
        }
        return ccodeID;
    }
	
	public Hashtable requestClosureCodes() throws Exception
    {
        return  requestClosureCodes(null);
    }
	
	public Hashtable requestClosureCodes(Long ccID) throws Exception
    {
        return requestClosureCodeHash(ccID,false);
    }
	
	public Hashtable requestClosureCodeHash(Long ccID,Boolean selectAll) throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("RequestClosureCode");
        Hashtable returnHash = null;
        // The cache key includes selectAll, so the full list and the non-deleted list are cached
        // separately.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("REQUESTCLOSURE_CODES_"+selectAll,tableNames,true);
        if(hash == null){ 
         SelectQueryImpl sql  =   new SelectQueryImpl(Table.getTable("RequestClosureCode"));
         sql.addSelectColumn(Column.getColumn("RequestClosureCode", "*"));
         if(!selectAll) {
        	 sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode","ISDELETED"), false, QueryConstants.EQUAL));
         }
         DataObject dataObject = DataAccessUtil.getInstance().get(sql);
         Iterator iter = dataObject.getRows("RequestClosureCode");
         hash = new Hashtable();
         Row row = null;
         while (iter.hasNext())
         {
             row = (Row) iter.next();
             hash.put(row.get("CLOSURECODEID") , row.get("NAME"));
         }
         CacheManager.getCacheRepository().addToCache("REQUESTCLOSURE_CODES_"+selectAll, hash, tableNames);
         sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode","ISDELETED"), false, QueryConstants.EQUAL));
        }
        // A clone is returned so entries the caller adds, including the ccID entry below, stay out
        // of the cached map.
        returnHash = (Hashtable) hash.clone();
        if(ccID != null && returnHash.get(ccID) == null) {
        	returnHash.put(ccID, getClosureCode(ccID));
        }
        logger.log(Level.FINE, " LevelDefinition : {0}",returnHash);
        return returnHash;
    }
	
	/**
	 * The instance lock and the LoadbalancerSynchronized resource are held for the whole
	 * assignment. The resource is closed on every exit, including the early returns.
	 */
	public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation){
		try(LoadbalancerSynchronized lbSync = new LoadbalancerSynchronized()){
			return applyTechAutoAssign(wodo, reqOperation, System.currentTimeMillis());
		}
	}

	private synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation, Long timeToAssign){
		logger.log(Level.INFO,"Inside the applyTechAutoAssign method");
		try{
			if(!canApplyTechAutoAssign(wodo, reqOperation)) {
				logger.log(Level.INFO,"TAA cannot be applied based on the configurations");
				return false;
			}
			String model = TechAutoAssignUtil.getInstance().getTAAModel();
			Long techAssignedByTAA = null;
			// Only "Round Robin" and "Load Balancing" are acted on. A null or any other model
			// returns false.
			if(model != null && model.equals("Round Robin")){
				techAssignedByTAA = TechAutoAssignUtil.getInstance().applyRoundRobin(wodo,timeToAssign);
			}else if(model != null && model.equals("Load Balancing")){
				techAssignedByTAA = TechAutoAssignUtil.getInstance().applyLoadBalancing(wodo,timeToAssign);
			}
			if(techAssignedByTAA != null){
				return true;
			}
			else{
				return false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.SEVERE," Exception in applyTechAutoAssign {0}",ex);
			return false;
		}
	}
    
    /**
     * Returns true only when auto-assign is on globally, on for this operation and passes the
     * apply-to check. If exceptions are not allowed, that is enough. Otherwise the exception
     * criteria decide, and any other path returns false.
     */
    public boolean canApplyTechAutoAssign(DataObject wodo, String reqOperation) throws Exception{
    	 if ( (TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()) && TechAutoAssignUtil.getInstance().isTAAEnabledForThisOp(wodo,  reqOperation)  
    			 && (TechAutoAssignUtil.getInstance().canDoTAAAfterApplyToCheck(wodo,  reqOperation) ) ){
    		if(!TechAutoAssignUtil.getInstance().isTAAExceptionsAllowed()){
    			logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
    			return true;
    		}
			 // The QueueDefinition row is added to this clone, not to wodo, so the exception
			 // criteria can test queue fields without the caller's DataObject gaining a row.
			 DataObject cloneDo =(DataObject) wodo.clone();
			 if(cloneDo.containsTable("WorkOrder_Queue")){
				 Long woGroupID =(Long)cloneDo.getFirstValue("WorkOrder_Queue", "QUEUEID"); 
				 // The row for this request's queue is picked out of the full queue definition
				 // set. If no definition matches, the criteria are evaluated without it.
				 DataObject queueDefinition = QueueUtil.getInstance().getAllQueuesDO(Long.valueOf(-1));
				 if(queueDefinition!=null && queueDefinition.containsTable("QueueDefinition")){
				 Row qRow =	queueDefinition.getRow("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),woGroupID,0,false));
				 if(qRow!=null){
					 cloneDo.addRow(qRow);
				 }
				 }
				 
			 }
            // With EXCLUDE, auto-assign applies when the request does not match the exceptions.
            // With INCLUDE, it applies only when it matches. Any other configured value never
            // returns true here.
            String criteria = GlobalConfigUtil.getInstance().getGlobalConfigValue("RULES_CRITERIA", "TECHAUTOASSIGN");
            boolean isMatching = reqMatchesException(cloneDo);
            if ( (("EXCLUDE".equals(criteria)) && (! isMatching))  || (("INCLUDE".equals(criteria)) 
            		&& (isMatching))   ) {
            	  logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            // Reached only when auto-assign is not applied, so wodo must hold a WorkOrderStates
            // row at this point. getOriginalValue gives the owner before the pending edit, so EDIT
            // updates LAT only for a technician that auto-assign itself placed.
            Long ownerID = (Long) (wodo.getRow("WorkOrderStates")).get("OWNERID");
            Long oldOwnerID = (Long) (wodo.getRow("WorkOrderStates")).getOriginalValue("OWNERID");
            if(ownerID   != null){
            	if( reqOperation!=null && reqOperation.equals("ADD")){
            		TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);             			
            	}
            	else if(reqOperation!=null && reqOperation.equals("EDIT")){
            		if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(ownerID,oldOwnerID)){
         	         TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
            		}
            	}               		
            }        
    	    	}
         logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "false");

    	return false;
    	
    }
    
    /**
     * Returns false both when no exception criteria are configured and when evaluating them
     * throws. A broken criteria therefore counts as no match, which under EXCLUDE lets auto-assign
     * proceed.
     */
    public boolean reqMatchesException(DataObject wodo)  {  
	   	boolean matches = false;
    	Long queryID = null;
    	try{  
        Criteria queryCriteria = (TechAutoAssignUtil.getInstance().getTAAExceptionCriteria());
        logger.log(Level.FINE, "The Total Criteria is ::{0}", queryCriteria);
        if (queryCriteria == null) {
          return false;
        }
         matches = matches(wodo, queryCriteria);    
    	}
        catch (Exception ex) {
        ex.printStackTrace();
        logger.log(Level.SEVERE, "Exception in reqMatchesException::{0}", ex);
        } 
    	
    	logger.log(Level.FINE, "returning reqMatchesException {0}", matches);

    	return matches;
    }
    public boolean updateApprovalDetails(HttpServletRequest request,String woID,String module)throws Exception
    {
	 ApprovalBean approvalForm=ApprovalUtil.getInstance().getApprovalBeanForUpdateAction(request, module); 
	return updateApprovalDetails(approvalForm,woID,module);
		
    }
    /**
     * With no user in the API context, the approval action is taken as the system user. woID and
     * the approval id must be numeric strings, or Long.parseLong throws NumberFormatException.
     */
    public boolean updateApprovalDetails(ApprovalBean approvalForm,String woID,String module)throws Exception
    {
    	logger.log(Level.FINE, "Inside updateApprovalDetails...");
    	boolean isApproved = false;
    	
    	Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		boolean asSystemUser = false;
		if(loggedInUserId == null)
		{
			asSystemUser = true ;
		}
		
   	 isApproved = RequestMLAUtil.getInstance().takeApprovalAction(Long.parseLong(woID),approvalForm.getApprovalLevelId(),Long.parseLong(approvalForm.getApprovalId()), approvalForm.getApprovalAction(),approvalForm.getComment(),asSystemUser,null); 
	  
    	return isApproved;
    }
    /**
     * Loads one non-deleted SLA with its escalations, select query, escalation targets and OLA.
     */
    public DataObject getSLADOForServiceTemplate(Long slaId) throws Exception{
		logger.log(Level.FINE,"inside getSLADO for slaID {0}",slaId);
		
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
		
		String joinCol11[] = new String[]{"SLAID"};
		String joinCol12[] = new String[]{"SLAID"};
		Join join1 = new Join("SLADefinition","SLAEscalation", joinCol11, joinCol12, 2);
		sqi.addJoin(join1);
		
		String joinCol41[] = new String[]{"SLAID"};
		String joinCol42[] = new String[]{"SLAID"};
		Join join4 = new Join("SLADefinition","SLA_SelectQuery", joinCol41, joinCol42, 2);
		sqi.addJoin(join4);
		
		String joinCol51[] = new String[]{"ESCALATETOID"};
		String joinCol52[] = new String[]{"ESCALATETOID"};
		Join join5 = new Join("SLAEscalation","EscalateToMediator", joinCol51, joinCol52, 2);
		sqi.addJoin(join5);
		
		String joinCol61[] = new String[]{"ESCALATETOID"};
		String joinCol62[] = new String[]{"ESCALATETOID"};
		Join join6 = new Join("EscalateToMediator","EscalateToN", joinCol61, joinCol62, 1);
		sqi.addJoin(join6);
		
		Join olaJoin = new Join("SLADefinition","OLADefinition",new String[]{"SLAID"},new String[]{"SLAID"},1);
		sqi.addJoin(olaJoin);
		
		sqi.addSelectColumn(Column.getColumn("SLADefinition","*"));
		sqi.addSelectColumn(Column.getColumn("SLAEscalation" , "*"));
		sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery" , "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator" , "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN" , "*"));
		sqi.addSelectColumn(Column.getColumn("OLADefinition" , "*"));
		
		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"),slaId,0));
		// Reads the criteria set on the line above and ANDs the deleted check onto it, so the two
		// lines must stay in this order.
		sqi.setCriteria(sqi.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), false, 0)));
		
		SortColumn sc = new SortColumn(Column.getColumn("SLADefinition","ORDERID"),true);
        sqi.addSortColumn(sc);
        
		DataObject slaDO = DataAccessUtil.getInstance().get(sqi);
		logger.log(Level.FINE,"SLA data for slaId {0} : {1}",new Object[] {slaId, slaDO});
		return slaDO;
	}
    
    public Integer getCountForView(String viewName, Long userID) throws Exception{
		return getCountForView(viewName, null, userID);
	}
    
    /**
     * The count comes from an internal call to requests/_total_count filtered by view name. It is
     * 0 when the response has no _total_count object, and optInt also yields 0 when "requests" is
     * absent.
     */
    public Integer getCountForView(String viewName,String globalViewName, Long userID) throws Exception{
    	
    	JSONObject inputJSON=new JSONObject();
    	
    	JSONObject listInfo=new JSONObject();
    	
    	JSONObject filterBy = new JSONObject();
    	filterBy.put("name", viewName);
		listInfo.put("filter_by", filterBy);
    	inputJSON.put("list_info", listInfo);
    	
    	APIRequest internalRequest = SDPAPIUtil.invokeConvenienceOperation("request", null, "requests/_total_count", EntityOperation.GET, inputJSON, userID, "total_count", null, true, true, true, false, null,false);
    	JSONObject result = internalRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("_total_count");
        
    	if (null != result) {
    		return result.optInt("requests");
    	}
    	
    	return 0;
    }
    
    /**
     * A status qualifies only if it exists and is both stop-clock and pending. A status with just
     * one of the two flags is rejected.
     */
    public boolean isStopTimerStatusValid(Long stopTimerStatus) throws Exception{
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, 0);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),(Object)stopTimerStatus,0);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition",statusCr);
        if(it.hasNext()){
            return true;
        }
        return false;
    }
   
    /**
     * Each guard returns early. The timer stops only when the feature is not set to "false", the
     * approval status is of pending type, and the request currently sits in a pending status, so
     * other requests keep their status.
     */
    public void stopTimer(Long woID) throws Exception{
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        if("false".equals(stopTimerConfig)){
            return;
        }
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woID);
        if(!RequestMLAUtil.getInstance().isStatusTypePending(finalStatus)){
            return;
        }
        Long stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
        // An invalid configured stop status is replaced by the "Onhold" status, and that
        // replacement is written back to the configuration, so later calls skip this step.
        if(!isStopTimerStatusValid(stopTimerStatus)){
            stopTimerStatus = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
            ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
        }
        
        String currentStatusID = getInstance().getWorkOrderStatus(woID.toString());
        if(currentStatusID==null){
            return;
        }
        
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),(Object)new Long(currentStatusID),0);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition",statusCr);
        if(!it.hasNext()){
            return;
        }
        
        logger.log(Level.INFO,"Request stop timer invoked for woID : {0} stop status id : {1}",new Object[]{woID,stopTimerStatus});
        // The status change runs as the system user and is tagged as the send-approval internal
        // operation.
        WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, HdServiceDeskUtil.getInstance().getSystemUser(), stopTimerStatus, null,true,null, WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL);
    }
    
    /**
     * Both lookups are cached. The WorkOrderStates flag is cached as a Boolean and registered with
     * no dependent tables. The Form_Customizer result is tied to that table. Any exception yields
     * false.
     */
    public boolean showIMFiltersForRequesters(){
        try{
            Boolean wos =(Boolean) CacheUtil.getFromCache("IM_WORKORDERSTATES");
            if(wos==null){
                Criteria wosC = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"),0,1);
                SelectQuery  sq = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITING_STATUS"));
                sq.addSortColumn(new SortColumn(new Column("WorkOrderStates", "WORKORDERID"),true));
                DataAccessUtil.setRangeWithSort(sq,new Range(1,1),new SortColumn[0]);
                DataObject wosD = DataAccessUtil.getInstance().get("WorkOrderStates", wosC);
                if(wosD.isEmpty()){
                    wos = Boolean.FALSE;
                }else{
                    wos = Boolean.TRUE;
                }
                ArrayList tables = new ArrayList();
                CacheUtil.addToCache("IM_WORKORDERSTATES", wos, tables);
            }
            // A true flag short-circuits, so the Form_Customizer lookup runs only when no matching
            // WorkOrderStates row exists.
            if(wos){
                return true;
            }
            DataObject dob = (DataObject)CacheUtil.getFromCache("IM_FORM_CUSTOMIZER");
            if(dob== null){
                Criteria formCust = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),"editor",0);
                formCust = formCust.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"),-1,1));
                dob = DataAccessUtil.getInstance().get("Form_Customizer", formCust);
                ArrayList tables = new ArrayList();
                tables.add("Form_Customizer");
                CacheUtil.addToCache("IM_FORM_CUSTOMIZER", dob, tables);
            }
            if(dob.isEmpty()){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Increments the request count on associated CIs only for created or copied requests that
     * carry CIs and are in a pending status. Edits never change the count here.
     */
    public void updateCMDB(String operation, WorkOrder newBean)throws Exception {
        if(sdUtil.isCMDBEnabled()) {
            Long statusID = newBean.getStatusID();
            if( (operation.equals("CreateRequest") || operation.equals("CopyRequest")) && newBean.getConfItems() != null && sdUtil.getIsPending(statusID)) {
                Long[] newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDsfromBean(newBean);
                if(newCIs.length > 0){
                    HdCMDBUtil.getInstance().incrementCount(newCIs,"Request");
                }
            }

        }
    }
    
    /**
     * Null-aware inequality. For example, (5, 5) and (null, null) give false, while (5, 7), (null,
     * 5) and (5, null) give true.
     */
    public boolean isFieldChanged(Long oldId,Long newId){
    boolean isFieldChanged = false;
    if(oldId != null && newId != null){
    	if(!oldId.equals(newId)){
    		isFieldChanged = true ;
    	}
    }
    else if((oldId == null && newId != null) || (oldId != null && newId == null)){
    	isFieldChanged = true ;
    }
    return isFieldChanged ;
    }
    
    /**
     * Returns one Hashtable per draft on the work order, newest LASTUPDATEDTIME first. DRAFTID is
     * a String, USERNAME is the author's FIRST_NAME and LASTUPDATEDTIME is the raw long value.
     */
    public Vector getDrafts(Long woID) throws Exception{

	String draftID = null;
	Long user_id = null;
	long updateTime = 0;
	String userName = null;
	Iterator iter = null;
	Row draftsRow = null;
	

	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
	sql.addSelectColumn(Column.getColumn(null,"*"));	
	sql.addSortColumn(new SortColumn(Column.getColumn("Drafts","LASTUPDATEDTIME"), false));
	Join join = new Join("Drafts_Notification", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 2);
	Join join2 = new Join("Drafts_Notification", "Drafts", new String[]{"DRAFTID"}, new String[]{"DRAFTID"}, 2);
	sql.addJoin(join);
	sql.addJoin(join2);
	Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, 0);
	sql.setCriteria(crit);

	DataObject dataObject = DataAccessUtil.getInstance().get(sql);
	iter = dataObject.getRows("Drafts_Notification");
	Vector v = new Vector();
	if(iter != null)
	{
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US);
	    while(iter.hasNext())
	    {
    		Hashtable h = new Hashtable();
    		Row row = (Row)iter.next();
    		draftID = row.get("DRAFTID").toString();
    		user_id = (Long)row.get("USERID");
    		draftsRow = new Row("Drafts");
    		draftsRow.set("DRAFTID",new Long(draftID));
    		// Finds the Drafts row whose DRAFTID matches, using a template row as the match key.
    		Iterator draftItr = dataObject.getRows("Drafts",draftsRow);
    		if(draftItr.hasNext())
    		{ draftsRow=(Row)draftItr.next(); }
    		updateTime = Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
    		dateFormatter.format(updateTime);

    		Row aaaRow = null;
    		Iterator aaaItr = dataObject.getRows("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),user_id,0));
    		if(aaaItr.hasNext())
    		{aaaRow =(Row)aaaItr.next();}
    		userName = (String)aaaRow.get("FIRST_NAME").toString();

    		h.put("DRAFTID",draftID );
    		h.put("USERNAME", userName);
    		h.put("USERID",user_id);
    		h.put("LASTUPDATEDTIME",updateTime);
    		// Hashtable rejects null values, so REPLY_TYPE is added only when present.
    		if(row.get("REPLY_TYPE")!=null)
    		    h.put("REPLY_TYPE",(String)row.get("REPLY_TYPE"));
    		v.add(h);
	    }
	}
	return v;
    }
    
    /**
     * Consumes the iterator and resets the given column to false on every listed work order in a
     * single update. Each row must carry a WORKORDERID.
     */
    public void detachMappedIncidents(Iterator woIdList,String columnName)throws Exception{
    Row r = null;
	ArrayList woArrayList = new ArrayList(); 
	while(woIdList.hasNext()){
	    r=(Row)woIdList.next();
		long workorderid = Long.valueOf(r.get("WORKORDERID").toString());
		woArrayList.add(workorderid);
	    }
    // reset the mapped column for the detached work orders
    updateWorkOrder_MappedFields(columnName,false,woArrayList);
  }
/**
* Sets the given boolean column on the work order with the given id.
*/
  public void updateWorkOrder_MappedFields(String columnName,boolean isAvailability,long workorderid)throws Exception{
    UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
    Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0); 
    mappedFieldUpdateQuery.setCriteria(c1);
    mappedFieldUpdateQuery.setUpdateColumn(columnName,isAvailability);
    ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
  }
  
    public DataObject getDataObjectForTable(String tableName,String columnName,String search)throws Exception{
	   	Criteria criteria = new Criteria(Column.getColumn(tableName,columnName),search,0);
      	DataObject dataObject = DataAccessUtil.getInstance().get(tableName,criteria);
		return dataObject;
         
    }
  /* Sets the given integer column on the work order with the given id. */
    
   public void updateWorkOrder_MappedFields(String columnName, int intStatus, long workorderid) throws Exception{
    UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
    Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0); 
    mappedFieldUpdateQuery.setCriteria(c1);
    mappedFieldUpdateQuery.setUpdateColumn(columnName,intStatus);
    ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
  }

  /**
   * One update covers every id in the list instead of one query per work order.
   */
  public void updateWorkOrder_MappedFields(String columnName,boolean isAvailability,ArrayList workorderid)throws Exception{
    UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("WorkOrder");
    Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid.toArray(), 8); 
    mappedFieldUpdateQuery.setCriteria(c1);
    mappedFieldUpdateQuery.setUpdateColumn(columnName,isAvailability);
    ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
  }
  
  /**
   * Sets both ACTUAL_SLA times on the WorkOrder row in memory only, and the caller must persist
   * woDO. Both stay 0 when the row has no SLA or no SLA details are found.
   */
  public void handle_ActualSLATime(DataObject woDO) throws Exception{
	  
	    Row woRow = woDO.getRow("WorkOrder");
	    Long updated_SLA = (Long)woRow.get("SLAID");
	    Long sladefinitionTime=0L;
	    Long resSLAdefinitionTime=0L;
	    
	  if(updated_SLA == null){
		  woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
		  woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
	  }
	 else {
		  Long updated_site = (Long)woRow.get("SITEID");
		  Long createdtime = (Long)woRow.get("CREATEDTIME");
		  Boolean is_service_request = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
		  
		  HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA,updated_site, "SLA", null, is_service_request);
		  // The response time uses the FR_SLA details of the same SLA, while the resolution time
		  // uses the SLA details.
		  HashMap resSLADetails = WorkOrderTimerUtil.getInstance().getSLADetails(updated_SLA,updated_site, "FR_SLA", null, is_service_request);
		  
		  
		  if (slaDetails != null) {
			  
			    Long groupId = null;
		        // The work order's queue, when present, selects the operational hours. Without it,
		        // only the site is passed.
		        if(woDO.containsTable("WorkOrder_Queue")){
		        	groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
		        }
		    	
			  
			  OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(updated_site, groupId);

		      OperationalHourUtil.OperationalHour siteOH = oh.getBaseOperationalHours();
	            
			  // Both durations are measured against the base operational hours of the site and
			  // queue, not against round-the-clock time.
			  sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails, siteOH);
			  resSLAdefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(resSLADetails, siteOH);
			  
			  woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
			  woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
			  
	  	 }
		  else {
			  	woRow.set("ACTUAL_SLA_RESOLUTION_TIME", sladefinitionTime);
		        woRow.set("ACTUAL_SLA_RESPONSE_TIME", resSLAdefinitionTime);
		  }
	  } 
  }
	
	public enum WOAction {
		
		TECH_EDIT("TECH_EDIT"), TECH_MERGE("TECH_MERGE"), TECH_REPLY("TECH_REPLY"), TECH_NOTES("TECH_NOTES"), TECH_APPROVAL("TECH_APPROVAL"), TECH_WORKLOG("TECH_WORKLOG");
		
		
		private String gcActionStr;

		WOAction(String actionStrArg) {
			gcActionStr = actionStrArg;
		}

		public String toString() {
			return gcActionStr;
		}
	}
	
public boolean setLastUpdateTimeInDO(DataObject workOrderDO, WOAction action) throws Exception {		
		
		boolean isModified = false;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"TECH_LAST_UPDATE",0);
		Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), action.toString(), 0);
		Criteria pValueCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", 0);
		Criteria criteria =catCriteria.and(paramCriteria.and(pValueCriteria));
		Row gcRow = globalConfigDO.getRow("GlobalConfig", criteria);
		if(gcRow != null){
			Iterator rowItr = workOrderDO.getRows("WorkOrderStates");			
			while(rowItr.hasNext()){
				Row woStates=(Row)rowItr.next();
				if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null){
					Long techUpdateTime = (Long)woStates.getLong("LAST_TECH_UPDATE");
					if(techUpdateTime != null && techUpdateTime > 0L){
						return isModified;
					}
				}
				long curTime = System.currentTimeMillis();
				woStates.set("LAST_TECH_UPDATE",curTime);
				workOrderDO.updateRow(woStates);				
				isModified = true;
			}
		}else{
			logger.log(Level.INFO, "LUT Not set due to Global Config Data for Action ::: {0}", action.toString());
		}
		return isModified;
	}


public void setLastUpdateTimeInDB(long workorderId, WOAction action) throws Exception {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "LAST_TECH_UPDATE"));
			Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), new Long(workorderId),0);
			sql.setCriteria(criteria);
			DataObject woDO = DataAccessUtil.getInstance().get(sql);		
		
		if(!woDO.isEmpty()){
			boolean isModified = setLastUpdateTimeInDO(woDO,action);
			if(isModified){
				ResourcesUtil.getInstance().update(woDO);
			}
		}
	}



public HashMap getTasksForRequests(ArrayList requestIds) throws Exception {
	logger.log(Level.FINE,"Going to get the task count for requests");
	List<Object[]> resultObj = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds);
	HashMap requestIdHash = getTaskModel(resultObj);
	logger.log(Level.FINE,"Obtained task count for requests");
	return requestIdHash;
}

private HashMap getTaskModel(List<Object[]> resultObj) throws Exception {
	HashMap requestIdHash = new HashMap();
	if(resultObj == null){
		return requestIdHash;
	}
	
	int rowCount1 = resultObj.size();
	String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
	for (int i = 0; i < rowCount1; i++) {
		
		Long taskId = (Long) ((Object[]) resultObj.get(i))[0];
		Long woId = (Long) ((Object[]) resultObj.get(i))[1];
		Long ownerId = (Long) ((Object[]) resultObj.get(i))[3];
		Long statusId = (Long) ((Object[]) resultObj.get(i))[4];

		
		Long[] dataArray =  (Long[]) requestIdHash.get(woId);
		if(dataArray == null) {
			dataArray = new Long[] {new Long(0),new Long(0),new Long(0),new Long(0)};//pending count,completed count,my pending count,my completed count
			requestIdHash.put(woId,dataArray);
		}
		Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
		boolean isPending = !TaskClosingRulesUtil.getInstance().isCompletedTask(statusId,closeAsCompleted);                
		logger.log(Level.FINE,"Workorder id {0}, Owner id : {1}, current login id {2}", new Object[]{woId, ownerId, currentUserId});
		if(ownerId != null && ownerId.equals(currentUserId)) {
			if(isPending) {
				Long cnt1 = (Long)dataArray[0] + 1l; 
				dataArray[0] = cnt1;
				Long cnt2 = (Long)dataArray[2] + 1l;
				dataArray[2] = cnt2;
			}
			else {
				Long cnt1 = (Long)dataArray[1] + 1l;
				dataArray[1] = cnt1;
				Long cnt2 = (Long)dataArray[3] + 1l;
				dataArray[3] = cnt2;
			}
		}
		else {
			if(isPending) {
				Long cnt1 = (Long)dataArray[0] + 1l;
				dataArray[0] = cnt1;
			}
			else {
				Long cnt1 = (Long)dataArray[1] + 1l;
				dataArray[1] = cnt1;
			}
		}
		logger.log(Level.FINE,"woid : {0}, ownerId {1}, statusId {2}, taskId {3}",new Object[] {woId,ownerId,statusId,taskId});
	}
	return requestIdHash;
}


public boolean canShowTaskCount() throws Exception {
	DataObject dobj =  ServiceDeskUtil.getInstance().getGlobalConfigCache();
	Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
	Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_In_Request_ListView", 2, false);
	c1 = c1.and(c2);
	Row r1 = dobj.getRow("GlobalConfig",c1);logger.log(Level.FINE,"Row is : {0}", r1);
	if (r1 != null) {
		String display = (String) r1.get("PARAMVALUE");
		if("false".equalsIgnoreCase(display)){
			return false;
		}
	}
	return true;
	
}

public Object getRequestValue(String tableName, String colName, Long requestId, String colToMatch) throws Exception {
	Criteria crit = new Criteria(Column.getColumn(tableName, colToMatch), requestId, 0);
	Object value = DBUtilities.getInstance().getResultObject(tableName, crit, colName);
	return value;
}

public Row getRequestRow(String tableName, Long requestId) throws Exception {
	Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), requestId, 0);
	Row row = null;
	if ("workorder".equalsIgnoreCase(tableName)) {// Use the merge parent DataObject kept in the API request, if present
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.getTransientValue("WO_MERGE_PARENT_DO") != null) {
			DataObject dataObject = (DataObject) apiRequest.getTransientValue("WO_MERGE_PARENT_DO");
			Row resultRow = dataObject.getRow(tableName, c);
			if (resultRow != null) {
				return resultRow;
			}
		}
	}
	if ("workorder".equalsIgnoreCase(tableName) || "workorderstates".equalsIgnoreCase(tableName)) {
		DataObject dObj = ResourcesUtil.getInstance().get(tableName, c);
		if (!dObj.isEmpty()) {
			row = dObj.getRow(tableName);
		}

	}
	return row;
}

public boolean canSupportRespondedDate(Long requestId) throws Exception {
	boolean supportRespondedDate = false;
	Row row = getRequestRow("WorkOrder", requestId);
	if(row != null){
		Long respondedDate = (Long)row.get("RESPONDEDTIME");
		if(respondedDate == null || respondedDate <= 0){
			supportRespondedDate = true;
		}
	}
	return supportRespondedDate;
}

public boolean canSupportRespondedDateThroNotes(Long requestId) throws Exception {
	boolean toReturn = false;
	if(canSupportRespondedDate(requestId)){
		DataObject dobj =  ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", 2, false);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Respondedtime_Through_Notes", 2, false);
		c1 = c1.and(c2);
		Iterator iter = dobj.getRows("GlobalConfig",c1);
		if(iter.hasNext()){
			Row row = (Row)iter.next();
			String value = (String)row.get("PARAMVALUE");
			if("true".equalsIgnoreCase(value)){
				toReturn = true;
			}
		}
	}
	return toReturn;
}

public boolean canSupportRespondedDateThroWorkLog(Long requestId) throws Exception {
	if(canSupportRespondedDate(requestId)){
		String workLogFirstResponse = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog",  "Request");
		if("true".equalsIgnoreCase(workLogFirstResponse)){
			return true;
		}
	}
	return false;
}


public boolean isEditableIfClosed(Long requestId){
	boolean isRequestEditable = true;
	try{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
		Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, 0);
		sqi.setCriteria(cri);
		DataObject woDO = DataAccessUtil.getInstance().get(sqi);
		isRequestEditable = isEditableIfClosed(woDO);
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
	}
	return isRequestEditable;
}

public boolean isEditableIfClosed(DataObject personalityDO){
	boolean isRequestEditable = true;
	try{
		boolean isRequestClosed = checkIfRequestIsClosed(personalityDO);	
		if(isRequestClosed){
			boolean userEditClosedRequest = ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
			if(!userEditClosedRequest){
				//Users without the EditClosedRequest role
				isRequestEditable = false;
			}
		}
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
	}
	return isRequestEditable;
}

public boolean checkIfRequestIsClosed(DataObject personalityDO){
	try{
		if(!personalityDO.containsTable("WorkOrderStates")){
			return false;
		}
		Row wosRow = personalityDO.getRow("WorkOrderStates");
		Long statusID = (Long)wosRow.get("STATUSID");
		Long closedStatusID  =  sdUtil.getStatusID("Closed");	
		if(statusID != closedStatusID.longValue()){
			return false;
		}else{
			return true;
		}
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception when checking if request status is closed {0}", new Object[]{e.getMessage()});
		return false;
	}
}


public Hashtable getRecipientDetails(Hashtable woRecipientHash,Long woID) throws Exception 	{
		
		DataObject woRecipientDO = getRecipientDetailsDO(woID);
		return getRecipientDetails(woRecipientHash, woRecipientDO);
		
	}


public DataObject getRecipientDetailsDO(Long woID) throws Exception 	{
	
	Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID,0);
	SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		    
	Join woRecipiJoin= new Join("WorkOrder", "WorkOrder_Recipients",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
	woSQImpl.addJoin(woRecipiJoin);
	
	woSQImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	woSQImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
	woSQImpl.setCriteria(critWO);
	
	
	DataObject woRecipientDO = DataAccessUtil.getInstance().get(woSQImpl);
	return woRecipientDO;
		
	}

	public Hashtable getRecipientDetails(Hashtable woRecipientHash, DataObject woRecipientDO) throws Exception
	{
		
		if (woRecipientDO.containsTable("WorkOrder_Recipients")) 
		{
		
			Iterator recipIterator = woRecipientDO.getRows("WorkOrder_Recipients");
			String toAddress = null;
			String ccAddress = null;
			
		    while(recipIterator.hasNext()) 
		    	{
		    		Row recipientRow = (Row)recipIterator.next();
		    		String recipientType  = (String) recipientRow.get("TO_CC_BCC");
		    		String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
		    		
		    		if (recipientType != null && recipientType.equals("TO")) 
		    		{
		    			if (toAddress != null)
		    			{
		    				toAddress = toAddress + "," +  recipientmailID;
		    			}
		    			else
		    			{
		    				toAddress = recipientmailID;
		    			}
		    		}
		    		
		    		else if (recipientType != null && recipientType.equals("CC")) 
		    		{
		    			if (ccAddress != null)
		    			{
		    				ccAddress = ccAddress + "," +  recipientmailID;
		    			}
		    			else
		    			{
		    				ccAddress = recipientmailID;
		    			}
		    	    }
		   	}
		    
		    if (toAddress != null)
		    {
		    	woRecipientHash.put("TOADDRESS",toAddress);
		    }
		    if (ccAddress != null)
		    {
		    	woRecipientHash.put("CCADDRESS",ccAddress);
		    }
		}
	
		return woRecipientHash;
	}

	public long getWorkOrderRequesterID(long workorderid) throws Exception 
	{
		Long userID = null;
		SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid,0);		
		sql.setCriteria(woCrit);		
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		
		if (!woDO.isEmpty())
		{
			userID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
		}
		return userID;

	}

	public Long getWorkOrderOBOID(Long workorderid) throws Exception {
		Long userID = null;
		SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid,
				0);
		sql.setCriteria(woCrit);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);

		if (!woDO.isEmpty() && woDO.getFirstValue("WorkOrder", "OBOID") != null) {
			userID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
		}
		return userID;
	}

	public TreeMap getDefaultViews(HttpServletRequest request) throws Exception {
		return getDefaultViews(request, false);
	}

    /**
     * This method is used to construct the view name and corresponding value for
     * the request grid.
     */
    public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception {
        SDResourceBundle bnd = null;
        // Entries come back in the order CompareImpl gives to the keys, not in insertion order.
        // Keys are view ids and values are localized labels. Putting the same key twice keeps only
        // the last label.
        TreeMap viewList = new TreeMap(new CompareImpl());
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
 	// A request-based bundle is used only for UI calls that supply a request. API calls, and calls
 	// with no request, take the locale stored for the current user.
 	if (request != null && !fromAPI) { 
             bnd = new SDResourceBundle(request);
        } else {
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            } catch (Exception ex) {
                ex.printStackTrace();	//No I18n
            }
        }
        // The user type is matched exactly. Types other than "Technician" and "Requester" get only
        // the clarification view added at the end.
        if (userType != null && userType.equals("Technician")) {
            // All-queues appears only for technicians associated with at least one group.
            if (TechQueueMappingUtil.getInstance().getTechAssociatedGroups(userID).size() > 0) {
                viewList.put("ALL_QUEUE", bnd.getString("sdp.requests.listview.allmyqueues"));
            }
            viewList.put("MyOpen_Or_Unassigned", bnd.getString("sdp.requests.viewrequest.myopenorunassigned"));
            viewList.put("Unassigned_System", bnd.getString("sdp.requests.viewrequest.unassignedrequests"));
            if (HdServiceDeskUtil.getInstance().isMSPLicense()) {
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
            }
            viewList.put("Open_User", bnd.getString("sdp.requests.viewrequest.myopenrequests"));
            viewList.put("Onhold_User", bnd.getString("sdp.requests.viewrequest.myrequestsonhold"));
            viewList.put("Overdue_User", bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
            viewList.put("All_Pending_User", bnd.getString("sdp.requests.viewrequest.allmypendingrequests"));
            viewList.put("All_Pending_Requests_Tasks_User", bnd.getString("sdp.requests.viewrequest.mypendingrequestsandtasks"));
            viewList.put("Due_Today_User", bnd.getString("sdp.requests.viewrequest.myrequestsduetoday"));
            viewList.put("All_Completed_User", bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"));
            viewList.put("My_Pending_Approval", bnd.getString("sdp.requests.viewrequest.mypendingapproval"));
            viewList.put("All_User", bnd.getString("sdp.requests.viewrequest.allmyrequests"));
            viewList.put("Open_System", bnd.getString("sdp.requests.viewrequest.openrequests"));
            viewList.put("Onhold_System", bnd.getString("sdp.requests.viewrequest.requestsonhold"));
            viewList.put("Overdue_System", bnd.getString("sdp.requests.viewrequest.overduerequests"));
            viewList.put("Overdue_System_Today", bnd.getString("sdp.requests.viewrequest.requestsduetoday"));
            viewList.put("Pending_Approval", bnd.getString("sdp.requests.viewrequest.pendingapproval"));
            viewList.put("All_Pending", bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
            viewList.put("All_Completed", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
            viewList.put("Group_OLA_Overdue", bnd.getString("group.ola.overdue.requests"));
            viewList.put("OLA_Overdue_System", bnd.getString("ola.overdue.requests"));
            viewList.put("OLA_Overdue_System_Today", bnd.getString("ola.due.today.requests"));
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo()) {
                viewList.put("UNAPPROVED", bnd.getString("sdp.requests.viewrequest.unapproved.requester"));
            }
            if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                viewList.put("Waiting_Update", bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me", bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            String fromProduct = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
            if (fromProduct != null && fromProduct.equalsIgnoreCase("IT360")) {
                // This is the same key as the MSP-only entry above. When both the MSP license and
                // the IT360 product apply, the view still appears only once.
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
                viewList.put("Assigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.assignedoverduerequests"));
                viewList.put("Assigned_System", bnd.getString("sdp.requests.viewrequest.assignedrequests"));
            }
            if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                viewList.put("All_Requests", bnd.getString("sdp.requests.viewrequest.allrequests"));
            }
            // Technicians see the sharing views unless the license is SCP and the RequestSharing
            // module is off.
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")) {
                viewList.put("Share_Pending", bnd.getString("sdp.requests.viewrequest.share.pending"));
                viewList.put("Share_All_Requests", bnd.getString("sdp.requests.viewrequest.share.all"));
            }
            if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewList.put("missed_chat_requests", bnd.getString("sdp.requests.viewrequest.missed.chat"));
                viewList.put("closed_chat_requests", bnd.getString("sdp.requests.viewrequest.closed.chat"));
            }
            viewList.put("All_Maintenances", bnd.getString("requests.viewrequest.maintenancerequests"));
            logger.log(Level.FINE, "viewList before getFiltersAsTree {0}", viewList);
            logger.log(Level.FINE, "return from getFiltersAsTree {0}", viewList);
        }
        if (userType != null && userType.equals("Requester")) {
            viewList.put("Open_Requester", bnd.getString("sdp.requests.viewrequest.requester.myopenrequests"));
            viewList.put("Onhold_Requester", bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold"));
            viewList.put("Overdue_Requester", bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
            viewList.put("All_Pending_Requester", bnd.getString("sdp.requests.viewrequest.mypendingrequests"));
            viewList.put("All_Completed_Requester", bnd.getString("sdp.requests.viewrequest.mycompletedrequests"));
            viewList.put("Closed_Requester", bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests"));
            viewList.put("All_Requester", bnd.getString("sdp.requests.viewrequest.requester.myallrequests"));
            viewList.put("My_Pending_Request_Awaiting_approval", bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval"));
            if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                viewList.put("Waiting_Update", bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me", bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            // Looks up this user's UserManager row, limited to the current helpdesk.
            Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
            crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
            if (!deptDO.isEmpty()) {
                // MANAGERROLE selects the extra requester views: 1 adds the department views, 2
                // the site views and 4 the all-requests views. Any other value adds none. When the
                // user has no UserManager row, this whole block is skipped.
                Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
                if (managerRole.intValue() == 1) {
                    viewList.put("Open_Department", bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests"));
                    viewList.put("Onhold_Department", bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold"));
                    viewList.put("Closed_Department", bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests"));
                    viewList.put("Pending_Department", bnd.getString("sdp.requests.viewrequest.deptpendingrequests"));
                    viewList.put("Completed_Department", bnd.getString("sdp.requests.viewrequest.deptcompletedrequests"));
                    viewList.put("Overdue_Department", bnd.getString("sdp.requests.viewrequest.requester.deptoverduerequests"));
                    viewList.put("All_Department", bnd.getString("sdp.requests.viewrequest.requester.deptallrequests"));
                } else if (managerRole.intValue() == 2) {
                    viewList.put("Open_site", bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests"));
                    viewList.put("Onhold_site", bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold"));
                    viewList.put("Closed_site", bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests"));
                    viewList.put("Pending_site", bnd.getString("sdp.requests.viewrequest.sitependingrequests"));
                    viewList.put("Completed_site", bnd.getString("sdp.requests.viewrequest.sitecompletedrequests"));
                    viewList.put("Overdue_site", bnd.getString("sdp.requests.viewrequest.requester.siteoverduerequests"));
                    viewList.put("All_Site", bnd.getString("sdp.requests.viewrequest.requester.siteallrequests"));
                } else if (managerRole.intValue() == 4) {	//No I18N
                    viewList.put("Open_All", bnd.getString("sdp.requests.viewrequest.requester.allopenrequests"));
                    viewList.put("Onhold_All", bnd.getString("sdp.requests.viewrequest.requester.allonholdrequests"));
                    viewList.put("Closed_All", bnd.getString("sdp.requests.viewrequest.requester.allclosedrequests"));
                    viewList.put("Pending_All", bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
                    viewList.put("Completed_All", bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
                    viewList.put("Overdue_All", bnd.getString("sdp.requests.viewrequest.requester.alloverduerequests"));
                    if (!HdServiceDeskUtil.getInstance().disableAllRequestsView()) {
                        viewList.put("Requests_All", bnd.getString("sdp.requests.viewrequest.requester.allrequests"));
                    }
                }
            }
            // On MSP or SCP, requesters see the sharing views only when the module is enabled and
            // shareRequestToRequester() also allows it. Otherwise they always see them.
            if (!ServiceDeskUtil.isMSPOrSCP() || (ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing") && shareRequestToRequester())) {
                viewList.put("Share_Pending", bnd.getString("sdp.requests.viewrequest.share.pending"));
                viewList.put("Share_All_Requests", bnd.getString("sdp.requests.viewrequest.share.all"));
            }
            if (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
                viewList.put("missed_chat_requests", bnd.getString("sdp.requests.viewrequest.missed.chat"));
                viewList.put("closed_chat_requests", bnd.getString("sdp.requests.viewrequest.closed.chat"));
            }
        }
        // This view is added for every user type, including types that match neither branch above.
        viewList.put("My_Pending_Clarification", bnd.getString("sdp.requests.viewrequest.mypendingclarification"));
        if (HdServiceDeskUtil.getInstance().isITILEnabled()) {
            logger.log(Level.FINE, "Checking ITIL ");
        }
        return viewList;
    }

    /**
     * Returns a map from each of the given request ids to its link comment,
     * subject, technician, status, priority and group. Missing technician,
     * status, priority and group values are shown as "-".
     *
     * @param requestIds ids of the requests to look up
     * @return HashMap containing the link details with the request ids as key
     */
    public HashMap<Long, HashMap> getLinkCommentsForListView(ArrayList requestIds) throws RemoteException, DataAccessException, Exception {
        // Any exception during the query is printed and swallowed, and the method then returns an
        // empty map. Callers therefore cannot tell a failed lookup from one that matched no
        // requests.
        HashMap<Long, HashMap> linkCommentsHash = new HashMap<Long, HashMap>();
        try {
            Table tb = Table.getTable("WorkOrder");
            SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
            String[] baseTableColumns1 = {"WORKORDERID"};
            String[] referencedTableColumns1 = {"WORKORDERID"};
            Join Join1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, 2);
            woSqImpl.addJoin(Join1);
            String[] baseTableColumns2 = {"OWNERID"};
            String[] referencedTableColumns2 = {"USER_ID"};
            Join Join2 = new Join("WorkOrderStates", "AaaUser", baseTableColumns2, referencedTableColumns2, 1);
            woSqImpl.addJoin(Join2);
            String[] base3 = {"PRIORITYID"};
            String[] derived3 = {"PRIORITYID"};
            Join join_wos3_priority = new Join("WorkOrderStates", "PriorityDefinition", base3, derived3, 1);
            woSqImpl.addJoin(join_wos3_priority);
            String[] baseTableColumns4 = {"STATUSID"};
            String[] referencedTableColumns4 = {"STATUSID"};
            Join join_wos4_status = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns4, referencedTableColumns4, 1);
            woSqImpl.addJoin(join_wos4_status);
            String[] baseTableColumns5 = {"WORKORDERID"};
            String[] referencedTableColumns5 = {"WORKORDERID"};
            Join join_wos5_woqueue = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns5, referencedTableColumns5, 1);
            woSqImpl.addJoin(join_wos5_woqueue);
            String[] baseTableColumns6 = {"QUEUEID"};
            String[] referencedTableColumns6 = {"QUEUEID"};
            Join join_join_woqueue_queue = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns6, referencedTableColumns6, 1);
            woSqImpl.addJoin(join_join_woqueue_queue);
            // The transformer below reads these columns by position, so this order is part of the
            // contract: 1 is the WorkOrderStates id used as the map key, 2 the link comment, 4 the
            // title, 5 the technician name, 6 the status, 7 the priority and 8 the queue name.
            // Column 3, the WorkOrder id, is selected but never read. Adding or reordering columns
            // shifts every index in the transformer.
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));

            Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestIds.toArray(), 8);
            woSqImpl.setCriteria(woCriteria);
            // Adds the current helpdesk to the criteria, so only rows of that helpdesk are
            // returned.
            MDHSettings.getInstance().updateHelpdeskCriteria(woSqImpl);
            logger.log(Level.FINE, "Query for link comments is {0}", RelationalAPI.getInstance().getSelectSQL(woSqImpl));
            String queryString = RelationalAPI.getInstance().getSelectSQL(woSqImpl);
            linkCommentsHash = (HashMap<Long, HashMap>) SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                public HashMap transform(DataSet linkInfoDataSet) throws SQLException {
                    HashMap<Long, HashMap> linkCommentsHash = new HashMap<Long, HashMap>();
                    while (linkInfoDataSet.next()) {
                        HashMap ticketInfo = new HashMap();
                        String childLinkComment = linkInfoDataSet.getAsString(2);
                        String subject = linkInfoDataSet.getAsString(4);
                        String technician = linkInfoDataSet.getAsString(5);
                        String status = linkInfoDataSet.getAsString(6);
                        String priority = linkInfoDataSet.getAsString(7);
                        String group = linkInfoDataSet.getAsString(8);

                        // The link comment is added only when it is not blank. Otherwise the key
                        // is left out instead of being set to "-". Comments longer than 100
                        // characters are cut and given "...", so a 150-character comment becomes
                        // 103 characters.
                        if (childLinkComment != null && !childLinkComment.trim().equals("")) {
                            if (childLinkComment.length() > 100) {
                                childLinkComment = childLinkComment.substring(0, 100);
                                childLinkComment = childLinkComment + "...";
                            }
                            ticketInfo.put("link_comments", childLinkComment);		//No I18N
                        }
                        // The subject is kept only when isNotNullAndIsEmpty accepts it, and it is
                        // omitted otherwise. A title longer than 30 characters is cut and given
                        // "...", so a 45-character title becomes 33 characters.
                        if (isNotNullAndIsEmpty(subject)) {
                            if (subject.length() > 30) {
                                subject = subject.substring(0, 30);
                                subject = subject + "...";
                            }
                            ticketInfo.put("subject", subject);				//No i18N
                        }
                        // Unlike the subject and link comment, technician, status, priority and
                        // group are always present in the map. A value that isNotNullAndIsEmpty
                        // rejects is shown as "-".
                        if (!isNotNullAndIsEmpty(technician)){
                            technician = "-";
                        }
                        if (!isNotNullAndIsEmpty(status)){
                            status = "-";
                        }
                        if (!isNotNullAndIsEmpty(priority)){
                            priority = "-";
                        }
                        if (!isNotNullAndIsEmpty(group)){
                            group = "-";
                        }
                        ticketInfo.put("priority", priority);				//No I18N
                        ticketInfo.put("status", status);						//No I18N
                        ticketInfo.put("technician", technician);				//No I18N
                        ticketInfo.put("group", group);							//No I18N
                        // Rows are keyed by request id, so a later row for the same id replaces an
                        // earlier one. If a request joins to more than one queue row, only the
                        // group from the last row read is kept.
                        linkCommentsHash.put(linkInfoDataSet.getAsLong(1), ticketInfo);
                    }
                    return linkCommentsHash;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return linkCommentsHash;
    }

    public void deleteToTrash(Long woID) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            // All of the trash work happens only when the WorkOrder row exists and ISPARENT holds
            // Boolean.TRUE. For any other id, including one with no row, the method returns
            // without changing anything.
            if (row != null && row.get("ISPARENT") == Boolean.TRUE) {
                // ISPARENT is cleared and saved before the history, log, task, search, purchase
                // and CMDB steps. Those later steps are each saved through their own add or call.
                row.set("ISPARENT", Boolean.FALSE);
                datobj.updateRow(row);
                ResourcesUtil.getInstance().update(datobj);
                logger.log(Level.FINE, "OPERATION : Moving TO TRASH  -- REQUEST: {0}", woID);
                WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, HdServiceDeskUtil.getInstance().getUserId() + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")", "toTrash");				//No I18N
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(woID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE");
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                WorkOrderUtil.getInstance().changeLinkInfo(woID);
                logger.log(Level.FINE, "OPERATION : ADDING DELETED DETAILS TO WORKORDERDELETEHISTORY");
                DataObject deleteDO = DataAccessUtil.getInstance().constructDataObject();
                Row delRow = new Row("WORKORDERDELETEHISTORY");			//No I18N
                delRow.set("WORKORDERID", woID);
                // DELETEDDATE is stored as epoch milliseconds. DELETEDBY holds the user id as a
                // string, not as a number.
                long timeinmillis = System.currentTimeMillis();
                delRow.set("DELETEDDATE", timeinmillis);
                delRow.set("DELETEDBY", HdServiceDeskUtil.getInstance().getUserId().toString());
                deleteDO.addRow(delRow);
                ResourcesUtil.getInstance().add(deleteDO);
                TaskUtil.getInstance().handleTrashForTask(new Long[]{woID}, Entity.getByName("request"), true); //No I18N
                ResourcesUtil.getInstance();
                SearchUtil.getInstance().indexForTrashedWO(woID, true);
                com.adventnet.servicedesk.purchase.util.POUtil poutil = new POUtil();
                poutil.addWOEventToPOHistory(new Long[]{woID}, "DELETE_WO");
                PurchaseRequestRepository purchaseRequestRepository = new PurchaseRequestRepository();
                Long[] purchaseRequestIds = purchaseRequestRepository.getAssociatedPurchaseRequests(woID);
                // Adds one purchase request history event per associated purchase request. No
                // events are added when none are associated.
                for (Long purchaseRequestId : purchaseRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "R", "SERVICEREQUESTID", woID);
                }
                // CI request counts are decremented only when CMDB is enabled, the request's
                // status counts as pending and the request has CI associations. A closed request
                // is left uncounted.
                if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
                    DataObject woDO = ConversationUtil.getInstance().getRequestDOForCMDBUpdate(woID);
                    if (woDO.containsTable("WorkOrderStates")) {
                        Long statusId = (Long) woDO.getRow("WorkOrderStates").get("STATUSID");
                        if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                            if (woDO.containsTable("WorkOrderToCI")) {
                                HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while moving to Trash{0}", woID);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes the first WORKORDERDELETEHISTORY row for woID; with no row this does nothing.
     * Failures are logged and rethrown so the caller can stop.
     */
    public void removeTrashHistory(Long woID) throws Exception {
        try {
            Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woID), 0);
            DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
            if (delDataObject != null) { //No I18N
                Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY"); //No I18N
                if (deleteRow != null) { //No I18N
                    delDataObject.deleteRow(deleteRow);
                    ResourcesUtil.getInstance().update(delDataObject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "An exception occured while deleting history entry of trash for workorder {0}", woID); //No I18N
            throw e;
        }
    }

    /**
     * The parent is the LINKEDWORKORDERID from WorkOrderStates, or woID itself when that is null
     * or 0. HASLINKEDREQUEST is cleared on the parent when it has no child count entry or when the
     * request is its own parent. Errors are printed and swallowed.
     */
    public void changeLinkInfo(Long woID) {
        try {
            Long parentID = 0L;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0)); //No I18N
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());//No I18N
                }
                if (parentID.longValue() == 0L || parentID == null) {
                    parentID = woID;
                }
                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                if (childMap.size() == 0 || parentID == woID) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0)); //No I18N
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates"); //No I18N
                        row.set("HASLINKEDREQUEST", Boolean.FALSE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of changeLinkInfo. It sets HASLINKEDREQUEST true on the parent only when the parent
     * still has children and its ISPARENT reads "true" in any case. Errors are printed and
     * swallowed.
     */
    public void revertLinkInfo(Long woID) {
        try {
            Long parentID = 0L;
            String parentTrash = null;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0)); //No I18N
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());//No I18N
                }
                if (parentID == null || parentID.longValue() == 0L) {
                    parentID = woID;
                }
                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                DataObject revertParentCheck = getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", parentID.toString());
                if (revertParentCheck != null) {
                    Object revRow = revertParentCheck.getRow("WorkOrder").get("ISPARENT");
                    if (revRow != null) {
                        parentTrash = revRow.toString();
                    }
                }
                if (childMap.size() != 0 && parentTrash != null && parentTrash.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0)); //No I18N
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.TRUE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns TRUE only when HASLINKEDREQUEST reads "true" in any case. A missing row or any
     * exception yields FALSE.
     */
    public Boolean checkLinkInfo(Long woID) {
        try {
            DataObject hasLinkObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0)); //No I18N
            if (hasLinkObject != null) {
                String hasLink = hasLinkObject.getRow("WorkOrderStates").get("HASLINKEDREQUEST").toString(); //No I18N
                if (hasLink != null && hasLink.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the stored ISPARENT of the first matching WorkOrder row, the flag restoreWorkorder
     * sets to TRUE. It returns false when no row is found or on any exception.
     */
    public boolean checkTrash(Long woID) {
        boolean isParent = false;
        try {
            Criteria isParentCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0); //No I18N
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder")); //No I18N
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));//NO I18N
            sql.setCriteria(isParentCriteria);
            DataObject woDo = DataAccessUtil.getInstance().get(sql);
            if (woDo != null && !woDo.isEmpty()) {
                Row woRow = woDo.getFirstRow("WorkOrder");//No I18N
                if (woRow != null) {
                    isParent = (Boolean) woRow.get("ISPARENT");//No I18N
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking if {0} is trashed request", woID);
            ex.printStackTrace();
        }
        return isParent;
    }

    /**
     * Keeps only pending statuses, then applies the stopClock filter. For keys A (pending, stop
     * clock), B (pending, no stop clock) and C (not pending): null keeps A and B, TRUE keeps A,
     * FALSE keeps B. Keys must be Long.
     */
    public HashMap getInProgress(Hashtable statusTable, Boolean stopClock) { //stopClock parameter=null then no filter for stop clock. True selects only stop clock statuses and false only not stop clock.
        logger.log(Level.FINE, "Inside in progress - statustable{0} stopclock {1}", new Object[]{statusTable, stopClock});
        HashMap statusMap = new HashMap();
        try {
            Enumeration statusIds = statusTable.keys();
            while (statusIds.hasMoreElements()) {
                Object statusId = statusIds.nextElement();
                // An exception here ends the scan; entries kept so far are still sorted and
                // returned.
                if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId) && (stopClock == null || stopClock == HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId))) {
                    statusMap.put(statusId, statusTable.get(statusId));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "STOPCLOCK  {0} INPROGRESS LIST{1}", new Object[]{stopClock, statusMap});
        // statusMap is always non-null here, so this branch always runs; null comes back only when
        // sorting throws.
        if (statusMap != null) {
            try {
                HashMap sortedStatusMap = HdServiceDeskUtil.getInstance().getSortedHash(statusMap);
                return sortedStatusMap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Removes any existing onhold schedule made for this workorderId
     *
     * @param woId
     */
    public void removeOnHoldSchedule(Long woId) {
        removeOnHoldSchedule(woId, null);
    }

    /**
     * Removes any existing onhold schedule made for this workorderId and logs a
     * history entry for that
     * deletion with the given failure reason
     *
     * @param woId
     */
    public void removeOnHoldSchedule(Long woId, String failureReason) {
        try {
            DataObject removeOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0)); //No I18N
            if (removeOnHoldObject != null) {
                Row row = removeOnHoldObject.getRow("ONHOLDSCHEDULER");
                Boolean scheduleExists = Boolean.FALSE;
                if (row != null) {
                    if (row.get("SCHEDULEDTIME") != null) { //if an actual schedule entry exists
                        scheduleExists = Boolean.TRUE;
                    }
                    // The row is deleted even when SCHEDULEDTIME is null, but a history entry is
                    // written only when an actual time was scheduled.
                    removeOnHoldObject.deleteRow(row);
                    ResourcesUtil.getInstance().update(removeOnHoldObject);
                    logger.log(Level.FINE, "REMOVED EXISTING ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                    // If a schedule entry is existing then we make a history
                    // entry for this deletion
                    if (scheduleExists) {
                        Long userId = HdServiceDeskUtil.getInstance().getUserId();

                        // With no current user, the change is recorded under the system user.
                        if (userId == null) {
                            userId = HdServiceDeskUtil.getInstance().getSystemUser();
                        }

                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                        String description = null;
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woId);
                        historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                        historyRow.set("OPERATIONOWNERID", userId);
                        historyRow.set("OPERATIONTIME", System.currentTimeMillis());

                        JSONObject descriptionJson = new JSONObject();
                        descriptionJson.put("SCHEDULECANCEL", "sdp.workorder.onholdschedule.schedulecancel");
                        // A reason that is null, empty or only whitespace is left out of the
                        // history description.
                        if (failureReason != null && !failureReason.trim().isEmpty()) {
                            descriptionJson.put("SCHEDULEFAILUREREASON", failureReason);
                        }
                        description = descriptionJson.toString();

                        historyRow.set("DESCRIPTION", description);
                        historyDO.addRow(historyRow);
                        ResourcesUtil.getInstance().add(historyDO);
                    }
                } else {
                    logger.log(Level.FINE, "NO ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                }
            } else {
                logger.log(Level.INFO, "No ONHOLD SCHEDULE ENTRY EXISTS FOR WORKORDER   {0}", woId.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * returns onhold schedule details as a JSONObject
     *
     * @param woId
     * @return
     */
    public JSONObject getOnHoldSchedule(Long woId) {
        ArrayList<Long> woIds = new ArrayList<Long>();
        woIds.add(woId);
        HashMap<Long, JSONObject> onHoldHash = getOnHoldSchedule(woIds);
        return onHoldHash.get(woId); //returns the json if present else returns null
    }

    /**
     * returns multiple onhold schedules by getting data in a single query
     *
     * @param woIds
     * @return
     */
    public HashMap<Long, JSONObject> getOnHoldSchedule(ArrayList woIds) {
        HashMap<Long, JSONObject> onHoldMap = new HashMap<Long, JSONObject>();
        Object nullObject = null;
        try {
            DataObject getOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woIds.toArray(), 8)); //No I18N
            // The whole id list goes into one criteria, so a single query serves every id. If
            // several rows share a WORKORDERID, the last one read overwrites the earlier entries
            // in the map.
            Iterator onHoldItr = getOnHoldObject.getRows("ONHOLDSCHEDULER");
            while (onHoldItr.hasNext()) {
                JSONObject rowJson = new JSONObject();
                Row onHoldSchedulerRow = (Row) onHoldItr.next();
                if (onHoldSchedulerRow != null) {
                    Long workOrderId = (Long) onHoldSchedulerRow.get("WORKORDERID");
                    rowJson.put("WORKORDERID", workOrderId);
                    if (onHoldSchedulerRow.get("CHANGESTATUSID") != null) {
                        rowJson.put("CHANGESTATUSID", SDUtil.getStatusInternalName((Long) onHoldSchedulerRow.get("CHANGESTATUSID"), null));
                        rowJson.put("CHANGESTATUSVAL", (Long) onHoldSchedulerRow.get("CHANGESTATUSID"));
                    } else {
                        // With org.json, putting a null value removes the key, so a missing column
                        // leaves the key absent rather than holding JSON null. Callers must treat
                        // absent and null alike.
                        rowJson.put("CHANGESTATUSID", nullObject);
                        rowJson.put("CHANGESTATUSVAL", nullObject);
                    }
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        rowJson.put("SCHEDULEDTIME", onHoldSchedulerRow.get("SCHEDULEDTIME"));//No I18N
                    } else {
                        rowJson.put("SCHEDULEDTIME", nullObject);//No I18N
                    }
                    if (onHoldSchedulerRow.get("ONHOLDCOMMENTS") != null) {
                        rowJson.put("ONHOLDCOMMENTS", onHoldSchedulerRow.get("ONHOLDCOMMENTS"));//No I18N
                    } else {
                        rowJson.put("ONHOLDCOMMENTS", nullObject);//No I18N
                    }
                    // The USERID key carries the user name returned by getUserName, not the
                    // numeric id.
                    rowJson.put("USERID", HdServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(onHoldSchedulerRow.get("USERID").toString()))));
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        // The time is formatted for the current session user, not for the row's
                        // USERID; "N/A" is passed as the fallback text.
                        rowJson.put("SCHEDULEDTIMEINFORMAT", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) onHoldSchedulerRow.get("SCHEDULEDTIME"), "N/A"));//No I18N
                    } else {
                        rowJson.put("SCHEDULEDTIMEINFORMAT", nullObject);//No I18N
                    }
                    onHoldMap.put(workOrderId, rowJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onHoldMap;
    }

    /**
     * Restores a trashed request: sets ISPARENT, reindexes it as not trashed, logs history,
     * restores tasks and link flags, drops the delete-history row, rebuilds SLA escalations if
     * absent, records purchase events and updates CMDB counts.
     */
    public void restoreWorkorder(Long workID) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID.toString(), 2);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            row.set("ISPARENT", Boolean.TRUE);
            datobj.updateRow(row);
            ResourcesUtil.getInstance().update(datobj);
            SearchUtil.getInstance().indexForTrashedWO(workID, false);
            logger.log(Level.FINE, "Restored Request from Trash : {0}", workID);
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = getInstance().createHistoryRow(workID, HdServiceDeskUtil.getInstance().getUserId(), "RESTORE");
            historyDO.addRow(historyRow);
            ResourcesUtil.getInstance().add(historyDO);
            TaskUtil.getInstance().handleTrashForTask(new Long[]{workID}, Entity.getByName("request"), false);
            // This must run after ISPARENT is set TRUE above, because revertLinkInfo sets
            // HASLINKEDREQUEST only when the parent's WorkOrder row already reads ISPARENT true;
            // for a request that is its own parent, running it earlier would see the old value and
            // leave the flag unset.
            getInstance().revertLinkInfo(workID);
            // Escalations are measured against the current time by default. When a delete-history
            // row exists, its DELETEDDATE is used instead, so SLA escalations are rebuilt relative
            // to when the request was trashed.
            long timeToCompareForSLA = System.currentTimeMillis();
            logger.log(Level.FINE, "OPERATION : REMOVING DELETED DETAILS TO WORKORDERDELETEHISTORY");
            Criteria delCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), workID, 0);
            DataObject restoreDO = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", delCriteria);
            if (restoreDO != null) {
                Row resRow = restoreDO.getRow("WORKORDERDELETEHISTORY");
                if (resRow != null) {
                    timeToCompareForSLA = (Long) resRow.get("DELETEDDATE");
                    // DELETEDDATE is read above before the row is removed.
                    restoreDO.deleteRow(resRow);
                    ResourcesUtil.getInstance().update(restoreDO);
                }
            } else {
                logger.log(Level.FINE, "NO DETAILS AVAILABLE TO DELETE FOR WORKORDER{0}", workID);
            }
            Long slaId = (Long) datobj.getFirstValue("WorkOrder", "SLAID");
            if (slaId != null) {
                DataObject escalationDO = DataAccessUtil.getInstance().get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), workID, 0));
                // Escalations are rebuilt only when none exist for the request, so existing
                // escalation rows are never replaced here.
                if (!escalationDO.containsTable("RequestSLAEscalations")) {
                    escalationDO = DataAccessUtil.getInstance().constructDataObject();
                    Long dueByTime = (Long) datobj.getFirstValue("WorkOrder", "DUEBYTIME");
                    Long frDueByTime = (Long) datobj.getFirstValue("WorkOrder", "FR_DUETIME");
                    Long siteId = (Long) datobj.getFirstValue("WorkOrder", "SITEID");
                    Boolean isServiceRequest = (Boolean) datobj.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
                    Long groupId = (Long) getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", workID, "WORKORDERID");
                    // A null or zero due time skips that SLA kind. FR_SLA and SLA rows both
                    // collect into the same escalationDO and are written in one add call.
                    if (frDueByTime != null && !frDueByTime.equals(0L)) {
                        SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, frDueByTime, siteId, groupId, "FR_SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
                    }
                    if (dueByTime != null && !dueByTime.equals(0L)) {
                        SLAEscalation.getInstance().calculateSLAEscalationsMig(workID, slaId, dueByTime, siteId, groupId, "SLA", isServiceRequest, escalationDO, timeToCompareForSLA);
                    }
                    DataAccessUtil.getInstance().add(escalationDO);
                }
            }
            new POUtil().addWOEventToPOHistory(new Long[]{workID}, "RESTORE_WO");
            Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(workID);
            // Each associated purchase request gets its own history event.
            for (Long purchaseRequestId : purchaseRequestIds) {
                WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "RESTORE_FROM_TRASH", "SERVICEREQUESTID", workID);
            }
            // CMDB: increment the associated CIs' request count if the restored request is still pending.
            if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
                DataObject woDO = ConversationUtil.getInstance().getRequestDOForCMDBUpdate(workID);
                if (woDO.containsTable("WorkOrderStates")) {
                    Long statusId = (Long) woDO.getRow("WorkOrderStates").get("STATUSID");
                    if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId) && woDO.containsTable("WorkOrderToCI")) {
                        HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while restoring{0}", workID);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The returned map holds the single key "woTitle".
     */
    public HashMap getTrimmedWODetails(Long requestid) throws Exception {
        String wotitleStr = (String) dbUtils.getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestid, 0), "TITLE");
        HashMap hmapWODet = new HashMap();
        hmapWODet.put("woTitle", wotitleStr);
        return hmapWODet;
    }

    /**
     * A null or -1 categoryId drops the category filter and returns every non-deleted subcategory.
     * Errors are printed, and the ids gathered so far are returned.
     */
    public HashSet getActiveSubCategoryForCategory(Long categoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));        //NO I18N
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.FALSE, 0));       //NO I18N
        if(categoryId != null && categoryId.longValue() != -1L) {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0)));
        }
        try{
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if(dataObject.containsTable("SubCategoryDefinition")){
                Iterator subIterator = dataObject.getRows("SubCategoryDefinition");     //NO I18N
                while(subIterator.hasNext()){
                    Row subrow = (Row)subIterator.next();
                    Long subID = (Long)subrow.get("SUBCATEGORYID");
                    values.add(subID);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return values;
    }

    /**
     * A null or -1 subcategoryId drops the subcategory filter and returns every non-deleted item.
     * Errors are printed, and the ids gathered so far are returned.
     */
    public HashSet getActiveItemForSubCategory(Long subcategoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));                      //NO I18N
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.FALSE, 0));       //NO I18N
        if(subcategoryId != null && subcategoryId.longValue() != -1L) {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0)));
        }
        try{
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if(dataObject.containsTable("ItemDefinition")){
                Iterator subIterator = dataObject.getRows("ItemDefinition");                        //No I18N
                while(subIterator.hasNext()){
                    Row subrow = (Row)subIterator.next();
                    Long subID = (Long)subrow.get("ITEMID");
                    values.add(subID);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return values;
    }
    /**
     * Technicians get the requester's VIP membership. Otherwise MSP or SCP mode stores false, and
     * in any other case the key is left untouched. The technician check runs first, so it wins in
     * MSP or SCP mode too.
     */
    private void checkAndAddIsVip(Hashtable woHash, String key, Long requesterid) throws Exception {
        if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {      //NO I18N
            ArrayList vipUserList = UserAdminUtil.getInstance().getVipUserList();
            if (vipUserList.contains(requesterid)) {
                woHash.put(key, Boolean.TRUE);
            } else {
                woHash.put(key, Boolean.FALSE);
            }
        } else if (ServiceDeskUtil.isMSPOrSCP()) {
            woHash.put(key, false);
        }
    }
	
	/**
	 *this method is used to reset the UNREPLIEDCOUNT to null for the given request
	 * @param woId
	 * @throws Exception
	 */
	public void resetYetToReplyCount(Long woId) throws Exception
	{
		// The counter is cleared to null rather than 0. Both increment methods below treat null as
		// zero, so the next increment after a reset gives 1.
		UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
		Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
		woUpdQuery.setCriteria(wosCriteria);
		 woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
		ResourcesUtil.getInstance().update(woUpdQuery);
	}
	
	/**
	 * this method is used to update 'UNREPLIEDCOUNT' column when the user reply or lodges a new request
	 * @param woUpdQuery
	 * @throws Exception
	 */
	public void updateYetToReplyCount(UpdateQuery woUpdQuery,Integer unRepliedCount) throws Exception
	{
		// Only stages the value on the caller's query, so nothing is written until the caller runs
		// it. unRepliedCount must be the currently stored count, with null counting as zero: null
		// becomes 1 and 4 becomes 5.
		if(unRepliedCount != null){
			unRepliedCount = unRepliedCount + 1;
		} else {
			unRepliedCount = 1;
		}
		woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount);
	}
	
	/**this method is used to update 'UNREPLIEDCOUNT' column when the user reply or lodges a new request in bulk
	 * @param woDO
	 * @throws Exception
	 */
	public void updateYetToReplyCountInDO(DataObject woDO , Boolean incrementCount) throws Exception
	{
		// incrementCount is unboxed, so it must not be null. True adds one to the first
		// WorkOrderStates count (null becomes 1, 2 becomes 3). False clears it to null. Either way
		// only woDO changes, and the caller must persist it.
		if(incrementCount){		
			Integer unrepliedCount = (Integer) woDO.getFirstValue("WorkOrderStates","UNREPLIEDCOUNT");
			Integer countToUpdate = unrepliedCount == null ? 1 : unrepliedCount + 1; 
			woDO.set("WorkOrderStates","UNREPLIEDCOUNT",countToUpdate);
		}
		else
		{
			woDO.set("WorkOrderStates","UNREPLIEDCOUNT",null);
		}
	}
	
	/** This method returns the siteId for a given workorder id
	 * @param woId
	 * @return Long siteId
	 */
	public Long getWorkorderSiteId(Long woId) throws Exception{
		Long siteId = null;
		// Any failure, including a missing WorkOrder row, is logged and swallowed. A null result
		// therefore means either no site or a failed lookup.
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable( "WorkOrder" ));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID") , woId , QueryConstants.EQUAL);
			sql.setCriteria(c);        
			DataObject dob =  DataAccessUtil.getInstance().get(sql);
			siteId = (Long) dob.getRow("WorkOrder").get("SITEID");
		}catch(Exception e){
			logger.log(Level.INFO,"WorkOrderUtil..getSiteIdForRequest() : Exception while getting sitedid for workorder {0} ",woId);
			e.printStackTrace();
		}
		return siteId;
	}
	
	/**
	 * This method is used to get the group id of the given request
	 * @param woId
	 * @return group id
	 * @throws Exception
	 */
	public Long getWorkorderGroupId(Long woId) throws Exception
	{
		Long groupId = null;
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable( "WorkOrder_Queue" ));
			sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID") , woId , QueryConstants.EQUAL);
			sql.setCriteria(c);        
			DataObject dob =  DataAccessUtil.getInstance().get(sql);
			// A request without a group has no WorkOrder_Queue row, so null is returned instead of
			// an exception.
			if(dob.containsTable("WorkOrder_Queue"))
			{
				groupId = (Long) dob.getRow("WorkOrder_Queue").get("QUEUEID");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"WorkOrderUtil.getWorkorderGroupId() : Exception while getting groupId for workorder {0} ",woId);
			e.printStackTrace();
		}
		return groupId;
	}

	public DataObject update(DataObject woDO) throws Exception
	{
		// The clone is what gets trimmed, saved and returned, so the caller's woDO is never
		// altered.
		DataObject woDO1 = (DataObject) woDO.clone();

		if(woDO1.containsTable("WorkOrderToDescription"))
		{
			try {
				Row descRow = woDO1.getRow("WorkOrderToDescription");
				String desc = (String) descRow.get("FULLDESCRIPTION");
				Long attachmentid = (Long) descRow.get("ATTACHMENTID");
				int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
				// Trims only when the text is longer than the configured size and the row has an
				// attachment id. For example, with a size of 100, a 250-character description is
				// cut to 100. If trimming fails, the error is logged and the clone is still saved.
				if(desc.length() > descsize && attachmentid != null){
					descRow.set("FULLDESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
				}
				woDO1.updateRow(descRow);
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while trimming the description column of workorder table.", e);
			}
		}
		return ResourcesUtil.getInstance().update(woDO1);
	}

	/**
     * To get the Signoff Details
	 *
	 */

    public Hashtable getSignoffDetails(Hashtable woHash, Long woID, boolean isArchive) throws Exception {
        // woHash is returned unchanged outside MSP/SCP or when signoff is disabled. Keys are added
        // only for non-null values, so callers must handle missing keys.
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled()) {
            String signoffTable = null;
            String nameColumn = null;
            String commentsColumn = null;
            String woIdColumn = null;
            String attachmentColumn = null;
            if (isArchive) {
                signoffTable = "Arc_WorkOrderSignoff";
                nameColumn = "REQUESTERNAME";
                commentsColumn = "COMMENTS";
                woIdColumn = "WORKORDERID";
                attachmentColumn = "ATTACHMENTID";

            } else {
                signoffTable = "WorkOrderSignoff";
                nameColumn = "REQUESTERNAME";
                commentsColumn = "COMMENTS";
                woIdColumn = "WORKORDERID";
                attachmentColumn = "ATTACHMENTID";

            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(signoffTable));
            // Because of the inner join, a signoff without a matching attachment row returns no
            // rows. In that case requester and comments are not filled in either.
            query.addJoin(new Join(signoffTable, "SDeskAttachment", new String[]{attachmentColumn}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn(signoffTable, woIdColumn), woID, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn(signoffTable, "*"));
            query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));

            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if (dataObject != null) {
                String temp = null;
                // When several signoff rows match, only the first one is used.
                Row signoffRow = dataObject.getRow(signoffTable);
                if (signoffRow != null) {
                    temp = (String) signoffRow.get(nameColumn);
					if(temp != null)
					{
						woHash.put("SIGNOFF_REQUESTER", temp);
					}

                    temp = (String) signoffRow.get(commentsColumn);
					if(temp != null)
					{
						woHash.put("SIGNOFF_COMMENTS", temp);
					}
                }
                Row attachmentRow = dataObject.getRow("SDeskAttachment");
                if (attachmentRow != null) {
                    if (isArchive) {
                    	temp = "/api/v3/attachments/"+ attachmentRow.get("ATTACHMENTID");
                    } else {
                    	temp = "/api/v3/attachments/"+ attachmentRow.get("ATTACHMENTID");
                    }

					if(temp != null)
					{
						woHash.put("SIGNOFF_SIGNATURE", temp);
					}
                }
            }

            return woHash;
        } else {
            return woHash;
        }
    }
	/**
     * To get the attachment of Signoff Details
	 */
	private DataObject getWOSignoffSignature(Long woID, boolean isArchive,String attachKey) throws Exception{
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled()) 
		{	
			String tableName = "WorkOrderSignoff";
			if(isArchive){
				tableName = "Arc_WorkOrderSignoff";
			}
            SelectQuery sql = AttachmentUtil.getInstance().getBaseAttachmentSQL(tableName);
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria attachCri=null;
			// woID takes priority over attachKey when both are given.
			if(woID!=null){
				attachCri = new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID, QueryConstants.EQUAL);
			}
			else if(attachKey!=null){
				attachCri = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), attachKey, QueryConstants.EQUAL);
			}
            sql.setCriteria(attachCri);
           	DataObject dObject = DataAccessUtil.getInstance().get(sql);
            return dObject;
        } else {
            return null;
        }
    }

	/**
	 * 
	 * Method to fetch GlobalConfig parameter to choose behaviour to assign backup technician for new workorder.
	 * 
	 */ 	
	public  String backupTechValue()throws Exception{
		// Defaults to DueBy when the cache holds no BackupTech/Behaviour row. A row whose
		// PARAMVALUE is null returns null.
		String str = "DueBy";
		DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"BackupTech",QueryConstants.LIKE, false);
		Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Behaviour",QueryConstants.LIKE,false);
		crit1=crit1.and(crit2);
		
		Row gRow = dobj.getRow("GlobalConfig",crit1);
		if(gRow!=null)
		{
			str = (String)gRow.get("PARAMVALUE");
		}
		return str;
	}

	/**
	 * 
	 *Method to assign backup technician based on behaviour reading from globalconfig.
	 * 
	 */ 	

	public Long getbackupTechId(Long prevOwnID, Long duetime, Long creattime,Long queueID)throws Exception{
		// DueByOrCreatedTime tries the due-by time first and falls back to the creation time.
		// CreatedTimeOrDueBy does the reverse. DueBy uses only the due-by time, and any other
		// value uses only the creation time. A due-by of null or -1 is never looked up. The
		// fallback runs when the first lookup gives back prevOwnID. If no lookup runs, prevOwnID
		// is returned.
		String backupTechBehav = backupTechValue();
		Long newOwnerID = prevOwnID;
		if(backupTechBehav.equals("DueByOrCreatedTime")){
			if(duetime!=null && duetime!=-1L)
			{
				newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID,queueID);
			}
			if(newOwnerID == prevOwnID){
				newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID,queueID);
			}
		}
		else if(backupTechBehav.equals("CreatedTimeOrDueBy")){
			newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);
			if(newOwnerID == prevOwnID && duetime!=null && duetime!=-1L){
				newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID,queueID);
			}
		}
		else if(backupTechBehav.equals("DueBy")){
			if(duetime!=null && duetime!=-1L){
				newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID,queueID);
			}
		}
		else{
			newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID, queueID);
		}
		return newOwnerID;
	}
	/**
	 * This method is used to check PR hyperlink is to be shown or not.
	 * @param request,associatedPRCount,woID  
	 * @return true or false  
	 * @throws Exception
	 */
	public  boolean canViewPRMenu(HttpServletRequest request, Long associatedPRCount, Long[] woID) throws Exception {
		// Requires ViewPR and a reqHold request attribute. After that, any of ModifyRequests,
		// ModifyPR or a positive associatedPRCount is enough, which the three-permission clause
		// does not widen. The repository must also allow association for woID. associatedPRCount
		// is unboxed only when neither modify permission holds.
		if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPR") && request.getAttribute("reqHold") != null) {
			if (((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreatePR") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR")))
					|| (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") ||ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR"))|| (associatedPRCount > 0)) {
				PurchaseRequestRepository prr = new PurchaseRequestRepository();
				if (prr.canAssociateSRToPR(woID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * No config row means false. A row means true unless its value is "false" in any letter case,
	 * so a null or any other value gives true.
	 */
	public boolean historyIsAscending() throws Exception {

		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

		Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestHistoryOrder", QueryConstants.EQUAL);// No I18N
		Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAscending", QueryConstants.EQUAL);// No I18N
		Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
		if (globalConfigRow != null) {
			String configuredValue = (String) globalConfigRow.get("PARAMVALUE");
			if (configuredValue != null && configuredValue.equalsIgnoreCase("false")) {
				return false;
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	public HashMap getTempNameToDBName() throws Exception {
		// A new map is built on each call, so callers may modify it.
		HashMap tempNameToDBName=new HashMap();
		tempNameToDBName.put("STATUSID","status");
		tempNameToDBName.put("PRIORITYID","priority");
		tempNameToDBName.put("CATEGORYID","category");
		tempNameToDBName.put("SUBCATEGORYID","subcategory");
		tempNameToDBName.put("SITEID","site");
		tempNameToDBName.put("QUEUEID","group");
		tempNameToDBName.put("ITEMID","item");
		tempNameToDBName.put("OWNERID","technician");
		tempNameToDBName.put("LEVELID","level");
		tempNameToDBName.put("MODEID","mode");
		tempNameToDBName.put("EMAIL_CC","emailcc");
		tempNameToDBName.put("SERVICEID","service");
		tempNameToDBName.put("REQUESTTYPEID","requesttype");
		tempNameToDBName.put("IMPACTID","impact");
		tempNameToDBName.put("IMPACTDETAILS","impactdetails");
		tempNameToDBName.put("URGENCYID","urgency");
		tempNameToDBName.put("EDITORID","editor");
		return tempNameToDBName;
	}

	/**
	 * Method to unmark the FCR status of the request when its status is changed to a pending status
	 * @param DataObject woDo
	 * @throws Exception
	 */
	public  void unmarkFCRStatus(DataObject woDo) throws Exception
	{
		// Acts only when the DO lists WorkOrderStates among its update actions, the status is a
		// pending one and ISFCR is true. The work is done on a clone, so woDo keeps its pending
		// actions. ISFCR is unboxed once the status check passes, so it must not be null there.
		DataObject personalityDO = (DataObject) woDo.clone();
		WritableDataObject wDObj = (WritableDataObject) personalityDO;
		HashMap<String, String> updateMap = wDObj.getActionsFor("update"); 
		if(updateMap != null && updateMap.containsKey("WorkOrderStates"))
		{
			Boolean FCR =  (Boolean) personalityDO.getFirstValue("WorkOrderStates","ISFCR");
			Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates","STATUSID");
			if(statusID != null && sdUtil.getIsPending(statusID) && FCR)
			{	
				ResourcesUtil.getInstance().constructDataObject();
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				wosRow.set("ISFCR",false);
				personalityDO.updateRow(wosRow);
				ResourcesUtil.getInstance().update(personalityDO);
			}
		}
	}

	/**
	 * Update the FCR status of the request and record it in the request history
	 * @param Boolean fcrStatus
	 * @param DataObject personalityDO
	 * @return
	 * @throws Exception
	 */
	public  DataObject updateFCRStatus(Boolean fcrStatus,DataObject personalityDO) throws Exception
	{
		// The empty constructed DataObject is returned when there is no WorkOrderStates row or the
		// update fails. The history entry is written only after a successful update. A history
		// failure is swallowed after the update has already been saved.
		DataObject updatedDO = ResourcesUtil.getInstance().constructDataObject();
		long userID = ServiceDeskUtil.getInstance().getUserId();
		Long requestId = (Long) personalityDO.getFirstValue("WorkOrder","WORKORDERID");
		if(personalityDO.containsTable("WorkOrderStates")) {
			try {
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				wosRow.set("ISFCR",fcrStatus);
				personalityDO.updateRow(wosRow);
				updatedDO = ResourcesUtil.getInstance().update(personalityDO);
				addFCRHistoryInfo(fcrStatus,requestId,userID);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trimming the description column of workorder table.", e);
			}
		}
		return updatedDO;
	}
	
	/** Add entry to workOrderHistory table to track who and when the FCR property got toggled
	 * @param isFCR
	 * @param woID
	 * @param userID
	 * @throws Exception
	 */
	public void addFCRHistoryInfo(boolean isFCR, Long woID, Long userID) throws Exception {
		long createdTime = System.currentTimeMillis();
		// The description is stored as text translated into the acting user's locale at write
		// time.
		Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row fcrWOHistory = new Row("WorkOrderHistory");
		fcrWOHistory.set("WORKORDERID", woID);
		fcrWOHistory.set("OPERATIONOWNERID", userID);
		fcrWOHistory.set("OPERATION", "FCR");
		if (isFCR) {
			fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrmarked"));
		} else {
			fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrunmarked"));
		}
		fcrWOHistory.set("OPERATIONTIME", new Long(createdTime));
		historyDO.addRow(fcrWOHistory);
		ResourcesUtil.getInstance().add(historyDO);
	}

	/**Check whether the FCR flag is set for the given workorder
	 * @param woId
	 * @return
	 * @throws Exception
	 */
	public boolean checkFCRStatus(Long woId) throws Exception{
		boolean fcrStatus = false;
		SelectQuery sqlImpl = getBaseSelectQueryForRequest();
		// Any criteria already on the base request query are kept and combined with the id filter.
		Criteria c = sqlImpl.getCriteria();
		Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
		if (c != null){
			c1 = c1.and(c);
		}
		sqlImpl.setCriteria(c1);
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","ISFCR"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		// Returns false when no row matches or the query fails. A null ISFCR also ends in the
		// catch and yields false.
		try{
			DataObject dataObject = DataAccessUtil.getInstance().get(sqlImpl);
			if (dataObject.containsTable("WorkOrderStates")) {
				Iterator subIterator = dataObject.getRows("WorkOrderStates");
				if(subIterator.hasNext()){
					Row subrow = (Row)subIterator.next();
					fcrStatus = (Boolean) subrow.get("ISFCR");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fcrStatus;
	}

	/**
	* Returns whether any survey is configured
	* @return
	* @throws Exception
	*/
	public Boolean isSurveryEnabled() throws Exception {
		JSONArray surveyOrder = SurveyUtil.getInstance().getSurveyOrder();
		// Surveys count as enabled when at least one survey is in the order list.
		if(surveyOrder.length() != 0){
			return true;
		}
		return false;
	}

    /**
	 * Returns the table name of the given UDF column from the ColumnAliases table.
     * @param columnName
     * @return
     */
	public String getIncidentUDFTableName(String columnName){
		return getCommonUDFTableName(columnName, false);
	}

    /**
	 * Returns the table name of the given UDF column from the ColumnAliases table.
     * @param columnName
     * @param isService
     * @return
     */
	public String getCommonUDFTableName(String columnName,boolean isService) {
        String tableName = null;
        try{
			String [] tableNames = RequestUDFUtil.getInstance().getUDFTableList(!isService, false, true, isService).toArray(new String[]{});
			
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, QueryConstants.IN);
			nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
			if(udfDO != null) {
				Row udfRow = udfDO.getRow("ColumnAliases", nameCrit);
				tableName = (String)udfRow.get("TABLENAME");
			}
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception in getting incident udf table name : {0}", ex);
        }
        return tableName;
	}
	
	/**
	 * Empty hook for overriding the vip icon when MSP is enabled.
	 * @param woHash
	 * @param userId
	 * @throws Exception
	 */
	public void getVipIconForMSP(Hashtable woHash,Long userId) throws Exception{
		
		
	}
	
	/**
	 * Assigns the backup technician for the request, validating the technician against the request's site
	 * @param woDO
	 * @param ownerID
	 * @return
	 */
	public Long assignBackUpTech(DataObject woDO, Long ownerID) {
		return assignBackUpTech(woDO, ownerID, null);
	}
	
	public Long assignBackUpTech(DataObject woDO, Long ownerID, Long timeToAssign) {
		logger.log(Level.FINE, "Inside assignBackUpTech method");
		try {
			Row woRow = woDO.getRow("WorkOrder");
			Row wosRow = woDO.getRow("WorkOrderStates");
			Long currentSysTime = System.currentTimeMillis();
			Long duebytime = (Long) woRow.get("DUEBYTIME");
			Row woQRow = woDO.containsTable("WorkOrder_Queue") ? woDO.getRow("WorkOrder_Queue") : null;
			Long queueID = woQRow != null ? (Long) woQRow.get("QUEUEID") : null;
			// A timeToAssign later than now moves both the lookup time and an earlier set due-by
			// up to it. For example, with now 1000, due-by 1200 and timeToAssign 1500, both become
			// 1500.
			if(timeToAssign != null) {
				if (currentSysTime < timeToAssign) {
					currentSysTime = timeToAssign;
				}
				if (duebytime != null && duebytime!=-1L && duebytime < timeToAssign) {
					duebytime = timeToAssign;
				}
			}
			Long newOwnerID = getbackupTechId(ownerID, duebytime, currentSysTime, queueID);
			Boolean techSiteAssoc = false;
			Hashtable queueHash = null;
			Long siteID1 = (Long) woRow.get("SITEID");
			Row qRow = woDO.getRow("WorkOrder_Queue");
			// A technician is assigned only when non-null and valid for the request's site.
			// Otherwise the owner is cleared.
			if (newOwnerID != null) {
				if(qRow != null) {
					queueHash = QueueUtil.getInstance().getQueuesOfTech(newOwnerID);
				}
				techSiteAssoc = TechSiteMappingUtil.getInstance().validateSiteTech(siteID1, newOwnerID, AIUtil.isZiaAgentEnabled());
			}
			// A request without a site is checked against site 0 in the group tests.
			if(siteID1 == null) {
				siteID1 = 0L;
			}
			if (techSiteAssoc) {
				wosRow.set("OWNERID", newOwnerID);
				// ASSIGNEDTIME records the actual moment of assignment, not timeToAssign.
				wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
				ownerID = newOwnerID;
				logger.log(Level.FINE, "The BackupTechnician is assigned as " + newOwnerID.toString());
				if(qRow != null) {
					Long groupID = (Long) qRow.get("QUEUEID");
					// With a new owner, the group is dropped if that technician is not in it or
					// the group is not in the site.
					if (!queueHash.containsKey(groupID) || !HdServiceDeskUtil.getInstance().testGroupInSite(groupID, siteID1)) {
						woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
						logger.log(Level.FINE, "The group setting for WO is dropped for GroupID: " + groupID.toString());
					}
				}
			} else {
				wosRow.set("OWNERID", null);
				// Unassigned requests get an ASSIGNEDTIME of 0, not null.
				wosRow.set("ASSIGNEDTIME", 0L);
				ownerID = null;
				logger.log(Level.FINE, "The BackupTechnician is assigned as : null");
				if(qRow != null) {
					Long groupID = (Long) qRow.get("QUEUEID");
					// Without an owner, only the site check decides whether the group stays.
					if (!HdServiceDeskUtil.getInstance().testGroupInSite(groupID, siteID1)) {
						woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
					}
				}
			}
		}catch (Exception ex) {
			// On any failure the ownerID passed in is returned, even if woDO was already partly
			// changed.
			logger.log(Level.SEVERE, "Error occurred while assigning backup technician");
			ex.printStackTrace();
		}
		return ownerID;
	}

	/**
	 * Returns the stored column name for the alias. Falls back to the alias when none is found or
	 * on any error.
	 */
	public String getUDFInternalName(String aliasName, Long serviceTempID) {
		try {
			String udfName = null;
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			ArrayList tableNames = new ArrayList(RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true));
			Criteria udfCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), tableNames.toArray(new String[] {}), 8);
			udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
			if (udfDO != null) {
				udfName = (String) udfDO.getValue("ColumnAliases", "COLUMNNAME", udfCriteria);
			}
			if (udfName == null) {
				return aliasName;
			} else {
				return udfName;
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in getUDFInternalName : {0}", ex);
			ex.printStackTrace();
		}
		return aliasName;
	}

	/**
	 * Returns the dynamic field name built from the alias's field type and id. Falls back to the
	 * alias itself when no mapping exists or on any error.
	 */
	public String getUDFDynamiclName(String aliasName, Long serviceTempID) {
		try {
			String udfName = null;
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			ArrayList tableNames = new ArrayList(RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true));
			Criteria udfCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), tableNames.toArray(new String[] {}), 8);
			udfCriteria = udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
			if (udfDO != null) {
				udfName = (String) udfDO.getValue("ColumnAliases", "COLUMNNAME", udfCriteria);
			}
			if (udfName == null) {
				return aliasName;
			} else {
				// udfName is non-null only when udfDO was non-null, so udfDO can be read here.
				Row udfRrow = udfDO.getRow("ColumnAliases", udfCriteria);
				return WOTemplateUtil.getInstance().getDynamicFieldName((String) udfRrow.get("FIELD_TYPE"), (Long) udfRrow.get("COLUMNALIASESID"));
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in getUDFInternalName : {0}", ex);
			ex.printStackTrace();
		}
		return aliasName;
	}

	/**
	 * A null value becomes the localized "none" text. If conversion throws, the input is returned
	 * unchanged.
	 */
	public String resolveUDFDateValue(SDResourceBundle bundle, String value) {
		try {
			if (value == null) {
				value = bundle.getString("sdp.admin.requesterDef.none");
			} else {
				// An all-digit value is taken as epoch milliseconds. Anything else must match the
				// pattern below, e.g. a Date.toString() style text.
				if (value.matches("\\d+")) {
					value = ServiceDeskUtil.getInstance().getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(value), bundle.getString("sdp.common.na"));
				} else {
					Long longTime = ServiceDeskUtil.getInstance().getDateStringAsLong(null, value, "EEE, MMM d HH:mm:ss z yyyy");
					value = ServiceDeskUtil.getInstance().getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), longTime, bundle.getString("sdp.common.na"));
				}
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in resolveUDFDateValue : {0}", ex);
			ex.printStackTrace();
		}
		return value;
	}

	// Start time of the still open on-hold period, or -1 when the request is not on hold
	private Long getLatestOnHoldStartTime(Long woId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
		sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
		Criteria cri = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woId, 0);
		cri = cri.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), 0));
		sq.setCriteria(cri);
		DataObject onHoldDO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.INFO, "Request On-Hold DataObject {0} ", new Object[]{onHoldDO});
		if (onHoldDO.containsTable("RequestOnHold")) {
			Row onHoldRow = onHoldDO.getFirstRow("RequestOnHold");
			return (Long) onHoldRow.get("STARTTIME");
		}
		return -1L;

	}

	/**
	 * Picks a technician from the SLA's active escalation rules that have already fallen due,
	 * preferring the rule that fell due most recently. The group named in a rule is never written
	 * to the bean here; it only competes with technician rules on recency. Only
	 * ServiceDeskException is swallowed; other exceptions propagate.
	 */
	public void assginTechUsingEscalatedAction(Long slaID, Long fr_dueTime, Long dueTime, Long siteID, Long woId, Long templateID, WorkOrder woBean) throws Exception {
		try {
			if (!checkIfTechnicianFieldIsPresent(woId.toString())) {
				return;
			}
			Long scheduleTime = getLastSLAEscalationScheduleTime();
			Long statusID = (Long) getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
			// While the request sits in a pending status that stops the clock, escalations are
			// measured up to the start of the open on-hold period rather than to the last
			// escalation run.
			if (HdServiceDeskUtil.getInstance().getIsPending(statusID) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID)) {
				scheduleTime = getLatestOnHoldStartTime(woId);
			}
			Long diffTime = scheduleTime;
			boolean isResponseTime = true;
			Long techAssignedTime = scheduleTime;
			Long groupAssignedTime = scheduleTime;
			Long ownerid = null;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SLAEscalation"));
			Join j = new Join("SLAEscalation", "SLA_WOStates", new String[] { "ESCALATIONID" }, new String[] { "ESCALATIONID" }, 2);
			sq.addJoin(j);
			sq.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
			sq.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
			Criteria crit = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, 0);
			crit = crit.and(new Criteria(Column.getColumn("SLAEscalation", "STATUS"), true, 0));
			sq.setCriteria(crit);
			DataObject escalationDO = DataAccessUtil.getInstance().get(sq);
			if (escalationDO.containsTable("SLAEscalation")) {
				Iterator it = escalationDO.getRows("SLAEscalation");
				escalationDO.getRows("SLA_WOStates");
				while (it.hasNext()) {
					boolean isTechAssigned = false;
					boolean isGroupAssigned = false;
					Row row = (Row) it.next();
					Long escalationID = (Long) row.get("ESCALATIONID");
					Long escAfterDays = (Long) row.get("ESCAFTERDAYS");
					Long escAfterHrs = (Long) row.get("ESCAFTERHOURS");
					Long escAfterMins = (Long) row.get("ESCAFTERMINUTES");
					String escType = (String) row.get("ESCALATION_TYPE");
					crit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationID, 0);
					// Each escalation has its own SLA_WOStates row, looked up by ESCALATIONID from
					// the joined result.
					Row wostates_Row = escalationDO.getRow("SLA_WOStates", crit);
					Object groupId = wostates_Row.get("QUEUEID");
					Long technicianId = wostates_Row.getLong("TECHNICIANID");
					if (groupId != null) {
						String groupName = QueueUtil.getInstance().getQueueName((Long) groupId, null);
						// The rule's group is matched by name within the request's site. A "null"
						// string result means no such group in that site.
						groupId = QueueUtil.getInstance().getQueueID(groupName, siteID);
						if ("null".equals(groupId)) {
							groupId = null;
						} else {
							isGroupAssigned = true;
						}

					}
					if (technicianId != null) {
						// A technician counts only if mapped to the request's site.
						if (TechSiteMappingUtil.getInstance().validateSiteTech(siteID, technicianId, AIUtil.isZiaAgentEnabled())) {
							isTechAssigned = true;
						}
					}
					if (isGroupAssigned || isTechAssigned) {
						// Converts the configured delay to milliseconds, e.g. 0 days, 1 hour, 30
						// minutes gives (0 + 3600 + 1800) * 1000 = 5,400,000 ms, then offsets it
						// from the first-response due time for FR_SLA rules or the resolution due
						// time for the rest.
						Long escalateAfterConfigured = ((escAfterDays * 24 * 60 * 60) + (escAfterHrs * 60 * 60) + (escAfterMins * 60)) * 1000;
						if ("FR_SLA".equals(escType)) {
							escalateAfterConfigured += fr_dueTime;
						} else {
							escalateAfterConfigured += dueTime;
						}
						// Only rules whose escalation moment is at or before scheduleTime count.
						// The delta is how long ago each one fired, so the smallest delta marks
						// the most recent.
						if (escalateAfterConfigured <= scheduleTime) {
							Long deltaTime = scheduleTime - escalateAfterConfigured;
							if (isGroupAssigned) {
								// The comparison is strict, so on a tie the rule read first keeps
								// its place.
								if (groupAssignedTime > deltaTime) {
									groupAssignedTime = deltaTime;
								}
							}
							if (isTechAssigned) {
								if (techAssignedTime > deltaTime) {
									techAssignedTime = deltaTime;
									ownerid = technicianId;
									if ("FR_SLA".equals(escType)) {
										// Once cleared, isResponseTime is never set back, even if
										// a later non-FR rule takes over the technician slot.
										isResponseTime = false;
									}
								}
							}
							if (diffTime > deltaTime) {
								diffTime = deltaTime;
							}
						}
					}
				}
				if (ownerid != null) {
					// The due time passed to the backup-technician lookup is the first-response
					// due time unless an FR_SLA rule supplied the chosen technician.
					if (isResponseTime) {
						dueTime = fr_dueTime;
					}
					Long oldGroupId = RequestMLAUtil.getInstance().getRequestDetailsBean(woId).getGroupId();
					ownerid = getBackupTechnician(dueTime, ownerid, oldGroupId);
					// The technician's rule is at least as recent as any group rule, so the
					// technician wins. The current group is kept only if the technician belongs to
					// it; otherwise it is cleared.
					if (techAssignedTime <= groupAssignedTime) {
						if (oldGroupId != null) {
							if (TechSiteMappingUtil.getInstance().validateGroupTech(oldGroupId, ownerid, AIUtil.isZiaAgentEnabled())) {
								woBean.setGroupID(oldGroupId);
							} else {
								woBean.setGroupID(null);
							}
						}
						woBean.setTechnicianID(ownerid);
					} else {
						// A group rule fired more recently, so the technician is set only when
						// valid for the request's existing group.
						if (TechSiteMappingUtil.getInstance().validateGroupTech(oldGroupId, ownerid, AIUtil.isZiaAgentEnabled())) {
							woBean.setTechnicianID(ownerid);
						}
					}
				}
			}
		} catch (ServiceDeskException sde) {
			sde.printStackTrace();
		}
	}

	/**
	 * Returns null when the schedule or its Task_Input row is absent or anything fails, so callers
	 * must handle null.
	 */
	public Long getLastSLAEscalationScheduleTime() {
		SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
		sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
		sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), ("SLAEscalationSchedule"), 0));
		try {
			DataObject taskDO = ResourcesUtil.getInstance().get(sqlImpl);
			Row taskRow = taskDO.getRow("Task_Input");
			Date fetchedDate = (Date) taskRow.get("EXECUTION_START_TIME");
			return fetchedDate.getTime();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "No rows found for SLA Escalation Schedule in the table TASK_INPUT...{0}", ex);
		}
		return null;
	}

	public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation) throws Exception {
		ZRUDFHandler.getInstance().updateZRAdditionalFields(tableName, colName, aliasName, isCommon, dataType, operation);
	}

	public JSONArray getWOResolutionAttachments(Long woID, Boolean isArchive) throws Exception {
		String url = "/requests/" + woID + "/resolution_attachments";
		if (isArchive) {
			url = "/archive_requests/" + woID + "/resolution_attachments";
		}
		// Authorization is skipped for this internal call. A non-success result yields an empty
		// array rather than an exception.
		InternalAPICallDetail.InternalAPICallResult apiCallResult = ((InternalAPICallDetail.GetListAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(url).setSkipAuthorization(true)).buildAndInvoke();
		JSONArray attachdetails = new JSONArray();
		if (apiCallResult.getResultType() == MessageType.SUCCESS) {
			attachdetails = new JSONArray((Object) apiCallResult.getOutputData());
		}

		return attachdetails;
	}

	public void updateResolnAttachDeleteHistory(Long woID, String filename) throws Exception {
		DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
		// The history row is built first so its HISTORYID can be referenced by the diff row. Both
		// are stored in one add call.
		Row historyRow = createHistoryRow(woID, ServiceDeskUtil.getInstance().getUserId(), "ATT_DELETE");
		attDO.addRow(historyRow);
		Row historyDiffRow = createHistoryDiffRow(historyRow.get("HISTORYID"), "WORESOLUTIONATTACHMENT", "", filename);
		attDO.addRow(historyDiffRow);
		attDO = ResourcesUtil.getInstance().add(attDO);
	}

	public Properties getWOResolnAttachProperties(String woID, Boolean isArchive) throws Exception {
		Properties attachProp = new Properties();
		JSONArray attachData = null;
		if (isArchive) {
			attachData = getWOResolutionAttachments(Long.valueOf(woID), true);
		} else {
			attachData = getWOResolutionAttachments(Long.valueOf(woID), false);
		}
		// ISATTACHED is always set. attachmentDetails is present only when at least one attachment
		// exists.
		if (attachData == null || attachData.length() == 0) {
			attachProp.put("ISATTACHED", Boolean.FALSE);
		} else {
			attachProp.put("attachmentDetails", attachData);
			attachProp.put("ISATTACHED", Boolean.TRUE);
		}
		return attachProp;
	}

	public void getChangeModulePerm(Hashtable woHash, Long woID, Boolean hasChange, Boolean hasCausedByChange, Boolean isArchive) throws Exception {
		DataObject hasChangeDO = null, hasCausedByChangeDO = null;
		Long hasChangeID = null, hasCausedByChangeID = null;
		ArrayList changeIDs = new ArrayList();
		if (hasChange) {
			if (isArchive) {
				hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arcchange");
			} else {
				hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "change");
			}
			Row changeRow = hasChangeDO.getRow("ChangeDetails");
			hasChangeID = (Long) changeRow.get("CHANGEID");
			changeIDs.add(hasChangeID);
		}
		if (hasCausedByChange) {
			if (isArchive) {
				hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arccausedbychange");
			} else {
				hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "causedbychange");
			}
			Row changeRow = hasCausedByChangeDO.getRow("ChangeDetails");
			hasCausedByChangeID = (Long) changeRow.get("CHANGEID");
			changeIDs.add(hasCausedByChangeID);
		}
		// Both change IDs are checked in one call. A view-permission key is written only when the
		// result has an entry for that change.
		HashMap permissionCheck = AccessTheChange.getInstance().isUserAssociatedToChange(changeIDs, ServiceDeskUtil.getInstance().getUserId());
		if ((permissionCheck != null && !permissionCheck.isEmpty()) && (permissionCheck.containsKey(hasChangeID))) {
			woHash.put("HASCHANGE_VIEWPERM", permissionCheck.get(hasChangeID));
		}
		if ((permissionCheck != null && !permissionCheck.isEmpty()) && (permissionCheck.containsKey(hasCausedByChangeID))) {
			woHash.put("HASCAUSEDBYCHANGE_VIEWPERM", permissionCheck.get(hasCausedByChangeID));
		}
	}

	public String getIncidentViewForChange(HashMap userMap) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long user_id = sdUtil.getUserId();
		Integer mRole = null;
		String isRequester = sdUtil.getUserType();
		String listViewCrit = "All_Requests";
		// Technicians keep All_Requests. Requesters without a manager role, or with the
		// own-request role, are limited to their own requests.
		if ("requester".equalsIgnoreCase(isRequester)) {
			Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"), user_id, 0);
			DataObject chkManager = DataAccessUtil.getInstance().get("UserManager", userIsManager);
			if (chkManager.containsTable("UserManager")) {
				mRole = (Integer) chkManager.getValue("UserManager", "MANAGERROLE", (Criteria) null);
			}
			if (mRole == null) {
				listViewCrit = "All_Requester";
			} else if (UserAdminUtil.MANAGERROLE_OWN_REQUEST.equals(mRole)) {
				listViewCrit = "All_Requester";
			} else if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)) {
				listViewCrit = "All_Department";
				// Department and site views also need the id in userMap for the caller's criteria.
				userMap.put("DEPT_ID", DBUtilities.getInstance().getDepartmentOfRequester(user_id));
			} else if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)) {
				listViewCrit = "All_Site";
				DBUtilities dbUtil = DBUtilities.getInstance();
				Long deptID = dbUtil.getDepartmentOfRequester(user_id);
				Long siteID = dbUtil.getSiteOfDepartment(deptID);
				userMap.put("SITE_ID", siteID);
			}
		}
		return listViewCrit;
	}

	private SelectQuery getShareTablesSQL(Boolean includeCommentsTable) throws Exception {
		return getShareTablesSQL(includeCommentsTable, false);
	}

	protected SelectQuery getShareTablesSQL(Boolean includeCommentsTable, Boolean fromListView) throws Exception {
		SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List", "WO_Share_List"));
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		String shareID[] = { "SHAREID" };
		// In list views the user type is compared case-sensitively. Requesters get user, site and
		// department share tables, technicians get group and technician tables. Outside list views
		// all are joined.
		if (!fromListView || (fromListView && (userType != null && userType.equals("Requester")))) {
			Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, "WO_Share_List", "User_Share_List", 1);
			shareSQL.addJoin(userShareJoin);
			Join siteShareJoin = new Join("WO_Share_List", "Site_Share_List", shareID, shareID, "WO_Share_List", "Site_Share_List", 1);
			shareSQL.addJoin(siteShareJoin);
			Join deptShareJoin = new Join("WO_Share_List", "Department_Share_List", shareID, shareID, "WO_Share_List", "Department_Share_List", 1);
			shareSQL.addJoin(deptShareJoin);
			shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
			shareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "*"));
			shareSQL.addSelectColumn(Column.getColumn("Department_Share_List", "*"));
		}
		Join allShareJoin = new Join("WO_Share_List", "All_Share_List", shareID, shareID, "WO_Share_List", "All_Share_List", 1);
		// Under this license, when requests are not shared to requesters, a FOR_ALL condition
		// against "requester" is placed in the join itself.
		if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER) {
			Criteria allShareJoinCrit = new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), Column.getColumn("All_Share_List", "SHAREID"), 0);
			allShareJoinCrit = allShareJoinCrit.and(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 3));
			allShareJoin = new Join(Table.getTable("WO_Share_List", "WO_Share_List"), Table.getTable("All_Share_List", "All_Share_List"), allShareJoinCrit, 1);
		}
		shareSQL.addJoin(allShareJoin);
		if (!fromListView || (fromListView && (userType != null && userType.equals("Technician")))) {
			Join groupShareJoin = new Join("WO_Share_List", "Group_Share_List", shareID, shareID, "WO_Share_List", "Group_Share_List", 1);
			shareSQL.addJoin(groupShareJoin);
			Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, "WO_Share_List", "Technician_Share_List", 1);
			shareSQL.addJoin(techShareJoin);
			shareSQL.addSelectColumn(Column.getColumn("Group_Share_List", "*"));
			shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
		}
		// Share comments are joined by WORKORDERID, not SHAREID.
		if (includeCommentsTable) {
			Join shareCommentsJoin = new Join("WO_Share_List", "WO_Share_Comments", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "WO_Share_List",
					"WO_Share_Comments", 1);
			shareSQL.addJoin(shareCommentsJoin);
		}
		shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
		shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
		shareSQL.addSelectColumn(Column.getColumn("All_Share_List", "*"));
		if (includeCommentsTable) {
			shareSQL.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));
		}
		return shareSQL;
	}

	private Criteria getShareCriteriaForUser(Long userID, Long woID) throws Exception {
		// A null woID passes a null list, not an empty one.
		List<Long> woIDs = woID != null ? Collections.singletonList(woID) : null;
		return getShareCriteriaForUser(userID, woIDs);
	}

    /**
     * Builds an OR of every way the request can be shared with this user. Technicians match by
     * their own ID, their queues, or a share to all technicians. Others match by user ID,
     * department, site, or a share to all requesters.
     */
    private Criteria getShareCriteriaForUser(Long userID, List<Long> woIDs) throws Exception {
        Criteria shareCriteria = null;
        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {
            // The user type is compared case-insensitively, and any type other than Technician
            // takes the requester branch.
            shareCriteria = new Criteria(Column.getColumn("Technician_Share_List", "TECHID"), userID, 0);
            shareCriteria = shareCriteria.or(HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "Group_Share_List", "QUEUEID"));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", 0));
        } else {
            shareCriteria = new Criteria(Column.getColumn("User_Share_List", "USERID"), userID, 0);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            if (userDO != null && userDO.containsTable("DepartmentDefinition")) {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (deptID != null) {
                shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptID, 0));
            }
            // Requests shared to the user's site: SHAREID IN (SELECT Site_Share_List.SHAREID ... WHERE SITEID = <user's site>)
            SelectQueryImpl wo_ShareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            Join allShareJoin = new Join("WO_Share_List", "Site_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 2);
            wo_ShareSQL.addJoin(allShareJoin);
            wo_ShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));
            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List", "SITEID"), siteID, 0);
            // Limits the site subquery to the requested work orders. A null or empty list leaves
            // it unrestricted.
            if (woIDs != null && !woIDs.isEmpty()) {
                siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woIDs.toArray(), 8));
            }
            wo_ShareSQL.setCriteria(siteCriteria);
            DerivedColumn column = new DerivedColumn("SHAREID", wo_ShareSQL);
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), column, 8));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 0));
        }
        return shareCriteria;
    }

    /**
     * Checks if current user is shared the given request to him/her
     *
     * @param woID
     * @param userID
     * @return
     * @throws Exception
     */
    public boolean checkSharedList(Long woID, Long userID) throws Exception {
        // True only when the single ID comes back from the list lookup.
        List<Long> result = checkSharedList(Collections.singletonList(woID), userID);
        return result.contains(woID);
    }

    /**
     * Checks if current user is shared the given list of requests to him/her
     *
     * @param woIDs
     * @param userID
     * @return
     * @throws Exception
     */
    public List<Long> checkSharedList(List<Long> woIDs, Long userID) throws Exception {
        List<Long> accessibleIDs = new ArrayList();
        try {
            SelectQuery shareSQL = getShareTablesSQL(false);
            // The user criterion is ANDed, so only the given requests that are shared with this
            // user are returned.
            Criteria woCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woIDs.toArray(), 8);
            woCriteria = woCriteria.and(this.getShareCriteriaForUser(userID, woIDs));
            shareSQL.setCriteria(woCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);

            if (shareDO.containsTable("WO_Share_List")) {
                Iterator<Row> rows = shareDO.getRows("WO_Share_List");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long woID = (Long) row.get("WORKORDERID");
                    // One request can match through several share rows, e.g. a technician share
                    // and a group share, so IDs are kept once in first-seen order.
                    if (!accessibleIDs.contains(woID)) {
                        accessibleIDs.add(woID);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching shared accessible requests: {0}", ex);
            throw ex;
        }
        return accessibleIDs;
    }

    /**
     * Returns those of the given requests whose EDITORID is this user.
     */
    public List<Long> getEditorAccessibleRequests(List<Long> woIDs, Long userID) throws Exception {
        List<Long> accessibleIDs = new ArrayList();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITORID"));
            Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs.toArray(), 8);
            Criteria editorCriteria = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userID, 0);
            sql.setCriteria(woCriteria.and(editorCriteria));
            DataObject resultDO = DataAccessUtil.getInstance().get(sql);
            if (resultDO.containsTable("WorkOrderStates")) {
                Iterator<Row> rows = resultDO.getRows("WorkOrderStates");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    accessibleIDs.add((Long) row.get("WORKORDERID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching editor accessible requests: {0}", ex);
            throw ex;
        }
        return accessibleIDs;
    }

    /**
     * Returns true if any task on the request matches. If the user holds neither task role, no
     * owner or group filter is applied, so any task on the request counts. Any exception gives
     * false.
     */
    private boolean canTaskTechnicianViewRequest(Long woID, Long userID) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            Join join = new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
            Criteria wo_Crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
            Criteria owner_Crit = null;
            Criteria group_Crit = null;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest")) {
                owner_Crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, 0);
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest")) {
                group_Crit = HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "TaskDetails", "GROUPID");
            }
            // With both roles, a task owned by the user or in one of the user's queues qualifies.
            if (owner_Crit != null && group_Crit != null) {
                owner_Crit = owner_Crit.or(group_Crit);
            } else if (group_Crit != null) {
                owner_Crit = group_Crit;
            }
            if (owner_Crit != null) {
                wo_Crit = wo_Crit.and(owner_Crit);
            }
            sql.addJoin(join);
            sql.setCriteria(wo_Crit);
            DataObject taskDO = DataAccessUtil.getInstance().get(sql);
            if (taskDO == null || !taskDO.containsTable("TaskDetails")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Update share details to particular request
     *
     * @param woID
     * @param inputJson
     * @param userID
     */
    public void updateShareDetails(Long woID, JSONObject inputJson, Long userID, SDResourceBundle bnd, ArrayList warningList) {
        try {
            boolean isExistingSharedValueRemoved = false;
            Row requestRow = getRequestRow("WorkOrder", woID);
            Boolean isShared = false;
            if (requestRow != null) {
                isShared = (Boolean) requestRow.get("ISSHARED");
            }
            DataObject shareDO = null;
            JSONObject shareJson = new JSONObject();
            // Existing shares are loaded as JSON so the input can be diffed against them. An
            // unshared request starts with an empty object, so every input value is an addition.
            if (isShared) {
                SelectQuery shareSQL = getShareTablesSQL(true);
                shareSQL.setCriteria(new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, 0));
                shareDO = DataAccessUtil.getInstance().get(shareSQL);
                convertShareDOToJson(shareDO, shareJson);
            } else {
                shareDO = ResourcesUtil.getInstance().constructDataObject();
            }
            // Create history object
            JSONObject historyJson = new JSONObject();
            Iterator jsonKeys = inputJson.keys();
            JSONObject notifyJson = new JSONObject();
            while (jsonKeys.hasNext()) {
                String attrName = (String) jsonKeys.next();
                // Comment keys carry text. Every other key is an entity array named as in
                // SHARE_TABLE_MAP.
                if (attrName.equals("technician_comments") || attrName.equals("user_comments")) {
                    if (inputJson.get(attrName) != null) {
                        addShareComments(woID, attrName, inputJson.optString(attrName), historyJson, shareDO);
                    }
                } else {
                    ArrayList entityAddList = convertJsonToList(inputJson.optJSONArray(attrName));
                    if (isShared) {
                        // Diff of stored against requested values, e.g. stored [1,2,3] and input
                        // [2,3,4] give delete [1] and add [4]. A key missing from the input is
                        // never visited, so its stored shares stay. A key sent with an empty array
                        // removes every share of that kind.
                        ArrayList entityDeleteList = convertJsonToList(shareJson.optJSONArray(attrName));
                        entityDeleteList.removeAll(convertJsonToList(inputJson.optJSONArray(attrName)));
                        entityAddList.removeAll(convertJsonToList(shareJson.optJSONArray(attrName)));
                        if (entityDeleteList.size() > 0) {
                            deleteShareEntity(attrName, entityDeleteList, userID, historyJson, shareDO, bnd, warningList);
                            isExistingSharedValueRemoved = true;
                        }
                    }
                    if (entityAddList.size() > 0) {
                        addShareEntity(woID, attrName, entityAddList, userID, historyJson, shareDO, notifyJson, bnd, warningList);
                    }
                }
            }

            // When no row operation is queued, nothing is saved: no history, no ISSHARED change
            // and no mail.
            if (shareDO.getOperations().size() > 0) {
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrder");
                Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
                woUpdQuery.setCriteria(woCriteria);
                // Clearing ISSHARED and deleting the comment rows together means a later share of
                // this request starts with no comments.
                if (shareDO.size("WO_Share_List") == -1) { // All shared entities has been removed
                    woUpdQuery.setUpdateColumn("ISSHARED", false);
                    // Copy the previous comments to history
                    if (historyJson.has("Removed") && shareDO.containsTable("WO_Share_Comments")) {
                        String techComments = (String) shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS");
                        if (!StringUtil.getInstance().EqualsNULL(techComments)) {
                            JSONObject techJson = new JSONObject();
                            techJson.put("oldComment", techComments);
                            techJson.put("newComment", JSONObject.NULL);
                            historyJson.put("technician_comments", techJson);
                        }
                        String userComments = (String) shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS");
                        if (!StringUtil.getInstance().EqualsNULL(userComments)) {
                            JSONObject userJson = new JSONObject();
                            userJson.put("oldComment", userComments);
                            userJson.put("newComment", JSONObject.NULL);
                            historyJson.put("user_comments", userJson);
                        }
                    } else {
                        historyJson.remove("technician_comments");
                        historyJson.remove("user_comments");
                    }
                    shareDO.deleteRows("WO_Share_Comments", (Criteria) null);
                } else {
                    woUpdQuery.setUpdateColumn("ISSHARED", true);
                }
                if (historyJson.length() != 0) {
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", woID);
                    historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                    historyRow.set("OPERATION", "ShareRequest");
                    historyRow.set("OPERATIONOWNERID", userID);
                    historyRow.set("DESCRIPTION", historyJson.toString());
                    shareDO.addRow(historyRow);
                }
                // Share rows are saved before the WorkOrder flag. If the first update throws, the
                // flag is left unchanged and the exception is only logged below.
                ResourcesUtil.getInstance().update(shareDO);
                ResourcesUtil.getInstance().update(woUpdQuery);

                //Send mail
                Map<String, Object> inputData = new HashMap();
                // Read after the update, so mail carries the comments as saved. An empty string is
                // sent when there is no comment row.
                inputData.put("user_comments", shareDO != null && shareDO.containsTable("WO_Share_Comments") ? (String) shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS") : "");
                inputData.put("technician_comments", shareDO != null && shareDO.containsTable("WO_Share_Comments") ? (String) shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS") : "");
                // Only users and technicians newly added in this call are notified. Removed ones
                // get no mail.
                if (notifyJson.has("technicians")) {
                    JSONArray notifyList = notifyJson.optJSONArray("technicians");
                    for (int i = 0; i < notifyList.length(); i++) {
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long) notifyList.get(i), "Share_Tech", null);
                    }
                }
                if (notifyJson.has("users")) {
                    JSONArray notifyList = notifyJson.optJSONArray("users");
                    for (int i = 0; i < notifyList.length(); i++) {
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, (Long) notifyList.get(i), "Share_User", null);
                    }
                }

                // The reindex runs only when a share was removed. If it fails, the failure is only
                // logged and the saved share change stands.
                if (isExistingSharedValueRemoved) {
                    try {
                        Long woModuleID = LuceneIndexUtil.getInstance().getModuleId("Request");
                        if (woModuleID != null) {
                            LuceneIndexUtil.getInstance().handleIndexRecord(woModuleID, woID, LuceneIndexUtil.OPERATION_UPDATE);
                        }
                    } catch (Exception indexEx) {
                        logger.log(Level.WARNING, "Exception while triggering reindex after share update for woID:" + woID, indexEx);
                    }
                }
            }
        } catch (Exception ex) {
            // No exception reaches the caller. Rejected values are reported only through
            // warningList.
            logger.log(Level.SEVERE, "Exception while saving share details : {0}", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Null gives an empty list. Duplicates are dropped and the first-seen order is kept.
     */
    private ArrayList convertJsonToList(JSONArray entityArray) {
        ArrayList returnList = new ArrayList();
        try {
            if (entityArray != null) {
                for (int i = 0; i < entityArray.length(); i++) {
                    if (!returnList.contains(entityArray.get(i))) {
                        returnList.add(entityArray.get(i));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnList;
    }

    private void addShareEntity(Long woID, String attrName, ArrayList entityAddList, Long userID, JSONObject historyJSON, DataObject shareDO, JSONObject notifyJson, SDResourceBundle bnd, ArrayList warningList) {
        try {
            String[] shareTableDetails = (String[]) SHARE_TABLE_MAP.get(attrName);
            // Looks up display names for the history entry.
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1l, true);
            JSONArray addedValues = new JSONArray();
            JSONObject addedEntities = new JSONObject();
            // Reuses the existing "Added" object so several attributes in one call end up in a
            // single history entry.
            if (historyJSON.has("Added")) {
                addedEntities = historyJSON.getJSONObject("Added");
            }
            ArrayList notifyList = new ArrayList();
            ArrayList warningIds = new ArrayList();
            for (int i = 0; i < entityAddList.size(); i++) {
                // user_scope values are scope strings, not entity IDs, so they skip the
                // association check. Other IDs not associated with the sharing user are collected
                // for one combined warning after the loop.
                if (!(attrName.equals("user_scope")) && !ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long) entityAddList.get(i), userID)) {
                    warningIds.add((Long) entityAddList.get(i));
                    logger.log(Level.INFO, "Skipping add entity {0} for {1} as it is not associated to user", new Object[]{entityAddList.get(i), attrName});
                    continue;
                }
                // A user with restricted request access cannot share with all requesters.
                if (attrName.equals("user_scope") && entityAddList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)) {
                    warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName, (String) entityAddList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to share request to all users", userID);
                    continue;
                }
                if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && attrName.equals("user_scope") && entityAddList.get(i).equals("requester")) {
                    warningList.add(bnd.getString("sdp.api.validation.invalid", new Object[]{attrName}));
                    logger.log(Level.INFO, "Not allowed to share request to requesters", userID);
                    continue;
                }
                // Max count validation
                if (!checkMaxCount(attrName, shareTableDetails[0], shareDO)) { // If limit has been reached.
                    warningList.add(bnd.getString("request.share.max.msg", new Object[]{attrName, entityAddList.subList(i, entityAddList.size())}));
                    logger.log(Level.INFO, "Maximum selection for the entity has been reached.Hence skipping values : {0}", entityAddList.subList(i, entityAddList.size()));
                    break;
                }
                // Add share entity
                Row shareRow = new Row("WO_Share_List");
                shareRow.set("WORKORDERID", woID);
                Row entityRow = new Row(shareTableDetails[0]);
                // The entity row takes SHAREID from the new share row before either is added,
                // which is what links the pair.
                entityRow.set("SHAREID", shareRow.get("SHAREID"));
                Object value = entityAddList.get(i);
                if (attrName.equals("sites") && ((Long) value).equals(0l)) { // Site id 0 is stored as null
                    value = null;
                }
                entityRow.set(shareTableDetails[1], value);
                shareRow.set("SHARED_BY", userID);
                shareRow.set("SHARED_TIME", System.currentTimeMillis());
                shareDO.addRow(shareRow);
                shareDO.addRow(entityRow);
                // Add added values to JSONArray
                if (attrName.equals("user_scope")) {
                    addedValues.put(entityAddList.get(i));
                } else if (attrName.equals("groups")) {
                    String name = (String) entityMap.get(entityAddList.get(i));
                    // Construct name with the group's site
                    Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityAddList.get(i));
                    if (siteId != null) {
                        name += "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                    }
                    addedValues.put(name);
                } else if (attrName.equals("departments")) {
                    String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long) entityAddList.get(i));
                    // Construct name with site
                    Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityAddList.get(i));
                    if (siteId != null) {
                        name += "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                    }
                    addedValues.put(name);
                } else if (attrName.equals("users") || attrName.equals("technicians")) {
                    addedValues.put(ServiceDeskUtil.getInstance().getUserName((Long) entityAddList.get(i)));
                    // Added users and technicians are notified
                    notifyList.add((Long) entityAddList.get(i));
                } else {
                    addedValues.put(entityMap.get(entityAddList.get(i)));
                }

            }
            // Set once per attribute, since each input key is handled once per call.
            if (attrName.equals("technicians") && notifyList.size() > 0) {
                notifyJson.put("technicians", notifyList);
            } else if (attrName.equals("users") && notifyList.size() > 0) {
                notifyJson.put("users", notifyList);
            }
            if (addedValues.length() > 0) {
                addedEntities.put(attrName, addedValues);
                historyJSON.put("Added", addedEntities);
            }
            if (warningIds.size() > 0) {
                warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName, warningIds.toString()}));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private static final String WO_SHARE_ID_COLUMN = "SHAREID";
    private static final String WO_SHARE_WO_ID_COLUMN = "WORKORDERID";
    private static final String WO_SHARE_LIST_TABLE = "WO_Share_List";
    private static final String WO_SHARE_COMMENTS_TABLE = "WO_Share_Comments";
    private static final String TECHNICIAN_SHARE_ENTITY = "technicians";
    private static final String USER_SHARE_ENTITY = "users";
    private static final String SITE_SHARE_ENTITYS = "sites";
    private static final String GROUP_SHARE_ENTITYS = "groups";
    private static final String DEPARTMENT_SHARE_ENTITYS = "departments";
    private static final String ALL_SHARE_ENTITYS = "user_scope";
    private static final String WO_SHARE_TECH_ID_COLUMN = "TECHID";
    private static final String WO_SHARE_USER_ID_COLUMN = "USERID";
    private static final String WO_SHARE_DEPT_ID_COLUMN = "DEPTID";
    private static final String WO_SITE_ID_COLUMN = "SITEID";
    private static final String WO_QUEUE_COLUMN = "QUEUEID";
    private static final String ONHOLD_START_COLUMN = "STARTTIME";
    private static final String ON_HOLD_TABLE_NAME = "RequestOnHold";
    private static final String ON_HOLD_REQUEST_COMPONENT_COLUMN = "WORKORDERID";

    /**
     * Removes the listed entities of one share attribute from shareDO and records their display
     * names under "Removed" in historyJSON. Entries the user may not remove become warnings
     * instead of deletions.
     */
    private void deleteShareEntity(String attrName, ArrayList entityDeleteList, Long userID, JSONObject historyJSON, DataObject shareDO, SDResourceBundle bnd, ArrayList warningList) {
        try {
            String[] shareTableDetails = (String[]) SHARE_TABLE_MAP.get(attrName);
            JSONArray removedValues = new JSONArray();
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, false);
            JSONObject removedEntities = new JSONObject();
            ArrayList warningIds = new ArrayList();

            // New removals are merged into any "Removed" object already present, so one history
            // entry can cover several attributes.
            if (historyJSON.has("Removed")) {
                removedEntities = historyJSON.getJSONObject("Removed");
            }
            for (int i = 0; i < entityDeleteList.size(); i++) {
                // user_scope entries are scope strings such as "requester", not ids, so they skip
                // the association check. All other attributes cast the entry to Long.
                if (!(attrName.equals(ALL_SHARE_ENTITYS)) && !(ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long) entityDeleteList.get(i), userID))) {
                    warningIds.add((Long) entityDeleteList.get(i));
                    logger.log(Level.INFO, "Skipping delete entity {0} for {1} as it is not associated to user", new Object[]{entityDeleteList.get(i), attrName});
                } else if ((attrName.equals(ALL_SHARE_ENTITYS)) && entityDeleteList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)) {
                    warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName, (String) entityDeleteList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to remove share request to all users", userID);
                } else {
                    Object value = entityDeleteList.get(i);
                    // site id 0 stands for the share row without a site
                    if ((attrName.equals(SITE_SHARE_ENTITYS)) && ((Long) value).equals(0l)) {
                        value = null;
                    }
                    Row shareRow = shareDO.getRow(shareTableDetails[0], new Criteria(Column.getColumn(shareTableDetails[0], shareTableDetails[1]), value, QueryConstants.EQUAL));
                    // The WO_Share_List row is deleted by the SHAREID taken from the matching
                    // entity share row. Both rows must exist in shareDO for this to work.
                    shareDO.deleteRows(WO_SHARE_LIST_TABLE, new Criteria(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_ID_COLUMN), shareRow.get(WO_SHARE_ID_COLUMN), QueryConstants.EQUAL));
                    if (attrName.equals(ALL_SHARE_ENTITYS)) {
                        removedValues.put(entityDeleteList.get(i));
                    } else if (attrName.equals(GROUP_SHARE_ENTITYS)) {
                        String name = (String) entityMap.get(entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityDeleteList.get(i));
                        if (siteId != null) {
                            // The display name is "group,site" when the group belongs to a site.
                            // For example, group Admins in site North is recorded as
                            // "Admins,North".
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);

                    } else if (attrName.equals(DEPARTMENT_SHARE_ENTITYS)) {
                        String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long) entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityDeleteList.get(i));
                        if (siteId != null) {
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals(USER_SHARE_ENTITY) || (attrName.equals(TECHNICIAN_SHARE_ENTITY))) {
                        String name = ServiceDeskUtil.getInstance().getUserName((Long) entityDeleteList.get(i));
                        removedValues.put(name);
                    } else {
                        removedValues.put(entityMap.get(entityDeleteList.get(i)));
                    }

                }

            }
            if (removedValues.length() > 0) {
                removedEntities.put(attrName, removedValues);
                historyJSON.put("Removed", removedEntities);
            }
            if (warningIds.size() > 0) {
                warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName, warningIds.toString()}));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//deleteShareEntity

    /**
     * Syncs one share comment field into shareDO and records the old and new values under attrName
     * in historyJson when the visible text changes.
     */
    private void addShareComments(Long woID, String attrName, String comment, JSONObject historyJson, DataObject shareDO) {
        try {
            JSONObject commentsJSON = new JSONObject();
            if (shareDO.containsTable(WO_SHARE_COMMENTS_TABLE)) {
                // The comment column name is the attribute name in upper case, for example
                // technician_comments becomes TECHNICIAN_COMMENTS. This matches the keys that
                // convertShareDOToJson reads.
                String oldComment = (String) shareDO.getFirstValue(WO_SHARE_COMMENTS_TABLE, attrName.toUpperCase());
                if (!comment.equals(oldComment)) {
                    Row commentRow = shareDO.getFirstRow(WO_SHARE_COMMENTS_TABLE);
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.updateRow(commentRow);
                    // The row is updated whenever the text differs. History is recorded only if at
                    // least one side is non-empty, so a change between two null-like values leaves
                    // no history entry.
                    if (!(StringUtil.getInstance().EqualsNULL(oldComment)) || !(StringUtil.getInstance().EqualsNULL(comment))) {
                        if (StringUtil.getInstance().EqualsNULL(comment)) {
                            commentsJSON.put("newComment", JSONObject.NULL);
                        } else {
                            commentsJSON.put("newComment", comment);
                        }

                        if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                            commentsJSON.put("oldComment", JSONObject.NULL);
                        } else {
                            commentsJSON.put("oldComment", oldComment);
                        }
                        historyJson.put(attrName, commentsJSON);

                    }
                }
            } else if (!(StringUtil.getInstance().EqualsNULL(comment))) {
                Row commentRow = new Row(WO_SHARE_COMMENTS_TABLE);
                commentRow.set(WO_SHARE_WO_ID_COLUMN, woID);
                commentRow.set(attrName.toUpperCase(), comment);
                shareDO.addRow(commentRow);
                commentsJSON.put("oldComment", JSONObject.NULL);
                commentsJSON.put("newComment", comment);
                historyJson.put(attrName, commentsJSON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public JSONObject getShareDetailsJSON(Long woID) {
        JSONObject shareJSON = new JSONObject();
        try {
            SelectQuery shareSQL = getShareTablesSQL(true);
            Criteria woIDCriteria = new Criteria(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_WO_ID_COLUMN), woID, QueryConstants.EQUAL);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            convertShareDOToJson(shareDO, shareJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching share details : {0}", ex);
            ex.printStackTrace();
        }
        return shareJSON;
    }//getShareDetailsJSON 

    /**
     * WO_Share_List only links share ids to the request and is skipped. Each other table becomes
     * one JSON key, and the comments table gives the two comment fields only when they are
     * non-empty.
     */
    private void convertShareDOToJson(DataObject shareDO, JSONObject shareJSON) throws Exception {
        String tableName;
        String keyName;
        List tableNames = shareDO.getTableNames();
        if (!(tableNames.isEmpty())) {
            for (int i = 0; i < tableNames.size(); i++) {
                tableName = (String) tableNames.get(i);
                if (!(tableName.equalsIgnoreCase(WO_SHARE_LIST_TABLE))) {
                    if (tableName.equalsIgnoreCase(WO_SHARE_COMMENTS_TABLE)) {
                        Row commentRow = shareDO.getFirstRow(tableName);
                        if (!StringUtil.getInstance().EqualsNULL((String) commentRow.get("TECHNICIAN_COMMENTS"))) {
                            shareJSON.put("technician_comments", (String) commentRow.get("TECHNICIAN_COMMENTS"));
                        }
                        if (!StringUtil.getInstance().EqualsNULL((String) commentRow.get("USER_COMMENTS"))) {
                            shareJSON.put("user_comments", (String) commentRow.get("USER_COMMENTS"));
                        }
                    } else {
                        Iterator tableIter = shareDO.getRows(tableName);
                        JSONArray valuesArray = new JSONArray();
                        Row shareRow;
                        while (tableIter.hasNext()) {
                            shareRow = (Row) tableIter.next();
                            // Share rows without a site are reported as 0, which deleteShareEntity
                            // maps back to null.
                            if ((tableName.equalsIgnoreCase("Site_Share_List")) && (shareRow.get("SITEID") == null)) {
                                valuesArray.put(0L);
                            } else {
                                // Column index 2 is read as the entity id for every per-entity
                                // share table, so each of these tables must keep the id in that
                                // position.
                                valuesArray.put((Object) shareRow.get(2));
                            }
                        }
                        keyName = getKeyByTableName(tableName);
                        shareJSON.put(keyName, valuesArray);
                    }
                }
            }
        }
    }//convertShareDOToJson

    /**
     * Maps a share table name to its JSON key. Names not listed return null.
     */
    private String getKeyByTableName(String tableName) {
        String attrName = null;
        if ("Technician_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "technicians";
        } else if ("User_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "users";
        } else if (("Site_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "sites";
        } else if (("Group_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "groups";
        } else if (("Department_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "departments";
        } else if (("All_Share_List".equalsIgnoreCase(tableName))) {
            attrName = "user_scope";
        }
        return attrName;
    }//getKeyByTableName

    private boolean checkMaxCount(String attrName, String tableName, DataObject shareDO) {
        try {
            // This default of 25 applies to attributes with no configured limit, such as
            // user_scope, and to entities whose setting is absent.
            int maxCount = 25;
            String maxCountStr = null;
            if (attrName.equals(SITE_SHARE_ENTITYS)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_SITE_LENGTH");
            } else if (attrName.equals(USER_SHARE_ENTITY)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_USER_LENGTH");
            } else if (attrName.equals(DEPARTMENT_SHARE_ENTITYS)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_DEPARTMENT_LENGTH");
            } else if (attrName.equals(TECHNICIAN_SHARE_ENTITY)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_TECHNICIAN_LENGTH");
            } else if (attrName.equals(GROUP_SHARE_ENTITYS)) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_GROUP_LENGTH");
            }
            if (maxCountStr != null) {
                maxCount = Integer.parseInt(maxCountStr);
            }
            // Returns false only when the table already holds exactly maxCount rows. Any other
            // size, including one above the limit, returns true.
            if (shareDO.size(tableName) != maxCount) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            // A non-numeric config value or any other failure falls through to true, so the count
            // check does not block the caller.
            ex.printStackTrace();
            return true;
        }
    }//checkMaxCount

    public Criteria getShareRequestCriteria(Long userID, String aliasTable) {
        return getShareRequestCriteria(userID, aliasTable, false);
    }

    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView) {
        return getShareRequestCriteria(userID, aliasTable, Boolean.FALSE, Boolean.FALSE);
    }

    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView, Boolean useUnionQueryForCriteria) {
        Criteria woCriteria = null;
        try {
            if (!useUnionQueryForCriteria) {
                SelectQuery shareSQL = getShareTablesSQL(false, fromListView);
                shareSQL.setCriteria(getShareCriteriaForUser(userID, (Long) null));
                // All default select columns are removed so the subquery returns only WORKORDERID,
                // which the IN criteria needs as a single column.
                List selectColumns = shareSQL.getSelectColumns();
                for (int i = 0; i < selectColumns.size(); i++) {
                    shareSQL.removeSelectColumn((Column) selectColumns.get(i));
                }
                shareSQL.addSelectColumn(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_WO_ID_COLUMN));
                DerivedColumn column = new DerivedColumn(WO_SHARE_WO_ID_COLUMN, shareSQL);
                woCriteria = new Criteria(Column.getColumn(aliasTable, WO_SHARE_WO_ID_COLUMN), column, QueryConstants.IN);
            } else {
                // The union yields the SHAREIDs visible to the user. WO_Share_List turns them into
                // work order ids, and the alias table's WORKORDERID is then restricted to that
                // set.
                UnionQueryImpl shareUnionQuery = getShareUnionQueryForUser(userID);
                DerivedTable shareRestrictionTable = new DerivedTable("SHARERESTRICTIONTABLE", shareUnionQuery);
                SelectQueryImpl finalSQL = new SelectQueryImpl(shareRestrictionTable);
                finalSQL.addSelectColumn(new Column("SHARERESTRICTIONTABLE", "*"));
                DerivedColumn column = new DerivedColumn("SHARERESTRICTIONCOLUMN", finalSQL);
                Criteria shareIDsCriteria = new Criteria(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_ID_COLUMN), column, QueryConstants.IN);
                SelectQuery woShareListSQL = new SelectQueryImpl(Table.getTable(WO_SHARE_LIST_TABLE));
                woShareListSQL.addSelectColumn(Column.getColumn(WO_SHARE_LIST_TABLE, WO_SHARE_WO_ID_COLUMN));
                woShareListSQL.setCriteria(shareIDsCriteria);
                DerivedColumn column1 = new DerivedColumn(WO_SHARE_WO_ID_COLUMN, woShareListSQL);
                woCriteria = new Criteria(Column.getColumn(aliasTable, WO_SHARE_WO_ID_COLUMN), column1, QueryConstants.IN);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result is null if building the query fails, so callers must allow a null criteria.
        return woCriteria;
    }

    public UnionQueryImpl getShareUnionQueryForUser(Long userID) throws Exception {
        UnionQueryImpl finalUnionQuery = null;
        // A technician sees requests shared with them directly, with any queue they belong to, or
        // with all technicians.
        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {
            UnionQueryImpl techGroupUnion = null;
            SelectQuery technicianShareSQL = new SelectQueryImpl(Table.getTable("Technician_Share_List"));
            technicianShareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", WO_SHARE_ID_COLUMN));
            Criteria techShareCriteria = new Criteria(Column.getColumn("Technician_Share_List", WO_SHARE_TECH_ID_COLUMN), userID, QueryConstants.EQUAL);
            technicianShareSQL.setCriteria(techShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(technicianShareSQL);
            SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
            queueQry.addSelectColumn(Column.getColumn("Queue_Technician", WO_QUEUE_COLUMN));
            Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userID, QueryConstants.EQUAL);
            queueQry.setCriteria(queueCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);
            SelectQuery groupShareSQL = new SelectQueryImpl(Table.getTable("Group_Share_List"));
            groupShareSQL.addSelectColumn(Column.getColumn("Group_Share_List", WO_SHARE_ID_COLUMN));
            // Group shares are matched by queue membership. A technician in no queue gets no rows
            // from this branch.
            DerivedColumn column = new DerivedColumn("QUEUEID", queueQry);
            queueCriteria = new Criteria(Column.getColumn("Group_Share_List", WO_QUEUE_COLUMN), column, QueryConstants.IN);
            groupShareSQL.setCriteria(queueCriteria);
            // Union both
            techGroupUnion = new UnionQueryImpl(technicianShareSQL, groupShareSQL, false);
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", WO_SHARE_ID_COLUMN));
            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);
            finalUnionQuery = new UnionQueryImpl(techGroupUnion, allShareSQL, false);
        } else {
            SelectQuery userShareSQL = new SelectQueryImpl(Table.getTable("User_Share_List"));
            userShareSQL.addSelectColumn(Column.getColumn("User_Share_List", WO_SHARE_ID_COLUMN));
            Criteria userShareCriteria = new Criteria(Column.getColumn("User_Share_List", WO_SHARE_USER_ID_COLUMN), userID, QueryConstants.EQUAL);
            userShareSQL.setCriteria(userShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(userShareSQL);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            Long deptID = null;
            Long siteID = null;
            // The department and site both come from the cached user. Without a department, the
            // department branch is skipped and siteID stays null for the site criteria.
            if (userDO != null && userDO.containsTable("DepartmentDefinition")) {
                deptID = (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (deptID != null) {
                SelectQuery deptShareSQL = new SelectQueryImpl(Table.getTable("Department_Share_List"));

                deptShareSQL.addSelectColumn(Column.getColumn("Department_Share_List", WO_SHARE_ID_COLUMN));
                Criteria deptShareCriteria = new Criteria(Column.getColumn("Department_Share_List", WO_SHARE_DEPT_ID_COLUMN), deptID, QueryConstants.EQUAL);
                deptShareSQL.setCriteria(deptShareCriteria);
                MDHSettings.getInstance().updateHelpdeskCriteria(deptShareSQL);
                //UserID and DeptID Union
                finalUnionQuery = new UnionQueryImpl(userShareSQL, deptShareSQL, false);
            }
            SelectQueryImpl siteShareSQL = new SelectQueryImpl(Table.getTable("Site_Share_List"));

            siteShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", WO_SHARE_ID_COLUMN));

            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List", WO_SITE_ID_COLUMN), siteID, QueryConstants.EQUAL);
            siteShareSQL.setCriteria(siteCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(siteShareSQL);
            //Other Union with Site
            if (finalUnionQuery != null) {
                finalUnionQuery = new UnionQueryImpl(finalUnionQuery, siteShareSQL, false);
            } else {
                finalUnionQuery = new UnionQueryImpl(userShareSQL, siteShareSQL, false);
            }
            SelectQuery allShareSQL = new SelectQueryImpl(Table.getTable("All_Share_List"));
            allShareSQL.addSelectColumn(Column.getColumn("All_Share_List", WO_SHARE_ID_COLUMN));
            Criteria allShareCriteria = new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", QueryConstants.EQUAL);
            allShareSQL.setCriteria(allShareCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(allShareSQL);
            finalUnionQuery = new UnionQueryImpl(finalUnionQuery, allShareSQL, false);
        }
        return finalUnionQuery;
    }

    public void validateWOMerge(APIRequest apiRequest, ArrayList woIDs, Long parentMergeId) throws Exception {
        try {
            ArrayList permittedWoList = checkUserPermissionForList(woIDs);
            if (permittedWoList.size() != woIDs.size()) {
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4001);
            }
        } catch (Exception e) {
            // Every exception from the permission check lands here, including the unauthorised one
            // thrown just above. An input field of "id" maps to the invalid-id message. Anything
            // else is reported as a trash-operation error with code 4002.
            if (((SDPAPIException) e).getInputField() != null && "id".equals(((SDPAPIException) e).getInputField())) {
                throw new SDPAPIException("sdp.request.invalidrequestid.error", 4001);
            } else {
                logger.log(Level.WARNING, "User cannot perform this operation on trash request(s).");
                throw new SDPAPIException("api.validation.trash.invalid.operation", 4002);
            }
        }

        DataObject woObj = getWODataForMerge(null, woIDs.toArray());
        // The merge DataObject is stored on the request under "WO_MERGE_DO".
        apiRequest.setTransientValue("WO_MERGE_DO", woObj);

        // all service requests being merged must use the same template
        Iterator iter = woObj.getRows("WorkOrder");
        Long commonId = null;
        while (iter.hasNext()) {
            Row woRow = (Row) iter.next();
            Boolean isService = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Long templateId = (Long) woRow.get("TEMPLATEID");

            // Only rows flagged as catalog templates take part. The first service request's
            // template becomes the reference, and every later service request must match it.
            // Non-service requests are ignored.
            if (isService) {
                if (commonId != null) {
                    if (!commonId.equals(templateId)) {
                        throw new SDPAPIException("sdp.api.request.merge.input.diffservicetemplates", 4001);
                    }
                } else {
                    commonId = templateId;
                }
            }
        }
        ChildRequestUtil.getInstance().validateAssociationForMerge(woIDs, parentMergeId);
    }

    public void handleOnHoldTimeForSlaChange(Long woId, boolean isOverDue) {

        try {

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(ON_HOLD_TABLE_NAME));
            sq.addSelectColumn(Column.getColumn(ON_HOLD_TABLE_NAME, "*"));
            SortColumn sc = new SortColumn(Column.getColumn(ON_HOLD_TABLE_NAME, ONHOLD_START_COLUMN), true);
            sq.addSortColumn(sc);
            Criteria reqHoldCr = new Criteria(Column.getColumn(ON_HOLD_TABLE_NAME, ON_HOLD_REQUEST_COMPONENT_COLUMN), woId, QueryConstants.EQUAL);
            // An open hold is marked by ENDTIME 0. Rows are sorted by STARTTIME ascending, so the
            // earliest open hold is the one that gets closed below. If several are open, the later
            // ones stay untouched.
            reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn(ON_HOLD_TABLE_NAME, "ENDTIME"), new Long(0), QueryConstants.EQUAL));
            sq.setCriteria(reqHoldCr);

            DataObject reqHoldDo = DataAccessUtil.getInstance().get(sq);
            if (!reqHoldDo.isEmpty()) {

                // The same timestamp closes the old hold and starts the new one, so the hold is
                // split at the SLA change with no gap. For example, a hold started at 1000 and
                // split at 5000 becomes 1000–5000 plus a new open row from 5000.
                Long endTime = System.currentTimeMillis();
                Row reqHoldFirstRow = reqHoldDo.getFirstRow(ON_HOLD_TABLE_NAME);
                reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                reqHoldDo.updateRow(reqHoldFirstRow);
                ResourcesUtil.getInstance().update(reqHoldDo);

                //start a new onHold entry for the same request
                Row reqHoldRow = new Row(ON_HOLD_TABLE_NAME);
                reqHoldRow.set(ON_HOLD_REQUEST_COMPONENT_COLUMN, woId);
                reqHoldRow.set(ONHOLD_START_COLUMN, endTime);
                // Only the new half of the split hold carries the overdue flag. The closed half
                // keeps whatever it had.
                if (isOverDue) {
                    reqHoldRow.set("ISAFTEROVERDUE", true);
                }
                DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while handling Request onhold details for SLA change : {0}", ex);
        }

    }

    public void getAddressForUsers(ArrayList<String> usersList, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        // A null or empty list leaves notificationDetails unchanged.
        if (usersList != null && usersList.size() > 0) {
            for (int i = 0; i < usersList.size(); i++) {
                // Each entry must be a numeric user id string. Otherwise parseLong throws and the
                // exception reaches the caller.
                Long userId = Long.parseLong(usersList.get(i));
                // A single requester in the list sets notificationType to "reply" for the whole
                // notificationDetails object, and it stays set for later users.
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    notificationDetails.put("notificationType", "reply");
                }
                appendUserAddress(userId, mode, notificationDetails, addressType);
            }
        }
    }

    /**
     * Method to prepare email and mobile address for the users.
     *
     * @param userId recipient user id
     * @param mode Mode of notification (either E-Mail or SMS)
     * @param notificationDetails Properties of notification JSON
     * @param addressType either To address or CC address
     * @throws Exception
     */
    public void appendUserAddress(Long userId, String mode, JSONObject notificationDetails, String addressType) throws Exception {
        // optString gives "" for a missing key, so the trim checks below never see null.
        String toAddress = notificationDetails.optString(addressType);
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO != null && userDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                if (mode.equals("E-Mail")) {
                    String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                    if (temp != null && !temp.trim().equals("")) {
                        // Addresses are joined with commas. Duplicates are not removed when the
                        // same user is appended twice.
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                } else if (mode.equals("SMS")) {
                    String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                    // When the SMS gateway is configured, the contact's mobile number replaces
                    // SMSMAILID. If that mobile number is empty, nothing is appended, even if
                    // SMSMAILID is set.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        // The bridge class is loaded by name at runtime. If it is missing or
                        // cannot be created, the exception goes to the caller.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        if (sdpBridge.isSMSGatewayConfigured()) {
                            temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                            if (temp != null && !temp.equals("")) {
                                // This strips brackets, plus, underscore and hyphen, and then
                                // whitespace: "+91 (44) 123-45" becomes "914412345".
                                temp = temp.replaceAll("[()+_-]", "");
                                temp = temp.replaceAll("\\s", "");
                            }
                        }
                    }
                    if (temp != null && !temp.trim().equals("")) {
                        if (toAddress.trim().equals("")) {
                            toAddress = temp;
                        } else {
                            toAddress = toAddress + "," + temp;
                        }
                    }
                }
            }
        }
        // The value is always written back, so a missing key is stored as "" even when no address
        // was found.
        notificationDetails.put(addressType, toAddress);
    }

    /**
     * Returns the user ids shared on the request: USERID for "requesters" and TECHID for
     * "technicians". For a null woId the list is empty. For any other type no share-list join is
     * added and tableName stays null.
     */
    public List getSharedUsers(Long woId, String type) throws Exception {
        List usersList = new ArrayList();
        if (woId != null) {
            SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            String tableName = null;
            String columnName = null;
            if ("requesters".equals(type)) {
                tableName = "User_Share_List";
                columnName = "USERID";
                String[] shareID = {"SHAREID"};
                Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, 2);
                shareSQL.addJoin(userShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
            } else if ("technicians".equals(type)) {
                tableName = "Technician_Share_List";
                columnName = "TECHID";
                String[] shareID = {"SHAREID"};
                Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, 2);
                shareSQL.addJoin(techShareJoin);
                shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
            }
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
            Criteria woIDCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woId, 0);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            if (shareDO != null && shareDO.containsTable(tableName)) {
                Iterator userRows = shareDO.getRows(tableName);
                while (userRows.hasNext()) {
                    Row shareRow = (Row) userRows.next();
                    Long userId = (Long) shareRow.get(columnName);
                    usersList.add(userId);
                }
            }
        }
        return usersList;
    }

    /**
     * Appends the addresses for one placeholder to the comma-separated list under addressType.
     * "users" is replaced, not merged, each time a branch sets it, so only the last placeholder's
     * ids remain.
     */
    public void appendPlaceHolderAddress(String placeHolder, String mode, JSONObject notificationDetails, DataObject woDO, String addressType) throws Exception {
        String toAddress = notificationDetails.optString(addressType);
        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");

        // Map values are String arrays of the table name and then the user id column, read as [0]
        // and [1].
        if (PLACEHOLDERS_MAP.containsKey(placeHolder)) {
            String[] tableDetails = (String[]) PLACEHOLDERS_MAP.get(placeHolder);
            if (woDO.containsTable(tableDetails[0])) {
                Long userId = (Long) woDO.getFirstValue(tableDetails[0], tableDetails[1]);
                appendUserAddress(userId, mode, notificationDetails, addressType);
                // Added to add users to the JSON
                JSONArray userIds = new JSONArray();
                userIds.put(userId);
                notificationDetails.put("users", userIds);

                // A requester recipient turns the notification into a reply. Shared requesters and
                // cc users do the same below.
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    notificationDetails.put("notificationType", "reply");
                }
            }
        } else if ("cc_users".equalsIgnoreCase(placeHolder) && "E-Mail".equalsIgnoreCase(mode)) {
            String cc_users = (String) woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
            if (cc_users != null && !cc_users.trim().equals("")) {
                if (toAddress.trim().equals("")) {
                    toAddress = cc_users;
                } else {
                    toAddress = toAddress + "," + cc_users;
                }
                notificationDetails.put(addressType, toAddress);
                notificationDetails.put("notificationType", "reply");
            }
        } else if ("group_members".equalsIgnoreCase(placeHolder)) {
            //Group technicians placeholder
            logger.log(Level.FINE, "WODO in PlaceHolders {0}", woDO);
            if (woDO.containsTable("QueueDefinition")) {
                Long groupId = (Long) woDO.getFirstValue("QueueDefinition", "QUEUEID");
                ArrayList groupUsers = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId);
                if (groupUsers != null && groupUsers.size() > 0) {
                    Iterator techIds = groupUsers.iterator();
                    JSONArray userIds = new JSONArray();
                    while (techIds.hasNext()) {
                        Long userId = (Long) techIds.next();
                        userIds.put(userId);
                        appendUserAddress(userId, mode, notificationDetails, addressType);
                    }
                    notificationDetails.put("users", userIds);
                }
            }
        } else if ("shared_requesters".equalsIgnoreCase(placeHolder)) {
            List sharedRequesters = getSharedUsers(woId, "requesters");
            // A copy is passed, so the list stored under "users" is a different object from the
            // one handed to getAddressForUsers.
            getAddressForUsers(new ArrayList(sharedRequesters), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedRequesters);
            notificationDetails.put("notificationType", "reply");
        } else if ("shared_technicians".equalsIgnoreCase(placeHolder)) {
            List sharedTechnicians = getSharedUsers(woId, "technicians");
            getAddressForUsers(new ArrayList(sharedTechnicians), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedTechnicians);
        } else if ("task_owners".equalsIgnoreCase(placeHolder)) {
            List taskOwners = getRequestTaskOwners(woId);
            getAddressForUsers(new ArrayList(taskOwners), mode, notificationDetails, addressType);
            notificationDetails.put("users", taskOwners);
        } else if ("linked_to_request_owner".equalsIgnoreCase(placeHolder)) {
            Long linkedWOId = (Long) woDO.getFirstValue("WorkOrderStates", "LINKEDWORKORDERID");

            if (linkedWOId != null) {
                Long linkedReqOwnerId = (Long) getRequestValue("WorkOrderStates", "OWNERID", linkedWOId, "WORKORDERID");
                if (linkedReqOwnerId != null) {
                    JSONArray userIds = new JSONArray();
                    userIds.put(linkedReqOwnerId);
                    notificationDetails.put("users", userIds);
                    appendUserAddress(linkedReqOwnerId, mode, notificationDetails, addressType);
                }
            }
        } else if ("linked_requests_owners".equalsIgnoreCase(placeHolder)) {
            Boolean hasLinkedRequest = (Boolean) woDO.getFirstValue("WorkOrderStates", "HASLINKEDREQUEST");

            if (hasLinkedRequest) {
                List linkedRequestOwners = getLinkedRequestsOwners(woId);
                getAddressForUsers(new ArrayList(linkedRequestOwners), mode, notificationDetails, addressType);
                notificationDetails.put("users", linkedRequestOwners);
            }
        } else if ("dependent_requests_owners".equalsIgnoreCase(placeHolder)) {
            // Notification placeholder to notify owners of all dependent requests
            Boolean hasDependency = (Boolean) woDO.getFirstValue("WorkOrder", "HASDEPENDENCY");
            // This branch collects the owners of the requests returned by getDependsOnRequestIds.
            // Requests without an owner are filtered both by the query and by the null check.
            if (hasDependency) {
                // Get ids of dependent requests
                ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woId);
                if (dependsOnRequests != null && dependsOnRequests.size() > 0) {
                    // Create criteria to retrieve ownerid of the dependent requests
                    Criteria dependetRequestsOwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOnRequests.toArray(), 8);
                    // Only select requests with owners
                    dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1));
                    DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates", dependetRequestsOwnerCriteria);
                    if (dependentRequestsDO.containsTable("WorkOrderStates")) {
                        Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates");
                        JSONArray userIds = new JSONArray();
                        while (woIter.hasNext()) {
                            Row wosRow = (Row) woIter.next();
                            Long ownerId = (Long) wosRow.get("OWNERID");
                            if (ownerId != null) {
                                appendUserAddress(ownerId, mode, notificationDetails, addressType);
                                userIds.put(ownerId);
                            }
                        }
                        notificationDetails.put("users", userIds);
                    }
                }
            }
        }
    }

    /**
     * Returns the owner of each task on the request. Unowned tasks are skipped, and a user who
     * owns several tasks appears once per task.
     */
    public List getRequestTaskOwners(Long woId) throws Exception {
        // Create a list to store the owner IDs
        List usersList = new ArrayList();
        SelectQueryImpl requestTaskSQL = new SelectQueryImpl(Table.getTable("TaskDetails"));
        requestTaskSQL.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        requestTaskSQL.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        // Join TaskDetails and WorkOrderToTaskDetails table using TASKID
        Join taskJoin = new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        requestTaskSQL.addJoin(taskJoin);
        // Get the task that matches the requested woid
        Criteria woIdCriteria = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woId, 0);
        requestTaskSQL.setCriteria(woIdCriteria);
        DataObject tasksDO = DataAccessUtil.getInstance().get(requestTaskSQL);

        if (tasksDO.containsTable("TaskDetails")) {
            Iterator tasksIter = tasksDO.getRows("TaskDetails");
            while (tasksIter.hasNext()) {
                Row taskRow = (Row) tasksIter.next();
                Long ownerId = (Long) taskRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }

        return usersList;

    }

    /**
     * Scopes by the id of the currently logged-in user.
     */
    public SelectQuery applyRequestScoping(SelectQuery query) throws Exception {
        return applyRequestScoping(query, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Adds the WorkOrderStates and WorkOrder_Queue joins in every case. The criteria is combined
     * as existing AND (scope OR share), so with existing A, scope S and share H the query gets A
     * AND (S OR H).
     */
    public SelectQuery applyRequestScoping(SelectQuery query, Long userID) throws Exception {
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.FALSE, userID);
        Criteria shareCriteria = WorkOrderUtil.getInstance().getShareRequestCriteria(userID, "WorkOrder");

        // With no role scope the query's criteria is left unchanged, and a share criteria on its
        // own is not applied.
        if (scopeCriteria != null) {
            if (shareCriteria != null) {
                scopeCriteria = scopeCriteria.or(shareCriteria);
            }
            Criteria queryCriteria = query.getCriteria();
            queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
            query.setCriteria(queryCriteria);
        }

        return query;
    }

    /**
     * Returns the owners of requests whose LINKEDWORKORDERID points to woId. Unowned requests are
     * skipped, and duplicates are kept.
     */
    public List getLinkedRequestsOwners(Long woId) throws Exception {
        List usersList = new ArrayList();
        SelectQuery requestSQL = getBaseSelectQueryForRequest();
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, 0);
        requestSQL.setCriteria(woCriteria);
        DataObject requestsDO = DataAccessUtil.getInstance().get(requestSQL);
        logger.log(Level.INFO, "LinkedRequestsDO : {0}", requestsDO);

        if (requestsDO.containsTable("WorkOrderStates")) {
            Iterator woIter = requestsDO.getRows("WorkOrderStates");
            while (woIter.hasNext()) {
                Row wosRow = (Row) woIter.next();
                Long ownerId = (Long) wosRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }
        return usersList;
    }

    public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        return woDO;
    }

    public boolean isRequesterPOC(DataObject dataObject, Criteria criteria) throws Exception {
        return true;
    }

    /**
     * Access is denied only when all four hold: MSP or SCP, the hide-history setting is on, the
     * logged-in user is a requester, and that user lacks the ViewRequestHistory role.
     */
    public boolean checkUserCanViewRequestHistory() throws Exception {
        boolean canView = true;
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED && ServiceDeskUtil.getInstance().isLoggedInUserRequester() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestHistory")) {
            canView = false;
        }
        return canView;
    }

    /*Return the working time of a request spent in a particular group
     */
    public Long getGroupWorkedTime(Long woId, Long groupId, DataObject groupAssessDO, Long slaID, Long siteID) throws Exception {
        Long groupWorkedTime = 0L;
        QueueUtil.getInstance().getQueueName(groupId);
        // The assessment data is loaded only when the caller did not pass it in.
        if (groupAssessDO == null) {
            groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
        }
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> groupInfo = WOAssessmentUtil.getInstance().getGroupIndividualMap(groupAssessDO, woId, slaID,siteID);
        // Group entries are keyed by the group id as a string.
        if (groupInfo != null && groupInfo.containsKey(groupId.toString())) {
            ArrayList<HashMap<String, String>> groupDetails = groupInfo.get(groupId.toString());
            for (int i = 0; i < groupDetails.size(); i++) {
                HashMap<String, String> groupTime = groupDetails.get(i);
                Long timeSpent = Long.parseLong(groupTime.get("timespent"));
                if (timeSpent > 0) { //Use timeSpent, if timeSpent is greater than 0
                    groupWorkedTime = groupWorkedTime + timeSpent;
                }
            }
        }
        return groupWorkedTime;
    }

    /**
     * Rebuilds the request's group OLA info from its group assessment history, using the SLA's OLA
     * definitions. Nothing happens unless woDO has a WorkOrder row.
     */
    public void recalculateRequestGroupInfo(DataObject woDO, DataObject historyDO) throws Exception {
        if (woDO != null && woDO.containsTable("WorkOrder")) {
            // This time is taken once, so every group's OLA update in this pass uses the same
            // timestamp.
            Long currentTime = System.currentTimeMillis();
            Long currentGroupId = woDO.containsTable("WorkOrder_Queue")
                    ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
            Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
            Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
            Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
            Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            Long olaNotConfiguredStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");

            Criteria woGroupInfoCrit = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
            // This delete goes straight to the database, while the resets below only change woDO
            // in memory until the caller saves it.
            DataAccessUtil.getInstance().delete(woGroupInfoCrit);
            // The stored OLA rows are deleted and the OLA fields reset before anything is
            // recomputed, so a request with no SLA, or with no group that matches an OLA, ends
            // with no OLA id, a due time of 0 and the "Not Configured" status.
            woDO.set("WorkOrder", "OLAID", null);
            woDO.set("WorkOrder", "OLA_DUETIME", 0L);
            woDO.set("WorkOrderStates", "OLA_STATUS", olaNotConfiguredStatusId);
            if (slaId != null) {
                DataObject slaDO = null;
                Long olaStatus = null;
                // Catalog templates read OLA definitions through the SLA id, and other requests
                // read them through the site.
                if (isCatalogTemplate) {
                    slaDO = getSLADOForServiceTemplate(slaId);
                } else {
                    slaDO = getSLADO(siteId);
                }
                HashMap<String, Long> timeMap = new HashMap<>();
                ArrayList<Long> processedGroups = new ArrayList<>();
                Boolean isCurrentGroupProcessed = Boolean.FALSE;
                DataObject groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
                DataObject groupInfoDO = DataAccessUtil.getInstance().constructDataObject();
                Row wosRow = woDO.getRow("WorkOrderStates");
                Long oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");
                Long statusId = (Long) wosRow.get("STATUSID");
                Boolean isStatusChangedFromCompletedToPending = Boolean.FALSE;

                // The flag is set only when the original status was not pending and the new status
                // is pending. The name says "completed", but any non-pending original status
                // counts.
                if (!oldStatusId.equals(statusId) && !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    isStatusChangedFromCompletedToPending = Boolean.TRUE;
                }

                if (groupAssessDO.containsTable("WO_Group_Info")
                        && slaDO.containsTable("OLADefinition")) {
                    Iterator<Row> groupRowsIter = groupAssessDO.getRows("WO_Group_Info");
                    Boolean isCurrentGroup = Boolean.FALSE;
                    while (groupRowsIter.hasNext()) {
                        Row groupRow = groupRowsIter.next();
                        Long groupId = (Long) groupRow.get("GROUPID");
                        Long groupSiteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
                        Long requestReferedSite = TechSiteMappingUtil.getInstance().getParentSiteID(siteId);
                        // processedGroups makes each group count once even if it has several
                        // WO_Group_Info rows. A group qualifies only when its site equals the
                        // parent site of the request's site, or when both are null.
                        if (!processedGroups.contains(groupId)
                                && ((requestReferedSite == null && groupSiteId == null)
                                || (requestReferedSite != null && requestReferedSite.equals(groupSiteId)))) {
                            String groupName = QueueUtil.getInstance().getQueueName(groupId);
                            Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                            olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                            // The OLA is matched by SLA id and group name, not by group id, so
                            // renaming a queue changes which OLA row it finds.
                            Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                            if (olaRow != null) {
                                Long olaId = (Long) olaRow.get("OLAID");
                                isCurrentGroup = groupId.equals(currentGroupId);
                                Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, groupId, currentTime, groupInfoDO, groupAssessDO, isCurrentGroup, historyDO, isStatusChangedFromCompletedToPending);
                                if (isCurrentGroup) {
                                    isCurrentGroupProcessed = Boolean.TRUE;
                                    woDO.set("WorkOrder", "OLAID", olaId);
                                    woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                                }

                                olaStatus = (Long) woDO.getFirstValue("WorkOrderStates", "OLA_STATUS");

                                // Only a missing or "Not Configured" status is raised to "Not
                                // Violated". Any other status already on woDO is left as it is.
                                if (olaStatus == null || olaStatus.equals(olaNotConfiguredStatusId)) {
                                    woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated"));
                                }
                            }
                            processedGroups.add(groupId);
                        }
                    }
                }
                // The current group still gets its OLA when the loop skipped it, for example
                // because it has no assessment row or its site did not match. It is then always
                // passed as the current group.
                if (!isCurrentGroupProcessed && currentGroupId != null) {
                    String groupName = QueueUtil.getInstance().getQueueName(currentGroupId);
                    Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                    olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                    Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                    if (olaRow != null) {
                        Long olaId = (Long) olaRow.get("OLAID");
                        Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, currentGroupId, currentTime, groupInfoDO, groupAssessDO, Boolean.TRUE, historyDO, isStatusChangedFromCompletedToPending);
                        woDO.set("WorkOrder", "OLAID", olaId);
                        woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                    }
                }
            }
        }
    }

    /**
     * Recomputes the time a group spent on this work order and stores it with the completion time.
     * Nothing happens when no OLA row exists for the work order and group.
     */
    public void updateGroupTimeSpent(DataObject woDO, Long groupId, Boolean isCurrentGroup) throws Exception {

        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long siteID = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
        Long slaID = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
        SelectQuery woGroupOLAInfoQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
        woGroupOLAInfoQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));

        Criteria groupInfoCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId,
                0);
        groupInfoCriteria = groupInfoCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), groupId, 0));
        woGroupOLAInfoQry.setCriteria(groupInfoCriteria);

        DataObject woGroupOLAInfoDO = DataAccessUtil.getInstance().get(woGroupOLAInfoQry);

        if (woGroupOLAInfoDO.containsTable("WO_Group_OLA_Info")) {
            Row woGroupOLAInfoRow = woGroupOLAInfoDO.getRow("WO_Group_OLA_Info");
            Long assignedTime = (Long) woGroupOLAInfoRow.get("ASSIGNED_TIME");
            Long allowedTime = (Long) woGroupOLAInfoRow.get("ALLOWED_TIME");
            Boolean isAlreadyViolated = (Boolean) woGroupOLAInfoRow.get("IS_VIOLATED");

            // A missing SLA or site is passed on as -1 rather than null.
            Long groupWorkedTime = getGroupWorkedTime(woId, groupId, null, slaID == null ? -1L : slaID, siteID == null ? -1L : siteID);
            woGroupOLAInfoRow.set("TIMESPENT", groupWorkedTime);
            woGroupOLAInfoRow.set("IS_CURRENT_GROUP", isCurrentGroup);
            woGroupOLAInfoRow.set("COMPLETED_TIME",System.currentTimeMillis());

            // Violation is flagged only once, when worked time strictly exceeds the allowed time.
            // For example, allowed 3600000 and worked 3600001 violates, but worked 3600000 does
            // not. The OLA status is set on woDO, which this method does not save, so the caller
            // must persist it.
            if (allowedTime < groupWorkedTime && !isAlreadyViolated) {
                woGroupOLAInfoRow.set("IS_VIOLATED", Boolean.TRUE);
                woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));

                Row historyRow = getInstance().createHistoryRow(woId, ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(groupId));
                // The history row goes into the OLA object, so the single update below writes both
                // the row change and the history entry.
                woGroupOLAInfoDO.addRow(historyRow);
            }

            woGroupOLAInfoDO.updateRow(woGroupOLAInfoRow);
            DataAccessUtil.getInstance().update(woGroupOLAInfoDO);
        }
    }
    
     /**
      * Returns one map per escalation, holding "id" and "escalationTime", for active escalations
      * of the given type not already in existingEscalations. A null existing list is treated as
      * empty.
      */
     public ArrayList calculateEscalationsBySLA(Long slaId, Long dueByTime, Long siteId, Long groupId, String slaType, Boolean isCatalogRequest, ArrayList existingEscalations,Boolean isOpenedFromClosed) throws Exception {
        ArrayList escalations = new ArrayList();
        HashMap<String, Long> escalationMap = null;
        Long escTime = null;
        if (existingEscalations == null) {
            existingEscalations = new ArrayList();
        }
        HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, slaType, null, isCatalogRequest);
        boolean isOverRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false, is_fr_enabled = false;
        // Without SLA details, all three overrides stay false.
        if (slaDetails != null) {
            isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
            isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
            isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
        }

        Iterator escItr = getEscalations(slaId, slaType).iterator();
        while (escItr.hasNext()) {
            HashMap escalation = (HashMap) escItr.next();
            Long id = (Long) escalation.get("id");
            Long level = (Long) escalation.get("level");
            Long days = (Long) escalation.get("days");
            Long hours = (Long) escalation.get("hours");
            Long minutes = (Long) escalation.get("minutes");
            if (!existingEscalations.contains(id)) {
                // Each escalation time is derived from dueByTime and the escalation's days, hours
                // and minutes offsets, using the site, group and override flags.
                escTime = SLAUtil.getInstance().findTime(dueByTime, days, hours, minutes, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
                // a reopened request skips escalations whose time has already passed
                if(isOpenedFromClosed && escTime < System.currentTimeMillis()) {
                    continue;
                }
                escalationMap = new HashMap<>();
                escalationMap.put("id", id);
                escalationMap.put("escalationTime", escTime);
                escalations.add(escalationMap);
            }
        }
        return escalations;
    }
    
     /**
      * Reads from the SLA escalation object returned by getSLAEscalationDO, filtered by SLA id and
      * escalation type. Only rows whose STATUS is true are returned, and a null row iterator gives
      * an empty list.
      */
     public ArrayList getEscalations(Long slaId, String slaType) throws Exception {
        ArrayList<HashMap> escalationsList = new ArrayList<>();
        HashMap escalation = null;
        DataObject slaEscalationDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
        Criteria escCriteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaId, 0);
        escCriteria = escCriteria.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), slaType, 0));
        Iterator<Row> rowItr = slaEscalationDO.getRows("SLAEscalation", escCriteria);
        while (rowItr != null && rowItr.hasNext()) {
            Row escRow = rowItr.next();
            Boolean status = (Boolean) escRow.get("STATUS");
            if (status) {
                escalation = new HashMap();
                escalation.put("id", escRow.get("ESCALATIONID"));
                escalation.put("level", escRow.get("LEVEL"));
                escalation.put("days", escRow.get("ESCAFTERDAYS"));
                escalation.put("hours", escRow.get("ESCAFTERHOURS"));
                escalation.put("minutes", escRow.get("ESCAFTERMINUTES"));
                escalationsList.add(escalation);
            }
        }
        return escalationsList;
    }
    
    /**
     * Rebuilds a request's pending escalations from its SLA. Nothing happens when slaId is null,
     * and a due time of null or -1 counts as no due time, so no escalations are made for it.
     */
    public void populateRequestEscalations(Long woID, Long slaId, Long dueByTime, Long frDueByTime, Long siteId, Long groupId, Boolean isServiceRequest,
            Boolean excludeSentEscalations, Boolean isAddOperation,Boolean isOpenedFromClosed) throws Exception {
        logger.log(Level.FINE, "Inside populateRequestEscalations method");

        if (slaId == null) {
            return;
        }

        ArrayList dueTimeEscalations = null;
        ArrayList frDueByTimeEscalations = null;

        ArrayList existingEscalations = null;

        // On edit the pipeline is cleared first. The existing list is read afterwards, so it holds
        // only the rows the clear left in place, and those ids are skipped when recalculating.
        if (!isAddOperation) {
            clearRequestEscalations(woID, excludeSentEscalations);
            if (excludeSentEscalations) {
                existingEscalations = getExistingRequestSLAEscalations(woID);
            }
        }

        if (dueByTime != null && !dueByTime.equals(-1L)) {
            dueTimeEscalations = calculateEscalationsBySLA(slaId, dueByTime, siteId, groupId, "SLA", isServiceRequest, existingEscalations, isOpenedFromClosed);
        }

        if (frDueByTime != null && !frDueByTime.equals(-1L)) {
            frDueByTimeEscalations = calculateEscalationsBySLA(slaId, frDueByTime, siteId, groupId, "FR_SLA", isServiceRequest, existingEscalations, isOpenedFromClosed);
        }

        // First-response and resolution escalations go to the pipeline in two separate calls, each
        // keyed by the work order id.
        if (frDueByTimeEscalations != null && !frDueByTimeEscalations.isEmpty()) {
            HashMap escMap = new HashMap();
            escMap.put(woID, frDueByTimeEscalations);
            SLAUtil.getInstance().populateEscalations(escMap, "Request");
        }

        if (dueTimeEscalations != null && !dueTimeEscalations.isEmpty()) {
            HashMap escMap = new HashMap();
            escMap.put(woID, dueTimeEscalations);
            SLAUtil.getInstance().populateEscalations(escMap, "Request");
        }
    }
    
     /**
      * Escalation ids already queued for the item; the list is empty when there are none.
      */
     public ArrayList getExistingRequestSLAEscalations(Long woId) throws Exception {
        ArrayList existingEscalations = new ArrayList();
        SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
        requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
        requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
        DataObject requestSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
        if (requestSLAEscDO.containsTable("RequestSLAEscalations")) {
            Iterator<Row> reqSLAEscIter = requestSLAEscDO.getRows("RequestSLAEscalations");
            while (reqSLAEscIter.hasNext()) {
                Row reqEscRow = reqSLAEscIter.next();
                Long escalationId = (Long) reqEscRow.get("ESCALATIONID");
                existingEscalations.add(escalationId);
            }
        }
        return existingEscalations;
    }

     /**
      * Escalations already queued for the request, joined with their SLA escalation definitions
      * and sorted on SLAEscalation.LEVEL.
      */
     public DataObject getRequestSLAEscalationsDO(Long woId) throws Exception{
        SelectQuery requestSLAEscQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
        Join slaEscJoin = new Join("RequestSLAEscalations", "SLAEscalation", new String[]{"ESCALATIONID"}, new String[]{"ESCALATIONID"}, 1);
        requestSLAEscQuery.addJoin(slaEscJoin);
        requestSLAEscQuery.setCriteria(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woId, 0));
        requestSLAEscQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
        requestSLAEscQuery.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        requestSLAEscQuery.addSortColumn(new SortColumn(Column.getColumn("SLAEscalation","LEVEL"), true));
        DataObject reqSLAEscDO = DataAccessUtil.getInstance().get(requestSLAEscQuery);
        return reqSLAEscDO;
     }

    /**
     * Returns null, not an empty object, when woId is null.
     */
    public DataObject getRequestOLADetailsDO(Long woId) throws Exception {
        if (woId != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
            sql.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));

            Join j1 = new Join("WO_Group_OLA_Info", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sql.addJoin(j1);

            Join j2 = new Join("WO_Group_OLA_Info", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
            sql.addJoin(j2);

            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));

            sql.setCriteria(new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0));
            DataObject olaDO = DataAccessUtil.getInstance().get(sql);
            return olaDO;
        }
        return null;
    }

    /**
     * Wraps a single id in a list for the bulk clear.
     */
    public void clearRequestEscalations(Long woId, Boolean excludeAlreadySent) throws Exception {
        ArrayList woList = new ArrayList();
        woList.add(woId);
        SLAUtil.getInstance().clearEscalationsInPipeleine(woList, "Request", excludeAlreadySent);
    }

    /**
     * Loads work orders with their states, resolution, resolver, queue and description rows. A
     * null criteria applies no filter. If the query throws, the stack trace is printed and the
     * object from constructDataObject is returned instead.
     */
    public DataObject getForWorkOrderPersonality(Criteria cri) {
        DataObject dObject = null;
        try {
            dObject = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            query.addSelectColumn(Column.getColumn("RequestResolution", "*"));
            query.addSelectColumn(Column.getColumn("RequestResolver", "*"));
            query.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
            query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
            String[] WORKORDERID = {"WORKORDERID"};
            String[] REQUESTID = {"REQUESTID"};
            
            Join joinObj = new Join("WorkOrder", "WorkOrderStates", WORKORDERID, WORKORDERID, 2);
            query.addJoin(joinObj);
            
            // RequestResolution and RequestResolver are keyed by REQUESTID, which is matched to
            // WORKORDERID.
            joinObj = new Join("WorkOrder", "RequestResolution", WORKORDERID, REQUESTID, 1);
            query.addJoin(joinObj);
            
            joinObj = new Join("WorkOrder", "RequestResolver", WORKORDERID, REQUESTID, 1);
            query.addJoin(joinObj);
            
            joinObj = new Join("WorkOrder", "WorkOrder_Queue", WORKORDERID, WORKORDERID, 1);
            query.addJoin(joinObj);
            
            joinObj = new Join("WorkOrder", "WorkOrderToDescription", WORKORDERID, WORKORDERID, 1);
            query.addJoin(joinObj);
            
            if (cri != null) {
                query.setCriteria(cri);
            }
            dObject = ResourcesUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObject;

    }

    /**
     * Returns hash unchanged.
     */
    public Hashtable getOrgRoleUserIncludedMap(Long escToID, String mode, Long woID, Hashtable hash) throws Exception {
        return hash;
    }    

     public void handleChangeProduct(DataObject woDo) throws Exception{
    }

     /**
      * Always returns true.
      */
     public boolean shareRequestToRequester() throws Exception {
        return true;
    }

     public SelectQuery getRequestersWOSqi(Long[] requesterIds) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterIds, 8);
        sqi.setCriteria(crit);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "DEPTID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        return sqi;
    }

     public DataObject getRequestersWO(Long[] requesterIds) throws Exception {
        SelectQuery sqi = getRequestersWOSqi(requesterIds);
        return DataAccessUtil.getInstance().get(sqi);
    }

     public void handleWorklogMetaForChangingRequestType(Long workorderId, Long oldServiceId, boolean isWoToSC) throws Exception {

    }

     /**
      * Always returns false.
      */
     protected boolean checkUserAccessPermissionForManagerRole(Long woID, DataObject personalityDO, Long userID, Integer mRole) throws Exception{
        return false;
    }

     protected void updateValuesForAccountFilterInRequest(Long userID, HashMap values) throws Exception {

    }

     /**
      * Deletes each entry in the work order's inline image folder, then the folder itself only if
      * it ended up empty. A non-empty subfolder such as Resolution cannot be removed by
      * File.delete, so the top folder then stays. Any failure, including a null requestID, is
      * logged and swallowed rather than thrown.
      */
     public void deleteWOInlineImgs(Long requestID) throws Exception {
        try {

            String inlineFolder = SDDataManager.getInstance().getRootDir() + File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + requestID.toString();

            File file = new File(inlineFolder);

            if (file.isDirectory()) {
                String[] files = file.list();
                for (String temp : files) {
                    File inlineImg = new File(file, temp);
                    if (inlineImg.exists()) {
                        inlineImg.delete();
                    }
                }
                if (file.list().length == 0) {
                    file.delete();
                }
            }

            // The Resolution subfolder is checked on its own, whether or not the parent folder was
            // found above.
            inlineFolder = inlineFolder + File.separator + "Resolution";
            file = new File(inlineFolder);

            if (file.isDirectory()) {
                String[] files = file.list();
                for (String temp : files) {
                    File inlineImg = new File(file, temp);
                    if (inlineImg.exists()) {
                        inlineImg.delete();
                    }
                }
                if (file.list().length == 0) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while deleting inline images for WorkOrderId : {0}", new Object[]{requestID});
            e.printStackTrace();
        }

    }

     /**
      * Deletes the files directly inside a work order's history diff folder, then the folder if it
      * is left empty. A null or empty module means "Request". Errors are logged and not rethrown.
      */
     public void deleteHistoryDiffFiles(Long woID, Boolean isArchive, String module) throws Exception {
        try {

            if (module == null || module.equals("")) {
                module = "Request";
            }

            // module becomes part of the folder path, so directory traversal characters are
            // stripped before it is used.
            module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);

            String rootDir = ServiceDeskUtil.getInstance().getAttachmentPath();
            String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
            String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
            String targetFolderPath = null;
            // No separator is put between portalBasedPath and the arcHistory or History folder
            // name. Archived and live history are kept under different roots.
            if (isArchive) {
                targetFolderPath = rootDir + File.separator + "archive" + File.separator + portalBasedPath + "arcHistory" + File.separator + module + File.separator + fileRange + File.separator + woID;
            } else {
                targetFolderPath = rootDir + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + module + File.separator + fileRange + File.separator + woID;
            }

            File file = new File(targetFolderPath);

            if (file.isDirectory()) {
                String[] files = file.list();
                for (String temp : files) {
                    File diffFile = new File(file, temp);
                    if (diffFile.exists()) {
                        diffFile.delete();
                    }
                }
                if (file.list().length == 0) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting historyDiff files : {0}", new Object[]{woID});
            e.printStackTrace();
        }
    }

     /**
      * Only technicians get activity filters; other user types get an empty array.
      */
     public JSONArray getActivityFilters() throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONArray viewList = new JSONArray();

        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            viewList.put(new JSONObject().put("id", "my_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypending")));
            // Group filters are hidden only when request access is restricted and the user also
            // holds the ViewScopedReq role.
            if (!ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                viewList.put(new JSONObject().put("id", "my_group_pending").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroup")));
                viewList.put(new JSONObject().put("id", "my_pending_group_unassigned").put("display_name", bnd.getString("sdp.requests.viewrequest.mypendinggroupunassigned")));
            }
        }
        return viewList;
    }

     protected void updateOtherDefaultValues(DataObject woDO, Row rtfRow) throws Exception {

    }

    
     public void modifyWODOForAdd(DataObject woDO) throws Exception {
    }

     /**
      * Returns null when the work order has no states row.
      */
     public Row getWorkOrderStatesRow(Long workorderId) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId, 0);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if (dobj.containsTable("WorkOrderStates")) {
            return dobj.getFirstRow("WorkOrderStates");
        }
        return null;
    }    
    /**
     * Deletes, through the bulk task API, template tasks of the work order whose status is not one
     * of the completed statuses.
     */
    public void deletePendingRequestTasks(Long woId) throws Exception {
        
        SelectQuery sql = new SelectQueryImpl(new Table("WO_Template_Tasks"));
        sql.addJoin(new Join("WO_Template_Tasks","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"}, 2));
        sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
        Criteria crit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        // The bulk delete is still invoked when every task is completed, with an empty id array.
        if (!dobj.isEmpty()) {
            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            Iterator iter = dobj.getRows("TaskDetails");
            ArrayList<Long> taskIDsToBeDeleted = new ArrayList<Long>();
            while (iter.hasNext()) {
                Row taskRow = (Row) iter.next();
                if (!completedStatusIds.contains(taskRow.get("STATUSID"))) {
                    taskIDsToBeDeleted.add((Long) taskRow.get("TASKID"));
                }
            }
            
            // tasks not yet completed are removed through the bulk delete API
            InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI("requests/" + woId + "/tasks", EntityOperation.DELETE, taskIDsToBeDeleted.toArray(new Long[0]), null)
                .buildAndInvoke();
        }
    }

    public boolean validateAssociatedAssetsForRequester(Long userid) throws Exception{
        Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserId();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        boolean isRequester = "Requester".equals(userType);
        if(isRequester && loggedInUserID.equals(userid)){
            return true; //If the user is same as the requester, then the logged in user will be allowed as requester
        }
        else{
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
            // On-behalf-of access is considered only for requesters, and only when the global flag
            // is exactly "true".
            if("true".equals(isOboEnabled)&&isRequester){
                APIRequest  oboAllowedValuesRequest = SDPAPIUtil.invokeConvenienceOperation("user", userid, "/requests/on_behalf_of", EntityOperation.GET, null, userid, "allowed_values", null, false, false, false, false, null, false);
                JSONObject oboAllowedValues = ((AllowedValues) (Object) oboAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
                // JSONObject.NULL.equals also returns true for a Java null, so this guards against
                // both a null result and JSON null.
                if(!JSONObject.NULL.equals(oboAllowedValues) && oboAllowedValues.has("on_behalf_of")){
                    JSONArray oboArr = oboAllowedValues.optJSONArray("on_behalf_of");
                    // Any non-empty on_behalf_of list is enough. The specific entries are not
                    // checked against the logged-in user.
                    if(oboArr != null && oboArr.length() > 0){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int getTimeLimitForDeletingTrashedRequests(){
        try {
            int deletionTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETION_TIME_LIMIT", "TRASHED_REQUEST"));
            // Only 1 to 10 is accepted. Any other parsed value, such as 0 or 15, falls back to 1.
            if(deletionTimeLimit < 1 || deletionTimeLimit > 10){
                deletionTimeLimit = 1;
            }
            return deletionTimeLimit;
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching time limit for deleting trashed request So default value 1 is returned. : {0}",e);
            e.printStackTrace();
            return 1;
        }
    }


    public boolean validateAllowedRequesterForUser(Long requesterID) throws Exception{
        Long loggedInUserID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if(loggedInUserID.equals(requesterID)){
            return true; //If the user is same as the requester, then the logged in user will be allowed as requester
        }
        else{
            APIRequest  requesterAllowedValues=SDPAPIUtil.invokeAPICall("user", requesterID, EntityOperation.GET,null,null,false,null);
            // Non-null data from the user GET is taken as permission to use this requester.
            if(requesterAllowedValues.er.getData() != null){
                return true;
            }
        }
        return false;
    }

    public String SendAttachmentsToThirdParty(String auth, String attachments_url, Long reqId) throws Exception{
        // This prefix is always returned. With no attachments the result is just this text, with
        // neither list appended.
        String filesSentMessage = "Jira Attachments Status: ";
        String filesSent = "";
        String filesNotSent = "";
        // The credentials are UTF-8 encoded and then Base64 encoded to form the value after "Basic
        // " in the authorization header.
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));

        APIRequest request = SDPAPIUtil.invokeGetAPI("request",reqId,null,null,false,false,false,null);
        JSONObject requestJSON = request.result.getResultJSON(EntityOperation.GET).getJSONObject("request");
        JSONArray attachments = requestJSON.getJSONArray("attachments");
        int noOfAttachments = attachments.length();

        // A failure on one attachment does not stop the rest; each file lands in exactly one of
        // the two lists.
        for (int var = 0; var < noOfAttachments; var++) {
            boolean fileSent = false;
            String fileName = attachments.getJSONObject(var).getString("name");
            File filePath = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachments.getJSONObject(var).getLong("id"));
            try{
                fileSent = CommonUtil.getInstance().sendPostMultiPartData(attachments_url, filePath.toString(),"Basic "+new String(encodedAuth), true);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                // The temporary copy is deleted whether the upload succeeded or threw. A thrown
                // send leaves fileSent false, so that file is reported as failed.
                AttachmentAPIUtil.getInstance().deleteTmpFile(filePath);
            }
            if(fileSent){
                filesSent = filesSent + fileName +", ";
            }
            else{
                filesNotSent = filesNotSent + fileName +", ";
            }
        }
        if(filesSent.length()>0){
            // Drops the trailing ", " left by the loop, so "a.txt, b.txt, " becomes "a.txt,
            // b.txt".
            filesSent = filesSent.substring(0, filesSent.length()-2);
            filesSentMessage += "Attachments has been sent to JIRA : ("+filesSent+")";
        }
        if(filesNotSent.length()>0){
            // Same trimming as above, applied to the failed names.
            filesNotSent = filesNotSent.substring(0,filesNotSent.length()-2);
            filesSentMessage += "Failed Attachments : "+filesNotSent;
        }
        logger.log(Level.INFO,"filesSentMessage: {0}", filesSentMessage);
        return filesSentMessage;
    }

    public boolean checkIfTechnicianFieldIsPresent(String woId) throws Exception{
        Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woId.toString());
        // Requests without their own template are checked against the default template.
        if (templateId == null) {
            templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        }
        ArrayList<FieldDetail> fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null,templateId,   HdServiceDeskUtil.getInstance().getUserTypeFromCache(), woId,  "view", null);
        if(fdList!=null){
            Iterator<FieldDetail> fdIter = fdList.iterator();
            while(fdIter.hasNext()){
                FieldDetail fd = fdIter.next();
                // A position of -1 means the field is not placed on the template. The technician
                // field counts only when it is placed.
                if(fd.getPosition() != -1 && "OWNERID".equals(fd.getName())){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean getAssignTechIfApprovedValue(Long requestId, Long templateId, Long requesterID, Row templateRow) throws Exception{
        // Only the template row is read. The other parameters do not affect the result.
        boolean assignTechIfApproved = (boolean) templateRow.getBoolean("ASSIGNTECHIFAPPROVED");
        return assignTechIfApproved;
    }

    public void validateLinkRequestsForMSP(Long parentId, ArrayList<Long> linkedRequestIDs) throws Exception{

    }

    public DataObject getWODataForMerge(Long parentRequestID, Object[] woIDs)throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));

        // The parent is OR-ed in so its row comes back in the same DataObject even when it is not
        // among woIDs.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
        criteria = criteria.or(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentRequestID, 0));

        sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));

        sql.addSelectColumn(Column.getColumn("WorkOrder_Recipients",  "*"));
        sql.addJoin(new Join("WorkOrder", "WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        sql.addSelectColumn(Column.getColumn("WorkOrderAttachment",  "*"));
        sql.addJoin(new Join("WorkOrder", "WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        sql.addSelectColumn(Column.getColumn("WorkOrderStates",  "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",  "OWNERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",  "STATUSID"));
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));

        sql.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sql);
    }

    public void handleOldNotificationDesc(Long woId){
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
            sql.addJoin(new Join("Notify_WorkOrder","RequestNotification",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},2));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID"));

            Criteria criteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "OLD_CONV_ID"), null, 1));
            sql.setCriteria(criteria);

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            ArrayList<Long> oldNotificationIds = new ArrayList<>();
            ArrayList<Long> oldConversationId = new ArrayList<>();

            Iterator itr = dataObject.getRows("RequestNotification");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                String notificationType = (String) row.getString("NOTIFICATIONTYPE");
                // Conversation rows contribute their OLD_CONV_ID, and every other type contributes
                // its NOTIFICATIONID.
                if(notificationType.equalsIgnoreCase("conversation")){
                    oldConversationId.add((Long) row.getLong("OLD_CONV_ID"));
                }
                else{
                    oldNotificationIds.add((Long) row.getLong("NOTIFICATIONID"));
                }
            }
            // Once IS_COMPLETED is true, the old IDs are collected but nothing is queued or
            // marked. A missing value defaults to "false".
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
            if(!isDeletionDone){
                if(!oldNotificationIds.isEmpty()){
                    String insertQuery = SDArchiveUtil.getInstance().queryBuilder(oldNotificationIds);  //Adds the old notification ids to the temp table
                    SDQueryExecutor.execUpdate(insertQuery);
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldNotificationIds,"NotificationToDesc", "ATTACHMENTID","NOTIFICATIONID");
                }
                if(!oldConversationId.isEmpty()){
                    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldConversationId,"ConversationDescription", "ATTACHMENTID","CONVERSATIONID");
                }
            }
        } catch (Exception e){
            logger.log(Level.INFO, "Issue while adding the old notification id to temp table");
        }
    }

    public ArrayList getAllPendingStatus() throws Exception   {
        DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        ArrayList pendingStates = new ArrayList();
        // The pending condition is ISPENDING true and STATUSSTOPCLOCK false. Keep it identical to
        // the subquery in getPendingStatusCriteriaWithGC.
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        Criteria criteria1 = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0);
        criteria = criteria.and(criteria1);
        Iterator itr = statusDefDO.getRows("StatusDefinition", criteria);
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            pendingStates.add(row.get("STATUSID"));
        }
        return pendingStates;
    }

    public Criteria getPendingStatusCriteriaWithGC() throws Exception  {
        // The flag chooses between a database subquery and an in-memory ID list. A missing value
        // makes Boolean.valueOf return false, so the list path is used.
        if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IN_Subquery","QueryPerformance"))){
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
            subQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            statusCrit = statusCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
            subQuery.setCriteria(statusCrit);
            // Only this path applies the helpdesk criteria; the list path reads the cached status
            // definitions as they are.
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn statusColumn = new DerivedColumn("STATUSID",subQuery);
            return new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),statusColumn , 8);
        }
        else{
            ArrayList statusArray = getAllPendingStatus();
            // If no status is pending, the array passed here is empty.
            return new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusArray.toArray(), 8);
        }
    }

    public void setUnpickedStatus(Long woId, String unpickedStatus) {
        try{
            UpdateQueryImpl upSQL1 = new UpdateQueryImpl("WorkOrder_Queue");
            upSQL1.setUpdateColumn("UNPICKED_STATUS", getUnpickedStatus(unpickedStatus));
            Criteria c1 = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0);
            upSQL1.setCriteria(c1);
            DataAccessUtil.getInstance().update(upSQL1);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception in setUnpickedStatus for workorderID {0}",woId);
            e.printStackTrace();
        }
    }

}
