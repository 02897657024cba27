/*
 * Dispatches queued external-integration actions by their "service" value. Only "msTeams" is run:
 * its action name, service and user ids and post object are passed to MicrosoftTeamsHandler. Any
 * other service is logged at INFO level and the job ends without an exception.
 */
package com.calvodex.servicedesk.jobs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;

/**
 * Runs a queued action of an external integration (JobExecutorEnum.EXTERNAL_ACTION_JOB,
 * EXECUTORTYPE "external_integration"). "service" names the integration: for "msTeams" the job
 * carries "actionName", "serviceID", "userID" and "postObj", and the action is run through the
 * Teams handler (e.g. a chat message queued by MicrosoftTeamsHandler.sendChatMessage). The
 * start-up actions of services that are not part of this program (plugin, pdf, zohotelephony)
 * have nothing to run here.
 */
public class ExternalActionJobExecutor implements JobExecutor {
    private static Logger logger = Logger.getLogger(ExternalActionJobExecutor.class.getName());

    public void execute(JobInput jobInput, JobInputObjectStore objectStore) throws Exception {
        JSONObject input = jobInput.getInputJSON();
        String service = input.optString("service");
        if ("msTeams".equals(service)) {
            // isNull is true for a missing key and for JSON null, so either id may reach the
            // handler as null. actionName and postObj are required, and their absence throws out
            // of execute.
            Long userID = input.isNull("userID") ? null : input.getLong("userID");
            Long serviceID = input.isNull("serviceID") ? null : input.getLong("serviceID");
            MicrosoftTeamsHandler.getInstance().executeTeamsAction(input.getString("actionName"), serviceID, userID, input.getJSONObject("postObj"));
        } else {
            logger.log(Level.INFO, "No external action {0} of service {1} runs in this program", new Object[]{input.optString("action"), service});
        }
    }
}
