/*
 * Keeps, for one v3 call on a request, the flags its caller sets, the state gathered along the way
 * and the messages for its answer. Most members are plain accessors over fields. Three members
 * carry logic: addJoinTables keeps the list query's join tables free of repeats,
 * mergeToOperationSpecificHistoryDO folds each part's history into one DataObject, and
 * populateChangesFromBean keeps the first old bean and recomputes the template-changed flag.
 * Nothing here locks, and the getters hand out the live lists and objects, so changes made through
 * them show up in this object.
 */
package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.json.JSONArray;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.servicedesk.mail.bean.RequestMail;

/**
 * What one v3 call on a request carries along besides the request itself: flags that steer how it
 * is handled (set by the caller through the request's transient values), the state it gathers on
 * the way (history, old bean, template fields...) and the messages to add to its answer.
 */
public class WorkOrderTransientObject {

    /** Undoes what was done outside the transaction when the request's transaction fails. */
    public Optional<Function<Object, Object>> transactionFailureFunction = Optional.empty();

    /**
     * Null until setCurrentConvenienceOperation is called.
     */
    private WOConvenienceOperations currentConvenienceOperation;
    /**
     * Starts null; the first history DataObject merged becomes it, and later ones are merged into
     * it.
     */
    private DataObject operationSpecificHistoryDO;
    /**
     * Set only once, by the first populateChangesFromBean call with two beans; later calls never
     * replace it.
     */
    private WorkOrder oldWOBeanForValidation;

    /**
     * Boxed, so null, meaning never set, is kept apart from an explicit false.
     */
    private Boolean addResolutionToLinkedRequests;
    private ArrayList<String> approveUserList;
    private boolean bccMail;
    /**
     * Starts FALSE, so its getter does not give null.
     */
    private Boolean canIncludeTechnicianAsRequester = Boolean.FALSE;
    private boolean canSkipAttachmentSourceValidation;
    private DataObject dataObjectOfEntity;
    private DataObject dueByTimeLogDO;
    /**
     * Starts as an empty array, and the getter returns this same array, so callers fill it in
     * place.
     */
    private JSONArray filterFields = new JSONArray();
    private boolean forMoveTicket;
    private boolean fromApproval;
    private DataObject historyDO;
    private Boolean ignoreInvalidFieldsForRequester;
    /**
     * Starts FALSE, and the setter boxes a primitive, so it is never null.
     */
    private Boolean isAddRecentItemsEnabled = Boolean.FALSE;
    private boolean isExport;
    private boolean isFromCloseOnDenial;
    private boolean isFromMail;
    private boolean isFromPMTask;
    private boolean isFromQuickCreate;
    private boolean isFromReqReply;
    private boolean isInternalAPICall;
    private Boolean isInternalScheduleDirectDelete = Boolean.FALSE;
    private boolean isLoggedInUserAnEditor;
    private boolean isOPMAPMHistoryReq;
    private boolean isOhIdChanged;
    private boolean isSystemUserAsRequester;
    private boolean isTechAssignedByTAA;
    private boolean isTemplateChanged;
    private boolean isTemplateChangedInBR;
    /**
     * Filled through addJoinTables, which skips repeats; the getter hands out the same list.
     */
    private List<String> joinTables = new ArrayList<String>();
    private SelectQuery listApiNewQuery;
    private Object listQuerySortTable;
    private Criteria listviewApiCriteria;
    /**
     * Starts null, not as an empty list.
     */
    private ArrayList mandatoryChecklistIds;
    private ArrayList mandatoryTaskIds;
    private boolean nMIPreview;
    private DataObject oldDataObject;
    /**
     * Set by setOldWOBean or, when still null, by the first populateChangesFromBean call.
     */
    private WorkOrder oldWOBean;
    private ArrayList<Long> orgRoleList;
    private boolean removeOnHoldScheduler;
    private RequestMail requestMail;
    private boolean requestTemplateChecklistListPresent;
    private Long requestTemplateId;
    private boolean requestTemplateTaskListPresent;
    /**
     * Each object gets its own messages holder, handed out live by getResponseMessage.
     */
    private EntityMessages responseMessage = new EntityMessages();
    private DataObject siteDetailsDO;
    private boolean skipAttachmentHistory;
    private boolean skipBusinessRules;
    private boolean skipCheckForClosingRules;
    private boolean skipCustomTrigger;
    private boolean skipServiceModuleEnabledCheck;
    private Boolean skipStatusUpdateForApproval;
    private boolean skipTechAutoAssign;
    private boolean skipTemplateMandatoryFieldsCheck;
    private Boolean skipTemplateMandatoryForListView;
    private boolean skipTransformForInternalGET;
    private Object techBeforeApplyingBR;
    private ArrayList templateChecklistList;
    /**
     * Null until setTemplateFields is called, not an empty set.
     */
    private HashSet templateFields;
    private ArrayList templateTaskList;
    /**
     * Starts as an empty list; setWoIdsSelectedInGetAll replaces it, and a null there makes the
     * getter return null.
     */
    private ArrayList<Long> woIdsSelectedInGetAll = new ArrayList<Long>();

