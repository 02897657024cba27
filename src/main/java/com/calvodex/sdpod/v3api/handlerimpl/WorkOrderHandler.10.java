package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderHandler.class.getSimpleName());

    public String getLink(Long id){
        try {
            // Any failure is logged and results in null rather than propagating.
            return generateLink(id,"request_link",getPartialData(id));
        }
        catch(Exception e){
            WF_LOGGER.logSevere("Exception occurred while fetching the request link.\n",e);
            return null;
        }
    }
	
	@Override
	protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) {
		/* a link supplied by the request workflow takes precedence over the default one */
		Optional<WorkFlowRuleUtil>  util = WorkFlowRuleUtil.getInstance("request");
		if(util.isPresent()) {
			String value = util.get().getLinkToReplace(fieldName, entityObj);
			if(value != null) return value;
		}
		return super.generateLink(woID, fieldName, entityObj);
	}

	@Override
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
		
		WorkOrder bean = (WorkOrder) entityObj;
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		if(colName != null && !"site".equals(colName) && colName.startsWith("site") && bean.getSiteID() != null) {
			// The site details are loaded once and kept on the request's transient object, so
			// later site* variables in the same request reuse them.
			if(transObj.getSiteDetailsDO() == null && bean.getSiteID() != null) {
				DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
				transObj.setSiteDetailsDO(dob);
			}
			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

			if("siteAddress".equals(colName) && transObj.getSiteDetailsDO() != null) {
				DataObject siteDetailsDO = transObj.getSiteDetailsDO();
				Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
				// The address joins door number, street and landmark with single spaces and skips
				// null parts. "12", null, "Park" gives "12 Park", and with no postal row the
				// result is empty.
				String siteAddrStr = "";
				if(siteAdd != null) {
					if(siteAdd.get("DOOR_NO") != null)siteAddrStr = (String)siteAdd.get("DOOR_NO");
					if(siteAdd.get("STREET") != null)siteAddrStr = siteAddrStr.isEmpty()? (String)siteAdd.get("STREET"):siteAddrStr+" "+(String)siteAdd.get("STREET");
					if(siteAdd.get("LANDMARK") != null)siteAddrStr = siteAddrStr.isEmpty()? (String)siteAdd.get("LANDMARK"):siteAddrStr+" "+(String)siteAdd.get("LANDMARK");
				}
				if(encode)return IAMEncoder.encodeHTML(siteAddrStr);
				else return siteAddrStr;
			}
		}
		
		if(colName.startsWith("udf_fields.udf_") && colName.endsWith(".name")) {
			String value = super.getValueToReplace(colName, entityObj, false);	
			// The key sits between the 11-character prefix "udf_fields." and ".name", so
			// "udf_fields.udf_sline_5.name" gives "udf_sline_5".
			String apiKey = colName.substring(11, colName.indexOf(".name"));	//Retrieving the api key of the udf field
			DynamicField dynamicField = (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), apiKey);
			boolean isDepartmentAdditionalField = dynamicField != null && "department".equals(dynamicField.getRefEntityName());
			// A multi-select value arrives as JSON array text, such as ["A","B"], and is rewritten
			// as "A,B". For a department field it becomes "A (S1),B" when only the first option
			// has a site.
			if(colName.contains("udf_multiselect_") && value != null && value.startsWith("[") && value.endsWith("]")) {
				JSONArray udfValuesObj = (JSONArray) ((WorkOrder)entityObj).getUDFValue(apiKey);
				JSONArray options =  new JSONArray(value);
				StringBuilder optionBuilder = new StringBuilder();
				int optionLength = options.length();
				for(int index = 0; index < optionLength; index++) {
					optionBuilder.append(encode ? APIFrameworkUtil.encodeHTML(options.getString(index)) : options.getString(index));
					if(isDepartmentAdditionalField) {
						// This relies on the stored UDF array holding the option beans in the same
						// order as the names parsed from the value.
						EntityBeanObject optionObj = (EntityBeanObject) udfValuesObj.get(index);
						String siteName = optionObj != null && optionObj.has("site") && !optionObj.isNull("site") ? optionObj.getEntityBeanObject("site").getString("name") : null;
						if(siteName != null) {
							optionBuilder.append(" (").append(encode ? APIFrameworkUtil.encodeHTML(siteName) : siteName).append(")");
						}
					}
					if(index < optionLength-1) optionBuilder.append(",");
				}
				value = optionBuilder.toString();
			}
			else if(!colName.contains("udf_multiselect_") && value != null && !value.isEmpty() && isDepartmentAdditionalField) {
				value = encode ? APIFrameworkUtil.encodeHTML(value) : value;	// the encodehtml is done here itself so shouldnt apply anywhere else.
				EntityBeanObject optionBeanObj = (EntityBeanObject) ((WorkOrder)entityObj).getUDFValue(apiKey);
				if(optionBeanObj.has("site") && !optionBeanObj.isNull("site")) {
					String siteName = optionBeanObj.getEntityBeanObject("site").getString("name");
					// append site only when it's available
					value = value+" ("+(encode ? APIFrameworkUtil.encodeHTML(siteName) : siteName)+")";
				}
			}
			else if(value != null && !value.isEmpty() && encode) {
				value = APIFrameworkUtil.encodeHTML(value);
			}
			return value;
		}
		Boolean showCostDetails = null;
		// Both resource summaries share one call and differ only in the flag that includes cost.
		if("ResourceSummaryWithCost".equals(colName)) {
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.TRUE, bean);
		}
		else if("ResourceSummaryWithoutCost".equals(colName)) {
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.FALSE, bean);
		}
		else if("ZiaParserInfo".equals(colName)) {
			try {
				return EmailCommandConfig.getEmailCommandConfig().getZiaParserInfoContentForDollarVariable(true);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if(colName.contains("udf_mline_")) {
			String value = super.getValueToReplace(colName, entityObj, encode);
			// This runs after the superclass has applied any HTML encoding, so the inserted <br>
			// tags stay as markup. CRLF is matched first, so "a\r\nb" becomes "a<br>b" rather than
			// two breaks.
			value = value.replaceAll("(\\r\\n)|(\\r)|(\\n)", "<br>");
			return value;
		}
		else if("Checklist".equals(colName)){
			String value = "";
			try {
				// Any failure is logged and the variable resolves to an empty string.
				value = ChecklistUtil.getNotificationContentForChecklist("requests", bean.getWorkOrderID(), encode);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while resolving checklist dollar variable", e);
			}
			return value;
		}
		else if("CIs".equals(colName)){
			if(bean.has("configuration_items") && !bean.isNull("configuration_items")) {
				// Configuration item names are joined with commas and no spaces. The result is
				// empty when the array is absent or empty.
				JSONArray ciArray = (JSONArray)bean.opt("configuration_items");
				if(ciArray != null && ciArray.length() > 0) {
					String ciNames =  encode ? APIFrameworkUtil.encodeHTML(ciArray.getJSONObject(0).getString("name")): ciArray.getJSONObject(0).getString("name");
					int len = ciArray.length();
					for(int i =1; i < len; i++) {
						ciNames += ","+ (encode ?  APIFrameworkUtil.encodeHTML(ciArray.getJSONObject(i).getString("name")): ciArray.getJSONObject(i).getString("name"));
					}
					return ciNames;	
				}
			}
			return "";
		}
		return super.getValueToReplace(colName, entityObj, encode);
	}
	
	@Override
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {
		try {
			if(field != null && obj instanceof WorkOrder)
			{
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				// When restricted replacement is on, a field of this entity resolves to null if it
				// is in the requester-restricted list or if its template entry sets
				// requester_can_view to false. Any failure here falls back to normal traversal.
				if(wfTransObj.restrictedDollarVariableReplacement.isPresent() && (Boolean) wfTransObj.restrictedDollarVariableReplacement.get()) {
					JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(((WorkOrder)obj).getTemplateID(), "view", "Requester");
					ArrayList<String> nonTemplateFieldsForTech = WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET();
					String fieldName = field.getName();
					if (field.getEntity().equals(this.entity) && (nonTemplateFieldsForTech.contains(fieldName) || (templateFields.has(fieldName) && !((Boolean)((JSONObject)(templateFields.get(fieldName))).get("requester_can_view")))) ) {
						return null;
					}
				}

			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return super.traverse(path, pos, field, obj);
	}


	@Override
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(transObj == null) {
			transObj = new WorkOrderTransientObject();
		}
		return super.replaceVariables(eid, toReplace, entityObj, encode);
	}
	
	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		logger.log(Level.FINE, "addHistoryForChildUpdate ");
		// Pending workflow history is written for every child update, before any child history
		// entry.
		persistWorkFlowHistory(newdo);
		// Worklog changes always get generic history. Other children get it only on MSP/SCP
		// setups, and only where isHistoryNeededForMSPChilds allows it.
		if(childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && isHistoryNeededForMSPChilds(childEntity))) {
			super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
		}
		else if(("request_notification").equals(childEntity.getName())) {
			WorkOrderAPIUtil.getInstance().addHistoryForNotification(EntityBeanObject.getNewBeanObject(childEntity), parentId, newdo);
		}
	}

	/**
	 * Persists the pending workflow history entries of the current request, if any.
	 */
	private void persistWorkFlowHistory(DataObject entityDO) {
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		workFlowTransObj.workFlowHistory.ifPresent((wfHistory) ->
		{
			// Entries are persisted only once an extended module is set on the workflow history.
			if(wfHistory.getExtendedModule() != null)
			{
				wfHistory.persistHistoryEntries(entityDO);
			}
		});
	}

    @Override
	  public String getColumnNameForHistoryDiff(Field field) {
			String  columnName = field.getColumnName();
			String entityName=field.getEntity().getName();
			// Any entity whose name contains "task" takes this path, not only request_task.
			if(entityName.contains("task")){
				columnName =  TaskUtil.getInstance().getTaskAttributeToKey(columnName);
			}
			else if("request_worklog".equals(entityName)){
				// Worklog columns become capitalised with the rest lower-cased, so "TIME_SPENT"
				// becomes "Time_spent". An empty column name would fail here.
				columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
			}
			return columnName;
		}
	    
	    /**
	     * For worklog and task, the transformed operation name gets the entity suffix, for example
	     * the transformed name followed by "worklog".
	     */
	    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
		{
			String entityName = entityObj.getName();
			String operationName= operation;
			if("request_worklog".equals(entityName)) {
				operationName =  TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
				operationName = operationName+"worklog";
			}else if("request_task".equals(entityName)) {
				operationName =  TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
				operationName = operationName+"task";
			}
			return operationName;
		}
	    
	    @Override
		protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
			if("request_worklog".equals(entityObj.getName())){
				// optLong yields 0 when time_spent is absent. The number is replaced by its
				// display string so the diff records readable time.
				Long timeSpentValue = partialObj.optLong("time_spent");
				partialObj.putOpt("time_spent",WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
			}
			return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
		}

		@Override
		protected void handleFiles(APIRequest apiRequest, EntityBeanObject entityJSON, DataObject dobj, Map<String, FieldDiff> fieldDiff) throws Exception {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			// Files are handled by the superclass first. For mail-originated adds and updates, the
			// mail's HTML content is then set from the request description.
			super.handleFiles(apiRequest, entityJSON, dobj, fieldDiff);

			if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)){
				WorkOrder woBean = (WorkOrder)entityJSON;
				if(woTransObj.getIsFromMail()){
					RequestMail requestMail = woTransObj.getRequestMail();
					requestMail.setHTMLContent(woBean.getDescription());
				}
			}
		}

		/**
		 * Whether the history of the given child entity is recorded in MSP/SCP setups.
		 * @param childEntity
		 * @return
		 */
		protected boolean isHistoryNeededForMSPChilds(Entity childEntity){
			// Returns false here, so by default no child other than the worklog gets generic
			// history on MSP/SCP setups.
			return false;
		}
		
		@Override
	    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception
	    {
	    	Criteria toRet = null;
	    	
	    	// A null or empty search string adds no criteria, so null is returned.
	    	if (input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
	    		// "tags::urgent" splits into category "tags" and search text "urgent". Text after
	    		// the first "::" is kept whole, so "notes::a::b" searches for "a::b".
	    		String[] globalSearchString  = input.getGlobalSearchString().split("::");
		    	ArrayList<String> gsearchCategory = new ArrayList<String>(Arrays.asList("notes","tags","worklog"));
				String searchStr = input.getGlobalSearchString().substring((input.getGlobalSearchString().indexOf("::")+2));
		    	// Only notes, tags and worklog are category searches. Any other text, with or
		    	// without "::", goes to the Lucene search.
		    	if(globalSearchString.length > 1 && gsearchCategory.contains(globalSearchString[0]))
				{	
					ArrayList woID = HdSelectQueryUtil.getInstance().doAppropriateAdditionsToSQuery(globalSearchString[0], searchStr);
					toRet = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID.toArray(), 8);
				}	
				else
				{
					boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
					if(isEnableLucene)
					{
						toRet = super.getGlobalSearchCriteria(input, query);
					}
					else
					{   
						// Plain search is rejected with code 4001 unless Lucene indexing is
						// enabled.
						throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
					}
				}
	    	}
	    	return toRet;
	    }
		
		@Override
		protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
			SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
			APIRequest apiRequest  = APIContext.getAPIRequest();
			if(apiRequest != null && apiRequest.inputData != null){
				ListInfo listInfoObj =  apiRequest.inputData.listInfoObj;
				if (listInfoObj != null && listInfoObj.getGroupByFields() != null) {
					List<String> groupByFields = listInfoObj.getGroupByFields();
					for(int i=0; i<groupByFields.size(); i++) {
						String groupName = groupByFields.get(i);
						// Grouping by an OLA group field needs the group OLA table joined to
						// WorkOrder.
						if(groupName.contains("ola_group")) {
							Join wo_group_ola_Join = new Join("WorkOrder", "WO_Group_OLA_Info", new String[] {"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
							sql.addJoin(wo_group_ola_Join);
						}
					}
				}
			}
			return sql;
		}
		
		@Override
		protected Criteria getSearchCriteria(ListInfo input,SelectQuery sq) throws Exception {
			APIRequest apiRequest = APIContext.getAPIRequest();
			InputData inputData =  apiRequest.inputData;
			if(inputData != null){
				JSONObject apiInputJson = inputData.getInputJSON();
				if(apiInputJson != null){
					String forStr = apiInputJson.optString("for");
					// optString gives "" for a missing "for" key, so these comparisons cannot meet
					// null. The search rule is replaced only for list-view and advanced-search
					// filters.
					if(input != null && input.getListInfo() != null && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter"))){
						JSONObject listInfoObj = input.getListInfo();
						// The list info is copied through its JSON text, so the rewritten date and
						// flow-instance criteria never change the request's own list info.
						JSONObject clonedinput = new JSONObject(listInfoObj.toString());
						if(clonedinput.has("search_criteria")){
							Object searchObj =  clonedinput.get("search_criteria");
							searchObj = RequestFilterImpl.getModifiedDateFieldCriteria(searchObj, entity, Boolean.TRUE, null);
							if(searchObj instanceof JSONObject){
								searchObj = RequestFilterImpl.getModifiedCriteriaForFlowInstance((JSONObject)searchObj);
								Rule searchRule = RuleParser.getRule((JSONObject)searchObj, new EntityRuleValidator(entity, null));
								input.setSearchRule(searchRule);
							}
							else if (searchObj instanceof JSONArray){
								JSONArray modifiedCrit = new JSONArray();
								int searchObjLen = ((JSONArray)searchObj).length();
								for(int i=0; i<searchObjLen; i++){
									JSONObject fieldCrit = ((JSONArray)searchObj).getJSONObject(i);
									modifiedCrit.put(RequestFilterImpl.getModifiedCriteriaForFlowInstance(fieldCrit));
								}
								Rule searchRule = RuleParser.getRule(modifiedCrit, new EntityRuleValidator(entity, null));
								input.setSearchRule(searchRule);
							}
						}
					}
				}
			}
			return super.getSearchCriteria(input,sq);
		}
		@Override
		protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
			if("technician".equals(refEntity.getName()))
			{
				List listViewTables = new ArrayList<>();
				listViewTables.add("AaaUser");
				listViewTables.add("AaaUserContactInfo");
				listViewTables.add("AaaContactInfo");
				listViewTables.add("SDUser");
				listViewTables.add("UserAdditionalFields");
				SelectQuery subQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
				// The range is cleared so the technician sub-query is not paged.
				subQuery.setRange(null);
				return subQuery;
			}
			return super.getSubQueryForRefEntity(refEntity);
		}

		protected Criteria getCriteriaForTrashFilter() {
			return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(false), 0);
		}
}
