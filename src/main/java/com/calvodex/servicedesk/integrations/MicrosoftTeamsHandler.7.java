package com.calvodex.servicedesk.integrations;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler
{
	/**
	 * Verification keys for incoming bot tokens, keyed by the token header's key id. Entries are
	 * only ever added or overwritten here, never removed.
	 */
	private Map<String, PublicKey> publicKeys = new HashMap<>();
	/**
	 * Tenant keys for user ID tokens, keyed by key id and filled the same way as publicKeys.
	 */
	private Map<String, PublicKey> tenantPublicKeys = new HashMap<>();
	/**
	 * Pending sign-ins keyed by the user's object id. Each entry carries "nonce", "conversation"
	 * and "signInCardID", and the external cache copy under "NONCE_MAP" takes precedence when
	 * present.
	 */
	private Map<String, JSONObject> nonceMap = new HashMap<>();
	private IntegrationUtil integrationUtil;
	private SDPBotUtil sdpBotUtil;
	private Logger logger;
	private Long serviceID;
	private JSONObject serviceConfigObject;

	/**
	 * Formats a chat event for Teams and sends it. Text, public notes and attachments replace the
	 * message with a bold header naming the technician. A private note sends nothing. A null
	 * chatObj or any other type sends the message unchanged.
	 */
	public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception
	{
		String type = null;
		Boolean isPublicNote = false;
		Long fromTechnician = null;  
		SDResourceBundle bnd = new SDResourceBundle(userID);
		
		
		if(chatObj!=null) {
			type = chatObj.getString("type");
			// is_shared is read as an int, and only 1 marks the note as public.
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
			message = "***"+bnd.getString("chat.attachment.added.by.user",new Object[]{SDUtil.getUserName(fromTechnician, "technician")})+" :***"+"\n  "+ "["+chatObj.getJSONObject("attachments").getString("name")+"]"+"("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+chatObj.getJSONObject("attachments").getString("content_url")+")";
			
		}
		else if("note".equals(type)) {
			// Private notes are not posted.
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
		// With the scheduler running, the send is queued as a one-time job carrying the same
		// fields as the direct call. Otherwise it runs synchronously on this thread.
		if (JobScheduler.isJobSchedulerRunning()) {
			JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(),
					JobExecutorEnum.EXTERNAL_ACTION_JOB);
		}
		else {
			this.executeTeamsAction("sendActivity",serviceID,userID,postObj);
		}
	}
	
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
		// Outside MSP/SCP editions the command is always listed. There it needs MDH set up and
		// more than one accessible portal, and any failure while checking hides it.
		boolean showSelectInstance = true;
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
	
	/**
	 * Accepts a Bot Framework call only if the bearer token verifies and its claims match. With a
	 * null body, the channel and serviceUrl checks are skipped and only the token is checked.
	 */
	public boolean validateRequest(HttpServletRequest request, JSONObject bodyObject)
	{
		if(bodyObject!=null && !bodyObject.getString("channelId").equals("msteams"))
		{
			logger.info("Microsoft Teams: incoming request channelID invalid");
			return false;
		}
		String AuthToken = request.getHeader("Authorization");
		if(AuthToken != null && AuthToken.contains("Bearer "))
		{
			// Takes the second space-separated token, so "Bearer abc" gives "abc".
			AuthToken = AuthToken.split(" ")[1];
		}
		else
		{
		    logger.info("Microsoft Teams: incoming request auth token invalid");
		    return false;
		}
		
		// Keys are fetched once while the cache is empty. A false return means the discovery fetch
		// failed, and the request is rejected.
		if(publicKeys.isEmpty()) //fetch public keys if not fetched before
			if(!getPublicKeys())
				return false;

		SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
		public java.security.Key resolveSigningKey(JwsHeader header, Claims claims) {
				String keyId = header.getKeyId();
				
				// An unknown key id triggers one refetch, to pick up newly published keys. If the
				// id is still absent, null is returned and parsing fails.
				if(publicKeys.containsKey(keyId))
					return publicKeys.get(keyId);
				else
				{
					getPublicKeys();
					return publicKeys.getOrDefault(keyId,null);
				}
			}

			// No key is resolved for non-claims payloads, so such tokens never verify.
			public java.security.Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
				return null;
			}
		};
		
		try
		{
			// Allows 300 seconds (5 minutes) of clock difference when checking expiry and
			// not-before times.
			Claims claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(AuthToken).getBody();
			String appID = integrationUtil.getIntegrationServiceAppID("msTeams");
			if(appID == null)
			{
				logger.info("Microsoft Teams: appID is not saved");
				return false;
			}
			// The audience must include this integration's registered app id.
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
			// The token's serviceurl claim must equal the body's serviceUrl exactly.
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
	 * Verifies a user's ID token against the tenant keys and the pending sign-in nonce. Returns
	 * the user's object id (oid) on success and null on any failure.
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
			
			// The cached map replaces the in-memory one when present. Otherwise the local map is
			// used.
			Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
			if (nonceMapCache != null) {
				nonceMap = nonceMapCache;
			}
			
			// With no pending entry for this oid the lookup throws, and the catch returns null.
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
	
	/**
	 * Two-step discovery for the configured tenantID: read the OpenID configuration, then load the
	 * certificates from its jwks_uri. Only the first x5c certificate of each key is used. An error
	 * part way leaves the keys already added in place and returns false.
	 */
	private boolean getTenantPublicKeys()
	{
		try
		{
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
	
	/**
	 * Same discovery for Bot Framework keys. Only keys whose endorsements include "msteams" are
	 * kept, so tokens signed with other keys are not accepted.
	 */
	private boolean getPublicKeys()
	{
		try
		{
			HashMap connectionDetails = new HashMap();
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
	 * Links a Teams object id to an SDP user after sign-in. Returns true only when a new mapping
	 * is saved and the welcome message is sent. Requires a pending nonce entry for objectID.
	 */
	public Boolean mapSDPUser(String objectID, Long userID) throws Exception {
		// User mappings are read and written under the default helpdesk, as setUserPortal also
		// does.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		JSONObject userObject = getUserObject(userID);
		Map<String, JSONObject> nonceMapCache = (HashMap) ExternalCacheRepositoryImpl.getInstance().getFromCache("NONCE_MAP");
		if (nonceMapCache != null) {
			nonceMap = nonceMapCache;
		}
		if(userObject == null)
		{
			// The conversation id is stored with the mapping so later messages can reach this
			// chat.
			JSONObject valueObject = new JSONObject().put("objectID" , objectID).put("conversationID", nonceMap.get(objectID).getJSONObject("conversation").getString("id"));
			if(integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID("msTeams"), "user",userID.toString(),valueObject.toString()))
			{
				try
				{
					logger.info("User authorized. Sending welcome message in Microsoft Teams");
					JSONObject postObj;
					Long serviceID = integrationUtil.getIntegrationServiceID("msTeams");
					postObj = new JSONObject();
					postObj.put("activityID", nonceMap.get(objectID).get("signInCardID"));
					// Removes the sign-in card before the welcome message is posted.
					executeTeamsAction("deleteActivity", serviceID, userID, postObj);
					Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
					Set portalSet = portalMap.keySet();
					// Only production portals count toward the choice below.
					portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
					Iterator portalIterator = portalSet.iterator();
					// With several portals the user is asked to pick one. With exactly one it is
					// selected and an overview is sent. With none, next() throws and the method
					// returns false.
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
					// The nonce is single-use and is dropped from the cache only after the welcome
					// message is sent.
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
				// No user id is passed because this Teams user has no mapping. The conversation is
				// given explicitly instead.
				executeTeamsAction("deleteActivity", serviceID, null, postObj);
				postObj.remove("activityID");
				postObj.put("type", "message");
				postObj.put("conversation", nonceMap.get(objectID).get("conversation"));
				// The default locale is used since there is no mapped user to take one from.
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
        // Names the variables to store encrypted.
        HashSet<String> encVars = new HashSet<String>();
        encVars.add("access_token");
        IntegrationUtil.getInstance().updateVariables(var, serviceID, encVars);
	}

	public void updateGraphAccessToken(String accessToken) throws Exception {
		JSONObject var = new JSONObject().put("graph_access_token", accessToken);
        HashSet<String> encVars = new HashSet<String>();
        encVars.add("graph_access_token");
        IntegrationUtil.getInstance().updateVariables(var, serviceID, encVars);
	}

	private JSONObject getUserObject(String objectID)
	{
		return integrationUtil.getFieldsData("msTeams", "user", "objectID", objectID);
	}
	
	private JSONObject getUserObject(Long userID)
	{
		return integrationUtil.getFieldsData("msTeams","user",userID.toString());
	}
	
	/**
	 * Saves the chosen portal in the user's mapping. The value is copied through a string so the
	 * in-memory object changes only after the store succeeds.
	 */
	private void setUserPortal(JSONObject userObject, Long portalID) throws Exception {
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
	 * Looks the conversation up across all configured teams. Returns "General" when it has no name
	 * and null when no team holds that id.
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

}
