package app.adapters;

import android.widget.ListView;

/**
 * Finds the row a form's validation error is shown on, so that the host can scroll to it after a
 * refused submit.
 */
public interface ErrorPositioner {
    /** The ListView position (header views counted) of the first row showing an error; 0 when none does. */
    int getFirstErrorPosition(ListView listView);
}
