// Stand-in for the persistence framework's pending row operation of a DataObject.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation a DataObject holds until it is written: 1 insert, 2 update, 3 delete, with its
 * row. toString() gives e.g. <DELETE><WorkOrder_Queue_PK:[12]>.
 */
public class ActionInfo
{
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row row;

    ActionInfo(int operation, Row row)
    {
        this.operation = operation;
        this.row = row;
    }

    public int getOperation()
    {
        return operation;
    }

    public Row getValue()
    {
        return row;
    }

    static String operationName(int operation)
    {
        return (operation == INSERT) ? "INSERT" : (operation == UPDATE) ? "UPDATE" : "DELETE";
    }

    @Override
    public String toString()
    {
        List<Object> pk = new ArrayList<Object>();
        for (String col : row.getPrimaryKeyColumns()) {
            pk.add(row.get(col));
        }
        return "<" + operationName(operation) + "><" + row.getTableName() + "_PK:" + pk + ">";
    }
}
