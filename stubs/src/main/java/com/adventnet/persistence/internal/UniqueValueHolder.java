// Stand-in for the persistence framework's placeholder of a value the database generates.
package com.adventnet.persistence.internal;

/**
 * Stands in a new Row for the value of a column the database generates (the id of a table whose
 * id is generated). Other rows may carry the same holder to refer to that row; when the row is
 * added the holder takes the generated value and the rows carrying it are written with it.
 * getValue() is null until then.
 */
public class UniqueValueHolder
{
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName)
    {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    @Override
    public String toString()
    {
        return (value != null) ? value.toString() : "<" + tableName + "." + columnName + " to be generated>";
    }
}
