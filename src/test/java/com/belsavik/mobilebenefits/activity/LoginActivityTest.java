package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.rki.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.function.BooleanSupplier;

import app.intents.AdvancedOptionsPrefs;
import app.screenloader.ScreenLoader;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import fingerprint.FingerprintPrefs;
import stub.StubServer;

/**
 * Login from the launcher against the stub server: the startup fetch, username and password, and
 * the passcode set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static StubServer server;
    private Application app;

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** Started inside the sandbox, after Robolectric installs Conscrypt (as WebServiceClientTest does). */
    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        AdvancedOptionsPrefs.getInstance(app).setServiceUrl(server.url());
    }

    @Test
    public void launcherShowsTheLoginAfterTheStartupAndTheRightPasswordOpensHome() {
        LoginActivity activity = launch();
        // the startup bundle's links are on the screen
        assertTrue(activity.findViewById(R.id.button_login_forgotusernameorpassword).isShown());
        assertEquals("Benefits guide", text(activity, R.id.button_login_externallink));
        assertFalse(activity.findViewById(R.id.button_login_primarybutton).isEnabled());

        logIn(activity, "demo", "benefits1");
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServicesMessageAndStays() {
        LoginActivity activity = launch();
        logIn(activity, "demo", "wrong");
        assertEquals("The username or password is not correct.", awaitDialogMessage(activity));
        assertNull(shadowOf(app).getNextStartedActivity());

        // OK brings the login screen back, not the loading view it left
        dialog(activity).getDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.textinputedittext_login_username).isShown());
    }

    @Test
    public void passcodeReenteredDifferentlyStartsOverWithTheMismatch() {
        setPasscodeMode();
        LoginActivity activity = launch();
        // Setup: username and password are checked before a passcode is created
        logIn(activity, "demo", "benefits1");
        await(() -> activity.findViewById(R.id.edittext_login_passcode) != null);
        assertEquals(app.getString(R.string.login_passcodeinstructionscreate), text(activity, R.id.textview_login_passcodeinstructions));

        typePasscode(activity, "1234");
        assertEquals(app.getString(R.string.login_passcodeinstructionsreenter), text(activity, R.id.textview_login_passcodeinstructions));
        assertFalse(activity.findViewById(R.id.textview_login_reenteredpasscodemismatch).isShown());

        typePasscode(activity, "5678");
        assertEquals(app.getString(R.string.login_passcodeinstructionscreate), text(activity, R.id.textview_login_passcodeinstructions));
        assertTrue(activity.findViewById(R.id.textview_login_reenteredpasscodemismatch).isShown());
        assertFalse(AdvancedOptionsPrefs.getInstance(app).hasPasscodeSet());
    }

    /**
     * A matching passcode is registered and logs in; the next start asks only for it, and the
     * server turns a wrong one away.
     */
    @Test
    public void registeredPasscodeLogsInOnTheNextStart() {
        setPasscodeMode();
        LoginActivity activity = launch();
        logIn(activity, "demo", "benefits1");
        await(() -> activity.findViewById(R.id.edittext_login_passcode) != null);
        typePasscode(activity, "1234");
        typePasscode(activity, "1234");
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(AdvancedOptionsPrefs.getInstance(app).hasPasscodeSet());

        LoginActivity next = launchForPasscode();
        assertEquals(app.getString(R.string.login_passcodeinstructionsenter), text(next, R.id.textview_login_passcodeinstructions));
        typePasscode(next, "4321");
        assertEquals("The passcode is not correct.", awaitDialogMessage(next));

        dialog(next).getDialog().findViewById(android.R.id.button1).performClick();
        idle();
        typePasscode(next, "1234");
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    /** J2: no server at the service URL gives the offline message; Retry fetches again once it answers. */
    @Test
    public void offlineStartupRetriesIntoTheLoginScreen() throws Exception {
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AdvancedOptionsPrefs.getInstance(app).setServiceUrl("http://127.0.0.1:" + closedPort);
        LoginActivity activity = start();
        await(() -> activity.findViewById(R.id.textview_login_offlinemessage) != null
                && activity.findViewById(R.id.textview_login_offlinemessage).isShown());
        assertEquals(app.getString(R.string.login_offlinemessage), text(activity, R.id.textview_login_offlinemessage));
        assertEquals(app.getString(R.string.login_primarybuttonretry), text(activity, R.id.button_login_primarybutton));
        assertFalse(activity.findViewById(R.id.textinputedittext_login_username).isShown());

        AdvancedOptionsPrefs.getInstance(app).setServiceUrl(server.url());
        activity.findViewById(R.id.button_login_primarybutton).performClick();
        await(() -> activity.findViewById(R.id.textinputedittext_login_username) != null
                && activity.findViewById(R.id.textinputedittext_login_username).isShown());
        assertFalse(activity.findViewById(R.id.textview_login_offlinemessage).isShown());
    }

    /** J7 opt-in: with a fingerprint enrolled, "Yes" in the prompt sets the flag ScreenActivity reads. */
    @Test
    public void fingerprintOptInYesSetsThePromptFlag() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(true);
        manager.setHasEnrolledFingerprints(true);
        FingerprintPrefs.getInstance().showFingerprintPrompt = false;
        LoginActivity activity = launch();
        assertTrue(activity.findViewById(R.id.linearlayout_login_fingerprintad).isShown());

        activity.findViewById(R.id.button_login_enablefingerprintlogin).performClick();
        await(() -> dialog(activity) != null && dialog(activity).getDialog() != null);
        dialog(activity).getDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(FingerprintPrefs.getInstance().showFingerprintPrompt);
        // the login flow goes on: the login screen is built again
        await(() -> activity.findViewById(R.id.textinputedittext_login_username) != null);
    }

    /** J9: new user opens its screen; pre-login resources fetches the bundle's URL and shows that screen. */
    @Test
    public void preLoginLinksOpenTheirScreens() {
        LoginActivity activity = launch();
        activity.findViewById(R.id.button_login_newuser).performClick();
        assertEquals(NewUserActivity.class.getName(), awaitStarted().getComponent().getClassName());

        activity.findViewById(R.id.button_login_preloginresources).performClick();
        Intent resources = awaitStarted();
        assertEquals(ScreenActivity.class.getName(), resources.getComponent().getClassName());
        Screen screen = (Screen) resources.getSerializableExtra("Screen");
        assertEquals("/prelogin/resources", screen.uri);
        assertEquals("Resources", screen.title);
    }

    /**
     * Forgot username or password, opened from the login screen, stays open: the settings every screen loads
     * answer before login, with only those that need no login (#19).
     */
    @Test
    public void loginAssistanceStaysOpenWithTheSettingsThatNeedNoLogin() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.button_login_forgotusernameorpassword).performClick();
        Intent opened = awaitStarted();
        ScreenLoader.clear();
        LoginAssistanceActivity assistance = testsupport.DemoSession.launch(opened);
        ScreenLoader[] loaded = new ScreenLoader[1];
        ScreenLoader.load(assistance, loader -> loaded[0] = loader);
        await(() -> loaded[0] != null || shadowOf(app).peekNextStartedActivity() != null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(android.net.Uri.parse("/screens/documents"), loaded[0].getSettings().getDocumentsUri());
        assertNull(loaded[0].getSettings().bankAccountsUri);
    }

    private LoginActivity launch() {
        LoginActivity activity = start();
        await(() -> activity.findViewById(R.id.textinputedittext_login_username) != null);
        return activity;
    }

    private LoginActivity launchForPasscode() {
        LoginActivity activity = start();
        await(() -> activity.findViewById(R.id.edittext_login_passcode) != null);
        return activity;
    }

    private static LoginActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void setPasscodeMode() {
        app.getSharedPreferences("login_mode", Context.MODE_PRIVATE).edit().putString("LoginMode", "Passcode").commit();
    }

    private static void logIn(LoginActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.textinputedittext_login_username)).setText(username);
        ((TextView) activity.findViewById(R.id.textinputedittext_login_password)).setText(password);
        activity.findViewById(R.id.button_login_primarybutton).performClick();
        idle();
    }

    /** Types the digits one by one, then waits for what they start on the server. */
    private static void typePasscode(LoginActivity activity, String passcode) {
        TextView field = activity.findViewById(R.id.edittext_login_passcode);
        for (char digit : passcode.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        idle();
    }

    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String awaitDialogMessage(LoginActivity activity) {
        await(() -> dialog(activity) != null && dialog(activity).getDialog() != null);
        return ((TextView) dialog(activity).getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static DialogFragment dialog(LoginActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
    }

    private static String text(LoginActivity activity, int id) {
        View view = activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the web service answers on its own thread. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
