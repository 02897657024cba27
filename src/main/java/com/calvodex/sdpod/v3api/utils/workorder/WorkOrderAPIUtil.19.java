package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.setup.action.SettingsAction;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static WorkOrderUtil woUtil = null;

    /**
     * Returns null unless Lucene search is on, suggestions to requesters are enabled, the request
     * is not a service request and its creator is a requester. A null service-request flag throws
     * when unboxed, and the catch returns null.
     */
    public String getSuggestionsForAckMail(WorkOrder woBean) {
        try {
            String result = null;
            boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            String autoSugg = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ShowSuggestionsToRequesters");
            Boolean isService = woBean.getIsServiceRequest();
            Long userId = woBean.getCreatedByID();
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            // The user-type check uses the creator. The suggestion lookups below may run as the
            // on-behalf-of user instead.
            if (isEnableLucene && "true".equals(autoSugg) && !isService && "Requester".equalsIgnoreCase(userType)) {
                String searchString = getSearchStringForAckMail(woBean);
                // An empty search string means no suggestion content, so nothing is built.
                if (searchString != null && !searchString.equals("")) {
                    Long oboUserId = woBean.getOBOUserId();
                    if (oboUserId != null) {
                        userId = oboUserId;
                    }
                    Boolean isHtmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                    String announce = SuggestUtil.getInstance().getAnnouncementStringForAckMail(searchString, userId, isHtmlEnabled);
                    String soln = null;
                    // Solutions are left out when they are hidden from requesters. Announcements
                    // are still looked up.
                    if(!new SettingsAction().getHideSolutionToReq()) {
                        soln = SuggestUtil.getInstance().getSolutionStringForAckMail(searchString, userId, isHtmlEnabled);
                    }
                    logger.log(Level.FINE, "announce= {0} \n soln= {1}", new Object[]{announce, soln});
                    // When both lookups return null, result stays null and no mail content is
                    // produced.
                    if (announce != null || soln != null) {
                        announce = announce == null ? "" : announce;
                        soln = soln == null ? "" : soln;
                        String suggestTokenDef = GlobalConfigUtil.getInstance().getGlobalConfigValue("AutoSuggestToken", "ShowSuggestionsToRequesters"); //NO I18N
                        // Each pass replaces one placeholder with announcements followed by
                        // solutions, until none remain past the first character. result is set
                        // only inside this loop, so a token definition with no placeholder after
                        // index 0 leaves result null.
                        while (suggestTokenDef.indexOf("$AutoSuggestContent") > 0) {
                            int suggestindex = suggestTokenDef.indexOf("$AutoSuggestContent");  //NO I18N
                            suggestTokenDef = suggestTokenDef.substring(0, suggestindex).concat(announce).concat(soln).concat(suggestTokenDef.substring(suggestindex + "$AutoSuggestContent".length(), suggestTokenDef.length()));  //NO I18N
                            result = StringUtil.getInstance().getCleanHTML(suggestTokenDef);
                        }
                        logger.log(Level.INFO, "$AutoSuggest result: {0}", result);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while constructing suggestion content for requester acknowledgment mail:: {0}", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null id. Otherwise the request is fetched through the internal GET API
     * with the system user as caller.
     */
    public WorkOrder getWorkOrderOnSystemScope(Long woID) throws Exception {
        if(woID != null){
            WorkOrder bean = ((InternalAPICallDetail.CRUDAPICallBuilder<WorkOrder>)(InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID)
                    .setUserId(ServiceDeskUtil.getInstance().getSystemUser()))).buildAndInvoke().getOutputData();
            return bean;
        }
        return null;
    }

    /**
     * Builds the text used to search for suggestions. For example, category "Hardware", subject
     * "Printer jam" and description "<p>Paper stuck</p>" give "Hardware Printer jam Paper stuck".
     * Returns null if any step throws.
     */
    public String getSearchStringForAckMail(WorkOrder woBean) {
        try {
            String searchString = new String();
            // A missing config value here makes equals throw, and the method then returns null.
            String csiEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CSI_Include", "ShowSuggestionsToRequesters");
            String descEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Description_Include", "ShowSuggestionsToRequesters");
            if (csiEnabled.equals("true")) {                                    //append category, subcategory and item to the search string in that order, each followed by a space
                String[] fields = {"Category", "SubCategory", "Item"};  //NO I18N
                for (String currentField : fields) {
                    String temp = null;
                    if (currentField.equalsIgnoreCase("category")) { //NO I18N
                        Long categoryId = woBean.getCategoryID();
                        if (categoryId != null) {
                            Map categories = WorkOrderUtil.getInstance().categoryDefinition();
                            if (categories != null && categories.containsKey(categoryId)) {
                                temp = (String) categories.get(categoryId);
                            }
                        }
                    } else if (currentField.equalsIgnoreCase("subcategory")) { //NO I18N
                        Long subCategoryId = woBean.getSubCategoryID();
                        if (subCategoryId != null) {
                            Map subcategories = WorkOrderUtil.getInstance().subCategoryDefinition();
                            if (subcategories != null && subcategories.containsKey(subCategoryId)) {
                                temp = (String) subcategories.get(subCategoryId);
                            }
                        }
                    } else if (currentField.equalsIgnoreCase("item")) { //NO I18N
                        Long itemId = woBean.getItemID();
                        if (itemId != null) {
                            Map items = WorkOrderUtil.getInstance().itemDefinition();
                            if (items != null && items.containsKey(itemId)) {
                                temp = (String) items.get(itemId);
                            }
                        }
                    }
                    if (temp != null && !temp.equals("")) {     //NO I18N
                        searchString = searchString.concat(temp).concat(" ");      //NO I18N
                    }
                }
            }
            // The subject is always included. A null subject makes concat throw, which leads to a
            // null return.
            searchString = searchString.concat(woBean.getSubject()).concat(" ");  //NO I18N
            if (descEnabled.equals("true")) {
                searchString = searchString.concat(woBean.getDescription());
            }
            // HTML stripping and trim run last, so the trailing space after the last part is
            // dropped.
            searchString = ServiceDeskUtil.getInstance().getHTMLStrippedValue(searchString).trim();
            logger.log(Level.INFO, "SearchString for suggestion search:: {0}", searchString);
            return searchString;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while constructing the search string for Suggestions search:: {0}", e);
        }
        return null;
    }
    public JSONArray getAllAttaArr(JSONArray attachmentJSONArray, Long woId, Long linkedRequestId) throws Exception{

        // Existing attachments are read from the linked request's resolution attachments. woId is
        // not used in building this path.
        NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+linkedRequestId+"/resolution_attachments");
        HashMap<Long, JSONObject> attachmentData = new HashMap<>();
        NotificationV3APIUtil.getInstance().getAllAttachmentsBasedOnNav(navInfo, attachmentData, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, true);
        // Only the values are kept, so entries that share a map key appear once.
        JSONArray allAtta = new JSONArray(attachmentData.values());

        // Step 1: Create a set of existing attachment names from allAtta for faster lookup
        Set<String> existingAttachmentNames = IntStream.range(0, allAtta.length())
                .mapToObj(allAtta::optJSONObject)
                .filter(Objects::nonNull) // Filter out any null values
                .map(obj -> obj.optString("name")) // Map to the name field
                .filter(name -> name != null && !name.isEmpty()) // Filter out null or empty names
                .collect(Collectors.toSet()); // Collect into a Set for O(1) lookups

        // Step 2: Filter attachmentJSONArray using the set
        JSONArray filteredAttachments = IntStream.range(0, attachmentJSONArray.length())
                .mapToObj(attachmentJSONArray::optJSONObject) // Get JSON object at index
                .filter(Objects::nonNull) // Filter out null entries
                .filter(attachObj -> {
                    String attachName = attachObj.optString("name");
                    // Keep the attachment if the name is not present in the existing set
                    if (attachName != null && !attachName.isEmpty() && existingAttachmentNames.contains(attachName)) {
                        logger.log(Level.INFO, "Skipping duplicate attachment with name: {0} for request: {1}", new Object[]{attachName, linkedRequestId});
                        return false; // Filter out duplicates
                    }
                    return true; // Keep the attachment
                })
                .collect(Collector.of(
                        JSONArray::new,
                        JSONArray::put,
                        (a, b) -> a // Combiner (won't be used for parallel execution)
                ));

        // If no new attachments remain after filtering, return the existing attachments
        if (filteredAttachments.isEmpty()) {
            logger.log(Level.INFO, "No new attachments to copy for request: {0}", linkedRequestId);
            return allAtta;
        }
        return getCopiedAttachments(filteredAttachments, allAtta, "request", true);
    }

    /**
     * Replaces any list_info already in inputJSON with the first page of 25 rows. start_index
     * counts from 1.
     */
    public JSONObject defaultListInfo(JSONObject inputJSON) {
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        listInfo.put("row_count", 25);
        inputJSON.put("list_info", listInfo);
        return inputJSON;
    }

    /**
     * Fills template defaults into woNewBean. Values are gathered in entityBeanToUpdate and merged
     * once at the end, so every check in the loop sees woNewBean's values as given.
     */
    public void applyTemplateDefaultValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean, Long templateId, Entity entity, EntityOperation operation, Boolean overrideEmptyValues) throws Exception{
        logger.log(Level.INFO, "Inside applyTemplateDefaultValuesInBean method");

        Boolean isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
        JSONObject requestTemplate = getTemplateData(templateId, isCatalog);
        WorkOrder entityBeanToUpdate = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (requestTemplate != null && requestTemplate.has("request_templates")) {
            JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
            if(templateDetails != null && templateDetails.has("request")){
                JSONObject reqDefValues = templateDetails.optJSONObject("request");
                if(EntityOperation.UPDATE.equals(operation)) {
                    logger.log(Level.INFO, "Fetching modified template default values");
                    // On UPDATE, the template's plain defaults are replaced by the filtered set
                    // from the old template. woOldBean must then be non-null.
                    reqDefValues = getModifiedTemplateDefaultValue(templateDetails, woOldBean.getTemplateID());
                    if(isCatalog && !woNewBean.isUserGivenField("service_sla") && ServiceCatalogUtil.getInstance().isUserSLAEnabled()){
                        Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(templateId,true);
                        entityBeanToUpdate.setServiceSLAId(defaultServiceSLAAssn);
                    }
                }
                setCSIDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
                // Defaults for site, group and technician are not applied during an instance-level
                // backup restore.
                if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS")==null) {
                setSGTDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
                }
                Iterator<String> reqKeys = reqDefValues.keys();
                while(reqKeys.hasNext()){
                    String keyName = reqKeys.next();
                    // category, subcategory, item, site, group and technician are always skipped here; status only during a backup restore
                    if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null && "status".equals(keyName) || "category".equals(keyName) ||
                            "subcategory".equals(keyName) || "item".equals(keyName) || "site".equals(keyName) || "group".equals(keyName) || "technician".equals(keyName)){
                        continue;
                    }
                    Field field =  EntityFields.getFieldByName(entity, keyName);
                    if(field.isGroupHolder() || field.isUDFFieldHolder()){
                        JSONObject reqDefGroupValues = reqDefValues.optJSONObject(keyName);
                        // On ADD, a group the user sent explicitly as null or {} is left alone,
                        // with no template values inside it.
                        if(EntityOperation.ADD.equals(operation) && woNewBean.isUserGivenField(keyName) && (woNewBean.optJSONObject(keyName) == null || woNewBean.optJSONObject(keyName).equals(JSONObject.NULL) || woNewBean.optJSONObject(keyName).equals(new JSONObject()))){
                            continue;
                        }
                        JSONObject requestGroupValues = (woNewBean.optJSONObject(keyName) != null && !woNewBean.optJSONObject(keyName).equals(JSONObject.NULL)) ? woNewBean.optJSONObject(keyName) : new JSONObject();
                        JSONObject groupValueToUpdate = new JSONObject();
                        Iterator<String> groupKeys = reqDefGroupValues.keys();
                        while (groupKeys.hasNext()){
                            String groupKeyName = groupKeys.next();
                            Object groupValueInRequest = requestGroupValues.opt(groupKeyName);
                            Boolean isEmptyVal = groupValueInRequest == null || groupValueInRequest.equals(JSONObject.NULL) || groupValueInRequest.equals("");
                            // This reduces to: skip when the user gave this sub-field, unless
                            // overrideEmptyValues is true and the given value is null, JSON null
                            // or "". For example, udf_fields.x given as "" with override on still
                            // takes the template value.
                            if(woNewBean.isUserGivenField(keyName+"."+groupKeyName) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName+"."+groupKeyName) || !isEmptyVal)){
                                continue;
                            }
                            setTemplateDefaultValue(entity, keyName, groupKeyName, reqDefValues, groupValueInRequest, groupValueToUpdate);
                        }
                        // Empty groups are not put, so the merge does not write an empty object
                        // over the request's group.
                        if(groupValueToUpdate.keySet().size()>0){
                            entityBeanToUpdate.put(keyName,groupValueToUpdate);
                        }
                        continue;
                    }else {
                        Object value = woNewBean.opt(keyName);
                        Boolean isEmptyVal = value == null || value.equals(JSONObject.NULL) || value.equals("");
                        // This follows the same rule as for sub-fields: a user-given top-level
                        // field keeps its value unless override is on and the value is empty.
                        if (woNewBean.isUserGivenField(keyName) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName) || !isEmptyVal)) {
                            continue;
                        }
                        setTemplateDefaultValue(entity, keyName, null, reqDefValues, value, entityBeanToUpdate);
                    }

                }
                woNewBean.merge(entityBeanToUpdate);
            }
        }
    }

    /**
     * Builds the defaults applied when a request moves to a new template on update. site is always
     * taken. requester_name, asset and subject never are. Other fields are taken only if the
     * requester cannot edit them in the old template or in the new one.
     */
    private JSONObject getModifiedTemplateDefaultValue(JSONObject newTemplateDetailsObj, Long oldTemplateId) throws Exception{
        JSONObject modifiedDefaultValues = new JSONObject();
        ArrayList<String> reqCanSetFieldsForOldTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(oldTemplateId);
        // getJSONArray throws if the new template has no layouts.
        JSONArray layouts = newTemplateDetailsObj.getJSONArray("layouts");
        JSONArray techLayout = RequestTemplateAPIHandler.getInstance().getLayoutConf(layouts, "technician_layout");
        ArrayList<String> reqCanSetFieldsForNewTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(techLayout);
        JSONObject reqDefValues = newTemplateDetailsObj.optJSONObject("request");
            Iterator<String> keys = reqDefValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if("udf_fields".equals(key)){
                    // udf fields that the requester can edit in both templates are not taken from the new template
                    JSONObject udfFields = reqDefValues.getJSONObject(key),modifiedUDFFields = new JSONObject();
                    Iterator<String> udfIter = udfFields.keys();
                    while(udfIter.hasNext()){
                        String udfFieldKey = udfIter.next();
                        if (reqCanSetFieldsForOldTem.contains(udfFieldKey) && reqCanSetFieldsForNewTem.contains(udfFieldKey)){
                            continue;
                        }
                        modifiedUDFFields.put(udfFieldKey,udfFields.get(udfFieldKey));
                    }
                    // The udf_fields key is left out entirely when none of its fields remain.
                    if (modifiedUDFFields.length() != 0) {
                        modifiedDefaultValues.put(key, modifiedUDFFields);
                    }
                } else if (!"requester_name".equals(key) && !"asset".equals(key) && !"subject".equals(key)
                        && ("site".equals(key) || !reqCanSetFieldsForOldTem.contains(key) || !reqCanSetFieldsForNewTem.contains(key))) {
                    // requester_name, asset and subject are never taken from the new template
                    modifiedDefaultValues.put(key, reqDefValues.get(key));
                }
            }
            return modifiedDefaultValues;
    }

    /**
     * Writes one template default into entityBeanToUpdate. For a group or UDF field,
     * entityBeanToUpdate is the group object and subKeyName becomes its key. Nothing is written
     * when subKeyName is null.
     */
    private void setTemplateDefaultValue(Entity entity, String keyName, String subKeyName, JSONObject templateDefValues, Object currentValInRequest, JSONObject entityBeanToUpdate) throws Exception{
        if(keyName == null || templateDefValues == null) return;
        Field field =  EntityFields.getFieldByName(entity, keyName);
        if(field.isGroupHolder() || field.isUDFFieldHolder()){
            JSONObject reqDefGroupValues = templateDefValues.optJSONObject(keyName);
            // resolution.content is set only when it has content, together with the system user as submitter
            if(subKeyName != null) {
                // An empty HTML resolution content from the template is not applied, and then
                // submitted_by is not set either.
                if("resolution".equals(keyName) && "content".equals(subKeyName))
                {
                    Object valueToUpdate = reqDefGroupValues.get(subKeyName);
                    if(valueToUpdate != null && !StringUtil.getInstance().isHtmlAreaEmpty(String.valueOf(valueToUpdate))) {
                        entityBeanToUpdate.put(subKeyName, valueToUpdate);
                        entityBeanToUpdate.put("submitted_by", EntityBeanUtil.getTempObject("user", (ServiceDeskUtil.getInstance().getSystemUser())));
                    }
                }else {
                    entityBeanToUpdate.put(subKeyName, reqDefGroupValues.get(subKeyName));
                }
            }
        }else{
            if("description".equals(keyName)){
                // Only the template description's content is copied. A description with no content
                // object is skipped.
                if(templateDefValues.optJSONObject(keyName) != null && templateDefValues.optJSONObject(keyName).has("content")) {
                    Object valueToUpdate = templateDefValues.getJSONObject(keyName).get("content");
                    entityBeanToUpdate.put(keyName, valueToUpdate);
                }
            }else if("subject".equals(keyName)){
                // A template subject that is an object is copied as is. Otherwise the template
                // value is ignored, and "(no subject)" is set only when the request's own subject
                // is null or "".
                if(templateDefValues.optJSONObject(keyName) != null) {
                    entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                }else{
                    if(currentValInRequest == null || "".equals(currentValInRequest)) {
                        entityBeanToUpdate.put(keyName, "(no subject)");
                    }
                }
            } else {
                entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
            }
        }
    }




    /**
     * Sets priority from the impact and urgency matrix. It acts only when both impact and urgency
     * are set.
     */
    public void applyPriorityMatrix(WorkOrder woNewBean) throws Exception {
        logger.log(Level.FINE, "Inside applyPriorityMatrix method");
        Long priorityID = woNewBean.getPriorityID();
        if (woNewBean.getUrgencyID() != null && woNewBean.getImpactID() != null) {
            Long temp = woUtil.getPriorityFromMatrix(woNewBean.getImpactID(), woNewBean.getUrgencyID());
            // A matrix result of -1 means no mapping for this pair. The priority is then cleared
            // unless overriding the matrix is allowed.
            if (temp.intValue() != -1) {
                // A given priority that differs from the matrix is replaced unless overriding is
                // allowed. A null priority always takes the matrix value.
                if (priorityID != null && (priorityID.equals(temp) || woUtil.canOverRidePriorityMatrix())) {
                    // when overriding is allowed, the matrix priority applies only if impact or urgency was given and priority was not
                    if (woUtil.canOverRidePriorityMatrix() && !woNewBean.isUserGivenField("priority")
                            && (woNewBean.isUserGivenField("impact") || woNewBean.isUserGivenField("urgency"))) {
                        woNewBean.setPriorityID(temp);
                    }
                } else {
                    woNewBean.setPriorityID(temp);
                }
            } else if (!woUtil.canOverRidePriorityMatrix()) {
                woNewBean.setPriorityID(null);
            }
        }
    }


}
