/*
 * Answers questions about a request's flow without running it. isWorkFlowApproval decides whether
 * a request's approvals belong to a flow, isSettingEnabled reads one boolean from the flow's
 * stored settings, and getWorkFlowFields names the request fields a flow owns. The static methods
 * need no instance; the instance methods go through the lazily created singleton. A change that
 * would resume a waiting flow is only logged, so callers of
 * evaluateWaitingStatementsAndResumeFlowBuilder get no state change.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

/**
 * Flows of requests. Flows are not run by this program: a request's flow only tells that its
 * approvals belong to the flow, and the flow's settings (Flow_Builder.SETTINGS, a JSON object)
 * are read from the database.
 */
public class RequestFlowBuilderUtil extends FlowBuilderUtil {

    private static Logger logger = Logger.getLogger(RequestFlowBuilderUtil.class.getName());
    /**
     * Set on the first getInstance call and kept for the life of the class.
     */
    private static RequestFlowBuilderUtil instance = null;

    /** Request fields that belong to the flow of the request. */
    private static final List<String> WORKFLOW_FIELDS = Collections.unmodifiableList(Arrays.asList("workflow", "flow_instance"));

    private RequestFlowBuilderUtil() {
    }

    /**
     * Synchronized so that two threads calling at the same time for the first time still share one
     * instance.
     */
    public static synchronized RequestFlowBuilderUtil getInstance() {
        if (instance == null) {
            instance = new RequestFlowBuilderUtil();
        }
        return instance;
    }

    /**
     * Callers get the unmodifiable list itself, so add or remove throws
     * UnsupportedOperationException.
     */
    public static Collection<?> getWorkFlowFields() {
        return WORKFLOW_FIELDS;
    }

    /**
     * True when the setting is true in the settings of the flow; false for a null flow, a flow
     * that does not exist or a setting that is not given.
     */
    public static Boolean isSettingEnabled(Long flowId, String setting) {
        if (flowId == null) {
            return Boolean.FALSE;
        }
        try {
            // Reads the Flow_Builder row whose ID is flowId; an id with no row gives a data object
            // without that table.
            DataObject flowDO = DataAccessUtil.getInstance().get("Flow_Builder", new Criteria(Column.getColumn("Flow_Builder", "ID"), flowId, 0));
            // The containsTable check turns a missing flow into a null settings string, so the
            // result is false.
            String settings = flowDO.containsTable("Flow_Builder") ? (String) flowDO.getFirstValue("Flow_Builder", "SETTINGS") : null;
            // The empty string is skipped before parsing because it is not JSON. For example,
            // settings {"notify":true} with setting "notify" give true, while a missing key gives
            // the default false.
            return settings != null && !settings.isEmpty() && new JSONObject(settings).optBoolean(setting, false);
        } catch (Exception e) {
            // Malformed settings JSON or a database failure ends here, so the caller always gets a
            // Boolean and never an exception.
            logger.log(Level.SEVERE, "Exception while reading the settings of flow " + flowId, e);
            return Boolean.FALSE;
        }
    }

    /**
     * Delegates unchanged, so the answer comes from the stored association of the request.
     */
    @Override
    public boolean isWorkFlowApproval(Long requestId) {
        return super.isWorkFlowApproval(requestId);
    }

    /**
     * flowOrBean is either the flow id already read for the request or the request's bean. A flow
     * id, or a bean that names a workflow, decides; otherwise the stored association of the
     * request does.
     */
    public Boolean isWorkFlowApproval(Long requestId, Object flowOrBean) {
        // Any Long counts, whatever its value: the caller has already found a flow for the
        // request.
        if (flowOrBean instanceof Long) {
            return Boolean.TRUE;
        }
        // Only a bean that carries the "workflow" key decides here. For example, {"workflow":
        // null} gives false and {"workflow": {...}} gives true.
        if (flowOrBean instanceof WorkOrder && ((WorkOrder) flowOrBean).has("workflow")) {
            return !((WorkOrder) flowOrBean).isNull("workflow");
        }
        // Null, other types and beans without the key fall back to the stored association.
        return isWorkFlowApproval(requestId);
    }

    /**
     * The flow of the request would re-check the statements it waits on after a change made by
     * the product itself (e.g. SLA escalation). Flows are not run, so the change is logged.
     */
    public void evaluateWaitingStatementsAndResumeFlowBuilder(WorkOrder woBean, WorkOrder oldWoBean, WorkOrderAPIUtil.INTERNAL_OPERATIONS operation) {
        // woBean must not be null, because its id and flow instance are read for the log line.
        logger.log(Level.INFO, "Request {0} changed by {1}; its flow instance {2} is not run", new Object[]{woBean.getId(), operation, woBean.getFlowInstanceID()});
    }
}
