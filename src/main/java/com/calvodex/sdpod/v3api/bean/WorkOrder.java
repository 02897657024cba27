/*
 * Typed access to a request's JSON through the EntityBeanObject helpers. The ID getters read the
 * id of the referenced record, time getters read epoch millis from a number, text or date object,
 * and boolean flag getters treat absent values as false. Setters write references as id beans and
 * dates as {"value": millis} objects, and return this bean for chaining. The group setters create
 * objects such as resolution and closure_info on first use. Nothing here checks the written values
 * against the entity's fields.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean of a request (entity "request"). The getters read the request's API fields: references
 * give the id of the referred record, dates their epoch millis.
 */
public class WorkOrder extends EntityBeanObject
{
	public WorkOrder()
	{
		super();
	}

	public Boolean getAddToLinkedRequest()
	{
		return getBooleanValue("add_to_linked_requests");
	}

	public Long getAgeAfterSLAResponseViolation()
	{
		return getLongValue("age_after_sla_response_violation");
	}

	public Long getAgeAfterViolation()
	{
		return getLongValue("age_after_violation");
	}

	public JSONArray getAssets()
	{
		return optJSONArray("assets");
	}

	public JSONArray getAttachments()
	{
		return optJSONArray("attachments");
	}

	public String getCallBackURL()
	{
		return getStringValue("callback_url");
	}

	public Long getCategoryID()
	{
		// Reads the id of the stored reference: {"id": "7", "name": "..."} gives 7, and a bare 7
		// or "7" also gives 7.
		return getRefId("category");
	}

	/**
	 * Dates may be stored as objects: {"value": "1700000000000", "display_value": "..."} gives
	 * 1700000000000.
	 */
	public Long getCompletedTime()
	{
		return getLongValue("completed_time");
	}

	public Object getConfItems()
	{
		// isNull is true both for an absent key and for JSON null, so both give null; otherwise
		// the raw value is returned, whatever its type.
		return isNull("configuration_items") ? null : opt("configuration_items");
	}

	public Long getCreatedByID()
	{
		return getRefId("created_by");
	}

	public String getDescription()
	{
		return getStringValue("description");
	}

	public Long getDueByTime()
	{
		return getLongValue("due_by_time");
	}

	public Long getEditorID()
	{
		return getRefId("editor");
	}

	public JSONArray getEmailCC()
	{
		return optJSONArray("email_cc");
	}

	public JSONArray getEmailIdsToNotify()
	{
		return optJSONArray("email_ids_to_notify");
	}

	public JSONArray getEmailTO()
	{
		return optJSONArray("email_to");
	}

	public Long getFRDueByTime()
	{
		return getLongValue("first_response_due_by_time");
	}

	public Long getFlowID()
	{
		return getRefId("flow");
	}

	public Long getFlowInstanceID()
	{
		return getRefId("flow_instance");
	}

	public Long getGroupID()
	{
		return getRefId("group");
	}

	public Boolean getHasDependency()
	{
		return getBooleanValue("has_dependency");
	}

	public Object getImpactDetails()
	{
		return isNull("impact_details") ? null : opt("impact_details");
	}

	public Long getImpactID()
	{
		return getRefId("impact");
	}

	public Boolean getIsServiceRequest()
	{
		return getBooleanValue("is_service_request");
	}

	public Long getItemID()
	{
		return getRefId("item");
	}

	public Long getOBOUserId()
	{
		return getRefId("on_behalf_of");
	}

	public Long getOLADueTime()
	{
		return getLongValue("ola_due_by_time");
	}

	public Long getOnHoldTime()
	{
		return getLongValue("onhold_time");
	}

	public Object getPrimaryAsset()
	{
		return isNull("primary_asset") ? null : opt("primary_asset");
	}

	public Long getPriorityID()
	{
		return getRefId("priority");
	}

	public Long getReqApprovalStatus()
	{
		return getRefId("approval_status");
	}

	public Long getRequesterID()
	{
		return getRefId("requester");
	}

	public Object getResolution()
	{
		return isNull("resolution") ? null : opt("resolution");
	}

	public Long getResolvedTime()
	{
		return getLongValue("resolved_time");
	}

	public Long getRespondedTime()
	{
		return getLongValue("responded_time");
	}

	public Long getResponseTimeElapsed()
	{
		return getLongValue("response_time_elapsed");
	}

