/*
 * Looks up change workflow ids by name. Stage lookups are passed on to AccessTheChange, and status
 * lookups query Change_StatusDefinition for the given stage and name.
 */
package com.calvodex.servicedesk.change;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

/**
 * Stages (Change_StageDefinition) and statuses (Change_StatusDefinition) of the change workflow.
 */
public class ChangeAdminUtil {
    private static Logger logger = Logger.getLogger(ChangeAdminUtil.class.getName());

    private static ChangeAdminUtil util = new ChangeAdminUtil();

    private ChangeAdminUtil() {
    }

    public static ChangeAdminUtil getInstance() {
        return util;
    }

    /**
     * Delegates to AccessTheChange.getStageId, which answers null when no stage has that name.
     */
    public Long getStageId(String stageName) throws Exception {
        return AccessTheChange.getInstance().getStageId(stageName);
    }

    /** The status of the stage with that name, or null. */
    public Long getStatusId(Long stageId, String statusName) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Change_StatusDefinition", "STAGEID"), stageId, 0)
                .and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), statusName, 0, false));
        DataObject dobj = DataAccessUtil.getInstance().get("Change_StatusDefinition", crit);
        // With no matching row the table is absent from the result, so null is returned instead of
        // reading a missing table.
        if (!dobj.containsTable("Change_StatusDefinition")) {
            logger.log(Level.FINE, "No change status {0} in stage {1}", new Object[]{statusName, stageId});
            return null;
        }
        // When several statuses match, the STATUSID of the first row is returned.
        return (Long) dobj.getFirstValue("Change_StatusDefinition", "STATUSID");
    }
}
