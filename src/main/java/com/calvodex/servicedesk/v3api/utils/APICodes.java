/*
 * Gives names to two numeric v3 API status codes, so callers can compare a response status with
 * getCode() instead of writing the number.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of v3 API answers that have a name in the code.
 */
public class APICodes {

    public enum CodeEnum {
        /** A workflow (flow builder) refused the operation. */
        FLOW_BUILDER_NEGATE(4513),
        /** More values were given than allowed. */
        MAX_LENGTH_EXCEEDED(4015);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
