/*
 * Serves archived-request storage. It maps a conversation id to its description folder through
 * AttachmentUtil, and it builds the SQL text that fills NotificationDeletionTemp with ids. One
 * lazily made instance is shared.
 */
package com.adventnet.servicedesk.archive.util;

import java.util.ArrayList;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;

/**
 * Archived request data: the folders of archived conversations and the queue of old
 * conversations to delete (NotificationDeletionTemp).
 */
public class SDArchiveUtil {

    private static SDArchiveUtil archiveUtil = null;

    public static synchronized SDArchiveUtil getInstance() {
        if (archiveUtil == null) {
            archiveUtil = new SDArchiveUtil();
        }
        return archiveUtil;
    }

    /**
     * Folder of an archived conversation's description file.
     */
    public String getDescFolder(Long conversationId) {
        return AttachmentUtil.getInstance().getFolderNameForID(conversationId);
    }

    /**
     * The statement that queues the conversations for deletion. The ids are numbers (Long), so
     * only digits go into the statement.
     */
    public String queryBuilder(ArrayList<Long> notificationIds) {
        StringBuilder query = new StringBuilder("INSERT INTO NotificationDeletionTemp (NOTIFICATIONID) VALUES ");
        boolean first = true;
        // Null ids are skipped, and the first flag puts commas only between values; e.g. 5, null,
        // 7 gives VALUES (5), (7).
        for (Long id : notificationIds) {
            if (id == null) {
                continue;
            }
            if (!first) {
                query.append(", ");
            }
            // longValue() writes the bare number, so no quoting is needed.
            query.append('(').append(id.longValue()).append(')');
            first = false;
        }
        return query.toString();
    }
}
