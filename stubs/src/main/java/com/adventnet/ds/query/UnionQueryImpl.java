// Stand-in for the query framework's union of two queries.
package com.adventnet.ds.query;

/**
 * Two queries (each a SelectQuery or another union) combined with UNION; with retainDuplicates
 * the rows of both are kept (UNION ALL).
 */
public class UnionQueryImpl
{
    private Object leftQuery;
    private Object rightQuery;
    private boolean retainDuplicates;

    public UnionQueryImpl(Object leftQuery, Object rightQuery, boolean retainDuplicates)
    {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicates = retainDuplicates;
    }

    public UnionQueryImpl()
    {
    }

    public Object getLeftQuery()
    {
        return leftQuery;
    }

    public Object getRightQuery()
    {
        return rightQuery;
    }

    public boolean isRetainDuplicates()
    {
        return retainDuplicates;
    }
}
