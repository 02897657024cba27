package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHistoryUtils
{
	private static Logger logger = Logger.getLogger(RequestHistoryUtils.class.getName());

	/**
	 * Decides whether a history row is visible to the logged-in user; returns true unless one of
	 * the rules below hides it.
	 */
	protected boolean isTechnician(SDResourceBundle bnd,Row row)throws Exception
	{

		//Role of the logged in user; entries restricted to technicians are hidden from other user types.
		String sdUserType = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserType();
		//Operations whose history entries are shown only to technicians.

		String operation = (String) row.get("OPERATION");
		JSONObject operations = new JSONObject();
		operations.put("EDITORCHANGED", "1");
		operations.put("SLA", "1");
		operations.put("SOLUTIONASSOCIATION", "1");
		operations.put("SOLUTIONDISSOCIATION", "1");
		operations.put("UPDATE_SOLUTIONASSOCIATION", "1");
		operations.put("NOTESDELETED", "1");
		operations.put("NOTESUPDATE", "1");
		operations.put("NOTESCREATED", "1");
		operations.put("NOTES_ATT_ADD", "1");
		operations.put("NOTES_ATT_DELETE", "1");
		operations.put("UPDATE_CONVTYPE", "1");
		operations.put("UPDATE_NOTIFYTYPE", "1");
		operations.put("ACTION", "1");
		operations.put("ACTION RESULT", "1");
		operations.put("APPLIED_BUSINESS_RULE", "1");
		operations.put("custom_function", "1");
		operations.put("FCR", "1");
		operations.put("STOPTIMER", "1");
		operations.put("STARTTIMER", "1");
		operations.put("MERGEWITH", "1");
		operations.put("LINKREQUEST", "1");
		operations.put("LINKREQUESTTO", "1");
		operations.put("LINKREQUESTFROM", "1");
		operations.put("DELINKREQUESTTO", "1");
		operations.put("DELINKREQUESTFROM", "1");
		operations.put("DELINKREQUEST", "1");
		operations.put("ADDREQUESTDEPENDENCY", "1");
		operations.put("DELETEREQUESTDEPENDENCY", "1");
		operations.put("UPDATE_requestworklog", "1");
		operations.put("DELETE_requestworklog", "1");
		operations.put("DELETE_checklist", "1");
		operations.put("ADD_checklist", "1");
		operations.put("UPDATE_checklist", "1");
		operations.put("DELETE_checklist_item", "1");
		operations.put("UPDATE_checklist_item", "1");
		operations.put("ADD_requestworklog", "1");
		operations.put("ADD_requestResponse", "1");
		operations.put("FR_SLA", "1");
		operations.put("ShareRequest","1");
		operations.put("SCRIPT","1");
		operations.put("life_cycle","1");
		operations.put("LIFE_CYCLE_FAILURE","1");
		operations.put("TAG_ADDED","1");
		operations.put("TAG_REMOVED","1");
		operations.put("OLA_VIOLATION","1");
		operations.put("SMS_NOTIFICATION_RESULT", "1");
		operations.put("EMAIL_NOTIFICATION_RESULT", "1");
		operations.put("NOTIFICATION_ACTION_RESULT", "1");

		//Below are operations related to Approvals
		JSONObject ApprovalOperations = new JSONObject();
		ApprovalOperations.put("ADDREQAPPROVAL", "1");
		ApprovalOperations.put("REQAPPROVAL", "1");
		ApprovalOperations.put("REQAPPROVALERROR", "1");
		ApprovalOperations.put("ApprovalReminder", "1");
		ApprovalOperations.put("ApprovalClarificationReminder", "1");
		ApprovalOperations.put("Approve", "1");
		ApprovalOperations.put("Reject", "1");
		ApprovalOperations.put("RESENDAPPROVAL", "1");
		ApprovalOperations.put("DELETEAPPROVAL", "1");

		//Below are operations related to Approvals (Requesters may be allowed to view based on config)
		ArrayList<String> approvalClarifOperations = new ArrayList<String>();
		approvalClarifOperations.add("ADD_CLARIFICATION");
		approvalClarifOperations.add("UPDATE_CLARIFICATION");
		approvalClarifOperations.add("ADD_REPLY");
		approvalClarifOperations.add("UPDATE_REPLY");
		approvalClarifOperations.add("MARK_AS_RESOLVED");
		approvalClarifOperations.add("MARK_AS_PENDING");
		
		//Below are the request fields which will be removed from requester history
		JSONObject fields = new JSONObject();
		fields.put(bnd.getString("sdp.request.closurecode"), "1");
		fields.put(bnd.getString("sdp.request.closurecomments"), "1");
		fields.put(bnd.getString("request.fcr"), "1");
		fields.put(bnd.getString("sdp.inventory.workstation.scan.note"), "1");

		//Below are operations related to Requesters (Requesters may be allowed to view based on config)
		JSONObject taskOperations = new JSONObject();
		taskOperations.put("ADD_requesttask", "1");
		taskOperations.put("DELETE_requesttask", "1");
		
		if(!sdUserType.equals("Technician"))
		{
			// Field-update rows are matched on localized labels, so a match depends on the
			// bundle's locale.
			if((operations.has(operation)) ||(fields.has(operation)) || operation.startsWith("WORKFLOW_"))
			{
				return false;
			}
		}
		// Approval entries are hidden from non-technicians unless the approval tab setting is
		// "true", in any case.
		if(ApprovalOperations.has(operation) && !sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())){
			return false;
		}
		else if(approvalClarifOperations.contains(operation) && "Requester".equals(sdUserType) && !ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(WorkOrderUtil.getInstance().getWorkOrderRequesterID(row.getLong("WORKORDERID"))) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab")){
			return false;
		}

		else if(!operation.equals("REQ_CONVER") && !operation.startsWith("ZIA_REOPEN"))
		{
			if(taskOperations.has(operation) )
			{
				if(!sdUserType.equals("Technician"))
				{
					// Returns at once, so for non-technicians the task-scope answer replaces the
					// association-module check further down; technicians fall through to that
					// check.
					return TaskScopeUtils.getInstance().canRequesterViewTasks((Long) row.get("WORKORDERID"));
				}
			}
			else if(operation.contains("_FAILED") && RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_")[0])){
    				return sdUserType.equals("Technician");
    			}
			else if(operation.startsWith("sentiment") && !sdUserType.equals("Technician")){
    				return false; 
    			}
		}
		else
		{
			boolean isPublic = false;
			// DESCRIPTION holds the conversation id here; if the lookup fails, isPublic stays
			// false and non-technicians do not see the row.
			try {
				isPublic = ConversationUtil.getInstance().getConversationType(new Long(row.get("DESCRIPTION").toString()));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Conversation ID not found. Reason may be Conversation is splitted ");
			}
			if(!sdUserType.equals("Technician") && !isPublic)
			{
				return false;
			}
		}

		//Entries of association modules are shown only to technicians
		try
		{
			// The entity name is everything before the last underscore, so "x_y_z" looks up module
			// "x_y".
			if (operation.contains("_")) {
				String entityName = operation.substring(0, operation.lastIndexOf("_"));
				SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
				if (moduleDetail != null && "Association".equals(moduleDetail.getModuleEntityType()) && !("Technician".equals(sdUserType))) {
					return false;
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception while checking if the entity is association in history", ex);
			// A lookup failure hides the row from every user type, technicians included.
			return false;
		}
		return true;
	}


	/**
	 * Builds the text shown for a history row; when no branch matches, the literal string "null"
	 * is returned.
	 */
	private String getHistoryDescription(Row historyRow, SDResourceBundle bnd) throws JSONException {
		String desc = "null";
		String operation = historyRow.get("OPERATION").toString();
		// Chat operations return before DESCRIPTION is read.
		if(operation.equals("CHAT_CONVERSATION")){
			desc = bnd.getString("chat.history.conv_create");
			return desc;
		}
		if(operation.equals("CHAT_CREATE")){
			desc = bnd.getString("chat.history.req_create");
			return desc;
		}
		String description = historyRow.get("DESCRIPTION").toString();
		if ((operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO")|| operation.equals("DELINKREQUESTTO")||operation.equals("DELINKREQUESTFROM")) && description.contains("COMMENTS")) {
			// Keeps only the text after the first "COMMENTS :".
			String comment=(historyRow.get("DESCRIPTION").toString().split("COMMENTS :",2))[1];
			desc=comment;
		}
		else if (operation.equals("REQHOLD") || operation.equals("REQUNHOLD") || "CANCELLED".equals(operation)) {
			desc = description;
		} else if (operation.equals("TECHNICIANMARKING")) {
			// Stored JSON has its quotes HTML-escaped and must be unescaped before parsing.
			JSONObject jsonObject = new JSONObject(description.replaceAll("&quot;", "\""));
			if (jsonObject.has("content")) {
				desc = jsonObject.get("content").toString();
			}
		} else if(operation.equals("SERVICE_TO_INCIDENT")){
    			desc =  description;
    		} else if (operation.contains("_FAILED") && RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_FAILED")[0])) {
			String performedOperation = "";
			try {
				performedOperation = getOperationName(historyRow);
			} catch (Exception e) {
				// On failure the message is still built, with an empty operation name.
				e.printStackTrace();
			}
    			desc = bnd.getString("email.sms.sent", new Object[]{performedOperation});
    		} else if (operation.equals("REOPEN") || operation.equals("COMPLETED") || operation.equals("RESOLVED")) {
			if (description != null && !description.equals("")) {
				// Some stored descriptions are resource keys and are translated here; other text
				// is shown as stored.
				if(operation.equals("RESOLVED") && description.trim().equals("sdp.tasks.parentrequest.closedescription")){
					description = bnd.getString("sdp.tasks.parentrequest.closedescription");
				}
				else if(operation.equals("RESOLVED") && description.trim().equals("all.associated.checklists.verified")){
					description = bnd.getString("all.associated.checklists.verified");
				}
		    		desc = description;
			}
		} else if(operation.equals("ONHOLDSCHEDULE")) {
    			JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
    			if(!jsonObject.isNull("REASON")) desc = (String) jsonObject.get("REASON");
    		}else if(operation.equals("CLOSE")) {
			// An empty description or the parent-request key both show the localized
			// parent-request close text.
			if(description != null && !"".equals(description.trim()) && !(description.trim().equals("sdp.tasks.parentrequest.closedescription"))){
				// Compared untrimmed, unlike the checks just above.
				if("all.associated.checklists.verified".equals(description)) {
    					desc = bnd.getString("all.associated.checklists.verified");
    				} else {
			desc = description;
    				}
			}else{
				desc = bnd.getString("sdp.tasks.parentrequest.closedescription");
			}
		}
		else if (operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
		    	desc = description;
		}
		else if (operation.equals("UPDATE") && description != null) {
			desc = description;
		}
		else if (operation.equals("SCRIPT") && description != null) {
			JSONObject scriptHistoryJSON = new JSONObject((String) historyRow.get("DESCRIPTION"));
			// optString gives "" when MESSAGE is absent.
			desc = scriptHistoryJSON.optString("MESSAGE");
			try {
				// MESSAGE is tried as a resource key; if it is not one, the raw message is kept.
				desc = bnd.getString(desc);
			} catch (MissingResourceException e) {
				logger.log(Level.SEVERE, "Given description is not a resource property key");
			}
		}
		else if (operation.equals("ATT_DELETE") && description != null) {
			desc = description;
		}
		else if (operation.equals("ATT_ADD") && description != null) {
			desc = description;
		}
		else if("RECOMMEND_TEMPLATE".equals(operation)){
    			desc = "";
    		}
		else if("ADD_requesttask".equals(operation)){
    			// Returned as stored, skipping the shared return below.
    			return description;
		}
		else if ("CREATED_BY_PARSER".equals(operation)) {
			// EMAILCOMMAND rows name the mail parser; any other value names the Zia parser.
			desc = bnd.getString("zia.request.history.create", new String[]{bnd.getString("EMAILCOMMAND".equalsIgnoreCase(description) ? "sdp.admin.email.mailparser.tooltip" : "zia.parser")});
		}
		return desc;
	}

}
