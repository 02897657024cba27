/*
 * Drives request approvals through the test server. Requests are created for requester 5, levels
 * get approvers and an optional rule, notifications are sent, and approvers act under their own
 * logins. The outbox is read to find each approval mail and its link. The link's KEY then serves
 * the mail page, Approve.jsp and the v2 details without a login. sentLevel adds the technician
 * first, and the tests take approvals[0] and [1] as the technician's and the administrator's. Each
 * test makes its own request, so tests share no rows.
 */
package com.calvodex.servicedesk.workorder.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.TestServer;
import com.calvodex.servicedesk.server.TestServer.Response;

/**
 * Multi-level approval of a request over the v3 API, the link in the approval mail
 * and the v2 request details read by approval key.
 */
public class RequestApprovalTest
{
	/**
	 * User ids of the technician and administrator logins; act signs in by login name, so the two
	 * must stay in step.
	 */
	private static final long TECHNICIAN = 4, ADMINISTRATOR = 3;

	@Test
	public void twoLevelsRollUpToTheRequest() throws Exception
	{
		long req = createRequest("Two level approval");
		long first = addLevel(req, null, TECHNICIAN).getLong("id");
		JSONObject second = addLevel(req, null, ADMINISTRATOR);
		// Only the first level is sent; the second level's mail is never sent by the test.
		assertEquals(200, TestServer.api("PUT", "/requests/" + req + "/approval_levels/" + first + "/approvals/send_notification", "administrator", null).status);
		long firstApproval = approvalIds(req, first)[0];
		assertTrue(approvalMail(req, firstApproval).contains("To: alex.morgan@servicedesk.local"));

		// The first level is approved, yet the request stays pending while the second level is
		// open.
		assertEquals("Approved", act(req, first, firstApproval, "approve", "technician").getJSONObject("approval").getJSONObject("status").getString("name"));
		assertEquals("Pending Approval", approvalStatus(req));
		// Resending for an approval already decided must leave it Approved; the answer is not
		// checked.
		TestServer.api("PUT", "/requests/" + req + "/approval_levels/" + first + "/approvals/" + firstApproval + "/send_notification", "administrator", null);
		assertEquals("Approved", TestServer.api("GET", "/requests/" + req + "/approval_levels/" + first + "/approvals/" + firstApproval, "administrator", null).json().getJSONObject("approval").getJSONObject("status").getString("name"));
		// The second level's mail exists without a send call, so approving the first level is
		// expected to send it.
		long secondApproval = approvalIds(req, second.getLong("id"))[0];
		assertTrue(approvalMail(req, secondApproval).contains("To: administrator@servicedesk.local"));

		act(req, second.getLong("id"), secondApproval, "approve", "administrator");
		assertEquals("Approved", approvalStatus(req));
		String history = TestServer.api("GET", "/requests/" + req + "/history", "administrator", null).body;
		// The history must hold both the adding of the approval and an approval; the whole body is
		// the failure message.
		assertTrue(history.contains("\"operation\":\"ADDREQAPPROVAL\"") && history.contains("\"operation\":\"Approve\""), history);
	}

	@Test
	public void theLevelRuleDecidesTheLevel() throws Exception
	{
		// the template's rule (no template rule set): one approval settles the level
		long anyone = createRequest("Anyone approves");
		long level = sentLevel(anyone, null);
		act(anyone, level, approvalIds(anyone, level)[0], "approve", "technician");
		assertEquals("Approved", approvalStatus(anyone));

		// anyone: a rejection waits while another approver has not answered
		long waits = createRequest("Anyone rejects");
		level = sentLevel(waits, null);
		act(waits, level, approvalIds(waits, level)[0], "reject", "technician");
		assertEquals("Pending Approval", levelStatus(waits, level));

		// all: one approval is not enough, one rejection denies the request
		long all = createRequest("All approve");
		level = sentLevel(all, "all");
		long[] approvals = approvalIds(all, level);
		// The technician acts on approvals[0] and the administrator on approvals[1], the order
		// sentLevel adds them in; act would fail its 200 check otherwise.
		act(all, level, approvals[0], "approve", "technician");
		assertEquals("Pending Approval", levelStatus(all, level));
		act(all, level, approvals[1], "reject", "administrator");
		assertEquals("Denied", levelStatus(all, level));
		assertEquals("Denied", approvalStatus(all));
	}

