/*
 * Abstract base every v2 executor extends. SDPAPIV2Servlet instantiates an executor reflectively
 * and then calls only performOperation. The form passed in is the executor's only channel for
 * input and for results.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import java.util.HashMap;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * Base of the v2 API executors: one executor serves one entity of a module; it reads its input
 * from the form and writes its statuses and output back to it.
 */
public abstract class SDPAPIV2ModuleExecutor {
    public SDPAPIForm apiForm;
    public MessageUtil messageUtil;

    /**
     * Subclasses need a public constructor with exactly this signature, because the servlet finds
     * it with getConstructor(SDPAPIForm.class).
     */
    public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
        this.apiForm = apiForm;
        this.messageUtil = new MessageUtil();
    }

    /** Runs the operation; the answer goes to the form. */
    public abstract Object performOperation() throws SDPAPIException, Exception;

    /** Fields returned when the client asks for none. */
    public abstract String[] getDefaultFields() throws Exception;

    /** Input field name to its type, for validation. */
    public abstract HashMap<String, Object> getFieldTypeMap() throws Exception;

    public abstract String getSingularModuleName() throws Exception;

    /** Whether the input is validated against getFieldTypeMap before performOperation. */
    public abstract Boolean isValidationNeeded() throws Exception;
}
