/*
 * Exposes, through one eagerly created instance, whether this server is the primary node, as
 * LoadbalancerUtil answers it.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

/**
 * The load balancing state as the application framework's services see it.
 */
public class AELoadbalancerUtil {

    private static AELoadbalancerUtil util = new AELoadbalancerUtil();

    private AELoadbalancerUtil() {
    }

    public static AELoadbalancerUtil getInstance() {
        return util;
    }

    public boolean isPrimary() {
        return LoadbalancerUtil.getInstance().isPrimary();
    }
}
