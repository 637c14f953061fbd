package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * A message with an OK button. The content is kept in the arguments, so a recreated dialog shows
 * the same. A missing message shows the generic error text.
 */
public class ErrorDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_FALLBACK_MESSAGE_ID = "fallbackMessageId";
    private static final String ARG_FINISH_ACTIVITY_ON_DISMISS = "finishActivityOnDismiss";
    private static final String ARG_HIDE_DIALOG_WHEN_TAPPED = "hideDialogWhenTapped";

    /**
     * @param title                   shown above the message; null for none
     * @param message                 null or empty for the generic error text
     * @param finishActivityOnDismiss closes the screen behind the dialog once it goes (a locked
     *                                account, say)
     * @param hideDialogWhenTapped    a tap outside the dialog closes it too
     */
    public void setMessage(String title, String message, boolean finishActivityOnDismiss, boolean hideDialogWhenTapped) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS, finishActivityOnDismiss);
        args.putBoolean(ARG_HIDE_DIALOG_WHEN_TAPPED, hideDialogWhenTapped);
        setArguments(args);
    }

    /** The server's message of a failed request; without one, the generic error text. */
    public void setLoginResult(ConsumerLoginResult result) {
        setMessage(null, result != null ? result.getMessage() : null, false, false);
    }

    /** Tells the user the service can't be reached. */
    public void setOfflineMessage() {
        setMessage(null, null, false, false);
        requireArguments().putInt(ARG_FALLBACK_MESSAGE_ID, R.string.all_offlinemessage);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String message = args.getString(ARG_MESSAGE);
        if (TextUtils.isEmpty(message)) {
            message = getString(args.getInt(ARG_FALLBACK_MESSAGE_ID, R.string.all_genericerrormessage));
        }
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_HIDE_DIALOG_WHEN_TAPPED));
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity != null && getArguments() != null && getArguments().getBoolean(ARG_FINISH_ACTIVITY_ON_DISMISS)) {
            activity.finish();
        }
    }
}
