package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	/**
	 * Fields that always get previous_value, is_changed and is_not_changed in criteria metadata.
	 */
	public static final List<String> DATE_FIELDS = Arrays.asList("created_time", "completed_time", "resolved_time", "due_by_time","first_response_due_by_time","last_updated_time", "responded_time");

	/**
	 * Applies template category, subcategory and item defaults to entityBeanToUpdate, comparing
	 * against currentWOBean. Nothing happens when templateDefValues is null.
	 */
	private void setCSIDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues,
			WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception {
		/**
		 * Category default value
		 */
		if (templateDefValues != null) {
			logger.log(Level.INFO, "Inside setCSIDefaultValues method");
			JSONObject defaultCategory = (templateDefValues != null) ? templateDefValues.optJSONObject("category") : null;
			Long defaultCategoryId = (defaultCategory != null && defaultCategory.has("id")) ? defaultCategory.getLong("id") : null;	
			// A value may be defaulted when the user did not give it, or, with
			// overrideEmptyValues, when the user gave it empty.
			boolean canSetCategory = (!(currentWOBean.isUserGivenField("category")) || 
					(overrideEmptyValues && currentWOBean.isUserGivenField("category") && (currentWOBean.getCategoryID() == null))) ? true : false;
			/**
			 * Subcategory default value
			 */
			JSONObject defaultSubCategory = (templateDefValues != null) ? templateDefValues.optJSONObject("subcategory") : null;
			Long defaultSubCategoryId = (defaultSubCategory != null && defaultSubCategory.has("id")) ? defaultSubCategory.getLong("id") : null;	
			boolean canSetSubCategory = (!(currentWOBean.isUserGivenField("subcategory")) || 
					(overrideEmptyValues && currentWOBean.isUserGivenField("subcategory") && (currentWOBean.getSubCategoryID() == null))) ? true : false;
			/**
			 * Item Details
			 */
			JSONObject defaultItem = (templateDefValues != null) ? templateDefValues.optJSONObject("item") : null;
			Long defaultItemId = (defaultItem != null && defaultItem.has("id")) ? defaultItem.getLong("id") : null;
			boolean canSetItem = (!(currentWOBean.isUserGivenField("item")) || 
					(overrideEmptyValues && currentWOBean.isUserGivenField("item") && (currentWOBean.getItemID() == null))) ? true : false;

			// A new category always brings the template subcategory and item with it, even when
			// they are null, which clears the old ones. The later branches fill a child only when
			// every parent already equals the template, so a default child is never paired with a
			// different parent.
			if (defaultCategoryId != null && canSetCategory && !defaultCategoryId.equals(currentWOBean.getCategoryID())) {
				entityBeanToUpdate.setCategoryID(defaultCategoryId);
				if (canSetSubCategory) {
					entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
					if(canSetItem) {
						entityBeanToUpdate.setItemID(defaultItemId);
					}
				}
			}
			else if (defaultSubCategoryId != null && canSetSubCategory && !defaultSubCategoryId.equals(currentWOBean.getSubCategoryID())) {
				if (defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) {
					entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
					if(canSetItem) {
						entityBeanToUpdate.setItemID(defaultItemId);
					}
				}
			}	
			else if (defaultItemId != null && canSetItem && !defaultItemId.equals(currentWOBean.getItemID())) 
			{
				if ((defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) && 
						(defaultSubCategoryId != null && defaultSubCategoryId.equals(currentWOBean.getSubCategoryID()))){
					entityBeanToUpdate.setItemID(defaultItemId);
				}
			}
			logger.log(Level.INFO, "Template default values set - Category: {0}, SubCategory: {1}, Item: {2}", 
					new Object[] { entityBeanToUpdate.getCategoryID(), entityBeanToUpdate.getSubCategoryID(), entityBeanToUpdate.getItemID() });
		}
	}

	public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception{
		if(inputUdfJson!= null && inputUdfJson.opt(udfMappingKey)!= null){
			return inputUdfJson.opt(udfMappingKey).toString();
		}
		return null;
	}


	/**
	 * Applies template site, group and technician defaults so that the group belongs to the site
	 * and the technician is valid for both.
	 */
	private void setSGTDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate,Boolean overrideEmptyValues) throws Exception {
		logger.log(Level.INFO, "Inside setSGTDefaultValues method");
		/*
		 * Get the Site, Group and Technician(SGT) default values from the template.
		 */
		JSONObject defaultSiteVal = templateDefValues.optJSONObject("site");
		boolean canSetSite = false;
		Long defaultSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		boolean isTemplateSiteBaseSite = (defaultSiteVal != null && defaultSiteId != null) ? Long.valueOf(defaultSiteVal.getLong("id")).equals(defaultSiteId) : false;	
		// The site is only ever replaced on UPDATE, and never when the template site is the
		// default site. For any other operation canSetSite stays false.
		if (EntityOperation.UPDATE.equals(operation) && (defaultSiteVal != null && !isTemplateSiteBaseSite)) {
			if((overrideEmptyValues && (!(currentWOBean.isUserGivenField("site")) || (currentWOBean.isUserGivenField("site") && (currentWOBean.getSiteID() == null || currentWOBean.getSiteID().equals(defaultSiteId)))))){
				canSetSite = true;
			}
			else {
				// A non-system requester's own site choice is still overridden by the template
				// site.
				canSetSite = (!(currentWOBean.isUserGivenField("site"))) ? true : (("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) ? true : false);
			}
		}
		/*
		 * Check if group can be set or not.
		 */
		JSONObject defaultGroupVal = templateDefValues.optJSONObject("group");
		boolean canSetGroup = (!(currentWOBean.isUserGivenField("group")) || (overrideEmptyValues && currentWOBean.isUserGivenField("group") && currentWOBean.getGroupID()==null)) ? true : false;
		/*
		 * Check if technician can be set or not.
		 */
		JSONObject defaultTechVal = templateDefValues.optJSONObject("technician");
		boolean canSetTech = (!(currentWOBean.isUserGivenField("technician")) || (overrideEmptyValues && currentWOBean.isUserGivenField("technician") && currentWOBean.getTechnicianID()==null)) ? true : false;
		/*
		 * Check if Site can be set or not.
		 */ 
		boolean isSiteChanged = false;
		Long siteId = currentWOBean.getSiteID();
		// The site is written only when the template site differs from the current one, and that
		// is also what counts as a site change for the group and technician steps.
		if (canSetSite && ((defaultSiteVal != null) || (currentWOBean.getSiteID() != null && !currentWOBean.getSiteID().equals(defaultSiteId))) && (defaultSiteVal == null ||  !(Long.valueOf(defaultSiteVal.getLong("id"))).equals(currentWOBean.getSiteID()))) {
			siteId = (defaultSiteVal == null) ? defaultSiteId : Long.valueOf(defaultSiteVal.getLong("id"));
			entityBeanToUpdate.setSiteID(siteId);
			isSiteChanged = true;
		}
		/*
		 * Fall back to the default site if siteId is not set.
		 */
		siteId = (siteId != null) ? siteId : defaultSiteId;
		/*
		 * Find the group to set that is available in the site and validate the group id.
		 */
		Long groupIdToSet = currentWOBean.getGroupID();
		boolean isGroupInSite = false;
		// The template group is mapped to the matching group in the target site. A site change
		// allows this even when the user supplied a group.
		if ((canSetGroup || isSiteChanged) && (defaultGroupVal != null)) {
			Long templateGroupId = defaultGroupVal.getLong("id");
			Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(templateGroupId, siteId);
			if(similarGrp != null) {
				groupIdToSet = similarGrp;
				isGroupInSite = true;
			}
		}
		/*
		 * Whenever the site is changed to a new site, we need to determine the corresponding group for that site.
		 * However, if we are only updating the technician and the group is already part of the new site, 
		 * we will not change the group.
		 */
		if (!isGroupInSite && currentWOBean.getGroupID() != null) {
			Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(groupIdToSet, siteId);
			if(similarGrp != null) {
				groupIdToSet = similarGrp;
				isGroupInSite = true;
			}else {
				groupIdToSet = null;
				isGroupInSite = false;	
			}
		}
		/*
		 * Check if currentWOBean technician can be available in the new site or not and validate the technician id.
		 */
		Long techIdToSet = currentWOBean.getTechnicianID();
		if (canSetTech || isSiteChanged) {
			if (defaultTechVal != null) {
				techIdToSet = defaultTechVal.getLong("id");
			} else if (currentWOBean.getTechnicianID() == null && defaultTechVal == null && EntityOperation.UPDATE.equals(operation)) {
				Long categoryId = null;
				Long categoryTech = null;
				try {
					categoryId = (entityBeanToUpdate.getCategoryID() != null) ? entityBeanToUpdate.getCategoryID() : currentWOBean.getCategoryID();
					if (categoryId != null) {
						categoryTech = DBUtilities.getInstance().getOwnerForCategory(categoryId);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "No owner for category : {0}", String.valueOf(categoryId));
				}
				techIdToSet =  (categoryTech != null) ? categoryTech : null;
			} else {
				techIdToSet = null;
			}
			if (techIdToSet != null) {
				// Site id 0 is passed as null to the site-technician check.
				Long siteIdTemp = (siteId.longValue() == 0L) ? null : siteId;
				// A technician who is not valid for the site falls back to the current technician,
				// which is validated again below.
				if (!TechSiteMappingUtil.getInstance().validateSiteTech(siteIdTemp, techIdToSet,AIUtil.isZiaAgentEnabled())) {
					techIdToSet = currentWOBean.getTechnicianID();
				}
			}
		}
		if (techIdToSet != null) {
			/*
			 * Based on technician id we will determine group id.
			 */
			Long siteIdTemp = (siteId.longValue() == 0L) ? null : siteId;
			if (TechSiteMappingUtil.getInstance().validateSiteTech(siteIdTemp, techIdToSet , AIUtil.isZiaAgentEnabled())) {
				if (groupIdToSet == null) {
					entityBeanToUpdate.setTechnicianID(techIdToSet);
					entityBeanToUpdate.setGroupID(null);
					entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
				} else {
					boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupIdToSet, techIdToSet);
					if (isTechInGroup) {
						entityBeanToUpdate.setTechnicianID(techIdToSet);
						entityBeanToUpdate.setGroupID(groupIdToSet);
						entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
					} else if (canSetGroup && canSetTech){
						entityBeanToUpdate.setTechnicianID(techIdToSet);
						entityBeanToUpdate.setGroupID(null);
						entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
					} else if(!canSetGroup && canSetTech) {
						entityBeanToUpdate.setTechnicianID(null);
						entityBeanToUpdate.setGroupID(groupIdToSet);
					} else if(canSetGroup && !canSetTech) {
						entityBeanToUpdate.setTechnicianID(techIdToSet);
						entityBeanToUpdate.setGroupID(null);
						entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
					}
				}
			} else {
				// During an instance-level backup restore the technician is kept even though it
				// failed site validation; otherwise it is dropped and only the group stays.
				if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") == null) {
					entityBeanToUpdate.setTechnicianID(null);
					entityBeanToUpdate.setGroupID(groupIdToSet);
				}
				else {
					entityBeanToUpdate.setTechnicianID(techIdToSet);
					entityBeanToUpdate.setGroupID(groupIdToSet);
				}
			}
			/*
			* Else if technician is not found, we need to set the group ID to whatever group we currently have.
			*/
		} else {
			// With no technician only the resolved group is written, which may clear it.
			entityBeanToUpdate.setGroupID(groupIdToSet);
		}
		logger.log(Level.INFO, "Template Default Values set - Site: {0}, Group: {1}, Technician: {2}", 
				new Object[] { entityBeanToUpdate.getSiteID(), entityBeanToUpdate.getGroupID(), entityBeanToUpdate.getTechnicianID() });
	}

	public DataObject  getWorkorderTagsDO(Long workorderId) throws Exception {
		SelectQuery sql =  new SelectQueryImpl(new Table("WorkOrder_Tags"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Tags","WORKORDERID"),workorderId,0));
		DataObject apDO=DataAccessUtil.getInstance().get(sql);
		return apDO;
	}

	public boolean isValidSiteForRequester(WorkOrder woNewBean){
		boolean isValidSite = false;
		try{
			Long siteIdFromInput = woNewBean.getSiteID();
			Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getRequesterID());
			// getUserSite returns -1 for "no site", which is normalised to null here.
			requesterSite = (requesterSite.equals(-1L)) ? null : requesterSite;	
			// With no OBO user this stays -1, so it matches no site and is never null. Example: no
			// input site and a requester with a site gives false, because the OBO branch cannot
			// help.
			Long oboSiteId = -1L;
			if(woNewBean.getOBOUserId() !=null){
				oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getOBOUserId());
				oboSiteId = (oboSiteId.equals(-1L)) ? null : oboSiteId;
			}

			// An input site must equal the requester's or the OBO user's site. No input site is
			// valid only when one of them has no site.
			if(((siteIdFromInput != null) && (siteIdFromInput.equals(requesterSite) || siteIdFromInput.equals(oboSiteId))) || (siteIdFromInput== null && (requesterSite == null || oboSiteId==null))){
				isValidSite = true;
			}
			logger.log(Level.INFO,"SITEID in the input :  {0}  , Requester Site ID  : {1}  and OBO User site ID : {2}",new Object[]{siteIdFromInput,requesterSite,oboSiteId});                

		}catch(Exception ex){
			// Any lookup failure makes the site invalid instead of propagating.
			ex.printStackTrace();
			isValidSite = false;
		}

		return isValidSite;

	}



	public void handleAttachmentForMail(HashMap requestMailProperties, WorkOrder woBean) throws Exception {
		if (!requestMailProperties.containsKey("attachmentIDList")) {
			return;
		}
		logger.log(Level.INFO, "Inside handleAttachmentForMail method");
		Long woId = woBean.getId();
		ArrayList<Long> attachIDs = (ArrayList<Long>)requestMailProperties.get("attachmentIDList");
		Long userId = null;
		if(requestMailProperties.containsKey("userId")) {
			userId = (Long)requestMailProperties.get("userId");
		}
		if (attachIDs != null && attachIDs.size() > 0) {
			try {
				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/"+woId);
				JSONArray newAttachments = new JSONArray();
				copyAttachmentsToRequest(attachIDs, newAttachments, navigationInfo, userId, woId, "request");
				woBean.setAttachments(newAttachments);
				logger.log(Level.INFO, "Attachments added for woID : {0}" , new Object[]{woId});
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while adding attachments. WorkOrderId : {0}", new Object[]{woId});
			}
		}
	}

	public JSONArray getCopiedAttachments(JSONArray arrayForCopy, JSONArray arrayToAppend, String sourceModule, Boolean isAppend) throws Exception {
		// optLong yields 0 for an entry without an id, and duplicate ids collapse in the set.
		Set<Long> attachIds = IntStream.range(0, arrayForCopy.length()).mapToObj(i -> arrayForCopy.getJSONObject(i).optLong("id")).collect(Collectors.toSet());
		return getCopiedAttachments(attachIds,arrayToAppend, sourceModule, isAppend);
	}

	/**
	 * With isAppend, every parent id is copied. Without it, only parent ids also listed in the
	 * input are copied. Input ids not found in the parent are passed through as plain attachment
	 * references without copying.
	 */
	public JSONArray getCopiedAttachments(Set<Long> attachIds, JSONArray inputAttachments, String sourceModule, Boolean isAppend) throws Exception {
		JSONArray newArrayForCopy = new JSONArray();
		ArrayList<Long> attachmentsToCopy = new ArrayList<>();
		if (isAppend) {
			attachmentsToCopy = new ArrayList<>(attachIds);
		}
		if (inputAttachments != null ) {
			for (int i = 0; i < inputAttachments.length(); i++) {
				Long inputAttachmentId = inputAttachments.optJSONObject(i).optLong("id");
				if(attachIds.contains(inputAttachmentId)) {
					if (!isAppend) {
						attachmentsToCopy.add(inputAttachmentId);
					}
				} else {
					EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
					notFromParentAttachBean.setId(inputAttachmentId);
					newArrayForCopy.put(notFromParentAttachBean);
				}
			}
		}
		String urlPath = "/requests";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		if (sourceModule != null && !sourceModule.isEmpty()) {
			// Without a source module the overload that temporarily skips attachment source
			// validation is used.
			copyAttachmentsToRequest(attachmentsToCopy, newArrayForCopy, navInfo, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, sourceModule);
		} else {
			copyAttachmentsToRequest(attachmentsToCopy, newArrayForCopy, navInfo, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null);
		}
		return newArrayForCopy;
	}

	/**
	 * The skip-source-validation flag is reset in finally, so it covers only this copy and does
	 * not outlive it even when the copy throws.
	 */
	public void copyAttachmentsToRequest(ArrayList<Long> attachmentsToCopy, JSONArray beanToAddCopiedAttachments, NavigationInfo navInfo, Long userId, Long entityId) throws Exception {
		if (!attachmentsToCopy.isEmpty()) {
			APIRequest currentRequest = APIContext.getAPIRequest();
			try {
				if (currentRequest != null) {
					getInstance().getWOTransientObjFromAPIRequest(currentRequest).setCanSkipAttachmentSourceValidation(true);
				}			
				copyAttachmentsToRequest(attachmentsToCopy, beanToAddCopiedAttachments, navInfo, userId, entityId,null);
			} finally {
				if (currentRequest != null) {
					getInstance().getWOTransientObjFromAPIRequest(currentRequest).setCanSkipAttachmentSourceValidation(false);
				}
			}
		}
	}

	public void copyAttachmentsToRequest(ArrayList<Long> attachmentsToCopy, JSONArray beanToAddCopiedAttachments, NavigationInfo navInfo, Long userId, Long entityId, String sourceModule) throws Exception {
		if (!attachmentsToCopy.isEmpty()) {
			APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachmentsToCopy, navInfo, Entity.getByName("request"), entityId, userId, "attachments", sourceModule);
			Object resultData = apiResult.er.getData();
			if (resultData != null) {
				// The handler returns either one object or an array, and both are normalised to an
				// array.
				JSONArray copiedAttachments = (resultData instanceof JSONObject) ? (new JSONArray()).put(resultData) : (new JSONArray(resultData));
				beanToAddCopiedAttachments.putAll(copiedAttachments);
			}
			// A failed copy is only logged. Anything already copied is still appended.
			if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
				logger.log(Level.SEVERE, "Error while copying attachments to request: {0}", new Object[]{apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status")});
			}
		}
	}

	protected void sendApproval(WorkOrderTransientObject woTransientObject, WorkOrder woBean) throws Exception {
		ArrayList<Long> orgRolesList = null;
		ArrayList<Long> approversList = null;
		// Approvers and org roles are passed only when the user supplied service_approvers;
		// otherwise both are null. Each approver string must parse as a long or
		// NumberFormatException is thrown.
		if(woBean.isUserGivenField("service_approvers")) {
			orgRolesList = woTransientObject.getOrgRoleList();
			approversList = new ArrayList<Long>();
			ArrayList<String> approversListStr = woTransientObject.getApproveUserList();
			for(String approver : approversListStr) {
				approversList.add(Long.parseLong(approver));
			}
		}
		RequestMLAUtil.getInstance().addServiceApproval(woBean, approversList, orgRolesList);
	}
	
	public void appendSpecialCriteriaConditionsInMeta(Field field, JSONObject fieldInfo, String forStr, Field parentField)
			throws Exception {
		// Transition-before criteria never get special conditions.
		if("transition.before.criteria".equals(forStr)) {
			return;
		}
		String field_name = field.getName();
		ArrayList allowedFieldsList  = getInstance().getAllowedFieldsForRulePreviousValueCondition(forStr);
		String entityName = (field.getEntity() != null) ? field.getEntity().getName() : null;
		if (entityName == null) {
			return;
		}
		JSONArray splCriteriaConditions = new JSONArray();
		// Request fields are matched by field name and fields of other entities by entity name.
		// The listed boolean-like and asset fields get previous_value only.
		if ((entityName.equals("request") && allowedFieldsList.contains(field_name)) || !entityName.equals("request") && allowedFieldsList.contains(entityName)) {
			splCriteriaConditions.put("previous_value");
			if (!("assets".equals(field_name)) && !("has_notes".equals(field_name)) && !("has_linked_requests".equals(field_name))
					&& !("has_dependency".equals(field_name)) && !("is_shared".equals(field_name))) {
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		} else if ("request_custom_trigger.criteria".equals(forStr) && "sla".equals(field_name) || (field.isDynamicField()&& FieldType.DATETIME != field.getFieldType())) {
			splCriteriaConditions.put("previous_value");
			if (!field.isCollection()) {
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		} else if ((DATE_FIELDS.contains(field_name)) || (field.isDynamicField() && FieldType.isDate(field.getFieldType()))) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		} else if (parentField != null && parentField.isDynamicField() && parentField.getName().startsWith("udf_pick_")) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		}
		// The key is omitted entirely when no condition applies.
		if(splCriteriaConditions.length() >0) {
			fieldInfo.put("spl_criteria_conditions", splCriteriaConditions);
		}
	}

}
