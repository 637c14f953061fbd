package dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.dialogs.BaseDialogFragment;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;

/**
 * Shows a row's message and, once the user confirms, posts the screen's form to the row's uri
 * (removing a bank account, saving notification preferences, changing an expense). The host's
 * submit handling then shows the result.
 */
public class ReceiptPreviewDialogFragment extends BaseDialogFragment {

    private Uri uri;
    private String title;
    private String text;
    private LoadingViewType loadingViewType;

    /**
     * Call before showing the dialog. loadingViewType is shown while the post runs (null: the
     * host's default); content names the row, which the post does not need beyond its uri.
     */
    public void setContent(Uri uri, String title, String text, LoadingViewType loadingViewType, String content) {
        this.uri = uri;
        this.title = title;
        this.text = text;
        this.loadingViewType = loadingViewType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The uri is not kept in saved state: a dialog recreated without it closes.
        if (uri == null) {
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }
        // The host must be a ScreenActivity, as for the other rows that post.
        ScreenActivity activity = (ScreenActivity) requireActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        activity.postForm(activity.getScreen().getScreenAsFormByteArray(), uri, loadingViewType))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
