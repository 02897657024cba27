/*
 * Moves a merged-away user's rows in tables that allow one row per user (or per user and group or
 * channel) to the surviving user, and clears technician-only rows when a technician becomes a
 * requester. getExcludeColumns names the tables of SPECIAL_TABLES so the generic merge skips their
 * user columns. handleSpecialCasesForUserMerge then copies the child's rows across table by table,
 * with one write per table. The class keeps no state beyond its lazily made singleton, so the
 * entry points can be called in any order.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The help desk's part of merging one user (the child) into another (the parent) and of turning
 * a technician into a requester.
 *
 * Some tables hold at most one row per user, or per user and group: technician availability
 * (TechAvailabilityStatus), the auto-assign times (TechAutoAssignLAT), support group membership
 * (Queue_Technician), user group membership (UserGroupMembers) and channel membership
 * (CHANNEL_MEMBERS). The generic merge leaves their user columns alone; the help desk moves
 * the child's rows to the parent itself, dropping those the parent already has.
 */
public class UserMergeServicedeskUtil {

    private static Logger logger = Logger.getLogger(UserMergeServicedeskUtil.class.getName());

    /** table, user column, the column that (with the user) makes a row unique or null. */
    private static final String[][] SPECIAL_TABLES = {
        {"TechAvailabilityStatus", "TECHNICIANID", null},
        {"TechAutoAssignLAT", "TECHNICIANID", null},
        {"Queue_Technician", "TECHNICIANID", "QUEUEID"},
        {"UserGroupMembers", "USERID", "USER_GROUPID"},
        {"CHANNEL_MEMBERS", "USER_ID", "CHANNEL_ID"},
    };

    /** Technician-only tables, cleared when a technician becomes a requester. */
    private static final String[][] TECHNICIAN_TABLES = {
        {"TechAvailabilityStatus", "TECHNICIANID"},
        {"TechAutoAssignLAT", "TECHNICIANID"},
        {"Queue_Technician", "TECHNICIANID"},
    };

    private static UserMergeServicedeskUtil userMergeUtil = null;

    private UserMergeServicedeskUtil() {
    }

    /**
     * Lazily creates the single instance. It is synchronized so two first callers cannot each make
     * one; the instance has no fields, so sharing it across threads shares no data.
     */
    public static synchronized UserMergeServicedeskUtil getInstance() {
        if (userMergeUtil == null) {
            userMergeUtil = new UserMergeServicedeskUtil();
        }
        return userMergeUtil;
    }

    /**
     * Tables (and their user columns) referring to the base table's users that the generic merge
     * must leave to handleSpecialCasesForUserMerge: table name to list of columns. Empty for a
     * base table other than the user tables (AaaUser, SDUser).
     */
    public HashMap getExcludeColumns(String baseTable) {
        // A base table other than the two user tables gets an empty map, so nothing is excluded.
        // The name check ignores case, so "sduser" also matches.
        HashMap excluded = new HashMap();
        if ("AaaUser".equalsIgnoreCase(baseTable) || "SDUser".equalsIgnoreCase(baseTable)) {
            for (String[] table : SPECIAL_TABLES) {
                // Each table maps to a modifiable one-element ArrayList holding only its user
                // column; the key column in the third slot is not reported here.
                excluded.put(table[0], new ArrayList<String>(Arrays.asList(table[1])));
            }
        }
        return excluded;
    }

    /**
     * Columns whose values the merge appends (the child's to the parent's) instead of replacing:
     * the help desk has none.
     */
    public HashMap getAppendColumns(String baseTable) {
        // A new empty map on every call, whatever the base table.
        return new HashMap();
    }

    /**
     * Moves the child's rows of the special tables to the parent; a row the parent already has
     * (for the same group or channel, or at all for one-row-per-user tables) is dropped.
     * childPortalIds names the portals the child belonged to (the tables are not per portal).
     */
    public Object handleSpecialCasesForUserMerge(Long parentId, Long childId, ArrayList<Long> childPortalIds) throws Exception {
        // Missing ids, or a user merged into itself, return null with nothing read or written.
        if (parentId == null || childId == null || parentId.equals(childId)) {
            return null;
        }
        int moved = 0;
        for (String[] table : SPECIAL_TABLES) {
            String tableName = table[0];
            String userColumn = table[1];
            String keyColumn = table[2];
            try {
                DataObject childDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, userColumn), childId, 0));
                // A table where the child has no rows is skipped without a write.
                if (!childDO.containsTable(tableName)) {
                    continue;
                }
                DataObject parentDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, userColumn), parentId, 0));
                Iterator rows = childDO.getRows(tableName);
                ArrayList<Row> toMove = new ArrayList<Row>();
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    boolean parentHasIt;
                    // For the one-row-per-user tables (key column null), any parent row drops the
                    // child's row: if both have a TechAvailabilityStatus row, the parent's stays
                    // and the child's is discarded.
                    if (keyColumn == null) {
                        parentHasIt = parentDO.containsTable(tableName);
                    } else {
                        // For keyed tables the parent's rows are searched for the same group or
                        // channel. A child in support groups 5 and 7, merged into a parent in
                        // group 5, gets only its group 7 row copied, as a row of the parent.
                        parentHasIt = parentDO.containsTable(tableName) && parentDO.getRow(tableName, new Criteria(Column.getColumn(tableName, keyColumn), row.get(keyColumn), 0)) != null;
                    }
                    if (!parentHasIt) {
                        toMove.add(row);
                    }
                }
                // The child's rows are deleted and their copies added in one write, so a failure
                // leaves the child's rows in place.
                childDO.deleteRows(tableName, null);
                for (Row row : toMove) {
                    // A fresh Row takes every column of the child's row, then the user column is
                    // overwritten with the parent's id. The copies go into the same DataObject as
                    // the deletions.
                    Row copy = new Row(tableName);
                    for (Object column : row.getColumns()) {
                        copy.set((String) column, row.get((String) column));
                    }
                    copy.set(userColumn, parentId);
                    childDO.addRow(copy);
                    moved++;
                }
                ResourcesUtil.getInstance().update(childDO);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Unable to merge the " + tableName + " rows of user " + childId + " into " + parentId, e);
                // Rethrowing ends the merge at this table: tables earlier in SPECIAL_TABLES stay
                // written, and later ones are left untouched.
                throw e;
            }
        }
        logger.log(Level.INFO, "User {0} merged into {1}: {2} rows moved", new Object[]{childId, parentId, moved});
        // The count covers rows copied over all tables, not the dropped duplicates, and is
        // returned boxed as an Integer.
        return moved;
    }

    /** Removes the technician-only rows of a user who is now a requester. */
    public Object deleteOrphanEntriesForRequester(Long userId) throws Exception {
        // A null id returns null and deletes nothing.
        if (userId == null) {
            return null;
        }
        for (String[] table : TECHNICIAN_TABLES) {
            try {
                // Each delete removes every row of the user in that technician table;
                // UserGroupMembers and CHANNEL_MEMBERS are not cleared.
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table[0], table[1]), userId, 0));
            } catch (Exception e) {
                // A failure is logged and the remaining tables are still tried, so the method
                // answers TRUE even when some deletes failed.
                logger.log(Level.WARNING, "Unable to remove the " + table[0] + " rows of user " + userId, e);
            }
        }
        return Boolean.TRUE;
    }
}
