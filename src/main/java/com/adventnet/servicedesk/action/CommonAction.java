/*
 * Puts the signed-in user's id, login name, name and type on the request as attributes that the
 * views can read. It returns null as its forward.
 */
package com.adventnet.servicedesk.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * Base of the page actions: puts the signed-in user on the request for the views.
 */
public class CommonAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The same id feeds the name and type lookups, so all three attributes describe one user.
        Long userId = sdUtil.getUserId();
        request.setAttribute("userID", userId);
        request.setAttribute("loginName", sdUtil.getLoginName());
        request.setAttribute("userName", sdUtil.getUserName(userId));
        request.setAttribute("userType", sdUtil.getUserType(userId));
        return null;
    }
}
