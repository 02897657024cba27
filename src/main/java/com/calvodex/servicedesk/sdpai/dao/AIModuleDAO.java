/*
 * Looks up one ZIA_PredictionModule row by module and action and answers from it, through one
 * shared instance. getModule and isZiaActionEnabled both go through getModuleRow, which turns any
 * read error into a logged null. To callers, a failed read, a missing module and a disabled module
 * therefore look the same.
 */
package com.calvodex.servicedesk.sdpai.dao;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

/**
 * The Zia prediction modules (ZIA_PredictionModule): which prediction runs for which module.
 */
public class AIModuleDAO {
    private static Logger logger = Logger.getLogger(AIModuleDAO.class.getName());

    private static AIModuleDAO dao = new AIModuleDAO();

    private AIModuleDAO() {
    }

    public static AIModuleDAO getInstance() {
        return dao;
    }

    /** The row of a module's prediction action, or null. */
    public Row getModuleRow(String module, String action) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ZIA_PredictionModule", "MODULE"), module, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("ZIA_PredictionModule", "ACTION"), action, 0, false));
            DataObject dobj = DataAccessUtil.getInstance().get("ZIA_PredictionModule", crit);
            // When several rows match, only the first is returned.
            return dobj.containsTable("ZIA_PredictionModule") ? dobj.getFirstRow("ZIA_PredictionModule") : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia module " + module + "/" + action + " could not be read", e);
            return null;
        }
    }

    public ZiaPredictionModule getModule(String module, String action) {
        Row row = getModuleRow(module, action);
        if (row == null) {
            return null;
        }
        ZiaPredictionModule bean = new ZiaPredictionModule();
        // Only the ID column is copied into the bean.
        bean.setId((Long) row.get("ID"));
        return bean;
    }

    /** True when the AI service is on and the module's prediction action is enabled. */
    public boolean isZiaActionEnabled(String module, String action) {
        // The service check comes first, so nothing is read while the AI service is off.
        if (!AIUtil.isAIServiceEnabled()) {
            return false;
        }
        Row row = getModuleRow(module, action);
        // Only a stored Boolean true counts as on; a null IS_ENABLED reads as off.
        return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED"));
    }
}
