/*
 * The abstract entry point that each entity's handler implements; the caller passes the whole
 * request and reads the outcome back from it.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Serves the v3 API calls of one entity: handleAPICall runs the call described by the request
 * and leaves its answer in the request (er and result).
 */
public abstract class APIHandler
{
	public abstract void handleAPICall(APIRequest request) throws Exception;
}
