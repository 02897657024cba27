/*
 * Reads and writes single GlobalConfig values identified by category and parameter. Reads go
 * through a parameterised SQL query in HdServiceDeskUtil and turn any failure into null, which the
 * three-argument overload replaces with the caller's default. Writes load the matching rows with
 * getCriteria. They then either change the first row's PARAMVALUE and save it, or build a new row
 * and add it; failures are logged and swallowed.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The help desk settings kept in GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE). The methods
 * take the parameter first and the category second.
 */
public class GlobalConfigUtil {

    private static Logger logger = Logger.getLogger(GlobalConfigUtil.class.getName());

    private static GlobalConfigUtil globalConfigUtil = null;

    public static synchronized GlobalConfigUtil getInstance() {
        if (globalConfigUtil == null) {
            globalConfigUtil = new GlobalConfigUtil();
        }
        return globalConfigUtil;
    }

    /**
     * Both CATEGORY and PARAMETER must match.
     */
    private Criteria getCriteria(String parameter, String category) {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0);
        return criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
    }

    /**
     * PARAMVALUE of the row, null when there is none.
     */
    public String getGlobalConfigValue(String parameter, String category) {
        try {
            // The bind order is category then parameter, the reverse of this method's arguments,
            // to follow the placeholders in the SQL.
            return (String) HdServiceDeskUtil.queryValue("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading GlobalConfig " + category + "/" + parameter, e);
            return null;
        }
    }

    public String getGlobalConfigValue(String parameter, String category, String defaultValue) {
        String value = getGlobalConfigValue(parameter, category);
        return value != null ? value : defaultValue;
    }

    /**
     * Sets the value, adding the row when it is not there yet.
     */
    public Object addOrUpdateGlobalConfig(String parameter, String category, String value) {
        try {
            DataObject configDO = DataAccessUtil.getInstance().get("GlobalConfig", getCriteria(parameter, category));
            // containsTable is false when no row matched, which sends the call to the insert
            // branch.
            if (configDO != null && configDO.containsTable("GlobalConfig")) {
                // With several matching rows, only the first one is changed.
                Row row = configDO.getFirstRow("GlobalConfig");
                row.set("PARAMVALUE", value);
                configDO.updateRow(row);
                DataAccessUtil.getInstance().update(configDO);
            } else {
                DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", category);
                row.set("PARAMETER", parameter);
                row.set("PARAMVALUE", value);
                newDO.addRow(row);
                DataAccessUtil.getInstance().add(newDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving GlobalConfig " + category + "/" + parameter, e);
        }
        // Always null, whether the write succeeded or failed and was logged, so callers cannot
        // tell the two apart.
        return null;
    }
}
