/*
 * Runs the login screen: each resume fetches a startup bundle, then feature flags and the login
 * mode choose one path. The choices are an external auth activity, username and password, or a
 * four-digit passcode moving through Setup, Create, Reenter and Enter. Text watchers feed typed
 * input into the passcode fields and credential checks. Each network step goes through
 * CredentialsHelper.requestWithCredentials, whose lambda reports offline or calls WebServiceClient
 * with an inner RequestCallback handler. Handlers store tokens and login results in shared
 * singletons such as TokenManager and LoginResultStore, then advance the step, open home, or show
 * a server screen or error. resetSession clears shared state on pause and before fresh login
 * screens.
 */
package com.belsavik.mobilebenefits.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.AccessTokenResult;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.LocationHelper;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.RequestCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ForgotUsernamePasswordBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.NewUserBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.PreLoginResourcesBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import accounts.AccountStore;

import auth.AuthHeaders;
import auth.Credentials;

import cache.StartupCache;

import dialogs.DeviceSecurityDialog;
import app.dialogs.ErrorDialogFragment;
import app.dialogs.FingerprintAuthDialog;
import app.dialogs.FingerprintPromptDialog;
import app.dialogs.ForgotPasscodeDialog;
import app.dialogs.ProgressDialogFragment;
import dialogs.ServiceErrorDialog;

import fingerprint.FingerprintPrefs;
import fingerprint.LoginFlow;

import helpers.AccessibilityUtils;
import utils.BarcodeUtils;
import utils.CredentialsHelper;

import images.ImageLoaders;

import app.screenloader.ScreenLoader;

import app.intents.AdvancedOptionsPrefs;
import app.intents.AlarmScheduler;
import app.intents.AnalyticsTracker;
import utils.DeviceSecurityChecker;
import app.intents.FeatureFlags;
import app.intents.FileUtils;
import app.intents.FragmentHelper;
import app.intents.IntentFactory;
import app.intents.LoadingMessages;
import utils.LoginModeHolder;
import utils.LoginResultStore;
import app.intents.PermissionHelper;
import utils.ScreenSession;
import app.intents.TokenManager;

import views.FocusPasscodeRunnable;

public class LoginActivity extends BaseActivity implements WebServiceCallback<StartupBundle> {

    /**
     * Tag passed with every timer start and cancel made by this activity, paired with a name
     * string that identifies the calling site.
     */
    private static final String TIMER_TAG = "LoginActivity";
    /**
     * Request code for the external auth login activity started in startLoginFlow;
     * onActivityResult finishes on cancel and continues the login on RESULT_OK for this code.
     */
    private static final int REQUEST_APP_AUTH = 144;

    /**
     * Setup verifies username and password before any passcode exists, Create takes the new
     * four-digit passcode, Reenter confirms it, and Enter logs in with a stored passcode.
     */
    public enum LoginState {
        Initializing, Setup, Create, Reenter, Enter,
    }

    /**
     * The four on-screen passcode cells in left-to-right order; squaresUpTo and squaresFrom depend
     * on this declaration order through ordinal().
     */
    private enum PasscodeSquare {
        One, Two, Three, Four
    }

