/*
 * Signal constants passed to Signal.broadcast; OVERDUE is the only one.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

/**
 * Signals the product itself raises on an entity.
 */
public enum DefaultSignal {
    OVERDUE;
}
