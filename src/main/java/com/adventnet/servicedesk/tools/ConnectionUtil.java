/*
 * Always answers "postgres"; nothing is read from a connection or from configuration.
 */
package com.adventnet.servicedesk.tools;

/**
 * The kind of database server in use. The database runs in PostgreSQL mode.
 */
public class ConnectionUtil {

    public static String getActiveDBServer() {
        return "postgres";
    }
}
