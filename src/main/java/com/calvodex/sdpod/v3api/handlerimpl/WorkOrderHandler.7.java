package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

    /**
     * Decides whether a field appears in the request metainfo for the caller's "for" context. A
     * field rejected here is never shown. A field that passes every check falls through to the
     * default rule at the end. A few contexts return true directly and skip that default rule.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try {
            ArrayList invalidFieldsBasedOnLicense = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
            if (invalidFieldsBasedOnLicense != null && invalidFieldsBasedOnLicense.contains(field.getName())) {
                return false;
            }
            Boolean forRequestProperties = false;//requestproperties
            Boolean forListViewFilter = false;//list_view_filter
            Boolean forWFRule = false;
            Boolean forAdvancedSearch = false;//advanced_search_filter
            Boolean forTimerInitDelay = false;//request_timer.initial_delay_configuration
            Boolean forBulkEdit = false;// request_bulk_edit
            Boolean forProjAssociation = false;//association_project
            Boolean forRequestListView = false;//request_list_view
            Boolean forDetailsPage = false;//details_page
            Boolean forRequestNewForm = false;//request_new_form
            Boolean forTemplatePreview = false;//preview_template
            Boolean forCW = false;// custom_widget
            Boolean forWorkFlow = false;// workflow.switch,wait_for.criteria,if.criteria,field_update
            Boolean forSDPAction = false; // sdp_action
            Boolean forActionProperties = false; // action_properties
            Boolean forTransition = false; //transition.before.criteria, transition.during.mandatory,transition.during.optional
            // Template restriction stays on when there is no "for" value or no branch matches, and
            // for requestproperties, request_bulk_edit, details_page, request_new_form,
            // preview_template and custom_widget.
            Boolean isTemplateRestrictionNeeded = true;


            // The branches below are tested in order and only the first match sets a flag. A
            // literal name listed before the enum test wins even if the enum also knows it. Names
            // listed after the enum test are reached only when the enum does not recognise them.
            JSONObject inputJson = inputData.getInputJSON();
            String forStr = "";
            RequestWorkFlowRuleUtil.ForEnum forStrEnum = null;
            if (inputJson != null) {
                forStr = inputJson.optString("for");
                forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
                if("requestproperties".equals(forStr))
                {
                    forRequestProperties = true;
                }
                else if("list_view_filter".equals(forStr))
                {
                    forListViewFilter = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("if.criteria".equals(forStr) || "wait_for.criteria".equals(forStr) || "workflow.switch".equals(forStr) || "field_update".equals(forStr))
                {
                    forWorkFlow = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("transition.before.criteria".equals(forStr) || "transition.during.mandatory".equals(forStr) || "transition.during.optional".equals(forStr))
                {
                    forTransition = true; 
                    isTemplateRestrictionNeeded = false;
                }
                else if("sdp_action".equals(forStr))
                {
                    forSDPAction = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("action_properties".equals(forStr))
                {
                    forActionProperties = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if(forStrEnum != null)
                {
                    forWFRule = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("request_timer.initial_delay_configuration".equals(forStr))
                {
                    forTimerInitDelay = true;
                    isTemplateRestrictionNeeded = false;
                }

                else if("association_project".equals(forStr))
                {
                    forProjAssociation = true;
                    // Project association also counts as a request list view, so its dynamic
                    // fields must come from the tables allowed for list views.
                    forRequestListView = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("request_bulk_edit".equals(forStr))
                {
                    forBulkEdit = true;
                }
                else if("request_list_view".equals(forStr))
                {
                    forRequestListView = true;
                    isTemplateRestrictionNeeded = false;
                }
                else if("details_page".equals(forStr))
                {
                    forDetailsPage = true;
                }
                else if("request_new_form".equals(forStr))
                {
                    forRequestNewForm = true;
                }
                else if("preview_template".equals(forStr))
                {
                    forTemplatePreview = true;
                }
                else if("custom_widget".equals(forStr))
                {
                    forCW = true;
                }
                else if("advanced_search_filter".equals(forStr))
                {
                    forAdvancedSearch = true;
                    isTemplateRestrictionNeeded = false;
                }
            }

            //step to remove catalog , Q & A only when metadata is loaded in specific places
            if(field.isDynamicField() && "resources".equals(((DynamicField)field).getFieldGroup())){
                boolean isCatalogModuleEnabled = HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
                boolean isQuestionAllowed = (forTransition || forWorkFlow || forRequestProperties || (forWFRule) ||forDetailsPage || forRequestNewForm || forTemplatePreview || forActionProperties || forSDPAction || forCW);
                boolean isIncidentBR = (forWFRule && ("incident_request_business_rule.criteria".equals(forStr) || "incident_request_business_rule.field_update".equals(forStr)));
                if (!isCatalogModuleEnabled || !isQuestionAllowed || isIncidentBR){
                    return false;
                }
            }

            if(field.isDynamicField() && forRequestListView){
                if (!RequestUDFUtil.getInstance().getTablesallowedForListView().contains(field.getTableName())) {
                    return false;
                }
            }

            /**
             * For SDP actions, attachments are always included; read-only, non-editable, identifier and
             * resolution attachment fields are excluded. Technician and group need the AssigningTechnician or
             * HelpdeskConfig role; status needs HelpdeskConfig or all of the stop timer, resolve, close and cancel roles.
             */
            if(forSDPAction)
            {
                // Attachments are kept before the read-only and editable checks, so they are
                // included even when those checks would reject them.
                if("attachments".equals(field.getName()))
                {
                    return true;
                }
                if(field.isReadOnly() || (!field.isEditable()) || field.isIdentifier() || ("resolution_attachments").equals(field.getName()))
                {
                    return false;
                }
                if(("technician").equals(field.getName()) || ("group").equals(field.getName()))
                {
                    // An empty branch means the role check passed and the field continues to the
                    // later checks.
                    if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("AssigningTechnician") || ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))
                    {
                    }
                    else
                    {
                        return false;
                    }
                }
                if(("status").equals(field.getName()))
                {
                    if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))
                    {    
                    }
                    else if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("DisablingStopTimer") && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ResolvingRequest") && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ClosingRequest") && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CancelRequest"))
                    {
                    }
                    else
                    {
                        return false;
                    }
                }
            }


            /**
             * For action properties, every field is included except the invalid action properties.
             */
            else if(forActionProperties)
            {
                // This branch returns in every case, so template restriction and the default rule
                // never apply to action properties.
                if (WorkFlowRuleUtil.INVALID_ACTION_PROPERTIES.contains(field.getName())) 
                {
                    return false;
                }
                return true;
            }

             //Check for templates restricted fields
            if(isTemplateRestrictionNeeded)
            {
                WorkOrderTransientObject transientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                HashSet templateFields = transientObject.getTemplateFields();
                // UDF field holders are never hidden by a template. A null template field set
                // means nothing is hidden.
                if (!field.isUDFFieldHolder() && templateFields != null && !templateFields.contains(field.getName())){
                    return false;
                }
            }

            
            if(forTransition)
            {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields(forStr);
                // current_user is always allowed for transitions. An allowed list containing
                // "udf_fields" admits every dynamic field. This branch also returns, bypassing the
                // default rule.
                if (!field.getName().equals("current_user") && !allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }
                return true;
            }

            if (forWFRule){
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(forStr);
                if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))){
                    return false;
                }
                else if(field.getName().equals("current_user") && forStrEnum != null && forStrEnum.module.equals("request") && (forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.BUSINESS_RULES) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.PRE_RULES) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.POST_RULES)) && forStrEnum.isCriteriaMetaInfo())
                {   
                    return true;
                }
            }


            if (forWorkFlow) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(forStr);
                if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }

                // A workflow switch can only branch on dynamic single-choice fields. User
                // references, multi-valued resource fields and any display type other than Pick
                // List or Radio are dropped.
                if (("workflow.switch").equals(forStr)) {
                    if (field.isDynamicField()) {
                        if(field.getRefEntity() != null && (field.getRefEntity()).isDescendantOf(Entity.getByName("orguser"))){
                            return false;
                        }
                        else if("resources".equals(((DynamicField)field).getFieldGroup()) && field.isCollection()){
                            return false;
                        }
                        else if(!(field.getDisplayType().equals("Pick List") || field.getDisplayType().equals("Radio"))){
                            return false;
                        }
                    }
                }
            }

            if (forRequestProperties) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("requestproperties");
                if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }
            }

            if (forTimerInitDelay) {
                // The UDF holder itself is kept so that date UDFs can still be listed under it.
                if (("udf_fields").equals(field.getName())) {
                    return true;
                }
                ArrayList<String> initialDelayDateFields = new ArrayList<String>() {{
                    add("due_by_time");
                    add("created_time");
                    add("completed_time");
                    add("resolved_time");
                    add("scheduled_start_time");
                    add("scheduled_end_time");
                    add("responded_time");
                    add("ola_due_by_time");
                    add("first_response_due_by_time");
                }};
                // An initial delay can start only from a date. Dynamic fields must be DATE or
                // DATETIME, and built-in fields must be one of the listed time fields.
                if ((field.isDynamicField() && (field.getFieldType() != FieldType.DATE && field.getFieldType() != FieldType.DATETIME)) || (!field.isDynamicField() && !initialDelayDateFields.contains(field.getName()))) {
                    return false;
                }
            }

            if (forListViewFilter) {
                // Multi-select UDFs cannot be used in these filters. Any other "udf_" field passes
                // without being in the allowed list.
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("list_view_filter");
               if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                } 
            }
            if (forAdvancedSearch) {
                if(field.getName().startsWith("udf_multiselect")){
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("advanced_search_filter");
               if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                } 
            }


            if(forProjAssociation)
            {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("association_project");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }

            if(forCW)
            {
                // Only built-in fields are checked against the custom widget list. Attachments and
                // current_user that pass that check are returned directly, without the default
                // rule.
                if(!(field.isDynamicField()) && !(WorkOrderAPIUtil.getAllowedFields(forStr).contains(field.getName())))
                {
                    return false;
                }

                if("attachments".equals(field.getName()) || "current_user".equals(field.getName()))
                {
                    return true;
                }
            }

        }
        catch (Exception ex)
        {
            // Any failure above is only logged and the field goes to the default rule, so an error
            // can include a field that a check would have hidden.
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
    /**
     * The parent sort is applied first, so the scan below sees the requested sort columns. Without
     * group-by, the request identifier is added as a final sort so the row order is stable.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        List<String> groupby = input.getGroupByFields();
        if (groupby == null) {
            com.adventnet.ds.query.Column col = getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
            // The direction flag is true only when the caller asked for a sort field.
            SortColumn sortCol = new SortColumn(col, input.getSortField() != null);
            List<SortColumn> sortColList = query.getSortColumns();
            Boolean isWorkOrderSortPresent = false;
            Boolean isWorkOrderSortNeeded = true;
            // Without a requested sort field the identifier sort is always added. With one, it is
            // skipped when the identifier is already sorted on, or when CREATEDTIME or DUEBYTIME
            // is sorted on.
            if (input.getSortField() != null && sortColList!=null) {
                for (int i=0; i<sortColList.size(); i++)
                {
                    SortColumn sc = sortColList.get(i);
                    if (sc.getColumnName().equalsIgnoreCase("CREATEDTIME") || sc.getColumnName().equalsIgnoreCase("DUEBYTIME")) {
                        isWorkOrderSortNeeded = false;
                    }
                    if (sc.getColumn().equals(col)){
                        isWorkOrderSortPresent = true;
                    }
                }
            }

            if (!isWorkOrderSortPresent && isWorkOrderSortNeeded) {
                query.addSortColumn(sortCol);
            }
        }
    }

    public Criteria getRuleAsCriteria(Rule rule,SelectQuery sq) throws Exception
    {
        // Returns null when there is no query to build the criteria against.
        if(sq != null)
        {
            return getCriteria(rule,sq);
        }
        
        return null;
    }

    /**
     * The list view personality's tables are used when the entity has one. Otherwise every table
     * of the entity is used.
     */
    private SelectQuery getSelectQueryWithAllTables() throws Exception {
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        } else {
            List listViewTables = entity.getAllTables();
            SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
            return query;
        }

    }

    /**
     * Overriding converToJSONArray to handle the plain list API on MSSQL: an empty list is
     * returned when no workorders were selected, otherwise the list is fetched without the
     * range and the list view criteria is set on the query afterwards.
     *
     * @param apiRequest
     * @param query
     * @param listInfo
     * @return
     * @throws Exception
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray list = new JSONArray();

        /**
         * Allowed values and convenience operations use the default conversion.
         */
        if(listInfo.getAllowedValuesInfo() !=null || (apiRequest.convenienceOperationName) != null)
        {
            list = super.converToJSONArray(apiRequest, query, listInfo);
        }
        else
        {
            //handled specially for the mssql db only
            if(ConnectionUtil.getActiveDBServer().equals("mssql"))
            {
                WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                //If workorders are present the range is removed while fetching and restored afterwards
                if(!transObj.getWoIdsSelectedInGetAll().isEmpty())
                {
                    // The range is cleared so the selected rows are not paged a second time, then
                    // put back so later use of the query sees the original range. The criteria is
                    // replaced only after the fetch, so the fetch itself runs with the criteria it
                    // was given.
                    Range originalRange = query.getRange();
                    query.setRange(null);
                    list = super.converToJSONArray(apiRequest, query, listInfo);
                    query.setRange(originalRange);
                    query.setCriteria(transObj.getListviewApiCriteria());
                }
            }
            else
            {
                list = super.converToJSONArray(apiRequest, query, listInfo);
            }
        }

        return list;
    }

    /**
     * This method has been overriden to get count from modified select query
     */
    @Override
    public long getTotalCount(SelectQuery sq) throws SDPAPIException
    {
        try
        {
            // A query rebuilt for the list call takes precedence, so the count matches the rows
            // that were actually listed.
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            //If listApinewQuery is not null then count should be retrieved from listApiNewQuery
            if (transObj != null && transObj.getListApiNewQuery() != null)
            {
                return super.getTotalCount(transObj.getListApiNewQuery());
            }
            return super.getTotalCount(sq);
        }
        catch (SDPAPIException e)
        {
            // API errors pass through unchanged. Any other failure is logged and reported as error
            // 4004.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }

    }

    public String getTrashFilterName() {
        return "TRASH";
    }

    /**
     * When trash is excluded, only rows whose WorkOrder.ISPARENT value is true match. Otherwise
     * the trash filter's own criteria is used.
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        if(excludeTrashCriteria) {
            return new Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        } else {
            return getCriteriaForTrashFilter();
        }
    }
    // To fetch assets that is allocated to respective requestor
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,Object referEntData, Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // The ResourceOwner join is added only for the assets field, for a requester who is not
        // the system user, and only when SHOWWSOFREQINSS is on. It is appended to the caller's
        // join list, and the returned criteria is the parent's unchanged.
        if ("assets".equalsIgnoreCase(referringField.getName()) && !ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) && ((Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS")))
        {
            Join resource_owner_join = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
            joins.add(resource_owner_join);
        }
        return crit;
    }
}
