/*
 * Routes v2 API calls to executors. GET and POST both go to handle, which splits the path info
 * into module, id and entity and finds the executor class named in EXECUTORS for "module/entity".
 * It then builds an SDPAPIForm, instantiates the executor reflectively, runs performOperation and
 * writes the form's JSON. A bad path gives 404, a non-numeric id 400, and any failure while
 * running 500.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * The v2 API: GET or POST {mapping}/{module}/{id}/{entity}, e.g. /api/v2/requests/12/request_detail,
 * with an optional input_data parameter. The entity's executor answers; the reply is the
 * form's JSON (response_status and the entity's output).
 */
public class SDPAPIV2Servlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());

    /**
     * Keyed by "module/entity"; only requests/request_detail is registered. The map is filled once
     * in the static block and only read afterwards.
     */
    private static final Map<String, String> EXECUTORS = new HashMap<>();

    static {
        EXECUTORS.put("requests/request_detail", "com.calvodex.servicedesk.sdpapi.v2.executor.request.RequestDetailsAPIExecutor");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response, "get");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String operation = request.getParameter("OPERATION_NAME");
        // POST takes its operation from OPERATION_NAME, lowercased, with get as the default; GET
        // always uses get.
        handle(request, response, operation == null ? "get" : operation.toLowerCase());
    }

    private void handle(HttpServletRequest request, HttpServletResponse response, String operation) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        // Outer slashes are dropped first, e.g. "/requests/12/request_detail/" gives [requests,
        // 12, request_detail]; an empty path gives one empty part and so a 404.
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length != 3 || !EXECUTORS.containsKey(parts[0] + "/" + parts[2])) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No v2 API at " + path);
            return;
        }
        Long id;
        try {
            id = Long.valueOf(parts[1]);
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid id " + parts[1]);
            return;
        }
        SDPAPIForm form = new SDPAPIForm(request, parts[2], id, operation);
        JSONObject result;
        try {
            // The class is looked up by name on every call; a missing class or constructor lands
            // in the catch just like an executor failure.
            SDPAPIV2ModuleExecutor executor = (SDPAPIV2ModuleExecutor) Class.forName(EXECUTORS.get(parts[0] + "/" + parts[2]))
                    .getConstructor(SDPAPIForm.class).newInstance(form);
            executor.performOperation();
            result = form.getResponseJSON();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "v2 API call " + path + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(result.toString());
    }
}
