package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.rki.R;

/**
 * Tells the user that login is not offered because the device looks rooted or modified. The login
 * screen behind it keeps its retry button.
 */
public class DeviceSecurityDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.devicesecurity_title)
                .setMessage(R.string.devicesecurity_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
