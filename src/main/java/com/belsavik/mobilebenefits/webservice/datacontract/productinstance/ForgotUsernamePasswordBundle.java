package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The web portal pages for a forgotten username and a forgotten password.
 */
public class ForgotUsernamePasswordBundle implements Serializable {
    public String forgotUsernamePortalUrl;
    public String forgotPasswordPortalUrl;
}
