/*
 * Builds a progress dialog in code that the user can't cancel. newInstance keeps the message in
 * the arguments, so a recreated dialog shows it again, and onCreateDialog places a spinner and the
 * text side by side.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * A spinner with a message ("Verifying login…") while a request runs. The user can't cancel it:
 * the screen replaces or dismisses it when the request ends.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        // With this set, back and outside taps can't close the dialog; only a dismiss from the
        // screen removes it.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is 24dp in pixels: at density 2.0 it is 48px, used around the layout and between
        // the spinner and the text.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(requireContext()));
        TextView message = new TextView(requireContext());
        // The padding is on the left only, so it separates the text from the spinner.
        message.setPadding(padding, 0, 0, 0);
        message.setText(requireArguments().getString(ARG_MESSAGE));
        layout.addView(message);
        return new AlertDialog.Builder(requireContext()).setView(layout).create();
    }
}
