// Stand-in for the query framework's comparator numbers.
package com.adventnet.ds.query;

/**
 * Comparator numbers of a Criteria, as the callers use them. The others are 3 not like,
 * 4 greater or equal, 5 greater than, 6 less or equal, 7 less than, 10 starts with and
 * 20 contains.
 */
public class QueryConstants
{
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
}
