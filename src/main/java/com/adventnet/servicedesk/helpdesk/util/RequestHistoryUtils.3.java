package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import org.json.JSONObject;

/**
 * Turns rows from request history into localized operation labels.
 */
public class RequestHistoryUtils {

	// Maps a request history operation code to its display resource key and returns the localized text.
	public String getOperationName(Row row) throws Exception {
		// Display text is resolved through a bundle built for the current user's id, so the same
		// row can yield different text for different users.
		SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// OPERATION must be a non-null String. A null value throws at the first equals call below.
		String operation = (String)row.get("OPERATION"); 
		// Any branch that sets no key leaves this initial value, and it is still passed to
		// getString at the end.
		String dispOpn = "";//NO I18N 
		if(operation.equals("CREATE") || operation.equals("CREATED_BY_PARSER")) {//NO I18N
			dispOpn = "sdp.requests.history.created";//NO I18N
		}
		else if(operation.equals("IMPORT_CREATE")) {
			dispOpn = "requests.import.history.created";//NO I18N
		}
		else if (operation.equals("CHAT_CONVERSATION") || operation.equals("CHAT_CREATE")) {
			dispOpn = "sdp.dc.dcmenu.tools.chat";//NO I18N
		} else if(operation.equals("NOTESCREATED")) {//NO I18N
			dispOpn = "common.notescreated";//NO I18N
		} else if(operation.equals("NOTESDELETED")) {//NO I18N
			dispOpn = "common.notesdeleted";//NO I18N
		} else if(operation.equals("NOTESUPDATE")) {//NO I18N
			dispOpn = "common.notesupdate";//NO I18N
		}
		else if(operation.equals("DELETE")){//NO I18N
			dispOpn = "sdp.itil.propview.deleted";//NO I18N
		}
		else if(operation.equals("REOPEN") || operation.startsWith("ZIA_REOPEN_VALID")) {//NO I18N
			dispOpn = "sdp.reports.request.reopenstatus";//NO I18N
		}
		else if(operation.startsWith("ZIA_REOPEN_NOISE") || operation.startsWith("ZIA_REOPEN_UNKNOWN") || operation.startsWith("ZIA_REOPEN_NONEWTICKET")){//NO I18N
			dispOpn = "zia.reopen.history";//NO I18N
		}
		else if(operation.equals("UPDATE") || operation.equals("SERVICE_TO_INCIDENT") || operation.equals("ASSIGN") || operation.equals("DISSOCIATED") || operation.equals("EDITORCHANGED") || operation.startsWith("ZIA_SUGGESTION") || operation.equals("UPDATE_OVER_MISSED_FILE")) {//NO I18N
			dispOpn = "sdp.requests.history.updated";//NO I18N
		}
		else if(operation.equals("CHANGE_ASSOCIATED")) {//NO I18N
			dispOpn = "sdp.requests.history.change.association.added.operation";//NO I18N
		}
		else if(operation.equals("CHANGE_DISSOCIATED")) {//NO I18N
			dispOpn = "sdp.requests.history.change.association.deleted.operation";//NO I18N
		}
		else if(operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
			dispOpn = "request.conversationtypechanged";//NO I18N
		}
		else if(operation.equals("INTERMEDIATE_UPDATE")) {//NO I18N
			dispOpn = "sdp.requests.history.updated.intermediate";//NO I18N
		} 
		else if(operation.equals("CLOSE")) {//NO I18N
			dispOpn = "sdp.requests.history.closed";//NO I18N
		}
		else if(operation.equals("CANCELLED")) {//NO I18N
			dispOpn = "sdp.status.cancelled";//NO I18N
		}
		else if(operation.equals("REQUESTING_CANCEL")) {//NO I18N
			dispOpn = "sdp.requesting.cancel" ;
		}
		else if(operation.equals("REQUESTING_REVOKE_CANCEL")) {//NO I18N
			dispOpn = "sdp.revoke.cancel" ;
		}
		else if(operation.equals("RESOLVED")) {//NO I18N
			dispOpn = "sdp.requests.common.resolved";//NO I18N
		}
		else if(operation.equals("COMPLETED")) {//NO I18N
			dispOpn = "sdp.requests.history.completed";//NO I18N
		}
		else if(operation.equals("COPY")) {//NO I18N
			dispOpn = "sdp.requests.history.copied";//NO I18N
		}
		else if(operation.equals("ACTION")) {//NO I18N
			dispOpn = "common.action";//NO I18N
		} 
		else if(operation.equals("ACTION RESULT")) {//NO I18N
			dispOpn = "request.action_result";//NO I18N
		} 
		else if(operation.equals("FCR")) {//NO I18N
			dispOpn = "request.fcr";//NO I18N
		} 
		else if(operation.equals("RESOLUTION ADD")) {//NO I18N
			dispOpn = "sdp.requests.history.resolutionadded";//NO I18N
		} 
		else if(operation.equals("RESOLUTION UPDATE")) {//NO I18N
			dispOpn = "sdp.requests.history.resolutionupdated";//NO I18N
		} 
		else if(operation.equals("REPLY")) {//NO I18N
			dispOpn = "sdp.requests.common.reply";//NO I18N
		} 
		else if(operation.equals("RESEND")) {//NO I18N
			dispOpn = "sdp.requests.resend";//NO I18N
		}
		else if(operation.equals("FORWARD")) {//NO I18N
			dispOpn = "sdp.common.navigation.forward";//NO I18N
		}
		else if(operation.equals("REQAPPROVALERROR")) {//NO I18N
			dispOpn = "sdp.request.approval.submission";//NO I18N
		}
		else if(operation.equals("REQAPPROVAL")) {//NO I18N
			dispOpn = "sdp.approvals.initiated";//NO I18N
		}
		else if(operation.equals("ADDREQAPPROVAL")) {//NO I18N
			dispOpn = "sdp.approvals.added";//NO I18N		
		}
		else if(operation.equals("ApprovalReminder")) {//NO I18N
			dispOpn = "sdp.approval.reminder.request.history";//NO I18N	
		}
		else if(operation.equals("ApprovalClarificationReminder")) {//NO I18N
			dispOpn = "sdp.approval.clarification.reminder.request.history";//NO I18N	
		}
		else if(operation.equals("Approve")) {//NO I18N
			dispOpn = "approval.approved"; //NO I18N			
		}
		else if(operation.equals("Reject")) {//NO I18N
			dispOpn = "common.approvalreject";//NO I18N		
		}
		else if(operation.equals("RESENDAPPROVAL")) {//NO I18N
			dispOpn = "sdp.approvals.reinitiated";//NO I18N		
		}
		else if(operation.equals("DELETEAPPROVAL")) {//NO I18N
			dispOpn = "sdp.request.approval.deleteapproval";//NO I18N		
		}
		else if(operation.equals("SKIP_APPROVAL_STAGE") || operation.equals("SKIP_APPROVAL_LEVEL")) {//NO I18N
			dispOpn = "approval.stage.skip";//NO I18N		
		}
		else if(operation.equals("STOPTIMER")) {//NO I18N
			dispOpn = "sdp.request.approval.stoptimer";//NO I18N		
		}
		else if(operation.equals("STARTTIMER")) {//NO I18N
			dispOpn = "sdp.request.approval.starttimer";//NO I18N		
		}
		else if(operation.equals("REQHOLD")) {//NO I18N
			dispOpn = "sdp.requests.common.timerstopped";//NO I18N
		}
		else if(operation.equals("REQUNHOLD")) {//NO I18N
			dispOpn = "sdp.requests.common.timerstarted";//NO I18N
		}
		else if(operation.equals("SPLIT")) {
			dispOpn = "sdp.requests.history.split";//NO I18N
		}
		else if(operation.equals("SPLITTEDFROM")) {
			dispOpn = "sdp.requests.history.split";//NO I18N
		}
		else if(operation.equals("MERGEWITH") || operation.equals("MERGE")) {//NO I18N
			dispOpn = "sdp.requests.history.merged";//NO I18N
		}
		else if(operation.equals("RESTORE")) {//NO I18N
			dispOpn = "sdp.requests.history.restored";//NO I18N
		}
		else if(operation.equals("ONHOLDSCHEDULE")) {//NO I18N
			dispOpn = "common.statusupdated";//NO I18N
		}
		else if(operation.equalsIgnoreCase("LINKREQUEST") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("LINKREQUESTFROM")) {//NO I18N
			dispOpn = "sdp.requests.view.linked.history";//NO I18N					
		}
		else if(operation.equalsIgnoreCase("DELINKREQUEST") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO")) {//NO I18N
			dispOpn = "sdp.requests.view.delinked.history";//NO I18N
		}		
		else if(operation.equals("ADD RESOURCES")) {//NO I18N			
			dispOpn = "common.add_resources";//NO I18N
		}
		else if(operation.equals("UPDATE RESOURCES")) {//NO I18N			
			dispOpn = "common.update_resources";//NO I18N
		}
		else if(operation.equals("RESOURCES PII DELETED")) {//NO I18N			
			dispOpn = "common.resource.pii.deleted";//NO I18N
		}
		else if(operation.equals("REQUEST PII DELETED")) {//NO I18N			
			dispOpn = "common.request.pii.deleted";//NO I18N
		}
		else if(operation.equals("ONBEHALFOF")) {//NO I18N			
			dispOpn = "sdp.requests.history.createdonbehalfof";//NO I18N
		}
		else if(operation.equals("SIGNOFF")) {//NO I18N
			dispOpn = "sdp.requests.history.signoff";//NO I18N
		}
		else if(operation.equals("ADDREQUESTDEPENDENCY")) {//NO I18N
			dispOpn = "sdp.requests.history.adddependency";//NO I18N
		}
		else if(operation.equals("DELETEREQUESTDEPENDENCY")) {//NO I18N
			dispOpn = "sdp.requests.history.removedependency";//NO I18N
		}
		else if(operation.contains("requestworklog") || operation.contains("requesttask")){
			// A "DELETE" anywhere in the name wins over ADD and UPDATE. For example,
			// "DELETE_requestworklog" gives the worklog delete key.
			if(operation.contains("DELETE")) {
				if(operation.contains("worklog")) {
					dispOpn = "sdp.project.history.taskworklogdelete0";//NO I18N;
				}
				else {
					dispOpn = "sdp.project.history.taskdelete";//NO I18N
				}
			}
			else if("UPDATE_requestworklog".equals(operation)){//NO I18N
					dispOpn="sdp.project.history.taskworklogupdated0";//NO I18N	
			}
			else if(operation.contains("ADD")){
				if(operation.contains("worklog")){
					dispOpn="common.worklogadded";//NO I18N
				}
				else {
					dispOpn="common.taskadded";//NO I18N
				}
			}
			else {
				// Unmatched worklog or task codes are used as the resource key themselves.
				dispOpn = operation;//NO I18N
			}
		} 
		else if (operation.equals("ADD_requestResponse")) {
			dispOpn = "request.respondeddatemarked";//NO I18N
		}	
		else if(operation.equals("FR_SLA")) {//NO I18N
			dispOpn = "sdp.request.firstresponseEscation";//NO I18N
		}
		else if(operation.equals("SLA")) {//NO I18N
			dispOpn = "sdp.request.resolutionEscation";//NO I18N
		}
		else if(operation.equals("ATT_DELETE")) {//NO I18N
			dispOpn = "sdp.solutions.attachments.deletedby";//NO I18N
		}
		else if(operation.equals("ATT_ADD")) {//NO I18N
			dispOpn = "sdp.solutions.attachments.addedby";//NO I18N
		}
		else if(operation.equals("NOTES_ATT_DELETE")) {//NO I18N
			dispOpn = "notes.attachment.deleted";//NO I18N
		}
		else if(operation.equals("NOTES_ATT_ADD")) {//NO I18N
			dispOpn = "notes.attachment.added";//NO I18N
		}
		else if(operation.equals("ASSOCIATE_PO")) {//NO I18N
			dispOpn = "common.poassociated";//NO I18N
		}
		else if(operation.equals("DETACH_PO")) {//NO I18N
			dispOpn = "common.podetached";//NO I18N
		}
		else if(operation.equals("ASSOCIATED_TO_PO")) {//NO I18N
			dispOpn = "common.reqassociated";//NO I18N
		}
		else if(operation.equals("DETACHED_FROM_PO")) {//NO I18N
			dispOpn = "common.reqdetached";//NO I18N
		}
		else if(operation.equals("DELETE_PO")) {//NO I18N
			dispOpn = "common.podelete";//NO I18N
		}
		else if(operation.equals("SLA_VIOLATION")) {//NO I18N
			dispOpn = "request.resolutionslaviolated"; //NO I18N
		}
		else if(operation.equals("FR_SLA_VIOLATION")) {//NO I18N
			dispOpn = "request.firstresponseslaviolated";//NO I18N
		}
		else if(operation.equals("ASSOCIATE_PR")) {//NO I18N
			dispOpn = "common.prassociated";//NO I18N
		}
		else if(operation.equals("ASSOCIATE_SR")) {//NO I18N
			dispOpn = "common.srassociated";//NO I18N
		}
		else if(operation.equals("DETACH_PR")) {//NO I18N
			dispOpn = "common.prdetached";//NO I18N
		}
		else if(operation.equals("DELETE_PR")) {//NO I18N
			dispOpn = "common.prdelete";//NO I18N
		}
		else if(operation.equals("ASSET_ASSOCIATED") || operation.equals("CI_ASSOCIATED")) {//NO I18N
			dispOpn = "common.assetassociated";//NO I18N
		}
		else if(operation.equals("ASSET_DETACHED") || operation.equals("CI_DETACHED")) {//NO I18N
			dispOpn = "common.assetdetached";//NO I18N
		}
		else if(operation.equals("ASSET_SET_TO_NULL") || operation.equals("CI_SET_TO_NULL")) {//NO I18N
			dispOpn = "common.assetdelete";//NO I18N
		}
		else if(operation.equals("CONF_ITEM_ASSOCIATED")) {//NO I18N
			dispOpn = "common.ciassociated";//NO I18N
		}
		else if(operation.equals("CONF_ITEM_DETACHED")) {//NO I18N
			dispOpn = "common.cidetached";//NO I18N
		}
		else if(operation.equals("CONF_ITEM_SET_TO_NULL")) {//NO I18N
			dispOpn = "common.cidelete";//NO I18N
		}
		else if(operation.equals("SPACE_ASSOCIATED")) {//NO I18N
			dispOpn = "common.spaceassociated";//NO I18N
		}
		else if(operation.equals("SPACE_DETACHED")) {//NO I18N
			dispOpn = "common.spacedetached";//NO I18N
		}
		else if(operation.equals("SPACE_SET_TO_NULL")) {//NO I18N
			dispOpn = "common.spacedelete";//NO I18N
		}
		else if(operation.equals("REQ_CONVER")) {//NO I18N
			dispOpn = "sdp.request.history.conversation";//NO I18N
		}
		else if(operation.equals("REQ_CONV_DEL")) {//NO I18N
			dispOpn = "conversations.delete.success";//NO I18N
		}
		else if(operation.equals("ShareRequest")) {//NO I18N
			dispOpn = "request.sharerequest";//NO I18N
		}
		else if(operation.equals("TECHNICIANMARKING")) {//NO I18N
			// DESCRIPTION holds HTML-escaped JSON. "&quot;" is turned back into quotes before
			// parsing. A missing "message" key makes JSONObject.get throw. Any other message
			// leaves dispOpn unset.
			JSONObject jsonObject=new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));//NO I18N 
			if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED")) {//NO I18N 
				dispOpn = "common.worktimerstarted";//NO I18N
			}
			else if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")) {//NO I18N 
				dispOpn = "common.worktimerstopped";//NO I18N
			}
		}
		else if(operation.equals("SOLUTIONASSOCIATION") || operation.equals("SOLUTIONDISSOCIATION") || operation.equals("UPDATE_SOLUTIONASSOCIATION")){//NO I18N
			// DESCRIPTION must be a String of JSON here, since it is cast, not converted.
			JSONObject solutionAssocJson=new JSONObject((String)row.get("DESCRIPTION"));//NO I18N
			// Throws if "solutionID" is missing or is not an Integer. The result is not kept.
			new Long(((Integer)solutionAssocJson.get("solutionID")).intValue());//NO I18N
			// "message" must be a String. Messages not listed below leave dispOpn unset.
			String solutionAssocMsg=(String)solutionAssocJson.get("message");//NO I18N
			if(solutionAssocMsg.equals("SOLUTIONTRIED") || solutionAssocMsg.equals("SOLUTIONAPPLIED") || solutionAssocMsg.equals("SOLUTIONTRIED_AND_COMMENTSADDED")){//NO I18N
				dispOpn = "sdp.request.history.solutionassociated";//NO I18N
			}else if(solutionAssocMsg.equals("REMOVEAPPLIEDSOLUTION") || solutionAssocMsg.equals("REMOVETRIEDSOLUTION")){//NO I18N
				dispOpn = "sdp.request.history.solutiondissociated";//NO I18N
			}else if(solutionAssocMsg.equals("UPDATECOMMENTS")){//NO I18N
				dispOpn = "sdp.request.history.updatecomments";//NO I18N
			}	
		}	
		else if(operation.equals("SCRIPT")) {//NO I18N
			dispOpn = "sdp.admin.scriptaction";//NO I18N
		}		
		else if (operation.startsWith("WORKFLOW_")) {//NO I18N
			dispOpn = getWorkFlowOperationDisplayName(operation);
		}		
		else if (operation.equals("TAG_ADDED")) {
			dispOpn = "sdp.tag.added";//NO I18N
		} else if (operation.equals("TAG_REMOVED")) {
			dispOpn = "sdp.tag.removed";//NO I18N
		} else if (operation.equals("LIFE_CYCLE_FAILURE")) {
			dispOpn = "request.history.operationdenied";//NO I18N
		} else if (operation.contains("TRIGGER_taskcustomaction")) {
			dispOpn = "sdp.task.history.customtrigger0";
		} else if(operation.contains("RESULT_taskcustomaction")) {
			dispOpn = "sdp.task.history.customtrigger.result0";//NO I18N
		} else if(operation.equals("NOTIFICATION_ACTION_RESULT")) {//NO I18N
			dispOpn = "notification.action";//NO I18N
		} else if(operation.equals("SMS_NOTIFICATION_RESULT")) {//NO I18N
			dispOpn = "notification.sms.action";//NO I18N
		} else if(operation.equals("EMAIL_NOTIFICATION_RESULT")) {//NO I18N
			dispOpn = "sdp.admin.security.settings.email.notification";//NO I18N
		} else if(operation.equals("OLA_VIOLATION")) {//NO I18N
			dispOpn = "request.olaviolated";//NO I18N
		} else if(operation.equals("APPLIED_BUSINESS_RULE")) {//NO I18N
			dispOpn = "sdp.requests.history.rule.applied"; // NO I18N 
		} else if(operation.equals("MOVED")) {//NO I18N
			dispOpn = "request.moved.history";//NO I18N
		} else if(operation.equals("custom_function")) {//NO I18N
			dispOpn = "dre.custom.function";//NO I18N
		} else if(operation.equals("APPROVAL_VERIFIED")) {//NO I18N
			dispOpn = "zia.approval.verifiedby";//NO I18N
		}else if(operation.equals("DELETE_checklist")){//No i18n
			dispOpn="sdp.checklist.delete";//NO I18N
		} else if(operation.equals("ADD_checklist")){//No i18n
			dispOpn="sdp.checklist.add";//NO I18N
		} else if(operation.equals("UPDATE_checklist")) {//NO I18N
			dispOpn = "sdp.checklist.update";//NO I18N
		} else if(operation.equals("DELETE_checklist_item")) {//NO I18N
			dispOpn = "sdp.checklist_item.delete";//NO I18N
		} else if(operation.equals("UPDATE_checklist_item")) {//NO I18N
			dispOpn = "sdp.checklist_item.update";//NO I18N
		} else if("RECOMMEND_TEMPLATE".equals(operation)) {//NO I18N
			dispOpn="sdp.request.recommended.template";//NO I18N
		}else if(operation.equals("READ")){//No i18n
			dispOpn="sdp.request.history.read";//NO I18N
		}
		else if("ADD_CLARIFICATION".equals(operation)){//NO i18n
			dispOpn="api.approval.clarification.operation.add";//NO I18N
		}
		else if("UPDATE_CLARIFICATION".equals(operation)) {//NO I18N
			dispOpn="api.approval.clarification.operation.update";//NO I18N
		}
		else if("ADD_REPLY".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.reply.add";//NO I18N
		}
		else if("UPDATE_REPLY".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.reply.update";//NO I18N
		}
		else if("mark_as_resolved".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.operation.resolve";//NO I18N
		}
		else if("mark_as_pending".equals(operation)){//NO I18N
			dispOpn = "api.approval.clarification.operation.pending";//NO I18N
		}else if("child_request_association_add".equals(operation)) {//No i18n
			dispOpn = "association.added";//NO I18N
		}else if("child_request_association_delete".equals(operation)) {//No i18n
			dispOpn = "association.deleted";//NO I18N
		}else {
			// Reached only after every exact and prefix match above has failed. "REPLY_FAILED"
			// lands here because the REPLY branch compares with equals.
			if(operation.contains("_FAILED")) {//No i18n
				// The text before the first "_FAILED" must be one of the values of the
				// notification history type map. For example, "FORWARD_FAILED" gives "FORWARD". A
				// code whose prefix is not in the map falls through to the checks below.
				if(RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory().containsValue(operation.split("_FAILED")[0])){//No i18n
				    String notificationOperation = operation.split("_FAILED")[0];//No i18n
				    String dispName="";//NO I18N
				    // Only these four prefixes get a display key. Any other prefix found in the
				    // map leaves dispName at its initial value.
				    switch(notificationOperation) {
					case "REPLY":
					   dispName = "sdp.requests.common.reply";//NO I18N
					   break;
					case "RESEND":
						   dispName = "sdp.requests.resend";
						   break;
					case "FORWARD":
					       dispName = "sdp.common.navigation.forward";//NO I18N
						   break;
					case "REQ_CONVER":
						   dispName = "common.conversation";//NO I18N
						   break;
						
				    }
				   // The inner name is localized first and then inserted as the argument of
				   // "failed.to.add".
				   String toRet=bnd.getString("failed.to.add",new Object[] {bnd.getString(dispName)});
				   // Returns early, so the final lookup at the end is skipped for failed
				   // notifications.
				   return toRet;
			   	}
			}

			// Any code starting with "sentiment" shares one display key.
			if(operation.startsWith("sentiment")) {//No i18n
				dispOpn = "zia.sentiment.analysis.name";//NO I18N
			}
			else if("RESEND_SURVEY".equals(operation)) {
				dispOpn = "admin.survey.resend";
			}else {
				// An unknown operation is passed to the bundle as its own resource key.
				dispOpn=operation;
			}
			
		}
		
		// Whatever dispOpn holds is looked up here. That includes raw operation codes from the
		// fallback branches.
		return bnd.getString(dispOpn);
	}


	}
