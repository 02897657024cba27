/*
 * Checks request mail: reply and forward notifications and drafts, posted over the API. Sent mail
 * is found by parsing each file in TestServer.outbox() with MailMessage and matching Message-ID.
 * historyOperations lists the operation names written to the request history. A send failure is
 * forced by putting a plain file where the outbox directory belongs, then restoring the directory.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.mailserver.MailMessage;
import com.calvodex.servicedesk.server.TestServer;

public class RequestNotificationTest
{
	private static String createRequest() throws Exception
	{
		JSONObject request = new JSONObject().put("subject", "Printer jam").put("requester", new JSONObject().put("name", "Priya Nair"));
		return TestServer.api("POST", "/requests", "administrator", new JSONObject().put("request", request)).json().getJSONObject("request").getString("id");
	}

	/**
	 * Builds a notification body of the given type with one recipient.
	 */
	private static JSONObject mail(String type, String to, String text)
	{
		return new JSONObject().put("type", type).put("description", text).put("to", new JSONArray().put(new JSONObject().put("email_id", to)));
	}

	/**
	 * Parses every file in the outbox and returns the first whose Message-ID equals messageId, or
	 * null when none does. The try closes the directory stream.
	 */
	private static MailMessage sentMail(String messageId) throws Exception
	{
		try(Stream<Path> files = Files.list(TestServer.outbox()))
		{
			// The cast turns the stream's iterator into an Iterable so a for-each can walk it
			// once.
			for(Path file : (Iterable<Path>) files::iterator)
			{
				MailMessage mail = MailMessage.parse(Files.readAllBytes(file));
				if(messageId.equals(mail.getMessageId()))
				{
					return mail;
				}
			}
		}
		return null;
	}

	/**
	 * Operation names are kept in the order the history answer lists them.
	 */
	private static List<String> historyOperations(String requestId) throws Exception
	{
		List<String> operations = new ArrayList<>();
		JSONArray history = TestServer.api("GET", "/requests/" + requestId + "/history", "administrator", null).json().getJSONArray("history");
		for(int i = 0; i < history.length(); i++)
		{
			operations.add(history.getJSONObject(i).getString("operation"));
		}
		return operations;
	}

	@Test
	public void replyAndForwardLeaveThroughTheOutboxAndEnterTheHistory() throws Exception
	{
		String id = createRequest();
		String path = "/requests/" + id + "/notifications";
		JSONObject reply = TestServer.api("POST", path, "administrator", new JSONObject().put("notification", mail("reply", "priya.nair@servicedesk.local", "We are on it"))).json().getJSONObject("notification");
		// copied_from points the forward at the reply just sent.
		JSONObject forward = mail("forward", "vendor@example.com", "Please look").put("copied_from", new JSONObject().put("module", "request_notification").put("id", reply.getString("id")));
		forward = TestServer.api("POST", path, "administrator", new JSONObject().put("notification", forward)).json().getJSONObject("notification");

		MailMessage replyMail = sentMail(reply.getString("message_id"));
		assertNotNull(replyMail);
		// The subject is the request subject with "Re: " for a reply; a forward uses "Fw: ".
		assertEquals("Re: Printer jam", replyMail.getSubject());
		assertEquals("priya.nair@servicedesk.local", replyMail.getTo());
		MailMessage forwardMail = sentMail(forward.getString("message_id"));
		assertEquals("Fw: Printer jam", forwardMail.getSubject());
		// The forward's In-Reply-To is the reply's Message-ID, which threads it to the copied
		// reply.
		assertEquals(reply.getString("message_id"), forwardMail.getInReplyTo());
		List<String> operations = historyOperations(id);
		// Only membership is checked because the order of the two rows is not asserted.
		assertTrue(operations.contains("REPLY") && operations.contains("FORWARD"), operations.toString());
	}

	@Test
	public void draftIsKeptUnsentAndOnlyItsSenderMayChangeIt() throws Exception
	{
		String drafts = "/requests/" + createRequest() + "/drafts";
		// The draft carries its own subject, unlike the notifications above.
		JSONObject draft = mail("reply", "priya.nair@servicedesk.local", "Half written").put("subject", "Draft reply");
		String draftId = TestServer.api("POST", drafts, "administrator", new JSONObject().put("draft", draft)).json().getJSONObject("draft").getString("id");

		JSONObject read = TestServer.api("GET", drafts + "/" + draftId, "administrator", null).json().getJSONObject("draft");
		assertEquals("Half written", read.getString("description"));
		// A draft has no message id, which shows it was never sent.
		assertTrue(read.isNull("message_id"));
		// The technician did not write the draft and is refused with 4002.
		assertEquals(4002, TestServer.api("DELETE", drafts + "/" + draftId, "technician", null).json().getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	public void requesterCannotSendAReply() throws Exception
	{
		String path = "/requests/" + createRequest() + "/notifications";
		// A requester is refused the reply with 4002.
		JSONObject answer = TestServer.api("POST", path, "requester", new JSONObject().put("notification", mail("reply", "administrator@servicedesk.local", "Hi"))).json();
		assertEquals(4002, answer.getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	public void failedSendWritesTheFailureHistoryAndKeepsNoNotification() throws Exception
	{
		String id = createRequest();
		Path outbox = TestServer.outbox();
		Path aside = outbox.resolveSibling("outbox-aside");
		// An existing outbox directory is moved aside so a plain file can take its path.
		if(Files.exists(outbox))
		{
			Files.move(outbox, aside);
		}
		// Sending now fails because the outbox path is a file, not a directory.
		Files.createFile(outbox);
		JSONObject answer;
		try
		{
			answer = TestServer.api("POST", "/requests/" + id + "/notifications", "administrator", new JSONObject().put("notification", mail("reply", "priya.nair@servicedesk.local", "Lost"))).json();
		}
		finally
		{
			// Runs even if the call throws: the file goes and the directory is moved back for
			// later tests.
			Files.delete(outbox);
			if(Files.exists(aside))
			{
				Files.move(aside, outbox);
			}
		}
		// The failed send answers 4000, writes REPLY_FAILED without REPLY, and stores no
		// notification.
		assertEquals(4000, answer.getJSONObject("response_status").getInt("status_code"));
		List<String> operations = historyOperations(id);
		assertTrue(operations.contains("REPLY_FAILED"), operations.toString());
		assertFalse(operations.contains("REPLY"), operations.toString());
		assertEquals(0, TestServer.api("GET", "/requests/" + id + "/notifications", "administrator", null).json().getJSONArray("notifications").length());
	}
}
