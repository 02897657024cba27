/*
 * Runs the global search through the API and the bridge in one test. Two requests are created; one
 * gets a note, a tag and an email reply. The request list's search_string is then tried with the
 * notes:: and tags:: prefixes. The same request is then read through the bridge's index and
 * search-object calls, which run outside HTTP on this thread. So the helpdesk and credential are
 * set beforehand and cleared in finally.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.TestServer;

/**
 * The global search: the request list's search_string with the notes:: and tags:: prefixes,
 * and the bridge's search calls that give the index documents (of requests and of their
 * conversations) and the search objects.
 */
public class SearchUtilTest
{
	private static String create(String subject) throws Exception
	{
		JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "Priya Nair"));
		return TestServer.api("POST", "/requests", "administrator", new JSONObject().put("request", request)).json().getJSONObject("request").getString("id");
	}

	private static JSONObject search(String text) throws Exception
	{
		// row_count 100 brings every match of these few requests back on one page.
		JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_string", text);
		return TestServer.api("GET", "/requests", "administrator", new JSONObject().put("list_info", listInfo)).json();
	}

	private static List<String> ids(JSONObject answer)
	{
		List<String> ids = new ArrayList<>();
		JSONArray requests = answer.getJSONArray("requests");
		for(int i = 0; i < requests.length(); i++)
		{
			ids.add(requests.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	@Test
	public void requestsAreFoundByNoteAndTagAndTheBridgeGivesTheirDocumentsAndSearchObjects() throws Exception
	{
		String id = create("Projector flickers in room 4");
		// A request that must not match, so the searches below show they filter.
		create("Mouse wheel sticks");
		TestServer.api("POST", "/requests/" + id + "/notes", "administrator", new JSONObject().put("request_note", new JSONObject().put("description", "Swapped the HDMI cable qx71").put("show_to_requester", true)));
		TestServer.api("PUT", "/requests/" + id + "/tag", "administrator", new JSONObject().put("request", new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("name", "avroomqx")))));
		JSONObject reply = new JSONObject().put("subject", "Re: Projector").put("description", "The lamp is on order").put("type", "reply").put("to", new JSONArray().put(new JSONObject().put("email_id", "priya.nair@servicedesk.local")));
		String replyId = TestServer.api("POST", "/requests/" + id + "/notifications", "administrator", new JSONObject().put("notification", reply)).json().getJSONObject("notification").getString("id");

		// The note has 'HDMI cable qx71' and the search 'hdmi cable QX71', so the match is
		// expected to ignore case.
		assertEquals(List.of(id), ids(search("notes::hdmi cable QX71")));
		// avroom is only the start of the tag avroomqx, so a partial tag name is expected to
		// match; an unknown tag gives an empty list.
		assertEquals(List.of(id), ids(search("tags::avroom")));
		assertEquals(List.of(), ids(search("tags::nosuchtagqx")));
		// A search without a prefix is expected to answer status_code 4001, not a list.
		assertEquals(4001, search("projector").getJSONObject("response_status").getInt("status_code"));

		// Set as the sign-in filter would for user 3; the finally clears both so nothing leaks to
		// later code on this thread.
		MDHThreadLocal.setHelpdeskId(1L);
		AuthUtil.setUserCredential(new Credential(3L, "administrator", 3L));
		try
		{
			AeSdpBridgeImpl bridge = (AeSdpBridgeImpl) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			ArrayList hits = bridge.getSearchedIdsList("request", "avroomqx");
			assertEquals(List.of(Long.valueOf(id)), hits);

			JSONObject document = bridge.getWODataToIndex(hits).getJSONObject(0);
			assertEquals("Projector flickers in room 4", document.getString("subject"));
			// The tag name is followed by a space, hence the trailing blank.
			assertEquals("avroomqx ", document.getString("tag"));
			// Comes back as a string equal to the helpdesk id set on the thread.
			assertEquals("1", document.getString("helpdeskid"));

			// The key is the reply's id, an underscore, then the request's id.
			assertEquals(List.of(replyId + "_" + id), bridge.getConversationIndexKeyId(hits));
			ArrayList conversations = new ArrayList(List.of(Long.valueOf(replyId)));
			assertEquals("The lamp is on order", bridge.getConversationDataToIndex(conversations).getJSONObject(0).getString("conv_description"));

			// Index 0 holds the search objects, with their portal; index 1 holds the matching ids
			// as strings.
			JSONArray found = bridge.getWOSearchObject(hits, 5);
			JSONObject first = found.getJSONArray(0).getJSONObject(0);
			assertEquals(id, first.getString("id"));
			assertEquals("IT Help Desk", first.getJSONObject("portal").getString("name"));
			assertEquals(List.of(id), found.getJSONArray(1).toList());
		}
		finally
		{
			AuthUtil.flushCredentials();
			MDHThreadLocal.remove();
		}
	}
}
