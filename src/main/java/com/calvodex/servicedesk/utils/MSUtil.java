package com.calvodex.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

/**
 * Microsoft 365 helpers: the actionable-message card that Outlook shows on top of a mail, and the
 * key under which calls from a Microsoft client are throttled.
 */
public class MSUtil {

    private static Logger logger = Logger.getLogger(MSUtil.class.getName());

    private static MSUtil msUtil = null;

    private MSUtil() {
    }

    public static synchronized MSUtil getInstance() {
        if (msUtil == null) {
            msUtil = new MSUtil();
        }
        return msUtil;
    }

    /**
     * Adds an actionable-message card (adaptive card JSON in a script block of the head) to the
     * mail content when the integration of the given client (for example "outlookOffice") is
     * enabled. The card shows the mail text and, for an approval mail (entity info with
     * "approval_id"), Approve and Reject actions that post to the approval API of this server,
     * plus a link that opens the entity ("htmlURL"). Without the integration, or with no content,
     * the content is returned unchanged.
     */
    public String getAdaptiveCardJSONStr(Object content, Object userId, Object cardInfo, String clientName, JSONObject entityInfo) throws Exception {
        if (content == null) {
            return null;
        }
        String html = content.toString();
        if (!IntegrationUtil.getInstance().isServiceEnabled(clientName)) {
            return html;
        }
        JSONObject info = entityInfo == null ? new JSONObject() : entityInfo;
        String baseURL = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();

        JSONObject card = new JSONObject();
        card.put("type", "AdaptiveCard");
        card.put("version", "1.0");
        card.put("hideOriginalBody", false);
        JSONArray body = new JSONArray();
        String title = info.has("module_name") ? info.getString("module_name") : info.optString("module", "");
        if (info.has("module_id")) {
            title = title + " #" + info.optString("module_id");
        }
        body.put(new JSONObject().put("type", "TextBlock").put("text", title).put("weight", "bolder").put("size", "medium"));
        body.put(new JSONObject().put("type", "TextBlock").put("text", Jsoup.parse(html).text()).put("wrap", true));
        card.put("body", body);

        JSONArray actions = new JSONArray();
        if (info.has("approval_id")) {
            String approvalURL = baseURL + "/api/v3/" + pluralOf(info.optString("module", "request")) + "/" + info.optString("module_id")
                    + "/approval_levels/" + info.optString("level_number") + "/approvals/" + info.getString("approval_id");
            actions.put(httpAction("Approve", approvalURL + "/approve", userId));
            actions.put(httpAction("Reject", approvalURL + "/reject", userId));
        }
        if (info.has("htmlURL")) {
            actions.put(new JSONObject().put("type", "Action.OpenUrl").put("title", "Open").put("url", info.getString("htmlURL")));
        }
        card.put("actions", actions);
        card.put("originator", clientName);

        try {
            Document doc = Jsoup.parse(html);
            doc.outputSettings().prettyPrint(false);
            Element script = doc.head().appendElement("script");
            script.attr("type", "application/adaptivecard+json");
            script.appendChild(new org.jsoup.nodes.DataNode(card.toString()));
            return doc.outerHtml();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Actionable card could not be added", e);
            return html;
        }
    }

    private String pluralOf(String module) {
        return module.endsWith("s") ? module : module + "s";
    }

    private JSONObject httpAction(String title, String url, Object userId) {
        return new JSONObject().put("type", "Action.Http").put("title", title).put("method", "POST").put("url", url)
                .put("body", new JSONObject().put("user_id", String.valueOf(userId)).toString());
    }

    /**
     * The key under which calls of one Microsoft client are counted: the client name and the
     * address the call came from.
     */
    public String getDynamicThrottleKey(String clientName, HttpServletRequest request) {
        String address = request == null ? "unknown" : request.getRemoteAddr();
        return clientName + "_" + address;
    }
}
