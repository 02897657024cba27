// Stand-in for the Microsoft Teams side of the Teams integration on one port: the Bot Framework connector, the Microsoft sign-in services and the tenant's user directory, plus helpers for testers.
package com.calvodex.outsideservers;

import org.json.JSONObject;

/**
 * Routes a call to the connector (any path with a "v3" segment among its first three, what
 * precedes it being the serviceUrl's path), to the sign-in services and directory
 * ({@link MicrosoftSignIn}), or to the helpers:
 * <ul>
 * <li>GET /_standin/token?aud=&lt;app id&gt;&amp;serviceurl=&lt;url&gt; - a token signed with
 * the Bot Framework key (issuer https://api.botframework.com, that audience and serviceurl,
 * valid for 1 hour), to sign an activity posted to the help desk's Teams endpoint. aud defaults to
 * the registered app id, serviceurl to this server's root URL.</li>
 * <li>GET /_standin/activities[?conversation=id] - every call the connector received.</li>
 * <li>GET /_standin/users - the tenant's users (their ids are the aadObjectId of activities).</li>
 * </ul>
 */
public class TeamsServer extends StandInServer
{
	private final MicrosoftSignIn signIn;
	private final BotConnector connector;

	public TeamsServer() throws Exception
	{
		super("Microsoft Teams");
		this.signIn = new MicrosoftSignIn();
		this.connector = new BotConnector(signIn);
	}

	@Override
	protected Reply serve(Call call) throws Exception
	{
		if(call.segments.isEmpty())
		{
			return Reply.json(200, new JSONObject().put("server", "Microsoft Teams stand-in").put("app_id", signIn.getAppId()).put("tenant", signIn.getTenantId()));
		}
		if("_standin".equals(call.segment(0)) && "GET".equals(call.method) && call.segments.size() == 2)
		{
			switch(call.segment(1))
			{
				case "token":
					return testToken(call);
				case "activities":
					return connector.listActivities(call);
				case "users":
					return Reply.json(200, new JSONObject().put("value", signIn.getDirectoryUsers()));
				default:
					return null;
			}
		}
		int v3 = call.segments.indexOf("v3");
		if(v3 >= 0 && v3 <= 2)
		{
			return connector.serve(call, v3);
		}
		return signIn.serve(call);
	}

	private Reply testToken(Call call)
	{
		String audience = call.param("aud", signIn.getAppId());
		String serviceUrl = call.param("serviceurl", call.baseURL() + "/");
		if(audience.trim().isEmpty() || serviceUrl.trim().isEmpty())
		{
			return Reply.json(400, new JSONObject().put("error", "aud and serviceurl must not be empty"));
		}
		String token = signIn.botFrameworkToken(audience, serviceUrl);
		return Reply.json(200, new JSONObject()
				.put("token", token)
				.put("token_type", "Bearer")
				.put("expires_in", MicrosoftSignIn.TOKEN_SECONDS)
				.put("iss", MicrosoftSignIn.BOT_ISSUER)
				.put("aud", audience)
				.put("serviceurl", serviceUrl)
				.put("tenant", signIn.getTenantId()));
	}
}
