/*
 * Keeps one random handshake key for the process, created together with the single generator
 * instance. getKey creates both on first use, and the key then stays the same until the class is
 * unloaded.
 */
package com.calvodex.servicedesk.actionplugin.util;

import java.security.SecureRandom;

/**
 * The handshake key given to menu action executors: a random key made when the server starts,
 * that a callback to the help desk must present.
 */
public class HSKeyGenerator {
    private static HSKeyGenerator generator = null;
    private static String key = null;

    private HSKeyGenerator() {
        // 32 random bytes from SecureRandom, written as two lowercase hex digits each, give a
        // 64-character key.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        key = sb.toString();
    }

    /**
     * Synchronized so the key is made only once, even under concurrent first calls.
     */
    public static synchronized HSKeyGenerator getInstance() {
        if (generator == null) {
            generator = new HSKeyGenerator();
        }
        return generator;
    }

    public static String getKey() {
        // Forces creation first, so the returned key is never null.
        getInstance();
        return key;
    }
}
