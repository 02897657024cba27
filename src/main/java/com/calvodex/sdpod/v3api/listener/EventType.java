/*
 * Kinds of record change carried by EntityEvent and passed to EntityListener.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * What happened to a record.
 */
public enum EventType
{
	ADD, UPDATE, DELETE;
}
