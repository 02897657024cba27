// Stand-in for the persistence framework's database access.
package com.adventnet.persistence;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Reads queries into DataObjects and writes DataObjects, UpdateQuerys and deletes, all through
 * DBUtilities.getConnection. A write runs in one transaction; a generated id is put into its
 * UniqueValueHolder (and so into every row carrying it) and into the row. Writes drop the cache
 * entries kept for the tables written.
 */
public class DataAccess
{
    private static Logger logger = Logger.getLogger(DataAccess.class.getName());

    /**
     * The rows the query finds, grouped by the alias of their table, each table's rows once (by
     * primary key) in the order the query gives them. A table of the query appears when one of
     * its columns is selected; "*" selects every column of a table (of every table when it has
     * no table), and a query with no select column selects every column. The primary key and the
     * join columns of each table are read along unless the query groups or aggregates.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        List<Table> tables = query.getTableList();
        Map<String, Table> byAlias = new LinkedHashMap<String, Table>();
        for (Table table : tables) {
            byAlias.put(table.getTableAlias().toLowerCase(), table);
        }
        List<Column> columns = selectColumns(query, tables);
        List<Object> params = new ArrayList<Object>();
        String sql = RelationalAPI.getInstance().getSelectSQL(query, columns, params);
        WritableDataObject dobj = new WritableDataObject();
        dobj.addJoins(query.getJoins());
        logger.log(Level.FINE, "{0} {1}", new Object[] { sql, params });
        try (Connection con = DBUtilities.getInstance().getConnection("Read");
             PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            Map<String, Map<List<Object>, Row>> seen = new HashMap<String, Map<List<Object>, Row>>();
            Map<String, TableDefinition> definitions = new HashMap<String, TableDefinition>();
            boolean aggregating = aggregating(query, columns);
            while (rs.next()) {
                Map<String, Map<String, Object>> byTable = new LinkedHashMap<String, Map<String, Object>>();
                Map<String, Table> tableOf = new HashMap<String, Table>();
                for (int i = 0; i < columns.size(); i++) {
                    Column col = columns.get(i);
                    Table table = tableFor(col.getTableAlias(), byAlias, tables);
                    String alias = (table != null) ? table.getTableAlias() : col.getTableAlias();
                    tableOf.put(alias.toLowerCase(), (table != null) ? table : new Table(alias));
                    Map<String, Object> values = byTable.get(alias.toLowerCase());
                    if (values == null) {
                        values = new LinkedHashMap<String, Object>();
                        byTable.put(alias.toLowerCase(), values);
                    }
                    values.put(col.getColumnName().toUpperCase(), read(rs, i + 1));
                }
                for (Map.Entry<String, Map<String, Object>> e : byTable.entrySet()) {
                    Map<String, Object> values = e.getValue();
                    boolean allNull = true;
                    for (Object v : values.values()) {
                        allNull = allNull && v == null;
                    }
                    if (allNull) {
                        continue;
                    }
                    Table table = tableOf.get(e.getKey());
                    if (!definitions.containsKey(e.getKey())) {
                        definitions.put(e.getKey(), MetaDataUtil.getTableDefinitionByName(table.getTableName()));
                    }
                    TableDefinition def = definitions.get(e.getKey());
                    List<Object> identity = new ArrayList<Object>();
                    List<String> pk = (def == null) ? new ArrayList<String>() : def.getPrimaryKeyColumns();
                    if (!pk.isEmpty() && values.keySet().containsAll(pk) && !aggregating) {
                        for (String col : pk) {
                            identity.add(values.get(col));
                        }
                    } else {
                        identity.addAll(values.values());
                    }
                    Map<List<Object>, Row> rowsOfTable = seen.computeIfAbsent(e.getKey(), k -> new HashMap<List<Object>, Row>());
                    if (rowsOfTable.containsKey(identity) && !aggregating) {
                        continue;
                    }
                    Row row = new Row(table.getTableAlias(), table.getTableName(), def);
                    for (Map.Entry<String, Object> v : values.entrySet()) {
                        row.load(v.getKey(), v.getValue());
                    }
                    rowsOfTable.put(identity, row);
                    dobj.addReadRow(row);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql + " " + params, e);
        }
        return dobj;
    }

    /**
     * The rows of a table that meet the criteria (every row for null).
     */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * Writes the operations of the DataObject (the rows added, updated and deleted).
     */
    public static DataObject add(DataObject dobj) throws DataAccessException
    {
        return update(dobj);
    }

