/*
 * Removes technicians, turns them into requesters and moves configuration from one site to another
 * for the service desk admin area. It also checks what still refers to a site and sets up an
 * integration configuration from request headers. deleteTechnicians and
 * moveTechniciansAsRequesters are the two entry points. Each fans out to the private helpers,
 * which load or update rows matching a technician id list and, where a history table exists, write
 * a history row and a diff row next to each change in the same update. The site methods either
 * read SiteConfigSettings, portal user criteria and template rows to report references, or rewrite
 * SITEID and REFER_TO_SITE_ID from one site to another. The class keeps no state besides its
 * single instance, so data moves only through parameters, the database and the thread-local
 * request context.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.sdpod.v3api.utils.MemberUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDAdminOperationalUtil 
{
	private static final Logger LOGGER = Logger.getLogger(HDAdminOperationalUtil.class.getName());
	/**
	 * Created lazily by getInstance; the class has no other instance fields, so the one object is
	 * shared by all callers.
	 */
	private static HDAdminOperationalUtil util=null;
	  
	/**
	 * synchronized so two threads calling at once cannot both see null and build separate
	 * instances; later calls just return the stored one.
	 */
	public static synchronized HDAdminOperationalUtil getInstance() throws Exception {
		if(util==null){
			util = new HDAdminOperationalUtil();
		}
		return util;
	}
	  
	/**
	 * Private so that instances come only from getInstance.
	 */
	private HDAdminOperationalUtil() throws Exception {}
	
	/**
	 * Deletes the given technicians outright. User details under the "SDCrew" role go first. Then
	 * open ownership of requests, problems, changes, releases and tasks is cleared, and
	 * supervisor, approver, project, escalation and queue role links are dropped. Scheduled
	 * reports pass to userID. With isPortalDelete true, the reporting-to update and the device
	 * removal are skipped.
	 */
	public void deleteTechnicians(String[] techIdArray, Long userID, Boolean isPortalDelete) throws Exception {
		
		LOGGER.log(Level.INFO, "Inside deleteTechnicians for techs : {0}, performed by : {1}", new Object[]{techIdArray, userID});
		UserAdminUtil userUtil = UserAdminUtil.getInstance();
		
		String userName = null;
		if (ServiceDeskUtil.getInstance().getUserId() != null) {
			userName = ServiceDeskUtil.getInstance().getLoginName();
		} else {
			userName = "SYSTEM";
		}
		
		StringBuffer delBuf = new StringBuffer();
		String techName = "";
		// Long.valueOf parses every id here, so a non-numeric id throws NumberFormatException
		// before the system log entry and before any deletion.
		for(String techId:techIdArray){
			techName = techName+ServiceDeskUtil.getInstance().getUserName(Long.valueOf(techId));
		}
		
		delBuf.append("User ID : "+userID+" trying to delete Technician -");
		delBuf.append("techIDs: "+techIdArray);
		MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technicians", delBuf.toString(), "", 2, 3);

		ArrayList SDAdminList = userUtil.getUsersWithRole("SDAdmin");
		// A site admin may not delete any SDAdmin. A single such id aborts the whole call with
		// ServiceDeskException before anything is removed. Example: ids {"5","9"} where 9 is an
		// SDAdmin throws, and 5 is not deleted either.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && SDAdminList != null){
			String errorMsg = null;
			ArrayList<String> techIdArrayTemp = new ArrayList<String>();
			for(int i=0; i<techIdArray.length; i++){
				if(!SDAdminList.contains(techIdArray[i])){
					techIdArrayTemp.add(techIdArray[i]);
				}else{
					if(errorMsg == null){
						errorMsg = techIdArray[i];
					}else{
						errorMsg = "," + techIdArray[i];
					}
				}
			}
			if(errorMsg != null){
				throw new ServiceDeskException("SDSiteAdmin Not allowed to delete SDAdmin previllaged user"); 
			}
			// Reached only when no id was rejected, so the rebuilt array holds the same ids in the
			// same order.
			techIdArray = new String[techIdArrayTemp.size()];
			for(int i=0; i<techIdArrayTemp.size(); i++){
				techIdArray[i] = techIdArrayTemp.get(i);
			}
		}
		
		// Empty input returns here, after the system log entry has already been written.
		if((techIdArray == null) || (techIdArray.length <= 0)){
			return;
		}
		
		// Portal deletes leave reporting-to links and registered mobile devices alone; only a full
		// delete clears them.
		if(!isPortalDelete){
			userUtil.updateReportingto(techIdArray);
			removeRegisteredDevices(techIdArray);
		}

		userUtil.deleteUserDetails(techIdArray,"SDCrew", userID, isPortalDelete);
		removeRequestOwnership(techIdArray, userID);

		updateProblemTech(techIdArray);
		updateChangeTech(techIdArray);
		updateReleaseTech(techIdArray);
		// false selects the TaskUtil criteria for a full delete; moveTechniciansAsRequesters
		// passes true for the same helper.
		updateTaskTech(techIdArray, false);
		updateTaskTemplateTech(techIdArray);
		updateProjectMembers(techIdArray);
		updateSpaceSupervisors(techIdArray);
		updateFacilityServiceSupervisor(techIdArray);
		UserAPIUtil.getInstance().deleteUserApprovalMapping(techIdArray);
		// These three deletes remove project role, escalation and queue role rows for every listed
		// user. Unlike moveTechniciansAsRequesters, no escalation referenced by an approver
		// mapping is spared.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), techIdArray, 8));
		Criteria slaCrit = new Criteria(Column.getColumn("EscalateToN", "USERID"), techIdArray, 8);
		ResourcesUtil.getInstance().delete(slaCrit);
		Criteria grpRoleCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), techIdArray, 8);
		ResourcesUtil.getInstance().delete(grpRoleCrit);
		
		// Converted here because the report, notification, role and default portal steps below
		// take Long ids.
		Long[] techIds = getAsLong(techIdArray);
		moveScheduledReportsOwnership(techIds, userID);
		deleteCustomNotificationActions(techIds);
		// Role and default portal are removed with one call per technician.
		for(Long techID: techIds){
			UserAPIUtil.getInstance().deleteUserRole(techID);
			MDHSettings.getInstance().removeUserDefaultPortal(techID);
		}
		LOGGER.log(Level.INFO, "Technicians deleted successfully!!!");
	}
	
	/**
	 * Narrows a technician id list to the ids the logged-in user may act on. The system user with
	 * the migrate_techWithoutRole transient flag set on the current API request gets the array
	 * back unchanged, as does an SDAdmin. An SDSiteAdmin gets it with SDAdmin ids removed, which
	 * is logged rather than thrown. Anyone else gets ServiceDeskException. Example: a site admin
	 * passing {"5","9"} where 9 is an SDAdmin gets {"5"} and a SEVERE log naming 9.
	 */
	public String[] getAllowedTechnicians(String[] techIdArray, Long userId) throws Exception{
		LOGGER.log(Level.INFO, "Going to verify the current logged user credential for technician operation.");
		String errorMsg = null;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			// A missing transient value counts as false; a present one must be a Boolean or the
			// cast fails.
			Boolean migrate_techWithoutRole = (apiRequest.getTransientValue("migrate_techWithoutRole") == null) ? false :((Boolean)apiRequest.getTransientValue("migrate_techWithoutRole")).booleanValue();
			if(migrate_techWithoutRole && ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
				return techIdArray;
			}
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			return techIdArray;
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
			ArrayList sdAdminList = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");
			ArrayList<String> techIdArrayTemp = new ArrayList<String>();
			// When the SDAdmin list is null, the array is returned unfiltered.
			if(sdAdminList != null){
				for(int i=0; i<techIdArray.length; i++){
					if(!sdAdminList.contains(techIdArray[i])){
						techIdArrayTemp.add(techIdArray[i]);
					}else{
						if(errorMsg == null){
							errorMsg = techIdArray[i];
						}else{
							// errorMsg gathers every rejected id comma-separated, e.g. "9,12", for
							// the log and system log text.
							errorMsg = errorMsg + "," + techIdArray[i];
						}
					}
				}
				techIdArray = new String[techIdArrayTemp.size()];
				for(int i=0; i<techIdArrayTemp.size(); i++){
					techIdArray[i] = techIdArrayTemp.get(i);
				}
			}
			if(errorMsg != null){
				String message = "Since currently logged in technician does not have SDAdmin role, cannot operate on the SDAdmin technician list : " + errorMsg;
				LOGGER.log(Level.SEVERE, message);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technicians", message, "", 2, 2);
			}
			return techIdArray;
		}
		// Reached only by callers with neither role; the message is both logged and thrown.
		String message = "Technician does not have permission to operate on other technicians."
				+ "  Only SDAdmin or SDSiteAdmin technician can operate on other technicians" ;
		LOGGER.log(Level.SEVERE, message);
		throw new ServiceDeskException(message);
	}
	
    /**
     * Loads the AaaUser rows for the ids together with their AaaLogin rows (joined on USER_ID) and
     * AaaAccount rows (joined on LOGIN_ID), all in one DataObject. moveTechniciansAsRequesters
     * reads USER_ID from the user rows and ACCOUNT_ID from the account rows.
     */
    public DataObject getTechniciansData(Long[] techIdArray) throws Exception
	{
		SelectQuery sq= new SelectQueryImpl(new Table("AaaUser"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		String[] user_id={"USER_ID"};
		Join j1=new Join("AaaUser","AaaLogin",user_id,user_id,1);
		sq.addJoin(j1);
		String[] login_id={"LOGIN_ID"};
		Join j2=new Join("AaaLogin","AaaAccount",login_id,login_id,1);
		sq.addJoin(j2);
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),techIdArray,8);
		sq.setCriteria(criteria);
		DataObject dobj = ResourcesUtil.getInstance().get(sq);
		return dobj;
	}
	
    /**
     * Returns a list holding the ROLE_ID of the SDGuest role, or an empty list when no such role
     * row exists. Only the first AaaRole row is read, so the list has at most one entry.
     */
    public ArrayList getRequesterRoles() throws Exception
	{
		ArrayList al=new ArrayList();
		String roleName="SDGuest";	   
		Criteria criteria = new Criteria(Column.getColumn("AaaRole","NAME"),roleName,2,false);
		DataObject dobj = ResourcesUtil.getInstance().get("AaaRole",criteria);

		if(!dobj.isEmpty())
		{
			Row roleRow=dobj.getRow("AaaRole");
			Long roleId=(Long) roleRow.get("ROLE_ID");
			al.add(roleId);
		}
		return al;
	}
    
	/**
	 * Resets each account's service desk roles to the requester role. Every SDAuthorizedRole row
	 * of the accounts is deleted, then one row per account with the SDGuest role id is added.
	 * Outside an MDH setup, the accounts' SDOrgAdmin AaaAuthorizedRole rows are also deleted. An
	 * empty role list throws ServiceDeskException before anything changes.
	 */
	public void setRequesterRole(Long[] accountIds) throws Exception
	{
		Long roleId;
		DataObject authDO;
		Row sd_AuthRole;
		ArrayList al=getRequesterRoles();
		if(!al.isEmpty())
		{
			authDO = ResourcesUtil.getInstance().constructDataObject();
			for(int j=0;j<al.size();j++)
			{
				roleId=(Long) al.get(j);
				Criteria sdDeleteCriteria = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accountIds, 8);
				// Deletes reach the database at once inside the loop, while the new rows collect
				// in authDO and are written together at the end, so the inserts always follow the
				// deletes.
				ResourcesUtil.getInstance().delete(sdDeleteCriteria);

				if(!MDHSettings.getInstance().isMDHSetup()){
					Criteria cri = new Criteria(new Column("AaaAuthorizedRole", "ACCOUNT_ID"),accountIds, 8);
					cri = cri.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),UserAdminUtil.getInstance().getRoleId("SDOrgAdmin"),0));
					ResourcesUtil.getInstance().delete(cri);
				}

				// Example: accounts {101,102} with role id 4 give two new rows, (101,4) and
				// (102,4).
				for(int i=0;i<accountIds.length;i++)
				{
					sd_AuthRole= new Row("SDAuthorizedRole");
					sd_AuthRole.set("ACCOUNT_ID", accountIds[i]);
					sd_AuthRole.set("ROLE_ID", roleId);
					authDO.addRow(sd_AuthRole);
				}
			}
			ResourcesUtil.getInstance().add(authDO);
		}
		else
		{
			String message = "SDGuest role does not exist in the application.";
			LOGGER.log(Level.SEVERE, message);
			throw new ServiceDeskException(message);
		}
	}

    /**
     * Clears TECHNICIANID on every request template row that names one of the ids, in one update
     * query with no history kept.
     */
    public void updateIncidentTemplateSetting(Long[] techIdArray) throws Exception{
		LOGGER.log(Level.INFO, "Going to update Incident template setting Technicianid as null.");
		UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_Fields");
		updateQuery.setUpdateColumn("TECHNICIANID", (Long)null);
		Criteria techcrit = new Criteria(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"), techIdArray, 8);
		updateQuery.setCriteria(techcrit);
		ResourcesUtil.getInstance().update(updateQuery);
	}

    /**
     * Sets OWNERID in SWorkOrderStates to null wherever it matches one of the ids, in one update
     * query with no history kept.
     */
    public void updatePMTemplateSetting(Long[] techIdArray) throws Exception{
		LOGGER.log(Level.INFO, "Going to update Preventive maintenance template setting Technicianid as null.");
		UpdateQuery updateQuery = new UpdateQueryImpl("SWorkOrderStates");
		updateQuery.setUpdateColumn("OWNERID", (Long)null);
		Criteria techcrit = new Criteria(Column.getColumn("SWorkOrderStates", "OWNERID"), techIdArray, 8);
		updateQuery.setCriteria(techcrit);
		ResourcesUtil.getInstance().update(updateQuery);
	}
    
    /**
     * Turns technicians into requesters. First the id list is narrowed by getAllowedTechnicians.
     * Then the accounts get the SDGuest role and each user is converted via changeCiType. Open
     * work is unassigned with history; template defaults, escalations and queue roles are cleared;
     * reports pass to userId; and chat and integration data are cleaned per user. Unlike
     * deleteTechnicians, user records remain and project membership is not touched.
     */
    public void moveTechniciansAsRequesters(String[] techIdArray, Long userId) throws Exception{
		LOGGER.log(Level.INFO, "Move techs to requesters performed by userId: {0}", String.valueOf(userId));
		StringBuffer sb = new StringBuffer();
		// May shrink the list, or throw for callers without SDAdmin or SDSiteAdmin, so every later
		// step sees only permitted ids.
		techIdArray = getAllowedTechnicians(techIdArray, userId);
		if(techIdArray == null || techIdArray.length==0){
			LOGGER.log(Level.INFO, "Since the technician list is empty, going to return half way itself.");
			return;
		}
		// Long ids serve the DataObject query and the template and report updates; the String
		// array still serves the criteria-based helpers.
		Long[] techIdArrayLong = getAsLong(techIdArray);
		DataObject dobj =getTechniciansData(techIdArrayLong);
		ArrayList userArray = new ArrayList();
		ArrayList accountArray = new ArrayList();
		ArrayList loginArray = new ArrayList();
		int loginTechCount = dobj.containsTable("AaaLogin") ? dobj.size("AaaLogin") : 0;
		sb.append("Operation performed by userID:").append(String.valueOf(userId)).append(". ");
		sb.append("Technicians going to be moved as requester ids are :");
		// Builds the audit text with ids comma-separated in row order, e.g. "...ids are :7, 9".
		if(!dobj.isEmpty())
		{
			Iterator iter=dobj.getRows("AaaUser");
			Row row=null;
			int i=0;
			while(iter.hasNext())
			{
				row=(Row)iter.next();
				Long userIdTemp=(Long)row.get("USER_ID");
				userArray.add(userIdTemp);
				String name = (String) row.get("FIRST_NAME");
				if(i!=0){
					sb.append(", ").append(String.valueOf(userIdTemp));
				}else{
					sb.append(String.valueOf(userIdTemp));
				}
				i++;
			}
			// Only ACCOUNT_ID values are passed on to the role change; each account row also
			// yields its LOGIN_ID.
			iter=dobj.getRows("AaaAccount");
			while(iter.hasNext())
			{
				row=(Row)iter.next();
				Long accountId=(Long)row.get("ACCOUNT_ID");
				accountArray.add(accountId);
				Long loginId=(Long)row.get("LOGIN_ID");
				loginArray.add(loginId);
			}
		}
		// The audit entry is written before any change, so it lists the ids even if a later step
		// fails.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technicians", sb.toString(), "", 2, 2);
		if((techIdArray == null) || (techIdArray.length <= 0)){
			return;
		}
		// Without account rows there is no role change, but the clean-up below still runs.
		if(!accountArray.isEmpty())
		{
			Long[] accountIds=new Long[accountArray.size()];
			accountIds=(Long[]) accountArray.toArray(accountIds);
			setRequesterRole(accountIds);
		}

		changeCiType(techIdArray,null);
		removeRequestOwnership(techIdArray, userId);
		updateProblemTech(techIdArray);
		updateChangeTech(techIdArray);
		updateReleaseTech(techIdArray);
		updateTaskTech(techIdArray, true);
		updateTaskTemplateTech(techIdArray);
		updateSpaceSupervisors(techIdArray);
		updateFacilityServiceSupervisor(techIdArray);
		updateIncidentTemplateSetting(techIdArrayLong);
		updatePMTemplateSetting(techIdArrayLong);
		
		// Escalation entries that are referenced by approver mappings are kept
		Criteria slaCrit = new Criteria(Column.getColumn("EscalateToN", "USERID"), techIdArray, 8);
		// The subquery lists the ESCALATETOID values of these users' escalations that also have a
		// row in the approver mapping table. The mapping table depends on the license:
		// TempAccToApproveMapping under an MSP license, ServiceApproverMapping otherwise.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("EscalateToN"));
		sql.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
		String approveMappingTable = ServiceDeskUtil.isMSPLicense() ? "TempAccToApproveMapping" : "ServiceApproverMapping";
		sql.addJoin(new Join("EscalateToN", approveMappingTable, new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, 2));
		sql.setCriteria(new Criteria(Column.getColumn("EscalateToN", "USERID"), techIdArray, 8));
		DerivedColumn approvalEscalateIds = new DerivedColumn("ESCALATETOID", sql);
		slaCrit = slaCrit.and(Column.getColumn("EscalateToN", "ESCALATETOID"), approvalEscalateIds, 9);
		ResourcesUtil.getInstance().delete(slaCrit);
		Criteria grpRoleCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), techIdArray, 8);
		ResourcesUtil.getInstance().delete(grpRoleCrit);
		moveScheduledReportsOwnership(techIdArrayLong, userId);
		// SMS mail ids are cleared only outside an MDH setup.
		if(!MDHSettings.getInstance().isMDHSetup()){
			removeTechnicianSmsId(userArray);
		}
		
		// Each user's chat and integration clean-up sits in its own try, so a failure for one user
		// is printed and the loop goes on. removeUserDefaultPortal is outside the try and runs
		// even then.
		for(int i=0; i<userArray.size(); i++){
			try{
				// The user's groups are read first because the support group chat removal takes
				// that list.
				ArrayList userGroupList = TechQueueMappingUtil.getInstance().getGroupsForTechnician((Long) userArray.get(i));

				ChatUtil.getInstance().delUserFromSupportGroupChats((Long) userArray.get(i), userId, userGroupList);
				ChatUtil.getInstance().delUserFromFluidGroupChats((Long) userArray.get(i), userId);
				ChatUtil.getInstance().delUserFromCollaboratorsChat((Long) userArray.get(i), userId);
				ChatUtil.getInstance().closeRequesterChatsforTheUser((Long) userArray.get(i));

				Long technicianId = (Long)userArray.get(i);
	            // Drops the integration field data of type "user" stored under this technician's
	            // id.
	            IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", technicianId.toString());
			  
			}catch (Exception e){
				e.printStackTrace();
			}
			MDHSettings.getInstance().removeUserDefaultPortal((Long) userArray.get(i));
		}
		LOGGER.log(Level.INFO, "Technicians successfully moved as requesters.");
	}
    
	/**
	 * Sets SMSMAILID to null for all given users in one update; a null or empty list changes
	 * nothing.
	 */
	private void removeTechnicianSmsId(ArrayList userArray)throws Exception{
		if(userArray != null && userArray.size()>0){
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("SDUser");
			updateQuery.setUpdateColumn("SMSMAILID", (String)null);
			Criteria techcrit = new Criteria(Column.getColumn("SDUser", "USERID"), userArray.toArray(), 8);
			updateQuery.setCriteria(techcrit);
			ResourcesUtil.getInstance().update(updateQuery);
		}
	}
	
	/**
	 * Converts each id with new Long and calls moveTechToRequester on it. A non-numeric id throws
	 * NumberFormatException and stops the loop, with earlier ids already converted.
	 */
	public void changeCiType(String[] technicianID, String ciType) throws Exception {
		for (int i = 0; i < technicianID.length; i++) {
			Long techId = new Long(technicianID[i]);
			UserAdminUtil.getInstance().moveTechToRequester(techId);
		}
	}
    
	/**
	 * Unassigns the technicians' requests whose status is not among the completed statuses. Each
	 * request gets a DISSOCIATED history row and an OWNERID diff row holding the old owner. All
	 * changes go out in one update, and the returned DataObject is what DataRecorder records.
	 */
	private void removeRequestOwnership(String[] techIdArray, Long userID) throws Exception{
		// One timestamp is shared by every history row written in this call.
		long createdTime = System.currentTimeMillis();
		Row wos = null;
		// Passing true to getCompletedStatusIDs fixes which statuses count as completed; requests
		// in any of them keep their owner.
		ArrayList statusIds=StatusUtil.getInstance().getCompletedStatusIDs(true);
		Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), techIdArray, 8);
		Criteria tec = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),statusIds.toArray(), 9);
		techcrit = techcrit.and(tec);
		DataObject wotech = DataAccessUtil.getInstance().get("WorkOrderStates", techcrit);
		Iterator it = wotech.getRows("WorkOrderStates");
		wos = new Row("WorkOrderStates");
		while (it.hasNext()) {
			Row historyRow = new Row("WorkOrderHistory");
			wos = (Row) it.next();
			wos.set("OWNERID", (Long)null);
			// The diff row copies HISTORYID from the history row just built, which ties the two
			// rows together inside the same DataObject.
			historyRow.set("WORKORDERID", wos.get("WORKORDERID"));
			historyRow.set("OPERATIONOWNERID", new Long(1));
			historyRow.set("OPERATION", "DISSOCIATED");
			historyRow.set("OPERATIONTIME", new Long(createdTime));
			Row historyRowDiff = new Row("WorkOrderHistoryDiff");
			historyRowDiff.set("HISTORYID", historyRow.get("HISTORYID"));
			historyRowDiff.set("COLUMNNAME", "OWNERID");
			// getOriginalValue still returns the owner from before the null set above. It is
			// non-null because the criteria matched on it.
			historyRowDiff.set("PREV_VALUE", wos.getOriginalValue("OWNERID").toString());
			historyRowDiff.set("CURRENT_VALUE", null);
			wotech.updateRow(wos);
			wotech.addRow(historyRow);
			wotech.addRow(historyRowDiff);

		}
		wotech = ResourcesUtil.getInstance().update(wotech);
		
		// Record deletion of owner in request
		DataRecorder.getInstance().recordModifiedEntity(wotech, "Request", "WorkOrderStates","WORKORDERID");
	}
    
    /**
     * Unassigns problems whose status is not the "Closed" status id. ProblemAndChangeUtil builds
     * the history row and an OWNERID diff row whose new value is an empty string. All rows are
     * saved in one update at the end.
     */
    private void updateProblemTech(String[] techId) throws Exception{
	Long statusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
	Criteria techcrit = new Criteria(Column.getColumn("Problem", "OWNERID"), techId, 8);
	Criteria tec = new Criteria(Column.getColumn("Problem", "STATUSID"),statusID, 1);
	techcrit=techcrit.and(tec);
	DataObject probtech = DataAccessUtil.getInstance().get("Problem", techcrit);
	Iterator it= probtech.getRows("Problem");
	Row probRow = new Row("Problem");
	while(it.hasNext()){
	    LOGGER.log(Level.INFO, "hiiiiii");
	    probRow=(Row)it.next();
	    probRow.set("OWNERID", (Long)null);
		Long probId = (Long) probRow.get("PROBLEMID");
		Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(probId, new Long(1), "Update", "Problem");
		Row historyDiffRow =ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "OWNERID", probRow.getOriginalValue("OWNERID").toString(), "", "Problem");
	    probtech.updateRow(probRow);
	    probtech.addRow(historyRow);
		probtech.addRow(historyDiffRow);
	}
	probtech = ResourcesUtil.getInstance().update(probtech); 
    }
    
    /**
     * Unassigns changes whose stage is neither "Completed" nor "Rejected" and writes a
     * TECHNICIANID history and diff row per change. Example: a change at the Completed stage keeps
     * its technician; one in any other stage loses it.
     */
    private void updateChangeTech(String[] techId) throws Exception{
    Long statusID=SDUtil.getInstance().getStageID("Completed");
    Long rejID=SDUtil.getInstance().getStageID("Rejected");
	Criteria techcrit = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"), techId, 8);
	Criteria completed =new Criteria(Column.getColumn("ChangeDetails", "STAGEID"),statusID, 1);
	Criteria rejected=new Criteria(Column.getColumn("ChangeDetails", "STAGEID"),rejID, 1);
	completed=completed.and(rejected);
	techcrit=techcrit.and(completed);
	DataObject probtech = DataAccessUtil.getInstance().get("ChangeDetails", techcrit);
	Iterator it= probtech.getRows("ChangeDetails");
	Row probRow = new Row("ChangeDetails");
	while(it.hasNext()){
	    probRow=(Row)it.next();
	    probRow.set("TECHNICIANID", (Long)null);
	    Long chanId=(Long)probRow.get("CHANGEID");
	    Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(chanId, new Long(1), "Update","Change");
	    Row HistoryDiffRow = ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "TECHNICIANID",probRow.getOriginalValue("TECHNICIANID").toString(),"","Change");
	    probtech.updateRow(probRow);
	    probtech.addRow(historyRow);
	    probtech.addRow(HistoryDiffRow);
	}
	probtech = ResourcesUtil.getInstance().update(probtech); 
	}

    /**
     * Unassigns releases that are not in the Completed or Rejected stage, removes a release
     * engineer role mapping for each such release, and writes history through ReleaseUtil.
     */
    private void updateReleaseTech(String[] techId) throws Exception{
	Long statusID=SDUtil.getInstance().getStageID("Completed");
	Long rejID=SDUtil.getInstance().getStageID("Rejected");
	Criteria techcrit = new Criteria(Column.getColumn("ReleaseDetails", "TECHNICIANID"), techId, 8);
	Criteria completed =new Criteria(Column.getColumn("ReleaseDetails", "STAGEID"),statusID, 1);
	Criteria rejected=new Criteria(Column.getColumn("ReleaseDetails", "STAGEID"),rejID, 1);
	completed=completed.and(rejected);
	techcrit=techcrit.and(completed);
	DataObject reltech = DataAccessUtil.getInstance().get("ReleaseDetails", techcrit);
	Iterator it= reltech.getRows("ReleaseDetails");
	Row relRow = new Row("ReleaseDetails");	
		// All release engineer mappings are loaded once up front and then looked up per release in
		// memory, instead of one query per release.
		SelectQuery roleSubQuery = new SelectQueryImpl(Table.getTable("ReleaseRoleUserMapping"));
		roleSubQuery.addJoin(new Join("ReleaseRoleUserMapping","ReleaseRoles",new String[] {"ROLEID"},new String[] {"ROLEID"},1));
		Criteria relEngineersCrit = new Criteria(Column.getColumn("ReleaseRoles", "INTERNALNAME"),
				ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),0);
		roleSubQuery.setCriteria(relEngineersCrit);
		roleSubQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "*"));
		DataObject relRoleTech = DataAccessUtil.getInstance().get(roleSubQuery);
	while(it.hasNext()){
		relRow=(Row)it.next();
		relRow.set("TECHNICIANID", (Long)null);
		Long relId=(Long)relRow.get("RELEASEID");
		Criteria relEngineerCrit = new Criteria(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"),relId,0);
		// getRow gives back a single row, so at most one engineer mapping per release is removed;
		// a release without one is skipped.
		Row relRoleTechRow = relRoleTech.getRow("ReleaseRoleUserMapping",relEngineerCrit);
		if(relRoleTechRow!=null) {
		relRoleTech.deleteRow(relRoleTechRow);
		}
		Row historyRow = ReleaseUtil.getInstance().createHistoryRow(relId,new Long(1), "Update");
		Row HistoryDiffRow = ReleaseUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "TECHNICIANID",relRow.getOriginalValue("TECHNICIANID").toString(),"");
				reltech.updateRow(relRow);
				reltech.addRow(historyRow);
				reltech.addRow(HistoryDiffRow);
	}
	// Role mappings are saved before the release rows; both DataObjects were changed in the loop
	// above.
	ResourcesUtil.getInstance().update(relRoleTech);
	reltech = ResourcesUtil.getInstance().update(reltech); 
	}
    
    /**
     * Unassigns tasks owned by the ids that also match TaskUtil's criteria for changingToUser,
     * then clears MARKEDTECHNICIAN under the same extra criteria. No task history is written.
     */
    private void updateTaskTech(String[] techId, boolean changingToUser) throws Exception{
    Criteria criteria = TaskUtil.getInstance().getCriteriaForOwnerUpdate(changingToUser);
	Criteria techcrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), techId, 8);
	techcrit = techcrit.and(criteria);
	DataObject probtech = DataAccessUtil.getInstance().get("TaskDetails", techcrit);
	Iterator it= probtech.getRows("TaskDetails");
	Row probRow = new Row("TaskDetails");
		while(it.hasNext()){
			probRow=(Row)it.next();
			probRow.set("OWNERID", (Long)null);
			probtech.updateRow(probRow);
		}
	probtech = ResourcesUtil.getInstance().update(probtech);
	updateMarkedTaskTech(techId, criteria);
    }
    
    /**
     * Uses a single update query rather than loading rows; SDPAPIUtil.mergeCriteria combines the
     * id match with the TaskUtil criteria passed in.
     */
    private void updateMarkedTaskTech(String[] techId, Criteria criteria) throws Exception{
    	Criteria updateMarkedTechCrit = new Criteria(Column.getColumn("TaskDetails", "MARKEDTECHNICIAN"), techId, 8);
    	updateMarkedTechCrit = SDPAPIUtil.mergeCriteria(updateMarkedTechCrit, criteria);
    	UpdateQuery updateMarkedTech = new UpdateQueryImpl("TaskDetails");
    	updateMarkedTech.setUpdateColumn("MARKEDTECHNICIAN", (Long)null);
    	updateMarkedTech.setCriteria(updateMarkedTechCrit);
    	ResourcesUtil.getInstance().update(updateMarkedTech);
    }
    
    /**
     * Clears OWNERID and then MARKEDTECHNICIAN on task templates that match the ids, with no
     * status filter, in two update queries.
     */
    private void updateTaskTemplateTech(String techId[])throws Exception{
	UpdateQueryImpl updateQuery=new UpdateQueryImpl("TaskTemplateDetails");
	updateQuery.setUpdateColumn("OWNERID", (Long)null);
	Criteria techcrit = new Criteria(Column.getColumn("TaskTemplateDetails", "OWNERID"), techId, 8);
	updateQuery.setCriteria(techcrit);
	ResourcesUtil.getInstance().update(updateQuery);
	updateTaskTemplateMarkedTech(techId);
    }
    
    private void updateTaskTemplateMarkedTech(String[] techId) throws Exception {
    	UpdateQueryImpl updateQuery = new UpdateQueryImpl("TaskTemplateDetails");
    	updateQuery.setUpdateColumn("MARKEDTECHNICIAN", (Long)null);
    	Criteria techcrit = new Criteria(Column.getColumn("TaskTemplateDetails", "MARKEDTECHNICIAN"), techId, 8);
    	updateQuery.setCriteria(techcrit);
    	ResourcesUtil.getInstance().update(updateQuery);
    }
    
    /**
     * Removes the technicians as space supervisors. The mapping rows are deleted, not nulled, and
     * each gets an "edit" history row and a "supervisors" diff row. The old value is wrapped in
     * brackets, so supervisor 42 is recorded as "[42]".
     */
    private void updateSpaceSupervisors(String[] techIdArray) throws Exception{
		long createdTime=System.currentTimeMillis();
		Criteria supervisorsCrit=new Criteria(Column.getColumn("SpaceToSupervisorMapping", "SUPERVISORID"), techIdArray , 8);
		DataObject spaceSupervisor=DataAccessUtil.getInstance().get("SpaceToSupervisorMapping",supervisorsCrit);
		Iterator it=spaceSupervisor.getRows("SpaceToSupervisorMapping");
		Row supervisorRow=new Row("SpaceToSupervisorMapping");
		while(it.hasNext()){
	    	supervisorRow=(Row)it.next();
		  	Row historyRow=new Row("CustomModuleSpaceHistory");
		  	historyRow.set("CUSTOMMODULEINSTANCEID", supervisorRow.get("SPACEID"));
		    historyRow.set("OPERATIONOWNERID", new Long(1));
		    historyRow.set("OPERATION", "edit");
		    historyRow.set("OPERATIONTIME", new Long(createdTime));
		    Row historyDiffRow=new Row("CustomModuleSpaceHistoryDiff");
		    historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		    historyDiffRow.set("COLUMNNAME", "supervisors");
		    historyDiffRow.set("PREV_VALUE", "["+supervisorRow.get("SUPERVISORID").toString()+"]");
		    historyDiffRow.set("CURRENT_VALUE", null);
		    spaceSupervisor.addRow(historyRow);
		    spaceSupervisor.addRow(historyDiffRow);
	   	}
		// The delete comes after the loop, which needs each row's SUPERVISORID for the diff. The
		// removal and the history rows are then written in one update.
		spaceSupervisor.deleteRows("SpaceToSupervisorMapping",supervisorsCrit);
		spaceSupervisor=ResourcesUtil.getInstance().update(spaceSupervisor);		
    }
	
	/**
	 * Nulls SUPERVISOR on facility service rows that name one of the technicians. Each row gets an
	 * "edit" history row and a "supervisor" diff row carrying the previous id, and all are saved
	 * in one update.
	 */
	private void updateFacilityServiceSupervisor(String[] techIdArray) throws Exception{
		long createdTime=System.currentTimeMillis();
		Criteria supervisorCrit=new Criteria(Column.getColumn("CustomModuleInstanceService", "SUPERVISOR"), techIdArray , 8);
		DataObject facServiceSupervisor=DataAccessUtil.getInstance().get("CustomModuleInstanceService",supervisorCrit);
		Iterator it=facServiceSupervisor.getRows("CustomModuleInstanceService");
		Row supervisorRow=new Row("CustomModuleInstanceService");
		while(it.hasNext()){
	    	supervisorRow=(Row)it.next();
	    	supervisorRow.set("SUPERVISOR", (Long)null);
		  	Row historyRow=new Row("CustomModuleFacilityServiceHistory");
		  	historyRow.set("CUSTOMMODULEINSTANCEID",supervisorRow.get("CUSTOMMODULEINSTANCEID"));
		    historyRow.set("OPERATIONOWNERID",new Long(1));
		    historyRow.set("OPERATION","edit");
		    historyRow.set("OPERATIONTIME",new Long(createdTime));
		    Row historyDiffRow=new Row("CustomModuleFacilityServiceHistoryDiff");
		    historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		    historyDiffRow.set("COLUMNNAME", "supervisor");
		    historyDiffRow.set("PREV_VALUE", supervisorRow.getOriginalValue("SUPERVISOR").toString());
		    historyDiffRow.set("CURRENT_VALUE", null);
			facServiceSupervisor.updateRow(supervisorRow);
		    facServiceSupervisor.addRow(historyRow);
		    facServiceSupervisor.addRow(historyDiffRow);
		}
		facServiceSupervisor=ResourcesUtil.getInstance().update(facServiceSupervisor);
	}
    
    /**
     * Deletes the MobileNotifications rows of the given user ids.
     */
    public void removeRegisteredDevices(String[] techIDs) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("MobileNotifications", "USERID"), techIDs, 8);
		ResourcesUtil.getInstance().delete(crit);
	}

    /**
     * Marks the users' project memberships inactive instead of deleting them, then removes the
     * users from project templates through MemberUtil.
     */
    public void updateProjectMembers(String[] userId) throws Exception{
	UpdateQueryImpl updateQuery = new UpdateQueryImpl("ProjectMembers");
	updateQuery.setUpdateColumn("ISACTIVE", false);
	Criteria techcrit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 8);
	updateQuery.setCriteria(techcrit);
	ResourcesUtil.getInstance().update(updateQuery);
	MemberUtil.getInstance().removeMembersFromProjectTemplate(userId);
    }
    
    /**
     * Parses each id into a Long in order, e.g. {"3","15"} gives {3,15}. A null or non-numeric
     * entry throws NumberFormatException.
     */
    public Long[] getAsLong(String[] idstr) {
		Long[] longid = new Long[idstr.length];
		for (int i = 0; i < idstr.length; i++) {
			Long l = new Long(idstr[i]);
			longid[i] = l;
		}
		return longid;
    }
    
    /**
     * Hands scheduled reports owned by the technicians over to userID. It reads each report's task
     * id, subject and owner FIRST_NAME through a table model and logs one line per report. It then
     * updates OWNERID with the same criteria and copies the text to the system log. When the
     * technicians own no reports, nothing is updated or logged.
     */
    public void moveScheduledReportsOwnership(Long[] techIdArray, Long userID) throws Exception{
    	LOGGER.log(Level.INFO, "Going to update the scheduled reports ownership (if any)");
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
    	sq.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID"));
    	sq.addSelectColumn(Column.getColumn("ReportScheduleTask", "SUBJECT"));
    	sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
    	
    	// The AaaUser join only supplies the owner's name for the log text.
    	Join j1 = new Join("ReportScheduleTask", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, 2);
    	sq.addJoin(j1);
    	
    	Criteria criteria = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), techIdArray, 8);
    	sq.setCriteria(criteria);
    	
    	Range range = new Range(1, 0);
    	DataAccessUtil.setRangeWithSort(sq, range, new SortColumn[]{new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true)});
    	
    	// getTableModel runs the query; a null model means no change is made.
    	CVTableModelImpl model = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel (sq);
    	if(model != null){
    		long count = model.getTotalRecordsCount();
    		if(count > 0){
    			StringBuffer sb = new StringBuffer();
    			sb.append("The following scheduled report ownership will be changed : \n");
    			// Reads rows 0 to count-1 of the model, with columns in select order: task id,
    			// subject, name. Example line: "(+) TaskId : 12, Owner : tech1, Title : Weekly".
    			for(int i=0; i<count; i++){
    				Long taskId = (Long) model.getValueAt(i, 0);
    				String subject = (String) model.getValueAt(i, 1);
    				String name = (String) model.getValueAt(i, 2);
    				sb.append("(+) TaskId : ").append(taskId).append(", Owner : ").append(name).append(", Title : ").append(subject).append("\n");
    			}
    			String logMessage = sb.toString();
    			LOGGER.log(Level.INFO, logMessage);
    			
    			UpdateQuery uq = new UpdateQueryImpl("ReportScheduleTask");
    			uq.setUpdateColumn("OWNERID", userID);
    			uq.setCriteria(criteria);
    			ResourcesUtil.getInstance().update(uq);
    			
    			ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", logMessage, "", 2, 2);
    		}
    	}
    	
    }
    
    /**
     * Deletes every WF_Notify_Users row of the given user ids.
     */
    public void deleteCustomNotificationActions(Long[] userIdArray) throws Exception{
    	Criteria rlcDeleteCriteria = new Criteria(Column.getColumn("WF_Notify_Users", "USERID"), userIdArray, 8);
		ResourcesUtil.getInstance().delete(rlcDeleteCriteria);
    }
    /**
     * Dispatches a site move by entity name. Any name starting with "refer_" goes to
     * update_ReferringConfig_Site, which itself accepts only two exact names. "move_pm_task_to"
     * and "move_template_to" go to the PM task and template moves, and any other name throws.
     */
    public void moveEntityToAnotherSite(String entityName,Long fromSiteID,Long toSiteID) throws Exception{
    	if(entityName.startsWith("refer_")) update_ReferringConfig_Site(entityName, fromSiteID, toSiteID);
    	else if(entityName.equals("move_pm_task_to")) updatePMTaskSite(fromSiteID, toSiteID);
    	else if(entityName.equals("move_template_to")) updateTemplateSite(fromSiteID, toSiteID);
    	else throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");	
    }

	/**
	 * Only builds the query, selecting SWorkOrder.WORKORDERID under the given criteria; the caller
	 * runs it.
	 */
	public SelectQuery getPMtaskSiteAssociation(Criteria crt){
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
		sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
		sql.setCriteria(crt);
		return sql;
	}

	/**
	 * Existence check: the range caps the result, and containsTable is true only when at least one
	 * matching work order came back.
	 */
	public Boolean isPMTaskAssociated(Long siteID) throws Exception{
		Criteria siteCriteria = new Criteria(Column.getColumn("SWorkOrder","SITEID"), siteID, 0);
		SelectQuery sqImpl = getPMtaskSiteAssociation(siteCriteria);
		Range range = new Range(0, 1);
		SortColumn sc = new SortColumn(Column.getColumn("SWorkOrder", "WORKORDERID"), true);
		DataAccessUtil.setRangeWithSort(sqImpl, range, new SortColumn[] { sc });
			
		DataObject pmDO = DataAccessUtil.getInstance().get(sqImpl);
		if(pmDO.containsTable("SWorkOrder")){
			return true;
		}
		return false;
	}
	/**
	 * Same existence check as isPMTaskAssociated, applied to request templates whose SITEID is the
	 * site.
	 */
	public Boolean isRequestTemplateAssociated(Long siteID) throws Exception{

		Criteria crt  = new Criteria(Column.getColumn("RequestTemplate_Fields", "SITEID"), siteID, 0);			
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields")) ;
			    sqImpl.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
				sqImpl.setCriteria(crt);
				Range range = new Range(0, 1);
				SortColumn sc = new SortColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), true);
				DataAccessUtil.setRangeWithSort(sqImpl, range, new SortColumn[] { sc });

				DataObject reqtempDO = DataAccessUtil.getInstance().get(sqImpl);
				if(reqtempDO.containsTable("RequestTemplate_Fields")){
					return true;
				}
			
		return false;
	}
	/**
	 * Tells whether any site refers to siteID for a setting, meaning SETTINGDETAIL is "refer" and
	 * REFER_TO_SITE_ID equals siteID. The query runs through MDHSettings.getAllHelpdeskData
	 * instead of DataAccessUtil.
	 */
	public Boolean isConfigurationReferenced(Long siteID) throws Exception{
		
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
			    sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
				Range range = new Range(0, 1);
				SortColumn sc = new SortColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"), true);
				DataAccessUtil.setRangeWithSort(sqImpl, range, new SortColumn[] { sc });

				Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer",0));
				sqImpl.setCriteria(criteria);

				DataObject siteConfDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
				if(siteConfDO.containsTable("SiteConfigSettings")){
					return true;
				}

		return false;
	}
	/**
	 * Lists the sites that refer to siteID for CONFIGID 2 or 4, grouped by config. Example: sites
	 * 12 and 13 refer to site 10 for CONFIGID 2, and 13 also for 4. That gives
	 * {"holidays":{"12":name12,"13":name13},"tech_group_sla":{"13":name13},"name":name of 10}.
	 * With no referrers, the result is an empty object without "name".
	 */
	public JSONObject siteReferringEntities(Long siteID) throws Exception{
		JSONObject referringEntities = new JSONObject();
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
			    Join j1 = new Join("SiteConfigSettings","SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, 2);
			    sqImpl.addJoin(j1);
			    sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
			    sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
			    sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
			    sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			    sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteID, 0);
					crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer",0));
					crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), new Object[]{2,4}, 8));
				sqImpl.setCriteria(crt);
				// Sorting by organization creation time fixes the order in which the loop adds
				// sites.
				sqImpl.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "CREATEDTIME"), true));
				DataObject siteConfDO = DataAccessUtil.getInstance().get(sqImpl);
				Iterator itr = siteConfDO.getRows("SiteConfigSettings");
				JSONObject holidays = new JSONObject();
				JSONObject tech_Group_SLA = new JSONObject();
				while(itr.hasNext()){
					Row r = (Row) itr.next();
					Integer configid=(Integer) r.get("CONFIGID");
					 String referringSiteID = r.get("SITEID").toString();
					// Only CONFIGID 2 and 4 can reach here, since the criteria select just those
					// two.
					switch(configid){
						case 2: holidays.put(referringSiteID,siteConfDO.getValue("SDOrganization", "NAME",new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), referringSiteID, 0)));break;
				
						case 4: tech_Group_SLA.put(referringSiteID,siteConfDO.getValue("SDOrganization", "NAME",new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), referringSiteID, 0)));break;
					 }
				}
				if(holidays.length()!=0){
					referringEntities.put("holidays",holidays);
				}
				if(tech_Group_SLA.length()!=0){
					referringEntities.put("tech_group_sla",tech_Group_SLA);
				}
				if(referringEntities.length()!=0){
					referringEntities.put("name",ServiceDeskUtil.getInstance().getSiteName(siteID));
				}
				return referringEntities;
		  }
	/**
	 * Returns true when any dynamic portal user criterion names the site directly, or names a
	 * department whose DepartmentDefinition.SITEID is the site. Only the ID columns are selected,
	 * since only the presence of rows matters.
	 */
	public Boolean siteUsedInPortalCriteria(Long siteID) throws Exception {
		// Join : DynamicUserCriteria with UserCriteriaSiteValues
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DynamicUserCriteria"));
		sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaSiteValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));
		sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaDepartmentValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));

		// Where Criteria for : UserCriteriaSiteValues
		sq.setCriteria(new Criteria(Column.getColumn("UserCriteriaSiteValues", "VALUEID"), siteID, 0));

		// Sub Query to get site's associated department list
		SelectQuery deptSubQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		deptSubQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0));
		deptSubQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", deptSubQuery);
		// The subquery supplies the site's department ids. ORing it onto the site match makes a
		// criterion on one of those departments count as using the site.
		sq.setCriteria(sq.getCriteria().or(new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "VALUEID"), subColumn, 8)));

		sq.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "ID"));
		sq.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));

		DataObject portalUserCriteria = DataAccessUtil.getInstance().get(sq);

		if(portalUserCriteria.containsTable("UserCriteriaSiteValues") || portalUserCriteria.containsTable("UserCriteriaDepartmentValues")){
			return true;
		}
		return false;
	}
	/**
	 * Reports inactive sites and departments that are still named in dynamic portal user criteria.
	 * A site is inactive when ISDELETED is true; a department is inactive when it is deleted
	 * itself or its site is. "inactive_site" maps ORG_ID to name and "inactive_department" maps
	 * DEPTID to a label. Each key is present only when non-empty.
	 */
	public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception {
		// Sub Query to get In Active Sites
		SelectQuery inActiveSiteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		inActiveSiteSubQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, 0));
		inActiveSiteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		DerivedColumn inActiveSiteSubQueryDerivedColumn = new DerivedColumn("SUBCOLUMN", inActiveSiteSubQuery);

		// Sub Query to get In Active Department
		SelectQuery deptSubQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		Criteria inactiveDeptSubQuery = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), inActiveSiteSubQueryDerivedColumn, 8);
		inactiveDeptSubQuery = inactiveDeptSubQuery.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.TRUE, 0));
		deptSubQuery.setCriteria(inactiveDeptSubQuery);
		deptSubQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		DerivedColumn inActiveDeptSubQueryDerivedColumn = new DerivedColumn("SUBCOLUMN", deptSubQuery);

		// Join : DynamicUserCriteria with UserCriteriaSiteValues
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DynamicUserCriteria"));
		sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaSiteValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));
		sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaDepartmentValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));
		// These joins bring in the names: SDOrganization for site values and DepartmentDefinition
		// for department values.
		sq.addJoin(new Join("UserCriteriaSiteValues", "SDOrganization", new String[]{"VALUEID"}, new String[]{"ORG_ID"}, 1));
		sq.addJoin(new Join("UserCriteriaDepartmentValues", "DepartmentDefinition", new String[]{"VALUEID"}, new String[]{"DEPTID"}, 1));

		sq.setCriteria(new Criteria(Column.getColumn("UserCriteriaSiteValues", "VALUEID"), inActiveSiteSubQueryDerivedColumn, 8));
		sq.setCriteria(sq.getCriteria().or(new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "VALUEID"), inActiveDeptSubQueryDerivedColumn, 8)));

		sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));

		sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		sq.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));

		// The two iterators walk the joined SDOrganization and DepartmentDefinition rows
		// independently, one JSON entry per row.
		DataObject portalUserCriteria = DataAccessUtil.getInstance().get(sq);
		Iterator inActiveSiteIterator = portalUserCriteria.getRows("SDOrganization");
		Iterator inActiveDeptIterator = portalUserCriteria.getRows("DepartmentDefinition");
		JSONObject inActiveSiteJSON = new JSONObject();
		JSONObject inActiveDeptJSON = new JSONObject();
		while(inActiveSiteIterator.hasNext()) {
			Row siteRow = (Row) inActiveSiteIterator.next();
			inActiveSiteJSON.put(siteRow.get("ORG_ID").toString(),siteRow.get("NAME"));
		}
		while(inActiveDeptIterator.hasNext()) {
			Row deptRow = (Row) inActiveDeptIterator.next();
			String siteName= ServiceDeskUtil.getInstance().getSiteName((Long)deptRow.get("SITEID"));
			if(siteName != null) {
				// Example: department "Sales" at a site named "North" becomes "Sales,North"; when
				// the site name lookup gives null, only "Sales" is stored.
				inActiveDeptJSON.put(deptRow.get("DEPTID").toString(),deptRow.get("DEPTNAME")+","+siteName);
			}else {
				inActiveDeptJSON.put(deptRow.get("DEPTID").toString(),deptRow.get("DEPTNAME"));
			}
		}
		JSONObject finalJSON = new JSONObject();
		if(inActiveSiteJSON.length()!=0){
			finalJSON.put("inactive_site",inActiveSiteJSON);
		}
		if(inActiveDeptJSON.length()!=0){
			finalJSON.put("inactive_department",inActiveDeptJSON);
		}
		return finalJSON;
	}
	/**
	 * Moves request templates from one site to another and clears GROUPID and TECHNICIANID on them
	 * in the same update. A failure is logged and rethrown.
	 */
	public void updateTemplateSite(Long fromSiteID, Long toSiteID) throws Exception {
		UpdateQuery uquery = new UpdateQueryImpl("RequestTemplate_Fields");
		uquery.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "SITEID"), fromSiteID, 0));
		uquery.setUpdateColumn("SITEID", toSiteID);
		uquery.setUpdateColumn("GROUPID", null);
		uquery.setUpdateColumn("TECHNICIANID", null);
		try {
			ResourcesUtil.getInstance().update(uquery);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while update site for Request Template", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Moves PM tasks from one site to another in two updates. Queue and owner in SWorkOrderStates
	 * are cleared first, through a join on SWorkOrder filtered by the old SITEID. This must come
	 * before SWorkOrder.SITEID changes, because afterwards the same criteria would no longer match
	 * those work orders.
	 */
	public void updatePMTaskSite(Long fromSiteID, Long toSiteID) throws Exception {
		try {
			Criteria siteidCriteria = new Criteria(Column.getColumn("SWorkOrder", "SITEID"), fromSiteID, 0);

			UpdateQuery uquery = new UpdateQueryImpl("SWorkOrderStates");
			uquery.addJoin(new Join("SWorkOrderStates", "SWorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2));
			uquery.setUpdateColumn("QUEUEID", null);
			uquery.setUpdateColumn("OWNERID", null);
			uquery.setCriteria(siteidCriteria);
			ResourcesUtil.getInstance().update(uquery);

			uquery = new UpdateQueryImpl("SWorkOrder");
			uquery.setUpdateColumn("SITEID", toSiteID);
			uquery.setCriteria(siteidCriteria);
			ResourcesUtil.getInstance().update(uquery);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while update site for PM tasks", e);
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Repoints referring site settings from fromSiteID to toSiteID.
	 * "refer_referring_holidays_from" covers CONFIGID 2 and "refer_referring_tech_group_sla_from"
	 * covers 4, 6 and 7; any other name throws. Before the update, the target is checked not to be
	 * a refer site itself, using CONFIGID 2 or 4 respectively.
	 */
	public void update_ReferringConfig_Site(String configName,Long fromSiteID,Long toSiteID) throws Exception{
		Object[] configID = null;
		if(configName.equals("refer_referring_holidays_from")) {
			checkToSiteIsNotAReferSite(2, toSiteID, configName);
			configID=new Object[]{2};
		}
		else if(configName.equals("refer_referring_tech_group_sla_from")){
			checkToSiteIsNotAReferSite(4, toSiteID, configName);
			configID=new Object[]{4,6,7};
		}
		else {
			throw new Exception("Wrong Input, Mentioned Entity movement is not possible");
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("SiteConfigSettings");
		updateQuery.setUpdateColumn("REFER_TO_SITE_ID", toSiteID);
		Criteria siteCriteria=new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), fromSiteID, 0);
		updateQuery.setCriteria(siteCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, 8)));
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * Throws when toSiteID has its own SiteConfigSettings row marked "refer" for configid, so a
	 * setting is never pointed at a site that itself refers elsewhere. A null toSiteID skips the
	 * check.
	 */
	public void checkToSiteIsNotAReferSite(Integer configid,Long toSiteID,String configName) throws Exception{
		if(toSiteID!=null){
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
						sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
						Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer",0);
			 				criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings","SITEID"), toSiteID, 0));
			 				criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), configid, 0));
			 			sq.setCriteria(criteria);
			DataObject siteconfig = DataAccessUtil.getInstance().get(sq);
				if(siteconfig.containsTable("SiteConfigSettings")){
					throw new Exception("Input Given for the "+configName+" is a refer Site, Given Site should be default site settings or copy site or custom site");
				}
		}
	}
	/**
	 * Checks portal user criteria input and stores the chosen ids in convertedJSONInputToCriteria.
	 * Nothing is done when is_alluser_as_requester is true. Site and department conditions must
	 * carry a non-empty values array, or SDPAPIException 4001 is thrown; conditions on other
	 * fields are ignored.
	 */
	public void validatePortalUserCriteria(JSONObject portalUserCriteria,HashMap<String,Object> convertedJSONInputToCriteria)	throws Exception {
		if (portalUserCriteria.has("is_alluser_as_requester") && portalUserCriteria.getBoolean("is_alluser_as_requester") == Boolean.TRUE) {
			return;
		}
		if (portalUserCriteria.has("requester_conditions")) {
			JSONArray requesterCondition = portalUserCriteria.getJSONArray("requester_conditions");
			for (int i = 0; i < requesterCondition.length(); i++) {
				JSONObject condition = requesterCondition.getJSONObject(i);
				// The field name is lowercased before comparing, so "Site" and "SITE" both match.
				if (condition.getString("field").toLowerCase().equals("site")) {
					JSONArray temp = condition.getJSONArray("values");
					if (temp.length() == 0) {
						throw new SDPAPIException(4001, "dummy, need to mentioned proper value");
					} 
					fetchPortalUserCriteriaSiteValueForValidation(temp, convertedJSONInputToCriteria);
				} else if (condition.getString("field").toLowerCase().equals("department")) {
					JSONArray temp = condition.getJSONArray("values");
					if (temp.length() == 0) {
						throw new SDPAPIException(4001, "dummy, need to mentioned proper value");
					} 
					fetchPortalUserCriteriaDeptValueForValidation(condition.getJSONArray("values"), convertedJSONInputToCriteria);
				}
			}
		}
	}
	/**
	 * Collects distinct site ids under "ID_updatePortalUserCriteria", dropping -1 first. Example:
	 * [5,-1,5] gives {5}, and [-1] alone adds nothing. The key is fixed, so a later site condition
	 * replaces the set from an earlier one.
	 */
	private void fetchPortalUserCriteriaSiteValueForValidation(JSONArray selectedValues,	HashMap<String, Object> convertedJSONInputToCriteria) throws Exception{
		HashSet<Long> setID = new HashSet<Long>();
		for (int i = 0; i < selectedValues.length(); i++) {
			 setID.add(selectedValues.getLong(i));
		}
		setID.remove(-1L);
		if(setID.size()==0){
			return;
		}
		if(setID.size()!=0){
			convertedJSONInputToCriteria.put("ID_"+"updatePortalUserCriteria",setID);
		}
	}
	/**
	 * Collects distinct department ids under "DeptID_updatePortalUserCriteria"; unlike the site
	 * case, -1 is kept. getLong throws for a value that is not a number.
	 */
	private void fetchPortalUserCriteriaDeptValueForValidation(JSONArray selectedValues,HashMap<String,Object> convertedJSONInputToCriteria) throws Exception{
		HashSet<Long> deptIDs = new HashSet<Long>();
		for (int i = 0; i < selectedValues.length(); i++) {
			deptIDs.add(selectedValues.getLong(i));
		}
		if (deptIDs.size()!=0 ){
			convertedJSONInputToCriteria.put("DeptID_"+"updatePortalUserCriteria",deptIDs);
		}
	}
	/**
	 * Sends the criteria through the "associate_portal_requester" update API for the current
	 * helpdesk and user, then checks its response_status. Any failure there, including a missing
	 * result, is rethrown as SDPAPIException 4004 carrying the original message.
	 */
	public void updatePortalUserCriteria(JSONObject portalUserCriteriaInput) throws Exception{
		try {
			APIRequest apiReq=CommonAPIUtil.invokeAPICall("associate_portal_requester", MDHThreadLocal.getHelpdesk(), EntityOperation.UPDATE,portalUserCriteriaInput, null,null, null,
					true, true, false, MDHThreadLocal.getUserId(), true,null, false);
			checkAPIResponse(apiReq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status"));
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004, "failed to update portal user criteria: " + e.getMessage());
		}
	}
	/**
	 * Passes only when status is "success". Otherwise the first entry of messages becomes the
	 * exception text, or a fixed text when there are no messages.
	 */
	private void checkAPIResponse(JSONObject response) throws Exception {
		if(response.has("status") && response.getString("status").equals("success")){
			return;
		}else if(response.has("messages")){
			throw new Exception(response.getJSONArray("messages").get(0).toString());
		}
		throw new Exception("Failed during updating Portal User Criteria");
	}
	/**
	 * Each value of inputJSON must be a JSONObject. For each key, SiteUtil fills fresh name and id
	 * sets from that object, and non-empty sets are stored under "NAME_<key>_<inputSiteID>" and
	 * "ID_<key>_<inputSiteID>". Example: key "holidays" with site "5" yields "ID_holidays_5". An
	 * empty site object stores nothing.
	 */
	public void fetchSiteReferringConfigsSiteForValidation(JSONObject inputJSON,HashMap<String, Object> convertedJSONInputToCriteria, String inputSiteID) throws Exception {
		Iterator keys = inputJSON.keys();
		HashSet<Long> setID = null;
		HashSet<String> setName = null;
		while(keys.hasNext()) {
			setID = new HashSet<Long>();
			setName = new HashSet<String>();
			Object inputName = keys.next();
			JSONObject siteObject = (JSONObject) inputJSON.get((String) inputName);
			if(siteObject.length()!=0){
				SiteUtil.getInstance().updateNameAndIDFromSiteObject(setID,setName,siteObject);
			}
			if (setName.size()!=0) {
				convertedJSONInputToCriteria.put("NAME_"+inputName+"_"+inputSiteID,setName);
			}
			if (setID.size()!=0) {
				convertedJSONInputToCriteria.put("ID_"+inputName+"_"+inputSiteID,setID);
			}
		}
	}

	/**
	 * Splits the SiteConfigSettings rows of siteDO into CONFIGID 2 sites ("holidays") and CONFIGID
	 * 4 sites ("tech_group_sla"). Each entry is {"id","name"}, with the name taken from the
	 * SDOrganization row whose ORG_ID matches. Both keys are always present, even as empty arrays,
	 * and siteDO must hold both tables.
	 */
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception {
		JSONArray validSiteJSONHolidays = new JSONArray();
		JSONArray validSiteJSONRestOfTheConfig = new JSONArray();
		JSONObject siteObject =null;
		Iterator validSites = siteDO.getRows("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 2, 0));
		while (validSites.hasNext()) {
			Row r = (Row) validSites.next();
			Object siteid=r.get("SITEID");
			siteObject=new JSONObject();
			siteObject.put("id", siteid).put("name",siteDO.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteid, 0)));
			validSiteJSONHolidays.put(siteObject);
		}
		validSites = siteDO.getRows("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(4), 0));
		while (validSites.hasNext()) {
			Row r = (Row) validSites.next();
			Object siteid=r.get("SITEID");
			siteObject=new JSONObject();
			siteObject.put("id", siteid).put("name",siteDO.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteid, 0)));
			validSiteJSONRestOfTheConfig.put(siteObject);
		}
		JSONObject finalJSON = new JSONObject();
		finalJSON.put("holidays", validSiteJSONHolidays);
		finalJSON.put("tech_group_sla", validSiteJSONRestOfTheConfig);
		return finalJSON;
	}

	/**
	 * Registers an integration configuration for serviceName from request headers. Referer gives
	 * the URL, Prob-Name the action name and opm_edition an optional edition. A missing Referer
	 * throws SDPAPIException 4001, and so does a Referer without Prob-Name. If the service already
	 * has a configuration, only a new app service action is added; otherwise the integration is
	 * updated with default variables plus the action.
	 */
	public void addIntegrationConf(HttpServletRequest request, String serviceName) throws Exception {
		String opmURL = request.getHeader("Referer");
		String probName = request.getHeader("Prob-Name");
		String opmEdition = request.getHeader("opm_edition");
		if(opmURL != null && !opmURL.isEmpty()){
			if(probName == null){
				throw new SDPAPIException("integration.no.probName.header",serviceName, 4001,"Prob-Name");
			}
			Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);
			HashMap<String, Object> serviceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(serviceId);
			Boolean deleteInstance = false;
			Boolean addAttributeIfNotExists =  true;
			Boolean enableDebugPrints = false;
			Boolean disableAddUpdate = false;
			Long assetStateId = null;
			String syncTo = "cmdb";
			// The action list holds basic auth and the URL, plus the edition when it is non-empty,
			// so it has three entries when opm_edition is sent.
			JSONArray actionsArray = new JSONArray();
			JSONObject basicAuth = new JSONObject().put("key", "auth_mechanism").put("value", "basic").put("type", "auth_details");
			JSONObject url = new JSONObject().put("key", "url").put("value", opmURL).put("type", "request_params");
			actionsArray.put(basicAuth).put(url);
			if(opmEdition != null && !opmEdition.isEmpty()){
				JSONObject edition = new JSONObject().put("key", "opm_edition").put("value", opmEdition).put("type", "request_params");
				actionsArray.put(edition);
			}
			JSONObject appServiceAction = new JSONObject().put("name", probName).put("actions",actionsArray);
			// An existing service configuration gets only a new app service action
			if(serviceConf != null){
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("app_service_action", "integrations/"+serviceId+"/app_service_action", appServiceAction, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false,null, false, true);
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
					throw new SDPAPIException("Unable to add integration configuration",serviceName, 4001,"Prob-Name");
				}
			}else{
				JSONArray variables = new JSONArray();
				// sync_to holds its value as a JSON string, {"name":"cmdb"} for the default
				// syncTo.
				JSONObject syncToObj = new JSONObject().put("name","sync_to").put("value","{\"name\":\""+syncTo+"\"}").put("type", "JSONObject");
				JSONObject deleteInstanceObj = new JSONObject().put("name","delete_instance").put("value",deleteInstance).put("type", "boolean");
				JSONObject addAttributeIfNotExistsObj = new JSONObject().put("name","add_attribute_if_not_exists").put("value",addAttributeIfNotExists).put("type", "boolean");
				JSONObject enableDebugPrintsObj = new JSONObject().put("name","enable_debug_prints").put("value",enableDebugPrints).put("type", "boolean");
				JSONObject autoConfigureSyncRuleObj = new JSONObject().put("name","auto_configure_sync_rule").put("value",enableDebugPrints).put("type", "boolean");
				variables.put(syncToObj).put(deleteInstanceObj).put(addAttributeIfNotExistsObj).put(enableDebugPrintsObj).put(autoConfigureSyncRuleObj);
				JSONObject inputData = new JSONObject().put("variables",variables).put("app_service_action",new JSONArray().put(appServiceAction));
				try{
					// Set on the thread only for this update call. The finally removes it on
					// success or failure, so later work on the same thread does not see it.
					MDHThreadLocal.setAdditionalInfo("SKIP_CONNECTION_TEST", true);
					APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration",serviceId,null, inputData, ServiceDeskUtil.getInstance().getUserId(),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),null, Boolean.valueOf(false),Boolean.valueOf(true));
					if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
						throw new SDPAPIException("Unable to add integration configuration",serviceName, 4001,"Prob-Name");
					}
				}catch (Exception e){
					throw e;
				}finally {
					MDHThreadLocal.removeAdditionalInfo("SKIP_CONNECTION_TEST");
				}
			}
		}else{
			throw new SDPAPIException("integration.no.url.header",serviceName, 4001,"Referer");
		}
	}

	/**
	 * Looks the service up by name, reads its full data, and hands any qualifying action to
	 * updateOPMServiceAction.
	 */
	public void checkAndUpdateOPMUrl(HttpServletRequest httpRequest) throws Exception {

		Long serviceID = IntegrationUtil.getInstance().getServiceID("OpManager");
		JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
		JSONArray actions = serviceData.getJSONArray("actions");
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);

		// Repoint the first matching action to the central server URL when its URL differs
		for (Object action : actions) {
			JSONObject actionObj = (JSONObject) action;
			JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");
			String url = requestConf.getString("url");
			// Drops one trailing slash, so "a/b/" is compared as "a/b" against the service URL.
			if(url.endsWith("/")){
				url = url.substring(0, url.lastIndexOf("/"));
			}
			String actionName = actionObj.getString("name");
				// Because the URL must also differ from the service URL, the condition in effect
				// needs the action name to equal getProbName() ignoring case, along with a central
				// server and a matching service name.
				if ((actionName.equalsIgnoreCase(IntegrationDataSyncUtil.getInstance().getProbName()) || url.equals(IntegrationDataSyncUtil.getInstance().getServiceURL())) && !url.equals(IntegrationDataSyncUtil.getInstance().getServiceURL())&& IntegrationDataSyncUtil.getInstance().isOPMCentralServer() && "OpManager".equals(serviceName)) {
					updateOPMServiceAction(actionObj.getLong("id"), httpRequest);
					break;
				}

		}
	}

	/**
	 * Replaces an action of the service with basic auth, the service URL and, when set, the
	 * edition from IntegrationDataSyncUtil, under the name from getProbName(). A failed API call
	 * throws SDPAPIException 4004.
	 */
	public void updateOPMServiceAction(Long actionId, HttpServletRequest httpRequest) throws Exception {
		Long serviceId = IntegrationUtil.getInstance().getServiceID("OpManager");
		JSONArray actionsArray = new JSONArray();
		JSONObject basicAuth = new JSONObject().put("key", "auth_mechanism").put("value", "basic").put("type", "auth_details");
		JSONObject url = new JSONObject().put("key", "url").put("value", IntegrationDataSyncUtil.getInstance().getServiceURL()).put("type", "request_params");
		String edition = IntegrationDataSyncUtil.getInstance().getOPMEdition();
		actionsArray.put(basicAuth).put(url);
		if (edition != null && !edition.isEmpty()) {
			JSONObject editionObj = new JSONObject().put("key", "opm_edition").put("value", edition).put("type", "request_params");
			actionsArray.put(editionObj);
		}
		JSONObject appServiceAction = new JSONObject().put("name", IntegrationDataSyncUtil.getInstance().getProbName()).put("actions", actionsArray);
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("app_service_action", actionId, "integrations/" + serviceId + "/app_service_action", appServiceAction, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			throw new SDPAPIException("integration.add.conf.error", "OpManager", 4004, "Referer");
		}
	}
}
