/*
 * Finds announcements and solutions whose title or text shares a word with a request's subject,
 * and renders them as link lists for the acknowledgement mail. search builds one OR criteria from
 * the words of the text and adds an optional visibility scope. It then reads the matching rows in
 * CREATEDTIME order into an insertion-ordered map of id to row, capped at a count. Technicians see
 * every row; other users see only announcements with SHOWTOREQUESTER set and public solutions.
 * getSuggestionsForAckMail runs both searches on the WorkOrder TITLE with MAX_SUGGESTIONS and
 * joins the two lists, announcements first.
 */
package com.adventnet.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Announcements (Announcement: ANNOUNCEMENTID, TITLE, CONTENT, SHOWTOREQUESTER, CREATEDTIME)
 * and solutions that match the words of a text, as suggested to requesters in the
 * acknowledgement mail of a new request.
 */
public class SuggestUtil {

    private static Logger logger = Logger.getLogger(SuggestUtil.class.getName());

    /**
     * Lazily created shared instance; the class keeps no other state, so one instance serves every
     * caller.
     */
    private static SuggestUtil suggestUtil = null;

    /**
     * Cap for each list in the acknowledgement mail, so a mail carries at most five announcement
     * links and five solution links.
     */
    private static final int MAX_SUGGESTIONS = 5;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SuggestUtil getInstance() {
        if (suggestUtil == null) {
            suggestUtil = new SuggestUtil();
        }
        return suggestUtil;
    }

