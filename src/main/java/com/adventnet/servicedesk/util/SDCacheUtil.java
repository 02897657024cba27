/*
 * Forwards to CacheUtil. Plain entries are named by joining the cache name and a suffix, and keyed
 * entries use CacheUtil's name_key form. The add methods always return null.
 */
package com.adventnet.servicedesk.util;

import java.util.List;

import com.adventnet.persistence.DataObject;

/**
 * Caches whose entries are variants of one name (name + suffix) or kept per id.
 */
public class SDCacheUtil {

    public static Object addToCache(String cacheName, String suffix, DataObject value, List tableNames) {
        // Example: name "templates" with suffix "_site3" is stored under "templates_site3", and
        // the same pair must be given to read it back.
        CacheUtil.addToCache(cacheName + suffix, value, tableNames);
        return null;
    }

    public static Object getFromCache(String cacheName, String suffix, List tableNames, boolean checkTables) {
        return CacheUtil.getFromCache(cacheName + suffix, tableNames, checkTables);
    }

    public static Object addToLRUCache(String cacheName, Long key, DataObject value, List<String> tableNames) {
        CacheUtil.addToLRUCache(cacheName, key, value, tableNames);
        return null;
    }

    public static Object getFromLRUCache(String cacheName, Long key) {
        return CacheUtil.getFromLRUCache(cacheName, key);
    }
}
