/*
 * Looks up the approval details of modules in the SDModules table. getApprovalMappingTable
 * resolves a module name or id through SDModuleUtil, then reads that module's SDModules row for
 * APPROVAL_MAPPING_TABLE. getModulesWithApprovals queries the rows flagged both HAS_APPROVALS and
 * IS_CUSTOM and turns each id back into an SDModule the same way.
 */
package com.calvodex.servicedesk.approval.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * Which modules have approvals and where their records are tied to approval levels
 * (SDModules.HAS_APPROVALS and APPROVAL_MAPPING_TABLE).
 */
public class ApprovalSDModuleUtil {

    private static Logger logger = Logger.getLogger(ApprovalSDModuleUtil.class.getName());

    /**
     * The table tying the module's records to approval levels (e.g. Request_ApprovalLevel); the
     * module is named by name or id. Null when the module has none.
     */
    public static String getApprovalMappingTable(Object moduleNameOrId) throws Exception {
        // Resolving first lets callers pass either a name or an id; an unknown module gives null
        // without touching SDModules.
        SDModule module = SDModuleUtil.getModuleDetails(moduleNameOrId);
        if (module == null) {
            return null;
        }
        DataObject moduleDO = DataAccessUtil.getInstance().get("SDModules", new Criteria(Column.getColumn("SDModules", "MODULEID"), module.getId(), 0));
        // Null also when the row exists but the column is empty; MultiLevelApprovalUtil then falls
        // back to Request_ApprovalLevel.
        return moduleDO.isEmpty() ? null : (String) moduleDO.getFirstValue("SDModules", "APPROVAL_MAPPING_TABLE");
    }

    /**
     * The custom modules that have approvals.
     */
    public static List<SDModule> getModulesWithApprovals() throws Exception {
        List<SDModule> modules = new ArrayList<SDModule>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDModules"));
        query.addSelectColumn(Column.getColumn("SDModules", "*"));
        // Both flags must be true, so modules that are not custom are left out even when they have
        // approvals.
        query.setCriteria(new Criteria(Column.getColumn("SDModules", "HAS_APPROVALS"), Boolean.TRUE, 0)
                .and(new Criteria(Column.getColumn("SDModules", "IS_CUSTOM"), Boolean.TRUE, 0)));
        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        Iterator rows = moduleDO.isEmpty() ? null : moduleDO.getRows("SDModules");
        while (rows != null && rows.hasNext()) {
            // A module id that SDModuleUtil cannot resolve is skipped with a warning instead of
            // failing the whole list.
            SDModule module = SDModuleUtil.getModuleDetails(((Row) rows.next()).getLong("MODULEID"));
            if (module != null) {
                modules.add(module);
            } else {
                logger.log(Level.WARNING, "Module with approvals could not be read");
            }
        }
        return modules;
    }
}
