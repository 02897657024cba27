package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

public class WorkOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Returns the stored column name for the alias. Falls back to the alias when none is found or
	 * on any error.
	 */
	public String getUDFInternalName(String aliasName, Long serviceTempID) {
		try {
			String udfName = null;
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
			ArrayList tableNames = new ArrayList(2);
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

}
