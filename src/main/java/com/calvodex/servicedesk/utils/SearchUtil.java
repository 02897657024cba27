/*
 * Turns ID lists found by a search into display rows the current user may see, using the V3 list
 * API, and builds the flat JSON documents that get indexed for requests, assets and conversations.
 * Each get*SearchObject method passes its IDs to getListInfo, which runs a first list call to
 * learn which IDs are visible. The method then runs a second call for display fields, stamps the
 * current portal on each row and reorders the rows with sortAPIData to match the search order. The
 * get*DataToIndex methods load joined tables in one query and walk the rows, filling only the
 * columns that the index settings list for the module. getWODataToIndex switches the thread's
 * helpdesk per row and restores it afterwards.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state in fields. Methods draw on their arguments, the thread-local helpdesk,
 * the index settings and, for getAdditionalFieldsColumns, a shared cache.
 */
public class SearchUtil {

    private static Logger logger = Logger.getLogger(SearchUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call and never reset afterwards.
     */
    private static SearchUtil searchUtil = null;

    /**
     * Private so that callers go through getInstance. It does no work, even though it declares
     * Exception.
     */
    private SearchUtil() throws Exception {
    }

    /**
     * Creates the shared instance when the field is still null, then returns it. The null check
     * and the assignment run without any locking.
     */
    public static SearchUtil getInstance() throws Exception {
        if (searchUtil == null) {
            searchUtil = new SearchUtil();
        }
        return searchUtil;
    }

    /**
     * Returns a two-element array for request search: element 0 holds the display rows and element
     * 1 holds every visible ID in search order. A null or empty idList gives an empty array
     * instead. For example, with idList [7, 3, 9] where the user may see only 3 and 9, element 1
     * is ["3","9"] and element 0 holds the rows for 3 and 9 in that order. rowCount becomes the
     * row_count of the display call.
     */
    public JSONArray getWOSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            // getListInfo has already run the visibility call and narrowed the criteria to at most
            // five visible IDs. It also parks the full visible ID list under scopped_id_array.
            JSONObject listJson = getListInfo("request", idList, rowCount);

            // Pulled out and removed before the call, so that only list settings are sent as
            // list_info.
            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            // Matches the transaction map that getListInfo passes for its own request visibility
            // call.
            HashMap transObj = new HashMap();
            transObj.put("isPortalSearch", true);
            // Requests use the longer overload, with list_info wrapped in its own object as in
            // getListInfo. The other modules pass listJson directly.
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("request", new JSONObject().put("list_info", listJson), null, null, null, null, true, true, null, null, transObj, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray woData = resultJson.getJSONArray("requests");

            // Adds the current portal's id and name to every row, then puts the rows into idList
            // order, dropping IDs the API did not return.
            JSONArray arr = addPortalObjectNArrangeData(woData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        // This is an empty array, not the two-element shape, so callers must check the length
        // before reading either element.
        return new JSONArray();
    }

    /**
     * Archive counterpart of getWOSearchObject, with the same two-element result. getListInfo's
     * branch is selected by archived_request, and that branch itself calls the API as
     * archive_request, the same name used here.
     */
    public JSONArray getArcWOSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "archived_request";
            JSONObject listJson = getListInfo(module, idList, rowCount);

            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("archive_request", listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray arcWOData = resultJson.getJSONArray("archive_requests");

            // The portal object is built once, and the same instance is put on every row.
            int len = arcWOData.length();
            Long portalId = MDHThreadLocal.getHelpdesk();
            JSONObject portalDetails = new JSONObject();
            portalDetails.put("id", portalId);
            portalDetails.put("name", MDHSettings.getInstance().getHelpdeskName(portalId));
            for (int i = 0; i < len; i++) {
                JSONObject arcJson = arcWOData.getJSONObject(i);
                // Archived rows carry status and priority as plain strings, which are rewrapped in
                // place as objects holding only a name key. getString throws when status is
                // absent, while optString gives an empty name for an absent priority.
                String status = arcJson.getString("status");
                String priority = arcJson.optString("priority");

                JSONObject subEntityJson = new JSONObject();
                subEntityJson.put("name", status);
                arcJson.put("status", subEntityJson);

                subEntityJson = new JSONObject();
                subEntityJson.put("name", priority);
                arcJson.put("priority", subEntityJson);

                arcJson.put("portal", portalDetails);
            }
            // The portal was already added in the loop above, so only the reorder step is needed
            // here.
            JSONArray arr = sortAPIData(arcWOData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Solution counterpart of getWOSearchObject, with the same two-element result. Descriptions
     * are reduced to plain text before the rows are reordered.
     */
    public JSONArray getSolutionSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "solution";
            JSONObject listJson = getListInfo(module, idList, rowCount);

            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray solutionData = resultJson.getJSONArray("solutions");

            Long portalId = MDHThreadLocal.getHelpdesk();
            JSONObject portalDetails = new JSONObject();
            portalDetails.put("id", portalId);
            portalDetails.put("name", MDHSettings.getInstance().getHelpdeskName(portalId));

            int len = solutionData.length();
            for (int i = 0; i < len; i++) {
                JSONObject solutionJson = solutionData.getJSONObject(i);
                // getString throws a JSONException when a row has no description, which aborts the
                // whole call.
                String desc = solutionJson.getString("description");
                // Each HTML tag becomes a space, then any run of two or more whitespace characters
                // collapses to one and the ends are trimmed. For example, "<p>Reset</p><p>VPN</p>"
                // becomes " Reset  VPN " and then "Reset VPN".
                desc = RegExUtils.replaceAll(desc, "\\<[^>]*>", " ");
                desc = RegExUtils.replaceAll(desc, "\\s{2,}", " ").trim();
                solutionJson.put("description", desc);
                // Every row gets the same portal object, built once above from the thread's
                // current helpdesk.
                solutionJson.put("portal", portalDetails);
            }

            JSONArray arr = sortAPIData(solutionData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * User counterpart of getWOSearchObject, with the same two-element result and no reshaping of
     * the rows.
     */
    public JSONArray getUserSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "user";
            JSONObject listJson = getListInfo(module, idList, rowCount);

            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray userData = resultJson.getJSONArray("users");
            // Users and assets rely on addPortalObjectNArrangeData to add the portal and reorder,
            // as requests do.
            JSONArray arr = addPortalObjectNArrangeData(userData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Asset counterpart of getWOSearchObject, with the same two-element result.
     */
    public JSONArray getAssetSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "asset";
            JSONObject listJson = getListInfo(module, idList, rowCount);

            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            // The all_states filter is given to the asset list call, as in getListInfo's
            // visibility call for assets.
            listJson.put("asset_filter_by", new JSONObject().put("name", "all_states"));
            // The module name for the call is asset_asset, and the rows come back under
            // asset_assets.
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("asset_asset", listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray assetData = resultJson.getJSONArray("asset_assets");
            JSONArray arr = addPortalObjectNArrangeData(assetData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Reorders API rows to follow indexList. Rows are first keyed by their string id in a
     * JSONObject, then indexList is walked in order and each id that has a row is emitted. IDs
     * without a row are dropped, and rows whose id is not in indexList never appear. An id listed
     * twice in indexList emits its row twice, and when two API rows share an id the later one
     * wins. Example: rows with ids "9" and "3" plus indexList [3L, 5L, 9L] give [row 3, row 9].
     */
    private JSONArray sortAPIData(JSONArray apiData, ArrayList indexList) throws Exception {
        int apiDataLen = apiData.length();
        int indexDataLen = indexList.size();
        JSONObject data = new JSONObject();
        for (int i = 0; i < apiDataLen; i++) {
            JSONObject json = (JSONObject) apiData.get(i);
            String id = json.getString("id");
            data.put(id, json);
        }
        JSONArray resultData = new JSONArray();
        for (int i = 0; i < indexDataLen; i++) {
            Object dataId = indexList.get(i);
            String id = "";
            //Index IDs may be Long or String; API data is keyed by String IDs, so always compare as String.
            if (dataId instanceof Long) {
                Long longId = (Long) dataId;
                id = longId.toString();
            } else if (dataId instanceof String) {
                id = (String) dataId;
            }
            if (data.has(id)) {
                JSONObject json = (JSONObject) data.get(id);
                resultData.put(json);
            }
        }
        return resultData;
    }

    /**
     * Builds one index document per work order in pkIdList from a single joined query over the
     * request tables and the sharing tables. It then runs one more query per work order for its
     * additional fields. A field is written only when configColList, the module's index columns,
     * names its source column. While a row is built, the thread's helpdesk is that row's own; the
     * finally block restores the caller's value even when a row throws.
     */
    public JSONArray getWODataToIndex(ArrayList pkIdList) throws Exception {
        // The column names in this list decide which fields below are filled. Columns the query
        // selects but the list does not name are skipped.
        ArrayList configColList = LuceneIndexUtil.getInstance().getModuleColumns("Request");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Every joined table hangs off WorkOrder or WO_Share_List, so one work order can bring
        // several tag or share rows. The per-table lookups below read these back by WORKORDERID or
        // SHAREID.
        Join join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(join);
        join = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(join);
        join = new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(join);
        join = new Join("WorkOrder", "WorkOrder_Tags", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(join);
        join = new Join("WorkOrder_Tags", "Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, 1);
        sql.addJoin(join);
        join = new Join("WorkOrder", "RequestResolution", new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, 1);
        sql.addJoin(join);
        join = new Join("WorkOrder", "WO_Share_List", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Share_List", "Technician_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Share_List", "Group_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Share_List", "User_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Share_List", "Site_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Share_List", "Department_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Share_List", "All_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 1);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "MODEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "LEVELID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "REQUESTTYPEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "URGENCYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "IMPACTID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "IMPACTDETAILS"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "EMAIL_CC"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
        // All WorkOrder_Tags columns are selected, so that its rows can be matched by WORKORDERID
        // and TAGID below.
        sql.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
        sql.addSelectColumn(Column.getColumn("Tags", "TAGID"));
        sql.addSelectColumn(Column.getColumn("Tags", "TAGNAME"));
        sql.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
        sql.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("Technician_Share_List", "SHAREID"));
        sql.addSelectColumn(Column.getColumn("Technician_Share_List", "TECHID"));
        sql.addSelectColumn(Column.getColumn("Group_Share_List", "SHAREID"));
        sql.addSelectColumn(Column.getColumn("Group_Share_List", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("User_Share_List", "SHAREID"));
        sql.addSelectColumn(Column.getColumn("User_Share_List", "USERID"));
        sql.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));
        sql.addSelectColumn(Column.getColumn("Site_Share_List", "SITEID"));
        sql.addSelectColumn(Column.getColumn("Department_Share_List", "SHAREID"));
        sql.addSelectColumn(Column.getColumn("Department_Share_List", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("All_Share_List", "SHAREID"));
        sql.addSelectColumn(Column.getColumn("All_Share_List", "FOR_ALL"));
        // Loads every requested work order at once. Apart from the per-row additional-field query,
        // the loop below only reads from this DataObject.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), pkIdList.toArray(), 8);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        JSONArray indexJsonArr = new JSONArray();
        // Only WorkOrder rows drive the loop. The other tables are reached by per-table lookups
        // keyed on this row's id.
        Iterator itr = dobj.getRows("WorkOrder");
        // Saved so that the finally block can put back the caller's helpdesk after the per-row
        // switching.
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try {
            while (itr.hasNext()) {
                Row woRow = (Row) itr.next();
                // The work order and helpdesk ids are read before any config check, because the
                // helpdesk switch and the later lookups need them.
                Long woId = (Long) woRow.get("WORKORDERID");
                Long helpdeskId = (Long) woRow.get("HELPDESKID");
                // From here until the finally block, the thread-local helpdesk is this row's own,
                // so any lookup below that reads it sees this row's portal.
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                JSONObject entityJson = new JSONObject();
                // id and workorderid both hold the id as a string. helpdeskid is also a string and
                // reads "null" when the column is null. All three are written only when
                // WORKORDERID is configured.
                if (configColList.contains("WORKORDERID")) {
                    entityJson.put("id", woId + "");
                    entityJson.put("workorderid", woId.toString());
                    entityJson.put("helpdeskid", helpdeskId + "");
                }
                if (configColList.contains("TITLE")) {
                    String title = (String) woRow.get("TITLE");
                    entityJson.put("subject", title);
                }
                // org.json's put removes the key when the value is null, so a null column here
                // leaves no field at all rather than a null entry.
                if (configColList.contains("MODEID")) {
                    Long modeId = (Long) woRow.get("MODEID");
                    entityJson.put("mode", modeId);
                }
                if (configColList.contains("SITEID")) {
                    Long siteId = woRow.getLong("SITEID");
                    entityJson.put("site", siteId);
                }
                if (configColList.contains("DEPTID")) {
                    Long deptId = woRow.getLong("DEPTID");
                    entityJson.put("department", deptId);
                }
                if (configColList.contains("REQUESTERID")) {
                    Long requesterId = woRow.getLong("REQUESTERID");
                    entityJson.put("requester", requesterId);
                }
                if (configColList.contains("SERVICEID")) {
                    Long serviceCategoryId = (Long) woRow.get("SERVICEID");
                    if (serviceCategoryId != null) {
                        entityJson.put("service_category", serviceCategoryId);
                    }
                }
                // The queue is read from the joined WorkOrder_Queue row for this work order. No
                // such row means no queue field.
                if (configColList.contains("QUEUEID")) {
                    crit = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0);
                    Row woQueueRow = dobj.getRow("WorkOrder_Queue", crit);
                    if (woQueueRow != null) {
                        Long queueId = (Long) woQueueRow.get("QUEUEID");
                        entityJson.put("queue", queueId);
                    }

                }
                if (configColList.contains("SLAID")) {
                    Long slaId = (Long) woRow.get("SLAID");
                    if (slaId != null) {
                        entityJson.put("sla", slaId);
                    }
                }
                if (configColList.contains("TEMPLATEID")) {
                    Long templateId = (Long) woRow.get("TEMPLATEID");
                    entityJson.put("template", templateId);
                }

                // WorkOrderStates is looked up whenever a row exists for it. Each field inside
                // still needs its own column in configColList.
                crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
                Row wosRow = dobj.getRow("WorkOrderStates", crit);
                if (wosRow != null) {
                    if (configColList.contains("EMAIL_CC")) {
                        String emailIds = (String) wosRow.get("EMAIL_CC");
                        if (emailIds != null) {
                            entityJson.put("email_to_notify", emailIds);
                        }
                    }
                    if (configColList.contains("STATUSID")) {
                        Long statusId = (Long) wosRow.get("STATUSID");
                        entityJson.put("status", statusId);
                    }

                    if (configColList.contains("IMPACTID")) {
                        Long impactId = (Long) wosRow.get("IMPACTID");
                        entityJson.put("impact", impactId);
                    }
                    if (configColList.contains("LEVELID")) {
                        Long levelId = (Long) wosRow.get("LEVELID");
                        entityJson.put("level", levelId);
                    }
                    if (configColList.contains("URGENCYID")) {
                        Long urgencyId = (Long) wosRow.get("URGENCYID");
                        entityJson.put("urgency", urgencyId);
                    }
                    if (configColList.contains("OWNERID")) {
                        Long ownerId = (Long) wosRow.get("OWNERID");
                        if (ownerId != null) {
                            entityJson.put("owner", ownerId);
                        }
                    }
                    if (configColList.contains("PRIORITYID")) {
                        Long priorityId = (Long) wosRow.get("PRIORITYID");
                        if (priorityId != null) {
                            entityJson.put("priority", priorityId);
                        }
                    }
                    if (configColList.contains("CATEGORYID")) {
                        Long categoryId = (Long) wosRow.get("CATEGORYID");
                        if (categoryId != null) {
                            entityJson.put("category", categoryId);
                        }
                    }
                    if (configColList.contains("SUBCATEGORYID")) {
                        Long subCategoryId = (Long) wosRow.get("SUBCATEGORYID");
                        if (subCategoryId != null) {
                            entityJson.put("subcategory", subCategoryId);
                        }
                    }
                    if (configColList.contains("ITEMID")) {
                        Long itemId = (Long) wosRow.get("ITEMID");
                        if (itemId != null) {
                            entityJson.put("item", itemId);
                        }
                    }
                    // URGENCYID is handled a second time here. It writes the same key, and only
                    // when the value is non-null.
                    if (configColList.contains("URGENCYID")) {
                        Long urgencyId = (Long) wosRow.get("URGENCYID");
                        if (urgencyId != null) {
                            entityJson.put("urgency", urgencyId);
                        }
                    }
                    if (configColList.contains("REQUESTTYPEID")) {
                        Long requestTypeId = (Long) wosRow.get("REQUESTTYPEID");
                        if (requestTypeId != null) {
                            entityJson.put("request_type", requestTypeId);
                        }
                    }
                    if (configColList.contains("IMPACTDETAILS")) {
                        String impactDetails = (String) wosRow.get("IMPACTDETAILS");
                        if (impactDetails != null) {
                            entityJson.put("impact_details", impactDetails);
                        }
                    }
                }

                // The description is reduced to plain text the same way as solution descriptions:
                // tags become spaces, repeated whitespace becomes one space, and the ends are
                // trimmed.
                if (configColList.contains("FULLDESCRIPTION")) {
                    crit = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woId, 0);
                    Row woDescRow = dobj.getRow("WorkOrderToDescription", crit);
                    if (woDescRow != null) {
                        String desc = (String) woDescRow.get("FULLDESCRIPTION");
                        if (desc != null) {
                            desc = RegExUtils.replaceAll(desc, "\\<[^>]*>", " ");
                            desc = RegExUtils.replaceAll(desc, "\\s{2,}", " ").trim();
                            entityJson.put("description", desc);
                        }
                    }
                }
                // Each tag name is followed by a space, so tags "vpn" and "laptop" give "vpn
                // laptop ". A work order with no tags still gets an empty tag field.
                if (configColList.contains("TAGNAME")) {
                    crit = new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), woId, 0);
                    Iterator it = dobj.getRows("WorkOrder_Tags", crit);
                    String tag = "";
                    while (it.hasNext()) {
                        Row woTagRow = (Row) it.next();
                        Long tagId = (Long) woTagRow.get("TAGID");
                        // Each tag id is resolved to its name through the joined Tags rows.
                        crit = new Criteria(Column.getColumn("Tags", "TAGID"), tagId, 0);
                        Row tagRow = dobj.getRow("Tags", crit);
                        String tagName = (String) tagRow.get("TAGNAME");
                        tag = tag + tagName + " ";
                    }
                    entityJson.put("tag", tag);
                }
                // RequestResolution is keyed by REQUESTID, which holds the work order id. The text
                // is stripped of tags and extra whitespace, as the description is.
                if (configColList.contains("RESOLUTION")) {
                    crit = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woId, 0);
                    Row woResolRow = dobj.getRow("RequestResolution", crit);
                    if (woResolRow != null) {
                        String resolution = (String) woResolRow.get("RESOLUTION");
                        if (resolution != null) {
                            resolution = RegExUtils.replaceAll(resolution, "\\<[^>]*>", " ");
                            resolution = RegExUtils.replaceAll(resolution, "\\s{2,}", " ").trim();
                            entityJson.put("resolution", resolution);
                        }
                    }
                }

                // A work order can have several share rows. Each share id is checked against all
                // six share tables, and the values found are collected.
                crit = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woId, 0);
                Iterator shareItr = dobj.getRows("WO_Share_List", crit);

                // Sets drop duplicates when the same technician, group, user, site or department
                // appears under more than one share id.
                Set<String> sharedTechs = new HashSet<>();
                Set<String> sharedGroups = new HashSet<>();
                Set<String> sharedUsers = new HashSet<>();
                Set<String> sharedSites = new HashSet<>();
                Set<String> sharedDepts = new HashSet<>();
                Set<String> sharedAll = new HashSet<>();
                while (shareItr.hasNext()) {
                    Row shareRow = (Row) shareItr.next();
                    Long shareId = (Long) shareRow.get("SHAREID");

                    // A share id may match in more than one share table, and each match is added
                    // to its own set.
                    Criteria shareIdCrit = new Criteria(Column.getColumn("Technician_Share_List", "SHAREID"), shareId, 0);
                    Row techShareRow = dobj.getRow("Technician_Share_List", shareIdCrit);
                    if (techShareRow != null) {
                        Long techId = (Long) techShareRow.get("TECHID");
                        if (techId != null) {
                            sharedTechs.add(techId.toString());
                        }
                    }
                    shareIdCrit = new Criteria(Column.getColumn("Group_Share_List", "SHAREID"), shareId, 0);
                    Row groupShareRow = dobj.getRow("Group_Share_List", shareIdCrit);
                    if (groupShareRow != null) {
                        Long queueId = (Long) groupShareRow.get("QUEUEID");
                        if (queueId != null) {
                            sharedGroups.add(queueId.toString());
                        }
                    }
                    shareIdCrit = new Criteria(Column.getColumn("User_Share_List", "SHAREID"), shareId, 0);
                    Row userShareRow = dobj.getRow("User_Share_List", shareIdCrit);
                    if (userShareRow != null) {
                        Long sharedUserId = (Long) userShareRow.get("USERID");
                        if (sharedUserId != null) {
                            sharedUsers.add(sharedUserId.toString());
                        }
                    }
                    shareIdCrit = new Criteria(Column.getColumn("Site_Share_List", "SHAREID"), shareId, 0);
                    Row siteShareRow = dobj.getRow("Site_Share_List", shareIdCrit);
                    if (siteShareRow != null) {
                        Long siteId = (Long) siteShareRow.get("SITEID");
                        if (siteId != null) {
                            sharedSites.add(siteId.toString());
                        }
                    }
                    shareIdCrit = new Criteria(Column.getColumn("Department_Share_List", "SHAREID"), shareId, 0);
                    Row deptShareRow = dobj.getRow("Department_Share_List", shareIdCrit);
                    if (deptShareRow != null) {
                        Long deptId = (Long) deptShareRow.get("DEPTID");
                        if (deptId != null) {
                            sharedDepts.add(deptId.toString());
                        }
                    }
                    shareIdCrit = new Criteria(Column.getColumn("All_Share_List", "SHAREID"), shareId, 0);
                    Row allShareRow = dobj.getRow("All_Share_List", shareIdCrit);
                    if (allShareRow != null) {
                        // FOR_ALL is stored as its text, not as an id.
                        String forAll = (String) allShareRow.get("FOR_ALL");
                        if (forAll != null) {
                            sharedAll.add(forAll);
                        }
                    }
                }

                // Each set is joined with single spaces. HashSet order is not defined, so
                // technicians 5 and 12 can come out as "5 12" or "12 5". An empty set adds no
                // field.
                if (!sharedTechs.isEmpty()) {
                    entityJson.put("shared_tech", String.join(" ", sharedTechs));
                }
                if (!sharedGroups.isEmpty()) {
                    entityJson.put("shared_group", String.join(" ", sharedGroups));
                }
                if (!sharedUsers.isEmpty()) {
                    entityJson.put("shared_user", String.join(" ", sharedUsers));
                }
                if (!sharedSites.isEmpty()) {
                    entityJson.put("shared_site", String.join(" ", sharedSites));
                }
                if (!sharedDepts.isEmpty()) {
                    entityJson.put("shared_dept", String.join(" ", sharedDepts));
                }
                if (!sharedAll.isEmpty()) {
                    entityJson.put("shared_all", String.join(" ", sharedAll));
                }

                //DYNAMIC FIELDS
                String additionalFieldData = "";
                // Additional fields come from a second query per work order. RequestUDFUtil adds
                // the columns for this work order's template to the query and returns, per table,
                // the fields it added.
                sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                // The template id is read from the row directly, whether or not TEMPLATEID is in
                // configColList.
                HashMap<String, ArrayList<Field>> udfTableToFieldMap = RequestUDFUtil.getInstance().appendUDFColumns(sql, (Long) woRow.get("TEMPLATEID"));
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
                // This is one extra database round trip per work order, on top of the batch query
                // above.
                DataObject udfDO = DataAccessUtil.getInstance().get(sql);

                // Only tables present in the result are read. A table in the map with no row for
                // this work order is skipped.
                for (String tableName : udfTableToFieldMap.keySet()) {
                    if (udfDO.containsTable(tableName)) {
                        Iterator fieldIter = udfDO.getRows(tableName);
                        while (fieldIter.hasNext()) {
                            Row dataRow = (Row) fieldIter.next();
                            if (dataRow != null) {
                                ArrayList<Field> fieldsArray = udfTableToFieldMap.get(tableName);
                                for (Field fieldDetail : fieldsArray) {
                                    // A field contributes only when its value is non-null, its
                                    // type is known, and it is not a DATETIME field.
                                    if (dataRow.get(fieldDetail.getColumnName()) != null && fieldDetail.getFieldType() != null && !fieldDetail.getFieldType().name().equalsIgnoreCase("DATETIME")) {
                                        String dataString = null;
                                        // Selectable fields hold a reference id, so the referenced
                                        // entity's name is fetched through APIFrameworkUtil. Other
                                        // fields use the text of the raw value.
                                        dataString = fieldDetail.isSelectable()
                                                ? APIFrameworkUtil.getRefEntityPartialData(fieldDetail.getRefEntity(), dataRow.getLong(fieldDetail.getColumnName())).getString("name")
                                                : dataRow.get(fieldDetail.getColumnName()).toString();
                                        // Each value is appended after a space, so values "Floor
                                        // 3" and "Finance" give " Floor 3 Finance", which is
                                        // trimmed when stored.
                                        additionalFieldData = additionalFieldData + " " + dataString.trim();
                                    }
                                }
                            }
                        }
                    }
                }
                // additionalFieldData keeps its initial literal until a value is appended, so
                // udf_fields is written only when at least one value was found.
                if (additionalFieldData != "") {
                    entityJson.put("udf_fields", additionalFieldData.trim());
                }
                indexJsonArr.put(entityJson);
            }
        } finally {
            // Restores the caller's helpdesk even if a row throws, so the thread does not stay on
            // the last row's portal.
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
        return indexJsonArr;
    }

    /**
     * Builds one index document per resource in pkIdList from one joined query over the resource,
     * owner, system, OS, mobile and network tables. As with work orders, a field is written only
     * when configColList names its source column, and null values are left out. Unlike
     * getWODataToIndex, it does not change the thread's helpdesk.
     */
    public JSONArray getAssetDataToIndex(ArrayList pkIdList) throws Exception {
        ArrayList configColList = LuceneIndexUtil.getInstance().getModuleColumns("Asset");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(join);
        join = new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1);
        sql.addJoin(join);

        // SystemInfo and NetworkInfo key their rows by WORKSTATIONID, which holds the resource id.
        // The lookups below therefore match them against the RESOURCEID value.
        join = new Join("Resources", "SystemInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, 1);
        sql.addJoin(join);
        join = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, 1);
        sql.addJoin(join);
        join = new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 1);
        sql.addJoin(join);
        join = new Join("Resources", "MobileDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(join);
        // The owner's name comes through ResourceOwner to SDUser to AaaUser. The department comes
        // through ResourceOwner to DepartmentDefinition.
        join = new Join("ResourceOwner", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 1);
        sql.addJoin(join);
        join = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1);
        sql.addJoin(join);
        join = new Join("ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1);
        sql.addJoin(join);
        join = new Join("Resources", "NetworkInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, 1);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sql.addSelectColumn(Column.getColumn("Resources", "SERIALNO"));
        sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("Resources", "ASSETTAG"));
        sql.addSelectColumn(Column.getColumn("Resources", "SCANSERIALNUMBER"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "LOCATION"));
        sql.addSelectColumn(Column.getColumn("Resources", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sql.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
        sql.addSelectColumn(Column.getColumn("ResourceState", "DISPLAYSTATE"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDUSER"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDONUSER"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        sql.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
        // All MobileDevices columns are selected, because several of them are read by name below.
        sql.addSelectColumn(Column.getColumn("MobileDevices", "*"));

        // Loads every requested resource at once. The loop below only reads from this DataObject.
        Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"), pkIdList.toArray(), 8);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        JSONArray indexJsonArr = new JSONArray();
        Iterator itr = dobj.getRows("Resources");
        while (itr.hasNext()) {
            Row resourceRow = (Row) itr.next();
            Long resourseId = (Long) resourceRow.get("RESOURCEID");
            Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");
            Long componentId = (Long) resourceRow.get("COMPONENTID");
            Long helpdeskId = (Long) resourceRow.get("HELPDESKID");
            JSONObject entityJson = new JSONObject();
            if (configColList.contains("RESOURCEID")) {
                // id is a string while sort_id keeps the numeric value. Both are written only when
                // RESOURCEID is configured.
                entityJson.put("id", resourseId + "");
                entityJson.put("sort_id", resourseId);
                entityJson.put("helpdeskid", helpdeskId + "");
            }
            if (configColList.contains("RESOURCENAME")) {
                String resourceName = (String) resourceRow.get("RESOURCENAME");
                entityJson.put("name", resourceName);
            }
            if (configColList.contains("SERIALNO")) {
                String serialNo = (String) resourceRow.get("SERIALNO");
                if (serialNo != null) {
                    entityJson.put("serial", serialNo);
                }
            }
            if (configColList.contains("ASSETTAG")) {
                String assetTag = (String) resourceRow.get("ASSETTAG");
                if (assetTag != null) {
                    entityJson.put("asset_tag", assetTag);
                }
            }
            if (configColList.contains("SCANSERIALNUMBER")) {
                String scan_serial_no = (String) resourceRow.get("SCANSERIALNUMBER");
                if (scan_serial_no != null) {
                    entityJson.put("scan_serial_no", scan_serial_no);
                }
            }
            // The component and state names are read from the definition rows that match the ids
            // on the resource row. They are written as product and resource_state.
            crit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
            Row componentRow = dobj.getRow("ComponentDefinition", crit);
            if (componentRow != null && configColList.contains("COMPONENTID")) {
                String component = componentRow.getString("COMPONENTNAME");
                if (component != null) {
                    entityJson.put("product", component);
                }
            }
            crit = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), resourceStateId, 0);
            Row resourceStateRow = dobj.getRow("ResourceState", crit);
            if (resourceStateRow != null && configColList.contains("RESOURCESTATEID")) {
                String resource_state = resourceStateRow.getString("DISPLAYSTATE");
                if (resource_state != null) {
                    entityJson.put("resource_state", resource_state);
                }
            }
            // One owner row is read per resource. Its user id picks the AaaUser row for the
            // owner's first name, and its department id picks the department name.
            crit = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourseId, 0);
            Row resourceOwnerRow = dobj.getRow("ResourceOwner", crit);
            if (resourceOwnerRow != null) {
                if (configColList.contains("FIRST_NAME")) {
                    Long ownerId = (Long) resourceOwnerRow.get("USERID");
                    crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownerId, 0);
                    Row aaaUserRow = dobj.getRow("AaaUser", crit);
                    if (aaaUserRow != null) {
                        String ownerName = (String) aaaUserRow.get("FIRST_NAME");
                        entityJson.put("owner", ownerName);
                    }
                }
                if (configColList.contains("DEPTNAME")) {
                    Long deptId = (Long) resourceOwnerRow.get("DEPTID");
                    crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
                    Row deptRow = dobj.getRow("DepartmentDefinition", crit);
                    if (deptRow != null) {
                        String deptName = (String) deptRow.get("DEPTNAME");
                        entityJson.put("department", deptName);
                    }
                }
            }
            // SystemInfo and OsInfo are looked up by the resource id in their WORKSTATIONID
            // column.
            crit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourseId, 0);
            Row workstationRow = dobj.getRow("SystemInfo", crit);
            if (workstationRow != null) {
                if (configColList.contains("SERVICETAG")) {
                    String service_tag = (String) workstationRow.get("SERVICETAG");
                    if (service_tag != null) {
                        entityJson.put("service_tag", service_tag);
                    }
                }
                if (configColList.contains("LOGGEDUSER")) {
                    String logger_user = (String) workstationRow.get("LOGGEDUSER");
                    if (logger_user != null) {
                        entityJson.put("logged_user", logger_user);
                    }
                }
                if (configColList.contains("LOGGEDONUSER")) {
                    String logger_on_user = (String) workstationRow.get("LOGGEDONUSER");
                    if (logger_on_user != null) {
                        entityJson.put("logged_on_user", logger_on_user);
                    }
                }
            }
            crit = new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), resourseId, 0);
            Row osRow = dobj.getRow("OsInfo", crit);
            if (osRow != null) {
                if (configColList.contains("OSNAME")) {
                    String os_name = (String) osRow.get("OSNAME");
                    if (os_name != null) {
                        entityJson.put("os", os_name);
                    }
                }
            }
            // Mobile fields are read only when the resource has a MobileDevices row.
            crit = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourseId, 0);
            Row mobileRow = dobj.getRow("MobileDevices", crit);
            if (mobileRow != null) {
                if (configColList.contains("IMEI")) {
                    String imei = (String) mobileRow.get("IMEI");
                    if (imei != null) {
                        entityJson.put("imei", imei);
                    }
                }
                if (configColList.contains("MODEL")) {
                    String mobile_model = (String) mobileRow.get("MODEL");
                    if (mobile_model != null) {
                        entityJson.put("mobile_model", mobile_model);
                    }
                }
                if (configColList.contains("MODEMFIRMWAREVERSION")) {
                    String modem_firmware_version = (String) mobileRow.get("MODEMFIRMWAREVERSION");
                    if (modem_firmware_version != null) {
                        entityJson.put("modem_firmware_version", modem_firmware_version);
                    }
                }
                if (configColList.contains("UDID")) {
                    String udid = (String) mobileRow.get("UDID");
                    if (udid != null) {
                        entityJson.put("udid", udid);
                    }
                }
                if (configColList.contains("SERIALNUMBER")) {
                    String mobile_serial_no = (String) mobileRow.get("SERIALNUMBER");
                    if (mobile_serial_no != null) {
                        entityJson.put("mobile_serial_no", mobile_serial_no);
                    }
                }
            }
            if (configColList.contains("LOCATION")) {
                String location = (String) resourceRow.get("LOCATION");
                if (location != null) {
                    entityJson.put("location", location);
                }
            }
            // Every NetworkInfo row for the resource adds a space and then its address, so two
            // addresses a and b give " a b" with a leading space. No rows give an empty ip field,
            // and a null address adds the text null.
            if (configColList.contains("IPADDRESS")) {
                crit = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourseId, 0);
                Iterator it = dobj.getRows("NetworkInfo", crit);
                String ip = "";
                while (it.hasNext()) {
                    Row networkRow = (Row) it.next();
                    String networkIP = (String) networkRow.get("IPADDRESS");
                    ip = ip + " " + networkIP;
                }
                entityJson.put("ip", ip);
            }
            indexJsonArr.put(entityJson);
        }
        return indexJsonArr;
    }

    /**
     * Builds index documents for live conversations; pkIdList holds notification ids. Each
     * Notify_WorkOrder row for those ids yields one object, but only when the matching
     * RequestNotification row exists. conv_description is always present, and it is empty when
     * there is no description row or its text is null.
     */
    public JSONArray getConversationDataToIndex(ArrayList pkIdList) throws Exception {
        JSONArray convArr = new JSONArray();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        Join join = new Join("Notify_WorkOrder", "RequestNotification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqi.addJoin(join);
        join = new Join("RequestNotification", "RequestNotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTITLE"));
        sqi.addSelectColumn(Column.getColumn("RequestNotification", "HELPDESKID"));
        sqi.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "DESCRIPTION"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));

        // Rows are selected by notification id, not by work order id.
        Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), pkIdList.toArray(), 8);
        sqi.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        Iterator itr = dobj.getRows("Notify_WorkOrder");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            JSONObject json = new JSONObject();
            Long convId = (Long) row.get("NOTIFICATIONID");
            Long woId = (Long) row.get("WORKORDERID");
            crit = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), convId, 0);
            Row convRow = dobj.getRow("RequestNotification", crit);
            if (convRow != null) {
                String title = (String) convRow.get("NOTIFICATIONTITLE");
                Long helpdeskId = (Long) convRow.get("HELPDESKID");
                crit = new Criteria(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"), convId, 0);
                Row convDescRow = dobj.getRow("RequestNotificationToDesc", crit);
                // id and notificationid both carry the notification id. workorder_id ties the
                // conversation to its request.
                json.put("id", convId);
                json.put("workorder_id", woId);
                json.put("notificationid", convId);
                json.put("conv_title", title);
                if (convDescRow != null) {
                    String convDesc = (String) convDescRow.get("DESCRIPTION");
                    if (convDesc != null) {
                        json.put("conv_description", convDesc);
                    } else {
                        json.put("conv_description", "");
                    }
                } else {
                    json.put("conv_description", "");
                }

                // helpdeskid comes from the notification row, not from the work order.
                json.put("helpdeskid", helpdeskId);
                convArr.put(json);
            }
        }
        return convArr;
    }

    /**
     * Returns index keys of the form notificationId_workOrderId for every conversation of the
     * given work orders, with live ones first and archived ones after. For example, notification
     * 42 on work order 7 gives "42_7". Two separate queries run, one on the live link table and
     * one on the archive link table, and any key found by both is kept twice.
     */
    public ArrayList<String> getConversationIndexKeyId(ArrayList woIdList) throws Exception {
        ArrayList<String> convIndexIdKeyList = new ArrayList<>();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
        // Both queries match against the same woIdList.
        Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woIdList.toArray(), 8);
        sqi.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);

        SelectQueryImpl arcSqi = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        arcSqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"));
        arcSqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"));
        crit = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), woIdList.toArray(), 8);
        arcSqi.setCriteria(crit);
        DataObject arcConvDobj = DataAccessUtil.getInstance().get(arcSqi);

        Iterator itr = dobj.getRows("Notify_WorkOrder");
        while (itr.hasNext()) {
            Row conversationRow = (Row) itr.next();
            Long conversationId = (Long) conversationRow.get("NOTIFICATIONID");
            Long woId = (Long) conversationRow.get("WORKORDERID");
            convIndexIdKeyList.add(conversationId + "_" + woId);
        }

        itr = arcConvDobj.getRows("Arc_Notify_WorkOrder");
        while (itr.hasNext()) {
            Row arcConversationRow = (Row) itr.next();
            Long conversationId = (Long) arcConversationRow.get("NOTIFICATIONID");
            Long woId = (Long) arcConversationRow.get("WORKORDERID");
            convIndexIdKeyList.add(conversationId + "_" + woId);
        }
        return convIndexIdKeyList;
    }

    /**
     * Builds index documents for archived conversations in pkIdList. The title comes from
     * Arc_Notification, while the description is read from an HTML file on disk. The work order
     * and its helpdesk come from the archive link and work order tables. A conversation is added
     * only when it has a linked archived work order.
     */
    public JSONArray getArcConversationDataToIndex(ArrayList pkIdList) throws Exception {
        JSONArray convArr = new JSONArray();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Arc_Notification"));
        Join join = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqi.addJoin(join);
        join = new Join("Arc_Notify_WorkOrder", "Arc_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONTITLE"));
        sqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Arc_WorkOrder", "HELPDESKID"));
        Criteria crit = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONID"), pkIdList.toArray(), 8);
        sqi.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        Iterator itr = dobj.getRows("Arc_Notification");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            JSONObject json = new JSONObject();
            Long convId = (Long) row.get("NOTIFICATIONID");
            String title = (String) row.get("NOTIFICATIONTITLE");
            // Stays empty when the description file cannot be read, because any exception there is
            // logged and the object is still built.
            String convDesc = "";
            BufferedReader nbr = null;
            FileInputStream inputStream = null;
            InputStreamReader streamReader = null;

            try {
                // The file sits under the root directory in archive/arcNotification, inside the
                // folder SDArchiveUtil gives for this conversation id, and is named after the id.
                // For id 42 and folder F, the path below the root is
                // archive/arcNotification/F/42.html.
                String descFolder = SDArchiveUtil.getInstance().getDescFolder(convId);
                String file = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification" + File.separator + descFolder + File.separator + convId + ".html";
                inputStream = new FileInputStream(new File(file));
                streamReader = new InputStreamReader(inputStream, "UTF-8");
                nbr = new BufferedReader(streamReader);
                StringBuilder builder = new StringBuilder();
                String line = null;
                // Lines are appended with no separator, so the file's line breaks are lost from
                // the stored text.
                while ((line = nbr.readLine()) != null) {
                    builder.append(line);
                }
                convDesc = String.valueOf(builder);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while reading arc conversation from html file {0}", e);

            } finally {
                // All three are closed in the finally block whether or not reading succeeded. An
                // exception thrown by close is not caught and propagates out of the method.
                if (nbr != null) {
                    nbr.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (streamReader != null) {
                    streamReader.close();
                }

            }
            // The file is read before this check, so a conversation with no linked work order has
            // its file read and is then skipped.
            crit = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"), convId, 0);
            // getValue gives null when no link row exists, and that skips this conversation.
            Long woId = (Long) dobj.getValue("Arc_Notify_WorkOrder", "WORKORDERID", crit);
            if (woId != null) {
                crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, 0);
                // The helpdesk comes from the archived work order row, not from the notification.
                Long helpdeskId = (Long) dobj.getValue("Arc_WorkOrder", "HELPDESKID", crit);
                json.put("id", convId);
                json.put("arc_workorder_id", woId);
                json.put("arc_conv_title", title);
                json.put("arc_conv_description", convDesc);
                json.put("helpdeskid", helpdeskId);
                convArr.put(json);
            }

        }
        return convArr;
    }

    /**
     * Copies the list's elements into a JSONArray in the same order, keeping each element's type,
     * so Long ids stay numbers.
     */
    private JSONArray convertArrayList2JSONArray(ArrayList list) {
        JSONArray array = new JSONArray();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            array.put(list.get(i));
        }
        return array;
    }

    /**
     * Builds the list_info for a search call and performs the visibility check for the module. It
     * first asks the list API for just the ids in idList, with row_count taken from the
     * Resultrowsize setting, to learn which of them the current user can see. It then keeps the
     * visible ids in idList order and sends at most five as the search values, along with the
     * module's display fields and the caller's rowCount. All visible ids are stored under
     * scopped_id_array for the caller to remove. An unrecognised module makes no call, so no id
     * passes and the search values are empty.
     */
    private JSONObject getListInfo(String module, ArrayList idList, int rowCount) throws Exception {
        JSONArray fieldsArray = new JSONArray();
        fieldsArray.put("id");
        JSONObject searchCritJson = new JSONObject();
        searchCritJson.put("field", "id");
        searchCritJson.put("condition", "is");
        searchCritJson.put("values", convertArrayList2JSONArray(idList));
        JSONObject listInfoJson = new JSONObject();
        listInfoJson.put("search_criteria", searchCritJson);
        listInfoJson.put("fields_required", fieldsArray);

        // parseInt throws a NumberFormatException when the setting's text is not a number, which
        // aborts the search.
        int indexQuerySize = Integer.parseInt(LuceneIndexUtil.getInstance().getLuceneSettingValue("Resultrowsize"));
        // The visibility call is bounded by this setting, so at most that many ids from idList can
        // be found visible.
        listInfoJson.put("row_count", indexQuerySize);
        JSONArray scoppedIdJson = new JSONArray();

        // Each branch runs the visibility call for its module and then adds display fields to
        // fieldsArray. listInfoJson already holds that same array object, and it is set again
        // below.
        if ("request".equals(module)) {
            //VIEW ACCESS CHECK
            HashMap transObj = new HashMap();
            transObj.put("isPortalSearch", true);
            // The request call wraps list_info in its own object and passes the isPortalSearch
            // flag, as getWOSearchObject does for its display call.
            APIResult idApiResult = SDPAPIUtil.invokeListAPICall("request", new JSONObject().put("list_info", listInfoJson), null, null, null, null, true, true, null, null, transObj, true).result;
            JSONObject woIdResultJson = idApiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = woIdResultJson.getJSONArray("requests");

            fieldsArray.put("subject");
            fieldsArray.put("status");
            fieldsArray.put("technician");
            fieldsArray.put("created_time");
            fieldsArray.put("requester");
            fieldsArray.put("is_service_request");
        } else if ("archived_request".equals(module)) {
            // Archived requests use the archive_request module, and their rows come back under
            // archive_requests.
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("archive_request", listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("archive_requests");

            fieldsArray.put("subject");
            fieldsArray.put("requester");
            fieldsArray.put("technician");
            fieldsArray.put("status");
            fieldsArray.put("priority");
            fieldsArray.put("created_time");
            fieldsArray.put("is_service_request");
        } else if ("solution".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("solutions");

            fieldsArray.put("title");
            fieldsArray.put("description");
            fieldsArray.put("topic");
            fieldsArray.put("approval_status");
            fieldsArray.put("keywords");
            fieldsArray.put("last_updated_time");
        } else if ("user".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("users");

            fieldsArray.put("email_id");
            fieldsArray.put("name");
            fieldsArray.put("department");
            fieldsArray.put("phone");
            fieldsArray.put("mobile");
            fieldsArray.put("jobtitle");
            fieldsArray.put("is_vipuser");
            fieldsArray.put("ciid");
        } else if ("change".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("changes");

            fieldsArray.put("title");
            fieldsArray.put("change_owner");
            fieldsArray.put("status");
            fieldsArray.put("created_time");
        } else if ("asset".equals(module)) {
            // For assets the filter is put on listInfoJson itself, so it stays in place for the
            // caller's display call as well.
            listInfoJson.put("asset_filter_by", new JSONObject().put("name", "all_states"));
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("asset_asset", listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("asset_assets");

            fieldsArray.put("org_serial_number");
            fieldsArray.put("name");
            fieldsArray.put("location");
            fieldsArray.put("product");
            fieldsArray.put("user");
            fieldsArray.put("module");
        }

        // Visible ids are gathered as strings from the id key of each returned row.
        int scoppedIdLen = scoppedIdJson.length();
        ArrayList scoppedIdArrList = new ArrayList();
        for (int i = 0; i < scoppedIdLen; i++) {
            JSONObject json = scoppedIdJson.getJSONObject(i);
            String id = json.getString("id");
            scoppedIdArrList.add(id);
        }

        JSONArray scopedIdArr = new JSONArray();
        JSONArray orderedIdListArr = new JSONArray();
        int luceneIdsLen = idList.size();
        for (int i = 0; i < luceneIdsLen; i++) {
            // toString turns Long ids into their digits, so they compare equal to the string ids
            // from the API. The order of idList is preserved.
            String luceneIds = idList.get(i).toString();
            // Example: idList [11, 4, 8, 20, 3, 15, 9] with every id visible except 11 gives
            // orderedIdListArr [4, 8, 20, 3, 15, 9] and scopedIdArr [4, 8, 20, 3, 15].
            if (scoppedIdArrList.contains(luceneIds)) {
                if (scopedIdArr.length() < 5) {//at most 5 records are fetched for the results
                    scopedIdArr.put(luceneIds);
                }
                orderedIdListArr.put(luceneIds);
            }
        }

        // The criteria are replaced, not merged, so the display call asks only for the capped list
        // of visible ids.
        searchCritJson = new JSONObject();
        searchCritJson.put("field", "id");
        searchCritJson.put("condition", "is");
        searchCritJson.put("values", scopedIdArr);
        listInfoJson.put("search_criteria", searchCritJson);
        listInfoJson.put("fields_required", fieldsArray);
        // row_count switches from the setting used by the visibility call to the caller's
        // rowCount.
        listInfoJson.put("row_count", rowCount);
        // This is not a list setting. Every caller reads it and removes it before calling the API.
        listInfoJson.put("scopped_id_array", orderedIdListArr);

        return listInfoJson;
    }

    /**
     * Stamps the current portal's id and name on every row using one shared object, then returns
     * the rows reordered by sortAPIData. The rows in resultArray are changed in place.
     */
    private JSONArray addPortalObjectNArrangeData(JSONArray resultArray, ArrayList searchedIds) throws Exception {
        Long portalId = MDHThreadLocal.getHelpdesk();
        JSONObject portalDetails = new JSONObject();
        portalDetails.put("id", portalId);
        portalDetails.put("name", MDHSettings.getInstance().getHelpdeskName(portalId));
        int len = resultArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject woJson = resultArray.getJSONObject(i);
            woJson.put("portal", portalDetails);
        }
        return sortAPIData(resultArray, searchedIds);
    }

    /**
     * Lists the column name and field type of every ColumnAliases row for tableName, leaving out
     * Date/Time fields. The rows are cached under cacheName and registered against tableList; on a
     * cache miss they are read from the all-portal read-only persistence and then cached. The
     * cache key is cacheName alone, so each cacheName must stay tied to one tableName.
     */
    public JSONArray getAdditionalFieldsColumns(List tableList, String tableName, String cacheName) throws Exception {
        JSONArray fieldsArr = new JSONArray();
        DataObject dobj = null;

        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
        try {
            dobj = (DataObject) CacheUtil.getFromCache(cacheName);
            if (dobj == null) {
                dobj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases", crit);
                CacheUtil.addToCache(cacheName, dobj, tableList);
            }
        } catch (Exception ex) {
            dobj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases", crit);
        }

        Iterator itr = dobj.getRows("ColumnAliases");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String columnName = (String) row.get("COLUMNNAME");
            String fieldType = (String) row.get("FIELD_TYPE");
            // Date/Time fields are excluded, much as getWODataToIndex skips DATETIME additional
            // fields.
            if (!"Date/Time".equals(fieldType)) {
                JSONObject json = new JSONObject();
                json.put("column_name", columnName);
                json.put("field_type", fieldType);
                fieldsArr.put(json);
            }
        }
        return fieldsArr;
    }

    /**
     * Maps a template table to the table for a given helpdesk. A null helpdesk, the default
     * helpdesk and CIType in any letter case keep the template name. Otherwise it looks for a
     * table named template_helpdeskId, so WorkOrderFields with helpdesk 305 looks for
     * WorkOrderFields_305. If no definition is found, or any exception occurs, it returns the
     * template name, and the exception is logged at INFO.
     */
    public String getDynamicTableName(String templateTableName, Long helpdeskId) {
        try {
            if (helpdeskId == null || MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) || "CIType".equalsIgnoreCase(templateTableName)) {
                return templateTableName;
            }
            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(templateTableName + "_" + helpdeskId);
            if (tableObj == null) {
                return templateTableName;
            }
            return tableObj.getTableName();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting dynamic table name", e);
            return templateTableName;
        }
    }

    //marks the request and its conversations for delete when trashed, or for indexing otherwise
    public void indexForTrashedWO(Long woID, boolean isTrash) throws Exception {
        // A null id does nothing. The request record is handled first, then each conversation
        // linked through Notify_WorkOrder is handled under the Conversation module with the same
        // flag.
        if (woID != null) {
            Long woModuleID = LuceneIndexUtil.getInstance().getModuleId("Request");
            if (isTrash) {
                // 3L and 1L are the record flags passed for the trashed case and the other case.
                // The conversation loop below uses the same pair.
                LuceneIndexUtil.getInstance().handleIndexRecord(woModuleID, woID, 3L);
            } else {
                LuceneIndexUtil.getInstance().handleIndexRecord(woModuleID, woID, 1L);
            }

            /* FOR CONVERSATION */
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
            sql.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woID, 0));
            // Only the live link table is read here. Arc_Notify_WorkOrder is not consulted.
            DataObject convDO = DataAccessUtil.getInstance().get(sql);
            // The module id is looked up once before the loop and reused for every conversation.
            Long convModuleId = LuceneIndexUtil.getInstance().getModuleId("Conversation");

            // The null and empty checks guard the row walk. When there are no conversations, only
            // the request record is handled.
            if (convDO != null && !convDO.isEmpty()) {
                Iterator iter = convDO.getRows("Notify_WorkOrder");
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    if (isTrash) {
                        LuceneIndexUtil.getInstance().handleIndexRecord(convModuleId, r.getLong("NOTIFICATIONID"), 3L);
                    } else {
                        LuceneIndexUtil.getInstance().handleIndexRecord(convModuleId, r.getLong("NOTIFICATIONID"), 1L);
                    }
                }
            }
        }
    }
}
