/*
 * Extends the default entity handling of chat pins in two ways: conversion stamps the requester as
 * the pin's pinned_by, and each successful add or delete is followed by a chat notification. The
 * notification needs the chat id, taken from the parent id of the request path, and the pinned
 * message's id, taken from the bean's "message" object; when either is missing it is skipped. A
 * failed notification is logged and never undoes the add or delete.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ChatUtil;

/**
 * Handler of the pinned messages of a chat (/chats/{id}/pin_messages). A pin is made by the
 * calling user; the chat's members are told of a pin and of its removal
 * (ChatUtil.intimateNewPinMessage).
 */
public class PinMessageHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(PinMessageHandler.class.getName());

	public PinMessageHandler()
	{
	}

	public PinMessageHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// Runs after the default conversion, so the requester's user id replaces any pinned_by
		// sent in the body; skipped when the entity lacks that field or there is no base row.
		DataObject dobj = super.convertToDO(apiRequest);
		Field pinnedBy = entity.getFieldByName("pinned_by");
		Row base = dobj.getFirstRow(entity.getTableName());
		if(pinnedBy != null && base != null)
		{
			base.set(pinnedBy.getColumnName(), apiRequest.userId);
		}
		return dobj;
	}

	@Override
	protected EntityBeanObject addOne(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		EntityBeanObject added = super.addOne(apiRequest, bean);
		intimate(apiRequest, added);
		return added;
	}

	@Override
	protected void deleteOne(APIRequest apiRequest, Long id) throws Exception
	{
		// Reads the pin before deleting it, since the notification needs its "message" id and the
		// record is gone afterwards.
		EntityBeanObject pin = get(id, getEntityDO(id));
		super.deleteOne(apiRequest, id);
		intimate(apiRequest, pin);
	}

	private void intimate(APIRequest apiRequest, EntityBeanObject pin)
	{
		Long chatId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
		JSONObject message = pin == null ? null : pin.optJSONObject("message");
		Long chatInfoId = message == null ? null : EntityBeanObject.toLong(message.opt("id"));
		if(chatId == null || chatInfoId == null)
		{
			return;
		}
		try
		{
			ChatUtil.getInstance().intimateNewPinMessage(chatInfoId, apiRequest.userId, chatId, new JSONObject(pin.toString()));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Members of chat " + chatId + " could not be told of the pin of message " + chatInfoId, e);
		}
	}
}
