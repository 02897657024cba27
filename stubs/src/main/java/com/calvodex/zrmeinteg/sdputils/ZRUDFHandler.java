// Stand-in for the reports integration's handler of additional-field changes.
package com.calvodex.zrmeinteg.sdputils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the reports integration that an additional field was added, changed or removed. No
 * reports service is connected to this program, so the change is only logged.
 */
public class ZRUDFHandler
{
    private static Logger logger = Logger.getLogger(ZRUDFHandler.class.getName());
    private static ZRUDFHandler zrUDFHandler = null;

    private ZRUDFHandler()
    {
    }

    public static synchronized ZRUDFHandler getInstance()
    {
        if (zrUDFHandler == null) {
            zrUDFHandler = new ZRUDFHandler();
        }
        return zrUDFHandler;
    }

    public void updateZRAdditionalFields(String tableName, String columnName, String aliasName, boolean isCommon, String dataType, String operation)
    {
        logger.log(Level.INFO, "Reports integration not connected; additional field {0} {1}.{2} ({3}, {4}) not sent",
                new Object[]{operation, tableName, columnName, aliasName, dataType});
    }
}
