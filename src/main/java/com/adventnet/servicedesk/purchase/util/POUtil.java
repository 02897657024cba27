/*
 * Reads and updates the approvals of purchase orders and purchase requests, and keeps the purchase
 * order history. An approval lookup goes from an ApprovalDetails row to its level, then to that
 * level's entity in Purchase_ApprovalLevel or PR_ApprovalLevel, so the level table alone tells the
 * two kinds apart. Validation and status updates match ApprovalDetails by level and by the
 * approver or the approver acted for. updatePOStatus writes the approver's action and rejects the
 * whole purchase order on a Rejected action. It then adds a history row and may send a mail.
 * addWOEventToPOHistory writes history for request events. Failures are logged and give empty, -1
 * or null results.
 */
package com.adventnet.servicedesk.purchase.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Purchase orders and purchase requests in approval: the approval of a level of a purchase
 * order (Purchase_ApprovalLevel) or purchase request (PR_ApprovalLevel) links ApprovalDetails
 * to the entity. Purchase orders (PurchaseOrder: PURCHASEORDERID, POCUSTOMID, STATUSID,
 * OWNERID) have statuses in POStatusDefinition, their request links in PurchaseToWorkOrder
 * and their history in PurchaseOrderHistory.
 */
public class POUtil {

    private static Logger logger = Logger.getLogger(POUtil.class.getName());

    private static POUtil poUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized POUtil getInstance() {
        if (poUtil == null) {
            poUtil = new POUtil();
        }
        return poUtil;
    }

