package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.content.Context;
import android.net.Uri;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.rki.R;

import java.io.Serializable;
import java.util.Map;

/**
 * The service's answer to a login or a post: success, a status name the app branches on
 * ("InvalidCredentials", "FormValidationFailed", "TransactionMonitoringChallenge", ...), a message
 * to show, the link of the next screen, tokens, per-input validation reasons and, for uploads,
 * the linked resource to upload to and the finalize URI to post after the last upload.
 */
public class ConsumerLoginResult implements Serializable {
    /** Status of the result made on the device when no answer could be had. */
    public static final String STATUS_GENERIC_ERROR = "GenericError";

    public boolean isSuccessful;
    private String status;
    private String message;
    public Link link;
    /** Validation failure message per input, keyed by the item's content. */
    public Map<String, String> reasons;
    public String idpToken;
    public String idpFingerprintToken;
    /** A login's: the user's full name and the message about the user's last login, shown on the profile. */
    public String consumerFullName;
    public String lastLoginDisplayMessage;
    /** The screen a failed login asks to show instead (a challenge, an agreement), or null. */
    public Screen authInfoBundle;
    public String linkedResourceUriAsText;
    public String linkedResourceId;
    private String finalizeUri;

    /** An unsuccessful result with the app's generic error message. */
    public static ConsumerLoginResult getConsumerLoginResultGenericError() {
        return errorWithMessage(R.string.all_genericerrormessage);
    }

    /** An unsuccessful result for a request that reached no server: the app's offline message. */
    public static ConsumerLoginResult getConsumerLoginResultOfflineError() {
        return errorWithMessage(R.string.all_offlinemessage);
    }

    private static ConsumerLoginResult errorWithMessage(int messageId) {
        ConsumerLoginResult result = new ConsumerLoginResult();
        result.status = STATUS_GENERIC_ERROR;
        Context context = MobileBenefits.getAppContext();
        result.message = context == null ? null : context.getString(messageId);
        return result;
    }

    public boolean getIsSuccessful() {
        return isSuccessful;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getFinalizeUri() {
        return finalizeUri;
    }

    public void setFinalizeUri(String finalizeUri) {
        this.finalizeUri = finalizeUri;
    }

    /** linkedResourceUriAsText parsed, or null when there is none. */
    public Uri getLinkedResourceUri() {
        return linkedResourceUriAsText == null ? null : Uri.parse(linkedResourceUriAsText);
    }

    /** True when the result links to a next screen. */
    public boolean hasLinkUri() {
        return link != null && link.uri != null && !link.uri.isEmpty();
    }
}
