/*
 * Builds the v3 API view of a request template from its stored rows and its layout fields.
 * getTemplateAPI loads the rows through getReqTemplateDO, checks that the template kind matches
 * the form, then combines getDefaultValues and buildLayouts. Both of those call getOrderedFields,
 * which fetches the template's field map from WOTemplateUtil and sorts it by position.
 * getLayoutConf and getRequesterCanEditFields read that layout structure back.
 * getApprovalLevelDisplayName maps approval stages to level names. The handler keeps no state
 * beyond its lazily created singleton.
 */
package com.calvodex.servicedesk.template.request_templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;

/**
 * Request templates as the v3 API shows them: the template (RequestTemplate_List), the default
 * values it gives a request and its layouts.
 *
 * The fields of a template and their properties come from its layout (see WOTemplateUtil): a
 * field's "default_value", when present, is the value the template gives a request; the
 * template's default site, group and technician are its RequestTemplate_Fields row. The names of
 * the template's approval levels are TemplateApprovalLevels rows (TEMPLATEID, STAGEID,
 * LEVELNAME).
 */
public class RequestTemplateAPIHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

    public static final String TECHNICIAN_LAYOUT = "technician_layout";
    public static final String REQUESTER_LAYOUT = "requester_layout";

    /**
     * Created on the first getInstance call; the synchronized accessor keeps two threads from
     * creating separate instances.
     */
    private static RequestTemplateAPIHandler handler = null;

    private RequestTemplateAPIHandler() {
    }

    public static synchronized RequestTemplateAPIHandler getInstance() {
        if (handler == null) {
            handler = new RequestTemplateAPIHandler();
        }
        return handler;
    }

    /** The template's rows: RequestTemplate_List, RequestTemplate_Fields and Template_Customization. */
    public DataObject getReqTemplateDO(Long templateId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        DataObject templateDO = DataAccessUtil.getInstance().get(query);
        // The fields and customization rows are fetched only when the template exists, so an
        // unknown id returns a DataObject without any of the three tables.
        if (templateDO.containsTable("RequestTemplate_List")) {
            templateDO.append(DataAccessUtil.getInstance().get("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0)));
            templateDO.append(DataAccessUtil.getInstance().get("Template_Customization", new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), templateId, 0)));
        }
        return templateDO;
    }

    /**
     * Names of the template's approval levels, level number to name; from the given DataObject
     * when it holds TemplateApprovalLevels rows, else read.
     */
    public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, Object templateApproversDO) {
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        if (templateId == null) {
            return names;
        }
        try {
            // A passed DataObject is used only when it already holds TemplateApprovalLevels rows;
            // anything else, including null, triggers a fresh read filtered by template id.
            DataObject levelDO = templateApproversDO instanceof DataObject && ((DataObject) templateApproversDO).containsTable("TemplateApprovalLevels")
                    ? (DataObject) templateApproversDO
                    : DataAccessUtil.getInstance().get("TemplateApprovalLevels", new Criteria(Column.getColumn("TemplateApprovalLevels", "TEMPLATEID"), templateId, 0));
            Iterator rows = levelDO.containsTable("TemplateApprovalLevels") ? levelDO.getRows("TemplateApprovalLevels") : null;
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                Object stage = row.get("STAGEID");
                Object name = row.get("LEVELNAME");
                // The TEMPLATEID check drops rows of other templates that a caller-supplied
                // DataObject may hold. Rows lacking a stage or name are skipped, and a later row
                // for the same stage overwrites an earlier one. For example, rows (1, "Manager")
                // and (2, "Finance") give {1=Manager, 2=Finance}.
                if (stage != null && name != null && templateId.equals(row.get("TEMPLATEID"))) {
                    // The stage is parsed from its text, so a non-integer stage throws and the
                    // catch below returns the levels collected so far.
                    names.put(Integer.valueOf(stage.toString()), name.toString());
                }
            }
        } catch (Exception e) {
            // Failures are logged and the partly filled map is returned, never null.
            logger.log(Level.WARNING, "Unable to read the approval levels of template " + templateId, e);
        }
        return names;
    }

    /** The sections of the named layout ("technician_layout" / "requester_layout"); empty when absent. */
    public JSONArray getLayoutConf(JSONArray layouts, String layoutName) {
        for (int i = 0; layouts != null && i < layouts.length(); i++) {
            JSONObject layout = layouts.optJSONObject(i);
            // Only the first layout with the matching name counts; a null layout name matches
            // nothing.
            if (layout != null && layoutName != null && layoutName.equals(layout.optString("name"))) {
                JSONArray sections = layout.optJSONArray("sections");
                return sections == null ? new JSONArray() : sections;
            }
        }
        // A fresh empty array rather than null, so callers can iterate without checks.
        return new JSONArray();
    }

    /**
     * Names of the fields requesters may edit: of a template (its id) or of layout sections
     * (or a plain array of fields).
     */
    public ArrayList<String> getRequesterCanEditFields(Object templateOrLayout) {
        ArrayList<String> fields = new ArrayList<String>();
        JSONArray sections;
        // A JSONArray is taken as sections or plain fields. Any other non-null value is parsed as
        // a template id from its text, so non-numeric text throws NumberFormatException.
        if (templateOrLayout instanceof JSONArray) {
            sections = (JSONArray) templateOrLayout;
        } else if (templateOrLayout != null) {
            Long templateId = Long.valueOf(templateOrLayout.toString());
            // For a template id, the technician layout is read because it lists every field
            // together with its requester_can_edit flag.
            sections = getLayoutConf(buildLayouts(templateId), TECHNICIAN_LAYOUT);
        } else {
            return fields;
        }
        for (int i = 0; i < sections.length(); i++) {
            JSONObject entry = sections.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            JSONArray sectionFields = entry.optJSONArray("fields");
            // An entry without a "fields" array is treated as a field itself, which is how a plain
            // array of fields is accepted.
            if (sectionFields == null) {
                if (entry.optBoolean("requester_can_edit", false) && entry.has("name")) {
                    fields.add(entry.getString("name"));
                }
                continue;
            }
            for (int f = 0; f < sectionFields.length(); f++) {
                JSONObject field = sectionFields.optJSONObject(f);
                // Only fields whose flag is true and that carry a name are listed; a missing flag
                // counts as false.
                if (field != null && field.optBoolean("requester_can_edit", false) && field.has("name")) {
                    fields.add(field.getString("name"));
                }
            }
        }
        return fields;
    }

    /**
     * The template as the API shows it: {"request_templates": {"id", "name", "is_service_template",
     * "status", "request": {default values}, "layouts": [...]}}. A template that does not exist,
     * or is not of the form's kind, gives an empty object.
     */
    public JSONObject getTemplateAPI(RequestTemplateForm form, Long templateId, Object userId, String action) throws Exception {
        JSONObject result = new JSONObject();
        if (templateId == null) {
            return result;
        }
        DataObject templateDO = getReqTemplateDO(templateId);
        if (!templateDO.containsTable("RequestTemplate_List")) {
            logger.log(Level.INFO, "Request template {0} not found", templateId);
            return result;
        }
        Row templateRow = templateDO.getFirstRow("RequestTemplate_List");
        // Boolean.TRUE.equals treats a null or non-Boolean IS_CATALOG_TEMPLATE as an incident
        // template.
        boolean isService = Boolean.TRUE.equals(templateRow.get("IS_CATALOG_TEMPLATE"));
        // A null form accepts either kind. Otherwise an incident form rejects a catalog template
        // and a service form rejects an incident template, and both cases give an empty object.
        if (form != null && form.isServiceTemplate() != isService) {
            logger.log(Level.INFO, "Template {0} is not of the kind asked for", templateId);
            return result;
        }
        JSONObject template = new JSONObject();
        template.put("id", templateId);
        // Null columns are written as JSON null, so the "name" and "status" keys are always
        // present.
        template.put("name", templateRow.get("TEMPLATENAME") == null ? JSONObject.NULL : templateRow.get("TEMPLATENAME"));
        template.put("is_service_template", isService);
        template.put("status", templateRow.get("STATUS") == null ? JSONObject.NULL : templateRow.get("STATUS"));
        template.put("request", getDefaultValues(templateId, templateDO));
        // buildLayouts and getDefaultValues each call getOrderedFields, so the field map is read
        // once for each.
        template.put("layouts", buildLayouts(templateId));
        result.put("request_templates", template);
        return result;
    }

    /** The template's fields in layout order: name and properties. */
    private List<JSONObject> getOrderedFields(Long templateId) {
        List<JSONObject> fields = new ArrayList<JSONObject>();
        // Each key of the returned map is a field name, and its value is that field's property
        // object.
        JSONObject fieldMap = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, null, "view", "Technician");
        if (fieldMap == null) {
            return fields;
        }
        for (String name : fieldMap.keySet()) {
            // udf_fields and any non-object entries are skipped, so additional fields appear only
            // when the map lists them at top level under their own udf_ names.
            if ("udf_fields".equals(name) || !(fieldMap.get(name) instanceof JSONObject)) {
                continue;
            }
            // The properties are copied by reparsing, so adding "name" leaves the map
            // WOTemplateUtil returned unchanged.
            JSONObject field = new JSONObject(fieldMap.getJSONObject(name).toString());
            field.put("name", name);
            fields.add(field);
        }
        // Fields without a position sort last, and Collections.sort is stable, so ties keep map
        // iteration order; for example, positions 3, none and 1 order as 1, 3, none.
        Collections.sort(fields, (a, b) -> Integer.compare(a.optInt("position", Integer.MAX_VALUE), b.optInt("position", Integer.MAX_VALUE)));
        return fields;
    }

    /** The technician layout (every field) and the requester layout (fields requesters see). */
    private JSONArray buildLayouts(Long templateId) {
        JSONArray technicianFields = new JSONArray();
        JSONArray requesterFields = new JSONArray();
        for (JSONObject field : getOrderedFields(templateId)) {
            JSONObject entry = new JSONObject();
            entry.put("name", field.getString("name"));
            entry.put("mandatory", field.optBoolean("mandatory", false));
            // requester_can_view defaults to true while requester_can_edit defaults to false, so a
            // field with no flags is visible to requesters but not editable by them.
            entry.put("requester_can_view", field.optBoolean("requester_can_view", true));
            entry.put("requester_can_edit", field.optBoolean("requester_can_edit", false));
            technicianFields.put(entry);
            if (entry.getBoolean("requester_can_view")) {
                // The same entry object goes into both arrays, so both layouts share it.
                requesterFields.put(entry);
            }
        }
        JSONArray layouts = new JSONArray();
        // Each layout has a single section named default_section that holds all of its fields.
        layouts.put(new JSONObject().put("name", TECHNICIAN_LAYOUT).put("sections", new JSONArray().put(new JSONObject().put("name", "default_section").put("fields", technicianFields))));
        layouts.put(new JSONObject().put("name", REQUESTER_LAYOUT).put("sections", new JSONArray().put(new JSONObject().put("name", "default_section").put("fields", requesterFields))));
        return layouts;
    }

    /**
     * The values the template gives a request: each field's "default_value" (additional fields
     * under "udf_fields", description and resolution as {"content"}) and the template's site,
     * group and technician.
     */
    private JSONObject getDefaultValues(Long templateId, DataObject templateDO) throws Exception {
        JSONObject request = new JSONObject();
        JSONObject udfFields = new JSONObject();
        for (JSONObject field : getOrderedFields(templateId)) {
            // Fields with no default, or an explicit JSON null default, are left out of the
            // request.
            if (!field.has("default_value") || field.isNull("default_value")) {
                continue;
            }
            String name = field.getString("name");
            Object value = field.get("default_value");
            // Names beginning with udf_ are gathered under udf_fields instead of the top level.
            if (name.startsWith("udf_")) {
                udfFields.put(name, value);
            } else if (("description".equals(name) || "resolution".equals(name)) && !(value instanceof JSONObject)) {
                request.put(name, new JSONObject().put("content", value.toString()));
            } else {
                request.put(name, value);
            }
        }
        // udf_fields is added only when at least one additional field had a default.
        if (udfFields.length() > 0) {
            request.put("udf_fields", udfFields);
        }
        // Site, group and technician from RequestTemplate_Fields only fill keys that the field
        // defaults did not already set.
        if (templateDO.containsTable("RequestTemplate_Fields")) {
            Row fieldsRow = templateDO.getFirstRow("RequestTemplate_Fields");
            putReference(request, "site", fieldsRow.get("SITEID"));
            putReference(request, "group", fieldsRow.get("GROUPID"));
            putReference(request, "technician", fieldsRow.get("TECHNICIANID"));
        }
        return request;
    }

    private static void putReference(JSONObject request, String name, Object id) {
        // Null ids are skipped and an existing value is never overwritten; ids are written as
        // text, so 301 becomes {"id":"301"}.
        if (id != null && !request.has(name)) {
            request.put(name, new JSONObject().put("id", id.toString()));
        }
    }
}
