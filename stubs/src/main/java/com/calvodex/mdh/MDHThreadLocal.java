// Stand-in for the multi-helpdesk framework's per-thread portal and user context.
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * What the current thread works on: the helpdesk (portal) id, the user id, a map of additional
 * information set by the code for later steps of the same work, and two flags. Nothing is shared
 * between threads; remove() clears it all.
 */
public class MDHThreadLocal
{
    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    private static class Context
    {
        private Long helpdeskId;
        private Long userId;
        private Boolean skipUserValidation = Boolean.FALSE;
        private boolean aiAgentEnabled;
        private final Map<String, Object> additionalInfo = new HashMap<String, Object>();
    }

    public static Long getHelpdesk()
    {
        return CONTEXT.get().helpdeskId;
    }

    public static void setHelpdeskId(Long helpdeskId)
    {
        CONTEXT.get().helpdeskId = helpdeskId;
    }

    /**
     * Makes the given portal the thread's portal. There is one portal, whose details need no
     * loading, so only its id is kept.
     */
    public static void loadHelpdeskDetails(Long helpdeskId)
    {
        setHelpdeskId(helpdeskId);
    }

    public static Long getUserId()
    {
        return CONTEXT.get().userId;
    }

    public static void setUserId(Long userId)
    {
        CONTEXT.get().userId = userId;
    }

    public static Object getAdditionalInfo(String key)
    {
        return CONTEXT.get().additionalInfo.get(key);
    }

    public static void setAdditionalInfo(String key, Object value)
    {
        CONTEXT.get().additionalInfo.put(key, value);
    }

    public static void removeAdditionalInfo(String key)
    {
        CONTEXT.get().additionalInfo.remove(key);
    }

    /**
     * True while the thread acts across portals and skips the check that a user belongs to the
     * current portal; false unless set.
     */
    public static Boolean skipUserValidation()
    {
        return CONTEXT.get().skipUserValidation;
    }

    public static void setUserSkipValidation(Boolean skip)
    {
        CONTEXT.get().skipUserValidation = skip != null ? skip : Boolean.FALSE;
    }

    public static boolean isAIAgentEnabled()
    {
        return CONTEXT.get().aiAgentEnabled;
    }

    public static void setAIAgentEnabled(boolean enabled)
    {
        CONTEXT.get().aiAgentEnabled = enabled;
    }

    /**
     * False: the thread always works inside the one portal, never in the organisation-wide
     * directory that stands above several portals.
     */
    public static Boolean isESMDirectory()
    {
        return Boolean.FALSE;
    }

    public static void remove()
    {
        CONTEXT.remove();
    }
}
