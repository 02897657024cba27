/*
 * Wraps the static DataAccess calls behind a singleton, so the rest of the help desk reads, adds,
 * updates and deletes rows through one object. update chooses the call by the argument's type.
 * setRangeWithSort prepares paged queries: it applies the range, appends the given sort columns
 * and, when the query still has no sort, adds the primary key columns of the first table in the
 * query, found through MetaDataUtil. isDistinct decides when that key fallback is skipped.
 */
package com.adventnet.servicedesk.utils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

/**
 * The help desk's reads and writes of the database, through the persistence layer.
 */
public class DataAccessUtil {

    private static Logger logger = Logger.getLogger(DataAccessUtil.class.getName());

    private static DataAccessUtil dataAccessUtil = null;

    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    /**
     * An empty DataObject to add rows to.
     */
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /**
     * The rows of the table that meet the criteria (every row for null).
     */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /**
     * Writes the rows added to the DataObject (and any other change recorded in it); generated
     * ids are put into the rows. Gives the DataObject.
     */
    public Object add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /**
     * Writes a DataObject's recorded changes (gives the DataObject) or runs an UpdateQuery
     * (gives the number of rows changed).
     */
    public Object update(Object toUpdate) throws DataAccessException {
        if (toUpdate instanceof UpdateQuery) {
            return DataAccess.update((UpdateQuery) toUpdate);
        }
        // Anything that is not an UpdateQuery is cast to DataObject here, so any other type throws
        // ClassCastException.
        return DataAccess.update((DataObject) toUpdate);
    }

    /**
     * Deletes the rows that meet the criteria from the table its columns name; gives the number
     * of rows deleted.
     */
    public Object delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public static void setRangeWithSort(SelectQuery query, Range range) {
        // Passes no extra sort columns, so only the query's own sort or the key fallback orders
        // the page.
        setRangeWithSort(query, range, null);
    }

    /**
     * Limits the query to the range, sorted by the given columns after its own. A query left
     * without any sort is sorted by its base table's primary key, so that pages follow each
     * other (not for a query of distinct values, which can only sort on what it selects).
     */
    public static void setRangeWithSort(SelectQuery query, Range range, SortColumn[] sortColumns) {
        query.setRange(range);
        // Caller columns are appended after any the query already has, so they only order rows the
        // existing sort leaves tied.
        if (sortColumns != null) {
            for (SortColumn sortColumn : sortColumns) {
                query.addSortColumn(sortColumn);
            }
        }
        // Example: a query on WorkOrder with no sort and plain columns gets a sort column for each
        // WorkOrder key column, in the order the table definition lists them.
        if (query.getSortColumns().isEmpty() && !isDistinct(query)) {
            // The first table in the list is taken as the base. Its alias, not its name, qualifies
            // the key columns, so an aliased table still matches.
            Table base = query.getTableList().isEmpty() ? null : query.getTableList().get(0);
            TableDefinition def = (base == null) ? null : MetaDataUtil.getTableDefinitionByName(base.getTableName());
            if (def != null) {
                for (String pk : def.getPrimaryKeyColumns()) {
                    query.addSortColumn(new SortColumn(Column.getColumn(base.getTableAlias(), pk), true));
                }
            } else {
                // Without a table definition, or without any table, the query stays unsorted and
                // this is only logged at FINE.
                logger.log(Level.FINE, "No key to sort {0} by", base);
            }
        }
    }

    private static boolean isDistinct(SelectQuery query) {
        // A GROUP BY clause counts as distinct. Only SelectQueryImpl exposes that clause here, so
        // other query types are judged by their columns alone.
        if (query instanceof SelectQueryImpl && ((SelectQueryImpl) query).getGroupByClause() != null) {
            return true;
        }
        for (Object col : (List) query.getSelectColumns()) {
            // Any selected column that is DISTINCT or carries a function also blocks the key
            // fallback.
            if (((Column) col).isDistinct() || ((Column) col).getFunction() != null) {
                return true;
            }
        }
        return false;
    }
}
