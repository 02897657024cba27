/*
 * Wraps the persistence cache repository with named entries, turning a name plus a key into one
 * repository key so that per-id entries sit beside plain ones. The keyed add, LRU add and LRU
 * update all write through the same repository addToCache. An entry written by one of them can
 * therefore be read by either keyed getter.
 */
package com.adventnet.servicedesk.util;

import java.util.List;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;

/**
 * Named caches of the product code, kept in the persistence layer's cache repository. Each
 * entry names the tables it was read from, so a change of those tables drops it. Keyed
 * entries (one per id) are kept under "name_key".
 */
public class CacheUtil {

    private static String keyOf(String cacheName, Object key) {
        // Example: cache "userCache" with key 42 becomes "userCache_42", and a null key gives
        // "userCache_null".
        return cacheName + "_" + key;
    }

    public static void addToCache(String cacheName, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(cacheName, value, tableNames);
    }

    public static void addToCache(String cacheName, Object key, Object value, List<String> tableNames) {
        CacheManager.getCacheRepository().addToCache(keyOf(cacheName, key), value, tableNames);
    }

    public static Object getFromCache(String cacheName) {
        return CacheManager.getCacheRepository().getFromCache(cacheName);
    }

    public static <T> T getFromCache(String cacheName, Object key) {
        // The unchecked cast is left to the caller, who receives whatever type was stored under
        // the key.
        return (T) CacheManager.getCacheRepository().getFromCache(keyOf(cacheName, key));
    }

    /**
     * Passes tableNames and checkTables straight to the repository, with the name used unkeyed.
     */
    public static Object getFromCache(String cacheName, List tableNames, boolean checkTables) {
        return CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, checkTables);
    }

    public static void addToLRUCache(String cacheName, Object key, DataObject value, List tableNames) {
        // Same repository call as the keyed addToCache; only the declared value type is narrower.
        CacheManager.getCacheRepository().addToCache(keyOf(cacheName, key), value, tableNames);
    }

    public static Object getFromLRUCache(String cacheName, Object key) {
        return CacheManager.getCacheRepository().getFromCache(keyOf(cacheName, key));
    }

    public static void updateToLRUCache(String cacheName, Long key, JSONObject value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(keyOf(cacheName, key), value, tableNames);
    }
}
