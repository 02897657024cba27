/*
 * Disables one module's workflow rules when an additional field, or one of its values, that they
 * use is deleted. Each module name has its own cached instance. Both public handlers narrow
 * WFRuleToField by a criterion and pass it to disableRulesUsing. That method finds the rule ids,
 * loads this module's WFRule rows among them, switches them off and saves them in one update.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

/**
 * Workflows of a module (e.g. "change") and the additional fields they use. When an additional
 * field, or one of its options, is deleted, the module's workflow rules that use it
 * (WFRuleToField: RULEID, FIELDID, FIELDVALUE) are disabled so that they do not act on a field
 * that is gone.
 */
public class WorkflowUtil {

    private static Logger logger = Logger.getLogger(WorkflowUtil.class.getName());
    /**
     * Filled by getInstance, one instance per module name, kept for the life of the class.
     */
    private static final Map<String, WorkflowUtil> INSTANCES = new HashMap<>();

    private final String module;

    private WorkflowUtil(String module) {
        this.module = module;
    }

    public static synchronized WorkflowUtil getInstance(String module) {
        // computeIfAbsent runs under the class lock, so concurrent callers for the same module get
        // the same instance.
        return INSTANCES.computeIfAbsent(module, WorkflowUtil::new);
    }

    public void handleUDFDelete(Long fieldId, String udfAlias) throws Exception {
        disableRulesUsing(new Criteria(Column.getColumn("WFRuleToField", "FIELDID"), fieldId, 0), udfAlias);
    }

    /**
     * Narrower than handleUDFDelete: only rules whose FIELDVALUE equals the deleted value are
     * disabled, and the log names the field as alias = value.
     */
    public void handleUDFValueDelete(Long fieldId, String udfAlias, String value) throws Exception {
        disableRulesUsing(new Criteria(Column.getColumn("WFRuleToField", "FIELDID"), fieldId, 0)
                .and(new Criteria(Column.getColumn("WFRuleToField", "FIELDVALUE"), value, 0)), udfAlias + " = " + value);
    }

    private void disableRulesUsing(Criteria fieldCriteria, String what) throws Exception {
        DataObject usageDO = DataAccessUtil.getInstance().get("WFRuleToField", fieldCriteria);
        if (!usageDO.containsTable("WFRuleToField")) {
            return;
        }
        java.util.ArrayList<Object> ruleIds = new java.util.ArrayList<>();
        java.util.Iterator rows = usageDO.getRows("WFRuleToField");
        while (rows.hasNext()) {
            ruleIds.add(((com.adventnet.persistence.Row) rows.next()).get("RULEID"));
        }
        // Restricts the rules to this instance's module, so a rule id of another module found in
        // WFRuleToField stays enabled.
        DataObject ruleDO = DataAccessUtil.getInstance().get("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), ruleIds.toArray(), 8)
                .and(new Criteria(Column.getColumn("WFRule", "MODULEID"), WorkFlowRuleUtil.getModuleId(module), 0)));
        if (!ruleDO.containsTable("WFRule")) {
            return;
        }
        java.util.Iterator ruleRows = ruleDO.getRows("WFRule");
        while (ruleRows.hasNext()) {
            com.adventnet.persistence.Row ruleRow = (com.adventnet.persistence.Row) ruleRows.next();
            // Each row is changed inside the DataObject and written back by the single update
            // below.
            ruleRow.set("IS_ENABLED", Boolean.FALSE);
            ruleDO.updateRow(ruleRow);
        }
        DataAccessUtil.getInstance().update(ruleDO);
        logger.log(Level.INFO, "Workflow rules of {0} using deleted field {1} disabled: {2}", new Object[]{module, what, ruleIds});
    }
}
