/*
 * Yes/No question about using fingerprint login. The answer is stored in
 * FingerprintPrefs.showFingerprintPrompt, and the login flow then continues when the host is a
 * LoginActivity. It cannot be canceled, so the user must pick one of the two buttons.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.rki.R;

import fingerprint.FingerprintPrefs;

public class FingerprintPromptDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DialogInterface.OnClickListener clickListenerYes = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Written to the shared FingerprintPrefs instance before the login flow starts, so
                // the flow can read the answer.
                FingerprintPrefs.getInstance().showFingerprintPrompt = true;
                // With any other host, only the preference is set.
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).startLoginFlow();
                }

            }
        };
        DialogInterface.OnClickListener clickListenerNo = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FingerprintPrefs.getInstance().showFingerprintPrompt = false;
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).startLoginFlow();
                }
            }
        };
        // Set on the fragment as well as the builder, so back presses and outside taps cannot
        // close it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprintad_title).setMessage(
                        R.string.fingerprintad_message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialogyes), clickListenerYes)
                .setNegativeButton(getString(R.string.all_dialogno), clickListenerNo)
                .create();
    }
}