    public void setAddResolutionToLinkedRequests(Boolean value) {
        this.addResolutionToLinkedRequests = value;
    }

    public ArrayList<String> getApproveUserList() {
        return approveUserList;
    }

    public boolean isBccMail() {
        return bccMail;
    }

    public void setBccMail(Object value) {
        // A null value gives false; otherwise its text is parsed, so Boolean.TRUE or "TRUE" give
        // true, while "yes" or "1" give false.
        this.bccMail = value != null && Boolean.parseBoolean(value.toString());
    }

    public Boolean getCanIncludeTechnicianAsRequester() {
        return canIncludeTechnicianAsRequester;
    }

    public boolean getCanSkipAttachmentSourceValidation() {
        return canSkipAttachmentSourceValidation;
    }

    public void setCanSkipAttachmentSourceValidation(boolean value) {
        this.canSkipAttachmentSourceValidation = value;
    }

    public void setDataObjectOfEntity(DataObject value) {
        this.dataObjectOfEntity = value;
    }

    public DataObject getDueByTimeLogDo() {
        return dueByTimeLogDO;
    }

    public void setDueByTimeLogDO(DataObject value) {
        this.dueByTimeLogDO = value;
    }

    public JSONArray getFilterFields() {
        return filterFields;
    }

    public boolean getForMoveTicket() {
        return forMoveTicket;
    }

    public boolean getFromApproval() {
        return fromApproval;
    }

    public void setFromApproval(boolean value) {
        this.fromApproval = value;
    }

    public DataObject getHistoryDO() {
        return historyDO;
    }

    public void setHistoryDO(DataObject value) {
        this.historyDO = value;
    }

    /**
     * Boxed, so a null argument is stored as null, unlike in setIsInternalAPICall.
     */
    public void setIgnoreInvalidFieldsForRequester(Boolean value) {
        this.ignoreInvalidFieldsForRequester = value;
    }

    public Boolean getIsAddRecentItemsEnabled() {
        return isAddRecentItemsEnabled;
    }

    public void setIsAddRecentItemsEnabled(boolean value) {
        // Boxes the primitive, so the field never becomes null this way.
        this.isAddRecentItemsEnabled = Boolean.valueOf(value);
    }

    public boolean getIsExport() {
        return isExport;
    }

    public void setIsExport(boolean value) {
        this.isExport = value;
    }

    public void setIsFromCloseOnDenial(boolean value) {
        this.isFromCloseOnDenial = value;
    }

    public boolean getIsFromMail() {
        return isFromMail;
    }

    public boolean getIsFromPMTask() {
        return isFromPMTask;
    }

    public boolean getIsFromQuickCreate() {
        return isFromQuickCreate;
    }

    public boolean getIsFromReqReply() {
        return isFromReqReply;
    }

    public boolean getIsInternalAPICall() {
        return isInternalAPICall;
    }

