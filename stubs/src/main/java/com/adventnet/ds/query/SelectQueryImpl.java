// Stand-in for the query framework's SELECT query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;

/**
 * The SelectQuery of the persistence stand-in. toString() gives its SQL.
 */
public class SelectQueryImpl implements SelectQuery
{
    private Table baseTable;
    private List<Join> joins = new ArrayList<Join>();
    private List<Column> selectColumns = new ArrayList<Column>();
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table baseTable)
    {
        this.baseTable = baseTable;
    }

    public SelectQueryImpl()
    {
    }

    public Table getBaseTable()
    {
        return baseTable;
    }

    public void addJoin(Join join)
    {
        joins.add(join);
        tellColumnDefinitions(criteria);
    }

    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    public void addSelectColumn(Column column, int index)
    {
        selectColumns.add(Math.max(0, Math.min(index, selectColumns.size())), column);
    }

    public void addSelectColumns(List<Column> columns)
    {
        selectColumns.addAll(columns);
    }

    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    public Object clone()
    {
        SelectQueryImpl copy = new SelectQueryImpl(baseTable);
        copy.joins.addAll(joins);
        copy.selectColumns.addAll(selectColumns);
        copy.sortColumns.addAll(sortColumns);
        copy.criteria = criteria;
        copy.range = range;
        copy.groupByClause = groupByClause;
        return copy;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public List getJoins()
    {
        return new ArrayList<Join>(joins);
    }

    public Range getRange()
    {
        return range;
    }

    public List getSelectColumns()
    {
        return new ArrayList<Column>(selectColumns);
    }

    public List<SortColumn> getSortColumns()
    {
        return new ArrayList<SortColumn>(sortColumns);
    }

    public List<Table> getTableList()
    {
        List<Table> tables = new ArrayList<Table>();
        if (baseTable != null) {
            tables.add(baseTable);
        }
        for (Join join : joins) {
            if (!tables.contains(join.getReferencedTable())) {
                tables.add(join.getReferencedTable());
            }
        }
        return tables;
    }

    public String getTableNameForTableAlias(String tableAlias)
    {
        for (Table table : getTableList()) {
            if (table.getTableAlias() != null && table.getTableAlias().equalsIgnoreCase(tableAlias)) {
                return table.getTableName();
            }
        }
        return null;
    }

    public void removeSelectColumn(Column column)
    {
        selectColumns.remove(column);
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
        tellColumnDefinitions(criteria);
    }

    public GroupByClause getGroupByClause()
    {
        return groupByClause;
    }

    public void setGroupByClause(GroupByClause groupByClause)
    {
        this.groupByClause = groupByClause;
    }

    public void setRange(Range range)
    {
        this.range = range;
    }

    /**
     * Tells the columns of the criteria which real table stands behind their alias, for
     * Column.getDefinition().
     */
    private void tellColumnDefinitions(Criteria crit)
    {
        if (crit == null) {
            return;
        }
        if (crit.getLeftCriteria() != null) {
            tellColumnDefinitions(crit.getLeftCriteria());
            tellColumnDefinitions(crit.getRightCriteria());
        } else if (crit.getColumn() != null) {
            String tableName = getTableNameForTableAlias(crit.getColumn().getTableAlias());
            if (tableName != null) {
                crit.getColumn().setDefinitionTable(tableName);
            }
        }
    }

    @Override
    public String toString()
    {
        return RelationalAPI.getInstance().getSelectSQL(this);
    }
}
