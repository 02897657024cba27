/*
 * Soft-deletes service categories, one input id at a time. Each id is turned into a criteria,
 * either on SERVICEID or on the name of the configuration item it names. Only categories not yet
 * deleted are matched, and every matching row is flagged and saved. Each id's deletion is saved on
 * its own, so a failure on one id leaves the others already saved.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Service categories of the catalog (ServiceDefinition). A service category made for a business
 * service configuration item carries the item's name (CI.CINAME).
 */
public class ServiceDefUtil {

    private static Logger logger = Logger.getLogger(ServiceDefUtil.class.getName());

    private static ServiceDefUtil serviceDefUtil = null;

    private ServiceDefUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create one shared instance.
     */
    public static synchronized ServiceDefUtil getInstance() {
        if (serviceDefUtil == null) {
            serviceDefUtil = new ServiceDefUtil();
        }
        return serviceDefUtil;
    }

    /**
     * Deletes the service categories (marked deleted and inactive, as requests keep referring to
     * them). The ids are service category ids, or configuration item ids when basedOnCiid (the
     * categories named after those items). Answers {"status": "success"|"failure", "deleted":
     * [service ids], "failed": [ids]}.
     */
    public JSONObject deleteServiceCategories(String[] ids, boolean basedOnCiid) {
        JSONArray deleted = new JSONArray();
        JSONArray failed = new JSONArray();
        // A null array deletes nothing and answers success with empty lists.
        for (int i = 0; ids != null && i < ids.length; i++) {
            String id = ids[i];
            try {
                // A non-numeric or null id throws here, is caught below and lands in failed.
                Long numericId = Long.valueOf(id.trim());
                Criteria criteria;
                if (basedOnCiid) {
                    DataObject ciDO = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), numericId, 0));
                    if (!ciDO.containsTable("CI")) {
                        failed.put(id);
                        continue;
                    }
                    // The item's name selects the categories, so every non-deleted category with
                    // that name is marked.
                    criteria = new Criteria(Column.getColumn("ServiceDefinition", "NAME"), ciDO.getFirstValue("CI", "CINAME"), 0, false);
                } else {
                    criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), numericId, 0);
                }
                // Categories already deleted are excluded, so deleting the same id twice puts it
                // in failed the second time.
                criteria = criteria.and(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.TRUE, 1)
                        .or(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), null, 0)));
                DataObject serviceDO = DataAccessUtil.getInstance().get("ServiceDefinition", criteria);
                if (!serviceDO.containsTable("ServiceDefinition")) {
                    failed.put(id);
                    continue;
                }
                Iterator rows = serviceDO.getRows("ServiceDefinition");
                // Every matched row is flagged; deleted lists each SERVICEID, so one item id can
                // add several entries.
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    row.set("ISDELETED", Boolean.TRUE);
                    row.set("STATUS", "INACTIVE");
                    serviceDO.updateRow(row);
                    deleted.put(row.get("SERVICEID"));
                }
                // All rows of this id are saved together in one update.
                ResourcesUtil.getInstance().update(serviceDO);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Unable to delete the service category " + id, e);
                failed.put(id);
            }
        }
        // status is failure as soon as one id failed, even when others were deleted; deleted then
        // lists what was saved anyway.
        return new JSONObject().put("status", failed.length() == 0 ? "success" : "failure").put("deleted", deleted).put("failed", failed);
    }
}
