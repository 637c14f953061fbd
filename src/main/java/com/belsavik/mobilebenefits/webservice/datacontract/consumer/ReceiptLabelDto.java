package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * The body of a receipt label update: {"label": "..."}.
 */
public class ReceiptLabelDto implements Serializable {
    public String label;

    public ReceiptLabelDto(String label) {
        this.label = label;
    }
}