	/**
	 * "12.5" and 12.5 both give 12.5; text that is not a number gives null.
	 */
	public Double getServiceCost()
	{
		return getDoubleValue("service_cost");
	}

	public Object getServiceSlaUpdateComments()
	{
		return isNull("sla_update_comments") ? null : opt("sla_update_comments");
	}

	public Long getSiteID()
	{
		return getRefId("site");
	}

	public Object getSpaces()
	{
		return isNull("space") ? null : opt("space");
	}

	public String getStatusChangeComments()
	{
		return getStringValue("status_change_comments");
	}

	public Long getStatusID()
	{
		return getRefId("status");
	}

	public Long getSubCategoryID()
	{
		return getRefId("subcategory");
	}

	public String getSubject()
	{
		return getStringValue("subject");
	}

	public Object getSubmittedBy()
	{
		return isNull("submitted_by") ? null : opt("submitted_by");
	}

	public Long getTechnicianID()
	{
		return getRefId("technician");
	}

	public Long getTemplateID()
	{
		return getRefId("template");
	}

	public Long getTimeSpentOnReq()
	{
		return getLongValue("time_spent");
	}

	public Double getTotalCost()
	{
		return getDoubleValue("total_cost");
	}

	public Long getTotalUnassignedTime()
	{
		return getLongValue("total_unassigned_time");
	}

	public String getUpdateReason()
	{
		return getStringValue("update_reason");
	}

	public Long getUrgencyID()
	{
		return getRefId("urgency");
	}

	public boolean getIsCancelRequested()
	{
		// Boolean true or the text "true" gives true; an absent value, JSON null or any other
		// value gives false.
		return Boolean.TRUE.equals(getBooleanValue("cancel_requested"));
	}

	public boolean getIsFCR()
	{
		return Boolean.TRUE.equals(getBooleanValue("is_fcr"));
	}

	public boolean getIsRead()
	{
		return Boolean.TRUE.equals(getBooleanValue("is_read"));
	}

	public boolean getIsTrashed()
	{
		return Boolean.TRUE.equals(getBooleanValue("is_trashed"));
	}

	public Object setAttachments(JSONArray value)
	{
		return putValue("attachments", value);
	}

	public Object setCategoryID(Long value)
	{
		// A null id writes JSON null, clearing the reference; an id writes a bean of the category
		// field's referred entity, holding the id as text.
		setRef("category", value);
		return this;
	}

	public Object setChatType(int value)
	{
		// The int is stored as a number, unlike ids, which are stored as text.
		return putValue("chat_type", value);
	}

	public Object setCompletedTime(Long value)
	{
		// A null time writes JSON null; any other time writes {"value": "<millis>"} with no
		// display value.
		setDate("completed_time", value);
		return this;
	}

	public Object setCreatedTime(Long value)
	{
		setDate("created_time", value);
		return this;
	}

	public Object setDescription(Object value)
	{
		return putValue("description", value);
	}

	public Object setDueByTime(Object value)
	{
		// Takes an Object so that a ready date object passes through unchanged; numbers and
		// numeric text become a date object, and other text becomes JSON null.
		setDate("due_by_time", value);
		return this;
	}

	public Object setEmailIdsToNotify(JSONArray value)
	{
		return putValue("email_ids_to_notify", value);
	}

	public Object setFRDueByTime(Object value)
	{
		setDate("first_response_due_by_time", value);
		return this;
	}

	public Object setGroupID(Object value)
	{
		// A bean or JSON object is stored as given; any other value is read as an id.
		setRef("group", value);
		return this;
	}

	public Object setImpactDetails(String value)
	{
		return putValue("impact_details", value);
	}

	public Object setIsCurrentOLAViolated(Boolean value)
	{
		return putValue("is_current_ola_violated", value);
	}

	public Object setItemID(Long value)
	{
		setRef("item", value);
		return this;
	}

	public Object setLevelID(Long value)
	{
		setRef("level", value);
		return this;
	}

	public Object setModeID(Long value)
	{
		setRef("mode", value);
		return this;
	}

	public Object setOnHoldTime(Object value)
	{
		setDate("onhold_time", value);
		return this;
	}

	public Object setPrimaryAsset(Object value)
	{
		return putValue("primary_asset", value);
	}

	public Object setPriorityID(Object value)
	{
		setRef("priority", value);
		return this;
	}

	public Object setRequesterID(Object value)
	{
		setRef("requester", value);
		return this;
	}

