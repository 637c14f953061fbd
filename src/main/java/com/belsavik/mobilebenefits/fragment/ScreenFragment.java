/*
 * Shows a generic screen as a list view with a back button that calls the activity's
 * onBackPressed. The adapter is chosen from the shape of the lists: a single untitled list is
 * treated as contact info, and any other shape is shown as a grouped list. bindScreen stores the
 * screen and renders it only once the view exists.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.adapter.ContactInfoAdapter;
import com.belsavik.mobilebenefits.adapter.GroupedListAdapter;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

public class ScreenFragment extends ScreenBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_screen, container, false);
        // Called after inflation so that a screen stored earlier can be rendered into the new
        // view.
        bindScreen();

        MaterialButton backButton = view.findViewById(R.id.button_screen_back);
        colorManager.styleButton(backButton);
        backButton.setOnClickListener(
                v -> getActivity().onBackPressed()
        );
        return view;
    }

    @Override
    public ListView getListView() {
        return (ListView) getView(R.id.listview_screen);
    }

    @Override
    public void bindScreen(Screen screen) {
        // A null screen is ignored, and a non-null one is stored even when the view is not
        // inflated yet.
        if (null == screen) {
            return;
        }

        this.screen = screen;

        if (null == view) {
            return;
        }

        ListView listView = getListView();
        colorManager.styleListView(listView);
        // The heading is set before the adapter is bound to the list view.
        setHeading();
        bindScreenToBaseAdapter(screen);
        bindBaseAdapterToListView(listView);
        super.bindScreen(screen);
    }

    @Override
    protected BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
        // For example, a single list with a null title gives ContactInfoAdapter, while two lists,
        // one titled list, or an empty list all give GroupedListAdapter.
        boolean containsContactInfo = 1 == lists.size()
                && null == lists.get(0).title;
        return containsContactInfo
                ? new ContactInfoAdapter(getActivity(), colorManager)
                : new GroupedListAdapter(getActivity(), colorManager);
    }
}
