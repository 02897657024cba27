/*
 * Turns an old and a new set of associated item ids into history rows added to the caller's
 * DataObject; nothing is persisted here. addHistory chooses between a single cleared-association
 * row and separate associated and detached rows, each followed by a diff row listing the ids.
 * joinMissing computes the set difference, in input order, as comma-separated text.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Arrays;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * History rows for a change of the items (assets, CIs) associated with a request, in the form the
 * request history reads: one WorkOrderHistory row per kind of change and a WorkOrderHistoryDiff row
 * naming the ids.
 */
final class AssociationHistory {

    private AssociationHistory() {
    }

    static void addHistory(Long[] newItems, Long[] oldItems, Object woID, Object userID, DataObject historyDO, String operationPrefix, String columnName) {
        ArrayList<Long> newList = newItems == null ? new ArrayList<Long>() : new ArrayList<Long>(Arrays.asList(newItems));
        ArrayList<Long> oldList = oldItems == null ? new ArrayList<Long>() : new ArrayList<Long>(Arrays.asList(oldItems));
        // All rows from one call share one timestamp.
        Long timeStamp = System.currentTimeMillis();
        // Clearing every item writes only a _SET_TO_NULL row, with no diff row and no detached
        // row; for example, old [5,7] and new [] give PREFIX_SET_TO_NULL alone.
        if (!oldList.isEmpty() && newList.isEmpty()) {
            historyDO.addRow(historyRow(woID, userID, timeStamp, operationPrefix + "_SET_TO_NULL"));
            return;
        }
        // For example, old [1,2] and new [2,3] give added "3" and deleted "1"; equal lists add no
        // rows.
        String added = joinMissing(newList, oldList);
        if (!added.isEmpty()) {
            Row history = historyRow(woID, userID, timeStamp, operationPrefix + "_ASSOCIATED");
            historyDO.addRow(history);
            historyDO.addRow(diffRow(history, columnName, added));
        }
        String deleted = joinMissing(oldList, newList);
        if (!deleted.isEmpty()) {
            Row history = historyRow(woID, userID, timeStamp, operationPrefix + "_DETACHED");
            historyDO.addRow(history);
            historyDO.addRow(diffRow(history, columnName, deleted));
        }
    }

    private static String joinMissing(ArrayList<Long> items, ArrayList<Long> others) {
        StringBuilder result = new StringBuilder();
        for (Long item : items) {
            // contains compares with Long.equals, so ids match by value; duplicates in items are
            // each listed.
            if (!others.contains(item)) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(item);
            }
        }
        return result.toString();
    }

    private static Row historyRow(Object woID, Object userID, Long time, String operation) {
        Row row = new Row("WorkOrderHistory");
        row.set("WORKORDERID", woID);
        row.set("OPERATIONOWNERID", userID);
        row.set("OPERATIONTIME", time);
        row.set("OPERATION", operation);
        return row;
    }

    private static Row diffRow(Row history, String columnName, String value) {
        Row row = new Row("WorkOrderHistoryDiff");
        // HISTORYID copies whatever the history row holds at this point, which links the diff row
        // to it.
        row.set("HISTORYID", history.get("HISTORYID"));
        row.set("COLUMNNAME", columnName);
        row.set("CURRENT_VALUE", value);
        return row;
    }
}
