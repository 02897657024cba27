/*
 * Holds a page of records with its paging details and renders them in the list layout instead of
 * its parent's per-record layout. The records are kept both as the JSONArray and, through setData,
 * as an array of the same objects, so the parent's removeInternalFields changes exactly the
 * objects the list JSON writes.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Answer of a list call: {"<plural>": [...], "list_info": {...}, "response_status": {...}}. Its
 * data is the array of records.
 */
public class ListResponse extends EntityOrRelationshipResponse
{
	private JSONArray list;
	private ListInfo listInfo;
	private int rowCount;
	private boolean hasMoreRows;
	private Long totalCount;

	public ListResponse()
	{
		// An empty list with no name, list info or messages.
		this(null, new JSONArray(), null, new EntityMessages(), 0, false);
	}

	public ListResponse(String name, JSONArray list, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows)
	{
		// The one name serves as both the single and the plural key.
		super(name, name);
		this.list = list != null ? list : new JSONArray();
		this.listInfo = listInfo;
		this.rowCount = rowCount;
		this.hasMoreRows = hasMoreRows;
		addMessages(messages);
		Object[] items = new Object[this.list.length()];
		for(int i = 0; i < items.length; i++)
		{
			items[i] = this.list.get(i);
		}
		setData(toJSONObjectArray(items));
	}

	private static Object toJSONObjectArray(Object[] items)
	{
		// Returns a JSONObject[] when every item is an object, else the items unchanged; either
		// way the parent sees an Object[] and treats the data as several records.
		for(Object item : items)
		{
			if(!(item instanceof JSONObject))
			{
				return items;
			}
		}
		JSONObject[] objects = new JSONObject[items.length];
		for(int i = 0; i < items.length; i++)
		{
			objects[i] = (JSONObject) items[i];
		}
		return objects;
	}

	public JSONArray getList()
	{
		return list;
	}

	public ListInfo getListInfo()
	{
		return listInfo;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public boolean hasMoreRows()
	{
		return hasMoreRows;
	}

	public void setTotalCount(Long totalCount)
	{
		this.totalCount = totalCount;
	}

	@Override
	protected JSONObject buildResultJSON(EntityOperation operation)
	{
		JSONObject json = new JSONObject();
		json.put(getResponseKey(), list);
		JSONObject listInfoJSON = new JSONObject();
		if(listInfo != null)
		{
			listInfoJSON.put("start_index", listInfo.getStartIndex());
			// row_count echoes the count passed to the constructor, while start_index comes from
			// the request's list_info.
			listInfoJSON.put("row_count", rowCount);
			if(listInfo.getSortField() != null)
			{
				listInfoJSON.put("sort_field", listInfo.getSortField());
				listInfoJSON.put("sort_order", listInfo.isAscending() ? "asc" : "desc");
			}
			if(listInfo.getSearchFields() != null)
			{
				listInfoJSON.put("search_fields", listInfo.getSearchFields());
			}
			if(listInfo.getListInfo() != null && listInfo.getListInfo().has("filter_by"))
			{
				listInfoJSON.put("filter_by", listInfo.getListInfo().get("filter_by"));
			}
		}
		else
		{
			listInfoJSON.put("row_count", rowCount);
		}
		// has_more_rows is always written; total_count only when setTotalCount was given a value.
		listInfoJSON.put("has_more_rows", hasMoreRows);
		if(totalCount != null)
		{
			listInfoJSON.put("total_count", totalCount);
		}
		json.put("list_info", listInfoJSON);
		json.put("response_status", getResponseStatus());
		return json;
	}
}
