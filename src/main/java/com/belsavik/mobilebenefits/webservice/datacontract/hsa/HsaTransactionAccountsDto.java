package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import java.io.Serializable;
import java.util.List;

/**
 * The accounts an HSA transaction can use: for a distribution, from the funded HSA to one of
 * distributionToAccounts; for a contribution, from one of contributionFromAccounts to the funded
 * HSA. A screen-wide error message blocks that kind of transaction.
 */
public class HsaTransactionAccountsDto implements Serializable {
    public String analyticsScreenName;
    public String screenTitle;
    public String toolbarTitle;
    public boolean isHSADistributionAllowed;
    public boolean isHSAContributionAllowed;
    public List<FundedAccountDto> fundedAccounts;
    public List<HsaDistributionAccountDto> distributionToAccounts;
    public List<HsaContributionAccountDto> contributionFromAccounts;
    public String hsaDistributionErrorMessage;
    public String hsaContributionErrorMessage;
    public String addBankAccountLinkText;
    public String addBankAccountLinkUrl;
}
