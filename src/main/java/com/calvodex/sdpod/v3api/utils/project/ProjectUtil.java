/*
 * Decides whether a reacting user's profile picture may be shown by checking the caller's user
 * type and looking up an active ProjectMembers row for that user and project.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Projects and their members (ProjectMembers: PROJECTID, USERID, ISACTIVE).
 */
public class ProjectUtil {

    private static ProjectUtil instance = null;

    private ProjectUtil() {
    }

    public static synchronized ProjectUtil getInstance() {
        if (instance == null) {
            instance = new ProjectUtil();
        }
        return instance;
    }

    /**
     * The profile picture of a user who reacted on a project, milestone or task may be shown
     * only when that user is an active member of the project, and only to technicians.
     */
    public boolean validateProfilePicURLForReactedBy(String userType, Long reactedUserId, Long milestoneId, Long projectId, Long taskId, String entityName) throws Exception {
        // Returns false before any query for a user type other than Technician (compared ignoring
        // case), or for a null user or project.
        if (!"Technician".equalsIgnoreCase(userType) || reactedUserId == null || projectId == null) {
            return false;
        }
        Criteria memberCriteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, 0)
                .and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), reactedUserId, 0))
                .and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), Boolean.TRUE, 0));
        DataObject memberDO = DataAccessUtil.getInstance().get("ProjectMembers", memberCriteria);
        // Any matching row, even a duplicate, gives true; no row gives false.
        return memberDO.containsTable("ProjectMembers");
    }
}
