/*
 * Looks a record up through its entity's handler and always returns a JSON object, never null.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Record data the workflows show.
 */
public class WorkflowSDPODAPIUtil
{
	private WorkflowSDPODAPIUtil()
	{
	}

	/**
	 * The partial data (id, name...) of a record of an entity; an empty object when there is no
	 * such record.
	 */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id)
	{
		if(entity == null || id == null)
		{
			return new JSONObject();
		}
		APIHandler handler = entity.getHandlerInstance();
		// Only a DefaultEntityHandler can give partial data; for any other handler, or when no
		// record is found, the result is an empty object.
		EntityBeanObject partial = handler instanceof DefaultEntityHandler ? ((DefaultEntityHandler) handler).getPartialData(id) : null;
		return partial != null ? partial : new JSONObject();
	}
}
