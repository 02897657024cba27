package com.calvodex.servicedesk.integrations;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {
    private static MicrosoftTeamsHandler msTeamsHandler                   = null;
    private Map<String, PublicKey>       publicKeys                       = new HashMap<>();
    private Map<String, PublicKey>       tenantPublicKeys                 = new HashMap<>();
    private Map<String, JSONObject>      nonceMap                         = new HashMap<>();

    private IntegrationUtil              integrationUtil                  = null;
    private SDPBotUtil                   sdpBotUtil                       = null;

    private Logger                       logger                           = null;
    private static final String          SERVICENAME                      = "msTeams";
    private static final int             MAX_COMMAND_PREDICTION_TEXT_LENGTH = 150;
    private Long                         serviceID                        = null;
    private JSONObject                   serviceConfigObject              = null;
    private JSONObject                   userRequestObject                = null;
    private Map<String, JSONObject>      ziaContextMap                    = new HashMap<String, JSONObject>();
    private ZiaPluginUtil                ziaPluginUtil                    = null;
    /**
     * Matches ${...} placeholders made of letters, digits, dots and underscores. For example,
     * "${request.id}" captures "request.id".
     */
    private static final Pattern         CONTENT_PATTERN                  = Pattern.compile("[$][{]([a-zA-Z0-9._]+)[}]");

    private static boolean               botCommandsChecked               = false;

    /**
     * The instance comes from IntegrationUtil's handler registry rather than this constructor. The
     * cast requires the handler registered for "msTeams" to be this class.
     */
    public static MicrosoftTeamsHandler getInstance() throws Exception {
        if (msTeamsHandler == null) {
            msTeamsHandler = (MicrosoftTeamsHandler) IntegrationUtil.getInstance().getHandler(SERVICENAME);
        }
        // Runs on every call, not just the first, so each caller gets the service ID and config as
        // currently stored.
        msTeamsHandler.setValues();
        return msTeamsHandler;
    }

    public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
        // Always reports success, whatever the input.
        return true;
    }
    
	public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp) {
    	try {
    		// A newly added integration gets its bot commands initialised. An update remaps
    		// support groups only when the config has supportGroupAction.
    		if (req.operation.equals(EntityOperation.ADD)) {
    			IntegrationUtil.getInstance().getIntegrationServiceName(output.getLong("id"));
    			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    			sdpBridge.initBotCommands(output.getLong("id"));
    		} else if (req.operation.equals(EntityOperation.UPDATE)) {
                JSONObject configObject = getIntegrationConfigfromVariables(output.getLong("id"));
                if (configObject != null && configObject.has("supportGroupAction")) {
                    SDPBotUtil.getInstance().mapSupportGroups(SERVICENAME, configObject);
                }
    		}
		}catch (Exception e) {
		}
	}
    
	public void preFunction(APIRequest req, EntityOperation operation, JSONObject output) {
    	
    }
    
	public void HandleConvienceOperation(APIRequest request) {
    	
    }

    public MicrosoftTeamsHandler() throws Exception {
        this.integrationUtil           = IntegrationUtil.getInstance();
        this.sdpBotUtil                = SDPBotUtil.getInstance();
        this.logger                    = Logger.getLogger(MicrosoftTeamsHandler.class.getName());
        // integrationUtil must already be set here, because getIntegrationConfigfromVariables
        // reads the variables through it.
        this.serviceID                 = integrationUtil.getIntegrationServiceID(SERVICENAME);
        this.serviceConfigObject       = getIntegrationConfigfromVariables(this.serviceID);
        this.userRequestObject         = new JSONObject();
        this.ziaPluginUtil             = ZiaPluginUtil.getInstance();
    }

    /**
     * Turns stored string variables into typed values. "teams" becomes an object and
     * "supportGroupAction" an array. The two flags are true only for the exact string "true", so
     * "TRUE" reads as false. Other keys stay strings. A null serviceId gives an empty object.
     */
    private JSONObject getIntegrationConfigfromVariables(Long serviceId){
        JSONObject conf = new JSONObject();
        
        if(serviceId == null){
            return conf;
        }

        JSONObject variables = integrationUtil.getIntegrationVariables(serviceId);
        Iterator<String> keys = variables.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.equals("teams")) {
                conf.put(key, new JSONObject(variables.getJSONObject(key).getString("value")));
            } else if (key.equals("isSupportGroupEnabled")) {
                conf.put(key, variables.getJSONObject(key).getString("value").equals("true"));
            } else if (key.equals("isAIEnabled")) {
                conf.put(key, variables.getJSONObject(key).getString("value").equals("true"));
            } else if (key.equals("supportGroupAction")) {
                conf.put(key, new JSONArray(variables.getJSONObject(key).getString("value")));
            } else {
                conf.put(key, variables.getJSONObject(key).getString("value"));
            }
        }
        return conf;
    }

    public void setValues(){
        // The caller's helpdesk is saved before switching to the default helpdesk, because the
        // Teams service and its variables are looked up under the default helpdesk. The finally
        // block restores it even when the lookup throws, so the thread never keeps the default
        // helpdesk afterwards.
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try{        
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            this.serviceID       = integrationUtil.getIntegrationServiceID(SERVICENAME);
            if(serviceID != null){
                this.serviceConfigObject = getIntegrationConfigfromVariables(this.serviceID);
            }
        }
        finally{
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
    }

    /**
     * Rejects every request with 400 while the service is disabled. Only POST, matched
     * case-insensitively, with a non-empty body goes on to handlePostRequest.
     */
    @Override
    public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
        JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService(SERVICENAME);
        if (!serviceObject.getBoolean("isEnabled")) {
            logger.info("Incoming Request, But service " + SERVICENAME + " is disabled");
            return new JSONObject().put("status", 400);
        }
        if (type.equalsIgnoreCase("post") && !body.isEmpty()) {
            return handlePostRequest(request, new JSONObject(body));
        }
        return new JSONObject().put("status", 400);
    }

    public String getDynamicThrottleKey(){
        // The throttle key is the sender's aadObjectId, so requests are limited per Teams user. It
        // is an empty string when no body is stashed or the field is absent.
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        if(requestBody != null){
        	JSONObject bodyObject = new JSONObject(requestBody.toString());
        	JSONObject fromUser = bodyObject.getJSONObject("from");
        	return fromUser.optString("aadObjectId", "");
        }
        return "";
    }

    private JSONObject handlePostRequest(HttpServletRequest request, JSONObject bodyObject) throws Exception {
        JSONObject responseObject = new JSONObject();
        JSONObject postObj = new JSONObject();
        // Config is read again for each incoming request, so appKey, serviceUrl and the teams map
        // reflect the latest stored variables.
        this.serviceID = integrationUtil.getIntegrationServiceID(SERVICENAME);
        this.serviceConfigObject = getIntegrationConfigfromVariables(this.serviceID);

        String appKey = serviceConfigObject.getString("appKey");

        // A missing appKey parameter arrives as null and fails this check, so such requests get
        // 400 before validateRequest runs.
        if(!appKey.equals(request.getParameter("appKey"))){
            logger.info("Microsoft Teams: Appkey mismatch");
            responseObject = new JSONObject().put("status", 400);
            responseObject.put("content", "Invalid Request");
            return responseObject;
        }

        if (validateRequest(request, bodyObject)) {

            // The serviceUrl is written to storage only when it is new or differs from the stored
            // one. The in-memory copy is updated too, so later actions in this request use the new
            // URL.
            if (!serviceConfigObject.has("serviceUrl") || !serviceConfigObject.getString("serviceUrl").equals(bodyObject.getString("serviceUrl"))) {
                serviceConfigObject.put("serviceUrl", bodyObject.getString("serviceUrl"));
                JSONObject var = new JSONObject().put("serviceUrl", bodyObject.getString("serviceUrl"));
                IntegrationUtil.getInstance().updateVariables(var, this.serviceID, null);
            }

            if (bodyObject.getString("type").equals("conversationUpdate")) {
                postObj = handleConversationUpdate(bodyObject);
            } else if (bodyObject.getString("type").equals("installationUpdate")) {
                logger.fine("Installation Update event received");
            } else {
                postObj = handleUserActivity(bodyObject);
            }

            // installationUpdate, and events that produce neither "action" nor "content", return
            // an empty responseObject with no status.
            if (postObj != null && postObj.has("action")) {

                String actionName = postObj.getString("action");
                if (actionName.equals("sendSignInCard")) {
                    String responseString = executeTeamsAction("sendActivity", this.serviceID, null, postObj);

                    responseObject = new JSONObject(responseString);
                    if (responseObject.has("id")) {
                        setSignInCardID(postObj.getString("objectID"), responseObject.getString("id"));
                    }
                    // The card was already sent as its own activity, so the HTTP reply to Teams is
                    // an empty 200.
                    responseObject = new JSONObject().put("content", "").put("status", 200);
                } else if (actionName.equals("invokeResponse")) {
                    JSONObject invokeResponse = postObj.getJSONObject("response");
                    // Invoke results are returned in the HTTP body of this same request, not sent
                    // as a separate activity.
                    responseObject = new JSONObject().put("content", invokeResponse.toString()).put("status", 200);
                } else {
                    // A postObj without "userID" is executed with -1.
                    String responseString = executeTeamsAction(actionName, this.serviceID, postObj.optLong("userID", -1L), postObj);
                    
                    if(postObj.get("action").equals("deleteActivity") && responseString.isEmpty()){
                        responseObject = new JSONObject().put("content", "").put("status", 200);
                    }else{
                        responseObject = new JSONObject().put("content", "").put("status", 200);
                    }
                }
            } else if (postObj != null && postObj.has("content")) {
                responseObject = new JSONObject().put("content", postObj.getJSONObject("content")).put("status", 200);
            }
        } else {
            responseObject = new JSONObject().put("status", 400);
            responseObject.put("content", "Invalid Request");
        }
        return responseObject;
    }

    /**
     * Handles message-extension invokes. fetchTask returns a dialog, either a web page URL or a
     * card. submitAction creates a request or adds a note from the submitted card data.
     */
    private JSONObject handleTaskInvocation(JSONObject bodyObject, Long userID) throws Exception {
        logger.info("Microsoft Teams -> Message Extension Event");
        JSONObject postObj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
        if (bodyObject.optString("name").equals("composeExtension/fetchTask")) {
            JSONObject value = bodyObject.getJSONObject("value");
            String commandId = value.getString("commandId");
            String newWoURL = "";
            String subject = "";
            switch (commandId) {
                case "createNewRequest":
                    subject = value.optJSONObject("messagePayload").optJSONObject("body").optString("content");
                    // Removes HTML tags, turns &nbsp; into spaces, then collapses whitespace. For
                    // example, "<p>Printer&nbsp; down</p>" becomes "Printer  down" and then
                    // "Printer down".
                    subject = RegExUtils.replaceAll(RegExUtils.replaceAll(subject, "<[^>]*>",""),"&nbsp;"," ");
                    subject = RegExUtils.replaceAll(subject, "\\s+", " ").trim();
                    JSONObject inputData = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", userID).put("name",ServiceDeskUtil.getInstance().getUserName(userID)));
                    // The subject and requester go to the new-request form as URL-encoded JSON in
                    // input_data.
                    newWoURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/WorkOrder.do?woMode=newWO&externalframe=true&&input_data=" + IAMEncoder.encodeURL(inputData.toString());
                    JSONObject taskObj = new JSONObject().put("type", "continue").put("value", new JSONObject().put("url", newWoURL).put("height", 1200).put("title", bnd.getString("create.request")).put("width", 1300));
                    postObj.put("task", taskObj);
                    break;
                case "searchServiceDesk":
                    String esmURL = "";
                    List<String> userRoles = MDHUsers.getInstance().getRolesForUser(userID);                
                    // Org admins on a multi-portal setup search the ESM directory; everyone else searches requests
                    if((MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") || MDHUsers.getInstance().containsOrgAdminImpliedRole(userRoles)) && (MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1)){
                        subject = value.optJSONObject("messagePayload").optJSONObject("body").optString("content");
                        subject = RegExUtils.replaceAll(RegExUtils.replaceAll(subject, "<[^>]*>",""),"&nbsp;"," ");
                        subject = RegExUtils.replaceAll(subject, "\\s+", " ").trim();

                        if (!subject.equals(null) && !subject.equals("")) {
                            esmURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/ESM.do?type=portal&noheader=true&searchText=" + IAMEncoder.encodeURL(subject) + "&externalframe=true"; 
                         } else {
                             // An empty subject is sent as an encoded single space, so searchText
                             // is never empty.
                             esmURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/ESM.do?type=portal&noheader=true&searchText=" + IAMEncoder.encodeURL(" ") + "&externalframe=true"; 
                        }
                      taskObj = new JSONObject().put("type", "continue").put("value", new JSONObject().put("url", esmURL).put("height", 900).put("title", bnd.getString("mdh.esmdir.title")).put("width", 1000));
                      postObj.put("task", taskObj);
                    } else{
                        subject = value.optJSONObject("messagePayload").optJSONObject("body").optString("content");
                        subject = RegExUtils.replaceAll(RegExUtils.replaceAll(subject, "<[^>]*>",""),"&nbsp;"," ");
                        subject = RegExUtils.replaceAll(subject, "\\s+", " ").trim();
                        // Technicians get the global search page. Other users get the request list
                        // view, filtered by subject from the first entry.
                        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
                            newWoURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/SearchN.do?searchText=" + IAMEncoder.encodeURL(subject) + "&subModSelText=default&noheader=true&selectName=requests&externalframe=true";
                        }
                        else {
                           JSONObject searchFields = new JSONObject().put("subject",subject);
                           JSONObject listInfo = new JSONObject().put("search_fields", searchFields).put("start_index", 1);
                           JSONObject urlSearchData = new JSONObject().put("list_info", listInfo);
                           // Any "+" left in the encoded JSON is sent as %20 instead.
                           String encodedUrlSearch = StringUtils.replace(IAMEncoder.encodeURL(urlSearchData.toString()),"+","%20");
                           newWoURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/WOListView.do?externalframe=true&url_search=" + encodedUrlSearch;
                        }
                        taskObj = new JSONObject().put("type", "continue").put("value", new JSONObject().put("url", newWoURL).put("height", 600).put("title", bnd.getString("sdp.requests.viewrequest.allrequests")).put("width", 800));
                        postObj.put("task", taskObj);
                    }
                    break;
                case "quickCreate":
                    subject = value.optJSONObject("messagePayload").optJSONObject("body").optString("content");
                    subject = RegExUtils.replaceAll(RegExUtils.replaceAll(subject, "<[^>]*>",""),"&nbsp;"," ");
                    subject = RegExUtils.replaceAll(subject, "\\s+", " ").trim();
                    
                    JSONObject cardContent = constructCreateRequestCard(userID, subject, true, false);
                    JSONObject card = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", cardContent);

                    // The quick-create card opens as a 600x300 dialog.
                    postObj.put("task", new JSONObject().put("type", "continue").put("value", new JSONObject().put("card", card).put("height", 300).put("title", bnd.getString("create.request")).put("width", 600)));
                    
                    break;
                default:
                    break;
            }
        } else if (bodyObject.getString("name").equals("composeExtension/submitAction")) {
            JSONObject value = bodyObject.getJSONObject("value");
            if("createRequest".equals(value.optJSONObject("data").optString("action"))) {
                JSONObject responseObj = sdpBotUtil.quickCreateRequest(value.getJSONObject("data"), userID, null);
                // A status_code of 2000 means the request was created. The dialog then shows the
                // created request's card.
                if(responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
                    JSONObject request = responseObj.optJSONObject("request");
                    JSONObject cardObject = constructRequestCard(request, userID, true);
                    JSONObject card = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", cardObject);
                    postObj.put("task", new JSONObject().put("type","continue").put("value",new JSONObject().put("card", card).put("height",300).put("title", bnd.getString("sdp.app.request.create.success")).put("width", 600)));
                } else {
                    // Only the first message decides the error text. A code other than 4012 or
                    // 4001, or 4001 with neither "field" nor "fields", leaves errorMessage empty.
                    JSONObject statusObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
                    int statusCode = statusObj.getInt("status_code");
                    String errorMessage = "";
                    if(statusCode == 4012) {
                        if(statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
                            errorMessage = bnd.getString("sdp.srequest.execute.failure.disabled.template");
                        } else {
                            errorMessage = bnd.getString("api.validation.mandatory");
                        }
                    } else if(statusCode == 4001){
                        if(statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
                            errorMessage = bnd.getString("sdp.template.not.available");
                        } else if (statusObj.has("fields")) {
                            errorMessage = bnd.getString("sdp.api.invalid.fields");
                        }
                    }
                    postObj.put("task", new JSONObject().put("type", "message").put("value", errorMessage));
                }
            } else if("addNote".equals(value.optJSONObject("data").optString("action"))) {

                JSONObject responseObj = handleAddNoteRequest(userID, bodyObject.optJSONObject("value").optJSONObject("data"), SERVICENAME);
                // A card is shown only when the note handler asks for sendActivity. Otherwise
                // postObj stays empty.
                if(responseObj.has("action") && responseObj.optString("action").equals("sendActivity")) {
                    JSONArray items = new JSONArray().put(constructTextBlock("default", "default", responseObj.optString("text"),true));

                    JSONObject cardObject = constructAdaptiveCard(items, new JSONArray());
                    JSONObject card = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", cardObject);

                    postObj.put("task", new JSONObject().put("type", "continue").put("value", new JSONObject().put("card", card).put("height",50).put("title", responseObj.optString("text")).put("width", 50)));
                }
            }
        }
        return postObj;
    }

    /**
     * Keeps the stored teams map in step with team and channel events. It returns a welcome
     * message action only when the bot joins a team.
     */
    private JSONObject handleConversationUpdate(JSONObject bodyObject) throws Exception {
        logger.info("Microsoft Teams -> ConversationUpdateEvent");
        JSONObject postObj = new JSONObject();

        JSONObject channelData = bodyObject.getJSONObject("channelData");
        String eventType = channelData.getString("eventType");
        // These events only change channel names or channel membership, so the team's channel list
        // is simply refreshed.
        List<String> teamRefreshEvents = Arrays.asList("teamRenamed", "teamUnarchived", "teamRestored", "channelCreated", "channelRenamed", "channelRestored", "channelDeleted");
        List<String> teamDeleteEvents = Arrays.asList("teamArchived","teamDeleted");
        
        // Only team-scoped updates are handled. Updates from personal or group chats return an
        // empty postObj.
        if (channelData.has("team")) {
            if ("teamMemberAdded".equalsIgnoreCase(eventType)  ) {
                JSONArray membersAdded =  bodyObject.getJSONArray("membersAdded");
                // The bot's own addition is recognised by finding appID in the serialized member
                // list. Other members joining the team are ignored.
                if(membersAdded.toString().contains(this.serviceConfigObject.getString("appID"))){
                    addTeamChannels(bodyObject);
        
                    postObj.put("action", "sendActivity").put("type", "message").put("conversation", bodyObject.getJSONObject("conversation"));
                    SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
                    postObj.put("text", bnd.getString("bot.team.welcome"));
                }
            } else if (teamRefreshEvents.contains(eventType)) {
               // The channel list is re-fetched first. channelDeleted then also drops the support
               // group mapping for that channel.
               addTeamChannels(bodyObject);
               if(eventType.equals("channelDeleted")) {
                String channelID = channelData.getJSONObject("channel").getString("id");
                sdpBotUtil.deleteSupportGroupMapping(SERVICENAME, "channelID", channelID);
               }
            } else if("teamMemberRemoved".equalsIgnoreCase(eventType)){
                JSONArray membersRemoved = bodyObject.getJSONArray("membersRemoved");
                // Only removal of the bot itself forgets the team.
                if(membersRemoved.toString().contains(this.serviceConfigObject.getString("appID"))){
                    removeTeamChannels(bodyObject);
                }
            } else if (teamDeleteEvents.contains(eventType)) {
                // Archiving or deleting a team forgets it, whoever triggered the event.
                removeTeamChannels(bodyObject);
            }
        }
        return postObj;
    }

    private void removeTeamChannels(JSONObject bodyObject) {
        JSONObject channelData = bodyObject.getJSONObject("channelData");
        JSONObject teamObject  = channelData.getJSONObject("team");
            if(this.serviceConfigObject.has("teams")){
                logger.info("Microsoft Teams -> Bot removed from team");
                JSONObject teams = this.serviceConfigObject.getJSONObject("teams");
                // The team is dropped from the map by its ID, and its support group mappings are
                // deleted as well.
                teams.remove(teamObject.getString("id"));
                this.serviceConfigObject.put("teams", teams);
                sdpBotUtil.deleteSupportGroupMapping(SERVICENAME, "teamID", teamObject.getString("id"));
            }
            // Storage errors are logged and not rethrown, so the conversationUpdate event still
            // completes.
            try {
                integrationUtil.updateVariables(new JSONObject().put("teams", this.serviceConfigObject.getJSONObject("teams").toString()), this.serviceID, null);
            } catch (Exception ex) {
                logger.severe("Error while updating teams object in variables");
                ex.printStackTrace();
            }
    }

    private void addTeamChannels(JSONObject bodyObject) throws Exception {
        JSONObject channelData = bodyObject.getJSONObject("channelData");
        JSONObject teamObject  = channelData.getJSONObject("team");
        JSONObject teams = this.serviceConfigObject.optJSONObject("teams");
        if (teams == null) {
            teams = new JSONObject();
        }
        JSONObject payload = new JSONObject().put("teamID", teamObject.getString("id"));

        String response = executeTeamsAction("fetchChannels", this.serviceID, null, payload);
        JSONObject responseObj = new JSONObject(response);
        // For a known team, the stored entry is kept and only its conversations are replaced. When
        // the fetch returns no conversations, the incoming team object replaces any stored entry
        // unchanged.
        if(responseObj.has("conversations")) {
            if(teams.has(teamObject.getString("id"))) {
                teamObject = teams.getJSONObject(teamObject.getString("id"));
                logger.info("Microsoft Teams -> Bot added to team");
            }
            teamObject.put("conversations", responseObj.getJSONArray("conversations"));
        }
        
        // Teams are keyed by team ID.
        teams.put(teamObject.getString("id"), teamObject);
        this.serviceConfigObject.put("teams", teams);

        // The whole map is stored as a string, matching the parse of "teams" in
        // getIntegrationConfigfromVariables.
        integrationUtil.updateVariables(new JSONObject().put("teams", teams.toString()), this.serviceID, null);
    }
}
