/*
 * Holds the state of one v2 API call as it passes from SDPAPIV2Servlet to an executor and back.
 * The constructor captures the HTTP request, the path parts and the raw input_data once. Executors
 * read input through getAPIInputData and record results with addOperationStatus and addOutput, and
 * the servlet turns them into the reply with getResponseJSON. Statuses and outputs are built up in
 * place and never reset.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * One call of the v2 API: the entity and parent record it names, the input_data it sent, and
 * the statuses and output the executor answers.
 */
public class SDPAPIForm extends SDPBaseForm {
    private final HttpServletRequest request;
    private final String entity;
    private final Long parentEntityID;
    private final String operation;
    private final String apiInputString;
    /**
     * True unless an executor turns it off; list_info is then left out even when the base form has
     * one.
     */
    private boolean listInfoRequired = true;
    private final JSONArray operationStatus = new JSONArray();
    private final JSONObject output = new JSONObject();

    /**
     * @param request        the HTTP request (input_data parameter: the input JSON)
     * @param entity         the entity asked for, e.g. request_detail
     * @param parentEntityID the record of the module, e.g. the request id
     * @param operation      the operation, e.g. get
     */
    public SDPAPIForm(HttpServletRequest request, String entity, Long parentEntityID, String operation) {
        this.request = request;
        this.entity = entity;
        this.parentEntityID = parentEntityID;
        this.operation = operation;
        // A null request is allowed: there is then no input, and isMobileClient is false.
        this.apiInputString = request == null ? null : request.getParameter("input_data");
    }

    public HttpServletRequest getHttpRequest() {
        return request;
    }

    /** The request as the executors see it (with its session). */
    public HttpServletRequest getHttpWrapper() {
        return request;
    }

    public String getEntity() {
        return entity;
    }

    public Long getParentEntityID() {
        return parentEntityID;
    }

    public String getSophisticatedOperation() {
        return operation;
    }

    public String getApiInputString() {
        return apiInputString;
    }

    /** The input_data JSON; empty when none was sent. */
    public JSONObject getAPIInputData() {
        // Parsed afresh on each call, so changes to a returned object are not kept.
        // Whitespace-only input counts as none, and malformed text makes the JSONObject
        // constructor throw.
        if (apiInputString == null || apiInputString.trim().isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(apiInputString);
    }

    /** A mobile app calls with the header (or parameter) client_type=mobile. */
    public boolean isMobileClient() {
        if (request == null) {
            return false;
        }
        // The header wins over the parameter when both are present, and the match ignores case, so
        // "Mobile" counts.
        String client = request.getHeader("client_type") != null ? request.getHeader("client_type") : request.getParameter("client_type");
        return "mobile".equalsIgnoreCase(client);
    }

    public void setListInfoRequired(boolean listInfoRequired) {
        this.listInfoRequired = listInfoRequired;
    }

    /** Adds the status of one operation (index) of the call. */
    public void addOperationStatus(String index, Object status) {
        JSONObject entry = new JSONObject();
        entry.put("index", index);
        // A JSONObject status is kept as it is, null becomes JSONObject.NULL so the key stays
        // present, and anything else is stored as text, e.g. 2000 becomes "2000".
        entry.put("status", status instanceof JSONObject ? status : (status == null ? JSONObject.NULL : String.valueOf(status)));
        operationStatus.put(entry);
    }

    public void addOutput(String name, JSONObject value) {
        output.put(name, value);
    }

    /** The answer of the call: the statuses, the outputs and (when required) the list info. */
    public JSONObject getResponseJSON() {
        JSONObject response = new JSONObject();
        response.put("response_status", operationStatus);
        // Outputs are copied to the top level after response_status, so an output of that name
        // would replace the statuses; list_info is put last.
        for (String key : output.keySet()) {
            response.put(key, output.get(key));
        }
        if (listInfoRequired && getListInfoJson() != null) {
            response.put("list_info", getListInfoJson());
        }
        return response;
    }
}
