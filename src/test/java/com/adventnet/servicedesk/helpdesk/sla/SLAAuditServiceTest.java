/*
 * Checks what the start-up service leaves in the test database: one scheduled SLA escalation task,
 * the created-time flag in GlobalConfig, and a time-zone list that the API serves. Each test calls
 * TestServer.baseUrl() before any query, so the server and its start-up have run first. The second
 * test starts the service again and compares counts from before and after. count() runs a
 * single-value query on its own connection and returns the first column as a long.
 */
package com.adventnet.servicedesk.helpdesk.sla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.helpdesk.sla.internal.SLAAuditService;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.server.TestServer;

/**
 * The start-up service as the program's start runs it: its data fixes and the SLA
 * escalation task it puts on the scheduler.
 */
public class SLAAuditServiceTest
{
	/**
	 * Joins task inputs to the task and its schedule and counts the matches. Exactly one is
	 * expected, so scheduling the task a second time would make the count 2 and fail the tests.
	 */
	private static final String SLA_TASK = "SELECT COUNT(*) FROM Task_Input i JOIN TaskEngine_Task t ON i.TASK_ID = t.TASK_ID JOIN Scheduled_Task s ON s.TASK_ID = t.TASK_ID"
		+ " WHERE t.TASK_NAME = 'SLAEscalationTemplate' AND i.ADMIN_STATUS = 3 AND s.TRANSACTION_TIME = 3600";

	@Test
	public void theStartSchedulesTheSLATaskAndRunsItsDataFixes() throws Exception
	{
		TestServer.baseUrl();
		assertEquals(1, count(SLA_TASK));
		assertEquals(1, count("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = 'CREATEDTIME_UPDATE' AND PARAMETER = 'isCreatedTimeUpdated' AND PARAMVALUE = 'true'"));
		JSONObject kolkata = timeZone("Asia/Kolkata");
		// 19800000 ms is 5.5 × 3600000 ms, which is the +05:30 offset that the name must begin
		// with.
		assertEquals(19800000, kolkata.getInt("gmt_offset"));
		assertTrue(kolkata.getString("name").startsWith("(GMT+05:30) ") && kolkata.getString("name").endsWith(" (Asia/Kolkata)"), kolkata.toString());
	}

	@Test
	public void aNewStartOnTheSameDatabaseAddsNothingTwice() throws Exception
	{
		TestServer.baseUrl();
		// This count is taken before the second start, so any repeated seeding of the time zones
		// would show as a larger count afterwards.
		long zones = count("SELECT COUNT(*) FROM TimeZoneDefinition");
		new SLAAuditService().start();
		assertEquals(1, count(SLA_TASK));
		assertEquals(zones, count("SELECT COUNT(*) FROM TimeZoneDefinition"));
	}

	private static JSONObject timeZone(String code) throws Exception
	{
		JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject().put("field", "timezone_code").put("condition", "is").put("value", code));
		JSONArray zones = TestServer.api("GET", "/timezones", "administrator", new JSONObject().put("list_info", listInfo)).json().getJSONArray("timezones");
		assertEquals(1, zones.length());
		return zones.getJSONObject(0);
	}

	private static long count(String sql) throws Exception
	{
		try(Connection db = DBUtilities.getInstance().getConnection("test"); ResultSet rs = db.createStatement().executeQuery(sql))
		{
			// A COUNT(*) query always returns one row, so the result of next() is not checked.
			rs.next();
			return rs.getLong(1);
		}
	}
}
