package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import java.io.Serializable;

/**
 * A postal address: up to four street lines, then city, state code and ZIP code.
 */
public class AddressDto implements Serializable {
    public String addressLine1;
    public String addressLine2;
    public String addressLine3;
    public String addressLine4;
    public String city;
    public String stateCode;
    public String zipCode;
}
