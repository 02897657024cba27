// Stand-in for the persistence framework's cache manager.
package com.adventnet.persistence.cache;

/**
 * Gives the one in-memory cache repository.
 */
public class CacheManager
{
    private static final CacheRepository REPOSITORY = new CacheRepository();

    public static CacheRepository getCacheRepository()
    {
        return REPOSITORY;
    }
}
