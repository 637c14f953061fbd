package com.belsavik.mobilebenefits.webservice.datacontract.agreement;

import java.io.Serializable;

/**
 * An agreement the user reads and accepts: its heading and text (HTML or plain), the same as a
 * JPEG image (Base64) the user may keep, and where the acceptance is posted.
 */
public class AgreementDto implements Serializable {
    public String analyticsScreenName;
    public String header;
    public String text;
    public String agreementAsImageAsBase64String;
    public String submitUri;
}
