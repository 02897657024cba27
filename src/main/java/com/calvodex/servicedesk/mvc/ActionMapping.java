/*
 * Maps forward names to ActionForward objects for one action path; ActionServlet looks up
 * AuthError itself and passes the mapping to the action, which picks success.
 */
package com.calvodex.servicedesk.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of one action path: its named forwards.
 */
public class ActionMapping {

    private final Map<String, ActionForward> forwards = new LinkedHashMap<String, ActionForward>();

    public ActionMapping(ActionForward... forwards) {
        for (ActionForward forward : forwards) {
            // A later forward with the same name replaces an earlier one.
            this.forwards.put(forward.getName(), forward);
        }
    }

    /**
     * The forward with the name (e.g. "success", "AuthError"); null when the mapping has none.
     */
    public ActionForward findForward(String name) {
        return forwards.get(name);
    }
}
