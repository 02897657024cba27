/*
 * Builds, without running it, the base query of the solution list, through a lazily created
 * singleton. Callers may add criteria to it, as SolutionUtil.applyRequesterCriteria does for
 * requesters.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The query of the solution list.
 */
public class SolutionDetailsUtil {

    private static SolutionDetailsUtil solutionDetailsUtil = null;

    public static synchronized SolutionDetailsUtil getInstance() {
        if (solutionDetailsUtil == null) {
            solutionDetailsUtil = new SolutionDetailsUtil();
        }
        return solutionDetailsUtil;
    }

    /**
     * Every solution, newest first.
     */
    public SelectQuery getSolutionsSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        query.addSelectColumn(Column.getColumn("Solution", "*"));
        // false gives descending CREATEDTIME, so the newest solution comes first.
        query.addSortColumn(new SortColumn(Column.getColumn("Solution", "CREATEDTIME"), false));
        return query;
    }
}
