/*
 * Relies on the approval handler of its parent entity for the approval, its level and the module.
 * Authorization stores in the request whether the caller is the approver before the module
 * decides. addOne checks that the approval is pending, then writes the clarification and its
 * recipients, the approval, level and request statuses and the history, and only after all that
 * sends the mails.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

/**
 * Handler of the clarifications an approver asks for on an approval
 * (/requests/{id}/approval_levels/{lvl}/approvals/{id}/clarifications). Adding one keeps the
 * question (content) with the users asked (users: [{id}], in Clarification_To_User), puts the
 * approval, its level and the request in Pending Clarification, writes the request's history
 * (ADD_CLARIFICATION) and mails the users asked.
 */
public class ApprovalClarificationHandler extends ApprovalEntityHandler
{
	private static Logger logger = Logger.getLogger(ApprovalClarificationHandler.class.getName());

	public ApprovalClarificationHandler()
	{
	}

	public ApprovalClarificationHandler(Entity entity)
	{
		super(entity);
	}

	protected ApprovalHandler getApprovalHandler()
	{
		// The parent link entity of clarifications is taken to be the approval entity; if its
		// handler is not an ApprovalHandler, the cast throws ClassCastException.
		return (ApprovalHandler) Entity.getByName(entity.getParentLinkEntityName()).getHandlerInstance();
	}

	@Override
	protected Entity getModuleEntity()
	{
		// Clarifications share the module of their approvals, so getModule and getModuleId resolve
		// through the approval's level.
		return getApprovalHandler().getModuleEntity();
	}

	/**
	 * The module decides (approvalClarificationAuthorization); a clarification may be added by
	 * the approver of the approval (or the system user), which is told to it as the transient
	 * value isAuthorized.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		if(apiRequest.requestPolicy.skipAuthorization)
		{
			return true;
		}
		// Called for its side effect: the module id is stored in the request's transient values
		// before the module handler is asked.
		getModuleId(apiRequest);
		// Set only on ADD, and a value already present is not overwritten; other operations leave
		// the decision to the module handler alone.
		if(EntityOperation.ADD.equals(apiRequest.operation) && apiRequest.getTransientValue("isAuthorized") == null)
		{
			EntityBeanObject approval = getApproval(apiRequest);
			Long approverId = approval == null || approval.optJSONObject("approver") == null ? null : EntityBeanObject.toLong(approval.getJSONObject("approver").opt("id"));
			// True only for the system user or when the approver's id equals userId. A missing
			// approval or approver gives false.
			apiRequest.setTransientValue("isAuthorized", ServiceDeskUtil.getInstance().isSystemUserInAPI() || (approverId != null && approverId.equals(apiRequest.userId)));
		}
		return getModuleHandler(apiRequest).approvalClarificationAuthorization(info, definedRoles, eob, apiRequest);
	}

	/**
	 * The approval of the path (null when there is none).
	 */
	protected EntityBeanObject getApproval(APIRequest apiRequest) throws Exception
	{
		Long approvalId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
		ApprovalHandler approvalHandler = getApprovalHandler();
		// An absent or invalid approval id yields null rather than an error; addOne turns that
		// into 4007.
		if(approvalId == null || !approvalHandler.isValidEntity(new Long[]{approvalId}))
		{
			return null;
		}
		return approvalHandler.get(approvalId, approvalHandler.getEntityDO(approvalId));
	}

