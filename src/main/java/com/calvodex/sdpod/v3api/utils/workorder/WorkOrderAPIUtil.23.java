package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	/**
	 * Copies each selected option's cost from the ATTRIBUTE_JSON of Request_UDF_Attributes into
	 * the bean's UDF values, looked up by field name and then option id. It runs only when the
	 * bean has a service cost and the table is present. Only fields in the "resources" group that
	 * have a reference entity are touched.
	 */
	public void addCostDetails(WorkOrder woBean, DataObject dObj) throws Exception {
		if(woBean != null && woBean.getServiceCost() != null && dObj != null && dObj.containsTable("Request_UDF_Attributes")) {
			Row attributeRow = dObj.getFirstRow("Request_UDF_Attributes");
	
			JSONObject attributeJson = new JSONObject(attributeRow.getString("ATTRIBUTE_JSON"));
			Iterator<String> udfFieldsKey = woBean.getUDFFieldSection().keys();
			while(udfFieldsKey.hasNext()) {
				String field = udfFieldsKey.next();
				DynamicField fieldObj = (DynamicField) EntityFields.getFieldByName(APIContext.getAPIRequest().entity, field);
				if("resources".equalsIgnoreCase(fieldObj.getFieldGroup()) && fieldObj.getRefEntityName() != null) {
					// Multiselect and checkbox fields hold a JSONArray of selections. Every other
					// field holds a single JSONObject.
					Boolean multiValueField = fieldObj.getDisplayType().equalsIgnoreCase("multiselect") || fieldObj.getDisplayType().equalsIgnoreCase("checkbox");
					
					if(multiValueField) {
						JSONObject costDetails = attributeJson.optJSONObject(field);
						JSONArray multiSelectedValues = (JSONArray) woBean.getUDFFieldValue(field);
						// When the field has no cost entry, the loop ends before the first item.
						for(int i=0; i<multiSelectedValues.length() && costDetails != null; i++) {
							JSONObject selValue = multiSelectedValues.optJSONObject(i);
							JSONObject costJson = costDetails.optJSONObject(selValue.optString("id"));
							if(costJson!=null && costJson.has("cost")) {
								// The cost is stored as a string formatted by global config,
								// written straight into the bean's own value object.
								selValue.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(costJson.optDouble("cost")));
							}
						}
					} else {
						JSONObject costDetails = attributeJson.optJSONObject(field);
						JSONObject selValue = ((JSONObject) woBean.getUDFFieldValue(field));
						if(costDetails!=null && selValue!=null && costDetails.has(selValue.optString("id"))) {
							JSONObject costJson = costDetails.optJSONObject(selValue.optString("id"));
							if(costJson!=null && costJson.has("cost")) {
								selValue.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(costJson.optDouble("cost")));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the HTML resource table for notifications. It returns "" when HTML notifications are
	 * off, when there is no resources array, or when no resource has an answered question.
	 */
	public String getResourcesSummaryForNotificationOverUDF(Long workOrderId, Long templateId, Double serviceCost, Double totalCost, Boolean showCostDetails, WorkOrder woBean) throws Exception {
		if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
			return "";
		}		
		JSONObject resources = this.getWOResourcesOverBean(workOrderId, templateId, true, woBean, false);
		JSONArray resourcesArray = (JSONArray) resources.opt("resources");
		if (resourcesArray == null) {
			return "";
		}
		String currencySymbol = (new CurrencyUtil()).getBaseCurrencySymbol();
		String userTypeAllowedToView = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
	
		// A null flag is decided by the ServiceCost viewer setting. A true flag still needs a
		// service cost. A false flag stays false.
		if(showCostDetails == null){
			showCostDetails = serviceCost != null && ("Approvers".equals(userTypeAllowedToView) || "Requesters".equals(userTypeAllowedToView));
		} else if(showCostDetails){
			showCostDetails = serviceCost != null;
		}
		
		String resourcesSummary = null;
		for (int i = 0; i < resourcesArray.length(); i++) {
			JSONObject resource = resourcesArray.optJSONObject(i);
			if (JSONObject.NULL.equals(resource)) {
				continue;
			}
			// Every text placed into the HTML is encoded first: titles, descriptions, question
			// names, answers and costs.
			String resourceTitle = IAMEncoder.encodeHTML(resource.optString("title"));
			String resourceDesc = resource.optString("description");
			resourceDesc = resourceDesc==null ? "" : IAMEncoder.encodeHTML(resourceDesc);
			String resourceQuestionsRow = "";
			Double resourceSectionCost = 0D;
			JSONArray questionsArray = resource.optJSONArray("questions");
			if (questionsArray != null) {
				for (int j = 0; j < questionsArray.length(); j++) {
					JSONObject questionObject = questionsArray.optJSONObject(j);
					if (JSONObject.NULL.equals(questionObject)) {
						continue;
					}
					JSONArray selectedOptions = questionObject.optJSONArray("selectedOptions");
					if (selectedOptions == null || selectedOptions.length() <= 0) {
						continue;
					}
					String questionName = IAMEncoder.encodeHTML(questionObject.optString("question"));
					boolean isQuestionCostEnabled = questionObject.optBoolean("isCostEnabled");
					String selectedOptionsRow = "";
					for (int k = 0; k < selectedOptions.length(); k++) {
						String questionType = questionObject.optString("answerType");
						String selectedOptionValue = "";
						String costStr ="-";
						String costColumnData = "";
						// Single Line answers are plain strings and never get a cost cell, so
						// their row has one column.
						if ("Single Line".equals(questionType)) {
							selectedOptionValue = selectedOptions.optString(k);
						} else {
							JSONObject selectedAnswerObj = selectedOptions.optJSONObject(k);
							selectedOptionValue = selectedAnswerObj.optString("value");
							// A JSON null can come back as the text "null", so both that text and
							// Java null are checked.
							if (("null".equals(selectedOptionValue) || selectedOptionValue == null) && ("Radio".equals(questionType) || "Pick List".equals(questionType))) {
								// skip single-choice answers that hold no value
								continue;
							}
							// When referenceBy is anything but "0", the value is an option id and
							// is replaced by that option's name. If no option matches, the id is
							// shown.
							if (!"0".equals(questionObject.optString("referenceBy"))) {
								JSONArray options = questionObject.optJSONArray("options");
								if (options != null) {
									for (int index = 0; index < options.length(); index++) {
										JSONObject option = options.optJSONObject(index);
										if (JSONObject.NULL.equals(option)) {
											continue;
										}
										String optionId = option.optString("id");
										if (optionId != null && optionId.equals(selectedOptionValue)) {
											selectedOptionValue = option.optString("name");
											break;
										}
									}
								}
							}
							if (showCostDetails) {
								if (isQuestionCostEnabled && selectedAnswerObj.has("cost")) {
									costStr = selectedAnswerObj.optString("cost");
									if (costStr != null && !"".equals(costStr)) {
										// Section costs add up. For example, answers costing 10.5
										// and 4.5 give a section total of 15.
										Double cost = Double.parseDouble(costStr);
										costStr = currencySymbol+ServiceDeskUtil.getDouble2DecStr(cost);
										resourceSectionCost += cost;
									}
								}
								costColumnData += "<td style=\"margin: 0;font-weight:bold;color: #333333;width: 30%;font-family: Arial, Helvetica, sans-serif;padding: 5px 0;\" align=\"right\" valign=\"bottom\">"
										+ IAMEncoder.encodeHTML(costStr) + "</td>";
							}
						}
						selectedOptionValue = IAMEncoder.encodeHTML(selectedOptionValue);
						selectedOptionsRow += "<tr><td align=\"right\" style=\"padding: 5px 0;width: 70%;font-family: Arial, Helvetica, sans-serif;\">"
								+ selectedOptionValue + "</td>" + costColumnData + "</tr>";
					}
					// A question appears only if at least one of its options produced a row.
					if (!"".equals(selectedOptionsRow)) {
						resourceQuestionsRow += "<tr><td style=\"border-collapse: collapse;padding: 15px 20px;border-bottom: 1px solid #bbbbbb;font-weight: bold;color:#333333;\" valign=\"top\" width=\"50%\"> "+questionName+" </td>";
						resourceQuestionsRow += "<td  style=\"width:50%;border-collapse: collapse;padding: 15px 20px;border-bottom: 1px solid #bbbbbb\">";
						resourceQuestionsRow += "<table width=\"100%\">" + selectedOptionsRow + "</table></td></tr>";
					}
				}
			}
			// A resource with no answered questions gets no header at all.
			if("".equals(resourceQuestionsRow)) {
				continue;
			}
			String resourceSection = "<thead><tr><th width='100%' colspan='3' style='font-family: Arial, Helvetica, sans-serif;font-size:18px;border-collapse: collapse;padding: 15px 20px;background: #f5f5f5;border-bottom: 1px solid #bbbbbb;text-align: left; white-space: normal;'>";
			resourceSection+=resourceTitle+"<span style=\"font-weight: normal;margin-left: 20px;font-size: 17px;display: inline-block;\">";
			if(resourceSectionCost>0 && showCostDetails){
				resourceSection+="Total Cost :" + currencySymbol+ServiceDeskUtil.getDouble2DecStr(resourceSectionCost);
			} 
			resourceSection+="</span> <p style=\"font-weight: normal;margin: 0px;padding-top: 10px;color: #777777;font-size: 13px;\">"+resourceDesc+"</p></th></tr></thead> <tbody>";
			resourceSection+=resourceQuestionsRow+"</tbody>";
			// Table header
			if (resourcesSummary == null) {
				resourcesSummary = "<br><table cellpadding=\"5\" cellspacing=\"0\" border=\"0\" width=\"100%\" style=\"border: 1px solid #bbbbbb;font-family: Arial, Helvetica, sans-serif;\">";
			}
			resourcesSummary += resourceSection;
		}
		if (resourcesSummary == null) {
			resourcesSummary = "";
		} else { // Table end
			resourcesSummary += "</table>"; 
			// The grand total comes from the totalCost argument, not from the section sums.
			if (totalCost != null && totalCost > 0 && showCostDetails) {
				resourcesSummary += "<table style=\"font-family: Arial, Helvetica, sans-serif ;padding: 0 20px\" width=\"100%\"><tbody><tr><td style=\"border-collapse: collapse;padding: 15px 10px;\"></td>";
				resourcesSummary += "<td style=\"border-collapse: collapse;padding: 15px 10px;font-weight: bold;width: 60%;font-family: Arial, Helvetica, sans-serif;font-size: 16px;\" align=\"right\">";
				resourcesSummary += "Total Cost: </td> <td style=\"font-weight: bold;width: 14%;;font-family: Arial, Helvetica, sans-serif;font-size: 16px;\" align=\"right\">"+currencySymbol+ServiceDeskUtil.getDouble2DecStr(totalCost)+"</td></tr></tbody></table>";
			}
		}
		return resourcesSummary;
	}
	
	//WO Resource
	
	public JSONObject getWOResourcesOverBean(Long workOrderId, Long templateId, boolean forDetails , WorkOrder woBean, boolean scheduleRequest) throws Exception {
		JSONObject catResJson = new JSONObject();
		catResJson.put("serviceid", templateId);
		ArrayList resList = new ArrayList(4);
		JSONObject udfJson = woBean.getUDFFieldSection();
		DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, false);
		if(crDO.containsTable("ResourceTemplateMapping")){
			Iterator iter = crDO.getRows("ResourceTemplateMapping");
			//iterate through Templates
			while(iter.hasNext()){
				Row resTemplateRow = (Row)iter.next();
				Integer resOrder = (Integer) resTemplateRow.get("RESOURCE_ORDER");
				Integer resColumn = (Integer) resTemplateRow.get("RESOURCE_COLUMN");
				Long resid = (Long)resTemplateRow.get("RESOURCEID");
				DataObject resDO = ResourceQuestionUtil.getInstance().getServiceResourcesDO();
				Row resRow = resDO.getRow("CatalogResource",new Criteria(Column.getColumn("CatalogResource", "UID"), resid, 0));
				String title = (String) resRow.get("TITLE");
				String description = (String) resRow.get("DESCRIPTION");
				Boolean isExpendable = (Boolean) resRow.get("IS_EXPENDABLE");
				Boolean fixed = (Boolean) resRow.get("FIXED");
				Boolean optional = (Boolean) resRow.get("IS_OPTIONAL");
				ArrayList qList = new ArrayList(4);
				// Fixed resources are added with an empty question list.
				if(fixed != true )
				{
					DataObject qDO = null;
					Criteria q_crit = null;

					// Questions are read from crDO, filtered by this resource, when crDO already
					// holds Resource_Question. Otherwise they are loaded for this resource alone.
					if (!crDO.containsTable("Resource_Question")) {
						qDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resid);
					} else {
						qDO = crDO;
						q_crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resid, 0);
					}

					Iterator qiter = qDO.getRows("Resource_Question", q_crit);

					if (!qiter.hasNext()) {
						logger.log(Level.INFO, "Questions is Empty for Resource : {0}", title);
						// A non-fixed resource with no questions is left out of the result, while
						// fixed ones are kept.
						continue;
					}
					{
						while (qiter.hasNext()) {
							Row quesRow = (Row) qiter.next();
							JSONArray selectedOptions = new JSONArray();
							Long qid = (Long) quesRow.get("QUESTIONID");
							JSONObject qJson = ServiceCatalogUtil.getInstance().getQuestionDetails(qid, true);
							qJson.put("quescolumn", (Integer) quesRow.get("QUESTION_COLUMN"));
							qJson.put("quesorder", (Integer) quesRow.get("QUESTION_ORDER"));
							String apiKey = qJson.getString("fieldName");
							// Questions missing from the UDF section or set to null still appear,
							// with an empty selectedOptions. The notification summary then skips
							// them.
							if (udfJson.has(apiKey) && !JSONObject.NULL.equals(udfJson.opt(apiKey))) {
								String answerType = qJson.getString("answerType");
								
								if("Single Line".equalsIgnoreCase(answerType)) {
									selectedOptions.put(udfJson.optString(apiKey));
								} else if("Pick List".equalsIgnoreCase(answerType) || "Radio".equalsIgnoreCase(answerType)) {
									JSONObject fieldJson =  udfJson.optJSONObject(apiKey);
									JSONObject selectOptionObj = new JSONObject();
									selectOptionObj.put("value", fieldJson.optString("name"));
									// Cost is copied only when this is not a scheduled request.
									if(!scheduleRequest && fieldJson.has("cost")) {
										selectOptionObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(fieldJson.optDouble("cost")));
									}
									selectedOptions.put(selectOptionObj);
								} else {
									// multi-value fields
									JSONArray fieldArr =  udfJson.optJSONArray(apiKey);
									for(int i=0; i<fieldArr.length(); i++) {
										JSONObject fieldJson = fieldArr.optJSONObject(i);
										if(!JSONObject.NULL.equals(fieldJson)) {
											JSONObject selectOptionObj = new JSONObject();
											selectOptionObj.put("value", fieldJson.optString("name"));
											if(!scheduleRequest && fieldJson.has("cost")) {
												selectOptionObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(fieldJson.optDouble("cost")));
											}
											selectedOptions.put(selectOptionObj);
										}
									}
								}
							}
							qJson.put("selectedOptions", selectedOptions);
							qList.add(qJson);
						}
					}
				}
				JSONObject resJson = new JSONObject();
				resJson.put("id", resid);
				resJson.put("title",title);
				resJson.put("description",description);
				resJson.put("rescolumn",resColumn);
				resJson.put("resorder",resOrder);
				resJson.put("isexpendable",isExpendable);
				resJson.put("fixed",fixed);
				resJson.put("optional",optional);
				resJson.put("questions",qList);
				resJson.put("workOrderId", workOrderId);
				resList.add(resJson);
				
			}
		}
		catResJson.put("resources", resList);
		catResJson.put("details", forDetails);
		logger.log(Level.FINE, "getServiceResources JSON data : \n"+catResJson.toString(2));
		return catResJson;
	}

	/**
	 * For every IT portal, sets API_NAME on the request category's ColumnAliases rows that have
	 * none. The new name is the field type's API name, an underscore and the row id, so row 42
	 * gets "<type api name>_42". Afterwards it marks the job done in GlobalConfig and refreshes
	 * the UDF count. Any exception is logged and not rethrown. If it happens before the
	 * GlobalConfig update, the completion flag stays unset.
	 */
	public void updateAPINameForDefaultUDFColumns() throws Exception {
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		logger.log(Level.INFO, "Going to update API name for default udf columns");

		try {
			Long categoryId = null;
			Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
			for(Object helpDeskID : helpdeskDetails.keySet()){
				logger.log(Level.INFO, "Started for portal : {0}", new Object[]{helpDeskID});
				// Switching the helpdesk id scopes the following queries to this portal. The
				// caller's id is put back in finally.
				MDHThreadLocal.setHelpdeskId((Long) helpDeskID);
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_GROUP"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));
				sql.addJoin(new Join("ColumnAliases", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
				// Only rows whose API_NAME is null in the "request" category are selected.
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), null, 0);
				crit = crit.and(new Criteria(Column.getColumn("EntityCategories", "NAME"), "request", 0));
				sql.setCriteria(crit);
				DataObject columnAliasesDO = DataAccessUtil.getInstance().get(sql);

				if (columnAliasesDO.containsTable("ColumnAliases")) {
					Iterator itr = columnAliasesDO.getRows("ColumnAliases");
					while (itr.hasNext()) {
						Row columnAliasRow = (Row) itr.next();
						String fieldStr = columnAliasRow.getString("FIELD_TYPE");
						categoryId = columnAliasRow.getLong("CATEGORY_ID");
						CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldStr);
						columnAliasRow.set("API_NAME", fieldType.getApiName() + "_" + columnAliasRow.getLong("COLUMNALIASESID"));
						columnAliasesDO.updateRow(columnAliasRow);
					}
					// Saves all rows changed for this portal in one update.
					DataAccessUtil.getInstance().update(columnAliasesDO);
				}
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_UDF_Default_Column_Handling", 0);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", 0));
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("PARAMVALUE", "true");
			DataAccessUtil.getInstance().update(updateQuery);
			logger.log(Level.INFO, "Global config update successful");
			// categoryId is the value from the last row read across all portals, or null if no row
			// was found.
			AdditionalFieldUtil.udfFieldsCountUpdate(categoryId,null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating API name for default columns");
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}
	}
}
