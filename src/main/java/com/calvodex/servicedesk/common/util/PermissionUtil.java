/*
 * Finds the roles that grant a permission by merging two sources: roles whose own name equals the
 * permission, and roles listed for it in RolePermission. The single-role check runs the full
 * lookup and then tests membership, so each check costs two queries. The instance is created
 * lazily and holds no state.
 */
package com.calvodex.servicedesk.common.util;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Permissions of roles. A role (AaaRole) grants the permission of its own name and the
 * permissions listed for it in RolePermission (ROLE_ID, PERMISSION).
 */
public class PermissionUtil {

    private static PermissionUtil permissionUtil = null;

    private PermissionUtil() {
    }

    public static synchronized PermissionUtil getInstance() {
        if (permissionUtil == null) {
            permissionUtil = new PermissionUtil();
        }
        return permissionUtil;
    }

    /**
     * True when the role grants the permission (action).
     */
    public Boolean checkRoleTOPermisson(Long roleId, String action) throws Exception {
        // A null role is false without any query.
        return Boolean.valueOf(roleId != null && getRolesWithPermission(action).contains(roleId));
    }

    /**
     * The ids of the roles that grant the permission (action).
     */
    public ArrayList getRolesWithPermission(String action) throws Exception {
        ArrayList<Long> roles = new ArrayList<Long>();
        // Roles named after the permission itself grant it.
        DataObject roleDO = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), action, 0));
        // getRows is asked only when there are rows.
        Iterator rows = roleDO.isEmpty() ? null : roleDO.getRows("AaaRole");
        while (rows != null && rows.hasNext()) {
            roles.add(((Row) rows.next()).getLong("ROLE_ID"));
        }
        DataObject permissionDO = DataAccessUtil.getInstance().get("RolePermission", new Criteria(Column.getColumn("RolePermission", "PERMISSION"), action, 0));
        rows = permissionDO.isEmpty() ? null : permissionDO.getRows("RolePermission");
        while (rows != null && rows.hasNext()) {
            Long roleId = ((Row) rows.next()).getLong("ROLE_ID");
            // A role found in both sources is listed once, and roles from AaaRole come first.
            if (!roles.contains(roleId)) {
                roles.add(roleId);
            }
        }
        return roles;
    }
}
