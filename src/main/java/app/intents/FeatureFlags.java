package app.intents;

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
    public static final int DEVICE_SECURITY_CHECK = R.string.FeatureFlagSkipDeviceSecurityCheck;
    public static final int BANNER_TITLE = R.string.FeatureFlagBannerTitle;
    public static final int BANNER_DETAIL = R.string.FeatureFlagBannerDetail;

    private static final FeatureFlags INSTANCE = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(int key) {
        return Boolean.parseBoolean(getString(key));
    }

    public String getString(int key) {
        return MobileBenefits.getAppContext().getString(key);
    }
}
