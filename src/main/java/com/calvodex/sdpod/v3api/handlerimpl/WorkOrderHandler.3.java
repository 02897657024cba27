package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * Handles the work order entity: delete cleanup, trash operations, list column selection, role
 * scoping, single-record fetch and JSON conversion.
 */
public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Long woID = apiRequest.inputData.getCurrentEntityID();
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
		// With no user in the API context, the delete is logged and attributed to the system user
		// under the name "System".
		Long userid = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		String userName=null;
		if(userid==null)
		{
			userid = ServiceDeskUtil.getInstance().getSystemUser();
			userName="System";
		}
		else{
			userName=HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
		}
		WorkOrderUtil.getInstance().logDelete(new Long[]{woID},userName);
		WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, userid);
		boolean hasDepedendency = false;
		Row row = entityDO.getRow("WorkOrder");
		if(row != null) {
			// Both columns are cast to primitive boolean, so a null in either throws. The
			// active-parent check therefore needs a non-null ISPARENT.
			hasDepedendency = (boolean) row.get("HASDEPENDENCY");
			boolean isActive = (boolean) row.get("ISPARENT");
			// Only an internal scheduled direct delete may remove an active parent. This check
			// runs after the delete log and link update but before any cleanup below.
			if(!isInternalDirectDelete && isActive) {
				throw new SDPAPIException(4017);//is active parent 
			}
		}
		WorkOrderUtil.getInstance().removeTrashHistory(woID);
		Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
		for (Long purchaseRequestId : purchaseRequestIds) {
			WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
		}
		WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
		// If the WorkOrder row is absent, the flag stays false and dependency groups are left
		// alone.
		if(hasDepedendency) {
			RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
		}
		TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
		WorkOrderUtil.getInstance().deleteWOInlineImgs(woID);
		RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID,"WorkOrderNotes");
		WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
		WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
		ServiceDeskUtil.getInstance().deleteRecentItems(woID,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),"Request");
		WorkOrderUtil.getInstance().handleOldNotificationDesc(woID);
		// The request-specific cleanup above runs before the base delete.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// A failure to record the deletion is logged and swallowed, so it never fails a delete
		// that has already completed.
		try {
			DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID}, "Request");
		}catch (Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception in recording deleted entity for zoho reports integration");
		}
	}
	/**
	 * The list is empty when no API request is bound to the context. Otherwise it holds only the
	 * notifications field.
	 */
	public List<Field> getSubEntitiesWithSaveAsAttachment(){
		ArrayList<Field> subEntitiesField = new ArrayList<>();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null) {
			Entity entity = apiRequest.entity;
			Field notificationField = entity.getFieldByName("notifications");
			subEntitiesField.add(notificationField);
		}
		return  subEntitiesField;
		
	}
	@Override
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData,
			Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
		Long userID = apiRequest.userId;
		int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)?1:2;
		// Only move-to-trash and restore-from-trash act here. Any other operation does nothing.
		PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH) {
			WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
		}
		else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
			WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
		}
	}

	@Override
	protected void moveToTrash(APIRequest request) {
		super.moveToTrash(request);
		// Internal fields are stripped after the base trash handling.
		request.er.removeInternalFields(request.entity);
	}

	@Override
	protected void restoreFromTrash(APIRequest request) {
		super.restoreFromTrash(request);
		request.er.removeInternalFields(request.entity);
	}
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query,ListInfo input) throws Exception {
		List<String> requiredFields = null;
		WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if (input.getRequiredFields()!=null){
			requiredFields = input.getRequiredFields();
		}
		//Status and template are always needed, so they are added to the required fields and the original list is restored after the select columns have been added.
		if(requiredFields != null)
		{
			List<String> modifiedRequiredFields = new ArrayList<>();
			if (requiredFields!=null && !requiredFields.isEmpty()){
				for(String fieldName:requiredFields) {
					if(fieldName.startsWith("udf_")) {
						modifiedRequiredFields.add(fieldName);
						continue;
					}
					// Dotted names are checked by their first segment only: "status.name" is kept
					// if "status" is a field of the entity. Unknown names are dropped silently,
					// while "udf_" names are kept unchecked.
					String[] fNames = fieldName.split("\\.");
					Field field = EntityFields.getFieldByName(entity,fNames[0]);
					if(field == null) {
						continue;
					}
					modifiedRequiredFields.add(fieldName);
				}
				// Status and template are appended only when the caller named at least one field.
				// An empty list instead gets the default list-view fields and skips this step.
				if(!modifiedRequiredFields.contains("status")) modifiedRequiredFields.add("status");
				if(!modifiedRequiredFields.contains("template")) modifiedRequiredFields.add("template");
			}
			//When the user does not ask for any specific fields, apply default required fields from metadata
			else if (requiredFields!=null && requiredFields.isEmpty()){
				modifiedRequiredFields = new ArrayList<>();
				List<Field> entityFields = EntityFields.getFields(entity);
				for (Field field : entityFields) {
					if(field.isDefaultFieldInListView()) {
						modifiedRequiredFields.add(field.getName());
					}
				}
			}
			// Some requested fields are derived from others, so each one pulls in the field it
			// needs: the pending-cancel flag needs status and cancel_requested, the editing flag
			// needs editing_status, and is_read needs technician.
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("status")){
				modifiedRequiredFields.add("status");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("cancel_requested")){
				modifiedRequiredFields.add("cancel_requested");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_editing_completed") && !modifiedRequiredFields.contains("editing_status")){
				modifiedRequiredFields.add("editing_status");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_read") && !modifiedRequiredFields.contains("technician")){
				modifiedRequiredFields.add("technician");
			}
			input.setFieldsRequired(modifiedRequiredFields);
		}
		super.addSelectColumnsToSelectQuery(query,input);
		// This restores the caller's original list, null included, so the added and defaulted
		// fields never leak back to the caller. It runs only if the call above returns normally.
		input.setFieldsRequired(requiredFields);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Requests listed under a project path get no role scoping at all.
		if("projects".equals(apiRequest.firstTokenInPath)) {
			return;
		}
		Boolean applyScopeCriteria = Boolean.TRUE;
		TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
		Set<String> defaultViewKeys = filterMap.keySet();
		String filterName = null;
		String forStr = null;
		InputData inputData = apiRequest.inputData;
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			forStr = inputData.getInputJSON().optString("for");
		}
		filterName = WorkOrderAPIUtil.getInstance().resolveFilterNameFromFilterBy(apiRequest.inputData.listInfoObj.getFilterBy());
		// Filters in NO_SCOPE_FILTERS return rows without the role restriction.
		if (filterName != null && WorkOrderAPIUtil.NO_SCOPE_FILTERS.contains(filterName)) {
			applyScopeCriteria = Boolean.FALSE;
		}
		if(applyScopeCriteria) {
			Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, true);
			// Requests shared with the user are OR'ed into the scope in four cases: a filter that
			// is not one of the default views (compared case-insensitively), advanced search,
			// global search, or portal search.
			if(scopeCriteria != null && ((filterName != null && !defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase))
					|| (forStr != null && forStr.equalsIgnoreCase("advanced_search_filter")) || (apiRequest.inputData.getListInfo() != null && apiRequest.inputData.getListInfo().getGlobalSearchString() != null) ||(apiRequest.getTransientValue("isPortalSearch") != null && (Boolean)apiRequest.getTransientValue("isPortalSearch")))){
				scopeCriteria = scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", false, true));
			}
			if(scopeCriteria != null){
				Criteria queryCriteria = query.getCriteria();
				// The scope is AND'ed onto any existing criteria, so it only ever narrows the
				// query.
				queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
				query.setCriteria(queryCriteria);
			}
		}
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		// A preview restricts the fetch to requests whose approval status is pending
		// clarification.
		if(woTransObj != null && woTransObj.isNMIPreview()) {
			Criteria existingCrit = sql.getCriteria();
			if(existingCrit != null) {
				existingCrit = existingCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
				sql.setCriteria(existingCrit);
			}
			else {
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));
			}
		}
		// The migration columns are fetched only until the global config marks portal migration as
		// completed. A missing config value counts as not completed.
		Boolean isCompletedForPortal = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "false"));
		if(!isCompletedForPortal) {
			sql.addJoin(new Join("WorkOrder","RequestUDFMigration", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_MIGRATED"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_ERROR_OCCURRED"));
		}
		// The ISDELETED condition sits in the join criteria, so it limits which attribute rows are
		// joined.
		Criteria attributeCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Column.getColumn("Request_UDF_Attributes", "WORKORDERID"), 0);
		attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("Request_UDF_Attributes", "ISDELETED"), false, 0));
		sql.addJoin(new Join("WorkOrder", "Request_UDF_Attributes", attributeCrit, 1));
		sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "*"));
		// For bulk updates, UDF columns absent from the request template's technician view are
		// removed from the select. This requires a non-null id.
		if (apiRequest!=null && EntityOperation.UPDATE.equals(apiRequest.operation) && apiRequest.isBulkOperation()) //For bulk updates, drop the UDF columns that are not in the request's template
		{
			Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(id.toString());
			JSONObject templateFieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
			Set<String> templateFieldsSet = templateFieldsJson.keySet();
			Map<String, Field> requestDynamicFields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("request"),"udf_fields"));
			requestDynamicFields.forEach((key,value) -> {
				if(!templateFieldsSet.contains(key)) {
					DynamicField dynamicField = (DynamicField)value;
					sql.removeSelectColumn(Column.getColumn(dynamicField.getTableName(),dynamicField.getColumnName()));
				}
			}); 
		}
		return sql;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		woTransientObj.setDataObjectOfEntity(dobj);
		boolean  skipTransformForInternalGET = false;
		// For updates, internal requests skip the per-user transform. Other operations take the
		// flag from the transient object.
		if(EntityOperation.UPDATE.equals(apiRequest.operation)){
			skipTransformForInternalGET = apiRequest.isInternalReq;
		}
		else
		{
			skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
		}
		if(woBean.getIsServiceRequest()) {
			WorkOrderAPIUtil.getInstance().addCostDetails(woBean,dobj);
		}
		if(dobj.containsTable("WorkOrderStates"))
		{
			String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
			woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		//OLA Violation needs to be set for Technician
		if(("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) && woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
			Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), woBean.getGroupID(), 0));
			if(woGroupOLARow != null) {
				woBean.setIsCurrentOLAViolated((Boolean)woGroupOLARow.get("IS_VIOLATED"));
			}
		}
		// Normal requests validate template fields for the calling user. Skipped ones validate
		// against the technician view with no user.
		if(!skipTransformForInternalGET) {
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean,  APIContext.getAPIRequest().userId, "view");
		}
		else {
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, null, "view", "Technician",null);
		}
		// For internal reads, an empty or non-object udf_fields is removed rather than returned.
		if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields") == null || woBean.optJSONObject("udf_fields").length() == 0)) {
			woBean.remove("udf_fields");
		}
		// Internal requests from a real user get current_user filled in when it is absent. Any
		// failure is printed and ignored.
		if(apiRequest.isInternalReq && !HdServiceDeskUtil.getInstance().isSystemUserInAPI() && woBean.isNull("current_user")) {
			try {
				Field field = entity.getFieldByName("current_user");
				woBean.setReferEntityID("current_user", field.getRefEntity().getName(), SDPAPIUtil.getCurrentUser());
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return woBean;
	}

}