    /**
     * Writes the operations of the DataObject in the order they were recorded. A row carrying
     * the UniqueValueHolder of a row added in the same DataObject is inserted after it.
     */
    public static DataObject update(DataObject dobj) throws DataAccessException
    {
        List<ActionInfo> operations = dobj.getOperations();
        if (operations.isEmpty()) {
            return dobj;
        }
        Set<String> tables = new HashSet<String>();
        List<UniqueValueHolder> generated = new ArrayList<UniqueValueHolder>();
        try (Connection con = DBUtilities.getInstance().getConnection("Write")) {
            con.setAutoCommit(false);
            try {
                Map<Row, Boolean> done = new IdentityHashMap<Row, Boolean>();
                for (ActionInfo op : operations) {
                    tables.add(op.getValue().getOriginalTableName());
                    if (op.getOperation() == ActionInfo.INSERT) {
                        insert(con, op.getValue(), operations, done, generated);
                    } else if (op.getOperation() == ActionInfo.UPDATE) {
                        updateRow(con, op.getValue());
                    } else {
                        deleteRow(con, op.getValue());
                    }
                }
                con.commit();
            } catch (SQLException | DataAccessException | RuntimeException e) {
                con.rollback();
                for (UniqueValueHolder uvh : generated) {
                    uvh.setValue(null);
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
        dobj.written();
        CacheManager.getCacheRepository().tablesChanged(tables);
        return dobj;
    }

    /**
     * Runs an UpdateQuery; gives the number of rows changed.
     */
    public static int update(UpdateQuery query) throws DataAccessException
    {
        UpdateQueryImpl update = (UpdateQueryImpl) query;
        List<Object> params = new ArrayList<Object>();
        String sql = RelationalAPI.getInstance().getUpdateSQL(update, params);
        int count = execute(sql, params);
        CacheManager.getCacheRepository().tablesChanged(java.util.Collections.singleton(update.getTableName()));
        return count;
    }

    /**
     * Deletes the rows that meet the criteria from the table of its (first) column; gives the
     * number of rows deleted.
     */
    public static int delete(Criteria criteria) throws DataAccessException
    {
        Criteria leaf = criteria;
        while (leaf != null && leaf.getLeftCriteria() != null) {
            leaf = leaf.getLeftCriteria();
        }
        if (leaf == null || leaf.getColumn() == null || leaf.getColumn().getTableAlias() == null) {
            throw new DataAccessException("No table to delete from in criteria: " + criteria);
        }
        String tableName = leaf.getColumn().getTableAlias();
        List<Object> params = new ArrayList<Object>();
        String sql = RelationalAPI.getInstance().getDeleteSQL(tableName, criteria, params);
        int count = execute(sql, params);
        CacheManager.getCacheRepository().tablesChanged(java.util.Collections.singleton(tableName));
        return count;
    }

    /**
     * The values of the first column of the query, for a sub-query applied in memory.
     */
    static List<Object> getColumnValues(SelectQuery query) throws DataAccessException
    {
        List<Object> params = new ArrayList<Object>();
        String sql = RelationalAPI.getInstance().getSelectSQL(query, null, params);
        List<Object> values = new ArrayList<Object>();
        try (Connection con = DBUtilities.getInstance().getConnection("Read");
             PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                values.add(read(rs, 1));
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql + " " + params, e);
        }
        return values;
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException
    {
        logger.log(Level.FINE, "{0} {1}", new Object[] { sql, params });
        try (Connection con = DBUtilities.getInstance().getConnection("Write");
             PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + sql + " " + params, e);
        }
    }

    public static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException
    {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    private static Object read(ResultSet rs, int index) throws SQLException
    {
        Object value = rs.getObject(index);
        if (value instanceof Clob) {
            return rs.getString(index);
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        return value;
    }

    private static Table tableFor(String alias, Map<String, Table> byAlias, List<Table> tables)
    {
        if (alias == null) {
            return tables.isEmpty() ? null : tables.get(0);
        }
        Table table = byAlias.get(alias.toLowerCase());
        if (table == null) {
            for (Table t : tables) {
                if (alias.equalsIgnoreCase(t.getTableName())) {
                    return t;
                }
            }
        }
        return table;
    }

    private static boolean aggregating(SelectQuery query, List<Column> columns)
    {
        if (query instanceof SelectQueryImpl && ((SelectQueryImpl) query).getGroupByClause() != null) {
            return true;
        }
        for (Column col : columns) {
            if (col.getFunction() != null || col.isDistinct()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The columns to read: the query's, with "*" spelled out per table, and each table's primary
     * key and join columns added when missing (not for grouping or aggregating queries), so that
     * rows are told apart and related.
     */
    private static List<Column> selectColumns(SelectQuery query, List<Table> tables)
    {
        List<Column> given = new ArrayList<Column>();
        for (Object col : query.getSelectColumns()) {
            given.add((Column) col);
        }
        if (given.isEmpty()) {
            given.add(new Column(null, "*"));
        }
        List<Column> columns = new ArrayList<Column>();
        for (Column col : given) {
            if (col.getFunction() == null && "*".equals(col.getColumnName())) {
                for (Table table : tables) {
                    if (col.getTableAlias() == null || col.getTableAlias().equalsIgnoreCase(table.getTableAlias())) {
                        TableDefinition def = MetaDataUtil.getTableDefinitionByName(table.getTableName());
                        if (def != null) {
                            for (String name : def.getColumnNames()) {
                                columns.add(new Column(table.getTableAlias(), name));
                            }
                        }
                    }
                }
            } else {
                columns.add(col);
            }
        }
        if (!aggregating(query, columns)) {
            for (Table table : tables) {
                boolean used = false;
                Set<String> present = new HashSet<String>();
                for (Column col : columns) {
                    if (col.getTableAlias() != null && (col.getTableAlias().equalsIgnoreCase(table.getTableAlias()) || col.getTableAlias().equalsIgnoreCase(table.getTableName()))) {
                        used = true;
                        present.add(col.getColumnName().toUpperCase());
                    }
                }
                if (!used) {
                    continue;
                }
                List<String> needed = new ArrayList<String>();
                TableDefinition def = MetaDataUtil.getTableDefinitionByName(table.getTableName());
                if (def != null) {
                    needed.addAll(def.getPrimaryKeyColumns());
                }
                for (Object o : query.getJoins()) {
                    Join join = (Join) o;
                    for (int i = 0; i < join.getNumberOfColumns(); i++) {
                        if (table.getTableAlias().equalsIgnoreCase(join.getBaseTableAlias()) || table.getTableName().equalsIgnoreCase(join.getBaseTableAlias())) {
                            needed.add(join.getBaseTableColumn(i).toUpperCase());
                        }
                        if (table.getTableAlias().equalsIgnoreCase(join.getReferencedTableAlias())) {
                            needed.add(join.getReferencedTableColumn(i).toUpperCase());
                        }
                    }
                }
                for (String col : needed) {
                    if (present.add(col)) {
                        columns.add(new Column(table.getTableAlias(), col));
                    }
                }
            }
        }
        return columns;
    }

    private static boolean generatedHere(Row row, String col, Object value)
    {
        return value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null
            && ((UniqueValueHolder) value).getColumnName().equalsIgnoreCase(col)
            && ((UniqueValueHolder) value).getTableName().equalsIgnoreCase(row.getOriginalTableName());
    }

    private static void insert(Connection con, Row row, List<ActionInfo> operations, Map<Row, Boolean> done, List<UniqueValueHolder> generated)
        throws SQLException, DataAccessException
    {
        if (done.put(row, Boolean.TRUE) != null) {
            return;
        }
        TableDefinition def = row.getDefinition();
        List<String> cols = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        List<String> generatedCols = new ArrayList<String>();
        for (Object o : row.getColumns()) {
            String col = (String) o;
            Object value = row.get(col);
            if (generatedHere(row, col, value) || (value == null && def != null && def.isGenerated(col))) {
                generatedCols.add(col);
                continue;
            }
            if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null) {
                Row owner = owner((UniqueValueHolder) value, operations);
                if (owner == null || owner == row) {
                    throw new DataAccessException("The value of " + value + " for " + row.getTableName() + "." + col + " is not known: its row is not added");
                }
                insert(con, owner, operations, done, generated);
            }
            if (value == null) {
                continue;
            }
            cols.add(col);
            params.add(RelationalAPI.toColumnValue(value, def, col));
        }
        String table = RelationalAPI.quote(row.getOriginalTableName());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table);
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append((i > 0) ? ", " : "").append(RelationalAPI.quote(cols.get(i)));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append((i > 0) ? ", ?" : "?");
            }
            sql.append(')');
        }
        logger.log(Level.FINE, "{0} {1}", new Object[] { sql, params });
        String[] keyNames = new String[generatedCols.size()];
        for (int i = 0; i < keyNames.length; i++) {
            keyNames[i] = generatedCols.get(i).toLowerCase();
        }
        try (PreparedStatement ps = keyNames.length > 0 ? con.prepareStatement(sql.toString(), keyNames) : con.prepareStatement(sql.toString())) {
            bind(ps, params);
            ps.executeUpdate();
            if (keyNames.length > 0) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        for (int i = 0; i < keyNames.length; i++) {
                            Object key = read(keys, i + 1);
                            Object holder = row.get(generatedCols.get(i));
                            if (holder instanceof UniqueValueHolder) {
                                ((UniqueValueHolder) holder).setValue(key);
                                generated.add((UniqueValueHolder) holder);
                            } else {
                                UniqueValueHolder uvh = new UniqueValueHolder(row.getOriginalTableName(), generatedCols.get(i));
                                uvh.setValue(key);
                                row.set(generatedCols.get(i), uvh);
                                generated.add(uvh);
                            }
                        }
                    }
                }
            }
        }
    }

