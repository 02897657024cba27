// Stand-in for the query framework's WHERE condition.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition on a column (column, value, comparator) or two conditions joined by " AND " or
 * " OR ". Comparators: 0 equal, 1 not equal, 2 like, 3 not like, 4 greater or equal,
 * 5 greater than, 6 less or equal, 7 less than, 8 in, 9 not in, 10 starts with, 20 contains.
 * A null value with 0 or 1 tests for null. A like value uses * as its wildcard. The value may
 * also be an array or collection (in, not in, or any of several likes), a Column (column against
 * column) or a DerivedColumn (a sub-query). Conditions are case sensitive unless built with
 * caseSensitive false.
 *
 * toString() gives the condition as text, e.g. (WorkOrder.STATUSID IN (1, 2)) AND
 * (LOWER(WorkOrder.TITLE) LIKE '*printer*'), and new Criteria(text, caseSensitive) reads such a
 * text back; a case-insensitive condition shows its column inside LOWER(...).
 */
public class Criteria
{
    public static final int EQUAL = 0;
    public static final int IN = 8;

    private Column column;
    private Object value;
    private int comparator = -1;
    private boolean caseSensitive = true;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    public Criteria(Column column, Object value, int comparator)
    {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    /**
     * Reads a condition from its text form (see toString()); caseSensitive (a Boolean) false
     * makes every condition in it case-insensitive. An empty text gives an empty criteria.
     */
    public Criteria(String text, Object caseSensitive)
    {
        Criteria parsed = new Parser(text, !Boolean.FALSE.equals(caseSensitive)).parse();
        this.column = parsed.column;
        this.value = parsed.value;
        this.comparator = parsed.comparator;
        this.caseSensitive = parsed.caseSensitive;
        this.leftCriteria = parsed.leftCriteria;
        this.rightCriteria = parsed.rightCriteria;
        this.operator = parsed.operator;
    }

    /**
     * An empty criteria: it matches everything, and and()/or() with it give the other one.
     */
    public Criteria()
    {
    }

    private Criteria(Criteria left, String operator, Criteria right)
    {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Object criteria)
    {
        return combine(" AND ", (Criteria) criteria);
    }

    /**
     * and(new Criteria(column, value, comparator)).
     */
    public Criteria and(Object column, Object value, Object comparator)
    {
        return and(new Criteria((Column) column, value, ((Number) comparator).intValue()));
    }

    public Criteria or(Object criteria)
    {
        return combine(" OR ", (Criteria) criteria);
    }

    /**
     * or(new Criteria(column, values, comparator)).
     */
    public Criteria or(Object column, Object[] values, int comparator)
    {
        return or(new Criteria((Column) column, values, comparator));
    }

    private Criteria combine(String op, Criteria other)
    {
        if (other == null || other.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            return other;
        }
        return new Criteria(this, op, other);
    }

    private boolean isEmpty()
    {
        return column == null && leftCriteria == null;
    }

    /**
     * The opposite condition: each comparator turns into its opposite (equal and not equal,
     * like and not like, in and not in, greater or equal and less than, greater than and less or
     * equal), and AND and OR swap.
     */
    public Criteria negate()
    {
        if (leftCriteria != null) {
            return new Criteria(leftCriteria.negate(), " AND ".equals(operator) ? " OR " : " AND ", rightCriteria.negate());
        }
        if (isEmpty()) {
            return this;
        }
        int opposite;
        switch (comparator) {
            case 0: opposite = 1; break;
            case 1: opposite = 0; break;
            case 2: opposite = 3; break;
            case 3: opposite = 2; break;
            case 4: opposite = 7; break;
            case 5: opposite = 6; break;
            case 6: opposite = 5; break;
            case 7: opposite = 4; break;
            case 8: opposite = 9; break;
            case 9: opposite = 8; break;
            default: throw new IllegalStateException("Comparator " + comparator + " has no opposite");
        }
        return new Criteria(column, value, opposite, caseSensitive);
    }

    public Column getColumn()
    {
        return column;
    }

    public Object getValue()
    {
        return value;
    }

    public int getComparator()
    {
        return comparator;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public Criteria getLeftCriteria()
    {
        return leftCriteria;
    }

    public Criteria getRightCriteria()
    {
        return rightCriteria;
    }

    /**
     * " AND " or " OR " for a compound criteria, else null.
     */
    public String getOperator()
    {
        return operator;
    }

    /**
     * The values of an array (also of primitives) or collection value, else null.
     */
    public static List<Object> valuesOf(Object value)
    {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return null;
    }

    static String comparatorText(int comparator)
    {
        switch (comparator) {
            case 0: return "=";
            case 1: return "!=";
            case 2: return "LIKE";
            case 3: return "NOT LIKE";
            case 4: return ">=";
            case 5: return ">";
            case 6: return "<=";
            case 7: return "<";
            case 8: return "IN";
            case 9: return "NOT IN";
            case 10: return "STARTS WITH";
            case 20: return "CONTAINS";
            default: return "COMPARATOR_" + comparator;
        }
    }

    @Override
    public String toString()
    {
        if (leftCriteria != null) {
            return "(" + leftCriteria + ")" + operator + "(" + rightCriteria + ")";
        }
        if (column == null) {
            return "";
        }
        String col = (column.getTableAlias() == null) ? column.getColumnName() : column.getTableAlias() + "." + column.getColumnName();
        if (!caseSensitive) {
            col = "LOWER(" + col + ")";
        }
        if (value == null && (comparator == 0 || comparator == 1)) {
            return col + ((comparator == 0) ? " IS NULL" : " IS NOT NULL");
        }
        return col + " " + comparatorText(comparator) + " " + valueText(value);
    }

    private static String valueText(Object value)
    {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof String) {
            return "'" + ((String) value).replace("'", "''") + "'";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Column) {
            Column col = (Column) value;
            return (col.getTableAlias() == null) ? col.getColumnName() : col.getTableAlias() + "." + col.getColumnName();
        }
        if (value instanceof DerivedColumn) {
            return value.toString();
        }
        List<Object> values = valuesOf(value);
        if (values != null) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < values.size(); i++) {
                sb.append((i > 0) ? ", " : "").append(valueText(values.get(i)));
            }
            return sb.append(')').toString();
        }
        return valueText(value.toString());
    }

    /**
     * Reads the text form of toString().
     */
    private static final class Parser
    {
        private final String text;
        private final boolean caseSensitive;
        private int pos;
        private String token;
        private char kind; // ( ) , ' (string) 9 (number) = (operator) w (word) e (end)

        Parser(String text, boolean caseSensitive)
        {
            this.text = (text == null) ? "" : text;
            this.caseSensitive = caseSensitive;
        }

        Criteria parse()
        {
            next();
            if (kind == 'e') {
                return new Criteria();
            }
            Criteria c = parseOr();
            if (kind != 'e') {
                throw error("end of text");
            }
            return c;
        }

        private Criteria parseOr()
        {
            Criteria c = parseAnd();
            while (isWord("OR")) {
                next();
                c = new Criteria(c, " OR ", parseAnd());
            }
            return c;
        }

        private Criteria parseAnd()
        {
            Criteria c = parsePrimary();
            while (isWord("AND")) {
                next();
                c = new Criteria(c, " AND ", parsePrimary());
            }
            return c;
        }

        private Criteria parsePrimary()
        {
            if (kind == '(') {
                next();
                Criteria c = parseOr();
                expect(')');
                return c;
            }
            return parseLeaf();
        }

        private Criteria parseLeaf()
        {
            boolean lowered = false;
            String columnText;
            if (isWord("LOWER")) {
                next();
                expect('(');
                columnText = word();
                expect(')');
                lowered = true;
            } else {
                columnText = word();
            }
            int dot = columnText.lastIndexOf('.');
            Column col = (dot < 0) ? new Column(null, columnText) : new Column(columnText.substring(0, dot), columnText.substring(dot + 1));
            int cmp;
            Object val;
            if (kind == '=') {
                String op = token;
                next();
                cmp = "=".equals(op) ? 0 : ("!=".equals(op) || "<>".equals(op)) ? 1 : ">=".equals(op) ? 4 : ">".equals(op) ? 5 : "<=".equals(op) ? 6 : 7;
                val = value();
            } else if (isWord("IS")) {
                next();
                cmp = 0;
                if (isWord("NOT")) {
                    next();
                    cmp = 1;
                }
                if (!isWord("NULL")) {
                    throw error("NULL");
                }
                next();
                val = null;
            } else {
                String op = word().toUpperCase();
                if ("NOT".equals(op)) {
                    op = "NOT " + word().toUpperCase();
                } else if ("STARTS".equals(op)) {
                    op = "STARTS " + word().toUpperCase();
                }
                switch (op) {
                    case "LIKE": cmp = 2; break;
                    case "NOT LIKE": cmp = 3; break;
                    case "IN": cmp = 8; break;
                    case "NOT IN": cmp = 9; break;
                    case "STARTS WITH": cmp = 10; break;
                    case "CONTAINS": cmp = 20; break;
                    default:
                        if (op.startsWith("COMPARATOR_")) {
                            cmp = Integer.parseInt(op.substring("COMPARATOR_".length()));
                            break;
                        }
                        throw error("a comparator");
                }
                val = value();
            }
            return new Criteria(col, val, cmp, caseSensitive && !lowered);
        }

        private Object value()
        {
            if (kind == '(') {
                next();
                List<Object> values = new ArrayList<Object>();
                while (kind != ')') {
                    values.add(literal());
                    if (kind == ',') {
                        next();
                    } else if (kind != ')') {
                        throw error("',' or ')'");
                    }
                }
                next();
                return values.toArray();
            }
            return literal();
        }

        private Object literal()
        {
            Object v;
            if (kind == '\'') {
                v = token;
            } else if (kind == '9') {
                v = (token.indexOf('.') >= 0 || token.indexOf('e') >= 0 || token.indexOf('E') >= 0) ? (Object) Double.valueOf(token) : (Object) Long.valueOf(token);
            } else if (isWord("NULL")) {
                v = null;
            } else if (isWord("TRUE") || isWord("FALSE")) {
                v = Boolean.valueOf(token);
            } else if (kind == 'w') {
                int dot = token.lastIndexOf('.');
                v = (dot < 0) ? new Column(null, token) : new Column(token.substring(0, dot), token.substring(dot + 1));
            } else {
                throw error("a value");
            }
            next();
            return v;
        }

        private String word()
        {
            if (kind != 'w') {
                throw error("a name");
            }
            String w = token;
            next();
            return w;
        }

        private boolean isWord(String w)
        {
            return kind == 'w' && token.equalsIgnoreCase(w);
        }

        private void expect(char k)
        {
            if (kind != k) {
                throw error("'" + k + "'");
            }
            next();
        }

        private IllegalArgumentException error(String expected)
        {
            return new IllegalArgumentException("Criteria text: expected " + expected + " at " + pos + " in: " + text);
        }

        private void next()
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length()) {
                kind = 'e';
                token = null;
                return;
            }
            char c = text.charAt(pos);
            if (c == '(' || c == ')' || c == ',') {
                kind = c;
                token = String.valueOf(c);
                pos++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw error("closing quote");
                    }
                    char d = text.charAt(pos++);
                    if (d == '\'') {
                        if (pos < text.length() && text.charAt(pos) == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                kind = '\'';
                token = sb.toString();
            } else if (Character.isDigit(c) || ((c == '-' || c == '+') && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                int start = pos++;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || "._eE".indexOf(text.charAt(pos)) >= 0
                       || ((text.charAt(pos) == '-' || text.charAt(pos) == '+') && (text.charAt(pos - 1) == 'e' || text.charAt(pos - 1) == 'E')))) {
                    pos++;
                }
                kind = '9';
                token = text.substring(start, pos);
            } else if ("=<>!".indexOf(c) >= 0) {
                int start = pos++;
                if (pos < text.length() && "=>".indexOf(text.charAt(pos)) >= 0 && c != '=') {
                    pos++;
                }
                kind = '=';
                token = text.substring(start, pos);
            } else if (c == '"') {
                int end = text.indexOf('"', pos + 1);
                if (end < 0) {
                    throw error("closing double quote");
                }
                kind = 'w';
                token = text.substring(pos + 1, end);
                pos = end + 1;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos++;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_$.*".indexOf(text.charAt(pos)) >= 0)) {
                    pos++;
                }
                kind = 'w';
                token = text.substring(start, pos);
            } else {
                throw error("a known character");
            }
        }
    }
}
