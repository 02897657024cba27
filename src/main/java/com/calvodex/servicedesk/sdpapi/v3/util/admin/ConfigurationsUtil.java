/*
 * Reads from the GlobalConfig table which request fields the closing rules mark as mandatory,
 * through one shared instance that is made eagerly.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Admin configurations of requests.
 */
public class ConfigurationsUtil {

    private static ConfigurationsUtil util = new ConfigurationsUtil();

    private ConfigurationsUtil() {
    }

    public static ConfigurationsUtil getInstance() {
        return util;
    }

    /**
     * The fields a request's closing rules make mandatory: GlobalConfig rows of category
     * RequestClosingRules whose value is true, by their parameter (field) name. A new list.
     */
    public ArrayList getMandatoryUdfFields() throws Exception {
        ArrayList fields = new ArrayList();
        // Both conditions must hold for a row to count: its CATEGORY is RequestClosingRules and
        // its PARAMVALUE matches "true". Rows with any other value are left out.
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestClosingRules", 0);
        crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", 0, false));
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit);
        // A result without a GlobalConfig table leaves the list empty instead of raising an error.
        if (dobj.containsTable("GlobalConfig")) {
            for (Iterator it = dobj.getRows("GlobalConfig"); it.hasNext();) {
                // Only the PARAMETER value of each row is kept, in the order the rows come back,
                // and duplicates are not removed.
                fields.add(((Row) it.next()).get("PARAMETER"));
            }
        }
        return fields;
    }
}
