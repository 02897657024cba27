/*
 * Applies an approver's decision on a purchase request. It finds that approver's ApprovalDetails
 * rows at the form's level, stamps them with status, comments and time, and records a history
 * entry with an approval-mode diff. When asked, it also mails the form's addresses. The purchase
 * type string names the history tables, so it must match existing table prefixes.
 */
package com.calvodex.servicedesk.purchase.core;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;

/**
 * Changes of purchase records of one kind (PurchaseRequest).
 */
public class PurchaseFactory {
    private static Logger logger = Logger.getLogger(PurchaseFactory.class.getName());

    /**
     * Prefix of the history tables: for example PurchaseRequest gives PurchaseRequestHistory and
     * PurchaseRequestHistoryDiff.
     */
    private final String purchaseType;

    public PurchaseFactory(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    /**
     * Records the approver's decision (Approved or Rejected) on its approval of the purchase
     * request at the form's level, writes it to the purchase request's history and, when asked,
     * mails the form's addresses.
     */
    public void updatePRStatus(PurchaseApprovalForm form, String approvalStatus) throws Exception {
        // Any value other than Approved, in any letter case, maps to the Denied status, so
        // Rejected records Denied.
        Long statusId = ApprovalUtil.getApprStatusId("Approved".equalsIgnoreCase(approvalStatus) ? "Approved" : "Denied");
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        // Joins each approval to its level row through approval_level_id = LevelID, so the
        // criteria can filter on the level's EntityID and LevelID.
        query.addJoin(new Join("ApprovalDetails", "PR_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"}, 2));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));
        query.setCriteria(new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), form.getRequestId(), 0)
                .and(new Criteria(Column.getColumn("PR_ApprovalLevel", "LevelID"), form.getApprovalLevel(), 0))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), form.getApproverId(), 0)));
        DataObject approvals = DataAccessUtil.getInstance().get(query);
        // When no approval matches, this throws before anything is written.
        if (!approvals.containsTable("ApprovalDetails")) {
            throw new Exception("No approval of " + purchaseType + " " + form.getRequestId() + " by " + form.getApproverId());
        }
        // Every matching row is updated, so an approver listed twice at the level gets the
        // decision on each row.
        for (Iterator it = approvals.getRows("ApprovalDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("STATUSID", statusId);
            row.set("COMMENTS", form.getDescription());
            row.set("ACTION_DATE", System.currentTimeMillis());
            approvals.updateRow(row);
        }
        DataObject history = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = new Row(purchaseType + "History");
        historyRow.set("PURCHASEREQUESTID", form.getRequestId());
        // The operation is the given status upper-cased: Rejected becomes REJECTED even though the
        // stored status is Denied.
        historyRow.set("OPERATION", approvalStatus.toUpperCase());
        historyRow.set("OPERATIONOWNERID", form.getApproverId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        history.addRow(historyRow);
        Row diff = new Row(purchaseType + "HistoryDiff");
        diff.set("HISTORYID", historyRow.get("HISTORYID"));
        diff.set("COLUMNNAME", "APPROVAL_MODE");
        diff.set("CURRENT_VALUE", form.getApprovalActionMode());
        history.addRow(diff);
        // Approvals are saved first and history second, in two separate calls, and both happen
        // before any mail is sent.
        DataAccessUtil.getInstance().update(approvals);
        DataAccessUtil.getInstance().add(history);
        // Mail goes out only when notification is on and the address list is non-blank; the
        // notification type joins PurchaseRequest with the status, e.g. PurchaseRequestApproved.
        if (form.isEnableMailNotify() && form.getMailIds() != null && !form.getMailIds().trim().isEmpty()) {
            String messageId = NotificationFactory.getInstance().sendMail(new OutgoingMailBuilder()
                    .setToAddress(form.getMailIds())
                    .setTitle(form.getSubject())
                    .setDescription(form.getDescription() == null ? "" : form.getDescription())
                    .setNotificationType("PurchaseRequest" + approvalStatus)
                    .setModule("purchase_request")
                    .build());
            logger.log(Level.INFO, "{0} {1} {2}: mail {3} sent", new Object[]{purchaseType, form.getRequestId(), approvalStatus, messageId});
        }
    }
}
