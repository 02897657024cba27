// Stand-in for the job scheduler's interface of a job executor class.
package com.calvodex.jobscheduler;

/**
 * Runs one kind of job (see JobExecutorEnum). The class needs a public no-argument constructor;
 * each job gets a new instance. The object store is null when the job has none.
 */
public interface JobExecutor
{
    void execute(JobInput jobInput, JobInputObjectStore objectStore) throws Exception;
}
