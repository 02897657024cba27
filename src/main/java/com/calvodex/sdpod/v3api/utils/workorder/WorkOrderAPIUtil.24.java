package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName()); //NO I18N
	/**
	* Merges the udf fields and the resource question fields of the input into a single udf_fields object
	* in the new format, and removes the resources object.
	* @param inputJSON request json (may be wrapped in approval_level and/or request)
	**/
	public void transformToNewUDFFormat(JSONObject inputJSON) throws Exception
	{
		JSONObject newUDFJSON = new JSONObject();
		// The approval_level and then request wrappers are stepped into only when they hold an
		// object. Otherwise the outer JSON is used as the form.
		JSONObject oldFormJSON = inputJSON.has("approval_level") && inputJSON.opt("approval_level") instanceof JSONObject ? inputJSON.getJSONObject("approval_level") : inputJSON;
		oldFormJSON = oldFormJSON.has("request") && oldFormJSON.opt("request") instanceof JSONObject ? oldFormJSON.getJSONObject("request") : oldFormJSON;
		try
		{
			if (oldFormJSON != null && oldFormJSON.has("udf_fields") && !oldFormJSON.isNull("udf_fields") && oldFormJSON.getJSONObject("udf_fields").length() > 0)
			{
				JSONObject udfFields = oldFormJSON.optJSONObject("udf_fields");
				for (Iterator iter = udfFields.keys(); iter.hasNext();)
				{
					String udfKey = (String)iter.next();
					// A pick value given as a plain string is wrapped as {"name": value}. An
					// object is passed through unchanged.
					if (udfKey.contains("udf_pick_") && !JSONObject.NULL.equals(udfFields.opt(udfKey)))
					{
						if(udfFields.opt(udfKey) instanceof JSONObject)
						{
							newUDFJSON.put(udfKey, udfFields.optJSONObject(udfKey));
						}
						else
						{
							String udfValue = udfFields.optString(udfKey);
							newUDFJSON.put(udfKey, new JSONObject().put("name", udfValue));
						}
					}
					else if (udfKey.contains("udf_multiselect_")  && !JSONObject.NULL.equals(udfFields.opt(udfKey)))
					{
						// The input array is changed in place. Entries that are not objects become
						// {"name": value}, while object entries are kept.
						JSONArray multiSelectFields = udfFields.getJSONArray(udfKey);
						for (int i =0; i < multiSelectFields.length(); i++)
						{
							if (!(multiSelectFields.opt(i) instanceof JSONObject))
							{
								String udfValue = multiSelectFields.optString(i);
								multiSelectFields.put(i, new JSONObject().put("name", udfValue));
							}
						}
						newUDFJSON.put(udfKey, multiSelectFields);
					}
					else
					{
						newUDFJSON.put(udfKey, (Object)udfFields.opt(udfKey));
					}
				}
			}
			if (oldFormJSON.has("resources") && !oldFormJSON.isNull("resources"))
			{
				JSONObject resources = oldFormJSON.optJSONObject("resources");
				for (Iterator iter=resources.keys(); iter.hasNext();)
				{
					String resourceKey = (String)iter.next();
					if(!resources.isNull(resourceKey))
					{
						JSONObject resourceFields = resources.getJSONObject(resourceKey);
						for (Iterator iter2 = resourceFields.keys(); iter2.hasNext();) //Question iterations
						{
							String questionKey = (String)iter2.next();
							// Question keys are looked up in the two-way mapping. A null result
							// means the question has no counterpart.
							String newQuestionKey = getTransformedQstnAPIKey(questionKey);
							
							DynamicField fieldObj = newQuestionKey ==null ? null : (DynamicField)EntityFields.getFieldByName(Entity.getByName("request"), newQuestionKey);
							// Only mapped questions whose field has no reference entity, or
							// references request_option, are reshaped. All other questions are
							// copied as they are, under the mapped key if there is one, else the
							// original key.
							if (newQuestionKey != null && (fieldObj == null  || fieldObj.getRefEntityName() == null || "request_option".equals(fieldObj.getRefEntityName()) ))
							{
								// Text questions carry their answer under "value", and only that
								// string is kept.
								if(questionKey.contains("qstn_text_") && resourceFields.opt(questionKey) instanceof JSONObject)
								{
									String questionValue = resourceFields.getJSONObject(questionKey).optString("value");
									newUDFJSON.put(newQuestionKey, questionValue);
								}
								else if(resourceFields.opt(questionKey) instanceof JSONObject)
								{
									String questionValue = resourceFields.getJSONObject(questionKey).optString("name");
									newUDFJSON.put(newQuestionKey, new JSONObject().put("name", questionValue));
								}
								else if(resourceFields.opt(questionKey) instanceof JSONArray)
								{
									JSONArray multiSelectValues = new JSONArray();
									for(int i =0; i < resourceFields.optJSONArray(questionKey).length(); i++)
									{
										// Each multi-select entry must be an object. Only its name
										// is carried over.
										multiSelectValues.put(new JSONObject().put("name", resourceFields.getJSONArray(questionKey).getJSONObject(i).optString("name")));
									}
									newUDFJSON.put(newQuestionKey, multiSelectValues);
								}
								else
								{
									newUDFJSON.put(newQuestionKey, (Object)resourceFields.opt(questionKey));
								}
							}
							else
							{
								newUDFJSON.put(newQuestionKey == null ? questionKey : newQuestionKey, (Object)resourceFields.opt(questionKey));
							}
						}
					}
				}
			}
			// The resources object is always removed once it has been read, even when nothing was
			// merged from it.
			oldFormJSON.remove("resources");
			// udf_fields is replaced only when something was collected. Otherwise the input's
			// udf_fields stays as it is.
			if (oldFormJSON != null && newUDFJSON.length() > 0)
			{
				oldFormJSON.put("udf_fields", newUDFJSON);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred while transforming udf and resource fields to new format"); //NO I18N
			e.printStackTrace();
			// The error is rethrown after logging. Multi-select arrays of the input may already
			// have been changed by then.
			throw  e;
		}
		
	}

	   /**
	    * Converts the udf fields of the output back to the old format, separating the resource question
	    * fields into a resources object for catalog templates.
	    * @param outputJSON output json (may be wrapped in approval_level, request and/or initialObj)
	    */
	    public void transformToOldUdfFormat(JSONObject outputJSON) throws Exception
	    {
	        JSONObject oldFormUDFFields = new JSONObject();
	        JSONObject oldFormResourcesFields = new JSONObject();;
			JSONObject newFormJSON = null;
			newFormJSON = outputJSON.has("approval_level") && outputJSON.opt("approval_level") instanceof JSONObject ? outputJSON.getJSONObject("approval_level") : outputJSON;
			newFormJSON = newFormJSON.has("request") && newFormJSON.opt("request") instanceof JSONObject ? newFormJSON.getJSONObject("request") : newFormJSON;
			newFormJSON = newFormJSON.has("initialObj") && newFormJSON.opt("initialObj") instanceof JSONObject ? newFormJSON.getJSONObject("initialObj") : newFormJSON;
	        try
			{
				// The template id is read as a string and parsed into a Long. Without a template,
				// resource fields cannot be resolved and the conversion below is skipped.
				Long templateId = newFormJSON.opt("template") instanceof JSONObject && !newFormJSON.getJSONObject("template").isNull("id") ? Long.valueOf((String) newFormJSON.getJSONObject("template").opt("id")) : null;
				if (newFormJSON != null && newFormJSON.has("udf_fields") && !newFormJSON.isNull("udf_fields") && newFormJSON.getJSONObject("udf_fields").length() > 0 && templateId != null)
				{
					JSONObject newFormUDFFields = newFormJSON.optJSONObject("udf_fields");
					for (Iterator iter = newFormUDFFields.keys(); iter.hasNext(); )
					{
						String udfKey = (String) iter.next();
						DynamicField fieldObj = (DynamicField)EntityFields.getFieldByName(Entity.getByName("request"), udfKey);
						// Fields in the "resources" group go into a per-resource object keyed
						// "res_" plus the resource id for this template and field.
						if (fieldObj !=null && fieldObj.getFieldGroup() !=null && "resources".equalsIgnoreCase(fieldObj.getFieldGroup()))
						{
							String resourceKey = "res_" + ServiceCatalogUtil.getInstance().getResourceId(templateId, fieldObj.getId()); //NO I18N
							String oldQuestionKey = getTransformedQstnAPIKey(udfKey);
							// The resource bucket is created before its value is known. A branch
							// may end up writing to udf_fields instead, so empty buckets are
							// removed further down.
							if (!oldFormResourcesFields.has(resourceKey))
							{
								oldFormResourcesFields.put(resourceKey, new JSONObject());
							}
							// Single-line resource answers are wrapped as {"value": v} under the
							// old question key.
							if (udfKey.contains("udf_sline_") && oldQuestionKey != null) //NO I18N
							{
								oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, new JSONObject().put("value", newFormUDFFields.get(udfKey) == null ? JSONObject.NULL : (Object) newFormUDFFields.get(udfKey)));
							}
							else if (udfKey.contains("udf_pick_") && !JSONObject.NULL.equals(newFormUDFFields.opt(udfKey)) && oldQuestionKey != null) //NO I18N
							{
								JSONObject optionJSON = newFormUDFFields.getJSONObject(udfKey);
								if (optionJSON.has("name") && !optionJSON.isNull("name"))
								{
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, removeAdditionalKeysInObj(newFormUDFFields.opt(udfKey)));
								}
								else if (optionJSON.has("id") && !optionJSON.isNull("id"))
								{
									// The name is filled in from the referenced entity, or from
									// the request_option options when that is the reference. The
									// option object from the input is changed in place.
									String name = !"request_option".equals(fieldObj.getRefEntityName()) ? WorkflowSDPODAPIUtil.getRefEntityPartialData(Entity.getByName(fieldObj.getRefEntityName()), Long.valueOf(optionJSON.optLong("id"))).optString("name") : AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id"))).optString("name");
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, removeAdditionalKeysInObj(newFormUDFFields.optJSONObject(udfKey).put("name", name))); //NO I18N
								}
								else
								{
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, (Object) newFormUDFFields.opt(udfKey));
								}
							}
							else if (udfKey.contains("udf_multiselect_") && !JSONObject.NULL.equals(newFormUDFFields.opt(udfKey)) && newFormUDFFields.getJSONArray(udfKey).length() > 0 && oldQuestionKey != null)
							{
								JSONArray modifiedOptions = new JSONArray();
								for (int i = 0; i < newFormUDFFields.getJSONArray(udfKey).length(); i++)
								{
									JSONObject optionJSON = newFormUDFFields.getJSONArray(udfKey).getJSONObject(i);
									if (optionJSON.has("name") && !optionJSON.isNull("name"))
									{
										modifiedOptions.put(removeAdditionalKeysInObj(optionJSON));
									}
									else if (optionJSON.has("id") && !optionJSON.isNull("id"))
									{
										String name = !"request_option".equals(fieldObj.getRefEntityName()) ? WorkflowSDPODAPIUtil.getRefEntityPartialData(Entity.getByName(fieldObj.getRefEntityName()), Long.valueOf(optionJSON.optLong("id"))).optString("name") : AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id"))).optString("name");
										modifiedOptions.put(removeAdditionalKeysInObj(optionJSON.put("name", name))); //NO I18N
									}
									else
									{
										modifiedOptions.put(optionJSON);
									}
								}
								// An empty option list is not written for the question.
								if (modifiedOptions.length() > 0)
								{
									oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, modifiedOptions);
								}
							}
							else if (oldQuestionKey != null)
							{
								oldFormResourcesFields.getJSONObject(resourceKey).put(oldQuestionKey, (Object) newFormUDFFields.opt(udfKey));
							}
							else if (udfKey.contains("udf_sline_"))
							{
								oldFormUDFFields.put(udfKey, new JSONObject().put("value", newFormUDFFields.opt(udfKey) == null ? JSONObject.NULL : (Object) newFormUDFFields.opt(udfKey)));
							}
							else if (newFormUDFFields.opt(udfKey) instanceof JSONObject)
							{
								oldFormUDFFields.put(udfKey, removeAdditionalKeysInObj(newFormUDFFields.getJSONObject(udfKey)));
							}
							else if (newFormUDFFields.opt(udfKey) instanceof JSONArray)
							{
								JSONArray jsonArray = new JSONArray();
								int arrLength = newFormUDFFields.getJSONArray(udfKey).length();
								for (int index = 0; index < arrLength; index++)
								{
									jsonArray.put(newFormUDFFields.getJSONArray(udfKey).opt(index) == null ? JSONObject.NULL : removeAdditionalKeysInObj(newFormUDFFields.getJSONArray(udfKey).getJSONObject(index)));
								}
								oldFormUDFFields.put(udfKey, jsonArray);
							}
							else
							{
								oldFormUDFFields.put(udfKey, (Object) newFormUDFFields.opt(udfKey));
							}
							if (oldFormResourcesFields.opt(resourceKey) instanceof JSONObject && oldFormResourcesFields.getJSONObject(resourceKey).isEmpty()) //To handle empty JSONObject
							{
								oldFormResourcesFields.remove(resourceKey);
							}
						}
						else if (udfKey.contains("udf_pick_") && !newFormUDFFields.isNull(udfKey))
						{
							JSONObject optionJSON = newFormUDFFields.getJSONObject(udfKey);
							if (optionJSON.has("name") && !optionJSON.isNull("name"))
							{
								oldFormUDFFields.put(udfKey, optionJSON.optString("name"));
							}
							else if (optionJSON.has("id") && !optionJSON.isNull("id") )
							{
								String name = AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), optionJSON.optLong("id")).optString("name");
								oldFormUDFFields.put(udfKey, name); //NO I18N
							}
						}
						else if (udfKey.contains("udf_multiselect") && !newFormUDFFields.isNull(udfKey) && newFormUDFFields.getJSONArray(udfKey).length() >0)
						{
							JSONArray modifiedOptions = new JSONArray();
							for (int i =0; i < newFormUDFFields.getJSONArray(udfKey).length(); i++)
							{
								JSONObject optionJSON = newFormUDFFields.getJSONArray(udfKey).getJSONObject(i);
								// Options with neither name nor id are dropped. If none are left,
								// the field is left out.
								if (optionJSON.has("name") && !optionJSON.isNull("name"))
								{
									modifiedOptions.put(optionJSON.optString("name"));
								}
								else if (optionJSON.has("id") && !optionJSON.isNull("id") )
								{
									modifiedOptions.put(AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), Long.valueOf(optionJSON.optLong("id")) ).optString("name")); //NO I18N
								}
							}
							if (modifiedOptions.length() > 0)
							{
								oldFormUDFFields.put(udfKey, modifiedOptions);
							}
						}
						else
						{
							oldFormUDFFields.put(udfKey,(Object)newFormUDFFields.opt(udfKey));
						}
					}
					// The new-format udf_fields is removed here and written again below in the old
					// format.
					newFormJSON.remove("udf_fields");
				}
				// The resources object is written only for catalog templates.
				if (templateId != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId))
				{
					newFormJSON.put("resources", oldFormResourcesFields);
				}
				newFormJSON.put("udf_fields", oldFormUDFFields);
			}
	        catch (Exception e)
	        {
	            logger.log(Level.SEVERE,"Exception occurred while separating new udf fields to old format (separating udf and resource fields)"); //NO I18N
				e.printStackTrace();
	            throw  e;
	        }
	    }
	/**
	 * Maps a question key to its counterpart (api key to old question key and back), using a cached mapping.
	 * @param apiKey previous or modified apiKey
	 * @return mapped key, or null if none is found
	 **/
	public String getTransformedQstnAPIKey(String apiKey) throws Exception
	{
		// The cached map holds both directions (API key to old question key and back), so one
		// lookup serves either conversion.
		HashMap<String,String> questionKeyMapping = (HashMap<String,String>)CacheUtil.getFromCache("RES_QUESTIONS_API_KEY_MAPPING"); //NO I18N
		if(questionKeyMapping == null)
		{
			int startIndex = 1, splitCount = 500;
			List tableNames = new ArrayList();
			tableNames.add("QuestionKeyToColumnAliases"); //NO I18N
			questionKeyMapping= new HashMap(); 
			SelectQuery mappingSql =  new SelectQueryImpl(Table.getTable("QuestionKeyToColumnAliases")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "COLUMNALIASESID")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONID")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "API_KEY")); //NO I18N
			mappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONKEY")); //NO I18N
			mappingSql.addSortColumn(new SortColumn(Column.getColumn("QuestionKeyToColumnAliases", "COLUMNALIASESID"), true)); //NO I18N
			DataAccessUtil.setRangeWithSort(mappingSql, new Range(startIndex, splitCount));
			DataObject mappingDO = DataAccessUtil.getInstance().get(mappingSql);
			// Pages of 500 rows are read, ordered by COLUMNALIASESID so the pages follow a fixed
			// order. The loop ends on the first page that returns no rows, e.g. start indexes 1,
			// 501, 1001 and so on.
			while(mappingDO.containsTable("QuestionKeyToColumnAliases"))
			{
				for (Iterator iter=mappingDO.getRows("QuestionKeyToColumnAliases"); iter.hasNext();) //NO I18N
				{
					Row mappingRow = (Row)iter.next();
					// Rows missing either key are skipped, so the map only ever pairs two non-null
					// strings.
					if(mappingRow.get("API_KEY") != null && mappingRow.get("OLD_QUESTIONKEY") != null)
					{
						questionKeyMapping.put(mappingRow.getString("API_KEY"), mappingRow.getString("OLD_QUESTIONKEY") ); //NO I18N
						questionKeyMapping.put(mappingRow.getString("OLD_QUESTIONKEY"), mappingRow.getString("API_KEY") ); //NO I18N
                    }
				}
				startIndex = startIndex + splitCount;
				DataAccessUtil.setRangeWithSort(mappingSql, new Range(startIndex, splitCount));
				mappingDO = DataAccessUtil.getInstance().get(mappingSql);
			}
			// An empty mapping is not cached, so when the table has no usable rows every call
			// queries it again and returns null.
			if(questionKeyMapping.size() > 0)
			{
				CacheUtil.addToCache("RES_QUESTIONS_API_KEY_MAPPING", questionKeyMapping, tableNames); //NO I18N
			}
		}
		return questionKeyMapping.size() >0 ? questionKeyMapping.get(apiKey) : null;
	}
	
	public Object removeAdditionalKeysInObj(Object obj) throws Exception
	{
		// Keys are kept by a substring test against this comma-joined string, so any key that
		// appears inside it is kept, not only the three names.
		String requiredKeys = "name,id,cost"; //NO I18N
		if (obj instanceof JSONObject)
		{
			JSONObject jsonObj = (JSONObject)obj;
			for (Iterator iter = jsonObj.keys(); iter.hasNext();)
			{
				String key = (String)iter.next();
				if (!requiredKeys.contains(key))
				{
					iter.remove();
				}
			}
			if (jsonObj.has("cost"))
			{
				// Cost is rewritten as a string formatted per the global config. A cost that is
				// not numeric is formatted from 0.0.
				jsonObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(jsonObj.optDouble("cost", 0.0)));
			}
		}
		else if (obj instanceof JSONArray)
		{
			JSONArray jsonArr = (JSONArray)obj;
			int arrayLength = jsonArr.length();
			// Array elements are cleaned in place, and the same object is returned so calls can be
			// nested.
			for (int index =0; index < arrayLength; index++)
			{
				removeAdditionalKeysInObj(jsonArr.get(index));
			}
		}
		return obj;
	}

    public Long getCurrentVersionID(Long operationalHourId) throws Exception
    {
        SelectQuery versionQuery = new SelectQueryImpl(new Table("OperationalHourVersions","OperationalHourVersions"));

        Column versionId = Column.getColumn("OperationalHourVersions","VERSIONID");

        versionQuery.addSelectColumn(versionId);

        Column col = Column.getColumn("OperationalHourVersions","OPERATIONALHOURSDEFID");

        Criteria oHIdCriteria = new Criteria(col,operationalHourId,0);

        Column isCurrentVersion = Column.getColumn("OperationalHourVersions","IS_CURRENT_VERSION");

        Criteria versionCriteria = new Criteria(isCurrentVersion, true,0);

        versionQuery.setCriteria(oHIdCriteria.and(versionCriteria));

        DataObject versionDo = DataAccessUtil.getInstance().get(versionQuery);

        // The first row matching the operational hour and the current-version flag is used.
        Row row = versionDo.getRow("OperationalHourVersions");

        return row.getLong("VERSIONID");
    }

}
