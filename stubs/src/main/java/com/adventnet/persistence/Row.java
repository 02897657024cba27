// Stand-in for the persistence framework's table row.
package com.adventnet.persistence;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

/**
 * One row of a table: its columns in table order (names upper case, looked up ignoring case;
 * get() also takes a column number counting from 1), the values set, and the values it was
 * read with. A new Row of a table whose id the database generates holds a UniqueValueHolder in
 * that column until the row is added. Values are kept in the column's type (a number for a
 * BIGINT column is a Long, a flag given as text a Boolean, anything for a text column its text).
 */
public class Row
{
    private String tableName;
    private String originalTableName;
    private TableDefinition definition;
    private final List<String> columns = new ArrayList<String>();
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, Object> originalValues = new HashMap<String, Object>();
    private int operationIndex;

    public Row(String tableName)
    {
        this.tableName = tableName;
        this.originalTableName = tableName;
        this.definition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (definition != null) {
            columns.addAll(definition.getColumnNames());
            for (String col : columns) {
                if (definition.isGenerated(col)) {
                    values.put(col, new UniqueValueHolder(tableName, col));
                }
            }
        }
    }

    /**
     * A row read from the database: tableName is the alias it is read under.
     */
    Row(String tableName, String originalTableName, TableDefinition definition)
    {
        this.tableName = tableName;
        this.originalTableName = originalTableName;
        this.definition = definition;
        if (definition != null) {
            columns.addAll(definition.getColumnNames());
        }
    }

    public Row()
    {
    }

    private static String key(Object column)
    {
        return String.valueOf(column).toUpperCase();
    }

    private String columnKey(Object column)
    {
        if (column instanceof Number) {
            int index = ((Number) column).intValue();
            return (index >= 1 && index <= columns.size()) ? columns.get(index - 1) : null;
        }
        return key(column);
    }

    public Object get(Object column)
    {
        return values.get(columnKey(column));
    }

    /**
     * Sets the value of a column (a column the table does not have is added to the row); gives
     * the value it had.
     */
    public Object set(String column, Object value)
    {
        String col = key(column);
        if (!columns.contains(col)) {
            columns.add(col);
        }
        return values.put(col, typed(col, value));
    }

    private Object typed(String col, Object value)
    {
        Integer type = (definition == null || value == null || value instanceof UniqueValueHolder) ? null : definition.getColumnType(col);
        if (type == null) {
            return value;
        }
        switch (type) {
            case Types.BIGINT:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof java.util.Date) {
                    return ((java.util.Date) value).getTime();
                }
                if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
                    return Long.valueOf(((String) value).trim());
                }
                return value;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
                    return Integer.valueOf(((String) value).trim());
                }
                return value;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return (value instanceof Number) ? (Object) ((Number) value).doubleValue() : value;
            case Types.BOOLEAN:
            case Types.BIT:
                if (value instanceof String && ("true".equalsIgnoreCase(((String) value).trim()) || "false".equalsIgnoreCase(((String) value).trim()))) {
                    return Boolean.valueOf(((String) value).trim());
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return value;
            case Types.TIMESTAMP:
                if (value instanceof Number) {
                    return new Timestamp(((Number) value).longValue());
                }
                if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
                    return new Timestamp(((java.util.Date) value).getTime());
                }
                return value;
            default:
                return (definition.isCharacterColumn(col) && !(value instanceof String)) ? value.toString() : value;
        }
    }

    private Object plain(Object column)
    {
        Object value = get(column);
        return (value instanceof UniqueValueHolder) ? ((UniqueValueHolder) value).getValue() : value;
    }

    public Long getLong(Object column)
    {
        Object value = plain(column);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return (value instanceof Number) ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    public String getString(Object column)
    {
        Object value = plain(column);
        return (value == null) ? null : value.toString();
    }

    /**
     * The value as an int; 0 when it is null.
     */
    public int getInt(String column)
    {
        Object value = plain(column);
        if (value == null) {
            return 0;
        }
        return (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public Boolean getBoolean(String column)
    {
        Object value = plain(column);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return (value instanceof Number) ? Boolean.valueOf(((Number) value).intValue() != 0) : Boolean.valueOf(value.toString().trim());
    }

    /**
     * The numbers (counting from 1, as in getColumns()) of the columns whose value differs from
     * the one the row was read with (for a new row: the columns set), or null when none does.
     */
    public List getChangedColumnIndices()
    {
        List<Integer> changed = new ArrayList<Integer>();
        for (int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            if (!Objects.equals(values.get(col), originalValues.get(col))) {
                changed.add(i + 1);
            }
        }
        return changed.isEmpty() ? null : changed;
    }

    public List getColumns()
    {
        return new ArrayList<String>(columns);
    }

    /**
     * The operation the row waits for in its DataObject: 1 insert, 2 update, 3 delete, 0 none.
     */
    public int getOperationIndex()
    {
        return operationIndex;
    }

    public String getOriginalTableName()
    {
        return originalTableName;
    }

    public Object getOriginalValue(Object column)
    {
        return originalValues.get(columnKey(column));
    }

    /**
     * The table name under which the row sits in its DataObject (the alias of a query).
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * True when the column has a value of its own: one set or read, or a holder of a value yet to
     * be generated.
     */
    boolean hasValue(String column)
    {
        return values.containsKey(key(column));
    }

    List<String> getPrimaryKeyColumns()
    {
        return (definition == null) ? Collections.<String>emptyList() : definition.getPrimaryKeyColumns();
    }

    TableDefinition getDefinition()
    {
        return definition;
    }

    void setOperationIndex(int operationIndex)
    {
        this.operationIndex = operationIndex;
    }

    /**
     * Sets a value as read from the database.
     */
    void load(String column, Object value)
    {
        String col = key(column);
        if (!columns.contains(col)) {
            columns.add(col);
        }
        values.put(col, value);
        originalValues.put(col, value);
    }

    /**
     * After the row is written: generated values take the place of their holders and the current
     * values become the ones the row was read with.
     */
    void written()
    {
        for (String col : columns) {
            Object value = values.get(col);
            if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
                values.put(col, ((UniqueValueHolder) value).getValue());
            }
        }
        originalValues.clear();
        originalValues.putAll(values);
        operationIndex = 0;
    }

    Row copy()
    {
        Row row = new Row(tableName, originalTableName, definition);
        row.columns.clear();
        row.columns.addAll(columns);
        row.values.putAll(values);
        row.originalValues.putAll(originalValues);
        row.operationIndex = operationIndex;
        return row;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("<").append(tableName).append(' ');
        boolean first = true;
        for (String col : columns) {
            if (values.containsKey(col)) {
                sb.append(first ? "" : ", ").append(col).append('=').append(values.get(col));
                first = false;
            }
        }
        return sb.append('>').toString();
    }
}
