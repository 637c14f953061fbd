package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * What the product instance offers before login, fetched at start: the login screen's links and
 * whether analytics may run. Any bundle may be absent.
 */
public class StartupBundle implements Serializable {
    public ExternalLinkBundle externalLinkBundle;
    public ForgotUsernamePasswordBundle forgotUsernamePasswordBundle;
    public NewUserBundle newUserBundle;
    public PreLoginResourcesBundle preLoginResourcesBundle;
    public StartupAnalyticsBundle startupAnalyticsBundle;
}
