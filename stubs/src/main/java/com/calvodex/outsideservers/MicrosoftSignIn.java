// Stand-in for the Microsoft sign-in services the Teams integration calls (login.botframework.com keys, login.microsoftonline.com metadata, keys, token and sign-in page) and the tenant's user directory (graph.microsoft.com users).
package com.calvodex.outsideservers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.outsideservers.StandInServer.Call;
import com.calvodex.outsideservers.StandInServer.Reply;
import com.calvodex.servicedesk.server.ServiceDeskServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

/**
 * Paths (as reached through the settings that point the Microsoft hosts at this server):
 * <ul>
 * <li>GET /v1/.well-known/openidconfiguration, GET /v1/.well-known/keys - the Bot Framework's
 * OpenID metadata and signing keys (endorsed for "msteams"); tokens of activities are signed with
 * this key (issuer https://api.botframework.com).</li>
 * <li>GET /{tenant}/v2.0/.well-known/openid-configuration, GET /{tenant}/discovery/v2.0/keys - the
 * tenant's metadata and keys (the tenant key signs ID tokens and access tokens).</li>
 * <li>POST /{tenant}/oauth2/v2.0/token (grant_type=client_credentials, client_id, client_secret,
 * scope=&lt;resource&gt;/.default) - an access token for https://api.botframework.com or
 * https://graph.microsoft.com.</li>
 * <li>GET /{tenant}/oauth2/authorize (and /oauth2/v2.0/authorize) with client_id, response_type
 * id_token, redirect_uri, nonce, state - a sign-in page listing the tenant's users; choosing one
 * posts an ID token (oid, nonce) to redirect_uri.</li>
 * <li>GET /v1.0/users/{id or userPrincipalName} - a user of the tenant (Graph token needed).</li>
 * </ul>
 * The registered application, its secret and the tenant are settings teams.standin.app.id,
 * teams.standin.app.secret and teams.standin.tenant (defaults: the seeded msTeams variables).
 */
public class MicrosoftSignIn
{
	private static Logger logger = Logger.getLogger(MicrosoftSignIn.class.getName());

	public static final String BOT_ISSUER = "https://api.botframework.com";
	public static final String BOT_RESOURCE = "https://api.botframework.com";
	public static final String GRAPH_RESOURCE = "https://graph.microsoft.com";
	/** The tenant that issues the bot's own tokens. */
	public static final String BOT_TENANT = "botframework.com";
	static final long TOKEN_SECONDS = 3600;

	private final SigningKey botKey;
	private final SigningKey tenantKey;
	private final String appId;
	private final String appSecret;
	private final String tenantId;
	private final Map<String, JSONObject> directory = new LinkedHashMap<>();

	public MicrosoftSignIn() throws Exception
	{
		this.botKey = new SigningKey("login.botframework.com stand-in");
		this.tenantKey = new SigningKey("login.microsoftonline.com stand-in");
		this.appId = ServiceDeskServer.getSetting("teams.standin.app.id", "sdp-teams-bot");
		this.appSecret = ServiceDeskServer.getSetting("teams.standin.app.secret", "sdp-teams-stand-in-secret");
		this.tenantId = ServiceDeskServer.getSetting("teams.standin.tenant", "sdp-teams-tenant");
		addUser("0e7c1d2a-6b3f-4c8e-9a1d-2f4b6c8e0a11", "Administrator", "Administrator", "", "administrator@servicedesk.local", "IT Manager");
		addUser("3a9f5e7c-1d2b-4e6f-8a0c-4e6a8c0e2b22", "Alex Morgan", "Alex", "Morgan", "alex.morgan@servicedesk.local", "Support Technician");
		addUser("7c1e3a5f-9b2d-4f8a-a6c4-6b8d0f2a4c33", "Priya Nair", "Priya", "Nair", "priya.nair@servicedesk.local", "Accountant");
	}

