/*
 * Tests approval by mail reply end to end. sentApproval creates a request with one approval level
 * and sends its approval mail, approvalMessageId finds that mail in the outbox and reads its
 * Message-ID, and reply builds an answer whose threading headers point at it. fetch drops the
 * reply into the incoming folder and runs the mail fetcher at once. The approval, request and
 * conversations are then read through the API, and the acknowledgement or clarification mail is
 * awaited in the outbox. The AI switch is set for the whole class and cleared after it.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.mailserver.MailMessage;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.server.TestServer;

/**
 * Approval by replying to the approval mail: the mail fetcher hands the approver's reply to
 * ApprovalMailHandler, the AI stand-in predicts the action, the approval API takes it and the
 * acknowledgement goes out; other mail goes to DefaultMailHandler.
 */
public class ApprovalMailHandlerTest
{
	/**
	 * The approver's address used as sender; a reply from another address leaves the approval
	 * untouched, as the default-handler test shows.
	 */
	private static final String APPROVER = "alex.morgan@servicedesk.local";

	@BeforeAll
	public static void aiOn()
	{
		// Set before any test so the reply's action is predicted; aiOff clears it so it does not
		// leak into later classes in the same JVM.
		System.setProperty("ai.enabled", "true");
	}

	@AfterAll
	public static void aiOff()
	{
		System.clearProperty("ai.enabled");
	}

	@Test
	public void replyApprovesThePendingApprovalAndIsAcknowledged() throws Exception
	{
		long[] sent = sentApproval("Laptop by mail");
		// The reply threads to the approval mail by In-Reply-To; its body is the text the action
		// is taken from and becomes the approval's comment.
		fetch(reply(APPROVER, "In-Reply-To: <" + approvalMessageId(sent) + ">", "Approved, thanks"));

		JSONObject approval = approval(sent);
		assertEquals("Approved", approval.getJSONObject("status").getString("name"));
		assertEquals("Approved, thanks", approval.getString("comments"));
		// With a single approval on a single level, approving it also sets the request's approval
		// status.
		assertEquals("Approved", request(sent[0]).getJSONObject("approval_status").getString("name"));
		String conversations = TestServer.api("GET", "/requests/" + sent[0] + "/conversations", "administrator", null).body;
		assertTrue(conversations.contains("Approved, thanks"), conversations);
		// The acknowledgement names the request id in its subject and states the action the reply
		// was taken as.
		String ack = awaitMail("To: " + APPROVER, "Subject: Your reply on request " + sent[0] + " was recorded");
		assertTrue(ack.contains("Your reply was taken as: Approve."), ack);
	}

	@Test
	public void anApproverGivenByNameApprovesByReplying() throws Exception
	{
		// The approver is given by name instead of id; a reply from APPROVER must still act on it.
		long[] sent = sentApproval("Chair by mail", new JSONObject().put("name", "Alex Morgan"));
		fetch(reply(APPROVER, "In-Reply-To: <" + approvalMessageId(sent) + ">", "Approved."));
		assertEquals("Approved", approval(sent).getJSONObject("status").getString("name"));
	}

	@Test
	public void askingForClarificationAsksTheRequester() throws Exception
	{
		long[] sent = sentApproval("Monitor by mail");
		// A question instead of a decision is expected to move the approval to Pending
		// Clarification and forward the text to the requester.
		fetch(reply(APPROVER, "In-Reply-To: <" + approvalMessageId(sent) + ">", "Which size do you need?"));

		assertEquals("Pending Clarification", approval(sent).getJSONObject("status").getString("name"));
		assertEquals("Pending Clarification", request(sent[0]).getJSONObject("approval_status").getString("name"));
		// The clarification is read back by request, level and approval id, all three from sent.
		JSONArray clarifications = TestServer.api("GET", "/requests/" + sent[0] + "/approval_levels/" + sent[1] + "/approvals/" + sent[2] + "/clarifications", "administrator", null).json().getJSONArray("clarifications");
		assertEquals("Which size do you need?", clarifications.getJSONObject(0).getString("content"));
		awaitMail("To: priya.nair@servicedesk.local", "Subject: Clarification needed on request " + sent[0] + ":");
	}

