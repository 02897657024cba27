/*
 * Stores a chat message and moves its chat forward. convertToDO stamps the sender and send time
 * onto the base row and the bean. addOne lets the generic add write the message, then sets the
 * parent chat's LAST_MESG_TIME to the stored time and tells the chat's members. The chat is known
 * only from the path's parent id, so a message added outside /chats/{id}/messages updates no chat.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ChatUtil;

/**
 * Handler of the messages of a chat (/chats/{id}/messages). A new message is sent by the calling
 * user at the present time; once stored, the chat's last message time is moved on and the chat's
 * members are told of it (ChatUtil.intimateNewChatMessage).
 */
public class ChatMessageHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(ChatMessageHandler.class.getName());

	public ChatMessageHandler()
	{
	}

	public ChatMessageHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Row base = dobj.getFirstRow(entity.getTableName());
		long now = System.currentTimeMillis();
		// The sender and time are always set by the server, so values for them in the input are
		// replaced.
		setColumn(base, "user", apiRequest.userId);
		setColumn(base, "time", now);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		// The bean carries the same time as {"value": "<millis>"}, so later steps of the add that
		// read the bean see the time written to the row.
		bean.put("time", new JSONObject().put("value", String.valueOf(now)));
		return dobj;
	}

	/**
	 * Writes a value only when the field exists, has a column and lives in the base table;
	 * otherwise nothing is written and no error is raised.
	 */
	private void setColumn(Row base, String fieldName, Object value)
	{
		Field field = entity.getFieldByName(fieldName);
		if(field != null && field.getColumnName() != null && entity.getTableName().equalsIgnoreCase(field.getTableName()))
		{
			base.set(field.getColumnName(), value);
		}
	}

	@Override
	protected EntityBeanObject addOne(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		EntityBeanObject added = super.addOne(apiRequest, bean);
		// The parent id of the path is the chat's id; without one the chat is not touched and no
		// one is told.
		Long chatId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
		if(chatId != null)
		{
			Long time = EntityBeanObject.toLong(added.opt("time"));
			UpdateQueryImpl update = new UpdateQueryImpl("Chat");
			update.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, 0));
			// When the stored time cannot be read as a number, the present time is used instead.
			update.setUpdateColumn("LAST_MESG_TIME", time != null ? time : System.currentTimeMillis());
			DataAccessUtil.getInstance().update(update);
			// A failed notice is only logged, so the message stays stored and the call still
			// succeeds.
			try
			{
				ChatUtil.getInstance().intimateNewChatMessage(added.getId(), apiRequest.userId, chatId, added);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Members of chat " + chatId + " could not be told of message " + added.getId(), e);
			}
		}
		return added;
	}
}
