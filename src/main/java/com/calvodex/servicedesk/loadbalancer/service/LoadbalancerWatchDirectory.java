/*
 * Turns file-system changes under registered folders into LB_FileSyncEntry rows, one per peer
 * server. registerAll walks a folder tree and registers every folder with a single WatchService,
 * starting one daemon thread on first use. That thread blocks in processEvents, maps each key back
 * to its folder through the shared keys map, and passes each changed path to
 * addFileSyncEntryForAllSecondary. New folders are registered as they appear, so their contents
 * are watched too.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

/**
 * Files written on the primary server are copied to the secondary servers: folders are
 * watched, and each change becomes a sync entry (LB_FileSyncEntry) per secondary server.
 */
public class LoadbalancerWatchDirectory {
    private static Logger logger = Logger.getLogger(LoadbalancerWatchDirectory.class.getName());

    private static LoadbalancerWatchDirectory watchDirectory = new LoadbalancerWatchDirectory();

    private WatchService watcher = null;
    /**
     * Both registerAll, which adds keys, and the watcher thread, which reads and removes them, use
     * this map, so it is a concurrent map.
     */
    private final Map<WatchKey, Path> keys = new ConcurrentHashMap<>();

    private LoadbalancerWatchDirectory() {
    }

    public static LoadbalancerWatchDirectory getInstance() {
        return watchDirectory;
    }

    /** Watches the folder and all folders below it. */
    public synchronized void registerAll(Path start) throws IOException {
        // The service and its thread are made only on the first call; later calls only add
        // folders.
        if (watcher == null) {
            watcher = FileSystems.getDefault().newWatchService();
            Thread thread = new Thread(this::processEvents, "LoadbalancerWatchDirectory");
            thread.setDaemon(true);
            thread.start();
        }
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Every folder, start included, is watched for create, modify and delete; changes
                // to files further down are seen through their own folder's key.
                keys.put(dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void processEvents() {
        while (true) {
            WatchKey key;
            try {
                key = watcher.take();
            } catch (InterruptedException e) {
                return;
            }
            Path dir = keys.get(key);
            for (WatchEvent<?> event : key.pollEvents()) {
                // Events of a key no longer in the map are dropped without a sync entry, as are
                // overflow events, which report lost events rather than a file.
                if (dir == null || event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                // The event names a path relative to the watched folder, e.g. folder /data/attach
                // and name a.txt give /data/attach/a.txt.
                Path file = dir.resolve((Path) event.context());
                // Create and modify both map to write; only delete is recorded differently.
                String operation = event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? "delete" : "write";
                try {
                    if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(file)) {
                        // registerAll is synchronized on this object, so the watcher thread waits
                        // here while another thread is registering.
                        registerAll(file);
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Folder " + file + " could not be watched", e);
                }
                // This also runs for folders, after they are registered; because isOnlyForPrimary
                // is true, only the primary records entries here.
                addFileSyncEntryForAllSecondary(file.toString(), operation, false, true);
            }
            // A false reset means the key is no longer valid, e.g. because the folder was deleted,
            // so its map entry is dropped.
            if (!key.reset()) {
                keys.remove(key);
            }
        }
    }

    /**
     * Records that the file must be synchronised (written or deleted) on every secondary server.
     * isOnlyForPrimary: only the primary records it.
     */
    public void addFileSyncEntryForAllSecondary(String filePath, String operation, boolean isMirrorConcept, boolean isOnlyForPrimary) {
        LoadbalancerUtil lbUtil = LoadbalancerUtil.getInstance();
        // Secondaries return early only when the caller asks for it; with isOnlyForPrimary false,
        // any server records entries.
        if (isOnlyForPrimary && !lbUtil.isPrimary()) {
            return;
        }
        try {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            // One row is made per peer URL: two peers give two rows for the same file and
            // operation, and no peers give no rows and no write.
            for (String peer : lbUtil.getPeers()) {
                Row row = new Row("LB_FileSyncEntry");
                row.set("FILEPATH", filePath);
                row.set("OPERATION", operation);
                row.set("TARGETSERVER", peer);
                row.set("IS_MIRROR", isMirrorConcept);
                row.set("CREATEDTIME", System.currentTimeMillis());
                dobj.addRow(row);
            }
            if (!dobj.isEmpty()) {
                DataAccessUtil.getInstance().add(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Sync entry of " + filePath + " could not be stored", e);
        }
    }
}
