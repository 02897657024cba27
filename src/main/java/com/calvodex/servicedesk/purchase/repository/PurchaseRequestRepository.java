/*
 * Reads and validates purchase request links and approvals. getAssociatedPurchaseRequests and
 * canAssociateSRToPR serve the linking of requests to purchase requests, and getPROwnerMailID
 * resolves the owner's address. validatePRApproval checks for a pending approval using the same
 * join and filters as PurchaseFactory.updatePRStatus.
 */
package com.calvodex.servicedesk.purchase.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Purchase requests (PurchaseRequest), the requests they serve
 * (PurchaseRequestToServiceRequest) and their approvals (PR_ApprovalLevel).
 */
public class PurchaseRequestRepository {

    public PurchaseRequestRepository() {
    }

    /** The purchase requests linked to the request. */
    public Long[] getAssociatedPurchaseRequests(Long workOrderId) throws Exception {
        // Each link row gives one id, in the order returned; a request with no links gives an
        // empty array.
        DataObject dobj = DataAccessUtil.getInstance().get("PurchaseRequestToServiceRequest", new Criteria(Column.getColumn("PurchaseRequestToServiceRequest", "SERVICEREQUESTID"), workOrderId, 0));
        List<Long> ids = new ArrayList<>();
        if (dobj.containsTable("PurchaseRequestToServiceRequest")) {
            for (Iterator it = dobj.getRows("PurchaseRequestToServiceRequest"); it.hasNext();) {
                ids.add((Long) ((Row) it.next()).get("PURCHASEREQUESTID"));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** Requests can be linked to a purchase request unless one of them is in the trash. */
    public boolean canAssociateSRToPR(Long[] workOrderIds) throws Exception {
        // A null or empty list is refused, not treated as nothing to check.
        if (workOrderIds == null || workOrderIds.length == 0) {
            return false;
        }
        // All ids are looked up in one query; if any of them has a delete history row, the whole
        // list is refused.
        DataObject trashed = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), workOrderIds, 8));
        return !trashed.containsTable("WORKORDERDELETEHISTORY");
    }

    /** The mail address of the purchase request's owner, or null. */
    public String getPROwnerMailID(Long purchaseRequestId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), purchaseRequestId, 0));
        // Reads OWNERID of the first matching row; a missing request or owner yields null without
        // asking ServiceDeskUtil.
        Object owner = dobj.containsTable("PurchaseRequest") ? dobj.getFirstValue("PurchaseRequest", "OWNERID") : null;
        return owner == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) owner);
    }

    /**
     * Checks that the approver (or the one approving on its behalf) has a pending approval of the
     * purchase request at the level: empty when so, else {"errorcode", "status"}.
     */
    public HashMap validatePRApproval(Long purchaseRequestId, Long approvalLevelId, Long approverId, Object onBehalfApproverId, SDResourceBundle bnd) throws Exception {
        HashMap result = new HashMap();
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addJoin(new Join("ApprovalDetails", "PR_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"}, 2));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));
        // An on-behalf approver counts only when passed as a Long; any other type, such as an
        // Integer or a String, falls back to approverId.
        Long actingApprover = onBehalfApproverId instanceof Long ? (Long) onBehalfApproverId : approverId;
        query.setCriteria(new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), purchaseRequestId, 0)
                .and(new Criteria(Column.getColumn("PR_ApprovalLevel", "LevelID"), approvalLevelId, 0))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), actingApprover, 0)));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        // Error 60001: the acting approver has no approval at that level of the purchase request.
        if (!dobj.containsTable("ApprovalDetails")) {
            result.put("errorcode", 60001);
            result.put("status", bnd.getString("sdp.purchase.request.approval.invalid"));
            return result;
        }
        // Only the first row's status is checked.
        Object status = dobj.getFirstValue("ApprovalDetails", "STATUSID");
        // Error 60003 for any status other than Pending Approval, including null; an empty map
        // means the approval may proceed.
        if (status == null || !status.equals(ApprovalUtil.getApprStatusId("Pending Approval"))) {
            result.put("errorcode", 60003);
            result.put("status", bnd.getString("sdp.purchase.request.approval.alreadyacted"));
        }
        return result;
    }
}
