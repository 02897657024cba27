/*
 * Answers task questions for the v3 API by querying TaskDetails and its request mapping
 * WorkOrderToTaskDetails through DataAccessUtil: which tasks of a request are live, the API path
 * of a request or task, and which tasks lose their owner. It also moves a request's tasks into or
 * out of the trash along with the request. It turns task column names and operations into the keys
 * the history uses. No method keeps state in the object, so the single instance from getInstance
 * serves every caller.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.StatusUtil;

/**
 * Tasks (TaskDetails) and their requests (WorkOrderToTaskDetails).
 */
public class TaskUtil {

    private static TaskUtil instance = null;

    /** History column names of task columns. */
    private static final Map<String, String> TASK_ATTRIBUTE_KEYS = new HashMap<>();
    static {
        // Keys are upper case because getTaskAttributeToKey upper-cases the column name before the
        // lookup.
        TASK_ATTRIBUTE_KEYS.put("TITLE", "title");
        TASK_ATTRIBUTE_KEYS.put("DESCRIPTION", "description");
        TASK_ATTRIBUTE_KEYS.put("OWNERID", "owner");
        TASK_ATTRIBUTE_KEYS.put("GROUPID", "group");
        TASK_ATTRIBUTE_KEYS.put("STATUSID", "status");
        TASK_ATTRIBUTE_KEYS.put("PRIORITYID", "priority");
        TASK_ATTRIBUTE_KEYS.put("TASKTYPEID", "task_type");
        TASK_ATTRIBUTE_KEYS.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
        TASK_ATTRIBUTE_KEYS.put("SCHEDULEDENDTIME", "scheduled_end_time");
        TASK_ATTRIBUTE_KEYS.put("ACTUALSTARTTIME", "actual_start_time");
        TASK_ATTRIBUTE_KEYS.put("ACTUALENDTIME", "actual_end_time");
        TASK_ATTRIBUTE_KEYS.put("PER_OF_COMPLETION", "percentage_completion");
        TASK_ATTRIBUTE_KEYS.put("MARKEDTECHNICIAN", "marked_technician");
    }

    private TaskUtil() {
    }

    public static synchronized TaskUtil getInstance() {
        if (instance == null) {
            instance = new TaskUtil();
        }
        return instance;
    }

