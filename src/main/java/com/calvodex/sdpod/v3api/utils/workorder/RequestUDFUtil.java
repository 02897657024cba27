/*
 * Turns the request entity's dynamic fields held under udf_fields into table lists, query columns,
 * display-name maps and history diffs. Every public method starts from getRequestUDFs, which never
 * returns null, so an absent holder gives no tables, no columns and an empty mapping. Fields in
 * the "resources" group count as service fields and all others as incident fields; getUDFTableList
 * and getUDFNameMappingJson both split on that rule. handleMultiSelectHistory normalises each side
 * through getValues before comparing, so only a real change in the set of values produces a diff
 * row.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Additional fields of requests: the dynamic fields of the request entity's "udf_fields", each
 * stored in a column of a table joined to WorkOrder by WORKORDERID.
 */
public class RequestUDFUtil {

    private static RequestUDFUtil instance = null;

    private RequestUDFUtil() {
    }

    /**
     * Synchronized so that two first callers cannot both see null and build separate instances;
     * the instance holds no state of its own.
     */
    public static synchronized RequestUDFUtil getInstance() {
        if (instance == null) {
            instance = new RequestUDFUtil();
        }
        return instance;
    }

    /**
     * The map is keyed by field name, and those keys are what the template checks in
     * appendUDFColumns and getUDFNameMappingJson look up. A missing holder or a null result from
     * UDFValueHandler both become an empty LinkedHashMap, so callers iterate without null checks.
     */
    private static Map<String, Field> getRequestUDFs() {
        Field holder = EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields");
        Map<String, Field> fields = holder != null ? UDFValueHandler.getDynamicFields(holder) : null;
        return fields != null ? fields : new LinkedHashMap<>();
    }

    /**
     * Only a DynamicField can be a service field; a plain Field always counts as an incident
     * field. The group is matched case-insensitively.
     */
    private static boolean isServiceField(Field field) {
        return field instanceof DynamicField && "resources".equalsIgnoreCase(((DynamicField) field).getFieldGroup());
    }

    /**
     * The tables of the requests' additional fields: those of incident fields (withIncidentFields)
     * and of service fields (withServiceFields). Archived requests keep no additional fields here,
     * so fromArchive gives none; withCommonFields keeps the tables shared by both kinds.
     */
    public List<String> getUDFTableList(Boolean withIncidentFields, Boolean fromArchive, boolean withCommonFields, boolean withServiceFields) {
        // A TreeSet sorts the tables by name and merges duplicates; the archive case returns it
        // empty, as an empty list rather than null.
        Set<String> tables = new TreeSet<>();
        if (Boolean.TRUE.equals(fromArchive)) {
            return new ArrayList<>(tables);
        }
        Set<String> serviceTables = new HashSet<>();
        Set<String> incidentTables = new HashSet<>();
        // Fields without a table are skipped. One table can land in both sets when it holds
        // service and incident fields alike, and that overlap is what "common" means below.
        for (Field field : getRequestUDFs().values()) {
            if (field.getTableName() == null) {
                continue;
            }
            (isServiceField(field) ? serviceTables : incidentTables).add(field.getTableName());
        }
        for (String table : incidentTables) {
            boolean common = serviceTables.contains(table);
            // withIncidentFields is a Boolean, so null counts as false here. Example: incident
            // tables {A, B}, service tables {B, C}, withIncidentFields true, withServiceFields
            // false, withCommonFields false: A is added, B is skipped as common, the second loop
            // adds nothing, result [A].
            if (Boolean.TRUE.equals(withIncidentFields) && (!common || withCommonFields)) {
                tables.add(table);
            }
        }
        for (String table : serviceTables) {
            boolean common = incidentTables.contains(table);
            if (withServiceFields && (!common || withCommonFields)) {
                tables.add(table);
            }
        }
        return new ArrayList<>(tables);
    }

    /**
     * Tables whose additional fields may be columns of the request list.
     */
    public List<String> getTablesallowedForListView() {
        // Every widening flag is on, so every table found for incident or service fields is
        // returned, shared ones included.
        return getUDFTableList(Boolean.TRUE, Boolean.FALSE, true, true);
    }

