package app.intents;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belsavik.mobilebenefits.rki.R;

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
    private static final String KEY_SETUP_COMPLETE = "setup_complete";
    private static final String KEY_SAVE_USERNAME = "save_username";
    private static final String KEY_SAVED_USERNAME = "saved_username";
    private static final String KEY_SAVED_KEY = "saved_key";
    private static final String KEY_PASSCODE_KEY = "passcode_key";
    private static final String KEY_ALARMS_ENABLED = "alarms_enabled";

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

    private static final String KEY_ADVANCED_OPTIONS = "advanced_options_enabled";
    private static final String KEY_COLOR_PREVIEW = "color_preview";

    /** The advanced options section of the pre-login settings: hidden until ten taps on the version unlock it. */
    public boolean isAdvancedOptionsEnabled() {
        return prefs.getBoolean(KEY_ADVANCED_OPTIONS, false);
    }

    public void setAdvancedOptionsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ADVANCED_OPTIONS, enabled).apply();
    }

    /** An advanced option: the app shows the branding's preview colours instead of its live ones. */
    public boolean isColorPreviewOn() {
        return prefs.getBoolean(KEY_COLOR_PREVIEW, false);
    }

    public void setColorPreviewOn(boolean on) {
        prefs.edit().putBoolean(KEY_COLOR_PREVIEW, on).apply();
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

    /**
     * While true, LoginActivity leaves the results of the screens it starts unhandled.
     */
    public boolean isSetupComplete() {
        return prefs.getBoolean(KEY_SETUP_COMPLETE, false);
    }

    /** The startup bundle the login screen loads is the product instance's own. */
    public String getStartupId() {
        return context.getString(R.string.ProductInstanceId);
    }

    public boolean isSaveUsernameChecked() {
        return prefs.getBoolean(KEY_SAVE_USERNAME, false);
    }

    /** The remembered username, "" when none is. */
    public String getSavedUsername() {
        return prefs.getString(KEY_SAVED_USERNAME, "");
    }

    /** Remembers username when checked; unchecked forgets any remembered one. */
    public void saveUsername(boolean checked, String username) {
        if (checked) {
            prefs.edit().putBoolean(KEY_SAVE_USERNAME, true).putString(KEY_SAVED_USERNAME, username).apply();
        } else {
            clearSavedUsername();
        }
    }

    public void clearSavedUsername() {
        prefs.edit().remove(KEY_SAVE_USERNAME).remove(KEY_SAVED_USERNAME).apply();
    }

    /**
     * The key this device registers its passcode under, made on first use and kept, so it is
     * never null.
     */
    public String getSavedKey() {
        String key = prefs.getString(KEY_SAVED_KEY, null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_SAVED_KEY, key).apply();
        }
        return key;
    }

    /**
     * Keeps the encrypted key the passcode registration answered with; the passcode login proves
     * the registration with it (TokenManager.getAuthHeader).
     */
    public void saveFingerprintBytes(byte[] bytes) {
        prefs.edit().putString(KEY_PASSCODE_KEY, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply();
    }

    /** The passcode registration's encrypted key, or null when no passcode is set. */
    public byte[] getFingerprintBytes() {
        String value = prefs.getString(KEY_PASSCODE_KEY, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public boolean hasPasscodeSet() {
        return prefs.contains(KEY_PASSCODE_KEY);
    }

    /**
     * Forgets the passcode typed in this session. The registration stays (every login screen
     * clears the session, and a returning user must still be asked for the passcode); clear
     * removes it.
     */
    public void clearPasscode() {
        TokenManager.getInstance().savePasscode(null);
    }

    /** Forgets what belonged to the last session: its timeout mark and its settings screen. */
    public void clearSession() {
        prefs.edit().remove(KEY_TIMEOUT).remove(KEY_SCREEN_URI).apply();
    }

    public void setAlarmsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ALARMS_ENABLED, enabled).apply();
    }

    /**
     * Forgets what the device keeps of its user: the passcode registration, the remembered username
     * and the advanced options, as a forgotten passcode or new login information asks. The service
     * and device settings stay, so the next login reaches the same service.
     */
    public void clear() {
        prefs.edit().remove(KEY_PASSCODE_KEY).remove(KEY_SAVE_USERNAME).remove(KEY_SAVED_USERNAME)
                .remove(KEY_ADVANCED_OPTIONS).remove(KEY_COLOR_PREVIEW).apply();
    }
}
