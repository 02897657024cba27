/*
 * The in-memory state of the real-time channel, shared through one singleton. NotificationServlet
 * calls touch, subscribe and takeMessages on each poll, server code calls deliver, and the cleaner
 * calls removeExpiredPendingMessages. Per-user state lives in concurrent maps, while the kept chat
 * messages sit in a plain list that every accessor reaches under this object's lock. Connection
 * status comes from lastSeen and the session timeout, and the technician lists filter the
 * connected users by user type, group or site.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * State of the real-time channel: which users are connected (they fetched their messages within
 * the session timeout), the messages waiting for each of them, the listener channels and the
 * chat messages kept in memory until someone answers them (new chat requests, transfers).
 */
public class NotificationUtil {
    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

    private static NotificationUtil notificationUtil = new NotificationUtil();

    /**
     * Maps user id to the time of the last poll in ms; entries are only overwritten, never removed
     * here, so the connected lists scan every user ever seen.
     */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * Per-user FIFO queues; each ArrayDeque is touched only inside compute or computeIfPresent, or
     * after remove has detached it, because ArrayDeque is not thread-safe.
     */
    private final Map<String, Deque<Message>> pending = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Not thread-safe by itself; every method that uses it is synchronized.
     */
    private final List<Message> chatMemoryMessages = new ArrayList<>();

    private NotificationUtil() {
    }

    public static NotificationUtil getInstance() {
        return notificationUtil;
    }

    /** Records that the user's client is connected now. */
    void touch(String userId) {
        lastSeen.put(userId, System.currentTimeMillis());
    }

    public boolean isUserLoggedIn(String userId) {
        Long seen = userId == null ? null : lastSeen.get(userId);
        // Example: with a timeout of 120, a user who polled 120,000 ms ago is still connected and
        // one who polled 120,001 ms ago is not; a null id or an unseen user is not connected.
        return seen != null && System.currentTimeMillis() - seen <= NotificationConfig.getInstance().getSessionTimeout() * 1000L;
    }

    /** The connected technicians' ids (String). */
    public ArrayList getLoggedInTechinicans() {
        ArrayList techs = new ArrayList();
        for (String userId : lastSeen.keySet()) {
            // The user type is looked up again for each connected user on every call.
            if (isUserLoggedIn(userId) && isTechnician(userId)) {
                techs.add(userId);
            }
        }
        return techs;
    }

    /** The connected technicians of a support group. */
    public ArrayList getLogginedInGroupTechs(Long groupId) {
        ArrayList techs = new ArrayList();
        for (Object userId : getLoggedInTechinicans()) {
            try {
                // Only a Boolean TRUE result counts; false, null or a lookup error skips the
                // technician, and errors are logged.
                if (Boolean.TRUE.equals(TechSiteMappingUtil.getInstance().validateGroupTech(groupId, Long.valueOf((String) userId)))) {
                    techs.add(userId);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Group membership of technician " + userId + " could not be read", e);
            }
        }
        return techs;
    }

    /** The connected technicians of a site. */
    public ArrayList getLogginedInSiteTechs(Long siteId) {
        ArrayList techs = new ArrayList();
        for (Object userId : getLoggedInTechinicans()) {
            try {
                if (TechSiteMappingUtil.getInstance().validateSiteTech(siteId, Long.valueOf((String) userId))) {
                    techs.add(userId);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Site of technician " + userId + " could not be read", e);
            }
        }
        return techs;
    }

    private boolean isTechnician(String userId) {
        try {
            // Any lookup or parse failure counts as not a technician.
            return "Technician".equals(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userId)));
        } catch (Exception e) {
            return false;
        }
    }

    /** Queues a message for a user; it is handed over at the user's next fetch. */
    void deliver(String userId, Message message) {
        // compute makes create-or-append atomic per user, so two concurrent deliveries both land
        // in the same queue.
        pending.compute(userId, (k, queue) -> {
            Deque<Message> q = queue != null ? queue : new ArrayDeque<>();
            q.add(message);
            return q;
        });
    }

    /** Hands over (and forgets) the messages waiting for a user, dropping expired ones. */
    List<Message> takeMessages(String userId) {
        List<Message> list = new ArrayList<>();
        // remove detaches the whole queue atomically; a delivery that arrives afterwards starts a
        // new queue for the next poll.
        Deque<Message> queue = pending.remove(userId);
        if (queue != null) {
            long now = System.currentTimeMillis();
            for (Message m : queue) {
                // A message whose expiry is exactly now is still returned; one that expired 1 ms
                // ago is dropped.
                if (m.getExpiry() == 0L || m.getExpiry() >= now) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    /** Drops the expired messages nobody fetched. */
    public void removeExpiredPendingMessages(long now) {
        // Queues emptied here stay in the map as empty deques until the user's next take.
        for (String userId : pending.keySet()) {
            pending.computeIfPresent(userId, (k, queue) -> {
                queue.removeIf(m -> m.getExpiry() != 0L && m.getExpiry() < now);
                return queue;
            });
        }
    }

    public Channel getChannel(String name) {
        return channels.get(name);
    }

    void subscribe(String name, String userId) {
        // computeIfAbsent creates the channel only once, even under concurrent subscribes.
        channels.computeIfAbsent(name, k -> new Channel()).addUser(userId);
    }

    void unsubscribe(String name, String userId) {
        Channel channel = channels.get(name);
        if (channel != null) {
            channel.removeUser(userId);
            if (channel.isEmpty()) {
                channels.remove(name);
            }
        }
    }

    public synchronized void addChatMemoryMessage(Message message) {
        chatMemoryMessages.add(message);
    }

    /** The kept chat message of a chat with the given type, or null. */
    public synchronized Message getChatMemoryMessage(String id, String type) {
        for (Message m : chatMemoryMessages) {
            if (m.getId().equals(id) && m.getType().equals(type)) {
                return m;
            }
        }
        return null;
    }

    /** A copy of the kept chat messages. */
    public synchronized ArrayList<Message> getChatMemoryMessages() {
        return new ArrayList<>(chatMemoryMessages);
    }

    /** The kept chat messages offered to a technician (in its list or addressed to it). */
    public synchronized List<Message> getUserChatMemoryMessages(String userId) {
        List<Message> list = new ArrayList<>();
        for (Message m : chatMemoryMessages) {
            if (userId.equals(m.getToUserId()) || (m.getTechList() != null && m.getTechList().contains(userId))) {
                list.add(m);
            }
        }
        return list;
    }

    /** The chat requests a requester started that nobody has picked up yet. */
    public synchronized List<Message> getRequesterChatMemoryMessages(String userId) {
        List<Message> list = new ArrayList<>();
        for (Message m : chatMemoryMessages) {
            if ("new_chat_request".equals(m.getType()) && userId.equals(m.getFrom())) {
                list.add(m);
            }
        }
        return list;
    }

    public synchronized void removeChatMemoryMessage(String id, String type) {
        for (Iterator<Message> it = chatMemoryMessages.iterator(); it.hasNext();) {
            Message m = it.next();
            if (m.getId().equals(id) && m.getType().equals(type)) {
                // Removes every matching message, not just the first.
                it.remove();
            }
        }
    }

    public synchronized void removeChatMemoryMessages(List<Message> messages) {
        // Message does not override equals, so removal is by identity: only these exact objects
        // are dropped.
        chatMemoryMessages.removeAll(messages);
    }
}
