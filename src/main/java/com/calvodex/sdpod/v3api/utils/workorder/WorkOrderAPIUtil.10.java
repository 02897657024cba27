package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the field lists and rewrites the request field metadata used by filters, workflow
 * transitions, business-rule actions, widgets and project associations.
 */
public class WorkOrderAPIUtil {

  /**
   * Returns the request fields allowed for the given usage. A null or unrecognised type gives an
   * empty list. The list can be changed by the caller, since a new one is built on every call.
   */
  public static ArrayList getAllowedFields(String type) throws Exception {
    ArrayList allowedFields = new ArrayList();
    if (type != null && type.equals("requestproperties")) {
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("impact_details");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("requester");
      allowedFields.add("department");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("description");
      allowedFields.add("status");
      allowedFields.add("attachments");
      allowedFields.add("due_by_time");
      // "sentiment" is offered only when the product is not rebranded. The same check recurs in
      // each branch except "sdp_action".
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && type.equals("advanced_search_filter")) {
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("approval_status");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("completed_time");
      allowedFields.add("created_by");
      allowedFields.add("created_time");
      allowedFields.add("department");
      allowedFields.add("description");
      allowedFields.add("due_by_time");
      allowedFields.add("is_fcr");
      allowedFields.add("is_first_response_overdue");
      allowedFields.add("last_updated_time");
      allowedFields.add("on_behalf_of");
      allowedFields.add("is_overdue");
      allowedFields.add("is_reopened");
      allowedFields.add("id");
      allowedFields.add("status");
      allowedFields.add("requester");
      allowedFields.add("resolved_time");
      allowedFields.add("responded_time");
      allowedFields.add("first_response_due_by_time");
      allowedFields.add("time_elapsed");
      allowedFields.add("closure_code");
      allowedFields.add("closure_comments");
      allowedFields.add("sla");
      allowedFields.add("content");
      allowedFields.add("cancel_requested");
      allowedFields.add("reason_for_cancel");
      allowedFields.add("assigned_time");
      allowedFields.add("total_cost");
      allowedFields.add("template");
      allowedFields.add("is_shared");
      allowedFields.add("onhold_time");
      allowedFields.add("age_after_violation");
      allowedFields.add("impact_details");
      allowedFields.add("total_unassigned_time");
      allowedFields.add("sla_violated_group");
      allowedFields.add("sla_violated_technician");
      allowedFields.add("fr_sla_violated_group");
      allowedFields.add("fr_sla_violated_technician");
      allowedFields.add("maintenance");
      allowedFields.add("workflow");
      allowedFields.add("flow_instance");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && type.equals("list_view_filter")) {
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("approval_status");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("completed_time");
      allowedFields.add("created_by");
      allowedFields.add("created_time");
      allowedFields.add("department");
      allowedFields.add("due_by_time");
      allowedFields.add("is_fcr");
      allowedFields.add("is_first_response_overdue");
      allowedFields.add("last_updated_time");
      allowedFields.add("on_behalf_of");
      allowedFields.add("is_overdue");
      allowedFields.add("is_reopened");
      allowedFields.add("id");
      allowedFields.add("status");
      allowedFields.add("requester");
      allowedFields.add("resolved_time");
      allowedFields.add("responded_time");
      allowedFields.add("first_response_due_by_time");
      allowedFields.add("time_elapsed");
      allowedFields.add("closure_code");
      allowedFields.add("closure_comments");
      allowedFields.add("sla");
      allowedFields.add("cancel_requested");
      allowedFields.add("reason_for_cancel");
      allowedFields.add("assigned_time");
      allowedFields.add("total_cost");
      allowedFields.add("template");
      allowedFields.add("is_shared");
      allowedFields.add("onhold_time");
      allowedFields.add("age_after_violation");
      allowedFields.add("impact_details");
      allowedFields.add("total_unassigned_time");
      allowedFields.add("sla_violated_group");
      allowedFields.add("sla_violated_technician");
      allowedFields.add("fr_sla_violated_group");
      allowedFields.add("fr_sla_violated_technician");
      allowedFields.add("maintenance");
      allowedFields.add("workflow");
      allowedFields.add("flow_instance");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && ("transition.before.criteria".equals(type) || "transition.during.mandatory".equals(type) || "transition.during.optional".equals(type))) {
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("impact_details");
      allowedFields.add("technician");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
      allowedFields.add("service_category");
      allowedFields.add("subject");
      allowedFields.add("requester");
      allowedFields.add("approval_status");
      allowedFields.add("template");
      allowedFields.add("on_behalf_of");
      allowedFields.add("editor");
      allowedFields.add("created_by");
      allowedFields.add("department");
      allowedFields.add("assets");
      allowedFields.add("configuration_items");
      allowedFields.add("is_first_response_overdue");
      allowedFields.add("has_dependency");
      allowedFields.add("has_linked_requests");
      allowedFields.add("is_reopened");
      allowedFields.add("is_shared");
      allowedFields.add("is_overdue");
      allowedFields.add("sla");
      allowedFields.add("has_notes");
      allowedFields.add("is_fcr");
      allowedFields.add("current_user");
      allowedFields.add("closure_code");
      allowedFields.add("closure_comments");
      allowedFields.add("space");
      allowedFields.add("maintenance");
      allowedFields.add("created_time");
      allowedFields.add("completed_time");
      allowedFields.add("resolved_time");
      allowedFields.add("due_by_time");
      allowedFields.add("first_response_due_by_time");
      allowedFields.add("responded_time");
      allowedFields.add("scheduled_start_time");
      allowedFields.add("scheduled_end_time");
    } else if (type != null && "association_project".equals(type)) {
      allowedFields.add("id");
      allowedFields.add("subject");
      allowedFields.add("requester");
      allowedFields.add("technician");
      allowedFields.add("due_by_time");
      allowedFields.add("status");
      allowedFields.add("request_type");
      allowedFields.add("created_time");
      allowedFields.add("group");
      allowedFields.add("category");
      allowedFields.add("priority");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("service_category");
      allowedFields.add("site");
      allowedFields.add("on_behalf_of");
      allowedFields.add("udf_fields");
      if (!RebrandUtil.getInstance().isRebrand()) {
        allowedFields.add("sentiment");
      }
    } else if (type != null && "sdp_action".equals(type)) {
      allowedFields.add("template");
      allowedFields.add("service_category");
      allowedFields.add("priority");
      allowedFields.add("category");
      allowedFields.add("subcategory");
      allowedFields.add("item");
      allowedFields.add("level");
      allowedFields.add("mode");
      allowedFields.add("group");
      allowedFields.add("urgency");
      allowedFields.add("impact");
      allowedFields.add("request_type");
      allowedFields.add("impact_details");
      allowedFields.add("technician");
      allowedFields.add("subject");
      allowedFields.add("site");
      allowedFields.add("udf_fields");
      allowedFields.add("requester");
      allowedFields.add("editor");
      allowedFields.add("assets");
      allowedFields.add("description");
      allowedFields.add("resolution");
      allowedFields.add("status");
      allowedFields.add("attachments");
      allowedFields.add("resolution_attachments");
      allowedFields.add("email_ids_to_notify");
      allowedFields.add("sla");
      allowedFields.add("service_sla");
    }
    // MSP/SCP extras apply only to the two filter usages. They are appended after the base list,
    // so they always come last.
    if (ServiceDeskUtil.isMSPOrSCP() && (type != null && (type.equals("list_view_filter") || type.equals("advanced_search_filter")))) {
      allowedFields.add("account");
      allowedFields.add("tags");
      // A failure in the billing permission check is printed and swallowed. The list is still
      // returned, just without "billing_status".
      try {
        if (MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()) {
          allowedFields.add("billing_status");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // On an SCP license "total_cost" is dropped. This matters only here, because only the two
      // filter lists contain it.
      if (ServiceDeskUtil.isSCPLicense()) {
        allowedFields.add("subaccount");
        try {
          if (ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            allowedFields.add("product");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // ArrayList.remove(Object) removes one occurrence and does nothing when the value is
        // absent.
        allowedFields.remove("total_cost");
      }
    }
    // No earlier branch matches "custom_widget", so the list built so far is empty and is
    // replaced. The result is the "requestproperties" list plus the widget-only fields below.
    if("custom_widget".equals(type)){
		allowedFields=getAllowedFields("requestproperties");
        allowedFields.add("approval_status");
        allowedFields.add("created_time");
        allowedFields.add("email_ids_to_notify");
        allowedFields.add("update_reason");
        allowedFields.add("scheduled_start_time");
        allowedFields.add("scheduled_end_time");
        allowedFields.add("service_approvers");
        allowedFields.add("current_user");
		// "on_behalf_of" is offered only when that global config value is the string "true", in
		// any case.
		if("true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD","RequesterFeatures"))){
			allowedFields.add("on_behalf_of");
		}
		
	} 
    return allowedFields;
  }
  
  /**
   * Returns the template's top-level field names plus its custom field names. The "udf_fields" key
   * itself stays in the set. Returns null when the template has no field JSON, and
   * reconstructMetaInfoObj treats null as "no template restriction".
   */
  public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception {
    JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
    if (templateFields != null) {
      HashSet fieldSet = new HashSet(templateFields.keySet());
      // The custom field names are merged in only when "udf_fields" is present and not JSON null,
      // because getJSONObject would throw otherwise.
      if(templateFields.has("udf_fields") && !templateFields.isNull("udf_fields"))
      fieldSet.addAll(templateFields.getJSONObject("udf_fields").keySet());
      return fieldSet;
    }
    return null;
  }
  /**
   * Only the "transition.before.criteria" usage gains the extra boolean "cancel_requested" field.
   * Its label is localised for the logged-in user. Every other value leaves metaInfo unchanged.
   */
  public void appendExtraFields(JSONObject metaInfo, String forStr) throws Exception {
    Long userId = APIContext.getLoggedInUserId();
    SDResourceBundle bnd = new SDResourceBundle(userId);
    if("transition.before.criteria".equals(forStr)) {
      metaInfo.put("cancel_requested", new JSONObject().put("display_name", bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean"));
    }
  }
 
  /**
   * Optional fields are the mandatory field set without the task, checklist, worklog, note and
   * dependency entries.
   */
  public JSONObject getOptionalFields(JSONObject metaInfo) throws Exception {
    JSONObject mandatoryFields = getMandatoryFields(metaInfo, false);
    return mandatoryFields;
  }
  /**
   * Builds a field map where each entry carries only a display name, plus "type" for custom
   * fields. metaInfo must contain a "fields" object, or getJSONObject throws. A null
   * includeMandatoryOperations throws on unboxing.
   */
  public JSONObject getMandatoryFields(JSONObject metaInfo, Boolean includeMandatoryOperations) throws Exception {
    // These fields can only appear in criteria, never as mandatory or optional fields, so they are
    // left out below.
    ArrayList onlyCriteriaFields = new ArrayList();
    onlyCriteriaFields.add("requester");
    onlyCriteriaFields.add("subject");
    onlyCriteriaFields.add("email_cc");
    onlyCriteriaFields.add("email_to");
    onlyCriteriaFields.add("department");
    onlyCriteriaFields.add("site");
    onlyCriteriaFields.add("approval_status");
    onlyCriteriaFields.add("impact_details");
    onlyCriteriaFields.add("template");
    onlyCriteriaFields.add("closure_info");
    onlyCriteriaFields.add("has_dependency");
    onlyCriteriaFields.add("is_shared");
    onlyCriteriaFields.add("is_reopened");
    onlyCriteriaFields.add("on_behalf_of");
    onlyCriteriaFields.add("sla");
    onlyCriteriaFields.add("is_overdue");
    onlyCriteriaFields.add("created_by");
    onlyCriteriaFields.add("is_fcr");
    onlyCriteriaFields.add("is_first_response_overdue");
    onlyCriteriaFields.add("has_notes");
    onlyCriteriaFields.add("has_linked_requests");
    onlyCriteriaFields.add("current_user");
    onlyCriteriaFields.add("resources");
    onlyCriteriaFields.add("assets");
    onlyCriteriaFields.add("configuration_items");
    onlyCriteriaFields.add("space");
    onlyCriteriaFields.add("maintenance");
    onlyCriteriaFields.add("created_time");
    onlyCriteriaFields.add("due_by_time");
    onlyCriteriaFields.add("resolved_time");
    onlyCriteriaFields.add("completed_time");
    onlyCriteriaFields.add("responded_time");
    onlyCriteriaFields.add("first_response_due_by_time");
    JSONObject mandatoryFields = new JSONObject();
    Long userId = APIContext.getLoggedInUserId();
    SDResourceBundle bnd = new SDResourceBundle(userId);
    JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
    Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
    while (metaInfoIterator.hasNext()){
      String fieldKey = (String)metaInfoIterator.next();
      if("udf_fields".equals(fieldKey)) {
        JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");
        // The iteration runs over a copy of the key set, not over the live key set of the JSON
        // object.
        Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
        JSONObject udfJson = new JSONObject();
        while (udfItr.hasNext()) {
          String udf_key = udfItr.next().toString();
          JSONObject udfObj = udfFieldsObj.getJSONObject(udf_key);
          // Custom fields in the "resources" group are skipped, the same way "resources" is
          // excluded for top-level fields.
          if (udfObj.has("field_group") && "resources".equals(udfObj.getString("field_group"))) {
            continue;
          }
          udfJson.put(udf_key, new JSONObject().put("display_name", udfObj.optString("display_name")));
        }
        JSONObject updatedUdfFields = new JSONObject();
        updatedUdfFields.put("fields", udfJson);
        updatedUdfFields.put("type", "udf");
        updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
        mandatoryFields.put("udf_fields", updatedUdfFields);
      } else if ("resolution".equals(fieldKey)) {
        mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
      } else if(!onlyCriteriaFields.contains(fieldKey)) {
        // Every remaining field value must be a JSON object; getJSONObject throws on anything
        // else.
        JSONObject fieldObj = metaInfoObj.getJSONObject(fieldKey);
        mandatoryFields.put(fieldKey, new JSONObject().put("display_name", fieldObj.optString("display_name")));
      }
    }
    // "resolution" is always present in the result, even when the metadata lacks it. When the loop
    // already added it, this overwrites it with the same label.
    mandatoryFields.put("resolution", new JSONObject().put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));

    // These operation checks are added only for mandatory fields. "hideInOptionalFieldsList" keeps
    // them out of optional-field listings.
    if(includeMandatoryOperations) {
      mandatoryFields.put("tasks", new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.completetasks")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("checklists", new JSONObject().put("display_name", bnd.getString("closingrules.checklists.verified")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("worklog", new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.worklognotadded")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("note_comments", new JSONObject().put("display_name", bnd.getString("sdp.common.note")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("depends_on_requests", new JSONObject().put("display_name", bnd.getString("request.mandatory.dependency.notcompleted")).put("hideInOptionalFieldsList", true));
      mandatoryFields.put("child_requests", new JSONObject().put("display_name", bnd.getString("request.mandatory.childrequest.notcompleted")).put("hideInOptionalFieldsList", true));
    }
    return mandatoryFields;
  }
  /**
   * Returns the metadata to use for the given usage. Several branches change metaInfo in place
   * instead of copying it.
   */
  public JSONObject reconstructMetaInfoObj(JSONObject metaInfo, String forStr, HashSet allowedTemplateFields) throws Exception {
    // With no template restriction and no usage string, the metadata is returned as is.
    if(allowedTemplateFields == null && (forStr == null || forStr.equals(""))) { // No need to modify whole response
      return metaInfo;
    }
    RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
    // The transition check must come before the enum checks below. Otherwise these usage strings
    // could be caught by a broader rule branch.
    if("transition.before.criteria".equals(forStr) || "transition.during.mandatory".equals(forStr) || "transition.during.optional".equals(forStr)) {
      return getTransitionMetaInfo(metaInfo, forStr);
    }
    if (forStr != null && (forStr.equals("advanced_search_filter") || forStr.equals("list_view_filter"))) {
      return getLWFMetaInfo(metaInfo, forStr);
    }
    if (forStrEnum != null && forStrEnum.isCriteriaMetaInfo()){
      return getModifiedWFRuleCriteriaMetaInfo(forStr,metaInfo);
    }
    if (forStrEnum != null && forStrEnum.includeAllUDF()) {
      if (forStrEnum.isFieldUpdateMetaInfo()){
        return getModifiedWFRuleActionMetaInfo(forStr,metaInfo);
      } else {
        // For "sdp_action", the lookup URLs of "group" and "requester" get their input_data
        // rewritten, so the value pickers use the rule-specific listing.
        if ("sdp_action".equals(forStrEnum.forStr)){
          String [] fieldsToChange={"group","requester"};
          for(String fieldName:fieldsToChange){
            JSONObject fieldObject = metaInfo.getJSONObject("fields").optJSONObject(fieldName);
            // optJSONObject returns null for a missing field, and JSONObject.NULL equals null, so
            // missing fields are skipped.
            if(JSONObject.NULL.equals(fieldObject)) {
              continue;
            }
            String href = fieldObject.optString("href");
            String urlWithoutInputData = getPathInfo(href);
            // optString gives "" for a missing href, so such fields keep their metadata untouched.
            if(href!=null && !"".equals(href)){
              HashMap<String,Object> paramsMap = getParamsMap(href);
              // Any existing input_data is kept and extended, and a fresh object is used when none
              // is present.
              JSONObject inputData = paramsMap!=null && paramsMap.containsKey("input_data") && paramsMap.get("input_data")!=null && !JSONObject.NULL.equals(paramsMap.get("input_data")) ? (JSONObject) paramsMap.get("input_data")  : new JSONObject();
              if ("group".equals(fieldName)) {
                inputData.put("for","request_business_rule_unique_group");
                inputData.put("list_info",new JSONObject().put("fields_required",new JSONArray().put("id").put("name")));
              } else if ("requester".equals(fieldName)) {
                inputData.put("for","sdp_action");
              }
              // The URL is rebuilt as path + "?input_data=" + JSON text. For example, "/groups"
              // with group input becomes
              // "/groups?input_data={"for":"request_business_rule_unique_group","list_info":{...}}".
              href = urlWithoutInputData+"?input_data="+inputData;
              fieldObject.put("href",href);
            }
          }
        } else if(forStr.equals("workflow.switch")) {
          modifyAllowedValuesHREFInMetaInfoForRules(metaInfo.optJSONObject("fields"), forStr);
        }
      }
      return metaInfo;
    }
    return metaInfo;
  }
}
