/*
 * Collects the messages of one entity in an API response and derives the entity's status and
 * status code from them. Failures arrive either as exceptions through addFailure or as resource
 * keys through addLocalizedMesasge, and each becomes a Message whose text is localized when it is
 * built. getFinalStatus and getStatusCode both scan the list in insertion order and look only at
 * FAILED entries, so the first failure added decides the code.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * The messages of one entity in an API response. The final status is FAILED as soon as one
 * message failed, SUCCESS otherwise.
 */
public class EntityMessages
{
	private static Logger logger = Logger.getLogger(EntityMessages.class.getName());

	public static final int SUCCESS_CODE = 2000;
	public static final int GENERIC_FAILURE_CODE = 4000;

	private final List<Message> messages = new ArrayList<>();

	public EntityMessages()
	{
	}

	public EntityMessages addFailure(Exception e)
	{
		if(e instanceof SDPAPIException)
		{
			SDPAPIException apiEx = (SDPAPIException) e;
			// An SDPAPIException without a message key falls back to a key built from its code,
			// e.g. code 4001 gives "sdp.api.error.4001".
			String key = apiEx.getMessageKey() != null ? apiEx.getMessageKey() : "sdp.api.error." + apiEx.getErrorCode();
			messages.add(new Message(MessageType.FAILED, apiEx.getErrorCode(), key, apiEx.getMessageArgs(), apiEx.getInputField(), apiEx.getAdditionalInfo()));
		}
		else
		{
			// Any other exception is logged with its stack trace and reported only under the
			// generic code 4000, so its own text never reaches the response.
			logger.log(Level.SEVERE, "API operation failed", e);
			messages.add(new Message(MessageType.FAILED, GENERIC_FAILURE_CODE, "sdp.api.error." + GENERIC_FAILURE_CODE, null, null, null));
		}
		return this;
	}

	public EntityMessages addLocalizedMesasge(MessageType type, String key)
	{
		return addLocalizedMesasge(type, key, null);
	}

	public EntityMessages addLocalizedMesasge(MessageType type, String key, Object[] args)
	{
		// Only FAILED maps to 4000; WARNING and INFO get 2000, the same as SUCCESS.
		int code = MessageType.FAILED.equals(type) ? GENERIC_FAILURE_CODE : SUCCESS_CODE;
		messages.add(new Message(type, code, key, args, null, null));
		return this;
	}

	public EntityMessages addLocalizedSuccessMessage(String key)
	{
		return addLocalizedMesasge(MessageType.SUCCESS, key, null);
	}

	public MessageType getFinalStatus()
	{
		for(Message message : messages)
		{
			if(MessageType.FAILED.equals(message.getType()))
			{
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	public List<Message> getMessages()
	{
		// The live list is returned, so a message added through it also changes what
		// getFinalStatus and getStatusCode report.
		return messages;
	}

	/**
	 * The status code of the first failure, or 2000 when nothing failed.
	 */
	public int getStatusCode()
	{
		for(Message message : messages)
		{
			if(MessageType.FAILED.equals(message.getType()))
			{
				// getErrorCode boxes an int, so this cast always succeeds.
				return (Integer) message.getErrorCode();
			}
		}
		return SUCCESS_CODE;
	}

	@Override
	public String toString()
	{
		return messages.toString();
	}
}
