/*
 * Tests the fingerprint login path. A LoginTask keeps a token, after which createCipher returns a
 * Cipher only while that token and its AndroidKeyStore key both exist. FingerprintAuthDialog hands
 * the cipher back once authentication succeeds, and FingerprintLoginTask uses it to give back the
 * kept token. Tasks run inline through the executor override, and the main looper is idled so
 * their results reach the listeners.
 */
package fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.rki.R;

import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.dialogs.FingerprintAuthDialog;
import app.intents.AdvancedOptionsPrefs;
import handlers.FingerprintLoginListener;
import stub.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /** A screen of the signed-in app, as the Accounts and profile screens that enrol are. */
    public static class SignedInActivity extends BaseActivity {
    }

    /**
     * A plain activity built per test; it is the tasks' context and supplies the dialog's fragment
     * manager.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Installs the stub keystore provider before any key is made, so the "AndroidKeyStore"
        // type resolves on the JVM.
        AndroidKeyStoreProvider.install();
        // Runs AsyncTask work on the calling thread; only delivering the result then needs a
        // looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Keeps a token as the enrolment and a login's refresh do; the listener's result. */
    private LoginFlow.LoginResult keep(String token) {
        LoginFlow.LoginParams params = new LoginFlow.LoginParams();
        params.activity = activity;
        params.token = token;
        AtomicReference<LoginFlow.LoginResult> result = new AtomicReference<>();
        // result::set is the listener, so the result is read back after idling.
        new LoginFlow.LoginTask(params, result::set).execute();
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /**
     * Decrypts the kept token with the given cipher; null tests the no-cipher path.
     */
    private LoginFlow.LoginResult unlock(Cipher cipher) {
        LoginFlow.FingerprintLoginParams params = new LoginFlow.FingerprintLoginParams();
        params.activity = activity;
        params.cipher = cipher;
        AtomicReference<LoginFlow.LoginResult> result = new AtomicReference<>();
        new LoginFlow.FingerprintLoginTask(params, result::set).execute();
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    @Test
    public void fingerprintDialogUnlocksTheKeptToken() {
        // Reports the fingerprint feature, hardware and enrolled prints, which makes
        // isFingerprintAvailable true.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager manager = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(true);
        manager.setHasEnrolledFingerprints(true);
        FingerprintPrefs prefs = FingerprintPrefs.getInstance();
        assertTrue(prefs.isFingerprintAvailable(activity));
        assertTrue(prefs.enrolled);

        // No error means the token was kept and a key was made for it.
        assertNull(keep("fp-token-1").getError());
        Cipher cipher = LoginFlow.createCipher();
        assertNotNull(cipher);
        AtomicReference<Cipher> confirmed = new AtomicReference<>();
        FingerprintAuthDialog dialog = new FingerprintAuthDialog();
        dialog.setListenerAndCipher(confirmed::set, cipher);
        dialog.show(activity.getSupportFragmentManager(), "Dialog");
        shadowOf(Looper.getMainLooper()).idle();
        manager.authenticationSucceeds();
        // the cipher is handed over when the success pulse ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertSame(cipher, confirmed.get());
        // The confirmed cipher gives back exactly the token that was kept.
        assertEquals("fp-token-1", unlock(confirmed.get()).token);
    }

    @Test
    public void noCipherWithoutTheTokenOrItsKey() throws Exception {
        // Before anything is kept there is nothing to build a cipher for.
        assertNull(LoginFlow.createCipher());
        // nothing issued: nothing kept
        assertNotNull(keep(null).getError());
        assertNull(LoginFlow.createCipher());

        keep("fp-token-2");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting only the key under the flow's alias is enough to stop createCipher, even though
        // the token is still kept.
        keyStore.deleteEntry("idp_fingerprint_token");
        assertNull(LoginFlow.createCipher());

        keep("fp-token-3");
        assertTrue(AdvancedOptionsPrefs.getInstance(activity).hasFingerprintEnabled());
        // a failed fingerprint login forgets the token: the login screen stops offering it
        FingerprintPrefs.getInstance().clearFingerprintToken(activity);
        assertNull(LoginFlow.createCipher());
        // Clearing the token also turns off the fingerprint option in AdvancedOptionsPrefs.
        assertFalse(AdvancedOptionsPrefs.getInstance(activity).hasFingerprintEnabled());
    }

    @Test
    public void aDialogWithoutCipherGivesNoToken() {
        keep("fp-token-4");
        // Without a cipher the task reports an error instead of a token.
        LoginFlow.LoginResult result = unlock(null);
        assertNull(result.token);
        assertNotNull(result.getError());
    }

    @Test
    public void enrolmentWithoutTheServiceKeepsNothingAndSaysSo() {
        // no service URL is set: the request can't be made
        BaseActivity screen = Robolectric.buildActivity(SignedInActivity.class).setup().get();
        // A null argument on success starts enrolment; the follow-up request fails, so no key is
        // kept and the generic error dialog is shown.
        new FingerprintLoginListener(screen).onSuccess(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(LoginFlow.createCipher());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.all_genericerrormessage), message.getText().toString());
    }
}
