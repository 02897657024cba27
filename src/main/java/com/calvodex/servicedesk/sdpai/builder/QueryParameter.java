/*
 * Holds the action name, the query text and an HTML flag for one AI service request. Each setter
 * returns the same object, so a query can be built in one chained expression.
 */
package com.calvodex.servicedesk.sdpai.builder;

/**
 * A question to the AI service: the action asked for and the text it is asked about.
 */
public class QueryParameter {
    private String actionName;
    private String queryString;
    /**
     * Stays false until setHtmlContentFlag is called.
     */
    private boolean htmlContent;

    public QueryParameter() {
    }

    public QueryParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public QueryParameter setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    /** True when the query string is HTML. */
    public QueryParameter setHtmlContentFlag(boolean htmlContent) {
        this.htmlContent = htmlContent;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public String getQueryString() {
        return queryString;
    }

    public boolean isHtmlContent() {
        return htmlContent;
    }
}
