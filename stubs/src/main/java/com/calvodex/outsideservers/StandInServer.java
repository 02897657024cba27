// Stand-in support: the HTTP plumbing shared by the outside-server stand-ins (one JDK HttpServer each, on localhost).
package com.calvodex.outsideservers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * One stand-in server: listens on the loopback address only and hands every call to
 * {@link #serve(Call)}, one call at a time (the data of a stand-in is plain in-memory maps).
 */
public abstract class StandInServer implements HttpHandler
{
	private static Logger logger = Logger.getLogger(StandInServer.class.getName());

	private final String name;
	private HttpServer server = null;

	protected StandInServer(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** Starts listening on localhost:port. */
	public void start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		logger.info(name + " stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		if(server != null)
		{
			server.stop(0);
		}
	}

	/** The port of a URL setting (e.g. uem.url), or the scheme's default port when it names none. */
	public static int portOf(String url)
	{
		URI uri = URI.create(url.trim());
		if(uri.getHost() != null && !"localhost".equalsIgnoreCase(uri.getHost()) && !uri.getHost().startsWith("127."))
		{
			logger.warning("Setting " + url + " does not name this machine; the stand-in listens on localhost anyway");
		}
		if(uri.getPort() != -1)
		{
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	protected abstract Reply serve(Call call) throws Exception;

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Reply reply;
		Call call = null;
		try
		{
			call = new Call(exchange);
			synchronized(this)
			{
				reply = serve(call);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, name + ": call failed", e);
			reply = Reply.json(500, new JSONObject().put("error", "internal_error").put("message", String.valueOf(e.getMessage())));
		}
		if(reply == null)
		{
			reply = Reply.json(404, new JSONObject().put("error", "not_found").put("message", "No such endpoint: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()));
		}
		logger.info(name + ": " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
		byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
		if(reply.contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		}
		for(Map.Entry<String, String> header : reply.headers.entrySet())
		{
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		if(body.length > 0)
		{
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		exchange.close();
	}

	/** One incoming call: method, decoded path and its segments, parameters, headers and body. */
	public static class Call
	{
		public final String method;
		public final String path;
		public final List<String> segments = new ArrayList<>();
		/** Query parameters and, for a form body, the form fields. */
		public final Map<String, String> params = new LinkedHashMap<>();
		public final String body;
		private final HttpExchange exchange;

		Call(HttpExchange exchange) throws IOException
		{
			this.exchange = exchange;
			this.method = exchange.getRequestMethod().toUpperCase();
			String rawPath = exchange.getRequestURI().getRawPath();
			for(String segment : rawPath.split("/"))
			{
				if(!segment.isEmpty())
				{
					segments.add(decode(segment));
				}
			}
			this.path = "/" + String.join("/", segments);
			parseParams(exchange.getRequestURI().getRawQuery());
			try(InputStream in = exchange.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream())
			{
				in.transferTo(out);
				this.body = out.toString(StandardCharsets.UTF_8);
			}
			String contentType = header("Content-Type");
			if(contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
			{
				parseParams(body);
			}
		}

		private void parseParams(String raw)
		{
			if(raw == null || raw.isEmpty())
			{
				return;
			}
			for(String pair : raw.split("&"))
			{
				if(pair.isEmpty())
				{
					continue;
				}
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
				String value = eq < 0 ? "" : decodeForm(pair.substring(eq + 1));
				params.put(key, value);
			}
		}

		private static String decode(String text)
		{
			return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
		}

		private static String decodeForm(String text)
		{
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		}

		public String header(String name)
		{
			return exchange.getRequestHeaders().getFirst(name);
		}

		public String param(String name)
		{
			return params.get(name);
		}

		public String param(String name, String defaultValue)
		{
			String value = params.get(name);
			return value == null ? defaultValue : value;
		}

		/** The segment at the index, or null past the end. */
		public String segment(int index)
		{
			return index < segments.size() ? segments.get(index) : null;
		}

		/** The body as a JSON object; an empty body is an empty object. Throws on other text. */
		public JSONObject json()
		{
			String text = body == null ? "" : body.trim();
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		}

		/** http://host:port of this server as the caller reached it. */
		public String baseURL()
		{
			String host = header("Host");
			if(host == null || host.isEmpty())
			{
				host = "localhost:" + exchange.getLocalAddress().getPort();
			}
			return "http://" + host;
		}
	}

	/** The answer to a call. */
	public static class Reply
	{
		public final int status;
		public final String contentType;
		public final String body;
		public final Map<String, String> headers = new LinkedHashMap<>();

		public Reply(int status, String contentType, String body)
		{
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public Reply withHeader(String name, String value)
		{
			headers.put(name, value);
			return this;
		}

		public static Reply json(int status, Object json)
		{
			return new Reply(status, "application/json; charset=UTF-8", json.toString());
		}

		public static Reply html(int status, String html)
		{
			return new Reply(status, "text/html; charset=UTF-8", html);
		}

		public static Reply empty(int status)
		{
			return new Reply(status, null, null);
		}
	}

	/** Text made safe for HTML element content and attribute values. */
	public static String escapeHTML(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray())
		{
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
