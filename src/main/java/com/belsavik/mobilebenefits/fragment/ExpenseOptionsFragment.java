/*
 * Shows a screen's option lists in a styled ListView, with a back button shown only inside
 * HomeActivity. bindScreen keeps the last non-null screen and, once a view exists, builds an
 * adapter from it and attaches it to the list. getNewBaseAdapter picks the adapter kind from the
 * shape of the screen's lists.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.adapter.ContactInfoAdapter;
import com.belsavik.mobilebenefits.adapter.GroupedListAdapter;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

public class ExpenseOptionsFragment extends ScreenBaseFragment {

    @Override
    public void bindScreen(Screen screen) {
        // A null argument reuses the screen stored earlier; with neither a new nor a stored screen
        // there is nothing to bind.
        if (this.screen == null && screen == null) {
            return;
        }

        if (screen != null) {
            this.screen = screen;
        }
        screen = this.screen;

        // Before onCreateView assigns the view, the screen is only stored, so a later call can
        // bind it.
        if (view == null) {
            return;
        }

        ListView listView = this.getListView();
        colorManager.styleListView(listView);
        bindScreenToBaseAdapter(screen);
        bindBaseAdapterToListView(listView);

        super.bindScreen(screen);
    }

    @Override
    public ListView getListView() {
        return (ListView)this.getView(R.id.listview_expenseoptions);
    }

    @Override
    protected BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        // A single untitled list gets the contact-info adapter; two lists, or one titled list, get
        // the grouped adapter, e.g. one list with a null title gives ContactInfoAdapter. An empty
        // list of lists also gets the grouped adapter.
        if (1 == screenLists.size() && screenLists.get(0).title == null) {
            return new ContactInfoAdapter(getActivity(), colorManager);
        } else {
            return new GroupedListAdapter(getActivity(), colorManager);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_expenseoptions, container, false);

        bindScreen();

        MaterialButton backButton = view.findViewById(R.id.button_expenseoptions_back);
        colorManager.styleButton(backButton);

        // Outside HomeActivity the back button is hidden instead of being wired to back
        // navigation.
        if (getActivity() instanceof HomeActivity) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            backButton.setVisibility(View.GONE);
        }

        return view;
    }
}
