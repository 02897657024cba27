/*
 * Reads request templates and their layouts, and turns a layout into the views callers need: a
 * JSON of fields filtered for requesters, a set of field names, a visibility check for list
 * columns, and FieldDetail lists with columns, positions, types and pick-list values. Every view
 * goes through getLayoutFields, which parses the stored CUSTOM_JSON or, when none is stored or it
 * does not parse, builds the standard layout from DEFAULT_FIELDS and the additional request
 * fields. When no template is given, the views fall back to getDefaultTemplateID. Additional
 * fields are keyed by names from getDynamicFieldName, so layout keys, getUDFIds and the clean-up
 * methods must all use that same naming. The clean-up methods rewrite stored layouts when groups,
 * additional fields or template fields go away. Database errors are logged and give null, empty or
 * standard results rather than exceptions.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

/**
 * Request templates (RequestTemplate_List) and their layout. The layout of a template is the
 * JSON of its Template_Customization row (CUSTOM_JSON): API field name to the field's
 * properties (position, mandatory, requester_can_view, requester_can_edit), the additional
 * fields under "udf_fields", and optional "rules" and "options". A template without a layout
 * shows the standard request fields and every additional field of requests.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Created lazily by getInstance and shared by all callers; the class keeps no per-instance
     * state.
     */
    private static WOTemplateUtil woTemplateUtil = null;

    /** Standard fields of a request form in their order, with whether requesters may edit them. */
    private static final Object[][] DEFAULT_FIELDS = {
        {"subject", true, true}, {"description", true, false}, {"requester", true, false}, {"category", true, false},
        {"subcategory", true, false}, {"item", true, false}, {"status", false, false}, {"priority", true, false},
        {"mode", false, false}, {"level", false, false}, {"impact", true, false}, {"urgency", true, false},
        {"request_type", true, false}, {"site", true, false}, {"group", false, false}, {"technician", false, false},
        {"due_by_time", false, false}, {"resolution", false, false}
    };

    /** Request table column of the fields whose column is not in the template column map. */
    private static final Map<String, String> REQUEST_COLUMNS = new HashMap<String, String>();

    static {
        // Used by buildFieldDetails: first when request columns are wanted, and otherwise only for
        // fields the template column map lacks, e.g. technician becomes OWNERID.
        REQUEST_COLUMNS.put("technician", "OWNERID");
        REQUEST_COLUMNS.put("group", "QUEUEID");
        REQUEST_COLUMNS.put("requester", "REQUESTERID");
        REQUEST_COLUMNS.put("due_by_time", "DUEBYTIME");
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized WOTemplateUtil getInstance() {
        if (woTemplateUtil == null) {
            woTemplateUtil = new WOTemplateUtil();
        }
        return woTemplateUtil;
    }

    // ------------------------------------------------------------------ templates

    /**
     * The default request template: the first template made that is neither a service
     * template nor deleted.
     */
    public Long getDefaultTemplateID() {
        try {
            // Both placeholders take FALSE: the first for ISDELETED, the second for
            // IS_CATALOG_TEMPLATE, where NULL also counts as not a service template. No match or a
            // failed query gives null.
            return HdServiceDeskUtil.toLong(HdServiceDeskUtil.queryValue("SELECT MIN(TEMPLATEID) FROM RequestTemplate_List WHERE ISDELETED = ? AND (IS_CATALOG_TEMPLATE = ? OR IS_CATALOG_TEMPLATE IS NULL)", Boolean.FALSE, Boolean.FALSE));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the default request template", e);
            return null;
        }
    }

    public Long getTemplateForWorkOrder(String workOrderId) {
        try {
            // Long.valueOf throws for a non-numeric id, and the catch below turns that into null,
            // as for a missing request.
            return HdServiceDeskUtil.toLong(DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(workOrderId), 0), "TEMPLATEID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the template of request " + workOrderId, e);
            return null;
        }
    }

    public Long getTemplateId(Object templateName) {
        try {
            // Matches the name exactly (comparator 0); a failed read is logged and gives null.
            return HdServiceDeskUtil.toLong(DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0), "TEMPLATEID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading template " + templateName, e);
            return null;
        }
    }

    public String getTemplateName(Object templateId) {
        // An id that does not convert gives null without a query.
        Long id = HdServiceDeskUtil.toLong(templateId);
        if (id == null) {
            return null;
        }
        try {
            return (String) DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), id, 0), "TEMPLATENAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading template " + templateId, e);
            return null;
        }
    }

    public boolean isCatalogTemplate(Long templateId) {
        return HdServiceDeskUtil.toBoolean(getTemplateValue(templateId, "IS_CATALOG_TEMPLATE"));
    }

    /**
     * True for a template switched off (STATUS INACTIVE) or deleted.
     */
    public boolean isTemplateDisabled(long templateId) {
        // Reads the template once per column. STATUS is compared case-insensitively as text, so a
        // null or missing status is not INACTIVE.
        return "INACTIVE".equalsIgnoreCase(String.valueOf(getTemplateValue(templateId, "STATUS"))) || HdServiceDeskUtil.toBoolean(getTemplateValue(templateId, "ISDELETED"));
    }

    private Object getTemplateValue(Long templateId, String column) {
        // Shared by isCatalogTemplate and isTemplateDisabled; a null id, a missing row or a failed
        // read gives null.
        if (templateId == null) {
            return null;
        }
        try {
            return DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0), column);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading template " + templateId, e);
            return null;
        }
    }

    /**
     * Whether a service template offers software installation (layout option sw_install).
     */
    public Boolean isSwInstallEnabled(Long templateId) {
        // The standard layout has no "options", so without a stored layout this is false; options
        // without sw_install also give false. Each getLayout call reads the layout again.
        return getLayout(templateId).optJSONObject("options") != null && getLayout(templateId).getJSONObject("options").optBoolean("sw_install", false);
    }

    /**
     * Whether a service template offers running a script (layout option run_script).
     */
    public Boolean isRunScriptEnabled(Long templateId) {
        // Same test as isSwInstallEnabled on the run_script flag, also false when options or the
        // flag is absent.
        return getLayout(templateId).optJSONObject("options") != null && getLayout(templateId).getJSONObject("options").optBoolean("run_script", false);
    }

    // ------------------------------------------------------------------ layout

    /**
     * The stored layout of the template, else the standard layout.
     */
    private JSONObject getLayout(Long templateId) {
        String customJSON = null;
        if (templateId != null) {
            try {
                customJSON = (String) DBUtilities.getInstance().getResultObject("Template_Customization", new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), templateId, 0), "CUSTOM_JSON");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while reading the layout of template " + templateId, e);
            }
        }
        // A failed read, a missing row, blank text or unparseable JSON all end in the standard
        // layout, so callers never get null.
        if (customJSON != null && !customJSON.trim().isEmpty()) {
            try {
                return new JSONObject(customJSON);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "The layout of template " + templateId + " is not valid JSON", e);
            }
        }
        return getDefaultLayout();
    }

    private JSONObject getDefaultLayout() {
        // Worked values: subject gets position 0, mandatory true and requester_can_edit true;
        // description gets position 1, mandatory false and editable true; resolution ends at 17,
        // so the first additional field gets 18.
        JSONObject layout = new JSONObject();
        int position = 0;
        for (Object[] field : DEFAULT_FIELDS) {
            layout.put((String) field[0], new JSONObject().put("position", position++).put("mandatory", field[2]).put("requester_can_view", true).put("requester_can_edit", field[1]));
        }
        JSONObject udfFields = new JSONObject();
        try {
            // Only request aliases, in id order, take the positions after the standard fields. A
            // failed query leaves udf_fields empty or partial but keeps the standard fields.
            for (Object[] row : HdServiceDeskUtil.query("SELECT FIELD_TYPE, COLUMNALIASESID FROM ColumnAliases WHERE TABLENAME = ? ORDER BY COLUMNALIASESID", "WorkOrder_Fields")) {
                udfFields.put(getDynamicFieldName((String) row[0], row[1]), new JSONObject().put("position", position++).put("mandatory", false).put("requester_can_view", true).put("requester_can_edit", true));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the additional fields of requests", e);
        }
        layout.put("udf_fields", udfFields);
        return layout;
    }

    /**
     * Field name to properties of every field of the layout, additional fields included.
     */
    private Map<String, JSONObject> getLayoutFields(Long templateId) {
        JSONObject layout = getLayout(templateId);
        Map<String, JSONObject> fields = new LinkedHashMap<String, JSONObject>();
        // Skips the nested sections and any value that is not an object, so only field entries
        // become keys.
        for (String key : layout.keySet()) {
            if ("udf_fields".equals(key) || "rules".equals(key) || "options".equals(key) || !(layout.get(key) instanceof JSONObject)) {
                continue;
            }
            fields.put(key, layout.getJSONObject(key));
        }
        JSONObject udfFields = layout.optJSONObject("udf_fields");
        if (udfFields != null) {
            // Additional fields come after the top-level ones; a name present in both keeps the
            // udf_fields properties.
            for (String key : udfFields.keySet()) {
                fields.put(key, udfFields.getJSONObject(key));
            }
        }
        return fields;
    }

    private static boolean isRequester(Object userType) {
        return "Requester".equalsIgnoreCase(String.valueOf(userType));
    }

    /**
     * The template's fields, API name to properties, additional fields also under "udf_fields".
     * For a requester adding or editing only the fields requesters may edit.
     */
    public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode, Object userType) {
        // Only add and edit narrow the fields; a requester in view or any other mode gets every
        // field.
        boolean requesterEdit = isRequester(userType) && ("add".equals(mode) || "edit".equals(mode));
        JSONObject result = new JSONObject();
        JSONObject udfFields = new JSONObject();
        // A null template means the default template; if that is also null, getLayout gives the
        // standard layout.
        Long id = templateId != null ? templateId : getDefaultTemplateID();
        for (Map.Entry<String, JSONObject> entry : getLayoutFields(id).entrySet()) {
            JSONObject properties = entry.getValue();
            // A field without requester_can_edit counts as not editable for requesters.
            if (requesterEdit && !properties.optBoolean("requester_can_edit", false)) {
                continue;
            }
            result.put(entry.getKey(), properties);
            // Additional fields appear both at top level and under udf_fields, so udf_fields holds
            // only those that passed the filter.
            if (entry.getKey().startsWith("udf_")) {
                udfFields.put(entry.getKey(), properties);
            }
        }
        result.put("udf_fields", udfFields);
        return result;
    }

    /**
     * (template, mode, user type), or (template, user id, mode) with the type of that user.
     */
    public JSONObject getTemplateFieldsJSON(Long templateId, Object modeOrUserId, Object userTypeOrMode) {
        // Dispatch by type: (7L, 42L, "edit") reads the type of user 42, any Number counting as a
        // user id; (7L, "add", "Requester") uses the given type.
        if (modeOrUserId instanceof Number) {
            Long userId = ((Number) modeOrUserId).longValue();
            return getTemplateFieldsJSON(templateId, userId, String.valueOf(userTypeOrMode), ServiceDeskUtil.getInstance().getUserType(userId));
        }
        // A null mode becomes view, which filters nothing.
        return getTemplateFieldsJSON(templateId, null, modeOrUserId == null ? "view" : modeOrUserId.toString(), userTypeOrMode);
    }

    public Set getTemplateFieldSet(String templateName) {
        // Defaults to the technician view, which keeps every field of the layout.
        return getTemplateFieldSet(templateName, "Technician");
    }

    /**
     * API names of the template's fields; for a requester those requesters can see.
     */
    public Set getTemplateFieldSet(String templateName, String userType) {
        Set<String> fieldSet = new HashSet<String>();
        // A null name, or a name with no template, falls back to the default template.
        Long templateId = templateName == null ? null : getTemplateId(templateName);
        for (Map.Entry<String, JSONObject> entry : getLayoutFields(templateId != null ? templateId : getDefaultTemplateID()).entrySet()) {
            // Unlike editing, visibility defaults to true when requester_can_view is absent.
            if (!isRequester(userType) || entry.getValue().optBoolean("requester_can_view", true)) {
                fieldSet.add(entry.getKey());
            }
        }
        return fieldSet;
    }

    /**
     * Whether a column of the request list (by its label, e.g. "Technician", "SubCategory")
     * may be shown to a requester for requests of the template.
     */
    public boolean templateColRenderable(String templateId, String columnLabel) {
        if (columnLabel == null) {
            return true;
        }
        // Labels become API names by dropping spaces and lowercasing: "SubCategory" gives
        // subcategory, and "Request Type" gives requesttype, mapped next to request_type.
        String apiName = columnLabel.replace(" ", "").toLowerCase();
        if ("requesttype".equals(apiName)) {
            apiName = "request_type";
        }
        Long id = HdServiceDeskUtil.toLong(templateId);
        Map<String, JSONObject> fields = getLayoutFields(id != null ? id : getDefaultTemplateID());
        // A standard field left out of the layout is hidden; a label that matches no standard
        // field and no layout field is shown.
        if (!fields.containsKey(apiName)) {
            return !isStandardField(apiName);
        }
        return fields.get(apiName).optBoolean("requester_can_view", true);
    }

    private static boolean isStandardField(String apiName) {
        for (Object[] field : DEFAULT_FIELDS) {
            if (field[0].equals(apiName)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ field details

    /**
     * The template's fields as FieldDetails named by the template columns (CATEGORYID,
     * TECHNICIANID, GROUPID...), with their position and allowed values.
     */
    public ArrayList getTemplateFieldDetails(Long templateId, String userType) {
        return buildFieldDetails(templateId, userType, false);
    }

    public ArrayList getTemplateFieldDetails(Object request, Long templateId, String userType, String from) {
        return buildFieldDetails(templateId, userType, false);
    }

    /**
     * The template's fields of a request as FieldDetails named by the request columns
     * (OWNERID for the technician, QUEUEID for the group).
     */
    public ArrayList getWorkOrderFieldDetails(Object request, Object templateId, Object userType, String workOrderId, String mode, Object woDO) {
        // A null or non-converting template id falls back to the default template; a null user
        // type counts as not a requester, so every field is editable.
        return buildFieldDetails(HdServiceDeskUtil.toLong(templateId), userType == null ? null : userType.toString(), true);
    }

    private ArrayList buildFieldDetails(Long templateId, String userType, boolean requestColumns) {
        ArrayList<FieldDetail> details = new ArrayList<FieldDetail>();
        // API name to template column for the standard fields.
        Map<String, String> columns = WorkOrderAPIUtil.getApiKeyForFieldDetail();
        // Read once per call, so each additional field's alias id comes from this map and not from
        // its own query.
        Map<String, Long> udfIds = getUDFIds();
        for (Map.Entry<String, JSONObject> entry : getLayoutFields(templateId != null ? templateId : getDefaultTemplateID()).entrySet()) {
            String apiName = entry.getKey();
            JSONObject properties = entry.getValue();
            FieldDetail detail = new FieldDetail();
            boolean isUDF = apiName.startsWith("udf_");
            String column;
            // Resolution order: udf_sline_301 keeps its name; in request mode technician becomes
            // OWNERID; otherwise the template map decides; a name in neither map goes through
            // REQUEST_COLUMNS or loses its underscores and is uppercased.
            if (isUDF) {
                column = apiName;
            } else if (requestColumns && REQUEST_COLUMNS.containsKey(apiName)) {
                column = REQUEST_COLUMNS.get(apiName);
            } else if (columns.containsKey(apiName)) {
                column = columns.get(apiName);
            } else {
                column = REQUEST_COLUMNS.containsKey(apiName) ? REQUEST_COLUMNS.get(apiName) : apiName.replace("_", "").toUpperCase();
            }
            detail.setName(column);
            // -1 marks a layout entry without a position.
            detail.setPosition(properties.optInt("position", -1));
            // Non-requesters may edit every field; requesters may edit only where
            // requester_can_edit is true.
            detail.setEditable(!isRequester(userType) || properties.optBoolean("requester_can_edit", false));
            detail.setIsUDF(isUDF);
            if (isUDF) {
                // An additional field that is in the layout but not in ColumnAliases gets a null
                // alias id and a null type.
                detail.setColumnAliasId(udfIds.get(apiName));
                // One ColumnAliases query per additional field.
                detail.setType(getUDFType(udfIds.get(apiName)));
                detail.setMajorType(detail.getType());
            } else {
                List allowedValues = getAllowedValues(apiName);
                // Pick List when getAllowedValues knows the field, otherwise Single Line: category
                // is a pick list, subject a single line.
                detail.setType(allowedValues == null ? "Single Line" : "Pick List");
                detail.setMajorType(detail.getType());
                detail.setAllowedValues(allowedValues);
            }
            details.add(detail);
        }
        return details;
    }

    private Map<String, Long> getUDFIds() {
        Map<String, Long> ids = new HashMap<String, Long>();
        try {
            // Reads all ColumnAliases rows, not only request ones; the names contain the alias id,
            // so they cannot collide.
            for (Object[] row : HdServiceDeskUtil.query("SELECT FIELD_TYPE, COLUMNALIASESID FROM ColumnAliases")) {
                ids.put(getDynamicFieldName((String) row[0], row[1]), HdServiceDeskUtil.toLong(row[1]));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the additional fields", e);
        }
        return ids;
    }

    private String getUDFType(Long columnAliasId) {
        try {
            // A null id gives null without a query.
            return columnAliasId == null ? null : (String) DBUtilities.getInstance().getResultObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0), "FIELD_TYPE");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading additional field " + columnAliasId, e);
            return null;
        }
    }

    /**
     * Id/name forms of the values a pick-list field may take; null for other fields.
     */
    private List getAllowedValues(String apiName) {
        Map values;
        // The definition queries bind FALSE to ISDELETED through getDefinitions; site and
        // technician come from ServiceDeskUtil.
        switch (apiName) {
            case "category":
                values = getDefinitions("SELECT CATEGORYID, CATEGORYNAME FROM CategoryDefinition WHERE ISDELETED = ? ORDER BY CATEGORYNAME");
                break;
            case "status":
                values = getDefinitions("SELECT STATUSID, STATUSNAME FROM StatusDefinition WHERE ISDELETED = ? ORDER BY STATUSNAME");
                break;
            case "priority":
                values = getDefinitions("SELECT PRIORITYID, PRIORITYNAME FROM PriorityDefinition WHERE ISDELETED = ? ORDER BY PRIORITYNAME");
                break;
            case "mode":
                values = getDefinitions("SELECT MODEID, MODENAME FROM ModeDefinition WHERE ISDELETED = ? ORDER BY MODENAME");
                break;
            case "level":
                values = getDefinitions("SELECT LEVELID, LEVELNAME FROM LevelDefinition WHERE ISDELETED = ? ORDER BY LEVELNAME");
                break;
            case "group":
                values = getDefinitions("SELECT QUEUEID, QUEUENAME FROM QueueDefinition WHERE ISDELETED = ? ORDER BY QUEUENAME");
                break;
            case "site":
                values = ServiceDeskUtil.getInstance().getAllSite();
                break;
            case "technician":
                values = ServiceDeskUtil.getInstance().getAllTechnician();
                break;
            default:
                return null;
        }
        // Copying into a Hashtable requires non-null keys and values; getDefinitions skips rows
        // with a null id or name.
        return HdServiceDeskUtil.getAsArrayList(new Hashtable(values));
    }

    private Map getDefinitions(String sql) {
        Map values = new LinkedHashMap();
        try {
            // A failed query logs and returns the rows read so far, possibly none, so the field
            // still becomes a pick list, with fewer values.
            for (Object[] row : HdServiceDeskUtil.query(sql, Boolean.FALSE)) {
                if (row[0] != null && row[1] != null) {
                    values.put(HdServiceDeskUtil.toLong(row[0]), row[1]);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the allowed values", e);
        }
        return values;
    }

    // ------------------------------------------------------------------ additional fields

    /**
     * API name of an additional field: "udf_" + the kind of field + "_" + its ColumnAliases id,
     * e.g. udf_sline_301 for a single line field.
     */
    public String getDynamicFieldName(String fieldType, Object columnAliasId) {
        // Spaces and hyphens are removed before matching: "Single Line" gives singleline and
        // "Multi-Select" gives multiselect.
        String type = fieldType == null ? "" : fieldType.toLowerCase().replace(" ", "").replace("-", "");
        String kind;
        // Tests run in order and the first match wins: "Date/Time" reaches date, "varchar" matches
        // char and gives sline, and "Checkbox" gives multiselect before pick is tried.
        if (type.contains("singleline") || type.contains("char")) {
            kind = "sline";
        } else if (type.contains("multiline") || type.contains("textarea")) {
            kind = "mline";
        } else if (type.contains("multiselect") || type.contains("checkbox")) {
            kind = "multiselect";
        } else if (type.contains("pick") || type.contains("radio")) {
            kind = "pick";
        } else if (type.contains("date")) {
            kind = "date";
        } else if (type.contains("decimal") || type.contains("double") || type.contains("currency")) {
            kind = "decimal";
        } else if (type.contains("numeric") || type.contains("integer") || type.contains("long")) {
            kind = "long";
        } else {
            // Unknown types keep their normalized text, e.g. "E Mail" with id 7 gives udf_email_7;
            // a null or blank type gives sline.
            kind = type.isEmpty() ? "sline" : type;
        }
        // The id is appended as text, so a Long 301 and a String "301" give the same name.
        return "udf_" + kind + "_" + columnAliasId;
    }

    /**
     * API name of the additional field with this alias (label).
     */
    public Object getDynamicFieldNameFromColumnAliasName(String aliasName) {
        try {
            List<Object[]> rows = HdServiceDeskUtil.query("SELECT FIELD_TYPE, COLUMNALIASESID FROM ColumnAliases WHERE ALIASNAME = ? ORDER BY COLUMNALIASESID", aliasName);
            // When several aliases share the label the lowest id wins; no match or a failed query
            // gives null.
            return rows.isEmpty() ? null : getDynamicFieldName((String) rows.get(0)[0], rows.get(0)[1]);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading additional field " + aliasName, e);
            return null;
        }
    }

    // ------------------------------------------------------------------ clean-up

    /**
     * A deleted group is no longer the default group of any template.
     */
    public Object deleteFromTemplateGroupMapping(String queueName) {
        try {
            // Every queue with the name is cleared, one update per queue id, and templates keep
            // their other settings. Always returns null.
            for (Object[] row : HdServiceDeskUtil.query("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ?", queueName)) {
                UpdateQuery query = new UpdateQueryImpl("RequestTemplate_Fields");
                query.setUpdateColumn("GROUPID", null);
                query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "GROUPID"), HdServiceDeskUtil.toLong(row[0]), 0));
                DataAccessUtil.getInstance().update(query);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing group " + queueName + " from the templates", e);
        }
        return null;
    }

    /**
     * Removed additional fields leave the layouts of all templates, with the rules that use
     * them.
     */
    public Object deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList removedFieldIds) {
        // A null or empty list changes nothing.
        if (removedFieldIds == null || removedFieldIds.isEmpty()) {
            return null;
        }
        Set<String> removedIds = new HashSet<String>();
        // Ids are compared as text, so Long, Integer or String ids all match the suffix of a field
        // name.
        for (Object id : removedFieldIds) {
            removedIds.add(String.valueOf(id));
        }
        try {
            DataObject layoutDO = HdServiceDeskUtil.getAllRows("Template_Customization");
            Iterator rows = layoutDO.getRows("Template_Customization");
            boolean changed = false;
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                String customJSON = (String) row.get("CUSTOM_JSON");
                if (customJSON == null || customJSON.trim().isEmpty()) {
                    continue;
                }
                // A layout that does not parse throws out of the loop into the catch, so nothing
                // is written for any template.
                JSONObject layout = new JSONObject(customJSON);
                Set<String> removedNames = new HashSet<String>();
                JSONObject udfFields = layout.optJSONObject("udf_fields");
                if (udfFields != null) {
                    // Iterates over a copy of the keys because entries are removed inside the
                    // loop; the id is the text after the last underscore, so udf_sline_301 gives
                    // 301.
                    for (String name : new ArrayList<String>(udfFields.keySet())) {
                        if (removedIds.contains(name.substring(name.lastIndexOf('_') + 1))) {
                            udfFields.remove(name);
                            removedNames.add(name);
                        }
                    }
                }
                // Only entries under udf_fields are removed, and rules are checked only against
                // those names.
                if (!removedNames.isEmpty()) {
                    removeRules(layout, removedNames);
                    row.set("CUSTOM_JSON", layout.toString());
                    layoutDO.updateRow(row);
                    changed = true;
                }
            }
            // All changed layouts are written in one update at the end.
            if (changed) {
                DataAccessUtil.getInstance().update(layoutDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing additional fields from the templates", e);
        }
        return null;
    }

    /**
     * Rules of the template that use fields no longer in it are removed.
     */
    public Object deleteRulesForRemovedFieldsInFWTemplates(String module, long templateId, Set<String> oldFields, Set<String> newFields) {
        if (oldFields == null) {
            return null;
        }
        // Removed fields are old minus new: old {a, b, c} and new {b} leave {a, c}; a null new set
        // counts every old field as removed.
        Set<String> removed = new HashSet<String>(oldFields);
        if (newFields != null) {
            removed.removeAll(newFields);
        }
        if (removed.isEmpty()) {
            return null;
        }
        try {
            DataObject layoutDO = DataAccessUtil.getInstance().get("Template_Customization", new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), templateId, 0));
            // A template without a stored layout has no rules to remove.
            if (layoutDO == null || !layoutDO.containsTable("Template_Customization")) {
                return null;
            }
            // Only the first layout row of the template is read and rewritten.
            Row row = layoutDO.getFirstRow("Template_Customization");
            String customJSON = (String) row.get("CUSTOM_JSON");
            if (customJSON == null || customJSON.trim().isEmpty()) {
                return null;
            }
            JSONObject layout = new JSONObject(customJSON);
            // The fields themselves stay in the layout; only rules that use them are dropped, and
            // the row is written only when a rule was dropped.
            if (removeRules(layout, removed)) {
                row.set("CUSTOM_JSON", layout.toString());
                layoutDO.updateRow(row);
                DataAccessUtil.getInstance().update(layoutDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing the rules of template " + templateId, e);
        }
        return null;
    }

    /**
     * Drops the rules (layout "rules", each naming its "fields") that use one of the fields.
     */
    private boolean removeRules(JSONObject layout, Set<String> fieldNames) {
        JSONArray rules = layout.optJSONArray("rules");
        if (rules == null) {
            return false;
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // Entries that are not objects, or have no fields array, never count as using a field
            // and are kept.
            JSONArray ruleFields = rule == null ? null : rule.optJSONArray("fields");
            boolean uses = false;
            for (int j = 0; ruleFields != null && j < ruleFields.length(); j++) {
                if (fieldNames.contains(ruleFields.optString(j))) {
                    uses = true;
                }
            }
            if (!uses) {
                kept.put(rules.get(i));
            }
        }
        // rules is replaced even when nothing was dropped, and callers write only on a true
        // result. E.g. with three rules, one of them naming udf_sline_301, two are kept and true
        // is returned.
        layout.put("rules", kept);
        return kept.length() != rules.length();
    }
}
