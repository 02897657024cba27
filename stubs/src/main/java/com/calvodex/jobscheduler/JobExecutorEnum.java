// Stand-in for the job scheduler's kinds of job, each with the product class that runs it.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum
{
    MAIL_NOTIFICATION_JOB("com.calvodex.servicedesk.jobs.MailNotificationJobExecutor"),
    CHAT_MESSAGE_NOTIFICATION_JOB("com.calvodex.servicedesk.jobs.ChatMessageNotificationJobExecutor"),
    EXTERNAL_ACTION_JOB("com.calvodex.servicedesk.jobs.ExternalActionJobExecutor");

    private final String executorClassName;

    JobExecutorEnum(String executorClassName)
    {
        this.executorClassName = executorClassName;
    }

    /**
     * The name of the JobExecutor class that runs this kind of job.
     */
    public String getExecutorClassName()
    {
        return executorClassName;
    }
}
