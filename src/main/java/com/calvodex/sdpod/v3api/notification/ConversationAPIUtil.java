/*
 * Builds a request's conversation list by calling two internal list APIs with the caller's user
 * id. Each record is copied, tagged with a type and a time object, and all entries are then sorted
 * by the time value. Flags in input_data decide whether system notifications are kept and whether
 * notes are fetched at all. The result is one page that holds every entry, with has_more_rows
 * false. A failed internal call throws IllegalStateException, so the whole call fails instead of
 * returning a partial list.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

/**
 * GET /requests/{id}/conversations: the notifications of the request and, when asked for, its
 * notes, oldest first. Each entry is {"id", "type" (the notification type, or "notes"), "time"}
 * plus what the notification or note list gives for it. input_data may ask for
 * "system_notifications" (the notifications the help desk sent on its own) and "notes". What the
 * user may see is decided by the notification and note lists themselves.
 */
public class ConversationAPIUtil {

    /**
     * Created lazily under the synchronized getInstance, so only one instance is made. It holds no
     * other state.
     */
    private static ConversationAPIUtil instance = null;

    private ConversationAPIUtil() {
    }

    public static synchronized ConversationAPIUtil getInstance() {
        if (instance == null) {
            instance = new ConversationAPIUtil();
        }
        return instance;
    }

    public APIResult getAllConversationDetailsAsListResponse(APIRequest apiRequest) throws Exception {
        Long woId = apiRequest.entityId;
        // Missing input data is treated as an empty object, so both flags default to false.
        JSONObject input = apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON() : new JSONObject();
        boolean withSystemNotifications = input.optBoolean("system_notifications", false);
        boolean withNotes = input.optBoolean("notes", false);

        List<JSONObject> conversations = new ArrayList<>();
        for (Object item : list("/requests/" + woId + "/notifications", apiRequest.userId)) {
            JSONObject notification = (JSONObject) item;
            if (!withSystemNotifications && notification.optBoolean("is_system_notification", false)) {
                continue;
            }
            // The copy is parsed from the string form, so putting type and time does not change
            // the record returned by the list call.
            JSONObject entry = new JSONObject(notification.toString());
            // The notification's own type is kept; "notification" is used only when it has none.
            entry.put("type", notification.optString("type", "notification"));
            entry.put("time", getTime(notification, "sent_time", "created_time"));
            conversations.add(entry);
        }
        if (withNotes) {
            for (Object item : list("/requests/" + woId + "/notes", apiRequest.userId)) {
                // Note items are re-parsed from their string form, whatever their class.
                JSONObject note = new JSONObject(item.toString());
                note.put("type", "notes");
                note.put("time", getTime(note, "created_time", "last_updated_time"));
                conversations.add(note);
            }
        }
        // Entries are ordered by time.value, and a value optLong cannot read counts as 0.
        // List.sort is stable, so at equal times notifications stay ahead of notes.
        conversations.sort(Comparator.comparingLong(entry -> entry.getJSONObject("time").optLong("value", 0L)));
        JSONArray result = new JSONArray();
        conversations.forEach(result::put);
        // All entries go into a single page, so row_count equals the number of entries.
        ListInfo listInfo = new ListInfo(new JSONObject().put("start_index", 1).put("row_count", result.length()).put("has_more_rows", false));
        return new APIResult(new ListResponse("conversations", result, listInfo, new EntityMessages(), result.length(), false));
    }

    private static Object[] list(String path, Long userId) {
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(path).setUserId(userId).buildAndInvoke();
        if (!result.isAPICallSuccessfull()) {
            throw new IllegalStateException("Could not list " + path);
        }
        Object data = result.getOutputData();
        // Output that is not an array is treated as an empty list.
        return data instanceof Object[] ? (Object[]) data : new Object[0];
    }

    private static JSONObject getTime(JSONObject record, String key, String fallbackKey) {
        Object time = record.opt(key);
        if (!(time instanceof JSONObject)) {
            time = record.opt(fallbackKey);
        }
        if (time instanceof JSONObject) {
            return (JSONObject) time;
        }
        // When neither key holds an object, the fallback key's plain value is wrapped, and a plain
        // value under the first key is dropped. Null or JSON null becomes "0", so such entries
        // sort first. Example: created_time 12345 as a number gives {"value":"12345"}.
        return new JSONObject().put("value", time == null || JSONObject.NULL.equals(time) ? "0" : time.toString());
    }
}
