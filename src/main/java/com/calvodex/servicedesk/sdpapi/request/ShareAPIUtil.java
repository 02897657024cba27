/*
 * Supplies and checks the entities a request can be shared with. getEntityMap turns an attribute
 * name into an id-to-name Hashtable: groups and departments come from their tables through fill,
 * sites and technicians from ServiceDeskUtil, and users from AaaUser. isAssociatedEntity checks
 * one id against the sites TechSiteMappingUtil reports for the user, using siteOf and inSites for
 * groups and departments. Errors are logged and yield a partial map or false.
 */
package com.calvodex.servicedesk.sdpapi.request;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * The entities a request can be shared with: users, technicians, departments, groups, sites and
 * whole user scopes.
 */
public class ShareAPIUtil {
    private static Logger logger = Logger.getLogger(ShareAPIUtil.class.getName());

    private static ShareAPIUtil util = new ShareAPIUtil();

    private ShareAPIUtil() {
    }

    public static ShareAPIUtil getInstance() {
        return util;
    }

    /**
     * Id to display name of the entities of a share attribute (users, technicians, departments,
     * groups, sites, user_scope), of one site (siteId below 0: all sites), only the active ones
     * when activeOnly.
     */
    public Hashtable getEntityMap(String attrName, long siteId, boolean activeOnly) {
        Hashtable map = new Hashtable();
        try {
            // An unknown attribute name falls to default and returns an empty map; siteId and
            // activeOnly only affect groups and departments.
            switch (attrName) {
                case "groups":
                    fill(map, "QueueDefinition", "QUEUEID", "QUEUENAME", siteId, activeOnly);
                    break;
                case "departments":
                    fill(map, "DepartmentDefinition", "DEPTID", "DEPTNAME", siteId, activeOnly);
                    break;
                case "sites":
                    for (Object entry : ServiceDeskUtil.getInstance().getAllSite().entrySet()) {
                        Map.Entry site = (Map.Entry) entry;
                        // Keys become Long through their text, e.g. "3" or 3 both give 3L,
                        // whatever type getAllSite returns.
                        map.put(Long.valueOf(site.getKey().toString()), site.getValue());
                    }
                    break;
                case "technicians":
                    map.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
                    break;
                case "users":
                    DataObject users = DataAccessUtil.getInstance().get("AaaUser", (Criteria) null);
                    if (users.containsTable("AaaUser")) {
                        for (Iterator it = users.getRows("AaaUser"); it.hasNext();) {
                            Row row = (Row) it.next();
                            Object name = row.get("FIRST_NAME");
                            // Hashtable rejects null values, so a missing FIRST_NAME is stored as
                            // "".
                            map.put(row.get("USER_ID"), name == null ? "" : name);
                        }
                    }
                    break;
                case "user_scope":
                    // Fixed scopes, not read from any table.
                    map.put("requester", "requester");
                    map.put("technician", "technician");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Share entities " + attrName + " could not be read", e);
        }
        return map;
    }

    private void fill(Hashtable map, String table, String idColumn, String nameColumn, long siteId, boolean activeOnly) throws Exception {
        // Builds the criteria from the flags. Neither flag gives null criteria and so every row;
        // activeOnly with siteId 4 gives ISDELETED false and SITEID 4. Site 0 counts as a real
        // site; only negative ids mean all sites.
        Criteria crit = null;
        if (activeOnly) {
            crit = new Criteria(Column.getColumn(table, "ISDELETED"), false, 0);
        }
        if (siteId >= 0) {
            Criteria siteCrit = new Criteria(Column.getColumn(table, "SITEID"), siteId, 0);
            crit = crit == null ? siteCrit : crit.and(siteCrit);
        }
        DataObject dobj = DataAccessUtil.getInstance().get(table, crit);
        if (dobj.containsTable(table)) {
            for (Iterator it = dobj.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                // A null id or name makes the Hashtable throw NullPointerException; the caller's
                // catch then returns what was filled so far.
                map.put(row.get(idColumn), row.get(nameColumn));
            }
        }
    }

    /**
     * True when the user may share with the entity: groups, departments and sites must lie in
     * the sites the user works in; technicians must be technicians; users must exist.
     */
    public boolean isAssociatedEntity(String attrName, Long entityId, Long userId) {
        try {
            // Read for every attribute, even those that do not use it, so a failure here makes any
            // check false.
            ArrayList<?> sites = TechSiteMappingUtil.getInstance().getAccessibleSites(userId, null, Boolean.FALSE);
            switch (attrName) {
                case "groups":
                    return inSites(siteOf("QueueDefinition", "QUEUEID", entityId), sites);
                case "departments":
                    return inSites(siteOf("DepartmentDefinition", "DEPTID", entityId), sites);
                case "sites":
                    // Site 0 is always allowed, whatever the user's sites.
                    return entityId == 0L || sites.contains(entityId);
                case "technicians":
                    return ServiceDeskUtil.getInstance().getAllTechnician().containsKey(entityId);
                case "users":
                    // Passes when at least one AaaUser row has that USER_ID.
                    return !DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), entityId, 0)).isEmpty();
                default:
                    return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Share entity " + attrName + " " + entityId + " could not be checked", e);
            return false;
        }
    }

    /** The site of a record; null for a record of no site; -1 when there is no such record. */
    private Long siteOf(String table, String idColumn, Long id) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), id, 0));
        if (!dobj.containsTable(table)) {
            return -1L;
        }
        return (Long) dobj.getFirstValue(table, "SITEID");
    }

    private boolean inSites(Long siteId, ArrayList<?> sites) {
        // Null passes, since a record of no site is shareable anywhere; -1 fails. E.g. a group
        // with SITEID 2 and user sites [1, 2] passes, and one with SITEID 3 fails.
        return siteId == null || (siteId != -1L && sites.contains(siteId));
    }
}
