/*
 * Shows a titled card listing the items of one screen list, the one ResourceQuery.getFirstList
 * returns for the key "MessageCenterMiddleScreen". onCreateView inflates the layout into the view
 * field and then triggers binding. bindScreen stores the screen and, once the view exists, builds
 * a ScreenListAdapter from the list items. It attaches that adapter both as the list's data source
 * and as its item-click handler, then sets and styles the card title.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.ScreenListAdapter;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.List;

public class NextReimbursementFragment extends ScreenBaseFragment {
    /**
     * The adapter is kept between binds, so a bind without an activity reuses the previous
     * adapter.
     */
    private ScreenListAdapter nextReimbursementAdapter;

    @Override
    public void bindScreen(Screen screen) {
        this.screen = screen;
        if (view == null) {
            return;
        }

        // Get the screen's list.
        String title = "";
        // When the screen or the keyed list is missing, the title stays empty and null items go to
        // the adapter.
        List<ListItem> listItems = null;
        if (screen != null) {
            ScreenList screenList = ResourceQuery.getFirstList("MessageCenterMiddleScreen", screen.getClonedLists());
            if (screenList != null) {
                listItems = screenList.listItems;
                title = screenList.title;
            }
        }

        // Update the adapter.
        ScreenActivity screenActivity = (ScreenActivity)getActivity();
        // The adapter is rebuilt on every bind that has an activity, so it holds the current items.
        if (screenActivity != null) {
            // The host must be a ScreenActivity for the cast above; it serves here as both the
            // context and a further constructor argument.
            nextReimbursementAdapter = new ScreenListAdapter(screenActivity, listItems, screenActivity, colorManager);
        }

        // Update the list.
        if (nextReimbursementAdapter != null) {
            ListView listView = view.findViewById(R.id.listview_nextreimbursement);
            colorManager.styleListView(listView);
            listView.setAdapter(nextReimbursementAdapter);
            // The adapter also handles taps on rows.
            listView.setOnItemClickListener(nextReimbursementAdapter);
        }

        // The title is set even without an adapter, so an empty string clears any earlier title.
        TextView textView = view.findViewById(R.id.textview_nextreimbursement_title);
        textView.setText(title);
        colorManager.styleCardTitle(textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_nextreimbursement, container, false);
        bindScreen();
        return view;
    }

    // Non-static list fragment method implementations
    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }
}
