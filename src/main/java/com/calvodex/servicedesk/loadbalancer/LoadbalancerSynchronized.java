/*
 * Makes try-with-resources blocks run one at a time within this JVM, using one static lock taken
 * on construction and released on close.
 */
package com.calvodex.servicedesk.loadbalancer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs a block alone among the application servers: made when the block starts, closed when it
 * ends (try-with-resources). The servers of one group run in one database, which serialises
 * their writes; within this server the lock keeps the blocks apart.
 */
public class LoadbalancerSynchronized implements AutoCloseable {
    private static final ReentrantLock LOCK = new ReentrantLock();

    public LoadbalancerSynchronized() {
        // Waits while another thread holds the lock; a thread may nest blocks, needing one close
        // per construction.
        LOCK.lock();
    }

    @Override
    public void close() {
        LOCK.unlock();
    }
}
