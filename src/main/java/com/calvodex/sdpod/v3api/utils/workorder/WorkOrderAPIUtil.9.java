package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderAPIUtil.class.getSimpleName());

    /**
     * Builds the fields a field-update action may set. The base set is shared, and the type string
     * adds the extras. The site field is dropped under MSP or SCP.
     */
    private static ArrayList allowedFieldsForWFRuleFieldUpdateAction(String type) {
	ArrayList allowedFields = new ArrayList();
	allowedFields.add("priority");
	allowedFields.add("category");
	allowedFields.add("subcategory");
	allowedFields.add("item");
	allowedFields.add("level");
	allowedFields.add("mode");
	allowedFields.add("status");
	allowedFields.add("template");
	allowedFields.add("group");
	allowedFields.add("technician");
	allowedFields.add("request_type");
	allowedFields.add("urgency");
	allowedFields.add("impact");
	allowedFields.add("impact_details");
	if (!ServiceDeskUtil.isMSPOrSCP()) {
	allowedFields.add("site");
	}
	allowedFields.add("udf_fields");
	allowedFields.add("closure_code");
	allowedFields.add("closure_comments");
	allowedFields.add("is_fcr");
	allowedFields.add("assets");
	allowedFields.add("email_ids_to_notify");
	if("incident_request_business_rule.field_update".equals(type)){
	    allowedFields.add("service_category");
	}
	if("service_request_business_rule.field_update".equals(type) || "request_pre_rule.field_update".equals(type)){
	    allowedFields.add("editor");
	}
	// The type tests in this method compare disjoint strings, so service_category and editor are
	// never added twice.
	if("workflow.switch".equals(type) || "field_update".equals(type) || "request_timer_stage.field_update".equals(type)){
	    allowedFields.add("service_category");
        allowedFields.add("editor");
	}
	if("field_update".equals(type)) {
	    allowedFields.add("approval_status");
	}
    // Under MSP or SCP, these three types get accountcontract on an MSP license and product
    // otherwise. They get is_billable in both cases.
    if (ServiceDeskUtil.isMSPOrSCP() && (type.equals("incident_request_business_rule.field_update") || type.equals("request_timer_stage.field_update") || type.equals("service_request_business_rule.field_update"))) {
        if (ServiceDeskUtil.isMSPLicense()) {
            allowedFields.add("accountcontract");
        } else {
            allowedFields.add("product");
        }
        allowedFields.add("is_billable");
    }
	return allowedFields;
    }

    /**
     * Lists the fields whose allowed values are handled separately for the given type. For
     * example, "field_update" gets the eight common fields plus approval_status, and an unknown
     * type gives an empty list.
     */
    public ArrayList getFieldsForSeparateAllowedValuesHandling(String type) {
	ArrayList fields = new ArrayList();
	if ("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type) || "request_custom_trigger".equals(type) || "field_update".equals(type)) {
	    fields.add("status");
	    fields.add("requester");
	    fields.add("on_behalf_of");
	    fields.add("editor");
	    fields.add("site");
	    fields.add("assets");
	    fields.add("group");
	    fields.add("template");
	}
	if (("request_custom_trigger".equals(type))) {
	    fields.add("sla");
	}
	if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type)) {
	    fields.add("on_behalf_of");
	    fields.add("status");
	    fields.add("requester");
	}
    if ("request_business_rule_unique_group".equals(type)) {
        fields.add("group");
    }
	if ("dashboard".equals(type)) {
	    fields.add("status");
	}
	if("field_update".equals(type)) {
        fields.add("approval_status");
    }
	if("workflow".equals(type)) {
        fields.add("status");
    }
	return fields;
    }

    /**
     * These are the type values the allowed-values methods accept.
     */
    public ArrayList getSupportedForParamForAllowedValues() {
	ArrayList<String> forParam = new ArrayList<String>();
	forParam.add("incident_request_business_rule");
	forParam.add("service_request_business_rule");
	forParam.add("request_custom_trigger");
	forParam.add("field_update");
	forParam.add("list_view_filter");
	forParam.add("advanced_search_filter");
	forParam.add("dashboard");
    forParam.add("request_business_rule_unique_group");
    forParam.add("dashboard");
    forParam.add("workflow");
	return forParam;
    }

    /**
     * Branches are tested in order and the first match wins, so at most one role is returned. An
     * unrecognised type gives an empty list.
     */
    public ArrayList getRolesBasedOnTypeForAllowedValues(String type) {
	ArrayList roles = new ArrayList();
	if ("incident_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
	    roles.add("IncidentBusinessRuleConfig");
	} else if ("service_request_business_rule".equals(type) || "request_business_rule_unique_group".equals(type)) {
	    roles.add("ServiceRequestConfig");
	} else if ("request_custom_trigger".equals(type)) {
	    roles.add("CommonRequestConfig");
	} else if ("workflow".equals(type)) {
        roles.add("RLCConfig");
    } else if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type) || "dashboard".equals(type)) {
	    roles.add("ViewRequests");
	} else if ("field_update".equals(type)) {
    	roles.add("HelpdeskConfig");
    }
	return roles;
    }
    
    /**
     * Returns TRUE only for a user with the SDSiteAdmin role who lacks HelpdeskConfig. Any
     * exception while checking roles is logged and yields FALSE.
     */
    public Boolean isSDSiteAdminTech() {
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while checking sdsiteadmin role for user");
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the template filter for rule allowed values from the deleted flag, status, parent
     * service and template name. The catalog flag is added only when the catalog module is
     * disabled.
     */
    public Criteria getTemplateAllowedValuesCriteriaForRules() throws Exception{
	Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0);
	cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));

	ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
	Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0);
	// With no active services the OR is skipped, so the parent-service condition rests on the null
	// comparison alone.
	if (!serviceIds.isEmpty()) {
	    categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceIds.toArray(), 8);
	}
	cri = cri.and(categoryActiveCri);
	cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));
	if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
	    cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0));
	}
	return cri;
    }
    
    /**
     * Builds the fields usable in a previous-value condition. The service request and custom
     * trigger criteria add the cost fields and editor, and the pre and post rule criteria add
     * editor and sla.
     */
    public ArrayList getAllowedFieldsForRulePreviousValueCondition(String type) {
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("subject");
        allowedFields.add("description");
        allowedFields.add("on_behalf_of");
        allowedFields.add("assets");
        allowedFields.add("configuration_items");
        allowedFields.add("service_category");
        allowedFields.add("priority");
        allowedFields.add("level");
        allowedFields.add("mode");
        allowedFields.add("status");
        allowedFields.add("category");
        allowedFields.add("subcategory");
        allowedFields.add("item");
        allowedFields.add("request_type");
        allowedFields.add("urgency");
        allowedFields.add("impact");
        allowedFields.add("impact_details");
        allowedFields.add("site");
        allowedFields.add("is_first_response_overdue");
        allowedFields.add("has_dependency");
        allowedFields.add("content");
        allowedFields.add("has_linked_requests");
        allowedFields.add("closure_code");
        allowedFields.add("closure_comments");
        allowedFields.add("is_reopened");
        allowedFields.add("is_shared");
        allowedFields.add("is_overdue");
        allowedFields.add("has_notes");
        allowedFields.add("is_fcr");
        allowedFields.add("udf_fields");
        allowedFields.add("group");
        allowedFields.add("requester_ack_resolution");
        allowedFields.add("approval_status");
        if (type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria")) {
            allowedFields.add("service_cost");
            allowedFields.add("editor");

        allowedFields.add("total_cost");
    }
    if (type.equals("request_custom_trigger.criteria")) {
	    allowedFields.add("is_service_request");
	    allowedFields.add("workflow");
	}
	if (type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria")) {
	    allowedFields.add("editor");
	    allowedFields.add("sla");
	}
        if (type.equals("request_custom_trigger.criteria") && !RebrandUtil.getInstance().isRebrand()) {
            allowedFields.add("sentiment");
        }
        return allowedFields;
    }

    /**
     * Only types in this set get account fields under MSP or SCP. While the set is empty, none do.
     */
    protected static HashSet<String> WFRuleCriteriaWithMSPFields = new HashSet<String>();

    private static ArrayList allowedFieldsForWFRuleCriteria(String type) {
        RequestWorkFlowRuleUtil.ForEnum forStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
        boolean isServiceModuleEnabld = false;
        // If the catalog check throws, the module is treated as disabled and the service-only
        // fields are left out.
        try {
            isServiceModuleEnabld = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking service catalog module is enabled or not");
            e.printStackTrace();
        }
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester");
        allowedFields.add("technician");
        allowedFields.add("template");
        allowedFields.add("email_cc");
        allowedFields.add("email_to");
        allowedFields.add("subject");
        allowedFields.add("description");
        try {
            // A failure reading this config is logged, and on_behalf_of is left out instead of
            // failing the whole list.
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
            if (isOboEnabled != null && "true".equalsIgnoreCase(isOboEnabled)) {
                allowedFields.add("on_behalf_of");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking global config value for OBO users");
            e.printStackTrace();
        }
	allowedFields.add("created_by");
	allowedFields.add("department");
	allowedFields.add("assets");
	allowedFields.add("configuration_items");
	allowedFields.add("service_category");
	allowedFields.add("priority");
	allowedFields.add("level");
	allowedFields.add("mode");
	allowedFields.add("status");
	allowedFields.add("category");
	allowedFields.add("subcategory");
	allowedFields.add("item");
	allowedFields.add("request_type");
	allowedFields.add("urgency");
	allowedFields.add("impact");
	allowedFields.add("impact_details");
	allowedFields.add("site");
    allowedFields.add("approval_status");
	allowedFields.add("is_first_response_overdue");
	allowedFields.add("content");
	allowedFields.add("closure_code");
	allowedFields.add("closure_comments");
	allowedFields.add("is_reopened");
	allowedFields.add("is_overdue");
	allowedFields.add("is_fcr");
	allowedFields.add("udf_fields");
	allowedFields.add("group");
	allowedFields.add("requester_ack_resolution");
	allowedFields.add("space");
	allowedFields.add("maintenance");
	allowedFields.add("scheduled_start_time");
	allowedFields.add("scheduled_end_time");
        // The sentiment field is added only for custom trigger criteria, and only when the product
        // is not rebranded.
        if (type.equals("request_custom_trigger.criteria") && !RebrandUtil.getInstance().isRebrand()) {
            allowedFields.add("sentiment");
	}
	// Timer criteria do not get the dependency, notes, link, current user or sharing fields.
	if (!type.equals("request_timer.criteria")) {
        allowedFields.add("has_dependency");
		allowedFields.add("has_notes");
		allowedFields.add("has_linked_requests");
		allowedFields.add("current_user");
		allowedFields.add("is_shared");
	}
	if (forStr != null && (forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.PRE_RULES) || forStr.workFlowType.equals(WorkFlowConfig.WorkFlowType.POST_RULES)) && forStr.isCriteriaMetaInfo()) {
	    allowedFields.add("timer_name");
	    allowedFields.add("timer_stage_name");
	    allowedFields.add("repeat_count");
	    // The on_behalf_of field may already be present from the global config check above, so it
	    // is only added when missing, which keeps the list free of duplicates.
	    if(!allowedFields.contains("on_behalf_of")){
	    	allowedFields.add("on_behalf_of");
	    }
	}
	// The date fields are offered to every criteria-meta type.
	if (forStr != null && forStr.isCriteriaMetaInfo()) {
	    allowedFields.add("created_time");
	    allowedFields.add("due_by_time");
	    allowedFields.add("responded_time");
	    allowedFields.add("resolved_time");
	    allowedFields.add("completed_time");
	    allowedFields.add("first_response_due_by_time");
	}
	// The sla field is left out only when type is exactly "incident_request_business_rule"; every
	// other type string, including those ending in ".criteria", gets it.
	if (!"incident_request_business_rule".equals(type)) {
	    allowedFields.add("sla");
	}
	// The cost and editor fields need the catalog module, service UDF support and criteria meta
	// all at once. The is_editing_completed field is only added for "request_timer.criteria".
	if (isServiceModuleEnabld && forStr != null && forStr.includeServiceUDF()) {
	    if (forStr.isCriteriaMetaInfo()) {
            allowedFields.add("service_cost");
		allowedFields.add("editor");
		if (type.equals("request_timer.criteria")) {
		    allowedFields.add("is_editing_completed");
		}
		allowedFields.add("total_cost");

	    }
	}
	if (isServiceModuleEnabld && forStr != null && forStr.udfType.equals("all") && forStr.isCriteriaMetaInfo()) {
	    allowedFields.add("is_service_request");
	}
	if (isServiceModuleEnabld && forStr.includeServiceUDF()) {
	    allowedFields.add("resources");
	}
	if (type.equals("request_custom_trigger.criteria")) {
	    allowedFields.add("workflow");
	}
	// The account field is added for every listed type. The accountcontract field is added for all
	// but the incident and service request business rule criteria. The subaccount and product
	// fields are added only under an SCP license.
	if (ServiceDeskUtil.isMSPOrSCP() && WFRuleCriteriaWithMSPFields.contains(type)) {
	    allowedFields.add("account");

	    if (!type.equals("incident_request_business_rule.criteria") && !type.equals("service_request_business_rule.criteria")) {
		allowedFields.add("accountcontract");
	    }
	    if (ServiceDeskUtil.isSCPLicense()) {
		allowedFields.add("subaccount");
		allowedFields.add("product");
	    }
	}
	return allowedFields;
    }

    /**
     * The switch list is fixed apart from resources, which needs the catalog module and service
     * UDF support. A failed catalog check counts as disabled.
     */
    private static ArrayList allowedFieldsForWFSwitch(String type) {
	ArrayList allowedFields = new ArrayList();
	RequestWorkFlowRuleUtil.ForEnum forStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
	boolean isServiceModuleEnabled = false;
	try {
	    isServiceModuleEnabled = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
	} catch (Exception e) {
		WF_LOGGER.logSevere("Exception occurred while checking service catalog module is enabled or not", e, true);
	}
	allowedFields.add("approval_status");
	allowedFields.add("category");
	allowedFields.add("department");
	allowedFields.add("group");
	allowedFields.add("impact");
	allowedFields.add("item");
	allowedFields.add("level");
	allowedFields.add("mode");
	allowedFields.add("priority");
	allowedFields.add("request_type");
	allowedFields.add("site");
	allowedFields.add("sla");
	allowedFields.add("status");
	allowedFields.add("subcategory");
	allowedFields.add("urgency");
	allowedFields.add("udf_fields");
	if (isServiceModuleEnabled && forStr != null && forStr.includeServiceUDF()) {
	    allowedFields.add("resources");
	}

	return allowedFields;
    }

    public static ArrayList getAllowedFieldsForWFRule(String type) {
	ArrayList allowedFields = new ArrayList();
    RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);

	// A null, empty or unrecognised type yields an empty list.
	if (type == null || type.equals("") || forEnumStr == null) {
	    return allowedFields;
	}

	// Field-update meta is tested before criteria meta, and "workflow.switch" is reached only when
	// neither applies, so the first match decides which list is returned.
	if (forEnumStr.isFieldUpdateMetaInfo()) {
	    return allowedFieldsForWFRuleFieldUpdateAction(type);
	}

	if (forEnumStr.isCriteriaMetaInfo()) {
	    return allowedFieldsForWFRuleCriteria(type);
	}

	if ("workflow.switch".equals(type)) {
	    return getAllowedFieldsForStatement(type);
	}

	return allowedFields;
    }

    
    public static ArrayList getAllowedFieldsForStatement(String type) {
	ArrayList allowedFields = new ArrayList();
	 
	RequestWorkFlowRuleUtil.ForEnum forEnumStr = RequestWorkFlowRuleUtil.ForEnum.getValueForString(type);
	if (type == null || type.equals("") || forEnumStr == null) {
	    return allowedFields;
	}

	// This check comes before the criteria test so that "workflow.switch" gets the shorter switch
	// list instead of the full criteria list.
	if("workflow.switch".equals(type)) {
	    return allowedFieldsForWFSwitch(type);
	}

	if (forEnumStr.isCriteriaMetaInfo()) {
	    return allowedFieldsForWFRuleCriteria(type);
	}
	
	return allowedFields;
    }

}