	public Object setResolvedTime(Long value)
	{
		setDate("resolved_time", value);
		return this;
	}

	public Object setRespondedTime(Long value)
	{
		setDate("responded_time", value);
		return this;
	}

	public Object setServiceSLAId(Long value)
	{
		setRef("sla", value);
		return this;
	}

	public Object setShortDescription(String value)
	{
		return putValue("short_description", value);
	}

	public Object setSiteID(Long value)
	{
		setRef("site", value);
		return this;
	}

	public Object setStatusID(Object value)
	{
		setRef("status", value);
		return this;
	}

	public Object setSubCategoryID(Long value)
	{
		setRef("subcategory", value);
		return this;
	}

	public Object setSubject(String value)
	{
		return putValue("subject", value);
	}

	public Object setTechnicianID(Object value)
	{
		setRef("technician", value);
		return this;
	}

	public Object setTemplateID(Object value)
	{
		setRef("template", value);
		return this;
	}

	public Object setUDFFieldSection(JSONObject value)
	{
		return putValue("udf_fields", value);
	}

	public Object setUpdateReason(String value)
	{
		return putValue("update_reason", value);
	}

	/**
	 * The editing status is kept as a number, or as an object with its id.
	 */
	public Integer getEditingStatus()
	{
		// A numeric value, or an object with a numeric "value" or "id", is already read in this
		// first step, so {"id": "2"} gives 2.
		Long value = getLongValue("editing_status");
		// The fallback changes the result only when the object has a non-numeric "value" but a
		// numeric "id".
		if(value == null && optJSONObject("editing_status") != null)
		{
			value = toLong(optJSONObject("editing_status").opt("id"));
		}
		return value == null ? null : value.intValue();
	}

	@Override
	public Long getId()
	{
		return super.getId();
	}

	public Long getWorkOrderID()
	{
		return getId();
	}

	public Object setWorkOrderID(Long id)
	{
		setId(id);
		return this;
	}

	@Override
	public void setId(Long id)
	{
		super.setId(id);
	}

	public Object getPriorityColor()
	{
		// Reads the color from the nested priority object; gives null when priority is absent, is
		// not an object, or has no color.
		JSONObject priority = optJSONObject("priority");
		return priority == null || priority.isNull("color") ? null : priority.opt("color");
	}

	public Object setPriorityColor(Object color)
	{
		JSONObject priority = optJSONObject("priority");
		// Changes the nested object in place and does nothing when priority is absent or not an
		// object, so a priority must be set first.
		if(priority != null)
		{
			priority.put("color", color == null ? JSONObject.NULL : color);
		}
		return this;
	}

	public Object getStatusColor()
	{
		JSONObject status = optJSONObject("status");
		return status == null || status.isNull("color") ? null : status.opt("color");
	}

	public Object setStatusColor(Object color)
	{
		JSONObject status = optJSONObject("status");
		if(status != null)
		{
			status.put("color", color == null ? JSONObject.NULL : color);
		}
		return this;
	}

	/**
	 * The id of the record a reference field of the request points to.
	 */
	public Long getReferEntityID(String fieldName)
	{
		return getRefId(fieldName);
	}

	/**
	 * Points a reference field to a record of the given entity.
	 */
	public Object setReferEntityID(String fieldName, String refEntityName, Object id)
	{
		if(id == null)
		{
			// Null clears the field with JSON null, as setRef does.
			put(fieldName, JSONObject.NULL);
			return this;
		}
		// The entity is looked up by name; if the lookup gives null, the reference is a plain
		// bean, and a non-numeric id leaves it with no id.
		EntityBeanObject ref = getNewBeanObject(com.calvodex.sdpod.v3api.entity.Entity.getByName(refEntityName));
		ref.setId(toLong(id));
		put(fieldName, ref);
		return this;
	}

	public RequestTemplateBean getTemplate()
	{
		// Goes through getEntityBeanObject, so the stored value is first replaced by a bean and
		// then, if that bean is not a RequestTemplateBean, by a shallow copy in that class.
		EntityBeanObject template = getEntityBeanObject("template");
		if(template == null || template instanceof RequestTemplateBean)
		{
			return (RequestTemplateBean) template;
		}
		// The copy carries only the keys; it has no entity and no user-given fields.
		RequestTemplateBean bean = new RequestTemplateBean();
		for(String key : template.keySet())
		{
			bean.put(key, template.opt(key));
		}
		put("template", bean);
		return bean;
	}

