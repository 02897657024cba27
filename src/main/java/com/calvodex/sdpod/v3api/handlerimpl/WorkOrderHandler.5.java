package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

	/**
	 * Validate and process the list info.
	 * @param input
	 * @throws Exception
	 */
	protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		List<String> groupby=input.getGroupByFields();
		if(groupby!=null){
			// Requests with more than 10 group_by fields are rejected with code 4001 before any
			// join is added; exactly 10 is allowed.
			int max_groupby_count=10;
			if(groupby.size()>max_groupby_count){
				WorkOrderAPIUtil.getInstance().logWarningMessage(this,"You can add only "+max_groupby_count+" fields to group_by.");
				throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[]{String.valueOf(max_groupby_count)},4001,new ArrayList());
			}
		}
		addDefaultJoinsForNewQuery(woTransientObj);
		JSONObject fieldSetObj = new JSONObject();
		if (input.getRequiredFields() != null) {
			// The limit comes from global config as text; a value that is not a whole number makes
			// parseInt throw NumberFormatException.
			String max_count_fields_required_string = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required",
					"request_max_limit");
			Integer max_count_fields_required = Integer.parseInt(max_count_fields_required_string);
			int size = input.getRequiredFields().size();
			// The comparison is strict, so a request listing exactly the configured maximum is
			// accepted.
			if (max_count_fields_required < size) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count_fields_required, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),
						"fields_required");
			}
			ArrayList<String> reqFields = (ArrayList) input.getRequiredFields();
			List<String> newList = new ArrayList<String>();
			JSONArray fieldsRequiredArray = new JSONArray();
			for (int i = 0; i < reqFields.size(); i++) {
				String field = (String) reqFields.get(i);
				// Fields with these prefixes keep their full dotted path. Any other field is cut
				// at the first dot, e.g. "requester.name" becomes "requester", so validation and
				// the stored list see only the top-level field.
				if (!field.startsWith("udf_") && !field.startsWith("linked_to_request") && !field.startsWith("onhold_scheduler") && !field.startsWith("closure_info")) {
					if (field.indexOf(".") >= 0) {
						newList.add(field.substring(0, field.indexOf(".")));
						fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
					} else {
						newList.add(field);
						fieldsRequiredArray.put(field);
					}
				}else {
					newList.add(field);
					fieldsRequiredArray.put(field);
				}
			}
			
			// In MSP or SCP mode, asking for is_active_contract or is_contract_consumed without
			// accountcontract adds accountcontract to both lists.
			if (ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))) {
				newList.add("accountcontract");
				fieldsRequiredArray.put("accountcontract");
			}
			// This replaces the caller's fields_required with the trimmed list, so later stages
			// see the names built above.
			input.setFieldsRequired(newList);
			if (fieldsRequiredArray.length() > 0) {
				fieldSetObj.put("fields_required", fieldsRequiredArray);
			}
		}
		if (input.getSortField() != null) {
			String sortFieldName = input.getSortField();
			// For non-privileged users whose filter resolves to All_Requests or Requests_All, any
			// sort other than id or due_by_time is forced to id, descending. The rewritten name is
			// the one validated below.
			if (!RequestFilterImpl.isPrivilegedUser(apiRequest.userId)) {
				String filterName = "";
				String filterByString = input.getFilterBy();
				if (filterByString != null && !filterByString.trim().isEmpty()) {
					filterName = WorkOrderAPIUtil.getInstance().resolveFilterNameFromFilterBy(filterByString);
					if (!"id".equals(sortFieldName) && !"due_by_time".equals(sortFieldName)
							&& ("All_Requests".equalsIgnoreCase(filterName)
									|| "Requests_All".equalsIgnoreCase(filterName))) {
						sortFieldName = "id";
						input.setSortField("id");
						input.setAscending(false);
					}
				}
			}
			JSONArray sortFieldArray = new JSONArray();
			sortFieldArray.put(sortFieldName);
			// Validation receives the sort name before udf or dotted trimming, e.g.
			// "udf_fields.udf_x.name" stays whole here.
			fieldSetObj.put("sort_field_name", sortFieldArray);
			if(sortFieldName.startsWith("udf_fields")){
				// Keeps the segment after the first dot and drops anything after the next one:
				// "udf_fields.udf_x.name" gives "udf_x".
				sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".")+1,sortFieldName.length());
				if(sortFieldName.contains(".")){
					sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
				}
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				Field udfField = UDFValueHandler.getDynamicField(holder, sortFieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
				woTransientObj.setListQuerySortTable(udfField.getTableName());
			}else if(sortFieldName.contains(".")){
				sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
				Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
				woTransientObj.addJoinTables(sort_field.getTableName());
				woTransientObj.setListQuerySortTable(sort_field.getTableName());
			}else{
				Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
				// A plain top-level sort field only sets the sort table; no extra join is added
				// for it.
				woTransientObj.setListQuerySortTable(sort_field.getTableName());
			}
		}
		if (input.getSearchInput() != null) {
			JSONArray searchFieldsArray = new JSONArray();
			List searchInputs = input.getSearchInput();
			String max_count_search_fields_string = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields",
					"request_max_limit");
			Integer max_count_search_fields = Integer.parseInt(max_count_search_fields_string);
			if (searchInputs.size() > max_count_search_fields) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count_search_fields, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),
						"search_fields");
			}
			for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
				// A udf_fields entry with a ref-entity search adds one join per key of that
				// search. Any other entry adds the join of its top-level field, if one is known.
				if (!"udf_fields".equals(searchInput.getFieldName())
						|| searchInput.getRefEntitySearch() == JSONObject.NULL) {
					String fieldName = searchInput.getFieldName();
					// The full name is recorded for validation before it is cut at the first dot.
					searchFieldsArray.put(fieldName);
					if (fieldName.contains(".")) {
						fieldName = fieldName.substring(0, fieldName.indexOf("."));
					}
					Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					if (inputfield != null) {
						woTransientObj.addJoinTables(inputfield.getTableName());
					}
				} else {
					for (Object key : searchInput.getRefEntitySearch().keySet()) {
						if (key.toString().contains(".")) {
							key = key.toString().substring(0, key.toString().indexOf("."));
						}
						searchFieldsArray.put("udf_fields." + key.toString());
						Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
						Field udfField = UDFValueHandler.getDynamicField(holder, (String) key);
						woTransientObj.addJoinTables(udfField.getTableName());
					}
				}
				if (searchFieldsArray.length() > 0) {
					fieldSetObj.put("search_fields", searchFieldsArray);
				}
			}
		} else if(input.getSearchRule()!=null){
			if(apiRequest.inputData.getInputJSON() !=null){
				JSONArray searchCriteriaFieldsArray = new JSONArray();
				JSONObject inputJson=apiRequest.inputData.getInputJSON().getJSONObject("list_info");
				Object searchObj=inputJson.get("search_criteria");
				if(searchObj instanceof JSONObject){
					getFieldsFromSearchCriteria((JSONObject)searchObj, woTransientObj, searchCriteriaFieldsArray);
				}else if(searchObj instanceof JSONArray){
					getFieldsFromSearchCriteria((JSONArray)searchObj, woTransientObj, searchCriteriaFieldsArray);
				}
				if (searchCriteriaFieldsArray.length() > 0) {
					fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
				}
			}
		}
		// The flag is raised only for the validateFieldsForGetAll call.
		apiRequest.setTransientValue("restrictQuestionsInDynamicFields", Boolean.TRUE);
		WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
		apiRequest.setTransientValue("restrictQuestionsInDynamicFields", Boolean.FALSE);
	}
	
	/**
	 * Walks one criteria node and records its field name. Joins are added only when woTransientObj
	 * is non-null. A node with a missing, null or empty "field" is skipped together with its
	 * children. Children are walked before their parent's own field is added.
	 */
	public void getFieldsFromSearchCriteria(JSONObject searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
		if (searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty()) {
			JSONArray children = searchCriteria.optJSONArray("children");
			if (children != null && children.length() > 0) {
				getFieldsFromSearchCriteria(children, woTransientObj, searchCriteriaFieldsArray);
			}
			String field = searchCriteria.optString("field");
			searchCriteriaFieldsArray.put(field);
			// udf joins are made for udf_fields paths other than user_udf_fields and
			// technician_udf_fields. Under an SCP licence, accountudf_fields and
			// product.udf_fields paths are also kept out of this branch.
			if (field.contains("udf_fields") && !field.contains("user_udf_fields") && !field.contains("technician_udf_fields")&& woTransientObj!=null && (!ServiceDeskUtil.isSCPLicense() || (!field.contains("accountudf_fields") && !field.contains("product.udf_fields")))) {
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				String fieldName = field.substring(field.indexOf(".")+1,field.length());
				if(fieldName.contains(".")){
					fieldName = fieldName.substring(0, fieldName.indexOf("."));
				}
				Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
			}else if(woTransientObj!=null){
				String fieldName = field;
				if(fieldName.contains(".")){
					fieldName = fieldName.substring(0, fieldName.indexOf("."));
				}
				Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				// For a group holder the name after the first dot is looked up instead, e.g.
				// "group.child" resolves "child".
				if(inputfield != null && inputfield.isGroupHolder()){
					fieldName = field.substring(field.indexOf(".")+1);
					inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				}
				// assets and configuration_items never get a join from here.
				if (inputfield != null && !inputfield.getName().equals("assets") && !inputfield.getName().equals("configuration_items")) {
					woTransientObj.addJoinTables(inputfield.getTableName());
				}
			}
		}
	}
	
	public void getFieldsFromSearchCriteria(JSONArray searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
		if (searchCriteria != null) {

			if (searchCriteria.length() > 0) {
				for (int i = 0; i < searchCriteria.length(); i++) {
					// Elements that are not objects come back as null and are skipped by the node
					// check.
					JSONObject search = searchCriteria.optJSONObject(i);
					getFieldsFromSearchCriteria(search, woTransientObj, searchCriteriaFieldsArray);
				}
			}
		}

	}
	
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
		boolean isRestrictionRequired = true;
		// With no filter criteria, privileged users get null (no restriction) and others get the
		// created-time criteria. Any error while deciding also yields null.
		if (filterCriteria == null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			try {
				isRestrictionRequired = !RequestFilterImpl.isPrivilegedUser(apiRequest.userId);
				if (!isRestrictionRequired) {
					return filterCriteria;
				}
				return RequestFilterImpl.getCreatedTimeCriteria();
			} catch (Exception e) {
				return null;
			}
		}
		WorkOrderTransientObject woTransientObj = null;
		try {
			// If the transient object cannot be read, the traversal below still runs but adds no
			// joins.
			woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (filterCriteria instanceof JSONObject) {
				getFieldsFromSearchCriteria((JSONObject) filterCriteria, woTransientObj, new JSONArray());
			} else if (filterCriteria instanceof JSONArray) {
				getFieldsFromSearchCriteria((JSONArray) filterCriteria, woTransientObj, new JSONArray());
			}
			filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria, this.entity, Boolean.FALSE, filterBy);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
		}
		return filterCriteria;
	}
	
	/**
	 * Rebuilds a custom-view criteria tree against the list-view query. Compound nodes recurse on
	 * both sides. Only the exact operator " AND " is joined with and(); every other operator
	 * becomes or(). A null input gives null.
	 */
	public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria, SelectQuery customViewSQL,
			JSONArray filterFields) throws Exception {
		Criteria finalCriteria = null;
		if (customViewCriteria != null) {
			Criteria left_criteria = customViewCriteria.getLeftCriteria();
			Criteria right_criteria = customViewCriteria.getRightCriteria();
			if (left_criteria != null || right_criteria != null) {
				String oper = customViewCriteria.getOperator();
				Criteria leftModifiedCriteria = this.reConstructViewCriteria(listViewSQ, left_criteria, customViewSQL, filterFields);
				Criteria rightModifiedCriteria = this.reConstructViewCriteria(listViewSQ, right_criteria, customViewSQL, filterFields);
				if (oper.equals(" AND ")) {
					finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
				} else {
					finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
				}

			} else {
				finalCriteria = this.getModifiedCriteria(listViewSQ, customViewCriteria, customViewSQL, filterFields);
			}
		}
		return finalCriteria;
	}
	
	public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields)
			throws Exception {

		Criteria crit = null;
		Map<String, Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
		Column criteriaColumn = simpleCriteria.getColumn();
		int comparator = simpleCriteria.getComparator();
		Object value = simpleCriteria.getValue();
		String tableAlias = criteriaColumn.getTableAlias();
		String columnName = criteriaColumn.getColumnName();
		String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
		// Columns on these tables are copied unchanged. Description and resolution columns also
		// record their field name, so addJoinsToSelectQuery can join the table later.
		if (tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")) {
			crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
		} else if (tableName.equals("WorkOrderToDescription") || tableName.equals("RequestResolution")) {
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, tableName, columnName);
			filterFields.put(field.getName());
			crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
		} else if (tableName.equals("RegionDefinition")) {
			// A region condition becomes a condition on WorkOrder.SITEID against a sub-query of
			// the sites whose region matches the original value and comparator.
			SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
			siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
			Join regionJoin = new Join("SiteDefinition", "RegionDefinition", new String[] { "REGIONID" }, new String[] { "REGIONID" }, 1);
			siteSubQuery.addJoin(regionJoin);
			Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), value, comparator, false);
			siteSubQuery.setCriteria(regionCriteria);
			DerivedColumn siteColumn = new DerivedColumn("SITEID", siteSubQuery);
			crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteColumn, 8);
		} else if (tableName.equals("UserAdditionalFields")) {
			throw new SDPAPIException("api.customview.invalid.column", 4001);
		} else {
			Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, tableAlias, false);
			// For user and organization tables, the join one step further back is used to find the
			// request field that refers to them.
			if (tableName.equals("AaaUser") || tableName.equals("SDOrganization")) {
				customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, customViewJoin.getBaseTableAlias(), false);
			}
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, customViewJoin.getBaseTableName(), customViewJoin.getBaseTableColumn(0));
			if (field.getRefEntity() != null) {
				filterFields.put(field.getName());
				// The column is addressed through an alias of field name plus table, e.g. field
				// "site" on SiteDefinition gives "site_SiteDefinition". A field without a ref
				// entity leaves the result null.
				String referencedTableName = field.getName() + "_" + tableName;
				crit = new Criteria(Column.getColumn(referencedTableName, criteriaColumn.getColumnName()), value, comparator, false);
			}
		}
		return crit;
	}
	
	/**
	 * Ref fields get partial data columns when their entity data is cached, or when they are
	 * neither default list-view fields nor requested. A field whose columns raise
	 * IllegalArgumentException is skipped. Other fields are joined only for RequestResolution
	 * (WORKORDERID to REQUESTID) and WorkOrderToDescription, and only if the table is not already
	 * in the query.
	 */
	private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired, JSONArray filterFields) throws Exception {
		if (filterFields != null && filterFields.length() > 0) {
			List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
			for (int i = 0; i < filterFields.length(); i++) {
				String fieldName = (String) filterFields.get(i);
				Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
				Entity refEntity = fieldObj.getRefEntity();
				if (refEntity != null) {
					if (APIFrameworkUtil.isEntityDataCached(refEntity) || (!defaultListViewFields.contains(fieldObj) && (fieldsRequired == null || !fieldsRequired.contains(fieldObj.getName())))) {
						try {
							this.addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
						} catch (IllegalArgumentException e) {
							continue;
						}
					}
				} else if (fieldObj.getTableName() != null && (!listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName())))) {
					if (fieldObj.getTableName().equals("RequestResolution")) {
						Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[] { "WORKORDERID" }, new String[] { "REQUESTID" },
								1);
						listViewQuery.addJoin((Join) j);
					} else if (fieldObj.getTableName().equals("WorkOrderToDescription")) {
						Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[] { "WORKORDERID" },
								new String[] { "WORKORDERID" }, 1);
						listViewQuery.addJoin((Join) j);
					}
				}
			}
			listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
		}
	}
	
}
