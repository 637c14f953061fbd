package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import java.io.Serializable;

/**
 * One debit card. The number is the full card number (the app shows its last four digits); the
 * dates are display text and null when the card has none.
 */
public class DebitCardDto implements Serializable {
    public String analyticsScreenName;
    public String cardId;
    public String cardholderName;
    public String cardNumber;
    public String cardStatus;
    public String mailDate;
    public String effectiveDate;
    public String expirationDate;
    public boolean canReportLostStolen;
}
