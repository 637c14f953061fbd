package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import java.io.Serializable;

/**
 * What reporting a card lost or stolen means: where the new card is sent, its fee, the messages to
 * read and the question to confirm; monitorTransaction asks for the report to go through
 * transaction monitoring.
 */
public class LostStolenDetailsDto implements Serializable {
    public String analyticsScreenName;
    public DebitCardDto debitCard;
    public AddressDto shippingAddress;
    public String issuanceFee;
    public String fraudMessage;
    public String addressMessage;
    public String confirmationMessage;
    public boolean monitorTransaction;
}
