/*
 * Dispatches every call under the integrations path to the handler registered for the service
 * named in the path info, and writes that handler's JSON answer back as the HTTP response. Unknown
 * services are refused with 404 before the body is read, and handler failures become a bare 500.
 */
package com.calvodex.servicedesk.integrations;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

/**
 * The endpoint an integrated application calls: /integrations/{service name} (e.g.
 * /integrations/msTeams, where the Teams bot connector posts its activities). The request goes,
 * with its body and HTTP method, to the service's handler (IntegrationUtil.getHandler); the
 * handler's answer {"status", "content"} is the response.
 */
public class IntegrationServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(IntegrationServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Leading and trailing slashes are trimmed, so "/msTeams/" becomes "msTeams", while inner
        // slashes stay: "/a/b" looks up a service named "a/b".
        String serviceName = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");
        if (serviceName.isEmpty() || IntegrationUtil.getInstance().getIntegrationService(serviceName) == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such integration");
            return;
        }
        // The whole body is read into memory and decoded as UTF-8, whatever charset the request
        // declares.
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject result;
        try {
            // A handler that isn't a DefaultIntegrationHandler throws ClassCastException here,
            // which the catch also turns into a 500.
            DefaultIntegrationHandler handler = (DefaultIntegrationHandler) IntegrationUtil.getInstance().getHandler(serviceName);
            result = handler.handleRequest(request, body, request.getMethod());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling the request of integration " + serviceName, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // A null result, or one without status, gives 200; otherwise the handler's status is used
        // as it is.
        response.setStatus(result == null ? HttpServletResponse.SC_OK : result.optInt("status", HttpServletResponse.SC_OK));
        Object content = result == null ? null : result.opt("content");
        // Null or empty content sends no body, so the status alone answers.
        if (content != null && !content.toString().isEmpty()) {
            // The encoding must be set before getWriter, because a writer already obtained keeps
            // its charset.
            response.setCharacterEncoding("UTF-8");
            // JSON is detected by type or by a leading "{", so a JSON array string goes out as
            // text/plain.
            response.setContentType(content instanceof JSONObject || content.toString().trim().startsWith("{") ? "application/json" : "text/plain");
            response.getWriter().write(content.toString());
        }
    }
}