	@Test
	public void onlyTheApproverActs() throws Exception
	{
		long req = createRequest("Not your approval");
		long level = sentLevel(req, null);
		// The requester login acts on the technician's approval; status_code 4002 is expected.
		Response res = TestServer.api("PUT", "/requests/" + req + "/approval_levels/" + level + "/approvals/" + approvalIds(req, level)[0] + "/approve", "requester", new JSONObject().put("approval", new JSONObject()));
		assertEquals(4002, res.json().getJSONObject("response_status").getInt("status_code"), res.body);
	}

	@Test
	public void theMailLinkTakesTheActionWithItsKey() throws Exception
	{
		long req = createRequest("Approve from the mail");
		long level = sentLevel(req, null);
		long approval = approvalIds(req, level)[0];
		String link = link(req, approval);
		// Opened with no login; the page must show the subject, the approver's name and a Reject
		// button.
		Response page = TestServer.call("GET", link, null);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("Approve from the mail") && page.body.contains("Alex Morgan") && page.body.contains("value='Reject'"), page.body);

		String key = param(link, "KEY");
		// replace changes every place the key appears, so the link differs only by the leading 0;
		// the changed key gets 403.
		assertEquals(403, TestServer.call("GET", link.replace(key, "0" + key), null).status);
		assertEquals(403, TestServer.call("POST", "/approval/Approve.jsp", null, "woID", "" + req, "approval_id", "" + approval, "KEY", "wrong", "Action", "Approve").status);
		// After both refusals the level must still be pending.
		assertEquals("Pending Approval", levelStatus(req, level));

