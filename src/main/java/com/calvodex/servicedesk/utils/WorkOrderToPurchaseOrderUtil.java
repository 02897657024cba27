/*
 * Recomputes a request's purchase flags after an association change and writes them with an
 * UpdateQuery. Both public methods take an attach on trust and read what is still linked only on
 * detach. They must therefore run after the change has been stored, or a link that was just
 * removed would still count.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;

/**
 * Keeps the request's flags WorkOrder.HASPR and WorkOrder.HASPO in step with its purchase request
 * and purchase order associations.
 */
public class WorkOrderToPurchaseOrderUtil {

    /**
     * Lazily created singleton, guarded by the synchronized getter.
     */
    private static WorkOrderToPurchaseOrderUtil woToPOUtil = null;

    private WorkOrderToPurchaseOrderUtil() {
    }

    public static synchronized WorkOrderToPurchaseOrderUtil getInstance() {
        if (woToPOUtil == null) {
            woToPOUtil = new WorkOrderToPurchaseOrderUtil();
        }
        return woToPOUtil;
    }

    /**
     * Sets HASPR when a purchase request was attached; after a detach it stays set only while the
     * request still has a purchase request.
     */
    public void updateHasPRForWorkOrder(Long woId, boolean isDetach) throws Exception {
        boolean hasPR = true;
        if (isDetach) {
            // PurchaseRequestRepository reports what remains; a null or empty array clears the
            // flag.
            Long[] remaining = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woId);
            hasPR = remaining != null && remaining.length > 0;
        }
        setFlag(woId, "HASPR", hasPR);
    }

    /**
     * Sets HASPO when a purchase order was attached; after a detach it stays set only while the
     * request still has a purchase order (WorkOrderToPurchaseOrder).
     */
    public void updateHasPOForWorkOrder(Long woId, boolean isDetach) throws Exception {
        boolean hasPO = true;
        if (isDetach) {
            // Any WorkOrderToPurchaseOrder row left for the request keeps HASPO true.
            DataObject poDO = DataAccessUtil.getInstance().get("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woId, 0));
            hasPO = !poDO.isEmpty();
        }
        setFlag(woId, "HASPO", hasPO);
    }

    private void setFlag(Long woId, String column, boolean value) throws Exception {
        // Writes the flag even when it already holds that value; the criteria limits the update to
        // this request's WorkOrder row.
        UpdateQuery query = new UpdateQueryImpl("WorkOrder");
        query.setUpdateColumn(column, Boolean.valueOf(value));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        ResourcesUtil.getInstance().update(query);
    }
}
