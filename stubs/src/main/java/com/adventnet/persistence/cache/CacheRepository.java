// Stand-in for the persistence framework's cache of values built from tables.
package com.adventnet.persistence.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.ds.query.Criteria;

/**
 * Values kept in memory under the key the caller gives, each tied to the tables it was built
 * from; a write to one of those tables through the persistence layer drops it. Adding null drops
 * the key.
 */
public class CacheRepository
{
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private final Map<String, Set<String>> tablesOf = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Keeps value under key, tied to tableNames (a collection or array of table names, or one
     * name; may be null). Gives the value.
     */
    public Object addToCache(String key, Object value, Object tableNames)
    {
        if (value == null) {
            values.remove(key);
            tablesOf.remove(key);
            return null;
        }
        Set<String> tables = new HashSet<String>();
        for (Object name : names(tableNames)) {
            tables.add(String.valueOf(name).toLowerCase());
        }
        values.put(key, value);
        tablesOf.put(key, tables);
        return value;
    }

    public Object getFromCache(String key)
    {
        return values.get(key);
    }

    /**
     * The value kept under key; the tables and the flag the callers pass do not change it.
     */
    public Object getFromCache(String key, Object tableNames, boolean flag)
    {
        return values.get(key);
    }

    /**
     * Drops the values tied to any of the tables.
     */
    public void tablesChanged(Collection<String> tableNames)
    {
        Set<String> changed = new HashSet<String>();
        for (String name : tableNames) {
            changed.add(name.toLowerCase());
        }
        for (Map.Entry<String, Set<String>> e : tablesOf.entrySet()) {
            for (String table : e.getValue()) {
                if (changed.contains(table)) {
                    values.remove(e.getKey());
                    tablesOf.remove(e.getKey());
                    break;
                }
            }
        }
    }

    private static Collection<Object> names(Object tableNames)
    {
        if (tableNames == null) {
            return new HashSet<Object>();
        }
        Collection<Object> list = Criteria.valuesOf(tableNames);
        if (list == null) {
            list = new HashSet<Object>();
            list.add(tableNames);
        }
        return list;
    }
}
