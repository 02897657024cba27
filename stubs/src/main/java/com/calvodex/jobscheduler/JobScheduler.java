// Stand-in for the job scheduler: runs queued one-time jobs in-process.
package com.calvodex.jobscheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Runs each queued job once, with a new instance of its kind's JobExecutor class, on a small
 * pool of daemon threads, in the portal and as the user of the thread that queued it. Jobs
 * queued before start() wait and run when it is called; jobs kept for later (TO_QUEUE) are moved
 * into the queue every few seconds. The program calls start() once when it starts; until then
 * isJobSchedulerRunning() is false, and callers do the work themselves.
 */
public class JobScheduler
{
    private static final int POOL_SIZE = 4;
    private static final long HELD_JOBS_INTERVAL_SECONDS = 5;

    private static Logger logger = Logger.getLogger(JobScheduler.class.getName());
    private static JobScheduler jobScheduler = null;

    private ScheduledExecutorService executor = null;
    private final List<Job> waitingJobs = new ArrayList<Job>();
    private final List<Job> heldJobs = new ArrayList<Job>();

    private static class Job
    {
        private final JobInput jobInput;
        private final JobInputObjectStore objectStore;
        private final JobExecutorEnum executor;
        private final Long helpdeskId;
        private final Long userId;
        private final Credential credential;

        private Job(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executor)
        {
            this.jobInput = jobInput;
            this.objectStore = objectStore;
            this.executor = executor;
            this.helpdeskId = MDHThreadLocal.getHelpdesk();
            this.userId = MDHThreadLocal.getUserId();
            this.credential = AuthUtil.getUserCredential();
        }
    }

    private JobScheduler()
    {
    }

    public static synchronized JobScheduler getInstance()
    {
        if (jobScheduler == null) {
            jobScheduler = new JobScheduler();
        }
        return jobScheduler;
    }

    public static boolean isJobSchedulerRunning()
    {
        return getInstance().isRunning();
    }

    private synchronized boolean isRunning()
    {
        return executor != null;
    }

    /**
     * Starts the job threads and runs the jobs queued so far.
     */
    public synchronized void start()
    {
        if (executor != null) {
            return;
        }
        final AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "JobScheduler-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run()
            {
                queueHeldJobs();
            }
        }, HELD_JOBS_INTERVAL_SECONDS, HELD_JOBS_INTERVAL_SECONDS, TimeUnit.SECONDS);
        for (Job job : waitingJobs) {
            submit(job);
        }
        waitingJobs.clear();
        logger.log(Level.INFO, "Job scheduler started");
    }

    synchronized void enqueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executorType)
    {
        Job job = new Job(jobInput, objectStore, executorType);
        if (executor != null) {
            submit(job);
        } else {
            waitingJobs.add(job);
        }
    }

    synchronized void hold(JobInput jobInput, JobExecutorEnum executorType, JobSchedulerStatusEnum status)
    {
        heldJobs.add(new Job(jobInput, null, executorType));
        logger.log(Level.FINE, "Job {0} kept with status {1}", new Object[]{executorType, status});
    }

    private synchronized void queueHeldJobs()
    {
        for (Job job : heldJobs) {
            submit(job);
        }
        heldJobs.clear();
    }

    private void submit(final Job job)
    {
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                runJob(job);
            }
        });
    }

    private void runJob(Job job)
    {
        String className = job.executor.getExecutorClassName();
        try {
            MDHThreadLocal.setHelpdeskId(job.helpdeskId != null ? job.helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setUserId(job.userId);
            AuthUtil.setUserCredential(job.credential);
            JobExecutor jobExecutor = Class.forName(className).asSubclass(JobExecutor.class).getDeclaredConstructor().newInstance();
            jobExecutor.execute(job.jobInput, job.objectStore);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Job " + job.executor + " (" + className + ") failed for input " + job.jobInput, t);
        } finally {
            MDHThreadLocal.remove();
            AuthUtil.flushCredentials();
        }
    }
}
