/*
 * Looks up custom functions in the CustomFunction table and answers requests to run one.
 * executeScript reads the function only for its name and logs that it was not run. It returns a
 * localized message wrapped as output with action sendActivity and type message.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * Custom functions (table CustomFunction: ID, NAME, DESCRIPTION, SCRIPT). Their scripts need a
 * script engine this program does not have, so running one answers a message that says so, in
 * the form a bot command answers ({"output": {"action": "sendActivity", ...}}).
 */
public class CustomFunctionUtil {

    private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());

    /**
     * The function as {"id", "name", "description"}; empty when there is no such function.
     */
    public static JSONObject getCustomFunctionByID(Long functionId) throws Exception {
        // With no matching row the result has no CustomFunction table, and an empty object is
        // returned.
        DataObject functionDO = DataAccessUtil.getInstance().get("CustomFunction", new Criteria(Column.getColumn("CustomFunction", "ID"), functionId, 0));
        if (!functionDO.containsTable("CustomFunction")) {
            return new JSONObject();
        }
        Row row = functionDO.getFirstRow("CustomFunction");
        // putOpt leaves description out when the column is null.
        return new JSONObject().put("id", row.get("ID")).put("name", row.get("NAME")).putOpt("description", row.get("DESCRIPTION"));
    }

    /**
     * Runs the function with the input ({"metadata": ...}).
     */
    public static JSONObject executeScript(Long functionId, JSONObject input) throws Exception {
        JSONObject function = getCustomFunctionByID(functionId);
        // A missing function still gets an answer, with the id as its name, e.g. 12.
        String name = function.optString("name", String.valueOf(functionId));
        logger.log(Level.INFO, "Custom function {0} ({1}) cannot be run: no script engine", new Object[]{name, functionId});
        // The text comes from the default-locale bundle, with the name as its argument.
        String text = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.customfunction.cannot.run", new Object[]{name});
        JSONObject output = new JSONObject().put("action", "sendActivity").put("type", "message").put("text", text);
        return new JSONObject().put("output", output);
    }
}
