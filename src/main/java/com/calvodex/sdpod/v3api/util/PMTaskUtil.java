/*
 * Builds and adds a request from a scheduled request (entity request_maintenance), and formats the
 * error text logged when that fails. createReqFromSReq reads the scheduled record, copies into a
 * new JSON body only the values the request entity can accept, then adds it through the same
 * internal dispatcher. Both calls run as the system user. Every failure is logged and turned into
 * a null id rather than thrown.
 */
package com.calvodex.sdpod.v3api.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIDispatcher;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * Scheduled (maintenance) requests: a request is made from a scheduled request's values.
 */
public class PMTaskUtil
{
	private static Logger logger = Logger.getLogger(PMTaskUtil.class.getName());
	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent first calls still share
	 * one instance.
	 */
	private static PMTaskUtil instance = null;

	private PMTaskUtil()
	{
	}

	public static synchronized PMTaskUtil getInstance()
	{
		if(instance == null)
		{
			instance = new PMTaskUtil();
		}
		return instance;
	}

	/**
	 * Adds a request (as the system user) with the values of the scheduled request
	 * (entity request_maintenance) that the request entity also has; returns its id, or null
	 * when the scheduled request does not exist or the request could not be added.
	 */
	public Long createReqFromSReq(Long sReqID)
	{
		// The same system user id is passed to both the GET and the ADD below, so the caller's own
		// user plays no part in either call.
		Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
		APIRequest get = APIDispatcher.invokeInternal("request_maintenance", null, null, EntityOperation.GET, sReqID, null, null, null, systemUser, true, true, false, null);
		// Both tests are needed: a missing record does not give a bean as data, and a FAILED
		// status can come with data of some kind. Either case ends here with null, so callers must
		// check for null.
		if(!(get.er.getData() instanceof EntityBeanObject) || MessageType.FAILED.equals(get.er.getFinalStatus()))
		{
			logger.log(Level.SEVERE, "Scheduled request {0} cannot be read: {1}", new Object[]{sReqID, get.er.getMessages()});
			return null;
		}
		EntityBeanObject scheduled = (EntityBeanObject) get.er.getData();
		Entity requestEntity = Entity.getByName("request");
		JSONObject request = new JSONObject();
		// A key is copied only when it names a field of the request entity that is neither an
		// identifier nor read-only, and only when its value is not null. Keys the request entity
		// lacks are dropped without any message.
		for(String key : scheduled.keySet())
		{
			Field field = requestEntity.getFieldByName(key);
			if(field != null && !field.isIdentifier() && !field.isReadOnly() && !scheduled.isNull(key))
			{
				request.put(key, scheduled.get(key));
			}
		}
		// The body is wrapped under the entity's response name, the same shape a list or add call
		// uses, e.g. {"<responseName>": {...copied values...}}.
		APIRequest add = APIDispatcher.invokeInternal("request", null, null, EntityOperation.ADD, null, new JSONObject().put(requestEntity.getResponseName(), request), null, null, systemUser, true, false, false, null);
		if(add.er.getData() instanceof EntityBeanObject && !MessageType.FAILED.equals(add.er.getFinalStatus()))
		{
			return ((EntityBeanObject) add.er.getData()).getId();
		}
		logger.log(Level.SEVERE, "Request of scheduled request {0} could not be added: {1}", new Object[]{sReqID, add.er.getMessages()});
		return null;
	}

	/**
	 * The text logged when a request of a scheduled request could not be made.
	 */
	public String getErrorLogMessage(Long sReqID, int errorCode, String msg)
	{
		// A null msg is replaced by "" so the localized text never shows the word null in that
		// slot.
		return Message.localize("sdp.maintenance.request.failed", new Object[]{sReqID, errorCode, msg == null ? "" : msg});
	}
}
