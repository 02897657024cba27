/*
 * Reads and updates knowledge base solutions and the switches that govern requesters, through a
 * lazily created singleton. The two switches are GlobalConfig entries of category Solution, where
 * a stored "true" hides the feature, so the check methods negate what the setters write.
 * applyRequesterCriteria narrows a caller's query. The other methods read or write the Solution
 * and SolutionToSupportGroup tables directly. Failures are logged, never thrown, and the mutating
 * methods return null whatever happens.
 */
package com.adventnet.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.URIParseResult;

/**
 * Solutions of the knowledge base (Solution: SOLUTIONID, TITLE, DESCRIPTION, TOPIC, CREATEDBY,
 * CREATEDTIME, ISPUBLIC, COMMENTCOUNT, HASSUPPORTGROUP; SolutionToSupportGroup: SOLUTIONID,
 * QUEUEID) and what requesters may do with them (GlobalConfig category Solution).
 */
public class SolutionUtil {

    private static Logger logger = Logger.getLogger(SolutionUtil.class.getName());

    private static SolutionUtil solutionUtil = null;

    /**
     * This and HIDE_FORWARD are config parameter names; a stored "true" means requesters do not
     * get the feature.
     */
    private static final String HIDE_SOLUTIONS = "RequesterFeatures_HideSolutions";

    private static final String HIDE_FORWARD = "RequesterFeatures_HideForwardSolution";

    public static synchronized SolutionUtil getInstance() {
        if (solutionUtil == null) {
            solutionUtil = new SolutionUtil();
        }
        return solutionUtil;
    }

    /**
     * A solution setting (GlobalConfig category Solution); "false" when not set.
     */
    public String getSolutionGlobalConfigParamValue(String parameter) {
        // Unset parameters read as "false", so by default nothing is hidden.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "Solution", "false");
    }

    public Boolean checkRequesterCanAccessSolution() {
        // parseBoolean accepts only "true", in any case; any other text, such as "yes", leaves
        // access on.
        return !Boolean.parseBoolean(getSolutionGlobalConfigParamValue(HIDE_SOLUTIONS));
    }

    public Object setSolutionToRequester(Boolean hide) {
        // Only Boolean.TRUE stores "true" and hides; null stores "false".
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(HIDE_SOLUTIONS, "Solution", String.valueOf(Boolean.TRUE.equals(hide)));
        return null;
    }

    public Boolean checkRequesterCanAccessForward() {
        return !Boolean.parseBoolean(getSolutionGlobalConfigParamValue(HIDE_FORWARD));
    }

    public Object setForwardSolutionToRequester(Boolean hide) {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(HIDE_FORWARD, "Solution", String.valueOf(Boolean.TRUE.equals(hide)));
        return null;
    }