	private void addUser(String id, String displayName, String givenName, String surname, String mail, String jobTitle)
	{
		JSONObject user = new JSONObject();
		user.put("id", id);
		user.put("displayName", displayName);
		user.put("givenName", givenName);
		user.put("surname", surname);
		user.put("mail", mail);
		user.put("userPrincipalName", mail);
		user.put("jobTitle", jobTitle);
		user.put("businessPhones", new JSONArray());
		user.put("mobilePhone", JSONObject.NULL);
		user.put("officeLocation", "Head Office");
		user.put("preferredLanguage", "en-US");
		directory.put(id, user);
	}

	public String getAppId()
	{
		return appId;
	}

	public String getTenantId()
	{
		return tenantId;
	}

	/** The users of the tenant (Graph shape). */
	public JSONArray getDirectoryUsers()
	{
		return new JSONArray(directory.values());
	}

	/** Serves the call when it is one of the sign-in or directory paths; null otherwise. */
	Reply serve(Call call) throws Exception
	{
		String first = call.segment(0);
		if(first == null)
		{
			return null;
		}
		if("v1".equals(first) && ".well-known".equals(call.segment(1)) && "GET".equals(call.method) && call.segments.size() == 3)
		{
			if("openidconfiguration".equals(call.segment(2)))
			{
				return Reply.json(200, new JSONObject()
						.put("issuer", BOT_ISSUER)
						.put("authorization_endpoint", "https://invalid.botframework.com")
						.put("jwks_uri", call.baseURL() + "/v1/.well-known/keys")
						.put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
						.put("token_endpoint_auth_methods_supported", new JSONArray().put("private_key_jwt")));
			}
			if("keys".equals(call.segment(2)))
			{
				JSONObject key = botKey.toJWK().put("endorsements", new JSONArray().put("msteams").put("webchat").put("skype"));
				return Reply.json(200, new JSONObject().put("keys", new JSONArray().put(key)));
			}
			return null;
		}
		if("v1.0".equals(first))
		{
			return graph(call);
		}
		String tenant = first;
		String rest = String.join("/", call.segments.subList(1, call.segments.size()));
		switch(rest)
		{
			case "v2.0/.well-known/openid-configuration":
				return "GET".equals(call.method) ? metadata(call, tenant) : null;
			case "discovery/v2.0/keys":
			case "discovery/keys":
				if(!"GET".equals(call.method))
				{
					return null;
				}
				return isKnownTenant(tenant) ? Reply.json(200, new JSONObject().put("keys", new JSONArray().put(tenantKey.toJWK().put("issuer", issuer(tenant))))) : unknownTenant(tenant);
			case "oauth2/v2.0/token":
				return "POST".equals(call.method) ? token(call, tenant) : null;
			case "oauth2/authorize":
			case "oauth2/v2.0/authorize":
				return authorize(call, tenant);
			default:
				return null;
		}
	}

	private boolean isKnownTenant(String tenant)
	{
		// Only the configured tenant and the bot tenant are known in this stub, whereas the
		// Microsoft identity platform also accepts a tenant's verified domain names and the common
		// and organizations endpoints.
		return tenantId.equalsIgnoreCase(tenant) || BOT_TENANT.equalsIgnoreCase(tenant);
	}

	private static String issuer(String tenant)
	{
		return "https://login.microsoftonline.com/" + tenant + "/v2.0";
	}

