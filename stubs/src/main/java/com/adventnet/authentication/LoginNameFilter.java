// Stand-in for the sign-in framework's request filter: the request names its user, no passwords.
package com.adventnet.authentication;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Signs a request in as the user it names: the login name comes from the header X-Login or, when
 * that is absent, from the parameter login_name. The login is looked up in AaaLogin (and its
 * account in AaaAccount); the credential and the MDH user are set on the thread for the request
 * and cleared afterwards. Every request runs in the one portal. An unknown or missing login lets
 * the request through with no user, and the code behind it refuses what needs one.
 */
public class LoginNameFilter implements Filter
{
    public static final String LOGIN_HEADER = "X-Login";
    public static final String LOGIN_PARAMETER = "login_name";

    private static Logger logger = Logger.getLogger(LoginNameFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig)
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            String loginName = getLoginName((HttpServletRequest) request);
            if (loginName != null) {
                Credential credential = lookupCredential(loginName);
                if (credential != null) {
                    AuthUtil.setUserCredential(credential);
                    MDHThreadLocal.setUserId(credential.getUserId());
                } else {
                    logger.log(Level.INFO, "No user with login name {0}; the request goes on without a user", loginName);
                }
            }
            chain.doFilter(request, response);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Override
    public void destroy()
    {
    }

    private String getLoginName(HttpServletRequest request)
    {
        String loginName = request.getHeader(LOGIN_HEADER);
        if (loginName == null || loginName.trim().isEmpty()) {
            loginName = request.getParameter(LOGIN_PARAMETER);
        }
        if (loginName == null || loginName.trim().isEmpty()) {
            return null;
        }
        return loginName.trim();
    }

    /**
     * The credential of the login with this name, or null when there is none.
     */
    private Credential lookupCredential(String loginName)
    {
        try {
            SelectQuery loginQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            loginQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            loginQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            loginQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            loginQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
            DataObject loginDO = DataAccess.get(loginQuery);
            if (!loginDO.containsTable("AaaLogin")) {
                return null;
            }
            Row loginRow = loginDO.getFirstRow("AaaLogin");
            Long loginId = loginRow.getLong("LOGIN_ID");

            SelectQuery accountQuery = new SelectQueryImpl(Table.getTable("AaaAccount"));
            accountQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            accountQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            accountQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            DataObject accountDO = DataAccess.get(accountQuery);
            Long accountId = accountDO.containsTable("AaaAccount") ? accountDO.getFirstRow("AaaAccount").getLong("ACCOUNT_ID") : null;

            return new Credential(loginRow.getLong("USER_ID"), loginRow.getString("NAME"), accountId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not look up the login " + loginName, e);
            return null;
        }
    }
}
