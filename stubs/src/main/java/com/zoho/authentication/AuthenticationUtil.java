// Stand-in for the sign-in framework's account lookup of the signed-in user.
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class AuthenticationUtil
{
    /**
     * The account id of the credential on the current thread, or null when no user is signed in.
     */
    public static Long getAccountID()
    {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null ? credential.getAccountId() : null;
    }
}
