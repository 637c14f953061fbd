/*
 * Receives the result when LoginFlow completes and reports it in an ErrorDialogFragment. On
 * success the dialog shows the success title and the message from the ConsumerLoginResult given to
 * the constructor. On error, both title and message are null. Nothing is shown once the activity
 * is finishing.
 */
package app.login;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

import app.dialogs.ErrorDialogFragment;
import fingerprint.LoginFlow;

public class LoginResultHandler implements LoginFlow.LoginListener {
    private final BaseActivity activity;
    private final ConsumerLoginResult loginResult;

    public LoginResultHandler(ConsumerLoginResult consumerLoginResult, BaseActivity baseActivity) {
        this.loginResult = consumerLoginResult;
        this.activity = baseActivity;
    }

    @Override
    public void onComplete(LoginFlow.LoginResult loginResult) {
        // A finishing activity gets no dialog.
        if (this.activity.isFinishing()) {
            return;
        }
        // Only whether the error is null matters; the Throwable itself is not shown.
        Throwable error = loginResult.getError();
        String string = null;
        // When the error is null, this gives the success title plus the stored result's message.
        // When it is non-null, both strings stay null and setMessage(null, null, false, true) is
        // called.
        String message = error == null ? this.loginResult.getMessage() : null;
        if (error == null) {
            string = this.activity.getString(R.string.all_titlesuccess);
        }
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.setMessage(string, message, false, true);
        this.activity.showDialogFragment(errorDialogFragment);
    }
}
