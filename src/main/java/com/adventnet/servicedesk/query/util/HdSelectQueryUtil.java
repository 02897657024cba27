/*
 * Builds the Criteria and SelectQuery objects that filter request lists by status group,
 * technician group, view name and the caller's roles. getSelectQuery is the main path: it joins
 * WorkOrder to its states and group rows, then ANDs together a status criterion from
 * getViewStatusCriteria, a scope criterion from getViewScopeCriteria and the role restriction from
 * getRestrictionRoleCriteria, dropping any that come back null. Status and group lists are read
 * through HdServiceDeskUtil and QueueUtil on each call. An empty id list is replaced by -1, so no
 * criterion is ever built on an empty array. The class holds no state beyond its logger and its
 * lazily created single instance.
 */
package com.adventnet.servicedesk.query.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Criteria and queries of the request lists: status groups (pending, closed, pending with the
 * timer running), the groups of a technician, the requests a user may see, and the query of a
 * request list view.
 */
public class HdSelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    private static HdSelectQueryUtil selectQueryUtil = null;

    /**
     * Creates the single instance on the first call; synchronized so that concurrent first calls
     * cannot create two.
     */
    public static synchronized HdSelectQueryUtil getInstance() {
        if (selectQueryUtil == null) {
            selectQueryUtil = new HdSelectQueryUtil();
        }
        return selectQueryUtil;
    }

    // ------------------------------------------------------------------ statuses

    public Long getStatusID(String statusName) {
        return HdServiceDeskUtil.getInstance().getStatusID(statusName);
    }

    /**
     * Ids of the statuses of a group: "pending", "closed" (not pending) or
     * "pending_timer_running" (pending, clock not stopped).
     */
    public Vector getStatusIdVec(String statusGroup) {
        Vector statusIds = new Vector();
        try {
            DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            // A missing status DataObject leaves rows null, so the loop is skipped and an empty
            // vector is returned.
            Iterator rows = statusDO == null ? null : statusDO.getRows("StatusDefinition");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // Boolean.TRUE.equals treats a null flag as false, so a status with no ISPENDING
                // value counts as closed, and one with no STATUSSTOPCLOCK value counts as running.
                boolean pending = Boolean.TRUE.equals(row.get("ISPENDING"));
                boolean stopClock = Boolean.TRUE.equals(row.get("STATUSSTOPCLOCK"));
                boolean match;
                if ("closed".equalsIgnoreCase(statusGroup)) {
                    match = !pending;
                } else if ("pending_timer_running".equalsIgnoreCase(statusGroup)) {
                    match = pending && !stopClock;
                } else {
                    match = pending;
                }
                if (match) {
                    // STATUSID is read as any Number and stored as a Long; a null id throws, and
                    // the catch below logs it and returns the ids gathered so far.
                    statusIds.add(Long.valueOf(((Number) row.get("STATUSID")).longValue()));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the statuses", e);
        }
        return statusIds;
    }

    public Criteria getStatusCriteria(String statusGroup) {
        return getStatusCriteria(statusGroup, "WorkOrderStates");
    }

    public Criteria getStatusCriteria(String statusGroup, String tableAlias) {
        Vector statusIds = getStatusIdVec(statusGroup);
        // When no status matches, the array holds only -1, so the criterion is never built on an
        // empty array and selects only rows whose STATUSID is -1.
        Object[] ids = statusIds.isEmpty() ? new Object[]{-1L} : statusIds.toArray();
        return new Criteria(Column.getColumn(tableAlias, "STATUSID"), ids, 8);
    }

    // ------------------------------------------------------------------ times

    /**
     * Start of today (00:00) in the signed-in user's time zone, in millis.
     */
    public Long getStartTimeToday() {
        // The time zone is that of the user in the API context; clearing hours, minutes, seconds
        // and millis gives midnight of the current day in that zone.
        Calendar calendar = Calendar.getInstance(ServiceDeskUtil.getUserTimeZoneFromCache(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * End of today (23:59:59.999) in the signed-in user's time zone, in millis.
     */
    public Long getEndTimeToday() {
        // Adds one day less a millisecond to midnight: a start of 1,000,000 gives 1,000,000 +
        // 86,400,000 - 1 = 87,399,999.
        return getStartTimeToday() + 24L * 60 * 60 * 1000 - 1;
    }

    // ------------------------------------------------------------------ groups and users

    /**
     * The column holds one of the groups of the technician.
     */
    public Criteria getQueueCriteria(Long userId, String tableAlias, String columnName) {
        // A null user gets an empty table, so the criterion holds only -1; otherwise the keys of
        // the technician's group table become the ids.
        Hashtable queues = userId == null ? new Hashtable() : QueueUtil.getInstance().getQueuesOfTech(userId);
        Object[] ids = queues.isEmpty() ? new Object[]{-1L} : queues.keySet().toArray();
        return new Criteria(Column.getColumn(tableAlias, columnName), ids, 8);
    }

    /**
     * The request's group is the group of this name.
     */
    public Criteria getQueueCriteriaFromName(String queueName, String tableAlias) {
        List<Long> ids = new ArrayList<Long>();
        Hashtable queues = QueueUtil.getInstance().getAllQueues(null);
        // Matches on the exact, case-sensitive string of each group value, so several groups
        // sharing the name all end up in the list.
        for (Object entryObj : queues.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (entry.getValue() != null && entry.getValue().toString().equals(queueName)) {
                ids.add((Long) entry.getKey());
            }
        }
        return new Criteria(Column.getColumn(tableAlias, "QUEUEID"), ids.isEmpty() ? new Object[]{-1L} : ids.toArray(), 8);
    }

    public String getUserEmailId(Long userId) {
        return HdServiceDeskUtil.getInstance().getUserEMailID(userId);
    }

    // ------------------------------------------------------------------ request scope

    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, Object filterName) {
        // Passes fromAPI as false and takes the user from the API context.
        return getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias, filterName, Boolean.FALSE, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
    }

    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, String filterName, boolean fromAPI) {
        return getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias, filterName, Boolean.valueOf(fromAPI), ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
    }

    /**
     * The requests the user may see; null when the user may see every request. A requester
     * sees the requests he raised or that were raised on his behalf. A technician with SDAdmin
     * sees all; with ViewScopedReq only those assigned to him, with ViewQueueReq also those of
     * his groups, with ViewAssociatedSiteData those of his site; restricted access (setting of
     * SDP_REQUEST) keeps him to his site.
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias, Object filterName, Boolean fromAPI, Long userId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // A missing user or the system user gets no restriction; this check runs first, so the
        // system user is never treated as a requester.
        if (userId == null || userId.equals(sdUtil.getSystemUser())) {
            return null;
        }
        // A non-technician is held to requests where he is the requester or the OBOID user,
        // whatever roles he has.
        if (!sdUtil.isTechnicianCheck(userId)) {
            Criteria own = new Criteria(Column.getColumn(woAlias, "REQUESTERID"), userId, 0);
            return own.or(new Criteria(Column.getColumn(woAlias, "OBOID"), userId, 0));
        }
        // SDAdmin is checked before the scope roles, so an admin is never narrowed by
        // ViewScopedReq, groups or a site.
        if (sdUtil.isUserContainsRole("SDAdmin", userId)) {
            return null;
        }
        Criteria scope = null;
        boolean scoped = sdUtil.isUserContainsRole("ViewScopedReq", userId);
        boolean queueScoped = sdUtil.isUserContainsRole("ViewQueueReq", userId);
        boolean siteScoped = sdUtil.isUserContainsRole("ViewAssociatedSiteData", userId);
        // Both scope roles start from the requests owned by the user; ViewQueueReq widens that
        // with an OR on the user's groups.
        if (scoped || queueScoped) {
            scope = new Criteria(Column.getColumn(wosAlias, "OWNERID"), userId, 0);
            if (queueScoped) {
                scope = scope.or(getQueueCriteria(userId, queueAlias, "QUEUEID"));
            }
        }
        // The site criterion is ANDed onto any owner or group scope, or used alone. Example: a
        // site-restricted technician with ViewQueueReq gets (OWNERID = user OR QUEUEID in his
        // groups) AND SITEID = his site.
        if (siteScoped || sdUtil.isRestrictedAccess("SDP_REQUEST", userId)) {
            Long siteId = sdUtil.getRequesterSite(userId);
            Criteria site = new Criteria(Column.getColumn(woAlias, "SITEID"), siteId, 0);
            scope = scope == null ? site : scope.and(site);
        }
        // A technician with none of the scope roles and no site restriction leaves scope null,
        // which means no restriction.
        return scope;
    }

    // ------------------------------------------------------------------ list views

    /**
     * The query of a request list view. The view name gives the statuses (Open, Onhold,
     * Overdue, Closed, Completed, Pending, All...) and whose requests (_User: assigned to the
     * user, _Requester: raised by him, _Department, _site, _QUEUE: of a group). values holds
     * USER_ID, DEPT_ID, SITE_ID, QUEUENAME, CURRENTTIME and ENDTIME as the view needs them.
     */
    public SelectQuery getSelectQuery(String globalViewName, String viewName, String fromModule, HashMap values, HttpServletRequest request) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The inner join drops requests without a WorkOrderStates row; the left join keeps
        // requests that belong to no group, whose QUEUEID is then null.
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        // A null map becomes an empty one, and a null view name becomes All_Pending, which gets
        // the default pending statuses and no scope.
        HashMap vals = values == null ? new HashMap() : values;
        String view = viewName == null ? "All_Pending" : viewName;
        // USER_ID is parsed from its string form, so a Long or a numeric String both work, while a
        // non-numeric value throws NumberFormatException; without it the current user is used.
        Long userId = vals.get("USER_ID") != null ? Long.valueOf(vals.get("USER_ID").toString()) : ServiceDeskUtil.getInstance().getUserId();

        Criteria criteria = getViewStatusCriteria(view, vals);
        // Each part may be null; and() drops null parts, and when all three are null no criteria
        // is set, so every joined request is returned.
        criteria = and(criteria, getViewScopeCriteria(view, vals, userId));
        criteria = and(criteria, getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", view, Boolean.FALSE, userId));
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), false));
        return sq;
    }

    /**
     * ANDs two criteria, returning the other one when either is null and null when both are.
     */
    private static Criteria and(Criteria first, Criteria second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first.and(second);
    }

    private Criteria getViewStatusCriteria(String view, HashMap vals) {
        String name = view.toLowerCase();
        Criteria criteria;
        // Checks run in this order and the first match wins. Example: myopen_or_unassigned matches
        // none of them and gets the pending statuses; Closed_User starts with closed and gets only
        // the status named Closed, whereas a name containing completed gets every non-pending
        // status.
        if (name.startsWith("open")) {
            criteria = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getStatusID("Open"), 0);
        } else if (name.startsWith("onhold")) {
            criteria = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getStatusID("Onhold"), 0);
        } else if (name.startsWith("closed")) {
            criteria = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getStatusID("Closed"), 0);
        } else if (name.contains("completed")) {
            criteria = getStatusCriteria("closed", "WorkOrderStates");
        } else if (name.contains("overdue")) {
            criteria = getStatusCriteria("pending", "WorkOrderStates").and(new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0));
        } else if (name.startsWith("unassigned")) {
            criteria = getStatusCriteria("pending", "WorkOrderStates").and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0));
        } else if (name.startsWith("assigned")) {
            criteria = getStatusCriteria("pending", "WorkOrderStates").and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1));
        } else if (name.startsWith("all_requests") || name.equals("requests_all") || name.equals("all_user") || name.equals("all_requester") || name.equals("all_site") || name.equals("all_department")) {
            criteria = null;
        } else {
            criteria = getStatusCriteria("pending", "WorkOrderStates");
        }
        // A name containing today, such as due_today, adds two criteria on DUEBYTIME with the
        // start and end of today in the user's zone, on top of the status criterion.
        if (name.contains("today") || name.startsWith("due_today")) {
            criteria = and(criteria, new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), getStartTimeToday(), 4));
            criteria = and(criteria, new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), getEndTimeToday(), 6));
        }
        // The CREATEDTIME criteria are added only when both CURRENTTIME and ENDTIME are given; one
        // alone is ignored.
        if (vals.get("CURRENTTIME") != null && vals.get("ENDTIME") != null) {
            criteria = and(criteria, new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), vals.get("CURRENTTIME"), 4));
            criteria = and(criteria, new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), vals.get("ENDTIME"), 6));
        }
        return criteria;
    }

    private Criteria getViewScopeCriteria(String view, HashMap vals, Long userId) {
        String name = view.toLowerCase();
        // The first matching rule wins; only the exact name myopen_or_unassigned lets unassigned
        // requests in beside the user's own.
        if (name.equals("myopen_or_unassigned")) {
            return new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0).or(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0));
        }
        // Names ending with _user, and due_today names, keep to requests whose OWNERID is the
        // user.
        if (name.endsWith("_user") || name.startsWith("due_today")) {
            return new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
        }
        if (name.endsWith("_requester")) {
            return new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0).or(new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0));
        }
        if (name.endsWith("_department")) {
            // DEPT_ID and SITE_ID are taken from the map as they are; when a key is absent the
            // criterion compares with null.
            return new Criteria(Column.getColumn("WorkOrder", "DEPTID"), vals.get("DEPT_ID"), 0);
        }
        if (name.endsWith("_site")) {
            return new Criteria(Column.getColumn("WorkOrder", "SITEID"), vals.get("SITE_ID"), 0);
        }
        // all_queue is tested before the general _queue rule, so it takes every group of the user
        // instead of one named group.
        if (name.equals("all_queue")) {
            return getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
        }
        // A _queue view without QUEUENAME gets no scope criterion.
        if (name.endsWith("_queue") && vals.get("QUEUENAME") != null) {
            return getQueueCriteriaFromName(vals.get("QUEUENAME").toString(), "WorkOrder_Queue");
        }
        // Other names, the all_ and status-only views among them, add no scope here; the role
        // restriction is still applied in getSelectQuery.
        return null;
    }

    /**
     * Ids of the requests whose notes ("notes") or tags ("tags") contain the text, case
     * ignored. Worklog texts are not kept, so "worklog" finds none.
     */
    public ArrayList doAppropriateAdditionsToSQuery(String searchCategory, String searchText) {
        ArrayList woIds = new ArrayList();
        // The trimmed text is wrapped in * on both sides, so " vpn " becomes "*vpn*" and a null
        // text becomes "**".
        String pattern = "*" + (searchText == null ? "" : searchText.trim()) + "*";
        try {
            SelectQuery sq;
            // Only notes and tags run a query; any other category, null included, leaves the list
            // empty.
            if ("notes".equals(searchCategory)) {
                sq = new SelectQueryImpl(Table.getTable("WorkOrderNotes"));
                sq.addJoin(new Join("WorkOrderNotes", "Notes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, Join.INNER_JOIN));
                sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
                sq.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESTEXT"), pattern, 2, false));
                // Notes are joined through NOTESID and only WorkOrderNotes columns are selected,
                // so the ids are read from those rows.
                collectIds(DataAccess.get(sq), "WorkOrderNotes", woIds);
            } else if ("tags".equals(searchCategory)) {
                sq = new SelectQueryImpl(Table.getTable("WorkOrder_Tags"));
                sq.addJoin(new Join("WorkOrder_Tags", "Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, Join.INNER_JOIN));
                sq.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));
                sq.setCriteria(new Criteria(Column.getColumn("Tags", "TAGNAME"), pattern, 2, false));
                collectIds(DataAccess.get(sq), "WorkOrder_Tags", woIds);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while searching " + searchCategory + " for " + searchText, e);
        }
        // An empty result or a failed query gives a list holding only -1, so callers always get a
        // non-empty list.
        if (woIds.isEmpty()) {
            woIds.add(-1L);
        }
        return woIds;
    }

    /**
     * Appends each non-null WORKORDERID of the table's rows unless already present; the contains
     * check keeps a request with several matching notes or tags to one entry.
     */
    private void collectIds(DataObject dataObject, String tableName, ArrayList woIds) throws Exception {
        Iterator rows = dataObject == null ? null : dataObject.getRows(tableName);
        while (rows != null && rows.hasNext()) {
            Object woId = ((Row) rows.next()).get("WORKORDERID");
            if (woId != null && !woIds.contains(woId)) {
                woIds.add(woId);
            }
        }
    }

    /**
     * The rows of the query as a table model.
     */
    public CVTableModelImpl getTableModel(SelectQuery query) {
        try {
            // Errors are logged and null is returned, so callers must check for null.
            return new CVTableModelImpl(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while running the query of a table", e);
            return null;
        }
    }
}
