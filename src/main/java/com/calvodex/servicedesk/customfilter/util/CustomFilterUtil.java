/*
 * Looks up the internal name of a module's list-view filter from its numeric filter id by querying
 * the CustomFilter table through DataAccessUtil. One lazily created instance is shared;
 * getInstance is synchronized so only one is ever built, and the lookup keeps no state between
 * calls.
 */
package com.calvodex.servicedesk.customfilter.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The list-view filters of the modules (table CustomFilter: FILTERID, MODULE, INTERNALNAME,
 * NAME). A filter chosen by id in a list request is known by its internal name, e.g.
 * "All_Requests" or "Open_System".
 */
public class CustomFilterUtil {

    private static Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());

    private static CustomFilterUtil customFilterUtil = null;

    private CustomFilterUtil() {
    }

    public static synchronized CustomFilterUtil getInstance() {
        if (customFilterUtil == null) {
            customFilterUtil = new CustomFilterUtil();
        }
        return customFilterUtil;
    }

    /** The internal name of the module's filter with that id, or null when there is none. */
    public String getInternalNameForFilterID(String module, long filterId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomFilter", "FILTERID"), filterId, 0);
            // A null module drops the module condition, so a filter with that id matches whatever
            // its module.
            if (module != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomFilter", "MODULE"), module, 0, false));
            }
            DataObject filterDO = DataAccessUtil.getInstance().get("CustomFilter", criteria);
            // No CustomFilter table in the result means no row matched, and the method falls
            // through to null.
            if (filterDO.containsTable("CustomFilter")) {
                Object name = filterDO.getFirstValue("CustomFilter", "INTERNALNAME");
                return name == null ? null : name.toString();
            }
        } catch (Exception e) {
            // Read errors are only logged, so callers get the same null for a failure as for a
            // filter that does not exist.
            logger.log(Level.WARNING, "Unable to read the filter " + filterId + " of " + module, e);
        }
        return null;
    }
}
