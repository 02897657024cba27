/*
 * Answers two questions from the database. The first is who holds a request open for editing,
 * which isEditor compares with the signed-in user from ServiceDeskUtil. The second is whether a
 * user has a login row. Database errors are logged and reported as null, which isEditor treats as
 * not editing.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Request access helpers: the technician editing a request, and the login of a user.
 */
public class HdSDAuthorizationUtil {

    private static Logger logger = Logger.getLogger(HdSDAuthorizationUtil.class.getName());

    private static HdSDAuthorizationUtil authUtil = null;

    public static synchronized HdSDAuthorizationUtil getInstance() {
        if (authUtil == null) {
            authUtil = new HdSDAuthorizationUtil();
        }
        return authUtil;
    }

    /**
     * The user the request is being edited by (WorkOrderStates.EDITORID).
     */
    public Long getEditorId(Long woId) {
        try {
            // The column value goes through HdServiceDeskUtil.toLong so that the caller receives a
            // Long.
            return HdServiceDeskUtil.toLong(DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0), "EDITORID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the editor of request " + woId, e);
            return null;
        }
    }

    public boolean isEditor(Long woId) {
        Long editorId = getEditorId(woId);
        // False when nobody is editing or the read failed. equals compares values, so two separate
        // Long objects with the same id still match.
        return editorId != null && editorId.equals(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * The AaaLogin row of the user, null when the user has no login.
     */
    public Row hasLogin(Long userId) {
        // A null id returns at once, without a query.
        if (userId == null) {
            return null;
        }
        try {
            DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
            return loginDO != null && loginDO.containsTable("AaaLogin") ? loginDO.getFirstRow("AaaLogin") : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the login of user " + userId, e);
            return null;
        }
    }
}
