/*
 * Adds to the default validation a lookup of who holds each organisational role. One query reads
 * every OrgRoleUsers row of the roles asked for. Each row is then scored by how closely it fits
 * the given user and group, and the best-fitting row wins for its role.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Validator of approvals; it also resolves organisational roles (e.g. "reporting manager") to the
 * user holding them, from the table OrgRoleUsers.
 */
public class ApprovalValidator extends DefaultEntityValidator
{
	public ApprovalValidator()
	{
	}

	public ApprovalValidator(Entity entity)
	{
		super(entity);
	}

	/**
	 * For each org role, the user holding it for the given user (the requester), else for the
	 * given group, else for everyone. Roles no one holds are left out.
	 */
	public HashMap getUserIdforOrgRole(ArrayList<Long> orgRoleIds, Long userId, Long queueId) throws Exception
	{
		HashMap<Long, Long> roleToUser = new HashMap<>();
		// A null or empty list returns an empty map without any query.
		if(orgRoleIds == null || orgRoleIds.isEmpty())
		{
			return roleToUser;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrgRoleUsers"));
		query.addSelectColumn(Column.getColumn("OrgRoleUsers", "*"));
		query.setCriteria(new Criteria(Column.getColumn("OrgRoleUsers", "ORG_ROLEID"), orgRoleIds.toArray(), 8));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		// Holds the best score seen so far for each role. A later row replaces the kept user only
		// with a strictly higher score, so among rows of equal score the first one read wins.
		HashMap<Long, Integer> rank = new HashMap<>();
		Iterator rows = dobj.getRows("OrgRoleUsers");
		while(rows != null && rows.hasNext())
		{
			Row row = (Row) rows.next();
			Long roleId = row.getLong("ORG_ROLEID");
			Long forUser = row.getLong("FOR_USERID");
			Long forQueue = row.getLong("QUEUEID");
			int score;
			// Each row names one scope: a user, else a group, else nobody. Rows scoped to another
			// user or another group are skipped, not used as a fallback. Example: for role 7, a
			// row for this user scores 3 and beats a row for this group (2) and a row for everyone
			// (1).
			if(forUser != null)
			{
				if(!forUser.equals(userId))
				{
					continue;
				}
				score = 3;
			}
			else if(forQueue != null)
			{
				if(!forQueue.equals(queueId))
				{
					continue;
				}
				score = 2;
			}
			else
			{
				score = 1;
			}
			Integer best = rank.get(roleId);
			if(best == null || score > best)
			{
				rank.put(roleId, score);
				roleToUser.put(roleId, row.getLong("USERID"));
			}
		}
		return roleToUser;
	}
}