		Response done = TestServer.call("POST", "/approval/Approve.jsp", null, "woID", "" + req, "approval_id", "" + approval, "KEY", key, "Action", "Reject", "COMMENTS", "Not now");
		assertEquals(200, done.status, done.body);
		JSONObject acted = TestServer.api("GET", "/requests/" + req + "/approval_levels/" + level + "/approvals/" + approval, "administrator", null).json().getJSONObject("approval");
		assertEquals("Denied", acted.getJSONObject("status").getString("name"));
		// The comment posted with the mail's form is stored on the approval.
		assertEquals("Not now", acted.getString("comments"));
	}

	@Test
	public void requestDetailsOverV2ByUserOrApprovalKey() throws Exception
	{
		long req = createRequest("Details by key");
		String path = "/api/v2/requests/" + req + "/request_detail";
		JSONObject details = TestServer.call("GET", path, "technician").json();
		assertEquals("Details by key", details.getJSONObject("request_detail").getJSONObject("request").getString("subject"));
		// With neither login nor key, status_code 4000 is nested deeper than in v3:
		// response_status[0].status.status_code.
		assertEquals(4000, TestServer.call("GET", path, null).json().getJSONArray("response_status").getJSONObject(0).getJSONObject("status").getInt("status_code"));

		long level = sentLevel(req, null);
		long approval = approvalIds(req, level)[0];
		String key = param(link(req, approval), "KEY");
		// input_data carries the approval id and key as a JSON string and gives the details with
		// no login.
		JSONObject byKey = TestServer.call("GET", path, null, "input_data", new JSONObject().put("approvalId", approval).put("approvalKey", key).toString()).json();
		assertEquals("Details by key", byKey.getJSONObject("request_detail").getJSONObject("request").getString("subject"));
		// Only the absence of request_detail is checked for the wrong key, not its status.
		assertFalse(TestServer.call("GET", path, null, "APPROVAL_KEY", "0" + key).json().has("request_detail"));
	}

	// ---- helpers ----

	private static long createRequest(String subject) throws Exception
	{
		JSONObject input = new JSONObject().put("request", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 5)));
		return TestServer.api("POST", "/requests", "administrator", input).json().getJSONObject("request").getLong("id");
	}

	private static JSONObject addLevel(long req, String rule, long... approvers) throws Exception
	{
		// One approval per approver id, in the order given.
		JSONArray approvals = new JSONArray();
		for(long approver : approvers)
		{
			approvals.put(new JSONObject().put("approver", new JSONObject().put("id", approver)));
		}
		JSONObject level = new JSONObject().put("approvals", approvals);
		// A null rule leaves the key out, so the level is created without a rule of its own.
		if(rule != null)
		{
			level.put("rule", new JSONObject().put("type", "template_configurations").put("value", rule));
		}
		Response res = TestServer.api("POST", "/requests/" + req + "/approval_levels", "administrator", new JSONObject().put("approval_level", level));
		// Creating a level must answer 201; the body is the failure message.
		assertEquals(201, res.status, res.body);
		return res.json().getJSONObject("approval_level");
	}

	/** A level of the technician and the administrator, sent for approval. */
	private static long sentLevel(long req, String rule) throws Exception
	{
		long level = addLevel(req, rule, TECHNICIAN, ADMINISTRATOR).getLong("id");
		TestServer.api("PUT", "/requests/" + req + "/approval_levels/" + level + "/approvals/send_notification", "administrator", null);
		return level;
	}

	private static long[] approvalIds(long req, long level) throws Exception
	{
		JSONArray approvals = TestServer.api("GET", "/requests/" + req + "/approval_levels/" + level, "administrator", null).json().getJSONObject("approval_level").getJSONArray("approvals");
		long[] ids = new long[approvals.length()];
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = approvals.getJSONObject(i).getLong("id");
		}
		return ids;
	}

	private static JSONObject act(long req, long level, long approval, String action, String login) throws Exception
	{
		// The comment is '<action> by <login>', e.g. 'approve by technician'; the PUT must answer
		// 200.
		Response res = TestServer.api("PUT", "/requests/" + req + "/approval_levels/" + level + "/approvals/" + approval + "/" + action, login, new JSONObject().put("approval", new JSONObject().put("comments", action + " by " + login)));
		assertEquals(200, res.status, res.body);
		return res.json();
	}

	private static String approvalStatus(long req) throws Exception
	{
		return TestServer.api("GET", "/requests/" + req, "administrator", null).json().getJSONObject("request").getJSONObject("approval_status").getString("name");
	}

	private static String levelStatus(long req, long level) throws Exception
	{
		return TestServer.api("GET", "/requests/" + req + "/approval_levels/" + level, "administrator", null).json().getJSONObject("approval_level").getJSONObject("status").getString("name");
	}

	/** The approval mail of this approval in the outbox (quoted-printable undone). */
	private static String approvalMail(long req, long approval) throws Exception
	{
		try(Stream<Path> files = Files.list(TestServer.outbox()))
		{
			// Soft line breaks are joined and =3D turned back to =, enough to read the link. The
			// trailing & stops approval 12 from matching approval_id=123.
			List<String> mails = files.map(f -> read(f).replaceAll("=\r?\n", "").replace("=3D", "=")).filter(m -> m.contains("woID=" + req + "&") && m.contains("approval_id=" + approval + "&")).collect(Collectors.toList());
			// Exactly one outbox file must match this request and approval.
			assertEquals(1, mails.size());
			return mails.get(0);
		}
	}

	/** The path and query of the approval link in the approval mail. */
	private static String link(long req, long approval) throws Exception
	{
		// Takes the path and query after the scheme and host inside a single-quoted href; http and
		// https both match.
		Matcher m = Pattern.compile("href='https?://[^/']+(/approval/Approve\\.jsp\\?[^']+)'").matcher(approvalMail(req, approval));
		assertTrue(m.find());
		return m.group(1);
	}

	private static String param(String link, String name)
	{
		// [?&] before the name stops a match inside a longer name such as XKEY; the value runs to
		// the next & and is not URL-decoded.
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(link);
		assertTrue(m.find());
		return m.group(1);
	}

	private static String read(Path file)
	{
		try
		{
			// approvalMail calls this inside a stream lambda, which cannot throw checked
			// exceptions, so a read failure is rethrown unchecked.
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
