// Stand-in for the Bot Framework connector of Microsoft Teams (the serviceUrl of activities): conversations, activities and team channels.
package com.calvodex.outsideservers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.outsideservers.StandInServer.Call;
import com.calvodex.outsideservers.StandInServer.Reply;

/**
 * The connector calls below an activity's serviceUrl (which may carry a path such as /amer/),
 * with "Authorization: Bearer &lt;token for https://api.botframework.com&gt;":
 * <ul>
 * <li>POST v3/conversations - creates a conversation (a personal chat with the members, or a new
 * thread in channelData.channel) and answers its id.</li>
 * <li>POST v3/conversations/{id}/activities - sends an activity to the conversation.</li>
 * <li>POST v3/conversations/{id}/activities/{activityId} - replies to an activity.</li>
 * <li>PUT v3/conversations/{id}/activities/{activityId} - updates an activity sent before.</li>
 * <li>DELETE v3/conversations/{id}/activities/{activityId} - deletes an activity sent before.</li>
 * <li>GET v3/teams/{teamId}/conversations - the channels of a team.</li>
 * </ul>
 * A channel conversation (19:...@thread...) must be a channel of a known team; a personal
 * conversation is known from the first activity sent to it. Every call received is recorded and
 * listed by {@link #listActivities(Call)}.
 */
public class BotConnector
{
	private static Logger logger = Logger.getLogger(BotConnector.class.getName());

	static final String DENIED = "Authorization has been denied for this request.";

	private final MicrosoftSignIn signIn;
	private final List<JSONObject> received = new ArrayList<>();
	/** conversation id -> activity id -> activity as last sent or updated. */
	private final Map<String, Map<String, JSONObject>> conversations = new LinkedHashMap<>();
	/** team id -> {"name", "conversations": [{"id", "name"}]}. */
	private final Map<String, JSONObject> teams = new LinkedHashMap<>();
	private long nextActivityId = System.currentTimeMillis();

	public BotConnector(MicrosoftSignIn signIn)
	{
		this.signIn = signIn;
		// The teams and their channels are fixed here, whereas in Microsoft Teams they are the
		// teams the bot has been installed in, and their channels change as people add or remove
		// them.
		addTeam("19:5c0a7e1f3b2d4c6e8a9b0c1d2e3f4a5b@thread.tacv2", "IT Support", "19:8d2f4b6a1c3e4f5a9b7c0d2e4f6a8b1c@thread.tacv2", "Network", "19:2b4d6f8a0c1e3f5b7d9e1a3c5e7f9b0d@thread.tacv2", "Hardware");
		addTeam("19:9e8d7c6b5a4f4e3d2c1b0a9f8e7d6c5b@thread.tacv2", "HR Help", "19:4a6c8e0b2d4f4a6c8e0b2d4f6a8c0e2b@thread.tacv2", "Onboarding");
	}

	/** A team whose General channel has the team's id (and no name), then the named channels. */
	private void addTeam(String teamId, String name, String... channels)
	{
		JSONArray list = new JSONArray().put(new JSONObject().put("id", teamId));
		for(int i = 0; i + 1 < channels.length; i += 2)
		{
			list.put(new JSONObject().put("id", channels[i]).put("name", channels[i + 1]));
		}
		teams.put(teamId, new JSONObject().put("id", teamId).put("name", name).put("conversations", list));
	}

