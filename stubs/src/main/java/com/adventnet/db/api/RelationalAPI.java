// Stand-in for the persistence framework's SQL layer.
package com.adventnet.db.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.UniqueValueHolder;

/**
 * Turns queries into SQL for the database (H2). getSelectSQL(query) gives a statement with its
 * values written in, for callers that run it as it is; the persistence stand-in asks for the
 * same SQL with ? placeholders and a list of values. Names are written bare (the database
 * ignores their case) unless they are SQL words, which are quoted in lower case.
 */
public class RelationalAPI
{
    private static RelationalAPI relationalAPI = new RelationalAPI();

    private static final Set<String> SQL_WORDS = new HashSet<String>(Arrays.asList((
        "ALL AND ANY ARRAY AS ASYMMETRIC AUTHORIZATION BETWEEN BOTH CASE CAST CHECK CONSTRAINT CROSS CURRENT_CATALOG "
      + "CURRENT_DATE CURRENT_PATH CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DAY DEFAULT "
      + "DISTINCT ELSE END EXCEPT EXISTS FALSE FETCH FOR FOREIGN FROM FULL GROUP GROUPS HAVING HOUR IF ILIKE IN INNER "
      + "INTERSECT INTERVAL IS JOIN KEY LEADING LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP MINUS MINUTE MONTH NATURAL NOT "
      + "NULL OFFSET ON OR ORDER OVER PARTITION PRIMARY QUALIFY RANGE REGEXP RIGHT ROW ROWNUM ROWS SECOND SELECT "
      + "SESSION_USER SET SOME SYMMETRIC SYSTEM_USER TABLE TO TOP TRAILING TRUE UESCAPE UNION UNIQUE UNKNOWN USER USING "
      + "VALUE VALUES WHEN WHERE WINDOW WITH YEAR").split(" ")));
    private static final Pattern BARE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    public static RelationalAPI getInstance()
    {
        return relationalAPI;
    }

    /**
     * The query as the database runs it; this database needs no change.
     */
    public Object getModifiedQuery(SelectQuery query)
    {
        return query;
    }

    /**
     * The SQL of a SelectQuery or UnionQueryImpl, values written in.
     */
    public String getSelectSQL(Object query)
    {
        return new SQL(null).query(query, null);
    }

    /**
     * The SQL of a SelectQuery selecting the given columns (the query's own when null), with a ?
     * for each value, which is added to params.
     */
    public String getSelectSQL(SelectQuery query, List<Column> selectColumns, List<Object> params)
    {
        return new SQL(params).query(query, selectColumns);
    }

