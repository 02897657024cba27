/*
 * Sends the workflow log entries of one class to two java.util.logging loggers. Every public
 * method funnels into write, which always publishes to the shared WorkFlow logger with the class
 * name as a bracketed prefix. Only when logInClassLog is true does write also publish the same
 * message, unprefixed, to the logger named after the class. publish drops the record when the
 * target logger would not log that level.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger for workflow related messages of a class. Every entry goes to the common "WorkFlow" log,
 * prefixed with the name of the class that logged it; an entry logged with
 * <code>logInClassLog</code> set is written to the class's own log as well.
 */
public class WFLogger {

    private static final Logger WORKFLOW_LOG = Logger.getLogger("WorkFlow");

    private final String className;
    private final Logger classLogger;

    private WFLogger(String className) {
        this.className = className;
        this.classLogger = Logger.getLogger(className);
    }

    /**
     * Each call builds a new wrapper, but Logger.getLogger returns the same logger for the same
     * name, so two wrappers for one class share their loggers.
     */
    public static WFLogger getLogger(String className) {
        return new WFLogger(className);
    }

    public void log(String message, String param) {
        write(Level.INFO, message, new Object[]{param}, null, false);
    }

    public void log(Level level, String message, Object[] params, boolean logInClassLog) {
        write(level, message, params, null, logInClassLog);
    }

    public void logSevere(String message) {
        write(Level.SEVERE, message, null, null, false);
    }

    public void logSevere(String message, Exception exception) {
        write(Level.SEVERE, message, null, exception, false);
    }

    /**
     * detail is either the exception that occurred or the parameters of the message.
     */
    public void logSevere(String message, Object detail, boolean logInClassLog) {
        // Example: logSevere(msg, ex, false) attaches ex as the thrown value, and logSevere(msg,
        // new Object[]{a, b}, true) fills {0} and {1} with a and b. logSevere(msg, 42, false)
        // wraps 42 as {0}, and a null detail gives no parameters.
        if (detail instanceof Throwable) {
            write(Level.SEVERE, message, null, (Throwable) detail, logInClassLog);
        } else if (detail instanceof Object[]) {
            write(Level.SEVERE, message, (Object[]) detail, null, logInClassLog);
        } else {
            write(Level.SEVERE, message, detail == null ? null : new Object[]{detail}, null, logInClassLog);
        }
    }

    private void write(Level level, String message, Object[] params, Throwable thrown, boolean logInClassLog) {
        publish(WORKFLOW_LOG, level, "[" + className + "] " + message, params, thrown);
        if (logInClassLog) {
            publish(classLogger, level, message, params, thrown);
        }
    }

    private static void publish(Logger target, Level level, String message, Object[] params, Throwable thrown) {
        if (!target.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, message);
        // The record is built here rather than by Logger.log(Level, String), so the logger name is
        // set explicitly and handlers see the target's name.
        record.setLoggerName(target.getName());
        record.setParameters(params);
        record.setThrown(thrown);
        target.log(record);
    }
}
