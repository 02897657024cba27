// Stand-in for the query framework's saved queries.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Queries saved in the SelectQuery table: QUERYID, the base table (TABLENAME) and the criteria
 * in the text form of Criteria.toString() (CRITERIA), e.g. WorkOrder.PRIORITYID IN (1, 2).
 */
public class QueryUtil
{
    /**
     * A row of the SelectQuery table for the query, added to the DataObject; its QUERYID is
     * generated when the DataObject is added.
     */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dobj)
    {
        Row row = new Row("SelectQuery");
        row.set("TABLENAME", query.getTableList().get(0).getTableName());
        Criteria criteria = query.getCriteria();
        row.set("CRITERIA", (criteria == null) ? null : criteria.toString());
        dobj.addRow(row);
        return row;
    }

    /**
     * The saved query: every column of its table under its criteria.
     */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException
    {
        DataObject dobj = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, 0));
        Row row = dobj.getRow("SelectQuery");
        if (row == null) {
            throw new DataAccessException("No saved query " + queryId);
        }
        String tableName = (String) row.get("TABLENAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        String criteria = (String) row.get("CRITERIA");
        if (criteria != null && !criteria.trim().isEmpty()) {
            query.setCriteria(new Criteria(criteria, Boolean.TRUE));
        }
        return query;
    }
}
