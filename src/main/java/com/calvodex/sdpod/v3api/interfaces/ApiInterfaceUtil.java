/*
 * Holds a single stateless ApiInterface and hands it to every caller, so message lookups go
 * straight through to Message.localize.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.message.Message;

/**
 * Gives the implementation of ApiInterface: texts come from the current user's resource bundle.
 */
public class ApiInterfaceUtil
{
	private static final ApiInterface IMPL = new ApiInterface()
	{
		@Override
		public String getI18nMsg(String key, String[] args)
		{
			return Message.localize(key, args);
		}
	};

	/**
	 * Static access only, so no instances are made.
	 */
	private ApiInterfaceUtil()
	{
	}

	public static ApiInterface getApiInterfaceImpl()
	{
		return IMPL;
	}
}
