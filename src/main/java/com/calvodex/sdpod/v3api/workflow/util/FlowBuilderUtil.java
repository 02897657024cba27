/*
 * Looks up whether a request record is tied to a flow-builder flow. getInstance hands out the
 * request-specific subclass, whose isWorkFlowApproval queries WorkOrderToFlowInstance by record id
 * through getFlowId. getI18NedMessage is a static helper that resolves resource keys in the
 * default locale.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * Workflows built in the flow builder (table Flow_Builder) and their association with the records
 * of a module. Only requests have flows (WorkOrderToFlowInstance).
 */
public class FlowBuilderUtil {

    private static Logger logger = Logger.getLogger(FlowBuilderUtil.class.getName());

    protected FlowBuilderUtil() {
    }

    /**
     * The flow builder utility of the module; empty for modules without flows.
     */
    public static Optional<FlowBuilderUtil> getInstance(String module) {
        // The module match is exact and case-sensitive: "Request" or any other module yields an
        // empty Optional.
        if ("request".equals(module)) {
            return Optional.of(RequestFlowBuilderUtil.getInstance());
        }
        return Optional.empty();
    }

    /**
     * The message of the resource key in the language of the help desk; params (an Object[] or
     * null) fill its placeholders.
     */
    public static String getI18NedMessage(String key, Object params, Long userId) {
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        // A null params uses the plain message, and an Object[] is passed as it is. Any other
        // value is wrapped, so 5 becomes {5} and fills placeholder {0}.
        if (params == null) {
            return bundle.getString(key);
        }
        return bundle.getString(key, params instanceof Object[] ? params : new Object[]{params});
    }

    /**
     * True when the record has a flow associated, so that its approvals are driven by the flow.
     */
    public boolean isWorkFlowApproval(Long entityId) {
        return getFlowId(entityId) != null;
    }

    /**
     * The flow associated with the request, null when it has none.
     */
    protected Long getFlowId(Long requestId) {
        // A null id returns null without a query, so isWorkFlowApproval(null) is false.
        if (requestId == null) {
            return null;
        }
        try {
            DataObject mapDO = DataAccessUtil.getInstance().get("WorkOrderToFlowInstance", new Criteria(Column.getColumn("WorkOrderToFlowInstance", "ENTITY_ID"), requestId, 0));
            // When several mapping rows exist, only the first FLOW_ID is read.
            return mapDO.containsTable("WorkOrderToFlowInstance") ? (Long) mapDO.getFirstValue("WorkOrderToFlowInstance", "FLOW_ID") : null;
        } catch (Exception e) {
            // A failed read is logged and reported as no flow, so isWorkFlowApproval then returns
            // false instead of throwing.
            logger.log(Level.SEVERE, "Exception while reading the flow of request " + requestId, e);
            return null;
        }
    }
}
