// Stand-in for the task engine: runs the product's scheduled tasks in-process on a timer.
package com.adventnet.taskengine;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Keeps its state in the task engine tables: TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME),
 * Schedule (SCHEDULE_ID, SCHEDULE_NAME), Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME
 * "Seconds"/"Minutes"/"Hours"/"Days", START_DATE), Task_Input (INSTANCE_ID, TASK_ID,
 * SCHEDULE_ID, ADMIN_STATUS, SCHEDULE_TIME, EXECUTION_START_TIME) and Scheduled_Task
 * (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, TRANSACTION_TIME). A task scheduled on a schedule with a
 * Periodic row runs every period from its START_DATE (or one period from now); without one it
 * runs once at the Task_Input SCHEDULE_TIME (or now), after which its Task_Input row is removed.
 * Tasks run on a small pool of daemon threads in the one portal; thread pool names and the
 * priority and retry arguments are not used. forceExecuteTask runs a task now.
 */
public class Scheduler
{
    public static final int ADMIN_STATUS_ENABLED = 3;
    public static final int ADMIN_STATUS_SUSPENDED = 4;

    private static final int POOL_SIZE = 4;

    private static Logger logger = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler scheduler = null;

    private final ScheduledExecutorService executor;
    private final Map<String, ScheduledFuture<?>> armedTasks = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    private Scheduler()
    {
        final AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "TaskEngine-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static synchronized Scheduler getInstance()
    {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }

    /**
     * Puts every enabled task of Task_Input on the timer; the program calls it once when it starts.
     * Tasks already on the timer are left as they are.
     */
    public void start() throws Exception
    {
        DataObject inputDO = DataAccessUtil.getInstance().get("Task_Input",
                new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), ADMIN_STATUS_ENABLED, QueryConstants.EQUAL));
        if (inputDO.containsTable("Task_Input")) {
            Iterator it = inputDO.getRows("Task_Input");
            while (it.hasNext()) {
                Row inputRow = (Row) it.next();
                try {
                    arm(inputRow);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Could not put Task_Input " + inputRow.get("INSTANCE_ID") + " on the timer", e);
                }
            }
        }
        logger.log(Level.INFO, "Task engine started with {0} task(s) on the timer", armedTasks.size());
    }

    /**
     * Schedules the task named taskName (TaskEngine_Task) on the schedule named scheduleName: the
     * Task_Input row of taskInput gets TASK_ID, SCHEDULE_ID and ADMIN_STATUS enabled and is
     * added, a Scheduled_Task row with the transaction time is added when missing, and the task
     * goes on the timer. Returns taskInput with those values (and the new INSTANCE_ID) set.
     */
    public DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInput, int priority, int retryHandler, int transactionTime,
            String threadPool) throws Exception
    {
        Row scheduleRow = getFirstRow("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        if (scheduleRow == null) {
            throw new DataAccessException("No schedule named " + scheduleName);
        }
        Row taskRow = getFirstRow("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
        if (taskRow == null) {
            throw new DataAccessException("No task named " + taskName);
        }
        Long scheduleId = scheduleRow.getLong("SCHEDULE_ID");
        Long taskId = taskRow.getLong("TASK_ID");

        Row inputRow = taskInput.getFirstRow("Task_Input");
        inputRow.set("TASK_ID", taskId);
        inputRow.set("SCHEDULE_ID", scheduleId);
        inputRow.set("ADMIN_STATUS", ADMIN_STATUS_ENABLED);
        DataAccessUtil.getInstance().add(taskInput);

        if (getFirstRow("Scheduled_Task", getTaskCriteria("Scheduled_Task", scheduleId, taskId)) == null) {
            DataObject scheduledDO = DataAccessUtil.getInstance().constructDataObject();
            Row scheduledRow = new Row("Scheduled_Task");
            scheduledRow.set("SCHEDULE_ID", scheduleId);
            scheduledRow.set("TASK_ID", taskId);
            scheduledRow.set("ADMIN_STATUS", ADMIN_STATUS_ENABLED);
            scheduledRow.set("TRANSACTION_TIME", transactionTime);
            scheduledDO.addRow(scheduledRow);
            DataAccessUtil.getInstance().add(scheduledDO);
        }
        logger.log(Level.INFO, "Scheduled task {0} on schedule {1}", new Object[]{taskName, scheduleName});
        arm(inputRow);
        return taskInput;
    }

    /**
     * Sets the admin status of the task on the schedule: ADMIN_STATUS_ENABLED puts it back on the
     * timer, any other status takes it off.
     */
    public void setScheduledTaskAdminStatus(long scheduleId, long taskId, int adminStatus) throws Exception
    {
        for (String table : new String[]{"Task_Input", "Scheduled_Task"}) {
            UpdateQuery query = new UpdateQueryImpl(table);
            query.setUpdateColumn("ADMIN_STATUS", adminStatus);
            query.setCriteria(getTaskCriteria(table, scheduleId, taskId));
            DataAccessUtil.getInstance().update(query);
        }
        if (adminStatus == ADMIN_STATUS_ENABLED) {
            Row inputRow = getFirstRow("Task_Input", getTaskCriteria("Task_Input", scheduleId, taskId));
            if (inputRow != null) {
                arm(inputRow);
            }
        } else {
            ScheduledFuture<?> future = armedTasks.remove(scheduleId + ":" + taskId);
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    /**
     * Runs the task class now on a pool thread, in the caller's portal and as the caller's user,
     * with the given objects as its input. A class that cannot be made into a Task fails here.
     */
    public void forceExecuteTask(Object className, long priority, Object taskInput, Object retryHandler, Integer transactionTime,
            Map userObjects, String threadPool) throws Exception
    {
        final Task task = newTask(String.valueOf(className));
        final Map<String, Object> input = new HashMap<String, Object>();
        if (userObjects != null) {
            input.putAll(userObjects);
        }
        final Long helpdeskId = MDHThreadLocal.getHelpdesk();
        final Long userId = MDHThreadLocal.getUserId();
        final Credential credential = AuthUtil.getUserCredential();
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                AuthUtil.setUserCredential(credential);
                MDHThreadLocal.setUserId(userId);
                runTask(task, input, helpdeskId, null);
            }
        });
        logger.log(Level.INFO, "Task {0} started now", className);
    }

    /**
     * The same as forceExecuteTask.
     */
    public void executeAsynchronously(Object className, int priority, Object taskInput, Object retryHandler, int transactionTime, Map userObjects)
            throws Exception
    {
        forceExecuteTask(className, priority, taskInput, retryHandler, transactionTime, userObjects, null);
    }

    private void arm(Row inputRow) throws Exception
    {
        final Long instanceId = toLong(inputRow.get("INSTANCE_ID"));
        final Long scheduleId = toLong(inputRow.get("SCHEDULE_ID"));
        final Long taskId = toLong(inputRow.get("TASK_ID"));
        final String key = scheduleId + ":" + taskId;
        if (armedTasks.containsKey(key)) {
            return;
        }
        Row taskRow = getFirstRow("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
        if (taskRow == null) {
            logger.log(Level.SEVERE, "Task_Input {0} names the unknown task {1}", new Object[]{instanceId, taskId});
            return;
        }
        final String className = taskRow.getString("CLASS_NAME");
        final Map<String, Object> input = new HashMap<String, Object>();
        for (Object column : inputRow.getColumns()) {
            input.put(String.valueOf(column), inputRow.get(column));
        }
        long now = System.currentTimeMillis();
        Row periodicRow = getFirstRow("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        ScheduledFuture<?> future;
        if (periodicRow != null) {
            long period = TimeUnit.valueOf(String.valueOf(periodicRow.get("UNIT_OF_TIME")).toUpperCase()).toMillis(toLong(periodicRow.get("TIME_PERIOD")));
            Long startTime = toMillis(periodicRow.get("START_DATE"));
            long delay;
            if (startTime == null) {
                delay = period;
            } else if (startTime > now) {
                delay = startTime - now;
            } else {
                delay = period - ((now - startTime) % period);
            }
            future = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run()
                {
                    runTask(className, input, instanceId);
                }
            }, delay, period, TimeUnit.MILLISECONDS);
        } else {
            Long runTime = toMillis(inputRow.get("SCHEDULE_TIME"));
            long delay = runTime != null && runTime > now ? runTime - now : 0;
            future = executor.schedule(new Runnable() {
                @Override
                public void run()
                {
                    runTask(className, input, instanceId);
                    armedTasks.remove(key);
                    try {
                        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Could not remove the Task_Input row of one-time task " + className, e);
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        armedTasks.put(key, future);
    }

    /**
     * One scheduled run: the start time is written to Task_Input, then the task runs in the portal.
     */
    private void runTask(String className, Map<String, Object> input, Long instanceId)
    {
        try {
            UpdateQuery query = new UpdateQueryImpl("Task_Input");
            query.setUpdateColumn("EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis()));
            query.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().update(query);
            runTask(newTask(className), new HashMap<String, Object>(input), null, className);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Scheduled task " + className + " could not run", t);
        }
    }

    private void runTask(Task task, Map<String, Object> input, Long helpdeskId, String className)
    {
        try {
            MDHThreadLocal.setHelpdeskId(helpdeskId != null ? helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId());
            task.executeTask(input);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Task " + (className != null ? className : task.getClass().getName()) + " failed", t);
        } finally {
            MDHThreadLocal.remove();
            AuthUtil.flushCredentials();
        }
    }

    private Task newTask(String className) throws Exception
    {
        return Class.forName(className).asSubclass(Task.class).getDeclaredConstructor().newInstance();
    }

    private Criteria getTaskCriteria(String table, Long scheduleId, Long taskId)
    {
        Criteria criteria = new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        return criteria.and(new Criteria(Column.getColumn(table, "TASK_ID"), taskId, QueryConstants.EQUAL));
    }

    private Row getFirstRow(String table, Criteria criteria) throws Exception
    {
        DataObject dataObject = DataAccessUtil.getInstance().get(table, criteria);
        return dataObject.containsTable(table) ? dataObject.getFirstRow(table) : null;
    }

    private static Long toLong(Object value)
    {
        return value != null ? ((Number) value).longValue() : null;
    }

    private static Long toMillis(Object value)
    {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null;
    }
}
