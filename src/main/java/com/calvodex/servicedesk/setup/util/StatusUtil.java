/*
 * Reads the completed statuses, those with ISPENDING false, from StatusDefinition. Every public
 * method goes through getCompletedRows, which applies the optional filter for deleted statuses and
 * answers an empty list when the read fails. The callers then turn the rows into an id-to-name map
 * or an id list.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The completed statuses of requests and tasks: the StatusDefinition rows that are not in
 * progress (ISPENDING false), such as Resolved, Closed and Cancelled.
 */
public class StatusUtil {

    private static Logger logger = Logger.getLogger(StatusUtil.class.getName());

    private static StatusUtil statusUtil = null;

    private StatusUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create one shared instance.
     */
    public static synchronized StatusUtil getInstance() {
        if (statusUtil == null) {
            statusUtil = new StatusUtil();
        }
        return statusUtil;
    }

    /** Completed statuses, id to name; deleted ones too when includeInActive. */
    public HashMap getAllCompletedStatus(boolean includeInActive) {
        HashMap statuses = new HashMap();
        for (Row row : getCompletedRows(includeInActive)) {
            // Each status id maps to its name, and the map follows no particular order.
            statuses.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        return statuses;
    }

    /** Ids of every completed status, deleted ones included. */
    public ArrayList getCompletedStatusIDs() {
        // The no-argument form includes deleted statuses.
        return getCompletedStatusIDs(true);
    }

    /** Ids of the completed statuses; deleted ones too when includeInActive. */
    public ArrayList getCompletedStatusIDs(boolean includeInActive) {
        ArrayList ids = new ArrayList();
        for (Row row : getCompletedRows(includeInActive)) {
            ids.add(row.get("STATUSID"));
        }
        return ids;
    }

    private ArrayList<Row> getCompletedRows(boolean includeInActive) {
        ArrayList<Row> rows = new ArrayList<Row>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, 0);
            // Without includeInActive, only statuses whose ISDELETED is not true or is null are
            // kept.
            if (!includeInActive) {
                criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.TRUE, 1)
                        .or(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), null, 0)));
            }
            DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", criteria);
            // A result without StatusDefinition rows leaves the iterator null, and the loop then
            // adds nothing.
            Iterator it = statusDO.containsTable("StatusDefinition") ? statusDO.getRows("StatusDefinition") : null;
            while (it != null && it.hasNext()) {
                rows.add((Row) it.next());
            }
        } catch (Exception e) {
            // A failed read is logged and answered with the rows gathered so far, usually none, so
            // callers cannot tell it from having no completed statuses.
            logger.log(Level.WARNING, "Unable to read the completed statuses", e);
        }
        return rows;
    }
}
