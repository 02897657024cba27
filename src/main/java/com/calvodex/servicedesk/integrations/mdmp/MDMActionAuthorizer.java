/*
 * Decides whether an MDM action request may proceed by finding the menu that sent it and checking
 * the requested action, API type and identifier against a fixed table of operations permitted for
 * that menu. The static table maps each menu's internal name to an array of AllowedOperation
 * entries. Each entry holds an action name, an integer API type and a compiled full-match pattern
 * for the identifier. isRequestAuthorized resolves MENUID from the executor's additional
 * properties to the menu's INTERNAL_NAME, then accepts the request if any entry for that menu
 * matches all three values. The connection-check action skips the table, and every other failure
 * path, exceptions included, returns false.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Validates MDM menu actions against a per-menu allowlist for mdmp_* actions.
 */
public final class MDMActionAuthorizer {


    private static final Logger LOGGER = Logger.getLogger(MDMActionAuthorizer.class.getName());

    /**
     * One or more letters, digits, underscores or hyphens, so "devices/abc-12" fits "devices/" +
     * ID but "devices/a/b" and "devices/" do not.
     */
    private static final String ID = "[A-Za-z0-9_\\-]+";

    private static final String CHECK_CONNECTION_ACTION = "checkMDMPConnection";

    /**
     * Immutable table entry; the regex is compiled once when the class loads, so each check only
     * runs a matcher.
     */
    private static final class AllowedOperation {
        final String mdmAction;
        final int    mdmAPIType;
        final Pattern mdmIdentifierPattern;

        AllowedOperation(String mdmAction, int mdmAPIType, String mdmIdentifierRegex) {
            this.mdmAction           = mdmAction;
            this.mdmAPIType          = mdmAPIType;
            // An invalid regex here throws during static initialisation, which makes the whole
            // class fail to load.
            this.mdmIdentifierPattern = Pattern.compile(mdmIdentifierRegex);
        }

        /**
         * All three conditions must hold, and matches() needs the entire identifier to fit, so
         * "devices/x/groups/extra" fails against "devices/" + ID + "/groups". A null identifier is
         * tested as "", and every pattern in the table needs at least one character.
         */
        boolean matches(String action, int apiType, String identifier) {
            return mdmAction.equals(action)
                    && mdmAPIType  == apiType
                    && mdmIdentifierPattern.matcher(identifier == null ? "" : identifier).matches();
        }
    }

    /** Menu INTERNAL_NAME → allowed {action, type, regex} entries. */
    private static final Map<String, AllowedOperation[]> MENU_OPERATIONS = new HashMap<>();

