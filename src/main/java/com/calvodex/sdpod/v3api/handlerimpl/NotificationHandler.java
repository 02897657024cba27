/*
 * Mails notifications of a record around the default entity add. add first completes the bean: it
 * sets the sender from the calling user, keeps the original type, optionally replaces the type,
 * and trims the subject. It then stores the bean through the default add. For a non-draft whose
 * sending is not skipped, it then mails the notification, writes back the message id and
 * description, and only then records the parent history that addHistoryInParent held back.
 * Per-call state travels in the request's transient values: the NotificationTransientObject and
 * the pending history DataObject. Convenience operations are matched by enum name and routed to an
 * overridable method that here always fails with 4007.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mailserver.MailMessage;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationConvenienceOperations;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

/**
 * Handler of the notifications of a record (replies, forwards, conversations) and of their
 * drafts. Adding a notification that is not a draft sends it as a mail to its to, cc and bcc
 * addresses through the mail server; its message id and final description are then stored. If
 * the mail cannot be sent, the notification is removed again and the call fails.
 */
public class NotificationHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler
{
	private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());

	/**
	 * The key under which getTransientObject stores a transient object it had to create in the
	 * request.
	 */
	public static final String TRANSIENT_OBJECT_KEY = "notification_transient_object";

	/**
	 * The key of the DataObject whose parent history addHistoryInParent held back; add reads it
	 * after the mail has gone.
	 */
	private static final String PENDING_HISTORY_KEY = "notification_pending_history";

	public NotificationHandler()
	{
	}

	public NotificationHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The notification details passed along with the call (made when the call has none).
	 */
	protected NotificationTransientObject getTransientObject(APIRequest apiRequest)
	{
		// The object is looked up through NotificationV3APIUtil first. Only a newly made one is
		// stored in the request under TRANSIENT_OBJECT_KEY.
		NotificationTransientObject trans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
		if(trans == null)
		{
			trans = new NotificationTransientObject();
			apiRequest.setTransientValue(TRANSIENT_OBJECT_KEY, trans);
		}
		return trans;
	}

	/**
	 * A notification is a draft if the bean says so, or if the entity's fixed values map the
	 * is_draft field's "table.column" key to Boolean TRUE. Only a real Boolean counts, not the
	 * string "true".
	 */
	protected boolean isDraft(NotificationBean bean)
	{
		if(bean.getIsDraft())
		{
			return true;
		}
		JSONObject fixed = entity.getFixedValues();
		Field draftField = entity.getFieldByName("is_draft");
		return fixed != null && draftField != null && Boolean.TRUE.equals(fixed.opt(draftField.getTableName() + "." + draftField.getColumnName()));
	}

	@Override
	public void add(APIRequest apiRequest)
	{
		// Input that is not a NotificationBean gets the plain default add, with no mail and no
		// preparation.
		EntityBeanObject current = apiRequest.inputData.getCurrentBeanObject();
		if(!(current instanceof NotificationBean))
		{
			super.add(apiRequest);
			return;
		}
		NotificationBean notifyBean = (NotificationBean) current;
		NotificationTransientObject notifyTrans = getTransientObject(apiRequest);
		boolean draft = isDraft(notifyBean);
		try
		{
			// The sender defaults to the calling user; an id already set on the transient object
			// takes precedence.
			if(notifyTrans.getFromUserId() == null)
			{
				notifyTrans.setFromUserId(apiRequest.userId);
			}
			// A sender bean of the field's referenced entity, carrying only the id, is added only
			// when the input names no sender.
			if(!notifyBean.has("sender") && entity.getFieldByName("sender") != null && notifyTrans.getFromUserId() != null)
			{
				EntityBeanObject sender = EntityBeanObject.getNewBeanObject(entity.getFieldByName("sender").getRefEntity());
				sender.setId(EntityBeanObject.toLong(notifyTrans.getFromUserId()));
				notifyBean.put("sender", sender);
			}
			// The original type is recorded before replaceNotificationTypes may change the bean's
			// type.
			if(notifyTrans.getOriginalNotificationType() == null)
			{
				notifyTrans.setOriginalNotificationType(notifyBean.getNotificationType());
			}
			if(!draft && !Boolean.TRUE.equals(notifyTrans.getSkipReplaceNotificationTypes()))
			{
				replaceNotificationTypes(notifyBean);
			}
			modifySubjectAndContentDetails(apiRequest, notifyBean, notifyTrans);
		}
		catch(Exception e)
		{
			// A failure while preparing stops before anything is stored; the response then holds
			// only that failure.
			failed(apiRequest, e);
			return;
		}
		super.add(apiRequest);
		// No mail is sent for drafts, for calls that ask to skip sending, or when the default add
		// left no response or a failed one.
		if(draft || Boolean.TRUE.equals(notifyTrans.getSkipSendNotification()) || apiRequest.er == null || MessageType.FAILED.equals(apiRequest.er.getFinalStatus()))
		{
			return;
		}
		Long notificationId = notifyBean.getId();
		try
		{
			setInReplyTo(apiRequest, notifyTrans);
			sendMailNotification(notifyBean, notifyTrans);
			handleDataAfterNotify(notifyBean, notifyTrans);
			// addHistoryInParent left this DataObject during super.add. It is written only now, so
			// history shows only notifications whose mail actually went out.
			DataObject addedDO = (DataObject) apiRequest.getTransientValue(PENDING_HISTORY_KEY);
			if(addedDO != null)
			{
				super.addHistoryInParent(apiRequest, notificationId, "add", notifyBean, addedDO);
			}
			// The response is rebuilt from the stored rows, so it carries the message id and
			// description just written rather than the input.
			EntityBeanObject stored = get(notificationId, getEntityDO(notificationId));
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
			er.setData(stored);
			er.addMessages(new EntityMessages().addLocalizedSuccessMessage("sdp.api.operation.success"));
			apiRequest.er = er;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Notification " + notificationId + " could not be sent", e);
			// The stored notification is removed so that no unsent record remains. A failing
			// delete is only logged, so the original error still reaches the response.
			try
			{
				handleDelete(getEntityDO(notificationId), apiRequest, notifyBean);
			}
			catch(Exception deleteEx)
			{
				logger.log(Level.SEVERE, "Notification " + notificationId + " could not be removed after the failure", deleteEx);
			}
			// handleError ends the request's transaction and logs; failed then replaces the
			// response with the original error.
			handleError(apiRequest, e);
			failed(apiRequest, e);
		}
	}

	/**
	 * A notification that is to be mailed enters the parent's history only once its mail has
	 * left (see add).
	 */
	@Override
	protected void addHistoryInParent(APIRequest apiRequest, Long id, String operation, EntityBeanObject bean, DataObject dobj) throws Exception
	{
		// History is held back only for the add of a non-draft that is to be mailed. Edits, drafts
		// and calls that skip sending write history at once.
		if("add".equals(operation) && bean instanceof NotificationBean && !isDraft((NotificationBean) bean) && !Boolean.TRUE.equals(getTransientObject(apiRequest).getSkipSendNotification()))
		{
			// Only one DataObject is kept per request; a later one under the same key replaces it.
			apiRequest.setTransientValue(PENDING_HISTORY_KEY, dobj);
			return;
		}
		super.addHistoryInParent(apiRequest, id, operation, bean, dobj);
	}

	private void failed(APIRequest apiRequest, Exception e)
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity);
		er.addMessages(new EntityMessages().addFailure(e));
		apiRequest.er = er;
	}

	/**
	 * A notification is stored with the time it is made (sent_time).
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Field sentTime = entity.getFieldByName("sent_time");
		// Entities without sent_time, or without a row of its table, are returned as converted.
		Row row = sentTime == null ? null : dobj.getFirstRow(sentTime.getTableName());
		if(row != null)
		{
			row.set(sentTime.getColumnName(), System.currentTimeMillis());
		}
		return dobj;
	}

	/**
	 * Turns the requested notification type into the stored one; kept as given by default.
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean)
	{
	}

	/**
	 * Completes subject and content before the notification is stored: surrounding blanks are
	 * removed and a missing description becomes empty.
	 */
	protected void modifySubjectAndContentDetails(APIRequest apiRequest, NotificationBean notifyBean, NotificationTransientObject notifyTrans)
	{
		Object subject = notifyBean.getSubject();
		if(subject != null)
		{
			// toString is used because the subject is held as an Object; a null subject stays
			// null.
			notifyBean.setSubject(subject.toString().trim());
		}
		if(notifyBean.getDescription() == null)
		{
			notifyBean.setDescription("");
		}
	}

	/**
	 * Sets the mail the notification answers (for threading); the generic notification answers
	 * none.
	 */
	public void setInReplyTo(APIRequest apiRequest, NotificationTransientObject notifyTrans) throws Exception
	{
	}

	/**
	 * Sends the notification as a mail to its to, cc and bcc addresses; its message id is kept in
	 * the bean. No recipient gives 4012 (field "to"), a mail that cannot be sent 4000.
	 */
	protected void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception
	{
		// Each list is joined with commas; for example, to addresses x and y give "x,y", and no
		// addresses give "".
		String to = String.join(",", notifyBean.getEmailAddresses("to"));
		String cc = String.join(",", notifyBean.getEmailAddresses("cc"));
		String bcc = String.join(",", notifyBean.getEmailAddresses("bcc"));
		// The call fails only when all three are empty, so a mail with only cc or bcc still goes
		// out with an empty to.
		if(to.isEmpty() && cc.isEmpty() && bcc.isEmpty())
		{
			throw new SDPAPIException("sdp.api.error.4012", 4012, "to");
		}
		Long senderId = EntityBeanObject.toLong(notifyTrans.getFromUserId());
		OutgoingMailBuilder builder = new OutgoingMailBuilder()
			.setToAddress(to)
			.setCcAddress(cc.isEmpty() ? null : cc)
			.setBccAddress(bcc.isEmpty() ? null : bcc)
			.setTitle(notifyBean.getSubject() == null ? "" : notifyBean.getSubject().toString())
			.setDescription(notifyBean.getDescription())
			.setNotificationType(notifyBean.getNotificationType())
			.setRecipientId(EntityBeanObject.toLong(notifyBean.getRecipientID()))
			.setSystemNotification(notifyBean.getIsSystemNotification())
			.setInReplyTo(notifyTrans.getInReplyTo());
		// System notifications, and senders without a non-blank mail address, keep the builder's
		// default sender.
		if(senderId != null && !notifyBean.getIsSystemNotification())
		{
			String senderMail = ServiceDeskUtil.getInstance().getUserEMailID(senderId);
			if(senderMail != null && !senderMail.trim().isEmpty())
			{
				builder.setSender(senderMail);
			}
		}
		OutgoingMail mail = builder.build();
		// The message id is the notification's before the mail leaves, so a failed send is known by it too
		mail.messageId = MailMessage.newMessageId();
		notifyBean.setMessageID(mail.messageId);
		String messageId = NotificationFactory.getInstance().sendMail(mail);
		// A null id from sendMail counts as a failure; otherwise the returned id replaces the one
		// made here.
		if(messageId == null)
		{
			throw new SDPAPIException("sdp.api.notification.mail.failed", 4000);
		}
		notifyBean.setMessageID(messageId);
	}

	/**
	 * After the mail went out, stores the notification's message id and its description as it
	 * now stands (e.g. with links disabled).
	 */
	public void handleDataAfterNotify(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception
	{
		// An unstored bean without an id has nothing to update.
		Long id = notificationBean.getId();
		if(id == null)
		{
			return;
		}
		DataObject dobj = getEntityDO(id);
		boolean changed = setStoredValue(dobj, "message_id", notificationBean.getMessageID());
		// changed is placed after the call so that the description is still written when
		// message_id has already set the flag; the reverse order would skip it by short-circuit.
		changed = setStoredValue(dobj, "description", notificationBean.getDescription()) || changed;
		if(changed)
		{
			// One update writes both columns, and only when at least one was set.
			DataAccessUtil.getInstance().update(dobj);
		}
	}

	private boolean setStoredValue(DataObject dobj, String fieldName, Object value) throws Exception
	{
		Field field = entity.getFieldByName(fieldName);
		// A null value never overwrites a stored one.
		if(field == null || field.getColumnName() == null || value == null)
		{
			return false;
		}
		Row row = dobj.getFirstRow(field.getTableName());
		if(row == null)
		{
			// When the field's table has no row yet, a new row is made. Its linking columns are
			// copied from the base table's row, with columns[i] taking base's fromColumns[i], and
			// the field value is set before the row is added.
			Row base = dobj.getFirstRow(entity.getTableName());
			Entity.EntityTable table = entity.getTable(field.getTableName());
			if(base == null || table == null)
			{
				return false;
			}
			row = new Row(field.getTableName());
			// The loop relies on columns and fromColumns having the same length and order.
			for(int i = 0; i < table.getColumns().length; i++)
			{
				row.set(table.getColumns()[i], base.get(table.getFromColumns()[i]));
			}
			row.set(field.getColumnName(), value);
			dobj.addRow(row);
			return true;
		}
		row.set(field.getColumnName(), value);
		dobj.updateRow(row);
		return true;
	}

	/**
	 * Told of a notification that could not be sent; the failure is logged.
	 */
	protected void handleError(APIRequest apiRequest, Exception exception)
	{
		apiRequest.endTxn();
		logger.log(Level.SEVERE, "Notification of " + apiRequest + " failed: " + getExceptionDescription(exception));
	}

	/**
	 * The text of a failure, for history and logs.
	 */
	public String getExceptionDescription(Exception e)
	{
		if(e instanceof SDPAPIException)
		{
			SDPAPIException apiEx = (SDPAPIException) e;
			// When there is no message key, one is built from the error code; for example, code
			// 4012 gives "sdp.api.error.4012".
			String key = apiEx.getMessageKey() != null ? apiEx.getMessageKey() : "sdp.api.error." + apiEx.getErrorCode();
			return Message.localize(key, apiEx.getMessageArgs());
		}
		// Other exceptions give their message, or the class's simple name when there is none; a
		// null exception gives null.
		return e == null ? null : (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
	}

	/**
	 * Convenience operations of notifications (e.g. split_as_new_request) go to
	 * handleNotificationConvenienceOperation; the others to the default ones.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception, SDPAPIException
	{
		// The name is matched case-insensitively against the enum constants; a null or unknown
		// name falls through to the default handling.
		NotificationConvenienceOperations op = getNotificationOperation(apiRequest.convenienceOperationName);
		if(op != null)
		{
			APIResult result = handleNotificationConvenienceOperation(op, apiRequest);
			// The result's response is used only when the operation did not set apiRequest.er
			// itself.
			if(result != null && apiRequest.er == null)
			{
				apiRequest.er = result.er;
			}
			return result;
		}
		return super.handleOperation(apiRequest);
	}

	private static NotificationConvenienceOperations getNotificationOperation(String name)
	{
		if(name == null)
		{
			return null;
		}
		for(NotificationConvenienceOperations op : NotificationConvenienceOperations.values())
		{
			if(op.name().equalsIgnoreCase(name))
			{
				return op;
			}
		}
		return null;
	}

	/**
	 * A notification convenience operation that the entity's handler does not offer for this
	 * operation: 4007.
	 */
	protected APIResult handleNotificationConvenienceOperation(NotificationConvenienceOperations notifyConvenienceOperation, APIRequest apiRequest) throws Exception, SDPAPIException
	{
		throw new SDPAPIException("sdp.api.error.invalid.operation", 4007);
	}

	/**
	 * Fills a notification from a template: the template's subject and content with the
	 * ${...} variables of the record (the record's handler replaceVariables) go to "subject" and
	 * "description" of the notification object.
	 */
	public void replaceTemplateDollarVariables(String content, String subject, WorkOrder woBean, JSONObject notificationObject, String type, NotificationBean oldBean, String mode)
	{
		try
		{
			// Without a record bean or its entity, the request entity's handler does the
			// replacing, with no record id.
			Entity moduleEntity = woBean != null && woBean.getEntity() != null ? woBean.getEntity() : Entity.getByName("request");
			APIHandler handler = moduleEntity.getHandlerInstance();
			// replaceVariables gets true as its last argument for every mode but SMS (case
			// ignored); the subject always gets false.
			boolean encode = !"SMS".equalsIgnoreCase(mode);
			Long moduleId = woBean != null ? woBean.getId() : null;
			if(handler instanceof DefaultEntityHandler)
			{
				DefaultEntityHandler moduleHandler = (DefaultEntityHandler) handler;
				notificationObject.put("subject", subject == null ? "" : moduleHandler.replaceVariables(moduleId, subject, woBean, false));
				notificationObject.put("description", content == null ? "" : moduleHandler.replaceVariables(moduleId, content, woBean, encode));
			}
			else
			{
				notificationObject.put("subject", subject == null ? "" : subject);
				notificationObject.put("description", content == null ? "" : content);
			}
			// A type already present in the object is kept.
			if(type != null && !notificationObject.has("type"))
			{
				notificationObject.put("type", type);
			}
		}
		catch(Exception e)
		{
			// Any failure falls back to the raw texts, so the object always gets a subject and a
			// description.
			logger.log(Level.SEVERE, "Variables of the " + type + " template could not be replaced", e);
			notificationObject.put("subject", subject == null ? "" : subject);
			notificationObject.put("description", content == null ? "" : content);
		}
	}

	/**
	 * The path of a notification below its parent: "/{plural}/{id}", with "/_metainfo" for
	 * metainfo.
	 */
	@Override
	public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName)
	{
		// This is built as in NotesHandler and ignores the parent; for example, id 12 with
		// METAINFO gives "/{plural}/12/_metainfo".
		String url = "/" + entity.getPluralName();
		if(bean != null && bean.getId() != null)
		{
			url += "/" + bean.getId();
		}
		if(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO.equals(operationType))
		{
			url += "/_metainfo";
		}
		return url;
	}
}
