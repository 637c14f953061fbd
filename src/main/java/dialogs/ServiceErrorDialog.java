package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.rki.R;

/**
 * Shows why a login step failed, with the service's message. The login screen was replaced by the
 * loading view while the step ran, so OK starts the login flow again on a LoginActivity host; the
 * dialog cannot be dismissed any other way.
 */
public class ServiceErrorDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    /** The status is not shown: the message already says what went wrong. */
    public void setMessageAndStatus(String message, String status) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() == null ? null : getArguments().getString(ARG_MESSAGE);
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.serviceerror_title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.all_genericerrormessage) : message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (getActivity() instanceof LoginActivity) {
                        ((LoginActivity) getActivity()).startLoginFlow();
                    }
                })
                .create();
    }
}
