package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * The focus listeners a list item's input can get.
 */
public enum OnFocusChangeListenerType {
    ClaimOptionsDescriptionTextField
}
