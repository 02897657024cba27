/*
 * Lazily created singleton that removes project template memberships for a set of users with a
 * single delete on ProjectTemplateMembers matched by USERID.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Members of projects and of project templates (ProjectTemplateMembers: TEMPLATEID, USERID).
 */
public class MemberUtil {

    private static MemberUtil instance = null;

    private MemberUtil() {
    }

    public static synchronized MemberUtil getInstance() {
        if (instance == null) {
            instance = new MemberUtil();
        }
        return instance;
    }

    /**
     * Takes the users out of every project template.
     */
    public void removeMembersFromProjectTemplate(String[] userIds) throws Exception {
        // Null or empty input deletes nothing and makes no database call.
        if (userIds == null || userIds.length == 0) {
            return;
        }
        Long[] ids = new Long[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            // Every id must parse as a long; a single bad id throws NumberFormatException before
            // anything is deleted.
            ids[i] = Long.valueOf(userIds[i]);
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ProjectTemplateMembers", "USERID"), ids, 8));
    }
}
