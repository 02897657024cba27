// Stand-in for the persistence framework's query construction from table relations.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Builds queries over tables from the foreign keys between them.
 */
public class QueryConstructor
{
    /**
     * A query on the first table joined to each next table through a foreign key between it and
     * a table before it, selecting every column of every table. tableNames is a list or array of
     * names; isLeftJoins[i] makes the join of table i a left join (else inner).
     */
    public static SelectQuery get(Object tableNames, boolean[] isLeftJoins, Object unused) throws QueryConstructionException
    {
        List<String> names = new ArrayList<String>();
        for (Object name : (tableNames instanceof Object[]) ? Arrays.asList((Object[]) tableNames) : (List) tableNames) {
            names.add(String.valueOf(name));
        }
        if (names.isEmpty()) {
            throw new QueryConstructionException("No table to build a query on");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(names.get(0)));
        query.addSelectColumn(Column.getColumn(names.get(0), "*"));
        for (int i = 1; i < names.size(); i++) {
            String table = names.get(i);
            int type = (isLeftJoins != null && i < isLeftJoins.length && isLeftJoins[i]) ? Join.LEFT_JOIN : Join.INNER_JOIN;
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                ForeignKeyDefinition fk = foreignKey(table, names.get(j));
                if (fk != null) {
                    join = new Join(names.get(j), table, toArray(fk.getFkRefColumns()), toArray(fk.getFkColumns()), type);
                } else if ((fk = foreignKey(names.get(j), table)) != null) {
                    join = new Join(names.get(j), table, toArray(fk.getFkColumns()), toArray(fk.getFkRefColumns()), type);
                }
            }
            if (join == null) {
                throw new QueryConstructionException("No foreign key relates " + table + " to " + names.subList(0, i));
            }
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        return query;
    }

    /**
     * The foreign key of slaveTable that refers to masterTable.
     */
    public static ForeignKeyDefinition getSuitableFK(String slaveTable, String masterTable) throws DataAccessException
    {
        ForeignKeyDefinition fk = foreignKey(slaveTable, masterTable);
        if (fk == null) {
            throw new DataAccessException("No foreign key of " + slaveTable + " refers to " + masterTable);
        }
        return fk;
    }

    private static ForeignKeyDefinition foreignKey(String slaveTable, String masterTable)
    {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(slaveTable);
        if (def != null) {
            for (ForeignKeyDefinition fk : def.getForeignKeys()) {
                if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
                    return fk;
                }
            }
        }
        return null;
    }

    private static String[] toArray(List columns)
    {
        return (String[]) columns.toArray(new String[0]);
    }
}
