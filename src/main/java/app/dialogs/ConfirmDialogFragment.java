package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks the user to confirm an action: the confirming button runs the caller's listener, the other
 * button only closes the dialog.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    private String title;
    private String message;
    private DialogInterface.OnClickListener onConfirm;
    private String confirmLabel;
    private String cancelLabel;

    /** Call before showing the dialog; title and message may be null. */
    public void setup(String title, String message, DialogInterface.OnClickListener onConfirm, String confirmLabel, String cancelLabel) {
        this.title = title;
        this.message = message;
        this.onConfirm = onConfirm;
        this.confirmLabel = confirmLabel;
        this.cancelLabel = cancelLabel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is not kept in saved state: a dialog recreated without it closes.
        if (onConfirm == null) {
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmLabel, onConfirm)
                .setNegativeButton(cancelLabel, null)
                .create();
    }
}
