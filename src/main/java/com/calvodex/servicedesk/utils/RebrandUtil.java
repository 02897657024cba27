/*
 * Reads one GlobalConfig flag through a lazily created singleton, so callers use
 * RebrandUtil.getInstance().isRebrand() and get a plain boolean with no checked exception.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Tells whether the product runs under another brand name. A rebranded product hides the
 * features that carry the maker's own technology (such as the sentiment field).
 */
public class RebrandUtil {

    private static RebrandUtil rebrandUtil = null;

    private RebrandUtil() {
    }

    public static synchronized RebrandUtil getInstance() {
        if (rebrandUtil == null) {
            rebrandUtil = new RebrandUtil();
        }
        return rebrandUtil;
    }

    /**
     * True when GlobalConfig (category "Rebrand", parameter "IS_REBRANDED") holds "true".
     */
    public boolean isRebrand() {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REBRANDED", "Rebrand"));
        } catch (Exception e) {
            // A failed lookup counts as not rebranded, and Boolean.parseBoolean also gives false
            // for a missing value or any text other than "true" in any case.
            return false;
        }
    }
}
