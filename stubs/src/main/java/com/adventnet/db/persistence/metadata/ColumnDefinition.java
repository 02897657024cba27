// Stand-in for the persistence framework's column definition.
package com.adventnet.db.persistence.metadata;

/**
 * A column of a table.
 */
public class ColumnDefinition
{
    private String tableName;
    private String columnName;

    public ColumnDefinition(String tableName, String columnName)
    {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }
}
