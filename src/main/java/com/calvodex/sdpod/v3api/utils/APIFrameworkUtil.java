/*
 * Small helpers for the v3 API framework. It covers HTML escaping, building AuthInfo for custom
 * operations, resolving an API path to its NavigationInfo, fetching a record's partial data and
 * checking entity handlers. Each static method stands alone and shares no state; most delegate to
 * EntityLocator or WorkflowSDPODAPIUtil and adapt the result.
 */
package com.calvodex.sdpod.v3api.utils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Helpers of the v3 API framework used by the request code.
 */
public class APIFrameworkUtil {

    /**
     * The text with the HTML special characters escaped; null stays null.
     */
    public static String encodeHTML(String text) {
        // escapeHtml4 turns, for example, <b>&</b> into &lt;b&gt;&amp;&lt;/b&gt;.
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }

    /**
     * Authorization details of a convenience operation of the entity, for the handler's
     * isAuthorized.
     */
    public static AuthInfo getAuthInfoForCustomOperation(Object entity, Object operation, Object parentInfo, Object operationName, boolean isGetList) {
        // The parameters are typed Object but cast here, so passing anything other than an Entity,
        // EntityOperation or NavigationInfo (or null) throws ClassCastException.
        AuthInfo info = new AuthInfo();
        info.originalEntity = (Entity) entity;
        info.originalEntityOperation = (EntityOperation) operation;
        info.parentInfo = (NavigationInfo) parentInfo;
        // Any object is accepted as the operation name and turned into text with toString.
        info.operationName = operationName != null ? operationName.toString() : null;
        info.isGetList = isGetList;
        return info;
    }

    /**
     * The navigation of an API path below /api/v3, e.g. "/requests/5/notes".
     */
    public static NavigationInfo getNavigationInfo(String path) {
        URIParseResult parseResult = EntityLocator.getURIParseResult(path);
        // An unparsable path gives null rather than an exception, so callers must check the
        // result.
        return parseResult != null ? parseResult.navigationInfo : null;
    }

    /**
     * The short form of the record (id, name...) as a bean of the entity.
     */
    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws SDPAPIException {
        JSONObject partialData = WorkflowSDPODAPIUtil.getRefEntityPartialData(entity, id);
        // An unknown id is reported as a validation error (code 4001) instead of returning null.
        if (partialData == null) {
            throw new SDPAPIException("api.validation.invalid.id", 4001);
        }
        // Data that is already a bean is returned as it is; plain JSON is wrapped as a bean of the
        // entity.
        return partialData instanceof EntityBeanObject ? partialData : EntityBeanObject.getNewBeanObject(entity, partialData);
    }

    /**
     * True when the records of the entity are served from the cache of its handler.
     */
    public static boolean isEntityDataCached(Entity entity) {
        Object handler = EntityLocator.getEntityHandler(entity);
        // Only the type of the handler decides; an entity with no handler gives false.
        return handler instanceof CachedEntityHandler;
    }

    /**
     * Checks that the ids named in the URL are records of the entity; 4007 when one is not.
     */
    public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
        APIHandler handler = EntityLocator.getEntityHandler(entity);
        // An entity whose handler is not a DefaultEntityHandler always fails with 4007, even when
        // the ids would be valid.
        if (!(handler instanceof DefaultEntityHandler) || !((DefaultEntityHandler) handler).isValidEntity(ids)) {
            throw new SDPAPIException("api.validation.invalid.url", 4007);
        }
    }
}
