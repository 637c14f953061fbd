package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * A message a list item shows when tapped: title, text and an optional image tag.
 */
public class ListItemMessage implements Serializable {
    public String title;
    public String text;
    public String imageTag;
}