    /**
     * One-shot flag, set when a permission result or a handled activity result returns here, so
     * the following onResume skips reloading startup; onResume clears it again.
     */
    private boolean skipNextResume = false;
    /**
     * True only for a fresh creation from a launcher intent; enables the fade-in in setContentView
     * and the automatic fingerprint prompt, and onCallback clears it after the first login screen
     * is built.
     */
    private boolean launchedFromLauncher;
    private LoginState loginState;
    /**
     * Digits typed in Create, also reused for the Enter step; null means none, and
     * getCreatedPasscode turns null into an empty string so length and equality checks never see
     * null.
     */
    private String createdPasscode;
    /**
     * Digits typed in the Reenter step, compared with createdPasscode once four have been entered.
     */
    private String reenteredPasscode;
    /**
     * Whether the last confirmation differed from the created passcode; read when the passcode
     * screen is built to show or hide the mismatch text.
     */
    private boolean reenterMismatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Requires no saved state, so a recreated activity does not replay the launch fade or the
        // automatic fingerprint prompt.
        launchedFromLauncher = savedInstanceState == null && i != null && i.hasCategory(Intent.CATEGORY_LAUNCHER);
        checkPlayServices(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads startup and rebuilds the screen, except right after a flow handled
        // in onActivityResult or onRequestPermissionsResult, which that reload would otherwise
        // interrupt.
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            loadStartup();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only the two login layouts fade in, over 500 ms, on a launcher start; other content such
        // as the loading view appears at once.
        if (launchedFromLauncher) {
            View v = null;
            if (layoutResID == R.layout.activity_login_userpass) {
                v = findViewById(R.id.relativelayout_login_userpass);
            } else if (layoutResID == R.layout.activity_login_passcode) {
                v = findViewById(R.id.relativelayout_login_passcode);
            }

            if (v != null) {
                long duration = 500;
                v.setAlpha(0f);
                v.animate().setDuration(duration).alpha(1f).start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A partly typed passcode is discarded on leaving; resetSession(false) leaves tokens, the
        // stored passcode and account data in place.
        if (LoginModeHolder.getInstance().isPasscodeMode()) {
            resetPasscodeAndState();
        }
        resetSession(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only while advanced-options setup is not complete; once it is, every
        // result, including fragment ones, is ignored here.
        if (!AdvancedOptionsPrefs.getInstance(this).isSetupComplete()) {
            // Fragment-started requests carry a non-zero value in the upper 16 bits; for example a
            // code of 65680 shifts to 1, while 144 shifts to 0.
            int embeddedCode = requestCode >> 16;
            if (embeddedCode != 0) {
                // requests started from fragments are handled by the base class
                super.onActivityResult(requestCode, resultCode, data);
            } else if ((resultCode == RESULT_OK) && (requestCode == 128) && !LoginModeHolder.getInstance().needsPermissions()) {
                // Reached on RESULT_OK for request code 128 when the mode no longer needs
                // permissions; login continues directly and the next resume does not reload
                // startup.
                skipNextResume = true;
                routeAfterPermission();
            } else if (requestCode == REQUEST_APP_AUTH) {
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_OK) {
                    skipNextResume = true;
                    // The auth code from BarcodeUtils becomes the request target; the
                    // consumer-login POST is sent only when the credentials request reports
                    // online, and home is started right after the request call rather than from
                    // its lambda.
                    final String authCode = BarcodeUtils.getAuthCode(this).toString();
                    CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), authCode,
                            (cred, token, offline) -> handleConsumerLogin(authCode, cred, token, offline));
                    startActivity(IntentFactory.createLoggingInHomeIntent(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location is requested whatever the grant results are, and the flag stops the resume
        // after the permission dialog from restarting startup.
        LocationHelper.getInstance().requestLocation(this);
        skipNextResume = true;
    }

    private void hideBannerOnSmallScreen() {
        // Example: a display 320 pixels tall fails isTallScreen, so the banner is removed from
        // layout; 321 pixels keeps it.
        if (isTallScreen() == false) {
            ImageView banner = getBannerImageView();
            banner.setVisibility(View.GONE);
        }
    }

    private boolean isTallScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int h = metrics.heightPixels;
        // Compares raw pixel height, not density-independent units.
        return (h > 320);
    }

    /**
     * Passcode mode with a stored passcode logs in by passcode, passcode mode without one goes to
     * the password registration fetch, and any other mode uses the username token fetch.
     */
    private void routeAfterPermission() {
        if (LoginModeHolder.getInstance().isPasscodeMode()) {
            AdvancedOptionsPrefs prefs = AdvancedOptionsPrefs.getInstance(this);
            if (prefs.hasPasscodeSet()) {
                fetchPasscodeToken();
            } else {
                fetchPasswordToken();
            }
        } else {
            fetchUsernameToken();
        }
    }

    public void routeToLogin() {

        // Recomputed on each call, so back from Create lands on Setup or Enter depending on
        // whether a passcode is stored.
        LoginState initialState = getInitialLoginState();
        showLoginStep(initialState);
    }

    private LoginState getInitialLoginState() {

        if (!hasSavedUser()) {
            return LoginState.Setup;
        }

        return LoginState.Enter;
    }

    private boolean hasSavedUser() {

        // A stored passcode is the only test used for a saved user.
        AdvancedOptionsPrefs prefs = AdvancedOptionsPrefs.getInstance(this);
        return prefs.hasPasscodeSet();
    }

    public void startLoginFlow() {

        // A failed device check leaves the DeviceSecurityDialog over a retry screen with an empty
        // message, and no login path starts.
        if (!checkDeviceSecurity()) {
            showOfflineMessage("");
            return;
        }

        // Permission handling does not stop the flow: the login screen below is built either way,
        // and grant results arrive later in onRequestPermissionsResult.
        if (LoginModeHolder.getInstance().needsPermissions()) {
            if (PermissionHelper.hasPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)
                    && PermissionHelper.hasPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationHelper.getInstance().requestLocation(this);
            } else {
                PermissionHelper.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION});
            }
        }

        // Branch order sets precedence: the auth-login flag wins over the login mode, and a mode
        // that is neither passcode nor username-password falls back to the retry screen.
        if (FeatureFlags.getInstance().isEnabled(FeatureFlags.APP_AUTH_LOGIN)) {
            // Full reset before handing off to the auth activity, whose result returns under
            // REQUEST_APP_AUTH.
            resetSession(true);
            startActivityForResult(IntentFactory.createAppAuthLoginIntent(this), REQUEST_APP_AUTH);
        } else if (LoginModeHolder.getInstance().isPasscodeMode()) {
            AnalyticsTracker.getInstance().trackEvent("LoginPasscode");
            routeToLogin();
        } else if (LoginModeHolder.getInstance().isUsernamePasswordMode()) {
            AnalyticsTracker.getInstance().trackEvent("LoginUsernamePassword");
            showUsernamePasswordLogin();
        } else {
            showOfflineMessage("");
        }
    }

    private boolean checkDeviceSecurity() {
        // The dialog appears only when the skip flag is off and the checker reports the device
        // compromised; with the flag on, every device passes.
        if (!FeatureFlags.getInstance().isEnabled(FeatureFlags.SKIP_DEVICE_SECURITY_CHECK)
                && DeviceSecurityChecker.isCompromised(this)) {
            showDialogFragment(new DeviceSecurityDialog());
            return false;
        }
        return true;
    }

    private void showOfflineMessage(String message) {
        // Reuses the username-password layout as an error screen: credential fields and the save
        // switch are hidden, the message shown, and the primary button becomes a retry that reruns
        // loadStartup.
        resetSession(true);
        setContentView(R.layout.activity_login_userpass);
        View username = findViewById(R.id.textinputlayout_login_username);
        View password = findViewById(R.id.textinputlayout_login_password);
        ImageView banner = getBannerImageView();
        banner.setContentDescription(AccessibilityUtils.combine(FeatureFlags.getInstance().getString(FeatureFlags.BANNER_TITLE), FeatureFlags.getInstance().getString(FeatureFlags.BANNER_DETAIL)));

        Button button = findViewById(R.id.button_login_primarybutton);
        Switch saveUsername = findViewById(R.id.switch_login_saveusername);

        TextView messageView = findViewById(R.id.textview_login_offlinemessage);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        button.setText(R.string.login_primarybuttonretry);
        button.setOnClickListener(new StartupRetryClickListener());
        username.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        saveUsername.setVisibility(View.GONE);

        setupExternalLinkButton();
        setupPreLoginResources();
        setupPreLoginInfoButton();
        loadBannerImage();
    }

    private void showUsernamePasswordLogin() {
        // Full reset first, so nothing from an earlier session remains under the fresh
        // username-password screen.
        resetSession(true);
        setContentView(R.layout.activity_login_userpass);
        hideFingerprintViews();
        setupUserPassViews();
        EditText editTextUsername = findViewById(R.id.textinputedittext_login_username);
        EditText editTextPassword = findViewById(R.id.textinputedittext_login_password);
        // The primary button stays disabled until both fields have text; enableButtonWatcher
        // re-evaluates that on every change.
        editTextUsername.addTextChangedListener(enableButtonWatcher);
        editTextPassword.addTextChangedListener(enableButtonWatcher);

        Button button = findViewById(R.id.button_login_primarybutton);
        Switch saveUsername = findViewById(R.id.switch_login_saveusername);

        setupForgotButtons();
        setupNewUserButton();
        setupFingerprintViews();

        button.setText(R.string.login_primarybuttonlogin);
        button.setOnClickListener(new LoginClickListener());
        button.setEnabled(false);
        // The Enter key on the password field submits without the readiness check the disabled
        // button enforces.
        editTextPassword.setOnKeyListener(new LoginKeyListener());

        // With the save-username feature off, any saved name is wiped; with it on, the switch
        // shows the stored choice.
        if (getMobileBenefits().isSaveUsernameAllowed()) {
            boolean saveUsernameChecked = AdvancedOptionsPrefs.getInstance(this).isSaveUsernameChecked();
            saveUsername.setVisibility(View.VISIBLE);
            saveUsername.setOnClickListener(new TimeoutAlarmClickListener());
            setSaveUsernameChecked(saveUsernameChecked);
            // Attached before the saved name is filled in, so the prefill itself enables the
            // switch.
            editTextUsername.addTextChangedListener(saveUsernameWatcher);
            if (saveUsernameChecked) {
                // A remembered name is prefilled and focus moves to the password field.
                editTextUsername.setText(AdvancedOptionsPrefs.getInstance(this).getSavedUsername());
                editTextPassword.requestFocus();
            }
        } else {
            AdvancedOptionsPrefs.getInstance(this).clearSavedUsername();
        }

        // Added last so the prefill above neither schedules nor cancels a timeout.
        addCredentialWatcher(timeoutWatcher);

        setupExternalLinkButton();
        setupPreLoginResources();
        setupPreLoginInfoButton();
        loadBannerImage();
    }


    private void showLoginStep(LoginState newState) {
        // State is set first because setupFingerprintViews and the passcode watcher read it while
        // the screen is built.
        setLoginState(newState);

        // Passcode creation and confirmation run under an internal timer; Setup and Enter instead
        // start with a full session reset.
        if ((LoginState.Create == newState) || (LoginState.Reenter == newState)) {
            startSetInternalTimer(TIMER_TAG, "initializeTicketPinView");

        } else if ((LoginState.Setup == newState) || (LoginState.Enter == newState)) {
            resetSession(true);
        }

        // Setup uses the username-password layout with verify listeners, so submitting leads to
        // registration and then Create, not straight to home.
        if (LoginState.Setup == newState) {
            setContentView(R.layout.activity_login_userpass);
            hideFingerprintViews();
            setupUserPassViews();
            EditText editTextUsername = findViewById(R.id.textinputedittext_login_username);
            EditText editTextPassword = findViewById(R.id.textinputedittext_login_password);
            ImageView banner = findViewById(R.id.imageview_all_partnerbanner);
            banner.setContentDescription(AccessibilityUtils.combine(FeatureFlags.getInstance().getString(FeatureFlags.BANNER_TITLE), FeatureFlags.getInstance().getString(FeatureFlags.BANNER_DETAIL)));

            setupForgotButtons();
            setupNewUserButton();
            setupFingerprintViews();

            Button button = findViewById(R.id.button_login_primarybutton);
            button.setOnClickListener(new VerifyClickListener());
            editTextPassword.setOnKeyListener(new VerifyKeyListener());
            editTextUsername.addTextChangedListener(enableButtonWatcher);
            editTextPassword.addTextChangedListener(enableButtonWatcher);

            // Clears the mismatch for the next Create step; the fields are emptied before
            // timeoutWatcher is attached, so clearing them does not touch the timeout.
            setReenterMismatch(false);
            clearInputFields();
            addCredentialWatcher(timeoutWatcher);

            setupExternalLinkButton();
            setupPreLoginResources();
            setupPreLoginInfoButton();
            loadBannerImage();
        } else if ((LoginState.Create == newState) || (LoginState.Reenter == newState) || (LoginState.Enter == newState)) {
            setContentView(R.layout.activity_login_passcode);
            hideFingerprintViews();
            setupPasscodeViews();
            // Short displays drop the banner from the passcode layout.
            hideBannerOnSmallScreen();
            setupFingerprintViews();

            ImageView banner = getBannerImageView();
            banner.setContentDescription(AccessibilityUtils.combine(
                    FeatureFlags.getInstance().getString(FeatureFlags.BANNER_TITLE),
                    FeatureFlags.getInstance().getString(FeatureFlags.BANNER_DETAIL)));

            showPasscodeInstructions(newState);
            Button button;

            // Reenter keeps createdPasscode, which the confirmation is compared against; Enter and
            // Create start from empty values.
            if ((LoginState.Enter == newState) || (LoginState.Create == newState)) {
                resetPasscodeAndState();
            }

            // Also attaches passcodeWatcher to the field of the layout just inflated, which typing
            // on this screen depends on.
            resetPasscodeField();

            // When focus or the soft keyboard cannot be obtained now, a FocusPasscodeRunnable for
            // the field is posted 100 ms later on this thread's handler.
            if (!focusPasscodeInput()) {
                EditText passcodeEditText = findViewById(R.id.edittext_login_passcode);
                FocusPasscodeRunnable r = new FocusPasscodeRunnable(this, passcodeEditText);
                new Handler().postDelayed(r, 100);
            }

            TextView reenterMismatchText = findViewById(R.id.textview_login_reenteredpasscodemismatch);
            // Mismatch text shows only when returning to Create after a failed confirmation.
            reenterMismatchText.setVisibility(reenterMismatch ? View.VISIBLE : View.GONE);

            button = findViewById(R.id.button_login_resetpasscode);
            // The reset-passcode button appears only in Enter and opens ForgotPasscodeDialog.
            button.setVisibility((newState != LoginState.Enter) ? View.GONE : View.VISIBLE);
            button.setOnClickListener(this::showResetDialog);

            LinearLayout layout = findViewById(R.id.linearlayout_login_passcodesquares);
            // Tapping the cell row refocuses the passcode field and asks for the keyboard.
            layout.setOnClickListener(this::onPasscodeSquaresClicked);

            setupExternalLinkButton();
            setupPreLoginResources();
            setupPreLoginInfoButton();
            loadBannerImage();
        }
    }

    private void loadStartup() {
        // A blank view replaces the previous screen while the startup request runs, so an old
        // login form cannot be used meanwhile.
        View myView = new View(this);
        setContentView(myView);
        // Built from the stored startup id; the request result goes to handleStartupResult.
        Uri startupUri = BarcodeUtils.buildStartupUri(this, AdvancedOptionsPrefs.getInstance(this).getStartupId());
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), startupUri.toString(),
                (credentials, token, offline) -> handleStartupResult(startupUri, token, offline));
    }

    private void handleStartupResult(Uri startupUri, String token, boolean offline) {

        if (offline) {
            showOfflineMessage(getString(R.string.login_offlinemessage));
        } else {
            // This activity is the callback, so the response arrives in onCallback.
            WebServiceClient.get(startupUri.toString(), StartupBundle.class, false, this, token, null);
        }
    }

    @Override
    public void onCallback(WebServiceResult<StartupBundle> result) {
        // Only a result with data counts as success: the bundle is kept in StartupBundleStore for
        // the setup methods and saved to StartupCache before the login flow starts.
        if ((result != null) && (result.data != null)) {
            StartupBundle startupBundle = result.data;
            StartupBundleStore.setStartupBundle(startupBundle);
            StartupCache.save(this, result.data);
            startLoginFlow();
            // Cleared after startLoginFlow, so only the first screen built from this startup gets
            // the fade-in and automatic fingerprint prompt.
            launchedFromLauncher = false;
            return;
        }
        String message;
        // A non-empty server message is preferred; a null result, missing loginResult or empty
        // message falls back to the generic offline text.
        if ((result != null) && (result.loginResult != null) && !TextUtils.isEmpty(result.loginResult.getMessage())) {
            message = result.loginResult.getMessage();
        } else {
            message = getString(R.string.login_offlinemessage);
        }
        showOfflineMessage(message);
    }

    /*
     * util
     */

    private LoginState getLoginState() {
        return loginState;
    }

    private void setLoginState(LoginState state) {
        loginState = state;
    }

    /**
     * Lazily replaces null with an empty string so callers can use length and equals directly;
     * clearPasscodeState sets it back to null.
     */
    private String getCreatedPasscode() {
        if (createdPasscode == null) {
            setCreatedPasscode("");

        }
        return createdPasscode;
    }

    private void setCreatedPasscode(String passcode) {
        createdPasscode = passcode;
    }

    private void clearPasscodeState() {
        setCreatedPasscode(null);
    }

    private String getReenteredPasscode() {
        if (reenteredPasscode == null) {
            setReenteredPasscode("");

        }
        return reenteredPasscode;
    }

    private void setReenteredPasscode(String passcode) {
        reenteredPasscode = passcode;
    }

    private void clearReenteredPasscode() {
        setReenteredPasscode(null);
    }

    private void resetPasscodeAndState() {
        clearPasscodeState();
        clearReenteredPasscode();
    }

    /**
     * Counts characters only: "0042" passes, "123" does not.
     */
    private boolean isFourDigits(String s) {
        return (4 == s.length());
    }

    private boolean isPasscodeComplete() {
        return isFourDigits(getCreatedPasscode());
    }

    private boolean isReenterComplete() {
        return isFourDigits(getReenteredPasscode());
    }

    /**
     * Both getters turn null into an empty string, so two untouched values compare equal.
     */
    private boolean isPasscodeMatching() {
        String p1 = getCreatedPasscode();
        String p2 = getReenteredPasscode();
        return p1.equals(p2);
    }

    /**
     * Cells from One through the given one, in order; null gives an empty list. Example: Two gives
     * [One, Two].
     */
    private List<PasscodeSquare> squaresUpTo(PasscodeSquare square) {
        List<PasscodeSquare> list = new ArrayList<>();
        if (square != null) {
            for (PasscodeSquare s : PasscodeSquare.values()) {
                if (s.ordinal() > square.ordinal()) {
                    break;
                }
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Cells after the given one; null gives all four. Example: Two gives [Three, Four], so
     * together with squaresUpTo every cell lands in exactly one list.
     */
    private List<PasscodeSquare> squaresFrom(PasscodeSquare square) {
        List<PasscodeSquare> list = new ArrayList<>();
        for (PasscodeSquare s : PasscodeSquare.values()) {
            if ((square == null) || (s.ordinal() > square.ordinal())) {
                list.add(s);
            }
        }
        return list;
    }

    private void setupExternalLinkButton() {

        Button externalLinkButton = findViewById(R.id.button_login_externallink);
        ExternalLinkBundle externalLinkBundle = StartupBundleStore.getExternalLinkBundle();
        // The bundle's own validity check decides; an invalid or absent bundle hides the button.
        if (!ExternalLinkBundle.IsExternalLinkBundleValid(externalLinkBundle)) {
            externalLinkButton.setVisibility(View.GONE);
            return;
        } else {
            externalLinkButton.setVisibility(View.VISIBLE);
            externalLinkButton.setOnClickListener((v) -> openExternalLink(externalLinkBundle, v));
            externalLinkButton.setText(externalLinkBundle.label);
        }
    }

    private void openExternalLink(ExternalLinkBundle externalLinkBundle, View v) {
        showExternalLinkBundle(externalLinkBundle);
    }

    private void openNewUser(View v) {
        // Opens NewUserActivity with an empty Screen; the portal URL from NewUserBundle only
        // decides whether the button is shown.
        startActivity(IntentFactory.createScreenObjectIntent(v.getContext(), new Screen(), NewUserActivity.class));
    }

    private void openLoginAssistance(View v) {
        startActivity(IntentFactory.createScreenObjectIntent(v.getContext(), new Screen(), LoginAssistanceActivity.class));
    }

    /**
     * storeCredentials runs inside verifyLoginCredentials before clearInputFields, so typed values
     * are captured before the fields are emptied; the timer then starts for the verification.
     */
    private void verifyUsernameAndPassword() {
        verifyLoginCredentials();
        clearInputFields();
        startSetInternalTimer(TIMER_TAG, "verifyUsernameAndPasswordAndInitializeViews");
    }

    private void verifyLoginCredentials() {
        storeCredentials();

        // handleIdpTokenSuccess dismisses this dialog when registration succeeds.
        showDialogFragment(ProgressDialogFragment.newInstance(getString(R.string.login_dialogmessageverifyinglogin)));
        fetchPasswordToken();
    }

    private boolean isUsernameEmpty() {
        return TextUtils.isEmpty(((TextInputEditText) findViewById(R.id.textinputedittext_login_username)).getText());
    }

    private boolean isPasswordEmpty() {
        return TextUtils.isEmpty(((TextInputEditText) findViewById(R.id.textinputedittext_login_password)).getText());
    }

    /**
     * True when the stored username equals the field text.
     */
    private boolean isUsernameUnchanged() {
        return AdvancedOptionsPrefs.getInstance(this).getSavedUsername().equals(((TextInputEditText) findViewById(R.id.textinputedittext_login_username)).getText().toString());
    }

    private boolean isLoginReady() {
        return !isUsernameEmpty() && !isPasswordEmpty();
    }

    /**
     * True when a password is typed or the username differs from the saved one, meaning there is
     * input beyond the remembered name.
     */
    private boolean hasIncompleteCredentials() {
        return !isPasswordEmpty() || !isUsernameUnchanged();
    }

    /**
     * True when either field holds any text.
     */
    private boolean hasMissingCredentials() {
        return !isUsernameEmpty() || !isPasswordEmpty();
    }

    /**
     * With save-username on, a prefilled name alone does not count; otherwise any text counts.
     * Example: saved name unchanged and password empty gives false.
     */
    private boolean hasInvalidInput() {
        AdvancedOptionsPrefs prefs = AdvancedOptionsPrefs.getInstance(this);
        return prefs.isSaveUsernameChecked() ? hasIncompleteCredentials() : hasMissingCredentials();
    }

    /**
     * true maps to Set and false to Cancel.
     */
    private AlarmScheduler.TimerType getDialogResult(boolean ok) {
        return ok ? AlarmScheduler.TimerType.Set : AlarmScheduler.TimerType.Cancel;
    }

    /**
     * The timeout is set while there is typed input and cancelled when the form is back to its
     * resting content.
     */
    private AlarmScheduler.TimerType getPasswordSaveChoice() {
        return getDialogResult(hasInvalidInput());
    }

    /**
     * Reads both fields as typed and passes them to TokenManager; every caller runs this before
     * clearing either field.
     */
    private void storeCredentials() {
        String username = ((TextInputEditText) findViewById(R.id.textinputedittext_login_username)).getText().toString();
        String password = ((TextInputEditText) findViewById(R.id.textinputedittext_login_password)).getText().toString();
        TokenManager.getInstance().saveCredentials(username, password);
    }

    /**
     * Stops both timers and turns alarms off in prefs; every resetSession begins here.
     */
    private void cancelAlarms() {
        cancelExternalTimeout(TIMER_TAG, "cancelAllAlarms");
        cancelInternalTimeout(TIMER_TAG, "cancelAllAlarms");
        AdvancedOptionsPrefs prefs = AdvancedOptionsPrefs.getInstance(this);
        prefs.setAlarmsEnabled(false);
    }

    /*
     * views
     */
    private ImageView getBannerImageView() {
        return findViewById(R.id.imageview_all_partnerbanner);
    }

    private void loadBannerImage() {
        ImageView bannerView = getBannerImageView();
        // Loaded with the application context rather than this activity.
        ImageLoaders.instance.loadPartnerBanner(MobileBenefits.getAppContext(), bannerView);
    }

    private TextView getInstructionsView() {
        return findViewById(R.id.textview_login_passcodeinstructions);
    }

    private int getSquareViewId(PasscodeSquare square) {
        switch (square) {
            case One:
                return R.id.cardview_login_passcodesquare1;

            case Two:
                return R.id.cardview_login_passcodesquare2;

            case Three:
                return R.id.cardview_login_passcodesquare3;

            case Four:
                return R.id.cardview_login_passcodesquare4;

            default:
                throw new IllegalArgumentException();
        }
    }

    private int getInstructionResource(LoginState state) {
        switch (state) {
            case Create:
                return R.string.login_passcodeinstructionscreate;

            case Reenter:
                return R.string.login_passcodeinstructionsreenter;

            default:
                return R.string.login_passcodeinstructionsenter;
        }
    }

    /**
     * Maps typed length to the last filled cell: null or empty gives null, one to four give One to
     * Four, and a longer string throws IllegalArgumentException. Example: "12" gives Two.
     */
    private PasscodeSquare squareForLength(String s) {
        int length = TextUtils.isEmpty(s) ? 0 : s.length();
        PasscodeSquare square;
        switch (length) {
            case 0:
                square = null;
                break;

            case 1:
                square = PasscodeSquare.One;
                break;

            case 2:
                square = PasscodeSquare.Two;
                break;

            case 3:
                square = PasscodeSquare.Three;
                break;

            case 4:
                square = PasscodeSquare.Four;
                break;

            default:
                throw new IllegalArgumentException();
        }
        return square;
    }

    private PasscodeSquare getCurrentSquare() {
        return squareForLength(getCreatedPasscode());
    }

    private PasscodeSquare getReenterSquare() {
        return squareForLength(getReenteredPasscode());
    }

    private void updateSquaresFromPasscode() {
        PasscodeSquare square = getCurrentSquare();
        updatePasscodeSquares(square);
    }

    private void updateReenterSquares() {
        PasscodeSquare square = getReenterSquare();
        updatePasscodeSquares(square);
    }

    /**
     * Fills the cells up to the given one and clears the rest; null clears all four. Example:
     * Three fills One to Three and clears Four.
     */
    private void updatePasscodeSquares(PasscodeSquare square) {

        setSquaresVisible(squaresUpTo(square), true);
        setSquaresVisible(squaresFrom(square), false);
    }

    private void setSquaresVisible(List<PasscodeSquare> squares, Boolean visible) {
        if (squares != null) {
            for (PasscodeSquare square : squares) {
                int resId = getSquareViewId(square);
                MaterialCardView cardView = findViewById(resId);
                TextInputStyler.setCardVisible(cardView, visible);
            }
        }
    }

    private void resetPasscodeField() {
        EditText editText = findViewById(R.id.edittext_login_passcode);
        // Detaching passcodeWatcher around setText keeps the clear from reaching
        // onPasscodeChanged, which would restart the timer and redraw the cells; it is attached
        // again afterwards.
        editText.removeTextChangedListener(passcodeWatcher);
        editText.setText("");
        editText.addTextChangedListener(passcodeWatcher);
    }

    void clearInputFields() {
        EditText username = findViewById(R.id.textinputedittext_login_username);
        EditText password = findViewById(R.id.textinputedittext_login_password);
        Button button = findViewById(R.id.button_login_primarybutton);
        // The button is disabled first; each setText below also fires whatever watchers are
        // attached, and focus returns to the username field.
        button.setEnabled(false);

        password.setText("");
        username.setText("");
        username.requestFocus();
    }

    /**
     * Saves the switch state with the current username only when the feature is allowed; it reads
     * views, so it must run while the login form is on screen.
     */
    private void saveUsernameIfChecked() {
        if (getMobileBenefits().isSaveUsernameAllowed()) {
            EditText editText = findViewById(R.id.textinputedittext_login_username);
            String username = editText.getText().toString();
            Switch switchView = findViewById(R.id.switch_login_saveusername);
            AdvancedOptionsPrefs prefs = AdvancedOptionsPrefs.getInstance(this);
            prefs.saveUsername(switchView.isChecked(), username);
        }
    }

    private void setSaveUsernameEnabled(boolean enabled) {
        Switch switchView = findViewById(R.id.switch_login_saveusername);
        switchView.setEnabled(enabled);
    }

    private void setSaveUsernameChecked(boolean checked) {
        Switch switchView = findViewById(R.id.switch_login_saveusername);
        switchView.setChecked(checked);
    }

    private void showPasscodeInstructions(LoginState state) {
        TextView instructionsView = getInstructionsView();
        if (instructionsView != null) {
            instructionsView.setText(getInstructionResource(state));
        }
    }

    private boolean focusPasscodeInput() {
        EditText instructionsView = findViewById(R.id.edittext_login_passcode);
        InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // Short-circuits: the active-input check and keyboard request run only after focus
        // succeeds, and true means all three succeeded.
        return instructionsView.requestFocus() && manager.isActive(instructionsView) && manager.showSoftInput(instructionsView, InputMethodManager.SHOW_IMPLICIT);
    }

    /*
     * event listeners
     */

    @SuppressWarnings("unused")
    private void onPasscodeSquaresClicked(View v) {
        focusPasscodeInput();
    }

    private void setupPasscodeViews() {
        View contentView = findViewById(R.id.relativelayout_login_passcode);
        TextInputStyler.styleContainer(contentView);
        TextView description = findViewById(R.id.textview_login_passcodeinstructions);
        TextInputStyler.styleLabel(description);
        MaterialCardView passcodeSquare = findViewById(R.id.cardview_login_passcodesquare1);
        TextInputStyler.styleSquare(passcodeSquare);
        passcodeSquare = findViewById(R.id.cardview_login_passcodesquare2);
        TextInputStyler.styleSquare(passcodeSquare);
        passcodeSquare = findViewById(R.id.cardview_login_passcodesquare3);
        TextInputStyler.styleSquare(passcodeSquare);
        passcodeSquare = findViewById(R.id.cardview_login_passcodesquare4);
        TextInputStyler.styleSquare(passcodeSquare);
        TextView errorMessage = findViewById(R.id.textview_login_reenteredpasscodemismatch);
        TextInputStyler.styleLabel(errorMessage);
        MaterialButton resetButton = findViewById(R.id.button_login_resetpasscode);
        TextInputStyler.styleButton(resetButton);
    }

    /*
     * events
     */
    private void showResetDialog(View v) {
        showDialogFragment(new ForgotPasscodeDialog());
    }

    /**
     * Each change calls startSetInternalTimer, then routes by state. In Enter the fourth digit
     * submits and the digits are dropped; in Create it moves to Reenter; in Reenter the fourth
     * digit verifies on a match or returns to Create with the mismatch text, and the confirmation
     * is cleared either way.
     */
    private void onPasscodeChanged(String s) {
        startSetInternalTimer(TIMER_TAG, "passcodeChanged");
        if (LoginState.Enter == getLoginState()) {
            setCreatedPasscode(s);
            updateSquaresFromPasscode();
            if (isPasscodeComplete()) {
                // submitPasscode reads createdPasscode, so it must run before clearPasscodeState.
                submitPasscode();
                clearPasscodeState();
            }
        } else if (LoginState.Create == getLoginState()) {
            setCreatedPasscode(s);
            updateSquaresFromPasscode();
            if (isPasscodeComplete()) {
                // createdPasscode is kept across this step for the comparison.
                showLoginStep(LoginState.Reenter);
            }
        } else if (LoginState.Reenter == getLoginState()) {
            setReenteredPasscode(s);
            updateReenterSquares();
            if (isReenterComplete()) {

                if (isPasscodeMatching()) {
                    setReenterMismatch(false);
                    verifyReenteredPasscode();
                } else {
                    setReenterMismatch(true);
                    showLoginStep(LoginState.Create);
                }
                clearReenteredPasscode();
            }
        }
    }

    private void submitPasscode() {
        // Hands the passcode to TokenManager, swaps in the loading view and starts the passcode
        // login fetch.
        TokenManager.getInstance().savePasscode(getCreatedPasscode());
        showLoadingView();
        fetchPasscodeToken();
    }

    private void submitUsernamePassword() {
        // Credentials are captured before the password field is cleared below.
        storeCredentials();

        // clear password field
        EditText pwd = findViewById(R.id.textinputedittext_login_password);
        pwd.setText("");

        startSetInternalTimer(TIMER_TAG, "loginUsernamePassword");

        // Runs before showLoadingView, which replaces the content and with it the username field
        // and switch read here.
        saveUsernameIfChecked();

        showLoadingView();

        fetchUsernameToken();
    }

    private void verifyReenteredPasscode() {
        // Read now and carried into the lambda, because the caller clears the confirmation and
        // later steps may reset passcode state before the request returns.
        String password = getCreatedPasscode();

        // The request target comes from the stored key; ByteArrayHandler receives the response.
        String encryptedKeySavedKey = BarcodeUtils.getEncryptedKey(this, AdvancedOptionsPrefs.getInstance(this).getSavedKey()).toString();
        ByteArrayHandler<byte[], LoginActivity> handler = new ByteArrayHandler<>(this);
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), encryptedKeySavedKey,
                (credentials, token, offline) -> fetchByteData(encryptedKeySavedKey, handler, password, token, offline));
    }

    /*
     * callbacks
     */

    private static void runCallback(LoginFlow.IdpFingerprintCallback callback) {
        // Static adapter passed as the IdpFingerprintTask completion; it only runs the callback it
        // is given.
        callback.run();
    }

    /*
     * listeners
     */

    private class StartupRetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loadStartup();
        }
    }

    class TimeoutAlarmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setTimeoutAlarm(TIMER_TAG, "OnClickListenerSetTimeoutAlarm.onClick");
        }
    }

    private void setTimeoutAlarm(String tag, String name) {
        // Recomputes Set or Cancel from the current form content on each call.
        AlarmScheduler.TimerType ok = getPasswordSaveChoice();
        scheduleInternalTimeout(tag, name, ok);
    }

    /**
     * Attached to both credential fields on the username-password and Setup screens.
     */
    private final TextWatcher enableButtonWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updatePrimaryButtonEnabled();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void updatePrimaryButtonEnabled() {
        boolean enabled = isLoginReady();
        findViewById(R.id.button_login_primarybutton).setEnabled(enabled);
    }

    private final TextWatcher saveUsernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // An empty username disables and unchecks the save switch, so an empty name cannot be
            // saved.
            boolean empty = isUsernameEmpty();
            setSaveUsernameEnabled(!empty);
            if (empty) {
                setSaveUsernameChecked(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private final TextWatcher timeoutWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any keystroke in either credential field reschedules or cancels the timeout.
            setTimeoutAlarm(TIMER_TAG, "TextWatcherSetTimeoutAlarm.onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private final TextWatcher passcodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Passes the whole current text, not only the change, so the passcode state mirrors
            // the field.
            onPasscodeChanged(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void addCredentialWatcher(TextWatcher watcher) {
        TextInputEditText usernameEditText = findViewById(R.id.textinputedittext_login_username);
        TextInputEditText passwordEditText = findViewById(R.id.textinputedittext_login_password);
        usernameEditText.addTextChangedListener(watcher);
        passwordEditText.addTextChangedListener(watcher);
    }

    private class VerifyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            verifyUsernameAndPassword();
        }
    }

    private class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            submitUsernamePassword();
        }
    }


    private class VerifyKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Submits only on key-up and only when both fields have text; returning false lets the
            // field still handle the key.
            if (isLoginReady() && (KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                verifyUsernameAndPassword();
            }
            return false;
        }
    }


    private class LoginKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // No readiness check here, unlike VerifyKeyListener.
            if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                submitUsernamePassword();
            }
            return false;
        }
    }

    private static void handleConsumerLogin(String authCode, Credentials credentials, String token, boolean isOffline) {

        // Nothing is sent when the credentials request reports offline.
        if (!isOffline) {
            WebServiceClient.post(authCode, null, ConsumerLoginResult.class, false, false, null, token, credentials);
        }
    }

    /*
     * callbacks
     */
    private class ConsumerLoginHandler<T, A extends LoginActivity> extends RequestCallback<T, A> {
        ConsumerLoginHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {

            // Success moves the Setup flow on to passcode creation.
            activity.handleIdpTokenSuccess(result);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            // Runs on the outer instance with the passed activity, which fetchRegistration
            // supplies as this same activity.
            LoginActivity.this.handleLoginFailure(result, activity);
        }
    }

    /**
     * Saves the login result and idp token, dismisses the dialog from verifyLoginCredentials, then
     * shows Create; fetchByteData later sends TokenManager.getIdpToken() with the new passcode.
     */
    void handleIdpTokenSuccess(WebServiceResult<?> result) {

        // Store the login result
        LoginResultStore store = LoginResultStore.getInstance();
        store.store(result.loginResult);

        // dismiss the loading animation
        dismissDialog();

        // Save the idp token
        TokenManager.getInstance().saveIdpToken(result.loginResult.idpToken);

        // Show create passcode view
        showLoginStep(LoginState.Create);
    }

    /**
     * Clears both credential fields, then shows a server screen or an error dialog for the result.
     */
    public void handleLoginFailure(WebServiceResult<?> result, LoginActivity activity) {
        activity.clearInputFields();
        activity.showLoginFailure(result);
    }

    void showRequestError(WebServiceResult<?> result) {
        // Reads result.loginResult; offline paths pass a result built with markError.
        showServiceError(result, result.loginResult.getMessage());
    }

    private void showServiceError(WebServiceResult<?> result, String message) {
        // Nothing is shown once the activity is finishing.
        if (!isFinishing()) {
            ServiceErrorDialog dialog = new ServiceErrorDialog();
            dialog.setMessageAndStatus(message, result.loginResult.getStatus());
            showDialogFragment(dialog);
        }
    }

    void showLoginFailure(WebServiceResult<?> result) {
        handleScreenOrShowError(result, result.loginResult.getMessage());
    }

    /*
     * callbacks
     */
    private class IdpTokenHandler<T, A extends LoginActivity> extends RequestCallback<T, A> {
        IdpTokenHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {
            // Casts data to AccessTokenResult; the token is stored before the home screen starts.
            AccessTokenResult accessTokenResult = (AccessTokenResult) result.data;

            TokenManager.getInstance().saveAccessToken(LoginActivity.this, accessTokenResult.getToken());
            activity.startActivity(IntentFactory.createLoggingInHomeIntent(activity));
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            // Exceptions thrown while building the error dialog are printed instead of leaving the
            // callback.
            try {
                activity.showRequestError(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showLoadingView() {
        // Replaces the whole content view; the login form is gone until a show method inflates a
        // login layout again.
        View loading = getLayoutInflater().inflate(R.layout.fragment_loading, null);
        LoadingViewType loadingViewType = LoadingViewType.LoggingIn;
        String message = LoadingMessages.formatLoadingMessage(this, loadingViewType);
        TextView label = loading.findViewById(R.id.textview_loading_label);
        label.setText(message);

        setContentView(loading);

        ProgressBar horizontalBar = loading.findViewById(R.id.progressbar_loading_horizontal);
        ProgressBar normalBar = loading.findViewById(R.id.progressbar_loading_normal);

        // A horizontal bar for submitting states, the normal spinner otherwise.
        if (LoadingMessages.isSubmittingState(loadingViewType)) {

            normalBar.setVisibility(View.GONE);
            horizontalBar.setVisibility(View.VISIBLE);
        } else {
            normalBar.setVisibility(View.VISIBLE);
            horizontalBar.setVisibility(View.GONE);
        }
    }

    /*
     * fetches
     */
    private void fetchUsernameToken() {
        // Username-password login target; the reply reaches LoginResultHandler through
        // fetchPasscodeLoginRetry.
        String encodedId = BarcodeUtils.getCredentialId(this).toString();
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), encodedId,
                (credentials, token, offline) -> fetchPasscodeLoginRetry(encodedId, token, offline));
    }

    /**
     * Used by Setup and by passcode mode without a stored passcode; the reply reaches
     * ConsumerLoginHandler, which leads to Create.
     */
    private void fetchPasswordToken() {
        String id = BarcodeUtils.getCredentialId(this).toString();
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), id,
                (credentials, token, offline) -> fetchRegistration(id, token, offline));
    }

    private void fetchRegistration(String id, String token, boolean offline) {

        if (offline) {
            // Offline is reported as a login failure, which also clears the credential fields.
            handleLoginFailure(new WebServiceResult<>().markError(), this);
        } else {
            WebServiceClient.getAuthorized(id, ConsumerLoginResult.class, true, new ConsumerLoginHandler<>(this), token, TokenManager.getInstance().getAuthHeader(this, id));
        }
    }

    /**
     * Final step of the password and passcode logins: fetches an AccessTokenResult, which
     * IdpTokenHandler stores before opening home.
     */
    private void loginWithPasscodeToken() {
        showLoadingView();

        String encodedId = BarcodeUtils.getLoginUri(this).toString();

        IdpTokenHandler<AccessTokenResult, LoginActivity> handler = new IdpTokenHandler<>(this);
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), encodedId,
                (credentials, token, offline) -> fetchIdpToken(encodedId, handler, token, offline));
    }

    /**
     * Stores the consumer result and idp token, then requests the access token.
     */
    private void onLoginSuccess(String idpToken, ConsumerLoginResult result) {

        LoginResultStore store = LoginResultStore.getInstance();
        store.store(result);

        // Save the idp token
        TokenManager.getInstance().saveIdpToken(idpToken);

        loginWithPasscodeToken();
    }

    /*
     * callbacks
     */
    void handleByteDataSuccess(WebServiceResult<?> result) {
        // Bytes from the confirmation request are saved as fingerprint bytes before the
        // access-token login.
        byte[] bytes = (byte[]) result.data;

        AdvancedOptionsPrefs prefs = AdvancedOptionsPrefs.getInstance(this);
        prefs.saveFingerprintBytes(bytes);

        loginWithPasscodeToken();
    }

    private class ByteArrayHandler<T extends Serializable, A extends LoginActivity> extends RequestCallback<T, A> {
        ByteArrayHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {
            activity.handleByteDataSuccess(result);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            activity.showRequestError(result);
        }
    }

    private class LoginResultHandler<T, A extends LoginActivity> extends RequestCallback<T, A> {
        LoginResultHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {
            activity.handleConsumerLoginSuccess(result);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            activity.showLoginFailure(result);
        }
    }

    void handleConsumerLoginSuccess(WebServiceResult<?> result) {

        // Login continues first, so the IdpFingerprintTask below runs alongside the access-token
        // request.
        onLoginSuccess(result.loginResult.idpToken, result.loginResult);

        // Store the idp fingerprint token when present
        if (result.loginResult.idpFingerprintToken != null) {
            LoginFlow.IdpFingerprintParams params = new LoginFlow.IdpFingerprintParams();
            params.activity = this;
            params.token = result.loginResult.idpFingerprintToken;
            final LoginFlow.IdpFingerprintTask task = new LoginFlow.IdpFingerprintTask(params, LoginActivity::runCallback);
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class FingerprintLoginHandler<T, A extends LoginActivity> extends RequestCallback<T, A> {
        FingerprintLoginHandler(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {
            activity.handleConsumerLoginSuccess(result);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            String message = result.loginResult.getMessage();

            // For these three statuses the stored fingerprint token is removed and the revoke
            // message replaces the server message.
            if ("MobileIdpFingerprintTokenNotFound".equals(result.loginResult.getStatus()) ||
                    "MobileIdpFingerprintTokenRevoked".equals(result.loginResult.getStatus()) ||
                    "InvalidToken".equals(result.loginResult.getStatus())) {
                message = LoginActivity.this.getString(R.string.login_revokeanddeleteidpfingerprinttokenmessage);
                FingerprintPrefs.getInstance().clearFingerprintToken(LoginActivity.this);
            }

            LoginActivity.this.handleScreenOrShowError(result, message);
        }
    }

    private void fetchLoginResult(String encodedId, String token, boolean offline) {

        // Offline produces an error dialog through showRequestError.
        if (offline) {
            showRequestError(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.getAuthorized(encodedId, ConsumerLoginResult.class, true, new FingerprintLoginHandler<>(LoginActivity.this), token, TokenManager.getInstance().getAuthHeader(LoginActivity.this, encodedId));
        }
    }

    /*
     * callbacks
     */
    void handleScreenOrShowError(WebServiceResult<?> result, String message) {
        if (!isFinishing()) {

            // Auth info from the result goes to ScreenSession first; if ScreenSession then holds a
            // screen, it is opened for result with the session's request code instead of an error.
            ScreenSession.getInstance().setAuthInfo(result.loginResult.authInfoBundle);
            Screen screen = ScreenSession.getInstance().getScreen();

            if (screen != null) {
                dismissDialog();
                startActivityForResult(IntentFactory.createScreenObjectIntent(this, screen, ScreenActivity.class), ScreenSession.getInstance().getRequestCode());
            } else {
                showServiceError(result, message);
            }
        }
    }

    /**
     * Only styles the fingerprint, external-link, pre-login resource and info controls; their
     * visibility is set elsewhere.
     */
    private void hideFingerprintViews() {
        MaterialButton button = findViewById(R.id.button_login_enablefingerprintlogin);
        TextInputStyler.styleButton(button);
        TextView fingerprintview5 = findViewById(R.id.textview_login_logintoenablefingerprint);
        TextInputStyler.styleLabel(fingerprintview5);
        button = findViewById(R.id.button_login_loginwithfingerprint);
        TextInputStyler.styleButton(button);
        button = findViewById(R.id.button_login_externallink);
        TextInputStyler.styleButton(button);
        button = findViewById(R.id.button_login_preloginresources);
        TextInputStyler.styleButton(button);
        button = findViewById(R.id.button_login_prelogininfo);
        TextInputStyler.styleTertiaryButton(button);
    }

    private void setupFingerprintViews() {
        View fingerprintView = findViewById(R.id.linearlayout_login_fingerprintad);
        Button fingerprintButton = findViewById(R.id.button_login_enablefingerprintlogin);
        TextView fingerprintView5 = findViewById(R.id.textview_login_logintoenablefingerprint);
        Button fingerprintLogin = findViewById(R.id.button_login_loginwithfingerprint);

        // Both fingerprint views start hidden; Create and Reenter return here with them hidden and
        // no listeners attached.
        fingerprintView.setVisibility(View.GONE);
        fingerprintLogin.setVisibility(View.GONE);

        if (LoginState.Create == getLoginState() || LoginState.Reenter == getLoginState()) {
            return;
        }

        class FingerprintButtonListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                Cipher cipher = LoginFlow.createCipher();
                // A null cipher is handled like a failed fingerprint login: the stored token is
                // cleared and the login flow restarts.
                if (cipher == null) {
                    onFingerprintFailed();
                } else {
                    FingerprintAuthDialog dialog = new FingerprintAuthDialog();
                    dialog.setListenerAndCipher(new FingerprintAuthDialog.CipherCallback() {
                        @Override
                        public void onSuccess(Cipher cipher) {
                            LoginFlow.FingerprintLoginParams params = new LoginFlow.FingerprintLoginParams();
                            params.activity = LoginActivity.this;
                            params.cipher = cipher;

                            LoginFlow.FingerprintLoginTask task = new LoginFlow.FingerprintLoginTask(params, (result) -> {
                                // A null token is a failure; any other token is saved and used for
                                // the device login fetch behind the loading view.
                                if (result.token == null) {
                                    onFingerprintFailed();
                                } else {
                                    showLoadingView();
                                    TokenManager.getInstance().saveFingerprintToken(result.token);
                                    fetchFingerprintLogin();
                                }
                            });
                            task.execute();
                        }
                    }, cipher);
                    showDialogFragment(dialog);
                }
            }
        }

        class EnableFingerprintButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                showDialogFragment(new FingerprintPromptDialog());
            }
        }

        fingerprintLogin.setOnClickListener(new FingerprintButtonListener());
        fingerprintButton.setOnClickListener(new EnableFingerprintButtonListener());

        FingerprintPrefs prefs = FingerprintPrefs.getInstance();
        // Listeners are already attached, but both views stay hidden when fingerprint is
        // unavailable.
        if (!prefs.isFingerprintAvailable(this)) {
            fingerprintView.setVisibility(View.GONE);
            fingerprintLogin.setVisibility(View.GONE);
            return;
        }

        AdvancedOptionsPrefs advancedOptionsPrefs = AdvancedOptionsPrefs.getInstance(this);

        if (advancedOptionsPrefs.hasFingerprintEnabled()) {
            fingerprintView.setVisibility(View.GONE);
            fingerprintLogin.setVisibility(View.VISIBLE);
            // On a launcher start with fingerprint enabled, the prompt opens by itself.
            if (launchedFromLauncher) {
                fingerprintLogin.callOnClick();
            }
            return;
        }

        // Enrolled shows the ad with its label; not enrolled shows the ad with the label
        // INVISIBLE, keeping its space.
        if (prefs.enrolled) {
            fingerprintView.setVisibility(View.VISIBLE);
            fingerprintView5.setText(R.string.login_logintoenablefingerprint);
            fingerprintView5.setVisibility(View.VISIBLE);
            fingerprintLogin.setVisibility(View.GONE);
        } else {
            fingerprintView.setVisibility(View.VISIBLE);
            fingerprintView5.setVisibility(View.INVISIBLE);
            fingerprintLogin.setVisibility(View.GONE);
        }

    }

    private void onFingerprintFailed() {

        FingerprintPrefs.getInstance().clearFingerprintToken(this);
        // Restarting the flow rebuilds the login screen after the token is cleared.
        startLoginFlow();
    }

    private void fetchFingerprintLogin() {
        String encodedId = BarcodeUtils.getIdpDeviceId(this).toString();
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), encodedId,
                (credentials, token, offline) -> fetchLoginResult(encodedId, token, offline));
    }

    private void fetchIdpToken(String encodedId, IdpTokenHandler<AccessTokenResult, LoginActivity> handler, String token, boolean offline) {

        if (offline) {
            showRequestError(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.getAuthorized(encodedId, AccessTokenResult.class, true, handler, token, TokenManager.getInstance().getAuthHeader(this, encodedId));
        }
    }

    private void fetchPasscodeToken() {
        String id = BarcodeUtils.getPasscodeId(this).toString();

        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), id,
                (credentials, token, offline) -> fetchPasscodeLogin(id, token, offline));
    }

    private void fetchPasscodeLogin(String id, String token, boolean offline) {
        if (offline) {
            showRequestError(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.getAuthorized(id, ConsumerLoginResult.class, true, new LoginResultHandler<>(this), token, TokenManager.getInstance().getAuthHeader(this, id));
        }
    }

    private void fetchPasscodeLoginRetry(String id, String token, boolean offline) {
        if (offline) {
            showRequestError(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.getAuthorized(id, ConsumerLoginResult.class, true, new LoginResultHandler<>(this), token, TokenManager.getInstance().getAuthHeader(this, id));
        }
    }

    private void fetchByteData(String id, ByteArrayHandler<byte[], LoginActivity> handler, String password, String token, boolean offline) {
        if (offline) {
            showRequestError(new WebServiceResult<>().markError());
        } else {
            // Headers carry the idp token from TokenManager and the new passcode.
            WebServiceClient.getAuthorized(id, byte[].class, true, handler, token, AuthHeaders.ticketAndPin(TokenManager.getInstance().getIdpToken(), password));
        }
    }

    private void setupForgotButtons() {
        ForgotUsernamePasswordBundle forgotUsernamePasswordBundle = StartupBundleStore.getForgotUsernamePasswordBundle();

        // No bundle leaves the forgot button as the layout defines it.
        if (forgotUsernamePasswordBundle == null) {
            return;
        }

        boolean forgotUsername = false;
        boolean forgotPassword = false;

        String portalUrl = forgotUsernamePasswordBundle.forgotUsernamePortalUrl;
        if ((portalUrl != null) && (!portalUrl.isEmpty()) && (Uri.parse(forgotUsernamePasswordBundle.forgotUsernamePortalUrl) != null)) {
            forgotUsername = true;
        }
        portalUrl = forgotUsernamePasswordBundle.forgotPasswordPortalUrl;
        if ((portalUrl != null) && (!portalUrl.isEmpty()) && (Uri.parse(forgotUsernamePasswordBundle.forgotPasswordPortalUrl) != null)) {
            forgotPassword = true;
        }

        Button forgotButton = findViewById(R.id.button_login_forgotusernameorpassword);
        // Both URLs give one button opening LoginAssistanceActivity, a single URL makes the button
        // open that portal directly, and neither hides it.
        if (forgotUsername && forgotPassword) {
            forgotButton.setText(this.getString(R.string.login_forgotusernameorpassword));
            forgotButton.setContentDescription(this.getString(R.string.login_forgotusernameorpassword));
            forgotButton.setVisibility(View.VISIBLE);
            forgotButton.setOnClickListener(this::openLoginAssistance);
        } else if (forgotUsername) {
            forgotButton.setText(this.getString(R.string.login_forgotusername));
            forgotButton.setContentDescription(this.getString(R.string.login_forgotusername));
            forgotButton.setVisibility(View.VISIBLE);
            forgotButton.setOnClickListener((v) -> openForgotUsernameUrl(forgotUsernamePasswordBundle, v));
        } else if (forgotPassword) {
            forgotButton.setText(this.getString(R.string.login_forgotpassword));
            forgotButton.setContentDescription(this.getString(R.string.login_forgotpassword));
            forgotButton.setVisibility(View.VISIBLE);
            forgotButton.setOnClickListener((v) -> openForgotPasswordUrl(forgotUsernamePasswordBundle, v));
        } else {
            forgotButton.setVisibility(View.GONE);
        }
    }

    private void openForgotUsernameUrl(ForgotUsernamePasswordBundle bundle, View v) {
        Intent intent = IntentFactory.createViewIntent(Uri.parse(bundle.forgotUsernamePortalUrl));
        startActivity(intent);
    }

    private void openForgotPasswordUrl(ForgotUsernamePasswordBundle bundle, View v) {
        Intent intent = IntentFactory.createViewIntent(Uri.parse(bundle.forgotPasswordPortalUrl));
        startActivity(intent);
    }

    private void setupUserPassViews() {
        View contentView = findViewById(R.id.relativelayout_login_userpass);
        TextInputStyler.styleContainer(contentView);
        TextInputLayout textInputLayout = findViewById(R.id.textinputlayout_login_username);
        TextInputStyler.styleInputLayout(textInputLayout);
        textInputLayout = findViewById(R.id.textinputlayout_login_password);
        TextInputStyler.styleInputLayout(textInputLayout);
        MaterialButton primaryActionButton = findViewById(R.id.button_login_primarybutton);
        TextInputStyler.stylePrimaryButton(primaryActionButton);
        TextView saveUsernameLabel = findViewById(R.id.switch_login_saveusername);
        TextInputStyler.styleLabel(saveUsernameLabel);
        MaterialButton forgotUsernamePasswordButton = findViewById(R.id.button_login_forgotusernameorpassword);
        TextInputStyler.styleButton(forgotUsernamePasswordButton);
        View newUserLayout = findViewById(R.id.linearlayout_login_newuser);
        TextInputStyler.styleLinearLayout(newUserLayout);
        MaterialButton newUserButton = findViewById(R.id.button_login_newuser);
        TextInputStyler.styleSecondaryButton(newUserButton);
    }

    private void setupNewUserButton() {
        NewUserBundle newUserBundle = StartupBundleStore.getNewUserBundle();
        // The layout is only made visible here; without a bundle or URL it keeps its layout
        // visibility.
        if ((newUserBundle == null) || (newUserBundle.newUserPortalUrl == null)) {
            return;
        }

        LinearLayout l = findViewById(R.id.linearlayout_login_newuser);
        l.setVisibility(View.VISIBLE);

        Button newUserButton = findViewById(R.id.button_login_newuser);
        newUserButton.setOnClickListener((v) -> openNewUser(v));
    }


    private void checkPlayServices(LoginActivity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int check = availability.isGooglePlayServicesAvailable(activity);
        // Only a user-resolvable problem shows the Play Services dialog, with request code 143;
        // other failures are left unhandled.
        if ((check != ConnectionResult.SUCCESS)) {
            if (availability.isUserResolvableError(check)) {
                final int PLAY_SERVICES_RESOLUTION_REQUEST = 143;
                availability.getErrorDialog(activity, check, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }
    }

    /**
     * Every reset cancels timers, clears files, flushes HsaInvestmentsFragment cookies and clears
     * ScreenLoader; a full reset also drops tokens, the stored passcode, session, accounts and the
     * login result.
     */
    private void resetSession(boolean fullReset) {

        cancelAlarms();
        FileUtils.getInstance(this).clearAll();

        if (fullReset) {
            TokenManager.getInstance().clearTokens();
            AdvancedOptionsPrefs.getInstance(this).clearPasscode();
            AdvancedOptionsPrefs.getInstance(this).clearSession();
            AccountStore.getInstance(this).clear();
            LoginResultStore.clear();
        }
        HsaInvestmentsFragment.flushCookies();
        ScreenLoader.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // back steps through the passcode states, search is consumed
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                // Only passcode creation is stepped back: Create goes to the initial step and
                // Reenter to Create; every other case falls through to default back handling.
                if (LoginModeHolder.getInstance().isPasscodeMode()) {
                    if (LoginState.Create == getLoginState()) {
                        routeToLogin();
                        return true;
                    } else if (LoginState.Reenter == getLoginState()) {
                        showLoginStep(LoginState.Create);
                        return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_SEARCH:

                return true;  // consume.
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * true means the last confirmation did not match.
     */
    private void setReenterMismatch(boolean ok) {
        reenterMismatch = ok;
    }

    private void setupPreLoginResources() {

        MaterialButton preLoginResourcesButton = findViewById(R.id.button_login_preloginresources);
        final PreLoginResourcesBundle preLoginResourcesBundle = StartupBundleStore.getPreLoginResourcesBundle();
        // Hidden unless the bundle has both a label and a screen URL.
        if ((preLoginResourcesBundle == null) || (preLoginResourcesBundle.label == null) || (preLoginResourcesBundle.resourcesScreenUrl == null)) {
            preLoginResourcesButton.setVisibility(View.GONE);
            return;
        }
        preLoginResourcesButton.setText(preLoginResourcesBundle.label);
        preLoginResourcesButton.setVisibility(View.VISIBLE);

        preLoginResourcesButton.setOnClickListener((v) -> startPreLoginResources(preLoginResourcesBundle, v));
    }

    private void setupPreLoginInfoButton() {

        Button preLoginInfoButton = findViewById(R.id.button_login_prelogininfo);
        // The listener is always attached; the button's visibility comes from the layout.
        preLoginInfoButton.setOnClickListener((v) -> openPreLoginInfo(v));
    }

    private void openPreLoginInfo(View v) {
        startActivity(IntentFactory.createScreenObjectIntent(v.getContext(), new Screen(), PreLoginInfoActivity.class));
    }

    private void startPreLoginResources(PreLoginResourcesBundle preLoginResourcesBundle, View view) {

        // The overlay is hidden again on both the offline path and the response path.
        final FrameLayout progressBar = findViewById(R.id.framelayout_login_progressbar);

        progressBar.setVisibility(View.VISIBLE);
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), preLoginResourcesBundle.resourcesScreenUrl,
                (credentials, token, offline) -> handlePreLoginResourceFetch(preLoginResourcesBundle, progressBar, token, offline));
    }

    private void handlePreLoginResourceFetch(PreLoginResourcesBundle preLoginResourcesBundle, FrameLayout progressBar, String token, boolean offline) {
        // Offline shows the offline ErrorDialogFragment without making a request.
        if (offline) {
            progressBar.setVisibility(View.GONE);
            ErrorDialogFragment errorDialog = new ErrorDialogFragment();
            errorDialog.setOfflineMessage();
            showDialogFragment(errorDialog);
        } else {
            WebServiceClient.get(preLoginResourcesBundle.resourcesScreenUrl, Screen.class, false, result -> handleScreenFetchResult(progressBar, result), token, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleScreenFetchResult(FrameLayout progressBar, WebServiceResult result) {
        progressBar.setVisibility(View.GONE);
        // Success casts data to Screen and opens it; an error result is marked and its loginResult
        // shown in an ErrorDialogFragment.
        if (!result.hasError()) {
            startActivity(IntentFactory.createScreenObjectIntent(this, (Screen)result.data, ScreenActivity.class));
        } else {
            result.markError();
            ErrorDialogFragment errorDialog = new ErrorDialogFragment();
            errorDialog.setLoginResult(result.loginResult);
            showDialogFragment(errorDialog);
        }
    }
}
