/*
 * Reads the user's id and login name from the bean's JSON; getId only delegates.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a user (entities "user" and "technician").
 */
public class UserBean extends EntityBeanObject
{
	@Override
	public Long getId()
	{
		return super.getId();
	}

	public String getLoginName()
	{
		return getStringValue("login_name");
	}
}
