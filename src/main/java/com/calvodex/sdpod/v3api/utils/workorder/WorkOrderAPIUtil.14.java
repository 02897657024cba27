package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static WorkOrderUtil  woUtil                 = null;
    private HdServiceDeskUtil     hdSdUtil               = null;
	protected final static Map FAFR_KEYS;
	private static final Map REQUEST_VIEW_CLIENT_TO_API_KEYMAP;
    private JSONObject getDetailJSON(String urlName, String entity, Long entityId, Long userId) throws Exception
    {
    	// On any failure the error is logged and this empty object is returned instead of an
    	// exception.
    	JSONObject reqAssoJson = new JSONObject();
	    try
	    {
	    	// The path is built from the name as the caller passed it, before the renames below.
	    	// So "summary" stays in the URL, while only the entity lookup uses "request_summary".
	    	NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/"+entity +"/"+ entityId + "/" + urlName);

			if("summary".equals(urlName))
			{
				urlName = "request_summary";
			}
			else if("worklog_timers".equals(urlName))
			{
				urlName="worklog_timer";
			}
			
			Entity eref = Entity.getByName(urlName);
	        APIHandler handler =  EntityLocator.getEntityHandler(eref);
	        
	        InputData data = new InputData(eref, (JSONObject)null); 
	        APIRequest apiRequest = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
	        // Authorization is skipped for this internal fetch, so callers must decide themselves
	        // whether the user may see the result.
	        apiRequest.requestPolicy.skipAuthorization = Boolean.TRUE;
	        handler.handleAPICall(apiRequest);
	        reqAssoJson = apiRequest.result.getResultJSON(EntityOperation.GET);
  	    }
	    catch(Exception e)
	    {
	    	logger.log(Level.SEVERE, "Error occurred while fetching {0} details", urlName);
	    	e.printStackTrace();
	    }
	    return reqAssoJson;

    }
    
	/**
	 * The shared map itself is returned, so any change made by a caller is seen by every other
	 * caller.
	 */
	public static Map getFAFRKeys() 
	{
		return FAFR_KEYS;
	}
    
    
	public static Map getRequestViewClientToApiKeyMap() 
	{
		return REQUEST_VIEW_CLIENT_TO_API_KEYMAP;
	}
	
	public static String getRequestViewClientToApiKey(String clientKey) throws Exception
	{
		String apiKey = "id";
		// The "UDF_" match is tested anywhere in the key, not only as a prefix. Unknown non-UDF
		// keys fall back to "id".
		if(clientKey.indexOf("UDF_") > -1)
		{
			apiKey = "udf_fields." + WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(clientKey);
		}
		else {
			String apiKeyFromMap = (String) getRequestViewClientToApiKeyMap().get(clientKey);
			if(apiKeyFromMap != null) {
				apiKey = apiKeyFromMap;
			}
		}
		return apiKey;
	}
	
	private JSONObject getSortInfoJson(String sortField, String sortOrder)
	{
		JSONObject sortInfoJSON = new JSONObject();
		sortInfoJSON.put("sort_field", sortField);
		sortInfoJSON.put("sort_order", sortOrder);
		return sortInfoJSON;
	}
	
	//Fetches the length and number-only constraints of single/multi line fields and 
	//the max selectable options of multiSelect/CheckBox fields
	public JSONObject getUDFConstraints (String fieldName, String tableName, String columnName)throws Exception
	{
		JSONObject constraintObj = new JSONObject();
		
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_"))
		{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName); 
			
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
				Row udfRow = udfDO.getRow("ColumnAliases",udfCriteria);
				if(udfRow!=null){
					// Unboxing means a null FIXED_LENGTH would throw. A value of -1 marks no fixed
					// length. For example, 10 gives exact_length "10", and -1 on a udf_sline_
					// field gives max_length "3500". A udf_long_ field with -1 gets no length key
					// at all.
					int fixed_length = (Integer)udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric = (Boolean)udfRow.get("ONLY_NUMERIC");
					if(fixed_length!=-1){
						constraintObj.put("exact_length", String.valueOf(fixed_length));
						
					}else if(fieldName.startsWith("udf_sline_")){
						constraintObj.put("max_length", "3500");
					}
					// number_only is reported only for single-line fields. The Boolean is unboxed,
					// so a null ONLY_NUMERIC would throw.
					if(fieldName.startsWith("udf_sline_") && onlyNumeric){
						constraintObj.put("number_only",onlyNumeric);
					}
				}
			}
		}
		
		if(fieldName.startsWith("udf_mline_"))
		{
			constraintObj.put("max_length", "3500");
		}

		if(fieldName.startsWith("udf_multiselect_"))
		{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName); 
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
				Row udfRow = udfDO.getRow("ColumnAliases",udfCriteria);
				if(udfRow!=null){
					String fieldType =(String) udfRow.get("FIELD_TYPE");
					String globalConfigCategory = "Multi_Select_Additional_Field";
					if("CheckBox".equals(fieldType)){
						globalConfigCategory = "CheckBox_Additional_Field";
					}
					// The config value must be numeric, or parseInt throws NumberFormatException.
					// CheckBox fields read their limit from a separate category.
					int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", globalConfigCategory));
					constraintObj.put("maxValues",maxOptions);
				}
			}
		}
		
		return constraintObj;
	}	
	
	public HashSet<String> getFieldsFromSearchCriteria(JSONObject searchCriteria)throws Exception
	{
		HashSet<String> fieldSet = new HashSet<String>();
		
		// A missing, null or empty "field" gives null rather than an empty set.
		if(searchCriteria == null ||searchCriteria==JSONObject.NULL || !searchCriteria.has("field") || searchCriteria.isNull("field") || searchCriteria.optString("field").isEmpty())
		{
			return null;
		}

		fieldSet.add(searchCriteria.optString("field"));
		JSONArray children = searchCriteria.optJSONArray("children");
		
		// Only a flat, single-field criteria is accepted. Any nested children are rejected with
		// error 4001, so the returned set never holds more than one field.
		if(children != null && children.length() > 0)
		{
			throw new SDPAPIException(4001, "search_criteria");
		}
		
		return fieldSet;
	
	}
	
	public String[] getStringArrayFromJson(JSONArray array) throws Exception
	{
		// An empty or null array gives null, not a zero-length array.
		if(array==null || array.length() == 0)
		{
			return null;
		}
		
		String[] strArray = new String[array.length()];
		
		for (int i=0; i<array.length(); i++){
		    strArray[i]=array.get(i).toString();
		}
		
		return strArray;
	}
	
	/*
    * Pick the i18n message for the fields being requested
    * Pick the label if available in the template fields
    * Else use the field name
    */
   public ArrayList<String> getI18nedListForFields(ArrayList<String> fields, JSONObject templateFields, Long loggedInUserID) throws Exception
   {
	   
	   // If any argument is null, the whole result is null.
	   if(fields == null || templateFields == null || loggedInUserID == null)
	   {
		   return null;
	   }
	   
	   ArrayList<String> returnFieldList = new ArrayList<String>();
   
	   for(int i=0; i<fields.size(); i++)
	   {
		   String fieldName = fields.get(i);
		   
		   if(fieldName.startsWith("udf_fields"))
		   {
			   // replaceFirst takes a regex, so the dot matches any single character. For example,
			   // "udf_fields.udf_sline_5" becomes "udf_sline_5".
			   fieldName = fieldName.replaceFirst("udf_fields.", "");   
		   }
		   
		   JSONObject fieldJSON = templateFields.optJSONObject(fieldName);
		   
		   String i18NedFieldName =  null;
		   if(fieldName.equalsIgnoreCase("tasks"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("sdp.admin.request.close.rule.completetasks", null, loggedInUserID);
		   }
		   else if(fieldName.equalsIgnoreCase("checklists"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("closingrules.checklists.verified", null, loggedInUserID);
		   }
		   else if(fieldName.equalsIgnoreCase("worklog"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("sdp.requests.common.worklog", null, loggedInUserID);
		   }
		   else if(fieldName.equalsIgnoreCase("depends_on_requests"))
		   {
			   i18NedFieldName = FlowBuilderUtil.getI18NedMessage("request.mandatory.dependency.notcompleted", null, loggedInUserID);
		   }
		   else
		   {
			   i18NedFieldName = (fieldJSON != null && fieldJSON.has("label")) ? fieldJSON.optString("label") : fieldName;
			   
			   // Labels of udf_ and res_ fields are shown as they are. Every other label, or the
			   // bare field name, is treated as an i18n key.
			   if(!fieldName.startsWith("udf_") && !fieldName.startsWith("res_"))
			   {
				   i18NedFieldName = FlowBuilderUtil.getI18NedMessage(i18NedFieldName, null, loggedInUserID);
			   }
		   }
		   
		   // Exactly one entry is added per input, so inserting at i appends. The output keeps the
		   // input's order and size.
		   returnFieldList.add(i, i18NedFieldName);
	   }
		
	   return returnFieldList;
   }
   
   public boolean updateSGTViaAPI(Long ownerId, Long siteId, Long groupId, Long woId) throws Exception
   {
	   Boolean isAssignSuccess = false;
	   APIRequest assignRequest=null;
	   WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
	   try
	   {
		   woBean.setWorkOrderID(woId);
		   // A zero id means that field is not set on the bean. The ids are unboxed here, so a
		   // null id throws NullPointerException.
		   if(ownerId != 0l)
		   {
			   woBean.setTechnicianID(ownerId);
		   }
		   if(groupId != 0l)
		   {
			   woBean.setGroupID(groupId);
		   }
		   if(siteId != 0l)
		   {
			   woBean.setSiteID(siteId);
		   }
			HashMap transientMap = new HashMap<>();
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			woTransObj.setSkipTemplateMandatoryForListView(Boolean.TRUE);
			// The transient object travels to the update under the WORKORDER_TRANSIENT_OBJECT key,
			// carrying the template-mandatory skip flag set above.
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
			assignRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, woBean, null, null, false, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true,transientMap);
	   }
	   catch(Exception e)
	   {
		   logger.log(Level.WARNING, "Exception while updating SGT");
		   e.printStackTrace();
	   }
	   finally
	   {
		   JSONObject responseObj = assignRequest.er.getResultJSON(EntityOperation.GET);
		   // The result is true only when response_status.status is exactly "success". A missing
		   // status block counts as failure.
		   if(responseObj.has("response_status"))
		   {
			   JSONObject output = responseObj.getJSONObject("response_status");
			   String status = output.getString("status");
			   if("success".equals(status))
				{
					isAssignSuccess = true;
				}	
		   }
	   }
	   return isAssignSuccess;
   }
   
   
   public JSONArray getRequestSLAEscalations(Long woId) throws Exception
   {
       JSONArray slaEscalations = new JSONArray();
       
       DataObject reqSLAEscDO = woUtil.getRequestSLAEscalationsDO(woId);
       if(reqSLAEscDO != null && reqSLAEscDO.containsTable("RequestSLAEscalations"))
       {
           Iterator<Row> slaIter = reqSLAEscDO.getRows("RequestSLAEscalations");
           while(slaIter.hasNext()){
        	   
               Row reqSLAEscRow = slaIter.next();
               Long escalationId = (Long)reqSLAEscRow.get("ESCALATIONID");
               // An escalation row with no matching SLAEscalation row is skipped rather than
               // reported.
               Row slaEscRow = reqSLAEscDO.getRow("SLAEscalation",new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, QueryConstants.EQUAL));
            	   
               if(slaEscRow != null)
               {
                   JSONObject escJson = new JSONObject();
                   
                   String type = (String)slaEscRow.get("ESCALATION_TYPE");
                   Long level = (Long)slaEscRow.get("LEVEL");
                   Long escTime = (Long)reqSLAEscRow.get("ESCALATIONTIME");
                   
                   escJson.put("id", escalationId);
                   escJson.put("escalation_time", SDPAPIUtil.getDateTimeObject(escTime));
                   escJson.put("sla_type", type);
                   escJson.put("sla_level", level);
                   
                   slaEscalations.put(escJson);
               }
           }
       }
       return slaEscalations;
   }
	
	public JSONArray getRequestOLADetails(Long woId)throws Exception
	{
		JSONArray olaDetails = new JSONArray();
		JSONObject ola;
		try
		{
			DataObject olaDO = woUtil.getRequestOLADetailsDO(woId);
			// Any failure is logged, and the entries gathered up to that point are still returned.
			if(olaDO != null && !olaDO.isEmpty() && olaDO.containsTable("WO_Group_OLA_Info"))
			{
				Iterator itr = olaDO.getRows("WO_Group_OLA_Info");
				Row row;
				while(itr.hasNext())
				{
					row = (Row)itr.next();
					ola = new JSONObject();
					
					Row groupRow = olaDO.getRow("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), QueryConstants.EQUAL));
					if(groupRow != null)
					 {
						 // The group is included only when its QueueDefinition row is present.
						 ola.put("group", new JSONObject().put("id", row.get("QUEUEID")).put("name", groupRow.get("QUEUENAME")));
					}
					 ola.put("Violated", row.get("IS_VIOLATED"));
					 ola.put("is_current_group", row.get("IS_CURRENT_GROUP"));
					 Long violationTime = (Long)row.get("VIOLATION_TIME");
					 // A zero timestamp or duration means unset and is omitted, the same as null.
					 if(violationTime != null && !violationTime.equals(0L))
					 {
						 ola.put("violation_time", SDPAPIUtil.getDateTimeObject(violationTime));
					 }
					 Long assignedTime = (Long)row.get("ASSIGNED_TIME");
					 if(assignedTime != null && !assignedTime.equals(0L))
					 {
						 ola.put("assigned_time", SDPAPIUtil.getDateTimeObject(assignedTime));
					 }
					 Long completionTime = (Long)row.get("COMPLETED_TIME");
					 if(completionTime != null && !completionTime.equals(0L))
					 {
						 ola.put("completed_time", SDPAPIUtil.getDateTimeObject(completionTime));
					 }
					 Long timeSpent = (Long)row.get("TIMESPENT");
					 if(timeSpent != null && !timeSpent.equals(0L))
					 {
						 ola.put("time_spent", WorkOrderUtil.getDisplayTime(timeSpent.longValue()));
					 }
					 Long allowedTime = (Long)row.get("ALLOWED_TIME");
					 if(allowedTime != null && !allowedTime.equals(0L))
					 {
						 ola.put("allowed_time", WorkOrderUtil.getDisplayTime(allowedTime.longValue()));
					 }
					 olaDetails.put(ola);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while fetching OLA details for workorderId : {0}", new Object[]{woId});
			e.printStackTrace();
		}
		return olaDetails;
	}
	
	public void removeInvalidFieldsAndTransformBean(WorkOrder woBean, String userType, Boolean skipTransformForInternalGET) throws Exception
	{
	    logger.log(Level.INFO,"Inside removeInvalidFieldsAndTransformBean method");
	    
	    if(HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID()))
		{
	    	woBean.remove("is_fcr");
	    }
	    if(woBean.getStatusColor() == null)
		{	
	   		woBean.setStatusColor(null);
		}
		if(woBean.getPriorityColor() == null)
		{
			woBean.setPriorityColor(null);
		}
		// An empty description and the "-" impact placeholder are both reported as null.
		if("".equals(woBean.getDescription()))
		{
			woBean.setDescription(null);
		}
		if("-".equals(woBean.getImpactDetails()))
		{
			woBean.setImpactDetails((String)null);
		}
		
		// The flag is unboxed, so null throws. Internal GETs keep raw time values and drop only an
		// empty linked_to_request.
		if(!skipTransformForInternalGET)
		{
		    handleDateTimeValues(woBean);
			
			if("requester".equalsIgnoreCase(userType))
		    {
				// Requesters lose every field in this list, resolved against the request entity.
				ArrayList<String> fieldStrings = getFieldsNotAllowedForRequesterGET();
		        for (String fieldName : fieldStrings) {
		        	Field f = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
		        	woBean.remove(f);
				}
		    }
		}
		else {
			if (woBean.has("linked_to_request") && woBean.optJSONObject("linked_to_request") == null)
			{
				woBean.remove("linked_to_request");
			}
		}

		// These removals run on both paths, after the transforms above.
		WorkOrderValidationUtil.getInstance().removeCostDetailsIfNotNeeded(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnSettings(woBean);
	}

	public ArrayList<String> getFieldsNotAllowedForRequesterGET() throws Exception
	{
		ArrayList<String> fieldStrings =  WorkOrderValidationUtil.getInstance().getExtraFieldsAllowedForTechnician();
        // For calls made as the system user, workflow fields are taken out of the hidden list, so
        // they stay visible.
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getAPIRequest().userId)) {
			fieldStrings.removeAll(RequestFlowBuilderUtil.getWorkFlowFields());
		}
		fieldStrings.add("closure_comments");
		fieldStrings.add("closure_code");
		fieldStrings.add("add_to_linked_requests");
		fieldStrings.add("submitted_by");
		fieldStrings.add("submitted_on");
		if(!hdSdUtil.showProjAssociationtoRequester()){
			fieldStrings.add("has_project");
		}
		if("false".equals(hdSdUtil.getShowApprovalTab()))
		{
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(woTransObj == null || (!woTransObj.isNMIPreview() && !woTransObj.getFromApproval()))	// allow api call from NMI & approvals preview  
			{
				fieldStrings.add("approval_status");
			}
		}
		String userTypeAllowedToView  = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView","ServiceCost");
		// The cost fields are hidden unless the config value is exactly "Requesters".
		if(!"Requesters".equals(userTypeAllowedToView))
		{
			fieldStrings.add("total_cost");
			fieldStrings.add("service_cost");
		}
		fieldStrings.add("tags");
		return fieldStrings;
	}
	
	
	
	public void handleDateTimeValues(WorkOrder woBean) throws Exception
	{
	    Long statusID = woBean.getStatusID();

	    // A due-by time of -1 is a sentinel and is cleared to null. For example, a stored -1 means
	    // no due time.
	    if (woBean.getDueByTime() != null && "-1".equals(woBean.getDueByTime().toString())) {
	    	woBean.setDueByTime(null);
	    }
	    if (woBean.getFRDueByTime() != null && "-1".equals(woBean.getFRDueByTime().toString())) {
	    	woBean.setFRDueByTime(null);
	    }

	    // Pending requests drop time_elapsed. Other requests get a display_value, which requires
	    // the time_elapsed object to be present whenever the raw value is.
	    if(!HdServiceDeskUtil.getInstance().getIsPending(statusID))
		{
	    	if(woBean.getTimeSpentOnReq() != null)
			{
	    		String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
	    		
	    		JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
	    		
				time_elapsed.put("display_value", display_val);
			}
		}
		else
		{
			woBean.remove("time_elapsed"); 	
		}
		
		// A null status removes all three age fields, the same as a pending status.
		if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID))
		{
			if(woBean.getTotalUnassignedTime() != null )
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getTotalUnassignedTime());
				JSONObject total_unassigned_time = woBean.optJSONObject("total_unassigned_time");
				total_unassigned_time.put("display_value", display_val);
			}
			if(woBean.getAgeAfterViolation() != null )
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterViolation());
				JSONObject age_after_violation = woBean.optJSONObject("age_after_violation");
				age_after_violation.put("display_value", display_val);
			}
			if(woBean.getAgeAfterSLAResponseViolation() != null)
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getAgeAfterSLAResponseViolation());
				JSONObject time_elapsed = woBean.optJSONObject("age_after_sla_response_violation");
				time_elapsed.put("display_value", display_val);
			}
		}
		else
		{
			woBean.remove("total_unassigned_time");
			woBean.remove("age_after_violation");
			woBean.remove("age_after_sla_response_violation");
		}
		
		// The elapsed response time is kept only once the request has been responded to.
		if(woBean.getRespondedTime() != null)
		{
			if(woBean.getResponseTimeElapsed() != null)
			{
				String display_val = WorkOrderUtil.getDisplayTime(woBean.getResponseTimeElapsed());
				JSONObject time_elapsed = woBean.optJSONObject("response_time_elapsed");
				time_elapsed.put("display_value", display_val);
			}
		}
		else
		{
			woBean.remove("response_time_elapsed");
		}

	
		// Timestamps that are unset are dropped from the output instead of being sent as null.
		if(woBean.getResolvedTime() == null)
		{
			woBean.remove("resolved_time");
		}

		if(woBean.getCompletedTime() == null)
		{
			woBean.remove("completed_time");
		}

		if(woBean.getRespondedTime() == null)
		{
			woBean.remove("responded_time");
		}

		if(woBean.getOnHoldTime() != null )
		{
			String display_val = WorkOrderUtil.getDisplayTime(woBean.getOnHoldTime());
			JSONObject time_elapsed = woBean.optJSONObject("onhold_time");
			time_elapsed.put("display_value", display_val);
		}
		else
		{
			woBean.setOnHoldTime(null);
		}
	}
}
