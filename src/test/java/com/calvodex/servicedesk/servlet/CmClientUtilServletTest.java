/*
 * Tests the change client servlet in two ways. Each listed command, posted through the test
 * server, must get the licence failure. Each command's handler is also invoked directly by
 * reflection, which skips that check. seedChange runs once before all tests: it creates a request
 * over the API, fixed-id change rows, approval levels and keys, a role and the default template,
 * plus the one servlet every test shares. run builds request, session and response from dynamic
 * proxies and parses what the handler writes as JSON.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.server.TestServer;

/**
 * The change client commands answer the change-module licence error (no licence); behind
 * that check each command is tried by calling the servlet's own method on change rows made here.
 */
public class CmClientUtilServletTest
{
	/**
	 * Sent one by one as the command parameter; every one must get the same failure answer.
	 */
	private static final String[] COMMANDS = {"recommendOrRejectChange", "getInfoForCommonList", "getDefaultStatus_TemplateInfo", "associateIncidents", "getChangeAttachments"};

	private static CmClientUtilServlet servlet;
	/**
	 * Id of the request made in seedChange, used by the link test as WORKORDERID.
	 */
	private static long requestId;

	@BeforeAll
	static void seedChange() throws Exception
	{
		// The API gives the id as a string inside request, so it is parsed to a long.
		requestId = Long.parseLong(TestServer.api("POST", "/requests", "administrator",
				new JSONObject().put("request", new JSONObject().put("subject", "Caused by the switch upgrade"))).json().getJSONObject("request").getString("id"));
		// 7102 differs from 7101 only by DELETEDTIME, so its approval key belongs to a change in
		// the trash.
		sql("INSERT INTO ChangeDetails (CHANGEID, TITLE, INITIATORID) VALUES (7101, 'Upgrade core switch', 3)");
		sql("INSERT INTO ChangeDetails (CHANGEID, TITLE, INITIATORID, DELETEDTIME) VALUES (7102, 'Old change in trash', 3, 1)");
		// One level per change, linked to it at stage 1 by the Change_ApprovalLevel rows below, so
		// each key reaches its change through its level.
		sql("INSERT INTO ApprovalLevel (ID, LEVEL, NAME, STATUS_ID) VALUES (7101, 1, 'CAB', 2)");
		sql("INSERT INTO ApprovalLevel (ID, LEVEL, NAME, STATUS_ID) VALUES (7102, 1, 'CAB', 2)");
		sql("INSERT INTO Change_ApprovalLevel (ENTITYID, LEVELID, STAGEID) VALUES (7101, 7101, 1)");
		sql("INSERT INTO Change_ApprovalLevel (ENTITYID, LEVELID, STAGEID) VALUES (7102, 7102, 1)");
		// The approval-key test expects 60003 for the key on the live change, 4016 for the key on
		// the trashed one and 60002 for a key with no row.
		sql("INSERT INTO ApprovalDetails (APPROVAL_KEY, APPROVAL_LEVEL_ID, APPROVERID, STATUSID) VALUES ('chg-approved', 7101, 4, 3)");
		sql("INSERT INTO ApprovalDetails (APPROVAL_KEY, APPROVAL_LEVEL_ID, APPROVERID, STATUSID) VALUES ('chg-trashed', 7102, 4, 2)");
		sql("INSERT INTO ChangeRoles (ROLEID, NAME, DISPLAYNAME, DESCRIPTION, USERTYPE) VALUES (7101, 'CAB Member', 'CAB member', 'Reviews changes', 'Technician')");
		sql("INSERT INTO ChangeRolePermission (ROLEID, PERMISSION, ISENABLED) VALUES (7101, 'approve', TRUE)");
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ChangeDefaultTemplate', 'subject', 'Change $ChangeID moved')");
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ChangeDefaultTemplate', 'message', 'Status is now $Status')");
		servlet = new CmClientUtilServlet();
		// The servlet is made with new, not by a container, so init is called here by hand, once
		// for all tests.
		servlet.init();
	}

	@Test
	void everyCommandAnswersTheLicenceError() throws Exception
	{
		for(String command : COMMANDS)
		{
			// Goes through the server's servlet path, so the licence check answers before any
			// command runs.
			JSONObject answer = new JSONObject(TestServer.call("POST", "/servlet/CmClientUtilServlet", "administrator", "command", command).body);
			// The command is the assertion message, so a failure names the command that answered
			// otherwise.
			assertEquals("failure", answer.getString("status"), command);
			assertEquals("Changes are not available in this edition.", answer.getString("msg"), command);
		}
	}

	@Test
	void recommendOrRejectChangeChecksTheApprovalKey() throws Exception
	{
		assertEquals(60002, run("recommendOrRejectChange", "KEY", "no-such-key", "Action", "approve").getInt("error_code"));
		assertEquals(60003, run("recommendOrRejectChange", "KEY", "chg-approved", "Action", "approve").getInt("error_code"));
		assertEquals(4016, run("recommendOrRejectChange", "KEY", "chg-trashed", "Action", "approve").getInt("error_code"));
	}

