/*
 * Resolves names to ids for requests: a site through ServiceDeskUtil, and a workstation through a
 * SystemInfo lookup by WORKSTATIONNAME. One lazily made instance is shared.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Asset lookups of the request module.
 */
public class AssetUtil {

    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());

    private static AssetUtil assetUtil = null;

    public static synchronized AssetUtil getInstance() {
        if (assetUtil == null) {
            assetUtil = new AssetUtil();
        }
        return assetUtil;
    }

    /**
     * Only delegates and does no lookup of its own.
     */
    public Long getSiteId(String siteName) {
        return ServiceDeskUtil.getInstance().getSiteId(siteName);
    }

    /**
     * The workstation of this name (SystemInfo).
     */
    public Long getWorkstationId(String workstationName) {
        try {
            Object id = DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, 0, false), "WORKSTATIONID");
            // The value is converted through its text, so any numeric column type gives a Long. A
            // missing workstation and a read error both give null, and callers cannot tell the two
            // apart.
            return id == null ? null : Long.valueOf(id.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading workstation " + workstationName, e);
            return null;
        }
    }
}
