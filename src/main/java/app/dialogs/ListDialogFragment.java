package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Offers a list of options under a title; tapping one runs its listener and closes the dialog.
 */
public class ListDialogFragment extends BaseDialogFragment {

    private String title;
    private List<ListDialogOption> options;

    /** Call before showing the dialog; cancelable lets back or an outside tap close it without a choice. */
    public void configure(String title, List<ListDialogOption> options, boolean cancelable) {
        this.title = title;
        this.options = options;
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The options are not kept in saved state: a dialog recreated without them closes.
        if (options == null) {
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i).text;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(labels, (dialog, which) -> options.get(which).listener.onClick(dialog, which))
                .create();
    }

    /** One option: its label and what choosing it does. */
    public static class ListDialogOption {
        private final String text;
        private final DialogInterface.OnClickListener listener;

        public ListDialogOption(String text, DialogInterface.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
