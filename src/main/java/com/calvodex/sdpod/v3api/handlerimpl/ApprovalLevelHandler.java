/*
 * Serves the approval levels under a module record and the approvals inside each level.
 * Authorization is passed to the record's MLAModuleHandler, with separate checks for plain CRUD,
 * for approve/reject, for reset_levels and for any other convenience operation. Reading a level
 * adds is_current and the level's approvals; adding a level fills in defaults, stores the level
 * and then adds its approvals through a sub-request to the approval entity's handler. Deleting a
 * level marks it and its approvals deleted. Approve, reject and reset_levels are intercepted in
 * handleOperation, update the level rows directly and then update the record's approval state
 * through RequestMLAUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

/**
 * Handler of the approval levels of a module's records (/requests/{id}/approval_levels). A level
 * holds approvals ("approvals", given with the level on add) and is numbered in order ("level").
 * Its convenience operations approve and reject approve or reject the whole level: an approved
 * level sends the mails of the next level, or, when it was the last one, approves the record; a
 * rejected level rejects the record.
 */
public class ApprovalLevelHandler extends ApprovalEntityHandler
{
	private static Logger logger = Logger.getLogger(ApprovalLevelHandler.class.getName());

	public ApprovalLevelHandler()
	{
	}

	public ApprovalLevelHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected Entity getModuleEntity()
	{
		// The module entity is the entity that the level's parent link field points to.
		return Entity.getByName(entity.getParentLinkEntityName());
	}

	/**
	 * The entity of the approvals of a level (the level's "approvals" link).
	 */
	protected Entity getApprovalEntity()
	{
		Field approvals = entity.getFieldByName("approvals");
		// This is null when the level entity has no approvals field, and every caller then skips
		// the approvals.
		return approvals != null ? approvals.getRefEntity() : null;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// Sub-requests built by addApprovals set this flag, so the approvals added with a level
		// are not checked a second time.
		if(apiRequest.requestPolicy.skipAuthorization)
		{
			return true;
		}
		getModuleId(apiRequest);
		MLAModuleHandler module = getModuleHandler(apiRequest);
		// Plain CRUD has no convenience operation name. Approve and reject share one check, and
		// reset_levels has its own. Any other convenience operation goes to the module's general
		// check.
		if(apiRequest.convenienceOperationName == null)
		{
			return module.approvalLevelAuthorization(info, definedRoles, eob, apiRequest);
		}
		if(isConvenience(apiRequest, "approve", "reject"))
		{
			return module.authorizeApprovalLevelActions(apiRequest);
		}
		if(isConvenience(apiRequest, "reset_levels"))
		{
			return module.authorizeResetApprovalLevels(apiRequest);
		}
		return module.authorizeOtherConvenienceOperations(info, eob, apiRequest);
	}

