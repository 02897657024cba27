/*
 * Lazily created singleton that reads the SMS gateway settings on every call. The GlobalConfig
 * rows of category "SMSGateway" are turned into a map from parameter to value, and
 * isSMSGatewayConfigured checks only the URL entry of that map.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The SMS gateway configuration, kept as GlobalConfig parameters of category "SMSGateway" (URL,
 * HTTP_METHOD, PARAMETERS...).
 */
public class SmsConfigUtil {

    private static SmsConfigUtil instance = null;

    private SmsConfigUtil() {
    }

    public static synchronized SmsConfigUtil getInstance() {
        if (instance == null) {
            instance = new SmsConfigUtil();
        }
        return instance;
    }

    /**
     * The parameters of the SMS gateway; empty when none is configured.
     */
    public HashMap checkSmsConfigDetails() throws Exception {
        HashMap<String, String> details = new HashMap<>();
        DataObject configDO = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMSGateway", 0));
        // No rows gives an empty map, never null.
        if (configDO.containsTable("GlobalConfig")) {
            Iterator rows = configDO.getRows("GlobalConfig");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // A parameter stored twice keeps the value read last.
                details.put((String) row.get("PARAMETER"), (String) row.get("PARAMVALUE"));
            }
        }
        return details;
    }

    /**
     * True when the SMS gateway has a URL.
     */
    public Boolean isSMSGatewayConfigured() throws Exception {
        Object url = checkSmsConfigDetails().get("URL");
        // A URL made only of blanks counts as not configured.
        return url != null && !url.toString().trim().isEmpty();
    }
}
