/*
 * Answers service catalog questions by reading the catalog tables through DataAccessUtil, and
 * writes them through ResourcesUtil in two methods. Template checks share one path: a
 * RequestTemplate_List row goes to isAvailable, which applies the deleted, inactive, licence and
 * requester-visibility rules, so lists, availability checks and recommendations agree.
 * getTemplates and getServices supply the sorted rows that getUserServiceTemplates groups into
 * JSON. Resource methods join ResourceTemplateMapping with CatalogResource or Resource_Question
 * and turn each question's ColumnAliases row and picklist options into JSON. Nothing is cached;
 * every call queries anew.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;

/**
 * The service catalog: service categories (ServiceDefinition), the request templates offered under
 * them (RequestTemplate_List; a catalog template has IS_CATALOG_TEMPLATE, its category is
 * PARENT_SERVICE) and the resources a service template asks about (CatalogResource,
 * ResourceTemplateMapping, Resource_Question; each question is an additional field, a ColumnAliases
 * row, whose options are Request_UDF_PickListValues rows).
 *
 * The catalog is a licensed module ("ServiceCatalog"); without it only incident templates are
 * offered.
 */
public class ServiceCatalogUtil {

    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    /** The request's own fields (template field names). */
    private static final Set<String> SYSTEM_DEFAULT_FIELDS = new HashSet<String>(Arrays.asList(
            "requester", "subject", "description", "status", "priority", "category", "subcategory", "item", "site",
            "group", "technician", "level", "mode", "emailcc", "service", "requesttype", "impact", "impactdetails",
            "urgency", "editor", "assets", "resolution", "template", "duebytime", "responseduebytime"));

    private static ServiceCatalogUtil serviceCatalogUtil = null;

    private ServiceCatalogUtil() {
    }

    public static synchronized ServiceCatalogUtil getInstance() {
        if (serviceCatalogUtil == null) {
            serviceCatalogUtil = new ServiceCatalogUtil();
        }
        return serviceCatalogUtil;
    }

    /**
     * True when the licence holds the service catalog module.
     */
    public boolean isServiceCatalogModuleEnabled() {
        // isAvailable, hasTemplatesForUser and isServiceTemplatesAvailable all treat catalog
        // templates as absent when this is false.
        return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
    }

