/*
 * Formats the date fields of an entity's bean for API answers, replacing raw millis with a value
 * and display_value pair in the logged-in user's time zone. handleDateTimeValues walks the
 * entity's fields, skips those that are not dates or are absent, null or already formatted, and
 * calls getDateValue for the rest. It changes the bean in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * Shapes the values of an entity's bean for answers: dates become {"value": "<epoch millis>",
 * "display_value": "<date in the user's time zone>"}.
 */
public class EntityTransformer
{
	public static final String DATE_TIME_FORMAT = "MMM d, yyyy hh:mm a";
	public static final String DATE_FORMAT = "MMM d, yyyy";

	protected final Entity entity;

	public EntityTransformer(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * The API value of a date: its millis as text and its display value.
	 */
	public static JSONObject getDateValue(long millis, FieldType type)
	{
		// A new SimpleDateFormat is made per call because instances are not thread-safe. DATE
		// fields omit the time; other date types add hours, minutes and AM/PM.
		SimpleDateFormat format = new SimpleDateFormat(type == FieldType.DATE ? DATE_FORMAT : DATE_TIME_FORMAT);
		TimeZone zone = null;
		try
		{
			Long userId = APIContext.getLoggedInUserId();
			zone = userId != null ? ServiceDeskUtil.getUserTimeZoneFromCache(userId) : null;
		}
		catch(Exception e)
		{
			zone = null;
		}
		format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
		JSONObject value = new JSONObject();
		// The value is text, so 1700000000000 is written as "1700000000000", not as a number.
		value.put("value", String.valueOf(millis));
		value.put("display_value", format.format(new Date(millis)));
		return value;
	}

	/**
	 * Gives every date field of the bean its API form (a number or a value without a display
	 * value is completed; 0 becomes null).
	 */
	public Object handleDateTimeValues(EntityBeanObject bean)
	{
		if(bean == null)
		{
			return null;
		}
		for(Field field : entity.getFields())
		{
			if(!FieldType.isDate(field.getFieldType()) || !bean.has(field.getName()) || bean.isNull(field.getName()))
			{
				continue;
			}
			Object value = bean.opt(field.getName());
			// Values that already have a display_value are left as they are, so a second call
			// changes nothing.
			if(value instanceof JSONObject && ((JSONObject) value).has("display_value"))
			{
				continue;
			}
			Long millis = EntityBeanObject.toLong(value);
			// Values that toLong cannot convert, and zero or negative millis, become JSON null.
			bean.put(field.getName(), millis == null || millis <= 0 ? JSONObject.NULL : getDateValue(millis, field.getFieldType()));
		}
		return bean;
	}
}
