/*
 * Reads and writes the additional-field settings kept in ModuleConfiguration and reads request
 * pick-list options. getConfigDO finds the rows by module and key, getConfigRow takes the first of
 * them or null, and getConfigValue turns CONFIG_VALUE into text. getConfig then parses that text
 * as JSON when it looks like JSON. udfFieldsCountUpdate uses the same helpers to load the count
 * row and then insert or update it, and getOptionsData reads one Request_UDF_PickListValues row
 * into an EntityBeanObject.
 */
package com.calvodex.servicedesk.additionalfields;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Additional (user-defined) fields of the modules: their configuration values (ModuleConfiguration
 * rows: MODULE, CONFIG_KEY, CONFIG_VALUE holding JSON or text), the options of the request's
 * pick-list fields (Request_UDF_PickListValues) and the count of a category's fields by type.
 */
public class AdditionalFieldUtil {

    private static Logger logger = Logger.getLogger(AdditionalFieldUtil.class.getName());

    /** Configuration key under which udfFieldsCountUpdate keeps the counts of a category. */
    public static final String UDF_FIELDS_COUNT = "udf_fields_count";

    /**
     * A configuration value of the module's additional fields: a JSONArray or JSONObject when the
     * stored value is JSON, else the text; null when it is not configured.
     */
    public static Object getConfig(String module, String key) {
        try {
            String value = getConfigValue(module, key);
            if (value == null) {
                return null;
            }
            // Only the first character after trimming picks the parse: "  {\"a\":1}" gives a
            // JSONObject, while "abc " is returned as stored, spaces included; malformed JSON
            // throws, ends in the catch and gives null.
            String trimmed = value.trim();
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            return value;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the configuration " + key + " of " + module, e);
            return null;
        }
    }

    private static Row getConfigRow(DataObject configDO) throws Exception {
        // Null rather than an exception when the query found no row, so callers test for null to
        // choose between insert and update.
        return configDO.containsTable("ModuleConfiguration") ? configDO.getFirstRow("ModuleConfiguration") : null;
    }

    private static DataObject getConfigDO(String module, String key) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ModuleConfiguration", "MODULE"), module, 0, false)
                .and(new Criteria(Column.getColumn("ModuleConfiguration", "CONFIG_KEY"), key, 0));
        return DataAccessUtil.getInstance().get("ModuleConfiguration", criteria);
    }

    private static String getConfigValue(String module, String key) throws Exception {
        Row row = getConfigRow(getConfigDO(module, key));
        Object value = row == null ? null : row.get("CONFIG_VALUE");
        return value == null ? null : value.toString();
    }

    /**
     * The option of a request pick-list field with that id: a bean with id, name and
     * additional_attributes {"cost"} (cost null when the option has none). An unknown option gives
     * an empty bean.
     */
    public static EntityBeanObject getOptionsData(Object entity, Object optionId) {
        // The bean is built before the lookup so that every path, including a null or non-numeric
        // id, returns a bean; a non-Entity argument builds it with a null entity.
        EntityBeanObject option = EntityBeanObject.getNewBeanObject(entity instanceof Entity ? (Entity) entity : null);
        if (optionId == null) {
            return option;
        }
        try {
            // A value such as " 42 " is accepted after trimming; text that is not a number throws
            // NumberFormatException, which is logged and leaves the bean empty.
            Long id = Long.valueOf(optionId.toString().trim());
            DataObject optionDO = DataAccessUtil.getInstance().get("Request_UDF_PickListValues", new Criteria(Column.getColumn("Request_UDF_PickListValues", "PICKLISTID"), id, 0));
            if (optionDO.containsTable("Request_UDF_PickListValues")) {
                Row row = optionDO.getFirstRow("Request_UDF_PickListValues");
                option.put("id", id);
                // JSONObject.NULL keeps the "name" and "cost" keys present with a JSON null,
                // whereas putting a plain null would remove the key.
                option.put("name", row.get("VALUE") == null ? JSONObject.NULL : row.get("VALUE"));
                Object cost = row.get("COST");
                option.put("additional_attributes", new JSONObject().put("cost", cost == null ? JSONObject.NULL : cost));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the option " + optionId, e);
        }
        return option;
    }

    /**
     * Recounts the additional fields (ColumnAliases rows) of the entity category by field type and
     * keeps the counts as the category's "udf_fields_count" configuration ({"SINGLE_LINE": 3,
     * ...}), under the category's name as module. fieldType, when given, recounts that type only.
     * Answers the counts; null when there is no category.
     */
    public static Object udfFieldsCountUpdate(Long categoryId, Object fieldType) {
        if (categoryId == null) {
            return null;
        }
        try {
            DataObject categoryDO = DataAccessUtil.getInstance().get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, 0));
            if (!categoryDO.containsTable("EntityCategories")) {
                return null;
            }
            // The category's NAME is the module the counts are stored under, so two categories
            // with the same name read and write one count row.
            String module = (String) categoryDO.getFirstValue("EntityCategories", "NAME");
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 0);
            if (fieldType != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), fieldType.toString(), 0));
            }
            DataObject aliasDO = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
            DataObject configDO = getConfigDO(module, UDF_FIELDS_COUNT);
            Row configRow = getConfigRow(configDO);
            JSONObject counts = new JSONObject();
            // With a field type, the stored counts are kept and only that type is reset to 0
            // before recounting. For example, stored {"SINGLE_LINE":3,"NUMERIC":2} with type
            // NUMERIC and four NUMERIC rows gives {"SINGLE_LINE":3,"NUMERIC":4}. Without a type,
            // the counts start empty and every row is counted, so types with no rows drop out.
            if (fieldType != null && configRow != null && configRow.get("CONFIG_VALUE") != null) {
                counts = new JSONObject(configRow.get("CONFIG_VALUE").toString());
                counts.put(fieldType.toString(), 0);
            }
            Iterator rows = aliasDO.containsTable("ColumnAliases") ? aliasDO.getRows("ColumnAliases") : null;
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // Rows without FIELD_TYPE are counted under "UNKNOWN".
                String type = row.get("FIELD_TYPE") == null ? "UNKNOWN" : row.get("FIELD_TYPE").toString();
                counts.put(type, counts.optInt(type, 0) + 1);
            }
            // With no stored row yet, a new ModuleConfiguration row is inserted; otherwise the row
            // already read is changed in place and the same DataObject is written back.
            if (configRow == null) {
                Row row = new Row("ModuleConfiguration");
                row.set("MODULE", module);
                row.set("CONFIG_KEY", UDF_FIELDS_COUNT);
                row.set("CONFIG_VALUE", counts.toString());
                DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
                newDO.addRow(row);
                ResourcesUtil.getInstance().add(newDO);
            } else {
                configRow.set("CONFIG_VALUE", counts.toString());
                configDO.updateRow(configRow);
                ResourcesUtil.getInstance().update(configDO);
            }
            return counts;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to update the additional field count of category " + categoryId, e);
            return null;
        }
    }
}