    /**
     * Requesters see only public solutions.
     */
    public Object applyRequesterCriteria(SelectQuery solutionQuery, Long userId) {
        // Technicians get the query unchanged.
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            return null;
        }
        Criteria publicCriteria = new Criteria(Column.getColumn("Solution", "ISPUBLIC"), Boolean.TRUE, 0);
        Criteria criteria = solutionQuery.getCriteria();
        // The public condition is joined with and onto any existing criteria, so earlier filters
        // stay in force. The query is changed in place.
        solutionQuery.setCriteria(criteria == null ? publicCriteria : criteria.and(publicCriteria));
        return null;
    }

    public SolutionForm getSolutionDetails(Long solutionId) {
        // Never null: a blank form comes back when the solution is missing or the read fails, and
        // a partly filled one if the failure comes midway.
        SolutionForm form = new SolutionForm();
        try {
            DataObject solutionDO = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
            if (solutionDO != null && solutionDO.containsTable("Solution")) {
                Row row = solutionDO.getFirstRow("Solution");
                form.setSolutionID(solutionId);
                form.setTitle((String) row.get("TITLE"));
                // DESCRIPTION is turned to text whatever type it is read as.
                form.setDescription(row.get("DESCRIPTION") == null ? null : row.get("DESCRIPTION").toString());
                form.setTopic((String) row.get("TOPIC"));
                Object createdBy = row.get("CREATEDBY");
                // CREATEDBY holds a user id; the form gets that user's name from ServiceDeskUtil.
                form.setCreatedBy(createdBy == null ? null : ServiceDeskUtil.getInstance().getUserName(Long.valueOf(createdBy.toString())));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading solution " + solutionId, e);
        }
        return form;
    }

    /**
     * A solution may be shown without sign-in when it is public.
     */
    public boolean solutionAuthorizationForNonLogin(Long solutionId) {
        try {
            Object isPublic = DBUtilities.getInstance().getResultObject("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0), "ISPUBLIC");
            // Only a stored Boolean TRUE counts. Null, a missing solution or a failed read keeps
            // the solution from being shown.
            return Boolean.TRUE.equals(isPublic);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading solution " + solutionId, e);
            return false;
        }
    }

    /**
     * A solution shown without sign-in does not tell who wrote or changed it.
     */
    public Object modifySolutionResultForNonLoginUser(Long solutionId, URIParseResult uriParseResult, APIRequest apiRequest) {
        // Works on the response data already built in apiRequest.er and edits it in place. Nothing
        // happens when there is no response or its data is not a JSONObject.
        Object data = apiRequest == null || apiRequest.er == null ? null : apiRequest.er.getData();
        if (data instanceof JSONObject) {
            JSONObject solution = (JSONObject) data;
            solution.remove("created_by");
            solution.remove("last_updated_by");
        }
        return null;
    }

    public Object updateCommentCount(Boolean increase, Long solutionId) {
        try {
            Object count = DBUtilities.getInstance().getResultObject("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0), "COMMENTCOUNT");
            long current = count == null ? 0L : Long.parseLong(count.toString());
            UpdateQuery query = new UpdateQueryImpl("Solution");
            // A missing count reads as 0, and the new value is floored at 0: decreasing 0 stays 0,
            // and increasing 4 gives 5. A null increase counts as a decrease.
            query.setUpdateColumn("COMMENTCOUNT", Math.max(0L, current + (Boolean.TRUE.equals(increase) ? 1 : -1)));
            query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
            DataAccessUtil.getInstance().update(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while counting the comments of solution " + solutionId, e);
        }
        return null;
    }

    /**
     * Ids of the solutions kept for the support group.
     */
    public ArrayList getIDsforQueue(String module, Long queueId) {
        ArrayList ids = new ArrayList();
        try {
            DataObject mappingDO = DataAccessUtil.getInstance().get("SolutionToSupportGroup", new Criteria(Column.getColumn("SolutionToSupportGroup", "QUEUEID"), queueId, 0));
            Iterator rows = mappingDO == null ? null : mappingDO.getRows("SolutionToSupportGroup");
            while (rows != null && rows.hasNext()) {
                // SOLUTIONID values are added as the row yields them, without conversion to Long.
                ids.add(((Row) rows.next()).get("SOLUTIONID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the solutions of group " + queueId, e);
        }
        return ids;
    }

    /**
     * Sets HASSUPPORTGROUP of the solutions from whether they are kept for a support group.
     */
    public Object updateHasSupportGrp(String module, ArrayList solutionIds) {
        if (solutionIds == null) {
            return null;
        }
        for (Object solutionId : solutionIds) {
            try {
                // Only whether a mapping row exists matters; the QUEUEID read serves as a presence
                // test. Ids may be anything whose text is a long.
                Object mapped = DBUtilities.getInstance().getResultObject("SolutionToSupportGroup", new Criteria(Column.getColumn("SolutionToSupportGroup", "SOLUTIONID"), Long.valueOf(solutionId.toString()), 0), "QUEUEID");
                UpdateQuery query = new UpdateQueryImpl("Solution");
                // The flag is set both ways: true when mapped, false otherwise.
                query.setUpdateColumn("HASSUPPORTGROUP", mapped != null);
                query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), Long.valueOf(solutionId.toString()), 0));
                DataAccessUtil.getInstance().update(query);
            } catch (Exception e) {
                // A failure for one solution is logged, and the loop goes on with the next.
                logger.log(Level.SEVERE, "Exception while updating solution " + solutionId, e);
            }
        }
        return null;
    }
}