    /**
     * Parses through the trimmed string form: null gives null, and a non-numeric value throws
     * NumberFormatException.
     */
    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString().trim());
    }

    /**
     * ApprovalLevel, EntityId, ApproverId and oboApprId of a purchase order approval; empty
     * when the approval is not of a purchase order.
     */
    public HashMap getPOApprovalDetailsMap(Long approvalId) {
        return getApprovalDetails(approvalId, "Purchase_ApprovalLevel");
    }

    /**
     * The purchase request counterpart of getPOApprovalDetailsMap, with the same keys; empty when
     * the approval is not of a purchase request.
     */
    public HashMap getPurchaseApprovalDetailsMap(Long approvalId) {
        return getApprovalDetails(approvalId, "PR_ApprovalLevel");
    }

    private HashMap getApprovalDetails(Long approvalId, String levelTable) {
        HashMap details = new HashMap();
        try {
            // The approval is read by its id; no row gives an empty map.
            DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
            if (approvalDO == null || !approvalDO.containsTable("ApprovalDetails")) {
                return details;
            }
            Row approval = approvalDO.getFirstRow("ApprovalDetails");
            Long levelId = toLong(approval.get("APPROVAL_LEVEL_ID"));
            // The level table decides the kind of entity. A level id missing from it, as with an
            // approval of the other kind, gives null and so the empty map.
            Object entityId = DBUtilities.getInstance().getResultObject(levelTable, new Criteria(Column.getColumn(levelTable, "LEVELID"), levelId, 0), "ENTITYID");
            if (entityId == null) {
                return details;
            }
            details.put("ApprovalLevel", levelId);
            details.put("EntityId", toLong(entityId));
            details.put("ApproverId", toLong(approval.get("APPROVERID")));
            // The key is present with a null value, so callers find "oboApprId" but always read
            // null.
            details.put("oboApprId", null);
        } catch (Exception e) {
            // On failure the map keeps the entries put before it.
            logger.log(Level.SEVERE, "Exception while reading approval " + approvalId, e);
        }
        return details;
    }

    /**
     * Empty when the approver may act on the purchase order's level; otherwise errorcode and
     * status (the message).
     */
    public HashMap validatePOApproval(Long approvalLevelId, Long purchaseOrderId, Long approverId, Long oboApproverId) {
        HashMap result = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), approvalLevelId, 0);
            // Either id may hold the row at this level: approver 5 acting for approver 9 passes
            // when a row for 5 or for 9 exists.
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), oboApproverId != null ? new Object[]{approverId, oboApproverId} : new Object[]{approverId}, 8));
            // Any matching row leaves the map empty, which callers read as allowed.
            if (DBUtilities.getInstance().getResultObject("ApprovalDetails", criteria, "APPROVALID") == null) {
                // "60002" means no matching approver row; "60000", with the exception message as
                // status, means the check itself failed.
                result.put("errorcode", "60002");
                result.put("status", "You are not an approver of purchase order " + purchaseOrderId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating the approval of purchase order " + purchaseOrderId, e);
            result.put("errorcode", "60000");
            result.put("status", e.getMessage());
        }
        return result;
    }

    /**
     * Status id of a purchase order status by name; -1 when there is none.
     */
    public Long getPOStatusId(String statusName) {
        try {
            // -1 stands for both an unknown name and a failed read.
            Object statusId = DBUtilities.getInstance().getResultObject("POStatusDefinition", new Criteria(Column.getColumn("POStatusDefinition", "STATUSNAME"), statusName, 0, false), "STATUSID");
            return statusId == null ? Long.valueOf(-1L) : toLong(statusId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading purchase order status " + statusName, e);
            return -1L;
        }
    }

    /**
     * The purchase order's values for its notification variables ($POID, $POName, $POStatus).
     */
    public HashMap getPurchaseOrderDetails(Long purchaseOrderId) {
        HashMap details = new HashMap();
        try {
            DataObject poDO = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
            if (poDO != null && poDO.containsTable("PurchaseOrder")) {
                Row row = poDO.getFirstRow("PurchaseOrder");
                // Keys are the variable names without the $, so the map can go to
                // getNotificationContent as its details.
                details.put("POID", row.get("PURCHASEORDERID"));
                details.put("POName", row.get("POCUSTOMID"));
                Object statusId = row.get("STATUSID");
                // The status id is shown by its name; a purchase order without a status gives "".
                details.put("POStatus", statusId == null ? "" : DBUtilities.getInstance().getResultObject("POStatusDefinition", new Criteria(Column.getColumn("POStatusDefinition", "STATUSID"), toLong(statusId), 0), "STATUSNAME"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading purchase order " + purchaseOrderId, e);
        }
        return details;
    }

    /**
     * Mail addresses of the approvers of the level.
     */
    public ArrayList getPOApproverMailIDs(Long purchaseOrderId, Long approvalLevelId) {
        ArrayList mails = new ArrayList();
        try {
            DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), approvalLevelId, 0));
            Iterator rows = approvalDO == null ? null : approvalDO.getRows("ApprovalDetails");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // The row's own EMAIL comes first; without it the approver's user mail is used.
                String mail = row.get("EMAIL") != null ? row.get("EMAIL").toString() : ServiceDeskUtil.getInstance().getUserEMailID(toLong(row.get("APPROVERID")));
                // Null and repeated addresses are dropped and first-seen order is kept, so two
                // rows with the same address give one entry.
                if (mail != null && !mails.contains(mail)) {
                    mails.add(mail);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the approvers of purchase order " + purchaseOrderId, e);
        }
        return mails;
    }

    public String getPOOwnerMailID(String purchaseOrderId) {
        try {
            // The string id is parsed here; a non-numeric id throws inside the try and gives null.
            Object ownerId = DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), Long.valueOf(purchaseOrderId), 0), "OWNERID");
            return ownerId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(toLong(ownerId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the owner of purchase order " + purchaseOrderId, e);
            return null;
        }
    }

    /**
     * Records the approver's action on the level (ApprovalDetails status, comments, time);
     * a rejection also rejects the purchase order. The given addresses are told by mail.
     */
    public Object updatePOStatus(Long purchaseOrderId, String approvalStatus, Object notUsed, Long approverId, String comments, String notifyEmailIds, String mailSubject, Object scheme, boolean sendMail, Long approvalLevelId, Object oboApproverId, String mode) {
        try {
            // An unknown status name gives a null STATUSID through toLong(null).
            Object approvalStatusId = DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), approvalStatus, 0, false), "STATUSID");
            UpdateQuery query = new UpdateQueryImpl("ApprovalDetails");
            query.setUpdateColumn("STATUSID", toLong(approvalStatusId));
            query.setUpdateColumn("COMMENTS", comments);
            // Action time in epoch milliseconds.
            query.setUpdateColumn("ACTION_DATE", System.currentTimeMillis());
            // Uses the same approver or acted-for match as validatePOApproval, so every row of
            // this level for either id is updated.
            query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), approvalLevelId, 0).and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), oboApproverId != null ? new Object[]{approverId, toLong(oboApproverId)} : new Object[]{approverId}, 8)));
            DataAccessUtil.getInstance().update(query);
            // Only "Rejected", in any case, changes the purchase order itself; any other action
            // leaves its status as it is.
            if ("Rejected".equalsIgnoreCase(approvalStatus)) {
                UpdateQuery poQuery = new UpdateQueryImpl("PurchaseOrder");
                poQuery.setUpdateColumn("STATUSID", getPOStatusId("Rejected"));
                poQuery.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
                DataAccessUtil.getInstance().update(poQuery);
            }
            // The history operation is the status in upper case, so "Approved" is recorded as
            // "APPROVED".
            addHistory(purchaseOrderId, approvalStatus.toUpperCase(), approverId);
            // A mail goes out only when sendMail is set and there is at least one non-blank
            // address; the address string is passed as it is.
            if (sendMail && notifyEmailIds != null && !notifyEmailIds.trim().isEmpty()) {
                // The body is the subject, followed by the comments after a <br> when there are
                // any.
                NotificationFactory.getInstance().sendMailNotificationAsHtml(notifyEmailIds, mailSubject, mailSubject + (comments == null ? "" : "<br>" + comments), null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating purchase order " + purchaseOrderId, e);
        }
        // Always null; the outcome shows only in the tables, or in the log on failure.
        return null;
    }

    /**
     * A request event (DELETE_WO, RESTORE_WO) is recorded in the history of the purchase
     * orders linked to the requests.
     */
    public Object addWOEventToPOHistory(Long[] workOrderIds, String event) {
        try {
            // All given request ids are read in one query of their purchase order links.
            DataObject linkDO = DataAccessUtil.getInstance().get("PurchaseToWorkOrder", new Criteria(Column.getColumn("PurchaseToWorkOrder", "WORKORDERID"), workOrderIds, 8));
            Iterator rows = linkDO == null ? null : linkDO.getRows("PurchaseToWorkOrder");
            while (rows != null && rows.hasNext()) {
                Row row = (Row) rows.next();
                // The operation reads event plus ":" plus request id, as in "DELETE_WO:1234".
                // There is one row per link, so a purchase order linked to two deleted requests
                // gets two rows, owned by the current user.
                addHistory(toLong(row.get("PURCHASEORDERID")), event + ":" + row.get("WORKORDERID"), ServiceDeskUtil.getInstance().getUserId());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while recording request event " + event + " for purchase orders", e);
        }
        return null;
    }

    /**
     * Throws to its caller, which logs; each call adds one row stamped with the current time in
     * epoch milliseconds.
     */
    private void addHistory(Long purchaseOrderId, String operation, Long userId) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row history = new Row("PurchaseOrderHistory");
        history.set("PURCHASEORDERID", purchaseOrderId);
        history.set("OPERATION", operation);
        history.set("OPERATIONOWNERID", userId);
        history.set("OPERATIONTIME", System.currentTimeMillis());
        historyDO.addRow(history);
        DataAccessUtil.getInstance().add(historyDO);
    }
}
