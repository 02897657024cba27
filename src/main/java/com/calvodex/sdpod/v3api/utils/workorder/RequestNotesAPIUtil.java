/*
 * Adds request notes through the internal notes API and removes the inline images stored for a
 * request's notes. addNotes builds a request_note body, invokes the CRUD endpoint as the given
 * user and returns the new note id. deleteWoNotesInlineImages clears the request's image folder on
 * disk.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

/**
 * Notes of requests.
 */
public class RequestNotesAPIUtil {

    private static Logger logger = Logger.getLogger(RequestNotesAPIUtil.class.getName());
    private static RequestNotesAPIUtil instance = null;

    private RequestNotesAPIUtil() {
    }

    public static synchronized RequestNotesAPIUtil getInstance() {
        if (instance == null) {
            instance = new RequestNotesAPIUtil();
        }
        return instance;
    }

    /**
     * Adds a note to the request as the user, through the request's notes API; isPublic and
     * notifyTechnician are "true" or "false". The id of the new note.
     */
    public Long addNotes(Long woId, String notesText, Long userId, String isPublic, String notifyTechnician, Boolean markFirstResponse) throws Exception {
        JSONObject note = new JSONObject();
        // A null text becomes an empty description. Each flag is true only for the text true in
        // any case, so null or yes gives false.
        note.put("description", notesText == null ? "" : notesText);
        note.put("show_to_requester", "true".equalsIgnoreCase(isPublic));
        note.put("notify_technician", "true".equalsIgnoreCase(notifyTechnician));
        // A null markFirstResponse counts as false.
        note.put("mark_first_response", Boolean.TRUE.equals(markFirstResponse));
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder
                .getCRUDAPIBuilder("/requests/" + woId + "/notes", EntityOperation.ADD, new JSONObject().put("request_note", note))
                .setUserId(userId).buildAndInvoke();
        JSONObject added = result.getResultJSON().optJSONObject("request_note");
        // Success needs a successful call, a request_note in the result and an id in that note;
        // otherwise the whole result is logged and SDPAPIException 4000 is thrown.
        if (!result.isAPICallSuccessfull() || added == null || !added.has("id")) {
            logger.log(Level.SEVERE, "Note not added to request {0}: {1}", new Object[]{woId, result.getResultJSON()});
            throw new SDPAPIException("sdp.api.request.note.add.failed", 4000, "note");
        }
        return added.getLong("id");
    }

    /**
     * Deletes the inline images of the request's notes (folder inlineimages/&lt;module&gt;/&lt;request
     * id&gt; under the help desk's root directory).
     */
    public void deleteWoNotesInlineImages(Long woId, String module) {
        File folder = new File(SDDataManager.getInstance().getRootDir() + File.separator + "inlineimages" + File.separator + module + File.separator + woId);
        // listFiles gives null when the folder is missing or is not a directory, so a request
        // without images ends here.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File image : files) {
            // Only plain files are deleted; a failed delete is logged and the loop goes on.
            if (image.isFile() && !image.delete()) {
                logger.log(Level.INFO, "Inline image {0} of request {1} not deleted", new Object[]{image, woId});
            }
        }
        String[] left = folder.list();
        // The folder is removed only when it is now empty, so a subfolder or an undeleted file
        // keeps it.
        if (left != null && left.length == 0 && !folder.delete()) {
            logger.log(Level.INFO, "Inline image folder {0} not deleted", folder);
        }
    }
}
