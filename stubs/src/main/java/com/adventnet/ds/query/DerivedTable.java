// Stand-in for the query framework's derived table (a sub-query used in FROM).
package com.adventnet.ds.query;

/**
 * A union (or a select) used as a table under an alias; the alias is also its table name.
 */
public class DerivedTable extends Table
{
    private Object subQuery;

    public DerivedTable(String tableAlias, UnionQueryImpl subQuery)
    {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public DerivedTable()
    {
    }

    /**
     * The query behind the alias: a UnionQueryImpl or a SelectQuery.
     */
    public Object getSubQuery()
    {
        return subQuery;
    }
}
