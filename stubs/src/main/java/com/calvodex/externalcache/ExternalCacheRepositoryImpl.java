// Stand-in for the shared external cache: an in-memory map in this process.
package com.calvodex.externalcache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values stored under the caller's key until they are replaced. Storing null removes the key.
 */
public class ExternalCacheRepositoryImpl
{
    private static ExternalCacheRepositoryImpl cacheRepository = null;

    private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<String, Object>();

    private ExternalCacheRepositoryImpl()
    {
    }

    public static synchronized ExternalCacheRepositoryImpl getInstance()
    {
        if (cacheRepository == null) {
            cacheRepository = new ExternalCacheRepositoryImpl();
        }
        return cacheRepository;
    }

    public void addToCache(String key, Object value)
    {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    /**
     * The value stored under the key, or null when there is none.
     */
    public Object getFromCache(String key)
    {
        return cache.get(key);
    }
}
