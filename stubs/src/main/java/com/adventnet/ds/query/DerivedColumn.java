// Stand-in for the query framework's sub-query column (a Criteria value that is a query).
package com.adventnet.ds.query;

/**
 * A named sub-query whose single column a Criteria compares against, e.g. an IN (SELECT ...).
 */
public class DerivedColumn
{
    private String columnName;
    private Object subQuery;

    /**
     * name is the column name, subQuery a SelectQuery.
     */
    public DerivedColumn(Object name, Object subQuery)
    {
        this.columnName = (name == null) ? null : name.toString();
        this.subQuery = subQuery;
    }

    public DerivedColumn()
    {
    }

    public String getColumnName()
    {
        return columnName;
    }

    public Object getSubQuery()
    {
        return subQuery;
    }

    @Override
    public String toString()
    {
        return "(" + subQuery + ")";
    }
}
