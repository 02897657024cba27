// Stand-in for the job scheduler's queue of one-time jobs.
package com.calvodex.jobscheduler;

/**
 * Where code hands one-time jobs to the job scheduler.
 */
public class JobQueue
{
    /**
     * Queues the job to run as soon as a job thread is free (once the job scheduler runs).
     */
    public static void addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executor)
    {
        JobScheduler.getInstance().enqueue(jobInput, objectStore, executor);
    }

    /**
     * Keeps the job with the given status; the scheduler's next round (every few seconds) moves
     * it into the queue. It runs without an object store.
     */
    public static void addOneTimeJobToDB(JobInput jobInput, JobExecutorEnum executor, JobSchedulerStatusEnum status)
    {
        JobScheduler.getInstance().hold(jobInput, executor, status);
    }
}
