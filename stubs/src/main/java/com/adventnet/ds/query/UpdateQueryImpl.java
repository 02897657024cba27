// Stand-in for the query framework's UPDATE query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UpdateQuery of the persistence stand-in; DataAccess runs it.
 */
public class UpdateQueryImpl implements UpdateQuery
{
    private String tableName;
    private List<Join> joins = new ArrayList<Join>();
    private Criteria criteria;
    private Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();

    public UpdateQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public UpdateQueryImpl()
    {
    }

    public void addJoin(Join join)
    {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value)
    {
        updateColumns.put(columnName, value);
    }

    public String getTableName()
    {
        return tableName;
    }

    public List<Join> getJoins()
    {
        return new ArrayList<Join>(joins);
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    /**
     * The columns to set, in the order they were given, with their values.
     */
    public Map<String, Object> getUpdateColumns()
    {
        return new LinkedHashMap<String, Object>(updateColumns);
    }

    @Override
    public String toString()
    {
        return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria;
    }
}