    /**
     * UPDATE of an UpdateQuery, with a ? for each value added to params. With joins, the rows to
     * change are those the joined select finds.
     */
    public String getUpdateSQL(UpdateQueryImpl query, List<Object> params)
    {
        SQL sql = new SQL(params);
        Table table = new Table(query.getTableName());
        sql.register(table);
        for (Join join : query.getJoins()) {
            sql.register(join.getReferencedTable());
        }
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(query.getTableName());
        StringBuilder sb = new StringBuilder("UPDATE ").append(quote(query.getTableName())).append(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            sb.append(first ? "" : ", ").append(quote(e.getKey())).append(" = ");
            if (e.getValue() instanceof Column) {
                sb.append(sql.column((Column) e.getValue()));
            } else {
                sb.append(sql.value(e.getValue(), def, e.getKey()));
            }
            first = false;
        }
        Criteria criteria = query.getCriteria();
        if (query.getJoins().isEmpty()) {
            if (criteria != null) {
                sb.append(" WHERE ").append(sql.criteria(criteria));
            }
        } else {
            sb.append(" WHERE _ROWID_ IN (SELECT ").append(quote(query.getTableName())).append("._ROWID_ FROM ").append(quote(query.getTableName()));
            for (Join join : query.getJoins()) {
                sb.append(sql.join(join));
            }
            if (criteria != null) {
                sb.append(" WHERE ").append(sql.criteria(criteria));
            }
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * DELETE of the rows of a table that meet the criteria (all rows for null), with a ? for each
     * value added to params.
     */
    public String getDeleteSQL(String tableName, Criteria criteria, List<Object> params)
    {
        SQL sql = new SQL(params);
        sql.register(new Table(tableName));
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(quote(tableName));
        if (criteria != null) {
            sb.append(" WHERE ").append(sql.criteria(criteria));
        }
        return sb.toString();
    }

    /**
     * A table or column name as the SQL is to hold it.
     */
    public static String quote(String name)
    {
        if (BARE_NAME.matcher(name).matches() && !SQL_WORDS.contains(name.toUpperCase())) {
            return name;
        }
        return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    /**
     * A value as the database is to receive it for a column: text for a text column, the time
     * for a number column given a date, text for objects the database does not know.
     */
    public static Object toColumnValue(Object value, TableDefinition def, String columnName)
    {
        if (value instanceof UniqueValueHolder) {
            value = ((UniqueValueHolder) value).getValue();
        }
        if (value == null) {
            return null;
        }
        boolean charColumn = def != null && def.isCharacterColumn(columnName);
        if (charColumn && !(value instanceof String)) {
            return value.toString();
        }
        if (value instanceof java.util.Date && !charColumn && def != null && def.getColumnType(columnName) != null
            && def.getColumnType(columnName) != java.sql.Types.TIMESTAMP && def.getColumnType(columnName) != java.sql.Types.DATE) {
            return ((java.util.Date) value).getTime();
        }
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Timestamp) {
            return value;
        }
        return value.toString();
    }

    static String literal(Object value)
    {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Timestamp) {
            return "TIMESTAMP '" + value + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * One statement being written: the tables in scope by alias, and the values (null when they
     * are written in).
     */
    private static final class SQL
    {
        private final List<Object> params;
        private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
        private final Map<String, TableDefinition> definitions = new HashMap<String, TableDefinition>();

        SQL(List<Object> params)
        {
            this.params = params;
        }

        void register(Table table)
        {
            if (table != null && table.getTableAlias() != null) {
                tables.put(table.getTableAlias().toLowerCase(), table);
            }
        }

        String query(Object query, List<Column> selectColumns)
        {
            if (query instanceof UnionQueryImpl) {
                UnionQueryImpl union = (UnionQueryImpl) query;
                return "(" + new SQL(params).query(union.getLeftQuery(), null) + ") UNION " + (union.isRetainDuplicates() ? "ALL " : "")
                    + "(" + new SQL(params).query(union.getRightQuery(), null) + ")";
            }
            return select((SelectQuery) query, selectColumns);
        }

        private String select(SelectQuery query, List<Column> selectColumns)
        {
            List<Table> tableList = query.getTableList();
            for (Table table : tableList) {
                register(table);
            }
            List cols = (selectColumns != null) ? selectColumns : query.getSelectColumns();
            StringBuilder sb = new StringBuilder("SELECT ");
            boolean distinct = false;
            for (Object col : cols) {
                distinct = distinct || ((Column) col).isDistinct();
            }
            if (distinct) {
                sb.append("DISTINCT ");
            }
            if (cols.isEmpty()) {
                sb.append('*');
            }
            for (int i = 0; i < cols.size(); i++) {
                sb.append((i > 0) ? ", " : "").append(selectColumn((Column) cols.get(i)));
            }
            sb.append(" FROM ").append(tableList.isEmpty() ? "" : fromItem(tableList.get(0)));
            Set<String> joined = new HashSet<String>();
            for (Object join : query.getJoins()) {
                if (joined.add(join.toString().toLowerCase())) {
                    sb.append(join((Join) join));
                }
            }
            Criteria criteria = query.getCriteria();
            if (criteria != null && (criteria.getColumn() != null || criteria.getLeftCriteria() != null)) {
                sb.append(" WHERE ").append(criteria(criteria));
            }
            GroupByClause groupBy = (query instanceof SelectQueryImpl) ? ((SelectQueryImpl) query).getGroupByClause() : null;
            if (groupBy != null && !groupBy.getGroupByColumns().isEmpty()) {
                sb.append(" GROUP BY ");
                List<Column> groupCols = groupBy.getGroupByColumns();
                for (int i = 0; i < groupCols.size(); i++) {
                    sb.append((i > 0) ? ", " : "").append(column(groupCols.get(i)));
                }
            }
            List<SortColumn> sorts = query.getSortColumns();
            if (!sorts.isEmpty()) {
                sb.append(" ORDER BY ");
                for (int i = 0; i < sorts.size(); i++) {
                    sb.append((i > 0) ? ", " : "").append(column(sorts.get(i).getColumn())).append(sorts.get(i).isAscending() ? " ASC" : " DESC");
                }
            }
            Range range = query.getRange();
            if (range != null) {
                int start = Math.max(range.getStartIndex(), 1);
                if (start > 1) {
                    sb.append(" OFFSET ").append(start - 1).append(" ROWS");
                }
                if (range.getNumOfObjects() > 0) {
                    sb.append(" FETCH FIRST ").append(range.getNumOfObjects()).append(" ROWS ONLY");
                }
            }
            return sb.toString();
        }

        private String fromItem(Table table)
        {
            if (table instanceof DerivedTable) {
                return "(" + new SQL(params).query(((DerivedTable) table).getSubQuery(), null) + ") " + quote(table.getTableAlias());
            }
            String sql = quote(table.getTableName());
            if (table.getTableAlias() != null && !table.getTableAlias().equalsIgnoreCase(table.getTableName())) {
                sql += " " + quote(table.getTableAlias());
            }
            return sql;
        }

        String join(Join join)
        {
            StringBuilder sb = new StringBuilder((join.getJoinType() == Join.LEFT_JOIN) ? " LEFT JOIN " : " INNER JOIN ");
            sb.append(fromItem(join.getReferencedTable())).append(" ON ");
            if (join.getCriteria() != null) {
                sb.append(criteria(join.getCriteria()));
            } else {
                for (int i = 0; i < join.getNumberOfColumns(); i++) {
                    sb.append((i > 0) ? " AND " : "")
                      .append(column(new Column(join.getBaseTableAlias(), join.getBaseTableColumn(i)))).append(" = ")
                      .append(column(new Column(join.getReferencedTableAlias(), join.getReferencedTableColumn(i))));
                }
            }
            return sb.toString();
        }

        /**
         * The alias of the query standing for the name: the alias itself, or the alias of the one
         * table of that name.
         */
        private String alias(String name)
        {
            if (name == null || tables.containsKey(name.toLowerCase())) {
                return name;
            }
            for (Table table : tables.values()) {
                if (name.equalsIgnoreCase(table.getTableName())) {
                    return table.getTableAlias();
                }
            }
            return name;
        }

        private TableDefinition definition(String alias)
        {
            if (alias == null) {
                return null;
            }
            Table table = tables.get(alias(alias).toLowerCase());
            if (table instanceof DerivedTable) {
                return null;
            }
            String name = (table != null) ? table.getTableName() : alias;
            if (!definitions.containsKey(name.toLowerCase())) {
                definitions.put(name.toLowerCase(), MetaDataUtil.getTableDefinitionByName(name));
            }
            return definitions.get(name.toLowerCase());
        }

        String column(Column col)
        {
            if (col.getTableAlias() == null) {
                return "*".equals(col.getColumnName()) ? "*" : quote(col.getColumnName());
            }
            String name = "*".equals(col.getColumnName()) ? "*" : quote(col.getColumnName());
            return quote(alias(col.getTableAlias())) + "." + name;
        }

        private String selectColumn(Column col)
        {
            if (col.getFunction() != null) {
                Column arg = col.getArgument();
                String inner = "*".equals(arg.getColumnName()) ? "*" : (arg.isDistinct() ? "DISTINCT " : "") + column(arg);
                String label = (col.getColumnAlias() != null) ? col.getColumnAlias() : col.getColumnName();
                return col.getFunction() + "(" + inner + ")" + ((label != null) ? " AS " + quote(label) : "");
            }
            String sql = column(col);
            if (col.getColumnAlias() != null && !"*".equals(col.getColumnName()) && !col.getColumnAlias().equalsIgnoreCase(col.getColumnName())) {
                sql += " AS " + quote(col.getColumnAlias());
            }
            return sql;
        }

        /**
         * A value for the column: a ? (value added to params) or the value written in.
         */
        String value(Object value, TableDefinition def, String columnName)
        {
            Object v = toColumnValue(value, def, columnName);
            if (params == null) {
                return literal(v);
            }
            params.add(v);
            return "?";
        }

        String criteria(Criteria criteria)
        {
            if (criteria.getLeftCriteria() != null) {
                return "(" + criteria(criteria.getLeftCriteria()) + ") " + criteria.getOperator().trim() + " (" + criteria(criteria.getRightCriteria()) + ")";
            }
            if (criteria.getColumn() == null) {
                return "TRUE";
            }
            Column col = criteria.getColumn();
            int cmp = criteria.getComparator();
            Object value = criteria.getValue();
            String lhs = column(col);
            if (value instanceof Column) {
                return lhs + " " + operator(cmp) + " " + column((Column) value);
            }
            if (value instanceof DerivedColumn) {
                String sub = "(" + new SQL(params).query(((DerivedColumn) value).getSubQuery(), null) + ")";
                String op = (cmp == 8 || cmp == 0) ? "IN" : (cmp == 9 || cmp == 1) ? "NOT IN" : operator(cmp);
                return lhs + " " + op + " " + sub;
            }
            if (value == null) {
                return (cmp == 0 || cmp == 8) ? lhs + " IS NULL" : (cmp == 1 || cmp == 9) ? lhs + " IS NOT NULL" : "FALSE";
            }
            TableDefinition def = definition(col.getTableAlias());
            String colName = col.getColumnName();
            boolean lower = !criteria.isCaseSensitive();
            List<Object> values = Criteria.valuesOf(value);
            if (values == null) {
                return leaf(lhs, cmp, value, lower, def, colName);
            }
            if (cmp == 0 || cmp == 8 || cmp == 1 || cmp == 9) {
                boolean not = (cmp == 1 || cmp == 9);
                List<Object> nonNull = new ArrayList<Object>();
                for (Object v : values) {
                    if (v != null) {
                        nonNull.add(v);
                    }
                }
                boolean hasNull = nonNull.size() < values.size();
                if (nonNull.isEmpty()) {
                    return hasNull ? lhs + (not ? " IS NOT NULL" : " IS NULL") : (not ? "TRUE" : "FALSE");
                }
                boolean anyText = false;
                for (Object v : nonNull) {
                    anyText = anyText || v instanceof String;
                }
                boolean lowered = lower && anyText;
                StringBuilder sb = new StringBuilder(lowered ? "LOWER(" + lhs + ")" : lhs).append(not ? " NOT IN (" : " IN (");
                for (int i = 0; i < nonNull.size(); i++) {
                    Object v = nonNull.get(i);
                    sb.append((i > 0) ? ", " : "").append(value((lowered && v instanceof String) ? ((String) v).toLowerCase() : v, def, colName));
                }
                sb.append(')');
                if (hasNull) {
                    return "(" + sb + (not ? " AND " + lhs + " IS NOT NULL)" : " OR " + lhs + " IS NULL)");
                }
                return sb.toString();
            }
            StringBuilder sb = new StringBuilder("(");
            String glue = (cmp == 3) ? " AND " : " OR ";
            boolean first = true;
            for (Object v : values) {
                if (v != null) {
                    sb.append(first ? "" : glue).append(leaf(lhs, cmp, v, lower, def, colName));
                    first = false;
                }
            }
            return first ? "FALSE" : sb.append(')').toString();
        }

        private String leaf(String lhs, int cmp, Object value, boolean lower, TableDefinition def, String colName)
        {
            boolean text = value instanceof String;
            boolean likeOp = cmp == 2 || cmp == 3 || cmp == 10 || cmp == 20;
            String left = lhs;
            if (likeOp && def != null && def.getColumnType(colName) != null && !def.isCharacterColumn(colName)) {
                left = "CAST(" + lhs + " AS VARCHAR)";
            }
            Object v = value;
            if (lower && (text || likeOp)) {
                left = "LOWER(" + left + ")";
                v = value.toString().toLowerCase();
            }
            switch (cmp) {
                case 0: return left + " = " + value(v, def, colName);
                case 1: return left + " <> " + value(v, def, colName);
                case 2: return left + " LIKE " + value(likePattern(v.toString()), def, colName) + " ESCAPE '\\'";
                case 3: return left + " NOT LIKE " + value(likePattern(v.toString()), def, colName) + " ESCAPE '\\'";
                case 4: return left + " >= " + value(v, def, colName);
                case 5: return left + " > " + value(v, def, colName);
                case 6: return left + " <= " + value(v, def, colName);
                case 7: return left + " < " + value(v, def, colName);
                case 8: return left + " IN (" + value(v, def, colName) + ")";
                case 9: return left + " NOT IN (" + value(v, def, colName) + ")";
                case 10: return left + " LIKE " + value(escapeLike(v.toString()) + "%", def, colName) + " ESCAPE '\\'";
                case 20: return left + " LIKE " + value("%" + escapeLike(v.toString()) + "%", def, colName) + " ESCAPE '\\'";
                default: throw new IllegalArgumentException("Unknown comparator " + cmp);
            }
        }

        private static String operator(int cmp)
        {
            switch (cmp) {
                case 0: case 8: return "=";
                case 1: case 9: return "<>";
                case 4: return ">=";
                case 5: return ">";
                case 6: return "<=";
                case 7: return "<";
                default: throw new IllegalArgumentException("Comparator " + cmp + " cannot compare two columns");
            }
        }

        private static String escapeLike(String text)
        {
            return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }

        /**
         * A like value: * is the wildcard, everything else stands for itself.
         */
        private static String likePattern(String text)
        {
            return escapeLike(text).replace("*", "%");
        }
    }
}
