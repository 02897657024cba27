/*
 * Four message types; EntityMessages counts only FAILED as a failure, sent as "failed".
 */
package com.calvodex.sdpod.v3api.message;

/**
 * Type of one response message; its lower-case name is the "type" sent to the client.
 */
public enum MessageType
{
	SUCCESS, FAILED, WARNING, INFO;

	public String getTypeString()
	{
		return name().toLowerCase();
	}
}
