package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;

import java.io.Serializable;

/**
 * A button of a screen. type says what it does: "Submit" posts the screen's form to uri,
 * "Dismiss" closes the screen, "Navigate" opens uri.
 */
public class Action implements Serializable {
    public static final String TYPE_SUBMIT = "Submit";

    public String name;
    public String type;
    public String uri;
    public String screenTitle;
    public String actionContent;
    public boolean monitorTransaction;
    public String processingMessage;

    /** The uri parsed, or null when the action has none. */
    public Uri getUri() {
        return uri == null ? null : Uri.parse(uri);
    }
}
