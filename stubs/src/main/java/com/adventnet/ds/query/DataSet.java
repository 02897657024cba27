// Stand-in for the query framework's forward-only result of a raw SQL query.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a query run with plain SQL, read column by column (columns count from 1).
 */
public class DataSet
{
    private ResultSet resultSet;

    public DataSet(ResultSet resultSet)
    {
        this.resultSet = resultSet;
    }

    public DataSet()
    {
    }

    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    public String getAsString(int columnIndex) throws SQLException
    {
        return resultSet.getString(columnIndex);
    }

    public Long getAsLong(int columnIndex) throws SQLException
    {
        long value = resultSet.getLong(columnIndex);
        return resultSet.wasNull() ? null : Long.valueOf(value);
    }
}
