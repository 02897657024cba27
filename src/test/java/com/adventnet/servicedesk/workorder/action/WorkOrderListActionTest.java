/*
 * Renders the request list page through the *.do dispatcher as different users. It parses the HTML
 * with Jsoup to check the selected view, the heading, the technician filter and the rows. Requests
 * are added through the v3 API, and states the API cannot set are changed by direct SQL. row()
 * then finds a request's table row by the exact text of its first link. page() fails the test on
 * any status other than 200 and shows the body.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.server.TestServer;

/**
 * /WOListView.do runs WorkOrderListAction through the *.do dispatcher and shows the views,
 * the header, the technician filter and the requests of the view, rendered by
 * WorkOrderColumnTransformer.
 */
public class WorkOrderListActionTest
{
	@Test
	void listShowsTheRequestsOfTheChosenView() throws Exception
	{
		// The description holds an escaped tag, so the row's title attribute must keep it as text
		// rather than markup.
		String mine = addRequest("administrator", new JSONObject().put("subject", "List: projector flickers").put("description", "Type &lt;b&gt; for bold").put("priority", new JSONObject().put("name", "High")).put("technician", new JSONObject().put("name", "Administrator")));
		addRequest("administrator", new JSONObject().put("subject", "List: nobody owns this"));

		Document open = page("administrator", "viewName", "Open_System");
		assertEquals("Open_System", open.selectFirst("select[name=viewName] option[selected]").val());
		assertEquals("Open requests", open.selectFirst("h2").text());
		assertNotNull(open.selectFirst("select[name=technician] option[value=4]"));
		Element row = row(open, "List: projector flickers");
		assertEquals("/WorkOrder.do?woMode=viewWO&woID=" + mine, row.selectFirst("a").attr("href"));
		// The High priority shows as this background colour in the row's markup.
		assertTrue(row.html().contains("background:#ff6600"), row.html());
		assertTrue(row.text().contains("Due in"), row.text());
		// The title attribute is parsed again as HTML and read as text, so the escaped tag must
		// come out literally as <b>.
		assertTrue(Jsoup.parse(row.selectFirst("a").attr("title")).text().contains("Type <b> for bold"), row.html());
		assertNotNull(row(open, "List: nobody owns this"));

		// Filtering by technician 3 keeps the assigned request and drops the unassigned one.
		Document administrators = page("administrator", "viewName", "Open_System", "technician", "3");
		assertEquals("3", administrators.selectFirst("select[name=technician] option[selected]").val());
		assertNotNull(row(administrators, "List: projector flickers"));
		assertNull(row(administrators, "List: nobody owns this"));

		Document myOpen = page("administrator", "viewName", "Open_User");
		assertEquals("My open requests", myOpen.selectFirst("h2").text());
		assertNotNull(row(myOpen, "List: projector flickers"));
		assertNull(row(myOpen, "List: nobody owns this"));
	}

	@Test
	void overdueRequestShowsHowLongItIsDelayed() throws Exception
	{
		String id = addRequest("administrator", new JSONObject().put("subject", "List: overdue backup"));
		// Sets the due time to 2 h 1 min ago, that is 2*3600*1000 + 60000 ms, which the overdue
		// view must show as 'Delayed by 2h 1m'.
		sql("UPDATE WorkOrder SET DUEBYTIME = ? WHERE WORKORDERID = ?", System.currentTimeMillis() - 2 * 3600 * 1000L - 60000, Long.valueOf(id));
		sql("UPDATE WorkOrderStates SET ISOVERDUE = TRUE WHERE WORKORDERID = ?", Long.valueOf(id));
		Element due = row(page("administrator", "viewName", "Overdue_System"), "List: overdue backup").selectFirst("span.text-danger");
		assertEquals("Delayed by 2h 1m", due.text());
	}

	@Test
	void requesterSeesOnlyOwnRequests() throws Exception
	{
		addRequest("requester", new JSONObject().put("subject", "List: my own request"));
		addRequest("administrator", new JSONObject().put("subject", "List: someone else's request"));
		Document list = page("requester", "viewName", "All_Requests");
		// A requester who asks for All_Requests is given All_Pending_Requester instead.
		assertEquals("All_Pending_Requester", list.selectFirst("select[name=viewName] option[selected]").val());
		assertNotNull(row(list, "List: my own request"));
		assertNull(row(list, "List: someone else's request"));
	}

	@Test
	void csrfParameterIsTakenOnlyOnPost() throws Exception
	{
		// The same parameter is refused with 403 on a GET and accepted on a POST.
		assertEquals(403, TestServer.call("GET", "/WOListView.do", "administrator", "sdpcsrfparam", "x").status);
		assertEquals(200, TestServer.call("POST", "/WOListView.do", "administrator", "sdpcsrfparam", "x").status);
	}

	@Test
	void requestWithNoSignedInUserGetsTheAuthErrorPage() throws Exception
	{
		// Both a call with no login and one with an unknown login get 403.
		assertEquals(403, TestServer.call("GET", "/WOListView.do", null).status);
		assertEquals(403, TestServer.call("GET", "/WOListView.do", "nobody").status);
	}

	private static String addRequest(String login, JSONObject request) throws Exception
	{
		return TestServer.api("POST", "/requests", login, new JSONObject().put("request", request)).json().getJSONObject("request").getString("id");
	}

	private static Document page(String login, String... params) throws Exception
	{
		TestServer.Response response = TestServer.call("GET", "/WOListView.do", login, params);
		assertEquals(200, response.status, response.body);
		return Jsoup.parse(response.body);
	}

	/**
	 * The row of the request with this subject in the list, or null.
	 */
	private static Element row(Document list, String subject)
	{
		// Only rows directly under the table body of #RequestsView are searched, and the subject
		// must equal the link text exactly.
		for(Element row : list.select("#RequestsView > tbody > tr"))
		{
			Element title = row.selectFirst("a");
			if(title != null && title.text().equals(subject))
			{
				return row;
			}
		}
		return null;
	}

	private static void sql(String statement, Object... values) throws Exception
	{
		try(Connection con = DBUtilities.getInstance().getConnection("test"); PreparedStatement ps = con.prepareStatement(statement))
		{
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}
}
