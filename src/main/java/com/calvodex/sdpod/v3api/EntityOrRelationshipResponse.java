/*
 * Collects the data and the per-record message sets of a call and renders them as the answer JSON.
 * Each EntityMessages added stands for one record, and the final status and status code are worked
 * out from them on every call. The rendered JSON is cached, and every setter that changes the
 * data, the key or the messages clears the cache, so getResultJSON rebuilds after a change and
 * otherwise returns the same object. Subclasses replace buildResultJSON to change the layout.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * Answer of a call about one record (or a set of records handled together): the record(s) and
 * the messages. Its JSON is {"<key>": record, "response_status": {...}}; with several records
 * the key is the plural name, the value an array, and response_status an array too.
 */
public class EntityOrRelationshipResponse
{
	/**
	 * An Object[] here switches buildResultJSON to the several-records layout; anything else is
	 * written as one value.
	 */
	private Object data;
	private String responseKey;
	private String pluralKey;
	private final List<EntityMessages> messages = new ArrayList<>();
	/**
	 * Cache of the last built JSON; null means it must be built again.
	 */
	private JSONObject resultJSON;

	public EntityOrRelationshipResponse()
	{
	}

	public EntityOrRelationshipResponse(Entity entity)
	{
		// With no entity both keys stay null, so single data is left out and only response_status
		// is written.
		if(entity != null)
		{
			this.responseKey = entity.getResponseName();
			this.pluralKey = entity.getPluralName();
		}
	}

	public EntityOrRelationshipResponse(String responseKey, String pluralKey)
	{
		this.responseKey = responseKey;
		this.pluralKey = pluralKey;
	}

