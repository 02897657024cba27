/*
 * Compares two user beans field by field and builds beans that carry only an id. getDiff collects
 * the keys of both beans and asks sameValue whether each pair of values matches. A missing value
 * and JSON null count as the same. JSON objects and arrays are compared by structure and all other
 * values by their string form.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Helpers on entity beans.
 */
public class EntityBeanUtil {

    /**
     * The fields whose values differ between the two beans, keyed by field name; a field present
     * in only one of them differs.
     */
    public static Map<String, FieldDiff> getDiff(UserBean oldBean, UserBean newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        // Union of both key sets, so a field that was added or dropped is reported; a null bean
        // contributes no keys, and two null beans give an empty map.
        Set<String> keys = new HashSet<>();
        if (oldBean != null) {
            keys.addAll(oldBean.keySet());
        }
        if (newBean != null) {
            keys.addAll(newBean.keySet());
        }
        for (String key : keys) {
            Object oldValue = oldBean != null ? oldBean.opt(key) : null;
            Object newValue = newBean != null ? newBean.opt(key) : null;
            if (!sameValue(oldValue, newValue)) {
                // Only the new value is turned into a string; the old value keeps its type, so old
                // 5 and new 6 are passed as 5 and "6".
                diff.put(key, new FieldDiff(key, oldValue, newValue == null ? null : newValue.toString()));
            }
        }
        return diff;
    }

    private static boolean sameValue(Object oldValue, Object newValue) {
        boolean oldEmpty = oldValue == null || JSONObject.NULL.equals(oldValue);
        boolean newEmpty = newValue == null || JSONObject.NULL.equals(newValue);
        if (oldEmpty || newEmpty) {
            // Empty on just one side counts as a change; empty on both sides does not.
            return oldEmpty && newEmpty;
        }
        if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
            return ((JSONObject) oldValue).similar(newValue);
        }
        if (oldValue instanceof org.json.JSONArray && newValue instanceof org.json.JSONArray) {
            return ((org.json.JSONArray) oldValue).similar(newValue);
        }
        // Everything else is compared by string form, so the number 5 and the string "5" count as
        // the same.
        return oldValue.toString().equals(newValue.toString());
    }

    /**
     * A bean of the entity that only names the record, e.g. {"id": 5} for a user to put in
     * another bean.
     */
    public static Object getTempObject(String entityName, Object id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
        // The id goes through its string form, so 5, 5L and "5" all give 5L; an id that is not
        // numeric throws NumberFormatException.
        bean.setId(id == null ? null : Long.valueOf(id.toString()));
        return bean;
    }
}
