/*
 * Builds the list_info block of a list answer. A caller may first store the requested values with
 * setListInfoJson; updateListInfo then merges the page actually returned into a copy of them and
 * replaces the field with the result.
 */
package com.calvodex.servicedesk.framework.form;

import org.json.JSONObject;

/**
 * Base of the forms that answer a list: it keeps the list info of the answer (start_index,
 * row_count, total_count, has_more_rows, sort_field, sort_order...).
 */
public class SDPBaseForm {

    private JSONObject listInfoJson = null;

    public JSONObject getListInfoJson() {
        return listInfoJson;
    }

    public void setListInfoJson(JSONObject listInfoJson) {
        this.listInfoJson = listInfoJson;
    }

    /**
     * Sets the list info of an answer: where the page starts, how many rows it holds, how many
     * there are in all, the sort field, the search fields, the filter, the sort order and the
     * page size asked for. Values that were asked for (set with setListInfoJson) and not given
     * here are kept.
     */
    public void updateListInfo(long startIndex, Object rowCount, Object totalCount, Object sortField, Object searchFields, Object filterBy, boolean isAscending, Object pageSize) {
        // The stored JSON is copied, so the old object is never changed and the field is swapped
        // only at the end.
        JSONObject listInfo = listInfoJson == null ? new JSONObject() : new JSONObject(listInfoJson.toMap());
        long rows = toLong(rowCount, 0L);
        // A missing total falls back to the row count, so has_more_rows is then false for a first
        // page.
        long total = toLong(totalCount, rows);
        listInfo.put("start_index", startIndex);
        listInfo.put("row_count", rows);
        listInfo.put("total_count", total);
        // The last row shown is startIndex - 1 + rows. With start 1, rows 10 and total 25: 10 < 25
        // is true. With start 21, rows 5 and total 25: 25 < 25 is false.
        listInfo.put("has_more_rows", startIndex - 1 + rows < total);
        if (sortField != null) {
            listInfo.put("sort_field", sortField.toString());
        }
        listInfo.put("sort_order", isAscending ? "asc" : "desc");
        if (searchFields != null) {
            // Search fields given as text are parsed as JSON, so text that is not valid JSON
            // throws here.
            listInfo.put("search_fields", searchFields instanceof JSONObject ? searchFields : new JSONObject(searchFields.toString()));
        }
        if (filterBy != null) {
            // A filter that is not JSON is wrapped as {"name": value}.
            listInfo.put("filter_by", filterBy instanceof JSONObject ? filterBy : new JSONObject().put("name", filterBy.toString()));
        }
        if (pageSize != null) {
            listInfo.put("page_size", toLong(pageSize, rows));
        }
        listInfoJson = listInfo;
    }

    private long toLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Numbers are truncated by longValue. Any other value is parsed from its text, so "abc"
        // throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
