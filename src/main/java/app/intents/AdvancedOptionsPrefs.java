package app.intents;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import fingerprint.FingerprintPrefs;

/**
 * The app's own settings, kept in shared preferences: the device id, and the options of the advanced
 * options screen.
 */
public class AdvancedOptionsPrefs {

    private static final String PREFS_NAME = "advanced_options";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SERVICE_URL = "service_url";
    private static final String KEY_SCREEN_URI = "screen_uri";

    private final Context context;
    private final SharedPreferences prefs;

    private AdvancedOptionsPrefs(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The preferences themselves are cached by Android, so a new wrapper each time is cheap and always
     * reads the current application's values.
     */
    public static AdvancedOptionsPrefs getInstance(Context context) {
        return new AdvancedOptionsPrefs(context);
    }

    private static final String KEY_TIMEOUT = "timeout";

    /**
     * True once the background (external) timeout alarm has fired, until the logout clears it.
     */
    public boolean isTimeout() {
        return prefs.getBoolean(KEY_TIMEOUT, false);
    }

    public void setTimeout(boolean timeout) {
        prefs.edit().putBoolean(KEY_TIMEOUT, timeout).apply();
    }

    /**
     * A random id made on first use and kept, so the server sees one id per installation.
     */
    public String getDeviceId() {
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The web service the app talks to, e.g. "https://127.0.0.1:8443/"; null until one is set, which
     * the credential helper reports as offline.
     */
    public String getServiceUrl() {
        return prefs.getString(KEY_SERVICE_URL, null);
    }

    public void setServiceUrl(String serviceUrl) {
        prefs.edit().putString(KEY_SERVICE_URL, serviceUrl).apply();
    }

    /**
     * Fingerprint login is on while a fingerprint token is kept for it (FingerprintPrefs).
     */
    public boolean hasFingerprintEnabled() {
        return FingerprintPrefs.getInstance().hasFingerprintToken(context);
    }

    /**
     * The uri of the settings screen that ScreenLoader last read, kept with the service it came from.
     */
    public void setScreenUri(String screenUri) {
        prefs.edit().putString(KEY_SCREEN_URI, screenUri).apply();
    }
}
