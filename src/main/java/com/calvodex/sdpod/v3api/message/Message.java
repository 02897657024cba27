/*
 * Holds one response message, with its text resolved once in the constructor and rendered by
 * getMessageJSON. Because localize runs at construction, the text follows the user in APIContext
 * at that moment, not when the response is written.
 */
package com.calvodex.sdpod.v3api.message;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;

/**
 * One message of an API response: its type, status code, text (from the resource bundle) and the
 * field(s) it is about.
 */
public class Message
{
	private static Logger logger = Logger.getLogger(Message.class.getName());

	private MessageType type;
	private int errorCode;
	private String messageKey;
	private String message;
	private Object field;
	private JSONObject additionalInfo;

	public Message(MessageType type, int errorCode, String messageKey, Object[] args, Object field, JSONObject additionalInfo)
	{
		this.type = type;
		this.errorCode = errorCode;
		this.messageKey = messageKey;
		this.message = localize(messageKey, args);
		this.field = field;
		this.additionalInfo = additionalInfo;
	}

	/**
	 * The text of a resource key in the current user's bundle, its {n} arguments filled in. A key
	 * the bundle lacks is returned as it is.
	 */
	public static String localize(String key, Object[] args)
	{
		if(key == null)
		{
			return null;
		}
		String text = null;
		try
		{
			// Any exception from the bundle lookup is only logged at FINE, and the key then stands
			// in as the text.
			text = new SDResourceBundle(APIContext.getLoggedInUserId()).getString(key);
		}
		catch(Exception e)
		{
			logger.log(Level.FINE, "No text for " + key, e);
		}
		// An empty text is treated like a missing one.
		if(text == null || text.isEmpty())
		{
			text = key;
		}
		if(args != null && args.length > 0)
		{
			try
			{
				// Arguments fill {n} placeholders, e.g. "{0} is required" with ["subject"] gives
				// "subject is required". If the pattern is invalid, the text stays unformatted.
				text = MessageFormat.format(text, args);
			}
			catch(IllegalArgumentException e)
			{
				logger.log(Level.FINE, "Bad pattern for " + key, e);
			}
		}
		return text;
	}

	public MessageType getType()
	{
		return type;
	}

	public Object getErrorCode()
	{
		return errorCode;
	}

	public String getMessageKey()
	{
		return messageKey;
	}

	public Object getField()
	{
		return field;
	}

	public JSONObject getMessageJSON()
	{
		JSONObject json = new JSONObject();
		json.put("status_code", errorCode);
		json.put("type", type.getTypeString());
		if(message != null)
		{
			json.put("message", message);
		}
		// A Collection or array becomes a "fields" array. Any other non-null value is sent as one
		// "field" string.
		if(field instanceof Collection)
		{
			json.put("fields", new JSONArray((Collection) field));
		}
		else if(field instanceof Object[])
		{
			json.put("fields", new JSONArray((Object[]) field));
		}
		else if(field != null)
		{
			json.put("field", field.toString());
		}
		if(additionalInfo != null)
		{
			// The additionalInfo keys are copied last, so a key such as "message" or "status_code"
			// in it overwrites the value set above.
			for(String key : additionalInfo.keySet())
			{
				json.put(key, additionalInfo.get(key));
			}
		}
		return json;
	}

	@Override
	public String toString()
	{
		return getMessageJSON().toString();
	}
}
