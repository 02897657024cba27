// Stand-in for the bot builder's per-user bot memory.
package com.zlabs.ziabb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the bot remembers, one map per key (the user id as text). A key the bot has not seen yet
 * gives an empty map, which the conversation then fills.
 */
public class BotMemory
{
    private final Map<String, Map<String, Object>> memories = new ConcurrentHashMap<String, Map<String, Object>>();

    public Map<String, Object> load(String key)
    {
        return memories.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>());
    }
}
