/*
 * Shows a full-screen loading layout for activities outside the login flow and keeps the app's
 * inactivity timers in step with the activity lifecycle. Each public display method builds a label
 * and a progress mode and passes them to one private builder. That builder replaces the content
 * view and returns a LoadingIndicator wired to whichever progress bar is visible. Pausing cancels
 * the internal timeout and starts the external one; resuming or user interaction restarts the
 * internal one, unless preferences report that a timeout has already happened.
 */
package com.belsavik.mobilebenefits.activity;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.intents.AdvancedOptionsPrefs;
import app.intents.LoadingMessages;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ProgressBarUpdateHandler;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.LoadingIndicator;

public abstract class BaseNonLoginActivity extends BaseActivity {

    /**
     * Set only when a timeout message is given, and cancelled and cleared in onPause so the label
     * swap cannot fire on a paused screen.
     */
    private CountDownTimer loadingTimer = null;

    private LoadingIndicator showLoadingView(String theLabel, boolean indeterminate, String theTimeoutMessage) {
        View contentView = getLayoutInflater().inflate(R.layout.fragment_loading, null);
        ProgressBar horizontalProgressBar = contentView.findViewById(R.id.progressbar_loading_horizontal);
        ProgressBar normalProgressBar = contentView.findViewById(R.id.progressbar_loading_normal);
        TextView loadingText = contentView.findViewById(R.id.textview_loading_label);
        loadingText.setText(theLabel);
        if (theTimeoutMessage != null) {
            // After ten seconds the label switches to the timeout message
            loadingTimer = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisecondsRemaining) {
                }

                @Override
                public void onFinish() {
                    loadingText.setText(theTimeoutMessage);
                }
            }.start();
        }
        setContentView(contentView);
        if (indeterminate) {
            normalProgressBar.setVisibility(View.GONE);
            horizontalProgressBar.setVisibility(View.VISIBLE);
        } else {
            normalProgressBar.setVisibility(View.VISIBLE);
            horizontalProgressBar.setVisibility(View.GONE);
            // Reusing the variable means the returned handler always drives the bar left visible:
            // the horizontal bar when indeterminate, the normal bar otherwise.
            horizontalProgressBar = normalProgressBar;
        }
        return new ProgressBarUpdateHandler(horizontalProgressBar);
    }

    public LoadingIndicator displayLoadingView(LoadingViewType loadingViewType, Object... messageData) {
        // The label comes from the view type and message data, submitting states use the
        // indeterminate mode, and no timeout message is set.
        return showLoadingView(LoadingMessages.formatLoadingMessage(this, loadingViewType, messageData), LoadingMessages.isSubmittingState(loadingViewType), null);
    }

    public LoadingIndicator displayLoadingView(String theLabel) {
        return showLoadingView(theLabel, false, null);
    }

    public LoadingIndicator displayLoadingViewWithTimeoutMessage(String theLabel, String theTimeoutMessage) {
        return showLoadingView(theLabel, false, theTimeoutMessage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (isFinishing()) {
            System.gc();
        }
        cancelInternalTimeout("BaseNonLoginActivity", "onPause");
        startSetExternalTimer("BaseNonLoginActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A timeout flagged while the activity was away takes precedence: the logout message is
        // shown and no internal timer is restarted.
        if (AdvancedOptionsPrefs.getInstance(this).isTimeout()) {
            String logoutText = getString(R.string.all_logoutmessage_timeout);
            showMessageOrLogout(logoutText);
        } else {
            cancelExternalTimeout("BaseNonLoginActivity", "onResume");
            startSetInternalTimer("BaseNonLoginActivity", "onResume");
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (!isFinishing()) {
            startSetInternalTimer("BaseNonLoginActivity", "onUserInteraction");
        }
    }
}
