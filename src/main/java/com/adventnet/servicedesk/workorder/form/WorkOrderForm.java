/*
 * Holds the values that the request pages and the list's spot edit post for one request: its id,
 * technician, group, site, dueByDate and frDueByDate, each date with its own changed value, and a
 * spot-edit flag. Each value is a plain field with a getter and a setter, kept as submitted, with
 * no parsing or checking here.
 */
package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Request form of the request pages and the spot edit of the list.
 */
public class WorkOrderForm extends ActionForm {

    private String workOrderID;
    private String technician;
    private String group;
    private String siteID;
    /**
     * The dates and their changed values are all strings, so no conversion to dates is done in
     * this form.
     */
    private String dueByDate;
    private String dueByDateChanged;
    private String frDueByDate;
    private String frDueByDateChanged;
    /**
     * False until it is set, so a form counts as a spot edit only after setSpotEdit(true).
     */
    private boolean spotEdit;

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getTechnician() {
        return technician;
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getDueByDate() {
        return dueByDate;
    }

    public void setDueByDate(String dueByDate) {
        this.dueByDate = dueByDate;
    }

    public String getDueByDateChanged() {
        return dueByDateChanged;
    }

    public void setDueByDateChanged(String dueByDateChanged) {
        this.dueByDateChanged = dueByDateChanged;
    }

    public String getFrDueByDate() {
        return frDueByDate;
    }

    public void setFrDueByDate(String frDueByDate) {
        this.frDueByDate = frDueByDate;
    }

    public String getFrDueByDateChanged() {
        return frDueByDateChanged;
    }

    public void setFrDueByDateChanged(String frDueByDateChanged) {
        this.frDueByDateChanged = frDueByDateChanged;
    }

    public boolean isSpotEdit() {
        return spotEdit;
    }

    public void setSpotEdit(boolean spotEdit) {
        this.spotEdit = spotEdit;
    }
}
