/*
 * Marks a request for an incident template; getTemplateAPI compares isServiceTemplate with the
 * template's catalog flag.
 */
package com.calvodex.servicedesk.template.request_templates;

/**
 * The kind of request template asked for: an incident template.
 */
public class RequestTemplateForm {

    /** Whether the template asked for is a service (catalog) template. */
    public boolean isServiceTemplate() {
        return false;
    }
}
