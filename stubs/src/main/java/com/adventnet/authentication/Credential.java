// Stand-in for the sign-in framework's credential of the signed-in user.
package com.adventnet.authentication;

/**
 * Who the current request or task runs as: the user id, the login name and the account id of
 * the login. There is no password or session token in it.
 */
public class Credential
{
    private final Long userId;
    private final String loginName;
    private final Long accountId;

    public Credential(Long userId, String loginName, Long accountId)
    {
        this.userId = userId;
        this.loginName = loginName;
        this.accountId = accountId;
    }

    public Long getUserId()
    {
        return userId;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public Long getAccountId()
    {
        return accountId;
    }

    @Override
    public String toString()
    {
        return "Credential[userId=" + userId + ", loginName=" + loginName + ", accountId=" + accountId + "]";
    }
}
