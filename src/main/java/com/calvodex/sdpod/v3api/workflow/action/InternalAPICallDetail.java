/*
 * Builds and runs in-process v3 API calls and wraps their outcome. A static factory on
 * InternalAPICallBuilder picks the subclass and fills in the path, operation, input, bean or ids,
 * and chained setters adjust the user, checks and transient values. buildAndInvoke then normalises
 * the path, resolves the user, dispatches and returns an InternalAPICallResult in every case.
 * Dispatch failures are logged and turned into a failed result instead of being thrown, so callers
 * test isAPICallSuccessfull or getResultType before reading getOutputData.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * A v3 API call that the product makes itself, e.g.
 * InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), id).setUserId(systemUser)
 * .buildAndInvoke().getOutputData(). The call goes through the same dispatcher as the calls of the
 * API servlet (APIRequest.invokeInternalCall).
 */
public class InternalAPICallDetail {

    private static Logger logger = Logger.getLogger(InternalAPICallDetail.class.getName());

    /**
     * Base of the builders; T is the type getOutputData casts its data to. Each setter returns the
     * base type, so a subclass-only method such as setTransientValue must be called on the
     * subclass reference before setters are chained.
     */
    public static abstract class InternalAPICallBuilder<T> {

        protected String apiURL;
        protected EntityOperation operation;
        protected JSONObject inputData;
        protected EntityBeanObject bean;
        protected Long[] ids;
        protected Long userId;
        protected boolean skipAuthorization = false;
        protected boolean skipBasicValidation = false;
        protected boolean fromClient = false;
        protected boolean trackKeys = false;
        protected String convenienceOperation;
        /**
         * Starts as an empty map so setTransientValue can put into it without a null check.
         */
        protected HashMap transientObj = new HashMap();

        protected InternalAPICallBuilder(String apiURL, EntityOperation operation) {
            this.apiURL = apiURL;
            this.operation = operation;
        }

        /**
         * Get one record of an entity that has its own path, e.g. a request.
         */
        public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long id) {
            // Example: an entity whose path is "requests" with id 5 gives "/requests/5".
            return new CRUDAPICallBuilder(getEntityPath(entity) + "/" + id, EntityOperation.GET);
        }

