/*
 * Checks that a confirmation dialog does not survive its host activity being recreated, since the
 * listener given through setup is not restored with the fragment.
 */
package app.dialogs;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogFragmentTest {

    /** Recreated by a rotation, the dialog has no action to confirm any more: it closes rather than showing empty. */
    @Test
    public void aRecreatedConfirmationCloses() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setup("Leave the form?", "What you typed is lost.", (d, which) -> { }, "Leave", "Stay");
        dialog.show(host.get().getSupportFragmentManager(), "Dialog");
        // Runs the queued fragment transaction, so the dialog is really showing before the
        // recreation.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroys and rebuilds the activity; its fragment manager brings back the dialog fragment
        // without its action.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("Dialog"));
    }
}
