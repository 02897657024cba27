/*
 * Builds a prefix-keyed map of VendorConfig from every PlatformAIVendor row, querying again on
 * each call with no caching. PlatformAIUtil uses the map to list vendors that can be hidden and to
 * match history operations to vendors.
 */
package com.calvodex.servicedesk.platformai;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The registered platform AI vendors (PlatformAIVendor).
 */
public class VendorConfigFactory {
    private static Logger logger = Logger.getLogger(VendorConfigFactory.class.getName());

    private VendorConfigFactory() {
    }

    /** Prefix to vendor, in the order the vendors were registered. */
    public static Map<String, VendorConfig> getRegisteredVendorMapBasedOnPrefix() {
        Map<String, VendorConfig> vendors = new LinkedHashMap<>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("PlatformAIVendor"));
            query.addSelectColumn(Column.getColumn("PlatformAIVendor", "*"));
            // Ascending VENDORID gives the map its iteration order, which decides both the order
            // of the option list and which prefix wins a history match.
            query.addSortColumn(new SortColumn(Column.getColumn("PlatformAIVendor", "VENDORID"), true));
            DataObject dobj = DataAccessUtil.getInstance().get(query);
            if (dobj.containsTable("PlatformAIVendor")) {
                for (Iterator it = dobj.getRows("PlatformAIVendor"); it.hasNext();) {
                    Row row = (Row) it.next();
                    VendorConfig vendor = new VendorConfig((String) row.get("PREFIX"), (String) row.get("NAME"));
                    // Two rows with the same prefix leave one entry, holding the later row's
                    // vendor in the first row's position.
                    vendors.put(vendor.getPrefix(), vendor);
                }
            }
        } catch (Exception e) {
            // On failure the vendors put so far are returned, possibly none.
            logger.log(Level.SEVERE, "Platform AI vendors could not be read", e);
        }
        return vendors;
    }
}
