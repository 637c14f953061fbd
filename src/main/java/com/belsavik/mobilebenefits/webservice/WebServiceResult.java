package com.belsavik.mobilebenefits.webservice;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * The outcome of a web service request: the parsed answer, and the service's login/error result,
 * which is the answer itself for ConsumerLoginResult requests and the error body of a failed one.
 */
public class WebServiceResult<T> {

    public T data;

    public ConsumerLoginResult loginResult;

    /**
     * The response's media type without parameters, e.g. "image/jpeg" for a downloaded receipt.
     */
    public String mediaType;

    /**
     * Why the request never got an answer it could read, e.g. no connection or unreadable JSON.
     */
    public Exception exception;

    /** The service refused the request's session (HTTP 401): it has ended, or the service does not know it. */
    public boolean sessionEnded;

    private boolean error;

    /**
     * Marks the result failed and leaves a login result callers can always read: the service's
     * own when it sent one, else a generic one.
     */
    public WebServiceResult<T> markError() {
        error = true;
        if (loginResult == null) {
            loginResult = ConsumerLoginResult.getConsumerLoginResultGenericError();
        }
        return this;
    }

    public boolean hasError() {
        return error;
    }

    public boolean hasException() {
        return exception != null;
    }
}
