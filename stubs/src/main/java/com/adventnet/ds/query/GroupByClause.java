// Stand-in for the query framework's GROUP BY clause.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The columns a query is grouped by.
 */
public class GroupByClause
{
    private List<Column> groupByColumns = new ArrayList<Column>();

    public GroupByClause(Object groupByColumns)
    {
        if (groupByColumns instanceof Collection) {
            for (Object col : (Collection) groupByColumns) {
                this.groupByColumns.add((Column) col);
            }
        } else if (groupByColumns instanceof Column) {
            this.groupByColumns.add((Column) groupByColumns);
        }
    }

    public GroupByClause()
    {
    }

    public List<Column> getGroupByColumns()
    {
        return new ArrayList<Column>(groupByColumns);
    }
}
