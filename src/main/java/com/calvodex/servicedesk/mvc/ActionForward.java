/*
 * Immutable pair of a name and a view path: ActionMapping looks forwards up by name, and
 * ActionServlet dispatches the request to the path of the forward an action returns.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where the dispatcher goes after an action: a named view path.
 */
public class ActionForward {

    private final String name;
    private final String path;

    public ActionForward(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    /**
     * The view (page path) to render.
     */
    public String getPath() {
        return path;
    }
}
