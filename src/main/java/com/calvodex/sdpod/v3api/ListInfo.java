/*
 * Parses a list_info object once, in the constructor, into paging, sorting, field lists, search
 * inputs and a search rule, keeping the raw JSON for filter_by and for echoing back. Values are
 * clamped so that callers see a start index of at least 1 and a row count from 1 to 100. Setters
 * let handlers override the sort, row count, required fields and search rule after parsing; those
 * changes do not touch the raw JSON.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * The list_info of a list call: paging (start_index, row_count), sorting (sort_field,
 * sort_order), filter_by, search_fields, search_criteria, search_string, fields_required,
 * group_by and get_total_count.
 */
public class ListInfo
{
	/**
	 * Rows used when row_count is missing, zero or negative, and the cap for any larger request.
	 */
	public static final int DEFAULT_ROW_COUNT = 10;
	public static final int MAX_ROW_COUNT = 100;

	private JSONObject listInfo;
	private int startIndex = 1;
	private int rowCount = DEFAULT_ROW_COUNT;
	private String sortField;
	private boolean ascending = true;
	private boolean getTotalCount;
	private List<String> requiredFields;
	private List<String> groupByFields;
	private List<SearchInput> searchInput;
	private JSONObject searchFields;
	private Rule searchRule;
	private Object allowedValuesInfo;

	/**
	 * One search_fields entry: the field (possibly a path such as "status.name") and its value;
	 * an object value is kept as the referred-entity search.
	 */
	public static class SearchInput
	{
		private final String fieldName;
		private final Object value;

		public SearchInput(String fieldName, Object value)
		{
			this.fieldName = fieldName;
			this.value = value;
		}

		public String getFieldName()
		{
			return fieldName;
		}

		public String getFieldValue()
		{
			// JSON null and a missing value both read as null; any other value is turned into
			// text.
			return value == null || value == JSONObject.NULL ? null : value.toString();
		}

		/**
		 * The object given as the value (a search on the referred entity's fields), or null
		 * when the value is plain.
		 */
		public JSONObject getRefEntitySearch()
		{
			return value instanceof JSONObject ? (JSONObject) value : null;
		}
	}

	public ListInfo()
	{
		this.listInfo = new JSONObject();
	}

	public ListInfo(JSONObject listInfo)
	{
		this.listInfo = listInfo != null ? listInfo : new JSONObject();
		JSONObject info = this.listInfo;
		// A start_index below 1, such as 0 or -5, becomes 1.
		startIndex = Math.max(1, info.optInt("start_index", 1));
		// page is used only when start_index is absent. Example: page 3 with row_count 20 gives
		// start index (3 - 1) * 20 + 1 = 41.
		if(info.has("page") && !info.has("start_index"))
		{
			int page = Math.max(1, info.optInt("page", 1));
			startIndex = (page - 1) * Math.max(1, info.optInt("row_count", DEFAULT_ROW_COUNT)) + 1;
		}
		// Example: 0 gives 10, 250 gives 100, and 25 stays 25.
		rowCount = info.optInt("row_count", DEFAULT_ROW_COUNT);
		if(rowCount <= 0)
		{
			rowCount = DEFAULT_ROW_COUNT;
		}
		rowCount = Math.min(rowCount, MAX_ROW_COUNT);
		sortField = info.optString("sort_field", null);
		if(sortField != null && sortField.isEmpty())
		{
			sortField = null;
		}
		// Only "desc", in any letter case, sorts descending; any other or missing sort_order sorts
		// ascending.
		ascending = !"desc".equalsIgnoreCase(info.optString("sort_order", "asc"));
		getTotalCount = info.optBoolean("get_total_count", false);
		// A missing array gives null rather than an empty list, so null means the key was not
		// given.
		requiredFields = toList(info.optJSONArray("fields_required"));
		groupByFields = toList(info.optJSONArray("group_by"));
		searchFields = info.optJSONObject("search_fields");
		if(searchFields != null)
		{
			searchInput = new ArrayList<>();
			// One SearchInput is made for each key of search_fields.
			for(String key : searchFields.keySet())
			{
				searchInput.add(new SearchInput(key, searchFields.opt(key)));
			}
		}
		Object criteria = info.opt("search_criteria");
		// A search_criteria given as plain text is ignored; only an object or an array is parsed
		// into a rule.
		if(criteria instanceof JSONObject || criteria instanceof JSONArray)
		{
			searchRule = RuleParser.getRule(criteria, null);
		}
	}

	private static List<String> toList(JSONArray arr)
	{
		if(arr == null)
		{
			return null;
		}
		List<String> list = new ArrayList<>();
		for(int i = 0; i < arr.length(); i++)
		{
			list.add(arr.optString(i));
		}
		return list;
	}

	/**
	 * Set when the list is the allowed values of a field (the referring field's details).
	 */
	public Object getAllowedValuesInfo()
	{
		return allowedValuesInfo;
	}

	public void setAllowedValuesInfo(Object allowedValuesInfo)
	{
		this.allowedValuesInfo = allowedValuesInfo;
	}

	/**
	 * The filter_by as given: the text of its object, or its plain text.
	 */
	public String getFilterBy()
	{
		Object filterBy = listInfo.opt("filter_by");
		if(filterBy == null || filterBy == JSONObject.NULL)
		{
			return null;
		}
		return filterBy.toString();
	}

	public JSONObject getFilterByJSON()
	{
		// An object filter_by is returned as it is; a plain value such as "Open" is wrapped as
		// {"name": "Open"}, so getFilterName works for both forms.
		Object filterBy = listInfo.opt("filter_by");
		if(filterBy instanceof JSONObject)
		{
			return (JSONObject) filterBy;
		}
		if(filterBy != null && filterBy != JSONObject.NULL)
		{
			return new JSONObject().put("name", filterBy.toString());
		}
		return null;
	}

	/**
	 * The name of the filter_by view.
	 */
	public String getFilterName()
	{
		JSONObject filterBy = getFilterByJSON();
		return filterBy == null ? null : filterBy.optString("name", null);
	}

	public String getGlobalSearchString()
	{
		String search = listInfo.optString("search_string", null);
		// An empty search_string counts as none.
		return search == null || search.isEmpty() ? null : search;
	}

	public List<String> getGroupByFields()
	{
		return groupByFields;
	}

	/**
	 * The list_info JSON as given.
	 */
	public JSONObject getListInfo()
	{
		return listInfo;
	}

	public List<String> getRequiredFields()
	{
		return requiredFields;
	}

	public void setFieldsRequired(List<String> fields)
	{
		this.requiredFields = fields;
	}

	public List<SearchInput> getSearchInput()
	{
		return searchInput;
	}

	public JSONObject getSearchFields()
	{
		return searchFields;
	}

	public Rule getSearchRule()
	{
		return searchRule;
	}

	public void setSearchRule(Rule rule)
	{
		this.searchRule = rule;
	}

	public String getSortField()
	{
		return sortField;
	}

	public void setSortField(String sortField)
	{
		this.sortField = sortField;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public void setRowCount(int rowCount)
	{
		this.rowCount = rowCount;
	}

	public boolean isGetTotalCount()
	{
		return getTotalCount;
	}
}
