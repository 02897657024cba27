/*
 * Lists a field's allowed records through ListResponse, with the field name as the response key;
 * getAllowedValuesAsJSON gives just that array under the key, leaving out list_info and
 * response_status.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Answer of an allowed-values call: the records a field may take, listed under the field's name.
 */
public class AllowedValues extends ListResponse
{
	public AllowedValues(String fieldName, JSONArray values, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows)
	{
		super(fieldName, values, listInfo, messages, rowCount, hasMoreRows);
	}

	/**
	 * {"<field>": [allowed records]}.
	 */
	public JSONObject getAllowedValuesAsJSON()
	{
		JSONObject json = new JSONObject();
		json.put(getResponseKey(), getList());
		return json;
	}
}
