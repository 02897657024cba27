/*
 * Runs the one Zia action it supports, approval prediction, on the text of a mail reply. queryData
 * picks the newest part of the mail through MailAPI: from the blockquote for HTML, from the plain
 * text otherwise. It fills in a default answer, then asks AIService only when the service is
 * enabled and there is text.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.aiservice.AIService;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;

/**
 * Runs a Zia action on the AI service.
 */
public class ZiaOperationHandler {
    private static Logger logger = Logger.getLogger(ZiaOperationHandler.class.getName());

    private static ZiaOperationHandler handler = new ZiaOperationHandler();

    private ZiaOperationHandler() {
    }

    public static ZiaOperationHandler getInstance() {
        return handler;
    }

    /**
     * "approvalprediction": reads the decision from the new part of an approver's reply and
     * answers {"prediction", "predicted_content", "mail_content"}; the prediction is "Unable to
     * predict" when the service is off or the reply says nothing it understands.
     */
    public JSONObject queryData(QueryParameter parameter) {
        JSONObject result = new JSONObject();
        // Any other action name, null included, throws IllegalArgumentException to the caller
        // instead of returning a result.
        if (!"approvalprediction".equals(parameter.getActionName())) {
            throw new IllegalArgumentException("Unsupported Zia action: " + parameter.getActionName());
        }
        String content = parameter.isHtmlContent()
                ? MailAPI.getInstance().getCurrentMailContentFromBlockquote(parameter.getQueryString())
                : MailAPI.getInstance().getFirstMailContentFromPlainText(parameter.getQueryString());
        // Defaults go in first, so a disabled service or an empty or null content still yields all
        // three keys, with mail_content "" for null.
        result.put("mail_content", content == null ? "" : content);
        result.put("prediction", AIService.UNABLE_TO_PREDICT);
        result.put("predicted_content", "");
        if (AIService.getInstance().isEnabled() && content != null && !content.isEmpty()) {
            // The service's answer must carry prediction and predicted_content, since getString
            // throws otherwise; that exception, like any from predictApproval, leaves the method.
            JSONObject prediction = AIService.getInstance().predictApproval(content);
            result.put("prediction", prediction.getString("prediction"));
            result.put("predicted_content", prediction.getString("predicted_content"));
        }
        logger.log(Level.INFO, "Zia approval prediction: {0}", result.getString("prediction"));
        return result;
    }
}
