package com.calvodex.servicedesk.mvc;

/**
 * The form of an action: the request's parameters, filled into a subclass's properties by the
 * dispatcher before the action runs.
 */
public class ActionForm {
}
