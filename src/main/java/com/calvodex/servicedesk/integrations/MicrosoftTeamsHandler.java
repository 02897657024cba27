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
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Set;
import com.calvodex.servicedesk.utils.ChatUtil;
import java.util.HashSet;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import java.util.logging.Level;
import java.util.ArrayList;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import java.net.HttpURLConnection;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.TreeMap;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import java.net.URLEncoder;
import java.util.UUID;
import org.apache.commons.lang3.StringEscapeUtils;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import java.io.File;
import java.util.regex.Matcher;
import com.adventnet.servicedesk.utils.WOTemplateUtil;

/**
 * Callers that go through getInstance share one object, so the mutable fields below (serviceID,
 * serviceConfigObject and the maps) are read and overwritten by whichever request or notification
 * reaches it, and a value left by one call is what the next call sees.
 */
public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {
    /**
     * Filled on the first getInstance call from IntegrationUtil's handler registry under
     * SERVICENAME and returned on every later call.
     */
    private static MicrosoftTeamsHandler msTeamsHandler                   = null;
    /**
     * Bot Framework signing keys keyed by their kid header value. getPublicKeys adds only keys
     * endorsed for msteams and never removes entries, and the resolver built in validateRequest
     * reads from here.
     */
    private Map<String, PublicKey>       publicKeys                       = new ConcurrentHashMap<>();
    /**
     * Signing keys from the tenant's OpenID configuration, keyed by kid; filled by
     * getTenantPublicKeys and read by the resolver in validateIDToken.
     */
    private Map<String, PublicKey>       tenantPublicKeys                 = new ConcurrentHashMap<>();
    /**
     * Maps a Teams user object id to {nonce, conversation, signInCardID}. Each reader first
     * replaces this field with the map cached under NONCE_MAP when one exists, and each writer
     * puts the whole map back into that cache, so the cache carries an entry from the sign-in card
     * to validateIDToken and mapSDPUser.
     */
    private Map<String, JSONObject>      nonceMap                         = new HashMap<>();

    private IntegrationUtil              integrationUtil                  = null;
    private SDPBotUtil                   sdpBotUtil                       = null;

    private Logger                       logger                           = null;
    private static final String          SERVICENAME                      = "msTeams";
    private static final int             MAX_COMMAND_PREDICTION_TEXT_LENGTH = 150;
    /**
     * serviceID and serviceConfigObject are reassigned by setValues, handlePostRequest, notifyUser
     * and notifySupportGroup; serviceConfigObject holds the typed values made by
     * getIntegrationConfigfromVariables, with teams as a JSONObject, the two flags as booleans and
     * the rest as strings.
     */
    private Long                         serviceID                        = null;
    private JSONObject                   serviceConfigObject              = null;
    /**
     * Keyed by the user id as a string. chooseTemplate stores {"templateID"} for
     * handleCreateRequest and showAssignList stores {"requestID"} for handleTechAssign; the later
     * step of either pair reads and then removes the entry, and a new first step overwrites an
     * unfinished one.
     */
    private Map<String, JSONObject>      userRequestObject                = null;
    /**
     * Keyed by "<userID>_zia_context" and holding the last ziaPluginUtil answer that had options
     * or a list. The presence of a key sends that user's plain text to askZia in handleUserMessage
     * and makes constructApproveRejectCard emit zia_approve and zia_reject instead of approve and
     * reject.
     */
    private Map<String, JSONObject>      ziaContextMap                    = new ConcurrentHashMap<String, JSONObject>();
    private ZiaPluginUtil                ziaPluginUtil                    = null;
    /**
     * Matches ${path} placeholders made of letters, digits, dots and underscores; group 1 is the
     * path, so "${request.status.name}" yields "request.status.name" for fillContentValuesinCard
     * to resolve.
     */
    private static final Pattern         CONTENT_PATTERN                  = Pattern.compile("[$][{]([a-zA-Z0-9._]+)[}]");

    /**
     * Static, so once the first handleUserMessage call on any instance has run the default-command
     * check, it is not run again for the life of the class.
     */
    private static boolean               botCommandsChecked               = false;

    /**
     * Each call runs setValues before returning, so the caller always gets serviceID and
     * serviceConfigObject as currently saved, even when the cached instance already existed.
     */
    public static MicrosoftTeamsHandler getInstance() throws Exception {
        if (msTeamsHandler == null) {
            msTeamsHandler = (MicrosoftTeamsHandler) IntegrationUtil.getInstance().getHandler(SERVICENAME);
        }
        msTeamsHandler.setValues();
        return msTeamsHandler;
    }

    /**
     * Reports success without contacting Teams or the token endpoint; checkReachability and
     * testAuthToken are the methods that do network probing.
     */
    public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
        return true;
    }
    
	/**
	 * Runs after the integration entity is saved. ADD seeds the bot command list for the new
	 * service id, UPDATE re-reads the saved variables and remaps support groups; exceptions end in
	 * the empty catch, so the entity operation's result is not changed by anything failing here.
	 */
	public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp) {
    	try {
    		if (req.operation.equals(EntityOperation.ADD)) {
    			IntegrationUtil.getInstance().getIntegrationServiceName(output.getLong("id"));
    			// The bridge implementation is loaded by class name at run time and then seeds
    			// commands for the id that the ADD output returned.
    			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    			sdpBridge.initBotCommands(output.getLong("id"));
    		} else if (req.operation.equals(EntityOperation.UPDATE)) {
                JSONObject configObject = getIntegrationConfigfromVariables(output.getLong("id"));
                // Support group mappings are rebuilt only when the saved variables contain
                // supportGroupAction, which getIntegrationConfigfromVariables parsed into a
                // JSONArray.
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

    /**
     * When the msTeams service has not been set up, getIntegrationServiceID yields null and
     * serviceConfigObject becomes an empty JSONObject, so optBoolean reads on it give false until
     * setValues or handlePostRequest loads real values.
     */
    public MicrosoftTeamsHandler() throws Exception {
        this.integrationUtil           = IntegrationUtil.getInstance();
        this.sdpBotUtil                = SDPBotUtil.getInstance();
        this.logger                    = Logger.getLogger(MicrosoftTeamsHandler.class.getName());
        this.serviceID                 = integrationUtil.getIntegrationServiceID(SERVICENAME);
        this.serviceConfigObject       = getIntegrationConfigfromVariables(this.serviceID);
        this.userRequestObject         = new ConcurrentHashMap<>();
        this.ziaPluginUtil             = ZiaPluginUtil.getInstance();
    }

    /**
     * Converts each stored variable's "value" string by key: "teams" parsed as a JSONObject,
     * isSupportGroupEnabled and isAIEnabled turned into booleans, supportGroupAction parsed as a
     * JSONArray, and every other key copied as a string.
     */
    private JSONObject getIntegrationConfigfromVariables(Long serviceId){
        JSONObject conf = new JSONObject();
        
        // A null service id gives an empty object rather than null, so callers can use opt reads
        // on the result without a null check.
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
                // The comparison is case sensitive: a stored value "true" gives true, while "True"
                // or "TRUE" gives false.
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

    /**
     * Integration records are read under the default helpdesk id, as in every other
     * integrationUtil read in this class; when the service id comes back null, serviceConfigObject
     * keeps whatever it held before.
     */
    public void setValues(){
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try{        
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            this.serviceID       = integrationUtil.getIntegrationServiceID(SERVICENAME);
            if(serviceID != null){
                this.serviceConfigObject = getIntegrationConfigfromVariables(this.serviceID);
            }
        }
        finally{
            // Restores the caller's helpdesk even when a lookup throws, so portal context set by
            // the request thread is not lost.
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
    }

    @Override
    public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
        // isEnabled comes from the live service record, so switching the integration off stops
        // processing at once; the 400 reply has no content key.
        JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService(SERVICENAME);
        if (!serviceObject.getBoolean("isEnabled")) {
            logger.info("Incoming Request, But service " + SERVICENAME + " is disabled");
            return new JSONObject().put("status", 400);
        }
        // Only a POST with a non-empty body is parsed; a body that is not valid JSON throws out of
        // this method, and GET or empty bodies get the same 400 as a disabled service.
        if (type.equalsIgnoreCase("post") && !body.isEmpty()) {
            return handlePostRequest(request, new JSONObject(body));
        }
        return new JSONObject().put("status", 400);
    }

    public String getDynamicThrottleKey(){
        // The raw body is expected to have been stored in MDHThreadLocal under "requestBody"
        // before throttling runs; the sender's aadObjectId becomes the key, and "" is returned
        // when no body is stored or the sender has no aadObjectId.
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        if(requestBody != null){
        	JSONObject bodyObject = new JSONObject(requestBody.toString());
        	JSONObject fromUser = bodyObject.getJSONObject("from");
        	return fromUser.optString("aadObjectId", "");
        }
        return "";
    }

    /**
     * Order matters: config reload, app key check, JWT validation, serviceUrl bookkeeping,
     * dispatch by activity type, and finally execution of whatever action the handler asked for. A
     * handler result with neither "action" nor "content" leaves the reply as an empty object with
     * no status.
     */
    private JSONObject handlePostRequest(HttpServletRequest request, JSONObject bodyObject) throws Exception {
        JSONObject responseObject = new JSONObject();
        JSONObject postObj = new JSONObject();
        // Reloading on every activity means a changed appKey, tenantID or flag in the saved
        // variables applies to this request without a restart.
        this.serviceID = integrationUtil.getIntegrationServiceID(SERVICENAME);
        this.serviceConfigObject = getIntegrationConfigfromVariables(this.serviceID);

        String appKey = serviceConfigObject.getString("appKey");

        // The appKey query parameter is checked before any token work; a missing parameter makes
        // equals receive null, which fails, so the reply is the same 400 "Invalid Request".
        if(!appKey.equals(request.getParameter("appKey"))){
            logger.info("Microsoft Teams: Appkey mismatch");
            responseObject = new JSONObject().put("status", 400);
            responseObject.put("content", "Invalid Request");
            return responseObject;
        }

        // validateRequest checks channelId, the bearer token signature, audience, issuer and the
        // serviceurl claim; only after that is anything from the body trusted or persisted.
        if (validateRequest(request, bodyObject)) {

            // executeTeamsAction reads serviceUrl from serviceConfigObject for every outgoing
            // call, so the value is updated in memory and saved whenever an activity arrives with
            // a different one; replies then go to the serviceUrl of the latest validated activity.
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

            if (postObj != null && postObj.has("action")) {

                String actionName = postObj.getString("action");
                if (actionName.equals("sendSignInCard")) {
                    // The sign-in card is posted with no user id because the sender is not mapped
                    // yet; the card's own "conversation" key gives executeTeamsAction the
                    // conversation id.
                    String responseString = executeTeamsAction("sendActivity", this.serviceID, null, postObj);

                    responseObject = new JSONObject(responseString);
                    if (responseObject.has("id")) {
                        // The Teams activity id of the posted card is saved into the sender's
                        // nonce entry so mapSDPUser can delete the card once sign-in finishes.
                        setSignInCardID(postObj.getString("objectID"), responseObject.getString("id"));
                    }
                    responseObject = new JSONObject().put("content", "").put("status", 200);
                } else if (actionName.equals("invokeResponse")) {
                    JSONObject invokeResponse = postObj.getJSONObject("response");
                    responseObject = new JSONObject().put("content", invokeResponse.toString()).put("status", 200);
                } else {
                    // optLong gives -1 when the handler left no userID, and executeTeamsAction
                    // treats -1 like null, so the conversation then has to come from the postObj
                    // itself.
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
     * Serves message extension invokes. composeExtension/fetchTask opens a task module chosen by
     * commandId, using the message the extension was launched from as the subject;
     * composeExtension/submitAction handles the createRequest and addNote forms those task modules
     * submit back.
     */
    private JSONObject handleTaskInvocation(JSONObject bodyObject, Long userID) throws Exception {
        logger.info("Microsoft Teams -> Message Extension Event");
        JSONObject postObj = new JSONObject();
        // Labels here come from the server's default locale, not from the user's language.
        SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
        if (bodyObject.optString("name").equals("composeExtension/fetchTask")) {
            JSONObject value = bodyObject.getJSONObject("value");
            String commandId = value.getString("commandId");
            String newWoURL = "";
            String subject = "";
            switch (commandId) {
                case "createNewRequest":
                    // The chain expects the invoke to carry messagePayload.body; the three-step
                    // HTML cleanup that follows is repeated in each command case below.
                    subject = value.optJSONObject("messagePayload").optJSONObject("body").optString("content");
                    // Removes HTML tags, turns &nbsp; into spaces, then collapses whitespace. For
                    // example, "<p>Printer&nbsp; down</p>" becomes "Printer  down" and then
                    // "Printer down".
                    subject = RegExUtils.replaceAll(RegExUtils.replaceAll(subject, "<[^>]*>",""),"&nbsp;"," ");
                    subject = RegExUtils.replaceAll(subject, "\\s+", " ").trim();
                    // The cleaned message text becomes the subject and the Teams user becomes the
                    // requester; the JSON is URL-encoded into input_data so the new-request page
                    // opens prefilled.
                    JSONObject inputData = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", userID).put("name",ServiceDeskUtil.getInstance().getUserName(userID)));
                    newWoURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/WorkOrder.do?woMode=newWO&externalframe=true&&input_data=" + IAMEncoder.encodeURL(inputData.toString());
                    // Task module sizes differ per command: 1300x1200 for the full new-request
                    // page, 1000x900 for the ESM directory, 800x600 for request search and 600x300
                    // for the quick-create card.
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

                        // A blank subject still sends searchText, as an encoded single space, so
                        // the ESM page always receives the parameter.
                        if (!subject.equals(null) && !subject.equals("")) {
                            esmURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/ESM.do?type=portal&noheader=true&searchText=" + IAMEncoder.encodeURL(subject) + "&externalframe=true"; 
                         } else {
                             esmURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/ESM.do?type=portal&noheader=true&searchText=" + IAMEncoder.encodeURL(" ") + "&externalframe=true"; 
                        }
                      taskObj = new JSONObject().put("type", "continue").put("value", new JSONObject().put("url", esmURL).put("height", 900).put("title", bnd.getString("mdh.esmdir.title")).put("width", 1000));
                      postObj.put("task", taskObj);
                    } else{
                        subject = value.optJSONObject("messagePayload").optJSONObject("body").optString("content");
                        subject = RegExUtils.replaceAll(RegExUtils.replaceAll(subject, "<[^>]*>",""),"&nbsp;"," ");
                        subject = RegExUtils.replaceAll(subject, "\\s+", " ").trim();
                        // Technicians open the global search page filtered to requests; everyone
                        // else gets the request list view with a url_search filter on subject.
                        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
                            newWoURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol() + "/SearchN.do?searchText=" + IAMEncoder.encodeURL(subject) + "&subModSelText=default&noheader=true&selectName=requests&externalframe=true";
                        }
                        else {
                           JSONObject searchFields = new JSONObject().put("subject",subject);
                           JSONObject listInfo = new JSONObject().put("search_fields", searchFields).put("start_index", 1);
                           JSONObject urlSearchData = new JSONObject().put("list_info", listInfo);
                           // Any '+' in the encoded JSON is rewritten as %20, so a space that the
                           // encoder turned into '+' reaches the list view as %20.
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
                    
                    // isFromTask=true drops the ask-AI button; submitting this card comes back as
                    // composeExtension/submitAction with data.action "createRequest".
                    JSONObject cardContent = constructCreateRequestCard(userID, subject, true, false);
                    JSONObject card = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", cardContent);

                    // The card is returned inline in the task module, so submitting it produces a
                    // submitAction invoke rather than a chat message.
                    postObj.put("task", new JSONObject().put("type", "continue").put("value", new JSONObject().put("card", card).put("height", 300).put("title", bnd.getString("create.request")).put("width", 600)));
                    
                    break;
                default:
                    break;
            }
        } else if (bodyObject.getString("name").equals("composeExtension/submitAction")) {
            JSONObject value = bodyObject.getJSONObject("value");
            if("createRequest".equals(value.optJSONObject("data").optString("action"))) {
                // No template id is passed, so the quick create uses whatever default
                // quickCreateRequest applies for a null template.
                JSONObject responseObj = sdpBotUtil.quickCreateRequest(value.getJSONObject("data"), userID, null);
                // For status_code 2000 the created request is shown as a card in the same task
                // module; isFromTask=true removes the chat, add-note, assign and summarize buttons
                // from it.
                if(responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
                    JSONObject request = responseObj.optJSONObject("request");
                    JSONObject cardObject = constructRequestCard(request, userID, true);
                    JSONObject card = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", cardObject);
                    postObj.put("task", new JSONObject().put("type","continue").put("value",new JSONObject().put("card", card).put("height",300).put("title", bnd.getString("sdp.app.request.create.success")).put("width", 600)));
                } else {
                    // Only the first message decides the text: 4012 maps to the disabled-template
                    // or mandatory-field message and 4001 to the template or invalid-fields
                    // message; any other code leaves errorMessage empty, so the task shows an
                    // empty message.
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

                // The add-note result is only displayed when it asks for sendActivity; its text is
                // shown both as the card body and as the task title.
                JSONObject responseObj = handleAddNoteRequest(userID, bodyObject.optJSONObject("value").optJSONObject("data"), SERVICENAME);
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
     * Only events whose channelData has a team are handled; updates from personal or group chats
     * return an empty object, which handlePostRequest turns into an empty reply.
     */
    private JSONObject handleConversationUpdate(JSONObject bodyObject) throws Exception {
        logger.info("Microsoft Teams -> ConversationUpdateEvent");
        JSONObject postObj = new JSONObject();

        JSONObject channelData = bodyObject.getJSONObject("channelData");
        String eventType = channelData.getString("eventType");
        // Any of these events re-fetches the team's channel list, so the stored conversations stay
        // in step with renames, restores and deletions.
        List<String> teamRefreshEvents = Arrays.asList("teamRenamed", "teamUnarchived", "teamRestored", "channelCreated", "channelRenamed", "channelRestored", "channelDeleted");
        List<String> teamDeleteEvents = Arrays.asList("teamArchived","teamDeleted");
        
        if (channelData.has("team")) {
            if ("teamMemberAdded".equalsIgnoreCase(eventType)  ) {
                JSONArray membersAdded =  bodyObject.getJSONArray("membersAdded");
                // The raw membersAdded JSON is searched for the bot's appID, so the welcome and
                // channel fetch happen only when the bot itself is among the added members, not
                // when other people join.
                if(membersAdded.toString().contains(this.serviceConfigObject.getString("appID"))){
                    addTeamChannels(bodyObject);
        
                    // The welcome goes to the conversation the event came from, using the team
                    // conversation rather than a user mapping.
                    postObj.put("action", "sendActivity").put("type", "message").put("conversation", bodyObject.getJSONObject("conversation"));
                    SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
                    postObj.put("text", bnd.getString("bot.team.welcome"));
                }
            } else if (teamRefreshEvents.contains(eventType)) {
               addTeamChannels(bodyObject);
               // A deleted channel also loses any support group mapping that points at its channel
               // id, so group notifications stop targeting it.
               if(eventType.equals("channelDeleted")) {
                String channelID = channelData.getJSONObject("channel").getString("id");
                sdpBotUtil.deleteSupportGroupMapping(SERVICENAME, "channelID", channelID);
               }
            } else if("teamMemberRemoved".equalsIgnoreCase(eventType)){
                JSONArray membersRemoved = bodyObject.getJSONArray("membersRemoved");
                // Removal is acted on only when the removed members include the bot; other people
                // leaving the team change nothing.
                if(membersRemoved.toString().contains(this.serviceConfigObject.getString("appID"))){
                    removeTeamChannels(bodyObject);
                }
            } else if (teamDeleteEvents.contains(eventType)) {
                removeTeamChannels(bodyObject);
            }
        }
        return postObj;
    }

    /**
     * Drops the team from the in-memory teams object and its support group mappings, then saves
     * the teams variable. When serviceConfigObject has no teams entry, the save's getJSONObject
     * throws inside the try and only the log line results.
     */
    private void removeTeamChannels(JSONObject bodyObject) {
        JSONObject channelData = bodyObject.getJSONObject("channelData");
        JSONObject teamObject  = channelData.getJSONObject("team");
            if(this.serviceConfigObject.has("teams")){
                logger.info("Microsoft Teams -> Bot removed from team");
                JSONObject teams = this.serviceConfigObject.getJSONObject("teams");
                teams.remove(teamObject.getString("id"));
                this.serviceConfigObject.put("teams", teams);
                sdpBotUtil.deleteSupportGroupMapping(SERVICENAME, "teamID", teamObject.getString("id"));
            }
            try {
                integrationUtil.updateVariables(new JSONObject().put("teams", this.serviceConfigObject.getJSONObject("teams").toString()), this.serviceID, null);
            } catch (Exception ex) {
                logger.severe("Error while updating teams object in variables");
                ex.printStackTrace();
            }
    }

    /**
     * Fetches the team's channels through Teams and stores them under the team id in the teams
     * variable. When the team is already stored, that stored object receives the new conversations
     * so its other keys survive; otherwise the team object from channelData is stored.
     */
    private void addTeamChannels(JSONObject bodyObject) throws Exception {
        JSONObject channelData = bodyObject.getJSONObject("channelData");
        JSONObject teamObject  = channelData.getJSONObject("team");
        JSONObject teams = this.serviceConfigObject.optJSONObject("teams");
        if (teams == null) {
            teams = new JSONObject();
        }
        JSONObject payload = new JSONObject().put("teamID", teamObject.getString("id"));

        // The payload carries only teamID, which executeTeamsAction moves into the URL fields and
        // then sends no content body.
        String response = executeTeamsAction("fetchChannels", this.serviceID, null, payload);
        JSONObject responseObj = new JSONObject(response);
        if(responseObj.has("conversations")) {
            if(teams.has(teamObject.getString("id"))) {
                teamObject = teams.getJSONObject(teamObject.getString("id"));
                logger.info("Microsoft Teams -> Bot added to team");
            }
            // If the fetch response has no conversations, the team object is stored without
            // updating its conversations and replaces the earlier entry for that id.
            teamObject.put("conversations", responseObj.getJSONArray("conversations"));
        }
        
        teams.put(teamObject.getString("id"), teamObject);
        this.serviceConfigObject.put("teams", teams);

        // Variables hold strings, so the teams object is serialized here and parsed back by
        // getIntegrationConfigfromVariables on the next reload.
        integrationUtil.updateVariables(new JSONObject().put("teams", teams.toString()), this.serviceID, null);
    }

    /**
     * Looks the sender up by aadObjectId. Unmapped senders in a personal chat get auto-mapping or
     * a sign-in card, while unmapped senders in channels are ignored with a null result; mapped
     * senders are handled under their own user id, credential and selected portal.
     */
    private JSONObject handleUserActivity(JSONObject bodyObject) throws Exception {
        JSONObject fromUser = bodyObject.getJSONObject("from");
        String objectID = fromUser.getString("aadObjectId");
        JSONObject userObject = getUserObject(objectID);
        JSONObject postObj = null;
        if(userObject == null){
            JSONObject convObj = bodyObject.getJSONObject("conversation");
            if("personal".equals(convObj.getString("conversationType"))) {
                JSONObject autoMapResponse = attemptAutoMapUser(bodyObject, objectID);
                if (autoMapResponse != null) {
                    return autoMapResponse;
                }
                logger.info("Unknown Microsoft Teams User. Sending Sign-in card");
                postObj = getSignInCardObject(objectID, bodyObject.getJSONObject("conversation"));
            } else {
                logger.info("Unknown Microsoft Teams User mentioned bot in a channel. Ignoring");
            }
        } else {
            // moduleID in the stored mapping is the service desk user id; value holds objectID,
            // conversationID and selectedPortalID.
            Long userID = userObject.getLong("moduleID");
            logger.fine("Already Validated Microsoft Teams User - SDP UserID:" + userID);
            // -1 means no portal has been chosen; handleUserMessage then offers the portal
            // selection card.
            Long selectedPortalID = userObject.getJSONObject("value").optLong("selectedPortalID", -1L);

            // keep only the production portals the user can access
            Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
            Set portalSet = portalMap.keySet();
            portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());

            // check if the portalID already chosen is not available in the set then change to -1
            if (!portalSet.contains(selectedPortalID)) {
                // The stored choice is reset to -1 in the saved mapping as well, so a portal the
                // user lost access to is not used on later messages either.
                setUserPortal(userObject, -1L);
                selectedPortalID = -1L;
            }
            try {
                // Thread user and credential are set before any handler runs so service desk API
                // calls execute as this user; the finally block flushes the credential again.
                MDHThreadLocal.setUserId(userID);
                sdpBotUtil.loadCredential(userID);
                // The helpdesk id is only switched when a portal is chosen; with -1 the thread
                // keeps whatever helpdesk it already had.
                if (selectedPortalID != -1L) {
                    MDHThreadLocal.setHelpdeskId(selectedPortalID);
                }
                // Reactions on bot messages are acknowledged with an empty object and produce no
                // reply.
                if(bodyObject.optString("type").equals("messageReaction")){
                    return new JSONObject();
                }
                Boolean isGroup = false;
                if(bodyObject.getJSONObject("conversation").has("isGroup") && bodyObject.getJSONObject("conversation").getBoolean("isGroup")){
                    isGroup = true;
                }
                Boolean isTaskInvocation = false;
                if(bodyObject.getString("type").equals("invoke")){
                    isTaskInvocation = true;
                }
                // The typing indicator is sent only in a one-to-one chat, outside invokes, and
                // when no technician chat is active, since messages during a chat are relayed
                // instead of answered by the bot.
                if (sdpBotUtil.getIntegrationChatID(userID, "msTeams") == null && !isGroup && !isTaskInvocation) {
                    JSONObject typingObject = new JSONObject();
                    typingObject.put("type", "typing");
                    typingObject.put("action", "sendActivity");
                    executeTeamsAction("sendActivity", this.serviceID, userID, typingObject);
                }
                // A reply carrying value.command comes from a clickable command in a help or
                // suggestion card; copying the command into text and dropping replyToId makes it
                // flow through the normal message path exactly like a typed command.
                if(bodyObject.has("replyToId")) {
                    if(bodyObject.has("value")) {
                        JSONObject valueObject = bodyObject.getJSONObject("value");
                        if (valueObject.has("command")) {
                            bodyObject.put("text", valueObject.getString("command"));
                            bodyObject.remove("replyToId");
                        }
                    }
                }
                // Message extension invokes need their task JSON in the HTTP response, so the
                // result is wrapped under "content" and returned at once, without the userID stamp
                // below.
                if("invoke".equals(bodyObject.optString("type")) && ("composeExtension/fetchTask".equals(bodyObject.optString("name")) || "composeExtension/submitAction".equals(bodyObject.optString("name")))) {
                    postObj = handleTaskInvocation(bodyObject, userID);
                    var contentObject = new JSONObject().put("content", postObj);
                    return contentObject;
                }
                else if(bodyObject.has("replyToId") || "invoke".equals(bodyObject.optString("type"))) {
                    postObj = handleCardAction(bodyObject, userID, userObject);
                }
                else if (bodyObject.getString("type").equals("message")) {
                    // Prediction runs only when AI is enabled for the integration, no technician
                    // chat is active, ask_ai is enabled, the activity is not a card submit, and
                    // the user may view solutions; every other case goes to handleUserMessage.
                    if (serviceConfigObject.optBoolean("isAIEnabled")){
                        if (sdpBotUtil.getIntegrationChatID(userID,"msTeams")==null){
                            if(PlatformAIUtil.isUseCaseEnabled("ask_ai") && !bodyObject.has("replyToId") && !bodyObject.has("value")) {
                                Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
                                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions",userID) && (ServiceDeskUtil.getInstance().isTechnicianCheck(userID) || !isHideSolutionForUser)) {
                                    JSONObject AIObject = predictCommandUsingAI(bodyObject, userID);
                                    // AIResponse is only set when the text already equals a
                                    // command, so the command is executed normally; otherwise the
                                    // solution card, suggestion card or help card from
                                    // predictCommandUsingAI is the reply.
                                    if (AIObject.has("AIResponse")) {
                                        bodyObject.put("text", AIObject.optString("AIResponse"));
                                        bodyObject.remove("replyToId");
                                        postObj = handleUserMessage(bodyObject, userID, userObject);
                                    } else {
                                        postObj = AIObject;
                                    }
                                } else {
                                    postObj = handleUserMessage(bodyObject, userID, userObject);
                                }
                            }
                            else{
                                postObj = handleUserMessage(bodyObject, userID, userObject);
                            }
                        }
                        else{
                            postObj = handleUserMessage(bodyObject, userID, userObject);
                        }
                    }
                    else{
                        postObj = handleUserMessage(bodyObject, userID, userObject);
                    }
                }

                // The user id tells handlePostRequest which user's conversation to post the reply
                // to when the reply object carries no conversation.
                if(postObj != null) {postObj.put("userID", userID);}

            } catch (Exception e) {
                // An exception after postObj was assigned still returns that object, so a partly
                // built reply can be sent.
                e.printStackTrace();
            } finally {
                Credential cred = AuthUtil.getUserCredential();
                if (cred != null) {
                    // Flushes the credential loaded by loadCredential so the next activity on this
                    // thread does not run as this user.
                    AuthUtil.flushCredentials();
                }
            }
        }
        return postObj;
    }

    /**
     * Three stages: an exact match against the configured command texts, then a relevant
     * knowledge-base solution when ask_ai is enabled, then a platform AI prompt that must answer
     * with one of the commands. The result is either {"AIResponse": command} or a ready
     * sendActivity reply.
     */
    public JSONObject predictCommandUsingAI(JSONObject bodyObject, Long userID) throws Exception {
        String userMessage;
        HashMap<String, JSONObject> commandMap = sdpBotUtil.getBotCommands(this.serviceID);
        String[] commands = new String[commandMap.size()];
        int i = 0;
        for (Map.Entry<String, JSONObject> entry : commandMap.entrySet()) {
            JSONObject commandObj = entry.getValue();
            commands[i++] = commandObj.optString("command");
        }
        userMessage = bodyObject.optString("text");

        // Matching trims the message and ignores case, so " /HELP " against "/help" returns
        // {"AIResponse": "/help"} without any AI call.
        for (String command : commands) {
            if (userMessage.trim().equalsIgnoreCase(command)) {
                return new JSONObject().put("AIResponse", command);
            }
        }

        Long relevantSolutionID;
        if (PlatformAIUtil.isUseCaseEnabled("ask_ai")){
            JSONObject availableSolutions = sdpBotUtil.getAllSolutions(userID);
            // A returned id of 0 means no solution was judged relevant, which moves on to the
            // command prompt below.
            relevantSolutionID = Long.valueOf(sdpBotUtil.getRelevantSolutionID(availableSolutions,userMessage,userID));
        }else{
            relevantSolutionID = Long.valueOf("0");
        }
        if (relevantSolutionID != 0) {

            SolutionForm solutionDetails = SolutionUtil.getInstance().getSolutionDetails(relevantSolutionID);
            JSONObject solutionCard = new JSONObject()
                    .put("title", solutionDetails.getTitle())
                    .put("id", solutionDetails.getSolutionID())
                    .put("topic", solutionDetails.getTopic())
                    .put("created_by", solutionDetails.getCreatedBy())
                    .put("description", solutionDetails.getDescription());

            // Only the title, link and description appear on the card built from these fields.
            return constructAISolutionCard(solutionCard);
        } else {
            // The prompt lists every command text joined by ", " and asks for one of them
            // verbatim; the answer is still checked against the list below rather than trusted.
            String prompt = "Given the user message: \"" + userMessage + "\", select THE MOST APPROPRIATE command from THIS EXACT LIST (case- and character-sensitive, including spaces and punctuation): "
                    + String.join(", ", commands) + ". You MUST return ONLY one of these exact commands, exactly as it appears above, with no changes, no additions, no removals, and no explanations. If there is no clear match, return the closest matching command from the list, but it must be copied exactly as it appears above, including all spaces, slashes, and capitalization.";

            JSONObject inputData = new JSONObject();
            JSONObject platformAIObject = new JSONObject().put("query",prompt);
            inputData.put("platform_ai", platformAIObject);
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, userID, "ask_ai",null, false,false,false,false,null,false);
            String platformAIResponse="";
            // A failed call sets the localized failure text as the answer; unless that text equals
            // a command, the check below leads to the help card.
            if(MessageType.FAILED.equals(apiRequest.er.getFinalStatus())){
                platformAIResponse = SDPAPIUtil.getI18NString("sdp.api.favorite.failure");
            }else {
                platformAIResponse = ((JSONObject)apiRequest.result.er.getData()).getString("query_response");
            }

            boolean isValidCommand = false;
            for (String command : commands) {
                if (platformAIResponse.trim().equalsIgnoreCase(command)) {
                    isValidCommand = true;
                    break;
                }
            }
            // An answer that matches no command after trimming and ignoring case falls back to the
            // full help card for this user.
            if (!isValidCommand) {
                return getHelpMessageObject(sdpBotUtil.getBotCommandsArray(this.serviceID, userID), userID);
            }

            JSONArray itemArray = new JSONArray();

            itemArray.put(constructRichTextBlock(new JSONArray().put(constructTextRun(SDPAPIUtil.getI18NString("bot.command") + " " + SDPAPIUtil.getI18NString("zia.suggestion"), "bolder"))));

            // The clickable run submits {"command": answer}; that comes back as a reply with
            // value.command, which handleUserActivity turns into typed text.
            JSONObject actionObj = new JSONObject()
                    .put("type", "Action.Submit")
                    .put("title", platformAIResponse)
                    .put("data", new JSONObject().put("command", platformAIResponse));

            JSONArray inlineArray = new JSONArray();
            inlineArray.put(constructTextRun(platformAIResponse, "bolder", actionObj));
            itemArray.put(constructRichTextBlock(inlineArray));

            JSONObject adaptiveCard = constructAdaptiveCard(itemArray, new JSONArray());
            JSONArray attachArray = constructAttachArray(adaptiveCard);
            return new JSONObject().put("type", "message").put("attachments", attachArray).put("action", "sendActivity");

        }
    }


    /**
     * The solution link carries the thread's current helpdesk as PORTALID and the description is
     * passed through getUnHTMLTrimmedString with a limit of 2000; the result is a ready
     * sendActivity message with one card.
     */
    public JSONObject constructAISolutionCard(JSONObject solution) throws Exception {
        JSONArray attachments = new JSONArray();
        String solutionTitle = solution.optString("title");
        String sdWebUrl = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        String solutionUrl = sdWebUrl+"/ui/solutions?entity_id="+solution.optLong("id")+"&mode=detail&PORTALID="+MDHThreadLocal.getHelpdesk();
        String topic = solution.optString("topic");
        String createdBy = solution.optString("created_by");
        String description = StringUtil.getInstance().getUnHTMLTrimmedString(solution.optString("description"),2000);

        JSONArray items = new JSONArray();
        items.put(constructTextBlock("Small", "Bolder", SDPAPIUtil.getI18NString("msteams.solution"), false));
        // Markdown link syntax inside the TextBlock makes the bold title itself the link to the
        // solution page.
        items.put(constructTextBlock("Large", "Bolder", "["+"**"+solutionTitle+"**"+"]("+solutionUrl+")", false));
        items.put(constructTextBlock("Medium", "default", "**Description**"+":\n\n"+description, true));

        JSONObject solutionCard = constructAdaptiveCard(new JSONArray().put(constructContainer(items)), new JSONArray());
        JSONObject attachment = new JSONObject()
                .put("contentType", "application/vnd.microsoft.card.adaptive")
                .put("content", solutionCard);

        attachments.put(attachment);

        return new JSONObject()
                .put("attachments", attachments).put("type","message").put("action","sendActivity");
    } //ZIA API util

    /**
     * Handles the card action including submissions done in forms, invokes action by platform
     *
     * @param bodyObject The main object from where handling the action
     * @param userID The ID of the user who triggered the action
     * @param userObject The user object
     * @return The JSON object containing details for handling the action
     * @throws Exception if any problem occurs
     */
    private JSONObject handleCardAction(JSONObject bodyObject, Long userID, JSONObject userObject) throws Exception {
        // An invoke or submit that matches no branch leaves this empty object, which
        // handlePostRequest answers with an empty reply.
        JSONObject postObj = new JSONObject();

        if (bodyObject.getString("type").equals("invoke")) {
            String invokeName = bodyObject.optString("name");

            if ("fileConsent/invoke".equals(invokeName)) {
                JSONObject invokeObject = bodyObject.getJSONObject("value");
                // Accepting a file consent card only logs; declining deletes the consent card the
                // user answered.
                if (invokeObject.getString("action").equals("accept")) {
                    logger.fine("Accept action");
                } else {
                    postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                    postObj.put("action", "deleteActivity");
                }
            } else if ("task/fetch".equals(invokeName)) {
                // task/fetch comes from buttons built by constructTaskModuleAction, whose submit
                // data sits under value.data; only viewRequestTaskModule and openSurvey produce a
                // task module, anything else returns the empty object.
                JSONObject invokeObject = bodyObject.optJSONObject("value");
                JSONObject invokeData = invokeObject != null ? invokeObject
                        .optJSONObject("data") : null;

                if (invokeData != null && "viewRequestTaskModule".equals(invokeData
                        .optString("action"))) {
                    // The title falls back to "View Request" when the data carries none.
                    postObj = constructTaskModuleResponse(invokeData.optString("requestTitle", "View Request"),
                            invokeData
                                    .optString("requestUrl"));
                } else if (invokeData != null && "openSurvey".equals(invokeData.optString("action"))) {
                    String surveyURL = invokeData.optString("surveyURL");
                    SDResourceBundle bnd = new SDResourceBundle(userID);
                    String surveyTitle = bnd.getString("sdp.implementation.survey");

                    postObj = constructTaskModuleResponse(surveyTitle, surveyURL);
                }
            } else if (bodyObject.optJSONObject("value") != null && bodyObject.optJSONObject("value")
                    .has("portalID")) {

                // Reached from a tap on the portal list card, whose invoke value carries portalID
                // and the HTML-encoded portalName; the choice is saved in the user mapping before
                // the confirmation text is built.
                JSONObject invokeObject = bodyObject.getJSONObject("value");
                setUserPortal(userObject, invokeObject.getLong("portalID"));
                postObj = new JSONObject().put("action", "sendActivity").put("type", "message");
                postObj.put("text", "***" + invokeObject.getString("portalName") + "*** instance has been set");
            }
        } else if (bodyObject.has("value")) {
            // value.action must exist, since getString throws without it; most cases delete the
            // card the user answered before building the next one, so the old card disappears
            // first.
            JSONObject valueObject = bodyObject.getJSONObject("value");
            String action = valueObject.getString("action");

            postObj = new JSONObject();
            switch (action) {
            case "createRequest":
                postObj = handleCreateRequest(bodyObject, userID);
                break;
            case "getTemplates":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getChooseTemplateObject(userID);
                break;
            case "getHelp":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID,
                        userID), userID);
                break;
            case "getSearchSolutions":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getSearchSolutionsObject(userID);
                break;
            case "getAnnouncements":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = getAnnouncementCarouselObject(sdpBotUtil.getAnnouncements(userID).getJSONArray("announcements"), userID);
                break;
            case "chooseTemplate":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                Long templateID = valueObject.optLong("requestTemplate");
                JSONObject templateObj = new JSONObject().put("templateID", templateID);
                // The chosen template id waits in userRequestObject until the quick-create form
                // built next is submitted as createRequest.
                userRequestObject.put(String.valueOf(userID), templateObj);
                // getCreateRequestCardObject takes the user from the thread, which
                // handleUserActivity set to this user.
                postObj = getCreateRequestCardObject();
                break;
            case "askAIWithSubject":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                // Any template chosen earlier is dropped, so a later create starts without it.
                userRequestObject.remove(String.valueOf(userID));
                postObj = suggestSolutionsByGPT(bodyObject.optJSONObject("value").optString("subject"), userID);
                break;
            case "showAssignList":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                Long reqID = valueObject.optLong("requestID");
                JSONObject requestObj = new JSONObject().put("requestID", reqID);
                // The request id waits in userRequestObject for the assignTech submit from the
                // technician list built next.
                userRequestObject.put(String.valueOf(userID), requestObj);
                postObj = getTechListObj(userID, reqID);
                break;
            case "askGPTForSolutions":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                String searchText = valueObject.optString("searchText");
                postObj = suggestSolutionsByGPT(searchText, userID);
                break;
            case "summarizeRequest":
                // No delete here, so the request card stays and the summary arrives as a separate
                // message.
                Long reqID1 = valueObject.optLong("requestID");
                postObj = constructSummarization(reqID1, userID);
                break;
            case "zia_option_selected":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                // The option id from the clicked button is passed on to handleZiaOptionSelection,
                // which requires a stored zia context.
                postObj = handleZiaOptionSelection(valueObject, userID);
                break;
                
            case "zia_radio_selected":
                //This action handles ZIA radio button selection
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                // zia_radio_selection is the id of the ChoiceSet built in createZiaAdaptiveCard;
                // the chosen option id is sent to askZia as if the user had typed it.
                String selectedOptionId = valueObject.optString("zia_radio_selection", "");
                if (selectedOptionId != null && !selectedOptionId.trim().isEmpty()) {
                    //Simulate user clicking a button with this option ID
                    JSONObject nextZiaResponse = ziaPluginUtil.askZia("msTeams", selectedOptionId, userID);
                    // When askZia returns null the switch breaks with postObj holding only what
                    // executeTeamsAction left on it after the delete (no action), so nothing
                    // further is sent.
                    if (nextZiaResponse != null) {
                        JSONObject adaptiveCardResponse = createZiaAdaptiveCard(nextZiaResponse, String.valueOf(userID));
                        if (adaptiveCardResponse != null) {
                            return adaptiveCardResponse;
                        } else {
                            String replyText = formatZiaResponseAsText(nextZiaResponse);
                            return new JSONObject().put("type", "message").put("text", replyText).put("action", "sendActivity");
                        }
                    }
                } else {
                    SDResourceBundle rb = new SDResourceBundle(userID);
                    return new JSONObject().put("type", "message").put("text",rb.getString("sdp.api.invalid.fields")).put("action", "sendActivity");
                }
                break;
            case "take_action":
                // Handle "Take Action" button press
                String quest = "32";
                // The constant quest is sent to askZia as the user's input; the reply is shown as
                // a card when createZiaAdaptiveCard can build one, otherwise as text.
                JSONObject ziaAnswer = ziaPluginUtil.askZia("msTeams", quest, userID);

                if (ziaAnswer != null) {
                    // Check if response has options to create interactive card
                    JSONObject adaptiveCardResponse = createZiaAdaptiveCard(ziaAnswer, String.valueOf(userID));
                    if (adaptiveCardResponse != null) {
                        postObj = adaptiveCardResponse;
                    } else {
                        // Fallback to text response
                        String replyText = formatZiaResponseAsText(ziaAnswer);
                        postObj.put("type", "message").put("text", replyText).put("action", "sendActivity");
                    }
                } else {
                    postObj.put("type", "message").put("text", "").put("action", "sendActivity");
                }
                break;
                
            case "approval_action":
                // Route to ZIA approval handler
                postObj = handleApprovalAction(valueObject, userID);
                break;
                
            case "assignTech":
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                postObj = handleTechAssign(bodyObject, userID);
                break;
            case "cancel":
                // Deletes the card the user cancelled; the stored template or request id for this
                // user is cleared so a later create or assign does not pick it up.
                postObj.put("activityID", bodyObject.getString("replyToId"));

                // Delete the previously sent list card.
                if (!userRequestObject.isEmpty()) {
                    userRequestObject.remove(String.valueOf(userID));
                }

                postObj.put("action", "deleteActivity");
                
                // Check if there's an active ZIA context for this user
                // If user clicks cancel while in ZIA flow, show the ZIA start menu
                if (ziaContextMap.containsKey(userID + "_zia_context")) {
                    // With an active zia context the cancel restarts the flow instead: a card from
                    // restartZia replaces postObj, or the action key is overwritten with
                    // sendActivity carrying the text, so the cancelled card is not deleted in that
                    // case.
                    JSONObject restart = ziaPluginUtil.restartZia("msTeams", userID);
                    if (restart != null) {
                        JSONObject adaptiveCardResponse = createZiaAdaptiveCard(restart, String.valueOf(userID));
                        if (adaptiveCardResponse != null) {
                            postObj = adaptiveCardResponse;
                        } else {
                            String replyText = formatZiaResponseAsText(restart);
                            postObj.put("type", "message").put("text", replyText).put("action", "sendActivity");
                        }
                    } else {
                        postObj.put("type", "message").put("text", "").put("action", "sendActivity");
                    }
                }
                break;
            case "chatWithTechnician":
                Long requestID = null;
                JSONObject reqChatObj = new JSONObject();
                // With a request id the chat is tied to that request; without one the user picks a
                // support group from the start-chat card.
                if (valueObject.has("requestID")) {
                    requestID = valueObject.getLong("requestID");
                    reqChatObj.put("request", requestID);
                    postObj = handleStartChat(userID, reqChatObj);
                } else {
                    postObj = getStartChatObject(userID);
                }
                break;
            case "chatWithRequester":
                Long requestId = null;
                SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
                JSONArray techActiveChats = ChatUtil.getInstance().getUserActiveChats(userID, null);
                int techActiveChatsLength = techActiveChats.length();
                JSONObject techChatObj = new JSONObject();
                
                if (valueObject.has("requestID")) {
                    requestId = valueObject.getLong("requestID");

                    // The request is read under its own portal, and the finally block puts the
                    // caller's helpdesk back before any return.
                    Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
                    try {
                        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestId));
                        JSONObject requestDetails = SDPAPIUtil.invokeGetAPI("request", requestId, null, null,
                                        false, false, false, null
                                ).result.getResultJSON(EntityOperation.GET).getJSONObject("request");

                        Long requesterID = requestDetails.optJSONObject("requester").optLong("id");

                        // A requester whose chat is disabled gets a notice and no chat is opened.
                        boolean isChatEnabled = ChatUtil.getInstance().isChatEnabled(requesterID, "Requester");

                        if (!isChatEnabled) {
                            return new JSONObject().put("type", "message").put("text", bnd.getString("api.chat.user.chat.disabled.message"))
                                    .put("action", "sendActivity");
                        }

                        techChatObj.put("request", requestId);
                        // An active chat of this technician already tied to the same request
                        // blocks a second one; optLong gives 0 for chats without request_id, which
                        // never equals a real id here.
                        for (int i = 0; i < techActiveChatsLength; i++) {
                            JSONObject activeChatObj = techActiveChats.getJSONObject(i);
                            Long chatRequestID = activeChatObj.optLong("request_id");
                            if (chatRequestID.equals(requestId)) {
                                return new JSONObject().put("type", "message").put("text", bnd.getString(
                                                    "api.chat.user.workorder.warning.message"))
                                            .put("action", "sendActivity");
                            }
                        }
                        postObj = handleStartChat(userID, techChatObj);
                    } finally {
                        MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
                    }
                } else {
                    postObj = getStartChatObject(userID);
                }
                break;
            case "addNote":
                // The note form comes from the add-note show card; replyToId is the card to delete
                // when the note is saved.
                postObj = handleAddNoteRequest(userID, valueObject, bodyObject.getString("replyToId"));
                break;
            case "startChat":
                Long supportGroupID = null;
                JSONObject chatObj = new JSONObject();
                postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                executeTeamsAction("deleteActivity", serviceID, userID, postObj);

                // The support group comes from the start-chat card's ChoiceSet; without a
                // selection the chat request carries no group.
                if (valueObject.has("supportGroup")) {
                    supportGroupID = valueObject.getLong("supportGroup");
                    chatObj.put("group", supportGroupID);

                }
                postObj = handleStartChat(userID, chatObj);
                break;

            case "approve":
                // approve and reject come from constructApproveRejectCard when the user had no zia
                // context; the data carries entity, entityID, approvalLevel and approvalID.
                postObj = handleApprovalAction(valueObject, userID, true, bodyObject.getString("replyToId"));
                break;
            case "reject":
                postObj = handleApprovalAction(valueObject, userID, false, bodyObject.getString("replyToId"));
                break;
            case "zia_approve":
            case "zia_reject":
                // Route to ZIA approval handler
                postObj = handleApprovalAction(valueObject, userID);
                break;
            case "needClarification":
                postObj = handleClarificationAction(valueObject, userID, bodyObject.getString("replyToId"));
                break;
            case "searchRequest":
                postObj = handleSearchRequest(valueObject, userID, bodyObject.getString("replyToId"));
                break;

            case "searchSolution":
                postObj = handleSearchSolution(valueObject, userID, bodyObject.getString("replyToId"));
                break;

            case "showRequest":
                postObj = handleShowRequest(valueObject, userID);
                break;
            case "pickUp":
                postObj = handlePickUpRequest(valueObject, userID, bodyObject
                        .getString("replyToId"), bodyObject.getJSONObject(
                        "conversation"));
                break;
            case "notif_approve":
            case "notif_reject":
                // Both notification actions share the approval handler; true means approve.
                Boolean operation = "notif_approve".equals(action);
                postObj = handleApprovalAction(valueObject, userID, operation, bodyObject.getString("replyToId"));
                break;
            case "summarizeWithAI":
                postObj = constructSummarization(valueObject.getLong(
                        "requestID"), userID);
                break;
            case "custom":
                // Custom command actions run under the default helpdesk with user_id added to the
                // submitted data.
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                valueObject.put("user_id", userID);
                postObj  = SDPBotUtil.handleCustomCommandActions(valueObject);
                break;
            }
        }
        return postObj;
    }

    /**
     * Suggests the solutions by GPT
     * @param searchText The search text
     * @param userID The user ID
     * @return The JSON object
     * @throws Exception if an error occurs
     */
    private JSONObject suggestSolutionsByGPT(String searchText, Long userID) throws Exception {
        // A disabled solution_suggestion use case gets a notice instead of a suggestion.
        if (!PlatformAIUtil.isUseCaseEnabled("solution_suggestion")) {
            return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("platformai.usecase.disabled")).put("action", "sendActivity");
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The AI suggestion text is sent unchanged as the message body.
        String suggestedSolution = sdpBotUtil.solutionSuggestionbyAI(searchText, userID);
        return new JSONObject().put("type", "message").put("text", suggestedSolution).put("action", "sendActivity");
    }

    /**
     * Gets the message object regarding tech. assignment
     * @param bodyObject The body object
     * @param userID The user ID
     * @return The JSON object
     * @throws Exception if an error occurs
     */
    private JSONObject handleTechAssign(JSONObject bodyObject, Long userID) throws Exception {
        // Relies on a prior "showAssignList" action having stored {"requestID": ...} under this
        // user's key; without that entry get returns null and this line throws.
        Long requestID = userRequestObject.get(String.valueOf(userID)).optLong("requestID");
        // The update runs under the request's own portal, found from the request id, and the
        // caller's helpdesk is restored in the finally block.
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject postObj = new JSONObject();
        JSONObject responseObj;
        JSONObject inputData = new JSONObject();
        // assignTech is the id of the technician ChoiceSet built by getTechListObj; its value is
        // the technician id.
        Long techID = bodyObject.optJSONObject("value").optLong("assignTech");
        inputData.put("technician", new JSONObject().put("id", techID));

        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestID));
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(
                "request",
                requestID,
                null,
                inputData,
                userID,
                false,
                false,
                false,
                false,
                null,
                false,
                Boolean.TRUE
            );
            responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
        } finally {
            MDHThreadLocal.setHelpdeskId(previousPortalID);
        }
        // For status_code 2000 the confirmation names the request id and the technician; otherwise
        // the first API message is shown, or a generic failure text when there is none.
        if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
            postObj.put("type", "message");
            postObj.put("text", bnd.getString("sdp.notification.request.assigntech", new Object[]{String.valueOf(requestID), ServiceDeskUtil.getInstance().getUserName(techID)}));
            postObj.put("action", "sendActivity");
        } else if (responseObj.has("response_status") && responseObj.getJSONObject("response_status").has("messages")) {
            JSONArray messagesArray = responseObj.getJSONObject("response_status").optJSONArray("messages");
            if (messagesArray != null && messagesArray.length() > 0) {
                String message = messagesArray.optJSONObject(0).optString("message");
                return new JSONObject().put("type", "message").put("text", message).put("action", "sendActivity");
            }
        } else {
            postObj.put("type", "message");
            postObj.put("text", bnd.getString("sdp.api.favorite.failure"));
            postObj.put("action", "sendActivity");
        }
        userRequestObject.remove(String.valueOf(userID));
        return postObj;
    }

    /**
     * Calculates Levenshtein distance between two strings
     * @param s1 The first string
     * @param s2 The second string
     * @return The Levenshtein distance
     */
    private int calculateLevenshteinDistance(String s1, String s2) {
        // Null input returns Integer.MAX_VALUE, which findBestMatchingCommand turns into a large
        // negative similarity, so that pair can never pass the threshold.
        if (s1 == null || s2 == null) {
            return Integer.MAX_VALUE;
        }
        
        // Case and outer spaces are ignored, so "  HELP" and "help" have distance 0.
        s1 = s1.toLowerCase().trim();
        s2 = s2.toLowerCase().trim();

        // Either side over 150 characters after trimming also gives MAX_VALUE, which keeps the
        // table at most 151x151 cells.
        if (s1.length() > 150 || s2.length() > 150) {
            return Integer.MAX_VALUE;
        }
        
        int s1Length = s1.length();
        int s2Length = s2.length();
        
        // Create a matrix to store distances
        int[][] dp = new int[s1Length + 1][s2Length + 1];
        
        // Initialize first row and column
        for (int i = 0; i <= s1Length; i++) {
            // Column 0 is the cost of deleting the first i characters of s1, row 0 the cost of
            // inserting the first j characters of s2.
            dp[i][0] = i;
        }
        for (int j = 0; j <= s2Length; j++) {
            dp[0][j] = j;
        }
        
        // Fill the matrix using dynamic programming
        for (int i = 1; i <= s1Length; i++) {
            for (int j = 1; j <= s2Length; j++) {
                // Matching characters carry the diagonal cost over unchanged.
                if (s1.charAt(i - 1) == s2.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1]; // No operation needed
                } else {
                    // Each step costs 1 plus the cheapest neighbour; a swap of two adjacent
                    // letters counts as two substitutions, so "/hlep" against "/help" gives 2.
                    dp[i][j] = 1 + Math.min(Math.min(
                        dp[i - 1][j],     // Deletion
                        dp[i][j - 1]),    // Insertion
                        dp[i - 1][j - 1]  // Substitution
                    );
                }
            }
        }
        
        // The bottom-right cell is the edit distance of the whole strings, for example 1 for
        // "help" against "/help" (one insertion).
        return dp[s1Length][s2Length];
    }

    /**
     * Calculates semantic similarity between user input and command
     * Uses synonym matching and keyword analysis
     * @param userInput The user input
     * @param command The command to match
     * @param description The command description
     * @return The similarity score, 0.0 when nothing matches
     */
    private double calculateSemanticSimilarity(String userInput, String command, String description) {
        // Either side null scores 0.0; a null description is treated as empty.
        if (userInput == null || command == null) {
            return 0.0;
        }
        
        // Normalize inputs
        userInput = userInput.toLowerCase().trim();
        command = command.toLowerCase().trim();
        String desc = (description != null) ? description.toLowerCase().trim() : "";
        
        // Define synonym groups for common terms
        Map<String, Set<String>> synonymGroups = new HashMap<>();
        // Lookups go through the value sets only, so a key word such as "view" or "help" is not a
        // synonym of its own group; "help" does sit in the solution set, so "help" and "fix" count
        // as synonyms while "help" and "assist" do not.
        synonymGroups.put("view", Set.of("show", "display", "see", "list", "get"));
        synonymGroups.put("search", Set.of("find", "lookup", "query", "seek"));
        synonymGroups.put("create", Set.of("add", "new", "make", "submit"));
        synonymGroups.put("request", Set.of("ticket", "issue", "case", "inquiry"));
        synonymGroups.put("approval", Set.of("approve", "waiting", "reject"));
        synonymGroups.put("open", Set.of("active", "current", "ongoing"));
        synonymGroups.put("announcement", Set.of("news", "notification", "alert", "update"));
        synonymGroups.put("solution", Set.of("answer", "resolution", "fix", "help"));
        synonymGroups.put("chat", Set.of("talk", "conversation", "message"));
        synonymGroups.put("help", Set.of("assist", "support", "guide", "info"));
        
        // Extract keywords from user input
        Set<String> userTokens = new HashSet<>(Arrays.asList(userInput.split("\\s+")));
        // Tokens keep punctuation, so "/view" never equals the user word "view"; an empty command
        // gives the token "", which every user token contains, so each user token then adds 0.5 in
        // the partial loop.
        Set<String> commandTokens = new HashSet<>(Arrays.asList(command.split("\\s+")));
        Set<String> descTokens = new HashSet<>(Arrays.asList(desc.split("\\s+")));
        
        // A token can score in all three loops; the word "find" against the command token "find"
        // earns 1.0 direct, 0.8 synonym and 0.5 partial, so the result can exceed 1.0.
        double directMatches = 0.0;
        double synonymMatches = 0.0;
        double partialMatches = 0.0;
        
        // Check direct keyword matches
        for (String userToken : userTokens) {
            // Direct hits count once per user token, whether the word appears in the command or in
            // the description.
            if (commandTokens.contains(userToken) || descTokens.contains(userToken)) {
                directMatches += 1.0;
            }
        }
        
        // Check synonym matches
        for (String userToken : userTokens) {
            for (String commandToken : commandTokens) {
                // Every synonym pair scores: 0.8 for each command token and 0.6 for each
                // description token in the same group.
                if (areSynonyms(userToken, commandToken, synonymGroups)) {
                    synonymMatches += 0.8; // Slightly lower score for synonyms
                }
            }
            for (String descToken : descTokens) {
                if (areSynonyms(userToken, descToken, synonymGroups)) {
                    synonymMatches += 0.6; // Even lower for description synonyms
                }
            }
        }
        
        // Check partial word matches (substring matching)
        for (String userToken : userTokens) {
            for (String commandToken : commandTokens) {
                // Substring matching in both directions, for example "request" inside "requests"
                // or "requests" against "requests" itself, each adding 0.5.
                if (userToken.contains(commandToken) || commandToken.contains(userToken)) {
                    partialMatches += 0.5;
                }
            }
        }
        
        // Calculate final similarity score
        double totalMatches = directMatches + synonymMatches + partialMatches;
        // The sum is divided by the larger token count. Example: "show requests" against "/view
        // all requests" with description "shows all your requests" gets 1.0 direct for "requests",
        // no synonym hits and 0.5 partial, so 1.5 / 3 = 0.5.
        double maxPossibleMatches = Math.max(userTokens.size(), commandTokens.size());
        
        return maxPossibleMatches > 0 ? totalMatches / maxPossibleMatches : 0.0;
    }
    
    /**
     * Checks if two words are synonyms based on predefined groups
     * @param word1 First word
     * @param word2 Second word
     * @param synonymGroups Map of synonym groups
     * @return true if words are synonyms
     */
    private boolean areSynonyms(String word1, String word2, Map<String, Set<String>> synonymGroups) {
        // True only when one value set contains both words; identical words inside a set also
        // count, and the map keys are not consulted.
        for (Set<String> group : synonymGroups.values()) {
            if (group.contains(word1) && group.contains(word2)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Inner class to hold fuzzy match result with command name and confidence.
	 */
	private static class FuzzyMatchResult {
		private final String command;
		private final double confidence;
		/**
		 * The only construction in this class passes true, so handleUserMessage always executes a
		 * returned match rather than showing suggestions.
		 */
		private final boolean shouldAutoExecute;

		public FuzzyMatchResult(String command, double confidence, boolean shouldAutoExecute) {
			this.command = command;
			this.confidence = confidence;
			this.shouldAutoExecute = shouldAutoExecute;
		}

		public String getCommand() { return command; }
		public double getConfidence() { return confidence; }
		public boolean shouldAutoExecute() { return shouldAutoExecute; }
	}

	/**
	 * Finds the best matching command from the user's input using fuzzy matching.
	 *
	 * This method compares user input against all stored bot commands using a combination of
	 * Levenshtein distance (edit distance) and semantic similarity scoring.
	 *
	 * Matching thresholds:
	 * - >= 30%: Match found, marked for auto-execution
	 * - < 30%: No match found
	 *
	 * @param userInput The user's typed message
	 * @param commandMap HashMap of all bot commands
	 * @return FuzzyMatchResult containing command name, confidence score, and execution decision
	 */
	private FuzzyMatchResult findBestMatchingCommand(String userInput, HashMap<String, JSONObject> commandMap) {
		// Null or blank input and a missing or empty command map give null, which
		// handleUserMessage answers with the suggested-actions card.
		if(userInput == null || userInput.trim().isEmpty() || commandMap == null || commandMap.isEmpty()) {
			return null;
		}

		userInput = userInput.trim();

		// Skip if message is unusually long (more than 150 chars)
		// Command prediction is meant for short, intentional commands, not conversational text
		if(userInput.length() > 150) {
			// The 150-character cut is applied to the trimmed text, the same limit
			// calculateLevenshteinDistance uses.
			return null;
		}

		String bestMatch = null;
		double bestScore = 0.0;
		// Worked example: "help" against "/help" scores semantic 0.5 and edit similarity 1 - 1/5 =
		// 0.8, so 0.5*0.7 + 0.8*0.3 = 0.59, plus the 0.2 containment boost gives 0.79, above 0.30.
		// The typo "/hlep" against "/help" scores 0 + 0.6*0.3 = 0.18 and is rejected.
		final double SIMILARITY_THRESHOLD = 0.30;

		// Iterate through all available commands
		for(Map.Entry<String, JSONObject> entry : commandMap.entrySet()) {
			String internalName = entry.getKey();
			JSONObject commandObj = entry.getValue();

			// Skip custom commands and special internal commands
			if(internalName.equals("revoke") || internalName.contains("_custom") || internalName.equals("endChat")) {
				// revoke, custom commands and endChat are never predicted, so they run only when
				// typed exactly.
				continue;
			}

			String command = commandObj.optString("command", "");
			String description = commandObj.optString("description", "");

			// Method 1: Semantic similarity
			double semanticScore = calculateSemanticSimilarity(userInput, command, description);

			// Method 2: Levenshtein distance (for typo tolerance) - keep as secondary signal
			int levenshteinDist = calculateLevenshteinDistance(userInput, command);
			int maxLength = Math.max(userInput.length(), command.length());
			// Similarity is 1 minus distance over the longer length; a MAX_VALUE distance makes it
			// hugely negative, which rules that command out.
			double levenshteinSimilarity = maxLength > 0 ? 1.0 - ((double) levenshteinDist / maxLength) : 0.0;

			// Combined score: Weight semantic matching higher (70%) than Levenshtein (30%)
			double combinedScore = (semanticScore * 0.7) + (levenshteinSimilarity * 0.3);

			// Boost score if user input contains the command keyword
			if(command.toLowerCase().contains(userInput.toLowerCase()) ||
				userInput.toLowerCase().contains(command.toLowerCase())) {
				// The boost applies when either text contains the other after lower-casing, for
				// example "overview" inside "/overview".
				combinedScore += 0.2;
			}

			// Update best match if this score is higher
			if(combinedScore > bestScore && combinedScore >= SIMILARITY_THRESHOLD) {
				// The strict > keeps the first command reaching the best score; HashMap iteration
				// order decides which of two equal scores wins.
				bestScore = combinedScore;
				bestMatch = internalName;
			}
		}

		// Return result if found
		if(bestMatch != null) {
			boolean shouldExecute = true;
			return new FuzzyMatchResult(bestMatch, bestScore, shouldExecute);
		}

		return null;
	}

	/**
	 * Executes a command by its internal name (reusing existing command handling logic).
	 *
	 * @param internalName The internal name of the command to execute
	 * @param commandMap HashMap of all bot commands
	 * @param userID The user ID
	 * @return JSONObject response from command execution
	 * @throws Exception
	 */
	private JSONObject executeCommandByInternalName(String internalName, HashMap<String, JSONObject> commandMap, Long userID) throws Exception {
		// Unknown internal names, and names without a branch below such as startZia, end in the
		// help card.
		JSONObject commandObj = commandMap.get(internalName);
		if(commandObj == null) {
			return getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID), userID);
		}

		// Reuse the existing command handling logic from handleUserMessage
		if(internalName.equals("viewAllRequests")) {
			return getRequestsCarouselObject(sdpBotUtil.getAllRequests(userID).getJSONArray("requests"), userID, "all");
		}
		else if(internalName.equals("viewOpenRequests")) {
			return getRequestsCarouselObject(sdpBotUtil.getOpenRequests(userID).getJSONArray("requests"), userID, "open");
		}
		else if(internalName.equals("searchRequests")) {
			return getSearchRequestObject(userID);
		}
		else if(internalName.equals("pendingApprovals")) {
			return getApprovalsCarouselObject(sdpBotUtil.getPendingApprovals(userID), userID);
		}
		else if(internalName.equals("overview")) {
			// The overview uses the thread's helpdesk id as the portal, which handleUserMessage
			// set to the user's selected portal before calling here.
			return constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID), sdpBotUtil.getPendingApprovals(userID), userID, MDHThreadLocal.getHelpdesk());
		}
		else if(internalName.equals("selectInstance")) {
			return getPortalSelectionObject(userID);
		}
		else if(internalName.equals("createRequest")) {
			return getChooseTemplateObject(userID);
		}
		else if(internalName.equals("viewAnnouncements")) {
			return getAnnouncementCarouselObject(sdpBotUtil.getAnnouncements(userID).getJSONArray("announcements"), userID);
		}
		else if(internalName.equals("searchSolutions")) {
			return getSearchSolutionsObject(userID);
		}
		else if(internalName.equals("help")) {
			return getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID), userID);
		}
		else if(internalName.equals("chat")) {
			return getStartChatObject(userID);
		}

		// Fallback to help
		return getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID), userID);
	}

	private JSONObject handleUserMessage(JSONObject bodyObject, Long userID, JSONObject userObject) throws Exception
	{
		// Text is trimmed and double blank lines are collapsed to one before any command
		// comparison.
		String text = bodyObject.optString("text").trim();

		Long selectedPortalID = userObject.getJSONObject("value").optLong("selectedPortalID",-1L);

		text = text.replace("\n\n", "\n");

		Long currentPortalID = MDHThreadLocal.getHelpdesk();

		// The command list belongs to the integration and is read under the default helpdesk; the
		// user's portal is set again before commands run.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

		HashMap<String, JSONObject> commandMap = sdpBotUtil.getBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));

		// On first message, re-initialize bot commands if any default command is missing
		if(!botCommandsChecked) {
			// Default commands come from getDefaultCommands; if any internal_name is missing from
			// the stored map, initBotCommands rebuilds the list and the map is re-read, and a
			// failure is only logged.
			try {
				JSONArray defaultCommands = getDefaultCommands(integrationUtil.getIntegrationServiceID("msTeams"));
				boolean hasMissing = false;
				for(int i = 0, length = defaultCommands.length(); i < length; i++) {
					String internalName = defaultCommands.getJSONObject(i).getString("internal_name");
					if(!commandMap.containsKey(internalName)) {
						hasMissing = true;
						break;
					}
				}
				if(hasMissing) {
					sdpBotUtil.initBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));
					commandMap = sdpBotUtil.getBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));
				}
			} catch(Exception e) {
				logger.log(Level.WARNING, "Error checking/initializing bot commands", e);
			}
			// Set after success or failure alike, so the check is not retried on later messages.
			botCommandsChecked = true;
		}

		MDHThreadLocal.setHelpdeskId(selectedPortalID);

		JSONObject postObj = new JSONObject();

		// With no portal chosen, every message except one containing the revoke command gets the
		// portal selection card; when the command map has no revoke entry this gate is skipped and
		// commands run without a chosen portal.
		if(selectedPortalID.longValue() == -1L && commandMap.containsKey("revoke") && !text.contains(commandMap.get("revoke").getString("command"))) {
			 postObj = getPortalSelectionObject(userID);			
		}
		else if(commandMap.containsKey("revoke") && text.contains(commandMap.get("revoke").getString("command"))) {
			 // Revoke matches by contains, so "please /revoke" also revokes. The conversation is
			 // copied into the reply because the mapping is deleted next, and executeTeamsAction
			 // could no longer find the conversation from the user id.
			 postObj = getRevokeMessageObject(SDUtil.getUserName(userID, "User"));
			 postObj.put("conversation", bodyObject.getJSONObject("conversation"));
			 Long currentPortal = MDHThreadLocal.getHelpdesk();
			 MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			 // The stored mapping row is deleted under the default helpdesk, where the integration
			 // records are read and written.
			 integrationUtil.deleteFieldsData(Long.valueOf(userObject.getLong("fieldsDataID")));
			 MDHThreadLocal.setHelpdeskId(currentPortal);
		}
		else
		{
			try
			{
				MDHThreadLocal.setHelpdeskId(selectedPortalID);

				// While the zia flag is on and this user has a zia context, typed text goes to
				// askZia; only "/exit zia", "/commands" and "/help" are answered locally.
				if(serviceConfigObject.optBoolean("isZiaEnabled") && ziaContextMap.containsKey(userID + "_zia_context"))
				{
					if(text.equalsIgnoreCase("/exit zia"))
					{
						ziaContextMap.remove(userID + "_zia_context");
						postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID), userID);
					}
					else if(text.equalsIgnoreCase("/commands")) {
						JSONArray ziaCommands = ziaPluginUtil.getZiaSlashCommands();
						postObj = getZiaCommandsMessageObject(ziaCommands, userID);
					}
					else if(text.equalsIgnoreCase("/help")) {
						postObj = getHelpMessageObject(getZiaHelpCommands(userID), userID);
					}
					else
					{
						// "/restart zia" clears the stored context and restarts, and the same text
						// is then still sent to askZia so the reply shows the restarted flow.
						if(text.equalsIgnoreCase("/restart zia")) {
							ziaContextMap.remove(userID + "_zia_context");
							ziaPluginUtil.restartZia("msTeams", userID);
						}
						JSONObject ziaAnswer = ziaPluginUtil.askZia("msTeams", text, userID);

						if(ziaAnswer != null) {
							// Try to create adaptive card from Zia response
							JSONObject adaptiveCardResponse = createZiaAdaptiveCard(ziaAnswer, String.valueOf(userID), text);
							if(adaptiveCardResponse != null) {
								postObj = adaptiveCardResponse;
							} else {
								// Fallback: send text response
								String replyText = formatZiaResponseAsText(ziaAnswer);
								postObj.put("type", "message")
									.put("text", replyText)
									.put("action", "sendActivity");
							}
						} else {
							// If ziaAnswer is null, send empty message
							postObj.put("type", "message")
								.put("text", "")
								.put("action", "sendActivity");
						}
					}
				}
				else if(commandMap.containsKey("viewAllRequests") && text.equalsIgnoreCase(commandMap.get("viewAllRequests").getString("command")))
				{
					// Commands compare the whole text ignoring case with each configured command
					// string, in this fixed order, so the first branch wins if two commands share
					// a text.
					postObj = getRequestsCarouselObject(sdpBotUtil.getAllRequests(userID).getJSONArray("requests"), userID, "all");
				}
				else if(commandMap.containsKey("viewOpenRequests") && text.equalsIgnoreCase(commandMap.get("viewOpenRequests").getString("command")))
				{
					postObj = getRequestsCarouselObject(sdpBotUtil.getOpenRequests(userID).getJSONArray("requests"), userID, "open");
				}
				else if(commandMap.containsKey("searchRequests") && text.equalsIgnoreCase(commandMap.get("searchRequests").getString("command")))
				{
					// Each branch reads its command text from the map, so renaming a command in
					// the saved settings changes what users must type without code changes.
					postObj = getSearchRequestObject(userID);
				}
				else if(commandMap.containsKey("pendingApprovals") && text.equalsIgnoreCase(commandMap.get("pendingApprovals").getString("command")))
				{
					postObj = getApprovalsCarouselObject(sdpBotUtil.getPendingApprovals(userID), userID);
				}
				else if(commandMap.containsKey("overview") && text.equalsIgnoreCase(commandMap.get("overview").getString("command")))
				{
					postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID), sdpBotUtil.getPendingApprovals(userID), userID, selectedPortalID);
				}
				else if(commandMap.containsKey("selectInstance") && text.equalsIgnoreCase(commandMap.get("selectInstance").getString("command")))
				{
					postObj = getPortalSelectionObject(userID);
				}
				else if(commandMap.containsKey("createRequest") && text.equalsIgnoreCase(commandMap.get("createRequest").getString("command")))
				{
					postObj = getChooseTemplateObject(userID);
				}
				else if(commandMap.containsKey("viewAnnouncements") && text.equalsIgnoreCase(commandMap.get("viewAnnouncements").getString("command")))
				{
					postObj = getAnnouncementCarouselObject(sdpBotUtil.getAnnouncements(userID).getJSONArray("announcements"), userID);
				}
				else if(text.equalsIgnoreCase("/help") && commandMap.containsKey("help"))
				{
					// The literal "/help" works even when the help command's stored text differs,
					// as long as a help command exists.
					postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID), userID);
				}
				else if(commandMap.containsKey("searchSolutions") && text.equalsIgnoreCase(commandMap.get("searchSolutions").getString("command")))
				{
					postObj = getSearchSolutionsObject(userID);
				}
				else if(commandMap.containsKey("startZia") && text.equalsIgnoreCase(commandMap.get("startZia").getString("command")))
				{
					// With the zia flag off the user gets the not-enabled notice; with it on the
					// flow is restarted and the command text itself is sent to askZia to obtain
					// the opening menu.
					if(serviceConfigObject.optBoolean("isZiaEnabled"))
					{
						ziaPluginUtil.restartZia("msTeams", userID);
						JSONObject ziaAnswer = ziaPluginUtil.askZia("msTeams", text, userID);
						if(ziaAnswer != null) {
							// Try to create adaptive card from Zia response
							JSONObject adaptiveCardResponse = createZiaAdaptiveCard(ziaAnswer, String.valueOf(userID));
							if(adaptiveCardResponse != null) {
								postObj = adaptiveCardResponse;
							} else {
								// Fallback: send text response
								String replyText = formatZiaResponseAsText(ziaAnswer);
								postObj.put("type", "message")
									.put("text", replyText)
									.put("action", "sendActivity");
							}
						} else {
							postObj.put("type", "message")
								.put("text", SDPAPIUtil.getI18NString("msteams.zia.notenabled"))
								.put("action", "sendActivity");
						}
					} else {
						postObj.put("type", "message")
							.put("text", SDPAPIUtil.getI18NString("msteams.zia.notenabled"))
							.put("action", "sendActivity");
					}
				}
				else if(commandMap.containsKey("help") && text.equalsIgnoreCase(commandMap.get("help").getString("command")))
				{
					postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID), userID);
				}
				else if(commandMap.containsKey("endChat") && text.equalsIgnoreCase(commandMap.get("endChat").getString("command")))
				{
					postObj = handleEndChat(userID);
				}
				else if(commandMap.containsKey("chat") && text.split("'")[0].trim().equalsIgnoreCase(commandMap.get("chat").getString("command")))
				{
					// The request id follows the first apostrophe: "/chat '42'" splits into "/chat
					// " and "42", and 42 becomes the chat's request; a non-numeric id throws, is
					// caught below, and leaves an empty reply.
					String[] str = text.split("'");
					if(str.length > 1)
					{
						Long requestID = new Long(str[1].trim());
						JSONObject reqChatObj = new JSONObject();
						reqChatObj.put("request", requestID);
						postObj = handleStartChat(userID, reqChatObj);
					}
					else
					{
						postObj = getStartChatObject(userID);
					}
				}
				else if(sdpBotUtil.getIntegrationChatID(userID, "msTeams") != null)
				{
					// During a technician chat everything typed is relayed; the first attachment's
					// contentUrl is sent first as its own message, with spaces encoded as %20.
					if(bodyObject.has("attachments")) {
						JSONObject attachment = bodyObject.getJSONArray("attachments").getJSONObject(0);
			
						if(attachment.has("contentUrl")){
							String attachUrl = attachment.getString("contentUrl");
							attachUrl = attachUrl.replace(" ", "%20");
							sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", attachUrl), "msTeams");
						}
					}
					// The relay result becomes the reply, so the bot answers with whatever
					// handleIntegrationChat returns for the text.
					postObj = sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", text), "msTeams");
				}
				else
				{
					// A custom command is looked up by the text before any apostrophe plus
					// "_custom", so "deploy 'prod'" looks for "deploy_custom" and the whole text
					// is handed to handleCustomCommand.
					String[] str = text.split("'");
					String internalname = str[0].trim() + "_custom";
					if(commandMap.containsKey(internalname))
					{
						try {
							postObj = SDPBotUtil.handleCustomCommand(text, userID , commandMap);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					else if(serviceConfigObject.optBoolean("isCommandPredictionEnabled"))
					{
						// Try fuzzy matching for command prediction
						FuzzyMatchResult matchResult = findBestMatchingCommand(text, commandMap);

						// A returned match is executed at once, because every result built in this
						// class has shouldAutoExecute true.
						if(matchResult != null)
						{
							if(matchResult.shouldAutoExecute())
							{
								// Match found: Automatically execute the command
								postObj = executeCommandByInternalName(matchResult.getCommand(), commandMap, userID);
							}
							else
							{
								// Show suggestions
								postObj = constructSuggestedActionsObject(userID);
							}
						}
						else
						{
							// No match found: Show suggestions
							postObj = constructSuggestedActionsObject(userID);
						}
					}
					else
					{
						// Without prediction, unknown text gets the suggested-actions card.
						postObj = constructSuggestedActionsObject(userID);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure is printed and the reply built so far is returned; the helpdesk id
				// is restored either way.
				e.printStackTrace();	
			}
			finally {
				MDHThreadLocal.setHelpdeskId(currentPortalID);
			}
		}

		return postObj;
	}

	/**
	 * Plain-text fallback when no card can be built: an "error" key wins; otherwise text messages
	 * add their text, or the first list item's message_details.text when the text is blank, and
	 * input messages add their title, one per line. For example {type:text,text:"Hi"} then
	 * {type:input,title:"Pick"} gives "Hi\nPick".
	 */
	private String formatZiaResponseAsText(JSONObject ziaAnswer) {
		if(ziaAnswer == null) return "";
		if(ziaAnswer.has("error")) {
			return ziaAnswer.optString("error");
		}

		StringBuilder responseBuilder = new StringBuilder();
		JSONArray messages = ziaAnswer.optJSONArray("messages");

		if(messages != null) {
			for(int i = 0, messagesLength = messages.length(); i < messagesLength; i++) {
				JSONObject msg = messages.optJSONObject(i);
				if(msg == null) continue;

				String type = msg.optString("type", "");

				if("text".equalsIgnoreCase(type)) {
					String txt = msg.optString("text", "");
					if(txt != null && !txt.trim().isEmpty()) {
						responseBuilder.append(txt).append('\n');
					} else {
						JSONArray list = msg.optJSONArray("list");
						if(list != null && list.length() > 0) {
							JSONObject first = list.optJSONObject(0);
							if(first != null) {
								JSONObject details = first.optJSONObject("message_details");
								if(details != null) {
									String dtext = details.optString("text", "");
									if(dtext != null && !dtext.trim().isEmpty()) {
										responseBuilder.append(dtext).append('\n');
									}
								}
							}
						}
					}
				} else if("input".equalsIgnoreCase(type)) {
					String title = msg.optString("title", "");
					if(!title.isEmpty()) {
						responseBuilder.append(title).append('\n');
					}
				}
			}
		}

		return responseBuilder.toString().trim();
	}

	/**
	 * Creates an Adaptive Card from a Zia response, with restartAttempted=false and no last user query.
	 * 
	 * @param ziaAnswer The Zia response JSON object
	 * @param userID The user ID
	 * @return Bot Framework activity JSON with Adaptive Card attachment, or null if creation fails
	 */
	private JSONObject createZiaAdaptiveCard(JSONObject ziaAnswer, String userID) {
		// Delegates with restartAttempted=false and no user question.
		return createZiaAdaptiveCard(ziaAnswer, userID, false, null);
	}

	/**
	 * Creates an Adaptive Card from a Zia response, with restartAttempted=false.
	 * 
	 * @param ziaAnswer The Zia response JSON object
	 * @param userID The user ID
	 * @param lastUserQuery The user's last query
	 * @return Bot Framework activity JSON with Adaptive Card attachment, or null if creation fails
	 */
	private JSONObject createZiaAdaptiveCard(JSONObject ziaAnswer, String userID, String lastUserQuery) {
		// Passes the user's text on so a request form offered in the answer can be prefilled with
		// it as the subject.
		return createZiaAdaptiveCard(ziaAnswer, userID, false, lastUserQuery);
	}

	/**
	 * Overloaded method - calls the main method with no last user query.
	 */
	private JSONObject createZiaAdaptiveCard(JSONObject ziaAnswer, String userID, boolean restartAttempted) {
		// Called from the main method with true when rebuilding after restartZia, which blocks a
		// second restart.
		return createZiaAdaptiveCard(ziaAnswer, userID, restartAttempted, null);
	}

    /**
     * Walks the answer's messages once, collecting one card body and one action list. A solution
     * or request list, or a request form, can return at once or post a carousel early; after the
     * loop an empty result triggers one restart, and otherwise a single adaptive card reply is
     * built.
     */
    private JSONObject createZiaAdaptiveCard(JSONObject ziaAnswer, String userId, boolean restartAttempted, String userQuestion){
        try {
            if (ziaAnswer != null && ziaAnswer.has("messages")) {
                JSONArray messages = ziaAnswer.getJSONArray("messages");

                String contextKey = userId + "_zia_context";
                // userId arrives as a string and is parsed back to a Long for the resource bundle
                // and the permission checks.
                SDResourceBundle resourcebundle = new SDResourceBundle(Long.valueOf(userId));

                JSONArray cardBody = new JSONArray();
                JSONArray cardActions = new JSONArray();
                boolean hasInteractiveContent = false;
                boolean isRequestForm = false;
                boolean activitySent = false;
                boolean hasTakeActionMessage = false;
                String previousTextContent = null;

                int messagesLength = messages.length();
                for (int i = 0; i < messagesLength; i++) {
                    JSONObject message = messages.getJSONObject(i);
                    String type = message.optString("type", "");
                    // previousTextContent is cleared by any other kind of message, so only
                    // consecutive repeats of the same text are skipped.
                    boolean isSimpleTextMessage = "text".equalsIgnoreCase(type) && message.has("text") && !message.has("list");

                    if (!isSimpleTextMessage) {
                        previousTextContent = null;
                    }

                    if ("input".equalsIgnoreCase(type) && message.has("options")) {

                        // The whole answer is stored as this user's context, which
                        // handleUserMessage, handleZiaOptionSelection and the approval check read
                        // later.
                        ziaContextMap.put(contextKey, ziaAnswer);

                        hasInteractiveContent = true;
                        JSONArray options = message.getJSONArray("options");

                        String title = ziaPluginUtil.translateZiaResponse((message.optString("title", "")));
                        if (!title.trim().isEmpty()) {
                            cardBody.put(constructTextBlock("Medium", "Bolder", title, false));
                        }

                        int optionsLength = options.length();
                        for (int j = 0; j < optionsLength; j++) {
                            JSONObject option = options.getJSONObject(j);
                            // The translated assign labels are excluded by button text, and the
                            // option with id "Need technician assistance" by id, so those options
                            // are never offered here.
                            ArrayList<String> restricted_operations = new ArrayList<>(Arrays.asList(ziaPluginUtil.translateZiaResponse("sdp.requests.viewrequest.assigntitle"),ziaPluginUtil.translateZiaResponse("zia.bot.assign.tech.task")));

                            try {
                                // An option is shown only when it has an "other" block that
                                // checkIfZiaOptionisAllowed accepts; options without "other" are
                                // skipped, and a failing check only drops that one option.
                                if (option.has("other") && ziaPluginUtil.checkIfZiaOptionisAllowed(option.getJSONObject("other"), Long.valueOf(userId), "msTeams")
                                        && !restricted_operations.contains(option.optString("text", ""))
                                        && !"Need technician assistance".equalsIgnoreCase(option.optString("id", ""))) {
                                    // Missing ids and texts get positional defaults, for example
                                    // "option_2" and "Option 3" for the third option.
                                    String optionId = option.optString("id", "option_" + j);
                                    String optionText = option.optString("text", "Option " + (j + 1));

                                    JSONObject actionData = new JSONObject();
                                    // Clicking submits zia_option_selected with the option id,
                                    // which handleCardAction routes to handleZiaOptionSelection.
                                    actionData.put("action", "zia_option_selected");
                                    actionData.put("option_id", optionId);
                                    actionData.put("user_id", userId);

                                    JSONObject action = new JSONObject();
                                    action.put("type", "Action.Submit");
                                    action.put("title", optionText);
                                    action.put("data", actionData);
                                    action.put("style", "positive");

                                    cardActions.put(action);
                                }
                            } catch (Exception e) {
                                logger.warning("Error checking if Zia option is allowed: " + e.getMessage());
                            }
                        }
                    }
                    // Handle Zia list messages
                    else if ("text".equalsIgnoreCase(type) && message.has("list")) {

                        ziaContextMap.put(contextKey, ziaAnswer);
                        hasInteractiveContent = true;

                        JSONArray list = message.getJSONArray("list");
                        int listLength = list.length();
                        for (int k = 0; k < listLength; k++) {
                            JSONObject listItem = list.getJSONObject(k);
                            String messageType = listItem.optString("message_type", "");

                            if ("list".equals(messageType)) {
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if (msgDetails.has("data")) {
                                    JSONArray dataArray = msgDetails.getJSONArray("data");
                                    String module = msgDetails.optString("module", "");

                                    if ("solution".equals(module)) {
                                        if(!dataArray.isEmpty()){
                                            JSONArray solutionAttachments = new JSONArray();
                                            // At most five solutions are shown, each as its own
                                            // card in the carousel.
                                            int dataArrayLength = Math.min(dataArray.length(), 5);

                                            for (int m = 0; m < dataArrayLength; m++) {
                                                JSONObject solution = dataArray.getJSONObject(m);
                                                String title = solution.optString("title", resourcebundle.getString("msteams.solution") + " " + (m + 1));
                                                String shortDesc = solution.optString("short_description", "");
                                                String solutionId = solution.optString("id", "");
                                                String url = msgDetails.getJSONObject("listview_properties").getJSONObject("details_page").getString("url");
                                                // PORTALID is appended when the detail URL has
                                                // neither PORTALID nor portal_id, and {id} is then
                                                // replaced by the solution id.
                                                if (!url.contains("PORTALID") && !url.contains("portal_id")) {
                                                    url += "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                                }
                                                url = StringUtils.replace(url, "{id}", solutionId);
                                                url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + url;
                                                String hyperlinkedTitle = "[\ud83d\udccb **" + title + "**]" + "(" + url + ")";

                                                // Create card items for each solution
                                                JSONArray solutionItems = new JSONArray();

                                                // Only add the solutions header for the first solution
                                                if (m == 0) {
                                                    solutionItems.put(constructTextBlock("Medium", "Bolder", resourcebundle.getString("sdp.header.solutions"), false));
                                                }

                                                solutionItems.put(constructTextBlock("Medium", "Bolder", hyperlinkedTitle, false));

                                                if (!shortDesc.trim().isEmpty()) {
                                                    solutionItems.put(constructTextBlock("Small", "Default", shortDesc, true));
                                                }

                                                // Create adaptive card for this solution
                                                JSONObject solutionCard = constructAdaptiveCard(
                                                        new JSONArray().put(constructContainer(solutionItems)),
                                                        new JSONArray()  // No actions needed since title is hyperlinked
                                                );

                                                // Add to carousel attachments
                                                solutionAttachments.put(new JSONObject()
                                                        .put("contentType", "application/vnd.microsoft.card.adaptive")
                                                        .put("content", solutionCard)
                                                );
                                            }

                                            // Create solution carousel
                                            JSONObject solutionCarousel = new JSONObject()
                                                    .put("attachments", solutionAttachments)
                                                    .put("attachmentLayout", "carousel")
                                                    .put("type", "message")
                                                    .put("action", "sendActivity");

                                            // Check if a later message offers options
                                            boolean hasFollowUpOptions = false;
                                            // Looks ahead for a later input message that offers
                                            // options.
                                            for (int nextMessageIndex = i + 1; nextMessageIndex < messagesLength; nextMessageIndex++) {
                                                JSONObject nextMessage = messages.optJSONObject(nextMessageIndex);
                                                if (nextMessage != null &&
                                                        "input".equalsIgnoreCase(nextMessage.optString("type")) &&
                                                        nextMessage.has("options")) {
                                                    hasFollowUpOptions = true;
                                                    break; // Found options, no need to continue checking
                                                }
                                            }

                                            // With follow-up options the carousel is posted now
                                            // through executeTeamsAction so the options card can
                                            // still be returned as the reply; without them the
                                            // carousel is the reply and the remaining messages are
                                            // not processed.
                                            if (hasFollowUpOptions) {
                                                // Send carousel immediately and continue processing remaining messages
                                                executeTeamsAction("sendActivity", serviceID, Long.valueOf(userId), solutionCarousel);
                                                activitySent = true; // Mark that we've sent an activity
                                                // Continue processing the rest of the messages (don't return)
                                            } else {
                                                // No follow-up options, return immediately
                                                return solutionCarousel;
                                            }
                                        } else {
                                            // An empty solution list shows the answer's
                                            // empty_message or the no-solutions text inside the
                                            // main card.
                                            String emptyMessage = msgDetails.optString("empty_message", SDPAPIUtil.getI18NString("sdp.solutions.home.popularsolutions.nosolutions"));
                                            cardBody.put(constructTextBlock("default", "default", emptyMessage, false));
                                        }
                                    }
                                    else if ("request".equals(module)) {
                                        // isFromZia=true hides chat and assign buttons on these
                                        // request cards; an empty list gives the text reply for
                                        // the "all" criteria instead of a carousel.
                                        JSONObject requestCarousel = getRequestsCarouselObject(dataArray, Long.valueOf(userId), "all", true);

                                        // Check if a later message offers options
                                        boolean hasFollowUpOptions = false;
                                        for (int nextMessageIndex = i + 1; nextMessageIndex < messagesLength; nextMessageIndex++) {
                                            JSONObject nextMessage = messages.optJSONObject(nextMessageIndex);
                                            if (nextMessage != null &&
                                                    "input".equalsIgnoreCase(nextMessage.optString("type")) &&
                                                    nextMessage.has("options")) {
                                                hasFollowUpOptions = true;
                                                break; // Found options, no need to continue checking
                                            }
                                        }

                                        if (hasFollowUpOptions) {
                                            // Send carousel immediately and continue processing remaining messages
                                            executeTeamsAction("sendActivity", serviceID, Long.valueOf(userId), requestCarousel);
                                            activitySent = true; // Mark that we've sent an activity
                                            // Continue processing the rest of the messages (don't return)
                                        } else {
                                            // No follow-up options, return immediately
                                            return requestCarousel;
                                        }
                                    }
                                    else if ("announcement".equals(module)) {
                                        if(!dataArray.isEmpty()){
                                            // Create a single card with all announcements as hyperlinked titles
                                            cardBody.put(constructTextBlock("Medium", "Bolder", "\ud83d\udce2 " + resourcebundle.getString("sdp.home.announcement.label"), false));

                                            // Up to five announcements go into the main card as
                                            // linked titles, with an empty separator TextBlock
                                            // between items.
                                            int dataArrayLength = Math.min(dataArray.length(), 5);
                                            for (int m = 0; m < dataArrayLength; m++) {
                                                JSONObject announcement = dataArray.getJSONObject(m);
                                                String title = announcement.optString("title", resourcebundle.getString("sdp.home.announcement.addnew.headTitle") + " " + (m + 1));
                                                String announcementId = announcement.optString("id", "");
                                                String url = msgDetails.getJSONObject("listview_properties").getJSONObject("details_page").getString("url");
                                                if (!url.contains("PORTALID") && !url.contains("portal_id")) {
                                                    url += "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                                }

                                                // Replace {portal_id} placeholder if it exists
                                                if (url.contains("{portal_id}")) {
                                                    // {portal_id} is replaced with the thread's helpdesk
                                                    // id before {id} is filled in.
                                                    url = StringUtils.replace(url, "{portal_id}", String.valueOf(MDHThreadLocal.getHelpdesk()));
                                                }

                                                url = StringUtils.replace(url, "{id}", announcementId);
                                                url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + url;
                                                String hyperlinkedTitle = "[\ud83d\udce2 **" + title + "**]" + "(" + url + ")";

                                                cardBody.put(constructTextBlock("Medium", "Bolder", hyperlinkedTitle, false));

                                                // Add separator between announcements except for the last one
                                                if (m < dataArrayLength - 1) {
                                                    // Add a visual separator (using a simple text separator)
                                                    cardBody.put(new JSONObject()
                                                            .put("type", "TextBlock")
                                                            .put("text", "")
                                                            .put("separator", true)
                                                            .put("spacing", "Small")
                                                    );
                                                }
                                            }
                                        } else {
                                            String emptyMessage = msgDetails.optString("empty_message", resourcebundle.getString("common.entity.notavailable", new Object[]{resourcebundle.getString("sdp.home.announcement.label")}));
                                            cardBody.put(constructTextBlock("default", "default", emptyMessage, false));
                                        }
                                    }
                                    else {
                                        // Generic list handling for other modules
                                        String url = msgDetails.getJSONObject("listview_properties").getJSONObject("details_page").getString("url");
                                        String moduleTitle = msgDetails.optString("module", "Results");
                                        if (!url.contains("PORTALID") && !url.contains("portal_id")) {
                                            url += "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                                        }

                                        if (!moduleTitle.trim().isEmpty()) {
                                            cardBody.put(constructTextBlock("Medium", "Bolder", moduleTitle, false));
                                        }

                                        // Other modules become up to ten OpenUrl buttons; the
                                        // title is taken from Subject, then Title, then Name,
                                        // falling back to "View Item n".
                                        int dataArrayLength = Math.min(dataArray.length(), 10);
                                        for (int m = 0; m < dataArrayLength; m++) {
                                            JSONObject dataItem = dataArray.getJSONObject(m);
                                            String itemTitle = "View Item " + (m + 1);

                                            // Try to get a meaningful title from the data item
                                            if (dataItem.has("Subject")) {
                                                itemTitle = dataItem.getString("Subject");
                                            } else if (dataItem.has("Title")) {
                                                itemTitle = dataItem.getString("Title");
                                            } else if (dataItem.has("Name")) {
                                                itemTitle = dataItem.getString("Name");
                                            }

                                            JSONObject actionData = new JSONObject();
                                            actionData.put("action", "view_item");
                                            // This template uses the uppercase {ID} placeholder,
                                            // filled from the item's ID field.
                                            actionData.put("url", StringUtils.replace(url, "{ID}", dataItem.optString("ID", "")));

                                            JSONObject action = new JSONObject();
                                            action.put("type", "Action.OpenUrl");
                                            // Titles over 50 characters are cut to 47 plus "...",
                                            // so a 60-character subject becomes exactly 50
                                            // characters.
                                            action.put("title", itemTitle.length() > 50 ? itemTitle.substring(0, 47) + "..." : itemTitle);
                                            action.put("url", StringUtils.replace(url, "{ID}", dataItem.optString("ID", "")));

                                            cardActions.put(action);
                                        }

                                        if (dataArray.length() == 0) {
                                            String emptyMessage = msgDetails.optString("empty_message", "No items found");
                                            cardBody.put(constructTextBlock("default", "default", emptyMessage, false));
                                        }
                                    }
                                }
                            }
                            else if ("radio".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if (msgDetails.has("data")) {
                                    JSONArray radioData = msgDetails.getJSONArray("data");
                                    JSONArray choices = new JSONArray();
                                    int radioDataLength = radioData.length();
                                    for (int r = 0; r < radioDataLength; r++) {
                                        JSONObject radioOption = radioData.getJSONObject(r);
                                        try {
                                            boolean isAllowed = true;
                                            // Radio options without an "other" block are allowed
                                            // by default, unlike button options above.
                                            if (radioOption.has("other")) {
                                                isAllowed = ziaPluginUtil.checkIfZiaOptionisAllowed(radioOption.getJSONObject("other"), Long.valueOf(userId), "msTeams");
                                            }

                                            if (isAllowed) {
                                                // The label prefers "label", then "text", then
                                                // "name", then "Option n"; the value is the option
                                                // id or "radio_r".
                                                String optionText = radioOption.has("label") ? radioOption.optString("label") : (radioOption.has("text") ? radioOption.optString("text") : radioOption.optString("name", "Option " + (r + 1)));
                                                String optionId = radioOption.optString("id", "radio_" + r);

                                                JSONObject choice = new JSONObject();
                                                choice.put("title", optionText);
                                                choice.put("value", optionId);

                                                choices.put(choice);
                                            }
                                        } catch (Exception e) {
                                            logger.warning("Error checking if Zia radio option is allowed: " + e.getMessage());
                                        }
                                    }

                                    String placeholder = "Please select an option";
                                    // The ChoiceSet id zia_radio_selection is the key
                                    // handleCardAction reads when the zia_radio_selected submit
                                    // arrives.
                                    cardBody.put(constructChoiceSet("zia_radio_selection", placeholder, choices));

                                    // Create submit button action with static title
                                    JSONObject submitAction = new JSONObject();
                                    submitAction.put("type", "Action.Submit");
                                    submitAction.put("title", "Submit Selection");
                                    submitAction.put("style", "positive");

                                    // Store radio button data for later processing
                                    JSONObject submitData = new JSONObject();
                                    submitData.put("action", "zia_radio_selected");
                                    submitData.put("user_id", userId);

                                    submitAction.put("data", submitData);

                                    cardActions.put(submitAction);
                                }
                            }
                            else if ("summary".equals(messageType)) {
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if (msgDetails.has("data")) {
                                    JSONArray summaryData = msgDetails.getJSONArray("data");

                                    // Check if this is an approval summary
                                    boolean isApproval = false;
                                    if (msgDetails.has("summary_type")) {
                                        // An approval summary adds a Take Action button whose
                                        // take_action submit handleCardAction sends to askZia.
                                        isApproval = "approval".equals(msgDetails.getString("summary_type"));
                                    }

                                    // Add a title based on summary type
                                    if (isApproval) {
                                        cardBody.put(constructTextBlock("Medium", "Bolder", "Approval Required", false));

                                        // Create Take Action button
                                        JSONObject takeAction = new JSONObject();
                                        takeAction.put("type", "Action.Submit");
                                        takeAction.put("title", "Take Action");
                                        takeAction.put("style", "positive");

                                        JSONObject actionData = new JSONObject();
                                        actionData.put("action", "take_action");
                                        actionData.put("take_action", "approve");
                                        actionData.put("user_id", userId);

                                        takeAction.put("data", actionData);
                                        cardActions.put(takeAction);
                                    } else {
                                        cardBody.put(constructTextBlock("Medium", "Bolder", "Summary", false));
                                    }
                                    int summaryDataLength = summaryData.length();
                                    for (int s = 0; s < summaryDataLength; s++) {
                                        JSONObject summaryItem = summaryData.getJSONObject(s);

                                        // Create a formatted summary text
                                        StringBuilder summaryText = new StringBuilder();
                                        for (String key : summaryItem.keySet()) {
                                            // Every key except the translated link key becomes a
                                            // "**key:** value" line, one block per summary item.
                                            if (!key.equals(ziaPluginUtil.translateZiaResponse("zia.bot.request.summary.link"))) {
                                                summaryText.append("**").append(key).append(":** ")
                                                        .append(summaryItem.getString(key)).append("\n");
                                            }
                                        }

                                        // Add summary as markdown text
                                        if (summaryText.length() > 0) {
                                            cardBody.put(constructTextBlock("default", "default", summaryText.toString().trim(), true));
                                        }
                                    }
                                }
                            }
                            else if(("add_request_form".equals(messageType) || "open_request_slider".equals(messageType))){
                                // A request form returns a quick-create card at once, prefilled
                                // with userQuestion as the subject and marked fromZia so
                                // handleCreateRequest creates it through ziaPluginUtil; is_request
                                // flags the reply. A failure is logged and the loop goes on.
                                isRequestForm = true;
                                try {
                                    JSONObject msgDetails = listItem.optJSONObject("message_details");
                                    Long templateId = (msgDetails != null && msgDetails.has("template_id")) ? Long.valueOf(msgDetails.getLong("template_id")) : null;

                                    // A template_id from the answer is carried into the form's
                                    // submit data when present.
                                    JSONObject createRequestCard = constructCreateRequestCard(Long.valueOf(userId), userQuestion, true, true, templateId);
                                    JSONObject response = new JSONObject()
                                            .put("type", "message")
                                            .put("attachments", new JSONArray().put(new JSONObject()
                                                    .put("contentType", "application/vnd.microsoft.card.adaptive")
                                                    .put("content", createRequestCard)))
                                            .put("action", "sendActivity")
                                            .put("is_request", true);

                                    return response;
                                } catch (Exception e) {
                                    logger.severe("Error creating request form card: " + e.getMessage());
                                }
                            }
                            else if("text".equals(messageType) || "no-data".equals(messageType) || "exit_bot".equals(messageType) || "invalid-input".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if(msgDetails.has("text")){
                                    String textContent = msgDetails.getString("text");
                                    cardBody.put(constructTextBlock("default", "default", textContent, true));
                                }
                                // link_required with module "solution" adds up to five markdown
                                // links built from the details_page URL template, skipping entries
                                // without both id and title.
                                if(msgDetails.optBoolean("link_required")){
                                    JSONObject linkDetails = msgDetails.optJSONObject("link_details");
                                    JSONObject listViewProperties = msgDetails.optJSONObject("listview_properties");
                                    JSONObject detailsPage = listViewProperties != null ? listViewProperties.optJSONObject("details_page") : null;

                                    JSONArray solutions = linkDetails != null ? linkDetails.optJSONArray("id") : null;
                                    String urlTemplate = detailsPage != null ? detailsPage.optString("url", "") : "";

                                    if (linkDetails != null &&
                                        "solution".equals(linkDetails.optString("module")) &&
                                        solutions != null &&
                                        !urlTemplate.isEmpty()) {

                                       int solutionsLength = Math.min(solutions.length(), 5);
                                       for (int m = 0; m < solutionsLength; m++) {
                                           JSONObject solution = solutions.optJSONObject(m);
                                           if (solution != null) {
                                               String solutionId = solution.optString("id", "");
                                               String solutionTitle = solution.optString("title", "");

                                               if (!solutionId.isEmpty() && !solutionTitle.isEmpty()) {
                                                   String solutionUrl = StringUtils.replace(urlTemplate, "{id}", solutionId);

                                                   if (!solutionUrl.contains("PORTALID") && !solutionUrl.contains("portal_id")) {
                                                       // Here the separator is chosen by the URL: "?" when
                                                       // it has none yet, "&" otherwise.
                                                       solutionUrl += (solutionUrl.contains("?") ? "&" : "?") + "PORTALID=" + MDHThreadLocal.getHelpdesk();
                                                   }

                                                   solutionUrl = ServiceDeskUtil.getInstance().getScheme() + "://" +
                                                                 ServiceDeskUtil.getInstance().getSDWebUrl() +
                                                                 solutionUrl;

                                                   cardBody.put(constructTextBlock("default", "default",
                                                           "[" + solutionTitle + "](" + solutionUrl + ")", true));
                                               }
                                           }
                                       }
                                    }
                                }
                            }
                            else if("show_count".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if(msgDetails.has("text")){
                                    String countText = msgDetails.getString("text");
                                    cardBody.put(constructTextBlock("Medium", "default", countText, false));
                                }
                            }
                            else if ("feedback_followup".equals(messageType) || "feedback_comment".equals(messageType)){
                                JSONObject msgDetails = listItem.getJSONObject("message_details");
                                if(msgDetails.has("text")){
                                    String feedbackText = msgDetails.getString("text");
                                    // Feedback texts are keys translated through ziaPluginUtil
                                    // before display.
                                    feedbackText = ziaPluginUtil.translateZiaResponse(feedbackText);
                                    cardBody.put(constructTextBlock("default", "default", feedbackText, true));
                                }
                            }
                            else if ("take_action".equals(messageType)) {
                                // Reuses the approve/reject form: the context was stored at the
                                // start of this list branch, so constructApproveRejectCard emits
                                // zia_approve and zia_reject, and the two-argument
                                // handleApprovalAction receives the action and comment.
                                hasTakeActionMessage = true;
                                JSONObject comments_card = constructApproveRejectCard(new JSONObject(), Long.valueOf(userId));
                                for (Object item : comments_card.getJSONArray("body")) {
                                    cardBody.put((JSONObject) item);
                                }
                                for (Object action : comments_card.getJSONArray("actions")) {
                                    cardActions.put((JSONObject) action);
                                }
                            }
                        }
                    }
                    else if ("text".equalsIgnoreCase(type) && message.has("text")) {
                        // Message texts are translated first, and the normalized form (whitespace
                        // runs collapsed) is used for the repeat check.
                        String textContent = ziaPluginUtil.translateZiaResponse(message.getString("text"));
                        String normalizedTextContent = textContent.trim().replaceAll("(?s)\\s+", " ");
                        if (!normalizedTextContent.isEmpty() && !normalizedTextContent.equals(previousTextContent)) {
                            cardBody.put(constructTextBlock("default", "default", textContent, true));
                        }
                        previousTextContent = normalizedTextContent;
                    }
                    else if ("input".equalsIgnoreCase(type) && message.has("inputType") && "text".equals(message.getString("inputType"))){
                        String inputTextKey = message.getString("text");
                        // The approve-or-reject prompt is dropped when a take_action form is
                        // already on the card, since the form's buttons already ask for the
                        // decision.
                        if (hasTakeActionMessage && "zia.bot.approve.or.reject".equals(inputTextKey)) {
                            continue;
                        }
                        String inputText = ziaPluginUtil.translateZiaResponse(inputTextKey);
                        cardBody.put(constructTextBlock("default", "default", inputText, true));
                    }
                }

                // Nothing to show: the context is dropped and, unless a carousel was already
                // posted or this is the retry, the flow is restarted once and its answer rendered
                // instead.
                if (cardBody.isEmpty() && cardActions.isEmpty()) {
                    ziaContextMap.remove(contextKey);
                    if (!activitySent && !restartAttempted) {
                        JSONObject restartResponse = ziaPluginUtil.restartZia("msTeams", Long.valueOf(userId));
                        if (restartResponse != null) {
                            JSONObject restartCard = createZiaAdaptiveCard(restartResponse, userId, true);
                            if (restartCard != null) {
                                return restartCard;
                            }
                        }
                    }
                    return new JSONObject()
                            .put("type", "message")
                            .put("text", "No response from Zia bot.")
                            .put("action", "sendActivity");
                }

                // With no body and nothing interactive, null tells callers to fall back to
                // formatZiaResponseAsText.
                if (!hasInteractiveContent && cardBody.length() <= 0) {
                    return null;
                }

                // Create adaptive card with all collected elements
                JSONObject adaptiveCard = constructAdaptiveCard(new JSONArray().put(constructContainer(cardBody)), cardActions);

                JSONObject attachment = new JSONObject();
                attachment.put("contentType", "application/vnd.microsoft.card.adaptive");
                attachment.put("content", adaptiveCard);

                JSONArray attachments = new JSONArray();
                attachments.put(attachment);

                JSONObject response = new JSONObject();
                response.put("type", "message");
                response.put("attachments", attachments);
                response.put("action", "sendActivity");
                if (isRequestForm) {
                    response.put("is_request", true);
                }

                return response;
            }
            // Answers without a messages array give null, and so does any exception below; callers
            // then use the text fallback.
            return null;
        } catch (Exception e) {
            logger.severe("Error creating Zia adaptive card: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private JSONObject handleZiaOptionSelection(JSONObject valueObject, Long userID) {
        try {
            String optionId = valueObject.optString("option_id", "");
            
            // Get the stored Zia context for this user
            String contextKey = userID + "_zia_context";
            // A missing context yields the session-expired message, so option clicks from an old
            // card do nothing after the flow has been exited.
            JSONObject ziaContext = this.ziaContextMap.get(contextKey);
            if (ziaContext == null) {
                // No stored context: the session has expired
                return new JSONObject().put("type", "message").put("text", "Session expired. Please try again.").put("action", "sendActivity");
            }
            
            // Send the option selection to Zia via ZiaPluginUtil
            try {
                // The option id is sent to askZia as the user's next input.
                JSONObject nextZiaResponse = ziaPluginUtil.askZia("msTeams", optionId, userID);
                if (nextZiaResponse != null) {
                    JSONObject adaptiveCardResponse = createZiaAdaptiveCard(nextZiaResponse, String.valueOf(userID));
                    if (adaptiveCardResponse != null) {
                        return adaptiveCardResponse;
                    } else {
                        // Fallback to simple text response
                        String replyText = formatZiaResponseAsText(nextZiaResponse);
                        return new JSONObject().put("type", "message").put("text", replyText).put("action", "sendActivity");
                    }
                } else {
                    // Fallback: create a simple message response
                    return new JSONObject().put("type", "message").put("text", "No response from Zia bot.").put("action", "sendActivity");
                }
            } catch (Exception e) {
                logger.severe("Error processing Zia option selection: " + e.getMessage());
                return new JSONObject().put("type", "message").put("text", "Error processing your selection. Please try again.").put("action", "sendActivity");
            }
        } catch (Exception e) {
            logger.severe("Error handling Zia option selection: " + e.getMessage());
            e.printStackTrace();
            return new JSONObject().put("type", "message").put("text", "Error processing your selection.").put("action", "sendActivity");
        }
    }

    private JSONObject handleApprovalAction(JSONObject valueObject, Long userID) {
        try {
            // A missing action defaults to "zia_", which gives an empty action. A leading "zia_"
            // is dropped and any other value is used as it is. For example, "zia_approve" gives
            // "approve".
            String approvalAction = StringUtils.removeStart(valueObject.optString("action", "zia_"), "zia_");
            // An empty or whitespace-only comment triggers the mandatory check against the stored
            // context.
            String comment = valueObject.optString("comment", "");

            // When the stored take_action item requires a comment for this action, the user is
            // asked for one and nothing is sent to ziaPluginUtil.
            if(comment.trim().isEmpty() && isZiaApprovalCommentMandatory(userID, approvalAction)) {
                SDResourceBundle bnd = new SDResourceBundle(userID);
                return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error")).put("action", "sendActivity");
            }
            
            // The stripped action, "approve" or "reject", is passed along with the comment; a
            // non-null result is rendered as a card or text.
            JSONObject result = ziaPluginUtil.approvalActionforZia("msTeams", approvalAction, comment, approvalAction, userID);
            
            if (result != null) {
                // Try adaptive card first
                JSONObject adaptiveCardResponse = createZiaAdaptiveCard(result, String.valueOf(userID));
                if (adaptiveCardResponse != null) {
                    return adaptiveCardResponse;
                } else {
                    // Fallback to simple text response
                    String replyText = formatZiaResponseAsText(result);
                    return new JSONObject().put("type", "message").put("text", replyText).put("action", "sendActivity");
                }
            } else {
                return new JSONObject().put("type", "message").put("text", "Error processing approval action.").put("action", "sendActivity");
            }
        } catch (Exception e) {
            logger.severe("Error handling approval action: " + e.getMessage());
            e.printStackTrace();
            return new JSONObject().put("type", "message").put("text", "Error processing approval action.").put("action", "sendActivity");
        }
    }

    /**
     * Only the first take_action list item found in the stored context decides: it returns false
     * when comment_mandatory is off or the item has no details, and otherwise true for "all" or an
     * exactly matching action. With mandate "reject", "approve" gives false and "reject" gives
     * true.
     */
    private boolean isZiaApprovalCommentMandatory(Long userID, String approvalAction) {
        JSONObject ziaContext = this.ziaContextMap.get(userID + "_zia_context");
        if(ziaContext == null) return false;
        
        JSONArray messages = ziaContext.optJSONArray("messages");
        if(messages == null) return false;
        
        for(int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if(message != null) {
                JSONArray list = message.optJSONArray("list");
                if(list != null) {
                    for(int j = 0; j < list.length(); j++) {
                        JSONObject listItem = list.optJSONObject(j);
                        if(listItem != null && "take_action".equals(listItem.optString("message_type"))) {
                            JSONObject messageDetails = listItem.optJSONObject("message_details");
                            if(messageDetails != null) {
                                if(messageDetails.optBoolean("comment_mandatory", false)) {
                                    String mandatoryForAction = messageDetails.optString("mandate_comments_for_approval_action", "all");
                                    return "all".equalsIgnoreCase(mandatoryForAction) || approvalAction.equalsIgnoreCase(mandatoryForAction);
                                }
                            }
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the payload for an outgoing Teams action: conversation and activity ids, serviceUrl
     * and teamID go into request_configs.url, and postObj itself goes into content unless a teamID
     * is present. It runs under the default helpdesk, returns the raw response string, and returns
     * whatever it had (possibly "") after an exception.
     */
    public String executeTeamsAction(String actionName, Long serviceID, Long userID, JSONObject postObj) throws Exception {
        JSONObject payload = new JSONObject(), urlFields = new JSONObject();
        String response = "";
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            // An explicit conversation in postObj wins over the user mapping, which is how channel
            // posts and sign-in cards reach conversations that belong to no user.
            if(postObj.has("conversation")){
                urlFields.put("convID", postObj.getJSONObject("conversation").getString("id"));
            }
            else if(userID != null && userID.longValue() != -1L){
                JSONObject userObject = getUserObject(userID);
                if(userObject != null){
                    String conversationID = userObject.getJSONObject("value").getString("conversationID");
                    // postObj itself is changed: the conversation is added here and activityID
                    // removed below, so a caller reusing the object afterwards sees those changes.
                    postObj.put("conversation", new JSONObject().put("id", conversationID));
                    urlFields.put("convID", conversationID);
                }
            }
            if(postObj.has("activityID")){
                urlFields.put("activityID", postObj.getString("activityID"));
                // activityID belongs to the URL of delete or reply calls, so it is taken out of
                // the content body.
                postObj.remove("activityID");
            }
            urlFields.put("serviceUrl", serviceConfigObject.getString("serviceUrl"));
            if(postObj.has("teamID")){
                urlFields.put("teamID", postObj.getString("teamID"));
            }
            else {
                // With a teamID, as in the channel fetch, no content body is sent.
                payload.put("content", postObj);
            }
            payload.put("request_configs", new JSONObject().put("url", urlFields));
            response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
            if(!response.isEmpty()){
                JSONObject responseObject = new JSONObject(response);
                // Only this exact denial message, compared ignoring case, triggers the token
                // refresh; other error bodies are returned unchanged.
                if(responseObject.has("message") && responseObject.getString("message").equalsIgnoreCase("Authorization has been denied for this request.")){
                    logger.info("Microsoft Teams AuthToken Declined..... Fetching new AuthToken");
                    String tenantID = serviceConfigObject.getString("tenantID");
                    JSONObject authTokenPayload = new JSONObject();
                    // The token is requested from the tenant's OAuth v2 token endpoint; a new
                    // access_token is saved and the original action is retried exactly once.
                    authTokenPayload.put("request_params", new JSONObject().put("http_method", "POST").put("url", "https://login.microsoftonline.com/" + tenantID + "/oauth2/v2.0/token"));
                    response = integrationUtil.executeIntegrationServiceAction("getAuthToken", serviceID, authTokenPayload);
                    responseObject = new JSONObject(response);
                    if(responseObject.has("access_token")) {
                        String newAccessToken = responseObject.getString("access_token");
                        updateTeamsAccessToken(newAccessToken);
                        logger.info("Microsoft Teams Completed New Access Token fetch");
                        response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
                    }
                    else{
                        logger.fine("Microsoft Teams Invalid App Credentials"+responseObject.optString("error_description"));
                        // Without a token the response from the token endpoint is what the caller
                        // gets, and an alert about the app credentials is raised.
                        integrationUtil.addAlert("msTeams", "msteams.alert.credentials");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return response;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
        return response;
    }

    /**
     * Same single-retry pattern as executeTeamsAction, but for Graph actions: when
     * isGraphAuthError sees an auth error, getGraphAuthToken is called with no payload and the
     * action is retried once with the new token saved.
     */
    private String executeGraphAction(String actionName, Long serviceID, JSONObject payload) throws Exception {
        String response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
        if(response != null && !response.isEmpty()){
            JSONObject responseObject = new JSONObject(response);
            if(isGraphAuthError(responseObject)){
                String tokenResponse = integrationUtil.executeIntegrationServiceAction("getGraphAuthToken", serviceID, null);
                JSONObject tokenObj = new JSONObject(tokenResponse);
                if(tokenObj.has("access_token")){
                    String newAccessToken = tokenObj.getString("access_token");
                    updateGraphAccessToken(newAccessToken);
                    response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
                }
                else{
                    logger.info("Microsoft Graph: unable to fetch access token");
                }
            }
        }
        return response;
    }

    /**
     * Accepts both error shapes. {"error":{"code":"InvalidAuthenticationToken"}} is true by code,
     * and {"error":"invalid_grant","error_description":"...access token..."} is true by
     * description; a message about insufficient privileges also counts.
     */
    private boolean isGraphAuthError(JSONObject responseObject){
        if(!responseObject.has("error")){
            return false;
        }
        Object errorObj = responseObject.get("error");
        if(errorObj instanceof JSONObject){
            JSONObject errorJson = (JSONObject) errorObj;
            String code = errorJson.optString("code", "");
            String message = errorJson.optString("message", "").toLowerCase();
            return "InvalidAuthenticationToken".equalsIgnoreCase(code) || "Authorization_RequestDenied".equalsIgnoreCase(code) || "ErrorAccessDenied".equalsIgnoreCase(code) || message.contains("access token") || message.contains("insufficient privileges");
        }
        String error = responseObject.optString("error", "");
        String description = responseObject.optString("error_description", "").toLowerCase();
        return "InvalidAuthenticationToken".equalsIgnoreCase(error) || "Authorization_RequestDenied".equalsIgnoreCase(error) || "ErrorAccessDenied".equalsIgnoreCase(error) || description.contains("access token") || description.contains("insufficient privileges");
    }

    /**
     * Any failure (empty response, an error body or an exception) gives null, which auto mapping
     * treats as no match.
     */
    private JSONObject getGraphUserDetails(String objectID){
        try {
            Long serviceID = integrationUtil.getIntegrationServiceID("msTeams");
            JSONObject urlFields = new JSONObject().put("objectID", objectID);
            JSONObject payload = new JSONObject().put("request_configs", new JSONObject().put("url", urlFields));
            String response = executeGraphAction("getGraphUserDetails", serviceID, payload);
            if(response == null || response.isEmpty()){
                return null;
            }
            JSONObject responseObject = new JSONObject(response);
            if(responseObject.has("error")){
                logger.info("Microsoft Graph: error response while fetching user details");
                return null;
            }
            return responseObject;
        } catch (Exception e) {
            logger.info("Microsoft Graph: exception while fetching user details");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The Graph "mail" field is preferred and userPrincipalName is the fallback; the service desk
     * user is then found by that address, and null comes back when neither is set.
     */
    private Long resolveSDPUserIdFromGraph(String objectID) throws Exception {
        JSONObject userDetails = getGraphUserDetails(objectID);
        if(userDetails == null){
            return null;
        }
        String email = userDetails.optString("mail", "");
        if(StringUtils.isEmpty(email)){
            email = userDetails.optString("userPrincipalName", "");
        }
        if(StringUtils.isEmpty(email)){
            return null;
        }
        return ServiceDeskUtil.getInstance().getUserIdForMail(email);
    }

    /**
     * Returns null to mean fall back to the sign-in card; a non-null result is either a notice or
     * a first reply after a new mapping was saved.
     */
    private JSONObject attemptAutoMapUser(JSONObject bodyObject, String objectID) throws Exception {
        JSONObject conversation = bodyObject.getJSONObject("conversation");
        Long userID = resolveSDPUserIdFromGraph(objectID);
        if(userID == null){
            return null;
        }
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            if(!PluginHandler.getInstance().isLoginEnabled(userID)){
                return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("bot.login.notenabled")).put("conversation", conversation).put("action", "sendActivity");
            }
            // A service desk user already mapped to another Teams account is not remapped; the
            // sender gets the same error text as in mapSDPUser.
            JSONObject existingMapping = getUserObject(userID);
            if(existingMapping != null){
                SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
                JSONObject postObj = new JSONObject();
                postObj.put("type", "message");
                postObj.put("text", bnd.getString("bot.login.microsoft.error"));
                postObj.put("conversation", conversation);
                postObj.put("action", "sendActivity");
                return postObj;
            }
            // The saved mapping holds the Teams object id and the conversation id, keyed by the
            // service desk user id.
            JSONObject valueObject = new JSONObject().put("objectID", objectID).put("conversationID", conversation.getString("id"));
            if(!integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID("msTeams"), "user", userID.toString(), valueObject.toString())){
                logger.info("Microsoft Graph: unable to save mapping for user");
                return null;
            }
            Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
            Set portalSet = portalMap.keySet();
            portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
            Iterator portalIterator = portalSet.iterator();
            JSONObject postObj;
            // Several portals lead to the selection card; with exactly one, it is saved as the
            // choice and the overview is built for it. With no accessible production portal,
            // next() throws and the exception reaches the caller.
            if(portalSet.size() > 1){
                postObj = getPortalSelectionObject(userID);
            }
            else {
                Long portalID = new Long(portalIterator.next().toString());
                JSONObject userObject = getUserObject(objectID);
                if(userObject != null){
                    setUserPortal(userObject, portalID);
                }
                Long previousPortal = MDHThreadLocal.getHelpdesk();
                try {
                    MDHThreadLocal.setHelpdeskId(portalID);
                    postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID), sdpBotUtil.getPendingApprovals(userID), userID, portalID);
                }finally {
                    MDHThreadLocal.setHelpdeskId(previousPortal);
                }
            }
            if(postObj != null){
                // The user id lets handlePostRequest post the reply through the mapping saved
                // above.
                postObj.put("userID", userID);
            }
            return postObj;
        }finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
    }

    /**
     * status is "success" whenever both checks ran, even if a domain was unreachable; the
     * per-domain booleans are in domains.
     */
    public String checkReachability() {
        // Create Response object with domain reachability status
        JSONObject response = new JSONObject();
        JSONObject responseStatus = new JSONObject();
        JSONObject domains = new JSONObject();
        
        try {
            // Check reachability of required domains
            boolean botframeworkReachable = checkDomainReachability("https://login.botframework.com");
            domains.put("botframework", botframeworkReachable);
            
            boolean microsoftonlineReachable = checkDomainReachability("https://login.microsoftonline.com");
            domains.put("microsoftonline", microsoftonlineReachable);
            
            // Set success status - domains are checked successfully
            responseStatus.put("status", "success");
            responseStatus.put("domains", domains);
            response.put("response_status", responseStatus);
            
        } catch (Exception e) {
            responseStatus.put("status", "failure");
            responseStatus.put("message", "Failed to check domain reachability: " + e.getMessage());
            response.put("response_status", responseStatus);
        }
        
        return response.toString();
    }

    public String testAuthToken(){
        JSONObject response = new JSONObject();
        JSONObject responseStatus = new JSONObject();
        try{
            Long serviceID = integrationUtil.getIntegrationServiceID("msTeams");
            // The token action is called with no payload, so it runs with the saved credentials
            // alone.
            String tokenResponse = integrationUtil.executeIntegrationServiceAction("getAuthToken", serviceID, null);
            if(tokenResponse == null || tokenResponse.isEmpty()){
                responseStatus.put("status", "failure");
                responseStatus.put("message", "Empty response from token endpoint");
                response.put("response_status", responseStatus);
                return response.toString();
            }
            JSONObject tokenObj = new JSONObject(tokenResponse);
            if(tokenObj.has("access_token")){
                responseStatus.put("status", "success");
                responseStatus.put("message", "Valid credentials");
            }
            else{
                // The failure text prefers error_description, then error, then a fixed message.
                String message = tokenObj.optString("error_description", tokenObj.optString("error", "Invalid Application ID or Secret"));
                responseStatus.put("status", "failure");
                responseStatus.put("message", message);
            }
        }catch (Exception e){
            responseStatus.put("status", "failure");
            responseStatus.put("message", "Failed to validate credentials: " + e.getMessage());
        }
        response.put("response_status", responseStatus);
        return response.toString();
    }

    private boolean checkDomainReachability(String urlString) {
        try {
            HashMap<String, String> connectionDetails = new HashMap<>();
            connectionDetails.put("url", urlString);
            connectionDetails.put("requestType", "GET");
            
            HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);            
            // Redirects are not followed, so a 3xx counts on its own.
            connection.setInstanceFollowRedirects(false);
            int responseCode = connection.getResponseCode();            
            // Codes 200 through 403 count as reachable: 302 and 401 give true, while 404, 500 and
            // any exception give false.
            return responseCode >= 200 && responseCode < 404;
        } catch (Exception e) {
            return false;
        }
    }

    public JSONObject getAnnouncementCarouselObject(JSONArray announcementArray, Long userID) throws Exception {
        // Users without the ViewAnnouncements role get the no-permission text instead of a
        // carousel.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements", userID)) {
            return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("sdp.api.change.get.nopermission")).put("action", "sendActivity");
        }

        if (announcementArray.length() > 0) {
            final JSONArray attachments = new JSONArray();

            // Display only the last 10 announcements
            int startIndex = announcementArray.length() - 1;
            // At most the last ten entries are shown, newest index first: 25 announcements give
            // indexes 24 down to 15, and 3 give 2, 1, 0.
            int endIndex = Math.max(startIndex - 9, 0);

            for (int iterate = startIndex; iterate >= endIndex; iterate--) {
                JSONObject announcementCard = constructAnnouncementCard(announcementArray.getJSONObject(iterate), userID);
                JSONObject temp = new JSONObject()
                        .put("contentType", "application/vnd.microsoft.card.adaptive")
                        .put("content", announcementCard);
                attachments.put(temp);
            }

            // Build the carousel response
            return new JSONObject()
                    .put("attachments", attachments)
                    .put("attachmentLayout", "carousel")
                    .put("type", "message")
                    .put("action", "sendActivity");
        } else {
            // Return a simple message for empty announcements list
            SDResourceBundle bnd = new SDResourceBundle(userID);
            String text = bnd.getString("zia.bot.announcements.empty");
            return new JSONObject()
                    .put("type", "message")
                    .put("action", "sendActivity")
                    .put("text", text);
        }
    }

    /**
     * Card content is the title, a fact set with type when present, description trimmed by
     * getUnHTMLTrimmedString to 1000, the from-to range, and priority when present.
     */
    private JSONObject constructAnnouncementCard(JSONObject announcementObj, Long userID) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);

        JSONArray items = new JSONArray()
                .put(constructTextBlock("Large", "Bolder", announcementObj.getString("title"), false));

        JSONArray itemsArray = new JSONArray();

        if (announcementObj.optJSONObject("announcement_type") != null) {
            String announcementType = announcementObj.getJSONObject("announcement_type").optString("name");
            itemsArray.put(constructFact(bnd.getString("announcement.type"), announcementType));
        }

        String description = StringUtil.getInstance().getUnHTMLTrimmedString(announcementObj.optString("content"), 1000);
        itemsArray.put(constructFact(bnd.getString("sdp.common.description"), description));

        String fromDate = announcementObj.getJSONObject("from_date").getString("display_value");
        String toDate = announcementObj.optJSONObject("to_date") != null
                ? announcementObj.getJSONObject("to_date").getString("display_value")
                : bnd.getString("common.none");
        String timeRange = bnd.getString("sdp.common.mail.from") + " " + fromDate + " " +
                bnd.getString("sdp.common.mail.to") + " " + toDate;
        itemsArray.put(constructFact("Time range", timeRange));

        if (announcementObj.optJSONObject("priority") != null) {
            String priority = announcementObj.getJSONObject("priority").getString("name");
            itemsArray.put(constructFact(bnd.getString("common.priority"), priority));
        }

        items.put(constructFactSet(itemsArray));

        JSONArray containerArray = new JSONArray();
        containerArray.put(constructContainer(items));

        JSONArray actions = new JSONArray();

        return constructAdaptiveCard(containerArray, actions);
    }

    private JSONObject handleSearchSolution(JSONObject data, Long userID, String replyToId) throws Exception {
        String searchText = data.getString("searchText");
        // The search form is deleted before results are sent, so only the results remain in the
        // chat.
        executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
        return constructSolutionsList(SDPBotUtil.getInstance().searchSolutions(userID, searchText).getJSONArray("solutions"), userID, searchText);
    }

    private JSONObject constructSolutionsList(JSONArray solutions, Long userID, String searchText) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray attachments = new JSONArray();

        String sdWebUrl = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        // An empty result gives the no-solutions text instead of a carousel.
        if(solutions.isEmpty()) {
            return new JSONObject()
                .put("type", "message")
                .put("text", SDPAPIUtil.getI18NString("sdp.solutions.home.popularsolutions.nosolutions"))
                .put("action", "sendActivity");
        } else {
            int solLen = solutions.length();
            // Solutions are added from last to first, so the carousel shows them in reverse order,
            // with no cap on count; topic and created_by must be objects with a name.
            for(int i = solLen - 1; i >= 0; i--) {
                JSONObject solution = solutions.getJSONObject(i);
                String solutionTitle = solution.getString("title");
                String solutionUrl = sdWebUrl + "/ui/solutions?entity_id=" + solution.getLong("id") + "&mode=detail&PORTALID=" + MDHThreadLocal.getHelpdesk();
                String topic = solution.getJSONObject("topic").getString("name");
                String createdBy = solution.getJSONObject("created_by").getString("name");
                String description = StringUtil.getInstance().getUnHTMLTrimmedString(solution.optString("description"), 2000);

                JSONArray items = new JSONArray();
                items.put(constructTextBlock("Medium", "Bolder", "[**"+solutionTitle+"**]("+solutionUrl+")", false));

                JSONArray itemsArray = new JSONArray();
                itemsArray.put(constructFact(bnd.getString("sdp.solutions.newsolution.topic"), topic));
                itemsArray.put(constructFact(bnd.getString("sdp.requests.requestcost.createdby"), createdBy));
                items.put(constructFactSet(itemsArray));

                items.put(constructTextBlock("default", "default", description, true));

                JSONObject solutionCard = constructAdaptiveCard(new JSONArray().put(constructContainer(items)), new JSONArray());
                JSONObject attachment = new JSONObject()
                    .put("contentType", "application/vnd.microsoft.card.adaptive")
                    .put("content", solutionCard);
                attachments.put(attachment);
            }
            return new JSONObject().put("attachments", attachments)
                    .put("attachmentLayout", "carousel")
                    .put("type", "message")
                    .put("action", "sendActivity");
        }
    }

	/**
	 * Formats a technician-side chat event for the requester and sends it. Text, shared notes and
	 * attachments get a bold "who says" header, a note that is not shared is dropped, and other
	 * types send the message argument unchanged; the send is queued when the job scheduler runs
	 * and made directly otherwise.
	 */
	public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception
	{
		String type = null;
		Boolean isPublicNote = false;
		Long fromTechnician = null;  
		SDResourceBundle bnd = new SDResourceBundle(userID);
		
		
		if(chatObj!=null) {
			type = chatObj.getString("type");
			// is_shared is read only when chat_note and its is_shared are present and not null;
			// the value 1 marks the note as shared.
			if(!chatObj.isNull("chat_note")&& !chatObj.getJSONObject("chat_note").isNull("is_shared")) {
					int isPublic = chatObj.getJSONObject("chat_note").getInt("is_shared");
					if(isPublic == 1){
						isPublicNote = true;
					}
				}
			fromTechnician = chatObj.getJSONObject("user").getLong("id");
		}

		if("text".equals(type)) {
			message = "***"+bnd.getString("bot.chat.technician.says",new Object[]{SDUtil.getUserName(fromTechnician, "technician")})+" :***"+"\n  "+chatObj.optString("text");
		}
		else if("note".equals(type) && isPublicNote) {
			message = "***"+bnd.getString("request.note-add",new Object[]{SDUtil.getUserName(fromTechnician, "technician")})+" :***"+"\n  "+chatObj.optJSONObject("chat_note").optString("note");
		}
		else if("attachment".equals(type)) {
			// The attachment becomes a markdown link built from the service desk host and its
			// content_url.
			message = "***"+bnd.getString("chat.attachment.added.by.user",new Object[]{SDUtil.getUserName(fromTechnician, "technician")})+" :***"+"\n  "+ "["+chatObj.getJSONObject("attachments").getString("name")+"]"+"("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+chatObj.getJSONObject("attachments").getString("content_url")+")";
			
		}
		else if("note".equals(type)) {
			return;
		}
		
		Long serviceID = integrationUtil.getServiceID("msTeams");
		JSONObject postObj = new JSONObject().put("type","message");
		postObj.put("text",message);
		
		JSONObject jobInputJson = new JSONObject();
		jobInputJson.put("EXECUTORTYPE", "external_integration");
		jobInputJson.put("service", "msTeams");
		jobInputJson.put("userID", userID);
		jobInputJson.put("serviceID", serviceID);
		jobInputJson.put("actionName", "sendActivity");
		jobInputJson.put("postObj", postObj);
		// The job input repeats the arguments of the direct executeTeamsAction call in the else
		// branch.
		if (JobScheduler.isJobSchedulerRunning()) {
			JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(),
					JobExecutorEnum.EXTERNAL_ACTION_JOB);
		}
		else {
			this.executeTeamsAction("sendActivity",serviceID,userID,postObj);
		}
	}
	
	/**
	 * Default commands, each with name, description, internal_name and service id;
	 * handleUserMessage compares these internal names with the stored map to decide whether
	 * initBotCommands must run.
	 */
	public JSONArray getDefaultCommands(Long serviceID)
	{
		JSONArray commandArray = new JSONArray();
		commandArray.put(new JSONObject().put("name", "/view all requests").put("description", "shows all your requests").put("internal_name", "viewAllRequests").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/view open requests").put("description", "shows all your open requests").put("internal_name", "viewOpenRequests").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/create request").put("description", "Allows you to quick create request").put("internal_name", "createRequest").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/search requests").put("description", "shows requests with keyword in subject").put("internal_name", "searchRequests").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/pending approvals").put("description", "shows your pending approvals").put("internal_name", "pendingApprovals").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/search solutions").put("description", "shows solutions relevant to the search keyword").put("internal_name", "searchSolutions").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/announcements").put("description", "shows all announcements").put("internal_name", "viewAnnouncements").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/overview").put("description", "displays an overview of requests and approvals").put("internal_name", "overview").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/help").put("description", "lists all available commands").put("internal_name", "help").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/start zia").put("description", "starts a session with Zia bot").put("internal_name", "startZia").put("service_id", serviceID));
		boolean showSelectInstance = true;
		// On isMSPOrSCP installations the selectInstance command is listed only with an MDH setup
		// and more than one accessible portal, and is hidden if that check throws; elsewhere it is
		// always listed.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			try {
				showSelectInstance = MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().getAccessiblePortals().size()>1;
			}catch(Exception e) {
				logger.info("Exception while checking portal setup or getting portal count");
				e.printStackTrace();
				showSelectInstance = false;
			}
		}
		if(showSelectInstance) {
			commandArray.put(new JSONObject().put("name", "/select instance").put("description", "allows user to select from available portals").put("internal_name", "selectInstance").put("service_id", serviceID));
		}
		commandArray.put(new JSONObject().put("name", "/chat").put("description", "initiates a new chat with technician (optional requestID)").put("internal_name", "chat").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/end chat").put("description", "ends ongoing chat with a technician").put("internal_name", "endChat").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/revoke").put("description", "revoke the user authorized from sdp").put("internal_name", "revoke").put("service_id", serviceID));
		return commandArray;
	}
	
	public boolean validateRequest(HttpServletRequest request, JSONObject bodyObject)
	{
		// channelId must be exactly "msteams"; a null body skips this and the serviceurl check
		// below.
		if(bodyObject!=null && !bodyObject.getString("channelId").equals("msteams"))
		{
			logger.info("Microsoft Teams: incoming request channelID invalid");
			return false;
		}
		String AuthToken = request.getHeader("Authorization");
		if(AuthToken != null && AuthToken.contains("Bearer "))
		{
			// Takes the part after the first space, so "Bearer abc" gives "abc".
			AuthToken = AuthToken.split(" ")[1];
		}
		else
		{
		    logger.info("Microsoft Teams: incoming request auth token invalid");
		    return false;
		}
		
		// Keys are fetched on first use; if that fetch fails the request is rejected.
		if(publicKeys.isEmpty()) //fetch public keys if not fetched before
			if(!getPublicKeys())
				return false;

		SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
		public java.security.Key resolveSigningKey(JwsHeader header, Claims claims) {
				// An unknown kid triggers one refetch, which lets newly published keys be picked
				// up; a still-unknown kid yields null and the token fails verification.
				String keyId = header.getKeyId();
				
				if(publicKeys.containsKey(keyId))
					return publicKeys.get(keyId);
				else
				{
					getPublicKeys();
					return publicKeys.getOrDefault(keyId,null);
				}
			}

			// Only the Claims variant supplies a key; a token resolved through this byte-array
			// variant gets no key.
			public java.security.Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
				return null;
			}
		};
		
		try
		{
			// Five minutes of clock skew are allowed; any signature, expiry or parse failure
			// raises an alert and rejects the request.
			Claims claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(AuthToken).getBody();
			String appID = integrationUtil.getIntegrationServiceAppID("msTeams");
			if(appID == null)
			{
				logger.info("Microsoft Teams: appID is not saved");
				return false;
			}
			// The token's audience must contain the saved app id, its issuer must be exactly the
			// Bot Framework API issuer, and its serviceurl claim must equal the body's serviceUrl.
			if(!claims.getAudience().contains(appID))
			{
				logger.info("Microsoft Teams: appID does not match");
				return false;
			}
			if(!claims.getIssuer().equals("https://api.botframework.com"))
			{
				logger.info("Microsoft Teams: issuer claim doesn't match");
				return false;
			}
			if(bodyObject != null && !claims.get("serviceurl").toString().equals(bodyObject.getString("serviceUrl")))
			{
				logger.info("Microsoft Teams: serviceUrl doesn't match");
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			integrationUtil.addAlert("msTeams", "msteams.alert.time");
			return false;
		}
		return true;
	}
	
	/**
	 * Validates the sign-in ID token against the tenant keys and returns its oid when the audience
	 * matches and the nonce equals the one stored for that oid; any mismatch or failure gives
	 * null.
	 */
	public String validateIDToken(String idToken)
	{
		if(tenantPublicKeys.isEmpty()) //fetch public keys if not fetched before
			if(!getTenantPublicKeys())
				return null;

		SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
		public java.security.Key resolveSigningKey(JwsHeader header, Claims claims) {
				String keyId = header.getKeyId();
				
				if(tenantPublicKeys.containsKey(keyId))
					return tenantPublicKeys.getOrDefault(keyId, null);
				else
				{
					getTenantPublicKeys();
					return tenantPublicKeys.getOrDefault(keyId, null);
				}
			}

			public java.security.Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
				return null;
			}
		};

		try
		{
			Claims claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(idToken).getBody();
			String appID = integrationUtil.getIntegrationServiceAppID("msTeams");
			if(!claims.getAudience().contains(appID))
			{
				logger.info("Microsoft Teams: appID doesn't match in user IDToken");
				return null;
			}
			String objectId = claims.get("oid").toString();
			
			// The cached nonce map replaces the field, so a sign-in card issued on another node is
			// still found.
			Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
			if (nonceMapCache != null) {
				nonceMap = nonceMapCache;
			}
			
			// An oid with no nonce entry fails inside the try and ends in the null return.
			String nonce = String.valueOf(nonceMap.get(objectId).get("nonce"));
			if(!claims.get("nonce").toString().equals(nonce))
			{
				logger.info("Microsoft Teams: nonce string doesn't match in IDToken");
				return null;
			}
			
			return objectId;
		}
		catch(Exception e)
		{
			logger.info("IDToken validation failed for response");
			e.printStackTrace();
			return null;
		}
	}
	
	private boolean getTenantPublicKeys()
	{
		try
		{
			// Reads the tenant's OpenID configuration, follows its jwks_uri, and turns each key's
			// first x5c certificate (base64 DER) into a public key stored by kid.
			HashMap connectionDetails = new HashMap();
			String tenantID = serviceConfigObject.getString("tenantID");
			connectionDetails.put("url", "https://login.microsoftonline.com/"+tenantID+"/v2.0/.well-known/openid-configuration"); 
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
    		String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
			JSONObject responseObject = new JSONObject(response);
			String keysUrl = responseObject.getString("jwks_uri");
			connectionDetails = new HashMap();
			connectionDetails.put("url", keysUrl); 
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
    		response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
			responseObject = new JSONObject(response);
			JSONArray keysArray = responseObject.getJSONArray("keys");
			int keysArrayLength = keysArray.length();
			for(int iterate=0 ; iterate<keysArrayLength ; iterate++)
			{
				JSONObject keyObject = keysArray.getJSONObject(iterate);
				String x5c = keyObject.getJSONArray("x5c").getString(0);
				byte[] keyBytes = java.util.Base64.getDecoder().decode(x5c);
				CertificateFactory fact = CertificateFactory.getInstance("X.509");
				X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
				java.security.PublicKey pub = cer.getPublicKey();
				String kId = keyObject.getString("kid");
				// Entries are added or overwritten by kid and never removed.
				tenantPublicKeys.put(kId,pub);
			}
		}
		catch(Exception e)
		{
			logger.info("Microsoft Teams: Exception while fetching tenant public keys");
			integrationUtil.addAlert("msTeams", "msteams.alert.outgoing");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean getPublicKeys()
	{
		try
		{
			HashMap connectionDetails = new HashMap();
			// Same discovery steps as getTenantPublicKeys, but for the Bot Framework
			// configuration, and only keys whose endorsements include "msteams" are kept.
			connectionDetails.put("url", "https://login.botframework.com/v1/.well-known/openidconfiguration"); 
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
    		String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
			JSONObject responseObject = new JSONObject(response);
			String keysUrl = responseObject.getString("jwks_uri");
			connectionDetails = new HashMap();
			connectionDetails.put("url", keysUrl); 
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
    		response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
			responseObject = new JSONObject(response);
			JSONArray keysArray = responseObject.getJSONArray("keys");
			int keysArrayLength = keysArray.length();
			for(int iterate=0 ; iterate<keysArrayLength ; iterate++)
			{
				JSONObject keyObject = keysArray.getJSONObject(iterate);
				// A key without an endorsements array throws, ending the fetch with false; keys
				// added before that point stay in the map.
				JSONArray endorsements = keyObject.getJSONArray("endorsements");
				List<String> list = new ArrayList<String>();
				int endorsementsLength = endorsements.length();
				for(int i = 0 ; i < endorsementsLength ; i++)
				{
					list.add(endorsements.getString(i));
				}
				boolean contains = list.contains("msteams");
				if(contains)
				{
					String x5c = keyObject.getJSONArray("x5c").getString(0);
					byte[] keyBytes = java.util.Base64.getDecoder().decode(x5c);
					CertificateFactory fact = CertificateFactory.getInstance("X.509");
					X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
					java.security.PublicKey pub = cer.getPublicKey();
					String kId = keyObject.getString("kid");
					publicKeys.put(kId,pub);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.info("Microsoft Teams: could not fetch public keys");
			integrationUtil.addAlert("msTeams", "msteams.alert.outgoing");
			return false;
		}
		return true;
	}
	
	/**
	 * Completes sign-in for an object id whose nonce entry holds the conversation and sign-in card
	 * id. A new mapping deletes the card, sends the portal selection or overview card and returns
	 * true; a service desk user mapped already gets an error in the nonce conversation, and false
	 * is returned.
	 */
	public Boolean mapSDPUser(String objectID, Long userID) throws Exception {
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		JSONObject userObject = getUserObject(userID);
		Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
		if (nonceMapCache != null) {
			nonceMap = nonceMapCache;
		}
		if(userObject == null)
		{
			// The conversation id comes from the nonce entry saved with the sign-in card, since no
			// mapping exists yet to provide it.
			JSONObject valueObject = new JSONObject().put("objectID" , objectID).put("conversationID", nonceMap.get(objectID).getJSONObject("conversation").getString("id"));
			if(integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID("msTeams"), "user",userID.toString(),valueObject.toString()))
			{
				try
				{
					logger.info("User authorized. Sending welcome message in Microsoft Teams");
					JSONObject postObj;
					Long serviceID = integrationUtil.getIntegrationServiceID("msTeams");
					postObj = new JSONObject();
					// signInCardID was stored by setSignInCardID when the card was posted.
					postObj.put("activityID", nonceMap.get(objectID).get("signInCardID"));
					executeTeamsAction("deleteActivity", serviceID, userID, postObj);
					Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
					Set portalSet = portalMap.keySet();
					portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
					Iterator portalIterator = portalSet.iterator();
					// Several portals lead to the selection card; a single one is saved as the
					// choice and the overview is built under that portal.
					if(portalSet.size() > 1) {
						postObj = getPortalSelectionObject(userID);
					}else {
						Long portalID = new Long(portalIterator.next().toString());
						userObject = getUserObject(objectID);
						if(userObject != null) {
							setUserPortal(userObject, portalID);
							Long previousPortal = MDHThreadLocal.getHelpdesk();
							try {
								MDHThreadLocal.setHelpdeskId(portalID);
								postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID), sdpBotUtil.getPendingApprovals(userID), userID, portalID);
							}finally {
								MDHThreadLocal.setHelpdeskId(previousPortal);
							}
						}
					}
					executeTeamsAction("sendActivity", serviceID, userID, postObj);
					// The nonce entry is removed and the map written back, so the same ID token
					// cannot complete sign-in twice.
					nonceMap.remove(objectID);
					ExternalCacheRepositoryImpl.getInstance().addToCache("NONCE_MAP", nonceMap);

					return true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			logger.info("SDP User already mapped with another Microsoft Teams user");
			try
			{
				Long serviceID = integrationUtil.getIntegrationServiceID("msTeams");
				JSONObject postObj = new JSONObject();
				postObj.put("activityID", nonceMap.get(objectID).get("signInCardID"));
		   		postObj.put("conversation", nonceMap.get(objectID).get("conversation"));
				// No user id is passed because this user's mapping belongs to another Teams
				// account; the nonce entry supplies the conversation instead.
				executeTeamsAction("deleteActivity", serviceID, null, postObj);
				postObj.remove("activityID");
				postObj.put("type", "message");
				postObj.put("conversation", nonceMap.get(objectID).get("conversation"));
				SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
				postObj.put("text", bnd.getString("bot.login.microsoft.error"));
				executeTeamsAction("sendActivity",serviceID,null,postObj);
				
				nonceMap.remove(objectID);
				ExternalCacheRepositoryImpl.getInstance().addToCache("NONCE_MAP", nonceMap);

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	public void updateTeamsAccessToken(String accessToken) throws Exception {
		JSONObject var = new JSONObject().put("access_token", accessToken);
        HashSet<String> encVars = new HashSet<String>();
        encVars.add("access_token");
        // access_token is listed in encVars, the set updateVariables receives alongside the value.
        IntegrationUtil.getInstance().updateVariables(var, serviceID, encVars);
	}

	public void updateGraphAccessToken(String accessToken) throws Exception {
		JSONObject var = new JSONObject().put("graph_access_token", accessToken);
        HashSet<String> encVars = new HashSet<String>();
        encVars.add("graph_access_token");
        // Same as updateTeamsAccessToken but for the Graph token variable.
        IntegrationUtil.getInstance().updateVariables(var, serviceID, encVars);
	}

	private JSONObject getUserObject(String objectID)
	{
		// Finds the mapping by the stored objectID field; the result carries moduleID,
		// fieldsDataID and value.
		return integrationUtil.getFieldsData("msTeams", "user", "objectID", objectID);
	}
	
	private JSONObject getUserObject(Long userID)
	{
		// Finds the mapping by its key, the service desk user id as a string.
		return integrationUtil.getFieldsData("msTeams","user",userID.toString());
	}
	
	private void setUserPortal(JSONObject userObject, Long portalID) throws Exception {
		// Works on a copy of value, saves it under the default helpdesk, and only then puts it
		// back on userObject, so callers holding the object see the new portal.
		JSONObject valueObject = new JSONObject(userObject.getJSONObject("value").toString());
		valueObject.put("selectedPortalID", portalID);
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			integrationUtil.updateFieldsData(userObject.getLong("fieldsDataID"), valueObject.toString());
			userObject.put("value", valueObject);
		}
		finally {
			MDHThreadLocal.setHelpdeskId(previousPortalID);
		}
	}
	
	private JSONObject getSupportGroup(Long supportGroupID)
	{
		return integrationUtil.getFieldsData("msTeams","support_group",supportGroupID.toString());
	}

	/**
	 * Searches every stored team's conversations for the id and returns its name, "General" when
	 * the conversation has no name, or null when no team has it.
	 */
	public String getConversationName(String conversationID, JSONObject integConfigObj) {
		JSONObject teams = integConfigObj.getJSONObject("teams");
		if(teams != null) {
			for(String teamID : teams.keySet()) {
				JSONObject teamObj = teams.getJSONObject(teamID);
				JSONArray conversations = teamObj.getJSONArray("conversations");
				for(int i=0; i<conversations.length(); i++) {
					JSONObject conversation = conversations.getJSONObject(i);
					if(conversation.getString("id").equals(conversationID)) {
						return conversation.optString("name", "General");
					}
				}
			}
		}
		return null;
	}

	public String getConversationName(String conversationID) {
		return getConversationName(conversationID, serviceConfigObject);
	}

	private JSONObject handleViewRequests(Long userID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// One choice per default view, with the view id as the value; submitting sends action
		// viewFilter with the selection under "viewFilter".
		TreeMap<String, String> viewList = WorkOrderUtil.getInstance().getDefaultViews(null);
		JSONArray itemArray = new JSONArray();
		itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.request.customview.selectfilter"), Boolean.valueOf(true)));
		JSONArray choiceArray = new JSONArray();
		for (Map.Entry<String, String> entry : viewList.entrySet()) {
			String viewID = entry.getKey();
			String viewName = entry.getValue();
			JSONObject choiceObj = new JSONObject().put("title", viewName).put("value", viewID);
			choiceArray.put(choiceObj);
		}
		itemArray.put(constructChoiceSet("viewFilter", bnd.getString("sdp.request.customview.selectfilter"), choiceArray));
		JSONArray actionArray = new JSONArray();
		actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.requests.viewrequest.viewRequests"), "positive", new JSONObject().put("action", "viewFilter")));
		JSONObject viewRequestCard = constructAdaptiveCard(itemArray, actionArray);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(viewRequestCard)).put("action", "sendActivity");
	}

	private JSONObject handleSearchRequest(JSONObject data, Long userID, String replyToId) throws Exception {
		String searchText = data.getString("searchText");
		// Deletes the search form, then answers with up to ten matching requests, or the
		// no-results text for the "search" criteria.
		executeTeamsAction("deleteActivity", this.serviceID, userID, new JSONObject().put("activityID", replyToId));
		return getRequestsCarouselObject(SDPBotUtil.getInstance().searchRequests(userID, searchText).getJSONArray("requests"), userID, "search");
	}

	private JSONObject handleShowRequest(JSONObject data, Long userID) throws Exception {
		// Reached from a request title in the overview card; the card shows all buttons the user's
		// roles allow.
		Long requestID = Long.valueOf(data.getLong("id"));
		JSONObject request = this.sdpBotUtil.getRequest(requestID, userID).getJSONObject("request");
		JSONObject requestCard = constructRequestCard(request, userID, false);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
	}

	/**
	 * Makes the clicking user the request's technician, under the request's portal, and answers in
	 * the thread of the clicked card with replyActivity.
	 */
	private JSONObject handlePickUpRequest(JSONObject data, Long userID, String replyToId, JSONObject conversation) {
		Long requestID = Long.valueOf(data.getLong("requestID"));
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		JSONObject postObj = new JSONObject();
		String message = "";
		try {
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(requestID);
			MDHThreadLocal.setHelpdeskId(rangePortalId);
			SDResourceBundle bnd = new SDResourceBundle(userID);
			JSONObject inputData = new JSONObject();
			inputData.put("technician", new JSONObject().put("id", userID));
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", requestID, null, inputData, userID, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.FALSE);
			JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000L) {
				message = bnd.getString("sdp.notification.request.pickup", new Object[]{requestID.toString(), SDUtil.getUserName(userID, "Technician")});
				// The conversation is attached only on success, so a failure reply relies on the
				// user mapping for its conversation.
				postObj.put("conversation", conversation);
			} else {
				JSONArray error_message_array = responseObj.getJSONObject("response_status").getJSONArray("messages");
				JSONObject error_message_obj = error_message_array.getJSONObject(0);
				message = error_message_obj.getString("message");
				if (error_message_obj.has("field")) {
					String field = error_message_obj.getString("field");
					// A failure on the technician field is shown as "not authorised to pick up"
					// rather than the raw API message.
					if (field.equals("technician")) {
						message = bnd.getString("api.validation.request.operation.unauthorised", new Object[]{bnd.getString("common.pickup")});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = "Exception while performing the operation";
		} finally {
			MDHThreadLocal.setHelpdeskId(previousPortalID);
		}
		return postObj.put("action", "replyActivity").put("type", "message").put("replyToId", replyToId).put("text", message);
	}

	/**
	 * Applies an approve or reject for request, change or custom module, and purchase_request
	 * approvals, each with its own comment rule; other entities return an empty object. The
	 * helpdesk and user-validation flag are restored in finally.
	 */
	private JSONObject handleApprovalAction(JSONObject data, Long userID, boolean isApproved, String replyToId) throws Exception {
		String comment = data.optString("comment");
		String entity = data.getString("entity");
		SDResourceBundle bnd = new SDResourceBundle(userID);
		JSONObject responseObj = new JSONObject();
		JSONObject returnObj = new JSONObject();
		Long prevPortalID = MDHThreadLocal.getHelpdesk();
		Boolean prevSkipUser = MDHThreadLocal.skipUserValidation();
		try {
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(data.getLong("entityID")));
			MDHThreadLocal.setHelpdeskId(rangePortalId);
			if ("request".equals(entity)) {
				// User validation is skipped only for the request approval call.
				MDHThreadLocal.setUserSkipValidation(true);
				if (comment.isEmpty()) {
					boolean mandateComment = false;
					// For requests, with mandatory comments on and the setting "reject", rejecting
					// without a comment is refused while approving proceeds with "-"; with "all"
					// both are refused.
					String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
					if (isApproved) {
						mandateComment = ServiceDeskUtil.getInstance().isMandateApprovalComments() && actionForMandateComments.equals("all");
					} else {
						mandateComment = ServiceDeskUtil.getInstance().isMandateApprovalComments() && (actionForMandateComments.equals("reject") || actionForMandateComments.equals("all"));
					}
					if (mandateComment) {
						returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
						return returnObj;
					}
					// An empty comment that is allowed is sent as "-".
					comment = "-";
				}
				responseObj = ApprovalUtil.getInstance().requestApprovalAction(isApproved, comment, Long.valueOf(data.getLong("entityID")), Long.valueOf(data.getLong("approvalLevel")), Long.valueOf(data.getLong("approvalID")), userID);
				// Status 200 deletes the approval card and sends the approved or rejected text;
				// status 400 shows the display_message; other statuses return an empty object.
				if (responseObj.has("status") && responseObj.getInt("status") == 200) {
					executeTeamsAction("deleteActivity", this.serviceID, userID, new JSONObject().put("activityID", replyToId));
					String successMessage = bnd.getString("msteams.rejected.message", new Object[]{bnd.getString("api.module.request"), data.get("entityID").toString()});
					if (isApproved) {
						successMessage = bnd.getString("msteams.approved.message", new Object[]{bnd.getString("api.module.request"), data.get("entityID").toString()});
					}
					returnObj.put("action", "sendActivity").put("type", "message").put("text", successMessage);
					return returnObj;
				}
				if (responseObj.getInt("status") == 400) {
					returnObj.put("action", "sendActivity").put("type", "message").put("text", responseObj.getString("display_message"));
				}
				return returnObj;
			}
			if ("change".equals(entity) || (
					entity != null && SDModuleUtil.getModuleDetails(entity) != null &&
							SDModuleUtil.getModuleDetails(entity).isCustomModule())) {
				if (comment.isEmpty()) {
					boolean mandateComment = false;
					boolean changeMandateApprovalComments = "true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "MandateApprovalComments"));
					if (isApproved) {
						mandateComment = changeMandateApprovalComments;
					} else{
						// Change and custom module rejections always need a comment; approvals
						// need one only when the change setting MandateApprovalComments is "true".
						mandateComment = true;
					}
					if (mandateComment) {
						returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
						return returnObj;
					}
					comment = "-";
				}
				// The approval URL is the entity path plus
				// "/<entityID>/approval_levels/<level>/approvals/" and then "approve" or "reject".
				String url = Entity.getByName(entity).getPath() + "/" + data.getLong("entityID") + "/approval_levels/" + data.getLong("approvalLevel") + "/approvals/";
				String action = "reject";
				if (isApproved) {
					action = "approve";
				}
				url += action;
				JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", comment));
				APIRequest approvalActionApiRequest = SDPAPIUtil.invokeConvenienceOperation(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(entity), Long.valueOf(data.getLong("approvalID")), url, EntityOperation.UPDATE, inputData, userID, action, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
				responseObj = approvalActionApiRequest.er.getResultJSON(EntityOperation.UPDATE);
				if (responseObj.has("response_status")) {

					if ("success".equals(responseObj.getJSONObject("response_status").getString("status"))) {
						executeTeamsAction("deleteActivity", this.serviceID, userID, new JSONObject().put("activityID", replyToId));
						String entityName = "";
						if (SDModuleUtil.getModuleDetails(entity).isCustomModule()) {
							entityName = Entity.getByName(entity).getDisplayKey();
						} else{
							entityName = bnd.getString("sdp.module.singularname.change");
						}
						String successMessage = bnd.getString("msteams.rejected.message", new Object[]{entityName, data.get("entityID").toString()});
						if (isApproved) {
							successMessage = bnd.getString("msteams.approved.message", new Object[]{entityName, data.get("entityID").toString()});
						}
						returnObj.put("action", "sendActivity").put("type", "message").put("text", successMessage);
						return returnObj;
					} else if (responseObj.getJSONObject("response_status").has("messages")) {
						// A failed response with messages still deletes the card and shows the
						// first message.
						executeTeamsAction("deleteActivity", this.serviceID, userID, new JSONObject().put("activityID", replyToId));
						JSONObject messageObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
						returnObj.put("action", "sendActivity").put("type", "message").put("text", messageObj.getString("message"));
					}
				}
				return returnObj;
			}
			if ("purchase_request".equalsIgnoreCase(entity)) {
				boolean isCommentMandatory = isApprovalCommentMandatroy(isApproved);
				// Purchase request approvals use isApprovalCommentMandatroy; a blank comment when
				// one is required gets the empty-comment error.
				if (!isCommentMandatory || (comment != null && !comment.trim().isEmpty())) {
					JSONObject input_data = new JSONObject().put("approval", new JSONObject().put("comments", comment));
					String action = isApproved ? "approve" : "reject";
					String approveUrl = "/purchase_requests/" + data.getLong("entityID") + "/approval_levels/" + data.getLong("approvalLevel") + "/approvals/" + data.getLong("approvalID") + "/" + action;
					APIRequest req = SDPAPIUtil.invokeConvenienceOperation("pr_approval", Long.valueOf(data.getLong("approvalID")), approveUrl, EntityOperation.UPDATE, input_data, userID, action, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
					responseObj = req.er.getResultJSON(EntityOperation.UPDATE);
					if (responseObj.has("response_status")) {
						executeTeamsAction("deleteActivity", this.serviceID, userID, new JSONObject().put("activityID", replyToId));
						if ("success".equals(responseObj.getJSONObject("response_status").getString("status"))) {
							String successMessage = isApproved ? bnd.getString("msteams.approved.message", new Object[]{bnd.getString("sdp.purchase.request"), data.get("entityID").toString()}) : bnd.getString("msteams.rejected.message", new Object[]{bnd.getString("sdp.purchase.request"), data.get("entityID").toString()});
							returnObj.put("action", "sendActivity").put("type", "message").put("text", successMessage);
							return returnObj;
						} else if (responseObj.getJSONObject("response_status").has("messages")) {
							JSONObject messageObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
							returnObj.put("action", "sendActivity").put("type", "message").put("text", messageObj.getString("message"));
						}
					}
					return returnObj;
				}
				returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
				return returnObj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(prevPortalID);
			MDHThreadLocal.setUserSkipValidation(prevSkipUser);
		}
		return returnObj;
	}

	public JSONObject getZiaCommandsMessageObject(JSONArray ziaCommands, Long userID) throws Exception {
		JSONArray itemArray = new JSONArray();
		new SDResourceBundle(userID);
		if (ziaCommands.isEmpty()) {
			return new JSONObject().put("type", "message").put("text", "No Zia commands available.").put("action", "sendActivity");
		}
		// Each Zia sentence is listed as a numbered clickable run that submits {"command":
		// sentence}, which handleUserActivity turns into typed text.
		itemArray.put(constructRichTextBlock(new JSONArray().put(constructTextRun("Zia Commands:", "bolder"))));
		int length = ziaCommands.length();
		for (int i = 0; i < length; i++) {
			JSONObject commandObj = ziaCommands.getJSONObject(i);
			String command = commandObj.getString("sentence");
			JSONArray inlineArray = new JSONArray();
			inlineArray.put(constructTextRun((i + 1) + ". "));
			inlineArray.put(constructTextRun(command, "bolder",
					constructAction("Action.Submit", command, "default", new JSONObject().put("command", command))));
			itemArray.put(constructRichTextBlock(inlineArray));
		}
		JSONObject helpCard = constructAdaptiveCard(itemArray, new JSONArray());
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(helpCard)).put("action", "sendActivity");
	}

	/**
	 * A greeting header and four tiles side by side; the tile actions getTemplates,
	 * getSearchSolutions, getAnnouncements and getHelp are handled in handleCardAction, which
	 * deletes this card and sends the next one.
	 */
	public JSONObject constructSuggestedActionsObject(Long userID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(userID);
		JSONArray headerItems = new JSONArray();
		headerItems.put(constructTextBlock("Large", "Bolder", "\ud83d\udc4b " + bnd.getString("common.hello") + " " + ServiceDeskUtil.getInstance().getUserName(userID), Boolean.valueOf(false)));
		JSONArray body = new JSONArray();
		body.put(constructContainer(headerItems));
		JSONObject createReqContainer = constructTile("\ud83d\udcc4", bnd.getString("chat.create.request"), bnd.getString("msteams.submitreq"), "Default",new JSONObject().put("action", "getTemplates"));
		JSONObject searchSolContainer = constructTile("\ud83d\udd0d", bnd.getString("common.search.solutions"), bnd.getString("msteams.searchsol"), "Default", new JSONObject().put("action", "getSearchSolutions"));
		JSONObject announcementsContainer = constructTile("\ud83d\udce3\ufe0f", bnd.getString("sdp.home.announcement.label"), bnd.getString("msteams.viewann"), "Default", new JSONObject().put("action", "getAnnouncements"));
		JSONObject helpContainer = constructTile("\ud83d\udcd6", "List commands", bnd.getString("msteams.listcomm"), "Default", new JSONObject().put("action", "getHelp"));

		JSONArray tiles = new JSONArray();
		tiles.put(createReqContainer);
		tiles.put(searchSolContainer);
		tiles.put(announcementsContainer);
		tiles.put(helpContainer);

		JSONObject allColumns = new JSONObject();
		allColumns.put("type", "ColumnSet");
		allColumns.put("spacing", "Medium");
		JSONArray columnArray = new JSONArray();
		int tilesLength = tiles.length();
		// Each tile goes into its own stretch column of one ColumnSet.
		for (int i = 0; i < tilesLength; i++) {
			JSONObject column = new JSONObject();
			column.put("type", "Column");
			column.put("width", "stretch");
			column.put("spacing", "Small");
			JSONArray columnItems = new JSONArray();
			columnItems.put(tiles.get(i));
			column.put("items", columnItems);
			columnArray.put(column);
		}
		allColumns.put("columns", columnArray);
		body.put(allColumns);
		JSONObject card = constructAdaptiveCard(body, new JSONArray());
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(card)).put("action", "sendActivity");
	}

	/**
	 * The whole container is clickable through selectAction and submits actionData.
	 */
	private JSONObject constructTile(String icon, String title, String description, String style, JSONObject actionData) throws Exception {
		JSONObject tile = new JSONObject();
		tile.put("type", "Container");
		tile.put("style", style);
		tile.put("bleed", true);
		tile.put("spacing", "Medium");
		tile.put("verticalContentAlignment", "Center");

		JSONArray items = new JSONArray();
		JSONObject iconText = constructTextBlock("ExtraLarge", "Bolder", icon, Boolean.valueOf(false));
		iconText.put("horizontalAlignment", "Center");
		items.put(iconText);

		JSONObject titleText = constructTextBlock("Medium", "Bolder", title, Boolean.valueOf(false));
		titleText.put("horizontalAlignment", "Center");
		items.put(titleText);

		JSONObject descText = constructTextBlock("Small", "Default", description, Boolean.valueOf(true));
		descText.put("horizontalAlignment", "Center");
		items.put(descText);

		tile.put("items", items);

		JSONObject selectAction = new JSONObject();
		selectAction.put("type", "Action.Submit");
		selectAction.put("data", actionData);
		tile.put("selectAction", selectAction);
		return tile;
	}

	public JSONObject getHelpMessageObject(JSONArray commands, Long userID) throws Exception {
		JSONArray itemArray = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// An empty list gives the all-commands-disabled text.
		if (commands.isEmpty()) {
			return new JSONObject().put("type", "message").put("text", bnd.getString("bot.command.disabled.all")).put("action", "sendActivity");
		}
		itemArray.put(constructRichTextBlock(new JSONArray().put(constructTextRun("Commands:", "bolder"))));
		for (int i = 0; i < commands.length(); i++) {
			JSONObject commandObj = commands.getJSONObject(i);
			String command = commandObj.getString("command");
			String internalName = commandObj.getString("internalName");
			JSONArray inlineArray = new JSONArray();
			inlineArray.put(constructTextRun((i + 1) + ". "));
			// revoke is shown as plain bold text without a click action, so it runs only when
			// typed.
			if ("revoke".equals(internalName)) {
				inlineArray.put(constructTextRun(command, "bolder"));
			} else {
				inlineArray.put(constructTextRun(command, "bolder", constructAction("Action.Submit", command, "default", new JSONObject().put("command", command))));
			}
			inlineArray.put(constructTextRun(" " + commandObj.getString("description")));
			itemArray.put(constructRichTextBlock(inlineArray));
		}
		JSONObject helpCard = constructAdaptiveCard(itemArray, new JSONArray());
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(helpCard)).put("action", "sendActivity");
	}

	private JSONObject getStartChatObject(Long userID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// Technicians cannot start chats from here and get an error text.
		if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.user.error")).put("action", "sendActivity");
		}
		JSONObject listInfo = new JSONObject();
		listInfo.put("start_index", 1);
		listInfo.put("row_count", 100);
		listInfo.put("sort_field", "name");
		listInfo.put("sort_order", "asc");
		// Up to 100 support groups sorted by name; each choice's value is the group id as a
		// string.
		APIResult apiResult = SDPAPIUtil.invokeListAPICall("support_group", listInfo, "chats/group", null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
		JSONArray supportGroupArray = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("group");
		JSONArray itemArray = new JSONArray();
		itemArray.put(constructTextBlock("large", "bolder", bnd.getString("common.chat.start"), Boolean.valueOf(true)));
		JSONArray choiceArray = new JSONArray();
		for (int i = 0; i < supportGroupArray.length(); i++) {
			JSONObject supportGroup = supportGroupArray.getJSONObject(i);
			JSONObject choiceObj = new JSONObject().put("title", supportGroup.getString("name")).put("value", String.valueOf(supportGroup.getLong("id")));
			choiceArray.put(choiceObj);
		}
		itemArray.put(constructChoiceSet("supportGroup", bnd.getString("common.select.group"), choiceArray));
		JSONArray actionArray = new JSONArray();
		actionArray.put(constructAction("Action.Submit", bnd.getString("common.chat.start"), "positive", new JSONObject().put("action", "startChat")));
		JSONObject chatCard = constructAdaptiveCard(itemArray, actionArray);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(chatCard)).put("action", "sendActivity");
	}

    public JSONObject handleStartChat(Long userID, JSONObject inputObj) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // A new chat is started only when no integration chat is active for the user; otherwise
        // the maximum-count warning is sent.
        if(sdpBotUtil.getIntegrationChatID(userID, "msTeams") == null){
            inputObj.put("message", bnd.getString("bot.chat.new", new Object[]{bnd.getString("msteams.title")}));
            JSONObject postObj = sdpBotUtil.handleIntegrationChat(userID, inputObj, "msTeams");
            if(postObj == null){
                // A null result from handleIntegrationChat gives the invalid-request text, and
                // "chat.tech.chat.exist" is mapped to its localized message.
                return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.request.invalid")).put("action", "sendActivity");
            }
            else if(postObj.has("operation_message") && postObj.getString("operation_message").equalsIgnoreCase("chat.tech.chat.exist")) {
                return new JSONObject().put("type", "message").put("text", bnd.getString("chat.tech.chat.exist")).put("action", "sendActivity");
            }
            return postObj;
        }
        return new JSONObject().put("type", "message").put("text", bnd.getString("api.chat.maximum.count.warning.message")).put("action", "sendActivity");
    }

    public JSONObject handleAddNoteRequest(Long userID, JSONObject valueObject, String activityID) throws Exception {
        Long requestID = null;
        if(valueObject.has("requestID")) {
            requestID = valueObject.getLong("requestID");
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // A note that is empty after trimming gets the missing-note error and no API call.
        String note = valueObject.optString("note", "").trim();
        if(note.isEmpty()){
            return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.request.notes.addnotes.jserror"))
                    .put("TextFormat","plain").put("action", "sendActivity");
        }
        // is_public defaults to true, so a requester's form without the toggle produces a note
        // shown to the requester.
        Boolean is_public = valueObject.optBoolean("is_public", true);
        JSONObject inputData = new JSONObject();
        StringUtil strUtil = new StringUtil();
        // The note is HTML-escaped before line breaks become <br>, so "<b>" is stored as
        // "&lt;b&gt;" and shows as text.
        inputData.put("description", strUtil.replaceSomeString(StringEscapeUtils.escapeHtml4(note), "\\n", "<br>"));
        inputData.put("show_to_requester", is_public);
        String urlPath = "/requests/" + requestID + "/notes";
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try{
            // The note is added under the request's portal; on status_code 2000 the form card is
            // deleted and a link to the request is sent.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestID));
            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request_note", urlPath, inputData, userID, false, false, false, false, null, false, false);
            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
            if(responseObj.getJSONObject("response_status").getInt("status_code") == 2000){
                executeTeamsAction("deleteActivity", integrationUtil.getIntegrationServiceID("msTeams"), userID, new JSONObject().put("activityID", activityID));
                return new JSONObject().put("type", "message").put("text", bnd.getString("bot.request.addnote.success", new Object[]{String.valueOf(requestID),ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl()
                        + "/WorkOrder.do?woMode=viewWO&woID=" + requestID +
                        "&PORTALID=" + MDHThreadLocal.getHelpdesk()})).put("action", "sendActivity");
            }
            else if(responseObj.optJSONObject("response_status").has("messages")){
                String message = responseObj.optJSONObject("response_status").optJSONArray("messages").optJSONObject(0).optString("message");
                return new JSONObject().put("type", "message").put("text", message).put("TextFormat","plain").put("action", "sendActivity");
            }
            return new JSONObject().put("type", "message").put("text", bnd.getString("common.operation.failed")).put("TextFormat","plain").put("action", "sendActivity");
        }finally {
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
    }

    public JSONObject handleEndChat(Long userID) throws Exception {
        if(sdpBotUtil.getIntegrationChatID(userID, "msTeams") != null){
            sdpBotUtil.endIntegrationChat(userID, "msTeams");
            // Returns only a status, with no action, so handlePostRequest sends no message of its
            // own for /end chat.
            return new JSONObject().put("status", 200);
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.endchat.error")).put("action", "sendActivity");
    }
    public JSONObject getRevokeMessageObject(String userName) {
        return new JSONObject()
                .put("type", "message")
                .put("text", "Hi, "+userName+". Your authorization has been revoked.")
                .put("action", "sendActivity");
    }

    public JSONObject getSignInCardObject(String objectId, JSONObject conversation) {
        try {
            JSONArray itemArray = new JSONArray();
            SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
            itemArray.put(constructTextBlock("Medium", "Bolder", bnd.getString("bot.login.microsoft.signin"), false));
            itemArray.put(constructTextBlock("Small", "default", bnd.getString("bot.login.info"), false));

            JSONArray actionArray = new JSONArray();
            // The nonce is an uppercase random UUID, stored in the shared cache with the
            // conversation under the object id before the card is built.
            String nonce = UUID.randomUUID().toString().toUpperCase();

            // keep the nonce and conversation for this object ID in the shared cache
            Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
            if (nonceMapCache != null) {
                nonceMap = nonceMapCache;
            }
            nonceMap.put(objectId, new JSONObject().put("nonce", nonce).put("conversation", conversation));
            ExternalCacheRepositoryImpl.getInstance().addToCache("NONCE_MAP", nonceMap);

            String tenantID = serviceConfigObject.getString("tenantID");
            String clientID = serviceConfigObject.getString("appID");
            String hostedDomain = serviceConfigObject.getString("hostedDomain");
            hostedDomain = URLEncoder.encode(hostedDomain, "UTF-8");

            // The sign-in button opens the tenant's authorize endpoint asking for an id_token
            // posted back to hostedDomain + "/ExternalIntegration.do", with state MSwLogin and
            // this nonce; the login host can be replaced through the
            // host.login.microsoftonline.com setting.
            actionArray.put(constructActionUrl(bnd.getString("bot.login.microsoft"), com.calvodex.servicedesk.server.ServiceDeskServer.getSetting("host.login.microsoftonline.com", "https://login.microsoftonline.com") + "/" + tenantID + "/oauth2/authorize?client_id=" + clientID + "&response_type=id_token&redirect_uri=" + hostedDomain + "%2FExternalIntegration.do&response_mode=form_post&scope=https%3A%2F%2Fgraph.microsoft.com%2Fopenid&state=MSwLogin&nonce=" + nonce));
            JSONObject signInCard = constructAdaptiveCard(itemArray, actionArray);
            // sendSignInCard, not sendActivity, tells handlePostRequest to store the posted card's
            // id under objectID.
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(signInCard)).put("action", "sendSignInCard").put("conversation", conversation).put("objectID", objectId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure gives null, and handlePostRequest then sends nothing.
        return null;
    }

    public void setSignInCardID(String objectID, String activityID) {
        Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
        if (nonceMapCache != null) {
            nonceMap = nonceMapCache;
        }

        // The entry is taken out, given signInCardID and put back, and the whole map is written to
        // the cache.
        JSONObject nonceObj = nonceMap.remove(objectID);
        nonceObj.put("signInCardID", activityID);
        nonceMap.put(objectID, nonceObj);
        ExternalCacheRepositoryImpl.getInstance().addToCache("NONCE_MAP", nonceMap);
    }

    public JSONObject getRequestsCarouselObject(JSONArray requestArray, Long userID, String criteria) throws Exception {
        return getRequestsCarouselObject(requestArray, userID, criteria, false);
    }

    private JSONObject getRequestsCarouselObject(JSONArray requestArray, Long userID, String criteria, boolean isFromZia) throws Exception {
        if(requestArray.length() > 0) {
            JSONArray attachments = new JSONArray();
            // At most the first ten requests become cards; an empty array gives the "not
            // available" or "no results" text chosen by criteria, and an unknown criteria gives an
            // empty text.
            int requestArrayLength = Math.min(requestArray.length(), 10);
            for (int iterate = 0; iterate < requestArrayLength; iterate++) {
                JSONObject requestCard = constructRequestCard(requestArray.getJSONObject(iterate), userID, false, isFromZia);
                JSONObject temp = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", requestCard);
                attachments.put(temp);
            }
            return new JSONObject().put("attachments", attachments).put("attachmentLayout", "carousel").put("type", "message").put("action", "sendActivity");
        }
        String text = "";
        SDResourceBundle bnd = new SDResourceBundle(userID);
        switch (criteria){
            case "all":
                text = bnd.getString("common.entity.notavailable", new Object[]{bnd.getString("common.requests")});
                break;
            case "open":
                text = bnd.getString("common.entity.notavailable", new Object[]{bnd.getString("sdp.requests.viewrequest.openrequests")});
                break;
            case "search":
                text = bnd.getString("sdp.app.common.noresults");
                break;
            case "filter":
                text = bnd.getString("ae.cmdb.businessview.moreinfo.norequests");
                break;
        }
        return new JSONObject().put("type", "message").put("action", "sendActivity").put("text", text);
    }

    public JSONObject getApprovalsCarouselObject(JSONArray approvalArray, Long userID) throws Exception {
        if(approvalArray.length() > 0){
            JSONArray attachments = new JSONArray();
            // At most ten approvals become cards; an empty list gives the no-pending-approvals
            // text.
            int approvalArrayLength = Math.min(approvalArray.length(), 10);
            for (int iterate = 0; iterate < approvalArrayLength; iterate++) {
                JSONObject approvalObject = approvalArray.getJSONObject(iterate);
                JSONObject approvalCard = constructApprovalCard(approvalObject);
                JSONObject temp = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", approvalCard);
                attachments.put(temp);
            }
            return new JSONObject().put("attachments", attachments).put("attachmentLayout", "carousel").put("type", "message").put("action", "sendActivity");
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        return new JSONObject().put("type", "message").put("action", "sendActivity").put("text", bnd.getString("bot.pendingapproval.none"));
    }

    private JSONObject getChooseTemplateObject(Long userID) throws Exception {
        JSONArray templatesArray = sdpBotUtil.getRequestTemplatesForBot(userID);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray itemArray = new JSONArray();
        itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.admin.srequest.choose.template"), true));
        JSONArray choiceArray = new JSONArray();
        int length = templatesArray.length();
        for(int i = 0; i < length; i++){
            JSONObject template = templatesArray.getJSONObject(i);
            // Each choice's value is the template id as a string, read back as requestTemplate by
            // the chooseTemplate action.
            JSONObject choiceObj = new JSONObject().put("title", template.getString("name")).put("value", String.valueOf(template.optLong("id")));
            choiceArray.put(choiceObj);
        }
        itemArray.put(constructChoiceSet("requestTemplate", bnd.getString("common.request_templates"), choiceArray));
        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.common.select"), "positive", new JSONObject().put("action", "chooseTemplate")));
        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
        JSONObject templateCard = constructAdaptiveCard(itemArray, actionArray);
        return new JSONObject().put("type", "message").put("attachments", constructAttachArray(templateCard)).put("action", "sendActivity");
    }

    public JSONObject getCreateRequestCardObject() throws Exception {
        // The user comes from ServiceDeskUtil, so this depends on the thread's current user rather
        // than a parameter; without the CreateRequests role the unauthorized text is sent.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID)){
            JSONObject createRequestCard = constructCreateRequestCard(userID, null, false, false);
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(createRequestCard)).put("action", "sendActivity");
        }
        return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.api.unauthorized")).put("action", "sendActivity");
    }

    private JSONObject getTechListObj(Long userID, Long requestID) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            // Technicians are listed under the request's portal, up to 100 sorted by name.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestID));
            JSONObject listInfo = new JSONObject();
            listInfo.put("start_index", 1);
            listInfo.put("row_count", 100);
            listInfo.put("sort_field", "name");
            listInfo.put("sort_order", "asc");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("technician", listInfo, null, null, false, false).result;
            JSONArray techArray = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("technicians");
            JSONObject requestDetails = PluginHandler.getInstance().getRequestDetails(requestID);
            Long groupID = -1l;
            if(requestDetails.has("group") && requestDetails.optJSONObject("group") != null){
                groupID = requestDetails.optJSONObject("group").optLong("id");
            }
            // When the only technician listed is the clicking user, there is nobody else to assign
            // and a notice is sent.
            if(techArray.length() == 1 && techArray.optJSONObject(0).optString("name").equals(ServiceDeskUtil.getInstance().getUserName(userID))){
                return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.calendar.notech")).put("action", "sendActivity");
            }
            JSONArray itemArray = new JSONArray();
            itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.admin.survey.reports.techlist"), true));
            JSONArray choiceArray = new JSONArray();
            int length = techArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject tech = techArray.getJSONObject(i);
                // Technicians without a login name are left out; when the request has a group,
                // only technicians associated with that group are offered.
                if (!tech.optString("login_name").equals("")) {
                    JSONObject choiceObj = new JSONObject().put("title", tech.getString("name")).put("value", String.valueOf(tech.optLong("id")));
                    ArrayList<Long> techGroups = TechQueueMappingUtil.getInstance().getTechAssociatedGroups(tech.optLong("id"));
                    if(groupID == -1l || (techGroups.size() != 0 && techGroups.contains(groupID))) {
                        choiceArray.put(choiceObj);
                    }
                }
            }
            itemArray.put(constructChoiceSet("assignTech", bnd.getString("sdp.admin.common.technicians"), choiceArray));
            JSONArray actionArray = new JSONArray();
            actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.requests.common.assign"), "positive", new JSONObject().put("action", "assignTech")));
            actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
            JSONObject techCard = constructAdaptiveCard(itemArray, actionArray);
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(techCard)).put("action", "sendActivity");
        }finally {
            MDHThreadLocal.setHelpdeskId(previousPortalID);
        }
    }

    private JSONObject constructCreateRequestCard(Long userID, String subject, boolean isFromTask, boolean isFromZia) throws Exception{
        return constructCreateRequestCard(userID, subject, isFromTask, isFromZia, null);
    }
    
    private JSONObject constructCreateRequestCard(Long userID, String subject, boolean isFromTask, boolean isFromZia, Long templateId) throws Exception{
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        itemArray.put(constructTextBlock("Medium", "Bolder", bnd.getString("header.quick.create"), false));
        // A known subject is prefilled as the input's value with no placeholder; otherwise the
        // input shows the subject placeholder.
        if(subject != null && !subject.isEmpty()) {
            itemArray.put(constructInputText("subject",null, false,subject, Boolean.FALSE));
        }else {
            itemArray.put(constructInputText("subject", bnd.getString("sdp.common.subject"), false, null, Boolean.FALSE));
        }
        itemArray.put(constructInputText("description", bnd.getString("sdp.common.desc"), true, null, Boolean.FALSE));

        JSONArray bodyArray = new JSONArray();
        bodyArray.put(constructContainer(itemArray));

        JSONArray actionArray = new JSONArray();
        JSONObject createRequestAction = new JSONObject();
        createRequestAction.put("action", "createRequest");
        if(isFromZia){
            createRequestAction.put("fromZia", true);
        }
        // The template id is carried in the submit data only when it is positive.
        if(templateId != null && templateId > 0) {
            createRequestAction.put("template_id", templateId);
        }
        actionArray.put(constructAction("Action.Submit", bnd.getString("chat.create.request"), "positive", createRequestAction));

        // The ask-AI button appears only with the solution_suggestion use case and AI enabled, and
        // never inside a message extension task.
        if(PlatformAIUtil.isUseCaseEnabled("solution_suggestion") && serviceConfigObject.optBoolean("isAIEnabled") && !isFromTask){
            // org.json accepts the single-quoted form, so this parses to
            // {"action":"askAIWithSubject"}.
            actionArray.put(constructAction("Action.Submit", bnd.getString("msteams.askaiforsols"), "positive", new JSONObject("{'action':'askAIWithSubject'}")));
        }

        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject("{'action':'cancel'}")));
        return constructAdaptiveCard(bodyArray, actionArray);
    }

    public JSONObject constructAddNoteCard(Long requestID, Long userID) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONArray noteArray = new JSONArray();
        noteArray.put(constructInputText("note", "", true, null, Boolean.FALSE));
        // Only technicians get the public toggle; handleAddNoteRequest defaults is_public to true
        // when it is missing.
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
            noteArray.put(constructToggle("is_public", bnd.getString("sdp.request.public"), true));
        }
        JSONArray bodyArray = new JSONArray();
        bodyArray.put(constructContainer(noteArray));
        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.requests.action.help.addnote"), "positive", new JSONObject().put("action", "addNote").put("requestID", requestID)));
        return constructAdaptiveCard(bodyArray, actionArray);
    }

    private JSONObject getSearchRequestObject(Long userID) throws Exception {
        JSONObject searchRequestCard = constructSearchRequestCard(userID);
        return new JSONObject().put("type", "message").put("attachments", constructAttachArray(searchRequestCard)).put("action", "sendActivity");
    }

    private JSONObject getSearchSolutionsObject(Long userID) throws Exception {
        // Solutions search needs the ViewSolutions role, and requesters are also blocked when the
        // hide-solutions setting is on.
        Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
        if((ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", userID))
                && (ServiceDeskUtil.getInstance().isTechnicianCheck(userID) || !isHideSolutionForUser)){
            JSONObject searchSolutionsCardCard = constructSearchSolutionsCard(userID);
            return new JSONObject().put("type", "message").put("attachments", constructAttachArray(searchSolutionsCardCard)).put("action", "sendActivity");
        }
        return new JSONObject().put("type", "message").put("text", SDPAPIUtil.getI18NString("sdp.api.change.get.nopermission")).put("action", "sendActivity");
    }

    private JSONObject constructSearchSolutionsCard(Long userID) throws Exception{
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.requests.viewrequest.lookresolution"), true));
        itemArray.put(constructInputText("searchText", bnd.getString("sdp.common.header.searchvaluemsg"), false, null, Boolean.TRUE));
        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.leftpanel.search.title"), "positive", new JSONObject().put("action", "searchSolution")));
        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
        return constructAdaptiveCard(itemArray, actionArray);
    }
    
    private JSONObject constructSearchRequestCard(Long userID) throws Exception {
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        
        itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.iphone.requests.searchRequest"), true));
        itemArray.put(constructInputText("searchText", bnd.getString("sdp.common.header.searchvaluemsg"), false, null, false));

        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.leftpanel.search.title"), "positive", new JSONObject().put("action", "searchRequest")));
        actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
        return constructAdaptiveCard(itemArray, actionArray);
    }

    private JSONObject constructRequestCard(JSONObject requestObj, Long userID, boolean isFromTask) throws Exception {
        return constructRequestCard(requestObj, userID, isFromTask, false);
    }
    
    private JSONObject constructRequestCard(JSONObject requestObj, Long userID, boolean isFromTask, boolean isFromZia) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The title is a markdown link to the request page, carrying the thread's helpdesk as
        // PORTALID.
        JSONArray items = new JSONArray().put(constructTextBlock("Medium", "Bolder", "["+"**#"+requestObj.getLong("id")+"** " + requestObj.getString("subject")+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID=" + requestObj.getLong("id")+ "&PORTALID=" + MDHThreadLocal.getHelpdesk()+")", false));
        JSONArray itemsArray = new JSONArray();
        itemsArray.put(constructImage("Default", "Small", serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(itemsArray, "auto"));
        itemsArray = new JSONArray();
        itemsArray.put(constructTextBlock("default", "Bolder", requestObj.getJSONObject("requester").getString("name"),true));
        itemsArray.put(constructTextBlock(requestObj.getJSONObject("created_time").getString("display_value"),true,true));
        columnArray.put(constructColumn(itemsArray, "stretch"));
        items.put(constructColumnSet(columnArray));
        JSONArray containerArray = new JSONArray().put(constructContainer(items));
        // short_description is preferred, and the full description is used when it is empty, each
        // passed through getUnHTMLTrimmedString with limit 500.
        String description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("short_description"), 500);
        if(description.isEmpty()){
            description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("description"), 500);
        }
        items = new JSONArray().put(constructTextBlock("default", "default", description, true));
        itemsArray = new JSONArray();
        itemsArray.put(constructFact(bnd.getString("common.status"), requestObj.getJSONObject("status").getString("name")));
        JSONObject technician = requestObj.optJSONObject("technician");
        if(technician == null) {
            itemsArray.put(constructFact(bnd.getString("common.technician"), "Not Assigned"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.technician"), technician.optString("name")));
        }
        JSONObject priority = requestObj.optJSONObject("priority");
        if(priority == null) {
            itemsArray.put(constructFact(bnd.getString("common.priority"), "Not Specified"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.priority"), priority.getString("name")));
        }        
        items.put(constructFactSet(itemsArray));
        containerArray.put(constructContainer(items));
        
        JSONArray actions = new JSONArray();
        // Requesters get chat-with-technician only while the status name is exactly "Open" and
        // requester chat is enabled.
        boolean isAllowedForRequester = !ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && requestObj.getJSONObject("status").getString("name").equals("Open") && ChatUtil.getInstance().isChatEnabled(userID,"Requester");
        if(isAllowedForRequester && !isFromTask && !isFromZia){
            actions.put(constructAction("Action.Submit", bnd.getString("zia.bot.chat.tech"), "Positive", new JSONObject().put("action", "chatWithTechnician").put("requestID", requestObj.getLong("id"))));
        }
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && ChatUtil.getInstance().isChatEnabled(userID,"Technician") && !isFromTask && !isFromZia) {
            JSONObject requesterObj = requestObj.getJSONObject("requester");
            Long requesterID = requesterObj.getLong("id");
            Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(requesterID);
            // Technicians get chat-with-requester only when the requester has a login and is not
            // the technician.
            if(loginRow != null && !userID.equals(requesterID)) {
                actions.put(constructAction("Action.Submit", bnd.getString("msteams.bot.chat.req"), "Positive", new JSONObject().put("action", "chatWithRequester").put("requestID", requestObj.getLong("id"))));
            }
        }
        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",userID) && !isFromTask){
            actions.put(constructShowCardAction(bnd.getString("common.add.notes"), "Positive",constructAddNoteCard(requestObj.getLong("id"),userID)));
        }
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
            if(HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestObj.getLong("id"))){
                if(ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician",userID) && !isFromTask && !isFromZia) {
                    actions.put(constructAction("Action.Submit", bnd.getString("sdp.admin.rule.ruleaction.technician"), "Positive", new JSONObject().put("action", "showAssignList").put("requestID", requestObj.getLong("id"))));
                }
            }
        }
        // The summarize button needs the summarization use case, AI enabled, and a card outside a
        // message extension task.
        if(PlatformAIUtil.isUseCaseEnabled("summarization") && serviceConfigObject.optBoolean("isAIEnabled") && !isFromTask){
            actions.put(constructAction("Action.Submit", bnd.getString("msteams.summarize"), "Positive", new JSONObject().put("action", "summarizeRequest").put("requestID", requestObj.getLong("id"))));
        }
        return constructAdaptiveCard(containerArray, actions);
    }
    
    public JSONObject constructSummarization(Long requestID, Long userID) throws Exception{
        
        if(!PlatformAIUtil.isUseCaseEnabled("summarization")) {
            return new JSONObject()
                    .put("type", "message")
                    .put("text", SDPAPIUtil.getI18NString("platformai.usecase.disabled"))
                    .put("action", "sendActivity");
        }
        
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The summary text is appended after the localized "summarized by" prefix for the request
        // id.
        String requestSummarybyAI = sdpBotUtil.getRequestSummarizationForBot(Long.valueOf(String.valueOf(requestID)), userID);
        return new JSONObject()
               .put("type", "message")
               .put("text", bnd.getString("msteams.summarizedby", new Object[] {String.valueOf(requestID)}) + requestSummarybyAI)
               .put("action", "sendActivity");
    }

    /**
     * Same layout as constructRequestCard but headed "assigned to group", labelled in the default
     * locale, and with only a pick-up action for group members.
     */
    private JSONObject constructRequestCardForGroup(JSONObject requestObj) throws Exception {
        Locale defaultLocale = Locale.getDefault();
        SDResourceBundle bnd = new SDResourceBundle(defaultLocale);
        JSONArray items = new JSONArray().put(constructTextBlock("Medium", "Bolder", bnd.getString("sdp.assign.togroup"), false));
        items.put(constructTextBlock("Medium", "Bolder", "["+"**#"+requestObj.getLong("id")+"** " + requestObj.getString("subject")+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID=" + requestObj.getLong("id")+ "&PORTALID=" + MDHThreadLocal.getHelpdesk()+")", false));
        JSONArray itemsArray = new JSONArray();
        itemsArray.put(constructImage("Default", "Small", serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(itemsArray, "auto"));
        itemsArray = new JSONArray();
        itemsArray.put(constructTextBlock("default", "Bolder", requestObj.getJSONObject("requester").getString("name"),true));
        itemsArray.put(constructTextBlock(requestObj.getJSONObject("created_time").getString("display_value"),true,true));
        columnArray.put(constructColumn(itemsArray, "stretch"));
        items.put(constructColumnSet(columnArray));
        JSONArray containerArray = new JSONArray().put(constructContainer(items));
        String description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("short_description"), 500);
        if(description.isEmpty()){
            description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("description"), 500);
        }
        items = new JSONArray().put(constructTextBlock("default", "default", description, true));
        itemsArray = new JSONArray();
        itemsArray.put(constructFact(bnd.getString("common.status"), requestObj.getJSONObject("status").getString("name")));
        JSONObject technician = requestObj.optJSONObject("technician");
        if(technician == null) {
            itemsArray.put(constructFact(bnd.getString("common.technician"), "Not Assigned"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.technician"), technician.optString("name")));
        }
        JSONObject priority = requestObj.optJSONObject("priority");
        if(priority == null) {
            itemsArray.put(constructFact(bnd.getString("common.priority"), "Not Specified"));
        } else {
            itemsArray.put(constructFact(bnd.getString("common.priority"), priority.getString("name")));
        }        
        items.put(constructFactSet(itemsArray));
        containerArray.put(constructContainer(items));
        
        JSONArray actions = new JSONArray();
        actions.put(constructAction("Action.Submit", bnd.getString("common.pickup"), "Positive", new JSONObject().put("action", "pickUp").put("requestID", requestObj.getLong("id"))));
        return constructAdaptiveCard(containerArray, actions);
    }

    private JSONObject handleClarificationAction(JSONObject data, Long userID, String replyToId) throws Exception {
        String comment = data.optString("comment");
        // Clarification needs a comment; without one the empty-comment error is sent.
        if(comment.isEmpty()) {
            SDResourceBundle bnd = new SDResourceBundle(userID);
            return new JSONObject().put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
        }
        JSONObject appObject = new JSONObject();
        appObject.put("appID", data.getLong("approvalID"));
        appObject.put("appLevelID", data.getLong("approvalLevel"));
        appObject.put("entityID", data.getLong("entityID"));
        appObject.put("userID", userID);
        appObject.put("comment", comment);
        appObject.put("mode", "Teams");
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        JSONObject response;
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(data.getLong("entityID")));
            response = PluginHandler.getInstance().handleApprovalClarification(appObject);
        } finally {
            MDHThreadLocal.setHelpdeskId(previousPortalID);
        }
        JSONObject returnObj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // On status_code 2000 the approval card is deleted and a confirmation is sent; otherwise
        // the first API message or a generic failure text is shown.
        if(response != null && response.has("response_status") && response.getJSONObject("response_status").getLong("status_code") == 2000L) {
            this.executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
            returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("api.approval.clarification.operation.add"));
        } else {
            String errorMsg = bnd.getString("common.operation.failed");
            if(response != null && response.has("response_status") && response.getJSONObject("response_status").has("messages")) {
                errorMsg = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
            }
            returnObj.put("action", "sendActivity").put("type", "message").put("text", errorMsg);
        }
        return returnObj;
    }
    
    private JSONObject constructApprovalCard(JSONObject approvalObject) throws Exception{
        String entity = approvalObject.getString("associated_entity");
        JSONObject entityObject = approvalObject.getJSONObject("approval_level").getJSONObject(entity);
        String entitySubject = entityObject.optString("subject", entityObject.optString("name", "No Subject"));
        Long entityID = entityObject.getLong("id");
        Long portalID = approvalObject.getLong("portal_id");
        Long approvalID = approvalObject.getLong("id");
        Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("id");
        String entityTitle = null, entityLink = null;
        String dateFormat;
        Long requesterID = null;
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The requester comes from a numeric requester field, or change_requester's id; for
        // changes a first role named ChangeRequester overrides it.
        if(entityObject.optLong("requester",-1) != -1){
            requesterID = entityObject.getLong("requester");
        } else if(entityObject.has("change_requester") && !entityObject.isNull("change_requester")) {
            requesterID = entityObject.getJSONObject("change_requester").getLong("id");
        }
        Long prevModulePortalID = MDHThreadLocal.getHelpdesk();
        String module;
        try {
            MDHThreadLocal.setHelpdeskId(portalID);
            // The module check runs under the approval's portal; custom modules are grouped under
            // "custom_module".
            module = SDModuleUtil.getModuleDetails(entity) != null && SDModuleUtil.getModuleDetails(entity).isCustomModule() ? "custom_module" : entity;
        } finally {
            MDHThreadLocal.setHelpdeskId(prevModulePortalID);
        }
        switch(module){
            case "request":
            entityTitle = bnd.getString("api.module.request") + ":";
            // With an MSP license the request link uses the host for that request.
            String modifiedURL = ServiceDeskUtil.isMSPLicense() ? HdServiceDeskUtil.getInstance().getSDWebUrl(entityID) : ServiceDeskUtil.getInstance().getSDWebUrl();
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+modifiedURL+"/approval/Approve.jsp?MODULE"+"="+"Request&approval_id="+approvalID+"&woID="+entityID+"&PORTALID="+portalID+")";
            break;
            case "purchase_request":
            entityTitle = bnd.getString("sdp.purchase.request")+":";
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PRApproval?operation=get&FROM=HOME&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+portalID+")";
            break;
            case "purchase_order":
            entityTitle = bnd.getString("sdp.header.newpo")+":";
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/POApproval?module=get&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+portalID+")";
            break;
            case "change":
            entitySubject = entityObject.getString("title");
            entityTitle = bnd.getString("sdp.report.task.module.change")+":";
            JSONObject approvalLevelObj = approvalObject.getJSONObject("approval_level");
            String approvalLevelName     = URLEncoder.encode(approvalLevelObj.getString("name"), "UTF-8");
            JSONObject changeStageObj    = approvalLevelObj.getJSONObject("change_stage");
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/print?entity_id="+entityID+"&module=change&externalframe=true&approvals_level="+approvalLevel+"&approval="+approvalID+"&PORTALID="+portalID+")";
            if(entityObject.has("roles")) {
                JSONArray rolesArray = entityObject.getJSONArray("roles");
                if(rolesArray.length() > 0) {
                    JSONObject user = rolesArray.getJSONObject(0);
                    if(user.getJSONObject("role").getString("name").equals("ChangeRequester")) {
                        requesterID = user.getJSONObject("user").getLong("id");
                    }
                }
            }
            break;
            case "custom_module":
            entitySubject = entityObject.getString("title");
            entityTitle = entityObject.getString("cm_display_name");
            entityLink = "["+"#" + entityID+" "+entitySubject+"]"+"("+ ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/modules/"+entityObject.getString("cm_api_plural_name")+"/"+entityID+"?PORTALID="+portalID+")";
            break;
        }
        
        JSONArray itemsArray = new JSONArray().put(constructTextBlock("Medium", "Bolder", entityTitle,true));
        itemsArray.put(constructTextBlock("Large","Bolder",entityLink,true));
        // sent_on is formatted in the requester's time format.
        dateFormat = SDUtil.getTimeFormatForUser(requesterID);

        JSONArray items = new JSONArray();
        items.put(constructImage("Person", "Small", serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(items, "auto"));
        items = new JSONArray();
        items.put(constructTextBlock("default", "Bolder", SDUtil.getUserName(requesterID,"Not Specified"),true));
        if(approvalObject.optJSONObject("sent_on") != null) {
            items.put(constructTextBlock(DateTime.longdateToString(approvalObject.getJSONObject("sent_on").getLong("value"), dateFormat),true, true));
        }
        columnArray.put(constructColumn(items, "stretch"));
        itemsArray.put(constructColumnSet(columnArray));
        JSONArray actionArray = new JSONArray();
        if(module.equals("request")){
            items = new JSONArray();
            Long prevPortalID = MDHThreadLocal.getHelpdesk();
            JSONObject responseObj = new JSONObject();
            try {
                MDHThreadLocal.setHelpdeskId(portalID);
                // Request approvals also show the request description, fetched under the
                // approval's portal; a failed fetch only leaves it out.
                responseObj = SDPAPIUtil.invokeGetAPI("request", entityID, null, null, true, false, false, null).er.getResultJSON(EntityOperation.GET);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                MDHThreadLocal.setHelpdeskId(prevPortalID);
            }
            if(responseObj.has("request")) {
                JSONObject reqObj = responseObj.getJSONObject("request");
                String shortDescription = StringUtil.getInstance().getUnHTMLTrimmedString(reqObj.optString("description", ""), 500);
                if(!shortDescription.isEmpty()){
                    items.put(constructTextBlock("default", "default", shortDescription,true));
                    itemsArray.put(constructContainer(items));
                }
            }
            JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
            // Request, change, custom module and purchase request approvals get a Take Action show
            // card with the approve/reject form; purchase orders get no action.
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
        }
        else if(module.equals("change") || module.equals("custom_module")){
            JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
        }
        else if(module.equals("purchase_request")){
            JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
        }
        JSONArray bodyArray = new JSONArray().put(constructContainer(itemsArray));
        return constructAdaptiveCard(bodyArray, actionArray);
    }

   /*+
    * This function builds the overview card.
    * The card contains:
    * - The portal's logo and name
    * - Pending Approvals
    * - List of requests that belong to the user
    * - Button to create a request
    * - Button to start a chat
    */
   public JSONObject constructOverviewCardObject(JSONObject requestObj, JSONArray approvalArray, Long userID, Long portalID) throws Exception{

      JSONArray actionArray;
      JSONArray bodyArray = new JSONArray();
      SDResourceBundle bnd = new SDResourceBundle(userID);

      // The portal logo is esm-<portal short name>.png under the hosted domain.
      String portalURL =serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/esm-"+MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID)+".png";

      JSONObject column = constructColumn(new JSONArray().put(constructImage("Default","Small",portalURL)),"auto");
      JSONArray columns = new JSONArray().put(column);

      column = constructColumn(new JSONArray().put(constructTextBlock("Medium","Bolder",MDHSettings.getInstance().getHelpdeskName(portalID),true)),"stretch");

      columns.put(column);
      bodyArray.put(constructColumnSet(columns));
      bodyArray.put(constructTextBlock("Hey "+SDUtil.getUserName(userID,"Guest")+" \uD83D\uDC4B","ExtraLarge","Center"));

      if(approvalArray.length() > 0)
      {
         JSONArray itemArray = new JSONArray();

         itemArray.put(constructTextBlock(bnd.getString("sdp.purchase.status.pendingapproval"),"Bolder","Default","Center",false,true));

         JSONArray requestApprovals = new JSONArray();
         JSONArray purchaseRequestApprovals = new JSONArray();
         JSONArray purchaseOrderApprovals = new JSONArray();
         JSONArray changeApprovals = new JSONArray();
         approvalArray.length();
         HashMap<String,JSONArray>  cmApprovals = new HashMap<String,JSONArray>();
         HashMap<String,String>  cmDisplyName = new HashMap<String,String>();
         String module;
         // Approvals are grouped by module into separate lists so each group gets a heading with
         // its count.
         for(int iterate=0; iterate < approvalArray.length(); iterate++)
         {
            JSONObject approvalObject = approvalArray.getJSONObject(iterate);
            String entity = approvalObject.getString("associated_entity");
            JSONObject entityObject = approvalObject.getJSONObject("approval_level").getJSONObject(entity);
            String entitySubject = entityObject.optString("subject",entityObject.optString("name","No Subject"));
            Long entityID = entityObject.getLong("id");
            Long entityPortalID = approvalObject.getLong("portal_id");
            Long approvalID = approvalObject.getLong("id");
            Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("id");
            String entityLink = "";
            Long prevModulePortalID = MDHThreadLocal.getHelpdesk();
            try {
               MDHThreadLocal.setHelpdeskId(entityPortalID);
                module = (SDModuleUtil.getModuleDetails(entity) != null && SDModuleUtil.getModuleDetails(entity).isCustomModule()) ? "custom_module" : entity;
            }
            finally {
               MDHThreadLocal.setHelpdeskId(prevModulePortalID);
            }

            switch (module){

               case "request" :
                  String modifiedURL = ServiceDeskUtil.isMSPLicense() ? HdServiceDeskUtil.getInstance().getSDWebUrl(entityID) : ServiceDeskUtil.getInstance().getSDWebUrl();
                  entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+modifiedURL+"/approval/Approve.jsp?MODULE=Request&approval_id="+approvalID+"&woID="+entityID+"&PORTALID="+entityPortalID+")";
                  requestApprovals.put(entityLink);
                  break;

               case "purchase_request" :
                  entityLink ="[#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +"/PRApproval?operation=get&FROM=HOME&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+entityPortalID+")";
                  purchaseRequestApprovals.put(entityLink);
                  break;

               case "purchase_order" :
                  entityLink ="[#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +"/POApproval?module=get&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+entityPortalID+")";
                  purchaseOrderApprovals.put(entityLink);
                  break;

               case "change" :
                  entitySubject = entityObject.getString("title");
                  entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/print?entity_id="+entityID+"&module=change&externalframe=true&"+"approvals_level="+approvalLevel+"&approval="+approvalID+"&PORTALID="+entityPortalID+")";
                  changeApprovals.put(entityLink);
                  break;

               case "custom_module":
                  entitySubject = entityObject.getString("title");
                  // Custom module approvals are grouped by entity name, with the display name
                  // taken from the first approval of each entity.
                  entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/modules/"+entityObject.getString("cm_api_plural_name")+"/"+entityID+")";                 if(cmApprovals.containsKey(entity)){
                  JSONArray cmArray = cmApprovals.get(entity);
                  cmArray.put(entityLink);
                  cmApprovals.put(entity, cmArray);
               }
               else{
                  JSONArray cmArray = new JSONArray();
                  cmArray.put(entityLink);
                  cmApprovals.put(entity, cmArray);
               }
                  if(! cmDisplyName.containsKey(entity)){
                     cmDisplyName.put(entity, entityObject.getString("cm_display_name"));
                  }
            }
         }

         if(requestApprovals.length() > 0){
            int requestApprovalsLength = requestApprovals.length();
            // A group heading reads like "Request (3)", followed by one linked line per approval.
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("api.module.request")+" ("+requestApprovalsLength+")",false));
            for(int iter=0; iter < requestApprovalsLength; iter++)
            {
               itemArray.put(constructTextBlock(requestApprovals.getString(iter),"Default","Left"));
            }
         }

         if(purchaseRequestApprovals.length() > 0){
            int purchaseRequestApprovalsLength = purchaseRequestApprovals.length();
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.purchase.request")+" ("+purchaseRequestApprovalsLength+")",false));
            for(int iter=0; iter < purchaseRequestApprovalsLength; iter++) {
               itemArray.put(constructTextBlock(purchaseRequestApprovals.getString(iter),"Default","Left"));
            }
         }

         if(purchaseOrderApprovals.length() > 0)
         {
            int purchaseOrderApprovalsLength = purchaseOrderApprovals.length();
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.header.newpo")+" ("+purchaseOrderApprovalsLength+")",false));
            for(int iter=0; iter < purchaseOrderApprovalsLength; iter++)
            {
               itemArray.put(constructTextBlock(purchaseOrderApprovals.getString(iter),"Default","Left"));
            }
         }

         if(changeApprovals.length() > 0){
            int changeApprovalsLength = changeApprovals.length();
            itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.report.task.module.change")+" ("+changeApprovalsLength+")",false));
            for(int iter=0; iter < changeApprovalsLength; iter++){
               itemArray.put(constructTextBlock(changeApprovals.getString(iter),"Default","Left"));
            }
         }

         if(cmApprovals.size() > 0 )
         {
            for(String cm_module : cmApprovals.keySet())
            {
               JSONArray cmArray = cmApprovals.get(cm_module);
               itemArray.put(constructTextBlock("Default","Bolder",cmDisplyName.get(cm_module)+" ("+cmArray.length()+")",false));
               for(int iter=0; iter < cmArray.length(); iter++)
               {
                  itemArray.put(constructTextBlock(cmArray.getString(iter),"Default","Left"));
               }
            }
         }

         JSONObject containerObject = constructContainer(itemArray);
         containerObject.put("id","pendingApprovals");
         containerObject.put("separator",true);
         bodyArray.put(containerObject);

      }

      JSONArray requestArray = requestObj.getJSONArray("requests");

      if(requestArray.length() > 0)
      {
         // When the list reports more rows, the heading links to the open requests view for the
         // thread's helpdesk.
         if(requestObj.getJSONObject("list_info").getBoolean("has_more_rows"))
         {
            bodyArray.put(constructTextBlock(bnd.getString("sdp.requests.viewrequest.openrequests") +": ["+"("+bnd.getString("sdp.project.history.viewmore")+")"+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WOListView.do?viewName=Open_System&requestViewChanged=true&PORTALID="+MDHThreadLocal.getHelpdesk()+")","Bolder","Default","Center",false,true).put("separator",true));
         }
         else
         {
            bodyArray.put(constructTextBlock(bnd.getString("sdp.requests.viewrequest.openrequests"),"Bolder","Default","Center",false,true).put("separator",true));
         }

         JSONObject richTextBlock;
         int requestArrayLength = requestArray.length();
         for(int iterate =0;iterate < requestArrayLength; iterate++)
         {
            JSONObject requestObject = requestArray.getJSONObject(iterate);
            columns = new JSONArray();

            // The icon depends on is_service_request, which must be present as a boolean.
            if(requestObject.getBoolean("is_service_request"))
            {
               columns.put(constructColumn(new JSONArray().put(constructImage("default","Small",serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/service-default.png")),"auto"));
            }
            else
            {
               columns.put(constructColumn(new JSONArray().put(constructImage("default","Small",serviceConfigObject.optString("hostedDomain")+"/custom/customimages/integration/incident-default.png")),"auto"));
            }

            JSONArray inlineArray = new JSONArray();
            // Clicking a request title submits showRequest with the request id, which
            // handleCardAction answers with the full request card.
            inlineArray.put(constructTextRun("#"+requestObject.getLong("id")+" "+requestObject.getString("subject"),"default",constructAction("Action.Submit",requestObject.getString("id"),"default",new JSONObject().put("action","showRequest").put("id",requestObject.getLong("id")))));

            richTextBlock = constructRichTextBlock(inlineArray);
            columns.put(constructColumn(new JSONArray().put(richTextBlock),"auto"));
            bodyArray.put(constructColumnSet(columns));
         }
      }
      else
      {
         bodyArray.put(constructTextBlock("Default","Bolder",bnd.getString("common.entity.notavailable",new Object[] {bnd.getString("sdp.requests.viewrequest.openrequests")}),false).put("separator",true));
      }

      JSONObject actionSet = new JSONObject();
      actionSet.put("type","ActionSet");

      actionArray = new JSONArray();

      if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userID))
      {
         // Quick create shows the create form inline under the overview card.
         actionArray.put(constructShowCardAction(bnd.getString("sdp.leftpanel.quickcreate.title"),"Positive",constructCreateRequestCard(userID, null, false, false)));
      }

      if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && ChatUtil.getInstance().isChatEnabled(userID,"Requester"))
      {
         actionArray.put(constructAction("Action.Submit",bnd.getString("zia.bot.chat.tech"),"Positive",new JSONObject("{'action':'chatWithTechnician'}")));
      }

      actionSet.put("actions",actionArray);
      actionSet.put("separator",true);
      // The card's actions are the quick-create and chat buttons built above.
      JSONObject overviewCard = constructAdaptiveCard(bodyArray,actionArray);

      return new JSONObject().put("type","message").put("attachments",constructAttachArray(overviewCard)).put("action","sendActivity");
   }


   /*+
    * This function builds the portal selection card object.
    * The card contains a list of items, one for each accessible production portal of the user,
    * which sets that portal when tapped.
    */
   public JSONObject getPortalSelectionObject(Long userID)throws Exception
   {
      JSONObject cardObject = new JSONObject();
      JSONObject listCard = new JSONObject();
      JSONArray items = new JSONArray();
      Long portalID;
      String portalName, shortName, logoURL,encodedPortalName;
      Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
      Set portalSet = portalMap.keySet();
      // Only production portals the user can access are listed.
      portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
      JSONObject resultItem;
      JSONObject temp;
      JSONArray attachments;
      Iterator portalIterator = portalSet.iterator();
      while(portalIterator.hasNext())
      {
         portalID = new Long(portalIterator.next().toString());
         portalName = portalMap.get(portalID).toString();
         // The title shows the raw name, while the invoke data carries the HTML-encoded name that
         // handleCardAction puts in its confirmation text.
         encodedPortalName = XSSEncoder.getInstance().encodeHTML(portalName);
         shortName= MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID);
         logoURL = "/custom/customimages/integration/esm-"+shortName+".png";
         resultItem = new JSONObject();
         resultItem.put("type","resultItem");
         resultItem.put("icon",serviceConfigObject.optString("hostedDomain")+logoURL);
         resultItem.put("title",portalName);
         // A tap sends an invoke whose value has portalID, which handleCardAction saves as the
         // selected portal.
         resultItem.put("tap",
                        new JSONObject().put("type","invoke").put("value",
            new JSONObject().put("action","setPortal").put("portalID",portalID).put("portalName",encodedPortalName)));
         items.put(resultItem);
      }

      listCard.put("title","Select your instance").put("items",items);
      // This uses the Teams list card type rather than an adaptive card.
      temp = new JSONObject().put("contentType","application/vnd.microsoft.teams.card.list").put("content",listCard);
      attachments = new JSONArray().put(temp);
      cardObject.put("type","message").put("attachments",attachments).put("action","sendActivity");
      return cardObject;
   }


   public void handleAttachment(Long attID, Long attSize, String attName, String serviceName, Long userID)throws Exception
   {
      JSONObject postObj;
      JSONObject fileCard = new JSONObject();
      fileCard.put("description","Attachment from Technician");
      fileCard.put("sizeInBytes",attSize);
      fileCard.put("acceptContext",new JSONObject().put("attID",attID)).put("rejectContext",new JSONObject());
      JSONObject temp = new JSONObject().put("contentType","application/vnd.microsoft.teams.card.file.consent").put("content",fileCard).put("name",attName);
      JSONArray attachments = new JSONArray().put(temp);
      postObj = new JSONObject().put("type","message").put("attachments",attachments).put("action","sendActivity");
      Long serviceID = integrationUtil.getServiceID(serviceName);
   }


   /* This function handles the create request payload and eventually creates a request
    * Requests coming from Zia are created through ZiaPluginUtil; otherwise, or if that fails,
    * the request is created through the SDPBotUtil quickCreateRequest function
    */
   public JSONObject handleCreateRequest(JSONObject bodyObject, Long userID) throws Exception{

      JSONObject valueObject = bodyObject.getJSONObject("value");
      // The fromZia flag comes from the quick-create card built for a ziaPluginUtil request form.
      boolean fromZia = valueObject.optBoolean("fromZia", false);
      if(fromZia) {
         try {
            JSONObject requestDetails = new JSONObject();
            if(valueObject.has("subject")) {
               requestDetails.put("subject", valueObject.getString("subject"));
            }
            if(valueObject.has("description")) {
               requestDetails.put("description", valueObject.getString("description"));
            }
            if(valueObject.has("template_id")) {
               requestDetails.put("template_id", valueObject.getLong("template_id"));
            }
            JSONObject response = ziaPluginUtil.createRequest("msTeams", requestDetails, userID);
            // On status_code 2000 the prediction is recorded and the flow restarted before the
            // shared response handling; any other outcome falls through to the plain quick create
            // below.
            if(response.getJSONObject("response_status").getLong("status_code") == 2000) {
               long request_id = response.getJSONObject("request").getLong("id");
               ziaPluginUtil.addPredictionHistory(request_id, userID, "msTeams");
               // restart Zia on successful prediction and request creation
               ziaPluginUtil.restartZia("msTeams",userID);
               return handleCreateRequestResponse(response, bodyObject, userID);
            }
         } catch (Exception e) {
            logger.severe("Error handling Zia request creation: "+e.getMessage());
         }
      }
      JSONObject responseObj = new JSONObject();
      // A template chosen earlier is used once and then removed from userRequestObject.
      if(userRequestObject.containsKey(String.valueOf(userID)) && userRequestObject.get(String.valueOf(userID)).has("templateID")) {
         responseObj = sdpBotUtil.quickCreateRequest(bodyObject.getJSONObject("value"), userID, userRequestObject.get(String.valueOf(userID)).optLong("templateID"));
         userRequestObject.remove(String.valueOf(userID));
      }
      else {
         responseObj = sdpBotUtil.quickCreateRequest(bodyObject.getJSONObject("value"), userID, null);
      }
      return handleCreateRequestResponse(responseObj, bodyObject, userID);

   }


   public JSONObject handleCreateRequestResponse(JSONObject responseObj, JSONObject bodyObject, Long userID) throws Exception{

      JSONObject postObj = new JSONObject();
      SDResourceBundle bnd = new SDResourceBundle(userID);
      // status_code 2000 deletes the form card and sends a link to the new request under the
      // thread's helpdesk.
      if(responseObj.getJSONObject("response_status").getLong("status_code") == 2000)
      {
         //Delete the activity that was replied to
         postObj = new JSONObject().put("activityID",bodyObject.getString("replyToId"));
         executeTeamsAction("deleteActivity",serviceID,userID,postObj);
         postObj = new JSONObject();

         postObj.put("type","message");
         postObj.put("text",bnd.getString("msteams.createrequest.success",new Object[] {responseObj.getJSONObject("request").getString("id"),ServiceDeskUtil.getInstance().getScheme() +"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+responseObj.getJSONObject("request").getLong("id")+"&PORTALID="+MDHThreadLocal.getHelpdesk()}));
         postObj.put("action","sendActivity");
      }
      else if(responseObj.getJSONObject("response_status").getLong("status_code") == 4000) {
         //Delete the activity that was replied to
         postObj = new JSONObject().put("activityID",bodyObject.getString("replyToId"));
         executeTeamsAction("deleteActivity",serviceID,userID,postObj);
         postObj = new JSONObject();
         postObj.put("type","message").put("action","sendActivity");
         JSONObject statusObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
         int statusCode = statusObj.getInt("status_code");
         if(statusCode == 4012) {
            if(statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
               postObj.put("text", "***" + bnd.getString("sdp.srequest.execute.failure.disabled.template") + "***");
            } else {
               postObj.put("text","***"+bnd.getString("api.validation.mandatory") + "***");
            }
         }
         else if(statusCode == 4001) {
            if(statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
               postObj.put("text","***"+bnd.getString("sdp.template.not.available") + "***");
            } else if(statusObj.has("fields")){
               postObj.put("text","***"+bnd.getString("sdp.api.invalid.fields") + "***");
            }
         }
      }
      return  postObj;
   }

   public void notifyUser(String module, Long moduleID, String event, Long userID, JSONObject notification)throws Exception
   {
      Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
      // When no config was loaded yet, it is loaded under the default helpdesk, and users without
      // a mapping end the call here.
      if(serviceConfigObject == null || serviceID == null)
      {
          try
          {
              Long defaultHelpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
              MDHThreadLocal.setHelpdeskId(defaultHelpDeskID);

              serviceID = integrationUtil.getIntegrationServiceID("msTeams");
              serviceConfigObject = getIntegrationConfigfromVariables(serviceID);

              JSONObject userObj = getUserObject(userID);
              if (userObj == null)
              {
                  return;
              }
              MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
          } catch (Exception e)
          {
              e.printStackTrace();
          }
          finally {
              MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
          }
      }
      // Only users with a login are notified.
      boolean userLoginExists = ServiceDeskUtil.getInstance().hasLogin(userID) != null ? true: false;

      if(userLoginExists)
      {
         String display_message = notification.getJSONObject("notification").optString("display_message","");

         if ("Request".equals(module))
         {
            // The request is fetched as the system user so the notification does not depend on the
            // recipient's permissions.
            JSONObject request = sdpBotUtil.getRequest(moduleID,ServiceDeskUtil.getInstance().getSystemUser()).getJSONObject("request");
            if(request != null){
               switch (event)
               {
                  case "notes-add" :
                  case "req-assign" :
                  case "req-approval" :
                  case "req-approved" :
                  case "req-rejected" :
                  case "request-notes-mention" :
                  case "req-share" :
                  case "req-reply" :
                     // Each of these request events is rendered from the card template for that
                     // event type; other events send nothing.
                     notifyTechOnRequestAssign(request,userID,display_message,event,notification);
                     break;
               }
            }
         }
         else if("Purchase-Request".equals(module))
         {
            switch(event)
            {
               case "PR-approval" :
                  // Purchase request approvals have no request object; their card is filled from
                  // the notification data alone.
                  notifyTechOnRequestAssign(null,userID,display_message,event,notification);
                  break;
            }
         }
      }
   }

    public void notifySupportGroup(String module, Long moduleID, String event, Long supportGroupID) throws Exception {
        serviceID = integrationUtil.getIntegrationServiceID("msTeams");
        serviceConfigObject = getIntegrationConfigfromVariables(serviceID);
        JSONObject supportGroup;
        String channelID;
        // Group notifications need support groups enabled and a saved mapping for the group; the
        // mapping's channelID is the target conversation.
        if (serviceConfigObject.optBoolean("isSupportGroupEnabled", false)) {
            supportGroup = getSupportGroup(supportGroupID);
            if (supportGroup == null) {
                return;
            }
            channelID = supportGroup.getJSONObject("value").getString("channelID");
            if ("request".equals(module)) {
                JSONObject request = sdpBotUtil.getRequest(moduleID, null).getJSONObject("request");
                if (request != null) {
                    switch (event) {
                        // Only the queue-notify event sends a card; other events do nothing.
                        case "QueueReqTechNotify_E-Mail":
                            notifyGroupOnRequestAssign(request, channelID, supportGroupID);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void notifyTechOnRequestAssign(JSONObject request, Long userID) throws Exception {
        JSONObject requestCard = constructRequestCard(request, userID, Boolean.FALSE);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // Sends the standard request card with an assignment line naming the request id and the
        // user.
        JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity")
                .put("text", bnd.getString("sdp.notification.request.assigntech", new Object[]{String.valueOf(request.getLong("id")), ServiceDeskUtil.getInstance().getUserName(userID)}));

        executeTeamsAction("sendActivity", serviceID, userID, cardObject);
    }

    /**
     * Walks a dotted path through the store; "info.items[1]" and numeric segments such as
     * "items.1" index arrays. A missing path returns the path text itself, for example
     * "request.subject" gives "VPN down" when present and "request.subject" when not.
     */
    private String getVariableValuefromStore(String variable, JSONObject data_store) {
        String result = variable;
        try {
            Object currentObject = data_store;
            String path = variable;
            String[] pathParts = path.split("\\.");

            for (String part : pathParts) {
                // A null step, such as a missing key earlier in the path, also gives back the path
                // text.
                if (currentObject == null) {
                    return variable; // Path not found, return original variable
                }

                if (part.contains("[") && part.contains("]")) {
                    String arrayName = part.substring(0, part.indexOf("["));
                    // A non-numeric index throws, which the catch below turns into the original
                    // path.
                    int arrayIndex = Integer.parseInt(part.substring(part.indexOf("[") + 1, part.indexOf("]")));

                    if (currentObject instanceof JSONObject) {
                        currentObject = ((JSONObject) currentObject).opt(arrayName);
                    }

                    if (currentObject instanceof JSONArray) {
                        JSONArray array = (JSONArray) currentObject;
                        if (arrayIndex >= 0 && arrayIndex < array.length()) {
                            currentObject = array.opt(arrayIndex);
                        } else {
                            return variable; // Array index out of bounds, return original variable
                        }
                    } else {
                        return variable; // Not an array for the array part, return original variable
                    }
                } else if (currentObject instanceof JSONObject) {
                    currentObject = ((JSONObject) currentObject).opt(part);
                } else if (currentObject instanceof JSONArray && part.matches("\\d+")) {
                    int index = Integer.parseInt(part);
                    JSONArray array = (JSONArray) currentObject;
                    if (index >= 0 && index < array.length()) {
                        currentObject = array.opt(index);
                    } else {
                        return variable; // Array index out of bounds, return original variable
                    }
                } else {
                    // Reaching a non-object value mid-path, such as a JSON null technician before
                    // ".name", gives the not-assigned key for technician, priority and due-by
                    // paths.
                    if ("request.technician.name".equalsIgnoreCase(variable) ||
                            "request.priority.name".equalsIgnoreCase(variable) ||
                            "request.due_by_time.display_value".equalsIgnoreCase(variable)) {
                        return "sdp.common.notassigned"; // Return default message if technician, priority or due by time is missing
                    }
                    return variable; // Path not found, return original variable
                }
            }

            // Leaf values are stringified, so the number 42 becomes "42".
            return currentObject == null ? variable : currentObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return variable; // Return original variable on exception
        }


    }

    /**
     * Placeholders that cannot be resolved stay as their path text, because no resource bundle is
     * passed.
     */
    private JSONObject fillContentValuesinCard(String cardContent, JSONObject store_data) {
        return fillContentValuesinCard(cardContent, store_data, null);
    }

    private JSONObject fillContentValuesinCard(String cardContent, JSONObject store_data, SDResourceBundle bnd) {
        // Replaces each ${path} in the card JSON text with a resolved value, then parses the
        // result back into a JSONObject.
        Matcher matcher = CONTENT_PATTERN.matcher(cardContent);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = getVariableValuefromStore(key, store_data);
            // If value equals the key (meaning it wasn't found in store_data) and bnd is not null, try bundle
            if (value.equals(key) && bnd != null) {
                // An unresolved path is also tried as a resource bundle key, so "${common.status}"
                // becomes the localized label.
                try {
                    String i18nValue = bnd.getString(key);
                    if (i18nValue != null && !i18nValue.isEmpty()) {
                        value = i18nValue;
                    }
                } catch (Exception ignored) {
                    // If bundle lookup fails, keep the original key name
                }
            }
            if (value == null) {
                value = "";
            } else if ("request.priority.name".equalsIgnoreCase(value) || "sdp.common.notassigned".equalsIgnoreCase(value)) {
                if (bnd != null) {
                    value = bnd.getString("sdp.common.notassigned");
                }
            } else if ("info.note_desc".equalsIgnoreCase(value)) {
                value = store_data.getJSONObject("info").getString("note");
            } else if (value.contains("info.content-url") || "info.content-url".equalsIgnoreCase(value)) {
                // Handle info.content-url - if value is the key itself, it wasn't found, use default
                try {
                    if (store_data.has("info") && store_data.getJSONObject("info").has("content-url")) {
                        value = store_data.getJSONObject("info").getString("content-url");
                        logger.log(Level.INFO, "Resolved info.content-url to: {0}", value);
                    } else {
                        value = "/images/default-profile-pic2.svg";
                        logger.log(Level.WARNING, "info.content-url not found in store_data, using default");
                    }
                } catch (Exception e) {
                    value = "/images/default-profile-pic2.svg";
                    logger.log(Level.WARNING, "Error resolving info.content-url: {0}", e.getMessage());
                }
            } else if (value.contains("profile_pic.content-url") || "request.requester.profile_pic.content-url".equalsIgnoreCase(value)) {
                // Handle both info.profile_pic.content-url and request.requester.profile_pic.content-url
                try {
                    // Get from request.requester.profile_pic.content-url
                    if (store_data.has("request") && store_data.getJSONObject("request").has("requester") &&
                        store_data.getJSONObject("request").getJSONObject("requester").has("profile_pic") &&
                        store_data.getJSONObject("request").getJSONObject("requester").getJSONObject("profile_pic").has("content-url")) {
                        value = store_data.getJSONObject("request").getJSONObject("requester").getJSONObject("profile_pic").getString("content-url");
                    } else {
                        value = "/images/default-profile-pic2.svg";
                    }
                } catch (Exception e) {
                    value = "/images/default-profile-pic2.svg";
                }
            } else if (value.contains("technician.profile_pic.content-url") || "request.technician.profile_pic.content-url".equalsIgnoreCase(value)) {
                // Handle technician.profile_pic.content-url
                try {
                    if (store_data.has("request") && store_data.getJSONObject("request").has("technician") &&
                        store_data.getJSONObject("request").getJSONObject("technician").has("profile_pic") &&
                        store_data.getJSONObject("request").getJSONObject("technician").getJSONObject("profile_pic").has("content-url")) {
                        value = store_data.getJSONObject("request").getJSONObject("technician").getJSONObject("profile_pic").getString("content-url");
                    } else {
                        value = "/images/default-profile-pic2.svg";
                    }
                } catch (Exception e) {
                    value = "/images/default-profile-pic2.svg";
                }
            }
            // The value is escaped with JSONObject.quote and its outer quotes are dropped, so He
            // said "hi" becomes He said \"hi\" and stays valid inside the card's JSON strings.
            String quotedValue = JSONObject.quote(value);
            if (quotedValue.length() > 1) {
                value = quotedValue.substring(1, quotedValue.length() - 1);
            } else {
                value = quotedValue;
            }
            // quoteReplacement stops $ and \ in the value from being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return new JSONObject(result.toString());
    }

    /**
     * Renders a notification from the card templates file: the template comes from the technician
     * or requester section by user type and is chosen by notif_type, and types without a template
     * send nothing.
     */
    private void notifyTechOnRequestAssign(JSONObject request, Long userID, String display_message, String notif_type, JSONObject additional_info) throws Exception {
        JSONObject info = additional_info.has("add_info") ? additional_info.getJSONObject("add_info") : new JSONObject();

        // Remove commas from numbers within #number# format and standalone numbers (e.g., #1,106,179# -> #1106179#, 1,106,179 -> 1106179)
        if (display_message != null && !display_message.isEmpty()) {
            // First, handle numbers within #...# format
            java.util.regex.Pattern numPatternWithHash = java.util.regex.Pattern.compile("#(\\d{1,3}(?:,\\d{3})+)#");
            // Only runs of three-digit groups are rewritten, so "#1,23#" stays unchanged.
            java.util.regex.Matcher numMatcherWithHash = numPatternWithHash.matcher(display_message);
            StringBuffer sb = new StringBuffer();
            while (numMatcherWithHash.find()) {
                String numWithCommas = numMatcherWithHash.group(1);
                String numWithoutCommas = numWithCommas.replace(",", "");
                numMatcherWithHash.appendReplacement(sb, "#" + numWithoutCommas + "#");
            }
            numMatcherWithHash.appendTail(sb);
            display_message = sb.toString();
            
            // Second, handle standalone numbers with comma format (not already in #...# format)
            // Pattern: digits with commas that are not preceded or followed by # (to avoid double processing)
            java.util.regex.Pattern numPatternWithoutHash = java.util.regex.Pattern.compile("(?<![#\\d])(\\d{1,3}(?:,\\d{3})+)(?![#\\d])");
            // The lookarounds reject a # or digit on either side, so numbers already handled
            // inside #...# are not matched twice and "1,23" stays as it is.
            java.util.regex.Matcher numMatcherWithoutHash = numPatternWithoutHash.matcher(display_message);
            StringBuffer sb2 = new StringBuffer();
            while (numMatcherWithoutHash.find()) {
                String numWithCommas = numMatcherWithoutHash.group(1);
                String numWithoutCommas = numWithCommas.replace(",", "");
                numMatcherWithoutHash.appendReplacement(sb2, numWithoutCommas);
            }
            numMatcherWithoutHash.appendTail(sb2);
            display_message = sb2.toString();
        }

        JSONObject teams_cards = CommonUtil.getInstance().readJSONFile(SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "conf" + File.separator + "teams_notifications.json");
        JSONObject cards = "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userID)) ? teams_cards.getJSONObject("msteams").getJSONObject("technician") : teams_cards.getJSONObject("msteams").getJSONObject("requester");
        // The card templates are read from integration/conf/teams_notifications.json under the
        // root directory on each call.
        if (cards.has(notif_type)) {
            JSONObject Card = cards.getJSONObject(notif_type);

            // Parse and validate mentions in note_desc before setting it
            if (info.has("note")) {
                String noteDesc = info.optString("note", "");
                if (noteDesc != null && !noteDesc.isEmpty()) {
                    // Parse and validate mentions
                    try {
                        // Mentions are parsed first; a failure only logs and keeps the raw note.
                        noteDesc = NotesAPIUtil.getInstance("request").parseAndValidateUserMentions(noteDesc);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error parsing mentions in note: {0}", e.getMessage());
                    }
                    // Strip HTML tags and unescape common entities
                    noteDesc = noteDesc.replaceAll("<[^>]*>", "");
                    // Tags are stripped and common entities decoded, so "<p>Fix&nbsp;it &amp;
                    // close</p>" becomes "Fix it & close".
                    noteDesc = noteDesc.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
                    noteDesc = noteDesc.trim();
                    info.put("note_desc", noteDesc);
                }
            }
            
            // Extract content-url: add_info.content-url > request.requester.profile_pic.content-url > default
            // Concatenate with domain to build the full URL
            String fullProfilePicUrl = null;
            // The profile picture path prefers add_info.content-url, then the requester's
            // profile_pic, then the default image, and is prefixed with the service desk URL.
            try {
                String domain = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
                String profilePicPath = null;
                
                if (additional_info.has("add_info") && additional_info.getJSONObject("add_info").has("content-url")) {
                    profilePicPath = additional_info.getJSONObject("add_info").getString("content-url");
                } else if (request != null && request.has("requester") && request.getJSONObject("requester").has("profile_pic")) {
                    JSONObject profilePic = request.getJSONObject("requester").getJSONObject("profile_pic");
                    if (profilePic.has("content-url")) {
                        profilePicPath = profilePic.getString("content-url");
                    }
                }
                
                // Use default if no path found
                if (profilePicPath == null || profilePicPath.isEmpty()) {
                    profilePicPath = "/images/default-profile-pic2.svg";
                }
                
                // Concatenate domain with path to create full URL
                fullProfilePicUrl = domain + profilePicPath;
                info.put("content-url", fullProfilePicUrl);
                logger.log(Level.INFO, "Profile pic full URL set to: {0}", fullProfilePicUrl);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error extracting profile pic content-url: {0}", e.getMessage());
                String domain = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
                info.put("content-url", domain + "/images/default-profile-pic2.svg");
            }

            // The store feeds ${...} placeholders: entity_id from the notification's module_id,
            // plus user_id, the cleaned message, request, info, and the picture URL under
            // "domain".
            JSONObject store = new JSONObject().put("entity_id", additional_info.getJSONObject("notification").getLong("module_id")).put("user_id", userID).put("notification_content", display_message).put("domain", fullProfilePicUrl).put("request", request).put("info", info);
            if (additional_info.has("notification") && additional_info.getJSONObject("notification").has("helpdesk")) {
                store.put("helpdesk", additional_info.getJSONObject("notification").getJSONObject("helpdesk").getString("name"));
            }
            if (additional_info.has("helpdesk")) {
                // A top-level helpdesk entry overrides the one inside notification.
                store.put("helpdesk", additional_info.getJSONObject("helpdesk").getString("name"));
            }

            if (info.has("sender_id")) {
                store.put("sender", ServiceDeskUtil.getInstance().getUserName(info.getLong("sender_id")));
            }
            if (additional_info.has("note")) {
                store.put("note_desc", info.getString("note_desc"));
            }
            SDResourceBundle bnd = new SDResourceBundle(userID);
            // Remove disabled fields from the card based on userType
            String userType = ServiceDeskUtil.getInstance().getUserType(userID);
            if (request != null) {
                // Facts for fields the request's template does not show to this user type are
                // removed before placeholders are filled.
                Card = removeDisabledFieldsFromCard(Card, request, userType);
            }
            JSONObject requestCard = fillContentValuesinCard(Card.toString(), store, bnd);

            JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
            executeTeamsAction("sendActivity", serviceID, userID, cardObject);
        }
    }

    private void notifyReqOnRequestAdd(JSONObject request, Long userID) throws Exception {
        JSONObject requestCard = constructRequestCard(request, userID, Boolean.FALSE);
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // Same card as the assignment notice, with the request-created text.
        JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity")
                .put("text", bnd.getString("sdp.srequest.execute.success.msg", new Object[]{String.valueOf(request.getLong("id")), ServiceDeskUtil.getInstance().getUserName(userID)}));

        executeTeamsAction("sendActivity", serviceID, userID, cardObject);
    }

    public void sendSurvey(JSONObject surveyDetails) throws Exception {
        JSONObject configObject = IntegrationUtil.getInstance().getIntegrationService("msTeams");
        // Nothing is sent unless the integration is enabled.
        if (configObject != null && configObject.getBoolean("isEnabled")) {
            JSONObject surveyCard = constructSurveyCard(surveyDetails);
            JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(surveyCard)).put("action", "sendActivity");
            executeTeamsAction("sendActivity", serviceID, surveyDetails.getLong("userID"), cardObject);
        }
    }

    private JSONObject constructSurveyCard(JSONObject surveyDetails) throws Exception {
        Long userID = surveyDetails.getLong("userID");
        String surveyURL = surveyDetails.getString("surveyURL");
        // optLong gives 0 when moduleId is absent, which skips it in the button data and shows
        // "#0" in the text.
        Long moduleId = surveyDetails.optLong("moduleId");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        String surveyLabel = bnd.getString("sdp.implementation.survey");

        JSONArray itemArray = new JSONArray();
        itemArray.put(constructTextBlock("large", "bolder", surveyLabel, Boolean.TRUE));
        String description = bnd.getString("msteams.survey") + " #"+ moduleId;
        itemArray.put(constructTextBlock(description, Boolean.TRUE, Boolean.FALSE));

        JSONArray actionArray = new JSONArray();
        // Open the survey through a task module action
        JSONObject buttonData = new JSONObject();
        buttonData.put("action", "openSurvey");
        // Add externalframe=true to the survey URL
        buttonData.put("surveyURL", surveyURL + "&externalframe=true");
        if (moduleId != null && moduleId > 0) {
            buttonData.put("moduleId", moduleId);
        }
        // The button opens a task module through task/fetch, which handleCardAction answers with
        // the survey URL.
        actionArray.put(constructTaskModuleAction(surveyLabel, "positive", buttonData));

        return constructAdaptiveCard(itemArray, actionArray);
    }

    private void notifyGroupOnRequestAssign(JSONObject request, String channelID, Long supportGroupID) throws Exception {
        JSONObject requestCard = constructRequestCardForGroup(request);
        JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
        cardObject.put("conversation", new JSONObject().put("id", channelID));
        // The card goes to the channel with no user, so only the conversation id targets it.
        String response = executeTeamsAction("sendActivity", serviceID, null, cardObject);
        if (!response.isEmpty()) {
            JSONObject responseObj = new JSONObject(response);
            if (responseObj.has("error")) {
                JSONObject errorObj = responseObj.getJSONObject("error");
                if (errorObj.has("code")) {
                    String errorCode = errorObj.getString("code");
                    // ConversationNotFound drops the group's mapping; BotNotInConversationRoster
                    // removes the whole team and every mapping to it.
                    if ("ConversationNotFound".equals(errorCode)) {
                        sdpBotUtil.deleteSupportGroupMapping(supportGroupID, serviceID);
                    } else if ("BotNotInConversationRoster".equals(errorCode)) {
                        JSONObject supportGroup = getSupportGroup(supportGroupID);
                        String teamID = supportGroup.getJSONObject("value").getString("teamID");
                        // A minimal {channelData:{team:{id}}} body is built so removeTeamChannels
                        // can be reused outside an incoming event.
                        JSONObject teamObject = new JSONObject().put("id", teamID);
                        teamObject = new JSONObject().put("team", teamObject);
                        teamObject = new JSONObject().put("channelData", teamObject);
                        removeTeamChannels(teamObject);
                        sdpBotUtil.deleteSupportGroupMapping("msTeams", "teamID", teamID);
                    }
                }
            }
        }
    }

    private JSONObject constructApproveRejectCard(JSONObject data, Long userID) throws Exception {
        JSONArray itemArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        itemArray.put(constructInputText("comment", bnd.getString("sdp.requests.linkrequests.comments"), Boolean.TRUE, null, Boolean.FALSE));
        JSONArray actionArray = new JSONArray();
        // The action names depend on whether the user has a zia context, which routes the submit
        // to the ziaPluginUtil approval path or the direct one.
        String approveAction = ziaContextMap.containsKey(userID + "_zia_context") ? "zia_approve" : "approve";
        String rejectAction = ziaContextMap.containsKey(userID + "_zia_context") ? "zia_reject" : "reject";
        // The approve button uses the caller's data object itself, which gains the action key;
        // reject and clarification use copies made via toMap.
        actionArray.put(constructAction("Action.Submit", bnd.getString("approval.approve"), "positive", data.put("action", approveAction)));
        actionArray.put(constructAction("Action.Submit", bnd.getString("approval.reject"), "destructive", new JSONObject(data.toMap()).put("action", rejectAction)));
        // Need-clarification is offered only for request approvals.
        if ("request".equals(data.optString("entity"))) {
            actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.approve.needclarification"), "default", new JSONObject(data.toMap()).put("action", "needClarification")));
        }
        return constructAdaptiveCard(itemArray, actionArray);
    }

    private JSONArray constructAttachArray(JSONObject card) {
        JSONObject cardObj = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", card);
        return new JSONArray().put(cardObj);
    }

    /**
     * Every card is version 1.2 with full width in Teams and takes the given body and actions as
     * they are.
     */
    private JSONObject constructAdaptiveCard(JSONArray body, JSONArray actions) {
        JSONObject cardFrame = new JSONObject();
        cardFrame.put("type", "AdaptiveCard");
        cardFrame.put("body" , body);
        cardFrame.put("actions", actions);
        cardFrame.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
        cardFrame.put("msteams", new JSONObject().put("width", "full"));
        cardFrame.put("version", "1.2");
        return cardFrame;
    }

    private JSONObject constructTextBlock(String size, String weight, String text, Boolean wrap) {
        // Argument order is (size, weight, text, wrap) here but (text, weight, size, alignment,
        // wrap, subtle) in the full form; alignment is left and the text is not subtle.
        return constructTextBlock(text, weight, size, "left", wrap, Boolean.FALSE);
    }

    private JSONObject constructTextBlock(String text, Boolean wrap, Boolean isSubtle) {
        // A subtle or plain block with default size and weight, aligned left.
        return constructTextBlock(text, "default", "default", "left", wrap, isSubtle);
    }

    private JSONObject constructTextBlock(String text, String size, String horizontalAlignment) {
        // Three strings mean (text, size, alignment), with default weight and no wrap, as in the
        // overview greeting ("ExtraLarge", "Center").
        return constructTextBlock(text, "default", size, horizontalAlignment, Boolean.FALSE, Boolean.FALSE);
    }

    private JSONObject constructTextBlock(String text, String weight, String size, String horizontalAlignment, Boolean wrap, Boolean isSubtle) {
        JSONObject item = new JSONObject();
        item.put("type", "TextBlock");
        item.put("text", text);
        item.put("size", size);
        item.put("weight", weight);
        item.put("horizontalAlignment", horizontalAlignment);
        item.put("wrap", wrap);
        item.put("isSubtle", isSubtle);
        return item;
    }

    private JSONObject constructImage(String style, String size, String url) {
        JSONObject image = new JSONObject();
        image.put("type", "Image");
        image.put("style", style);
        image.put("size", size);
        image.put("url", url);
        return image;
    }
    private JSONObject constructContainer(JSONArray items) {
        JSONObject container = new JSONObject();
        container.put("type", "Container");
        container.put("items", items);
        return container;
    }

    private JSONObject constructColumnSet(JSONArray columns) {
        JSONObject columnSet = new JSONObject();
        columnSet.put("type", "ColumnSet");
        columnSet.put("columns", columns);
        return columnSet;
    }

    private JSONObject constructColumn(JSONArray items, String width) {
        JSONObject column = new JSONObject();
        column.put("type", "Column");
        column.put("width", width);
        column.put("items", items);
        return column;
    }

    private JSONObject constructFactSet(JSONArray facts) {
        JSONObject factSet = new JSONObject();
        factSet.put("type", "FactSet");
        factSet.put("facts", facts);
        return factSet;
    }

    private JSONObject constructFact(String title, String value) {
        JSONObject fact = new JSONObject();
        fact.put("title", title);
        fact.put("value", value);
        return fact;
    }

    private JSONObject constructAction(String type, String title, String style, JSONObject data) {
        JSONObject action = new JSONObject();
        action.put("type", type);
        action.put("title", title);
        action.put("style", style);
        action.put("data", data);
        return action;
    }
    private JSONObject constructTaskModuleAction(String title, String style, JSONObject data) {
        JSONObject action = new JSONObject();
        action.put("type", "Action.Submit");
        action.put("title", title);
        action.put("style", style);

        // The data is copied, and msteams.type "task/fetch" makes Teams send an invoke instead of
        // a message submit; handleCardAction then reads the original keys under value.data.
        JSONObject actionData = (data == null) ? new JSONObject() : new JSONObject(data.toMap());
        actionData.put("msteams", new JSONObject().put("type", "task/fetch"));
        action.put("data", actionData);

        return action;
    }

    /**
     * Builds the invoke reply for a task module; handlePostRequest returns the "response" part as
     * the HTTP body, with the same URL as fallbackUrl.
     */
    private JSONObject constructTaskModuleResponse(String title, String requestUrl) {
        JSONObject value = new JSONObject();
        value.put("title", title);
        value.put("height", "large");
        value.put("width", "large");
        value.put("url", requestUrl);
        value.put("fallbackUrl", requestUrl);

        JSONObject task = new JSONObject().put("type", "continue").put("value", value);
        JSONObject response = new JSONObject(); response.put("task", task);
        return new JSONObject().put("action", "invokeResponse").put("response", response);
    }

    private JSONObject constructShowCardAction(String title, String style, JSONObject card) {
        return constructShowCardAction(title, style, card, null);
    }

    /**
     * The card is shown inline under the parent card when the button is clicked.
     */
    private JSONObject constructShowCardAction(String title, String style, JSONObject card, JSONObject data) {
        JSONObject action = new JSONObject();
        action.put("type", "Action.ShowCard");
        action.put("title", title);
        action.put("style", style);
        action.put("card", card);
        if (data != null) {  // Add data if it is not null
            action.put("data", data);
        }

        return action;
    }

    private JSONObject constructActionUrl(String title, String url) {
        JSONObject action = new JSONObject();
        action.put("type", "Action.OpenUrl");
        action.put("title", title);
        action.put("url", url);

        return action;
    }

    private JSONObject constructInputText(String id, String placeholder, Boolean isMultiline, String value, boolean isRequired) {
        JSONObject item = new JSONObject();
        item.put("type", "Input.Text");
        item.put("id", id);
        // A null placeholder leaves the key out, since org.json's put with null removes the key.
        item.put("placeholder", placeholder);
        // isRequired is always written, as true or false.
        item.put("isRequired", isRequired);

        if (isMultiline) {
            item.put("isMultiline", true);
        }

        // Only a non-empty value is set, so the input starts empty otherwise.
        if (value != null && !value.isEmpty()) {
            item.put("value", value);
        }

        return item;
    }

    private JSONObject constructRichTextBlock(JSONArray inlineArray) {
        JSONObject richText = new JSONObject();
        richText.put("type", "RichTextBlock");
        richText.put("inlines", inlineArray);

        return richText;
    }

    private JSONObject constructTextRun(String text) {
        return constructTextRun(text, null, null);
    }

    private JSONObject constructTextRun(String text, String weight) {
        return constructTextRun(text, weight, null);
    }

    private JSONObject constructTextRun(String text, String weight, JSONObject selectAction) {
        JSONObject textRun = new JSONObject();
        textRun.put("type", "TextRun");
        textRun.put("text", text);

        if (weight != null) {
            textRun.put("weight", weight);
        }

        if (selectAction != null) {
            textRun.put("selectAction", selectAction);
        }

        return textRun;
    }

    private JSONObject constructChoiceSet(String id, String placeholder, JSONArray choices) {
        JSONObject choiceSet = new JSONObject();
        // The selected value is submitted under the given id, for example requestTemplate or
        // assignTech.
        choiceSet.put("type", "Input.ChoiceSet");
        choiceSet.put("id", id).put("placeholder", placeholder);
        choiceSet.put("choices", choices);

        return choiceSet;
    }

    private JSONObject constructToggle(String id, String title, Boolean defaultValue) {
        JSONObject toggle = new JSONObject();
        toggle.put("type", "Input.Toggle");
        toggle.put("id", id);
        toggle.put("title", title);
        // The value is the string "true" or "false"; org.json's optBoolean reads those strings
        // back when the form is submitted.
        toggle.put("value", defaultValue.toString());

        return toggle;
    }

    public Long getUserPortalID(Long userID) {
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            JSONObject userObject = getUserObject(userID);

            // -1 when the mapping has no selected portal.
            return userObject.getJSONObject("value").optLong("selectedPortalID", -1L);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
    }
    private JSONArray getZiaHelpCommands(Long userID) {
        JSONArray commands = new JSONArray();

        // Shaped like the entries getHelpMessageObject expects; none has internalName "revoke", so
        // every entry is clickable.
        commands.put(new JSONObject().put("command", "/commands").put("description", "List all Zia commands").put("internalName", "/help"));
        commands.put(new JSONObject().put("command", "/exit zia").put("description", "Exit Zia Bot and use Teams Bot").put("internalName", "/exit zia"));
        commands.put(new JSONObject().put("command", "/restart zia").put("description", "restart Zia Bot").put("internalName", "/restart zia"));

        return commands;
    }

    // Template field constants
    private static final String[] TEMPLATE_FIELDS_TO_CHECK = {"priority", "technician", "status", "group", "category"};

    /**
     * Check if a field is present in the template field set
     *
     * @param templateFields Set of field names from template
     * @param fieldName Field name to check
     * @return true if field is present
     */
    private boolean templateContainsField(Set<String> templateFields, String fieldName) {
        // Matching ignores case, so "Priority" in the template set matches "priority".
        if (templateFields == null || fieldName == null) {
            return false;
        }

        for (String field : templateFields) {
            if (field.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject removeDisabledFieldsFromCard(JSONObject card, JSONObject request, String userType) {
        try {
            // Get the template name from the request
            String templateName = null;
            // Only requests with a template name are filtered; the card passes through unchanged
            // otherwise, and also when the field set comes back null or the lookup throws.
            if (request.has("template") && request.getJSONObject("template").has("name")) {
                templateName = request.getJSONObject("template").getString("name");
            }

            if (templateName != null && !templateName.isEmpty()) {
                // Get the set of field names available in this template for this user type
                Set<String> templateFields = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName, userType);
                logger.log(Level.INFO, "Template fields for {0} in template {1}: {2}", new Object[]{userType, templateName, templateFields});

                if (templateFields != null) {
                    // Check each field and remove from card if not in template
                    for (String fieldName : TEMPLATE_FIELDS_TO_CHECK) {
                        // Each of the five checked fields missing from the template's set for this
                        // user type has its facts removed from the card.
                        if (!templateContainsField(templateFields, fieldName)) {
                            card = removeFieldFromCard(card, fieldName.toUpperCase());
                            logger.log(Level.INFO, "{0} field removed from Teams card for {1} - field not available in template",
                                    new Object[]{fieldName, userType});
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error checking template field permissions for {0}: {1}", new Object[]{userType, e.getMessage()});
        }

        return card;
    }

    private JSONObject removeFieldFromCard(JSONObject card, String fieldName) {
        try {
            // Navigate through the card structure to find and remove specific fields
            if (card.has("body")) {
                // Changes the card in place, starting from each top-level body element.
                JSONArray body = card.getJSONArray("body");
                for (int i = 0; i < body.length(); i++) {
                    JSONObject bodyItem = body.getJSONObject(i);
                    removeFieldFromElement(bodyItem, fieldName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error removing {0} from card: {1}", new Object[]{fieldName, e.getMessage()});
        }
        return card;
    }

    private void removeFieldFromElement(JSONObject element, String fieldName) {
        try {
            // Handle FactSet elements (used for request details)
            if (element.has("type") && "FactSet".equals(element.optString("type"))) {
                // A fact is dropped when its value contains the field's variable path or its title
                // contains the field's i18n placeholder; for PRIORITY, a value
                // "${request.priority.name}" matches. A name without a case below yields empty
                // patterns, which every string contains, so all facts would be dropped.
                if (element.has("facts")) {
                    JSONArray facts = element.getJSONArray("facts");
                    JSONArray filteredFacts = new JSONArray();

                    String variablePattern = getVariablePatternForField(fieldName);
                    String i18nPattern = getI18nPatternForField(fieldName);

                    for (int i = 0; i < facts.length(); i++) {
                        JSONObject fact = facts.getJSONObject(i);
                        String value = fact.optString("value", "");
                        String title = fact.optString("title", "");

                        // Only skip facts for the disabled field
                        if (!value.contains(variablePattern) && !title.contains(i18nPattern)) {
                            filteredFacts.put(fact);
                        }
                    }

                    element.put("facts", filteredFacts);
                }
            }

            // Recursively check nested structures
            if (element.has("items")) {
                // Nested items, columns and body arrays are walked recursively, so facts inside
                // containers and column sets are also filtered.
                JSONArray items = element.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    removeFieldFromElement(items.getJSONObject(i), fieldName);
                }
            }

            if (element.has("columns")) {
                JSONArray columns = element.getJSONArray("columns");
                for (int i = 0; i < columns.length(); i++) {
                    removeFieldFromElement(columns.getJSONObject(i), fieldName);
                }
            }

            if (element.has("body")) {
                JSONArray body = element.getJSONArray("body");
                for (int i = 0; i < body.length(); i++) {
                    removeFieldFromElement(body.getJSONObject(i), fieldName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error processing card element for field {0}: {1}", new Object[]{fieldName, e.getMessage()});
        }
    }

    /**
     * Maps an uppercase field name to the store path its placeholder uses; names without a case
     * give "".
     */
    private String getVariablePatternForField(String fieldName) {
        switch (fieldName.toUpperCase()) {
            case "STATUS":
                return "request.status.name";
            case "PRIORITY":
                return "request.priority.name";
            case "TECHNICIAN":
                return "request.technician.name";
            case "GROUP":
                return "request.group.name";
            case "DUEBYTIME":
                return "request.due_by_time.display_value";
            case "CATEGORY":
                return "request.category.name";
            default:
                return "";
        }
    }

    /**
     * Maps the field name to the label placeholder used as a fact title in the templates.
     */
    private String getI18nPatternForField(String fieldName) {
        switch (fieldName.toUpperCase()) {
            case "STATUS":
                return "${common.status}";
            case "PRIORITY":
                return "${common.priority}";
            case "TECHNICIAN":
                return "${common.technician}";
            case "GROUP":
                return "${common.group}";
            case "DUEBYTIME":
                return "${sdp.admin.settings.duebyonly}";
            case "CATEGORY":
                return "${common.category}";
            default:
                return "";
        }
    }

    /**
     * Mandatory only when approval comments are mandated: "all" covers both actions, "reject" only
     * rejections and "approve" only approvals, with the setting compared ignoring case; with
     * "reject" set, approving is not mandatory and rejecting is.
     */
    private boolean isApprovalCommentMandatroy(boolean isApproved) throws Exception {
        boolean isCommentMandatory = false;
        if(ServiceDeskUtil.getInstance().isMandateApprovalComments()) {
            String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            if("all".equalsIgnoreCase(actionForMandateComments)){
                isCommentMandatory = true;
            }
            else if("reject".equalsIgnoreCase(actionForMandateComments) && !isApproved){
                isCommentMandatory = true;
            }
            else if("approve".equalsIgnoreCase(actionForMandateComments) && isApproved){
                isCommentMandatory = true;
            }
        }
        return isCommentMandatory;
    }
    public static int getSelectRowCount() {
        // A fixed 100, the same row count the technician and support group lists above request.
        return 100;
    }
}
