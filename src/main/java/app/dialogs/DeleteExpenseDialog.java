/*
 * Confirmation dialog for deleting an expense. The caller sets the target URI with setUri before
 * showing it. OK posts an empty form to that URI through the host ScreenActivity with the
 * DeletingExpense loading type, and Cancel only closes. Outside taps and back presses do not close
 * it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;

public class DeleteExpenseDialog extends DialogFragment {

    private Uri uri;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The URI lives only in this field and is not written to the saved state, so a recreated
        // fragment has none. It dismisses itself and returns a plain Dialog, because
        // onCreateDialog must return one.
        if (uri == null) {
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }

        // The host must be a ScreenActivity, or this cast throws ClassCastException.
        ScreenActivity activity = (ScreenActivity) getActivity();

        DialogInterface.OnClickListener clickListenerYes = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The delete request carries an empty body; the URI alone identifies what to
                // delete.
                activity.postForm(new byte[0], uri, LoadingViewType.DeletingExpense);
            }
        };

        DialogInterface.OnClickListener clickListenerCancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.deleteexpense_title)
                .setMessage(R.string.deleteexpense_confirmationmessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, clickListenerYes)
                .setNegativeButton(android.R.string.cancel, clickListenerCancel)
                .create();
    }
}
