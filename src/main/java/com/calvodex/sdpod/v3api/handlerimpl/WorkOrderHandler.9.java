package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler
{
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	/**
	 * Adds the requesting user's site to the caller's list and returns that same list. The list is
	 * not deduplicated, so an existing site can appear twice.
	 */
	protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest)
			throws Exception
	{
		allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
		return allowedSiteIDS;
	}

	/**
	 * Restricts users to the logged-in user combined with the requester condition chosen by the
	 * SHOW_OBOUSERS setting. Both must hold.
	 */
	private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
		Criteria oboCriteria = new Criteria(Column.getColumn("SDUser","USERID"), loggedInUserID, 1);
		String oboCondition = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS","RequesterFeatures");
		oboCriteria = oboCriteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(oboCondition,loggedInUserID));
		return oboCriteria;
	}

	/**
	 * Allowed values are limited to fields of the request's template plus all UDF fields. With no
	 * template found, the list is empty, so no field gets allowed values. Any exception is printed
	 * and whatever was collected so far is returned.
	 */
	@Override
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON,Long entityID) 
	{
		List<Field> allowedFields = new ArrayList<>();
		try
		{			
			Long templateId  = null;
			// An existing request takes its stored template. Otherwise the first "template" search
			// input of the list info is used.
			Long wrkOrderId = APIContext.getAPIRequest().entityId;
			if(wrkOrderId != null){
				templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder","TEMPLATEID",wrkOrderId,"WORKORDERID");
			}
			
			if(templateId == null){
				InputData inputData = APIContext.getAPIRequest().inputData;
				if (inputData!=null && inputData.listInfoObj!=null) 
				{
					ListInfo lInfo = inputData.listInfoObj;
					if(lInfo.getSearchInput()!=null) {
						lInfo.getSearchInput();
						for(ListInfo.SearchInput sInput : lInfo.getSearchInput()) {
							if ("template".equals(sInput.getFieldName())) {
								// A non-numeric template value throws here and is swallowed by the
								// catch below, giving an empty list.
								templateId = new Long(sInput.getFieldValue());
								break;
							}
						}
					}
				}
			}
			
            if(templateId == null){
                return allowedFields;
            }
			
			String userType = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
			// Template fields in "add" mode for the logged-in user's type. The JSON keys are
			// compared with field names below.
			JSONObject templateFieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,"add",userType);	
			HashSet<String> templateFields = new HashSet<String>(templateFieldsJson.keySet());
			
			List<Field> fields = super.getFieldListToGenerateAllowedValues(entityJSON,entityID);
			if(fields!=null){	
				for(Field field : fields) {
					// Include to allowed values :
					//	1. Static field available in template
					//	2. All UDF Fields
					if(templateFields.contains(field.getName()) || field.isUDFFieldHolder()) {
						allowedFields.add(field);
					}		
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return allowedFields;
	}


	/**
	 * Returns the operation type and key used for authorization; the default is "crud" with an
	 * empty key. The allowed-values operations are checked first, so they win even when auth names
	 * a convenience operation. Only attachment sub-entities get a non-empty key.
	 */
	public Pair<String, String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo auth) throws Exception {

		String operationType = "crud";
		String operationKey = "";

		if(apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES) {
			operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();

		} else if(apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
			operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();

		}  else {
			if(auth.operationName != null) {
				operationType = "convenience_operation";
			} else {
				Field refField = auth.referringField;
				if (refField != null) {
					String subEntityName = refField.getName();
					if("attachments".equals(subEntityName) || "resolution_attachments".equals(subEntityName)) {
						operationType = "sub_entity";
						operationKey = subEntityName;
					}
				}
			}
		}

		return Pair.of(operationType, operationKey);
	}

    /**
     * Base joins every new work order query starts from.
     */
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj){
        woTransObj.addJoinTables("WorkOrder");
        woTransObj.addJoinTables("WorkOrderStates");
        woTransObj.addJoinTables("WorkOrder_Queue");
    }

    /**
     * Workflow history is saved for every child operation before any other history is added.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentEntityId, Entity childEntity, String operation, String children, EntityBeanObject childEntityBeanObject, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
		persistWorkFlowHistory(childDO);
		URIParseResult uriParseResult = APIContext.getURIContext();
        // && binds tighter than ||, so this holds for any upload, or for an attachment_delete on
        // the attachment entity. The entity is only dereferenced when the operation is not
        // "upload". The call below needs navigationInfo and its referring field to be non-null.
        if(uriParseResult!=null && ("upload".equals(uriParseResult.convenienceOperationName) || "attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(operation))){
            WorkOrderAPIUtil.getInstance().addHistoryForChild(parentEntityId,childEntity,childDO,operation,APIContext.getAPIRequest().navigationInfo.getRefField().getName(),childEntityBeanObject);
        }
		// Only these children get the base handler's generic history, and cost items only in MSP
		// or SCP mode. Every other child gets no history from this branch.
		if(childEntity.getName().equals("request_task") || childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && childEntity.getName().equals("worklog_additional_cost_items")) ){
			super.addHistoryForChildOperation(parentEntityId,childEntity,operation,children,childEntityBeanObject,childDO,entityIDMap);
		}
		else if("request_notification".equals(childEntity.getName())){
			WorkOrderAPIUtil.getInstance().addHistoryForNotification(childEntityBeanObject,parentEntityId,childDO);
		} else if ("child_request_association".equals(childEntity.getName())) {
            super.addHistoryForChildOperation(parentEntityId,childEntity,operation,children,childEntityBeanObject,childDO,entityIDMap);
        }
	}

    /**
     * Overridden as a no-op, so history from child changes is never propagated to the work order
     * through the base handler.
     */
    @Override
    protected void propagateHistoryToParent(Object entityId, String historyOperation, String description, DataObject childDO, NavigationInfo navigationInfo, List<FieldDiff> fieldDiffs, EntityBeanObject entityBeanObject, Map<String, Long> entityIDMap, JSONObject additionalHistoryInfo) throws Exception {
        logger.log(Level.FINE,"propagateHistoryToParent Dummy call to avoid NPE");
    }

    /**
     * Rewrites a criteria written against old-format table and column aliases into criteria on
     * this entity's API fields. The first matching branch wins, and unmatched criteria pass to the
     * base handler unchanged. Every exit must restore the helpdesk id saved below.
     */
    @Override
    protected Criteria handleOldFormat(Criteria criteria) throws Exception {
        Column col = criteria.getColumn();
        String colName1 = col.getColumnAlias();
        String tabAlias = col.getTableAlias();
        // Null aliases become empty strings so the equals checks below cannot throw. A criteria
        // with no alias falls through every alias branch.
        colName1 = colName1==null ? "":colName1;
        tabAlias = tabAlias==null ? "":tabAlias;

        String fieldName = null;

        // The helpdesk id is cleared while the criteria is rewritten and restored afterwards
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(null);
        String oldFormatColumnName = col.getColumnName();
        // The first three checks test the real column name, not the alias. So they take precedence
        // over every alias-based branch; a DEPTNAME column never reaches the "dpt" branch further
        // down.
        if(oldFormatColumnName.equals("DEPTNAME")) {
            fieldName = "department";
            criteria = new Criteria(Column.getColumn("DepartmentDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(oldFormatColumnName.equals("EMAILID")) {
            fieldName = "requester";
            // Restored early, so the requester subquery or field criteria below is built with the
            // current helpdesk id in place rather than a cleared one.
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            Object reqSpamFilter = MDHThreadLocal.getAdditionalInfo("isForReqSpamFilter");
            // When the spam-filter flag is set, the original criteria is kept as-is inside a
            // subquery on the requester's referenced entity. The requester column is then matched
            // against that subquery's identifiers instead of being rewritten field by field.
            if(reqSpamFilter != null) { //req spam filter
                Field userField = EntityFields.getFieldByName(entity,fieldName);
                Field idField = EntityFields.getIdentifierField(userField.getRefEntity());
                SelectQuery subQuery = this.getSubQueryForRefEntity(userField.getRefEntity());
                subQuery.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
                subQuery.setCriteria(criteria);
                DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(),subQuery);
                criteria = new Criteria(getCriteriaColumnForField(userField), derivedCol, 8);
            } else {
                criteria = new Criteria(Column.getColumn("AaaContactInfo", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
                criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
            }
        } else if(oldFormatColumnName.equals("ISVIPUSER")) {
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("SDUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("cri")) {      // created user
            fieldName = "created_by";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("MODENAME") && tabAlias.equals("mdd")) {
            fieldName = "mode";
            criteria = new Criteria(Column.getColumn("ModeDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("QUEUENAME") && tabAlias.equals("qd")) {
            fieldName = "group";
            criteria = new Criteria(Column.getColumn("QueueDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("QUEUENAME") && tabAlias.equals("qdsla")) {
            fieldName = "sla_violated_group";
            criteria = new Criteria(Column.getColumn("QueueDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("QUEUENAME") && tabAlias.equals("qdfrsla")) {
            fieldName = "fr_sla_violated_group";
            criteria = new Criteria(Column.getColumn("QueueDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("aau")) {      // requester
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("FIRST_NAME") && tabAlias.equals("tisla")) {   //sla tech
            fieldName = "sla_violated_technician";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("tifrsla")) {    //first response sla tech
            fieldName = "fr_sla_violated_technician";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("ti")) {   // assigned tech
            fieldName = "technician";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("DEPTNAME") && tabAlias.equals("dpt")) {
            fieldName = "department";
            criteria = new Criteria(Column.getColumn("DepartmentDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("CATEGORYNAME") && tabAlias.equals("cd")) {      // category
            fieldName = "category";
            criteria = new Criteria(Column.getColumn("CategoryDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("scd")) {      // subcategory
            fieldName = "subcategory";
            criteria = new Criteria(Column.getColumn("SubCategoryDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }  else if(colName1.equals("NAME") && tabAlias.equals("icd")) {     // item
            fieldName = "item";
            criteria = new Criteria(Column.getColumn("ItemDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("rtdef")) {    // request type
            fieldName = "request_type";
            criteria = new Criteria(Column.getColumn("RequestTypeDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("urgdef")) {    // urgency
            fieldName = "urgency";
            criteria = new Criteria(Column.getColumn("UrgencyDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("impdef")) {    // impact
            fieldName = "impact";
            criteria = new Criteria(Column.getColumn("ImpactDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("sdo")) {    // site
            fieldName = "site";
            criteria = new Criteria(Column.getColumn("SDOrganization", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("NAME") && tabAlias.equals("serdef")) {    // service category
            fieldName = "service_category";
            criteria = new Criteria(Column.getColumn("ServiceDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1. equals("STATUSNAME") && tabAlias.equals("appStDef")) {    // approval status
            fieldName = "approval_status";
            criteria = new Criteria(Column.getColumn("ApprovalStatusDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
    	} else if(colName1.equals("CINAME") && tabAlias.equals("ci")) {
            Column resCol = criteria.getColumn();
            String dependentTableName = "Resources";
            resCol = Column.getColumn(dependentTableName,"RESOURCENAME");
            criteria = new Criteria(resCol, criteria.getValue(), criteria.getComparator());
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(dependentTableName));
            subQuery.addSelectColumn(Column.getColumn(dependentTableName,"RESOURCEID"));
            subQuery.setCriteria(criteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn resDCol = new DerivedColumn("RESOURCEID",subQuery);
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            return new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), resDCol, 8);
        } else if(colName1.equals("REGIONNAME") && tabAlias.equals("regionDef")) {
            Column col1 = criteria.getColumn();
            String dependentTableName1 = col1.getDefinition().getTableName();
            col1 = Column.getColumn(dependentTableName1,col1.getColumnName());
            criteria = new Criteria(col1, criteria.getValue(), criteria.getComparator());

            criteria = getCriteriaForField(Entity.getByName("site").getFieldByName("region"),criteria, 8);
            criteria = getCriteriaForField(entity.getFieldByName("site"),criteria, 8);
        } else if(colName1.equals("PRIORITYNAME") && tabAlias.equals("pd")) {
            fieldName = "priority";
            criteria = new Criteria(Column.getColumn("PriorityDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("LEVELNAME") && tabAlias.equals("lvd")) {
            fieldName = "level";
            criteria = new Criteria(Column.getColumn("LevelDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if(colName1.equals("FIRST_NAME") && tabAlias.equals("oboau")) {
            fieldName = "on_behalf_of";
            criteria = new Criteria(Column.getColumn("AaaUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("ISPENDING") && tabAlias.equals("std")) {      // status
            fieldName = "status";
            criteria = new Criteria(Column.getColumn("StatusDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("SLANAME") && tabAlias.equals("slad")) {      // sla
            fieldName = "sla";
            criteria = new Criteria(Column.getColumn("SLADefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("TEMPLATENAME") && tabAlias.equals("rtl")) {        // template
            fieldName = "template";
            criteria = new Criteria(Column.getColumn("RequestTemplate_List", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("NAME") && tabAlias.equals("rcode")) {     // closure_code
            fieldName = "closure_code";
            criteria = new Criteria(Column.getColumn("RequestClosureCode", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("STATUSNAME") && tabAlias.equals("std")) {      // status rep by name
            fieldName = "status";
            criteria = new Criteria(Column.getColumn("StatusDefinition", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }else if(colName1.equals("ISVIPUSER") && tabAlias.equals("SDUser")) {       // requester VIP
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("SDUser", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if("techuaf".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "technician";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if("requaf".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        } else if("techAddFds".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "technician";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), criteria, 8);
        } else if("userAddFds".equals(tabAlias) && colName1.contains("UDF_")){
            fieldName = "requester";
            criteria = new Criteria(Column.getColumn("UserAdditionalFields", oldFormatColumnName), criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        // Restores the helpdesk id cleared above before the rewritten criteria goes to the base
        // handler.
        MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        return super.handleOldFormat(criteria);
    }
    
}
