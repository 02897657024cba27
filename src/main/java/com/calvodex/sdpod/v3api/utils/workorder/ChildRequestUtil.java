/*
 * Blocks a merge when a request being merged into another has child requests, reading each
 * request's associate_child_requests through AssociationUtil.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.ArrayList;

import org.json.JSONArray;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;

/**
 * Child requests: requests associated with a parent request (association
 * "associate_child_requests").
 */
public class ChildRequestUtil {

    private static ChildRequestUtil instance = null;

    private ChildRequestUtil() {
    }

    public static synchronized ChildRequestUtil getInstance() {
        if (instance == null) {
            instance = new ChildRequestUtil();
        }
        return instance;
    }

    /**
     * Requests that have child requests cannot be merged into another request: their children
     * would lose their parent. 4001 names the first such request.
     */
    public void validateAssociationForMerge(ArrayList woIds, Long parentMergeId) throws Exception {
        // A null list allows the merge without checks.
        if (woIds == null) {
            return;
        }
        Entity requestEntity = Entity.getByName("request");
        for (Object id : woIds) {
            // Elements may be of any type whose text is a number, such as Long or String; other
            // text throws NumberFormatException.
            Long woId = Long.valueOf(id.toString());
            // The merge target itself may keep its children, so it is skipped.
            if (woId.equals(parentMergeId)) {
                continue;
            }
            JSONArray children = AssociationUtil.getInstance().getAssociationData(requestEntity, woId, "associate_child_requests").optJSONArray("associate_child_requests");
            // The first request with children ends the loop by throwing; later requests are not
            // checked.
            if (children != null && !children.isEmpty()) {
                throw new SDPAPIException("sdp.api.request.merge.has.child.requests", new Object[]{woId}, 4001, "id");
            }
        }
    }
}
