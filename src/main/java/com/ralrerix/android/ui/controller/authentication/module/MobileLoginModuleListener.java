package com.ralrerix.android.ui.controller.authentication.module;

import java.util.Map;

/**
 * Modules call willHandlePreMobileLogin at start. Once a result is known, they call
 * mobileLoginDidSucceed or mobileLoginDidFail, followed by willHandlePostMobileLogin.
 */
public interface MobileLoginModuleListener {
    // a callback method, indicate that module would handle pre mobile login process with passed in login parameters
    void willHandlePreMobileLogin(MobileLoginModule module, Map mobileLoginParameters);

    // a callback method, indicate that module would handle post mobile login process with passed in login parameters
    void willHandlePostMobileLogin(MobileLoginModule module, Map mobileLoginParameters);

    // a callback method, indicate a  mobile login module has succeeded.
    void mobileLoginDidSucceed(MobileLoginModule module, Map moduleSpecificInfo);

    // a callback method, indicate a mobile login module has failed
    void mobileLoginDidFail(MobileLoginModule module, Map mobileLoginErrorInfo);
}
