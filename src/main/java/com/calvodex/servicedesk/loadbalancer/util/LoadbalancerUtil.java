/*
 * Decides this server's place in a group that shares one database, and talks to the other servers.
 * getPeers reads the peer URLs from settings on each call unless the standalone flag is set;
 * isPrimary and the notify methods build on it. changeToStandaloneIfAttachPathDown sets that flag,
 * after which the server reports no peers, counts as primary and sends nothing.
 */
package com.calvodex.servicedesk.loadbalancer.util;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Several application servers may share one database: one is the primary, the others
 * (setting loadbalancer.peers: URLs of the other servers) are told of cache changes. A server
 * with no peers runs standalone and is primary.
 */
public class LoadbalancerUtil {
    private static Logger logger = Logger.getLogger(LoadbalancerUtil.class.getName());

    private static LoadbalancerUtil util = new LoadbalancerUtil();

    /**
     * This class only ever sets the flag to true, so once set it stays set for the life of the
     * process.
     */
    private volatile boolean standalone = false;

    private LoadbalancerUtil() {
    }

    public static LoadbalancerUtil getInstance() {
        return util;
    }

    /** The URLs of the other application servers. */
    public List<String> getPeers() {
        List<String> peers = new ArrayList<>();
        if (standalone) {
            return peers;
        }
        for (String peer : ServiceDeskServer.getSetting("loadbalancer.peers", "").split(",")) {
            if (!peer.trim().isEmpty()) {
                peers.add(peer.trim());
            }
        }
        return peers;
    }

    /** This server is the primary (setting loadbalancer.role), as every standalone server is. */
    public boolean isPrimary() {
        // When peers exist, only a role of secondary, in any case, makes this false; a missing
        // role reads as primary.
        return getPeers().isEmpty() || !"secondary".equalsIgnoreCase(ServiceDeskServer.getSetting("loadbalancer.role", "primary"));
    }

    /**
     * Tells another application server of an action: POST scheme://name:port/loadbalancer/notify
     * with the parameters, the shared token and the servers' ids. Answers the other server's
     * JSON when a response is needed, else {}.
     */
    public JSONObject notifyToOtherAppServer(String action, String scheme, String name, int port, JSONObject parameters, String token, boolean isResponseNeeded, long fromServerID, long toServerID) {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("parameters", parameters == null ? new JSONObject() : parameters);
        body.put("from_server_id", fromServerID);
        body.put("to_server_id", toServerID);
        HashMap<String, String> headers = new HashMap<>();
        // The shared token is sent unchanged as the Authorization header.
        headers.put("Authorization", token);
        try {
            OutsideServerCall.Response response = OutsideServerCall.call("POST", scheme + "://" + name + ":" + port + "/loadbalancer/notify", headers, "application/json", body.toString());
            // A refused call is only logged; the response body is still parsed and returned when
            // asked for.
            if (!response.isSuccess()) {
                logger.log(Level.WARNING, "Server {0}:{1} refused {2}: {3}", new Object[]{name, port, action, response.status});
            }
            return isResponseNeeded ? response.json() : new JSONObject();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Server " + name + ":" + port + " could not be told of " + action, e);
            return new JSONObject();
        }
    }

    /** Tells every other application server to refresh a cache. */
    public void notifyCacheSyncToOtherAppServer(String action, JSONObject parameterBean) {
        String token = ServiceDeskServer.getSetting("loadbalancer.token", "");
        for (String peer : getPeers()) {
            URI uri = URI.create(peer);
            int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
            // No response is read, and both server ids are sent as 0.
            notifyToOtherAppServer(action, uri.getScheme(), uri.getHost(), port, parameterBean, token, false, 0L, 0L);
        }
    }

    /**
     * The servers share the attachment folder; when it cannot be reached this server stops
     * taking part in the group and runs standalone.
     */
    public void changeToStandaloneIfAttachPathDown() {
        String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
        Path path = attachmentPath == null ? null : Paths.get(attachmentPath);
        // No configured attachment path means no change, and a server that already has no peers
        // has nothing to leave.
        if (path != null && !Files.isDirectory(path) && !getPeers().isEmpty()) {
            standalone = true;
            logger.log(Level.SEVERE, "Attachment folder {0} is not reachable: this server now runs standalone", attachmentPath);
        }
    }
}
