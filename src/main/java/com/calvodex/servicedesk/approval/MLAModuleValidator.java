/*
 * Reads the clarification limit of multi-level approvals from global configuration, through a
 * lazily created singleton whose getInstance is synchronized.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Limits of multi-level approvals.
 */
public class MLAModuleValidator {

    private static final int DEFAULT_MAX_CLARIFICATIONS = 5;

    private static MLAModuleValidator mlaModuleValidator = null;

    private MLAModuleValidator() {
    }

    public static synchronized MLAModuleValidator getInstance() {
        if (mlaModuleValidator == null) {
            mlaModuleValidator = new MLAModuleValidator();
        }
        return mlaModuleValidator;
    }

    /**
     * How many clarifications (with their replies) an approval level may have
     * (GlobalConfig "MAX_CLARIFICATIONS" of category "ApprovalClarification", 5 when not set).
     */
    public int getMaxAllowedApprovalClarification() {
        // Blank or non-numeric values give 5: " 8 " gives 8 after trimming, while "abc" or an
        // empty value gives 5. The value is read anew on each call rather than kept here.
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CLARIFICATIONS", "ApprovalClarification");
        if (value == null || value.trim().isEmpty()) {
            return DEFAULT_MAX_CLARIFICATIONS;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_CLARIFICATIONS;
        }
    }
}
