/*
 * Wraps java.net.http for the integrations: one lazily built HttpClient shared by every caller,
 * builders for URL query strings, and call, which sends one request and returns its status and
 * body without judging them. Callers decide success with Response.isSuccess and parse with
 * Response.json. Transport failures and interrupts reach them as IOException.
 */
package com.calvodex.servicedesk.integrations;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * One HTTP call to an integrated product's server (UEM, MDM, Site24x7, messaging services...).
 * The call times out after integration.timeout seconds (default 30).
 */
public final class OutsideServerCall {
    private static Logger logger = Logger.getLogger(OutsideServerCall.class.getName());

    /**
     * Built on first use by client() and then shared by all threads; its connect timeout is fixed
     * at that moment.
     */
    private static HttpClient client = null;

    private OutsideServerCall() {
    }

    /**
     * Synchronized so that two threads making their first call together don't each build a client;
     * later changes to integration.timeout never reach the existing client's connect timeout.
     */
    private static synchronized HttpClient client() {
        if (client == null) {
            client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(timeout()))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
        }
        return client;
    }

    private static long timeout() {
        // Read on every call; a non-numeric setting throws NumberFormatException out of call and
        // out of the first client().
        return Long.parseLong(ServiceDeskServer.getSetting("integration.timeout", "30"));
    }

    /** The answer of the server: its HTTP status and body. */
    public static class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public boolean isSuccess() {
            // Any 2xx counts; a 3xx left after redirects, 4xx and 5xx don't.
            return status >= 200 && status < 300;
        }

        /** The body as a JSON object; a JSON array is wrapped as {"data": [...]}. */
        public JSONObject json() {
            // A null or blank body gives {}, "[1,2]" gives {"data":[1,2]}, and text that isn't
            // JSON, such as an HTML error page, throws JSONException.
            String text = body == null ? "" : body.trim();
            if (text.startsWith("[")) {
                return new JSONObject().put("data", new JSONArray(text));
            }
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** name=value&... with both URL-encoded. */
    public static String query(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Pairs follow the map's iteration order and both sides are form-encoded, so {"a
                // b": "c&d"} gives "a+b=c%26d", and a null value gives "name=".
                sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    /** The URL with the parameters added to its query string. */
    public static String withQuery(String url, Map<String, String> parameters) {
        String q = query(parameters);
        if (q.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + q;
    }

    /**
     * Sends a request. body is sent with the given content type (none for GET/DELETE without
     * body).
     */
    public static Response call(String method, String url, Map<String, String> headers, String contentType, String body) throws IOException {
        // URI.create throws IllegalArgumentException for a malformed URL, which is not an
        // IOException; the request timeout is read again on every call.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(timeout()));
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Host and Content-Length are skipped because HttpRequest.Builder rejects these
                // restricted headers with IllegalArgumentException, and the client sets them
                // itself; headers with null values are dropped too.
                if (h.getValue() != null && !"host".equalsIgnoreCase(h.getKey()) && !"content-length".equalsIgnoreCase(h.getKey())) {
                    builder.header(h.getKey(), h.getValue());
                }
            }
        }
        if (body != null) {
            // Content-Type is sent only with a body; a content type given with a null body is
            // ignored.
            if (contentType != null) {
                builder.header("Content-Type", contentType);
            }
            builder.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        try {
            // A non-2xx status is returned, not thrown; only connection, timeout and I/O errors
            // leave as exceptions.
            HttpResponse<String> response = client().send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            logger.log(Level.FINE, "{0} {1} -> {2}", new Object[]{method, url, response.statusCode()});
            return new Response(response.statusCode(), response.body());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code up the stack can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Call to " + url + " interrupted", e);
        }
    }
}
