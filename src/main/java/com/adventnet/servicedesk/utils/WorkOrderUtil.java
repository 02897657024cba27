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

}
