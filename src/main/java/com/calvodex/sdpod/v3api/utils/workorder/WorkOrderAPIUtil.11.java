package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {


	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {

		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);

		// Everything is edited in place, so the caller's metaInfo is changed as well as returned.
		JSONObject fieldsObj = (JSONObject) metaInfo.get("fields");
		// closure_info is flattened: closure_code and closure_comments become top-level fields and
		// the wrapper is removed. getJSONObject throws if any level is missing.
		JSONObject closure_info = fieldsObj.getJSONObject("closure_info");
		JSONObject closure_info_fields = closure_info.getJSONObject("fields");
		JSONObject closure_code = closure_info_fields.getJSONObject("closure_code");
		fieldsObj.put("closure_code", closure_code);
		JSONObject closure_comments = closure_info_fields.getJSONObject("closure_comments");
		fieldsObj.put("closure_comments", closure_comments);
		fieldsObj.remove("closure_info");


		if (module.equalsIgnoreCase("advanced_search_filter")) {
			JSONObject constraintObj = new JSONObject();
			// One constraints object is shared by description and resolution content, so a later
			// change to it affects both. max_length is stored as the string "250".
			constraintObj.put("max_length","250");
			JSONObject description = fieldsObj.getJSONObject("description");
			if(description != null) {
				description.put("constraints",constraintObj);
				fieldsObj.put("description", description);
			}
			JSONObject resolution = fieldsObj.optJSONObject("resolution");
			if(resolution != null){
				JSONObject resolution_fields = resolution.getJSONObject("fields");

				JSONObject content = resolution_fields.getJSONObject("content");
				content.put("type","string");
				content.put("constraints",constraintObj);
				// Resolution content is republished under the dotted key "resolution.content" and
				// the nested resolution field is dropped.
				fieldsObj.put("resolution.content",content);
				fieldsObj.remove("resolution");
			}
		}

		// These four duration fields are required for every module; a missing one throws.
		JSONObject time_elapsed = fieldsObj.getJSONObject("time_elapsed");
		time_elapsed.put("type", "timediff");
		fieldsObj.put("time_elapsed", time_elapsed);

		JSONObject total_unassigned_time = fieldsObj.getJSONObject("total_unassigned_time");
		total_unassigned_time.put("type", "timediff");
		fieldsObj.put("total_unassigned_time", total_unassigned_time);

		JSONObject age_after_violation = fieldsObj.getJSONObject("age_after_violation");
		age_after_violation.put("type", "timediff");
		fieldsObj.put("age_after_violation", age_after_violation);

		JSONObject onhold_time = fieldsObj.getJSONObject("onhold_time");
		onhold_time.put("type", "timediff");
		fieldsObj.put("onhold_time", onhold_time);

		if (module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {

			//assigned time
			JSONObject assigned_time = fieldsObj.getJSONObject("assigned_time");
			assigned_time.put("type", "date");
			assigned_time.put("display_name", bnd.getString("request.assigneddate"));
			fieldsObj.put("assigned_time", assigned_time);

			//created_time
			JSONObject created_time = fieldsObj.getJSONObject("created_time");
			created_time.put("type", "date");
			fieldsObj.put("created_time", created_time);

			//resolved_time
			JSONObject resolved_time = fieldsObj.getJSONObject("resolved_time");
			resolved_time.put("type", "date");
			fieldsObj.put("resolved_time", resolved_time);

			//first_response_due_by_time
			JSONObject first_response_due_by_time = fieldsObj.getJSONObject("first_response_due_by_time");
			first_response_due_by_time.put("type", "date");
			first_response_due_by_time.put("display_name", bnd.getString("requests.common.reponseduebydate"));
			fieldsObj.put("first_response_due_by_time", first_response_due_by_time);

			//last_updated_time
			JSONObject last_updated_time = fieldsObj.getJSONObject("last_updated_time");
			last_updated_time.put("type", "date");
			last_updated_time.put("display_name", bnd.getString("requests.common.lastUpdateDate"));
			fieldsObj.put("last_updated_time", last_updated_time);

			//responded_time
			JSONObject responded_time = fieldsObj.getJSONObject("responded_time");
			responded_time.put("type", "date");
			fieldsObj.put("responded_time", responded_time);

			//due_by_time
			JSONObject due_by_time = fieldsObj.getJSONObject("due_by_time");
			due_by_time.put("type", "date");
			fieldsObj.put("due_by_time", due_by_time);

			//completed_time
			JSONObject completed_time = fieldsObj.getJSONObject("completed_time");
			completed_time.put("type", "date");
			fieldsObj.put("completed_time", completed_time);
		}

		JSONObject udf_fields = fieldsObj.getJSONObject("udf_fields");
		JSONObject additional_fields = udf_fields.getJSONObject("fields");
		JSONObject modifiedUdfObj = new JSONObject();

		// Datetime UDFs become date only for the two filter modules, while a Pick List display
		// type becomes lookup for every module.
		for (Iterator iterator = additional_fields.keySet().iterator(); iterator.hasNext(); ) {
			String key = (String) iterator.next();
			JSONObject udf_object = additional_fields.getJSONObject(key);

			if (module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
				String type = udf_object.getString("type");
				if (type != null && "datetime".equalsIgnoreCase(type)) {
					udf_object.put("type", "date");
					udf_object.put("display_type", "date");
				}
			}
			String display_type = udf_object.getString("display_type");
			if (display_type != null && "Pick List".equalsIgnoreCase(display_type)) {
				udf_object.put("type", "lookup");
			}
			modifiedUdfObj.put(key, udf_object);
		}
		udf_fields.put("fields", modifiedUdfObj);
		fieldsObj.put("udf_fields", udf_fields);
		metaInfo.put("fields", fieldsObj);

		if (fieldsObj.has("flow_instance")) {
			JSONObject flowInstanceJSON = fieldsObj.getJSONObject("flow_instance");
			flowInstanceJSON.remove("href");

			JSONObject flowStatementType = new JSONObject();
			flowStatementType.put("display_name", bnd.getString("sdp.admin.statusDef.type"));
			flowStatementType.put("lookup_entity", "flow_statement_type");
			flowStatementType.put("lookup_field","name");
			flowStatementType.put("type","lookup");
			flowStatementType.put("href", "/requests/flow_instance/waiting_on_statement/type");
			flowStatementType.put("list_view",true);
			flowStatementType.put("partial_field",false);

			// The same name definition object is placed under both current_state and
			// waiting_on_statement.
			JSONObject flowStatementName = new JSONObject();
			flowStatementName.put("display_name",bnd.getString("sdp.common.name"));
			flowStatementName.put("type","string");
			flowStatementName.put("list_view",true);
			flowStatementName.put("partial_field",true);
			flowStatementName.put("unique",true);

			JSONObject currentState = flowInstanceJSON.getJSONObject("fields").getJSONObject("current_state");
			currentState.remove("href");
			JSONObject currentStateFields = new JSONObject()
					.put("name", flowStatementName);
			currentState.put("fields", currentStateFields);

			JSONObject waitingOnStatement = flowInstanceJSON.getJSONObject("fields").getJSONObject("waiting_on_statement");
			waitingOnStatement.remove("href");
			JSONObject waitingOnStatementFields = new JSONObject()
					.put("type",flowStatementType)
					.put("name", flowStatementName);
			waitingOnStatement.put("fields", waitingOnStatementFields);

		}
		return metaInfo;
	}

	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {

		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");

		// Without fields or a non-empty forStr the meta info is returned untouched.
		if (metaInfoObj == null || forStr == null || forStr.equals("")) {
			return metaInfo; //returning the same meta info, since required info is not available.
		}

		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);

		// The NULL check also rejects values that are not objects, since optJSONObject gives null
		// for them.
		if (metaInfoObj.has("resolution") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution"))) {

			JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
			resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));

		}
		if (metaInfoObj.has("closure_info") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info"))) {

			JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
			closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
		}

		if (metaInfoObj.has("status") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("status"))) {

			JSONObject statusObj = metaInfoObj.optJSONObject("status");
			statusObj.put("mandatory", true);
		}
		if (metaInfoObj.has("template") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("template"))) {

			JSONObject templateObj = metaInfoObj.optJSONObject("template");
			templateObj.put("mandatory", true);
			// Only incident business rule field updates narrow the template lookup, excluding the
			// default template through an "is not" criteria on id.
			if ("incident_request_business_rule.field_update".equals(forStr)) {
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field","id");
				searchCriteria.put("condition","is not");
				searchCriteria.put("logical_operator","and");
				searchCriteria.put("value", WOTemplateUtil.getInstance().getDefaultTemplateID());

				String href = templateObj.optString("href");
				if(href != null && !"".equals(href.trim())){
					templateObj.put("href", href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria", searchCriteria)));
				}
			}
		}


		// isNull is true for a missing key as well, so group is only touched when it is present
		// and not null.
		if ("request_pre_rule.field_update".equals(forStr) && !metaInfoObj.isNull("group")) {
			// no allowed values href for group in pre rules
			JSONObject groupMeta = metaInfoObj.getJSONObject("group");
			groupMeta.remove("href");
		}

		if ("incident_request_business_rule.field_update".equals(forStr)
				|| "service_request_business_rule.field_update".equals(forStr)
				|| "request_pre_rule.field_update".equals(forStr)
				|| "field_update".equals(forStr)
				|| "request_timer_stage.field_update".equals(forStr)) {
			modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);


		}

		for (Iterator metaInfoIterator = metaInfoObj.keySet().iterator(); metaInfoIterator.hasNext(); ) {
			String fieldKey = (String) metaInfoIterator.next();
			JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);

			// Multi-select fields get the update configuration whatever the rule type.
			if (metaObject.has("multiple") && metaObject.optBoolean("multiple")) {
				metaObject.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
			}
		}

		if (metaInfoObj.has("approval_status")) {
			JSONObject approvalStatus = (JSONObject) metaInfoObj.get("approval_status");
			approvalStatus.remove("read_only");
		}
		//Edit Allowed values Href for some fields in Rule Meta Info
		modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
		return metaInfo;

	}

	public void modifyAllowedValuesHREFInMetaInfoForRules(JSONObject metaInfo, String forStr) throws Exception {
		if (forStr == null || "".equals(forStr)) {
			return;
		}
		String valueForList = null;

		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if (forStrEnum != null) {
			// Branch order decides the list name. An incident udfType wins over everything, plain
			// "field_update" comes next, and "all" maps to the service list only for field update
			// meta info, otherwise to the custom trigger list. An unrecognised forStr is passed
			// through unchanged.
			if (forStrEnum.udfType.equals("incident")) {
				valueForList = "incident_request_business_rule";
			} else if ("field_update".equals(forStr)) {
				valueForList = forStr;
			} else if (forStrEnum.udfType.equals("service") || (forStrEnum.isFieldUpdateMetaInfo() && forStrEnum.udfType.equals("all"))) {
				valueForList = "service_request_business_rule";
			} else if (forStrEnum.udfType.equals("all")) {
				valueForList = "request_custom_trigger";
			}
		} else {
			valueForList = forStr;
		}

		ArrayList fieldsList = getFieldsForSeparateAllowedValuesHandling(valueForList);
		if (fieldsList != null && fieldsList.size() > 0) {
			Iterator itr = fieldsList.iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				JSONObject fieldObject = metaInfo.optJSONObject(key);
				// optJSONObject gives null for a missing or non-object value, and
				// JSONObject.NULL.equals(null) is true, so such fields are skipped.
				if (!JSONObject.NULL.equals(fieldObject)) {
					String href = fieldObject.optString("href");
					if (href != null && !"".equals(href)) {
						HashMap<String, Object> paramsMap = getParamsMap(href);
						JSONObject inputData = null;
						if (paramsMap != null && paramsMap.containsKey("input_data")) {
							inputData = (JSONObject) paramsMap.get("input_data");// taking existed Input Data as part of URL and editing
						}
						if (inputData == null || JSONObject.NULL.equals(inputData)) {
							inputData = new JSONObject();
						}
						inputData.put("for", valueForList);

						if((forStr.equals("incident_request_business_rule.field_update") || forStr.equals("request_timer_stage.field_update")
								|| forStr.equals("service_request_business_rule.field_update") 	|| forStr.equals("field_update"))
									&& "group".equals(key)){

							// For group under these field update rules, the list name set above is
							// overwritten and only id and name are requested.
							inputData.put("for", "request_business_rule_unique_group");
							inputData.put("list_info",new JSONObject()
									.put("fields_required",new JSONArray().put("id").put("name")));
						}
						// The href is rebuilt from its path plus input_data only, so other query
						// parameters are dropped; "/groups?ids=1,2&input_data={}" becomes
						// "/groups?input_data={...}".
						String urlWithoutInputData = getPathInfo(href);
						href = urlWithoutInputData + "?input_data=" + inputData;
						fieldObject.put("href", href);

					}
				}
			}

			// The technician and email_ids_to_notify additions sit inside the non-empty field list
			// check, so they are applied only when the resolved list has entries.
			if (metaInfo.has("technician") && forStrEnum != null && forStrEnum.isFieldUpdateMetaInfo()) {

				JSONObject fieldObject = metaInfo.getJSONObject("technician");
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
			}
			if (metaInfo.has("email_ids_to_notify") && forStrEnum != null && forStrEnum.isFieldUpdateMetaInfo()) {
				JSONObject fieldObject = metaInfo.getJSONObject("email_ids_to_notify");
				fieldObject.put("lookup_entity", "user");
				fieldObject.put("lookup_field", "name");
				fieldObject.put("href", "/users");
				fieldObject.put("type", "lookup");
				fieldObject.put("entity_display_name", SDPAPIUtil.getI18NString("approve.users"));
				fieldObject.put("bothTabData", true);

				JSONObject alias_entities = new JSONObject();
				JSONObject org_role = new JSONObject();
				JSONObject inputData = new JSONObject();
				inputData.put("include_all_roles", true);
				inputData.put("list_info", new JSONObject().put("sort_field", "display_name"));
				org_role.put("href", "/org_roles?input_data=" + inputData);
				org_role.put("entity_display_key", new JSONArray().put("display_name"));
				org_role.put("display_key", "sdp.admin.leftpanel.helpdesk.orgroles");
				org_role.put("display_type", "MultiSelect");
				org_role.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.leftpanel.helpdesk.orgroles"));
				org_role.put("partial_field", "false");
				org_role.put("type", "lookup");
				org_role.put("sortable", "false");
				org_role.put("lookup_field", "name");
				org_role.put("lookup_entity", "org_role");
				alias_entities.put("org_role", org_role);
				fieldObject.put("alias_entities", alias_entities);


			}


		}
	}

	public String getPathInfo(String url) throws Exception {
		// Cuts at the first "?"; a url without one, or null, is returned as it is.
		if (url != null && url.contains("?")) {
			return url.substring(0, url.indexOf("?"));
		}
		return url;
	}

	public HashMap<String, Object> getParamsMap(String url) throws Exception {
		HashMap<String, Object> paramsMap = new HashMap<>();
		if (url != null && url.contains("?")) {
			String inputPartOfUrl = url.substring(url.indexOf("?") + 1);
			String params[] = inputPartOfUrl.split("&");
			for (String param : params) {
				// Parsing stops at the first parameter that has no name before "=", and every
				// later parameter is ignored; in "?flag&input_data={}" the input_data is never
				// read.
				if (param.indexOf("=") > 0) {
					String paramName = param.substring(0, param.indexOf("="));
					String paramValue = param.substring(param.indexOf("=") + 1);
					switch (paramName) {
						case "input_data":
							// A value that is not valid JSON throws here, which fails the whole
							// call.
							JSONObject inputData = new JSONObject(paramValue);
							if (inputData.has("list_info")) {
								JSONObject listInfo = inputData.getJSONObject("list_info");
								// list_info is the same object that stays inside input_data, so
								// edits to one show in the other.
								paramsMap.put("list_info", listInfo);
							}
							paramsMap.put("input_data", inputData);
							break;
						case "ids":
							String[] entityIdArr = paramValue.split(",");
							Long[] entityIds = new Long[entityIdArr.length];
							for (int i = 0; i < entityIdArr.length; i++) {
								// Long.valueOf throws on a non-numeric or empty entry, as in
								// "ids=1,,2".
								entityIds[i] = Long.valueOf(entityIdArr[i]);
							}
							paramsMap.put(paramName, entityIds);
							break;
					}

				} else {
					break;
				}
			}
		}
		return paramsMap;
	}



}
