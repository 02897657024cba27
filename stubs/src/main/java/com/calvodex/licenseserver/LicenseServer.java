// Stand-in for the licence server: it holds no licence and grants nothing.
package com.calvodex.licenseserver;

import java.util.Properties;

/**
 * The licence of this installation: there is none. No licence properties, not an MSP or SCP
 * licence, not an AWS pay-as-you-go instance, the lowest edition ("Standard"), and of the
 * licensed modules only "Requests" is enabled. Nothing here can set or change a licence.
 */
public class LicenseServer
{
    public static final String LOWEST_EDITION = "Standard";
    public static final String REQUESTS_MODULE = "Requests";

    private LicenseServer()
    {
    }

    /**
     * The properties of the licence held: none, so an empty set each time.
     */
    public static Properties getLicenseProperties()
    {
        return new Properties();
    }

    public static String getLicenseType()
    {
        return LOWEST_EDITION;
    }

    public static boolean isMSP()
    {
        return false;
    }

    public static boolean isSCP()
    {
        return false;
    }

    public static boolean isAwsPAYGInstance()
    {
        return false;
    }

    public static boolean isModuleEnabled(String moduleName)
    {
        return REQUESTS_MODULE.equals(moduleName);
    }
}
