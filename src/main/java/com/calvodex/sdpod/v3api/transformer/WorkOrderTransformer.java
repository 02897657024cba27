/*
 * Request transformer whose no-argument form looks up the "request" entity;
 * handleDateTimeValuesForGetAll only forwards to the inherited date formatting, which changes the
 * bean in place and returns it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Shapes a request's bean for list answers.
 */
public class WorkOrderTransformer extends EntityTransformer
{
	public WorkOrderTransformer()
	{
		super(Entity.getByName("request"));
	}

	public WorkOrderTransformer(Entity entity)
	{
		super(entity);
	}

	/**
	 * Gives the request's date fields their value/display_value form, in place.
	 */
	public Object handleDateTimeValuesForGetAll(WorkOrder woBean)
	{
		return handleDateTimeValues(woBean);
	}
}