    /**
     * Tasks of the record that depend on no other task; this program keeps no task dependencies,
     * so these are all tasks of the request that are not in the trash.
     */
    public ArrayList<Long> getAllNonDependentModuleTaskIds(long entityId, String module) throws Exception {
        // Any module other than request yields this empty list, never null.
        ArrayList<Long> taskIds = new ArrayList<>();
        if (!"request".equals(module)) {
            return taskIds;
        }
        // Starts from the mapping table and inner-joins TaskDetails, so a mapping row without its
        // task row contributes nothing.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        query.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        // ISTRASHED is matched against FALSE or null, so a task whose flag was never set counts as
        // not trashed.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), entityId, 0)
                .and(new Criteria(Column.getColumn("TaskDetails", "ISTRASHED"), Boolean.FALSE, 0).or(new Criteria(Column.getColumn("TaskDetails", "ISTRASHED"), null, 0))));
        DataObject taskDO = DataAccessUtil.getInstance().get(query);
        // When nothing matched, the DataObject has no TaskDetails table and the list stays empty.
        if (taskDO.containsTable("TaskDetails")) {
            Iterator rows = taskDO.getRows("TaskDetails");
            while (rows.hasNext()) {
                taskIds.add((Long) ((Row) rows.next()).get("TASKID"));
            }
        }
        return taskIds;
    }

    /**
     * The tasks whose owner is cleared when their technician is deleted or becomes a requester:
     * the tasks that are not completed.
     */
    public Criteria getCriteriaForOwnerUpdate(boolean changingToUser) {
        // With no completed statuses known, the criterion is built on TASKID and null instead of
        // on an empty STATUSID list; otherwise the ids go in as an array, e.g. [3, 4].
        ArrayList completedStatuses = StatusUtil.getInstance().getCompletedStatusIDs();
        if (completedStatuses == null || completedStatuses.isEmpty()) {
            return new Criteria(Column.getColumn("TaskDetails", "TASKID"), null, 1);
        }
        return new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatuses.toArray(), 9);
    }

    /**
     * The API path of the record: a request is /requests/{id}; a task is placed under its request
     * when it has one.
     */
    public String getFullPath(String module, Long entityId) throws Exception {
        // Traces: request 5 gives /requests/5; task 7 mapped to request 5 gives
        // /requests/5/tasks/7; task 7 with no mapping row gives /tasks/7.
        if ("request".equals(module)) {
            return "/requests/" + entityId;
        }
        if ("task".equals(module)) {
            DataObject mapDO = DataAccessUtil.getInstance().get("WorkOrderToTaskDetails", new Criteria(Column.getColumn("WorkOrderToTaskDetails", "TASKID"), entityId, 0));
            Object woId = mapDO.containsTable("WorkOrderToTaskDetails") ? mapDO.getFirstValue("WorkOrderToTaskDetails", "WORKORDERID") : null;
            return woId != null ? "/requests/" + woId + "/tasks/" + entityId : "/tasks/" + entityId;
        }
        // Other modules take their Entity's path, or /<module> when getByName returns null; a
        // missing leading slash is added, so changes and /changes both give /changes/9 for id 9.
        Entity entity = Entity.getByName(module);
        String path = entity != null ? entity.getPath() : "/" + module;
        return (path.startsWith("/") ? path : "/" + path) + "/" + entityId;
    }

    /**
     * The name of a task column in the history.
     */
    public String getTaskAttributeToKey(String columnName) {
        // Lookup ignores case: statusid and StatusId both give status, while an unmapped column
        // such as Site comes back as site.
        if (columnName == null) {
            return null;
        }
        String key = TASK_ATTRIBUTE_KEYS.get(columnName.toUpperCase());
        return key != null ? key : columnName.toLowerCase();
    }

    /**
     * Moves the tasks of the requests to the trash with them, or restores them.
     */
    public void handleTrashForTask(Long[] entityIds, Object entity, boolean moveToTrash) throws Exception {
        // Only a non-empty id array with an Entity named request does anything; every other call
        // returns before any query.
        if (entityIds == null || entityIds.length == 0 || !(entity instanceof Entity) || !"request".equals(((Entity) entity).getName())) {
            return;
        }
        // Reads the mapping rows of all given requests at once; when none has tasks, no update is
        // issued.
        DataObject mapDO = DataAccessUtil.getInstance().get("WorkOrderToTaskDetails", new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), entityIds, 8));
        if (!mapDO.containsTable("WorkOrderToTaskDetails")) {
            return;
        }
        ArrayList<Long> taskIds = new ArrayList<>();
        Iterator rows = mapDO.getRows("WorkOrderToTaskDetails");
        while (rows.hasNext()) {
            taskIds.add((Long) ((Row) rows.next()).get("TASKID"));
        }
        // One update sets ISTRASHED to the same value for every collected task, so restoring a
        // request also restores tasks that were trashed on their own before.
        UpdateQueryImpl update = new UpdateQueryImpl("TaskDetails");
        update.setUpdateColumn("ISTRASHED", moveToTrash);
        update.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        ResourcesUtil.getInstance().update(update);
    }

    /**
     * The history operation of a task or worklog of a record: the operation in capitals and the
     * module of the record, e.g. "ADD_request" (the caller appends "task" or "worklog").
     */
    public String transformOperationNameForHistory(String operation, Map<String, Long> entityIdMap) {
        // Defaults to request; the map's first key replaces it only when the map is non-empty and
        // has no request key, e.g. add with {change=3} gives ADD_change, and {request=1, change=3}
        // gives ADD_request. With several other keys, the pick follows the map's iteration order.
        String parent = "request";
        if (entityIdMap != null && !entityIdMap.isEmpty() && !entityIdMap.containsKey("request")) {
            parent = entityIdMap.keySet().iterator().next();
        }
        return operation.toUpperCase() + "_" + parent;
    }
}
