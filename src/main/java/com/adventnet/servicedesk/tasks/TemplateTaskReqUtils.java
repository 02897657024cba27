/*
 * Reads the layout JSON of a request template to learn which task templates it carries and whether
 * they wait for approval. It keeps the task templates chosen for a waiting request in
 * WO_Template_Tasks, and later turns chosen task templates into real tasks linked to the request.
 * getLayout feeds the two readers. updateSelectedReqTempTask replaces the WO_Template_Tasks rows,
 * and createReq_TempTaskToRequest clears them once it has tried every id.
 */
package com.adventnet.servicedesk.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Tasks a request template creates. The layout of the request template (Template_Customization
 * CUSTOM_JSON) lists its task templates under "tasks" (TaskTemplateDetails ids) and whether
 * they are created only after approval under "options"/"create_task_after_approval". Tasks
 * chosen for a request that waits for approval are kept in WO_Template_Tasks.
 */
public class TemplateTaskReqUtils {

    private static Logger logger = Logger.getLogger(TemplateTaskReqUtils.class.getName());

    private static TemplateTaskReqUtils templateTaskReqUtils = null;

    /**
     * Created on the first call; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized TemplateTaskReqUtils getInstance() {
        if (templateTaskReqUtils == null) {
            templateTaskReqUtils = new TemplateTaskReqUtils();
        }
        return templateTaskReqUtils;
    }

    /**
     * Returns the template's CUSTOM_JSON parsed, or an empty object for a null id, a missing or
     * blank value, or any read or parse failure, so callers never get null.
     */
    private JSONObject getLayout(Long templateId) {
        try {
            Object customJSON = templateId == null ? null : DBUtilities.getInstance().getResultObject("Template_Customization", new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), templateId, 0), "CUSTOM_JSON");
            // Blank text is caught before parsing, since the JSONObject constructor throws on text
            // that is not an object.
            return customJSON == null || customJSON.toString().trim().isEmpty() ? new JSONObject() : new JSONObject(customJSON.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the layout of template " + templateId, e);
            return new JSONObject();
        }
    }

    public Boolean createTaskAfterApproval(Long templateId) {
        // optJSONObject gives null when "options" is absent or is not an object, and that reads as
        // false below.
        JSONObject options = getLayout(templateId).optJSONObject("options");
        // The flag is false when it is missing or cannot be read as a boolean.
        return options != null && options.optBoolean("create_task_after_approval", false);
    }

    /**
     * Ids of the task templates of the request template.
     */
    public String[] getTemplateTasksAsString(String templateId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id before any read,
        // and nothing here catches it.
        JSONArray tasks = getLayout(Long.valueOf(templateId)).optJSONArray("tasks");
        if (tasks == null) {
            return new String[0];
        }
        String[] ids = new String[tasks.length()];
        for (int i = 0; i < tasks.length(); i++) {
            // Each entry is turned into text whatever its JSON type, so the numbers 12 and 15 give
            // "12" and "15".
            ids[i] = tasks.get(i).toString();
        }
        return ids;
    }

    /**
     * Keeps the tasks chosen for a request that waits for approval.
     */
    public Object updateSelectedReqTempTask(Long workOrderId, ArrayList taskTemplateIds, Long templateId) {
        try {
            // The old selection is deleted first, so each call replaces it, and a null or empty
            // list just clears it.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), workOrderId, 0));
            if (taskTemplateIds == null || taskTemplateIds.isEmpty()) {
                return null;
            }
            DataObject taskDO = DataAccessUtil.getInstance().constructDataObject();
            for (Object taskTemplateId : taskTemplateIds) {
                Row row = new Row("WO_Template_Tasks");
                row.set("WORKORDERID", workOrderId);
                // Each id is parsed from its text, so Long and String entries both work; TASKID
                // here holds a task template id.
                row.set("TASKID", Long.valueOf(taskTemplateId.toString()));
                taskDO.addRow(row);
            }
            DataAccessUtil.getInstance().add(taskDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while keeping the tasks of request " + workOrderId, e);
        }
        // Null is returned on every path, success and failure alike.
        return null;
    }

    /**
     * Creates the tasks of the given task templates for the request (TaskDetails linked by
     * WorkOrderToTaskDetails): "success" when tasks were made, "noTasks" when none was asked
     * for. Inactive or unknown task templates are skipped.
     */
    public String createReq_TempTaskToRequest(String workOrderId, ArrayList taskTemplateIds, Long templateId) throws Exception {
        // When nothing is asked for, no query runs and WO_Template_Tasks is left as it is.
        if (taskTemplateIds == null || taskTemplateIds.isEmpty()) {
            return "noTasks";
        }
        // Parsed before the loop, so a non-numeric request id throws before any task is made.
        Long woId = Long.valueOf(workOrderId);
        int created = 0;
        for (Object taskTemplateId : taskTemplateIds) {
            // Each task template is read by its TEMPLATEID. A non-numeric id throws and ends the
            // call, and the tasks made before it stay in place.
            DataObject templateDO = DataAccessUtil.getInstance().get("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), Long.valueOf(taskTemplateId.toString()), 0));
            if (templateDO == null || !templateDO.containsTable("TaskTemplateDetails")) {
                continue;
            }
            Row templateRow = templateDO.getFirstRow("TaskTemplateDetails");
            // Only an INACTIVE value of Boolean.TRUE skips the template; null or false counts as
            // active.
            if (Boolean.TRUE.equals(templateRow.get("INACTIVE"))) {
                continue;
            }
            DataObject taskDO = DataAccessUtil.getInstance().constructDataObject();
            Row task = new Row("TaskDetails");
            task.set("TITLE", templateRow.get("TEMPLATENAME"));
            task.set("OWNERID", templateRow.get("OWNERID"));
            task.set("MARKEDTECHNICIAN", templateRow.get("MARKEDTECHNICIAN"));
            // Every new task starts in the Open status at 0 percent, whatever the template holds.
            task.set("STATUSID", ServiceDeskUtil.getInstance().getStatusID("Open"));
            task.set("PER_OF_COMPLETION", 0L);
            task.set("CREATEDTIME", System.currentTimeMillis());
            taskDO.addRow(task);
            // The task is saved before the mapping is built, since the mapping copies TASKID from
            // this row.
            DataAccessUtil.getInstance().add(taskDO);
            DataObject mappingDO = DataAccessUtil.getInstance().constructDataObject();
            Row mapping = new Row("WorkOrderToTaskDetails");
            mapping.set("TASKID", task.get("TASKID"));
            mapping.set("WORKORDERID", woId);
            mappingDO.addRow(mapping);
            DataAccessUtil.getInstance().add(mappingDO);
            created++;
        }
        // The waiting selection is cleared once every id has been tried, whether or not any task
        // was made.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woId, 0));
        // Example: three ids, one inactive and one unknown, give one task and "success"; if all
        // three are skipped the result is "noTasks".
        return created > 0 ? "success" : "noTasks";
    }
}
