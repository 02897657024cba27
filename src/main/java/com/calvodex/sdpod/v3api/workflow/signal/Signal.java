/*
 * newSignal creates a fresh signal on each call, and setSignalSource records its module and record
 * id. broadcast then checks that both are set and writes one INFO log entry. No state is shared
 * between signals.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A signal raised on one entity record, e.g. Signal.newSignal().setSignalSource("request", id)
 * .broadcast(DefaultSignal.OVERDUE). Flows waiting on a signal are not run by this program, so a
 * broadcast signal is accepted and logged.
 */
public class Signal {

    private static Logger logger = Logger.getLogger(Signal.class.getName());

    private String module;
    private Long entityId;

    private Signal() {
    }

    public static Signal newSignal() {
        return new Signal();
    }

    public Signal setSignalSource(String module, Long entityId) {
        this.module = module;
        this.entityId = entityId;
        return this;
    }

    public void broadcast(DefaultSignal signal) {
        // setSignalSource must come first: broadcasting without it, or with a null module or id,
        // throws IllegalStateException.
        if (module == null || entityId == null) {
            throw new IllegalStateException("Signal " + signal + " has no source");
        }
        logger.log(Level.INFO, "Signal {0} raised on {1} {2}", new Object[]{signal, module, entityId});
    }
}