	@Test
	public void theApprovalIsFoundByInReplyToElseByTheLastReference() throws Exception
	{
		long[] sent = sentApproval("Matching ids");
		String id = approvalMessageId(sent);
		// getApprovalId is called on a parsed mail directly: In-Reply-To is used even when
		// References points elsewhere, and the map carries module, request id, approval id and
		// sender.
		HashMap byInReplyTo = ApprovalMailHandler.getInstance().getApprovalId(incoming(reply(APPROVER, "In-Reply-To: <" + id + ">\r\nReferences: <other@x>", "ok")));
		assertEquals("request", byInReplyTo.get("module"));
		assertEquals(sent[0], byInReplyTo.get("entityId"));
		assertEquals(sent[2], byInReplyTo.get("approvalid"));
		assertEquals(APPROVER, byInReplyTo.get("approverEmail"));

		// Without In-Reply-To only the last id in References counts: here the approval's id is
		// last, so it is found.
		HashMap byReferences = ApprovalMailHandler.getInstance().getApprovalId(incoming(reply(APPROVER, "References: <first@x> <" + id + ">", "ok")));
		assertEquals(sent[2], byReferences.get("approvalid"));
		// Here the approval's id is first and another is last, so nothing is found and the map is
		// empty.
		assertTrue(ApprovalMailHandler.getInstance().getApprovalId(incoming(reply(APPROVER, "References: <" + id + "> <last@x>", "ok"))).isEmpty());
		// An unknown id gives an empty map, not null.
		assertTrue(ApprovalMailHandler.getInstance().getApprovalId(incoming(reply(APPROVER, "In-Reply-To: <unknown@x>", "ok"))).isEmpty());
	}

	@Test
	public void mailThatIsNoApproverReplyGoesToTheDefaultHandler() throws Exception
	{
		long[] sent = sentApproval("Not the approver");
		// the requester answers the approval mail: a conversation of the request, no action
		fetch(reply("priya.nair@servicedesk.local", "In-Reply-To: <" + approvalMessageId(sent) + ">", "Approved by me"));
		// The status stays pending because the sender is not the approver.
		assertEquals("Pending Approval", approval(sent).getJSONObject("status").getString("name"));
		String conversations = TestServer.api("GET", "/requests/" + sent[0] + "/conversations", "administrator", null).body;
		assertTrue(conversations.contains("Approved by me"), conversations);

		// a reply whose id matches no approval opens a request
		fetch(reply(APPROVER, "In-Reply-To: <no-approval@x>", "Approved").replace("Subject: Re: approval", "Subject: Keyboard missing"));
		// The changed subject makes the new request findable; exactly one must exist, so this
		// subject must not be used elsewhere.
		JSONObject list = new JSONObject().put("list_info", new JSONObject().put("search_fields", new JSONObject().put("subject", "Keyboard missing")));
		JSONArray requests = TestServer.api("GET", "/requests", "administrator", list).json().getJSONArray("requests");
		assertEquals(1, requests.length(), requests.toString());
	}

	// ---- helpers ----

	/** A request with one level whose approver is the technician, its approval mail sent: {request, level, approval}. */
	private static long[] sentApproval(String subject) throws Exception
	{
		// Approver id 4 is the user with APPROVER's address, whose replies these tests send.
		return sentApproval(subject, new JSONObject().put("id", 4));
	}

