/*
 * Creates and updates users in the persistence tables from a RequesterDefForm and manages their
 * default project role. addUserDetails writes the identity rows one DataObject at a time, so later
 * rows can carry ids generated by earlier adds, and it collects every added row into one
 * DataObject for the caller. saveUserDetails updates the cached rows of an existing user, or
 * delegates to addUserDetails when the form has no id. setUserDefaultProjectRole takes the user id
 * from the rows either of them returns. Failures in adding or saving propagate as exceptions,
 * while role reads and writes log the failure and answer null or FALSE.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Adds and saves requesters and technicians from a RequesterDefForm, and keeps their groups
 * and default project roles.
 */
public class HdUserAdminUtil {

    private static Logger logger = Logger.getLogger(HdUserAdminUtil.class.getName());

    private static HdUserAdminUtil hdUserAdminUtil = null;

    /**
     * Same value as UserAdminUtil.MANAGERROLE_OWN_REQUEST, which is 1.
     */
    public static final Integer MANAGERROLE_OWN_REQUEST = UserAdminUtil.MANAGERROLE_OWN_REQUEST;

    public static synchronized HdUserAdminUtil getInstance() {
        if (hdUserAdminUtil == null) {
            hdUserAdminUtil = new HdUserAdminUtil();
        }
        return hdUserAdminUtil;
    }

    /**
     * Both type names match in any case, and both get a PortalTechnicians row in addUserDetails;
     * any other value, null included, is added as a plain requester.
     */
    private static boolean isTechnicianType(String userType) {
        return "Technician".equalsIgnoreCase(userType) || "SDCrew".equalsIgnoreCase(userType);
    }

    /**
     * Fills the form of a new user. No password is kept: sign-in needs none.
     */
    public Object setRequesterDefForm(RequesterDefForm form, String fullName, String emailId, String loginName, String password, String domainName) {
        // Copies the given values into the form and always returns null; the user id, site, module
        // and role fields keep whatever they held.
        form.setFullName(fullName);
        form.setEmailID(emailId);
        form.setLoginName(loginName);
        form.setDomainName(domainName);
        return null;
    }

