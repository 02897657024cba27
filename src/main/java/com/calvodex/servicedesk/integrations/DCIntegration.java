/*
 * Lists configuration templates from the remote endpoint-management server, or deploys one
 * template to a single workstation or user tied to a service request, for a request menu action.
 * execute first checks the invoking menu with isRequestAuthorized, reads the connection settings
 * and build number, and then branches on the "action" field. "TemplateAction" validates the target
 * with isInputPayloadValid, resolves domain and OS through database lookups and DCAPIChannel
 * calls, records an ExternalTask with ExternalTaskDetails rows, calls deployConfig and links the
 * task to the work order. "gettemplate" checks the API key, the server connection and the build
 * number before fetching templates through getResponseFromDC and collecting the request's assets
 * and the requester's login. Results return as a JSONObject whose "sdp_status" key, when set,
 * carries the outcome.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides execute from DefaultActionInterface; the private helpers below exist only to serve
 * execute, and addTaskDetails is the one public static helper.
 */
public class DCIntegration extends DefaultActionInterface {

    /**
     * Shared instance handed out by getInstance; it stays null until the first call.
     */
    private static DCIntegration dcIntegration = null;
    private static Logger logger = Logger.getLogger(DCIntegration.class.getName());

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DCIntegration getInstance() {
        if (dcIntegration == null) {
            dcIntegration = new DCIntegration();
        }
        return dcIntegration;
    }

    /**
     * execute returns a JSON reply rather than throwing for most failures; only the authorization
     * check, the "action" lookup and the TemplateAction field reads sit outside its try blocks and
     * can propagate exceptions.
     */
    @Override
    public org.json.JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = data.getHtmlDataJson();
        Long userId =  ServiceDeskUtil.getInstance().getUserId();
        // The message is resolved for the current user's locale up front because both the
        // authorization failure and the invalid-payload failure below reply with this same text.
        String authErrorMessage = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.common.operation.autherror");
        // Authorization runs before "action" is read, so a call from any menu other than the
        // expected one gets only the failure reply.
        if (!isRequestAuthorized(data)) {
            resultJson.put("result", "failure");
            resultJson.put("message", authErrorMessage);
            return resultJson;
        }
        // getString throws JSONException when "action" is absent; because this line is outside
        // every try, that exception leaves execute. An action matching neither branch returns an
        // empty object.
        String action = dataJson.getString("action");
        String licenseType = null;
        Properties URLProp= new Properties();
        Long requestId = null;
        int compatablity = 0;
        // isAdmin only selects the admin_* variant of each gettemplate failure status.
        boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        // A failure here is only logged: licenseType stays null and compatablity stays 0, so
        // gettemplate later skips assets and, unless the key or server check fires first, reports
        // the incompatible status.
        try {
            licenseType = ServiceDeskUtil.getInstance().getLicenseType();
            JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
            URLProp.put("protocol", dcAppJSON.get("protocol").toString());
            URLProp.put("hostName", dcAppJSON.get("server").toString());
            URLProp.put("port", dcAppJSON.get("port").toString());
            compatablity = UEMMetaDataUtil.getBuildNumber();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting the Basic details " + e);
        }

