/*
 * Runs Site24x7 automation actions from a service desk request menu, and lists the request's
 * assets that map to Site24x7 server monitors. execute branches on the "action" field. fetchAssets
 * matches asset IP addresses to monitor IPs. executeMenuAction first rejects any submitted monitor
 * ID that is not among the monitors whose IP is tied to the work order, then calls
 * checkAndExecuteMenuAction. That method records an INITIATED menu status through Site24x7API and
 * calls executeSite24x7Action to trigger the automation, using a thirdparty id built from the
 * status record. It then turns the outcome into a result message and, in some cases, an ADD_NOTE
 * operation. Under an MSP license it switches the thread's account to the work order's account and
 * restores the previous account in finally.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site24x7Integration extends DefaultActionInterface {
    
    private static final Logger LOGGER = Logger.getLogger(Site24x7Integration.class.getName());
    
    @Override
    public JSONObject   execute(ExecutorData data) throws Exception {
        
        JSONObject resultJson = new JSONObject();
        // Collected across the branches and written to "result" only when set, so results returned
        // by the helper methods keep their own "result" value.
        String resultMessage = null;
        try {
            JSONObject htmlDataJson = data.getHtmlDataJson();
            HashMap additionalProps = data.getAdditionalProps(); // It has user id and menu id.
            JSONObject requestDetailsJson = data.getDataJSON();
            
            String action  = null;
            
            if (htmlDataJson.has("action")) {
                // The cast throws if "action" is not a string; the outer catch turns that into a
                // failure response.
                action = (String) htmlDataJson.get("action"); // executeMenuAction | fetchAssets
                
                if (action.equals("executeMenuAction")) {

                    //Re-verify client-submitted monitors against the monitors associated with the request before executing the action
                    //user can still tamper request, so validate server side

                    JSONArray requestedMonitors = htmlDataJson.optJSONArray("assetSelectedID");

                    // With no submitted monitors (null or empty array), the ownership check is
                    // skipped and the request goes straight to checkAndExecuteMenuAction.
                    if (requestedMonitors != null && requestedMonitors.length() > 0) {

                        //fetch list of monitor ids associated with the wo requested (calls site24x7)
                        JSONArray authorizedMonitors = getDestinationMonitors(requestDetailsJson, htmlDataJson);

                        List<String> authorizedMonitorList = new ArrayList<>();

                        // String.valueOf turns each monitor id, number or string, into text, so a
                        // numeric id 123 compares equal to the submitted "123".
                        for (int i = 0; i < authorizedMonitors.length(); i++) {
                            authorizedMonitorList.add(String.valueOf(authorizedMonitors.get(i)));
                        }

                        for (int i = 0; i < requestedMonitors.length(); i++){
                            String requestedMonitorId = requestedMonitors.getString(i);

                            // A single unknown monitor id rejects the whole request; none of the
                            // submitted monitors are acted on.
                            if(!authorizedMonitorList.contains(requestedMonitorId)){
                                LOGGER.log(Level.WARNING, "SITE24X7_ACTION_INOVKED : Blocked executeMenuAction - submitted monitor {0} is not associated with WORKORDERID {1}", new Object[]{requestedMonitorId, htmlDataJson.opt("WORKORDERID")});

                                resultJson.put("result", "failure");
                                resultJson.put("message", "You are not authorized to perform this action.");
                                return resultJson;
                            }
                        }

                    }

                    resultJson = checkAndExecuteMenuAction(additionalProps, htmlDataJson, requestDetailsJson);
                } else if (action.equals("fetchAssets")) {
                    resultJson = fetchAssets(additionalProps, htmlDataJson, requestDetailsJson);
                } else {
                    resultMessage = "Unknown action";
                    // In this class "message" carries only success or failure, while the readable
                    // explanation goes into "result" at the end of execute.
                    resultJson.put("message", "failure");
                }
            } else {
                resultMessage = "Action is null";
                resultJson.put("message", "failure");
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMessage = "Exception while trying to invoke Site24x7 automation action";
            resultJson.put("message", "failure");
        }
        
        if (resultMessage != null) {
            resultJson.put("result", resultMessage);
        }
        LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration : Result json to return : {0}", resultJson);
        
        return resultJson;
    }
    
    private JSONObject fetchAssets(HashMap additionalProps, JSONObject htmlDataJson, JSONObject requestDetailsJson) {
        JSONObject jsonToReturn = new JSONObject();
        JSONArray assetList = new JSONArray();
        try {

            Long menuId = Long.parseLong(additionalProps.get("MENUID").toString());
            JSONObject menuDetailsJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
            // The internal name is expected as "site24x7_action_<id>", so "site24x7_action_42"
            // yields "42". A name without that prefix leaves no element at index 1, and the
            // resulting exception is caught as a failure.
            String actionId = menuDetailsJson.getString("INTERNAL_NAME").split("site24x7_action_")[1];
            
            Long workOrderId = htmlDataJson.getLong("WORKORDERID");
            ArrayList associatedAssetDetailsList = Site24x7API.Site24x7APIUtil.getAssociatedAssetDetails(workOrderId);
            
            Boolean isServerAction = Site24x7API.isServerAction(actionId);
            // For non-server actions no matching is done, so the response is success with an empty
            // assetList.
            if (isServerAction) {
                JSONArray serverListFromSite24x7 = Site24x7API.getServerMonitorList();
                
                // Compares every asset with every monitor. An asset is added once for each monitor
                // whose IP is in its ipList, so the same asset can appear more than once.
                for (int i = 0; i < associatedAssetDetailsList.size(); i++) {
                    HashMap assetDetails = (HashMap) associatedAssetDetailsList.get(i);
                    
                    ArrayList ipList = (ArrayList) assetDetails.get("ipList");
                    
                    for (int j = 0; j < serverListFromSite24x7.length(); j++) {
                        JSONObject monitorDetails = (JSONObject) serverListFromSite24x7.get(j);
                        Object monitorId = monitorDetails.get("id");
                        
                        // Monitors without an ip key can never match an asset and are skipped.
                        if (monitorDetails.has("ip")) { // ip key may be absent
                            String ipAddress = monitorDetails.getString("ip");
                            
                            if (ipList.indexOf(ipAddress) != -1) {
                                assetDetails.put("site24x7MonitorId", monitorId);
                                assetList.put(assetDetails);
                            }
                        }
                    }
                }
                
            }
            // menuDetails and assetList are added after the FINE log, so that log line shows only
            // the status.
            jsonToReturn.put("message", "success");
            
            LOGGER.log(Level.FINE, "SITE24X7_ACTION_INOVKED : fetchAssets : jsonToReturn : {0}", jsonToReturn);
            
            jsonToReturn.put("menuDetails", menuDetailsJson);
            jsonToReturn.put("assetList", assetList);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SITE24X7_ACTION_INOVKED : Exception :");
            e.printStackTrace();
            // On failure the response carries only the status, with no menuDetails or assetList.
            jsonToReturn.put("message", "failure");
        }
        
        return jsonToReturn;
    }
    
    private JSONObject checkAndExecuteMenuAction(HashMap additionalProps, JSONObject htmlDataJson, JSONObject requestDetailsJson) {
        JSONObject resultJson = null;
        
        String resultMessage = null;
        Long woId;
        Long userId;
        // Keeps the thread's account from before the switch so finally can restore it; stays null
        // without an MSP license, so finally then does nothing.
        Long accountIdInThread = null; // used in case of msp
        try {
            woId = htmlDataJson.getLong("WORKORDERID");
            // The cast expects USERID to already be stored as a Long.
            userId = (Long) additionalProps.get("USERID");
            Long menuId = Long.parseLong(additionalProps.get("MENUID").toString());
            SDResourceBundle bnd = new SDResourceBundle(userId);
            Boolean addNotes = true;
            
            JSONObject menuDetailsJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
            
            if (ServiceDeskUtil.isMSPLicense()) {
                accountIdInThread = AccountThreadLocal.getAccountId();

                //validate org
                Long woAccId = MSPFactory.getMSPDeskUtil().getWOAccountId(woId);

                // A menu tied to an account may act only on work orders of that account; menus
                // without accountid are allowed for any account.
                if(menuDetailsJson.has("accountid") && !woAccId.equals(menuDetailsJson.getLong("accountid"))) {
                    resultJson = new JSONObject();
                    resultMessage = "This action is not allowed";
                    resultJson.put("message", "failure");

                    resultJson.put("result", resultMessage);
                    return resultJson;
                }

                // From here on the Site24x7API calls run under the work order's account until
                // finally restores the saved one.
                AccountThreadLocal.setAccountId(woAccId);
            }

            JSONObject addMenuStatusJson = new JSONObject();
            // THIRDPARTY_APP_ID and NAME are both needed, for the status record here and for
            // action_id and action_name in executeSite24x7Action.
            if (additionalProps != null && menuDetailsJson.has("THIRDPARTY_APP_ID") && menuDetailsJson.has("NAME")) {
                String actionName = (String) menuDetailsJson.get("NAME");
                
                addMenuStatusJson.put("actionId", menuDetailsJson.get("THIRDPARTY_APP_ID"));
                addMenuStatusJson.put("actionName", actionName);
                addMenuStatusJson.put("workOrderId", woId);
                addMenuStatusJson.put("userId", userId);
                addMenuStatusJson.put("actionStatus", Site24x7API.SDPMenuActionStatus.INITIATED.getStatus());
                // This local start time is sent with the status record; executeSite24x7Action
                // reads actionStartTime back from the status response instead.
                addMenuStatusJson.put("actionStartTime", System.currentTimeMillis());
                
                JSONObject addMenuStatusResponse = Site24x7API.SDPMenuAPI.ADD_MENU_STATUS.getResponse(addMenuStatusJson);
                LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : addMenuStatusResponse : {0}", addMenuStatusResponse);
                
                JSONObject menuStatusDetails = (JSONObject) addMenuStatusResponse.get("menuStatusDetails");
                Long woToActionId = menuStatusDetails.getLong("woToActionId");
                
                // When the status call reports inProgress, the automation is still triggered but
                // its response is ignored; the reply reports IN_PROGRESS, and because addNotes
                // stays true a note is added.
                if (addMenuStatusResponse.has("inProgress")) { // action is already initiated in sdp
                    resultJson = new JSONObject();
                    resultMessage = Site24x7API.SDPMenuActionStatus.IN_PROGRESS.getMessage(actionName, woToActionId.toString(), bnd);

                    resultJson.put("message", "success");
                    resultJson.put("reason", "IN_PROGRESS");

                    LOGGER.log(Level.FINE, "SITE24X7_ACTION_INOVKED : Action already initiated");

                    executeSite24x7Action(addMenuStatusResponse, additionalProps, requestDetailsJson, htmlDataJson, menuDetailsJson);
                    
                } else if (addMenuStatusResponse.has("menuStatusDetails")) { // if menu details added successfully
                    
                    resultJson = executeSite24x7Action(addMenuStatusResponse, additionalProps, requestDetailsJson, htmlDataJson, menuDetailsJson);
                    
                    // A test_action_time key in Site24x7's response means the automation was
                    // triggered; success replies clear addNotes, so only the other outcomes add a
                    // note.
                    if (resultJson.has("test_action_time")) { // site24x7 triggered this action successfully
                        resultMessage = Site24x7API.SDPMenuActionStatus.INITIATED.getMessage(actionName, woToActionId.toString(), bnd);

                        resultJson.put("message", "success");
                        resultJson.put("reason", "INITIATED");

                        addNotes = false;
                    } else if (resultJson.has("message") && resultJson.get("message").toString().contains(Site24x7API.SDPMenuActionStatus.IN_PROGRESS.getResponseMessage())) {
                        resultMessage = Site24x7API.SDPMenuActionStatus.IN_PROGRESS.getMessage(actionName, woToActionId.toString(), bnd);

                        resultJson.put("message", "success");
                        resultJson.put("reason", "IN_PROGRESS");

                        addNotes = false;
                    } else { // failed
                        resultMessage = Site24x7API.SDPMenuActionStatus.FAILED.getMessage(actionName, woToActionId.toString(), bnd);
                        resultJson.put("message", "failure");
                    }
                    
                } else {
                    resultMessage = Site24x7API.SDPMenuActionStatus.FAILED.getMessage(actionName, woToActionId.toString(), bnd);
                    resultJson.put("message", "failure");
                }
                
            } else {
                resultJson = new JSONObject();
                resultMessage = "Missing one of the following parameters needed for executing automation : action_id|action_name|destination_monitors";
                resultJson.put("message", "failure");
            }
            
            // The note text is the same resultMessage that is returned in "result".
            if (addNotes) {
                resultJson.put("operation", getOperationJsonArray(resultMessage));
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SITE24X7_ACTION_INOVKED : Exception : ");
            e.printStackTrace();
            
            resultMessage = "Exception while trying to invoke Site24x7 automation action";
            resultJson.put("message", "failure");
        } finally {
            // Runs on every exit, including the early account-mismatch return, so the thread never
            // keeps the work order's account after this call.
            if (accountIdInThread != null) {
                AccountThreadLocal.setAccountId(accountIdInThread);
            }
        }
        
        // "result" is set from resultMessage on every path that reaches here.
        resultJson.put("result", resultMessage);
        LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Result json to return : {0}", resultJson);
        
        return resultJson;
    }
    
    /**
     * Builds [{"OPERATIONNAME":"ADD_NOTE","INPUT_DATA":[{"notes":{"notestext":message}}]}].
     * Objects are added to the arrays before they are filled, which works because each array holds
     * a reference to the same object.
     */
    private JSONArray getOperationJsonArray(String message) {
        JSONObject operationJson = new JSONObject();
        JSONArray operationArr = new JSONArray();
        JSONArray inputArr = new JSONArray();
        JSONObject notesJson = new JSONObject();
        JSONObject notesDetails = new JSONObject();
        
        notesDetails.put("notestext", message);
        
        operationArr.put(operationJson);
        operationJson.put("INPUT_DATA", inputArr);
        operationJson.put("OPERATIONNAME", "ADD_NOTE");
        
        inputArr.put(notesJson);
        notesJson.put("notes", notesDetails);
        
        return operationArr;
    }
    
    /**
     * Returns the id of each Site24x7 server monitor whose ip is among the IP addresses tied to
     * the work order; monitors without an ip are left out. execute uses this list to check
     * submitted monitor ids.
     */
    private JSONArray getDestinationMonitors(JSONObject requestDetailsJson, JSONObject htmlDataJson) {
        Long workOrderId = htmlDataJson.getLong("WORKORDERID");
        
        JSONArray destinationMonitors = new JSONArray();
        
        JSONArray site24x7MonitorsList = Site24x7API.getServerMonitorList(); // server monitors fetched from site24x7
        ArrayList ipAddressList = Site24x7API.getIpAddressAssociated(workOrderId);
        
        //  compare the ip list; if matches then put into destinationMonitors json arr.
        for (int i = 0; i < site24x7MonitorsList.length(); i++) {
            JSONObject monitorDetails = (JSONObject) site24x7MonitorsList.get(i);
            Object monitorId = monitorDetails.get("id");
            
            if (monitorDetails.has("ip")) {
                String ipAddress = monitorDetails.getString("ip");
                if (ipAddressList.indexOf(ipAddress) != -1) {
                    destinationMonitors.put(monitorId);
                }
            }
        }
        
        return destinationMonitors;
    }
    
    /**
     * Builds the automation request and returns Site24x7API's response unchanged; callers check it
     * for test_action_time or an in-progress message.
     */
    private JSONObject executeSite24x7Action(JSONObject addMenuStatusResponse, HashMap additionalProps, JSONObject requestDetailsJson, JSONObject htmlDataJson, JSONObject menuDetailsJson) {
        JSONObject resultJson = null;
        
        JSONObject executeAutomationJson = new JSONObject();
        
        JSONObject menuStatusDetails = (JSONObject) addMenuStatusResponse.get("menuStatusDetails");
        
        // get throws when assetSelectedID is absent; the caller's catch turns that into a failure.
        JSONArray destinationMonitors = (JSONArray) htmlDataJson.get("assetSelectedID");
        
        Long woToActionId = menuStatusDetails.getLong("woToActionId");
        Long actionStartTime = menuStatusDetails.getLong("actionStartTime");
        
        JSONObject thirdpartyDetails = new JSONObject();
        // Joins the status record's id and start time with a hyphen, e.g. 17 and 5000 give
        // "17-5000", linking the Site24x7 run to that record.
        thirdpartyDetails.put("thirdparty_id", woToActionId + "-" + actionStartTime);
        thirdpartyDetails.put("thirdparty_name", "SDP");
        executeAutomationJson.put("thirdparty_details", thirdpartyDetails);
        
        executeAutomationJson.put("action_id", menuDetailsJson.get("THIRDPARTY_APP_ID"));
        executeAutomationJson.put("action_name", menuDetailsJson.get("NAME"));
        // When the array is empty, destination_monitors is left out of the request entirely.
        if (destinationMonitors.length() > 0) {
            executeAutomationJson.put("destination_monitors", destinationMonitors);
        }
        
        resultJson = Site24x7API.executeITAutomation(executeAutomationJson);
        LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : output after executing automation : resultJson : {0}", resultJson);
        
        return resultJson;
    }
}
