package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    protected static final Map FAFR_KEYS;
    private static final Map REQUEST_VIEW_CLIENT_TO_API_KEYMAP;
    public static final List<String> DATE_FIELDS = Arrays.asList("created_time", "completed_time", "resolved_time", "due_by_time", "first_response_due_by_time", "last_updated_time", "responded_time");

    /**
     * Reduces request field metadata to the fields a workflow rule may use. With forCriteria true
     * it shapes it for conditions: date UDFs and date fields become DATE, current_user is added,
     * and constraints are removed. With false it shapes it for actions: date UDFs are dropped,
     * dependencies are set and update_config is added. A null allowedFields returns metaInfo
     * untouched.
     */
    public JSONObject getModifiedJsonForWorkFlow(JSONObject metaInfo, ArrayList allowedFields, boolean forCriteria, String forStr) throws Exception {
        if (allowedFields == null) {
            return metaInfo;
        }
        JSONObject modifiedJson = new JSONObject();
        Long userId = APIContext.getLoggedInUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
        for (Iterator metaItr = new HashSet(metaInfoObj.keySet()).iterator(); metaItr.hasNext(); ) {
            String fieldKey = metaItr.next().toString();
            com.calvodex.sdpod.v3api.entity.Field field = EntityFields.getFieldByName(Entity.getByName("request"), fieldKey);
            // UDFs are not filtered by allowedFields; every custom field is kept except date UDFs
            // in action mode.
            if ("udf_fields".equals(fieldKey)) {
                JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");
                Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
                JSONObject udfJson = new JSONObject();
                getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                while (udfItr.hasNext()) {
                    String udf_key = udfItr.next().toString();
                    JSONObject udfObj = new JSONObject(udfFieldsObj.getJSONObject(udf_key).toString());
                    if (forCriteria) {
                        if (udf_key.startsWith("udf_date_")) {
                            udfObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
                            udfObj.putOpt("type", FieldType.DATE.getTypeAsStr());
                        }
                        udfJson.put(udf_key, udfObj);
                    } else {
                        if (!udf_key.startsWith("udf_date_")) {
                            // The non-criteria path edits the source UDF object in place, adding
                            // update_config and stripping "fields". The caller's metaInfo changes
                            // too.
                            JSONObject multiSelectJSON = udfFieldsObj.getJSONObject(udf_key);
                            if (multiSelectJSON.has("multiple") && multiSelectJSON.optBoolean("multiple")) {
                                multiSelectJSON.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
                            }
                            udfFieldsObj.getJSONObject(udf_key).remove("fields");
                            udfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                        }
                    }
                }
                JSONObject updatedUdfFields = new JSONObject();
                updatedUdfFields.put("fields", udfJson);
                updatedUdfFields.put("type", "udf");
                updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
                modifiedJson.put("udf_fields", updatedUdfFields);
            } else if (field != null && field.isGroupHolder() && metaInfoObj.optJSONObject(fieldKey) != null) {
                JSONObject subJSON = new JSONObject(metaInfoObj.getJSONObject(fieldKey).toString());
                if ("resolution".equals(fieldKey)) {
                    subJSON.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));
                } else if ("closure_info".equals(fieldKey)) {
                    subJSON.put("display_name", bnd.getString("sdp.request.closure.info"));
                }
                if (subJSON.optJSONObject("fields") != null) {
                    // The recursion filters group members by the same allowedFields, so the list
                    // holds bare member keys. The nested level also gets the href and constraint
                    // handling.
                    JSONObject subFieldsJSON = getModifiedJsonForWorkFlow(subJSON, allowedFields, forCriteria, forStr);
                    // A group whose members were all filtered out is dropped entirely rather than
                    // emitted empty.
                    if (subFieldsJSON != null && !subFieldsJSON.toString().equals("{}")) {
                        subJSON.put("fields", subFieldsJSON);
                        modifiedJson.put(fieldKey, subJSON);
                    }
                }
            } else if ("current_user".equals(fieldKey) && forCriteria) {
                JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
                currentUserObj.remove("href");
                currentUserObj.remove("default_value");
                currentUserObj.remove("form_field");
                currentUserObj.remove("lookup_field");
                currentUserObj.remove("lookup_entity");
                currentUserObj.remove("sortable");
                currentUserObj.remove("partial_field");
                currentUserObj.remove("searchable");
                modifiedJson.put(fieldKey, currentUserObj);
            } else if ((allowedFields == null || allowedFields.contains(fieldKey)) && metaInfoObj.optJSONObject(fieldKey) != null) {
                JSONObject metaInfoField = new JSONObject(metaInfoObj.getJSONObject(fieldKey).toString());
                if ("impact_details".equals(fieldKey)) {
                    metaInfoField.put("display_type", "Multi Line");
                }
                if (!forCriteria) {
                    // Declares the cascade category → subcategory → item for action forms.
                    if ("subcategory".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "category");
                    } else if ("item".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "subcategory");
                    }
                    // User and technician lookups are emitted without their nested sub-field list.
                    if (field != null && ("user".equals(field.getRefEntityName()) || "technician".equals(field.getRefEntityName()))) {
                        metaInfoField.remove("fields");
                    }
                    if (field != null && field.getName().equals("technician")) {
                        // This edits the source "technician" object rather than the copy made
                        // above, so alias_entities also appears in the caller's metaInfo.
                        JSONObject fieldObject = metaInfoObj.getJSONObject("technician");
                        JSONObject alias_entities = new JSONObject();
                        JSONObject groupRole = new JSONObject();
                        groupRole.put("href", "/group_roles");
                        groupRole.put("lookup_entity", "group_role");
                        groupRole.put("lookup_field", "name");
                        groupRole.put("type", "lookup");
                        groupRole.put("display_name", "Group Role");
                        groupRole.put("display_key", "grouprole.si");
                        groupRole.put("mandatory", true);
                        alias_entities.put("group_role", groupRole);
                        fieldObject.put("alias_entities", alias_entities);
                        metaInfoField = fieldObject;
                    }
                }
                modifiedJson.put(fieldKey, metaInfoField);
            }
            // This block is not gated by allowedFields, so in criteria mode every listed date
            // field of DATETIME type is added even when it is not allowed. It rebuilds the entry
            // from the source metadata and replaces any entry written above, retyped as DATE.
            if (forCriteria && DATE_FIELDS.contains(fieldKey) && FieldType.DATETIME == field.getFieldType()) {
                JSONObject metaInfoField = new JSONObject(metaInfoObj.getJSONObject(fieldKey).toString());
                metaInfoField.putOpt("type", FieldType.DATE.getTypeAsStr());
                modifiedJson.put(fieldKey, metaInfoField);
            }
            if (!forCriteria && field != null && field.isCollection()) {
                JSONObject metaInfoField = new JSONObject(metaInfoObj.getJSONObject(fieldKey).toString());
                metaInfoField.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
            }
            // Also ignores allowedFields: in criteria mode "site" is always emitted. It is the
            // source object itself, not a copy, so the country retyping also changes the caller's
            // metaInfo.
            if (forCriteria && "site".equals(fieldKey)) {
                JSONObject siteObj = metaInfoObj.optJSONObject("site");
                if (siteObj != null) {
                    JSONObject siteFields = siteObj.optJSONObject("fields");
                    if (siteFields != null) {
                        JSONObject siteCountry = siteFields.optJSONObject("country");
                        if (siteCountry != null) {
                            siteCountry.put("type", "string");
                            siteCountry.put("display_type", "Multi Line");
                        }
                    }
                    modifiedJson.put(fieldKey, siteObj);
                }
            }
        }
        // Runs after all fields are collected, so it sees the final set, including the date and
        // site entries added outside the allowedFields check.
        modifyAllowedValuesHREFInMetaInfoForRules(modifiedJson, forStr);
        if (forCriteria) {
            removeConstraintsInMetaInfo(modifiedJson);
        }
        return modifiedJson;
    }

    /**
     * Lists placeholders through the list API. When allowedValues is null no search criteria are
     * sent, so neither the name nor the "request" module filter applies.
     */
    public JSONArray getPlaceHolders(JSONArray allowedValues, JSONArray fieldsRequired) throws Exception {
        JSONArray placeHolders = new JSONArray();
        JSONArray searchRule = new JSONArray();
        JSONObject searchCrit;
        if (allowedValues != null) {
            searchCrit = new JSONObject();
            searchCrit.put("field", "name");
            searchCrit.put("values", allowedValues);
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);

            searchCrit = new JSONObject();
            searchCrit.put("field", "module");
            searchCrit.put("value", "request");
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", searchRule);
        listInfo.put("fields_required", fieldsRequired);
        APIRequest placeHolderReq = SDPAPIUtil.invokeListAPICall("placeholder", listInfo, null, null, true, true);
        // A null result is treated as no placeholders. Each row must be an EntityBeanObject or the
        // cast below throws.
        JSONObject[] result = (JSONObject[]) placeHolderReq.er.getData();
        if (result == null) {
            result = new JSONObject[0];
        }
        Long[] entityIDs = new Long[result.length];
        EntityBeanObject bean;
        for (int i = 0; i < result.length; i++) {
            bean = (EntityBeanObject) result[i];
            placeHolders.put(bean);
        }
        return placeHolders;
    }

    /**
     * Returns the configured mandatory closing fields, minus those the template's view does not
     * contain. "tasks" and "worklog" are always kept because they are not template fields. A null
     * or empty list is returned as it is.
     */
    public ArrayList getClosingRuleFieldsBasedOnTemplate(Long templateID) throws Exception {
        ArrayList closingRulesMandFields = ConfigurationsUtil.getInstance().getMandatoryUdfFields();
        if (closingRulesMandFields != null && closingRulesMandFields.size() > 0) {
            JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "view");
            Iterator closingRulesIter = closingRulesMandFields.iterator();
            ArrayList fieldsToRemove = new ArrayList();
            while (closingRulesIter.hasNext()) {
                String closingRuleField = (String) closingRulesIter.next();
                if (!templateFieldsJSON.has(closingRuleField) && !closingRuleField.equals("tasks") && !closingRuleField.equals("worklog")) {
                    fieldsToRemove.add(closingRuleField);
                }
            }
            // Removes in place from the list ConfigurationsUtil returned.
            closingRulesMandFields.removeAll(fieldsToRemove);
        }
        return closingRulesMandFields;
    }

    /**
     * Builds {"allowed_values": {apiKey: [{id, name}, ...]}} across the given templates.
     * tempIDList must not be null, and isResourcesRequired must not be null because it is unboxed.
     * An empty list yields {"allowed_values": {}}.
     */
    public JSONObject getAllAllowedValues(ArrayList<Long> tempIDList, Boolean isResourcesRequired, String from) throws Exception {
        JSONObject allAllowedValues = new JSONObject();
        JSONObject allowedValues = new JSONObject();
        ArrayList fieldDetails = null;
        for (Long temp_ID : tempIDList) {
            boolean isService = WOTemplateUtil.getInstance().isCatalogTemplate(temp_ID);
            if (!isService) {
                fieldDetails = WOTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
            } else {
                fieldDetails = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
            }
            for (Iterator fdIter = fieldDetails.iterator(); fdIter.hasNext(); ) {
                FieldDetail fd = (FieldDetail) fdIter.next();
                // Skips fields with no form position. For requesters it also skips fields they
                // cannot edit.
                if (fd.getPosition() == -1 || (ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester") && !fd.getEditable())) {
                    continue;
                }
                // Subcategory and item values are replaced by their full definitions rather than
                // template-limited lists.
                if (fd.getName().equals("SUBCATEGORYID")) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition()));
                } else if (fd.getName().equals("ITEMID")) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition()));
                }
                JSONArray valueArr = new JSONArray();
                String fieldType = fd.getMajorType();
                String apiKey = null;
                Boolean isUDF = fd.getIsUDF();
                if (isUDF) {
                    fieldType = fd.getType();
                    apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, fd.getColumnAliasId());
                } else {
                    // FieldDetail names are mapped back to API keys. System fields missing from
                    // getApiKeyForFieldDetail get a null key and are skipped.
                    Map systemFieldsMap = ServiceDeskUtil.getInstance().reverseMap(getApiKeyForFieldDetail());
                    apiKey = (String) systemFieldsMap.get(fd.getName());
                }
                if (fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0 && apiKey != null) {
                    if (!allowedValues.has(apiKey)) {
                        String val, key;
                        for (Iterator iter = fd.getAllowedValues().iterator(); iter.hasNext(); ) {
                            if (isUDF) {
                                // UDF allowed values are plain values, so the same string serves
                                // as both id and name.
                                val = key = iter.next().toString();
                            } else {
                                CommonListForm f = (CommonListForm) iter.next();
                                key = f.getId();
                                val = f.getName();
                            }
                            JSONObject valueJSON = new JSONObject();
                            valueJSON.put("id", key);
                            valueJSON.put("name", val);
                            valueArr.put(valueJSON);
                        }
                    }
                }
                if (valueArr.length() > 0) {
                    allowedValues.put(apiKey, valueArr);
                }
            }
            if (isService) {
                HashMap serviceAllowedVal = (HashMap) ServiceCatalogUtil.getInstance().getActiveServiceMap();
                JSONArray valueArray = new JSONArray();
                for (Iterator itr = serviceAllowedVal.keySet().iterator(); itr.hasNext(); ) {
                    Long id = (Long) itr.next();
                    JSONObject val = new JSONObject();
                    val.put("id", id);
                    val.put("name", serviceAllowedVal.get(id));
                    valueArray.put(val);
                }
                // Rewritten for every service template from the same active-service map, so the
                // result matches whichever template came last.
                allowedValues.put("service_category", valueArray);
            }
            if (isService && isResourcesRequired) {
                JSONObject resourceJSON = ServiceCatalogUtil.getInstance().getServiceResources(temp_ID, true);
                JSONArray resourcesList = resourceJSON.getJSONArray("resources");
                int len = resourcesList.length();
                for (int i = 0; i < len; i++) {
                    JSONArray questionsList = resourcesList.getJSONObject(i).getJSONArray("questions");
                    int length = questionsList.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject questionObj = questionsList.getJSONObject(index);
                        String answerType = questionObj.get("answerType").toString();
                        Long qid = Long.valueOf(questionObj.getLong("qid"));
                        JSONArray options = questionObj.getJSONArray("options");
                        // Question options are keyed by the question's fieldName. A later question
                        // with the same fieldName replaces an earlier one, and an absent fieldName
                        // gives the key "".
                        if (options.length() > 0) {
                            allowedValues.put(questionObj.optString("fieldName"), options);
                        }
                    }
                }
            }
        }
        allAllowedValues.put("allowed_values", allowedValues);
        return allAllowedValues;
    }

    protected static HashMap<String, String> systemFieldsTableMap = new HashMap<>();

    // API field names mapped to FAFR keys, and request list view column names mapped to API keys
    static {
        ConcurrentHashMap tempFafrKeys = new ConcurrentHashMap<>();
        tempFafrKeys.put("sla", "SLA");
        tempFafrKeys.put("service_category", "SERVICECATEGORY");
        tempFafrKeys.put("template", "TEMPLATE");
        tempFafrKeys.put("created_time", "CREATEDDATE");
        tempFafrKeys.put("due_by_time", "DUEBYDATE");
        tempFafrKeys.put("status", "STATUS");
        tempFafrKeys.put("mode", "MODE");
        tempFafrKeys.put("level", "LEVEL");
        tempFafrKeys.put("priority", "PRIORITY");
        tempFafrKeys.put("technician", "TECHNICIAN");
        tempFafrKeys.put("group", "GROUP");
        tempFafrKeys.put("category", "CATEGORY");
        tempFafrKeys.put("subcategory", "SUBCATEGORY");
        tempFafrKeys.put("item", "ITEM");
        tempFafrKeys.put("site", "SITE");
        tempFafrKeys.put("description", "DESCRIPTION");
        tempFafrKeys.put("subject", "SUBJECT");
        tempFafrKeys.put("email_ids_to_notify", "EMAILCC");
        tempFafrKeys.put("request_type", "REQUESTTYPE");
        tempFafrKeys.put("impact", "IMPACT");
        tempFafrKeys.put("impact_details", "IMPACTDETAILS");
        tempFafrKeys.put("urgency", "URGENCY");
        tempFafrKeys.put("editor", "EDITOR");
        tempFafrKeys.put("service_approvers", "APPROVERS");
        tempFafrKeys.put("approval_status", "APPROVALSTATUS");
        tempFafrKeys.put("assets", "ASSET");
        tempFafrKeys.put("requester", "REQUESTER");
        tempFafrKeys.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
        tempFafrKeys.put("scheduled_end_time", "SCHEDULEDENDTIME");
        tempFafrKeys.put("space", "SPACE");
        tempFafrKeys.put("configuration_items", "CONFIGURATION_ITEMS");
        // Read-only wrapper; puts through FAFR_KEYS throw UnsupportedOperationException.
        FAFR_KEYS = Collections.unmodifiableMap(tempFafrKeys);
        ConcurrentHashMap tempRequestViewClientToAPIKeyMap = new ConcurrentHashMap<>();
        tempRequestViewClientToAPIKeyMap.put("WOID", "id");
        tempRequestViewClientToAPIKeyMap.put("Title", "subject");
        // WOID and PROJECTID both map to "id", so this map cannot be reversed one-to-one.
        tempRequestViewClientToAPIKeyMap.put("PROJECTID", "id");
        tempRequestViewClientToAPIKeyMap.put("TOTAL_COST", "total_cost");
        tempRequestViewClientToAPIKeyMap.put("CreatedDate", "created_time");
        tempRequestViewClientToAPIKeyMap.put("DueBy", "due_by_time");
        tempRequestViewClientToAPIKeyMap.put("LAST_TECH_UPDATE", "last_updated_time");
        tempRequestViewClientToAPIKeyMap.put("CompletedTime", "completed_time");
        tempRequestViewClientToAPIKeyMap.put("FR_DUETIME", "first_response_due_by_time");
        tempRequestViewClientToAPIKeyMap.put("ResolvedTime", "resolved_time");
        tempRequestViewClientToAPIKeyMap.put("Status", "status.name");
        tempRequestViewClientToAPIKeyMap.put("Requester", "requester.name");
        tempRequestViewClientToAPIKeyMap.put("Created By", "created_by.name");
        tempRequestViewClientToAPIKeyMap.put("Group", "group.name");
        tempRequestViewClientToAPIKeyMap.put("Priority", "priority.name");
        tempRequestViewClientToAPIKeyMap.put("RequestType", "request_type.name");
        tempRequestViewClientToAPIKeyMap.put("Urgency", "urgency.name");
        tempRequestViewClientToAPIKeyMap.put("Impact", "impact.name");
        tempRequestViewClientToAPIKeyMap.put("Level", "level.name");
        tempRequestViewClientToAPIKeyMap.put("Category", "category.name");
        tempRequestViewClientToAPIKeyMap.put("Sub Category", "subcategory.name");
        tempRequestViewClientToAPIKeyMap.put("Item", "item.name");
        tempRequestViewClientToAPIKeyMap.put("Mode", "mode.name");
        tempRequestViewClientToAPIKeyMap.put("Department", "department.name");
        tempRequestViewClientToAPIKeyMap.put("Service", "service_category.name");
        // Site, Owner and OnBehalfOf resolve to ".id" paths, while the other lookup columns
        // resolve to ".name".
        tempRequestViewClientToAPIKeyMap.put("Site", "site.id");
        tempRequestViewClientToAPIKeyMap.put("Owner", "technician.id");
        tempRequestViewClientToAPIKeyMap.put("OnBehalfOf", "on_behalf_of.id");
        REQUEST_VIEW_CLIENT_TO_API_KEYMAP = Collections.unmodifiableMap(tempRequestViewClientToAPIKeyMap);
    }

    public static Map<String, String> getApiKeyForFieldDetail() {
        if (systemFieldsTableMap.isEmpty()) {
            systemFieldsTableMap.put("category", "CATEGORYID");
            systemFieldsTableMap.put("subcategory", "SUBCATEGORYID");
            systemFieldsTableMap.put("item", "ITEMID");
            systemFieldsTableMap.put("status", "STATUSID");
            systemFieldsTableMap.put("mode", "MODEID");
            systemFieldsTableMap.put("priority", "PRIORITYID");
            systemFieldsTableMap.put("site", "SITEID");
            systemFieldsTableMap.put("group", "GROUPID");
            systemFieldsTableMap.put("level", "LEVELID");
            systemFieldsTableMap.put("technician", "TECHNICIANID");
            systemFieldsTableMap.put("request_type", "REQUESTTYPEID");
            systemFieldsTableMap.put("impact", "IMPACTID");
            systemFieldsTableMap.put("impact_details", "IMPACTDETAILS");
            systemFieldsTableMap.put("urgency", "URGENCYID");
            systemFieldsTableMap.put("resolution", "RESOLUTION");
            systemFieldsTableMap.put("subject", "TITLE");
            systemFieldsTableMap.put("description", "DESCRIPTION");
            systemFieldsTableMap.put("asset", "ASSET");
            systemFieldsTableMap.put("service_category", "SERVICE");
        }
        return systemFieldsTableMap;
    }
}
