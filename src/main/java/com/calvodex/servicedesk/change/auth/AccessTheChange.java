/*
 * Answers permission questions about changes and keeps up the links between requests and changes
 * through DataAccessUtil reads and writes. Link operations choose their table with linkTable from
 * a link type and an archived flag, so the same methods serve started, caused and archived links.
 * Permission checks draw on three sources: the roles a user holds in a change (rolesInChange
 * feeding getPermissionEnabledForRoles), the initiator and technician of the ChangeDetails row,
 * and approval keys matched by checkKeyWithUserid. The only shared state is the fixed map from
 * table to id column that getInfoForCommonList uses.
 */
package com.calvodex.servicedesk.change.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

/**
 * Who may do what with a change: the change module's roles (ChangeRoles, their permissions in
 * ChangeRolePermission, their holders per change in ChangeRoleUserMapping), the requests linked
 * to changes (IncidentToChangeMapping: requests that started the change; IncidentCausedByChange:
 * requests the change caused; Arc_ tables of both for archived requests) and the keys of
 * approvers without sign-in.
 */
public class AccessTheChange {
    private static Logger logger = Logger.getLogger(AccessTheChange.class.getName());

    /** Link type of a request that started the change. */
    public static final String INITIATED = "initiated";
    /** Link type of a request the change caused. */
    public static final String CAUSED_BY_CHANGE = "causedbychange";

    /**
     * Maps each admin list table to its id column. getInfoForCommonList accepts only these table
     * names and rejects any other before it queries.
     */
    private static final HashMap<String, String> COMMON_LIST_TABLES = new HashMap<>();

    static {
        COMMON_LIST_TABLES.put("ChangeRoles", "ROLEID");
        COMMON_LIST_TABLES.put("Change_StageDefinition", "STAGEID");
        COMMON_LIST_TABLES.put("Change_StatusDefinition", "STATUSID");
        COMMON_LIST_TABLES.put("ChangeTemplate", "TEMPLATEID");
    }

    private static AccessTheChange access = new AccessTheChange();

    private AccessTheChange() {
    }

    public static AccessTheChange getInstance() {
        return access;
    }

    /** The change module is licensed and the user may view changes. */
    public Boolean toAccessChangeModule() {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The module must be enabled and the current user must hold ViewChanges; if either check
        // fails the result is false.
        return sdUtil.isModuleEnabled("ChangeModule") && sdUtil.isUserContainsRole("ViewChanges");
    }

    public void associateIncidentsToChange(String changeId, String[] workOrderIds, Long userId) throws Exception {
        // The three-argument forms link the requests as requests that started the change
        // (INITIATED).
        associateIncidentsToChange(changeId, workOrderIds, userId, INITIATED);
    }

    /** The link table of a link type: requests that started the change, or that it caused. */
    private static String linkTable(String type, boolean archived) {
        // Any type other than causedbychange (ignoring case), null included, selects the
        // started-by table. For example ("CausedByChange", true) gives Arc_IncidentCausedByChange,
        // and ("initiated", false) gives IncidentToChangeMapping.
        String table = CAUSED_BY_CHANGE.equalsIgnoreCase(type) ? "IncidentCausedByChange" : "IncidentToChangeMapping";
        return archived ? "Arc_" + table : table;
    }

