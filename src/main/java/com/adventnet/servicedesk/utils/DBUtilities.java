/*
 * Opens JDBC connections from the server settings and runs small selects through the
 * DataAccessUtil singleton. getConnection keeps one extra connection per URL in the static
 * KEPT_OPEN map and locks on that map while it checks it. It then returns a separate, fresh
 * connection to the caller. The lookup methods build a SelectQuery on one table, add the wanted
 * columns and the caller's criteria, and read the resulting DataObject. getDepartmentOfRequester,
 * getSiteOfDepartment and getOwnerForCategory are fixed lookups built on getResultObject.
 */
package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The way to the help desk database: connections (settings db.url, db.user, db.password) and
 * single-table lookups. While the program runs one connection per database is kept open, so
 * that the embedded database is not closed and reopened between calls.
 */
public class DBUtilities {

    private static Logger logger = Logger.getLogger(DBUtilities.class.getName());

    private static DBUtilities dbUtilities = null;

    /**
     * Keyed by the db.url value. An entry is replaced only when it is missing or its connection is
     * closed, and the kept connection is never returned to a caller.
     */
    private static final Map<String, Connection> KEPT_OPEN = new HashMap<String, Connection>();

    /**
     * The lazy singleton is synchronized, so concurrent first calls still create only one
     * instance.
     */
    public static synchronized DBUtilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    /**
     * A new connection to the database; the caller closes it. purpose names the caller in the
     * log.
     */
    public Connection getConnection(String purpose) {
        String url = ServiceDeskServer.getSetting("db.url");
        // User and password fall back to fixed defaults when their settings are absent.
        String user = ServiceDeskServer.getSetting("db.user", "sa");
        String password = ServiceDeskServer.getSetting("db.password", "");
        try {
            synchronized (KEPT_OPEN) {
                Connection kept = KEPT_OPEN.get(url);
                // isClosed is checked so that a kept connection closed elsewhere is reopened on
                // the next call rather than left in the map.
                if (kept == null || kept.isClosed()) {
                    KEPT_OPEN.put(url, DriverManager.getConnection(url, user, password));
                }
            }
            logger.log(Level.FINEST, "Connection for {0}", purpose);
            // The caller always gets a second, separate connection, so closing it leaves the kept
            // connection open.
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            // A SQLException from either opening is rethrown unchecked, with the URL and purpose
            // in the message.
            throw new IllegalStateException("The database " + url + " cannot be opened (" + purpose + ")", e);
        }
    }

    /**
     * Closes a connection, statement or result set, ignoring null and any error.
     */
    public static Object closeQuietly(Object resource) {
        // Anything that is not AutoCloseable, null included, is passed over without any action.
        if (resource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) resource).close();
            } catch (Exception e) {
                logger.log(Level.FINE, "Close failed", e);
            }
        }
        // Always null, which lets a caller clear its variable by assigning the result.
        return null;
    }

    /**
     * The rows of the table that meet the criteria (a Criteria, or null for every row).
     */
    public DataObject getRows(String tableName, Object criteria) throws DataAccessException {
        // A criteria argument that is not a Criteria makes this cast throw ClassCastException.
        return DataAccessUtil.getInstance().get(tableName, (Criteria) criteria);
    }

    /**
     * The value of the column in the first row of the table that meets the criteria, or null.
     */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        // select fetches only this column for every matching row, and getFirstValue then reads the
        // first one. With several matches, the value depends on the order the query returns the
        // rows in.
        return select(tableName, criteria, columnName).getFirstValue(tableName, columnName);
    }

    /**
     * The values of the column in the rows of the table that meet the criteria.
     */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        Vector values = new Vector();
        // Values keep the order of the returned rows, and duplicates stay because a Vector is a
        // list.
        Iterator it = select(tableName, criteria, columnName).get(tableName, columnName);
        while (it.hasNext()) {
            values.add(it.next());
        }
        return values;
    }

    /**
     * keyColumn to valueColumn over the rows of the table that meet the criteria; rows with
     * either value null are left out.
     */
    public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, keyColumn));
        query.addSelectColumn(Column.getColumn(tableName, valueColumn));
        query.setCriteria(criteria);
        Hashtable table = new Hashtable();
        Iterator it = DataAccessUtil.getInstance().get(query).getRows(tableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Hashtable rejects null keys and values, hence the check. A key seen twice keeps the
            // value from the later row.
            if (row.get(keyColumn) != null && row.get(valueColumn) != null) {
                table.put(row.get(keyColumn), row.get(valueColumn));
            }
        }
        return table;
    }

    /**
     * The department of a requester (UserDepartment), or null.
     */
    public Long getDepartmentOfRequester(Long userId) throws DataAccessException {
        return (Long) getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0), "DEPTID");
    }

    /**
     * The site of a department, or null.
     */
    public Long getSiteOfDepartment(Long deptId) throws DataAccessException {
        return (Long) getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "SITEID");
    }

    /**
     * The technician who owns a category, or null.
     */
    public Long getOwnerForCategory(Long categoryId) throws DataAccessException {
        return (Long) getResultObject("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryId, 0), "TECHNICIANID");
    }

    /**
     * Shared by getResultObject and getResultVector. The returned DataObject holds only the one
     * selected column of each matching row.
     */
    private DataObject select(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName));
        query.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(query);
    }
}