	/** Serves a connector call; v3 is the index of the "v3" segment (what precedes it is the serviceUrl's path). */
	Reply serve(Call call, int v3)
	{
		List<String> rel = call.segments.subList(v3 + 1, call.segments.size());
		String prefix = String.join("/", call.segments.subList(0, v3));
		String serviceUrl = call.baseURL() + "/" + (prefix.isEmpty() ? "" : prefix + "/");
		if(rel.isEmpty())
		{
			return null;
		}
		String problem = signIn.checkAccessToken(call.header("Authorization"), MicrosoftSignIn.BOT_RESOURCE);
		if(problem != null)
		{
			logger.info("Connector call refused: " + problem);
			record(serviceUrl, call.method + " refused", null, null, null, call.body).put("reason", problem);
			return Reply.json(401, new JSONObject().put("message", DENIED));
		}
		if("teams".equals(rel.get(0)) && rel.size() == 3 && "conversations".equals(rel.get(2)) && "GET".equals(call.method))
		{
			JSONObject team = teams.get(rel.get(1));
			if(team == null)
			{
				return error(403, "BotNotInConversationRoster", "The bot is not part of the conversation roster.");
			}
			return Reply.json(200, new JSONObject().put("conversations", team.getJSONArray("conversations")));
		}
		if(!"conversations".equals(rel.get(0)))
		{
			return null;
		}
		JSONObject activity;
		try
		{
			activity = "DELETE".equals(call.method) ? null : call.json();
		}
		catch(Exception e)
		{
			return error(400, "BadSyntax", "The body is not a JSON object: " + e.getMessage());
		}
		if(rel.size() == 1 && "POST".equals(call.method))
		{
			return createConversation(serviceUrl, activity);
		}
		if(rel.size() < 3 || !"activities".equals(rel.get(2)))
		{
			return null;
		}
		String conversationId = rel.get(1);
		if(isChannel(conversationId) && findChannel(channelOf(conversationId)) == null)
		{
			return error(404, "ConversationNotFound", "Conversation not found.");
		}
		// Only channel conversations are checked against the known teams, so a send or reply to
		// any other conversation id is accepted here, while the Bot Framework service answers an
		// error for a conversation the bot is not part of.
		if(rel.size() == 3 && "POST".equals(call.method))
		{
			return send(serviceUrl, "send", conversationId, null, activity);
		}
		if(rel.size() != 4)
		{
			return null;
		}
		String activityId = rel.get(3);
		switch(call.method)
		{
			case "POST":
				return send(serviceUrl, "reply", conversationId, activityId, activity);
			case "PUT":
			{
				Map<String, JSONObject> activities = conversations.get(conversationId);
				if(activities == null || !activities.containsKey(activityId))
				{
					return error(404, "ActivityNotFound", "Activity " + activityId + " not found in conversation.");
				}
				if(activity.optString("type").isEmpty())
				{
					return error(400, "BadArgument", "Activity type is required.");
				}
				activity.put("id", activityId);
				activities.put(activityId, activity);
				record(serviceUrl, "update", conversationId, activityId, null, activity);
				return Reply.json(200, new JSONObject().put("id", activityId));
			}
			case "DELETE":
			{
				Map<String, JSONObject> activities = conversations.get(conversationId);
				if(activities == null || activities.remove(activityId) == null)
				{
					return error(404, "ActivityNotFound", "Activity " + activityId + " not found in conversation.");
				}
				record(serviceUrl, "delete", conversationId, activityId, null, null);
				return Reply.empty(200);
			}
			default:
				return null;
		}
	}

	private Reply send(String serviceUrl, String operation, String conversationId, String replyToId, JSONObject activity)
	{
		if(activity.optString("type").isEmpty())
		{
			return error(400, "BadArgument", "Activity type is required.");
		}
		String activityId = String.valueOf(nextActivityId++);
		activity.put("id", activityId);
		if(replyToId != null)
		{
			activity.put("replyToId", replyToId);
		}
		conversations.computeIfAbsent(conversationId, k -> new LinkedHashMap<>()).put(activityId, activity);
		record(serviceUrl, operation, conversationId, activityId, replyToId, activity);
		return Reply.json(201, new JSONObject().put("id", activityId));
	}

