// Stand-in for the query framework's table reference.
package com.adventnet.ds.query;

/**
 * A table of a query under an alias; without an alias the table name serves as one. Two tables
 * are equal when name and alias match, case ignored, as the database treats them.
 */
public class Table
{
    private String tableName;
    private String tableAlias;

    public Table(String tableName)
    {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias)
    {
        this.tableName = tableName;
        this.tableAlias = (tableAlias == null) ? tableName : tableAlias;
    }

    public Table()
    {
    }

    public static Table getTable(Object tableName)
    {
        return new Table(String.valueOf(tableName));
    }

    public static Table getTable(String tableName, String tableAlias)
    {
        return new Table(tableName, tableAlias);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Table)) {
            return false;
        }
        Table other = (Table) obj;
        return same(tableName, other.tableName) && same(tableAlias, other.tableAlias);
    }

    @Override
    public int hashCode()
    {
        return (tableAlias == null) ? 0 : tableAlias.toLowerCase().hashCode();
    }

    @Override
    public String toString()
    {
        return (tableAlias == null || tableAlias.equalsIgnoreCase(tableName)) ? tableName : tableName + " " + tableAlias;
    }

    static boolean same(String a, String b)
    {
        return (a == null) ? b == null : a.equalsIgnoreCase(b);
    }
}
