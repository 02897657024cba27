/*
 * Signs stored-link ids into keys with HMAC-SHA256 under a per-installation secret kept in
 * GlobalConfig, and strips path-escaping pieces from file names. getEncodeKey reads the secret
 * through getSecret, which creates and saves it on first use. The shared instance is made lazily
 * under a lock.
 */
package com.calvodex.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Keys for links sent out in mails, and clean-up of file names taken from input.
 */
public class SecurityUtil {

    private static Logger logger = Logger.getLogger(SecurityUtil.class.getName());

    private static SecurityUtil securityUtil = null;

    private SecurityUtil() {
    }

    public static synchronized SecurityUtil getInstance() {
        if (securityUtil == null) {
            securityUtil = new SecurityUtil();
        }
        return securityUtil;
    }

    /**
     * The key that a mailed link carries for a stored link (EncryptedURLDetails id): the id and a
     * signature of it made with this installation's secret, "&lt;id&gt;-&lt;signature&gt;". Only a key made
     * here matches its id, so ids cannot be guessed into keys.
     */
    public String getEncodeKey(Long urlId) throws Exception {
        if (urlId == null) {
            return null;
        }
        // A new Mac is created and keyed on every call, so no Mac object is shared between
        // threads.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal(urlId.toString().getBytes(StandardCharsets.UTF_8));
        // The signature's 64 hex digits are cut to the first 32, so id 42 gives "42-" followed by
        // 32 hex digits. Replacing the stored secret makes every key made before it stop matching.
        return urlId + "-" + Hex.encodeHexString(signature).substring(0, 32);
    }

    /**
     * The installation's link secret (GlobalConfig "URL_KEY_SECRET" of category "Security"),
     * made once at random and kept.
     */
    private synchronized String getSecret() {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        String secret = config.getGlobalConfigValue("URL_KEY_SECRET", "Security");
        // An empty value counts as missing. The method is synchronized, so two first calls on this
        // instance do not each make and store a different secret.
        if (secret == null || secret.isEmpty()) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            secret = Hex.encodeHexString(random);
            config.addOrUpdateGlobalConfig("URL_KEY_SECRET", "Security", secret);
            logger.log(Level.INFO, "Link secret created");
        }
        return secret;
    }

    /**
     * The name without the parts that could leave a folder: "..", path separators at the start,
     * and characters not allowed in names. Null stays null.
     */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        // Backslashes become slashes first, so Windows-style separators are caught by the same
        // checks. NUL characters are dropped.
        String cleaned = name.replace('\\', '/').replace("\0", "");
        // This loops because one pass can create a new "../". For example, "..././x" becomes
        // "../x", and the next pass reduces it to "x". A bare ".." left over becomes empty.
        while (cleaned.contains("../") || cleaned.contains("/..") || cleaned.equals("..")) {
            cleaned = cleaned.replace("../", "").replace("/..", "");
            if (cleaned.equals("..")) {
                cleaned = "";
            }
        }
        // Leading slashes are removed so the name cannot be absolute. For example, "/etc/x"
        // becomes "etc/x".
        while (cleaned.startsWith("/")) {
            cleaned = cleaned.substring(1);
        }
        // Finally, the characters : * ? " < > and | are deleted. Inner slashes stay, so "a/b" is
        // still a relative path.
        return cleaned.replaceAll("[:*?\"<>|]", "");
    }
}
