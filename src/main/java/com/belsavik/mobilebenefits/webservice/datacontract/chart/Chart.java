package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import java.io.Serializable;

/**
 * A chart as the web service draws it: an HTML page that loads highcharts.js and jquery.min.js by
 * their bare names, and the name analytics knows the chart by.
 */
public class Chart implements Serializable {
    public String htmlTemplate;
    public String analyticsScreenName;
}
