package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * A date field. The server sends its current date as defaultXmlDate ("yyyy-MM-dd"); a date the
 * user picks replaces it.
 */
public class DatePickerInput implements Serializable {
    public String defaultXmlDate;
    private SimpleDate simpleDate;

    /** The picked date, else the server's date, else null. */
    public SimpleDate getSimpleDate() {
        return simpleDate != null ? simpleDate : SimpleDate.fromXmlDate(defaultXmlDate);
    }

    public void setSimpleDate(SimpleDate simpleDate) {
        this.simpleDate = simpleDate;
    }
}
