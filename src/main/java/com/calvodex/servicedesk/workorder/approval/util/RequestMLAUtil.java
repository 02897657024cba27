/*
 * Builds and maintains multi-level approvals on service desk requests. It creates a request's
 * approval levels from the template's configured approvers and adds them through internal API
 * calls, and it recomputes a level's status from its approvals' statuses under an anyone, everyone
 * or first-response rule. It then pushes the resulting overall status onto the request through a
 * guarded update. Many nested calls receive the per-API-request approval detail holder, so one
 * cached RequestDetailsBean serves every step of a request. History rows record additions,
 * deletions, skipped levels, invalid approvers and clarification changes, and read helpers fetch a
 * request's levels and approvals straight from the database, ordered by level number.
 */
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.Objects;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.Set;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.adventnet.ds.query.Range;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import java.util.Arrays;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;

/**
 * Use getInstance rather than the constructor. The constructor is protected, so subclasses can
 * exist, and getInstance returns one of them when the util registry supplies it. The protected
 * getServiceApproverMappingTable and getStageIdColumnName hooks near the end of the class can be
 * overridden by such a subclass.
 */
public class RequestMLAUtil {

	/**
	 * Holds the shared instance once getInstance has resolved it; after that, every call returns
	 * this same object.
	 */
	private static RequestMLAUtil requestMLAUtil = null;
	/**
	 * The static block near the end of the class assigns this field again, with the same logger.
	 */
	private static Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());
	/**
	 * Workflow-aware logger, used here for severe failures that are logged and then swallowed.
	 */
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestMLAUtil.class.getSimpleName());
	protected RequestMLAUtil() {
		
	}
	
	/**
	 * Resolves the instance lazily. It first asks ServiceDeskUtil for a registered implementation
	 * under REQUESTMLAUTIL and builds a plain RequestMLAUtil only when that returns null. The
	 * lookup runs only while the static field is still null.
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
	 * Read-only notification type names for approval levels one to five.
	 * getApprovalNotificationRow checks this map first and falls back to EXTRA_LEVEL_NOTIF_TYPES
	 * for higher levels.
	 */
	public static final Map<Integer, String> APPRLEVELNOTIFTYPEMAP = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
	    put(1, "Approval_Request_Level1");
	    put(2, "Approval_Request_Level2");
	    put(3, "Approval_Request_Level3");
	    put(4, "Approval_Request_Level4");
	    put(5, "Approval_Request_Level5");
	}});

	/**
	 * Remembers the notification type names of levels above five that getApprovalNotificationRow
	 * found to exist. The map is static and concurrent, so all instances and threads share it, and
	 * this class only ever adds entries to it.
	 */
	private static final Map<Integer, String> EXTRA_LEVEL_NOTIF_TYPES = new ConcurrentHashMap<Integer, String>();
	

	
	/**
	 * Maps an approval level to a notification content ID in two hops. The level's
	 * Request_ApprovalLevel row gives an ACTIONID, and the cached wfapprovalaction entity data
	 * gives the WFNotificationAction row for that action, whose NOTIFICATIONCONTENTID is returned.
	 * The result is null when no row with an action is found, when the cache is empty, when no
	 * action row matches, or when any exception is thrown; exceptions are logged first.
	 */
	public Long getLevelActionTemplateID(Long levelid) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
		sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ACTIONID"));

		Criteria levelCriteria = new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), levelid,
				0).and(new Criteria(Column.getColumn("Request_ApprovalLevel", "ACTIONID"), null,
						1));

		sql.setCriteria(levelCriteria);
		try {
			DataObject levelObject = DataAccessUtil.getInstance().get(sql);
			if (levelObject == null || !levelObject.containsTable("Request_ApprovalLevel")) {
				return null;
			}
			// If several rows qualify, only the first row's action is used.
			Long actionID = (Long) levelObject.getFirstValue("Request_ApprovalLevel", "ACTIONID");
			CachedEntityHandler cachedEntityHandler = (CachedEntityHandler) Entity.getByName("wfapprovalaction")
					.getHandlerInstance();
			// The action row comes from the entity handler's cache, not from a query; a null cache
			// ends the lookup with null.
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
	 * Decides whether a technician is assigned once approval finishes. For a service request whose
	 * approvals are workflow driven, the answer is the flow's assign_tech_after_approval setting;
	 * for any other request it is the template's ASSIGNTECHIFAPPROVED flag. Values come from
	 * woNewBean when it is given, otherwise from the cached RequestDetailsBean. Any exception is
	 * logged and answers false.
	 */
	public Boolean isAutoAssignTechnician(Long workOrderID, WorkOrder woNewBean) {
		try {
			if (RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(workOrderID, woNewBean)
					&& (woNewBean != null ? woNewBean.getIsServiceRequest()
							: getRequestDetailsBean(workOrderID).isServiceRequest())) {
				// The flow ID is taken from the bean only when the bean carries a non-null
				// workflow field; otherwise the stored request's flow is used. This lets an update
				// bean that lacks workflow still resolve its flow.
				Long flowID = (woNewBean != null && woNewBean.has("workflow") && !woNewBean.isNull("workflow"))
						? woNewBean.getFlowID()
						: getRequestDetailsBean(workOrderID).getFlowID();

				return RequestFlowBuilderUtil.isSettingEnabled(flowID, "assign_tech_after_approval");

			}

			// Reached for requests that are not service requests, and for service requests whose
			// approvals are not workflow driven.
			Long templateID = (woNewBean != null) ? woNewBean.getTemplateID()
					: getRequestDetailsBean(workOrderID).getTemplateId();
			Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(templateID);
			// The template row is used without a null check, so a missing template ends in the
			// catch block and yields false.
			return templateRow.getBoolean("ASSIGNTECHIFAPPROVED");
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception in isAutoAssignTechnician()", e, true);
			return false;
		}

	}

	/**
	 * Creates a request's approval levels from its template when the request is added. The level
	 * count comes from the highest configured stage. User-selected approvers and org roles replace
	 * level 1 when the template exposes the service_approvers field or the caller is the system
	 * user. Each level's approvals are filtered by handleAndGetHisRow, empty trailing levels are
	 * dropped, and the rest are bulk-added. Leading empty levels are then auto-approved up to the
	 * first level that has approvals, and that level may get the first notification.
	 */
	public void addServiceApproval(WorkOrder woBean, ArrayList<Long> servApproversList,
			ArrayList<Long> orgRolesList) throws Exception {
		Long templateId = woBean.getTemplateID();
		Long requestId = woBean.getWorkOrderID();
		int configuredLevels = 0;

		DataObject templateConfiguredApprsDO = getTemplateConfiguredApproversDO(templateId, requestId);

		String serviceApprMappingTable = getServiceApproverMappingTable();
		String stageIdColumn = getStageIdColumnName();
		// This reads the first mapping row's STAGEID as the number of levels, assuming that row
		// holds the highest stage. getTemplateConfiguredApproversDO builds its query with
		// sortAscByStageId set to false. For example, stages 1, 2 and 3 give configuredLevels = 3.
		if (templateConfiguredApprsDO.containsTable(serviceApprMappingTable)) {
			configuredLevels = Integer
					.parseInt(templateConfiguredApprsDO.getFirstValue(serviceApprMappingTable, stageIdColumn).toString());
		}
		boolean hasUserSelectedApprovers = false;
		// Selected approvers count when at least one list is non-null and the template allows
		// selection. A non-null but empty list still sets the flag.
		if ((servApproversList != null || orgRolesList != null) && isSelectApproversFieldEnabled(templateId)) {
			hasUserSelectedApprovers = true;
		}
		// With user-selected approvers but no configured stages, one level is still created to
		// hold them.
		if (hasUserSelectedApprovers && configuredLevels == 0) {
			configuredLevels = 1;
		}
		if (configuredLevels > 0) {
			Integer editingStatus = woBean.getEditingStatus();
			boolean sendApprovalNotification = false;
			// No notification is sent while the request is in active editor status.
			// sendApprovalPostEditorUpdate is the method that sends the first-level notification
			// after an editor update.
			if (WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() != editingStatus) {
				sendApprovalNotification = hasUserSelectedApprovers || ServiceCatalogUtil.getInstance()
						.autoSendApprovalNotification(templateId, templateConfiguredApprsDO);
			}
			// Display names by level number; a level with no entry gets a null name.
			HashMap<Integer, String> approvalLevelNames = RequestTemplateAPIHandler.getInstance()
					.getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
			String approvelLevelRule = getApprovalRuleForReq(requestId);
			// One rule object is shared by every level; its value is the request's template rule,
			// read from the cached request details.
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
				// On level 1, user-selected approvers take the place of the template's level-1
				// approvers entirely.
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
					// For other levels, the mapping row for this stage is looked up and its
					// EscalateToN child rows supply the approvers. A row with a USERID becomes an
					// approver entry; otherwise its ORGROLEID becomes an org_role entry.
					Criteria levelCr = new Criteria(Column.getColumn(serviceApprMappingTable, stageIdColumn),
							Integer.valueOf(level), 0);
					Row row = templateConfiguredApprsDO.getRow(serviceApprMappingTable, levelCr);
					if (row != null) {
						for (Iterator approversIter = templateConfiguredApprsDO.getRows("EscalateToN",
								row); approversIter.hasNext();) {
							JSONObject approvalJson = new JSONObject();
							Row escalateToNRow = (Row) approversIter.next();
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
				// handleAndGetHisRow removes invalid approvers from approvalsArray in place and
				// returns a REQAPPROVALERROR history row when any were rejected. Because
				// fromTemplateWorkflow is true, org roles that cannot be resolved stay in the
				// array. Because addHistoryAsUser is false, the history is attributed to the
				// system user.
				Row hisRow = handleAndGetHisRow(requestId, approvalsArray, true, false);
				if (hisRow != null) {
					// History rows for all levels are collected in one DataObject and written with
					// a single add after the loop.
					if (historyDOForInvalidApprovers == null) {
						historyDOForInvalidApprovers = DataAccessUtil.getInstance().constructDataObject();
					}
					historyDOForInvalidApprovers.addRow(hisRow);
				}
				approvalLevel.put("approvals", approvalsArray);
				approvalLevelsList.add(approvalLevel);
				// Tracks the highest level that still has approvers after filtering; it decides
				// which trailing levels are cut below.
				if (approvalsArray.length() > 0) {
					lastNonEmptyLevel = level;
				}
			}

			if (historyDOForInvalidApprovers != null) {
				DataAccessUtil.getInstance().add(historyDOForInvalidApprovers);
			}

			// drop the trailing levels that have no approvers
			if (lastNonEmptyLevel < configuredLevels) {
				// Example: with configuredLevels 4 and approvers only at levels 1 and 2,
				// lastNonEmptyLevel is 2, so subList(2, 4) removes levels 3 and 4. Empty levels
				// between non-empty ones stay and are auto-approved below.
				approvalLevelsList.subList(lastNonEmptyLevel, configuredLevels).clear();
			}
			if (!approvalLevelsList.isEmpty()) {
				JSONArray approvalLevelsArray = new JSONArray(approvalLevelsList);
				// All remaining levels are added in one bulk call as the system user. The loop
				// below walks the returned levels in array order.
				JSONArray addedApprovalLevelsArray = addApprovalLevels(requestId, approvalLevelsArray);
				for (int index = 0; index < addedApprovalLevelsArray.length(); index++) {
					JSONObject addedApprovalLevel = addedApprovalLevelsArray.getJSONObject(index);
					Long levelId = addedApprovalLevel.getLong("id");
					JSONArray addedApprovalsArray = addedApprovalLevel.optJSONArray("approvals");
					// A leading level whose approvals came back empty is marked approved by the
					// system user with the empty-level skip comment, and the loop moves on. The
					// first level that has approvals gets the notification when allowed and stops
					// the loop, so later levels are left untouched.
					if (addedApprovalsArray.isEmpty()) {
						JSONObject approvalLevelUpdateJson = new JSONObject();
						JSONObject userJson = new JSONObject();
						userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
						approvalLevelUpdateJson.put("action_taken_by", userJson);
						approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
						// Passing null selects the empty-level skip message.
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
	 * Returns a localized message in the current API user's language. approve gives the
	 * auto-approve message, reject gives the level-reject message, and any other value, including
	 * null, gives the empty-level skip message.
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
	/**
	 * Returns the template's approver mapping rows joined with their EscalateToN rows. The result
	 * comes from an LRU cache keyed by template ID. On a miss the rows are queried and cached,
	 * registered against the ServiceApproverMapping and EscalateToN tables.
	 */
	protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception {
		Object Obj = SDCacheUtil.getFromLRUCache("TEMPLATE_CONFIGURED_APPROVERS_DO", templateId);
		DataObject templateConfiguredApproversDO = (DataObject) Obj;
		if (templateConfiguredApproversDO == null) {
			// false asks for STAGEID in non-ascending order, which addServiceApproval relies on
			// when it reads the first STAGEID as the level count.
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
	 * Builds the query for a template's approver stages and their EscalateToN approver rows. Rows
	 * are ordered by STAGEID in the requested direction, then by USERID ascending within a stage.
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

	/**
	 * True when the template's add-form fields for the current user type include
	 * service_approvers, or when the call runs as the system user. System-user calls therefore
	 * always honour passed approver lists.
	 */
	private boolean isSelectApproversFieldEnabled(Long templateId) throws Exception {
		JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,
				"add", ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
		return (templateFieldsJSON.has("service_approvers")
				|| ServiceDeskUtil.getInstance().isSystemUserInAPI()) ? true : false;
	}

	public String getApprovalRuleForReq(Long requestId) throws Exception {
		return getRequestDetailsBean(requestId).getTemplateRule();
	}

	/**
	 * Names the level that would follow the current last one: the template's display name for last
	 * + 1, or "level N" when the template has none. Example: a last level of 2 with no name
	 * configured for 3 gives "level 3"; a request with no levels asks for level 1.
	 */
	public String getNextApprovalLevelName(Long requestId) throws Exception {
		RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
		Long templateId = reqDetailsBean.getTemplateId();

		HashMap<Integer, String> levelNames = RequestTemplateAPIHandler.getInstance()
				.getApprovalLevelDisplayName(templateId, null);

		// getLastApprovalLevelValue returns 0 when the request has no levels.
		int lastLevelValue = getLastApprovalLevelValue(requestId);
		lastLevelValue++;

		String apprLvlName = levelNames.get(lastLevelValue);
		if (apprLvlName == null) {
			apprLvlName = "level " + lastLevelValue;
		}
		return apprLvlName;
	}

	/**
	 * Auto-approves the approvals picked by getApprovalsForAutomation. Requester-is-approver
	 * matches are handled first, then approvals whose approver already approved another level.
	 * When allShouldApprove is false, the loops stop after one approval in total: the first
	 * requester match or, if there is none, the first already-approved match.
	 */
	public void automateApprovals(Long requestId, Long approvalLevelId, JSONObject approvalsForAutomation,
			boolean allShouldApprove) throws Exception {
		JSONArray requesterIsApprList = approvalsForAutomation.getJSONArray("ApproveIfRequesterIsAppr");
		JSONArray alreadyApprovedList = approvalsForAutomation.getJSONArray("ApproveIfAlreadyApproved");
		JSONObject approverDetailsJSON = approvalsForAutomation.getJSONObject("approverDetails");
		boolean alreadyApproved = false;
		// One transient map is reused for every call. Its notification key is overwritten before
		// each approval with the case that triggered it, while isApprovalAutomation stays true
		// throughout.
		HashMap transientObj = new HashMap();
		transientObj.put("isApprovalAutomation", Boolean.TRUE);

		for (int index = 0; index < requesterIsApprList.length(); index++) {
			Long approvalId = requesterIsApprList.getLong(index);
			JSONObject approverDetails = approverDetailsJSON.getJSONObject(approvalId.toString());
			Long approverId = approverDetails.getLong("approver");
			boolean isAutomatedForBackupApprover = approverDetails.optBoolean("isAutomatedForBackupApprover");
			// obo_approver is present only for backup-approver matches. When it is missing,
			// optLong yields 0, but the value is used only when isAutomatedForBackupApprover is
			// true.
			Long backupApproverId = approverDetails.optLong("obo_approver");
			// The approval comment is a global configuration text chosen per automation case.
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
		// Skipped once a requester match was approved under a rule where one approval is enough.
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
    /**
     * When the match came through a backup approver, the approval is first rewritten so that the
     * backup user is the approver and the original approver is the obo_approver. The approval is
     * then approved as the system user with the given comment. A failed rewrite is only logged,
     * and the approve call still runs.
     */
    private void takeActionOnAutomatedApprovals(Long requestId, Long approvalLevelId, Long approvalId, Long approverId, Long backupApproverId
       , boolean isAutomatedForBackupApprover, String comment, HashMap transientObj) throws Exception
    {

        if (isAutomatedForBackupApprover)
        {
            JSONObject approvalUpdateJSON = new JSONObject();
            JSONObject oboApproverJson = new JSONObject();
            oboApproverJson.put("id", approverId);

            JSONObject approverJson = new JSONObject();
            approverJson.put("id", backupApproverId);

            approvalUpdateJSON.put("obo_approver", oboApproverJson);
            approvalUpdateJSON.put("approver", approverJson);

            String approvalUrl = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId;
            APIRequest updateAPIReq = SDPAPIUtil.invokeUpdateAPI("request_approval", approvalId, approvalUrl
                , approvalUpdateJSON, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, false);
            if (SDPAPIUtil.isAPICallSuccessfull(updateAPIReq))
            {
                logger.log(Level.INFO, "update for automated backup approver, for approvalId : {0}", new Object[]
                {
                    approvalId
                });
            }
            else
            {
                logger.log(Level.INFO, "update for automated backup approver got failed, Response : {0}", updateAPIReq.result.er
                        .getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
            }
        }

        takeApprovalAction(requestId, approvalLevelId, approvalId, "approve", comment, true, transientObj);
    }

    /**
     * Decides which of the given approvals may be auto-approved, and returns null when both
     * automation settings are off. Otherwise it returns ApproveIfRequesterIsAppr and
     * ApproveIfAlreadyApproved ID arrays, plus approverDetails keyed by approval ID as a string.
     * An approval whose approver or backup approver is the requester, or the on-behalf-of user
     * when one is set, goes to the first list. Otherwise, one whose approver or backup already
     * approved another level goes to the second. Requester matching wins when both apply.
     */
    public JSONObject getApprovalsForAutomation(Long requestId, Long levelId, ArrayList<Long> approvalList, HashMap<Long, JSONObject> approverToBackupApproverMap) throws Exception
    {

        boolean isAutomationEnabledForPrevLevelApprs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfAlreadyApproved");
        boolean isAutomationEnabledForRqstrIsAppr = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfRequesterIsAppr");
        JSONObject approvalsForAutomation = null;

        if (isAutomationEnabledForPrevLevelApprs || isAutomationEnabledForRqstrIsAppr)
        {
            approvalsForAutomation = new JSONObject();
            JSONArray alreadyApproved = new JSONArray();
            JSONArray requesterIsAppr = new JSONArray();

            JSONObject approverDetailsJSON = new JSONObject();//approver details json is used to get necessary fields from approvalId...for backup approver automation
            // This DataObject holds two kinds of rows: the candidate approvals still waiting to be
            // sent, and approvals already approved in other levels of the request. The criteria
            // below split the rows into those two groups.
            DataObject approvalsDOForAutomation = getApprovalsDOForAutomation(requestId, levelId, approvalList);

            // The first criterion matches the candidate approvals by ID. The second matches
            // approved rows, which getApprovalsDOForAutomation has limited to other levels.
            Criteria allApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), 8);
            Criteria previousApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, 0);

            HashMap<Long, Long> approversMap = getApproversMap(approvalsDOForAutomation, allApprsCrit);
            HashMap<Long, Long> previousApproversMap = getApproversMap(approvalsDOForAutomation, previousApprsCrit);

            RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
            Long requesterId = reqDetailsBean.getRequesterId();
            Long oboId = reqDetailsBean.getOboId();
            // When an on-behalf-of user is set, it replaces the requester for matching, so the
            // original requester no longer matches.
            if (oboId != null)
            {
                requesterId = oboId;
            }

            for (Long approvalId : approversMap.keySet())
            {
                Long approverId = approversMap.get(approvalId);
                Long backUpApproverId = null;
                // approverToBackupApproverMap maps an approver ID to a JSON object whose id is
                // that approver's backup user.
                if (approverToBackupApproverMap.containsKey(approverId))
                {
                    JSONObject backupApproverJson = approverToBackupApproverMap.get(approverId);
                    backUpApproverId = backupApproverJson.getLong("id");
                }

                // When no backup exists, backUpApproverId is null, and equals(null) is false, so
                // only the approver itself can match.
                if (isAutomationEnabledForRqstrIsAppr && (requesterId.equals(approverId) || requesterId.equals(backUpApproverId)))
                {
                    requesterIsAppr.put(approvalId);
                    JSONObject approverToBeAutomatedJSON = new JSONObject();
                    approverToBeAutomatedJSON.put("approver", approverId);
                    // If the requester is the backup approver, the entry records the backup and
                    // flags it. takeActionOnAutomatedApprovals then swaps the approver before
                    // approving.
                    if (requesterId.equals(backUpApproverId))
                    {
                        approverToBeAutomatedJSON.put("obo_approver", backUpApproverId);
                        approverToBeAutomatedJSON.put("isAutomatedForBackupApprover", true);
                    }
                    approverDetailsJSON.put(approvalId.toString(), approverToBeAutomatedJSON);
                }
                else if (isAutomationEnabledForPrevLevelApprs && (previousApproversMap.containsValue(approverId) || previousApproversMap.containsValue(backUpApproverId)))
                {
                    alreadyApproved.put(approvalId);
                    JSONObject approverToBeAutomatedJSON = new JSONObject();
                    approverToBeAutomatedJSON.put("approver", approverId);
                    if (previousApproversMap.containsValue(backUpApproverId))
                    {
                        approverToBeAutomatedJSON.put("obo_approver", backUpApproverId);
                        approverToBeAutomatedJSON.put("isAutomatedForBackupApprover", true);
                    }
                    approverDetailsJSON.put(approvalId.toString(), approverToBeAutomatedJSON);
                }
            }
            approvalsForAutomation.put("ApproveIfAlreadyApproved", alreadyApproved);
            approvalsForAutomation.put("ApproveIfRequesterIsAppr", requesterIsAppr);
            approvalsForAutomation.put("approverDetails", approverDetailsJSON);
        }
        return approvalsForAutomation;
    }

    /**
     * Loads the request's approval rows that match either of two conditions: the candidate
     * approvals still in to-be-sent status, or approvals already approved in a level other than
     * levelId.
     */
    private DataObject getApprovalsDOForAutomation(Long requestId, Long levelId, ArrayList<Long> approvalList) throws Exception
    {
        Criteria approvalIdsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), 8);
        approvalIdsCrit = approvalIdsCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, 0));

        // approvals already approved in levels other than the given one
        Criteria previousApproversCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, 0);
        previousApproversCrit = previousApproversCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 1));
        approvalIdsCrit = approvalIdsCrit.or(previousApproversCrit); 

        SelectQuery select = getRequestApprovalsSelect(requestId, approvalIdsCrit);
        return DataAccessUtil.getInstance().get(select);
    }

    /**
     * Maps approval ID to approver ID for the rows that match crit. A DataObject without
     * ApprovalDetails rows gives an empty map.
     */
    private HashMap<Long, Long> getApproversMap(DataObject requestApprovalsDO, Criteria crit) throws Exception
    {
        HashMap<Long, Long> approversMap = new HashMap<Long, Long>();
        if(requestApprovalsDO.containsTable("ApprovalDetails"))
        {
            Iterator requestApprovals = requestApprovalsDO.getRows("ApprovalDetails", crit);
            while(requestApprovals.hasNext())
            {
                Row approvalDetailsRow = ((Row) requestApprovals.next());
                Long approverId = approvalDetailsRow.getLong("APPROVERID");
                approversMap.put(approvalDetailsRow.getLong("APPROVALID"), approverId);
            }
        }
        return approversMap;
    }
    
    /**
     * After an editor update, sends the first level's notification as the system user. This
     * happens only when the template auto-sends notifications, the approvals are not workflow
     * driven, and level 1 exists with status to-be-sent.
     */
    public void sendApprovalPostEditorUpdate(Long requestId, Long templateId, Long requesterId) throws Exception
    {
        if (ServiceCatalogUtil.getInstance().autoSendApprovalNotification(templateId, null, requesterId) && !RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId))
        {
            Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), 1, 0);
            DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, levelValCrit, true);
            if (approvalLevelsDO != null && approvalLevelsDO.containsTable("ApprovalLevel") && MultiLevelApprovalUtil.to_be_sent.equals((Long) approvalLevelsDO.getFirstValue("ApprovalLevel", "status_id")))
            {
                logger.log(Level.INFO, "invoking internal API call to send approval notification after editor operation.");
                sendApprovalNotification(requestId, (Long) approvalLevelsDO.getFirstValue("ApprovalLevel", "id"), null, true, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
            }
        }
    }

    /**
     * A level may be deleted only while none of its approvals is approved or denied. The query
     * looks for such approvals in this level, and the method returns true when it finds none.
     */
    public boolean canDeleteApprovalLevel(Long requestId, Long levelId) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Long[]
        {
            MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied
        }, 8);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, 0));

        DataObject requestApprovalsDO = getRequestApprovalsDO(requestId, crit);
        return !requestApprovalsDO.containsTable("ApprovalDetails");
    }

    /**
     * Runs after a level is added. It records history, then moves the request's approval status to
     * to-be-sent when the new level is current and one of two cases holds. Either the approvals
     * are workflow driven, or the request is a service request whose template does not auto-send
     * notifications or which is in active editing. Example: a non-workflow service request with
     * auto-send on and no active editing keeps its status here.
     */
    public void postApprovalLevelAdd(Long requestId, JSONObject addedApprovalLevel, APIRequest apiRequest) throws Exception
    {
        JSONArray approvals = addedApprovalLevel.optJSONArray("approvals");
        RequestDetailsBean detailsBean = getRequestDetailsBean(requestId);

        addHistoryForApprovalAddition(requestId, approvals, apiRequest);

        Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
        if (addedApprovalLevel.getBoolean("is_current") && ((detailsBean.isServiceRequest() && !isWorkFlowApproval
                && (!detailsBean.isAutoSendNotification() || WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() == detailsBean.getEditingStatus()))
                || isWorkFlowApproval
            ))
        {
            updateRequestApprovalStatus(requestId, MultiLevelApprovalUtil.to_be_sent);
        }
    }

    /**
     * Cleans up after a level is deleted. With no levels left, it clears the request's approval
     * status. For a service request whose template changed in this API call, it also deletes the
     * request's old approval notifications and approval history rows. Otherwise it checks the last
     * remaining level: an empty level is deleted when approvals are not workflow driven, and a
     * current, approved last level marks the whole request approved.
     */
    public void postApprovalLevelDelete(Long requestId, Long levelId, APIRequest request) throws Exception
    {
        int approvalLevelCount = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(requestId, null, "request", request);
        if (approvalLevelCount == 0)
        {
            updateRequestApprovalStatus(requestId, null);
            // template_change is a transient value set on the API request by the caller; a missing
            // value counts as false.
            Boolean reqTemplateChanged = (Boolean)request.getTransientValue("template_change");

            if(Boolean.TRUE.equals(reqTemplateChanged) && getRequestDetailsBean(requestId).isServiceRequest()) {
                 // The subquery lists the notification IDs linked to this request, so only this
                 // request's notifications of the two approval types below are deleted.
                 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), requestId, 0));
                sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
                DerivedColumn column = new DerivedColumn("NOTIFICATIONID", sqImpl);
                Criteria delCri = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), column, 8);
                //Delete only the old approval notifications of this request
                Criteria req_Approval_CRIT =  new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQ_APPROVAL", 0); //No i18N
                req_Approval_CRIT = req_Approval_CRIT.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "APPR_NOT", 0)); //No i18N
                delCri = delCri.and(req_Approval_CRIT);
                DataAccessUtil.getInstance().delete(delCri);                        
                //Deleting approval history entries of this request
                Criteria delWOHCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, 0);
                // Removes the request's approval-related history rows for these three operations.
                delWOHCri = delWOHCri.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), new Object[] {"REQAPPROVAL","Approve", "Reject"}, 8));
                DataAccessUtil.getInstance().delete(delWOHCri); 
            }
        }
        else
        {
            JSONObject tempJson = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
            JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId, "request", null, request, tempJson);
            Long lastApprovalLevelId = lastApprovalLevelJson.getJSONObject("approval_level").getLong("id");
            JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");

            Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
            // An empty trailing level left behind by the delete is removed as well, unless a
            // workflow manages the levels.
            if ((approvalsJSONArray.isEmpty() && !isWorkFlowApproval))
            {
                deleteApprovalLevel(requestId, lastApprovalLevelId, null);
            }
            else if (getCurrentApprovalLevelId(requestId).equals(lastApprovalLevelId) && MultiLevelApprovalUtil.approved.equals(lastApprovalLevelJson.getJSONObject("approval_level").getJSONObject("status").getLong("id")))
            {
                overAllRequestApprovalPostActions(request, requestId, approvalsJSONArray, lastApprovalLevelId, MultiLevelApprovalUtil.approved);
            }
        }
    }

    /**
     * Sets the request's overall approval status to the given value. Callers use it as the common
     * step once the last level settles.
     */
    public void overAllRequestApprovalPostActions(APIRequest apiRequest, Long requestId, JSONArray levelApprovals, Long levelID, Long requestApprstatusId) throws Exception
    {
        updateRequestApprovalStatus(requestId, requestApprstatusId);
    }

    /**
     * Records history for newly added approvals and stamps the request's last-update time as a
     * technician approval action.
     */
    public void postApprovalAdd(Long requestId, JSONArray approvalsArray, APIRequest request) throws Exception
    {
        addHistoryForApprovalAddition(requestId, approvalsArray, request);
        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId, WorkOrderUtil.WOAction.TECH_APPROVAL);
    }

    /**
     * Reacts to an approval deletion using flags that the deletion flow stored on the API request.
     * An emptied level is deleted when it is the last level or the approvals are workflow driven;
     * otherwise, if the level counts as approved, a skip-level history row is written. When the
     * level is approved and is the last level, the request becomes approved. When the level is
     * approved but not last and postSendForRecommendation is set, the next level's notification is
     * sent through the listener.
     */
    public void postApprovalDelete(Long requestId, Long levelId, APIRequest request) throws Exception
    {
        // These flags may be absent, which is why they are compared with Boolean.TRUE.equals.
        Boolean isLevelApproved = (Boolean) request.getTransientValue("isLevelApproved");
        Boolean isLastApprovalLevel = (Boolean) request.getTransientValue("isLastLevel");
        Boolean isEmptyApprovalLevel = (Boolean) request.getTransientValue("isEmptyLevel");
        Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
        if (Boolean.TRUE.equals(isEmptyApprovalLevel))
        {
            if (Boolean.TRUE.equals(isLastApprovalLevel) || isWorkFlowApproval)
            {
                deleteApprovalLevel(requestId, levelId, null);
            }
            else if (Boolean.TRUE.equals(isLevelApproved))
            {
                String levelName = (String) request.getTransientValue("skipped_level_name");
                addHistoryForSkippedLevel(requestId, levelName, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
            }
        }

        if (Boolean.TRUE.equals(isLevelApproved))
        {
            // isLastApprovalLevel is unboxed here, so the deletion flow must set isLastLevel
            // whenever it sets isLevelApproved to true.
            if (isLastApprovalLevel)
            {
                JSONObject tempJson = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
                JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId, "request", null, request, tempJson);
                Long lastApprovalLevelId = lastApprovalLevelJson.getJSONObject("approval_level").getLong("id");
                JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");
                overAllRequestApprovalPostActions(request, requestId, approvalsJSONArray, lastApprovalLevelId, MultiLevelApprovalUtil.approved);
            }
            else
            {
                Boolean ispostSendForRecommendation = (Boolean) request.getTransientValue("postSendForRecommendation");
                if (Boolean.TRUE.equals(ispostSendForRecommendation))
                {
                    Long nextLevelId = (Long) request.getTransientValue("nextLevelId");
                    // The next level's name and approval count are stored on the API request
                    // before postDB, which receives that same request.
                    request.setTransientValue("level_name", getApprovalLevelName(nextLevelId));
                    request.setTransientValue("count", getApprovalCount(nextLevelId));
                    RequestMLAListener.getInstance().postDB(request, null, nextLevelId,requestId,ServiceDeskUtil.getInstance().getSystemUser(), "request", "send_notification", null);
                    // Cleared so that a later pass over the same API request does not send the
                    // next level's notification again.
                    request.setTransientValue("postSendForRecommendation", false);
                }
            }
        }
        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId, WorkOrderUtil.WOAction.TECH_APPROVAL);
    }

    /**
     * Recomputes a level's status after an approval was removed, and returns the new status, or
     * null when it equals existingLevelStatusId. A computed approved status is returned without
     * any update here. Denied runs the level's reject action with the reject comment. Any other
     * status is written to both the level and the request. Example: under rule all, removing the
     * only denial with one pending and one approved approval left moves the level from denied to
     * pending.
     */
    public Long updateLevelPostApprovalDeletion(Long requestId, Long approvalLevelId, String configuredRule, Long existingLevelStatusId) throws Exception
    {
        Long calculatedLevelStatusId = calculateApprovalLevelStatus(approvalLevelId, configuredRule);
        if (existingLevelStatusId.equals(calculatedLevelStatusId))
        {
            return null;
        }

        if (!MultiLevelApprovalUtil.approved.equals(calculatedLevelStatusId))
        {
            if (MultiLevelApprovalUtil.denied.equals(calculatedLevelStatusId))
            {
                String operation = "reject";
                String levelMessage = getApprovalLevelActionComment(operation);
                logger.log(Level.INFO, "invoking internal API call to auto approve/reject approval Level after approval deletion.");
                takeApprovalLevelAction(requestId, approvalLevelId, operation, levelMessage);
            }
            else
            {
                JSONObject approvalLevelUpdateJson = new JSONObject();
                JSONObject userJson = new JSONObject();
                userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
                approvalLevelUpdateJson.put("action_taken_by", userJson);
                approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
                approvalLevelUpdateJson.put("status", new JSONObject().put("id", calculatedLevelStatusId));
                logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval deletion.");
                updateApprovalLevel(requestId, approvalLevelId, approvalLevelUpdateJson);
                updateRequestApprovalStatus(requestId, calculatedLevelStatusId);
            }
        }
        return calculatedLevelStatusId;
    }

  /**
   * Derives a level status from counts of its approvals by status under the configured rule. Each
   * rule checks the counts in its own priority order and takes the first non-zero one. When every
   * count is zero or the rule is not recognised, the level stays approved. Example: one approved,
   * one denied and one pending approval give approved under anyone and first_response, but denied
   * under all.
   */
  public Long calculateApprovalLevelStatus(Long approvalLevelId, String configuredRule) throws Exception {
    Long approvalLevelStatus = MultiLevelApprovalUtil.approved; // default to approved until we find a different status
    HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
    // getStatusToApprovalsCountMap always fills all five keys, so each lookup finds a count, zero
    // when no approval has that status.
    int toBeSentCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
    int pendingCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
    int pendingClarificationCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
    int rejectedCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
    int approvedCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.approved);

    if ("anyone".equals(configuredRule) || "anyone_approves".equals(configuredRule)) {
      // if any one of the user approves then consider level as approved
      // else if clarification is requested do not even wait and send back to technician, irrespective of the other user response
      // else if denied or pending decide accordingly
      if (approvedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.approved;
      } else if (pendingClarificationCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
      } else if (pendingCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending;
      } else if (toBeSentCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
      } else if (rejectedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.denied;
      }
    } else if ("all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
      // if any one of the user rejects then reject the level
      // if any one of the user requested clarification then send it for clarification so that technician can see what the approver said
      // if any one approval is pending wait for the others to approve
      // else if all approvals are in to-be-sent state and the user has not sent them for approval yet, set level to to-be-sent
      // else if all of them have approved then move it to approved
      if (rejectedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.denied;
      } else if (pendingClarificationCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
      } else if (pendingCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending;
      } else if (toBeSentCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
      } else if (approvedCount > 0) {
        // Under all, approved is reached only when nothing is denied, in clarification, pending or
        // waiting to be sent.
        approvalLevelStatus = MultiLevelApprovalUtil.approved;
      }
    } else if ("first_response".equals(configuredRule) || "first_response_action".equals(configuredRule)) {
      // if any one of the user approves then consider level as approved
      // else if any one of the user denies then deny the level
      // else decide by clarification, pending and to-be-sent approvals
      if (approvedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.approved;
      } else if (rejectedCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.denied;
      } else if (pendingClarificationCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
      } else if (pendingCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.pending;
      } else if (toBeSentCount > 0) {
        approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
      } 
    }
    return approvalLevelStatus;
  }

  /**
   * Tells whether approving the actioned approval completes its level. Under anyone or first
   * response, any approval does. Under all, the non-deleted approvals already approved, plus this
   * one, must equal totalApprovalCount. Example: totalApprovalCount 3 with two others approved
   * gives 1 + 2 = 3, so the answer is true. Statuses other than approved, and unknown rules, give
   * false.
   */
  public boolean canAutoApproveLevel(Long actionedApprovalId, String configuredRule, Long approvalStatusId, JSONObject levelWithApprovals, 
      int totalApprovalCount) throws Exception {
    boolean canAutoApproveLevel = false;
    if (MultiLevelApprovalUtil.approved.equals(approvalStatusId)) {
      // if "anyone" approves or first response approve, then approve other approvals automatically
      if ("anyone".equals(configuredRule) || "anyone_approves".equals(configuredRule)
          || "first_response".equals(configuredRule) || "first_response_action".equals(configuredRule)) {
        canAutoApproveLevel = true;
      } else if ("all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
        // if everyone approves and all the users are either approved already or this approval has been approved
        // then set the other alone approvals automatically. But if some of the users needs clarification, we should wait for their action.
        // And if some of them yet to approve or if some have been denied, then we have no business here
        int approvedCount = 1; // this approvalID is going to be approved anyway so make the initial value as 1. We will compare it with the total approvals.
        // Deleted approvals are skipped, so totalApprovalCount must count only non-deleted
        // approvals for the comparison to hold.
        JSONArray approvalsArray = levelWithApprovals.optJSONArray("approvals");
        for (int index = 0; index < approvalsArray.length(); index++) {
          JSONObject approval = approvalsArray.getJSONObject(index);
          if (!approval.getBoolean("deleted") && MultiLevelApprovalUtil.approved.equals(approval.getJSONObject("status").getLong("id"))) {
            ++approvedCount;
          }
        }
        canAutoApproveLevel = (totalApprovalCount == approvedCount)? true : false;
      }
    }
    return canAutoApproveLevel;
  }
  
  /**
   * Adjusts a level after one of its approvals is approved or denied, using fresh counts. Under
   * all, an approval that leaves only to-be-sent approvals, with none pending or in clarification,
   * moves the level to to-be-sent. A denial rejects the level at once under first response or all.
   * A rejection goes through the level's reject action, while a plain status change is written to
   * both the level and the request.
   */
  public void updateLevelPostApprovalAction(Long requestId, Long approvalLevelId, String configuredRule, Long approvalStatusId) throws Exception {
    String operation = null;
    Long newApprStatusId = null;
    HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
    int toBeSentCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
    int pendingCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
    int pendingClarificationCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
    int rejectedCount = (Integer) statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
    
    if (MultiLevelApprovalUtil.approved.equals(approvalStatusId)) {
      if("all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
        // if the remaining approvals are only waiting to be sent, move the level to to-be-sent
        if (toBeSentCount > 0 && pendingCount == 0 && pendingClarificationCount == 0) {
          newApprStatusId = MultiLevelApprovalUtil.to_be_sent;
        }
      }
    } else if (MultiLevelApprovalUtil.denied.equals(approvalStatusId)) {
      // in both FIRST_RESPONSE and EVERYONE_APPROVES configurations, reject the level on first denial
      if ("first_response".equals(configuredRule) || "first_response_action".equals(configuredRule)
          || "all".equals(configuredRule) || "everyone_approves".equals(configuredRule)) {
        operation = "reject";
      } else if ("anyone".equals(configuredRule) || "anyone_approves".equals(configuredRule)) {
        // Example under anyone: with approvals denied, denied and to-be-sent, the second denial
        // moves the level to to-be-sent instead of rejecting it. Only when nothing remains to send
        // does the level get rejected.
        if (pendingCount == 0 && pendingClarificationCount == 0) {
          if (toBeSentCount > 0) {
            newApprStatusId = MultiLevelApprovalUtil.to_be_sent;
          } else if (rejectedCount > 0) {
            operation = "reject";
          }
        }
      }
    }
    if (operation != null) {
      //Approval rejected by one of the user, so reject level automatically
      String levelAutoApproveMsg = getApprovalLevelActionComment(operation);
      logger.log(Level.INFO, "invoking internal API call to reject approval Level after approval is rejected.");
      takeApprovalLevelAction(requestId, approvalLevelId, operation, levelAutoApproveMsg);
    } else {
      if (newApprStatusId != null) {
        JSONObject approvalLevelUpdateJson = new JSONObject();
        JSONObject userJson = new JSONObject();
        userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
        approvalLevelUpdateJson.put("action_taken_by", userJson);
        approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
        approvalLevelUpdateJson.put("status", new JSONObject().put("id", newApprStatusId));
        logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval is approved/rejected.");
        updateApprovalLevel(requestId, approvalLevelId, approvalLevelUpdateJson);
        updateRequestApprovalStatus(requestId, newApprStatusId);
      }
    }
  }
  
  /**
   * Counts the level's approval rows by status into a map keyed by the status constants. Any
   * status other than approved, denied, pending and pending clarification counts as to-be-sent,
   * and all five keys are present even when the level has no rows.
   */
  private HashMap getStatusToApprovalsCountMap(Long levelId) throws Exception {
    DataObject levelApprovalsDO = getApprovalsInLevel(levelId);
    HashMap statusToApprovalCountMap = new HashMap();
    int toBeSentCount = 0;
    int pendingCount = 0;
    int approvedCount = 0;
    int rejectedCount = 0;
    int pendingClarificationCount = 0;
    if(levelApprovalsDO.containsTable("ApprovalDetails")){
      Iterator approvalIter = levelApprovalsDO.getRows("ApprovalDetails");
      while(approvalIter.hasNext()) {
        Row approvalRow = (Row) approvalIter.next();
        Long approvalStatus = approvalRow.getLong("STATUSID");
        if(MultiLevelApprovalUtil.approved.equals(approvalStatus)) {
          approvedCount++;
        } else if(MultiLevelApprovalUtil.denied.equals(approvalStatus)) {
          rejectedCount++;
        } else if(MultiLevelApprovalUtil.pending.equals(approvalStatus)) {
          pendingCount++;
        } else if(MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus)) {
          pendingClarificationCount++;
        } else {
          toBeSentCount++;
        }
      }
    }
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.approved, approvedCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.denied, rejectedCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending, pendingCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.to_be_sent, toBeSentCount);
    statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending_clarification, pendingClarificationCount);
    return statusToApprovalCountMap;
  }
  
  /**
   * Schedules closing of a denied request from the CLOSE_REQUEST_ON_DENIAL delay settings. A zero
   * delay closes it at once through handleAutoClose. Otherwise the SLA escalation timer computes
   * the close time from now, using the request's site and group, and the time is stored as
   * AUTOCLOSETIME with CLOSEDBYDENIAL set. Both settings must parse as whole numbers, or the
   * method throws.
   */
  public void setAutoCloseTimeOnDenial(Long woID) throws Exception {
    RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
    Long days = Long.parseLong((ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL", "CLOSE_DELAY_DAYS")).toString());
    Long hours = Long.parseLong((ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL", "CLOSE_DELAY_HOURS")).toString());
    if(days==0 && hours==0) {
      WorkOrderUtil.getInstance().handleAutoClose(woID, "CloseDeniedRequests");
    } else {
      HashMap escalateHashMap = new HashMap();
      escalateHashMap.put("escAfterDays", days);
      escalateHashMap.put("escAfterHrs", hours);
      escalateHashMap.put("escAfterMins", 0L);
      Long siteId = reqDetailsBean.getSiteId();
      // Example: a delay of 1 day and 0 hours asks the timer for a time one day after now,
      // computed with the request's site and group.
      Long ctime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, System.currentTimeMillis(), siteId, reqDetailsBean.getGroupId(), false);
      UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
      updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
      updateQuery.setUpdateColumn("AUTOCLOSETIME", ctime);
      updateQuery.setUpdateColumn("CLOSEDBYDENIAL", true);
      DataAccessUtil.getInstance().update(updateQuery);
    }
  }
  
    /**
     * Moves the request's overall approval status to approvalStatus through an internal update API
     * call. Nothing happens when the status is already that value, or when
     * updateApprStatusByInternalAPICall rules the move out for workflow-driven approvals. A
     * failure with the flow-builder negate code or 4012 is retried with the request status update
     * skipped. Any other failure, or a failed retry, throws ServiceDeskException carrying the
     * response's code and message.
     */
    public void updateRequestApprovalStatus(Long requestId, Long approvalStatus) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
        Long existingWoApprStatusId = null;
        if (reqDetailsBean != null) {
            existingWoApprStatusId = reqDetailsBean.getRequestApprStatusId();
        }
        // Objects.equals treats two nulls as equal, so clearing an already cleared status does
        // nothing.
        if (!Objects.equals(approvalStatus, existingWoApprStatusId)) {
            if (updateApprStatusByInternalAPICall(requestId, approvalStatus, existingWoApprStatusId)) {
                apiRequest = updateRequestApprovalStatus(requestId, approvalStatus, false);
                if (apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                    JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                    int errorCode = errMsg.getInt("status_code");
                    WF_LOGGER.logSevere("Request Approval Status Update Failed for the following reason : {0}", new Object[]{errMsg}, true);
                    // Only these two codes lead to the retry; the retry passes true for
                    // skipRequestStatusUpdate.
                    if (Objects.equals(APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode(), errorCode) || Objects.equals(4012, errorCode)) {
                        apiRequest = updateRequestApprovalStatus(requestId, approvalStatus, true);
                        if (apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                            errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                            errorCode = errMsg.getInt("status_code");
                            String failureMessage = errMsg.optString("message");
                            WF_LOGGER.logSevere("Request Approval Status Update after skipping status Failed for the following reason : {0}", new Object[]{errMsg}, true);
                            ServiceDeskException sde = new ServiceDeskException(failureMessage);
                            sde.setErrorCode(errorCode);
                            throw sde;
                        }
                    } else {
                        String failureMessage = errMsg.optString("message");
                        ServiceDeskException sde = new ServiceDeskException(failureMessage);
                        sde.setErrorCode(errorCode);
                        throw sde;
                    }
                }
                // The cached bean is refreshed from the WorkOrder returned by the update, so later
                // reads in the same API request see the new status.
                if (reqDetailsBean != null) {
                    reqDetailsBean.updateRequestDetailsBean((WorkOrder) apiRequest.er.getData());
                }
            }
        }
    }

    /**
     * Builds a request bean holding only the ID and the new approval_status reference, and updates
     * it as the system user. The transient map skips the service-module and template
     * mandatory-field checks and carries over skipCustomTrigger and any UPDATED_APPROVAL_OBJECT
     * from the current API request. It also tags the update with the internal event for the target
     * status and keeps the current workflow operation chain when one exists. The APIRequest is
     * returned for the caller to inspect.
     */
    public static APIRequest updateRequestApprovalStatus(Long requestId, Long approvalStatus, Boolean skipRequestStatusUpdate) throws Exception {
        APIRequest apiReq = APIContext.getAPIRequest();
        WorkFlowTransientObject existingWorkFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiReq);
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        woBean.setWorkOrderID(requestId);
        woBean.setReferEntityID("approval_status", "sdp_approval_status", approvalStatus);
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        woTransObj.setSkipServiceModuleEnabledCheck(true);
        woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
        woTransObj.setSkipCustomTrigger(Boolean.TRUE.equals(apiReq.getTransientValue("skipCustomTrigger")));
        // Only an explicit true sets the skip flag; null and false leave the transient object's
        // default.
        if (skipRequestStatusUpdate != null && skipRequestStatusUpdate) {
            woTransObj.setSkipStatusUpdateForApproval(skipRequestStatusUpdate);
        }
        WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
        HashMap woTrans = new HashMap();
        woTrans.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
        woTrans.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
        if (apiReq.getTransientValue("UPDATED_APPROVAL_OBJECT") != null) {
            woTrans.put("UPDATED_APPROVAL_OBJECT", apiReq.getTransientValue("UPDATED_APPROVAL_OBJECT"));
        }
        EntityInternalEvent event = null;
        // Picks the internal event for the target status. A null or unrecognised status sets no
        // event.
        if (MultiLevelApprovalUtil.to_be_sent.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_TO_BE_SENT;
        } else if (MultiLevelApprovalUtil.pending.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_PENDING_APPROVAL;
        } else if (MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_PENDING_CLARIFICATION;
        } else if (MultiLevelApprovalUtil.approved.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_APPROVED;
        } else if (MultiLevelApprovalUtil.denied.equals(approvalStatus)) {
            event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_REJECTED;
        }
        /* Mark the update with the internal approval status event */
        if (event != null) {
            woTrans = WorkFlowRuleUtil.setInternalEventInTransientObject(event, woTrans);
        }
        // When the ongoing request already has a workflow operation chain, the new transient
        // object is given the same chain object.
        if (existingWorkFlowTransientObj != null && existingWorkFlowTransientObj.workFlowOperationInfoChain.isPresent()) {
            workFlowTransientObject.workFlowOperationInfoChain = existingWorkFlowTransientObj.workFlowOperationInfoChain;
        }
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getWorkOrderID(), null, woBean, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, woTrans, false, false);
        WF_LOGGER.log(Level.INFO, "INTERNAL:: Update Approval Status. Status: {0}", new Object[]{apiRequest.er.getFinalStatus()}, true);
        return apiRequest;
    }

    /**
     * Guards status moves for workflow-driven approvals; for other requests every move is allowed.
     * A workflow request accepts only these moves: from none to to-be-sent or pending; from
     * to-be-sent to pending, pending clarification or none; from pending to pending clarification
     * or none; from pending clarification to pending or none; and from approved or denied to
     * pending clarification only. Example: pending to approved is refused, so the status stays
     * unchanged.
     */
    private boolean updateApprStatusByInternalAPICall(Long requestId, Long approvalStatus, Long existingWoApprStatusId) {
        if (!RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId)) {
            return true;
        }
        if (null == existingWoApprStatusId) {
            return MultiLevelApprovalUtil.to_be_sent.equals(approvalStatus) || MultiLevelApprovalUtil.pending.equals(approvalStatus);
        }
        if (MultiLevelApprovalUtil.to_be_sent.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending.equals(approvalStatus) || MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus) || approvalStatus == null;
        }
        if (MultiLevelApprovalUtil.pending.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus) || approvalStatus == null;
        }
        if (MultiLevelApprovalUtil.pending_clarification.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending.equals(approvalStatus) || approvalStatus == null;
        }
        if (MultiLevelApprovalUtil.approved.equals(existingWoApprStatusId) || MultiLevelApprovalUtil.denied.equals(existingWoApprStatusId)) {
            return MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus);
        }
        return false;
    }

    /**
     * Writes an "add" history entry for new approvals, taking the level name from the first
     * approval's approval_level. Nothing is written for an empty array. Nothing is written for
     * system-user calls either, unless they come from a workflow internal event whose type is not
     * flow builder.
     */
    private void addHistoryForApprovalAddition(Long requestId, JSONArray approvalsArray, APIRequest request) throws Exception {
        EntityInternalEvent internalEventObj = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request).entityInternalEvent.orElse(null);
        WorkFlowInternalEvent workFlowInternalEvent = internalEventObj instanceof WorkFlowInternalEvent ? (WorkFlowInternalEvent) internalEventObj : null;
        if (approvalsArray.length() <= 0) {
            return;
        }
        if (ServiceDeskUtil.getInstance().isSystemUserInAPI() && (workFlowInternalEvent == null || WorkFlowConfig.WorkFlowType.FLOW_BUILDER.equals(workFlowInternalEvent.getWorkFlowType()))) {
            return;
        }
        String levelName = approvalsArray.getJSONObject(0).getJSONObject("approval_level").getString("name");
        addHistoryEntryForApprovalOperation(requestId, levelName, "add", approvalsArray, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, null);
    }

    /**
     * Writes one SKIP_APPROVAL_LEVEL history row whose description is the level name, attributed
     * to userId.
     */
    public void addHistoryForSkippedLevel(Long requestId, String levelName, Long userId) throws Exception {
        DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "SKIP_APPROVAL_LEVEL");
        hisRow.set("DESCRIPTION", levelName);
        histDao.addRow(hisRow);
        DataAccessUtil.getInstance().add(histDao);
    }

    /**
     * Builds one history entry for an approval operation. Approvers are listed as a
     * comma-separated string: a user's name, with " ( On-Behalf-Of name )" when obo_approver is
     * set, else an org role's name, else the approval's email. The row layout depends on the
     * operation: add, delete, approve or reject (in any case), or any other value. Nothing is
     * written when both the approver list and contentToAppend are empty.
     */
    public void addHistoryEntryForApprovalOperation(Long requestId, String levelName, String operation, JSONArray approvals, Long userId, String contentToAppend, String fromZia) throws Exception {
        StringBuilder historyStr = new StringBuilder();
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityInternalEvent internalEventObj = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent.orElse(null);
        WorkFlowInternalEvent workFlowInternalEvent = internalEventObj instanceof WorkFlowInternalEvent ? (WorkFlowInternalEvent) internalEventObj : null;
        Object histId = null;
        if (approvals != null) {
            for (int index = 0; index < approvals.length(); index++) {
                JSONObject approvalJSON = approvals.getJSONObject(index);
                JSONObject approverJSON = approvalJSON.optJSONObject("approver");
                JSONObject orgRoleJSON = approvalJSON.optJSONObject("org_role");
                StringBuilder approverName = new StringBuilder();
                if (approverJSON != null) {
                    Long approverId = approverJSON.optLong("id");
                    approverName.append(ServiceDeskUtil.getInstance().getUserName(approverId));
                    Long orginalApproverId = null;
                    JSONObject oboApprover = approvalJSON.optJSONObject("obo_approver");
                    if (oboApprover != null) {
                        orginalApproverId = oboApprover.getLong("id");
                    }
                    if (orginalApproverId != null) {
                        approverName.append(" ( On-Behalf-Of ").append(ServiceDeskUtil.getInstance().getUserName(orginalApproverId)).append(" )");
                    }
                } else if (orgRoleJSON != null) {
                    approverName.append(orgRoleJSON.getString("name"));
                } else {
                    approverName.append(approvalJSON.optString("email"));
                }
                historyStr.append(approverName).append(",");
            }
        }
        // Drops the trailing comma, so "A,B," becomes "A,B". An empty or null approvals array
        // leaves historyContent null.
        String historyContent = historyStr.length() > 0 ? historyStr.deleteCharAt(historyStr.length() - 1).toString() : null;
        if (historyContent == null && contentToAppend == null) {
            return;
        }
        DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
        if ("add".equals(operation)) {
            // For add, the history row is attributed to the API context user, not to the userId
            // argument.
            Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "ADDREQAPPROVAL");
            histDao.addRow(histRow);
            histId = histRow.get("HISTORYID");
            Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
            histDao.addRow(histDiffRow);
            histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
            histDao.addRow(histDiffRow);
        } else if ("delete".equals(operation)) {
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "DELETEAPPROVAL");
            hisRow.set("DESCRIPTION", XSSEncoder.getInstance().encodeHTML(historyContent));
            histDao.addRow(hisRow);
        } else if ("approve".equalsIgnoreCase(operation) || "reject".equalsIgnoreCase(operation)) {
            // The operation string is stored as given, with its case kept, as the history
            // operation.
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
            hisRow.set("DESCRIPTION", contentToAppend);
            histDao.addRow(hisRow);
            histId = hisRow.get("HISTORYID");
            // The email-mode diff is added only when fromZia is given and the history row already
            // has an ID.
            if (fromZia != null && hisRow.get("HISTORYID") != null) {
                Row hisDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(hisRow.get("HISTORYID"), "APPROVED_BY_EMAIL", null, fromZia);
                histDao.addRow(hisDiffRow);
            }
            if (levelName != null) {
                Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(hisRow.get("HISTORYID"), "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
                histDao.addRow(histDiffRow);
            }
        } else {
            Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
            histDao.addRow(histRow);
            if (historyContent != null && contentToAppend != null) {
                // Example: an approver list "A,B" with contentToAppend "C" is stored as "A,B,C".
                historyContent = historyContent + "," + contentToAppend;
            } else if (contentToAppend != null) {
                historyContent = contentToAppend;
            }
            histId = histRow.get("HISTORYID");
            Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
            histDao.addRow(histDiffRow);
            histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
            histDao.addRow(histDiffRow);
            if (contentToAppend != null) {
                histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_MAILFAILEDTO", null, XSSEncoder.getInstance().encodeHTML(contentToAppend));
                histDao.addRow(histDiffRow);
            }
        }
        // Workflow history JSON is attached to the WorkOrderHistory row in two cases: flow builder
        // events on any operation except add, and custom trigger events only on add. The delete
        // branch leaves histId null, so delete entries never receive it.
        if (histId != null && workFlowInternalEvent != null && (WorkFlowConfig.WorkFlowType.FLOW_BUILDER.equals(workFlowInternalEvent.getWorkFlowType()) && !operation.equals("add") || WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.equals(workFlowInternalEvent.getWorkFlowType()) && operation.equals("add"))) {
            ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance("request").get()).updateInternalEventWorkFlowHistoryJSONToHistoryRow(apiRequest, histDao.getRow("WorkOrderHistory"), histDao.getRow("WorkOrderHistory").getString("DESCRIPTION"));
        }
        DataAccessUtil.getInstance().add(histDao);
    }

    /**
     * Filters approvalsArray in place through handleAndGetHisRow and writes its error history row
     * straight away when one is returned.
     */
    public void addHistoryForInvalidApprovers(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception {
        Row hisRow = handleAndGetHisRow(requestId, approvalsArray, fromTemplateWorkflow, addHistoryAsUser);
        if (hisRow != null) {
            DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
            hisdaob.addRow(hisRow);
            DataAccessUtil.getInstance().add(hisdaob);
        }
    }

    /**
     * Validates approvals in place and returns a REQAPPROVALERROR history row that lists rejected
     * approvers, or null when none were rejected. Each approval resolves to a user from the
     * approver's id, email_id or name, or from an org role resolved against the request's user and
     * queue. An entry is removed when it resolves to nobody outside template workflows, or when
     * its user is barred from self-approval. Under the srapprovers restriction, a user given
     * directly who is outside the service approver list is removed. When that restriction is off,
     * a user with no email is removed outside template workflows.
     */
    private Row handleAndGetHisRow(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception {
        Row hisRow = null;
        ArrayList<String> invalidApproversEmail = new ArrayList<>();
        ArrayList<String> unresolvedOrgRoles = new ArrayList<>();
        // The user and queue that org roles are resolved against are looked up once for the
        // request and reused for every approval.
        Long userIdForOrgRoles = RequestMLAListener.getInstance().getUserIdForOrgRoles(null, null, requestId, null);
        Long queueIdForOrgRoles = RequestMLAListener.getInstance().getQueueIdForOrgRoles(null, null, requestId);
        ArrayList<Long> restrictedApprovers = getRestrictedApprovers(requestId);
        Set<Long> allowedApproversList = null;
        // With the srapprovers restriction, only users in the service approver list may be added
        // directly; org-role users are exempt from this list check.
        String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
        Boolean isServiceRequestApprOnly = "srapprovers".equals(restrictionType);
        if (isServiceRequestApprOnly) {
            allowedApproversList = ServiceTemplateUtil.getInstance().getServiceApproversList();
        }
        for (int index = 0; index < approvalsArray.length(); index++) {
            JSONObject approvalJson = approvalsArray.getJSONObject(index);
            JSONObject userJson = approvalJson.optJSONObject("approver");
            JSONObject orgRoleJson = approvalJson.optJSONObject("org_role");
            Long approverToAdd = null;
            if (userJson != null) {
                if (userJson.has("id")) {
                    approverToAdd = userJson.getLong("id");
                } else if (userJson.has("email_id")) {
                    approverToAdd = ServiceDeskUtil.getInstance().getUserIdForMail(userJson.getString("email_id"));
                } else if (userJson.has("name")) {
                    approverToAdd = ServiceDeskUtil.getInstance().getUserIdForName(userJson.getString("name"));
                }
            } else if (orgRoleJson != null) {
                Long orgRoleId = orgRoleJson.getLong("id");
                ArrayList<Long> orgRoleList = new ArrayList<>();
                orgRoleList.add(orgRoleId);
                Entity.getByName("approval");
                ApprovalValidator aapprovalValidator = (ApprovalValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("approval"));
                // The validator returns a map from role ID to the resolved user; a missing entry
                // leaves approverToAdd null.
                HashMap roleVsUserMap = aapprovalValidator.getUserIdforOrgRole(orgRoleList, userIdForOrgRoles, queueIdForOrgRoles);
                approverToAdd = (Long) roleVsUserMap.get(orgRoleId);
                if (approverToAdd == null) {
                    unresolvedOrgRoles.add(RoleUtils.getInstance().getRoleDisplayNameFromId(Long.valueOf(orgRoleJson.getLong("id"))));
                }
            }
            if (approverToAdd != null || fromTemplateWorkflow) {
                String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID(approverToAdd);
                if (approverToAdd != null && (restrictedApprovers.contains(approverToAdd) || ((allowedApproversList != null && !allowedApproversList.contains(approverToAdd) && userJson != null) || (!fromTemplateWorkflow && !isServiceRequestApprOnly.booleanValue() && emailAddress == null)))) {
                    // When the user has no email address, the history lists the user's name
                    // instead.
                    if (emailAddress == null) {
                        emailAddress = ServiceDeskUtil.getInstance().getUserName(approverToAdd);
                    }
                    invalidApproversEmail.add(emailAddress);
                    // Removing an entry shifts the later ones left, so index steps back to revisit
                    // the same position. Example: removing index 1 from [a, b, c] puts c at index
                    // 1, which the next pass checks.
                    approvalsArray.remove(index);
                    index--;
                }
            } else {
                approvalsArray.remove(index);
                index--;
            }
        }
        if (!invalidApproversEmail.isEmpty()) {
            Long userId;
            // The error history is attributed to the API context user or to the system user, as
            // the caller chooses.
            if (addHistoryAsUser) {
                userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            } else {
                userId = ServiceDeskUtil.getInstance().getSystemUser();
            }
            hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "REQAPPROVALERROR");
            hisRow.set("DESCRIPTION", invalidApproversEmail.toString());
        }
        if (!unresolvedOrgRoles.isEmpty()) {
            // Stored on the current API request so that a later step can report roles that
            // resolved to nobody.
            APIContext.getAPIRequest().setTransientValue("unresolved_org_roles", unresolvedOrgRoles);
        }
        return hisRow;
    }

    /**
     * Writes one REQAPPROVALERROR history row for a single approver, attributed to the API context
     * user.
     */
    public void addHistoryForInvalidApprover(Long requestId, String invalidApproverEmail) throws Exception {
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "REQAPPROVALERROR");
        hisRow.set("DESCRIPTION", invalidApproverEmail);
        DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
        hisdaob.addRow(hisRow);
        DataAccessUtil.getInstance().add(hisdaob);
    }

    /**
     * Joins the array's string elements with commas; a null or empty array gives an empty string.
     * Example: ["a", "b"] gives "a,b".
     */
    public String getJSONArrayAsString(JSONArray jsonarr) throws Exception {
        String result = "";
        if (jsonarr != null) {
            StringBuilder str = new StringBuilder();
            for (int index = 0; index < jsonarr.length(); index++) {
                str.append(jsonarr.getString(index)).append(",");
            }
            if (str.length() > 0) {
                result = str.deleteCharAt(str.length() - 1).toString();
            }
        }
        return result;
    }

    /**
     * Lists the users who may not approve this request. The list is empty when AllowSelfApproval
     * is on. Otherwise it holds the API context user when known, the requester and, when set, the
     * on-behalf-of user.
     */
    public ArrayList getRestrictedApprovers(Long woID) throws Exception {
        ArrayList restrictedApprovers = new ArrayList();
        if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval")) {
            return restrictedApprovers;
        }
        Long loggedInTech = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if (loggedInTech != null) {
            restrictedApprovers.add(loggedInTech);
        }
        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
        restrictedApprovers.add(reqDetailsBean.getRequesterId());
        if (reqDetailsBean.getOboId() != null) {
            restrictedApprovers.add(reqDetailsBean.getOboId());
        }
        return restrictedApprovers;
    }

    /**
     * Sends the ApproveAction_Request notification with the approval under approval_details;
     * exceptions reach the caller.
     */
    public void notifyOnApprovalAction(long requestId, JSONObject approval) throws Exception {
        Map<String, Object> inputData = new HashMap<>();
        inputData.put("approval_details", approval);
        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, Long.valueOf(requestId), null, "ApproveAction_Request", null);
    }

    /**
     * Sends the NotifyReqOnRequestApproveOrReject notification the same way, but logs any
     * exception instead of throwing it.
     */
    public void notifyReqWhenRequestApprOrRejected(long requestId, JSONObject approval) {
        try {
            Map<String, Object> inputData = new HashMap<>();
            inputData.put("approval_details", approval);
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, Long.valueOf(requestId), null, "NotifyReqOnRequestApproveOrReject", null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    /**
     * Returns the title and description from the level's notification content row, or an empty
     * object when no row exists.
     */
    public JSONObject getLevelSpecificNotification(Integer level) throws Exception {
        JSONObject notificationContent = new JSONObject();
        Row notifRow = getApprovalNotificationRow(level);
        if (notifRow != null) {
            notificationContent.put("title", notifRow.getString("SUBJECT"));
            notificationContent.put("description", notifRow.getString("CONTENT"));
        }
        return notificationContent;
    }

    /**
     * Resolves the notification type for a level. Levels one to five use the fixed map, and higher
     * levels use a cached name. Failing both, it probes Approval_Request_Level plus the level
     * number, caching the name when such a notification exists and falling back to the level-1
     * notification when it does not. Example: level 7 without its own notification uses level 1's
     * content and is probed again on the next call.
     */
    public Row getApprovalNotificationRow(int level) throws Exception {
        String notificationType = APPRLEVELNOTIFTYPEMAP.getOrDefault(level, EXTRA_LEVEL_NOTIF_TYPES.get(level));
        Row approvalNotificationRow = null;
        if (notificationType == null) {
            notificationType = "Approval_Request_Level" + level;
            DataObject dob = NotificationUtil.getInstance().getNotificationDetails(notificationType);
            if (dob != null) {
                EXTRA_LEVEL_NOTIF_TYPES.put(level, notificationType);
            } else {
                // Fall back to the first level's notification template
                dob = NotificationUtil.getInstance().getNotificationDetails(APPRLEVELNOTIFTYPEMAP.get(1));
            }
            approvalNotificationRow = dob.getRow("NotificationContent");
        } else {
            DataObject dob2 = NotificationUtil.getInstance().getNotificationDetails(notificationType);
            approvalNotificationRow = dob2.getRow("NotificationContent");
        }
        return approvalNotificationRow;
    }

    static {
        logger = Logger.getLogger(RequestMLAUtil.class.getName());
    }

    /**
     * Fills notification placeholders in content from an approval JSON. For
     * NotifyReqOnRequestApproveOrReject, only $ApproveComments is replaced, and a null approval is
     * tolerated. For ApproveAction_Request and the two automation types, sent time, recipient,
     * action time, status and comments are filled in, plus $ApproverName for the automation types.
     * For NotifyNewReqOnPendingClarification, $ClarificationLink becomes a portal link; other
     * types return content unchanged.
     */
    public String getReplacedString(String content, JSONObject approval, String notificationType, boolean canEncode) throws Exception {
        Object value = null;

        // notificationType must not be null, because equals is called on it.
        boolean isApprovalAutomation  = notificationType.equals("ApproveIfRequesterIsAppr") || notificationType.equals("ApproveIfAlreadyApproved");

		if(notificationType.equals("NotifyReqOnRequestApproveOrReject")){
            if (content.contains("$ApproveComments")) {
				value = (approval != null && !approval.isNull("comments"))?approval.get("comments"):null;
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments", canEncode);
			}

		} else if (notificationType.equals("ApproveAction_Request") || isApprovalAutomation) {
			if (content.contains("$SentOn")) {
				JSONObject sentOn = (JSONObject)approval.get("sent_on");
				value = sentOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "SentOn", canEncode);
			}
			if (content.contains("$ApprovalSentTo")) {
				JSONObject approver = (JSONObject)approval.get("approver");
				// The recipient is shown by email when the approver has one, otherwise by name.
				if (!approver.isNull("email_id")) {
					value = approver.get("email_id");
				} else {
					value = approver.get("name");
				}
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalSentTo", canEncode);
			}

			if (content.contains("$ActedOn")) {
				JSONObject actedOn = (JSONObject)approval.get("action_taken_on");
				value = actedOn.get("display_value");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ActedOn", canEncode);
			}
			if (content.contains("$ApproveStatus")) {
				JSONObject approvalStatus = (JSONObject)approval.get("status");
				value = approvalStatus.get("name");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveStatus",canEncode);
			}
			if (content.contains("$ApproveComments")) {
				value = !approval.isNull("comments")?approval.get("comments"):null;
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments", canEncode);
			}
            if (isApprovalAutomation && content.contains("$ApproverName")) {
                Long approverId = approval.getJSONObject("approver").getLong("id");
                String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
				// The approver name is HTML-encoded only when canEncode is set, matching how the
				// other values are passed to replaceNotificationVariable.
				if(canEncode) {
					approverName = IAMEncoder.encodeHTML(approverName);
				}
				content = content.replaceAll("\\$ApproverName", approverName);
            }
		} else if ("NotifyNewReqOnPendingClarification".equals(notificationType)) {
            if (content.contains("$ClarificationLink")) {
                // The link starts from the server's scheme and web URL and ends with the portal ID
                // of the approval's request as PORTALID.
                StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
				JSONObject level = approval.getJSONObject("approval_level");
				Long requestId = level.getJSONObject("request").getLong("id");
				Long clarificationPortalID = MultiLevelApprovalUtil.getInstance().getPortalId("request",requestId);
				link.append("/ui/home?view_type=my_view&nmi_preview=true&PORTALID="+clarificationPortalID);
                content = content.replaceAll("\\$ClarificationLink", link.toString());
            }
        }
		return content;
	}

    /**
     * Bulk-adds levels as the system user and returns the created levels as a JSONArray. Failures
     * are only logged. A single created level can come back as one bean instead of an array, so
     * both shapes are normalised, and a null result gives an empty array.
     */
    private JSONArray addApprovalLevels(Long requestId, JSONArray approvalLevels) throws Exception {

        String url = "/requests/" + requestId + "/approval_levels";
        APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("request_approval_level", url, approvalLevels, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, setApprovalDetailsInTransientObject(new HashMap<>(), APIContext.getAPIRequest()), false, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            logger.log(Level.INFO,"Add approvallevels in bulk for requestId {0}",requestId);
        }else{
            logger.log(Level.INFO,"Add approvallevels in bulk failed, Response : {0}", apiRequest.result.er.getResultJSON(EntityOperation.ADD).opt("response_status"));
        }

        JSONArray approvalLevelsArray = new JSONArray();
        JSONObject[] addedApprovalLevels;

        if(apiRequest.er.getData() instanceof  EntityBeanObject){
            addedApprovalLevels=new JSONObject[1];
            addedApprovalLevels[0]=(JSONObject) apiRequest.er.getData();
        }else{
            addedApprovalLevels=(JSONObject[]) apiRequest.er.getData();
        }

        if(addedApprovalLevels!=null) {
            for(int index=0;index<addedApprovalLevels.length;index++){
                JSONObject approvalLevelJson=addedApprovalLevels[index];
                approvalLevelsArray.put(approvalLevelJson);
            }
        }

        return approvalLevelsArray;
    }

     /**
      * Adds one level as the system user or as the API context user. For non-system callers,
      * success also writes a user audit entry. The returned map holds the created level under
      * approval_level when there is one, together with the APIRequest and its messages.
      */
     public HashMap addApprovalLevel(Long requestId, JSONObject approvalLevel,boolean asSystemUser, boolean skipAuthorization,boolean skipValidation, HashMap transientValues) throws Exception {
        Long userId;
        if(asSystemUser){
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        } else {
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        // The transient map is given the approval detail holder and any workflow internal event
        // before the call.
        transientValues = setApprovalDetailsInTransientObject(transientValues, APIContext.getAPIRequest());
        String url="/requests/"+requestId+"/approval_levels";
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request_approval_level",url,approvalLevel,userId,skipAuthorization,skipValidation,false,false, transientValues, false, false);
        if(!asSystemUser){
            if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                logger.log(Level.INFO,"Add approvallevel for requestId {0}:",requestId);
                JSONObject userAudit = new JSONObject();
                userAudit.put("action","add");
                userAudit.put("module","request");
                userAudit.put("module_id",requestId);
                userAudit.put("sub_module","approval_level");
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }else{
                logger.log(Level.INFO,"Add approvallevel got failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.ADD).optJSONObject("response_status"));
            }
        }
        HashMap result = new HashMap();
        JSONObject addedApprovalLevel = (JSONObject)apiRequest.er.getData();
        if(addedApprovalLevel != null){
            result.put("approval_level",addedApprovalLevel);
        }
        result.put("APIRequest",apiRequest);
        result.put("message", apiRequest.er.getMessages());
        return result;

    }

    /**
     * Updates a level as the system user. On success, an audit entry is added only when the
     * surrounding API call is not itself made by the system user. Failures are logged, not thrown.
     */
    private void updateApprovalLevel(Long requestId, Long approvalLevelId,JSONObject approvalLevel) throws Exception{

        String url="/requests/"+requestId+"/approval_levels/"+approvalLevelId;
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request_approval_level",approvalLevelId,url,approvalLevel,ServiceDeskUtil.getInstance().getSystemUser(),true,true,false,false,setApprovalDetailsInTransientObject(new HashMap<>(),APIContext.getAPIRequest()),false,false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            logger.log(Level.INFO,"Update Approvallevel".concat(" for ").concat("approvallevelId").concat(" {0}:"),approvalLevelId);
            if(!ServiceDeskUtil.getInstance().isSystemUserInAPI()){
                JSONObject userAudit = new JSONObject();
                userAudit.put("action","update");
                userAudit.put("module","request");
                userAudit.put("module_id",requestId);
                userAudit.put("sub_module","approval_level");
                userAudit.put("sub_module_id",approvalLevelId);
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }
        }else{
            logger.log(Level.INFO,"Update for Approvallevel failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
        }
    }

    /**
     * Deletes a level as the system user through the collection URL, with the level ID passed
     * separately. Audit and failure handling follow updateApprovalLevel.
     */
    public void deleteApprovalLevel(Long requestId, Long approvalLevelId,HashMap transientValues) throws Exception {

        String url="/requests/"+requestId+"/approval_levels";
        transientValues = setApprovalDetailsInTransientObject(transientValues, APIContext.getAPIRequest());
        APIRequest apiReq= SDPAPIUtil.invokeDeleteAPI("request_approval_level",approvalLevelId,url,ServiceDeskUtil.getInstance().getSystemUser(),true,true,false, transientValues);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)){
            logger.log(Level.INFO,"Delete Approval Level {0}:",approvalLevelId);
            if(!ServiceDeskUtil.getInstance().isSystemUserInAPI()){
                JSONObject userAudit = new JSONObject();
                userAudit.put("action","delete");
                userAudit.put("module","request");
                userAudit.put("module_id",requestId);
                userAudit.put("sub_module","approval_level");
                userAudit.put("sub_module_id",approvalLevelId);
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }
        }else{
            logger.log(Level.INFO,"Delete approvallevel failed, Response : {0}",apiReq.result.er.getResultJSON(EntityOperation.DELETE).optJSONObject("response_status"));
        }
    }

    /**
     * Runs the reset_levels operation on a level as the system user and returns whether the final
     * status is success. The failure log reads the nested result when there is one.
     */
    public boolean resetApprovalLevels(Long requestId, Long approvalLevelId) throws Exception {

        String url="/requests/"+requestId+"/approval_levels/"+approvalLevelId+"/reset_levels";
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval_level", approvalLevelId, url, EntityOperation.UPDATE, null, ServiceDeskUtil.getInstance().getSystemUser(),"reset_levels", null, true, true, false, false, setApprovalDetailsInTransientObject(new HashMap<>(), APIContext.getAPIRequest()), false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)){
            logger.log(Level.INFO,"Reset approvallevel for approvallevelID {0}:",approvalLevelId);
        }else{
            EntityOrRelationshipResponse er=apiReq.result!=null?apiReq.result.er:apiReq.er;
            logger.log(Level.INFO,"Reset approvallevel failed, Response : {0}", er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
        }
        return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
    }

    /**
     * Runs an action such as approve or reject on a whole level as the system user, by calling
     * /approval_levels/{id}/{action} with the comment. An UPDATED_APPROVAL_OBJECT on the current
     * API request is passed along in the transient map.
     */
    public void takeApprovalLevelAction(Long requestId, Long approvalLevelId,String action,String comments) throws Exception{
        JSONObject approvalLevel=new JSONObject();

        approvalLevel.put("comments",comments);

        JSONObject inputJSon=new JSONObject();
        inputJSon.put("approval_level",approvalLevel);

        HashMap transientObj=null;
        APIRequest currentReq = APIContext.getAPIRequest();
        if(currentReq != null && currentReq.getTransientValue("UPDATED_APPROVAL_OBJECT") != null){
            transientObj = new HashMap();
            transientObj.put("UPDATED_APPROVAL_OBJECT",currentReq.getTransientValue("UPDATED_APPROVAL_OBJECT"));
        }

        String url="/requests/"+requestId+"/approval_levels/"+approvalLevelId+"/"+action;
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval_level", approvalLevelId, url, EntityOperation.UPDATE, inputJSon, ServiceDeskUtil.getInstance().getSystemUser(),action, null, true, true, false, false, transientObj, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)){
            logger.log(Level.INFO,"Take approvallevel action for approvallevelID {0}:",approvalLevelId);
        }else{
            EntityOrRelationshipResponse er=apiReq.result!=null?apiReq.result.er:apiReq.er;
            logger.log(Level.INFO,"Take approvallevel action got failed, Response : {0}", er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
        }
    }

    /**
     * Bulk-adds approvals to a level as the system user or as the API context user, with the given
     * skip flags. It returns a map with approvals (only when non-empty), the APIRequest and its
     * messages. A single created approval is normalised into the array, and non-system callers get
     * a user audit entry on success.
     */
    public HashMap addApprovals(Long requestId, Long approvalLevelId,JSONArray approvals,boolean asSystemUser,boolean skipAuthorization,boolean skipValidation,HashMap transientObj) throws Exception{
        Long userId;
        if(asSystemUser){
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        } else {
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        transientObj = setApprovalDetailsInTransientObject(transientObj, APIContext.getAPIRequest());

        String url = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals";
        APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("request_approval", url, approvals, userId, skipAuthorization, skipValidation, false, false, transientObj, false, false);

        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            logger.log(Level.INFO, "Add approvals for approvallevel {0}:", approvalLevelId);
            if(!asSystemUser){
                JSONObject userAudit=new JSONObject();
                userAudit.put("action","add");
                userAudit.put("module","approval_level");
                userAudit.put("module_id",approvalLevelId);
                userAudit.put("sub_module","approval");
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
            }
        } else {
            logger.log(Level.INFO, "Add approvals failed, Response : {0}", new Object[]{apiRequest.result.er.getResultJSON(EntityOperation.ADD).opt("response_status")});
        }

        JSONArray approvalsArray = new JSONArray();
        JSONObject[] addedApprovals;

        if( apiRequest.er.getData() instanceof  EntityBeanObject) {
            addedApprovals=new JSONObject[1];
            addedApprovals[0]= (JSONObject) apiRequest.er.getData();
        }else{
            addedApprovals=(JSONObject[]) apiRequest.er.getData();
        }

        if(addedApprovals!=null) {
            for(int index=0;index<addedApprovals.length;index++){
                JSONObject approvalJson=addedApprovals[index];
                approvalsArray.put(approvalJson);
            }
        }

        HashMap result = new HashMap();
        if(approvalsArray != null && !approvalsArray.isEmpty()){
            result.put("approvals",approvalsArray);
        }
        result.put("APIRequest",apiRequest);
        result.put("message", apiRequest.er.getMessages());
        return result;
    }

    /**
     * Lists the level's approvals that have an action_taken_on value, newest first, one row at
     * most. It returns that approval, or null when there is none.
     */
    public JSONObject getLatestActionedApproval(Long requestId, Long approvalLevelId, Object[] approvalIds) throws Exception {
        JSONObject listinfo = new JSONObject();
        listinfo.put("sort_field","action_taken_on");
        listinfo.put("sort_order","desc");
        listinfo.put("row_count",1);

        JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("action_taken_on",null,"is not");
        listinfo.put("search_criteria",searchCriteria);

        JSONArray approvals = getApprovals(requestId, approvalLevelId, approvalIds, listinfo);
        return (approvals != null && approvals.length() > 0) ? approvals.getJSONObject(0) : null;
    }

    public JSONArray getApprovals(Long requestId, Long approvalLevelId, Object[] approvalIds) throws Exception{
       return getApprovals(requestId, approvalLevelId, approvalIds, null);
    }

    /**
     * Lists a level's approvals as the system user. It defaults to 100 rows when the caller set no
     * row_count, and filters by ID when approvalIds is given. The caller's listInfo object is
     * changed in place. The result is the approvals array from the GET response and can be null
     * when that array is absent.
     */
    public JSONArray getApprovals(Long requestId, Long approvalLevelId, Object[] approvalIds, JSONObject listInfo) throws Exception
    {
        String url = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals";

		if (listInfo == null) {
			listInfo = new JSONObject();
		}
		if(!listInfo.has("row_count")) {
			listInfo.put("row_count", 100);
		}

        if(approvalIds != null) {
            JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", approvalIds, "in");
            listInfo.put("search_criteria", searchCriteria);
        }

        APIRequest apiReq =SDPAPIUtil.invokeListAPICall("request_approval", listInfo, url, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
        if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO, "Get Approvals for approvallevel {0}", approvalLevelId);
        } else {
            logger.log(Level.INFO, "Get bulk approvals failed,  Response : {0}", apiReq.result.er.getResultJSON(EntityOperation.GET).optJSONObject("response_status"));
        }
        JSONArray approvals=new JSONArray();
        approvals=apiReq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
        return  approvals;
    }

    /**
     * Deletes approvals one at a time as the system user and returns the APIRequests of the
     * deletes that failed, an empty list when all succeed. The same transient map is reused across
     * iterations; it is created when null and marked with approval_module set to request.
     */
    public List deleteApprovals(Long requestId, Long approvalLevelId, Long[] approvalIds, HashMap transientObject) throws Exception
    {
        APIRequest apiReq;
        String url = null;
        NavigationInfo navInfo = null;
        List<APIRequest> failedAPIRequests = new ArrayList<>();
        for (Long approvalId: approvalIds) {

            url = "/requests/" + requestId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId;
            if (transientObject == null) {
                transientObject = new HashMap();
            }
            transientObject.put("approval_module","request");
            transientObject = setApprovalDetailsInTransientObject(transientObject, APIContext.getAPIRequest());
            apiReq = SDPAPIUtil.invokeDeleteAPI("request_approval", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, transientObject);
            if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                logger.log(Level.INFO, "Deleting approvals for approvalId {0}:", approvalId);
            } else {
                failedAPIRequests.add(apiReq);
                logger.log(Level.INFO, "Delete for approvals failed,  Response : {0}", apiReq.result.er.getResultJSON(EntityOperation.DELETE).optJSONObject("response_status"));
            }
        }
        return failedAPIRequests;
    }

	/**
	 * Fetches the notification content of the approval level and sends it to the approvers.
	 */
	public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId, Long[] approvalIds, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception
	{
		// The level's notification content is fetched first and then passed into the send call.
		JSONObject sendNotificationInput = getSendApprovalNotificationInput(requestId, aprovalLevelId);	
		return sendApprovalNotification(requestId, aprovalLevelId, approvalIds, sendNotificationInput, skipAuthorization, skipValidation, userId, transientValuesToSet);
	}
	
	/**
	 * Calls get_notification_content for the level as the system user. The returned content is
	 * wrapped as {approval: {notification: ...}}, the shape passed to the send_notification call.
	 */
	private JSONObject getSendApprovalNotificationInput(Long requestId, Long levelId) throws Exception
	{
		//Get the notification JSON to be sent by calling the get_notifcation content API
		String url = "/requests/"+requestId+"/approval_levels/"+levelId+"/approvals/get_notification_content";
		HashMap transientObjects = new HashMap();
		transientObjects.put("approval_module","request");
		transientObjects.put("approval_module_id", requestId);
		transientObjects = setApprovalDetailsInTransientObject(transientObjects,APIContext.getAPIRequest());
		APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", null, url, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getSystemUser(), "get_notification_content", null, true, true, false, false, transientObjects, false);
		if(SDPAPIUtil.isAPICallSuccessfull(apiReq))
		{
			logger.log(Level.INFO, "Get notification Content for levelId {0}:", levelId);
		}
		else
		{
			EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
			logger.log(Level.INFO, "Get notification Content failed, Response : {0}", er.getResultJSON(EntityOperation.GET).opt("response_status"));
		}
		JSONObject notificationToBeSent = (JSONObject) apiReq.result.er.getData();
		//wrap the notification information inside notification JSONObject
		JSONObject notificationJson = new JSONObject();
		notificationJson.put("notification", notificationToBeSent);
		//wrap the approval Json inside approval JSONObject
		JSONObject sendNotificationInput = new JSONObject();
		sendNotificationInput.put("approval", notificationJson);
		return sendNotificationInput;
	}
	
	/**
	 * Calls send_notification for the level. Without approvalIds, the input is wrapped in a
	 * one-element array; with IDs, the object is sent as it is for those approvals. Failures are
	 * logged, and the APIRequest is returned either way.
	 */
	public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId, Long[] approvalIds,JSONObject sendNotificationInput, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception
	{
		String url = "/requests/"+requestId+"/approval_levels/"+aprovalLevelId+"/approvals/send_notification";
		transientValuesToSet = setApprovalDetailsInTransientObject(transientValuesToSet,APIContext.getAPIRequest());
		APIRequest apiReq = null;
		if(approvalIds== null)
		{
			JSONArray sendNotificationInputArr = new JSONArray();
			sendNotificationInputArr.put(sendNotificationInput);
			apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInputArr, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false);
	
		}else {
			apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInput, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false);
		}
		if(SDPAPIUtil.isAPICallSuccessfull(apiReq))
		{
			logger.log(Level.INFO, "INTERNAL:: Send Approval Notification Successfull.");
		}
		else
		{
			EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
			logger.log(Level.INFO, "INTERNAL:: Send Approval Notification failed, Response : {0}", er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
		}
		return apiReq;
	}
	
	/**
	 * Picks the acting user and the skip flags from asSystemUser, then returns true only when the
	 * action call's final status is success.
	 */
	public boolean takeApprovalAction(Long requestId,Long approvalLevelId,Long approvalId, String action, String comments, boolean asSystemUser, HashMap transientObj) throws Exception
	{
		Long userId;
		boolean skipAuthorization;
		boolean skipValidation;
		if(asSystemUser)
		{
			//If the action to be taken as system user, set the user as sytem user and skip authorization and validation
			userId = ServiceDeskUtil.getInstance().getSystemUser();
			skipAuthorization = true;
			skipValidation = true;
		}
		else
		{
			//if the action to be taken by the logged in operator, set the logged in user
			userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			skipAuthorization = false;
			skipValidation = false;
		}
		APIRequest apiReq = takeApprovalAction(requestId, approvalLevelId, approvalId, action, comments, asSystemUser, userId, skipAuthorization, skipValidation, transientObj);
		logger.log(Level.INFO, "INTERNAL:: Take Approval Action. Stataus {0}:", apiReq.er.getFinalStatus());
		return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
	}
	
	/**
	 * Performs one approval action as a convenience operation. The URL is parsed for navigation
	 * info, and the action name is lower-cased for both the URL and the operation. The comment is
	 * sent as {approval: {comments}}, and the failure log reads the nested result when one exists.
	 */
	public APIRequest takeApprovalAction(Long requestId,Long approvalLevelId,Long approvalId, String action, String comments, boolean asSystemUser, Long userId, boolean skipAuthorization, boolean skipValidation, HashMap transientObj) throws Exception
	{
		String url = "/requests/"+requestId+"/approval_levels/"+approvalLevelId+"/approvals/"+approvalId+"/"+action.toLowerCase();
		URIParseResult uriParseResult = EntityLocator.getURIParseResult(url);
		NavigationInfo navInfo = uriParseResult.navigationInfo;
		
		//wrap all the params to be updated in APPROVAL JSONObject
		JSONObject approvalLevel = new JSONObject();
		approvalLevel.put("comments", comments);
		
		//wrap entire payload in approval JSONObject
		JSONObject inputJSon = new JSONObject();
		inputJSon.put("approval", approvalLevel);
		transientObj = setApprovalDetailsInTransientObject(transientObj,APIContext.getAPIRequest());
		APIRequest apiReq = CommonAPIUtil.invokeAPICall("request_approval",approvalId, EntityOperation.UPDATE, inputJSon, navInfo, action.toLowerCase(), null, skipAuthorization, skipValidation,!asSystemUser, userId, false, transientObj, false);
		if(SDPAPIUtil.isAPICallSuccessfull(apiReq))
		{
			logger.log(Level.INFO, "Take Approval Action for approval {0}:", approvalId);
		}
		else if(apiReq.result != null && apiReq.result.er != null)
			logger.log(Level.INFO, "Take approval action failed, Response : {0}", apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		else
			logger.log(Level.INFO, "Take approval action failed, Response : {0}", apiReq.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		return apiReq;
	}
	
	/**
	 * Lists up to 250 of the request's approvals for an approver's action page, sorted by level
	 * and then by approver name. The search tree has the request ID at its root and an
	 * approved-status node under it. Below that node sit OR children for rejected status and, when
	 * SHOW_PENDING_APPROVALS is on, for the current and higher level numbers. The result is null
	 * when the call returns no data.
	 */
	public JSONArray getApprovalsListForActionPage(Long requestId, Long approverId) throws Exception
	{
		String url = "/approvals";
		URIParseResult uriContext = EntityLocator.getURIParseResult(url);
		NavigationInfo navInfo = uriContext.navigationInfo;
		String convOperation = uriContext.convenienceOperationName;
		String convenienceOperationParam = uriContext.convenienceOperationParam;
		String firstTokenInPath = uriContext.firstTokenInPath;
		
		//wrap the module name in transient object
		HashMap transientValue = new HashMap();
		transientValue.put("approval_module","request");
		
		boolean showPendingApprovals = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalPreview","SHOW_PENDING_APPROVALS");
		
		JSONArray statusCritArr = new JSONArray();
		JSONObject rejectedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.denied, "=", "OR");
		statusCritArr.put(rejectedCrit);
		if(showPendingApprovals)
		{
			// The current level value is 0 when the request has no levels.
			int currentLevelVal = getCurrentLevelValue(requestId);
			JSONObject currentLevelCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level", currentLevelVal, "=", "OR");
			statusCritArr.put(currentLevelCrit);
			JSONObject greaterCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level",currentLevelVal, "gt", "OR");
			statusCritArr.put(greaterCrit);
		}
		
		JSONObject approvedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.approved, "=", "AND");
		approvedCrit.put("children", statusCritArr);
		
		JSONObject requestSearchCrit = MultiLevelApprovalUtil.getInstance().getSearchCriteria("approval_level.request.id", requestId, "=");
		requestSearchCrit.put("children", new JSONArray().put(approvedCrit));
		JSONArray sortFields = new JSONArray();
		 
		JSONObject sortByLevel = new JSONObject();
		sortByLevel.put("field","approval_level.level");
		sortByLevel.put("order","asc");
		sortFields.put(sortByLevel);
		
		JSONObject sortByApprovalId = new JSONObject();
		sortByApprovalId.put("field","approver.name");
		sortByApprovalId.put("order","asc");
		sortFields.put(sortByApprovalId);
		
		JSONObject listInfoJSON = new JSONObject();
        listInfoJSON.put("row_count", 250);
        listInfoJSON.put("search_criteria",requestSearchCrit);
        listInfoJSON.put("sort_fields", sortFields);
		
        JSONObject inputJson = new JSONObject();
        inputJson.put("list_info", listInfoJSON);
        inputJson.put("for", "entity_approvals");
        JSONObject moduleJson = new JSONObject().put("id", requestId);
		inputJson.put("entity",new JSONObject().put("request",moduleJson));
		
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("all_modules_approval", inputJson, navInfo, url, firstTokenInPath, approverId, true, false, convOperation, convenienceOperationParam, transientValue, true);
		JSONObject[] approvalsArr = (JSONObject[]) apiReq.er.getData();
		JSONArray approvals = null;
		if(approvalsArr != null)
		{
			approvals = new JSONArray();
			for(int index=0;index<approvalsArr.length;index++)
			{
				JSONObject approvalJson = approvalsArr[index];
				
				approvals.put(approvalJson);//add the approvals Json as a single JSONObject into approvals JSONArray 
			}
		}
		return approvals;
	}
	public String getApprovalLevelName(Long approvalLevelId) throws Exception
	{
		return (String) getApprovalLevelColumnValue(approvalLevelId, "name");
	}
	
	public Long getLevelStatusId(Long approvalLevelId) throws Exception
	{
		return (Long) getApprovalLevelColumnValue(approvalLevelId, "status_id");
	}
	
	/**
	 * Loads the level by ID and returns the named column from its first row, or null when the
	 * level does not exist.
	 */
	private Object getApprovalLevelColumnValue(Long approvalLevelId, String columnName) throws Exception
	{
		DataObject approvalDO = getApprovalLevelDO(new ArrayList<Long>(Arrays.asList(approvalLevelId)));
		if(approvalDO.containsTable("ApprovalLevel")){
			return approvalDO.getFirstValue("ApprovalLevel", columnName);
		}
		return null;
	}
		
	private DataObject getApprovalLevelDO(ArrayList approvalLevelIds) throws Exception
	{
		SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery(approvalLevelIds.toArray(), "*");
		return DataAccessUtil.getInstance().get(select);
	}
	
	public DataObject getRequestApprovalLevelsDO(long requestId, Criteria crit , boolean sortAsc) throws Exception
	{
		return getRequestApprovalLevelsDO(requestId, crit,null, sortAsc);
	}
	
	public DataObject getRequestApprovalLevelsDO(long requestId, Criteria crit ,Range range, boolean sortAsc) throws Exception
	{
		SelectQuery selectQuery = getRequestApprovalLevelsSelect(requestId, crit, sortAsc,range);
		return DataAccessUtil.getInstance().get(selectQuery);
	}
	
	/**
	 * Selects the request's non-deleted levels through Request_ApprovalLevel, ordered by level
	 * number, with any extra criteria added to the conditions. When a range is given, the sort is
	 * applied together with it, so Range(0,1) with a descending sort yields only the highest
	 * level.
	 */
	private SelectQuery getRequestApprovalLevelsSelect(Long requestId, Criteria crit, boolean sortAsc, Range range) throws Exception
	{
		SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		//added join to select only request's approval levels
		Join requestApprovalJoin = new Join("ApprovalLevel", "Request_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2);
		select.addJoin(requestApprovalJoin);
		SortColumn sortColumn = new SortColumn("ApprovalLevel", "level", sortAsc);
		if(range != null) {
			DataAccessUtil.setRangeWithSort(select, range, new SortColumn[] {sortColumn});
		}else {
			select.addSortColumn(sortColumn);
		}
		select.addSelectColumn(new Column("Request_ApprovalLevel", "*"));
		select.addSelectColumn(new Column("ApprovalLevel", "*"));
		Criteria reqCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
		reqCrit = reqCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
		if(crit != null) {
			reqCrit = reqCrit.and(crit);
		}
		select.setCriteria(reqCrit);
		return select;
	}
		
	/**
	 * Returns the ID of the request's level numbered 1, or null when there is none.
	 */
	public Long getFirstApprovalLevelId(long requestId) throws Exception
	{
		Long firstApprovalLevelId = null;
		Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), 1, 0);
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, levelValCrit,true);
		if(approvalLevelsDO.containsTable("ApprovalLevel")){
			firstApprovalLevelId = (Long) approvalLevelsDO.getFirstValue("ApprovalLevel","id");
		}
		return firstApprovalLevelId;
	}
	
	/**
	 * A descending sort limited to one row gives the highest-numbered non-deleted level, or null.
	 */
	public Long getLastApprovalLevelId(long requestId) throws Exception
	{
		Long lastApprovalLevelId = null;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null,new Range(0,1),false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			lastApprovalLevelId = (Long) approvalLevelsDO.getFirstValue("ApprovalLevel","id");
		}
		return lastApprovalLevelId;
	}
	
	public Long getCurrentApprovalLevelId(long requestId) throws Exception
	{
		Long currentApprovalLevelId = null;
		Row currentApprovalLevelRow = getCurrentApprovalLevelRow(requestId);
		if( currentApprovalLevelRow != null) {
			currentApprovalLevelId = currentApprovalLevelRow.getLong("id");
		}
		return currentApprovalLevelId;
	}
	
	/**
	 * Returns the current level's number, or 0 when the request has no levels.
	 */
	public int getCurrentLevelValue(Long requestId) throws Exception 
	{
		int levelVal = 0;
		Row currentApprovalLevelRow = getCurrentApprovalLevelRow(requestId);
		if( currentApprovalLevelRow != null) {
			levelVal = currentApprovalLevelRow.getInt("level");
		}
		return levelVal;
	}
	
	/**
	 * Walks levels in ascending order and returns the first one that is not approved. When every
	 * level is approved it returns the last one, and it returns null when there are none. Example:
	 * levels 1 approved, 2 pending and 3 to-be-sent give level 2; all three approved give level 3.
	 */
	public Row getCurrentApprovalLevelRow(long requestId) throws Exception
	{
		Row approvalLevelRow = null;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null, true);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			Iterator iter = approvalLevelsDO.getRows("ApprovalLevel");
			while(iter.hasNext()){
				approvalLevelRow = (Row) iter.next();
				Long approvalLevelStatusId = (Long)approvalLevelRow.getLong("status_id");
				if(MultiLevelApprovalUtil.approved.equals(approvalLevelStatusId) && iter.hasNext()) {
					continue;
				}
				break;
			}
		}
		return approvalLevelRow;
	}

	/**
	 * Gets the last approval level based on Level value
	 */
	public Row getLastApprovalLevelRow(Long requestID) throws Exception{
		// Same query as getLastApprovalLevelId, but the whole row is returned.
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestID, null, new Range(0,1), false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			return approvalLevelsDO.getFirstRow("ApprovalLevel");
		}
		
		return null;
	}
	
	/**
	 * Returns the highest level number among non-deleted levels, or 0 when the request has none.
	 */
	public int getLastApprovalLevelValue(long requestId) throws Exception
	{
		int lastLevelVal = 0;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null, new Range(0,1),false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			lastLevelVal = (Integer)approvalLevelsDO.getFirstValue("ApprovalLevel","level");
		}
		return lastLevelVal;
	}
	
	/**
	 * Returns the approval with the latest action_taken_on value. On a tie, the earlier entry in
	 * the array is kept, and the result is null when no approval has a time above zero.
	 */
	private JSONObject getLastApprovedApprovalJSON(JSONArray approvals) throws Exception
	{
		JSONObject approvalJSON = null;
		//check action_taken on time for all the approvers and return the approver json which is having latest one
	    long lastestApprovedTime = 0;
        for (int index = 0; index < approvals.length(); index++)
        {
        	JSONObject approval = (JSONObject) approvals.get(index);
            //action_taken_on may be missing, so it is read with optJSONObject
            JSONObject approvedTimeJson = approval.optJSONObject("action_taken_on");
            if(approvedTimeJson != null){
            	long approvedTime = approvedTimeJson.getLong("value");
            	if(approvedTime > lastestApprovedTime)
            	{
            		lastestApprovedTime = approvedTime;
            		approvalJSON = approval;
            	}
            } 
        }
        return approvalJSON;
	}
	
	/**
	 * Counts the level's non-deleted approvals with an aggregate on APPROVALID. The count column
	 * is aliased back to APPROVALID, so it can be read from the first ApprovalDetails row.
	 */
	private Integer getApprovalCount(Long approvalLevelId) throws Exception 
	{
		int count = 0 ;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ApprovalDetails"));
		Criteria levelCrit = new Criteria(new Column("ApprovalDetails", "approval_level_id"), approvalLevelId, 0);
		Criteria isDeletedCrit = new Criteria(new Column("ApprovalDetails", "ISDELETED"), false, 0);
		levelCrit = levelCrit.and(isDeletedCrit);
		sql.setCriteria(levelCrit);
		Column col = new Column("ApprovalDetails","APPROVALID").count();
		col.setColumnAlias("APPROVALID");
		col.setColumnName("APPROVALID");
		col.setTableAlias("ApprovalDetails");
		sql.addSelectColumn(col);
		DataObject approvalsDO = DataAccessUtil.getInstance().get(sql);
		if(approvalsDO.containsTable("ApprovalDetails")) {
			count = (int)approvalsDO.getFirstRow("ApprovalDetails").getInt("APPROVALID");
		}

		return count;
	}

    // ── Approval level helpers ───────────────────────────────────────────────

    public Long[] getRequestApprovalLevelIds(long requestId) throws Exception {
        // Collects LevelID from each Request_ApprovalLevel row of the request's non-deleted
        // levels. The result is null, not an empty array, when the request has none.
        Long[] approvalLevelIds = null;
        DataObject requestApprovalLevels = getRequestApprovalLevelsDO(requestId,null,true);
        if(requestApprovalLevels.containsTable("Request_ApprovalLevel")){
            approvalLevelIds = new Long[requestApprovalLevels.size("Request_ApprovalLevel")];
            int index =0;
            Iterator requestApprovalLevelRows = requestApprovalLevels.getRows("Request_ApprovalLevel");
            while(requestApprovalLevelRows.hasNext()){
                Row requestApprovalLelvelRow = (Row)requestApprovalLevelRows.next();
                approvalLevelIds[index] = (Long) requestApprovalLelvelRow.get("LevelID");
                index++;
            }
        }
        return approvalLevelIds;
    }

    // ── Approval status ──────────────────────────────────────────────────────

    public Long getRequestApprovalStatus(Long requestId) throws Exception{
        // Uses the cached request details only when they are already loaded in this API request.
        // Otherwise it reads APPR_STATUSID directly, without creating a bean.
        if(isRequestDetailsBeanCached(requestId)){
            return getRequestDetailsBean(requestId).getRequestApprStatusId();
        }
        return getWorkOrderApprovalStatus(requestId);
    }

    /**
     * Reads APPR_STATUSID for the work order, or null when it has no WorkOrderStates row.
     */
    @Deprecated
    private Long getWorkOrderApprovalStatus(Long woID) throws Exception{
        Long statusId = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if(dobj.containsTable("WorkOrderStates")){
            statusId = (Long)dobj.getFirstValue("WorkOrderStates","APPR_STATUSID");
        }
        return statusId;
    }

    /**
     * Tells whether any enabled request-module workflow rule is tied to the approval_approved or
     * approval_rejected events. The answer is cached, registered against the WFRule and
     * WFRule_Event_Map tables. On an exception it returns true, so invokeCTAfterApproval goes on
     * to invoke workflows.
     */
    public boolean isApprRejectRulesConfigured() {
        try {
            Boolean isEventRulesConfigured = (Boolean) CacheUtil.getFromCache("IS_APPROVAL_EVENT_CT_CONFIGURED", Arrays.asList("WFRule", "WFRule_Event_Map"), false);
            if(isEventRulesConfigured == null){
                isEventRulesConfigured = Boolean.FALSE;
                SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("WFRule"));
                ruleQuery.addSelectColumn(Column.getColumn("WFRule","RULEID"));
                Join ruleEventJoin = new Join("WFRule", "WFRule_Event_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
                Join eventJOIN = new Join("WFRule_Event_Map","WFEvent", new String[]{"EVENTID"}, new String[]{"ID"}, 1);
                ruleQuery.addJoin(ruleEventJoin);
                ruleQuery.addJoin(eventJOIN);
                Criteria ruleCriteria = new Criteria(Column.getColumn("WFEvent","NAME"),new String[] {"approval_approved","approval_rejected"},8)
                        .and(new Criteria(Column.getColumn("WFRule","IS_ENABLED"),Boolean.TRUE,0))
                        .and(new Criteria(Column.getColumn("WFRule","MODULEID"),WorkFlowRuleUtil.getModuleId("request"),0));
                ruleQuery.setCriteria(ruleCriteria);
                DataObject rulesDO = DataAccessUtil.getInstance().get(ruleQuery);
                if(rulesDO.containsTable("WFRule")){
                    isEventRulesConfigured = Boolean.TRUE;
                }
                CacheUtil.addToCache("IS_APPROVAL_EVENT_CT_CONFIGURED", isEventRulesConfigured, Arrays.asList("WFRule", "WFRule_Event_Map"));
            }
            return isEventRulesConfigured;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Checks for at least one non-deleted approved level on the request, fetching a single ID
     * through the read-only persistence. Exceptions are logged and answer false.
     */
    public boolean isAnyLevelApprovedInRequest(Long requestId) throws Exception {
        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2);

            select.addJoin(approvalLevelJoin);
            Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
            requestCrit = requestCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, 0));
            Criteria approvedCrit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), MultiLevelApprovalUtil.approved, 0);
            requestCrit = requestCrit.and(approvedCrit);
            select.setCriteria(requestCrit);
            DataAccessUtil.setRangeWithSort(select, new Range(0, 1), new SortColumn[]{new SortColumn("Request_ApprovalLevel","ID", true)});
            select.addSelectColumn(Column.getColumn("Request_ApprovalLevel","ID"));
            DataObject requestApprovalsDO = SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(select);
            if (!requestApprovalsDO.containsTable("Request_ApprovalLevel")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in isAnyLevelApprovedInRequest()", e, true);
            return false;
        }
    }

    /**
     * Same as isAnyLevelApprovedInRequest, but any non-deleted level counts regardless of status.
     */
    public boolean hasAnyLevelInRequest(Long requestId) throws Exception {
        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2);

            select.addJoin(approvalLevelJoin);
            Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
            requestCrit = requestCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.FALSE, 0));
            select.setCriteria(requestCrit);
            DataAccessUtil.setRangeWithSort(select, new Range(0, 1), new SortColumn[]{new SortColumn("Request_ApprovalLevel","ID", true)});
            select.addSelectColumn(Column.getColumn("Request_ApprovalLevel","ID"));
            DataObject requestApprovalsDO = SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(select);
            if (!requestApprovalsDO.containsTable("Request_ApprovalLevel")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in hasAnyLevelInRequest()", e, true);
            return false;
        }
    }

    /**
     * True when the level belongs to the request and is not deleted.
     */
    public boolean isValidApprovalLevelId(Long requestId, Long approvalLevelId) throws Exception {
        Criteria approvalLevelCrit = new Criteria(Column.getColumn("Request_ApprovalLevel","LevelID"), approvalLevelId, 0);
        DataObject requestApprovalsDO = getRequestApprovalLevelsDO(requestId.longValue(), approvalLevelCrit, true);
        return requestApprovalsDO.containsTable("Request_ApprovalLevel");
    }

    /**
     * Query for the request fields the approval code reads: core WorkOrder columns, the
     * WorkOrderStates row (status, owner, editing state, editor and approval status), the queue,
     * and the flow instance mapping.
     */
    public SelectQuery getRequestDetailsSQL(Long requestId) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("WorkOrder"));

        Join wosJoin = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        Join woQJoin = new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
        Join wfJoin = new Join("WorkOrder","WorkOrderToFlowInstance",new String[]{"WORKORDERID"},new String[]{"ENTITY_ID"},1);

        select.addJoin(wosJoin);
        select.addJoin(woQJoin);
        select.addJoin(wfJoin);

        select.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","TEMPLATEID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","REQUESTERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","ISPARENT"));
        select.addSelectColumn(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"));
        select.addSelectColumn(Column.getColumn("WorkOrder","OBOID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","SITEID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","SLAID"));
        select.addSelectColumn(Column.getColumn("WorkOrder","FR_DUETIME"));
        select.addSelectColumn(Column.getColumn("WorkOrder","DUEBYTIME"));

        select.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","EDITING_STATUS"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","APPR_STATUSID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","EDITORID"));

        select.addSelectColumn(Column.getColumn("WorkOrder_Queue","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder_Queue","QUEUEID"));

        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","MAP_ID"));
        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","ENTITY_ID"));
        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","FLOW_ID"));
        select.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance","FLOW_INSTANCE_ID"));

        select.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestId,0));
        return select;
    }

    public DataObject getRequestDetailsDO(Long requestId) throws Exception {
        SelectQuery select = getRequestDetailsSQL(requestId);
        return DataAccessUtil.getInstance().get(select);
    }

    /**
     * Shortcut for the holder of the current API request, or null outside one.
     */
    @SuppressWarnings("rawtypes")
	public Map getApprovalDetailHolder(){
        return getApprovalDetailHolder(APIContext.getAPIRequest());
    }

    /**
     * Returns the per-API-request map stored under APPROVAL_DETAIL_HOLDER, creating and storing an
     * empty one on first use. It returns null when there is no API request; callers then skip
     * caching.
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
	public Map getApprovalDetailHolder(APIRequest apiRequest){
        if(apiRequest == null){
            return null;
        }
        Map approvalDetailHolder = (Map) apiRequest.getTransientValue("APPROVAL_DETAIL_HOLDER");
        if(approvalDetailHolder == null){
            approvalDetailHolder = new HashMap();
            apiRequest.setTransientValue("APPROVAL_DETAIL_HOLDER", approvalDetailHolder);
        }
        return approvalDetailHolder;
    }

    /**
     * Keys are "REQUEST_DETAIL_BEAN" followed by the ID, for example REQUEST_DETAIL_BEAN42.
     */
    @SuppressWarnings("deprecation")
	public Boolean isRequestDetailsBeanCached(Long requestID) {
        @SuppressWarnings("rawtypes")
		Map approvalDetailHolder = getApprovalDetailHolder();
        String key = "REQUEST_DETAIL_BEAN" + requestID;
        return (approvalDetailHolder != null && approvalDetailHolder.containsKey(key));
    }

    /**
     * Returns the bean cached in the holder, or creates one for the ID and caches it. Outside an
     * API request, a new bean is built on every call. Changes to a cached bean must go through
     * updateRequestDetailsBean, as updateRequestApprovalStatus does, or later reads see stale
     * values.
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
	public RequestDetailsBean getRequestDetailsBean(Long requestId) throws Exception {
        @SuppressWarnings("rawtypes")
		Map approvalDetailHolder = getApprovalDetailHolder();
        String key = "REQUEST_DETAIL_BEAN" + requestId;
        if(approvalDetailHolder != null && approvalDetailHolder.containsKey(key)){
            return (RequestDetailsBean) approvalDetailHolder.get(key);
        }
        RequestDetailsBean reqDetailsBean = new RequestDetailsBean(requestId);
        if(approvalDetailHolder != null){
            approvalDetailHolder.put(key, reqDetailsBean);
        }
        return reqDetailsBean;
    }

    /**
     * Refreshes the cached bean from woBean when one exists; otherwise builds a bean from woBean
     * and caches it when a holder is available.
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
	public RequestDetailsBean updateAndGetRequestDetailsBean(WorkOrder woBean) throws Exception {
        Long requestId = woBean.getId();
        if(isRequestDetailsBeanCached(requestId)){
            return getRequestDetailsBean(requestId).updateRequestDetailsBean(woBean);
        }
        @SuppressWarnings("rawtypes")
		Map approvalDetailHolder = getApprovalDetailHolder();
        RequestDetailsBean requestDetailsBean = new RequestDetailsBean(woBean);
        if(approvalDetailHolder != null){
            String key = "REQUEST_DETAIL_BEAN" + requestId;
            approvalDetailHolder.put(key, requestDetailsBean);
        }
        return requestDetailsBean;
    }

    /**
     * Prepares a transient map for a nested internal API call. It creates the map when null,
     * copies the current workflow internal event when present, and adds the same approval detail
     * holder object used by the given API request.
     */
    @SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public HashMap setApprovalDetailsInTransientObject(HashMap transientMap, APIRequest apiRequest){
        Map approvalDetailHolder = getApprovalDetailHolder(apiRequest);
        if(transientMap == null){
            transientMap = new HashMap();
        }

        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        if(wfTransObj != null && wfTransObj.entityInternalEvent.isPresent()){
            WorkFlowRuleUtil.setInternalEventInTransientObject((EntityInternalEvent) wfTransObj.entityInternalEvent.get(), transientMap);
        }

        if(approvalDetailHolder != null){
            transientMap.put("APPROVAL_DETAIL_HOLDER",approvalDetailHolder);
        }
        return transientMap;
    }

    /**
     * Loads the level together with its approvals through the shared MultiLevelApprovalUtil query.
     */
    private DataObject getApprovalsInLevel(Long levelId) throws Exception{
        SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId},true,true);
        return DataAccessUtil.getInstance().get(select);
    }

    /**
     * Runs getRequestApprovalsSelect, which limits rows to the request's non-deleted approvals,
     * and returns the result.
     */
    public DataObject getRequestApprovalsDO(Long requestId, Criteria crit) throws Exception {
        return DataAccessUtil.getInstance().get(getRequestApprovalsSelect(requestId,crit));
    }

    /**
     * Among the request's approved or denied approvals, picks the one in the highest level and
     * returns only its comments, as JSON null when empty. Rows without a Long ACTION_DATE are
     * skipped, and a row whose level cannot be found ranks below all others. The result is null
     * when no row qualifies.
     */
    public JSONObject getLastActionedApprovalForRequest(Long requestId) throws Exception {
        Criteria actionedStatusCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),
                new Long[]{MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied}, 8);
        DataObject requestApprovalsDO = getRequestApprovalsDO(requestId, actionedStatusCrit);
        if (requestApprovalsDO != null && requestApprovalsDO.containsTable("ApprovalDetails")) {
            Iterator approvalRows = requestApprovalsDO.getRows("ApprovalDetails");
            Row latestRow = null;
            int highestLevel = Integer.MIN_VALUE;
            long latestTime = Long.MIN_VALUE;
            while (approvalRows.hasNext()) {
                Row row = (Row) approvalRows.next();
                Object actionDateObj = row.get("ACTION_DATE");
                if (!(actionDateObj instanceof Long)) {
                    continue;
                }
                long actionDate = (Long) actionDateObj;
                int levelNumber = Integer.MIN_VALUE;
                Object levelIdObj = row.get("approval_level_id");
                if (levelIdObj instanceof Long) {
                    Row levelRow = requestApprovalsDO.getRow("ApprovalLevel",
                            new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIdObj, 0));
                    if (levelRow != null) {
                        Object lvl = levelRow.get("level");
                        if (lvl instanceof Integer) {
                            levelNumber = (Integer) lvl;
                        }
                    }
                }
                // Example: a row at level 2 with time 500 and one at level 3 with time 100 pick
                // level 3; of two rows at level 3, the larger time wins.
                boolean pickThis = levelNumber > highestLevel || (levelNumber == highestLevel && actionDate > latestTime);
                if (pickThis) {
                    highestLevel = levelNumber;
                    latestTime = actionDate;
                    latestRow = row;
                }
            }
            if (latestRow == null) {
                return null;
            }
            JSONObject approval = new JSONObject();
            Object comments = latestRow.get("COMMENTS");
            approval.put("comments", comments == null ? JSONObject.NULL : comments);
            return approval;
        }
        return null;
    }

    /**
     * Selects the request's non-deleted approvals, joining levels and approvals through
     * Request_ApprovalLevel and sorting by level ascending. Only ApprovalDetails columns are
     * selected, and any extra criteria are added to the conditions.
     */
    private SelectQuery getRequestApprovalsSelect(Long requestId, Criteria crit) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel",
                new String[]{"LevelID"}, new String[]{"id"}, 2);
        select.addJoin(approvalLevelJoin);

        Join approvalDetailsJoin = new Join("Request_ApprovalLevel", "ApprovalDetails",
                new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2);
        select.addJoin(approvalDetailsJoin);

        Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel","EntityID"), requestId, 0);
        requestCrit = requestCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"),Boolean.FALSE,0));
        if(crit != null) {
            requestCrit = requestCrit.and(crit);
        }
        select.setCriteria(requestCrit);
        select.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel","level"),true));
        select.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

        return select;
    }

	/**
	 * Returns the e-mail addresses of approvals in the level that have an e-mail but no approver
	 * user. The list is narrowed to approvalIds when that list is non-empty; a null or empty list
	 * covers all such approvals in the level.
	 */
	public JSONArray getEmailIdAloneApprovers(Long levelId, List<Long> approvalIds) throws Exception {
		JSONArray emailIds = new JSONArray();
		SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId}, true, true);

		Criteria crit = select.getCriteria();
		if(approvalIds != null && !approvalIds.isEmpty()) {
			crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds.toArray(), 8);
		}	
		// approvers known only by e-mail: no approver id, but an e-mail address
		crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVERID"), null, 0);
		crit = crit.and(Column.getColumn("ApprovalDetails", "EMAIL"), null, 1);

		select.setCriteria(crit);
		DataObject approvalsDO = DataAccessUtil.getInstance().get(select);

		if(approvalsDO.containsTable("ApprovalDetails")) {
			Iterator iter = approvalsDO.getRows("ApprovalDetails");
			while(iter.hasNext()) {
				Row approvalRow = (Row) iter.next();
				emailIds.put(approvalRow.getString("EMAIL"));
			}
		}
		return emailIds;
	}

	/**
	 * Denies adding when approval actions are disabled for the request's status. It also denies
	 * adding a level to a request whose overall approval is already denied, unless a workflow
	 * manages the approvals.
	 */
	public boolean authorizeAddOperationForTech(Long requestId, boolean isAddApprovalLevel) throws Exception {
		boolean isAuthorized = true;
		RequestDetailsBean bean = getRequestDetailsBean(requestId);
		Long reqApprStatusId = bean.getRequestApprStatusId();
		Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
		if((isAddApprovalLevel && MultiLevelApprovalUtil.denied.equals(reqApprStatusId) && !isWorkFlowApproval) ||
				isApprovalActionsDisabled(requestId, bean.getStatusId())) {
			isAuthorized = false;
		}
		return isAuthorized;
	}

	/**
	 * Approval actions are disabled for cancelled requests, and for requests no longer in a
	 * pending status unless the show-all-pending-approvals setting is on. A null status is read
	 * from the cached bean when loaded, otherwise from the work order.
	 */
	public boolean isApprovalActionsDisabled(Long requestId, Long woStatusId) throws Exception{
		if (woStatusId == null) {
			woStatusId = isRequestDetailsBeanCached(requestId)?getRequestDetailsBean(requestId).getStatusId():Long.valueOf(WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString()));
		}
		boolean isReqCanceled = woStatusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
		boolean isRequestCompleted = ! HdServiceDeskUtil.getInstance().getIsPending(woStatusId);
		return isReqCanceled || (isRequestCompleted && ! ApprovalUtil.getInstance().showAllPendingApproval());
	}


	/**
	 * Runs post-update custom trigger workflows for an approval event, but only when approval
	 * event rules exist. The request is fetched fresh as the system user, and current_level and
	 * approved_level are passed as transient values; approved_level is left out when it is 0.
	 */
	public void invokeCTAfterApproval(Long requestId,WorkOrderAPIUtil.INTERNAL_OPERATIONS operation, int currentLevelVal, int approvedLevelVal) throws Exception{
		if(!isApprRejectRulesConfigured()){
			return;
		}
		WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),requestId)
				.setUserId(ServiceDeskUtil.getInstance().getSystemUser()))
				.buildAndInvoke()
				.getOutputData();
		
		HashMap tranisantObject = new HashMap();
		tranisantObject.put("current_level", currentLevelVal);
		if(approvedLevelVal != 0){
			tranisantObject.put("approved_level", approvedLevelVal);
		}
		RequestWorkFlowRuleUtil
		.getInstance()
		.invokeWorkFlow(
				WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null,
				EntityOperation.UPDATE, operation, null,
				null, tranisantObject);
	}

	/**
	 * Throws an SDPAPIException with code 4201 when an approval action cannot proceed. That
	 * happens when the request's overall approval is already approved or denied (ignored for
	 * workflow-driven approvals), when the request is trashed, when approval actions are disabled,
	 * or when the given approval itself is already approved or denied.
	 */
	public void validateApprovalActions(Long requestId, JSONObject approvalJson) throws Exception{
		RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
		Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
		Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();
		if(!isWorkFlowApproval && (MultiLevelApprovalUtil.approved.equals(woApprStatusId) || MultiLevelApprovalUtil.denied.equals(woApprStatusId))) {
			String action = MultiLevelApprovalUtil.approved.equals(woApprStatusId)?"approved":"rejected";
			throw new SDPAPIException ("api.mla.request.action.already.taken", action,4201,"approval");
		}
		if(reqDetailsBean.isTrashed()) {
			throw new SDPAPIException ("api.validation.trash.invalid.operation",4201,"approval");
		}

		if (isApprovalActionsDisabled(requestId,reqDetailsBean.getStatusId())) {
			throw new SDPAPIException ("sdp.request.cancelled.approval.info",4201,"approval");
		}
		if(approvalJson != null){
			Long currentStatusId = approvalJson.getJSONObject("status").getLong("id");
			if (MultiLevelApprovalUtil.approved.equals(currentStatusId) || MultiLevelApprovalUtil.denied.equals(currentStatusId)) {
				String action = MultiLevelApprovalUtil.approved.equals(currentStatusId)?"approved":"rejected";
				throw new SDPAPIException ("api.mla.request.action.already.taken", action,4201,"approval");
			}
		}
	}

	/**
	 * True for the two waiting states: pending and pending clarification.
	 */
	public boolean isStatusTypePending(Long approvalStatusId) {
		return MultiLevelApprovalUtil.pending.equals(approvalStatusId) || MultiLevelApprovalUtil.pending_clarification.equals(approvalStatusId);
	}

	/**
	 * Writes a clarification history entry attributed to the API context user. It holds the level
	 * name, the approver name, an optional mode from the approval_clarification input recorded as
	 * APPROVED_BY_EMAIL, and the comment change from oldComment to newComment.
	 */
	public void addHisForApprovalClarification(Long requestId, Long approvalLevelId, Long approvalId, String operation, String oldComment, String newComment, APIRequest apiRequest) throws Exception {
		DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest,approvalId);
		JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
		String levelName = levelJSON.getString("name");
		String approverName = approvalJSON.getJSONObject("approver").getString("name");
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
		histDao.addRow(histRow);

		Object histId = histRow.get("HISTORYID");
		Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"APPR_LEVEL", null, levelName);
		histDao.addRow(histDiffRow);

		histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"APPR_TO", null, approverName);
		histDao.addRow(histDiffRow);

		if(apiRequest.inputData.getInputJSON().has("approval_clarification") && apiRequest.inputData.getInputJSON().getJSONObject("approval_clarification").has("mode")){
			histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"APPROVED_BY_EMAIL", null, apiRequest.inputData.getInputJSON().getJSONObject("approval_clarification").optString("mode"));
			histDao.addRow(histDiffRow);
		}

		histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId,"comment", oldComment, newComment);
		histDao.addRow(histDiffRow);

		DataAccessUtil.getInstance().add(histDao);
	}

	/**
	 * Reassigns this request's clarifications addressed to oldUserId over to newUserId in one
	 * joined update. It then notifies the new user when that user has an e-mail address.
	 */
	public void updateToUserInClarification(Long requestId,Long oldUserId,Long newUserId) throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("Clarification_To_User");

		Join approvalClarificationJoin = new Join("Clarification_To_User","ApprovalClarification",new String[]{"COMMENTID"},new String[] {"COMMENTID"},2);
		updateQuery.addJoin(approvalClarificationJoin);
		Join approvalDetailsJoin = new Join("ApprovalClarification","ApprovalDetails",new String[]{"APPROVALID"},new String[] {"APPROVALID"},2);
		updateQuery.addJoin(approvalDetailsJoin);
		Join reqApprovalLevelJoin = new Join("ApprovalDetails","Request_ApprovalLevel",new String[]{"approval_level_id"},new String[] {"LevelID"},2);
		updateQuery.addJoin(reqApprovalLevelJoin);

		Criteria oldUserCrit = new Criteria(Column.getColumn("Clarification_To_User", "USER_ID"),oldUserId,0);
		oldUserCrit = oldUserCrit.and(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"),requestId,0));
		updateQuery.setUpdateColumn("USER_ID",newUserId);
		updateQuery.setCriteria(oldUserCrit);
		DataAccessUtil.getInstance().update(updateQuery);

		String emailAddressToNotify = ServiceDeskUtil.getInstance().getUserEMailID(newUserId);

		if(emailAddressToNotify != null) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,null,requestId,newUserId,"NotifyNewReqOnPendingClarification",null);
		}
	}

	/**
	 * Technicians need access to the request, and approval actions must be enabled for its current
	 * status. System-user calls need only the latter, and every other caller is refused.
	 */
	public boolean authorizeApprNotificationActions(Long requestId) throws Exception {
		boolean isAuthorized = false;
		if(ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
			DataObject personalityDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId,null,null,null,false);
			isAuthorized = personalityDO != null && !isApprovalActionsDisabled(requestId,(Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID"));
		} else if(ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			isAuthorized = !isApprovalActionsDisabled(requestId,null);
		}
		return isAuthorized;
	}

	/**
	 * Looks up the approver by approval key, also matching the approval ID when one is given. A
	 * blank key, no match or any exception gives null.
	 */
	public Long getApproverId(Long approvalID, String approvalKey) throws Exception {
	    try {
	        if(approvalKey == null || "".equals(approvalKey)) {
               return null;
            }
            SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
            if(approvalID != null) {
                crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalID, 0).and(crit);
            }
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));

            select.setCriteria(crit);

            DataObject approvalsDO = DataAccessUtil.getInstance().get(select);
            Object approverId = approvalsDO.getFirstValue("ApprovalDetails", "APPROVERID");
            return approverId != null ? Long.parseLong(approverId.toString()) : null;
        } catch (Exception e) {
	        logger.log(Level.SEVERE,"Exception during getApproverId", e);
        }
        return null;
    }

    /**
     * Table name that addServiceApproval uses when reading stage rows from the configured
     * approvers DataObject. It is protected, so a subclass can return another name.
     */
    protected String getServiceApproverMappingTable() {
		return "ServiceApproverMapping";
	}
	
	/**
	 * Column that addServiceApproval reads as a level's stage number, both for the level count and
	 * for matching rows to levels.
	 */
	protected String getStageIdColumnName() {
		return "STAGEID";
	}

	/**
	 * Returns the approver user of one approval, or null when the approval is missing or the
	 * lookup throws.
	 */
	public Long getApproverId(Long approvalId) throws Exception {
        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);

            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));

            select.setCriteria(crit);

            DataObject approvalsDO = DataAccessUtil.getInstance().get(select);
            Row approvalRow = approvalsDO.getFirstRow("ApprovalDetails");
            return approvalRow != null?approvalRow.getLong("APPROVERID"):null;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception during getApproverId", e);
        }
        return null;
    }
    
	/**
	 * Asks the clarification list API for the total number of unresolved clarifications on the
	 * request, narrowed to the level when one is given. It uses the _total_count operation, so the
	 * answer is read from _total_count.approval_clarifications rather than from listed rows.
	 */
	public Integer getPendingClarificationCountForLevel(Long requestId, Long approvalLevelId) throws Exception {
		String url = "/approval_clarifications";
		JSONObject input = new JSONObject();
		JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("is_resolved", false, "=");
		listinfo.put("search_criteria", searchCriteria);
		input.put("list_info", listinfo);
		JSONObject moduleJson = new JSONObject().put("id", requestId);
		input.put("entity", new JSONObject().put("request", moduleJson));
		input.put("for", "entity_clarifications");

		if(approvalLevelId != null){
			input.put("approval_level", new JSONObject().put("id", approvalLevelId) );
		}

		APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, "_total_count", null, null, false);
		pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);

		if (SDPAPIUtil.isAPICallSuccessfull(pedingClarifCountRequest)) {
			logger.log(Level.INFO, "API response for getPendingClarificationCountForLevel :", approvalLevelId);
		} else {
			logger.log(Level.INFO, "API response for getPendingClarificationCountForLevel failed, Response : {0}", pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).optJSONObject("response_status"));
		}

		return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_clarifications");
	}

    /**
     * Returns a map keyed by level number as a string, each value holding the id, the HTML-encoded
     * name and the level number. It is null when the request has no levels. Example: levels 1 and
     * 2 give keys "1" and "2".
     */
    public JSONObject getRequestApprovalLevels(Long requestId) throws Exception {
    	JSONObject requestApprovalLevels = null;
    	DataObject requestApprovalLevelsDO = getRequestApprovalLevelsDO(requestId, null, true);
    	if(requestApprovalLevelsDO.containsTable("ApprovalLevel")) {
    		Iterator iter = requestApprovalLevelsDO.getRows("ApprovalLevel");
    		requestApprovalLevels = new JSONObject();

    		while(iter.hasNext()) {
    			Row approvalLevelRow = (Row) iter.next();
    			JSONObject approvalLevel = new JSONObject();
    			approvalLevel.put("id", approvalLevelRow.getLong("id"));
    			approvalLevel.put("name",IAMEncoder.encodeHTML(approvalLevelRow.getString("name")));
    			approvalLevel.put("level", approvalLevelRow.getInt("level"));
    			requestApprovalLevels.put(String.valueOf(approvalLevelRow.get("level")), approvalLevel);
    		} 
    	}
    	return requestApprovalLevels;
    }

    /**
     * Returns approval_level_ids and approval_level_nums for the levels that
     * MultiLevelApprovalUtil reports as current. It also returns level_ids, mapping level number
     * to ID, and level_names, with the same entries as getRequestApprovalLevels. When the request
     * has no levels, the two lists are empty and the two objects are null.
     */
    public HashMap getRequestApprovalLevelsDetails(Long requestId) throws Exception {
    	Row approvalLevelRow = null;
    	ArrayList<Long> currentApprovalLevelIds = new ArrayList<Long>();
    	ArrayList<Integer> currentApprovalLevelNums = new ArrayList<Integer>();
    	JSONObject approvalLevelIds = null;
    	JSONObject requestApprovalLevels = null;
    	DataObject approvalLevelDO = getRequestApprovalLevelsDO(requestId, null, true);
    	if(approvalLevelDO.containsTable("ApprovalLevel")) {
    		requestApprovalLevels = new JSONObject();
    		approvalLevelIds= new JSONObject();
    		int index=0;
			ArrayList<Long> currentLevelIds = null;
    		
    		currentLevelIds = MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(requestId, "request",null);
    
    		Iterator itr = approvalLevelDO.getRows("ApprovalLevel");
    		while(itr.hasNext()) {
    			approvalLevelRow = (Row) itr.next();
    			if(currentLevelIds != null && currentLevelIds.contains(approvalLevelRow.getLong("id"))) {
    				currentApprovalLevelIds.add(approvalLevelRow.getLong("id"));
    				currentApprovalLevelNums.add(approvalLevelRow.getInt("level"));
    			}
    			approvalLevelIds.put(String.valueOf(approvalLevelRow.get("level")), approvalLevelRow.getLong("id"));
    			index++;
    			JSONObject approvalLevel = new JSONObject();
    			approvalLevel.put("id", approvalLevelRow.getLong("id"));
    			approvalLevel.put("name",IAMEncoder.encodeHTML(approvalLevelRow.getString("name")));
    			approvalLevel.put("level", approvalLevelRow.getInt("level"));
    			requestApprovalLevels.put(String.valueOf(approvalLevelRow.get("level")), approvalLevel);
    		} 
    	}
    	HashMap returnMap = new HashMap();
    	returnMap.put("approval_level_ids", currentApprovalLevelIds);
    	returnMap.put("approval_level_nums", currentApprovalLevelNums);
    	returnMap.put("level_ids", approvalLevelIds);
    	returnMap.put("level_names", requestApprovalLevels);
    	return returnMap;
    }

	/**
	 * The level must carry a rule object. Its value is read with optString, so a rule without a
	 * value counts as not requiring everyone.
	 */
	public boolean isAllShouldApproveLevel(JSONObject levelObject) {
		JSONObject rule = levelObject.getJSONObject("rule");
		if(rule != null) {
			if("all".equals(rule.optString("value")) || "everyone_approves".equals(rule.optString("value"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the level with the highest-numbered non-deleted level of the request; any exception
	 * is logged and answers false.
	 */
	public boolean isLastLevel(Long requestId, Long levelId) {
		try {
			Row lastLevelRow = getLastApprovalLevelRow(requestId);
			return lastLevelRow != null && lastLevelRow.getLong("id").equals(levelId);
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception in isLastLevel()", e, true);
		}
		return false;
	}


}