	@Override
	protected EntityBeanObject addOne(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		if(bean == null)
		{
			throw new SDPAPIException("sdp.api.error.inputdata.missing", 4000);
		}
		Long moduleId = getModuleId(apiRequest);
		EntityBeanObject approval = getApproval(apiRequest);
		ApprovalHandler approvalHandler = getApprovalHandler();
		ApprovalLevelHandler levelHandler = approvalHandler.getLevelHandler();
		// The path's parent here is the approval, not a level, so getLevelId falls back to the
		// approval's own approval_level reference.
		Long levelId = approval == null ? null : approvalHandler.getLevelId(apiRequest, approval);
		if(moduleId == null || levelId == null || levelHandler == null)
		{
			throw new SDPAPIException("sdp.api.error.4007", 4007);
		}
		Long approvalId = approval.getId();
		// The text is trimmed before the check, so content made only of spaces fails with 4012 on
		// content.
		String content = bean.has("content") && !bean.isNull("content") ? bean.getString("content").trim() : "";
		if(content.isEmpty())
		{
			throw new SDPAPIException("sdp.api.error.4012", 4012, "content");
		}
		RequestMLAUtil mlaUtil = RequestMLAUtil.getInstance();
		// All checks run before anything is written, so a rejected call stores nothing.
		mlaUtil.validateApprovalActions(moduleId, approval);
		// The status id is read from the approval's status object; a missing status gives null to
		// isStatusTypePending.
		Long statusId = EntityBeanObject.toLong(approval.optJSONObject("status") != null ? approval.getJSONObject("status").opt("id") : null);
		if(!mlaUtil.isStatusTypePending(statusId))
		{
			throw new SDPAPIException("api.mla.approval.not.pending", 4201, "approval");
		}
		JSONArray users = bean.optJSONArray("users");
		// users is taken out of the bean before the add and is stored separately, in
		// Clarification_To_User.
		bean.remove("users");
		// created_by and created_time are always set by the server and override any values the
		// client sent.
		bean.put("created_by", new JSONObject().put("id", String.valueOf(apiRequest.userId)));
		bean.put("created_time", System.currentTimeMillis());
		EntityBeanObject added = addAsInternal(apiRequest, bean);

		DataObject toUsers = DataAccessUtil.getInstance().constructDataObject();
		// Entries that are not objects, or whose id does not convert, are skipped.
		for(int i = 0; users != null && i < users.length(); i++)
		{
			Long userId = users.optJSONObject(i) == null ? null : EntityBeanObject.toLong(users.getJSONObject(i).opt("id"));
			if(userId != null)
			{
				Row row = new Row("Clarification_To_User");
				row.set("COMMENTID", added.getId());
				row.set("USER_ID", userId);
				toUsers.addRow(row);
			}
		}
		// When no user was named, nothing is added, and the clarification itself is still stored.
		if(!toUsers.isEmpty())
		{
			DataAccessUtil.getInstance().add(toUsers);
		}

		// The approval's status is written first; the level's status is then calculated from the
		// level's rule, and the request's approval status takes the level's result.
		approvalHandler.updateColumns(approvalId, new JSONObject().put("status", MultiLevelApprovalUtil.pending_clarification));
		EntityBeanObject level = levelHandler.get(levelId, levelHandler.getEntityDO(levelId));
		Long levelStatus = mlaUtil.calculateApprovalLevelStatus(levelId, ApprovalHandler.getRule(level));
		levelHandler.updateColumns(levelId, new JSONObject().put("status", levelStatus));
		mlaUtil.updateRequestApprovalStatus(moduleId, levelStatus);
		mlaUtil.addHisForApprovalClarification(moduleId, levelId, approvalId, "ADD_CLARIFICATION", null, content, apiRequest);

		// Mails go out after all writes, and only to users that have a mail address.
		for(int i = 0; users != null && i < users.length(); i++)
		{
			Long userId = users.optJSONObject(i) == null ? null : EntityBeanObject.toLong(users.getJSONObject(i).opt("id"));
			if(userId != null && ServiceDeskUtil.getInstance().getUserEMailID(userId) != null)
			{
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, moduleId, userId, "NotifyNewReqOnPendingClarification", null);
			}
		}
		logger.log(Level.INFO, "Clarification {0} asked on approval {1} of request {2}", new Object[]{added.getId(), approvalId, moduleId});
		return added;
	}
}
