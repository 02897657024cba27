/*
 * Runs select queries directly over JDBC and returns plain values instead of persistence rows.
 * Each method first adds the current help desk's criteria to the query (one method can skip this),
 * then builds SQL with bound parameters through prepare. It then reads the result set into a
 * count, a list of value arrays or a map keyed by one column. Each call opens its own connection
 * and closes the result set, statement and connection in finally, even on error.
 */
package com.calvodex.sdpod.v3api.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHSettings;

/**
 * Runs select queries whose columns are not rows of a table (counts, aggregates, single columns)
 * and hands back their plain values. The queries are limited to the current help desk.
 */
public class DButilities {

    /**
     * Lazily created singleton; it holds no state besides the instance.
     */
    private static DButilities instance = null;

    private DButilities() {
    }

    public static synchronized DButilities getInstance() {
        if (instance == null) {
            instance = new DButilities();
        }
        return instance;
    }

    /**
     * The statement of the query, its values bound as parameters.
     */
    private PreparedStatement prepare(Connection conn, SelectQuery query) throws Exception {
        List<Object> params = new ArrayList<>();
        // getSelectSQL fills params with the query's values while writing the SQL, and they are
        // then bound to the statement in that order.
        return DataAccess.prepare(conn, RelationalAPI.getInstance().getSelectSQL(query, null, params), params);
    }

    /**
     * The number in the given column (1 based) of the first row of the query; 0 when it has no
     * row.
     */
    public long executeAndGetCountFromDB(Object query, int columnIndex) throws Exception {
        SelectQuery selectQuery = (SelectQuery) query;
        // The help desk criteria are added to the caller's query object itself, so the query is
        // changed after this call.
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Count");
            stmt = prepare(conn, selectQuery);
            rs = stmt.executeQuery();
            // Only the first row is read. A SQL NULL in that column also gives 0, as getLong does
            // for NULL.
            return rs.next() ? rs.getLong(columnIndex) : 0L;
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }

    /**
     * The rows of the query, each as the array of its column values in select order. With
     * skipHelpdeskCriteria the query is not limited to the current help desk.
     */
    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean skipHelpdeskCriteria) throws Exception {
        // Without the flag the caller's query is changed in place, as in the count method.
        if (!skipHelpdeskCriteria) {
            MDHSettings.getInstance().updateHelpdeskCriteria(query);
        }
        List<Object[]> rows = new ArrayList<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Values");
            stmt = prepare(conn, query);
            rs = stmt.executeQuery();
            // Each array is as wide as the number of selected columns; e.g. selecting ID and NAME
            // gives [id, name] per row.
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    // JDBC columns are 1 based, so array index i holds column i + 1.
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return rows;
    }

    /**
     * The rows of the query keyed by the value of the key column (named as in the query), in the
     * order of the query. A row whose key is null is kept under 0.
     */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String keyColumn) throws QueryConstructionException {
        MDHSettings.getInstance().updateHelpdeskCriteria(query);
        Map<Long, Object[]> rows = new LinkedHashMap<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Values");
            stmt = prepare(conn, query);
            rs = stmt.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            int keyIndex = -1;
            for (int i = 1; i <= columnCount; i++) {
                // The key column is matched without regard to case, against the label first and
                // then the name, and the first column that matches wins.
                if (keyColumn.equalsIgnoreCase(meta.getColumnLabel(i)) || keyColumn.equalsIgnoreCase(meta.getColumnName(i))) {
                    keyIndex = i;
                    break;
                }
            }
            if (keyIndex < 0) {
                // A key column that is not selected is reported before any row is read.
                throw new QueryConstructionException("Improper value: column " + keyColumn + " is not selected");
            }
            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                Object key = rs.getObject(keyIndex);
                // A null key is stored under 0L. A repeated key replaces the earlier row's values
                // but keeps its position in the LinkedHashMap. A non-numeric key throws
                // ClassCastException, which is wrapped below.
                rows.put(key == null ? 0L : ((Number) key).longValue(), row);
            }
        } catch (QueryConstructionException e) {
            // Rethrown as it is, so the message about the missing column is not wrapped a second
            // time.
            throw e;
        } catch (Exception e) {
            // Any other failure, e.g. an SQLException, becomes a QueryConstructionException that
            // carries only the message.
            throw new QueryConstructionException(e.getMessage());
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return rows;
    }
}
