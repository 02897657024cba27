package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	
	public JSONArray getStatusAllowedValues(NavigationInfo navInfo, HashMap transientMap, String forParam) throws Exception {
		JSONObject input = new JSONObject();
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count",100);
		input.put("list_info", listInfo);
		// The "for" flag is passed on only for request bulk edit. Every other caller gets the
		// plain status list.
		if("request_bulk_edit".equals(forParam)) {
			input.put("for", forParam);
		}
		JSONArray allowedValues = new JSONArray();
		int startIndex = 1;
		boolean hasMoreRows = false;
		// Fetch the status allowed values page by page
		do {
			// listInfo is the same object held inside input, so updating start_index here changes
			// the page each call asks for.
			listInfo.put("start_index", startIndex);
			APIRequest statusAllowedValuesRequest = SDPAPIUtil.invokeListAPICall("status", input, navInfo, null, null, null, true, true, "allowed_values", null, transientMap, true);
			JSONObject resultJSON = statusAllowedValuesRequest.result.getResultJSON(EntityOperation.GET);
			hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
			// Pages step by the row_count of 100. With 250 statuses the calls use start_index 1,
			// 101 and 201, and the last one reports has_more_rows false.
			startIndex+=100;
			JSONObject statusAllowedValuesJSON = ((AllowedValues)statusAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
			if(statusAllowedValuesJSON.has("status")){
				statusAllowedValuesJSON.getJSONArray("status").forEach(status -> allowedValues.put(status));
			}
		}while(hasMoreRows);
		return allowedValues;
	}
	
	protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception {
		
	}
	
	public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception{
		return ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, null);
	}
	
	public Criteria getCritfrReqstrOnly() throws Exception {
		SelectQuery techQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		techQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		DerivedColumn column = new DerivedColumn("USERID",techQuery);
		MDHSettings.getInstance().updateHelpdeskCriteria(techQuery);
		Criteria reqstrCrit = new Criteria(Column.getColumn("SDUser", "USERID"), column, 9);//No I18N
		return reqstrCrit;		
	}
	
	/**
	 * Access is granted when the allowed-values GET on the parent entity succeeds for the
	 * referenced field. Requester needs ViewRequests or HelpdeskConfig. submitted_by needs a
	 * technician user. on_behalf_of needs the global setting to be exactly "true". technician and
	 * template need no extra check.
	 */
	public boolean checkReferEntityImageAccess(APIRequest apiRequest,Long woID)throws Exception {
		
		String userType = ServiceDeskUtil.getInstance().getUserType();
		String refField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
		String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
		 if ( ("requester".equals(refField) && (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ViewRequests") || ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))) ||
              ("submitted_by".equals(refField) && "technician".equalsIgnoreCase(userType)) || ("true".equals(isOboEnabled) && "on_behalf_of".equals(refField) ) ||
        	  "technician".equals(refField) 	|| "template".equals(refField)) {			
			
			// The navigation is rebuilt with the work order id so the allowed-values check runs
			// against that work order.
			NavigationInfo navInfo =  new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(),woID,apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null);
			APIRequest apiRequest1=SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo,"allowed_values",String.valueOf(apiRequest.navigationInfo.getParentId()),false,false,false,null, true, null,false);
			  
			if (apiRequest1.result.er.getFinalStatus() == MessageType.SUCCESS) {
				return true;
			}
		}
		 // Unlike the block above, a failure on the approver path is logged and ends as false
		 // instead of being thrown.
		 try {
			 if("approver".equals(refField)) {
				 NavigationInfo navigationInfo =  apiRequest.navigationInfo.getGrandParentInfo();
				 // The approver path reuses the grandparent navigation as is, without the work
				 // order id.
				 APIRequest apiRequest1=SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navigationInfo,"allowed_values",String.valueOf(apiRequest.navigationInfo.getParentId()),false,false,false,null, true, null,false);
				 if(SDPAPIUtil.isAPICallSuccessfull(apiRequest1)) {
					return true;
				 }
				 
			 }
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while checking image access for /requests/approval_levels/approvals/approver/image", e);
		}
		return false;
	}
	
	public JSONObject getTemplateData(Long templateId, Boolean isCatalog) throws Exception {
		
		RequestTemplateForm reqTempForm;
		// isCatalog is unboxed here, so a null value throws. Catalog templates use the service
		// template form.
		if(!isCatalog) {
			reqTempForm = new RequestTemplateForm();
		} else {
			reqTempForm = new ServiceTemplateForm();
		}
		
		RequestTemplateAPIHandler reqTempHandler = RequestTemplateAPIHandler.getInstance();
		JSONObject requestTemplate =  reqTempHandler.getTemplateAPI(reqTempForm, templateId, APIContext.getLoggedInUserId(), "getTemplate");
		if(requestTemplate != null && requestTemplate.has("request_templates")) {
			JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
			if(templateDetails != null && templateDetails.has("request")) {
				 
				JSONObject reqDefValues = templateDetails.optJSONObject("request");
				if(reqDefValues.has("description")) {
					NavigationInfo modifiedNavInfo = new NavigationInfo(Entity.getByName("request"), null, EntityFields.getFieldByName(Entity.getByName("request"), "template"), null);
					
					String reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, Entity.getByName("template"), null, templateId.toString(), "", false);
					
					JSONObject descContent = reqDefValues.getJSONObject("description");
					// Inline images in the template description are rewritten to allowed-values
					// URLs under the request/template path, so the template's own id is used to
					// reach them.
					descContent.putOpt("content", InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(descContent.optString("content") ,reqPath));
				}
			}
		}
		return requestTemplate;
	}
	
	public Criteria getRequesterCriteriaForConfig(String config, Long loggedInUserId) throws Exception {
		Criteria requesterCrit = null;
		if("Site".equalsIgnoreCase(config)) {
			Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
			// Site ids 0 and -1 are turned into null and not used as a site id in the criteria.
			reqSiteId = ((reqSiteId != null) && (reqSiteId.equals(0L)||reqSiteId.equals(-1L))) ? null : reqSiteId;
			requesterCrit = new Criteria( Column.getColumn("SDUser", "SITEID"),reqSiteId , 0);//No I18N	
			
		}else if("Department".equalsIgnoreCase(config)) {
			Long deptId= ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
			requesterCrit = new Criteria( Column.getColumn("department_DepartmentDefinition","DEPTID"),deptId , 0);//No I18N	
		
		}else if("Approver".equalsIgnoreCase(config)) {
			requesterCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"),true,0);		//No I18N
			
		}
	
		// Any config other than Site, Department or Approver yields null, meaning no requester
		// criteria.
		return requesterCrit;
	  }
	
	/**
	 * search_criteria may be an array or a single object. A single object is wrapped so both
	 * shapes are handled alike. The search rule is rebuilt and replaced only when search_criteria
	 * is present.
	 */
	public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity referEnt) throws Exception{
		JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
		JSONArray searchCriteria = new JSONArray();
		if(listInfo.has("search_criteria")) {
			if(listInfo.get("search_criteria") instanceof JSONArray) {
				searchCriteria = (JSONArray) listInfo.get("search_criteria");
			}else if(listInfo.get("search_criteria") instanceof JSONObject) {
				searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
			}
			for(int i=0;i<searchCriteria.length();i++) {
				JSONObject searchCriteriaObj = searchCriteria.getJSONObject(i);
				getModifiedRefferedSiteCriteriaObject(apiRequest,searchCriteriaObj);
				if(searchCriteriaObj.has("children")) {
					JSONArray childrenCriteria = new JSONArray();
					if(searchCriteriaObj.get("children") instanceof JSONArray) {
						childrenCriteria = (JSONArray) searchCriteriaObj.get("children");
					}else if(searchCriteriaObj.get("children") instanceof JSONObject) {
						childrenCriteria.put((JSONObject) searchCriteriaObj.get("children"));
					}
					// Only one level of children is rewritten. Deeper nested criteria keep their
					// original site values.
					for(int m=0;m<childrenCriteria.length();m++) {
						JSONObject childrenCriteriaObj = childrenCriteria.getJSONObject(m);
						getModifiedRefferedSiteCriteriaObject(apiRequest,childrenCriteriaObj);
					}
				}
			}
			Rule searchRule = RuleParser.getRule(searchCriteria, new EntityRuleValidator(referEnt, null));
			apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
		}
		
	}
	
	/**
	 * Returns null when the value is null, the text "null", an unknown site name, or, for
	 * request_maintenance, a JSON object without "id". Any other non-numeric value makes
	 * Long.parseLong throw.
	 */
	private Long getRefferedSiteIDValue(String field,String siteValue,APIRequest request) throws Exception {
		Long refferedSiteId = null;
		if("site.name".equals(field)) {
			Long siteID = AssetUtil.getInstance().getSiteId( siteValue);
			siteValue = siteID!=null?siteID.toString():null;
		}
		if(!"null".equals(siteValue) && siteValue!=null) {
			// Only request_maintenance sends the site as a JSON object string, whose id is taken
			// out before parsing.
			if(JSONUtil.isJSONObjectString(siteValue) && request.navigationInfo.getParentEntity().getName().equals("request_maintenance")) {
				JSONObject siteObj = new JSONObject(siteValue);
				if(!siteObj.has("id")) {
					return null;
				}
				siteValue = siteObj.getString("id");
			}
			refferedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(siteValue),4);
		}
		return refferedSiteId;
	}
	/**
	 * Rewrites, in place, any criterion whose field contains "site" (site, site.name, ...) so that
	 * it compares referred site ids. The field is then renamed to plain "site". Each criterion
	 * must carry a "field" key.
	 */
	private void getModifiedRefferedSiteCriteriaObject(APIRequest request,JSONObject criteriaObj)throws Exception{
		String field = criteriaObj.opt("field").toString();
		if(field.indexOf("site")>-1){
			if(criteriaObj.has("value")){
				String siteValue = criteriaObj.opt("value").toString();
				if(siteValue!=null && !"null".equals(siteValue)){
					Long refferedSiteID = getRefferedSiteIDValue(field, siteValue, request);
					if(refferedSiteID!=null) {
						criteriaObj.put("value", refferedSiteID);
					}else {
						criteriaObj.put("value",JSONObject.NULL);
					}
				}else {
					criteriaObj.put("value",JSONObject.NULL);
				}
			}else if(criteriaObj.has("values")){
				if(JSONObject.NULL.equals(criteriaObj.opt("values"))) {
					criteriaObj.put("value",JSONObject.NULL);
				}else {
					// A non-null "values" must be a JSONArray, or the cast fails.
					JSONArray siteValuesArray = (JSONArray)criteriaObj.opt("values");
					JSONArray newSiteValuesArray = new JSONArray();
					for(int l=0;l<siteValuesArray.length();l++) {
						String siteValueFromArray = siteValuesArray.optString(l);
						if(siteValueFromArray!=null && !"null".equals(siteValueFromArray)) {
							Long refferedSiteID = getRefferedSiteIDValue(field, siteValueFromArray, request);
							// Unresolved entries become JSON null rather than being dropped, so
							// the array keeps its length and order.
							if(refferedSiteID!=null) {
								newSiteValuesArray.put(refferedSiteID);
							}else {
								newSiteValuesArray.put(JSONObject.NULL);
							}
						}else {
							newSiteValuesArray.put(JSONObject.NULL);
						} 
					}			
					criteriaObj.put("values",newSiteValuesArray);
				}
			}
			criteriaObj.put("field", "site");
		}
	}
	
	protected void addMSPHistoryForNotification(DataObject historyDO, Row historyRow) throws Exception {
		
	}
	
	/**
	 * Returns the owner's id and first name from the first matched user row. The object is empty
	 * when the work order has no owner row or the query fails.
	 */
	public JSONObject getTechnicianDetails(Long workorderId){

		JSONObject resultObject = new JSONObject();
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			String[] baseField = {"OWNERID"};
			String[] referField = {"USER_ID"};
			Join join1 = new Join("WorkOrderStates","AaaUser",baseField,referField,1);
			sql.addJoin(join1);
			Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId,0);
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			DataObject woDO = DataAccessUtil.getInstance().get(sql);
			if(woDO.containsTable("AaaUser")) {
				Row row = woDO.getFirstRow("AaaUser");
				if(row != null){
					Long ownerID = (Long) row.get("USER_ID");
					String ownerName = (String) row.get("FIRST_NAME");
					resultObject.put("id", ownerID);
					resultObject.put("name", ownerName);
					

				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return resultObject;

	}
	/**
	 * Due-by logs from one request are appended to the log already held by the transient object,
	 * so earlier entries are kept. Failures are only logged, without the exception.
	 */
	public void setDueByTimeLogToTrans(DataObject logDataObject){

		try {
			WorkOrderTransientObject workOrderTransientObject = getInstance()
			.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if (workOrderTransientObject != null) {
				if(workOrderTransientObject.getDueByTimeLogDo() != null) {
					DataObject prevDO = workOrderTransientObject.getDueByTimeLogDo();
					prevDO.append(logDataObject);
					workOrderTransientObject.setDueByTimeLogDO(prevDO);
				
				}else {
					workOrderTransientObject.setDueByTimeLogDO(logDataObject);

				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Issue in setting duebytime log in transient object");
		}

	}
	/**
	 * Adds the cost of each costed resource pick to the work order's service cost and stores the
	 * per-pick costs. Only fields in the "resources" group that have a reference entity and
	 * enable_cost true count.
	 */
	public void handleUDFAttributes(WorkOrder woBean, DataObject woDO) throws Exception {
		if (woBean != null && woBean.getUDFFieldSection() != null) {
			Iterator<String> udfFieldsKey = woBean.getUDFFieldSection().keys();
			JSONObject resourcesCostDetails = new JSONObject();
			// The running total starts from SERVICE_COST. With 50 there and picks costing 10 and
			// 15.5, TOTAL_COST becomes 75.5 before global-config formatting.
			Double totalCost = (Double) woDO.getFirstValue("WorkOrder", "SERVICE_COST");
			while (udfFieldsKey.hasNext()) {
				String field = udfFieldsKey.next();
				DynamicField fieldObj = (DynamicField) EntityFields.getFieldByName(APIContext.getAPIRequest().entity,
						field);
				if ("resources".equalsIgnoreCase(fieldObj.getFieldGroup())
						&& fieldObj.getRefEntityName() != null) {
					JSONObject additionalConfig = fieldObj.getAdditionalAttributes();
					if (additionalConfig != null && additionalConfig.opt("enable_cost") != null && additionalConfig.optBoolean("enable_cost")) {
						JSONArray values = new JSONArray();
						Boolean multiValueField = fieldObj.getDisplayType().equalsIgnoreCase("multiselect") || fieldObj.getDisplayType().equalsIgnoreCase("checkbox");
						if (multiValueField) {
							values = (JSONArray) woBean.getUDFFieldValue(field);
						} else {
							JSONObject pickJson = (JSONObject) woBean.getUDFFieldValue(field);
							if (pickJson != null && pickJson.opt("id") != null) {
								values.put(pickJson);
							}
						}
	
						if (values != null) {
							for (int i = 0; i < values.length(); i++) {
								JSONObject pickJson = values.optJSONObject(i);
								if (pickJson != null && pickJson.opt("id") != null) {
									Long fieldId = fieldObj.getId();
									Long pickId = pickJson.optLong("id");
									if (fieldObj.getRefEntityName() != null && !"request_option".equals(fieldObj.getRefEntityName())) {
										JSONObject udfDetails = new JSONObject();
										udfDetails.put("id", fieldId);
										udfDetails.put("reference_entity", new JSONObject().put("name", fieldObj.getRefEntityName()));
										JSONObject searchCriteria = new JSONObject();
										searchCriteria.put("value", pickId);
										searchCriteria.put("condition", "is");
										searchCriteria.put("field", "id");
										JSONArray optionsData = ServiceCatalogUtil.getInstance().getUDFOptionsForResource(fieldObj, searchCriteria);
										if(optionsData.optJSONObject(0) != null) {
											JSONObject option = optionsData.optJSONObject(0);
											// An empty or non-numeric cost string throws
											// NumberFormatException and aborts the whole
											// calculation.
											Double cost = new Double(option.optString("cost"));
											if(multiValueField){
												// Multiselect and checkbox fields gather every pick
												// under one field key, for example {"field": {"12":
												// {"cost": 10.0}}, ...}. Single-value fields replace
												// the entry.
												JSONObject costDetails = resourcesCostDetails.has(field) ? resourcesCostDetails.optJSONObject(field) : new JSONObject();
												costDetails.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field, costDetails);
											} else {
												JSONObject costJson = new JSONObject();
												costJson.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field,  costJson);
											}
											totalCost+=cost;
										}
										
									} else {
										EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), pickId);
										JSONObject additionalAttr = (JSONObject) partialObj.opt("additional_attributes");
										// Options with no cost, or a JSON null cost, add nothing
										// to the total.
										if(additionalAttr != null && additionalAttr.opt("cost") != null && !JSONObject.NULL.equals(additionalAttr.opt("cost"))) {
											Double cost = new Double(additionalAttr.optString("cost"));

											if (multiValueField) {
												JSONObject costDetails = resourcesCostDetails.has(field) ? resourcesCostDetails.optJSONObject(field) : new JSONObject();
												costDetails.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field, costDetails);
											} else {
												JSONObject costJson = new JSONObject();
												costJson.put(pickId.toString(), new JSONObject().put("cost", cost));
												resourcesCostDetails.put(field, costJson);
											}
											totalCost += cost;
										}
									}
								}
							}
						}
					}
				}
				
			}
			// TOTAL_COST is written even when no pick had a cost, so it then equals SERVICE_COST
			// after formatting.
			woDO.set("WorkOrder", "TOTAL_COST", Double.parseDouble(CommonUtil.getDoubleAsStringBasedOnGlobalConfig(totalCost)));
			if(!resourcesCostDetails.isEmpty()){
				// updating
				if(EntityOperation.UPDATE == APIContext.getAPIRequest().operation && woDO.containsTable("Request_UDF_Attributes")){
					Row exisAttributeRow = woDO.getFirstRow("Request_UDF_Attributes");
					exisAttributeRow.set("ISDELETED", true);
					woDO.updateRow(exisAttributeRow);
				}
				// adding
				Row attributesRow = new Row("Request_UDF_Attributes");
				attributesRow.set("WORKORDERID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
				attributesRow.set("ATTRIBUTE_JSON", resourcesCostDetails.toString());
				attributesRow.set("UPDATED_TIME", System.currentTimeMillis());
				woDO.addRow(attributesRow);
			}
		}
	}
}
