/*
 * Gathers approval queries and checks for requests, changes, releases and other modules that have
 * approvals. A single shared instance from getInstance serves the validators. Each validator loads
 * ApprovalDetails through the module's approval-level mapping table and returns a map: an
 * errorcode entry refuses the action, and id entries allow it. The pending-approval builders
 * produce SelectQuery objects. Callers either run them for listings or reuse them for reminders,
 * which select fewer columns. Status ids are found by name through a cached id-to-name map of
 * ApprovalStatusDefinition, and a separate hook clears the cached pending-approval count when
 * approvals stop being actionable.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.CustomMap;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is protected, and getInstance first asks ServiceDeskUtil for a configured
 * instance, so the shared object may be a subclass that overrides these instance methods. The
 * status lookups and the cache hook are static and are never routed through that instance.
 */
public class ApprovalUtil {

    /**
     * Filled on the first getInstance call and returned as is from then on.
     */
    private static ApprovalUtil apprUtil = null;

    private static final Logger LOGGER = Logger.getLogger(ApprovalUtil.class.getName());

    public static final String RT_NO_RESTRICTIONS = "anyone";
    public static final String RT_SYSUSERS_ONLY = "sysusers";
    public static final String RT_SRAPPROVERS_ONLY = "srapprovers";

    /**
     * Status names as they appear in ApprovalStatusDefinition. isRequestApproved resolves APPROVED
     * to an id, and getApprovalStatusDisplayName compares against DENIED.
     */
    public static final  String APPROVED = "Approved";
    public static final  String DENIED = "Denied";


    private static final String USER_ID = "user_id";
    private static final String EMAIL_ID = "email_id";
    private static final String ROLE_ID = "role_id";
    private final static String UNRESOLVED_ORG_ROLE = "unresolved_org_role";

    protected ApprovalUtil() throws Exception {
        LOGGER.log(Level.FINE, "ApprovalUtil contructor is called");
    }

    /**
     * Lazily creates the shared instance. The class registered under APPROVALUTIL takes
     * precedence, and a plain ApprovalUtil is built only when that lookup returns null. After the
     * field is set, later calls skip the lookup entirely.
     */
    public static ApprovalUtil getInstance() throws Exception {
        if (apprUtil == null) {
            apprUtil = (ApprovalUtil) ServiceDeskUtil.getUtilClassInstance("APPROVALUTIL", null);
            if (apprUtil == null) {
                apprUtil = new ApprovalUtil();
            }
        }
        return apprUtil;
    }

