/*
 * Grants a permission when the signed-in user, as ServiceDeskUtil reports it, holds the role named
 * by the permission or the SDAdmin role.
 */
package com.adventnet.servicedesk.utils;

/**
 * Permission checks of the page actions: a permission is a role of the signed-in user.
 */
public class SDAuthorizationUtil {

    private static SDAuthorizationUtil sdAuthUtil = null;

    public static synchronized SDAuthorizationUtil getInstance() {
        if (sdAuthUtil == null) {
            sdAuthUtil = new SDAuthorizationUtil();
        }
        return sdAuthUtil;
    }

    /**
     * True when the signed-in user of the request holds the permission (role) or is SDAdmin.
     */
    public boolean isUserPermitted(Object request, String permission) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // SDAdmin passes every check, even for a permission name that matches no role.
        return sdUtil.isUserContainsRole(permission) || sdUtil.isUserContainsRole("SDAdmin");
    }
}
