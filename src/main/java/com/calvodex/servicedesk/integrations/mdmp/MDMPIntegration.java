/*
 * Action-plugin entry point for MDM requests. It reads mdmAction from the submitted HTML data and
 * has MDMActionAuthorizer approve it for the menu that sent it. It then reports the MDM server and
 * key status and forwards the request through MDMSDPUtil when the server is running.
 * handleMDMRequest does the forwarding step.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMPIntegration extends DefaultActionInterface{

    private static final Logger LOGGER = Logger.getLogger(MDMPIntegration.class.getName());

    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        LOGGER.log(Level.FINE, "Inside MDMPIntegration");
        JSONObject dataJson = data.getHtmlDataJson();
        // With org.json, getString throws when mdmAction is absent, and nothing in execute catches
        // it, so the exception reaches the caller.
        String mdmAction = dataJson.getString("mdmAction");
        if (mdmAction != null) {
            // Authorization comes before any MDMSDPUtil call, so a denied request returns only
            // result and message, with no status fields.
            if (!MDMActionAuthorizer.isRequestAuthorized(data, dataJson, mdmAction)) {
                LOGGER.log(Level.WARNING,
                        "Blocked MDM action ''{0}'' not permitted for MENUID ''{1}''",
                        new Object[]{mdmAction,
                                data.getAdditionalProps() != null ? data.getAdditionalProps().get("MENUID") : null});
                resultJson.put("result", "failure");
                resultJson.put("message", "You are not authorized to perform this action.");
                return resultJson;
            }
            boolean isMDMServerRunning = MDMSDPUtil.getInstance().isMDMServerRunning();
            boolean isMDMKeyValid = MDMSDPUtil.getInstance().isMDMKeyValid(); 
            JSONObject mdmCompatibleJSON = MDMSDPUtil.getInstance().getMDMActionCompatibleParams(dataJson);
            // The two statuses and the compatible parameters are returned even when the server is
            // down; only mdmResponseJSON depends on isMDMServerRunning.
            resultJson.put("mdmp_connection_status", isMDMServerRunning);
            resultJson.put("mdmp_key_status",isMDMKeyValid);
            resultJson.put("mdmp_compatible_json", mdmCompatibleJSON);
            if (isMDMServerRunning) {
                JSONObject mdmResponseJSON = handleMDMRequest(dataJson);
                resultJson.put("mdmResponseJSON", mdmResponseJSON);
            }
        }
        return resultJson;
    }

    public JSONObject handleMDMRequest(JSONObject dataJSON) throws Exception {
        // Defaults to -1 when mdmAPIType is absent, which can happen for the connection check
        // because it skips the authorizer's type match.
        int mapAPIType = dataJSON.optInt("mdmAPIType",-1);
        String mdmIdentifier = dataJSON.optString("mdmIdentifier");
        JSONObject mdmAPIParams = dataJSON.optJSONObject("mdmAPIParams");
        MDMSDPUtil instance = MDMSDPUtil.getInstance();
        // Under an MSP license the account context is set from the request data before requestMDM
        // runs.
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            instance.handleAccountForRequest(dataJSON);
        }
        JSONObject mdmResponseJSON = instance.requestMDM(mdmIdentifier, mdmAPIParams, mapAPIType);
        return mdmResponseJSON;
    }
    
}
