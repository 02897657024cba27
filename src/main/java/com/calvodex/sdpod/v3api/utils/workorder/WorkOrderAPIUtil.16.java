package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for request (work order) API calls: they write history rows for attachment and
 * notification changes and build the recipient fields of system notifications.
 */
public class WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil.class.getName());

	/**
	 * Records history only for the "attachment" child entity, and only when a work-order or
	 * resolution attachment table is present or the module names one. Nothing is written when
	 * parentId is null. Exceptions are logged and swallowed, so a history failure never aborts the
	 * attachment operation.
	 */
	public void addHistoryForChild(Long parentId, Entity childEntity, DataObject childDO, String operation, String module, EntityBeanObject childObj)
	{
		try {
			if("attachment".equals(childEntity.getName()))
			{
				if(childDO.containsTable("WorkOrderAttachment") || childDO.containsTable("WoResolutionAttachment") 
						|| "attachments".equals(module) || "resolution_attachments".equals(module))
				{
					if(parentId != null) {
						// Stays CREATE for any operation other than attachment add, edit or
						// delete. Add or edit on a resolution attachment records ATT_ADD.
						String operationType = "CREATE";
						if("attachment_add".equals(operation) || "attachment_edit".equals(operation)) {
							if(childDO.containsTable("WorkOrderAttachment")) {
								operationType = "CREATE";
							}
							else if(childDO.containsTable("WoResolutionAttachment")) {
								operationType = "ATT_ADD";
							}
						}
						else if("attachment_delete".equals(operation)) {
							operationType = "ATT_DELETE";
						}
						String columnName = "ATTACHMENT";
						// Resolution attachments are recorded under WORESOLUTIONATTACHMENT, so a
						// resolution table or module wins over the plain ATTACHMENT column.
						if (childDO.containsTable("WoResolutionAttachment") || "resolution_attachments".equals(module)) {
							columnName = "WORESOLUTIONATTACHMENT";
						}
						
						Long userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
						String attachmentName = childObj.getString("name");
						DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
						Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentId, userID, operationType);
						historyDO.addRow(historyRow);
						
						// The diff row points at the history row through HISTORYID, so the history
						// row must be built first. The old value is empty and the new value is the
						// attachment name, for delete as well.
						historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, "", attachmentName));
						
						ResourcesUtil.getInstance().add(historyDO);
					}
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding history for request's child entity operations");
			e.printStackTrace();
		}
	}
	
	/**
	 * Branches on the operation of the current API request, not on a parameter. All exceptions are
	 * caught and logged, so callers never see one despite the throws clause.
	 */
	public void addHistoryForNotification(EntityBeanObject childObj, Long parentID, DataObject childDO) throws Exception
	{
		try {
			NotificationBean notificationBean		= (NotificationBean)childObj;
			APIRequest apiRequest					= APIContext.getAPIRequest();
			NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
			// On add, history is written only for notification types that are keys of the history
			// map; null or unmapped types leave no history. The map value becomes the history
			// operation.
			if(EntityOperation.ADD.equals(apiRequest.operation))
			{
				String notificationType = notificationBean.getNotificationType();
				HashMap<String, String> historyMap = RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory();
				if(notificationType!=null && historyMap.containsKey(notificationType)){
					DataObject historyDO	= DataAccessUtil.getInstance().constructDataObject();
					Row historyRow			= WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, historyMap.get(notificationType), notificationBean.getNotificationID().toString());
					historyDO.addRow(historyRow);
					// A THREADED_REASON diff is added only when a reason was given.
					if(!(notifyTrans.getThreaded_reason().equals(""))){
						historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "THREADED_REASON", "", notifyTrans.getThreaded_reason()));
					}
					// MSP/SCP rows go into the same historyDO before it is saved, so all rows are
					// stored in one add.
					if (ServiceDeskUtil.isMSPOrSCP()) {
						addMSPHistoryForNotification(historyDO, historyRow);
					}
					ResourcesUtil.getInstance().add(historyDO);
				}
			}
			else if(EntityOperation.UPDATE.equals(apiRequest.operation))
			{
				JSONObject inputData	= apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
				Row notifyRow			= childDO.getFirstRow("RequestNotification");
				String notificationType	= (String)notifyRow.getString("NOTIFICATIONTYPE");
				DataObject historyDO	= DataAccessUtil.getInstance().constructDataObject();
				
				// A sentiment mode marks the update as a sentiment change. Without one, the update
				// is recorded as a visibility (ISPUBLIC) change.
				if(notifyTrans.getSentimentAnalysisMode() != null) {
					Row historyRow;
					// "zia" has a fixed history key. Other modes append the name from
					// PlatformAIUtil, giving "sentiment_edit_by_" plus that name.
					if(notifyTrans.getSentimentAnalysisMode().equals("zia")) {
						historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "sentiment_edit_by_zia", apiRequest.entityId.toString());
					}
					else { 
						String vendorkey = PlatformAIUtil.getModeNameForHistory("sentimentanalysis", false); 
						historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "sentiment_edit_by_"+vendorkey, apiRequest.entityId.toString());
					}
					historyDO.addRow(historyRow);
					Long sentimentID = (Long)notifyRow.getLong("SENTIMENTID");
					// The old value is always null and the new value is the notification row's
					// SENTIMENTID.
					Row historyDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "SENTIMENTID",
							null, sentimentID.toString());
					historyDO.addRow(historyDiffRow);
				}
				else {
					// Replies record UPDATE_NOTIFYTYPE; every other notification type records
					// UPDATE_CONVTYPE.
					Row historyRow			= WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "reply".equalsIgnoreCase(notificationType) ? "UPDATE_NOTIFYTYPE" : "UPDATE_CONVTYPE", apiRequest.entityId.toString());
					historyDO.addRow(historyRow);
					// The row is read as holding the state after the change. ISPUBLIC true is
					// recorded as "0" to "1", and false as "1" to "0".
					String prevValue = "1";
					String currValue = "0";
					if((boolean)notifyRow.get("ISPUBLIC")){
						prevValue = "0";
						currValue = "1";
					}
					Row historyDiffRow	= WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "ISPUBLIC", prevValue, currValue);
					historyDO.addRow(historyDiffRow);
				}
				ResourcesUtil.getInstance().add(historyDO);
			}
			else if(EntityOperation.DELETE.equals(apiRequest.operation))
			{
				// Delete writes only a REQ_CONV_DEL row keyed by the notification ID, with no diff
				// row.
				DataObject historyDO	= DataAccessUtil.getInstance().constructDataObject();
				Row historyRow			= WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "REQ_CONV_DEL", notificationBean.getNotificationID().toString());
				historyDO.addRow(historyRow);
				ResourcesUtil.getInstance().add(historyDO);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding history for request's notifications");
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns a bean. It stays empty when convDO is null or lacks the rows. A non-null
	 * ATTACHMENTID takes precedence over the DESCRIPTION column, and the description is then read
	 * from the attachment.
	 */
	public NotificationBean getNotifyBeanBasedOnDO(DataObject convDO) throws Exception {
		NotificationBean notificationBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
		if (convDO != null)
		{
			Row convsnRow = convDO.getFirstRow("ConversationDescription");
			if (convsnRow != null)
			{
				Long attachID = (Long) convsnRow.get("ATTACHMENTID");
				if (attachID != null) {
					String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
					notificationBean.setDescription(content);
				} else {
					notificationBean.setDescription((String) convsnRow.get("DESCRIPTION"));
				}
			}
			Row convRow = convDO.getFirstRow("Conversation");
			if (convRow != null)
			{
				notificationBean.setSubject((String) convRow.get("TITLE"));
			}
		}
		return notificationBean;
	}
	
	/**
	 * Fills "recipient", "to", "cc" and "type" on notificationObject. A non-empty "to" array
	 * already present is kept as given, and the method returns without touching anything,
	 * including "type".
	 */
	public void populateNotificationAddressesForNotifyType(String notify, String mode, Long userId,
			JSONObject notificationObject, WorkOrder woBean, Long loggedInUserId, Map<String, Object> inputData) throws Exception {
		if (notificationObject.has("to") && notificationObject.optJSONArray("to") != null
				&& notificationObject.optJSONArray("to").length() > 0) {
			return;
		}
		String toAddress = null;
		Hashtable hash = null;
		
		String escalateCategory = null;
		String ccAddress = null;
		Long recipientId = null;

		// For these two types the userId argument is replaced by the request's requester or
		// technician.
		if ("NotifyReqOnRequestApproveOrReject".equals(notify))
		{
			userId = woBean.getRequesterID();
		}
		else if ("DCTaskUpdate".equals(notify)){
			userId = woBean.getTechnicianID();
		}
		// Recipient sources in order of precedence: an explicit user, then escalation input, then
		// a lookup by notify type.
		if (userId != null)
		{
			recipientId = userId;
			toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, mode);
		}
		else if (inputData != null && inputData.containsKey("escalateToID"))
		{
			Long escalateToID = (Long) inputData.get("escalateToID");
			String escModule = (String) inputData.get("escalationModule");
			if(escalateToID != null && escModule!=null){
				Hashtable notifyToUsers = HdNotificationUtil.getInstance().getUsersToNofity1(escalateToID,
						woBean.getWorkOrderID(), "E-Mail", escModule);
				toAddress = StringUtil.getInstance()
						.makeString(ServiceDeskUtil.getValuesVector(notifyToUsers));
			}
		}
		else
		{
			Long escToID = null;
			
			// notify must be non-null on this path, since equals is called on it.
			if(notify.equals("TechIntimation"))
			{
				escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
			}
			else if (notify.equals("RequestCloseTechNotify"))
			{
				// These types read ESCALATETOID from the stored notification config named after
				// the type with an "_E-Mail" suffix ("_Email" for NotifyOnOrgRoleUnResolved).
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("RequestCloseTechNotify_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("RequestingForCancelAll"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("RequestingForCancelAll_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("RevertCancelRequestAll"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("RevertCancelRequestAll_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");	
			}
			else if (notify.equals("TechsOnRequestCancelled"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("TechsOnRequestCancelled_E-Mail");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("NotifyOnOrgRoleUnResolved"))
			{
				DataObject notDO = NotificationUtil.getInstance()
						.getNotificationDetails("NotifyOnOrgRoleUnResolved_Email");
				escToID = (Long) notDO.getFirstValue("NotificationContent", "ESCALATETOID");
			}
			else if (notify.equals("UnpickedQueueReqTechNotify"))
			{
			    // Queue types only pick a category here. The escalation id is looked up below from
			    // QueueEscalation for the request's group.
			    escalateCategory = "NOTIFY_UNPICK_REQ_IN_QUEUE";
			}
			else if(notify.equals("QueueReqTechNotify"))
			{
				escalateCategory = "NOTIFY_REQ_ADD_IN_QUEUE";
			}
			else if(notify.equals("EditQueueReqTechNotify"))
			{
				escalateCategory = "NOTIFY_REQ_EDIT_IN_QUEUE";
			}
			else if(notify.equals("ApproveIfRequesterIsAppr") || notify.equals("ApproveIfAlreadyApproved")||ApprovalMailHandler.getInstance().isApprovalNotificationType(notify))
			{
				if(inputData != null && inputData.containsKey("approval_details"))
				{
					JSONObject approval = (JSONObject)inputData.get("approval_details");
					// A JSON null approval_details is treated as absent, leaving the address
					// unset.
					if(!JSONObject.NULL.equals(approval))
					{
						toAddress = approval.optJSONObject("approver").optString("email_id");
					}
				}
			}
			else if(notify.equals("ApproveAction_Request"))
			{
				// The config value is a comma-separated list of placeholders such as
				// "$TicketOwner,$Requester". Unknown tokens are ignored. If both resolve to the
				// same user, that user's address is added once.
				String usersToNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action");
				String[] usersList = usersToNotify.split(",");
				Set<Long> userIds = new HashSet<Long>();
				for(int i=0;i<usersList.length;i++)
				{
					Long UID = null;
					if("$TicketOwner".equals(usersList[i]))
					{
						UID = woBean.getTechnicianID();
					}
					else if("$ApprovalSender".equals(usersList[i]) && inputData.containsKey("approval_details") )
					{
						JSONObject approval = (JSONObject)inputData.get("approval_details");
						if(!JSONObject.NULL.equals(approval.optJSONObject("sent_by")))
						{
							Long approverId = approval.optJSONObject("sent_by").getLong("id");
							// The system user is never notified as approval sender.
							if(!ServiceDeskUtil.getInstance().getSystemUser().equals(approverId))
							{
								UID = approverId;
							}
						}
					}
					else if("$Editor".equals(usersList[i]))
					{
						UID = woBean.getEditorID();
					}
					else if("$Requester".equals(usersList[i]))
					{
						UID = woBean.getRequesterID();
					}
					// userIds keeps each user from being added twice. Users without an email
					// address are skipped.
					if(UID != null && !userIds.contains(UID))
					{
						userIds.add(UID);
						String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(UID);
						if(emailId != null && !"".equals(emailId))
						{
							toAddress = (toAddress == null) ? emailId : (toAddress+","+emailId);
						}
					}
				}
			}
			if(escalateCategory !=null) 
			{
			    Criteria criteria = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), escalateCategory, 0);
			    Long queueID = woBean.getGroupID();
			    Criteria q_crit = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, 0);
			    // Matches both the request's queue and the category.
			    criteria = q_crit.and(criteria);
			    escToID = (Long)DBUtilities.getInstance().getResultObject("QueueEscalation", criteria, "ESCALATETOID");
			}
			if(escToID != null)
			{
				// hash maps user id to address. For queue categories, users assigned to the
				// escalation's org roles in the request's group are added as well.
				hash = NotificationFactory.getInstance().getUsersToNofity(escToID, mode);
				if(escalateCategory !=null) {
					Vector roles = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escToID, 0), "ORGROLEID");
					if(roles.size()>0) {
						JSONObject notifDetails = new JSONObject().put("TO", "");
						for (int ind = 0; ind<roles.size(); ind++)
					         {
					           Long userID = RoleUtils.getInstance().getAssignedUserForRole(woBean.getGroupID(), (Long)roles.get(ind));
					           if(userID!=null) {
					             WorkOrderUtil.getInstance().appendUserAddress(userID, "E-Mail", notifDetails, "TO");
					             if(!"".equals(notifDetails.optString("TO"))) {
					               hash.put(userID, notifDetails.optString("TO"));
					               // TO is reset after each user so every hash entry holds only
					               // that user's address.
					               notifDetails.putOpt("TO", "");
					             }
					           }
					         }
					}
				}
				Long temp = null;
				logger.log(Level.FINE, " hash " + hash);
				
				// Addresses are appended after any already found. recipientId ends as the last key
				// enumerated, and Hashtable gives no fixed order, so with several users which one
				// becomes recipient is not fixed.
				for( Enumeration en = hash.keys(); en.hasMoreElements(); )
				{
					temp = (Long)en.nextElement();
					recipientId = temp;
					if(toAddress != null)
					{
						toAddress = toAddress+ "," + (String)hash.get(temp);
					}
					else
					{
						toAddress = (String)hash.get(temp);
					}
				}
			}
		}
		
		if (recipientId != null) {
			notificationObject.put("recipient", EntityBeanUtil.getTempObject("user", recipientId));
		}
		logger.log(Level.FINE, " toAddress " + toAddress);
		// For a new request, the resolved addresses move to cc and "to" becomes the request's CC
		// list.
		if("EmailCCUsers_NewRequest".equals(notify))
		{
			ccAddress = toAddress;
			toAddress = getEmailCCOverBean(woBean);
		}
		else if("EmailCCUsers_ReqResolved".equals(notify)||"EmailCCUsers_ReqClosed".equals(notify))
		{
			toAddress = getEmailCCOverBean(woBean);
			logger.log(Level.FINE, "Going to notify the EmailCC users, {0} for notify operation {1} on WO {2}", new Object[]{toAddress, notify, woBean.getWorkOrderID()});
		}
		else if("Notify_Req_On_Tech_Thread".equals(notify))
		{
			Long onBehalfID=woBean.getOBOUserId();
			String onBehalfEmail=null;
			if(onBehalfID!=null) {
				onBehalfEmail=NotificationFactory.getInstance().getNotifyToAddress(onBehalfID, mode);
			}
			ccAddress=getEmailCCOverBean(woBean);
			if(onBehalfEmail!=null) {
				// The on-behalf user's address goes ahead of the CC list.
				ccAddress = ccAddress!=null?(onBehalfEmail+","+ccAddress):onBehalfEmail;
			}
		}else if("notifyReqOnRequestMove".equals(notify)) {
			ccAddress = getEmailCCOverBean(woBean);
		}else if("Auto_IM_RequestWaiting_Requester_EditorModified".equals(notify) || "Auto_IM_RequestUpdated_Requester".equals(notify) || "Auto_IM_RequestWaiting_Requester".equals(notify)) {
			Long requesterId=woBean.getRequesterID();
			toAddress=NotificationFactory.getInstance().getNotifyToAddress(requesterId, mode);
		}else if("Auto_IM_RequestUpdated_Technician".equals(notify)) {
			Long technicianId=woBean.getTechnicianID();
			if(technicianId!=null) {
				toAddress=NotificationFactory.getInstance().getNotifyToAddress(technicianId, mode);
			}
		}
		
		Boolean isPublic = Boolean.FALSE;
		Long requesterID = woBean.getRequesterID();
		String requesterEmailId = null; 
		String oboEmailId = null;
		if(requesterID != null)
		{
			requesterEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterID, mode);
		}
		if(woBean.getOBOUserId() != null)
		{
			oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(woBean.getOBOUserId(), mode);
		}
		if((requesterEmailId != null && ((toAddress != null && toAddress.contains(requesterEmailId)) || (ccAddress != null && ccAddress.contains(requesterEmailId)))) ||
						(oboEmailId != null && toAddress != null && toAddress.contains(oboEmailId)))
		{
			isPublic = Boolean.TRUE;
		}
		if(requesterEmailId != null && !isPublic)
		{
			String[] mailArray = (toAddress+","+ccAddress).split(",");
			isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterID, mailArray);
		}
		logger.log(Level.FINE,"isPublic --> : {0}", new Object[]{isPublic});
		// cc is sent only for Notify_Req_On_Tech_Thread. For every other type, including
		// EmailCCUsers_NewRequest and notifyReqOnRequestMove, it is dropped here.
		if(!("Notify_Req_On_Tech_Thread".equals(notify)))
		{
			ccAddress = null;
		}
		// The intelligent-notification check runs after the cc decision and may change the list. A
		// null, empty or "," result leaves "to" unset.
		toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,notify,mode, loggedInUserId);
		if(toAddress != null && !toAddress.equals("") && !toAddress.equals(",")) {
			notificationObject.put("to", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
		}
		if(ccAddress != null && !ccAddress.equals("") && !ccAddress.equals(","))
		{
			notificationObject.put("cc", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddress));
		}
		notificationObject.put("type","system_notification");
	}
	
	
	
	/**
	 * Addresses come first from the notify list, then, only when the CC list is enabled, from the
	 * request's CC and TO lists. Each one goes through checkAndIncludeInEmailCCStr with the string
	 * built so far, which starts as null.
	 */
	public String getEmailCCOverBean(WorkOrder woBean) throws Exception {
		String emailIds = null;
		
		JSONArray emailIdsToNotify = woBean.getEmailIdsToNotify();
		if (emailIdsToNotify != null) {
			for (int i =0; i<emailIdsToNotify.length(); i++) {
				String email = emailIdsToNotify.optString(i);
				emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
			}
		}
		if(WorkOrderUtil.isCCListEnabled()){
			JSONArray emailCC=woBean.getEmailCC();
			if (emailCC != null) {
				for (int i = 0; i < emailCC.length(); i++) {
					String email =emailCC.optString(i);
					emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
				}
			}
			JSONArray emailTo=woBean.getEmailTO();
			if (emailTo != null) {
				for (int i = 0; i < emailTo.length(); i++) {
					String email =emailTo.optString(i);
					emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
				}
			}
		}
		
		return emailIds;
	}
	
	public void sendIMEditorNotification(Long woId, String notify, WorkOrder woBean, Long userId, HashMap<String, Object> updatedDiffData)
	{
		// The helpdesk is taken from the current thread's MDHThreadLocal.
		notifyOnRequestSynchronousUsingAPI(woId, userId, notify, null, updatedDiffData, null, MDHThreadLocal.getHelpdesk(), woBean, null);
	}
}
