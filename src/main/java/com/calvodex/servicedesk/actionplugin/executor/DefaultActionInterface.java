/*
 * Abstract base redeclaring execute, which shipped executors such as SDPScriptExecutor extend.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * Base of the menu action executors shipped with the product.
 */
public abstract class DefaultActionInterface implements ActionInterface {

    public abstract JSONObject execute(ExecutorData data) throws Exception;
}
