package com.belsavik.mobilebenefits.webservice;

/**
 * Receives the result of a WebServiceClient request, on the main thread.
 */
public interface WebServiceCallback<T> {
    void onCallback(WebServiceResult<T> result);
}
