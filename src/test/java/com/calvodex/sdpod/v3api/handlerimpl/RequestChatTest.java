/*
 * Checks chat delivery through the real-time poll at /notifications. startRequestChat creates a
 * request, has the requester open a chat on it, and has the technician pick it up. The tests then
 * send or pin messages and read what the poll hands over. The tests treat a poll as consuming what
 * it returns, so they poll once to drain older messages before the action whose messages they
 * count.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.TestServer;

public class RequestChatTest
{
	/**
	 * The messages of one type that the user's real-time poll hands over.
	 */
	public static JSONArray poll(String login, String type) throws Exception
	{
		// Uses the raw call and parses its body. Every message must carry a type, or getString
		// throws.
		JSONArray all = new JSONObject(TestServer.call("GET", "/notifications", login).body).getJSONArray("messages");
		JSONArray found = new JSONArray();
		for(int i = 0; i < all.length(); i++)
		{
			if(type.equals(all.getJSONObject(i).getString("type")))
			{
				found.put(all.getJSONObject(i));
			}
		}
		return found;
	}

	/**
	 * A request of Priya Nair, a chat she starts about it, taken by the connected technician.
	 */
	public static String startRequestChat() throws Exception
	{
		JSONObject request = new JSONObject().put("subject", "Printer jam").put("requester", new JSONObject().put("name", "Priya Nair"));
		String requestId = TestServer.api("POST", "/requests", "administrator", new JSONObject().put("request", request)).json().getJSONObject("request").getString("id");
		// Drains earlier new_chat_request messages so the count below sees only this chat.
		poll("technician", "new_chat_request");
		JSONObject chat = new JSONObject().put("message", "Hello, my printer jams").put("request_chat_association", new JSONObject().put("request", new JSONObject().put("id", requestId)));
		String chatId = TestServer.api("POST", "/chats", "requester", new JSONObject().put("chat", chat)).json().getJSONObject("chat").getString("id");
		// Starting the chat must raise exactly one new_chat_request for the technician.
		assertEquals(1, poll("technician", "new_chat_request").length());
		// The pickup answer is not checked; callers use only the returned chat id.
		TestServer.api("PUT", "/chats/" + chatId + "/pickup", "technician", null);
		return chatId;
	}

	@Test
	public void technicianMessageReachesTheRequestersPoll() throws Exception
	{
		String chatId = startRequestChat();
		// Drains older chat messages so only the one sent below is counted.
		poll("requester", "new_chat_message");
		JSONObject message = new JSONObject().put("type", "text").put("text", "I am on my way");
		JSONObject answer = TestServer.api("POST", "/chats/" + chatId + "/messages", "technician", new JSONObject().put("chat_message", message)).json();
		assertEquals("I am on my way", answer.getJSONObject("chat_message").getString("text"));

		JSONArray received = poll("requester", "new_chat_message");
		assertEquals(1, received.length());
		assertEquals(chatId, received.getJSONObject(0).getString("id"));
		// The message field is itself a JSON string and must be parsed again to reach text.
		assertEquals("I am on my way", new JSONObject(received.getJSONObject(0).getString("message")).getString("text"));
	}

	@Test
	public void technicianChatIsStartedAndItsMessagePinned() throws Exception
	{
		// A technician chat has a title and no request association.
		JSONObject chat = new JSONObject().put("title", "DHCP").put("chat_entity", "technician_chat");
		String chatId = TestServer.api("POST", "/chats", "technician", new JSONObject().put("chat", chat)).json().getJSONObject("chat").getString("id");
		JSONObject message = new JSONObject().put("type", "text").put("text", "The lease pool is full");
		String messageId = TestServer.api("POST", "/chats/" + chatId + "/messages", "technician", new JSONObject().put("chat_message", message)).json().getJSONObject("chat_message").getString("id");
		// The pin time is given in epoch milliseconds inside a value object.
		JSONObject pin = new JSONObject().put("message", new JSONObject().put("id", messageId)).put("pinned_time", new JSONObject().put("value", System.currentTimeMillis()));
		JSONObject pinned = TestServer.api("POST", "/chats/" + chatId + "/pin_messages", "technician", new JSONObject().put("pin_message", pin)).json();
		// The full answer is the failure message, so a refused pin shows its response_status.
		assertEquals(messageId, pinned.getJSONObject("pin_message").getJSONObject("message").getString("id"), pinned.toString());
	}
}
