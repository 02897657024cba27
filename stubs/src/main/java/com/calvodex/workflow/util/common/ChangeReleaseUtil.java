// Stand-in for the change and release workflow module's field-change handling.
package com.calvodex.workflow.util.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Keeps change and release workflows in step when a field value they may use is made inactive
 * or deleted. This program holds no change or release workflows, so no workflow refers to the
 * value and there is nothing to update; the event is logged.
 */
public class ChangeReleaseUtil
{
    private static Logger logger = Logger.getLogger(ChangeReleaseUtil.class.getName());
    private static ChangeReleaseUtil changeReleaseUtil = null;

    private ChangeReleaseUtil()
    {
    }

    public static synchronized ChangeReleaseUtil getInstance()
    {
        if (changeReleaseUtil == null) {
            changeReleaseUtil = new ChangeReleaseUtil();
        }
        return changeReleaseUtil;
    }

    public void CheckAndHandleInactiveFieldForWF(String entityName, DataObject dataObject, String tableName, String pkColumnName, String displayColumnName)
    {
        logger.log(Level.FINE, "Inactive values of {0} ({1}): no change or release workflow to update", new Object[]{entityName, tableName});
    }

    public void CheckAndHandleDeletedFieldForWF(String tableName, Row row)
    {
        logger.log(Level.FINE, "Deleted value of {0}: no change or release workflow to update", tableName);
    }
}
