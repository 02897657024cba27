/*
 * Carries four public flags, all false until a caller sets them; nothing in this class reads or
 * checks them.
 */
package com.calvodex.sdpod.v3api;

/**
 * How a call is to be run: whether it came from a client (the API servlet) or from the program
 * itself, whether authorization and field validation are skipped, and whether it is part of an
 * import.
 */
public class RequestPolicy
{
	public boolean fromClient;
	public boolean skipAuthorization;
	public boolean skipValidation;
	public boolean isImport;
}
