/*
 * Looks up the currency symbol shown with costs. A failed GlobalConfig read also gives the
 * default, because GlobalConfigUtil turns errors into null.
 */
package com.adventnet.servicedesk.utils;

/**
 * The base currency of costs (GlobalConfig Currency/BaseCurrencySymbol, "$" when not set).
 */
public class CurrencyUtil {

    public String getBaseCurrencySymbol() {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("BaseCurrencySymbol", "Currency", "$");
    }
}
