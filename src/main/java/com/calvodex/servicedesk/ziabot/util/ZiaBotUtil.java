/*
 * Reads the Zia bot's settings from GlobalConfig rows of category ZiaBot, keeps one Bot per portal
 * in a shared concurrent map, and keeps ZiaBotAction rows in step with the custom functions they
 * run. Every setting getter rereads the table through getZiaBotProperties, so a changed setting
 * counts at its next call; only the bots are kept. Read and delete failures are logged and turned
 * into defaults (off, empty, false), while updateZiaBotAction and isRequesterChatActive pass their
 * exceptions on.
 */
package com.calvodex.servicedesk.ziabot.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.zlabs.ziabb.Bot;

/**
 * The Zia chat bot: its settings (GlobalConfig category ZiaBot), one bot per portal, and the
 * bot actions (ZiaBotAction) that run custom functions. The bot is off while the AI service is
 * off (setting ai.enabled).
 */
public class ZiaBotUtil {
    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

    public static final String CATEGORY = "ZiaBot";

    /**
     * Keyed by portal id; computeIfAbsent makes at most one Bot per portal even when threads race,
     * and no entry is ever removed here.
     */
    private static final Map<Long, Bot> BOTS = new ConcurrentHashMap<>();

    private ZiaBotUtil() {
    }

