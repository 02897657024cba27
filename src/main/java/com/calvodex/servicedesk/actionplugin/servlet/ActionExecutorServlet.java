package com.calvodex.servicedesk.actionplugin.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets that run the menu actions of integrated products.
 */
public abstract class ActionExecutorServlet extends HttpServlet {
}
