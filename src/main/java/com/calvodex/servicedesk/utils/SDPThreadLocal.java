/*
 * Keeps one map of values per thread. set installs the caller's map or, given null, removes it,
 * and get reads one key, answering null when the thread has no map or the key is absent.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * Values that a request-scoped computation passes down to the calls it makes on the same thread
 * (for example "SERVICEID" while the fields of a catalog template are loaded).
 */
public class SDPThreadLocal {

    private static final ThreadLocal<HashMap> LOCALS = new ThreadLocal<HashMap>();

    /**
     * Replaces the values of the current thread; null clears them.
     */
    public static void set(HashMap locals) {
        if (locals == null) {
            LOCALS.remove();
        } else {
            LOCALS.set(locals);
        }
    }

    static Object get(String key) {
        HashMap locals = LOCALS.get();
        return locals == null ? null : locals.get(key);
    }
}
