/*
 * Approvals find their module through their level: the entity of the approval_level field gives
 * the level handler and, through its parent link, the module entity. handleOperation routes
 * approve, reject, send_notification and get_notification_content before the default handling.
 * takeApprovalAction and sendNotification both change approvals through updateColumns, then move
 * the level and the module record's approval status through RequestMLAUtil. addOne and deleteOne
 * wrap the default add and delete with approver resolution, history and level updates.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

/**
 * Handler of the approvals of an approval level (/requests/{id}/approval_levels/{lvl}/approvals).
 * An approval names its approver (a user, or a mail address) and starts to be sent. Its
 * convenience operations:
 * send_notification mails the approvers of the level (or the approvals named) and makes their
 * approvals pending; get_notification_content gives the mail the module would send; approve and
 * reject are the approver's action: the approval's status, comments and time are set, history is
 * written, and the level follows the level's rule (its other approvals are settled, the level
 * approved or rejected, and so the record's approval status).
 */
public class ApprovalHandler extends ApprovalEntityHandler
{
	private static Logger logger = Logger.getLogger(ApprovalHandler.class.getName());
	/**
	 * Generates the approval key, which sendApprovalMail passes to the module for the approval
	 * link.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public ApprovalHandler()
	{
	}

	public ApprovalHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The entity of the approval levels (the approval's "approval_level" reference).
	 */
	protected Entity getLevelEntity()
	{
		Field level = entity.getFieldByName("approval_level");
		// Null when the entity has no approval_level field; getLevelHandler and getModuleEntity
		// then return null too, and the operations that need a level fail with 4007.
		return level != null ? level.getRefEntity() : null;
	}

	protected ApprovalLevelHandler getLevelHandler()
	{
		Entity levelEntity = getLevelEntity();
		APIHandler handler = levelEntity != null ? levelEntity.getHandlerInstance() : null;
		// A level entity whose handler is not an ApprovalLevelHandler is treated as having no
		// handler.
		return handler instanceof ApprovalLevelHandler ? (ApprovalLevelHandler) handler : null;
	}

	@Override
	protected Entity getModuleEntity()
	{
		Entity levelEntity = getLevelEntity();
		return levelEntity != null ? Entity.getByName(levelEntity.getParentLinkEntityName()) : null;
	}

	/**
	 * The level of the call: the parent in the path, else the level of the approval.
	 */
	protected Long getLevelId(APIRequest request, EntityBeanObject approval)
	{
		// The path's parent counts only when it is the level entity itself, compared by identity.
		// Example: a call under /approval_levels/3/approvals gives 3. When the parent is an
		// approval, as for clarifications, the approval's own reference is used.
		if(request.navigationInfo != null && request.navigationInfo.getParentId() != null && getLevelEntity() == request.navigationInfo.getParentEntity())
		{
			return request.navigationInfo.getParentId();
		}
		if(approval != null && approval.optJSONObject("approval_level") != null)
		{
			// Null when the reference's id does not convert to a number.
			return EntityBeanObject.toLong(approval.getJSONObject("approval_level").opt("id"));
		}
		return null;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		if(apiRequest.requestPolicy.skipAuthorization)
		{
			return true;
		}
		// Stores the module id in the request before the module handler decides.
		getModuleId(apiRequest);
		MLAModuleHandler module = getModuleHandler(apiRequest);
		// Plain operations go to approvalAuthorization. Each named convenience operation has its
		// own check, and any other name goes to authorizeOtherConvenienceOperations.
		if(apiRequest.convenienceOperationName == null)
		{
			return module.approvalAuthorization(info, definedRoles, eob, apiRequest);
		}
		if(isConvenience(apiRequest, "approve", "reject"))
		{
			return module.authorizeApprovalActions(apiRequest);
		}
		if(isConvenience(apiRequest, "send_notification"))
		{
			return module.authorizeSendForRecommendation(apiRequest);
		}
		if(isConvenience(apiRequest, "get_notification_content"))
		{
			return module.authorizeGetNotificationContent(apiRequest);
		}
		return module.authorizeOtherConvenienceOperations(info, eob, apiRequest);
	}

