/*
 * Call setMessage before showing the dialog. The text is held only in a field, so a dialog that
 * Android recreates has no message.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a message with an OK button that closes it.
 */
public class MessageDialogFragment extends BaseDialogFragment {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null message leaves only the OK button.
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
