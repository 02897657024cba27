/*
 * Reads the configured server certificate file to count the whole days until it expires, and reads
 * the renewal threshold, so a caller can compare the two to decide whether renewal is due. Both
 * methods log and fall back to a fixed value on any problem instead of throwing.
 */
package com.calvodex.servicedesk.ssl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The SSL certificate the help desk's web server presents (the X.509 certificate file, PEM or
 * DER, of setting ssl.certificate.file) and when to remind about its renewal (GlobalConfig
 * SSL_RENEWAL_THRESHOLD of category SSL, in days, 30 by default).
 */
public class ImportSSLUtil {

    private static Logger logger = Logger.getLogger(ImportSSLUtil.class.getName());

    private static final String CERTIFICATE_SETTING = "ssl.certificate.file";
    private static final int DEFAULT_RENEWAL_THRESHOLD = 30;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static ImportSSLUtil importSSLUtil = null;

    private ImportSSLUtil() {
    }

    public static synchronized ImportSSLUtil getInstance() {
        if (importSSLUtil == null) {
            importSSLUtil = new ImportSSLUtil();
        }
        return importSSLUtil;
    }

    /**
     * Whole days until the certificate expires (0 or less once it has expired); -1 when no
     * certificate is configured or it cannot be read.
     */
    public int fetchNumberofDaysToExpiry() {
        String path = ServiceDeskServer.getSetting(CERTIFICATE_SETTING, "");
        // A blank setting means no certificate; whitespace around the path is trimmed before use.
        if (path == null || path.trim().isEmpty()) {
            return -1;
        }
        File file = new File(path.trim());
        if (!file.isFile()) {
            logger.log(Level.WARNING, "SSL certificate file {0} not found", file);
            return -1;
        }
        try (InputStream in = new FileInputStream(file)) {
            // CertificateFactory reads the first certificate of the stream, in PEM or DER form; a
            // file that holds no certificate throws and yields -1.
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            long remaining = certificate.getNotAfter().getTime() - System.currentTimeMillis();
            // floorDiv rounds toward minus infinity: 36 hours left gives 1, and 12 hours past
            // expiry gives -1, not 0.
            return (int) Math.floorDiv(remaining, DAY_MILLIS);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the SSL certificate " + file, e);
            return -1;
        }
    }

    /** Days before expiry from which the renewal is due. */
    public int getSSLRenewalThresholdInDays() {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSL_RENEWAL_THRESHOLD", "SSL");
        if (value != null) {
            try {
                // Surrounding spaces are trimmed, so " 45" yields 45; the number is not checked
                // for sign or range.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // A non-numeric value is logged and falls through to the default of 30, as a
                // missing one does.
                logger.log(Level.WARNING, "SSL_RENEWAL_THRESHOLD is not a number: {0}", value);
            }
        }
        return DEFAULT_RENEWAL_THRESHOLD;
    }
}
