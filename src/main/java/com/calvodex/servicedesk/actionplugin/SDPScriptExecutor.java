/*
 * Runs a menu's script as a separate process. The script's path comes from the menu's scriptName
 * within the configured scripts folder, which is also its working directory. The client's data,
 * with the request's details under "props", goes to the script's standard input. The JSON object
 * the script prints is returned.
 */
package com.calvodex.servicedesk.actionplugin;

import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.server.ServiceDeskServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Executor of the menus whose EXECUTORTYPE is script: runs the menu's script (additional property
 * scriptName) from the scripts folder (setting action.scripts.dir), gives it on its standard input
 * the data the client sent with the request's details under "props", and answers the JSON object
 * the script prints.
 */
public class SDPScriptExecutor extends DefaultActionInterface {

    private static Logger logger = Logger.getLogger(SDPScriptExecutor.class.getName());

    @Override
    public JSONObject execute(ExecutorData data) throws Exception {
        // The folder defaults to "scripts". A relative path resolves against the server's working
        // directory.
        File folder = new File(ServiceDeskServer.getSetting("action.scripts.dir", "scripts"));
        File script = new File(folder, (String) data.getAdditionalProps().get("scriptName"));
        // The client's data is copied before "props" is added, and a "props" key sent by the
        // client is overwritten.
        JSONObject input = new JSONObject(data.getHtmlDataJson().toString()).put("props", data.getDataJSON());
        Process process = new ProcessBuilder(script.getAbsolutePath()).directory(folder).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing standard input marks the end of the input, so a script reading to end of input
        // can go on.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.toString().getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waiting for the exit, so a script that fills the output pipe
        // does not block on it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        logger.log(Level.INFO, "Script {0} ended with {1}", new Object[]{script, process.waitFor()});
        // The exit code is only logged. Output that is not one JSON object throws a JSONException
        // to the caller.
        return new JSONObject(output);
    }
}
