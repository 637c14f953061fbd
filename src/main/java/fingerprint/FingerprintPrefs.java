package fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * The fingerprint state of the device and of the user's choice, and the idp fingerprint token. The
 * token is kept only as LoginFlow encrypted it with its key-store key, with the IV that decrypting
 * it needs; fingerprint login is on while a token is kept.
 */
public class FingerprintPrefs {

    private static final String PREFS_NAME = "fingerprint";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_IV = "iv";

    private static final FingerprintPrefs INSTANCE = new FingerprintPrefs();

    /** Whether a fingerprint is enrolled on the device; updated by isFingerprintAvailable. */
    public boolean enrolled;

    /**
     * Set when the user says yes to fingerprint login on the login screen; the first Accounts
     * screen after the login clears it and asks for the fingerprint that turns it on.
     */
    public boolean showFingerprintPrompt;

    private FingerprintPrefs() {
    }

    public static FingerprintPrefs getInstance() {
        return INSTANCE;
    }

    /**
     * True when the device has a fingerprint reader. Also records in {@link #enrolled} whether a
     * fingerprint is enrolled, which the login screen reads right after.
     */
    public boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        enrolled = manager.hasEnrolledFingerprints();
        return manager.isHardwareDetected();
    }

    /** True while a token is kept, i.e. fingerprint login is on. */
    public boolean hasFingerprintToken(Context context) {
        return prefs(context).contains(KEY_TOKEN);
    }

    /** Forgets the token, which turns fingerprint login off on this device. */
    public void clearFingerprintToken(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_IV).apply();
    }

    void saveEncryptedToken(Context context, byte[] token, byte[] iv) {
        prefs(context).edit()
                .putString(KEY_TOKEN, Base64.encodeToString(token, Base64.NO_WRAP))
                .putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                .apply();
    }

    /** The encrypted token, or null when none is kept. */
    byte[] getEncryptedToken(Context context) {
        return decode(prefs(context).getString(KEY_TOKEN, null));
    }

    /** The IV the token was encrypted with, or null when no token is kept. */
    byte[] getTokenIv(Context context) {
        return decode(prefs(context).getString(KEY_IV, null));
    }

    private static byte[] decode(String value) {
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