    /** Links the requests to the change (requests already linked that way are skipped). */
    public void associateIncidentsToChange(String changeId, String[] workOrderIds, Long userId, String type) throws Exception {
        Long change = Long.valueOf(changeId);
        String table = linkTable(type, false);
        // All current links of the change are read once up front, so each id is checked in memory
        // instead of with one query per request.
        DataObject existing = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "CHANGEID"), change, 0));
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // A null array links nothing. Ids are parsed inside the loop but written only after it, so
        // a non-numeric id throws NumberFormatException before any row is added.
        for (String woId : workOrderIds == null ? new String[0] : workOrderIds) {
            Long workOrderId = Long.valueOf(woId);
            if (existing.containsTable(table) && existing.getRow(table, new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderId, 0)) != null) {
                continue;
            }
            Row row = new Row(table);
            row.set("CHANGEID", change);
            row.set("WORKORDERID", workOrderId);
            dobj.addRow(row);
        }
        // A single add call writes all the new links. When every id was already linked, nothing is
        // written or logged.
        if (!dobj.isEmpty()) {
            DataAccessUtil.getInstance().add(dobj);
            logger.log(Level.INFO, "User {0} linked requests to change {1}", new Object[]{userId, changeId});
        }
    }

    public void dissociateIncidentsFromChange(String changeId, String[] workOrderIds, Long userId) throws Exception {
        dissociateIncidentsFromChange(changeId, workOrderIds, userId, INITIATED);
    }

    /** Removes the links of the requests to the change. */
    public void dissociateIncidentsFromChange(String changeId, String[] workOrderIds, Long userId, String type) throws Exception {
        // Returns before a criterion is built from an empty id array.
        if (workOrderIds == null || workOrderIds.length == 0) {
            return;
        }
        // Every id is parsed before the delete, so a non-numeric id stops the call with no links
        // removed.
        Long[] ids = new Long[workOrderIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(workOrderIds[i]);
        }
        String table = linkTable(type, false);
        // The delete is confined to the chosen link table and this change id, combined with the
        // parsed work order id array.
        Criteria crit = new Criteria(Column.getColumn(table, "CHANGEID"), Long.valueOf(changeId), 0).and(new Criteria(Column.getColumn(table, "WORKORDERID"), ids, 8));
        DataAccessUtil.getInstance().delete(crit);
        logger.log(Level.INFO, "User {0} unlinked requests from change {1}", new Object[]{userId, changeId});
    }

    private Long count(String table, Long changeId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "CHANGEID"), changeId, 0));
        // Counts the link rows of the change. When none exist the table is absent from the result,
        // which gives 0.
        return (long) (dobj.containsTable(table) ? dobj.size(table) : 0);
    }

    public Long getIncidentsCount(Long changeId) throws Exception {
        return count(linkTable(INITIATED, false), changeId);
    }

    public Long getIncidentsCount(Long changeId, String type) throws Exception {
        return count(linkTable(type, false), changeId);
    }

    public Long getArcIncidentsCount(Long changeId) throws Exception {
        return count(linkTable(INITIATED, true), changeId);
    }

    public Long getArcIncidentsCount(Long changeId, String type) throws Exception {
        return count(linkTable(type, true), changeId);
    }

    /**
     * The change linked to the request (ChangeDetails row): type change / causedbychange, or
     * arcchange / arccausedbychange for an archived request.
     */
    public DataObject getChangeDOforWOID(String workOrderId, String type) throws Exception {
        // type must not be null. An "arc" prefix is stripped and sets the archived flag:
        // "arccausedbychange" reads Arc_IncidentCausedByChange, and "arcchange" becomes "change",
        // which linkTable maps to Arc_IncidentToChangeMapping.
        boolean archived = type.startsWith("arc");
        String table = linkTable(archived ? type.substring(3) : type, archived);
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        query.addJoin(new Join("ChangeDetails", table, new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2));
        query.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn(table, "WORKORDERID"), Long.valueOf(workOrderId), 0));
        // Only ChangeDetails columns are selected. When the request is linked to no change, the
        // result holds no ChangeDetails rows.
        return DataAccessUtil.getInstance().get(query);
    }

    /** The row of a change admin list (roles, stages, statuses, templates) by its id. */
    public Row getInfoForCommonList(String id, String tableName) throws Exception {
        // The table name is checked before the id is parsed. An unknown table and a missing row
        // both throw ServiceDeskException rather than returning null.
        String idColumn = COMMON_LIST_TABLES.get(tableName);
        if (idColumn == null) {
            throw new ServiceDeskException("Unknown change list " + tableName);
        }
        DataObject dobj = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, idColumn), Long.valueOf(id), 0));
        if (!dobj.containsTable(tableName)) {
            throw new ServiceDeskException("No " + tableName + " with id " + id);
        }
        return dobj.getFirstRow(tableName);
    }

    /** Permission name to on/off for a change role. */
    public JSONObject getPermissionEnabledForRoles(String roleId) throws Exception {
        JSONObject permissions = new JSONObject();
        DataObject dobj = DataAccessUtil.getInstance().get("ChangeRolePermission", new Criteria(Column.getColumn("ChangeRolePermission", "ROLEID"), Long.valueOf(roleId), 0));
        if (dobj.containsTable("ChangeRolePermission")) {
            for (Iterator it = dobj.getRows("ChangeRolePermission"); it.hasNext();) {
                Row row = (Row) it.next();
                // Only a stored Boolean.TRUE counts as enabled; null or any other value gives
                // false. Each PERMISSION name is one key, so a later row with the same name
                // replaces the earlier value.
                permissions.put((String) row.get("PERMISSION"), Boolean.TRUE.equals(row.get("ISENABLED")));
            }
        }
        return permissions;
    }

    /**
     * The default content of a change status notification: {"subject", "message"} (GlobalConfig
     * category ChangeDefaultTemplate).
     */
    public ReadOnlyMap<String, String> getDefaultTemplateContent() throws ServiceDeskException {
        String subject = GlobalConfigUtil.getInstance().getGlobalConfigValue("subject", "ChangeDefaultTemplate");
        String message = GlobalConfigUtil.getInstance().getGlobalConfigValue("message", "ChangeDefaultTemplate");
        // Both parts must be configured; a missing subject or message throws instead of giving a
        // partial template.
        if (subject == null || message == null) {
            throw new ServiceDeskException("The default change status template is not configured");
        }
        HashMap<String, String> content = new HashMap<>();
        content.put("subject", subject);
        content.put("message", message);
        return new ReadOnlyMap<>(content);
    }

    public Long getStageId(String stageName) throws Exception {
        // Returns null when no stage matches, and the first STAGEID when several match.
        DataObject dobj = DataAccessUtil.getInstance().get("Change_StageDefinition", new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, 0, false));
        return dobj.containsTable("Change_StageDefinition") ? (Long) dobj.getFirstValue("Change_StageDefinition", "STAGEID") : null;
    }

    /** The roles the user holds in the change. */
    private List<Long> rolesInChange(Long changeId, Long userId) throws Exception {
        // Holds one entry per ChangeRoleUserMapping row for this change and user, and is empty
        // when the user holds no role.
        List<Long> roles = new ArrayList<>();
        Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeId, 0)
                .and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userId, 0));
        DataObject dobj = DataAccessUtil.getInstance().get("ChangeRoleUserMapping", crit);
        if (dobj.containsTable("ChangeRoleUserMapping")) {
            for (Iterator it = dobj.getRows("ChangeRoleUserMapping"); it.hasNext();) {
                roles.add((Long) ((Row) it.next()).get("ROLEID"));
            }
        }
        return roles;
    }

    /**
     * The permissions the user has in the change at a stage, from the roles it holds in the
     * change: {stage id: {permission: true}}. A valid approval key gives the view permission.
     */
    public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject changeDO, String authKey, String changeId, Long stagePosId, Long userId) throws Exception {
        // Permissions from all roles are merged. One enabled in any role is set true, and disabled
        // ones are never added, so they are absent rather than false. For example role A {edit:
        // true, close: false} and role B {close: true} give {edit: true, close: true}.
        Hashtable permissions = new Hashtable();
        Long change = Long.valueOf(changeId);
        for (Long role : rolesInChange(change, userId)) {
            JSONObject enabled = getPermissionEnabledForRoles(role.toString());
            for (String permission : enabled.keySet()) {
                if (enabled.getBoolean(permission)) {
                    permissions.put(permission, Boolean.TRUE);
                }
            }
        }
        // The key check runs only when a key is given. userId passes through String.valueOf and
        // checkKeyWithUserid parses it back, so a null userId here throws NumberFormatException.
        if (authKey != null && Boolean.TRUE.equals(checkKeyWithUserid(authKey, String.valueOf(userId), changeId))) {
            permissions.put("view", Boolean.TRUE);
        }
        HashMap<String, Hashtable> result = new HashMap<>();
        // The result has one entry, keyed by the stage position id as text; a null stagePosId
        // becomes "null".
        result.put(String.valueOf(stagePosId), permissions);
        return result;
    }

    /** True when the key is the user's approval key for the change. */
    public Boolean checkKeyWithUserid(String nonLoginKey, String userId, String changeId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        // ApprovalDetails rows are joined to Change_ApprovalLevel on approval_level_id = LevelID,
        // so the key must belong to an approval level whose EntityID is this change.
        query.addJoin(new Join("ApprovalDetails", "Change_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"}, 2));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        query.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), nonLoginKey, 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), Long.valueOf(userId), 0))
                .and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), Long.valueOf(changeId), 0)));
        // True when at least one row matches the key, the approver and the change together.
        return DataAccessUtil.getInstance().get(query).containsTable("ApprovalDetails");
    }

    /**
     * May the user see the notifications of the change: with its approval key, or when
     * associated with the change.
     */
    public boolean hasNotificationAuthorization(String operation, Long userId, String nonLoginKey, Long moduleId) throws Exception {
        // The approval key is tried first. moduleId serves as the change id in both checks, and a
        // null userId always gives false.
        if (nonLoginKey != null && userId != null && checkKeyWithUserid(nonLoginKey, userId.toString(), moduleId.toString())) {
            return true;
        }
        return userId != null && isUserAssociatedToChange(moduleId, userId);
    }

    /** Administrators are super users of every change. */
    public boolean isSuperUser(String userId, String changeId) {
        // True exactly when the user, parsed from userId, holds the SDAdmin role.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(userId));
    }

    /** The user started the change, owns it, or holds a role in it. */
    public Boolean isUserAssociatedToChange(Long changeId, Long userId) throws Exception {
        DataObject change = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        // A missing change gives false before any role lookup runs.
        if (!change.containsTable("ChangeDetails")) {
            return Boolean.FALSE;
        }
        Row row = change.getFirstRow("ChangeDetails");
        // Long.equals matches only when the row values are Long. When the user is the initiator or
        // technician the method returns here, before any role query.
        if (userId.equals(row.get("INITIATORID")) || userId.equals(row.get("TECHNICIANID"))) {
            return Boolean.TRUE;
        }
        return !rolesInChange(changeId, userId).isEmpty();
    }

    /** isUserAssociatedToChange for each change: change id to true/false. */
    public HashMap isUserAssociatedToChange(List changeIds, Long userId) throws Exception {
        HashMap result = new HashMap();
        for (Object changeId : changeIds) {
            // Each element must be a Long. The original elements become the keys, and each change
            // costs its own queries.
            result.put(changeId, isUserAssociatedToChange((Long) changeId, userId));
        }
        return result;
    }

    /**
     * New change fields (ColumnAliases rows of change tables) join the change closure rules as
     * optional fields (ChangeClosureRuleFields).
     */
    public void updateUDFFieldsInChgClosureRules(DataObject addFields) throws Exception {
        if (addFields == null || !addFields.containsTable("ColumnAliases")) {
            return;
        }
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (Iterator it = addFields.getRows("ColumnAliases"); it.hasNext();) {
            Row field = (Row) it.next();
            String table = (String) field.get("TABLENAME");
            // Only fields whose TABLENAME starts with "Change" (case-sensitive) are added; a null
            // table name is skipped.
            if (table != null && table.startsWith("Change")) {
                Row rule = new Row("ChangeClosureRuleFields");
                rule.set("COLUMNALIASESID", field.get("COLUMNALIASESID"));
                rule.set("ISMANDATORY", false);
                dobj.addRow(rule);
            }
        }
        if (!dobj.isEmpty()) {
            // All rule rows go in one add. Nothing is written when no change field is present.
            DataAccessUtil.getInstance().add(dobj);
        }
    }
}
