/*
 * Reads and copies checklists for requests. Template checklists come from
 * RequestTemplateToChecklist joined to ChecklistDefinition, in ORDERID order.
 * copyChecklistGroupDetails gives a request its own ModuleChecklist rows, each linked by a
 * WorkOrderToChecklist row and set to the "Not Verified" status. removeTemplateChecklists deletes
 * earlier copies when the template is replaced. getNotificationContentForChecklist renders a
 * request's checklists and their status names as an HTML list for notifications.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Checklists. Templates list the checklists a new request gets (RequestTemplateToChecklist ->
 * ChecklistDefinition); a request's own checklists are ModuleChecklist rows mapped by
 * WorkOrderToChecklist, each with a status (ChecklistStatus, "Not Verified" until checked).
 */
public class ChecklistUtil {

    /**
     * Lazily created singleton; the static methods reach it through getInstance for the status
     * lookup.
     */
    private static ChecklistUtil instance = null;

    private ChecklistUtil() {
    }

    public static synchronized ChecklistUtil getInstance() {
        if (instance == null) {
            instance = new ChecklistUtil();
        }
        return instance;
    }

    public Long getNotVerifiedStatusId() throws Exception {
        // The status is found by its name, so renaming the "Not Verified" row makes this return
        // null.
        DataObject statusDO = DataAccessUtil.getInstance().get("ChecklistStatus", new Criteria(Column.getColumn("ChecklistStatus", "NAME"), "Not Verified", 0, false));
        // With no matching status the result is null, and the copies below are then stored with a
        // null STATUSID.
        return statusDO.containsTable("ChecklistStatus") ? (Long) statusDO.getFirstValue("ChecklistStatus", "STATUSID") : null;
    }

    public JSONArray getTemplateChecklists(Long templateId) throws Exception {
        // The Long overload never includes descriptions.
        return getTemplateChecklists(templateId, false);
    }

