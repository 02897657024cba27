package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

public class WorkOrderUtil
{
	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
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
			String [] tableNames = new String[]{};
			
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
}