    /**
     * Takes the login domain from the form itself and passes fromImport as false.
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType) throws Exception {
        return addUserDetails(form, userType, form.getDomainName(), false);
    }

    /**
     * Same as above, but with the login domain given by the caller.
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType, String domainName) throws Exception {
        return addUserDetails(form, userType, domainName, false);
    }

    /**
     * Adds the user of the form (AaaUser, SDUser, mail address, portal user; a login when the
     * form names one; technician of the portal for "Technician"/"SDCrew") and returns all the
     * rows added. A mail address already in use is refused.
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType, String domainName, boolean fromImport) throws Exception {
        // The display name is the trimmed full name; a null or blank full name falls back to the
        // mail address exactly as given, untrimmed.
        String name = form.getFullName() != null && !form.getFullName().trim().isEmpty() ? form.getFullName().trim() : form.getEmailID();
        // With neither a name nor an address there is nothing to store as FIRST_NAME, so the add
        // is refused before any row is written.
        if (name == null || name.trim().isEmpty()) {
            throw new ServiceDeskException("A user needs a name or a mail address");
        }
        // The duplicate check also runs before any write, so a refused address leaves no partial
        // user behind.
        if (form.getEmailID() != null && !form.getEmailID().trim().isEmpty() && ServiceDeskUtil.getInstance().getUserIdForMail(form.getEmailID()) != null) {
            throw new ServiceDeskException("The mail address " + form.getEmailID() + " is already in use");
        }
        DataAccessUtil dataAccess = DataAccessUtil.getInstance();
        DataObject result = dataAccess.constructDataObject();

        DataObject userDO = dataAccess.constructDataObject();
        Row aaaUser = new Row("AaaUser");
        aaaUser.set("FIRST_NAME", name);
        userDO.addRow(aaaUser);
        // The AaaUser row is added on its own so that its generated USER_ID can be read back on
        // the next line, before the SDUser, portal and contact rows reference it.
        dataAccess.add(userDO);
        // Going through toString turns whatever numeric type the column yields into a Long.
        Long userId = Long.valueOf(aaaUser.get("USER_ID").toString());
        result.addRow(aaaUser);

        DataObject detailsDO = dataAccess.constructDataObject();
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", userId);
        sdUser.set("STATUS", "ACTIVE");
        // A blank site leaves SITEID unset; non-numeric text throws NumberFormatException after
        // the AaaUser row is already stored.
        if (form.getSite() != null && !form.getSite().trim().isEmpty()) {
            sdUser.set("SITEID", Long.valueOf(form.getSite().trim()));
        }
        detailsDO.addRow(sdUser);
        // The portal user row is added together with SDUser, and its generated ID is later copied
        // into PortalTechnicians.
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", userId);
        portalUser.set("STATUS", "ACTIVE");
        detailsDO.addRow(portalUser);
        dataAccess.add(detailsDO);
        result.addRow(sdUser);
        result.addRow(portalUser);

        // Contact rows are written only for a non-blank address, and the address is stored
        // trimmed.
        if (form.getEmailID() != null && !form.getEmailID().trim().isEmpty()) {
            for (Row row : addContactInfo(userId, form.getEmailID().trim())) {
                result.addRow(row);
            }
        }

        // Technician types get a PortalTechnicians row keyed by the portal user's ID, which only
        // exists because detailsDO was added above.
        if (isTechnicianType(userType)) {
            DataObject techDO = dataAccess.constructDataObject();
            Row technician = new Row("PortalTechnicians");
            technician.set("ID", portalUser.get("ID"));
            technician.set("USERID", userId);
            techDO.addRow(technician);
            dataAccess.add(techDO);
            result.addRow(technician);
        }

        // A login is created only when the form names one. The AaaAccount row uses the LOGIN_ID
        // generated by the login add, so the two adds must stay in this order. The domain comes
        // from the domainName argument, which the shorter overloads fill from the form.
        if (form.getLoginName() != null && !form.getLoginName().trim().isEmpty()) {
            DataObject loginDO = dataAccess.constructDataObject();
            Row login = new Row("AaaLogin");
            login.set("NAME", form.getLoginName().trim());
            login.set("DOMAINNAME", domainName);
            login.set("USER_ID", userId);
            loginDO.addRow(login);
            dataAccess.add(loginDO);
            DataObject accountDO = dataAccess.constructDataObject();
            Row account = new Row("AaaAccount");
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
            accountDO.addRow(account);
            dataAccess.add(accountDO);
            result.addRow(login);
            result.addRow(account);
        }
        // Writes the new id back into the form, so a later saveUserDetails with the same form
        // updates this user instead of adding another.
        form.setUserID(userId.toString());
        logger.log(Level.INFO, "User {0} ({1}) added from {2}, import {3}", new Object[]{userId, userType, form.getFromModule(), fromImport});
        return result;
    }

    /**
     * Adds the mail address as the user's contact; answers the contact and its mapping row.
     */
    private Row[] addContactInfo(Long userId, String emailId) throws Exception {
        // The contact is stored first so that its generated CONTACTINFO_ID can be put on the
        // mapping row; both rows are returned so that addUserDetails can include them in its
        // result.
        DataAccessUtil dataAccess = DataAccessUtil.getInstance();
        DataObject contactDO = dataAccess.constructDataObject();
        Row contact = new Row("AaaContactInfo");
        contact.set("EMAILID", emailId);
        contactDO.addRow(contact);
        dataAccess.add(contactDO);
        DataObject mappingDO = dataAccess.constructDataObject();
        Row mapping = new Row("AaaUserContactInfo");
        mapping.set("USER_ID", userId);
        mapping.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
        mappingDO.addRow(mapping);
        dataAccess.add(mappingDO);
        return new Row[]{contact, mapping};
    }

    public DataObject saveUserDetails(RequesterDefForm form, String userType) throws Exception {
        return saveUserDetails(form, userType, form.getDomainName(), false);
    }

    public DataObject saveUserDetails(RequesterDefForm form, String userType, String domainName) throws Exception {
        return saveUserDetails(form, userType, domainName, false);
    }

