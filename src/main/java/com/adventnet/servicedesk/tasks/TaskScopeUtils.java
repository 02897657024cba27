/*
 * Decides whether the current user may view or edit the tasks of an entity, and narrows task
 * reports to what the user may see. Every check reads the current user through the ServiceDeskUtil
 * singleton. Viewing a request or work order defers to WorkOrderUtil. The edit and requester
 * checks both call the view check, so a change to it changes them too.
 */
package com.adventnet.servicedesk.tasks;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * Who may see and edit the tasks of an entity: for a request whoever may see the request;
 * tasks of other entities are for technicians.
 */
public class TaskScopeUtils {

    private static Logger logger = Logger.getLogger(TaskScopeUtils.class.getName());

    private static TaskScopeUtils taskScopeUtils = null;

    /**
     * Created on the first call; synchronized so that threads racing that call still share one
     * instance.
     */
    public static synchronized TaskScopeUtils getInstance() {
        if (taskScopeUtils == null) {
            taskScopeUtils = new TaskScopeUtils();
        }
        return taskScopeUtils;
    }

    public boolean userAllowedToViewEntity(String entity, Long entityId, boolean applyClosedRequestScope) {
        return userAllowedToViewEntity(entity, entityId, applyClosedRequestScope, false);
    }

    public boolean userAllowedToViewEntity(String entity, Long entityId, boolean applyClosedRequestScope, boolean isPublic) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // With no entity id there is no record to check, so the answer is only whether the user is
        // a technician.
        if (entityId == null) {
            return sdUtil.isTechnician();
        }
        // Both names are matched ignoring case, so "Request" and "WORKORDER" also take this path.
        if ("request".equalsIgnoreCase(entity) || "WorkOrder".equalsIgnoreCase(entity)) {
            try {
                return WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while checking access to request " + entityId, e);
                return false;
            }
        }
        // Any other entity name, an unknown one included, is open to technicians alone.
        return sdUtil.isTechnician();
    }

    /**
     * Technicians who may see the entity and hold ModifyRequests may edit it.
     */
    public boolean userAllowedToEditEntity(String entity, Long entityId, boolean applyClosedRequestScope, boolean isAttachment) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // All three must hold, and && stops at the first false, so a requester never reaches the
        // view check; SDAdmin is accepted in place of ModifyRequests.
        return sdUtil.isTechnician() && userAllowedToViewEntity(entity, entityId, applyClosedRequestScope) && (sdUtil.isUserContainsRole("ModifyRequests") || sdUtil.isUserContainsRole("SDAdmin"));
    }

    /**
     * Attachments of tasks are for technicians.
     */
    public boolean USerAllowedToViewAttachment(Long technicianId, Long entityId) {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(technicianId);
    }

    /**
     * Requesters see the tasks of requests they may see when tasks are shown to requesters
     * (GlobalConfig RequesterFeatures/ShowTasks).
     */
    public boolean canRequesterViewTasks(Long workOrderId) {
        // The config flag is read first, so with the feature off no access check runs.
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ShowTasks") && userAllowedToViewEntity("request", workOrderId, false);
    }

    /**
     * Reports of tasks show a technician the tasks he owns, an SDAdmin all; null for all.
     */
    public Criteria getCriteriaForModuleReports(String baseTable, String module) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (sdUtil.isUserContainsRole("SDAdmin")) {
            return null;
        }
        // Every other user sees only rows of baseTable whose OWNERID equals his own user id,
        // whatever other roles he holds.
        return new Criteria(Column.getColumn(baseTable, "OWNERID"), sdUtil.getUserId(), 0);
    }
}
