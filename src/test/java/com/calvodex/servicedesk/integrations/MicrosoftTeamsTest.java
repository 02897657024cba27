package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.outsideservers.TeamsServer;
import com.calvodex.servicedesk.server.TestServer;
import com.calvodex.servicedesk.utils.SDPBotUtil;

import io.jsonwebtoken.Jwts;

/**
 * The Teams bot and the notifications and live chat through Teams: activities posted
 * to the integration endpoint /integrations/msTeams, signed by the Teams stand-in started in
 * this JVM, whose connector receives what the help desk sends. The seeded users are linked to
 * the stand-in's directory users.
 */
public class MicrosoftTeamsTest
{
	/**
	 * Each user constant has the form objectId|conversationId; activity() and activities() split
	 * it on the bar.
	 */
	private static final String ADMINISTRATOR = "0e7c1d2a-6b3f-4c8e-9a1d-2f4b6c8e0a11|a:1WDxRae2sKeV7ZU0iwUCSolxBXIhFsgNg";
	private static final String TECHNICIAN = "3a9f5e7c-1d2b-4e6f-8a0c-4e6a8c0e2b22|a:1DvNVXaGi3H6Vxd73WIOz6gD-afUQX8_V";
	private static final String REQUESTER = "7c1e3a5f-9b2d-4f8a-a6c4-6b8d0f2a4c33|a:1uzEYyb6TZoaxBvJpkXlCkZWzZdZFD3gX";
	/**
	 * The appKey query value must match what the endpoint expects; the refusal test swaps in a
	 * different one.
	 */
	private static final String ENDPOINT = "/integrations/msTeams?appKey=sdp-teams-app-key";
	private static String teams;

	@BeforeAll
	public static void startTeams() throws Exception
	{
		TeamsServer server = new TeamsServer();
		server.start(0);
		teams = "http://localhost:" + server.getPort();
		for(String host : new String[]{"login.botframework.com", "login.microsoftonline.com", "graph.microsoft.com"})
		{
			System.setProperty("host." + host, teams);
		}
	}

	@Test
	public void commandsAnswerWithCards() throws Exception
	{
		long req = createRequest("Printer on floor 2 is jammed");
		// The open-request list shows each request as bold markdown, "**#id** subject", so the
		// check matches from the id on.
		assertTrue(command(REQUESTER, "/view open requests").toString().contains("#" + req + "** Printer on floor 2 is jammed"));
		assertTrue(command(ADMINISTRATOR, "/help").toString().contains("/pending approvals"));

		// The approval must be sent, and so pending, before /pending approvals lists it with an
		// approve action carrying its approval id.
		long level = sentApprovalLevel(req);
		assertTrue(command(ADMINISTRATOR, "/pending approvals").toString().contains("\"action\":\"approve\",\"approvalID\":" + approvalId(req, level)));

		// Request creation takes three steps; each reply's id becomes the replyToId of the next
		// button press.
		String chooser = command(REQUESTER, "/create request").getString("id");
		String form = button(REQUESTER, chooser, new JSONObject().put("action", "chooseTemplate").put("requestTemplate", "1")).getString("id");
		String created = button(REQUESTER, form, new JSONObject().put("action", "createRequest").put("subject", "Laptop battery drains fast")).getString("text");
		// The regex keeps only the digits after "Request "; if the text does not match, replaceAll
		// returns it unchanged and parseLong fails.
		long newReq = Long.parseLong(created.replaceAll("^Request (\\d+) has been created.*", "$1"));
		JSONObject request = TestServer.api("GET", "/requests/" + newReq, "administrator", null).json().getJSONObject("request");
		assertEquals("Laptop battery drains fast", request.getString("subject"));
		// The new request is filed under the linked requester, not under the administrator login
		// the lookup uses.
		assertEquals("Priya Nair", request.getJSONObject("requester").getString("name"));
	}

	@Test
	public void requestWithoutSubjectIsAnsweredWithTheMissingField() throws Exception
	{
		String chooser = command(REQUESTER, "/create request").getString("id");
		String form = button(REQUESTER, chooser, new JSONObject().put("action", "chooseTemplate").put("requestTemplate", "1")).getString("id");
		// An empty subject is answered with the mandatory-fields text, and this path creates no
		// request id.
		assertEquals("***Fill in the mandatory fields.***", button(REQUESTER, form, new JSONObject().put("action", "createRequest").put("subject", "")).getString("text"));
	}

	@Test
	public void requestAddedToTheGroupIsShownInItsChannel() throws Exception
	{
		command(ADMINISTRATOR, "/help");
		// The request is put in group 1, whose channel should receive a post about it.
		JSONObject input = new JSONObject().put("request", new JSONObject().put("subject", "Scanner offline").put("requester", new JSONObject().put("id", 5)).put("group", new JSONObject().put("id", 1)));
		long req = TestServer.api("POST", "/requests", "administrator", input).json().getJSONObject("request").getLong("id");
		// Channel ids use the same name|conversationId form, so activities() can read the
		// channel's conversation.
		String hardwareChannel = "Hardware|19:2b4d6f8a0c1e3f5b7d9e1a3c5e7f9b0d@thread.tacv2";
		// The channel post arrives later, so this waits up to 50 × 200 ms = 10 s before the final
		// check.
		for(int i = 0; i < 50 && !activities(hardwareChannel).toString().contains("**#" + req + "** Scanner offline"); i++)
		{
			Thread.sleep(200);
		}
		assertTrue(activities(hardwareChannel).toString().contains("**#" + req + "** Scanner offline"));
	}