    /**
     * Reads a boolean from GlobalConfig category "ServiceCatalog"; a missing value, text other
     * than "true" in any case, or a failed lookup all give false.
     */
    private boolean getConfigFlag(String parameter) {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "ServiceCatalog"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether a user may pick the service SLA of a service request (GlobalConfig "IsUserSLAEnabled"
     * of category "ServiceCatalog").
     */
    public boolean isUserSLAEnabled() {
        // Both must hold, so a stored true has no effect without the module.
        return isServiceCatalogModuleEnabled() && getConfigFlag("IsUserSLAEnabled");
    }

    /**
     * Whether "new request" opens the new-request form directly instead of the catalog
     * (GlobalConfig "RedirectToNewRequest" of category "ServiceCatalog"); always so without the
     * catalog.
     */
    public Boolean isRedirectedToNewRequest() {
        // Example: with the module off this gives true without reading the setting; with it on,
        // RedirectToNewRequest "true" gives true and any other value gives false.
        return Boolean.valueOf(!isServiceCatalogModuleEnabled() || getConfigFlag("RedirectToNewRequest"));
    }

    // ------------------------------------------------------------------ templates

    /**
     * The template's RequestTemplate_List row; throws when there is none.
     */
    public Row getTemplateRow(Object templateId) throws Exception {
        // Any id whose text parses as a long is accepted, e.g. the String "301" or the Integer 301
        // both become 301L; text that does not parse throws NumberFormatException before the query
        // runs.
        DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId == null ? null : Long.valueOf(templateId.toString()), 0));
        if (templateDO.isEmpty()) {
            // Unlike isCatalogTemplate, which answers false, a missing template is an error here,
            // and getTemplateFlag inherits that.
            throw new Exception("No request template with id " + templateId);
        }
        return templateDO.getFirstRow("RequestTemplate_List");
    }

    /**
     * False for a null id, for a missing template, and for a null or false IS_CATALOG_TEMPLATE;
     * only a stored true counts.
     */
    public boolean isCatalogTemplate(Long templateId) throws Exception {
        if (templateId == null) {
            return false;
        }
        DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        return !templateDO.isEmpty() && Boolean.TRUE.equals(templateDO.getFirstRow("RequestTemplate_List").getBoolean("IS_CATALOG_TEMPLATE"));
    }

    /**
     * Reads a template column as a boolean through its text, so a Boolean true or the string
     * "true" in any case counts; a null id gives false, but an unknown id throws from
     * getTemplateRow.
     */
    private boolean getTemplateFlag(Long templateId, String column) throws Exception {
        if (templateId == null) {
            return false;
        }
        Object value = getTemplateRow(templateId).get(column);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Whether the template assigns its technician only after the request is approved.
     */
    public Boolean isAssignTechIfApprovedEnabled(Long templateId, Object templateDO) throws Exception {
        return Boolean.valueOf(getTemplateFlag(templateId, "ASSIGNTECHIFAPPROVED"));
    }

    /**
     * As isAssignTechIfApprovedEnabled; the account matters on MSP setups only.
     */
    public Boolean isAssignTechIfApprovedEnabled(Long templateId, Object templateDO, Long accountId) throws Exception {
        return isAssignTechIfApprovedEnabled(templateId, templateDO);
    }

    /**
     * Whether the approval mails of the template's approval levels go out on their own when the
     * request is raised (RequestTemplate_List.AUTO_SEND_APPROVAL).
     */
    public boolean autoSendApprovalNotification(Long templateId, DataObject templateConfiguredApprsDO) throws Exception {
        // A caller that already loaded the template row can pass it to skip the query; it is used
        // only when it holds a RequestTemplate_List table, and otherwise the flag is read by id.
        if (templateConfiguredApprsDO != null && templateConfiguredApprsDO.containsTable("RequestTemplate_List")) {
            Object value = templateConfiguredApprsDO.getFirstValue("RequestTemplate_List", "AUTO_SEND_APPROVAL");
            return value != null && Boolean.parseBoolean(value.toString());
        }
        return getTemplateFlag(templateId, "AUTO_SEND_APPROVAL");
    }

    /**
     * As autoSendApprovalNotification; the requester matters on MSP setups only.
     */
    public boolean autoSendApprovalNotification(Long templateId, Object templateConfiguredApprsDO, Long requesterId) throws Exception {
        // Anything that is not a DataObject, including null, is passed on as null, so the flag is
        // then read from the template by id.
        return autoSendApprovalNotification(templateId, templateConfiguredApprsDO instanceof DataObject ? (DataObject) templateConfiguredApprsDO : null);
    }

    /**
     * True when the name is one of the request's own fields.
     */
    public boolean checkSystemDefaultFieldNames(String fieldName) {
        // Trimming and lower-casing first make " Subject " and "SUBJECT" match; null is never a
        // system field.
        return fieldName != null && SYSTEM_DEFAULT_FIELDS.contains(fieldName.trim().toLowerCase());
    }

    /**
     * True when the current user may raise a request with the template.
     */
    public boolean checkTemplateAvailability4User(Long templateId) throws Exception {
        return checkTemplateAvailability4User(templateId, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * True when the user may raise a request with the template: it is not deleted or inactive, a
     * catalog template needs the catalog module, and a requester may use only the templates shown
     * to requesters (SHOW_TO_REQUESTER).
     */
    public boolean checkTemplateAvailability4User(Long templateId, Long userId) throws Exception {
        if (templateId == null) {
            return false;
        }
        DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        // A missing template counts as unavailable rather than as an error.
        if (templateDO.isEmpty()) {
            return false;
        }
        // A null user id or a technician is treated as not a requester, so SHOW_TO_REQUESTER is
        // then ignored and only the deleted, status and licence rules apply.
        return isAvailable(templateDO.getFirstRow("RequestTemplate_List"), userId != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId));
    }

    /**
     * The rules run in order: deleted or inactive first (a null STATUS becomes the text "null" and
     * passes), then a catalog template without the module, then visibility. Example: a live
     * incident template with SHOW_TO_REQUESTER false is available to a technician but not to a
     * requester.
     */
    private boolean isAvailable(Row row, boolean isRequester) {
        if (Boolean.TRUE.equals(row.getBoolean("ISDELETED")) || "INACTIVE".equalsIgnoreCase(String.valueOf(row.get("STATUS")))) {
            return false;
        }
        if (Boolean.TRUE.equals(row.getBoolean("IS_CATALOG_TEMPLATE")) && !isServiceCatalogModuleEnabled()) {
            return false;
        }
        // Only an explicit false hides a template from requesters; a null SHOW_TO_REQUESTER leaves
        // it visible.
        return !isRequester || !Boolean.FALSE.equals(row.getBoolean("SHOW_TO_REQUESTER"));
    }

    /**
     * Whether the recommended template may be suggested on the request: a different template
     * that the request's requester may use.
     */
    public boolean checkRecommendTemplateAllowed(Long woId, Object templateId, DataObject woDO) throws Exception {
        if (templateId == null) {
            return false;
        }
        // The recommendation may arrive as any object whose text is a long; a non-numeric value
        // throws NumberFormatException.
        Long recommended = Long.valueOf(templateId.toString());
        Long requesterId = null;
        Long currentTemplate = null;
        // Without a WorkOrder table, the requester and the current template both stay null, so the
        // check runs with the non-requester rules and any template counts as different.
        if (woDO != null && woDO.containsTable("WorkOrder")) {
            requesterId = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
            currentTemplate = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        // Example: with the request on template 5, recommending 5 gives false, and recommending 7
        // gives whatever checkTemplateAvailability4User(7, requester) answers.
        return !recommended.equals(currentTemplate) && checkTemplateAvailability4User(recommended, requesterId);
    }

    /**
     * Whether any catalog template could be recommended to the request's requester.
     */
    public boolean hasTemplatesForUser(DataObject woDO) throws Exception {
        // Without the module no catalog template can be offered, so the query is skipped.
        if (!isServiceCatalogModuleEnabled()) {
            return false;
        }
        Long requesterId = woDO != null && woDO.containsTable("WorkOrder") ? (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID") : null;
        for (Row row : getTemplates(Boolean.TRUE)) {
            // Stops at the first catalog template that isAvailable accepts for this requester; a
            // missing requester gets the non-requester rules.
            if (isAvailable(row, requesterId != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(requesterId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The templates that are not deleted, by name: only catalog (TRUE) or only incident (FALSE)
     * templates, or all (null).
     */
    private ArrayList<Row> getTemplates(Boolean catalog) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        // Deleted templates are always excluded here, so the deleted test in isAvailable matters
        // only for rows fetched by id.
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0);
        if (catalog != null) {
            crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), catalog, 0));
        }
        query.setCriteria(crit);
        // Rows come back sorted by name ascending, and getUserServiceTemplates keeps that order
        // within each category.
        query.addSortColumn(new SortColumn("RequestTemplate_List", "TEMPLATENAME", true));
        DataObject templateDO = DataAccessUtil.getInstance().get(query);
        ArrayList<Row> rows = new ArrayList<Row>();
        // An empty result gives an empty list instead of reading rows from a DataObject that has
        // no table.
        Iterator it = templateDO.isEmpty() ? null : templateDO.getRows("RequestTemplate_List");
        while (it != null && it.hasNext()) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    /**
     * Only STATUS is checked here; the licence and requester rules of isAvailable are not applied.
     */
    private boolean hasActiveTemplates(Boolean catalog) throws Exception {
        for (Row row : getTemplates(catalog)) {
            if (!"INACTIVE".equalsIgnoreCase(String.valueOf(row.get("STATUS")))) {
                return true;
            }
        }
        return false;
    }

    public Boolean isIncidentTemplatesAvailable() throws Exception {
        return Boolean.valueOf(hasActiveTemplates(Boolean.FALSE));
    }

    public Boolean isServiceTemplatesAvailable() throws Exception {
        // The licence check comes first and short-circuits, so without the module no query runs.
        return Boolean.valueOf(isServiceCatalogModuleEnabled() && hasActiveTemplates(Boolean.TRUE));
    }

    /**
     * Whether the default request template sits in a service category.
     */
    public Boolean isDefaultTemplateAssocToSCategory() throws Exception {
        Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
        // A null default template id gives false without a query; a template that no longer exists
        // also gives false below.
        if (defaultTemplate == null) {
            return Boolean.FALSE;
        }
        DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), defaultTemplate, 0));
        // Only a non-null PARENT_SERVICE is tested; whether that category is deleted or inactive
        // is not.
        return Boolean.valueOf(!templateDO.isEmpty() && templateDO.getFirstValue("RequestTemplate_List", "PARENT_SERVICE") != null);
    }

    /**
     * The current user's templates of the module ("incident", "service" or "all").
     */
    public JSONObject getUserServiceTemplates(String module) throws Exception {
        return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), null, module);
    }

    /**
     * The templates of the module ("incident", "service"; anything else: both) that the user may
     * use, in the category given (all categories when null), grouped by service category:
     * {"service_categories": [{"id", "name", "request_templates": [{"id", "name"}]}]}; incident
     * templates without a category come under id 0. An empty object when there are none.
     */
    public JSONObject getUserServiceTemplates(Long userId, Object serviceId, String module) throws Exception {
        // Example: "incident" gives FALSE, "Service" gives TRUE, and "all" or null gives null,
        // which getTemplates reads as no filter on IS_CATALOG_TEMPLATE.
        Boolean catalog = "incident".equalsIgnoreCase(module) ? Boolean.FALSE : ("service".equalsIgnoreCase(module) ? Boolean.TRUE : null);
        boolean isRequester = userId != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        // Categories are taken regardless of status, so templates in an inactive category still
        // appear, while templates whose category is deleted are dropped below.
        Map<Long, String> services = getServices(false);
        // LinkedHashMap keeps categories in the order of their first template, which follows the
        // template name sort rather than the category name sort.
        LinkedHashMap<Long, JSONArray> grouped = new LinkedHashMap<Long, JSONArray>();
        for (Row row : getTemplates(catalog)) {
            if (!isAvailable(row, isRequester)) {
                continue;
            }
            Long category = row.getLong("PARENT_SERVICE");
            // Templates with no category share key 0, and the filter compares text, so a serviceId
            // of "0" or 0 selects exactly these uncategorised templates.
            Long key = category == null ? 0L : category;
            if (serviceId != null && !key.toString().equals(serviceId.toString())) {
                continue;
            }
            // A category id missing from services is a deleted or unknown category, so its
            // templates are left out.
            if (category != null && !services.containsKey(category)) {
                continue;
            }
            JSONArray templates = grouped.get(key);
            if (templates == null) {
                templates = new JSONArray();
                grouped.put(key, templates);
            }
            templates.put(new JSONObject().put("id", row.getLong("TEMPLATEID")).put("name", row.get("TEMPLATENAME")));
        }
        JSONObject result = new JSONObject();
        if (grouped.isEmpty()) {
            return result;
        }
        JSONArray categories = new JSONArray();
        for (Map.Entry<Long, JSONArray> entry : grouped.entrySet()) {
            // Key 0 is named "General"; every other key passed the services check above, so its
            // name is present.
            String name = entry.getKey() == 0L ? "General" : services.get(entry.getKey());
            categories.put(new JSONObject().put("id", entry.getKey()).put("name", name).put("request_templates", entry.getValue()));
        }
        return result.put("service_categories", categories);
    }

    /**
     * All templates that the user may use, grouped by category (as getUserServiceTemplates), within
     * the given category when one is given.
     */
    public JSONObject getUserTemplatesJSON(Object serviceId, Long userId) throws Exception {
        return getUserServiceTemplates(userId, serviceId, "all");
    }

    // ------------------------------------------------------------------ service categories

    /**
     * Service categories that are not deleted (only the active ones with activeOnly), id to name.
     */
    private Map<Long, String> getServices(boolean activeOnly) throws Exception {
        // Reads every non-deleted category sorted by name; activeOnly then skips rows whose STATUS
        // is "INACTIVE" in any case, so a null STATUS counts as active.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        query.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, 0));
        query.addSortColumn(new SortColumn("ServiceDefinition", "NAME", true));
        DataObject serviceDO = DataAccessUtil.getInstance().get(query);
        // LinkedHashMap keeps the name order for callers that iterate the keys, as
        // getActiveServiceIds does.
        Map<Long, String> services = new LinkedHashMap<Long, String>();
        Iterator rows = serviceDO.isEmpty() ? null : serviceDO.getRows("ServiceDefinition");
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            if (activeOnly && "INACTIVE".equalsIgnoreCase(String.valueOf(row.get("STATUS")))) {
                continue;
            }
            services.put(row.getLong("SERVICEID"), (String) row.get("NAME"));
        }
        return services;
    }

    public ArrayList<Long> getActiveServiceIds() throws Exception {
        // The keys are copied into a new list, so the caller gets them in name order and may
        // change the list.
        return new ArrayList<Long>(getServices(true).keySet());
    }

    /**
     * Active service categories, id to name.
     */
    public HashMap getActiveServiceMap() throws Exception {
        // A HashMap copy, so unlike getActiveServiceIds the entries come back in no set order.
        return new HashMap(getServices(true));
    }

    /**
     * Adds a service category and returns its id (as text). A category of that name that already
     * exists is returned instead.
     */
    public String addServiceCategoryEntries(String name, String description, String image) throws Exception {
        // Only non-deleted categories are matched, so the name of a deleted category can be reused
        // and gets a new row.
        DataObject existing = DataAccessUtil.getInstance().get("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "NAME"), name, 0, false)
                .and(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, 0)));
        if (!existing.isEmpty()) {
            // The existing id is returned without updating its description or image, so a repeated
            // call with new values changes nothing.
            return String.valueOf(existing.getFirstValue("ServiceDefinition", "SERVICEID"));
        }
        DataObject serviceDO = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ServiceDefinition");
        row.set("NAME", name);
        row.set("DESCRIPTION", description);
        row.set("IMAGE", image);
        row.set("STATUS", "ACTIVE");
        row.set("ISDELETED", Boolean.FALSE);
        serviceDO.addRow(row);
        // SERVICEID is never set on the new row; it is read from the DataObject that add returns.
        serviceDO = ResourcesUtil.getInstance().add(serviceDO);
        return String.valueOf(serviceDO.getFirstValue("ServiceDefinition", "SERVICEID"));
    }

    /**
     * Puts the catalog back in its plain order: the display order kept for categories and
     * templates (DISPLAY_ORDER) is cleared, so they show by name.
     */
    public void resetReorderData() throws Exception {
        // Only non-deleted rows are reset; deleted categories and templates keep their
        // DISPLAY_ORDER.
        UpdateQuery services = new UpdateQueryImpl("ServiceDefinition");
        services.setUpdateColumn("DISPLAY_ORDER", null);
        services.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, 0));
        ResourcesUtil.getInstance().update(services);
        UpdateQuery templates = new UpdateQueryImpl("RequestTemplate_List");
        templates.setUpdateColumn("DISPLAY_ORDER", null);
        templates.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0));
        ResourcesUtil.getInstance().update(templates);
    }

    // ------------------------------------------------------------------ resources and questions

    /**
     * The Resource_Question rows of a catalog resource.
     */
    public DataObject getResourceQuestionsDO(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource_Question"));
        query.addSelectColumn(Column.getColumn("Resource_Question", "*"));
        // Filters on CatResID, the link from the question to its resource, and sorts by
        // QUESTION_ORDER so the questions come back in the order they are asked.
        query.setCriteria(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0));
        query.addSortColumn(new SortColumn("Resource_Question", "QUESTION_ORDER", true));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * The resource of the template that asks the question (an additional field id); null when
     * none does.
     */
    public Long getResourceId(Long templateId, Object questionId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
        // The inner join keeps only mappings of resources that have questions, and the criteria
        // then require both the template and the question to match.
        query.addJoin(new Join("ResourceTemplateMapping", "Resource_Question", new String[]{"RESOURCEID"}, new String[]{"CatResID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
        query.addSelectColumn(Column.getColumn("Resource_Question", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0)
                .and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionId == null ? null : Long.valueOf(questionId.toString()), 0)));
        DataObject mappingDO = DataAccessUtil.getInstance().get(query);
        // With no match the result has no ResourceTemplateMapping table, which gives null; when
        // several resources of the template ask the same question, the first row's resource is
        // returned.
        return mappingDO.containsTable("ResourceTemplateMapping") ? (Long) mappingDO.getFirstValue("ResourceTemplateMapping", "RESOURCEID") : null;
    }

    /**
     * A question (the ColumnAliases row of its additional field): qid, fieldName (its API name),
     * question, answerType and, with withOptions, its options [{"id", "name", "cost"}].
     */
    public JSONObject getQuestionDetails(Long questionId, boolean withOptions) throws Exception {
        // The question id is the COLUMNALIASESID of its additional field, so the question is read
        // straight from ColumnAliases.
        DataObject aliasDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), questionId, 0));
        JSONObject question = new JSONObject().put("qid", questionId);
        if (aliasDO.isEmpty()) {
            // A missing field throws; getServiceResources catches this for each question, so one
            // missing field does not drop the whole resource.
            throw new Exception("No question with id " + questionId);
        }
        Row row = aliasDO.getFirstRow("ColumnAliases");
        // A null API_NAME becomes an empty string and a null FIELD_TYPE becomes "Single Line", so
        // fieldName and answerType are always present.
        question.put("fieldName", row.get("API_NAME") == null ? "" : row.get("API_NAME"));
        question.put("question", row.get("ALIASNAME"));
        question.put("answerType", row.get("FIELD_TYPE") == null ? "Single Line" : row.get("FIELD_TYPE"));
        if (withOptions) {
            question.put("options", getOptions(questionId, null));
        }
        return question;
    }

    /**
     * Reads the picklist rows of the field, narrowed to one PickListID when optionId is given; the
     * query has no sort, so it does not fix the order of the options.
     */
    private JSONArray getOptions(Long fieldId, Long optionId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
        query.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "*"));
        Criteria crit = new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), fieldId, 0);
        if (optionId != null) {
            crit = crit.and(new Criteria(Column.getColumn("Request_UDF_PickListValues", "PickListID"), optionId, 0));
        }
        query.setCriteria(crit);
        DataObject optionDO = DataAccessUtil.getInstance().get(query);
        JSONArray options = new JSONArray();
        Iterator rows = optionDO.isEmpty() ? null : optionDO.getRows("Request_UDF_PickListValues");
        while (rows != null && rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject option = new JSONObject().put("id", row.getLong("PickListID")).put("name", row.get("VALUE"));
            Object cost = row.get("COST");
            // Cost is always sent as a string: a null COST becomes "0" and any other value becomes
            // its text.
            option.put("cost", cost == null ? "0" : cost.toString());
            options.put(option);
        }
        return options;
    }

    /**
     * The options of a resource question that the search names ({"field": "id", "condition":
     * "is", "value": option id}; without a value all options): [{"id", "name", "cost"}].
     */
    public JSONArray getUDFOptionsForResource(DynamicField field, JSONObject searchCriteria) throws Exception {
        Long optionId = null;
        // Only a search on field "id" that carries a value narrows the result; any other field, or
        // a missing value, returns every option, and the condition text is not checked.
        if (searchCriteria != null && "id".equals(searchCriteria.optString("field")) && searchCriteria.has("value")) {
            // getLong accepts a number or numeric text, e.g. 42 or "42"; other text throws a
            // JSONException.
            optionId = searchCriteria.getLong("value");
        }
        // field.getId() is matched against the FIELD_ID of the picklist rows, so the field has to
        // be the question's additional field.
        return getOptions(field.getId(), optionId);
    }

    /**
     * The resources of a service template in their order: {"resources": [{"id", "title",
     * "description", "questions": [question details]}]}; questions are listed with withQuestions.
     */
    public JSONObject getServiceResources(Long templateId, boolean withQuestions) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
        // The inner join drops mappings whose CatalogResource row is missing, so such resources
        // are not listed.
        query.addJoin(new Join("ResourceTemplateMapping", "CatalogResource", new String[]{"RESOURCEID"}, new String[]{"UID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
        query.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0));
        query.addSortColumn(new SortColumn("ResourceTemplateMapping", "RESOURCE_ORDER", true));
        DataObject resourceDO = DataAccessUtil.getInstance().get(query);
        JSONArray resources = new JSONArray();
        // An empty result has no ResourceTemplateMapping table, so the loop is skipped and
        // "resources" is an empty array.
        Iterator rows = resourceDO.containsTable("ResourceTemplateMapping") ? resourceDO.getRows("ResourceTemplateMapping") : null;
        while (rows != null && rows.hasNext()) {
            Long resourceId = ((Row) rows.next()).getLong("RESOURCEID");
            // The CatalogResource row is found by UID in the same joined DataObject, without
            // another query.
            Row resource = resourceDO.getRow("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resourceId, 0));
            JSONObject resourceJSON = new JSONObject().put("id", resourceId);
            if (resource != null) {
                // A null description is written as JSON null so that the key is kept, while a null
                // title drops the title key.
                resourceJSON.put("title", resource.get("TITLE")).put("description", resource.get("DESCRIPTION") == null ? JSONObject.NULL : resource.get("DESCRIPTION"));
            }
            JSONArray questions = new JSONArray();
            if (withQuestions) {
                // Each resource costs one more query for its questions, and each question costs
                // two more: one for its alias and one for its options.
                DataObject questionDO = getResourceQuestionsDO(resourceId);
                Iterator qRows = questionDO.isEmpty() ? null : questionDO.getRows("Resource_Question");
                while (qRows != null && qRows.hasNext()) {
                    try {
                        questions.put(getQuestionDetails(((Row) qRows.next()).getLong("QUESTIONID"), true));
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "A question of resource " + resourceId + " is missing", e);
                    }
                }
            }
            // The questions key is always present, and it is empty when withQuestions is false or
            // the resource has no questions.
            resourceJSON.put("questions", questions);
            resources.put(resourceJSON);
        }
        return new JSONObject().put("resources", resources);
    }
}
