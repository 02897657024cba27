// Stand-in for the reports integration's recorder of changed and deleted entities.
package com.calvodex.zrmeinteg.recorder;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;

/**
 * Records which entities changed so that the reports integration can sync them. No reports
 * service is connected to this program, so each record goes to the log only.
 */
public class DataRecorder
{
    private static Logger logger = Logger.getLogger(DataRecorder.class.getName());
    private static DataRecorder dataRecorder = null;

    private DataRecorder()
    {
    }

    public static synchronized DataRecorder getInstance()
    {
        if (dataRecorder == null) {
            dataRecorder = new DataRecorder();
        }
        return dataRecorder;
    }

    public void recordModifiedEntity(DataObject dataObject, String moduleName, String tableName, String pkColumnName)
    {
        logger.log(Level.FINE, "Modified {0}: rows of {1} keyed by {2}", new Object[]{moduleName, tableName, pkColumnName});
    }

    public void recordingDeletedEntity(Long[] entityIds, String moduleName)
    {
        logger.log(Level.FINE, "Deleted {0}: {1}", new Object[]{moduleName, Arrays.toString(entityIds)});
    }
}
