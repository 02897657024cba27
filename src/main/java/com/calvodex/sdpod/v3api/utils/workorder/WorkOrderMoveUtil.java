/*
 * Builds the text sent to a requester when a request moves to another portal: it fills a localized
 * sentence and puts it in place of the notification variable.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.Map;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Moving requests to another portal.
 */
public class WorkOrderMoveUtil {

    private static WorkOrderMoveUtil instance = null;

    private WorkOrderMoveUtil() {
    }

    public static synchronized WorkOrderMoveUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderMoveUtil();
        }
        return instance;
    }

    /**
     * Replaces $moveNotify in the text by the sentence that tells the requester where the request
     * went. moveData: "old_request_id", "new_request_id", "from_portal", "to_portal".
     */
    public String getNotificationContent(Map<String, Object> moveData, String text, boolean encode) {
        if (text == null) {
            return null;
        }
        // Order matters: the sentence takes the old id, source portal, target portal and new id as
        // its positional parameters.
        Object[] params = new Object[]{moveData.get("old_request_id"), moveData.get("from_portal"), moveData.get("to_portal"), moveData.get("new_request_id")};
        // For HTML text each value is escaped and a missing one becomes empty text. Without
        // encode, values go into the sentence as they are.
        if (encode) {
            for (int i = 0; i < params.length; i++) {
                params[i] = params[i] == null ? "" : APIFrameworkUtil.encodeHTML(params[i].toString());
            }
        }
        String sentence = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.request.move.notification", params);
        return StringUtil.getInstance().replaceNotificationVariable(text, sentence, "moveNotify");
    }
}
