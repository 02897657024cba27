// Stand-in for the client framework's table model: the rows of a view's query.
package com.adventnet.model.table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Runs a select query once and keeps its rows. Each column is named by the alias of its select
 * column, or by the column name when it has no alias, in select order. getTotalRecordsCount
 * counts every row the query matches, also those outside its range.
 */
public class CVTableModelImpl
{
    private final List<String> columnNames = new ArrayList<String>();
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private final long totalRecordsCount;

    public CVTableModelImpl(SelectQuery query) throws Exception
    {
        for (Object selectColumn : query.getSelectColumns()) {
            Column column = (Column) selectColumn;
            columnNames.add(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
        }
        List<Object> params = new ArrayList<Object>();
        String sql = RelationalAPI.getInstance().getSelectSQL(query, null, params);
        try (Connection con = DBUtilities.getInstance().getConnection("Table view");
                PreparedStatement stmt = DataAccess.prepare(con, sql, params)) {
            try (ResultSet rs = stmt.executeQuery()) {
                int columnCount = columnNames.size();
                while (rs.next()) {
                    Object[] row = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            if (query.getRange() == null) {
                totalRecordsCount = rows.size();
            } else {
                SelectQuery countQuery = (SelectQuery) query.clone();
                countQuery.setRange(null);
                List<Object> countParams = new ArrayList<Object>();
                String countSql = "SELECT COUNT(*) FROM (" + RelationalAPI.getInstance().getSelectSQL(countQuery, null, countParams) + ") matched_rows";
                try (PreparedStatement countStmt = DataAccess.prepare(con, countSql, countParams);
                        ResultSet rs = countStmt.executeQuery()) {
                    rs.next();
                    totalRecordsCount = rs.getLong(1);
                }
            }
        }
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return columnNames.size();
    }

    public String getColumnName(int columnIndex)
    {
        return columnNames.get(columnIndex);
    }

    /**
     * The index of the column with this name, or -1 when there is none.
     */
    public int findColumn(String columnName)
    {
        return columnNames.indexOf(columnName);
    }

    /**
     * The values of one row, in column order.
     */
    public Object[] getRow(int rowIndex)
    {
        return rows.get(rowIndex).clone();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return rows.get(rowIndex)[columnIndex];
    }

    public long getTotalRecordsCount()
    {
        return totalRecordsCount;
    }
}
