// Stand-in for the common module's API helper: hands internal API calls to the v3 API dispatcher.
package com.calvodex.common.util;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class CommonAPIUtil
{
    /**
     * Makes an internal v3 API call through SDPAPIUtil.invokeAPICall, which carries it out; every
     * argument is passed on unchanged in the same place.
     */
    public static APIRequest invokeAPICall(String entityName, Object entityId, EntityOperation operation, JSONObject inputData, Object navigationInfo,
            Object operationName, Object arg6, boolean skipAuthorization, boolean skipValidation, boolean arg9, Object userId, boolean arg11,
            Object transientObject, boolean arg13) throws Exception
    {
        return SDPAPIUtil.invokeAPICall(entityName, entityId, operation, inputData, navigationInfo, operationName, arg6, skipAuthorization,
                skipValidation, arg9, userId, arg11, transientObject, arg13);
    }
}
