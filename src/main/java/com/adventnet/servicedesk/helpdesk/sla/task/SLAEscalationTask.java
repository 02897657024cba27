/*
 * Runs one SLA escalation pass for the scheduler under the system user's credentials. It calls the
 * SLAEscalation steps in a fixed order and logs how long the pass took.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;

/**
 * The task of SLAEscalationTemplate, run by the scheduler on SLAEscalationSchedule: marks
 * requests overdue (SLA and first response), runs the escalation pipeline, escalates unpicked
 * group requests and marks OLA violations. It runs as the system user.
 */
public class SLAEscalationTask implements Task {

    private static Logger logger = Logger.getLogger(SLAEscalationTask.class.getName());

    public void executeTask(Map<String, Object> taskInput) throws Exception {
        long start = System.currentTimeMillis();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // These credentials are loaded before the try block, so a failure here skips both the
        // flush and the timing log.
        sdUtil.loadTechCredentials(sdUtil.getSystemUser(), "system");
        try {
            SLAEscalation slaEscalation = SLAEscalation.getInstance();
            slaEscalation.checkOverDueAndEscalations();
            slaEscalation.checkForUnpickedQueueRequest();
            slaEscalation.markOLAViolation();
        } finally {
            AuthUtil.flushCredentials();
            logger.log(Level.INFO, "SLA escalation task done in {0} ms", System.currentTimeMillis() - start);
        }
    }
}
