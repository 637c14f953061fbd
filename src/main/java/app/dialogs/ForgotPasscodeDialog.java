/*
 * Passcode-reset prompt. OK clears AdvancedOptionsPrefs and starts the login intent from
 * IntentFactory. Cancel only resumes the login flow when the host is a LoginActivity. The dialog
 * cannot be canceled.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.rki.R;

import app.intents.AdvancedOptionsPrefs;
import app.intents.IntentFactory;

public class ForgotPasscodeDialog extends DialogFragment {

    /**
     * Keeps the activity captured when the dialog was created and uses it both to clear
     * preferences and to build the intent.
     */
    private class LogoutClickListener implements DialogInterface.OnClickListener {

        BaseActivity activity;

        LogoutClickListener(BaseActivity baseActivity) {
            activity = baseActivity;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cleared before the login screen starts, so the new screen sees the cleared
            // preferences.
            AdvancedOptionsPrefs.getInstance(activity).clear();
            Intent intent = IntentFactory.createLoginIntent(activity, false);
            startActivity(intent);
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host must be a BaseActivity, or this cast throws ClassCastException.
        LogoutClickListener clickListener = new LogoutClickListener((BaseActivity) getActivity());
        DialogInterface.OnClickListener closeLauncher = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With any other host, Cancel only closes the dialog.
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).startLoginFlow();
                }
            }
        };

        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.all_forgotpasscodetitle).setMessage(
                        R.string.changepasscode_dialogmessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, closeLauncher)
                .create();
    }
}