	private Reply metadata(Call call, String tenant)
	{
		if(!isKnownTenant(tenant))
		{
			return unknownTenant(tenant);
		}
		String base = call.baseURL() + "/" + tenant;
		return Reply.json(200, new JSONObject()
				.put("issuer", issuer(tenant))
				.put("authorization_endpoint", base + "/oauth2/v2.0/authorize")
				.put("token_endpoint", base + "/oauth2/v2.0/token")
				.put("jwks_uri", base + "/discovery/v2.0/keys")
				.put("response_modes_supported", new JSONArray().put("query").put("fragment").put("form_post"))
				.put("response_types_supported", new JSONArray().put("code").put("id_token").put("code id_token").put("id_token token"))
				.put("subject_types_supported", new JSONArray().put("pairwise"))
				.put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
				.put("scopes_supported", new JSONArray().put("openid").put("profile").put("email").put("offline_access"))
				.put("token_endpoint_auth_methods_supported", new JSONArray().put("client_secret_post").put("client_secret_basic"))
				.put("claims_supported", new JSONArray().put("sub").put("iss").put("aud").put("exp").put("iat").put("nonce").put("name").put("oid").put("tid").put("preferred_username").put("email")));
	}

	private Reply unknownTenant(String tenant)
	{
		return oauthError(400, "invalid_tenant", "AADSTS90002: Tenant '" + tenant + "' not found.", 90002);
	}

