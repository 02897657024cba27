/*
 * Tests the bridge class the way other modules reach it: loaded by name through reflection and
 * cast to AeSdpBridgeInterface. It is then used to delete technicians, move technicians to
 * requesters, add notes and move templates between sites, with results checked through the v3 API,
 * HdServiceDeskUtil and direct SQL. Before each test the server is started and the thread is
 * signed in as helpdesk 1 and user 3 with the administrator's credential. After each test both
 * thread-bound states are cleared, so no later test runs as that user by accident.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.TestServer;

/**
 * The cross-module bridge loaded by class name as WorkOrderUtil and MicrosoftTeamsHandler
 * load it, and the technician and site administration reached through it, on the running
 * program's database, called as the administrator.
 */
public class AeSdpBridgeTest
{
	private AeSdpBridgeImpl bridge;

	@BeforeEach
	public void signIn() throws Exception
	{
		TestServer.baseUrl();
		MDHThreadLocal.setHelpdeskId(1L);
		MDHThreadLocal.setUserId(3L);
		AuthUtil.setUserCredential(new Credential(3L, "administrator", 3L));
		// Loading by class name and casting to the interface proves the class is reachable the way
		// its callers load it. The second cast gives the tests access to methods of the concrete
		// class.
		AeSdpBridgeInterface loaded = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		bridge = (AeSdpBridgeImpl) loaded;
	}

	@AfterEach
	public void signOut()
	{
		AuthUtil.flushCredentials();
		MDHThreadLocal.remove();
	}

	private Long addTechnician(String login) throws Exception
	{
		// Creates a technician through the bridge and reads the new user id from the AaaUser row
		// of the returned data.
		return (Long) bridge.addUserDetails(login + "@bridge.local", login, "Technician", login, null, "-", "test").getFirstValue("AaaUser", "USER_ID");
	}

