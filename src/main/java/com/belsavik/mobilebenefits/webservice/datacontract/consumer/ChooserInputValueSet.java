package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.List;

/**
 * The values a chooser input offers and the one selected (posted as the input's value).
 */
public class ChooserInputValueSet implements Serializable {
    public List<String> values;
    public String selectedValue;
}
