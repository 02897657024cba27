/*
 * Maintains per-CI counters in CI_EntityCount, one row per CI and entity kind. The public
 * increment and decrement methods both go through changeCount, which reads the row and then either
 * creates it on a first increment or adjusts and updates it. changeCount is synchronized on the
 * shared instance, so two threads in this JVM cannot both read one count and write back
 * conflicting values.
 */
package com.calvodex.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Keeps, for each configuration item, how many open entities of a kind (for example "Request")
 * are associated with it (CI_EntityCount).
 */
public class HdCMDBUtil {

    private static Logger logger = Logger.getLogger(HdCMDBUtil.class.getName());

    private static HdCMDBUtil hdCMDBUtil = null;

    private HdCMDBUtil() {
    }

    public static synchronized HdCMDBUtil getInstance() {
        if (hdCMDBUtil == null) {
            hdCMDBUtil = new HdCMDBUtil();
        }
        return hdCMDBUtil;
    }

    /**
     * Adds one to the count of the given entity kind of each CI.
     */
    public void incrementCount(Object ciIds, String entity) throws Exception {
        changeCount(ciIds, entity, 1);
    }

    /**
     * Takes one off the count of the given entity kind of each CI; a count does not go below 0.
     */
    public void decrementCount(Object ciIds, String entity) throws Exception {
        changeCount(ciIds, entity, -1);
    }

    /**
     * Only a Long[] is processed. Any other object, including null or a single Long, is ignored
     * without error, so a caller with one id must wrap it in an array.
     */
    private synchronized void changeCount(Object ciIds, String entity, int delta) throws Exception {
        if (!(ciIds instanceof Long[])) {
            return;
        }
        for (Long ciId : (Long[]) ciIds) {
            if (ciId == null) {
                // Null entries inside the array are skipped and the remaining ids are still
                // processed.
                continue;
            }
            Criteria crit = new Criteria(Column.getColumn("CI_EntityCount", "CIID"), ciId, 0)
                    .and(new Criteria(Column.getColumn("CI_EntityCount", "ENTITY"), entity, 0));
            DataObject countDO = DataAccessUtil.getInstance().get("CI_EntityCount", crit);
            // A decrement with no existing row does nothing, so this code never creates a row with
            // a zero or negative count.
            if (countDO.isEmpty()) {
                if (delta > 0) {
                    DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("CI_EntityCount");
                    row.set("CIID", ciId);
                    row.set("ENTITY", entity);
                    row.set("ENTITYCOUNT", delta);
                    newDO.addRow(row);
                    ResourcesUtil.getInstance().add(newDO);
                }
            } else {
                Row row = countDO.getFirstRow("CI_EntityCount");
                // Clamped at zero: a count of 0 decremented stays 0, and a count of 3 decremented
                // becomes 2.
                int count = Math.max(0, row.getInt("ENTITYCOUNT") + delta);
                row.set("ENTITYCOUNT", count);
                countDO.updateRow(row);
                ResourcesUtil.getInstance().update(countDO);
            }
            // Logged for every non-null id, including a decrement of a missing row where nothing
            // was written.
            logger.log(Level.FINE, "{0} count of CI {1} changed by {2}", new Object[]{entity, ciId, delta});
        }
    }
}
