/*
 * Keeps MCP server status up to date and maps MCP client tokens to users.
 * scheduleForInitialization creates one shared daemon scheduler the first time and queues a single
 * delayed initializeServers run. That run probes each server URL and writes a status back to its
 * MCPServer row in one batch. validateAndGetUserDO does not use the scheduler: it hashes the
 * presented token, looks it up in MCPToken, checks expiry and returns the cached user record.
 */
package com.calvodex.servicedesk.mcp.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.integrations.OutsideServerCall;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Model context protocol (MCP) servers the AI features use (MCPServer: NAME, URL, IS_ENABLED,
 * STATUS), and the tokens users give MCP clients to reach the help desk (MCPToken: TOKEN_HASH,
 * USERID, EXPIRYTIME; the SHA-256 of the token is kept, never the token).
 */
public class MCPServiceUtil {
    private static Logger logger = Logger.getLogger(MCPServiceUtil.class.getName());

    /**
     * Created on the first scheduling and reused afterwards; each call of
     * scheduleForInitialization adds one more delayed run and never a repeating one.
     */
    private static ScheduledExecutorService scheduler = null;

    private MCPServiceUtil() {
    }

    /**
     * After mcp.init.delay seconds (default 60), checks each enabled MCP server and records
     * whether it answers.
     */
    public static synchronized void scheduleForInitialization() {
        if (scheduler == null) {
            // A daemon thread, so a pending probe does not keep the JVM from exiting.
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "MCPServerInitialization");
                t.setDaemon(true);
                return t;
            });
        }
        // The value is in seconds, so 60 runs the probe about a minute later; a non-numeric
        // setting makes parseLong throw NumberFormatException to the caller, and nothing is
        // scheduled.
        long delay = Long.parseLong(ServiceDeskServer.getSetting("mcp.init.delay", "60"));
        scheduler.schedule(MCPServiceUtil::initializeServers, delay, TimeUnit.SECONDS);
    }

    private static void initializeServers() {
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("MCPServer", new Criteria(Column.getColumn("MCPServer", "IS_ENABLED"), true, 0));
            if (!dobj.containsTable("MCPServer")) {
                return;
            }
            for (Iterator it = dobj.getRows("MCPServer"); it.hasNext();) {
                Row row = (Row) it.next();
                String status;
                // Each server is probed in its own try, so one unreachable URL does not stop the
                // loop: a success response gives running, any other response gives failed, and an
                // exception gives unreachable.
                try {
                    status = OutsideServerCall.call("GET", (String) row.get("URL"), null, null, null).isSuccess() ? "running" : "failed";
                } catch (Exception e) {
                    status = "unreachable";
                }
                row.set("STATUS", status);
                dobj.updateRow(row);
                logger.log(Level.INFO, "MCP server {0}: {1}", new Object[]{row.get("NAME"), status});
            }
            // All status changes are written by this one update after the loop; if it or the query
            // throws, no status is saved and the error is only logged.
            DataAccessUtil.getInstance().update(dobj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MCP servers could not be initialised", e);
        }
    }

    /** The user (its user record) a valid, unexpired MCP token belongs to; null otherwise. */
    public static DataObject validateAndGetUserDO(String mcpToken) {
        if (mcpToken == null || mcpToken.isEmpty()) {
            return null;
        }
        try {
            // Only the hash is looked up. %02x prints a byte unsigned, so -1 becomes "ff" and 10
            // becomes "0a"; the 32 digest bytes give 64 lowercase hex characters, which must match
            // how TOKEN_HASH is stored.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(mcpToken.getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                hash.append(String.format("%02x", b));
            }
            DataObject dobj = DataAccessUtil.getInstance().get("MCPToken", new Criteria(Column.getColumn("MCPToken", "TOKEN_HASH"), hash.toString(), 0));
            if (!dobj.containsTable("MCPToken")) {
                return null;
            }
            // If several rows share the hash, only the first is used.
            Row row = dobj.getFirstRow("MCPToken");
            Long expiry = (Long) row.get("EXPIRYTIME");
            // A null EXPIRYTIME means the token never expires; an expiry equal to the current
            // millisecond still passes.
            if (expiry != null && expiry < System.currentTimeMillis()) {
                return null;
            }
            return ServiceDeskUtil.getInstance().getUserFromLRUCache((Long) row.get("USERID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MCP token could not be checked", e);
            return null;
        }
    }
}