    private static Row owner(UniqueValueHolder uvh, List<ActionInfo> operations)
    {
        for (ActionInfo op : operations) {
            if (op.getOperation() == ActionInfo.INSERT && op.getValue().get(uvh.getColumnName()) == uvh
                && op.getValue().getOriginalTableName().equalsIgnoreCase(uvh.getTableName())) {
                return op.getValue();
            }
        }
        return null;
    }

    /**
     * WHERE of a row already in the database: its primary key, or (a table without one) every
     * value it was read with.
     */
    private static String where(Row row, List<Object> params) throws DataAccessException
    {
        TableDefinition def = row.getDefinition();
        List<String> keyCols = (def == null) ? new ArrayList<String>() : def.getPrimaryKeyColumns();
        boolean byKey = !keyCols.isEmpty();
        if (!byKey) {
            for (Object col : row.getColumns()) {
                if (row.getOriginalValue(col) != null) {
                    keyCols.add((String) col);
                }
            }
        }
        if (keyCols.isEmpty()) {
            throw new DataAccessException("Row " + row + " cannot be told from other rows");
        }
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < keyCols.size(); i++) {
            String col = keyCols.get(i);
            Object value = row.getOriginalValue(col);
            if (value == null && byKey) {
                value = row.get(col);
            }
            if (value == null) {
                throw new DataAccessException("Row " + row + " has no value for its key " + col);
            }
            sb.append((i > 0) ? " AND " : "").append(RelationalAPI.quote(col)).append(" = ?");
            params.add(RelationalAPI.toColumnValue(value, def, col));
        }
        return sb.toString();
    }

    private static void updateRow(Connection con, Row row) throws SQLException, DataAccessException
    {
        List changed = row.getChangedColumnIndices();
        if (changed == null) {
            return;
        }
        List columns = row.getColumns();
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.quote(row.getOriginalTableName())).append(" SET ");
        for (int i = 0; i < changed.size(); i++) {
            String col = (String) columns.get(((Integer) changed.get(i)) - 1);
            sql.append((i > 0) ? ", " : "").append(RelationalAPI.quote(col)).append(" = ?");
            params.add(RelationalAPI.toColumnValue(row.get(col), row.getDefinition(), col));
        }
        sql.append(where(row, params));
        run(con, sql.toString(), params);
    }

    private static void deleteRow(Connection con, Row row) throws SQLException, DataAccessException
    {
        List<Object> params = new ArrayList<Object>();
        String sql = "DELETE FROM " + RelationalAPI.quote(row.getOriginalTableName()) + where(row, params);
        run(con, sql, params);
    }

    private static void run(Connection con, String sql, List<Object> params) throws SQLException
    {
        logger.log(Level.FINE, "{0} {1}", new Object[] { sql, params });
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        }
    }
}
