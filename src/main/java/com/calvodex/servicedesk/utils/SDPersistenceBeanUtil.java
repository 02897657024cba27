/*
 * Exposes two shared handles whose get methods only build and run select queries through
 * DataAccessUtil, so code given a handle can read rows but has no write method to call. The
 * package-private constructor keeps other packages from making more handles.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Read-only persistence handles. READONLY_PERSISTENCE reads for the current portal,
 * ALL_PORTAL_READONLY_PERSISTENCE for every portal; the setup has one portal, so both read the same
 * rows. Neither can write.
 */
public class SDPersistenceBeanUtil {

    /**
     * A persistence handle that can only read.
     */
    public static class ReadOnlyPersistence {

        ReadOnlyPersistence() {
        }

        /**
         * The rows that the query selects.
         */
        public DataObject get(SelectQuery query) throws DataAccessException {
            return DataAccessUtil.getInstance().get(query);
        }

        /**
         * All columns of the table's rows that match the criteria (all rows when it is null).
         */
        public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            // Criteria is set only when present, so a null leaves the query unfiltered instead of
            // passing null to setCriteria.
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return DataAccessUtil.getInstance().get(query);
        }
    }

    public static final ReadOnlyPersistence READONLY_PERSISTENCE = new ReadOnlyPersistence();

    /**
     * Built the same way as READONLY_PERSISTENCE; the two differ only by name, so the choice
     * between them records the scope the caller intends.
     */
    public static final ReadOnlyPersistence ALL_PORTAL_READONLY_PERSISTENCE = new ReadOnlyPersistence();
}
