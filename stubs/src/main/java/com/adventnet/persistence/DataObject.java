// Stand-in for the persistence framework's in-memory set of rows.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;

/**
 * Rows grouped by table (names looked up ignoring case; a table "is in" the DataObject while it
 * has rows), as read by DataAccess, and the operations (insert, update, delete) recorded on
 * them by addRow, updateRow and deleteRow until DataAccess writes them. The joins of the query
 * it was read with relate its rows (getRows(table, row)).
 */
public class DataObject implements Cloneable
{
    private static Logger logger = Logger.getLogger(DataObject.class.getName());

    private Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private Map<String, String> tableNames = new LinkedHashMap<String, String>();
    private List<ActionInfo> operations = new ArrayList<ActionInfo>();
    private List<Join> joins = new ArrayList<Join>();

    /**
     * A copy with copies of the rows and of the pending operations.
     */
    public Object clone()
    {
        DataObject copy;
        try {
            copy = (DataObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        Map<Row, Row> copies = new java.util.IdentityHashMap<Row, Row>();
        copy.tables = new LinkedHashMap<String, List<Row>>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> rows = new ArrayList<Row>();
            for (Row row : e.getValue()) {
                Row rowCopy = row.copy();
                copies.put(row, rowCopy);
                rows.add(rowCopy);
            }
            copy.tables.put(e.getKey(), rows);
        }
        copy.tableNames = new LinkedHashMap<String, String>(tableNames);
        copy.operations = new ArrayList<ActionInfo>();
        for (ActionInfo op : operations) {
            Row rowCopy = copies.get(op.getValue());
            copy.operations.add(new ActionInfo(op.getOperation(), (rowCopy != null) ? rowCopy : op.getValue().copy()));
        }
        copy.joins = new ArrayList<Join>(joins);
        return copy;
    }

    private static String key(String tableName)
    {
        return (tableName == null) ? null : tableName.toLowerCase();
    }

    private List<Row> rows(String tableName)
    {
        List<Row> rows = tables.get(key(tableName));
        return (rows == null) ? Collections.<Row>emptyList() : rows;
    }

    private void put(Row row)
    {
        String k = key(row.getTableName());
        List<Row> rows = tables.get(k);
        if (rows == null) {
            rows = new ArrayList<Row>();
            tables.put(k, rows);
            tableNames.put(k, row.getTableName());
        }
        rows.add(row);
    }

    private boolean holds(Row row)
    {
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    private ActionInfo pending(Row row)
    {
        for (ActionInfo op : operations) {
            if (op.getValue() == row) {
                return op;
            }
        }
        return null;
    }

    /**
     * Adds a row, to be inserted.
     */
    public Object addRow(Row row)
    {
        if (!holds(row)) {
            put(row);
            operations.add(new ActionInfo(ActionInfo.INSERT, row));
            row.setOperationIndex(ActionInfo.INSERT);
        }
        return this;
    }

    /**
     * Records a change of a row, to be updated. A row not held here stands for the held row of
     * the same table with the same primary key, which takes its values; without one it is added
     * as a row to update.
     */
    public Object updateRow(Row row)
    {
        Row held = holds(row) ? row : samePrimaryKey(row);
        if (held == null) {
            put(row);
            held = row;
        } else if (held != row) {
            for (Object col : row.getColumns()) {
                Object value = row.get(col);
                if (row.hasValue((String) col) && !(value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null)) {
                    held.set((String) col, value);
                }
            }
        }
        if (pending(held) == null) {
            operations.add(new ActionInfo(ActionInfo.UPDATE, held));
            held.setOperationIndex(ActionInfo.UPDATE);
        }
        return this;
    }

    private Row samePrimaryKey(Row row)
    {
        List<String> pk = row.getPrimaryKeyColumns();
        if (pk.isEmpty()) {
            return null;
        }
        for (Row r : rows(row.getTableName())) {
            boolean same = true;
            for (String col : pk) {
                Object v = RowMatcher.plain(row.get(col));
                same = same && v != null && Objects.equals(v, RowMatcher.plain(r.get(col)));
            }
            if (same) {
                return r;
            }
        }
        return null;
    }

    /**
     * Removes a row, to be deleted (a row added here and not yet inserted is just dropped).
     */
    public Object deleteRow(Row row)
    {
        Row held = holds(row) ? row : samePrimaryKey(row);
        if (held == null) {
            held = row;
        } else {
            rows(held.getTableName()).remove(held);
        }
        ActionInfo op = pending(held);
        if (op != null) {
            operations.remove(op);
        }
        if (op == null || op.getOperation() != ActionInfo.INSERT) {
            operations.add(new ActionInfo(ActionInfo.DELETE, held));
            held.setOperationIndex(ActionInfo.DELETE);
        } else {
            held.setOperationIndex(0);
        }
        return this;
    }

    /**
     * Deletes the rows of the table that meet the criteria (all of them for null).
     */
    public Object deleteRows(String tableName, Criteria criteria)
    {
        List<Row> matching = select(tableName, criteria);
        for (Row row : matching) {
            deleteRow(row);
        }
        return this;
    }

    /**
     * The rows and pending operations of another DataObject, added to this one.
     */
    public Object append(DataObject other)
    {
        for (List<Row> rows : other.tables.values()) {
            for (Row row : rows) {
                if (!holds(row)) {
                    put(row);
                }
            }
        }
        for (ActionInfo op : other.operations) {
            if (pending(op.getValue()) == null) {
                operations.add(op);
            }
        }
        for (Join join : other.joins) {
            if (!joins.contains(join)) {
                joins.add(join);
            }
        }
        return this;
    }

    /**
     * Same as append for a DataObject.
     */
    public Object merge(Object other)
    {
        return append((DataObject) other);
    }

    public boolean containsTable(String tableName)
    {
        return !rows(tableName).isEmpty();
    }

    public boolean isEmpty()
    {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The number of rows of the table, or -1 when it has none.
     */
    public int size(String tableName)
    {
        int size = rows(tableName).size();
        return (size == 0) ? -1 : size;
    }

    /**
     * The names of the tables that have rows.
     */
    public List getTableNames()
    {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(tableNames.get(e.getKey()));
            }
        }
        return names;
    }

    public Row getRow(String tableName)
    {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String tableName)
    {
        return getRow(tableName);
    }

    /**
     * The first row of getRows(tableName, condition), or null.
     */
    public Row getRow(String tableName, Object condition)
    {
        Iterator it = getRows(tableName, condition);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Iterator getRows(String tableName)
    {
        return new ArrayList<Row>(rows(tableName)).iterator();
    }

    /**
     * The rows of the table that meet a Criteria, or that relate to a Row (of another table)
     * through a join of the query this DataObject was read with or, failing that, a foreign key
     * between the two tables.
     */
    public Iterator getRows(String tableName, Object condition)
    {
        if (condition instanceof Row) {
            return related(tableName, (Row) condition).iterator();
        }
        return select(tableName, (Criteria) condition).iterator();
    }

    private List<Row> select(String tableName, Criteria criteria)
    {
        List<Row> result = new ArrayList<Row>();
        for (Row row : rows(tableName)) {
            try {
                if (RowMatcher.matches(row, criteria)) {
                    result.add(row);
                }
            } catch (DataAccessException e) {
                throw new IllegalStateException("Sub-query of " + criteria + " cannot be read", e);
            }
        }
        return result;
    }

    private List<Row> related(String tableName, Row other)
    {
        List<String[]> pairs = new ArrayList<String[]>(); // column of tableName, column of other
        for (Join join : joins) {
            if (join.getNumberOfColumns() == 0) {
                continue;
            }
            boolean forward = same(join.getBaseTableAlias(), other.getTableName()) && same(join.getReferencedTableAlias(), tableName);
            boolean backward = same(join.getReferencedTableAlias(), other.getTableName()) && same(join.getBaseTableAlias(), tableName);
            if (forward || backward) {
                for (int i = 0; i < join.getNumberOfColumns(); i++) {
                    pairs.add(forward ? new String[] { join.getReferencedTableColumn(i), join.getBaseTableColumn(i) }
                                      : new String[] { join.getBaseTableColumn(i), join.getReferencedTableColumn(i) });
                }
                break;
            }
        }
        if (pairs.isEmpty()) {
            Row sample = getRow(tableName);
            String thisTable = (sample != null) ? sample.getOriginalTableName() : tableName;
            pairs.addAll(foreignKeyPairs(thisTable, other.getOriginalTableName(), false));
            if (pairs.isEmpty()) {
                pairs.addAll(foreignKeyPairs(other.getOriginalTableName(), thisTable, true));
            }
        }
        List<Row> result = new ArrayList<Row>();
        if (pairs.isEmpty()) {
            logger.log(Level.FINE, "No relation between {0} and {1}", new Object[] { tableName, other.getTableName() });
            return result;
        }
        for (Row row : rows(tableName)) {
            boolean match = true;
            for (String[] pair : pairs) {
                Object a = RowMatcher.plain(row.get(pair[0]));
                Object b = RowMatcher.plain(other.get(pair[1]));
                match = match && a != null && b != null && RowMatcher.compare(a, b, true) == 0;
            }
            if (match) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Column pairs of a foreign key of slave referring to master, as (column of the first table
     * asked for, column of the other); reversed swaps the pair.
     */
    private static List<String[]> foreignKeyPairs(String slave, String master, boolean reversed)
    {
        List<String[]> pairs = new ArrayList<String[]>();
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(slave);
        if (def == null) {
            return pairs;
        }
        for (ForeignKeyDefinition fk : def.getForeignKeys()) {
            if (fk.getMasterTableName().equalsIgnoreCase(master)) {
                List fkCols = fk.getFkColumns();
                List refCols = fk.getFkRefColumns();
                for (int i = 0; i < fkCols.size(); i++) {
                    pairs.add(reversed ? new String[] { (String) refCols.get(i), (String) fkCols.get(i) } : new String[] { (String) fkCols.get(i), (String) refCols.get(i) });
                }
                break;
            }
        }
        return pairs;
    }

    private static boolean same(String a, String b)
    {
        return a != null && a.equalsIgnoreCase(b);
    }

    /**
     * The values of a column over the rows of the table.
     */
    public Iterator get(String tableName, String columnName)
    {
        List<Object> values = new ArrayList<Object>();
        for (Row row : rows(tableName)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    /**
     * The value of the column in the first row of the table, or null.
     */
    public Object getFirstValue(String tableName, String columnName)
    {
        Row row = getRow(tableName);
        return (row == null) ? null : row.get(columnName);
    }

    /**
     * The value of the column in the first row that meets the criteria, or null.
     */
    public Object getValue(String tableName, String columnName, Criteria criteria)
    {
        Row row = getRow(tableName, criteria);
        return (row == null) ? null : row.get(columnName);
    }

    /**
     * Sets the column in every row of the table and records the changes.
     */
    public Object set(String tableName, String columnName, Object value)
    {
        for (Row row : new ArrayList<Row>(rows(tableName))) {
            row.set(columnName, value);
            updateRow(row);
        }
        return this;
    }

    /**
     * Orders the rows of the table by the sort columns (nulls first when ascending).
     */
    public Object sortRows(String tableName, final SortColumn[] sortColumns)
    {
        List<Row> rows = tables.get(key(tableName));
        if (rows != null) {
            rows.sort((a, b) -> {
                for (SortColumn sc : sortColumns) {
                    Object va = RowMatcher.plain(a.get(sc.getColumnName()));
                    Object vb = RowMatcher.plain(b.get(sc.getColumnName()));
                    int c = (va == null) ? ((vb == null) ? 0 : -1) : (vb == null) ? 1 : RowMatcher.compare(va, vb, true);
                    if (c != 0) {
                        return sc.isAscending() ? c : -c;
                    }
                }
                return 0;
            });
        }
        return this;
    }

    /**
     * The operations (ActionInfo) waiting to be written, in the order they were recorded.
     */
    public List getOperations()
    {
        return new ArrayList<ActionInfo>(operations);
    }

    /**
     * Adds a row read from the database (no operation).
     */
    void addReadRow(Row row)
    {
        put(row);
    }

    void addJoins(List<Join> queryJoins)
    {
        joins.addAll(queryJoins);
    }

    /**
     * After DataAccess wrote the operations: every row takes its written values and no operation
     * is left.
     */
    void written()
    {
        for (ActionInfo op : operations) {
            op.getValue().written();
        }
        for (List<Row> rows : tables.values()) {
            for (Row row : rows) {
                row.written();
            }
        }
        operations.clear();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("DataObject{");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                sb.append(tableNames.get(e.getKey())).append('=').append(e.getValue()).append(' ');
            }
        }
        if (!operations.isEmpty()) {
            sb.append("operations=").append(operations);
        }
        return sb.append('}').toString();
    }
}
