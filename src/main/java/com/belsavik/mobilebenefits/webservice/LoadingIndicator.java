package com.belsavik.mobilebenefits.webservice;

/**
 * Shows how far an upload has got. WebServiceClient calls it on the main thread.
 */
public interface LoadingIndicator {
    void onProgress(int percent);
}
