package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns work order column names and stored values into display text. It also loads request data
 * for notifications, with description and resolution text taken from attachments.
 */
public class WorkOrderUtil {

    private static DBUtilities dbUtils = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());



    /**
     * Function to resolve column fields for work orders
     *
     * @param bundle - for i18n (L10n) keys
     * @param columnName - the column name
     * @param value - the data of the column
     * @return String - the resolved i18n values
     */
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, String tableName, Object value, HttpServletRequest request, Long userID) throws Exception {
        // A null column or value yields the localized none label. Every branch below may therefore
        // assume the value is non-null.
        if (columnName == null || value == null) {
            return bundle.getString("sdp.admin.requesterDef.none");
        }
        String resultStr = "";
        // Branches that cast value to String need ids passed as strings. The user, template and
        // site branches use toString() and accept any id object.
        if (columnName.equals("OWNERID") || columnName.equals("TECHNICIANID")) {
            resultStr = SDUtil.getUserName(new Long(value.toString()), null);
        } else if (columnName.equals("CATEGORYID") || columnName.equals("AI_CATEGORYID") || columnName.contains("ZIA_CATEGORY")) {
            resultStr = getTranslatedValue("category", value);
            if (resultStr == null) {
                resultStr = SDUtil.getCategoryName(new Long((String) value), null);
            }
        } else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = getTranslatedValue("subcategory", value);
            if (resultStr == null) {
                resultStr = SDUtil.getSubCategoryName(new Long((String) value), null);
            }
        } else if (columnName.equals("ITEMID")) {
            resultStr = getTranslatedValue("item", value);
            if (resultStr == null) {
                resultStr = SDUtil.getItemName(new Long((String) value), null);
            }
        } else if (columnName.equals("LEVELID")) {
            resultStr = getTranslatedValue("level", value);
            if (resultStr == null) {
                resultStr = SDUtil.getLevelName(new Long((String) value), null);
            }
        } else if (columnName.equals("STATUSID")) {
            resultStr = getTranslatedValue("status", value);
            if (resultStr == null) {
                resultStr = SDUtil.getStatusName(new Long((String) value), null);
            }
        } else if (columnName.equals("PRIORITYID")) {
            resultStr = getTranslatedValue("priority", value);
            if (resultStr == null) {
                resultStr = SDUtil.getPriorityName(new Long((String) value), null);
            }
        } else if (columnName.equals("WORKSTATIONID")) {
            Criteria c1
                    = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 0);
            resultStr = (String) dbUtils.getResultObject("SystemInfo", c1, "WORKSTATIONNAME");
        } else if ("CIID".equals(columnName)) {
            resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        } else if ("ASSETID".equals(columnName)) {
            resultStr = WorkOrderToAssetUtil.getInstance().getNamesForASSETIDs(value.toString());
        } else if ("CONF_ITEMID".equals(columnName)) {
            resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        } else if ( "SPACEID".equals(columnName) ) {
            resultStr = SpaceUtil.getNamesForSpaceIDs( value.toString() );
        } else if (columnName.equals("MODEID")) {
            resultStr = getTranslatedValue("mode", value);
            if (resultStr == null) {
                resultStr = SDUtil.getModeName(new Long((String) value), null);
            }
        } else if (columnName.equals("DUEBYTIME") || columnName.equals("FR_DUETIME") || columnName.equals("OPERATIONTIME") || columnName.equals("ASSIGNEDTIME") || columnName.equals("CREATEDTIME") || columnName.equals("STARTTIME") || columnName.equals("COMPLETEDTIME") || columnName.equals("RESOLVEDTIME") || columnName.equals("LAST_TECH_UPDATE") || columnName.startsWith("UDF_DATE") || columnName.startsWith("GUDF_DATE") || "RESPONDEDTIME".equalsIgnoreCase(columnName) || "OLA_DUETIME".equalsIgnoreCase(columnName)) {
            // The string "-1" marks an unset time and shows the none label instead of a formatted
            // date.
            if ("-1".equals(value)) {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            } else {
                // Without an explicit userID, the time is formatted for the user id returned by
                // HdServiceDeskUtil.
                if (userID == null) {
                    resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String) value), bundle.getString("sdp.common.na"));
                } else {
                    resultStr = SDUtil.getTimeAsString(userID, new Long((String) value), bundle.getString("sdp.common.na"));
                }
            }
        } else if (columnName.equals("OPERATIONOWNERID")) {
            resultStr = SDUtil.getUserName(new Long(value.toString()), null);
        } else if (columnName.equals("QUEUEID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        } else if (columnName.equals("GROUPID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        } else if (columnName.equals("TEMPLATEID") || columnName.contains("ZIA_TEMPLATE")) {
            resultStr = WOTemplateUtil.getInstance().getTemplateName(new Long(value.toString()));
        } else if (columnName.equals("REQUESTTYPEID")) {
            resultStr = getTranslatedValue("request_type", value);
            if (resultStr == null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_type"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException e) {
                    // Error code 4001 leaves the name null without logging. Any other API error is
                    // logged and also leaves the name null. This branch can therefore return null
                    // instead of a label.
                    if (e.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "request_type");
                        e.printStackTrace();
                    }
                }
            }
        } else if (columnName.equals("URGENCYID")) {
            resultStr = getTranslatedValue("urgency", value);
            if (resultStr == null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("urgency"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException e) {
                    // Same handling as the request type lookup: 4001 quietly gives null, and other
                    // errors are logged.
                    if (e.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "urgency");
                        e.printStackTrace();
                    }
                }
            }
        } else if (columnName.equals("IMPACTID")) {
            resultStr = getTranslatedValue("impact", value);
            if (resultStr == null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("impact"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException exception) {
                    // Same handling as the request type lookup: 4001 quietly gives null, and other
                    // errors are logged.
                    if (exception.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "impact");
                        exception.printStackTrace();
                    }
                }
            }
        } else if (columnName.equals("SITEID")) {
            resultStr = getTranslatedValue("site", value);
            if (resultStr == null) {
                resultStr = SDUtil.getSiteName(new Long(value.toString()), null);
            }
        } else if (columnName.equals("REQUESTERID") || columnName.equals("OBOID") || columnName.equals("EDITORID")) {
            resultStr = SDUtil.getUserName(new Long(value.toString()), null);
        } else if (columnName.equals("DEPTID")) {
            resultStr = getTranslatedValue("department", value);
            if (resultStr == null) {
                resultStr = HdServiceDeskUtil.getInstance().getDeptName(new Long(value.toString()));
            }
        } else if (columnName.equals("SLAID")) {
            // SLA names are not translated; the name always comes from the API entity data.
            try {
                EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("sla"), Long.valueOf(value.toString()));
                resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
            } catch (SDPAPIException e) {
                // Same handling as the request type lookup: 4001 quietly gives null, and other
                // errors are logged.
                if (e.getErrorCode() == 4001) {
                    resultStr = null;
                } else {
                    logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "sla");
                    e.printStackTrace();
                }
            }
        } else if (columnName.equals("TIMESPENTONREQ")) {
            if (value != null) {
                resultStr = getDisplayTime(new Long(value.toString()));
            }
        } else if (columnName.equals("CLOSURECODEID")) {
            if (value != null) {
                try {
                    EntityBeanObject ebo = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_closure_code"), Long.valueOf(value.toString()));
                    resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
                } catch (SDPAPIException e) {
                    // Same handling as the request type lookup: 4001 quietly gives null, and other
                    // errors are logged with the exception attached.
                    if (e.getErrorCode() == 4001) {
                        resultStr = null;
                    } else {
                        logger.log(Level.SEVERE, "Exception occurred while fetching information of request closure code history", e);
                    }
                }
            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        } else if (columnName.equals("SERVICEID")) {
            // The service map is keyed by Long ids and is loaded before the null check. The value
            // is parsed to Long before the lookup, and a translation, when found, takes
            // precedence.
            Hashtable hash = SDUtil.serviceDefinition((Long) null, Boolean.TRUE);
            if (value != null) {
                resultStr = getTranslatedValue("service_category", value);
                if (resultStr == null) {
                    resultStr = (String) hash.get(new Long((String) value));
                }

            }
        } else if (columnName.equals("APPR_STATUSID")) {
            resultStr = MultiLevelApprovalUtil.getApprStatusName(Long.valueOf((String) value), bundle.getString("sdp.admin.requesterDef.none"));
        } else if (columnName.equals("OLA_STATUS")) {
            // OLA status display names are stored as resource bundle keys and resolved through the
            // bundle. A status with no matching definition shows the none label.
            DataObject olaStatusDO = HdServiceDeskUtil.getInstance().getOLAStatusDO();
            if (value != null) {
                Criteria olaCriteria = new Criteria(Column.getColumn("OLAStatusDefinition", "STATUS_ID"), value, 0);
                String olaStatusName = (String) olaStatusDO.getValue("OLAStatusDefinition", "DISPLAY_NAME", olaCriteria);
                if (olaStatusName != null) {
                    resultStr = bundle.getString(olaStatusName);
                } else {
                    resultStr = bundle.getString("sdp.admin.requesterDef.none");
                }
            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        } else if ("TOTAL_COST".equals(columnName) || "SERVICE_COST".equals(columnName)) {
            // A missing cost is shown as zero. The result is the base currency symbol, a space,
            // then the cost formatted per the global configuration.
            Double cost;
            if (value == null) {
                cost = 0.0;
            } else {
                cost = Double.parseDouble(value.toString());
            }
            String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
            resultStr = currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost);
        } else if (columnName.startsWith("UDF_PICK")) {
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
            String fieldType = (String) udfDO.getValue("ColumnAliases", "FIELD_TYPE", crit);
            Long referEntityID = (Long) udfDO.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", crit);
            Entity referEntity = referEntityID == null ? Entity.getByName("request_option") : Entity.getById(referEntityID);
            if (value != null && !value.toString().isEmpty()) {
                resultStr = RequestUDFUtil.getInstance().getDisplayValueForOption(referEntity, Long.valueOf(value.toString()));
            }
        } else {
            // Unrecognised columns show the raw value text.
            resultStr = value.toString();
        }

        return resultStr;
    }

    /**
     * Returns the translated primary-field value of the given entity record, or null when no
     * translation context applies.
     */
    private String getTranslatedValue(String entityName, Object value) throws Exception {
        // Translation is looked up only when the current API thread context carries the
        // isFromRequestForm flag. Otherwise this returns null, and every caller falls back to its
        // plain name lookup.
        if (APIContext.getThreadLocal().get("isFromRequestForm") == null) {
            return null;
        }
        Entity entity = Entity.getByName(entityName);
        DefaultEntityHandler handlerInstance = (DefaultEntityHandler) entity.getHandlerInstance();
        Field field = handlerInstance.getPrimaryField(entity);
        // The value is cast to String and parsed as a Long id. Any other value type fails here
        // with a ClassCastException, even in branches that use toString() for their own fallback.
        DataObject obj = handlerInstance.getEntityDO(new Long((String) value));
        return (String) TranslationUtil.getInstance().getTranslatedValueFromDataObject(entity, field, obj);
    }

    /**
     * This function will resolve column names for work orders
     *
     * @param bundle - the resource bundle instance for i18n (L10n support)
     * @param columnName - the column name
     * @return String - the resolved i18n value
     */
    public String resolveColumnName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
        // Unlike resolveColumnValue, a null column gives null here rather than the none label.
        if (columnName == null) {
            return null;
        }
        String resultStr = "";
        if (columnName.equals("OWNERID")) {
            resultStr = bundle.getString("sdp.common.technician");
        } else if (columnName.equals("CATEGORYID")) {
            resultStr = bundle.getString("sdp.requests.common.category");
        } else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = bundle.getString("sdp.common.subcategory");
        } else if (columnName.equals("ITEMID")) {
            resultStr = bundle.getString("sdp.common.item");
        } else if (columnName.equals("LEVELID")) {
            resultStr = bundle.getString("sdp.requests.common.level");
        } else if (columnName.equals("STATUSID")) {
            resultStr = bundle.getString("sdp.requests.common.status");
        } else if (columnName.equals("PRIORITYID")) {
            resultStr = bundle.getString("sdp.requests.common.priority");
        } else if (columnName.equals("URGENCYID")) {
            resultStr = bundle.getString("sdp.itil.common.urgency");
        } else if (columnName.equals("REQUESTTYPEID")) {
            resultStr = bundle.getString("sdp.requests.common.requesttype");
        } else if (columnName.equals("CLOSURECODEID")) {
            resultStr = bundle.getString("sdp.request.closurecode");
        } else if (columnName.equals("CLOSURECOMMENTS")) {
            resultStr = bundle.getString("sdp.request.closurecomments");
        } else if (columnName.equals("IMPACTID")) {
            resultStr = bundle.getString("sdp.problem.impact");
        } else if (columnName.equals("IMPACTDETAILS")) {
            resultStr = bundle.getString("sdp.problem.impactdetails");
        } else if (columnName.equals("QUEUEID")) {
            resultStr = bundle.getString("sdp.requests.common.queue");
        } else if (columnName.equals("CIID")) {
            resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname");
        } else if (columnName.equals("MODEID")) {
            resultStr = bundle.getString("sdp.requests.common.mode");
        } else if (columnName.equals("OBOID")) {
            resultStr = bundle.getString("sdp.common.obouser");
        } else if (columnName.equals("EDITORID")) {
            resultStr = bundle.getString("sdp.common.editor");
        } else if (columnName.equals("SITEID")) {
            resultStr = bundle.getString("sdp.requests.common.site");
        } else if (columnName.equals("DUEBYTIME")) {
            resultStr = bundle.getString("sdp.requests.newrequest.duebydate");
        } else if (columnName.equals("LAST_TECH_UPDATE")) {
            resultStr = bundle.getString("sdp.requests.common.lastUpdateTime");
        } else if (columnName.equals("FR_DUETIME")) {
            resultStr = bundle.getString("sdp.request.details.responsetime");
        } else if (columnName.equals("OPERATIONOWNERID")) {
            resultStr = bundle.getString("sdp.requests.history.performedby");
        } else if (columnName.equals("OPERATIONTIME")) {
            resultStr = bundle.getString("sdp.requests.history.performedat");
        } else if (columnName.equals("DESCRIPTION")) {
            resultStr = bundle.getString("sdp.common.desc");
        } else if (columnName.equals("TITLE")) {
            resultStr = bundle.getString("sdp.requests.common.title");
        } else if (columnName.equals("ASSIGNEDTIME")) {
            resultStr = bundle.getString("sdp.requests.history.assigntechtime");
        } else if (columnName.equals("WORKORDERID")) {
            resultStr = bundle.getString("sdp.requests.common.requestid");
        } else if (columnName.equals("STARTTIME")) {
            resultStr = bundle.getString("sdp.requests.history.stoptime");
        } else if (columnName.equals("TEMPLATEID")) {
            resultStr = bundle.getString("sdp.admin.requesttemplate.template");
        } else if (columnName.equals("COMPLETEDTIME")) {
            resultStr = bundle.getString("sdp.change.completedtime");
        } else if (columnName.equals("RESOLVEDTIME")) {
            resultStr = bundle.getString("sdp.requests.viewrequest.resolvedtime");
        } else if (columnName.equals("TIMESPENTONREQ")) {
            resultStr = bundle.getString("sdp.requests.viewrequest.timespent");
        } else if (columnName.equals("SLAID")) {
            resultStr = bundle.getString("sdp.admin.sla.title");
        } else if (columnName.equals("IS_FR_OVERDUE")) {
            resultStr = bundle.getString("sdp.reportcols.mod1.froverduestatus");
        } else if (columnName.equals("SERVICEID")) {
            resultStr = bundle.getString("sdp.request.serviceaffected");
        } else if (columnName.equals("technicians")) {
            resultStr = bundle.getString("sdp.admin.common.technicians");
        } else if (columnName.equals("groups")) {
            resultStr = bundle.getString("sdp.admin.orgrole.group");
        } else if (columnName.equals("sites")) {
            resultStr = bundle.getString("sdp.admin.orgrole.site");
        } else if (columnName.equals("departments")) {
            resultStr = bundle.getString("sdp.admin.orgrole.department");
        } else if (columnName.equals("users")) {
            resultStr = bundle.getString("sdp.admin.orgrole.user");
        } else if (columnName.equals("technician_comments")) {
            resultStr = bundle.getString("sdp.common.technician") + " " + bundle.getString("sdp.common.comments");
        } else if (columnName.equals("user_comments")) {
            resultStr = bundle.getString("sdp.helpdesk.common.user") + " " + bundle.getString("sdp.common.comments");
        } else if ("TOTAL_COST".equals(columnName)) {
            resultStr = bundle.getString("sdp.common.totalcost");
        } else {
            // Columns without a fixed label fall back to the UDF alias map. If the map is null or
            // has no alias for the column, the column name itself is returned.
            HashMap udfmap = getUDFAliasesMap(false);

            if (udfmap != null) {
                String aliasName = (String) udfmap.get(columnName);
                if (aliasName != null)
                {
                    resultStr = aliasName;
                } else {
                    resultStr = columnName;
                }
            } else {
                resultStr = columnName;
            }
        }
        return resultStr;
    }

    /**
     * This method is meant to return the details of the incident as a data
     * object, with the full description and resolution read from their
     * attachments where present.
     *
     * @param woID the work order id
     * @param userID the user id
     * @param notify the notify value
     */
    public DataObject getRequestNotificationDO(Long woID, Long userID, String notify)
            throws Exception {
        // The query comes from the notification factory for the Request entity and this work order
        // id.
        SelectQuery sql = NotificationFactory.getInstance()
                .getSelectQuery("Request", woID);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        // When an attachment id is linked, its content replaces FULLDESCRIPTION in the returned
        // data object.
        if (dObject.containsTable("WorkOrderToDescription")) {
            Iterator tmpItr = dObject.getRows("WorkOrderToDescription");
            // Only the first row is used. A present table is taken to hold a row, since next()
            // throws NoSuchElementException on an empty iterator.
            Row tmpRow = (Row) tmpItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content
                        = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // An empty attachment leaves the stored description as it is.
                if (content.length() > 0) {
                    tmpRow.set("FULLDESCRIPTION", content);
                    dObject.updateRow(tmpRow);
                }
            }
        }

        // The resolution follows the same rule as the description: first row only, replaced only
        // by non-empty attachment content.
        if (dObject.containsTable("RequestResolution")) {
            Iterator tmpItr = dObject.getRows("RequestResolution");
            Row tmpRow = (Row) tmpItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content
                        = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                if (content.length() > 0) {
                    tmpRow.set("RESOLUTION", content);
                    dObject.updateRow(tmpRow);
                }
            }
        }

        return dObject;
    }

}
