package app.dialogs;

import androidx.fragment.app.DialogFragment;

import app.intents.ColorManager;
import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

/**
 * Base of the app's own dialogs. Each is shown through BaseActivity.showDialogFragment, which
 * keeps one app dialog on screen at a time.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * The app's Hilt component hands a dialog its ColorManager (Hilt generates this in Java only),
     * so that a dialog Android recreates without its caller (after a rotation) has one too.
     */
    @EntryPoint
    @InstallIn(SingletonComponent.class)
    public interface ColorManagerEntryPoint {
        ColorManager colorManager();
    }
}
