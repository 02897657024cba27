/*
 * Reads support groups and their technician links, and turns the rows into id-to-name maps for one
 * site, for every site, or for one technician. All group reads skip deleted groups through
 * notDeleted. Every id taken from a row passes through toLong, so map keys are Long whatever type
 * the column returns. Lookups log failures and return null, false or an empty map instead of
 * throwing. Only handleGroupDeletion writes: it removes a group's technician links.
 */
package com.adventnet.servicedesk.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Support groups (QueueDefinition) and their technicians (Queue_Technician).
 */
public class QueueUtil {

    private static Logger logger = Logger.getLogger(QueueUtil.class.getName());

    private static QueueUtil queueUtil = null;

    /**
     * Created on the first call; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized QueueUtil getInstance() {
        if (queueUtil == null) {
            queueUtil = new QueueUtil();
        }
        return queueUtil;
    }

    /**
     * Numbers are narrowed with longValue and anything else is parsed from trimmed text, so 7, 7.0
     * and " 7 " all give 7L; non-numeric text throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    /**
     * Built fresh on each call and joined into every group query, so deleted groups never reach a
     * caller.
     */
    private Criteria notDeleted() {
        return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
    }

    /**
     * Groups that are not deleted: of one site, of every site when siteId is null or -1.
     */
    public DataObject getAllQueuesDO(Long siteId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
            sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
            Criteria criteria = notDeleted();
            // -1 is handled like null: both mean every site.
            if (siteId != null && siteId.longValue() != -1L) {
                criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0));
            }
            sq.setCriteria(criteria);
            return DataAccess.get(sq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the groups of site " + siteId, e);
            // Null on failure; toIdNameTable turns that into an empty map.
            return null;
        }
    }

    /**
     * Keys the table by QUEUEID as a Long. A null DataObject gives an empty table, and a failure
     * partway returns the entries read so far.
     */
    private Hashtable toIdNameTable(DataObject queueDO) {
        Hashtable groups = new Hashtable();
        try {
            Iterator rows = queueDO == null ? null : queueDO.getRows("QueueDefinition");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                groups.put(toLong(row.get("QUEUEID")), row.get("QUEUENAME"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the groups", e);
        }
        return groups;
    }

    /**
     * Groups of a site, id to name; of every site when siteId is null.
     */
    public Hashtable getAllQueues(Object siteId) {
        // siteId may be any number or numeric text; toLong turns it into the Long the query needs.
        return toIdNameTable(getAllQueuesDO(toLong(siteId)));
    }

    /**
     * Groups of a site ordered by id, id to name; the site's own groups, or those without a
     * site for the base site.
     */
    public TreeMap getSiteGroupsAsTree(Object siteId) {
        // A TreeMap with Long keys keeps the groups in ascending id order.
        TreeMap groups = new TreeMap();
        Long site = toLong(siteId);
        Long baseSite = ServiceDeskUtil.getInstance().getDefaultSiteId();
        // Every non-deleted group is read and the site is chosen in memory, because groups without
        // a site may also belong in the result.
        DataObject queueDO = getAllQueuesDO(Long.valueOf(-1L));
        try {
            Iterator rows = queueDO == null ? null : queueDO.getRows("QueueDefinition");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                Long groupSite = toLong(row.get("SITEID"));
                // Example: with base site 1, a group without a site is kept when asking for site 1
                // or null and dropped for site 2, while a group of site 2 is kept only for site 2.
                boolean inSite = groupSite == null ? (site == null || site.equals(baseSite)) : groupSite.equals(site);
                if (inSite) {
                    groups.put(toLong(row.get("QUEUEID")), row.get("QUEUENAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the groups of site " + siteId, e);
        }
        return groups;
    }

    /**
     * Every group, id to name with its site ("Group (Site)").
     */
    public HashMap getAllQueuesWithSite() {
        HashMap groups = new HashMap();
        DataObject queueDO = getAllQueuesDO(Long.valueOf(-1L));
        try {
            Iterator rows = queueDO == null ? null : queueDO.getRows("QueueDefinition");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // Site names are looked up one group at a time, and no default name is passed, so
                // a group without a site keeps its bare name.
                groups.put(toLong(row.get("QUEUEID")), getQueueNameWithSite(toLong(row.get("SITEID")), (String) row.get("QUEUENAME"), null));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the groups", e);
        }
        return groups;
    }

    /**
     * "Group (Site)" for a group of a site, the group name alone otherwise.
     */
    public String getQueueNameWithSite(Long siteId, String groupName, Object defaultSiteName) {
        // No site id means no lookup; an unknown site falls back to defaultSiteName when one is
        // given.
        String siteName = siteId == null ? null : ServiceDeskUtil.getInstance().getSiteName(siteId);
        if (siteName == null && defaultSiteName != null) {
            siteName = defaultSiteName.toString();
        }
        // Example: group "Network" in site "East" gives "Network (East)"; with no site name it
        // gives just "Network".
        return siteName == null ? groupName : groupName + " (" + siteName + ")";
    }

    /**
     * Id of the group of this name in the site (a group without site when siteId is null).
     */
    public String getQueueID(String groupName, Long siteId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, 0).and(notDeleted());
            // The site condition is always added, so a group of the same name in another site is
            // not matched.
            criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0));
            Object queueId = DBUtilities.getInstance().getResultObject("QueueDefinition", criteria, "QUEUEID");
            // Returned as text, not as a Long; null when no group matches or the read fails.
            return queueId == null ? null : queueId.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading group " + groupName, e);
            return null;
        }
    }

    public String getQueueName(Long queueId) {
        return getQueueName(queueId, null);
    }

    public String getQueueName(Long queueId, Object defaultValue) {
        // The fallback is returned alike for a null id, an unknown group and a failed read.
        String fallback = defaultValue == null ? null : defaultValue.toString();
        if (queueId == null) {
            return fallback;
        }
        try {
            // Only QUEUEID is matched here, so a deleted group is still named.
            Object name = DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0), "QUEUENAME");
            return name != null ? name.toString() : fallback;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading group " + queueId, e);
            return fallback;
        }
    }

    public Long getSiteIDForQueueID(Long queueId) {
        try {
            // Null for an unknown group, for a group without a site, or for a failed read.
            return toLong(DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0), "SITEID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the site of group " + queueId, e);
            return null;
        }
    }

    /**
     * True for a group that exists and is not deleted.
     */
    public boolean isActiveGroup(Object queueId) {
        // Accepts any id form that toLong takes; a null id gives false without a query.
        Long id = toLong(queueId);
        if (id == null) {
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), id, 0).and(notDeleted());
            // Getting any QUEUEID back proves that the group exists and is not deleted.
            return DBUtilities.getInstance().getResultObject("QueueDefinition", criteria, "QUEUEID") != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading group " + queueId, e);
            return false;
        }
    }

    /**
     * The technician's Queue_Technician rows with their QueueDefinition rows.
     */
    public DataObject getTechnicianQueueDO(Long technicianId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Queue_Technician"));
            sq.addJoin(new Join("Queue_Technician", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
            sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
            // The notDeleted condition applies to the joined QueueDefinition, so links to deleted
            // groups are left out.
            sq.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, 0).and(notDeleted()));
            return DataAccess.get(sq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the groups of technician " + technicianId, e);
            return null;
        }
    }

    /**
     * The technician's groups, id to name.
     */
    public Hashtable getQueuesOfTech(Long technicianId) {
        // Reads the QueueDefinition rows of the join, so the map holds only the technician's
        // non-deleted groups.
        return toIdNameTable(getTechnicianQueueDO(technicianId));
    }

    /**
     * A deleted group keeps no technicians.
     */
    public Object handleGroupDeletion(Long queueId) {
        try {
            // Only the Queue_Technician links are removed; the QueueDefinition row is not touched
            // here. Failures are logged, and null is returned either way.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, 0));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing the technicians of group " + queueId, e);
        }
        return null;
    }
}
