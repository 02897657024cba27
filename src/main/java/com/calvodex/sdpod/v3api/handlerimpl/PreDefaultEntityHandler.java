/*
 * Maps operation names found in request paths to a fixed set of operations through
 * DefaultOperations.getOperation, which returns null for any other name so callers can fall back
 * to ordinary handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.handler.APIHandler;

/**
 * Base of the entity handlers: names the operations every entity offers besides plain get, list,
 * add, edit and delete. In a path they may be written with a leading underscore ("_metainfo").
 */
public abstract class PreDefaultEntityHandler extends APIHandler
{
	public enum DefaultOperations
	{
		ALLOWED_VALUES("allowed_values"),
		ALLOWED_VALUES_FOR_FIELDS("allowed_values_for_fields"),
		HISTORY("history"),
		METAINFO("metainfo"),
		MOVE_TO_TRASH("move_to_trash"),
		RESTORE_FROM_TRASH("restore_from_trash"),
		TOTAL_COUNT("total_count");

		private final String operationName;

		DefaultOperations(String operationName)
		{
			this.operationName = operationName;
		}

		public String getOperationName()
		{
			return operationName;
		}

		/**
		 * The default operation of this name (with or without a leading underscore), or null.
		 */
		public static DefaultOperations getOperation(String name)
		{
			if(name == null)
			{
				return null;
			}
			// Only one leading underscore is removed: "_history" matches HISTORY, but "__history"
			// does not.
			String plain = name.startsWith("_") ? name.substring(1) : name;
			for(DefaultOperations op : values())
			{
				// Case is ignored, so "_MetaInfo" gives METAINFO.
				if(op.operationName.equalsIgnoreCase(plain))
				{
					return op;
				}
			}
			return null;
		}
	}
}