    /**
     * The checklists of the template in their order, each {"id", "name"} and, withDescription,
     * "description"; empty for a template without checklists.
     */
    public JSONArray getTemplateChecklists(Object templateId, boolean withDescription) throws Exception {
        JSONArray checklists = new JSONArray();
        // A null template gives an empty array without querying.
        if (templateId == null) {
            return checklists;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplateToChecklist"));
        query.addJoin(new Join("RequestTemplateToChecklist", "ChecklistDefinition", new String[]{"CHECKLISTDEFID"}, new String[]{"CHECKLISTDEFID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RequestTemplateToChecklist", "*"));
        query.addSelectColumn(Column.getColumn("ChecklistDefinition", "*"));
        // The template id is turned into a Long through its text, so a non-numeric value throws
        // NumberFormatException.
        query.setCriteria(new Criteria(Column.getColumn("RequestTemplateToChecklist", "TEMPLATEID"), Long.valueOf(templateId.toString()), 0));
        // Ascending ORDERID sets the order of the returned array.
        query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplateToChecklist", "ORDERID"), true));
        DataObject checklistDO = DataAccessUtil.getInstance().get(query);
        if (!checklistDO.containsTable("RequestTemplateToChecklist")) {
            return checklists;
        }
        Iterator mappings = checklistDO.getRows("RequestTemplateToChecklist");
        while (mappings.hasNext()) {
            Row mapping = (Row) mappings.next();
            // The definition is taken from the rows the join already loaded.
            Row definition = checklistDO.getRow("ChecklistDefinition", new Criteria(Column.getColumn("ChecklistDefinition", "CHECKLISTDEFID"), mapping.get("CHECKLISTDEFID"), 0));
            // A mapping without a loaded definition is skipped, so the array can be shorter than
            // the mapping rows.
            if (definition == null) {
                continue;
            }
            JSONObject checklist = new JSONObject().put("id", definition.get("CHECKLISTDEFID")).put("name", definition.get("NAME"));
            if (withDescription) {
                // JSONObject.NULL keeps the "description" key present even when the column is
                // null, unlike put with a plain null.
                checklist.put("description", definition.get("DESCRIPTION") == null ? JSONObject.NULL : definition.get("DESCRIPTION"));
            }
            checklists.put(checklist);
        }
        return checklists;
    }

    /**
     * Gives the request its own copy of each checklist of checklistDefIds (checklists of its
     * template), not verified. With replaceExisting (the template of the request changed) the
     * request's earlier template checklists are removed first.
     */
    public static void copyChecklistGroupDetails(Long woId, Object templateId, Object sourceRequestId, boolean replaceExisting, ArrayList checklistDefIds) throws Exception {
        // Removal runs before the empty-list check, so replaceExisting with no new ids still
        // clears the old template checklists.
        if (replaceExisting) {
            removeTemplateChecklists(woId);
        }
        if (checklistDefIds == null || checklistDefIds.isEmpty()) {
            return;
        }
        // All requested definitions are read in one query; each is then looked up in this result
        // by id.
        DataObject definitionDO = DataAccessUtil.getInstance().get("ChecklistDefinition", new Criteria(Column.getColumn("ChecklistDefinition", "CHECKLISTDEFID"), checklistDefIds.toArray(), 8));
        if (!definitionDO.containsTable("ChecklistDefinition")) {
            return;
        }
        // The status is read once for the whole batch rather than once per checklist.
        Long notVerified = getInstance().getNotVerifiedStatusId();
        DataObject checklistDO = DataAccessUtil.getInstance().constructDataObject();
        // Copies follow the order of checklistDefIds. An id with no definition is skipped, and an
        // id listed twice gives two copies.
        for (Object defId : checklistDefIds) {
            Row definition = definitionDO.getRow("ChecklistDefinition", new Criteria(Column.getColumn("ChecklistDefinition", "CHECKLISTDEFID"), Long.valueOf(defId.toString()), 0));
            if (definition == null) {
                continue;
            }
            Row checklistRow = new Row("ModuleChecklist");
            checklistRow.set("CHECKLISTDEFID", definition.get("CHECKLISTDEFID"));
            checklistRow.set("NAME", definition.get("NAME"));
            checklistRow.set("DESCRIPTION", definition.get("DESCRIPTION"));
            checklistRow.set("STATUSID", notVerified);
            checklistDO.addRow(checklistRow);
            Row mapRow = new Row("WorkOrderToChecklist");
            mapRow.set("WORKORDERID", woId);
            // The mapping row takes the CHECKLISTID of the ModuleChecklist row created just above;
            // both go in the same DataObject and are added together.
            mapRow.set("CHECKLISTID", checklistRow.get("CHECKLISTID"));
            checklistDO.addRow(mapRow);
        }
        // Nothing is written when every id was skipped.
        if (!checklistDO.isEmpty()) {
            DataAccessUtil.getInstance().add(checklistDO);
        }
    }

    /**
     * Deletes the request's checklists chosen by the criteria on WORKORDERID and CHECKLISTDEFID,
     * together with their mapping rows.
     */
    private static void removeTemplateChecklists(Long woId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
        query.addJoin(new Join("WorkOrderToChecklist", "ModuleChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
        query.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), woId, 0)
                .and(new Criteria(Column.getColumn("ModuleChecklist", "CHECKLISTDEFID"), null, 1)));
        DataObject checklistDO = DataAccessUtil.getInstance().get(query);
        if (!checklistDO.containsTable("ModuleChecklist")) {
            return;
        }
        // The ids are collected first so both tables can be deleted by the same id list.
        ArrayList<Long> checklistIds = new ArrayList<>();
        Iterator rows = checklistDO.getRows("ModuleChecklist");
        while (rows.hasNext()) {
            checklistIds.add((Long) ((Row) rows.next()).get("CHECKLISTID"));
        }
        // The mapping rows are deleted before the ModuleChecklist rows they point to.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderToChecklist", "CHECKLISTID"), checklistIds.toArray(), 8));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ModuleChecklist", "CHECKLISTID"), checklistIds.toArray(), 8));
    }

    /**
     * The checklists of the request with their status for a notification, as an HTML list; empty
     * when it has none. encode escapes the names for HTML.
     */
    public static String getNotificationContentForChecklist(String module, Object entityId, boolean encode) throws Exception {
        // Only the "requests" module has checklists here; any other module, or a null id, gives
        // "".
        if (!"requests".equals(module) || entityId == null) {
            return "";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
        query.addJoin(new Join("WorkOrderToChecklist", "ModuleChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, Join.INNER_JOIN));
        // The left join keeps a checklist whose status row is missing; it is then listed without a
        // status.
        query.addJoin(new Join("ModuleChecklist", "ChecklistStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
        query.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
        query.addSelectColumn(Column.getColumn("ChecklistStatus", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), Long.valueOf(entityId.toString()), 0));
        // Ascending CHECKLISTID lists the checklists in the order they were created.
        query.addSortColumn(new SortColumn(Column.getColumn("ModuleChecklist", "CHECKLISTID"), true));
        DataObject checklistDO = DataAccessUtil.getInstance().get(query);
        if (!checklistDO.containsTable("ModuleChecklist")) {
            return "";
        }
        StringBuilder content = new StringBuilder("<ul>");
        Iterator rows = checklistDO.getRows("ModuleChecklist");
        while (rows.hasNext()) {
            Row checklist = (Row) rows.next();
            // A null STATUSID skips the lookup, and the checklist is shown with its name alone.
            Row status = checklist.get("STATUSID") == null ? null : checklistDO.getRow("ChecklistStatus", new Criteria(Column.getColumn("ChecklistStatus", "STATUSID"), checklist.get("STATUSID"), 0));
            // A null name is shown as the text "null", since String.valueOf is used.
            String name = String.valueOf(checklist.get("NAME"));
            String statusName = status != null ? String.valueOf(status.get("NAME")) : "";
            // Without encode the names go into the HTML as they are.
            if (encode) {
                name = APIFrameworkUtil.encodeHTML(name);
                statusName = APIFrameworkUtil.encodeHTML(statusName);
            }
            content.append("<li>").append(name);
            // The " : status" part is added only when a status name exists, e.g. <li>Backup : Not
            // Verified</li> or <li>Backup</li>.
            if (!statusName.isEmpty()) {
                content.append(" : ").append(statusName);
            }
            content.append("</li>");
        }
        return content.append("</ul>").toString();
    }
}
