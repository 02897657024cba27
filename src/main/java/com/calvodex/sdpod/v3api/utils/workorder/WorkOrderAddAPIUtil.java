package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/**
 * What adding a request does besides storing the fields given: its creation details, the help
 * desk's default values for what is not given, technician assignment, the SLA with its due times,
 * and the "CREATE" history entry.
 */
public class WorkOrderAddAPIUtil {

    private static WorkOrderAddAPIUtil instance = null;

    private WorkOrderAddAPIUtil() {
    }

    public static synchronized WorkOrderAddAPIUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderAddAPIUtil();
        }
        return instance;
    }

    /**
     * The site of the request template (the default site when the template names none).
     */
    public Long getTemplateSite(Long templateId) throws Exception {
        return WorkOrderAPIUtil.getInstance().getTemplateSite(templateId);
    }

    /**
     * The rows of the new request before they are stored.
     */
    public void invokeAddRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception {
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        woAPIUtil.handleNullValuesInDO(apiRequest, woDO);

        Row woRow = woDO.getFirstRow("WorkOrder");
        Row statesRow = woDO.getFirstRow("WorkOrderStates");
        long now = System.currentTimeMillis();
        Row[] rows = {woRow, statesRow};
        setIfNull(rows, "CREATEDTIME", now);
        setIfNull(rows, "CREATEDBYID", apiRequest.userId);
        setIfNull(rows, "REQUESTERID", apiRequest.userId);
        setIfNull(rows, "IS_CATALOG_TEMPLATE", Boolean.FALSE);
        setIfNull(rows, "STATUSID", woUtil.getDefaultStatus());
        setIfNull(rows, "PRIORITYID", woUtil.getDefaultPriority());
        setIfNull(rows, "CATEGORYID", woUtil.getDefaultCategory());
        setIfNull(rows, "LEVELID", woUtil.getDefaultLevel());
        setIfNull(rows, "MODEID", woUtil.getDefaultMode());
        if (!woDO.containsTable("WorkOrder_Queue")) {
            Long defaultGroup = woUtil.getDefaultGroup();
            if (defaultGroup != null && woRow != null) {
                Row queueRow = new Row("WorkOrder_Queue");
                queueRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                queueRow.set("QUEUEID", defaultGroup);
                woDO.addRow(queueRow);
            }
        }
        // The time the request came to its group, from which the unpicked-request notification counts.
        if (woDO.containsTable("WorkOrder_Queue")) {
            setIfNull(new Row[]{woDO.getFirstRow("WorkOrder_Queue")}, "CREATEDTIME", now);
        }
        woAPIUtil.handleUDFAttributes(woBean, woDO);
        if (woRow != null && statesRow != null) {
            woAPIUtil.handleTechnicianAssignment(woBean, woDO, woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest), EntityOperation.ADD);
            // Technician auto-assignment (the request has no id yet).
            woAPIUtil.invokeTechAutoAssign(null, woDO, woBean, woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest), EventType.ADD);
        }
        if (statesRow != null && statesRow.get("OWNERID") != null) {
            setIfNull(rows, "ASSIGNEDTIME", now);
        }
        woAPIUtil.updateCloseAccepted(woDO);
        if (woRow != null && !woBean.isUserGivenField("due_by_time")) {
            woUtil.getSLAID(woDO, true, "add");
        }
        woUtil.modifyWODOForAdd(woDO);
    }

    /**
     * Sets the column, in the first of the rows whose table has it, when it holds no value.
     */
    private static void setIfNull(Row[] rows, String column, Object value) {
        for (Row row : rows) {
            if (row != null && row.getColumns().contains(column)) {
                if (value != null && row.get(column) == null) {
                    row.set(column, value);
                }
                return;
            }
        }
    }

    /**
     * The "CREATE" history entry of the new request, by its creator at its creation time.
     */
    public DataObject handleHistoryForAdd(DataObject newDO, WorkOrderTransientObject woTransObj) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row woRow = newDO.getFirstRow("WorkOrder");
        if (woRow == null) {
            return historyDO;
        }
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woRow.get("WORKORDERID"));
        historyRow.set("OPERATIONOWNERID", woRow.get("CREATEDBYID") != null ? woRow.get("CREATEDBYID") : woRow.get("REQUESTERID"));
        historyRow.set("OPERATIONTIME", woRow.get("CREATEDTIME") != null ? woRow.get("CREATEDTIME") : System.currentTimeMillis());
        historyRow.set("OPERATION", "CREATE");
        historyDO.addRow(historyRow);
        return historyDO;
    }
}
