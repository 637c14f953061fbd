/*
 * Shows error dialogs over a plain activity. One test checks that a login result with no message
 * falls back to the generic error string. The other checks that the given message is shown and
 * that pressing OK finishes the host when the dialog is told to.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogFragmentTest {

    /**
     * JUnit makes a new test instance for each method, so every test gets a fresh, unfinished
     * activity.
     */
    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void aFailureWithoutAServerMessageShowsTheGenericError() {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        // An empty login result carries no server message, so the dialog shows the generic text.
        dialog.setLoginResult(new ConsumerLoginResult());
        assertEquals(host.getString(R.string.all_genericerrormessage), messageOf(show(dialog)));
        assertFalse(host.isFinishing());
    }

    @Test
    public void okClosesTheScreenWhenAskedTo() {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setMessage(null, "Your account is locked.", true, false);
        AlertDialog shown = show(dialog);
        assertEquals("Your account is locked.", messageOf(shown));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click queued on the main looper before checking whether the host is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    private AlertDialog show(ErrorDialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "Dialog");
        // Runs the show transaction; before this, getDialog would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        // android.R.id.message is the view an AlertDialog puts its message text in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
