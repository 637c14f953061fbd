/*
 * Shows a detail screen made of three parts: a list rendered by ContactInfoAdapter, a title taken
 * from the first matching detail list, and one action button built from the first item of the
 * first matching action list. List matching uses two fixed sets of content names, resolved through
 * ResourceQuery. The host activity must implement IOnActionButtonClickListener, which onAttach
 * enforces, and button clicks are forwarded to it. A screen passed to bindScreen is stored even
 * before the view exists, and is only rendered once the view has been inflated.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.adapter.ContactInfoAdapter;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.ArrayList;
import java.util.List;

public class ResourceDetailFragment extends ScreenBaseFragment {
    private IOnActionButtonClickListener onActionButtonClickListener;

    /**
     * Content names whose lists feed the action button; a new list is built on each call and
     * handed to ResourceQuery.getFirstList.
     */
    private ArrayList<String> getActionContentsList() {
        ArrayList<String> actionContentsList = new ArrayList<>();

        actionContentsList.add("PayeesActions");

        actionContentsList.add("DashboardActions");

        actionContentsList.add("ExpensesActions");

        actionContentsList.add("BankAccountsActions");

        return actionContentsList;
    }

    /**
     * Content names used both to pick the title list and, through filterLists, to choose which
     * lists the adapter shows.
     */
    private ArrayList<String> getDetailContentsList() {
        ArrayList<String> detailContentsList = new ArrayList<>();

        detailContentsList.add("PayeesList");

        detailContentsList.add("DashboardExpenses");
        detailContentsList.add("DashboardExpensesEmpty");

        detailContentsList.add("Expenses");

        detailContentsList.add("MessageCenterMiddleScreen");

        detailContentsList.add("BankAccounts");

        return detailContentsList;
    }

    private void setActionButton(Screen screen) {
        ScreenList firstList = ResourceQuery.getFirstList(getActionContentsList(), screen.lists);
        // The button is styled before the emptiness check, so the style is applied even when the
        // button ends up hidden.
        MaterialButton detailButton = view.findViewById(R.id.button_resourcedetail_action);
        colorManager.styleButton(detailButton);
        if (null == firstList
                || null == firstList.listItems
                || firstList.listItems.isEmpty()) {
            detailButton.setVisibility(View.GONE);
            return;
        }

        // The first item of the list is used as the action button.
        ListItem listItem = firstList.listItems.get(0);
        // The first line's name serves as both the visible text and the accessibility description;
        // this requires the item to have at least one line.
        detailButton.setText(listItem.lines.get(0).name);
        detailButton.setContentDescription(listItem.lines.get(0).name);
        // The item is captured at bind time; a later bind installs a new listener with that
        // screen's item.
        detailButton.setOnClickListener(v -> onActionButtonClickListener.onActionButtonClick(listItem));
    }

    private void setDetailTitle(Screen screen) {
        ScreenList firstList = ResourceQuery.getFirstList(getDetailContentsList(), screen.lists);
        TextView label = view.findViewById(R.id.textview_resourcedetail_label);
        colorManager.applyBodyColor(label);
        // When no detail list matches, the label keeps whatever text it already had.
        if (null != label && null != firstList) {
            label.setText(firstList.title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure the hosting Activity implements the handler
        // for any button we're binding.
        if (activity instanceof IOnActionButtonClickListener) {
            // Failing fast here ensures setActionButton always has a listener to call.
            onActionButtonClickListener = (IOnActionButtonClickListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implemenet IOnActionButtonClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_resourcedetail, container, false);
        bindScreen();
        return view;
    }

    @Override
    protected List<ScreenList> filterLists(List<ScreenList> screenLists) {
        // Only lists whose content appears in getDetailContentsList reach the adapter.
        return ResourceQuery.getLists(getDetailContentsList(), screenLists);
    }

    @Override
    public void bindScreen(Screen screen) {
        // A null screen is ignored, so the previously stored screen stays in place.
        if (null == screen) {
            return;
        }

        this.screen = screen;

        // Without a view there is nothing to bind yet; the screen has already been kept in
        // this.screen.
        if (null == view) {
            return;
        }

        ListView listView = getListView();
        colorManager.styleListView(listView);
        // The adapter is filled before being attached to the list view. The button and title are
        // set next, and the base class runs last.
        bindScreenToBaseAdapter(screen);
        bindBaseAdapterToListView(listView);
        setActionButton(screen);
        setDetailTitle(screen);
        super.bindScreen(screen);
    }

    @Override
    public ListView getListView() {
        return (ListView) view.findViewById(R.id.listview_resourcedetail);
    }

    @Override
    protected BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
        // The lists argument is ignored; this screen always uses ContactInfoAdapter.
        return new ContactInfoAdapter(getActivity(), colorManager);
    }
}