    /**
     * Rows whose title or text holds one of the words (three letters or more) of the text.
     */
    private Map<Long, Row> search(String table, String idColumn, String textColumn, String searchText, Criteria extra, int count) {
        // A LinkedHashMap keeps the query's row order, which getAnnouncementIds and the mail lists
        // both pass on.
        Map<Long, Row> found = new LinkedHashMap<Long, Row>();
        // A null text gives an empty map, and no query is run.
        if (searchText == null) {
            return found;
        }
        Criteria words = null;
        // Splits on every run of characters that are neither letters nor digits in any script, so
        // "VPN-login fails!" gives VPN, login and fails. A leading separator yields an empty first
        // word, which the length check drops.
        for (String word : searchText.split("[^\\p{L}\\p{N}]+")) {
            // Words shorter than three characters never take part, so "is" or "a" cannot widen the
            // match.
            if (word.length() < 3) {
                continue;
            }
            // Each word becomes a *word* pattern tried against TITLE or the given text column, so
            // a hit in either one is enough.
            Criteria wordCriteria = new Criteria(Column.getColumn(table, "TITLE"), "*" + word + "*", 2, false).or(new Criteria(Column.getColumn(table, textColumn), "*" + word + "*", 2, false));
            // Words are ORed, so a row needs to hold only one of them; a repeated word only
            // repeats a clause.
            words = words == null ? wordCriteria : words.or(wordCriteria);
        }
        // Text with no word of three or more characters, including an empty string, returns an
        // empty map without querying.
        if (words == null) {
            return found;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn(table, "*"));
            // The scope is ANDed onto the whole word OR, so it limits every match; a null scope
            // adds no limit.
            query.setCriteria(extra == null ? words : words.and(extra));
            query.addSortColumn(new SortColumn(Column.getColumn(table, "CREATEDTIME"), false));
            DataObject dataObject = DataAccess.get(query);
            Iterator rows = dataObject.getRows(table);
            // The count is applied while reading, not in the query: all matching rows are fetched
            // and only the first count are kept. A count of zero or less gives an empty map.
            while (rows != null && rows.hasNext() && found.size() < count) {
                Row row = (Row) rows.next();
                // The id goes through toString, so any numeric column type becomes a Long; an id
                // seen twice would overwrite its entry.
                found.put(Long.valueOf(row.get(idColumn).toString()), row);
            }
        } catch (Exception e) {
            // Any failure is logged, and whatever rows were collected before it are still
            // returned.
            logger.log(Level.SEVERE, "Exception while searching " + table, e);
        }
        return found;
    }

    private Criteria announcementScope(Long userId) {
        // Technicians get no scope and so see all announcements; for anyone else the search is
        // limited to rows with SHOWTOREQUESTER true.
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId) ? null : new Criteria(Column.getColumn("Announcement", "SHOWTOREQUESTER"), Boolean.TRUE, 0);
    }

    public ArrayList<Long> getAnnouncementIds(String searchText, int count, Long userId) {
        // The ids come in search order, at most count of them.
        return new ArrayList<Long>(search("Announcement", "ANNOUNCEMENTID", "CONTENT", searchText, announcementScope(userId), count).keySet());
    }

    /**
     * {"announcements": [{"id", "title", "content"}]}, the content cut to 250 characters of text
     * when trimmed.
     */
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announcementIds, boolean trimmed) {
        JSONArray announcements = new JSONArray();
        // A null or empty list gives {"announcements": []} without querying.
        if (announcementIds != null && !announcementIds.isEmpty()) {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("Announcement"));
                query.addSelectColumn(Column.getColumn("Announcement", "*"));
                // All ids are read in one query. No sort is set, so the output need not follow the
                // order of the list.
                query.setCriteria(new Criteria(Column.getColumn("Announcement", "ANNOUNCEMENTID"), announcementIds.toArray(), 8));
                DataObject dataObject = DataAccess.get(query);
                Iterator rows = dataObject.getRows("Announcement");
                while (rows != null && rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // A null CONTENT becomes "" so that trimming and the JSON value always get a
                    // string.
                    String content = row.get("CONTENT") == null ? "" : row.get("CONTENT").toString();
                    announcements.put(new JSONObject().put("id", row.get("ANNOUNCEMENTID")).put("title", row.get("TITLE")).put("content", trimmed ? StringUtil.getInstance().getUnHTMLTrimmedString(content, 250) : content));
                }
            } catch (Exception e) {
                // On failure the array keeps the announcements read before it.
                logger.log(Level.SEVERE, "Exception while reading announcements", e);
            }
        }
        return new JSONObject().put("announcements", announcements);
    }

    public String getAnnouncementStringForAckMail(String searchText, Long userId, Boolean isHtml) {
        // Null when no announcement matches; getSuggestionsForAckMail relies on this to tell that
        // there is nothing to add.
        Map<Long, Row> found = search("Announcement", "ANNOUNCEMENTID", "CONTENT", searchText, announcementScope(userId), MAX_SUGGESTIONS);
        return toMailList(found, "/AnnouncementsList.do?announcementID=", isHtml);
    }

    public String getSolutionStringForAckMail(String searchText, Long userId, Boolean isHtml) {
        // Same rule as announcementScope, applied to the ISPUBLIC column of Solution.
        Criteria scope = ServiceDeskUtil.getInstance().isTechnicianCheck(userId) ? null : new Criteria(Column.getColumn("Solution", "ISPUBLIC"), Boolean.TRUE, 0);
        Map<Long, Row> found = search("Solution", "SOLUTIONID", "DESCRIPTION", searchText, scope, MAX_SUGGESTIONS);
        return toMailList(found, "/SolutionsHome.do?solutionID=", isHtml);
    }

    /**
     * Suggestions for the request of the DataObject (its subject): announcements then
     * solutions, null when nothing matches.
     */
    public String getSuggestionsForAckMail(DataObject requestDO) {
        try {
            // A missing DataObject, or one without WorkOrder rows, gives no suggestions.
            if (requestDO == null || !requestDO.containsTable("WorkOrder")) {
                return null;
            }
            Row woRow = requestDO.getFirstRow("WorkOrder");
            String subject = (String) woRow.get("TITLE");
            Object requesterId = woRow.get("REQUESTERID");
            // REQUESTERID is converted through its string form; a request without a requester
            // passes null to the technician check.
            Long userId = requesterId == null ? null : Long.valueOf(requesterId.toString());
            // One flag renders both lists, so they always share a format.
            boolean html = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
            String announcements = getAnnouncementStringForAckMail(subject, userId, html);
            String solutions = getSolutionStringForAckMail(subject, userId, html);
            // Null only when both lists are empty. Otherwise a missing list adds "", so a request
            // matching only solutions gets just the solution list.
            if (announcements == null && solutions == null) {
                return null;
            }
            return (announcements == null ? "" : announcements) + (solutions == null ? "" : solutions);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while building the suggestions of a request", e);
            return null;
        }
    }

    private String toMailList(Map<Long, Row> found, String path, Boolean isHtml) {
        // An empty map gives null rather than "", which is how callers detect no matches.
        if (found.isEmpty()) {
            return null;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Each link is the base URL plus path plus id, for example base +
        // "/SolutionsHome.do?solutionID=" + 42.
        String base = sdUtil.getSDWebUrlWithProtocol();
        StringBuilder list = new StringBuilder();
        for (Map.Entry<Long, Row> entry : found.entrySet()) {
            // String.valueOf turns a null TITLE into the text "null".
            String title = String.valueOf(entry.getValue().get("TITLE"));
            String link = base + path + entry.getKey();
            // Boolean.TRUE.equals treats a null isHtml as plain text.
            if (Boolean.TRUE.equals(isHtml)) {
                // The title is HTML-escaped before it becomes the anchor text; each entry ends
                // with a <br>.
                list.append("<a href=\"").append(link).append("\">").append(StringEscapeUtils.escapeHtml4(title)).append("</a><br>");
            } else {
                // Plain-text entries read "title - link", one per line.
                list.append(title).append(" - ").append(link).append("\n");
            }
        }
        return list.toString();
    }
}
