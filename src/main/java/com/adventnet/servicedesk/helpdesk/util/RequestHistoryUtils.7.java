package com.adventnet.servicedesk.helpdesk.util;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.MissingResourceException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns stored workflow history JSON into localized field and value pairs for the history and
 * archive history pages.
 */
public class RequestHistoryUtils {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestHistoryUtils.class.getSimpleName());

	/**
	 * True only when the text parses as a JSON object; JSON array text also returns false.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Maps an operation to a resource bundle key, not to the resolved text.
	 */
	private String getWorkFlowOperationDisplayName(String operation) {
		switch (operation) {
			case "WORKFLOW_CUSTOM_MENU":
				return "common.custom.menu";
			case "WORKFLOW_NEGATE":
				return "request.history.operationdenied";
			case "WORKFLOW_EXTERNAL_ACTION":
				return "external.action";
			case "WORKFLOW_E_MAIL_NOTIFICATION":
				return "sdp.admin.security.settings.email.notification";
			case "WORKFLOW_SMS_NOTIFICATION":
				return "notification.sms.action";
			case "WORKFLOW_TIMER_ACTION":
				return "timer.action";
			case "WORKFLOW_APPLIED_BUSINESS_RULE":
				return "sdp.requests.history.rule.applied";
			case "WORKFLOW_APPLIED_CUSTOM_TRIGGER":
				return "request.applied.ct";
			case "WORKFLOW_APPLIED_FLOW_BUILDER":
				return "workflow.associated";
			case "WORKFLOW_DISSOCIATED_FLOW_BUILDER":
				return "workflow.dissociated";
			case "WORKFLOW_RESUMED_FLOW_BUILDER":
				return "workflow.resumed";
			case "WORKFLOW_MODIFIED_FLOW_BUILDER":
				return "workflow.modified";
			case "WORKFLOW_WEBHOOK":
				return "common.webhook";
			case "WORKFLOW_AIAGENT_ACTION":
				return "zia.agent";
			case "WORKFLOW_APPROVAL_ACTION" :
				return "sdp.approval.action";
			case "WORKFLOW_SDP_ACTION" :
				return "sdp.action";
			default:
				WF_LOGGER.log("History operation : {0} - display name not found.", operation);
				// Unknown operations pass through as the raw operation name.
				return operation;
		}
	}

	public JSONObject constructArchiveWorkFlowHistory(String operation, Object historyDescription, SDResourceBundle bnd) {
		JSONArray diffArray = new JSONArray();
		populateWorkFlowHistory(operation, historyDescription, bnd, diffArray);

		JSONObject arcHistoryDetails = new JSONObject();
		// OPERATION holds the bundle key as returned, unresolved.
		arcHistoryDetails.put("OPERATION", getWorkFlowOperationDisplayName(operation));
		StringBuilder comments = new StringBuilder();
		for (int i = 0; i < diffArray.length(); i++) {
			try {
				JSONObject detail = diffArray.getJSONObject(i);
				// Entries are joined with an HTML line break, so only the field and value parts
				// are encoded.
				if (i > 0) {
					comments.append("<br>");
				}
				comments.append(XSSEncoder.getInstance().encodeHTML(detail.getString("field")))
						.append(" : ")
						.append(XSSEncoder.getInstance().encodeHTML(detail.getString("current_value")));
			} catch (Exception e) {
				// A failing entry is skipped and the others are still appended.
				WF_LOGGER.logSevere("Exception while constructing workflow history for request archive history details page.", e, true);
			}
		}
		// COMMENTS is left out entirely when there are no entries.
		if (comments.length() > 0) {
			arcHistoryDetails.put("COMMENTS", comments.toString());
		}
		return arcHistoryDetails;
	}

	public String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd) {
		// value_key is resolved through the resource bundle, with value_params as its arguments;
		// without a key, the params are resolved one by one and joined with ", "
		String currentValue = "";
		// With neither value_key nor value_params the value is an empty string.
		if (detailJSON.has("value_key")) {
			if (detailJSON.has("value_params")) {
				try {
					JSONArray params = detailJSON.getJSONArray("value_params");
					ArrayList<String> paramStrArr = new ArrayList<>();
					for (int i = 0; i < params.length(); i++) {
						try {
							// Each param is tried as a bundle key first and otherwise used
							// literally.
							paramStrArr.add(bnd.getString(params.get(i).toString()));
						} catch (MissingResourceException e) {
							paramStrArr.add(params.get(i).toString());
						}
					}

					currentValue = bnd.getString(detailJSON.getString("value_key"), paramStrArr.toArray());
				} catch (MissingResourceException e) {
					// If value_key is missing from the bundle, the raw params array text is shown,
					// for example ["a","b"].
					currentValue = detailJSON.getJSONArray("value_params").toString();
				}
			} else {
				try {
					currentValue = bnd.getString(detailJSON.getString("value_key"));
				} catch (MissingResourceException e) {
					// A missing key is shown as the key itself.
					currentValue = detailJSON.getString("value_key");
				}
			}
		} else if (detailJSON.has("value_params")) {
			Object params = detailJSON.get("value_params");
			if (params instanceof JSONArray) {
				JSONArray values = (JSONArray) params;
				// For example, params ["k1","x"] where k1 resolves to "Open" give "Open, x".
				for (Object val : values) {
					if(!currentValue.isEmpty()) {
						currentValue += ", ";
					}
					try {
						currentValue += bnd.getString(val.toString());
					} catch (MissingResourceException e) {
						currentValue += val.toString();
					}
				}
			} else {
				// A non-array value_params is shown as its string form.
				currentValue = params.toString();
			}
		}
		return currentValue;
	}

	public void populateWorkFlowHistory(String operation, Object historyDescription, SDResourceBundle bnd,
			JSONArray diffArray) {
		// historyDescription must not be null; its toString() is called before any exception
		// handling.
		if (isJSONValid(historyDescription.toString())) {
			try {
				JSONObject historyJSON = new JSONObject(historyDescription.toString());
				if (historyJSON.has("details")) {
					JSONArray detailsArr = historyJSON.getJSONArray("details");
					for (Object detail : detailsArr) {
						new JSONObject();
						// Each detail must be a JSON object. Any exception here, a cast failure or
						// a missing bundle key for field, ends the loop at the outer catch.
						// Entries already put in diffArray stay.
						JSONObject detailJSON = (JSONObject) detail;
						JSONObject displayObj = new JSONObject();
						displayObj.put("field", bnd.getString(detailJSON.getString("field")));
						String currentValue = getDisplayValueFromHistoryJSON(detailJSON, bnd);
						displayObj.put("current_value", currentValue);
						if (detailJSON.has("filter_entity")) {
							displayObj.put("filter_entity", bnd.getString(detailJSON.getString("filter_entity")));
						} else {
							// no filter entity given: derive it from the operation
							String filterEntityStr = "";
							switch (operation) {
								case "WORKFLOW_CUSTOM_MENU":
									filterEntityStr = bnd.getString("common.custom.menu");
									break;
								case "WORKFLOW_NEGATE":
									filterEntityStr = bnd.getString("request.history.operationdenied");
									break;
								case "WORKFLOW_EXTERNAL_ACTION":
									filterEntityStr = bnd.getString("external.action");
									break;
								case "WORKFLOW_E_MAIL_NOTIFICATION":
									filterEntityStr = bnd.getString("sdp.admin.security.settings.email.notification");
									break;
								case "WORKFLOW_SMS_NOTIFICATION":
									filterEntityStr = bnd.getString("notification.sms.action");
									break;
								case "WORKFLOW_WEBHOOK":
									filterEntityStr = bnd.getString("common.webhook");
									break;
								case "WORKFLOW_TIMER_ACTION":
									filterEntityStr = bnd.getString("timer.action");
									break;
								case "WORKFLOW_SDP_ACTION":
									filterEntityStr = bnd.getString("sdp.action");
									break;
								case "WORKFLOW_MODIFIED_FLOW_BUILDER":
									filterEntityStr = bnd.getString("common.workflow.label");
									break;
								default:
									break;
							}
							// Operations not listed get an empty filter_entity.
							displayObj.put("filter_entity", filterEntityStr);
						}
						diffArray.put(displayObj);
					}
				} else {
					WF_LOGGER.logSevere("Given description for workflow history does not have HISTORY_DETAILS");
				}
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception while constructing workflow history for request history details page.", e, true);
			}
		} else {
			WF_LOGGER.logSevere("Given description for workflow history is not a proper JSON");
		}
	}
}
