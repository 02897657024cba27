/*
 * Records which table backs each custom module known to Zia, as rows of ZIA_CustomModule keyed by
 * MODULEID. addCustomModule inserts or updates and deleteCustomModule removes, both through the
 * shared DataAccessUtil. Both only log failures, so a caller never sees an exception and cannot
 * tell success from failure.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Custom modules known to Zia (ZIA_CustomModule: module id and its table).
 */
public class ZIAModuleMapper {
    private static Logger logger = Logger.getLogger(ZIAModuleMapper.class.getName());

    private static ZIAModuleMapper mapper = new ZIAModuleMapper();

    private ZIAModuleMapper() {
    }

    public static ZIAModuleMapper getInstance() {
        return mapper;
    }

    public void addCustomModule(Long moduleId, String tableName) {
        try {
            // Reads any existing row for the module first, so calling again with the same id
            // rewrites TABLENAME instead of adding a second row.
            Criteria crit = new Criteria(Column.getColumn("ZIA_CustomModule", "MODULEID"), moduleId, 0);
            DataObject dobj = DataAccessUtil.getInstance().get("ZIA_CustomModule", crit);
            if (dobj.containsTable("ZIA_CustomModule")) {
                Row row = dobj.getFirstRow("ZIA_CustomModule");
                row.set("TABLENAME", tableName);
                dobj.updateRow(row);
                DataAccessUtil.getInstance().update(dobj);
            } else {
                // No row yet: a new one is built, added to the fetched DataObject and persisted
                // with add rather than update.
                Row row = new Row("ZIA_CustomModule");
                row.set("MODULEID", moduleId);
                row.set("TABLENAME", tableName);
                dobj.addRow(row);
                DataAccessUtil.getInstance().add(dobj);
            }
            logger.log(Level.INFO, "Custom module {0} ({1}) added to Zia", new Object[]{moduleId, tableName});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Custom module " + moduleId + " could not be added to Zia", e);
        }
    }

    public void deleteCustomModule(Long moduleId) {
        try {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ZIA_CustomModule", "MODULEID"), moduleId, 0));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Custom module " + moduleId + " could not be removed from Zia", e);
        }
    }
}
