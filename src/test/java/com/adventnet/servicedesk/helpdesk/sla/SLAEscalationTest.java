/*
 * Drives the SLA escalation task directly through the scheduler and watches its effects in the
 * database, the v3 request API and the mail outbox. Each test creates requests through the API as
 * administrator. Where needed, it rewrites due times or escalation rows with plain SQL so they
 * fall in the past. It then calls runTaskNow() and polls with await(), because the task's work
 * shows up after the call returns. Every helper opens its own test-database connection, so steps
 * share nothing but the stored data.
 */
package com.adventnet.servicedesk.helpdesk.sla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.server.TestServer;

/**
 * The SLA escalation task as the scheduler runs it: overdue marking, the escalation
 * pipeline, unpicked group requests and OLA violations.
 */
public class SLAEscalationTest
{
	private static final long HOUR = 3600000L;

	@Test
	public void aRequestPastItsDueTimeIsMarkedOverdueByTheNextRun() throws Exception
	{
		// One hour back is far enough in the past that the next run counts both due times as
		// missed.
		long past = System.currentTimeMillis() - HOUR;
		long req = createRequest(new JSONObject().put("subject", "Past due").put("due_by_time", new JSONObject().put("value", String.valueOf(past)))
			.put("first_response_due_by_time", new JSONObject().put("value", String.valueOf(past))));
		runTaskNow();
		await(() -> request(req).getBoolean("is_overdue") && request(req).getBoolean("is_first_response_overdue"));
		// Exactly one SLA_VIOLATION history row with owner 1 is expected, so a violation written
		// twice for the same request would make the count 2.
		assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'SLA_VIOLATION' AND OPERATIONOWNERID = 1", req));
		assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'FR_SLA_VIOLATION'", req));
	}

	@Test
	public void onlyRequestsPastTheirDueTimeAreMarked() throws Exception
	{
		long now = System.currentTimeMillis();
		long notDue = createRequest(new JSONObject().put("subject", "Not due yet").put("due_by_time", new JSONObject().put("value", String.valueOf(now + HOUR))));
		long responded = createRequest(new JSONObject().put("subject", "Responded").put("first_response_due_by_time", new JSONObject().put("value", String.valueOf(now - HOUR))));
		// Responded two hours ago, which is before its first-response due time one hour ago. Its
		// first-response SLA is therefore met, and it must stay unmarked even though the due time
		// has passed.
		execute("UPDATE WorkOrder SET RESPONDEDTIME = ? WHERE WORKORDERID = ?", now - 2 * HOUR, responded);
		// Only 1 s past due, which shows that even a small overshoot is enough to be marked.
		long due = createRequest(new JSONObject().put("subject", "Due").put("due_by_time", new JSONObject().put("value", String.valueOf(now - 1000)))
			.put("first_response_due_by_time", new JSONObject().put("value", String.valueOf(now - 1000))));
		runTaskNow();
		// Waiting on the due request first proves the run has finished before the other two are
		// checked as not marked.
		await(() -> request(due).getBoolean("is_overdue") && request(due).getBoolean("is_first_response_overdue"));
		assertFalse(request(notDue).getBoolean("is_overdue"));
		assertFalse(request(responded).getBoolean("is_first_response_overdue"));
	}