	@Test
	void getInfoForCommonListGivesTheRoleAndItsPermissions() throws Exception
	{
		JSONObject role = run("getInfoForCommonList", "commonid", "7101", "tableName", "ChangeRoles");
		assertEquals("success", role.getString("status"));
		// The name is URL-encoded and taken from DISPLAYNAME, not NAME: 'CAB member' becomes
		// CAB%20member.
		assertEquals("CAB%20member", role.getString("name"));
		assertEquals("Technician", role.getString("usertype"));
		assertEquals(true, role.getJSONObject("permissionmodel").getBoolean("approve"));
		// 7199 has no ChangeRoles row, so the status is failure rather than an empty role.
		assertEquals("failure", run("getInfoForCommonList", "commonid", "7199", "tableName", "ChangeRoles").getString("status"));
	}

	@Test
	void getDefaultStatusTemplateInfoGivesTheDefaultTemplate() throws Exception
	{
		JSONObject template = run("getDefaultStatus_TemplateInfo");
		assertEquals("success", template.getString("status"));
		// Encoded the same way, with $ as %24; the $ChangeID placeholder is left unfilled.
		assertEquals("Change%20%24ChangeID%20moved", template.getString("subject"));
	}

	@Test
	void associateIncidentsLinksAndUnlinksRequests() throws Exception
	{
		JSONObject linked = run("associateIncident", "CHANGEID", "7101", "WORKORDERID", String.valueOf(requestId), "ASSOCIATE", "true", "REQUESTTYPE", "causedbychange", "TAB", "change");
		assertEquals("success", linked.getString("status"));
		assertEquals(1, linked.getLong("count"));
		// Same pair with DELETE instead of ASSOCIATE; count 0 holds only because the link above
		// ran first.
		JSONObject unlinked = run("associateIncident", "CHANGEID", "7101", "WORKORDERID", String.valueOf(requestId), "DELETE", "true", "REQUESTTYPE", "causedbychange", "TAB", "change");
		assertEquals(0, unlinked.getLong("count"));
	}

	@Test
	void getChangeAttachmentsWithoutAutoAttachGivesNone() throws Exception
	{
		JSONObject answer = run("getChangeAttachments", "CHANGEID", "7101");
		// Change 7101 has no attachments; response_status is still an array whose first entry has
		// status_code 2000.
		assertEquals(0, answer.getJSONArray("attachments").length());
		assertEquals(2000, answer.getJSONArray("response_status").getJSONObject(0).getInt("status_code"));
	}

	/**
	 * Calls the servlet's method of a command with a request of these parameters, signed in as
	 * the administrator (user 3), and gives back what it wrote.
	 */
	private static JSONObject run(String methodName, String... params) throws Exception
	{
		// Pairs are read two at a time, each value as a one-element array: ("KEY", "k", "Action",
		// "approve") gives KEY=[k], Action=[approve]. The i + 1 < length check drops an odd last
		// name.
		Map<String, String[]> parameters = new HashMap<>();
		for(int i = 0; i + 1 < params.length; i += 2)
		{
			parameters.put(params[i], new String[]{params[i + 1]});
		}
		// Only getAttribute("userID") answers, with 3L. The left operand is checked first, so
		// args, which is null for calls without arguments, is read only on getAttribute.
		HttpSession session = proxy(HttpSession.class, (m, args) -> "getAttribute".equals(m) && "userID".equals(args[0]) ? 3L : null);
		// Calls are matched by name only, so both getSession overloads return the same session.
		HttpServletRequest request = proxy(HttpServletRequest.class, (m, args) -> {
			switch(m)
			{
				case "getParameter":
					return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
				case "getParameterValues":
					return parameters.get(args[0]);
				case "getSession":
					return session;
				case "getMethod":
					return "POST";
				// Headers, attributes and every other call give null.
				default:
					return null;
			}
		});
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		// Only getWriter answers, so the body is kept but any status or header the handler sets is
		// lost.
		HttpServletResponse response = proxy(HttpServletResponse.class, (m, args) -> "getWriter".equals(m) ? writer : null);
		// Finds only a method declared on this class with exactly these two parameter types, else
		// NoSuchMethodException; setAccessible lets a private one be called.
		Method method = CmClientUtilServlet.class.getDeclaredMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
		method.setAccessible(true);
		// A handler exception arrives wrapped in InvocationTargetException and fails the test.
		method.invoke(servlet, request, response);
		writer.flush();
		// The handler must write one JSON object; anything else makes the constructor throw.
		return new JSONObject(body.toString());
	}

	private interface Answer
	{
		Object answer(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer)
	{
		// Every call on the proxy, including Object methods such as toString, reaches answer with
		// only its method name.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> answer.answer(m.getName(), args));
	}

	private static void sql(String statement) throws Exception
	{
		// Each statement opens its own test connection and closes it with the statement after the
		// update.
		try(Connection con = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = con.prepareStatement(statement))
		{
			ps.executeUpdate();
		}
	}
}
