/*
 * Maps HTTP method names to the four operations, ignoring letter case, so "post" and "POST" both
 * give ADD; a null or unlisted method gives null, which callers must check.
 */
package com.calvodex.sdpod.v3api;

/**
 * The four operations of the v3 API; each HTTP method maps to one of them.
 */
public enum EntityOperation
{
	ADD, GET, UPDATE, DELETE;

	/**
	 * POST is ADD, GET is GET, PUT is UPDATE and DELETE is DELETE; anything else is null.
	 */
	public static EntityOperation forHttpMethod(String method)
	{
		if(method == null)
		{
			return null;
		}
		switch(method.toUpperCase())
		{
			case "POST":
				return ADD;
			case "GET":
				return GET;
			case "PUT":
				return UPDATE;
			case "DELETE":
				return DELETE;
			default:
				return null;
		}
	}
}