	/** The client-credentials grant of the registered application. */
	private Reply token(Call call, String tenant)
	{
		if(!isKnownTenant(tenant))
		{
			return oauthError(400, "invalid_request", "AADSTS90002: Tenant '" + tenant + "' not found.", 90002);
		}
		// This stub serves only the client-credentials grant, while the Microsoft identity
		// platform token endpoint also serves grants such as authorization_code and refresh_token.
		if(!"client_credentials".equals(call.param("grant_type")))
		{
			return oauthError(400, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + call.param("grant_type") + "'.", 70003);
		}
		String clientId = call.param("client_id");
		if(!appId.equals(clientId))
		{
			return oauthError(400, "unauthorized_client", "AADSTS700016: Application with identifier '" + clientId + "' was not found in the directory '" + tenant + "'.", 700016);
		}
		if(!appSecret.equals(call.param("client_secret")))
		{
			return oauthError(401, "invalid_client", "AADSTS7000215: Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID, for a secret added to app '" + clientId + "'.", 7000215);
		}
		String scope = call.param("scope", "");
		String resource = scope.endsWith("/.default") ? scope.substring(0, scope.length() - "/.default".length()) : null;
		// This stub accepts only the Bot Framework and Microsoft Graph resources with the
		// /.default suffix, whereas the real endpoint accepts the .default scope of other
		// resources the tenant knows.
		if(!BOT_RESOURCE.equals(resource) && !GRAPH_RESOURCE.equals(resource))
		{
			return oauthError(400, "invalid_scope", "AADSTS70011: The provided value for the input parameter 'scope' is not valid. The scope " + scope + " is not valid.", 70011);
		}
		long now = System.currentTimeMillis();
		String token = Jwts.builder()
				.header().keyId(tenantKey.getKeyId()).add("x5t", tenantKey.getKeyId()).and()
				.issuer(issuer(tenant))
				.audience().add(resource).and()
				.subject(clientId)
				.claim("appid", clientId)
				.claim("azp", clientId)
				.claim("tid", tenant)
				.claim("ver", "2.0")
				.id(UUID.randomUUID().toString())
				.issuedAt(new Date(now))
				.notBefore(new Date(now))
				.expiration(new Date(now + TOKEN_SECONDS * 1000L))
				.signWith(tenantKey.getPrivateKey(), Jwts.SIG.RS256)
				.compact();
		logger.info("Access token for " + resource + " issued to " + clientId + " by tenant " + tenant);
		return Reply.json(200, new JSONObject().put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS - 1).put("ext_expires_in", TOKEN_SECONDS - 1).put("access_token", token));
	}

	/**
	 * Checks "Bearer &lt;access token&gt;": issued here, not expired, for the resource, to the
	 * registered application. Answers null when it is good, else why not.
	 */
	String checkAccessToken(String authorization, String resource)
	{
		if(authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty())
		{
			return "Access token is empty.";
		}
		try
		{
			Claims claims = Jwts.parser().verifyWith(tenantKey.getPublicKey()).clockSkewSeconds(60).build().parseSignedClaims(authorization.substring(7).trim()).getPayload();
			if(claims.getAudience() == null || !claims.getAudience().contains(resource))
			{
				return "Access token validation failure. Invalid audience.";
			}
			// This stub checks only audience and appid, whereas Microsoft Graph also requires the
			// application to hold a granted permission such as User.Read.All before it returns a
			// user.
			if(!appId.equals(claims.get("appid")))
			{
				return "Access token validation failure. Unknown application.";
			}
			return null;
		}
		catch(Exception e)
		{
			return "Access token validation failure: " + e.getMessage();
		}
	}

	/** A token as the Bot Framework signs the activities it sends to a bot. */
	public String botFrameworkToken(String audience, String serviceUrl)
	{
		long now = System.currentTimeMillis();
		return Jwts.builder()
				.header().keyId(botKey.getKeyId()).add("x5t", botKey.getKeyId()).and()
				.issuer(BOT_ISSUER)
				.audience().add(audience).and()
				.claim("serviceurl", serviceUrl)
				.notBefore(new Date(now))
				.expiration(new Date(now + TOKEN_SECONDS * 1000L))
				.signWith(botKey.getPrivateKey(), Jwts.SIG.RS256)
				.compact();
	}

	/** The sign-in page (GET) and the chosen user's ID token posted back (POST with oid). */
	private Reply authorize(Call call, String tenant)
	{
		if(!isKnownTenant(tenant))
		{
			return errorPage("AADSTS90002: Tenant '" + tenant + "' not found.");
		}
		String clientId = call.param("client_id");
		if(!appId.equals(clientId))
		{
			return errorPage("AADSTS700016: Application with identifier '" + clientId + "' was not found in the directory '" + tenant + "'.");
		}
		// This stub rejects any response_type without id_token, while the Microsoft identity
		// platform also serves response_type=code for the authorization-code flow, which the
		// metadata above advertises as well.
		if(!call.param("response_type", "").contains("id_token"))
		{
			return errorPage("AADSTS700054: response_type 'id_token' is required.");
		}
		String redirectUri = call.param("redirect_uri", "");
		// This stub never compares the redirect URI with the application's registered reply URLs,
		// whereas the Microsoft identity platform refuses a redirect URI that is not registered.
		if(redirectUri.isEmpty() || call.param("nonce", "").isEmpty())
		{
			return errorPage("AADSTS900144: The request body must contain the following parameters: 'redirect_uri' and 'nonce'.");
		}
		String oid = call.param("oid");
		// The stub's sign-in page lists every directory user and signs in whichever one is chosen
		// without asking for a password or any other credential, unlike the real sign-in page.
		if(!"POST".equals(call.method) || oid == null)
		{
			return signInPage(call);
		}
		JSONObject user = directory.get(oid);
		if(user == null)
		{
			return errorPage("AADSTS50034: The user account " + oid + " does not exist in the '" + tenant + "' directory.");
		}
		long now = System.currentTimeMillis();
		String idToken = Jwts.builder()
				.header().keyId(tenantKey.getKeyId()).add("x5t", tenantKey.getKeyId()).and()
				.issuer(issuer(tenant))
				.audience().add(clientId).and()
				.subject(oid)
				.claim("oid", oid)
				.claim("tid", tenant)
				.claim("nonce", call.param("nonce"))
				.claim("name", user.getString("displayName"))
				.claim("preferred_username", user.getString("userPrincipalName"))
				.claim("email", user.getString("mail"))
				.claim("ver", "2.0")
				.issuedAt(new Date(now))
				.notBefore(new Date(now))
				.expiration(new Date(now + TOKEN_SECONDS * 1000L))
				.signWith(tenantKey.getPrivateKey(), Jwts.SIG.RS256)
				.compact();
		logger.info("ID token issued for " + user.getString("userPrincipalName") + " to " + redirectUri);
		String state = call.param("state", "");
		if("form_post".equals(call.param("response_mode")))
		{
			StringBuilder html = new StringBuilder("<html><head><title>Working...</title></head><body onload=\"document.forms[0].submit()\">");
			html.append("<form method=\"POST\" action=\"").append(StandInServer.escapeHTML(redirectUri)).append("\">");
			html.append("<input type=\"hidden\" name=\"id_token\" value=\"").append(StandInServer.escapeHTML(idToken)).append("\"/>");
			html.append("<input type=\"hidden\" name=\"state\" value=\"").append(StandInServer.escapeHTML(state)).append("\"/>");
			html.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
			return Reply.html(200, html.toString());
		}
		String location = redirectUri + "#id_token=" + URLEncoder.encode(idToken, StandardCharsets.UTF_8) + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
		return new Reply(302, "text/plain; charset=UTF-8", location).withHeader("Location", location);
	}

	private Reply signInPage(Call call)
	{
		StringBuilder html = new StringBuilder("<html><head><title>Sign in to your account</title></head><body><h1>Pick an account</h1>");
		html.append("<form method=\"POST\" action=\"").append(StandInServer.escapeHTML(call.path)).append("\">");
		for(String name : new String[]{"client_id", "response_type", "redirect_uri", "response_mode", "scope", "state", "nonce"})
		{
			if(call.param(name) != null)
			{
				html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(StandInServer.escapeHTML(call.param(name))).append("\"/>");
			}
		}
		for(JSONObject user : directory.values())
		{
			html.append("<p><button type=\"submit\" name=\"oid\" value=\"").append(StandInServer.escapeHTML(user.getString("id"))).append("\">")
					.append(StandInServer.escapeHTML(user.getString("displayName"))).append(" (").append(StandInServer.escapeHTML(user.getString("userPrincipalName"))).append(")</button></p>");
		}
		html.append("</form></body></html>");
		return Reply.html(200, html.toString());
	}

	private static Reply errorPage(String message)
	{
		return Reply.html(400, "<html><head><title>Sign in</title></head><body><h1>Sorry, but we're having trouble signing you in.</h1><p>" + StandInServer.escapeHTML(message) + "</p></body></html>");
	}

	/** GET /v1.0/users/{id or userPrincipalName}. */
	private Reply graph(Call call)
	{
		if(!"GET".equals(call.method) || !"users".equals(call.segment(1)) || call.segments.size() != 3)
		{
			return null;
		}
		String problem = checkAccessToken(call.header("Authorization"), GRAPH_RESOURCE);
		if(problem != null)
		{
			return graphError(401, "InvalidAuthenticationToken", problem);
		}
		String key = call.segment(2);
		JSONObject user = directory.get(key);
		if(user == null)
		{
			for(JSONObject candidate : directory.values())
			{
				if(candidate.getString("userPrincipalName").equalsIgnoreCase(key))
				{
					user = candidate;
				}
			}
		}
		if(user == null)
		{
			return graphError(404, "Request_ResourceNotFound", "Resource '" + key + "' does not exist or one of its queried reference-property objects are not present.");
		}
		JSONObject answer = new JSONObject().put("@odata.context", "https://graph.microsoft.com/v1.0/$metadata#users/$entity");
		for(String name : user.keySet())
		{
			answer.put(name, user.get(name));
		}
		return Reply.json(200, answer);
	}

	private static Reply graphError(int status, String code, String message)
	{
		JSONObject inner = new JSONObject().put("date", java.time.Instant.now().toString()).put("request-id", UUID.randomUUID().toString());
		return Reply.json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("innerError", inner)));
	}

	private static Reply oauthError(int status, String error, String description, int code)
	{
		return Reply.json(status, new JSONObject()
				.put("error", error)
				.put("error_description", description)
				.put("error_codes", new JSONArray().put(code))
				.put("timestamp", java.time.Instant.now().toString())
				.put("trace_id", UUID.randomUUID().toString())
				.put("correlation_id", UUID.randomUUID().toString()));
	}
}
