package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns the distinct values of a report column, sorted ascending.
     */
    public static Vector getColumnData(final String colid) throws Exception {
        final Vector col_data = new Vector();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        final String[] bs1 = { "SUBMODULE_ID" };
        final String[] rf1 = { "SUBMODULE_ID" };
        final Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, rf1, 2);
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "TABLE_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "SUBMODULE_ID"));
        final Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, colid, 0);
        sql.setCriteria(cri);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String table = null;
        String column_name = null;
        // Only the first row of each table is used. An unknown column id leaves table or
        // column_name null and yields an empty vector.
        if (dObject.containsTable("ReportSubModules")) {
            final Iterator it = dObject.getRows("ReportSubModules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                table = userRow.get("TABLE_NAME").toString();
            }
        }
        if (dObject.containsTable("ReportColumnDetails")) {
            final Iterator it = dObject.getRows("ReportColumnDetails");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                column_name = userRow.get("COLUMN_NAME").toString();
            }
        }
        if (table != null && column_name != null) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                // For these column ids the values are active users' first names, not the stored
                // table. column_name only serves as the alias.
                if ("66".equals(colid) || "367".equals(colid) || "4083".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    final Column col = new Column("PORTALUSERS", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    final String[] bs2 = { "USERID" };
                    final String[] rf2 = { "USER_ID" };
                    Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, 2);
                    sql.addJoin(join2);
                    sql.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 1));
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    // Applied before the SQL text is generated, so any criteria it adds are part
                    // of the executed query.
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    final String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    RelationalAPI.getInstance();
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    // Only the first select column is read. Nulls are skipped, so the vector never
                    // holds null.
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
                else if ("32".equals(colid) || "517".equals(colid) || "4049".equals(colid) || "5022".equals(colid) || "6020".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    final Column col = new Column("PortalUsers", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    final String[] bs2 = { "USERID" };
                    final String[] rf2 = { "TECHNICIANID" };
                    Join join2 = new Join("SDUser", "AaaUser", bs2, bs2, 2);
                    sql.addJoin(join2);
                    final String[] bs3 = { "TECHNICIANID" };
                    final String[] rf3 = { "USER_ID" };
                    join2 = new Join("SDUser", "PortalUsers", rf3, rf3, 2);
                    sql.addJoin(join2);
                    join2 = new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2);
                    sql.addJoin(join2);
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    final String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    RelationalAPI.getInstance();
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
                else {
                    sql = new SelectQueryImpl(new Table(table));
                    sql.addSelectColumn(new Column(table, column_name, column_name).distinct());
                    sql.addSortColumn(new SortColumn(table, column_name, true));
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    final String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    RelationalAPI.getInstance();
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
        }
        return col_data;
    }
    
    /**
     * Returns PICKSTATUS from the first matching row and throws when the column id matches
     * nothing.
     */
    public static String getPickStatus(final String columnid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "*"));
        final Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        final Criteria cri = new Criteria(column1, columnid, 0);
        sql.setCriteria(cri);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String dt = null;
        if (dObject.containsTable("ReportColumnDetails")) {
            final Row row = dObject.getFirstRow("ReportColumnDetails");
            dt = row.get("PICKSTATUS").toString();
            return dt;
        }
        throw new Exception("Column type not found!!!");
    }
    
    /**
     * When a description or resolution is stored as an attachment, its text replaces
     * FULLDESCRIPTION or RESOLUTION in the first row. Empty attachment text keeps the stored
     * value. Errors are printed and the DataObject is returned as it stands, possibly partly
     * updated.
     */
    public DataObject getFullDescriptionForDescAndResoln(final DataObject dao) throws IOException {
        try {
            if (dao.containsTable("WorkOrderToDescription")) {
                final Row descRow = dao.getFirstRow("WorkOrderToDescription");
                final Long attachID = (Long)descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    final String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("FULLDESCRIPTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
            if (dao.containsTable("RequestResolution")) {
                final Row descRow = dao.getFirstRow("RequestResolution");
                final Long attachID = (Long)descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    final String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("RESOLUTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }
    
    /**
     * The extra criteria is ANDed with the work order id. An empty result may mean the row was
     * filtered out rather than missing. Fetch failures are printed and null is returned.
     */
    protected DataObject getWorkOrderDO(final Long woId, final HashMap<String, List<String>> reqTablesList, final Criteria criteria) throws Exception {
        DataObject woDO = null;
        final Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        final SelectQuery sql = this.getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit.and(criteria));
        try {
            woDO = DataAccessUtil.getInstance().get(sql);
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = this.getFullDescriptionForDescAndResoln(woDO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }
    
    /**
     * Unlike the overload above, a missing work order throws and fetch failures propagate. Only
     * the attachment lookup is guarded.
     */
    public DataObject getWorkOrderDO(final Long woId, final HashMap<String, List<String>> reqTablesList) throws Exception {
        DataObject woDO = null;
        final Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        final SelectQuery sql = this.getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit);
        woDO = DataAccessUtil.getInstance().get(sql);
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woId + " EXISTS");
        }
        try {
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = this.getFullDescriptionForDescAndResoln(woDO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }
    
    /**
     * Keys are table names and values are column names, with "*" meaning every column. Every table
     * other than WorkOrder is joined on its foreign key to WorkOrder.
     */
    private SelectQuery getWorkOrderQuery(final HashMap<String, List<String>> reqTablesList) {
        final String woCol = "WORKORDERID";
        final Column woIdCol = Column.getColumn("WorkOrder", "WORKORDERID");
        final SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        try {
            if (reqTablesList != null) {
                for (final String key : reqTablesList.keySet()) {
                    List<String> colList = reqTablesList.get(key);
                    // Description and resolution tables always fetch every column, so ATTACHMENTID
                    // is present for getFullDescriptionForDescAndResoln whatever columns the
                    // caller asked for.
                    if (key.equals("WorkOrderToDescription") || key.equals("RequestResolution")) {
                        colList = Arrays.asList("*");
                    }
                    if (colList.contains("*")) {
                        colList = MetaDataUtil.getTableDefinitionByName(key).getColumnNames();
                    }
                    final List<Column> newColList = colList.stream().map(col -> Column.getColumn(key, col)).collect(Collectors.toList());
                    // Only the first column of the foreign key to WorkOrder is used for the join
                    // and kept in the select, so each joined row carries its link to the work
                    // order.
                    final String refCol = key.equals("WorkOrder") ? "WORKORDERID" : ((String)QueryConstructor.getSuitableFK(key, "WorkOrder").getFkColumns().get(0));
                    if (!key.equals("WorkOrder")) {
                        final Join join = new Join("WorkOrder", key, new String[] { woCol }, new String[] { refCol }, 1);
                        sql.addJoin(join);
                    }
                    sql.addSelectColumns(newColList);
                    if (!colList.contains(refCol)) {
                        sql.addSelectColumn(Column.getColumn(key, refCol));
                    }
                }
                // WORKORDERID is always selected so rows can be tied back to the work order.
                if (!sql.getSelectColumns().contains(woIdCol)) {
                    sql.addSelectColumn(woIdCol);
                }
            }
            else {
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sql;
    }

    /**
     * A convenience form that checks the user from the API context and returns true only when
     * access is granted.
     */
    public boolean checkUserAccessPersmission(final Long woID) throws Exception {
        return this.checkUserAccessPersmission(woID, null, null, null, true) != null;
    }

    public boolean checkUserAccessPersmission(final Long woID, final DataObject personalityDO, final Long userId) throws Exception {
        return this.checkUserAccessPersmission(woID, personalityDO, null, userId, true) != null;
    }

    /**
     * Returns the work order DataObject when the user may see the request, else null. Checks run
     * in this order: requester or technician scope, then the shared list, then the requester
     * approval-tab rule, then the approver fallback. Because the approver fallback comes last, it
     * can grant access even after the approval-tab rule has denied it.
     */
    public DataObject checkUserAccessPersmission(final Long woID, DataObject woDO, final String mode, Long userId, final boolean onlyForAuth) throws Exception {
        boolean hasAccess = true;
        // With no user id, the user of the current API context is checked.
        if (userId == null) {
            userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
            // A DataObject passed in by the caller is reused. The minimal one is loaded only when
            // none was given.
            woDO = ((woDO == null) ? WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID) : woDO);
            hasAccess = this.checkUserAccessPersmissionForRequester(woID, woDO, mode, userId);
        } else {
            // A DataObject from the technician check is reused. With onlyForAuth, only ISSHARED,
            // WORKORDERID and ISPARENT are loaded, which is enough for the shared-list check
            // below.
            final Pair<Boolean, Optional<DataObject>> result = this.checkAccessPermissionForTechnician(woID, mode, userId);
            hasAccess = result.getKey();
            if (result.getValue().isPresent()) {
                woDO = result.getValue().get();
            }
            else if (onlyForAuth) {
                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISSHARED"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                woDO = DataAccessUtil.getInstance().get(selectQuery);
            }
            else {
                woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
            }
        }
        // A missing work order throws instead of returning null, so callers can tell "not found"
        // apart from "no access".
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woID + " EXISTS");
        }
        if (!hasAccess) {
            // ISSHARED is unboxed here and only consulted once access has already been denied.
            final boolean isShared = (Boolean)woDO.getFirstValue("WorkOrder", "ISSHARED");
            if (isShared) {
                if (this.checkSharedList(woID, userId)) {
                    hasAccess = true;
                }
            }
        }
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
            // A requester opening the approval view loses access when ShowApprovalTab is "false",
            // even if earlier checks allowed it.
            if ("viewWOApproval".equals(mode) && "false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowApprovalTab", "RequestFeatures"))) {
                hasAccess = false;
            }
        }
        final APIRequest apiRequest = APIContext.getAPIRequest();
        // Only GET API requests get this fallback. With an approval key, the key is checked. For
        // media or attachment entities, the approver check runs without a key.
        if (!hasAccess && apiRequest != null && apiRequest.operation.equals(EntityOperation.GET)) {
            final String approvalKey = WorkOrderAPIUtil.getInstance().getApprovalKeyFromAPIRequest(apiRequest);
            if (approvalKey != null) {
                hasAccess = ApprovalUtil.getInstance().isApproverOfRequest(woID, approvalKey);
            }
            else if ("media".equals(apiRequest.entity.getName()) || "attachment".equals(apiRequest.entity.getName())) {
                hasAccess = ApprovalUtil.getInstance().isApproverOfRequest(woID, null);
            }
        }
        return hasAccess ? woDO : null;
    }

    /**
     * Loads the work order with the tables the role restriction refers to and reports whether it
     * stayed visible under that restriction.
     */
    private Pair<Boolean, Optional<DataObject>> checkAccessPermissionForTechnician(final Long woID, final String mode, final Long u_id) throws Exception {
        boolean hasAccess = false;
        DataObject woDO = null;
        {
            // A copy of the column list is used so EMAIL_CC can be left out of the fetched
            // WorkOrderStates columns.
            final List<String> colList = new ArrayList<String>(MetaDataUtil.getTableDefinitionByName("WorkOrderStates").getColumnNames());
            colList.remove("EMAIL_CC");
            final HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
            reqTablesList.put("WorkOrder", Arrays.asList("*"));
            reqTablesList.put("WorkOrderStates", colList);
            reqTablesList.put("WorkOrder_Queue", Arrays.asList("*"));
            reqTablesList.put("WorkOrderToFlowInstance", Arrays.asList("*"));
            final Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.valueOf(false), u_id);
            logger.log(Level.FINE, "roleCriteria is {0}", roleCriteria);
            final Criteria editorCrit = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), u_id, 0);
            // EDITORID matching is added only alongside a role criteria. When there is none,
            // finalCrit stays null and is passed on unchanged.
            final Criteria finalCrit = (roleCriteria != null) ? roleCriteria.or(editorCrit) : null;
            woDO = this.getWorkOrderDO(woID, reqTablesList, finalCrit);
            // Access means the role-restricted query still returned the WorkOrder row. A null
            // result from a failed fetch counts as no access.
            hasAccess = (woDO != null && woDO.containsTable("WorkOrder"));
            // A fallback for task technicians. The restricted query returned nothing here, so the
            // access decision comes only from the task check.
            if (!hasAccess && (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest", u_id) || ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest", u_id))) {
                hasAccess = this.canTaskTechnicianViewRequest(woID, u_id);
            }
        }
        if (!hasAccess) {
            logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Technician with id : {0} tried to view request {1}, but the request is not in the scope of his/her roles.  Entry rejected.", new Object[] { u_id, woID });
        }
        // The DataObject is handed back whenever it holds a WorkOrder row, even when access was
        // denied. After a task-technician grant it is empty, so the caller loads its own.
        return Pair.of(hasAccess, (woDO != null && woDO.containsTable("WorkOrder")) ? Optional.of(woDO) : Optional.empty());
    }
}
