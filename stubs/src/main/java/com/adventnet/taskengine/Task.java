// Stand-in for the task engine's interface of a task class.
package com.adventnet.taskengine;

import java.util.Map;

/**
 * A task the scheduler runs, named by its class (TaskEngine_Task.CLASS_NAME). The class needs a
 * public no-argument constructor; each run gets a new instance. On a scheduled run the input
 * holds the columns of the task's Task_Input row (TASK_ID, SCHEDULE_ID, INSTANCE_ID...); on a
 * run asked for now it holds the objects the caller passed (empty when none).
 */
public interface Task
{
    void executeTask(Map<String, Object> taskInput) throws Exception;
}
