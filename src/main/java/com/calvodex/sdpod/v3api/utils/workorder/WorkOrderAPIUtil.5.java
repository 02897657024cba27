package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps the names of built-in request list views to query criteria over WorkOrder and
 * WorkOrderStates, scoped where needed to the user given by userId.
 */
public class WorkOrderAPIUtil {
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * Exact names are tested before the suffix families (_User, _Requester, _Department, _site,
     * _All, _Account, _QUEUE), and the first match wins. A new exact name ending in one of those
     * suffixes must go before that suffix test, or the suffix branch takes it. Most names compare
     * case-sensitively; the *_Requester names and Unassigned_Overdue_System ignore case. viewName
     * must not be null. The result is null when no name matches, including a known suffix with an
     * unknown prefix such as "Foo_User".
     */
    public Criteria getCriteriaForDefaultView(SelectQuery sq, String viewName, Long userId, boolean forMetrix) throws Exception {
        logger.log(Level.INFO, "view Name is : {0}", viewName);
        Criteria theCrit = null;
        ArrayList colList = new ArrayList();
        ArrayList ordList = new ArrayList();
        boolean isEditorView = false;
        // The transient object comes from the current API request. Only the Group_OLA_Overdue
        // branch uses it, and only when forMetrix is false.
        WorkOrderTransientObject woTransientObj = getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (viewName.equals("All_Completed")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
        } else if (viewName.equals("All_Pending")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
        } else if (viewName.equals("OLA_Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // OLA_DUETIME is bounded on both sides by today's start and end times. Only requests
            // whose timer is running count.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "OLA_DUETIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);
            theCrit = crit_due_today_system;
        } else if (viewName.equals("OLA_Overdue_System")) {
            // TIME_PERIOD is a month count read from global config, defaulting to "12".
            // Integer.parseInt throws NumberFormatException on a non-numeric value. With 12 and
            // today being 15 March, the cutoff compared against CREATEDTIME is 15 March of the
            // previous year, at the current time of day.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "OLA_STATUS"), HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"), 0);
            Criteria crit_overdue_open = (crit_overdue.and(crit_open)).and(timeCriteria);
            theCrit = crit_overdue_open;
        } else if ("Group_OLA_Overdue".equals(viewName)) {
            // Same month window as OLA_Overdue_System, read from the same config key.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);
            Criteria timeCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), calendar.getTimeInMillis(), 5);
            if (forMetrix) {
                // The criteria below reads WO_Group_OLA_Info, so that table has to be joined. For
                // metrics the join is added to sq here; otherwise the table is recorded on the
                // request's transient object, and the join is added from there.
                Join groupOLAJoin = new Join("WorkOrder", "WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                sq.addJoin(groupOLAJoin);
            } else {
                woTransientObj.addJoinTables("WO_Group_OLA_Info");
            }
            Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WO_Group_OLA_Info", "QUEUEID");
            queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_VIOLATED"), Boolean.TRUE, 0));
            Criteria pendingCriteria = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            theCrit = pendingCriteria.and(queueCriteria).and(timeCriteria);
        } else if (viewName.equals("Overdue_System_Today")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
            // Same shape as the OLA view above, but applied to DUEBYTIME.
            Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
            Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);
            theCrit = crit_due_today_system;
        } else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            theCrit = crit_overdue_open;
        } else if (viewName.equals("Open_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = open_c;
        } else if (viewName.equals("Onhold_System")) {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
            Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            theCrit = onhold_c;
        } else if (viewName.equals("Closed_System")) {
            Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
            Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
            theCrit = cl_c;
        } else if (viewName.equals("Unassigned_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
        } else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
        } else if (viewName.equals("Assigned_System")) {
            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            theCrit = crit_assigned;
        } else if (viewName.equals("Assigned_Overdue_System")) {
            Criteria crit_assigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1);
            Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Resolved");
            Criteria crit_resolved = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 1);
            Criteria crit_assigned_overdue_system = (crit_assigned.and(crit_overdue)).and(crit_resolved);
            theCrit = crit_assigned_overdue_system;
        } else if (viewName.equals("MyOpen_Or_Unassigned")) {
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria crit_open = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
            crit_owner = crit_owner.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);
            Criteria crit_allPending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            // There are two alternatives: requests owned by this user in Open status, or unowned
            // requests in any pending status. Unowned pending requests outside Open status are
            // therefore included.
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;
        } else if (viewName.endsWith("_User"))
        {
            // Built once for every *_User name. A name ending in _User that matches none of the
            // branches below leaves theCrit null.
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, 0);
            if (viewName.equals("All_Completed_User")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_user = crit_closed.and(crit_owner);
                theCrit = crit_All_com_user;
            } else if (viewName.equals("Due_Today_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates");
                Criteria crit_curr_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(), 5);
                Criteria crit_end_time = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), 7);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
                Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
                theCrit = crit_due_today_user;
            } else if (viewName.equals("All_Pending_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);
                theCrit = crit_All_pe_user;
            } else if (viewName.equals("All_Pending_Requests_Tasks_User"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);

                // The subquery collects ids of requests that have a pending task owned by this
                // user. This holds whoever owns the request itself.
                Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");

                SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
                sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));

                String[] str1 = {"TASKID"};
                String[] str2 = {"TASKID"};
                Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails", str1, str2, 2);
                sq2.addJoin(wotd);

                Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), pendingStatus.toArray(), 8);
                Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, 0);
                Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
                sq2.setCriteria(pendingTaskOwnerCriteria);

                DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);
                Criteria taskCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);

                // On PostgreSQL the task subquery is ORed straight into the owner and status
                // criteria. Other servers get the same set of request ids through a UNION wrapped
                // as a derived table. The two paths must stay equivalent when either one is
                // changed.
                if (ConnectionUtil.getActiveDBServer().equals("postgres")) {
                    crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                    theCrit = crit_All_pe_user;
                } else {
                    // Other databases: union of owned pending requests and requests with owned pending tasks, wrapped as a derived table
                    UnionQueryImpl ownerStatusAndTaskUnionQuery = null;
                    SelectQueryImpl ownerAndStatusSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                    ownerAndStatusSQL.setCriteria(crit_All_pe_user);
                    ownerAndStatusSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                    // The helpdesk criteria update is applied to the owner and status member of
                    // the union only; workorderTasksSQL below is built without it.
                    MDHSettings.getInstance().updateHelpdeskCriteria(ownerAndStatusSQL);

                    SelectQueryImpl workorderTasksSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                    workorderTasksSQL.setCriteria(taskCriteria);
                    workorderTasksSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    ownerStatusAndTaskUnionQuery = new UnionQueryImpl(ownerAndStatusSQL, workorderTasksSQL, false);

                    DerivedTable taskRestrictionTable = new DerivedTable("TASKRESTRICTIONTABLE", ownerStatusAndTaskUnionQuery);
                    SelectQueryImpl taskRestrictionSQL = new SelectQueryImpl(taskRestrictionTable);
                    // Both union members select only WORKORDERID, so the wildcard yields exactly
                    // that one column. Adding a select column to either member would change what
                    // the outer comparison sees.
                    taskRestrictionSQL.addSelectColumn(new Column("TASKRESTRICTIONTABLE", "*"));
                    DerivedColumn column1 = new DerivedColumn("TASKRESTRICTIONCOLUMN", taskRestrictionSQL);
                    theCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column1, 8);

                }
            } else if (viewName.equals("Overdue_User")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
                theCrit = crit_overdue_open_user;
            } else if (viewName.equals("Onhold_User")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_user = onhold_c.and(crit_owner);
                theCrit = crit_onhold_user;
            } else if (viewName.equals("Closed_User")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                
                Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_cl_user = cl_c.and(crit_owner);
                theCrit = crit_cl_user;
            } else if (viewName.equals("Open_User")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_user = open_c.and(crit_owner);
                theCrit = crit_open_user;
            } else if (viewName.equals("All_User")) {
                theCrit = crit_owner;
            }
        } else if (viewName.endsWith("_Requester")) {
            // A requester sees requests raised by them or raised on their behalf (OBOID).
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
            crit_requester = (crit_requester.or(crit_oboUser));
            if (viewName.equalsIgnoreCase("Open_Requester")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria crit_open_req = open_c.and(crit_requester);
                theCrit = crit_open_req;
            } else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                Criteria crit_onhold_req = onhold_c.and(crit_requester);
                theCrit = crit_onhold_req;
            } else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                theCrit = crit_All_pe_requester;
            } else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                theCrit = crit_All_com_requester;
            } else if (viewName.equalsIgnoreCase("Closed_Requester")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria close_c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                Criteria crit_closed_req = close_c.and(crit_requester);
                theCrit = crit_closed_req;
            } else if (viewName.equalsIgnoreCase("All_Requester")) {
                theCrit = crit_requester;
            } else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(crit_requester);
            }
        } else if(viewName.equals("Waiting_Update")) {
            // Waiting_Update and Updated_By_Me differ only in the EDITING_STATUS value. Both are
            // limited to requests whose editor is this user.
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(1), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit =  waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if(viewName.equals("Updated_By_Me")) {
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(2), 0);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, 0);
            theCrit =  waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        } else if (viewName.endsWith("_Department")) {
            // The department comes from the user's own requester record, so every *_Department
            // view is scoped to that one department.
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            Criteria deptCr = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), deptID, 0);
            Criteria statusCr = null;
            if (viewName.equals("Open_Department")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_dept_cr = statusCr.and(deptCr);
                theCrit = status_dept_cr;
            } else if (viewName.equals("Onhold_Department")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Closed_Department")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Pending_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Completed_Department")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("All_Department")) {
                theCrit = deptCr;
            } else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(deptCr);
            }
        } else if (viewName.endsWith("_site") || viewName.equals("All_Site")) {
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            // The site is resolved through the user's department, not from the user directly.
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteID, 0);
            Criteria statusCr = null;
            if (viewName.equals("Open_site")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                Criteria status_site_cr = statusCr.and(siteCr);
                theCrit = status_site_cr;
            } else if (viewName.equals("Onhold_site")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Closed_site")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Pending_site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Completed_site")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Site")) {
                theCrit = siteCr;
            } else if (viewName.equals("Overdue_site") || viewName.equals("OverdueOpen_site")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(siteCr);
            }
        } else if (viewName.endsWith("_All")) {
            // These views have no user, department or site restriction; they cover every request
            // in the given status.
            if (viewName.equals("Open_All")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr;
            } else if (viewName.equals("Onhold_All")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
            } else if (viewName.equals("Closed_All")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
            } else if (viewName.equals("Pending_All")) {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            } else if (viewName.equals("Completed_All")) {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed", "WorkOrderStates");
            } else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
                Criteria crit_overdue = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, 0);
                theCrit = crit_overdue.and(crit_open);
            }
        } else if (ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account")) {
            Long accountID = MSPFactory.getAccountUtil().getRequesterAccount(userId);
            // The account's site ids are the keys of the returned map. An account with no sites
            // yields an empty array.
            Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
            Long[] siteIDs = new Long[oSiteIds.length];
            // System.arraycopy from Object[] into Long[] checks each element at run time and
            // throws ArrayStoreException if a key is not a Long.
            System.arraycopy(oSiteIds, 0, siteIDs, 0, oSiteIds.length);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteIDs, 8);
            Criteria statusCr = null;
            if (viewName.equals("Open_Account")) {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Onhold_Account")) {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ohid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Closed_Account")) {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), clid, 0);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Pending_Account")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Completed_Account")) {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("All_Account")) {
                theCrit = siteCr;
            }
        } else if (viewName.endsWith("_QUEUE")) {
            Criteria crit_q = null;

            if (!viewName.equals("ALL_QUEUE")) {
                // The queue name is everything before the last "_QUEUE". For example,
                // "Network_QUEUE" gives "Network" and "A_QUEUE_QUEUE" gives "A_QUEUE".
                String queueName = viewName.substring(0, viewName.lastIndexOf("_QUEUE"));
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteriaFromName(queueName, "WorkOrder_Queue");
            } else {
                // ALL_QUEUE builds its criteria from userId rather than from a queue name.
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
            }
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // Every queue view is limited to pending requests.
            crit_q = crit_open.and(crit_q);
            theCrit = crit_q;
        } else if (viewName.equals("Pending_Approval")) {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
            // This view is not limited to the user: it covers any pending request with this
            // approval status.
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), new Long(1), 0));
        }  else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
            // Only requests raised by this user are included. Unlike the *_Requester views,
            // requests raised on their behalf are left out.
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
            theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), com.adventnet.servicedesk.helpdesk.util.ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), 0));
        } else if (viewName.equals("My_Pending_Approval")) {

          String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);

          SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
          pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));

          pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, "wo", "WorkOrderStates", 2));
          pendingSql.addJoin(new Join("WorkOrder", "Request_ApprovalLevel", new String[] {"WORKORDERID"}, new String[] {"EntityID"}, "wo", "Request_ApprovalLevel", 2));
          pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"} ,2));
          pendingSql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"} ,2));

          Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates");
          selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.pending, 0));
          selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.pending, 0));
          // A request qualifies only when the request, the approval detail and its approval level
          // are all pending at the same time.
          selCrit = selCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.pending, 0));

          Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);

          // The approver is matched either by user id or by the email stored on the approval
          // detail, so approvals addressed to this user's email are included too.
          userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, 0,false));

          selCrit = selCrit.and(userIdCrit);
          pendingSql.setCriteria(selCrit);

          // This query runs now, while the criteria is being built, and the ids it finds are fixed
          // into the returned criteria. Approvals that change afterwards are not reflected until
          // the criteria is rebuilt. If nothing matches, the id array is empty.
          DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);

          ArrayList woList = new ArrayList();

          // Rows are read under "wo", the alias given to WorkOrder in this query.
          Iterator iter = associatedWO.getRows("wo");
          while(iter.hasNext()){
              Row row = (Row)iter.next();
              woList.add(row.get("WORKORDERID"));
          }

          theCrit = new Criteria(Column.getColumn("WorkOrder" , "WORKORDERID"), woList.toArray(), 8);
        } else if (viewName.equals("Service_Requests")) {
            // Service and incident views are split only on IS_CATALOG_TEMPLATE.
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);
        }
        else if(viewName.equals("Incident_Requests")){
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0);
        }
        else if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) {
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder", Boolean.FALSE, Boolean.TRUE);
            // Share_Pending is Share_All_Requests narrowed to pending status.
            if (viewName.equals("Share_Pending")) {
                theCrit = (theCrit).and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            }
        } 
        else if ( viewName.equals( "missed_chat_requests" ) )
        {
          theCrit = new Criteria( Column.getColumn( "WorkOrderStates", "REQ_CHAT_TYPE" ), new Long( 1 ), 0 );

          // Other user types see every chat request of this type, while a Requester sees only
          // those raised by them or on their behalf. The closed chat branch below repeats this
          // with a different REQ_CHAT_TYPE value.
          String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
          if("Requester".equals(userType))
          {
               Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
               Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
               crit_requester = crit_requester.or(crit_oboUser);
               theCrit = theCrit.and( crit_requester );
          }
        }
        else if ( viewName.equals( "closed_chat_requests" ) )
        {
          theCrit = new Criteria( Column.getColumn( "WorkOrderStates", "REQ_CHAT_TYPE" ), new Long( 2 ), 0 );
          String userType = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext();
          if("Requester".equals(userType))
          {
              Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0);
              Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder", "OBOID"), userId, 0);
              crit_requester = crit_requester.or(crit_oboUser);
              theCrit = theCrit.and( crit_requester );
          }
        }
      else if (viewName.equals("TRASH")) {

                Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, 0);

                // For MSP or SCP, the non-parent check moves into a subquery joined to SDUser.
                // When unapproved requesters are enabled, this lets requests whose requester
                // status is UNAPPROVED be left out.
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    SelectQuery trashSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));

                    trashSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
                    Criteria derivedColumnActiveCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, 0);
                    if (ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
                        derivedColumnActiveCriteria = derivedColumnActiveCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
                    }

                    trashSubQuery.setCriteria(derivedColumnActiveCriteria);
                    trashSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    DerivedColumn column = new DerivedColumn("WORKORDERID", trashSubQuery);
                    activeCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
                }
                // theCrit is still null here because no other branch has run, so this yields
                // activeCriteria.
                theCrit = theCrit == null ? activeCriteria : theCrit.and(activeCriteria);
            }
            else if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()  && viewName.equals("UNAPPROVED")) {
                SelectQuery unapprovedSubQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));

                unapprovedSubQuery.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));

                Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, 0);
                // Counterpart of the TRASH subquery: non-parent requests whose requester status is
                // UNAPPROVED.
                activeCriteria = activeCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));

                unapprovedSubQuery.setCriteria(activeCriteria);
                unapprovedSubQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                DerivedColumn column = new DerivedColumn("WORKORDERID", unapprovedSubQuery);
                Criteria unapprovedRequestsCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);

                theCrit = theCrit == null ? unapprovedRequestsCrit : theCrit.and(unapprovedRequestsCrit);
            }

        // Null means the view name was not recognised, and callers must handle that case.
        return theCrit;
    }

}
