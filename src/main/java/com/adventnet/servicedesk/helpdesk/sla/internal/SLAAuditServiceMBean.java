/*
 * Management interface of the SLA service. create receives the service's DataObject and may throw;
 * the other life-cycle calls take no arguments.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.persistence.DataObject;

/**
 * Life cycle of the SLA start-up service: create, then start when the server starts; stop and
 * destroy when it stops.
 */
public interface SLAAuditServiceMBean {

    void create(DataObject serviceDO) throws Exception;

    void start();

    void stop();

    void destroy();
}
