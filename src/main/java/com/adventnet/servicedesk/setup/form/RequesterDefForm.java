/*
 * Carries the identity fields of a user being added or saved, on top of the user-defined fields of
 * UDFForm, into HdUserAdminUtil. Every field is a plain string with no checks in its setter;
 * HdUserAdminUtil trims and parses them, so the numeric fields must hold text that Long.valueOf
 * accepts.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * Form of a requester or technician being added or saved.
 */
public class RequesterDefForm extends UDFForm {

    /**
     * Stored user id as text; null or blank makes HdUserAdminUtil.saveUserDetails add a new user,
     * and addUserDetails writes the generated id back here.
     */
    private String userID;
    private String fullName;
    private String emailID;
    private String loginName;
    private String domainName;
    /**
     * Site id as text; non-numeric text makes adding or saving throw NumberFormatException.
     */
    private String site;
    /**
     * Only written to the log when a user is added.
     */
    private String fromModule;
    /**
     * Role id as text; setUserDefaultProjectRole gives it to the saved user, and null skips that
     * step.
     */
    private String projectRoleID;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmailID() {
        return emailID;
    }

    public void setEmailID(String emailID) {
        this.emailID = emailID;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getFromModule() {
        return fromModule;
    }

    public void setFromModule(String fromModule) {
        this.fromModule = fromModule;
    }

    public String getProjectRoleID() {
        return projectRoleID;
    }

    public void setProjectRoleID(String projectRoleID) {
        this.projectRoleID = projectRoleID;
    }
}
