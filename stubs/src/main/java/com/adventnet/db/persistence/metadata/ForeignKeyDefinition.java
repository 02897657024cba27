// Stand-in for the persistence framework's foreign key definition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a slave table: its columns (upper case) and the master table columns they
 * refer to, pair by pair.
 */
public class ForeignKeyDefinition
{
    private String slaveTableName;
    private String masterTableName;
    private List<String> fkColumns = new ArrayList<String>();
    private List<String> fkRefColumns = new ArrayList<String>();

    public ForeignKeyDefinition(String slaveTableName, String masterTableName)
    {
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    void addColumns(String fkColumn, String fkRefColumn)
    {
        fkColumns.add(fkColumn);
        fkRefColumns.add(fkRefColumn);
    }

    public String getSlaveTableName()
    {
        return slaveTableName;
    }

    public String getMasterTableName()
    {
        return masterTableName;
    }

    /**
     * The columns of the slave table.
     */
    public List getFkColumns()
    {
        return new ArrayList<String>(fkColumns);
    }

    /**
     * The columns of the master table, in the order of getFkColumns().
     */
    public List getFkRefColumns()
    {
        return new ArrayList<String>(fkRefColumns);
    }
}