	private static int update(String sql, Object... params) throws Exception
	{
		try(Connection db = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = db.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	@Test
	public void smsAddressComesThroughTheBridgeLoadedByClassName() throws Exception
	{
		Long userId = (Long) bridge.addUserDetails("sms.user", "Requester", "sms.user@bridge.local", "test").getFirstValue("AaaUser", "USER_ID");
		// Both an SMS mail address and a mobile number are set, so the two assertions can tell
		// which one is used.
		update("UPDATE SDUser SET SMSMAILID = ? WHERE USERID = ?", "5550100@sms.local", userId);
		update("UPDATE AaaContactInfo SET MOBILE = ? WHERE EMAILID = ?", "+1 (555) 010-0199", "sms.user@bridge.local");

		JSONObject details = new JSONObject();
		WorkOrderUtil.getInstance().appendUserAddress(userId, "SMS", details, "to");
		// With no SMS gateway row in GlobalConfig, the stored SMS mail address is used.
		assertEquals("5550100@sms.local", details.getString("to"));

		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SMSGateway', 'URL', 'http://localhost/sms')");
		try
		{
			details = new JSONObject();
			WorkOrderUtil.getInstance().appendUserAddress(userId, "SMS", details, "to");
			// Once a gateway URL exists, the mobile number is used instead, reduced to its digits:
			// '+1 (555) 010-0199' becomes '15550100199'.
			assertEquals("15550100199", details.getString("to"));
		}
		finally
		{
			// The gateway row is removed in finally, so it cannot leak into other tests when the
			// assertion above fails.
			update("DELETE FROM GlobalConfig WHERE CATEGORY = 'SMSGateway'");
		}
	}

	@Test
	public void deletedTechnicianLeavesHisRequestsUnassignedWithHistory() throws Exception
	{
		Long techId = addTechnician("leaving.tech");
		JSONObject request = new JSONObject().put("subject", "Server room too warm").put("requester", new JSONObject().put("name", "Priya Nair"));
		String id = TestServer.api("POST", "/requests", "administrator", new JSONObject().put("request", request)).json().getJSONObject("request").getString("id");
		JSONObject assign = new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", techId.toString())));
		assertEquals("leaving.tech", TestServer.api("PUT", "/requests/" + id, "administrator", assign).json().getJSONObject("request").getJSONObject("technician").getString("name"));

		// Deletes the technician while acting as user 3. The effects are then checked on the
		// technician flag, the request and its history.
		bridge.deleteTechnicians(new String[]{techId.toString()}, 3L, false);

		assertFalse(HdServiceDeskUtil.getInstance().isTechnicianCheck(techId));
		assertTrue(TestServer.api("GET", "/requests/" + id, "administrator", null).json().getJSONObject("request").isNull("technician"));
		// The first history entry is taken as the latest one, which must be the dissociation of
		// the deleted technician.
		JSONObject last = TestServer.api("GET", "/requests/" + id + "/history", "administrator", null).json().getJSONArray("history").getJSONObject(0);
		assertEquals("DISSOCIATED", last.getString("operation"));
		assertEquals("leaving.tech", last.getJSONArray("diff").getJSONObject(0).getString("previous_value"));
	}

	@Test
	public void noteAddedThroughTheBridgeStandsOnTheRequest() throws Exception
	{
		JSONObject request = new JSONObject().put("subject", "Toner low").put("requester", new JSONObject().put("name", "Priya Nair"));
		String id = TestServer.api("POST", "/requests", "administrator", new JSONObject().put("request", request)).json().getJSONObject("request").getString("id");

		Long noteId = bridge.addWorkOrderNotes(Long.valueOf(id), "Toner ordered", 3L, "true", "false", false);

		// The note is fetched as the requester, using the id the bridge returned.
		JSONObject note = TestServer.api("GET", "/requests/" + id + "/notes/" + noteId, "requester", null).json().getJSONObject("request_note");
		assertEquals("Toner ordered", note.getString("description"));
	}

	@Test
	public void technicianMovedToRequestersHoldsTheRequesterRoleOnly() throws Exception
	{
		Long techId = addTechnician("moving.tech");
		// Gives the technician an extra ModifyRequests role by SQL, so the move must also remove
		// roles beyond the technician check.
		update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT acc.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID, AaaRole r WHERE lgn.USER_ID = ? AND r.NAME = 'ModifyRequests'", techId);
		HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();
		assertTrue(util.isTechnicianCheck(techId));

		bridge.moveTechniciansAsRequesters(new String[]{techId.toString()}, 3L);

		assertFalse(util.isTechnicianCheck(techId));
		assertTrue(util.isUserContainsRole(new String[]{"SDGuest"}, techId, true));
		assertFalse(util.isUserContainsRole(new String[]{"ModifyRequests"}, techId, true));
	}

	@Test
	public void templatesOfASiteMoveToAnotherSiteWithoutGroupAndTechnician() throws Exception
	{
		JSONObject template = new JSONObject().put("request_template", new JSONObject().put("name", "Desk move"));
		Long templateId = Long.valueOf(TestServer.api("POST", "/request_templates", "administrator", template).json().getJSONObject("request_template").getString("id"));
		// Ties the template to site 7001 with a group and a technician; moving it to 7002 must
		// clear both.
		update("INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, GROUPID, TECHNICIANID) VALUES (?, 7001, 1, 4)", templateId);

		bridge.moveEntityToAnotherSite("move_template_to", 7001L, 7002L);

		try(Connection db = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = db.prepareStatement("SELECT SITEID, GROUPID, TECHNICIANID FROM RequestTemplate_Fields WHERE TEMPLATEID = ?"))
		{
			ps.setLong(1, templateId);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(7002L, rs.getLong(1));
			// getObject is used because getLong would return 0 for SQL NULL and could hide a
			// leftover value.
			assertNull(rs.getObject(2));
			assertNull(rs.getObject(3));
		}
	}
}
