package com.belsavik.mobilebenefits.webservice.datacontract.producteligibility;

import java.io.Serializable;

/**
 * The web service's answer on a scanned product: whether it is an eligible expense (or only
 * questionably so), the message to show, more information and the data provider's copyright.
 */
public class ProductEligibilityInfoDto implements Serializable {
    public boolean isEligible;
    public boolean isQuestionable;
    public String statusMessage;
    public AdditionalInfoDto additionalInfo;
    public String copyrightTitle;
    public String copyrightUrl;
    public String analyticsScreenName;
}