	/**
	 * The record (a bean), the records (an array of beans) or another JSON value of the answer.
	 */
	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
		resultJSON = null;
	}

	public String getResponseKey()
	{
		return responseKey;
	}

	public void setResponseKey(String responseKey)
	{
		this.responseKey = responseKey;
		resultJSON = null;
	}

	public List<EntityMessages> getMessages()
	{
		return messages;
	}

	public void addMessages(EntityMessages em)
	{
		if(em != null)
		{
			messages.add(em);
			resultJSON = null;
		}
	}

	/**
	 * FAILED when any of the records failed, SUCCESS otherwise.
	 */
	public MessageType getFinalStatus()
	{
		for(EntityMessages em : messages)
		{
			if(MessageType.FAILED.equals(em.getFinalStatus()))
			{
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/**
	 * The status code of the answer: 2000 on success, else the code of the first failure (4000
	 * when several records failed differently, or when a record failed on a field given: the
	 * field's own code, e.g. 4012 for a missing mandatory field, is in the messages).
	 */
	public int getStatusCode()
	{
		int code = EntityMessages.SUCCESS_CODE;
		for(EntityMessages em : messages)
		{
			if(MessageType.FAILED.equals(em.getFinalStatus()))
			{
				// Sets that succeeded are skipped. Example: two records that both fail with 4007
				// give 4007; if the second failed on a field instead, its code counts as 4000,
				// differs from 4007, and the result is 4000.
				int emCode = em.getMessages().stream().anyMatch(m -> MessageType.FAILED.equals(m.getType()) && m.getField() != null) ? EntityMessages.GENERIC_FAILURE_CODE : em.getStatusCode();
				if(code == EntityMessages.SUCCESS_CODE)
				{
					code = emCode;
				}
				else if(code != emCode)
				{
					code = EntityMessages.GENERIC_FAILURE_CODE;
				}
			}
		}
		return code;
	}

	/**
	 * The JSON of the answer. It is built once and kept, so changes made to it by the caller are
	 * what is sent.
	 */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		if(resultJSON == null)
		{
			resultJSON = buildResultJSON(operation);
		}
		return resultJSON;
	}

	protected JSONObject buildResultJSON(EntityOperation operation)
	{
		JSONObject json = new JSONObject();
		// For several records each item is put as it is, and each message set gets its own status
		// object.
		if(data instanceof Object[])
		{
			JSONArray arr = new JSONArray();
			for(Object item : (Object[]) data)
			{
				arr.put(item);
			}
			// Falls back to the single-record key when no plural name is known.
			json.put(pluralKey != null ? pluralKey : responseKey, arr);
			JSONArray statuses = new JSONArray();
			for(EntityMessages em : messages)
			{
				statuses.put(getStatusJSON(em));
			}
			// A single status is written as a bare object rather than a one-item array.
			json.put("response_status", statuses.length() == 1 ? statuses.get(0) : statuses);
			return json;
		}
		// The record is written only when it has a key; otherwise the answer holds only
		// response_status.
		if(data != null && responseKey != null)
		{
			json.put(responseKey, data);
		}
		json.put("response_status", getResponseStatus());
		return json;
	}

	/**
	 * {"status_code": 2000, "status": "success"} or, on failure, the code, "failed" and the
	 * messages.
	 */
	public JSONObject getResponseStatus()
	{
		JSONObject status = new JSONObject();
		status.put("status_code", getStatusCode());
		status.put("status", getFinalStatus().getTypeString());
		JSONArray messagesJSON = new JSONArray();
		for(EntityMessages em : messages)
		{
			for(Message message : em.getMessages())
			{
				// Only the stock success message is dropped here; other success messages still
				// appear, whereas getStatusJSON drops every success message.
				if(!(MessageType.SUCCESS.equals(message.getType()) && "sdp.api.operation.success".equals(message.getMessageKey())))
				{
					messagesJSON.put(message.getMessageJSON());
				}
			}
		}
		if(messagesJSON.length() > 0)
		{
			status.put("messages", messagesJSON);
		}
		return status;
	}

	/**
	 * Status of one record's message set for the array layout; it reports that set's own code,
	 * without the field-failure rule of getStatusCode.
	 */
	protected static JSONObject getStatusJSON(EntityMessages em)
	{
		JSONObject status = new JSONObject();
		status.put("status_code", em.getStatusCode());
		status.put("status", em.getFinalStatus().getTypeString());
		JSONArray messagesJSON = new JSONArray();
		for(Message message : em.getMessages())
		{
			if(!MessageType.SUCCESS.equals(message.getType()))
			{
				messagesJSON.put(message.getMessageJSON());
			}
		}
		if(messagesJSON.length() > 0)
		{
			status.put("messages", messagesJSON);
		}
		return status;
	}

	/**
	 * Removes the fields marked internal in the metadata from the record(s) of the answer and
	 * from the sub-records they hold.
	 */
	public void removeInternalFields(Entity entity)
	{
		// Without metadata nothing is removed and the cached JSON is kept.
		if(entity == null)
		{
			return;
		}
		if(data instanceof Object[])
		{
			for(Object item : (Object[]) data)
			{
				removeInternalFields(entity, item);
			}
		}
		else
		{
			removeInternalFields(entity, data);
		}
		// Clearing the cache makes the next getResultJSON show the removal.
		resultJSON = null;
	}

	private static void removeInternalFields(Entity entity, Object item)
	{
		// Items that are not JSON objects, such as plain values, are left as they are.
		if(!(item instanceof JSONObject))
		{
			return;
		}
		JSONObject bean = (JSONObject) item;
		for(Field field : entity.getFields())
		{
			if(field.isInternal())
			{
				bean.remove(field.getName());
			}
			else if(field.isChildLink() && field.getRefEntity() != null && bean.optJSONArray(field.getName()) != null)
			{
				// Child records are visited with the referred entity's metadata, so they lose
				// their own internal fields; a child field holding a single object rather than an
				// array is not visited.
				JSONArray children = bean.getJSONArray(field.getName());
				for(int i = 0; i < children.length(); i++)
				{
					removeInternalFields(field.getRefEntity(), children.opt(i));
				}
			}
		}
	}
}