	@Test
	public void cardButtonsApproveAndPickUp() throws Exception
	{
		long req = createRequest("New monitor for the design team");
		long level = sentApprovalLevel(req);
		// The approve payload names the entity, the level and the approval to act on, together
		// with a comment.
		JSONObject approve = new JSONObject().put("action", "approve").put("entity", "request").put("entityID", req).put("approvalLevel", level)
				.put("approvalID", approvalId(req, level)).put("comment", "Within budget");
		assertEquals("Request " + req + " has been approved.", button(ADMINISTRATOR, "1", approve).getString("text"));
		JSONObject approval = TestServer.api("GET", "/requests/" + req + "/approval_levels/" + level, "administrator", null).json().getJSONObject("approval_level").getJSONArray("approvals").getJSONObject(0);
		assertEquals("Approved", approval.getJSONObject("status").getString("name"));

		// Picking up as the technician replies to the pressed card, activity "1", and assigns the
		// request to that technician.
		JSONObject reply = button(TECHNICIAN, "1", new JSONObject().put("action", "pickUp").put("requestID", req));
		assertEquals("1", reply.getString("replyToId"));
		JSONObject request = TestServer.api("GET", "/requests/" + req, "administrator", null).json().getJSONObject("request");
		assertEquals("Alex Morgan", request.getJSONObject("technician").getString("name"));
	}

	@Test
	public void refusesWrongKeyWrongAudienceAndWrongAppKey() throws Exception
	{
		JSONObject help = activity(ADMINISTRATOR).put("text", "/help");
		JSONObject keys = new JSONObject(get(teams + "/v1/.well-known/keys")).getJSONArray("keys").getJSONObject(0);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String forged = Jwts.builder().header().keyId(keys.getString("kid")).and().issuer("https://api.botframework.com").audience().add("sdp-teams-bot").and()
				.claim("serviceurl", teams + "/").expiration(new Date(System.currentTimeMillis() + 600000)).signWith(generator.generateKeyPair().getPrivate(), Jwts.SIG.RS256).compact();
		assertEquals(400, post(ENDPOINT, forged, help));
		String otherBot = new JSONObject(get(teams + "/_standin/token?aud=other-bot&serviceurl=" + teams + "/")).getString("token");
		assertEquals(400, post(ENDPOINT, otherBot, help));
		// A valid token with the wrong app key; the final post, with both correct, shows that the
		// request is otherwise accepted.
		assertEquals(400, post("/integrations/msTeams?appKey=wrong-key", token(), help));
		assertEquals(200, post(ENDPOINT, token(), help));
	}

	@Test
	public void notifiesAssignedTechnicianAndRelaysChat() throws Exception
	{
		long req = createRequest("Cannot print payslips");
		// Technician 4 is assigned first, so the notification below goes to the technician's
		// personal chat.
		TestServer.api("PUT", "/requests/" + req, "administrator", new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", 4))));
		// Counting the earlier activities lets the notification card be read as the next one.
		int seen = activities(TECHNICIAN).length();
		JSONObject notification = new JSONObject().put("module", "Request").put("type", "req-assign").put("module_id", req).put("display_message", "Request #" + req + " has been assigned to you");
		new AeSdpBridgeImpl().sendUserNotifications(new JSONObject().put("notification", notification), 4L);
		String card = activities(TECHNICIAN).getJSONObject(seen).toString();
		assertTrue(card.contains("Request #" + req + " has been assigned to you") && card.contains("#" + req + " Cannot print payslips"), card);

		TestServer.call("GET", "/notifications/", "technician");
		// The chat is opened from Teams by the requester (user 5), and its id is then looked up
		// for that user.
		command(REQUESTER, "/chat '" + req + "'");
		long chat = SDPBotUtil.getInstance().getIntegrationChatID(5L, "msTeams");
		assertEquals(200, TestServer.api("PUT", "/chats/" + chat + "/pickup", "technician", null).status);
		// Once the remembered bot chats are gone (as after a restart), each stored chat is its own user's again.
		((Map) ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTIVE_BOT_CHATS")).remove("msTeams");
		// With the cached map cleared, user 4 no longer resolves to a chat, while user 5 still
		// resolves to the same one.
		assertNull(SDPBotUtil.getInstance().getIntegrationChatID(4L, "msTeams"));
		assertEquals(chat, SDPBotUtil.getInstance().getIntegrationChatID(5L, "msTeams"));
		// Plain text without a command is relayed into the open chat as a message.
		post(ENDPOINT, token(), activity(REQUESTER).put("text", "The printer shows error 42"));
		assertTrue(TestServer.api("GET", "/chats/" + chat + "/messages", "technician", null).body.contains("The printer shows error 42"));
		TestServer.api("POST", "/chats/" + chat + "/messages", "technician", new JSONObject().put("chat_message", new JSONObject().put("type", "text").put("text", "Please restart the printer")));
		// The technician's reply reaches the requester asynchronously and arrives prefixed with
		// the technician's name and "says".
		assertTrue(awaitText(REQUESTER, "Please restart the printer").contains("Alex Morgan says"));
	}

	// ---- helpers

	private static long createRequest(String subject) throws Exception
	{
		// Creates the request as administrator with requester 5, the user linked to REQUESTER.
		JSONObject input = new JSONObject().put("request", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 5)));
		return TestServer.api("POST", "/requests", "administrator", input).json().getJSONObject("request").getLong("id");
	}

