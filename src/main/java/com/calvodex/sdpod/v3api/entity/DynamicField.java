/*
 * Describes a dynamic field of a UDF holder: Field's shared loading runs first, then the optional
 * group and extra attributes are read, and isDynamicField answers true.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An additional (user defined) field of an entity, declared under the entity's UDF holder field in
 * the metadata file ("dynamic_fields"). Its value sits in the holder's object in the bean.
 */
public class DynamicField extends Field
{
	private String fieldGroup;
	private JSONObject additionalAttributes;

	DynamicField(Entity entity, JSONObject json, long id, Field holder)
	{
		load(entity, json, id, holder);
		// Null, not an empty string, when the metadata omits field_group; additionalAttributes is
		// likewise null when absent.
		this.fieldGroup = json.optString("field_group", null);
		this.additionalAttributes = json.optJSONObject("additional_attributes");
	}

	public JSONObject getAdditionalAttributes()
	{
		return additionalAttributes;
	}

	public String getFieldGroup()
	{
		return fieldGroup;
	}

	@Override
	public boolean isDynamicField()
	{
		return true;
	}
}
