/*
 * Creates missing request prediction modules in ZIA_PredictionModule, records a module's training
 * schedule name and sets the vector search AI property. Each add first asks AIModuleDAO whether
 * the module/action row exists. Running the set-up again therefore leaves existing rows, and their
 * enabled state, alone.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

/**
 * Set-up of the Zia prediction modules. The AI service answers from the text it is given and
 * needs no training data, so a module's training schedule is only recorded with it.
 */
public class AIConfigUtil {
    private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());

    private AIConfigUtil() {
    }

    /** Creates the request prediction modules (off) that do not exist yet. */
    public static void addDefaultAITraining() throws Exception {
        // Each action is checked and added on its own, so a later run creates only the ones still
        // missing.
        for (String action : new String[]{"approvalprediction", "reopenprediction", "categoryprediction"}) {
            addModule("request", action);
        }
    }

    /** Creates the request approval prediction module (off) when it does not exist yet. */
    public static void addApprovalPredictionTraining() throws Exception {
        addModule("request", "approvalprediction");
    }

    private static void addModule(String module, String action) throws Exception {
        if (AIModuleDAO.getInstance().getModuleRow(module, action) != null) {
            return;
        }
        Row row = new Row("ZIA_PredictionModule");
        row.set("MODULE", module);
        row.set("ACTION", action);
        // New modules start off. ENABLED_ONCE false keeps AIUtil.isZiaActionNotYetEnabled true for
        // the action until the module is first switched on.
        row.set("IS_ENABLED", false);
        row.set("ENABLED_ONCE", false);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        logger.log(Level.INFO, "Zia module {0}/{1} created", new Object[]{module, action});
    }

    /** Records the schedule that runs the training job of a module. */
    public static void addTrainingSchedule(Long jobId, String scheduleName) throws Exception {
        // The module is found by its training job id. No match changes nothing, and with several
        // matches only the first gets the schedule name.
        DataObject dobj = DataAccessUtil.getInstance().get("ZIA_PredictionModule", new Criteria(Column.getColumn("ZIA_PredictionModule", "TRAINING_JOBID"), jobId, 0));
        if (dobj.containsTable("ZIA_PredictionModule")) {
            Row row = dobj.getFirstRow("ZIA_PredictionModule");
            row.set("TRAINING_SCHEDULE", scheduleName);
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    /** Records that solutions are searched by meaning (AI property vector_solution_search). */
    public static void addVectorSolutionSearchSchedule() {
        // Only the AI property is stored; no schedule or job is made here.
        AIUtil.setAIProperty("vector_solution_search", "true");
    }
}
