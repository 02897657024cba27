/*
 * Maintains the RequestDependency links and keeps the WorkOrder.HASDEPENDENCY flag in step with
 * them. Reads collect the DEPENDSONID values of a request. Pending checks look up each one's
 * STATUSID in WorkOrderStates and ask HdServiceDeskUtil whether that status is pending.
 * assoDependentRequests inserts new links and then sets the flag on the successors.
 * deleteRequestInDependencyGroup deletes every link that names a request, then clears the flag on
 * it and on former dependents left with no links; every public method logs and swallows errors.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Requests that depend on other requests (RequestDependency: WORKORDERID depends on
 * DEPENDSONID); a request with dependencies has WorkOrder.HASDEPENDENCY set.
 */
public class RequestDependencyUtil {

    private static Logger logger = Logger.getLogger(RequestDependencyUtil.class.getName());

    private static RequestDependencyUtil dependencyUtil = null;

    public static synchronized RequestDependencyUtil getInstance() {
        if (dependencyUtil == null) {
            dependencyUtil = new RequestDependencyUtil();
        }
        return dependencyUtil;
    }

    /**
     * Ids of the requests the request depends on.
     */
    public ArrayList getDependsOnRequestIds(Long workOrderId) {
        ArrayList ids = new ArrayList();
        try {
            // Selects the rows where this request is the WORKORDERID, that is, the requests it
            // waits on.
            DataObject dependencyDO = DataAccessUtil.getInstance().get("RequestDependency", new Criteria(Column.getColumn("RequestDependency", "WORKORDERID"), workOrderId, 0));
            // A null DataObject, or one without the table, yields an empty list rather than an
            // error.
            Iterator rows = dependencyDO == null ? null : dependencyDO.getRows("RequestDependency");
            while (rows != null && rows.hasNext()) {
                ids.add(((Row) rows.next()).get("DEPENDSONID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the dependencies of request " + workOrderId, e);
        }
        return ids;
    }

    /**
     * True when a request the request depends on is still pending.
     */
    public boolean hasPendingDependencyRequests(Long workOrderId) {
        try {
            for (Object dependsOn : getDependsOnRequestIds(workOrderId)) {
                Object statusId = DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOn, 0), "STATUSID");
                // Returns on the first pending dependency, and one with no WorkOrderStates row is
                // skipped. The status goes through toString so that any numeric type converts to
                // Long.
                if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(Long.valueOf(statusId.toString()))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An error partway through reports false, even if some dependencies were already
            // checked.
            logger.log(Level.SEVERE, "Exception while checking the dependencies of request " + workOrderId, e);
        }
        return false;
    }

    /**
     * Of the given requests, those with dependencies, to whether one of them is pending.
     */
    public HashMap getDependencyReqDetails(ArrayList workOrderIds) {
        HashMap details = new HashMap();
        if (workOrderIds == null) {
            return details;
        }
        for (Object id : workOrderIds) {
            // Ids may arrive as any type whose text is a number. A non-numeric one throws
            // NumberFormatException, which is not caught in this method.
            Long workOrderId = Long.valueOf(id.toString());
            // Example: ids [5, 7] where only 7 has links give {7=true} when one of 7's
            // predecessors is pending. 5 is absent from the map, not mapped to false.
            if (!getDependsOnRequestIds(workOrderId).isEmpty()) {
                details.put(workOrderId, hasPendingDependencyRequests(workOrderId));
            }
        }
        return details;
    }

    /**
     * Makes the successor requests depend on the preceding request.
     */
    public Object assoDependentRequests(Long precedingId, Long[] successorIds, Object taskId) {
        if (precedingId == null || successorIds == null) {
            return null;
        }
        try {
            DataObject dependencyDO = DataAccessUtil.getInstance().constructDataObject();
            ArrayList<Long> successors = new ArrayList<Long>();
            for (Long successorId : successorIds) {
                // Skips null ids, a request that would depend on itself, and links that already
                // exist, so repeating the call adds no duplicate rows.
                if (successorId == null || successorId.equals(precedingId) || getDependsOnRequestIds(successorId).contains(precedingId)) {
                    continue;
                }
                Row row = new Row("RequestDependency");
                row.set("WORKORDERID", successorId);
                row.set("DEPENDSONID", precedingId);
                dependencyDO.addRow(row);
                successors.add(successorId);
            }
            // With nothing new to link, neither the insert nor the flag update runs.
            if (successors.isEmpty()) {
                return null;
            }
            // The links are inserted before the flag is set, and an error in either step is only
            // logged by the catch below.
            DataAccessUtil.getInstance().add(dependencyDO);
            // Only the successors get the flag; the preceding request is not marked.
            setHasDependency(successors.toArray(), true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding the dependencies of request " + precedingId, e);
        }
        // Always null, whether or not links were added.
        return null;
    }

    /**
     * Removes the request from every dependency; requests left without dependencies lose the
     * HASDEPENDENCY flag.
     */
    public Object deleteRequestInDependencyGroup(Long workOrderId) {
        try {
            // Dependents are collected before the delete, because afterwards the rows naming them
            // are gone.
            DataObject dependentDO = DataAccessUtil.getInstance().get("RequestDependency", new Criteria(Column.getColumn("RequestDependency", "DEPENDSONID"), workOrderId, 0));
            ArrayList<Object> dependents = new ArrayList<Object>();
            Iterator rows = dependentDO == null ? null : dependentDO.getRows("RequestDependency");
            while (rows != null && rows.hasNext()) {
                dependents.add(((Row) rows.next()).get("WORKORDERID"));
            }
            Criteria criteria = new Criteria(Column.getColumn("RequestDependency", "WORKORDERID"), workOrderId, 0).or(new Criteria(Column.getColumn("RequestDependency", "DEPENDSONID"), workOrderId, 0));
            DataAccessUtil.getInstance().delete(criteria);
            // The request itself always loses the flag, since all of its links were just deleted.
            setHasDependency(new Object[]{workOrderId}, false);
            for (Object dependent : dependents) {
                // A dependent that still waits on other requests keeps its flag.
                if (getDependsOnRequestIds(Long.valueOf(dependent.toString())).isEmpty()) {
                    setHasDependency(new Object[]{dependent}, false);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing request " + workOrderId + " from its dependencies", e);
        }
        return null;
    }

    private void setHasDependency(Object[] workOrderIds, boolean hasDependency) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("WorkOrder");
        query.setUpdateColumn("HASDEPENDENCY", hasDependency);
        // A single UpdateQuery covers all the given ids.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderIds, 8));
        DataAccessUtil.getInstance().update(query);
    }
}
