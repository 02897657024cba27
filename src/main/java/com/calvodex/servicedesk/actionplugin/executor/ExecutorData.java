/*
 * Immutable holder of the four inputs of a menu action. The references are kept as given, not
 * copied, so an executor works on the caller's own objects.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What a menu action executor works on: the menu and user details (MENUID, USERID, MENUNAME,
 * HANDSHAKE_KEY...), the request's details, the response being built and the data the client
 * sent.
 */
public class ExecutorData {
    /**
     * Untyped map read by key, for example scriptName by SDPScriptExecutor.
     */
    private final HashMap additionalProps;
    private final JSONObject dataJSON;
    private final JSONObject responseJSON;
    private final JSONObject htmlDataJson;

    /**
     * @param additionalProps menu and user details
     * @param dataJSON        the request's details (the client's "props")
     * @param responseJSON    the response being built
     * @param htmlDataJson    the data the client sent
     */
    public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject responseJSON, JSONObject htmlDataJson) {
        // Nulls are accepted here, so a missing part only fails when an executor uses it.
        this.additionalProps = additionalProps;
        this.dataJSON = dataJSON;
        this.responseJSON = responseJSON;
        this.htmlDataJson = htmlDataJson;
    }

    public HashMap getAdditionalProps() {
        return additionalProps;
    }

    public JSONObject getDataJSON() {
        return dataJSON;
    }

    public JSONObject getHtmlDataJson() {
        return htmlDataJson;
    }
}
