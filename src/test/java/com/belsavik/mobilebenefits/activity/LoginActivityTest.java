/*
 * Robolectric tests that start LoginActivity from a launcher intent against one stub server, which
 * is kept for the whole class and stopped after the last test. Before each test the service URL
 * preference is pointed at that server. Tests then fill in the login form, type into the passcode
 * field or drive a fake fingerprint reader. They wait with await until a started activity, a
 * dialog message or a view appears. Login mode and the app-auth switch are written to
 * SharedPreferences before the activity starts, so it reads them while starting.
 */
package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.intents.AdvancedOptionsPrefs;
import com.belsavik.mobilebenefits.appauth.AppAuthLoginActivity;
import app.screenloader.ScreenLoader;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import fingerprint.FingerprintPrefs;
import fingerprint.LoginFlow;
import stub.StubServer;
import testsupport.DemoSession;

/**
 * Login from the launcher against the stub server: the startup fetch, username and password, the
 * passcode set-up and fingerprint login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Started by the first setup and reused by the tests after it; stopServer sets it back to null
     * so a later run starts a new one.
     */
    private static StubServer server;
    /**
     * The current test's Robolectric application, fetched again in every setup.
     */
    private Application app;

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** Started inside the sandbox, after Robolectric installs Conscrypt (as WebServiceClientTest does). */
    @Before
    public void pointAtServer() throws Exception {
        // The static server outlives each test, so it is started only once; port 0 lets the system
        // pick a free port.
        if (server == null) {
            server = StubServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        // Every network call in a test goes to this server unless the test changes the URL.
        AdvancedOptionsPrefs.getInstance(app).setServiceUrl(server.url());
    }

    @Test
    public void launcherShowsTheLoginAfterTheStartupAndTheRightPasswordOpensHome() {
        LoginActivity activity = launch();
        // the startup bundle's links are on the screen
        assertTrue(activity.findViewById(R.id.button_login_forgotusernameorpassword).isShown());
        assertEquals("Benefits guide", text(activity, R.id.button_login_externallink));
        // With both fields still empty, the primary button is disabled.
        assertFalse(activity.findViewById(R.id.button_login_primarybutton).isEnabled());

        logIn(activity, "demo", "benefits1");
        // The right password starts Home.
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServicesMessageAndStays() {
        LoginActivity activity = launch();
        logIn(activity, "demo", "wrong");
        assertEquals("The username or password is not correct.", awaitDialogMessage(activity));
        // No activity was started, so the login screen stays.
        assertNull(shadowOf(app).getNextStartedActivity());

        // OK brings the login screen back, not the loading view it left
        dialog(activity).getDialog().findViewById(android.R.id.button1).performClick();
        // Idling runs the dialog's dismissal so the form is shown again.
        idle();
        assertTrue(activity.findViewById(R.id.textinputedittext_login_username).isShown());
    }

    @Test
    public void passcodeReenteredDifferentlyStartsOverWithTheMismatch() {
        // The passcode mode is written before launch so the activity reads it while starting.
        setPasscodeMode();
        LoginActivity activity = launch();
        // Setup: username and password are checked before a passcode is created
        logIn(activity, "demo", "benefits1");
        // After the password check, the passcode field replaces the form.
        await(() -> activity.findViewById(R.id.edittext_login_passcode) != null);
        assertEquals(app.getString(R.string.login_passcodeinstructionscreate), text(activity, R.id.textview_login_passcodeinstructions));

        // Four digits complete the first entry and switch the instructions to re-enter.
        typePasscode(activity, "1234");
        assertEquals(app.getString(R.string.login_passcodeinstructionsreenter), text(activity, R.id.textview_login_passcodeinstructions));
        assertFalse(activity.findViewById(R.id.textview_login_reenteredpasscodemismatch).isShown());

        // A different second entry resets the instructions to create, shows the mismatch and
        // stores no passcode.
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
        // Two matching entries register the passcode and start Home.
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(AdvancedOptionsPrefs.getInstance(app).hasPasscodeSet());

        // With a passcode set, a new start shows only the passcode field.
        LoginActivity next = launchForPasscode();
        assertEquals(app.getString(R.string.login_passcodeinstructionsenter), text(next, R.id.textview_login_passcodeinstructions));
        // 4321 is not the registered passcode, so the server's refusal is shown.
        typePasscode(next, "4321");
        assertEquals("The passcode is not correct.", awaitDialogMessage(next));

        // button1 is the dialog's positive button; closing the dialog lets the field take input
        // again.
        dialog(next).getDialog().findViewById(android.R.id.button1).performClick();
        idle();
        typePasscode(next, "1234");
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    /** J2: no server at the service URL gives the offline message; Retry fetches again once it answers. */
    @Test
    public void offlineStartupRetriesIntoTheLoginScreen() throws Exception {
        // A socket on port 0 gets a free port, and closing it leaves that port with no listener,
        // so connections to it are refused.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AdvancedOptionsPrefs.getInstance(app).setServiceUrl("http://127.0.0.1:" + closedPort);
        // start is used rather than launch, because launch waits for the username field, which the
        // offline screen never shows.
        LoginActivity activity = start();
        await(() -> activity.findViewById(R.id.textview_login_offlinemessage) != null
                && activity.findViewById(R.id.textview_login_offlinemessage).isShown());
        assertEquals(app.getString(R.string.login_offlinemessage), text(activity, R.id.textview_login_offlinemessage));
        assertEquals(app.getString(R.string.login_primarybuttonretry), text(activity, R.id.button_login_primarybutton));
        assertFalse(activity.findViewById(R.id.textinputedittext_login_username).isShown());

        // The URL is pointed back at the running server before Retry, so the next fetch succeeds.
        AdvancedOptionsPrefs.getInstance(app).setServiceUrl(server.url());
        activity.findViewById(R.id.button_login_primarybutton).performClick();
        await(() -> activity.findViewById(R.id.textinputedittext_login_username) != null
                && activity.findViewById(R.id.textinputedittext_login_username).isShown());
        assertFalse(activity.findViewById(R.id.textview_login_offlinemessage).isShown());
    }

    /** J7 opt-in: with a fingerprint enrolled, "Yes" in the prompt sets the flag ScreenActivity reads. */
    @Test
    public void fingerprintOptInYesSetsThePromptFlag() {
        // An enrolled finger makes the login screen show the fingerprint advert.
        enrollFinger();
        // The flag starts false so the test can see Yes turn it on.
        FingerprintPrefs.getInstance().showFingerprintPrompt = false;
        LoginActivity activity = launch();
        assertTrue(activity.findViewById(R.id.linearlayout_login_fingerprintad).isShown());

        activity.findViewById(R.id.button_login_enablefingerprintlogin).performClick();
        // The prompt's dialog is created after the click, so the test waits for it.
        await(() -> dialog(activity) != null && dialog(activity).getDialog() != null);
        // button1 is the positive button, here Yes.
        dialog(activity).getDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(FingerprintPrefs.getInstance().showFingerprintPrompt);
        // the login flow goes on: the login screen is built again
        await(() -> activity.findViewById(R.id.textinputedittext_login_username) != null);
    }

    /**
     * J7 job: after a password login from the launcher, Profile turns fingerprint login on; after logging
     * out, a finger that doesn't match is refused and the right one opens Home with the user's accounts.
     */
    @Test
    public void fingerprintLoginTurnedOnInProfileOpensHomeAfterLogout() throws Exception {
        ShadowFingerprintManager finger = enrollFinger();
        LoginActivity activity = launch();
        logIn(activity, "demo", "benefits1");
        // The started Home intent is launched as an activity so its bottom navigation can be used.
        HomeActivity home = DemoSession.launch(awaitStarted());
        home.findViewById(R.id.bottomnavigation_profile).performClick();
        BaseActivity profile = DemoSession.openNext(home);
        View turnOn = profile.findViewById(R.id.button_profile_switchfingerprintlogin);
        // The switch gets its listener only after the profile screen has loaded.
        await(() -> turnOn.hasOnClickListeners());
        turnOn.performClick();
        // A matching touch completes the switch-on.
        touch(finger, true);
        assertEquals("Fingerprint login is on for this device.", awaitDialogMessage(profile));
        assertTrue(AdvancedOptionsPrefs.getInstance(app).hasFingerprintEnabled());

        // Logging out opens a login activity, which now offers fingerprint login.
        profile.findViewById(R.id.button_profile_logout).performClick();
        LoginActivity login = DemoSession.openNext(profile);
        View withFinger = login.findViewById(R.id.button_login_loginwithfingerprint);
        await(() -> withFinger.isShown());
        withFinger.performClick();
        touch(finger, false);
        // A failing touch starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The stored token is kept before the successful touch so the test can see it replaced
        // afterwards.
        String kept = fingerprintPrefs().getString("token", null);
        touch(finger, true);
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // Home is launched so the login's answer is handled; the test then waits for the stored
        // token to differ from the kept one.
        DemoSession.openHome(app);
        // the login's answer carried the next token, kept in place of the used one
        await(() -> !kept.equals(fingerprintPrefs().getString("token", kept)));
    }

    /** A kept token the server does not know is refused with the revoke message, and forgotten. */
    @Test
    public void fingerprintTokenTheServerDoesNotKnowIsRefusedAndCleared() {
        ShadowFingerprintManager finger = enrollFinger();
        LoginActivity activity = launch();
        // Builds a login straight from a token the server does not know; the callback ignores the
        // result.
        LoginFlow.LoginParams params = new LoginFlow.LoginParams();
        params.activity = activity;
        params.token = "unknown-token";
        new LoginFlow.LoginTask(params, result -> { }).execute();
        // Waits until the task has marked fingerprint login enabled, so the next start offers it.
        await(() -> AdvancedOptionsPrefs.getInstance(app).hasFingerprintEnabled());

        // A new login activity reads the enabled flag and listens for a finger.
        LoginActivity next = start();
        // The matching finger sends the unknown token, which the server refuses.
        touch(finger, true);
        assertEquals(app.getString(R.string.login_revokeanddeleteidpfingerprinttokenmessage), awaitDialogMessage(next));
        assertFalse(AdvancedOptionsPrefs.getInstance(app).hasFingerprintEnabled());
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
        // The Screen travels in the intent as a serializable extra under the key "Screen".
        Screen screen = (Screen) resources.getSerializableExtra("Screen");
        assertEquals("/prelogin/resources", screen.uri);
        assertEquals("Resources", screen.title);
    }

    private ShadowFingerprintManager enrollFinger() {
        // Declares the fingerprint feature, then marks hardware present and a finger enrolled, so
        // the app finds fingerprint login available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(true);
        manager.setHasEnrolledFingerprints(true);
        return manager;
    }

    /** A finger on the reader once the fingerprint dialog listens; a match is handed on after its pulse. */
    private static void touch(ShadowFingerprintManager finger, boolean matches) {
        // Idling first lets the dialog start listening before the touch is reported.
        idle();
        if (matches) {
            finger.authenticationSucceeds();
        } else {
            finger.authenticationFails();
        }
        // Two seconds of looper time let work queued after the touch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private SharedPreferences fingerprintPrefs() {
        // The preferences file the fingerprint token is stored in; the logout test reads it to
        // watch the token change.
        return app.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
    }

    /**
     * J8: with the app-auth switch on, the launcher opens the sign-in page; its code opens the
     * user's session and Home shows the user's accounts.
     */
    @Test
    public void appAuthSignInReachesHomeWithTheUsersAccounts() throws Exception {
        LoginActivity login = startAppAuth();
        AppAuthLoginActivity signIn = DemoSession.openNext(login);
        ((TextView) signIn.findViewById(R.id.edittext_appauthlogin_username)).setText("demo");
        // A wrong password shows its error on the sign-in page itself.
        DemoSession.enter(signIn, R.id.edittext_appauthlogin_password, "wrong", R.id.button_appauthlogin_signin);
        assertEquals("The username or password is not correct.", DemoSession.shown(signIn, R.id.textview_appauthlogin_error).getText().toString());

        DemoSession.enter(signIn, R.id.edittext_appauthlogin_password, "benefits1", R.id.button_appauthlogin_signin);
        // A correct sign-in finishes the sign-in activity with a result.
        await(signIn::isFinishing);
        // The sign-in's result code is handed back to the login by hand, together with its intent.
        shadowOf(login).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), null);
        // The login's next activity is opened and must show the user's accounts.
        DemoSession.showingAccounts(DemoSession.openNext(login));
    }

    /** J8: Cancel on the sign-in page closes the login as well. */
    @Test
    public void appAuthCancelClosesTheLogin() {
        LoginActivity login = startAppAuth();
        AppAuthLoginActivity signIn = DemoSession.openNext(login);
        signIn.findViewById(R.id.button_appauthlogin_cancel).performClick();
        // The cancelled result is passed back, which finishes the login.
        shadowOf(login).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), null);
        assertTrue(login.isFinishing());
    }

    private LoginActivity startAppAuth() {
        // commit writes synchronously, so the flag is in place before start reads it.
        app.getSharedPreferences("login_mode", Context.MODE_PRIVATE).edit().putString("FeatureFlagAppAuthLogin", "true").commit();
        return start();
    }

    /**
     * Forgot username or password, opened from the login screen, stays open: the settings every screen loads
     * answer before login, with only those that need no login.
     */
    @Test
    public void loginAssistanceStaysOpenWithTheSettingsThatNeedNoLogin() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.button_login_forgotusernameorpassword).performClick();
        Intent opened = awaitStarted();
        // ScreenLoader is cleared before the assistance activity is launched, so the settings
        // checked below come from this load.
        ScreenLoader.clear();
        LoginAssistanceActivity assistance = testsupport.DemoSession.launch(opened);
        // A one-element array lets the lambda hand the loader out.
        ScreenLoader[] loaded = new ScreenLoader[1];
        ScreenLoader.load(assistance, loader -> loaded[0] = loader);
        // The wait ends on either outcome, loaded settings or a started activity, so the
        // assertions below can tell them apart.
        await(() -> loaded[0] != null || shadowOf(app).peekNextStartedActivity() != null);
        // No activity was started, so the assistance screen stayed open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(android.net.Uri.parse("/screens/documents"), loaded[0].getSettings().getDocumentsUri());
        assertNull(loaded[0].getSettings().bankAccountsUri);
    }

    private LoginActivity launch() {
        LoginActivity activity = start();
        // Waits for the username field, so callers get a login screen ready for input.
        await(() -> activity.findViewById(R.id.textinputedittext_login_username) != null);
        return activity;
    }

    private LoginActivity launchForPasscode() {
        LoginActivity activity = start();
        // Waits for the passcode field instead of the username field, for starts where a passcode
        // is already set.
        await(() -> activity.findViewById(R.id.edittext_login_passcode) != null);
        return activity;
    }

    private static LoginActivity start() {
        // A launcher intent, the kind a tap on the app icon sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, so the activity begins its startup fetch.
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void setPasscodeMode() {
        // commit writes synchronously, before the activity reads the mode.
        app.getSharedPreferences("login_mode", Context.MODE_PRIVATE).edit().putString("LoginMode", "Passcode").commit();
    }

    private static void logIn(LoginActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.textinputedittext_login_username)).setText(username);
        ((TextView) activity.findViewById(R.id.textinputedittext_login_password)).setText(password);
        activity.findViewById(R.id.button_login_primarybutton).performClick();
        // Idling lets the click's work reach the server.
        idle();
    }

    /** Types the digits one by one, then waits for what they start on the server. */
    private static void typePasscode(LoginActivity activity, String passcode) {
        TextView field = activity.findViewById(R.id.edittext_login_passcode);
        for (char digit : passcode.toCharArray()) {
            // append adds one digit at a time, so the field sees each keystroke as its own change.
            field.append(String.valueOf(digit));
        }
        idle();
    }

    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        // The assignment sits inside the condition because getNextStartedActivity removes the
        // intent from the queue as it reads it.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String awaitDialogMessage(FragmentActivity activity) {
        await(() -> dialog(activity) != null && dialog(activity).getDialog() != null
                && dialog(activity).getDialog().findViewById(android.R.id.message) != null);
        // The message view is read only after the wait has seen it exist.
        return ((TextView) dialog(activity).getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // The dialog fragment is found by the tag "Dialog"; the result is null until one is shown.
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
        // The limit is 20 seconds of wall time, because the server answers on a real thread.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs the pending main-looper tasks, then sleeps 5 ms so the worker thread
            // can progress.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
