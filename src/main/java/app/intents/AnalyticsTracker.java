package app.intents;

import android.net.Uri;
import android.util.Log;

import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.AnalyticsBundleResult;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupAnalyticsBundle;

/**
 * Records what the user does and sees for usage analytics. No analytics service is part of this
 * build, so each event and screen view goes to the log under the tag "Analytics".
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    /** Told whether the session is tracked: on once the user's analytics settings are recorded. */
    public interface ConsentListener {
        void onConsent(boolean enabled);
    }

    /** The user's analytics settings; null until track records them. */
    private AnalyticsBundleResult settings;
    private ConsentListener consentListener;

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** An action, e.g. "LoginPasscode". */
    public void trackEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    /**
     * The user's analytics settings, fetched after login when the product instance allows analytics
     * (startupBundle): from here on the session is tracked under them.
     */
    public void track(AnalyticsBundleResult result, StartupAnalyticsBundle startupBundle) {
        Log.i(TAG, "settings analyticsAllowed=" + startupBundle.analyticsAllowed);
        settings = result;
        if (consentListener != null) {
            consentListener.onConsent(true);
        }
    }

    /**
     * Calls the listener at once with whether the session is tracked, and again when track records
     * the settings later. A new listener replaces the last.
     */
    public void setConsentListener(ConsentListener listener) {
        consentListener = listener;
        listener.onConsent(settings != null);
    }

    /** Where the user reads and changes the analytics privacy settings; null until they are recorded. */
    public Uri getPrivacyUri() {
        return settings == null || settings.privacyUri == null ? null : Uri.parse(settings.privacyUri);
    }

    /** A screen or popup shown, by its analytics name. */
    public void trackScreen(String name) {
        Log.i(TAG, "screen " + name);
    }
}
