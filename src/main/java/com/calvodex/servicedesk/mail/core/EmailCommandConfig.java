/*
 * Reads the Zia parser's settings from GlobalConfig on every call, and builds the $ZiaParserInfo
 * text from them and from the parser's supported fields.
 */
package com.calvodex.servicedesk.mail.core;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.TreeMap;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.RequestZiaParser;

/**
 * Mail command settings: the Zia parser reads request fields from mails whose subject carries
 * the parser's subject id. Its settings are GlobalConfig rows of category ZiaParser.
 */
public class EmailCommandConfig {
    private static Logger logger = Logger.getLogger(EmailCommandConfig.class.getName());

    public static final String CATEGORY = "ZiaParser";

    private static EmailCommandConfig config = new EmailCommandConfig();

    private EmailCommandConfig() {
    }

    public static EmailCommandConfig getEmailCommandConfig() {
        return config;
    }

    /** On when the AI service is on and the parser is enabled (ZiaParser / IS_ENABLED). */
    public boolean isZiaParserEnabled() {
        // Both conditions must hold; the setting counts only when it reads true in any case, and
        // an unreadable setting counts as off.
        return AIUtil.isAIServiceEnabled() && Boolean.parseBoolean(setting("IS_ENABLED", "false"));
    }

    /** The text a mail subject carries to be parsed (ZiaParser / SUBJECT_ID). */
    public String getZiaParserSubjectId() {
        return setting("SUBJECT_ID", "##ZiaParser##");
    }

    private String setting(String parameter, String defaultValue) {
        // A failed read is logged and the default is used, so a broken settings store turns the
        // parser off and keeps the default subject id.
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY, defaultValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia parser setting " + parameter + " could not be read", e);
            return defaultValue;
        }
    }

    /**
     * The help text for $ZiaParserInfo: how to write a mail the parser reads, with the fields it
     * fills. Empty when the parser is off.
     */
    public String getZiaParserInfoContentForDollarVariable(boolean getAsHtml) {
        if (!isZiaParserEnabled()) {
            return "";
        }
        SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
        // The TreeMap sorts the fields by key, so the list comes out in the same order every time.
        Map<String, String> fields = new TreeMap<>(RequestZiaParser.getInstance().supportedFields(true));
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // For keys starting with udf_, the value itself is the label; any other value is a
            // resource key, looked up in the default locale.
            String label = field.getKey().startsWith("udf_") ? field.getValue() : bnd.getString(field.getValue());
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(label);
        }
        // The message gets the subject id and the labels joined by comma and space, e.g. labels A
        // and B give "A, B".
        String text = bnd.getString("zia.parser.info.content", new Object[]{getZiaParserSubjectId(), list.toString()});
        return getAsHtml ? "<div class=\"zia-parser-info\">" + text + "</div>" : text;
    }
}