	public JSONObject getUDFFieldSection()
	{
		return optJSONObject("udf_fields");
	}

	public Object getUDFFieldValue(String key)
	{
		JSONObject udf = getUDFFieldSection();
		// Gives null when the udf_fields object is absent, the key is absent or its value is JSON
		// null.
		return udf == null || udf.isNull(key) ? null : udf.opt(key);
	}

	/**
	 * The value of a dynamic field; an object value is given as a bean.
	 */
	public Object getUDFValue(String key)
	{
		Object value = getUDFFieldValue(key);
		// Object values are copied into plain beans without an entity, and the object items of
		// arrays are copied the same way. Unlike getEntityBeanObject, nothing is stored back, so
		// edits to the result do not reach this request.
		if(value instanceof JSONObject && !(value instanceof EntityBeanObject))
		{
			EntityBeanObject bean = new EntityBeanObject();
			JSONObject json = (JSONObject) value;
			for(String k : json.keySet())
			{
				bean.put(k, json.opt(k));
			}
			return bean;
		}
		if(value instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) value;
			JSONArray beans = new JSONArray();
			for(int i = 0; i < arr.length(); i++)
			{
				Object item = arr.opt(i);
				if(item instanceof JSONObject && !(item instanceof EntityBeanObject))
				{
					EntityBeanObject bean = new EntityBeanObject();
					for(String k : ((JSONObject) item).keySet())
					{
						bean.put(k, ((JSONObject) item).opt(k));
					}
					beans.put(bean);
				}
				else
				{
					beans.put(item);
				}
			}
			return beans;
		}
		return value;
	}

	/**
	 * Copies every field of the other request into this one.
	 */
	public Object merge(WorkOrder other)
	{
		if(other != null)
		{
			for(String key : other.keySet())
			{
				// The copy is shallow: the other request's values overwrite same-named fields here
				// and are then shared by both. Fields that only this request has are kept, and
				// user-given fields are not merged.
				put(key, other.opt(key));
			}
		}
		return this;
	}

	public Object setAssignedTime(long time)
	{
		// The primitive time is never null, so this always writes a date object.
		setDate("assigned_time", time);
		return this;
	}

	public JSONArray getResolutionAttachments()
	{
		JSONObject resolution = optJSONObject("resolution");
		// Gives null when resolution is absent or not an object.
		return resolution == null ? null : resolution.optJSONArray("resolution_attachments");
	}

	public Object setResolutionAttachments(JSONArray attachments)
	{
		// Creates the resolution group when needed, replacing a resolution value that is not an
		// object; null attachments are written as JSON null.
		getOrCreateGroup("resolution").put("resolution_attachments", attachments == null ? JSONObject.NULL : attachments);
		return this;
	}

	public Object setResolutionContent(String content)
	{
		getOrCreateGroup("resolution").put("content", content == null ? JSONObject.NULL : content);
		return this;
	}

	public Object setClosureCode(Long closureCodeId)
	{
		// The closure code is stored as a plain object {"id": "<id>"}, not as an entity bean.
		getOrCreateGroup("closure_info").put("closure_code", closureCodeId == null ? JSONObject.NULL : new JSONObject().put("id", closureCodeId.toString()));
		return this;
	}

	public Object setClosureComments(String comments)
	{
		getOrCreateGroup("closure_info").put("closure_comments", comments == null ? JSONObject.NULL : comments);
		return this;
	}

	public Object setRequesterAckComments(String comments)
	{
		getOrCreateGroup("closure_info").put("requester_ack_comments", comments == null ? JSONObject.NULL : comments);
		return this;
	}

	public Object setRequester_Ack_Resolution(boolean ack)
	{
		getOrCreateGroup("closure_info").put("requester_ack_resolution", ack);
		return this;
	}

	public Object setCopiedFromModule(String module)
	{
		getOrCreateGroup("copied_from").put("module", module == null ? JSONObject.NULL : module);
		return this;
	}

	public Object setCopiedFromModuleId(Long id)
	{
		// The id is kept as text, like other ids.
		getOrCreateGroup("copied_from").put("id", id == null ? JSONObject.NULL : id.toString());
		return this;
	}

	/**
	 * Puts a plain value under a field name.
	 */
	public Object setValue(String fieldName, String value)
	{
		// Null is stored as JSON null; the text is stored as it is, with no conversion, even for
		// reference or date fields.
		return putValue(fieldName, value);
	}
}
