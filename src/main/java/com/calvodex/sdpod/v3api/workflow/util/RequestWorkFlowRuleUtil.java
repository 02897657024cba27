/*
 * Request-side workflow rules. Invoking a workflow counts the enabled WFRule rows of the request
 * module for the given workflow type and logs the outcome instead of running them. ForEnum maps
 * each "for" string of the workflow editors to its workflow type and field scope. Custom function
 * payloads are converted between the old and new udf formats. The six-argument invokeWorkFlow
 * passes null workflow id, action info and transient values to the full form, and each invocation
 * queries the database again.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

/**
 * Workflow rules of requests (table WFRule: RULEID, MODULEID, WORKFLOWTYPE, IS_ENABLED). The
 * rules are not run by this program: invoking a workflow finds the enabled rules of its type and
 * logs either that none is configured for the request or that the configured ones are not run.
 */
public class RequestWorkFlowRuleUtil extends WorkFlowRuleUtil {

    private static Logger logger = Logger.getLogger(RequestWorkFlowRuleUtil.class.getName());
    /**
     * Lazily created by getInstance and shared by every caller.
     */
    private static RequestWorkFlowRuleUtil instance = null;

    private RequestWorkFlowRuleUtil() {
    }

    public static synchronized RequestWorkFlowRuleUtil getInstance() {
        if (instance == null) {
            instance = new RequestWorkFlowRuleUtil();
        }
        return instance;
    }