    /**
     * Adds the additional fields of the template (all of them without a template) to the query
     * on WorkOrder; gives the fields added per table.
     */
    public HashMap<String, ArrayList<Field>> appendUDFColumns(SelectQueryImpl query, Long templateId) throws Exception {
        HashMap<String, ArrayList<Field>> tableFields = new HashMap<>();
        // Field visibility is read for the "view" layout as "Technician"; without a template this
        // stays null and no field is filtered by it.
        JSONObject templateFields = templateId != null ? WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician") : null;
        for (Map.Entry<String, Field> entry : getRequestUDFs().entrySet()) {
            Field field = entry.getValue();
            // A field needs both a table and a column to be selected; with a template, fields
            // absent from its JSON are left out.
            if (field.getTableName() == null || field.getColumnName() == null || (templateFields != null && !templateFields.has(entry.getKey()))) {
                continue;
            }
            // The first field of a table creates its list and, unless the table is WorkOrder
            // itself, adds exactly one LEFT JOIN on WORKORDERID plus that table's WORKORDERID
            // column; later fields of the table reuse the join. A request with no row in the table
            // still comes back. The join starts from WorkOrder, so the query must already contain
            // that table.
            if (!tableFields.containsKey(field.getTableName())) {
                tableFields.put(field.getTableName(), new ArrayList<>());
                if (!"WorkOrder".equalsIgnoreCase(field.getTableName())) {
                    query.addJoin(new Join("WorkOrder", field.getTableName(), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
                    query.addSelectColumn(Column.getColumn(field.getTableName(), "WORKORDERID"));
                }
            }
            tableFields.get(field.getTableName()).add(field);
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
        }
        return tableFields;
    }

    /**
     * The name of the option (a record of the field's pick list entity).
     */
    public String getDisplayValueForOption(Entity optionEntity, Long optionId) throws Exception {
        if (optionId == null) {
            return null;
        }
        // A null id returns null without a lookup; otherwise the option's partial data is fetched
        // and its "name" returned, or null when it has none.
        return APIFrameworkUtil.getRefEntityPartialData(optionEntity, optionId).optString("name", null);
    }

    /**
     * Display names of the additional fields, keyed by field name: those of the template when
     * templateOnly and a template is given, else all incident fields (or, for a service
     * template, all fields).
     */
    public Object getUDFNameMappingJson(boolean templateOnly, boolean isServiceTemplate, Long templateId) throws Exception {
        JSONObject mapping = new JSONObject();
        // The template is consulted only when templateOnly is set; otherwise templateFields stays
        // null whatever templateId is.
        JSONObject templateFields = templateOnly && templateId != null ? WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician") : null;
        for (Map.Entry<String, Field> entry : getRequestUDFs().entrySet()) {
            Field field = entry.getValue();
            if (templateFields != null && !templateFields.has(entry.getKey())) {
                continue;
            }
            // Without a template filter, service fields are dropped unless the caller marks the
            // template as a service one.
            if (templateFields == null && !isServiceTemplate && isServiceField(field)) {
                continue;
            }
            JSONObject attributes = field instanceof DynamicField ? ((DynamicField) field).getAdditionalAttributes() : null;
            // A DynamicField's display_name attribute wins over the display key; when both are
            // missing the field name itself is the value.
            String displayName = attributes != null && attributes.has("display_name") ? attributes.getString("display_name") : field.getDisplayKey();
            mapping.put(entry.getKey(), displayName == null ? entry.getKey() : displayName);
        }
        return mapping;
    }

    /**
     * History of a multi-select additional field: when its values differ between the old and new
     * rows, a diff row (values joined by ";") is added to the first history row of historyDO.
     */
    public static void handleMultiSelectHistory(Field field, DataObject oldDO, DataObject newDO, DataObject historyDO) throws Exception {
        String oldValues = getValues(field, oldDO);
        String newValues = getValues(field, newDO);
        // Both sides are already normalised, so old "b;a" and new "a; b" compare equal and nothing
        // is written. Without a WorkOrderHistory table in historyDO no diff is recorded.
        if (oldValues.equals(newValues) || historyDO == null || !historyDO.containsTable("WorkOrderHistory")) {
            return;
        }
        Row diffRow = new Row("WorkOrderHistoryDiff");
        // The diff always hangs off the first WorkOrderHistory row; the row is only added to
        // historyDO here, and saving historyDO is the caller's step.
        diffRow.set("HISTORYID", historyDO.getFirstValue("WorkOrderHistory", "HISTORYID"));
        diffRow.set("COLUMNNAME", field.getDisplayKey());
        diffRow.set("PREV_VALUE", oldValues);
        diffRow.set("CURRENT_VALUE", newValues);
        historyDO.addRow(diffRow);
    }

    /**
     * Collects values from every row of the field's table, splits each on ";", trims, drops empty
     * parts, and keeps them sorted and unique. Example: rows "b;a" and "a; c" give "a;b;c". A null
     * data object or a missing table gives the empty string.
     */
    private static String getValues(Field field, DataObject dataObject) {
        TreeSet<String> values = new TreeSet<>();
        if (dataObject != null && field.getTableName() != null && dataObject.containsTable(field.getTableName())) {
            Iterator rows = dataObject.getRows(field.getTableName());
            while (rows.hasNext()) {
                Object value = ((Row) rows.next()).get(field.getColumnName());
                if (value == null) {
                    continue;
                }
                for (String part : value.toString().split(";")) {
                    if (!part.trim().isEmpty()) {
                        values.add(part.trim());
                    }
                }
            }
        }
        return String.join(";", values);
    }
}
