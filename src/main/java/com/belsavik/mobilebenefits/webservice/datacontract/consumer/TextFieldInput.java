package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * A text or amount field: its hint and limits as the server sends them, and the entered value.
 */
public class TextFieldInput implements Serializable {
    public String hint;
    public int maxLength;
    public double minValue;
    public double maxValue;
    public double increment;
    public String defaultValue;
    private String value;

    public String getValue() {
        return value;
    }

    /** Sets the entered text; null clears it. */
    public void setValue(String value) {
        this.value = value;
    }
}
