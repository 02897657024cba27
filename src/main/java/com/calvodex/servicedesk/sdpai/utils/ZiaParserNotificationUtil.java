/*
 * Clears the field caches of every Zia parser, the request parser and each per-module one, through
 * ZiaParser.clearCaches; it keeps no state of its own.
 */
package com.calvodex.servicedesk.sdpai.utils;

/**
 * The parser details shown in notifications ($ZiaParserInfo) are cached per module.
 */
public class ZiaParserNotificationUtil {
    private static ZiaParserNotificationUtil util = new ZiaParserNotificationUtil();

    private ZiaParserNotificationUtil() {
    }

    public static ZiaParserNotificationUtil getInstance() {
        return util;
    }

    /** Forgets the cached parser fields, so notifications show the current ones. */
    public void clearModuleCache() {
        ZiaParser.clearCaches();
    }
}
