/*
 * Answers whether the user of the current v3 call may see or change a request. Visibility checks
 * run through validateAndGetWorkorderDO. It loads the request through ConversationUtil, drops
 * trashed requests unless asked to include them, lets the system user through and otherwise defers
 * to WorkOrderUtil.checkUserAccessPersmission. The update check defers to HdServiceDeskUtil
 * instead. Visibility answers come back as a boolean or null, while refused updates and refused
 * field-choice lookups are thrown as SDPAPIException with code 4002. getMinimalWorkOrderDO stands
 * apart and reads the rows with its own query.
 */
package com.calvodex.servicedesk.workorder.util;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.ConversationUtil;

/**
 * Whether the user of the current v3 call may see or change a request. A request that is in the
 * trash has WorkOrder.ISPARENT false.
 */
public class WorkOrderAuthorizationUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAuthorizationUtil.class.getName());

    /** Fields whose choices (allowed values) only technicians may look up. */
    private static final List<String> TECHNICIAN_ONLY_FIELDS = Arrays.asList("technician", "group", "level", "mode", "editor", "sla", "status_change_comments");

    private static WorkOrderAuthorizationUtil workOrderAuthorizationUtil = null;

    private WorkOrderAuthorizationUtil() {
    }

    public static synchronized WorkOrderAuthorizationUtil getInstance() {
        if (workOrderAuthorizationUtil == null) {
            workOrderAuthorizationUtil = new WorkOrderAuthorizationUtil();
        }
        return workOrderAuthorizationUtil;
    }

    /**
     * The request's WorkOrder, WorkOrderStates and WorkOrder_Queue rows; throws "NO WORKORDER WITH
     * ID ..." when there is no such request.
     */
    public DataObject getMinimalWorkOrderDO(Long woId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Left joins keep a request that has no states or queue row; those tables are then absent
        // from the result.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        DataObject woDO = DataAccessUtil.getInstance().get(query);
        // An absent WorkOrder table means no row matched the id.
        if (!woDO.containsTable("WorkOrder")) {
            throw new Exception("NO WORKORDER WITH ID " + woId + " EXISTS");
        }
        return woDO;
    }

    private boolean isTrashed(DataObject woDO) {
        // Only an explicit false marks the trash; a null ISPARENT counts as not trashed.
        return Boolean.FALSE.equals(woDO.getFirstValue("WorkOrder", "ISPARENT"));
    }

    /**
     * True when the current user may see the request; a request in the trash only with
     * checkTrash (the trash is looked in too).
     */
    public boolean authorizeWorkOrder(Long woId, Object checkTrash) throws Exception {
        // checkTrash goes through String.valueOf and parseBoolean, so Boolean.TRUE or "true" in
        // any case include the trash, while null or any other value leave it out.
        return validateAndGetWorkorderDO(woId, Boolean.parseBoolean(String.valueOf(checkTrash))) != null;
    }

    /**
     * The request (its WorkOrder rows) when the current user may see it, else null; without
     * checkTrash a request in the trash gives null. A request that does not exist gives null too.
     */
    public DataObject validateAndGetWorkorderDO(Long woId, boolean checkTrash) throws Exception {
        if (woId == null) {
            return null;
        }
        DataObject woDO;
        // Any failure of the lookup is taken as not found and logged at FINE, so callers see no
        // access rather than an error.
        try {
            woDO = ConversationUtil.getInstance().getWorkOrderPersonality(woId, null);
        } catch (Exception e) {
            logger.log(Level.FINE, "Request " + woId + " not found", e);
            return null;
        }
        // The trash check comes before the user check, so without checkTrash a trashed request is
        // hidden even from the system user.
        if (!checkTrash && isTrashed(woDO)) {
            return null;
        }
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        // The system user is let through without a permission check, and a null user id still goes
        // on to checkUserAccessPersmission.
        if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            return woDO;
        }
        return WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO, userId) ? woDO : null;
    }

    /**
     * Refuses (4002) an update of the request that the current user may not make: technicians
     * need ModifyRequests, requesters may change only their own pending requests.
     */
    public void checkAuthorizationForUpdate(EntityBeanObject bean, APIRequest apiRequest, DataObject personalityDO) throws Exception {
        // The record id comes from the call, else from the bean, else stays null.
        Long woId = apiRequest.entityId != null ? apiRequest.entityId : (bean != null ? bean.getId() : null);
        if (apiRequest.userId != null && apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            return;
        }
        String userType = ServiceDeskUtil.getInstance().getUserType(apiRequest.userId);
        Long allowed = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, userType, personalityDO, false);
        // Only a result of exactly 1 allows the update; null, 0 or any other value is refused.
        if (!Long.valueOf(1L).equals(allowed)) {
            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
        }
    }

    /**
     * Whether the field metadata of requests may be read: by technicians and requesters alike;
     * for an existing request only by those who may see it.
     */
    public boolean authorizeRequestMetaInfo(APIRequest apiRequest, AuthInfo authInfo) throws Exception {
        if (apiRequest.entityId != null) {
            // The trash is not looked in, so the metadata of a trashed request is refused.
            return authorizeWorkOrder(apiRequest.entityId, Boolean.FALSE);
        }
        // Without a record, any call that carries a user id may read the metadata.
        return apiRequest.userId != null;
    }

    /**
     * Refuses (4002) a lookup of the choices of a request field that the user may not make: on a
     * request the user cannot see, or of a technician-only field by a requester.
     */
    public void authorizeAllowedValues(String fieldName, String operationKey, APIRequest apiRequest, Long woId, Object userType, Boolean authorizeCRUDOp) throws Exception {
        // The visibility check comes first, so on a hidden request even a technician-only field is
        // refused, with the get message.
        if (woId != null && !authorizeWorkOrder(woId, Boolean.FALSE)) {
            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
        }
        // String.valueOf turns a null user type into "null", which is not Requester, so the field
        // check is skipped.
        if ("Requester".equalsIgnoreCase(String.valueOf(userType)) && TECHNICIAN_ONLY_FIELDS.contains(fieldName)) {
            throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
        }
    }

    /**
     * Refuses (4002) the lookup of the choices of several fields of a request the user cannot
     * see.
     */
    public void authorizeAllowedValuesForFields(APIRequest apiRequest, Long woId, EntityOperation operation) throws Exception {
        // Unlike authorizeAllowedValues, no field is checked against the technician-only list
        // here.
        if (woId != null && !authorizeWorkOrder(woId, Boolean.FALSE)) {
            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
        }
    }
}
