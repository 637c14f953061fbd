/*
 * Shows a read-only summary of a dollar-to-percent transfer before it is submitted. Sell rows come
 * from source funds with a non-zero dollar amount, and buy rows come from target funds with a
 * non-zero percent; both are read from the shared screen object. Next serializes the whole screen
 * as a form and submits it to the URI of the screen's first submit action.
 */
package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.TransactionSummaryBuyAdapter;
import app.adapters.TransactionSummarySellAdapter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;

public class InvestmentsTransferDollarToPercentTransactionSummaryFragment extends ScreenBaseFragment
{
    /*
     * Java overrides
     * *****************************************************************************************************************
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view must be assigned before binding, because bindScreen(Screen) stops early while
        // view is null.
        view = layoutInflater.inflate(R.layout.fragment_investmentstransferdollartopercenttransactionsummary, container, false);

        RecyclerView sellRecyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercenttransactionsummary_sell);
        sellRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        sellRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Each list gets its own adapter type, and the refresh methods cast the adapters back to
        // these exact types.
        sellRecyclerView.setAdapter(new TransactionSummarySellAdapter(colorManager));

        RecyclerView buyRecyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercenttransactionsummary_buy);
        buyRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        buyRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        buyRecyclerView.setAdapter(new TransactionSummaryBuyAdapter(colorManager));

        bindScreen();
        return view;
    }

    /*
     * Methods
     * *****************************************************************************************************************
     */

    private void setupCustodianDisclaimerText(Screen screen)
    {
        TextView custodianDisclaimerTextView = view.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummary_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);

        // A null or empty disclaimer hides the view rather than showing a blank line.
        if (TextUtils.isEmpty(custodianDisclaimerText))
        {
            custodianDisclaimerTextView.setVisibility(View.GONE);
        } else
        {
            // The cast requires the hosting activity to be a ScreenActivity; LinkMovementMethod
            // then makes the link spans tappable.
            custodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
            custodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            custodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshSellRecyclerViewBasedOnScreen()
    {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercenttransactionsummary_sell);
        TransactionSummarySellAdapter adapter = (TransactionSummarySellAdapter) recyclerView.getAdapter();
        // Without an adapter there is nothing to fill; clearing first keeps repeated binds from
        // duplicating rows.
        if (adapter == null) return;
        adapter.clear();

        List<ScreenList> list = ResourceQuery.getLists("InvestmentsTransferFromFund", screen);
        for (ScreenList screenListMap : list)
        {
            ListItem sellDollarAmountInput = FormFieldHelper.findListItem(screenListMap, "InvestmentsTransferFromFundText");
            // Funds without a sell-amount input are skipped.
            if (sellDollarAmountInput == null) continue;

            BigDecimal sellDollarAmount = FormFieldHelper.getDecimalValue(sellDollarAmountInput);
            // Only funds actually being sold appear; for example, source amounts 0, 150.00 and
            // 50.00 yield two rows.
            if (AmountHelper.isZero(sellDollarAmount)) continue;

            String fundName = ResourceQuery.getFirstListItemFirstLineName("InvestmentsTransferFromFundName", screenListMap);
            String ticker = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferFromFundInputTicker", screenListMap);
            // Uses the subtitle line's value, not its name, as the row's balance text.
            String balanceTitle = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferFromFundSubtitle", screenListMap);

            TransactionSummarySellAdapter.TransactionSummarySellItem fromFundItem = new TransactionSummarySellAdapter.TransactionSummarySellItem(fundName, ticker, sellDollarAmount, balanceTitle);
            adapter.addItem(fromFundItem);
        }
    }

    private void refreshBuyRecyclerViewBasedOnScreen()
    {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercenttransactionsummary_buy);
        TransactionSummaryBuyAdapter adapter = (TransactionSummaryBuyAdapter) recyclerView.getAdapter();
        if (adapter == null) return;
        adapter.clear();

        // The buy side reads the target fund lists and their integer percent fields instead of
        // dollar amounts.
        List<ScreenList> list = ResourceQuery.getLists("InvestmentsTransferToFund", screen);
        for (ScreenList screenListMap : list)
        {
            ListItem buyPercentInput = FormFieldHelper.findListItem(screenListMap, "InvestmentsTransferToFundText");
            if (buyPercentInput == null) continue;

            int buyPercent = FormFieldHelper.getIntegerValue(buyPercentInput);
            // Zero-percent funds are left out; for example, target percents 60, 0 and 40 give two
            // rows.
            if (buyPercent == 0) continue;

            String fundName = ResourceQuery.getFirstListItemFirstLineName("InvestmentsTransferToFundName", screenListMap);
            String ticker = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferToFundInputTicker", screenListMap);
            String balanceTitle = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferToFundSubtitle", screenListMap);

            TransactionSummaryBuyAdapter.TransactionSummaryBuyItem transactionSummaryBuyItem = new TransactionSummaryBuyAdapter.TransactionSummaryBuyItem(fundName, ticker, buyPercent, balanceTitle);
            adapter.addItem(transactionSummaryBuyItem);
        }
    }

    private void handleNextButtonClick(View v)
    {
        // Takes the screen's first submit action; a screen without one throws when its URI is
        // read.
        Action next = ResourceHelper.getFirstSubmitAction(screen);
        Uri uri = Objects.requireNonNull(next).getUri();
        // Sends the entire screen, with every entered amount and percent, as form bytes while a
        // loading view is shown.
        submitForm(screen.getScreenAsFormByteArray(), uri, LoadingViewType.Loading);
    }

    /*
     * Public interface
     * *****************************************************************************************************************
     */

    @Override
    public void bindScreen(Screen screen)
    {
        // A null screen is ignored; otherwise it is stored so that a bind made before the view
        // exists can render later.
        if (screen == null) return;
        this.screen = screen;

        if (view == null) return;

        colorManager.styleCardTitle(view.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummary_selltitle));
        colorManager.styleCardView(view.findViewById(R.id.cardview_investmentstransferdollartopercenttransactionsummary_sell));
        colorManager.styleCardTitle(view.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummary_buytitle));
        colorManager.styleCardView(view.findViewById(R.id.cardview_investmentstransferdollartopercenttransactionsummary_buy));

        MaterialButton button = view.findViewById(R.id.button_investmentstransferdollartopercenttransactionsummary_next);
        colorManager.styleButton(button);
        // Each bind replaces the click listener rather than adding another.
        button.setOnClickListener(v -> { handleNextButtonClick(v); });

        // Both lists and the disclaimer are rebuilt from the stored screen before the base class
        // binds it.
        refreshSellRecyclerViewBasedOnScreen();
        refreshBuyRecyclerViewBasedOnScreen();
        setupCustodianDisclaimerText(screen);

        super.bindScreen(screen);
    }

    /*
     * Unused required methods
     * *****************************************************************************************************************
     */

    @Override
    public ListView getListView()
    {
        // Rows are shown through the two RecyclerViews, so there is no ListView to return.
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList)
    {
        // No BaseAdapter is built, because the summary adapters fill the RecyclerViews instead.
        return null;
    }
}
