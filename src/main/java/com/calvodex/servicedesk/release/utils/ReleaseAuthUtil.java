/*
 * Decides release permissions from the module licence, the current user's roles and the owner
 * columns of the release's ReleaseDetails row, through one shared instance.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Who may see and change releases.
 */
public class ReleaseAuthUtil {

    private static ReleaseAuthUtil util = new ReleaseAuthUtil();

    private ReleaseAuthUtil() {
    }

    public static ReleaseAuthUtil getInstance() {
        return util;
    }

    /** The release module is licensed and the user may view releases. */
    public Boolean canAccessReleaseTab() {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE) && sdUtil.isUserContainsRole("ViewReleases");
    }

    /**
     * The user may change the release: an administrator, or its owner or initiator. With
     * includeTrashCriteria, a release in the trash may not be changed.
     */
    public Boolean canEditRelease(Long releaseId, Long userId, boolean includeTrashCriteria) throws Exception {
        // The module and role check runs first, so users without release access get false without
        // a database read.
        if (!canAccessReleaseTab()) {
            return Boolean.FALSE;
        }
        DataObject dobj = DataAccessUtil.getInstance().get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, 0));
        // A release id with no row gives false rather than an error.
        if (!dobj.containsTable("ReleaseDetails")) {
            return Boolean.FALSE;
        }
        Row row = dobj.getFirstRow("ReleaseDetails");
        // With includeTrashCriteria false, a trashed release is judged like a live one.
        if (includeTrashCriteria && row.get("DELETEDTIME") != null) {
            return Boolean.FALSE;
        }
        // Example: user 7 without SDAdmin may edit a release whose TECHNICIANID is 7 even when
        // INITIATORID is someone else; either owner column is enough.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) || userId.equals(row.get("TECHNICIANID")) || userId.equals(row.get("INITIATORID"));
    }
}
