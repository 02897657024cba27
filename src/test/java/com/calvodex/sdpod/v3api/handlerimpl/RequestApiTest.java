/*
 * Tests the request endpoints of the v3 API against a running test server. Each test builds
 * request records as JSON, sends them as the administrator, technician or requester login, and
 * checks the JSON answer: record fields, status codes, list results and history rows. The private
 * helpers wrap the server call and read status codes, reference names and history diffs from
 * answers. Two tests change global settings, technician auto-assign and index search, and turn
 * them off again in finally blocks so that later tests start with those features off.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.server.TestServer;

/**
 * Requests over the v3 API: create, get, list, update, trash, actions, metainfo, history.
 */
public class RequestApiTest
{
	private static JSONObject add(String login, JSONObject request) throws Exception
	{
		// The record is wrapped under the "request" key, and the whole answer is returned,
		// response_status included, so callers can check a refusal as well as the created record.
		return TestServer.api("POST", "/requests", login, new JSONObject().put("request", request)).json();
	}

	private static String create(String subject, String requester) throws Exception
	{
		// Every request made here has the description "Paper jam on floor 2"; the update test
		// relies on that text staying unchanged. The id is returned as text.
		JSONObject request = new JSONObject().put("subject", subject).put("description", "Paper jam on floor 2").put("requester", new JSONObject().put("name", requester));
		return add("administrator", request).getJSONObject("request").getString("id");
	}

	private static JSONObject call(String method, String path, String login, JSONObject input) throws Exception
	{
		// Input may be null for calls without a body, such as GET, DELETE and the trash actions.
		return TestServer.api(method, path, login, input).json();
	}

	private static int statusCode(JSONObject answer)
	{
		// Reads the overall code at the top of response_status; codes for single fields sit in its
		// messages array.
		return answer.getJSONObject("response_status").getInt("status_code");
	}

	private static String name(JSONObject request, String field)
	{
		// isNull is true both for a missing key and for JSON null, so either case gives null;
		// otherwise the field must be an object holding a name.
		return request.isNull(field) ? null : request.getJSONObject(field).getString("name");
	}

	private static JSONArray history(String id) throws Exception
	{
		// The tests read entry 0 as the latest operation, e.g. UPDATE after an update and CLOSE
		// after a close.
		return call("GET", "/requests/" + id + "/history", "administrator", null).getJSONArray("history");
	}

	private static String diff(JSONObject historyEntry, String field)
	{
		// Gives "previous -> current" for the first diff row whose label matches, e.g. "Scanner
		// jams -> Scanner jams daily" for Title, and null when no row matches.
		JSONArray diff = historyEntry.getJSONArray("diff");
		for(int i = 0; i < diff.length(); i++)
		{
			if(field.equals(diff.getJSONObject(i).getString("field")))
			{
				return diff.getJSONObject(i).getString("previous_value") + " -> " + diff.getJSONObject(i).getString("current_value");
			}
		}
		return null;
	}

