/*
 * Routes *.do requests through a fixed table that maps each path to an action class, a form class
 * and a mapping. service first checks the path, then the signed-in user. It then builds a new
 * form, binds parameters into it by reflection, exposes it as a request attribute, runs a new
 * action and dispatches to the path of the returned forward. Requests share nothing except the
 * static table.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.workorder.action.WorkOrderListAction;
import com.adventnet.servicedesk.workorder.form.WorkOrderListForm;

/**
 * The dispatcher of the *.do pages: finds the action of the path, makes a new form of its form
 * class, fills the form from the request parameters (parameter "x" through setX with one String
 * or Object argument), runs the action and forwards to the page of the forward it returns. The
 * form is also put on the request under its class's simple name for the page. A request with no
 * signed-in user goes to the "AuthError" forward before any action runs.
 */
public class ActionServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(ActionServlet.class.getName());

    /**
     * Filled once by the static block and only read afterwards; only /WOListView.do is registered,
     * so every other servlet path gets 404.
     */
    private static final Map<String, ActionConfig> ACTIONS = new HashMap<String, ActionConfig>();

    static {
        ACTIONS.put("/WOListView.do", new ActionConfig(WorkOrderListAction.class, WorkOrderListForm.class,
                new ActionMapping(new ActionForward("success", "/views/WOListView"), new ActionForward("AuthError", "/views/AuthError"))));
    }

    private static class ActionConfig {
        final Class<? extends CommonAction> actionClass;
        final Class<? extends ActionForm> formClass;
        final ActionMapping mapping;

        ActionConfig(Class<? extends CommonAction> actionClass, Class<? extends ActionForm> formClass, ActionMapping mapping) {
            this.actionClass = actionClass;
            this.formClass = formClass;
            this.mapping = mapping;
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ActionConfig config = ACTIONS.get(request.getServletPath());
        if (config == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The check comes before the form or action is created, so a request without a signed-in
        // user runs no action code; every mapping must contain an AuthError forward, because
        // findForward returns null otherwise.
        if (AuthUtil.getUserCredential() == null) {
            request.getRequestDispatcher(config.mapping.findForward("AuthError").getPath()).forward(request, response);
            return;
        }
        ActionForward forward;
        try {
            // Form and action are new instances for each request, so their fields carry no state
            // from one request to the next; both need a no-argument constructor.
            ActionForm form = config.formClass.getDeclaredConstructor().newInstance();
            bind(form, request);
            // Set before execute, so the action and the page see the same bound form, e.g. under
            // the key WorkOrderListForm.
            request.setAttribute(config.formClass.getSimpleName(), form);
            CommonAction action = config.actionClass.getDeclaredConstructor().newInstance();
            forward = action.execute(config.mapping, form, request, response);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Action of " + request.getServletPath() + " failed", e);
            throw new ServletException(e);
        }
        // A null forward leaves the response as the action wrote it.
        if (forward != null) {
            request.getRequestDispatcher(forward.getPath()).forward(request, response);
        }
    }

    /**
     * Sets each request parameter that the form has a one-argument String or Object setter for.
     */
    private void bind(ActionForm form, HttpServletRequest request) throws Exception {
        for (Method method : form.getClass().getMethods()) {
            String name = method.getName();
            // The length check skips a method named just "set", which has no property name.
            if (!name.startsWith("set") || name.length() < 4 || method.getParameterCount() != 1) {
                continue;
            }
            Class type = method.getParameterTypes()[0];
            if (type != String.class && type != Object.class) {
                continue;
            }
            // The parameter name drops "set" and lower-cases the next letter, e.g. setSortOrder
            // reads parameter sortOrder; getParameter gives only the first value of a repeated
            // parameter.
            String value = request.getParameter(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            if (value != null) {
                method.invoke(form, value);
            }
        }
    }
}
