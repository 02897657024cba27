/*
 * Tests request notes under /requests/{id}/notes for the administrator, technician and requester
 * logins. Each test makes a fresh request, so note lists start empty and counts are exact. The
 * role test removes the technician's DeletingOthersNotes grant directly in the database and
 * restores it in a finally block, because later tests and its own last check need the grant.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.server.TestServer;

public class RequestNotesTest
{
	private static String createRequest() throws Exception
	{
		JSONObject request = new JSONObject().put("subject", "Printer jam").put("requester", new JSONObject().put("name", "Priya Nair"));
		return TestServer.api("POST", "/requests", "administrator", new JSONObject().put("request", request)).json().getJSONObject("request").getString("id");
	}

	/**
	 * Returns the unparsed response so callers can read either the new note or the status of a
	 * refusal.
	 */
	private static TestServer.Response addNote(String notes, String login, String text, boolean isPublic) throws Exception
	{
		return TestServer.api("POST", notes, login, new JSONObject().put("request_note", new JSONObject().put("description", text).put("show_to_requester", isPublic)));
	}

	private static int statusCode(TestServer.Response response)
	{
		return response.json().getJSONObject("response_status").getInt("status_code");
	}

	@Test
	public void noteIsAddedListedEditedAndDeleted() throws Exception
	{
		String notes = "/requests/" + createRequest() + "/notes";
		String id = addNote(notes, "administrator", "Checked the printer", true).json().getJSONObject("request_note").getString("id");

		// Only the description is sent in the edit, and it must come back both in the answer and
		// in the list.
		JSONObject edited = TestServer.api("PUT", notes + "/" + id, "administrator", new JSONObject().put("request_note", new JSONObject().put("description", "Paper removed"))).json();
		assertEquals("Paper removed", edited.getJSONObject("request_note").getString("description"));
		JSONArray list = TestServer.api("GET", notes, "administrator", null).json().getJSONArray("notes");
		assertEquals(1, list.length());
		assertEquals("Paper removed", list.getJSONObject(0).getString("description"));

		// After a 2000 delete the list is empty, so deletion removes the note, not just hides it.
		assertEquals(2000, statusCode(TestServer.api("DELETE", notes + "/" + id, "administrator", null)));
		assertEquals(0, TestServer.api("GET", notes, "administrator", null).json().getJSONArray("notes").length());
	}

	@Test
	public void requesterSeesPublicNotesOnlyAndCannotEditThem() throws Exception
	{
		String notes = "/requests/" + createRequest() + "/notes";
		// One note is shown to the requester and one is not.
		String publicId = addNote(notes, "administrator", "We ordered toner", true).json().getJSONObject("request_note").getString("id");
		String privateId = addNote(notes, "administrator", "Vendor is slow", false).json().getJSONObject("request_note").getString("id");

		// The requester's list holds only the shown note.
		JSONArray seen = TestServer.api("GET", notes, "requester", null).json().getJSONArray("notes");
		assertEquals(1, seen.length());
		assertEquals(publicId, seen.getJSONObject(0).getString("id"));
		// The hidden note read by id, and the shown note edited or deleted, are all refused with
		// 4002.
		assertEquals(4002, statusCode(TestServer.api("GET", notes + "/" + privateId, "requester", null)));
		assertEquals(4002, statusCode(TestServer.api("PUT", notes + "/" + publicId, "requester", new JSONObject().put("request_note", new JSONObject().put("description", "x")))));
		assertEquals(4002, statusCode(TestServer.api("DELETE", notes + "/" + publicId, "requester", null)));
	}

	@Test
	public void technicianNeedsTheRoleForNotesOfOthers() throws Exception
	{
		String notes = "/requests/" + createRequest() + "/notes";
		String adminsNote = addNote(notes, "administrator", "Admin's note", false).json().getJSONObject("request_note").getString("id");
		String ownNote = addNote(notes, "technician", "Own note", false).json().getJSONObject("request_note").getString("id");
		// Subqueries resolve the role and the technician's account by name; both are spliced into
		// the statements below.
		String role = "(SELECT ROLE_ID FROM AaaRole WHERE NAME = 'DeletingOthersNotes')";
		String account = "(SELECT acc.ACCOUNT_ID FROM AaaAccount acc JOIN AaaLogin lgn ON acc.LOGIN_ID = lgn.LOGIN_ID WHERE lgn.NAME = 'technician')";
		try(Connection db = DBUtilities.getInstance().getConnection("test"))
		{
			// Takes the grant away so the technician acts without the role.
			db.createStatement().executeUpdate("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = " + role + " AND ACCOUNT_ID = " + account);
			try
			{
				// Without the role, the administrator's note cannot be deleted, but the
				// technician's own note can.
				assertEquals(4002, statusCode(TestServer.api("DELETE", notes + "/" + adminsNote, "technician", null)));
				assertEquals(2000, statusCode(TestServer.api("DELETE", notes + "/" + ownNote, "technician", null)));
			}
			finally
			{
				// INSERT ... SELECT rebuilds the grant from the same subqueries even when an
				// assertion above failed.
				db.createStatement().executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT " + account + ", " + role);
			}
		}
		// With the grant back, the same delete now succeeds, so the role is checked on each
		// request.
		assertEquals(2000, statusCode(TestServer.api("DELETE", notes + "/" + adminsNote, "technician", null)));
	}
}
