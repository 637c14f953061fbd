/*
 * Checks the login helpers: the relative routes each login step calls, how service paths become
 * absolute, the login mode, and the passcode square colours. Tests write shared preferences
 * directly, so each stored value comes before the assertions that read it.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;

import com.belsavik.mobilebenefits.activity.TextInputStyler;
import com.belsavik.mobilebenefits.appauth.AppAuthLoginActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.google.android.material.card.MaterialCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.intents.AdvancedOptionsPrefs;

/**
 * The rules of the login helpers that the login screens rest on: the server routes the login steps
 * call, the login mode, and the passcode squares.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHelpersTest {

    /**
     * The Robolectric application, whose preferences the helpers and the tests both read and
     * write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginStepsCallTheServersRelativeRoutes() {
        // Routes come back relative, with no scheme or host.
        assertEquals("/startup/rki", BarcodeUtils.buildStartupUri(context, "rki").toString());
        // an id is one path segment, encoded
        assertEquals("/startup/a%2Fb%20c", BarcodeUtils.buildStartupUri(context, "a/b c").toString());
        assertEquals("/login/credentials", BarcodeUtils.getCredentialId(context).toString());
        assertEquals("/login/accesstoken", BarcodeUtils.getLoginUri(context).toString());
        assertEquals("/login/passcode", BarcodeUtils.getPasscodeId(context).toString());
        assertEquals("/login/passcode/key/k1", BarcodeUtils.getEncryptedKey(context, "k1").toString());
        assertEquals("/login/fingerprint", BarcodeUtils.getIdpDeviceId(context).toString());

        // The stored auth code becomes the code query parameter of the app-auth route; reading
        // back c&d intact shows the & is encoded, not a parameter split.
        context.getSharedPreferences(AppAuthLoginActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppAuthLoginActivity.KEY_AUTH_CODE, "c&d").commit();
        assertEquals("c&d", BarcodeUtils.getAuthCode(context).getQueryParameter("code"));
        assertEquals("/login/appauth", BarcodeUtils.getAuthCode(context).getPath());
    }

    @Test
    public void resolveUriMakesServicePathsAbsolute() {
        Uri path = Uri.parse("/screens/receipts?id=1");
        // no service yet: the path stays as it is
        assertEquals(path, BarcodeUtils.resolveUri(path));
        // Stored only after the first check, which needs no service URL yet.
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl("https://127.0.0.1:8443/");
        // The path and query are kept and the two slashes meet as one.
        assertEquals("https://127.0.0.1:8443/screens/receipts?id=1", BarcodeUtils.resolveUri(path).toString());
        // A URI that already has its own scheme and host is left as it is.
        assertEquals("https://other.example/x", BarcodeUtils.resolveUri(Uri.parse("https://other.example/x")).toString());
    }

    @Test
    public void loginModeIsTheProductsUnlessTheDeviceSetsOne() {
        LoginModeHolder holder = LoginModeHolder.getInstance();
        assertTrue(holder.isUsernamePasswordMode());
        assertFalse(holder.isPasscodeMode());
        // commit writes synchronously, and the same holder then answers differently, so the mode
        // is read from preferences on each call rather than fixed when the holder was made.
        context.getSharedPreferences("login_mode", Context.MODE_PRIVATE).edit().putString("LoginMode", "Passcode").commit();
        assertTrue(holder.isPasscodeMode());
        assertFalse(holder.isUsernamePasswordMode());
    }

    @Test
    public void passcodeSquareIsFilledOnlyForATypedDigit() {
        // The card is built under the app's theme; the square shows the primary colour when filled
        // and the styler background when empty.
        Context themed = new ContextThemeWrapper(context, R.style.Theme_MobileBenefits);
        MaterialCardView square = new MaterialCardView(themed);
        TextInputStyler.setCardVisible(square, true);
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), square.getCardBackgroundColor().getDefaultColor());
        TextInputStyler.setCardVisible(square, false);
        assertEquals(ContextCompat.getColor(context, R.color.styler_background), square.getCardBackgroundColor().getDefaultColor());
    }
}
