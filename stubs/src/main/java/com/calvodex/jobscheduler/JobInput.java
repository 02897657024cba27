// Stand-in for the job scheduler's input of a queued job.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The plain values a job runs on, as JSON.
 */
public class JobInput
{
    private final JSONObject inputJSON;

    public JobInput(JSONObject inputJSON)
    {
        this.inputJSON = inputJSON;
    }

    public JSONObject getInputJSON()
    {
        return inputJSON;
    }

    @Override
    public String toString()
    {
        return String.valueOf(inputJSON);
    }
}
