/*
 * Static lookups of a holder field's dynamic fields, delegated to the entity that owns the holder.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Map;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The dynamic (additional) fields declared under a UDF holder field of an entity.
 */
public class UDFValueHandler
{
	private UDFValueHandler()
	{
	}

	public static Map<String, Field> getDynamicFields(Field holder)
	{
		return holder.getEntity().getDynamicFields(holder);
	}

	public static Field getDynamicField(Field holder, String name)
	{
		// Null when the holder has no dynamic field of that name.
		return getDynamicFields(holder).get(name);
	}
}
