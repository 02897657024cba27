package com.adventnet.servicedesk.utils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.licenseserver.LicenseServer;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Help desk lookups shared by the request code: the signed-in user, users, statuses, sites,
 * groups and the help desk settings kept in GlobalConfig and DefaultConfigValue.
 * ServiceDeskUtil extends this class; both getInstance() methods hand out the one shared
 * ServiceDeskUtil object.
 */
public class HdServiceDeskUtil {

    private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());

    private static Long systemUserId = null;

    private Long serverStartTime = null;

    protected HdServiceDeskUtil() {
    }

    public static HdServiceDeskUtil getInstance() {
        return ServiceDeskUtil.getInstance();
    }

    // ------------------------------------------------------------------ database helpers

    /**
     * Runs a query with the given values as parameters and returns every row as an array.
     */
    protected static List<Object[]> query(String sql, Object... params) throws Exception {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = DBUtilities.getInstance().getConnection("ServiceDeskUtil");
            ps = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            rs = ps.executeQuery();
            int count = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int j = 0; j < count; j++) {
                    row[j] = rs.getObject(j + 1);
                }
                rows.add(row);
            }
            return rows;
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(ps);
            DBUtilities.closeQuietly(con);
        }
    }

    /**
     * First column of the first row, or null when the query finds nothing.
     */
    protected static Object queryValue(String sql, Object... params) throws Exception {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    protected static int update(String sql, Object... params) throws Exception {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = DBUtilities.getInstance().getConnection("ServiceDeskUtil");
            ps = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } finally {
            DBUtilities.closeQuietly(ps);
            DBUtilities.closeQuietly(con);
        }
    }

    protected static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "null".equals(text)) {
            return null;
        }
        return Long.valueOf(text);
    }

    protected static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "true".equalsIgnoreCase(value.toString().trim());
    }

    /**
     * Every row of one table, as a DataObject.
     */
    protected static DataObject getAllRows(String tableName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        return DataAccess.get(sq);
    }

    // ------------------------------------------------------------------ current user

    /**
     * The signed-in user: the credential of the sign-in, or inside a v3 API call the API user.
     */
    public Long getUserId() {
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null && credential.getUserId() != null) {
            return credential.getUserId();
        }
        return APIContext.getLoggedInUserId();
    }

    /**
     * The user the current v3 API call runs as (an internal call may run as the system user);
     * outside an API call the signed-in user.
     */
    public Long getUserIdFromAPIContext() {
        Long userId = null;
        if (APIContext.getAPIRequest() != null) {
            userId = APIContext.getLoggedInUserId();
        }
        return userId != null ? userId : getUserId();
    }

    public String getLoginName() {
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null && credential.getLoginName() != null) {
            return credential.getLoginName();
        }
        Long userId = getUserId();
        return userId == null ? null : getLoginNameOf(userId);
    }

    protected String getLoginNameOf(Long userId) {
        try {
            return (String) queryValue("SELECT NAME FROM AaaLogin WHERE USER_ID = ? ORDER BY LOGIN_ID", userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the login name of user " + userId, e);
            return null;
        }
    }

    /**
     * The account (AaaAccount) of the signed-in user.
     */
    public Long getAccountId() {
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null && credential.getAccountId() != null) {
            return credential.getAccountId();
        }
        Long userId = getUserId();
        if (userId == null) {
            return null;
        }
        try {
            return toLong(queryValue("SELECT acc.ACCOUNT_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID WHERE lgn.USER_ID = ? ORDER BY acc.ACCOUNT_ID", userId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the account of user " + userId, e);
            return null;
        }
    }

    public String getUserNameFromAPIContext() {
        return getUserName(getUserIdFromAPIContext());
    }

    /**
     * The seeded system user (login "system").
     */
    public Long getSystemUser() {
        if (systemUserId == null) {
            try {
                systemUserId = toLong(queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "system"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while reading the system user", e);
            }
        }
        return systemUserId;
    }

    public boolean isSystemUserInAPI() {
        Long systemUser = getSystemUser();
        return systemUser != null && systemUser.equals(getUserIdFromAPIContext());
    }

    public String getUserType() {
        return getUserType(getUserId());
    }

    /**
     * "Technician" for a user who is a technician of the portal, "Requester" for any other
     * known user, null when no user is given.
     */
    public String getUserType(Object userId) {
        Long id = toLong(userId);
        if (id == null) {
            return null;
        }
        return isTechnicianCheck(id) ? "Technician" : "Requester";
    }

    public Object getUserTypeFromCache() {
        return getUserType();
    }

    /**
     * True when the user is an active technician of the portal (PortalUsers row with a
     * PortalTechnicians row).
     */
    public boolean isTechnicianCheck(Object userId) {
        Long id = toLong(userId);
        if (id == null) {
            return false;
        }
        try {
            return queryValue("SELECT pu.ID FROM PortalUsers pu JOIN PortalTechnicians pt ON pu.ID = pt.ID WHERE pu.USERID = ?", id) != null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking whether user " + id + " is a technician", e);
            return false;
        }
    }

    public boolean isTechnicianInAPIContext() {
        return isTechnicianCheck(getUserIdFromAPIContext());
    }

    public boolean isUserContainsRole(String roleName) {
        return hasRoles(new String[]{roleName}, getUserId(), true);
    }

    /**
     * With checkAll false the user needs one of the roles, with true all of them.
     */
    public boolean isUserContainsRole(String[] roleNames, Object userId, boolean checkAll) {
        return hasRoles(roleNames, toLong(userId), checkAll);
    }

    public boolean isUserContainsRoleInAPIContext(String roleName) {
        return hasRoles(new String[]{roleName}, getUserIdFromAPIContext(), true);
    }

    public boolean isSDAdmin() {
        return isUserContainsRole("SDAdmin");
    }

    /**
     * Roles come from AaaAuthorizedRole and SDAuthorizedRole (where a technician made a requester
     * gets the requester role) of the user's accounts.
     */
    protected boolean hasRoles(String[] roleNames, Long userId, boolean checkAll) {
        if (userId == null || roleNames == null || roleNames.length == 0) {
            return false;
        }
        List<String> roles = getRoles(userId);
        for (String roleName : roleNames) {
            boolean has = roles.contains(roleName);
            if (checkAll && !has) {
                return false;
            }
            if (!checkAll && has) {
                return true;
            }
        }
        return checkAll;
    }

    protected List<String> getRoles(Long userId) {
        List<String> roles = new ArrayList<String>();
        try {
            List<Object[]> rows = query("SELECT DISTINCT rl.NAME FROM AaaRole rl JOIN (SELECT ACCOUNT_ID, ROLE_ID FROM AaaAuthorizedRole UNION SELECT ACCOUNT_ID, ROLE_ID FROM SDAuthorizedRole) ar ON rl.ROLE_ID = ar.ROLE_ID JOIN AaaAccount acc ON ar.ACCOUNT_ID = acc.ACCOUNT_ID JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID WHERE lgn.USER_ID = ?", userId);
            for (Object[] row : rows) {
                roles.add((String) row[0]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the roles of user " + userId, e);
        }
        return roles;
    }

    // ------------------------------------------------------------------ users

    public String getUserName(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            return (String) queryValue("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the name of user " + userId, e);
            return null;
        }
    }

    /**
     * Name from the given user DataObject (getUserFromLRUCache), else from the database.
     */
    public String getUserName(Long userId, DataObject userDO) {
        try {
            if (userDO != null && userDO.containsTable("AaaUser")) {
                return (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "User name not read from the DataObject", e);
        }
        return getUserName(userId);
    }

    /**
     * User with this display name, else with this login name.
     */
    public Long getUserID(String name) {
        if (name == null) {
            return null;
        }
        try {
            Long userId = toLong(queryValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ? ORDER BY USER_ID", name));
            if (userId == null) {
                userId = toLong(queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ? ORDER BY USER_ID", name));
            }
            return userId;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while looking up user " + name, e);
            return null;
        }
    }

    /**
     * Adds a requester with this name (AaaUser, SDUser and an active portal user row) and
     * returns the new user id.
     */
    public Long addNewUser(String userName, String fromModule) {
        try {
            DataObject userDO = DataAccessUtil.getInstance().constructDataObject();
            Row aaaUser = new Row("AaaUser");
            aaaUser.set("FIRST_NAME", userName);
            userDO.addRow(aaaUser);
            DataAccessUtil.getInstance().add(userDO);
            Long userId = toLong(aaaUser.get("USER_ID"));

            DataObject sdUserDO = DataAccessUtil.getInstance().constructDataObject();
            Row sdUser = new Row("SDUser");
            sdUser.set("USERID", userId);
            sdUser.set("STATUS", "ACTIVE");
            sdUserDO.addRow(sdUser);
            Row portalUser = new Row("PortalUsers");
            portalUser.set("USERID", userId);
            portalUser.set("STATUS", "ACTIVE");
            sdUserDO.addRow(portalUser);
            DataAccessUtil.getInstance().add(sdUserDO);
            logger.log(Level.INFO, "Requester {0} added from {1} with id {2}", new Object[]{userName, fromModule, userId});
            return userId;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding user " + userName, e);
            return null;
        }
    }

    /**
     * The user with AaaUser, SDUser, contact, department and department definition rows.
     */
    public DataObject getUserFromLRUCache(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sq.addSelectColumn(Column.getColumn("SDUser", "*"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
            sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
            sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
            return DataAccess.get(sq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading user " + userId, e);
            return null;
        }
    }

    protected Object getContactValue(Long userId, DataObject userDO, String column) {
        try {
            if (userDO != null && userDO.containsTable("AaaContactInfo")) {
                return userDO.getFirstValue("AaaContactInfo", column);
            }
            if (userId == null) {
                return null;
            }
            return queryValue("SELECT ci." + column + " FROM AaaContactInfo ci JOIN AaaUserContactInfo uci ON ci.CONTACTINFO_ID = uci.CONTACTINFO_ID WHERE uci.USER_ID = ? ORDER BY ci.CONTACTINFO_ID", userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading " + column + " of user " + userId, e);
            return null;
        }
    }

    public String getUserEMailID(Long userId) {
        return (String) getContactValue(userId, null, "EMAILID");
    }

    public Object getUserEMailID(Long userId, DataObject userDO) {
        return getContactValue(userId, userDO, "EMAILID");
    }

    public Object getUserContactNumber(Long userId) {
        return getContactValue(userId, null, "LANDLINE");
    }

    public Object getUserContactNumber(Long userId, DataObject userDO) {
        return getContactValue(userId, userDO, "LANDLINE");
    }

    public String getUserMobileNo(Long userId) {
        return (String) getContactValue(userId, null, "MOBILE");
    }

    public Object getUserMobileNo(Long userId, DataObject userDO) {
        return getContactValue(userId, userDO, "MOBILE");
    }

    public Object getUserJobTitle(Long userId) {
        try {
            return queryValue("SELECT JOBTITLE FROM SDUser WHERE USERID = ?", userId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the job title of user " + userId, e);
            return null;
        }
    }

    public Long getUserDeptID(Long userId) {
        try {
            return toLong(queryValue("SELECT DEPTID FROM UserDepartment WHERE USERID = ? ORDER BY DEPTID", userId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the department of user " + userId, e);
            return null;
        }
    }

    public String getDeptName(Long deptId) {
        try {
            return (String) queryValue("SELECT DEPTNAME FROM DepartmentDefinition WHERE DEPTID = ?", deptId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading department " + deptId, e);
            return null;
        }
    }

    public Long getSiteOfDepartment(Long deptId) {
        try {
            return toLong(queryValue("SELECT SITEID FROM DepartmentDefinition WHERE DEPTID = ?", deptId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the site of department " + deptId, e);
            return null;
        }
    }

    /**
     * The site of the user (SDUser.SITEID), else the site of the user's department; -1 when the
     * user has neither (callers read -1 as "no site").
     */
    public Long getRequesterSite(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            Long siteId = toLong(queryValue("SELECT SITEID FROM SDUser WHERE USERID = ?", userId));
            if (siteId == null) {
                Long deptId = getUserDeptID(userId);
                if (deptId != null) {
                    siteId = getSiteOfDepartment(deptId);
                }
            }
            return siteId == null ? Long.valueOf(-1L) : siteId;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the site of user " + userId, e);
            return null;
        }
    }

    /**
     * Sites a user works in, id to name: every site for a technician without restricted
     * access, else the user's own site. Null when there are no sites.
     */
    public Map getUserSites(Long userId) {
        Map allSites = ServiceDeskUtil.getInstance().getAllSite();
        if (allSites == null || allSites.isEmpty()) {
            return null;
        }
        if (isTechnicianCheck(userId) && !ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId)) {
            return allSites;
        }
        Long siteId = getRequesterSite(userId);
        if (siteId == null || !allSites.containsKey(siteId)) {
            return null;
        }
        Map sites = new LinkedHashMap();
        sites.put(siteId, allSites.get(siteId));
        return sites;
    }

    /**
     * Active technicians of the portal, id to name.
     */
    public Map getAllTechnician() {
        Hashtable technicians = new Hashtable();
        try {
            List<Object[]> rows = query("SELECT DISTINCT au.USER_ID, au.FIRST_NAME FROM AaaUser au JOIN PortalUsers pu ON au.USER_ID = pu.USERID JOIN PortalTechnicians pt ON pu.ID = pt.ID WHERE pu.STATUS = ?", "ACTIVE");
            for (Object[] row : rows) {
                technicians.put(toLong(row[0]), row[1] == null ? "" : row[1]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the technicians", e);
        }
        return technicians;
    }

    /**
     * Technicians of one group (Queue_Technician), id to name.
     */
    public Hashtable getQueueTechnicians(String queueId) {
        Hashtable technicians = new Hashtable();
        if (queueId == null) {
            return technicians;
        }
        try {
            List<Object[]> rows = query("SELECT au.USER_ID, au.FIRST_NAME FROM AaaUser au JOIN Queue_Technician qt ON au.USER_ID = qt.TECHNICIANID WHERE qt.QUEUEID = ?", Long.valueOf(queueId));
            for (Object[] row : rows) {
                technicians.put(toLong(row[0]), row[1] == null ? "" : row[1]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the technicians of group " + queueId, e);
        }
        return technicians;
    }

    // ------------------------------------------------------------------ statuses

    public DataObject getStatusDefinitionDO() {
        try {
            return getAllRows("StatusDefinition");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the statuses", e);
            return null;
        }
    }

    /**
     * Status id by internal name or name ("Open", "Onhold", "Resolved", "Closed", "Cancelled").
     */
    public Long getStatusID(String statusName) {
        if (statusName == null) {
            return null;
        }
        try {
            List<Object[]> rows = query("SELECT STATUSID, INTERNALNAME, STATUSNAME FROM StatusDefinition ORDER BY STATUSID");
            for (Object[] row : rows) {
                if (statusName.equals(row[1]) || statusName.equals(row[2])) {
                    return toLong(row[0]);
                }
            }
            String plain = plainStatusName(statusName);
            for (Object[] row : rows) {
                if ((row[1] != null && plain.equals(plainStatusName(row[1].toString()))) || (row[2] != null && plain.equals(plainStatusName(row[2].toString())))) {
                    return toLong(row[0]);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading status " + statusName, e);
        }
        return null;
    }

    private static String plainStatusName(String name) {
        String plain = name.toLowerCase().replace(" ", "").replace("-", "").replace("_", "");
        return "canceled".equals(plain) ? "cancelled" : plain;
    }

    public boolean getIsPending(Long statusId) throws RemoteException, DataAccessException {
        return toBoolean(getStatusValue(statusId, "ISPENDING"));
    }

    public boolean getStatusStopClock(Long statusId) throws RemoteException, DataAccessException {
        return toBoolean(getStatusValue(statusId, "STATUSSTOPCLOCK"));
    }

    private Object getStatusValue(Long statusId, String column) throws DataAccessException {
        if (statusId == null) {
            return null;
        }
        try {
            return queryValue("SELECT " + column + " FROM StatusDefinition WHERE STATUSID = ?", statusId);
        } catch (Exception e) {
            throw new DataAccessException("Status " + statusId + " cannot be read: " + e.getMessage());
        }
    }

    /**
     * Ids of every pending status.
     */
    public ArrayList<Long> getPendingStatusListAcrossPortals() {
        ArrayList<Long> statusIds = new ArrayList<Long>();
        try {
            for (Object[] row : query("SELECT STATUSID FROM StatusDefinition WHERE ISPENDING = ? ORDER BY STATUSID", Boolean.TRUE)) {
                statusIds.add(toLong(row[0]));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the pending statuses", e);
        }
        return statusIds;
    }

    public DataObject getOLAStatusDO() {
        try {
            return getAllRows("OLAStatusDefinition");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the OLA statuses", e);
            return null;
        }
    }

    /**
     * OLA status id by display name ("Not Configured", "Not Violated", "Violated").
     */
    public Long getOLAStatusId(String displayName) {
        try {
            return toLong(queryValue("SELECT STATUS_ID FROM OLAStatusDefinition WHERE DISPLAY_NAME = ?", displayName));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading OLA status " + displayName, e);
            return null;
        }
    }

    public DataObject getSLAEscalationDO() {
        try {
            return getAllRows("SLAEscalation");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the SLA escalations", e);
            return null;
        }
    }

    // ------------------------------------------------------------------ groups and sites

    public Long getSiteForGroup(Long groupId) {
        try {
            return toLong(queryValue("SELECT SITEID FROM QueueDefinition WHERE QUEUEID = ?", groupId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the site of group " + groupId, e);
            return null;
        }
    }

    /**
     * True when the group belongs to the site; no site (null, 0 or -1) is the base site, as is a group without site.
     */
    public boolean testGroupInSite(Object groupId, Object siteId) {
        Long group = toLong(groupId);
        if (group == null) {
            return false;
        }
        try {
            List<Object[]> rows = query("SELECT SITEID FROM QueueDefinition WHERE QUEUEID = ?", group);
            if (rows.isEmpty()) {
                return false;
            }
            Long groupSite = toLong(rows.get(0)[0]);
            Long site = toLong(siteId);
            Long baseSite = ServiceDeskUtil.getInstance().getDefaultSiteId();
            if (site == null || site.longValue() == -1L || site.longValue() == 0L) {
                site = baseSite;
            }
            return groupSite == null ? site == null || site.equals(baseSite) : groupSite.equals(site);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking group " + groupId + " in site " + siteId, e);
            return false;
        }
    }

    /**
     * The group of the given site that has the same name as the given group, else null.
     */
    public Long getSimilarGroupInSite(Long groupId, Long siteId) {
        if (groupId == null) {
            return null;
        }
        try {
            if (testGroupInSite(groupId, siteId)) {
                return groupId;
            }
            String name = (String) queryValue("SELECT QUEUENAME FROM QueueDefinition WHERE QUEUEID = ?", groupId);
            if (name == null) {
                return null;
            }
            if (siteId == null) {
                return toLong(queryValue("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ? AND SITEID IS NULL AND ISDELETED = ? ORDER BY QUEUEID", name, Boolean.FALSE));
            }
            return toLong(queryValue("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ? AND SITEID = ? AND ISDELETED = ? ORDER BY QUEUEID", name, siteId, Boolean.FALSE));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while looking for group " + groupId + " in site " + siteId, e);
            return null;
        }
    }

    // ------------------------------------------------------------------ settings

    public DataObject getGlobalConfigCache() {
        try {
            return getAllRows("GlobalConfig");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading GlobalConfig", e);
            return null;
        }
    }

    /**
     * PARAMVALUE of the GlobalConfig row, null when there is none.
     */
    protected String getGlobalConfig(String category, String parameter) {
        try {
            return (String) queryValue("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading GlobalConfig " + category + "/" + parameter, e);
            return null;
        }
    }

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) {
        return "true".equalsIgnoreCase(getGlobalConfig(category, parameter));
    }

    public String getShowApprovalTab() {
        String value = getGlobalConfig("RequestFeatures", "ShowApprovalTab");
        return value == null ? "true" : value;
    }

    public boolean isHtmlEnabledForNotification() {
        String value = getGlobalConfig("NotificationRules", "HtmlEnabled");
        return value == null || "true".equalsIgnoreCase(value);
    }

    public boolean disableAllRequestsView() {
        return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "DisableAllRequestsView");
    }

    public boolean showProjAssociationtoRequester() {
        return getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ShowProjectAssociation");
    }

    public Boolean isDefaultRequestTemplateDisabled() {
        return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "DisableDefaultTemplate");
    }

    public Boolean isIncidentAndServiceMerged() {
        return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "MergeIncidentAndService");
    }

    public Boolean isQuickCreateEnabled() {
        return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "QuickCreate");
    }

    public Boolean isRecentItemsDisabled() {
        return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "DisableRecentItems");
    }

    /**
     * "true" when the task tab of a request is shown.
     */
    public String showTask() {
        String value = getGlobalConfig("RequestFeatures", "ShowTask");
        return value == null ? "true" : value;
    }

    /**
     * The CMDB belongs to a licensed edition; the licence decides.
     */
    public boolean isCMDBEnabled() {
        return isModuleEnabled("CMDB");
    }

    public boolean isITILEnabled() {
        return isModuleEnabled("ITIL");
    }

    /**
     * The link to the free edition is shown only when the licence is the free edition.
     */
    public Boolean showStandardFreeLicenseUrl() {
        String type = LicenseServer.getLicenseType();
        return type != null && type.toLowerCase().contains("free");
    }

    public static boolean isMSPLicense() {
        return LicenseServer.isMSP();
    }

    /**
     * Whether the licence holds this module. Nothing but the licence turns a module on.
     */
    public boolean isModuleEnabled(String moduleName) {
        return moduleName != null && LicenseServer.isModuleEnabled(moduleName);
    }

    /**
     * The single DefaultConfigValue row.
     */
    public DataObject getDefaultConfigDO() {
        try {
            return getAllRows("DefaultConfigValue");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading DefaultConfigValue", e);
            return null;
        }
    }

    public Object getDefaultConfigValue(String columnName) {
        try {
            DataObject configDO = getDefaultConfigDO();
            if (configDO != null && configDO.containsTable("DefaultConfigValue")) {
                return configDO.getFirstValue("DefaultConfigValue", columnName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading DefaultConfigValue." + columnName, e);
        }
        return null;
    }

    public String getScheme() {
        return ServiceDeskServer.getSetting("server.scheme", "http");
    }

    /**
     * Host and port of the help desk, as links in mails and messages use it.
     */
    public String getSDWebUrl() {
        String host = ServiceDeskServer.getSetting("server.host", "localhost");
        String port = ServiceDeskServer.getSetting("server.port", "8080");
        return (port == null || port.isEmpty() || "80".equals(port) || "443".equals(port)) ? host : host + ":" + port;
    }

    /**
     * The URL of the portal of a request; there is one portal.
     */
    public String getSDWebUrl(Long entityId) {
        return getSDWebUrl();
    }

    /**
     * The URL of the portal a user is sent to for a module; there is one portal.
     */
    public String getSDWebUrl(Long userId, String module) {
        return getSDWebUrl();
    }

    public Object setServerStartTime(Long startTime) {
        this.serverStartTime = startTime;
        return null;
    }

    // ------------------------------------------------------------------ user preferences

    /**
     * ACUserPreference VALUE of the account, null when there is none.
     */
    public String getUserPreference(Object accountId, String prefName) {
        Long account = toLong(accountId);
        if (account == null) {
            return null;
        }
        try {
            return (String) queryValue("SELECT \"value\" FROM ACUserPreference WHERE ACCOUNT_ID = ? AND PREFNAME = ?", account, prefName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading preference " + prefName, e);
            return null;
        }
    }

    public Object setUserPreference(Long accountId, String prefName, String value) {
        if (accountId == null || prefName == null) {
            return null;
        }
        try {
            if (update("UPDATE ACUserPreference SET \"value\" = ? WHERE ACCOUNT_ID = ? AND PREFNAME = ?", value, accountId, prefName) == 0) {
                update("INSERT INTO ACUserPreference (ACCOUNT_ID, PREFNAME, \"value\") VALUES (?, ?, ?)", accountId, prefName, value);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving preference " + prefName, e);
        }
        return null;
    }

    // ------------------------------------------------------------------ recent items

    /**
     * Remembers that the user opened an item; the newest first, the latest twenty kept.
     */
    public Object updateRecentItemsList(Long itemId, String module, Long userId, Object title) {
        if (itemId == null || userId == null) {
            return null;
        }
        try {
            update("DELETE FROM RecentItems WHERE USERID = ? AND MODULE = ? AND ITEMID = ?", userId, module, itemId);
            update("INSERT INTO RecentItems (USERID, MODULE, ITEMID, TITLE, ACCESSEDTIME) VALUES (?, ?, ?, ?, ?)", userId, module, itemId, title == null ? null : title.toString(), System.currentTimeMillis());
            List<Object[]> rows = query("SELECT ITEMID, MODULE FROM RecentItems WHERE USERID = ? ORDER BY ACCESSEDTIME DESC", userId);
            for (int i = 20; i < rows.size(); i++) {
                update("DELETE FROM RecentItems WHERE USERID = ? AND ITEMID = ? AND MODULE = ?", userId, rows.get(i)[0], rows.get(i)[1]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the recent items of user " + userId, e);
        }
        return null;
    }

    /**
     * The user's recent items, newest first; each a map of ITEMID, MODULE, TITLE and
     * ACCESSEDTIME.
     */
    public Vector getAllRecentItems(Long userId, HttpServletRequest request) {
        Vector items = new Vector();
        if (userId == null) {
            return items;
        }
        try {
            for (Object[] row : query("SELECT ITEMID, MODULE, TITLE, ACCESSEDTIME FROM RecentItems WHERE USERID = ? ORDER BY ACCESSEDTIME DESC", userId)) {
                HashMap item = new HashMap();
                item.put("ITEMID", toLong(row[0]));
                item.put("MODULE", row[1]);
                item.put("TITLE", row[2]);
                item.put("ACCESSEDTIME", toLong(row[3]));
                items.add(item);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the recent items of user " + userId, e);
        }
        return items;
    }

    // ------------------------------------------------------------------ request rights

    public Long allowedToModifyRequest(Long woId) {
        return allowedToModifyRequest(woId, getUserType(), null, false);
    }

    /**
     * 1 when the current user may edit the request, 0 when not, -1 when there is no such
     * request. Technicians with ModifyRequests may edit any request; a requester may edit
     * only his own (or on-behalf-of) request while it is pending, unless checkStatus is false.
     */
    public Long allowedToModifyRequest(Long woId, String userType, DataObject woDO, boolean skipStatusCheck) {
        try {
            Long requesterId = null;
            Long oboId = null;
            Long statusId = null;
            if (woDO != null && woDO.containsTable("WorkOrder")) {
                requesterId = toLong(woDO.getFirstValue("WorkOrder", "REQUESTERID"));
                oboId = toLong(woDO.getFirstValue("WorkOrder", "OBOID"));
                if (woDO.containsTable("WorkOrderStates")) {
                    statusId = toLong(woDO.getFirstValue("WorkOrderStates", "STATUSID"));
                }
            } else {
                List<Object[]> rows = query("SELECT wo.REQUESTERID, wo.OBOID, wos.STATUSID FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID = wos.WORKORDERID WHERE wo.WORKORDERID = ?", woId);
                if (rows.isEmpty()) {
                    return -1L;
                }
                requesterId = toLong(rows.get(0)[0]);
                oboId = toLong(rows.get(0)[1]);
                statusId = toLong(rows.get(0)[2]);
            }
            Long userId = getUserId();
            if (!"Requester".equals(userType)) {
                return isUserContainsRole("ModifyRequests") ? 1L : 0L;
            }
            if (userId == null || !(userId.equals(requesterId) || userId.equals(oboId))) {
                return 0L;
            }
            if (!skipStatusCheck && statusId != null && !getIsPending(statusId)) {
                return 0L;
            }
            return 1L;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking the edit right on request " + woId, e);
            return 0L;
        }
    }

    public boolean isUserCanModifyRequest(long woId) {
        return Long.valueOf(1L).equals(allowedToModifyRequest(woId, getUserType(), null, false));
    }

    /**
     * With intelligent notification on (the default), the user who made the change is taken
     * out of the mail addresses of the notification.
     */
    public String checkForIntelligentNotification(String toAddress, String notify, String mode, Long loggedInUserId) {
        if (toAddress == null || loggedInUserId == null || !"E-Mail".equals(mode)) {
            return toAddress;
        }
        String enabled = getGlobalConfig("NotificationRules", "IntelligentNotification");
        if (enabled != null && !"true".equalsIgnoreCase(enabled)) {
            return toAddress;
        }
        String ownMail = getUserEMailID(loggedInUserId);
        if (ownMail == null) {
            return toAddress;
        }
        StringBuilder result = new StringBuilder();
        for (String address : toAddress.split(",")) {
            String trimmed = address.trim();
            if (trimmed.isEmpty() || trimmed.equalsIgnoreCase(ownMail.trim())) {
                continue;
            }
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(trimmed);
        }
        return result.toString();
    }

    // ------------------------------------------------------------------ helpers for views

    /**
     * Shows a failure message on the next page: the messages gather in the request attribute
     * "failureMessages"; with clearEarlier true the earlier ones are dropped.
     */
    public static Object addFailureMessage(HttpServletRequest request, String message, boolean clearEarlier) {
        List<String> messages = (List<String>) request.getAttribute("failureMessages");
        if (messages == null || clearEarlier) {
            messages = new ArrayList<String>();
        }
        messages.add(message);
        request.setAttribute("failureMessages", messages);
        return null;
    }

    /**
     * id-to-name table as a list of id/name forms, sorted by name.
     */
    public static ArrayList getAsArrayList(Hashtable idToName) {
        return toListForms(idToName);
    }

    /**
     * id-to-name map as a list of id/name forms, sorted by name, put on the request under the
     * given attribute name.
     */
    public static ArrayList getAsArrayList(Map idToName, HttpServletRequest request, String attributeName) {
        ArrayList list = toListForms(idToName);
        request.setAttribute(attributeName, list);
        return list;
    }

    private static ArrayList toListForms(Map idToName) {
        ArrayList<CommonListForm> list = new ArrayList<CommonListForm>();
        if (idToName == null) {
            return list;
        }
        for (Object entryObj : idToName.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            list.add(new CommonListForm(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : entry.getValue().toString()));
        }
        Collections.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    /**
     * The map ordered by its values (case-insensitive text), as a LinkedHashMap.
     */
    public HashMap getSortedHash(Object hash) {
        LinkedHashMap sorted = new LinkedHashMap();
        if (!(hash instanceof Map)) {
            return sorted;
        }
        List<Map.Entry> entries = new ArrayList<Map.Entry>(((Map) hash).entrySet());
        Collections.sort(entries, (a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
        for (Map.Entry entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    // ------------------------------------------------------------------ logs

    public Object populateErrorLog(String module, String message, String detail) {
        logger.log(Level.SEVERE, "[{0}] {1} {2}", new Object[]{module, message, detail});
        return null;
    }

    /**
     * System log line; type 1 is an error, 2 information. Severity 1 high, 2 medium, 3 low.
     */
    public Object populateSystemLog(String module, String subModule, String message, Object detail, int type, int severity) {
        logger.log(type == 1 ? Level.SEVERE : Level.INFO, "[{0}/{1}] {2} {3} (severity {4})", new Object[]{module, subModule, message, detail, severity});
        return null;
    }
}
