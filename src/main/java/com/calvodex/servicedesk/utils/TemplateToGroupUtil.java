/*
 * Builds the select query that lists the support groups (QueueDefinition rows) a request can be
 * assigned to, but does not run it. The caller supplies its own filter and executes the query
 * itself.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The support groups that a request (or a request template) may be assigned to.
 */
public class TemplateToGroupUtil {

    private static TemplateToGroupUtil templateToGroupUtil = null;

    private TemplateToGroupUtil() {
    }

    public static synchronized TemplateToGroupUtil getInstance() {
        if (templateToGroupUtil == null) {
            templateToGroupUtil = new TemplateToGroupUtil();
        }
        return templateToGroupUtil;
    }

    /**
     * A query of the groups that are not deleted and match the given criteria, sorted by name.
     * For the MSP view (siteAddedForMSPview) the groups' sites are joined as well, so that the
     * criteria may name site columns and the site can be shown next to each group.
     */
    public SelectQueryImpl getGroupsListToRequestQuery(Criteria crit, Boolean siteAddedForMSPview) {
        // QUEUEID, QUEUENAME and SITEID are always selected, and the MSP branch only adds columns
        // to these.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
        if (Boolean.TRUE.equals(siteAddedForMSPview)) {
            // The left join keeps groups whose SITEID is null or matches no SDOrganization row;
            // for those groups the site columns come back empty.
            query.addJoin(new Join("QueueDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
            query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        }
        Criteria notDeleted = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
        // The not-deleted condition is always applied and the caller's criteria is ANDed to it,
        // never replacing it; a null criteria lists every live group, in ascending name order.
        query.setCriteria(crit == null ? notDeleted : notDeleted.and(crit));
        query.addSortColumn(new SortColumn("QueueDefinition", "QUEUENAME", true));
        return query;
    }
}
