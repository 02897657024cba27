// Stand-in for the persistence framework's data access error.
package com.adventnet.persistence;

/**
 * A read or write of the database that failed.
 */
public class DataAccessException extends Exception
{
    public DataAccessException()
    {
    }

    public DataAccessException(String message)
    {
        super(message);
    }

    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
