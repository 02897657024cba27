/*
 * Two request operations. One reads the comma-separated list of fields that closing a request
 * requires from the global configuration. The other records which technician gets a request once
 * it is approved. If the request has no id yet, the record is staged in the caller's DataObject;
 * otherwise it is written to the database, and in Update mode the previous record is replaced. The
 * class is shared as one lazily created instance.
 */
package com.adventnet.servicedesk.workorder.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Request operations: the fields a request needs before it can be closed, and the technician
 * to assign once the request is approved.
 */
public class WorkOrderOperationUtil {

    private static Logger logger = Logger.getLogger(WorkOrderOperationUtil.class.getName());

    private static WorkOrderOperationUtil operationUtil = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized WorkOrderOperationUtil getInstance() {
        if (operationUtil == null) {
            operationUtil = new WorkOrderOperationUtil();
        }
        return operationUtil;
    }

    /**
     * Fields that must be filled before a request is closed (GlobalConfig
     * RequestClosingRules/MandatoryFields, comma separated).
     */
    public ArrayList getWOCloseMandatoryFields() {
        ArrayList fields = new ArrayList();
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("MandatoryFields", "RequestClosingRules");
        // A missing setting gives an empty list, never null.
        if (value != null) {
            // Each entry is trimmed, and blank entries are dropped, so " a, ,b " yields [a, b].
            for (String field : value.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /**
     * Keeps the technician (WO_MarkTechnician) who gets the request once it is approved; an
     * update replaces the one kept before.
     */
    public Object markTechnician(Long technicianId, DataObject woDO, String mode) {
        try {
            Object workOrderId = woDO.getFirstValue("WorkOrder", "WORKORDERID");
            // A request with no id yet is one still being created. The row goes into the caller's
            // woDO without WORKORDERID, and the caller's own save writes it.
            if (workOrderId == null) {
                Row row = new Row("WO_MarkTechnician");
                row.set("TECHID", technicianId);
                woDO.addRow(row);
                return null;
            }
            // Only Update mode removes the rows already kept for this request. In any other mode
            // the new row is added next to them.
            if ("Update".equals(mode)) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WO_MarkTechnician", "WORKORDERID"), workOrderId, 0));
            }
            DataObject markDO = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("WO_MarkTechnician");
            row.set("TECHID", technicianId);
            row.set("WORKORDERID", workOrderId);
            markDO.addRow(row);
            DataAccessUtil.getInstance().add(markDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while keeping the technician to assign", e);
        }
        return null;
    }
}
