/*
 * Executes raw SQL text on a connection from DBUtilities. execQuery wraps the ResultSet in a
 * DataSet and lets a caller-supplied transformer build the result while the cursor is still open.
 * execUpdate returns the changed-row count. Each call opens and closes its own connection, so
 * nothing is held between calls.
 */
package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Runs SQL that the persistence layer already built (RelationalAPI.getSelectSQL and the like)
 * straight on a database connection.
 */
public class SDQueryExecutor {

    private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());

    /**
     * Turns the rows of a query into the caller's result.
     */
    public interface SDDataSetTransformer<T> {
        /**
         * Called while the ResultSet is open; the DataSet must not be kept or read after transform
         * returns, because the finally block closes it.
         */
        T transform(DataSet dataSet) throws SQLException;
    }

    /**
     * Runs the select and hands its rows to the transformer; the connection is closed afterwards.
     */
    public static <T> T execQuery(String query, SDDataSetTransformer<T> transformer) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("SDQueryExecutor.execQuery");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            return transformer.transform(new DataSet(rs));
        } finally {
            // Closes in the reverse order of opening, result set first and connection last, even
            // when the query or the transform throws.
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }

    /**
     * Runs an insert, update or delete statement and returns the number of rows it changed.
     */
    public static int execUpdate(String query) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DBUtilities.getInstance().getConnection("SDQueryExecutor.execUpdate");
            stmt = conn.createStatement();
            int count = stmt.executeUpdate(query);
            logger.log(Level.FINE, "{0} rows changed", count);
            return count;
        } finally {
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }
}
