/*
 * Plain holder whose public fields are filled in while a path is parsed and read afterwards; any
 * of them may stay null when the path lacks that part.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The parts of a v3 API path: the entity addressed, the record id, where it sits below other
 * records, and the convenience operation (with its parameter) named after it.
 */
public class URIParseResult
{
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public Entity entity;
	public Long entityId;
	public String firstTokenInPath;
	public NavigationInfo navigationInfo;
	public String path;

	@Override
	public String toString()
	{
		// Text for logging; null parts print as "null".
		return "entity=" + entity + ", id=" + entityId + ", nav=" + navigationInfo + ", operation=" + convenienceOperationName + "/" + convenienceOperationParam;
	}
}
