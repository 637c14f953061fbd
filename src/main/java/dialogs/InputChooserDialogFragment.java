package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AlertDialog;

import app.dialogs.BaseDialogFragment;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ChooserInputValueSet;

/**
 * Lets the user choose the value of a chooser input out of its value set. The choice becomes the
 * set's selected value (the value the form posts) and the list showing the input redraws.
 */
public class InputChooserDialogFragment extends BaseDialogFragment {

    private String title;
    private ChooserInputValueSet valueSet;
    private BaseAdapter adapter;

    /** Call before showing the dialog; adapter is the list that shows the input. */
    public void setInputValues(String title, ChooserInputValueSet valueSet, BaseAdapter adapter) {
        this.title = title;
        this.valueSet = valueSet;
        this.adapter = adapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The value set is not kept in saved state: a dialog recreated without it closes.
        if (valueSet == null) {
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }
        String[] values = valueSet.values.toArray(new String[0]);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(values, valueSet.values.indexOf(valueSet.selectedValue), (dialog, which) -> {
                    valueSet.selectedValue = values[which];
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                })
                .create();
    }
}
