/*
 * Checked exception for a failed v2 API operation, carrying a message and optionally the
 * underlying cause.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * A v2 API operation failed.
 */
public class SDPAPIException extends Exception {

    public SDPAPIException(String message) {
        super(message);
    }

    public SDPAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