	@Override
	protected Object convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = (EntityBeanObject) super.convertToJSON(apiRequest, dobj);
		Long levelId = bean.getId();
		// The module id comes from the "id" inside the parent link object. When that object or the
		// level id is missing, the bean is returned without is_current or approvals.
		Long moduleId = EntityBeanObject.toLong(bean.optJSONObject(entity.getParentLinkField().getName()) != null ? bean.getJSONObject(entity.getParentLinkField().getName()).opt("id") : null);
		if(levelId != null && moduleId != null)
		{
			// Each converted level calls getCurrentLevelId, which reads every level of the record
			// again.
			Long current = getCurrentLevelId(moduleId);
			bean.put("is_current", levelId.equals(current));
			// Any "approvals" value already in the bean is replaced by the approvals read through
			// the approval handler.
			bean.put("approvals", getApprovalsOfLevel(apiRequest, levelId));
		}
		return bean;
	}

	/**
	 * The level of the record that is now being acted on: the first one (by level number) not
	 * yet approved, the last one when all are.
	 */
	protected Long getCurrentLevelId(Long moduleId) throws Exception
	{
		Long current = null;
		// Levels are walked in the order getLevelIds returns. For example, with A approved, B to
		// be sent and C after it, the result is B. When all levels are approved the last id is
		// returned, and when there are no levels the result is null.
		for(Long id : getLevelIds(moduleId))
		{
			current = id;
			DataObject dobj = getEntityDO(id);
			Field status = entity.getFieldByName("status");
			// A missing level row or status gives a null status, so that level counts as not
			// approved and is returned as current.
			Long statusId = dobj == null || dobj.getFirstRow(status.getTableName()) == null ? null : EntityBeanObject.toLong(dobj.getFirstRow(status.getTableName()).get(status.getColumnName()));
			if(!MultiLevelApprovalUtil.approved.equals(statusId))
			{
				return id;
			}
		}
		return current;
	}

	protected List<Long> getLevelIds(Long moduleId) throws Exception
	{
		return getIdsUnderParent(moduleId, "level");
	}

	private JSONArray getApprovalsOfLevel(APIRequest apiRequest, Long levelId) throws Exception
	{
		// The result stays empty when there is no approval entity or its handler is not an
		// ApprovalEntityHandler.
		JSONArray approvals = new JSONArray();
		Entity approvalEntity = getApprovalEntity();
		if(approvalEntity == null)
		{
			return approvals;
		}
		APIHandler handler = approvalEntity.getHandlerInstance();
		if(handler instanceof ApprovalEntityHandler)
		{
			ApprovalEntityHandler approvalHandler = (ApprovalEntityHandler) handler;
			for(Long approvalId : approvalHandler.getIdsUnderParent(levelId, null))
			{
				EntityBeanObject approval = approvalHandler.get(approvalId, approvalHandler.getEntityDO(approvalId));
				if(approval != null)
				{
					// Every approval listed here has "deleted" set to false in the output.
					approval.put("deleted", false);
					approvals.put(approval);
				}
			}
		}
		return approvals;
	}

	/**
	 * A new level gets the module's defaults (rule, name), the next level number and the
	 * to-be-sent status; the approvals given with it are added under it.
	 */
	@Override
	protected EntityBeanObject addOne(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		if(bean == null)
		{
			throw new SDPAPIException("sdp.api.error.inputdata.missing", 4000);
		}
		Long moduleId = getModuleId(apiRequest);
		if(moduleId == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		// The module's values are filled in first, and the defaults below only fill fields that
		// are still absent, so values set by the module are kept.
		getModuleHandler(apiRequest).prePopulateData(moduleId, bean, entity.getName(), EntityOperation.ADD);
		// The approvals are taken out of the bean so they are not stored with the level row; they
		// are added once the level has an id. is_current is computed on read, so any value given
		// for it is dropped.
		Object approvalsInput = bean.remove("approvals");
		bean.remove("is_current");
		if(!bean.has("level") || bean.isNull("level"))
		{
			// The next number is the highest existing number plus one: levels numbered 1, 2 and 4
			// give 5, and no levels give 1. A level without a number counts as 0.
			int last = 0;
			for(Long id : getLevelIds(moduleId))
			{
				EntityBeanObject level = get(id, getEntityDO(id));
				last = Math.max(last, level != null ? level.optInt("level", 0) : 0);
			}
			bean.put("level", last + 1);
		}
		// The default status is applied only when the to_be_sent constant is non-null.
		if(!bean.has("status") && MultiLevelApprovalUtil.to_be_sent != null)
		{
			bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent.toString()));
		}
		if(!bean.has("created_on"))
		{
			bean.put("created_on", System.currentTimeMillis());
		}
		if(!bean.has("created_by") && apiRequest.userId != null)
		{
			bean.put("created_by", new JSONObject().put("id", apiRequest.userId.toString()));
		}
		EntityBeanObject added = addAsInternal(apiRequest, bean);
		Long levelId = added.getId();
		if(approvalsInput instanceof JSONArray && ((JSONArray) approvalsInput).length() > 0)
		{
			addApprovals(apiRequest, levelId, (JSONArray) approvalsInput);
			// The level is read again so the returned bean includes the approvals just added.
			added = get(levelId, getEntityDO(levelId));
		}
		// A failure in the post-add step is only logged: the level is still returned as added.
		try
		{
			RequestMLAUtil.getInstance().postApprovalLevelAdd(moduleId, added, apiRequest);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Post-add handling of approval level " + levelId + " failed", e);
		}
		return added;
	}

	private void addApprovals(APIRequest apiRequest, Long levelId, JSONArray approvals) throws Exception
	{
		Entity approvalEntity = getApprovalEntity();
		if(approvalEntity == null)
		{
			return;
		}
		// The sub-request targets the approval entity as a bulk add under the new level. Its input
		// is keyed by the approval entity's plural name, and its authorization is skipped.
		APIRequest sub = new APIRequest.SubApiRequest(apiRequest);
		sub.entity = approvalEntity;
		sub.operation = EntityOperation.ADD;
		sub.navigationInfo = new NavigationInfo(entity, levelId, entity.getFieldByName("approvals"), apiRequest.navigationInfo);
		sub.inputData = new InputData(approvalEntity, new JSONObject().put(approvalEntity.getPluralName(), approvals));
		sub.requestPolicy.skipAuthorization = true;
		approvalEntity.getHandlerInstance().handleAPICall(sub);
		// An exception is thrown only when the sub-request's overall status is FAILED and at least
		// one of its messages also FAILED.
		if(sub.er != null && com.calvodex.sdpod.v3api.message.MessageType.FAILED.equals(sub.er.getFinalStatus()))
		{
			for(EntityMessages em : sub.er.getMessages())
			{
				if(com.calvodex.sdpod.v3api.message.MessageType.FAILED.equals(em.getFinalStatus()))
				{
					throw new SDPAPIException("sdp.api.error.4001", 4001, "approvals");
				}
			}
		}
	}

	/**
	 * A level is deleted by marking it (and its approvals) deleted.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{
		Long levelId = entityJSON.getId();
		JSONArray approvals = entityJSON.optJSONArray("approvals");
		boolean actedOn = false;
		for(int i = 0; approvals != null && i < approvals.length(); i++)
		{
			// The approvals come from the converted level, and each approval's status is read from
			// status.id.
			Long statusId = EntityBeanObject.toLong(approvals.getJSONObject(i).optJSONObject("status") != null ? approvals.getJSONObject(i).getJSONObject("status").opt("id") : null);
			actedOn = actedOn || MultiLevelApprovalUtil.approved.equals(statusId) || MultiLevelApprovalUtil.denied.equals(statusId);
		}
		// When any approval is approved or denied, deletion is refused with 4002 unless the module
		// allows removing levels that are in progress or completed.
		if(actedOn && !getModuleHandler(apiRequest).allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest))
		{
			throw new SDPAPIException("request.approval.level.error", 4002, "approval_level");
		}
		// The approvals are marked deleted before the level. If the approval handler is not an
		// ApprovalEntityHandler, only the level is marked.
		Entity approvalEntity = getApprovalEntity();
		if(approvalEntity != null && approvalEntity.getHandlerInstance() instanceof ApprovalEntityHandler)
		{
			ApprovalEntityHandler approvalHandler = (ApprovalEntityHandler) approvalEntity.getHandlerInstance();
			for(Long approvalId : approvalHandler.getIdsUnderParent(levelId, null))
			{
				approvalHandler.updateColumns(approvalId, new JSONObject().put("deleted", true));
			}
		}
		updateColumns(levelId, new JSONObject().put("deleted", true));
	}

	@Override
	protected void deleteOne(APIRequest apiRequest, Long id) throws Exception
	{
		super.deleteOne(apiRequest, id);
		Long moduleId = getModuleId(apiRequest);
		// The post-delete step runs only after the superclass delete returns without throwing.
		RequestMLAUtil.getInstance().postApprovalLevelDelete(moduleId, id, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception, SDPAPIException
	{
		// These operations are intercepted only for UPDATE. A name equal to "approve", ignoring
		// case, approves; any other name that matches here rejects.
		if(EntityOperation.UPDATE.equals(apiRequest.operation) && isConvenience(apiRequest, "approve", "reject"))
		{
			return takeLevelAction(apiRequest, "approve".equalsIgnoreCase(apiRequest.convenienceOperationName));
		}
		if(EntityOperation.UPDATE.equals(apiRequest.operation) && isConvenience(apiRequest, "reset_levels"))
		{
			return resetLevels(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * Approves or rejects a level: its status, comments, who and when; then the next level's
	 * mails are sent, or the record's approval status is set (approved after the last level,
	 * denied on a rejection).
	 */
	protected APIResult takeLevelAction(APIRequest apiRequest, boolean approve) throws Exception
	{
		Long levelId = apiRequest.entityId;
		Long moduleId = getModuleId(apiRequest);
		// The call fails with 4007 when the level id or module id is missing or the level id is
		// not a valid record. After that, the level is checked against the request's parent
		// record.
		if(levelId == null || moduleId == null || !isValidEntity(new Long[]{levelId}))
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		validateParentOfRecord(apiRequest, levelId);
		EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
		Long statusId = approve ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
		JSONObject values = new JSONObject();
		values.put("status", statusId);
		values.put("action_taken_on", System.currentTimeMillis());
		// When there is no user, action_taken_by is written as JSON null.
		values.put("action_taken_by", apiRequest.userId == null ? JSONObject.NULL : apiRequest.userId);
		// Comments are written only when the input has them; otherwise the level's earlier
		// comments are kept.
		if(input != null && input.has("comments"))
		{
			values.put("comments", input.get("comments"));
		}
		// The status is written before the level is read back, so the search below sees this level
		// as approved.
		updateColumns(levelId, values);
		RequestMLAUtil mlaUtil = RequestMLAUtil.getInstance();
		EntityBeanObject level = get(levelId, getEntityDO(levelId));
		if(approve)
		{
			Long nextLevelId = null;
			int levelNumber = level.optInt("level", 0);
			// The next level is the first one in getLevelIds order whose number is higher and that
			// is not approved. For example, approving level 2 of levels 1, 2 and 3, with 3 still
			// to be sent, picks 3. A level with no status counts as not approved.
			for(Long id : getLevelIds(moduleId))
			{
				EntityBeanObject other = get(id, getEntityDO(id));
				if(other != null && other.optInt("level", 0) > levelNumber && !MultiLevelApprovalUtil.approved.equals(EntityBeanObject.toLong(other.optJSONObject("status") != null ? other.getJSONObject("status").opt("id") : null)))
				{
					nextLevelId = id;
					break;
				}
			}
			if(nextLevelId != null)
			{
				// The chosen id is kept on the request under "nextLevelId".
				apiRequest.setTransientValue("nextLevelId", nextLevelId);
				// The next level's notification is sent as the system user.
				mlaUtil.sendApprovalNotification(moduleId, nextLevelId, null, true, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
			}
			else
			{
				// When no later level is waiting, this was the last one, and the record-level
				// approval actions run with this level's approvals.
				mlaUtil.overAllRequestApprovalPostActions(apiRequest, moduleId, level.optJSONArray("approvals"), levelId, MultiLevelApprovalUtil.approved);
			}
		}
		else
		{
			// A rejection sets the record to denied at once, and later levels are left as they
			// are.
			mlaUtil.updateRequestApprovalStatus(moduleId, MultiLevelApprovalUtil.denied);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		er.setData(get(levelId, getEntityDO(levelId)));
		er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
		// The response holds the level as read after the update and is also stored on the request.
		apiRequest.er = er;
		return new APIResult(er);
	}

	/**
	 * Sets the level and the levels after it, and all their approvals, back to be sent; the
	 * record's approval status follows.
	 */
	protected APIResult resetLevels(APIRequest apiRequest) throws Exception
	{
		Long levelId = apiRequest.entityId;
		Long moduleId = getModuleId(apiRequest);
		if(levelId == null || moduleId == null || !isValidEntity(new Long[]{levelId}))
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		validateParentOfRecord(apiRequest, levelId);
		EntityBeanObject from = get(levelId, getEntityDO(levelId));
		// Only levels numbered at or above this one are reset. For example, resetting level 2 of
		// levels 1, 2 and 3 resets 2 and 3, and level 1 keeps its status.
		int fromLevel = from.optInt("level", 0);
		Entity approvalEntity = getApprovalEntity();
		ApprovalEntityHandler approvalHandler = approvalEntity != null && approvalEntity.getHandlerInstance() instanceof ApprovalEntityHandler ? (ApprovalEntityHandler) approvalEntity.getHandlerInstance() : null;
		for(Long id : getLevelIds(moduleId))
		{
			EntityBeanObject level = get(id, getEntityDO(id));
			if(level == null || level.optInt("level", 0) < fromLevel)
			{
				continue;
			}
			// On the level, the status goes back to to_be_sent and the action time and user are
			// cleared; the level's comments are kept.
			updateColumns(id, new JSONObject().put("status", MultiLevelApprovalUtil.to_be_sent).put("action_taken_on", JSONObject.NULL).put("action_taken_by", JSONObject.NULL));
			if(approvalHandler != null)
			{
				for(Long approvalId : approvalHandler.getIdsUnderParent(id, null))
				{
					// On each approval of a reset level, the status, action time and comments are
					// reset.
					approvalHandler.updateColumns(approvalId, new JSONObject().put("status", MultiLevelApprovalUtil.to_be_sent).put("action_taken_on", JSONObject.NULL).put("comments", JSONObject.NULL));
				}
			}
		}
		// The record is set back to to_be_sent whichever level the reset started from.
		RequestMLAUtil.getInstance().updateRequestApprovalStatus(moduleId, MultiLevelApprovalUtil.to_be_sent);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		er.setData(get(levelId, getEntityDO(levelId)));
		er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
		apiRequest.er = er;
		return new APIResult(er);
	}
}
