package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	/**
	 * Top-level meta info keys whose type is set to date in rule criteria meta info.
	 */
	public static final List<String> DATE_FIELDS = Arrays.asList("created_time", "completed_time", "resolved_time", "due_by_time", "first_response_due_by_time", "last_updated_time", "responded_time");

	/**
	 * Edits the "fields" object of metaInfo in place and returns the same metaInfo. It is returned
	 * untouched when "fields" is missing, forStr is null or empty, or forStr does not map to a
	 * criteria meta info rule.
	 */
	public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {

		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
		if (metaInfoObj != null && forStr != null && !forStr.equals("")) {
			RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
			if(forStrEnum!=null && forStrEnum.isCriteriaMetaInfo()){
				Long userId = APIContext.getLoggedInUserId();
            	SDResourceBundle bnd = new SDResourceBundle(userId);

				// Display name update based on language
				if (metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {
					JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
					resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));

					JSONObject resolutionFields = resolutionObj.optJSONObject("fields");

					// JSONObject.NULL.equals also returns true for a Java null, so this one check
					// covers a missing key, a non-object value and an explicit JSON null.
					if (!JSONObject.NULL.equals(resolutionFields)) {
						if (resolutionFields.has("content") && !JSONObject.NULL.equals(resolutionFields.optJSONObject("content"))) {
							JSONObject resolutionContent = resolutionFields.optJSONObject("content");
							resolutionContent.put("type", "string");
							resolutionContent.put("display_type", "Multi Line");
						}
					}
				}

				if (metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {
					JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
					closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));

					JSONObject closureInfoFields = closureInfo.optJSONObject("fields");

					if (!JSONObject.NULL.equals(closureInfoFields)) {
						if (closureInfoFields.has("requester_ack_resolution") && !JSONObject.NULL.equals(closureInfoFields.optJSONObject("requester_ack_resolution"))) {
							JSONObject reqAck = closureInfoFields.optJSONObject("requester_ack_resolution");
							reqAck.put("display_name", bnd.getString("sdp.requests.close.accepted"));
						}
					}
				}

				if (metaInfoObj.has("email_cc") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_cc"))) {
					JSONObject emailCC = metaInfoObj.optJSONObject("email_cc");
					emailCC.put("display_type", "Single Line");
				}

				if (metaInfoObj.has("email_to") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_to"))) {
					JSONObject emailTo = metaInfoObj.optJSONObject("email_to");
					emailTo.put("display_type", "Single Line");
				}

				if (metaInfoObj.has("is_service_request") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("is_service_request"))) {
					JSONObject servReqObj = metaInfoObj.optJSONObject("is_service_request");
					servReqObj.put("display_name", bnd.getString("is.service.request"));
				}

				if(metaInfoObj.has("status")  && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {
					JSONObject statusObj = metaInfoObj.optJSONObject("status");
					statusObj.put("mandatory", true);
				}

				if(metaInfoObj.has("subject")  && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("subject"))) {
					JSONObject subjectObj = metaInfoObj.optJSONObject("subject");
					subjectObj.put("mandatory", true);
				}

				if(metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
					JSONObject templateObj = metaInfoObj.optJSONObject("template");
					templateObj.put("mandatory",true);
				}

				if (metaInfoObj.has("description") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("description"))) {
					JSONObject description = metaInfoObj.optJSONObject("description");
					description.put("type", "string");
					description.put("display_type", "Multi Line");
				}

				// isNull is true both for a missing key and for an explicit JSON null.
				if(!metaInfoObj.isNull("site")){
					JSONObject siteObj = metaInfoObj.optJSONObject("site");
					JSONObject siteFields = siteObj.optJSONObject("fields");
					if(siteFields != null){
						JSONObject siteCountry = siteFields.optJSONObject("country");
						if(siteCountry!=null){
							siteCountry.put("type", "string");
							siteCountry.put("display_type", "Multi Line");
						}
					}
				}

				// Only the two business rule criteria get filtered sla and template lookups; every
				// other criteria keeps the plain href.
				if ("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)) {
					if (metaInfoObj.has("sla") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("sla"))) {
						JSONObject searchCriteria = new JSONObject();
						searchCriteria.put("field", "is_service_sla");
						searchCriteria.put("condition", "is");
						searchCriteria.put("logical_operator", "and");
						searchCriteria.put("value", false);

						if ("service_request_business_rule.criteria".equals(forStr)) {
							searchCriteria.put("value", true);
						}
						JSONObject sla = metaInfoObj.optJSONObject("sla");
						String href = sla.optString("href");

						if (href != null) {
							// Example: an sla href of "/slas" becomes
							// "/slas?input_data={"list_info":{"search_criteria":{...}}}", so the
							// lookup lists only service SLAs for service request rules (value
							// true) and only non-service SLAs for incident rules (value false).
							sla.put("href", href + "?input_data=" + new JSONObject().put("list_info", new JSONObject().put("search_criteria", searchCriteria)));
						}
					}

					if (metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {
						JSONObject searchCriteria = new JSONObject();
						searchCriteria.put("field", "is_service_template");
						searchCriteria.put("condition", "is");
						searchCriteria.put("logical_operator", "and");
						searchCriteria.put("value", false);

						if ("service_request_business_rule.criteria".equals(forStr)) {
							searchCriteria.put("value", true);
						}

						JSONObject templateObj = metaInfoObj.optJSONObject("template");
						String href = templateObj.optString("href");

						if (href != null) {
							// Same filter as the SLA href, on is_service_template, so the template
							// lookup lists only templates of the matching request kind.
							templateObj.put("href", href + "?input_data=" + new JSONObject().put("list_info", new JSONObject().put("search_criteria", searchCriteria)));
						}
					}
				}
				modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);

				// Every top-level field with a nested "name" gets the localized label, except
				// udf_fields. The top-level keys in DATE_FIELDS are then forced to the date type.
				Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
				while(metaInfoIterator.hasNext()) {
					String fieldKey = (String) metaInfoIterator.next();
					JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
					if(!"udf_fields".equals(fieldKey) && !JSONObject.NULL.equals(metaObject ))
					{
						if(metaObject.has("fields") && !JSONObject.NULL.equals(metaObject.optJSONObject("fields")))
						{
							JSONObject fieldsObject = metaObject.optJSONObject("fields");
							if(fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name")))
							{
								JSONObject nameObject = fieldsObject.optJSONObject("name");
								nameObject.put("display_name", bnd.getString("sdp.common.name"));
							}
						}
					}
					if(DATE_FIELDS.contains(fieldKey)){
						metaObject.putOpt("type",FieldType.DATE.getTypeAsStr());
					}
				}

				// Strip lookup related keys from the current_user field
				if(metaInfoObj.has("current_user")  && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("current_user"))) {
					JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
					currentUserObj.remove("href");
					currentUserObj.remove("default_value");
					currentUserObj.remove("form_field");
					currentUserObj.remove("lookup_field");
					currentUserObj.remove("lookup_entity");
					currentUserObj.remove("sortable");
					currentUserObj.remove("partial_field");
					currentUserObj.remove("searchable");
				}
				if ("request_pre_rule.criteria".equals(forStr) || "request_post_rule.criteria".equals(forStr)) {
					// Adds a synthetic boolean field only for request pre and post rule criteria.
					// Any existing cancel_requested entry is overwritten.
					metaInfoObj.put("cancel_requested", new JSONObject().put("display_name", bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean"));
				}

				// Runs after cancel_requested is added, so that synthetic field goes through the
				// same href and constraint changes.
				modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
				// Runs last and recurses into every nested "fields" object, including udf_fields,
				// so no field in the returned meta info keeps a "constraints" entry.
				removeConstraintsInMetaInfo(metaInfoObj);
			}
			return metaInfo;
		}
		return metaInfo;
	}

	/**
	 * Removes the constraints object from every field of the meta info, including nested fields
	 * @param metainfo
	 * @throws Exception
	 */
	public void removeConstraintsInMetaInfo(JSONObject metainfo)throws Exception {

		// Stops the recursion at a missing or JSON null level, including a Java null.
		if(JSONObject.NULL.equals(metainfo))
		{
			return;
		}

		Iterator metaInfoIterator = metainfo.keySet().iterator();
		while(metaInfoIterator.hasNext()) {
			String fieldKey = (String) metaInfoIterator.next();
			JSONObject fieldObject = metainfo.optJSONObject(fieldKey);
			if(!JSONObject.NULL.equals(fieldObject))
			{
				fieldObject.remove("constraints");
				if(fieldObject.has("fields"))
				{
					JSONObject childFields = fieldObject.optJSONObject("fields");
					if(!JSONObject.NULL.equals(childFields))
					{
						removeConstraintsInMetaInfo(childFields);
					}
				}
			}
		}
	}

	public void modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(String forStr,JSONObject metaInfoObj)throws Exception{
		Boolean isIncident = false;
		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if(forStrEnum.udfType.equals("incident")) {
			isIncident = true;
		}
		Boolean forFieldUpdate = false;
		if (forStrEnum.isFieldUpdateMetaInfo()) {
			forFieldUpdate = true;
		}
		Boolean forCustomTriggerOrTimer = false;
		if (forStrEnum != null && forStrEnum.udfType.equals("all")) {
			forCustomTriggerOrTimer = true;
			isIncident = !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
		}

		//UDF_Field meta-info
		if(metaInfoObj.has("udf_fields") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("udf_fields"))) {
			JSONObject udfObj = metaInfoObj.optJSONObject("udf_fields");
			Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

			udfObj.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
			if(udfObj.has("fields") && !JSONObject.NULL.equals(udfObj.optJSONObject("fields"))) {
				JSONObject udfFieldsObj = udfObj.getJSONObject("fields");
				JSONObject newUdfJson = new JSONObject();

				// Iterates a copy of the keys, and the result goes into newUdfJson, which replaces
				// "fields" at the end, so any key not copied into it is dropped.
				Iterator udfItr  = new HashSet<String>(udfFieldsObj.keySet()).iterator();
				while(udfItr.hasNext()) {
					String udf_key = udfItr.next().toString();
					getColumnAliasIdFromFieldName(udf_key);
					// Date custom fields are left out of field update meta info entirely, because
					// they are skipped before being copied into newUdfJson.
					if (forFieldUpdate && udf_key.startsWith("udf_date_")) {
						continue;
					}
					if(udf_key.startsWith("udf_long_")) { // Numeric fields get a max length of 19 unless an exact length is set
						JSONObject numericObj = udfFieldsObj.optJSONObject(udf_key);
						if (!JSONObject.NULL.equals(numericObj)) {
							JSONObject constraintsObj = new JSONObject();
							if (numericObj.has("constraints") && !JSONObject.NULL.equals(numericObj.optJSONObject("constraints"))) {
								constraintsObj = numericObj.optJSONObject("constraints");
								if (!constraintsObj.has("exact_length")) {
									constraintsObj.put("max_length", 19);
								}
							} else {
								constraintsObj.put("max_length", 19);
							}

							numericObj.put("constraints", constraintsObj);
						}
					}

					// getJSONObject throws if a custom field value is not an object. The copy
					// holds the same object, so the date and update_config changes made below
					// still show in the result.
					newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
					if (!forFieldUpdate && udf_key.startsWith("udf_date_"))
					{
						JSONObject dateObj = udfFieldsObj.optJSONObject(udf_key);
						dateObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
						dateObj.putOpt("type", FieldType.DATE.getTypeAsStr());
					}

					// To show update_config for UDF(multi-select) Fields in Field Update Criteria
					JSONObject udfJSON = udfFieldsObj.optJSONObject(udf_key);

					if(forFieldUpdate && udfJSON.has("multiple") && udfJSON.optBoolean("multiple")){
						udfJSON.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
					}
				}
				// Replaces the original custom field map, so the date fields skipped for field
				// update are removed here.
				udfObj.put("fields", newUdfJson);
			}
		}
	}
	/**
	 * Returns metaInfo with "fields" replaced for criteria, mandatory or optional transition meta
	 * info. Any other forParam returns it unchanged.
	 */
	public JSONObject getTransitionMetaInfo(JSONObject metaInfo, String forParam) throws Exception {
		RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);

		if (forEnumStr.isCriteriaMetaInfo()){
			ArrayList allowedFieldsList = getAllowedFields(forParam);
			JSONObject modifiedFieldsJSON = getModifiedJsonForWorkFlow(metaInfo, allowedFieldsList, true, forParam);
			if (modifiedFieldsJSON.has("group") && !JSONObject.NULL.equals(modifiedFieldsJSON.getJSONObject("group"))) {
				JSONObject groupMeta = modifiedFieldsJSON.getJSONObject("group");
				// The key names are read once before removal, so removing keys does not change
				// what the loop visits. The group meta then keeps only display_name, type and
				// fields.
				JSONArray keys = groupMeta.names();
				for (int i = 0; i < keys.length(); i++) {
					if (!"display_name".equals(keys.get(i)) && !"type".equals(keys.get(i)) && !"fields".equals(keys.get(i))) {
						groupMeta.remove(String.valueOf(keys.get(i)));
					}
				}
			}
			// Always uses the before-criteria key, whichever criteria forParam selected this
			// branch.
			appendExtraFields(modifiedFieldsJSON, "transition.before.criteria");
			metaInfo.put("fields", modifyWFCriteriaAllowedFields(modifiedFieldsJSON, "transition.before.criteria"));
		}else if ("transition.during.mandatory".equals(forParam)){
			JSONObject mandatoryFieldsJSON = getMandatoryFields(metaInfo, true);
			ArrayList restrictedFieldsList = getRestrictedFieldsForInitialTransition();
			Iterator fieldsIterator = mandatoryFieldsJSON.keys();
			while (fieldsIterator.hasNext()) {
				String field = fieldsIterator.next().toString();
				if (restrictedFieldsList.contains(field)) {
					JSONObject fieldJSON = mandatoryFieldsJSON.getJSONObject(field);
					// Restricted fields are only flagged, not removed, so they stay in the
					// mandatory list for non-initial transitions.
					fieldJSON.put("hideForInitialTransition", true);
				}
			}
			metaInfo.put("fields", mandatoryFieldsJSON);
		}else if("transition.during.optional".equals(forParam)){
			JSONObject optionalFieldsJSON = getOptionalFields(metaInfo);
			metaInfo.put("fields", optionalFieldsJSON);
		}
		return metaInfo;
	}

	/**
	 * Builds a new list on each call, so callers can change it without affecting other calls.
	 */
	public ArrayList getRestrictedFieldsForInitialTransition(){
		ArrayList restrictedFields = new ArrayList();
		restrictedFields.add("checklists");
		restrictedFields.add("depends_on_requests");
		restrictedFields.add("note_comments");
		restrictedFields.add("tasks");
		restrictedFields.add("worklog");
		restrictedFields.add("child_requests");
		return restrictedFields;
	}

	/**
	 * script and custom_function are always present. "during" adds negate, "after" adds
	 * notification and webhook, and null or any other value adds nothing more.
	 */
	public JSONObject getActionJson(String forStr) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);

		JSONObject actionJson=new JSONObject();
		actionJson.put("script",new JSONObject().put("display_name",bnd.getString("sdp.request.externalaction.executor.script")));		//No I18N
		JSONObject cfMetaInfo = new JSONObject();
		cfMetaInfo.put("display_name", bnd.getString("dre.execute.function"));		//No I18N
		cfMetaInfo.put("href", "/custom_functions");	//No I18N
		cfMetaInfo.put("type", "lookup");		//No I18N
		actionJson.put("custom_function", cfMetaInfo);
		if(forStr!=null){
			if(forStr.equals("during")){
				actionJson.put("negate",new JSONObject().put("display_name",bnd.getString("sdp.admin.rule.ruleaction.negate")));	//No I18N
			}
			else if(forStr.equals("after")){
				actionJson.put("notification",new JSONObject().put("display_name",bnd.getString("sdp.admin.leftpanel.helpdesk.notificationrules.home1")));	//No I18N
				actionJson.put("webhook",new JSONObject().put("display_name",bnd.getString("common.webhook")));	//No I18N
			}
		}
		return actionJson;
	}

}
