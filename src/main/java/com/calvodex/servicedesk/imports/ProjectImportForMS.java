/*
 * Imports a project plan given as JSON by adding the project through the v3 add API and then
 * adding each task under the new project's id. It also lists the project's additional fields so
 * the plan's own fields can be mapped to them. Both public entry points first check that the
 * Projects module is enabled. Both report problems as {"status": "failure", "msg"} built by
 * failure with text from SDResourceBundle, rather than throwing.
 */
package com.calvodex.servicedesk.imports;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Import of a Microsoft Project plan into a help-desk project. Projects is a licensed module
 * ("Projects"): without it nothing is imported.
 *
 * The plan comes as JSON: {"project": {fields of a project}, "tasks": [{fields of a task}...]}.
 * The project is added through the v3 API (projects), then each task under it
 * (projects/{id}/tasks).
 */
public class ProjectImportForMS {

    private static Logger logger = Logger.getLogger(ProjectImportForMS.class.getName());

    private static final String PROJECT_MODULE = "Projects";

    /**
     * Imports the plan; answers {"status": "success", "project_id", "tasks_imported",
     * "tasks_failed"} or {"status": "failure", "msg"}.
     */
    public JSONObject importProject(JSONObject inputData) {
        // The licence check comes first, so nothing is read or added without the module.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled(PROJECT_MODULE)) {
            return failure(new SDResourceBundle().getString("sdp.project.license.error"));
        }
        try {
            // Null input or a missing or non-object "project" gives the no-project failure.
            JSONObject project = inputData == null ? null : inputData.optJSONObject("project");
            if (project == null) {
                return failure(new SDResourceBundle().getString("sdp.project.import.noproject"));
            }
            APIRequest projectRequest = SDPAPIUtil.invokeAddAPI("project", null, project, null, false, false, false, false, null, false, false);
            // When the project is not added, no task is tried.
            if (!SDPAPIUtil.isAPICallSuccessfull(projectRequest)) {
                logger.log(Level.INFO, "Project of the plan not added");
                return failure(new SDResourceBundle().getString("sdp.project.import.failed"));
            }
            // The entity id on the request is used when set. Otherwise the id is read from the
            // result JSON of the operation under "project".
            Long projectId = projectRequest.entityId;
            if (projectId == null && projectRequest.result != null) {
                JSONObject added = projectRequest.result.getResultJSON(projectRequest.operation);
                JSONObject addedProject = added == null ? null : added.optJSONObject("project");
                // The id is parsed from its text. A non-numeric id throws and yields the failure
                // answer even though the project was already added.
                projectId = addedProject == null || !addedProject.has("id") ? null : Long.valueOf(addedProject.get("id").toString());
            }
            int imported = 0;
            int failed = 0;
            JSONArray tasks = inputData.optJSONArray("tasks");
            // Without a project id the loop runs no task, yet the answer is still success, with
            // project_id null.
            for (int i = 0; tasks != null && projectId != null && i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                // Entries that are not JSON objects are skipped and counted as neither imported
                // nor failed.
                if (task == null) {
                    continue;
                }
                // Each task goes to the task path under the project's id, for example
                // "/projects/42/tasks".
                APIRequest taskRequest = SDPAPIUtil.invokeAddAPI("task", "/projects/" + projectId + "/tasks", task, null, false, false, false, false, null, false, false);
                if (SDPAPIUtil.isAPICallSuccessfull(taskRequest)) {
                    imported++;
                } else {
                    failed++;
                }
            }
            // JSONObject.NULL keeps project_id present, because putting a plain null would drop
            // the key.
            return new JSONObject().put("status", "success").put("project_id", projectId == null ? JSONObject.NULL : projectId)
                    .put("tasks_imported", imported).put("tasks_failed", failed);
        } catch (Exception e) {
            // An exception raised after the project was added gives failure, but the project and
            // any tasks added stay in place.
            logger.log(Level.WARNING, "Unable to import the project plan", e);
            return failure(new SDResourceBundle().getString("sdp.project.import.failed"));
        }
    }

    /**
     * Writes to the response the project's additional fields that the plan's own fields can be
     * mapped to: {"status": "success", "additional_fields": [{"name", "api_name", "type"}]}, or
     * the licence failure.
     */
    public Object getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) {
        // The answer is built first so that it can be both written to the response and returned.
        JSONObject answer;
        if (!ServiceDeskUtil.getInstance().isModuleEnabled(PROJECT_MODULE)) {
            answer = failure(new SDResourceBundle().getString("sdp.project.license.error"));
        } else {
            answer = new JSONObject().put("status", "success").put("additional_fields", getProjectAdditionalFields());
        }
        try {
            // Write errors are only logged; the answer is still returned to the caller.
            response.setContentType("application/json;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.print(answer.toString());
            out.flush();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to write the project's additional fields", e);
        }
        return answer;
    }

    private JSONArray getProjectAdditionalFields() {
        JSONArray fields = new JSONArray();
        try {
            // Selects every ColumnAliases column, joined on CATEGORY_ID to EntityCategories, for
            // the category named "project".
            SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            query.addJoin(new Join("ColumnAliases", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "project", 0, false));
            DataObject aliasDO = DataAccessUtil.getInstance().get(query);
            // A result without the ColumnAliases table gives an empty array.
            Iterator rows = aliasDO.containsTable("ColumnAliases") ? aliasDO.getRows("ColumnAliases") : null;
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // Null columns become JSONObject.NULL, so every entry keeps all three keys.
                fields.put(new JSONObject().put("name", row.get("ALIASNAME") == null ? JSONObject.NULL : row.get("ALIASNAME"))
                        .put("api_name", row.get("API_NAME") == null ? JSONObject.NULL : row.get("API_NAME"))
                        .put("type", row.get("FIELD_TYPE") == null ? JSONObject.NULL : row.get("FIELD_TYPE")));
            }
        } catch (Exception e) {
            // After a read error the fields collected so far, possibly none, are still returned.
            logger.log(Level.WARNING, "Unable to read the project's additional fields", e);
        }
        return fields;
    }

    /**
     * Failure answers carry the status and the message.
     */
    private static JSONObject failure(String message) {
        return new JSONObject().put("status", "failure").put("msg", message);
    }
}
