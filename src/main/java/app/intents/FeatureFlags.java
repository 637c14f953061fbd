package app.intents;

import android.content.Context;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.rki.R;

/**
 * The product's switches and texts. Each key is the string resource that holds its value, so a
 * product build sets them in its resources ("true"/"false" for switches).
 */
public class FeatureFlags {

    /** Log in through the app-auth screen instead of the app's own login screens. */
    public static final int APP_AUTH_LOGIN = R.string.FeatureFlagAppAuthLogin;
    /** When on, login skips the rooted-device check. */
    public static final int SKIP_DEVICE_SECURITY_CHECK = R.string.FeatureFlagSkipDeviceSecurityCheck;
    public static final int BANNER_TITLE = R.string.FeatureFlagBannerTitle;
    public static final int BANNER_DETAIL = R.string.FeatureFlagBannerDetail;
    /** The keys of a push message's data that hold its notification's title and text. */
    public static final int NOTIFICATION_TITLE = R.string.FeatureFlagNotificationTitle;
    public static final int NOTIFICATION_BODY = R.string.FeatureFlagNotificationBody;
    /** Read after a quick link's label: what kind of control it is. */
    public static final int QUICK_LINK_TEMPLATE = R.string.FeatureFlagQuickLinkTemplate;
    /** Home shows the charts card. */
    public static final int CHARTS_ENABLED = R.string.FeatureFlagChartsEnabled;
    /** The pre-login contact buttons; an empty value hides its button. */
    public static final int PHONE_KEY = R.string.FeatureFlagContactPhone;
    public static final int TTY_KEY = R.string.FeatureFlagContactTty;
    public static final int EMAIL_KEY = R.string.FeatureFlagContactEmail;
    /** The largest file, in bytes, a form takes as an attachment. */
    public static final int MAX_FILE_SIZE = R.string.FeatureFlagMaxFileSize;
    /** The largest side, in pixels, of a photo the in-app camera takes. */
    public static final int FLAG_MAX_JPEG_SIZE = R.string.FeatureFlagMaxJpegSize;

    private static final FeatureFlags INSTANCE = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(int key) {
        return Boolean.parseBoolean(getString(key));
    }

    public int getInt(int key) {
        return Integer.parseInt(getString(key));
    }

    public long getLong(int key) {
        return Long.parseLong(getString(key));
    }

    /**
     * The key's resource value. The app-auth login switch, like the login mode, may hold a device
     * value in LoginModeHolder's "login_mode" preferences.
     */
    public String getString(int key) {
        Context context = MobileBenefits.getAppContext();
        if (key == APP_AUTH_LOGIN) {
            return context.getSharedPreferences("login_mode", Context.MODE_PRIVATE)
                    .getString("FeatureFlagAppAuthLogin", context.getString(key));
        }
        return context.getString(key);
    }
}
