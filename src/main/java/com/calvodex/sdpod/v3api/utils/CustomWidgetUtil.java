/*
 * Looks up custom widgets and decides whether one may be shown in a place. getCustomApp turns a
 * CustomWidget row into a small JSON of its app id and location. isUserAllowed checks that JSON
 * against the licensed module flag and the place asked for.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Custom widgets: widgets of custom apps (table CustomWidget: WIDGETID, APPID, LOCATION) shown in
 * a place of the product (e.g. "dashboard"). They are a licensed module.
 */
public class CustomWidgetUtil {

    /**
     * Lazily created singleton shared by all callers.
     */
    private static CustomWidgetUtil instance = null;

    private CustomWidgetUtil() {
    }

    public static synchronized CustomWidgetUtil getInstance() {
        if (instance == null) {
            instance = new CustomWidgetUtil();
        }
        return instance;
    }

    public boolean isCustomWidgetEnabled() {
        // Checked on each call, so turning the module on or off takes effect without a restart.
        return ServiceDeskUtil.getInstance().isModuleEnabled("CustomWidgets");
    }

    /**
     * The app of the widget with the place it is shown in ({"id", "location"}); null for an
     * unknown widget.
     */
    public Object getCustomApp(Long widgetId) throws Exception {
        DataObject widgetDO = DataAccessUtil.getInstance().get("CustomWidget", new Criteria(Column.getColumn("CustomWidget", "WIDGETID"), widgetId, 0));
        if (!widgetDO.containsTable("CustomWidget")) {
            return null;
        }
        // putOpt leaves out "location" when the column is null, and such an app never passes
        // isUserAllowed.
        return new JSONObject().put("id", widgetDO.getFirstValue("CustomWidget", "APPID")).putOpt("location", widgetDO.getFirstValue("CustomWidget", "LOCATION"));
    }

    /**
     * True when custom widgets are enabled and the app's widget is shown in the place.
     */
    public boolean isUserAllowed(Object app, String location) {
        // optString gives "" for a missing location, so the check fails unless location is exactly
        // the stored value. A null app or an app of another type gives false.
        return isCustomWidgetEnabled() && app instanceof JSONObject && location != null && location.equals(((JSONObject) app).optString("location"));
    }
}
