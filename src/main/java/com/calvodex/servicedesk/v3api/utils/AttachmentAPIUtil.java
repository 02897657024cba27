/*
 * Handles the files behind attachment rows: it copies one into a throwaway temp folder, removes
 * such copies, and marks the attachments of records as deleted. getUploadedTmpFile and
 * deleteTmpFile work as a pair. Each copy gets its own random folder under the attachment root's
 * temp folder, and deleteTmpFile removes that folder once it is empty. setAttachmentAsDelete only
 * sets ISDELETED on SDeskAttachment rows and touches no file.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

/**
 * Attachment files. An attachment is an SDeskAttachment row (ATTACHMENTNAME, ATTACHMENTPATH
 * relative to the attachment folder, ISDELETED) and its file.
 */
public class AttachmentAPIUtil {

    private static Logger logger = Logger.getLogger(AttachmentAPIUtil.class.getName());

    private static AttachmentAPIUtil attachmentAPIUtil = null;

    private AttachmentAPIUtil() {
    }

    public static synchronized AttachmentAPIUtil getInstance() {
        if (attachmentAPIUtil == null) {
            attachmentAPIUtil = new AttachmentAPIUtil();
        }
        return attachmentAPIUtil;
    }

    /**
     * A copy of the attachment's file under its own name in a fresh folder of the temp folder
     * (attachment folder/temp), for sending elsewhere; remove it with deleteTmpFile.
     */
    public File getUploadedTmpFile(long attachmentId) throws Exception {
        DataObject attachmentDO = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), Long.valueOf(attachmentId), 0));
        // An unknown id raises a plain Exception before any folder is made.
        if (attachmentDO.isEmpty()) {
            throw new Exception("No attachment with id " + attachmentId);
        }
        Row row = attachmentDO.getFirstRow("SDeskAttachment");
        String root = ServiceDeskUtil.getInstance().getAttachmentPath();
        // The stored relative path passes through removeDirectoryTraversalChars before it is
        // joined to the attachment root.
        File source = new File(root, SecurityUtil.getInstance().removeDirectoryTraversalChars((String) row.get("ATTACHMENTPATH")));
        String name = (String) row.get("ATTACHMENTNAME");
        // With no stored name, the copy takes the source file's own name.
        if (name == null || name.isEmpty()) {
            name = source.getName();
        }
        // A random UUID folder per call lets two copies with the same name exist at once. It also
        // gives deleteTmpFile a folder that holds only this copy.
        File folder = new File(new File(root, "temp"), UUID.randomUUID().toString());
        // mkdirs also returns false when the folder already exists; either way the call stops here
        // with an exception.
        if (!folder.mkdirs()) {
            throw new Exception("Temp folder " + folder + " cannot be made");
        }
        File copy = new File(folder, SecurityUtil.getInstance().removeDirectoryTraversalChars(name));
        // REPLACE_EXISTING lets the copy overwrite a file of the same name in the new folder.
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /**
     * Removes a temp copy and its folder when that is left empty.
     */
    public void deleteTmpFile(File file) {
        if (file == null) {
            return;
        }
        // A failed delete is only logged and the method goes on, so the caller never sees an
        // exception here.
        if (file.exists() && !file.delete()) {
            logger.log(Level.WARNING, "Temp file {0} could not be deleted", file);
        }
        File folder = file.getParentFile();
        // list() is null when the parent is not a readable directory, and then the folder removal
        // is skipped.
        String[] left = folder == null ? null : folder.list();
        // The folder is removed only when nothing is left in it, so a file passed from any other
        // folder does not take its siblings with it.
        if (left != null && left.length == 0) {
            folder.delete();
        }
    }

    /**
     * Marks the attachments of the given records as deleted: the attachment ids are read from
     * the table's attachment column for the records whose id column is one of the ids.
     */
    public void setAttachmentAsDelete(ArrayList<Long> ids, String tableName, String attachmentColumn, String idColumn) throws Exception {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // This first query reads the link table rows whose id column holds one of the given ids.
        DataObject linkDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, idColumn), ids.toArray(new Long[0]), 8));
        ArrayList<Long> attachmentIds = new ArrayList<Long>();
        // An empty result gives no iterator, which the loop treats as no rows.
        Iterator rows = linkDO.isEmpty() ? null : linkDO.getRows(tableName);
        while (rows != null && rows.hasNext()) {
            Long attachmentId = ((Row) rows.next()).getLong(attachmentColumn);
            // Null attachment columns are skipped and repeated ids are kept once; for example, two
            // records sharing attachment 12 give [12].
            if (attachmentId != null && !attachmentIds.contains(attachmentId)) {
                attachmentIds.add(attachmentId);
            }
        }
        // When no attachment is found, no update is sent.
        if (attachmentIds.isEmpty()) {
            return;
        }
        // A single update sets ISDELETED on all collected attachments; their files and rows remain
        // in place.
        UpdateQuery query = new UpdateQueryImpl("SDeskAttachment");
        query.setUpdateColumn("ISDELETED", Boolean.TRUE);
        query.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(new Long[0]), 8));
        ResourcesUtil.getInstance().update(query);
    }
}
