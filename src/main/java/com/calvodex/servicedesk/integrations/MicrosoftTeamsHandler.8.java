package com.calvodex.servicedesk.integrations;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftTeamsHandler extends DefaultIntegrationHandler {

	private SDPBotUtil sdpBotUtil;
	private Long serviceID;

	private JSONObject handleViewRequests(Long userID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// Views come from a TreeMap, so choices are listed in key order by view ID, not by display
		// name.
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
		// Every message object carries an "action" key that tells the caller how to send it; here
		// it is sent as a new activity.
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(viewRequestCard)).put("action", "sendActivity");
	}

	private JSONObject handleSearchRequest(JSONObject data, Long userID, String replyToId) throws Exception {
		String searchText = data.getString("searchText");
		// The card that held the search box is removed before the results are sent, so only the
		// results stay visible.
		executeTeamsAction("deleteActivity", this.serviceID, userID, new JSONObject().put("activityID", replyToId));
		// The source label "search" is passed along with the results to the carousel builder.
		return getRequestsCarouselObject(SDPBotUtil.getInstance().searchRequests(userID, searchText).getJSONArray("requests"), userID, "search");
	}

	private JSONObject handleShowRequest(JSONObject data, Long userID) throws Exception {
		Long requestID = Long.valueOf(data.getLong("id"));
		JSONObject request = this.sdpBotUtil.getRequest(requestID, userID).getJSONObject("request");
		JSONObject requestCard = constructRequestCard(request, userID, false);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
	}

	private JSONObject handlePickUpRequest(JSONObject data, Long userID, String replyToId, JSONObject conversation) {
		Long requestID = Long.valueOf(data.getLong("requestID"));
		// The current portal is saved because the lookup below switches to the portal that owns
		// the request.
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
			// Only status code 2000 counts as success. The conversation is attached only then, so
			// a failure is sent back as a plain reply.
			if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000L) {
				message = bnd.getString("sdp.notification.request.pickup", new Object[]{requestID.toString(), SDUtil.getUserName(userID, "Technician")});
				postObj.put("conversation", conversation);
			} else {
				// Only the first error message is shown to the user.
				JSONArray error_message_array = responseObj.getJSONObject("response_status").getJSONArray("messages");
				JSONObject error_message_obj = error_message_array.getJSONObject(0);
				message = error_message_obj.getString("message");
				if (error_message_obj.has("field")) {
					String field = error_message_obj.getString("field");
					// A failure on the technician field means the user may not take the request,
					// so the raw field error is replaced with a localized unauthorised message.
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
		// The reply is threaded under the message that carried the pick-up button.
		return postObj.put("action", "replyActivity").put("type", "message").put("replyToId", replyToId).put("text", message);
	}

	private JSONObject handleApprovalAction(JSONObject data, Long userID, boolean isApproved, String replyToId) throws Exception {
		String comment = data.optString("comment");
		String entity = data.getString("entity");
		SDResourceBundle bnd = new SDResourceBundle(userID);
		JSONObject responseObj = new JSONObject();
		JSONObject returnObj = new JSONObject();
		// Both thread-local values are captured before any change so the finally block can put
		// them back. The thread may be reused after this call, so a leftover portal or validation
		// flag would affect later work.
		Long prevPortalID = MDHThreadLocal.getHelpdesk();
		Boolean prevSkipUser = MDHThreadLocal.skipUserValidation();
		try {
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(data.getLong("entityID")));
			MDHThreadLocal.setHelpdeskId(rangePortalId);
			if ("request".equals(entity)) {
				// Skipping user validation is switched on only for service requests; the change,
				// custom module and purchase request branches run with the caller's setting.
				MDHThreadLocal.setUserSkipValidation(true);
				if (comment.isEmpty()) {
					boolean mandateComment = false;
					String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
					// Approving needs a comment only when comments are mandated for "all" actions.
					// Rejecting needs one when the setting is "reject" or "all", so rejection is
					// checked against a wider rule.
					if (isApproved) {
						mandateComment = ServiceDeskUtil.getInstance().isMandateApprovalComments() && actionForMandateComments.equals("all");
					} else {
						mandateComment = ServiceDeskUtil.getInstance().isMandateApprovalComments() && (actionForMandateComments.equals("reject") || actionForMandateComments.equals("all"));
					}
					if (mandateComment) {
						returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
						return returnObj;
					}
					// An empty comment that is not mandatory is sent as "-" instead of an empty
					// string. The purchase request branch does not do this and passes the comment
					// as it came.
					comment = "-";
				}
				responseObj = ApprovalUtil.getInstance().requestApprovalAction(isApproved, comment, Long.valueOf(data.getLong("entityID")), Long.valueOf(data.getLong("approvalLevel")), Long.valueOf(data.getLong("approvalID")), userID);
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
					// For changes and custom modules a rejection always requires a comment. An
					// approval requires one only when the change setting reads "true" in any
					// letter case.
					if (isApproved) {
						mandateComment = changeMandateApprovalComments;
					} else{
						mandateComment = true;
					}
					if (mandateComment) {
						returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
						return returnObj;
					}
					comment = "-";
				}
				// The path ends in approve or reject, for example "<entity
				// path>/12/approval_levels/2/approvals/approve". The approval ID is passed
				// separately as the record ID rather than placed in the path.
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
						// The card is deleted only after the API reports success, so a failed
						// action leaves the buttons in place for another try.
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
						executeTeamsAction("deleteActivity", this.serviceID, userID, new JSONObject().put("activityID", replyToId));
						JSONObject messageObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
						returnObj.put("action", "sendActivity").put("type", "message").put("text", messageObj.getString("message"));
					}
				}
				return returnObj;
			}
			if ("purchase_request".equalsIgnoreCase(entity)) {
				boolean isCommentMandatory = isApprovalCommentMandatroy(isApproved);
				if (!isCommentMandatory || (comment != null && !comment.trim().isEmpty())) {
					JSONObject input_data = new JSONObject().put("approval", new JSONObject().put("comments", comment));
					String action = isApproved ? "approve" : "reject";
					// Unlike the change path, the approval ID appears in this path, for example
					// "/purchase_requests/12/approval_levels/2/approvals/7/reject".
					String approveUrl = "/purchase_requests/" + data.getLong("entityID") + "/approval_levels/" + data.getLong("approvalLevel") + "/approvals/" + data.getLong("approvalID") + "/" + action;
					APIRequest req = SDPAPIUtil.invokeConvenienceOperation("pr_approval", Long.valueOf(data.getLong("approvalID")), approveUrl, EntityOperation.UPDATE, input_data, userID, action, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
					responseObj = req.er.getResultJSON(EntityOperation.UPDATE);
					if (responseObj.has("response_status")) {
						// The original approval card is deleted whenever a response status comes
						// back, even on failure. The change branch deletes it only on success or
						// when messages are present.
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
			// The previous portal and validation flag are restored on every exit path, including
			// the early returns and a swallowed exception.
			MDHThreadLocal.setHelpdeskId(prevPortalID);
			MDHThreadLocal.setUserSkipValidation(prevSkipUser);
		}
		// An unknown entity type or a swallowed exception ends here with an empty object, or with
		// whatever had already been put into it.
		return returnObj;
	}

	public JSONObject getZiaCommandsMessageObject(JSONArray ziaCommands, Long userID) throws Exception {
		JSONArray itemArray = new JSONArray();
		new SDResourceBundle(userID);
		// An empty list gets a plain text reply instead of an empty card.
		if (ziaCommands.isEmpty()) {
			return new JSONObject().put("type", "message").put("text", "No Zia commands available.").put("action", "sendActivity");
		}
		itemArray.put(constructRichTextBlock(new JSONArray().put(constructTextRun("Zia Commands:", "bolder"))));
		int length = ziaCommands.length();
		for (int i = 0; i < length; i++) {
			JSONObject commandObj = ziaCommands.getJSONObject(i);
			String command = commandObj.getString("sentence");
			JSONArray inlineArray = new JSONArray();
			// Numbering starts at 1 for display, while the index into the array starts at 0.
			inlineArray.put(constructTextRun((i + 1) + ". "));
			// Clicking a command submits its exact sentence text, as if the user had typed it.
			inlineArray.put(constructTextRun(command, "bolder",
					constructAction("Action.Submit", command, "default", new JSONObject().put("command", command))));
			itemArray.put(constructRichTextBlock(inlineArray));
		}
		JSONObject helpCard = constructAdaptiveCard(itemArray, new JSONArray());
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(helpCard)).put("action", "sendActivity");
	}

	public JSONObject constructSuggestedActionsObject(Long userID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(userID);
		JSONArray headerItems = new JSONArray();
		headerItems.put(constructTextBlock("Large", "Bolder", "\ud83d\udc4b " + bnd.getString("common.hello") + " " + ServiceDeskUtil.getInstance().getUserName(userID), Boolean.valueOf(false)));
		JSONArray body = new JSONArray();
		body.put(constructContainer(headerItems));
		// The "action" value in each tile's data is what the submit sends back when the tile is
		// clicked.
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
		// Each tile goes in its own column with "stretch" width, so the four tiles share the row
		// equally.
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
	 * Icon, title and description are stacked and centered. Only the description wraps, so long
	 * titles stay on one line.
	 */
	private JSONObject constructTile(String icon, String title, String description, String style, JSONObject actionData) throws Exception {
		JSONObject tile = new JSONObject();
		tile.put("type", "Container");
		tile.put("style", style);
		// With bleed on, the tile's style background extends to the edges of its parent.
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

		// A selectAction on the container makes the whole tile clickable, not just one button.
		JSONObject selectAction = new JSONObject();
		selectAction.put("type", "Action.Submit");
		selectAction.put("data", actionData);
		tile.put("selectAction", selectAction);
		return tile;
	}

	public JSONObject getHelpMessageObject(JSONArray commands, Long userID) throws Exception {
		JSONArray itemArray = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// When no commands are enabled, the user gets a localized "all disabled" notice instead of
		// a card.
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
			// The revoke command is shown in bold but given no submit action, so it cannot be
			// triggered by a single click.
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
		// Technicians are turned away here; only non-technician users can start a chat.
		if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.user.error")).put("action", "sendActivity");
		}
		JSONObject listInfo = new JSONObject();
		listInfo.put("start_index", 1);
		// Only the first 100 support groups are fetched, sorted by name, so any groups past that
		// are not offered.
		listInfo.put("row_count", 100);
		listInfo.put("sort_field", "name");
		listInfo.put("sort_order", "asc");
		APIResult apiResult = SDPAPIUtil.invokeListAPICall("support_group", listInfo, "chats/group", null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
		JSONArray supportGroupArray = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("group");
		JSONArray itemArray = new JSONArray();
		itemArray.put(constructTextBlock("large", "bolder", bnd.getString("common.chat.start"), Boolean.valueOf(true)));
		JSONArray choiceArray = new JSONArray();
		for (int i = 0; i < supportGroupArray.length(); i++) {
			JSONObject supportGroup = supportGroupArray.getJSONObject(i);
			// The group ID is turned into a string because choice values in an Adaptive Card are
			// strings.
			JSONObject choiceObj = new JSONObject().put("title", supportGroup.getString("name")).put("value", String.valueOf(supportGroup.getLong("id")));
			choiceArray.put(choiceObj);
		}
		itemArray.put(constructChoiceSet("supportGroup", bnd.getString("common.select.group"), choiceArray));
		JSONArray actionArray = new JSONArray();
		actionArray.put(constructAction("Action.Submit", bnd.getString("common.chat.start"), "positive", new JSONObject().put("action", "startChat")));
		JSONObject chatCard = constructAdaptiveCard(itemArray, actionArray);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(chatCard)).put("action", "sendActivity");
	}
}
