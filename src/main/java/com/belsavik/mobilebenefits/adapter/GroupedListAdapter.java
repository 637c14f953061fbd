package com.belsavik.mobilebenefits.adapter;

import android.app.Activity;
import android.widget.ListView;

import app.intents.ColorManager;

/**
 * Shows a screen's lists as sections: each titled list under a title row, then its items.
 */
public class GroupedListAdapter extends ScreenListAdapter {

    public GroupedListAdapter(Activity activity, ColorManager colorManager) {
        super(activity, colorManager);
    }

    @Override
    protected boolean showsListTitles() {
        return true;
    }

    /**
     * The ListView position (header views counted) of the item at index item of list section, so
     * that the host can scroll it into view; the first row when the lists no longer hold it.
     */
    public int getPositionForItem(ListView listView, int section, int item) {
        for (int index = 0; index < rows.size(); index++) {
            Row row = rows.get(index);
            if (row.item != null && row.section == section && row.position == item) {
                return index + listView.getHeaderViewsCount();
            }
        }
        return listView.getHeaderViewsCount();
    }
}
