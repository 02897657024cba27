/*
 * Bean class whose id getter simply returns the id EntityBeanObject holds.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of an AI prediction module (its id names the module's training data).
 */
public class ZiaPredictionModule extends EntityBeanObject
{
	@Override
	public Long getId()
	{
		return super.getId();
	}
}
