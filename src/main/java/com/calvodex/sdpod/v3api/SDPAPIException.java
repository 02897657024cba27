/*
 * Builds an exception from loosely typed arguments by sorting each one, by its runtime type, into
 * a status code, message key, message arguments, input field or extra JSON data. Whenever no code
 * is given, the code is 4000. The getters only read back what the constructors stored.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

import org.json.JSONObject;

/**
 * Failure of a v3 API call. It carries the API status code (4000 general failure, 4001 invalid
 * value, 4002 unauthorised, 4004 internal error, 4007 invalid URL or record, 4012 mandatory field
 * missing...), the resource key of its message with its arguments, and the input field(s) it is
 * about. Extra data (a JSONObject) is sent back with the message.
 */
public class SDPAPIException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int errorCode = 4000;
	private String messageKey = null;
	private Object[] messageArgs = null;
	private Object inputField = null;
	private JSONObject additionalInfo = null;

	public SDPAPIException()
	{
		super();
	}

	/**
	 * An Integer is the status code; a String is the message key (code 4000); an exception
	 * becomes the cause of an internal error (4004).
	 */
	public SDPAPIException(Object codeOrKey)
	{
		// The message is the argument's text, so a null argument gives the message "null" and
		// leaves every field at its default.
		super(String.valueOf(codeOrKey));
		// Numbers are tested first, so new SDPAPIException(4002) sets code 4002 and no message
		// key.
		if(codeOrKey instanceof Number)
		{
			errorCode = ((Number) codeOrKey).intValue();
		}
		else if(codeOrKey instanceof Throwable)
		{
			initCause((Throwable) codeOrKey);
			errorCode = 4004;
		}
		else if(codeOrKey != null)
		{
			messageKey = codeOrKey.toString();
		}
	}

	/**
	 * Either (message key, status code) or (status code, field name / extra data object).
	 */
	public SDPAPIException(Object first, Object second)
	{
		super(String.valueOf(first));
		if(first instanceof Number)
		{
			// A number first means (code, detail): new SDPAPIException(4012, "subject") gives code
			// 4012 and input field "subject", while a JSONObject detail goes to the extra data
			// instead.
			errorCode = ((Number) first).intValue();
			setDetail(second);
		}
		else
		{
			messageKey = first == null ? null : first.toString();
			// With a key first, a numeric second argument is the code, as in ("key", 4001);
			// anything else is a detail and the code stays 4000.
			if(second instanceof Number)
			{
				errorCode = ((Number) second).intValue();
			}
			else
			{
				setDetail(second);
			}
		}
	}

	public SDPAPIException(String messageKey, int errorCode, String field)
	{
		super(messageKey);
		this.messageKey = messageKey;
		this.errorCode = errorCode;
		this.inputField = field;
	}

	/**
	 * Message key, its arguments (one value, an array or a list), status code and the field(s).
	 */
	public SDPAPIException(String messageKey, Object args, Object errorCode, Object field)
	{
		super(messageKey);
		this.messageKey = messageKey;
		// Arguments are always kept as an array: an array as given, a list copied into one, a
		// single value wrapped, so "x" becomes ["x"]; a null or non-numeric code below leaves
		// 4000.
		if(args instanceof Object[])
		{
			messageArgs = (Object[]) args;
		}
		else if(args instanceof List)
		{
			messageArgs = ((List) args).toArray();
		}
		else if(args != null)
		{
			messageArgs = new Object[]{args};
		}
		if(errorCode instanceof Number)
		{
			this.errorCode = ((Number) errorCode).intValue();
		}
		if(field instanceof List)
		{
			// An empty field list is stored as null, so callers see no field rather than an empty
			// list.
			this.inputField = ((List) field).isEmpty() ? null : field;
		}
		else
		{
			this.inputField = field;
		}
	}

	private void setDetail(Object detail)
	{
		if(detail instanceof JSONObject)
		{
			additionalInfo = (JSONObject) detail;
		}
		else if(detail != null)
		{
			inputField = detail;
		}
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public Object getInputField()
	{
		return inputField;
	}

	public String getMessageKey()
	{
		return messageKey;
	}

	public Object[] getMessageArgs()
	{
		return messageArgs;
	}

	public JSONObject getAdditionalInfo()
	{
		return additionalInfo;
	}
}