	private static long[] sentApproval(String subject, JSONObject approver) throws Exception
	{
		JSONObject input = new JSONObject().put("request", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 5)));
		long req = TestServer.api("POST", "/requests", "administrator", input).json().getJSONObject("request").getLong("id");
		JSONObject level = new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", approver)));
		long levelId = TestServer.api("POST", "/requests/" + req + "/approval_levels", "administrator", new JSONObject().put("approval_level", level)).json().getJSONObject("approval_level").getLong("id");
		// send_notification answers with the sent approvals; the first and only one gives the
		// third element.
		JSONObject sent = TestServer.api("PUT", "/requests/" + req + "/approval_levels/" + levelId + "/approvals/send_notification", "administrator", null).json();
		return new long[]{req, levelId, sent.getJSONArray("approvals").getJSONObject(0).getLong("id")};
	}

	/** The Message-ID of the approval mail of the approval in the outbox. */
	private static String approvalMessageId(long[] sent) throws Exception
	{
		// The approval mail is picked by the woID and approval_id parameters its links carry; the
		// trailing '&' keeps e.g. woID=1 from matching woID=12.
		String mail = awaitMail("woID=" + sent[0] + "&", "approval_id=" + sent[2] + "&");
		// Multiline and case-insensitive, so the header is found at any line start whatever its
		// case.
		Matcher m = Pattern.compile("(?mi)^Message-ID: <([^>]+)>").matcher(mail);
		assertTrue(m.find(), mail);
		return m.group(1);
	}

	private static String reply(String from, String threadHeaders, String body)
	{
		// Each reply gets a unique Message-ID from nanoTime; threadHeaders is inserted as raw
		// header lines, so it can hold several joined by CRLF.
		return "From: " + from + "\r\nTo: helpdesk@servicedesk.local\r\nSubject: Re: approval\r\nMessage-ID: <" + System.nanoTime() + "@mail.example>\r\n"
				+ threadHeaders + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body + "\r\n";
	}

	private static IncomingMail incoming(String eml)
	{
		return new IncomingMail(MailMessage.parse(eml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Drops the mail into the incoming folder and runs the fetcher the start runs. */
	private static void fetch(String eml) throws Exception
	{
		Path incoming = TestServer.incoming();
		Files.createDirectories(incoming);
		// Written under a .tmp name and moved atomically, so the file appears under its .eml name
		// only when complete.
		Path temp = incoming.resolve(System.nanoTime() + ".tmp");
		Files.write(temp, eml.getBytes(StandardCharsets.UTF_8));
		Files.move(temp, incoming.resolve(temp.getFileName().toString().replace(".tmp", ".eml")), StandardCopyOption.ATOMIC_MOVE);
		// Runs a fetch now, so the reply is handled before the assertions that follow.
		MailFetcher.getFetcherClass().fetchMails();
	}

	private static JSONObject approval(long[] sent) throws Exception
	{
		return TestServer.api("GET", "/requests/" + sent[0] + "/approval_levels/" + sent[1] + "/approvals/" + sent[2], "administrator", null).json().getJSONObject("approval");
	}

	private static JSONObject request(long req) throws Exception
	{
		return TestServer.api("GET", "/requests/" + req, "administrator", null).json().getJSONObject("request");
	}

	/** The one outbox mail (quoted-printable undone) holding all the texts; waits for queued mail. */
	private static String awaitMail(String... texts) throws Exception
	{
		for(int i = 0; i < 50; i++)
		{
			try(Stream<Path> files = Files.list(TestServer.outbox()))
			{
				// Only mails that contain every one of the texts are kept.
				List<String> mails = files.filter(f -> f.toString().endsWith(".eml")).map(ApprovalMailHandlerTest::read)
						.filter(m -> Stream.of(texts).allMatch(m::contains)).collect(Collectors.toList());
				// One match is returned; more than one fails at once, since the texts must pick a
				// single mail; none waits 100 ms and retries, up to 50 times, about 5 seconds.
				if(mails.size() == 1)
				{
					return mails.get(0);
				}
				assertTrue(mails.isEmpty(), mails.toString());
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No mail with " + String.join(", ", texts));
	}

	private static String read(Path file)
	{
		try
		{
			// Undoes only soft line breaks ('=' at line end) and '=3D', enough for the ids and
			// texts searched here; other quoted-printable escapes stay encoded.
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("=\r?\n", "").replace("=3D", "=");
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
