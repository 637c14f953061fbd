package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a titled message whose one button may act as well as close (a permission request, or
 * finishing the activity after a permission is denied).
 */
public class ErrorDialogFragment2 extends BaseDialogFragment {

    private int titleId;
    private String message;
    private DialogInterface.OnClickListener onClickListener;

    /** Call before showing the dialog; a null listener makes the button only close it. */
    public void setup(int titleId, String message, DialogInterface.OnClickListener onClickListener) {
        this.titleId = titleId;
        this.message = message;
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The content is not kept in saved state: a dialog recreated without it closes.
        if (titleId == 0) {
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .create();
    }
}