        /**
         * Add a record; bean is the record (a bean of the entity or its JSON). The path is the
         * entity's own path unless setAPIURL names another (e.g. /requests/5/notifications).
         */
        public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject bean) {
            CRUDAPICallBuilder builder = new CRUDAPICallBuilder(getEntityPath(entity), EntityOperation.ADD);
            // A bean that is already of the bean type is kept as it is; any other JSON is wrapped
            // into a new bean of the entity.
            builder.bean = bean instanceof EntityBeanObject ? (EntityBeanObject) bean : EntityBeanObject.getNewBeanObject(entity, bean);
            return builder;
        }

        /**
         * A call on the path with the operation; inputData is the input_data of the call.
         */
        public static CRUDAPICallBuilder getCRUDAPIBuilder(String apiURL, EntityOperation operation, JSONObject inputData) {
            CRUDAPICallBuilder builder = new CRUDAPICallBuilder(apiURL, operation);
            builder.inputData = inputData;
            return builder;
        }

        /**
         * The list of the path, e.g. /requests/5/resolution_attachments.
         */
        public static GetListAPICallBuilder getBuilderForGetListAPI(String apiURL) {
            return new GetListAPICallBuilder(apiURL);
        }

        /**
         * The operation on several records of the path at once; ids are the records.
         */
        public static BulkAPICallBuilder getBuilderForBulkAPI(String apiURL, EntityOperation operation, Long[] ids, JSONObject inputData) {
            BulkAPICallBuilder builder = new BulkAPICallBuilder(apiURL, operation);
            builder.ids = ids;
            builder.inputData = inputData;
            return builder;
        }

        public static BulkAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation operation, Long[] ids, JSONObject inputData) {
            return getBuilderForBulkAPI(getEntityPath(entity), operation, ids, inputData);
        }

        /**
         * Adds a leading slash only when it is missing: both "requests" and "/requests" become
         * "/requests".
         */
        private static String getEntityPath(Entity entity) {
            String path = entity.getPath();
            return path.startsWith("/") ? path : "/" + path;
        }

        /**
         * The user the call runs as; the current user when not given.
         */
        public InternalAPICallBuilder<T> setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public InternalAPICallBuilder<T> setSkipAuthorization(boolean skipAuthorization) {
            this.skipAuthorization = skipAuthorization;
            return this;
        }

        public InternalAPICallBuilder<T> setSkipBasicValidation(boolean skipBasicValidation) {
            this.skipBasicValidation = skipBasicValidation;
            return this;
        }

        public InternalAPICallBuilder<T> setFromClient(boolean fromClient) {
            this.fromClient = fromClient;
            return this;
        }

        /**
         * Values set on the request of the call before it is handled (e.g. its
         * WORKORDER_TRANSIENT_OBJECT); null sets none.
         */
        public InternalAPICallBuilder<T> setTransientObj(HashMap transientObj) {
            // Stores the given map itself, not a copy, so later setTransientValue calls write into
            // the caller's map. Calling this after setTransientValue discards the values put
            // before.
            this.transientObj = transientObj != null ? transientObj : new HashMap();
            return this;
        }

        public InternalAPICallBuilder<T> setAPIURL(String apiURL) {
            this.apiURL = apiURL;
            return this;
        }

        /**
         * When true, the keys given in the bean are the fields given by the user.
         */
        public InternalAPICallBuilder<T> setTrackKeys(Boolean trackKeys) {
            // A null argument counts as false.
            this.trackKeys = Boolean.TRUE.equals(trackKeys);
            return this;
        }

        /**
         * The convenience operation the path ends with (e.g. "trigger" of
         * requests/5/tasks/trigger).
         */
        public InternalAPICallBuilder<T> setConvenienceOperation(String convenienceOperation) {
            this.convenienceOperation = convenienceOperation;
            return this;
        }

        public InternalAPICallResult<T> buildAndInvoke() {
            // The path is normalised here as well because setAPIURL may supply one without a
            // leading slash.
            String path = apiURL.startsWith("/") ? apiURL : "/" + apiURL;
            // The suffix check keeps the operation from being appended twice. "requests/5/tasks"
            // with "trigger" becomes "/requests/5/tasks/trigger", while
            // "/requests/5/tasks/trigger" stays unchanged.
            if (convenienceOperation != null && !path.endsWith("/" + convenienceOperation)) {
                path = path + "/" + convenienceOperation;
            }
            // The user falls back in order: the one set on the builder, then the current user from
            // ServiceDeskUtil, then the system user.
            Long callUserId = userId;
            if (callUserId == null) {
                callUserId = ServiceDeskUtil.getInstance().getUserId();
                if (callUserId == null) {
                    callUserId = ServiceDeskUtil.getInstance().getSystemUser();
                }
            }
            try {
                APIRequest request = APIRequest.invokeInternalCall(path, operation, inputData, bean, ids, callUserId, skipAuthorization, skipBasicValidation, fromClient, trackKeys, (Map<String, Object>) transientObj);
                // isList comes from the subclass, so only list builders later have their data
                // converted into an array.
                return new InternalAPICallResult<T>(request, operation, isList());
            } catch (Exception e) {
                // Any exception from dispatch or from building the result is logged with the
                // operation and path. The failure is then carried inside the returned result, so
                // this method does not throw it.
                logger.log(Level.SEVERE, "Internal API call " + operation + " " + path + " failed", e);
                return new InternalAPICallResult<T>(e, operation);
            }
        }

        /**
         * Overridden to return true only by GetListAPICallBuilder.
         */
        protected boolean isList() {
            return false;
        }
    }

    /**
     * Builder for single-record calls; it adds nothing to the base except letting the caller
     * choose T.
     */
    public static class CRUDAPICallBuilder<T> extends InternalAPICallBuilder<T> {
        CRUDAPICallBuilder(String apiURL, EntityOperation operation) {
            super(apiURL, operation);
        }
    }

    /**
     * T is fixed to Object because a list result is handed back as an Object[].
     */
    public static class GetListAPICallBuilder extends InternalAPICallBuilder<Object> {
        GetListAPICallBuilder(String apiURL) {
            super(apiURL, EntityOperation.GET);
        }

        @Override
        protected boolean isList() {
            return true;
        }
    }

    public static class BulkAPICallBuilder extends InternalAPICallBuilder<Object> {
        BulkAPICallBuilder(String apiURL, EntityOperation operation) {
            super(apiURL, operation);
        }

        /**
         * Adds one value to the transient map sent with the call; it replaces any earlier value
         * under the same key.
         */
        public void setTransientValue(String key, Object value) {
            transientObj.put(key, value);
        }
    }

    /**
     * The outcome of an internal call. A call that could not be dispatched at all is a failed
     * request whose answer holds the error.
     */
    public static class InternalAPICallResult<T> {

        private final APIRequest apiRequest;
        private final EntityOperation operation;
        private final boolean isList;

        /**
         * Used after a dispatched call; the request holds the answer, which is read through
         * getResponse.
         */
        InternalAPICallResult(APIRequest apiRequest, EntityOperation operation, boolean isList) {
            this.apiRequest = apiRequest;
            this.operation = operation;
            this.isList = isList;
        }

        /**
         * Used when dispatch threw: a fresh APIRequest is given the operation and an answer whose
         * messages hold the failure, so getResultType and getResultJSON report it like any failed
         * call. isList is false, so getOutputData returns the answer's data unconverted.
         */
        InternalAPICallResult(Exception error, EntityOperation operation) {
            EntityMessages messages = new EntityMessages();
            messages.addFailure(error);
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse();
            response.addMessages(messages);
            this.apiRequest = new APIRequest();
            this.apiRequest.operation = operation;
            this.apiRequest.er = response;
            this.operation = operation;
            this.isList = false;
        }

        /**
         * The request of the call, with its answer.
         */
        public APIRequest getApiResult() {
            return apiRequest;
        }

        /**
         * Prefers the request's own answer and falls back to the answer of its result. It returns
         * null when neither exists, which the readers below turn into null, an empty JSON object
         * or FAILED.
         */
        private EntityOrRelationshipResponse getResponse() {
            if (apiRequest == null) {
                return null;
            }
            if (apiRequest.er != null) {
                return apiRequest.er;
            }
            return apiRequest.result != null ? apiRequest.result.er : null;
        }

        /**
         * The record the call answered (a bean of the entity); for a list call, the listed records
         * as an array.
         */
        public T getOutputData() {
            EntityOrRelationshipResponse response = getResponse();
            if (response == null) {
                return null;
            }
            Object data = response.getData();
            // Only list calls are converted, and arrays are left as they are. Example: a JSONArray
            // [a, b] becomes Object[]{a, b}, and a Collection of three items becomes a
            // three-element array; any other type passes through unchanged.
            if (isList && data != null && !data.getClass().isArray()) {
                if (data instanceof JSONArray) {
                    JSONArray array = (JSONArray) data;
                    Object[] values = new Object[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        values[i] = array.get(i);
                    }
                    data = values;
                } else if (data instanceof Collection) {
                    data = ((Collection) data).toArray();
                }
            }
            // The cast is unchecked, so a T that does not match the data fails with
            // ClassCastException at the caller's assignment.
            return (T) data;
        }

        /**
         * The answer as the API servlet would send it, e.g. {"request":{...},"response_status":{...}}.
         */
        public JSONObject getResultJSON() {
            EntityOrRelationshipResponse response = getResponse();
            // With no answer at all this returns an empty JSON object, not null.
            return response != null ? response.getResultJSON(operation) : new JSONObject();
        }

        public MessageType getResultType() {
            EntityOrRelationshipResponse response = getResponse();
            // No answer counts as FAILED.
            return response != null ? response.getFinalStatus() : MessageType.FAILED;
        }

        public boolean isAPICallSuccessfull() {
            // Only a final status of SUCCESS counts; every other status is treated as a failure
            // here.
            return MessageType.SUCCESS.equals(getResultType());
        }
    }
}
