/*
 * Shows a contact-information list for a screen. onCreateView inflates the layout and starts
 * binding; bindScreen stores the screen, styles the list view, fills the adapter from the screen
 * and attaches it, then hands on to the parent. The filterLists and getNewBaseAdapter overrides
 * decide which of the screen's lists are used and what adapter renders them.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belsavik.mobilebenefits.adapter.ContactInfoAdapter;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.List;

public class ContactUsFragment extends ScreenBaseFragment
{
    @Override
    public void bindScreen(Screen screen)
    {
        // Validations
        if (screen == null)
            return;

        // Store the Screen in this Fragment
        this.screen = screen;

        // The screen is stored before this check, so a screen that arrives before onCreateView has
        // inflated the view is still kept on the fragment.
        if (view == null)
            return;

        // Get ListView
        ListView listView = getListView();

        // Bind List using Color Settings in Theme resources
        colorManager.styleListView(listView);

        // Load Base Adapter with Screen Data
        bindScreenToBaseAdapter(screen);

        // Bind Base Adapter to List View
        bindBaseAdapterToListView(listView);

        // Call parent method
        super.bindScreen(screen);
    }

    @Override
    protected List<ScreenList> filterLists(List<ScreenList> lists)
    {
        // Narrows the screen's lists to those that ResourceQuery selects under the
        // "ContactInformation" key.
        return ResourceQuery.getLists("ContactInformation", lists);
    }

    @Override
    public ListView getListView()
    {
        return view.findViewById(R.id.listview_contactus);
    }

    @Override
    protected BaseAdapter getNewBaseAdapter(List<ScreenList> lists)
    {
        // The adapter is built from the host activity and the shared color manager; the lists
        // argument is not handed to it.
        return new ContactInfoAdapter(getActivity(), colorManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view field must be set before binding, since bindScreen and getListView read it.
        view = inflater.inflate(R.layout.fragment_contactus, container, false);

        // Bind Screen to View
        bindScreen();

        return view;
    }
}
