/*
 * Builds the chat count for a technician's header by reading the Chat_Notifications rows addressed
 * to a user and reducing them to distinct chat ids.
 */
package com.calvodex.servicedesk.notification.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The technician's space: counts shown in the technician's header.
 */
public class TechnicianSpaceUtil {
    private static Logger logger = Logger.getLogger(TechnicianSpaceUtil.class.getName());

    private static TechnicianSpaceUtil spaceUtil = new TechnicianSpaceUtil();

    private TechnicianSpaceUtil() {
    }

    public static TechnicianSpaceUtil getInstance() {
        return spaceUtil;
    }

    /**
     * The chats with unread messages for the user (Chat_Notifications rows addressed to it):
     * {"count": number of chats, "chat_array": [chat ids]}.
     */
    public JSONObject getChatNotificationCount(Long userId) {
        // LinkedHashSet keeps each chat once, in row order: rows for chats 5, 5 and 9 give count 2
        // and chat_array [5, 9].
        Set<Long> chatIds = new LinkedHashSet<>();
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("Chat_Notifications", new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), userId, 0));
            if (dobj.containsTable("Chat_Notifications")) {
                for (Iterator it = dobj.getRows("Chat_Notifications"); it.hasNext();) {
                    Row row = (Row) it.next();
                    chatIds.add((Long) row.get("CHATID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Chat notifications of user " + userId + " could not be read", e);
        }
        JSONArray chatArray = new JSONArray();
        for (Long chatId : chatIds) {
            chatArray.put(chatId);
        }
        JSONObject json = new JSONObject();
        json.put("count", chatIds.size());
        json.put("chat_array", chatArray);
        return json;
    }
}
