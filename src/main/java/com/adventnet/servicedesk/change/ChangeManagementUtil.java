/*
 * Builds the criteria that limit change lists for the current user, and clears the per-thread
 * change map. The criteria join an optional site filter with the user's group filter, and the
 * group filter is skipped for SDAdmin. CHANGE_CONTEXT gives each thread its own map, and
 * resetThreadLocal drops it so the next use on a reused thread starts with a new empty map.
 */
package com.adventnet.servicedesk.change;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Change module helpers used outside the module: the changes a technician may see in a site,
 * and the per-thread state of change processing.
 */
public class ChangeManagementUtil {

    private static ChangeManagementUtil changeManagementUtil = null;

    private static final ThreadLocal<Map<String, Object>> CHANGE_CONTEXT = ThreadLocal.withInitial(HashMap::new);

    public static synchronized ChangeManagementUtil getInstance() {
        if (changeManagementUtil == null) {
            changeManagementUtil = new ChangeManagementUtil();
        }
        return changeManagementUtil;
    }

    /**
     * Changes of the site (when given) and, for a technician without SDAdmin, of his groups.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias) {
        Criteria criteria = null;
        // Null, blank or "-1" add no site filter. A non-numeric id throws NumberFormatException
        // from Long.valueOf.
        if (siteId != null && !siteId.trim().isEmpty() && !"-1".equals(siteId.trim())) {
            criteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), Long.valueOf(siteId.trim()), 0);
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isUserContainsRole("SDAdmin")) {
            Criteria groups = HdSelectQueryUtil.getInstance().getQueueCriteria(sdUtil.getUserId(), tableAlias, "QUEUEID");
            // Example: site "3" for a non-admin gives the site criteria ANDed with the queue
            // criteria. An SDAdmin with no site gets null.
            criteria = criteria == null ? groups : criteria.and(groups);
        }
        return criteria;
    }

    /**
     * Clears the change state kept for the current thread.
     */
    public Object resetThreadLocal() {
        CHANGE_CONTEXT.remove();
        return null;
    }
}