    /** The bot settings (GlobalConfig category ZiaBot); zia_chat_requester_login_popup is always given. */
    public static JSONObject getZiaBotProperties() {
        JSONObject properties = new JSONObject();
        // Set first so the key exists even when no row sets it or the read fails; a row with the
        // same parameter name overwrites it.
        properties.put("zia_chat_requester_login_popup", false);
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), CATEGORY, 0));
            if (dobj.containsTable("GlobalConfig")) {
                for (Iterator it = dobj.getRows("GlobalConfig"); it.hasNext();) {
                    Row row = (Row) it.next();
                    String value = (String) row.get("PARAMVALUE");
                    // "true" or "false" in any case become Booleans so optBoolean can read them;
                    // other text stays a string, and a null value is stored as JSON null so the
                    // key is still present.
                    Object typed = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? (Object) Boolean.valueOf(value) : value;
                    properties.put((String) row.get("PARAMETER"), typed == null ? JSONObject.NULL : typed);
                }
            }
        } catch (Exception e) {
            // A failed read returns only the defaults, so the bot reads as off.
            logger.log(Level.SEVERE, "Zia bot settings could not be read", e);
        }
        return properties;
    }

    public static boolean isZiaBotEnabled() {
        // The AI service is checked first, so while it is off the settings are not read at all.
        return AIUtil.isAIServiceEnabled() && getZiaBotProperties().optBoolean("is_enabled", false);
    }

    /** The bot answers as the AI agent ("Ask Zia"). */
    public static boolean isAskZia() {
        // The settings flag is read before the agent check; both must be true.
        return getZiaBotProperties().optBoolean("is_ask_zia", false) && AIUtil.isZiaAgentEnabled();
    }

    public static boolean isEmbedZiaEnabled() {
        return getZiaBotProperties().optBoolean("embed_zia_enabled", false);
    }

    /** The portals the bot is embedded in (ids, from embed_zia_portals). */
    public static JSONArray getEmbedZiaPortals() {
        JSONArray portals = new JSONArray();
        // Example: "12, ,34" gives [12, 34]; blank pieces are skipped, and a non-numeric piece
        // makes Long.valueOf throw.
        for (String id : getZiaBotProperties().optString("embed_zia_portals", "").split(",")) {
            if (!id.trim().isEmpty()) {
                portals.put(Long.valueOf(id.trim()));
            }
        }
        return portals;
    }

    public static Long getBotId() {
        String id = getZiaBotProperties().optString("bot_id", "");
        // A missing or empty bot_id gives null.
        return id.isEmpty() ? null : Long.valueOf(id);
    }

    /** The user opens the bot full screen (ZiaBotUserPreference). */
    public static Boolean isFullScreen(Long userId) {
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("ZiaBotUserPreference", new Criteria(Column.getColumn("ZiaBotUserPreference", "USERID"), userId, 0));
            // Only a stored Boolean TRUE counts; no row, any other value or a read failure gives
            // false.
            return dobj.containsTable("ZiaBotUserPreference") && Boolean.TRUE.equals(dobj.getFirstValue("ZiaBotUserPreference", "IS_FULLSCREEN"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia bot preference of user " + userId + " could not be read", e);
            return Boolean.FALSE;
        }
    }

    /** The requester is in a chat with the help desk. */
    public static boolean isRequesterChatActive(Long userId) throws Exception {
        // Any non-null active chat id counts; exceptions from the chat lookup pass to the caller.
        return ChatUtil.getInstance().getRequesterActiveChatId(userId) != null;
    }

    /** Makes the bot of the portal when the bot is on. */
    public static void loadZiaBot(Long helpdeskId) {
        if (helpdeskId != null && isZiaBotEnabled()) {
            // A bot is made only while the bot is on, and an existing bot of the portal is kept,
            // not replaced.
            BOTS.computeIfAbsent(helpdeskId, id -> new Bot());
            logger.log(Level.INFO, "Zia bot loaded for portal {0}", helpdeskId);
        }
    }

    public static void loadZiaBotInStartup() {
        // Only the default portal's bot is loaded here; other portals get theirs through
        // loadZiaBot or getBot.
        loadZiaBot(MDHSettings.getInstance().getDefaultHelpdeskId());
    }

    /** The bot of the current portal. */
    public static Bot getBot() {
        // The portal comes from the thread-local helpdesk, or the default portal when none is set;
        // unlike loadZiaBot, this makes a bot whatever the settings say.
        Long portal = MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
        return BOTS.computeIfAbsent(portal, id -> new Bot());
    }

    /**
     * The AI agent stays on only while the AI service is on and the vendor serving the agent
     * (use case ai_agent) is not among the hidden vendors.
     */
    public static void checkAndHandleZiaAgents(Object helpdeskId, Object hiddenVendorsPrefixList) {
        // When the agent is already off, the only step left is to write the setting off if the AI
        // service itself is off; no vendor is looked up.
        if (!AIUtil.isZiaAgentEnabled()) {
            if (!AIUtil.isAIServiceEnabled()) {
                AIUtil.setAIProperty("is_zia_agent_enabled", "false");
            }
            return;
        }
        JSONObject useCase = PlatformAIUtil.getAIUseCaseDetails("ai_agent");
        // No vendor id on the use case means no vendor and no prefix, so the agent stays on.
        JSONObject vendor = useCase.has("platform_ai_vendor_id") ? PlatformAIUtil.getAIVendor(useCase.getLong("platform_ai_vendor_id")) : null;
        String prefix = vendor == null ? null : vendor.optString("prefix");
        // A Collection is matched by element, and any other object by whether its text contains
        // the prefix, e.g. "openai,azure" hides prefix "azure".
        boolean hidden = prefix != null && hiddenVendorsPrefixList != null
                && (hiddenVendorsPrefixList instanceof Collection ? ((Collection) hiddenVendorsPrefixList).contains(prefix) : hiddenVendorsPrefixList.toString().contains(prefix));
        // This method only ever turns the agent off; a vendor that is no longer hidden does not
        // turn it back on.
        if (hidden) {
            AIUtil.setAIProperty("is_zia_agent_enabled", "false");
            logger.log(Level.INFO, "AI agent turned off: its vendor {0} is hidden (portal {1})", new Object[]{prefix, helpdeskId});
        }
    }

    /** The bot actions that run the custom function: {"is_used", "actions": [names]}. */
    public static JSONObject getCustomFunctionUsedInBot(long customFunctionId) {
        JSONArray actions = new JSONArray();
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("ZiaBotAction", new Criteria(Column.getColumn("ZiaBotAction", "CUSTOMFUNCTIONID"), customFunctionId, 0));
            if (dobj.containsTable("ZiaBotAction")) {
                for (Iterator it = dobj.getRows("ZiaBotAction"); it.hasNext();) {
                    actions.put(((Row) it.next()).get("NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Bot actions of custom function " + customFunctionId + " could not be read", e);
        }
        // A read failure leaves the list empty, so the function reads as unused.
        return new JSONObject().put("is_used", actions.length() > 0).put("actions", actions);
    }

    /** Removes the bot actions that run the custom function. */
    public static void deleteZiaBotAction(long customFunctionId) {
        try {
            // Every ZiaBotAction row of the function is deleted; a failure is only logged and
            // leaves the rows in place.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ZiaBotAction", "CUSTOMFUNCTIONID"), customFunctionId, 0));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Bot actions of custom function " + customFunctionId + " could not be deleted", e);
        }
    }

    /** The bot actions of a changed custom function ({"id", "name"}) take its new name. */
    public static void updateZiaBotAction(JSONObject customFunction) throws Exception {
        // A missing "id" makes getLong throw before any read.
        DataObject dobj = DataAccessUtil.getInstance().get("ZiaBotAction", new Criteria(Column.getColumn("ZiaBotAction", "CUSTOMFUNCTIONID"), customFunction.getLong("id"), 0));
        // Without a new name nothing is changed.
        if (dobj.containsTable("ZiaBotAction") && customFunction.has("name")) {
            for (Iterator it = dobj.getRows("ZiaBotAction"); it.hasNext();) {
                Row row = (Row) it.next();
                row.set("NAME", customFunction.getString("name"));
                dobj.updateRow(row);
            }
            // All rows are changed in the DataObject first and then written in one update.
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    /** Records of the entity offer bot action buttons. */
    public static Boolean isZiaBotActionButtonEntity(Entity entity) {
        try {
            // Both must match: the entity's name, and the action-button flag set to true.
            Criteria crit = new Criteria(Column.getColumn("ZiaBotAction", "ENTITY"), entity.getName(), 0)
                    .and(new Criteria(Column.getColumn("ZiaBotAction", "IS_ACTION_BUTTON"), true, 0));
            return !DataAccessUtil.getInstance().get("ZiaBotAction", crit).isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Bot actions could not be read", e);
            return Boolean.FALSE;
        }
    }

    /**
     * The records the bot lists for a requester: with addDefaultCriteria, a requester's own
     * requests; null (no restriction) otherwise.
     */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean addDefaultCriteria) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Only the "request" entity is restricted, only for a logged-in requester and only when
        // asked; for example, requester 42 sees the WorkOrder rows whose REQUESTERID is 42.
        if (addDefaultCriteria && "request".equals(entity.getName()) && sdUtil.isLoggedInUserRequester()) {
            return new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), sdUtil.getUserId(), 0);
        }
        return null;
    }
}
