package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import java.io.Serializable;

/**
 * The HSA disclaimers as a JPEG image (Base64), for the user to keep.
 */
public class HsaTransactionDisclaimersImageDto implements Serializable {
    public String disclaimerItemsAsImageAsBase64String;
}
