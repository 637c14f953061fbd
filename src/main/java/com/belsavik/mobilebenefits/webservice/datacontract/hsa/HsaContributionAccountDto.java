package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import java.io.Serializable;

/**
 * An account a contribution may come from: usable or not, and the message to show for it and its
 * type ("ERROR" or other).
 */
public class HsaContributionAccountDto implements Serializable {
    public String displayName;
    public String accountType;
    public String accountId;
    public boolean isUsable;
    public String errorMessage;
    public String errorMessageType;
    public String successMessage;

    /** The text the account is shown with in the picker. */
    @Override
    public String toString() {
        return displayName;
    }
}
