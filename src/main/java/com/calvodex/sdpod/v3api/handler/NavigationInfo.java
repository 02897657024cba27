/*
 * Forms a linked chain from the nearest parent up to the top of the URL. Lookups walk it upward
 * through grandParentInfo, and getParentPath rebuilds the path by recursing to the top first.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Where a call sits below other records in the URL: for /requests/5/notes the parent entity is
 * request, the parent id 5 and the referring field the request's "notes" link. Deeper URLs chain
 * to the grand-parent's information.
 */
public class NavigationInfo
{
	private Entity parentEntity;
	private Long parentId;
	private Field refField;
	private NavigationInfo grandParentInfo;

	public NavigationInfo()
	{
	}

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo)
	{
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	/**
	 * The id of the record of this entity (or of an entity descending from it) on the path, or
	 * null when the path has none.
	 */
	public Long getEntityIdInPath(String entityName)
	{
		// The nearest parent is searched first. A match by name works even for entities unknown to
		// getByName; a known entity also matches its descendants. Example: a call on
		// /requests/5/approval_levels/3/approvals, asked for request, passes the level (3) and
		// returns 5.
		Entity wanted = Entity.getByName(entityName);
		NavigationInfo current = this;
		while(current != null)
		{
			Entity ent = current.parentEntity;
			if(ent != null && (ent.getName().equals(entityName) || (wanted != null && (ent == wanted || ent.isDescendantOf(wanted)))))
			{
				return current.parentId;
			}
			current = current.grandParentInfo;
		}
		return null;
	}

	public NavigationInfo getGrandParentInfo()
	{
		return grandParentInfo;
	}

	public Entity getParentEntity()
	{
		return parentEntity;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public Field getRefField()
	{
		return refField;
	}

	/**
	 * The URL path of the parent record, e.g. "/requests/5".
	 */
	public String getParentPath()
	{
		StringBuilder path = new StringBuilder();
		if(grandParentInfo != null)
		{
			// The grandparent's referring field names the segment that leads to this parent, and
			// the parent's plural name is used when there is none. Example: grandparent
			// /requests/5 with field approval_levels and id 3 gives /requests/5/approval_levels/3.
			path.append(grandParentInfo.getParentPath()).append('/').append(grandParentInfo.getRefField() != null ? grandParentInfo.getRefField().getName() : parentEntity.getPluralName());
		}
		else
		{
			// At the top of the chain the entity's own path is the start, so parentEntity must be
			// set there.
			path.append(parentEntity.getPath());
		}
		// A null id leaves the path ending at the collection segment.
		if(parentId != null)
		{
			path.append('/').append(parentId);
		}
		return path.toString();
	}

	@Override
	public String toString()
	{
		// Appends the field the call refers through, e.g. /requests/5 plus notes gives
		// /requests/5/notes.
		return getParentPath() + (refField != null ? "/" + refField.getName() : "");
	}
}
