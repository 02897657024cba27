/*
 * Exercises the chat-message and pin validators through the v3 API and checks the status code in
 * each answer's response_status. Request chats come from RequestChatTest.startRequestChat(). Chats
 * between technicians are inserted directly into Chat and ChatUsers. Messages are then posted and
 * pinned as different users, and RequestChatTest.poll() reads the notices the other member
 * receives.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.handlerimpl.RequestChatTest;
import com.calvodex.servicedesk.server.TestServer;

/**
 * The rules of ChatMessageValidator and PinMessageValidator, through the v3 API.
 */
public class ChatValidatorTest
{
	private static JSONObject post(String chatId, String login, JSONObject message) throws Exception
	{
		return TestServer.api("POST", "/chats/" + chatId + "/messages", login, new JSONObject().put("chat_message", message)).json();
	}

	private static JSONObject pin(String chatId, String login, String messageId, long pinnedTime, Long endTime) throws Exception
	{
		// The end time is left out when null, so a pin with no end can be sent.
		JSONObject pin = new JSONObject().put("message", new JSONObject().put("id", messageId)).put("pinned_time", new JSONObject().put("value", pinnedTime));
		if(endTime != null)
		{
			pin.put("end_time", new JSONObject().put("value", endTime));
		}
		return TestServer.api("POST", "/chats/" + chatId + "/pin_messages", login, new JSONObject().put("pin_message", pin)).json();
	}

	private static int code(JSONObject answer)
	{
		return answer.getJSONObject("response_status").getInt("status_code");
	}

	private static JSONObject text(String text)
	{
		return new JSONObject().put("type", "text").put("text", text);
	}

	/**
	 * A running chat of the two technicians (administrator and technician); the program has no
	 * call that starts one.
	 */
	private static String technicianChat() throws Exception
	{
		long now = System.currentTimeMillis();
		// The chat is stored as running with user 3 as sender. Users 3 and 4 are added as active
		// members in a single insert.
		try(Connection db = DBUtilities.getInstance().getConnection("test");
			PreparedStatement chat = db.prepareStatement("INSERT INTO Chat (CHAT_ENTITY, STATUS, START, LAST_MESG_TIME, SENDERID, TITLE) VALUES (1, (SELECT ID FROM ChatStates WHERE STATUS = 'Running'), ?, ?, 3, 'Printer jam')", Statement.RETURN_GENERATED_KEYS))
		{
			chat.setLong(1, now);
			chat.setLong(2, now);
			chat.executeUpdate();
			ResultSet keys = chat.getGeneratedKeys();
			keys.next();
			long chatId = keys.getLong(1);
			db.createStatement().executeUpdate("INSERT INTO ChatUsers (CHATID, USERID, STATUS, TIME) VALUES (" + chatId + ", 3, 'active', " + now + "), (" + chatId + ", 4, 'active', " + now + ")");
			return String.valueOf(chatId);
		}
	}

	@Test
	public void messagesOfTheWrongShapeOrFromOutsideAreRefused() throws Exception
	{
		String chatId = RequestChatTest.startRequestChat();
		// Expected codes: a missing type gives 4000; text together with a note gives 4001; a note
		// from the requester gives 4001; a sender who is not a member gives 4002; an unknown chat
		// gives 4007.
		assertEquals(4000, code(post(chatId, "technician", new JSONObject().put("text", "no type"))));
		assertEquals(4001, code(post(chatId, "technician", text("both").put("chat_note", new JSONObject().put("note", "x")))));
		assertEquals(4001, code(post(chatId, "requester", new JSONObject().put("type", "note").put("chat_note", new JSONObject().put("note", "x")))));
		assertEquals(4002, code(post(chatId, "administrator", text("not a member"))));
		assertEquals(4007, code(post("999999", "technician", text("no such chat"))));
	}

	@Test
	public void requestChatMessagesCannotBePinned() throws Exception
	{
		String chatId = RequestChatTest.startRequestChat();
		String messageId = post(chatId, "technician", text("Pin me")).getJSONObject("chat_message").getString("id");
		assertEquals(4020, code(pin(chatId, "technician", messageId, System.currentTimeMillis(), null)));
	}

	@Test
	public void technicianChatTextIsPinnedOnceAndTheOtherSideIsTold() throws Exception
	{
		String chatId = technicianChat();
		String otherChatId = technicianChat();
		String messageId = post(chatId, "administrator", text("Toner is in room 4")).getJSONObject("chat_message").getString("id");
		String elsewhere = post(otherChatId, "administrator", text("Other chat")).getJSONObject("chat_message").getString("id");
		long now = System.currentTimeMillis();
		// Polled once first to clear earlier pin notices, so the later poll counts only this
		// test's pin.
		RequestChatTest.poll("technician", "new_pin_message");

		// Refused: an end time before the pin time, and a message that belongs to another chat.
		assertEquals(4020, code(pin(chatId, "administrator", messageId, now, now - 1000)));
		assertEquals(4020, code(pin(chatId, "administrator", elsewhere, now, null)));
		// The first valid pin succeeds; pinning the same message again is refused.
		assertEquals(2000, code(pin(chatId, "administrator", messageId, now, now + 60000)));
		assertEquals(4020, code(pin(chatId, "administrator", messageId, now, null)));
		JSONArray told = RequestChatTest.poll("technician", "new_pin_message");
		// Exactly one notice, naming this chat, shows that the refused attempts notified nobody.
		assertEquals(1, told.length());
		assertEquals(chatId, told.getJSONObject(0).getString("id"));
	}
}
