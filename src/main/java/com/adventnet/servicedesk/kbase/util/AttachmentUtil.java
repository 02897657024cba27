/*
 * Locates, reads and copies attachment files kept under ServiceDeskUtil's attachment folder,
 * together with their SDeskAttachment rows. getAttachmentRow and getFile are the shared path from
 * an attachment id to its row and then to its file. readDescriptionAsAttachment reads that file as
 * UTF-8 text. handleAttachments copies each file into a fresh folder, adds a new SDeskAttachment
 * row and, when the request id is known, a WorkOrderAttachment link. getBaseAttachmentSQL only
 * builds a query for callers to run.
 */
package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.security.SecurityUtil;

/**
 * Attachment files of entities: an attachment is an SDeskAttachment row (ATTACHMENTNAME,
 * ATTACHMENTPATH relative to the attachment folder, ISDELETED) with its file; a request links
 * its attachments in WorkOrderAttachment. Long descriptions are kept as attachment files too.
 */
public class AttachmentUtil {

    private static Logger logger = Logger.getLogger(AttachmentUtil.class.getName());

    private static AttachmentUtil attachmentUtil = null;

    public static synchronized AttachmentUtil getInstance() {
        if (attachmentUtil == null) {
            attachmentUtil = new AttachmentUtil();
        }
        return attachmentUtil;
    }

    /**
     * The rows of a table of attachment links (ATTACHMENTID) with their SDeskAttachment rows.
     */
    public SelectQuery getBaseAttachmentSQL(String tableName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        // An inner join, so link rows whose attachment row is missing are left out. Only
        // SDeskAttachment columns are selected.
        query.addJoin(new Join(tableName, "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        return query;
    }

    /**
     * Folder of an entity's files: entities are kept a thousand to a folder, e.g. 1500 in
     * "1001-2000".
     */
    public String getFolderNameForID(Long id) {
        long value = id == null ? 0L : id;
        // Java division truncates toward zero, so a null id taken as 0 gives ((0-1)/1000)*1000+1 =
        // 1, i.e. "1-1000". Id 1000 gives (999/1000)*1000+1 = 1, still "1-1000", and 1001 gives
        // "1001-2000".
        long start = ((value - 1) / 1000) * 1000 + 1;
        return start + "-" + (start + 999);
    }

    private Row getAttachmentRow(Long attachmentId) throws Exception {
        DataObject attachmentDO = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0));
        // Null when no row matches; with several rows, the first is used.
        return attachmentDO == null || !attachmentDO.containsTable("SDeskAttachment") ? null : attachmentDO.getFirstRow("SDeskAttachment");
    }

    private File getFile(Row attachmentRow) {
        // ATTACHMENTPATH goes through SecurityUtil's removeDirectoryTraversalChars before it is
        // joined to the attachment folder.
        return new File(ServiceDeskUtil.getInstance().getAttachmentPath(), SecurityUtil.getInstance().removeDirectoryTraversalChars((String) attachmentRow.get("ATTACHMENTPATH")));
    }

    /**
     * The text of a description kept as an attachment file; null when there is no such
     * attachment.
     */
    public String readDescriptionAsAttachment(Long attachmentId) throws IOException {
        try {
            Row row = getAttachmentRow(attachmentId);
            if (row == null) {
                return null;
            }
            // The whole file is read into memory and decoded as UTF-8.
            return new String(Files.readAllBytes(getFile(row).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // IOExceptions pass through unchanged. Any other failure, such as a failed row lookup,
            // is wrapped in an IOException with its cause kept, so callers handle one checked
            // type.
            throw new IOException("Attachment " + attachmentId + " cannot be read", e);
        }
    }

    /**
     * Copies attachments to an entity: each file is copied into the entity's folder as a new
     * attachment, linked to the request when its id is known. The result holds the copies
     * ({"id", "name"}).
     */
    public APIResult handleAttachments(ArrayList<Long> attachmentIds, NavigationInfo navigationInfo, Object entity, Long entityId, Long userId, String fieldName, String sourceModule) {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("attachment", "attachments");
        JSONArray copies = new JSONArray();
        // Each id is handled on its own: a missing row is skipped and a failure is logged, so one
        // bad id does not stop the rest. The result lists only the copies made. attachmentIds must
        // not be null.
        for (Long attachmentId : attachmentIds) {
            try {
                Row source = getAttachmentRow(attachmentId);
                if (source == null) {
                    continue;
                }
                String name = (String) source.get("ATTACHMENTNAME");
                File sourceFile = getFile(source);
                // A missing or empty stored name falls back to the source file's name.
                if (name == null || name.isEmpty()) {
                    name = sourceFile.getName();
                }
                // The target folder is fileAttachments/Request/<thousand block>/<entity id or
                // "new">/<current millis>. For example, entity 1500 at time t goes to
                // fileAttachments/Request/1001-2000/1500/t. A null id maps to block "1-1000" and
                // folder "new".
                String folder = "fileAttachments" + File.separator + "Request" + File.separator + getFolderNameForID(entityId == null ? 0L : entityId) + File.separator + (entityId == null ? "new" : entityId.toString()) + File.separator + System.currentTimeMillis();
                // The name is stripped of traversal characters before joining the path. The same
                // relative path is stored in the new row.
                String relativePath = folder + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(name);
                File target = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), relativePath);
                target.getParentFile().mkdirs();
                // mkdirs creates the folders first. REPLACE_EXISTING overwrites a same-named file
                // in the same folder instead of failing, e.g. two ids with one name copied within
                // the same millisecond.
                Files.copy(sourceFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

                DataObject copyDO = DataAccessUtil.getInstance().constructDataObject();
                Row copy = new Row("SDeskAttachment");
                copy.set("ATTACHMENTNAME", name);
                copy.set("ATTACHMENTPATH", relativePath);
                copy.set("ISDELETED", Boolean.FALSE);
                copyDO.addRow(copy);
                DataAccessUtil.getInstance().add(copyDO);
                // The copy's generated ATTACHMENTID is read back from the row after add, so it can
                // be linked and reported.
                Object copyId = copy.get("ATTACHMENTID");
                // Without an entity id, the copy is stored but not linked, and it is still
                // reported in the result.
                if (entityId != null) {
                    DataObject linkDO = DataAccessUtil.getInstance().constructDataObject();
                    Row link = new Row("WorkOrderAttachment");
                    link.set("WORKORDERID", entityId);
                    link.set("ATTACHMENTID", copyId);
                    linkDO.addRow(link);
                    DataAccessUtil.getInstance().add(linkDO);
                }
                copies.put(new JSONObject().put("id", copyId).put("name", name));
            } catch (Exception e) {
                // If the failure comes after the file copy or the row add, those stay in place but
                // do not appear in the result.
                logger.log(Level.SEVERE, "Attachment " + attachmentId + " could not be copied to " + fieldName + " of " + entityId, e);
            }
        }
        response.setData(copies);
        return new APIResult(response);
    }
}
