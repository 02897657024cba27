// Stand-in for the query framework's column reference.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

/**
 * A column of a query: table alias, column name and the alias the value is reported under.
 * count(), maximum() and minimum() give an aggregate over this column; the aggregate keeps the
 * table alias and column name, which set* may change to say where its value lands in a
 * DataObject, and is reported under its column alias if one is set, else its column name. The column name "*" stands for every column of the table (or of every table when
 * the table alias is null).
 */
public class Column implements Cloneable
{
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private Column argument;
    private boolean distinct;
    private String definitionTable;

    public Column(String tableAlias, String columnName)
    {
        this(tableAlias, columnName, columnName);
    }

    public Column(String tableAlias, String columnName, String columnAlias)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public Column()
    {
    }

    public static Column getColumn(Object tableAlias, Object columnName)
    {
        return new Column((tableAlias == null) ? null : tableAlias.toString(), (columnName == null) ? null : columnName.toString());
    }

    public Column count()
    {
        return aggregate("COUNT");
    }

    public Column maximum()
    {
        return aggregate("MAX");
    }

    public Column minimum()
    {
        return aggregate("MIN");
    }

    /**
     * The same column with its values made distinct (SELECT DISTINCT).
     */
    public Column distinct()
    {
        Column col = copy();
        col.distinct = true;
        return col;
    }

    private Column aggregate(String name)
    {
        Column col = new Column(tableAlias, columnName, null);
        col.function = name;
        col.argument = this;
        return col;
    }

    private Column copy()
    {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getColumnAlias()
    {
        return columnAlias;
    }

    public Object setTableAlias(String tableAlias)
    {
        this.tableAlias = tableAlias;
        return this;
    }

    public Object setColumnName(String columnName)
    {
        this.columnName = columnName;
        return this;
    }

    public Object setColumnAlias(String columnAlias)
    {
        this.columnAlias = columnAlias;
        return this;
    }

    /**
     * COUNT, MAX or MIN for an aggregate, else null.
     */
    public String getFunction()
    {
        return function;
    }

    /**
     * The column an aggregate is taken over.
     */
    public Column getArgument()
    {
        return argument;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    /**
     * The definition of the column; its table is the real table behind the alias when a query
     * has told it (see SelectQueryImpl), else the alias itself.
     */
    public ColumnDefinition getDefinition()
    {
        return new ColumnDefinition((definitionTable != null) ? definitionTable : tableAlias, columnName);
    }

    void setDefinitionTable(String tableName)
    {
        this.definitionTable = tableName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Column)) {
            return false;
        }
        Column other = (Column) obj;
        return Table.same(tableAlias, other.tableAlias) && Table.same(columnName, other.columnName)
            && Table.same(function, other.function) && distinct == other.distinct;
    }

    @Override
    public int hashCode()
    {
        return (columnName == null) ? 0 : columnName.toLowerCase().hashCode();
    }

    @Override
    public String toString()
    {
        String name = (tableAlias == null) ? columnName : tableAlias + "." + columnName;
        if (function != null) {
            name = function + "(" + argument + ")";
        }
        return distinct ? "DISTINCT " + name : name;
    }
}
