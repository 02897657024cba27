/*
 * Gives the approval handlers one hook object per module. getModuleHandler looks up a handler
 * class name for the module, builds the handler by calling that class's static getInstance through
 * reflection, and caches one instance per module in INSTANCES. The hooks here return their input,
 * a fixed answer or nothing, and the authorization hooks rest on isTechnicianOrSystem or on the
 * system-user check.
 */
package com.calvodex.servicedesk.approval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.Message;

/**
 * What a module (e.g. requests) adds to the multi-level approvals of its records: who may see and
 * change approval levels and approvals, the approval mail, what happens after an approval action.
 * The approval handlers of the v3 API ask the module's handler (getModuleHandler); a module
 * extends this class and overrides what it changes. By default technicians and the system user
 * may work on approvals, and approval levels are changed by the system user only.
 */
public class MLAModuleHandler
{
	private static Logger logger = Logger.getLogger(MLAModuleHandler.class.getName());

	/**
	 * Maps a module name to its handler class name; only "request" has an entry, and every other
	 * module gets a plain MLAModuleHandler.
	 */
	private static final Map<String, String> MODULE_HANDLERS = new HashMap<>();
	/**
	 * Holds the handlers built so far, by module; it is guarded by the synchronized
	 * getModuleHandler, the only method that reads or writes it.
	 */
	private static final Map<String, MLAModuleHandler> INSTANCES = new HashMap<>();

	static
	{
		MODULE_HANDLERS.put("request", "com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler");
	}

	/**
	 * Protected, so subclasses can be built while outside code goes through getModuleHandler.
	 */
	protected MLAModuleHandler()
	{
	}

	/**
	 * The handler of a module's approvals (its class's getInstance()); the default handler for a
	 * module without one.
	 */
	public static synchronized MLAModuleHandler getModuleHandler(String module)
	{
		MLAModuleHandler handler = INSTANCES.get(module);
		if(handler == null)
		{
			String className = MODULE_HANDLERS.get(module);
			try
			{
				// The handler class must have a public static no-argument getInstance that returns
				// an MLAModuleHandler; invoke(null) works only for a static method, and any other
				// return type fails the cast.
				handler = className == null ? new MLAModuleHandler() : (MLAModuleHandler) Class.forName(className).getMethod("getInstance").invoke(null);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Approval handler of module " + module + " cannot be made", e);
				// On any failure the default handler is used and cached, so the class is not tried
				// again for that module.
				handler = new MLAModuleHandler();
			}
			INSTANCES.put(module, handler);
		}
		return handler;
	}

	protected static boolean isTechnicianOrSystem()
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// True for a technician or for the system user, as the API context sees the caller.
		return sdUtil.isTechnicianInAPIContext() || sdUtil.isSystemUserInAPI();
	}

	/**
	 * The table mapping the module's records to their approval levels.
	 */
	public String getModuleMappingTable()
	{
		// Null in the default handler, which has no mapping table of its own.
		return null;
	}

	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception
	{
		return isTechnicianOrSystem();
	}

	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception
	{
		// Reads (GET) of approval levels are open to technicians and the system user; every other
		// operation on them needs the system user.
		return EntityOperation.GET.equals(apiRequest.operation) ? isTechnicianOrSystem() : ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}

	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		return isTechnicianOrSystem();
	}

	/**
	 * Whether approve / reject of an approval may go on (the approver check is made by the
	 * approval handler).
	 */
	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception
	{
		// Always true here, so the default handler adds no check of its own to approve or reject.
		return true;
	}

	/**
	 * Whether the approval mail content of a level may be read.
	 */
	public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception
	{
		return isTechnicianOrSystem();
	}

	/**
	 * Whether the approval mails of a level may be sent.
	 */
	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception
	{
		return isTechnicianOrSystem();
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception
	{
		// Level actions, like the reset below, need the system user in the API; a technician alone
		// is refused.
		return ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception
	{
		return ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}

	/**
	 * Convenience operations other than the approval actions (metainfo, allowed values...).
	 */
	public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{
		return isTechnicianOrSystem();
	}

	/**
	 * Whether a level whose approvals are already sent or acted on may be deleted; not by default.
	 */
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception
	{
		// Returning false means the default handler never allows removing a level whose approvals
		// are under way or done.
		return false;
	}

	/**
	 * Whether the level of an acted (or deleted) approval is to be approved at once; never by
	 * default.
	 */
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long workorderId, String module, Long approvalStatusId, JSONObject approvalLevelJSON, String woApprovalRule) throws Exception
	{
		// The default never approves a level by itself, whatever operation or status is passed in.
		return false;
	}

	/**
	 * Fills the values a new approval level or approval gets from the module; none by default.
	 */
	public void prePopulateData(Long moduleId, EntityBeanObject currentBean, String approvalEntity, EntityOperation operation) throws Exception
	{
	}

	/**
	 * Subject ("title") and content ("description") of the mail asking an approver to act.
	 */
	public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception
	{
		JSONObject json = new JSONObject();
		// Both texts are localized with the module record's id as their only argument, whatever
		// the userId.
		json.put("title", Message.localize("sdp.approval.notification.title", new Object[]{moduleId}));
		json.put("description", Message.localize("sdp.approval.notification.description", new Object[]{moduleId}));
		return json;
	}

	/**
	 * The mail content for one approver with $ApprovalLink filled in, and the content stored for
	 * the record; by default both are the content as given.
	 */
	public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userId, JSONObject levelJson, Long approvalId) throws Exception
	{
		return new String[]{content, content};
	}

	/**
	 * Told of an approval acted on; the module notifies whom it wants. Nothing by default.
	 */
	public void notifyApprovalAction(Long moduleId, JSONObject approvalLevel, Long approvalId)
	{
	}

	/**
	 * Writes the history of approvals being deleted; none by default.
	 */
	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception
	{
	}

	/**
	 * Narrows the users an approval's approver may be; the base criteria by default.
	 */
	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		// Returning baseCrit unchanged keeps the approver choices the approval entity already
		// allows.
		return baseCrit;
	}

	/**
	 * Whether a field of the approval entities is given in their metainfo; all by default.
	 */
	public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		// True for every field, so no field is hidden from metainfo unless a subclass filters it.
		return true;
	}

	/**
	 * Changes the metainfo of the approval entities; nothing by default.
	 */
	public void modifyMetaInfo(APIRequest apiRequest, JSONObject metaInfo)
	{
	}
}
