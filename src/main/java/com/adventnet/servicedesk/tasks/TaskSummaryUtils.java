/*
 * Builds status criteria that split tasks into pending and completed, and reads the tasks linked
 * to a set of requests into flat rows. The criteria rest on the pending status ids from
 * HdSelectQueryUtil. The row reader joins TaskDetails to WorkOrderToTaskDetails in one query, then
 * pairs each mapping row with its task in memory.
 */
package com.adventnet.servicedesk.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;

/**
 * Task counts of requests (TaskDetails with WorkOrderToTaskDetails). A task is pending while
 * its status is a pending status or it has none.
 */
public class TaskSummaryUtils {

    private static Logger logger = Logger.getLogger(TaskSummaryUtils.class.getName());

    private static TaskSummaryUtils taskSummaryUtils = null;

    /**
     * Created once on the first call; synchronized so that concurrent first calls share it.
     */
    public static synchronized TaskSummaryUtils getInstance() {
        if (taskSummaryUtils == null) {
            taskSummaryUtils = new TaskSummaryUtils();
        }
        return taskSummaryUtils;
    }

    /**
     * Tasks that are completed and/or pending, as asked.
     */
    public Criteria getPendingCompletedTasksCriteria(boolean completed, boolean pending) {
        Vector pendingIds = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
        // With no pending status the list holds just -1, so no criteria is ever built from an
        // empty array.
        Object[] ids = pendingIds.isEmpty() ? new Object[]{-1L} : pendingIds.toArray();
        // Built up front and returned as it is when only pending tasks are asked for.
        Criteria pendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), ids, 8).or(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), null, 0));
        if (pending && !completed) {
            return pendingCriteria;
        }
        // The completed-only case uses the same ids, with its two parts joined by and instead of
        // or.
        if (completed && !pending) {
            return new Criteria(Column.getColumn("TaskDetails", "STATUSID"), ids, 9).and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), null, 1));
        }
        // Both flags true, or both false, end here with a criteria on TASKID alone, so status
        // plays no part.
        return new Criteria(Column.getColumn("TaskDetails", "TASKID"), null, 1);
    }

    /**
     * The tasks of the requests, one row each: task id, request id, percent done, owner id,
     * status id.
     */
    public List<Object[]> getTasksForRequests(ArrayList requestIds) {
        List<Object[]> tasks = new ArrayList<Object[]>();
        // Null or empty input returns the empty list at once, with no query run.
        if (requestIds == null || requestIds.isEmpty()) {
            return tasks;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
            sq.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "*"));
            sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
            // Every request is covered by one query, with the request ids as the criteria values.
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestIds.toArray(), 8));
            DataObject taskDO = DataAccess.get(sq);
            // Walking the mapping rows gives one entry per request-task link, and each link
            // carries its request id.
            Iterator rows = taskDO.getRows("WorkOrderToTaskDetails");
            while (rows != null && rows.hasNext()) {
                Row mapping = (Row) rows.next();
                // The joined task is looked up again in the DataObject by TASKID, because the rows
                // of each table are held apart.
                Row task = taskDO.getRow("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), mapping.get("TASKID"), 0));
                if (task == null) {
                    continue;
                }
                tasks.add(new Object[]{task.get("TASKID"), mapping.get("WORKORDERID"), task.get("PER_OF_COMPLETION"), task.get("OWNERID"), task.get("STATUSID")});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the tasks of requests", e);
        }
        return tasks;
    }
}
