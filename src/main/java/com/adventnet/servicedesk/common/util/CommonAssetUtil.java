/*
 * Looks up a workstation's operating system name in OsInfo for any module, through one lazily made
 * shared instance.
 */
package com.adventnet.servicedesk.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Details of assets shared by the modules.
 */
public class CommonAssetUtil {

    private static Logger logger = Logger.getLogger(CommonAssetUtil.class.getName());

    private static CommonAssetUtil commonAssetUtil = null;

    public static synchronized CommonAssetUtil getInstance() {
        if (commonAssetUtil == null) {
            commonAssetUtil = new CommonAssetUtil();
        }
        return commonAssetUtil;
    }

    /**
     * Operating system of a workstation (OsInfo); empty when not known.
     */
    public String getOSName(Long workstationId) {
        try {
            Object osName = DBUtilities.getInstance().getResultObject("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, 0), "OSNAME");
            // An unknown workstation and a read error both give an empty text. Callers always get
            // a non-null string but cannot tell the two cases apart.
            return osName == null ? "" : osName.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the operating system of workstation " + workstationId, e);
            return "";
        }
    }
}
