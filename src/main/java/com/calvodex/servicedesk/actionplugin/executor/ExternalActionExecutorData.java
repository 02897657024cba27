/*
 * Adds no data or behaviour; its type alone marks an outside action and is what
 * handleBackwardCompatibility takes.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The data of an action run by an outside application (a custom function) rather than by an
 * executor class of the product.
 */
public class ExternalActionExecutorData extends ExecutorData {

    public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject responseJSON, JSONObject htmlDataJson) {
        super(additionalProps, dataJSON, responseJSON, htmlDataJson);
    }
}
