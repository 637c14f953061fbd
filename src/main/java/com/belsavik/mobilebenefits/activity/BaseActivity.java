package com.belsavik.mobilebenefits.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belsavik.mobilebenefits.AppLogger;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;

import app.dialogs.ErrorDialogFragment;
import app.intents.AdvancedOptionsPrefs;
import app.intents.ColorManager;
import app.intents.IntentFactory;
import app.intents.AlarmScheduler;
import app.intents.AlarmScheduler.TimerScope;
import app.intents.AlarmScheduler.TimerType;
import dagger.hilt.android.AndroidEntryPoint;

import javax.inject.Inject;

/**
 * Base of every screen: one dialog at a time, the session timeout alarms, the logout to the login
 * screen, and the toolbar. A Hilt entry point, so the fragments of any screen may be injected.
 */
@AndroidEntryPoint(NavigationActivity.class)
public abstract class BaseActivity extends Hilt_BaseActivity {

    /** Where a started screen sits: a top-level section, or a screen within one. */
    public enum NavigationLevel {
        TopLevel, Other
    }

    /** A screen with steps of its own: back goes one step back while it can. */
    public interface BackNavigable {
        boolean canGoBack();

        void goBack();
    }

    private static final String DIALOG_TAG = "Dialog";
    private static final String EXTRA_LOGOUT_MESSAGE = "LogoutMessage";

    /** Styles the views of every screen; its adapters are handed it too. */
    @Inject
    protected ColorManager colorManager;

    /**
     * A screen started by a logout shows the logout's message (only on first creation; a
     * recreated screen has the dialog back already).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which attaches again the fragments of a recreated screen.
        getSupportFragmentManager().addFragmentOnAttachListener((manager, fragment) -> bindFragmentListener(fragment));
        super.onCreate(savedInstanceState);
        String logoutMessage = getIntent().getStringExtra(EXTRA_LOGOUT_MESSAGE);
        if (savedInstanceState == null && !TextUtils.isEmpty(logoutMessage)) {
            ErrorDialogFragment dialog = new ErrorDialogFragment();
            dialog.setMessage(null, logoutMessage, false, true);
            showDialogFragment(dialog);
        }
    }

    /**
     * Called as each fragment attaches, also after the screen is recreated: a screen whose
     * fragments call back to it hands them itself here.
     */
    public void bindFragmentListener(Fragment fragment) {
    }

    public MobileBenefits getMobileBenefits() {
        return (MobileBenefits) getApplication();
    }

    /*
     * dialogs: the app's dialog is the fragment tagged "Dialog"; a new one replaces it
     */

    public void showDialogFragment(DialogFragment dialog) {
        FragmentManager manager = getSupportFragmentManager();
        removeDialog(manager);
        try {
            dialog.show(manager, DIALOG_TAG);
        } catch (IllegalStateException e) {
            // After onSaveInstanceState the dialog is dropped; commitDialog shows it regardless.
            AppLogger.error("BaseActivity", "dialog not shown", e);
        }
    }

    /** Shows the dialog even after the state is saved (it is then lost on recreation). */
    public void commitDialog(DialogFragment dialog) {
        FragmentManager manager = getSupportFragmentManager();
        removeDialog(manager);
        manager.beginTransaction().add(dialog, DIALOG_TAG).commitAllowingStateLoss();
    }

    public void dismissDialog() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    private void removeDialog(FragmentManager manager) {
        Fragment previous = manager.findFragmentByTag(DIALOG_TAG);
        if (previous != null) {
            manager.beginTransaction().remove(previous).commitAllowingStateLoss();
        }
    }

    public void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /*
     * timeouts: the internal alarm counts idle time in the app, the external one time in the
     * background; tag and name say who asked, for the log
     */

    public void startSetInternalTimer(String tag, String name) {
        scheduleTimer(tag, name, TimerScope.Internal, TimerType.Set);
    }

    public void cancelInternalTimeout(String tag, String name) {
        scheduleTimer(tag, name, TimerScope.Internal, TimerType.Cancel);
    }

    /** Sets or cancels the internal alarm, as the caller decided. */
    public void scheduleInternalTimeout(String tag, String name, TimerType type) {
        scheduleTimer(tag, name, TimerScope.Internal, type);
    }

    public void startSetExternalTimer(String tag, String name) {
        scheduleTimer(tag, name, TimerScope.External, TimerType.Set);
    }

    public void cancelExternalTimeout(String tag, String name) {
        scheduleTimer(tag, name, TimerScope.External, TimerType.Cancel);
    }

    private void scheduleTimer(String tag, String name, TimerScope scope, TimerType type) {
        AppLogger.debug(tag, name + ": " + type + " " + scope + " timeout");
        AlarmScheduler.schedule(this, scope, type);
    }

    /*
     * logout
     */

    /**
     * Ends the session from any context, a receiver's too: the login screen starts over the app's
     * screens (new task, clear top) and shows the message; an empty message shows nothing.
     */
    public static void showMessageAndLogout(Context context, String message) {
        AdvancedOptionsPrefs.getInstance(context).setTimeout(false);
        Intent intent = IntentFactory.createLoginIntent(context, true)
                .putExtra(EXTRA_LOGOUT_MESSAGE, message);
        context.startActivity(intent);
    }

    /**
     * Once the session has timed out in the background, logs out with the message; otherwise only
     * shows it.
     */
    public void showMessageOrLogout(String message) {
        if (AdvancedOptionsPrefs.getInstance(this).isTimeout()) {
            showMessageAndLogout(this, message);
        } else {
            ErrorDialogFragment dialog = new ErrorDialogFragment();
            dialog.setMessage(null, message, false, true);
            showDialogFragment(dialog);
        }
    }

    /**
     * Shows a successful result's message under the title; OK closes the screen, whose work the
     * result has ended (an accepted document, say).
     */
    public void handleLoginResult(ConsumerLoginResult result, String title) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setMessage(title, result.getMessage(), true, false);
        showDialogFragment(dialog);
    }

    /** Opens the startup bundle's external link in the browser. */
    public void showExternalLinkBundle(ExternalLinkBundle externalLinkBundle) {
        startActivity(IntentFactory.createViewIntent(Uri.parse(externalLinkBundle.url)));
    }

    /*
     * toolbar (the action bar of the theme) and back
     */

    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Title and the home button: a back arrow, or a close icon (a screen that ends a flow).
     * Without either the home button is hidden.
     */
    public void configureToolbar(String title, boolean showBackArrow, boolean showCloseButton) {
        setToolbarTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackArrow || showCloseButton);
            actionBar.setHomeAsUpIndicator(showCloseButton ? android.R.drawable.ic_menu_close_clear_cancel : 0);
        }
    }

    public void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /** Shows the toolbar's home button, which closes this screen. */
    public void navigateHome() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The home button finishes the screen directly, not through onBackPressed, so a screen that
     * asks before going back can confirm and then call this.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (this instanceof BackNavigable && ((BackNavigable) this).canGoBack()) {
            ((BackNavigable) this).goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
