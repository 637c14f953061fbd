/*
 * Shows a date picker from a fragment host whose activity and list fragment both implement the
 * date-set callback. It checks that the picked date is written into the input and that only the
 * fragment is told. The activity hears nothing even though it implements the same interface.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.DatePickerInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogFragmentTest {

    /** A host activity that takes the callback itself. */
    public static class HostActivity extends FragmentActivity implements DatePickerDialogFragment.DateSetCallback {
        boolean told;

        @Override
        public void onDateSet() {
            told = true;
        }
    }

    /** A fragment showing the list, as ScreenBaseFragment does. */
    public static class ListFragment extends Fragment implements DatePickerDialogFragment.DateSetCallback {
        boolean told;

        @Override
        public void onDateSet() {
            told = true;
        }
    }

    @Test
    public void thePickedDateGoesIntoTheInputAndTheFragmentShowingTheListRedraws() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ListFragment listFragment = new ListFragment();
        // commitNow adds the fragment at once, so it is in the manager before the dialog looks for
        // a callback.
        activity.getSupportFragmentManager().beginTransaction().add(listFragment, "list").commitNow();
        DatePickerInput input = new DatePickerInput();
        // The input's default date sets where the picker opens: day 15 is asserted below.
        input.defaultXmlDate = "2024-01-15";

        DatePickerDialogFragment dialogFragment = DatePickerDialogFragment.createInstance(input, true);
        dialogFragment.show(activity.getSupportFragmentManager(), "Dialog");
        // Lets the dialog fragment's commit run, so getDialog returns the created picker.
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) dialogFragment.getDialog();
        assertEquals(15, dialog.getDatePicker().getDayOfMonth());
        // DatePicker months start at 0, so 2 here is March.
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The input keeps months from 1: March, picked as 2, is stored as 3.
        assertEquals(3, input.getSimpleDate().month);
        assertEquals(5, input.getSimpleDate().day);
        assertTrue(listFragment.told);
        // The fragment gets the callback while its activity does not, though both implement it.
        assertFalse(activity.told);
    }
}
