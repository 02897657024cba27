// Stand-in for the job scheduler's store of objects handed to a queued job.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects (beans, maps) a job gets besides its JSON input. They live only in memory, so a job
 * written to the database for later queuing runs without them.
 */
public class JobInputObjectStore
{
    private final Map<String, Object> objects = new HashMap<String, Object>();

    public void addObject(String key, Object value)
    {
        objects.put(key, value);
    }

    public Object getObject(String key)
    {
        return objects.get(key);
    }
}
