/*
 * A lazily created singleton passes a site id and a configuration id to ServiceDeskUtil to find
 * which site's settings of that kind the site refers to.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Site settings of the admin pages.
 */
public class AdminOperationalUtil {

    private static AdminOperationalUtil adminOperationalUtil = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AdminOperationalUtil getInstance() {
        if (adminOperationalUtil == null) {
            adminOperationalUtil = new AdminOperationalUtil();
        }
        return adminOperationalUtil;
    }

    /**
     * The site whose settings of this kind the site uses.
     */
    public Long getReferedSiteID(long siteId, int configId) {
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configId);
    }
}
