/*
 * Overrides the form's kind so that getTemplateAPI accepts only catalog templates.
 */
package com.calvodex.servicedesk.template.request_templates;

/**
 * The kind of request template asked for: a service (catalog) template.
 */
public class ServiceTemplateForm extends RequestTemplateForm {

    @Override
    public boolean isServiceTemplate() {
        return true;
    }
}
