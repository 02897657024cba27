/*
 * Read-only queries on purchase requests for other modules, through one shared instance. One
 * returns a purchase request together with its links to service requests. The other returns the
 * addresses of approvers at a level who have not yet approved.
 */
package com.calvodex.servicedesk.purchase.repository;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Purchase records read for other modules.
 */
public class PurchaseRepository {

    private static PurchaseRepository repository = new PurchaseRepository();

    public PurchaseRepository() {
    }

    public static PurchaseRepository getInstance() {
        return repository;
    }

    /** The purchase request with the requests it serves. */
    public DataObject getPurchaseRequestDetails(Long purchaseRequestId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        // Joins PurchaseRequestToServiceRequest on PURCHASEREQUESTID and selects every column of
        // both tables, so the returned DataObject holds the purchase request row with its link
        // rows.
        query.addJoin(new Join("PurchaseRequest", "PurchaseRequestToServiceRequest", new String[]{"PURCHASEREQUESTID"}, new String[]{"PURCHASEREQUESTID"}, 1));
        query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
        query.addSelectColumn(Column.getColumn("PurchaseRequestToServiceRequest", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), purchaseRequestId, 0));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The addresses of the level's approvers of the purchase request who have not approved yet. */
    public ArrayList<String> getUnApprovedApproverMailIds(Long purchaseRequestId, Long approvalLevelId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addJoin(new Join("ApprovalDetails", "PR_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"}, 2));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));
        query.setCriteria(new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), purchaseRequestId, 0)
                .and(new Criteria(Column.getColumn("PR_ApprovalLevel", "LevelID"), approvalLevelId, 0))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), ApprovalUtil.getApprStatusId("Approved"), 1)));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        ArrayList<String> mails = new ArrayList<>();
        if (dobj.containsTable("ApprovalDetails")) {
            for (Iterator it = dobj.getRows("ApprovalDetails"); it.hasNext();) {
                Object mail = ((com.adventnet.persistence.Row) it.next()).get("EMAIL");
                // Null addresses are skipped, and duplicates are kept once in first-seen order:
                // one approver with two approval rows yields a single address.
                if (mail != null && !mails.contains(mail.toString())) {
                    mails.add(mail.toString());
                }
            }
        }
        return mails;
    }
}
