package com.ralrerix.android.ui.controller.authentication.module;

import java.util.Map;

/**
 * Base class of an extendable mobile login module.
 * It provides:
 * - ability to start the module
 * - a listener that receives callbacks for success and failure
 * - a listener that receives callbacks before and after the login process
 */
public class MobileLoginModule {
    /**
     * instance field for MobileLoginModuleListener
     */
    protected MobileLoginModuleListener mobileLoginModuleListener;

    /**
     * Start mobile login module with passed in mobile login parameter map
     * @param mobileLoginParameters A map providing parameters to the mobile login module.
     */
    public void startMobileLogin(Map mobileLoginParameters) {
        // The base version passes null instead of the parameter map and performs no login.
        // Subclasses replace it without calling super.
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.willHandlePreMobileLogin(this, null);
        }
    }

    public MobileLoginModuleListener getMobileLoginModuleListener() {
        return mobileLoginModuleListener;
    }

    /**
     * Null disables all notifications, since every callback is guarded.
     */
    public void setMobileLoginModuleListener(MobileLoginModuleListener mobileLoginModuleListener) {
        this.mobileLoginModuleListener = mobileLoginModuleListener;
    }
}
