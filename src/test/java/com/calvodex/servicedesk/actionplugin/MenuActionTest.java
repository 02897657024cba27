package com.calvodex.servicedesk.actionplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.outsideservers.EndpointCentralServer;
import com.calvodex.outsideservers.MdmServer;
import com.calvodex.outsideservers.Site24x7Server;
import com.calvodex.outsideservers.StandInServer;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API;
import com.calvodex.servicedesk.server.TestServer;

/**
 * The menu actions of integrated products through SDPActionExecutorServlet, against the UEM, MDM
 * and Site24x7 stand-ins started in this JVM. The request has workstation pc-ws01 and server
 * srv-web01 (IP 10.0.5.11, a Site24x7 monitor) as its assets.
 */
public class MenuActionTest
{
	/**
	 * Path of the action servlet, relative to the test server's base URL; each call in the tests
	 * posts here.
	 */
	private static final String SERVLET = "/servlet/SDPActionExecutorServlet";
	/**
	 * Set once in setup and reused by every test, so each test runs against the same request and
	 * the same asset links.
	 */
	private static String requestId;

	@BeforeAll
	public static void startOutsideServersAndMakeRequest() throws Exception
	{
		String uem = "http://localhost:" + started(new EndpointCentralServer());
		System.setProperty("uem.url", uem);
		// The same endpoint server address is published under two property keys.
		System.setProperty("integration.UEM_Products.url", uem);
		System.setProperty("mdm.url", "http://localhost:" + started(new MdmServer()));
		System.setProperty("site24x7.url", "http://localhost:" + started(new Site24x7Server()));
		Site24x7API.loadSite24x7Configuration();

		JSONObject request = new JSONObject().put("request", new JSONObject().put("subject", "Web server slow").put("requester", new JSONObject().put("id", "5")));
		requestId = TestServer.api("POST", "/requests", "administrator", request).json().getJSONObject("request").getString("id");
		// The two resource ids are picked by the test. The workstation (880001) also gets a
		// SystemInfo row in domain CORP, while the server (880002) only gets an IP in NetworkInfo.
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?)", 880001L, "pc-ws01");
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?)", 880002L, "srv-web01");
		sql("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, DOMAINNAME) VALUES (?, ?, ?)", 880001L, "pc-ws01", "CORP");
		sql("INSERT INTO NetworkInfo (IPADDRESS, WORKSTATIONID) VALUES (?, ?)", "10.0.5.11", 880002L);
		// Both assets are tied to the request in WorkOrderToAsset, keyed by the numeric form of
		// the string id that the API returned.
		sql("INSERT INTO WorkOrderToAsset (WORKORDERID, ASSETID) VALUES (?, ?)", Long.valueOf(requestId), 880001L);
		sql("INSERT INTO WorkOrderToAsset (WORKORDERID, ASSETID) VALUES (?, ?)", Long.valueOf(requestId), 880002L);
	}

	/**
	 * Port 0 lets the server choose a free port; getPort, called after start, gives the one it
	 * bound.
	 */
	private static int started(StandInServer server) throws Exception
	{
		server.start(0);
		return server.getPort();
	}

	/**
	 * Binds the values in order, shifted by one because JDBC parameter indexes start at 1, so the
	 * number of values must match the placeholders. Each call opens its own connection, and
	 * try-with-resources closes it.
	 */
	private static void sql(String statement, Object... values) throws Exception
	{
		try(Connection db = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = db.prepareStatement(statement))
		{
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when no row matches; the
	 * query takes exactly one placeholder.
	 */
	private static String value(String query, Object value) throws Exception
	{
		try(Connection db = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = db.prepareStatement(query))
		{
			ps.setObject(1, value);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	static long menuId(String internalName) throws Exception
	{
		// Called for its effect only; its result is discarded before the database is queried.
		TestServer.baseUrl();
		// If no menu has that internal name, value returns null and Long.parseLong(null) throws
		// NumberFormatException.
		return Long.parseLong(value("SELECT MENUID FROM ActionMenu WHERE INTERNAL_NAME = ?", internalName));
	}

	private static JSONObject run(String login, String menu, JSONObject data) throws Exception
	{
		// Writes MENUID into the caller's own object, so a reused object carries it into later
		// calls.
		data.put("MENUID", menuId(menu));
		return TestServer.call("POST", SERVLET, login, "data", data.toString()).json();
	}

	@Test
	public void uemTemplatesAreListedAndOneIsDeployedToAWorkstationOfTheRequest() throws Exception
	{
		JSONObject list = run("administrator", "dc_resolve_requests", new JSONObject().put("requestId", requestId).put("action", "gettemplate"));
		// Templates come back keyed by template id, so id 102 is read under the key "102".
		assertEquals("Install 7-Zip", list.getJSONObject("templates").getJSONObject("102").getString("Name"));

		JSONObject deploy = new JSONObject().put("requestId", requestId).put("action", "TemplateAction").put("userName", "").put("templateid", "102")
				.put("template", "Install 7-Zip").put("isclose", "false");
		// The copy made through toString keeps the workstation put on it out of deploy. pc-ws02 is
		// not linked to the request, so the deploy is refused.
		assertEquals("failure", run("administrator", "dc_resolve_requests", new JSONObject(deploy.toString()).put("workstation", "pc-ws02")).getString("result"));
		// The linked workstation succeeds, and this reply carries its outcome under sdp_status
		// rather than result.
		assertEquals("success", run("administrator", "dc_resolve_requests", deploy.put("workstation", "pc-ws01")).getString("sdp_status"));
		// The deploy leaves an external task linked to the request; its details are stored as
		// PARAMNAME/PARAMVALUE rows.
		String taskId = value("SELECT TASKID FROM WorkOrderToExternalTasks WHERE WORKORDERID = ?", Long.valueOf(requestId));
		assertEquals("pc-ws01", value("SELECT PARAMVALUE FROM ExternalTaskDetails WHERE PARAMNAME = 'For Workstations' AND TASKID = ?", Long.valueOf(taskId)));
		assertEquals("In Progress", value("SELECT PARAMVALUE FROM ExternalTaskDetails WHERE PARAMNAME = 'Status' AND TASKID = ?", Long.valueOf(taskId)));
	}

	@Test
	public void allowedMdmCallIsAnsweredByTheMdmServer() throws Exception
	{
		JSONObject result = run("administrator", "mdmp_locate_devices", new JSONObject().put("requestId", requestId)
				.put("mdmAction", "getManagedDevices").put("mdmAPIType", 0).put("mdmIdentifier", "devices"));
		assertTrue(result.getBoolean("mdmp_key_status"));
		assertFalse(result.getJSONObject("mdmResponseJSON").getJSONArray("devices").isEmpty());
	}

	@Test
	public void site24x7MatchesTheRequestsMonitorsAndRunsTheAutomation() throws Exception
	{
		// fetchAssets returns only the linked assets that match a monitor, so of the two assets
		// exactly one comes back.
		JSONObject fetch = run("administrator", "site24x7_action_415000000002003", new JSONObject().put("WORKORDERID", requestId).put("action", "fetchAssets"));
		JSONArray assets = fetch.getJSONArray("assetList");
		assertEquals(1, assets.length());
		assertEquals("415000000001001", assets.getJSONObject(0).getString("site24x7MonitorId"));

		JSONObject execute = new JSONObject().put("WORKORDERID", requestId).put("action", "executeMenuAction");
		// A monitor id that is not among the fetched assets is refused.
		assertEquals("failure", run("administrator", "site24x7_action_415000000002003", new JSONObject(execute.toString()).put("assetSelectedID", new JSONArray().put("415000000001002"))).getString("result"));
		JSONObject result = run("administrator", "site24x7_action_415000000002003", execute.put("assetSelectedID", new JSONArray().put("415000000001001")));
		assertEquals("INITIATED", result.getString("reason"));
		// The reply reports the reason in upper case, while the stored status row is lower case.
		assertEquals("initiated", value("SELECT STATUS FROM Site24x7_ActionStatus WHERE WORKORDERID = ?", Long.valueOf(requestId)));
	}

	@Test
	public void urlCallIsMadeForAnAllowedUrlOnly() throws Exception
	{
		String site24x7 = System.getProperty("site24x7.url");
		// Calls under the requestData parameter need no MENUID; an allowed URL comes back with its
		// HTTP status as a number and its body as text.
		JSONObject allowed = TestServer.call("POST", SERVLET, "administrator", "requestData", new JSONObject().put("url", site24x7 + "/").put("method_type", "get").toString()).json();
		assertEquals(200, allowed.getInt("response_code"));
		assertTrue(allowed.getString("response_data").contains("Site24x7"));
		JSONObject blocked = TestServer.call("POST", SERVLET, "administrator", "requestData", new JSONObject().put("url", "file:///etc/passwd").put("method_type", "get").toString()).json();
		// The refused reply's code is read with getString, so it must be a JSON string here,
		// unlike the numeric 200 above.
		assertEquals("401", blocked.getString("response_code"));
	}

	@Test
	public void urlCallPostsItsContent() throws Exception
	{
		JSONObject call = new JSONObject().put("url", System.getProperty("uem.url") + "/api/1.4/som/computers").put("method_type", "post")
				.put("post_content", "domainfilter=DMZ").put("headers", new JSONObject().put("Authorization", EndpointCentralServer.DEFAULT_API_KEY));
		String computers = TestServer.call("POST", SERVLET, "administrator", "requestData", call.toString()).json().getString("response_data");
		// The filter must keep srv-web01 and leave out pc-ws01; on failure the returned body is
		// shown as the message.
		assertTrue(computers.contains("srv-web01") && !computers.contains("pc-ws01"), computers);
		// URL parameters are encoded and joined to a query the URL already has.
		call.remove("post_content");
		// The leading space in the parameter value checks that it is encoded before being joined
		// to the query already in the URL.
		call.put("url", call.getString("url") + "?domainfilter=DMZ").put("method_type", "get").put("url_parameters", new JSONObject().put("resourcenamefilter", " srv-web01"));
		computers = TestServer.call("POST", SERVLET, "administrator", "requestData", call.toString()).json().getString("response_data");
		assertTrue(computers.contains("srv-web01"), computers);
	}

	@Test
	public void scriptMenuAnswersWhatItsScriptPrints() throws Exception
	{
		assertEquals("Hello from the script, request " + requestId, run("administrator", "script_hello", new JSONObject().put("requestId", requestId)).getString("message"));
		// A numeric requestId must give the same message as its string form.
		assertEquals("Hello from the script, request " + requestId, run("administrator", "script_hello", new JSONObject().put("requestId", Long.valueOf(requestId))).getString("message"));
	}

	@Test
	public void requesterMayNotRunAMenu() throws Exception
	{
		// The same MDM call as the allowed one above, but made as the requester, comes back as a
		// failure with no MDM response attached.
		JSONObject result = run("requester", "mdmp_locate_devices", new JSONObject().put("requestId", requestId)
				.put("mdmAction", "getManagedDevices").put("mdmAPIType", 0).put("mdmIdentifier", "devices"));
		assertEquals("failure", result.getString("result"));
		assertFalse(result.has("mdmResponseJSON"));
	}
}
