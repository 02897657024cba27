package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/**
 * Internal v3 API calls and small helpers around them. Every invoke method builds the path the
 * API servlet would see (below /api/v3) and hands the call to the same dispatcher
 * (APIRequest.invokeInternalCall); the returned request holds the response (er, and result on
 * success).
 *
 * Common arguments: the entity name; the record id; the path (with or without a leading "/",
 * the entity's own path when none is given); input data as the servlet receives it (for add and
 * update the record itself, a JSON object or bean); the user the call runs as (the current user
 * when null); skipAuthorization and skipValidation (the request policy); fromClient and trackKeys
 * (the record's keys are the fields the user gave); transient values (a map, or a request's
 * WorkOrderTransientObject) set on the request before it is handled.
 */
public class SDPAPIUtil {

    private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

    private static final String WO_TRANSIENT_KEY = "WORKORDER_TRANSIENT_OBJECT";

    // ------------------------------------------------------------------ paths

    private static Entity entityOf(Object entity) {
        if (entity == null) {
            return null;
        }
        return entity instanceof Entity ? (Entity) entity : Entity.getByName(entity.toString());
    }

    private static String entityPath(Object entity) {
        Entity e = entityOf(entity);
        if (e == null || e.getPath() == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return normalise(e.getPath());
    }

    private static String normalise(String path) {
        String result = "/" + path.trim();
        result = result.replaceAll("/{2,}", "/");
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String lastSegment(String path) {
        int index = path.lastIndexOf('/');
        return index < 0 ? path : path.substring(index + 1);
    }

    private static String withoutLastSegment(String path) {
        int index = path.lastIndexOf('/');
        return index <= 0 ? "" : path.substring(0, index);
    }

    /**
     * The path of a record: the given path (with the record id added unless the path already
     * ends with it) or the entity's path with the id.
     */
    private static String recordPath(Object entity, Object id, Object path) {
        if (path == null || path.toString().trim().isEmpty()) {
            return id == null ? entityPath(entity) : entityPath(entity) + "/" + id;
        }
        String result = path instanceof NavigationInfo ? constructPath((NavigationInfo) path, entityOf(entity), null, id == null ? null : id.toString(), "", false) : normalise(path.toString());
        if (id != null && !lastSegment(result).equals(id.toString()) && !(path instanceof NavigationInfo)) {
            result = result + "/" + id;
        }
        return result;
    }

    /**
     * The path of a convenience operation: the given path (the operation is added unless the path
     * already ends with it or with "_" and it; the record id is put before it when the path ends
     * with the entity's collection) or the record path with the operation.
     */
    private static String operationPath(Object entity, Object id, Object path, String operation) {
        String base;
        if (path instanceof NavigationInfo) {
            base = constructPath((NavigationInfo) path, entityOf(entity), null, id == null ? null : id.toString(), "", false);
        } else if (path == null || path.toString().trim().isEmpty()) {
            base = id == null ? entityPath(entity) : entityPath(entity) + "/" + id;
        } else {
            base = normalise(path.toString());
        }
        if (operation == null || operation.isEmpty()) {
            return base;
        }
        String opSegment = operation;
        String last = lastSegment(base);
        if (last.equals(operation) || last.equals("_" + operation)) {
            opSegment = last;
            base = withoutLastSegment(base);
        }
        if (id != null && path != null && !(path instanceof NavigationInfo) && !lastSegment(base).equals(id.toString())) {
            Entity e = entityOf(entity);
            if (e != null && e.getPath() != null && lastSegment(base).equals(lastSegment(normalise(e.getPath())))) {
                base = base + "/" + id;
            }
        }
        return base + "/" + opSegment;
    }

    /**
     * The path that a navigation (parent records) and a record below it make, e.g. the navigation
     * of a request with the template field and id 5 gives "/requests/template/5". The child
     * segment is the navigation's field name or else the entity's path; the operation is added
     * when given.
     */
    public static String constructPath(NavigationInfo navigationInfo, Object entity, Object field, String id, String operation, boolean isList) {
        StringBuilder path = new StringBuilder();
        if (navigationInfo != null) {
            path.append(parentPath(navigationInfo));
        }
        String child = null;
        if (field instanceof Field) {
            child = ((Field) field).getName();
        } else if (field != null) {
            child = field.toString();
        } else if (navigationInfo != null && navigationInfo.getRefField() != null) {
            child = navigationInfo.getRefField().getName();
        }
        if (child == null && entity != null) {
            child = lastSegment(entityPath(entity));
        }
        if (child != null) {
            path.append('/').append(child);
        }
        if (id != null && !id.isEmpty() && !isList) {
            path.append('/').append(id);
        }
        if (operation != null && !operation.isEmpty()) {
            path.append('/').append(operation);
        }
        return normalise(path.toString());
    }

    private static String parentPath(NavigationInfo info) {
        StringBuilder path = new StringBuilder();
        if (info.getGrandParentInfo() != null) {
            NavigationInfo grand = info.getGrandParentInfo();
            path.append(parentPath(grand));
            if (grand.getRefField() != null) {
                path.append('/').append(grand.getRefField().getName());
            }
        }
        if (info.getParentEntity() != null) {
            if (info.getGrandParentInfo() == null || info.getGrandParentInfo().getRefField() == null) {
                path.append(entityPath(info.getParentEntity()));
            }
            if (info.getParentId() != null) {
                path.append('/').append(info.getParentId());
            }
        }
        return path.toString();
    }

    /**
     * The navigation (parent records) that a path names, as the API servlet works it out.
     */
    public static NavigationInfo getNavigationInfo(String path) throws Exception {
        return APIFrameworkUtil.getNavigationInfo(path);
    }

    // ------------------------------------------------------------------ dispatch

    private static Map<String, Object> transientValues(Object transientObj) {
        Map<String, Object> values = new HashMap<String, Object>();
        if (transientObj instanceof Map) {
            for (Object entry : ((Map) transientObj).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                values.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (transientObj instanceof WorkOrderTransientObject) {
            values.put(WO_TRANSIENT_KEY, transientObj);
        }
        return values;
    }

    private static boolean flag(Object value) {
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private static Long userOf(Object userId) {
        if (userId != null) {
            return Long.valueOf(userId.toString());
        }
        Long current = (Long) getCurrentUser();
        return current != null ? current : ServiceDeskUtil.getInstance().getSystemUser();
    }

    private static EntityBeanObject beanOf(Object entity, Object input) {
        if (input == null) {
            return null;
        }
        if (input instanceof EntityBeanObject) {
            return (EntityBeanObject) input;
        }
        JSONObject json = input instanceof JSONObject ? (JSONObject) input : new JSONObject(input.toString());
        return EntityBeanObject.getNewBeanObject(entityOf(entity), json);
    }

    private static JSONObject jsonOf(Object input) {
        if (input == null) {
            return null;
        }
        return input instanceof JSONObject ? (JSONObject) input : new JSONObject(input.toString());
    }

    private static APIRequest dispatch(String path, EntityOperation operation, JSONObject inputData, EntityBeanObject bean, Long[] ids, Object userId,
            Object skipAuthorization, Object skipValidation, Object fromClient, Object trackKeys, Object transientObj) throws Exception {
        return dispatch(path, operation, inputData, bean, ids, userId, skipAuthorization, skipValidation, fromClient, trackKeys, transientObj, null);
    }

    private static APIRequest dispatch(String path, EntityOperation operation, JSONObject inputData, EntityBeanObject bean, Long[] ids, Object userId,
            Object skipAuthorization, Object skipValidation, Object fromClient, Object trackKeys, Object transientObj, Object convenienceParam) throws Exception {
        logger.log(Level.FINE, "Internal API call {0} {1}", new Object[]{operation, path});
        return APIRequest.invokeInternalCall(path, operation, inputData, bean, ids, userOf(userId), flag(skipAuthorization), flag(skipValidation), flag(fromClient), flag(trackKeys), transientValues(transientObj),
                convenienceParam == null ? null : convenienceParam.toString());
    }

    private static EntityOperation operationOf(Object operation) {
        if (operation == null) {
            return EntityOperation.GET;
        }
        return operation instanceof EntityOperation ? (EntityOperation) operation : EntityOperation.valueOf(operation.toString().toUpperCase());
    }

    /**
     * A call on one record or list: (entity, id, operation, input, navigation or path,
     * convenience operation, its parameter, skipValidation, skipAuthorization, fromClient, user,
     * trackKeys, transient values, bulk). For add and update the input is the record; otherwise it
     * is the input data.
     */
    public static APIRequest invokeAPICall(Object entity, Object id, Object operation, Object input, Object navigation, Object convenienceOperation, Object convenienceParam,
            Object skipValidation, Object skipAuthorization, Object fromClient, Object userId, Object trackKeys, Object transientObj, boolean isBulk) throws Exception {
        EntityOperation op = operationOf(operation);
        String opName = convenienceOperation == null ? null : convenienceOperation.toString();
        String path;
        if (opName != null && !opName.isEmpty()) {
            path = operationPath(entity, id, navigation, opName);
        } else if (navigation instanceof NavigationInfo) {
            path = constructPath((NavigationInfo) navigation, entityOf(entity), null, id == null ? null : id.toString(), "", false);
        } else {
            path = recordPath(entity, id, navigation);
        }
        boolean isRecordInput = (op == EntityOperation.ADD || op == EntityOperation.UPDATE) && (opName == null || opName.isEmpty());
        return dispatch(path, op, isRecordInput ? null : jsonOf(input), isRecordInput ? beanOf(entity, input) : null, null, userId,
                skipAuthorization, skipValidation, fromClient, trackKeys, transientObj, convenienceParam);
    }

    /**
     * (entity, id, operation, input, navigation, skipAuthorization, transient values) as the
     * current user.
     */
    public static APIRequest invokeAPICall(String entity, Long id, Object operation, Object input, Object navigation, boolean skipAuthorization, Object transientObj) throws Exception {
        return invokeAPICall(entity, id, operation, input, navigation, null, null, Boolean.FALSE, skipAuthorization, Boolean.FALSE, null, Boolean.FALSE, transientObj, false);
    }

    /**
     * (entity, id, operation, input, navigation, convenience operation, skipAuthorization, user,
     * skipValidation, transient values).
     */
    public static APIRequest invokeAPICall(String entity, Object id, Object operation, Object input, Object navigation, Object convenienceOperation, Object skipAuthorization,
            Object userId, Object skipValidation, Object transientObj) throws Exception {
        return invokeAPICall(entity, id, operation, input, navigation, convenienceOperation, null, skipValidation, skipAuthorization, Boolean.FALSE, userId, Boolean.FALSE, transientObj, false);
    }

    /**
     * Adds a record: (entity, path, record, user, skipAuthorization, skipValidation, fromClient,
     * trackKeys, transient values, -, -).
     */
    public static APIRequest invokeAddAPI(String entity, String path, JSONObject record, Object userId, boolean skipAuthorization, boolean skipValidation, boolean fromClient,
            boolean trackKeys, Object transientObj, boolean unused1, boolean unused2) throws Exception {
        return dispatch(recordPath(entity, null, path), EntityOperation.ADD, null, beanOf(entity, record), null, userId, skipAuthorization, skipValidation, fromClient, trackKeys, transientObj);
    }

    /**
     * Adds several records at once; the input data names the entity with the array of records.
     */
    public static APIRequest invokeBulkAddAPI(String entity, Object path, JSONArray records, Object userId, boolean skipAuthorization, boolean skipValidation, boolean fromClient,
            boolean trackKeys, Object transientObj, boolean unused1, boolean unused2) throws Exception {
        JSONObject inputData = new JSONObject().put(entity, records == null ? new JSONArray() : records);
        return dispatch(recordPath(entity, null, path), EntityOperation.ADD, inputData, null, null, userId, skipAuthorization, skipValidation, fromClient, trackKeys, transientObj);
    }

    /**
     * Updates a record: (entity, id, path, record, user, skipAuthorization, skipValidation,
     * fromClient, trackKeys, transient values, -, -).
     */
    public static APIRequest invokeUpdateAPI(String entity, Object id, Object path, Object record, Object userId, Object skipAuthorization, Object skipValidation,
            Object fromClient, Object trackKeys, Object transientObj, Object unused1, Object unused2) throws Exception {
        return dispatch(recordPath(entity, id, path), EntityOperation.UPDATE, null, beanOf(entity, record), null, userId, skipAuthorization, skipValidation, fromClient, trackKeys, transientObj);
    }

    /**
     * Reads a record: (entity, id, path, user, skipAuthorization, skipValidation, fromClient,
     * transient values).
     */
    public static APIRequest invokeGetAPI(String entity, Long id, Object path, Object userId, boolean skipAuthorization, boolean skipValidation, boolean fromClient, Object transientObj) throws Exception {
        return dispatch(recordPath(entity, id, path), EntityOperation.GET, null, null, null, userId, skipAuthorization, skipValidation, fromClient, Boolean.FALSE, transientObj);
    }

    /**
     * Deletes a record: (entity, id, path, user, skipAuthorization, skipValidation, fromClient,
     * transient values).
     */
    public static APIRequest invokeDeleteAPI(String entity, Long id, String path, Object userId, boolean skipAuthorization, boolean skipValidation, boolean fromClient, HashMap transientObj) throws Exception {
        return dispatch(recordPath(entity, id, path), EntityOperation.DELETE, null, null, null, userId, skipAuthorization, skipValidation, fromClient, Boolean.FALSE, transientObj);
    }

    /**
     * Deletes several records: (entity, ids, path of their collection, user, skipAuthorization,
     * skipValidation, fromClient, transient values, -).
     */
    public static APIRequest invokeBulkDelete(String entity, Long[] ids, Object path, Object userId, boolean skipAuthorization, boolean skipValidation, boolean fromClient,
            Object transientObj, Boolean unused) throws Exception {
        return dispatch(recordPath(entity, null, path), EntityOperation.DELETE, null, null, ids, userId, skipAuthorization, skipValidation, fromClient, Boolean.FALSE, transientObj);
    }

    /**
     * A convenience operation: (entity, id or ids, path, operation, input data, user, operation
     * name, its parameter, skipAuthorization, skipValidation, fromClient, trackKeys, transient
     * values, -). Callers that put the two flags first give (..., user, skipAuthorization,
     * skipValidation, operation name, its parameter, fromClient, trackKeys, ...); the operation
     * name is the text among them. Several ids make a bulk call; an input array of one object is
     * that object.
     */
    public static APIRequest invokeConvenienceOperation(Object entity, Object id, Object path, Object operation, Object input, Object userId, Object a6,
            Object a7, Object a8, Object a9, Object fromClient, Object trackKeys, Object transientObj, Object unused) throws Exception {
        Object operationName = a6;
        Object skipAuthorization = a8;
        Object skipValidation = a9;
        if (!(a6 instanceof String) && a8 instanceof String) {
            skipAuthorization = a6;
            skipValidation = a7;
            operationName = a8;
        }
        Long[] ids = null;
        Object recordId = id;
        if (id instanceof Long[]) {
            ids = (Long[]) id;
            recordId = ids.length == 1 ? ids[0] : null;
            if (ids.length == 1) {
                ids = null;
            }
        }
        JSONObject inputData;
        if (input instanceof JSONArray) {
            JSONArray array = (JSONArray) input;
            inputData = array.length() == 1 && array.optJSONObject(0) != null ? array.getJSONObject(0) : new JSONObject().put(String.valueOf(entity), array);
        } else {
            inputData = jsonOf(input);
        }
        String path2 = operationPath(entity, recordId, path, operationName == null ? null : operationName.toString());
        return dispatch(path2, operationOf(operation), inputData, null, ids, userId, skipAuthorization, skipValidation, fromClient, trackKeys, transientObj);
    }

    private static JSONObject listInput(JSONObject listInfo) {
        if (listInfo == null) {
            return new JSONObject().put("list_info", new JSONObject());
        }
        return listInfo.has("list_info") ? listInfo : new JSONObject().put("list_info", listInfo);
    }

    /**
     * Lists records: (entity, list_info, path, user, skipAuthorization, skipValidation).
     */
    public static APIRequest invokeListAPICall(String entity, JSONObject listInfo, Object path, Object userId, Object skipAuthorization, Object skipValidation) throws Exception {
        return dispatch(recordPath(entity, null, path), EntityOperation.GET, listInput(listInfo), null, null, userId, skipAuthorization, skipValidation, Boolean.FALSE, Boolean.FALSE, null);
    }

    /**
     * Lists records: (entity, input data, navigation, path, -, user, skipAuthorization,
     * skipValidation, convenience operation, its parameter, transient values, fromClient).
     */
    public static APIRequest invokeListAPICall(String entity, JSONObject input, Object navigation, Object path, Object unused, Object userId, boolean skipAuthorization,
            boolean skipValidation, Object convenienceOperation, Object convenienceParam, Object transientObj, boolean fromClient) throws Exception {
        Object where = path != null ? path : navigation;
        String fullPath;
        if (convenienceOperation != null && !convenienceOperation.toString().isEmpty()) {
            fullPath = operationPath(entity, null, where, convenienceOperation.toString());
        } else if (where instanceof NavigationInfo) {
            fullPath = constructPath((NavigationInfo) where, entityOf(entity), null, null, "", true);
        } else {
            fullPath = recordPath(entity, null, where);
        }
        return dispatch(fullPath, EntityOperation.GET, listInput(input), null, null, userId, skipAuthorization, skipValidation, fromClient, Boolean.FALSE, transientObj, convenienceParam);
    }

    /**
     * The records that a list call answers (the first array of the answer), as the system user
     * when asked.
     */
    public static JSONArray getJSONArrayForEntity(String entity, JSONObject listInfo, Object path, boolean asSystemUser, boolean skipAuthorization) throws Exception {
        Object userId = asSystemUser ? ServiceDeskUtil.getInstance().getSystemUser() : null;
        APIRequest request = invokeListAPICall(entity, listInfo, path, userId, skipAuthorization, Boolean.FALSE);
        if (!isAPICallSuccessfull(request)) {
            return new JSONArray();
        }
        JSONObject result = response(request).getResultJSON(EntityOperation.GET);
        Iterator<String> keys = result.keys();
        while (keys.hasNext()) {
            Object value = result.get(keys.next());
            if (value instanceof JSONArray) {
                return (JSONArray) value;
            }
        }
        return new JSONArray();
    }

    private static EntityOrRelationshipResponse response(APIRequest request) {
        if (request == null) {
            return null;
        }
        if (request.er != null) {
            return request.er;
        }
        return request.result != null ? request.result.er : null;
    }

    /**
     * True when the call's response says success.
     */
    public static boolean isAPICallSuccessfull(APIRequest request) {
        EntityOrRelationshipResponse response = response(request);
        return response != null && MessageType.SUCCESS.equals(response.getFinalStatus());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The user of the current call: the API context's user, else the signed-in user.
     */
    public static Object getCurrentUser() {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserIdFromAPIContext();
        return userId != null ? userId : sdUtil.getUserId();
    }

    /**
     * A time as the API shows it: {"value": millis as text, "display_value": in the current
     * user's time zone}; null for no time (null or not above 0).
     */
    public static JSONObject getDateTimeObject(Object time) {
        if (time == null) {
            return null;
        }
        long millis = Long.parseLong(time.toString());
        if (millis <= 0) {
            return null;
        }
        String display = ServiceDeskUtil.getTimeAsString(getCurrentUser(), Long.valueOf(millis), "-");
        return new JSONObject().put("value", String.valueOf(millis)).put("display_value", display);
    }

    /**
     * The text of a resource key in the current user's language (the key itself when missing).
     */
    public static String getI18NString(String key) {
        try {
            Object userId = getCurrentUser();
            SDResourceBundle bundle = userId != null ? new SDResourceBundle(userId) : SDResourceBundle.getDefaultLocaleResourceBundle();
            String value = bundle.getString(key);
            return value == null ? key : value;
        } catch (Exception e) {
            logger.log(Level.FINE, "No text for " + key, e);
            return key;
        }
    }

    /**
     * The few fields of a record that a reference to it shows (id, name...).
     */
    public static JSONObject getRefEntityPartialData(Object entity, Long id) throws Exception {
        return APIFrameworkUtil.getRefEntityPartialData(entityOf(entity), id);
    }

    /**
     * Both criteria (AND); either alone when the other is null.
     */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    /**
     * The criteria joined with AND (isAnd) or OR; either alone when the other is null.
     */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return isAnd ? first.and(second) : first.or(second);
    }

    /**
     * True when the licence holds the module of the entity.
     */
    public static boolean validateLicenseForEntity(String entity) {
        String module;
        if (entity == null) {
            return false;
        }
        switch (entity) {
            case "change":
                module = "ChangeModule";
                break;
            case "release":
                module = ServiceDeskUtil.RELEASE_MODULE;
                break;
            case "problem":
                module = "ITIL";
                break;
            case "purchase_order":
            case "purchase_request":
                module = "Purchase";
                break;
            case "project":
                module = "Projects";
                break;
            case "solution":
                module = "Solutions";
                break;
            case "asset":
                module = "Assets";
                break;
            case "custom_module":
                module = "CustomModules";
                break;
            default:
                module = "Requests";
        }
        return ServiceDeskUtil.getInstance().isModuleEnabled(module);
    }
}
