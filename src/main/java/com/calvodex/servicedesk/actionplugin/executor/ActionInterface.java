/*
 * The contract every menu action executor implements; ActionExecutionUtil creates implementations
 * by class name.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * An executor of a menu action of an integrated product: it gets the menu, the request and the
 * client's data and answers the JSON the client shows.
 */
public interface ActionInterface {

    /**
     * Any exception reaches the caller of execute.
     */
    JSONObject execute(ExecutorData data) throws Exception;
}
