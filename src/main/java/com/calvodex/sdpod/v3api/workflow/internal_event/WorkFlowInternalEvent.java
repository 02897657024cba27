/*
 * Identifies a change made by a workflow and keeps the workflow type and whether it ran before or
 * after the database operation. WorkFlowTransientObject reads both to answer its workflow queries.
 * The string methods derive their values from the type's constant name.
 */
package com.calvodex.sdpod.v3api.workflow.internal_event;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

/**
 * Internal event of a change made by a workflow of the given type.
 */
public class WorkFlowInternalEvent implements EntityInternalEvent {

    private final WorkFlowConfig.WorkFlowType workFlowType;
    private final WorkFlowConfig.WorkFlowInvocationType invocationType;

    public WorkFlowInternalEvent(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType) {
        this.workFlowType = workFlowType;
        this.invocationType = invocationType;
    }

    public WorkFlowConfig.WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    public WorkFlowConfig.WorkFlowInvocationType getInvocationType() {
        return invocationType;
    }

    @Override
    public String getEntityInternalEventAsString() {
        // Example: CUSTOM_TRIGGER gives "WORKFLOW_CUSTOM_TRIGGER" here and the key
        // "request.history.workflow.custom_trigger" below. A null workFlowType throws
        // NullPointerException in both methods.
        return "WORKFLOW_" + workFlowType.name();
    }

    @Override
    public String getI18NKeyForOperationDescription() {
        return "request.history.workflow." + workFlowType.name().toLowerCase();
    }

    @Override
    public String getParamsForOperationDescription() {
        return null;
    }
}
