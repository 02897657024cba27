// Stand-in for the query framework's query construction error.
package com.adventnet.ds.query;

/**
 * A query that cannot be put together (no relation between two tables, a criteria text that
 * cannot be read...).
 */
public class QueryConstructionException extends Exception
{
    public QueryConstructionException()
    {
    }

    public QueryConstructionException(String message)
    {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
