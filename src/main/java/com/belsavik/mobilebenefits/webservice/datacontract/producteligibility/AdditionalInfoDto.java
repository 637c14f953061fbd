package com.belsavik.mobilebenefits.webservice.datacontract.producteligibility;

import java.io.Serializable;

/**
 * A link to more about a scanned product: its label and the address it opens outside the app.
 */
public class AdditionalInfoDto implements Serializable {
    public String label;
    public String redirectUrl;
}
