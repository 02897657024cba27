/*
 * Reads and builds multi-level approval data for any module that has a mapping table. Approval
 * status ids are loaded once into static fields. Level queries join ApprovalLevel to the module's
 * mapping table, which is Request_ApprovalLevel when SDModules names none, and drop deleted levels
 * in Java; getCurrentLevelIds builds on them to find the level still waiting. Other methods read
 * approvals through the v3 API as the system user, build v3 search criteria, list a user's pending
 * request approvals, and add the joins a pending-approval query needs.
 */
package com.calvodex.servicedesk.approval.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Multi-level approvals of any module. A module record has approval levels (ApprovalLevel: ID,
 * LEVEL, NAME, STATUS_ID, IS_DELETED) through its mapping table (e.g. Request_ApprovalLevel:
 * ENTITYID, LEVELID); a level has approvals (ApprovalDetails: APPROVAL_LEVEL_ID, APPROVERID,
 * STATUSID...). The approval statuses are the ApprovalStatusDefinition rows.
 */
public class MultiLevelApprovalUtil {

    private static Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());

    /**
     * Status ids looked up by name through ApprovalUtil.getApprStatusId and filled by
     * loadApprovalStatuses; they are public static fields shared by every caller.
     */
    public static Long approved;
    public static Long denied;
    public static Long pending;
    public static Long pending_clarification;
    public static Long to_be_sent;

    static {
        // A failure here is only logged, so the class still loads; fields left null are tried
        // again by the next loadApprovalStatuses call.
        try {
            loadApprovalStatuses();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The approval statuses could not be read", e);
        }
    }

    private static synchronized void loadApprovalStatuses() throws Exception {
        // Each field is looked up only while it is null, so repeated calls do nothing once all are
        // set and a failed lookup is tried again; synchronized keeps two threads from filling them
        // at once.
        if (approved == null) {
            approved = ApprovalUtil.getApprStatusId("Approved");
        }
        if (denied == null) {
            denied = ApprovalUtil.getApprStatusId("Denied");
        }
        if (pending == null) {
            pending = ApprovalUtil.getApprStatusId("Pending Approval");
        }
        if (pending_clarification == null) {
            pending_clarification = ApprovalUtil.getApprStatusId("Pending Clarification");
        }
        if (to_be_sent == null) {
            to_be_sent = ApprovalUtil.getApprStatusId("To Be Sent");
        }
    }

    private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;

    private MultiLevelApprovalUtil() {
    }

    /**
     * A lazily made singleton created under a synchronized getInstance; its methods keep no
     * instance state, so every caller shares it.
     */
    public static synchronized MultiLevelApprovalUtil getInstance() {
        if (multiLevelApprovalUtil == null) {
            multiLevelApprovalUtil = new MultiLevelApprovalUtil();
        }
        return multiLevelApprovalUtil;
    }

    public static Long getApprStatusId(String statusName) throws Exception {
        return ApprovalUtil.getApprStatusId(statusName);
    }

    public static String getApprStatusName(Long statusId, Object defaultValue) throws Exception {
        // The default is passed on as text, so a non-string default becomes its toString value;
        // null stays null.
        return ApprovalUtil.getApprStatusName(statusId, defaultValue == null ? null : defaultValue.toString());
    }

    // ------------------------------------------------------------------ names

    /**
     * The v3 entity of the module's approvals (e.g. "request_approval").
     */
    public String getApprovalEntityName(String module) {
        return module + "_approval";
    }

    /**
     * The plural (path) name of the module's entity (e.g. "requests").
     */
    public String getEntityPluralName(String module) {
        // Without a known entity or path, the name plus "s" is used, so an unregistered "change"
        // gives "changes".
        Entity entity = Entity.getByName(module);
        if (entity != null && entity.getPath() != null) {
            String path = entity.getPath();
            return path.startsWith("/") ? path.substring(1) : path;
        }
        return module + "s";
    }

    /**
     * The portal of the module record (the default portal when it has none).
     */
    public Long getPortalId(String module, Long moduleId) throws Exception {
        // Only requests are looked up in WorkOrder; every other module, a null id, an unknown
        // request and a request without HELPDESKID all get the default helpdesk.
        if ("request".equals(module) && moduleId != null) {
            DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), moduleId, 0));
            Object helpdeskId = woDO.isEmpty() ? null : woDO.getFirstValue("WorkOrder", "HELPDESKID");
            if (helpdeskId != null) {
                return Long.valueOf(helpdeskId.toString());
            }
        }
        return MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    /**
     * Whether the pending approvals of records that are no longer pending are listed too
     * (GlobalConfig "SHOW_ALL_PENDING_APPROVALS" of category "Approval").
     */
    public boolean showAllPendingApproval() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other value means false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_ALL_PENDING_APPROVALS", "Approval"));
    }

    // ------------------------------------------------------------------ search criteria

    /**
     * A search criteria of the v3 list input: {"field", "condition", "value"} ("values" for
     * several values).
     */
    public JSONObject getSearchCriteria(String field, Object value, String condition) {
        JSONObject criteria = new JSONObject();
        criteria.put("field", field);
        criteria.put("condition", condition);
        // Arrays, JSONArrays and Lists go under "values": ("status", a List of 1 and 2, "is")
        // gives {"field":"status","condition":"is","values":[1,2]}, while a single 5 gives
        // "value":5.
        if (value instanceof Object[] || value instanceof JSONArray || value instanceof List) {
            JSONArray values = value instanceof JSONArray ? (JSONArray) value : (value instanceof List ? new JSONArray((List) value) : new JSONArray((Object[]) value));
            criteria.put("values", values);
        } else {
            // JSONObject.NULL keeps the "value" key present for a null value; putting a plain null
            // would leave it out.
            criteria.put("value", value == null ? JSONObject.NULL : value);
        }
        return criteria;
    }

    /**
     * A child criteria joined to its parent with the logical operator ("AND" / "OR").
     */
    public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator) {
        return getSearchCriteria(field, value, condition).put("logical_operator", logicalOperator);
    }

    // ------------------------------------------------------------------ records and levels

    private String mappingTable(String module) throws Exception {
        // Falls back to Request_ApprovalLevel when the module has no mapping table of its own, so
        // such modules are queried through the request mapping.
        String table = ApprovalSDModuleUtil.getApprovalMappingTable(module);
        return table != null ? table : "Request_ApprovalLevel";
    }

    /**
     * The module record (e.g. the request) that the path of an approval call goes through: the
     * first record of the path.
     */
    public Long getModuleId(String entityName, Object navigationInfo) {
        if (!(navigationInfo instanceof NavigationInfo)) {
            return null;
        }
        Long moduleId = null;
        NavigationInfo info = (NavigationInfo) navigationInfo;
        // Each step up overwrites moduleId, so the id kept is that of the outermost ancestor that
        // has one, and records nearer the approval are passed over.
        while (info != null) {
            if (info.getParentId() != null) {
                moduleId = info.getParentId();
            }
            info = info.getGrandParentInfo();
        }
        return moduleId;
    }

    /**
     * The approval level that the current v3 call is about: the call's own record for a level
     * entity, else the level in its path.
     */
    public Long getApprovalLevelId(Object entityName) {
        // The APIRequest comes from APIContext, not from the argument, so outside an API call the
        // answer is null.
        APIRequest request = APIContext.getAPIRequest();
        if (request == null) {
            return null;
        }
        // Matched by name suffix, so any module's level entity (such as "request_approval_level")
        // counts; a call on the level itself wins over its path.
        if (request.entity != null && request.entity.getName().endsWith("approval_level") && request.entityId != null) {
            return request.entityId;
        }
        NavigationInfo info = request.navigationInfo;
        // Walks outwards and returns the first level found, which is the one nearest the called
        // entity.
        while (info != null) {
            Entity parent = info.getParentEntity();
            if (parent != null && parent.getName().endsWith("approval_level")) {
                return info.getParentId();
            }
            info = info.getGrandParentInfo();
        }
        return null;
    }

    /**
     * The levels of the module record that are not deleted, lowest level first.
     */
    private ArrayList<Row> getLevels(Long moduleId, String module) throws Exception {
        String mapping = mappingTable(module);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        // The inner join keeps only levels tied to a record in the mapping table; the ascending
        // sort on LEVEL gives the lowest level first.
        query.addJoin(new Join("ApprovalLevel", mapping, new String[]{"ID"}, new String[]{"LEVELID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        query.addSelectColumn(Column.getColumn(mapping, "*"));
        query.setCriteria(new Criteria(Column.getColumn(mapping, "ENTITYID"), moduleId, 0));
        query.addSortColumn(new SortColumn("ApprovalLevel", "LEVEL", true));
        DataObject levelDO = DataAccessUtil.getInstance().get(query);
        ArrayList<Row> levels = new ArrayList<Row>();
        // A result without ApprovalLevel rows gives an empty list.
        Iterator rows = levelDO.containsTable("ApprovalLevel") ? levelDO.getRows("ApprovalLevel") : null;
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            // A null IS_DELETED counts as not deleted; the filter runs in Java after the query, so
            // deleted rows are still read.
            if (!Boolean.TRUE.equals(row.getBoolean("IS_DELETED"))) {
                levels.add(row);
            }
        }
        return levels;
    }

    /**
     * How many (not deleted) approval levels the module record has.
     */
    public int getApprovalLevelCount(Long moduleId, Object unused, String module, APIRequest apiRequest) throws Exception {
        // A null record is answered with 0 without a query.
        return moduleId == null ? 0 : getLevels(moduleId, module).size();
    }

    /**
     * The record's current levels: those with the lowest level number that is not approved (the
     * last level when all are approved). Empty when the record has no levels.
     */
    public ArrayList<Long> getCurrentLevelIds(Long moduleId, String module, Object unused) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<Row> levels = getLevels(moduleId, module);
        if (levels.isEmpty()) {
            return ids;
        }
        Integer current = null;
        // Makes sure the status ids are set before approved is compared below.
        loadApprovalStatuses();
        // Levels arrive sorted by LEVEL, so the first one not approved gives the current number;
        // for example, levels 1 (approved), 2 (pending), 2 (to be sent) and 3 give 2, and both
        // level-2 ids are returned.
        for (Row level : levels) {
            if (!approved.equals(level.getLong("STATUS_ID"))) {
                current = level.getInt("LEVEL");
                break;
            }
        }
        // When every level is approved, the last row, which has the highest level number, becomes
        // current, so a fully approved record still has current levels.
        if (current == null) {
            current = levels.get(levels.size() - 1).getInt("LEVEL");
        }
        for (Row level : levels) {
            if (current.intValue() == level.getInt("LEVEL")) {
                ids.add(level.getLong("ID"));
            }
        }
        return ids;
    }

    /**
     * The approval levels with the ids, with the given columns ("*" for all).
     */
    public SelectQuery getApprovalLevelSelectQuery(Object[] levelIds, String columns) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        if (columns == null || "*".equals(columns.trim())) {
            query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        } else {
            // Columns are split on commas and trimmed, so "ID, LEVEL" selects ApprovalLevel.ID and
            // ApprovalLevel.LEVEL; a null or "*" selects all columns.
            for (String column : columns.split(",")) {
                query.addSelectColumn(Column.getColumn("ApprovalLevel", column.trim()));
            }
        }
        query.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelIds, 8));
        return query;
    }

    /**
     * The approval levels with the ids and their approvals (ApprovalLevel and ApprovalDetails
     * rows); with withApprovalColumns the approvals' columns are selected, with
     * excludeDeletedApprovals deleted approvals are left out.
     */
    public SelectQuery getApprovalLevelsWithApprovalsSQL(Long[] levelIds, boolean withApprovalColumns, boolean excludeDeletedApprovals) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        // The left join keeps levels without approvals, with null ApprovalDetails columns.
        query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"ID"}, new String[]{"APPROVAL_LEVEL_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        if (withApprovalColumns) {
            query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        }
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelIds, 8);
        if (excludeDeletedApprovals) {
            // The null check keeps approvals with no ISDELETED value, and also levels with no
            // approval at all, whose joined columns are all null.
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, 0)
                    .or(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), null, 0)));
        }
        query.setCriteria(crit);
        return query;
    }

    /**
     * The approvers of the level's approvals that are not deleted; null when it has none.
     */
    public Long[] getExistingApproversInLevel(Long levelId) throws Exception {
        // All approvals of the level are read; the filtering happens in the loop.
        DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, 0));
        ArrayList<Long> approvers = new ArrayList<Long>();
        Iterator rows = approvalDO.isEmpty() ? null : approvalDO.getRows("ApprovalDetails");
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            Long approver = row.getLong("APPROVERID");
            // Each approver is listed once even when holding several approvals in the level;
            // deleted approvals are skipped.
            if (approver != null && !Boolean.TRUE.equals(row.getBoolean("ISDELETED")) && !approvers.contains(approver)) {
                approvers.add(approver);
            }
        }
        // Null, not an empty array, when no approver is left.
        return approvers.isEmpty() ? null : approvers.toArray(new Long[0]);
    }

    /**
     * How many clarification messages (questions and replies) the approvals of the level have.
     */
    public int getClarificationsAndRepliesCountForLevel(String module, Long entityId, Long levelId, Object unused) throws Exception {
        DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, 0));
        ArrayList<Long> approvalIds = new ArrayList<Long>();
        Iterator rows = approvalDO.isEmpty() ? null : approvalDO.getRows("ApprovalDetails");
        while (rows != null && rows.hasNext()) {
            approvalIds.add(((Row) rows.next()).getLong("APPROVALID"));
        }
        // Returning early avoids querying ApprovalClarification with an empty id list.
        if (approvalIds.isEmpty()) {
            return 0;
        }
        // Counts the clarification rows of every approval read above; no ISDELETED filter is
        // applied to those approvals.
        DataObject clarificationDO = DataAccessUtil.getInstance().get("ApprovalClarification", new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.toArray(new Long[0]), 8));
        return clarificationDO.isEmpty() ? 0 : clarificationDO.size("ApprovalClarification");
    }

    // ------------------------------------------------------------------ through the API

    /**
     * One approval as the v3 API shows it (read as the system user).
     */
    public JSONObject getApproval(Long moduleId, String module, long levelId, APIRequest apiRequest, Long approvalId) throws Exception {
        // Builds the path the v3 API expects (request 5 and level 7 give
        // "/requests/5/approval_levels/7/approvals") and reads the approval as the system user.
        String path = "/" + getEntityPluralName(module) + "/" + moduleId + "/approval_levels/" + levelId + "/approvals";
        APIRequest request = SDPAPIUtil.invokeGetAPI(getApprovalEntityName(module), approvalId, path, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new Exception("Approval " + approvalId + " could not be read");
        }
        // The entity result sits under request.result when there is one, else on the request
        // itself.
        JSONObject result = (request.result != null ? request.result.er : request.er).getResultJSON(EntityOperation.GET);
        return firstObject(result, "approval");
    }

    private JSONObject firstObject(JSONObject result, String key) {
        // Prefers the named key, then the first other JSON object apart from "response_status"; an
        // empty object comes back when there is none.
        if (result.optJSONObject(key) != null) {
            return result.getJSONObject(key);
        }
        for (String name : result.keySet()) {
            if (!"response_status".equals(name) && result.optJSONObject(name) != null) {
                return result.getJSONObject(name);
            }
        }
        return new JSONObject();
    }

    private JSONArray firstArray(JSONObject result) {
        // Returns the first JSON array other than "response_status", or an empty array when there
        // is none; when several exist, which one is returned follows the JSONObject's key order.
        for (String name : result.keySet()) {
            if (result.optJSONArray(name) != null && !"response_status".equals(name)) {
                return result.getJSONArray(name);
            }
        }
        return new JSONArray();
    }

    /**
     * The approval (with its level and approver) that a call of the request's approval API acts
     * on.
     */
    public JSONObject getApprovalJSONFromAPIRequest(APIRequest apiRequest, Long approvalId) throws Exception {
        DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
        if (approvalDO.isEmpty()) {
            throw new Exception("No approval with id " + approvalId);
        }
        // The level comes from the approval row; the request comes from the call's path when there
        // is one, else from that level's mapping row.
        Long levelId = (Long) approvalDO.getFirstValue("ApprovalDetails", "APPROVAL_LEVEL_ID");
        String module = "request";
        Long moduleId = apiRequest != null ? getModuleId(module, apiRequest.navigationInfo) : null;
        if (moduleId == null) {
            DataObject mappingDO = DataAccessUtil.getInstance().get(mappingTable(module), new Criteria(Column.getColumn(mappingTable(module), "LEVELID"), levelId, 0));
            moduleId = mappingDO.isEmpty() ? null : (Long) mappingDO.getFirstValue(mappingTable(module), "ENTITYID");
        }
        return getApproval(moduleId, module, levelId, apiRequest, approvalId);
    }

    /**
     * The record's last approval level that matches the search criteria, with its approvals:
     * {"approval_level": {...}, "approval": [...]} as the v3 API shows them.
     */
    public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Object unused, APIRequest apiRequest, JSONObject searchCriteria) throws Exception {
        String levelsPath = "/" + getEntityPluralName(module) + "/" + moduleId + "/approval_levels";
        // One row sorted by level descending gives the highest level that matches the criteria;
        // for example, levels 1 to 3 with no criteria give level 3.
        JSONObject listInfo = new JSONObject().put("row_count", 1).put("start_index", 1).put("sort_field", "level").put("sort_order", "desc");
        if (searchCriteria != null) {
            listInfo.put("search_criteria", searchCriteria);
        }
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        APIRequest levelRequest = SDPAPIUtil.invokeListAPICall(module + "_approval_level", listInfo, levelsPath, systemUser, Boolean.TRUE, Boolean.TRUE);
        if (!SDPAPIUtil.isAPICallSuccessfull(levelRequest)) {
            throw new Exception("Approval levels of " + module + " " + moduleId + " could not be read");
        }
        JSONArray levels = firstArray((levelRequest.result != null ? levelRequest.result.er : levelRequest.er).getResultJSON(EntityOperation.GET));
        // Having no level is an error, but a failed approvals call below only gives an empty
        // approval list.
        if (levels.length() == 0) {
            throw new Exception(module + " " + moduleId + " has no approval level");
        }
        // The first and only listed level is the one whose id forms the approvals path.
        JSONObject level = levels.getJSONObject(0);
        // At most 100 approvals of the level are read.
        JSONObject approvalsInfo = new JSONObject().put("row_count", 100).put("start_index", 1);
        APIRequest approvalRequest = SDPAPIUtil.invokeListAPICall(getApprovalEntityName(module), approvalsInfo, levelsPath + "/" + level.getLong("id") + "/approvals", systemUser, Boolean.TRUE, Boolean.TRUE);
        JSONArray approvals = SDPAPIUtil.isAPICallSuccessfull(approvalRequest)
                ? firstArray((approvalRequest.result != null ? approvalRequest.result.er : approvalRequest.er).getResultJSON(EntityOperation.GET)) : new JSONArray();
        return new JSONObject().put("approval_level", level).put("approval", approvals);
    }

    // ------------------------------------------------------------------ pending approvals

    /**
     * The user's pending approvals on the current levels of requests: each {"id", "sent_time",
     * "associated_entity": "request", "portal_id", "approval_level": {"id", "name", "level",
     * "request": {"id", "subject", "requester"}}}.
     */
    public JSONArray getPendingApprovalsForUser(Long userId) throws Exception {
        // Makes sure the status ids are set before pending is used in the criteria.
        loadApprovalStatuses();
        JSONArray approvals = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        // The inner joins keep only approvals whose level is tied to a request that exists in
        // WorkOrder.
        query.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"APPROVAL_LEVEL_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ApprovalLevel", "Request_ApprovalLevel", new String[]{"ID"}, new String[]{"LEVELID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[]{"ENTITYID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        query.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID"));
        query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), pending, 0)));
        // Sorted on SENT_TIME descending, so the latest sent approval comes first.
        query.addSortColumn(new SortColumn("ApprovalDetails", "SENT_TIME", false));
        DataObject approvalDO = DataAccessUtil.getInstance().get(query);
        if (!approvalDO.containsTable("ApprovalDetails")) {
            return approvals;
        }
        Iterator rows = approvalDO.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row approval = (Row) rows.next();
            // Deleted approvals, and deleted or unmapped levels, are dropped here rather than in
            // the query.
            if (Boolean.TRUE.equals(approval.getBoolean("ISDELETED"))) {
                continue;
            }
            Long levelId = approval.getLong("APPROVAL_LEVEL_ID");
            // The level and mapping rows are taken from the same query result by level id, not
            // read again.
            Row level = approvalDO.getRow("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelId, 0));
            Row mapping = approvalDO.getRow("Request_ApprovalLevel", new Criteria(Column.getColumn("Request_ApprovalLevel", "LEVELID"), levelId, 0));
            if (level == null || mapping == null || Boolean.TRUE.equals(level.getBoolean("IS_DELETED"))) {
                continue;
            }
            Long requestId = mapping.getLong("ENTITYID");
            // Only approvals on the request's current level count; for example, a pending approval
            // on level 3 is left out while level 2 is still open. This runs one level query per
            // approval.
            if (!getCurrentLevelIds(requestId, "request", null).contains(levelId)) {
                continue;
            }
            Row wo = approvalDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0));
            JSONObject request = new JSONObject().put("id", requestId);
            // The default helpdesk is used unless the request row has a HELPDESKID; a missing
            // TITLE gives an empty subject.
            Long portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
            if (wo != null) {
                request.put("subject", wo.get("TITLE") == null ? "" : wo.get("TITLE"));
                if (wo.get("REQUESTERID") != null) {
                    request.put("requester", wo.getLong("REQUESTERID"));
                }
                if (wo.get("HELPDESKID") != null) {
                    portalId = wo.getLong("HELPDESKID");
                }
            }
            JSONObject levelJson = new JSONObject().put("id", levelId).put("name", level.get("NAME") == null ? "" : level.get("NAME"))
                    .put("level", level.getInt("LEVEL")).put("request", request);
            JSONObject item = new JSONObject().put("id", approval.getLong("APPROVALID")).put("associated_entity", "request").put("portal_id", portalId)
                    .put("approval_level", levelJson);
            // sent_time is left out when SENT_TIME is empty.
            if (approval.get("SENT_TIME") != null) {
                item.put("sent_time", approval.getLong("SENT_TIME"));
            }
            approvals.put(item);
        }
        return approvals;
    }

    /**
     * Adds to a query of approvals (ApprovalDetails) the joins that its filter on the module's
     * records needs: the approval level, the mapping table, WorkOrder and WorkOrderStates of the
     * requested tables, each under the alias "approval_level_request_&lt;table&gt;" (the level under
     * "approval_level"). Tables already in the query are not joined again.
     */
    public SelectQuery ModifyQueryForModulePendingApprovals(SelectQuery sql, ArrayList<String> requiredTables) throws Exception {
        ArrayList<String> present = new ArrayList<String>();
        String levelAlias = null;
        // Records every table by alias, or by name when it has none, and finds what ApprovalLevel
        // is already called, so new joins chain from it.
        for (Table table : sql.getTableList()) {
            String alias = table.getTableAlias() != null ? table.getTableAlias() : table.getTableName();
            present.add(alias);
            if ("ApprovalLevel".equalsIgnoreCase(table.getTableName())) {
                levelAlias = alias;
            }
        }
        // Without ApprovalLevel in the query, it is joined under "approval_level" from
        // ApprovalDetails, which the query must already contain.
        if (levelAlias == null) {
            levelAlias = "approval_level";
            sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"APPROVAL_LEVEL_ID"}, new String[]{"ID"}, "ApprovalDetails", levelAlias, Join.INNER_JOIN));
            present.add(levelAlias);
        }
        // The mapping table is that of requests, and the WorkOrder joins below rest on it.
        String mapping = mappingTable("request");
        String mappingAlias = "approval_level_request_" + mapping;
        String woAlias = "approval_level_request_WorkOrder";
        String wosAlias = "approval_level_request_WorkOrderStates";
        // Each table pulls in those before it in the chain level, mapping, WorkOrder,
        // WorkOrderStates; asking only for WorkOrderStates adds the mapping, WorkOrder and
        // WorkOrderStates joins.
        boolean needMapping = requiredTables.contains(mapping) || requiredTables.contains("WorkOrder") || requiredTables.contains("WorkOrderStates");
        // Checked by alias, so a table already joined under one of these aliases is not joined
        // twice.
        if (needMapping && !present.contains(mappingAlias)) {
            sql.addJoin(new Join("ApprovalLevel", mapping, new String[]{"ID"}, new String[]{"LEVELID"}, levelAlias, mappingAlias, Join.INNER_JOIN));
            present.add(mappingAlias);
        }
        if ((requiredTables.contains("WorkOrder") || requiredTables.contains("WorkOrderStates")) && !present.contains(woAlias)) {
            // These joins refer to the aliases made above, so they must be added in this order.
            sql.addJoin(new Join(mapping, "WorkOrder", new String[]{"ENTITYID"}, new String[]{"WORKORDERID"}, mappingAlias, woAlias, Join.INNER_JOIN));
            present.add(woAlias);
        }
        if (requiredTables.contains("WorkOrderStates") && !present.contains(wosAlias)) {
            sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, woAlias, wosAlias, Join.INNER_JOIN));
        }
        return sql;
    }
}
