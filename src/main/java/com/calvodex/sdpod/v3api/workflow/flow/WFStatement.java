/*
 * Namespace for flow builder statement classes; here it holds only StartStatement with its fixed
 * initial state constant.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

/**
 * Statements of a flow built in the flow builder.
 */
public class WFStatement {

    /**
     * The statement a flow begins with; stateValue is the state id a new flow instance starts in.
     */
    public static class StartStatement {
        public static final String stateValue = "start";
    }
}