	/**
	 * The technician is sent by id "4" and comes back by name. Status, mode, level, template and
	 * SLA are not sent and are expected to take their default values; due_by_time is expected to
	 * be set.
	 */
	@Test
	public void createdRequestTakesTheDefaultsTheSlaAndACreateHistoryRow() throws Exception
	{
		JSONObject input = new JSONObject().put("subject", "Printer jams").put("requester", new JSONObject().put("name", "Priya Nair")).put("priority", new JSONObject().put("name", "High"))
				.put("group", new JSONObject().put("name", "Hardware Problems")).put("technician", new JSONObject().put("id", "4"));
		JSONObject request = add("administrator", input).getJSONObject("request");

		assertEquals("High", name(request, "priority"));
		assertEquals("Hardware Problems", name(request, "group"));
		assertEquals("Alex Morgan", name(request, "technician"));
		assertEquals("Open", name(request, "status"));
		assertEquals("Web Form", name(request, "mode"));
		assertEquals("Tier 1", name(request, "level"));
		assertEquals("Default Request", name(request, "template"));
		assertEquals("Standard SLA", name(request, "sla"));
		assertFalse(request.isNull("due_by_time"));
		JSONArray history = history(request.getString("id"));
		// Creating a request writes exactly one history row, a CREATE by the administrator.
		assertEquals(1, history.length());
		assertEquals("CREATE", history.getJSONObject(0).getString("operation"));
		assertEquals("Administrator", history.getJSONObject(0).getJSONObject("by").getString("name"));

		// A technician that auto-assign gives the new request has his assigned time too.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_ENABLED", "TECHAUTOASSIGN", "true");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("MODEL", "TECHAUTOASSIGN", "Round Robin");
		// The finally block turns auto-assign off again even when an assertion fails, so later
		// requests are not auto-assigned.
		try
		{
			// Only a group is given and no technician, so any technician and assigned_time on the
			// answer come from auto-assign.
			JSONObject assigned = add("administrator", new JSONObject().put("subject", "Monitor flickers").put("requester", new JSONObject().put("name", "Priya Nair"))
					.put("group", new JSONObject().put("name", "Hardware Problems"))).getJSONObject("request");
			assertFalse(assigned.isNull("technician"));
			assertFalse(assigned.isNull("assigned_time"));
		}
		finally
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_ENABLED", "TECHAUTOASSIGN", "false");
		}
	}

	@Test
	public void requestWithoutSubjectIsRefused() throws Exception
	{
		// The first call has no subject: the answer expects 4000 overall, with a first message of
		// 4012 naming the field subject. The second sends a group name that does not exist and
		// expects the message to name the field group.
		JSONObject answer = add("administrator", new JSONObject().put("description", "no subject").put("requester", new JSONObject().put("name", "Priya Nair")));
		assertEquals(4000, statusCode(answer));
		assertEquals(4012, answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals("subject", answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		answer = add("administrator", new JSONObject().put("subject", "unknown group").put("requester", new JSONObject().put("name", "Priya Nair")).put("group", new JSONObject().put("name", "Nope")));
		assertEquals("group", answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
	}

	@Test
	public void requestIsReadByTechniciansAndItsOwnRequesterOnly() throws Exception
	{
		String own = create("Monitor flickers", "Priya Nair");
		String other = create("Server room hot", "Administrator");

		// The technician login reads the full record. The requester login is expected to get 2000
		// for the request whose requester is the one given to create, and 4002 for the request
		// whose requester is Administrator.
		JSONObject request = call("GET", "/requests/" + own, "technician", null).getJSONObject("request");
		assertEquals("Monitor flickers", request.getString("subject"));
		assertEquals("Priya Nair", name(request, "requester"));
		assertEquals(2000, statusCode(call("GET", "/requests/" + own, "requester", null)));
		assertEquals(4002, statusCode(call("GET", "/requests/" + other, "requester", null)));
	}

	@Test
	public void listSearchesAndShowsARequesterOnlyHisOwnRequests() throws Exception
	{
		create("Trackball sticks", "Priya Nair");
		create("Trackball for the lab", "Administrator");
		// The search value is lower case while both subjects start with "Trackball", so the test
		// expects the subject search to ignore case.
		JSONObject search = new JSONObject().put("list_info", new JSONObject().put("row_count", 50).put("search_fields", new JSONObject().put("subject", "trackball")));

		assertEquals(2, call("GET", "/requests", "administrator", search).getJSONArray("requests").length());
		JSONArray seen = call("GET", "/requests", "requester", search).getJSONArray("requests");
		assertEquals(1, seen.length());
		assertEquals("Trackball sticks", seen.getJSONObject(0).getString("subject"));
	}

	@Test
	public void searchStringWithTheIndexSearchOnFindsARequestByItsDescription() throws Exception
	{
		String id = add("administrator", new JSONObject().put("subject", "Scanner offline").put("description", "Toner smudge zq58 on every page").put("requester", new JSONObject().put("name", "Priya Nair"))).getJSONObject("request").getString("id");
		create("Keyboard misses keys", "Priya Nair");
		// Index search is switched on only after both requests are created. The upper-case "ZQ58"
		// must match "zq58" in the first request's description, so exactly that request is
		// expected.
		setIndexSearch("true");
		try
		{
			JSONArray found = call("GET", "/requests", "administrator", new JSONObject().put("list_info", new JSONObject().put("row_count", 50).put("search_string", "ZQ58"))).getJSONArray("requests");
			assertEquals(1, found.length());
			assertEquals(id, found.getJSONObject(0).getString("id"));
		}
		finally
		{
			setIndexSearch("false");
		}
	}

	private static void setIndexSearch(String enabled) throws Exception
	{
		// Writes the LuceneSettings IS_ENABLED row directly through the "test" connection;
		// try-with-resources closes the statement and the connection.
		try(var con = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getConnection("test");
			var ps = con.prepareStatement("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'LuceneSettings' AND PARAMETER = 'IS_ENABLED'"))
		{
			ps.setString(1, enabled);
			ps.executeUpdate();
		}
	}

	@Test
	public void updateIsWrittenToTheHistoryWithItsChanges() throws Exception
	{
		String id = create("Scanner jams", "Priya Nair");
		// Only subject and priority are sent. The request was made without a priority, and the
		// diff expects its previous value to be Medium.
		JSONObject changes = new JSONObject().put("subject", "Scanner jams daily").put("priority", new JSONObject().put("name", "Urgent"));
		JSONObject request = call("PUT", "/requests/" + id, "administrator", new JSONObject().put("request", changes)).getJSONObject("request");

		assertEquals("Scanner jams daily", request.getString("subject"));
		assertEquals("Paper jam on floor 2", request.getString("description"));
		JSONArray history = history(id);
		assertEquals("UPDATE", history.getJSONObject(0).getString("operation"));
		assertEquals("Scanner jams -> Scanner jams daily", diff(history.getJSONObject(0), "Title"));
		assertEquals("Medium -> Urgent", diff(history.getJSONObject(0), "Priority"));
		// The description was not sent, so no Description diff row is expected.
		assertEquals(null, diff(history.getJSONObject(0), "Description"));
	}

	@Test
	public void requestIsDeletedOnlyFromTheTrash() throws Exception
	{
		String id = create("Old laptop", "Priya Nair");
		JSONObject trashFilter = new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("filter_by", new JSONObject().put("name", "TRASH")));

		// A direct delete of a request that is not in the trash is expected to give 4017. The
		// trash list is checked on its JSON text with the quoted subject, so only an exact subject
		// value counts as a match.
		assertEquals(4017, statusCode(call("DELETE", "/requests/" + id, "administrator", null)));
		assertEquals(2000, statusCode(call("PUT", "/requests/" + id + "/move_to_trash", "administrator", null)));
		assertTrue(call("GET", "/requests", "administrator", trashFilter).getJSONArray("requests").toString().contains("\"Old laptop\""));
		assertEquals(2000, statusCode(call("PUT", "/requests/" + id + "/restore_from_trash", "administrator", null)));
		assertFalse(call("GET", "/requests", "administrator", trashFilter).getJSONArray("requests").toString().contains("\"Old laptop\""));
		call("PUT", "/requests/" + id + "/move_to_trash", "administrator", null);
		// Only after a second move_to_trash does the delete give 2000, and a later read of the
		// request gives 4007.
		assertEquals(2000, statusCode(call("DELETE", "/requests/" + id, "administrator", null)));
		assertEquals(4007, statusCode(call("GET", "/requests/" + id, "administrator", null)));
	}

	@Test
	public void requestIsAssignedPickedUpClosedReopenedLinkedAndMerged() throws Exception
	{
		String id = create("Projector dead", "Priya Nair");
		String other = create("Projector cable", "Priya Nair");
		String duplicate = create("Projector again", "Priya Nair");
		// The technician is given by name and the group by id "1"; the answer is expected to show
		// the group's name.
		JSONObject tech = new JSONObject().put("technician", new JSONObject().put("name", "Alex Morgan")).put("group", new JSONObject().put("id", "1"));

		JSONObject assigned = call("PUT", "/requests/" + id + "/assign", "administrator", new JSONObject().put("request", tech)).getJSONObject("request");
		assertEquals("Alex Morgan", name(assigned, "technician"));
		assertEquals("Hardware Problems", name(assigned, "group"));
		// pickup with no body is expected to set the calling technician login as the request's
		// technician.
		assertEquals("Alex Morgan", name(call("PUT", "/requests/" + other + "/pickup", "technician", null).getJSONObject("request"), "technician"));
		assertEquals("Closed", name(call("PUT", "/requests/" + id + "/close", "administrator", null).getJSONObject("request"), "status"));
		assertEquals("CLOSE", history(id).getJSONObject(0).getString("operation"));
		assertEquals("Open", name(call("PUT", "/requests/" + id + "/reopen", "administrator", null).getJSONObject("request"), "status"));
		// Approver id "4" is expected to resolve to the same technician name as in the create
		// test.
		JSONObject approvals = new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", "4"))));
		JSONObject level = call("POST", "/requests/" + id + "/submit_for_approval", "administrator", approvals).getJSONObject("approval_level");
		assertEquals("Alex Morgan", name(level.getJSONArray("approvals").getJSONObject(0), "approver"));

		JSONObject link = new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", other))));
		call("POST", "/requests/" + id + "/link_requests", "administrator", link);
		assertEquals(other, call("GET", "/requests/" + id + "/link_requests", "administrator", null).getJSONArray("link_requests").getJSONObject(0).getJSONObject("linked_request").get("id").toString());

		JSONObject merge = new JSONObject().put("merge_requests", new JSONArray().put(new JSONObject().put("id", duplicate)));
		// Merging the duplicate into id is expected to make the duplicate unreadable: a read gives
		// 4007, and its message names id as parent_request.
		assertEquals(2000, statusCode(call("PUT", "/requests/" + id + "/merge_requests", "administrator", merge)));
		JSONObject merged = call("GET", "/requests/" + duplicate, "administrator", null);
		assertEquals(4007, statusCode(merged));
		assertEquals(id, merged.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONObject("parent_request").get("id").toString());
	}

	@Test
	public void metainfoAndAllowedValuesOfAField() throws Exception
	{
		// Field metainfo is read from _metainfo, and allowed values from the field's own
		// _allowed_values path; priority is expected to have four values.
		JSONObject fields = call("GET", "/requests/_metainfo", "administrator", null).getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.getJSONObject("subject").getBoolean("mandatory"));
		JSONArray priorities = call("GET", "/requests/priority/_allowed_values", "administrator", null).getJSONArray("priority");
		assertEquals(4, priorities.length());
		// The requester login is expected to be refused the technician field's allowed values with
		// 4002.
		assertEquals(4002, statusCode(call("GET", "/requests/technician/_allowed_values", "requester", null)));
	}
}
