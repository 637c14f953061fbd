package utils;

import android.content.Context;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.rki.R;

/**
 * Which login the product uses: username and password each time, or a four-digit passcode set up
 * after one username/password check. The product's choice is the LoginMode resource; the
 * "LoginMode" value of the "login_mode" preferences overrides it on one device (tests set it).
 */
public class LoginModeHolder {

    private static final String MODE_PASSCODE = "Passcode";
    private static final String MODE_USERNAME_PASSWORD = "UsernamePassword";
    private static final LoginModeHolder INSTANCE = new LoginModeHolder();

    public static LoginModeHolder getInstance() {
        return INSTANCE;
    }

    private String getMode() {
        Context context = MobileBenefits.getAppContext();
        return context.getSharedPreferences("login_mode", Context.MODE_PRIVATE)
                .getString("LoginMode", context.getString(R.string.LoginMode));
    }

    public boolean isPasscodeMode() {
        return MODE_PASSCODE.equals(getMode());
    }

    public boolean isUsernamePasswordMode() {
        return MODE_USERNAME_PASSWORD.equals(getMode());
    }

    /**
     * Whether login first asks for the phone-state and location permissions (the LoginNeedsPermissions
     * resource).
     */
    public boolean needsPermissions() {
        return MobileBenefits.getAppContext().getResources().getBoolean(R.bool.LoginNeedsPermissions);
    }
}
