package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * Maps a requested field to the extra fields that must be fetched with it. Technicians get
     * more status fields, plus the linked-request and notification-status entries.
     */
    public static HashMap getDependentFieldsList(String userType) throws Exception {
        HashMap<String, ArrayList<String>> fieldsToBeAlwaysFetchedList = new HashMap<String, ArrayList<String>>();
        ArrayList<String> statusFields = new ArrayList<String>();
        statusFields.add("created_time");
        statusFields.add("responded_time");
        statusFields.add("completed_time");
        statusFields.add("due_by_time");
        statusFields.add("is_overdue");
        statusFields.add("is_first_response_overdue");
        statusFields.add("resolved_time");
        // Editing-state fields exist only when the ServiceCatalog module is enabled.
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            statusFields.add("is_editing_completed");
        }
        if ("Technician".equalsIgnoreCase(userType)) {
            statusFields.add("first_response_due_by_time");
            statusFields.add("is_fcr");

            statusFields.add("onhold_scheduler.change_to_status");
            statusFields.add("onhold_scheduler.held_by");
            statusFields.add("onhold_scheduler.scheduled_time");

            if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				statusFields.add("editor");
				statusFields.add("editing_status");
			}
        }

        fieldsToBeAlwaysFetchedList.put("status",statusFields);

        ArrayList<String> subjectDep = new ArrayList<String>();
        subjectDep.add("category");
        subjectDep.add("short_description");

        fieldsToBeAlwaysFetchedList.put("subject", subjectDep);

        if ("Technician".equalsIgnoreCase(userType)) {
            ArrayList<String> LinkedRequestFields = new ArrayList<String>();
            LinkedRequestFields.add("linked_to_request.link_comments");
            LinkedRequestFields.add("linked_to_request.request");
            LinkedRequestFields.add("has_linked_requests");
            fieldsToBeAlwaysFetchedList.put("linked_to_request", LinkedRequestFields);

            ArrayList<String> notificationStatusFields = new ArrayList<String>();
            notificationStatusFields.add("unreplied_count");
            fieldsToBeAlwaysFetchedList.put("notification_status",notificationStatusFields);

        }
        return fieldsToBeAlwaysFetchedList;
    }

    public void getAllowedTemplateUDF(Long templateID, Map<String, Field> fieldsFound, String source, Long userId) throws Exception {
        if (templateID == null || fieldsFound == null) {
            return;
        }
        // The keys are copied first because fieldsFound is modified while they are iterated.
        // Removing through the live key view's iterator would throw
        // ConcurrentModificationException.
        HashSet udfList = new HashSet(fieldsFound.keySet());
        JSONObject templateJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, userId, source, ServiceDeskUtil.getInstance().getUserType(userId));
        // If the template yields no JSON, every field is kept. Otherwise only fields named in the
        // template survive.
        if (templateJSON != null) {
            Iterator iterator = udfList.iterator();
            while (iterator.hasNext()) {
                String src = (String) iterator.next();
                if (!templateJSON.has(src)) {
                    fieldsFound.remove(src);
                }
            }
        }
    }

    public Boolean isCloseWithoutNotifEnabled(WorkOrder inputBean) {
        Boolean retVal = false;
        return retVal;
    }

    public Boolean getIsOLAViolated(Long woId, Long queueId) throws Exception {
        // The lookup is for one request in one queue. When no row exists, the result is false.
        Criteria ctOlaInfoCR = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
        ctOlaInfoCR = ctOlaInfoCR.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, 0));
        DataObject woGrpDO = DataAccessUtil.getInstance().get("WO_Group_OLA_Info", ctOlaInfoCR);
        if (woGrpDO.containsTable("WO_Group_OLA_Info")) {
            return (Boolean) woGrpDO.getFirstValue("WO_Group_OLA_Info", "IS_VIOLATED");
        }
        return Boolean.FALSE;
    }

    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) throws Exception {
        JSONObject messageJson = new JSONObject();
        try {
            // Only the first message of the first entity is reported. An empty list throws at
            // get(0); this is caught below, and an empty object is returned.
            if (apiRequest != null && apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                List<EntityMessages> entityMessages = apiRequest.er.getMessages();
                if (entityMessages != null && entityMessages.get(0) != null) {
                    EntityMessages entityErrorMessage = entityMessages.get(0);
                    List<Message> messages = entityErrorMessage.getMessages();
                    if (messages != null && messages.get(0) != null) {
                        Message message = messages.get(0);
                        messageJson.put("status_code", String.valueOf(message.getErrorCode()));
                        messageJson.put("message", message.getMessageJSON().optString("message"));
                        messageJson.put("fields", message.getMessageJSON().optString("fields"));
                        messageJson.put("field", message.getMessageJSON().optString("field"));
                    }
                }
            }
        } catch (Exception ex) {
            // Failures here are only logged, so callers always get a JSONObject, which may be
            // empty or partly filled.
            logger.log(Level.SEVERE, "Exception while parsing api failure message");
        }
        return messageJson;
    }
    //Get max fields for selection
    public Long getMaxSelectableFieldsInClient() {
        Long maxSelectableFields = null;
        try {
            Long maxAllowedFieldsRequired = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_fields_required", "50"));
            maxSelectableFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("request_max_limit", "Request_GETALL_Client_fields_required", "25"));
            // The client limit is capped at the total field limit minus 25, and the capped value
            // is written back to global config. For example, a total of 50 and a client value of
            // 30 store 25. The defaults (50 and 25) give 25, so nothing is written.
            if (maxSelectableFields > maxAllowedFieldsRequired - 25) {
                maxSelectableFields = maxAllowedFieldsRequired - 25;
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("request_max_limit", "Request_GETALL_Client_fields_required", maxSelectableFields.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting getMaxSelectableFieldsInClient : {0}", ex);
            ex.printStackTrace();
        }
        // This is null if the config values cannot be read or parsed.
        return maxSelectableFields;
    }

    public JSONArray getAllRequestPublicConversations(Long woId, boolean skipValidation, Long userId, HashMap transientMap, boolean forMove) throws Exception {
        logger.log(Level.INFO, "Inside getAllRequestPublicConversations method");
        HashMap parent = new HashMap();
        parent.put("entity", "requests");
        parent.put("id", woId);
        LinkedList inputLinkedList = new LinkedList();
        inputLinkedList.add(parent);
        parent = new HashMap();
        parent.put("entity", "conversations");
        inputLinkedList.add(parent);
        JSONObject input = new JSONObject();
        // Moves and approvals widen the listing to include system notifications and notes.
        if (forMove) {
            input.put("system_notifications", true);
            input.put("notes", true);
            input.put("forMove", forMove);
        }
        if (transientMap.containsKey("fromApproval")) {
            boolean fromApproval = (Boolean) transientMap.get("fromApproval");
            if (fromApproval) {
                input.put("system_notifications", true);
                input.put("notes", true);
                input.put("fromApproval", true);

            }
        }
        JSONObject conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, input);
        NavigationInfo reqInfo = null;
        NavigationInfo notifyNav = null;
        JSONArray publicAllConvArray = new JSONArray();
        JSONArray convArray = conv.getJSONArray("conversations");
        for (int j = 0; j < convArray.length(); j++) {
            JSONObject detail = new JSONObject();
            detail = convArray.getJSONObject(j);
            Long id = detail.getLong("id");
            String type = detail.get("type").toString();
            JSONObject getJSON = new JSONObject();
            // Notes and notifications are fetched one by one through their own GET calls. The
            // results are merged in listing order.
            if ("notes".equals(type)) {
                reqInfo = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notes/" + id);
                APIRequest notesApiRequest = SDPAPIUtil.invokeAPICall("request_note", id, EntityOperation.GET, null, reqInfo, null, null, skipValidation, true, false, userId, false, transientMap, false);
                getJSON = notesApiRequest.er.getResultJSON(EntityOperation.GET);
                JSONObject noteDetail = getJSON.getJSONObject("note");
                // The listing type is copied onto each note so that entries in the merged array
                // can be told apart.
                noteDetail.put("type", type);
                publicAllConvArray.put(noteDetail);
            } else {
                parent = new HashMap();
                parent.put("entity", "requests");
                parent.put("id", woId);
                inputLinkedList = new LinkedList();
                inputLinkedList.add(parent);
                parent = new HashMap();
                parent.put("entity", "notifications");
                parent.put("id", id);
                inputLinkedList.add(parent);
                JSONObject inputJSON = new JSONObject();
                inputJSON.put("type", type);
                inputJSON.put("forMove", forMove);
                if (transientMap != null && transientMap.containsKey("approvalKey")) {
                    inputJSON.put("approvalKey", transientMap.get("approvalKey"));
                }
                notifyNav = SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notifications/" + id);
                APIRequest notifyAPIRequest = SDPAPIUtil.invokeAPICall("request_notification", id, EntityOperation.GET, null, notifyNav, null, null, skipValidation, true, false, userId, false, transientMap, false);
                JSONObject notifyObj = notifyAPIRequest.er.getResultJSON(EntityOperation.GET);
                // A notification that comes back absent or null is skipped rather than added.
                if (notifyObj.has("notification") && notifyObj.optJSONObject("notification") != null) {
                    publicAllConvArray.put(notifyObj.optJSONObject("notification"));
                }
            }
        }
        return publicAllConvArray;
    }

    public void validateCSI(WorkOrder inputBean, ArrayList toFill, JSONObject templateFields) throws Exception {
        Boolean isCatCompatible = false;
        Boolean isSubCatCompatible = false;
        Boolean isItemCompatible = false;
        String category = null;
        String subCategory = null;
        String item = null;
        if (inputBean.has("category")) {
            JSONObject jsonObject = inputBean.getJSONObject("category");
            Long categoryId = CSIUtil.getInstance().getCategoryId(jsonObject.getString("name"));
            if (categoryId != null) {
                category = String.valueOf(categoryId);
            }
            // A subcategory is only resolved under a resolved category, and an item only under a
            // resolved subcategory. A name that fails to resolve leaves that level and the levels
            // below it null.
            if (inputBean.has("subcategory") && category != null) {
                jsonObject = inputBean.getJSONObject("subcategory");
                Long subCategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(jsonObject, categoryId, null);
                if (subCategoryId != null) {
                    subCategory = String.valueOf(subCategoryId);
                }
                if (inputBean.has("item") && subCategory != null) {
                    jsonObject = inputBean.getJSONObject("item");
                    Long itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(jsonObject, categoryId, subCategoryId, null);
                    if (itemId != null) {
                        item = String.valueOf(itemId);
                    }
                }
            }
        }
        // In the CSI model, each category id key maps to an array whose element 1 is an object
        // keyed by subcategory id. Each subcategory entry holds its items the same way. Keys are
        // strings, which is why the ids above are kept as strings.
        JSONObject csiJSON = WorkOrderUtil.getInstance().getCSIModel();
        JSONArray catArr;
        JSONObject subCatJsonObject;
        JSONArray subCatArr;
        Iterator catIter = csiJSON.keys();
        if (csiJSON != null && category != null) {
            while (catIter.hasNext()) {
                String catId = (String) catIter.next();
                if (catId.equals(category)) {
                    isCatCompatible = true;
                    if (subCategory == null) {
                        // The category matched but no subcategory was given, so there is nothing
                        // deeper to check.
                        break;
                    }
                    catArr = csiJSON.getJSONArray(catId);
                    subCatJsonObject = catArr.getJSONObject(1);
                    Iterator subCatIter = subCatJsonObject.keys();
                    while (subCatIter.hasNext()) {
                        String subCatId = (String) subCatIter.next();
                        if (subCatId.equals(subCategory)) {
                            isSubCatCompatible = true;
                            if (item == null) {
                                break;
                            }
                            subCatArr = subCatJsonObject.getJSONArray(subCatId);
                            JSONObject itemJsonObject = subCatArr.getJSONObject(1);
                            Iterator itemIter = itemJsonObject.keys();
                            while (itemIter.hasNext()) {
                                String itemId = (String) itemIter.next();
                                if (itemId.equals(item)) {
                                    isItemCompatible = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Removal cascades downward: an incompatible category also drops subcategory and item, and
        // an incompatible subcategory also drops item. Each removed field is passed with toFill
        // and the template fields to includeMandatoryFieldsInList.
        if (isCatCompatible == false) {
            if (inputBean.has("category")) {
                inputBean.remove("category");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("category", toFill, templateFields);
            }
            if (inputBean.has("subcategory")) {
                inputBean.remove("subcategory");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
            }
            if (inputBean.has("item")) {
                inputBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        } else if (isSubCatCompatible == false) {
            if (inputBean.has("subcategory")) {
                inputBean.remove("subcategory");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("subcategory", toFill, templateFields);
            }
            if (inputBean.has("item")) {
                inputBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        } else if (isItemCompatible == false) {
            if (inputBean.has("item")) {
                inputBean.remove("item");
                RequestMailUtil.getInstance().includeMandatoryFieldsInList("item", toFill, templateFields);
            }
        }
    }

    public void validateSGT(WorkOrder inputBean) throws Exception {
        Long siteId = null;
        String groupId = null;
        Long techId = null;
        try {
            // Ids set directly on the bean take precedence. A failure reading them leaves the rest
            // null so that names are resolved below.
            siteId = inputBean.getSiteID();
            groupId = inputBean.getGroupID() != null ? inputBean.getGroupID().toString() : null;
            techId = inputBean.getTechnicianID();
        } catch (Exception e) {
        }
        String siteName = "";
        String groupName = "";
        String techName = "";
        if (inputBean.has("site")) {
            JSONObject jsonObject = inputBean.getJSONObject("site");
            siteName = jsonObject.optString("name");
        }
        if (inputBean.has("group")) {
            JSONObject jsonObject = inputBean.getJSONObject("group");
            groupName = jsonObject.optString("name");
        }
        if (inputBean.has("technician")) {
            JSONObject jsonObject = inputBean.getJSONObject("technician");
            techName = jsonObject.optString("name");
        }
        if (siteId == null && !siteName.equals("")) {
            siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
        }
        if (groupId == null && !groupName.equals("")) {
            // The group name is resolved within the site found above, which may still be null.
            groupId = QueueUtil.getInstance().getQueueID(groupName, siteId);
        }
        if (techId == null && !techName.equals("")) {
            techId = ServiceDeskUtil.getInstance().getUserID(techName);
        }
        logger.log(Level.INFO, "SGT before validation. Site: {0}, Group: {1}, Technician: {2}", new Object[]{siteId, groupId, techId});
        // Site, group and technician are packed into a 3-bit mask: site is 4, group is 2,
        // technician is 1. For example, a known site and technician with no group give 4 | 1 = 5.
        // Mask 4 (site only) has no case, so a lone site is left as sent.
        int s = siteId == null ? 0 : 4;
        int g = groupId == null ? 0 : 2;
        int t = techId == null ? 0 : 1;
        int sgt = s | g | t;
        switch (sgt) {
            // Nothing resolved to an id, so any site, group and technician names in the input are
            // all removed.
            case 0:
                if (inputBean.has("site")) {
                    inputBean.remove("site");
                }
                if (inputBean.has("group")) {
                    inputBean.remove("group");
                }
                if (inputBean.has("technician")) {
                    inputBean.remove("technician");
                }
                break;
            case 1:
                if (!checkSiteTechMap(null, techId)) {
                    inputBean.remove("technician");
                }
                break;
            // Without a site, the group is checked against site "0" and the technician against a
            // null site.
            case 2:
                if (!checkSiteGroupMap("0", groupId)) {
                    inputBean.remove("group");
                }
                break;
            // A group that fails either the site check or the technician check is dropped. The
            // technician then stays only if it belongs to the site on its own.
            case 3:
                if (!(checkSiteGroupMap("0", groupId) && checkGroupTechMap(groupId, String.valueOf(techId)))) {
                    inputBean.remove("group");
                    if (!checkSiteTechMap(null, techId)) {
                        inputBean.remove("technician");
                    }
                }
                break;
            case 5:
                if (!checkSiteTechMap(siteId, techId)) {
                    inputBean.remove("technician");
                }
                break;
            case 6:
                if (!checkSiteGroupMap(String.valueOf(siteId), groupId)) {
                    inputBean.remove("group");
                }
                break;
            case 7:
                if (!(checkSiteGroupMap(String.valueOf(siteId), groupId) && checkGroupTechMap(groupId, String.valueOf(techId)))) {
                    inputBean.remove("group");
                    if (!checkSiteTechMap(siteId, techId)) {
                        inputBean.remove("technician");
                    }
                }
                break;
        }
    }

    private boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        try {
            // The group model maps each group id, as a string, to an array of technician ids held
            // as Long. Any failure, including a techId that does not parse, is logged and treated
            // as not compatible.
            JSONObject allGroupJSON = WorkOrderUtil.getInstance().getGroupTechModel();
            Iterator groupIter;
            JSONArray arrGroups;
            if (allGroupJSON != null) {
                groupIter = allGroupJSON.keys();
                while (groupIter.hasNext()) {
                    String groupName = (String) groupIter.next();
                    if (groupName.equals(groupId)) {
                        arrGroups = allGroupJSON.getJSONArray(groupName);
                        for (int i = 0; i < arrGroups.length(); i++) {
                            Long tech = (Long) arrGroups.get(i);
                            if (tech.equals(new Long(techId))) {
                                isGroupCompatible = true;
                                // This break only leaves the technician loop. The remaining group
                                // keys are still scanned, but none can match again.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred inside checkGroupTechMap method");
            e.printStackTrace();
        }
        return isGroupCompatible;
    }

    private boolean checkSiteTechMap(Long siteId, Long techId) throws Exception {
        boolean isCompatible = false;
        try {
            Long siteToCheck = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
            // A referred site of 0 becomes null before technicians are fetched. Any exception
            // yields false.
            if (siteToCheck != null && siteToCheck.equals(0L)) {
                siteToCheck = null;
            }
            Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteToCheck);
            if (technicians != null && technicians.containsKey(techId)) {
                isCompatible = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking compatability between site and Tech in input bean.");
            e.printStackTrace();
        }
        return isCompatible;
    }

    private boolean checkSiteGroupMap(String siteId, String groupId) throws Exception {
        logger.log(Level.INFO, "Inside checkSiteGroupMap method");
        try {
            // A null or empty id returns false without a lookup. An id that does not parse also
            // ends as false.
            if (siteId != null && groupId != null && !"".equals(siteId) && !"".equals(groupId)) {
                return HdServiceDeskUtil.getInstance().testGroupInSite(Long.parseLong(groupId), Long.parseLong(siteId));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ocurred inside checkSiteGroupMap method");
            e.printStackTrace();
        }
        return false;
    }

    public HashMap getRequestProjectAssociationMap(ArrayList<Long> requestids) throws Exception {
        Long requestid;
        HashMap<Long, Long> woProjectAssoMap = new HashMap();
        // All request ids are fetched in one query, and each id is then matched in memory against
        // the returned rows.
        Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestids.toArray(), 8);
        DataObject wotoprojectsDO = DataAccessUtil.getInstance().get("WOToProjects", cri);
        if (wotoprojectsDO != null && !wotoprojectsDO.isEmpty()) {
            Iterator it = requestids.iterator();
            while (it.hasNext()) {
                Long projectid = null;
                requestid = (Long) it.next();
                Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestid, 0);
                Row row = wotoprojectsDO.getRow("WOToProjects", crit);
                if (row != null) {
                    projectid = (Long) row.get("PROJECTID");
                }
                // A request with no project row maps to null. If no request has a project row, the
                // map is returned empty.
                woProjectAssoMap.put(requestid, projectid);
            }
        }
        return woProjectAssoMap;
    }


}