    /**
     * Saves the name, mail address and site of the form's user (form.getUserID()); a form
     * without a user id adds the user.
     */
    public DataObject saveUserDetails(RequesterDefForm form, String userType, String domainName, boolean fromImport) throws Exception {
        // A null or blank id means a new user, so the whole add path runs, including its
        // duplicate-mail check.
        if (form.getUserID() == null || form.getUserID().trim().isEmpty()) {
            return addUserDetails(form, userType, domainName, fromImport);
        }
        Long userId = Long.valueOf(form.getUserID().trim());
        // The rows changed below belong to this cached DataObject, and all of them are written
        // back by the single update at the end.
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        // A missing user, or cached rows without AaaUser, is an error rather than a reason to add.
        if (userDO == null || !userDO.containsTable("AaaUser")) {
            throw new ServiceDeskException("No user with id " + userId);
        }
        // A null or blank full name keeps the current name.
        if (form.getFullName() != null && !form.getFullName().trim().isEmpty()) {
            Row aaaUser = userDO.getFirstRow("AaaUser");
            aaaUser.set("FIRST_NAME", form.getFullName().trim());
            userDO.updateRow(aaaUser);
        }
        // If the user already has a contact row, its address is overwritten even with an empty
        // string, since only null skips this step. Without a contact row, a new contact is added
        // only for a non-blank address, and that add is written at once rather than through the
        // update below.
        if (form.getEmailID() != null && userDO.containsTable("AaaContactInfo")) {
            Row contact = userDO.getFirstRow("AaaContactInfo");
            contact.set("EMAILID", form.getEmailID().trim());
            userDO.updateRow(contact);
        } else if (form.getEmailID() != null && !form.getEmailID().trim().isEmpty()) {
            addContactInfo(userId, form.getEmailID().trim());
        }
        // The site changes only when an SDUser row is cached. A blank site clears SITEID to null,
        // and non-numeric text throws before the update below runs.
        if (form.getSite() != null && userDO.containsTable("SDUser")) {
            Row sdUser = userDO.getFirstRow("SDUser");
            sdUser.set("SITEID", form.getSite().trim().isEmpty() ? null : Long.valueOf(form.getSite().trim()));
            userDO.updateRow(sdUser);
        }
        // One update call writes every row change made above.
        DataAccessUtil.getInstance().update(userDO);
        return userDO;
    }

    /**
     * Ids of the technician's groups.
     */
    public Object[] getUserQueueIDs(long userId) {
        // Answers the keys of QueueUtil's table of the technician's groups; the order of a
        // Hashtable key set is not defined.
        Hashtable queues = QueueUtil.getInstance().getQueuesOfTech(userId);
        return queues.keySet().toArray();
    }

    public Long getUserDefaultProjectRole(Long userId) {
        try {
            // Reads PROJECTROLEID from the SDUserProjectRoles row selected by USERID; no row and a
            // failed read both give null.
            Object roleId = DBUtilities.getInstance().getResultObject("SDUserProjectRoles", new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userId, 0), "PROJECTROLEID");
            return roleId == null ? null : Long.valueOf(roleId.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the project role of user " + userId, e);
            return null;
        }
    }

    /**
     * The default project role of the user as text, empty when none.
     */
    public String getUserDefaultProjectRoleString(Long userId) {
        // For example, role 12 gives "12", while no role and a failed read both give "".
        Long roleId = getUserDefaultProjectRole(userId);
        return roleId == null ? "" : roleId.toString();
    }

    /**
     * Gives the user of the saved rows the project role of the form.
     */
    public Boolean setUserDefaultProjectRole(RequesterDefForm form, DataObject userDO) {
        try {
            // Returns FALSE with nothing changed when the form has no role, or the rows are null
            // or lack AaaUser.
            if (form.getProjectRoleID() == null || userDO == null || !userDO.containsTable("AaaUser")) {
                return Boolean.FALSE;
            }
            // The rows returned by addUserDetails and saveUserDetails both hold AaaUser, so the id
            // comes straight from them.
            Object userId = userDO.getFirstValue("AaaUser", "USER_ID");
            return updateProjectRoleForUsers(new String[]{userId.toString()}, form.getProjectRoleID());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting the project role", e);
            return Boolean.FALSE;
        }
    }

    /**
     * Sets the default project role of the users.
     */
    public Boolean updateProjectRoleForUsers(String[] userIds, String projectRoleId) {
        try {
            ArrayList<Long> ids = new ArrayList<Long>();
            // All ids and the role id are parsed before anything is deleted, so one non-numeric
            // value returns FALSE with no row touched.
            for (String id : userIds) {
                ids.add(Long.valueOf(id.trim()));
            }
            Long roleId = Long.valueOf(projectRoleId);
            // The users' existing role rows are deleted first, then one row per given id is added.
            // These are separate calls, so a failed add leaves the users with no role row.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), ids.toArray(), 8));
            DataObject rolesDO = DataAccessUtil.getInstance().constructDataObject();
            for (Long id : ids) {
                Row row = new Row("SDUserProjectRoles");
                row.set("USERID", id);
                row.set("PROJECTROLEID", roleId);
                rolesDO.addRow(row);
            }
            DataAccessUtil.getInstance().add(rolesDO);
            return Boolean.TRUE;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting the project roles", e);
            return Boolean.FALSE;
        }
    }
}
