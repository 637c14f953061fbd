package com.belsavik.mobilebenefits.activity;

import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ForgotUsernamePasswordBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.NewUserBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.PreLoginResourcesBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

/**
 * Holds the startup bundle the login screen fetched last, so the login screens and the pre-login
 * pages read the same links. Every getter returns null while no bundle is held.
 */
public class StartupBundleStore {

    private static StartupBundle startupBundle;

    public static void setStartupBundle(StartupBundle bundle) {
        startupBundle = bundle;
    }

    public static ExternalLinkBundle getExternalLinkBundle() {
        return startupBundle == null ? null : startupBundle.externalLinkBundle;
    }

    public static ForgotUsernamePasswordBundle getForgotUsernamePasswordBundle() {
        return startupBundle == null ? null : startupBundle.forgotUsernamePasswordBundle;
    }

    public static NewUserBundle getNewUserBundle() {
        return startupBundle == null ? null : startupBundle.newUserBundle;
    }

    public static PreLoginResourcesBundle getPreLoginResourcesBundle() {
        return startupBundle == null ? null : startupBundle.preLoginResourcesBundle;
    }
}
