package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import app.adapters.ElectionsAdapter;
import app.adapters.PortfolioAdapter;
import app.intents.AnalyticsTracker;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import util.LinkTextFormatter;

import java.util.List;
import java.util.Objects;

/**
 * Dashboard made of fixed cards, each filled from a named list or item on the screen. Election and
 * portfolio rows go into RecyclerViews rather than the base class's ListView.
 */
public class InvestmentsDashboardFragment extends ScreenBaseFragment  {
    @Override
    BaseAdapter getNewBaseAdapter(@NonNull List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentsdashboard, container, false);

        // The adapters are attached here, before bindScreen() runs, because the setup methods read
        // them back with getAdapter() and skip the rows when none is set.
        final RecyclerView electionsRecyclerView = view.findViewById(R.id.recyclerview_investmentsdashboard_elections);
        electionsRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        electionsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        electionsRecyclerView.setAdapter(new ElectionsAdapter(colorManager));

        final RecyclerView portfolioRecyclerView = view.findViewById(R.id.recyclerview_investmentsdashboard_portfolio);
        portfolioRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        portfolioRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        portfolioRecyclerView.setAdapter(new PortfolioAdapter(colorManager));

        bindScreen();
        return view;
    }

    @Override
    public void bindScreen(Screen screen) {
        if (screen == null) return;
        // The screen is stored before the view check so that it is kept when it arrives before the
        // view is inflated.
        this.screen = screen;
        if (view == null) return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        setupInvestmentsCard(screen);
        setupCashCard(screen);
        setupElectionsCard(screen);
        setupPortfolioCard(screen);
        setupDisclaimerCard(screen);

        // The base class binds only after every card has been filled.
        super.bindScreen(screen);
    }

    private void setupInvestmentsCard(Screen screen) {
        MaterialCardView cardview = view.findViewById(R.id.cardview_investmentsdashboard_investments);
        colorManager.styleCardView(cardview);

        TextView textviewTitle = view.findViewById(R.id.textview_investmentsdashboard_investmentstitle);
        colorManager.styleCardTitle(textviewTitle);
        // This list must be on the screen. A missing list throws here when its title is read.
        ScreenList list = ResourceQuery.getFirstList("InvestmentsDashboardInvestments", screen);
        textviewTitle.setText(list.title);

        TextView textviewBalance = view.findViewById(R.id.textview_investmentsdashboard_investmentsbalance);
        textviewBalance.setText(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("InvestmentsDashboardInvestmentBalance", screen)));

        TextView textviewAs = view.findViewById(R.id.textview_investmentsdashboard_investmentsbalanceasofdate);
        textviewAs.setText(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("InvestmentsDashboardInvestmentBalanceAsOfDate", screen)));

        MaterialButton button = view.findViewById(R.id.button_investmentsdashboard_investmentsdetails);
        ListItem listItem = ResourceQuery.getFirstListItem("InvestmentPortal", screen);
        // The portal item is optional and only supplies the button label. The click always opens
        // the HsaInvestments screen, not the item itself.
        if (listItem == null) {
            button.setVisibility(View.GONE);
        } else {
            colorManager.styleSecondaryButton(button);
            button.setText(ResourceQuery.getFirstLineName(listItem));
            button.setOnClickListener(view -> {
                InvestmentsDashboardActivity activity = (InvestmentsDashboardActivity)getActivity();
                if (activity != null) {
                    activity.startScreen(null, null, ScreenType.HsaInvestments, BaseActivity.NavigationLevel.Other);
                }
            });
        }

        MaterialButton button2 = view.findViewById(R.id.button_investmentsdashboard_investmentsmanageinvestments);
        ListItem listItem2 = ResourceQuery.getFirstListItem("InvestmentsManage", screen);
        // Optional. When it is present, the click opens this item itself.
        if (listItem2 == null) {
            button2.setVisibility(View.GONE);
        } else {
            colorManager.stylePrimaryButton(button2);
            button2.setText(ResourceQuery.getFirstLineName(listItem2));
            button2.setOnClickListener(view -> {
                InvestmentsDashboardActivity activity = (InvestmentsDashboardActivity)getActivity();
                if (activity != null) {
                    activity.startListItem(listItem2, BaseActivity.NavigationLevel.Other);
                }
            });
        }
    }

    private void setupCashCard(Screen screen) {
        MaterialCardView cardview = view.findViewById(R.id.cardview_investmentsdashboard_cash);
        colorManager.styleCardView(cardview);

        TextView textviewTitle = view.findViewById(R.id.textview_investmentsdashboard_cashtitle);
        colorManager.styleCardTitle(textviewTitle);
        ScreenList list = ResourceQuery.getFirstList("InvestmentsDashboardCash", screen);
        textviewTitle.setText(list.title);

        TextView textviewBalance = view.findViewById(R.id.textview_investmentsdashboard_cashbalance);
        textviewBalance.setText(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("InvestmentsDashboardCashBalance", screen)));

        ListItem autoTransferAmount = ResourceQuery.getFirstListItem("InvestmentsDashboardAutoTransferAmount", screen);
        // Without an auto-transfer amount the whole row is hidden. With one, the
        // InvestmentsAutoInvest item is required and a missing one throws.
        if (autoTransferAmount == null) {
            LinearLayout linearlayoutAutoTransferRow = view.findViewById(R.id.linearlayout_investmentsdashboard_cashautotransferrow);
            linearlayoutAutoTransferRow.setVisibility(View.GONE);
        }
        else
        {
            TextView textviewAutoTransfer = view.findViewById(R.id.textview_investmentsdashboard_cashautotransfer);
            textviewAutoTransfer.setText(ResourceQuery.getFirstLineValue(autoTransferAmount));

            MaterialButton button = view.findViewById(R.id.button_investmentsdashboard_cashautotransfer);
            colorManager.styleSecondaryButton(button);
            ListItem listItem = ResourceQuery.getFirstListItem("InvestmentsAutoInvest", screen);
            button.setText(ResourceQuery.getFirstLineName(Objects.requireNonNull(listItem)));
            button.setOnClickListener(view -> {
                InvestmentsDashboardActivity activity = (InvestmentsDashboardActivity)getActivity();
                if (activity != null) {
                    activity.startListItem(listItem, BaseActivity.NavigationLevel.Other);
                }
            });
        }
    }

    private void setupElectionsCard(Screen screen) {
        ScreenList list = ResourceQuery.getFirstList("InvestmentsDashboardElections", screen);
        List<ListItem> listItems = list.listItems;

        MaterialCardView cardview = view.findViewById(R.id.cardview_investmentsdashboard_elections);
        // An empty list hides the card. The list itself and its listItems must be non-null.
        if (listItems.isEmpty()) {
            cardview.setVisibility(View.GONE);
            return;
        }

        colorManager.styleCardView(cardview);

        TextView textviewTitle = view.findViewById(R.id.textview_investmentsdashboard_electionstitle);
        colorManager.styleCardTitle(textviewTitle);
        textviewTitle.setText(list.title);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentsdashboard_elections);
        ElectionsAdapter adapter = (ElectionsAdapter)recyclerView.getAdapter();
        // Without an adapter the card keeps its title but gets no rows.
        if (adapter == null)
            return;
        // Cleared first so that binding a new screen replaces the rows instead of appending to
        // them.
        adapter.clear();

        for(ListItem item:listItems) {
            String field1 = item.lines.get(1).name;
            String field2 = item.lines.get(1).value;
            String message = ResourceQuery.getFirstLineName(item);
            // Each listener captures its own item, so a tap opens the row that was tapped.
            View.OnClickListener onClickListener = view2 -> {
                InvestmentsDashboardActivity activity = (InvestmentsDashboardActivity)getActivity();
                if (activity != null) {
                    activity.startListItem(item, BaseActivity.NavigationLevel.Other);
                }
            };
            ElectionsAdapter.ElectionsItem electionsItem = new ElectionsAdapter.ElectionsItem(field1, field2,message, onClickListener);
            adapter.addItem(electionsItem);
        }
    }

    private void setupPortfolioCard(Screen screen) {
        ScreenList list = ResourceQuery.getFirstList("InvestmentsDashboardPortfolio", screen);
        List<ListItem> listItems = list.listItems;

        MaterialCardView cardview = view.findViewById(R.id.cardview_investmentsdashboard_portfolio);
        // Same rules as the elections card. An empty list hides the card.
        if (listItems.isEmpty()) {
            cardview.setVisibility(View.GONE);
            return;
        }

        colorManager.styleCardView(cardview);

        TextView textviewTitle = view.findViewById(R.id.textview_investmentsdashboard_portfoliotitle);
        colorManager.styleCardTitle(textviewTitle);
        textviewTitle.setText(list.title);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentsdashboard_portfolio);
        PortfolioAdapter adapter = (PortfolioAdapter)recyclerView.getAdapter();
        if (adapter == null)
            return;
        adapter.clear();

        for(ListItem item:listItems) {
            String field1 = item.lines.get(1).name;
            String field2 = item.lines.get(1).value;
            String message = ResourceQuery.getFirstLineName(item);
            View.OnClickListener onClickListener = view2 -> {
                InvestmentsDashboardActivity activity = (InvestmentsDashboardActivity)getActivity();
                if (activity != null) {
                    activity.startListItem(item, BaseActivity.NavigationLevel.Other);
                }
            };
            PortfolioAdapter.PortfolioItem portfolioItem = new PortfolioAdapter.PortfolioItem(field1, field2,message, onClickListener);
            adapter.addItem(portfolioItem);
        }
    }

    private void setupDisclaimerCard(Screen screen) {
        ScreenList list = ResourceQuery.getFirstList("InvestmentsCustodianDisclaimer", screen);

        MaterialCardView cardview = view.findViewById(R.id.cardview_investmentsdashboard_disclaimer);
        // The disclaimer list is optional, unlike the lists the other cards dereference directly.
        if (list == null) {
            cardview.setVisibility(View.GONE);
            return;
        }

        colorManager.styleCardView(cardview);

        TextView textviewTitle = view.findViewById(R.id.textview_investmentsdashboard_disclaimertitle);
        colorManager.styleCardTitle(textviewTitle);
        textviewTitle.setText(list.title);

        TextView disclaimerTextView = view.findViewById(R.id.textview_investmentsdashboard_disclaimer);
        ListItem msgListItem = ResourceQuery.getFirstListItem("InvestmentsCustodianDisclaimerText", screen);
        // The host activity must be a ScreenActivity or this cast throws.
        disclaimerTextView.setText(LinkTextFormatter.format(ResourceQuery.getFirstLineName(msgListItem), (ScreenActivity)requireActivity()));
        // Without a movement method the formatted links would show but would not respond to taps.
        disclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
