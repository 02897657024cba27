// Part of the persistence stand-in: Criteria and sort order applied to rows in memory.
package com.adventnet.persistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

/**
 * Decides whether a row meets a Criteria, the way the database would decide it: a condition
 * names its column by column name; a null value of the row meets no comparison but
 * "is null"; numbers compare as numbers (also against their text); a like value has * as
 * wildcard; a sub-query value is read from the database.
 */
final class RowMatcher
{
    private RowMatcher()
    {
    }

    static boolean matches(Row row, Criteria criteria) throws DataAccessException
    {
        if (criteria == null) {
            return true;
        }
        if (criteria.getLeftCriteria() != null) {
            boolean left = matches(row, criteria.getLeftCriteria());
            if (" AND ".equals(criteria.getOperator())) {
                return left && matches(row, criteria.getRightCriteria());
            }
            return left || matches(row, criteria.getRightCriteria());
        }
        if (criteria.getColumn() == null) {
            return true;
        }
        Object cell = plain(row.get(criteria.getColumn().getColumnName()));
        Object value = criteria.getValue();
        int cmp = criteria.getComparator();
        boolean cs = criteria.isCaseSensitive();
        if (value instanceof Column) {
            value = plain(row.get(((Column) value).getColumnName()));
        } else if (value instanceof DerivedColumn) {
            value = DataAccess.getColumnValues((SelectQuery) ((DerivedColumn) value).getSubQuery());
        }
        if (value == null) {
            return (cmp == 0 || cmp == 8) ? cell == null : (cmp == 1 || cmp == 9) && cell != null;
        }
        List<Object> values = Criteria.valuesOf(value);
        if (values == null) {
            values = new ArrayList<Object>();
            values.add(value);
        }
        if (cmp == 8 || cmp == 0) {
            for (Object v : values) {
                if ((v == null) ? cell == null : cell != null && compare(cell, v, cs) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (cmp == 9 || cmp == 1) {
            if (cell == null) {
                return false;
            }
            for (Object v : values) {
                if (v == null || compare(cell, v, cs) == 0) {
                    return false;
                }
            }
            return true;
        }
        if (cell == null) {
            return false;
        }
        if (cmp == 3) {
            for (Object v : values) {
                if (v != null && like(cell, "" + v, cs)) {
                    return false;
                }
            }
            return true;
        }
        for (Object v : values) {
            if (v != null && holds(cell, v, cmp, cs)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(Object cell, Object v, int cmp, boolean cs)
    {
        switch (cmp) {
            case 2: return like(cell, v.toString(), cs);
            case 4: return compare(cell, v, cs) >= 0;
            case 5: return compare(cell, v, cs) > 0;
            case 6: return compare(cell, v, cs) <= 0;
            case 7: return compare(cell, v, cs) < 0;
            case 10: return text(cell, cs).startsWith(text(v, cs));
            case 20: return text(cell, cs).contains(text(v, cs));
            default: throw new IllegalArgumentException("Unknown comparator " + cmp);
        }
    }

    private static String text(Object o, boolean cs)
    {
        return cs ? o.toString() : o.toString().toLowerCase();
    }

    private static boolean like(Object cell, String pattern, boolean cs)
    {
        StringBuilder re = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append(".*");
            }
            if (!parts[i].isEmpty()) {
                re.append(Pattern.quote(parts[i]));
            }
        }
        int flags = Pattern.DOTALL | (cs ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(re.toString(), flags).matcher(cell.toString()).matches();
    }

    static Object plain(Object value)
    {
        if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
            return ((UniqueValueHolder) value).getValue();
        }
        return value;
    }

    /**
     * Orders two non-null values: numbers (and number text) by value, dates by time, flags and
     * text as text.
     */
    static int compare(Object a, Object b, boolean cs)
    {
        a = plain(a);
        b = plain(b);
        if (a == b) {
            return 0;
        }
        if (a instanceof UniqueValueHolder || b instanceof UniqueValueHolder) {
            return -1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number || a instanceof java.util.Date || b instanceof java.util.Date)) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
            return ((Comparable) a).compareTo(b);
        }
        String sa = a.toString();
        String sb = b.toString();
        if (a instanceof Boolean || b instanceof Boolean) {
            return sa.compareToIgnoreCase(sb);
        }
        return cs ? sa.compareTo(sb) : sa.compareToIgnoreCase(sb);
    }

    private static BigDecimal number(Object o)
    {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) o).getTime());
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
