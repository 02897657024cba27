/*
 * Typed access to a notification's fields, kept in the JSON of EntityBeanObject. The setters
 * return this bean, and the getters give null for absent values. The recipient helpers read the
 * arrays "to", "cc" and "bcc", whose entries may be objects or text.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean of a notification of a record (entities "request_notification" and "request_draft"): a
 * reply, forward or conversation mail with its recipients.
 */
public class NotificationBean extends EntityBeanObject
{
	public String getDescription()
	{
		return getStringValue("description");
	}

	public Object setDescription(Object description)
	{
		return putValue("description", description);
	}

	public Object getSubject()
	{
		return getStringValue("subject");
	}

	public Object setSubject(String subject)
	{
		return putValue("subject", subject);
	}

	public boolean getIsDraft()
	{
		// Gives false when the field is absent or JSON null, so callers always get a plain
		// boolean.
		return Boolean.TRUE.equals(getBooleanValue("is_draft"));
	}

	public boolean getIsSystemNotification()
	{
		return Boolean.TRUE.equals(getBooleanValue("is_system_notification"));
	}

	public String getMessageID()
	{
		return getStringValue("message_id");
	}

	public Object setMessageID(String messageId)
	{
		return putValue("message_id", messageId);
	}

	public Object getNotificationID()
	{
		// The record's own id, read through getId.
		return getId();
	}

	public String getNotificationType()
	{
		return getStringValue("type");
	}

	public Object setNotificationType(String type)
	{
		return putValue("type", type);
	}

	/**
	 * The user the notification goes to: the first "to" recipient that is a user.
	 */
	public Object getRecipientID()
	{
		JSONArray to = optJSONArray("to");
		if(to != null)
		{
			for(int i = 0; i < to.length(); i++)
			{
				// Entries that are not objects, or that have no "id", are skipped; the first entry
				// with an id ends the search, and a non-numeric id gives null.
				JSONObject recipient = to.optJSONObject(i);
				if(recipient != null && recipient.has("id"))
				{
					return toLong(recipient.opt("id"));
				}
			}
		}
		return null;
	}

	public Object getRecommendTemplateId()
	{
		return getRefId("recommend_template");
	}

	public Object setAttachments(JSONArray attachments)
	{
		return putValue("attachments", attachments);
	}

	public Object setIsPublic(Boolean isPublic)
	{
		return putValue("is_public", isPublic);
	}

	/**
	 * The mail addresses of one recipient field ("to", "cc" or "bcc"): its entries' email_id, or
	 * the entries themselves when they are text.
	 */
	public List<String> getEmailAddresses(String recipientField)
	{
		List<String> addresses = new ArrayList<>();
		// An absent or non-array field gives an empty list, never null.
		JSONArray recipients = optJSONArray(recipientField);
		if(recipients != null)
		{
			for(int i = 0; i < recipients.length(); i++)
			{
				Object entry = recipients.opt(i);
				// [{"email_id": " A "}, "B", {"name": "C"}] gives ["A", "B"]: object entries give
				// their email_id, text entries give themselves, and blank or missing values are
				// dropped after trimming.
				String address = entry instanceof JSONObject ? ((JSONObject) entry).optString("email_id", null) : (entry == null || entry == JSONObject.NULL ? null : entry.toString());
				if(address != null && !address.trim().isEmpty())
				{
					addresses.add(address.trim());
				}
			}
		}
		return addresses;
	}
}
