package app.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's own dialogs. Each is shown through BaseActivity.showDialogFragment, which
 * keeps one app dialog on screen at a time.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
