package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import java.io.Serializable;

/**
 * The funded HSA: whether it may pay a distribution or take a contribution (with the message and
 * its type when not), and the form screen of each.
 */
public class FundedAccountDto implements Serializable {
    public String displayName;
    public String accountType;
    public String accountId;
    public boolean isHSADistributionAllowed;
    public String distributionErrorMessage;
    public String distributionErrorMessageType;
    public String distributionFormUrl;
    public boolean isHSAContributionAllowed;
    public String contributionErrorMessage;
    public String contributionErrorMessageType;
    public String contributionFormUrl;

    /** The text the account is shown with. */
    @Override
    public String toString() {
        return displayName;
    }
}
