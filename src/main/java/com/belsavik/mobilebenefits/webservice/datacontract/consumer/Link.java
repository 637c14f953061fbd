package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * The screen a result points at: its URI, the title to show and the content name of the screen.
 */
public class Link implements Serializable {
    public String uri;
    public String screenTitle;
    public String content;
}
