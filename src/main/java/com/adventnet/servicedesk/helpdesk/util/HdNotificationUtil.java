/*
 * Helper methods for request notifications, reached through a lazily created singleton from
 * getInstance. getUsersToNofity1 starts from NotificationFactory's recipients of an escalation and
 * adds the users who hold the escalation's org roles in the request's group. addCloseRequestLink
 * stores the close-link parameters, points the request at the stored row and returns an encoded
 * key of it. getActiveChangeRolesVariables builds placeholder names from the active change roles.
 * None of them throws: a failure is logged, and the partial or empty result, or null, is returned.
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

/**
 * Notification helpers of the request module: who an escalation of a request goes to, the
 * close-request link of the requester's mail, the change role variables.
 */
public class HdNotificationUtil {

    private static Logger logger = Logger.getLogger(HdNotificationUtil.class.getName());

    /**
     * Created on the first call to getInstance, which is synchronized so that two threads cannot
     * both construct it.
     */
    private static HdNotificationUtil hdNotificationUtil = null;

    public static synchronized HdNotificationUtil getInstance() {
        if (hdNotificationUtil == null) {
            hdNotificationUtil = new HdNotificationUtil();
        }
        return hdNotificationUtil;
    }

    /**
     * The users of the escalation and the users holding its org roles in the request's group,
     * user id to address.
     */
    public Hashtable getUsersToNofity1(Long escalateToId, Object workOrderId, String mode, String escalationModule) {
        // The base set comes first and is returned as it stands when either id is null, so the
        // role lookup only ever adds to it.
        Hashtable users = NotificationFactory.getInstance().getUsersToNofity(escalateToId, mode);
        if (escalateToId == null || workOrderId == null) {
            return users;
        }
        try {
            // These are the org role ids configured on the escalation; with none there is nothing
            // to resolve, and the base users are returned.
            Vector roles = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0), "ORGROLEID");
            if (roles == null || roles.isEmpty()) {
                return users;
            }
            // This is the group of the request. workOrderId may be any object whose text is a
            // long, e.g. the String "42" becomes 42L. A request with no WorkOrder_Queue row gives
            // a null group, which is passed on to RoleUtils as it is.
            Object groupId = DBUtilities.getInstance().getResultObject("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), Long.valueOf(workOrderId.toString()), 0), "QUEUEID");
            for (Object roleId : roles) {
                if (roleId == null) {
                    continue;
                }
                Long userId = RoleUtils.getInstance().getAssignedUserForRole(groupId, Long.valueOf(roleId.toString()));
                String address = userId == null ? null : NotificationFactory.getInstance().getNotifyToAddress(userId, mode);
                // A role with no assigned user, or a user without a non-blank address for the
                // mode, is skipped. put replaces an existing entry, so a role holder who is
                // already a base recipient keeps one entry, with the address read here.
                if (address != null && !address.trim().isEmpty()) {
                    users.put(userId, address);
                }
            }
        } catch (Exception e) {
            // An exception here keeps whatever users were added before it.
            logger.log(Level.SEVERE, "Exception while reading the org roles of escalation " + escalateToId, e);
        }
        return users;
    }

    /**
     * Keeps the parameters of the request's close link (EncryptedURLDetails), links the row to
     * the request (WorkOrder.ENCRYPTEDURLID) and returns the key the link carries.
     */
    public Object addCloseRequestLink(Long workOrderId, Map params) {
        try {
            DataObject urlDO = DataAccessUtil.getInstance().constructDataObject();
            Row urlRow = new Row("EncryptedURLDetails");
            // Null params are stored as the empty object {}, so URLPARAMS is always JSON text.
            urlRow.set("URLPARAMS", new JSONObject(params == null ? new HashMap() : params).toString());
            urlRow.set("CREATEDTIME", System.currentTimeMillis());
            urlDO.addRow(urlRow);
            DataAccessUtil.getInstance().add(urlDO);
            // The generated ENCRYPTEDURLID is read back from the row after add, so the request is
            // updated only once the row exists.
            Long urlId = Long.valueOf(urlRow.get("ENCRYPTEDURLID").toString());

            UpdateQuery query = new UpdateQueryImpl("WorkOrder");
            query.setUpdateColumn("ENCRYPTEDURLID", urlId);
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0));
            DataAccessUtil.getInstance().update(query);
            // The caller gets the encoded key, not the numeric id. If the update fails after the
            // add succeeded, the stored row remains and null is returned.
            return SecurityUtil.getInstance().getEncodeKey(urlId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding the close link of request " + workOrderId, e);
            return null;
        }
    }

    /**
     * $ChangeRole variables of the active change roles; none while the change module is not
     * licensed.
     */
    public Map<String, String> getActiveChangeRolesVariables() {
        // LinkedHashMap keeps the order in which the roles' Hashtable yielded them, and that order
        // is not defined.
        Map<String, String> variables = new LinkedHashMap<String, String>();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return variables;
        }
        try {
            Hashtable roles = DBUtilities.getInstance().getKeyValueListAsHashtable("ChangeRoles", new Criteria(Column.getColumn("ChangeRoles", "ISACTIVE"), Boolean.TRUE, 0), "ROLEID", "NAME");
            for (Object name : roles.values()) {
                // Spaces are stripped from the key only. For example, role "Change Manager" gives
                // key "$ChangeRole_ChangeManager" with value "Change Manager". Two roles whose
                // names differ only by spaces share a key, and the later one wins.
                variables.put("$ChangeRole_" + String.valueOf(name).replace(" ", ""), String.valueOf(name));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the change roles", e);
        }
        return variables;
    }
}
