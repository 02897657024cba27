/*
 * Holds the per-request workflow flags as Optionals, where empty means the flag was never set. The
 * query methods look only at entityInternalEvent narrowed to WorkFlowInternalEvent. An internal
 * event of any other kind, such as an approval change, therefore makes them report false.
 * isWorkflowContext also accepts fetchValueForWorkFlow.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;
import java.util.function.Function;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

/**
 * Workflow state carried by one API request (transient value "WORKFLOW_TRANSIENT_OBJECT").
 */
public class WorkFlowTransientObject {

    /** The internal operation that caused this request, if any. */
    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    /** Present while values are read for a workflow; such reads run as the system user. */
    public Optional<Boolean> fetchValueForWorkFlow = Optional.empty();
    /** When true, request fields hidden from requesters are not replaced in $ variables. */
    public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
    public Optional<Boolean> skipNegateSysLog = Optional.empty();
    /** Run once with null when the transaction of the request ends. */
    public Optional<Function<Object, Object>> transactionFailureFunction = Optional.empty();
    /** History entries written by workflows during this request. */
    public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
    /** Operations already run by workflows in this chain of requests. */
    public Optional<Object> workFlowOperationInfoChain = Optional.empty();

    private Optional<WorkFlowInternalEvent> getWorkFlowEvent() {
        // Narrows the event to a workflow event. The result is empty both when no event was set
        // and when the event is another EntityInternalEvent type.
        return entityInternalEvent.filter(event -> event instanceof WorkFlowInternalEvent).map(event -> (WorkFlowInternalEvent) event);
    }

    /**
     * True when this request was made by a workflow that ran after the database operation.
     */
    public boolean getInvokedFromPostDBWorkFlow() {
        // A PRE_DB workflow event, an event of another kind or no event at all yields false.
        return getWorkFlowEvent().map(event -> WorkFlowConfig.WorkFlowInvocationType.POST_DB.equals(event.getInvocationType())).orElse(false);
    }

    /**
     * True when this request was made by a custom trigger.
     */
    public boolean isFromTriggerWorkflow() {
        // Only the workflow type is compared, so a custom trigger counts whether it ran before or
        // after the database operation.
        return getWorkFlowEvent().map(event -> WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.equals(event.getWorkFlowType())).orElse(false);
    }

    /**
     * True when this request was made by a workflow or reads values for one.
     */
    public boolean isWorkflowContext() {
        // Optional.of(false) counts the same as empty: only a present workflow event or an
        // explicit true makes this true.
        return getWorkFlowEvent().isPresent() || fetchValueForWorkFlow.orElse(Boolean.FALSE);
    }
}