    /**
     * The "for" parameter of a metainfo call made by the workflow editors of requests: which
     * workflow the metainfo is for, whether it describes criteria or field updates, and which
     * additional fields (incident, service or all) it includes.
     */
    public enum ForEnum {
        /**
         * Each constant carries its "for" string, the additional fields it covers (incident,
         * service or all) and the workflow type it belongs to.
         */
        INCIDENT_BUSINESS_RULE_CRITERIA("incident_request_business_rule.criteria", "incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES),
        INCIDENT_BUSINESS_RULE_FIELD_UPDATE("incident_request_business_rule.field_update", "incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES),
        SERVICE_BUSINESS_RULE_CRITERIA("service_request_business_rule.criteria", "service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES),
        SERVICE_BUSINESS_RULE_FIELD_UPDATE("service_request_business_rule.field_update", "service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES),
        CUSTOM_TRIGGER_CRITERIA("request_custom_trigger.criteria", "all", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER),
        PRE_RULE_CRITERIA("request_pre_rule.criteria", "all", WorkFlowConfig.WorkFlowType.PRE_RULES),
        PRE_RULE_FIELD_UPDATE("request_pre_rule.field_update", "all", WorkFlowConfig.WorkFlowType.PRE_RULES),
        POST_RULE_CRITERIA("request_post_rule.criteria", "all", WorkFlowConfig.WorkFlowType.POST_RULES),
        TIMER_CRITERIA("request_timer.criteria", "all", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS),
        TIMER_STAGE_FIELD_UPDATE("request_timer_stage.field_update", "all", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS),
        /**
         * The FLOW_BUILDER constants have strings without the "request" prefix, but their module
         * is still request.
         */
        TRANSITION_BEFORE_CRITERIA("transition.before.criteria", "all", WorkFlowConfig.WorkFlowType.FLOW_BUILDER),
        IF_CRITERIA("if.criteria", "all", WorkFlowConfig.WorkFlowType.FLOW_BUILDER),
        WAIT_FOR_CRITERIA("wait_for.criteria", "all", WorkFlowConfig.WorkFlowType.FLOW_BUILDER),
        WORKFLOW_SWITCH("workflow.switch", "all", WorkFlowConfig.WorkFlowType.FLOW_BUILDER),
        SDP_ACTION("sdp_action", "all", WorkFlowConfig.WorkFlowType.FLOW_BUILDER);

        public String forStr;
        public String module;
        public String udfType;
        public WorkFlowConfig.WorkFlowType workFlowType;

        /**
         * module is fixed to "request" for every constant, so only forStr, udfType and
         * workFlowType tell the constants apart.
         */
        ForEnum(String forStr, String udfType, WorkFlowConfig.WorkFlowType workFlowType) {
            this.forStr = forStr;
            this.module = "request";
            this.udfType = udfType;
            this.workFlowType = workFlowType;
        }

        /**
         * The constant of the "for" parameter, null when it is none of them.
         */
        public static ForEnum getValueForString(String forStr) {
            // Exact, case-sensitive match in declaration order. A null argument matches nothing
            // and gives null.
            for (ForEnum value : values()) {
                if (value.forStr.equals(forStr)) {
                    return value;
                }
            }
            return null;
        }

        public boolean isCriteriaMetaInfo() {
            // For example, "transition.before.criteria" is criteria. WORKFLOW_SWITCH is neither
            // criteria nor field update.
            return forStr.endsWith(".criteria");
        }

        public boolean isFieldUpdateMetaInfo() {
            // SDP_ACTION counts as a field update although its string has no ".field_update"
            // suffix.
            return forStr.endsWith(".field_update") || this == SDP_ACTION;
        }

        public boolean includeAllUDF() {
            // Only constants with scope "all" qualify; incident and service constants do not.
            return "all".equals(udfType);
        }

        public boolean includeServiceUDF() {
            // True for service and all scopes, false for the incident business rule constants.
            return "service".equals(udfType) || "all".equals(udfType);
        }
    }

    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, WorkOrder woBean, Object oldWoBean, EntityOperation operation, EntityInternalEvent internalEvent) throws Exception {
        invokeWorkFlow(workFlowType, invocationType, woBean, oldWoBean, operation, internalEvent, null, null, null);
    }

    /**
     * Runs the workflows of the type for the request after (POST_DB) or before (PRE_DB) it is
     * saved. transientValues are the values the workflows would see (e.g. the approval level of a
     * custom trigger run after an approval).
     */
    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, WorkOrder woBean, Object oldWoBean, EntityOperation operation, EntityInternalEvent internalEvent, Object workFlowId, Object actionInfo, HashMap transientValues) throws Exception {
        // A null bean is allowed and only shows up as a null id in the log.
        Long woId = woBean != null ? woBean.getId() : null;
        // The query runs on every call, and a database exception reaches the caller.
        int ruleCount = getEnabledRuleCount(workFlowType);
        // An internal event is named in preference to the entity operation; with neither given,
        // the text is "null".
        String cause = internalEvent != null ? internalEvent.getEntityInternalEventAsString() : String.valueOf(operation);
        // With no enabled rule the message is logged at FINE; configured but unrun rules are
        // logged at INFO.
        if (ruleCount == 0) {
            logger.log(Level.FINE, "No {0} workflow configured for request {1} ({2}, {3})", new Object[]{workFlowType, woId, invocationType, cause});
        } else {
            logger.log(Level.INFO, "{0} enabled {1} workflow rule(s) of requests are not run for request {2} ({3}, {4})", new Object[]{ruleCount, workFlowType, woId, invocationType, cause});
        }
    }

    private int getEnabledRuleCount(WorkFlowConfig.WorkFlowType workFlowType) throws Exception {
        // Only RULEID is selected, because only the number of matching rows is needed.
        SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("WFRule"));
        ruleQuery.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
        // The rule type is matched by the enum's name, so a stored WORKFLOWTYPE must spell that
        // name exactly.
        Criteria criteria = new Criteria(Column.getColumn("WFRule", "MODULEID"), getModuleId("request"), 0)
                .and(new Criteria(Column.getColumn("WFRule", "WORKFLOWTYPE"), workFlowType.name(), 0))
                .and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, 0));
        ruleQuery.setCriteria(criteria);
        DataObject rulesDO = DataAccessUtil.getInstance().get(ruleQuery);
        // With no matching rule the data object has no WFRule table, so the count is 0.
        return rulesDO.containsTable("WFRule") ? rulesDO.size("WFRule") : 0;
    }

    /**
     * Custom functions written for the old request format get the request in that format and may
     * answer in it: for a custom function action the request sent to the function (entityParams)
     * is turned into the old format and the request it returns (responseParams) into the new one.
     */
    public void handleBackwardCompatibility(ExternalActionExecutorData actionData, WorkFlowConfig.ActionType actionType, JSONObject responseParams, JSONObject entityParams) throws Exception {
        // Any action type other than a custom function returns without touching either payload.
        if (!WorkFlowConfig.ActionType.CUSTOM_FUNCTION.equals(actionType)) {
            return;
        }
        if (entityParams != null) {
            // A null payload is skipped on each side, so a call with only a request or only a
            // response still converts that one.
            WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(entityParams);
        }
        if (responseParams != null) {
            WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(responseParams);
        }
    }
}
