package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil
{

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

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

}