    public void setIsInternalAPICall(Boolean value) {
        // A null argument counts as false.
        this.isInternalAPICall = Boolean.TRUE.equals(value);
    }

    public Boolean getIsInternalScheduleDirectDelete() {
        return isInternalScheduleDirectDelete;
    }

    public boolean getIsLoggedInUserAnEditor() {
        return isLoggedInUserAnEditor;
    }

    public boolean getIsOPMAPMHistoryReq() {
        return isOPMAPMHistoryReq;
    }

    public void setIsOhIdChanged(boolean value) {
        this.isOhIdChanged = value;
    }

    public boolean getIsSystemUserAsRequester() {
        return isSystemUserAsRequester;
    }

    public boolean getIsTechAssignedByTAA() {
        return isTechAssignedByTAA;
    }

    public void setIsTechAssignedByTAA(boolean value) {
        this.isTechAssignedByTAA = value;
    }

    public boolean getIsTemplateChanged() {
        return isTemplateChanged;
    }

    public boolean getIsTemplateChangedInBR() {
        return isTemplateChangedInBR;
    }

    public List<String> getJoinTables() {
        return joinTables;
    }

    public SelectQuery getListApiNewQuery() {
        return listApiNewQuery;
    }

    public void setListApiNewQuery(SelectQuery value) {
        this.listApiNewQuery = value;
    }

    public void setListQuerySortTable(Object value) {
        this.listQuerySortTable = value;
    }

    public Criteria getListviewApiCriteria() {
        return listviewApiCriteria;
    }

    public void setListviewApiCriteria(Criteria value) {
        this.listviewApiCriteria = value;
    }

    public ArrayList getMandatoryChecklistIds() {
        return mandatoryChecklistIds;
    }

    public ArrayList getMandatoryTaskIds() {
        return mandatoryTaskIds;
    }

    /**
     * Package-private, so only classes in this package can set the mandatory task ids.
     */
    void setMandatoryTaskIds(ArrayList taskIds) {
        this.mandatoryTaskIds = taskIds;
    }

    public boolean isNMIPreview() {
        return nMIPreview;
    }

    public void setNMIPreview(boolean value) {
        this.nMIPreview = value;
    }

    public void setOldDataObject(DataObject value) {
        this.oldDataObject = value;
    }

    public WorkOrder getOldWOBean() {
        return oldWOBean;
    }

    public void setOldWOBean(WorkOrder value) {
        this.oldWOBean = value;
    }

    public ArrayList<Long> getOrgRoleList() {
        return orgRoleList;
    }

    public boolean getRemoveOnHoldScheduler() {
        return removeOnHoldScheduler;
    }

    public RequestMail getRequestMail() {
        return requestMail;
    }

    public boolean isRequestTemplateChecklistListPresent() {
        return requestTemplateChecklistListPresent;
    }

    public void setRequestTemplateId(Long value) {
        this.requestTemplateId = value;
    }

    public boolean isRequestTemplateTaskListPresent() {
        return requestTemplateTaskListPresent;
    }

    public EntityMessages getResponseMessage() {
        return responseMessage;
    }

    public DataObject getSiteDetailsDO() {
        return siteDetailsDO;
    }

    public void setSiteDetailsDO(DataObject value) {
        this.siteDetailsDO = value;
    }

    public boolean getSkipAttachmentHistory() {
        return skipAttachmentHistory;
    }

    public void setSkipBusinessRules(boolean value) {
        this.skipBusinessRules = value;
    }

    public void setSkipCheckForClosingRules(boolean value) {
        this.skipCheckForClosingRules = value;
    }

    public void setSkipCustomTrigger(boolean value) {
        this.skipCustomTrigger = value;
    }

    public void setSkipServiceModuleEnabledCheck(boolean value) {
        this.skipServiceModuleEnabledCheck = value;
    }

    /**
     * Boxed, so null stays distinct from false.
     */
    public void setSkipStatusUpdateForApproval(Boolean value) {
        this.skipStatusUpdateForApproval = value;
    }

