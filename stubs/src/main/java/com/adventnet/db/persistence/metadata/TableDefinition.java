// Stand-in for the persistence framework's table definition.
package com.adventnet.db.persistence.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A table as the database describes it: columns in table order (names upper case) with their
 * java.sql.Types, primary key, columns whose value the database generates, and foreign keys.
 */
public class TableDefinition
{
    private String tableName;
    private Map<String, Integer> columnTypes = new LinkedHashMap<String, Integer>();
    private List<String> primaryKey = new ArrayList<String>();
    private Set<String> generatedColumns = new HashSet<String>();
    private List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();

    public TableDefinition(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Reads the definition of a table from the JDBC metadata of the connection; null when the
     * database has no such table. The definition keeps the name as asked for.
     */
    public static TableDefinition read(Connection con, String tableName) throws SQLException
    {
        DatabaseMetaData md = con.getMetaData();
        String schema = con.getSchema();
        String esc = md.getSearchStringEscape();
        String pattern = (esc == null || esc.isEmpty()) ? tableName : tableName.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
        TableDefinition def = new TableDefinition(tableName);
        String dbName = null;
        for (String candidate : new String[] { pattern.toLowerCase(), pattern.toUpperCase(), pattern }) {
            try (ResultSet rs = md.getColumns(null, schema, candidate, null)) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                        dbName = rs.getString("TABLE_NAME");
                        String col = rs.getString("COLUMN_NAME").toUpperCase();
                        def.columnTypes.put(col, rs.getInt("DATA_TYPE"));
                        if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))) {
                            def.generatedColumns.add(col);
                        }
                    }
                }
            }
            if (dbName != null) {
                break;
            }
        }
        if (dbName == null) {
            return null;
        }
        Map<Short, String> pk = new TreeMap<Short, String>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, dbName)) {
            while (rs.next()) {
                pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        def.primaryKey.addAll(pk.values());
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<String, ForeignKeyDefinition>();
        try (ResultSet rs = md.getImportedKeys(null, schema, dbName)) {
            while (rs.next()) {
                String name = rs.getString("FK_NAME") + "|" + rs.getString("PKTABLE_NAME");
                ForeignKeyDefinition fk = fks.get(name);
                if (fk == null) {
                    fk = new ForeignKeyDefinition(tableName, rs.getString("PKTABLE_NAME"));
                    fks.put(name, fk);
                }
                fk.addColumns(rs.getString("FKCOLUMN_NAME").toUpperCase(), rs.getString("PKCOLUMN_NAME").toUpperCase());
            }
        }
        def.foreignKeys.addAll(fks.values());
        return def;
    }

    public String getTableName()
    {
        return tableName;
    }

    public List<String> getColumnNames()
    {
        return new ArrayList<String>(columnTypes.keySet());
    }

    public boolean hasColumn(String columnName)
    {
        return columnName != null && columnTypes.containsKey(columnName.toUpperCase());
    }

    /**
     * The java.sql.Types of the column, or null for a column the table does not have.
     */
    public Integer getColumnType(String columnName)
    {
        return (columnName == null) ? null : columnTypes.get(columnName.toUpperCase());
    }

    public boolean isCharacterColumn(String columnName)
    {
        Integer type = getColumnType(columnName);
        return type != null && (type == Types.VARCHAR || type == Types.CHAR || type == Types.CLOB || type == Types.NVARCHAR
                                || type == Types.NCHAR || type == Types.NCLOB || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR);
    }

    public List<String> getPrimaryKeyColumns()
    {
        return new ArrayList<String>(primaryKey);
    }

    /**
     * True for a column whose value the database generates when a row is added without it.
     */
    public boolean isGenerated(String columnName)
    {
        return columnName != null && generatedColumns.contains(columnName.toUpperCase());
    }

    /**
     * The foreign keys of this table (this table is their slave).
     */
    public List<ForeignKeyDefinition> getForeignKeys()
    {
        return new ArrayList<ForeignKeyDefinition>(foreignKeys);
    }

    @Override
    public String toString()
    {
        return tableName + columnTypes.keySet() + " PK" + primaryKey;
    }
}