    /**
     * Builds an ApprovalBean for an approve or reject action. Values come from request parameters
     * first and request attributes second. The approval's id and level are then read from
     * ApprovalDetails, so the bean always carries the stored values rather than only what the
     * client sent.
     */
    public ApprovalBean getApprovalBeanForUpdateAction(HttpServletRequest request, String module) throws Exception {

        ApprovalBean approvalForm = new ApprovalBean();
        String status = request.getParameter("Action");
        String key = request.getParameter("KEY");
        String approvalId = request.getParameter("APPROVALID");
        String itemId = request.getParameter("ITEMID");
        String comments = request.getParameter("COMMENTS");
        String by = request.getParameter("BY");

        // approval_id is accepted as an alternate parameter name, but only when APPROVALID is
        // missing. Request attributes are the last fallback. KEY and BY have no attribute
        // fallback.
        if (approvalId == null && request.getParameter("approval_id") != null) {
            approvalId = request.getParameter("approval_id");
        }

        if (approvalId == null) {
            approvalId = (String) request.getAttribute("APPROVALID");
        }

        if (status == null) {
            status = (String) request.getAttribute("Action");
        }

        if (itemId == null) {
            itemId = (String) request.getAttribute("ITEMID");
        }

        if (comments == null) {
            comments = (String) request.getAttribute("COMMENTS");
        }

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));

        Criteria crit;
        // With no approval id at all, the row is located by its approval key. Because the id is
        // then read back from the row, a key-only call still produces a numeric id on the bean.
        if (approvalId == null) {
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), key, 0);
        } else {
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
        }

        sql.setCriteria(crit);

        DataObject approvalDO = DataAccessUtil.getInstance().get(sql);

        // Values come from the first matching row. The id is stored on the bean as text, while the
        // level id stays a Long.
        approvalId = approvalDO.getFirstValue("ApprovalDetails", "APPROVALID").toString();
        Long approvalLevelId = (Long) approvalDO.getFirstValue("ApprovalDetails", "approval_level_id");

        approvalForm.setApprovalAction(status);
        approvalForm.setApprovalKey(key);
        approvalForm.setApprovalId(approvalId);
        approvalForm.setEntityId(itemId);
        approvalForm.setComment(comments);
        approvalForm.setApprovedBy(by);
        approvalForm.setApprovalLevelId(approvalLevelId);

        return approvalForm;
    }

    /**
     * Treats the call as non-API with no comments, so the RequiresLogin check below applies.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId, Long approverId, String approvalKey) throws Exception {
        return validateRequestApproval(approvalId, associatedEntityId, approverId, approvalKey, false, null);
    }

    /**
     * Checks whether an approval on a request may be acted on now. It loads the non-deleted
     * approval joined to its level, work order, work order states and optional flow instance, then
     * runs checks in a fixed order, and the first failing check sets errorcode. State checks run
     * only after the identity checks pass. When nothing fails, the approval, level and approver
     * ids are returned instead of an error.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId, Long approverId, String approvalKey, boolean isFromAPI, String comments) throws Exception {
        // Result keys. The same names are read by callers of the returned map.
        String status = "status";
        String errorcode = "errorcode";

        HashMap<String, Object> validationResult = new HashMap<String, Object>();

        // Without a logged-in user, the approval key is the only proof of access. A call with
        // neither is refused before any query runs.
        if (ServiceDeskUtil.getInstance().getUserId() == null && approvalKey == null) {
            validationResult.put(errorcode, 60001);
            LOGGER.log(Level.SEVERE, "ApprovalUtil :: validateRequestApproval ==> validationResult : {0}", validationResult);
            return validationResult;
        }

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));

        // The flow-instance join is optional here, which is why containsTable is tested before
        // FLOW_ID is read. The other tables are expected for every matching approval.
        sql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));
        sql.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[]{"EntityID"}, new String[]{"WORKORDERID"}, 2));
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        sql.addJoin(new Join("WorkOrder", "WorkOrderToFlowInstance", new String[]{"WORKORDERID"}, new String[]{"ENTITY_ID"}, 1));

        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance", "MAP_ID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance", "FLOW_ID"));

        // Scoped to the given work order and to approvals not marked deleted. An explicit approval
        // id is ANDed in front to narrow the match to one row.
        Criteria cr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), associatedEntityId, 0);

        cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), java.lang.Boolean.FALSE, 0));

        if (approvalId != null) {
            cr = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0).and(cr);
        }

        // For anonymous callers the key must also match. A key belonging to another approval on
        // the same request therefore finds no row and ends as errorcode 60001.
        if (ServiceDeskUtil.getInstance().getUserId() == null) {
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0));
        }

        sql.setCriteria(cr);

        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);

        // A missing ApprovalDetails table means nothing matched the id, key or work order.
        if (apprDetDO.containsTable("ApprovalDetails")) {
            Boolean isWorkFlowApproval = Boolean.FALSE;

            // When the request's flow treats this as a workflow approval, the overall request
            // approval status no longer short-circuits the state checks below.
            if(apprDetDO.containsTable("WorkOrderToFlowInstance")) {
                isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(associatedEntityId, (Long) apprDetDO.getFirstValue("WorkOrderToFlowInstance", "FLOW_ID"));
            }

            Long approvalStatusId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
            Long actualApprover = (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");
            ArrayList actualApproversList = new ArrayList();

            String email = (String) apprDetDO.getFirstValue("ApprovalDetails", "EMAIL");

            // Approvals addressed only by email have no APPROVERID. The email is resolved to user
            // ids so the approver comparisons still work. For example, an email that maps to user
            // 42 gives the list [42], and an unknown email leaves the list empty.
            if (actualApprover == null) {
                Set emailset = new HashSet();
                emailset.add(email);

                HashMap useridMap = ServiceDeskUtil.getInstance().getUserIDforEmailIDList(emailset);
                if (useridMap != null && !useridMap.isEmpty()) {
                    actualApproversList.addAll(useridMap.keySet());
                }
            } else {
                actualApproversList.add(actualApprover);
            }

            // Identity checks, in order: a named approver who is not among the actual approvers,
            // then an approval still To Be Sent, then the login requirement.
            if (approverId != null && !actualApproversList.contains(approverId)) {
                validationResult.put(errorcode, 60002);
            } else if (getApprStatusId("To Be Sent").equals(approvalStatusId)) {
                validationResult.put(errorcode, 60000);
            } else if(!isFromAPI && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) {
                Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                if(actualApproversList.isEmpty()) {
                    validationResult.put(errorcode, 60012);
                } else if(loggedInUserId != null && !actualApproversList.contains(loggedInUserId)) {
                    validationResult.put(errorcode, 60012);
                }
            }

            // State checks run only when the identity checks left the map empty.
            if (validationResult.isEmpty()) {
                // Unboxed directly, so ISPARENT must hold a value. A work order with ISPARENT
                // false is refused with 60010 before any status is compared.
                boolean isParent = (boolean) apprDetDO.getFirstValue("WorkOrder", "ISPARENT");
                if(!isParent) {
                	validationResult.put(errorcode, 60010);
                }
                else {
	                Long approveStatus = getApprStatusId("Approved");
	                Long rejectStatus = getApprStatusId("Denied");
	                Long woApprStatusId = (Long) apprDetDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
	                boolean isCatalog = (Boolean) apprDetDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
	                Long approvalLevelId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "approval_level_id");
	                Long approvalLevelStatusId = RequestMLAUtil.getInstance().getLevelStatusId(approvalLevelId);
	                Long requestStatus = (Long) apprDetDO.getFirstValue("WorkOrderStates", "STATUSID");

	                // Precedence: the request's overall decision (non-workflow only), then the
	                // level's decision, then this approval's own decision, then a cancelled
	                // request, then a non-pending request status. For example, a pending approval
	                // whose level is already Approved yields 60004 with status Approved, even if
	                // the request itself is still pending.
	                if(!isWorkFlowApproval && approveStatus.equals(woApprStatusId)) {
	                    validationResult.put(errorcode, 60005);
	                    validationResult.put("associatedentity", "Request");
	                    validationResult.put(status, "Approved");
	                } else if(!isWorkFlowApproval && rejectStatus.equals(woApprStatusId)) {
	                    validationResult.put(errorcode, 60005);
	                    validationResult.put("associatedentity", "Request");
	                    validationResult.put(status, "Rejected");
	                } else if (!RequestMLAUtil.getInstance().isStatusTypePending(approvalLevelStatusId)) {
	                    if (approveStatus.equals(approvalLevelStatusId)) {
	                        validationResult.put(errorcode, 60004);
	                        validationResult.put(status, "Approved");
	                    } else if (rejectStatus.equals(approvalLevelStatusId)) {
	                        validationResult.put(errorcode, 60004);
	                        validationResult.put(status, "Rejected");
	                    }
	                } else if (approveStatus.equals(approvalStatusId)) {
	                    validationResult.put(errorcode, 60003);
	                    validationResult.put(status, "Approved");
	                } else if (rejectStatus.equals(approvalStatusId)) {
	                    validationResult.put(errorcode, 60003);
	                    validationResult.put(status, "Rejected");
	                } else if (requestStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) { 
	                    validationResult.put(errorcode, 70003);
	                    validationResult.put(status, "RequestCancelled");
	                } else if (!showAllPendingApproval() && !HdServiceDeskUtil.getInstance().getIsPending(requestStatus)) {
	                    validationResult.put(errorcode, 70003);
	                    validationResult.put(status, "RequestCancelled");
	                }
                }
            }
        } else {
            validationResult.put(errorcode, 60001);
        }

        // Success output: the ids the caller needs to take the action, read from the first
        // ApprovalDetails row.
        if (validationResult.isEmpty()) {
            validationResult.put("approvalId", (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVALID"));
            validationResult.put("approvalLevelId", (Long) apprDetDO.getFirstValue("ApprovalDetails", "approval_level_id"));
            validationResult.put("approver", (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID"));
        }

        // Logged at SEVERE whenever the map is non-empty, which includes the success case.
        if (validationResult.size() > 0) {
            LOGGER.log(Level.SEVERE, "ApprovalUtil :: validateRequestApproval ==> validationResult : {0}", validationResult);
        }

        return validationResult;
    }

    //Method to validate the Change Approval details
    public HashMap<String, Object> validateChangeReleaseApproval(Long approvalId, Long associatedEntityId, Long approverId, String nonLoginKey, String moduleName) throws Exception {
        // Validates a change, release or other module approval. The method resolves the module's
        // base table and approval-level mapping table, and loads the approval by id or, failing
        // that, by non-login key. Change and release use fixed mapping tables and a DELETEDTIME
        // column. Other modules get their mapping table from ApprovalSDModuleUtil and keep the
        // default DELETED_TIME column.
        String errorcode = "errorcode";

        HashMap<String, Object> validationResult = new HashMap<String, Object>();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        // The module's identifier field gives the base table and the key column that the mapping
        // table joins to.
        Entity entity = Entity.getByName(moduleName);
        String baseTableName = entity.getIdentifierField().getTableName();
        String baseColumn = entity.getIdentifierField().getColumnName();
        String deletedTimeColumn = "DELETED_TIME";
        sql.addSelectColumn(Column.getColumn(baseTableName, baseColumn));
        String mappingTable;
        switch (moduleName) {
            case "change":
                mappingTable = "Change_ApprovalLevel";deletedTimeColumn = "DELETEDTIME";
                break;
            case "release":
                mappingTable = "ReleaseApprovalLevel";deletedTimeColumn = "DELETEDTIME";
                break;
            default:
                mappingTable = ApprovalSDModuleUtil.getApprovalMappingTable(moduleName);
                break;
        }
        // The columns linking the mapping table to the base table and to ApprovalLevel come from
        // schema metadata, so any module with a mapping table can be joined the same way.
        String referringEntityColumn = SDPMetaDataUtil.getReferringColumnName(baseTableName, mappingTable);
        String referringLevelColumn = SDPMetaDataUtil.getReferringColumnName("ApprovalLevel", mappingTable);
        sql.addSelectColumn(Column.getColumn(baseTableName, deletedTimeColumn));
        sql.addJoin(new Join("ApprovalDetails", mappingTable, new String[]{"approval_level_id"}, new String[]{referringLevelColumn}, 2));
        sql.addJoin(new Join(mappingTable, baseTableName, new String[]{referringEntityColumn}, new String[]{baseColumn},2));

        // The entity id is optional. Without it, the approval is matched by id or key alone.
        Criteria cri = null;
        if (associatedEntityId != null) {
            cri = new Criteria(Column.getColumn(baseTableName, baseColumn), associatedEntityId, 0);
        }

        // The id wins. The key is used only when no id is given, so a call passing both ignores
        // the key.
        if (approvalId != null) {
            cri = (cri != null ? cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0))
                    : new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
        } else {
            cri = (cri != null ? cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), nonLoginKey, 0))
                    : new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), nonLoginKey, 0));
        }
        sql.setCriteria(cri);
        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
        // No matching row gets the same code as a wrong approver.
        if (apprDetDO.isEmpty()) {
            validationResult.put(errorcode, 60002);
        } else {
            Long approvalStatusId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
            Long actualApprover = (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");
            
            // A non-null deletion time means the entity is in the trash. This is tested before any
            // approval status.
            boolean isTrashed = apprDetDO.getFirstValue(baseTableName, deletedTimeColumn) != null;
            if(isTrashed) {
                validationResult.put(errorcode, 4016);
            } else if (getApprStatusId("To Be Sent").equals(approvalStatusId)) {
                validationResult.put(errorcode, 60000);
            } else if ((getApprStatusId("Approved").equals(approvalStatusId)) || getApprStatusId("Denied").equals(approvalStatusId)) {
                validationResult.put(errorcode, 60003);
                validationResult.put("status", getApprStatusId("Approved").equals(approvalStatusId) ? "Approved" : "Rejected");
            } else if (approverId != null && !approverId.equals(actualApprover)) {
                validationResult.put(errorcode, 60002);
            } else if (approvalId == null && associatedEntityId == null) {
                //This place will come only from non-login approval. So associatedEntityId and approvalId will always null here.
                validationResult.put("approvalId", (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVALID"));
                validationResult.put("approvalLevelId", (Long) apprDetDO.getFirstValue("ApprovalDetails", "approval_level_id"));
                validationResult.put("approver", (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID"));
                validationResult.put("moduleId", moduleName.equals("change") ? (Long) apprDetDO.getFirstValue("ChangeDetails", "CHANGEID") : (Long) apprDetDO.getFirstValue("ReleaseDetails", "RELEASEID"));
            }
        }
        if (validationResult.size() > 0) {
            LOGGER.log(Level.SEVERE, "ApprovalUtil :: validateChangeReleaseApproval ==> validationResult : {0}", validationResult);
        }
        return validationResult;
    }

    /**
     * Looks up a status name in the cached map and returns defaultValue for any id not present.
     */
    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {
        HashMap statusMap = getApprStatusMap();
        if (statusMap.containsKey(statusId)) {
            return (String) statusMap.get(statusId);
        } else {
            return defaultValue;
        }
    }

    /**
     * Reverse lookup from status name to id. The exact, case-sensitive name must be present, or
     * null is returned. Several callers call equals on the result, so the names they pass must
     * exist in ApprovalStatusDefinition.
     */
    public static Long getApprStatusId(String apprStatusName) throws Exception {
        HashMap statusMap = getApprStatusMap();
        // containsValue avoids walking the keys when the name is absent. Otherwise the first key
        // whose name matches is returned.
        if (statusMap.containsValue(apprStatusName)) {
            Set keySet = statusMap.keySet();
            Iterator it = keySet.iterator();
            while (it.hasNext()) {
                Long key = (Long) it.next();
                if ((statusMap.get(key)).toString().equals(apprStatusName)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Returns the id-to-name map of all approval statuses, cached under APPR_STATUS_NAMES_ALL and
     * tied to the ApprovalStatusDefinition table. On a cache miss the whole table is read with one
     * entry per row, keyed by STATUSID, and the result is stored back for later calls.
     */
    public static HashMap getApprStatusMap() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
        if (statusMap == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Row row;
            Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while (iter.hasNext()) {
                row = (Row) iter.next();
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        return statusMap;
    }

    /**
     * Reads the multi-level approval setting. Any exception is logged and treated as false, so the
     * filters that depend on the setting stay applied.
     */
    public boolean showAllPendingApproval() {
        try {
            return MultiLevelApprovalUtil.getInstance().showAllPendingApproval();
        } catch (Exception xion) {
            LOGGER.log(Level.SEVERE, "Exception while getting showAllPendingApproval ", xion);
            return false;
        }
    }

    /*
        Returns the details of the pending service request approvals of the given user.
     */
    public ArrayList<HashMap<String, Object>> getPendingServiceRequestApprovals(Long userId) {
        // Runs the pending service-request query for the user and keeps an approval only if three
        // things hold: its level is one of the request's current levels, the request's overall
        // approval status is pending, and the level status is pending. Each kept approval becomes
        // a map of ids, dates, title, cost and requester name. Any exception is logged and null is
        // returned, so callers must tell null apart from an empty list.
        try {
            ArrayList<HashMap<String, Object>> approvals = new ArrayList<>();
            DataObject requestApprovalsDO = DataAccessUtil.getInstance().get(getPendingServiceRequestSql(userId));

            Row requestApprovalLevelRow, approvalLevelRow, approvalDetailsRow,
                    workOrderStateRow, workOrderRow, userRow, clarificationRow;
            // Rows of every joined table sit in one DataObject. Each related row is picked out by
            // a criteria on its key rather than by following the joins.
            Iterator<Row> apprDetItr = requestApprovalsDO.getRows("ApprovalDetails");
            while (apprDetItr.hasNext()) {
                approvalDetailsRow = apprDetItr.next();
                Long approvalLevelId = approvalDetailsRow.getLong("approval_level_id");

                //Check for pending approval level
                Criteria approvalLevelCrit = new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, 0);
                // Each approval's level row is fetched from the same result by the approval's
                // level id.
                approvalLevelRow = requestApprovalsDO.getRow("ApprovalLevel", approvalLevelCrit);
                Long approvalLevelStatus = approvalLevelRow.getLong("status_id");

                //Getting work order id from Request_ApprovalLevel
                Criteria requestApprovalLevelCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), approvalLevelId, 0);
                requestApprovalLevelRow = requestApprovalsDO.getRow("Request_ApprovalLevel", requestApprovalLevelCrit);
                Long woId = requestApprovalLevelRow.getLong("EntityID");

                //Check for pending work order
                Criteria wosCr = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
                workOrderStateRow = requestApprovalsDO.getRow("WorkOrderStates", wosCr);
                Long woApprStatusId = (Long) workOrderStateRow.get("APPR_STATUSID");

                // The current level ids come from the multi-level approval utility. Approvals at
                // later levels are dropped here even though the query returns them.
                ArrayList<Long> curentLevels = MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(woId, "request", null);

                // The work order's approval status, the level's current status and the level's
                // status all go through isStatusTypePending.
                if (RequestMLAUtil.getInstance().isStatusTypePending(woApprStatusId)
                        && curentLevels != null && curentLevels.contains(approvalLevelId)
                        && RequestMLAUtil.getInstance().isStatusTypePending(approvalLevelStatus)) {

                    //Getting requester fullname
                    Criteria woCr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
                    workOrderRow = requestApprovalsDO.getRow("WorkOrder", woCr);

                    // The requester row comes from the AaaUser join, which the query adds only
                    // when a user id is given.
                    Criteria userCr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), workOrderRow.get("REQUESTERID"), 0);
                    userRow = requestApprovalsDO.getRow("AaaUser", userCr);

                    //Process the approval details and add it to the list.
                    clarificationRow = requestApprovalsDO.getRow("ApprovalClarification", approvalDetailsRow);
                    // The keys of this map are what consumers of the pending list read, so
                    // renaming one changes the output shape.
                    HashMap<String, Object> approvalDetails = new HashMap<>();
                    approvalDetails.put("id", approvalDetailsRow.get("APPROVALID"));
                    approvalDetails.put("key", approvalDetailsRow.get("APPROVAL_KEY"));
                    approvalDetails.put("statusId", approvalDetailsRow.get("STATUSID"));
                    approvalDetails.put("approverId", approvalDetailsRow.get("APPROVERID"));
                    approvalDetails.put("approverEmail", approvalDetailsRow.get("EMAIL"));
                    approvalDetails.put("approvalStage", approvalLevelId);
                    approvalDetails.put("actionTakenOn", approvalDetailsRow.get("ACTION_DATE"));
                    approvalDetails.put("comments", approvalDetailsRow.get("COMMENTS"));
                    approvalDetails.put("sentOn", approvalDetailsRow.get("sent_time"));
                    approvalDetails.put("workorderId", workOrderRow.get("WORKORDERID"));
                    approvalDetails.put("workorderTitle", workOrderRow.get("TITLE"));
                    approvalDetails.put("requesterId", workOrderRow.get("REQUESTERID"));
                    approvalDetails.put("clarifications_raised", clarificationRow != null);
                    // Cost is included only when positive. Technicians always see it. Other users
                    // see it unless the ServiceCost UserTypesToView setting is None.
                    Double cost = (Double) workOrderRow.get("TOTAL_COST");
                    if (cost > 0) {
                        if (ServiceDeskUtil.getInstance().isTechnician()) { //if technician show the cost irrespective of the config
                            approvalDetails.put("totalCost", cost);
                        } else { //For other users show the cost based on the config
                            String usersTypeAllowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
                            if (!"None".equals(usersTypeAllowed)) {
                                approvalDetails.put("totalCost", cost);
                            }
                        }
                    }
                    approvalDetails.put("requesterName", userRow.get("FIRST_NAME"));
                    approvalDetails.put("portalid", workOrderRow.get("HELPDESKID"));

                    approvals.add(approvalDetails);
                }
            }
            return approvals;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception getting pending Service approvals for user id:{0}", userId);
            LOGGER.log(Level.SEVERE, "Error trace:", e);
        }

        return null;
    }

    /**
     * Full-column form of the query, used for listings.
     */
    public SelectQuery getPendingServiceRequestSql(Long userId) throws Exception {
        return getPendingServiceRequestSql(userId, false);
    }

    /**
     * Builds the query for pending request approvals, optionally for one approver. The approval
     * and its level must each be Pending Approval or Pending Clarification, the approval must not
     * be deleted, and the work order must be a parent. The portal's status is also compared
     * against the Retired status. With fromReminder, the clarification join and most approval
     * columns are left out, keeping only the ids, send time and approver.
     */
    public SelectQuery getPendingServiceRequestSql(Long userId, boolean fromReminder) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));

        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));
        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));

        Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 1);
        sq.addJoin(approvalLevelJoin);
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        // The level criteria are built first, and every later condition is ANDed onto c before it
        // is set on the query.
        Criteria c = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.valueOf(false), 0);
        Criteria apprLvlStsCrit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), getApprStatusId("Pending Approval"), 0);
        apprLvlStsCrit = apprLvlStsCrit.or(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), getApprStatusId("Pending Clarification"), 0));

        c = c.and(apprLvlStsCrit);

        Join jj1 = new Join("Request_ApprovalLevel", "WorkOrder", new String[]{"EntityID"}, new String[]{"WORKORDERID"}, 1);
        sq.addJoin(jj1);
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));

        Join jj2 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sq.addJoin(jj2);

        Join jj3 = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sq.addJoin(jj3);

        Join j = new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2);
        sq.addJoin(j);

        // The clarification join exists only in listing mode, where
        // getPendingServiceRequestApprovals uses it to set clarifications_raised.
        if (!fromReminder) {
            Join approvalClarifJoin = new Join("ApprovalDetails", "ApprovalClarification", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sq.addJoin(approvalClarifJoin);
            sq.addSelectColumn(Column.getColumn("ApprovalClarification", "*"));
            sq.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));
            sq.addSelectColumn(Column.getColumn("ApprovalLevel", "status_id"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "TOTAL_COST"));
        } else {
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        }
        sq.addJoin(new Join("WorkOrder", "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"},2));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID"));
        Criteria apprStsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), 0);
        apprStsCrit = apprStsCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Clarification"), 0));
        c = c.and(apprStsCrit);

        // The requester join and the approver filter come only with a user id. With null, the
        // query covers every approver.
        if (userId != null) {
            Join j2 = new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
            c = c.and(c1);

        }
        Criteria c2 = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, 0);
        c = c.and(c2);

        // Request status must be marked pending and its definition not deleted, unless the setting
        // to show all pending approvals is on.
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
        if (!showAllPendingApproval()) {
            c = c.and(criteria);
        }

        c = c.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));
         // Compares the portal's STATUSID with the Retired status id from MDHSettings, using
         // comparator 1 instead of the 0 used by the other conditions.
         c=c.and(new Criteria(Column.getColumn("HelpDeskDetails","STATUSID"),MDHSettings.getInstance().getPortalStatusId("Retired"), 1));
        sq.setCriteria(c);
        LOGGER.log(Level.FINE, "Criteria to fetch the pending request {0}", c);
        return sq;
    }

    /**
     * Runs the full-column change query for the given approver.
     */
    public DataObject getPendingChangeRequestApprovals(Long userId) throws Exception {
        DataObject pendingChangeApproval = DataAccessUtil.getInstance().get(getPendingChangeSql(userId, false));
        return pendingChangeApproval;
    }

    /**
     * Builds the pending change-approval query. Both the level and the approval must be Pending
     * Approval, and Pending Clarification is not included as it is for requests. ChangeDetails is
     * joined on the entity and on the workflow stage, so only approvals whose stage equals the
     * change's WFSTAGEID match. With fromReminder, only the ids, send time and approver are
     * selected.
     */
    public SelectQuery getPendingChangeSql(Long userId, boolean fromReminder) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));
        // The deletion flags and status ids are required for both the level and the approval, so a
        // pending approval under a finished level is not listed.
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0);
        
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"),
                ApprovalUtil.getApprStatusId("Pending Approval"), 0));
        
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 2));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),
                ApprovalUtil.getApprStatusId("Pending Approval"), 0));
        if (userId != null) {
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
        }

        sql.addJoin(new Join("Change_ApprovalLevel", "ChangeDetails", new String[]{"EntityID", "StageID"}, new String[]{"CHANGEID", "WFSTAGEID"}, 2));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "HELPDESKID"));
        // Listing mode also selects the change's description and stages, and joins the initiator's
        // AaaUser row for the name.
        if (!fromReminder) {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "DELETEDTIME"));
            sql.addJoin(new Join("ChangeDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, 1));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        } else {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        }

        // When not every pending approval is shown, WFSTATUSID is compared against the Close
        // stage's Completed and Canceled status ids, each looked up by name.
        if (!showAllPendingApproval()) {
            Long compSgId = ChangeAdminUtil.getInstance().getStageId("Close");
            Long compStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Completed");
            Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Canceled");

            //Filter as per closed stage
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compStId, 1));
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), cnclStId, 1)); 

            ArrayList sgList = new ArrayList(3);
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTAGEID"), sgList.toArray(), 9));

        }
        // DELETEDTIME must match null, so trashed changes are kept out of the list.
        crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0));
        sql.setCriteria(crit);
        LOGGER.log(Level.FINE, "query fetched for getPendingChangeSql ::{0}", RelationalAPI.getInstance().getSelectSQL(sql));

        return sql;
    }

    /**
     * Runs the full-column release query for the given approver.
     */
    public DataObject getPendingReleaseApprovals(Long userId) throws Exception {

        DataObject pendingReleaseApproval = DataAccessUtil.getInstance().get(getPendingReleaseSql(userId, false));
        return pendingReleaseApproval;
    }

    /**
     * Builds the release counterpart of getPendingChangeSql. ReleaseDetails is joined on the
     * entity and STAGEID, and the level and approval must both be Pending Approval. When not every
     * pending approval is shown, STATUSID is filtered against the Close stage's statuses of type
     * Success, Failed or Cancelled. No deletion-time condition is added here.
     */
    public SelectQuery getPendingReleaseSql(Long userId, boolean fromReminder) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "*"));
        sql.addJoin(new Join("ReleaseApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), ApprovalUtil.getApprStatusId("Pending Approval"), 0));

        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 2));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), ApprovalUtil.getApprStatusId("Pending Approval"), 0));
        if (userId != null) {
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
        }

        sql.addJoin(new Join("ReleaseApprovalLevel", "ReleaseDetails", new String[]{"EntityID", "StageID"}, new String[]{"RELEASEID", "STAGEID"}, 2));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "HELPDESKID"));
        if (!fromReminder) {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "INITIATORID"));
            sql.addSelectColumn(Column.getColumn("ReleaseDetails", "STAGEID"));
            sql.addJoin(new Join("ReleaseDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, 1));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        } else {
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        }

        if (!showAllPendingApproval()) {
            Long compSgId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
            // Picks the Close-stage statuses whose STATUSTYPE is one of the three listed names.
            // The resulting ids feed the STATUSID filter.
            Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"), new String[]{"Success", "Failed", "Cancelled"}, 8);
            ArrayList<Long> statusIds = ReleaseAdminUtil.getInstance().getReleaseStatuses(compSgId, statusCriteria);

            //Filter as per closed stage & status
            crit = crit.and(new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"), statusIds.toArray(), 9));
        }
        LOGGER.log(Level.FINE, "criteria for fetching the release {0}", crit);
        sql.setCriteria(crit);
        LOGGER.log(Level.FINE, "query fetched for fetching the release ::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Builds a generic pending-approval query for any module with approvals, using the module's
     * mapping table and metadata-derived link columns. Besides the level and approval filters, it
     * requires the base table's DELETED_TIME to match null and adds any pending_approval_criteria
     * configured for the module's approval levels. Only the reduced column set is selected.
     */
    public SelectQuery getPendingCMSql(SDModule sdModule, Long userId, boolean fromReminder) throws Exception {

        String mappingTable = ApprovalSDModuleUtil.getApprovalMappingTable(sdModule.getId());
        String baseTableName = sdModule.getIdentifierField().getTableName();
        String baseColumn = sdModule.getIdentifierField().getColumnName();
        String referringEntityColumn = SDPMetaDataUtil.getReferringColumnName(baseTableName, mappingTable);
        String referringLevelColumn = SDPMetaDataUtil.getReferringColumnName("ApprovalLevel", mappingTable);

        SelectQuery sql = new SelectQueryImpl(Table.getTable(mappingTable));
        sql.addSelectColumn(Column.getColumn(mappingTable, referringEntityColumn));
        sql.addSelectColumn(Column.getColumn(mappingTable, referringLevelColumn));
        sql.addJoin(new Join(mappingTable, "ApprovalLevel", new String[]{referringLevelColumn}, new String[]{"id"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));

        // The same pending and not-deleted conditions as the change and release builders, resolved
        // through the cached status map.
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), ApprovalUtil.getApprStatusId("Pending Approval"), 0));

        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 2));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), ApprovalUtil.getApprStatusId("Pending Approval"), 0));
        if (userId != null) {
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
        }
        crit = crit.and(new Criteria(Column.getColumn(baseTableName, "DELETED_TIME"), null, 0));
        // Optional per-module extra criteria. When none is configured, the query relies on the
        // fixed conditions alone.
        Criteria pendingApprCrit = CommonUtil.getInstance().getCriteriaFromConfig("pending_approval_criteria", sdModule, null, "approval_levels", sdModule, null, null);
        
        if(pendingApprCrit != null){
            crit = crit.and(pendingApprCrit);
        }
        
        sql.addJoin(new Join(mappingTable, baseTableName, new String[]{referringEntityColumn}, new String[]{baseColumn},2));
        sql.addSelectColumn(Column.getColumn(baseTableName, baseColumn));
        sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));
        // Also selects the column behind the module's primary field, alongside its id and help
        // desk.
        sql.addSelectColumn(Column.getColumn(baseTableName, sdModule.getFieldByName(sdModule.getPrimaryField()).getColumnName()));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));

        sql.setCriteria(crit);
        LOGGER.log(Level.FINE, "query fetched::" + RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Returns the STAGENAME stored for the stage id, or null when the id is null or no name is
     * found.
     */
    public String getStageName(Long stageId) throws Exception {

        if (stageId == null) {
            return null;
        }

        Criteria approvalStageId = new Criteria(Column.getColumn("ApprovalStageDefinition", "STAGEID"), stageId, 0);
        DataObject approvalStageDetails = DataAccessUtil.getInstance().get("ApprovalStageDefinition", approvalStageId);
        Object stageNameObj = approvalStageDetails.getFirstValue("ApprovalStageDefinition", "STAGENAME");
        if (stageNameObj != null) {
            return stageNameObj.toString();
        }
        return null;
    }

    /**
     * Maps internal status names to localized labels from the bundle. Denied maps to the rejected
     * label, and any name not listed is returned unchanged.
     */
    public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bnd) throws Exception {

        if ("Approved".equals(statusName)) {
            statusName = bnd.getString("sdp.purchase.status.approved");
        } else if (ApprovalUtil.DENIED.equals(statusName)) {
            statusName = bnd.getString("sdp.purchase.status.rejected");
        } else if ("Pending Approval".equals(statusName)) {
            statusName = bnd.getString("sdp.purchase.status.pendingapproval");
        } else if ("To Be Sent".equals(statusName)) {
            statusName = bnd.getString("sdp.approval.status.tobesent");
        } else if ("Pending Clarification".equals(statusName)) {
            statusName = bnd.getString("api.approval.clarification.status.name");
        }

        return statusName;
    }

    /**
     * Names the first of the request's current approval levels. When there is no current level,
     * null is passed on to getApprovalLevelName.
     */
    public String getCurrentStageName(Long workorderId, SDResourceBundle bnd) throws Exception {
        if (workorderId == null) {
            return null;
        }
        ArrayList<Long> approvalLevels = MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(workorderId, "request", null);
        Long currentStageId = (approvalLevels != null && !(approvalLevels.isEmpty())) ? approvalLevels.get(0) : null;
        return RequestMLAUtil.getInstance().getApprovalLevelName(currentStageId);
    }

    /**
     * Change approvals always require comments. A fresh list is built on each call.
     */
    public List<String> getMandatoryAttrsForChangeApproval(SDPAPIForm apiForm) {
        List<String> attributes = new ArrayList<>();
        attributes.add("comments");
        return attributes;
    }

    /**
     * No attributes are mandatory for request approvals, and null is returned rather than an empty
     * list.
     */
    public List<String> getMandatoryAttrsForRequestApproval(SDPAPIForm apiForm) {
        return null;
    }

    /**
     * Builds a JSON object with the status id as text and its name. Null in gives null out. An id
     * missing from the map leaves out the name, since org.json drops keys put with a null value.
     */
    public JSONObject getApprovalStatusAsJSON(Long approvalStatusid, Boolean selectAll) throws Exception {
        JSONObject approvalStatus = null;
        if (approvalStatusid != null) {
            String name = (String) ApprovalUtil.getApprStatusMap().get(approvalStatusid);
            approvalStatus = new JSONObject().put("id", approvalStatusid.toString()).put("name", name);
        }
        return approvalStatus;
    }

    /**
     * Fetches the stored key for an approval id. Failures are logged at INFO and give null.
     */
    public String getApprovalKeyForId(Long approvalId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
            DataObject dob = DataAccessUtil.getInstance().get("ApprovalDetails", crit);
            return (String) dob.getFirstValue("ApprovalDetails", "APPROVAL_KEY");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurs while fetching Approval Key for the Given ApprovalId : {0}", e);
            return null;
        }
    }

    /**
     * Tells whether the caller may act as an approver of the work order. A user from the API
     * context who is not the system user is matched by APPROVERID among non-deleted approvals,
     * with the status compared against to_be_sent. Everyone else must supply a matching approval
     * key. Exceptions print a stack trace and return false.
     */
    public boolean isApproverOfRequest(Long woId, String approvalKey) throws Exception {

        try {
            // A system user in the API context has no approver identity of its own, so without a
            // key the answer is false at once.
            boolean isSystemUserInAPIContext = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            if(isSystemUserInAPIContext && (approvalKey == null || approvalKey.isEmpty())) {
                return false;
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            Join join1 = new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2);
            sq.addJoin(join1);
            sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "*"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

            Criteria cri = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), woId, 0);
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, 0));
            // The user id is read twice from the API context. Both reads feed this branch.
            if (ServiceDeskUtil.getInstance().getUserIdFromAPIContext() != null && !isSystemUserInAPIContext) {
                Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                Criteria userCri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
                cri = cri.and(userCri);
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, 1));
            } else {
                if(approvalKey == null || approvalKey.isEmpty()) {
                    return false;
                }
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0));
            }

            sq.setCriteria(cri);
            // The query runs through ResourcesUtil, and any row at all means the caller is an
            // approver.
            DataObject woApproDO = ResourcesUtil.getInstance().get(sq);
            return !woApproDO.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    //Returns the logged-in user's pending approval id of the request; if none is pending,
    // the approval id at the highest approval level is taken.
    public Long getApprovalIdForUser(Long workOrderId) throws Exception {

        // Conditions: this work order, a status compared with To Be Sent, and the logged-in user
        // as approver.
        Criteria crit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), workOrderId, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), ApprovalUtil.getApprStatusId("To Be Sent"), 1));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), 0));

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));

        Join reqApprovalLevel = new Join("ApprovalDetails", "Request_ApprovalLevel", new String[]{"approval_level_id"},
                new String[]{"LevelID"}, 2);
        Join approvalLevel = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"},
                new String[]{"id"}, 2);

        sql.addJoin(reqApprovalLevel);
        sql.addJoin(approvalLevel);
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));

        sql.setCriteria(crit);
        // Sorted on level with false as the ascending flag, so the first rows hold the highest
        // levels and get(0) below picks from the top level.
        sql.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), false));

        DataObject dataObj = MDHSettings.getInstance().getAllHelpdeskData(sql);

        // Holds the last id seen during the loop and is then overwritten by the chosen one. With
        // no rows, it stays null.
        Long approvalId = null;
        ArrayList<Long> pendingApprovalIds = new ArrayList<>();
        ArrayList<Long> completedApprovalIds = new ArrayList<>();
        Long pendingApprovalStatusId = getApprStatusId("Pending Approval");

        Row row;
        Long approvalStatusId;
        Iterator iter = dataObj.getRows("ApprovalDetails");
        while (iter.hasNext()) {
            row = (Row) iter.next();
            approvalStatusId = (Long) row.get("STATUSID");
            approvalId = (Long) row.get("APPROVALID");
            // Partitions the rows: a Pending Approval row is preferred, and any other status
            // counts as completed. For example, a Denied approval at level 3 and a pending one at
            // level 2 make the level-2 id the result, even though level 3 is higher.
            if(pendingApprovalStatusId.equals(approvalStatusId)) {
                pendingApprovalIds.add(approvalId);
            } else {
                completedApprovalIds.add(approvalId);
            }
        }

        if(pendingApprovalIds.isEmpty()) {
            if(!completedApprovalIds.isEmpty()) {
                approvalId = completedApprovalIds.get(0);
            }
        } else {
            approvalId = pendingApprovalIds.get(0);
        }

        return approvalId;
    }

    /**
     * Returns the subject and desc of the named notification's content. When no notification
     * details exist, the map is returned empty.
     */
    public HashMap getApprovalActionAckNotification(String notificationname) throws Exception {
        HashMap approvalDesc = new HashMap();
        Row nRow;
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails(notificationname);
        if (dob != null && !dob.isEmpty()) {
            nRow = dob.getRow("NotificationContent");
            approvalDesc.put("subject", (String) nRow.get("SUBJECT"));
            approvalDesc.put("desc", (String) nRow.get("CONTENT"));
        }
        return approvalDesc;
    }

    /**
     * True only when the request's overall approval status equals the Approved id. A null status
     * gives false.
     */
    public Boolean isRequestApproved(Long woId) throws Exception {
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woId);
        Long ApprovedStatus = getApprStatusId(APPROVED);
        LOGGER.log(Level.FINE, "finalStatus::{0}", finalStatus);
        if (finalStatus != null && (finalStatus.equals(ApprovedStatus))) {
            return true;
        }
        return false;
    }

    /**
     * Reads the entity id from a stage mapping row: WORKORDERID from ApprovalStageMapping,
     * otherwise CHANGEID from ApprStageToChange, otherwise null. Errors print a stack trace and
     * return null.
     */
    public Long getEntityId(DataObject dob) {
        Long entityId = null;
        try {
            if (dob != null && dob.containsTable("ApprovalStageMapping")) {
                Row approvalRow = dob.getRow("ApprovalStageMapping");
                entityId = (Long) approvalRow.get("WORKORDERID");
            } else if (dob != null && dob.containsTable("ApprStageToChange")) {
                Row approvalRow = dob.getRow("ApprStageToChange");
                entityId = (Long) approvalRow.get("CHANGEID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return entityId;
    }

    /**
     * Loads an approval together with any ApprovalStageMapping or ApprStageToChange row that
     * shares its stage, the shape getEntityId reads. If the query throws, the error is logged and
     * null is returned.
     */
    public DataObject getApprovalDetails(Long approvalId) {
        DataObject dob = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "APPROVAL_STAGEID"));

            Join join2 = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1);
            sql.addJoin(join2);

            Join join3 = new Join("ApprovalDetails", "ApprStageToChange", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1);
            sql.addJoin(join3);

            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));

            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
            sql.setCriteria(crit);

            dob = DataAccessUtil.getInstance().get(sql);

        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "Exception occured while getting entityid for ApprovalId {0}  ###  {1} ", new Object[]{approvalId, ex.getMessage()});
        }
        return dob;
    }

    /**
     * Turns mail content into an actionable card through MSUtil, passing the module, its id,
     * level, approval, user, notification type and HTML link. Any failure is logged and the
     * original content is returned unchanged. That includes a null stageId, approvalId or userId,
     * and a custom module missing from the approval-enabled list.
     */
    public String getModifiedMailContent(String content, String module, String moduleId, Long stageId, Long approvalId, Long userId, String htmlURL, String notify_type) throws Exception {

        try {
            JSONObject entityInfoObj = new JSONObject();
            SDModule sdModule = SDModuleUtil.getModuleDetails(module);

            entityInfoObj.put("notify_type", notify_type);
            entityInfoObj.put("module_id", moduleId);
            entityInfoObj.put("module", module);
            // Only custom modules get module_name, taken from the display value of the
            // approval-enabled module with the same name.
            if (sdModule != null && sdModule.isCustomModule()) {
                entityInfoObj.put("module_name",  
                        ((SDModule)(ApprovalSDModuleUtil.getModulesWithApprovals().stream()
                        .filter(sdmodule -> sdmodule.getName().equals(module)).findFirst().get())).getDisplayValue());
            }
            entityInfoObj.put("level_number",  stageId.toString());
            entityInfoObj.put("approval_id",  approvalId.toString());
            entityInfoObj.put("user_id",  userId.toString());
            entityInfoObj.put("htmlURL", htmlURL);
            content = MSUtil.getInstance().getAdaptiveCardJSONStr(content, userId, null, "outlookOffice", entityInfoObj);
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while constructing Approve/Reject Actionable Card for the moduleId::{0}", moduleId);
        }
        return content;
    }

    /**
     * Dispatches to the request or change validator by module name, ignoring case. Any other
     * module gets an empty map. The ids are parsed from the bean's strings, so a missing or
     * non-numeric id throws before validation starts.
     */
    public HashMap validateApprovalDetails(ApprovalBean approvalForm) throws Exception {
        HashMap validationResult = new HashMap();
        Long entityId = Long.valueOf(approvalForm.getEntityId());
        if (entityId == null) {
            throw new Exception(" EntityId not found for the approval ");
        }
        // The request path passes isFromAPI as true, so the RequiresLogin check is skipped, and no
        // approver is compared.
        if ("Request".equalsIgnoreCase(approvalForm.getModule())) {
            validationResult = validateRequestApproval(Long.valueOf(approvalForm.getApprovalId()), entityId, null, approvalForm.getApprovalKey(), true, approvalForm.getComment());
        } else if ("change".equalsIgnoreCase(approvalForm.getModule())) {
            validationResult = validateChangeReleaseApproval(Long.valueOf(approvalForm.getApprovalId()), entityId, approvalForm.getApproverId(), null, "change");
        }
        return validationResult;
    }

    /**
     * Approves when operation is true and rejects otherwise, through RequestMLAUtil. Success
     * returns status 200 with a localized message that depends on the action. Failure returns 400
     * with the first message of the API response. Messages use the approver's resource bundle.
     */
    public JSONObject requestApprovalAction(Boolean operation, String comments, Long requestId, Long approvalLevelId, Long approvalId, Long approverId) throws Exception
    {
        JSONObject appr = new JSONObject();
            SDResourceBundle bnd = new SDResourceBundle(approverId);
            // operation is unboxed, so it must be non-null.
            String action = operation ? "Approve" : "Reject";
        APIRequest apiReq = RequestMLAUtil.getInstance().takeApprovalAction(requestId, approvalLevelId,  approvalId, action, comments, true, approverId, false, false, null);
        if(MessageType.SUCCESS.equals(apiReq.er.getFinalStatus())) {
            appr.put("status", "200");
            String display_message = bnd.getString("sdp.request.approval.success");
            if("Reject".equals(action)){
                display_message = bnd.getString("sdp.request.reject.success");
            }
            appr.put("display_message",display_message);
        } else {
            JSONObject validationError = apiReq.er.getResultJSON(EntityOperation.UPDATE);
            // The failure text comes from the first entry of response_status.messages in the
            // update result JSON.
            JSONArray messagesArray = (JSONArray) ((JSONObject)validationError.get("response_status")).get("messages");
            String message = ((JSONObject)messagesArray.get(0)).getString("message");
            appr.put("status","400");
            appr.put("display_message",message);
        }
       return appr;
    }

    //Deleting all the unresloved approval of the deleted OrgRole.
    public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception {
        // Saves the caller's help desk and skip-validation flag. The finally block restores both
        // after each help desk, so the caller's context is back in place even when a deletion
        // throws.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();

        CustomMap<Long, String> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        String entity = RoleUtils.getInstance().getEntityName(orgRoleId);
        // Visits every help desk. GROUP-scoped roles are handled only in the current help desk and
        // skipped elsewhere.
        for (Long helpdeskId : helpDeskDetails.keySet()) {
            try {
                if ("GROUP".equals(entity) && !(currentHelpDeskId.equals(helpdeskId))) {
                    //Group specific roles are deleted in the current domain.
                    continue;
                }

                // In an ESM directory, user-validation skipping is turned on before work in the
                // switched help desk.
                Boolean isESMDirectory = MDHThreadLocal.isESMDirectory();
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                if(isESMDirectory){
                    MDHThreadLocal.setUserSkipValidation(true);
                }

                SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("Request_ApprovalLevel"));
                selectQuery.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 1));
                selectQuery.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 1));

                selectQuery.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "*"));
                selectQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
                selectQuery.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));

                //Check if exist any approval without any user and email for the given orgRole and workorderate.
                Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "ORG_ROLEID"), orgRoleId, 0);
                // Unresolved means the role's approval has neither a user nor an email to send to.
                crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), null, 0));
                crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), null, 0));

                selectQuery.setCriteria(crit);
                DataObject approvalsDO = DataAccessUtil.getInstance().get(selectQuery);
                // Request rows are sorted by EntityID so deletions run request by request.
                // ApprovalLevel rows are sorted by level.
                SortColumn requestSort = new SortColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"), true);
                SortColumn approvalLevelSort = new SortColumn(Column.getColumn("ApprovalLevel", "level"), true);
                approvalsDO.sortRows("Request_ApprovalLevel", new SortColumn[]{requestSort});
                approvalsDO.sortRows("ApprovalLevel", new SortColumn[]{approvalLevelSort});

                if (!approvalsDO.isEmpty()) {
                    LOGGER.log(Level.INFO, "Going to delete Unresolved OrgRole Approvals");
                    //Delete all the approval of the workorderid and approvalLevelId
                    Row requestApprovalLevelRow, approvalDetailsRow;
                    Iterator it = approvalsDO.getRows("Request_ApprovalLevel");
                    while (it.hasNext()) {
                        requestApprovalLevelRow = (Row) it.next();
                        Long reqId = requestApprovalLevelRow.getLong("EntityID");
                        Long apprLevelId = requestApprovalLevelRow.getLong("LevelID");
                        // Collects the approval ids tied to this request-level row and deletes
                        // them in one call for that request and level.
                        Iterator approvalsIter = approvalsDO.getRows("ApprovalDetails", requestApprovalLevelRow);
                        ArrayList<Long> approvalIds = new ArrayList<>();
                        while (approvalsIter.hasNext()) {
                            approvalDetailsRow = (Row) approvalsIter.next();
                            approvalIds.add(approvalDetailsRow.getLong("APPROVALID"));
                        }
                        RequestMLAUtil.getInstance().deleteApprovals(reqId, apprLevelId, approvalIds.toArray(new Long[approvalIds.size()]), null);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while deleting unresolved Org Roles approval");
                // Rethrown after logging, which stops the remaining help desks. The finally block
                // still restores the thread context.
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
                MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
            }
        }
    }

    /**
     * Replaces every match of linkToReplace, treated as a regular expression, with Approve and
     * Reject buttons whose hrefs append action=approve or action=reject to link. Because the
     * action is added with an ampersand, link is expected to carry a query string already.
     * quoteReplacement keeps any dollar sign or backslash in the markup literal. When HTML
     * notifications are off, the replacement is empty and the placeholder is simply removed.
     */
    public String getReplaceButtonLink(String desc, String linkToReplace, String link) throws Exception {
       String buttonLink = "";
       if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            // Button labels use the system user's resource bundle rather than the recipient's.
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
            buttonLink = "<table style='padding-top: 15px;margin-bottom: 45px; padding-left: 20px;' align='left'><tbody><tr><td style='font-family: Arial,sans-serif;font-size:13px;padding: 8px 12px;border-radius:5px;color: #ffffff;cursor: pointer;' width='100' valign='center' align=\"center\" bgcolor='#428bca'>";
            buttonLink += "<a href='" + link + "&action=approve' align='center' style='color: #ffffff; text-decoration:none;'>" + bnd.getString("sdp.approve.approve") + "</a></td><td style=\"width: 15px\"></td><td style='font-family: Arial,sans-serif;font-size:13px;padding: 8px 12px;border-radius:5px;color: #000000;cursor: pointer;' width='100' valign='center' align=\"center\" bgcolor='#d5d5d5'>";
            buttonLink += "<a href='" + link + "&action=reject' align='center' style='color: #000000; text-decoration:none;'>" + bnd.getString("sdp.home.approval.reject") + "</a></td></tr></tbody></table><br>";
        }
        return desc.replaceAll(linkToReplace,Matcher.quoteReplacement(buttonLink));
    }

    /**
     * Scans the DataObject's operations and clears USER_PENDING_APPROVALS_COUNT, by storing null
     * tied to ApprovalDetails and ApprovalLevel, at the first change that can alter pending
     * counts. For rows with operation index 2, that means a non-parent work order, a non-pending
     * request status, or a change, release, purchase order or purchase request reaching a closing
     * status. For index 1 it means history rows for delete, restore or trash actions. Exceptions
     * are logged and swallowed.
     */
    public static void dropPendingApprovalsCountCache(DataObject dObj) throws Exception {
        try {
            Object isParent;
            List operations = dObj.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                // Each branch breaks after clearing, since one clear covers every later operation
                // in the list.
                if (involvedRow.getOperationIndex() == 2) {
                    String involvedTableName = involvedRow.getOriginalTableName();
                    if (involvedTableName.equals("WorkOrder")) {
                        isParent = (involvedRow.get("ISPARENT"));
                        // Only an explicit false counts. A row without ISPARENT is passed over.
                        if (isParent != null && !((Boolean) isParent)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    } else if (involvedTableName.equals("WorkOrderStates")) {
                        Long statusID = (involvedRow.getLong("STATUSID"));
                        // A null status is passed over, and any status not flagged pending clears
                        // the count.
                        if (statusID != null && !(HdServiceDeskUtil.getInstance().getIsPending(statusID))) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    } else if (involvedTableName.equals("ChangeDetails")) {
                        Long statusID = (involvedRow.getLong("WFSTATUSID"));
                        // The Close stage's Completed and Canceled ids, both looked up by name for
                        // every matching row.
                        Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                        Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
                        if (closeCompleted.equals(statusID) || closeCancelled.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    } else if (involvedTableName.equals("ReleaseDetails")) {
                        Long statusID = (involvedRow.getLong("STATUSID"));
                        // The release Close-stage status ids are looked up by the internal names
                        // completed and cancelled.
                        Long closeCompleted = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "completed", true).getId();
                        Long closeCancelled = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "cancelled", true).getId();
                        if (closeCompleted.equals(statusID) || closeCancelled.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    }  else if (involvedTableName.equals("PurchaseOrder")) {
                        Long closedId = POUtil.getInstance().getPOStatusId("closed");
                        Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                        Long statusID = (involvedRow.getLong("STATUSID"));
                        if (closedId.equals(statusID) || canceledId.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    } else if (involvedTableName.equals("PurchaseRequest")) {
                        // Purchase requests are compared with the same closed and canceled status
                        // ids that POUtil returns for purchase orders.
                        Long closedId = POUtil.getInstance().getPOStatusId("closed");
                        Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                        Long statusID = (involvedRow.getLong("STATUSID"));
                        if (closedId.equals(statusID) || canceledId.equals(statusID)) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    }
                }else if (involvedRow.getOperationIndex() == 1) {
                    String involvedTableName = involvedRow.getOriginalTableName();
                    // Request history uses DELETE and RESTORE, while change and release history
                    // use move_to_trash and restore_from_trash.
                    if (involvedTableName.equals("WorkOrderHistory")) {
                        String operation = involvedRow.getString("OPERATION");
                        if (operation.equals("DELETE") || operation.equals("RESTORE")) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    }
                    // These history checks are separate ifs rather than else-ifs. Since a row has
                    // only one table name, at most one of them matches.
                    if (involvedTableName.equals("ChangeHistory")) {
                        String operation = involvedRow.getString("OPERATION");
                        if(operation.equals("move_to_trash") || operation.equals("restore_from_trash")) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    }
                    if (involvedTableName.equals("ReleaseHistory")) {
                        String operation = involvedRow.getString("OPERATION");
                        if(operation.equals("move_to_trash") || operation.equals("restore_from_trash")) {
                            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", null,new ArrayList(Arrays.asList("ApprovalDetails","ApprovalLevel")));
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while dropping pending approvals cache", e);
        }
    }
}
