package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    /**
     * Filter names for which {@link #hasNoScopeFilter(String)} returns true.
     */
    public static final List<String> NO_SCOPE_FILTERS = Arrays.asList(
            "Waiting_Update", "Updated_By_Me", "Share_Pending", "Share_All_Requests");

    public JSONObject populateSLADetailsForLog(Long slaID, HashMap slaDetails, String slaType, Long siteId, DataObject slaDO, boolean isCatalogTemplate) throws Exception {
        JSONObject slaDetailsData = new JSONObject();
        final String slaName = WorkOrderUtil.getInstance().getSLAName(slaID);
        slaDetailsData.put("sla_name", slaName);
        // Any slaType other than "SLA" is treated as the first-response SLA. The given details are
        // stored under that key and the other one is fetched.
        if (slaType.equals("SLA")) {
            slaDetailsData.put("SLA", slaDetails);
            // IS_FR_ENABLED must be present as a Boolean. Otherwise the unboxing cast throws.
            if ((boolean) slaDetails.get("IS_FR_ENABLED")) {
                slaDetailsData.put("FR_SLA", WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "FR_SLA", slaDO, isCatalogTemplate));
            }
        } else {
            slaDetailsData.put("FR_SLA", slaDetails);
            slaDetailsData.put("SLA", WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", slaDO, isCatalogTemplate));
        }
        return slaDetailsData;
    }

    public String getTimeZoneDisplayName(String timeZoneCode) throws Exception {
        Long timeZoneId = ServiceDeskUtil.getInstance().getTimeZoneId(timeZoneCode);
        HashMap<Long, Row> timeZoneMap = ResourcesUtil.getInstance().getTimeZoneDefinitions();
        if (timeZoneMap != null && timeZoneMap.containsKey(timeZoneId)) {
            Row timeZoneRow = timeZoneMap.get(timeZoneId);
            int gmtOffset = (int) timeZoneRow.getOriginalValue("GMTOFFSET");
            String displayName = (String) timeZoneRow.getOriginalValue("DISPLAYNAME");
            // GMTOFFSET is in milliseconds and both divisions truncate toward zero. For example,
            // 19800000 gives 5 hours and 30 minutes, so the prefix is "(GMT+5:30)".
            int offsetHours = gmtOffset / (1000 * 60 * 60);
            int offsetMins = (gmtOffset % (1000 * 60 * 60)) / (1000 * 60);
            // For a negative offset the remainder is negative too. For example, -12600000 gives -3
            // hours and -30 minutes. The minutes are made positive here because the hour already
            // carries the minus sign, giving "(GMT-3:30)".
            offsetMins = offsetMins < 0 ? -offsetMins : offsetMins;
            String offsetMinsStr = "";
            if (offsetMins == 0) {
                offsetMinsStr = "00";
            } else {
                offsetMinsStr = offsetMins + "";
            }
            String gmtOffsetStr = "GMT";
            if (offsetHours > 0) {
                gmtOffsetStr = "(" + gmtOffsetStr + "+" + offsetHours + ":" + offsetMinsStr + ")";
            } else if (offsetHours == 0) {
                gmtOffsetStr = "(" + gmtOffsetStr + ")";
            } else {
                // No "-" is added here because the negative hour value prints its own sign.
                gmtOffsetStr = "(" + gmtOffsetStr + offsetHours + ":" + offsetMinsStr + ")";
            }
            String display = null;
            // A trailing "*" marker stays last: the code goes in front of each "*", so "Foo*" with
            // code "ABC" becomes "Foo(ABC)*".
            if (displayName.endsWith("*")) {
                display = org.apache.commons.lang3.StringUtils.replace(displayName, "*", "(" + timeZoneCode.trim() + ")*");
            } else {
                display = displayName + "(" + timeZoneCode.trim() + ")";
            }
            return gmtOffsetStr + " " + display;
        }
        // An unknown code, or a missing definitions map, yields an empty string rather than null.
        return "";
    }

    public void addMissedTemplateDynamicFieldsInBean(WorkOrder woBean) throws Exception {
        Long templateId = woBean.getTemplateID();
        if (templateId != null) {
            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
            Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"));
            Iterator<String> templateFieldsIterator = templateFields.keys();
            JSONObject dynamicFieldsObject = woBean.getUDFFieldSection() != null ? woBean.getUDFFieldSection() : new JSONObject();
            boolean isAdded = false;
            while (templateFieldsIterator.hasNext()) {
                String fieldName = templateFieldsIterator.next();
                // Only template fields that are dynamic fields and not already on the bean get a
                // placeholder. Existing values are never overwritten.
                if (dynamicFields.containsKey(fieldName) && !dynamicFieldsObject.has(fieldName)) {
                    String displayType = templateFields.optJSONObject(fieldName, new JSONObject()).optString("display_type", null);
                    boolean isMultiSelectableField = displayType != null && (displayType.equals("multi_select") || displayType.equals("check_box"));
                    // Multi-select and checkbox fields get an empty array; all other fields get
                    // JSON null.
                    dynamicFieldsObject.put(fieldName, isMultiSelectableField ? new JSONArray() : JSONObject.NULL);
                    isAdded = true;
                }
            }
            // The bean is only written when something was added, so a null section stays null.
            if (isAdded) {
                woBean.setUDFFieldSection(dynamicFieldsObject);
            }
        }
    }

    public static boolean haveSameCurrentOffset(TimeZone tz1, TimeZone tz2) {
        // Handle potential null inputs
        if (tz1 == null && tz2 == null) return true;
        if (tz1 == null || tz2 == null) return false;
        // Current UTC instant
        final Instant now = Instant.now();
        // Offsets at current time
        ZoneOffset offset1 = tz1.toZoneId().getRules().getOffset(now);
        ZoneOffset offset2 = tz2.toZoneId().getRules().getOffset(now);
        // Compare
        return offset1.equals(offset2);
    }

    public static List<String> getNonTemplateFields() {
        return Arrays.asList("approval_status", "is_fcr");
    }

    /**
     * Resolves a filter_by JSON string to a filter name: a filter "id" is mapped
     * to its internal name through {@link CustomFilterUtil}, a "name" is returned as given.
     *
     * @return the filter name, or null if the input is empty or has neither key
     */
    public String resolveFilterNameFromFilterBy(String filterByStr) throws Exception {
        if (filterByStr == null || filterByStr.trim().isEmpty()) {
            return null;
        }

        // Malformed JSON throws here instead of returning null.
        JSONObject filterBy = new JSONObject(filterByStr);
        // "id" takes precedence over "name" when both are present. optLong gives 0 for a
        // non-numeric id.
        if (filterBy.has("id")) {
            // Filter ID -> internal filter name of the request module
            return CustomFilterUtil.getInstance().getInternalNameForFilterID("request", filterBy.optLong("id"));
        }
        if (filterBy.has("name")) {
            // Name given directly
            return filterBy.optString("name");
        }
        return null;
    }

    /**
     * True when the given {@code filter_by} resolves to one of {@link #NO_SCOPE_FILTERS}.
     */
    public boolean hasNoScopeFilter(String filterByStr) throws Exception {
        // An unresolved filter (null) is never in the list, so the result is false.
        return NO_SCOPE_FILTERS.contains(resolveFilterNameFromFilterBy(filterByStr));
    }
}
