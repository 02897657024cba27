/*
 * Answers questions about archived requests from their Arc_WorkOrder row: whether the current user
 * may open one, and which archived request it sits under as a child or a merge. Every method reads
 * the row through getArchivedRow. That method turns a missing row, a missing table or a read error
 * into null, so callers see denial or null rather than an exception.
 */
package com.adventnet.servicedesk.archive.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Archived requests (Arc_WorkOrder: WORKORDERID, REQUESTERID, OBOID, PARENTID, MERGEDWITHID).
 */
public class SDArchiveWOUtil {

    private static Logger logger = Logger.getLogger(SDArchiveWOUtil.class.getName());

    private static SDArchiveWOUtil archiveWOUtil = null;

    public static synchronized SDArchiveWOUtil getInstance() {
        if (archiveWOUtil == null) {
            archiveWOUtil = new SDArchiveWOUtil();
        }
        return archiveWOUtil;
    }

    /**
     * Looks the row up by WORKORDERID and takes the first one; errors are logged, not thrown.
     */
    private Row getArchivedRow(Long workOrderId) {
        try {
            DataObject archiveDO = DataAccessUtil.getInstance().get("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), workOrderId, 0));
            return archiveDO == null || !archiveDO.containsTable("Arc_WorkOrder") ? null : archiveDO.getFirstRow("Arc_WorkOrder");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading archived request " + workOrderId, e);
            return null;
        }
    }

    /**
     * Technicians see archived requests; a requester those he raised or that were raised on
     * his behalf.
     */
    public Boolean checkUserAccessPersmission(Long workOrderId) {
        Row row = getArchivedRow(workOrderId);
        // An unknown or unreadable request is denied even to technicians, because the row check
        // comes before the role check.
        if (row == null) {
            return Boolean.FALSE;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (sdUtil.isTechnicianCheck(userId)) {
            return Boolean.TRUE;
        }
        // A null user id never matches; otherwise the user must be the requester or the OBOID.
        return userId != null && (userId.equals(row.get("REQUESTERID")) || userId.equals(row.get("OBOID")));
    }

    public Long getParentArchivedRequest(Long workOrderId) {
        Row row = getArchivedRow(workOrderId);
        // Returns null when the row or its PARENTID is missing. The stored value is read through
        // its text, so any numeric type becomes a Long.
        return row == null || row.get("PARENTID") == null ? null : Long.valueOf(row.get("PARENTID").toString());
    }

    public Long getMergedArchivedRequest(Long workOrderId) {
        Row row = getArchivedRow(workOrderId);
        return row == null || row.get("MERGEDWITHID") == null ? null : Long.valueOf(row.get("MERGEDWITHID").toString());
    }
}
