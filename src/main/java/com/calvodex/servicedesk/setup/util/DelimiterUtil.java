/*
 * Formats a module record's displayed number by prefixing the id with the module's configured
 * prefix, looked up in GlobalConfig on every call.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The numbers that records of a module show: the record's id after the module's prefix (with its
 * delimiter), e.g. "PO-12". The prefix of a module is the GlobalConfig value of category
 * ModuleIDDelimiter whose parameter is the module's name; without one the id is shown alone.
 */
public class DelimiterUtil {

    private static DelimiterUtil delimiterUtil = null;

    private DelimiterUtil() {
    }

    /**
     * Synchronized, so concurrent first calls still create one shared instance.
     */
    public static synchronized DelimiterUtil getInstance() {
        if (delimiterUtil == null) {
            delimiterUtil = new DelimiterUtil();
        }
        return delimiterUtil;
    }

    /** The number the module's record with that id shows. */
    public Object getModifiedModuleID(String module, long id) {
        String prefix = module == null ? null : GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "ModuleIDDelimiter");
        // Prefix "PO-" and id 12 give "PO-12"; a null module or an unconfigured prefix gives "12".
        // The result is always a String.
        return (prefix == null ? "" : prefix) + id;
    }
}
