/*
 * Wraps the parsed input of a call, giving lazy access to the entity's bean, its array of beans
 * and its list_info. The bean is looked up once and cached; setEntityBeanObject replaces it and
 * also writes it into the input JSON, so later readers of the JSON see the same bean. For calls on
 * several records, handlers set a current bean and id for each record, and the getters fall back
 * to the call-wide values when none is set.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The input of a call: the input_data JSON ({"request": {...}}, {"list_info": {...}}, "for"...),
 * the bean it carries for the entity, the list_info, and the request parameters. For a call on
 * several records, the current bean and id are the ones being handled.
 */
public class InputData
{
	private Entity entity;
	private JSONObject inputJSON;
	/**
	 * Built in the constructor only when the input holds a list_info object; null otherwise.
	 */
	public ListInfo listInfoObj;
	private EntityBeanObject beanInInput;
	/**
	 * Set once the lookup has run, so a null result is not searched for again.
	 */
	private boolean beanResolved;
	private EntityBeanObject currentBean;
	private Long entityId;
	private Long currentEntityId;
	/**
	 * Raw map of parameter name to its first value; setParams keeps it from being null.
	 */
	private Map params = new HashMap();

	public InputData()
	{
	}

	public InputData(Entity entity, JSONObject inputJSON)
	{
		this.entity = entity;
		this.inputJSON = inputJSON;
		if(inputJSON != null && inputJSON.optJSONObject("list_info") != null)
		{
			listInfoObj = new ListInfo(inputJSON.getJSONObject("list_info"));
		}
	}

	public Entity getEntity()
	{
		return entity;
	}

	public JSONObject getInputJSON()
	{
		return inputJSON;
	}

	/**
	 * The bean of the entity in the input: the object under the entity's key, or the input itself
	 * when a bean was passed as the input. Null when the input has none.
	 */
	public EntityBeanObject getBeanObjectInInput()
	{
		if(!beanResolved)
		{
			beanResolved = true;
			if(inputJSON != null && entity != null)
			{
				// The response name is tried first, then the entity name when it differs.
				JSONObject beanJSON = inputJSON.optJSONObject(entity.getResponseName());
				if(beanJSON == null && !entity.getResponseName().equals(entity.getName()))
				{
					beanJSON = inputJSON.optJSONObject(entity.getName());
				}
				// A bean already typed for this very entity is reused; any other object is turned
				// into a new bean for the entity.
				if(beanJSON instanceof EntityBeanObject && ((EntityBeanObject) beanJSON).getEntity() == entity)
				{
					beanInInput = (EntityBeanObject) beanJSON;
				}
				else if(beanJSON != null)
				{
					beanInInput = EntityBeanObject.getNewBeanObject(entity, beanJSON);
				}
				else if(inputJSON instanceof EntityBeanObject)
				{
					// With no keyed object, the input itself is taken when it is a bean, and it is
					// given this entity when it has none.
					beanInInput = (EntityBeanObject) inputJSON;
					if(beanInInput.getEntity() == null)
					{
						beanInInput.setEntity(entity);
					}
				}
			}
		}
		return beanInInput;
	}

	/**
	 * The beans of a call on several records: the array under the entity's plural key.
	 */
	public JSONArray getBeanArrayInInput()
	{
		if(inputJSON == null || entity == null)
		{
			return null;
		}
		// Tried in order of plural name, response name and plain name; the first array found is
		// used.
		JSONArray arr = inputJSON.optJSONArray(entity.getPluralName());
		if(arr == null)
		{
			arr = inputJSON.optJSONArray(entity.getResponseName());
		}
		if(arr == null)
		{
			arr = inputJSON.optJSONArray(entity.getName());
		}
		return arr;
	}

	public void setEntityBeanObject(EntityBeanObject bean)
	{
		this.beanInInput = bean;
		this.beanResolved = true;
		if(bean != null && entity != null)
		{
			if(inputJSON == null)
			{
				inputJSON = new JSONObject();
			}
			// When the bean is the input itself, putting it under its own key would nest it inside
			// itself, so that step is skipped.
			if(inputJSON != bean)
			{
				inputJSON.put(entity.getResponseName(), bean);
			}
		}
	}

	/**
	 * The bean being handled: set by the handler, else the bean of the input.
	 */
	public EntityBeanObject getCurrentBeanObject()
	{
		return currentBean != null ? currentBean : getBeanObjectInInput();
	}

	public void setCurrentBeanObject(EntityBeanObject bean)
	{
		this.currentBean = bean;
	}

	public Long getEntityId()
	{
		return entityId;
	}

	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
	}

	/**
	 * The id of the record being handled: set by the handler, else the id of the call.
	 */
	public Long getCurrentEntityID()
	{
		return currentEntityId != null ? currentEntityId : entityId;
	}

	public void setCurrentEntityID(Long id)
	{
		this.currentEntityId = id;
	}

	public ListInfo getListInfo()
	{
		return listInfoObj;
	}

	/**
	 * The parameters of the HTTP request (name to value), empty for internal calls.
	 */
	public Map getParams()
	{
		return params;
	}

	public void setParams(Map params)
	{
		this.params = params != null ? params : new HashMap();
	}

	/**
	 * The "for" of the input: the context a metainfo or allowed-values call is made for.
	 */
	public String getContextParam()
	{
		if(inputJSON == null)
		{
			return null;
		}
		String context = inputJSON.optString("for", null);
		// An empty "for" counts as absent.
		return context == null || context.isEmpty() ? null : context;
	}
}