	/**
	 * A thread in a channel (channelData.channel.id, with its first activity) or a personal chat
	 * with the members; the same member always gets the same personal conversation.
	 */
	private Reply createConversation(String serviceUrl, JSONObject parameters)
	{
		JSONObject channelData = parameters.optJSONObject("channelData");
		JSONObject channel = channelData == null ? null : channelData.optJSONObject("channel");
		JSONObject activity = parameters.optJSONObject("activity");
		String conversationId;
		if(channel != null)
		{
			if(findChannel(channel.optString("id")) == null)
			{
				return error(404, "ConversationNotFound", "Conversation not found.");
			}
			if(activity == null)
			{
				return error(400, "BadArgument", "An activity is required to start a thread in a channel.");
			}
			conversationId = channel.getString("id") + ";messageid=" + nextActivityId;
		}
		else
		{
			JSONArray members = parameters.optJSONArray("members");
			if(members == null || members.isEmpty() || members.optJSONObject(0) == null || members.getJSONObject(0).optString("id").isEmpty())
			{
				return error(400, "BadArgument", "Conversation members are required.");
			}
			conversationId = "a:1" + digest(members.getJSONObject(0).getString("id") + "|" + signIn.getAppId());
		}
		conversations.computeIfAbsent(conversationId, k -> new LinkedHashMap<>());
		record(serviceUrl, "create", conversationId, null, null, parameters);
		JSONObject answer = new JSONObject().put("id", conversationId).put("serviceUrl", serviceUrl);
		if(activity != null)
		{
			String activityId = String.valueOf(nextActivityId++);
			activity.put("id", activityId);
			conversations.get(conversationId).put(activityId, activity);
			answer.put("activityId", activityId);
		}
		return Reply.json(201, answer);
	}

	private static boolean isChannel(String conversationId)
	{
		return conversationId.startsWith("19:") && conversationId.contains("@thread");
	}

	/** The channel part of a conversation id (a thread's id is channel;messageid=...). */
	private static String channelOf(String conversationId)
	{
		int thread = conversationId.indexOf(';');
		return thread < 0 ? conversationId : conversationId.substring(0, thread);
	}

	private JSONObject findChannel(String channelId)
	{
		for(JSONObject team : teams.values())
		{
			JSONArray channels = team.getJSONArray("conversations");
			for(int i = 0; i < channels.length(); i++)
			{
				if(channels.getJSONObject(i).getString("id").equals(channelId))
				{
					return channels.getJSONObject(i);
				}
			}
		}
		return null;
	}

	private JSONObject record(String serviceUrl, String operation, String conversationId, String activityId, String replyToId, Object activity)
	{
		JSONObject entry = new JSONObject();
		entry.put("seq", received.size() + 1);
		entry.put("received_time", System.currentTimeMillis());
		entry.put("operation", operation);
		entry.put("service_url", serviceUrl);
		entry.putOpt("conversation_id", conversationId);
		entry.putOpt("activity_id", activityId);
		entry.putOpt("reply_to_id", replyToId);
		if(activity instanceof JSONObject)
		{
			entry.put("activity", new JSONObject(activity.toString()));
		}
		else if(activity != null && !activity.toString().isEmpty())
		{
			entry.put("body", activity.toString());
		}
		received.add(entry);
		logger.info("Connector " + operation + " in conversation " + conversationId + (activityId == null ? "" : ", activity " + activityId));
		return entry;
	}

	/** GET /_standin/activities[?conversation=id]: every connector call received, oldest first. */
	Reply listActivities(Call call)
	{
		String conversation = call.param("conversation");
		JSONArray list = new JSONArray();
		for(JSONObject entry : received)
		{
			if(conversation == null || conversation.equals(entry.optString("conversation_id")))
			{
				list.put(entry);
			}
		}
		return Reply.json(200, new JSONObject().put("activities", list).put("count", list.length()));
	}

	private static String digest(String text)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			return SigningKey.base64url(hash).substring(0, 32);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Reply error(int status, String code, String message)
	{
		return Reply.json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}
}
