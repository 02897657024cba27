/*
 * Serves a read of one request's details: it resolves the request id, falling back to a parent id
 * when the id is not a work order. It then decides access either through an approval check or
 * through the user's permission on the work order. Finally it fetches the details JSON and records
 * an operation status, output and a user audit entry on the shared apiForm. All results and errors
 * are written into apiForm rather than returned, so performOperation always returns null.
 * getMessageForStatusCode turns the first warning message into a message key or text.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.request;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class RequestDetailsAPIExecutor extends SDPAPIV2ModuleExecutor {
	private static Logger logger = Logger.getLogger(RequestDetailsAPIExecutor.class.getName());

	public RequestDetailsAPIExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		try { 
			apiForm.getApiInputString();
			// Pagination INFO
			apiForm.setListInfoRequired(false);
			String entity = apiForm.getEntity();
			Long woID = apiForm.getParentEntityID();
			JSONObject detailsJson = new JSONObject();
			DataObject woDO = null;
			Long userId = ServiceDeskUtil.getInstance().getUserId();
	
			// Only a failure whose message contains "NO WORKORDER WITH ID" is retried with the
			// parent id from ConversationUtil. woID is then reassigned, so the access check, the
			// details and the audit all use the parent id. Any other failure becomes an internal
			// error.
			try {
				woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
			} catch (Exception ex) {
				if (ex.getMessage() != null && ex.getMessage().contains("NO WORKORDER WITH ID")) {
					Long parentWoId = ConversationUtil.getInstance().getParentWoId(woID);
					if (parentWoId == null) {
						logger.log(Level.SEVERE, "Invalid request id");
						throw messageUtil.constructSDException("sdp.request.invalidrequestid.error");
					}
					woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(parentWoId);
					woID = parentWoId;
				} else {
					ex.printStackTrace();
					throw messageUtil.constructSDException("sdp.api.internalerror");
				}
			}
			Long approvalId = null;
			String approvalKey = null;
			// Approval inputs are read only when an HTTP request is present. approvalKey is taken
			// only when there is no user id, from the JSON body first and from the APPROVAL_KEY
			// request parameter otherwise.
			if (apiForm.getHttpRequest() != null) {
				JSONObject inputData = apiForm.getAPIInputData();
				if (inputData != null) {
					if (!inputData.isNull("approvalId") ) {
						 approvalId = inputData.optLong("approvalId");
					}
					if (userId == null) {
						if (!inputData.isNull("approvalKey")) {
							approvalKey = inputData.optString("approvalKey");
						} else {
							approvalKey = apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
						}
					}
	
				}
			}
			boolean requestAccess = false, fromApproval = false;
				// When either approval input is set, approval validation decides access and
				// fromApproval makes the details build in approval mode. Otherwise a logged-in
				// user is checked against the work order's permissions. With no approval input and
				// no user, requestAccess stays false and the call fails with an auth error.
				if (approvalId != null || approvalKey != null) {
					HashMap<String, Object> validationResult = ApprovalUtil.getInstance()
							.validateRequestApproval(approvalId, woID, userId, approvalKey);
					Integer errorCode = (Integer) validationResult.get("errorcode");
					// The listed error codes are treated as no error, so those outcomes still
					// grant access. Any other non-null code denies it.
					if (errorCode != null && (errorCode.equals(60005) || errorCode.equals(60004)
							|| errorCode.equals(60003) || errorCode.equals(70003))) {
						errorCode = null;
					}
					requestAccess = errorCode == null ? true : false;
					fromApproval = true;
				} else if ( userId != null ) {
					requestAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, woDO, null);
				}
				if (!requestAccess) {
					throw messageUtil.constructSDException("sdp.common.operation.autherror");
				}
			detailsJson = WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(apiForm.getHttpRequest(), woID, woDO,
					apiForm, fromApproval);
			// getJSONObject throws if response_status is absent, and that lands in the outer catch
			// as an unknown error.
			JSONObject responseStatusJson = detailsJson.getJSONObject("response_status");
			String status = responseStatusJson.get("status").toString();
			if ("failed".equals(status)) {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.unknown.error"));
				logger.log(Level.SEVERE, "RequestAPI::getRequestDetails :Error Occured {0}", detailsJson);
			} else if ("warning".equals(status)) {
				// For a warning, only the first message is used. Its fields array becomes the info
				// fields, and its status code picks the message text.
				JSONArray messages = responseStatusJson.optJSONArray("messages");
				JSONObject message = messages != null ? messages.optJSONObject(0) : null;
				JSONArray infoFields = message != null ? message.optJSONArray("fields") : null;
				String[] apiInfoFields = infoFields != null ? infoFields.toList()
						.toArray(new String[infoFields.length()]) : null;
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("warning",
						getMessageForStatusCode(message), null, null, apiInfoFields));
			} else {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
			}
			logger.log(Level.FINE, "detailsJSON :: " + detailsJson);
			// response_status is removed so that only detail fields are output. If nothing
			// remains, no output is added and no audit entry is written.
			detailsJson.remove("response_status");
			if (detailsJson.length() > 0) {
				final String titleStr = (String) woDO.getFirstRow("WorkOrder").get("TITLE");
				JSONObject userAudit = new JSONObject();
				userAudit.put("action", "get");
				userAudit.put("module", "request");
				userAudit.put("module_id", woID);
				userAudit.put("name", titleStr);
				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
				apiForm.addOutput(entity, detailsJson);
			}
		} catch (Exception e) {
			// A ServiceDeskException carries its own status message form, which covers the invalid
			// id and auth errors thrown above. Any other exception is reported as an unknown
			// error.
			if (e instanceof ServiceDeskException) {
				apiForm.addOperationStatus("0", ((ServiceDeskException) e).getStatusMessageForm());
			} else {
				e.printStackTrace();
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.unknown.error"));
			}
		}
		return null;
	}

	/**
	 * Returns the mapped key when status_code is in the table, so 21004 gives "apicodes.21004".
	 * Otherwise it returns the message's own text, and "sdp.api.unknown.error" only when message
	 * is null. getLong and getString throw if a non-null message lacks those keys.
	 */
	public String getMessageForStatusCode(JSONObject message) {
		final Long status_code = message != null ? message.getLong("status_code") : null;
		final String messageString = message != null ? message.getString("message") : null;
		final Map<String, String> statusVsMessage = new HashMap<>();
		statusVsMessage.put("21004", "apicodes.21004");
		if (status_code != null && statusVsMessage.containsKey(Long.toString(status_code))) {
			return statusVsMessage.get(Long.toString(status_code));
		} else if (messageString != null) {
			return messageString;
		}
		return "sdp.api.unknown.error";
	}

	@Override
	public String[] getDefaultFields() throws Exception {
		return WorkOrderAPIUtil.DEFAULTFIELDS;
	}

	@Override
	public HashMap<String, Object> getFieldTypeMap() throws Exception {
		return new HashMap<String, Object>();
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "request_detail";
	}

	@Override
	public Boolean isValidationNeeded() throws Exception {
		return Boolean.FALSE;
	}
}