	@Test
	public void aNewRequestQueuesTheEscalationsOfItsSLAAndAChangedDueTimeMovesThem() throws Exception
	{
		long req = createRequest(new JSONObject().put("subject", "Queue my escalations"));
		// Matches the request's escalation rows whose time equals its current DUEBYTIME and that
		// are not yet sent.
		String escTime = "SELECT COUNT(*) FROM RequestSLAEscalations e JOIN WorkOrder w ON e.ITEMID = w.WORKORDERID WHERE e.ITEMID = ? AND e.ESCALATIONTIME = w.DUEBYTIME AND NOT e.ALREADYSENT";
		assertEquals(1, count(escTime, req));
		long later = System.currentTimeMillis() + 30 * HOUR;
		TestServer.api("PUT", "/requests/" + req, "administrator", new JSONObject().put("request", new JSONObject().put("due_by_time", new JSONObject().put("value", String.valueOf(later)))));
		// count() reads the first column as a long, so here it returns the stored DUEBYTIME itself
		// and not a count.
		assertEquals(later, count("SELECT DUEBYTIME FROM WorkOrder WHERE WORKORDERID = ?", req));
		// One matching row and one row overall after the change means the queued escalation was
		// moved to the new due time, not duplicated.
		assertEquals(1, count(escTime, req));
		assertEquals(1, count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ITEMID = ?", req));
	}

	@Test
	public void aDueEscalationIsSentOnceAndMarkedSent() throws Exception
	{
		long now = System.currentTimeMillis();
		long req = createRequest(new JSONObject().put("subject", "Escalate me"));
		// the seeded level 1 escalation of the Standard SLA (to the administrator): one row due,
		// one already sent, one not yet due
		long due = addEscalation(req, now - HOUR, false);
		// Already marked sent and two hours past; the run must leave it sent and mail nothing for
		// it.
		long sent = addEscalation(req, now - 2 * HOUR, true);
		// One hour ahead, so the run must leave this row unsent.
		long later = addEscalation(req, now + HOUR, false);
		runTaskNow();
		await(() -> count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ID = ? AND ALREADYSENT", due) == 1);
		// every mail of the run is queued before the rows are marked sent
		await(() -> mails(req).size() > 0);
		// The pause lets any extra mail arrive, so the single-mail check below would catch a mail
		// sent for the already-sent or not-yet-due rows.
		Thread.sleep(1000);
		assertEquals(1, mails(req).size());
		assertTrue(mails(req).get(0).contains("To: administrator@servicedesk.local"), mails(req).get(0));
		assertEquals(1, count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ID = ? AND ALREADYSENT", sent));
		assertEquals(0, count("SELECT COUNT(*) FROM RequestSLAEscalations WHERE ID = ? AND ALREADYSENT", later));
	}

	@Test
	public void anUnpickedGroupRequestNotifiesTheGroup() throws Exception
	{
		// the seeded rule of the group: tell the administrator as soon as a request waits unpicked in it
		long req = createRequest(new JSONObject().put("subject", "Nobody picks me").put("group", new JSONObject().put("id", "1")));
		runTaskNow();
		// Waits until the request's queue row is marked escalated; the mail is checked only after
		// that.
		await(() -> count("SELECT COUNT(*) FROM WorkOrder_Queue WHERE WORKORDERID = ? AND UNPICKED_STATUS = 3 AND ISESCALATED", req) == 1);
		assertEquals(1, mails(req).size());
		assertTrue(mails(req).get(0).contains("To: administrator@servicedesk.local"), mails(req).get(0));
	}

	@Test
	public void aGroupRequestGetsTheOLAOfTheGroupWhichIsMarkedViolatedWhenDue() throws Exception
	{
		long req = createRequest(new JSONObject().put("subject", "OLA").put("group", new JSONObject().put("id", "1")));
		// the seeded OLA of the group under the Standard SLA
		assertEquals(1, count("SELECT COUNT(*) FROM WO_Group_OLA_Info i JOIN WorkOrder w ON i.WORKORDERID = w.WORKORDERID WHERE i.WORKORDERID = ? AND w.OLAID = 1"
			+ " AND i.VIOLATION_TIME = w.OLA_DUETIME AND i.IS_CURRENT_GROUP AND NOT i.IS_VIOLATED", req));
		// its time runs out
		execute("UPDATE WO_Group_OLA_Info SET VIOLATION_TIME = ? WHERE WORKORDERID = ?", System.currentTimeMillis() - HOUR, req);
		runTaskNow();
		await(() -> count("SELECT COUNT(*) FROM WO_Group_OLA_Info WHERE WORKORDERID = ? AND IS_VIOLATED", req) == 1);
		// The request's OLA status must now be the one displayed as Violated. The history row must
		// carry the OLA violation with the group's description.
		assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderStates s JOIN OLAStatusDefinition o ON s.OLA_STATUS = o.STATUS_ID WHERE s.WORKORDERID = ? AND o.DISPLAY_NAME = 'Violated'", req));
		assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'OLA_VIOLATION' AND DESCRIPTION = 'Hardware Problems'", req));
	}

	/** The scheduler runs the SLA escalation task (SLAEscalationTemplate) now. */
	private static void runTaskNow() throws Exception
	{
		TestServer.baseUrl();
		// Looks up the task class registered as SLAEscalationTemplate and forces it to run now
		// instead of on its schedule. baseUrl() first makes sure the server has started.
		Scheduler.getInstance().forceExecuteTask(ResourcesUtil.getInstance().getTaskClassName("SLAEscalationTemplate"), 10, null, null, -1, null, null);
	}

	private static long createRequest(JSONObject fields) throws Exception
	{
		// Every request gets requester 5, so callers pass only the fields their test is about.
		fields.put("requester", new JSONObject().put("id", "5"));
		JSONObject answer = TestServer.api("POST", "/requests", "administrator", new JSONObject().put("request", fields)).json();
		return answer.getJSONObject("request").getLong("id");
	}

	private static JSONObject request(long req) throws Exception
	{
		return TestServer.api("GET", "/requests/" + req, "administrator", null).json().getJSONObject("request");
	}

	private static long addEscalation(long req, long time, boolean sent) throws Exception
	{
		try(Connection db = DBUtilities.getInstance().getConnection("test");
			PreparedStatement ps = db.prepareStatement("INSERT INTO RequestSLAEscalations (ITEMID, ESCALATIONID, ESCALATIONTIME, ALREADYSENT) VALUES (?, 1, ?, ?)", new String[]{"ID"}))
		{
			ps.setLong(1, req);
			ps.setLong(2, time);
			ps.setBoolean(3, sent);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			return keys.getLong(1);
		}
	}

	/** The mails about the request in the outbox (the SLA escalation and unpicked-request templates). */
	private static List<String> mails(long req) throws Exception
	{
		// The outbox may not exist before the first mail is sent. An empty list then lets await()
		// keep polling instead of failing.
		if(!Files.isDirectory(TestServer.outbox()))
		{
			return List.of();
		}
		try(Stream<Path> files = Files.list(TestServer.outbox()))
		{
			// The subject must contain the request id followed by a space, so request 12 does not
			// match the mails of request 123.
			return files.map(SLAEscalationTest::read).filter(m -> m.contains("Subject: Request " + req + " ")).collect(Collectors.toList());
		}
	}

	private static String read(Path file)
	{
		try
		{
			// Undoes quoted-printable soft line breaks and the encoded equals sign, so that
			// addresses and subjects split across lines can still be found with contains().
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("=\r?\n", "").replace("=3D", "=");
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void execute(String sql, Object... values) throws Exception
	{
		// Makes sure the server has started, and with it the database, before the write.
		TestServer.baseUrl();
		try(Connection db = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = db.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	private static long count(String sql, Object... values) throws Exception
	{
		try(Connection db = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = db.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			try(ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** Waits (up to 20 s) until the task's work shows. */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		// The deadline is fixed at 20 s from the first call. The condition is rechecked every 100
		// ms, and a timeout fails the test with the message below.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.call())
		{
			assertTrue(System.currentTimeMillis() < end, "the SLA escalation task did not do its work in time");
			Thread.sleep(100);
		}
	}
}
