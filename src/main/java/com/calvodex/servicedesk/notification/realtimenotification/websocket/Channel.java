/*
 * A thread-safe set of user ids for one named channel; NotificationUtil creates it on the first
 * subscribe and drops it once the last user leaves.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named group of listening users, e.g. "request##12" for the users who have request 12 open.
 */
public class Channel {
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    /** The ids (String) of the users listening. */
    public Object[] getUsers() {
        // Returns a snapshot array, so later subscribes do not change it.
        return users.toArray();
    }

    void addUser(String userId) {
        users.add(userId);
    }

    void removeUser(String userId) {
        users.remove(userId);
    }

    boolean isEmpty() {
        return users.isEmpty();
    }
}
