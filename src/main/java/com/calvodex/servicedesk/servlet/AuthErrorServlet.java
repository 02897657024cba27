/*
 * Answers a refused operation with a 403 page whose title and body both show the localized
 * "sdp.common.operation.autherror" message, HTML-encoded.
 */
package com.calvodex.servicedesk.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * The page of the "AuthError" forward: the operation was refused (403).
 */
public class AuthErrorServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The bundle is built from the request, so the message follows the language that request
        // resolves to.
        String message = new SDResourceBundle(request).getString("sdp.common.operation.autherror");
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>" + XSSEncoder.getInstance().encodeHTML(message)
                + "</title></head><body><p>" + XSSEncoder.getInstance().encodeHTML(message) + "</p></body></html>");
    }
}
