// Stand-in for the sign-in framework's holder of the current thread's credential.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

/**
 * Keeps the credential of the user the current thread works for. The sign-in filter sets it for
 * each request and flushes it afterwards; code that acts for another user (a bot message, a
 * scheduled job) sets and flushes it the same way.
 */
public class AuthUtil
{
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

    public static void setUserCredential(Credential credential)
    {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /**
     * The credential set on this thread, or null when no user is signed in.
     */
    public static Credential getUserCredential()
    {
        return CREDENTIAL.get();
    }

    public static void flushCredentials()
    {
        CREDENTIAL.remove();
    }
}
