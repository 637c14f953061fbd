package views;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * A second try at focusing the passcode field and showing the keyboard, posted when the first try
 * came before the new layout could take focus.
 */
public class FocusPasscodeRunnable implements Runnable {

    private final Activity activity;
    private final EditText editText;

    public FocusPasscodeRunnable(Activity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void run() {
        if (editText.requestFocus()) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
