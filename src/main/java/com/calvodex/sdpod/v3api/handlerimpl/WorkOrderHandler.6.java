package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {
	
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger( WorkOrderHandler.class.getSimpleName() );
	
	
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
		
		// The transient object comes from the request held in APIContext, not from the apiRequest
		// parameter. Join tables and filter fields collected on it drive the rebuilt query below.
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		if("projects".equals(apiRequest.firstTokenInPath)){
			transObj.addJoinTables("WOToProjects");
		}
		
		// The list query is rebuilt only for a plain list call. Allowed-values lookups and
		// convenience operations, or a null original query, get the original query back unchanged.
		if(origQuery != null && input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) {
			Criteria origCrit = origQuery.getCriteria();
			
			// isLeftJoins is parallel to the join table list, so index i sets the join type for
			// table i. Every table is left-joined except WorkOrderStates, which is inner-joined,
			// so work orders with no state row are dropped.
			boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()] ;
			Arrays.fill(isLeftJoins, true);
			if(transObj.getJoinTables().indexOf("WorkOrderStates") >= 0) {
				int index = transObj.getJoinTables().indexOf("WorkOrderStates");
				isLeftJoins[index] = false;
			}
			SelectQuery sql = QueryConstructor.get(transObj.getJoinTables(), isLeftJoins, null);
			handleSortField(input, sql);
			if(transObj.getFilterFields().length() > 0) {
				addJoinsToSelectQuery(sql, input.getRequiredFields(), transObj.getFilterFields());
			}
			// All default select columns are cleared so that only the columns added later are
			// fetched.
			List<Column> cols = sql.getSelectColumns();
			for (Column column : cols) {
				sql.removeSelectColumn(column);
			}
			
			// Exports skip the range and fetch every matching row. Other calls are limited to the
			// requested page.
			if(!transObj.getIsExport()) {
				Range range = getRange(input, true);
				DataAccessUtil.setRangeWithSort(sql, range, new SortColumn[]{});
			}
			
			// For the TRASH filter on MSP/SCP, the requester's SDUser row is joined on REQUESTERID
			// = USERID. This happens only if SDUser is not already in the query, so the table is
			// never joined twice.
			if(ServiceDeskUtil.isMSPOrSCP() && input!= null && input.getFilterBy()!=null &&
					input.getFilterName()!=null && input.getFilterName().equalsIgnoreCase("TRASH") &&
					sql!=null && !sql.getTableList().contains(new Table("SDUser"))){

				sql.addJoin(new Join("WorkOrder","SDUser",
						new String[] {"REQUESTERID"}, new String[] {"USERID"}, 1));

			}
			
			// On MSSQL the list is built in two passes. The first pass selects only WORKORDERID
			// with the original criteria and range. The second pass selects the full columns for
			// exactly those ids.
			if(ConnectionUtil.getActiveDBServer().equals("mssql")) {
				
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.setCriteria(origCrit);
				transObj.setListApiNewQuery(sql);
				ArrayList<Long> workorderIds;
				try {
					String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
					// Results are keyed by the entity's identifier column.
					Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, pkColumn);
					// Key 0 is removed, so it never appears in the id list.
					resultObj.remove(0L);
					workorderIds = new ArrayList<>(resultObj.keySet());
				} catch (QueryConstructionException qex) {
					logger.log(Level.SEVERE, qex.getMessage(), qex);
					// A message containing "Improper value" becomes error 4001. Any other query
					// construction failure becomes 4004.
					if(qex.getMessage().contains("Improper value")) {
						throw new SDPAPIException(4001);
					}
					throw new SDPAPIException(4004);
				}
				
				// The selected ids are stored even when empty. With no ids, the query keeps only
				// WORKORDERID and the original criteria.
				transObj.setWoIdsSelectedInGetAll(workorderIds);
				if(workorderIds.size() > 0) {
					sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					addSelectColumnsToSelectQuery(sql, input);
					Field idField = EntityFields.getIdentifierField(entity);
					Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
					// The filter criteria are replaced by a criteria on the collected primary
					// keys. The page is already fixed by the first pass.
					Criteria idsCrit = new Criteria(pkCol, workorderIds.toArray(), 8);
					origCrit = sql.getCriteria();
					sql.setCriteria(idsCrit);
				}
				// The filter criteria are stored separately because, when ids were found, the
				// returned query no longer carries them.
				transObj.setListviewApiCriteria(origCrit);
				
			}	else {			
				addSelectColumnsToSelectQuery(sql, input);
				sql.setCriteria(origCrit);
			}
			return sql;
		}
		return origQuery;
	}
	
	/**
	 * Builds extra per-field attributes for meta info. Any exception is printed and whatever was
	 * added to finfo before the failure is still returned.
	 */
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		JSONObject finfo = new JSONObject();
		String field_name = f.getName();
		
		try {
			
			if(f.isDynamicField()) {
				String field_group = ((DynamicField)f).getFieldGroup();
				if("resources".equalsIgnoreCase(field_group)) {
					finfo.put("service_category_name", "Resources");
					JSONObject additionalConfig = ((DynamicField)f).getAdditionalAttributes();
					// has_cost is true only when enable_cost is present in the additional
					// attributes and is true.
					Boolean has_cost = additionalConfig != null && additionalConfig.opt("enable_cost") != null && additionalConfig.optBoolean("enable_cost");
					finfo.put("has_cost", has_cost);
					// options_has_image is added only for reference fields whose entity is not
					// request_option.
					if(f.getRefEntityName() != null && !"request_option".equalsIgnoreCase(f.getRefEntityName())) {
						Boolean has_image = additionalConfig != null && additionalConfig.opt("enable_image") != null && additionalConfig.optBoolean("enable_image");
						finfo.put("options_has_image", has_image);
					}
				}
				
				String tableName = f.getTableName();
				// For request_maintenance the first character of the table name is dropped before
				// the PII lookup.
				if(f.getEntity().getName().equals("request_maintenance")) {
					tableName = tableName.substring(1);
				}
				finfo.put("fafr_key", field_name);
				// sortable is omitted for encrypted fields. String and collection fields are never
				// sortable.
				if (!f.isEncrypted()) {
					finfo.put("sortable", f.getFieldType() != FieldType.STRING && !f.isCollection());
				}
				boolean is_pii = WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name, tableName);
				finfo.put("is_pii", is_pii);

			} else if (WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)) {
				finfo.put("fafr_key", WorkOrderAPIUtil.getFAFRKeys().get(field_name));
			}
			
			if(apiRequest != null) {
				InputData inputData = apiRequest.inputData;
				JSONObject inputJson = inputData.getInputJSON();
				if(inputJson != null) {
					String forStr = inputJson.optString("for");
					RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
						// Field-update meta declares the chain category → subcategory → item.
						if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isFieldUpdateMetaInfo()) {
						if("subcategory".equals(f.getName())) {
							finfo.put("depends_on", new JSONArray().put("category"));
						}
						else if("item".equals(f.getName()))  {
							finfo.put("depends_on", new JSONArray().put("subcategory"));
						}
					}
					else if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isCriteriaMetaInfo()) {
						WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr, parentInfo != null ? parentInfo.getRefField() : null);
					}
					else if("sdp_action".equals(forStr)) {
						if("requester".equals(f.getName())) {
							finfo.put("mandatory", true);
						} else if("email_ids_to_notify".equals(f.getName())) {
							finfo.put("constraints", new JSONObject().put("max_values", 25));
						}
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return finfo;
	}

	@Override
	protected boolean includeChildFields (Field f, Field childfield, InputData inputData) {
		try {
			//User Fields which has to be returned from API on Meta info call
			ArrayList<String> userSubFieldsList = WorkFlowRuleUtil.getUserSubFields(f);
			ArrayList<String> siteSubFieldsList=new ArrayList<>();
			siteSubFieldsList.add("name");
			siteSubFieldsList.add("description");
			siteSubFieldsList.add("city");
			siteSubFieldsList.add("state");
			siteSubFieldsList.add("postal_code");
			siteSubFieldsList.add("country");
			siteSubFieldsList.add("region");
			
			if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
				String forParam = inputData.getInputJSON().optString("for");
				RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);
				if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) {
					if("status".equals(f.getName()) && "name".equals(childfield.getName())) {
						return true;
					}
					if(f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
					else if("flow_instance".equals(f.getName()) && ("execution_status".equals(childfield.getName()) || 	"current_state".equals(childfield.getName()) || "waiting_on_statement".equals(childfield.getName()))) {
						return true;
					}
				}
				else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo() && !"transition.before.criteria".equals(forParam)) {
					if("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName()) || "editor".equals(f.getName()) || "created_by".equals(f.getName())) {
						if(userSubFieldsList.contains(childfield.getName())) {
							// Cost per hour is excluded from user sub-fields only for request
							// timer criteria.
							if("cost_per_hour".equalsIgnoreCase(childfield.getName()) && "request_timer.criteria".equals(forParam)) {
								return false;
							}
							return true;
						}
					}
					if(("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName())) && userSubFieldsList.contains(childfield.getName()) && f.isDynamicField()) {
						return true;
					}
					else if (f.getRefEntity() != null && "name".equalsIgnoreCase(childfield.getName())) { // For all other ref fields which has name
						return true;
					}
					else if ("status".equals(f.getName())) {
						if("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())) {
							return true;
						}
					}
					else if ("site".equals(f.getName()) && siteSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
				else if(forStrEnum != null && "transition.before.criteria".equals(forParam)) {
					if("group".equals(f.getName()) && "name".equals(childfield.getName())) {
						return true;
					}
					if(("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName())) && userSubFieldsList.contains(childfield.getName())) {
						return true;
					}
					if("site".equals(f.getName())) {
						if(siteSubFieldsList.contains(childfield.getName())) {
							return true;
						}
					}
					else if (f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
				}
				else if(forStrEnum != null && forStrEnum.forStr.equals("request_pre_rule.field_update")) {
					if("group".equals(f.getName()) && "name".equals(childfield.getName())) {
						return true;
					}
				}
				else if("custom_widget".equals(forParam)) {
					if(f.isDynamicField() && f.isSelectable() && "name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
				}
				
			}
		}
		catch (Exception e) {
			WF_LOGGER.logSevere("Exception while adding child fields", e, true);
		}
		
		return super.includeChildFields(f, childfield,inputData);
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		HashSet allowedFieldSet = null;
		InputData inputData = apiRequest.inputData;
		JSONObject inputJson = inputData.getInputJSON();
		String forStr = "";
		Long templateID = null;
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		if(inputJson != null) {
			forStr = inputJson.optString("for");
			if(forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
				allowedFieldSet = new HashSet();
				if(inputJson.has("template")) {
					// getJSONObject and getLong throw when the template object or its id is
					// missing.
					templateID = inputJson.getJSONObject("template").getLong("id");
				}
				// Without a template, null is passed as the template id.
				HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
				allowedFieldSet.addAll(templateFields);
			} else {
				JSONArray templates = inputJson.optJSONArray("templates");
				if(templates != null && templates.length() > 0) {
					allowedFieldSet = new HashSet();
					for(int i = 0; i < templates.length(); i++) {
						Long templateId = templates.getJSONObject(i).getLong("id");
						HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
						allowedFieldSet.addAll(templateFields);
					}
				}
			}
		}
		// The template fields are put on the transient object before the base meta info is built.
		transObj.setTemplateFields(allowedFieldSet);
		
		JSONObject meta_info = super.getMetaInfoFor(apiRequest);
		if(meta_info.getJSONObject("fields").has("maintenance")) {
			meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable", false);
		}
		if(meta_info.getJSONObject("fields").has("service_category")) {
			meta_info.getJSONObject("fields").getJSONObject("service_category").put("sortable", false);
		}
		JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info, forStr, allowedFieldSet);
		
		// Sentiment is removed unless the user is a technician and the product is not rebranded.
		if(meta_info.getJSONObject("fields").has("sentiment") && (!"technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId)) || RebrandUtil.getInstance().isRebrand() )) {
			meta_info.getJSONObject("fields").remove("sentiment");
		}
		
		// optString returns "" when "for" is absent, so this block also runs when no input JSON
		// was sent.
		if(forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")) {
			JSONObject arr = metaObj.getJSONObject("fields");
			Long entityID = inputData.getEntityId();
			
			// An explicit template in the input takes precedence over the template of the work
			// order being viewed.
			if(inputJson != null && inputJson.has("template")){
				templateID = inputJson.getJSONObject("template").getLong("id");
			} else if(entityID != null) {
				templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
			}
			
			if(forStr.equalsIgnoreCase("requestproperties")) {
				JSONObject requesterObj = new JSONObject();
				requesterObj.put("display_name", bnd.getString("sdp.requests.common.reqname"));
				arr.put("requester", requesterObj);
				JSONObject attachmentsObj = new JSONObject();
				attachmentsObj.put("display_name", bnd.getString("sdp.common.attachments"));
				arr.put("attachments", attachmentsObj);
				JSONObject resolutionObj = new JSONObject();
				resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.tabtitle2"));
				arr.put("resolution", resolutionObj);
			}
			
			metaObj.put("fields", arr);
		}
		
		return metaObj;
	}
	
	@Override
	protected boolean isMergedField(Column leftCol, Column rightCol){
		if(leftCol != null && rightCol != null) {
			// A RECIPIENT_EMAIL column paired with TO_CC_BCC is treated as one merged field.
			if(leftCol.getColumnName().equals("RECIPIENT_EMAIL") && rightCol.getColumnName().equals("TO_CC_BCC")){
				return true;
			}
		}
		return super.isMergedField(leftCol, rightCol);
	}

	@Override
	protected Field getFieldForColumn(Column leftcol, Object rightVal){
		if(leftcol == null) {
			return null;
		}
		// The recipient type selects the field: "to" → email_to, "cc" → email_cc. Any other value
		// is lowercased and used as the field name, e.g. "BCC" → "bcc".
		if(leftcol.getColumnName().equals("RECIPIENT_EMAIL")){
			if(rightVal.toString().equalsIgnoreCase("to")){
				rightVal = "email_to";
			}else if(rightVal.toString().equalsIgnoreCase("cc")){
				rightVal = "email_cc";
			}
			return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
		}
		return super.getFieldForColumn(leftcol, rightVal);
	}

}
