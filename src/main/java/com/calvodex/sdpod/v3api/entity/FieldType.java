/*
 * Names the data types of entity fields and converts them to and from the lower-case text used in
 * the metadata, where a missing type means STRING.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Data type of an entity field, as named by the "type" of the field in the metadata file.
 * ENTITY is a reference to another entity, CHILD a link to the sub-entities of a record, GROUP a
 * holder of sub-fields and UDF the holder of the dynamic (additional) fields.
 */
public enum FieldType
{
	STRING, HTML, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, DATETIME, JSON, ENTITY, CHILD, GROUP, UDF;

	public String getTypeAsStr()
	{
		return name().toLowerCase();
	}

	public static boolean isDate(FieldType type)
	{
		return type == DATE || type == DATETIME;
	}

	public static FieldType getType(String type)
	{
		if(type == null || type.isEmpty())
		{
			return STRING;
		}
		// Case is ignored, so "Date" gives DATE, but an unknown name makes valueOf throw
		// IllegalArgumentException.
		return FieldType.valueOf(type.toUpperCase());
	}
}
