/*
 * Reads and maintains per-portal AI use case settings and the vendors that serve them, and labels
 * history entries with the vendor that performed an action. Lookups resolve the portal from the
 * calling thread, falling back to the default portal. They then read the PlatformAIUseCase row by
 * internal name and follow its VENDORID to PlatformAIVendor. A use case counts as on only when the
 * AI service, the use case row and its vendor row are all enabled, and that check gates
 * summarization and the client info. Maintenance methods copy, delete, disable and repair use case
 * rows, and they log database failures instead of throwing, so callers see null, false or empty
 * results.
 */
package com.calvodex.servicedesk.platformai;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.aiservice.AIService;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * Platform AI: the AI use cases of each portal (PlatformAIUseCase: on/off and the vendor that
 * serves them) and the vendors (PlatformAIVendor). Nothing is on while the AI service is off
 * (setting ai.enabled).
 */
public class PlatformAIUtil {
    private static Logger logger = Logger.getLogger(PlatformAIUtil.class.getName());

    /**
     * GlobalConfig category under which the platform AI properties, including the hidden vendor
     * list, are stored and read.
     */
    public static final String PROPERTY_CATEGORY = "PlatformAI";

    private PlatformAIUtil() {
    }

    /**
     * Portal of the calling thread, or the default portal when the thread carries none, so lookups
     * made outside a portal context still target a portal.
     */
    private static Long currentPortal() {
        Long portal = MDHThreadLocal.getHelpdesk();
        return portal != null ? portal : MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    /**
     * Use case row for the name in the given portal; if several rows match, the first is used. A
     * read failure is logged and becomes null, which callers treat like a missing use case: off,
     * empty JSON or the "unknown" prefix.
     */
    private static Row useCaseRow(String internalName, Long portalId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("PlatformAIUseCase", "INTERNALNAME"), internalName, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("PlatformAIUseCase", "HELPDESKID"), portalId, 0));
            DataObject dobj = DataAccessUtil.getInstance().get("PlatformAIUseCase", crit);
            return dobj.containsTable("PlatformAIUseCase") ? dobj.getFirstRow("PlatformAIUseCase") : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI use case " + internalName + " could not be read", e);
            return null;
        }
    }

    /**
     * A null id returns null without a query, so a use case with no vendor behaves like one whose
     * vendor was deleted; read failures are logged and also give null.
     */
    private static Row vendorRow(Object vendorId) {
        if (vendorId == null) {
            return null;
        }
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("PlatformAIVendor", new Criteria(Column.getColumn("PlatformAIVendor", "VENDORID"), vendorId, 0));
            return dobj.containsTable("PlatformAIVendor") ? dobj.getFirstRow("PlatformAIVendor") : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI vendor " + vendorId + " could not be read", e);
            return null;
        }
    }

    /**
     * Checks the current portal; same as passing isGlobalScopeApplied false.
     */
    public static boolean isUseCaseEnabled(String internalName) {
        return isUseCaseEnabled(internalName, false);
    }

    /**
     * True when the AI service is on and the use case is on, with an enabled vendor, in the
     * current portal (or, with isGlobalScopeApplied, in the default portal).
     */
    public static boolean isUseCaseEnabled(String internalName, boolean isGlobalScopeApplied) {
        // The service switch is checked first, so nothing is read from the database while AI is
        // off.
        if (!AIService.getInstance().isEnabled()) {
            return false;
        }
        Long portal = isGlobalScopeApplied ? MDHSettings.getInstance().getDefaultHelpdeskId() : currentPortal();
        Row useCase = useCaseRow(internalName, portal);
        // A missing row, a null IS_ENABLED and false all count as off.
        if (useCase == null || !Boolean.TRUE.equals(useCase.get("IS_ENABLED"))) {
            return false;
        }
        // The vendor must exist and be enabled itself: an enabled use case whose vendor is
        // disabled or gone still reports false.
        Row vendor = vendorRow(useCase.get("VENDORID"));
        return vendor != null && Boolean.TRUE.equals(vendor.get("IS_ENABLED"));
    }

    /** {"id", "internal_name", "is_enabled", "platform_ai_vendor_id"} of the current portal's use case; empty when unknown. */
    public static JSONObject getAIUseCaseDetails(String internalName) {
        // Stays empty when the row is missing or cannot be read, so callers should test for keys
        // rather than for null.
        JSONObject json = new JSONObject();
        Row row = useCaseRow(internalName, currentPortal());
        if (row != null) {
            json.put("id", row.get("USECASEID"));
            json.put("internal_name", row.get("INTERNALNAME"));
            json.put("is_enabled", Boolean.TRUE.equals(row.get("IS_ENABLED")));
            // Left out, not stored as null, when the use case has no vendor.
            if (row.get("VENDORID") != null) {
                json.put("platform_ai_vendor_id", row.get("VENDORID"));
            }
        }
        return json;
    }

    /** {"id", "name", "prefix", "is_enabled"} of a vendor, or null. */
    public static JSONObject getAIVendor(Long vendorId) {
        Row row = vendorRow(vendorId);
        if (row == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("id", row.get("VENDORID"));
        json.put("name", row.get("NAME"));
        json.put("prefix", row.get("PREFIX"));
        json.put("is_enabled", Boolean.TRUE.equals(row.get("IS_ENABLED")));
        return json;
    }

    /** Turns the use case off in every portal. */
    public static void disablePlatformAIUsecase(String internalName) {
        try {
            // Matches the name in every portal, since no HELPDESKID criterion is added.
            DataObject dobj = DataAccessUtil.getInstance().get("PlatformAIUseCase", new Criteria(Column.getColumn("PlatformAIUseCase", "INTERNALNAME"), internalName, 0, false));
            if (dobj.containsTable("PlatformAIUseCase")) {
                // All rows are changed in memory and written back by the single update call below;
                // VENDORID is left unchanged.
                for (Iterator it = dobj.getRows("PlatformAIUseCase"); it.hasNext();) {
                    Row row = (Row) it.next();
                    row.set("IS_ENABLED", false);
                    dobj.updateRow(row);
                }
                DataAccessUtil.getInstance().update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI use case " + internalName + " could not be turned off", e);
        }
    }

    /** Gives a new portal the use cases of the default portal (none when it has some already). */
    public static void copyPlatformAIConfForPortal(Long portalId) {
        try {
            // Returns early if the portal already has any use case rows, so a repeated call adds
            // nothing and this method does not overwrite a portal's own settings.
            if (!DataAccessUtil.getInstance().get("PlatformAIUseCase", new Criteria(Column.getColumn("PlatformAIUseCase", "HELPDESKID"), portalId, 0)).isEmpty()) {
                return;
            }
            DataObject defaults = DataAccessUtil.getInstance().get("PlatformAIUseCase", new Criteria(Column.getColumn("PlatformAIUseCase", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0));
            DataObject copy = DataAccessUtil.getInstance().constructDataObject();
            if (defaults.containsTable("PlatformAIUseCase")) {
                for (Iterator it = defaults.getRows("PlatformAIUseCase"); it.hasNext();) {
                    Row row = (Row) it.next();
                    // Only portal, name, on flag and vendor are copied; USECASEID is not set here.
                    // Example: a default portal with summarization on and vendor 3 gives the new
                    // portal a summarization row that is on with vendor 3.
                    Row newRow = new Row("PlatformAIUseCase");
                    newRow.set("HELPDESKID", portalId);
                    newRow.set("INTERNALNAME", row.get("INTERNALNAME"));
                    newRow.set("IS_ENABLED", row.get("IS_ENABLED"));
                    newRow.set("VENDORID", row.get("VENDORID"));
                    copy.addRow(newRow);
                }
            }
            // Skips the add when the default portal has no use cases.
            if (!copy.isEmpty()) {
                DataAccessUtil.getInstance().add(copy);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI settings could not be copied to portal " + portalId, e);
        }
    }

    /**
     * Deletes every use case row of the portal; failures are only logged, so the caller cannot
     * tell whether rows remain.
     */
    public static void deletePlatformAIConfForPortal(Long portalId) {
        try {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PlatformAIUseCase", "HELPDESKID"), portalId, 0));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI settings of portal " + portalId + " could not be deleted", e);
        }
    }

    /** Start-up fix: a use case whose vendor no longer exists loses it and is turned off. */
    public static void correctModelUseCaseMapping() {
        try {
            // Rows matched by a VENDORID criterion against null are checked one by one, and each
            // vendor lookup is its own query.
            DataObject dobj = DataAccessUtil.getInstance().get("PlatformAIUseCase", new Criteria(Column.getColumn("PlatformAIUseCase", "VENDORID"), null, 1));
            boolean changed = false;
            if (dobj.containsTable("PlatformAIUseCase")) {
                for (Iterator it = dobj.getRows("PlatformAIUseCase"); it.hasNext();) {
                    Row row = (Row) it.next();
                    // A vendor that cannot be read is treated like a deleted one, so a read
                    // failure here also clears the mapping and turns the use case off.
                    if (vendorRow(row.get("VENDORID")) == null) {
                        row.set("VENDORID", null);
                        row.set("IS_ENABLED", false);
                        dobj.updateRow(row);
                        changed = true;
                    }
                }
            }
            // Writes only when at least one row changed.
            if (changed) {
                DataAccessUtil.getInstance().update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI use cases could not be corrected", e);
        }
    }

    /** Records whether the local model runtime (the AI service) is available. */
    public static void checkAndSetOnnxJarEnabled(Long helpdeskId) {
        // Stored as the string "true" or "false".
        AIUtil.setAIProperty("is_onnx_jar_enabled", String.valueOf(AIUtil.isMLAPInitialized()));
    }

    /** Makes the folders platform AI keeps notes and attachments in (setting ai.data.dir). */
    public static void doPlatformAIFolderCorrection() {
        // The data folder defaults to data/platformai, a relative path resolved against the
        // process working directory.
        Path root = Paths.get(ServiceDeskServer.getSetting("ai.data.dir", "data/platformai"));
        for (String folder : new String[]{"notes", "attachments"}) {
            try {
                // createDirectories also makes missing parents and does nothing when the folder
                // exists, so this can run at every start; each folder has its own try, so one
                // failure does not stop the other.
                Files.createDirectories(root.resolve(folder));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Platform AI folder " + folder + " could not be made", e);
            }
        }
    }

    /** The vendors an administrator may hide: [{"prefix", "name"}]. */
    public static JSONArray getHideLLMIntegrationVendorOptions() {
        JSONArray options = new JSONArray();
        // One entry per registered vendor in VENDORID order, read fresh from the database on each
        // call; an empty array when the vendor read fails.
        for (Map.Entry<String, VendorConfig> entry : VendorConfigFactory.getRegisteredVendorMapBasedOnPrefix().entrySet()) {
            options.put(new JSONObject().put("prefix", entry.getKey()).put("name", entry.getValue().getRegisteredVendorName()));
        }
        return options;
    }

    /** The prefixes of the hidden vendors, comma separated (PlatformAI / HIDE_LLM_INTEGRATIONS). */
    public static String getHideLLMIntegrationsList() {
        try {
            // Returns an empty string both when the value is unset and when the read fails, so in
            // either case callers see no vendor hidden.
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("HIDE_LLM_INTEGRATIONS", PROPERTY_CATEGORY, "");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Hidden LLM integrations could not be read", e);
            return "";
        }
    }

    /** The platform AI properties (GlobalConfig rows of category PlatformAI). */
    public static JSONObject getPlatformAIProperties() {
        JSONObject json = new JSONObject();
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), PROPERTY_CATEGORY, 0));
            if (dobj.containsTable("GlobalConfig")) {
                for (Iterator it = dobj.getRows("GlobalConfig"); it.hasNext();) {
                    Row row = (Row) it.next();
                    // Each PARAMETER becomes a key holding its PARAMVALUE; a later row with the
                    // same parameter overwrites an earlier one, and org.json drops a key whose
                    // value is null.
                    json.put((String) row.get("PARAMETER"), row.get("PARAMVALUE"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI properties could not be read", e);
        }
        return json;
    }

    /** For the web client: {"is_enabled": AI service on, "use_cases": {name: on}}. */
    public static JSONObject getPlatformAIClientInfo() {
        JSONObject json = new JSONObject();
        // The top-level flag is the service switch alone, not the state of any use case.
        json.put("is_enabled", AIService.getInstance().isEnabled());
        JSONObject useCases = new JSONObject();
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("PlatformAIUseCase", new Criteria(Column.getColumn("PlatformAIUseCase", "HELPDESKID"), currentPortal(), 0));
            if (dobj.containsTable("PlatformAIUseCase")) {
                for (Iterator it = dobj.getRows("PlatformAIUseCase"); it.hasNext();) {
                    String name = (String) ((Row) it.next()).get("INTERNALNAME");
                    // Each value goes through the full isUseCaseEnabled check, so it is false
                    // whenever the service or the vendor is off, and each name costs its own use
                    // case and vendor reads. A failure part way leaves the names read so far.
                    useCases.put(name, isUseCaseEnabled(name));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Platform AI use cases could not be read", e);
        }
        json.put("use_cases", useCases);
        return json;
    }

    /**
     * The mode written in history for an action a use case performed: "platform_ai_" + the
     * vendor prefix, or "zia_" + the prefix when the vendor stood in for Zia.
     */
    public static String getModeNameForHistory(String useCase, boolean isZiaFallback) {
        // Example: vendor prefix local gives platform_ai_local, or zia_local when isZiaFallback is
        // set; with no row or vendor the prefix is unknown, giving platform_ai_unknown.
        Row row = useCaseRow(useCase, currentPortal());
        Row vendor = row == null ? null : vendorRow(row.get("VENDORID"));
        String prefix = vendor == null ? "unknown" : (String) vendor.get("PREFIX");
        return (isZiaFallback ? "zia_" : "platform_ai_") + prefix;
    }

    /**
     * Finds the vendor whose prefix ends the operation after an underscore, checking vendors in
     * VENDORID order so the first match wins. Example: platform_ai_local and zia_local both match
     * prefix local; a null operation or no match gives null.
     */
    private static VendorConfig vendorOf(String operation) {
        if (operation == null) {
            return null;
        }
        List<VendorConfig> vendors = new ArrayList<>(VendorConfigFactory.getRegisteredVendorMapBasedOnPrefix().values());
        for (VendorConfig vendor : vendors) {
            if (operation.endsWith("_" + vendor.getPrefix())) {
                return vendor;
            }
        }
        return null;
    }

    /** The vendor named by the end of a history operation or mode; "Zia" when none is. */
    public static String getVendorForHistory(String operation, SDResourceBundle bnd) {
        VendorConfig vendor = vendorOf(operation);
        // The bundle is used only when no vendor matched.
        return vendor != null ? vendor.getRegisteredVendorName() : bnd.getString("admin.zia");
    }

    /** " (Powered by vendor)" for an operation a vendor performed; empty otherwise. */
    public static String getPoweredByForHistory(String operation, SDResourceBundle bnd) {
        VendorConfig vendor = vendorOf(operation);
        // The leading space lets the text be appended directly to an operation label; the vendor
        // name is passed as the message argument.
        return vendor != null ? " " + bnd.getString("platformai.history.poweredby", new Object[]{vendor.getRegisteredVendorName()}) : "";
    }

    /**
     * Summarises the given content (HTML or text) with the AI service: {"summary": text}. The
     * summarization use case must be on.
     */
    public static JSONObject handleGenAISummaryOperation(APIRequest apiRequest, String summaryContent) throws Exception {
        // Checked in the current portal before any parsing; a caller gets a plain Exception when
        // the use case is off.
        if (!isUseCaseEnabled("summarization")) {
            throw new Exception("The summarization use case is not enabled");
        }
        // Jsoup turns HTML into its text with whitespace kept, plain text comes through as text,
        // and null content is summarized as an empty string.
        String text = summaryContent == null ? "" : Jsoup.parse(summaryContent).wholeText();
        JSONObject json = new JSONObject();
        json.put("summary", AIService.getInstance().summarize(text));
        // The log records only the request's entity id, not the content.
        logger.log(Level.INFO, "Summary made for {0}", apiRequest == null ? null : apiRequest.entityId);
        return json;
    }
}
