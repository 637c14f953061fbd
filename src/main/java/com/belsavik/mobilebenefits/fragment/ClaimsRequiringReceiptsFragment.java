/*
 * Shows the screen's ClaimsRequiringReceipts list in a styled ListView and puts a single
 * placeholder item in its place when there are no such claims. bindScreen(Screen) builds and binds
 * the list, which needs the inflated view; onCreateView inflates the layout and then binds.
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

import java.util.ArrayList;
import java.util.List;

public class ClaimsRequiringReceiptsFragment extends ScreenBaseFragment {

    private ScreenListAdapter claimsRequiringReceiptsAdapter;

    /**
     * The screen is stored before the null-view check, so it is kept even when no layout exists
     * yet.
     */
    @Override
    public void bindScreen(Screen screen) {
        this.screen = screen;
        if (view == null) {
            return;
        }
        List<ListItem> claimsRequiringReceiptsList = null;
        if (screen != null) {
            // With a null screen or no matching list, the list stays null and the placeholder
            // below is used.
            ScreenList screenList = ResourceQuery.getFirstList("ClaimsRequiringReceipts", screen.getClonedLists());
            if (screenList != null) {
                claimsRequiringReceiptsList = screenList.listItems;
            }
        }
        // A missing or empty list, or one the server marks with a NoClaimsRequiringReceipts item,
        // is replaced by a single local placeholder item.
        if (claimsRequiringReceiptsList == null || claimsRequiringReceiptsList.isEmpty() || ResourceQuery.getFirstListItemByContent("NoClaimsRequiringReceipts", claimsRequiringReceiptsList) != null) {
            ListItem noneRequiringReceiptsListItem = ListItem.createNoClaimsRequireReceiptsListItem(getString(R.string.claimsrequiringreceipts_none));
            claimsRequiringReceiptsList = new ArrayList<>();
            claimsRequiringReceiptsList.add(noneRequiringReceiptsListItem);
        }
        ScreenActivity screenActivity = (ScreenActivity) getActivity();
        // The adapter is built from the list bound here each time the screen is bound.
        if (screenActivity != null) {
            claimsRequiringReceiptsAdapter = new ScreenListAdapter(screenActivity, claimsRequiringReceiptsList, screenActivity, colorManager);
        }
        // Without an activity no new adapter is made; an adapter from an earlier bind is then set
        // again, and on a first bind the list is left without an adapter.
        if (claimsRequiringReceiptsAdapter != null) {
            ListView listView = view.findViewById(R.id.listview_claimsrequiringreceipts);
            colorManager.styleListView(listView);
            listView.setAdapter(claimsRequiringReceiptsAdapter);
            listView.setOnItemClickListener(claimsRequiringReceiptsAdapter);
        }
        // The title is styled even when no adapter could be set.
        TextView textView = view.findViewById(R.id.textview_claimsrequiringreceipts_title);
        colorManager.styleCardTitle(textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view is assigned before binding because bindScreen(Screen) does no view work while it is
        // null.
        view = inflater.inflate(R.layout.fragment_claimsrequiringreceipts, container, false);
        bindScreen();
        return view;
    }

    /**
     * Returns null; bindScreen finds and fills the list itself instead of going through these base
     * hooks.
     */
    @Override
    public ListView getListView() {
        return null;
    }

    /**
     * No adapter is built from a ScreenList list here; bindScreen creates its own
     * ScreenListAdapter.
     */
    @Override
    BaseAdapter getNewBaseAdapter(final List<ScreenList> screenList) {
        return null;
    }
}
