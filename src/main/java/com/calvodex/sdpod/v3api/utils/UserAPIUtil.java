/*
 * Carries out user clean-up and checks for the v3 API. Approver removal reads service approver
 * mappings joined to their EscalateToN rows, deletes the users' rows, then drops each mapping left
 * with no approver. Role removal goes from the user's logins to their accounts and clears both
 * role tables. The two boolean checks defer to ServiceDeskUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Users as the v3 API sees them: roles, approver mappings, AI agents and cost visibility.
 */
public class UserAPIUtil {

    private static UserAPIUtil instance = null;

    private UserAPIUtil() {
    }

    public static synchronized UserAPIUtil getInstance() {
        if (instance == null) {
            instance = new UserAPIUtil();
        }
        return instance;
    }

    /**
     * Removes the users from the approvers of service templates (EscalateToN rows of a
     * ServiceApproverMapping); an approval stage left without approvers is removed too.
     */
    public void deleteUserApprovalMapping(String[] userIds) throws Exception {
        if (userIds == null || userIds.length == 0) {
            return;
        }
        // Every id is parsed before any database work, so a non-numeric id throws
        // NumberFormatException and nothing is deleted.
        Long[] ids = new Long[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            ids[i] = Long.valueOf(userIds[i]);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        // The inner join keeps only approver rows that belong to a ServiceApproverMapping; the
        // users' EscalateToN rows outside such a mapping are neither found nor deleted.
        query.addJoin(new Join("ServiceApproverMapping", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ServiceApproverMapping", "*"));
        query.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        query.setCriteria(new Criteria(Column.getColumn("EscalateToN", "USERID"), ids, 8));
        DataObject approverDO = DataAccessUtil.getInstance().get(query);
        if (!approverDO.containsTable("EscalateToN")) {
            return;
        }
        // A LinkedHashSet keeps each ESCALATETOID once, in first-seen order, when several of the
        // users share a stage.
        java.util.LinkedHashSet<Object> escalateToIds = new java.util.LinkedHashSet<>();
        Iterator rows = approverDO.getRows("EscalateToN");
        while (rows.hasNext()) {
            escalateToIds.add(((Row) rows.next()).get("ESCALATETOID"));
        }
        // Deletes only these users' rows in the stages just found, and must run before the loop
        // below; checking first would keep every stage, since the users' own rows would still be
        // there.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "USERID"), ids, 8)
                .and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), 8)));
        // A stage with other approvers left keeps its mapping: for stage 10 with users 1 and 2,
        // removing 1 keeps it, while removing both deletes it.
        for (Object escalateToId : escalateToIds) {
            DataObject left = DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0));
            if (!left.containsTable("EscalateToN")) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"), escalateToId, 0));
            }
        }
    }

    /**
     * Removes the roles of the user's login accounts.
     */
    public void deleteUserRole(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        DataObject accountDO = DataAccessUtil.getInstance().get(query);
        // A user with no login account has nothing to clear.
        if (!accountDO.containsTable("AaaAccount")) {
            return;
        }
        ArrayList<Long> accountIds = new ArrayList<>();
        Iterator rows = accountDO.getRows("AaaAccount");
        while (rows.hasNext()) {
            accountIds.add((Long) ((Row) rows.next()).get("ACCOUNT_ID"));
        }
        // The same account ids are removed from both AaaAuthorizedRole and SDAuthorizedRole.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountIds.toArray(), 8));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountIds.toArray(), 8));
    }

    /**
     * True for the AI agent of the help desk (the Zia bot user).
     */
    public boolean isAIAgentTech(Long technicianId) {
        // A null id is never the AI agent; otherwise the id is compared by value with the bot user
        // id from ServiceDeskUtil.
        return technicianId != null && technicianId.longValue() == ServiceDeskUtil.getInstance().getZiaBotUser();
    }

    /**
     * Cost details of worklogs are shown to administrators and to holders of the ViewCost role.
     */
    public boolean isTechAllowedToViewCost(Long userId) {
        return ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin", "ViewCost"}, userId, false);
    }
}
