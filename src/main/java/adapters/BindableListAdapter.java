package adapters;

import android.app.Activity;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

/**
 * A list adapter that shows a screen's lists. The hosts bind it again with fresh lists whenever
 * the screen changes, so one adapter stays on the ListView.
 */
public interface BindableListAdapter {
    void bindLists(Activity activity, List<ScreenList> lists);
}
