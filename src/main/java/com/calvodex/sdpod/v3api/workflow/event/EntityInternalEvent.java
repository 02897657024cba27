/*
 * Contract for tagging a change with the internal operation behind it. Each implementation
 * supplies an identifying string and a history text key with its optional parameter.
 */
package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An operation that the product performs on an entity by itself (approval status change, SLA
 * escalation, auto close...). It travels with the internal API call in the workflow transient
 * object so that history and workflows can tell what caused the change.
 */
public interface EntityInternalEvent {

    /**
     * Identifying string of the event, for example WORKFLOW_CUSTOM_TRIGGER for a workflow event.
     */
    String getEntityInternalEventAsString();

    /**
     * Resource key of the text that describes the operation in the history.
     */
    String getI18NKeyForOperationDescription();

    /**
     * Resource key (or value) that fills the parameter of the description, null when it has none.
     */
    String getParamsForOperationDescription();
}
