/*
 * Formats times and user names for display, answering "-" when there is nothing to show. It also
 * fetches a record's attachment list through the v3 list API and wraps the list info in a form.
 * The single instance is created lazily and holds no state.
 */
package com.calvodex.servicedesk.common.util;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Display helpers shared by the modules.
 */
public class CommonUtil {

    private static CommonUtil commonUtil = null;

    private CommonUtil() {
    }

    public static synchronized CommonUtil getInstance() {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
        }
        return commonUtil;
    }

    /**
     * A time in the current user's date format and time zone; "-" for no time.
     */
    public String getDispTimeFromLong(Long time) {
        // Formats for the user of the current request, not for the record's owner, and passes "-"
        // as the text for a missing time.
        return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
    }

    /**
     * The user's display name; "-" when there is no such user.
     */
    public String getDispUserName(Long userId) {
        // A null id never reaches the lookup, and a null name from the lookup also gives "-".
        String name = userId == null ? null : ServiceDeskUtil.getInstance().getUserName(userId);
        return name == null ? "-" : name;
    }

    /**
     * The list of the record's attachments (GET /&lt;entity path&gt;/&lt;id&gt;/attachments): a form
     * holding its list info (total_count...).
     */
    public SDPBaseForm getAttachmentEntityForm(Long entityId, String entity) throws Exception {
        SDPBaseForm form = new SDPBaseForm();
        // entityId must not be null, because its text builds the path.
        String path = SDPAPIUtil.constructPath(null, entity, null, entityId.toString(), "attachments", false);
        APIRequest request = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject(), path, null, Boolean.FALSE, Boolean.FALSE);
        // After a failed call the form comes back without list info set.
        if (SDPAPIUtil.isAPICallSuccessfull(request)) {
            // The result is read from result when it is present, and from er otherwise.
            JSONObject result = request.result != null ? request.result.getResultJSON(EntityOperation.GET) : request.er.getResultJSON(EntityOperation.GET);
            // A response without list_info gets an empty object, so a successful call always sets
            // some list info on the form.
            form.setListInfoJson(result.optJSONObject("list_info") != null ? result.getJSONObject("list_info") : new JSONObject());
        }
        return form;
    }
}
