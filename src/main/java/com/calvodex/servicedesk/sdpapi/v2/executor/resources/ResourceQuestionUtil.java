/*
 * Reads service catalog resources as DataObjects for the v2 executors.
 * getCataLogResourcesQuestionsDO fetches a template's ResourceTemplateMapping rows and, when
 * asked, loads their Resource_Question rows in one further query. It merges those into the same
 * DataObject, so the caller gets both tables together. Unlike the other utilities, both methods
 * pass exceptions on to the caller.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The resources (CatalogResource) a service template offers and their questions.
 */
public class ResourceQuestionUtil {

    private static ResourceQuestionUtil util = new ResourceQuestionUtil();

    private ResourceQuestionUtil() {
    }

    public static ResourceQuestionUtil getInstance() {
        return util;
    }

    /**
     * The template's resources (ResourceTemplateMapping rows) and, with includeQuestions, their
     * questions (Resource_Question rows).
     */
    public DataObject getCataLogResourcesQuestionsDO(Long templateId, boolean includeQuestions) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0));
        // Skipped when the template maps no resources, so no query is made with an empty id list.
        if (includeQuestions && dobj.containsTable("ResourceTemplateMapping")) {
            List<Object> resourceIds = new ArrayList<>();
            for (Iterator it = dobj.getRows("ResourceTemplateMapping"); it.hasNext();) {
                resourceIds.add(((Row) it.next()).get("RESOURCEID"));
            }
            // One query covers all resources: CatResID is matched against the whole collected id
            // array.
            DataObject questions = DataAccessUtil.getInstance().get("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceIds.toArray(), 8));
            dobj.merge(questions);
        }
        return dobj;
    }

    /** Every catalog resource. */
    public DataObject getServiceResourcesDO() throws Exception {
        return DataAccessUtil.getInstance().get("CatalogResource", (Criteria) null);
    }
}
