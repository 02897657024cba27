/*
 * Resolves the ids of request categories, subcategories and items from names or API inputs. Each
 * lookup builds a criteria, either on the id or on a trimmed name, adds the parent's id where
 * there is one, and passes it to findId. findId keeps only active rows and returns the first match
 * or null. Read errors are logged and also answered with null, so callers see a failed read as not
 * found.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Categories, subcategories and items of requests (CategoryDefinition, SubCategoryDefinition,
 * ItemDefinition): finding the ids of the values an API input names.
 */
public class CSIUtil {

    private static Logger logger = Logger.getLogger(CSIUtil.class.getName());

    private static CSIUtil csiUtil = null;

    private CSIUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create one shared instance.
     */
    public static synchronized CSIUtil getInstance() {
        if (csiUtil == null) {
            csiUtil = new CSIUtil();
        }
        return csiUtil;
    }

    /** The id of the active category of that name (any case), or null. */
    public Long getCategoryId(String name) {
        if (name == null) {
            return null;
        }
        // The name is trimmed before matching; a blank name just finds nothing.
        return findId("CategoryDefinition", "CATEGORYID", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), name.trim(), 0, false));
    }

    /**
     * The id of the active subcategory of the category that the input names ({"id"} or
     * {"name"}), or null when the category has no such subcategory.
     */
    public Long validateAndGetSubCategoryIdForAPI(JSONObject input, Long categoryId, Object unused) {
        if (input == null || categoryId == null) {
            return null;
        }
        Criteria criteria = byIdOrName(input, "SubCategoryDefinition", "SUBCATEGORYID", "NAME");
        if (criteria == null) {
            return null;
        }
        // The subcategory must belong to the given category, so a valid subcategory id under
        // another category still yields null.
        criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0));
        return findId("SubCategoryDefinition", "SUBCATEGORYID", criteria);
    }

    /**
     * The id of the active item of the subcategory that the input names ({"id"} or {"name"}),
     * or null when the subcategory has no such item.
     */
    public Long validateAndGetItemIdForAPI(JSONObject input, Long categoryId, Long subCategoryId, Object unused) {
        if (input == null || subCategoryId == null) {
            return null;
        }
        Criteria criteria = byIdOrName(input, "ItemDefinition", "ITEMID", "NAME");
        if (criteria == null) {
            return null;
        }
        // Only the subcategory scopes the item; categoryId is not part of the criteria.
        criteria = criteria.and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryId, 0));
        return findId("ItemDefinition", "ITEMID", criteria);
    }

    private Criteria byIdOrName(JSONObject input, String table, String idColumn, String nameColumn) {
        // id takes precedence over name. {"id": " 12 "} matches id 12, while {"id": "abc", "name":
        // "X"} yields null and does not fall back to the name.
        if (input.has("id") && !input.isNull("id")) {
            try {
                return new Criteria(Column.getColumn(table, idColumn), Long.valueOf(input.get("id").toString().trim()), 0);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (input.has("name") && !input.isNull("name")) {
            // Names are trimmed and matched by the same comparison getCategoryId uses.
            return new Criteria(Column.getColumn(table, nameColumn), input.get("name").toString().trim(), 0, false);
        }
        return null;
    }

    private Long findId(String table, String idColumn, Criteria criteria) {
        try {
            // A row is active when ISDELETED is not true or is null; the null case is listed apart
            // so rows that never had the flag set still count.
            Criteria active = new Criteria(Column.getColumn(table, "ISDELETED"), Boolean.TRUE, 1).or(new Criteria(Column.getColumn(table, "ISDELETED"), null, 0));
            DataObject dataObject = DataAccessUtil.getInstance().get(table, criteria.and(active));
            // When several rows match, the id of the first one is returned.
            return dataObject.containsTable(table) ? (Long) dataObject.getFirstValue(table, idColumn) : null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read " + table, e);
            return null;
        }
    }
}
