package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import java.io.Serializable;

/**
 * An account a distribution may be paid to: usable or not, the message to show for it and its
 * type ("ERROR" or other), and its own form screen when it needs one (payroll).
 */
public class HsaDistributionAccountDto implements Serializable {
    public String displayName;
    public String accountType;
    public String accountId;
    public boolean isUsable;
    public String errorMessage;
    public String errorMessageType;
    public String successMessage;
    public String formUrl;

    /** The text the account is shown with in the picker. */
    @Override
    public String toString() {
        return displayName;
    }
}
