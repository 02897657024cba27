/*
 * Holds the values posted by the request list page so that the page's action can read them back.
 * Every field is a plain get/set pair, except that the view name accepts any object and keeps only
 * its text.
 */
package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the request list page (/WOListView.do): the chosen view, the technician filter,
 * the refresh time and the bulk operation asked for.
 */
public class WorkOrderListForm extends ActionForm {

    private String viewName;
    private String globalViewName;
    private String technician;
    private String refreshTime;
    /**
     * Typed as Object, so whatever the caller sets is passed back unchanged.
     */
    private Object reqOperation;

    public String getViewName() {
        return viewName;
    }

    /**
     * A null argument stays null; anything else is stored as its toString() value.
     */
    public void setViewName(Object viewName) {
        this.viewName = viewName == null ? null : viewName.toString();
    }

    public String getGlobalViewName() {
        return globalViewName;
    }

    public void setGlobalViewName(String globalViewName) {
        this.globalViewName = globalViewName;
    }

    public String getTechnician() {
        return technician;
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }

    public String getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(String refreshTime) {
        this.refreshTime = refreshTime;
    }

    public Object getReqOperation() {
        return reqOperation;
    }

    public void setReqOperation(Object reqOperation) {
        this.reqOperation = reqOperation;
    }
}
