package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of an entity that has additional fields.
 */
public class UDFForm extends ActionForm {
}
