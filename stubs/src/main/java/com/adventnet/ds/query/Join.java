// Stand-in for the query framework's join between two tables of a query.
package com.adventnet.ds.query;

/**
 * A join from a base table (already in the query) to a referenced table, either on pairs of
 * columns (base column i = referenced column i) or on a Criteria. Join type 1 is a left join,
 * 2 an inner join.
 */
public class Join
{
    public static final int INNER_JOIN = 2;
    public static final int LEFT_JOIN = 1;

    private Table baseTable;
    private Table referencedTable;
    private String[] baseTableColumns;
    private String[] referencedTableColumns;
    private Criteria criteria;
    private int joinType = INNER_JOIN;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, String baseTableAlias, String referencedTableAlias, int joinType)
    {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseTableColumns, referencedTableColumns, joinType);
    }

    /**
     * baseTable and referencedTable are Table objects or table names; the join is on criteria.
     */
    public Join(Object baseTable, Object referencedTable, Criteria criteria, int joinType)
    {
        this.baseTable = toTable(baseTable);
        this.referencedTable = toTable(referencedTable);
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
    {
        this(new Table(baseTable), new Table(referencedTable), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    public Join()
    {
    }

    private static Table toTable(Object table)
    {
        return (table instanceof Table) ? (Table) table : new Table(String.valueOf(table));
    }

    public Table getBaseTable()
    {
        return baseTable;
    }

    public Table getReferencedTable()
    {
        return referencedTable;
    }

    public String getBaseTableName()
    {
        return baseTable.getTableName();
    }

    public String getBaseTableAlias()
    {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName()
    {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias()
    {
        return referencedTable.getTableAlias();
    }

    public String getBaseTableColumn(int index)
    {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index)
    {
        return referencedTableColumns[index];
    }

    /**
     * How many column pairs the join is on (0 for a join on a Criteria).
     */
    public int getNumberOfColumns()
    {
        return (baseTableColumns == null) ? 0 : baseTableColumns.length;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public int getJoinType()
    {
        return joinType;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder((joinType == LEFT_JOIN) ? "LEFT JOIN " : "INNER JOIN ");
        sb.append(referencedTable).append(" ON ");
        if (criteria != null) {
            sb.append(criteria);
        } else {
            for (int i = 0; i < getNumberOfColumns(); i++) {
                if (i > 0) {
                    sb.append(" AND ");
                }
                sb.append(getBaseTableAlias()).append('.').append(baseTableColumns[i]).append('=')
                  .append(getReferencedTableAlias()).append('.').append(referencedTableColumns[i]);
            }
        }
        return sb.toString();
    }
}
