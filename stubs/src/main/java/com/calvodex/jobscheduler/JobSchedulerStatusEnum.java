// Stand-in for the job scheduler's states of a job kept for later.
package com.calvodex.jobscheduler;

public enum JobSchedulerStatusEnum
{
    /** Kept until the job scheduler's next round moves it into the queue. */
    TO_QUEUE;
}