    static {
        // ── mdmp_assign_groups ────────────────────────────────────────────────────
        MENU_OPERATIONS.put("mdmp_assign_groups", new AllowedOperation[]{
                new AllowedOperation("getManagedDevices",      0, "devices"),
                new AllowedOperation("getPreExistingGroups",   0, "devices/" + ID + "/groups"),
                new AllowedOperation("getManagedResources",    0, "resource_search"),
                new AllowedOperation("removePreGroup",         3, "groups/" + ID + "/members/" + ID),
                new AllowedOperation("assignGroup",            1, "groups/" + ID + "/members"),
        });

        // ── mdmp_assign_devices ───────────────────────────────────────────────────
        MENU_OPERATIONS.put("mdmp_assign_devices", new AllowedOperation[]{
                new AllowedOperation("getStagedDevices",       0, "staged_devices"),
                new AllowedOperation("getUsers",               0, "users"),
                new AllowedOperation("getManagedResources",    0, "resource_search"),
                new AllowedOperation("renameDevice",           2, "devices/" + ID),
                new AllowedOperation("assignUser",             2, "staged_devices/" + ID + "/users"),
        });

        // ── mdmp_associate_profiles ───────────────────────────────────────────────
        MENU_OPERATIONS.put("mdmp_associate_profiles", new AllowedOperation[]{
                new AllowedOperation("getManagedResources",    0, "resource_search"),
                new AllowedOperation("getProfiles",            0, "profiles"),
                new AllowedOperation("associateProfile",       1, "profiles/" + ID + "/(groups|devices)"),
        });

        // ── mdmp_distribute_apps ──────────────────────────────────────────────────
        MENU_OPERATIONS.put("mdmp_distribute_apps", new AllowedOperation[]{
                new AllowedOperation("getManagedResources",    0, "resource_search"),
                new AllowedOperation("getApps",                0, "apps"),
                new AllowedOperation("distributeApp",          1, "apps/" + ID + "/(groups|devices)"),
        });

        // ── mdmp_deprovision_devices ──────────────────────────────────────────────
        MENU_OPERATIONS.put("mdmp_deprovision_devices", new AllowedOperation[]{
                new AllowedOperation("getManagedDevices",      0, "devices"),
                new AllowedOperation("deprovisionDevice",      1, "/?devices/" + ID + "/actions/deprovision"),
        });

        // ── mdmp_locate_devices ───────────────────────────────────────────────────
        MENU_OPERATIONS.put("mdmp_locate_devices", new AllowedOperation[]{
                new AllowedOperation("getManagedDevices",      0, "devices"),
                new AllowedOperation("trackDevice",            0, "devices/" + ID + "/locations"),
                new AllowedOperation("reverseGeoCode",        -1, "reverseGeoCode"),
                new AllowedOperation("securityCommand",        1, "devices/" + ID + "/(lock|alarm|enterprise/erase|erase|passcode/clear|lostmode/enable|lostmode/disable)"),
                new AllowedOperation("securityCommand",        0, "devices/" + ID + "/(lock|alarm|enterprise/erase|erase|passcode/clear|lostmode/enable|lostmode/disable)"),
        });
    }

    /**
     * Static-only utility; not instantiable.
     */
    private MDMActionAuthorizer() { }

    /**
     * checkMDMPConnection is always allowed. Otherwise validates MENUID + action + type + identifier.
     */
    public static boolean isRequestAuthorized(ExecutorData data, JSONObject dataJson, String mdmAction) {
        try {
            // Checked before any menu lookup, so the connection check passes even when MENUID is
            // missing or maps to no known menu.
            if (CHECK_CONNECTION_ACTION.equals(mdmAction)) {
                return true;
            }

            HashMap additionalProps = data.getAdditionalProps();
            Object menuIdValue = additionalProps != null ? additionalProps.get("MENUID") : null;
            if (menuIdValue == null) {
                return false;
            }
            // A non-numeric MENUID makes Long.valueOf throw; the catch below turns that into a
            // denial.
            Long menuId = Long.valueOf(menuIdValue.toString());

            JSONObject menuDetails = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
            // A missing menu or INTERNAL_NAME becomes "", which has no table entry and is denied
            // at the next check.
            String internalName = menuDetails != null ? menuDetails.optString("INTERNAL_NAME", "") : "";

            AllowedOperation[] allowedOps = MENU_OPERATIONS.get(internalName);
            if (allowedOps == null) {
                return false;
            }

            // Integer.MIN_VALUE is the default so a missing type matches no entry; the table uses
            // values from -1 to 3, so an absent type cannot pass as reverseGeoCode's -1.
            int    mdmAPIType    = dataJson.optInt("mdmAPIType", Integer.MIN_VALUE);
            String mdmIdentifier = dataJson.optString("mdmIdentifier", "");

            // Returns on the first matching entry; entry order only affects how soon true is
            // found. In mdmp_locate_devices, securityCommand is listed for types 1 and 0, so
            // either type is accepted.
            for (AllowedOperation op : allowedOps) {
                if (op.matches(mdmAction, mdmAPIType, mdmIdentifier)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // The doubled quotes are needed because the logger formats with MessageFormat, where a
            // single quote is an escape; the exception itself is not logged.
            LOGGER.log(Level.WARNING, "Failed to authorize MDM action ''{0}''", mdmAction);
            return false;
        }
    }
}
