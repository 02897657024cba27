/*
 * Computes differences between JSON arrays and objects for history entries. findDiffJSONArray runs
 * missingFrom once in each direction. missingFrom compares items with sameItem, which
 * findDiffJSONObject also uses for its values. Array matching is quadratic in the array lengths,
 * and the class holds no state besides its lazily created shared instance.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Differences between JSON values, as the history code needs them.
 */
public class JSONUtil {

    private static JSONUtil jsonUtil = null;

    private JSONUtil() {
    }

    public static synchronized JSONUtil getInstance() {
        if (jsonUtil == null) {
            jsonUtil = new JSONUtil();
        }
        return jsonUtil;
    }

    /**
     * True when the text is a JSON object ("{...}").
     */
    public static boolean isJSONObjectString(String value) {
        // The prefix check rejects arrays and plain text before the costlier parse. Leading blanks
        // are allowed.
        if (value == null || !value.trim().startsWith("{")) {
            return false;
        }
        try {
            new JSONObject(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares two arrays of objects and returns "added" (in the new array only) and "deleted"
     * (in the old array only). With compareByKey the objects are matched by the value of the
     * given key; otherwise whole objects are compared. A null array counts as empty.
     */
    public HashMap<String, JSONArray> findDiffJSONArray(JSONArray oldArray, JSONArray newArray, String key, boolean compareByKey) {
        JSONArray oldArr = oldArray == null ? new JSONArray() : oldArray;
        JSONArray newArr = newArray == null ? new JSONArray() : newArray;
        HashMap<String, JSONArray> diff = new HashMap<String, JSONArray>();
        // "added" holds items of the new array with no match in the old one, and "deleted" holds
        // the reverse. Example: old [1,2] and new [2,3] give added [3] and deleted [1].
        diff.put("added", missingFrom(newArr, oldArr, key, compareByKey));
        diff.put("deleted", missingFrom(oldArr, newArr, key, compareByKey));
        return diff;
    }

    /**
     * Returns, in source order, every source item that has no match in other. Duplicates are not
     * counted, so old [1,1] and new [1] give no deletion.
     */
    private JSONArray missingFrom(JSONArray source, JSONArray other, String key, boolean compareByKey) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            Object item = source.get(i);
            boolean found = false;
            // The inner loop stops at the first match.
            for (int j = 0; j < other.length() && !found; j++) {
                found = sameItem(item, other.get(j), key, compareByKey);
            }
            if (!found) {
                result.put(item);
            }
        }
        return result;
    }

    private boolean sameItem(Object a, Object b, String key, boolean compareByKey) {
        // Key matching needs both items to be objects and a key to be given. Otherwise it falls
        // through to the whole-value comparisons below.
        if (compareByKey && key != null && a instanceof JSONObject && b instanceof JSONObject) {
            Object va = ((JSONObject) a).opt(key);
            Object vb = ((JSONObject) b).opt(key);
            // A missing key on either side never matches, so two objects without the key count as
            // different. Values compare as strings, so 5 and "5" match.
            return va != null && vb != null && String.valueOf(va).equals(String.valueOf(vb));
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return ((JSONObject) a).similar(b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return ((JSONArray) a).similar(b);
        }
        // Anything else compares by string form, so the number 1 equals the text "1", and
        // JSONObject.NULL equals "null".
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * Returns {"old": {...}, "new": {...}} holding, for each key whose value differs, the old and
     * the new value. A key only in the old object appears under "old" only, a key only in the new
     * object under "new" only. Null objects count as empty.
     */
    public JSONObject findDiffJSONObject(JSONObject oldObj, JSONObject newObj) {
        JSONObject oldValues = new JSONObject();
        JSONObject newValues = new JSONObject();
        JSONObject oldJson = oldObj == null ? new JSONObject() : oldObj;
        JSONObject newJson = newObj == null ? new JSONObject() : newObj;
        Iterator<String> newKeys = newJson.keys();
        while (newKeys.hasNext()) {
            String key = newKeys.next();
            Object newValue = newJson.get(key);
            if (!oldJson.has(key)) {
                newValues.put(key, newValue);
            } else if (!sameItem(oldJson.get(key), newValue, null, false)) {
                oldValues.put(key, oldJson.get(key));
                newValues.put(key, newValue);
            }
        }
        Iterator<String> oldKeys = oldJson.keys();
        while (oldKeys.hasNext()) {
            String key = oldKeys.next();
            if (!newJson.has(key)) {
                oldValues.put(key, oldJson.get(key));
            }
        }
        // Example: old {"a":1,"b":2} and new {"a":1,"b":3,"c":4} give
        // {"old":{"b":2},"new":{"b":3,"c":4}}.
        return new JSONObject().put("old", oldValues).put("new", newValues);
    }
}