        if (action.equalsIgnoreCase("TemplateAction")) {
            // These reads are outside the inner try, so a missing field throws out of execute.
            // templateid goes through String.valueOf so a numeric or string value is accepted.
            String userNameforDC = dataJson.getString("userName");
            String workstationNameforDC = dataJson.getString("workstation");
            String templateid = String.valueOf(dataJson.get("templateid"));
            String template = dataJson.getString("template");
            String isClosed = dataJson.getString("isclose");
            requestId = dataJson.getLong("requestId");
            String domainName = null;
            String osname = null;
            try {
                String installationstatus = null;
                // Rejects payloads that name both or neither target, or whose target does not
                // belong to this request, before any server call or database write happens.
                if (!isInputPayloadValid(workstationNameforDC, userNameforDC, requestId)) {
                    resultJson.put("result", "failure");
                    resultJson.put("message", authErrorMessage);
                    return resultJson;
                }
                if (workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) {

                    // Loads the workstation's SystemInfo row together with its domain rows,
                    // matched on WORKSTATIONNAME, to find its locally recorded domain.
                    SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
                    sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
                    sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
                    sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 2));
                    sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 2));
                    sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 0, false));
                    DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);

                    // When no SystemInfo row matches, domainName stays null for the first server
                    // lookup.
                    Row systemInfoRow = domainObject.getRow("SystemInfo");
                    if (systemInfoRow != null) {
                        domainName = (String) systemInfoRow.get("DOMAINNAME");
                    }
                    // First lookup uses the full workstation name and local domain; the server
                    // reply must contain message_response.computers, otherwise the getJSONObject
                    // or getJSONArray calls throw into the outer catch.
                    String response = DCAPIChannel.getInstance().getComputerStatus(domainName, workstationNameforDC, DCBundlingUtil.getDCAPIKey());
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    // On a hit, the server's domain and OS replace the local ones, and any DNS
                    // suffix is cut for the deployment target: "PC01.corp.local" becomes "pc01". A
                    // name without a dot, or with one only at position 0, keeps its case.
                    if (responseArray.length() > 0) {
                        JSONObject value = responseArray.getJSONObject(0);
                        installationstatus = String.valueOf(value.get("installation_status"));
                        domainName=value.getString("domain_netbios_name");
                        osname=value.getString("os_name");
                        int index = workstationNameforDC.toLowerCase().indexOf(".");
                        if (index > 0) {
                            workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
                        }
                    } else {
                        // With no local domain, "-" is sent as the domain filter instead of null.
                        if(domainName==null){
                            domainName="-";
                        }
                        //strip the domain suffix from the workstation name and look it up by domain
                        int index = workstationNameforDC.toLowerCase().indexOf(".");
                        if (index > 0) {
                            workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
                        }
                        // Second lookup by domain; if it also returns no computers, the reply is
                        // "computernotavailable" and no task row is created.
                        response = DCAPIChannel.getInstance().getComputerStatusfromdomain(domainName, workstationNameforDC, DCBundlingUtil.getDCAPIKey());
                        responsefromDC = new JSONObject(response);
                        responseJSON = responsefromDC.getJSONObject("message_response");
                        responseArray = responseJSON.getJSONArray("computers");
                        if (responseArray.length() > 0) {
                            JSONObject value = responseArray.getJSONObject(0);
                            domainName=value.getString("domain_netbios_name");
                            installationstatus = String.valueOf(value.get("installation_status"));
                            osname=value.getString("os_name");
                        } else {
                            resultJson.put("sdp_status", "computernotavailable");
                            return resultJson;
                        }
                    }
                }
                // User target path: the domain comes from the request requester's AaaLogin row,
                // overwriting any value from above; without a row it stays null.
                if (userNameforDC != null && !userNameforDC.equalsIgnoreCase("")) {

                    SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin"));
                    sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                    Long workOrderRequesterID = WorkOrderUtil.getInstance().getWorkOrderRequesterID(requestId);
                    sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), workOrderRequesterID, 0, false));
                    DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);

                    Row aaaLoginRow = domainObject.getRow("AaaLogin");
                    if (aaaLoginRow != null) {

                        domainName=(String)aaaLoginRow.get("DOMAINNAME");
                    }
                    // checkDomain asks the server for computers in that domain; a non-empty list
                    // marks the domain as present. A null reply from checkDomain makes this parse
                    // throw into the outer catch.
                    String response=checkDomain(domainName);
                    JSONObject responsefromDC=new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    if (responseArray.length()>0){
                        installationstatus = "domainexist";
                    }else{
                        installationstatus= "domainnotavailable";
                    }
                }
                // For a workstation target, the server status "23" maps to "computernotavailable"
                // and "21" to "agentnotinstalled"; any other status falls through to task
                // creation.
                if ((workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) && (installationstatus.equalsIgnoreCase("23") || installationstatus.equalsIgnoreCase("21"))) {
                       if(installationstatus.equalsIgnoreCase("23")) {
                            resultJson.put("sdp_status", "computernotavailable");
                            return resultJson;
                       }
                       else if(installationstatus.equalsIgnoreCase("21")) {
                            resultJson.put("sdp_status", "agentnotinstalled");
                            return resultJson;
                       }
                       else if(installationstatus.equalsIgnoreCase("domainnotavailable")) {
                            resultJson.put("sdp_status", "domainnotavailable");
                            return resultJson;
                       }
                       else{
                           return resultJson;
                       }
            }
                else if ((userNameforDC != null && !userNameforDC.equalsIgnoreCase("")) && !(installationstatus.equalsIgnoreCase("domainexist"))) {

                    if(installationstatus.equalsIgnoreCase("23")) {
                        resultJson.put("sdp_status", "computernotavailable");
                        return resultJson;
                    }
                    else if(installationstatus.equalsIgnoreCase("21")) {
                        resultJson.put("sdp_status", "agentnotinstalled");
                        return resultJson;
                    }
                    else if(installationstatus.equalsIgnoreCase("domainnotavailable")) {
                        resultJson.put("sdp_status", "domainnotavailable");
                        return resultJson;
                    }
                    else{
                        return resultJson;
                    }
                }
                // The ExternalTask row is saved on its own first; the detail rows below read
                // TASKID from externalRow after this add, so it must precede them.
                DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                Row externalRow = new Row("ExternalTask");
                externalRow.set("CREATEDTIME", System.currentTimeMillis());
                externalRow.set("CREATEDBY", userId);
                dataObject.addRow(externalRow);
                dataObject = ResourcesUtil.getInstance().add(dataObject);
                // These detail rows are attached to the returned object but are saved only by the
                // update after a successful deploy; on an errorMsg reply or an exception, only the
                // bare ExternalTask row remains stored.
                dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Template Name", template));
                dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Operation Type", "Deploy Configuration"));
                dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", "Deploy Configuration"));
                dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Type", "Deploy Configuration"));
                // Exactly one target kind is set, as isInputPayloadValid guaranteed earlier, so
                // the task records either users or workstations.
                if (userNameforDC != null && !userNameforDC.equalsIgnoreCase("")) {
                    dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Users", userNameforDC));
                } else {
                    dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", workstationNameforDC));
                }
                Row taskRow = dataObject.getRow("ExternalTask");
                Long taskId = (Long) dataObject.getFirstValue("ExternalTask", "TASKID");
                // Builds the deploy target list, e.g.
                // [{"domains":["CORP"],"filter":{"type":"computer","values":[{"value":"pc01","domain":"CORP"}]}}];
                // the user case uses type "user" and the user name as value.
                JSONObject responseJson = new JSONObject();
                JSONArray targetJSONarray = new JSONArray();       
                JSONArray valueJSONarray = new JSONArray();
                JSONObject filterJSONobject = new JSONObject();
                JSONObject valuesJSONobject = new JSONObject();
                JSONArray domainArray = new JSONArray();
                domainArray.put(domainName);
                responseJson.put("domains",domainArray);
                if (userNameforDC != null && !userNameforDC.equalsIgnoreCase("")) {
                    valuesJSONobject.put("value", userNameforDC);
                    filterJSONobject.put("type", "user");
                } else {
                    filterJSONobject.put("type", "computer");
                    valuesJSONobject.put("value", workstationNameforDC);
                }
                valuesJSONobject.put("domain", domainName);
                valueJSONarray.put(valuesJSONobject);
                filterJSONobject.put("values", valueJSONarray);
                responseJson.put("filter", filterJSONobject);
                targetJSONarray.put(responseJson);
                // Failures in this block are logged and reply with the "Exception" status. A null
                // reply from deployConfig throws on parsing and lands here.
                try {
                    String response=deployConfig(taskId,templateid,osname,targetJSONarray,workstationNameforDC);
                    JSONObject responseJSON = new JSONObject(response);
                    // A server-side errorMsg is HTML-encoded into sdp_status and ends the call
                    // before the work order is linked.
                    if (responseJSON.has("errorMsg")) {
                        resultJson.put("sdp_status",IAMEncoder.encodeHTML(responseJSON.getString("errorMsg")));
                        return resultJson;
                    }
                    // The status is set before the nested fields are read; if
                    // message_response.deploytemplate or its colln_id or config_status is missing,
                    // the catch below overwrites it with "Exception".
                    String responsefromDC = IAMEncoder.encodeHTML(responseJSON.getString("status"));
                    resultJson.put("sdp_status", responsefromDC);
                    JSONObject messageResponse = responseJSON.getJSONObject("message_response");
                    JSONObject deploytemplate = messageResponse.getJSONObject("deploytemplate");
                    String collid = String.valueOf(deploytemplate.get("colln_id"));
                    String configStatus = deploytemplate.getString("config_status");
                    // Links the task to the work order; IS_CLOSE is set only when the "isclose"
                    // field is "true" in any letter case, otherwise the column is left unset.
                    Row mapper = new Row("WorkOrderToExternalTasks");
                    mapper.set("WORKORDERID", requestId);
                    mapper.set("TASKID", taskRow.get("TASKID"));
                    if(isClosed!=null && isClosed.equalsIgnoreCase("true")){
                        mapper.set("IS_CLOSE",true);
                    }
                    dataObject.addRow(mapper);
                    // This single update saves the detail rows and the work-order link together.
                    ResourcesUtil.getInstance().update(dataObject);

                    // Collection ID and Status go into a fresh object because dataObject has
                    // already been written; these rows are added separately after the update.
                    DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                    Row detailsRow = addTaskDetails((Long) externalRow.get("TASKID"), "Collection ID", collid);
                    DO.addRow(detailsRow);
                    Row statusRow = addTaskDetails((Long) externalRow.get("TASKID"), "Status", configStatus);
                    DO.addRow(statusRow);
                    ResourcesUtil.getInstance().add(DO);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while deploying template configuration in desktop central" + e);
                    resultJson.put("sdp_status", "Exception");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while deploying template configuration" + e);
                resultJson.put("sdp_status", "Exception");
                return resultJson;
            }
        }
        else if (action.equalsIgnoreCase("gettemplate")) {
                try {
                requestId = dataJson.getLong("requestId");
                Long workOrderRequesterID = WorkOrderUtil.getInstance().getWorkOrderRequesterID(requestId);
                boolean isServerRunning=false;
                // Failures of the connection test or the API version call are swallowed, leaving
                // isServerRunning false so the reply becomes server_down unless the key check
                // already failed.
                try {
                    isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
                    DCAPIChannel.getDesktopCentralAPIVersion(compatablity);
                }catch (Exception e){
                    logger.log(Level.INFO,"catch");
                }
                String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
                // Only an explicit "false" from key validation counts as failure; a null result
                // passes on to the server check.
                if ((isValidAPIKey != null && isValidAPIKey.equals("false"))) {

                    if (isAdmin) {
                        resultJson.put("sdp_status", "admin_auth_failed");
                    }
                    else {
                        resultJson.put("sdp_status", "auth_failed");
                    }
                }
                else if(!isServerRunning){
                        if (isAdmin) {
                            resultJson.put("sdp_status", "admin_server_down");
                        }
                        else {
                            resultJson.put("sdp_status", "server_down");
                        }
                    }
                else if (compatablity < 100139){
                        if (isAdmin) {
                            resultJson.put("sdp_status", "admin_incompatiable");
                            }
                        else {
                            resultJson.put("sdp_status", "incompatiable");
                        }
                    }
                else{
                // The path embeds DCAPIChannel's shared API version field, the same one
                // checkDomain and deployConfig use.
                String servlet= "/api/"+ DCAPIChannel.desktopCentralAPIVersion+"/configuration/template";
                JSONObject json=getResponseFromDC(servlet,"gettemplate",DCBundlingUtil.getDCAPIKey());
                // A null reply, meaning the GET failed, or a reply with error_code leaves
                // resultJson empty with no sdp_status.
                if(json != null &&  !json.has("error_code")) {
                    JSONObject responseJson = json.getJSONObject("message_response");
                    JSONObject resultJs = responseJson.getJSONObject("template");
                    JSONObject resuljs = new JSONObject();
                    // Copies only object-valued entries, keeping Name, type, Desc and ostype;
                    // apostrophes in Name and Desc become %27, so "Bob's" becomes "Bob%27s".
                    Iterator<?> keys = resultJs.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (resultJs.get(key) instanceof JSONObject) {
                            JSONObject tempjson = resultJs.getJSONObject(key);
                            String desc = tempjson.getString("Desc");
                            desc = desc.replaceAll("'", "%27");
                            String type = tempjson.getString("type");
                            String name = tempjson.getString("Name");
                            name = name.replaceAll("'", "%27");
                            String ostype = tempjson.getString("ostype");
                            HashMap map = new HashMap();
                            map.put("Name", name);
                            map.put("type", type);
                            map.put("Desc", desc);
                            map.put("ostype", ostype);
                            resuljs.put(key, map);
                        }
                    }
                    String url = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
                    url = url + "/webclient#/uems/configuration/templates/";
                    JSONObject urljson = new JSONObject();
                    JSONObject citoWorkorderID = new JSONObject();
                    HashMap workstationmap = new HashMap();
                    // Associated assets are listed only for a known non-Standard license; a null
                    // licenseType skips them and "workstationnames" is an empty object.
                    if (licenseType != null && !licenseType.equalsIgnoreCase("Standard")) {
                        JSONArray assetList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(new Long(requestId));
                        int size = assetList.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject assetJSON = assetList.getJSONObject(i);
                            String workstationId = String.valueOf(assetJSON.get("id"));
                            String workstationName = assetJSON.getString("text");
                            // The OS name stays empty when the asset's name has no matching
                            // workstation id.
                            Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                            String osname = "";
                            if (workstationID != null) {
                                osname = CommonAssetUtil.getInstance().getOSName(workstationID);
                            }

                            workstationmap.put("workstationID", workstationId);
                            workstationmap.put("workstationName", workstationName);
                            workstationmap.put("osname", osname);
                            citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                        }
                    }
                    // Reads the requester's AaaLogin rows, combining the USER_ID match with a
                    // DOMAINNAME condition on "-" and sorting by DOMAINNAME; only the first
                    // returned row is used.
                    SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                    userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                    Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 1);
                    Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), workOrderRequesterID, 0, false);
                    domainCrit = domainCrit.and(searchCrit);
                    userQuery.setCriteria(domainCrit);
                    userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                    DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                    Row userNameRow = userDO.getRow("AaaLogin");
                    JSONObject userNameJson = new JSONObject();
                    // The usernames object is keyed by LOGIN_ID, so it holds zero or one entry.
                    if (userNameRow != null) {
                        HashMap<String, String> usernameMap = new HashMap<>();
                        String userName = (String) userNameRow.get("NAME");
                        Long userID = (Long) userNameRow.get("LOGIN_ID");
                        usernameMap.put("userName", userName);
                        usernameMap.put("userNameid", String.valueOf(userID));
                        userNameJson.put(String.valueOf(userID), usernameMap);
                    }
                    urljson.put("url", url);
                    resultJson.put("workstationnames", citoWorkorderID);
                    resultJson.put("templates", resuljs);
                    resultJson.put("url", urljson);
                    resultJson.put("usernames", userNameJson);
                }
            }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting template list from desktop central" + e);
            }
        }

        return resultJson;
    }

    /**
     * Issues a GET carrying the operation name and the fromSDP flag, with the API key as the
     * Authorization header; every exception is caught and turned into null, so callers must
     * null-check the result as gettemplate does.
     */
    private JSONObject getResponseFromDC(String servlet, String operation,String apiKey) throws IOException, JSONException {
        try {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("OPERATION_NAME", operation);
            parameters.put("fromSDP", "true");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", apiKey);
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            JSONObject response = (JSONObject) DCAPIChannel.getInstance().performHttpGet(servlet, headers, parameters);
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
            return null;
        }
    }

    /**
     * Posts to the computers endpoint with the domain appended verbatim to the query string, so a
     * null domain is sent as the text "null"; it returns the JSON reply as text, or null after
     * logging on any failure.
     */
    private String checkDomain(String domainName){
        try{
            String servletURL="/api/"+DCAPIChannel.desktopCentralAPIVersion+"/som/computers"+"?domainfilter="+domainName;
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("fromSDP", "true");
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            JSONObject response=(JSONObject)DCAPIChannel.getInstance().performHttpPost(servletURL,headers,parameters,null);
            return response.toString();
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Error while getting response from desktop central"+ex);
        }
        return null;
    }

    /**
     * Builds an unsaved ExternalTaskDetails row holding one name/value pair for a task; saving it
     * is the caller's job.
     */
    public static Row addTaskDetails(Long taskId, String paramName, String paramValue) throws Exception {
        Row details = new Row("ExternalTaskDetails");
        details.set("TASKID", taskId);
        details.set("PARAMNAME", paramName);
        details.set("PARAMVALUE", paramValue);
        return details;
    }

    /**
     * Sends the deployment request and returns the server's JSON as text, or null after logging
     * any failure; the callback path carries the task id, e.g. task 42 gives
     * "api/v3/DcServlet?taskId=42".
     */
    private String deployConfig(Long taskId,String templateid, String osname, JSONArray targetJSONarray, String workstationNameforDC){

        String callbackurl = "api/v3/DcServlet?taskId=" + taskId;
        String DCServlet="/api/"+ DCAPIChannel.desktopCentralAPIVersion +"/configuration/deploytemplate/1/";
        String targerstring=targetJSONarray.toString();

        try{
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("OPERATION_NAME", "deploytemplate");
            parameters.put("config_name", "SDP_CONFIG");
            parameters.put("fromSDP", "true");
            parameters.put("templateid", templateid);
            // The OS parameter is sent only for a workstation target; a user deployment omits it.
            if(workstationNameforDC!=null && !workstationNameforDC.equalsIgnoreCase("")){
                parameters.put("os", osname);
            }
            parameters.put("targets",targerstring);
            parameters.put("callbackurl", callbackurl);
            parameters.put("config_desc", "SDP Configuration template action");

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
            headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            JSONObject response=(JSONObject)DCAPIChannel.getInstance().performHttpPost(DCServlet,headers,parameters,null);
            return response.toString();
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Error while getting response from desktop central"+e);
        }
        return null;
    }

    /**
     * Accepts the call only when the additional properties carry a MENUID whose menu has
     * INTERNAL_NAME "dc_resolve_requests"; a missing map, id or menu gives false, while a
     * non-numeric MENUID makes Long.valueOf throw out of execute.
     */
    private boolean isRequestAuthorized(ExecutorData data) throws Exception {
        HashMap additionalProps = data.getAdditionalProps();
        Object menuIdValue = additionalProps != null ? additionalProps.get("MENUID") : null;
        if (menuIdValue == null) {
            return false;
        }

        Long menuId = Long.valueOf(menuIdValue.toString());
        JSONObject menuDetails = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
        String internalName = menuDetails != null ? menuDetails.optString("INTERNAL_NAME", "") : "";
        if (!internalName.equals("dc_resolve_requests")) {
            return false;
        }
        return true;
    }

    /**
     * Checks case-insensitively whether the named workstation is among the assets attached to the
     * request, using each asset's "text" field; a request with no assets gives false.
     */
    private boolean isSelectedWorkStationInRequest(Long requestId,String workstationNameforDC) throws Exception{
            JSONArray assetList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(new Long(requestId));
            int size = assetList.length();
            if(size == 0 ){
                return false;
            }
            boolean isSelectedAssetAddedInWorkOrder = false;
            for(int i=0;i<size;i++)
            {
                JSONObject assetJSON = assetList.getJSONObject(i);
                String workstationName = assetJSON.getString("text");
                if (workstationNameforDC.equalsIgnoreCase(workstationName)) {
                        isSelectedAssetAddedInWorkOrder = true;
                        break;
                }
        }
        return isSelectedAssetAddedInWorkOrder;
    }

    /**
     * Compares the name, ignoring case, with the login name of the request's requester; a null
     * login becomes "", which never matches the non-empty names the caller passes.
     */
    private boolean isSelectedUserInRequest(Long requestId,String userNameforDC) throws Exception{
        Long workOrderRequesterID = WorkOrderUtil.getInstance().getWorkOrderRequesterID(requestId);
        String requesterLoginName = "";
        Object loginName = ServiceDeskUtil.getInstance().getLoginNameFor(workOrderRequesterID);
        if (!(loginName == null)) {
            requesterLoginName = loginName.toString();
        }
        return requesterLoginName.equalsIgnoreCase(userNameforDC);
    }

    /**
     * Requires exactly one non-empty target, either a workstation or a user, and that it belongs
     * to the request; for example, both set gives false, and so do both empty.
     */
    private boolean isInputPayloadValid(String workstationNameforDC, String userNameforDC,Long requestId) throws Exception{
        if ( (workstationNameforDC == null || "".equals(workstationNameforDC)) && (userNameforDC == null || "".equals(userNameforDC))){
            return false;
        }

        if ((workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) && (userNameforDC != null && !userNameforDC.equalsIgnoreCase(""))){
            return false;
        }

       // Membership checks run only for the target that is set, and only after the exactly-one
       // rule above has passed.
       if((workstationNameforDC!=null && !workstationNameforDC.equalsIgnoreCase("")) && !isSelectedWorkStationInRequest(requestId,workstationNameforDC)){
           return false;
       }
       if((userNameforDC!=null && !userNameforDC.equalsIgnoreCase("")) && !isSelectedUserInRequest(requestId,userNameforDC)){
           return false;
       }

       return  true;
    }
}
