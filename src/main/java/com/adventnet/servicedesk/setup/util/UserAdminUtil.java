/*
 * Reads and changes user records for the admin pages: roles, status, reporting lines, department
 * heads and VIP flags, and it removes or demotes technicians. Single values come through getValue,
 * which wraps a DBUtilities lookup and turns failures into null. Most ids arrive as text and are
 * parsed by toLong and toLongs. Writes are separate DataAccessUtil delete and update calls, one
 * table at a time, so a failure partway leaves the earlier steps done; each public writer logs the
 * failure and returns null.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Users and technicians: roles, status, reporting managers, department heads, VIP requesters,
 * and removing technicians.
 */
public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    private static UserAdminUtil userAdminUtil = null;

    /** UserManager.MANAGERROLE: what requests a requester-manager sees besides his own. */
    public static final Integer MANAGERROLE_OWN_REQUEST = 1;
    public static final Integer MANAGERROLE_DEPT_REQUEST = 2;
    public static final Integer MANAGERROLE_SITE_REQUEST = 3;
    public static final Integer MANAGERROLE_ALL_REQUEST = 4;
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 5;
    public static final Integer MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST = 6;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized UserAdminUtil getInstance() {
        if (userAdminUtil == null) {
            userAdminUtil = new UserAdminUtil();
        }
        return userAdminUtil;
    }

    /**
     * Null stays null. Any other value goes through toString and trim, so an Integer, a Long or
     * padded numeric text all become a Long, while other text throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString().trim());
    }

    /**
     * The result always has the input's length, and a null entry gives a null element.
     */
    private static Long[] toLongs(String[] values) {
        Long[] ids = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            ids[i] = toLong(values[i]);
        }
        return ids;
    }

    /**
     * Reads one column of the row selected by idColumn. A failed read is logged and answered as
     * null, the same as no row, so callers cannot tell the two apart.
     */
    private Object getValue(String tableName, String idColumn, Object id, String column) {
        try {
            return DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, 0), column);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading " + tableName + "." + column + " of " + id, e);
            return null;
        }
    }

    /**
     * Answers ROLE_ID of the AaaRole with that name, or null.
     */
    public Object getRoleId(String roleName) {
        return getValue("AaaRole", "NAME", roleName, "ROLE_ID");
    }

    /**
     * Ids (as text) of the users holding the role.
     */
    public ArrayList getUsersWithRole(String roleName) {
        ArrayList users = new ArrayList();
        try {
            // The inner joins run from login to account to authorized role to role, so only users
            // who have a login and an account carrying the named role are found.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0));
            DataObject loginDO = DataAccess.get(sq);
            Iterator rows = loginDO.getRows("AaaLogin");
            while (rows != null && rows.hasNext()) {
                Object userId = ((Row) rows.next()).get("USER_ID");
                // A user with several logins or accounts holding the role is listed once, in
                // first-seen order; a failed read returns the list as far as it was filled.
                if (userId != null && !users.contains(userId.toString())) {
                    users.add(userId.toString());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the users with role " + roleName, e);
        }
        return users;
    }

    /**
     * True when the user's status (SDUser.STATUS) is the given one, e.g. RESIGNED.
     */
    public boolean checkSDUserStatus(Long userId, String status) {
        // A missing user or a failed read never matches; the comparison ignores case.
        Object userStatus = getValue("SDUser", "USERID", userId, "STATUS");
        return userStatus != null && userStatus.toString().equalsIgnoreCase(status);
    }

    /**
     * True when every given address is the requester's own mail address.
     */
    public Boolean checkSecondaryReqEmail(Long requesterId, String[] mailAddresses) {
        String ownMail = ServiceDeskUtil.getInstance().getUserEMailID(requesterId);
        // Having no own address, or no list of addresses, answers FALSE.
        if (ownMail == null || mailAddresses == null) {
            return Boolean.FALSE;
        }
        boolean any = false;
        for (String address : mailAddresses) {
            // Null, blank and literal "null" entries are skipped. An entry matches when it equals
            // the own address apart from case and surrounding spaces.
            if (address == null || address.trim().isEmpty() || "null".equals(address.trim())) {
                continue;
            }
            any = true;
            if (!address.trim().equalsIgnoreCase(ownMail.trim())) {
                return Boolean.FALSE;
            }
        }
        // True only when at least one real address was given and all of them matched, so a list
        // such as {"", "null"} gives false.
        return any;
    }

    public Long getReportingTo(Long userId) {
        // Answers REPORTINGTO as a Long, or null when it is unset or cannot be read.
        return toLong(getValue("SDUser", "USERID", userId, "REPORTINGTO"));
    }

    /**
     * Head of the user's department.
     */
    public Long getUserDepartmentHead(Long userId) {
        // Takes two steps, the user's department from ServiceDeskUtil and then that department's
        // DEPTHEAD; a user with no department gives null without a second query.
        Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
        return deptId == null ? null : toLong(getValue("DepartmentDefinition", "DEPTID", deptId, "DEPTHEAD"));
    }

    /**
     * Ids of the VIP users (SDUser.ISVIPUSER).
     */
    public ArrayList getVipUserList() {
        ArrayList vipUsers = new ArrayList();
        try {
            // Every VIP USERID becomes a Long. A failed read gives the list as far as it was
            // filled, and a null id stays null.
            Vector ids = DBUtilities.getInstance().getResultVector("SDUser", new Criteria(Column.getColumn("SDUser", "ISVIPUSER"), Boolean.TRUE, 0), "USERID");
            if (ids != null) {
                for (Object id : ids) {
                    vipUsers.add(toLong(id));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the VIP users", e);
        }
        return vipUsers;
    }

    /**
     * Marks a VIP requester (or on-behalf-of user) in a request list cell.
     */
    public Object setVIPIconWithName(TransformerContext tableContext, String propName) {
        // On-behalf-of columns take the OBOID property, and every other column takes RequesterID.
        Object userId = ("OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)) ? tableContext.getAssociatedPropertyValue("OBOID") : tableContext.getAssociatedPropertyValue("RequesterID");
        Object name = tableContext.getRenderedAttributes().get("VALUE");
        // getVipUserList queries the database on each call, so every rendered cell costs one read.
        // The list holds Longs, so the id is converted before contains.
        if (userId != null && name != null && getVipUserList().contains(toLong(userId))) {
            // The name is HTML-encoded before being wrapped and given the VIP badge. Cells with no
            // user or no value are left as rendered.
            tableContext.getRenderedAttributes().put("VALUE", "<span>" + IAMEncoder.encodeHTML(name.toString()) + "</span><span class=\"vip-user\" title=\"VIP\">VIP</span>");
        }
        return null;
    }

    /**
     * Users reporting to the given technicians no longer report to anyone.
     */
    public Object updateReportingto(String[] technicianIds) {
        try {
            UpdateQuery query = new UpdateQueryImpl("SDUser");
            query.setUpdateColumn("REPORTINGTO", null);
            // The technician ids are parsed while the update is being built, so a non-numeric id
            // is logged and nothing changes.
            query.setCriteria(new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), toLongs(technicianIds), 8));
            DataAccessUtil.getInstance().update(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while clearing the reporting managers", e);
        }
        return null;
    }

    /**
     * Removes technicians ("SDCrew"): they leave their groups and the technicians of the portal;
     * unless only removed from the portal, their login goes too and they are marked DELETED.
     */
    public Object deleteUserDetails(String[] userIds, String userType, Long performedBy, Boolean isPortalDelete) {
        // The ids are parsed outside the try, so a non-numeric id throws NumberFormatException to
        // the caller instead of being logged; userType is not read.
        Long[] ids = toLongs(userIds);
        try {
            // Group links and portal technician rows are removed in both modes.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), ids, 8));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), ids, 8));
            // A full removal, null included, deletes the logins through removeLogins and marks the
            // PortalUsers and SDUser rows DELETED while keeping them. A portal-only removal
            // deletes the PortalUsers rows and leaves the logins and SDUser status alone.
            if (!Boolean.TRUE.equals(isPortalDelete)) {
                removeLogins(ids);
                UpdateQuery portalQuery = new UpdateQueryImpl("PortalUsers");
                portalQuery.setUpdateColumn("STATUS", "DELETED");
                portalQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), ids, 8));
                DataAccessUtil.getInstance().update(portalQuery);
                UpdateQuery userQuery = new UpdateQueryImpl("SDUser");
                userQuery.setUpdateColumn("STATUS", "DELETED");
                userQuery.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), ids, 8));
                DataAccessUtil.getInstance().update(userQuery);
            } else {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PortalUsers", "USERID"), ids, 8));
            }
            logger.log(Level.INFO, "Users {0} removed by {1}", new Object[]{java.util.Arrays.toString(userIds), performedBy});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing users " + java.util.Arrays.toString(userIds), e);
        }
        return null;
    }

    /**
     * Collects the login ids, then their account ids, and deletes role assignments, accounts and
     * then logins, each before the rows it points to. With no logins, nothing is deleted.
     */
    private void removeLogins(Long[] userIds) throws Exception {
        DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds, 8));
        ArrayList<Long> loginIds = new ArrayList<Long>();
        Iterator rows = loginDO == null ? null : loginDO.getRows("AaaLogin");
        while (rows != null && rows.hasNext()) {
            loginIds.add(toLong(((Row) rows.next()).get("LOGIN_ID")));
        }
        if (loginIds.isEmpty()) {
            return;
        }
        DataObject accountDO = DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginIds.toArray(), 8));
        ArrayList<Long> accountIds = new ArrayList<Long>();
        rows = accountDO == null ? null : accountDO.getRows("AaaAccount");
        while (rows != null && rows.hasNext()) {
            accountIds.add(toLong(((Row) rows.next()).get("ACCOUNT_ID")));
        }
        // Logins that have no accounts still have their login rows deleted below.
        if (!accountIds.isEmpty()) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountIds.toArray(), 8));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountIds.toArray(), 8));
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), 8));
    }

    /**
     * Makes a technician a requester: he leaves his groups and the technicians of the portal
     * and loses his roles; his login stays.
     */
    public Object moveTechToRequester(Long technicianId) {
        try {
            // Only group links, portal technician rows and role assignments go. The AaaLogin and
            // AaaAccount rows and the SDUser status stay as they were.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, 0));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), technicianId, 0));
            // Walks each login and each of its accounts, deleting that account's AaaAuthorizedRole
            // rows one account at a time.
            DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianId, 0));
            Iterator rows = loginDO == null ? null : loginDO.getRows("AaaLogin");
            while (rows != null && rows.hasNext()) {
                Object loginId = ((Row) rows.next()).get("LOGIN_ID");
                DataObject accountDO = DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0));
                Iterator accounts = accountDO == null ? null : accountDO.getRows("AaaAccount");
                while (accounts != null && accounts.hasNext()) {
                    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), ((Row) accounts.next()).get("ACCOUNT_ID"), 0));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while moving technician " + technicianId + " to requesters", e);
        }
        return null;
    }
}
