/*
 * Shows a read-only summary of a dollar-to-dollar transfer before it is submitted. Two recycler
 * views list the funds being sold and bought, drawn from the screen's from-fund and to-fund lists;
 * a fund is skipped when its amount field is missing or zero. bindScreen stores the screen, styles
 * both cards and the next button, rebuilds both lists and sets the custodian disclaimer. Next
 * posts the whole screen as form bytes to the screen's first submit action.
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
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.OneTimeBuySummaryAdapter;
import app.adapters.TransactionSummarySellAdapter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;

public class InvestmentsTransferDollarToDollarTransactionSummaryFragment extends ScreenBaseFragment
{
    /* BEGIN lifecycle */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept in the shared view field, and bindScreen(Screen) checks it
        // before rendering.
        view = inflater.inflate(R.layout.fragment_investmentstransferdollartodollartransactionsummary, container, false);

        // Attach a divider between items
        RecyclerView sellRecyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_sell);
        sellRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));

        LinearLayoutManager sellLayoutManager = new LinearLayoutManager(view.getContext());
        sellRecyclerView.setLayoutManager(sellLayoutManager);
        // Both adapters are installed before the first bind, because each refresh method returns
        // early when its adapter is null.
        sellRecyclerView.setAdapter(new TransactionSummarySellAdapter(colorManager));

        RecyclerView buyRecyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_buy);
        buyRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));

        LinearLayoutManager buyLayoutManager = new LinearLayoutManager(view.getContext());
        buyRecyclerView.setLayoutManager(buyLayoutManager);
        buyRecyclerView.setAdapter(new OneTimeBuySummaryAdapter(colorManager));

        // This is called only after both recycler views and their adapters exist.
        bindScreen();

        return view;
    }

    /* BEGIN fragment methods */

    private void handleNextButtonClick(View view)
    {
        // A screen without a submit action throws NullPointerException at the next line when next
        // is tapped.
        Action submitAction = ResourceHelper.getFirstSubmitAction(screen);
        Uri submitUri = Objects.requireNonNull(submitAction).getUri();

        // The current screen is serialized as form data and posted to that action's URI while the
        // loading view is shown.
        submitForm(screen.getScreenAsFormByteArray(), submitUri, LoadingViewType.Loading);
    }

    private void refreshBuyRecyclerViewBasedOnScreen()
    {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_buy);

        OneTimeBuySummaryAdapter adapter = (OneTimeBuySummaryAdapter) recyclerView.getAdapter();

        if (adapter == null)
        {
            return;
        }

        // Clearing first makes each bind a full rebuild, so repeated binds never duplicate rows.
        adapter.clear();

        List<ScreenList> investmentsTransferToFundLists = ResourceQuery.getLists("InvestmentsTransferToFund", screen);

        for (ScreenList list : investmentsTransferToFundLists)
        {
            ListItem buyAmount = FormFieldHelper.findListItem(list, "InvestmentsTransferToFundText");
            // A to-fund without a text field contributes nothing to the summary.
            if (buyAmount == null)
            {
                continue;
            }

            BigDecimal buyAmountValue = FormFieldHelper.getDecimalValue(buyAmount);
            // A zero amount is also skipped, so only funds actually receiving money are listed.
            // For example, amounts of 0 and 40 yield one row.
            if (AmountHelper.isZero(buyAmountValue))
            {
                continue;
            }

            // The title comes from the name item's line name, while the ticker and section come
            // from line values.
            String buyTitle = ResourceQuery.getFirstListItemFirstLineName("InvestmentsTransferToFundName", list);
            String buyTicker = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferToFundInputTicker", list);
            String buySection = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferToFundSubtitle", list);

            // Rows appear in the same order as the lists in the screen.
            adapter.addItem(new OneTimeBuySummaryAdapter.BuySummaryItem(buyTitle, buyTicker, buyAmountValue, buySection));
        }
    }

    private void refreshSellRecyclerViewBasedOnScreen()
    {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollartransactionsummary_sell);
        TransactionSummarySellAdapter adapter = (TransactionSummarySellAdapter) recyclerView.getAdapter();

        if (adapter == null)
        {
            return;
        }

        adapter.clear();

        List<ScreenList> investmentsTransferFromFundLists = ResourceQuery.getLists("InvestmentsTransferFromFund", screen);

        for (ScreenList list : investmentsTransferFromFundLists)
        {
            ListItem sellAmount = FormFieldHelper.findListItem(list, "InvestmentsTransferFromFundText");
            // A from-fund without a text field contributes nothing to the summary.
            if (sellAmount == null)
            {
                continue;
            }

            BigDecimal sellAmountValue = FormFieldHelper.getDecimalValue(sellAmount);
            // A zero amount is skipped, so a fund the user did not sell from does not appear.
            if (AmountHelper.isZero(sellAmountValue))
            {
                continue;
            }

            // The title comes from the name item's line name, while the ticker and section come
            // from line values.
            String sellTitle = ResourceQuery.getFirstListItemFirstLineName("InvestmentsTransferFromFundName", list);
            String sellTicker = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferFromFundInputTicker", list);
            String sellSection = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferFromFundSubtitle", list);

            adapter.addItem(new TransactionSummarySellAdapter.TransactionSummarySellItem(sellTitle, sellTicker, sellAmountValue, sellSection));
        }
    }

    @Override
    public void bindScreen(Screen value)
    {
        // A null screen is ignored, and the previously bound screen stays in place.
        if (value == null)
        {
            return;
        }

        this.screen = value;

        // The screen is stored before this check, so it is kept even when the view has not yet
        // been inflated.
        if (view == null)
        {
            return;
        }

        TextView sellLabel = view.findViewById(R.id.textview_investmentstransferdollartodollartransactionsummary_selltitle);
        colorManager.styleCardTitle(sellLabel);

        MaterialCardView sellCard = view.findViewById(R.id.cardview_investmentstransferdollartodollartransactionsummary_sell);
        colorManager.styleCardView(sellCard);

        TextView buyLabel = view.findViewById(R.id.textview_investmentstransferdollartodollartransactionsummary_buytitle);
        colorManager.styleCardTitle(buyLabel);

        MaterialCardView buyCard = view.findViewById(R.id.cardview_investmentstransferdollartodollartransactionsummary_buy);
        colorManager.styleCardView(buyCard);

        MaterialButton nextButton = view.findViewById(R.id.button_investmentstransferdollartodollartransactionsummary_next);
        colorManager.styleButton(nextButton);
        // The handler reads the screen field when clicked, so it submits whatever screen was bound
        // last.
        nextButton.setOnClickListener(v -> handleNextButtonClick(v));

        // The sell list is built before the buy list. Each reads only the screen and its own
        // adapter.
        refreshSellRecyclerViewBasedOnScreen();
        refreshBuyRecyclerViewBasedOnScreen();

        setupCustodianDisclaimerText(value);

        // The base class is called only after this fragment's own rendering is done.
        super.bindScreen(value);
    }

    private void setupCustodianDisclaimerText(Screen screen)
    {
        TextView custodianDisclaimerTextView = view.findViewById(R.id.textview_investmentstransferdollartodollartransactionsummary_custodiandisclaimer);
        String custodianDisclaimer = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        // A null or empty disclaimer hides the text view entirely, so it leaves no blank space.
        if (TextUtils.isEmpty(custodianDisclaimer))
        {
            custodianDisclaimerTextView.setVisibility(View.GONE);
        }
        else
        {
            // The host activity must be a ScreenActivity; otherwise this cast throws
            // ClassCastException.
            ScreenActivity activity = (ScreenActivity) requireActivity();
            custodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimer, activity));
            // Without this movement method, the formatted links would show but could not be
            // tapped.
            custodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            custodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    /* BEGIN unused method */

    @Override
    public ListView getListView()
    {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists)
    {
        return null;
    }
}
