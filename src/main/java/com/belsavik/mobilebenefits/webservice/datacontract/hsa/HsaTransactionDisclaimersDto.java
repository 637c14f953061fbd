package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import java.io.Serializable;

/**
 * The disclaimers of an HSA distribution or contribution, accepted before the transaction is
 * posted to submitUrl; monitorTransaction asks for the post to go through transaction monitoring.
 */
public class HsaTransactionDisclaimersDto implements Serializable {
    public String analyticsScreenName;
    public String screenTitle;
    public String toolbarTitle;
    public String disclaimersHtml;
    public HsaTransactionDisclaimersImageDto hsaTransactionDisclaimersImageDto;
    public String imageCouldNotBeSavedErrorMessage;
    public String submitUrl;
    public boolean monitorTransaction;
}
