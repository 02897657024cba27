package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	/**
	 * Returns the IDs the delete call reported as failed. The list is empty when the bulk call
	 * succeeds, because the per-item statuses are only read on failure.
	 */
	public ArrayList deleteWorkOrders(Long[] woIDList, Boolean isFromCleanupSchedule) throws Exception {
		logger.log(Level.INFO, "IsFromCleanUpSchedule: {0},Deleting requests: {1}",
				new Object[] { isFromCleanupSchedule, woIDList });
		ArrayList failedToDeleteList = new ArrayList();
		JSONArray failedToDelete = new JSONArray();
		InternalAPICallDetail.BulkAPICallBuilder builderForBulkAPI = InternalAPICallDetail.InternalAPICallBuilder
				.getBuilderForBulkAPI(Entity.getByName("request"), EntityOperation.DELETE, woIDList, null);
		if (isFromCleanupSchedule) {
			// Cleanup-schedule deletions skip the negate system log entry for every request
			WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
			workFlowTransientObject.skipNegateSysLog = Optional.of(Boolean.TRUE);
			HashMap<Long, WorkFlowTransientObject> map = new HashMap<>();
			for (int i = 0; i < woIDList.length; i++) {
				map.put(woIDList[i], workFlowTransientObject);
			}
			builderForBulkAPI.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", map);
		}
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = builderForBulkAPI.buildAndInvoke();
		// Per-item results are inspected only when the bulk call as a whole did not succeed.
		if (!internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject deletedJson = internalAPICallResult.getResultJSON();
			JSONArray responseArray = deletedJson.getJSONArray("response_status");
			if (responseArray.length() > 0) {
				for (int i = 0; i < responseArray.length(); i++) {
					JSONObject responseJson = responseArray.getJSONObject(i);
					if (responseJson != null) {
						// optString gives an empty string, not null, when "status" is absent, so
						// such entries are not counted as failures.
						String status = responseJson.optString("status");
						if (status != null && status.equalsIgnoreCase("failed")) {
							// getLong throws if a failed entry has no "id", and the exception
							// leaves this method.
							failedToDeleteList.add(responseJson.getLong("id"));
						}
					}
				}
			}
		}
		if (isFromCleanupSchedule && failedToDeleteList.size() > 0) {
			logger.log(Level.SEVERE,
					"CleanUpSchedule: The following requests with IDs failed to delete from Trash. Details: {0}",
					failedToDeleteList.toString());
		}
		// This runs on every call, whether or not anything failed and whichever caller started the
		// delete.
		ServiceDeskUtil.getInstance().populateSystemLog("Request", "",
				"User: The following requests with IDs failed to delete from trash. Details: "+ failedToDeleteList.toString(), "",
				3, 3);
		return failedToDeleteList;
	}

	public void saveResolution(JSONObject resolutionJSON, Long woID) throws Exception {
		// optString returns an empty string when "content" is missing, so the emptiness check
		// below also covers an absent field.
		String resolution = resolutionJSON.optString("content");
		if (resolution != null) {
			resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
			// Stripping empty paragraphs means content made only of "<p />" ends up empty and is
			// rejected below.
			resolution = resolution.replaceAll("<p />", "");
		}
		logger.log(Level.FINE, "enterResolution >>> requestID : {0}     resolution : {1}", new Object[] { woID, resolution });
		if (resolution != null && !resolution.equals("")) {
			HashMap transMap = WorkFlowRuleUtil.setInternalEventInTransientObject(INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION);
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", woID, null, EntityOperation.ADD,
					new JSONObject().put("resolution", resolutionJSON), null, WOConvenienceOperations.RESOLUTIONS.getURLString(),
					null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
					transMap, Boolean.FALSE);
			// A failed add is only logged. Nothing is thrown, so the caller cannot tell it apart
			// from a success.
			if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
				logger.log(Level.INFO, "Exception while adding resolution to request. RequestID : {0}", woID);
			}
		} else {
			logger.log(Level.WARNING, "Empty Resolution Cannot be added");
		}
	}

	public JSONArray getEntityAttachmentsAsJsonArray(String entityReqPath, JSONArray entityIds, boolean canSkipAuth,
			boolean canSkipValidation) throws Exception {
		HashMap<Long, JSONObject> map = getEntityAttachments(entityReqPath, entityIds, canSkipAuth, canSkipValidation);
		// Element order follows the HashMap's iteration, not the order of entityIds.
		JSONArray jsonArray = new JSONArray(map.values().stream().toList());
		return jsonArray;
	}

	public HashMap<Long, JSONObject> getEntityAttachments(String entityReqPath, JSONArray entityIds, Boolean canSkipAuth,
			Boolean canSkipValidation) throws Exception {
		// The callee fills this map in place. Results from every entity build up in the same map.
		HashMap<Long, JSONObject> attachmentData = new HashMap<Long, JSONObject>();
		for (int i = 0; i < entityIds.length(); i++) {
			// Each entity is fetched on its own, so one failure, such as a null element, is logged
			// and the rest still load.
			try {
				// An element without "id" gives 0 in the path, because optLong defaults to 0.
				String reqPath = entityReqPath + "/" + entityIds.optJSONObject(i).optLong("id") + "/attachments";
				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
				NotificationV3APIUtil.getInstance().getAllAttachmentsBasedOnNav(navigationInfo, attachmentData,
						ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), canSkipAuth, canSkipValidation);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching attachments", e);
			}
		}
		return attachmentData;
	}

	/**
	 * Three checks run in order. The user must hold one of the roles, filter contexts require a
	 * technician, and rule and workflow contexts refuse SD site admin technicians.
	 */
	public Boolean authorizeRoleForType(ArrayList<String> typeSpecificRoles, String forParam, Long userId) throws Exception {
		String[] roles = typeSpecificRoles.toArray(new String[0]);
		if (!HdServiceDeskUtil.getInstance().isUserContainsRole(roles, userId, false)) {
			return false;
		}
		if (("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam))
				&& !HdServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			return false;
		}
		ArrayList<String> paramsToSkipSDSiteAdmin = new ArrayList<>();
		paramsToSkipSDSiteAdmin.add("incident_request_business_rule");
		paramsToSkipSDSiteAdmin.add("service_request_business_rule");
		paramsToSkipSDSiteAdmin.add("request_custom_trigger");
		paramsToSkipSDSiteAdmin.add("workflow");

		return !(paramsToSkipSDSiteAdmin.contains(forParam) && WorkOrderAPIUtil.getInstance().isSDSiteAdminTech());
	}
	
	public boolean getUDFPIIinfo(String field_name){
		return getUDFPIIinfo(field_name,null);
	}

	/**
	 * Returns false when no matching alias row exists and when any step throws. A null IS_PII
	 * value also ends in false, because unboxing it throws inside the try.
	 */
	public boolean getUDFPIIinfo(String field_name,String tableName) {
		boolean is_pii = false;
		try {
			Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(field_name);
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
			Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
			if (udfRow != null) {
				is_pii = (Boolean) udfRow.get("IS_PII");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is_pii;
	}

	public static ArrayList<String> getAllowedRulesToLoadServiceUDF() {
		// A new list is built on every call, so callers may change it freely.
		ArrayList<String> allowedRules = new ArrayList<>();
		allowedRules.add("service_request_business_rule.criteria");
		allowedRules.add("service_request_business_rule.field_update");
		allowedRules.add("request_custom_trigger.criteria");
		allowedRules.add("request_timer.criteria");
		allowedRules.add("request_pre_rule.criteria");
		allowedRules.add("request_pre_rule.field_update");
		allowedRules.add("field_update");
		allowedRules.add("request_post_rule.criteria");
		allowedRules.add("note_business_rule.criteria");
		allowedRules.add("note_custom_trigger.criteria");
		allowedRules.add("notification_business_rule.criteria");
		allowedRules.add("notification_custom_trigger.criteria");
		allowedRules.add("approval_custom_trigger.criteria");
		allowedRules.add("approval_level_custom_trigger.criteria");
		allowedRules.add("request_timer.initial_delay_configuration");
		return allowedRules;
	}

	public static JSONObject modifyWFCriteriaAllowedFields(JSONObject fields, String ruleType) {
		// Copying through toString leaves the caller's object unchanged.
		JSONObject allowedFields = new JSONObject(fields.toString());
		// For these rule types the completion and SLA timestamp fields are taken out of the
		// allowed criteria fields.
		if ("during".equals(ruleType) || "before".equals(ruleType)
				|| "transition.before.criteria".equals(ruleType)) {
			allowedFields.remove("completed_time");
			allowedFields.remove("due_by_time");
			allowedFields.remove("resolved_time");
			allowedFields.remove("responded_time");
			allowedFields.remove("first_response_due_by_time");
		}
		return allowedFields;
	}

	public JSONObject getRequestNewFormJSON(APIRequest apiRequestInput) throws Exception {
		JSONObject responseObj = new JSONObject();
		APIRequest apiRequest = null;
		JSONObject inputData = apiRequestInput.inputData.getInputJSON();
		NavigationInfo navInfo = null;
		JSONArray inputArr = new JSONArray();
		inputArr = inputData.optJSONArray("includes");
		JSONObject templateJSON = inputData.optJSONObject("template");
		String forParam = inputData.optString("for");
		Long templateId = null;
		JSONObject templateInput = new JSONObject();
		Long userId = apiRequestInput.userId;
		Long flowId = null;
		Long templateStatusId = null;
		if (templateJSON != null) {
			// optLong returns a primitive, so templateId is non-null whenever a template object is
			// sent, and 0 if it has no id.
			templateId = templateJSON.optLong("id");
			if (templateId != null) {
				templateInput.put("template", templateJSON);
			}
		}
		if (templateId != null) {
			JSONObject maintenanceJson = inputData.optJSONObject("request_maintenance");
			Long maintenanceId = null;
			if (maintenanceJson != null) {
				// The same holds here: any request_maintenance object leads to the maintenance
				// template path, with id 0 if it has no id.
				maintenanceId = maintenanceJson.optLong("id");
			}
			JSONObject input = new JSONObject();
			input.put("for", forParam);
			if (maintenanceId != null) {
				navInfo = APIFrameworkUtil
						.getNavigationInfo("/request_maintenances/" + maintenanceId + "/template/" + templateId);
				apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, null, navInfo,
						null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
			} else {
				navInfo = APIFrameworkUtil.getNavigationInfo("/requests/template/" + templateId);
				apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, input, navInfo,
						null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
			}
			JSONObject templateResponseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
			if (templateResponseObj.has("response_status")) {
				JSONObject output = templateResponseObj.getJSONObject("response_status");
				String status = output.getString("status");
				if ("failed".equals(status)) {
					logger.log(Level.SEVERE, "RequestAPI::getRequestNewFormJSON :Error Occured ", templateResponseObj);
					// A failed template lookup returns that error response as is, and no includes
					// are processed.
					return templateResponseObj;
				}
				JSONObject templateDetailsJSON = templateResponseObj.getJSONObject("request_template");
				responseObj.put("template", templateDetailsJSON);
				if (!templateDetailsJSON.isNull("flow_id")) {
					// flow_id is read as a string and parsed. A non-numeric value throws out of
					// this method.
					flowId = Long.parseLong(templateDetailsJSON.getString("flow_id"));
				}
				if (templateDetailsJSON.has("request")) {
					JSONObject requestDetailJSON = templateDetailsJSON.optJSONObject("request");
					if (requestDetailJSON.has("status")) {
						templateStatusId = requestDetailJSON.getJSONObject("status").getLong("id");
					}
					// For restricted non-admin users in maintenance mode, a template site the user
					// cannot access is removed from the defaults instead of failing the request.
					if ("maintenance".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId) && requestDetailJSON.has("site")) {
						Long templateSiteId = requestDetailJSON.getJSONObject("site").getLong("id");
						ArrayList<?> sites = TechSiteMappingUtil.getInstance().getAccessibleSites(userId, null, AIUtil.isZiaAgentEnabled());
						if (!sites.contains(templateSiteId)) {
							requestDetailJSON.remove("site");
						}
					}
				}
			}
		}
		if (ServiceDeskUtil.isMSPLicense()) {
			handleTemplateResponseForMSP(responseObj);
		}
		logger.log(Level.INFO, "RequestAPI::getRequestDetails :InputArr {0}", inputArr);
		if (inputArr != null) {
			for (int i = 0; i < inputArr.length(); i++) {
				String key = inputArr.get(i).toString();
				// Each include key has its own try, so a failing key is left out of the response
				// without dropping the others.
				try {
					// Without a template object this throws and is caught below, so metainfo is
					// only returned for template-based forms.
					if ("metainfo".equals(key) && templateJSON.has("id")) {
						if ("request_bulk_edit".equalsIgnoreCase(forParam)
								|| "preview_template".equalsIgnoreCase(forParam)) {
							templateInput.put("for", forParam);
						} else {
							templateInput.put("for", "request_new_form");
						}
						apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, templateInput, null,
								"metainfo", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject data = (JSONObject) apiRequest.er.getData();
						if (data.has("fields")) {
							responseObj.put("metainfo", data.get("fields"));
						}
					} else if ("_links".equals(key)) {
						JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(userId);
						responseObj.put("_links", requestLinks);
					} else if ("priority_matrices".equals(key)) {
						navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
					    JSONObject listInfo = new JSONObject();
				        int start_index = 1;
				        JSONArray priorityJsonArr = new JSONArray();
				        Boolean hasMore=false;
				        // Pages of 100 rows. start_index runs 1, 101, 201 and so on until
				        // has_more_rows is false. listInfo is reused and its list_info is
				        // overwritten on each pass.
				        do{
					        listInfo.put("list_info", new JSONObject().put("row_count", 100).put("start_index", start_index));
					        APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null,
								EntityOperation.GET, listInfo, navInfo, null, Boolean.TRUE, userId,
								Boolean.valueOf(false), null);
							JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
							// A response without list_info throws here, and the whole
							// priority_matrices key is dropped.
							hasMore=priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
							start_index+=100;
				            if(priorityJSON.has("priority_matrices")){
				               priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
				            }
				        }while(hasMore);
					    responseObj.put("priority_matrices", priorityJsonArr);
					   
					} else if ("csi_model".equals(key)) {
						APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null,
								"get_csi_model", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
						if (csiJSON.has("csi_model")) {
							responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
						}
					} else if ("get_connected_nodes".equals(key) && flowId != null) {
						JSONObject wfInputData = new JSONObject();
						wfInputData.put("state_id", WFStatement.StartStatement.stateValue);
						wfInputData.put("sub_state_id", -1L);
						JSONObject moduleJson = new JSONObject();
						moduleJson.put("name", "request");
						wfInputData.put("module", moduleJson);
						String reqPath = "request_workflow_builders/" + flowId + "/get_connected_nodes";
						APIRequest resp = SDPAPIUtil.invokeConvenienceOperation("request_workflow_builder", flowId, reqPath,
								EntityOperation.GET, wfInputData, userId, "get_connected_nodes", null, Boolean.valueOf(false),
								Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
						JSONObject result = resp.er.getResultJSON(EntityOperation.GET);
						if (result.has("status")) {
							responseObj.put("get_connected_nodes", result.get("status"));
						}
					} else if ("get_mandatory_fields".equals(key)) {
						JSONObject wfInputData = new JSONObject();
						// When the template has no status, templateStatusId is null and org.json
						// put drops state_id from the input.
						wfInputData.put("state_id", templateStatusId);
						wfInputData.put("template_id", templateId);
						APIRequest apiReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, wfInputData, null,
								"get_mandatory_fields", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject responseJSON = apiReq.result.getResultJSON(EntityOperation.GET);
						if (responseJSON.has("mandatory_fields")) {
							responseObj.put("mandatory_fields", responseJSON.getJSONObject("mandatory_fields"));
						}
					} else if ("self_service_portal".equals(key)) {
						HashMap parent = new HashMap();
						parent.put("entity", "self_service_portal_settings");
						LinkedList inputLinkedList = new LinkedList();
						inputLinkedList.add(parent);
						JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
												
						if (output.has("self_service_portal_settings")) {
							JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
							// Only the first portal settings entry is returned.
							responseObj.put("self_service_portal", portalArray.get(0));
						}
					} else if ("status".equals(key)) {
						if ("maintenance".equals(forParam)) {
							navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/status");
						} else {
							navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
						}
						responseObj.put("status", getStatusAllowedValues(navInfo, null,forParam));
					} else if ("techs_on_leave".equals(key) && ServiceDeskUtil.getInstance().isTechnician()) {
						responseObj.put("techs_on_leave", getTechniciansOnLeave());
					} else if ("get_udf_mapping_names".equals(key)) {
						APIRequest udfMappingNamesReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, null, null,
								"get_udf_mapping_names", Boolean.TRUE, userId, Boolean.valueOf(false), null);
						JSONObject udfMappingNamesJSON = udfMappingNamesReq.result.getResultJSON(EntityOperation.GET);
						if (udfMappingNamesJSON.has("udf_mapping_names")) {
							responseObj.put("udf_mapping_names", udfMappingNamesJSON.getJSONObject("udf_mapping_names"));
						}
					} else if ("checklists".equals(key)) {
						try {
							if (templateId != null && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
								// Relies on "template" already being in responseObj from the
								// template fetch. Otherwise getJSONObject throws and the error is
								// logged here.
								JSONObject templateObj = responseObj.getJSONObject("template");
								templateObj.put("checklists", ChecklistUtil.getInstance().getTemplateChecklists(templateId));
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception in setting checklists", e);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Server clock in epoch milliseconds, added after all includes are processed.
		responseObj.put("current_time", System.currentTimeMillis());
		return responseObj;
	}

    /**
     * Maps each on-leave technician, as a string key, to "leave". The object is empty when nobody
     * is on leave or the status has no techOnLeave entry.
     */
    public JSONObject getTechniciansOnLeave() throws Exception {
		JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
		ArrayList getTechOnLeave = new ArrayList();
		if (techStatus.opt("techOnLeave") != null) {
			getTechOnLeave=(ArrayList)((JSONArray)techStatus.opt("techOnLeave")).toList();
		}
		JSONObject techs_on_leave = new JSONObject();
		if (getTechOnLeave != null && getTechOnLeave.size() > 0) {
			for (Object tech : getTechOnLeave) {
				techs_on_leave.put(tech.toString(), "leave");
			}
		}
		return techs_on_leave;
	}

}
