// Stand-in for the persistence framework's metadata lookup.
package com.adventnet.db.persistence.metadata.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Table definitions read from the database's own metadata, kept once found.
 */
public class MetaDataUtil
{
    private static Logger logger = Logger.getLogger(MetaDataUtil.class.getName());
    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<String, TableDefinition>();

    /**
     * The definition of the table, or null when the database has no such table. Its name is the
     * one asked for; column names are upper case.
     */
    public static TableDefinition getTableDefinitionByName(String tableName)
    {
        if (tableName == null) {
            return null;
        }
        String key = ServiceDeskServer.getSetting("db.url") + "|" + tableName.toLowerCase();
        TableDefinition def = DEFINITIONS.get(key);
        if (def == null) {
            try (Connection con = DBUtilities.getInstance().getConnection("Table definition")) {
                def = TableDefinition.read(con, tableName);
            } catch (SQLException | RuntimeException e) {
                logger.log(Level.WARNING, "Definition of table " + tableName + " cannot be read", e);
            }
            if (def != null) {
                DEFINITIONS.put(key, def);
            }
        }
        return def;
    }
}
