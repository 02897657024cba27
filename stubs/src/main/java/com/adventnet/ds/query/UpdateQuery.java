// Stand-in for the query framework's UPDATE query.
package com.adventnet.ds.query;

/**
 * An UPDATE of one table: the columns to set and the criteria (which may name joined tables)
 * choosing the rows.
 */
public interface UpdateQuery
{
    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);
}
