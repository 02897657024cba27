/*
 * Reads organization roles and the users who hold them. A role's ASSOCIATED_ENTITY decides where
 * its holders are kept. GROUP roles are in QueueRoleToUserMapping, keyed by QUEUEID. All other
 * roles are in OrgRoleAssociation, keyed by ENTITYID, and the rows of an ORG role have no entity.
 * getRoleValue reads single OrgRoles columns for the detail methods, while getAssociationDetails
 * and getOrgRolesForUserId pick the table and entity column by that rule and turn the rows into
 * JSON. Read failures are logged and give null or empty results.
 */
package com.adventnet.servicedesk.orgroles.util;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Organization roles (OrgRoles: ROLEID, NAME, DISPLAYNAME, ASSOCIATED_ENTITY ORG, REGION, SITE,
 * DEPARTMENT or GROUP) and who holds them: for a group in QueueRoleToUserMapping (QUEUEID,
 * ROLEID, USERID), for the other entities in OrgRoleAssociation (ROLEID, ENTITYID, USERID;
 * no entity for ORG).
 */
public class RoleUtils {

    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

    private static RoleUtils roleUtils = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RoleUtils getInstance() {
        if (roleUtils == null) {
            roleUtils = new RoleUtils();
        }
        return roleUtils;
    }