	/**
	 * The approver of an approval is checked by the module (e.g. no restricted approvers).
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		// The module id is stored in the request first, and the module handler then shapes the
		// allowed approvers.
		getModuleId(apiRequest);
		return getModuleHandler(apiRequest).modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}

	/**
	 * A new approval starts to be sent, with its own approval key; an approver given by mail
	 * address only keeps the address.
	 */
	@Override
	protected EntityBeanObject addOne(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		if(bean == null)
		{
			throw new SDPAPIException("sdp.api.error.inputdata.missing", 4000);
		}
		Long moduleId = getModuleId(apiRequest);
		// The level is read from the path or from the bean's approval_level before the module gets
		// to change the bean.
		Long levelId = getLevelId(apiRequest, bean);
		// The module may change the bean before the approver is resolved below.
		getModuleHandler(apiRequest).prePopulateData(moduleId, bean, entity.getName(), EntityOperation.ADD);
		JSONObject approver = bean.optJSONObject("approver");
		// For an approver given only by mail address, a known user's id is filled in. An unknown
		// address is kept as email_id, and the approver reference is dropped.
		if(approver != null && !approver.has("id") && approver.has("email_id"))
		{
			Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(approver.getString("email_id"));
			if(userId == null)
			{
				bean.put("email_id", approver.getString("email_id"));
				bean.remove("approver");
			}
			else
			{
				approver.put("id", userId.toString());
			}
		}
		// For a user approver, the user's mail address is copied into email_id when one is found.
		if(!bean.has("email_id") && bean.optJSONObject("approver") != null)
		{
			Long approverId = resolveReference(entity.getFieldByName("approver"), bean.getJSONObject("approver"), apiRequest);
			String mail = approverId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(approverId);
			if(mail != null)
			{
				bean.put("email_id", mail);
			}
		}
		// An org_role also counts as an approver; with none of the three, the add fails with 4012
		// on approver.
		if(!bean.has("approver") && !bean.has("email_id") && !bean.has("org_role"))
		{
			throw new SDPAPIException("sdp.api.error.4012", 4012, "approver");
		}
		// Any status sent by the client is replaced with to_be_sent whenever that constant is set.
		if(MultiLevelApprovalUtil.to_be_sent != null)
		{
			bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent.toString()));
		}
		// Two random 64-bit values in hex give a key of up to 32 characters; toHexString drops
		// leading zeros, so a key can be shorter.
		bean.put("key", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
		EntityBeanObject added = addAsInternal(apiRequest, bean);
		// Approvals given with a new level are written to history with the level (postApprovalLevelAdd).
		boolean withLevel = apiRequest.isSubRequest() && ((APIRequest.SubApiRequest) apiRequest).getParentRequest() != null && ((APIRequest.SubApiRequest) apiRequest).getParentRequest().entity == getLevelEntity();
		// Post-add handling runs only for a standalone add that has a module id. If it fails, the
		// failure is logged and the added approval is still returned.
		if(moduleId != null && !withLevel)
		{
			try
			{
				RequestMLAUtil.getInstance().postApprovalAdd(moduleId, new JSONArray().put(added), apiRequest);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Post-add handling of approval " + added.getId() + " failed", e);
			}
		}
		return added;
	}

	/**
	 * An approval is deleted by marking it deleted; the module writes the history and the level
	 * follows its rule (it may be approved, or removed when empty).
	 */
	@Override
	protected void deleteOne(APIRequest apiRequest, Long id) throws Exception
	{
		// The history is written before the approval is deleted.
		Long moduleId = getModuleId(apiRequest);
		getModuleHandler(apiRequest).addHistoryForApprovalDeletion(apiRequest);
		super.deleteOne(apiRequest, id);
		// The level comes from the path only, since there is no approval to read it from; a delete
		// that is not under a level skips the level update.
		Long levelId = getLevelId(apiRequest, null);
		ApprovalLevelHandler levelHandler = getLevelHandler();
		if(moduleId == null || levelId == null || levelHandler == null)
		{
			return;
		}
		RequestMLAUtil mlaUtil = RequestMLAUtil.getInstance();
		EntityBeanObject level = levelHandler.get(levelId, levelHandler.getEntityDO(levelId));
		if(level == null)
		{
			return;
		}
		// isLastLevel is placed in the request just before autoApproveLevelCriteria runs.
		apiRequest.setTransientValue("isLastLevel", mlaUtil.isLastLevel(moduleId, levelId));
		Long levelStatus = EntityBeanObject.toLong(level.optJSONObject("status") != null ? level.getJSONObject("status").opt("id") : null);
		// When the module's criteria hold after the delete, the level is approved with the
		// standard approve comment. postApprovalDelete runs either way.
		if(getModuleHandler(apiRequest).autoApproveLevelCriteria(apiRequest, "delete", levelId, apiRequest.userId, moduleId, getModule(apiRequest), levelStatus, level, getRule(level)))
		{
			mlaUtil.takeApprovalLevelAction(moduleId, levelId, "approve", mlaUtil.getApprovalLevelActionComment("approve"));
		}
		mlaUtil.postApprovalDelete(moduleId, levelId, apiRequest);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{
		// Only the deleted column is set, so the row stays in the table and entityDO is not
		// written.
		updateColumns(entityJSON.getId(), new JSONObject().put("deleted", true));
	}

	/**
	 * The approval rule of a level (anyone, all, first_response).
	 */
	protected static String getRule(EntityBeanObject level)
	{
		// The rule may be stored as an object with a value member, e.g. {"value":"all"}, or as
		// plain text; a missing rule gives null.
		JSONObject rule = level.optJSONObject("rule");
		if(rule != null)
		{
			return rule.optString("value", null);
		}
		return level.optString("rule", null);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception, SDPAPIException
	{
		// approve, reject and send_notification are served only with UPDATE, and
		// get_notification_content only with GET; any other combination falls through to the
		// default handling.
		if(EntityOperation.UPDATE.equals(apiRequest.operation) && isConvenience(apiRequest, "approve", "reject"))
		{
			// Only "approve" approves; the other name matched here, "reject", rejects.
			return takeApprovalAction(apiRequest, "approve".equalsIgnoreCase(apiRequest.convenienceOperationName));
		}
		if(EntityOperation.UPDATE.equals(apiRequest.operation) && isConvenience(apiRequest, "send_notification"))
		{
			return sendNotification(apiRequest);
		}
		if(EntityOperation.GET.equals(apiRequest.operation) && isConvenience(apiRequest, "get_notification_content"))
		{
			Long moduleId = getModuleId(apiRequest);
			// Returns the mail the module would send, under the name notification, without sending
			// anything.
			JSONObject content = getModuleHandler(apiRequest).getNotificationJSON(moduleId, apiRequest.userId);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification", "notifications");
			er.setData(content);
			er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
			apiRequest.er = er;
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * The approver approves or rejects: only the approver (or the system user) may, only while
	 * the approval is pending on the current level.
	 */
	protected APIResult takeApprovalAction(APIRequest apiRequest, boolean approve) throws Exception
	{
		// The approval must be named in the URL; a missing or invalid id gives 4007.
		Long approvalId = apiRequest.entityId;
		if(approvalId == null || !isValidEntity(new Long[]{approvalId}))
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		validateParentOfRecord(apiRequest, approvalId);
		EntityBeanObject approval = get(approvalId, getEntityDO(approvalId));
		Long moduleId = getModuleId(apiRequest);
		Long levelId = getLevelId(apiRequest, approval);
		ApprovalLevelHandler levelHandler = getLevelHandler();
		if(moduleId == null || levelId == null || levelHandler == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		Long approverId = EntityBeanObject.toLong(approval.optJSONObject("approver") != null ? approval.getJSONObject("approver").opt("id") : null);
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// skipAuthorization or the system user bypass the approver match; any other caller who is
		// not the approver gets 4002.
		if(!apiRequest.requestPolicy.skipAuthorization && !sdUtil.isSystemUserInAPI() && (approverId == null || !approverId.equals(apiRequest.userId)))
		{
			throw new SDPAPIException("sdp.api.error.4002", 4002);
		}
		RequestMLAUtil mlaUtil = RequestMLAUtil.getInstance();
		mlaUtil.validateApprovalActions(moduleId, approval);
		Long statusId = EntityBeanObject.toLong(approval.optJSONObject("status") != null ? approval.getJSONObject("status").opt("id") : null);
		if(!mlaUtil.isStatusTypePending(statusId))
		{
			throw new SDPAPIException("api.mla.approval.not.pending", 4201, "approval");
		}
		// Only the current level may act; when no current level is known, the check passes.
		Long currentLevelId = levelHandler.getCurrentLevelId(moduleId);
		if(currentLevelId != null && !currentLevelId.equals(levelId))
		{
			throw new SDPAPIException("api.mla.approval.level.not.current", 4201, "approval");
		}
		EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
		String comments = input != null && input.has("comments") && !input.isNull("comments") ? input.getString("comments") : null;
		Long newStatus = approve ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
		// The level is read before the approval changes, so the rule, the count and the module's
		// decision all describe the level as it was.
		EntityBeanObject levelBefore = levelHandler.get(levelId, levelHandler.getEntityDO(levelId));
		String rule = getRule(levelBefore);
		// The number of approvals in the level before this action, or 0 when the level lists none.
		int count = levelBefore.optJSONArray("approvals") != null ? levelBefore.getJSONArray("approvals").length() : 0;
		boolean approveLevel = getModuleHandler(apiRequest).autoApproveLevelCriteria(apiRequest, approve ? "approve" : "reject", levelId, apiRequest.userId, moduleId, getModule(apiRequest), newStatus, levelBefore, rule);

		JSONObject values = new JSONObject();
		values.put("status", newStatus);
		values.put("action_taken_on", System.currentTimeMillis());
		// When there is no user or no comment, JSONObject.NULL clears the stored column,
		// overwriting any earlier value.
		values.put("action_by", apiRequest.userId == null ? JSONObject.NULL : apiRequest.userId);
		values.put("comments", comments == null ? JSONObject.NULL : comments);
		updateColumns(approvalId, values);
		EntityBeanObject acted = get(approvalId, getEntityDO(approvalId));

		mlaUtil.addHistoryEntryForApprovalOperation(moduleId, levelBefore.optString("name", null), approve ? "Approve" : "Reject", new JSONArray().put(acted), apiRequest.userId, comments, null);
		// The level is approved when the module's criteria hold, or on an approve when the level
		// had at most one approval, e.g. its only approver approves. Otherwise
		// updateLevelPostApprovalAction applies the level's rule to the new status.
		if(approveLevel || (approve && count <= 1))
		{
			mlaUtil.takeApprovalLevelAction(moduleId, levelId, "approve", mlaUtil.getApprovalLevelActionComment("approve"));
		}
		else
		{
			mlaUtil.updateLevelPostApprovalAction(moduleId, levelId, rule, newStatus);
		}
		// The module is told about the action with the level read again after the level update.
		getModuleHandler(apiRequest).notifyApprovalAction(moduleId, levelHandler.get(levelId, levelHandler.getEntityDO(levelId)), approvalId);

		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		// The response carries the approval as read after every update above.
		er.setData(get(approvalId, getEntityDO(approvalId)));
		er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
		apiRequest.er = er;
		return new APIResult(er);
	}

	/**
	 * Mails the approvers of the level (the approvals of the call, else those to be sent) and
	 * makes the approvals, the level and the record pending. The mail is the input's
	 * "notification" (title, description) or the module's; each approver's mail has its own
	 * approval link, and its message id is kept for replies.
	 */
	protected APIResult sendNotification(APIRequest apiRequest) throws Exception
	{
		Long moduleId = getModuleId(apiRequest);
		Long levelId = getLevelId(apiRequest, null);
		ApprovalLevelHandler levelHandler = getLevelHandler();
		if(moduleId == null || levelId == null || levelHandler == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		JSONObject notification = null;
		EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
		if(input != null)
		{
			notification = input.optJSONObject("notification");
		}
		// When the input is an array, only its first element is used, and the notification is
		// either directly in it or wrapped in the entity's response name.
		JSONArray inputArray = apiRequest.inputData.getBeanArrayInInput();
		if(notification == null && inputArray != null && inputArray.length() > 0)
		{
			JSONObject first = inputArray.optJSONObject(0);
			notification = first == null ? null : (first.optJSONObject("notification") != null ? first.getJSONObject("notification") : (first.optJSONObject(entity.getResponseName()) != null ? first.getJSONObject(entity.getResponseName()).optJSONObject("notification") : null));
		}
		MLAModuleHandler module = getModuleHandler(apiRequest);
		if(notification == null)
		{
			// Without content from the client, the module's own mail is used.
			notification = module.getNotificationJSON(moduleId, apiRequest.userId);
		}
		// The title falls back to subject and the description to content, and each ends as empty
		// text.
		String title = notification.optString("title", notification.optString("subject", ""));
		String description = notification.optString("description", notification.optString("content", ""));
		List<Long> ids;
		// Approvals named in the call, first the bulk ids and then a single id, are used as given.
		// Otherwise every approval of the level that is still to be sent or has no status is
		// taken.
		if(apiRequest.entityIds != null)
		{
			ids = new ArrayList<>(Arrays.asList(apiRequest.entityIds));
		}
		else if(apiRequest.entityId != null)
		{
			ids = new ArrayList<>(Arrays.asList(apiRequest.entityId));
		}
		else
		{
			ids = new ArrayList<>();
			for(Long id : getIdsUnderParent(levelId, null))
			{
				EntityBeanObject approval = get(id, getEntityDO(id));
				Long status = EntityBeanObject.toLong(approval.optJSONObject("status") != null ? approval.getJSONObject("status").opt("id") : null);
				if(status == null || MultiLevelApprovalUtil.to_be_sent.equals(status))
				{
					ids.add(id);
				}
			}
		}
		EntityBeanObject level = levelHandler.get(levelId, levelHandler.getEntityDO(levelId));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		List<JSONObject> sent = new ArrayList<>();
		// Each approval is tried on its own. A failure records a failure message for that approval
		// and the loop goes on, so one missing address does not stop the others.
		for(Long approvalId : ids)
		{
			EntityMessages em = new EntityMessages();
			try
			{
				sent.add(sendApprovalMail(apiRequest, module, moduleId, level, approvalId, title, description));
				em.addLocalizedSuccessMessage("sdp.api.operation.success");
			}
			catch(Exception e)
			{
				em.addFailure(e);
			}
			er.addMessages(em);
		}
		// The level and the record become pending only when at least one mail went out; otherwise
		// only the messages are returned.
		if(!sent.isEmpty())
		{
			levelHandler.updateColumns(levelId, new JSONObject().put("status", MultiLevelApprovalUtil.pending));
			RequestMLAUtil.getInstance().updateRequestApprovalStatus(moduleId, MultiLevelApprovalUtil.pending);
		}
		// The data holds only the approvals whose mail was sent, each as read after its update.
		er.setData(sent.toArray(new JSONObject[0]));
		apiRequest.er = er;
		return new APIResult(er);
	}

	private JSONObject sendApprovalMail(APIRequest apiRequest, MLAModuleHandler module, Long moduleId, EntityBeanObject level, Long approvalId, String title, String description) throws Exception
	{
		validateParentOfRecord(apiRequest, approvalId);
		EntityBeanObject approval = get(approvalId, getEntityDO(approvalId));
		if(approval == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		Long statusId = EntityBeanObject.toLong(approval.optJSONObject("status") != null ? approval.getJSONObject("status").opt("id") : null);
		// A status of to_be_sent, a pending status or no status may be sent, so sending again
		// works; any other status gives 4201.
		if(statusId != null && !statusId.equals(MultiLevelApprovalUtil.to_be_sent) && !RequestMLAUtil.getInstance().isStatusTypePending(statusId))
		{
			throw new SDPAPIException("api.mla.approval.not.pending", 4201, "approval");
		}
		Long approverId = EntityBeanObject.toLong(approval.optJSONObject("approver") != null ? approval.getJSONObject("approver").opt("id") : null);
		// The approval's own email_id takes precedence over the approver user's address.
		String to = approval.optString("email_id", null);
		if((to == null || to.isEmpty()) && approverId != null)
		{
			to = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
		}
		if(to == null || to.trim().isEmpty())
		{
			throw new SDPAPIException("sdp.api.error.4012", 4012, "email_id");
		}
		String key = approval.optString("key", "");
		// The module puts the approval link, built with the key, into the description. contents[0]
		// goes into the mail and contents[1] into the notification record.
		String[] contents = module.replaceApprovalLink(description, moduleId, key, approverId, level, approvalId);
		OutgoingMail mail = new OutgoingMailBuilder()
			.setToAddress(to)
			.setTitle(title)
			.setDescription(contents[0])
			.setRecipientId(approverId)
			.setNotificationType("REQ_APPROVAL")
			.setModule(getModule(apiRequest))
			.build();
		String messageId = NotificationFactory.getInstance().sendMail(mail);
		// A null message id counts as a failed send, and the approval is left unchanged.
		if(messageId == null)
		{
			throw new SDPAPIException("sdp.api.notification.mail.failed", 4000);
		}
		NotificationFactory.getInstance().populateNotificationTable(apiRequest.userId, approverId, title, contents[1], "REQ_APPROVAL", messageId, to, null, moduleId, Boolean.TRUE, getModule(apiRequest));
		DataObject messageDO = DataAccessUtil.getInstance().constructDataObject();
		Row messageRow = new Row("Approval_Messageid");
		messageRow.set("APPROVALID", approvalId);
		messageRow.set("MESSAGEID", messageId);
		messageDO.addRow(messageRow);
		DataAccessUtil.getInstance().add(messageDO);
		JSONObject values = new JSONObject();
		// The approval becomes pending only after the mail was sent and its records were stored.
		values.put("status", MultiLevelApprovalUtil.pending);
		values.put("sent_on", System.currentTimeMillis());
		values.put("sent_by", apiRequest.userId == null ? JSONObject.NULL : apiRequest.userId);
		updateColumns(approvalId, values);
		return get(approvalId, getEntityDO(approvalId));
	}
}
