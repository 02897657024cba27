/*
 * Adds to a caller's DataObject the scheduled request and the task input rows of one schedule,
 * both read by the schedule id, so a scheduled job gets both in a single result.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Helpers for scheduled requests (preventive maintenance and other scheduled jobs).
 */
public class SDPSchedulerUtil {

    private static SDPSchedulerUtil sdpSchedulerUtil = null;

    private SDPSchedulerUtil() {
    }

    public static synchronized SDPSchedulerUtil getInstance() {
        if (sdpSchedulerUtil == null) {
            sdpSchedulerUtil = new SDPSchedulerUtil();
        }
        return sdpSchedulerUtil;
    }

    /**
     * Adds to resultDO the scheduled request (SWorkOrder) of the schedule and the schedule's task
     * input (Task_Input), as the scheduled job needs them to raise its request.
     */
    public void attachSReqAndTaskInput(Long parentID, DataObject resultDO) throws Exception {
        // A null id or null target makes the call do nothing rather than fail.
        if (parentID == null || resultDO == null) {
            return;
        }
        // The same parentID serves as the SWorkOrder WORKORDERID here and as the Task_Input
        // SCHEDULE_ID below; empty results are skipped, so nothing is appended when no row exists.
        DataObject sReqDO = DataAccessUtil.getInstance().get("SWorkOrder", new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), parentID, 0));
        if (!sReqDO.isEmpty()) {
            resultDO.append(sReqDO);
        }
        DataObject taskInputDO = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), parentID, 0));
        if (!taskInputDO.isEmpty()) {
            resultDO.append(taskInputDO);
        }
    }
}
