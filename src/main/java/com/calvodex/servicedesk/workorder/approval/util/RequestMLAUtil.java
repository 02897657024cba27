package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAUtil {

	private static RequestMLAUtil requestMLAUtil = null;
	private static Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestMLAUtil.class.getSimpleName());
	protected RequestMLAUtil() {
		
	}
	
	/**
	 * Uses the class registered under "REQUESTMLAUTIL" when one is returned, and falls back to
	 * this class otherwise. The instance is created once and then reused.
	 */
	public static RequestMLAUtil getInstance() throws Exception {
		
		if(requestMLAUtil == null) {
			requestMLAUtil = (RequestMLAUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTMLAUTIL",null);
			if(requestMLAUtil == null) {
				requestMLAUtil = new RequestMLAUtil();
			}
		}
		return requestMLAUtil;
	}	
	
	/**
	 * Only levels 1 to 5 have a notification type; get returns null for any other level.
	 */
	public static final Map<Integer, String> APPRLEVELNOTIFTYPEMAP = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
	    put(1, "Approval_Request_Level1");
	    put(2, "Approval_Request_Level2");
	    put(3, "Approval_Request_Level3");
	    put(4, "Approval_Request_Level4");
	    put(5, "Approval_Request_Level5");
	}});
	

	
	public Long getLevelActionTemplateID(Long levelid) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ACTIONID"));

		// Matches the given level and leaves out rows whose ACTIONID is null.
		Criteria levelCriteria = new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), levelid,
				0).and(new Criteria(Column.getColumn("Request_ApprovalLevel", "ACTIONID"), null,
						1));

		sql.setCriteria(levelCriteria);
		try {
			DataObject levelObject = DataAccessUtil.getInstance().get(sql);
			if (levelObject == null || !levelObject.containsTable("Request_ApprovalLevel")) {
				return null;
			}
			// Only the first matching row's action is used. Its template ID comes from the cached
			// wfapprovalaction entity. A missing level, cache or action row, or an exception, all
			// give null.
			Long actionID = (Long) levelObject.getFirstValue("Request_ApprovalLevel", "ACTIONID");
			CachedEntityHandler cachedEntityHandler = (CachedEntityHandler) Entity.getByName("wfapprovalaction")
					.getHandlerInstance();
			DataObject cacheDao = cachedEntityHandler.getFromCache();
			if (cacheDao == null) {
				return null;
			}
			Row actionRow = cacheDao.getRow("WFNotificationAction",
					new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionID, 0));
			if (actionRow == null) {
				return null;
			}
			return (Long) actionRow.get("NOTIFICATIONCONTENTID");

		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception in getLevelActionTemplateID()", e, true);
			return null;
		}

	}

	/**
	 * The flow setting applies only to a service request under workflow approval. Every other
	 * request uses the template's ASSIGNTECHIFAPPROVED flag. Any exception gives false.
	 */
	public Boolean isAutoAssignTechnician(Long workOrderID, WorkOrder woNewBean) {
		try {
			if (RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(workOrderID, woNewBean)
					&& woNewBean.getIsServiceRequest()) {
				// The flow ID comes from the incoming bean when it carries a non-null workflow,
				// and from the stored request otherwise.
				Long flowID = (woNewBean != null && woNewBean.has("workflow") && !woNewBean.isNull("workflow"))
						? woNewBean.getFlowID()
						: getRequestDetailsBean(workOrderID).getFlowID();

				return RequestFlowBuilderUtil.isSettingEnabled(flowID, "assign_tech_after_approval");

			}

			Long templateID = (woNewBean != null) ? woNewBean.getTemplateID()
					: getRequestDetailsBean(workOrderID).getTemplateId();
			Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(templateID);
			return templateRow.getBoolean("ASSIGNTECHIFAPPROVED");
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception in isAutoAssignTechnician()", e, true);
			return false;
		}

	}

	public void addServiceApproval(WorkOrder woBean, ArrayList<Long> servApproversList,
			ArrayList<Long> orgRolesList) throws Exception {
		Long templateId = woBean.getTemplateID();
		Long requestId = woBean.getWorkOrderID();
		int configuredLevels = 0;

		DataObject templateConfiguredApprsDO = getTemplateConfiguredApproversDO(templateId, requestId);

		String serviceApprMappingTable = getServiceApproverMappingTable();
		String stageIdColumn = getStageIdColumnName();
		if (templateConfiguredApprsDO.containsTable(serviceApprMappingTable)) {
			// The approvers DO is fetched with STAGEID sorted descending, so the first row carries
			// the highest stage, and that number is taken as the level count.
			configuredLevels = Integer
					.parseInt(templateConfiguredApprsDO.getFirstValue(serviceApprMappingTable, stageIdColumn).toString());
		}
		boolean hasUserSelectedApprovers = false;
		if ((servApproversList != null || orgRolesList != null) && isSelectApproversFieldEnabled(templateId)) {
			hasUserSelectedApprovers = true;
		}
		// User-chosen approvers with no template levels still produce a single level to hold them.
		if (hasUserSelectedApprovers && configuredLevels == 0) {
			configuredLevels = 1;
		}
		if (configuredLevels > 0) {
			Integer editingStatus = woBean.getEditingStatus();
			boolean sendApprovalNotification = false;
			// No approval notification is sent while the editor status is ACTIVE.
			if (WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() != editingStatus) {
				// User-selected approvers always trigger the notification; otherwise the template
				// setting decides.
				sendApprovalNotification = hasUserSelectedApprovers || ServiceCatalogUtil.getInstance()
						.autoSendApprovalNotification(templateId, templateConfiguredApprsDO);
			}
			HashMap<Integer, String> approvalLevelNames = RequestTemplateAPIHandler.getInstance()
					.getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
			String approvelLevelRule = getApprovalRuleForReq(requestId);
			JSONObject rule = new JSONObject();
			rule.put("type", "template_configurations");
			rule.put("value", approvelLevelRule);
			DataObject historyDOForInvalidApprovers = null;
			List<JSONObject> approvalLevelsList = new ArrayList<>();
			int lastNonEmptyLevel = 0;
			for (int level = 1; level <= configuredLevels; level++) {
				JSONObject approvalLevel = new JSONObject();
				String levelName = approvalLevelNames.get(level);

				approvalLevel.put("name", levelName);
				approvalLevel.put("rule", rule);
				approvalLevel.put("level", level);
				JSONArray approvalsArray = new JSONArray();
				// When the user picked approvers, they replace whatever the template configured
				// for level 1; later levels still come from the template.
				if (level == 1 && hasUserSelectedApprovers) {
					if (servApproversList != null) {
						for (Iterator serviceApproversIter = servApproversList.iterator(); serviceApproversIter
								.hasNext();) {
							Long approverId = (Long) serviceApproversIter.next();
							JSONObject approverJson = new JSONObject();
							approverJson.put("id", approverId);
							JSONObject approvalJson = new JSONObject();
							approvalJson.put("approver", approverJson);
							approvalsArray.put(approvalJson);
						}
					}

					if (orgRolesList != null) {
						for (Iterator orgRolesIter = orgRolesList.iterator(); orgRolesIter.hasNext();) {
							Long orgRoleId = (Long) orgRolesIter.next();
							JSONObject orgRoleJson = new JSONObject();
							orgRoleJson.put("id", orgRoleId);
							JSONObject approvalJson = new JSONObject();
							approvalJson.put("org_role", orgRoleJson);
							approvalsArray.put(approvalJson);
						}
					}
				} else {
					Criteria levelCr = new Criteria(Column.getColumn(serviceApprMappingTable, stageIdColumn),
							Integer.valueOf(level), 0);
					Row row = templateConfiguredApprsDO.getRow(serviceApprMappingTable, levelCr);
					if (row != null) {
						for (Iterator approversIter = templateConfiguredApprsDO.getRows("EscalateToN",
								row); approversIter.hasNext();) {
							JSONObject approvalJson = new JSONObject();
							Row escalateToNRow = (Row) approversIter.next();
							// An EscalateToN row without USERID is read as an org role entry.
							if (escalateToNRow.get("USERID") != null) {
								Long approverId = (Long) escalateToNRow.get("USERID");
								JSONObject approverJson = new JSONObject();
								approverJson.put("id", approverId);
								approvalJson.put("approver", approverJson);
								approvalsArray.put(approvalJson);
							} else {
								Long orgRoleId = (Long) escalateToNRow.get("ORGROLEID");
								JSONObject orgRoleJson = new JSONObject();
								orgRoleJson.put("id", orgRoleId);
								approvalJson.put("org_role", orgRoleJson);
								approvalsArray.put(approvalJson);
							}
						}
					}
				}
				Row hisRow = handleAndGetHisRow(requestId, approvalsArray, true, false);
				if (hisRow != null) {
					// History rows from all levels go into one DataObject, created only when the
					// first row appears, and are written once after the loop.
					if (historyDOForInvalidApprovers == null) {
						historyDOForInvalidApprovers = DataAccessUtil.getInstance().constructDataObject();
					}
					historyDOForInvalidApprovers.addRow(hisRow);
				}
				approvalLevel.put("approvals", approvalsArray);
				approvalLevelsList.add(approvalLevel);
				if (approvalsArray.length() > 0) {
					lastNonEmptyLevel = level;
				}
			}

			if (historyDOForInvalidApprovers != null) {
				DataAccessUtil.getInstance().add(historyDOForInvalidApprovers);
			}

			// drop the trailing levels that have no approvers
			if (lastNonEmptyLevel < configuredLevels) {
				// Worked example: with 4 configured levels and approvers found only up to level 2,
				// entries at indexes 2 and 3 (levels 3 and 4) are removed. If no level has
				// approvers, lastNonEmptyLevel stays 0, the whole list is cleared and nothing is
				// added.
				approvalLevelsList.subList(lastNonEmptyLevel, configuredLevels).clear();
			}
			if (!approvalLevelsList.isEmpty()) {
				JSONArray approvalLevelsArray = new JSONArray(approvalLevelsList);
				JSONArray addedApprovalLevelsArray = addApprovalLevels(requestId, approvalLevelsArray);
				// Levels are walked in order. Each leading level with no approvals is marked
				// approved by the system user. The first level that has approvals gets the
				// notification, if one is due, and the loop stops, so later levels are left
				// untouched.
				for (int index = 0; index < addedApprovalLevelsArray.length(); index++) {
					JSONObject addedApprovalLevel = addedApprovalLevelsArray.getJSONObject(index);
					Long levelId = addedApprovalLevel.getLong("id");
					JSONArray addedApprovalsArray = addedApprovalLevel.optJSONArray("approvals");
					if (addedApprovalsArray.isEmpty()) {
						JSONObject approvalLevelUpdateJson = new JSONObject();
						JSONObject userJson = new JSONObject();
						userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
						approvalLevelUpdateJson.put("action_taken_by", userJson);
						approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
						// A null operation selects the empty-level skip message.
						approvalLevelUpdateJson.put("comments", getApprovalLevelActionComment(null));
						approvalLevelUpdateJson.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.approved));

						logger.log(Level.INFO,
								"Current Approval level is empty. Invoking internal API call to update approval Level status.");
						updateApprovalLevel(requestId, levelId, approvalLevelUpdateJson);
					} else {
						if (sendApprovalNotification) {
							sendApprovalNotification(requestId, levelId, null, true, true,
									ServiceDeskUtil.getInstance().getSystemUser(), null);
						}
						break;
					}
				}
			}
		}

		return;
	}

	/**
	 * Only "approve" and "reject" have their own messages; any other value, including null, gets
	 * the empty-level skip message.
	 */
	public String getApprovalLevelActionComment(String operation) throws Exception  {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String comment = null;
		if ("approve".equals(operation)) {
			comment = bnd.getString("api.mla.common.level.auto.approve.msg");
		} else if ("reject".equals(operation)) {
			comment = bnd.getString("request.reject.level.msg");
		} else {
			comment = bnd.getString("api.mla.common.empty.level.skip.msg");
		}
		return comment;

	}
	protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception {
		// The result is cached per template ID and registered with the two tables the query reads.
		Object Obj = SDCacheUtil.getFromLRUCache("TEMPLATE_CONFIGURED_APPROVERS_DO", templateId);
		DataObject templateConfiguredApproversDO = (DataObject) Obj;
		if (templateConfiguredApproversDO == null) {
			SelectQueryImpl servApprSQL = getServiceApprovalSQ(templateId, false);
			templateConfiguredApproversDO = DataAccessUtil.getInstance().get(servApprSQL);
			List<String> cacheTables = new ArrayList<String>();
			cacheTables.add("ServiceApproverMapping");
			cacheTables.add("EscalateToN");
			SDCacheUtil.addToLRUCache("TEMPLATE_CONFIGURED_APPROVERS_DO", templateId, templateConfiguredApproversDO,
					cacheTables);
		}
		return templateConfiguredApproversDO;
	}

	/**
	 * Rows are ordered by STAGEID in the requested direction, then by USERID ascending.
	 */
	private SelectQueryImpl getServiceApprovalSQ(Long templateId, boolean sortAscByStageId) throws Exception {
		SelectQueryImpl servApprSQL = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "STAGEID"));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "NOTIFICATIONID"));
		Join escalateToNJoin = new Join("ServiceApproverMapping", "EscalateToN", new String[] { "ESCALATETOID" },
				new String[] { "ESCALATETOID" }, 2);
		servApprSQL.addJoin(escalateToNJoin);
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ORGROLEID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
		Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), templateId,
				0);
		servApprSQL.setCriteria(criteria);
		servApprSQL.addSortColumn(new SortColumn("ServiceApproverMapping", "STAGEID", sortAscByStageId));
		servApprSQL.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), Boolean.TRUE));
		return servApprSQL;
	}

	private boolean isSelectApproversFieldEnabled(Long templateId) throws Exception {
		JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,
				"add", ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
		// The field is treated as enabled when the add form shows service_approvers, or when the
		// call comes from the system user through the API.
		return (templateFieldsJSON.has("service_approvers")
				|| ServiceDeskUtil.getInstance().isSystemUserInAPI()) ? true : false;
	}

	public String getApprovalRuleForReq(Long requestId) throws Exception {
		return getRequestDetailsBean(requestId).getTemplateRule();
	}

	public String getNextApprovalLevelName(Long requestId) throws Exception {
		RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
		Long templateId = reqDetailsBean.getTemplateId();

		HashMap<Integer, String> levelNames = RequestTemplateAPIHandler.getInstance()
				.getApprovalLevelDisplayName(templateId, null);

		// The next level is the last one plus one. With no display name, last level 2 gives "level
		// 3".
		int lastLevelValue = getLastApprovalLevelValue(requestId);
		lastLevelValue++;

		String apprLvlName = levelNames.get(lastLevelValue);
		if (apprLvlName == null) {
			apprLvlName = "level " + lastLevelValue;
		}
		return apprLvlName;
	}

	/**
	 * Requester-is-approver approvals are handled first. When allShouldApprove is false, the first
	 * one handled ends the work and the already-approved list is skipped. If that first list is
	 * empty, only the first already-approved entry is acted on. When it is true, every entry in
	 * both lists is acted on.
	 */
	public void automateApprovals(Long requestId, Long approvalLevelId, JSONObject approvalsForAutomation,
			boolean allShouldApprove) throws Exception {
		JSONArray requesterIsApprList = approvalsForAutomation.getJSONArray("ApproveIfRequesterIsAppr");
		JSONArray alreadyApprovedList = approvalsForAutomation.getJSONArray("ApproveIfAlreadyApproved");
		JSONObject approverDetailsJSON = approvalsForAutomation.getJSONObject("approverDetails");
		boolean alreadyApproved = false;
		// One map is shared across all calls; its "notification" entry is overwritten for each
		// case before the action is taken.
		HashMap transientObj = new HashMap();
		transientObj.put("isApprovalAutomation", Boolean.TRUE);

		for (int index = 0; index < requesterIsApprList.length(); index++) {
			Long approvalId = requesterIsApprList.getLong(index);
			JSONObject approverDetails = approverDetailsJSON.getJSONObject(approvalId.toString());
			Long approverId = approverDetails.getLong("approver");
			boolean isAutomatedForBackupApprover = approverDetails.optBoolean("isAutomatedForBackupApprover");
			// When obo_approver is absent, optLong yields 0.
			Long backupApproverId = approverDetails.optLong("obo_approver");
			String comment = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoApprovalAction",
					"ApproveIfRequesterIsApprMsg");
				transientObj.put("notification", "ApproveIfRequesterIsAppr");
			logger.log(Level.INFO, "invoking internal API call to automate approval.Case:: Requester is Approver");

			takeActionOnAutomatedApprovals(requestId, approvalLevelId, approvalId, approverId, backupApproverId,
					isAutomatedForBackupApprover, comment, transientObj);
			if (!allShouldApprove) {
				alreadyApproved = true;
				break;
			}

		}
		if (!alreadyApproved) {
			for (int index = 0; index < alreadyApprovedList.length(); index++) {
				Long approvalId = alreadyApprovedList.getLong(index);
				JSONObject approverDetails = approverDetailsJSON.getJSONObject(approvalId.toString());
				Long approverId = approverDetails.getLong("approver");
				boolean isAutomatedForBackupApprover = approverDetails.optBoolean("isAutomatedForBackupApprover");
				Long backupApproverId = approverDetails.optLong("obo_approver");
				String comment = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoApprovalAction",
						"ApproveIfAlreadyApprovedMsg");
					transientObj.put("notification", "ApproveIfAlreadyApproved");
				logger.log(Level.INFO,
						"invoking internal API call to automate approval.Case:: Already approved in previous level");

				takeActionOnAutomatedApprovals(requestId, approvalLevelId, approvalId, approverId, backupApproverId,
						isAutomatedForBackupApprover, comment, transientObj);
				if (!allShouldApprove) {
					break;
				}

			}
		}

	}


}
