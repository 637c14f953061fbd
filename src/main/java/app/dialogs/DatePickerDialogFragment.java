package app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.DatePickerInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.SimpleDate;

import java.util.Calendar;

/**
 * Lets the user pick the date of a date input. The picked date is written into the input, and the
 * screen that shows the input is told so that it redraws: a fragment of the host that takes the
 * callback (the list lives there), else the host activity.
 */
public class DatePickerDialogFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    /** Told after a date was picked. */
    public interface DateSetCallback {
        void onDateSet();
    }

    private DatePickerInput input;
    private boolean dropFocus;

    /** dropFocus clears the focused view first, so a text field being edited gives up the keyboard. */
    public static DatePickerDialogFragment createInstance(DatePickerInput input, boolean dropFocus) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.input = input;
        fragment.dropFocus = dropFocus;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The input is not kept in saved state: a dialog recreated without it closes.
        if (input == null) {
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }
        View focused = requireActivity().getCurrentFocus();
        if (dropFocus && focused != null) {
            focused.clearFocus();
        }
        SimpleDate date = input.getSimpleDate();
        Calendar calendar = date != null ? date.getCalendar() : Calendar.getInstance();
        return new DatePickerDialog(requireContext(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        input.setSimpleDate(SimpleDate.create(calendar));

        boolean toldFragment = false;
        for (Fragment fragment : requireActivity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DateSetCallback && fragment.isAdded()) {
                ((DateSetCallback) fragment).onDateSet();
                toldFragment = true;
            }
        }
        if (!toldFragment && requireActivity() instanceof DateSetCallback) {
            ((DateSetCallback) requireActivity()).onDateSet();
        }
    }
}
