package com.belsavik.mobilebenefits.webservice.datacontract.agreement;

import java.io.Serializable;

/**
 * The repayment disclaimer the user accepts before a repayment: its text (HTML or plain), the same
 * as a JPEG image (Base64) the user may keep, and where the acceptance is posted.
 */
public class RepaymentDisclaimerDto implements Serializable {
    public String analyticsScreenName;
    public String text;
    public String disclaimerAsImageAsBase64String;
    public String submitUri;
}
