/*
 * Groups the workflow enums. WorkFlowInternalEvent builds its event string and history key from
 * WorkFlowType.name(), so renaming a WorkFlowType constant changes those strings.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * Kinds of workflows, of their invocation and of their actions.
 */
public class WorkFlowConfig {

    public enum WorkFlowType {
        BUSINESS_RULES, CUSTOM_TRIGGER, FLOW_BUILDER, POST_RULES, PRE_RULES, SIMPLE_TIMERS;
    }

    public enum WorkFlowInvocationType {
        PRE_DB, POST_DB;
    }

    public enum ActionType {
        FIELD_UPDATE, CUSTOM_FUNCTION;
    }

    /**
     * How a field update action changes a multi-select field; the value is the key used in the
     * action's update configuration.
     */
    public enum FieldUpdateConfigType {
        /**
         * The key is kept as a separate string rather than derived from name(); for example,
         * REMOVE_ALL gives "remove_all".
         */
        APPEND("append"), REMOVE("remove"), REPLACE("replace"), REMOVE_ALL("remove_all");

        private final String updateConfigValue;

        FieldUpdateConfigType(String updateConfigValue) {
            this.updateConfigValue = updateConfigValue;
        }

        public String getUpdateConfigValue() {
            return updateConfigValue;
        }
    }
}
