package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The user's analytics settings fetched after login, handed to AnalyticsTracker.track.
 */
public class AnalyticsBundleResult implements Serializable {
}