    /**
     * Parses through the trimmed string form: null gives null, and a non-numeric value throws
     * NumberFormatException.
     */
    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString().trim());
    }

    /**
     * One column of the role's OrgRoles row; null for an unknown role or a failed read.
     */
    private Object getRoleValue(Long roleId, String column) {
        try {
            return DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ROLEID"), roleId, 0), column);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading org role " + roleId, e);
            return null;
        }
    }

    /**
     * The user holding the role in the group.
     */
    public Long getAssignedUserForRole(Object queueId, Long roleId) {
        // A missing group or role returns null without querying.
        if (queueId == null || roleId == null) {
            return null;
        }
        try {
            // queueId may be of any type whose trimmed string is a number, such as a Long or "12".
            Criteria criteria = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), toLong(queueId), 0).and(new Criteria(Column.getColumn("QueueRoleToUserMapping", "ROLEID"), roleId, 0));
            // Null when no user holds the role in the group.
            return toLong(DBUtilities.getInstance().getResultObject("QueueRoleToUserMapping", criteria, "USERID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading role " + roleId + " of group " + queueId, e);
            return null;
        }
    }

    /**
     * The holders of the role for the entity (an id, or a JSONArray of ids; none for an ORG
     * role): [{"entity_id": .., "user": {"id": .., "name": ..}}].
     */
    public JSONArray getAssociationDetails(Object entityId, Object orgRoleId, Object fields) {
        JSONArray associations = new JSONArray();
        Long roleId = toLong(orgRoleId);
        // A null role id gives an empty array without reading.
        if (roleId == null) {
            return associations;
        }
        try {
            // The role's entity picks the table; a missing or unknown entity is handled as a
            // non-group role.
            boolean groupRole = "GROUP".equals(getEntityName(roleId));
            String table = groupRole ? "QueueRoleToUserMapping" : "OrgRoleAssociation";
            String entityColumn = groupRole ? "QUEUEID" : "ENTITYID";
            Criteria criteria = new Criteria(Column.getColumn(table, "ROLEID"), roleId, 0);
            // A JSONArray limits the rows to those entity ids and a single id to that one. With
            // null, a non-group role matches rows without an entity, and a GROUP role gets no
            // entity limit, so every group is included.
            if (entityId instanceof JSONArray) {
                JSONArray ids = (JSONArray) entityId;
                Object[] values = new Object[ids.length()];
                for (int i = 0; i < ids.length(); i++) {
                    values[i] = toLong(ids.get(i));
                }
                // An empty array is replaced by the single value -1, so the criteria never gets an
                // empty value list.
                criteria = criteria.and(new Criteria(Column.getColumn(table, entityColumn), values.length == 0 ? new Object[]{-1L} : values, 8));
            } else if (entityId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(table, entityColumn), toLong(entityId), 0));
            } else if (!groupRole) {
                // Matches the entity column against null, as for ORG roles, whose rows carry no
                // entity.
                criteria = criteria.and(new Criteria(Column.getColumn(table, entityColumn), null, 0));
            }
            DataObject roleDO = DataAccessUtil.getInstance().get(table, criteria);
            Iterator rows = roleDO == null ? null : roleDO.getRows(table);
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                Long userId = toLong(row.get("USERID"));
                // Rows without a user are skipped.
                if (userId == null) {
                    continue;
                }
                JSONObject user = new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId));
                // A null entity is written as JSONObject.NULL because org.json's put with null
                // removes the key, and every element is meant to keep "entity_id".
                associations.put(new JSONObject().put("entity_id", row.get(entityColumn) == null ? JSONObject.NULL : row.get(entityColumn)).put("user", user));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the holders of org role " + orgRoleId, e);
        }
        return associations;
    }

    /**
     * The entity the role belongs to: ORG, REGION, SITE, DEPARTMENT or GROUP.
     */
    public String getEntityName(Long orgRoleId) {
        // Null for an unknown role or a failed read.
        Object entity = getRoleValue(orgRoleId, "ASSOCIATED_ENTITY");
        return entity == null ? null : entity.toString();
    }

    public JSONObject getOrgRoleDetails(Long orgRoleId) {
        JSONObject role = new JSONObject();
        role.put("id", orgRoleId);
        Object name = getRoleValue(orgRoleId, "NAME");
        // Missing values become JSONObject.NULL, so the three keys after "id" are always present.
        role.put("name", name == null ? JSONObject.NULL : name);
        role.put("display_name", getRoleDisplayNameFromId(orgRoleId) == null ? JSONObject.NULL : getRoleDisplayNameFromId(orgRoleId));
        String entity = getEntityName(orgRoleId);
        role.put("associated_entity", entity == null ? JSONObject.NULL : entity);
        return role;
    }

    public String getRoleDisplayNameFromId(Long orgRoleId) {
        // Falls back to NAME when DISPLAYNAME is empty, so a role without a display name shows its
        // NAME; null only when both are missing.
        Object displayName = getRoleValue(orgRoleId, "DISPLAYNAME");
        if (displayName == null) {
            displayName = getRoleValue(orgRoleId, "NAME");
        }
        return displayName == null ? null : displayName.toString();
    }

    /**
     * Puts in the given object the roles the user holds, role id to the ids of the entities he
     * holds it for: only group roles when isPureGroupRole, else the other roles.
     */
    public JSONObject getOrgRolesForUserId(JSONObject result, long userId, boolean isPureGroupRole) {
        // The flag picks the table: group roles are read by QUEUEID, all other roles by ENTITYID.
        String table = isPureGroupRole ? "QueueRoleToUserMapping" : "OrgRoleAssociation";
        String entityColumn = isPureGroupRole ? "QUEUEID" : "ENTITYID";
        try {
            DataObject roleDO = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "USERID"), userId, 0));
            Iterator rows = roleDO == null ? null : roleDO.getRows(table);
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // Role ids become string keys because JSON keys are strings; a user who holds role
                // 7 for groups 3 and 5 gives {"7": [3, 5]}.
                String roleKey = String.valueOf(row.get("ROLEID"));
                // Existing arrays in the given object are appended to, so calling once with each
                // flag merges group and other roles into one object.
                if (!result.has(roleKey)) {
                    result.put(roleKey, new JSONArray());
                }
                // ORG rows add JSONObject.NULL, because their entity column is empty.
                result.getJSONArray(roleKey).put(row.get(entityColumn) == null ? JSONObject.NULL : row.get(entityColumn));
            }
        } catch (Exception e) {
            // On failure the object keeps the entries added before it.
            logger.log(Level.SEVERE, "Exception while reading the org roles of user " + userId, e);
        }
        return result;
    }

    /**
     * The region of the site, as a list of one id (empty when the site has none).
     */
    public JSONArray getRegionIdFromSite(Long siteId) {
        JSONArray regions = new JSONArray();
        if (siteId == null) {
            return regions;
        }
        try {
            // Reads the REGIONID of the site; a site without one gives an empty array.
            Object regionId = DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0), "REGIONID");
            if (regionId != null) {
                // Wrapped in a one-element array, so callers can treat the region as a list of
                // ids.
                regions.put(toLong(regionId));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the region of site " + siteId, e);
        }
        return regions;
    }
}
