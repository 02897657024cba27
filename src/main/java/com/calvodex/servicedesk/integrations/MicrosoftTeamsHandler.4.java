package com.calvodex.servicedesk.integrations;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler
{
	private IntegrationUtil integrationUtil;

	private SDPBotUtil sdpBotUtil;

	private Logger logger;

	private Long serviceID;

	private JSONObject serviceConfigObject;

	/**
	 * Keyed by userID + "_zia_context". It is held per handler instance, so a context lives only
	 * as long as this handler.
	 */
	private Map<String, JSONObject> ziaContextMap = new HashMap<>();

	private ZiaPluginUtil ziaPluginUtil;

	/**
	 * Tracks if bot commands have been checked/initialized for this module load.
	 * On first message, compares stored commands with default commands and
	 * re-initializes if any are missing.
	 */
	private static boolean botCommandsChecked = false;

	/**
	 * Inner class to hold fuzzy match result with command name and confidence.
	 */
	private static class FuzzyMatchResult {
		/**
		 * Internal name from the command map key, not the user-visible command text.
		 */
		private final String command;
		/**
		 * Combined score: 0.7 × semantic plus 0.3 × Levenshtein similarity, plus 0.2 on substring
		 * containment. Always at least 0.30 when a result exists.
		 */
		private final double confidence;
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
		// Null means no prediction. Callers then show suggested actions.
		if(userInput == null || userInput.trim().isEmpty() || commandMap == null || commandMap.isEmpty()) {
			return null;
		}

		userInput = userInput.trim();

		// Skip if message is unusually long (more than 150 chars)
		// Command prediction is meant for short, intentional commands, not conversational text
		if(userInput.length() > 150) {
			return null;
		}

		String bestMatch = null;
		double bestScore = 0.0;
		final double SIMILARITY_THRESHOLD = 0.30;

		// Iterate through all available commands
		for(Map.Entry<String, JSONObject> entry : commandMap.entrySet()) {
			String internalName = entry.getKey();
			JSONObject commandObj = entry.getValue();

			// Skip custom commands and special internal commands
			if(internalName.equals("revoke") || internalName.contains("_custom") || internalName.equals("endChat")) {
				continue;
			}

			String command = commandObj.optString("command", "");
			String description = commandObj.optString("description", "");

			// Method 1: Semantic similarity
			double semanticScore = calculateSemanticSimilarity(userInput, command, description);

			// Method 2: Levenshtein distance (for typo tolerance) - keep as secondary signal
			int levenshteinDist = calculateLevenshteinDistance(userInput, command);
			int maxLength = Math.max(userInput.length(), command.length());
			// Worked example: input "opn requests" against command "open requests" is edit
			// distance 1 over length 13, giving 1 - 1/13 ≈ 0.923, which adds about 0.277 to the
			// score.
			double levenshteinSimilarity = maxLength > 0 ? 1.0 - ((double) levenshteinDist / maxLength) : 0.0;

			// Combined score: Weight semantic matching higher (70%) than Levenshtein (30%)
			double combinedScore = (semanticScore * 0.7) + (levenshteinSimilarity * 0.3);

			// Boost score if user input contains the command keyword
			if(command.toLowerCase().contains(userInput.toLowerCase()) ||
				userInput.toLowerCase().contains(command.toLowerCase())) {
				// With this boost the score can reach 1.2, so confidence is not capped at 1.0.
				combinedScore += 0.2;
			}

			// Update best match if this score is higher
			if(combinedScore > bestScore && combinedScore >= SIMILARITY_THRESHOLD) {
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
		// An unknown internal name gives the help message rather than an error.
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
			// The helpdesk here is the user's selected portal, set by the caller before this runs.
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
		// optString gives "" for a missing "text", so trim is never called on null.
		String text = bodyObject.optString("text").trim();

		Long selectedPortalID = userObject.getJSONObject("value").optLong("selectedPortalID",-1L);

		// A single pass of replace, so "\n\n\n\n" becomes "\n\n", not "\n".
		text = text.replace("\n\n", "\n");

		Long currentPortalID = MDHThreadLocal.getHelpdesk();

		// Bot commands are read under the default helpdesk, whatever portal the user picked. The
		// line below switches to the selected portal only after this lookup.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

		// Keyed by internal name. Each value holds the user-visible "command" text and a
		// "description".
		HashMap<String, JSONObject> commandMap = sdpBotUtil.getBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));

		// On first message, re-initialize bot commands if any default command is missing
		if(!botCommandsChecked) {
			try {
				// Any default internal name absent from the stored map triggers a full
				// re-initialisation, followed by a reload of the map.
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
			// This is set even when the check above throws, so the default-command check runs at
			// most once per class load and is shared by every handler instance.
			botCommandsChecked = true;
		}

		MDHThreadLocal.setHelpdeskId(selectedPortalID);

		JSONObject postObj = new JSONObject();

		// With no portal chosen (-1), every message except the revoke command gets the portal
		// picker. Revoke is still honoured without a portal.
		if(selectedPortalID.longValue() == -1L && commandMap.containsKey("revoke") && !text.contains(commandMap.get("revoke").getString("command"))) {
			 postObj = getPortalSelectionObject(userID);			
		}
		else if(commandMap.containsKey("revoke") && text.contains(commandMap.get("revoke").getString("command"))) {
			 postObj = getRevokeMessageObject(SDUtil.getUserName(userID, "User"));
			 postObj.put("conversation", bodyObject.getJSONObject("conversation"));
			 Long currentPortal = MDHThreadLocal.getHelpdesk();
			 // Field data is deleted under the default helpdesk, and the portal is put back right
			 // after.
			 MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			 integrationUtil.deleteFieldsData(Long.valueOf(userObject.getLong("fieldsDataID")));
			 MDHThreadLocal.setHelpdeskId(currentPortal);
		}
		else
		{
			try
			{
				MDHThreadLocal.setHelpdeskId(selectedPortalID);

				// While a Zia context exists for this user, every message goes to Zia and no bot
				// command is matched. Only "/exit zia" leaves this mode.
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
						// The context is cleared and Zia restarted, but the same "/restart zia"
						// text is still sent to askZia below.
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
					postObj = getRequestsCarouselObject(sdpBotUtil.getAllRequests(userID).getJSONArray("requests"), userID, "all");
				}
				else if(commandMap.containsKey("viewOpenRequests") && text.equalsIgnoreCase(commandMap.get("viewOpenRequests").getString("command")))
				{
					postObj = getRequestsCarouselObject(sdpBotUtil.getOpenRequests(userID).getJSONArray("requests"), userID, "open");
				}
				else if(commandMap.containsKey("searchRequests") && text.equalsIgnoreCase(commandMap.get("searchRequests").getString("command")))
				{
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
					postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID), userID);
				}
				else if(commandMap.containsKey("searchSolutions") && text.equalsIgnoreCase(commandMap.get("searchSolutions").getString("command")))
				{
					postObj = getSearchSolutionsObject(userID);
				}
				else if(commandMap.containsKey("startZia") && text.equalsIgnoreCase(commandMap.get("startZia").getString("command")))
				{
					if(serviceConfigObject.optBoolean("isZiaEnabled"))
					{
						// The Zia session is restarted and the start command text itself is sent
						// as the first query.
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
							// When Zia gives no answer at start, the user sees the not-enabled
							// message. Inside an existing Zia context, a null answer sends empty
							// text instead.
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
					if(bodyObject.has("attachments")) {
						JSONObject attachment = bodyObject.getJSONArray("attachments").getJSONObject(0);
			
						if(attachment.has("contentUrl")){
							String attachUrl = attachment.getString("contentUrl");
							attachUrl = attachUrl.replace(" ", "%20");
							sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", attachUrl), "msTeams");
						}
					}
					postObj = sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", text), "msTeams");
				}
				else
				{
					String[] str = text.split("'");
					// Custom commands are stored under the first apostrophe-separated token plus
					// "_custom", so "report'x" looks up "report_custom".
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
						postObj = constructSuggestedActionsObject(userID);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure here is only printed, and whatever postObj holds at that point is
				// returned, often an empty object.
				e.printStackTrace();	
			}
			finally {
				// Restores the helpdesk that was current on entry. Only this branch restores it;
				// the portal-selection and revoke branches above leave it as set before them.
				MDHThreadLocal.setHelpdeskId(currentPortalID);
			}
		}

		return postObj;
	}

	/**
	 * Builds plain text from a Zia reply. An "error" field wins over messages. Text messages
	 * contribute their text, or else the first list item's message_details text. Input messages
	 * contribute their title. Other types are dropped.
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

		// Each part ends with a newline, and the trim removes the last one. A null or empty reply
		// gives "".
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
		// Same as the four-argument form with restartAttempted false and no last query.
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
		return createZiaAdaptiveCard(ziaAnswer, userID, false, lastUserQuery);
	}

	/**
	 * Overloaded method - calls the main method with no last user query.
	 */
	private JSONObject createZiaAdaptiveCard(JSONObject ziaAnswer, String userID, boolean restartAttempted) {
		return createZiaAdaptiveCard(ziaAnswer, userID, restartAttempted, null);
	}

}
