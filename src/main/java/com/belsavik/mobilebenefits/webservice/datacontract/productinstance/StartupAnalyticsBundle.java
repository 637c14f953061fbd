package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * Whether the product instance allows analytics at all.
 */
public class StartupAnalyticsBundle implements Serializable {
    public boolean analyticsAllowed;
}
