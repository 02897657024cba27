// Stand-in for the application server framework's bean lookup.
package com.adventnet.mfw.bean;

import com.adventnet.taskengine.Scheduler;

public class BeanUtil
{
    /**
     * The server bean of the given name. The only bean here is "Scheduler", the task engine.
     */
    public static Object lookup(String beanName) throws Exception
    {
        if ("Scheduler".equals(beanName)) {
            return Scheduler.getInstance();
        }
        throw new Exception("No bean named " + beanName);
    }
}
