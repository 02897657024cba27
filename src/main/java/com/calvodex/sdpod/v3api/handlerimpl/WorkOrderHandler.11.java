package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId,
			Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		logger.log(Level.INFO, "Inside Request canCopyInlineMedia method");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance()
					.getWOTransientObjFromAPIRequest(apiRequest);
			WorkOrder workOrder = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();

			// Order matters here. A post-DB workflow call needs a known token for the image before
			// anything else is checked. Mail with HTML content accepts any image, mail without it
			// needs a token, and a ticket move accepts everything.
			if (workOrderTransientObject != null) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				boolean isInvokedFromWorkFlow = wfTransObj != null && wfTransObj.getInvokedFromPostDBWorkFlow();
				if (isInvokedFromWorkFlow && !imgSrcVsToken.containsKey(imageUrl)) {
					return false;
				}
				RequestMail requestMail = workOrderTransientObject.getRequestMail();
				if (workOrderTransientObject.getIsFromMail()) {
					if (requestMail.getHTMLContent() != null) {
						return true;
					}
					if (!imgSrcVsToken.containsKey(imageUrl)) {
						return false;
					}
				} else if (workOrderTransientObject.getForMoveTicket()) {
					return true;
				}
			}
			// A template image is accepted only when its parent id equals the template of the work
			// order being saved.
			if ("request_template".equals(mediaNavigationInfo.getParentEntity().getName())
					&& imageUrl.startsWith("/api/v3/requests/template")
					&& mediaNavigationInfo.getParentId().equals(workOrder.getTemplateID())) {
				return true;

			}

		}

		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo,
				userId);
	}

	@Override
	public boolean canCopyAttachment(Long attachmentId, Row attachmentRow, Long userId, String sourceModule,
			Long sourceEntityId, Field attachmentField) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		if (request != null) {
			WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			// This expects a work order transient object whenever an API request is bound.
			boolean canSkipSourceValidation = woTrans.getCanSkipAttachmentSourceValidation();
			if (canSkipSourceValidation) {
				logger.log(Level.FINE, "Skipping copy attachment source validation as per transient value");
				return true;
			}
		}
		return super.canCopyAttachment(attachmentId, attachmentRow, userId, sourceModule, sourceEntityId,
				attachmentField);
	}

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField,
			Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
			throws Exception {
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId,
				thisEntityData, currentValueInDB, apiRequest);
		if (referringField.getName().equals("request") && apiRequest.navigationInfo != null) {
			if (apiRequest.navigationInfo.getParentEntity().getName().equals("problem_request_association")
					|| apiRequest.navigationInfo.getParentEntity().getName().equals("problem_arcrequest_association")) {
				// For problem associations, the catalog-template and has-problem conditions are
				// ANDed onto the superclass criteria, or used alone if the superclass gave none.
				Criteria serviceCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"),
						Boolean.FALSE, 0);
				Criteria crit = serviceCrit
						.and(new Criteria(Column.getColumn("WorkOrder", "HASPROBLEM"), Boolean.FALSE, 0));
				if (criteria == null) {
					criteria = crit;
				} else {
					criteria = criteria.and(crit);
				}
			} else if (apiRequest.navigationInfo.getParentEntity().getName()
					.equals("project_request_association")) {
				// This returns at once, so the superclass criteria are not applied for project
				// associations.
				return new Criteria(Column.getColumn("WorkOrder", "HASPROJECT"), Boolean.FALSE, 0);
			} else if (apiRequest.navigationInfo.getParentEntity().getName().equals("request_initiated_change")) {
				// The change id comes from the grandparent navigation level, so this branch needs
				// a grandparent in the navigation info. The criteria from the superclass are
				// replaced below rather than combined.
				Long changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 1));
				// The inner criteria match work orders that have no row in
				// IncidentToChangeMapping, combined with a comparison of WORKORDERID against the
				// work orders that IncidentCausedByChange links to this change.
				criteria = new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0);
				SelectQuery causedBySubQuery = new SelectQueryImpl(Table.getTable("IncidentCausedByChange"));
				causedBySubQuery.addSelectColumn(Column.getColumn("IncidentCausedByChange", "WORKORDERID"));
				causedBySubQuery.setCriteria(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"),
						changeId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),
						new DerivedColumn("WORKORDERID", causedBySubQuery), 9));

				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				// The outer criteria compare each WorkOrder id against the ids selected by the
				// subquery built above.
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			} else if (apiRequest.navigationInfo.getParentEntity().getName().equals("request_caused_by_change")) {
				// This mirrors the request_initiated_change branch with the two mapping tables
				// swapped: IncidentCausedByChange is joined and IncidentToChangeMapping supplies
				// the per-change id list.
				Long changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 1));
				criteria = new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0);
				SelectQuery initiatedSubQuery = new SelectQueryImpl(Table.getTable("IncidentToChangeMapping"));
				initiatedSubQuery.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "WORKORDERID"));
				initiatedSubQuery.setCriteria(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"),
						changeId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),
						new DerivedColumn("WORKORDERID", initiatedSubQuery), 9));

				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			}
		}
		return criteria;
	}

	@Override
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean,
			APIRequest apiRequest) {
		return true;
	}

	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Import requests return only the id and applied operational hours and skip the full
		// superclass load.
		if (apiRequest.requestPolicy.isImport) {
			WorkOrder entityJSON = (WorkOrder) entity.getNewBeanObject();
			entityJSON.put("id", id.toString());
			Row woRow = dobj.getRow("WorkOrder");
			Long appliedOHID = woRow.getLong("APPLIED_OPERATIONAL_HOURS");
			entityJSON.put("applied_operational_hours", appliedOHID);
			return entityJSON;
		}
		return super.get(id, dobj);
	}

	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		boolean isRequestGetListCall = apiRequest != null && apiRequest.authInfo != null && apiRequest.authInfo.isGetList && 
				("request".equals(apiRequest.entity.getName()) || "request_maintenance".equals(apiRequest.entity.getName()));
		boolean restrictQuestions = apiRequest != null && Boolean.TRUE.equals(apiRequest.getTransientValue("restrictQuestionsInDynamicFields"));
		
		if (isRequestGetListCall || restrictQuestions) {
			Map<String, Field> dynamicFields = super.getDynamicFields(udfHolder);
			Map<String, Field> dynamicFieldsClone = new LinkedHashMap<>(dynamicFields);
			// The loop runs over the original map and removes from the copy, so nothing is removed
			// from a map while it is being iterated. The LinkedHashMap keeps the original field
			// order.
			dynamicFields.forEach((key, value) -> {
				DynamicField dynamicField = (DynamicField) value;
				if (dynamicField != null && "resources".equals(dynamicField.getFieldGroup())) {
					dynamicFieldsClone.remove(key);
				}
			});
			return dynamicFieldsClone;
		}
		
		Map<String, Field> dynamicFields = super.getDynamicFields(udfHolder);
		boolean isTemplatePreview = apiRequest != null && "metainfo".equals(apiRequest.convenienceOperationName) && 
				apiRequest.inputData != null && "preview_template".equals(apiRequest.inputData.getContextParam());
		// This expects the workflow transient object to be present whenever an API request exists.
		boolean isWorkFlowContext = apiRequest != null && WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).isWorkflowContext();
		boolean isBulkEdit = apiRequest != null && apiRequest.isBulkOperation() && EntityOperation.UPDATE.equals(apiRequest.operation) && 
				Entity.getByName("request").equals(apiRequest.entity) && apiRequest.convenienceOperationName == null;
		if (isWorkFlowContext || isTemplatePreview || isBulkEdit) {
			return dynamicFields;
		}
		
		// A null result means no template could be resolved, so every dynamic field is kept.
		Long[] templateIds = getTemplateIdFromApiRequest(apiRequest);
		if(templateIds == null) {
			return dynamicFields;
		}
		
		// Only fields named by the template survive, in the template's key order. The new
		// template's fields come first, then the old template's. On an update that switches
		// templates, new {a,b} and old {b,c} give {a,b,c}. A template with no fields yields an
		// empty map.
		Map<String, Field> dynamicFieldsClone = new LinkedHashMap<>();
		
		Set<String> templateFields = getTemplateFieldKeys(apiRequest, templateIds[0]);
		if (!templateFields.isEmpty()) {
			for (String fieldKey : templateFields) {
				if (dynamicFields.containsKey(fieldKey)) {
					dynamicFieldsClone.put(fieldKey, dynamicFields.get(fieldKey));
				}
			}
		}
		
		if (templateIds.length > 1) {
			Set<String> oldTemplateFields = getTemplateFieldKeys(apiRequest, templateIds[1]);
			if (!oldTemplateFields.isEmpty()) {
				for (String fieldKey : oldTemplateFields) {
					if (dynamicFields.containsKey(fieldKey)) {
						dynamicFieldsClone.put(fieldKey, dynamicFields.get(fieldKey));
					}
				}
			}
		}
		return dynamicFieldsClone;
	}

	/**
	 * Returns {template} or, on an update that changes the template, {newTemplate, oldTemplate}.
	 * Returns null for entities other than request and request_maintenance, or when no template
	 * can be found.
	 */
	protected Long[] getTemplateIdFromApiRequest(APIRequest apiRequest) throws Exception {
		if (apiRequest == null || (!Entity.getByName("request").equals(apiRequest.entity) && !Entity.getByName("request_maintenance").equals(apiRequest.entity))) {
			return null;
		}
		// Separate cache keys keep request and maintenance ids from sharing one per-request
		// id-to-template map.
		String transientKey = "request".equals(apiRequest.entity.getName())
				? "REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS"
				: "REQUEST_MAINTENANCE_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS";
		if ((EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation))
				&& "request".equals(apiRequest.entity.getName()) && apiRequest.inputData != null
				&& apiRequest.inputData.getCurrentBeanObject() != null) {
			WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			Long templateId = woBean.getTemplateID() != null ? woBean.getTemplateID()
					: woBean.getTemplate() != null && woBean.getTemplate().getName() != null
							? WOTemplateUtil.getInstance().getTemplateId(woBean.getTemplate().getName())
							: null;
			// A null template id here falls through to the input-JSON and stored-template checks
			// below.
			if (templateId != null) {
				if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
					Long requestId = null;
					if (apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null) {
						WorkOrder oldBean = (WorkOrder) apiRequest.authInfo.oldBean;
						// When the old bean is present, requestId stays null, so the
						// stored-template lookup below is skipped and an unchanged template
						// returns a single id.
						if (!templateId.equals(oldBean.getTemplateID())) {
							return new Long[] { templateId, oldBean.getTemplateID() };
						}
					} else if (apiRequest.entityId != null){
						requestId = apiRequest.entityId;
					}
					if (requestId != null) {
						HashMap<Long, Long> requestTemplateIdMapping = (HashMap<Long, Long>) apiRequest.getTransientValue(transientKey);
						if (requestTemplateIdMapping == null || requestTemplateIdMapping.get(requestId) == null) {
							requestTemplateIdMapping = requestTemplateIdMapping == null ? new HashMap<>() : requestTemplateIdMapping;
							// The stored template is fetched once per request id and kept in the
							// request's transient values, so repeated field lookups do not query
							// again.
							requestTemplateIdMapping.put(requestId, WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestId.toString()));
							apiRequest.setTransientValue(transientKey, requestTemplateIdMapping);
						}
						if (!templateId.equals(requestTemplateIdMapping.get(requestId))) {
							return new Long[] { templateId, requestTemplateIdMapping.get(requestId) };
						}
					}
				}
				return new Long[] { templateId };
			}
		} else if (EntityOperation.ADD.equals(apiRequest.operation) && "request_maintenance".equals(apiRequest.entity.getName()) && 
				apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null) {
			EntityBeanObject maintenanceBean = apiRequest.inputData.getCurrentBeanObject();
			if (maintenanceBean.has("template") && maintenanceBean.get("template") instanceof JSONObject) {
				EntityBeanObject templateObject = maintenanceBean.getEntityBeanObject("template");
				if (templateObject.has("id")) {
					return new Long[] { templateObject.getId().longValue() };
				} else {
					return new Long[] { (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", templateObject.getId(), "WORKORDERID") };
				}
			}
		 
		}
		// A template object in the input JSON takes precedence over the stored template. The id
		// goes through toString, so numeric and string ids both parse; a non-numeric id throws.
		if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if (inputJSON.has("template") && inputJSON.get("template") instanceof JSONObject) {
				return new Long[] {
						Long.valueOf(inputJSON.getJSONObject("template").get("id").toString()) };
			}
		}
		// The template is read once per entity id and then served from the transient cache.
		if (apiRequest.entityId != null || (apiRequest.inputData != null && apiRequest.inputData.getCurrentEntityID() != null)) {
			Long entityId = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.inputData.getCurrentEntityID();
			HashMap<Long, Long> requestTemplateIdMapping = (HashMap<Long, Long>) apiRequest.getTransientValue(transientKey);
			if (requestTemplateIdMapping == null || requestTemplateIdMapping.get(entityId) == null) {
				requestTemplateIdMapping = requestTemplateIdMapping == null ? new HashMap<>() : requestTemplateIdMapping;
				Long templateId = "request".equals(apiRequest.entity.getName())
						? WOTemplateUtil.getInstance().getTemplateForWorkOrder(entityId.toString())
						: (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", entityId, "WORKORDERID");
				requestTemplateIdMapping.put(entityId, templateId);
				apiRequest.setTransientValue(transientKey, requestTemplateIdMapping);
			}
			return new Long[] { requestTemplateIdMapping.get(entityId) };
		}
		// This is reached only when nothing above resolved a template, so a new request with no
		// template id or name gets the default template.
		if (EntityOperation.ADD.equals(apiRequest.operation) && "request".equals(apiRequest.entity.getName())
				&& apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null) {
			WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			if (woBean.getTemplateID() == null && (woBean.getTemplate() == null || woBean.getTemplate().getName() == null)) {
				return new Long[] { WOTemplateUtil.getInstance().getDefaultTemplateID() };
			}
		}
		return null;
	}

	public Set<String> getTemplateFieldKeys(APIRequest apiRequest, Long templateId) throws Exception {
		// A null request or template id gives an empty set, which leaves no template fields to
		// keep.
		if (apiRequest == null || templateId == null) {
			return new HashSet<>();
		}
		String transientKey = "TEMPLATE_FIELDS_FOR_" + templateId;
		Set<String> templateFieldsSet = (Set) apiRequest.getTransientValue(transientKey);
		// Field keys are cached per template id for the lifetime of the API request. They come
		// from the template's "view" layout for the "Technician" role.
		if (templateFieldsSet == null) {
			JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
			templateFieldsSet = templateFields.keySet();
			apiRequest.setTransientValue(transientKey, templateFieldsSet);
		}
		return templateFieldsSet;
	}

	public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean,
			String parentEntityPluralName) {
		String url = "/requests";
		// For example, id 42 with METAINFO gives "/requests/42/_metainfo"; with no bean it gives
		// "/requests/_metainfo".
		if (bean != null && bean.getId() != null) {
			url += "/" + bean.getId();
		}
		if (WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
			url += "/_metainfo";
		}
		return url;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// Child request association values are returned unchanged instead of being resolved to a
		// name.
		if (field == null || field.getEntity() == null || !"child_request_association".equalsIgnoreCase(field.getEntity().getName())) {
			return super.getNameForReferEntity(value, field);
		}
		return value;
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Criteria fieldCriteria = null;
		boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
		// The AI-agent flag is switched only for technician fields. The finally block restores the
		// caller's value, even on exception, so the thread-local setting does not leak into later
		// work on the same thread.
		try {
			if ("technician".equals(field.getEntity().getName()) || "technician".equals(field.getName())) {
				MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled());
			}
			fieldCriteria = super.getCriteriaForField(field, val, comparator);
		} catch (Exception e) {
			throw e;
		} finally {
			MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
		}
		return fieldCriteria;
	}

	protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
		EntityMessages em = new EntityMessages();
		try {
			JSONObject inputListInfoJson = input != null ? input.getListInfo() : null;
			// The flag is set before the history fetch reads it and is removed in finally, so it
			// never outlives this call.
			APIContext.getThreadLocal().put("isFromRequestForm", true);
			JSONObject historyResponse = RequestHistoryUtils.getInstance().getRequestHistoryResponse(entityId, inputListInfoJson);

			JSONArray historyArr = historyResponse.optJSONArray("history");
			// A response without a history array is treated as an empty list, and the count
			// reported is the array length.
			historyArr = historyArr != null ? historyArr : new JSONArray();

			// Build ListInfo from returned metadata, or fall back to a new one
			JSONObject responseListInfo = historyResponse.optJSONObject("list_info");
			ListInfo listInfo = responseListInfo != null ? new ListInfo(responseListInfo) : new ListInfo();

			em.addLocalizedSuccessMessage("sdp.api.operation.success");
			return new ListResponse("history", historyArr, listInfo, em, historyArr.length(), false);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while fetching request history for request : " + entityId, ex);
			em.addFailure(ex);
			ListResponse errorResponse = new ListResponse("history", new JSONArray(), input, em, 0, false);
			return errorResponse;
		} finally {
			APIContext.getThreadLocal().remove("isFromRequestForm");
		}
	}

}