    public boolean getSkipTechAutoAssign() {
        return skipTechAutoAssign;
    }

    public void setSkipTemplateMandatoryFieldsCheck(boolean value) {
        this.skipTemplateMandatoryFieldsCheck = value;
    }

    public void setSkipTemplateMandatoryForListView(Boolean value) {
        this.skipTemplateMandatoryForListView = value;
    }

    public boolean getSkipTransformForInternalGET() {
        return skipTransformForInternalGET;
    }

    public Object getTechBeforeApplyingBR() {
        return techBeforeApplyingBR;
    }

    public ArrayList getTemplateChecklistList() {
        return templateChecklistList;
    }

    public HashSet getTemplateFields() {
        return templateFields;
    }

    /**
     * Stored as given; a null here makes getTemplateFields return null.
     */
    public void setTemplateFields(HashSet value) {
        this.templateFields = value;
    }

    public ArrayList getTemplateTaskList() {
        return templateTaskList;
    }

    /**
     * Returns the live list, so callers may add ids to it directly.
     */
    public ArrayList<Long> getWoIdsSelectedInGetAll() {
        return woIdsSelectedInGetAll;
    }

    public void setWoIdsSelectedInGetAll(ArrayList<Long> value) {
        // The list is stored as given, not copied, so later changes by the caller show here.
        this.woIdsSelectedInGetAll = value;
    }

    public WOConvenienceOperations getCurrentConvenienceOperation() {
        return currentConvenienceOperation;
    }

    /**
     * The convenience operation (close, pick up...) that the request update is made for.
     */
    public void setCurrentConvenienceOperation(WOConvenienceOperations operation) {
        this.currentConvenienceOperation = operation;
    }

    /**
     * Adds a table that the list query of requests must join (once).
     */
    public void addJoinTables(Object tableName) {
        // Names are compared by their text, so adding "WorkOrderStates" twice keeps one entry, and
        // null is ignored.
        if (tableName != null && !joinTables.contains(tableName.toString())) {
            joinTables.add(tableName.toString());
        }
    }

    /**
     * The history rows that the operation itself wrote (merged from every part of it).
     */
    public DataObject getOperationSpecificHistoryDO() {
        // Null until a non-null DataObject has been merged.
        return operationSpecificHistoryDO;
    }

    public void mergeToOperationSpecificHistoryDO(DataObject historyDO) {
        if (historyDO == null) {
            return;
        }
        // The first DataObject is kept itself, not a copy, so later merges also change the object
        // its caller passed in.
        if (operationSpecificHistoryDO == null) {
            operationSpecificHistoryDO = historyDO;
        } else if (operationSpecificHistoryDO != historyDO) {
            operationSpecificHistoryDO.merge(historyDO);
        }
    }

    /**
     * The request as it was before the update, kept from the first comparison.
     */
    public WorkOrder getOldWOBeanForValidation() {
        // Null until populateChangesFromBean has seen two non-null beans.
        return oldWOBeanForValidation;
    }

    /**
     * Compares the request before and after the update: keeps the old bean and notes whether the
     * template changed.
     */
    public void populateChangesFromBean(WorkOrder oldBean, WorkOrder newBean) {
        // With either bean null nothing changes, including the template flag left by an earlier
        // call.
        if (oldBean == null || newBean == null) {
            return;
        }
        if (oldWOBeanForValidation == null) {
            oldWOBeanForValidation = oldBean;
        }
        // A bean already set through setOldWOBean is kept.
        if (oldWOBean == null) {
            oldWOBean = oldBean;
        }
        Long oldTemplate = oldBean.getTemplateID();
        Long newTemplate = newBean.getTemplateID();
        // Recomputed on every call: old template 5 and new 8 give true, old null and new 8 give
        // true, a new null gives false, and 5 to 5 gives false.
        isTemplateChanged = newTemplate != null && !Objects.equals(oldTemplate, newTemplate);
    }
}
