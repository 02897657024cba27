/*
 * Formats numbers as plain decimal text, sends HTTP requests described by a map of details,
 * uploads a file as multipart data, and builds query criteria from the JSON conditions stored for
 * a module. The generic call path is getResponseObject: it opens and writes the request through
 * getResponseAsConnection, reads the body through getResponseFromConnection, and then disconnects.
 * That path and the multipart upload both pass their URL through resolveURL first, so one per-host
 * setting redirects both. The only shared state is the lazily created singleton and the logger,
 * and the HTTP helpers keep nothing between calls.
 */
package com.calvodex.servicedesk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Shared helpers: number formatting, HTTP calls to outside servers and module configuration.
 *
 * Every outside call goes through resolveURL: a host may be pointed elsewhere with the setting
 * "host.&lt;host name&gt;" (for example host.login.botframework.com=http://localhost:9101);
 * without the setting the URL is used as it is.
 */
public class CommonUtil {

    private static Logger logger = Logger.getLogger(CommonUtil.class.getName());

    /**
     * Used for both the connect and the read timeout, in milliseconds, when the details give none
     * or give text that does not parse as an integer; multipart uploads always use it.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private static CommonUtil commonUtil = null;

    private CommonUtil() {
    }

    /**
     * Synchronized, so callers racing on the first call all get one instance.
     */
    public static synchronized CommonUtil getInstance() {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
        }
        return commonUtil;
    }

    /**
     * The number with two decimals, without grouping (for example 1234.5 gives "1234.50").
     */
    public static String getDoubleAsString(double value) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 rounds half
        // up to "2.68" rather than the "2.67" its binary value would give, and toPlainString keeps
        // very large or very small values out of exponent form.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The number with the number of decimals configured for costs (GlobalConfig "DECIMAL_PLACES"
     * of category "CurrencyFormat", 2 when not set), without grouping, so that the text parses
     * back as a number. Null or a value that is not a number counts as 0.
     */
    public static String getDoubleAsStringBasedOnGlobalConfig(Object value) {
        int places = 2;
        // Any failure reading or parsing the setting, such as the text "two", is logged at FINE
        // and leaves the default of 2 places.
        try {
            String configured = GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_PLACES", "CurrencyFormat");
            if (configured != null && !configured.trim().isEmpty()) {
                places = Integer.parseInt(configured.trim());
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Decimal places not configured", e);
        }
        BigDecimal number;
        try {
            // The value's text is parsed exactly: a Double 1.005 gives "1.005" and rounds to
            // "1.01" at two places, and the string "12.3" gives "12.30".
            number = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            number = BigDecimal.ZERO;
        }
        return number.setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The URL with its scheme, host and port replaced by the setting "host.&lt;host&gt;" when
     * that setting is present.
     */
    private String resolveURL(String url) throws Exception {
        // Text that is not a URL throws MalformedURLException, which reaches the caller of every
        // HTTP helper.
        URL parsed = new URL(url);
        // The key is built from the host name alone, so every port and scheme of the same host
        // shares one setting.
        String target = ServiceDeskServer.getSetting("host." + parsed.getHost(), null);
        if (target == null || target.trim().isEmpty()) {
            return url;
        }
        String base = target.trim();
        if (!base.contains("://")) {
            base = parsed.getProtocol() + "://" + base;
        }
        // getFile starts with "/" whenever there is a path, so a trailing slash on the target
        // would produce "//".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String file = parsed.getFile();
        return base + (file.isEmpty() ? "" : file) + (parsed.getRef() == null ? "" : "#" + parsed.getRef());
    }

    /**
     * Opens a connection as the details describe: "url", "requestType" (GET, POST...; GET when
     * missing), "headers" (a JSONObject or Map of header values), "content" (the request body, for
     * methods that send one) and "Content-Type" (its type), "readTimeOut" and "connectTimeOut" in
     * millis. The request is sent when the caller reads the response.
     */
    public HttpURLConnection getResponseAsConnection(Object connectionDetails, boolean isHttps) throws Exception {
        // The details must be a HashMap; any other type throws ClassCastException here.
        HashMap details = (HashMap) connectionDetails;
        String url = resolveURL((String) details.get("url"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The method name is upper-cased, so "post" is sent as "POST"; a name HttpURLConnection
        // does not know makes setRequestMethod throw ProtocolException.
        String method = details.get("requestType") == null ? "GET" : details.get("requestType").toString().toUpperCase();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(toInt(details.get("connectTimeOut"), DEFAULT_TIMEOUT));
        connection.setReadTimeout(toInt(details.get("readTimeOut"), DEFAULT_TIMEOUT));
        // Headers of any type other than JSONObject or Map are ignored without notice.
        Object headers = details.get("headers");
        if (headers instanceof JSONObject) {
            JSONObject headerJson = (JSONObject) headers;
            Iterator<String> keys = headerJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // String.valueOf turns numbers and booleans into text; setting the same key again
                // replaces its earlier value.
                connection.setRequestProperty(key, String.valueOf(headerJson.get(key)));
            }
        } else if (headers instanceof java.util.Map) {
            for (Object entry : ((java.util.Map) headers).entrySet()) {
                java.util.Map.Entry header = (java.util.Map.Entry) entry;
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        Object data = details.get("content");
        // Only methods other than GET and DELETE get a body, so content given with either of those
        // is dropped.
        if (data != null && !"GET".equals(method) && !"DELETE".equals(method)) {
            byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // An explicit "Content-Type" detail wins, then a Content-Type already set through the
            // headers; otherwise JSONObject or JSONArray content gets application/json and
            // anything else form encoding.
            if (details.get("Content-Type") != null) {
                connection.setRequestProperty("Content-Type", details.get("Content-Type").toString());
            } else if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", data instanceof JSONObject || data instanceof JSONArray ? "application/json" : "application/x-www-form-urlencoded");
            }
            // Getting the output stream connects, so every request property must already be set at
            // this point; the body is written before the connection is returned.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    /**
     * Null or unparseable text such as "30s" or "5000.0" gives the default; an Integer value
     * parses through its own text.
     */
    private int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The body of the response (the error body for a status of 400 or more), as text.
     */
    public String getResponseFromConnection(HttpURLConnection connection) throws Exception {
        // Reading the status code sends a request that has not gone out yet, such as a GET.
        int code = connection.getResponseCode();
        // The error stream can be null when the server sent no body, and that case returns an
        // empty string.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        // The stream is closed on every path, and the bytes are always decoded as UTF-8 whatever
        // charset the response names.
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Makes the call that the details describe (as getResponseAsConnection; "ishttps" says whether
     * it is an https call) and returns the body of the response.
     */
    public Object getResponseObject(HashMap connectionDetails) throws Exception {
        // A missing "ishttps" becomes the text "null", which parses as false.
        boolean isHttps = Boolean.parseBoolean(String.valueOf(connectionDetails.get("ishttps")));
        HttpURLConnection connection = getResponseAsConnection(connectionDetails, isHttps);
        try {
            return getResponseFromConnection(connection);
        } finally {
            // Disconnecting in finally releases the connection even when reading the body throws.
            connection.disconnect();
        }
    }

    /**
     * The JSON object held in the file.
     */
    public JSONObject readJSONFile(String path) throws Exception {
        // The whole file is read into memory, and its text must be a JSON object; an array or
        // invalid text throws JSONException.
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Posts the file as multipart form data (part "file") with the given Authorization header.
     * True when the server answers with a 2xx status.
     */
    public boolean sendPostMultiPartData(String url, String filePath, String authorization, boolean isHttps) throws Exception {
        File file = new File(filePath);
        // A random boundary for each upload makes it unlikely to occur inside the file's bytes.
        String boundary = "----servicedesk" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveURL(url)).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(DEFAULT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_TIMEOUT);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = connection.getOutputStream()) {
            // Quotes are stripped from the file name so they cannot close the filename parameter
            // early.
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName().replace("\"", "") + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            // The file is streamed straight into the request rather than loaded into memory first.
            Files.copy(file.toPath(), out);
            // The leading CRLF ends the file content, and the trailing "--" marks the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Only the status is read; the response body is never consumed.
        int code = connection.getResponseCode();
        logger.log(Level.FINE, "Multipart upload of {0} answered {1}", new Object[]{file.getName(), code});
        connection.disconnect();
        // Only 2xx counts: 201 gives true, while a 302 redirect or a 404 gives false.
        return code >= 200 && code < 300;
    }

    /**
     * Extra criteria that a module's configuration defines for a purpose (for example
     * "pending_approval_criteria" on the "approval_levels" of a module), or null when it defines
     * none. The configuration is a ModuleConfiguration row (MODULE, CONFIG_KEY, CONFIG_VALUE) whose
     * value lists conditions {"table", "column", "comparator", "value"} that all must hold.
     */
    public Criteria getCriteriaFromConfig(String configKey, SDModule module, Object moduleData, String subEntity, SDModule baseModule, Object tableAlias, Object extra) throws Exception {
        // A null module returns null before any query is made.
        if (module == null) {
            return null;
        }
        // With subEntity "approval_levels" and configKey "pending_approval_criteria", the key is
        // "approval_levels.pending_approval_criteria".
        String key = subEntity == null ? configKey : subEntity + "." + configKey;
        Criteria moduleCrit = new Criteria(Column.getColumn("ModuleConfiguration", "MODULE"), module.getName(), 0)
                .and(new Criteria(Column.getColumn("ModuleConfiguration", "CONFIG_KEY"), key, 0));
        DataObject configDO = DataAccessUtil.getInstance().get("ModuleConfiguration", moduleCrit);
        if (configDO.isEmpty()) {
            return null;
        }
        // Only the first matching row's CONFIG_VALUE is used, and it must hold a JSON array text.
        JSONArray conditions = new JSONArray((String) configDO.getFirstValue("ModuleConfiguration", "CONFIG_VALUE"));
        Criteria result = null;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            // When a table alias is given, it replaces the table of every condition.
            Column column = Column.getColumn(tableAlias != null ? tableAlias.toString() : condition.getString("table"), condition.getString("column"));
            Object value = condition.opt("value");
            // A JSON array becomes an Object[] so the criterion compares against several values,
            // and JSON null becomes a Java null.
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).toList().toArray();
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            // A condition without "comparator" uses 0.
            Criteria crit = new Criteria(column, value, condition.optInt("comparator", 0));
            // Conditions are ANDed in array order; an empty array returns null, the same as having
            // no configuration.
            result = result == null ? crit : result.and(crit);
        }
        return result;
    }
}