	/** A level with the administrator as approver, sent: the approval is pending. */
	private static long sentApprovalLevel(long req) throws Exception
	{
		// A single approval with user 3 as approver. The level id is returned, not the approval
		// id; approvalId reads that one.
		JSONObject level = new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3))));
		long id = TestServer.api("POST", "/requests/" + req + "/approval_levels", "administrator", new JSONObject().put("approval_level", level)).json().getJSONObject("approval_level").getLong("id");
		TestServer.api("PUT", "/requests/" + req + "/approval_levels/" + id + "/approvals/send_notification", "administrator", null);
		return id;
	}

	private static long approvalId(long req, long level) throws Exception
	{
		// Reads the first approval under the level, which is the one sentApprovalLevel created.
		return TestServer.api("GET", "/requests/" + req + "/approval_levels/" + level, "administrator", null).json().getJSONObject("approval_level").getJSONArray("approvals").getJSONObject(0).getLong("id");
	}

	/** A personal-chat message activity from the linked user (objectId|conversationId). */
	private static JSONObject activity(String user)
	{
		// The activity id is fixed at "1", the value the card-button tests pass as replyToId. The
		// ids in from and recipient take the "29:" and "28:" prefixes.
		String[] ids = user.split("\\|");
		return new JSONObject().put("type", "message").put("id", "1").put("channelId", "msteams").put("serviceUrl", teams + "/")
				.put("from", new JSONObject().put("id", "29:" + ids[0]).put("aadObjectId", ids[0]))
				.put("conversation", new JSONObject().put("id", ids[1]).put("conversationType", "personal"))
				.put("recipient", new JSONObject().put("id", "28:sdp-teams-bot"));
	}

	/** Posts the text as the user; the message the help desk sent back. */
	private static JSONObject command(String user, String text) throws Exception
	{
		return answer(user, activity(user).put("text", text));
	}

	/** Presses a card button (value) on the activity replyToId; the message sent back. */
	private static JSONObject button(String user, String replyToId, JSONObject value) throws Exception
	{
		return answer(user, activity(user).put("replyToId", replyToId).put("value", value));
	}

	/**
	 * Only entries added after the post are scanned, newest first, and the latest one of type
	 * message is returned. The reply must already be there when the post returns; otherwise an
	 * AssertionError is thrown.
	 */
	private static JSONObject answer(String user, JSONObject activity) throws Exception
	{
		int seen = activities(user).length();
		assertEquals(200, post(ENDPOINT, token(), activity));
		JSONArray sent = activities(user);
		for(int i = sent.length() - 1; i >= seen; i--)
		{
			JSONObject message = sent.getJSONObject(i).optJSONObject("activity");
			if(message != null && "message".equals(message.optString("type")))
			{
				return message;
			}
		}
		throw new AssertionError("No answer to " + activity);
	}

	private static String awaitText(String user, String text) throws Exception
	{
		for(int i = 0; i < 50; i++)
		{
			JSONArray sent = activities(user);
			for(int j = 0; j < sent.length(); j++)
			{
				// Entries without an activity count as empty text; every entry is rescanned on
				// each round.
				String message = sent.getJSONObject(j).optJSONObject("activity") == null ? "" : sent.getJSONObject(j).getJSONObject("activity").optString("text");
				if(message.contains(text))
				{
					return message;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("Teams never received " + text);
	}

	/** What the stand-in's connector received for the user's personal chat, oldest first. */
	private static JSONArray activities(String user) throws Exception
	{
		return new JSONObject(get(teams + "/_standin/activities?conversation=" + user.split("\\|")[1])).getJSONArray("activities");
	}

	private static String token() throws Exception
	{
		// The token's serviceurl matches the serviceUrl each activity carries.
		return new JSONObject(get(teams + "/_standin/token?serviceurl=" + teams + "/")).getString("token");
	}

	private static String get(String url) throws Exception
	{
		try(InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The status of the activity posted to the help desk with the bearer token. */
	private static int post(String path, String token, JSONObject activity) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.baseUrl() + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer " + token);
		try(OutputStream out = con.getOutputStream())
		{
			out.write(activity.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		// Error replies are read from the error stream, which can be null; either body is drained
		// so that only the status is returned.
		try(InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream())
		{
			if(in != null)
			{
				in.transferTo(new ByteArrayOutputStream());
			}
		}
		return status;
	}
}
