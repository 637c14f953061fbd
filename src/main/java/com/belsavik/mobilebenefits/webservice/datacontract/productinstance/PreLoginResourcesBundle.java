package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The login screen's resources button: its label and the screen it loads.
 */
public class PreLoginResourcesBundle implements Serializable {
    public String label;
    public String resourcesScreenUrl;
}
