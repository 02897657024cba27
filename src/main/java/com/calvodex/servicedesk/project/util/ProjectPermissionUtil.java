/*
 * Answers project access questions for the current user, or a given one, through ServiceDeskUtil
 * role checks, adding a membership query for project-specific actions. canUserAddOrEditProject
 * picks the role from whether an id is given and hands off to isUserPermittedTo.
 */
package com.calvodex.servicedesk.project.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Who may see and change projects: the Projects module must be licensed; then administrators
 * may do everything, other users what their roles (named by the action, e.g. AddProject,
 * ViewProject) allow, and on a given project only as its active members (ProjectMembers).
 */
public class ProjectPermissionUtil {
    private static Logger logger = Logger.getLogger(ProjectPermissionUtil.class.getName());

    private static ProjectPermissionUtil util = new ProjectPermissionUtil();

    private ProjectPermissionUtil() {
    }

    public static ProjectPermissionUtil getInstance() {
        return util;
    }

    public boolean isUserAllowedToViewProjectsTab() {
        return isUserAllowedToViewProjectsTab(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Needs a user id, the Projects module on, and the SDAdmin or ViewProject role; project
     * membership is not checked here.
     */
    public boolean isUserAllowedToViewProjectsTab(Long userId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return userId != null && sdUtil.isModuleEnabled("Projects") && (sdUtil.isUserContainsRole("SDAdmin", userId) || sdUtil.isUserContainsRole("ViewProject", userId));
    }

    /** May the current user perform the action (on the project, when one is given)? */
    public Boolean isUserPermittedTo(String action, Object projectId, Object taskId, Object milestoneId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (userId == null || !sdUtil.isModuleEnabled("Projects")) {
            return Boolean.FALSE;
        }
        // Administrators pass before the role and membership checks, so they may act on projects
        // they are not members of.
        if (sdUtil.isUserContainsRole("SDAdmin", userId)) {
            return Boolean.TRUE;
        }
        if (!sdUtil.isUserContainsRole(action, userId)) {
            return Boolean.FALSE;
        }
        // Without a project id the role is enough. The id is parsed through its string form, so a
        // Long, an Integer or a numeric string all work, and a non-numeric one throws
        // NumberFormatException.
        return projectId == null || isMember(Long.valueOf(projectId.toString()), userId);
    }

    private boolean isMember(Long projectId, Long userId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, 0)
                    .and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 0))
                    .and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), true, 0));
            // Any matching active row grants access; a read failure is logged and denies.
            return !DataAccessUtil.getInstance().get("ProjectMembers", crit).isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Members of project " + projectId + " could not be read", e);
            return false;
        }
    }

    /** May the current user add a project (no id) or change the project? */
    public Boolean canUserAddOrEditProject(Long projectId) {
        return projectId == null ? isUserPermittedTo("AddProject", null, null, null) : isUserPermittedTo("EditProject", projectId, null, null);
    }
}
