package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * One text line of a list item: a name (the label) and an optional value, image tag and
 * accessibility text.
 */
public class Line implements Serializable {
    public String name;
    public String value;
    public String valueImageTag;
    public String accessibilityText;

    public Line() {
    }

    public Line(String name) {
        this.name = name;
    }

    Line(Line other) {
        this(other.name);
        value = other.value;
        valueImageTag = other.valueImageTag;
        accessibilityText = other.accessibilityText;
    }
}
