package com.calvodex.sdpod.v3api.interfaces;

/**
 * Services of the product that the API framework uses: texts of the resource bundle.
 */
public interface ApiInterface
{
	/**
	 * The text of a resource key with its {n} arguments filled in.
	 */
	String getI18nMsg(String key, String[] args);
}
