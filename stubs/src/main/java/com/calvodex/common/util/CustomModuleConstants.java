// Stand-in for the common module's constants of custom (additional) fields.
package com.calvodex.common.util;

public class CustomModuleConstants
{
    /**
     * The kinds of additional field, by the FIELD_TYPE stored in ColumnAliases, with the prefix
     * of the field's API name (the API name is the prefix, '_' and the field's id).
     */
    public enum CustomFieldType
    {
        SINGLE_LINE("Single Line", "udf_sline"),
        MULTI_LINE("Multi Line", "udf_mline"),
        PICK_LIST("Pick List", "udf_pick"),
        RADIO("Radio", "udf_pick"),
        MULTI_SELECT("MultiSelect", "udf_multiselect"),
        CHECK_BOX("CheckBox", "udf_multiselect"),
        NUMERIC("Numeric", "udf_long"),
        DATE_TIME("Date/Time", "udf_date"),
        DECIMAL("Decimal", "udf_decimal");

        private final String fieldType;
        private final String apiName;

        CustomFieldType(String fieldType, String apiName)
        {
            this.fieldType = fieldType;
            this.apiName = apiName;
        }

        public String getApiName()
        {
            return apiName;
        }

        /**
         * The kind for a stored FIELD_TYPE, or null for an unknown one.
         */
        public static CustomFieldType getFieldType(String fieldType)
        {
            for (CustomFieldType type : values()) {
                if (type.fieldType.equals(fieldType)) {
                    return type;
                }
            }
            return null;
        }
    }
}
