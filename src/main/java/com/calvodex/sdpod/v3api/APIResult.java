/*
 * Wraps an answer so callers can ask for its JSON for an operation; with no answer set, an empty
 * JSON object is returned instead.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The result of a call: its answer (er) and the JSON sent for it.
 */
public class APIResult
{
	public EntityOrRelationshipResponse er;

	public APIResult()
	{
	}

	public APIResult(EntityOrRelationshipResponse er)
	{
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation)
	{
		return er == null ? new JSONObject() : er.getResultJSON(operation);
	}
}
