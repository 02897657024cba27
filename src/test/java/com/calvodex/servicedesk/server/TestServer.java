/*
 * Starts the whole service desk once per JVM on demand and gives tests a small HTTP client for it.
 * baseUrl starts the server on its first call, and outbox, incoming and call all go through it, so
 * any of them can come first; the system properties it sets are in place before
 * ServiceDeskServer.start runs. The user is sent as an X-Login header, and api wraps call for the
 * v3 API with its input_data field.
 */
package com.calvodex.servicedesk.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;

/**
 * The program as its start joins it, started once per test JVM on a free port over an in-memory
 * database, with the mail folders in a temporary directory; and a plain HTTP client for it.
 */
public final class TestServer
{
	private static Server server;
	private static Path mailDir;

	private TestServer()
	{
	}

	/**
	 * Synchronized so that two first calls at once cannot start two servers.
	 */
	public static synchronized String baseUrl() throws Exception
	{
		if(server == null)
		{
			mailDir = Files.createTempDirectory("sdp-mail");
			// Port 0 takes a free port; the actual one is read back from the server URI.
			System.setProperty("server.port", "0");
			// H2 in memory in PostgreSQL mode; DB_CLOSE_DELAY=-1 keeps the database while no
			// connection is open, so data persists across tests in the JVM.
			System.setProperty("db.url", "jdbc:h2:mem:sdptest;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
			System.setProperty("mail.incoming.dir", mailDir.resolve("incoming").toString());
			System.setProperty("mail.outbox.dir", mailDir.resolve("outbox").toString());
			server = ServiceDeskServer.start();
		}
		return "http://localhost:" + server.getURI().getPort();
	}

	public static Path outbox() throws Exception
	{
		baseUrl();
		return mailDir.resolve("outbox");
	}

	public static Path incoming() throws Exception
	{
		baseUrl();
		return mailDir.resolve("incoming");
	}

	/**
	 * Calls a URL of the program as the user with this login name (null: no user); form
	 * parameters go in the query string for GET and DELETE and in the body otherwise.
	 */
	public static Response call(String method, String path, String login, String... params) throws Exception
	{
		StringBuilder form = new StringBuilder();
		// Parameters come as name, value pairs; an odd trailing name is dropped, e.g. ("a", "1",
		// "b") sends a=1.
		for(int i = 0; i + 1 < params.length; i += 2)
		{
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		boolean inQuery = "GET".equals(method) || "DELETE".equals(method);
		// Joins with '&' when the path already has a query, e.g. "/x?k=v" with a=1 becomes
		// "/x?k=v&a=1".
		String url = baseUrl() + path + (inQuery && form.length() > 0 ? (path.contains("?") ? "&" : "?") + form : "");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		if(login != null)
		{
			con.setRequestProperty("X-Login", login);
		}
		if(!inQuery && form.length() > 0)
		{
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try(OutputStream out = con.getOutputStream())
			{
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		// getInputStream throws at 400 and above, so the error stream is read there; the body is
		// returned either way and callers check status themselves.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if(in != null)
		{
			in.transferTo(body);
			in.close();
		}
		return new Response(status, body.toString(StandardCharsets.UTF_8));
	}

	/**
	 * A v3 API call: input is the input_data JSON (or null).
	 */
	public static Response api(String method, String path, String login, JSONObject input) throws Exception
	{
		// The JSON goes as one form field, input_data; for GET it lands in the query string, which
		// the request search in ApprovalMailHandlerTest relies on.
		return input == null ? call(method, "/api/v3" + path, login) : call(method, "/api/v3" + path, login, "input_data", input.toString());
	}

	public static final class Response
	{
		public final int status;
		public final String body;

		Response(int status, String body)
		{
			this.status = status;
			this.body = body;
		}

		public JSONObject json()
		{
			// Parses on every call and throws if the body is not a JSON object.
			return new JSONObject(body);
		}

		@Override
		public String toString()
		{
			return status + " " + body;
		}
	}
}
