package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;

/**
 * Self-service settings.
 */
public class SettingsAction {

    /**
     * True when solutions are hidden from requesters.
     */
    public boolean getHideSolutionToReq() {
        return !SolutionUtil.getInstance().checkRequesterCanAccessSolution();
    }
}
