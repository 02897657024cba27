// Stand-in for the query framework's ORDER BY column.
package com.adventnet.ds.query;

/**
 * A column to sort on, ascending or descending.
 */
public class SortColumn
{
    private Column column;
    private boolean ascending = true;

    public SortColumn(String tableAlias, String columnName, boolean ascending)
    {
        this(Column.getColumn(tableAlias, columnName), Boolean.valueOf(ascending));
    }

    /**
     * column is a Column, ascending a Boolean.
     */
    public SortColumn(Object column, Object ascending)
    {
        this.column = (Column) column;
        this.ascending = (ascending == null) || Boolean.TRUE.equals(ascending);
    }

    public SortColumn()
    {
    }

    public Column getColumn()
    {
        return column;
    }

    public String getColumnName()
    {
        return (column == null) ? null : column.getColumnName();
    }

    public String getTableAlias()
    {
        return (column == null) ? null : column.getTableAlias();
    }

    public boolean isAscending()
    {
        return ascending;
    }

    @Override
    public String toString()
    {
        return column + (ascending ? " ASC" : " DESC");
    }
}
