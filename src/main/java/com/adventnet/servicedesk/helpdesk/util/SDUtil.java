/*
 * Looks up display names of help desk definitions by id, one table and column pair per method, all
 * through getName. Whole id-to-value maps are read through getAll. Every lookup logs and swallows
 * its exceptions, falling back to the given default or to an empty map, so callers never see a
 * database failure. The static and instance methods share no state; the singleton serves only
 * getKeyForValue and getStageID.
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Names of the help desk's definitions by id (categories, statuses, priorities, groups, sites,
 * users...), each with the value to show when there is none.
 */
public class SDUtil {

    private static Logger logger = Logger.getLogger(SDUtil.class.getName());

    private static SDUtil sdUtil = null;

    public static synchronized SDUtil getInstance() {
        if (sdUtil == null) {
            sdUtil = new SDUtil();
        }
        return sdUtil;
    }

    /**
     * Shared by every getXxxName method. The default is turned to text once and returned when the
     * id is null, the row or name is missing, or anything fails. The id may be a Long or any
     * object whose trimmed text parses as a long, e.g. " 7 " becomes 7L. Text that does not parse
     * falls back rather than throwing. The name is returned as text whatever its column type.
     */
    private static String getName(String tableName, String idColumn, String nameColumn, Object id, Object defaultValue) {
        String fallback = defaultValue == null ? null : defaultValue.toString();
        if (id == null) {
            return fallback;
        }
        try {
            Long idValue = id instanceof Long ? (Long) id : Long.valueOf(id.toString().trim());
            Object name = DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), idValue, 0), nameColumn);
            return name != null ? name.toString() : fallback;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading " + tableName + " " + id, e);
            return fallback;
        }
    }

    /**
     * id column to value column of every row of the table.
     */
    private static Hashtable getAll(String tableName, String idColumn, String valueColumn, Criteria criteria) {
        Hashtable values = new Hashtable();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            // Every column is selected, so idColumn and valueColumn can be any columns of the
            // table.
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            if (criteria != null) {
                sq.setCriteria(criteria);
            }
            DataObject dataObject = DataAccess.get(sq);
            Iterator rows = dataObject.getRows(tableName);
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                Object key = row.get(idColumn);
                Object value = row.get(valueColumn);
                if (key != null && value != null) {
                    // Numeric keys of any type are turned into Long, so callers can look up with a
                    // Long whatever type the column yields. Rows with a null key or value are
                    // dropped, as Hashtable rejects nulls.
                    values.put(key instanceof Number ? Long.valueOf(((Number) key).longValue()) : key, value);
                }
            }
        } catch (Exception e) {
            // On failure, the map is returned holding whatever rows were added before it, possibly
            // none.
            logger.log(Level.SEVERE, "Exception while reading " + tableName, e);
        }
        return values;
    }

    public static String getCategoryName(Long categoryId, Object defaultValue) {
        return getName("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", categoryId, defaultValue);
    }

    public static String getSubCategoryName(Long subCategoryId, Object defaultValue) {
        return getName("SubCategoryDefinition", "SUBCATEGORYID", "NAME", subCategoryId, defaultValue);
    }

    public static String getItemName(Long itemId, Object defaultValue) {
        return getName("ItemDefinition", "ITEMID", "NAME", itemId, defaultValue);
    }

    public static String getLevelName(Long levelId, Object defaultValue) {
        return getName("LevelDefinition", "LEVELID", "LEVELNAME", levelId, defaultValue);
    }

    public static String getModeName(Long modeId, Object defaultValue) {
        return getName("ModeDefinition", "MODEID", "MODENAME", modeId, defaultValue);
    }

    public static String getPriorityName(Long priorityId, Object defaultValue) {
        return getName("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityId, defaultValue);
    }

    public static String getStatusName(Long statusId, Object defaultValue) {
        return getName("StatusDefinition", "STATUSID", "STATUSNAME", statusId, defaultValue);
    }

    /**
     * The internal name of a status ("Open", "Onhold", "Resolved", "Closed"...).
     */
    public static String getStatusInternalName(Long statusId, Object defaultValue) {
        return getName("StatusDefinition", "STATUSID", "INTERNALNAME", statusId, defaultValue);
    }

    /**
     * Status id to internal name of every status.
     */
    public static Hashtable getAllStatusInternalNames() {
        // No criteria is given, so every status row is included.
        return getAll("StatusDefinition", "STATUSID", "INTERNALNAME", null);
    }

    /**
     * Takes an Object id, unlike the other getters, so a group id held as text parses too.
     */
    public static String getGroupName(Object groupId, Object defaultValue) {
        return getName("QueueDefinition", "QUEUEID", "QUEUENAME", groupId, defaultValue);
    }

    public static String getSiteName(Long siteId, Object defaultValue) {
        return getName("SDOrganization", "ORG_ID", "NAME", siteId, defaultValue);
    }

    public static String getUserName(Long userId, Object defaultValue) {
        return getName("AaaUser", "USER_ID", "FIRST_NAME", userId, defaultValue);
    }

    /**
     * The key whose value is the given text, null when none.
     */
    public Object getKeyForValue(Hashtable table, String value) {
        if (table == null || value == null) {
            return null;
        }
        for (Object entryObj : table.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            // Compared with equals, so the stored value must be a String with the same text. With
            // several matches, the first key the Hashtable's iteration reaches is returned, in no
            // defined order.
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Id of a change stage by name ("Completed", "Rejected"...).
     */
    public Long getStageID(String stageName) {
        try {
            Object stageId = DBUtilities.getInstance().getResultObject("Change_StageDefinition", new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, 0), "STAGEID");
            // The stored id is converted through its text, so any numeric type becomes a Long. A
            // missing stage gives null.
            return stageId == null ? null : Long.valueOf(stageId.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading change stage " + stageName, e);
            return null;
        }
    }

    public static String getTimeAsString(Object userId, Long time, Object defaultValue) {
        // Delegates wholly to ServiceDeskUtil.
        return ServiceDeskUtil.getTimeAsString(userId, time, defaultValue);
    }

    /**
     * The date and time pattern the user's dates are shown in.
     */
    public static String getTimeFormatForUser(Long userId) {
        return "MMM d, yyyy hh:mm a";
    }

    /**
     * Service category id to name; only those not deleted unless includeDeleted.
     */
    public static Hashtable serviceDefinition(Long serviceId, Boolean includeDeleted) {
        Criteria criteria = null;
        if (serviceId != null) {
            criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, 0);
        }
        if (!Boolean.TRUE.equals(includeDeleted)) {
            Criteria notDeleted = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, 0);
            // A null serviceId reads every service. includeDeleted counts as false unless it is
            // exactly TRUE, so null keeps only rows with ISDELETED false. When both conditions
            // apply, they are joined with and.
            criteria = criteria == null ? notDeleted : criteria.and(notDeleted);
        }
        return getAll("ServiceDefinition", "SERVICEID", "NAME", criteria);
    }

    /**
     * Service categories that are not deleted, id to name.
     */
    public static Hashtable serviceDefinition(Object accountId) {
        return serviceDefinition((Long) null, Boolean.FALSE);
    }
}
