// Stand-in for the multi-helpdesk framework's user and role lookups.
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Users of the portal and their roles, read from AaaUser and from AaaRole through
 * AaaAuthorizedRole, AaaAccount and AaaLogin.
 */
public class MDHUsers
{
    public static final String ORG_ADMIN_ROLE = "SDOrgAdmin";

    private static Logger logger = Logger.getLogger(MDHUsers.class.getName());
    private static MDHUsers mdhUsers = null;

    private MDHUsers()
    {
    }

    public static synchronized MDHUsers getInstance()
    {
        if (mdhUsers == null) {
            mdhUsers = new MDHUsers();
        }
        return mdhUsers;
    }

    /**
     * True when the user exists: with one portal every user belongs to it.
     */
    public boolean isPortalUser(Long userId)
    {
        if (userId == null) {
            return false;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            return DataAccess.get(query).containsTable("AaaUser");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not look up user " + userId, e);
            return false;
        }
    }

    /**
     * The names of the roles given to the user's account.
     */
    public List<String> getRolesForUser(Long userId)
    {
        List<String> roles = new ArrayList<String>();
        if (userId == null) {
            return roles;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject rolesDO = DataAccess.get(query);
            if (rolesDO.containsTable("AaaRole")) {
                Iterator it = rolesDO.getRows("AaaRole");
                while (it.hasNext()) {
                    roles.add(((Row) it.next()).getString("NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the roles of user " + userId, e);
        }
        return roles;
    }

    /**
     * True when the current thread's user has the role.
     */
    public boolean isUserContainsRole(String roleName)
    {
        return getRolesForUser(MDHThreadLocal.getUserId()).contains(roleName);
    }

    /**
     * True when the roles include one that makes its holder organisation administrator. There is
     * no role hierarchy here, so that is the organisation administrator role itself.
     */
    public boolean containsOrgAdminImpliedRole(List<String> roles)
    {
        return roles != null && roles.contains(ORG_ADMIN_ROLE);
    }
}
