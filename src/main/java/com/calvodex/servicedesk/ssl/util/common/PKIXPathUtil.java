/*
 * Walks the cause chain of an exception looking for an SSL, certificate or certificate-path
 * exception. The check can be limited to when a security provider with FIPS in its name is
 * installed. The single ErrorCode value is only passed through to the log message.
 */
package com.calvodex.servicedesk.ssl.util.common;

import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Recognises failures of a TLS connection (handshake or certificate path) among the errors of an
 * outgoing call, however deeply they are wrapped.
 */
public class PKIXPathUtil {

    private static Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());

    private static PKIXPathUtil pkixPathUtil = null;

    /** The kind of TLS failure looked for. */
    public enum ErrorCode {
        /** Any handshake or certificate path failure. */
        UNKNOWN_ERROR;
    }

    private PKIXPathUtil() {
    }

    public static synchronized PKIXPathUtil getInstance() {
        if (pkixPathUtil == null) {
            pkixPathUtil = new PKIXPathUtil();
        }
        return pkixPathUtil;
    }

    /**
     * True when the exception (or one of its causes) is a TLS failure of the kind: an SSL
     * exception, or a certificate or certificate-path error. With fipsOnly, only while the JVM
     * runs a FIPS security provider.
     */
    public boolean detectSSLHandshakeErrorFIPS(ErrorCode errorCode, boolean fipsOnly, Exception exception) {
        // With fipsOnly set and no FIPS provider, every exception is reported as not a TLS
        // failure.
        if (exception == null || (fipsOnly && !isFIPSMode())) {
            return false;
        }
        Throwable cause = exception;
        int depth = 0;
        // At most 20 throwables are examined, the exception itself counting as the first, so a
        // very long or looping cause chain still ends.
        while (cause != null && depth++ < 20) {
            if (cause instanceof SSLException || cause instanceof CertPathBuilderException || cause instanceof CertPathValidatorException
                    || cause instanceof CertificateException) {
                logger.log(Level.INFO, "TLS failure ({0}): {1}", new Object[]{errorCode, cause.toString()});
                return true;
            }
            // A throwable that is its own cause ends the walk, since following getCause would
            // otherwise return the same object again.
            cause = cause.getCause() == cause ? null : cause.getCause();
        }
        return false;
    }

    private boolean isFIPSMode() {
        for (Provider provider : Security.getProviders()) {
            // Matches any installed provider whose name contains FIPS in any letter case.
            if (provider.getName().toUpperCase().contains("FIPS")) {
                return true;
            }
        }
        return false;
    }
}
