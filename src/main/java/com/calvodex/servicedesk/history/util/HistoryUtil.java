/*
 * Stores the old and new text of a changed long request field as two UTF-8 files named after the
 * history row's id. The files go in a per-request folder built from the attachment path, the
 * portal path, the field's folder name, an id-range folder from AttachmentUtil and the request id.
 * The description overload fixes the folder as "Request". Every failure is logged and answered
 * with null rather than thrown.
 */
package com.calvodex.servicedesk.history.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

/**
 * Keeps the old and new text of long request fields (description, resolution) changed in one
 * history entry as files beside the attachments, under
 * fileAttachments/&lt;portal&gt;History/&lt;Request|Resolution&gt;/&lt;id range&gt;/&lt;request id&gt;/
 * (the folder that WorkOrderUtil.deleteHistoryDiffFiles removes).
 */
public class HistoryUtil {

    private static Logger logger = Logger.getLogger(HistoryUtil.class.getName());

    private static HistoryUtil historyUtil = null;

    private HistoryUtil() {
    }

    public static synchronized HistoryUtil getInstance() {
        if (historyUtil == null) {
            historyUtil = new HistoryUtil();
        }
        return historyUtil;
    }

    /** Diff files of the request description. */
    public Object createHistoryDiffFiles(DataObject historyDO, String oldValue, String newValue, Long workOrderId) {
        // Values arrive as Strings and go to the Object overload with the "Request" folder.
        return createHistoryDiffFiles(historyDO, oldValue, newValue, workOrderId, "Request");
    }

    /**
     * Writes &lt;HISTORYID&gt;_old.txt and &lt;HISTORYID&gt;_new.txt for the WorkOrderHistory row of
     * historyDO when the text changed. module names the field's folder ("Request" for the
     * description, "RESOLUTION"/"Resolution" for the resolution). Answers the folder written to,
     * or null when nothing changed or nothing could be written.
     */
    public Object createHistoryDiffFiles(DataObject historyDO, Object oldValue, Object newValue, Long workOrderId, String module) {
        // Null counts as empty text, so old null against new "" is treated as no change and writes
        // nothing.
        String oldText = oldValue == null ? "" : oldValue.toString();
        String newText = newValue == null ? "" : newValue.toString();
        if (oldText.equals(newText) || historyDO == null || workOrderId == null) {
            return null;
        }
        try {
            if (!historyDO.containsTable("WorkOrderHistory")) {
                return null;
            }
            Object historyId = historyDO.getFirstValue("WorkOrderHistory", "HISTORYID");
            if (historyId == null) {
                return null;
            }
            // Null, blank or "request" in any case gives "Request", and "resolution" in any case
            // gives "Resolution". Any other value is kept as given, then has traversal characters
            // removed before it becomes part of the path.
            String folderName = (module == null || module.trim().isEmpty() || "request".equalsIgnoreCase(module)) ? "Request" : ("resolution".equalsIgnoreCase(module) ? "Resolution" : module);
            folderName = SecurityUtil.getInstance().removeDirectoryTraversalChars(folderName);
            String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
            // A null portal path becomes "", giving ".../fileAttachments/History/...". Otherwise
            // the portal path is prefixed directly to "History". The path ends with the id-range
            // folder and then the request id, for example ".../Request/<range>/1234".
            String targetFolderPath = ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + "fileAttachments" + File.separator + (portalBasedPath == null ? "" : portalBasedPath) + "History" + File.separator + folderName + File.separator + AttachmentUtil.getInstance().getFolderNameForID(workOrderId) + File.separator + workOrderId;
            File folder = new File(targetFolderPath);
            // An existing folder is reused. mkdirs creates any missing parents and returns false
            // only when creation fails.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                logger.log(Level.WARNING, "Unable to create the history diff folder {0}", targetFolderPath);
                return null;
            }
            // Existing files with the same history id are overwritten. If the second write fails,
            // the first file stays and null is returned.
            Files.write(new File(folder, historyId + "_old.txt").toPath(), oldText.getBytes(StandardCharsets.UTF_8));
            Files.write(new File(folder, historyId + "_new.txt").toPath(), newText.getBytes(StandardCharsets.UTF_8));
            // The answer is the folder path as a String, typed as Object.
            return targetFolderPath;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to write the history diff files of request " + workOrderId, e);
            return null;
        }
    }
}
