/*
 * Answers the translation hooks for a single language. The queries for translatability and
 * translation columns always report nothing to translate. A field's shown value is read from the
 * field's own table and column: getTranslatedColumn builds that column for queries, while
 * getTranslatedValueFromDataObject reads the same table and column from a DataObject already
 * loaded. No state is kept besides the lazily created singleton.
 */
package com.calvodex.servicedesk.translation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Translated names of the help desk's configuration values (statuses, priorities, categories,
 * pick-list options...). The help desk keeps one language: a value's name is the text of its
 * own column, so the translated column of a field is the field's column, there are no extra
 * translation columns to select and no entity needs translating.
 */
public class TranslationUtil {

    private static Logger logger = Logger.getLogger(TranslationUtil.class.getName());

    private static TranslationUtil translationUtil = null;

    private TranslationUtil() {
    }

    public static synchronized TranslationUtil getInstance() {
        if (translationUtil == null) {
            translationUtil = new TranslationUtil();
        }
        return translationUtil;
    }

    /** Whether names of the referred entity are translated when shown in the base entity: never. */
    public boolean canPerformTranslation(String baseEntityName, Object refEntity) {
        // Both parameters are ignored, so callers skip translation for every entity pair.
        return false;
    }

    /**
     * The part that tells a cached translated object apart from the untranslated one: empty, as
     * both are the same in a single language.
     */
    public String getCacheKeyForTranslatedObject(String baseEntityName, String entityName) {
        // Returns the same value for every pair, so cache lookups keyed with it are never split
        // per translation.
        return "";
    }

    /** The column holding the field's name as shown: the field's own column. */
    public Column getTranslatedColumn(String baseEntityName, Object entity, Object field) {
        // Without a Field, the entity's name (or the object itself) is logged and null is
        // returned, so callers must handle a null column.
        if (!(field instanceof Field)) {
            logger.log(Level.WARNING, "No field given for the translated column of {0}", entity instanceof Entity ? ((Entity) entity).getName() : entity);
            return null;
        }
        Field nameField = (Field) field;
        return Column.getColumn(nameField.getTableName(), nameField.getColumnName());
    }

    /** The field's value in the entity's DataObject (its first row), or null. */
    public Object getTranslatedValueFromDataObject(Entity entity, Field field, DataObject dataObject) {
        // Null inputs, a missing table and a read failure all give null rather than an exception;
        // only the first row's value is read.
        if (field == null || dataObject == null) {
            return null;
        }
        try {
            if (!dataObject.containsTable(field.getTableName())) {
                return null;
            }
            return dataObject.getFirstValue(field.getTableName(), field.getColumnName());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read " + field.getName() + " from the DataObject", e);
            return null;
        }
    }

    /** The extra columns holding translations of the entity's names: none. */
    public List<Column> getTranslationColumns(Entity entity) {
        // A new empty list on each call, so a caller adding to it changes nothing shared.
        return new ArrayList<Column>();
    }
}
