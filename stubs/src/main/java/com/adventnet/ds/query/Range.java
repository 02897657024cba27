// Stand-in for the query framework's row range.
package com.adventnet.ds.query;

/**
 * The page of a query: startIndex counts from 1 (0 is read as 1) and numOfObjects rows are
 * fetched; 0 or less fetches every row from the start.
 */
public class Range
{
    private int startIndex;
    private int numOfObjects;

    public Range(int startIndex, int numOfObjects)
    {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public Range()
    {
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getNumOfObjects()
    {
        return numOfObjects;
    }

    @Override
    public String toString()
    {
        return "Range[" + startIndex + ", " + numOfObjects + "]";
    }
}
