// Stand-in for the query framework's SELECT query.
package com.adventnet.ds.query;

import java.util.List;

/**
 * A SELECT over a base table and its joins: select columns, criteria, sort columns, group-by and
 * range. RelationalAPI turns it into SQL and DataAccess runs it.
 */
public interface SelectQuery extends Cloneable
{
    void addJoin(Join join);

    void addSelectColumn(Column column);

    /**
     * Inserts the column at index of the select list.
     */
    void addSelectColumn(Column column, int index);

    void addSelectColumns(List<Column> columns);

    void addSortColumn(SortColumn sortColumn);

    Object clone();

    Criteria getCriteria();

    /**
     * A copy of the joins, in the order they were added.
     */
    List getJoins();

    Range getRange();

    /**
     * A copy of the select columns, so that callers may remove columns while going through it.
     */
    List getSelectColumns();

    List<SortColumn> getSortColumns();

    /**
     * The base table followed by the referenced table of each join.
     */
    List<Table> getTableList();

    /**
     * The table name behind an alias of this query, or null.
     */
    String getTableNameForTableAlias(String tableAlias);

    void removeSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void setGroupByClause(GroupByClause groupByClause);

    void setRange(Range range);
}
