package app.intents;

import android.util.Log;

/**
 * Records what the user does and sees for usage analytics. No analytics service is part of this
 * build, so each event and screen view goes to the log under the tag "Analytics".
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** An action, e.g. "LoginPasscode". */
    public void trackEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    /** A screen or popup shown, by its analytics name. */
    public void trackScreen(String name) {
        Log.i(TAG, "screen " + name);
    }
}
