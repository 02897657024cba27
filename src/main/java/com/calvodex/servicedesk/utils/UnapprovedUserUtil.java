/*
 * Handles the requests of unknown users once a decision is made on them. Rejection deletes the
 * users' WorkOrder rows and can record their mail addresses in RejectedEmail. Approval goes
 * through the two activateUnknownUsersWO forms, which both reduce their input to a list of
 * requester ids and hand it to moveRequests, which issues one bulk update on WorkOrder. Each
 * method returns quietly on null or empty input.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Requests raised by unknown (not yet approved) users: they wait until the user is approved, and
 * go away with the user when it is rejected.
 */
public class UnapprovedUserUtil {

    private static Logger logger = Logger.getLogger(UnapprovedUserUtil.class.getName());

    private static UnapprovedUserUtil unapprovedUserUtil = null;

    private UnapprovedUserUtil() {
    }

    public static synchronized UnapprovedUserUtil getInstance() {
        if (unapprovedUserUtil == null) {
            unapprovedUserUtil = new UnapprovedUserUtil();
        }
        return unapprovedUserUtil;
    }

    /**
     * Deletes the requests of rejected unknown users.
     */
    public void deleteWOOnUnknownUserRejection(Long[] requesterIds) throws Exception {
        if (requesterIds == null || requesterIds.length == 0) {
            return;
        }
        // All requests of the given requesters are deleted with a single criteria over the id
        // array.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterIds, 8));
        logger.log(Level.INFO, "Requests of {0} rejected unknown users deleted", requesterIds.length);
    }

    /**
     * Activates the requests of approved users: they take the site and department the users were
     * approved into (a null value is left as it is). The account applies to MSP setups only.
     */
    public void activateUnknownUsersWO(Long[] requesterIds, Long accountId, Long siteId, Long deptId) throws Exception {
        // The requester is left as it is (null new requester); when both site and department are
        // null, moveRequests returns without an update.
        moveRequests(requesterIds, null, siteId, deptId);
    }

    /**
     * Like the id form, for the users held in the DataObject (SDUser or AaaUser rows). With a
     * parent user, whom the unknown users were merged into, the requests move to that user.
     */
    public void activateUnknownUsersWO(DataObject dobj, Long accountId, Long siteId, Long deptId, Long parentUserId) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (dobj != null) {
            // Ids are read from SDUser.USERID and AaaUser.USER_ID, whichever tables are present,
            // and an id found in both tables or twice is kept once.
            String[][] sources = {{"SDUser", "USERID"}, {"AaaUser", "USER_ID"}};
            for (String[] source : sources) {
                if (dobj.containsTable(source[0])) {
                    Iterator rows = dobj.getRows(source[0]);
                    while (rows.hasNext()) {
                        Long id = ((Row) rows.next()).getLong(source[1]);
                        if (id != null && !ids.contains(id)) {
                            ids.add(id);
                        }
                    }
                }
            }
        }
        // A null DataObject gives an empty list, so moveRequests does nothing; parentUserId is
        // passed on as the new requester.
        moveRequests(ids.toArray(new Long[0]), parentUserId, siteId, deptId);
    }

    private void moveRequests(Long[] requesterIds, Long newRequesterId, Long siteId, Long deptId) throws Exception {
        // Skips when there are no ids, or when requester, site and department are all null, so no
        // update is issued without a column to set.
        if (requesterIds == null || requesterIds.length == 0 || (newRequesterId == null && siteId == null && deptId == null)) {
            return;
        }
        UpdateQuery query = new UpdateQueryImpl("WorkOrder");
        // Only non-null values become update columns, so a null site or department keeps each
        // request's current value.
        if (newRequesterId != null) {
            query.setUpdateColumn("REQUESTERID", newRequesterId);
        }
        if (siteId != null) {
            query.setUpdateColumn("SITEID", siteId);
        }
        if (deptId != null) {
            query.setUpdateColumn("DEPTID", deptId);
        }
        // Requests are matched on the old requester ids, and a new requester is written in the
        // same statement.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterIds, 8));
        ResourcesUtil.getInstance().update(query);
    }

    /**
     * Remembers the mail addresses of rejected users (RejectedEmail), so that their mails no
     * longer create requests. Addresses already there are skipped.
     */
    public void addEmailToRejectedEmail(ArrayList userEmails) throws Exception {
        if (userEmails == null || userEmails.isEmpty()) {
            return;
        }
        DataObject rejectedDO = ResourcesUtil.getInstance().constructDataObject();
        ArrayList<String> added = new ArrayList<String>();
        for (Object mail : userEmails) {
            // Null and blank entries are skipped; addresses are trimmed and lower-cased, so
            // entries that differ only in case or surrounding spaces count as one.
            if (mail == null || mail.toString().trim().isEmpty()) {
                continue;
            }
            String address = mail.toString().trim().toLowerCase();
            // Duplicates are checked both within this call (added) and against stored
            // RejectedEmail rows, with one query per address on the lower-cased form.
            if (added.contains(address) || !DataAccessUtil.getInstance().get("RejectedEmail", new Criteria(Column.getColumn("RejectedEmail", "EMAILID"), address, 0)).isEmpty()) {
                continue;
            }
            Row row = new Row("RejectedEmail");
            row.set("EMAILID", address);
            row.set("REJECTEDTIME", System.currentTimeMillis());
            rejectedDO.addRow(row);
            added.add(address);
        }
        // One add writes all new rows, and it is skipped when every address was a duplicate.
        if (!added.isEmpty()) {
            ResourcesUtil.getInstance().add(rejectedDO);
        }
    }
}
