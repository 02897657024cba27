/*
 * Reads association data between records of two modules. getAssociationData fetches the associated
 * records through the internal list API. getModuleRelationshipBean resolves the two ends of an
 * association module from its ModuleRelationship row. isAssociationRequest checks whether an API
 * request's entity, or the parent it is reached through, is an association module. All module
 * details come from SDModuleUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * Associations between records of two modules (e.g. a request and its child requests). An
 * association is a module of entity type "Association"; its two ends are named in the
 * ModuleRelationship table (MODULEID, SOURCE_MODULEID, DESTINATION_MODULEID).
 */
public class AssociationUtil {

    /**
     * Lazily created singleton shared by all callers.
     */
    private static AssociationUtil instance = null;

    private AssociationUtil() {
    }

    public static synchronized AssociationUtil getInstance() {
        if (instance == null) {
            instance = new AssociationUtil();
        }
        return instance;
    }

    /**
     * The records associated with the record through the association, as the association's list
     * API gives them: {"<association>": [{"destination": {...}}, ...]}; an empty list when there
     * are none.
     */
    public JSONObject getAssociationData(Object entity, Long entityId, String association) throws Exception {
        String path = ((Entity) entity).getPath();
        // A leading slash is added when the entity path lacks one. With path "requests", id 5 and
        // association "links", the call path becomes "/requests/5/links".
        path = (path.startsWith("/") ? path : "/" + path) + "/" + entityId + "/" + association;
        // Authorization is skipped for this internal list call, so the result does not depend on
        // the current user's permissions.
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(path).setSkipAuthorization(true).buildAndInvoke();
        // A failed call is not thrown but treated as no data.
        JSONObject data = result.isAPICallSuccessfull() ? result.getResultJSON() : new JSONObject();
        // The association key is always present in the result, as an empty array when there is
        // nothing, so callers can read it without a null check.
        if (data.optJSONArray(association) == null) {
            data.put(association, new JSONArray());
        }
        return data;
    }

    /**
     * The two ends of the association module.
     */
    public ModuleRelationship getModuleRelationshipBean(Object moduleId) throws Exception {
        DataObject relationDO = DataAccessUtil.getInstance().get("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "MODULEID"), moduleId, 0));
        if (!relationDO.containsTable("ModuleRelationship")) {
            // A module without a ModuleRelationship row gives null instead of a bean.
            return null;
        }
        SDModule source = SDModuleUtil.getModuleDetails(relationDO.getFirstValue("ModuleRelationship", "SOURCE_MODULEID"));
        SDModule destination = SDModuleUtil.getModuleDetails(relationDO.getFirstValue("ModuleRelationship", "DESTINATION_MODULEID"));
        // An end whose module cannot be found is kept as null, so the bean can hold one or two
        // null names.
        return new ModuleRelationship(source != null ? source.getDisplayValue() : null, destination != null ? destination.getDisplayValue() : null);
    }

    /**
     * True when the request is made on an association, i.e. its entity or the entity it is
     * reached through is an association module.
     */
    public boolean isAssociationRequest(APIRequest apiRequest) {
        // A null request is never an association request.
        if (apiRequest == null) {
            return false;
        }
        if (apiRequest.entity != null && isAssociation(apiRequest.entity.getName())) {
            return true;
        }
        // Checked only when the entity itself is not an association, e.g. a request reached below
        // an association's path.
        return apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && isAssociation(apiRequest.navigationInfo.getParentEntity().getName());
    }

    private boolean isAssociation(String entityName) {
        SDModule module = SDModuleUtil.getModuleDetails(entityName);
        // An unknown module name counts as not an association.
        return module != null && "Association".equals(module.getModuleEntityType());
    }
}
