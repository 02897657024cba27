// Stand-in for the persistence framework's DataObject that records operations.
package com.adventnet.persistence;

import java.util.HashMap;

/**
 * The DataObject DataAccess gives and DataAccessUtil constructs.
 */
public class WritableDataObject extends DataObject
{
    /**
     * The tables with a pending operation of the kind ("insert", "update" or "delete"), each
     * mapped to that kind.
     */
    public HashMap<String, String> getActionsFor(String operation)
    {
        HashMap<String, String> tables = new HashMap<String, String>();
        for (Object o : getOperations()) {
            ActionInfo op = (ActionInfo) o;
            if (ActionInfo.operationName(op.getOperation()).equalsIgnoreCase(operation)) {
                tables.put(op.getValue().getTableName(), operation);
            }
        }
        return tables;
    }
}
